package jp.co.velbemex.android.scrapbook.drawing.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.velbemex.android.scrapbook.Constants;
import jp.co.velbemex.android.scrapbook.Utils;
import jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool.CropPath;
import jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool.DrawTool;
import jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool.DrawTools;
import jp.co.alnevo.debug.Dbg;

/**
 *
 * this class is for cropping & editing operations
 * TODO: _need to re-design...
 */
public class CropCanvasView extends CanvasView {

  /** it's for merging two views. */
  private ImageEditView mTargetImageView;

  /** flag used in onDraw(). */
  private boolean tryInit = false;

  private float x;

  private float y;

  private float dx;

  private float dy;

  private View scaleButton;

  private View cropButton;

  private View mUndoButton;

  private View toggleButton;

  private float mDensity;

  private Bitmap mForeground;

  /**
   * judgement point flag.
   */
  boolean isFreehand =  false;


  /** bundle key for off-screen width. */
  private static final String BUNDLE_OFFSCREEN_WIDTH = "offscreen_width";

  /** bundle key for off-screen height. */
  private static final String BUNDLE_OFFSCREEN_HEIGHT = "offscreen_height";

  /** bundle key for flag of draw tool. */
  private static final String BUNDLE_FLAG_DRAWTOOL = "bundle_flag_drawtool";

  /** undo stack key. */
  private static final String BUNDLE_UNDO_STACK = "undoStack";

  /** filename: foreground. */
  private static final String IMAGE_FOREGROUND_FILENAME = "originalseal_image_foreground";


  /**
   * SAVE INSTANCE STATE.
   * @param context  Context.
   * @param save Bundle.
   */
  public void onSaveInstanceState(Context context, Bundle save) {
    File path = context.getCacheDir();

    /* save rect of off-screen. */
    save.putInt(BUNDLE_OFFSCREEN_WIDTH, mOffScreen.getWidth());
    save.putInt(BUNDLE_OFFSCREEN_HEIGHT, mOffScreen.getHeight());

    File file = new File(path, IMAGE_FOREGROUND_FILENAME);
    if (mForeground != null) {
      try {
        FileOutputStream os = new FileOutputStream(file);
        mForeground.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
      } catch (IOException e) {
        // On a failed write the partial file is removed, and when there is no foreground any old
        // file is removed too, so a restore never loads stale data.
        file.delete();
      }
    } else {
      file.delete();
    }
    mTargetImageView.onSaveInstanceState(context, save);

    /* save undo stack. */
    save.putSerializable(BUNDLE_UNDO_STACK, mUndoStack);

    // This flag records whether the crop tool was active, and restore reads it back.
    if (mDrawTool instanceof CropPath) {
      save.putBoolean(BUNDLE_FLAG_DRAWTOOL, true);
    } else {
      save.putBoolean(BUNDLE_FLAG_DRAWTOOL, false);
    }
  }

  /**
   * RESTORE INSTANCE STATE.
   * @param context  Context.
   * @param load Bundle.
   */
  public void onRestoreInstanceState(Context context, Bundle load) {

    File path = context.getCacheDir();

    File file = new File(path, IMAGE_FOREGROUND_FILENAME);
    if (file.exists()) {
      try {
        setForeground(Utils.loadBitmap(file, true));
      } catch (FileNotFoundException e) {
        // do nothing
      }
      // The cache file is deleted after it is read, so a later restore cannot pick up an outdated
      // foreground.
      file.delete();
    }
    // The foreground is restored first because the inner restore calls applyMatrix(), which reads
    // the foreground size whenever an image was restored.
    mTargetImageView.onRestoreInstanceState(context, load);

    // initialize current drawTool instance.
    if (!load.getBoolean(BUNDLE_FLAG_DRAWTOOL)) {
      // Hand
      if (mForeground != null) {
        mDrawTool = DrawTools.newImageClip(mForeground, mTargetImageView.mmAlphaChannel);
      }
    } // if
  }

  /**
   * it's event of activity "onStop".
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
    if (mTargetImageView != null) {
      mTargetImageView.recycle();
      mTargetImageView = null;
    }
  }

  /** canvas width in dp. */
  private static final int CANVAS_WIDTH_BY_DP = 310;

  /**
   * CONSTRUCTOR.
   * @param context Context the View is running in, through which it can access the
   *         current theme, resources, etc.
   */
  public CropCanvasView(Context context) {
    super(context);
    initialize();
  }

