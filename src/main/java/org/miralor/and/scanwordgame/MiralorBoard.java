/*
 * Builds and tracks the playable grid of a scanword puzzle from a Miralor model. The constructor
 * creates one MiralorBox per cell, marks keyword cells, question boxes, arrows and the answer
 * cells of each question, then restores saved answers. setHighlightLetter picks the active
 * question and cell; inputLetter, openLetter and openAll write letters into both the boxes and the
 * model and move the cursor with nextLetter or getPrevLetterBox. checkIsCompleteQuestion compares
 * each crossing answer with its stored hash, and drawMiralor paints the boxes into a cached
 * bitmap, repainting only cells whose highlight state changed unless the scale changed or a redraw
 * is forced.
 */
package org.miralor.and.scanwordgame;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;

import java.util.List;
import java.util.logging.Logger;

import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.Miralor;
import org.miralor.and.datamanager.Miralor.Keyword.KeywordCell;
import org.miralor.and.datamanager.Miralor.Question;
import org.miralor.and.datamanager.Miralor.QuestionData;
import org.miralor.and.datamanager.SkanwordsDataManager;
import org.miralor.and.datamanager.UserUpdatesManager;
import org.miralor.and.etc.TutorialManager;
import org.miralor.and.etc.TutorialManager.TutorialStep;
import org.miralor.and.scanwordgame.MiralorBox.BoxType;

public class MiralorBoard {
	private static final Logger LOG = Logger.getLogger("ua.smapssproject.scanword");
	private final Miralor mMiralor;
	private final MiralorBox[][] mBoxes;
	/**
	 * Question whose answer is being filled. isAcriveWord, nextLetter and getPrevLetterBox read it
	 * without a null check, so they run only after it is set.
	 */
	private Question highlighQuestion;
	/**
	 * Selected cell, across = column, down = row; null until the first setHighlightLetter call.
	 */
	private Position highlightPosition;
	private Position highlightPositionPrev;
	/**
	 * Kind of the most recent change (scale, selection or input), set by drawMiralor,
	 * setHighlightLetter and inputLetter.
	 */
	private CrosswordActions action = CrosswordActions.NONE;
	
	private Bitmap cacheBitmap;
	/**
	 * Bitmap the boxes are painted into; it is reused between draws while the scale stays the
	 * same, so only changed cells need repainting.
	 */
	private Bitmap cacheEmptyBitmap;
	private float bitmapScale;
	
    /**
     * True from the moment the user selects a new cell until the next inputLetter. While true, an
     * erase clears the selected cell itself instead of first stepping back one cell.
     */
    private boolean isUserHighlightLetterChange;
    private Bitmap selectedLayerBitmap;
    /**
     * Set whenever a letter is written to the model; callers clear it with setProgressChanged.
     */
    private boolean mProgressChanged = false;
    /**
     * Static, so the orientation of the most recently built board drives selectHighlighQuestion
     * for every instance.
     */
    private static boolean isLandscape;

	public boolean isProgressChanged() {
		return mProgressChanged;
	}

	public void setProgressChanged(final boolean pProgressChanged) {
		mProgressChanged = pProgressChanged;
	}
    

	private enum CrosswordActions
    {
        NONE,
        CHANGE_SCALE,
        CHANGE_SELECT,
        CHANGE_INPUT
    }

