/*
 * Edits the in-call CPU profile. Four spinners are filled from stored lists, and each pick is
 * written at once to staging keys; the final keys change only on a successful save. Save runs
 * MinFreq and then MaxFreq on a worker thread. Each reads one row of cpu0's time_in_state through
 * a root shell and stores the last three characters of that row. Only when both reads succeed does
 * the save Runnable run on the UI thread: it joins each staged label with its read suffix, copies
 * the priority, records spinner positions and the enable flag, then starts or stops
 * ProfilesService. Cancel closes the screen without touching the final keys.
 */
package com.welrevan.CPUControl;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

public class ProfileCallActivity extends Activity {
	
	/**
	 * Enable box for this profile; onResume loads it from "check_call" and saveCheck writes it
	 * back there on save.
	 */
	private CheckBox check1;
      
    private final String DefaultFreq = "def_freq";
    private final String DefaultGovernors = "def_gov";
    private final String callMaxFreq = "call_max";
    private final String callMinFreq = "call_min";
    private final String callGov = "call_gov";
    private final String callPriority = "call_priority";
    
    /**
     * Staging keys, written as soon as a spinner changes; the save Runnable copies them to the
     * final keys above. The priority key lives in myPrefsProfiles1, the other three in myPrefsOC.
     */
    private final String callPriorityPom = "call_priority_pom";
    private final String callMaxFreqPom = "call_max_freq_pom";
    private final String callMinFreqPom = "call_min_freq_pom";
    private final String callGovPom = "call_gov_pom";
    
    /**
     * Zero-based spinner positions kept in myPrefsOC; MinFreq and MaxFreq turn them into the
     * time_in_state row to read.
     */
    private final String callMaxFreqPos = "call_max_freq_pos";
    private final String callMinFreqPos = "call_min_freq_pos";
    /**
     * Three-character suffixes stored by MinFreq and MaxFreq, appended to the staged labels on
     * save.
     */
    private final String callMaxFreqEnd = "call_max_freq_end";
    private final String callMinFreqEnd = "call_min_freq_end";
    
    /**
     * Spinner positions in myPrefsProfiles1, written only on save and used in onCreate to restore
     * each spinner.
     */
    private final String s1SelectionCall = "s1_selection_call";
    private final String s2SelectionCall = "s2_selection_call";
    private final String s3SelectionCall = "s3_selection_call";
    private final String s4SelectionCall = "s4_selection_call";
    
