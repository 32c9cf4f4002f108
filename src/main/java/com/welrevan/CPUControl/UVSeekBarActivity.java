/*
 * Lets the user pick one voltage in mV on a slider and writes it into a single row of the
 * customvoltage arm_volt table through a root shell. onCreate first reads the ceiling from
 * max_arm_volt into "uv_max" and the current value of row "uv_freq_pos" into "uv_seek", and closes
 * the screen if either read fails. The slider then spans uv_max/2 to uv_max in 25 mV steps, and
 * every move stores the chosen mV in "uv". Apply rebuilds the table with that row replaced and
 * echoes it back; on success it saves a raw copy of the new table in "def_uv". The steps pass all
 * state through the private "myPrefsUV" preferences, and each shell is a fresh "su" process fed
 * commands on stdin.
 */
package com.welrevan.CPUControl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Registers itself as the slider listener, so onProgressChanged keeps "uv" in step with every
 * slider change.
 */
public class UVSeekBarActivity extends Activity implements OnSeekBarChangeListener{
	
	/**
	 * Shows the selected voltage in mV.
	 */
	private TextView textProgress;
	private SeekBar seekUV;
	/**
	 * Shows the label stored under "def_uv_freq".
	 */
	private TextView UVFreq;
	/**
	 * Keys in the "myPrefsUV" preferences. "def_uv_freq" and "uv_freq_pos" are read but never
	 * written in this class, so they must already hold a label and a decimal line number.
	 */
	private final String DefaultUVFreq = "def_uv_freq";
	private final String UVSeek = "uv_seek";
	private final String UVFreqPos = "uv_freq_pos";
	private final String UV = "uv";
	private final String UVSet = "uv_set";
	private final String UVMax = "uv_max";
	private final String DefaultUV = "def_uv";
	
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {	
		 super.onCreate(savedInstanceState);	
		  setContentView(R.layout.uv_seek);	
		  seekUV = (SeekBar)findViewById(R.id.seek_uv);  
		  seekUV.setOnSeekBarChangeListener(this);
		  textProgress = (TextView)findViewById(R.id.text_seek_uv);
		  UVFreq = (TextView)findViewById(R.id.text_uv_freq);
		  SharedPreferences myPrefsUV = getSharedPreferences("myPrefsUV", MODE_PRIVATE);
		  String prefNameUVFreq = myPrefsUV.getString(DefaultUVFreq, "");
		  // An absent key gives an empty label.
		  UVFreq.setText(prefNameUVFreq);
		  // Because of ||, UVSeek is skipped when UVMax fails. Both methods write their results
		  // into preferences that are read just below.
		  if (!UVMax() || !UVSeek()) {
			  Toast.makeText(UVSeekBarActivity.this, "Could not read the voltage table", Toast.LENGTH_SHORT).show();
			  finish();
			  return;
		  }
		  String prefNameUVMax = myPrefsUV.getString(UVMax, "");
		  // UVMax returned true, so "uv_max" is not empty. It must still parse as a single
		  // integer.
		  int prefNameUVMaxInt = Integer.parseInt(prefNameUVMax);
		  int prefNameUVSeek = myPrefsUV.getInt(UVSeek, 0);
		  // Converts the row's mV into a slider step. The slider starts at uv_max/2 and moves 25
		  // mV per step, so uv_max 1500 and uv_seek 1200 give (1200 - 750)/25 = 18. Integer
		  // division truncates toward zero, and a value below uv_max/2 gives a negative step.
		  int prefNameUVSeekFin = (prefNameUVSeek - prefNameUVMaxInt/2)/25;
		  // incrementProgressBy clamps to the bar's range at this moment, and the new max is set
		  // only on the next line. Any change here also fires onProgressChanged, which writes
		  // "uv".
		  seekUV.incrementProgressBy(prefNameUVSeekFin);
		  // uv_max/50 steps of 25 mV cover uv_max/2, so the top step maps back to uv_max: 1500/50
		  // = 30, and 30*25 + 750 = 1500.
		  seekUV.setMax(prefNameUVMaxInt/50);
		  String prefNameUVSeekString = Integer.toString(prefNameUVSeek);
		  // Displays the value read from the row, not the slider-derived one, so a value that is
		  // off the 25 mV grid still shows exactly.
		  textProgress.setText(prefNameUVSeekString + " mV");
		  // Apply without moving the slider writes the row's own value, not an older "uv".
		  myPrefsUV.edit().putInt(UV, prefNameUVSeek).commit();
		  
		  Button b1 = (Button)findViewById(R.id.btn_conf_uv);
		  b1.setOnClickListener(new OnClickListener()
		  {
			   public void onClick(View paramView)
			   {
				   // DefaultUV runs only after UVSet succeeds, so "def_uv" only receives a table
				   // that was just written. On failure the screen stays open for another try.
				   if (!UVSet()) {
					   Toast.makeText(UVSeekBarActivity.this, "Not applied", Toast.LENGTH_SHORT).show();
					   return;
				   }
				   DefaultUV();
				   Toast.makeText(UVSeekBarActivity.this, "Applied", Toast.LENGTH_SHORT).show();
				   UVSeekBarActivity.this.finish();
			    } 
		  });
		  
		  Button b2 = (Button)findViewById(R.id.btn_cancel_uv);
		  b2.setOnClickListener(new OnClickListener()
		  {
			   public void onClick(View paramView)
			   {
				   // Leaves the table untouched, although "uv" in preferences may already hold the
				   // slider's last value.
				   UVSeekBarActivity.this.finish();
			    } 
		  });
	}
  
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// fromUser is ignored, so the programmatic changes made in onCreate land here too.
		SharedPreferences myPrefsUV = getSharedPreferences("myPrefsUV", MODE_PRIVATE);
		String prefNameUVMax = myPrefsUV.getString(UVMax, "");
		int prefNameUVMaxInt = Integer.parseInt(prefNameUVMax);
		// Progress 18 with uv_max 1500 gives 18*25 + 750 = 1200 mV. "uv_max" is re-read and parsed
		// on every change.
		int i = ((progress * 25) + prefNameUVMaxInt/2);
		textProgress.setText(i + " mV");
		
