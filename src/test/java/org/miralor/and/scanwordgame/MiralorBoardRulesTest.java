/*
 * Drives MiralorBoard through typing, cursor moves, direction switching and erasing on a 3x3
 * puzzle built in code, then checks the cells, the cursor and the completion flags of the puzzle's
 * questions. squareMiralor writes the puzzle as JSON and parses it with Gson, and setUp builds a
 * fresh board from it before each test. The skip-guessed-letters option lives in the shared
 * MainDataManager options, so setUp saves it and forces it off, and tearDown puts it back.
 * Positions and getBoxes() take x (column) first, then y (row), and row 0 and column 0 hold the
 * clue cells.
 */
package org.miralor.and.scanwordgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.Miralor;
import org.miralor.and.datamanager.SkanwordsDataManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Board rules on a 3x3 word square (rows and columns КОТ, ОСА, ТАК; question cells in row 0 and
 * column 0) with one replacement: З is accepted for С in cell (2,2).
 */
@RunWith(RobolectricTestRunner.class)
public class MiralorBoardRulesTest {

	private static final int ID = 7001;
	private static final String[] ROWS = { "КОТ", "ОСА", "ТАК" };

	private MiralorBoard mBoard;
	private Miralor mMiralor;
	private boolean mSkipOption;

	/**
	 * Each clue sits in row 0 or column 0 and its answer starts at the next cell. The vertical
	 * clue for column i+1 reuses ROWS[i] because the square reads the same down as across.
	 */
	static Miralor squareMiralor(int id) {
		StringBuilder questions = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			questions.append(question(id, 10 + i, 0, i + 1, false, ROWS[i], 1)).append(',');
			questions.append(question(id, 20 + i, i + 1, 0, true, ROWS[i], 2)).append(i < 2 ? "," : "");
		}
		StringBuilder mask = new StringBuilder();
		for (int x = 0; x < 4; x++) {
			mask.append(x > 0 ? ",[" : "[");
			for (int y = 0; y < 4; y++) {
				// mask[x][y] is "false" for clue cells and otherwise the hash of the letter at
				// column x of row y. For example, x=2, y=2 takes ROWS[1] at index 1, С, which is
				// the cell the replacement covers.
				String cell = x == 0 || y == 0 ? "false" : SkanwordsDataManager.md5Answer(ROWS[y - 1].substring(x - 1, x), id);
				mask.append(y > 0 ? ",'" : "'").append(cell).append('\'');
			}
			mask.append(']');
		}
		String json = "{id:" + id + ",setId:1,free:true,settings:{width:4,height:4},questions:[" + questions
				+ "],replaces:[{cellX:2,cellY:2,letterSource:'з',letterTarget:'с'}],mask:[" + mask + "]}";
		// Gson's default lenient reading accepts the unquoted names and single-quoted strings.
		return new Gson().fromJson(json, Miralor.class);
	}

	private static String question(int id, int qid, int qx, int qy, boolean vertical, String word, int arrow) {
		return "{id:" + qid + ",questionData:{x:" + qx + ",y:" + qy + ",verticalOrientation:" + vertical
				+ ",questionValue:{textQuestion:true,original:'" + word + "?',formatted:'" + word + "?',width:1,height:1}},"
				+ "answer:{x:" + (vertical ? qx : 1) + ",y:" + (vertical ? 1 : qy) + ",length:3,hash:'"
				+ SkanwordsDataManager.md5Answer(word, id) + "'},arrowData:{type:" + arrow + "}}";
	}

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		mSkipOption = MainDataManager.getInstance(context).getOptions().isSkipGuessedLetters();
		MainDataManager.getInstance().getOptions().setSkipGuessedLetters(false);
		mMiralor = squareMiralor(ID);
		mBoard = new MiralorBoard(mMiralor, Configuration.ORIENTATION_PORTRAIT, context.getAssets());
	}

	@After
	public void tearDown() {
		MainDataManager.getInstance().getOptions().setSkipGuessedLetters(mSkipOption);
	}

	/**
	 * Sums what inputLetter returns for each letter, and the tests read the total as the number of
	 * words completed.
	 */
	private int type(String letters) {
		int completed = 0;
		for (int i = 0; i < letters.length(); i++) {
			completed += mBoard.inputLetter(letters.substring(i, i + 1), false);
		}
		return completed;
	}

	/**
	 * Searches the same Miralor the board was built from, so isComplete shows the board's state.
	 * Returns null if no question has the id.
	 */
	private Miralor.Question question(int id) {
		for (Miralor.Question q : mMiralor.getQuestions()) {
			if (q.getId() == id) {
				return q;
			}
		}
		return null;
	}

	@Test
	public void replacementLetterCompletesTheWord() {
		mBoard.setHighlightLetter(new MiralorBoard.Position(1, 2));
		assertEquals(11, mBoard.getHightlightQuestion().getId());

		// З goes into (2,2), which accepts it for С, and the cell then shows the target letter.
		assertEquals(1, type("ОЗА"));
		assertTrue(question(11).isComplete());
		assertEquals("С", mBoard.getBoxes()[2][2].getLatterResponse());

		// a wrong letter in a cell without a replacement keeps the word open
		mBoard.setHighlightLetter(new MiralorBoard.Position(0, 3));
		// О lands in (2,3), where А belongs. Т at (1,3) and К at (3,3) finish no column because
		// those columns are still empty in row 1.
		assertEquals(0, type("ТОК"));
		assertFalse(question(12).isComplete());
	}

	@Test
	public void skipGuessedLettersOptionSkipsSolvedCells() {
		// solve the middle column ОСА, then type into row КОТ crossing it at (2,1)
		mBoard.setHighlightLetter(new MiralorBoard.Position(2, 0));
		assertEquals(1, type("ОСА"));
		// cells take their solved state when drawn, as the game renders after every letter
		mBoard.drawMiralor(1f, false);

		mBoard.setHighlightLetter(new MiralorBoard.Position(0, 1));
		type("К");
		// With the option off, the cursor steps onto the solved (2,1) as usual.
		assertEquals(new MiralorBoard.Position(2, 1), mBoard.getHighlightLetter());

		MainDataManager.getInstance().getOptions().setSkipGuessedLetters(true);
		mBoard.setHighlightLetter(new MiralorBoard.Position(0, 1));
		// With the option on, picking the clue lands on (3,1), past (1,1), which holds К, and the
		// solved (2,1).
		assertEquals(new MiralorBoard.Position(3, 1), mBoard.getHighlightLetter());
		mBoard.setHighlightLetter(new MiralorBoard.Position(1, 1));
		type("К");
		assertEquals(new MiralorBoard.Position(3, 1), mBoard.getHighlightLetter());
	}

	@Test
	public void secondTapOnSharedCellSwitchesDirection() {
		MiralorBoard.Position shared = new MiralorBoard.Position(2, 2);
		mBoard.setHighlightLetter(shared);
		Miralor.Question first = mBoard.getHightlightQuestion();
		mBoard.setHighlightLetter(new MiralorBoard.Position(2, 2));
		Miralor.Question second = mBoard.getHightlightQuestion();

		// (2,2) lies in both the row and the column reading ОСА, so a repeat tap flips between
		// them and a third tap returns to the first.
		assertTrue(first.getQuestionData().isVerticalOrientation() != second.getQuestionData().isVerticalOrientation());
		mBoard.setHighlightLetter(new MiralorBoard.Position(2, 2));
		assertEquals(first, mBoard.getHightlightQuestion());
	}

	/** Right after the player picks a filled cell, erasing clears that cell itself (the walk back is the game test's). */
	@Test
	public void erasingAPickedFilledCellClearsIt() {
		mBoard.setHighlightLetter(new MiralorBoard.Position(0, 3));
		type("ТА");
		mBoard.setHighlightLetter(new MiralorBoard.Position(1, 3));
		// A null letter erases.
		mBoard.inputLetter(null, false);
		assertEquals(" ", mBoard.getBoxes()[1][3].getLatterResponse());
		assertEquals("А", mBoard.getBoxes()[2][3].getLatterResponse());
	}
}
