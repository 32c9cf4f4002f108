/*
 * Lets the user choose the CPU governor, the minimum and maximum scaling frequency and the block
 * I/O scheduler from spinners, apply them through a root shell, and watch the current CPU
 * frequency. The choice lists and current values come from the default shared preferences, and
 * three of the spinner listeners write their selection back there. The apply button runs MinOC,
 * MaxOC and setValues in that order, and setValues reads those keys plus the three-digit suffixes
 * the first two store. While the fragment is resumed, a background task polls scaling_cur_freq
 * every three seconds and shows it in MHz.
 */
package com.welrevan.CPUControl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class OCFragment extends  Fragment {
	private Spinner s1, s2, s3, s4;
	private Button b1, b2;
	private TextView text1;
	/**
	 * Frequency text in MHz, written by the polling thread and read in onProgressUpdate; it shows
	 * 0 until the first read.
	 */
	String curFreq = "0";
	/**
	 * Set only by the scheduler spinner listener and never saved to preferences, so setValues
	 * writes whatever that spinner last reported.
	 */
	private String setScheduler;
	private final String defaultSchedulers = "def_schedulers";
	private final String DefaultGovernors = "def_gov";
	private final String DefaultFreq = "def_freq";
	private final String CurrentGovernor = "cur_gov";
	private final String currentScheduler = "cur_sched";
	private final String GOV = "gov";
	private final String MinFreq = "min_freq";
	private final String MaxFreq = "max_freq";
	private final String CurrentMAXFreq = "cur_max_freq";
	private final String CurrentMINFreq = "cur_min_freq";
	private final String MinFreqPos = "min_freq_pos";
	private final String MaxFreqPos = "max_freq_pos";
	private final String MinFreqEnd = "min_freq_end";
	private final String MaxFreqEnd = "max_freq_end";
	private final String ProfilesGov = "profiles_gov";
	private final String ProfilesMinFreq = "profiles_min_freq";
	private final String ProfilesMaxFreq = "profiles_max_freq";
	
	/**
	 * Shared between the main thread, which sets it in onResume and clears it in onPause, and the
	 * OCTask loop.
	 */
	volatile boolean runTask = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if (container == null) {
			// No containing frame, so there is no view to show.
			return null;
		}

		RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.overclock, container, false);
		s1 = (Spinner) layout.findViewById(R.id.spinner_gov);
		s2 = (Spinner) layout.findViewById(R.id.spinner_min);
		s3 = (Spinner) layout.findViewById(R.id.spinner_max);
		s4 = (Spinner) layout.findViewById(R.id.spinner_sched);
		b1 = (Button) layout.findViewById(R.id.btn_oc);
		b2 = (Button) layout.findViewById(R.id.btn_live_oc);
		text1 = (TextView)layout.findViewById(R.id.text_cur_freq);


			
			final SharedPreferences myPrefsOC =  PreferenceManager.getDefaultSharedPreferences(getActivity());
			// One editor serves the spinner listeners and the apply button; each commit writes
			// everything put on it so far.
			final SharedPreferences.Editor prefsEditorOC = myPrefsOC.edit();
			//lettura conf da SharedPreferences
			final String prefNameDefGOV = myPrefsOC.getString(DefaultGovernors, "");
			String prefNameCurGOV = myPrefsOC.getString(CurrentGovernor, "");
			String prefDefSchedulers = myPrefsOC.getString(defaultSchedulers, "");
			String prefCurrentScheduler = myPrefsOC.getString(currentScheduler, "");
			String prefNameDefOC = myPrefsOC.getString(DefaultFreq, "");
			String prefNameCurMINFreq = myPrefsOC.getString(CurrentMINFreq, "");
			String prefNameCurMAXFreq = myPrefsOC.getString(CurrentMAXFreq, "");

			// The governor list is split on single spaces, while the frequency and scheduler lists
			// below are split on newlines; an empty stored string gives a single empty item.
			ArrayAdapter<String> spinnerArrayAdapter1 = new ArrayAdapter<String>(
					getActivity(), R.layout.spinner_text, prefNameDefGOV.split(" "));
			spinnerArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s1.setAdapter(spinnerArrayAdapter1);
			// getSelection falls back to position 0 when the stored current value is not in the
			// list.
			s1.setSelection(getSelection(s1, prefNameCurGOV));
			s1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// Spinners also report their initial selection once laid out, so GOV gets a
					// value even if the user never touches this spinner.
					prefsEditorOC.putString(GOV, s1.getSelectedItem().toString());
					prefsEditorOC.commit();
				}	

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			//crea gli array contenenti i valori delle frequenze massime e minime predefinite nel kernel
			ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<String>(
					getActivity(), R.layout.spinner_text, prefNameDefOC.split("\n"));
			spinnerArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s2.setAdapter(spinnerArrayAdapter2);
			s2.setSelection(getSelection(s2, prefNameCurMINFreq));
			s2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					prefsEditorOC.putString(MinFreq, s2.getSelectedItem().toString());
					// The position is stored with the text because MinOC uses it to pick the
					// time_in_state row with the same index.
					prefsEditorOC.putInt(MinFreqPos, s2.getSelectedItemPosition());
					prefsEditorOC.commit();
				}	

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			// Same source list as the minimum spinner, so both stored positions index the same
			// rows.
			ArrayAdapter<String> spinnerArrayAdapter3 = new ArrayAdapter<String>(
					getActivity(), R.layout.spinner_text, prefNameDefOC.split("\n"));
			spinnerArrayAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s3.setAdapter(spinnerArrayAdapter3);
			s3.setSelection(getSelection(s3, prefNameCurMAXFreq));
			s3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					prefsEditorOC.putString(MaxFreq, s3.getSelectedItem().toString());
					prefsEditorOC.putInt(MaxFreqPos, s3.getSelectedItemPosition());
					prefsEditorOC.commit();
				}	

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			ArrayAdapter<String> spinnerArrayAdapter4 = new ArrayAdapter<String>(	
					getActivity(), R.layout.spinner_text, prefDefSchedulers.split("\n"));
			spinnerArrayAdapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s4.setAdapter(spinnerArrayAdapter4);
			s4.setSelection(getSelection(s4, prefCurrentScheduler));
			s4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// Only kept in the field, unlike the other spinners, which commit to
					// preferences.
					setScheduler = s4.getSelectedItem().toString();
				}	

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			b1.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View paramView) {
					// Short-circuit order matters: setValues needs the suffixes MinOC and MaxOC
					// have just stored, and if either read fails nothing is written to the kernel.
					if (!MinOC() || !MaxOC() || !setValues()) {
						Toast.makeText(getActivity(), "Not applied", Toast.LENGTH_SHORT).show();
						return;
					}
					
					String prefNameMaxFreq = myPrefsOC.getString(MaxFreq, "");
					String prefNameMinFreq = myPrefsOC.getString(MinFreq, "");
					String prefNameGov = myPrefsOC.getString(GOV, "");
					String prefNameMaxFreqEnd = myPrefsOC.getString(MaxFreqEnd, "");
					String prefNameMinFreqEnd = myPrefsOC.getString(MinFreqEnd, "");
					
					// The profile keys get the full values just written, spinner text plus suffix,
					// e.g. 1200 and 000 give 1200000.
					prefsEditorOC.putString(ProfilesGov, prefNameGov);
					prefsEditorOC.putString(ProfilesMinFreq, prefNameMinFreq+prefNameMinFreqEnd);
					prefsEditorOC.putString(ProfilesMaxFreq, prefNameMaxFreq+prefNameMaxFreqEnd);
					prefsEditorOC.commit();
					
					Toast.makeText(getActivity(), "Applied", Toast.LENGTH_SHORT).show();
					//message rilasciato per informare l'utente che le opzioni sono state applicate
				}
			}); 

			b2.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View paramView) {
					File file = new File("/sys/class/misc/liveoc/oc_value");
					// Live OC is offered only when the kernel exposes oc_value; the check is a
					// plain File.exists from the app, without su.
					if (file.exists()) {
						startActivity(new Intent(getActivity(), LiveOCActivity.class));
					} else {
						Toast.makeText(getActivity(), "Your kernel does not support Live OC", Toast.LENGTH_SHORT).show();
					}
				}
			});
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();

		runTask = true;

		// A new task starts on each resume; the previous one ends once its loop sees runTask
		// false.
		new OCTask().execute();
	}

	@Override
	public void onPause(){
		super.onPause();
		runTask = false;
	}

	/**
	 * Linear scan that keeps the last matching position: for items a, b, c and current c it
	 * returns 2, and for an absent or empty current it returns 0.
	 */
	private int getSelection(Spinner s, String current) {
		int sIndex = 0;
		for (int i = 0; i < s.getCount(); i++) {
			if (s.getItemAtPosition(i).equals(current))
				sIndex = i;
		}
		return sIndex;
	}

	/**
	 * Writes the chosen values; true when su ran them and exited without error.
	 */
	protected boolean setValues() {
		SharedPreferences myPrefsOC = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String prefNameGOV = myPrefsOC.getString(GOV, "");
		String prefNameMinFreq = myPrefsOC.getString(MinFreq, "");
		String prefNameMinFreqEnd = myPrefsOC.getString(MinFreqEnd, "");
		String prefNameMaxFreq = myPrefsOC.getString(MaxFreq, "");
		String prefNameMaxFreqEnd = myPrefsOC.getString(MaxFreqEnd, "");
		
		Process p = null;
		try {

			p = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(p.getOutputStream());
			// All four echo lines go to one su shell, in the order governor, scheduler, minimum,
			// maximum.
			os.writeBytes("echo \""+prefNameGOV+"\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\n");
			os.writeBytes("echo \""+setScheduler+"\" > /sys/block/mmcblk0/queue/scheduler\n");
			// Frequencies are rebuilt as spinner text plus the suffix stored by MinOC or MaxOC,
			// e.g. 1200 plus 000 becomes 1200000.
			os.writeBytes("echo \""+prefNameMinFreq+prefNameMinFreqEnd+"\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq\n");
			os.writeBytes("echo \""+prefNameMaxFreq+prefNameMaxFreqEnd+"\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq\n");
			os.writeBytes("exit\n");
			os.flush();
			try {
				// Only exit code 0 of the shell counts as success; an interrupt or IOException
				// falls through to false, and the process is destroyed in finally.
				return p.waitFor() == 0;
			} catch (InterruptedException e) {
			}

		} catch (IOException e) {
		} finally {
			if (p != null)
				p.destroy();
		}
		return false;
	}

	// legge dalla tabella time_in_state la riga della frequenza minima scelta e ne salva le ultime 3 cifre
	protected boolean MinOC() {
		SharedPreferences myPrefsOC = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int prefNameMinFreqPos = myPrefsOC.getInt(MinFreqPos, 0);
		// awk row numbers start at 1 while spinner positions start at 0, so position 2 selects row
		// 3.
		String prefNameMinFreqPosPom = Integer.toString(prefNameMinFreqPos+1);
		Process p = null;
		try {

			p = Runtime.getRuntime().exec("su");

			DataOutputStream os = new DataOutputStream(p.getOutputStream());
			// Prints only the first column of that row, and the exit line ends the shell so the
			// output is complete before reading.
			os.writeBytes("awk ' { if(NR == \""+prefNameMinFreqPosPom+"\") print $1 } ' /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state\n");
			os.writeBytes("exit\n");
			os.flush();
			try {
				p.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Stays null when awk prints nothing, for example when the position is past the
			// table end or su failed; then nothing is stored and false is returned.
			String textPom = null;
			BufferedReader bf = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;

			while ((line = bf.readLine()) != null) {
				// Only the last printed line survives the loop, e.g. a row value of 1200000 is
				// stored as 000.
				textPom = line;
				textPom = textPom.substring(textPom.length() - 3);//tiene solo gli ultimi 3 caratteri della stringa
			}
			if (textPom == null)
				return false;
			SharedPreferences.Editor prefsEditorOC = myPrefsOC.edit();
			prefsEditorOC.putString(MinFreqEnd, textPom);
			prefsEditorOC.commit();
			return true;

		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			if (p != null)
				p.destroy();
		}
		return false;
	}

	// legge dalla tabella time_in_state la riga della frequenza massima scelta e ne salva le ultime 3 cifre
	protected boolean MaxOC() {
		SharedPreferences myPrefsOC = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int prefNameMaxFreqPos = myPrefsOC.getInt(MaxFreqPos, 0);
		// Same one-based shift as in MinOC: position 0 selects row 1.
		String prefNameMaxFreqPosPom = Integer.toString(prefNameMaxFreqPos+1);
		Process p = null;
		try {

			p = Runtime.getRuntime().exec("su");

			DataOutputStream os = new DataOutputStream(p.getOutputStream());
			os.writeBytes("awk ' { if(NR == \""+prefNameMaxFreqPosPom+"\") print $1 } ' /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state\n");
			os.writeBytes("exit\n");
			os.flush();
			try {
				p.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Stays null when awk prints nothing, as in MinOC.
			String textPom = null;
			BufferedReader bf = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;

			while ((line = bf.readLine()) != null) {
				textPom = line;
				textPom = textPom.substring(textPom.length() - 3);
			}
			// Null here means awk printed nothing, so MaxFreqEnd keeps its previous value and the
			// apply is abandoned.
			if (textPom == null)
				return false;
			SharedPreferences.Editor prefsEditorOC = myPrefsOC.edit();
			prefsEditorOC.putString(MaxFreqEnd, textPom);
			prefsEditorOC.commit();
			return true;

		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			if (p != null)
				p.destroy();
		}
		return false;
	}

	protected void getCurFreq() {
		Process p = null;
		try {
			p = Runtime.getRuntime().exec("su");

			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());

			// The exit line ends the shell so waitFor returns and the output is complete before
			// reading.
			dOS.writeBytes("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq\n");
			dOS.writeBytes("exit\n");
			dOS.flush();

			try {
				p.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			BufferedReader bf = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = bf.readLine()) != null) {
				// Drops the last three digits, so a reading of 1200000 is shown as 1200 MHz; if
				// several lines come back, the last one wins.
				curFreq = line.substring(0, line.length()-3);
			}
		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			if (p != null)
				p.destroy();
		}
	}
	
    /**
     * Polling loop on a worker thread; the text view is updated only in onProgressUpdate on the
     * main thread.
     */
    private class OCTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            while(runTask) {
                getCurFreq();
                publishProgress();
                try {
                    // The sleep sets the polling rate, and a cleared runTask ends the loop after
                    // the current sleep.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
        	text1.setText(curFreq+" MHz");
        }
    }
}
