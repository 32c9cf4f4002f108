/*
 * Launches MainActivity with a fresh Device and checks the defaults it stores: governors,
 * frequencies and schedulers in the default preferences, plus entries in the myPrefsOC and
 * myPrefsUV files. It then follows the started intent to TabPagerFragmentActivity and checks that
 * there are five tabs, the last being Recommended apps.
 */
package com.welrevan.CPUControl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Device device;

	@Before
	public void setUp() throws Exception {
		device = new Device();
	}

	@After
	public void tearDown() throws Exception {
		device.restore();
	}

	@Test
	public void launcherReadsTheDeviceDefaultsAndOpensTheFiveTabs() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		assertEquals("ondemand interactive conservative performance powersave", prefs.getString("def_gov", null));
		assertEquals("ondemand", prefs.getString("cur_gov", null));
		assertEquals("1200\n1000\n800\n500\n200", prefs.getString("def_freq", null));
		// The current limits agree with def_freq: 200 is its last line and 1200 its first.
		assertEquals("200", prefs.getString("cur_min_freq", null));
		assertEquals("1200", prefs.getString("cur_max_freq", null));
		assertEquals("noop\ndeadline\ncfq", prefs.getString("def_schedulers", null));
		assertEquals("cfq", prefs.getString("cur_sched", null));
		assertEquals("100", context.getSharedPreferences("myPrefsOC", Context.MODE_PRIVATE).getString("default_live_oc", null));
		// There is one line per def_freq frequency, in the same order, each with a voltage.
		assertEquals("1200mhz: 1275 mV\n1000mhz: 1200 mV\n800mhz: 1100 mV\n500mhz: 1000 mV\n200mhz: 950 mV",
				context.getSharedPreferences("myPrefsUV", Context.MODE_PRIVATE).getString("def_uv", null));

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(TabPagerFragmentActivity.class.getName(), next.getComponent().getClassName());
		TabPagerFragmentActivity tabs = Robolectric.buildActivity(TabPagerFragmentActivity.class, next).setup().get();
		assertEquals(5, tabs.getActionBar().getTabCount());
		assertEquals("Recommended apps", tabs.getActionBar().getTabAt(4).getText());
		// Finishing the tab activity ends its refresh loop so it does not run past the test.
		tabs.finish();
	}
}
