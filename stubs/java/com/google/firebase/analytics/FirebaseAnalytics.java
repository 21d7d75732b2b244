// STAND-IN for Firebase Analytics, not the real library: written for this project from its callers.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * STAND-IN for Firebase Analytics (not served here): each event is logged as
 * "logEvent <name> <params>" under the tag "FirebaseAnalytics".
 */
public final class FirebaseAnalytics {
	private static FirebaseAnalytics sInstance;

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FirebaseAnalytics();
		}
		return sInstance;
	}

	public void logEvent(String name, Bundle params) {
		Log.i("FirebaseAnalytics", "logEvent " + name + " " + (params == null ? "{}" : params.getString("category")));
	}
}
