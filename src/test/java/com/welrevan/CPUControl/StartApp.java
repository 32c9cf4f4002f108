package com.welrevan.CPUControl;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, on the stand-in device (stubs/device), opens each tab in
 * turn and saves a PNG of each screen under target/screens/, printing the text it shows.
 * Not a test: run it with `stubs/device mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		String name = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(launcher, 0).activityInfo.name;
		// The launcher activity is resolved from the manifest rather than named here.
		Activity main = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		Activity tabs = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();

		ActionBar bar = tabs.getActionBar();
		File dir = new File("target/screens");
		dir.mkdirs();
		for (int i = 0; i < bar.getTabCount(); i++) {
			bar.selectTab(bar.getTabAt(i));
			// lets the background loops of the tab before end and this tab's first refresh run
			for (int wait = 0; wait < 8; wait++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(500);
			}
			shadowOf(Looper.getMainLooper()).idle();
			String title = bar.getTabAt(i).getText().toString();
			View decor = tabs.getWindow().getDecorView();
			// The qualifiers give a 540×960 px screen (360 and 640 dp at 1.5 px per dp). NATIVE
			// graphics mode makes draw fill in real pixels.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new android.graphics.Canvas(bitmap));
			// Spaces become underscores, e.g. "5-Recommended_apps.png".
			File png = new File(dir, (i + 1) + "-" + title.replace(' ', '_') + ".png");
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			StringBuilder text = new StringBuilder();
			printText(decor, text);
			System.out.println("=== " + title + " (" + png + ")\n" + text);
		}
		// ends the refresh loop of the last tab
		tabs.finish();
	}

	private static void printText(View view, StringBuilder text) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printText(((ViewGroup) view).getChildAt(i), text);
		}
	}
}
