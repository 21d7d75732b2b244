/*
 * Checks the data layer's rules on local data only. It covers answer hashing, how typed letters
 * and hints are encoded, finished questions and the keyword, free and offered flags, paging
 * bookkeeping, and how lists are sorted and filtered. Scanwords come from a small JSON fixture
 * parsed with Gson, and sets are fed in directly through storeSkanwordsSet or issuesListReceived,
 * as a reply would be. Each test starts after restartApp, and the last test restarts again to
 * check that the sorted lists and the last-played scanword are read back from storage.
 */
package org.miralor.and.datamanager;

import android.graphics.Point;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.miralor.and.datamanager.SkanwordsDataManager.TaskListDirrectionType;
import org.miralor.and.datamanager.SkanwordsDataManager.TaskListType;
import org.miralor.and.datamanager.SkanwordsDataManager.VisibilityListType;
import org.miralor.and.network.SkanwordsSetDataObject;
import org.miralor.and.scanwordgame.MiralorBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules of the data layer on local data. */
public class DataRulesTest extends DataTestBase {
	/**
	 * Fetched again after every restartApp, because the restart drops the MainDataManager that
	 * owns this manager.
	 */
	private SkanwordsDataManager mSkanwords;

	@Before
	public void setUp() throws Exception {
		restartApp();
		mSkanwords = MainDataManager.getInstance().getSkanwordsDataManager();
	}

	/** 3 x 2 grid: question cells in column 0, words ОН (row 0) and ДА (row 1), keyword on О and А. */
	private static String miralorJson(int id, boolean free, boolean offered) {
		// Answers exist only as hashes salted with the scanword id, so every word and mask letter
		// is hashed with the same id that goes into the JSON; hashing under any other id would
		// match nothing.
		String on = SkanwordsDataManager.md5Answer("ОН", id), da = SkanwordsDataManager.md5Answer("ДА", id);
		// m holds the four letter-cell hashes, each quoted as a JSON string. They are in mask
		// order: column 1 from top to bottom, then column 2.
		String[] m = new String[4];
		String[] letters = { "о", "д", "н", "а" };
		for (int i = 0; i < 4; i++)
			m[i] = "'" + SkanwordsDataManager.md5Answer(letters[i], id) + "'";
		// The mask is indexed [x][y]. Column 0 holds the two question cells marked 'false', and
		// columns 1 and 2 hold the letter hashes. The keyword cells (1,0) and (2,1) are the О of
		// ОН and the А of ДА.
		return "{id:" + id + ",setId:1,free:" + free + ",offered:" + offered + ",settings:{width:3,height:2},questions:["
				+ "{id:1,questionData:{x:0,y:0,questionValue:{textQuestion:true,original:'q1'}},answer:{x:1,y:0,length:2,hash:'" + on + "'},arrowData:{type:1}},"
				+ "{id:2,questionData:{x:0,y:1,questionValue:{textQuestion:false,url:'p.png',width:1,height:1}},answer:{x:1,y:1,length:2,hash:'" + da + "'},arrowData:{type:1}}],"
				+ "keyword:{cells:[{x:1,y:0,number:1},{x:2,y:1,number:2}]},"
				+ "mask:[['false','false'],[" + m[0] + "," + m[1] + "],[" + m[2] + "," + m[3] + "]]}";
	}

	private static void type(Miralor miralor, int x, int y, String letter, boolean hint) {
		// The grid size is fixed to the fixture's 3 x 2.
		miralor.setLetter(new MiralorBoard.Position(x, y), new Point(3, 2), letter, hint);
	}

	private static SkanwordsSetInfo info(int id, String date) {
		return new Gson().fromJson("{id:" + id + ",name:'" + date + "',date:'" + date + "',count:3}", SkanwordsSetInfo.class);
	}

	private void storeSet(SkanwordsSetInfo info, String... scanwords) {
		// Wraps the fixture strings into a one-set reply. Arrays.toString joins them as a JSON
		// array, which works because each string is a complete object.
		SkanwordsSetDataObject data = new Gson().fromJson("{sets:[{id:" + info.getId() + ",media_url:'http://127.0.0.1:18080/media/"
				+ info.getId() + ".zip',scanwords:" + Arrays.toString(scanwords) + "}]}", SkanwordsSetDataObject.class);
		mSkanwords.storeSkanwordsSet(data, info);
	}

