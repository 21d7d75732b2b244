// STAND-IN for AdMob (play-services-ads), not the real library: written for this project from its callers.
package com.google.android.gms.ads.initialization;

/** STAND-IN for AdMob's OnInitializationCompleteListener (see com.google.android.gms.ads.MobileAds). */
public interface OnInitializationCompleteListener {
	void onInitializationComplete(InitializationStatus initializationStatus);
}
