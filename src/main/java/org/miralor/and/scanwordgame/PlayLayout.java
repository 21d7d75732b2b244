package org.miralor.and.scanwordgame;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.miralor.and.R;

/**
 * Root layout of the game screen. It tells its listener each time the on-screen keyboard (the
 * child with id playKeyboard) is shown or hidden; the board above it takes the rest of the height.
 */
public class PlayLayout extends LinearLayout {

	public interface IChandeKeyboardViewListener {
		void onChange(boolean isVisibilityKeyboard);
	}

	private IChandeKeyboardViewListener mListener;
	private Boolean mKeyboardVisible = null;

	public PlayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnChangeKeyboadListener(IChandeKeyboardViewListener listener) {
		mListener = listener;
	}

	/**
	 * A change of the keyboard's visibility asks for a new layout, so it is seen here.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		View keyboard = findViewById(R.id.playKeyboard);
		boolean visible = keyboard != null && keyboard.getVisibility() == View.VISIBLE;
		if (mKeyboardVisible == null || mKeyboardVisible != visible) {
			mKeyboardVisible = visible;
			if (mListener != null) {
				mListener.onChange(visible);
			}
		}
	}
}
