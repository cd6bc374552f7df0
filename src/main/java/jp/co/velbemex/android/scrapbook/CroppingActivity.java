/*
 * Runs a cropping screen: it decodes the image file named in the launching intent into a
 * CropCanvasView, gives the canvas a crop draw tool, and routes menu buttons and two seek bars to
 * it. Clicks go through onClick to the canvas (undo, cut) or to managed dialogs. Seek bar changes
 * set the canvas scale or angle and repaint it. Two footers, the base menu and the slider, swap
 * with shared fade animations. Resources are released once by freeAllocation, which both finish
 * and onDestroy call, guarded by a flag.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import jp.co.velbemex.android.scrapbook.drawing.CropSettingDialog;
import jp.co.velbemex.android.scrapbook.drawing.SaveDialog;
import jp.co.velbemex.android.scrapbook.drawing.canvas.CropCanvasView;
import jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool.DrawTools;
import jp.co.alnevo.debug.Dbg;

public class CroppingActivity extends SkeletalDrawingActivity implements View.OnClickListener, Constants, SeekBar.OnSeekBarChangeListener
{
	/**
	 * Ids for showDialog; onCreateDialog builds only DIALOG_SAVE, DIALOG_PEN and DIALOG_ADDPACKAD
	 * and returns null for every other id.
	 */
	public static final int DIALOG_SAVE = 1;
	public static final int DIALOG_PEN = 2;
	public static final int DIALOG_WEIGHT = 3;
	public static final int DIALOG_COLOR = 4;
	public static final int DIALOG_READ_IMAGE = 5;
	public static final int DIALOG_CLEAR_SCREEN = 6;
	public static final int DIALOG_ADDPACKAD = 7;
	
	/**
	 * Intent extra key for the image path, written by startNewActivity and read back in onCreate.
	 */
	private static final String EXTRA_FILE = "filepath";
	
	
	/**
	 * Starts the screen without an image extra, so mImageFile stays null and the canvas gets no
	 * picture; startActivity is used, so no result comes back.
	 */
	public static void startNewActivity(Context context)
	{
		Intent i = new Intent(context, CroppingActivity.class);
		context.startActivity(i);
	}
	public static void startNewActivity(Activity activity, String file)
	{
		startNewActivity(activity, new File(file));
	}
	/**
	 * The path is added only for an existing file; the result set by returnActivity (RESULT_OK or
	 * RESULT_CANCELED) comes back under request code 65536.
	 */
	public static void startNewActivity(Activity activity, File file)
	{
		Intent i = new Intent(activity, CroppingActivity.class);
		if(file!=null && file.exists())
			i.putExtra(EXTRA_FILE, file.getPath());
		activity.startActivityForResult(i, 65536);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The superclass saves the view hierarchy first, then the canvas adds its own state to the
		// same bundle.
		super.onSaveInstanceState(outState);
		CropCanvasView canvas = (CropCanvasView)findViewById(jp.co.velbemex.android.scrapbook.R.id.canvasView);
		canvas.onSaveInstanceState(this, outState);

		Dbg.trace("onSaveInstanceState");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		Dbg.trace();
		
		// After the canvas restores its state, the undo, cut, control and toggle views are handed
		// to it again, the same way onCreate does.
		CropCanvasView canvas = (CropCanvasView)findViewById(jp.co.velbemex.android.scrapbook.R.id.canvasView);
		canvas.onRestoreInstanceState(this, savedInstanceState);

		View undoButton = findViewById(jp.co.velbemex.android.scrapbook.R.id.menuUndoButton);
		canvas.delegateUndoButtonStateChange(undoButton);
		
		View cutButton = findViewById(jp.co.velbemex.android.scrapbook.R.id.menuCutButton);
		View btnControl = findViewById(jp.co.velbemex.android.scrapbook.R.id.menuControlButton);
		canvas.delegateCropButtonStateChange(cutButton, btnControl, findViewById(R.id.menuToggleButton));
	}

	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Dbg.trace();
		
		super.onCreate(savedInstanceState);
		// requestFeature has to come before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.cropping_main);

		CropCanvasView canvas = (CropCanvasView)findViewById(R.id.canvasView);
		
		CoDiaryApplication app = ((CoDiaryApplication)getApplication()); 
		// If initDatabase(null) returns null the screen closes at once and none of the setup below
		// runs.
		if( app.initDatabase(null) == null )
		{
			finish();
			return;
		}
		
		
		//----------------------------------------------
		// 画像表示
		//----------------------------------------------
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			String str = extras.getString(EXTRA_FILE);
			mImageFile = new File(str);
		}
		// A picture is set only when the file exists and decodes to a bitmap; otherwise the canvas
		// is left without one.
		if ((mImageFile!=null) && mImageFile.exists())
		{
			Bitmap image = BitmapFactory.decodeFile(mImageFile.getPath());
			if(image!=null)
			{
				canvas.setPicture(image);
			}
		}
		
		//----------------------------------------------
		// 中テンペレートクロップ
		//----------------------------------------------
		canvas.setDrawTool( DrawTools.newCropDrawTool(((BitmapDrawable)getResources().getDrawable(R.drawable.icon_clipping_temperate)).getBitmap()) );
		
		//----------------------------------------------
		// ボタンのリスナ登録
		//----------------------------------------------
		View penMenu = findViewById(R.id.menuPenButton);
		penMenu.setOnClickListener(this);

		View undoMenu = findViewById(R.id.menuUndoButton);
		undoMenu.setOnClickListener(this);
		
		View exitButton = findViewById(R.id.menuExitButton);
		exitButton.setOnClickListener(this);

		//----------------------------------------------
		// クロップ関係
		//----------------------------------------------
		View cutButton = findViewById(R.id.menuCutButton);
		cutButton.setOnClickListener(this);
		// Cut and control start disabled; both are handed to the canvas further down through
		// delegateCropButtonStateChange.
		cutButton.setEnabled(false);
		
		View ctrlMenu = findViewById(R.id.menuControlButton);
		ctrlMenu.setOnClickListener(this);
		ctrlMenu.setEnabled(false);

		mScaleBar = (SeekBar)findViewById(R.id.scaleSeekBar);
		mScaleBar.setOnSeekBarChangeListener(this);
		// The starting positions are kept so that a cut can put both bars back to them in onClick.
		mDefaultValueOfScaleBar = mScaleBar.getProgress();

		mAngleBar = (SeekBar)findViewById(R.id.angleSeekBar);
		mAngleBar.setOnSeekBarChangeListener(this);
		mDefaultValueOfAngleBar = mAngleBar.getProgress();
		
		canvas.delegateUndoButtonStateChange(undoMenu);
		
		// The toggle view is hidden here but is still handed to the canvas with the crop buttons.
		findViewById(R.id.menuToggleButton).setVisibility(View.GONE);
		
		canvas.delegateCropButtonStateChange(cutButton, ctrlMenu, findViewById(R.id.menuToggleButton));

		
		
		//---------------------------------------------------------------
		// クロップアニメーション
		//---------------------------------------------------------------
		animFadeIn = AnimationUtils.loadAnimation(getApplication(), R.anim.fade_in);
		animFadeOut = AnimationUtils.loadAnimation(getApplication(), R.anim.fade_out);

		footer_base = findViewById(R.id.footer);
		footer_slider = findViewById(R.id.footerseekbar);
		// The base footer is the first menu shown; the slider footer stays hidden until the
		// control button calls setMenuModeSlider.
		footer_slider.setVisibility(View.INVISIBLE);
		
		explain = (TextView)findViewById(R.id.drawingSubTitleTextView);
	}

	@Override
	protected void onResume(){
		Dbg.trace();
		
		super.onResume();
		((CropCanvasView)findViewById(R.id.canvasView)).onResume();
	}
	
	@Override
	protected void onPause()
	{
		Dbg.trace();
		
		((CropCanvasView)findViewById(R.id.canvasView)).onPause();
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		Dbg.trace();
		
		// finish may already have released everything; the flag in freeAllocation makes this
		// second call do nothing.
		freeAllocation();
		
		super.onDestroy();
	}
	
	private boolean isAllocationDeleted = false;
	//バインドされているリソースの解除
	private void freeAllocation()
	{
		// Both finish and onDestroy reach here, so only the first call releases and later calls
		// are skipped.
		if( !isAllocationDeleted )
		{
			//自作のイメージファイルオブジェクトの削除
			CropCanvasView v = (CropCanvasView)findViewById(R.id.canvasView);
			v.deleteAllAllocations();

			//自身のバックグランドに登録されているイメージのコールバックの解除    
			v.getBackground().setCallback(null);
	
			//自分自身のコールバックの解除
			v.removeCallbacks(null);
	
			//VIEWツリーのバインドの解除
			ViewGroup g = (ViewGroup)findViewById(android.R.id.content);
			// Walks the whole content tree under android.R.id.content, not just the canvas.
			unbindDrawables(g);
			isAllocationDeleted = true;
			System.gc();
		}
	}
	//バインドされているVIEWツリーの解除
	private void unbindDrawables(ViewGroup g)
	{
		// Recurses into each child group before clearing that child's own background callback, so
		// the whole tree is walked depth first.
		for(int i=0; i < g.getChildCount(); i++)
		{
			View v = g.getChildAt(i);
			if(v instanceof ViewGroup)
			{
				unbindDrawables((ViewGroup)v);
			}
			Drawable d = v.getBackground();
			if(d!=null)
			{
				d.setCallback(null);
			}
			v.removeCallbacks(null);
		}
	}
	
	@Override
	public void returnActivity(boolean isOk){

		if(isOk){	
			// The result is set before finish so the caller of startActivityForResult receives it.
			setResult(RESULT_OK);
		}else{
			setResult(RESULT_CANCELED);
		}
		finish();
	}
	
	
	@Override
	public void finish()
	{
		// Releases before the superclass finishes; onDestroy calls freeAllocation again later,
		// which the flag turns into a no-op.
		freeAllocation();
		
		super.finish();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is consumed; other keys return false without calling the superclass.
		boolean ret = true;
		
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
		{
			// Back first leaves the slider footer; only from the base menu does it open the save
			// dialog.
			if(footer_slider.getVisibility() == View.VISIBLE){
				setMenuModeBase();
			}else{
				showDialog(DIALOG_SAVE);
			}
		}
		break;
		default:
			ret = false;
			break;
		}


		return ret;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		
		switch (id)
		{
		case DIALOG_SAVE:
		{
			// Managed dialogs are built on the first showDialog for each id, so SaveDialog keeps
			// the mImageFile value from that moment, which is null when started without a file.
			result = new SaveDialog(this, mImageFile);
		}
		break;
		case DIALOG_PEN:
		{
			result = new CropSettingDialog(this);
		}
		break;
		case DIALOG_ADDPACKAD:
		{
			result = ((CoDiaryApplication)getApplication()).startAddPackAd(this);
		}
		break;
		}
		
		return result;
	}
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.menuPenButton)					{	this.showDialog(DIALOG_PEN);}
		else if (v.getId() == R.id.menuUndoButton)		((CropCanvasView)findViewById(R.id.canvasView)).undo();
		else if (v.getId() == R.id.menuCutButton)		{	((CropCanvasView)findViewById(R.id.canvasView)).cutup();
															// setProgress reports changed values to
															// onProgressChanged, so resetting the bars after
															// cutup also pushes the default scale and angle back
															// into the canvas.
															mScaleBar.setProgress(mDefaultValueOfScaleBar);
															mAngleBar.setProgress(mDefaultValueOfAngleBar);}
		else if (v.getId() == R.id.menuExitButton)		{	this.showDialog(DIALOG_SAVE);}
		else if (v.getId() == R.id.menuControlButton)	{	setMenuModeSlider();}
	}
	
	private void setMenuModeBase(){
		// Each footer animates only when its visibility actually changes, so repeated calls do not
		// replay the fades.
		if(footer_slider.getVisibility() == View.VISIBLE){
			footer_slider.startAnimation(animFadeOut);
			footer_slider.setVisibility(View.INVISIBLE);
		}
		if(footer_base.getVisibility() == View.INVISIBLE){
			footer_base.startAnimation(animFadeIn);
			footer_base.setVisibility(View.VISIBLE);
		}
	}
	private void setMenuModeSlider(){
		if(footer_slider.getVisibility() == View.INVISIBLE){
			footer_slider.startAnimation(animFadeIn);
			footer_slider.setVisibility(View.VISIBLE);
		}
		if(footer_base.getVisibility() == View.VISIBLE){
			footer_base.startAnimation(animFadeOut);
			footer_base.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		CropCanvasView canvas = (CropCanvasView)findViewById(jp.co.velbemex.android.scrapbook.R.id.canvasView);
		canvas.getDrawTool();

		if(seekBar.getId() == R.id.scaleSeekBar){
			// 100未満は25〜100の範囲に縮める
			if(progress < 100){
				// Integer math squeezes 0..99 into 25..99: 0 gives 25 (scale 0.25), 50 gives
				// 3750/100 = 37 + 25 = 62 (0.62), 99 gives 99; 100 and above pass unchanged, so
				// 150 gives 1.5.
				progress = progress * 75 /100 + 25;
			}
			canvas.setScale((float)progress / 100);
			canvas.repaintCanvas();
		}else if(seekBar.getId() == R.id.angleSeekBar){
			// The angle bar's progress is passed to the canvas as it is, with no conversion.
			canvas.setAngle(progress);
			canvas.repaintCanvas();
		}
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	
	//説明文変更用
	public void setExplanation(boolean isForm){
		// The isForm flag picks which of two explanation strings the subtitle shows.
		explain.setText((isForm)? 
			R.string.sCroppingActivityExplainForm:
			R.string.sCroppingActivityExplain);
	}

	
	/**
	 * Bar positions read in onCreate before any change, used to reset the bars after each cut.
	 */
	private int mDefaultValueOfScaleBar;
	private int mDefaultValueOfAngleBar;
	
	private SeekBar mScaleBar;
	private SeekBar mAngleBar;
	private File mImageFile;

	/**
	 * Loaded once and shared by both footers in setMenuModeBase and setMenuModeSlider.
	 */
	private Animation animFadeIn;
	private Animation animFadeOut;
	private View footer_base;
	private View footer_slider;
	
	private TextView explain;
	
	
}