	public MiralorBoard(final Miralor miralor, final int orientation, final AssetManager assets) {
	    isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
	    mMiralor = miralor;
		// Grid is indexed [x][y], width first, matching Position.across and Position.down.
		mBoxes = new MiralorBox[miralor.getSettings().getWidth()][miralor.getSettings().getHeight()];
		for (int x = 0; x < miralor.getSettings().getWidth(); x++) {
			for (int y = 0; y < miralor.getSettings().getHeight(); y++) {
				mBoxes[x][y] = new MiralorBox(x, y, miralor.getImageDir(),assets);
			}
		}
		if (miralor.getKeyword() != null) {
			for (KeywordCell cell : miralor.getKeyword().getCells()) {
				// Keyword cells get their position number in the keyword; drawMiralor draws a
				// keyword frame only for numbers above zero.
				mBoxes[cell.getX()][cell.getY()].setKeywordLetterNumber(cell.getNumber());
			}
		}

		for (Question question : miralor.getQuestions()) {
			
			QuestionData questionData = question.getQuestionData();
			
			// The anchor box of each question is added with true; any other cells an image
			// question covers are added with false below.
			mBoxes[questionData.getX()][questionData.getY()].addQuestionBox(question, true);
			
			
			// A question that is not a text question spans getWidth by getHeight cells. For
			// example, width 2 and height 2 anchored at (3,4) also marks (4,4), (3,5) and (4,5),
			// clipped at the grid edge.
			if (!questionData.getQuestionValue().isTextQuestion()) {
				for (int offsetX = 0; offsetX < questionData.getQuestionValue().getWidth(); offsetX++) {
					for (int offsetY = 0; offsetY < questionData.getQuestionValue().getHeight(); offsetY++) {
						if (offsetX == 0 && offsetY == 0) {
							continue;
						}
						int posX = questionData.getX() + offsetX;
						int posY = questionData.getY() + offsetY;
						if (mBoxes.length > posX && mBoxes[posX].length > posY) {
							mBoxes[posX][posY].addQuestionBox(question, false);
						}
					}
				}

				
			}
			
			// The arrow goes into the first cell of the answer, and only if that cell lies inside
			// the grid.
			int arrowPosX = question.getAnswer().getX();
			int arrowPosY = question.getAnswer().getY();	
			if (mBoxes.length > arrowPosX && mBoxes[arrowPosX].length > arrowPosY) {
				mBoxes[arrowPosX][arrowPosY].addArrow(ArrowType.create(question.getArrowData().getType()));
			}

			// Each answer cell learns which questions cross it. There is no bounds check here, so
			// every answer must lie fully inside the grid.
			for (int index = 0; index < question.getAnswer().getLength(); index++) {
				int x;
				int y;
				if (question.getQuestionData().isVerticalOrientation()) {
					x = question.getAnswer().getX();
					y = question.getAnswer().getY() + index;
				} else {
					x = question.getAnswer().getX() + index;
					y = question.getAnswer().getY();
				}
				mBoxes[x][y].addQuestionRelation(question);
			}

		}
		highlightPosition = null;
		// Runs after all question relations exist, because checkIsCompleteQuestion walks each
		// box's question list.
		setAnswers();
		isUserHighlightLetterChange = false;
	}

	public MiralorBox[][] getBoxes() {
		return mBoxes;
	}
	
