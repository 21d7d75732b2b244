// STAND-IN for AdMob (play-services-ads), not the real library: written for this project from its callers.
package com.google.android.gms.ads;

/** STAND-IN for AdMob's LoadAdError (see MobileAds); the stand-in's ads never fail to load. */
public class LoadAdError {
	public String getMessage() {
		return "no ad";
	}
}
