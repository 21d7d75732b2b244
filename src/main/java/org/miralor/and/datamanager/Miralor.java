/*
 * Holds one scanword's server data and the player's progress on it, and judges that progress.
 * Letters live in one string indexed column by column, which setLetter writes and getAnswers pads.
 * letterAt reads a cell through the replacement rules. isQuestionSolved and checkKeyword hash what
 * letterAt returns, together with the scanword id, and compare the result with the server's answer
 * hashes and mask. calculateFinishedQuestions and checkKeyword must run after the answers change
 * for the complete, finished and guessed flags to match them.
 */
package org.miralor.and.datamanager;

import android.graphics.Point;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.miralor.and.scanwordgame.MiralorBoard;

/**
 * One scanword as the server sends it (parsed with Gson, field names are the wire names) plus its
 * local state: the answers and hints strings, stored column by column (index x * height + y), and
 * the finished, opened and changed flags.
 */
public class Miralor implements Serializable {
	/**
	 * Stored scanwords are Java-serialized blobs; changing this value makes every stored one fail
	 * to deserialize, and DataBaseManager then skips them.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private int setId;
	private boolean free;
	private boolean offered;
	private Settings settings;
	private List<Question> questions;
	private Keyword keyword;
	private List<Replace> replaces;
	private String[][] mask;

	private String answers;
	private String hints;
	private boolean finished;
	private boolean opened;
	private boolean changed;
	private String imageDir;
	/**
	 * Set only by calculateFinishedQuestions; it stays 0 until that runs.
	 */
	private int finishedQuestionsCount;

	public int getId() {
		return id;
	}

	public int getSetId() {
		return setId;
	}

	public void setSetId(int setId) {
		this.setId = setId;
	}

	public boolean isFree() {
		return free;
	}

	public void setFree(boolean free) {
		this.free = free;
	}

	public boolean isOffered() {
		return offered;
	}

	public Settings getSettings() {
		return settings;
	}

	public List<Question> getQuestions() {
		if (questions == null)
			questions = new ArrayList<Question>();
		return questions;
	}

	public Keyword getKeyword() {
		return keyword;
	}

	public List<Replace> getReplaces() {
		if (replaces == null)
			replaces = new ArrayList<Replace>();
		return replaces;
	}

	public String[][] getMask() {
		return mask;
	}

	public String getImageDir() {
		return imageDir;
	}

	public void setImageDir(String imageDir) {
		this.imageDir = imageDir;
	}

	private int cellsCount() {
		// Without settings the grid counts as 0 cells, so the answers and hints strings are not
		// padded.
		return settings == null ? 0 : settings.width * settings.height;
	}

	/**
	 * Pads with spaces up to length but never shortens: a longer old string comes back whole.
	 */
	private static String blank(int length, String old) {
		StringBuilder builder = new StringBuilder(old == null ? "" : old);
		while (builder.length() < length)
			builder.append(' ');
		return builder.toString();
	}

	/**
	 * Letters column by column: index x * height + y, " " for an empty cell.
	 */
	public String getAnswers() {
		// Example: width 10 and height 8 give 80 cells, and a null or shorter string is padded
		// with spaces to 80. Cell x=2, y=3 is index 2 * 8 + 3 = 19.
		if (answers == null || answers.length() < cellsCount())
			answers = blank(cellsCount(), answers);
		return answers;
	}

	public void setAnswers(String answers) {
		this.answers = answers;
	}

	/**
	 * Same layout as the answers; "." marks a letter opened by a hint.
	 */
	public String getHints() {
		// Kept at least as long as the answers, so every answer index has a hint character.
		if (hints == null || hints.length() < getAnswers().length())
			hints = blank(getAnswers().length(), hints);
		return hints;
	}

