/*
 * Places the home-screen widget through Robolectric and checks that it shows the CPU frequency,
 * battery temperature and battery level. Placing it runs the provider, which starts WidgetService.
 * The test then creates the service itself, whose own thread reads scaling_cur_freq and pushes
 * updates through the AppWidgetManager, so the test polls the widget view with sleeps. Battery
 * figures arrive through an ACTION_BATTERY_CHANGED broadcast handled on the main looper, and
 * clicking the widget must open the tab pager.
 */
package com.welrevan.CPUControl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.android.internal.appwidget.IAppWidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * Returns the text of one TextView inside a rendered widget view.
	 */
	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void widgetShowsFrequencyTemperatureAndBatteryLevel() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// Robolectric drops updateAppWidget(ComponentName, RemoteViews), which the service uses: a
		// stand-in widget service hands such updates to the placed widgets, as the platform does
		ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(IAppWidgetService.class.getClassLoader(),
				new Class<?>[] { IAppWidgetService.class }, (proxy, method, args) -> {
					// Only the whole-provider update is forwarded, by mapping the component to its
					// placed widget ids; every other service call returns null.
					if (method.getName().equals("updateAppWidgetProvider"))
						manager.updateAppWidget(manager.getAppWidgetIds((ComponentName) args[0]), (RemoteViews) args[1]);
					return null;
				}));
		// placing the widget runs WidgetProvider.onUpdate
		int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
		// The provider's onUpdate starts WidgetService, which shows up as the application's next
		// started service.
		assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		Device device = new Device();
		ServiceController<WidgetService> service = Robolectric.buildService(WidgetService.class).create();
		try {
			// the service's thread reads scaling_cur_freq through su, then updates the widget
			for (int wait = 0; wait < 50 && text(shadowOf(manager).getViewFor(id), R.id.text_widget_freq).isEmpty(); wait++)
				Thread.sleep(100);
			// Shown in MHz: the 1000000 written below displays as "1000", a division by 1000.
			assertEquals("800", text(shadowOf(manager).getViewFor(id), R.id.text_widget_freq));
			// the next pass, 3 s on, shows the new frequency and leaves one battery receiver
			Device.write(Device.CPUFREQ + "scaling_cur_freq", "1000000\n");
			for (int wait = 0; wait < 50 && text(shadowOf(manager).getViewFor(id), R.id.text_widget_freq).equals("800"); wait++)
				Thread.sleep(100);
			assertEquals("1000", text(shadowOf(manager).getViewFor(id), R.id.text_widget_freq));
			// A count of one after two passes shows the passes do not pile up battery receivers.
			assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
					.filter(r -> r.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED)).count());

			// Temperature comes in tenths of a degree, so 352 shows as 35.2°C, and level 57 shows
			// as 57%.
			app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 352).putExtra("level", 57));
			// Idling delivers the broadcast to the registered receiver on the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			View widget = shadowOf(manager).getViewFor(id);
			assertEquals("35.2\u00B0C", text(widget, R.id.text_widget_temp));
			assertEquals("57%", text(widget, R.id.text_widget_batt));
			// The battery update keeps the last frequency shown.
			assertEquals("1000", text(widget, R.id.text_widget_freq));

			widget.findViewById(R.id.layout_widget).performClick();
			// The click on the widget's root layout starts TabPagerFragmentActivity.
			assertEquals(TabPagerFragmentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		} finally {
			// Runs even when an assertion fails, stopping the service before the device files are
			// restored.
			service.destroy();
			device.restore();
		}
	}
}
