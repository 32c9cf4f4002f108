/*
 * Edits one row of the cpufreq UV_mV_table through a root shell, using a slider with a fixed range
 * of 750 to 2000 mV in 25 mV steps. onCreate reads column 2 of row "uv_freq_pos" into "uv_seek"
 * and closes the screen if that read fails, and each slider move stores the chosen mV in "uv".
 * Apply swaps that value into the row and echoes the whole column back to the table. On success it
 * saves a raw copy of the table under "def_uv_table1". The steps share state only through the
 * "myPrefsUV" preferences, and each shell command runs in its own "su" process.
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

public class UVSeekBarTable1Activity extends Activity implements OnSeekBarChangeListener{
	
	private TextView seekUVProgress = null;
	private SeekBar seekUV = null;
	private TextView UVFreq = null;
	/**
	 * "def_uv_freq" and "uv_freq_pos" are read but never written in this class. The position must
	 * be a decimal line number counted from 1.
	 */
	private final String DefaultUVFreq = "def_uv_freq";
	private final String UVSeek = "uv_seek";
	private final String UVFreqPos = "uv_freq_pos";
	private final String UV = "uv";
	private final String UVSet = "uv_set";
	/**
	 * Key for the raw table copy taken after a successful apply.
	 */
	private final String DefaultUVTable1 = "def_uv_table1";
	
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {	
		 super.onCreate(savedInstanceState);	
		  setContentView(R.layout.uv_seek_table1);	
		  seekUV = (SeekBar)findViewById(R.id.seek_uv_table1);  
		  seekUV.setOnSeekBarChangeListener(this);
		  seekUVProgress = (TextView)findViewById(R.id.text_seek_uv_table1);
		  UVFreq = (TextView)findViewById(R.id.text_uv_freq_table1);
		  SharedPreferences myPrefsUV = getSharedPreferences("myPrefsUV", MODE_PRIVATE);
		  String prefNameUVFreq = myPrefsUV.getString(DefaultUVFreq, "");
		  UVFreq.setText(prefNameUVFreq);
		  // If the row cannot be read as a number, the screen closes before the slider is set up.
		  if (!UVSeek()) {
			  Toast.makeText(UVSeekBarTable1Activity.this, "Could not read the voltage table", Toast.LENGTH_SHORT).show();
			  finish();
			  return;
		  }
		  int prefNameUVSeek = myPrefsUV.getInt(UVSeek, 0);
		  // Maps the row's mV onto a slider step. A row at 1100 mV gives (1100 - 750)/25 = 14, and
		  // onProgressChanged maps 14 back to 14*25 + 750 = 1100. Values below 750 give a negative
		  // step, and values off the 25 mV grid are truncated.
		  int prefNameUVSeekFin = (prefNameUVSeek - 750)/25;
		  // Clamped to the bar's range at this moment, because the max is set only on the next
		  // line. A change fires onProgressChanged, which writes "uv".
		  seekUV.incrementProgressBy(prefNameUVSeekFin);
		  // 50 steps top out at 50*25 + 750 = 2000 mV.
		  seekUV.setMax(50);
		  String prefNameUVSeekString = Integer.toString(prefNameUVSeek);
		  // Shows the exact value read from the row, not the slider-derived one.
		  seekUVProgress.setText(prefNameUVSeekString + " mV");
		  // Apply without moving the slider writes the row's own value, not an older "uv".
		  myPrefsUV.edit().putInt(UV, prefNameUVSeek).commit();
		  
		  Button b1 = (Button)findViewById(R.id.btn_conf_uv_table1);
		  b1.setOnClickListener(new OnClickListener()
		  {
			   public void onClick(View paramView)
			   {
				   // DefaultUV runs only after a successful write, so "def_uv_table1" only holds a
				   // table that was just applied.
				   if (!UVSet()) {
					   Toast.makeText(UVSeekBarTable1Activity.this, "Not applied", Toast.LENGTH_SHORT).show();
					   return;
				   }
				   DefaultUV();
				   Toast.makeText(UVSeekBarTable1Activity.this, "Applied", Toast.LENGTH_SHORT).show();
				   UVSeekBarTable1Activity.this.finish();
			    } 
		  });
		  
		  Button b2 = (Button)findViewById(R.id.btn_cancel_uv_table1);
		  b2.setOnClickListener(new OnClickListener()
		  {
			   public void onClick(View paramView)
			   {
				   // Leaves the table unchanged, but "uv" may already hold the slider's last
				   // value.
				   UVSeekBarTable1Activity.this.finish();
			    } 
		  });
	}
  
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		SharedPreferences myPrefsUV = getSharedPreferences("myPrefsUV", MODE_PRIVATE);
		// fromUser is ignored, so the increment in onCreate also writes here. Progress 14 gives
		// 14*25 + 750 = 1100 mV.
		int i = ((progress * 25) + 750);
		seekUVProgress.setText(i + " mV");
		
		SharedPreferences.Editor prefsEditorUV = myPrefsUV.edit();
		prefsEditorUV.putInt(UV, i);	
		// UVSet reads "uv" back when Apply is pressed.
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
	 * Reads column 2 of line "uv_freq_pos" into "uv_seek" as an int. Returns false when the shell
	 * fails or prints nothing that parses, in which case the placeholder "text" is left and
	 * parseInt throws.
	 */
	protected boolean UVSeek()
	{
		SharedPreferences myPrefsUV = getSharedPreferences("myPrefsUV", MODE_PRIVATE);
		String prefNameUVFreqPos = myPrefsUV.getString(UVFreqPos, "");
		Process process = null;
		try {
            process = Runtime.getRuntime().exec("su");
        
            DataOutputStream os_UV = new DataOutputStream(process.getOutputStream());    
            // The position is pasted into the awk program as a quoted string, so it must be a
            // plain line number for the NR test to match.
            os_UV.writeBytes("awk ' { if(NR == \"" + prefNameUVFreqPos + "\") print $2 } ' /sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table\n");
            // exit ends the su shell so waitFor returns before the output is read.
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
	 * Replaces line "uv_freq_pos" (1-based) of column 2 with "uv" and writes all values back as
	 * one space-separated line. Returns true once the write succeeded.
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
            os_UV.writeBytes("awk '{print $2}' /sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table\n");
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
            	// Lines are counted from 1. Column 2 values 1300, 1250, 1200 with position 3 and
            	// uv 1150 give "1300 1250 1150 ". A position outside the lines replaces nothing.
            	i++;
            	if (i == prefNameUVLineInt)
            	{
            		text.append(prefNameUV).append(" ");
            	}
            	else
            		text.append(s).append(" ");
      		            		             	           		
            }           
            SharedPreferences.Editor prefsEditorUV = myPrefsUV.edit();
			// The second shell gets the string back from "uv_set" below.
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
            os.writeBytes("echo \"" + prefNameUVSet + "\"" +" > /sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table\n");
            os.writeBytes("exit\n");
            os.flush();
            try {
				// A bare exit returns the status of the echo and its redirect, so a failed write
				// gives false. An interrupt falls through to false.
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
	
	/**
	 * Saves the table as cat prints it, with a "\n" after each line, under "def_uv_table1".
	 * Failures are only printed, and the caller is not told.
	 */
	protected void DefaultUV()
	{
		Process process = null;
		try {
            process = Runtime.getRuntime().exec("su");
        
            DataOutputStream os_defaultUV = new DataOutputStream(process.getOutputStream());    
            os_defaultUV.writeBytes("cat /sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table\n");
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
            	text.append(s).append("\n");	             	           		
            }
            SharedPreferences myPrefsUV = getSharedPreferences("myPrefsUV", MODE_PRIVATE);         
            SharedPreferences.Editor prefsEditorUV = myPrefsUV.edit();
			prefsEditorUV.putString(DefaultUVTable1, text.toString());
			prefsEditorUV.commit(); 
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
        	if (process != null)
        		process.destroy();
        }
	}
 
}
