/*
 * Runs the app's data jobs end to end against the game server. Each test starts from a fresh
 * process state and a completed login, asks MainNetworkManager for issue lists, downloads or info,
 * and then checks what SkanwordsDataManager and MainDataManager report. Most tests then call
 * restartApp, which drops the singletons and reopens the database, so the final asserts show that
 * the state was read back from storage and not kept in memory. Helpers capture dispatched events,
 * turn completion callbacks into waits, and solve a scanword by matching letter hashes against its
 * mask.
 */
package org.miralor.and.datamanager;

import android.graphics.Point;

import com.telrolor.dispatcher.events.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.miralor.and.datamanager.SkanwordsDataManager.SkanwordsSetsUpdateEvent;
import org.miralor.and.datamanager.SkanwordsDataManager.TaskListDirrectionType;
import org.miralor.and.datamanager.SkanwordsDataManager.TaskListType;
import org.miralor.and.datamanager.SkanwordsDataManager.VisibilityListType;
import org.miralor.and.SmappsScanwords;
import org.miralor.and.network.MainNetworkManager;
import org.miralor.and.scanwordgame.MiralorBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The data side of the jobs: server stand-in, network manager, data managers, app restart. */
public class DataJobsTest extends DataTestBase {

	/**
	 * Runs before every test. restartApp first clears whatever the previous test left in memory;
	 * then an app-start login is requested, and the test does not begin until userLoggedIn reports
	 * true.
	 */
	@Before
	public void logIn() throws Exception {
		restartApp();
		MainNetworkManager.getInstance().requestLogin(UserUpdatesManager.LoginType.LOGGIN_APP_START, null);
		waitFor("login", () -> MainNetworkManager.getInstance().userLoggedIn());
	}

	/**
	 * Registers a listener that appends every dispatched event of this type to a synchronized
	 * list, because the events may be added from another thread than the one doing the asserts.
	 * The list is returned live, so events that arrive after this call still show up in it; the
	 * listener is never removed.
	 */
	private static List<Event> capture(String type) {
		final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
		SmappsScanwords.getEventsDispatcher().addListener(type, events::add);
		return events;
	}

	/** Types the right letter of each letter cell, found from the mask like the game's openAll. */
	private static void solveAll(Miralor m) {
		// The alphabet holds each lowercase Cyrillic letter once, and every letter is tried on
		// every cell. Because md5Answer ignores case, a cell whose mask holds the hash of one of
		// these letters gets that letter, and cells that match none, such as question cells, are
		// left untouched.
		String alphabet = "йцукенгшщзхъфывапролджэёячсмитьбю";
		// Point carries width in x and height in y, which is how setLetter takes the grid size.
		Point grid = new Point(m.getSettings().getWidth(), m.getSettings().getHeight());
		for (int x = 0; x < grid.x; x++)
			for (int y = 0; y < grid.y; y++)
				for (int k = 0; k < alphabet.length(); k++)
					if (SkanwordsDataManager.md5Answer(alphabet.substring(k, k + 1), m.getId()).equals(m.getMask()[x][y]))
						m.setLetter(new MiralorBoard.Position(x, y), grid, alphabet.substring(k, k + 1), false);
		// This runs once, after the whole grid is filled, so that isFinished and
		// getFinishedQuestionsCount reflect every letter typed.
		m.calculateFinishedQuestions();
	}

	private static SkanwordsDataManager skanwords() {
		return MainDataManager.getInstance().getSkanwordsDataManager();
	}

	/**
	 * Turns the asynchronous list request into a blocking step. result stays 0 until the
	 * completion block runs and then becomes 1 on success or -1 on failure. The wait ends on any
	 * non-zero value, and the assert fails the test unless that value is 1.
	 */
	private static void requestList(TaskListType type, TaskListDirrectionType dir) throws Exception {
		final AtomicInteger result = new AtomicInteger();
		MainNetworkManager.getInstance().requestIssuesListExecWithCompleteBlock(type, dir,
				success -> result.set(success ? 1 : -1), null);
		waitFor("issues list", () -> result.get() != 0);
		assertEquals(1, result.get());
	}

