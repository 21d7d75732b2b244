package org.miralor.and.scanwordgame;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose picture is panned with one finger and zoomed with two. The picture never
 * shrinks below the size that fits the view; a smaller picture stays centred. The delegate hears
 * once per gesture when a scroll or a scale starts.
 */
public class TouchImageView extends ImageView {

	public interface ImageViewDelegate {
		void scrollStarted();

		void scaleStarted();
	}

	private final Matrix mMatrix = new Matrix();
	private final float[] mValues = new float[9];
	private float mMaxScale = 4f;
	private boolean mFitPending = false;
	private boolean mScrolling = false;

	private ImageViewDelegate mDelegate;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		// a plain OnGestureListener: no double-tap detection, so every tap reaches onTap at once
		mGestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScrolling = false;
				return true;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onTap(e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (!mScrolling) {
					mScrolling = true;
					if (mDelegate != null) {
						mDelegate.scrollStarted();
					}
				}
				mMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				onLongTap(e.getX(), e.getY());
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}
		});
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				if (mDelegate != null) {
					mDelegate.scaleStarted();
				}
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				setScale(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setDelegate(ImageViewDelegate delegate) {
		mDelegate = delegate;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	/**
	 * A tap at view coordinates; subclasses map it onto their picture.
	 */
	protected void onTap(float x, float y) {
		performClick();
	}

	protected void onLongTap(float x, float y) {
		performLongClick();
	}

	public float getScale() {
		mMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	protected void setMaxScale(float maxScale) {
		mMaxScale = maxScale;
	}

	/**
	 * The scale at which the whole picture fits the view, or 0 before layout.
	 */
	protected float getFitScale() {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || getHeight() == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return 0;
		}
		return Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
	}

	private float clampScale(float scale) {
		float min = Math.min(getFitScale(), mMaxScale);
		return Math.max(min, Math.min(scale, mMaxScale));
	}

	/**
	 * Scales the picture about a point of the view, within the fit and maximum scales.
	 */
	public void setScale(float scale, float pivotX, float pivotY) {
		float current = getScale();
		float target = clampScale(scale);
		if (current > 0) {
			mMatrix.postScale(target / current, target / current, pivotX, pivotY);
			applyMatrix();
		}
	}

	/**
	 * Shows the whole picture; before the first layout it waits for the view size.
	 */
	public void fitToScreen() {
		float fit = getFitScale();
		if (fit <= 0) {
			mFitPending = true;
			return;
		}
		mFitPending = false;
		mMatrix.setScale(fit, fit);
		applyMatrix();
	}

	/**
	 * Sets the picture to its own pixel size at the top-left corner.
	 */
	protected void resetScale() {
		mMatrix.reset();
		mMatrix.postScale(clampScale(1), clampScale(1));
		applyMatrix();
	}

	/**
	 * Scrolls the least needed for a rectangle of the picture to lie inside the view.
	 */
	protected void scrollToVisible(RectF imageRect) {
		RectF rect = new RectF(imageRect);
		mMatrix.mapRect(rect);
		float dx = 0;
		float dy = 0;
		if (rect.left < 0 || rect.width() > getWidth()) {
			dx = -rect.left;
		} else if (rect.right > getWidth()) {
			dx = getWidth() - rect.right;
		}
		if (rect.top < 0 || rect.height() > getHeight()) {
			dy = -rect.top;
		} else if (rect.bottom > getHeight()) {
			dy = getHeight() - rect.bottom;
		}
		mMatrix.postTranslate(dx, dy);
		applyMatrix();
	}

	/**
	 * Maps a point of the view onto the picture's pixels.
	 */
	protected PointF toImagePoint(float x, float y) {
		Matrix inverse = new Matrix();
		mMatrix.invert(inverse);
		float[] point = { x, y };
		inverse.mapPoints(point);
		return new PointF(point[0], point[1]);
	}

	/**
	 * Keeps the scale within its limits and the picture on screen (centred where it is smaller
	 * than the view), then hands the matrix to the ImageView.
	 */
	protected void applyMatrix() {
		Drawable drawable = getDrawable();
		if (drawable != null && getWidth() > 0 && getHeight() > 0) {
			float scale = getScale();
			float clamped = clampScale(scale);
			if (scale > 0 && clamped != scale) {
				mMatrix.postScale(clamped / scale, clamped / scale);
			}
			RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			mMatrix.mapRect(rect);
			mMatrix.postTranslate(fixOffset(rect.left, rect.width(), getWidth()), fixOffset(rect.top, rect.height(), getHeight()));
		}
		setImageMatrix(mMatrix);
		invalidate();
	}

	private static float fixOffset(float start, float content, float view) {
		if (content <= view) {
			return (view - content) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		if (start + content < view) {
			return view - start - content;
		}
		return 0;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mFitPending) {
			fitToScreen();
		} else {
			applyMatrix();
		}
	}
}
