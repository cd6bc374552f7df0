/*
 * Builds a seal image by layering a background bitmap, a user picture and a foreground bitmap onto
 * an offscreen bitmap, which is then drawn centered in a 310 dp square. The inner ImageEditView
 * holds the picture, its optional mask and its scale, angle and position, and applies the mask
 * with a DST_IN blend. Setting a background, foreground or mask sizes and rebuilds the offscreen
 * bitmap, and onDraw does nothing until one of them has been set. Touch drags move the picture.
 * State is saved by writing the bitmaps as PNG files in the cache directory and the transform
 * values into the Bundle; restore reads those files and deletes them, and onStop recycles every
 * bitmap.
 */
package jp.co.velbemex.android.scrapbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.alnevo.debug.Dbg;

/**
 * オリジナルシール作成のViewクラス
 *
 */
public class SealCanvasView extends View {
    /**
     * Cache file names shared by the save and restore methods; restore deletes each file after
     * reading it.
     */
    private static final String IMAGE_BACKGROUND_FILENAME = "originalseal_image_background";
    private static final String IMAGE_FOREGROUND_FILENAME = "originalseal_image_foreground";

    private Bitmap mBackground;
    private Bitmap mForeground;
    private ImageEditView mTargetImageView;

    /**
     * Composite target that onDraw repaints on every pass; initializeOffScreen recreates it and
     * getMargedBitmap returns this same object.
     */
    private Bitmap mOffScreen;
    private Canvas mOffCanvas;

    /**
     * Destination rectangles sized by calcScaleForView, so each layer's longer side spans the 310
     * dp canvas.
     */
    private Rect mBackDstRect;
    private Rect mForeDstRect;
    
    private float mDensity;
    
    /**
     * Canvas side in dp; multiplying by mDensity gives pixels.
     */
    private static final int CANVAS_WIDTH_BY_DP = 310;
    private static final int CANVAS_HEIGTH_BY_DP = 310;
    
    /**
     * Pixel offsets that center the offscreen bitmap inside the 310 dp square; they are negative
     * if the offscreen bitmap is larger than that square.
     */
    private int mOffsetX;
    private int mOffsetY;
    
    /**
     * Each non-null layer is written as a PNG file; a failed write deletes the partial file, and a
     * null layer deletes any stale file from an earlier save, so restore loads only layers that
     * exist now.
     */
    public void onSaveInstanceState(Context context, Bundle save) {
    	File path = context.getCacheDir();
		
		File file = new File(path, IMAGE_FOREGROUND_FILENAME);
		if (mForeground != null) {
			try {
				FileOutputStream os = new FileOutputStream(file);
				mForeground.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.close();
			}
			catch (IOException e) {
				file.delete();
			}
		}
		else {
			file.delete();
		}
		
		file = new File(path, IMAGE_BACKGROUND_FILENAME);
		if (mBackground != null) {
			try {
				FileOutputStream os = new FileOutputStream(file);
				mBackground.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.close();
			}
			catch (IOException e) {
				file.delete();
			}
		}
		else {
			file.delete();
		}
		
		// The inner view saves the picture, the mask and the transform values the same way.
		mTargetImageView.onSaveInstanceState(context, save);
    }

    /**
     * Goes through setForeground and setBackground, so the destination rectangles and the
     * offscreen bitmap are rebuilt; because initializeOffScreen prefers the background rectangle,
     * the final offscreen size follows the background when both files exist.
     */
    public void onRestoreInstanceState(Context context, Bundle load) {
		File path = context.getCacheDir();
		
		File file = new File(path, IMAGE_FOREGROUND_FILENAME);
		if (file.exists()) {
			
			try {
				setForeground(Utils.loadBitmap(file, true));
			}
			catch (FileNotFoundException e) {

			}
			// The file is deleted whether or not loading succeeded, so a second restore without a
			// new save finds nothing.
			file.delete();
		}
		
		File backgroundFile = new File(path, IMAGE_BACKGROUND_FILENAME);
		if (backgroundFile.exists()) {
			
			try {
				setBackground(Utils.loadBitmap(backgroundFile, true));
			}
			catch (FileNotFoundException e) {

			}
			
			backgroundFile.delete();
		}
		
		// Restored last, so the picture and mask are loaded into the inner view after the outer
		// layers.
		mTargetImageView.onRestoreInstanceState(context, load);
    }

