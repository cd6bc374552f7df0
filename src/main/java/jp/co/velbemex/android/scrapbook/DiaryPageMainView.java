/*
 * Shows a diary page by drawing it into a fixed 480×640 offscreen bitmap and scaling that bitmap
 * to the view's width at a 3:4 shape. Single-finger touches go to a GestureDetector. With two or
 * more fingers and a multi-touch listener, finger distance and angle, measured against the values
 * when the second finger went down, become scale and rotation calls. Pinch and turn act only once
 * setMultiTouchSrc is called after onMultiTouchStart. Thumbnails render the page into a separate
 * full-color bitmap saved as PNG, and destroy releases the bitmap and page, either directly or
 * once an animation ends after setFinishFlag.
 */
package jp.co.velbemex.android.scrapbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.alnevo.debug.Dbg;

public class DiaryPageMainView extends View implements Constants{
	
	/**
	 * The application context, not the one passed in; it builds the gesture detector and is handed
	 * to the page's drawing calls.
	 */
	private Context context;

	private Diarypage page;

	private GestureDetector gestureScanner;

	private OnMultiTouchListener multiTouchListener;

	// Set from the second finger down until the last finger is up; the gesture detector is left out meanwhile.
	private boolean multiTouch = false;
	// The selected item's scales and angle, and the fingers' distance and direction, when the second finger went down.
	private float srcScaleX, srcScaleY, srcAngle, srcDistance, srcDegree;
	// Set by setMultiTouchSrc, so an item is selected and pinch and turn apply to it.
	private boolean srcSet = false;
	
	private Bitmap offscreenBitmap;

	private Rect srcRect;
	private Rect dstRect;
	
	private Canvas offscreen;

	/**
	 * View width divided by 480, set in onMeasure; getRatio divides by it to turn view coordinates
	 * into bitmap coordinates.
	 */
	private float ratio;

	public DiaryPageMainView(Context context) {
		super(context.getApplicationContext());
		init(context);
	}
	public DiaryPageMainView(Context context, AttributeSet attrs) {
		super(context.getApplicationContext(), attrs);
		init(context);
	}
	public DiaryPageMainView(Context context, AttributeSet attrs, int defStyle) {
		super(context.getApplicationContext(), attrs, defStyle);
		init(context);
	}

	private void init(Context context){
		this.context = context.getApplicationContext();
		// The page is always drawn at 480×640 with density 160, whatever the screen size, and is
		// scaled only when copied to the view.
		offscreenBitmap = Bitmap.createBitmap(480, 640, Constants.BITMAP_CONFIG_ITEMS);
		offscreenBitmap.setDensity(160);
		offscreen = new Canvas(offscreenBitmap);

		//PC Paint時のreferenceRect
		srcRect = new Rect(0, 0, 480, 640);
	}

	public void setDiarypage(Diarypage page){ this.page = page; }
	/**
	 * With a null gesture listener single-finger touches return false from onTouchEvent; with a
	 * null multi-touch listener every event, multi-finger ones included, goes to the gesture
	 * detector.
	 */
	public void setEditActivity(GestureDetector.OnGestureListener gestureListener, OnMultiTouchListener multiTouchListener){
		if (gestureListener != null) {
			gestureScanner = new GestureDetector(context, gestureListener);
		} else {
			gestureScanner = null;
		}
		this.multiTouchListener = multiTouchListener;
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Dbg.trace();
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The height spec is ignored and the height keeps the bitmap's 3:4 shape: width 720 gives
		// 640 * 720 / 480 = 960.
		int height = 640 * width / 480;
		setMeasuredDimension(width, height);
		
		//PC Paint時にオンメモリ/Bitmapのサイズスケールを変換するためのRect
		dstRect = new Rect(0, 0, width, height);
		// For width 720 the ratio is 1.5.
		ratio = (float)dstRect.width()/(float)srcRect.width();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Each frame redraws the whole page into the offscreen bitmap and then scales it into
			// dstRect, so onDraw needs setDiarypage first and a measure pass before it.
			page.draw(offscreen, context);

			//PC Paint時オンメモリ/Bitmapのサイズスケールは、ここで変換。
			Paint p = new Paint();
			p.setAntiAlias(true);
			canvas.drawBitmap(offscreenBitmap, srcRect, dstRect, p);
		}
		
		public float getRatio(float src) {
			// With ratio 1.5, a view x of 300 becomes 200 in page coordinates.
			return src / ratio;
		}


