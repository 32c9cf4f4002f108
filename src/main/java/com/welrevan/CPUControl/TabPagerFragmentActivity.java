/*
 * Adds one action-bar tab per entry of pages and tags each tab with its index, so onTabSelected
 * can find the fragment class; titles must match pages in order and length. Each selection creates
 * a new fragment instance and replaces the content view, so a page keeps no state between tab
 * switches.
 */
package com.welrevan.CPUControl;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * The main screen: one action bar tab per page. Selecting a tab replaces the one fragment shown,
 * so only the selected page is resumed and runs its refresh loop.
 */
public class TabPagerFragmentActivity extends FragmentActivity implements ActionBar.TabListener {

	private final Class<?>[] pages = { CPUInfoFragment.class, OCFragment.class, UVFragment.class,
			ProfilesListFragment.class, RecommendedAppsFragment.class };

	private final int[] titles = { R.string.tab_cpu_info, R.string.tab_overclock, R.string.tab_undervoltage,
			R.string.tab_profiles, R.string.tab_recommended_apps };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (int i = 0; i < pages.length; i++) {
			// Adding the first tab selects it, which calls onTabSelected and shows the first page.
			actionBar.addTab(actionBar.newTab().setText(titles[i]).setTag(i).setTabListener(this));
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The ft passed in is not used; the support fragment manager commits its own transaction.
		Fragment page = Fragment.instantiate(this, pages[(Integer) tab.getTag()].getName());
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page).commit();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
