// STAND-IN for AdMob (play-services-ads), not the real library: written for this project from its callers.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

/** STAND-IN for AdMob's RewardedAdLoadCallback (see RewardedAd). */
public abstract class RewardedAdLoadCallback {
	public void onAdLoaded(RewardedAd rewardedAd) {
	}

	public void onAdFailedToLoad(LoadAdError loadAdError) {
	}
}
