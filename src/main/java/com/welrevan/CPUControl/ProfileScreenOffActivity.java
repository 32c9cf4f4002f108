/*
 * Lets the user set up a screen-off CPU profile with maximum and minimum frequency, governor,
 * priority and an enable flag, all kept in default SharedPreferences. Each spinner writes its
 * choice into pending "_pom" and "_pos" keys as soon as a selection is reported. The Save button
 * runs two root-shell reads on a worker thread, one for each chosen frequency, and each read
 * fetches a three-character suffix. Only when both reads succeed does saveProfile run on the UI
 * thread. It joins each pending frequency with its suffix, copies everything into the final
 * screenoff keys, records the spinner positions, and starts or stops ProfilesService.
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
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ProfileScreenOffActivity extends AppCompatActivity {

	/**
	 * Shared by the spinner listeners, the save runnable and both suffix readers; onCreate assigns
	 * it before any of them can run.
	 */
	private SharedPreferences prefs;
	
	private final String defFreqKey = "def_freq";
	private final String defGovKey = "def_gov";
	
	private final String screenOffMaxKey = "screenoff_max";
	private final String screenOffMinKey = "screenoff_min";
	private final String screenOffGovKey = "screenoff_gov";
	private final String screenOffPriorityKey = "screenoff_priority";
	
	/**
	 * Pending keys hold the current choice until a successful save copies it into the final keys.
	 * The "_pos" keys store spinner indexes, which the suffix readers turn into a line number.
	 */
	private final String screenOffPriorityPomKey = "screenoff_priority_pom";
	private final String screenOffMaxFreqPomKey = "screenoff_max_freq_pom";
	private final String screenOffMinFreqPomKey = "screenoff_min_freq_pom";
	private final String screenOffGovPomKey = "screenoff_gov_pom";
	private final String screenOffMaxFreqPosKey = "screenoff_max_freq_pos";
	private final String screenOffMinFreqPosKey = "screenoff_min_freq_pos";
	
	/**
	 * Written by readMinFreqEnd and readMaxFreqEnd, and appended to the pending frequencies in
	 * saveProfile.
	 */
	private final String screenOffMaxFreqEndKey = "screenoff_max_freq_end";
	private final String screenOffMinFreqEndKey = "screenoff_min_freq_end";
	
	/**
	 * Spinner positions that onCreate uses to restore the four selections; only a successful save
	 * writes them, never the listeners.
	 */
	private final String s1SelectionScreenOffKey = "s1_selection_screenoff";
	private final String s2SelectionScreenOffKey = "s2_selection_screenoff";
	private final String s3SelectionScreenOffKey = "s3_selection_screenoff";
	private final String s4SelectionScreenOffKey = "s4_selection_screenoff";
	
	private CheckBox screenOffCheckBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_screen_off);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Its checked state comes from the stored flag in onResume, not here.
		screenOffCheckBox = (CheckBox) findViewById(R.id.check_screenoff_enable);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		//***** Configure Max Freq;
		final String timeStateFreq = prefs.getString(defFreqKey, "");
		final Spinner maxSpinner = (Spinner) findViewById(R.id.spinner_screenoff_max);
		// Both frequency spinners get the same entries, one per newline-separated line of
		// def_freq; a missing value gives a single empty entry.
		ArrayAdapter<CharSequence> adapterMax = new ArrayAdapter<CharSequence>(this, R.layout.spinner_text, timeStateFreq.split("\n"));
		adapterMax.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		maxSpinner.setAdapter(adapterMax);
		maxSpinner.setSelection(prefs.getInt(s1SelectionScreenOffKey, 0));
		maxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The text and its index are stored together: the text becomes the saved
				// frequency, and the index picks the line that readMaxFreqEnd reads back.
				prefs.edit().putString(screenOffMaxFreqPomKey, maxSpinner.getSelectedItem().toString()).commit();
				prefs.edit().putInt(screenOffMaxFreqPosKey, maxSpinner.getSelectedItemPosition()).commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		//***** Configure Min Freq;
		final Spinner minSpinner = (Spinner) findViewById(R.id.spinner_screenoff_min);
		ArrayAdapter<CharSequence> adapterMin = new ArrayAdapter<CharSequence>(this, R.layout.spinner_text, timeStateFreq.split("\n"));
		adapterMin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		minSpinner.setAdapter(adapterMin);
		minSpinner.setSelection(prefs.getInt(s2SelectionScreenOffKey, 0));
		minSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				prefs.edit().putString(screenOffMinFreqPomKey, minSpinner.getSelectedItem().toString()).commit();
				prefs.edit().putInt(screenOffMinFreqPosKey, minSpinner.getSelectedItemPosition()).commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});


		//***** Configure Gov;
		final String gov = prefs.getString(defGovKey, "");
		final Spinner govSpinner = (Spinner) findViewById(R.id.spinner_screenoff_gov);
		// Governor names come from def_gov split on single spaces, unlike the newline-split
		// frequency list.
		ArrayAdapter<CharSequence> adapterGov = new ArrayAdapter<CharSequence>(this, R.layout.spinner_text, gov.split(" "));
		adapterGov.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		govSpinner.setAdapter(adapterGov);
		govSpinner.setSelection(prefs.getInt(s3SelectionScreenOffKey, 0));
		govSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				prefs.edit().putString(screenOffGovPomKey, govSpinner.getSelectedItem().toString()).commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		//***** Configure Priority;
		final Spinner prioritySpinner = (Spinner) findViewById(R.id.spinner_screenoff_priority);
		ArrayAdapter<CharSequence> adapterPriority = new ArrayAdapter<CharSequence>(this, R.layout.spinner_text, getResources().getStringArray(R.array.profiles_priority_array));
		adapterPriority.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		prioritySpinner.setAdapter(adapterPriority);
		prioritySpinner.setSelection(prefs.getInt(s4SelectionScreenOffKey, 0));
		prioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				
				// Maps position to a falling priority: position 0 gives 10, 2 gives 8 and 4 gives
				// 6. Any other position writes nothing, so the earlier pending value stays.
				if(pos == 0){
					prefs.edit().putInt(screenOffPriorityPomKey, 10).commit();
				}
				if(pos == 1){
					prefs.edit().putInt(screenOffPriorityPomKey, 9).commit();
				}
				if(pos == 2){
					prefs.edit().putInt(screenOffPriorityPomKey, 8).commit();
				}
				if(pos == 3){
					prefs.edit().putInt(screenOffPriorityPomKey, 7).commit();
				}
				if(pos == 4){
					prefs.edit().putInt(screenOffPriorityPomKey, 6).commit();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		//***** Configure Save btn;
		final Runnable saveProfile = new Runnable(){

			@Override
			public void run() {
			
				// Reads the pending keys rather than the spinners, so a spinner that never
				// reported a selection gives an empty string here.
				String max = prefs.getString(screenOffMaxFreqPomKey, "");
				String min = prefs.getString(screenOffMinFreqPomKey, "");
				
				String maxEnd = prefs.getString(screenOffMaxFreqEndKey, "");
				String minEnd = prefs.getString(screenOffMinFreqEndKey, "");
				
				// Example: pending "1200" with suffix "000" gives "1200000"; with no suffix
				// stored, the pending text is saved unchanged.
				String realMax = max + maxEnd;
				String realMin = min + minEnd;

				String gov = prefs.getString(screenOffGovPomKey, "");

				prefs.edit().putString(screenOffMaxKey, realMax).commit();
				prefs.edit().putString(screenOffMinKey, realMin).commit();

				prefs.edit().putString(screenOffGovKey, gov).commit();

				// Defaults to 0 when no priority was ever chosen, which lies outside the 6 to 10
				// range the priority spinner produces.
				int priority = prefs.getInt(screenOffPriorityPomKey, 0);
				prefs.edit().putInt(screenOffPriorityKey, priority).commit();

				
				// Positions are stored only here, so leaving without saving brings back the
				// previous selections next time.
				prefs.edit().putInt(s1SelectionScreenOffKey, maxSpinner.getSelectedItemPosition()).commit();
				prefs.edit().putInt(s2SelectionScreenOffKey, minSpinner.getSelectedItemPosition()).commit();
				prefs.edit().putInt(s3SelectionScreenOffKey, govSpinner.getSelectedItemPosition()).commit();
				prefs.edit().putInt(s4SelectionScreenOffKey, prioritySpinner.getSelectedItemPosition()).commit();
				
				
				// The flag is written before the service decision, so other profile screens see
				// this state when they check it.
				saveScreenOffEnabled(screenOffCheckBox.isChecked());
				if(!screenOffCheckBox.isChecked())
				{
					//profiles service: stop only if no other profile is enabled
					boolean battery = prefs.getBoolean("check_battery", false);
					boolean charging = prefs.getBoolean("check_charging", false);
					boolean temperature = prefs.getBoolean("check_temp", false);
					boolean callKey = prefs.getBoolean("check_call", false);
					// The service is shared, so it is stopped only when this flag and the four
					// other profile flags read here are all off.
					if(!battery && !charging && !temperature && !callKey){
						stopService(new Intent(ProfileScreenOffActivity.this, ProfilesService.class));
					}
				}
				else
				startService(new Intent(ProfileScreenOffActivity.this, ProfilesService.class));
				
				// Closes the screen after every successful save; a failed suffix read leaves it
				// open and shows a toast instead.
				finish();
			}

		};
		Button save = (Button) findViewById(R.id.btn_screenoff_save);
		save.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			
				// The suffix lookups run first, off the UI thread, because they write the *_end keys
				// that saveProfile reads; it runs only when both lookups found one.
				new Thread(new Runnable(){
					@Override
					public void run() {
						// Short-circuit: if readMinFreqEnd fails, readMaxFreqEnd is never run.
						if(readMinFreqEnd() && readMaxFreqEnd())
							runOnUiThread(saveProfile);
						else
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									Toast.makeText(ProfileScreenOffActivity.this, "Not saved", Toast.LENGTH_SHORT).show();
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
		
		// Refreshed on every resume, so the box matches the saved flag and any unsaved toggle is
		// discarded.
		screenOffCheckBox.setChecked(isScreenOffEnabled());
	}


	private void saveScreenOffEnabled(boolean isChecked)
	{
		SharedPreferences.Editor editor = prefs.edit();
		// ProfileTempActivity reads this same key before it decides whether to stop
		// ProfilesService.
		editor.putBoolean("check_screen", isChecked).commit();
	}

	private boolean isScreenOffEnabled()
	{
		return prefs.getBoolean("check_screen", false);
	}

	
	// Reads the last three characters of the selected frequency from time_in_state via root shell
	private boolean readMinFreqEnd()
	{
		int posInt = prefs.getInt(screenOffMinFreqPosKey, 0);
		// awk's NR counts from 1 while spinner positions count from 0, so position 0 selects the
		// first line of time_in_state.
		String pos = Integer.toString(posInt + 1);
		StringBuilder text_pom = null;
		Process process_pom = null;
		try {
			// The command goes to su's standard input and is followed by exit, so the shell ends
			// and waitFor can return.
			process_pom = Runtime.getRuntime().exec("su");
			final DataOutputStream os = new DataOutputStream(process_pom.getOutputStream());
			os.writeBytes("awk ' { if(NR == \"" + pos + "\") print $1 } ' /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state\n");
			os.writeBytes("exit\n");  
			os.flush();
			try {
				// Waiting first means the whole awk output exists before reading; an interrupt is
				// only logged, and reading goes on.
				process_pom.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(process_pom.getInputStream()));
			String line = null;
			// Only the last output line counts; each pass replaces the builder. If nothing is
			// printed, it stays null and nothing is stored.
			while ((line = br.readLine()) != null) {
				text_pom = new StringBuilder();
				// Each printed line must be at least three characters long for this substring to
				// succeed.
				text_pom.append(line.substring(line.length() - 3));
			}
			
			if (text_pom == null)
				return false;
			prefs.edit().putString(screenOffMinFreqEndKey, text_pom.toString()).commit();
			return true;
			
			} catch (IOException e) {
				// An I/O failure, including exec being unable to start su, is logged and leads to
				// false; finally destroys the process on every path.
				e.printStackTrace();
			} finally {
				if (process_pom != null)
					process_pom.destroy();
			}
		return false;
	}
	
	private boolean readMaxFreqEnd()
	{
		// Same steps as readMinFreqEnd, but it uses the maximum spinner's stored index and writes
		// the max suffix key.
		int posInt = prefs.getInt(screenOffMaxFreqPosKey, 0);
		String pos = Integer.toString(posInt + 1);
		StringBuilder text_pom = null;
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
				text_pom = new StringBuilder();
				text_pom.append(line.substring(line.length() - 3));
			}
			
			if (text_pom == null)
				return false;
			prefs.edit().putString(screenOffMaxFreqEndKey, text_pom.toString()).commit();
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
