// STAND-IN for AdMob (play-services-ads), not the real library: written for this project from its callers.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * STAND-IN for AdMob's RewardedAd (see com.google.android.gms.ads.MobileAds): an ad loads at once;
 * showing it logs "show rewarded <unit id>" under the tag "AdsStandIn" and grants the reward at once.
 */
public class RewardedAd {
	private final String mUnitId;

	private RewardedAd(String unitId) {
		mUnitId = unitId;
	}

	public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
		callback.onAdLoaded(new RewardedAd(adUnitId));
	}

	public void show(Activity activity, OnUserEarnedRewardListener listener) {
		Log.i("AdsStandIn", "show rewarded " + mUnitId);
		listener.onUserEarnedReward(new RewardItem() {
		});
	}
}
