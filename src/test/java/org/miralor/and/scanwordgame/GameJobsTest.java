/*
 * Plays a scanword from start to finish under Robolectric: it launches the app, waits for today's
 * issue, downloads it if needed, opens its task list and then the first free scanword in
 * MiralorGameActivity. Moves are made as a player makes them: board taps are touch events at a
 * cell's centre mapped through the board's image matrix, and letters are typed by clicking
 * keyboard buttons found by their text. Right answers come from the scanword's mask, by hashing
 * each letter of ALPHA with md5Answer and matching the stored cell value. openGameFromStart sets
 * mTasks, mTaskPosition and mIssueId, so openTask can reopen the same scanword and serverLists can
 * look up the same issue later in a test.
 */
package org.miralor.and.scanwordgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.Consumer;

import org.junit.Test;
import org.miralor.and.AppTestBase;
import org.miralor.and.R;
import org.miralor.and.SmappsScanwords;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.Miralor;
import org.miralor.and.datamanager.RatingDataManager;
import org.miralor.and.datamanager.SkanwordsDataManager;
import org.miralor.and.datamanager.SkanwordsDataManager.TaskListDirrectionType;
import org.miralor.and.datamanager.SkanwordsDataManager.TaskListType;
import org.miralor.and.datamanager.SkanwordsSetInfo;
import org.miralor.and.menu.MainMenuActivity;
import org.miralor.and.menu.skanwordsmenu.SkanwordsTasksList;
import org.miralor.and.network.MainNetworkManager;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Play and hints: from the launcher, an issue downloaded from the server stand-in,
 * its scanword list, into the game; taps on the board and presses on the game's keyboard.
 */
@Config(qualifiers = "w360dp-h640dp")
public class GameJobsTest extends AppTestBase {

	/**
	 * The task list activity the game was started from. openTask clicks its row again whenever the
	 * game must be reopened.
	 */
	private SkanwordsTasksList mTasks;
	/**
	 * The list position of the first free scanword. It starts at 0 because JUnit makes a new
	 * instance for each test.
	 */
	private int mTaskPosition;
	/**
	 * The id of the issue in play, which serverLists looks for in the server's listing.
	 */
	private int mIssueId;

	/** The launcher, today's issue downloaded, its list, then its first free scanword. */
	private ActivityController<MiralorGameActivity> openGameFromStart() throws Exception {
		ActivityController<MainMenuActivity> menu = launch(null);
		final SkanwordsDataManager data = MainDataManager.getInstance().getSkanwordsDataManager();
		waitFor("today's issue listed", () -> todaysIssue(data) != null);
		final SkanwordsSetInfo info = todaysIssue(data);
		mIssueId = info.getId();
		// Downloading is skipped when the files are already there. The progress callback is
		// ignored, and the wait is on the files themselves.
		if (!info.hasDownloadedFiles()) {
			MainDataManager.getInstance().downloadSetWithId(menu.get(), info, progress -> { });
			waitFor("issue downloaded", () -> info.hasDownloadedFiles());
		}

		Intent list = new Intent(menu.get(), SkanwordsTasksList.class)
				.putExtra("LIST_TYPE", TaskListType.ISSUE_TASKS).putExtra("ISSUE_ID", info.getId());
		mTasks = Robolectric.buildActivity(SkanwordsTasksList.class, list).setup().get();
		ListView tasks = (ListView) mTasks.findViewById(R.id.tasks_list);
		// Walks down from the stored position to the first scanword the data manager marks free;
		// the list must contain one.
		while (!data.isMiralorFree(((Miralor) tasks.getItemAtPosition(mTaskPosition)).getId())) {
			mTaskPosition++;
		}
		return openTask();
	}

	private static SkanwordsSetInfo todaysIssue(SkanwordsDataManager data) {
		for (SkanwordsSetInfo info : data.getSortedSetsInfosList(TaskListType.ISSUE_TASKS)) {
			if (info.isToday()) {
				return info;
			}
		}
		return null;
	}

	private ActivityController<MiralorGameActivity> openTask() {
		ListView tasks = (ListView) mTasks.findViewById(R.id.tasks_list);
		// Clicking the row must start MiralorGameActivity. Its intent is taken from the shadow and
		// built into a running game.
		shadowOf(tasks).performItemClick(mTaskPosition);
		Intent game = shadowOf(mTasks).getNextStartedActivity();
		assertEquals(MiralorGameActivity.class.getName(), game.getComponent().getClassName());
		ActivityController<MiralorGameActivity> controller = Robolectric.buildActivity(MiralorGameActivity.class, game).setup();
		// The game gets window focus, as a shown window would, before the looper is idled.
		controller.windowFocusChanged(true);
		idle();
		return controller;
	}

