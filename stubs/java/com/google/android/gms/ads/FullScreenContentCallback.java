// STAND-IN for AdMob (play-services-ads), not the real library: written for this project from its callers.
package com.google.android.gms.ads;

/** STAND-IN for AdMob's FullScreenContentCallback (see MobileAds): told when a shown ad is closed. */
public abstract class FullScreenContentCallback {
	public void onAdDismissedFullScreenContent() {
	}
}
