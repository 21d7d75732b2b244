package org.miralor.and.scanwordgame;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.Serializable;

/**
 * Arrow drawn in the first cell of an answer: where the word comes from and where it goes.
 * Codes as the server sends them: 1 from the left going right, 2 from above going down, 3 from
 * the left going down, 4 from above going right, 5 from the right going down, 6 from below going
 * right, 0 none.
 */
public class ArrowType implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int NONE = 0;

	/**
	 * Per code, in cell units (0..1): the entry point on the edge, the bend point and the
	 * direction the word goes (dx, dy).
	 */
	private static final float[][] SHAPES = {
			{},
			{ 0f, 0.5f, 0f, 0.5f, 1, 0 },
			{ 0.5f, 0f, 0.5f, 0f, 0, 1 },
			{ 0f, 0.2f, 0.2f, 0.2f, 0, 1 },
			{ 0.2f, 0f, 0.2f, 0.2f, 1, 0 },
			{ 1f, 0.2f, 0.8f, 0.2f, 0, 1 },
			{ 0.2f, 1f, 0.2f, 0.8f, 1, 0 } };

	private static Paint sPaint;

	private final int mType;

	private ArrowType(int type) {
		mType = type;
	}

	public static ArrowType create(int type) {
		return new ArrowType(type >= 0 && type < SHAPES.length ? type : NONE);
	}

	/**
	 * Draws a short stem from the entry point to the bend and a head pointing the way the word
	 * goes. A cell is MiralorBox.BOX_SIZE * scale pixels wide.
	 */
	public void draw(Canvas canvas, int x, int y, float scale) {
		if (mType == NONE || canvas == null) {
			return;
		}
		if (sPaint == null) {
			sPaint = new Paint();
			sPaint.setColor(Color.parseColor("#3a6d99"));
			sPaint.setAntiAlias(true);
		}
		float[] shape = SHAPES[mType];
		float size = MiralorBox.BOX_SIZE * scale;
		float head = size * 0.1f;
		float stroke = Math.max(1, scale);
		float ex = x + shape[0] * size;
		float ey = y + shape[1] * size;
		float bx = x + shape[2] * size;
		float by = y + shape[3] * size;
		float dx = shape[4];
		float dy = shape[5];

		sPaint.setStyle(Paint.Style.STROKE);
		sPaint.setStrokeWidth(stroke);
		if (ex != bx || ey != by) {
			canvas.drawLine(ex, ey, bx, by, sPaint);
		}
		// the tip sits one head length past the bend, along the word's direction
		float tx = bx + dx * head;
		float ty = by + dy * head;
		canvas.drawLine(bx, by, tx, ty, sPaint);

		Path path = new Path();
		path.moveTo(tx + dx * head, ty + dy * head);
		path.lineTo(tx + dy * head * 0.7f, ty + dx * head * 0.7f);
		path.lineTo(tx - dy * head * 0.7f, ty - dx * head * 0.7f);
		path.close();
		sPaint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, sPaint);
	}
}