	/** Asks the server as the app does and waits for its answer. */
	private static void await(Consumer<MainNetworkManager.RequestCompletionBlock> request) {
		// done[0] takes the success flag, so a failed request leaves it false and waitFor keeps
		// polling.
		final boolean[] done = { false };
		request.accept(success -> done[0] = success);
		waitFor("server's answer", () -> done[0]);
	}

	/** Whether the server lists this test's issue on the tab. */
	private boolean serverLists(TaskListType type) {
		await(block -> MainNetworkManager.getInstance().requestIssuesListExecWithCompleteBlock(type, TaskListDirrectionType.TOP_DIRRECTION, block, null));
		for (SkanwordsSetInfo info : MainDataManager.getInstance().getSkanwordsDataManager().getSortedSetsInfosList(type)) {
			if (info.getId() == mIssueId) {
				return true;
			}
		}
		return false;
	}

	private static Miralor miralor() {
		return MiralorGameActivity.sGetMiralorBoard().getCurrentMiralor();
	}

	/** The right word, letter by letter from the scanword's mask, as the game's hints find it. */
	private static String answer(Miralor.Question q) {
		StringBuilder word = new StringBuilder();
		for (int i = 0; i < q.getAnswer().getLength(); i++) {
			boolean down = q.getQuestionData().isVerticalOrientation();
			String mask = miralor().getMask()[q.getAnswer().getX() + (down ? 0 : i)][q.getAnswer().getY() + (down ? i : 0)];
			for (char c : MiralorGameActivity.ALPHA.toCharArray()) {
				if (SkanwordsDataManager.md5Answer(String.valueOf(c), miralor().getId()).equals(mask)) {
					word.append(c);
					break;
				}
			}
		}
		// The word is upper-cased with SkanwordsDataManager.RU, because type finds keys by exact
		// text.
		return word.toString().toUpperCase(SkanwordsDataManager.RU);
	}