	public Bitmap drawMiralor(float scale, boolean forcible) {
		Log.v("SkanwordsTime", "drawMiralor start");
		
		float newBitmapScale = scale;
		// Cell size in pixels is truncated, e.g. a BOX_SIZE of 40 at scale 1.5 gives 60, and a 10
		// by 12 grid then needs a 600 by 720 bitmap.
		int cellSize = (int) (MiralorBox.BOX_SIZE*newBitmapScale);

		// The whole bitmap is rebuilt when the scale differs from the last draw or no cache exists
		// yet; forcible forces a rebuild anyway.
		boolean isReloadCache = !((newBitmapScale == bitmapScale) && (cacheEmptyBitmap != null));
		if (forcible) {
			isReloadCache = true;
		}
		
		if (isReloadCache) {
			Log.v("SkanwordsTime", "drawMiralor render all");
			
			action = CrosswordActions.CHANGE_SCALE;
			// A fresh black RGB_565 bitmap means every cell must be repainted, which isReloadCache
			// passes to the redraw test below.
			cacheEmptyBitmap = Bitmap.createBitmap(getWidth()*cellSize, getHeight()*cellSize, Bitmap.Config.RGB_565);
			cacheEmptyBitmap.eraseColor(Color.BLACK);
			
			Log.v("SkanwordsTime", "drawMiralor render all end");

		}
		bitmapScale = newBitmapScale;
		
		Canvas canvas = new Canvas(cacheEmptyBitmap);
		
		
		// True unless the selected cell matches the previously recorded one.
		boolean isHighligtedChange = !(highlightPositionPrev != null && this.highlightPosition.equals(highlightPositionPrev));
		
		Log.v("SkanwordsTime", "drawMiralor draw boxes start");
		
		for (int x = 0; x < getWidth(); x++) {
			for (int y = 0; y < getHeight(); y++) {

				MiralorBox miralorBox = mBoxes[x][y];
				
				boolean isGloballySelected = ((highlightPosition!=null)&&(x == highlightPosition.across) && (y == highlightPosition.down));
				boolean isLocialySelected = miralorBox.isSelected();
				
                boolean isGloballySelectedWord =  ( isAcriveWord(x, y));
                boolean isLocialySelectedWord = miralorBox.isActiveWorld();
                
				// A cell is repainted when its stored highlight flags differ from the flags just
				// computed, so moving the cursor repaints only the cells that gain or lose
				// highlighting.
				boolean isRedraw = (isReloadCache != false) || isGloballySelected != isLocialySelected || isGloballySelectedWord != isLocialySelectedWord;
				// Uses the box's stored flag, which still describes the previous active word, so
				// cells of the old word are repainted when the selection moves.
				if (miralorBox.isActiveWorld() && isHighligtedChange) {
					isRedraw = true;
				}
				
				if (isRedraw) {
					
					int posX = x * cellSize;
					int posY = y * cellSize;
					// The new flags are stored on the box so the next draw can compare against
					// them.
					miralorBox.setHighlightLetter(isGloballySelected);
					miralorBox.setHighlightdWord(isGloballySelectedWord);
					// Layers are painted in order: background, keyword frame, letters, arrow, so
					// later layers sit on top.
					miralorBox.drawBackground(canvas, posX, posY, newBitmapScale);
					
					if (miralorBox.getKeywordLetterNumber() > 0) {
						miralorBox.drawKeywordFrame(canvas, posX, posY, newBitmapScale, miralorBox.getKeywordLetterNumber());
					}

					miralorBox.drawResultLetters(canvas, posX, posY, newBitmapScale);
	                miralorBox.drawArrow(canvas, posX, posY, newBitmapScale);
				}
				
			}
		}		
		Log.v("SkanwordsTime", "drawMiralor draw boxes end");

		selectedLayerBitmap = null;

        // The returned bitmap is the cache object itself, so later draws change the bitmap a
        // caller already holds.
        cacheBitmap = cacheEmptyBitmap;

		Log.v("SkanwordsTime", "drawMiralor end");
		return cacheBitmap;
	}

	public int getWidth() {
		return mMiralor.getSettings().getWidth();
	}


	public int getHeight() {
		return mMiralor.getSettings().getHeight();
	}

	public Position getHighlightLetter() {
		return highlightPosition;
	}

	public Question getHightlightQuestion() {
		return highlighQuestion;
	}
	
	public void setHighlightLetter(Position position) {
		// A null position is ignored. The bounds check applies only once a cell has already been
		// selected.
		if (position == null) {
			return;
		}
		if (highlightPosition != null) {
			if (position.across >= mBoxes.length || position.down >= mBoxes[position.across].length) {
				return;
			}
		}
		// The question is picked before highlightPosition changes, because selectHighlighQuestion
		// compares the new cell with the old one to toggle direction on a repeat tap.
		highlighQuestion = selectHighlighQuestion(position);
		
		// Tapping the already selected cell keeps the position and only switches the question.
		if (!position.equals(highlightPosition)) {
			
			isUserHighlightLetterChange = true;
			
			MiralorBox miralorBox = mBoxes[position.across][position.down];
			highlightPosition = position;
			if (miralorBox.getBoxType()==BoxType.LETTER) {
				highlightPosition = position;
			} else {
				Question miralorQuestion = miralorBox.getQuestions().get(0);
				highlightPosition = getStartInputAnswer(miralorQuestion);
				
			}	
		}
		
		MiralorBox miralorBox = mBoxes[highlightPosition.across][highlightPosition.down];
		// Selecting an empty, unhinted cell advances the tutorial from the word-entered step to
		// the hint-cell step.
		if (!miralorBox.isComplete() && !miralorBox.isHintOpen()) {
			if (TutorialManager.getInstance().currentTutorialStep() == TutorialStep.TUTORIAL_WORD_ENTERED) {
				TutorialManager.getInstance().setTutorialStep(TutorialStep.TUTORIAL_CELL_FOR_HINT_SELECTED);
			}
		}

		action = CrosswordActions.CHANGE_SELECT;

	}
	
