/*
 * Abstract freehand brush that draws one smoothed stroke per gesture over a snapshot of the
 * canvas. On ACTION_DOWN it calls saveCanvas and copies the canvas bitmap; on each move, doDraw
 * rebuilds the off-screen canvas from that copy plus the growing path. The snapshot is recycled on
 * ACTION_UP. Colour, width and eraser mode all live in the shared Paint, which subclasses such as
 * Square adjust.
 */
package jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

import jp.co.velbemex.android.scrapbook.Constants;
import jp.co.velbemex.android.scrapbook.drawing.canvas.CanvasView;

abstract class SkeletalPathBrush implements Brush {
	private final int TOUCH_TOLERANCE = 4;

	private float mX, mY;
	Paint mPaint;
	private Path mPath;
	private Bitmap mSavedBitmap;
	private boolean mIsEraser;

	public SkeletalPathBrush() {
		mPaint = new Paint();
		mPaint.setColor(Color.BLACK);
		mPaint.setStrokeWidth(14);
		mPaint.setStyle(Paint.Style.STROKE);

		mPath = new Path();
	}

	@Override
	public boolean doTouchAction(MotionEvent event, CanvasView cv, Canvas offScreenCanvas) {
		boolean ret = true;

		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// With no canvas bitmap, no stroke starts and the event is reported as unhandled.
			Bitmap bmp = cv.getCanvasBitmap();
			if(bmp == null){
				ret = false;
				break;
			}
			// Saving happens before the snapshot is taken, so the saved state is the picture from
			// before the stroke.
			cv.saveCanvas();
			mSavedBitmap = bmp.copy(Constants.BITMAP_CONFIG, true);
			touchStart(x, y);
			doDraw(offScreenCanvas);
			cv.repaintCanvas();
			break;
		case MotionEvent.ACTION_MOVE:
			touchMove(x, y);
			doDraw(offScreenCanvas);
			cv.repaintCanvas();
			break;
		case MotionEvent.ACTION_UP:
			touchUp();
			cv.repaintCanvas();
			if(mSavedBitmap != null){ mSavedBitmap.recycle(); }
			break;
		default:
			break;
		}

		return ret;
	}

	private void touchStart(float x, float y) {
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}

	private void touchMove(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		// Movements under four pixels on both axes are skipped and do not move the anchor, so slow
		// drags still advance once they have added up.
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
	}

	private void touchUp() {
		mPath.lineTo(mX, mY);
		mPath.reset();
	}

	private void doDraw(Canvas canvas) {
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);

		Matrix matrix = new Matrix();

		canvas.drawBitmap(mSavedBitmap, matrix, new Paint());
		canvas.drawPath(mPath, mPaint);
	}

	@Override
	public void setColor(int color) {
		mPaint.setColor(color);
	}

	@Override
	public void setSize(int size) {
		mPaint.setStrokeWidth(size);	
	}

	@Override
	public int getColor() {
		return  mPaint.getColor();
	}

	@Override
	public int getSize() {
		// The float stroke width is truncated, so a width of 14.7 reads back as 14.
		return (int) mPaint.getStrokeWidth();	
	}

	/**
	 * DST_OUT removes existing pixels wherever the stroke is opaque, so the colour is forced to
	 * opaque black. Leaving eraser mode does not restore the earlier colour; it stays black until
	 * setColor is called.
	 */
	@Override
	public void setEraserMode(boolean mode) {
		mIsEraser = mode;
		
		if(mode){
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			mPaint.setFilterBitmap(false);
			mPaint.setColor(Color.BLACK);
		}else{
			mPaint.setXfermode(null);
			mPaint.setFilterBitmap(true);
		}
	}

	@Override
	public boolean isEraserMode() {
		return mIsEraser;
	}
}
