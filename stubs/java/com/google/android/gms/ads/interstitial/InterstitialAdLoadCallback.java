// STAND-IN for AdMob (play-services-ads), not the real library: written for this project from its callers.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/** STAND-IN for AdMob's InterstitialAdLoadCallback (see InterstitialAd). */
public abstract class InterstitialAdLoadCallback {
	public void onAdLoaded(InterstitialAd interstitialAd) {
	}

	public void onAdFailedToLoad(LoadAdError loadAdError) {
	}
}
