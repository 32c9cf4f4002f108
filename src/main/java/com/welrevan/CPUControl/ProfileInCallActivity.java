/*
 * Edits the in-call profile: spinners pick a maximum and minimum CPU frequency, a governor and a
 * priority, and a checkbox turns the profile on or off. Picks are staged in the default
 * SharedPreferences as soon as a spinner changes. Pressing OK reads, on a worker thread through a
 * root shell, the kernel value at each picked frequency position and stages its last three
 * characters. When both reads succeed, save runs on the UI thread: it builds the final frequency
 * keys from the staged text and ending, copies governor, priority and positions, and starts or
 * stops ProfilesService.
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

/**
 * The listeners, the worker thread and save hand values to each other only through preference
 * keys, each written with commit before the next step reads it.
 */
public class ProfileInCallActivity extends AppCompatActivity{

    // This is the object we use for saving preferences
    private SharedPreferences prefs;
    /**
     * Loaded from check_call in onResume; save stores its state and uses it to decide between
     * starting and stopping ProfilesService.
     */
    private CheckBox enableCheckBox;

    /**
     * Read-only inputs: def_freq lists frequencies one per line and def_gov lists governors
     * separated by spaces.
     */
    private final String defFreqKey			= "def_freq";
    private final String defGovKey			= "def_gov";
    /**
     * Final in-call keys, written only by save. The keys from priorityPomKey to govPomKey are
     * staging values set by the spinner listeners.
     */
    private final String maxFreqKey			= "call_max";
    private final String minFreqKey			= "call_min";
    private final String govKey				= "call_gov";
    private final String priorityKey		= "call_priority";
    private final String priorityPomKey		= "call_priority_pom";
    private final String maxFreqPomKey		= "call_max_freq_pom";
    private final String minFreqPomKey		= "call_min_freq_pom";
    private final String govPomKey			= "call_gov_pom";

    /**
     * Staged spinner positions that the load methods turn into a line number in time_in_state.
     */
    private final String maxFreqPosKey		= "call_max_freq_pos";
    private final String minFreqPosKey		= "call_min_freq_pos";

    /**
     * Endings read from the kernel and appended by save to the staged spinner text.
     */
    private final String maxFreqEndKey		= "call_max_freq_end";
    private final String minFreqEndKey		= "call_min_freq_end";


