/*
 * Robolectric tests that drive the launcher and tab screen against the /sys and /proc nodes.
 * Device snapshots these nodes in setUp and restores them in tearDown. AsyncTasks are routed to a
 * paused executor, so a tab's refresh loop runs only when refreshOnce calls runAll on its own
 * thread. The tests cover the CPU info tab, the overclock tab's spinners and Apply button with its
 * failure paths, and the Live OC screen.
 */
package com.welrevan.CPUControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OverclockTest {

	private Device device;
	private PausedExecutorService bg;
	private ActivityController<TabPagerFragmentActivity> tabs;

	@Before
	public void setUp() throws Exception {
		device = new Device();
		bg = new PausedExecutorService();
		// From here on every AsyncTask goes to bg and stays queued until runAll.
		ShadowPausedAsyncTask.overrideExecutor(bg);
	}

	@After
	public void tearDown() throws Exception {
		// offers is static, so it is cleared for the next test.
		MainActivity.offers = null;
		ShadowPausedAsyncTask.reset();
		// Restores node contents and removes the nodes a test added.
		device.restore();
	}

	/** Starts the app as the launcher does and shows tab i. */
	private Fragment openTab(int i) {
		// setup runs MainActivity's onCreate, which reads the defaults and records the started
		// intent; that intent then builds the tab activity, as on a real launch.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tabs = Robolectric.buildActivity(TabPagerFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		TabPagerFragmentActivity activity = tabs.get();
		// Selecting the tab queues a fragment transaction; idle runs it so findFragmentById
		// returns the page.
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(i));
		idle();
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the tab's refresh loop until it has shown one value, then pauses the tab to end it. */
	private void refreshOnce(TextView text) throws Exception {
		CharSequence before = text.getText().toString();
		// runAll blocks while the loop runs, so it needs its own thread; the main looper is idled
		// between checks so posted UI updates reach the TextView.
		Thread loop = new Thread(bg::runAll);
		loop.start();
		// Polls up to 500 times, 20 ms apart, for about 10 s in all, until the text changes.
		for (int i = 0; i < 500 && text.getText().toString().equals(before); i++) {
			Thread.sleep(20);
			idle();
		}
		tabs.pause();
		loop.join(10000); // the loop ends after its 3 s sleep

		// Runs anything the loop posted before it stopped.
		idle();
	}

	@Test
	public void cpuInfoTabShowsProcCpuinfo() throws Exception {
		Fragment page = openTab(0);
		TextView text = (TextView) page.getView().findViewById(R.id.text_cpu_info);
		assertShowsCpuinfo(text);
		// Clearing the text makes refreshOnce wait for a fresh value from the loop.
		text.setText("");
		refreshOnce(text);
		assertShowsCpuinfo(text);
	}

	private static void assertShowsCpuinfo(TextView text) throws Exception {
		// "cpu MHz" lines change from one read to the next on some machines
		assertEquals(Device.read("/proc/cpuinfo").replaceAll("cpu MHz.*", ""), text.getText().toString().replaceAll("cpu MHz.*", ""));
	}

	@Test
	public void overclockTabPresetsSpinnersAppliesChoicesAndShowsCurrentFrequency() throws Exception {
		Fragment page = openTab(1);
		Spinner gov = (Spinner) page.getView().findViewById(R.id.spinner_gov);
		Spinner min = (Spinner) page.getView().findViewById(R.id.spinner_min);
		Spinner max = (Spinner) page.getView().findViewById(R.id.spinner_max);
		Spinner sched = (Spinner) page.getView().findViewById(R.id.spinner_sched);
		// The spinners start at the values read at launch; "200" and "1200" are kHz values with
		// their last three digits cut.
		assertEquals("ondemand", gov.getSelectedItem());
		assertEquals("200", min.getSelectedItem());
		assertEquals("1200", max.getSelectedItem());
		assertEquals("cfq", sched.getSelectedItem());

		gov.setSelection(3);
		min.setSelection(3);
		max.setSelection(1);
		sched.setSelection(1);
		idle();
		assertEquals("performance", gov.getSelectedItem());
		assertEquals("500", min.getSelectedItem());
		assertEquals("1000", max.getSelectedItem());
		assertEquals("deadline", sched.getSelectedItem());
		page.getView().findViewById(R.id.btn_oc).performClick();

		// Written frequencies carry their three trailing digits again, e.g. "500" becomes 500000,
		// and the scheduler node brackets the chosen name.
		assertEquals("performance\n", Device.read(Device.CPUFREQ + "scaling_governor"));
		assertEquals("noop [deadline] cfq\n", Device.read("/sys/block/mmcblk0/queue/scheduler"));
		assertEquals("500000\n", Device.read(Device.CPUFREQ + "scaling_min_freq"));
		assertEquals("1000000\n", Device.read(Device.CPUFREQ + "scaling_max_freq"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Apply also stores the choices under profiles_* keys, with full kHz values.
		assertEquals("performance", prefs.getString("profiles_gov", null));
		assertEquals("500000", prefs.getString("profiles_min_freq", null));
		assertEquals("1000000", prefs.getString("profiles_max_freq", null));
		assertEquals("Applied", ShadowToast.getTextOfLatestToast());

		TextView curFreq = (TextView) page.getView().findViewById(R.id.text_cur_freq);
		refreshOnce(curFreq);
		assertEquals("800 MHz", curFreq.getText().toString());
	}

	@Test
	public void overclockApplyStoresNothingWhenTheKernelCannotBeReadOrWritten() throws Exception {
		Fragment page = openTab(1);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		((Spinner) page.getView().findViewById(R.id.spinner_gov)).setSelection(3);
		idle();

		// No time_in_state row to take the frequency endings from
		Device.remove(Device.CPUFREQ + "stats/time_in_state");
		page.getView().findViewById(R.id.btn_oc).performClick();
		assertEquals("Not applied", ShadowToast.getTextOfLatestToast());
		assertEquals("ondemand\n", Device.read(Device.CPUFREQ + "scaling_governor"));
		assertNull(prefs.getString("profiles_max_freq", null));
		// Puts time_in_state back before the second case.
		device.restore();

		// The write of the limits fails
		String max = Device.CPUFREQ + "scaling_max_freq";
		Device.remove(max);
		// A directory at the node's path makes the write fail.
		new File(max).mkdir();
		page.getView().findViewById(R.id.btn_oc).performClick();
		// Removed before restore runs, since restore would fail writing the saved file over a
		// directory.
		Device.remove(max);
		assertEquals("Not applied", ShadowToast.getTextOfLatestToast());
		assertNull(prefs.getString("profiles_gov", null));
	}

	@Test
	public void liveOcOpensWhereKernelHasItAndAppliesTheSlider() throws Exception {
		Fragment page = openTab(1);
		page.getView().findViewById(R.id.btn_live_oc).performClick();
		// Live OC opens as a separate activity, built here from the started intent.
		Intent started = shadowOf(tabs.get()).getNextStartedActivity();
		assertEquals(LiveOCActivity.class.getName(), started.getComponent().getClassName());

		LiveOCActivity liveOc = Robolectric.buildActivity(LiveOCActivity.class, started).setup().get();
		SeekBar seek = (SeekBar) liveOc.findViewById(R.id.seek_live_oc);
		TextView percent = (TextView) liveOc.findViewById(R.id.text_live_oc_progress);
		// default_live_oc 100 (from oc_value) starts the slider at 100 - 80
		assertEquals(20, seek.getProgress());
		assertEquals("100%", percent.getText().toString());
		// The percent shown is progress plus 80, so 35 shows 115%.
		seek.setProgress(35);
		assertEquals("115%", percent.getText().toString());
		liveOc.findViewById(R.id.btn_conf_live_oc).performClick();
		assertEquals("115\n", Device.read("/sys/class/misc/liveoc/oc_value"));
		assertEquals("115", RuntimeEnvironment.getApplication().getSharedPreferences("myPrefsOC", Context.MODE_PRIVATE)
				.getString("default_live_oc", null));
		assertTrue(liveOc.isFinishing());

		// Nothing read at start: the slider starts at 100%; Apply without moving it writes what it
		// shows, not a value left from an earlier screen
		SharedPreferences liveOcPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("myPrefsOC", Context.MODE_PRIVATE);
		// An empty default_live_oc leaves the slider at 100%.
		liveOcPrefs.edit().putString("default_live_oc", "").commit();
		liveOc = Robolectric.buildActivity(LiveOCActivity.class, started).setup().get();
		assertEquals(20, ((SeekBar) liveOc.findViewById(R.id.seek_live_oc)).getProgress());
		assertEquals("100%", ((TextView) liveOc.findViewById(R.id.text_live_oc_progress)).getText().toString());
		// live_oc 115 is an older value; Apply without moving the slider must write the 80 the
		// slider shows.
		liveOcPrefs.edit().putString("default_live_oc", "80").putInt("live_oc", 115).commit();
		liveOc = Robolectric.buildActivity(LiveOCActivity.class, started).setup().get();
		liveOc.findViewById(R.id.btn_conf_live_oc).performClick();
		assertEquals("80\n", Device.read("/sys/class/misc/liveoc/oc_value"));

		// The write fails: no "Applied", the screen stays open
		Device.remove("/sys/class/misc/liveoc");
		liveOc = Robolectric.buildActivity(LiveOCActivity.class, started).setup().get();
		liveOc.findViewById(R.id.btn_conf_live_oc).performClick();
		assertEquals("Not applied", ShadowToast.getTextOfLatestToast());
		assertFalse(liveOc.isFinishing());
		// The stored default keeps the last value applied.
		assertEquals("80", liveOcPrefs.getString("default_live_oc", null));

		// With the node gone, the Live OC button shows a toast and starts nothing.
		page.getView().findViewById(R.id.btn_live_oc).performClick();
		assertNull(shadowOf(tabs.get()).getNextStartedActivity());
		assertEquals("Your kernel does not support Live OC", ShadowToast.getTextOfLatestToast());
	}
}