  /**
   * CONSTRUCTOR.
   * @param context context.
   * @param attrs attributes.
   */
  public CropCanvasView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  /**
   * initializer for inner class.
   */
  @Override
  protected void initialize() {
    if (mTargetImageView == null) {
      mTargetImageView = new ImageEditView();
    }

    mDensity = this.getContext().getResources().getDisplayMetrics().density;

    onUndoStackChanged();
  }

  /**
   * set view picture.
   * @param drawable drawable.
   */
  public void setPicture(Drawable drawable) {
    Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
    mTargetImageView.setImageDrawable(bmp);
  }
  /**
   * set view picture.
   * @param bitmap bitmap.
   */
  public void setPicture(Bitmap bitmap) {
    mTargetImageView.setImageDrawable(bitmap);
  }
  /**
   * set view picture in the initialization period.
   * @param bitmap bitmap.
   */
  public void setPictureInInitialization(Bitmap bitmap) {
    mTargetImageView.setImageDrawable(bitmap);
  }

  /**
   * get bitmap.
   * @return bitmap.
   */
  public Bitmap getPicture() {
    return ((mTargetImageView.getDrawable() == null)
        ? null : ((BitmapDrawable) mTargetImageView.getDrawable()).getBitmap());
  }

  /**
   * set View picture position to center.
   */
  public void setPictureToCenter() {
    mTargetImageView.translateToCenter();
  }

  /**
   * set mask fore the View picture.
   * @param mask mask bitmap.
   */
  public void setMask(Bitmap mask) {
    mTargetImageView.setAlphaChannel(mask);
  }

  /**
   * get mask used this view.
   * @return mask bitmap.
   */
  public Bitmap getMask() {
    return (mTargetImageView != null) ? mTargetImageView.getAlphaChannel() : null;
  }

  /**
   * calculate scale for View.
   * @param target target bitmap.
   * @return scale.
   */
  private float calcScaleForView(Bitmap target) {
    // The longer side of the bitmap is fitted to 310 dp. At density 2 and a long side of 1240 px
    // this gives 0.5. The booster appears in both numerator and denominator and cancels out.
    int i = (target.getWidth() < target.getHeight()
        ? target.getHeight() : target.getWidth());
    float booster = 1000000;
    float scale = (CANVAS_WIDTH_BY_DP * mDensity * booster) / (i * booster);
    return scale;
  }



  /**
   * set foreground bitmap.
   * @param fore foreground bitmap.
   */
  public void setForeground(Bitmap fore) {
    // Null is ignored, and passing the current foreground again does not recycle it.
    if (fore != null) {
      if (mForeground != null && mForeground != fore) {
        mForeground.recycle();
      }
      mForeground = fore;
    }
  }

  /**
   * get foreground.
   * @return foreground transparent bitmap.
   */
  public Bitmap getForeground_2() {
    return mForeground;
  }

  /**
   * initialize off screen.
   */
  private void initializeOffScreen() {
    if (mOffScreen == null) {
      mOffScreen = Bitmap.createBitmap(getWidth(), getHeight(), Constants.BITMAP_CONFIG);
      mOffCanvas = new Canvas(mOffScreen);
      if (mTargetImageView != null) {
        mTargetImageView.drawBitmap(mOffCanvas);
      }

      onUndoStackChanged();
    }
  }

  /**
   * set scale of View picture.
   * @param scale scale.
   */
  public void setScale(float scale) {
    mTargetImageView.setScale(scale);
  }

  /**
   * get scale of View picture.
   * @return scale.
   */
  public float getScale() {
    return mTargetImageView.getScale();
  }

  /**
   * set angle of View picture.
   * @param angle angle.
   */
  public void setAngle(float angle) {
    mTargetImageView.setAngle(angle);
  }

  /**
   * get angle of View picture.
   * @return angle.
   */
  public float getAngle() {
    return mTargetImageView.getAngle();
  }

  /**
   * post translate View picture.
   * @param x value for x.
   * @param y value for y.
   */
  public void postTranslation(float x, float y) {
    mTargetImageView.postTranslation(x, y);
  }

  /**
   * set translate View picture.
   * @param x value for x.
   * @param y value for y.
   */
  public void setTranslation(float x, float y) {
    mTargetImageView.setTranslation(x, y);
  }

  /**
   * get delta of x.
   * @return delta of x.
   */
  public float getTransX() {
    return mTargetImageView.getTransX();
  }

