/*
 * Keeps one flag for the whole app: an activity resume sets it at once, and a pause schedules a
 * check on the main thread that clears it only if no resume has come in the meantime. Listeners
 * hear only the changes, with the activity that caused them. init must run with the Application
 * before get returns anything but null.
 */
package org.miralor.and.etc;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the app as a whole comes to the foreground or goes to the background.
 * Moving from one activity to another within the app is not a background: the background is
 * reported only when no activity is resumed shortly after a pause.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {
	/**
	 * A pause followed within half a second by another activity's resume counts as a switch
	 * between activities and not as a background.
	 */
	private static final long CHECK_DELAY = 500;
	private static Foreground instance;

	public interface Listener {
		public void onBecameForeground(Activity top);

		public void onBecameBackground(Activity top);
	}

	private final List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * mForeground starts false, so the first resume after launch reports foreground.
	 */
	private boolean mForeground = false, mPaused = true;
	private Runnable mCheck;

	public static void init(Application application) {
		if (instance == null) {
			instance = new Foreground();
			application.registerActivityLifecycleCallbacks(instance);
		}
	}

	public static Foreground get() {
		return instance;
	}

	public boolean isForeground() {
		return mForeground;
	}

	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		mPaused = false;
		boolean wasBackground = !mForeground;
		mForeground = true;
		// Cancelling the pending check means a quick switch between activities never reports
		// background.
		if (mCheck != null)
			mHandler.removeCallbacks(mCheck);
		if (wasBackground) {
			for (Listener listener : mListeners)
				listener.onBecameForeground(activity);
		}
	}

	@Override
	public void onActivityPaused(final Activity activity) {
		mPaused = true;
		if (mCheck != null)
			mHandler.removeCallbacks(mCheck);
		// Each new pause replaces the earlier check, so at most one check is pending at any time.
		mCheck = new Runnable() {
			@Override
			public void run() {
				// Both flags are read again when the check runs, because a resume may have come
				// during the delay.
				if (mForeground && mPaused) {
					mForeground = false;
					for (Listener listener : mListeners)
						listener.onBecameBackground(activity);
				}
			}
		};
		mHandler.postDelayed(mCheck, CHECK_DELAY);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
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
}