	@Override
    public void onCreate(Bundle savedInstanceState)  {  
       super.onCreate(savedInstanceState);  
       setContentView(R.layout.profile_call);
          
       check1 = (CheckBox) findViewById(R.id.check_call_enable);
        
        SharedPreferences myPrefsProfiles1 = getSharedPreferences("myPrefsProfiles1", MODE_PRIVATE);		
		final SharedPreferences.Editor prefsEditorProfiles1 = myPrefsProfiles1.edit();
		
	    SharedPreferences myPrefsOC = getSharedPreferences("myPrefsOC", MODE_PRIVATE);		
		final SharedPreferences.Editor prefsEditorOC = myPrefsOC.edit();
		
		// Newline-separated frequency list shared by both frequency spinners; an empty stored
		// value splits into a single empty item, so the spinner still has one entry.
		final String prefNameDefOC = myPrefsOC.getString(DefaultFreq, "");
		
		final Spinner s1 = (Spinner) findViewById(R.id.spinner_call_max);
		
		ArrayAdapter<String> spinnerArrayAdapter1 = new ArrayAdapter<String>(this, R.layout.spinner_text, prefNameDefOC.split("\n"));
	    spinnerArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view
	    s1.setAdapter(spinnerArrayAdapter1);
	    
	    // The selection is restored before the listener is attached. Android normally reports the
	    // initial selection to the listener once the spinner is laid out, which refreshes the
	    // staging keys from the restored item even if the user touches nothing.
	    s1.setSelection(myPrefsProfiles1.getInt(s1SelectionCall, 0));
	    s1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				
				// Label and position both go to myPrefsOC; the position later picks the
				// time_in_state row, so the label and the row read use the same index.
				prefsEditorOC.putString(callMaxFreqPom, s1.getSelectedItem().toString());
				prefsEditorOC.putInt(callMaxFreqPos,s1.getSelectedItemPosition());
				
				prefsEditorOC.commit();
				
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
	
		// Minimum-frequency spinner, built like s1 from the same list but writing the min keys.
		final Spinner s2 = (Spinner) findViewById(R.id.spinner_call_min);
		
		ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<String>(this, R.layout.spinner_text, prefNameDefOC.split("\n"));
	    spinnerArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view
	    s2.setAdapter(spinnerArrayAdapter2);
	    
	    s2.setSelection(myPrefsProfiles1.getInt(s2SelectionCall, 0));
	    s2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				
				prefsEditorOC.putString(callMinFreqPom, s2.getSelectedItem().toString());
				prefsEditorOC.putInt(callMinFreqPos,s2.getSelectedItemPosition());
				
				prefsEditorOC.commit();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		final String prefNameDefGOV = myPrefsOC.getString(DefaultGovernors, "");
		
		final Spinner s3 = (Spinner) findViewById(R.id.spinner_call_gov);
		
		// Governor names are split on single spaces, not newlines, so this stored value is one
		// space-separated line.
		ArrayAdapter<String> spinnerArrayAdapter3 = new ArrayAdapter<String>(this, R.layout.spinner_text, prefNameDefGOV.split(" "));
	    spinnerArrayAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view
	    s3.setAdapter(spinnerArrayAdapter3);
	    
	    s3.setSelection(myPrefsProfiles1.getInt(s3SelectionCall, 0));
	    s3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				
				prefsEditorOC.putString(callGovPom, s3.getSelectedItem().toString());
				prefsEditorOC.commit();
				
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		// Labels in display order; index 0 is the highest priority.
		String[] priority = new String[]{
				 "Very high",
				 "High",
				 "Medium",
				 "Low",
				 "Very low",
		 };
	    final Spinner s4 = (Spinner) findViewById(R.id.spinner_call_priority);
		
		ArrayAdapter<String> spinnerArrayAdapter4 = new ArrayAdapter<String>(this, R.layout.spinner_text, priority);
	    spinnerArrayAdapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view
	    s4.setAdapter(spinnerArrayAdapter4);
	    
	    s4.setSelection(myPrefsProfiles1.getInt(s4SelectionCall, 0));
	    s4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				
				// The stored value is 10 minus the index: Very high (0) gives 10, Medium (2) gives
				// 8, Very low (4) gives 6. This is only the staged value; save copies it to
				// callPriority.
				if (arg2 == 0){
					
					prefsEditorProfiles1.putInt(callPriorityPom, 10);
					prefsEditorProfiles1.commit();
				}
				if (arg2 == 1){
					
					prefsEditorProfiles1.putInt(callPriorityPom, 9);
					prefsEditorProfiles1.commit();
				}
				if (arg2 == 2){
					
					prefsEditorProfiles1.putInt(callPriorityPom, 8);
					prefsEditorProfiles1.commit();
				}
				if (arg2 == 3){
					
					prefsEditorProfiles1.putInt(callPriorityPom, 7);
					prefsEditorProfiles1.commit();
				}
				if (arg2 == 4){
					
					prefsEditorProfiles1.putInt(callPriorityPom, 6);
					prefsEditorProfiles1.commit();
				}
				
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
	        // Runs only after both frequency reads succeeded, and on the UI thread because it
	        // reads the spinners and calls finish.
	        final Runnable save = new Runnable() {
	 
	            public void run() {
	 
	            	// Missing keys read as empty strings, so an absent part simply drops out of
	            	// the joined value.
	            	final String prefCallMaxFreqPom = myPrefsOC.getString(callMaxFreqPom, "");
	            	final String prefCallMinFreqPom = myPrefsOC.getString(callMinFreqPom, "");
	            	
	            	final String prefCallMaxFreqEnd = myPrefsOC.getString(callMaxFreqEnd, "");
	            	final String prefCallMinFreqEnd = myPrefsOC.getString(callMinFreqEnd, "");
	            	
	            	final String prefCallGovPom = myPrefsOC.getString(callGovPom, "");
	            	
	            	// Each final value is the staged label followed by the read suffix: a label L
	            	// with suffix "000" is stored as L followed by "000".
	            	prefsEditorOC.putString(callMaxFreq, prefCallMaxFreqPom + prefCallMaxFreqEnd);
	            	prefsEditorOC.putString(callMinFreq, prefCallMinFreqPom + prefCallMinFreqEnd);
	            	prefsEditorOC.putString(callGov, prefCallGovPom);
	            	prefsEditorOC.commit();
	            	
	            	// Defaults to 0 if no priority pick was ever staged.
	            	final int prefCallPriorityPom = myPrefsProfiles1.getInt(callPriorityPom, 0);
	            	prefsEditorProfiles1.putInt(callPriority, prefCallPriorityPom);
	            	
	            	
	            	
	            	// Positions are saved so onCreate can restore each spinner on the next visit.
	            	prefsEditorProfiles1.putInt(s1SelectionCall, s1.getSelectedItemPosition());
	            	prefsEditorProfiles1.putInt(s2SelectionCall, s2.getSelectedItemPosition());
	            	prefsEditorProfiles1.putInt(s3SelectionCall, s3.getSelectedItemPosition());
	            	prefsEditorProfiles1.putInt(s4SelectionCall, s4.getSelectedItemPosition());
	            	
	            	prefsEditorProfiles1.commit();
	            	
	            	// Saved before the service decision so the flag is stored whichever branch
	            	// runs.
	            	saveCheck(check1.isChecked());
	            	
	            	if (check1.isChecked())
					{
	            		
	            		startService(new Intent(ProfileCallActivity.this, ProfilesService.class));
		        		
					}
		    		else{
		    			// The service is shared with the other profiles, so it is stopped only
		    			// when this profile and the screen, battery, temperature and charging
		    			// profiles are all off; otherwise it keeps running.
		    			boolean prefScreenProfile = myPrefsProfiles1.getBoolean("check_screen", false);
	    	    		boolean prefBatteryProfile = myPrefsProfiles1.getBoolean("check_battery", false);
	    	    		boolean prefTempProfile = myPrefsProfiles1.getBoolean("check_temp", false);
	    	    		boolean prefChargingProfile = myPrefsProfiles1.getBoolean("check_charging", false);
	    	    		
	    	    		if (!prefBatteryProfile && !prefScreenProfile && !prefTempProfile && !prefChargingProfile){
	    	    			
		    				stopService(new Intent(ProfileCallActivity.this, ProfilesService.class));
		    				
		    			}
		    		}
	            
	            	// Closes the screen only after every commit above has been made.
	            	finish();
	            }
	        };
		  Button b1 = (Button) findViewById(R.id.btn_call_save);
	  	 
	        b1.setOnClickListener(new View.OnClickListener() {
	 
	            public void onClick(View arg0) {
	 
	            	// Both calls must finish before save reads the _end keys, because each one
	            	// commits its own _end value; save runs only when both found one.
	            	new Thread(new Runnable() {
	            		public void run() {
	            			// The frequency reads block on a root process, hence the worker
	            			// thread; && skips MaxFreq entirely when MinFreq fails.
	            			if (MinFreq() && MaxFreq())// get values for CPU0 min and max freq
	            				runOnUiThread(save);
	            			else
	            				runOnUiThread(new Runnable() {
	            					public void run() {
	            						// Reached when either read fails; the final keys stay
	            						// unchanged, though MinFreq may already have committed its
	            						// suffix.
	            						Toast.makeText(ProfileCallActivity.this, "Not saved", Toast.LENGTH_SHORT).show();
	            					}
	            				});
	            		}
	            	}).start();
	            }
	        });
		 
		  Button b2 = (Button) findViewById(R.id.btn_call_cancel);
	  	 
	        b2.setOnClickListener(new View.OnClickListener() {
	 
	            public void onClick(View arg0) {
	            	
	            	
	            	// Leaves the final keys as they were; staging keys already written by the
	            	// spinner listeners remain in myPrefsOC.
	            	finish();
	            }
	        });
    }
	
