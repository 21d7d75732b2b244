/*
 * Drives the issue flow through real activities under Robolectric. The main menu's issues page
 * downloads and opens the newest issue, and the issue's scanword list then starts either the game
 * or the locked screen, which leads on into free play. Started activities are not launched by
 * themselves: the test reads each started intent from the shadow, builds the target activity
 * itself, and passes result codes back up the chain with receiveResult. The TutorialManager step
 * is checked along the way because downloading, opening and playing each move it forward.
 */
package org.miralor.and.menu;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.miralor.and.R;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.Miralor;
import org.miralor.and.datamanager.SkanwordsDataManager.TaskListType;
import org.miralor.and.etc.TutorialManager;
import org.miralor.and.menu.shopmenu.MenuShop;
import org.miralor.and.menu.skanwordsmenu.MenuSkanwords;
import org.miralor.and.menu.skanwordsmenu.SkanwordsTasksList;
import org.miralor.and.scanwordgame.MiralorBoard;
import org.miralor.and.scanwordgame.MiralorGameActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IssueTasksTest extends MenuTestBase {

	/** SkanwordsIssuesList's view type of a plain issue row. */
	private static final int ISSUE_ROW = 1;

	/**
	 * Set by openNewestIssue and used later to hand results back to the main menu.
	 */
	private MainMenuActivity menu;

	private ListView issuesList() {
		// The list sits in the page's visible inner fragment, so it is looked up again on each
		// call instead of being kept.
		MenuSkanwords page = (MenuSkanwords) menu.getSupportFragmentManager().findFragmentById(R.id.menu_content);
		return (ListView) page.getVisibleFragment().getView().findViewById(R.id.issues_list);
	}

	private int firstIssueRow() {
		// Returns -1 while the list has no adapter or no plain issue row, which is the condition
		// the waits poll on.
		ListAdapter adapter = issuesList().getAdapter();
		for (int p = 0; adapter != null && p < adapter.getCount(); p++)
			if (adapter.getItemViewType(p) == ISSUE_ROW)
				return p;
		return -1;
	}

	/** Downloads the newest issue by its button and opens it: the issue's scanword list. */
	private SkanwordsTasksList openNewestIssue() {
		menu = startMenu();
		waitFor("issues list", () -> firstIssueRow() >= 0);
		ListView list = issuesList();
		// The row's view is built straight from the adapter and its download button is clicked,
		// without the list being laid out.
		list.getAdapter().getView(firstIssueRow(), null, list).findViewById(R.id.downloadButton).performClick();
		// The end of the download is detected by the tutorial reaching TUTORIAL_ISSUE_DOWNLOADED.
		// After that the list and the row position are fetched again before the row is clicked.
		waitFor("download", () -> TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_ISSUE_DOWNLOADED);
		waitFor("downloaded row", () -> firstIssueRow() >= 0);

		list = issuesList();
		int row = firstIssueRow();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		// The item click starts the issue's scanword list for a result. The shadow hands back that
		// intent, which must carry the request code and the ISSUE_TASKS list type, and the
		// activity is built from it.
		ShadowActivity.IntentForResult open = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(MainMenuActivity.TASKS_REQUEST_CODE, open.requestCode);
		assertEquals(TaskListType.ISSUE_TASKS, open.intent.getSerializableExtra("LIST_TYPE"));
		return Robolectric.buildActivity(SkanwordsTasksList.class, open.intent).setup().get();
	}

	private static int firstRow(SkanwordsTasksList tasks, boolean free) {
		ListAdapter adapter = ((ListView) tasks.findViewById(R.id.tasks_list)).getAdapter();
		// Returns the first scanword whose free flag matches. If the issue has no such scanword,
		// the test fails with an AssertionError.
		for (int p = 0; p < adapter.getCount(); p++)
			if (MainDataManager.getInstance().getSkanwordsDataManager().isMiralorFree(((Miralor) adapter.getItem(p)).getId()) == free)
				return p;
		throw new AssertionError("no " + (free ? "free" : "locked") + " scanword in the issue");
	}

	private static void click(SkanwordsTasksList tasks, int p) {
		ListView list = (ListView) tasks.findViewById(R.id.tasks_list);
		list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
	}

	/** A free scanword opens the game (tutorial moves on), a locked one the locked screen. */
	@Test
	public void issueListOpensGameOrLockedScreen() {
		SkanwordsTasksList tasks = openNewestIssue();
		ListView list = (ListView) tasks.findViewById(R.id.tasks_list);
		// More than one row is needed because the test opens both a free and a locked scanword.
		assertTrue(list.getAdapter().getCount() > 1);

		int free = firstRow(tasks, true);
		click(tasks, free);
		ShadowActivity.IntentForResult game = shadowOf(tasks).getNextStartedActivityForResult();
		assertEquals(MiralorGameActivity.class.getName(), game.intent.getComponent().getClassName());
		assertEquals(((Miralor) list.getAdapter().getItem(free)).getId(), game.intent.getIntExtra("cross_id", -1));
		assertEquals(TutorialManager.TutorialStep.TUTORIAL_ISSUE_OPENED, TutorialManager.getInstance().currentTutorialStep());
		// Tutorial: the game takes the tutorial on and shows its first overlay.
		MiralorGameActivity play = Robolectric.buildActivity(MiralorGameActivity.class, game.intent).setup().get();
		assertEquals(TutorialManager.TutorialStep.TUTORIAL_MIRALOR_OPENED, TutorialManager.getInstance().currentTutorialStep());
		assertEquals(android.view.View.VISIBLE, play.findViewById(R.id.tutorialView).getVisibility());
		// a picked word: the small overlay tells to type its answer
		Miralor.Question question = MiralorGameActivity.sGetMiralorBoard().getCurrentMiralor().getQuestions().get(0);
		// Clicking the question cell selects its word, and idle lets the tutorial react before its
		// step and its small overlay text are read.
		play.cellClicked(new MiralorBoard.Position(question.getQuestionData().getX(), question.getQuestionData().getY()));
		idle();
		assertEquals(TutorialManager.TutorialStep.TUTORIAL_WORD_SELECTED, TutorialManager.getInstance().currentTutorialStep());
		assertEquals(play.getString(R.string.game_tutorial_type_answer), ((TextView) play.findViewById(R.id.tutorialTextSmall)).getText().toString());

		int locked = firstRow(tasks, false);
		click(tasks, locked);
		ShadowActivity.IntentForResult lockedScreen = shadowOf(tasks).getNextStartedActivityForResult();
		assertEquals(LockedTaskActivity.class.getName(), lockedScreen.intent.getComponent().getClassName());
		assertEquals(LockedTaskActivity.LOCKED_TASK_ACTIVITY_REQUEST_CODE, lockedScreen.requestCode);
		assertEquals(((Miralor) list.getAdapter().getItem(locked)).getId(), lockedScreen.intent.getIntExtra(LockedTaskActivity.EXTRA_TASK_ID, -1));

		// Result 556: the game found no files.
		shadowOf(tasks).receiveResult(game.intent, MainMenuActivity.RESULT_NO_FILES, null);
		// The issue list answers the no-files result with an alert dialog.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** Free play: "to the issues" and "premium" travel up to the main menu's pages. */
	@Test
	public void freePlayChoicesReachTheMainMenu() {
		SkanwordsTasksList tasks = openNewestIssue();
		Intent tasksIntent = tasks.getIntent();
		// Only the locked screen's intent is kept, and each loop pass builds fresh locked and
		// free-play activities from it.
		click(tasks, firstRow(tasks, false));
		Intent lockedIntent = shadowOf(tasks).getNextStartedActivity();
		// The menu is first moved to the hints page, so that landing on the shop or scanwords page
		// afterwards can only come from the returned result.
		menu.navigateToAppPage(MainMenuActivity.AppPage.PAGE_HINTS);

		// One pass for each free-play choice. Each choice finishes free play, the locked screen
		// and the issue list in turn before the menu shows its page.
		for (int choice : new int[] { R.id.toScanwordsButton, R.id.premiumButton }) {
			Activity locked = Robolectric.buildActivity(LockedTaskActivity.class, lockedIntent).setup().get();
			locked.findViewById(R.id.openButton).performClick();
			Intent freeIntent = shadowOf(locked).getNextStartedActivity();
			Activity free = Robolectric.buildActivity(FreePlayActivity.class, freeIntent).setup().get();
			free.findViewById(choice).performClick();
			assertTrue(free.isFinishing());

			// Results are relayed by hand: each activity's result code goes to its parent's
			// receiveResult, together with the intent that started it.
			shadowOf(locked).receiveResult(freeIntent, shadowOf(free).getResultCode(), null);
			assertTrue(locked.isFinishing());
			shadowOf(tasks).receiveResult(lockedIntent, shadowOf(locked).getResultCode(), null);
			assertTrue(tasks.isFinishing());
			shadowOf(menu).receiveResult(tasksIntent, shadowOf(tasks).getResultCode(), null);
			Class<?> page = choice == R.id.premiumButton ? MenuShop.class : MenuSkanwords.class;
			assertEquals(page, menu.getSupportFragmentManager().findFragmentById(R.id.menu_content).getClass());
			// Returning to the scanwords page loads its issues again, so the next pass waits for
			// them before it starts.
			if (page == MenuSkanwords.class)
				waitFor("issues of the reopened page", () -> firstIssueRow() >= 0);
		}
		// The title reflects the last pass, the premium choice, which left the shop page on
		// screen.
		assertEquals("Премиум-доступ", menu.getTitle().toString());
	}
}
