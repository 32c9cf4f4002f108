/*
 * Drives ProfilesService through Robolectric broadcasts and telephony call-state changes, then
 * checks which profile's max frequency, min frequency and governor end up in the nodes under
 * Device.CPUFREQ. setUp stores a default profile and a battery profile with threshold 20 and
 * priority 6. Each test adds any other profiles with their own priorities and builds the service
 * only after those preferences are committed. Events go through send or sendBattery, which idle
 * both the main looper and the service's handler thread, so the assertions see the write the
 * service makes on its own thread. A fresh Device is made for each test, and tearDown calls its
 * restore.
 */
package com.welrevan.CPUControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProfilesServiceTest {

	private Device device;
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private ProfilesService service;

	@Before
	public void setUp() throws Exception {
		device = new Device();
		// Distinct values per profile, and distinct priorities, so the profile written is known.
		prefs.edit()
				.putString("profiles_max_freq", "1000000").putString("profiles_min_freq", "500000")
				.putString("profiles_gov", "conservative")
				.putBoolean("check_battery", true).putInt("battery_level", 20).putInt("battery_priority", 6)
				.putString("battery_max_freq", "800000").putString("battery_min_freq", "200000")
				.putString("battery_gov", "powersave")
				.commit();
	}

	@After
	public void tearDown() throws Exception {
		device.restore();
	}

	@Test
	public void eventsActivateTheirProfilesAndTheHighestPriorityIsWritten() throws Exception {
		// Priorities climb 6, 7, 8, 9 in the order the events are sent, so each new event must
		// replace the profile written before it. For example, charging (8) is still active when
		// the phone rings, and the call profile (9) wins.
		prefs.edit()
				.putBoolean("check_screen", true).putInt("screenoff_priority", 7)
				.putString("screenoff_max", "700000").putString("screenoff_min", "300000")
				.putString("screenoff_gov", "ondemand")
				.putBoolean("check_charging", true).putInt("charging_priority", 8)
				.putString("charging_max", "1200000").putString("charging_min", "800000")
				.putString("charging_gov", "performance")
				.putBoolean("check_call", true).putInt("call_priority", 9)
				.putString("call_max", "900000").putString("call_min", "400000")
				.putString("call_gov", "interactive")
				.commit();
		service = Robolectric.buildService(ProfilesService.class).create().get();

		sendBattery(10);
		assertWritten("800000", "200000", "powersave");

		send(new Intent(Intent.ACTION_SCREEN_OFF));
		assertWritten("700000", "300000", "ondemand");

		send(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertWritten("1200000", "800000", "performance");

		// A ringing phone counts as a call: the call profile is expected as soon as the state
		// changes and both loopers are idled.
		shadowOf(service.getSystemService(TelephonyManager.class))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
		idle();
		assertWritten("900000", "400000", "interactive");
	}

	@Test
	public void batteryProfileNeedsLevelBelowThresholdAndItsCheck() throws Exception {
		service = Robolectric.buildService(ProfilesService.class).create().get();

		// Threshold not reached: level 20 is not below 20, so the default profile is written.
		sendBattery(20);
		assertWritten("1000000", "500000", "conservative");

		// Check off forces the flag false: a stale battery_active true is cleared.
		prefs.edit().putBoolean("check_battery", false).putBoolean("battery_active", true).commit();
		sendBattery(10);
		// The flag is read with a default of true, so this passes only if the service wrote false,
		// not if it merely left the key out.
		assertFalse(prefs.getBoolean("battery_active", true));
		// With the battery check off, a level of 10, which would otherwise trigger the profile,
		// still leaves the default profile written.
		assertWritten("1000000", "500000", "conservative");
	}

	@Test
	public void anInactiveProfileWithTheSamePriorityIsNotWritten() throws Exception {
		// Charging is given battery's priority 6, so the tie can be broken only by which of the
		// two profiles is active.
		prefs.edit()
				.putBoolean("check_charging", true).putInt("charging_priority", 6)
				.putString("charging_max", "1200000").putString("charging_min", "800000")
				.putString("charging_gov", "performance")
				.commit();
		service = Robolectric.buildService(ProfilesService.class).create().get();

		// Battery below its threshold, power not connected: only the battery profile is active.
		sendBattery(10);
		assertWritten("800000", "200000", "powersave");
	}

	@Test
	public void callStateIsNotFollowedOnceTheServiceIsDestroyed() throws Exception {
		prefs.edit().putBoolean("check_call", true).commit();
		ServiceController<ProfilesService> controller = Robolectric.buildService(ProfilesService.class).create();
		// The TelephonyManager is taken from the service before destroy; changing its call state
		// afterwards checks that the destroyed service no longer reacts.
		TelephonyManager telephony = controller.get().getSystemService(TelephonyManager.class);
		controller.destroy();

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
		// idle is not called here because it needs the service field, which this test never sets;
		// call_active staying false is the whole check.
		assertFalse(prefs.getBoolean("call_active", false));
	}

	@Test
	public void broadcastsDoNotWaitForTheRootShellOnTheMainThread() throws Exception {
		service = Robolectric.buildService(ProfilesService.class).create().get();
		idle();
		// The governor node is replaced by a FIFO, so a write to it blocks until the reader thread
		// opens it about 2 s later.
		String gov = Device.CPUFREQ + "scaling_governor";
		Device.remove(gov);
		Runtime.getRuntime().exec(new String[] { "mkfifo", gov }).waitFor();
		String[] written = new String[1];
		// After 2 s, reads what the shell writes to the governor node, then removes the FIFO.
		Thread device = new Thread(() -> {
			try {
				Thread.sleep(2000);
				written[0] = Device.read(gov);
				Device.remove(gov);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		device.start();

		long start = System.nanoTime();
		// Only the main looper is idled here. The broadcast must be handled in under 1 s, yet the
		// governor write cannot finish for 2 s, so that write has to run off the main thread.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("level", 10).putExtra("temperature", 300));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(System.nanoTime() - start < 1000000000L);

		// Once the reader has taken the governor value, idle lets the service thread finish its
		// queued work before max and min are checked.
		device.join();
		idle();
		assertEquals("powersave", written[0].trim());
		assertEquals("800000", Device.read(Device.CPUFREQ + "scaling_max_freq").trim());
		assertEquals("200000", Device.read(Device.CPUFREQ + "scaling_min_freq").trim());
	}

	/**
	 * The broadcast is sticky, so the battery intent also reaches receivers registered after it
	 * was sent; the temperature extra is the same on every call.
	 */
	private void sendBattery(int level) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("level", level).putExtra("temperature", 300));
		idle();
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}

	/** Runs what the main looper, then the service's own thread, have been handed. */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		// handlerThread is a private field of the service, read by reflection, so idle works only
		// once service is assigned.
		shadowOf(((HandlerThread) ReflectionHelpers.getField(service, "handlerThread")).getLooper()).idle();
	}

	/**
	 * Contents are compared after trimming, so trailing whitespace in a node does not affect the
	 * match.
	 */
	private static void assertWritten(String max, String min, String gov) throws Exception {
		assertEquals(max, Device.read(Device.CPUFREQ + "scaling_max_freq").trim());
		assertEquals(min, Device.read(Device.CPUFREQ + "scaling_min_freq").trim());
		assertEquals(gov, Device.read(Device.CPUFREQ + "scaling_governor").trim());
	}
}
