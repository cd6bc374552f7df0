/*
 * Round, anti-aliased brush whose previews are filled dots at the canvas center, drawn with a copy
 * of the brush paint so the live stroke settings stay untouched.
 */
package jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;

class Circle extends SkeletalPathBrush {
	
	public Circle() {
    	mPaint.setStrokeCap(Paint.Cap.ROUND);
    	mPaint.setStrokeJoin(Paint.Join.ROUND);
    	mPaint.setAntiAlias(true);
	}
	
	public boolean drawPreviewImage(Canvas canvas) {
		drawPreviewImageHelper(canvas, true);
		return false;
	}
	
	public void drawImutablePreviewImage(Canvas canvas) {
		drawPreviewImageHelper(canvas, false);
	}
	
	private void drawPreviewImageHelper(Canvas canvas, boolean isEraserModeEnable) {
		Rect canvasSize = canvas.getClipBounds();				
		int width = canvasSize.right;
		int height = canvasSize.bottom;
		int centerX = width / 2;
		int centerY = height / 2;

		Paint usePaint = null;
		
		// With the flag set, the dot keeps the brush color and transfer mode; a 14 px stroke gives
		// radius 7, a dot as wide as the drawn line.
		if (isEraserModeEnable) {
			usePaint = new Paint(mPaint);

			// Preview dot is half the stroke width
			usePaint.setStrokeWidth(usePaint.getStrokeWidth() / 2.0f);
		} else {
			// A fixed black dot of radius 14, with any transfer mode removed so the dot is painted
			// plainly whatever mode the brush carries.
			usePaint = new Paint(mPaint);
			usePaint.setColor(Color.BLACK);
			usePaint.setStrokeWidth(14.0f);
			usePaint.setXfermode(null);
		}

		usePaint.setStyle(Style.FILL);		
		canvas.drawCircle(centerX, centerY, usePaint.getStrokeWidth(), usePaint);
	}


	@Override
	public void destroy() {}

}