  /**
   * get delta of y.
   * @return delta of y.
   */
  public float getTransY() {
    return mTargetImageView.getTransY();
  }


  /**
   * get marged bitmap.
   * @return marged bitmap.
   */
  public Bitmap getMargedBitmap() {
    return mOffScreen;
  }

  /**
   * interface for cropping with touch. */
  public void cutup() {
    // The image is stored for undo before clipUp() replaces it.
    saveCanvas(mTargetImageView.mmImageBitmap);
    mTargetImageView.clipUp(mOffCanvas);
    tryInit = true;
    // A new Canvas drops the clip path that clipUp() left on the old one. Without it, later
    // drawing would stay confined to the crop bounds.
    mOffCanvas = new Canvas(mOffScreen);
    invalidate();

    // saved bitmap is no longer used on crop canvas.
    if (mSavedBitmap != null) {
      mSavedBitmap.recycle();
      mSavedBitmap = null;
    }
  }

  /**
   * interface for re-invalidate 
   * "refresh" canvas.
   */
  public void reDraw() {
    invalidate();
  }

  /**
   * on draw.
   * @param canvas canvas used for drawing.
   */
  @Override
  protected void onDraw(Canvas canvas) {

    if (isFreehand) {
      // if it's freehand, do not draw picture.
      if (mOffScreen != null) {
        // While a crop stroke is in progress only the off-screen is shown, so the stroke drawn
        // into mOffCanvas is not painted over by the image.
        canvas.drawBitmap(mOffScreen, new Matrix(), new Paint());
      }
    } else if (tryInit) {
      // The flag is consumed here, so the adopt-and-rebuild pass runs once per cleanCanvas(),
      // cutup() or drawUndo().
      tryInit = false;
      if (mOffScreen == null || mOffScreen.isRecycled()) {
        mOffScreen = Bitmap.createBitmap(
            getWidth(), getHeight(), Constants.BITMAP_CONFIG);
      }
      canvas.drawBitmap(mOffScreen, new Matrix(), new Paint());
      // The off-screen is copied before it is recycled two lines below. setImageDrawable() takes
      // ownership of the copy and recycles the previous image.
      mTargetImageView.setImageDrawable(mOffScreen.copy(Constants.BITMAP_CONFIG, true));
      mOffScreen.recycle();
      mOffScreen = null;
      // A new off-screen sized to the view is built, and the adopted image is fitted into it by
      // drawBitmap().
      initializeOffScreen();
    } else {

      initializeOffScreen();

      // The off-screen is cleared every frame so earlier positions of a dragged image do not stay
      // visible.
      mOffCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
      if ((mTargetImageView != null)
          && (mTargetImageView.getDrawable() != null)) {
        mTargetImageView.doDraw(mOffCanvas);
      } //if

      canvas.drawBitmap(mOffScreen, new Matrix(), new Paint());
    } // if
  }



  /**
   * set draw tool.
   * @param tool draw tool to set.
   */
  @Override
  public void setDrawTool(DrawTool tool) {
    mDrawTool = tool;

    // Switching to the crop tool drops the foreground.
    if (mDrawTool instanceof CropPath) {
      if (mForeground != null) {
        mForeground.recycle();
      }
      mForeground = null;
    }
    //when DrawTool is Crop or  Manipulate, draw button disable and button one able.
    if (cropButton != null && scaleButton != null) {
      if (mDrawTool instanceof CropPath) {
        setCropButtonEnabled(false);
      } else {
        setCropButtonEnabled(true);
      }
    }

    // if saved bitmap exists, draw.
    if (mSavedBitmap != null) {
      drawSavedBitmap();
    }
  }