	public boolean isHighlightedBoxGuessed() {
		// True only when a question is active and the selected cell is already solved or hinted.
		if ((getHighlightedBox() != null) && (highlighQuestion != null) && ( getHighlightedBox().isHintOpen()|| getHighlightedBox().isComplete() )) {
			return true; 
		}
		return false;
	}
	
	public MiralorBox getHighlightedBox() {
		if (getHighlightLetter() == null) {
			return null;
		}
		return mBoxes[highlightPosition.across][highlightPosition.down];
	}

	// returns the number of questions completed by the entered letter; a null letter erases
	public int inputLetter(String letter,boolean isHint) {
		
		// Without an active question and cell, nothing is written and 0 is returned.
		if ((highlighQuestion == null) || (highlightPosition == null)) {
			return 0;
		}
		
		int ret = 0;
		
		MiralorBox miralorBox = getHighlightedBox();
		if (miralorBox == null) {
			isUserHighlightLetterChange = false;
			return 0;
		}

		action = CrosswordActions.CHANGE_INPUT;
		// Typing path: a letter is written only into a cell that is neither hinted nor complete.
		if (!miralorBox.isHintOpen() && !miralorBox.isComplete() && letter != null) {
			
			List<Miralor.Replace> listReplace = mMiralor.getReplaces();
			// Cell-specific replacements apply when the typed letter matches the source regardless
			// of case; the stored letter becomes the target in upper case. If several items match
			// the same cell, the last one wins.
			for (Miralor.Replace item : listReplace) {
				if ((miralorBox.getX() == item.getCellX()) && ((miralorBox.getY() == item.getCellY())) && (letter.toLowerCase().equals(item.getLetterSource().toLowerCase()))) {
					letter = item.getLetterTarget().toUpperCase();
				}
			}
			
			// The model gets the grid size together with the position so it can place the letter
			// in its own storage.
			mMiralor.setLetter(highlightPosition, new Point(getWidth(), getHeight()), letter, isHint);
			mProgressChanged = true;
			
			miralorBox.setResponse(letter);
			miralorBox.setHintOpen(isHint);
			
			// Passing 1 makes the model recount finished questions when this letter completes at
			// least one question.
			ret = checkIsCompleteQuestion(miralorBox, 1);
			
		} else {
			// Erase path. If the user did not just select this cell, getPrevLetterBox first moves
			// highlightPosition back, so the model update below uses the new position.
			if (letter == null) {
				if (!isUserHighlightLetterChange) {
					miralorBox = getPrevLetterBox(highlightPosition.across, highlightPosition.down);
				}
				// Hinted or complete cells are never cleared; the cursor may still have moved
				// back.
				if (!miralorBox.isHintOpen() && !miralorBox.isComplete()) {
					miralorBox.setResponse(" ");
					miralorBox.setHintOpen(isHint);
					mMiralor.setLetter(highlightPosition, new Point(getWidth(), getHeight()), " ", isHint);
					mProgressChanged = true;
				}
			}
		}
		
		// After typing, the cursor advances unless this letter completed at least one question and
		// the highlighted question is complete; erasing never advances.
		if ((letter != null) && ((ret<1) || (!highlighQuestion.isComplete()))) {
			nextLetter();
		}

		isUserHighlightLetterChange = false;

        
        return ret;
	}
	
	public Bitmap getActiveQuestion() {
		
		int index = 0;
		Bitmap result = null;
		while(result==null) {
			Question question = mMiralor.getQuestions().get(index);
			int x = question.getQuestionData().getX();
			int y = question.getQuestionData().getY();
			result = mBoxes[x][y].getTempBitmap();
			index++;
			Log.i("  ","bitmap =  "+result);
		}
		
		return result;
	}
	
	
	public synchronized Miralor getCurrentMiralor() {
		return mMiralor;
	}