    @Override
    public void onResume() {
        super.onResume();
        
        // Reloaded on every resume, and unchecked when "check_call" was never saved.
        check1.setChecked(loadCheck());
 
    }
    
    /**
     * Persists the enable flag under "check_call" in myPrefsProfiles1, the key loadCheck reads.
     */
    private void saveCheck(boolean value) {
    	SharedPreferences myPrefsProfiles1 = getSharedPreferences("myPrefsProfiles1", MODE_PRIVATE);		
		final SharedPreferences.Editor prefsEditorProfiles1 = myPrefsProfiles1.edit();
		
		prefsEditorProfiles1.putBoolean("check_call", value);
		prefsEditorProfiles1.commit();
    }
    
    private boolean loadCheck() {
    	SharedPreferences myPrefsProfiles1 = getSharedPreferences("myPrefsProfiles1", MODE_PRIVATE);	
		boolean check = myPrefsProfiles1.getBoolean("check_call", false);
                
		return check;
    }
    
    /**
     * Reads the frequency for the chosen min position from cpu0's time_in_state through a root
     * shell, and stores its last three characters under callMinFreqEnd. Returns false, storing
     * nothing, when none is read.
     */
    protected boolean MinFreq() {
	       
    	SharedPreferences myPrefsOC = getSharedPreferences("myPrefsOC", MODE_PRIVATE);	
    	int prefNameMinFreqPos = myPrefsOC.getInt(callMinFreqPos,0);
		
		// Spinner positions start at 0 but awk's NR starts at 1, so position 2 asks for row "3".
		final String prefNameMinFreqPosPom = Integer.toString(prefNameMinFreqPos + 1);
				
		final SharedPreferences.Editor prefsEditorOC = myPrefsOC.edit();
		
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("su");
						
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
					
			// Runs in the root shell: awk prints the first field of the line whose number equals
			// the quoted row.
			os.writeBytes("awk ' { if(NR == \"" + prefNameMinFreqPosPom + "\") print $1 } ' /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state\n");
					
			// Ends the shell so that waitFor below can return.
			os.writeBytes("exit\n");
					
			os.flush();
			
			try {
				// Output is read only after the process exits; an interrupt is printed and reading
				// goes on anyway.
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// If the command prints no lines, this stays null and nothing is stored.
			String textPom=null;
			BufferedReader bf = new BufferedReader(new InputStreamReader(process.getInputStream()));
			
				for (String line = bf.readLine(); line !=null; line = bf.readLine()) {
								
						// Only the last three characters of the last printed line are kept; for a
						// line "1200000" that is "000".
						textPom= line.substring(line.length()-3); 
								
				}
			
			if (textPom == null)
				return false;
			// Stored in myPrefsOC, where the save Runnable reads callMinFreqEnd.
			prefsEditorOC.putString(callMinFreqEnd, textPom);
			prefsEditorOC.commit();		
			return true;
		
			} 
			catch (IOException e) 
			{
				// A failure to start su, or to write or read its streams, ends here and the method
				// returns false.
				e.printStackTrace();
			} 
			finally
			{
				// Destroys the shell on every path, including the early returns above.
				if (process != null)
					process.destroy();
			}
		return false;
	}
	 
