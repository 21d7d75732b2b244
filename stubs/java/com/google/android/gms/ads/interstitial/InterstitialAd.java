// STAND-IN for AdMob (play-services-ads), not the real library: written for this project from its callers.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

/**
 * STAND-IN for AdMob's InterstitialAd (see com.google.android.gms.ads.MobileAds): an ad loads at
 * once; showing it only logs "show interstitial <unit id>" under the tag "AdsStandIn".
 */
public class InterstitialAd {
	private final String mUnitId;

	private InterstitialAd(String unitId) {
		mUnitId = unitId;
	}

	public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
		callback.onAdLoaded(new InterstitialAd(adUnitId));
	}

	public void show(Activity activity) {
		Log.i("AdsStandIn", "show interstitial " + mUnitId);
	}
}
