/*
 * Dialog for choosing how an image is cropped, offering tool icons laid out in rows and a grid of
 * stock clips. Picking either one installs a DrawTool on the host activity's CropCanvasView, asks
 * CurrentDrawToolDisplayView to redraw, sets the explanation flag on CroppingActivity and
 * dismisses the dialog. The host is held through a WeakReference and must be a CroppingActivity
 * whose layout contains canvasView and drawingCurrentDrawToolDisplayView.
 */
package jp.co.velbemex.android.scrapbook.drawing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.scrapbook.CoDiaryApplication;
import jp.co.velbemex.android.scrapbook.Constants;
import jp.co.velbemex.android.scrapbook.CroppingActivity;
import jp.co.velbemex.android.scrapbook.R;
import jp.co.velbemex.android.scrapbook.StockClip;
import jp.co.velbemex.android.scrapbook.drawing.canvas.CropCanvasView;
import jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool.DrawTool;
import jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool.DrawTools;
import jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool.SkeletaCropPath;
import jp.co.alnevo.debug.Dbg;

public class CropSettingDialog extends Dialog implements android.view.View.OnClickListener{
	/**
	 * Suffix passed to StockClip.getBitmap to load a clip's foreground image.
	 */
	final String SEALTEMPLATE_FORE_SUFFIX = "_fore";
	final String SEALTEMPLATE_THUMB_SUFFIX = "_thumb";

	/**
	 * Icon button that paints its tool's preview and, on release, makes that tool current on the
	 * canvas.
	 */
	private class IconView extends ImageButton{
		/**
		 * Icon edge in dip, which setupLayoutParams converts to pixels; MARGIN is applied as raw
		 * pixels.
		 */
		static final int SIZE_BY_DIP = 60;
		static final int MARGIN = 20;
		private DrawTool mTool;
		public IconView(Context context,DrawTool tool) {
			super(context.getApplicationContext());
			mTool = tool;
			setFocusable(true);

			setBackgroundColor(Color.TRANSPARENT);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The tool paints its own preview over the transparent background.
			mTool.drawImutablePreviewImage(canvas);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch(event.getAction()){
			// Consuming the down event keeps this view receiving the gesture, so it also gets
			// ACTION_UP.
			case MotionEvent.ACTION_DOWN:
				return true;
			case MotionEvent.ACTION_UP:
				// The tool is cast to SkeletaCropPath and reset, so every tool shown as an icon
				// must be of that type; the canvas then receives the freshly initialised path.
				CropCanvasView canvas = (CropCanvasView) mActivity.get().findViewById(R.id.canvasView);
				((SkeletaCropPath)mTool).init();
				canvas.setDrawTool(mTool);
				CurrentDrawToolDisplayView previewView = (CurrentDrawToolDisplayView)mActivity.get().findViewById(R.id.drawingCurrentDrawToolDisplayView);
				// The crop-tool path passes false to setExplanation, while the stock-clip path
				// passes true.
				previewView.update();
				((CroppingActivity)mActivity.get()).setExplanation(false);
				dismiss();
				return true;
			}
			return false;
		}

	}
	private final int ICON_COLUMNS = 3;
	/**
	 * Tools shown as icons: the single crop tool built from the clipping icon bitmap.
	 */
	private final DrawTool[] mPens;
	private final int[] mImagePens;

	/**
	 * Held weakly so the dialog does not keep the activity alive; each use dereferences it
	 * directly, so the activity must outlive the dialog.
	 */
	private WeakReference<Activity> mActivity;

	public CropSettingDialog(Activity activity) {
		super(activity);
		mPens = new DrawTool[]{
			DrawTools.newCropDrawTool(((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.icon_clipping_temperate)).getBitmap())
		};
		mImagePens = new int[]{
			};

		mActivity = new WeakReference<Activity>(activity);
		// Runs after mPens and mActivity are set, because building the icons needs both.
		initialize();
	}