	@Test
	public void answerHashAcceptsTheWordInAnyCaseAndRefusesAnotherWord() {
		// The fixed digest pins down the hashing and salting scheme: any change to how the word
		// and the id are combined breaks this line.
		assertEquals("224315990bfe89c332c4bea86bc1b53e", SkanwordsDataManager.md5Answer("кот", 5));
		assertEquals(SkanwordsDataManager.md5Answer("кот", 5), SkanwordsDataManager.md5Answer("КОТ", 5));
		// Case folding also covers Ё, and because the id is part of the hash, the same word under
		// id 6 gives a different value.
		assertEquals(SkanwordsDataManager.md5Answer("Ё", 5), SkanwordsDataManager.md5Answer("ё", 5));
		assertNotEquals(SkanwordsDataManager.md5Answer("кот", 5), SkanwordsDataManager.md5Answer("кит", 5));
		assertNotEquals(SkanwordsDataManager.md5Answer("кот", 5), SkanwordsDataManager.md5Answer("кот", 6));
	}

	@Test
	public void answersAndHintsAreStoredColumnByColumn() {
		Miralor miralor = new Gson().fromJson(miralorJson(11, true, false), Miralor.class);
		type(miralor, 2, 1, "а", false);
		type(miralor, 1, 0, "О", true);
		// Cell (x,y) maps to index x * 2 + y, column by column. Cell (1,0) gives index 2 and cell
		// (2,1) gives index 5, which yields six characters with О at 2 and А at 5. The lowercase а
		// comes back uppercase, and the hint at (1,0) puts a dot at index 2.
		assertEquals("  О  А", miralor.getAnswers());
		assertEquals("  .   ", miralor.getHints());
		// Typing a space clears the cell and also clears its hint mark.
		type(miralor, 1, 0, " ", false);
		assertEquals("     А", miralor.getAnswers());
		assertEquals("      ", miralor.getHints());
	}

	@Test
	public void finishedQuestionsKeywordAndNeighbours() {
		Miralor miralor = new Gson().fromJson(miralorJson(12, true, false), Miralor.class);
		type(miralor, 1, 0, "о", false);
		type(miralor, 2, 0, "н", false);
		type(miralor, 1, 1, "Д", false);
		// Row 1 reads ДО instead of ДА, so only ОН matches. That gives one finished question, the
		// scanword is not finished, and the keyword, which needs the А at (2,1), is not guessed.
		type(miralor, 2, 1, "О", false);
		miralor.calculateFinishedQuestions();
		miralor.checkKeyword();
		assertEquals(1, miralor.getFinishedQuestionsCount());
		assertFalse(miralor.isFinished());
		assertFalse(miralor.getKeyword().isGuessed());
		type(miralor, 2, 1, "А", false);
		miralor.calculateFinishedQuestions();
		miralor.checkKeyword();
		// Correcting (2,1) completes both words, and checkKeyword then marks the keyword guessed
		// and its second cell as persisting.
		assertTrue(miralor.isFinished());
		assertTrue(miralor.getKeyword().isGuessed() && miralor.getKeyword().getCells().get(1).isPersist());

		Miralor.Question first = miralor.getQuestions().get(0), second = miralor.getQuestions().get(1);
		// Next and previous follow the order of the questions and return null past either end.
		assertEquals(second, miralor.getNextToQuestion(first));
		assertEquals(first, miralor.getPreviousToQuestion(second));
		assertNull(miralor.getPreviousToQuestion(first));
		assertNull(miralor.getNextToQuestion(second));
		// The scanword was only parsed from JSON and nothing was downloaded for it, so hasFiles is
		// false.
		assertFalse(miralor.hasFiles());
	}

	@Test
	public void freeLockedAndOfferedScanwords() {
		// Scanword 21 is free, 22 is offered but not free, and 23 is neither; an id that was never
		// stored, 99, is reported as not free.
		storeSet(info(1, "2026-12-01"), miralorJson(21, true, false), miralorJson(22, false, true), miralorJson(23, false, false));
		assertTrue(mSkanwords.isMiralorFree(21));
		assertFalse(mSkanwords.isMiralorOffered(21));
		assertFalse(mSkanwords.isMiralorFree(22));
		assertTrue(mSkanwords.isMiralorOffered(22));
		assertFalse(mSkanwords.isMiralorFree(23) || mSkanwords.isMiralorOffered(23));
		assertFalse(mSkanwords.isMiralorFree(99));

		// Opening the offer makes only that scanword free; 23 stays locked.
		mSkanwords.openScanwordForOffer(22);
		assertTrue(mSkanwords.isMiralorFree(22));
		assertFalse(mSkanwords.isMiralorFree(23));
	}

