/*
 * Shows a list of stored voltage entries and opens a seek bar screen for the tapped one. The list
 * source depends on which kernel file exists. arm_volt wins; otherwise UV_mV_table is used, with
 * the static uvTable choosing between two stored tables. Each table is a newline-separated string
 * in myPrefsUV. A tap starts the matching activity and stores the row's text and its 1-based
 * position. onResume rebuilds the adapter from the same preferences so changed values reappear.
 * With neither file present, a message is put at the top of the layout instead.
 */
package com.welrevan.CPUControl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

public class UVFragment extends Fragment{
	
	/**
	 * Shared by all instances. When only UV_mV_table exists, 1 shows def_uv_table and 2 shows
	 * def_uv_table1; any other value leaves the list without an adapter or click listener.
	 */
	public static int uvTable;
	
	private ListView lv;
	private TextView text;

	private final String DefaultUV = "def_uv";
	private final String DefaultUVFreq = "def_uv_freq";
	
	private final String UVFreqPosInt = "uv_freq_pos_int";
	private final String UVFreqPos = "uv_freq_pos";
	
	private final String DefaultUVTable = "def_uv_table";
	private final String DefaultUVTable1 = "def_uv_table1";
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				
		// With no container there is nothing to attach to; null is returned and nothing below is
		// set up.
		if (container == null) {
			return null;
		}
		
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.undervoltage, container, false);
		
		lv = (ListView)layout.findViewById(R.id.uv_list);
		
		SharedPreferences myPrefsUV = getActivity().getSharedPreferences("myPrefsUV", Context.MODE_PRIVATE);
		
		File file1 = new File("/sys/class/misc/customvoltage/arm_volt");
		File file2 = new File("/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table");
		
		// arm_volt takes precedence when both files exist.
		if (file1.exists()){
			
			final String prefNameDefUV = myPrefsUV.getString(DefaultUV, "");
			
			// An empty stored value splits into one empty row.
			lv.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1,prefNameDefUV.split("\n")));
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		    
				@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			
					
					Intent i = new Intent(getActivity(), UVSeekBarActivity.class);
	             	startActivity(i);
					
		
		             SharedPreferences myPrefsUV = getActivity().getSharedPreferences("myPrefsUV", Context.MODE_PRIVATE);
		           		
		             final SharedPreferences.Editor prefsEditorUV = myPrefsUV.edit();
		     	 
		             // Stores the clicked row text and its position counted from 1, so the third
		             // row stores 3.
		             prefsEditorUV.putString(DefaultUVFreq, ((TextView) view).getText().toString());
		             prefsEditorUV.putInt(UVFreqPosInt,(position + 1));
		     	 
		             prefsEditorUV.commit();
		            
		              	 
		             // Reads back the int just committed and stores it again as a string under
		             // uv_freq_pos, e.g. 3 becomes "3".
		             int pom = myPrefsUV.getInt(UVFreqPosInt, 0);
		             final String UVFreqPosPom = Integer.toString(pom);
			     	 
			         prefsEditorUV.putString(UVFreqPos, UVFreqPosPom);
			     	 
			         prefsEditorUV.commit();
			     	 
		            }
		    });
			
		}
		else if (file2.exists()) 
		{
			
			// Both table branches repeat the arm_volt steps, differing only in the stored list
			// read and the activity started.
			if (uvTable == 1){
			
				final String prefNameDefUVTable = myPrefsUV.getString(DefaultUVTable, "");
				
				lv.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1,prefNameDefUVTable.split("\n")));
				
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				    
					@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				
						
						Intent i = new Intent(getActivity(), UVSeekBarTableActivity.class);
		             	startActivity(i);
						
			
			             SharedPreferences myPrefsUV = getActivity().getSharedPreferences("myPrefsUV", Context.MODE_PRIVATE);
			           		
			             final SharedPreferences.Editor prefsEditorUV = myPrefsUV.edit();
			     	 
			             prefsEditorUV.putString(DefaultUVFreq, ((TextView) view).getText().toString());
			             prefsEditorUV.putInt(UVFreqPosInt,(position + 1));
			     	 
			             prefsEditorUV.commit();
			            
			              	 
			             int pom = myPrefsUV.getInt(UVFreqPosInt, 0);
			             final String UVFreqPosPom = Integer.toString(pom);
				     	 
				         prefsEditorUV.putString(UVFreqPos, UVFreqPosPom);
				     	 
				         prefsEditorUV.commit();
				     	 
			            }
			    });
		
			}
			else if (uvTable == 2){
			
				final String prefNameDefUVTable1 = myPrefsUV.getString(DefaultUVTable1, "");
				
				lv.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1,prefNameDefUVTable1.split("\n")));
				
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				    
					@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				
						
						Intent i = new Intent(getActivity(), UVSeekBarTable1Activity.class);
		             	startActivity(i);
						
			
			             SharedPreferences myPrefsUV = getActivity().getSharedPreferences("myPrefsUV", Context.MODE_PRIVATE);
			           		
			             final SharedPreferences.Editor prefsEditorUV = myPrefsUV.edit();
			     	 
			             prefsEditorUV.putString(DefaultUVFreq, ((TextView) view).getText().toString());
			             prefsEditorUV.putInt(UVFreqPosInt,(position + 1));
			     	 
			             prefsEditorUV.commit();
			            
			              	 
			             int pom = myPrefsUV.getInt(UVFreqPosInt, 0);
			             final String UVFreqPosPom = Integer.toString(pom);
				     	 
				         prefsEditorUV.putString(UVFreqPos, UVFreqPosPom);
				     	 
				         prefsEditorUV.commit();
				     	 
			            }
			    });
		
			}
			
		}
		else
		{
			// An empty view, added after the message as the second child and ahead of the layout's
			// own children.
			View line = new View(getActivity());
			
			text = new TextView(getActivity());
			text.setText("Your kernel does not support undervoltage");
		    text.setTextSize(15);
			text.setTextColor(Color.WHITE);
			text.setGravity(Gravity.CENTER);
			
	        // Index 0 puts the message above the views inflated from the layout.
	        layout.addView(text,0);
	        layout.addView(line,1);
		}
		
		return layout;
	}
	
	/**
	 * Rebuilds only the adapter, using the same file checks and uvTable choice as onCreateView, so
	 * the click listener set there stays in place.
	 */
	public void onResume() {
        super.onResume();
 	    
 	    SharedPreferences myPrefsUV = getActivity().getSharedPreferences("myPrefsUV", Context.MODE_PRIVATE);
 	    
 	    File file1 = new File("/sys/class/misc/customvoltage/arm_volt");
		File file2 = new File("/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table");
		
		if (file1.exists()){
			
			String prefNameDefUV = myPrefsUV.getString(DefaultUV, "");
			
			lv.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1,prefNameDefUV.split("\n")));
			
		}
		else if (file2.exists()) 
		{
			
			if (uvTable == 1){
			
				String prefNameDefUVTable = myPrefsUV.getString(DefaultUVTable, "");
				
				lv.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1,prefNameDefUVTable.split("\n")));
				
			}
			else if (uvTable == 2){
			
				String prefNameDefUVTable1 = myPrefsUV.getString(DefaultUVTable1, "");
				
				lv.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1,prefNameDefUVTable1.split("\n")));
				
			}
			
		}
	}
	
}