	/**
	 * Refreshes the top page and then takes the first set that is not yet downloaded. When a
	 * tomorrow set exists it heads even the not-downloaded view (DataRulesTest expects ids 9, 5, 4
	 * there, with tomorrow's 9 first), so index 1 is used instead of 0.
	 */
	private static SkanwordsSetInfo downloadNewestSet() throws Exception {
		requestList(TaskListType.ISSUE_TASKS, TaskListDirrectionType.TOP_DIRRECTION);
		SkanwordsSetInfo info = skanwords().getSortedSetsInfosList(TaskListType.ISSUE_TASKS,
				VisibilityListType.NOT_DOWNLOADED_ISSUES).get(skanwords().getTomorrowSet() != null ? 1 : 0);
		// Progress values come from the download callback, hence the copy-on-write list. 100 marks
		// completion and -1 marks failure, and the wait stops on either one.
		final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
		MainDataManager.getInstance().downloadSetWithId(null, info, progress::add);
		waitFor("download", () -> progress.contains(100) || progress.contains(-1));
		// The last value must be 100, and the loop requires every value to be strictly greater
		// than the one before, so a repeated or backward step fails and reports the whole
		// sequence.
		assertEquals(100, (int) progress.get(progress.size() - 1));
		for (int i = 1; i < progress.size(); i++)
			assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
		return info;
	}

	@Test
	public void issueTabsComeFromServerAndStayOverRestart() throws Exception {
		// The listener is registered before the request so that it catches the update event raised
		// while the reply is handled. events.get(0) expects at least one event to have arrived by
		// the time the completion block has run.
		List<Event> events = capture(MainDataManager.EVENT_SKANWORDS_SETS_INFOS_UPDATE);
		requestList(TaskListType.ISSUE_TASKS, TaskListDirrectionType.TOP_DIRRECTION);
		SkanwordsSetsUpdateEvent event = (SkanwordsSetsUpdateEvent) events.get(0);
		assertEquals(TaskListType.ISSUE_TASKS, event.getTaskListType());
		assertTrue(event.scrollToTop());
		List<SkanwordsSetInfo> issues = skanwords().getSortedSetsInfosList(TaskListType.ISSUE_TASKS);
		assertFalse(issues.isEmpty());
		assertNotNull(skanwords().getTomorrowSet());
		assertTrue(skanwords().timeTillTomorrowIssue() > 0);
		// Right after the top page, only isPageAvailable(true) holds. Moving to page 1 with NEXT
		// makes isPageAvailable(false) hold as well, and PREVIOUS brings the current page back to
		// 0.
		assertTrue(skanwords().isPageAvailable(true));
		assertFalse(skanwords().isPageAvailable(false));
		requestList(TaskListType.ISSUE_TASKS, TaskListDirrectionType.NEXT_DIRRECTION);
		assertEquals(1, skanwords().getCurrentPage(TaskListType.ISSUE_TASKS));
		assertTrue(skanwords().isPageAvailable(false));
		requestList(TaskListType.ISSUE_TASKS, TaskListDirrectionType.PREVIOUS_DIRRECTION);
		assertEquals(0, skanwords().getCurrentPage(TaskListType.ISSUE_TASKS));

		// The list read after the restart must equal the one taken before paging, element by
		// element and in the same order.
		restartApp();
		assertEquals(issues, skanwords().getSortedSetsInfosList(TaskListType.ISSUE_TASKS));
	}

	@Test
	public void downloadedIssueIsStoredAndShownDownloaded() throws Exception {
		SkanwordsSetInfo info = downloadNewestSet();
		// After the download, the set must move from the not-downloaded view to the downloaded
		// one. Every scanword must report its files, the media directory must not be empty, and no
		// archive file may remain.
		assertTrue(info.hasDownloadedFiles());
		assertTrue(skanwords().getSortedSetsInfosList(TaskListType.ISSUE_TASKS, VisibilityListType.DOWNLOADED_ISSUES).contains(info));
		assertFalse(skanwords().getSortedSetsInfosList(TaskListType.ISSUE_TASKS, VisibilityListType.NOT_DOWNLOADED_ISSUES).contains(info));
		for (Miralor miralor : skanwords().getMiralorsForSet(info.getId()))
			assertTrue(miralor.hasFiles());
		assertTrue(SkanwordsDataManager.getSetMediaDir(info.getId()).list().length > 0);
		assertFalse(SkanwordsDataManager.getSetArchiveFile(info.getId()).exists());

		// The downloaded flag has to be rebuilt from storage, not from the cached info object.
		restartApp();
		assertTrue(skanwords().getSetInfo(info.getId()).hasDownloadedFiles());
	}

