/*
 * Shows undervoltage entries saved in default shared preferences as newline-separated text,
 * choosing the preference key by which kernel sysfs file exists and, for the table file, by the
 * static tableMode. Tapping an entry opens one of three seek-bar activities and records the tapped
 * text and its 1-based position in shared preferences. onResume rebuilds the adapter from the same
 * key, so values changed in those activities show when the user returns. onCreateView must run
 * first, because it assigns prefs and uvList.
 */
package com.welrevan.CPUControl;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class UndervoltageFragment extends Fragment {

	private ListView uvList;
	private SharedPreferences prefs;
	/**
	 * Static and assigned outside this class; only 1 and 2 select a list, and any other value
	 * leaves the table-file case with no adapter.
	 */
	public static int tableMode;
	private final String defUvKey = "def_uv";
	/**
	 * defUvFreqKey, uvFreqPosIntKey and uvFreqPosKey are written by every click handler, whichever
	 * branch set it up; only the key the list is read from differs.
	 */
	private final String defUvFreqKey = "def_uv_freq";
	private final String uvFreqPosIntKey = "uv_freq_pos_int";
	private final String uvFreqPosKey = "uv_freq_pos";
	private final String defUvTableKey = "def_uv_table";
	private final String defUvTable1Key = "def_uv_table1";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = null;

		if(container != null) {

			RelativeLayout rootLayout = (RelativeLayout) inflater.inflate(R.layout.undervoltage, container, false);
			uvList = (ListView) rootLayout.findViewById(R.id.uv_list);
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			File uvFile = new File("/sys/class/misc/customvoltage/arm_volt");
			File uvTableFile = new File("/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table");
			
			// The customvoltage file takes precedence, and the UV table file is checked only when
			// it is absent; with neither file the list gets no adapter.
			if(uvFile.exists()) {

				String uvValuesDef = prefs.getString(defUvKey, "");
				// Each line of the stored string becomes one list row.
				uvList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, uvValuesDef.split("\n")));
				uvList.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						Intent uvSeekBarIntent = new Intent(getActivity(), UndervoltageSeekBarActivity.class);
						// The activity is started before the preferences are written, and commit
						// writes each edit synchronously, so all three values are stored by the
						// time this handler returns.
						startActivity(uvSeekBarIntent);
						prefs.edit().putString(defUvFreqKey, ((TextView)view).getText().toString()).commit();
						// The position is stored 1-based, once as an int and once as a string,
						// e.g. tapping the third row stores 3 and "3".
						prefs.edit().putInt(uvFreqPosIntKey, position+1).commit();
						String uvFreqPos = Integer.toString(prefs.getInt(uvFreqPosIntKey, 0));
						prefs.edit().putString(uvFreqPosKey, uvFreqPos).commit();

					}
				});

			} else if(uvTableFile.exists()) {
				
				if(tableMode == 1) {
					
					String uvValuesDef = prefs.getString(defUvTableKey, "");
					uvList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, uvValuesDef.split("\n")));
					uvList.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
							// Same steps as the handler above, except that mode 1 opens
							// UVSeekBarTableActivity.
							Intent uvSeekBarIntent = new Intent(getActivity(), UVSeekBarTableActivity.class);
							startActivity(uvSeekBarIntent);
							prefs.edit().putString(defUvFreqKey, ((TextView)view).getText().toString()).commit();
							prefs.edit().putInt(uvFreqPosIntKey, position+1).commit();
							String uvFreqPos = Integer.toString(prefs.getInt(uvFreqPosIntKey, 0));
							prefs.edit().putString(uvFreqPosKey, uvFreqPos).commit();
			
						}
					});
					
				} else if(tableMode == 2) {
					
					String uvValuesDef = prefs.getString(defUvTable1Key, "");
					uvList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, uvValuesDef.split("\n")));
					uvList.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
							// Mode 2 reads def_uv_table1 and opens UVSeekBarTable1Activity,
							// writing the same keys as the other handlers.
							Intent uvSeekBarIntent = new Intent(getActivity(), UVSeekBarTable1Activity.class);
							startActivity(uvSeekBarIntent);
							prefs.edit().putString(defUvFreqKey, ((TextView)view).getText().toString()).commit();
							prefs.edit().putInt(uvFreqPosIntKey, position+1).commit();
							String uvFreqPos = Integer.toString(prefs.getInt(uvFreqPosIntKey, 0));
							prefs.edit().putString(uvFreqPosKey, uvFreqPos).commit();
			
						}
					});
					
				}
				
			}
	
			v = rootLayout;
			
		}
		
		return v;

	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		// Repeats the file and tableMode checks from onCreateView, so the rows show edits made
		// while a seek-bar activity was open; the click listeners set earlier stay attached across
		// setAdapter.
		File uvFile = new File("/sys/class/misc/customvoltage/arm_volt");
		File uvTableFile = new File("/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table");

		if(uvFile.exists()) {
			
			String uvValuesDef = prefs.getString(defUvKey, "");
			uvList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, uvValuesDef.split("\n")));
			
		} else if(uvTableFile.exists()) {
			
			if(tableMode == 1) {
				
				String uvValuesDef = prefs.getString(defUvTableKey, "");
				uvList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, uvValuesDef.split("\n")));
				
			} else if(tableMode == 2) {
				
				String uvValuesDef = prefs.getString(defUvTable1Key, "");
				uvList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, uvValuesDef.split("\n")));
				
			}
			
		}
		
	}

}