    /**
     * Recycles the bitmaps and clears mTargetImageView; the delegating methods below dereference
     * mTargetImageView without a check, so they must not be called after this.
     */
    public void onStop() {
    	if (mOffScreen != null) {
    		mOffScreen.recycle();
    		mOffScreen = null;
    	}
    	
		if (mForeground != null) {
			mForeground.recycle();
			mForeground = null;
		}
		
		if (mBackground != null) {
			mBackground.recycle();
			mBackground = null;
		}
		
		if (mTargetImageView != null) {
			mTargetImageView.recycle();
			mTargetImageView = null;
		}
	}

	public SealCanvasView(Context context) {
        super(context);
        initialize();
    }

    public SealCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }
    
    private void initialize() {
    	mTargetImageView = new ImageEditView();
    	
		// Density is read once; every dp-to-pixel conversion here uses this value.
		mDensity = getContext().getResources().getDisplayMetrics().density;
    }
    
    /**
     * The cast requires a BitmapDrawable, and any other Drawable type throws ClassCastException;
     * the inner setter recycles the previous picture and does not call applyMatrix, so the old
     * matrix stays until the next transform change.
     */
    public void setPicture(Drawable drawable) {

        BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
        Bitmap bmp = bmpDrawable.getBitmap();
        mTargetImageView.setImageDrawable(bmp);
    }
    
    public void setPicture(Bitmap bitmap) {
        mTargetImageView.setImageDrawable(bitmap);
    }
    
    /**
     * Identical to setPicture(Bitmap).
     */
    public void setPictureInInitialization(Bitmap bitmap) {
    	mTargetImageView.setImageDrawable(bitmap);
    }

    /**
     * 画像を取得する
     */
    public Bitmap getPicture() {
    	
       if (null == mTargetImageView.getDrawable()) return null;
        BitmapDrawable bmpDrawable = (BitmapDrawable) mTargetImageView.getDrawable();
        return bmpDrawable.getBitmap();
    }
    
    /**
     * 画像を画面中央に移動する（画像は即時にセットされアニメーションしない）. 
     */
    public void setPictureToCenter() {
    	// Only sets a flag, because centering needs the view size and so happens on the next
    	// doDraw.
    	mTargetImageView.translateToCenter();
    }
    
    /**
     * マスク(アルファチャンネル)をセットする。
     * このメソッドを明示的に呼ばない場合、自動的に不透明な値のアルファチャンネルが画像に適用される。
     * 差し替えの場合は、再度このメソッドを呼び出すこと。
     */
    public void setMask(Bitmap mask) {
    	// The inner setter keeps a mutable copy of the mask, resizes its rectangle and rebuilds
    	// the offscreen bitmap.
    	mTargetImageView.setAlphaChannel(mask);
    }
    
    /**
     * 現在のマスク(アルファチャンネル)を取得する。
     * @return マスクが存在しない場合は null
     */
    public Bitmap getMask() {
    	return (null != mTargetImageView) ? mTargetImageView.getAlphaChannel() : null;
    }

    /**
     * Returns the factor that maps the bitmap's longer side to 310 dp in pixels; for example, with
     * density 2 and a 1240-pixel side it returns 620 / 1240 = 0.5. The booster multiplies the
     * numerator and the denominator by the same amount, so it cancels out.
     */
    private float calcScaleForView(Bitmap target) {
        int maxSide = (target.getWidth() < target.getHeight()) ? target.getHeight(): target.getWidth();

        float booster = 1000000.0f;
        float scale =  CANVAS_WIDTH_BY_DP*mDensity*booster / (maxSide*booster);

        return scale;
    }
    
    /**
     * A null argument leaves the current foreground as it is; the old bitmap is recycled unless
     * the same object is passed again.
     */
    public void setForeground(Bitmap fore) {
        if (fore == null) return;
        
        if (mForeground != null && mForeground != fore) {
        	mForeground.recycle();
        }
        // Example: with density 2, an 800x600 bitmap gets a scale of 620 / 800 = 0.775 and a
        // 620x465 rectangle.
        mForeground = fore;
        
        // 表示範囲を screen density に応じたサイズとする
        float scale = calcScaleForView(fore);
        int width =  (int)(fore.getWidth()*scale);
        int height = (int) (fore.getHeight()*scale);
        mForeDstRect = new Rect(0, 0, width, height);
        
        initializeOffScreen();
    }
    
    /**
     * Returns the stored bitmap itself, which setForeground and onStop may later recycle.
     */
    public Bitmap getForeground_2() {
    	return mForeground;
    }
    
    /**
     * Mirrors setForeground for the bottom layer.
     */
    public void setBackground(Bitmap back) {
        if (back == null) return;
        
        if (mBackground != null && mBackground != back) {
        	mBackground.recycle();
        }
        mBackground = back;
        
        // 表示範囲を screen density に応じたサイズとする
        float scale =  calcScaleForView(back);
        int width =  (int) (back.getWidth()*scale);
        int height = (int) (back.getHeight()*scale);
        mBackDstRect = new Rect(0, 0, width, height);

        initializeOffScreen();
    }

    public Bitmap getBackgroundImage() {
        return mBackground;
    }

    /**
     * The offscreen bitmap is sized from the background rectangle first, then the foreground
     * rectangle, then the mask rectangle; if none of them is set, the current offscreen bitmap is
     * left unchanged.
     */
    private void initializeOffScreen() {
        int width;
        int height;
        if (mBackDstRect != null) {
            width = mBackDstRect.width();
            height = mBackDstRect.height();
        } else if (mForeDstRect != null) {
            width = mForeDstRect.width();
            height = mForeDstRect.height();
        } else if(mTargetImageView.getAlphaRect() != null){
            width = mTargetImageView.getAlphaRect().width();
            height = mTargetImageView.getAlphaRect().height();
        } else {
            return;
        }
        
        // Callers that still hold the bitmap from getMargedBitmap are left holding this recycled
        // bitmap.
        if (mOffScreen != null)
        	mOffScreen.recycle();
        
        mOffScreen = Bitmap.createBitmap(width, height, Constants.BITMAP_CONFIG);
        mOffCanvas = new Canvas(mOffScreen);
        
        int viewWidth = (int)(CANVAS_WIDTH_BY_DP*mDensity);
        int viewHeight = (int)(CANVAS_HEIGTH_BY_DP*mDensity);
        // Example: with density 2 the view square is 620 pixels, so a 620x465 offscreen bitmap
        // gets offsets 0 and 77.
        mOffsetX = (viewWidth - mOffScreen.getWidth())/2;
        mOffsetY = (viewHeight - mOffScreen.getHeight())/2;
    }
    
    /**
     * Each transform setter delegates to the inner view, which rebuilds its matrix and redraws
     * only when a picture is set.
     */
    public void setScale(float scale) {
    	mTargetImageView.setScale(scale);
    }
    
    public float getScale() {
    	return mTargetImageView.getScale();
    }
    
    public void setAngle(float angle) {
    	mTargetImageView.setAngle(angle);
    }

    public float getAngle() {
    	return mTargetImageView.getAngle();
    }
    
    public void postTranslation(float x, float y) {
    	mTargetImageView.postTranslation(x, y);
    }
    
    public void setTranslation(float x, float y) {
    	mTargetImageView.setTranslation(x, y);
    }
    
    public float getTransX() {
    	return mTargetImageView.getTransX();
    }
    
    public float getTransY() {
    	return mTargetImageView.getTransY();
    }
    
    /**
     * マージした画像を取得する
     */
    public Bitmap getMargedBitmap() {
        // Returns the live offscreen bitmap, whose pixels are whatever the last onDraw produced.
        return mOffScreen;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mOffScreen == null) return;

        // The offscreen bitmap is reused between frames, so it is cleared to transparent before
        // the layers are drawn again.
        mOffCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Layer order is background, then picture, then foreground, so opaque foreground pixels
        // cover the picture.
        if (mBackground != null) {
            mOffCanvas.drawBitmap(mBackground, null, mBackDstRect, null);
        }
        
        // getDrawable never returns null, so this check passes whenever mTargetImageView exists;
        // doDraw itself returns early when no picture is set.
        if (null != mTargetImageView && null != mTargetImageView.getDrawable()) {
        	mTargetImageView.doDraw(mOffCanvas);
        } 

        if (mForeground != null) {
            mOffCanvas.drawBitmap(mForeground, null, mForeDstRect, null);
        }
        
        // Draws the composite at the centering offsets from initializeOffScreen.
        canvas.drawBitmap(mOffScreen, mOffsetX, mOffsetY, null);
    }

    // 平行移動
    private float x;
    /**
     * Position of the last touch event, used as the origin of the next move delta.
     */
    private float y;
    private float dx;
    private float dy;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x = event.getX();
                y = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                // The delta since the previous event is added to the picture position, so small
                // moves add up to the full drag.
                dx = event.getX() - x;
                dy = event.getY() - y;
                mTargetImageView.postTranslation(dx, dy);
                invalidate();
                x = event.getX();
                y = event.getY();
                break;
            // Returning false for other actions lets them pass on to other handlers.
            default:
                handled = false;
                break;
        }
        return handled;
    }
    
    /**
     * Plain helper, not a View, that holds the picture, its mask and its transform, and draws into
     * the canvas it is given.
     */
    private class ImageEditView {
        /**
         * Bundle keys for the transform values.
         */
        private static final String BUNDLE_SCALE         = "bundle_scale";
        private static final String BUNDLE_ANGLE         = "bundle_angle";
        private static final String BUNDLE_X             = "bundle_x";
        private static final String BUNDLE_Y             = "bundle_y";
        private static final String BUNDLE_FLAG_CENTERPOSITIONED = "bundle_flag_centerpositioned";

        /**
         * Cache file names for the picture and mask layers.
         */
        private static final String IMAGE_DRAWABLE_FILENAME = "origianlseal_image_drawable";// for inner class
        private static final String IMAGE_ALPHACHANNEL_FILENAME = "originalseal_image_alphachannel";// for inner class
        
        public void onSaveInstanceState(Context context, Bundle save) {
        	File path = context.getCacheDir();
            
            File file = new File(path, IMAGE_DRAWABLE_FILENAME);
            if (mmImageBitmap != null) {
                try {
                    FileOutputStream os = new FileOutputStream(file);
                    mmImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                    os.close();
                }
                catch (IOException e) {
                    file.delete();
                }
            }
            else {
                file.delete();
            }
            
            file = new File(path, IMAGE_ALPHACHANNEL_FILENAME);
            if (mmAlphaChannel != null) {
                try {
                    FileOutputStream os = new FileOutputStream(file);
                    mmAlphaChannel.compress(Bitmap.CompressFormat.PNG, 100, os);
                    os.close();
                }
                catch (IOException e) {
                    file.delete();
                }
            }
            else {
                file.delete();
            }

            // The transform values go into the Bundle; only the bitmaps go to files.
            save.putFloat(BUNDLE_SCALE, mmScale);
            save.putFloat(BUNDLE_ANGLE, mmAngle);
            save.putFloat(BUNDLE_X, mmX);
            save.putFloat(BUNDLE_Y, mmY);
            save.putBoolean(BUNDLE_FLAG_CENTERPOSITIONED, mmCenterPositioned);
        }

        public void onRestoreInstanceState(Context context, Bundle load) {
        	File path = context.getCacheDir();
            
            File file = new File(path, IMAGE_DRAWABLE_FILENAME);
            if (file.exists()) {
                
                try {
                    setImageDrawable(Utils.loadBitmap(file, true));
                }
                catch (FileNotFoundException e) {

                }
                file.delete();
            }
            
            File alphaFile = new File(path, IMAGE_ALPHACHANNEL_FILENAME);
            if (alphaFile.exists()) {
                
                try {
                    setAlphaChannel(Utils.loadBitmap(alphaFile, true));
                }
                catch (FileNotFoundException e) {

                }
                alphaFile.delete();
            }

            // Bundle.getFloat returns 0 for a missing key, so a Bundle without these entries sets
            // the scale to 0.
            mmScale = load.getFloat(BUNDLE_SCALE);
            mmAngle = load.getFloat(BUNDLE_ANGLE);
            mmX = load.getFloat(BUNDLE_X);
            mmY = load.getFloat(BUNDLE_Y);
            mmCenterPositioned = load.getBoolean(BUNDLE_FLAG_CENTERPOSITIONED);
            // Runs last so the matrix is built from the restored values and the restored picture.
            applyMatrix();
        }
        
        /**
         * Called from onStop; it frees the picture and mask only, and the matrix and transform
         * values remain.
         */
        public void recycle() {
            if (mmImageBitmap != null) {
                mmImageBitmap.recycle();
                mmImageBitmap = null;
            }
            if (mmAlphaChannel != null) {
                mmAlphaChannel.recycle();
                mmAlphaChannel = null;
            }
        }
        
        // 画像データ
        private Bitmap mmImageBitmap;
        // 画像の合成
        private Bitmap mmAlphaChannel;
        // Mask画像のrect
        private Rect   mmAlphaRect;
        
        // 変換行列
        private Matrix mmImageMatrix = new Matrix();
        // 画像サイズの倍率
        private float  mmScale = 1.0f;
        // 画像の角度
        private float  mmAngle = 0.0f;
        // 画像の位置
        private float  mmX;
        /**
         * Offset added after scaling and rotating, in offscreen pixels.
         */
        private float  mmY;
        // 画面中央に移動
        private boolean mmCenterPositioned;

        /**
         * Recycles the previous picture, so this view owns the bitmap passed in.
         */
        public void setImageDrawable(Bitmap bmp) {
            if (mmImageBitmap != null) {
                mmImageBitmap.recycle();
            }
            mmImageBitmap = bmp;
        }
        
        /**
         * Wraps the current picture in a new BitmapDrawable on every call.
         */
        public Drawable getDrawable() {
        	
            return new BitmapDrawable(mmImageBitmap);
        }
        
        public void translateToCenter() {
        	mmCenterPositioned = true;
        }

        public void setScale(float scale) {
            mmScale = scale;
            applyMatrix();
        }

        public float getScale() {
            return mmScale;
        }

        public void setAngle(float angle) {
            mmAngle = angle;
            applyMatrix();
        }

        public float getAngle() {
            return mmAngle;
        }

        public void postTranslation(float x, float y) {
            mmX += x;
            mmY += y;
            applyMatrix();
        }

        public void setTranslation(float x, float y) {
            mmX = x;
            mmY = y;
            applyMatrix();
        }
        
        public float getTransX() {
        	return mmX;
        }
        
        public float getTransY() {
        	return mmY;
        }
        
        public void setAlphaChannel(Bitmap alphaChannel) {
            if (alphaChannel == null) {
                Dbg.trace("alphaChannel is null");
                return;
            }
            if (mmAlphaChannel != null) {
                mmAlphaChannel.recycle();
            }
            // A mutable copy is stored, so the caller keeps ownership of the bitmap it passed.
            mmAlphaChannel = alphaChannel.copy(Constants.BITMAP_CONFIG, true);

            // 表示範囲を screen density に応じたサイズとする
            float scale  = calcScaleForView(alphaChannel);
            int width =  (int) (alphaChannel.getWidth()*scale);
            int height = (int) (alphaChannel.getHeight()*scale);
            mmAlphaRect = new Rect(0, 0, width, height);
            
            initializeOffScreen();
        }

        public Bitmap getAlphaChannel() {
            return mmAlphaChannel;
        }

        public Rect getAlphaRect() {
            return mmAlphaRect;
        }

        /**
         * Builds the matrix by moving the bitmap center to the origin, scaling, rotating, moving
         * back and then offsetting by mmX, mmY. Example: for a 200x100 picture with scale 2, angle
         * 0 and mmX 10, the corner (0,0) goes to (-100,-50), then (-200,-100), then (-100,-50),
         * then (-90,-50).
         */
        private void applyMatrix() {
            if (mmImageBitmap != null) {
                Matrix matrix = new Matrix();
                int centerX = mmImageBitmap.getWidth()/2;
                int centerY = mmImageBitmap.getHeight()/2;
                matrix.postTranslate(-centerX, -centerY);
                matrix.postScale(mmScale, mmScale);
                matrix.postRotate(mmAngle);
                matrix.postTranslate(centerX, centerY);
                matrix.postTranslate(mmX, mmY);
                mmImageMatrix = matrix;
                
                // Redraws the outer view so the new matrix shows.
                SealCanvasView.this.invalidate();
                
                Dbg.trace("imageMatrix1=" + matrix);
            }

        }

        public void doDraw(Canvas canvas) {
            if (mmImageBitmap == null) return;
            
            int viewWidth = SealCanvasView.this.getWidth();
            int viewHeight = SealCanvasView.this.getHeight();
            
            // Example: a 620x620 view and a 400x300 picture give mmX 110 and mmY 160. The matrix
            // becomes a plain translation, so any scale or angle is left out until the next
            // applyMatrix.
            if(mmCenterPositioned) {
            	mmCenterPositioned = false;
            	
            	mmX = viewWidth/2 - (mmImageBitmap.getWidth()/2);
            	mmY = viewHeight/2 - (mmImageBitmap.getHeight()/2);

            	Matrix matrix = new Matrix();
            	matrix.setTranslate(mmX, mmY);
            	mmImageMatrix = matrix;
            	
            }
            
            // With no mask, the picture is drawn straight into the given canvas.
            if (mmAlphaChannel == null) {
                canvas.drawBitmap(mmImageBitmap, mmImageMatrix, new Paint());
                return;
            }
            
            // A view-sized temporary bitmap is created on every masked draw.
            Bitmap bitmap = Bitmap.createBitmap(SealCanvasView.this.getWidth(),
                    SealCanvasView.this.getHeight(), Constants.BITMAP_CONFIG);
            Canvas canvasTmp = new Canvas(bitmap);
            
            Paint paint = new Paint();
            paint.setFilterBitmap(false);
            // DST_IN keeps the picture's pixels only where the mask is opaque, weighted by the
            // mask's alpha.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvasTmp.drawBitmap(mmImageBitmap, mmImageMatrix, null);
            // The mask is stretched into mmAlphaRect at the top left, and so it is not moved by
            // the picture's matrix.
            canvasTmp.drawBitmap(mmAlphaChannel, null, mmAlphaRect, paint);

            // The masked result is drawn at the origin of the given canvas, which onDraw passes as
            // the offscreen canvas.
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }
}