	@Test
	public void openedIssueListsItsScanwordsWithProgress() throws Exception {
		SkanwordsSetInfo info = downloadNewestSet();
		List<Miralor> scanwords = skanwords().getMiralorsForSet(info.getId());
		assertEquals(info.getCount(), scanwords.size());
		// A freshly downloaded set counts none of its scanwords as solved; for a set of three the
		// text would read "решено 0 из 3".
		assertEquals("решено 0 из " + info.getCount(), skanwords().getProgressOfSetInfo(info, TaskListType.ISSUE_TASKS).toString());

		Miralor first = scanwords.get(0);
		solveAll(first);
		assertTrue(first.isFinished());
		assertEquals(first.getQuestions().size(), first.getFinishedQuestionsCount());
		// Saving the solved state is what moves the set's progress to one solved and puts the
		// scanword at the head of the finished list.
		skanwords().saveMiralorState(first, true);
		assertEquals("решено 1 из " + info.getCount(), skanwords().getProgressOfSetInfo(info, TaskListType.ISSUE_TASKS).toString());
		assertEquals(first.getId(), skanwords().getMiralorsForList(TaskListType.FINISHED_TASKS).get(0).getId());
		// A fully solved scanword is listed only as finished, so the started list stays empty.
		assertTrue(skanwords().getMiralorsForList(TaskListType.STARTED_TASKS).isEmpty());
	}

	@Test
	public void lettersAndHintsSurviveClosingTheGameAndRestart() throws Exception {
		Miralor miralor = skanwords().getMiralorsForSet(downloadNewestSet().getId()).get(0);
		Miralor.Answer answer = miralor.getQuestions().get(0).getAnswer();
		Point grid = new Point(miralor.getSettings().getWidth(), miralor.getSettings().getHeight());
		// An ordinary letter goes on the first cell of the first answer and a hint letter on cell
		// (0,0); both have to come back unchanged after the restart.
		miralor.setLetter(new MiralorBoard.Position(answer.getX(), answer.getY()), grid, "Ж", false);
		miralor.setLetter(new MiralorBoard.Position(0, 0), grid, "ы", true);
		miralor.setOpened(true);
		skanwords().saveMiralorState(miralor, true);

		restartApp();
		// Reads the scanword straight from the reopened database helper rather than through a
		// manager's list.
		Miralor restored = org.miralor.and.SmappsScanwords.getDatabaseHelper().getFullskanwordData(miralor.getId());
		assertEquals(miralor.getAnswers(), restored.getAnswers());
		assertEquals(miralor.getHints(), restored.getHints());
		assertTrue(restored.isOpened());
		// The last-played scanword and the started list are rebuilt from storage too, and the
		// half-filled scanword must head both.
		assertEquals(miralor.getId(), skanwords().getLastPlayedMiralor().getId());
		assertEquals(miralor.getId(), skanwords().getMiralorsForList(TaskListType.STARTED_TASKS).get(0).getId());
	}

	@Test
	public void shopNewsAndRatingComeFromServerAndStayOverRestart() throws Exception {
		List<Event> news = capture(MainDataManager.EVENT_NEWS_UPDATE);
		List<Event> rating = capture(MainDataManager.EVENT_RATING_UPDATE);
		final AtomicInteger result = new AtomicInteger();
		// Uses the same result-code wait as requestList. A single info request must deliver
		// exactly one news event and one rating event; the shop data it brings is checked only
		// after the restart.
		MainNetworkManager.getInstance().requestInfoWithCompleteBlock(7, null, success -> result.set(success ? 1 : -1));
		waitFor("info", () -> result.get() != 0);
		assertEquals(1, news.size());
		assertEquals(1, rating.size());
		int newsCount = MainDataManager.getInstance().getNewsDataManager().getNews().size();
		// Every freshly received news item counts as unread until markNewsRead is called.
		assertEquals(newsCount, MainDataManager.getInstance().getNewsDataManager().getNotReadNewsCount());
		MainDataManager.getInstance().getNewsDataManager().markNewsRead();

		restartApp();
		MainDataManager data = MainDataManager.getInstance();
		assertEquals(newsCount, data.getNewsDataManager().getNews().size());
		// The read marks, the news hash, the shop items and the rating must all come back from
		// storage after the restart.
		assertEquals(0, data.getNewsDataManager().getNotReadNewsCount());
		assertNotNull(data.getNewsDataManager().getNewsHash());
		assertFalse(data.getShopDataManager().getShopItemsOfType(ShopDataManager.ShopProductType.HINTS).isEmpty());
		assertNotNull(data.getShopDataManager().getDefaultShopItemOfType(ShopDataManager.ShopProductType.SUBSCRIPTION).getId());
		assertFalse(data.getRatingDataManager().getCommonRating().isEmpty());
	}
}
