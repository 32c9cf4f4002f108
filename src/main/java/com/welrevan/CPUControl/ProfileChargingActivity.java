/*
 * Edits the charging profile: spinners pick a maximum and minimum CPU frequency, a governor and a
 * priority, and a checkbox turns the profile on or off. Each spinner listener writes its pick
 * straight into staging keys in the default SharedPreferences. The OK button starts a worker
 * thread that reads, through a root shell, the kernel value at each picked frequency position and
 * stages its last three characters. Only if both reads succeed does save, on the UI thread, join
 * each staged frequency with its ending into the final keys, copy the governor, priority and
 * spinner positions, and start or stop ProfilesService.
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
 * Every value passes from the listeners to the worker thread and then to save through preference
 * keys, not through fields, so each step reads what the one before it committed.
 */
public class ProfileChargingActivity extends AppCompatActivity{

    // This is the object we use for saving preferences
    private SharedPreferences prefs;
    /**
     * Filled from the stored check_charging flag in onResume, and read by save both to store that
     * flag and to choose whether ProfilesService is started or stopped.
     */
    private CheckBox enableCheckBox;

    /**
     * Only read here: def_freq holds newline-separated frequencies and def_gov holds
     * space-separated governors, and these fill the spinners.
     */
    private final String defFreqKey			= "def_freq";
    private final String defGovKey			= "def_gov";
    /**
     * Final profile keys, written only by save. The keys below them up to govPomKey are staging
     * keys that the listeners fill and save reads.
     */
    private final String maxFreqKey			= "charging_max";
    private final String minFreqKey			= "charging_min";
    private final String govKey				= "charging_gov";
    private final String priorityKey		= "charging_priority";
    private final String priorityPomKey		= "charging_priority_pom";
    private final String maxFreqPomKey		= "charging_max_freq_pom";
    private final String minFreqPomKey		= "charging_min_freq_pom";
    private final String govPomKey			= "charging_gov_pom";

    /**
     * Spinner positions of the max and min picks; the load methods turn them into the line of
     * time_in_state to read.
     */
    private final String maxFreqPosKey		= "charging_max_freq_pos";
    private final String minFreqPosKey		= "charging_min_freq_pos";

    /**
     * Three-character endings staged by the load methods and appended by save to the staged
     * frequency text.
     */
    private final String maxFreqEndKey		= "charging_max_freq_end";
    private final String minFreqEndKey		= "charging_min_freq_end";


