/*
 * Holds the tutorial step in memory after a lazy first read of key "step" from the tutorial
 * preferences, defaulting to TUTORIAL_START; setTutorialStep updates memory and preferences
 * together under the instance lock, then dispatches TUTORIAL_STATE_CHANGED outside that lock.
 */
package org.miralor.and.etc;

import android.content.SharedPreferences;

import com.telrolor.dispatcher.events.SimpleEvent;

import org.miralor.and.SmappsScanwords;
import org.miralor.and.datamanager.MainDataManager;

/**
 * The tutorial's current step, kept in the "tutorial" preferences; each change is dispatched as
 * TUTORIAL_STATE_CHANGED.
 */
public class TutorialManager {
	public static final String TUTORIAL_STATE_CHANGED = "TUTORIAL_STATE_CHANGED";
	private static TutorialManager instance;
	private TutorialStep mStep;

	/**
	 * Steps are stored by constant name, so a stored name that matches no constant makes valueOf
	 * throw IllegalArgumentException on the first read.
	 */
	public enum TutorialStep {
		TUTORIAL_START, TUTORIAL_ISSUE_DOWNLOADING, TUTORIAL_ISSUE_DOWNLOADED, TUTORIAL_ISSUE_OPENED,
		TUTORIAL_MIRALOR_OPENED, TUTORIAL_WORD_SELECTED, TUTORIAL_LETTER_ENTERED, TUTORIAL_LETTER_ENTERED_BY_HINT,
		TUTORIAL_WORD_ENTERED, TUTORIAL_CELL_FOR_HINT_SELECTED, TUTORIAL_MIRALOR_COMPLETE, TUTORIAL_COMPLETE
	}

	public static synchronized TutorialManager getInstance() {
		if (instance == null)
			instance = new TutorialManager();
		return instance;
	}

	private SharedPreferences prefs() {
		return SmappsScanwords.getAppSharedPreferences(MainDataManager.TUTORIAL_PREFERENCES_NAME);
	}

	public synchronized TutorialStep currentTutorialStep() {
		if (mStep == null)
			mStep = TutorialStep.valueOf(prefs().getString("step", TutorialStep.TUTORIAL_START.name()));
		return mStep;
	}

	public void setTutorialStep(TutorialStep step) {
		synchronized (this) {
			mStep = step;
			// commit writes synchronously, so the new step is saved before listeners receive the
			// event.
			prefs().edit().putString("step", step.name()).commit();
		}
		SmappsScanwords.getEventsDispatcher().dispatchEvent(new SimpleEvent(TUTORIAL_STATE_CHANGED));
	}
}
