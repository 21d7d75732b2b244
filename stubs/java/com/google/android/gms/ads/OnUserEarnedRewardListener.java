// STAND-IN for AdMob (play-services-ads), not the real library: written for this project from its callers.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

/** STAND-IN for AdMob's OnUserEarnedRewardListener (see MobileAds). */
public interface OnUserEarnedRewardListener {
	void onUserEarnedReward(RewardItem rewardItem);
}
