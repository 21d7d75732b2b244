/*
 * Helpers for the account tests: downloadIssue waits for the issue list, downloads its first set
 * and picks a scanword by its free or offered state; openGame builds the game screen for a
 * scanword id; logged searches captured log lines. The waits run the main looper through waitFor,
 * so these are called on the test thread once the menu is up.
 */
package org.miralor.and.accounts;

import android.content.Intent;

import org.miralor.and.AppTestBase;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.Miralor;
import org.miralor.and.datamanager.SkanwordsDataManager;
import org.miralor.and.datamanager.SkanwordsSetInfo;
import org.miralor.and.menu.MainMenuActivity;
import org.miralor.and.scanwordgame.MiralorGameActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The accounts' tests start the app from its launcher and go on to an issue and a scanword. */
public abstract class AccountsTestBase extends AppTestBase {

	/** Downloads the newest issue; its first scanword that is free (or locked and offered). */
	protected static Miralor downloadIssue(MainMenuActivity menu, boolean free) {
		SkanwordsDataManager data = MainDataManager.getInstance().getSkanwordsDataManager();
		// The list is awaited first, since get(0) below would fail on an empty list.
		waitFor("issues", () -> !data.getSetsInfos().isEmpty());
		SkanwordsSetInfo info = data.getSetsInfos().get(0);
		// A one-element array lets the lambda store the progress it hears; the download counts as
		// done only at exactly 100.
		final int[] progress = { 0 };
		MainDataManager.getInstance().downloadSetWithId(menu, info, p -> progress[0] = p);
		waitFor("download", () -> progress[0] == 100);
		for (Miralor m : data.getMiralorsForSet(info.getId()))
			if (data.isMiralorFree(m.getId()) == free && (free || data.isMiralorOffered(m.getId())))
				return m;
		// Null when no scanword of the set matches, for example asking for a locked one when none
		// is offered.
		return null;
	}

	protected static ActivityController<MiralorGameActivity> openGame(MainMenuActivity menu, int id) {
		Intent game = new Intent(Intent.ACTION_EDIT, null, menu, MiralorGameActivity.class).putExtra("cross_id", id);
		return Robolectric.buildActivity(MiralorGameActivity.class, game).setup();
	}

	protected static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(text))
				return true;
		return false;
	}
}