	// returns the number of questions
	public int openAll() {
		
		// Each cell with a mask gets its solution letter revealed as a hint.
		for (int i = 0; i < getWidth(); i++) {
			for (int j = 0; j < getHeight(); j++) {
				String mask = mMiralor.getMask()[i][j];
				// A null mask or the text "false" means the cell has no letter to reveal.
				if ((mask != null)&&(!mask.equals("false"))){
					String alphabet = "йцукенгшщзхъфывапролджэёячсмитьбю";
					for (int k = 0; k < alphabet.length(); k++) {
						String character = alphabet.substring(k, k+1);
						// Finds the solution by trying each candidate letter. The value md5Answer
						// yields for the letter and puzzle id is compared with the cell's mask,
						// and the matching letter is the answer.
						if (SkanwordsDataManager.md5Answer(character, mMiralor.getId()).equals(mask)) {
							String responseText = character;
							MiralorBox miralorBox = mBoxes[i][j];
							List<Miralor.Replace> listReplace = mMiralor.getReplaces();
							for (Miralor.Replace item : listReplace) {
								if ((miralorBox.getX() == item.getCellX()) && ((miralorBox.getY() == item.getCellY())) && (responseText.toLowerCase().equals(item.getLetterSource().toLowerCase()))) {
									responseText = item.getLetterTarget().toUpperCase();
								}
							}
							// The revealed letter goes through the same cell replacements as typed
							// input and is stored in upper case as a hint.
							miralorBox.setResponse(responseText.toUpperCase());
							miralorBox.setHintOpen(true);
							
							// Statistics are not recalculated per cell; calculateFinishedQuestions
							// runs once after the whole grid is filled.
							checkIsCompleteQuestion(miralorBox);
							mMiralor.setLetter(new Position(i, j) , new Point(getWidth(), getHeight()), responseText, true, false);
                            mProgressChanged = true;
						}
					}
				}
			}
		}
    	mMiralor.calculateFinishedQuestions();
    	UserUpdatesManager.getInstance().updateScanwordMasks(mMiralor);
    	// Returns the total number of questions in the puzzle, not the number of cells that were
    	// opened.
    	return mMiralor.getQuestions().size();
	}
	
	public int openLetter() {

        // Returns 0 with no selection, with no usable mask, or when no candidate letter matches.
        if (highlightPosition == null) {
            return 0;
        }

	    String mask = mMiralor.getMask()[highlightPosition.across][highlightPosition.down];
	    if ((mask != null)&&(!mask.equals("false"))){
	        String alphabet = "йцукенгшщзхъфывапролджэёячсмитьбю";
	        for (int k = 0; k < alphabet.length(); k++) {
	            String character = alphabet.substring(k, k+1); 
	            if (SkanwordsDataManager.md5Answer(character, mMiralor.getId()).equals(mask)) {
	                 
	                // The found letter goes through inputLetter as a hint, so replacements,
	                // completion checks and cursor advance all apply as they would to typed input.
	                return inputLetter(character.toUpperCase(), true);
	            }
	        }
	    }
	    return 0;
	}
	
	/**
	 * Grid coordinate: across is the column (x) and down is the row (y).
	 */
	public static class Position {
		public int across;
		public int down;
		protected Position() {
			
		}
		public Position(int across, int down) {
			this.down   = down;
			this.across = across;
		}
		public Position(Position position) {
            this.across = position.across;
            this.down   = position.down;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null) { return false; }
			// Requires the exact same class, so a subclass instance never equals a plain Position.
			if (o.getClass() != this.getClass()) { return false; }
			Position p = (Position) o;
			if (p.down != this.down) { return false; }
			if (p.across != this.across) { return false; }
			return true;
		}

		@Override
		public int hashCode() {
			// XOR keeps equal positions on equal hashes, though mirrored cells collide: (1,2) and
			// (2,1) both hash to 3.
			return across ^ down;
		}
		