	/**
	 * Same steps as MinFreq, but takes the row from callMaxFreqPos and stores the suffix under
	 * callMaxFreqEnd. Returns false when nothing is printed or an IOException occurs.
	 */
	protected boolean MaxFreq() {
		     
		SharedPreferences myPrefsOC = getSharedPreferences("myPrefsOC", MODE_PRIVATE);	
   	    int prefNameMaxFreqPos = myPrefsOC.getInt(callMaxFreqPos,0);
		
		final String prefNameMaxFreqPosPom = Integer.toString(prefNameMaxFreqPos + 1);
				
		final SharedPreferences.Editor prefsEditorOC = myPrefsOC.edit();
		
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("su");
						
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			
			
			// Same awk command, with the row taken from the maximum-frequency position plus one.
			os.writeBytes("awk ' { if(NR == \"" + prefNameMaxFreqPosPom + "\") print $1 } ' /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state\n");
						
			os.writeBytes("exit\n");
						
			os.flush();
			
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String textPom=null;
			BufferedReader bf = new BufferedReader(new InputStreamReader(process.getInputStream()));
				
				for (String line = bf.readLine(); line !=null; line = bf.readLine()) {
									
						textPom= line.substring(line.length()-3); 
									
				}
				
			// No output line means no suffix, so nothing is stored.
			if (textPom == null)
				return false;
			prefsEditorOC.putString(callMaxFreqEnd, textPom);
			prefsEditorOC.commit();	
			return true;
			
			} catch (IOException e) {
				
				e.printStackTrace();
			} finally {
				if (process != null)
					process.destroy();
			}
		return false;
	}
	
}
