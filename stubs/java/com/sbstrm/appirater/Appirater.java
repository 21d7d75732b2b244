// STAND-IN for Appirater, not the real library: written for this project from its callers.
package com.sbstrm.appirater;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * STAND-IN for Appirater (not served by any registry here), written from its caller: rateApp opens
 * the app's store page.
 */
public class Appirater {
	public static void rateApp(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()))
					.addFlags(intent.getFlags()));
		}
	}
}
