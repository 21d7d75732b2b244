// STAND-IN for Google Analytics (play-services-analytics), not the real library: written for this project from its callers.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

/**
 * STAND-IN for Google Analytics (play-services-analytics is not served here): its Tracker logs each
 * hit under the tag "GoogleAnalytics".
 */
public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public Tracker newTracker(int configResId) {
		return new Tracker();
	}

	public void enableAutoActivityReports(Application application) {
	}
}
