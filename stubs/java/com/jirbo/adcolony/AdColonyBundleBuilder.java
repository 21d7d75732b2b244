// STAND-IN for the AdMob AdColony adapter, not the real library: written for this project from its callers.
package com.jirbo.adcolony;

/** STAND-IN for the AdMob AdColony adapter's AdColonyBundleBuilder (not served here). */
public class AdColonyBundleBuilder {
	private static boolean sShowPrePopup;
	private static boolean sShowPostPopup;

	public static void setShowPrePopup(boolean show) {
		sShowPrePopup = show;
	}

	public static void setShowPostPopup(boolean show) {
		sShowPostPopup = show;
	}
}
