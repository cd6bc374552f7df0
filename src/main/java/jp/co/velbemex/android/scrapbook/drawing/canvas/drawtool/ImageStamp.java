/*
 * Stamp tool that draws a tinted, size-scaled image centered on the touch point. It keeps original
 * bitmaps plus previews at most 40 px per side: setColor recolors all of them except the immutable
 * preview and keeps each pixel's alpha, while setSize rebuilds the working image and preview from
 * the originals, so sizes never compound. getInstance reloads one shared instance with each new
 * image; subclasses build their own through the protected constructor.
 */
package jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import jp.co.velbemex.android.scrapbook.Constants;
import jp.co.alnevo.debug.Dbg;

class ImageStamp extends SkeletalStamp {

	private int mSize;
	private int mColor;
	
	/**
	 * Bitmap drawn by doDraw: the original, tinted and scaled by size.
	 */
	protected Bitmap mImage;
	protected Bitmap mOriginalImage;
	/**
	 * Size-scaled preview; the field below holds the unsized preview it is scaled from.
	 */
	protected Bitmap mPreviewImage;
	/**
	 * Preview that keeps the loaded colors and is never changed by setSize or setColor.
	 */
	protected Bitmap mImutablePreviewImage;
	protected Bitmap mOriginalPreviewImage;
	private static final int PREVIEW_SIZE = 40;
		
	protected ImageStamp(Bitmap image) {
		initializeHelper(image);
	}
	
	/**
	 * Built by the empty private constructor, so its bitmaps stay null until getInstance loads
	 * one.
	 */
	private static ImageStamp mImageStampSingleton = new ImageStamp();
	
	private ImageStamp() {};
	
	public static ImageStamp getInstance(Bitmap image) {
		
		mImageStampSingleton.initializeHelper(image);
		return mImageStampSingleton;
	}
	
	/**
	 * Recycles every bitmap from the previous load before taking the new one. The caller hands
	 * over the image: setColor at the end replaces it with a tinted copy and recycles it.
	 */
	private void initializeHelper(Bitmap image) {
		
	    if (mOriginalPreviewImage != null) {
	    	mOriginalPreviewImage.recycle();
	    }
	    if (mPreviewImage != null) {
	    	mPreviewImage.recycle();
	    }	    
	    if (mImutablePreviewImage != null) {
	    	mImutablePreviewImage.recycle();
	    }
	    if (mOriginalImage != null) {
	    	mOriginalImage.recycle();
	    }
	    if (mImage != null) {
	    	mImage.recycle();
	    }
	    
	    
		mOriginalImage = image;
		mImage = image;
	    
		
	    if ((PREVIEW_SIZE >= image.getWidth()) && (PREVIEW_SIZE >= image.getHeight())) {
	    	mOriginalPreviewImage = Bitmap.createBitmap(
	    			image,
	    			0, 
	    			0, 
	    			image.getWidth(), 
	    			image.getHeight());
	    	mPreviewImage = Bitmap.createBitmap(
	    			image,
	    			0, 
	    			0, 
	    			image.getWidth(), 
	    			image.getHeight());
	    	// This copy is never tinted or resized later. A same-size scale would hand back the image
	    	// itself, which setColor recycles, so a real copy is made.
	    	mImutablePreviewImage = image.copy(Bitmap.Config.ARGB_8888, false);
		} else {
			
			// The scale is 40 over the longer side because the factor cancels: 200x100 gives 0.2,
			// so each preview is 40x20.
			int maxSide = image.getWidth() < image.getHeight() ? image.getHeight() : image.getWidth();
			float booster = 1000000;
			
			float scale = (PREVIEW_SIZE * booster) / (maxSide * booster);  
			int width = (int)((float)image.getWidth() * scale);
			int height = (int)((float)image.getHeight() * scale);
			
			mOriginalPreviewImage = Bitmap.createScaledBitmap(image, width, height, true);
			mPreviewImage = Bitmap.createScaledBitmap(image, width, height, true);
			mImutablePreviewImage = Bitmap.createScaledBitmap(image, width, height, true);
	    }
	    
		// Tints everything with the default color, then scales the working image and the preview
		// to the default size.
		setColor(DrawTools.DEFAULT_COLOR);
		mSize = DrawTools.DEFAULT_SIZE;
		setSize(mSize);
	}

	@Override
	protected void doDraw(Canvas canvas) {
		// Centers the image on (mX, mY): a 30 px wide image at x 100 is drawn from 85.
		int x = mX - mImage.getWidth() / 2;
		int y = mY - mImage.getHeight() / 2;
		
		canvas.drawBitmap(mImage, x, y, mPaint);
	}
	
