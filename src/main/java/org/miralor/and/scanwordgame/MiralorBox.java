/*
 * Models one cell of a scanword grid and draws it onto an Android Canvas at a given position and
 * scale. A cell starts as a letter cell and becomes a main or secondary question cell once a
 * question is attached. The nested BoxType enum holds shared Paints, gradient colours and fonts
 * for each cell kind and does the drawing. The outer class keeps the cell's own state (highlight,
 * active word, typed letter, completion, hint, arrows, attached questions) and chooses which
 * BoxType routine to call. The static AssetManager must be set before BoxType is first used,
 * because LETTER loads its fonts from it during enum initialisation.
 */
package org.miralor.and.scanwordgame;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.miralor.and.datamanager.Miralor.Question;

public class MiralorBox implements Serializable {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("WeakerAccess")
	public enum BoxType {
		/**
		 * The id drives the switches below: only id 0 (LETTER) draws selection, completion and
		 * response states, and the question types silently skip them.
		 */
		LETTER(0), MAIN_QUESTION(1), SLAVE_QUESTION(2);

		private final int id;

		/**
		 * Each row is the start and end colour of a diagonal gradient, indexed by gradientId: 0
		 * text question, 1 completed selected letter, 2 completed letter in the active word, 3
		 * completed letter, 4 letter in the active word.
		 */
		private static final int[][] GRARIENTS_COLORS = {
				{ Color.parseColor("#c2e0f4"), Color.parseColor("#6eb0dc") },
				{ Color.parseColor("#d3f958"), Color.parseColor("#9cbc35") },
				{ Color.parseColor("#e9fcaf"), Color.parseColor("#c5e169") },
				{ Color.parseColor("#bce296"), Color.parseColor("#5ea659") },
				{ Color.parseColor("#fff4d3"), Color.parseColor("#ffeeba") } };

		private final Paint whiteBox;
		private final Paint textBox;
		private final Paint selecteLetterdBox;
		private final Paint completeLetterdBox;
		private final Paint completeSelecteLetterdBox;
		private final Paint completeSelecteLetterWordBox;
		private final Paint selecteLetterWordBox;
		private final Rect boxRect;

		/**
		 * Index 0 is the bold face and index 1 the regular face; only LETTER fills this array.
		 */
		private final Typeface fonts[];
		private final Paint responsePaint;

		BoxType(Integer id) {
			this.id = id;
			whiteBox = new Paint();
			whiteBox.setColor(Color.WHITE);
			textBox = new Paint();
			textBox.setDither(true);
			selecteLetterdBox = new Paint();
			selecteLetterdBox.setColor(Color.parseColor("#ffea94"));
			completeLetterdBox = new Paint();
			completeLetterdBox.setDither(true);
			completeSelecteLetterdBox = new Paint();
			completeSelecteLetterdBox.setDither(true);
			completeSelecteLetterWordBox = new Paint();
			completeSelecteLetterWordBox.setDither(true);
			boxRect = new Rect();
			selecteLetterWordBox = new Paint();
			selecteLetterWordBox.setDither(true);

			// Only LETTER gets a response Paint and fonts; for the other types both stay null, so
			// getQuestionFont and the response drawing must only run on LETTER.
			if (id == 0) {
				responsePaint = new Paint();
				responsePaint.setTextAlign(Align.CENTER);
				responsePaint.setColor(Color.BLACK);
				responsePaint.setAntiAlias(true);

				fonts = new Typeface[2];
				// Reads the outer class's static assetManager at the moment the enum is
				// initialised, which is why the MiralorBox constructor stores it before touching
				// BoxType.
				fonts[0] = Typeface.createFromAsset(assetManager,
						"fonts/SEGOEUIB.TTF");
				fonts[1] = Typeface.createFromAsset(assetManager,
						"fonts/SEGOEUI.TTF");
			} else {
				responsePaint = null;
				fonts = null;
			}
		}

