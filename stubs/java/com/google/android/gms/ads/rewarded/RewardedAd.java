// STAND-IN for AdMob (play-services-ads), not the real library: written for this project from its callers.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * STAND-IN for AdMob's RewardedAd (see com.google.android.gms.ads.MobileAds): an ad loads at once;
 * showing it logs "show rewarded <unit id>" under the tag "AdsStandIn", grants the reward at once and
 * then closes.
 */
public class RewardedAd {
	private final String mUnitId;
	private FullScreenContentCallback mCallback;

	private RewardedAd(String unitId) {
		mUnitId = unitId;
	}

	public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
		callback.onAdLoaded(new RewardedAd(adUnitId));
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) {
		mCallback = callback;
	}

	public void show(Activity activity, OnUserEarnedRewardListener listener) {
		Log.i("AdsStandIn", "show rewarded " + mUnitId);
		listener.onUserEarnedReward(new RewardItem() {
		});
		if (mCallback != null)
			mCallback.onAdDismissedFullScreenContent();
	}
}
