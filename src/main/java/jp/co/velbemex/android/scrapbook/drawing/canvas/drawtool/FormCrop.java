/*
 * Crop tool built on one shared instance that holds an image and a small thumbnail preview.
 * getInstance must load the images before use; it recycles the bitmaps from the previous load,
 * then builds a preview at most 40 px per side. doTouchAction and the size, color and eraser-mode
 * methods do nothing or return fixed values, so what the tool visibly does is draw its preview,
 * and destroy releases its bitmaps.
 */
package jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import jp.co.velbemex.android.scrapbook.drawing.canvas.CanvasView;

public class FormCrop extends SkeletaCropPath {
	
	private int mSize;
	private Bitmap mImage;
	private Bitmap mOriginalImage;
	private Bitmap mPreviewImage;
	private Bitmap mOriginalPreviewImage;
	/**
	 * Longest preview side in pixels; thumbnails already within this bound are copied without
	 * scaling.
	 */
	private static final int PREVIEW_SIZE = 40;
	
	private static FormCrop mFormCropSigleton = new FormCrop();
	
	private FormCrop() {};
	
	public static FormCrop getInstance(Bitmap image, Bitmap thumb) {
		
		mFormCropSigleton.initializeHelper(image, thumb);
		return mFormCropSigleton;
	}
	
	/**
	 * The passed image becomes both the working image and the original image. When the thumbnail
	 * has to be scaled, the thumbnail itself is kept in mOriginalPreviewImage, which destroy
	 * recycles.
	 */
	private void initializeHelper(Bitmap image, Bitmap thumb) {
		
	    if (mPreviewImage != null) {
	    	mPreviewImage.recycle();
	    }
	    
    
	    if (mOriginalImage != null) {
	    	mOriginalImage.recycle();
	    }
	    if (mImage != null) {
	    	mImage.recycle();
	    }
	    
	    
		mOriginalImage = image;
		mImage = image;
	    
		
	    if ((PREVIEW_SIZE >= thumb.getWidth()) && (PREVIEW_SIZE >= thumb.getHeight())) {
	    	mPreviewImage = Bitmap.createBitmap(
	    			thumb,
	    			0, 
	    			0, 
	    			thumb.getWidth(), 
	    			thumb.getHeight());
		} else {
			
			// The factor cancels, so the scale is 40 over the longer side: a 200x100 thumbnail
			// gives 0.2 and a 40x20 preview.
			int maxSide = thumb.getWidth() < thumb.getHeight() ? thumb.getHeight() : thumb.getWidth();
			float booster = 1000000;
			
			float scale = (PREVIEW_SIZE * booster) / (maxSide * booster);  
			int width = (int)((float)thumb.getWidth() * scale);
			int height = (int)((float)thumb.getHeight() * scale);
			
			mOriginalPreviewImage = thumb;
			mPreviewImage = Bitmap.createScaledBitmap(thumb, width, height, true);
	    }
	    
		mSize = DrawTools.DEFAULT_SIZE;
		setSize(mSize);
	}
	
	@Override
	public boolean doTouchAction(MotionEvent event, CanvasView canvasView, Canvas offScreen) {    	

		return true;
	}
	
	@Override
	protected void doDraw(Canvas canvas) {
	
	}

	@Override
	protected void touchMove(float x, float y) {
        // A move under 4 px on both axes is ignored: starting from (10,10), (12,13) is dropped but
        // (14,10) is kept.
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= 4.0f || dy >= 4.0f) {

            mX = x;
            mY = y;
        }
	}
	
	@Override
	protected void touchStart(float x, float y) {
        mX = x;
        mY = y;
	}

	@Override
	protected void touchUp() { }

	@Override
	void cutUp(Canvas offScreen, CanvasView canvasView) { }
	
	@Override
	public boolean drawPreviewImage(Canvas canvas) {
				
		Rect canvasSize = canvas.getClipBounds();				
		int width = canvasSize.right;
		int height = canvasSize.bottom;
		int centerX = width / 2;
		int centerY = height / 2;
		
		// Light gray backdrop behind the centered thumbnail.
		canvas.drawColor(Color.argb(255, 220, 220, 220));
		int x = 0;
		int y = 0;
		boolean noPreview = true;
		
		Bitmap preview = null;
		if (mPreviewImage != null) {
			preview = mPreviewImage;
		} else {
			preview = mImage;
		}
		
		if (preview != null) {
			
			int mx = preview.getScaledWidth(canvas);
			int my = preview.getScaledHeight(canvas);
			
			// Falls back to the raw size when scaling to the canvas density gives zero.
			if (mx == 0) {
				mx = preview.getWidth();
				my = preview.getHeight();
			}
			
			// Centers the bitmap: a 40 px wide preview on a clip ending at 100 is drawn from x 30.
			x = centerX - mx / 2;
			y = centerY - my / 2;
			
			canvas.drawBitmap(preview, x, y, new Paint());
			noPreview = false;
		}
		preview = null;
		
		// True means nothing was drawn.
		return noPreview;
	}
	
	@Override
	public void drawImutablePreviewImage(Canvas canvas) {
		
	}
	
	@Override
	public void setSize(int size) {
	}
	
	@Override
	public int getSize() {
		return 0;
	}
	
	
	@Override
	public void init() {
	}
	@Override
	public int getColor() {
		return 0;
	}
	@Override
	public void setEraserMode(boolean isEraser) {
		
	}
	@Override
	public boolean isEraserMode() {
		return false;
	}
	/**
	 * Runs finalize directly to recycle every bitmap at once and null the fields; any Throwable is
	 * ignored.
	 */
	@Override
	public void destroy() {
		try {
			finalize();
		} catch (Throwable e) { }
	}
	
	@Override
	protected void finalize() throws Throwable {
		
	    if (mImage != null) {
	    	mImage.recycle();
	    	mImage = null;
	    }	    
	    if (mOriginalImage != null) {
	    	mOriginalImage.recycle();
	    	mOriginalImage = null;
	    }
	    if (mPreviewImage != null) {
	    	mPreviewImage.recycle();
	    	mPreviewImage = null;
	    }
	    if (mOriginalPreviewImage != null) {
	    	mOriginalPreviewImage.recycle();
	    	mOriginalPreviewImage = null;
	    }
			
	    super.finalize();
	}
}
