/*
 * Runs once at launch. It copies the kernel's governor, frequency, scheduler, Live OC and voltage
 * values into preferences, reading each one through a root shell. It then fills the static offers
 * map from the offers XML resource, starts the tab screen and finishes itself. Every kernel read
 * goes through readLines, which spawns one su shell per command; join and cut shape the output
 * before it is stored. readDefaults also sets UVFragment.uvTable, static state shared with that
 * screen. Both readers run before the tab screen is started, so their values are committed before
 * any tab reads them.
 */
package com.welrevan.CPUControl;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Launcher: reads the kernel's defaults into preferences, loads the store offers and opens the
 * tabs.
 */
public class MainActivity extends Activity {

	/**
	 * Store offers keyed by package name, read by RecommendedAppsFragment.
	 */
	public static Map<String, AppInfo> offers;

	/**
	 * Preference keys; other screens read the same strings, e.g. def_freq and def_gov in
	 * ProfileBatteryActivity.
	 */
	private final String DefaultGovernors = "def_gov";
	private final String CurrentGovernor = "cur_gov";
	private final String DefaultFreq = "def_freq";
	private final String CurrentMINFreq = "cur_min_freq";
	private final String CurrentMAXFreq = "cur_max_freq";
	private final String defaultSchedulers = "def_schedulers";
	private final String currentScheduler = "cur_sched";
	private final String DefaultLiveOC = "default_live_oc";
	private final String DefaultUV = "def_uv";
	private final String DefaultUVTable = "def_uv_table";
	private final String DefaultUVTable1 = "def_uv_table1";

	/**
	 * Path prefix for cpu0's cpufreq nodes; each node name below is appended to it, so the
	 * trailing slash must stay.
	 */
	private final String cpufreq = "/sys/devices/system/cpu/cpu0/cpufreq/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults and offers are ready before the tab screen starts; finish then takes this
		// activity off the back stack, so Back does not return to it.
		readDefaults();
		readOffers();