		@Override
		public String toString() {
			return "["+across+" x "+down+"]";
		}
		
	}
	
	
	private Question getQuestionForId(int id)
	{
		if (mMiralor==null||mMiralor.getQuestions()==null) {
            return null;
        }
		for (Question question : mMiralor.getQuestions()) {
			if (question.getId()==id) {
			    return question;
			}
		}
		return null;
	}
	
	private void setAnswers() {

		if (mMiralor == null) {
			return;
		}

		if (mMiralor.getAnswers() != null && mMiralor.getAnswers().length() > 0) {	
		
		// answers are stored column by column
		for (int i = 0; i< mMiralor.getAnswers().length(); i++) {
		
			// Answers are stored column by column: with height 5, index 12 maps to x = 2 and y =
			// 2. Math.floor has no effect on the integer division.
			int x  = (int) Math.floor(i / getHeight());
			int y = i - (getHeight() * x);
			if (x >= mBoxes.length || y >= mBoxes[x].length) {
				continue;
			}
			String answer = mMiralor.getAnswers().substring(i, i + 1);
			// A space marks an empty cell and is skipped.
			if (answer.equals(" ")) {
				continue;
			}
			
			// The hints string is read at the same index, and a "." there marks a letter opened by
			// hint, so it must be at least as long as the answers string.
			boolean hint = mMiralor.getHints().substring(i, i + 1).equals(".");
			mBoxes[x][y].setResponse(answer.toUpperCase());
			mBoxes[x][y].setHintOpen(hint);
			
			checkIsCompleteQuestion(mBoxes[x][y]);
			
			}	
			
		}	

		
		
	}
	

	//return number of complete question for miralorBox(0...2)
	private int checkIsCompleteQuestion(MiralorBox miralorBox,int recalculateStatistic) {
		// Only letter boxes can complete a question; any other box returns 0.
		int result = 0;
		if (miralorBox != null && miralorBox.getBoxType()==BoxType.LETTER) {
			if ((miralorBox.getQuestions() != null) && (miralorBox.getQuestions().size() > 0)) {
				for (Question item : miralorBox.getQuestions()) {
					StringBuilder builder = new StringBuilder();
					int start;
					// Walks the answer's cells along its orientation, from the first cell for
					// getLength cells.
					if (item.getQuestionData().isVerticalOrientation()) {
						start = item.getAnswer().getY();
					} else {
						start = item.getAnswer().getX();
					}
					int stop = item.getAnswer().getLength() + start;
					boolean isWordFilled = true;
					for (int i = start; i < stop; i++) {
						MiralorBox tmpBox = null;
						if (item.getQuestionData().isVerticalOrientation()) {
							tmpBox = mBoxes[item.getAnswer().getX()][i];
						} else {
							tmpBox = mBoxes[i][item.getAnswer().getY()];
						}
						if (tmpBox.getLatterResponse() == " ") {
							isWordFilled = false;
							break;
						}
						
						String letter = tmpBox.getLatterResponse();
						
						// Replacements map each cell's letter to its target before hashing, so the
						// hash is checked against the replaced spelling; here the target keeps its
						// own case.
						if ((mMiralor.getReplaces() != null)&&(mMiralor.getReplaces().size()>0)) {
							List<Miralor.Replace> listReplace = mMiralor.getReplaces();
							for (Miralor.Replace replaceItem : listReplace) {
								if ((tmpBox.getX() == replaceItem.getCellX()) && ((tmpBox.getY() == replaceItem.getCellY())) && (letter.toLowerCase().equals(replaceItem.getLetterSource().toLowerCase()))) {
									letter = replaceItem.getLetterTarget();
								}
							}
						}
						

						
						builder.append(letter);
					}

					item.isComplete();
					// A question is complete only when the built word has the full answer length
					// and its md5Answer value equals the stored hash. A word cut short by the
					// loop's break therefore stays incomplete.
					item.setComplete((builder.length() == item.getAnswer().getLength())
					    && SkanwordsDataManager.md5Answer(builder.toString(), mMiralor.getId()).equals(item.getAnswer().getHash()));
					
					// A fully filled word advances the tutorial: typed entry goes to the
					// word-entered step, and entry by hint goes to the completion step.
					if (isWordFilled) {
						if (TutorialManager.getInstance().currentTutorialStep() == TutorialStep.TUTORIAL_LETTER_ENTERED) {
							TutorialManager.getInstance().setTutorialStep(TutorialStep.TUTORIAL_WORD_ENTERED);
						} else if (TutorialManager.getInstance().currentTutorialStep() == TutorialStep.TUTORIAL_LETTER_ENTERED_BY_HINT) {
							TutorialManager.getInstance().setTutorialStep(TutorialStep.TUTORIAL_MIRALOR_COMPLETE);
						}
					}
					
					if (item.isComplete()) {
						result++;
					}
				}
			}
		}
		// Statistics are recalculated only when the caller asks and at least one question is now
		// complete.
		if ((recalculateStatistic == 1) && (result > 0)) {
			mMiralor.calculateFinishedQuestions();
		}
		return result;
	}

	public boolean isKeywordGuessed() {
		// Without a keyword the result is always false.
		if (mMiralor.getKeyword()==null) {
			return false;
		}
		
		// The model is checked only while the keyword is unguessed; then each persisted keyword
		// cell is marked complete on its box.
		if (!mMiralor.getKeyword().isGuessed()){
			mMiralor.checkKeyword();
		}
		
		for (KeywordCell cell : mMiralor.getKeyword().getCells()) {
			MiralorBox miralorBox = mBoxes[cell.getX()][cell.getY()];
			if (cell.isPersist()) {
				miralorBox.setCompletition();
			}
		}	
		return mMiralor.getKeyword().isGuessed();
	}

	public String getKeywordString() {
		
		StringBuilder builder = new StringBuilder();
		for (KeywordCell cell : mMiralor.getKeyword().getCells()) {
			MiralorBox miralorBox = mBoxes[cell.getX()][cell.getY()];
			builder.append(miralorBox.getLatterResponse());
		}		
		
		return builder.toString();
	}
	private int checkIsCompleteQuestion(MiralorBox miralorBox) {
		// Completion check that never recalculates the model's statistics; used while restoring or
		// opening many cells.
		return checkIsCompleteQuestion(miralorBox, 0);
	}

	// first empty letter of the answer when skipping guessed letters, otherwise the answer start
	private Position getStartInputAnswer(Question question){
		// Returns null when no question is given.
		Position result = null;
		if (question != null) {
			int start;
			if (question.getQuestionData().isVerticalOrientation()) {
				start = question.getAnswer().getY();
			} else {
				start = question.getAnswer().getX();
			}
			int stop = question.getAnswer().getLength() + start;
			LOG.info("START INDEX = " + start + " STOP INDEX = " + stop + "vertical " + question.getQuestionData().isVerticalOrientation());
			
			MiralorBox miralorBox = null;
			boolean noGuessedLetter = false;
			// Scans the answer for the first empty letter box, skipping boxes that are not
			// letters; when found, miralorBox stays on that cell.
			for (int index = start; index < stop; index++) {
				if (question.getQuestionData().isVerticalOrientation()) {
					miralorBox = mBoxes[question.getAnswer().getX()][index];
				} else {
					miralorBox = mBoxes[index][question.getAnswer().getY()];
				}
				LOG.info(miralorBox.toString());
				if (miralorBox.getBoxType() != BoxType.LETTER) {
					continue;
				}
				
				if (miralorBox.getLatterResponse() == " ") {
					noGuessedLetter = true;
					break;
				}

			}
			// Falls back to the answer's first cell when no empty cell exists or when the
			// skip-guessed-letters option is off.
			if (!noGuessedLetter || !MainDataManager.getInstance().getOptions().isSkipGuessedLetters()){
				miralorBox = mBoxes[question.getAnswer().getX()][question.getAnswer().getY()];
			}
			result = new Position(miralorBox.getX(), miralorBox.getY());
		}
		LOG.info("X = " + result.across + " Y = " + result.down);
		return result;
	}
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
    private void nextLetter() {
    	nextLetter(highlightPosition.across, highlightPosition.down);
    }
    /**
     * Moves one cell along the highlighted answer and wraps to its start. For example, a
     * horizontal answer at X 2 with length 4 and across 5 gives 6, which is not below 6, so across
     * wraps back to 2.
     */
    private void nextLetter(int across, int down) {
        if (highlighQuestion.getQuestionData().isVerticalOrientation()) {
            if ((highlighQuestion.getAnswer().getY() + highlighQuestion.getAnswer().getLength()) <= ++down) {
                down = highlighQuestion.getAnswer().getY();
            }
        } else {
            if ((highlighQuestion.getAnswer().getX() + highlighQuestion.getAnswer().getLength()) <= ++across) {
                across = highlighQuestion.getAnswer().getX();
            }
        }
        MiralorBox miralorBox = mBoxes[across][down];
        // When skipping is enabled and the question is unsolved, complete or hinted cells are
        // passed over by recursing from the new cell.
        if ((miralorBox.isComplete() || miralorBox.isHintOpen()) && MainDataManager.getInstance().getOptions().isSkipGuessedLetters() && !highlighQuestion.isComplete()) {
            nextLetter(across, down);
        } else {
            highlightPosition = new Position(across, down);
        }
    }
    /**
     * Mirror of nextLetter: steps back one cell and wraps from the first cell to the last. For
     * example, X 2 with length 4 and across 2 gives across 5. It also moves highlightPosition and
     * returns the box it lands on.
     */
    private MiralorBox getPrevLetterBox(int across, int down) {
        if (highlighQuestion.getQuestionData().isVerticalOrientation()) {
            if (highlighQuestion.getAnswer().getY() < down) {
                down = --down;
            } else {
                down = highlighQuestion.getAnswer().getY() + highlighQuestion.getAnswer().getLength() - 1;
            }
        } else {
            if (highlighQuestion.getAnswer().getX() < across) {
                across = --across;
            } else {
                across = highlighQuestion.getAnswer().getX() + highlighQuestion.getAnswer().getLength() - 1;
            }
        }
        MiralorBox miralorBox = mBoxes[across][down];
        // With skipping on and the question unsolved, complete or hinted cells are passed over
        // recursively.
        if ((miralorBox.isComplete() || miralorBox.isHintOpen()) && MainDataManager.getInstance().getOptions().isSkipGuessedLetters() && !highlighQuestion.isComplete()) {
            return getPrevLetterBox(across, down);
        } else {
            highlightPosition = new Position(across, down);
        }
        return miralorBox;
    }

	private Question selectHighlighQuestion(Position position) {
		Question question = mBoxes[position.across][position.down].getQuestions().get(0);
		MiralorBox miralorBox = mBoxes[position.across][position.down];
		
		// A cell with one question always selects it. With two questions, a repeat tap on the
		// selected cell toggles between them, and a cell inside the active word keeps the current
		// question.
		if (miralorBox.getQuestions().size()==1) {
			question = miralorBox.getQuestions().get(0);
		} else if (miralorBox.getQuestions().size()==2) {
			if (highlighQuestion != null && highlightPosition.equals(position)) {
				if (miralorBox.getQuestions().get(0).equals(highlighQuestion)) {
					question = miralorBox.getQuestions().get(1);
				} else {
					question = miralorBox.getQuestions().get(0);
				}
			} else if (highlighQuestion != null && (isAcriveWord(position.across, position.down))) {
				question = highlighQuestion;
			} else {
				// Otherwise, a question whose answer starts at this cell wins.
				if (miralorBox.getQuestions().get(0).getAnswer().getX() == position.across && miralorBox.getQuestions().get(0).getAnswer().getY() == position.down) {
					question = miralorBox.getQuestions().get(0);
				} else if (miralorBox.getQuestions().get(1).getAnswer().getX() == position.across && miralorBox.getQuestions().get(1).getAnswer().getY() == position.down) {
					question = miralorBox.getQuestions().get(1);
				} else {
					// As a last resort, portrait keeps the first question only if it is horizontal
					// and landscape keeps it only if it is vertical; in every other case the
					// second question is taken.
					if ((question.getQuestionData().isVerticalOrientation() && !isLandscape) || (!question.getQuestionData().isVerticalOrientation() && isLandscape)) {
					    question = mBoxes[position.across][position.down].getQuestions().get(1);
					}
				}
			}
		}
		 
		return question;
	}
    private boolean isAcriveWord(int x, int y) {

        // True when (x,y) lies in the highlighted answer's span. For example, a vertical answer at
        // (4,1) of length 3 covers x 4 and y 1 to 3.
        if ((highlighQuestion != null) && (x < mBoxes.length) && (y < mBoxes[x].length)) {

            if (highlighQuestion.getQuestionData().isVerticalOrientation()) {
                if ((x == highlighQuestion.getAnswer().getX()) && (y >= highlighQuestion.getAnswer().getY()) && (y < (highlighQuestion.getAnswer().getY() + highlighQuestion.getAnswer().getLength()))) {
                    return true;
                }
            } else {
                if ((y == highlighQuestion.getAnswer().getY()) && (x >= highlighQuestion.getAnswer().getX()) && (x < (highlighQuestion.getAnswer().getX() + highlighQuestion.getAnswer().getLength()))) {
                    return true;
                }
            }
        }

        return false;
    }

}
