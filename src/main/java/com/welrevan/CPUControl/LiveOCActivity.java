/*
 * Lets the user pick a Live OC percentage, from 80 upward, with a slider and writes it to
 * /sys/class/misc/liveoc/oc_value through a root shell. Every slider change is kept at once in the
 * private preferences file myPrefsOC under live_oc. The apply button writes that stored value to
 * the kernel and, only if that succeeds, reads the file back and stores the text as
 * default_live_oc. The next onCreate parses that text to place the slider.
 */
package com.welrevan.CPUControl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class LiveOCActivity extends Activity 
						implements SeekBar.OnSeekBarChangeListener{
	
	private final String DefaultLiveOC = "default_live_oc";
	private final String LiveOC = "live_oc";
	private SeekBar seekLiveOC;
	private TextView textLiveOCProgress;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_oc);
		
		SharedPreferences myPrefsOC = getSharedPreferences("myPrefsOC", MODE_PRIVATE);
		// Holds the text that DefaultLiveOC read back after the last successful apply, or empty
		// before any apply.
		String prefNameDefaultLiveOC = myPrefsOC.getString(DefaultLiveOC, "");
		int prefNameDefaultLiveOCInt;
		try {
			prefNameDefaultLiveOCInt = Integer.parseInt(prefNameDefaultLiveOC);
		} catch (NumberFormatException e) {
			// Never stored, or the read failed: start at 100%, the kernel's own speed.
			prefNameDefaultLiveOCInt = 100;
			prefNameDefaultLiveOC = "100";
		}
		
		seekLiveOC = (SeekBar) findViewById(R.id.seek_live_oc);
		seekLiveOC.setOnSeekBarChangeListener(this);
		
		textLiveOCProgress = (TextView) findViewById(R.id.text_live_oc_progress);
		textLiveOCProgress.setText(prefNameDefaultLiveOC+"%");
		
		// The slider counts from 0 while the percentage starts at 80, so a stored 100 moves it by
		// 20; this assumes the slider starts at position 0.
		seekLiveOC.incrementProgressBy(prefNameDefaultLiveOCInt-80);
		// Apply without moving the slider writes the value it shows.
		myPrefsOC.edit().putInt(LiveOC, prefNameDefaultLiveOCInt).commit();
		
		Button b1 = (Button) findViewById(R.id.btn_conf_live_oc);
		b1.setOnClickListener(new View.OnClickListener() { 
	            public void onClick(View paramView) {
	            	// DefaultLiveOC runs only after a successful write, so the stored default
	            	// reflects what the kernel reports after this apply.
	            	if (!LiveOC()) {
	            		Toast.makeText(LiveOCActivity.this, "Not applied", Toast.LENGTH_SHORT).show();
	            		return;
	            	}
	            	DefaultLiveOC();
	            	Toast.makeText(LiveOCActivity.this, "Applied", Toast.LENGTH_SHORT).show();
	            	//message rilasciato per informare l'utente che le opzioni sono state applicate
	            	finish();
	            }
	    }); 
		
		Button b2 = (Button) findViewById(R.id.btn_cancel_live_oc);
		b2.setOnClickListener(new View.OnClickListener() { 
	            public void onClick(View paramView) {
	            	finish();
	            }
	    }); 
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		SharedPreferences myPrefsOC = getSharedPreferences("myPrefsOC", MODE_PRIVATE);
		// Maps slider position to percent, for example position 35 gives 115%, which is shown and
		// committed at once so LiveOC reads the latest position.
		int i = progress+80;
		textLiveOCProgress.setText(i+"%");
		
		SharedPreferences.Editor prefsEditorOC = myPrefsOC.edit();
		prefsEditorOC.putInt(LiveOC, i);
		prefsEditorOC.commit();
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	/**
	 * Writes the stored value to oc_value; true when su ran it and exited without error.
	 */
	protected boolean LiveOC() {
		SharedPreferences myPrefsOC = getSharedPreferences("myPrefsOC", MODE_PRIVATE);
		// Falls back to 0 when live_oc was never stored, and that 0 is what gets echoed.
		int prefNameLiveOC = myPrefsOC.getInt(LiveOC, 0);
		String prefNameLiveOCPom = Integer.toString(prefNameLiveOC);
		Process p = null;
		try {
			p = Runtime.getRuntime().exec("su");
			
			DataOutputStream os = new DataOutputStream(p.getOutputStream());
			os.writeBytes("echo \""+prefNameLiveOCPom+"\" > /sys/class/misc/liveoc/oc_value\n");
			os.writeBytes("exit\n");
			os.flush();
			
			try {
				// Exit code 0 from the shell counts as success; an interrupt or IOException falls
				// through to false, and the finally block destroys the process either way.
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
	
	protected void DefaultLiveOC() {
		Process p = null;
		try {
			p = Runtime.getRuntime().exec("su");

			DataOutputStream os_defaultLiveOC = new DataOutputStream(p.getOutputStream());
			// The exit line ends the shell, so the output is complete before it is read below.
			os_defaultLiveOC.writeBytes("cat /sys/class/misc/liveoc/oc_value\n");
			os_defaultLiveOC.writeBytes("exit\n");
			os_defaultLiveOC.flush();
			try {
				p.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			StringBuilder text = new StringBuilder();
			
			BufferedReader bf = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;

			// Lines are joined without separators, so a single-line value such as 100 parses as an
			// int in onCreate.
			while ((line = bf.readLine()) != null) {
				text.append(line);
			}
			SharedPreferences myPrefsOC = getSharedPreferences("myPrefsOC", MODE_PRIVATE);
			SharedPreferences.Editor prefsEditorOC = myPrefsOC.edit();
			prefsEditorOC.putString(DefaultLiveOC, text.toString());
			prefsEditorOC.commit();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (p != null)
				p.destroy();
		}
	}
}
