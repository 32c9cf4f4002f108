/*
 * Drives the Undervoltage tab through Robolectric against a Device whose voltage files the tests
 * rewrite. It checks which table format the tab detects, which rows it lists, and what each slider
 * screen reads and writes back. openUvTab must run first in a test: it fills the tabs and list
 * fields that rows, clickRow and returnToTab use, and calling it again rebuilds the tab so it
 * rereads the files. tearDown clears the static state and restores the device files so one test
 * cannot affect the next.
 */
package com.welrevan.CPUControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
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

@RunWith(RobolectricTestRunner.class)
public class UndervoltageTest {

	/**
	 * Voltage table under the cpufreq directory. The tests write it either as space-separated
	 * offsets or as "NNNmhz: NNN mV" lines, and the tab detects which.
	 */
	private static final String UV_TABLE = Device.CPUFREQ + "UV_mV_table";
	/**
	 * While this directory exists, the tab lists its arm_volt file. Tests remove the whole
	 * directory to make the tab use UV_TABLE or report no support.
	 */
	private static final String CUSTOMVOLTAGE = "/sys/class/misc/customvoltage";
	private static final String ARM_VOLT = CUSTOMVOLTAGE + "/arm_volt";
	// its last row is off the sliders' 25 mV steps
	private static final String ODD_ROW = "1200mhz: 1275 mV\n1000mhz: 1200 mV\n800mhz: 1100 mV\n500mhz: 1000 mV\n200mhz: 962 mV\n";