    /**
     * Positions restored into the spinners in onCreate. They are written only by save, so picks
     * that were not saved do not come back.
     */
    private final String s1SelectionKey     = "s1_selection_call";
    private final String s2SelectionKey		= "s2_selection_call";
    private final String s3SelectionKey		= "s3_selection_call";
    private final String s4SelectionKey		= "s4_selection_call";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_in_call);

        // Set the back arrow
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Find the checkbox on the layout
        enableCheckBox = (CheckBox) findViewById(R.id.check_call_enable);

        // Retrieve the settings
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Available frequencies, one per line
        String[] available = prefs.getString(defFreqKey, "").split("\n");

        // Maximum frequency spinner
        final Spinner maxSpinner = (Spinner) findViewById(R.id.spinner_call_max);
        // When def_freq is empty, split returns a single empty string, so the list holds one blank
        // item.
        ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_text, available);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        maxSpinner.setAdapter(arrayAdapter);
        // Falls back to the first entry when no position has been saved.
        maxSpinner.setSelection(prefs.getInt(s1SelectionKey, 0));
        maxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // The text feeds save, and the position feeds loadMaxFreqEnd, which needs it to
                // pick the kernel line.
                prefs.edit().putString(maxFreqPomKey, maxSpinner.getSelectedItem().toString()).commit();
                prefs.edit().putInt(maxFreqPosKey, maxSpinner.getSelectedItemPosition()).commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        // Minimum frequency spinner
        final Spinner minSpinner = (Spinner) findViewById(R.id.spinner_call_min);
        ArrayAdapter<CharSequence> arrayAdapter1 = new ArrayAdapter<CharSequence>(this, R.layout.spinner_text, available);
        arrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        minSpinner.setAdapter(arrayAdapter1);
        minSpinner.setSelection(prefs.getInt(s2SelectionKey, 0));
        minSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // Same pattern as the max spinner, feeding save and loadMinFreqEnd.
                prefs.edit().putString(minFreqPomKey, minSpinner.getSelectedItem().toString()).commit();
                prefs.edit().putInt(minFreqPosKey, minSpinner.getSelectedItemPosition()).commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        // Governor spinner
        String[] available2 = prefs.getString(defGovKey, "").split(" ");

        // Only the governor's text is staged; it needs no kernel lookup, unlike the frequencies.
        final Spinner govSpinner = (Spinner) findViewById(R.id.spinner_call_gov);
        ArrayAdapter<CharSequence> arrayAdapter2 = new ArrayAdapter<CharSequence>(this, R.layout.spinner_text, available2);
        arrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        govSpinner.setAdapter(arrayAdapter2);
        govSpinner.setSelection(prefs.getInt(s3SelectionKey, 0));
        govSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                prefs.edit().putString(govPomKey, govSpinner.getSelectedItem().toString()).commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        // Priority spinner
        final Spinner prioritySpinner = (Spinner) findViewById(R.id.spinner_call_priority);
        // Priority labels come from the profiles_priority_array resource.
        ArrayAdapter<CharSequence> arrayAdapter4 = new ArrayAdapter<CharSequence>(this, R.layout.spinner_text, getResources().getStringArray(R.array.profiles_priority_array));
        arrayAdapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prioritySpinner.setAdapter(arrayAdapter4);
        prioritySpinner.setSelection(prefs.getInt(s4SelectionKey, 0));
        prioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // Position 0 stages 10 and each later position one less, so position 3 stages 7
                // and position 4 stages 6. Positions outside 0 to 4 leave the earlier staged value
                // untouched.
                if (arg2 == 0)
                    prefs.edit().putInt(priorityPomKey, 10).commit();
                if (arg2 == 1)
                    prefs.edit().putInt(priorityPomKey, 9).commit();
                if (arg2 == 2)
                    prefs.edit().putInt(priorityPomKey, 8).commit();
                if (arg2 == 3)
                    prefs.edit().putInt(priorityPomKey, 7).commit();
                if (arg2 == 4)
                    prefs.edit().putInt(priorityPomKey, 6).commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        // Saves, on the UI thread, once the frequency endings are loaded
        final Runnable save = new Runnable() {
            @Override
            public void run() {
                // Retrieve the selected values
                String MaxFreqPom = prefs.getString(maxFreqPomKey, "");
                String MinFreqPom = prefs.getString(minFreqPomKey, "");
                String MaxFreqEnd = prefs.getString(maxFreqEndKey, "");
                String MinFreqEnd = prefs.getString(minFreqEndKey, "");
                String GovPom = prefs.getString(govPomKey, "");
                // Saving user info
                prefs.edit().putString(maxFreqKey, MaxFreqPom+MaxFreqEnd).commit();
                prefs.edit().putString(minFreqKey, MinFreqPom+MinFreqEnd).commit();
                prefs.edit().putString(govKey, GovPom).commit();
                // A priority that was never staged becomes 0.
                int PriorityPom = prefs.getInt(priorityPomKey, 0);
                prefs.edit().putInt(priorityKey, PriorityPom).commit();

                // Taken from the spinners themselves, so the restored positions match the screen
                // at save time.
                prefs.edit().putInt(s1SelectionKey, maxSpinner.getSelectedItemPosition()).commit();
                prefs.edit().putInt(s2SelectionKey, minSpinner.getSelectedItemPosition()).commit();
                prefs.edit().putInt(s3SelectionKey, govSpinner.getSelectedItemPosition()).commit();
                prefs.edit().putInt(s4SelectionKey, prioritySpinner.getSelectedItemPosition()).commit();

                // Save the preference
                setCallEnabled(enableCheckBox.isChecked());

                // Make them effective
                if (enableCheckBox.isChecked()) {
                    startService(new Intent(ProfileInCallActivity.this, ProfilesService.class));
                } else {
                    // Stopping happens only when the screen, battery, temperature and charging
                    // profiles are all disabled as well; any of them keeps the service alive.
                    boolean screenon = prefs.getBoolean("check_screen", false);
                    boolean batteryon = prefs.getBoolean("check_battery", false);
                    boolean tempon = prefs.getBoolean("check_temp", false);
                    boolean chargingon = prefs.getBoolean("check_charging", false);
                    if (!batteryon && !screenon && !tempon && !chargingon) {
                        stopService(new Intent(ProfileInCallActivity.this, ProfilesService.class));
                    }
                }

                // Close the profile window
                finish();
            }
        };

        // OK button, used to save
        final Button applyButton = (Button) findViewById(R.id.btn_call_save);
        // A background thread keeps the root shell calls off the UI thread. The outcome is posted
        // back with runOnUiThread, because save reads views and closes the activity.
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Load the frequency endings from the kernel, off the UI thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // If the min read fails, the max read never runs and only the toast
                        // appears; the final keys stay as they were, but an ending already stored
                        // by a successful min read remains.
                        if (loadMinFreqEnd() && loadMaxFreqEnd()) {
                            runOnUiThread(save);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ProfileInCallActivity.this, "Not saved", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Overwrites the checkbox with the stored flag on every resume, so an unsaved change does
        // not survive leaving the screen.
        enableCheckBox.setChecked(isCallEnabled());
    }

    /**
     * The charging profile checks this key before stopping ProfilesService.
     */
    private void setCallEnabled(boolean enabled){
        prefs.edit().putBoolean("check_call", enabled).commit();
    }

    private boolean isCallEnabled(){
        return prefs.getBoolean("check_call", false);
    }

    /**
     * Finds the min frequency's kernel value through a root shell and stores its last three
     * characters under minFreqEndKey. Returns false, storing nothing, when none is read.
     */
    private boolean loadMinFreqEnd(){
        String freq_pos = Integer.toString(prefs.getInt(minFreqPosKey, 0) + 1);
        Process p = null;
        try {
            // The command and exit are sent through the standard input of su; exit lets the shell
            // finish so waitFor does not block.
            p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            // The quoted position is compared with NR as a string, and the first field of that
            // line is printed.
            String command = "awk ' { if(NR == \""+freq_pos+"\") print $1 } ' /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state";
            os.writeBytes(command+"\n");
            os.writeBytes("exit\n");
            os.flush();
            try {
                // Reading starts only once the shell has ended; if the wait is interrupted, the
                // exception is logged and the output is still read.
                p.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String line;
            // Stays null, and nothing is stored, if the shell returns no output.
            String text_pom = null;
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while( ( line=br.readLine() ) != null){
                // Each line overwrites the previous value, so the last line's final three
                // characters win; for an output of 1190400 the stored ending is 400.
                text_pom = line.substring(line.length()-3);
            }
            if (text_pom == null)
                return false;
            prefs.edit().putString(minFreqEndKey, text_pom).commit();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Destroys the shell whatever the outcome, early returns included.
            if (p != null)
                p.destroy();
        }
        // Only an IOException from starting su or reading its output gets here.
        return false;
    }

    /**
     * Same steps as loadMinFreqEnd, but for the max spinner position, storing under maxFreqEndKey.
     * Both must succeed before save runs.
     */
    private boolean loadMaxFreqEnd(){
        String freq_pos = Integer.toString(prefs.getInt(maxFreqPosKey, 0) + 1);
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            String command = "awk ' { if(NR == \""+freq_pos+"\") print $1 } ' /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state";
            os.writeBytes(command+"\n");
            os.writeBytes("exit\n");
            os.flush();
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String line;
            String text_pom = null;
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while( ( line=br.readLine() ) != null){
                text_pom = line.substring(line.length()-3);
            }
            if (text_pom == null)
                return false;
            prefs.edit().putString(maxFreqEndKey, text_pom).commit();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (p != null)
                p.destroy();
        }
        return false;
    }

}