		startActivity(new Intent(this, TabPagerFragmentActivity.class));
		finish();
	}

	protected void readDefaults() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		// Governor names stay space-separated, as the screens split them on " ".
		editor.putString(DefaultGovernors, join(readLines("cat " + cpufreq + "scaling_available_governors"), " ").trim().replaceAll("\\s+", " "));
		// A single value: the lines are joined with no separator and trimmed, so whitespace around
		// the name is dropped.
		editor.putString(CurrentGovernor, join(readLines("cat " + cpufreq + "scaling_governor"), "").trim());

		// Frequencies are kept without their last three digits (kHz to MHz); the screens read the
		// digits back from time_in_state when they write a frequency.
		List<String> freqs = new ArrayList<String>();
		// awk prints only the first column of time_in_state, the frequency in kHz; e.g. a row
		// "1200000 345" becomes "1200000" and then "1200".
		for (String line : readLines("awk '{print $1}' " + cpufreq + "stats/time_in_state")) {
			freqs.add(cut(line));
		}
		// defFreq is reused below as the UV table default when UV_mV_table has a single line.
		String defFreq = join(freqs, "\n");
		editor.putString(DefaultFreq, defFreq);
		editor.putString(CurrentMINFreq, cut(join(readLines("cat " + cpufreq + "scaling_min_freq"), "").trim()));
		editor.putString(CurrentMAXFreq, cut(join(readLines("cat " + cpufreq + "scaling_max_freq"), "").trim()));

		// The scheduler node lists every name and brackets the current one, e.g. "noop [cfq]".
		List<String> schedulers = new ArrayList<String>();
		String curScheduler = "";
		// Joining with spaces and splitting on whitespace runs gives one token per name even from
		// multi-line or extra-spaced output; e.g. "noop [deadline] cfq" gives noop, deadline and
		// cfq, and sets curScheduler to deadline.
		for (String name : join(readLines("cat /sys/block/mmcblk0/queue/scheduler"), " ").trim().split("\\s+")) {
			if (name.startsWith("[") && name.endsWith("]")) {
				name = name.substring(1, name.length() - 1);
				curScheduler = name;
			}
			// Skips the empty token that splitting an empty string yields when the node gave no
			// output, and a bare "[]".
			if (name.length() > 0)
				schedulers.add(name);
		}
		editor.putString(defaultSchedulers, join(schedulers, "\n"));
		// Stays empty when no name is bracketed.
		editor.putString(currentScheduler, curScheduler);
		// One commit for all the default-preference values above.
		editor.commit();

		// Only a kernel with the Live OC node gets default_live_oc, stored in its own preference
		// file.
		if (new File("/sys/class/misc/liveoc/oc_value").exists()) {
			SharedPreferences myPrefsOC = getSharedPreferences("myPrefsOC", MODE_PRIVATE);
			myPrefsOC.edit().putString(DefaultLiveOC, join(readLines("cat /sys/class/misc/liveoc/oc_value"), "").trim()).commit();
		}

		SharedPreferences myPrefsUV = getSharedPreferences("myPrefsUV", MODE_PRIVATE);
		// arm_volt wins; UV_mV_table is checked only when arm_volt is absent, and with neither
		// node nothing is stored and uvTable is left as it was.
		if (new File("/sys/class/misc/customvoltage/arm_volt").exists()) {
			myPrefsUV.edit().putString(DefaultUV, join(readLines("cat /sys/class/misc/customvoltage/arm_volt"), "\n")).commit();
		} else if (new File(cpufreq + "UV_mV_table").exists()) {
			List<String> table = readLines("cat " + cpufreq + "UV_mV_table");
			// One line of offsets, one per frequency, or one "freq: volt mV" line per frequency.
			if (table.size() == 1) {
				UVFragment.uvTable = 1;
				myPrefsUV.edit().putString(DefaultUVTable, defFreq).commit();
			} else {
				UVFragment.uvTable = 2;
				myPrefsUV.edit().putString(DefaultUVTable1, join(table, "\n")).commit();
			}
		}
	}

	protected void readOffers() {
		// A fresh LinkedHashMap keeps offers in XML order; a repeated package replaces the value
		// but keeps the first entry's position.
		offers = new LinkedHashMap<String, AppInfo>();
		XmlResourceParser parser = getResources().getXml(R.xml.offers);
		try {
			// next() advances first, so getEventType reports the event just reached; only offer
			// start tags are used and every other event is skipped.
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("offer")) {
					// A missing attribute gives null; hidden is false when absent.
					offers.put(parser.getAttributeValue(null, "package"), new AppInfo(
							parser.getAttributeValue(null, "title"),
							parser.getAttributeValue(null, "description"),
							parser.getAttributeValue(null, "icon"),
							parser.getAttributeBooleanValue(null, "hidden", false)));
				}
			}
		} catch (XmlPullParserException e) {
			// A parse error stops reading, but offers keeps the entries read so far.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			parser.close();
		}
	}

	/**
	 * Runs one command in a root shell and returns its output lines, empty ones left out.
	 */
	protected List<String> readLines(String command) {
		List<String> lines = new ArrayList<String>();
		try {
			// The command and then exit are written to the shell's stdin; waitFor blocks until the
			// shell ends, and only then is its output read.
			Process p = Runtime.getRuntime().exec("su");

			DataOutputStream os = new DataOutputStream(p.getOutputStream());
			os.writeBytes(command + "\n");
			os.writeBytes("exit\n");
			os.flush();
			try {
				p.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			BufferedReader bf = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = bf.readLine()) != null) {
				// Blank lines are dropped, but kept lines are added untrimmed.
				if (line.trim().length() > 0)
					lines.add(line);
			}
		} catch (IOException e) {
			// If su cannot be started, the list stays empty, so callers store empty strings.
			e.printStackTrace();
		}
		return lines;
	}

	// drops the last three digits, e.g. "1200000" gives "1200"
	private static String cut(String freq) {
		// Three characters or fewer come back unchanged, e.g. "800" stays "800".
		return freq.length() > 3 ? freq.substring(0, freq.length() - 3) : freq;
	}

	/**
	 * The separator goes only between parts: an empty list gives "" and a single part gives that
	 * part.
	 */
	private static String join(List<String> parts, String separator) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0)
				text.append(separator);
			text.append(parts.get(i));
		}
		return text.toString();
	}
}
