/*
 * Abstract stamp tool that places one impression where the finger goes down, then another each
 * time the finger has moved far enough from the last one. The position of the last stamp is kept
 * in mX/mY for subclasses' doDraw, which renders into the off-screen canvas. Eraser mode switches
 * the shared Paint to DST_OUT and sets black through the subclass's setColor.
 */
package jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

import jp.co.velbemex.android.scrapbook.drawing.canvas.CanvasView;

abstract class SkeletalStamp implements Stamp {
	private final int STAMP_DISTANCE = 100;

	private int mStampDistance;
	private boolean mIsEraser;

	protected int mX;
	protected int mY;

	protected Paint mPaint;

	SkeletalStamp() {
		mStampDistance = STAMP_DISTANCE;
		mPaint = new Paint();
	}

	void setStampDistance(int distance){
		mStampDistance = distance;
	}

	/**
	 * Returns true only when a stamp was drawn. Moves under the threshold, ACTION_UP and every
	 * other action return false.
	 */
	@Override
	public boolean doTouchAction(MotionEvent event, CanvasView cv, Canvas offScreenCanvas) {
		boolean ret = true;

		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			cv.saveCanvas();
			mX = x;
			mY = y;
			doDraw(offScreenCanvas);
			cv.repaintCanvas();
			break;
		case MotionEvent.ACTION_MOVE:
			int distance = calculateDistance(x, y);
			// The comparison is strict on the truncated distance. With the last stamp at (0,0), a
			// move to (60,80) gives exactly 100 and stamps nothing, while (61,80) gives 101 and
			// stamps.
			if(mStampDistance < distance){
				mX = x;
				mY = y;
				doDraw(offScreenCanvas);
				cv.repaintCanvas();
			}else{
				ret = false;
			}
			break;
		default:
			ret = false;
			break;
		}

		return ret;
	}

	/**
	 * The Euclidean distance is truncated toward zero by the int cast.
	 */
	private int calculateDistance(int x, int y){
		int dx = mX - x;
		int dy = mY - y;
		int distance  = (int) Math.sqrt((dx*dx) + (dy*dy));

		return distance;
	}

	abstract protected void doDraw(Canvas canvas);

	@Override
	public void setEraserMode(boolean mode) {
		mIsEraser = mode;
		
		if(mode){
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			mPaint.setFilterBitmap(false);
			setColor(Color.BLACK);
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
