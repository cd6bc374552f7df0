/*
 * Path brush with square stroke caps, round joins and anti-aliasing. Its preview draws a filled
 * square centred in the canvas, either matching the current stroke width and paint or, for the
 * fixed preview, 28 pixels in plain black.
 */
package jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

class Square extends SkeletalPathBrush {

	public Square() {
		super();
		
		mPaint.setStrokeWidth(14);
		mPaint.setStrokeCap(Paint.Cap.SQUARE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setAntiAlias(true);
	}

	@Override
	public boolean drawPreviewImage(Canvas canvas) {
		drawPreviewImageHelper(canvas, true);
		return false;
	}

	@Override
	public void drawImutablePreviewImage(Canvas canvas) {
		drawPreviewImageHelper(canvas, false);
	}

	/**
	 * When variation is true, the square uses a copy of mPaint, so switching it to FILL does not
	 * change the brush. For example, at width 14 in a 100×100 clip, the square spans 43 to 57.
	 */
	private void drawPreviewImageHelper(Canvas canvas, boolean variation){
		Rect r = canvas.getClipBounds();
		int cWidth = r.right;
		int cHeight = r.bottom;
		int cCenterX = cWidth/2;
		int cCenterY = cHeight/2;

		Paint p = new Paint(mPaint);
		p.setStyle(Paint.Style.FILL);

		int squareSize;

		if(!variation){
			squareSize = 28;
		}else{
			squareSize = (int)(mPaint.getStrokeWidth());
		}

		int startX = cCenterX - squareSize/2;
		int startY = cCenterY - squareSize/2;
		int endX = startX + squareSize;
		int endY = startY + squareSize;

		Rect square = new Rect(startX, startY, endX, endY);

		if(!variation){
			p = new Paint();
			p.setColor(Color.BLACK);
		}
		canvas.drawRect(square, p);
	}

	@Override
	public void destroy() {
	}
}
