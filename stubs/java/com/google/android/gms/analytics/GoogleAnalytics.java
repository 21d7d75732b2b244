// STAND-IN for Google Analytics (play-services-analytics), not the real library: written for this project from its callers.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.Collections;

/**
 * STAND-IN for Google Analytics (play-services-analytics is not served here): its Tracker logs each
 * hit under the tag "GoogleAnalytics"; with auto activity reports each started activity is sent
 * as a screen view.
 */
public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;
	private Tracker mTracker;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public Tracker newTracker(int configResId) {
		mTracker = new Tracker();
		return mTracker;
	}

	public void enableAutoActivityReports(Application application) {
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStarted(Activity activity) {
				if (mTracker != null) {
					mTracker.setScreenName(activity.getClass().getName());
					mTracker.send(Collections.singletonMap("&t", "screenview"));
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}
}