    /**
     * Saved spinner positions, restored by setSelection in onCreate. Only save writes them, so a
     * selection made without saving is not restored next time.
     */
    private final String s1SelectionKey     = "s1_selection_charging";
    private final String s2SelectionKey		= "s2_selection_charging";
    private final String s3SelectionKey		= "s3_selection_charging";
    private final String s4SelectionKey		= "s4_selection_charging";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_charging);

        // Set the back arrow
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Find the checkbox on the layout
        enableCheckBox = (CheckBox) findViewById(R.id.check_charging_enable);

        // Retrieve the settings
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Available frequencies, one per line
        String[] available = prefs.getString(defFreqKey, "").split("\n");

        // Maximum frequency spinner
        final Spinner maxSpinner = (Spinner) findViewById(R.id.spinner_charging_max);
        // An empty def_freq splits into one empty string, so the spinner then shows a single blank
        // entry rather than none.
        ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_text, available);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        maxSpinner.setAdapter(arrayAdapter);
        // Restores the last saved position, or the first entry when none was saved.
        maxSpinner.setSelection(prefs.getInt(s1SelectionKey, 0));
        maxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // Both the text and the position are stored: save needs the text, while
                // loadMaxFreqEnd needs the position to choose the kernel line.
                prefs.edit().putString(maxFreqPomKey, maxSpinner.getSelectedItem().toString()).commit();
                prefs.edit().putInt(maxFreqPosKey, maxSpinner.getSelectedItemPosition()).commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        // Minimum frequency spinner
        final Spinner minSpinner = (Spinner) findViewById(R.id.spinner_charging_min);
        ArrayAdapter<CharSequence> arrayAdapter1 = new ArrayAdapter<CharSequence>(this, R.layout.spinner_text, available);
        arrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        minSpinner.setAdapter(arrayAdapter1);
        minSpinner.setSelection(prefs.getInt(s2SelectionKey, 0));
        minSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // Mirrors the max listener, staging the values that save and loadMinFreqEnd use.
                prefs.edit().putString(minFreqPomKey, minSpinner.getSelectedItem().toString()).commit();
                prefs.edit().putInt(minFreqPosKey, minSpinner.getSelectedItemPosition()).commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        // Governors are split on spaces, not newlines. Only the governor text is staged, since no
        // kernel lookup is done for it.
        String[] available2 = prefs.getString(defGovKey, "").split(" ");

        // Governor spinner
        final Spinner govSpinner = (Spinner) findViewById(R.id.spinner_charging_gov);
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
        final Spinner prioritySpinner = (Spinner) findViewById(R.id.spinner_charging_priority);
        // Entries come from the profiles_priority_array resource, not from preferences.
        ArrayAdapter<CharSequence> arrayAdapter4 = new ArrayAdapter<CharSequence>(this, R.layout.spinner_text, getResources().getStringArray(R.array.profiles_priority_array));
        arrayAdapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prioritySpinner.setAdapter(arrayAdapter4);
        prioritySpinner.setSelection(prefs.getInt(s4SelectionKey, 0));
        prioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // Maps each position to a falling number: 0 gives 10, 1 gives 9, down to 4, which
                // gives 6; position 2, for example, stages 8. Any other position stages nothing
                // and leaves the earlier value in place.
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
                // Falls back to 0 when the priority listener never staged a value.
                int PriorityPom = prefs.getInt(priorityPomKey, 0);
                prefs.edit().putInt(priorityKey, PriorityPom).commit();

                // Positions come from the live spinners, not from the staged pos keys, so what is
                // saved matches what is on screen.
                prefs.edit().putInt(s1SelectionKey, maxSpinner.getSelectedItemPosition()).commit();
                prefs.edit().putInt(s2SelectionKey, minSpinner.getSelectedItemPosition()).commit();
                prefs.edit().putInt(s3SelectionKey, govSpinner.getSelectedItemPosition()).commit();
                prefs.edit().putInt(s4SelectionKey, prioritySpinner.getSelectedItemPosition()).commit();

                // Save the preference
                setChargingEnabled(enableCheckBox.isChecked());

                // Make them effective
                if (enableCheckBox.isChecked()) {
                    startService(new Intent(ProfileChargingActivity.this, ProfilesService.class));
                } else {
                    // The service is stopped only when the screen, battery, temperature and
                    // in-call profiles are all off too; otherwise it keeps running for them.
                    boolean screenon = prefs.getBoolean("check_screen", false);
                    boolean batteryon = prefs.getBoolean("check_battery", false);
                    boolean tempon = prefs.getBoolean("check_temp", false);
                    boolean calon = prefs.getBoolean("check_call", false);
                    if (!batteryon && !screenon && !tempon && !calon) {
                        stopService(new Intent(ProfileChargingActivity.this, ProfilesService.class));
                    }
                }

                // Close the profile window
                finish();
            }
        };

        // OK button, used to save
        final Button applyButton = (Button) findViewById(R.id.btn_charging_save);
        // The reads run on a new thread because they block on a root shell. Save is then posted
        // back to the UI thread, since it reads views, starts or stops a service and finishes the
        // activity.
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Load the frequency endings from the kernel, off the UI thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Min is read first. If it fails, && skips the max read and the toast
                        // appears, leaving the final keys unchanged, though an ending already
                        // staged by a successful min read stays stored.
                        if (loadMinFreqEnd() && loadMaxFreqEnd()) {
                            runOnUiThread(save);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ProfileChargingActivity.this, "Not saved", Toast.LENGTH_SHORT).show();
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
        // Resets the checkbox to the stored flag each time the activity resumes, so a toggle that
        // was not saved is undone when the activity comes back.
        enableCheckBox.setChecked(isChargingEnabled());
    }

    /**
     * The in-call profile reads this same key before it stops ProfilesService.
     */
    private void setChargingEnabled(boolean enabled){
        prefs.edit().putBoolean("check_charging", enabled).commit();
    }

    private boolean isChargingEnabled(){
        return prefs.getBoolean("check_charging", false);
    }

    /**
     * Reads the kernel frequency for the min spinner position and stores its last three characters
     * under minFreqEndKey. The shell step needs root through su. Returns false, storing nothing,
     * when none is read.
     */
    private boolean loadMinFreqEnd(){
        // Spinner positions start at 0 and awk's NR starts at 1, so position 0 reads the first
        // line. This relies on the spinner list and the file listing frequencies in the same
        // order.
        String freq_pos = Integer.toString(prefs.getInt(minFreqPosKey, 0) + 1);
        Process p = null;
        try {
            // Commands go to the standard input of su rather than into exec arguments, and the
            // trailing exit ends the shell so that waitFor can return.
            p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            // Prints the first column of the matching line. The position is quoted, so awk
            // compares NR with it as a string, which still matches the same digits.
            String command = "awk ' { if(NR == \""+freq_pos+"\") print $1 } ' /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state";
            os.writeBytes(command+"\n");
            os.writeBytes("exit\n");
            os.flush();
            try {
                // Output is read only after the shell has exited; an interrupt is just logged, and
                // reading goes on.
                p.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String line;
            // If the command prints nothing, this stays null and no frequency ending is stored.
            String text_pom = null;
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while( ( line=br.readLine() ) != null){
                // Keeps only the last three characters, and if several lines are printed only the
                // last line counts; a printed 1512000 keeps 000.
                text_pom = line.substring(line.length()-3);
            }
            if (text_pom == null)
                return false;
            prefs.edit().putString(minFreqEndKey, text_pom).commit();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early returns, so the shell process is always
            // destroyed.
            if (p != null)
                p.destroy();
        }
        // Reached only after an IOException, such as su failing to start or the output failing to
        // read.
        return false;
    }

    /**
     * Works like loadMinFreqEnd but uses the max spinner position and stages the ending under
     * maxFreqEndKey. Save runs only when both this method and loadMinFreqEnd return true.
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
