/*
 * Draws one filled pale-yellow shape: a rectangle whose bottom edge narrows to a point, sized from
 * the default display rather than from the view's own bounds. The path is built once in the
 * constructor and onDraw only paints it.
 */
package org.miralor.and.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class ClosedTaskBgView extends View {
	
	
	private Paint mPaint = new Paint();
	private Path mPath = new Path();
	
	public ClosedTaskBgView(Context context, AttributeSet attrs) {
		super(context, attrs);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		// 15 dp converted to pixels and rounded, so at density 2.0 this is (int)(30 + 0.5) = 30.
		float offsetUp = (int)(15*getContext().getResources().getDisplayMetrics().density+0.5f);
		
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.parseColor("#FCF2D6"));
		mPath.reset();
		mPath.moveTo(0, 0);
		mPath.lineTo(size.x-2*offsetUp, 0);
		mPath.lineTo(size.x-2*offsetUp, size.y * 0.45f);
		// The width is size.x - 2*offsetUp, so its midpoint is size.x/2 - offsetUp; the tip sits
		// there at half the screen height, below the sides, which end at 45%.
		mPath.lineTo(size.x / 2 - offsetUp, size.y * 0.5f);
		mPath.lineTo(0, size.y * 0.45f); 
		mPath.lineTo(0, 0);
		
	}
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
		canvas.drawPath(mPath, mPaint);
    }
	
}