		/**
		 * The stroke rectangle is inset by half the stroke width so the stroke stays inside the
		 * cell; at scale 2 the box is 60 and the stroke 4, giving a rectangle from x+2 to x+58. A
		 * filled triangle covering 40% of each side marks the top-right corner, and the number is
		 * drawn over it in white.
		 */
		public void drawKeywordFrame(Canvas canvas, int xPosition,
				int yPosition, float scale, int keywordLetterNumber) {
			final int box_size = (int) (BOX_SIZE * scale);
			int strokeWidth = Math.round(2 * scale);
			Rect boxRect = new Rect(xPosition + strokeWidth / 2, yPosition
					+ strokeWidth / 2, xPosition + box_size - strokeWidth / 2, yPosition + box_size - strokeWidth / 2);

			Paint frame = new Paint();
			frame.setColor(Color.parseColor("#f38d02"));
			frame.setStrokeWidth(strokeWidth);
			frame.setStyle(Paint.Style.STROKE);
			canvas.drawRect(boxRect, frame);

			Path path = new Path();
			frame.setStyle(Paint.Style.FILL);
			path.moveTo(xPosition + box_size, yPosition);
			path.lineTo(xPosition + box_size, yPosition + (float) box_size * 0.4f);
			path.lineTo(xPosition + box_size - (float) box_size * 0.4f, yPosition);
			path.close();

			canvas.drawPath(path, frame);

			// whiteBox also serves as the plain background fill; text size and typeface do not
			// affect its later drawRect fills.
			whiteBox.setTextSize(5 * scale);

			whiteBox.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			canvas.drawText(keywordLetterNumber + "", xPosition + box_size * 0.85f, yPosition + box_size * 0.2f, whiteBox);
		}

		public void drawTextBackground(Canvas canvas, int xPosition,
				int yPosition, float scale) {
			Paint gradientPaint = createGradient(textBox, 0, xPosition,
					yPosition, scale);
			drawLetterBox(gradientPaint, canvas, xPosition, yPosition, scale);
		}

		/**
		 * Only LETTER paints a completed background, using gradient 3; other types draw nothing.
		 */
		public void drawCompleteBackground(Canvas canvas, int xPosition,
				int yPosition, float scale) {
			switch (id) {
			case 0:
				Paint gradientPaint = createGradient(completeLetterdBox, 3, xPosition,
						yPosition, scale);
				drawLetterBox(gradientPaint, canvas, xPosition, yPosition, scale);
				break;

			default:
				break;
			}

		}

		protected void drawBackground(Canvas canvas, int xPosition,
				int yPosition, float scale) {
			drawLetterBox(whiteBox, canvas, xPosition, yPosition, scale);
		}

		/**
		 * Plain highlight colour with no gradient, drawn only for LETTER.
		 */
		protected void drawLetterSelected(Canvas canvas, int xPosition,
				int yPosition, float scale) {
			switch (id) {
			case 0:
				drawLetterBox(selecteLetterdBox, canvas, xPosition, yPosition,
						scale);
				break;

			default:
				break;
			}
		}

		protected void drawLetterWordSelected(Canvas canvas, int xPosition,
				int yPosition, float scale) {
			switch (id) {
			case 0:
				Paint gradientPaint = createGradient(selecteLetterWordBox, 4,
						xPosition, yPosition, scale);
				drawLetterBox(gradientPaint, canvas, xPosition, yPosition,
						scale);
				break;

			default:
				break;
			}
		}

		protected void drawCompleteLetterSelected(Canvas canvas, int xPosition,
				int yPosition, float scale) {
			switch (id) {
			case 0:
				Paint gradientPaint = createGradient(completeSelecteLetterdBox, 1,
						xPosition, yPosition, scale);
				drawLetterBox(gradientPaint, canvas, xPosition, yPosition,
						scale);
				break;

			default:
				break;
			}
		}

		protected void drawCompleteLetterWordSelected(Canvas canvas,
				int xPosition, int yPosition, float scale) {
			switch (id) {
			case 0:
				Paint gradientPaint = createGradient(
						completeSelecteLetterWordBox, 2, xPosition, yPosition,
						scale);
				drawLetterBox(gradientPaint, canvas, xPosition, yPosition,
						scale);
				break;

			default:
				break;
			}

		}

