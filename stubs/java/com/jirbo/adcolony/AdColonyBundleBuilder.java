// STAND-IN for the AdMob AdColony adapter, not the real library: written for this project from its callers.
package com.jirbo.adcolony;

/** STAND-IN for the AdMob AdColony adapter's AdColonyBundleBuilder (not served here). */
public class AdColonyBundleBuilder {
	/** The stand-in shows no pop-ups around its ads. */
	public static void setShowPrePopup(boolean show) {
	}

	public static void setShowPostPopup(boolean show) {
	}
}
