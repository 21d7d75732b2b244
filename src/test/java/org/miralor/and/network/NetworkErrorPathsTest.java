/*
 * Checks how MainNetworkManager and MainDataManager behave when a request cannot succeed: the
 * server address unreachable, an issue archive that GameServer serves broken, and no network, or
 * only mobile data while the Wi-Fi-only option is on. Requests complete through NetworkTestBase's
 * Result, whose await polls until complete has been called and returns the success flag. Each case
 * asserts that the completion reports failure and that nothing is left behind, neither a login nor
 * a downloaded archive.
 */
package org.miralor.and.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.miralor.and.R;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.SkanwordsDataManager;
import org.miralor.and.datamanager.SkanwordsDataManager.TaskListDirrectionType;
import org.miralor.and.datamanager.SkanwordsDataManager.TaskListType;
import org.miralor.and.datamanager.SkanwordsSetInfo;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Failures: the server down, a broken archive, no connection. */
public class NetworkErrorPathsTest extends NetworkTestBase {

	@Test
	public void serverDownFailsRequests() throws Exception {
		final MainNetworkManager network = MainNetworkManager.getInstance();
		// nothing listens on port 9: the server can't be reached
		Field serverUrl = MainNetworkManager.class.getDeclaredField("mServerUrl");
		serverUrl.setAccessible(true);
		serverUrl.set(network, "http://127.0.0.1:9/");
		final Result result = new Result();
		// The config request must complete with false and must not log the user in.
		network.requestConfigExecWithCompleteBlock(result);
		assertFalse(result.await());
		assertFalse(network.userLoggedIn());
		// With the server unreachable, miralorSetGet returns null when given null and an empty
		// list.
		assertNull(network.miralorSetGet(null, new ArrayList<Map<String, Integer>>()));
	}

	@Test
	public void brokenArchiveReportsError() throws Exception {
		final SkanwordsSetInfo info = NetworkJobsTest.firstIssue();
		// GameServer serves this issue's archive broken until the finally block restores it, so
		// later tests get the archive whole.
		GameServer.setBrokenMedia(info.getId(), true);
		try {
			final List<Integer> progress = NetworkJobsTest.download(info);
			// download stops waiting at 100 or -1, and the last value reported must be -1, the
			// failure mark.
			assertEquals(-1, (int) progress.get(progress.size() - 1));
		} finally {
			GameServer.setBrokenMedia(info.getId(), false);
		}
		// A failed download keeps no files and no archive on disk.
		assertFalse(info.hasDownloadedFiles());
		assertFalse(SkanwordsDataManager.getSetArchiveFile(info.getId()).exists());
	}

	@Test
	public void noConnectionShowsDialogAndSendsNothing() throws Exception {
		final ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is no connection at all.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// A plain activity is passed so the manager has a context in which to show its dialog.
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final MainNetworkManager network = MainNetworkManager.getInstance();
		final Result result = new Result();
		network.requestIssuesListExecWithCompleteBlock(TaskListType.ISSUE_TASKS, TaskListDirrectionType.TOP_DIRRECTION,
				result, activity);
		assertFalse(result.await());
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The dialog's message must be the no-connection string resource.
		assertEquals(activity.getString(R.string.no_connection_message), shadowOf(dialog).getMessage());
		assertFalse(network.userLoggedIn());

		// with "only Wi-Fi" on, mobile data is no connection; Wi-Fi is
		MainDataManager.getInstance().getOptions().setOnlyWifi(true);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// Mobile data reports connected, yet with Wi-Fi-only on it must count as no connection.
		assertFalse(network.hasNetworkConnection());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(network.hasNetworkConnection());
	}
}