		/**
		 * The left and top edges are inset by the rounded border width while the right and bottom
		 * edges are not, leaving a strip of whatever lies underneath along two sides. At scale 1
		 * the border is 1 and the rect spans x+1..x+30; at scale 2 the border 1.5 rounds to 2 and
		 * the rect spans x+2..x+60.
		 */
		private void drawLetterBox(Paint paint, Canvas canvas, int xPosition, int yPosition, float scale) {
			final int box_size = (int) (BOX_SIZE * scale);
			int strokeWidth = Math.round(getBorderSize(scale));
			boxRect.set(xPosition + strokeWidth, yPosition + strokeWidth, xPosition + box_size, yPosition + box_size);
			canvas.drawRect(boxRect, paint);
		}

		/**
		 * Draws nothing while the response is still the initial single-space placeholder. The text
		 * is centred horizontally, and its baseline is (textSize + box)/2 below the top: at scale
		 * 1 that is (15+30)/2 = 22.5, rounded to y+23.
		 */
		protected void drawResponseLettter(Canvas canvas, int xPosition,
				int yPosition, String response, boolean isBold, float scale) {
			final int box_size = (int) (BOX_SIZE * scale);
			if ((id == 0) && (response != " ")) {
				char[] let = response.toCharArray();
				responsePaint.setTextSize(15 * scale);
				responsePaint.setTypeface(fonts[isBold ? 0 : 1]);
				canvas.drawText(
						let,
						0,
						let.length,
						xPosition + Math.round(box_size / 2),
						yPosition
								+ Math.round((responsePaint.getTextSize() + box_size) / 2),
						responsePaint);
			}
		}

		protected Typeface getQuestionFont() {
			return fonts[1];
		}

		/**
		 * Sets the shader on the given Paint and returns that same Paint. A null Paint or an
		 * out-of-range id leaves the Paint unchanged, keeping any shader from an earlier call.
		 */
		private Paint createGradient(Paint paint, int gradientId, int xPosition,
				int yPosition, float scale) {
			if ((paint != null) && (gradientId >= 0)
					&& (gradientId < GRARIENTS_COLORS.length)) {
				int size = (int) (BOX_SIZE * scale);

				Shader gradient = new LinearGradient(xPosition, yPosition,
						xPosition + size, yPosition + size,
						GRARIENTS_COLORS[gradientId][0],
						GRARIENTS_COLORS[gradientId][1], Shader.TileMode.CLAMP);
				paint.setShader(gradient);
			}
			return paint;
		}

		private static final float BORDER_SIZE = 0.75f;

		/**
		 * Border grows by 0.75 per scale unit but never drops below 1 pixel: scale 1 gives 1,
		 * scale 4 gives 3.
		 */
		private static float getBorderSize(float scale) {
			return Math.max(1, scale * BORDER_SIZE);
		}
	}

	public static final float SELECTED_SCALE = 1.1f;
	/**
	 * Cell side in pixels at scale 1; every drawing size is BOX_SIZE times the scale, truncated to
	 * int.
	 */
	public static final int BOX_SIZE = 30;

    /**
     * Stored only for getX, getY and toString; drawing always uses the positions passed to each
     * draw call.
     */
    private final int x;
    private final int y;
	private final String miralorDirName;
    /**
     * Holds at most two questions, enforced by addQuestionRelation.
     */
    private final List<Question> questions;

	private BoxType boxType;

    private boolean isAddedArrow;
	private List<ArrowType> arrowTypes;
    private boolean isSelected;
    private boolean isActiveWorld;
    private String response;
    private int keywordLetterNumber = 0;
    /**
     * Cached decoded image for an image question, filled lazily in drawBackground.
     */
    private Bitmap tempBitmap;

	private Paint questionText;

	private boolean isComplete;
	private boolean isHintOpen;

	/**
	 * Shared by all boxes; set from the first constructor call that passes a non-null manager and
	 * never replaced afterwards.
	 */
	private static AssetManager assetManager;

