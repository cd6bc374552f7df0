/*
 * Abstract base for crop tools: each touch gesture traces a freehand outline over a snapshot of
 * the crop canvas, and subclasses do the actual cut in cutUp when the finger lifts. On
 * ACTION_DOWN, doTouchAction copies the canvas bitmap into mSavedBitmap. Each later frame goes
 * through doDraw, which rebuilds the off-screen canvas from that snapshot plus the current path.
 * An optional image passed to the constructor is kept together with a reduced copy, and
 * drawPreviewImage draws that copy centred in a tool preview.
 */
package jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.MotionEvent;

import jp.co.velbemex.android.scrapbook.Constants;
import jp.co.velbemex.android.scrapbook.drawing.canvas.CanvasView;
import jp.co.velbemex.android.scrapbook.drawing.canvas.CropCanvasView;

public abstract class SkeletaCropPath implements DrawTool {
	private static final int PREVIEW_SIZE = 40;

	/**
	 * Minimum movement in pixels, on either axis, before a move event extends the path.
	 */
	protected final int TOUCH_TOLERANCE = 4;

	private Bitmap mImage;
	private Bitmap mPreviewImage;

	protected Bitmap mSavedBitmap;

	protected Path mPath;
	Paint mPaint;

	/**
	 * Subclasses may read this; the constructor's image is stored in mImage, not here.
	 */
	protected Bitmap thump;

	protected float mX, mY;

	public SkeletaCropPath() {
		mPaint = new Paint();
		mPaint.setColor(Color.rgb(255, 204, 255));
		mPaint.setStrokeWidth(3);
		mPaint.setStyle(Paint.Style.STROKE);

		mPath = new Path();
	}

	public SkeletaCropPath(Bitmap thump) {
		mPaint = new Paint();
		mPaint.setColor(Color.rgb(255, 204, 255));
		mPaint.setStrokeWidth(3);
		mPaint.setStyle(Paint.Style.STROKE);

		mPath = new Path();

		// Fields are still null at this point, so initializeHelper only stores the image and
		// builds its preview.
		initializeHelper(thump);
	}

	protected void touchStart(float x, float y) {
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}

	/**
	 * Smooths the stroke by curving to the midpoint between the last kept point and the new one.
	 * For example, with the last point at (10,10) and a move to (20,10), dx = 10 ≥ 4, so the curve
	 * ends at (15,10) and (20,10) becomes the control point for the next segment. Smaller moves
	 * are dropped without updating mX/mY, so tiny steps add up until they pass the tolerance.
	 */
	protected void touchMove(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
	}

	protected void touchUp() {
		mPath.lineTo(mX, mY);
		mPath.reset();
	}

	@Override
	public boolean doTouchAction(MotionEvent event, CanvasView cv, Canvas offScreenCanvas) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The canvas view must be a CropCanvasView, because the cast fails for any other
			// CanvasView.
			Bitmap bmp = ((CropCanvasView)cv).getCanvasBitmap();
			if(bmp == null){
				return false;
			}
			// The snapshot is a mutable copy, so redrawing it every frame keeps earlier outlines
			// from piling up in the picture.
			mSavedBitmap = bmp.copy(Constants.BITMAP_CONFIG, true);
			touchStart(x, y);
			doDraw(offScreenCanvas);
			cv.repaintCanvas();
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves and lifts are ignored until a down event has produced a snapshot.
			if(mSavedBitmap != null){
				touchMove(x, y);
				doDraw(offScreenCanvas);
				cv.repaintCanvas();
			}
			break;
		case MotionEvent.ACTION_UP:
			if(mSavedBitmap != null){
				touchUp();
				cutUp(offScreenCanvas, cv);
				cv.repaintCanvas();
			}
			break;
		default:
			break;
		}

		return true;
	}

	abstract void cutUp(Canvas offScreenCanvas, CanvasView cv);

	/**
	 * Clearing to transparent first means the result is exactly the snapshot plus the current
	 * outline.
	 */
	protected void doDraw(Canvas canvas) {
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);

		Matrix matrix = new Matrix();

		canvas.drawBitmap(mSavedBitmap, matrix, new Paint());
		canvas.drawPath(mPath, mPaint);
	}

	@Override
	public void setSize(int size) {
	}

	@Override
	public int getColor() {
		return 0;
	}

	@Override
	public int getSize() {
		return 0;
	}
	
	@Override
	public void setEraserMode(boolean mode) {
	}

	@Override
	public boolean isEraserMode() {
		return false;
	}
	
	/**
	 * Centres the preview using half the clip's right and bottom edges. It returns true only when
	 * neither a preview nor an original image exists.
	 */
	@Override
	public boolean drawPreviewImage(Canvas canvas) {
		Rect r = canvas.getClipBounds();
		int cWidth = r.right;
		int cHeight = r.bottom;
		int cCenterX = cWidth/2;
		int cCenterY = cHeight/2;

		canvas.drawColor(Color.argb(255, 220, 220, 220));

		boolean isErrorMarkDrawn = false;
		Bitmap bitmap = mPreviewImage != null ? mPreviewImage : mImage;

		if(bitmap != null){
			int startX = cCenterX - bitmap.getWidth()/2;
			int startY = cCenterY - bitmap.getHeight()/2;
			canvas.drawBitmap(bitmap, startX, startY, new Paint());
		}else{
			isErrorMarkDrawn = true;
		}

		return isErrorMarkDrawn;
	}

	/**
	 * The image must be non-null. When the image fits within 40×40 it is copied at full size;
	 * otherwise both sides are scaled by 40 over the longer side. For example, 200×100 gives f =
	 * 0.2 and a 40×20 preview. The 1000000 factors cancel out.
	 */
	private void initializeHelper(Bitmap image) {
		if (mPreviewImage != null){
			mPreviewImage.recycle();
		}
		if (mImage != null){
			mImage.recycle();
		}

		mImage = image;
		if(PREVIEW_SIZE >=image.getWidth() && PREVIEW_SIZE >= image.getHeight() ){
			mPreviewImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(),image.getHeight());
		}else{
			int maxValue;
			if(image.getWidth() < image.getHeight()){
				maxValue = image.getHeight();
			}else{
				maxValue = image.getWidth();
			}

			float f =((float) PREVIEW_SIZE * 1000000) / ((float)maxValue * 1000000);
			int w = (int) (image.getWidth() * f);
			int h = (int) (image.getHeight() * f);
			mPreviewImage = Bitmap.createScaledBitmap(image, w, h, true);
		}
	}

	public abstract void init();

	/**
	 * Releases the image and its preview through finalize and ignores any exception it throws.
	 */
	@Override
	public void destroy() {
		try {
			this.finalize();
		} catch (Throwable e) {
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if(mImage != null){
			mImage.recycle();
			mImage = null;
		}
		if(mPreviewImage != null){
			mPreviewImage.recycle();
			mPreviewImage = null;
		}
		super.finalize();
	}
}