	private void initialize() {
		// Must be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_cropping_style);

		CoDiaryApplication app = (CoDiaryApplication) getContext().getApplicationContext();
		listPens();
		listStamps();
	}

	public void onClick(View v) {

	}

	private void listPens(){
		LinearLayout vl = (LinearLayout)findViewById(R.id.penVerticalLayout);
		listDrawTool(vl, mPens);
		List<DrawTool> list = new ArrayList<DrawTool>();
		listDrawTool(vl, list.toArray(new DrawTool[]{}));
	}


	private void listStamps() {
		GridView gv = (GridView) findViewById(R.id.stampVerticalLayout);
		gv.setAdapter(StockClip.getDataAdapter(mActivity.get()));
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item views of the grid adapter carry their StockClip as the view tag.
				StockClip stockClip = (StockClip) view.getTag();
				Bitmap fore = stockClip.getBitmap(mActivity.get(), SEALTEMPLATE_FORE_SUFFIX);
				Bitmap mask = null;
				try {
					// A missing mask file is logged and leaves mask null, which sends the click to
					// the not-found branch.
					mask = stockClip.getMaskBitmap(mActivity.get(), true);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if(fore != null && mask != null){
					// The tool gets mutable copies in Constants.BITMAP_CONFIG, while the canvas
					// receives the original fore and mask bitmaps.
					DrawTool draw = DrawTools
							.newImageClip(
									fore.copy(Constants.BITMAP_CONFIG, true),
									mask.copy(Constants.BITMAP_CONFIG, true)
									);
					CropCanvasView canvas = (CropCanvasView)mActivity.get().findViewById(R.id.canvasView);
					canvas.setDrawTool(draw);
					canvas.setMask(mask);
					canvas.setForeground(fore);
					// The canvas is cleared, and putForm is called, only after the tool, mask and
					// foreground have been set.
					canvas.cleanCanvas();
					canvas.putForm();
					CurrentDrawToolDisplayView previewView = (CurrentDrawToolDisplayView)mActivity.get().findViewById(R.id.drawingCurrentDrawToolDisplayView);
					previewView.update();
					((CroppingActivity)mActivity.get()).setExplanation(true);
				}else{
					Dbg.trace("クリップが見つからない");
				}
				// The dialog closes whether or not the clip loaded.
				dismiss();
			}
		});
	}

	private void listDrawTool(LinearLayout vLay,DrawTool[] availablePens) {
		LinearLayout line;
		line = createHorizontalLinearLayout();
		vLay.addView(line);
		int counter = 0;
		// counter counts the icons in the current row, and reaching ICON_COLUMNS starts a new row;
		// four tools, for example, give a row of 3 and a row of 1.
		for(final DrawTool drawTool : availablePens){
			// 1行に並べるアイコン数を超えたら次の行を作る
			if(ICON_COLUMNS <= counter){
				counter = 0;
				line = createHorizontalLinearLayout();
				vLay.addView(line);
			}
			// Built with the application context, like the row layouts.
			IconView penButton = new IconView(mActivity.get().getApplication(),drawTool);

			LinearLayout.LayoutParams layoutParams = setupLayoutParams();
			penButton.setLayoutParams(layoutParams);
			line.addView(penButton);

			counter++;
		}

	}


	private LinearLayout createHorizontalLinearLayout() {
		LinearLayout ll = new LinearLayout(mActivity.get().getApplication());
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER);
		return ll;
	}


	private LinearLayout.LayoutParams setupLayoutParams() {
		float density = mActivity.get().getResources().getDisplayMetrics().density;
		// Converts dip to pixels, rounding to the nearest value: at density 1.5, 60 * 1.5 + 0.5 =
		// 90.5 truncates to 90; at density 2.0 the result is 120.
		int size = (int) (IconView.SIZE_BY_DIP * density + 0.5f);
		LinearLayout.LayoutParams ret = new LinearLayout.LayoutParams(size, size);
		ret.setMargins(IconView.MARGIN, IconView.MARGIN, IconView.MARGIN, IconView.MARGIN);
		return ret;
	}
}