	@Override
	public boolean drawPreviewImage(Canvas canvas) {
				
		Rect canvasSize = canvas.getClipBounds();				
		int width = canvasSize.right;
		int height = canvasSize.bottom;
		int centerX = width / 2;
		int centerY = height / 2;
		
		boolean noPreview = true;
		
		Bitmap preview;
		if (mPreviewImage != null) {
			preview = mPreviewImage;
		} else {
			preview = mImage;
		}
		
		if (preview != null) {
			int x = centerX - preview.getWidth() / 2;
			int y = centerY - preview.getHeight() / 2;
			
			canvas.drawBitmap(preview, x, y, new Paint());
			noPreview = false;
		}
		
		// True only when there was no bitmap to draw.
		return noPreview;
	}
	
	@Override
	public void setSize(int size) {
		
		// There is nothing to scale before an image is loaded, as on the bare shared instance;
		// mSize is then left unchanged.
		if (mOriginalImage == null || mOriginalPreviewImage == null) {
			return;
		}
		
		// Resize magnification
		float resizeScale = (float)((size * 1000000.0) / (13.0 * 1000000.0));
		
		// A zero or negative size leaves the bitmaps as they are but is still stored in mSize.
		if (0.f < resizeScale) {
	        Matrix matrix = new Matrix();
	        matrix.postScale(resizeScale, resizeScale);
	        
			mImage = Bitmap.createBitmap(
					mOriginalImage, 
					0, 
					0, 
					mOriginalImage.getWidth(), 
					mOriginalImage.getHeight(), 
					matrix, 
					true);
			
			mPreviewImage = Bitmap.createBitmap(
					mOriginalPreviewImage, 
					0, 
					0, 
					mOriginalPreviewImage.getWidth(), 
					mOriginalPreviewImage.getHeight(), 
					matrix, 
					true);
		}

		mSize = size;
	}
	
	@Override
	public int getSize() {
		return mSize;
	}
	
	@Override
	public int getColor() {
		return mColor;
	}

	protected Bitmap getImage() {
		return mImage;
	}
	
	protected void setImage(Bitmap image) {
		mImage = image;
	}
	
	protected Bitmap getOriginalImage() {
		return mOriginalImage;
	}
	
	protected void setOriginalImage(Bitmap image) {
		mOriginalImage = image;
	}
	
	@Override
	public void setColor(int color) {
		
		try {
			
			// New bitmaps are built before the old ones are recycled, so an OutOfMemoryError
			// partway through leaves every field on a usable bitmap and mColor unchanged.
			Bitmap omImage = mImage;
			Bitmap omOriginalImage = mOriginalImage;
			Bitmap omPreviewImage = mPreviewImage;
			Bitmap omOriginalPreviewImage = mOriginalPreviewImage;
			
			
			if (mImage != null) {
				mImage = fillImageByColor(mImage, color);
			}
			if (mOriginalImage != null) {
				mOriginalImage = fillImageByColor(mOriginalImage, color);
			}
			if (mPreviewImage != null) {
				mPreviewImage = fillImageByColor(mPreviewImage, color);
			}
			if (mOriginalPreviewImage != null) {
				mOriginalPreviewImage = fillImageByColor(mOriginalPreviewImage, color);
			}
			
			mColor = color;
			
			if (omImage != null) {
				omImage.recycle();
			}
			if (omOriginalImage != null) {
				omOriginalImage.recycle();
			}
			if (omPreviewImage != null) {
				omPreviewImage.recycle();
			}
			if (omOriginalPreviewImage != null) {
				omOriginalPreviewImage.recycle();
			}
		} catch(OutOfMemoryError o) {
			Dbg.trace();
		}
	}
	
    private Bitmap fillImageByColor(Bitmap image, int color) {  

        int width = image.getWidth(); 
        int height = image.getHeight();  
        int[] pixels = new int[width * height];  
        image.getPixels(pixels, 0, width, 0, 0, width, height);  
        for(int i = 0; i < pixels.length; i++) {  
        	// Keeps each pixel's alpha and replaces its RGB with the color's, dropping the color's
        	// own alpha: 0x80123456 tinted with 0xFFFF0000 becomes 0x80FF0000.
        	pixels[i] &= 0xff000000;
        	pixels[i] |= color & 0x00ffffff;
        }  
        
        Bitmap colordBitmap = Bitmap.createBitmap(pixels, width, height, Constants.BITMAP_CONFIG);  
        return colordBitmap;  
    }
    
	@Override
	public void drawImutablePreviewImage(Canvas canvas) {
		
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
	    if (mImutablePreviewImage != null) {
	    	mImutablePreviewImage.recycle();
	    	mImutablePreviewImage = null;
	    }
			
	    super.finalize();
	}

	/**
	 * Calls finalize at once to recycle all five bitmaps and null the fields; any Throwable is
	 * ignored.
	 */
	@Override
	public void destroy() {
		try {
			finalize();
		} catch (Throwable e) { }
	}
}