		SharedPreferences.Editor prefsEditorUV = myPrefsUV.edit();
		// UVSet reads this key when Apply is pressed.
		prefsEditorUV.putInt(UV, i);	
		prefsEditorUV.commit();
	}

	/**
	 * Required by OnSeekBarChangeListener; only progress changes are acted on.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	/**
	 * Reads column 2 of the arm_volt line numbered by "uv_freq_pos" and stores it as an int in
	 * "uv_seek". Returns false when it read no number.
	 */
	protected boolean UVSeek()
	{
		SharedPreferences myPrefsUV = getSharedPreferences("myPrefsUV", MODE_PRIVATE);
		// The position is pasted into the awk program as a quoted string, so it must be a plain
		// line number for the NR test to match.
		String prefNameUVFreqPos = myPrefsUV.getString(UVFreqPos, "");
		Process process = null;
		try {
            process = Runtime.getRuntime().exec("su");
        
            DataOutputStream os_UV = new DataOutputStream(process.getOutputStream());    
            os_UV.writeBytes("awk ' { if(NR == \"" + prefNameUVFreqPos + "\") print $2 } ' /sys/class/misc/customvoltage/arm_volt\n");
            // exit ends the su shell so waitFor returns. Output is read only after the process has
            // finished.
            os_UV.writeBytes("exit\n");
            os_UV.flush();
            try {
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            // only the last line of output is kept
            String text = "text";
            String s;
            BufferedReader bf = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((s = bf.readLine())!= null)
            {   
            	text = s;	             	           		
            }           
            // If awk prints nothing, text stays "text" and parseInt throws NumberFormatException.
            int nText = Integer.parseInt(text);         
            SharedPreferences.Editor prefsEditorUV = myPrefsUV.edit();
			prefsEditorUV.putInt(UVSeek, nText);
			prefsEditorUV.commit(); 
			return true;
        } catch (IOException | NumberFormatException e) {
        	e.printStackTrace();
        } finally {
        	// Runs on every path, including the early return.
        	if (process != null)
        		process.destroy();
        }
		return false;
	}
	
	/**
	 * Rebuilds the table from column 2 of each line, puts the "uv" value at line "uv_freq_pos"
	 * (1-based), and writes the whole table back space-separated. Returns true once the write
	 * succeeded.
	 */
	protected boolean UVSet()
	{		
		SharedPreferences myPrefsUV = getSharedPreferences("myPrefsUV", MODE_PRIVATE);
		String prefNameUVLine = myPrefsUV.getString(UVFreqPos, "");
        int prefNameUVPom = myPrefsUV.getInt(UV, 0);
        String prefNameUV = Integer.toString(prefNameUVPom);
        // Must hold a decimal integer, or parseInt throws before any shell starts.
        int prefNameUVLineInt = Integer.parseInt(prefNameUVLine);
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");
        
            DataOutputStream os_UV = new DataOutputStream(process.getOutputStream());    
            // Keeps only column 2, so the rebuilt table holds one value per row.
            os_UV.writeBytes("awk '{print $2}' /sys/class/misc/customvoltage/arm_volt\n");
            os_UV.writeBytes("exit\n");
            os_UV.flush();
            try {
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            StringBuilder text = new StringBuilder();
            String s;
            int i = 0;
            BufferedReader bf = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((s = bf.readLine())!= null)
            {            	
            	// i counts output lines from 1. Column 2 values 1300, 1250, 1200 with position 2
            	// and uv 1225 give "1300 1225 1200 ". A position of 0 or past the last line
            	// matches nothing, so the values are written back unchanged.
            	i++;
            	if (i == prefNameUVLineInt)
            	{
            		text.append(prefNameUV).append(" ");
            	}
            	else
            		text.append(s).append(" ");
      		            		             	           		
            }           
            SharedPreferences.Editor prefsEditorUV = myPrefsUV.edit();
			// The string reaches the second shell through "uv_set", which is read back below.
			prefsEditorUV.putString(UVSet, text.toString());
			prefsEditorUV.commit(); 
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
        	if (process != null)
        		process.destroy();
        }
		String prefNameUVSet = myPrefsUV.getString(UVSet, "");	
		Process p = null;
		try {
            p = Runtime.getRuntime().exec("su");
        
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            // The whole table goes out as one quoted echo redirected onto the sysfs file.
            os.writeBytes("echo \"" + prefNameUVSet + "\"" +" > /sys/class/misc/customvoltage/arm_volt\n");
            os.writeBytes("exit\n");
            os.flush();
            try {
				// A bare exit returns the status of the echo and its redirect, so a failed write
				// gives a non-zero code and false. An interrupt falls through to false.
				return p.waitFor() == 0;
			} catch (InterruptedException e) {
				// ignored
			}
        } catch (IOException e) {
			// ignored
		} finally {
			// Destroys the process even after the return inside the try.
			if (p != null)
				p.destroy();
		}
		return false;
	}
	
	protected boolean UVMax()
	{
		Process process = null;
		try {
            process = Runtime.getRuntime().exec("su");
        
            DataOutputStream os_UV = new DataOutputStream(process.getOutputStream());    
            // Takes the first column of every line of max_arm_volt.
            os_UV.writeBytes("awk '{print $1}' /sys/class/misc/customvoltage/max_arm_volt\n");
            os_UV.writeBytes("exit\n");
            os_UV.flush();
            try {
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            StringBuilder text = new StringBuilder();
            String s;
            BufferedReader bf = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((s = bf.readLine())!= null)
            {   
            	// Lines are joined with no separator, so onCreate's parseInt works only when the
            	// file yields one number.
            	text.append(s);	             	           		
            }
            SharedPreferences myPrefsUV = getSharedPreferences("myPrefsUV", MODE_PRIVATE);         
            SharedPreferences.Editor prefsEditorUV = myPrefsUV.edit();
			// Stored even when empty; the return value below reports that case.
			prefsEditorUV.putString(UVMax, text.toString());
			prefsEditorUV.commit(); 
			return text.length() > 0;
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
        	if (process != null)
        		process.destroy();
        }
		return false;
	}
	
	protected void DefaultUV()
	{
		Process process = null;
		try {
            process = Runtime.getRuntime().exec("su");
        
            DataOutputStream os_defaultUV = new DataOutputStream(process.getOutputStream());    
            // Reads the raw table, every column included.
            os_defaultUV.writeBytes("cat /sys/class/misc/customvoltage/arm_volt\n");
            os_defaultUV.writeBytes("exit\n");
            os_defaultUV.flush();
            try {
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            StringBuilder text = new StringBuilder();
            String s;
            BufferedReader bf = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((s = bf.readLine())!= null)
            {   
            	// Re-adds "\n" after each line so the stored copy keeps the file's line layout.
            	text.append(s).append("\n");	             	           		
            }
            SharedPreferences myPrefsUV = getSharedPreferences("myPrefsUV", MODE_PRIVATE);         
            SharedPreferences.Editor prefsEditorUV = myPrefsUV.edit();
			// Stored under "def_uv". Failures are only printed, and the caller is not told.
			prefsEditorUV.putString(DefaultUV, text.toString());
			prefsEditorUV.commit(); 
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
        	if (process != null)
        		process.destroy();
        }
	}
 
}