  /**
   * on touch event.
   * @param event event.
   * @return boolean result
   */
  @ Override
  public boolean onTouchEvent(MotionEvent event) {
      if (mDrawTool instanceof CropPath) {
        boolean retValue = true;


        if (event.getAction() == MotionEvent.ACTION_UP) {
          //when ACTION_UP, set isFreehand false
          isFreehand = false;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
          // The image is stored for undo before a crop stroke starts, and only when a canvas
          // bitmap exists.
          if (getCanvasBitmap() != null) {
            //if Bitmap exist, save Bitmap and set isFreehand true
            saveCanvas(mTargetImageView.mmImageBitmap);
            isFreehand = true;
          }
        }

        retValue = mDrawTool.doTouchAction(event, this, mOffCanvas);
        return retValue;
      } else {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            // save view
            setSavedBitmap(mOffScreen);

            x = event.getX();
            y = event.getY();
            return true;
          case MotionEvent.ACTION_MOVE:
            // The deltas are measured from the previous event and x, y are updated after each
            // move. This makes every move translate by an increment rather than by the total drag.
            dx = event.getX() - x;
            dy = event.getY() - y;
            mTargetImageView.postTranslation(dx, dy);
            invalidate();
            x = event.getX();
            y = event.getY();
            return true;
          case MotionEvent.ACTION_UP:
            return true;
        }

      }
      return false;
 }

  /**
   * get canvas image view for off screen.
   * @return canvas.
   */
  @Override
  public Canvas getOffCanvas() {
    return this.mOffCanvas;
  }

  /**
   * delegate crop/scale button visibility control into here.
   */
  public void delegateCropButtonStateChange(
      View crop, View scale, View toggle) {
    // Crop and scale are required. The toggle is stored as given.
    if (crop == null || scale == null) {
      throw new IllegalArgumentException();
    }
    scaleButton = scale;
    cropButton = crop;
    toggleButton = toggle;
  }

  /*
   * TODO: non-plan coding crop button status handled here. rewrite!
   */
  /**
   * set crop button enabled or not.
   * @param enabled true if enabled crop button.
   */
  public void setCropButtonEnabled(final boolean enabled) {

    /* crop button. */
    cropButton.getHandler().post(new Runnable() {

        @Override
        public void run() {
          cropButton.setEnabled(enabled);
          cropButton.invalidate();
        }
    });

    /* scale button. */
    scaleButton.getHandler().post(new Runnable() {
        @Override
        public void run() {
          scaleButton.setEnabled(enabled);
          scaleButton.invalidate();
        }
    });

    /* toggle button. */
    toggleButton.getHandler().post(new Runnable() {
        @Override
        public void run() {
          // The toggle is always set to the opposite state of the crop and scale buttons.
          toggleButton.setEnabled(!enabled);
          toggleButton.invalidate();
        }
    });
  }


  /**
   * isCropOutSide.
   * @return result
   */
  public boolean isCropOutSide() {
    // The toggle view must be a ToggleButton here.
    return ((ToggleButton) toggleButton).isChecked();
  }

  /**
   * draw bitmap saved.
   * @param file file info for cache filename nad 
   * @param ops Options
   * directory information.
   */
  @Override
  public void drawUndo(File file, BitmapFactory.Options ops) {
    Bitmap bmp_bk = BitmapFactory.decodeFile(file.getAbsolutePath(), ops);
    // The decoded bitmap is copied into a mutable one of the canvas config, and the decoded bitmap
    // is recycled.
    Bitmap bmp = bmp_bk.copy(Constants.BITMAP_CONFIG, true);
    bmp_bk.recycle();
    if (mOffScreen != null) {
      mOffScreen.recycle();
      mOffScreen = null;
    }
    // The off-screen is rebuilt at view size with the restored image fitted into it. tryInit then
    // makes the next onDraw() adopt that off-screen as the image.
    mOffScreen = Bitmap.createBitmap(getWidth(), getHeight(), Constants.BITMAP_CONFIG);
    mOffCanvas = new Canvas(mOffScreen);
    mTargetImageView.setImageDrawable(bmp);
    mTargetImageView.drawBitmap(mOffCanvas);
    tryInit = true;

    // saved bitmap is no longer used on crop canvas.
    if (mSavedBitmap != null) {
      mSavedBitmap.recycle();
      mSavedBitmap = null;
    }
    invalidate();
  }

  /**
   * stack changed event handle.
   */
  private void onUndoStackChanged() {
    if (mUndoButton != null) {
      if (mUndoStack.isEmpty()) {
        setUndoButtonEnabled(false);
      } else {
        setUndoButtonEnabled(true);
      }
    }
  }

  /**
   * set undo button enabled or not.
   * @param enabled true if enabled undo button.
   */
  private void setUndoButtonEnabled(final boolean enabled) {
    mUndoButton.getHandler().post(new Runnable() {

        @Override
        public void run() {
          mUndoButton.setEnabled(enabled);
          mUndoButton.invalidate();
        }
    });
  }

  /**
   * set initial image, this method will call in the initial case.
   * @param image initial image.
   */
  @Override
  public void setInitialImage(Bitmap image) {
    // A null image is rejected before the current image is replaced.
    if (image == null) {
      throw new IllegalArgumentException();
    }

    Dbg.trace();

    mTargetImageView.setImageDrawable(image);
    cleanCanvas();
  }

  /**
   * clean canvas.
   */
  public void cleanCanvas() {
    tryInit = true;
    invalidate();
  }

  /**
   * save bitmap.
   * @param bmp bitmap
   */
  public void setSavedBitmap(Bitmap bmp) {
    // if mSavedBitmap is not null, ignore until saved bitmap is drawn.
    if (bmp != null && mSavedBitmap == null) {
      mSavedBitmap = bmp.copy(Constants.BITMAP_CONFIG, true);
    }
  }

  /**
   * draw saved bitmap on the canvas.
   */
  public void drawSavedBitmap() {
    if (mSavedBitmap == null || mSavedBitmap.isRecycled()) {
      return;
    }
    // The snapshot becomes the off-screen, drawn through a new canvas, and is then recycled, so it
    // can be drawn only once.
    if (mOffScreen != null) {
      mOffScreen.recycle();
    }
    mOffScreen = mSavedBitmap.copy(Constants.BITMAP_CONFIG, true);
    mOffCanvas = new Canvas(mOffScreen);
    mSavedBitmap.recycle();
    mSavedBitmap = null;
    invalidate();
  }

  /**
   * get saved bitmap.
   * @return saved bitmap.
   */
  @Override
  public Bitmap getCanvasBitmapToSave() {
    // should get current off-screen if it's not saved yet.
    return (mSavedBitmap != null && !mSavedBitmap.isRecycled())
        ? mSavedBitmap : mOffScreen;
  }

  /**
   * put form.
   * TODO be refactored.
   */
  public void putForm() {
    // The form is centred on the next pass of the message queue, after the snapshot has been
    // taken.
    setSavedBitmap(mOffScreen);

    // center the form on the next pass of the message queue.
    Handler mHandler = new Handler();
    Runnable r = new Runnable() {
          @Override
          public void run() {
            mTargetImageView.mmCenterPositioned = true;
            invalidate();
          }
        };
    mHandler.post(r);
  }




  /**
    * Picture View class for editing process only.
   */
  private class ImageEditView {

    /** bundle key for center position flag. */
    private static final String BUNDLE_FLAG_CENTERPOSITIONED =
        "bundle_flag_centerpositioned";

    /** drawable image filename. */
    private static final String IMAGE_DRAWABLE_FILENAME =
        "origianlseal_image_drawable";

    /** bundle key for scale used by this view. */
    private static final String BUNDLE_SCALE = "bundle_scale";

    /** bundle key for angle used by this view. */
    private static final String BUNDLE_ANGLE = "bundle_angle";

    /** bundle key for x used by this view. */
    private static final String BUNDLE_X = "bundle_x";

    /** bundle key for y used by this view. */
    private static final String BUNDLE_Y = "bundle_y";

    /** alpha channel image filename. */
    private static final String IMAGE_ALPHACHANNEL_FILENAME =
        "originalseal_image_alphachannel";

    /** it's flag for position of mmAlphaChannel. */
    private boolean mmCenterPositioned;

    /** The matrix of AlphaChannel and ImageBitmap. */
    private Matrix mmFormMatrix = new Matrix();

    /** The matrix of ImageBitmap(not AlphaChannel). */
    private Matrix mmImageMatrix;

    /** it's rect of mmAlphaRect. */
    private Rect mmAlphaRect;

    /** The image of Bitmap. */
    private Bitmap mmImageBitmap;

    /** The mask of AlphaChannel. */
    private Bitmap mmAlphaChannel;

    /** Image scale. */
    private float mmScale = 1;

    /** Image angle. */
    private float mmAngle = 0;

    /** Image transaration X. */
    private float mmX;

    /** Image transaration Y. */
    private float mmY;

    /**
     * SAVE INSTANCE STATE.
     * @param context  Context.
     * @param save Bundle.
     */
    public void onSaveInstanceState(Context context, Bundle save) {
      File path = context.getCacheDir();

      // ---------- save image. ---------- //
      Dbg.trace("onSaveInstanceState");
      File file = new File(path, IMAGE_DRAWABLE_FILENAME);
      if (mmImageBitmap != null) {
        try {
          FileOutputStream os = new FileOutputStream(file);
          mmImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
          os.close();
        } catch (IOException e) {
          file.delete();
        }
      } else {
        file.delete();
      }

      // ---------- save alpha channel. ---------- //
      file = new File(path, IMAGE_ALPHACHANNEL_FILENAME);
      if (mmAlphaChannel != null) {
        try {
          FileOutputStream os = new FileOutputStream(file);
          mmAlphaChannel.compress(Bitmap.CompressFormat.PNG, 100, os);
          os.close();
        } catch (IOException e) {
          file.delete();
        }
      } else {
        file.delete();
      }

      // ---------- save scale etc. ---------- //
      save.putFloat(BUNDLE_SCALE, mmScale);
      save.putFloat(BUNDLE_ANGLE, mmAngle);
      save.putFloat(BUNDLE_X, mmX);
      save.putFloat(BUNDLE_Y, mmY);
      save.putBoolean(BUNDLE_FLAG_CENTERPOSITIONED, mmCenterPositioned);
    }

    /**
     * RESTORE INSTANCE STATE.
     * @param context  Context.
     * @param load Bundle.
     */
    public void onRestoreInstanceState(Context context, Bundle load) {

      File path = context.getCacheDir();

      // ---------- load image. ---------- //
      Dbg.trace("onRestoreInstanceState");
      File file = new File(path, IMAGE_DRAWABLE_FILENAME);
      if (file.exists()) {
        try {
          setImageDrawable(Utils.loadBitmap(file, true));
        } catch (FileNotFoundException e) {
          // do nothing
        }
        file.delete();
      }

      // ---------- load alpha channel. ---------- //
      file = new File(path, IMAGE_ALPHACHANNEL_FILENAME);
      if (file.exists()) {
        try {
          setAlphaChannel(Utils.loadBitmap(file, true));
        } catch (FileNotFoundException e) {
          // do nothing
        }
        file.delete();
      }

      // ---------- load scale etc. ---------- //
      mmScale = load.getFloat(BUNDLE_SCALE);
      mmAngle = load.getFloat(BUNDLE_ANGLE);
      mmX = load.getFloat(BUNDLE_X);
      mmY = load.getFloat(BUNDLE_Y);
      mmCenterPositioned = load.getBoolean(BUNDLE_FLAG_CENTERPOSITIONED);

      applyMatrix();

      /* load undo stack. */
      setUndoStack(load);
    }


    /**
     * it's event of activity "onStop".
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
      // Besides its own bitmaps, this also releases the outer view's foreground and saved bitmap.
      if (mForeground != null) {
        mForeground.recycle();
        mForeground = null;
      }
      if (mSavedBitmap != null) {
        mSavedBitmap.recycle();
        mSavedBitmap = null;
      }
    }

    /**
     * set imgage Drawable.
     * @param bmp Bitmap.
     */
    public void setImageDrawable(Bitmap bmp) {
      // This view owns the bitmap it is given and recycles the previous one first. Passing the
      // current image back in would therefore recycle it.
      if (mmImageBitmap != null) {
        mmImageBitmap.recycle();
        mmImageBitmap = null;
      }
      Dbg.trace("setImageDrawable");
      this.mmImageBitmap = bmp;
      mmImageMatrix = new Matrix();
    }

    /**
     * get drawable.
     * @return image Drawable
     */
    public Drawable getDrawable() {
      return new BitmapDrawable(this.mmImageBitmap);
    }

    /**
     * make flag up to center position.
     */
    public void translateToCenter() {
      mmCenterPositioned = true;
    }

    /**
     * set scale.
     * @param scale scale value.
     */
    public void setScale(float scale) {
      mmScale = scale;
      applyMatrix();
    }

    /**
    * return scale.
     * @return scale.
    */
    public float getScale() {
      return mmScale;
    }

    /**
     * set angle.
     * @param angle angle value.
    */
    public void setAngle(float angle) {
      mmAngle = angle;
      applyMatrix();
    }

    /**
     * return angle.
     * @return angle
     */
    public float getAngle() {
      return mmAngle;
    }

    /**
     * add translation.
     * @param x x value
     * @param y y value
     */
    public void postTranslation(float x, float y) {
      this.mmX += x;
      this.mmY += y;
      applyMatrix();
    }

    /**
     * set translation.
     * @param x x value
     * @param y y value
     */
    public void setTranslation(float x, float y) {
      this.mmX = x;
      this.mmY = y;
      applyMatrix();
    }

    /**
     * get trans X.
     * @return trans X.
     */
    public float getTransX() {
      return mmX;
    }

    /**
     * get trans Y.
     * @return trans Y.
     */
    public float getTransY() {
      return mmY;
    }

    /**
     * set alpha channel.
     * @param alphaChannel alpha channel bitmap.
     */
    public void setAlphaChannel(Bitmap alphaChannel) {
      // A null mask is ignored and the previous mask is kept.
      if (alphaChannel == null) {
        Dbg.trace("alphaChannel is null");
      } else {
        if (mmAlphaChannel != null) {
          mmAlphaChannel.recycle();
        }
        // A mutable copy is stored, so the caller keeps ownership of the bitmap it passed in.
        mmAlphaChannel = alphaChannel.copy(Constants.BITMAP_CONFIG, true);
        float scale = calcScaleForView(alphaChannel);
        int X = (int) (alphaChannel.getWidth() * scale);
        int Y = (int) (alphaChannel.getHeight() * scale);
        // The rect is the mask scaled to the canvas width. For example, a 620x400 mask at density
        // 1.5 gives scale 0.75 and a 465x300 rect.
        mmAlphaRect = new Rect(0, 0, X, Y);
      }
    }

    /**
     * get alpha.
     * @return alpha channel.
     */
    public Bitmap getAlphaChannel() {
      return mmAlphaChannel;
    }

    /**
     * get alpha rect.
     * @return rect for alpha channel.
     */
    public Rect getAlphaRect() {
      return mmAlphaRect;
    }

    /**
     * apply matrix.
     */
    private void applyMatrix() {

      if (mmImageBitmap != null && mForeground != null) {

        Matrix matrix = new Matrix();
        int foreLength = mForeground.getWidth() / 2;
        int foreHeight = mForeground.getHeight() / 2;
        // The scale and rotation pivot on the centre of the foreground, and the drag offset is
        // applied last. For example, a 200x100 foreground pivots on (100, 50) and then moves by
        // (mmX, mmY).
        matrix.postTranslate(-foreLength, -foreHeight);
        matrix.postScale(mmScale, mmScale);
        matrix.postRotate(mmAngle);
        matrix.postTranslate(foreLength, foreHeight);
        matrix.postTranslate(mmX, mmY);
        // Only the form matrix changes here. The image matrix is set by drawBitmap() and clipUp().
        mmFormMatrix = matrix;
        invalidate();
        Dbg.trace("imageMatrix1=" + matrix);
      }
    }

    /**
     * offscreen do draw.
     * @param canvas to drawing.
     */
    public void doDraw(Canvas canvas) {

      if (mmImageBitmap != null) {

        int canvasWidth  = getWidth();
        int canvasHeight = getHeight();

        // if mmCenterPositioned, move the form to center position
        if (mmCenterPositioned) {
          // The flag is consumed on the first draw that has an image, so the form is centred only
          // once per request.
          mmCenterPositioned = false;

          // The centring uses integer halves. For example, a 720x1080 view and a 300x200
          // foreground give mmX = 210 and mmY = 440.
          mmX = (canvasWidth / 2) - (mForeground.getWidth() / 2);
          mmY = (canvasHeight / 2) - (mForeground.getHeight() / 2);

          Matrix matrix = new Matrix();
          matrix.setTranslate(mmX, mmY);
          mmFormMatrix = matrix;
        }

        // if mmAlphaChannel or mForeground is null, draw the image only
        if (mmAlphaChannel == null || mForeground == null) {
          canvas.drawBitmap(mmImageBitmap, mmImageMatrix, new Paint());
          return;
        }

        // make Canvas and mutableBitmap for Draw
        Bitmap mutableBitmap = Bitmap.createBitmap(getWidth(),
            getHeight(), Constants.BITMAP_CONFIG);
        Canvas canvasTmp = new Canvas(mutableBitmap);

        // make Paint for Draw
        Paint paint = new Paint();
        paint.setFilterBitmap(false);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // draw temp Canvas Bitmap, mutableBitmap
        canvasTmp.drawBitmap(mmImageBitmap, mmImageMatrix, null);
        canvasTmp.drawBitmap(mmAlphaChannel, mmFormMatrix, paint);
        canvas.drawBitmap(mutableBitmap, 0, 0, null);
        canvas.drawBitmap(mForeground, mmFormMatrix, new Paint());
      }
    }

    /**
     * _need to refactor start... 
     * clip up the image.
     * @param canvas where text is drawn.
    */
    public void clipUp(Canvas canvas) {
      // make Canvas and mutableBitmap for Draw
      Bitmap mutableBitmap = Bitmap.createBitmap(getWidth(),
          getHeight(), Constants.BITMAP_CONFIG);
      Canvas canvasTmp = new Canvas(mutableBitmap);

      // make Paint for Draw for paintdrawable
      Paint paint = new Paint();
      paint.setFilterBitmap(false);
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

      // draw temp Canvas Bitmap, mutableBitmap
      canvasTmp.drawBitmap(mmImageBitmap, mmImageMatrix, null);
      // clear canvas
      canvas.drawColor(0, PorterDuff.Mode.CLEAR);
      //draw alphaChannel I
      canvasTmp.drawBitmap(mmAlphaChannel, mmFormMatrix, paint);

      // image clip, for bounds if icon image is miss-position
      RectF rectAlpha = new RectF(0, 0,
          mmAlphaChannel.getWidth(),
          mmAlphaChannel.getHeight());
      // The mask's own bounds are mapped through the form matrix and used as a clip, so nothing
      // outside the placed mask reaches the target canvas even when the image sits partly outside
      // it. This clip stays on the canvas, which is why cutup() builds a fresh mOffCanvas
      // afterwards.
      Path pathAlpha = new Path();
      pathAlpha.addRect(rectAlpha, Path.Direction.CW);
      Matrix Matrix = mmFormMatrix;
      pathAlpha.transform(Matrix);
      canvas.clipPath(pathAlpha);

      // draw I
      canvas.drawBitmap(mutableBitmap, 0, 0, null);

      // replace mmImageBitmap with the clipped bitmap
      mmImageBitmap.recycle();
      // The temporary bitmap becomes the image and its matrix is reset to identity, because the
      // pixels are already at view coordinates.
      mmImageBitmap = mutableBitmap;
      mmImageMatrix = new Matrix();
    }

    /**
     * draw bitmap.
     * @param canvas from where drawing.
     */
    public void drawBitmap(Canvas canvas) {

      // center the bitmap if it fits, otherwise scale it to fit the canvas.
      if (mmImageBitmap.getWidth() < getWidth()
          && mmImageBitmap.getHeight() < getHeight()) {
        int centerWidth = getWidth() / 2;
        int centerHeight = getHeight() / 2;
        int bitmapCenterWidth = mmImageBitmap.getWidth() / 2;
        int bitmapCenterHeight = mmImageBitmap.getHeight() / 2;
        // A small image keeps its size and is centred. For example, a 400x300 image in a 720x1280
        // view is placed at (160, 490).
        int translateViewX = centerWidth - bitmapCenterWidth;
        int translateViewY = centerHeight - bitmapCenterHeight;

        mmImageMatrix = new Matrix();
        mmImageMatrix.postTranslate(translateViewX, translateViewY);
        canvas.drawBitmap(mmImageBitmap, mmImageMatrix, new Paint());
      } else {
        float ccvWidth = CropCanvasView.this.getWidth();
        float ccvHeight = CropCanvasView.this.getHeight();
        float imgWidth = mmImageBitmap.getWidth();
        float imgHeight = mmImageBitmap.getHeight();

        //the strange code when ScaleDown
        if (ccvHeight < ccvWidth && ccvWidth == 854) {
          ccvWidth = 480;
          ccvHeight = 640;
        }
        //the strange code end

        float booster = 1000000;
        float scaleX = (ccvWidth * booster) / (imgWidth * booster);
        float scaleY = (ccvHeight * booster) / (imgHeight * booster);
        // The image is fitted by the smaller ratio and centred on the other axis. For example, a
        // 720x1280 view and a 1440x1080 image give scale 0.5, a height of 540 and a y offset of
        // 370.
        float scale = (scaleX < scaleY) ? scaleX : scaleY;
        float translateViewX = 0;
        float translateViewY = 0;

        if (scaleX != scaleY) {
          if (scaleX < scaleY) {
            float temp = imgHeight * scale;
            translateViewY = (ccvHeight - temp) / 2;
          } else {
            float temp = imgWidth * scale;
            translateViewX = (ccvWidth - temp) / 2;
          }
        }

        mmImageMatrix = new Matrix();
        mmImageMatrix.postScale(scale, scale);
        mmImageMatrix.postTranslate(translateViewX, translateViewY);
        canvas.drawBitmap(mmImageBitmap, mmImageMatrix, new Paint());
      }
    }
    // _need to refactor end...
  } /*Picture View class for editing process only */
}
