/*
 * Runs the app's network jobs against GameServer: the launcher's guest login and the version
 * dialogs shown from the config, and a sync that sends pending hint and bonus updates and takes
 * back the server's user. It also holds helpers that list issues and download one, which
 * NetworkErrorPathsTest calls too. Dialogs are found among Robolectric's shown dialogs by matching
 * the message text stored in MainDataManager's versions. GameServer.setVersions changes what the
 * config reports, and the test puts back 0 and 104 in a finally block.
 */
package org.miralor.and.network;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.SkanwordsDataManager;
import org.miralor.and.datamanager.SkanwordsDataManager.TaskListDirrectionType;
import org.miralor.and.datamanager.SkanwordsDataManager.TaskListType;
import org.miralor.and.datamanager.SkanwordsSetInfo;
import org.miralor.and.datamanager.UserUpdatesManager;
import org.miralor.and.menu.MainMenuActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The network jobs, each from the app's start or its real managers against the stand-in. */
public class NetworkJobsTest extends NetworkTestBase {

	/**
	 * The start: the launcher logs in as a guest and its first session's config shows the versions'
	 * dialog; the lock shows at each config, the same versions as stored (a restart) included, on the
	 * menu made anew.
	 */
	@Test
	public void startLogsInAndConfigShowsVersionDialogs() throws Exception {
		ActivityController<MainMenuActivity> menu = startLauncher();
		final MainNetworkManager network = MainNetworkManager.getInstance();
		// A guest login gives a user id and a non-empty name but no authorisation.
		assertNotNull(network.getUserAuth().getUserId());
		assertFalse(network.isUserAuthorised());
		assertFalse(network.getUserName().isEmpty());

		waitFor("inform dialog", () -> versionDialog(false) != null);
		final AlertDialog inform = versionDialog(false);
		// The inform dialog from the first config can be cancelled.
		assertTrue(shadowOf(inform).isCancelable());

		// With both server versions at 104 the next config carries the lock, which must not be
		// cancellable, and the inform dialog must be gone by then.
		GameServer.setVersions(104, 104);
		try {
			backgroundAndReturn(menu, null);
			waitFor("lock dialog", () -> versionDialog(true) != null);
			assertFalse(shadowOf(versionDialog(true)).isCancelable());
			assertFalse(inform.isShowing());

			versionDialog(true).dismiss();
			// After the dismissed lock and a recreate, the next config must show the lock again
			// even though the stored versions did not change.
			menu.recreate();
			backgroundAndReturn(menu, null);
			waitFor("lock dialog again", () -> versionDialog(true) != null);
			// The dialog's context wraps the activity, so it is unwrapped and must be the
			// recreated menu, not the destroyed one.
			assertSame("on the live menu", menu.get(), ((ContextWrapper) versionDialog(true).getContext()).getBaseContext());
		} finally {
			GameServer.setVersions(0, 104);
		}
	}

	/** Sync: hints used past zero and a keyword bonus in one sync; the server's user comes back. */
	@Test
	public void syncSendsUpdatesAndAppliesUser() throws Exception {
		final MainNetworkManager network = MainNetworkManager.getInstance();
		assertTrue(sync());
		final int hints = MainDataManager.getInstance().getUserData().getHints();
		// usedHint gets one more than the held count, so with 5 hints it is passed 6. After the
		// next sync the count must be 0 and no hint delta may be pending.
		UserUpdatesManager.getInstance().usedHint(hints + 1);
		UserUpdatesManager.getInstance().bonusRecieved(false, false, false);
		assertTrue(sync());
		assertEquals(0, MainDataManager.getInstance().getUserData().getHints());
		assertEquals(0, UserUpdatesManager.getInstance().getPendingHintsDelta());
		// A third sync must leave the count at 0, the server's value.
		assertTrue(sync());
		assertEquals("the server kept the count", 0, MainDataManager.getInstance().getUserData().getHints());
		assertTrue(network.userLoggedIn());
	}

	/** The showing dialog with the stored lock or inform text, or null. */
	private static AlertDialog versionDialog(boolean lock) {
		// Before any config has arrived there are no versions, and the method returns null.
		final ConfigObject.Versions versions = MainDataManager.getInstance().getVersions();
		if (versions == null)
			return null;
		final String text = (lock ? versions.getLock() : versions.getInform()).getText();
		// Only showing AlertDialogs whose message equals the stored lock or inform text match, and
		// the first match is returned.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && dialog.isShowing() && text.equals(shadowOf((AlertDialog) dialog).getMessage()))
				return (AlertDialog) dialog;
		return null;
	}

	static boolean requestList(TaskListType type, TaskListDirrectionType direction) throws Exception {
		final Result result = new Result();
		// A null activity is passed, so the request has no context in which to show a dialog.
		MainNetworkManager.getInstance().requestIssuesListExecWithCompleteBlock(type, direction, result, null);
		return result.await();
	}

	static SkanwordsSetInfo firstIssue() throws Exception {
		assertTrue(requestList(TaskListType.ISSUE_TASKS, TaskListDirrectionType.TOP_DIRRECTION));
		final SkanwordsDataManager data = MainDataManager.getInstance().getSkanwordsDataManager();
		// Returns the first issue in sorted order that is not tomorrow's set; with no such issue
		// it throws an AssertionError.
		for (SkanwordsSetInfo info : data.getSortedSetsInfosList(TaskListType.ISSUE_TASKS))
			if (!info.equals(data.getTomorrowSet()))
				return info;
		throw new AssertionError("no issue");
	}

	/** Downloads through MainDataManager as the issue row does; returns the progress reported. */
	static List<Integer> download(SkanwordsSetInfo info) throws Exception {
		// The list allows concurrent access because the progress callback and the polling waitFor
		// may run on different threads.
		final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
		MainDataManager.getInstance().downloadSetWithId(null, info, p -> progress.add(p));
		waitFor("download end", () -> progress.contains(100) || progress.contains(-1));
		return progress;
	}

	private static boolean sync() throws Exception {
		final Result result = new Result();
		MainNetworkManager.getInstance().requestSync(result);
		return result.await();
	}
}