	public void setHints(String hints) {
		this.hints = hints;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isOpened() {
		return opened;
	}

	public void setOpened(boolean opened) {
		this.opened = opened;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public int getFinishedQuestionsCount() {
		return finishedQuestionsCount;
	}

	public void setLetter(MiralorBoard.Position position, Point gridSize, String letter, boolean isHint) {
		setLetter(position, gridSize, letter, isHint, true);
	}

	/**
	 * Writes one cell of the answers and hints strings at x * height + y; markChanged false leaves
	 * the changed flag as it is (bulk opening).
	 */
	public void setLetter(MiralorBoard.Position position, Point gridSize, String letter, boolean isHint,
			boolean markChanged) {
		// gridSize.y serves as the column height here, so it has to equal the settings' height for
		// the index to agree with letterAt.
		int index = position.across * gridSize.y + position.down;
		// Only the first character is kept, upper-cased with SkanwordsDataManager.RU; a null or
		// empty letter writes a space, which clears the cell.
		String value = (letter == null || letter.length() == 0) ? " "
				: letter.substring(0, 1).toUpperCase(SkanwordsDataManager.RU);
		// The strings grow to index + 1 when the index lies beyond the cell count, so setCharAt
		// never runs past the end.
		StringBuilder newAnswers = new StringBuilder(blank(Math.max(index + 1, cellsCount()), answers));
		StringBuilder newHints = new StringBuilder(blank(newAnswers.length(), hints));
		newAnswers.setCharAt(index, value.charAt(0));
		// A cell is marked as opened by a hint only when it gets a letter; clearing the cell also
		// clears the mark.
		newHints.setCharAt(index, isHint && !value.equals(" ") ? '.' : ' ');
		answers = newAnswers.toString();
		hints = newHints.toString();
		if (markChanged)
			changed = true;
	}

	private String letterAt(int x, int y) {
		// Needs settings. A replacement applies only at its own cell and only when the entered
		// letter equals letterSource ignoring case; the cell then reads as letterTarget.
		int index = x * settings.height + y;
		String value = getAnswers().substring(index, index + 1);
		for (Replace replace : getReplaces()) {
			if (replace.cellX == x && replace.cellY == y && replace.letterSource != null
					&& value.equalsIgnoreCase(replace.letterSource))
				value = replace.letterTarget;
		}
		return value;
	}

	private boolean isQuestionSolved(Question question) {
		Answer answer = question.answer;
		StringBuilder word = new StringBuilder();
		for (int i = 0; i < answer.length; i++) {
			boolean vertical = question.questionData.verticalOrientation;
			// A horizontal answer at x=1, y=2 with length 3 reads cells (1,2), (2,2), (3,2); a
			// vertical one reads (1,2), (1,3), (1,4).
			String letter = letterAt(vertical ? answer.x : answer.x + i, vertical ? answer.y + i : answer.y);
			// Any empty cell ends the check early, before anything is hashed.
			if (letter.equals(" "))
				return false;
			word.append(letter);
		}
		// The whole word is hashed together with the scanword id and compared with the server's
		// hash for this answer.
		return SkanwordsDataManager.md5Answer(word.toString(), id).equals(answer.hash);
	}

	/**
	 * Recounts the solved questions from the answers string against the answer hashes, marks
	 * each question complete or not, and sets finished when all are solved.
	 */
	public void calculateFinishedQuestions() {
		int count = 0;
		for (Question question : getQuestions()) {
			question.complete = isQuestionSolved(question);
			if (question.complete)
				count++;
		}
		finishedQuestionsCount = count;
		// A scanword with no questions is never finished, since count must be above 0.
		finished = count > 0 && count == getQuestions().size();
	}

	/**
	 * The keyword is guessed when every keyword cell holds its right letter; its cells then
	 * persist.
	 */
	public void checkKeyword() {
		if (keyword == null)
			return;
		// guessed starts true only when there are cells, so a keyword without cells is never
		// guessed.
		boolean guessed = keyword.getCells().iterator().hasNext();
		for (Keyword.KeywordCell cell : keyword.getCells()) {
			// The mask is indexed [x][y]. A missing mask or mask cell, an empty cell or a hash
			// mismatch makes the keyword unguessed, while the loop still visits every cell.
			String cellMask = mask == null ? null : mask[cell.x][cell.y];
			String letter = letterAt(cell.x, cell.y);
			if (cellMask == null || letter.equals(" ")
					|| !SkanwordsDataManager.md5Answer(letter, id).equals(cellMask))
				guessed = false;
		}
		keyword.guessed = guessed;
		// persist follows guessed for every cell, so a keyword that turns wrong again clears
		// persist as well.
		for (Keyword.KeywordCell cell : keyword.getCells())
			cell.persist = guessed;
	}

	/**
	 * True when every picture of the scanword is on disk in imageDir.
	 */
	public boolean hasFiles() {
		for (Question question : getQuestions()) {
			QuestionValue value = question.questionData.questionValue;
			// Text questions and questions without a value need no file, so a scanword with no
			// picture questions counts as having all its files.
			if (value != null && !value.textQuestion) {
				if (imageDir == null || value.url == null || !new File(imageDir, value.url).isFile())
					return false;
			}
		}
		return true;
	}

	private int indexOfQuestion(Question question) {
		List<Question> list = getQuestions();
		for (int i = 0; i < list.size(); i++) {
			// Matches the same object or a question with the same id. An unknown question gives
			// -1, which makes both neighbour lookups return null.
			if (list.get(i) == question || (question != null && list.get(i).id == question.id))
				return i;
		}
		return -1;
	}

	public Question getPreviousToQuestion(Question question) {
		int index = indexOfQuestion(question);
		// The first question has no previous one and the last has no next one; both cases give
		// null.
		return index > 0 ? getQuestions().get(index - 1) : null;
	}

	public Question getNextToQuestion(Question question) {
		int index = indexOfQuestion(question);
		return index >= 0 && index + 1 < getQuestions().size() ? getQuestions().get(index + 1) : null;
	}

	public static class Settings implements Serializable {
		private static final long serialVersionUID = 1L;
		private int width;
		private int height;

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}

	public static class Question implements Serializable {
		private static final long serialVersionUID = 1L;
		private int id;
		private QuestionData questionData;
		private Answer answer;
		private ArrowData arrowData;
		private boolean complete;

		public int getId() {
			return id;
		}

		public QuestionData getQuestionData() {
			return questionData;
		}

		public Answer getAnswer() {
			return answer;
		}

		public ArrowData getArrowData() {
			// Missing arrow data yields a fresh object with type 0 on each call; it is not kept in
			// the question.
			return arrowData == null ? new ArrowData() : arrowData;
		}

		public boolean isComplete() {
			return complete;
		}

		public void setComplete(boolean complete) {
			this.complete = complete;
		}
	}

	public static class QuestionData implements Serializable {
		private static final long serialVersionUID = 1L;
		private int x;
		private int y;
		private boolean verticalOrientation;
		private QuestionValue questionValue;

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public boolean isVerticalOrientation() {
			return verticalOrientation;
		}

		public QuestionValue getQuestionValue() {
			return questionValue;
		}
	}

	public static class QuestionValue implements Serializable {
		private static final long serialVersionUID = 1L;
		private boolean textQuestion;
		private String original;
		private String formatted;
		private String url;
		/**
		 * A QuestionValue built through its no-argument constructor starts at 1 by 1 and keeps
		 * that size when none is set.
		 */
		private int width = 1;
		private int height = 1;

		public boolean isTextQuestion() {
			return textQuestion;
		}

		public String getOriginal() {
			return original;
		}

		/**
		 * Lines of the cell text joined by "_".
		 */
		public String getFormatted() {
			return formatted == null ? original : formatted;
		}

		public String getUrl() {
			return url;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}

	public static class Answer implements Serializable {
		private static final long serialVersionUID = 1L;
		private int x;
		private int y;
		private int length;
		private String hash;

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public int getLength() {
			return length;
		}

		public String getHash() {
			return hash;
		}
	}

	public static class ArrowData implements Serializable {
		private static final long serialVersionUID = 1L;
		private int type;

		public int getType() {
			return type;
		}
	}

	public static class Keyword implements Serializable {
		private static final long serialVersionUID = 1L;
		private List<KeywordCell> cells;
		private boolean guessed;

		/**
		 * Created on first use, so callers can iterate without a null check.
		 */
		public List<KeywordCell> getCells() {
			if (cells == null)
				cells = new ArrayList<KeywordCell>();
			return cells;
		}

		public boolean isGuessed() {
			return guessed;
		}

		public static class KeywordCell implements Serializable {
			private static final long serialVersionUID = 1L;
			private int x;
			private int y;
			private int number;
			private boolean persist;

			public int getX() {
				return x;
			}

			public int getY() {
				return y;
			}

			public int getNumber() {
				return number;
			}

			public boolean isPersist() {
				return persist;
			}
		}
	}

	public static class Replace implements Serializable {
		private static final long serialVersionUID = 1L;
		private int cellX;
		private int cellY;
		private String letterSource;
		private String letterTarget;

		public int getCellX() {
			return cellX;
		}

		public int getCellY() {
			return cellY;
		}

		public String getLetterSource() {
			return letterSource;
		}

		public String getLetterTarget() {
			return letterTarget;
		}
	}
}
