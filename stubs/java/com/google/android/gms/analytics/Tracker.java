// STAND-IN for Google Analytics (play-services-analytics), not the real library: written for this project from its callers.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/** STAND-IN for Google Analytics' Tracker (see GoogleAnalytics): logs "send <screen> <hit>". */
public class Tracker {
	private String mScreenName;

	Tracker() {
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void send(Map<String, String> params) {
		Log.i("GoogleAnalytics", "send " + mScreenName + " " + new TreeMap<>(params));
	}
}