	@Test
	public void pagingFollowsTheLastAnswerAndLocalDataHasNone() {
		// The page number and flags come from the reply. After this NEXT reply for page 1, the
		// current page is 1 and only isPageAvailable(true) holds.
		mSkanwords.issuesListReceived(TaskListType.ISSUE_TASKS, TaskListDirrectionType.NEXT_DIRRECTION,
				Arrays.asList(info(3, "2026-12-03")), 1, true, false, null, 0);
		assertEquals(1, mSkanwords.getCurrentPage(TaskListType.ISSUE_TASKS));
		assertTrue(mSkanwords.isPageAvailable(true));
		assertFalse(mSkanwords.isPageAvailable(false));

		// Switching the list to local data resets the current page to 0 and makes
		// isPageAvailable(true) false.
		mSkanwords.notifyLocalDataUsegae(TaskListType.ISSUE_TASKS, TaskListDirrectionType.CURRECT_DIRRECTION);
		assertFalse(mSkanwords.isPageAvailable(true));
		assertEquals(0, mSkanwords.getCurrentPage(TaskListType.ISSUE_TASKS));
	}

	@Test
	public void listsAreNewestFirstWithTomorrowOnTopAndFilteredByDownload() throws Exception {
		SkanwordsSetInfo tomorrow = new SkanwordsSetInfo(9, "19.12.2026");
		List<SkanwordsSetInfo> sets = new ArrayList<SkanwordsSetInfo>(
				Arrays.asList(info(2, "2026-12-02"), info(5, "2026-12-05"), info(4, "2026-12-04")));
		// The reply's sets arrive unordered as ids 2, 5 and 4. The tomorrow set is passed
		// separately, with a countdown of 3600.
		mSkanwords.issuesListReceived(TaskListType.ISSUE_TASKS, TaskListDirrectionType.TOP_DIRRECTION, sets, 0, false, false, tomorrow, 3600);
		// Only set 2 gets a stored scanword and a media directory, and it is the only reply set
		// expected in the downloaded view.
		storeSet(sets.get(0), miralorJson(31, true, false));
		SkanwordsDataManager.getSetMediaDir(2).mkdirs();

		// Tomorrow's set 9 comes first, then the sets from newest to oldest by date. Set 9 appears
		// in both filtered views.
		assertEquals(Arrays.asList(9, 5, 4, 2), ids(mSkanwords.getSortedSetsInfosList(TaskListType.ISSUE_TASKS)));
		assertEquals(Arrays.asList(9, 2), ids(mSkanwords.getSortedSetsInfosList(TaskListType.ISSUE_TASKS, VisibilityListType.DOWNLOADED_ISSUES)));
		assertEquals(Arrays.asList(9, 5, 4), ids(mSkanwords.getSortedSetsInfosList(TaskListType.ISSUE_TASKS, VisibilityListType.NOT_DOWNLOADED_ISSUES)));
		// The countdown started at 3600, so just after the call it still exceeds 3500.
		assertTrue(mSkanwords.timeTillTomorrowIssue() > 3500);

		Miralor stored = org.miralor.and.SmappsScanwords.getDatabaseHelper().getFullskanwordData(31);
		type(stored, 1, 0, "о", false);
		mSkanwords.saveMiralorState(stored, true);
		// Typing one letter and saving makes scanword 31 a started one. Once the started list is
		// switched to local data, it holds set 2 with one started and none solved out of its
		// single stored scanword.
		mSkanwords.notifyLocalDataUsegae(TaskListType.STARTED_TASKS, TaskListDirrectionType.TOP_DIRRECTION);
		assertEquals(Arrays.asList(2), ids(mSkanwords.getSortedSetsInfosList(TaskListType.STARTED_TASKS)));
		assertEquals("начато 1, решено 0 из 1", mSkanwords.getProgressOfSetInfo(sets.get(0), TaskListType.STARTED_TASKS).toString());

		restartApp();
		mSkanwords = MainDataManager.getInstance().getSkanwordsDataManager();
		assertEquals(Arrays.asList(9, 5, 4, 2), ids(mSkanwords.getSortedSetsInfosList(TaskListType.ISSUE_TASKS)));
		assertEquals(31, mSkanwords.getLastPlayedMiralor().getId());
	}

	private static List<Integer> ids(List<SkanwordsSetInfo> list) {
		List<Integer> ids = new ArrayList<Integer>();
		for (SkanwordsSetInfo info : list)
			ids.add(info.getId());
		return ids;
	}
}
