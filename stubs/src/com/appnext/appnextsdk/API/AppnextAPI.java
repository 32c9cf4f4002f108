/*
 * Stand-in for the Appnext ad SDK's native-ads API (an ad service, not rebuilt). loadAds answers
 * on the main thread with the ads queued by queueAd (at most the request's count), or with
 * onError when none are queued. Clicks and impressions are recorded for tests to read.
 */
package com.appnext.appnextsdk.API;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AppnextAPI {

	public interface AppnextAdListener {
		void onAdsLoaded(ArrayList<AppnextAd> ads);

		void onError(String error);
	}

	public static final List<AppnextAd> queuedAds = new ArrayList<AppnextAd>();
	public static final List<AppnextAd> clicks = new ArrayList<AppnextAd>();
	public static final List<AppnextAd> impressions = new ArrayList<AppnextAd>();

	private AppnextAdListener listener;

	public AppnextAPI(Context context, String placementId) {
	}

	public void setAdListener(AppnextAdListener listener) {
		this.listener = listener;
	}

	/**
	 * Answers from queuedAds instead of the ad network; the queue is not drained, so every load
	 * gets the same first ads.
	 */
	public void loadAds(final AppnextAdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener == null)
					return;
				if (queuedAds.isEmpty()) {
					listener.onError("No ads");
				} else {
					int count = Math.min(request.getCount(), queuedAds.size());
					listener.onAdsLoaded(new ArrayList<AppnextAd>(queuedAds.subList(0, count)));
				}
			}
		});
	}

	/**
	 * Only records the click; the SDK also opens the ad.
	 */
	public void adClicked(AppnextAd ad) {
		clicks.add(ad);
	}

	public void adImpression(AppnextAd ad) {
		impressions.add(ad);
	}

	public void finish() {
		listener = null;
	}
}
