/*
 * Edits the battery profile. The spinners write their choices straight into *_pom and *_pos
 * preference keys as they change, and Save copies them into the battery_* keys. Save first runs
 * readMinFreqEnd and readMaxFreqEnd on a worker thread. These read the chosen rows of
 * time_in_state in a root shell to recover the three digits that the spinner values lack.
 * saveProfile then runs on the UI thread: it stores the full frequencies, governor, priority,
 * level and spinner positions, writes check_battery, and starts or stops ProfilesService. All
 * state lives in the default preferences, beside the check_* flags of the other profiles.
 */
package com.welrevan.CPUControl;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Edits the battery profile, including a battery-level threshold set by the SeekBar. As in the
 * screen-off screen, choices are pending until Save copies them to the battery_* keys.
 */
public class ProfileBatteryActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
	
	private SharedPreferences prefs;

	/**
	 * MHz values, one per line, as MainActivity stores them; they fill both frequency spinners in
	 * the same order as time_in_state rows.
	 */
	private final String defFreqKey = "def_freq";
	
	private final String batteryMaxFreqKey = "battery_max_freq";
	private final String batteryMinFreqKey = "battery_min_freq";
	private final String batteryGovKey = "battery_gov";
	private final String batteryLevelKey = "battery_level";
	
	/**
	 * battery_level_pom restores the SeekBar when the screen reopens. battery_level is the threshold
	 * actually applied; it is forced to 0 while the profile is disabled.
	 */
	private final String batteryLevelPomKey = "battery_level_pom";
	
	private final String defGovKey = "def_gov";
	
	/**
	 * The priority applied on Save, from 10 down to 6.
	 */
	private final String batteryPriorityKey = "battery_priority";
	
	/**
	 * Pending values written by the listeners and copied on Save; the *_pos keys hold spinner
	 * positions, which pick the time_in_state row.
	 */
	private final String batteryPriorityPomKey = "battery_priority_pom";
	private final String batteryMaxFreqPomKey = "battery_max_freq_pom";
	private final String batteryMinFreqPomKey = "battery_min_freq_pom";
	private final String batteryGovPomKey = "battery_gov_pom";
	private final String batteryMaxFreqPosKey = "battery_max_freq_pos";
	private final String batteryMinFreqPosKey = "battery_min_freq_pos";
	
	/**
	 * The last three digits of each chosen frequency, read from time_in_state on every save and
	 * appended to the MHz value.
	 */
	private final String batteryMaxFreqEndKey = "battery_max_freq_end";
	private final String batteryMinFreqEndKey = "battery_min_freq_end";
	
	/**
	 * Spinner positions stored on Save and used to restore each spinner's selection when the
	 * screen reopens.
	 */
	private final String s1SelectionBatteryKey = "s1_selection_battery";
	private final String s2SelectionBatteryKey = "s2_selection_battery";
	private final String s3SelectionBatteryKey = "s3_selection_battery";
	private final String s4SelectionBatteryKey = "s4_selection_battery";
    
    private TextView batteryLabel;
    private SeekBar batterySeekBar;
    
    private CheckBox batteryCheckBox;
	
	/**
	 * A copy of the SeekBar progress, updated by onProgressChanged and stored on Save.
	 */
	private int selectedBatteryLevel = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_battery);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		batteryCheckBox = (CheckBox) findViewById(R.id.check_battery_enable);
		
		//***** Configure SeekBar;
		batterySeekBar = (SeekBar) findViewById(R.id.seek_battery_prof);
		// The listener is attached before setProgress, so restoring a non-zero level updates
		// selectedBatteryLevel. Otherwise Save would overwrite the stored level with 0.
		batterySeekBar.setOnSeekBarChangeListener(this);
		batteryLabel = (TextView) findViewById(R.id.text_seek_battery);
		int level = prefs.getInt(batteryLevelPomKey, 0);
		batterySeekBar.setProgress(level);
		// Shows the threshold as "… < N%"; for a level of 15 the label ends in "< 15%".
		batteryLabel.setText(getString(R.string.battery) + " < " + level + "%"); 
			
		//***** Configure Max Freq;
		final String timeStateFreq = prefs.getString(defFreqKey, "");
		final Spinner maxSpinner = (Spinner) findViewById(R.id.spinner_battery_max);
		// Splitting on a newline gives one entry per frequency; an empty def_freq gives a single
		// empty entry.
		ArrayAdapter<CharSequence> adapterMax = new ArrayAdapter<CharSequence>(this, R.layout.spinner_text, timeStateFreq.split("\n"));
		adapterMax.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		maxSpinner.setAdapter(adapterMax);
		// The saved position is set before the listener is attached; the pending keys are written
		// only when the listener reports a selection.
		maxSpinner.setSelection(prefs.getInt(s1SelectionBatteryKey, 0));
		maxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Two commits: the MHz text to save, and the position readMaxFreqEnd turns into a
				// time_in_state row.
				prefs.edit().putString(batteryMaxFreqPomKey, maxSpinner.getSelectedItem().toString()).commit();
				prefs.edit().putInt(batteryMaxFreqPosKey, maxSpinner.getSelectedItemPosition()).commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		//***** Configure Min Freq;
		final Spinner minSpinner = (Spinner) findViewById(R.id.spinner_battery_min);
		ArrayAdapter<CharSequence> adapterMin = new ArrayAdapter<CharSequence>(this, R.layout.spinner_text, timeStateFreq.split("\n"));
		adapterMin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		minSpinner.setAdapter(adapterMin);
		minSpinner.setSelection(prefs.getInt(s2SelectionBatteryKey, 0));
		minSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				prefs.edit().putString(batteryMinFreqPomKey, minSpinner.getSelectedItem().toString()).commit();
				prefs.edit().putInt(batteryMinFreqPosKey, minSpinner.getSelectedItemPosition()).commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		//***** Configure Gov;
		final String gov = prefs.getString(defGovKey, "");
		final Spinner govSpinner = (Spinner) findViewById(R.id.spinner_battery_gov);
		// def_gov keeps names separated by single spaces, so a plain split on " " gives one entry
		// per governor.
		ArrayAdapter<CharSequence> adapterGov = new ArrayAdapter<CharSequence>(this, R.layout.spinner_text, gov.split(" "));
		adapterGov.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		govSpinner.setAdapter(adapterGov);
		govSpinner.setSelection(prefs.getInt(s3SelectionBatteryKey, 0));
		govSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				prefs.edit().putString(batteryGovPomKey, govSpinner.getSelectedItem().toString()).commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		//***** Configure Priority;
		final Spinner prioritySpinner = (Spinner) findViewById(R.id.spinner_battery_priority);
		ArrayAdapter<CharSequence> adapterPriority = new ArrayAdapter<CharSequence>(this, R.layout.spinner_text, getResources().getStringArray(R.array.profiles_priority_array));
		adapterPriority.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		prioritySpinner.setAdapter(adapterPriority);
		prioritySpinner.setSelection(prefs.getInt(s4SelectionBatteryKey, 0));
		prioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				
				// Maps position to priority: 0 gives 10, 1 gives 9, up to 4, which gives 6; any
				// other position leaves the pending priority as it was.
				if(pos == 0){
					prefs.edit().putInt(batteryPriorityPomKey, 10).commit();
				}
				if(pos == 1){
					prefs.edit().putInt(batteryPriorityPomKey, 9).commit();
				}
				if(pos == 2){
					prefs.edit().putInt(batteryPriorityPomKey, 8).commit();
				}
				if(pos == 3){
					prefs.edit().putInt(batteryPriorityPomKey, 7).commit();
				}
				if(pos == 4){
					prefs.edit().putInt(batteryPriorityPomKey, 6).commit();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

				
		//***** Configure Save btn;
		final Runnable saveProfile = new Runnable(){

			@Override
			public void run() {
			
				String max = prefs.getString(batteryMaxFreqPomKey, "");
				String min = prefs.getString(batteryMinFreqPomKey, "");
				
				String maxEnd = prefs.getString(batteryMaxFreqEndKey, "");
				String minEnd = prefs.getString(batteryMinFreqEndKey, "");
				
				// Rebuilds the kHz value, e.g. "1200" plus the end "000" gives "1200000".
				String realMax = max + maxEnd;
				String realMin = min + minEnd;
				
				String gov = prefs.getString(batteryGovPomKey, "");
				
				prefs.edit().putString(batteryMaxFreqKey, realMax).commit();
				prefs.edit().putString(batteryMinFreqKey, realMin).commit();
				
				prefs.edit().putString(batteryGovKey, gov).commit();
				
				// 0 when no priority was ever selected.
				int priority = prefs.getInt(batteryPriorityPomKey ,0);
				prefs.edit().putInt(batteryPriorityKey, priority).commit();
						
				// Saves the SeekBar value as pending first, because the enabled branch below
				// copies battery_level from this key.
				prefs.edit().putInt(batteryLevelPomKey, selectedBatteryLevel).commit();
				
				
				// These positions restore the spinners the next time onCreate runs.
				prefs.edit().putInt(s1SelectionBatteryKey, maxSpinner.getSelectedItemPosition()).commit();
				prefs.edit().putInt(s2SelectionBatteryKey, minSpinner.getSelectedItemPosition()).commit();
				prefs.edit().putInt(s3SelectionBatteryKey, govSpinner.getSelectedItemPosition()).commit();
				prefs.edit().putInt(s4SelectionBatteryKey, prioritySpinner.getSelectedItemPosition()).commit();
				
				
				// Written on every save, enabled or not; onResume reads the same flag back into
				// the checkbox.
				saveBatteryEnabled(batteryCheckBox.isChecked());
				if(!batteryCheckBox.isChecked())
				{
					//profiles service: stop only if no other profile is enabled
					boolean screenKey = prefs.getBoolean("check_screen", false);
					boolean charging = prefs.getBoolean("check_charging", false);
					boolean temp = prefs.getBoolean("check_temp", false);
					boolean call = prefs.getBoolean("check_call", false);
					// Stops the shared service only when the screen, charging, temperature and call
					// profiles are all off too.
					if(!temp && !screenKey && !charging && !call){
						stopService(new Intent(ProfileBatteryActivity.this, ProfilesService.class));
					}
					
					// A disabled profile keeps a level of 0, while its SeekBar position is kept in
					// battery_level_pom.
					prefs.edit().putInt(batteryLevelKey, 0).commit();
				}
				else
				{
					// Reads back the value just stored above, so it equals selectedBatteryLevel.
					int level = prefs.getInt(batteryLevelPomKey, 0);
					prefs.edit().putInt(batteryLevelKey, level).commit();
					
					//profiles service
					startService(new Intent(ProfileBatteryActivity.this, ProfilesService.class));
				}
				
				// Closes the screen after every successful save; a failed read shows a toast
				// instead and never reaches here.
				finish();
			}

		};
		Button save = (Button) findViewById(R.id.btn_battery_save);
		save.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			
				// Run off the UI thread before saveProfile, since these calls produce the *_end
				// suffixes it uses; it runs only when both found one.
				new Thread(new Runnable(){
					@Override
					public void run() {
						// && runs readMinFreqEnd first and skips readMaxFreqEnd when it fails;
						// each stores its suffix only when a row was read.
						if(readMinFreqEnd() && readMaxFreqEnd())
							runOnUiThread(saveProfile);
						else
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									Toast.makeText(ProfileBatteryActivity.this, "Not saved", Toast.LENGTH_SHORT).show();
								}
							});
					}
				}).start();
			}

		});
		
	}
	
		
	@Override
	protected void onResume() {
		super.onResume();
		
		// Refreshes the checkbox on every resume, from the same flag saveBatteryEnabled writes.
		batteryCheckBox.setChecked(isBatteryEnabled());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
		// Runs for user drags and for the setProgress in onCreate; a drag to 40 shows "< 40%" and
		// sets selectedBatteryLevel to 40.
		batteryLabel.setText(getString(R.string.battery) + " < " + progress + "%");
		selectedBatteryLevel = progress;
	}

	/**
	 * Only progress changes are handled; touch start and stop do nothing.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
				
	}


	private void saveBatteryEnabled(boolean isChecked)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("check_battery", isChecked).commit();
	}

	private boolean isBatteryEnabled()
	{
		return prefs.getBoolean("check_battery", false);
	}

	
	// Reads the last three characters of the selected frequency from time_in_state via root shell
	private boolean readMinFreqEnd()
	{
		// Spinner positions start at 0 but awk's NR starts at 1, so position 2 selects row 3.
		int posInt = prefs.getInt(batteryMinFreqPosKey, 0);
		String pos = Integer.toString(posInt + 1);
		StringBuilder text = null;
		Process process_pom = null;
		try {
			process_pom = Runtime.getRuntime().exec("su");
			final DataOutputStream os = new DataOutputStream(process_pom.getOutputStream());
			// Prints only the first field, the kHz frequency, of the row numbered pos.
			os.writeBytes("awk ' { if(NR == \"" + pos + "\") print $1 } ' /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state\n");
			os.writeBytes("exit\n");  
			os.flush();
			try {
				process_pom.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(process_pom.getInputStream()));
			String line = null;
			// Keeps only the last line printed. With no output, it stays null and nothing is
			// stored.
			while ((line = br.readLine()) != null) {
				text = new StringBuilder();
				// Keeps the last three characters, e.g. "1200000" gives "000".
				text.append(line.substring(line.length() - 3));
			}
			
			if (text == null)
				return false;
			prefs.edit().putString(batteryMinFreqEndKey, text.toString()).commit();
			return true;
		
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// destroy runs in every path, including the early return of false.
				if (process_pom != null)
					process_pom.destroy();
			}
		return false;
	}
	
	private boolean readMaxFreqEnd()
	{
		// Same steps as readMinFreqEnd, for the max spinner's row and the max end key.
		int posInt = prefs.getInt(batteryMaxFreqPosKey, 0);
		String pos = Integer.toString(posInt + 1);
		StringBuilder text = null;
		Process process_pom = null;
		try {
			process_pom = Runtime.getRuntime().exec("su");
			final DataOutputStream os = new DataOutputStream(process_pom.getOutputStream());
			os.writeBytes("awk ' { if(NR == \"" + pos + "\") print $1 } ' /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state\n");
			os.writeBytes("exit\n");  
			os.flush();
			try {
				process_pom.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(process_pom.getInputStream()));
			String line = null;
			while ((line = br.readLine()) != null) {
				text = new StringBuilder();
				text.append(line.substring(line.length() - 3));
			}
			
			if (text == null)
				return false;
			prefs.edit().putString(batteryMaxFreqEndKey, text.toString()).commit();
			return true;
		
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (process_pom != null)
					process_pom.destroy();
			}
		return false;
	}
	
}
