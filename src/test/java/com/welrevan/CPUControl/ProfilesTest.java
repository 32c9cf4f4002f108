/*
 * Exercises the profile screens: the profiles tab's list of headers and rows, the battery screen's
 * save, and the in-call screen's save, which first reads the frequency stats node under
 * Device.CPUFREQ. A save reads on a separate thread and reports back through the main looper, so
 * each test clicks save and then polls with waitForSave until the screen finishes or a toast
 * appears. Saving an enabled profile starts ProfilesService, and unchecking the last enabled
 * profile stops it; the tests check both through the application's shadow. def_freq and def_gov
 * are seeded in preferences wherever the spinner choices matter.
 */
package com.welrevan.CPUControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

	private Device device;
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void setUp() throws Exception {
		device = new Device();
	}

	@After
	public void tearDown() throws Exception {
		// The executor override is static, so it is reset before the next test builds activities;
		// Device's restore then runs.
		ShadowPausedAsyncTask.reset();
		device.restore();
	}

	@Test
	public void profilesTabRowsOpenTheirScreensAndHeadersOpenNothing() {
		// Keeps the CPU-info tab's refresh loop, shown first, from running.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		TabPagerFragmentActivity tabs = Robolectric.buildActivity(TabPagerFragmentActivity.class).setup().get();
		// Tab index 3 is the profiles tab; idling the main looper lets the fragment transaction
		// attach the list.
		tabs.getActionBar().selectTab(tabs.getActionBar().getTabAt(3));
		shadowOf(Looper.getMainLooper()).idle();
		ListFragment fragment = (ListFragment) tabs.getSupportFragmentManager().findFragmentById(android.R.id.content);
		ListView lv = fragment.getListView();
		ListAdapter adapter = fragment.getListAdapter();
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 800);

		// The ten rows alternate between header and screen row. Even positions are disabled
		// headers, and odd ones open screens[i / 2]; for example, row 1 opens the battery screen
		// and row 9 the in-call screen.
		assertEquals(10, adapter.getCount());
		assertEquals("Battery profile", ((TextView) adapter.getView(0, null, lv)).getText().toString());
		assertEquals("Configure", ((TextView) adapter.getView(1, null, lv)).getText().toString());
		Class<?>[] screens = { ProfileBatteryActivity.class, ProfileScreenOffActivity.class,
				ProfileChargingActivity.class, ProfileTempActivity.class, ProfileInCallActivity.class };
		for (int i = 0; i < 10; i++) {
			lv.performItemClick(adapter.getView(i, null, lv), i, adapter.getItemId(i));
			// getNextStartedActivity consumes the intent, so a null after a header click means
			// that click started nothing.
			Intent next = shadowOf(tabs).getNextStartedActivity();
			if (i % 2 == 0) {
				assertFalse("header " + i, adapter.isEnabled(i));
				assertNull("header " + i, next);
			} else {
				assertTrue("row " + i, adapter.isEnabled(i));
				assertEquals(screens[i / 2].getName(), next.getComponent().getClassName());
			}
		}
	}

	@Test
	public void batteryScreenSaveStoresTheProfileAndStartsOrStopsTheService() throws Exception {
		// The spinner choices come from these lists: frequencies one per line, governors separated
		// by spaces.
		prefs.edit().putString("def_freq", "1200\n1000\n800\n500\n200")
				.putString("def_gov", "ondemand interactive conservative performance powersave").commit();
		ProfileBatteryActivity screen = Robolectric.buildActivity(ProfileBatteryActivity.class).setup().get();
		Spinner priority = (Spinner) screen.findViewById(R.id.spinner_battery_priority);
		// The stored priority is 10 minus the spinner position, from 6 at position 4 up to 10 at
		// position 0.
		for (int pos = 4; pos >= 0; pos--) {
			priority.setSelection(pos);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(10 - pos, prefs.getInt("battery_priority_pom", -1));
		}
		// Position 2 gives priority 8. Max position 1 is 1000 and min position 3 is 500 in
		// def_freq, saved with three zeros appended as 1000000 and 500000. Governor position 1 is
		// interactive.
		priority.setSelection(2);
		((Spinner) screen.findViewById(R.id.spinner_battery_max)).setSelection(1);
		((Spinner) screen.findViewById(R.id.spinner_battery_min)).setSelection(3);
		((Spinner) screen.findViewById(R.id.spinner_battery_gov)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		((SeekBar) screen.findViewById(R.id.seek_battery_prof)).setProgress(30);
		((CheckBox) screen.findViewById(R.id.check_battery_enable)).setChecked(true);
		screen.findViewById(R.id.btn_battery_save).performClick();
		waitForSave(screen);

		assertEquals("1000000", prefs.getString("battery_max_freq", null));
		assertEquals("500000", prefs.getString("battery_min_freq", null));
		assertEquals("interactive", prefs.getString("battery_gov", null));
		assertEquals(30, prefs.getInt("battery_level", -1));
		assertEquals(8, prefs.getInt("battery_priority", -1));
		assertTrue(prefs.getBoolean("check_battery", false));
		assertEquals(ProfilesService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(screen.isFinishing());

		// Unchecked while another profile is on: the service keeps running.
		prefs.edit().putBoolean("check_screen", true).commit();
		uncheckAndSave();
		assertNull(shadowOf(app).getNextStoppedService());
		// Unchecking still resets the profile's level to 0 and clears its check, even though the
		// service keeps running.
		assertEquals(0, prefs.getInt("battery_level", -1));
		assertFalse(prefs.getBoolean("check_battery", true));

		// Unchecked as the last enabled profile: the service stops.
		prefs.edit().putBoolean("check_screen", false).commit();
		uncheckAndSave();
		assertEquals(ProfilesService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	private void uncheckAndSave() throws InterruptedException {
		// A new screen is built on each call, so it starts from the preferences as they stand
		// before it is unchecked.
		ProfileBatteryActivity screen = Robolectric.buildActivity(ProfileBatteryActivity.class).setup().get();
		((CheckBox) screen.findViewById(R.id.check_battery_enable)).setChecked(false);
		screen.findViewById(R.id.btn_battery_save).performClick();
		waitForSave(screen);
	}

	@Test
	public void inCallSaveWithoutTheStatsFileSavesNothing() throws Exception {
		prefs.edit().putString("def_freq", "1200\n1000\n800\n500\n200").putString("def_gov", "ondemand interactive")
				.putString("call_max", "1000000").putString("call_min", "500000").commit();
		// With the stats node gone, the save must fail without touching call_max, call_min or
		// check_call.
		Device.remove(Device.CPUFREQ + "stats/time_in_state");
		ProfileInCallActivity screen = Robolectric.buildActivity(ProfileInCallActivity.class).setup().get();
		((CheckBox) screen.findViewById(R.id.check_call_enable)).setChecked(true);
		screen.findViewById(R.id.btn_call_save).performClick();
		waitForSave(screen);

		assertEquals("Not saved", ShadowToast.getTextOfLatestToast());
		assertEquals("1000000", prefs.getString("call_max", null));
		assertEquals("500000", prefs.getString("call_min", null));
		assertFalse(prefs.getBoolean("check_call", false));
		// No service start and a screen left open show that the failure path ends at the toast.
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void inCallSaveDoesNotWaitForTheRootShellOnTheUiThread() throws Exception {
		prefs.edit().putString("def_freq", "1200\n1000\n800\n500\n200").putString("def_gov", "ondemand interactive").commit();
		// The stats rows are kept, and the node is replaced by a FIFO so the save's read blocks
		// until the helper thread writes to it.
		String stats = Device.CPUFREQ + "stats/time_in_state";
		String rows = Device.read(stats);
		Device.remove(stats);
		Runtime.getRuntime().exec(new String[] { "mkfifo", stats }).waitFor();
		// After 2 s, puts the file back and hands its rows to the read waiting on the FIFO.
		Thread device = new Thread(() -> {
			try {
				Thread.sleep(2000);
				// Opening the FIFO for writing waits for the save's read to open it. The open
				// stream still reaches the FIFO after its path is removed, so the regular file can
				// be put back at the same path before the rows are sent.
				FileOutputStream fifo = new FileOutputStream(stats);
				Device.remove(stats);
				Device.write(stats, rows);
				fifo.write(rows.getBytes());
				fifo.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		device.start();
		ProfileInCallActivity screen = Robolectric.buildActivity(ProfileInCallActivity.class).setup().get();

		long start = System.nanoTime();
		screen.findViewById(R.id.btn_call_save).performClick();
		// The click must return within 1 s while the rows arrive only after 2 s, so the read
		// cannot be running on the UI thread.
		assertTrue(System.nanoTime() - start < 1000000000L);

		device.join();
		waitForSave(screen);
		// Both limits are saved from the rows handed over, and the screen then finishes.
		assertEquals("1200000", prefs.getString("call_max", null));
		assertEquals("1200000", prefs.getString("call_min", null));
		assertTrue(screen.isFinishing());
	}

	/** Save reads the frequency endings on its own thread, then saves or says so on the main one. */
	private static void waitForSave(Activity screen) throws InterruptedException {
		// Polls up to 50 times at 100 ms, about 5 s in all, idling the main looper each round so
		// the result posted from the save thread runs. It returns at once if a toast is already
		// recorded, and on timeout it simply stops waiting without failing.
		for (int wait = 0; wait < 50 && !screen.isFinishing() && ShadowToast.getTextOfLatestToast() == null; wait++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
