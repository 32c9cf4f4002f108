/*
 * Sets one entry of the cpufreq UV_mV_table to a multiple of 25 chosen on a slider and shown with
 * a minus sign, treating the table as a whitespace-separated list of tokens. onCreate reads token
 * "uv_freq_pos" of the table's last line into "uv_seek", places the slider at uv_seek/25, and
 * closes the screen if the read fails. Each slider move stores progress*25 in "uv", and Apply
 * rewrites the whole table as one line with that token replaced. State moves between these steps
 * only through the "myPrefsUV" preferences, and each shell command runs in a fresh "su" process.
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
import java.util.Scanner;

public class UVSeekBarTableActivity extends Activity implements OnSeekBarChangeListener{
	
	private TextView seekUVProgress = null;
	private SeekBar seekUV = null;
	private TextView UVFreq = null;
	/**
	 * "def_uv_freq" and "uv_freq_pos" are read but never written in this class. Here the position
	 * is a token or field number counted from 1.
	 */
	private final String DefaultUVFreq = "def_uv_freq";
	private final String UVSeek = "uv_seek";
	private final String UVFreqPos = "uv_freq_pos";
	private final String UV = "uv";
	private final String UVSet = "uv_set";
	
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {	
		 super.onCreate(savedInstanceState);	
		  setContentView(R.layout.uv_seek_table);	
		  seekUV = (SeekBar)findViewById(R.id.seek_uv_table);  
		  seekUV.setOnSeekBarChangeListener(this);
		  seekUVProgress = (TextView)findViewById(R.id.text_seek_uv_table);
		  UVFreq = (TextView)findViewById(R.id.text_uv_freq_table);
		  SharedPreferences myPrefsUV = getSharedPreferences("myPrefsUV", MODE_PRIVATE);
		  String prefNameUVFreq = myPrefsUV.getString(DefaultUVFreq, "");
		  UVFreq.setText(prefNameUVFreq);
		  if (!UVSeek()) {
			  Toast.makeText(UVSeekBarTableActivity.this, "Could not read the voltage table", Toast.LENGTH_SHORT).show();
			  finish();
			  return;
		  }
		  int prefNameUVSeek = myPrefsUV.getInt(UVSeek, 0);
		  // The range is not set in this class. uv_seek 100 gives progress 4, and a value off the
		  // 25 grid is truncated.
		  seekUV.incrementProgressBy(prefNameUVSeek/25);
		  String prefNameUVSeekString = Integer.toString(prefNameUVSeek);
		  // The minus sign exists only on screen; "uv_seek" and the table values stay unsigned.
		  seekUVProgress.setText("-" + prefNameUVSeekString + " mV");
		  // Apply without moving the slider writes the row's own value, not an older "uv".
		  myPrefsUV.edit().putInt(UV, prefNameUVSeek).commit();
		  
		  Button b1 = (Button)findViewById(R.id.btn_conf_uv_table);
		  b1.setOnClickListener(new OnClickListener()
		  {
			   public void onClick(View paramView)
			   {
				   if (!UVSet()) {
					   Toast.makeText(UVSeekBarTableActivity.this, "Not applied", Toast.LENGTH_SHORT).show();
					   return;
				   }
				   // No copy of the table is saved after a successful write.
				   Toast.makeText(UVSeekBarTableActivity.this, "Applied", Toast.LENGTH_SHORT).show();
				   UVSeekBarTableActivity.this.finish();
			    } 
		  });
		  
		  Button b2 = (Button)findViewById(R.id.btn_cancel_uv_table);
		  b2.setOnClickListener(new OnClickListener()
		  {
			   public void onClick(View paramView)
			   {
				   UVSeekBarTableActivity.this.finish();
			    } 
		  });
	}
  
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		SharedPreferences myPrefsUV = getSharedPreferences("myPrefsUV", MODE_PRIVATE);
		// Stored without a sign: progress 4 gives 100, which shows as "-100 mV" and is written
		// into the table as 100.
		int i = progress * 25;
		seekUVProgress.setText("-" + i + " mV");
		
		SharedPreferences.Editor prefsEditorUV = myPrefsUV.edit();
		prefsEditorUV.putInt(UV, i);	
		prefsEditorUV.commit();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	/**
	 * Prints field "uv_freq_pos" of every line but keeps only the last line's value. When the
	 * table reads back as one line, as UVSet writes it, this is the same token that UVSet counts.
	 */
	protected boolean UVSeek()
	{
		SharedPreferences myPrefsUV = getSharedPreferences("myPrefsUV", MODE_PRIVATE);
		String prefNameUVFreqPos = myPrefsUV.getString(UVFreqPos, "");
		Process process = null;
		try {
            process = Runtime.getRuntime().exec("su");
        
            DataOutputStream os_UV = new DataOutputStream(process.getOutputStream());    
            // $"n" selects field n. A field past the end of the last line prints an empty line,
            // which fails to parse and makes the method return false.
            os_UV.writeBytes("awk '{print $\"" + prefNameUVFreqPos + "\"}' /sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table\n");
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
        	if (process != null)
        		process.destroy();
        }
		return false;
	}
	
	/**
	 * Splits the whole table on whitespace, counts tokens from 1, and replaces token "uv_freq_pos"
	 * with "uv". Line breaks are lost, and everything is written as one line. Returns true once
	 * the write succeeded.
	 */
	protected boolean UVSet()
	{
		SharedPreferences myPrefsUV = getSharedPreferences("myPrefsUV", MODE_PRIVATE);
		String prefNameUVPos = myPrefsUV.getString(UVFreqPos, "");
        int prefNameUVPom = myPrefsUV.getInt(UV, 0);
        String prefNameUV = Integer.toString(prefNameUVPom);
        // Must hold a decimal integer, or parseInt throws before any shell starts.
        int prefNameUVPosInt = Integer.parseInt(prefNameUVPos);
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");
        
            DataOutputStream os_UV = new DataOutputStream(process.getOutputStream());    
            os_UV.writeBytes("cat /sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table\n");
            os_UV.writeBytes("exit\n");
            os_UV.flush();
            try {
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            StringBuilder text = new StringBuilder();
            int i = 0;
            // Scanner splits on any whitespace, so rows and columns are flattened into one
            // sequence numbered from 1.
            Scanner input = new Scanner(new InputStreamReader(process.getInputStream()));
            while (input.hasNext())
            {
            	i++;
            	// Tokens 50 25 0 with position 2 and uv 75 give "50 75 0 ". A position outside the
            	// token count replaces nothing.
            	if (i == prefNameUVPosInt)
            	{
            		text.append(prefNameUV).append(" ");
            		// Still consumes the replaced token so that later tokens keep their numbers.
            		input.next();
            	}
            	else
            		text.append(input.next()).append(" ");          	           		
            }           
            SharedPreferences.Editor prefsEditorUV = myPrefsUV.edit();
			// The write below reads the string back from "uv_set".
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
            // Writes everything as one quoted line, so the original line breaks are not restored.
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
			if (p != null)
				p.destroy();
		}
		return false;
	}
}