	public MiralorBox(int x, int y, String miralorDirName, AssetManager am) {
        this.x = x;
        this.y = y;
		this.miralorDirName = miralorDirName;

		if (assetManager == null) {
			assetManager = am;
		}

        boxType = BoxType.LETTER;
        questions = new ArrayList<Question>(2);

        questionText = new Paint();
        questionText.setTextAlign(Align.CENTER);
        questionText.setColor(Color.BLACK);
        questionText.setAntiAlias(true);
        // This is the first use of BoxType here, so the assetManager assignment above must come
        // first for LETTER's fonts to load.
        questionText.setTypeface(boxType.getQuestionFont());

        isAddedArrow = false;
        arrowTypes = new ArrayList<ArrowType>(8);
        isSelected = false;
        isActiveWorld = false;
        // A single space marks an empty cell; drawResponseLettter skips it.
        response = " ";
	}

	public int getKeywordLetterNumber() {
		return keywordLetterNumber;
	}

	public void setKeywordLetterNumber(int keywordLetterNumber) {
		this.keywordLetterNumber = keywordLetterNumber;
	}

	/**
	 * Refreshes the completion latch first, then chooses by priority: highlighted letter, else
	 * letter in the active word, else plain cell, each with a completed variant used when the cell
	 * is complete or its hint is open. Non-LETTER types draw nothing here.
	 */
	public void drawLetterBackground(Canvas canvas, int xPosition, int yPosition, float scale) {
		isCompleteCheck();
		switch (boxType) {
		case LETTER:

			if (isSelected()) {
				if (!isComplete && !isHintOpen) {
					boxType.drawLetterSelected(canvas, xPosition, yPosition, scale);
				} else {
					boxType.drawCompleteLetterSelected(canvas, xPosition, yPosition, scale);
				}
			} else {
				if (isActiveWorld()) {
					if (!isComplete && !isHintOpen) {
						boxType.drawLetterWordSelected(canvas, xPosition, yPosition, scale);
					} else {
						boxType.drawCompleteLetterWordSelected(canvas, xPosition, yPosition, scale);
					}
				} else {
					if (!isComplete && !isHintOpen) {
						boxType.drawBackground(canvas, xPosition, yPosition, scale);
					} else {
						boxType.drawCompleteBackground(canvas, xPosition, yPosition, scale);
					}
				}
			}
			break;
		}
	}

	public void drawResultLetters(Canvas canvas, int xPosition, int yPosition, float scale) {
		// Letters are drawn bold once the cell is complete or its hint is open.
		boxType.drawResponseLettter(canvas, xPosition, yPosition, response, isComplete || isHintOpen, scale);
	}

	public void drawArrow(Canvas canvas, int xPosition, int yPosition, float scale) {
		if (isAddedArrow) {
			for (ArrowType arrowType : arrowTypes) {
				arrowType.draw(canvas, xPosition, yPosition, scale);
			}
		}
	}

	public void drawKeywordFrame(Canvas canvas, int xPosition, int yPosition, float scale, int keywordLetterNumber) {
		boxType.drawKeywordFrame(canvas, xPosition, yPosition, scale, keywordLetterNumber);
	}

