package org.miralor.and.scanwordgame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

import org.miralor.and.datamanager.MainDataManager;

/**
 * Shows the board that MiralorBoard draws. The bitmap is drawn at the render scale (one cell is
 * MiralorBox.BOX_SIZE * renderScale pixels) and the view's matrix zooms it; taps become board
 * positions for the ClickListener.
 */
public class MiralorImageView extends TouchImageView {

	public interface ClickListener {
		void onClick(MiralorBoard.Position pos);

		void onDoubleClick(MiralorBoard.Position pos);

		void onLongClick(MiralorBoard.Position pos);
	}

	/** Cell scale, in dp per board unit, that a picked cell is zoomed to. */
	private static final float ZOOM_IN_SCALE = 1.8f;
	/** Largest cell scale, in dp per board unit. */
	private static final float MAX_ZOOM_SCALE = 4f;
	/** Render scale factor of the increased-ratio option. */
	private static final float INCREASED_RATIO = 1.5f;

	private MiralorBoard mBoard;
	private ClickListener mClickListener;
	private Bitmap mBitmap;
	private float mRenderScale = 1;
	private float mDensity = 1;
	private int mMaxTextureSize = 2048;

	private MiralorBoard.Position mLastTapPosition;
	private long mLastTapTime;

	public MiralorImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setClickListener(ClickListener clickListener) {
		mClickListener = clickListener;
	}

	public void setBoard(MiralorBoard board) {
		mBoard = board;
		if (board == null) {
			mBitmap = null;
		}
	}

	/**
	 * The board is rendered sharp enough for the zoomed-in cell scale (more with the increased
	 * ratio option), but never larger than a texture may be, and is first shown whole.
	 */
	public void setBoard(MiralorBoard board, DisplayMetrics metrics, int maxTextureSize) {
		mBoard = board;
		mDensity = metrics.density;
		if (maxTextureSize > 0) {
			mMaxTextureSize = maxTextureSize;
		}
		float scale = ZOOM_IN_SCALE * mDensity;
		if (MainDataManager.getInstance().getOptions().isIncreasedRatio()) {
			scale *= INCREASED_RATIO;
		}
		mRenderScale = limitRenderScale(scale);
		updateMaxScale();
		render(true);
		fitToScreen();
	}

	public void setRenderScale(float scale) {
		mRenderScale = limitRenderScale(scale);
		updateMaxScale();
		render(true);
		resetScale();
	}

	private float limitRenderScale(float scale) {
		if (mBoard == null) {
			return scale;
		}
		int cells = Math.max(mBoard.getWidth(), mBoard.getHeight());
		if (cells * (int) (MiralorBox.BOX_SIZE * scale) > mMaxTextureSize) {
			scale = (float) Math.floor(mMaxTextureSize * 100f / (MiralorBox.BOX_SIZE * cells)) / 100f;
		}
		return scale;
	}

	private void updateMaxScale() {
		setMaxScale(MAX_ZOOM_SCALE * mDensity / mRenderScale);
	}

	/**
	 * Redraws the board; animate redraws every cell (a finished word recolours cells outside the
	 * highlighted one), otherwise only the changed cells are drawn.
	 */
	public void render(boolean animate) {
		if (mBoard == null) {
			return;
		}
		Bitmap bitmap = mBoard.drawMiralor(mRenderScale, animate);
		if (bitmap != mBitmap) {
			mBitmap = bitmap;
			// one bitmap pixel per drawable unit, whatever the screen density
			bitmap.setDensity(Bitmap.DENSITY_NONE);
			setImageBitmap(bitmap);
			applyMatrix();
		} else {
			invalidate();
		}
	}

	/**
	 * Re-applies the limits after the view changed size (the keyboard came or went).
	 */
	public void refresh() {
		applyMatrix();
	}

	/**
	 * Zooms up to the reading scale about the highlighted cell; a closer zoom is kept.
	 */
	public void zoomIn() {
		if (mBoard == null || mBitmap == null) {
			return;
		}
		float target = ZOOM_IN_SCALE * mDensity / mRenderScale;
		if (getScale() >= target) {
			return;
		}
		float pivotX = getWidth() / 2f;
		float pivotY = getHeight() / 2f;
		MiralorBoard.Position pos = mBoard.getHighlightLetter();
		if (pos != null) {
			RectF rect = getCellRect(pos);
			getImageMatrix().mapRect(rect);
			pivotX = rect.centerX();
			pivotY = rect.centerY();
		}
		setScale(target, pivotX, pivotY);
	}

	/**
	 * Scrolls the cell into the view, which the layout keeps above the keyboard.
	 */
	public void ensureVisible(MiralorBoard.Position pos) {
		if (pos == null || mBoard == null || mBitmap == null) {
			return;
		}
		scrollToVisible(getCellRect(pos));
	}

	private int getCellSize() {
		// the same rounding as MiralorBoard.drawMiralor
		return (int) (MiralorBox.BOX_SIZE * mRenderScale);
	}

	private RectF getCellRect(MiralorBoard.Position pos) {
		int cell = getCellSize();
		return new RectF(pos.across * cell, pos.down * cell, (pos.across + 1) * cell, (pos.down + 1) * cell);
	}

	/**
	 * The board position under a point of the view, or null outside the board.
	 */
	private MiralorBoard.Position getPositionAt(float x, float y) {
		if (mBoard == null || mBitmap == null) {
			return null;
		}
		PointF point = toImagePoint(x, y);
		int cell = getCellSize();
		if (point.x < 0 || point.y < 0) {
			return null;
		}
		int across = (int) (point.x / cell);
		int down = (int) (point.y / cell);
		if (across >= mBoard.getWidth() || down >= mBoard.getHeight()) {
			return null;
		}
		return new MiralorBoard.Position(across, down);
	}

	@Override
	protected void onTap(float x, float y) {
		MiralorBoard.Position pos = getPositionAt(x, y);
		if (pos == null || mClickListener == null) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		boolean isDouble = pos.equals(mLastTapPosition) && now - mLastTapTime < ViewConfiguration.getDoubleTapTimeout();
		mLastTapPosition = pos;
		mLastTapTime = now;
		mClickListener.onClick(pos);
		if (isDouble && mClickListener != null) {
			mClickListener.onDoubleClick(pos);
		}
	}

	@Override
	protected void onLongTap(float x, float y) {
		MiralorBoard.Position pos = getPositionAt(x, y);
		if (pos != null && mClickListener != null) {
			mClickListener.onLongClick(pos);
		}
	}
}
