/*
 * Freehand crop tool: the traced outline is closed on lift, then cutUp redraws the saved bitmap
 * clipped to the inside or outside of that outline and has the crop view repaint. The paint
 * settings changed for the cut are restored afterwards and the path is reset for the next outline.
 */
package jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Region;

import jp.co.velbemex.android.scrapbook.drawing.canvas.CanvasView;
import jp.co.velbemex.android.scrapbook.drawing.canvas.CropCanvasView;

public class CropPath extends SkeletaCropPath {

    
    public CropPath() {
    	mPaint.setStrokeCap(Paint.Cap.ROUND);
    	mPaint.setStrokeJoin(Paint.Join.ROUND);
    	mPaint.setAntiAlias(true);
    }
    
    public CropPath(Bitmap thumb) {
    	super(thumb);
    	mPaint.setStrokeCap(Paint.Cap.ROUND);
    	mPaint.setStrokeJoin(Paint.Join.ROUND);
    	mPaint.setAntiAlias(true);
    }
    
    @Override
    public void init() {}

	@Override
	public void drawImutablePreviewImage(Canvas canvas) {
		drawPreviewImage(canvas);
	}
	
	@Override
	public void destroy() {}
	
	@Override
	protected void touchUp() {
		// Joins the last recorded point and closes the outline so it bounds a region that can be
		// clipped to.
		mPath.lineTo(mX, mY);
		mPath.close();
	}
	
	@Override
	protected void cutUp(Canvas offScreen, CanvasView canvasView) {

		offScreen.drawColor(0, PorterDuff.Mode.CLEAR);
		
		int alpha = mPaint.getAlpha();
		float strokewidh = mPaint.getStrokeWidth();
		
		// Zero width and zero alpha make this pass over the outline leave no visible line.
		mPaint.setStrokeWidth(0.0f);
		mPaint.setAlpha(0);
		
		mPaint.setStrokeCap(Paint.Cap.BUTT);  
		mPaint.setStrokeJoin(Paint.Join.BEVEL);

		// Draw path for crop
		offScreen.drawPath(mPath, mPaint);

		canvasView.setInitialImage(mSavedBitmap);
			
		// Keeps only the area outside the outline, or only the area inside it; the view must be a
		// CropCanvasView or the cast throws.
		if (((CropCanvasView)canvasView).isCropOutSide() == true) {
			offScreen.clipPath(mPath, Region.Op.DIFFERENCE);
		} else {
			offScreen.clipPath(mPath);
		}
		
		offScreen.drawBitmap(mSavedBitmap, new Matrix(), new Paint());		

		((CropCanvasView)canvasView).reDraw();

		mPaint.setAlpha(alpha);
		mPaint.setStrokeWidth(strokewidh);
    	mPaint.setStrokeCap(Paint.Cap.ROUND);
    	mPaint.setStrokeJoin(Paint.Join.ROUND);

		mPath.reset();
	}

	public void setColor(int currentCommonColor) {
		// The crop tool has no color.
	}
}
