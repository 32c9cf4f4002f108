/*
 * Stand-in for the support library's AppCompatActivity (appcompat-v7 is not served as a jar).
 * It is a support-v4 FragmentActivity whose support action bar is the platform action bar.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

	/**
	 * Platform ActionBar here; appcompat returns its own support ActionBar class.
	 */
	public ActionBar getSupportActionBar() {
		return getActionBar();
	}
}
