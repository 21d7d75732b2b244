/*
 * Tracks the most recently resumed activity through lifecycle callbacks that init registers on the
 * application; get returns null until init has run.
 */
package org.miralor.and.etc;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps the activity that is on top now (the last resumed one), for dialogs shown from outside an
 * activity.
 */
public class TopActivityManager implements Application.ActivityLifecycleCallbacks {
	private static TopActivityManager instance;
	private Activity mTopActivity;

	/** Marks the app's own screens. */
	public interface TopActivity {
	}

	/**
	 * Only the first call registers the callbacks, so repeated calls never add a second listener
	 * for the same events.
	 */
	public static void init(Application application) {
		if (instance == null) {
			instance = new TopActivityManager();
			application.registerActivityLifecycleCallbacks(instance);
		}
	}

	public static TopActivityManager get() {
		return instance;
	}

	public Activity getTopActivity() {
		return mTopActivity;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		mTopActivity = activity;
	}

	/**
	 * Clears only when the destroyed activity is the tracked one; pausing or stopping keeps it, so
	 * getTopActivity can return an activity that is no longer visible but not yet destroyed.
	 */
	@Override
	public void onActivityDestroyed(Activity activity) {
		if (mTopActivity == activity)
			mTopActivity = null;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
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
}
