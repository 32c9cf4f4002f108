/*
 * Lets the user pick a new voltage for one row of the customvoltage ARM table with a seek bar and
 * write it back through root shells. onCreate reads the maximum voltage and that row's current
 * voltage into preferences, and closes at once when either read fails. The bar spans half the
 * maximum to the maximum in 25 mV steps, and each move stores the chosen value under uv.
 * Confirming rebuilds and writes the whole table, then rereads the file into def_uv before
 * closing.
 */
package com.welrevan.CPUControl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class UndervoltageSeekBarActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private TextView seekBarText, uvFreqText;
    private SharedPreferences prefs;

    /**
     * uv_freq_pos holds the 1-based table row as a string, uv_max holds the maximum voltage as a
     * string, and uv holds the chosen voltage as an int.
     */
    private final String defUvFreqKey = "def_uv_freq";
    private final String uvSeekKey = "uv_seek";
    private final String uvFreqPosKey = "uv_freq_pos";
    private final String uvKey = "uv";
    private final String uvSetKey = "uv_set";
    private final String uvMaxKey = "uv_max";
    private final String defUvKey = "def_uv";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.undervoltage_seek);

        seekBar = (SeekBar) findViewById(R.id.seek_uv);
        seekBar.setOnSeekBarChangeListener(this);
        seekBarText = (TextView) findViewById(R.id.text_seek_uv);
        uvFreqText = (TextView) findViewById(R.id.text_uv_freq);

        // get preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // set frequency text
        String defUvFreq = prefs.getString(defUvFreqKey, "");
        // def_uv_freq is read as a string and shown unchanged in uvFreqText.
        uvFreqText.setText(defUvFreq);

        // Both reads must succeed before the parseInt calls below. The return is needed because
        // finish only schedules closing, and the rest of onCreate would still run.
        if (!loadMaxVoltage() || !loadSeekFromDevice()) { // load max voltage, read seekbar value from device
            Toast.makeText(UndervoltageSeekBarActivity.this, "Could not read the voltage table", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // loadMaxVoltage returned true, so uv_max is non-empty here, for example "1400".
        int uvMax = Integer.parseInt(prefs.getString(uvMaxKey, ""));

        int seekUv = prefs.getInt(uvSeekKey, 0);

        // Inverse of the mapping in onProgressChanged. For example, uvMax 1400 and seekUv 1100
        // give 2 * (1100 - 700) / 50 = 16 steps. A value off a 25 mV step is truncated toward
        // zero.
        int uvReduce = 2 * (seekUv - uvMax / 2) / 50;

        seekBar.incrementProgressBy(uvReduce); // preset bar progress
        
        // uvMax / 50 steps of 25 mV cover half of uvMax, so progress 0 is uvMax / 2 and full
        // progress is uvMax, for example 28 steps for 1400.
        seekBar.setMax(uvMax / 50);

        String seekUvString = Integer.toString(seekUv);

        seekBarText.setText(seekUvString + " mV");
        // Apply without moving the bar writes the row's own value, not an older "uv".
        prefs.edit().putInt(uvKey, seekUv).commit();

        Button confButton = (Button) findViewById(R.id.btn_conf_uv);
        confButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!applyUndervoltage()) { // apply voltage
                    Toast.makeText(UndervoltageSeekBarActivity.this, "Not applied", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Runs only after a successful write, so def_uv captures the table as read back
                // after the change.
                loadDefaultVoltage(); // store current voltages as default
                Toast.makeText(UndervoltageSeekBarActivity.this, getString(R.string.applied), Toast.LENGTH_SHORT).show(); // confirmation
                finish(); // quit seekbar activity
            }
        });

        Button cancelButton = (Button) findViewById(R.id.btn_cancel_uv);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish(); // quit seekbar activity
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // uv_max is reread on each change and holds a number once onCreate has passed its checks.
        int uvMax = Integer.parseInt(prefs.getString(uvMaxKey, ""));

        // Each step adds 25 mV above half the maximum. For example, uvMax 1400 and progress 16
        // give 700 + 800 / 2 = 1100. Because 50 is even, the division is exact.
        int seekText = uvMax / 2 + (50 * progress / 2);

        String seekTextString = Integer.toString(seekText);

        seekBarText.setText(seekTextString + " mV");

        prefs.edit().putInt(uvKey, seekText).commit(); // put seekbar value in preferences
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // called when touch on seekbar detected
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // called when touch on seekbar released
    }

    /**
     * Reads column 2 of the line whose number equals the stored position. Returns false when it
     * read no number.
     */
    private boolean loadSeekFromDevice() { // load seekbar value from device

        // Must hold the row number. It is placed inside quotes in the awk line and compared with
        // NR.
        String uvFreqPos = prefs.getString(uvFreqPosKey, "");

        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");

            DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());
            outputStream.writeBytes("awk ' { if(NR == \"" + uvFreqPos + "\") print $2 } ' /sys/class/misc/customvoltage/arm_volt\n"); // read seekbar value from device
            outputStream.writeBytes("exit\n");
            outputStream.flush();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // If the shell prints nothing, "text" is left and parseInt throws
            // NumberFormatException.
            String mText = "text";
            String line;
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream())); // read output

            // Only the last printed line is kept, so a single matching row leaves that row's
            // second column.
            while ((line = bufferedReader.readLine()) != null) { // put fetched value to string
                mText = line;
            }

            int seekUv = Integer.parseInt(mText);

            // onCreate reads uv_seek right after this returns true.
            prefs.edit().putInt(uvSeekKey, seekUv).commit(); // put value in preferences
            return true;

        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        } finally {
            if (process != null)
                process.destroy();
        }
        return false;
    }

    /**
     * Rebuilds the whole voltage table, since the file is written as one space-separated list with
     * only the selected 1-based line replaced. Returns true once the write succeeded.
     */
    private boolean applyUndervoltage() { // set voltage values

        // Must hold an integer string, since parseInt throws otherwise.
        String uvFreqPos = prefs.getString(uvFreqPosKey, "");
        String uvString = Integer.toString(prefs.getInt(uvKey, 0));

        int freqPos = Integer.parseInt(uvFreqPos);

        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");

            DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());
            outputStream.writeBytes("awk '{print $2}' /sys/class/misc/customvoltage/arm_volt\n"); // read current voltage of each frequency
            outputStream.writeBytes("exit\n");
            outputStream.flush();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            StringBuilder sb = new StringBuilder();
            String line;
            int linePos = 0;
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            // For example, rows 1250, 1200, 1150 with freqPos 2 and uv 1100 give "1250 1100 1150
            // ", trailing space included. A freqPos past the last row leaves every value
            // unchanged.
            while ((line = bufferedReader.readLine()) != null) {
                linePos++;
                if(linePos == freqPos) {  // Replace voltage for selected freq.
                    sb.append(uvString + " ");
                } else {
                    sb.append(line + " ");
                }
            }
            
            // Stored so the write below reads it back. If the read threw, the write uses whatever
            // uv_set held before.
            prefs.edit().putString(uvSetKey, sb.toString()).commit(); // save values to prefs

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null)
                process.destroy();
        }

        String uvSet = prefs.getString(uvSetKey, "");
        
        boolean applied = false;
        try {
            process = Runtime.getRuntime().exec("su");

            DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());
            outputStream.writeBytes("echo \"" + uvSet + "\" > /sys/class/misc/customvoltage/arm_volt\n"); // write set values to device
            outputStream.writeBytes("exit\n");
            outputStream.flush();
            try {
                // exit with no argument returns the status of the last command, the echo redirect,
                // so a failed redirect leaves applied false.
                applied = process.waitFor() == 0;
            } catch (InterruptedException e) {
                // ignored
            }

        } catch (IOException e) {
            // ignored
        } finally {
            if (process != null)
                process.destroy();
        }

        // Saved under a separate key once the write succeeded.
        if (applied)
            prefs.edit().putString("boot_uv_set", uvSet).commit();
        return applied;
    }

    /**
     * Joins all output lines with no separator, so a one-line file such as "1400" is stored as-is.
     * Returns false on empty output or an IOException.
     */
    private boolean loadMaxVoltage() { // read max voltage from device

        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");

            DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());
            outputStream.writeBytes("awk '{print $1}' /sys/class/misc/customvoltage/max_arm_volt\n");
            outputStream.writeBytes("exit\n");
            outputStream.flush();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            StringBuilder sb = new StringBuilder();
            String line;
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            while ((line = bufferedReader.readLine()) != null) { // put whole output to string
                sb.append(line);
            }

            prefs.edit().putString(uvMaxKey, sb.toString()).commit(); // save max voltage string to prefs
            return sb.length() > 0;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null)
                process.destroy();
        }
        return false;
    }

    /**
     * Unlike the other reads, this keeps whole lines with their newlines, so def_uv holds the full
     * table text as the file prints it.
     */
    private void loadDefaultVoltage() {

        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");

            DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());
            outputStream.writeBytes("cat /sys/class/misc/customvoltage/arm_volt\n");
            outputStream.writeBytes("exit\n");
            outputStream.flush();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            StringBuilder sb = new StringBuilder();
            String line;
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            while ((line = bufferedReader.readLine()) != null) { // put whole output to string
                sb.append(line);
                sb.append("\n");
            }

            prefs.edit().putString(defUvKey, sb.toString()).commit(); // set saved string to prefs

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null)
                process.destroy();
        }

    }
}