	/**
	 * LETTER defers to drawLetterBackground, MAIN_QUESTION draws its first question as text or
	 * image, and SLAVE_QUESTION draws nothing.
	 */
	public void drawBackground(Canvas canvas, int xPosition, int yPosition, float scale) {
		if (canvas == null) {
			return;
		}
		switch (boxType) {
		case LETTER:
			drawLetterBackground(canvas, xPosition, yPosition, scale);
			break;
		case MAIN_QUESTION:
			final int box_size = (int) (BOX_SIZE * scale);
			// The formatted text is split on underscores into lines and centred vertically. At
			// scale 1, textSize is 5, lineHeight 6 and the first baseline y+10; with two lines it
			// moves up 3, giving y+7 and y+13. A main question box must hold exactly one question.
			if (getQuestions().get(0).getQuestionData().getQuestionValue().isTextQuestion()) {
				boxType.drawTextBackground(canvas, xPosition, yPosition, scale);
				final float textSize = 5 * scale;
				questionText.setTextSize(textSize);
				final int lineHeight = (int) (textSize * 1.2);

				int size = getQuestions().size();
				if (size != 1) {
					throw new RuntimeException("Wrong Question data in Box");
				}
				int textY = yPosition + Math.round((box_size / 2 - textSize));
				String[] linesArray = getQuestions().get(0)
						.getQuestionData()
						.getQuestionValue()
						.getFormatted().split("_");
				if (linesArray.length % 2 == 0) {
					textY -= lineHeight / 2;
				}

				for (int i = 0; i < linesArray.length; i++) {
					canvas.drawText(linesArray[i], xPosition + Math.round(box_size / 2), textY, questionText);
					textY += lineHeight;
				}
			} else {
				final String url = miralorDirName + "/" + getQuestions().get(0).getQuestionData().getQuestionValue().getUrl();
				// The image is decoded from the miralor folder only once and then reused from
				// tempBitmap. If decoding yields null, it is tried again on the next draw and
				// nothing is drawn.
				if (getTempBitmap() == null) {
					tempBitmap = BitmapFactory.decodeFile(url);
				}
				Log.v("SkanwordsFunc", miralorDirName + " tempBitmap " + tempBitmap);
				float borderSize = getBorderSize(scale);
				// Image size covers the question's span in cells minus the border: a two-cell
				// width at scale 1 gives 2*30-1 = 59. A new scaled copy is created on every draw,
				// offset by the border.
				final int w =
						Math.round(getQuestions().get(0).getQuestionData().getQuestionValue().getWidth() * box_size - borderSize);
				final int h =
						Math.round(getQuestions().get(0).getQuestionData().getQuestionValue().getHeight() * box_size - borderSize);
				if (getTempBitmap() != null) {
					canvas.drawBitmap(Bitmap.createScaledBitmap(getTempBitmap(), w, h, false), Math.round(xPosition + borderSize), Math.round(yPosition + borderSize), null);
				}
			}
			break;
		}

	}

	public float getBorderSize(float scale) {
		return BoxType.getBorderSize(scale);
	}

	/**
	 * Adding a third question throws a RuntimeException.
	 */
	public void addQuestionRelation(Question q) {
		int size = getQuestions().size();
		if (size >= 2) {
			throw new RuntimeException("full questions List");
		}
		getQuestions().add(q);
	}

	public void addQuestionBox(Question q, Boolean isMainQuestion) {
		// The type is switched before the add, so it changes even when addQuestionRelation throws.
		boxType = isMainQuestion ? BoxType.MAIN_QUESTION : BoxType.SLAVE_QUESTION;
		addQuestionRelation(q);
	}

	public void addArrow(ArrowType arrow) {
        isAddedArrow = true;
        arrowTypes.add(arrow);
    }

	public void setHighlightLetter(boolean isChosen) {
        isSelected = isChosen;
    }

    public BoxType getBoxType() {
        return boxType;
    }

	public List<Question> getQuestions() {
		return questions;
    }

	public void setHighlightdWord(boolean isActive) {
        isActiveWorld = isActive;
    }

    /**
     * The letter is frozen once the cell is complete or its hint is open; later input is ignored.
     */
    public void setResponse(String response) {
		if (!isComplete && !isHintOpen) {
            this.response = response;
		}
    }

	public String getLatterResponse() {
		return response;
    }

	public Bitmap getTempBitmap() {
		return tempBitmap;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isActiveWorld() {
        return isActiveWorld;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public String toString() {
    	return "BOX" + "[" + x + ", " + y + "]" + " type =" + boxType + "  letter =" + response;
    }

	/**
	 * Completion latches: it turns true as soon as any attached question reports complete, and
	 * nothing here resets it. setCompletition sets the same flag directly.
	 */
	private boolean isCompleteCheck() {
		boolean isComplete = this.isComplete;
		if (questions != null && !isComplete) {
			for (Question quest : questions) {
				if (quest.isComplete()) {
					isComplete = true;
					break;
				}
			}
			this.isComplete = isComplete;
		}
		return isComplete;
	}

	public boolean isHintOpen() {
		return isHintOpen;
	}

	public void setCompletition() {
		isComplete = true;
	}

	public boolean isComplete() {
		return isComplete;
	}

	/**
	 * Unlike completion, the hint flag can be cleared again, which unlocks setResponse unless the
	 * cell is also complete.
	 */
	public void setHintOpen(boolean isHintOpen) {
		this.isHintOpen = isHintOpen;
	}

}