	/**
	 * Built in setUp and restored in tearDown, so the files a test writes or removes are undone
	 * afterwards.
	 */
	private Device device;
	/**
	 * Set by openUvTab. clickRow takes started intents from it and returnToTab cycles its
	 * lifecycle.
	 */
	private ActivityController<TabPagerFragmentActivity> tabs;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		device = new Device();
		// keeps the CPU info tab's refresh loop (first tab) from running
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
	}

	@After
	public void tearDown() throws Exception {
		// uvTable is static and set by the tab's format detection (1 for offsets, 2 for volt lines
		// in these tests), so it is zeroed for the next test.
		UVFragment.uvTable = 0;
		MainActivity.offers = null;
		// Drops the paused executor installed in setUp.
		ShadowPausedAsyncTask.reset();
		device.restore();
	}

	/** Starts the app as the launcher does and shows the Undervoltage tab. */
	private ViewGroup openUvTab() {
		// setup() brings the launcher activity to resume, and that starts the tab pager whose
		// intent is taken from its shadow next.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tabs = Robolectric.buildActivity(TabPagerFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		// Tab index 2, the third tab, is Undervoltage. Idling the main looper then runs the work
		// the tab switch posted before the list is looked up.
		tabs.get().getActionBar().selectTab(tabs.get().getActionBar().getTabAt(2));
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) tabs.get().getSupportFragmentManager().findFragmentById(android.R.id.content)
				.getView().findViewById(R.id.uv_list);
		// The list's parent is the tab page, whose first child
		// withoutVoltageNodesTheTabSaysUnsupported reads.
		return (ViewGroup) list.getParent();
	}

	private String rows() {
		ListAdapter adapter = list.getAdapter();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			text.append(adapter.getItem(i)).append('\n');
		return text.toString();
	}

	/** Clicks row i and starts the screen it asks for, checking its class. */
	private <A extends Activity> A clickRow(int i, Class<A> screen) {
		// Measuring and laying out at 480x800 gives the list a size before the click is performed
		// on a freshly built row view.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		ListAdapter adapter = list.getAdapter();
		list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
		Intent started = shadowOf(tabs.get()).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// Building the screen from the started intent passes along whatever the click put into it.
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/** Back from the screen: the tab resumes. */
	private void returnToTab() {
		// Pausing and resuming mimics coming back from the finished screen. After idling, the
		// first and third tests see the list show the rewritten file.
		tabs.pause().resume().postResume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void armVoltRowClickSetsItsVoltage() throws Exception {
		openUvTab();
		// Default device table: five rows, with the last at 950 mV.
		assertEquals("1200mhz: 1275 mV\n1000mhz: 1200 mV\n800mhz: 1100 mV\n500mhz: 1000 mV\n200mhz: 950 mV\n", rows());

		UVSeekBarActivity screen = clickRow(2, UVSeekBarActivity.class);
		SeekBar seek = (SeekBar) screen.findViewById(R.id.seek_uv);
		TextView volt = (TextView) screen.findViewById(R.id.text_seek_uv);
		assertEquals("800mhz: 1100 mV", ((TextView) screen.findViewById(R.id.text_uv_freq)).getText().toString());
		// progress * 25 + max_arm_volt / 2, 25 mV steps up to max_arm_volt
		assertEquals(14, seek.getProgress());
		// With the 1100 mV row: 1100 = 14 * 25 + 750, so max_arm_volt is 1500 and a max of 30
		// spans 750 to 1500 mV. Progress 12 gives 300 + 750 = 1050.
		assertEquals(30, seek.getMax());
		assertEquals("1100 mV", volt.getText().toString());
		seek.setProgress(12);
		assertEquals("1050 mV", volt.getText().toString());
		screen.findViewById(R.id.btn_conf_uv).performClick();
		assertTrue(screen.isFinishing());
		// Only the clicked 800mhz row changes; the rest of arm_volt is written back as it was.
		assertEquals("1200mhz: 1275 mV\n1000mhz: 1200 mV\n800mhz: 1050 mV\n500mhz: 1000 mV\n200mhz: 950 mV\n",
				Device.read(CUSTOMVOLTAGE + "/arm_volt"));

		returnToTab();
		assertEquals("1200mhz: 1275 mV\n1000mhz: 1200 mV\n800mhz: 1050 mV\n500mhz: 1000 mV\n200mhz: 950 mV\n", rows());
	}

	@Test
	public void uvTableOfOffsetsListsFrequenciesAndSetsTheOffset() throws Exception {
		Device.remove(CUSTOMVOLTAGE);
		// Five space-separated offsets select format 1.
		Device.write(UV_TABLE, "50 50 25 25 0\n");
		openUvTab();
		assertEquals(1, UVFragment.uvTable);
		// An offset table carries no frequencies, so the rows are the frequencies alone, in the
		// order of the offsets.
		assertEquals("1200\n1000\n800\n500\n200\n", rows());

		UVSeekBarTableActivity screen = clickRow(1, UVSeekBarTableActivity.class);
		SeekBar seek = (SeekBar) screen.findViewById(R.id.seek_uv_table);
		TextView offset = (TextView) screen.findViewById(R.id.text_seek_uv_table);
		// the offset of row 2 in 25 mV steps
		assertEquals(2, seek.getProgress());
		// Offsets show as negative values. Progress 2 is 2 * 25 = 50 mV below, and progress 4
		// becomes -100 mV, written as 100 into the second slot.
		assertEquals("-50 mV", offset.getText().toString());
		seek.setProgress(4);
		assertEquals("-100 mV", offset.getText().toString());
		screen.findViewById(R.id.btn_conf_uv_table).performClick();
		assertEquals("50 100 25 25 0", Device.read(UV_TABLE).trim());
	}

	@Test
	public void uvTableOfVoltLinesListsThemAndSetsTheRow() throws Exception {
		Device.remove(CUSTOMVOLTAGE);
		Device.write(UV_TABLE, "1200mhz: 1275 mV\n1000mhz: 1200 mV\n800mhz: 1100 mV\n500mhz: 1000 mV\n200mhz: 950 mV\n");
		openUvTab();
		// Frequency and voltage lines select format 2, and the rows are the lines themselves.
		assertEquals(2, UVFragment.uvTable);
		assertEquals(Device.read(UV_TABLE), rows());

		UVSeekBarTable1Activity screen = clickRow(3, UVSeekBarTable1Activity.class);
		SeekBar seek = (SeekBar) screen.findViewById(R.id.seek_uv_table1);
		TextView volt = (TextView) screen.findViewById(R.id.text_seek_uv_table1);
		// progress * 25 + 750
		assertEquals(10, seek.getProgress());
		// Row 3 is 1000 mV, so (1000 - 750) / 25 = 10. Progress 8 gives 200 + 750 = 950 mV.
		seek.setProgress(8);
		assertEquals("950 mV", volt.getText().toString());
		screen.findViewById(R.id.btn_conf_uv_table1).performClick();
		// Only the 500mhz line changes, and the file keeps its trailing newline.
		String table = "1200mhz: 1275 mV\n1000mhz: 1200 mV\n800mhz: 1100 mV\n500mhz: 950 mV\n200mhz: 950 mV\n";
		assertEquals(table, Device.read(UV_TABLE));

		returnToTab();
		assertEquals(table, rows());
	}

	/** The screen the other version's tab opens for arm_volt, with what that tab stores for row pos. */
	private UndervoltageSeekBarActivity openOtherVersionScreen(String pos) {
		// uv_freq_pos counts rows from 1: the tests pair "5" with clickRow 4 and "3" with clickRow
		// 2. commit() writes synchronously, so the value is in place when the screen is created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("uv_freq_pos", pos).commit();
		return Robolectric.buildActivity(UndervoltageSeekBarActivity.class).setup().get();
	}

	@Test
	public void applyWithoutMovingTheSliderKeepsTheRow() throws Exception {
		// the sliders' steps would round its 962 mV to 950
		Device.write(ARM_VOLT, ODD_ROW);
		openUvTab();
		// Row 4 holds 962 mV, which is 8.48 steps above 750 and cannot be hit exactly. Applying at
		// once must leave the file unchanged.
		clickRow(4, UVSeekBarActivity.class).findViewById(R.id.btn_conf_uv).performClick();
		assertEquals(ODD_ROW, Device.read(ARM_VOLT));
		openOtherVersionScreen("5").findViewById(R.id.btn_conf_uv).performClick();
		assertEquals(ODD_ROW, Device.read(ARM_VOLT));

		// for the last offset, 0, the slider reports no change, and "uv" of an earlier screen is left
		Device.remove(CUSTOMVOLTAGE);
		Device.write(UV_TABLE, "50 50 25 25 0\n");
		openUvTab();
		// If the apply used this stored 50, the last offset would change from 0 to 50.
		tabs.get().getSharedPreferences("myPrefsUV", 0).edit().putInt("uv", 50).commit();
		clickRow(4, UVSeekBarTableActivity.class).findViewById(R.id.btn_conf_uv_table).performClick();
		assertEquals("50 50 25 25 0", Device.read(UV_TABLE).trim());

		// The same odd row, written in line format, reaches the third screen.
		Device.write(UV_TABLE, ODD_ROW);
		openUvTab();
		clickRow(4, UVSeekBarTable1Activity.class).findViewById(R.id.btn_conf_uv_table1).performClick();
		assertEquals(ODD_ROW, Device.read(UV_TABLE));
	}

	/** The screen says it could not read the voltage, and closes. */
	private static void assertClosedUnread(Activity screen) {
		assertTrue(screen.isFinishing());
		assertEquals("Could not read the voltage table", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screensThatCannotReadTheVoltageClose() throws Exception {
		openUvTab();
		// the table no longer has the row
		Device.write(ARM_VOLT, "1200mhz: 1275 mV\n");
		// The list was filled before the rewrite, so row 2, and position "3" below, point past the
		// single remaining line.
		assertClosedUnread(clickRow(2, UVSeekBarActivity.class));
		assertClosedUnread(openOtherVersionScreen("3"));
		Device.remove(CUSTOMVOLTAGE + "/max_arm_volt");
		// Row 0 still exists, but without max_arm_volt the first screen has no slider range to
		// compute.
		assertClosedUnread(clickRow(0, UVSeekBarActivity.class));
		assertClosedUnread(openOtherVersionScreen("1"));

		Device.remove(CUSTOMVOLTAGE);
		Device.write(UV_TABLE, "50 50 25 25 0\n");
		openUvTab();
		Device.write(UV_TABLE, "50 50\n");
		// Two offsets leave no fourth slot for row 3.
		assertClosedUnread(clickRow(3, UVSeekBarTableActivity.class));

		Device.write(UV_TABLE, ODD_ROW);
		openUvTab();
		Device.write(UV_TABLE, "1200mhz: 1275 mV\n");
		// A single line leaves no fourth line for row 3.
		assertClosedUnread(clickRow(3, UVSeekBarTable1Activity.class));
	}

	@Test
	public void withoutVoltageNodesTheTabSaysUnsupported() throws Exception {
		Device.remove(CUSTOMVOLTAGE);
		ViewGroup page = openUvTab();
		// The page's first child carries this message in place of the list.
		assertEquals("Your kernel does not support undervoltage", ((TextView) page.getChildAt(0)).getText().toString());
	}
}
