/*
 * Builds a list of recommended-app rows inside the inflated layout: Appnext ads are requested
 * first, and when they arrive, or the request fails, rows for the non-hidden entries of
 * MainActivity.offers are added after them. setupAds puts a grey loading row into appsContainer,
 * and addAppRow builds each row. addAppRow pulls the loading row out and re-adds it, so it stays
 * at the bottom until the ad callback removes it for good. Child ids in each row come from
 * nextViewId, which scans the live root layout, so each view must be attached before the next id
 * is chosen. The Appnext client created in setupAds is released in onDestroy.
 */
package com.welrevan.CPUControl;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAPI.AppnextAdListener;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class RecommendedAppsFragment extends Fragment {

	private LinearLayout rootLayout;
	private LinearLayout appsContainer;
	private RelativeLayout loadingLayout;
	private TextView loadingText;
	/**
	 * Created only when a network is present and stays null offline, which is why onDestroy checks
	 * it; store rows never touch it.
	 */
	AppnextAPI appnextApi;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = null;

		// With no parent container no view is built and null is returned, so setupAds and all ad
		// loading are skipped.
		if(container != null) {

			rootLayout = (LinearLayout) inflater.inflate(R.layout.recommended_apps, container, false);
			// appsContainer must be assigned before setupAds runs, because setupAds adds the
			// loading row to it.
			appsContainer = (LinearLayout) rootLayout.findViewById(R.id.linear_recommended_apps1);

			// setup the ads
			setupAds();

			v = rootLayout;

		}

		return v;

	}

	@Override
	public void onDestroy() {

		// appnextApi is null when setupAds found no network, since the client is never created on
		// that path.
		if(appnextApi != null)
			appnextApi.finish();

		super.onDestroy();

	}

	/**
	 * Returns true whenever the connectivity service reports an active network entry; the entry's
	 * connection state is not consulted.
	 */
	private boolean isNetworkAvailable() {

		ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null);

	}

	private void setupAds() {

		final float scale = getResources().getDisplayMetrics().density;

		loadingLayout = new RelativeLayout(this.getActivity());
		LinearLayout.LayoutParams lpdls = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Margins are in pixels scaled by display density, e.g. a density of 2.0 gives 20 px above
		// and below.
		lpdls.setMargins(0, (int)scale * 10, 0, (int)scale * 10);
		loadingLayout.setLayoutParams(lpdls);
		loadingLayout.setBackgroundColor(getResources().getColor(R.color.dark_grey));
		appsContainer.addView(loadingLayout);

		loadingText = new TextView(this.getActivity());
		RelativeLayout.LayoutParams lprls = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lprls.addRule(RelativeLayout.CENTER_IN_PARENT);
		lprls.setMargins(0, (int) scale * 20, 0, (int) scale * 20);
		loadingText.setLayoutParams(lprls);
		loadingText.setText(getString(R.string.loading));
		loadingText.setTextColor(getResources().getColor(R.color.light_blue));
		loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		loadingLayout.addView(loadingText);

		// Offline, the loading text becomes the no-more-apps message and no client is created, so
		// neither ads nor store offers are shown.
		if(!isNetworkAvailable())
			loadingText.setText(getResources().getString(R.string.no_more_apps));
		else {

			appnextApi = new AppnextAPI(getActivity(), "YOUR_APPNEXT_PLACEMENT_ID");
			appnextApi.setAdListener(new AppnextAdListener() {

				@Override
				public void onAdsLoaded(final ArrayList<AppnextAd> appnextAds) {

					// Store offers are added only after a non-empty ad list here, or from onError
					// below.
					if(appnextAds.size() != 0) {

						Iterator<AppnextAd> appnextIterator = appnextAds.iterator();

						while (appnextIterator.hasNext()) {

							final AppnextAd appnextAd = appnextIterator.next();

							// The callback can arrive after the fragment has been detached, so a
							// row is added only while an activity is attached.
							if (getActivity() != null && isAdded()) {

								final String appnextTitle = appnextAd.getAdTitle();
								final String appnextText = appnextAd.getAdDescription();
								addAppRow(appnextAd, null, null, appnextTitle, appnextText);

							}

						}

						// Store rows follow all ad rows; removing loadingLayout afterwards drops
						// the copy that addAppRow re-added after the final row.
						addStoreApps();
						appsContainer.removeView(loadingLayout);

					}

				}

				@Override
				public void onError(final String error) {

					// When the ad request fails, the store offers are still shown, and then the
					// loading row is removed.
					addStoreApps();
					appsContainer.removeView(loadingLayout);

				}

			});
			// Requests 20 ads through setCount; results come back through the listener above.
			appnextApi.loadAds(new AppnextAdRequest().setCount(20));

		}

	}

	/**
	 * Adds one row for each entry of MainActivity.offers whose hidden flag is false, in the map's
	 * iteration order; the map key supplies the package in the store URI, and iconName names the
	 * icon file.
	 */
	private void addStoreApps() {

		if(MainActivity.offers != null && !MainActivity.offers.isEmpty()) {

			Iterator<Map.Entry<String, AppInfo>> itr = MainActivity.offers.entrySet().iterator();
			Map.Entry<String, AppInfo> appsMap;

			while(itr.hasNext()) {

				appsMap = itr.next();

				if(!appsMap.getValue().hidden) {

					final String storeApplicationTitle = appsMap.getValue().title;
					final String storeApplicationDesc = appsMap.getValue().description;
					final String storeApplicationIconName = appsMap.getValue().iconName;
					// The row's button opens this store details URI for the package named by the
					// map key.
					final String storeApplicationMarketId = "market://details?id=" + appsMap.getKey();
					final String storeApplicationIconUrlString = "http://images.example/android/images/" + storeApplicationIconName + ".png";

					if (getActivity() != null && isAdded())
						addAppRow(null, storeApplicationIconUrlString, storeApplicationMarketId, storeApplicationTitle, storeApplicationDesc);

				}

			}

		}

	}

	/**
	 * A non-null appnextAd makes an ad row, with its icon, click and impression all going through
	 * the ad and appnextApi; with null, the icon URL and store URI are used instead, and a null
	 * value there leaves the icon or the click action unset.
	 */
	private void addAppRow(final AppnextAd appnextAd, final String storeApplicationIconUrlString, final String storeApplicationMarketId, final String titleString, final String textString) {

		final float scale = getResources().getDisplayMetrics().density;
		// The loading row is removed first and re-added at the end, so each new row lands above it
		// and the loading row stays last.
		appsContainer.removeView(loadingLayout);

		RelativeLayout relativeLayoutApp = new RelativeLayout(this.getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, (int)scale * 5, 0, (int)scale * 5);
		relativeLayoutApp.setLayoutParams(lp);
		relativeLayoutApp.setBackgroundColor(getResources().getColor(R.color.dark_grey));
		appsContainer.addView(relativeLayoutApp);

		ImageView imageViewIcon = new ImageView(this.getActivity());
		// nextViewId searches the attached tree, so ids taken by earlier rows are skipped; when
		// low ids are free, the first row's icon, button and title take 1, 2 and 3, and the next
		// row starts at 4.
		imageViewIcon.setId(nextViewId(1));
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp1.addRule(RelativeLayout.CENTER_VERTICAL);
		lp1.setMargins((int)scale * 10, 0, 0, 0);
		imageViewIcon.setLayoutParams(lp1);
		// Both sources load the icon asynchronously into imageViewIcon; with neither source the
		// icon stays empty.
		if(appnextAd != null)
			new ImageDownloadTask(getActivity(), imageViewIcon, true).execute(appnextAd.getImageURL());
		else if(storeApplicationIconUrlString != null)
			new ImageDownloadTask(getActivity(), imageViewIcon, true).execute(storeApplicationIconUrlString);
		relativeLayoutApp.addView(imageViewIcon);

		Button buttonInstall = new Button(this.getActivity());
		buttonInstall.setId(nextViewId(1));
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp2.setMargins(0, (int)scale * 20, (int)scale * 10, (int)scale * 20);
		buttonInstall.setLayoutParams(lp2);
		buttonInstall.setText(getString(R.string.install));
		buttonInstall.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		buttonInstall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Ad rows report the click to appnextApi, while store rows open the market URI in
				// whatever app handles it.
				if(appnextAd != null)
					appnextApi.adClicked(appnextAd);
				else if(storeApplicationMarketId != null)
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeApplicationMarketId)));
			}
		});
		relativeLayoutApp.addView(buttonInstall);

		TextView textViewTitle = new TextView(this.getActivity());
		textViewTitle.setId(nextViewId(1));
		RelativeLayout.LayoutParams lprlswc = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The RIGHT_OF and LEFT_OF rules need the ids set on the icon and the button, which is why
		// both were given ids before this point.
		lprlswc.addRule(RelativeLayout.RIGHT_OF, imageViewIcon.getId());
		lprlswc.addRule(RelativeLayout.LEFT_OF, buttonInstall.getId());
		lprlswc.setMargins((int) scale * 10, (int) scale * 5, (int) scale * 10, 0);
		textViewTitle.setLayoutParams(lprlswc);
		textViewTitle.setSingleLine(true);
		textViewTitle.setEllipsize(TextUtils.TruncateAt.END);
		textViewTitle.setText(titleString);
		textViewTitle.setTextColor(getResources().getColor(R.color.light_blue));
		textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		relativeLayoutApp.addView(textViewTitle);

		TextView textViewDesc = new TextView(this.getActivity());
		RelativeLayout.LayoutParams lprlswc1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lprlswc1.addRule(RelativeLayout.RIGHT_OF, imageViewIcon.getId());
		lprlswc1.addRule(RelativeLayout.LEFT_OF, buttonInstall.getId());
		// The description sits under the title, which is why the title needs an id; the
		// description gets no id because nothing is positioned against it.
		lprlswc1.addRule(RelativeLayout.BELOW, textViewTitle.getId());
		lprlswc1.setMargins((int)scale * 10, (int) scale * 10, (int)scale * 10, (int) scale * 10);
		textViewDesc.setLayoutParams(lprlswc1);
		textViewDesc.setMaxLines(2);
		textViewDesc.setEllipsize(TextUtils.TruncateAt.END);
		textViewDesc.setTextColor(getResources().getColor(R.color.white));
		textViewDesc.setText(textString);
		textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		relativeLayoutApp.addView(textViewDesc);

		// An impression is reported once for each ad row, as soon as the row is built.
		if(appnextAd != null)
			appnextApi.adImpression(appnextAd);

		appsContainer.addView(loadingLayout);

	}

	// returns the first id, starting at nextId, not yet used in the root layout
	private int nextViewId(int nextId) {

		// Rows attached earlier are part of rootLayout, so their ids also count as used, which
		// keeps ids unique across rows.
		while(rootLayout.findViewById(nextId) != null) {

			nextId++;

		}

	    return nextId;
	}

}