	private static void tapCell(Activity game, int x, int y) {
		MiralorImageView board = (MiralorImageView) game.findViewById(R.id.board);
		// A cell's side is the drawable's width divided by the board's width in cells. With a
		// 900-pixel drawable over 15 cells, each cell is 60 pixels, and cell (2,1) is tapped at
		// 150,90 before mapping.
		float cell = board.getDrawable().getIntrinsicWidth() / MiralorGameActivity.sGetMiralorBoard().getWidth();
		float[] point = { (x + 0.5f) * cell, (y + 0.5f) * cell };
		// mapPoints turns drawable coordinates into view coordinates through the board's current
		// image matrix, including any zoom or offset.
		board.getImageMatrix().mapPoints(point);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 40 ms apart, make a short tap.
		board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
		board.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, point[0], point[1], 0));
		idle();
	}

	private static void selectQuestion(Activity game, Miralor.Question q) {
		// Tapping the question's own cell selects that question.
		tapCell(game, q.getQuestionData().getX(), q.getQuestionData().getY());
	}

	/**
	 * Searches the view tree depth first for a Button whose text is exactly the given text, and
	 * returns null when none matches.
	 */
	private static Button key(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = key(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void type(Activity game, String letters) {
		View keyboard = game.findViewById(R.id.playKeyboard);
		for (int i = 0; i < letters.length(); i++) {
			key(keyboard, letters.substring(i, i + 1)).performClick();
		}
		idle();
	}

	private static String actionBarText(Activity game, int id) {
		return ((TextView) game.getActionBar().getCustomView().findViewById(id)).getText().toString();
	}

	/**
	 * Returns the first text question not yet complete, or null when none is left.
	 */
	private static Miralor.Question firstTextQuestion() {
		for (Miralor.Question q : miralor().getQuestions()) {
			if (q.getQuestionData().getQuestionValue().isTextQuestion() && !q.isComplete()) {
				return q;
			}
		}
		return null;
	}

	@Test
	public void playFromIssueListToFinish() throws Exception {
		// Turned off before the game opens; the erase loop below makes one delete per letter of
		// the word.
		MainDataManager.getInstance().getOptions().setSkipGuessedLetters(false);
		ActivityController<MiralorGameActivity> controller = openGameFromStart();
		MiralorGameActivity game = controller.get();
		assertNotNull(((MiralorImageView) game.findViewById(R.id.board)).getDrawable());

		// a picked question shows its text and the keyboard; a wrong word stays open
		Miralor.Question q = firstTextQuestion();
		selectQuestion(game, q);
		assertEquals(View.VISIBLE, game.findViewById(R.id.playKeyboard).getVisibility());
		assertEquals(q.getQuestionData().getQuestionValue().getOriginal(), ((TextView) game.findViewById(R.id.questionText)).getText().toString());
		String left = actionBarText(game, R.id.questions_count_label);
		String word = answer(q);
		// Only the first letter is wrong: Б replaces a leading А, and А replaces any other first
		// letter.
		type(game, (word.startsWith("А") ? "Б" : "А") + word.substring(1));
		assertFalse(q.isComplete());

		// erasing walks back to the word's start, then the right word completes it with its point
		Button delete = key(game.findViewById(R.id.playKeyboard), game.getString(R.string.game_key_delete));
		// As many deletes as the word has letters must bring the highlight back to the answer's
		// first cell.
		for (int i = 0; i < word.length(); i++) {
			delete.performClick();
		}
		assertEquals(new MiralorBoard.Position(q.getAnswer().getX(), q.getAnswer().getY()), MiralorGameActivity.sGetMiralorBoard().getHighlightLetter());
		type(game, word);
		assertTrue(q.isComplete());
		// The right word shows the one-point toast and lowers the remaining-questions count by
		// one.
		assertEquals("+1 очко", ShadowToast.getTextOfLatestToast());
		assertEquals(Integer.parseInt(left) - 1, Integer.parseInt(actionBarText(game, R.id.questions_count_label)));

		// next question button moves the selection on
		key(game.findViewById(R.id.playKeyboard), game.getString(R.string.game_question_next)).performClick();
		// The next-question key must move the highlight to the question getNextToQuestion gives.
		assertEquals(miralor().getNextToQuestion(q).getId(), MiralorGameActivity.sGetMiralorBoard().getHightlightQuestion().getId());

		// progress is kept on leaving and reopening, and reaches the server before its Started tab is asked
		game.finish();
		controller.pause().stop().destroy();
		// The progress must reach the server before the test asks for its Started tab, since the
		// issue has to appear in that listing.
		assertTrue(serverLists(TaskListType.STARTED_TASKS));
		controller = openTask();
		game = controller.get();
		// The reopened game holds new question objects, so the solved one is looked up by its id.
		assertTrue(findQuestion(q.getId()).isComplete());

		// the questions list marks the solved one and returns the picked one
		game.getActionBar().getCustomView().findViewById(R.id.questions_list_button).performClick();
		Intent listIntent = shadowOf(game).getNextStartedActivity();
		QuestionsActivity questions = Robolectric.buildActivity(QuestionsActivity.class, listIntent).setup().get();
		ListView questionsList = (ListView) questions.findViewById(R.id.questionsList);
		// The list rows follow the order of the questions, so the solved question's index is its
		// row.
		int solvedIndex = miralor().getQuestions().indexOf(findQuestion(q.getId()));
		View solvedRow = questionsList.getAdapter().getView(solvedIndex, null, questionsList);
		assertEquals(View.VISIBLE, solvedRow.findViewById(R.id.questionStateLabel).getVisibility());
		Miralor.Question picked = firstTextQuestion();
		shadowOf(questionsList).performItemClick(miralor().getQuestions().indexOf(picked));
		// The result is delivered between pause and resume, in the order the system delivers an
		// activity result.
		controller.pause();
		shadowOf(game).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(questions).getResultIntent());
		controller.resume();
		assertEquals(picked.getId(), MiralorGameActivity.sGetMiralorBoard().getHightlightQuestion().getId());

		// every word solved: the keyword bonus (when there is one) and then the finish screen
		boolean bonusShown = false;
		int hints = MainDataManager.getInstance().getUserData().getHints();
		for (Miralor.Question each : miralor().getQuestions()) {
			if (!each.isComplete()) {
				selectQuestion(game, each);
				type(game, answer(each));
				// After each word, the latest dialog is checked for a visible keyword label. When
				// it shows, the bonus is taken and the looper idled before the next word.
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				View keyword = dialog == null ? null : dialog.findViewById(R.id.keywordLabel);
				if (keyword != null && dialog.isShowing() && keyword.getVisibility() == View.VISIBLE) {
					bonusShown = true;
					dialog.findViewById(R.id.takeButton).performClick();
					idle();
				}
			}
		}
		// The bonus must appear exactly when the scanword has a keyword.
		assertEquals(miralor().getKeyword() != null, bonusShown);
		int words = miralor().getQuestions().size();
		// Hints rise only through the keyword bonus: 7 before gives 8 with a bonus and stays 7
		// without.
		assertEquals(hints + (bonusShown ? 1 : 0), MainDataManager.getInstance().getUserData().getHints());
		Intent finishIntent = shadowOf(game).getNextStartedActivity();
		assertEquals(GameFinishActivity.class.getName(), finishIntent.getComponent().getClassName());
		GameFinishActivity finish = Robolectric.buildActivity(GameFinishActivity.class, finishIntent).setup().get();
		finish.findViewById(R.id.nextScanwordButton).performClick();
		assertEquals(GameFinishActivity.RESULT_NEXT_SCANWORD, shadowOf(finish).getResultCode());
		// The finish screen's next-scanword result is handed back to the game, which must finish
		// with that same result code.
		shadowOf(game).receiveResult(finishIntent, shadowOf(finish).getResultCode(), null);
		assertTrue(game.isFinishing());
		assertEquals(GameFinishActivity.RESULT_NEXT_SCANWORD, shadowOf(game).getResultCode());
		controller.pause().stop().destroy();
		assertTrue(MainDataManager.getInstance().getSkanwordsDataManager().getMiralorsForList(TaskListType.FINISHED_TASKS).size() > 0);

		// the server counts it solved, with a point per word as the finish screen said
		assertTrue(serverLists(TaskListType.FINISHED_TASKS));
		// The info request fills the rating data read below.
		await(block -> MainNetworkManager.getInstance().requestInfo(4, block));
		String me = "guest-" + MainNetworkManager.getInstance().getUserAuth().getUserId();
		String score = null;
		for (RatingDataManager.UsersRating row : MainDataManager.getInstance().getRatingDataManager().getCommonRating()) {
			if (row.getSocialUser().getUserId().equals(me)) {
				score = row.getUserScore();
			}
		}
		// The guest's common-rating score must equal the number of words, one point per word.
		assertEquals(String.valueOf(words), score);
	}

	private static Miralor.Question findQuestion(int id) {
		for (Miralor.Question each : miralor().getQuestions()) {
			if (each.getId() == id) {
				return each;
			}
		}
		return null;
	}

	@Test
	public void hintOpensLetterAndNoHintsOpensMiniShop() throws Exception {
		MiralorGameActivity game = openGameFromStart().get();
		Miralor.Question q = firstTextQuestion();
		selectQuestion(game, q);
		int hints = MainDataManager.getInstance().getUserData().getHints();
		// The test needs at least one hint to spend.
		assertTrue(hints > 0);

		View hintButton = game.getActionBar().getCustomView().findViewById(R.id.use_hint_button);
		// a long press shows the label and spends no hint on release
		long down = SystemClock.uptimeMillis();
		// Down, then looper time past the long-press timeout, then up: a long press, which must
		// spend no hint.
		hintButton.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		hintButton.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		idle();
		assertEquals(hints, MainDataManager.getInstance().getUserData().getHints());

		hintButton.performClick();
		assertEquals(hints - 1, MainDataManager.getInstance().getUserData().getHints());
		assertEquals("" + (hints - 1), actionBarText(game, R.id.hints_count_label));
		// A spent hint opens the first letter of the answer in the word's first cell.
		assertEquals(answer(q).substring(0, 1), MiralorGameActivity.sGetMiralorBoard().getBoxes()[q.getAnswer().getX()][q.getAnswer().getY()].getLatterResponse());

		// without hints the mini shop opens
		MainDataManager.getInstance().addUserHints(-(hints - 1));
		// With hint offers off, pressing hint with no hints opens the mini shop.
		SmappsScanwords.getAppSharedPreferencesEditor("GENERAL_PREFERENCES_NAME").putBoolean("show_hints_offers", false).commit();
		hintButton.performClick();
		AlertDialog shop = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(shop.findViewById(R.id.miniShopList));
		shop.dismiss();

		// with video offers on, the next letter opens for a video and costs no hint
		SmappsScanwords.getAppSharedPreferencesEditor("GENERAL_PREFERENCES_NAME").putBoolean("show_hints_offers", true).commit();
		// The highlighted cell is read before the press, because opening its letter may move the
		// highlight.
		MiralorBoard.Position cell = MiralorGameActivity.sGetMiralorBoard().getHighlightLetter();
		hintButton.performClick();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer != shop);
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Accepting the video offer opens that cell's letter while the count stays at 0.
		assertTrue(MiralorGameActivity.sGetMiralorBoard().getBoxes()[cell.across][cell.down].isHintOpen());
		assertEquals(0, MainDataManager.getInstance().getUserData().getHints());

		// that letter adds no hint on the server: after a sync the count is the server's, one hint used
		await(block -> MainNetworkManager.getInstance().requestSync(block));
		// After a sync the count is the server's, 1 less than at the start, so the video letter
		// added nothing on the server.
		assertEquals(hints - 1, MainDataManager.getInstance().getUserData().getHints());
	}
}
