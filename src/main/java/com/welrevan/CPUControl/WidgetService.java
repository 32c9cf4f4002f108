/*
 * Shows the current CPU frequency, battery temperature and battery level on the home-screen widget
 * while the service runs. onCreate registers a battery-change receiver and starts a worker thread
 * that loops every three seconds until the volatile stop flag is set by onDestroy. Each loop pass
 * calls getCurFreq, which reads cpu0's frequency through a shell and stores it in the myPrefsInfo
 * preferences, then reads it back and pushes it to the widget with a tap action. The receiver
 * separately pushes temperature and battery text whenever the system broadcasts a battery change.
 */
package com.welrevan.CPUControl;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class WidgetService extends Service {
	/**
	 * Volatile so the worker thread sees the write made by onDestroy on another thread.
	 */
	private volatile boolean stop;
	
	/**
	 * Preferences key that getCurFreq writes and the worker loop reads.
	 */
	private final String WidgetCurFreq = "widget_cur_freq";
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind; the service works only when started.
		return null;
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
	    stop = false;
	    runReceiver();
	        new Thread(new Runnable(){    
	            public void run(){
        	    	// The loop repeats every three seconds until onDestroy sets stop to true;
        	    	// the flag is only read, never reset, by this thread.
        	    	while(!stop){
        	    		// Here we need to update the widget on the home screen
        	        	RemoteViews updateViews = new RemoteViews(WidgetService.this.getPackageName(), R.layout.widget);
        	        	ComponentName thisWidget = new ComponentName(WidgetService.this, WidgetProvider.class);
        	  		    AppWidgetManager manager = AppWidgetManager.getInstance(WidgetService.this);
        	  		    
        	  		    // Run TabPagerFragmentActivity on touch
        	  		    Intent configIntent = new Intent();
        	  		    configIntent.setClassName("com.welrevan.CPUControl", "com.welrevan.CPUControl.TabPagerFragmentActivity");
        	  		    // The tap opens TabPagerFragmentActivity through this PendingIntent, built
        	  		    // with request code 0 and no flags.
        	  		    PendingIntent configActivity = PendingIntent.getActivity(WidgetService.this, 0, configIntent, 0);
        	  		    
        	  		    // Runs synchronously on the worker thread, so the value read next is the
        	  		    // one just committed, or the empty-string default if no value has been
        	  		    // stored yet.
        	  		    getCurFreq();
        	  		    SharedPreferences myPrefsInfo = getSharedPreferences("myPrefsInfo", MODE_PRIVATE);
						String prefNameCurFreq = myPrefsInfo.getString(WidgetCurFreq, "");
						
        	  			updateViews.setTextViewText(R.id.text_widget_freq, prefNameCurFreq);
        	  		    
        	        	updateViews.setOnClickPendingIntent(R.id.layout_widget, configActivity);
        	        	manager.updateAppWidget(thisWidget, updateViews);
        	        	
		                try {
		    				Thread.sleep(3000);
		    			} catch (InterruptedException e1) {
		    				e1.printStackTrace();
		    			}
        	    	}
	            }  
    	    }).start();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	stop = true;
		// Stops the battery updates that onCreate registered.
		unregisterReceiver(widgetInfoReceiver);
    }
	
    // Get current frequency
	protected void getCurFreq(){
		Process curfreq = null;
		try{
			File checkifshexists = new File("/system/bin/sh");
			File checkifshexists2 = new File("/system/xbin/sh");
			// The plain shell is used if either sh path exists; su is tried only when neither
			// exists.
			if (checkifshexists.exists() || checkifshexists2.exists()) {
				curfreq = Runtime.getRuntime().exec("/system/bin/sh");
			} else {
				curfreq = Runtime.getRuntime().exec("su");
			}
			DataOutputStream osHzcur = new DataOutputStream(curfreq.getOutputStream());
			// Writing exit ends the shell, which lets waitFor below return.
			osHzcur.writeBytes("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq\n");
			osHzcur.writeBytes("exit\n");
			osHzcur.flush();
			try {
				curfreq.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			StringBuilder curHzCPUFreq = new StringBuilder();
			BufferedReader in = new BufferedReader(new InputStreamReader(curfreq.getInputStream()));
			String lineCurHzCPUFreq = null;
			// The value is in kHz, so a line such as 1512000 becomes 1512 after the
			// three-character trim.
			while ((lineCurHzCPUFreq = in.readLine()) != null) {
				curHzCPUFreq.append(lineCurHzCPUFreq);
				// Drop the last three digits
				curHzCPUFreq.delete(curHzCPUFreq.length()-3, curHzCPUFreq.length());
			}
			
			SharedPreferences myPrefsInfo = getSharedPreferences("myPrefsInfo", MODE_PRIVATE);
			SharedPreferences.Editor prefsEditorInfo = myPrefsInfo.edit();
			prefsEditorInfo.putString(WidgetCurFreq, curHzCPUFreq.toString());
			// commit writes synchronously, so the worker's read right after sees the new value.
			prefsEditorInfo.commit();
		}  catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			// The shell process is destroyed even after an IOException.
			if (curfreq != null)
				curfreq.destroy();
		}
    }
	
	// Get battery and temperature info
	protected void runReceiver(){
		IntentFilter intFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	    registerReceiver(widgetInfoReceiver, intFilter);
	}
	
	private BroadcastReceiver widgetInfoReceiver  = new BroadcastReceiver(){
		public void onReceive(Context arg0, Intent intent) {
			// The extra is in tenths of a degree, so 312 becomes 31.2, and a missing extra gives
			// 0.0.
			float temp = ((float)intent.getIntExtra("temperature",0))/10;
			int batt = intent.getIntExtra("level",0);
			
        	RemoteViews updateViews = new RemoteViews(WidgetService.this.getPackageName(), R.layout.widget);
        	
        	ComponentName thisWidget = new ComponentName(WidgetService.this, WidgetProvider.class);
  		    AppWidgetManager manager = AppWidgetManager.getInstance(WidgetService.this);
  		    
  		    // The escape is the degree sign, giving text such as 31.2°C.
  		    updateViews.setTextViewText(R.id.text_widget_temp, temp+"\u00B0C");
			updateViews.setTextViewText(R.id.text_widget_batt, batt+"%");
			
  		    manager.updateAppWidget(thisWidget, updateViews);
		}
	};
}