		/** deallocation */
		public void destroy(){
			Dbg.trace();
			
			gestureScanner = null;
			
			offscreen = null;
			
			offscreenBitmap.recycle();
			offscreenBitmap = null;
			
			// A screen that closed before it found its page has none to release.
			if (page != null) {
				page.destroy();
			}
			page = null;
		}
		
		interface OnMultiTouchListener{
			public boolean onRotate(float degree);
			public boolean onScale(float scaleX, float scaleY);

			public void onMultiTouchStart();
		}

		/**
		 * The listener calls this after onMultiTouchStart with the selected item's current values;
		 * until then two-finger moves change nothing.
		 */
		public void setMultiTouchSrc(float srcScaleX, float srcScaleY, float srcAngle) {
			this.srcScaleX = srcScaleX;
			this.srcScaleY = srcScaleY;
			this.srcAngle = srcAngle;
			srcSet = true;
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			// Once a second finger lands, multiTouch stays set until ACTION_UP or ACTION_CANCEL,
			// so the remaining finger's events after a lift are still consumed here and never
			// reach the gesture detector.
			if (multiTouchListener != null && (multiTouch || e.getPointerCount() > 1)) {
				int action = e.getActionMasked();
				multiTouch = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
				if (e.getPointerCount() > 1) {
					// Only pointers 0 and 1 are measured; any further fingers are ignored.
					float dx = e.getX(1) - e.getX(0);
					float dy = e.getY(1) - e.getY(0);
					float distance = (float)Math.hypot(dx, dy);
					float degree = (float)Math.toDegrees(Math.atan2(dy, dx));
					// The baseline is taken only when the second finger lands, so a third finger
					// does not reset it.
					if (action == MotionEvent.ACTION_POINTER_DOWN && e.getPointerCount() == 2) {
						if (gestureScanner != null) {
							// The one-finger gesture ends here, so it does not move the item when a finger lifts.
							MotionEvent cancel = MotionEvent.obtain(e);
							cancel.setAction(MotionEvent.ACTION_CANCEL);
							gestureScanner.onTouchEvent(cancel);
							cancel.recycle();
						}
						srcSet = false;
						srcDistance = distance;
						srcDegree = degree;
						multiTouchListener.onMultiTouchStart();
					} else if (action == MotionEvent.ACTION_MOVE && srcSet) {
						// Scale follows the distance ratio and angle the direction change:
						// srcDistance 100 now 150 with srcScaleX 2 gives 3; srcDegree 30 now 75
						// with srcAngle 10 gives 55.
						multiTouchListener.onScale(srcScaleX * distance / srcDistance, srcScaleY * distance / srcDistance);
						multiTouchListener.onRotate(srcAngle + degree - srcDegree);
					}
				}
				return true;
			}
			if (gestureScanner != null) {
				return gestureScanner.onTouchEvent(e);
			} else {
				return false;
			}
		}

		public void saveThumbnail(File imgFile) throws IOException {
			// The page's cache is dropped first, then the page is drawn afresh with drawFullcolor
			// into an ARGB_8888 bitmap; PNG is lossless, so the quality value 0 has no effect.
			page.recycleCache();
			
			Bitmap b = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
			b.setDensity(160);
			Canvas offscreen = new Canvas(b);

			page.drawFullcolor(offscreen, context);
			
	        FileOutputStream os;
			os = new FileOutputStream(imgFile);
	        b.compress(Bitmap.CompressFormat.PNG, 0, os);
	        os.close();

		}
		
		//アニメーション終了時にView破棄のフラグ
		private boolean finishFlg = false;

		/**
		 * Marks the view for teardown when its next animation ends.
		 */
		public void setFinishFlag() {
			finishFlg = true;
		}
		
		@Override
		protected void onAnimationEnd() {
			super.onAnimationEnd();
			if(finishFlg){
				// The teardown is posted rather than run inline, so the view is destroyed and
				// removed from its parent after the onAnimationEnd call has returned.
				Handler handler = new Handler();
				handler.post(new Runnable () { 
						@Override
						public void run() {
							DiaryPageMainView.this.destroy();
							DiaryPageMainView.this.setVisibility(View.GONE);
							((ViewGroup)DiaryPageMainView.this.getParent()).removeView(DiaryPageMainView.this);
						}
					});
			}
		}
}
