// STAND-IN for AdMob (play-services-ads), not the real library: written for this project from its callers.
package com.google.android.gms.ads.rewarded;

/** STAND-IN for AdMob's RewardItem (see RewardedAd). */
public interface RewardItem {
}
