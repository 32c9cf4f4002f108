/*
 * Checks the recommended-apps tab, the fifth tab of TabPagerFragmentActivity, at hdpi density. Ads
 * come from static lists on AppnextAPI: queuedAds is filled before the tab opens, while
 * impressions and clicks record what the tab reports. tearDown clears these lists and
 * MainActivity.offers so nothing carries into the next test. AsyncTasks go to a paused executor
 * and run only when bg.runAll is called, which lets the second test choose when the tab's
 * background work happens.
 */
package com.welrevan.CPUControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class RecommendedAppsTest {

	private final PausedExecutorService bg = new PausedExecutorService();
	private TabPagerFragmentActivity activity;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(bg);
	}

	@After
	public void tearDown() {
		if (activity != null)
			activity.finish();
		AppnextAPI.queuedAds.clear();
		AppnextAPI.clicks.clear();
		AppnextAPI.impressions.clear();
		MainActivity.offers = null;
	}

	// opens the fifth tab and returns the fragment's rows
	private ViewGroup openRecommendedApps() {
		activity = Robolectric.buildActivity(TabPagerFragmentActivity.class).setup().get();
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(4));
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the container that holds one child row per app.
		return (ViewGroup) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
				.getView().findViewById(R.id.linear_recommended_apps1);
	}

	private static String text(ViewGroup row, int i) {
		return ((TextView) row.getChildAt(i)).getText().toString();
	}

	@Test
	public void withoutNetworkTheTabSaysNoMoreApps() {
		// A null active network means no connection; the queued ad is then neither shown nor
		// counted as an impression.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppnextAPI.queuedAds.add(new AppnextAd("Ad", "An ad", null));

		ViewGroup rows = openRecommendedApps();

		assertEquals(1, rows.getChildCount());
		assertEquals("No more apps", text((ViewGroup) rows.getChildAt(0), 0));
		assertTrue(AppnextAPI.impressions.isEmpty());
	}

	@Test
	public void adsThenVisibleStoreOffersWithIconsAndInstallButtons() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build the icon URL; every
		// request gets a 10 by 20 PNG.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(10, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		server.createContext("/icon.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		try {
			String icon = "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";
			AppnextAd ad1 = new AppnextAd("Ad one", "First ad", icon);
			AppnextAd ad2 = new AppnextAd("Ad two", "Second ad", icon);
			AppnextAPI.queuedAds.addAll(Arrays.asList(ad1, ad2));
			// Building MainActivity creates MainActivity.offers, and an extra offer is then added
			// to it; the one flagged true is expected to stay off the list.
			Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity.offers.put("com.example.hidden", new AppInfo("Hidden", "Not shown", "hidden", true));

			ViewGroup rows = openRecommendedApps();
			// Runs the queued background work, then delivers its results on the main thread.
			bg.runAll();
			shadowOf(Looper.getMainLooper()).idle();

			// Expected order is the two ads as queued, then the SuperSU and BusyBox offers; in
			// each row, child 2 is the title and child 3 the description.
			assertEquals(4, rows.getChildCount());
			String[][] shown = { { "Ad one", "First ad" }, { "Ad two", "Second ad" },
					{ "SuperSU", "Grants and manages root access, which this app needs to run su." },
					{ "BusyBox", "Installs the BusyBox command-line tools, such as awk, that this app uses." } };
			for (int i = 0; i < 4; i++) {
				ViewGroup row = (ViewGroup) rows.getChildAt(i);
				assertEquals(shown[i][0], text(row, 2));
				assertEquals(shown[i][1], text(row, 3));
			}
			assertEquals(Arrays.asList(ad1, ad2), AppnextAPI.impressions);

			// hdpi: 48 dp are 72 px
			ViewGroup first = (ViewGroup) rows.getChildAt(0);
			// The icon, child 0, is fetched from the 10 by 20 PNG and comes out square.
			BitmapDrawable iconDrawable = (BitmapDrawable) ((ImageView) first.getChildAt(0)).getDrawable();
			assertEquals(72, iconDrawable.getBitmap().getWidth());
			assertEquals(72, iconDrawable.getBitmap().getHeight());

			((ViewGroup) rows.getChildAt(1)).getChildAt(1).performClick();
			assertEquals(Arrays.asList(ad2), AppnextAPI.clicks);

			((ViewGroup) rows.getChildAt(3)).getChildAt(1).performClick();
			Intent market = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			assertEquals("market://details?id=stericson.busybox", market.getDataString());
		} finally {
			// The server is stopped with no delay whatever the outcome, so the port is freed.
			server.stop(0);
		}
	}
}
