// STAND-IN for AdMob (play-services-ads), not the real library: written for this project from its callers.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * STAND-IN for AdMob's MobileAds (play-services-ads is not served here): initialisation completes
 * at once.
 */
public class MobileAds {
	public static void initialize(Context context, OnInitializationCompleteListener listener) {
		listener.onInitializationComplete(new InitializationStatus() {
		});
	}
}
