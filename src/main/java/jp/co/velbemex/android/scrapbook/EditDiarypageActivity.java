/*
 * Runs the editor for one diary page: a new, saved or temp-saved page is loaded into a
 * DiaryPageMainView, and the user adds balloons, images, seals, ribbons and a sound, then moves,
 * scales, rotates, flips and restacks the selected item by touch, footer buttons and sliders.
 * Dialogs go through showDialog, onCreateDialog and onPrepareDialog, and many dismiss or cancel
 * listeners call nextTemplateMode to push the guided template flow one step. Every pause destroys
 * the page and onResume reloads it from temp data, so results from other activities wait in an
 * OnResumeJob until after the reload. The needTempSave and noDropTempSave flags decide whether a
 * pause writes, keeps or deletes that temp data.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import jp.co.velbemex.android.scrapbook.pageitem.ItemBalloon;
import jp.co.velbemex.android.scrapbook.pageitem.ItemImage;
import jp.co.velbemex.android.scrapbook.pageitem.ItemRibbon;
import jp.co.velbemex.android.scrapbook.pageitem.ItemSeal;
import jp.co.velbemex.android.scrapbook.pageitem.PageItem;
import jp.co.alnevo.debug.Dbg;

/**
 * The activity is itself the click, seek bar, gesture and multi-touch listener, so the footer
 * widgets and the main view report straight into the methods below, and those methods share the
 * selected item held by the page.
 */
@SuppressWarnings({ "deprecation"})
public class EditDiarypageActivity extends Activity
	implements jp.co.velbemex.android.scrapbook.Constants,
			View.OnClickListener,
			SeekBar.OnSeekBarChangeListener,
			GestureDetector.OnGestureListener,
			DiaryPageMainView.OnMultiTouchListener {
	
	// Opens the editor on a fresh page of the given book with template mode off.
	public static void startNewActivity(Context c, Diarybook book) {
		Dbg.trace();
		startNewActivity(c, book, false);
	}
	// A null book throws at once. No page id is put in the intent, so initActivity builds an empty
	// page and marks it new. When templatemode is true, initActivity creates a PageTemplateManager
	// and starts the guided flow.
	public static void startNewActivity(Context c, Diarybook book, boolean templatemode) {
		if(book == null) {
			throw new RuntimeException("Invalid parameter");
		}
		Dbg.trace();
		Intent intent = new Intent(c, EditDiarypageActivity.class);
		intent.putExtra(EXT_BOOKID, book.getGlobalId());
		intent.putExtra(EXT_TEMPLATE_MODE, templatemode);
		c.startActivity(intent);
	}
	// Opens an existing page by putting both its book's id and its own id in the intent, so
	// initActivity loads the saved page or its temp data.
	public static void startNewActivity(Activity c, Diarypage page) {
		Dbg.trace();
		Intent intent = new Intent(c, EditDiarypageActivity.class);
		intent.putExtra(EXT_BOOKID, page.getDiarybook().getGlobalId());
		intent.putExtra(EXT_PAGEID, page.getGlobalId());
		c.startActivity(intent);
	}
	// Same as the page overload but takes raw ids; a null bookid makes initActivity throw, and a
	// null pageid makes it create a new page.
	public static void startNewActivity(Activity c, String bookid, String pageid) {
		Dbg.trace();
		Intent intent = new Intent(c, EditDiarypageActivity.class);
		intent.putExtra(EXT_BOOKID, bookid);
		intent.putExtra(EXT_PAGEID, pageid);
		c.startActivity(intent);
	}
	
	// These keys serve both the launch intent and the saved-state Bundle. EXT_TEMPLATE_MODE holds
	// a boolean in the intent but the TemplateMode name as a string in the Bundle.
	private static final String EXT_BOOKID = "key_bookid";
	private static final String EXT_PAGEID = "key_pageid";
	private static final String EXT_EDITBALLOONINDEX = "key_balloonindex";
	
	@Deprecated
	private static final String EXT_EASYMODE = "key_easymode";
	private static final String EXT_TEMPLATE_MODE = "key_templatemode";
	private static final String EXT_SEAL = "key_seal";

	private static final String EXT_SOUNDURI = "key_sounduri";
	private static final String EXT_SOUND_SEEKPOSITION = "key_seekposition";
	
	// Seek bar range for scaling. scaleFactor maps scale 0.25..4 onto 0..200 on a log2 curve, so
	// scale 1 sits at 100 in the middle.
	private static final int SCALEBAR_SCALE_MAX = 200;
	// Rotation bar runs 0..360 (max minus min); angleFactor adds 180, so 0 degrees sits at
	// progress 180.
	private static final int SCALEBAR_ROTATE_MAX = 180;
	private static final int SCALEBAR_ROTATE_MIN = -180;

	// A slider angle within plus or minus 5 degrees snaps to 0 in onProgressChanged.
	private static final float ANGLE_SNAP_THRESHOLD = 5.0f;
	// A slider scale within 0.9..1.1 snaps to exactly 1.0; with the log mapping that is progress
	// 93..106.
	private static final float SCALE_SNAP_THRESHOLD = 0.1f;
	
	// Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; the platform
	// builds each id's dialog once and reuses it.
	private static final int DIALOG_SEAL = 1;
	private static final int DIALOG_IMAGE_READER = 2;
	private static final int DIALOG_FINISH_EDIT = 3;
	private static final int DIALOG_BALLOON = 4;
	private static final int DIALOG_RIBBON = 5;
	private static final int DIALOG_HELP = 11;
	private static final int DIALOG_SOUND = 12;
	private static final int DIALOG_ADDPACKAD = 13;
	private static final int DIALOG_DELETE_ITEM_ALERT = 21;
	private static final int DIALOG_OVERFLOW = 22;
	private static final int DIALOG_TMPDATA = 23;
	private static final int DIALOG_ADDDATA_OVERFLOW = 24;
	private static final int DIALOG_LOW_QUARITY_WARNING = 25;
	private static final int DIALOG_SOUND_WARNING = 26;
	private static final int DIALOG_SOUND_APP = 27;
	@Deprecated
	private static final int DIALOG_EASYMODE_GUIDANCE_IMAGE = 31;
	@Deprecated
	private static final int DIALOG_EASYMODE_GUIDANCE_BALLOON = 32;
	@Deprecated
	private static final int DIALOG_EASYMODE_GUIDANCE_SEAL = 33;
	@Deprecated
	private static final int DIALOG_EASYMODE_GUIDANCE_RIBBON = 34;
	@Deprecated
	private static final int DIALOG_EASYMODE_GUIDANCE_FINISH = 35;
	
	private static final int DIALOG_TEMPLATE_MODE_GUIDANCE_START = 41;
	private static final int DIALOG_TEMPLATE_MODE_CHOICE_TEMPLATE = 42;
	private static final int DIALOG_TEMPLATE_MODE_CHOICE_IMAGE = 43;
	private static final int DIALOG_TEMPLATE_MODE_GUIDANCE_END = 45;

	private static final int DIALOG_ORIGINAL_SEAL_AD = 52;
	private static final int DIALOG_CONTEXT_MENU = 53;
	
	// Values of the which argument in the seal context menu, matched to item positions in the
	// array resource used by that dialog.
	private static final int CONTEXT_MENU_COPY = 0;
	private static final int CONTEXT_MENU_EDIT = 1;
	private Diarybook book;
	private Diarypage page;
	private SeekBar seekbar1 = null;
	private SeekBar seekbar2 = null;
	private View seekbar2_layout = null;
	private ImageReader imageReader;
	// Set when this activity created the page itself; finishWithPageDeletion then removes the
	// page's data instead of returning to the viewer.
	private boolean newPage = false;
	private View footer_base;
	private View footer_option;
	private View footer_slider;
	private DiaryPageMainView mainView;
	private Button btn_balloon;
	private Button btn_image;
	private Button btn_seal;
	private Button btn_ribbon;
	private Button btn_sound;
	private Button btn_finish;
	private Button btn_help;
	private Button btn_string;
	private Button btn_editimg;
	private Button btn_cropimg;
	private Button btn_rotate;
	private ToggleButton btn_flipx;
	private ToggleButton btn_flipy;
	private Button btn_moveFront;
	private Button btn_moveBack;
	private Animation animFadeIn;
	private Animation animFadeOut;
	// While non-null, the back key goes to this listener instead of the save dialog; the
	// setMenuMode* methods install or clear it.
	private OnBackKeyListener backKeyListener;
	private GridView grid;
	private StockData.DataAdapter sealadapter;
	// Balloon the balloon dialog edits; null makes the OK button create a new balloon. Its
	// position is kept in editBalloonIndex because each pause destroys the page and onResume
	// reloads it.
	private ItemBalloon editBalloon = null;
	private int editBalloonIndex = -1;
	// Built once with the balloon dialog and reused by prepareBalloonDialog and the voice phrase
	// dialog, which write into its EditText.
	private BalloonDlgData balloonDlgData;
	// When true, onPause writes the page and sound to temp data; onResume sets it, and the
	// finishing paths clear it.
	private boolean needTempSave;
	// Work queued by onActivityResult; onResume runs it once after the temp data reload and then
	// clears it.
	private OnResumeJob onResumeJob;
	private Diarybook.List booklist;
	@Deprecated
	private EasyMode easymode = EasyMode.NONE;
	// Current step of the guided template flow; NONE means normal editing with all main buttons
	// enabled.
	private TemplateMode modeState = TemplateMode.NONE;
	private PageMediaControllar mc = null;
	private ImageView icon_sound;
	// Consulted only when needTempSave is false: true keeps the existing temp data on pause, false
	// removes it.
	private boolean noDropTempSave = false;
	// Last mode given to setMenuMode; onScroll, onScale, onRotate and onProgressChanged read it to
	// know which slider to drive.
	private MENU_MODE menuMode;
	private PageTemplateManager pageTemplateManager;
	private ProjectSettings projectSettings;
	
	// isSavedOriginal comes from the saved Bundle and seeds isOriginal when the seal dialog is
	// next built; isOriginal tracks the tab currently shown.
	private boolean isSavedOriginal = false;
	private boolean isOriginal = false;
	// Original seal that was long-pressed last; the copy and edit entries of the context menu read
	// it when clicked.
	private StockSeal selectedItem;
	
	// Stops a second speech recognizer launch while one is open; the result, a cancelled phrase
	// list or a failed launch clears it.
	private boolean isVoiceRecognizerShowing = false;
	
	/**********
	 * テンプレートモード
	 */
	private static enum TemplateMode {NONE, INIT, GUIDANCE_START, CHOICE_TEMPLATE, CHOICE_IMAGE, INPUT_TEXT, GUIDANCE_END}
	@Deprecated
	private static enum EasyMode {NONE, INIT, GUIDANCE_IMAGE, IMAGE, GUIDANCE_BALLOON, BALLOON, GUIDANCE_SEAL, SEAL, GUIDANCE_RIBBON, RIBBON, GUIDANCE_FINISH}
	
	// SELECT_* values show the option footer with buttons for that item type, SLIDER_* values show
	// the slider footer, and NORMAL falls to the base footer.
	private static enum MENU_MODE {
		NORMAL,
		SELECT_BALLOON,
		SELECT_IMAGE,
		SELECT_SEAL,
		SELECT_RIBBON,
		SLIDER_SINGLE,
		SLIDER_TWIN,
		SLIDER_ROTATE,
	};
	
	// Stops a second sound chooser launch; the sound result handler or a failed launch clears it.
	private boolean isSoundDlgShowing = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the views and wires listeners, then loads the page through initActivity. If
		// initActivity leaves page null it has already called finish, so sound setup is skipped.
		// Any OutOfMemoryError during setup ends the activity with a toast.
		Dbg.trace();
		super.onCreate(savedInstanceState);
		projectSettings = ((CoDiaryApplication)getApplication()).getProjectSettings();
		
		// The no-title feature is requested before setContentView, which the platform requires.
		try {
			/** レイアウトセット */
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.diarypage_edit);
			
			// Without a database there is nothing to edit, so the activity ends before any view is
			// wired.
			if(((CoDiaryApplication)getApplication()).initDatabase(null) == null) {
				this.finish();
				return;
			}
			
			/** アニメーション */
			animFadeIn = AnimationUtils.loadAnimation(getApplication(), R.anim.fade_in);
			animFadeOut = AnimationUtils.loadAnimation(getApplication(), R.anim.fade_out);
	
			/** フッターの設定 */
			footer_base = findViewById(R.id.footer);
			footer_option = findViewById(R.id.footer_op);
			footer_slider = findViewById(R.id.footer_slidebar);
			seekbar1 = (SeekBar)findViewById(R.id.seekbar1);
			seekbar1.setOnSeekBarChangeListener(this);
			seekbar2 = (SeekBar)findViewById(R.id.seekbar2);
			seekbar2.setOnSeekBarChangeListener(this);
			seekbar2_layout = findViewById(R.id.seekbar_layout_2);
			
			// Starting with the base footer visible and the other two invisible matters, because
			// the setMenuMode* methods only animate a footer whose visibility actually changes.
			footer_base.setVisibility(View.VISIBLE);
			footer_option.setVisibility(View.INVISIBLE);
			footer_slider.setVisibility(View.INVISIBLE);

			btn_balloon = (Button) findViewById(R.id.btn_comment);
			btn_balloon.setOnClickListener(this);
			btn_image = (Button) findViewById(R.id.btn_image);
			btn_image.setOnClickListener(this);
			btn_seal = (Button) findViewById(R.id.btn_seal);
			btn_seal.setOnClickListener(this);
			btn_ribbon = (Button) findViewById(R.id.btn_ribbon);
			btn_ribbon.setOnClickListener(this);
			btn_sound = (Button)findViewById(R.id.btn_sound);
			btn_sound.setOnClickListener(this);
			btn_finish = (Button) findViewById(R.id.btn_finish);
			btn_finish.setOnClickListener(this);
			btn_help = (Button) findViewById(R.id.btn_help);
			btn_help.setOnClickListener(this);

			btn_string = (Button) findViewById(R.id.btn_string);
			btn_string.setOnClickListener(this);
			btn_editimg = (Button) findViewById(R.id.btn_editimg);
			btn_editimg.setOnClickListener(this);
			btn_cropimg = (Button) findViewById(R.id.btn_cropimg);
			/**
			 * クロップ機能の表示・非表示
			 */
			boolean enableCropping = getResources().getBoolean(R.bool.picture_cropping);
			// The crop button gets a click listener only when the boolean resource allows
			// cropping; otherwise it is removed from the layout.
			if(enableCropping) {
				btn_cropimg.setOnClickListener(this);
			} else {
				btn_cropimg.setVisibility(Button.GONE);
			}
			findViewById(R.id.btn_resize).setOnClickListener(this);
			
			btn_rotate = (Button) findViewById(R.id.btn_rotate);
			btn_rotate.setOnClickListener(this);
			btn_flipx = (ToggleButton) findViewById(R.id.btn_flipx);
			btn_flipx.setOnClickListener(this);
			btn_flipy = (ToggleButton) findViewById(R.id.btn_flipy);
			btn_flipy.setOnClickListener(this);
			btn_moveFront = (Button) findViewById(R.id.btn_front);
			btn_moveFront.setOnClickListener(this);
			btn_moveBack = (Button) findViewById(R.id.btn_back);
			btn_moveBack.setOnClickListener(this);

			findViewById(R.id.btn_delete).setOnClickListener(this);
			findViewById(R.id.footer_op).setOnClickListener(this);
			findViewById(R.id.footer_slidebar).setOnClickListener(this);
			findViewById(R.id.icon_sound).setOnClickListener(this);
			
			// The main view is created in code and given this activity twice, once per listener
			// interface it calls.
			mainView = new DiaryPageMainView(getApplication());
			mainView.setEditActivity(this, this);
			((FrameLayout)findViewById(R.id.body)).addView(mainView);
			
			// Each seek bar gets its own thumb Drawable with bounds set to the image's intrinsic
			// size.
			Drawable d = getResources().getDrawable(R.drawable.slidstar);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			seekbar1.setThumb(d);
			d = getResources().getDrawable(R.drawable.slidstar);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			seekbar2.setThumb(d);
			
			// The image reader gets the app's local storage folder for camera images and supplies
			// the image chooser dialog used below.
			imageReader = new ImageReader(this, ((CoDiaryApplication)getApplication()).getLocalStragePath("camera"));
			
			// initActivity may call finish and leave page null; the check that follows stops setup
			// there.
			initActivity(getIntent(), savedInstanceState);
			if(page == null) {
				return;
			}

			// The media controller owns the sound icon and handles its clicks; a page that already
			// has a sound loads it now.
			icon_sound = (ImageView)findViewById(R.id.icon_sound);
			mc = new PageMediaControllar(this, icon_sound);
			icon_sound.setOnClickListener(mc);
			if(page.hasSound()) {
				mc.setMedia(page.getSoundUri());
			}
			
		} catch(OutOfMemoryError e) {
			// Finishing before the toast is fine; the toast uses the application context.
			this.finish();
			Toast.makeText(getApplication(), R.string.sErrorOutofMemory, Toast.LENGTH_LONG).show();
		}
	}
	
	private void initActivity(Intent intent, Bundle savedInstanceState) {
		// Reads ids from the intent on a fresh start and from the saved Bundle on a re-creation,
		// but the template flag always from the intent. No page id gives a new empty page. A page
		// id matching the temp-saved preference pair loads temp data, creating an empty page with
		// that id if needed. Any other page id loads the saved data, and an OutOfMemoryError there
		// marks the page overflowing and warns. A missing book or page shows a system error toast
		// and finishes.
		Dbg.trace();
		String bookid;
		String pageid;
		if(savedInstanceState == null) {
			Dbg.trace("from intent");
			bookid = intent.getStringExtra(EXT_BOOKID);
			pageid = intent.getStringExtra(EXT_PAGEID);
		} else {
			Dbg.trace("from bundle");
			bookid = savedInstanceState.getString(EXT_BOOKID);
			pageid = savedInstanceState.getString(EXT_PAGEID);
			editBalloonIndex = savedInstanceState.getInt(EXT_EDITBALLOONINDEX);
		}
		boolean isTemplateMode = intent.getBooleanExtra(EXT_TEMPLATE_MODE, false);
		CoDiaryApplication app = (CoDiaryApplication)getApplication();

		// A missing book id can only come from a bad launch, so it throws instead of showing a
		// toast.
		if(bookid == null) {
			throw new RuntimeException("SystemError: Invalid intent parameter");
		}
		
		// The book list stays in a field because PageTemplateManager.selectTemplate uses it to
		// build the template page.
		booklist = new Diarybook.List(app);
		book = booklist.getDiarybook(bookid);
		if(book == null) {
			Toast.makeText(getApplication(), R.string.sErrorSystem, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		((TextView)findViewById(R.id.booktitle)).setText(book.getTitle());
		if(pageid == null) {
			page = Diarypage.getEmptyDiarypage(book);
			newPage = true;
		} else {
			page = booklist.getDiarypage(pageid);
			// Both the book id and the page id must match the temp-saved preferences; either
			// mismatch loads the saved page instead.
			if(bookid.equals(app.getStringPreference("PrefKey_TempSavedBookId", null))
			&& pageid.equals(app.getStringPreference("PrefKey_TempSavedPageId", null))) {
				if(page == null) {
					page = Diarypage.getEmptyDiarypage(book, pageid);
					newPage = true;
				}
				
				try {
					/** 一時保存データ読み込み */
					Dbg.trace("Load Temp Data");
					page.loadTempData();
					// The temp data notice is only shown on a fresh start, not when the activity
					// is re-created.
					if(savedInstanceState == null) {
						showDialog(DIALOG_TMPDATA);
					}
					// editBalloonIndex is only read from the Bundle, so on a fresh start it stays
					// -1 and no balloon is picked.
					if(editBalloonIndex >= 0) {
						editBalloon = (ItemBalloon)page.getItem(editBalloonIndex);
					}
				} catch(OutOfMemoryError e) {
					Toast.makeText(getApplication(), R.string.sErrorOutofMemory, Toast.LENGTH_LONG).show();
					finish();
				}
			} else if(page != null) {
				// A collection is requested before loading page images to leave room for the
				// bitmaps.
				System.gc();
				try {
					/** イメージデータ読み込み */
					page.loadData(false);
				} catch(OutOfMemoryError e) {
					page.setOverflow(true);
					showDialog(DIALOG_OVERFLOW);
				}
			}
		}
		
		// Reached when a page id was given but neither saved data nor temp data supplied a page.
		if(page == null) {
			Toast.makeText(getApplication(), R.string.sErrorSystem, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		mainView.setDiarypage(page);
		
		// On re-creation the mode is restored from its saved name; an unknown or missing name
		// leaves INIT. On a fresh start nextTemplateMode moves INIT to GUIDANCE_START and shows
		// the first guidance dialog.
		if(isTemplateMode) {
			pageTemplateManager = new PageTemplateManager();
			modeState = TemplateMode.INIT;
			if(savedInstanceState != null) {
				Dbg.trace();
				// テンプレートモード
				String mode = savedInstanceState.getString(EXT_TEMPLATE_MODE);
				if(TemplateMode.NONE.toString().equals(mode)) {
					modeState = TemplateMode.NONE;
				} else if(TemplateMode.INIT.toString().equals(mode)) {
					modeState = TemplateMode.INIT;
				} else if(TemplateMode.GUIDANCE_START.toString().equals(mode)) {
					modeState = TemplateMode.GUIDANCE_START;
				} else if(TemplateMode.CHOICE_TEMPLATE.toString().equals(mode)) {
					modeState = TemplateMode.CHOICE_TEMPLATE;
				} else if(TemplateMode.CHOICE_IMAGE.toString().equals(mode)) {
					modeState = TemplateMode.CHOICE_IMAGE;
				} else if(TemplateMode.INPUT_TEXT.toString().equals(mode)) {
					modeState = TemplateMode.INPUT_TEXT;
				} else if(TemplateMode.GUIDANCE_END.toString().equals(mode)) {
					modeState = TemplateMode.GUIDANCE_END;
				}
			} else {
				// ガイダンスから開始
				nextTemplateMode();
			}
		} else {
			modeState = TemplateMode.NONE;
		}
		
		// The low quality warning appears on each fresh start until the user ticks the checkbox in
		// it, which sets the preference to true.
		if (savedInstanceState == null) {
			if (!app.getBooleanPreference("PrefKey_EditLowQuarityWarning", false)){
				showDialog(DIALOG_LOW_QUARITY_WARNING);
			}
		}
	}
	
	@Override
	protected void onResume() {
		// Reloads the page and sound from temp data, which onPause wrote before destroying the
		// page, then rebuilds state tied to item objects. Order matters: the balloon and selection
		// are resolved against the reloaded items before the queued job runs, and needTempSave is
		// set only after that.
		Dbg.trace();
		super.onResume();
		
		// A collection is requested before reloading page bitmaps.
		System.gc();
		
		try {
			/** 一時保存データ読み込み */
			page.loadTempData();
			mc.loadTempSoundUri();
		} catch(OutOfMemoryError e) {
			// With needTempSave false and noDropTempSave true, the onPause that follows finish
			// neither writes nor removes temp data, so the last good temp copy survives.
			needTempSave = false;
			noDropTempSave = true;
			Toast.makeText(getApplication(), R.string.sErrorOutofMemory, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// The balloon is found again by its saved position, since the reload replaces the page's
		// item list.
		if(editBalloonIndex >= 0) {
			editBalloon = (ItemBalloon)page.getItem(editBalloonIndex);
		}
		
		// Restores the footer that matches the item still selected after the reload.
		if(page.getSelectedItem() != null) {
			selected(page.getSelectedItem());
		}
		
		// アクティビティ結果受け取り処理
		if(onResumeJob != null) {
			// Queued jobs run here, after the reload, so they act on the live items; clearing the
			// field keeps each job to a single run.
			onResumeJob.onResumeJob();
			onResumeJob = null;
		}
		needTempSave = true;

		// The header is shown on each resume and hidden 5000 ms later if the body view's top is at
		// or above the screen top.
		View header = findViewById(R.id.header);
		header.setVisibility(View.VISIBLE);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (findViewById(R.id.body).getTop() <= 0) {
					header.setVisibility(View.GONE);
				}
			}
		}, 5000);

		// 画像選択ダイアログを復帰
		if (!imageReader.getDialog().isShowing() && modeState == TemplateMode.CHOICE_IMAGE) {
			// In the image-choice step of template mode, the image chooser is reopened if
			// returning here left it closed.
			imageReaderDialog();
		}

		// The seal grid is refreshed for the tab in use, as seals may have been copied or edited
		// in another activity.
		if(sealadapter != null && grid != null) {
			sealadapter.changeCursor(StockSeal.getSealData(isOriginal));
			sealadapter.notifyDataSetChanged();
			grid.invalidate();
		}		
	}
	
	@Override
	protected void onPause() {
		// When needTempSave is set, the page and sound go to temp data and the edited balloon's
		// index is recorded; otherwise temp data is removed unless noDropTempSave is set. The page
		// is then destroyed in all cases, which is why onResume reloads it.
		Dbg.trace();
		super.onPause();
		if(needTempSave) {
			page.writeTempPageData();
			mc.saveTempSoundUri();
			Dbg.trace("Save Temp Data");
			if(editBalloon != null) {
				editBalloonIndex = page.getItemIndex(editBalloon);
			} else {
				editBalloonIndex = -1;
			}
		} else if(noDropTempSave == false){
			page.removeTempData();
		}

		mc.onPause();
		page.destroy();
	}
	
	@Override
	protected void onStop() {
		Dbg.trace();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Releases the main view, media controller and seal cursor and drops references so page
		// bitmaps can be collected.
		Dbg.trace();
		super.onDestroy();
		
		if(mainView != null) {
			mainView.destroy();
		}
		mainView = null;
		book = null;
		page = null;

		if(mc != null) {
			mc.onDestroy();
		}
		
		if(sealadapter != null) {
			sealadapter.changeCursor(null);
			sealadapter = null;
		}
		if(grid != null) {
			grid = null;
		}
		
		System.gc();
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves ids, template step, balloon index, sound position, template choice and the seal
		// tab. The balloon index is recomputed here because the object itself cannot go in a
		// Bundle.
		Dbg.trace();
		outState.putString(EXT_BOOKID, book.getGlobalId());
		outState.putString(EXT_PAGEID, page.getGlobalId());
		//テンプレートモード
		outState.putString(EXT_TEMPLATE_MODE, modeState.toString());
		if(editBalloon != null) {
			editBalloonIndex = page.getItemIndex(editBalloon);
		} else {
			editBalloonIndex = -1;
		}
		outState.putInt(EXT_EDITBALLOONINDEX, editBalloonIndex);
		// The sound URI and play position go in only when a sound is set; onRestoreInstanceState
		// treats a missing URI as no sound.
		if(mc.hasMedia()) {
			outState.putString(EXT_SOUNDURI, mc.getSoundUri().toString());
			outState.putInt(EXT_SOUND_SEEKPOSITION, mc.getCurrentPosition());
		}
		// The extra flag lets onRestoreInstanceState tell whether a template manager existed,
		// since the template index key alone would read as 0.
		if (pageTemplateManager != null) {
			pageTemplateManager.onSaveInstanceState(outState);
			outState.putBoolean(EXT_EXIST_TEMPLATE_MANAGER, true);
		}

		// The seal tab is kept so the rebuilt seal dialog opens on the same tab.
		outState.putBoolean(EXT_SEAL, isOriginal);
	}
	// Key for the flag saying a PageTemplateManager existed when state was saved.
	private static final String EXT_EXIST_TEMPLATE_MANAGER = "key_existtemplatemanager";
	
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// The platform calls this after onCreate, so the media controller made there already
		// exists. The template is reapplied with proceedMode false, so the step restored in
		// initActivity is not advanced again.
		Dbg.trace();
		String temp = state.getString(EXT_SOUNDURI);
		if(temp != null) {
			mc.setMedia(Uri.parse(temp));
			mc.setSeekPosition(state.getInt(EXT_SOUND_SEEKPOSITION));
		}
		
		if(state.getBoolean(EXT_EXIST_TEMPLATE_MANAGER)) {
			pageTemplateManager = new PageTemplateManager();
			pageTemplateManager.onRestoreInstanceState(this, state);
		}

		if (sealadapter != null && grid != null) {
			sealadapter.changeCursor(StockSeal.getSealData(isOriginal));
			sealadapter.notifyDataSetChanged();
			grid.invalidate();
			Dbg.trace();
		}
		Dbg.trace();
		// Only stored here; createSealDialog reads it when the seal dialog is next built.
		isSavedOriginal = state.getBoolean(EXT_SEAL);
	}

	/**
	 * キー処理
	 * ・メニューキー　：選択アイテムがないときは基本メニューを表示
	 * ・戻るキー　　　：　状態によって処理を変更
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// キー処理
		Dbg.trace();
		// Back goes to backKeyListener when one is set and returns its result; otherwise it opens
		// the save dialog. In both cases super.onKeyDown is not called for back. The menu key
		// first resets the footer to base when nothing is selected, then falls through to the
		// platform.
		boolean ret = false;
		
		// 戻るキー処理
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(backKeyListener != null) {
				// 特殊処理
				ret = backKeyListener.onBackKey(event);
			} else {
				finishEditDialog();
			}
		} else {
			if(keyCode == KeyEvent.KEYCODE_MENU) {
				// メニュー選択アイテムがないときはメニューを表示する
				if(page.getSelectedItem() == null) {
					setMenuModeBase();
				}
			}
			ret = super.onKeyDown(keyCode, event);
		} 
		return ret;
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the view id. The casts of the selected item are safe by layout: the text
		// button is shown only for balloons and the edit and crop buttons only for images, as set
		// in setMenuMode. AddPackAd is the shared id of the ad link in the seal, ribbon, balloon
		// and template dialogs, each of which registers this activity as its listener.
		Dbg.trace();
		if(v.getId() == R.id.btn_comment) {
			startBalloonDialog();
		} else if(v.getId() == R.id.btn_image) {
			imageReaderDialog();
		} else if(v.getId() == R.id.btn_seal) {
			sealDialog();
		} else if(v.getId() == R.id.btn_ribbon) {
			ribbonDialog();
		} else if(v.getId() == R.id.btn_sound){
			// With a sound already set, the user chooses change or delete; otherwise the picker
			// opens, possibly after a warning.
			if(mc.hasMedia()){
				showDialog(DIALOG_SOUND);
			} else {
				startPickSound();
			}
		} else if(v.getId() == R.id.btn_finish) {
			finishEditDialog();
		} else if(v.getId() == R.id.btn_help) {
			showDialog(DIALOG_HELP);
		} else if(v.getId() == R.id.btn_string) {
			if(page.getSelectedItem() != null) {
				startBalloonDialog((ItemBalloon)page.getSelectedItem());
			}
		} else if(v.getId() == R.id.btn_editimg) {
			if(page.getSelectedItem() != null) {
				startDrawing((ItemImage)page.getSelectedItem());
			}
		} else if(v.getId() == R.id.btn_cropimg) {
			if(page.getSelectedItem() != null) {
				startCropping((ItemImage)page.getSelectedItem());
			}
		} else if(v.getId() == R.id.btn_resize) {
			if(page.getSelectedItem() != null) {
				// Balloons and seals get two sliders, for width and height; other types get one
				// uniform scale slider.
				switch(page.getSelectedItem().getType()) {
				case BALLOON :
				case SEAL :
					setMenuMode(MENU_MODE.SLIDER_TWIN);
					break;
				default :
					setMenuMode(MENU_MODE.SLIDER_SINGLE);
					break;
				}
			}
		} else if(v.getId() == R.id.btn_rotate) {
			if(page.getSelectedItem() != null) {
				setMenuMode(MENU_MODE.SLIDER_ROTATE);
			}
		} else if(v.getId() == R.id.btn_flipx) {
			if(page.getSelectedItem() != null) {
				page.getSelectedItem().flipX();
				mainView.invalidate();
			}
		} else if(v.getId() == R.id.btn_flipy) {
			if(page.getSelectedItem() != null) {
				page.getSelectedItem().flipY();
				mainView.invalidate();
			}
		} else if(v.getId() == R.id.btn_front) {
			if(page.getSelectedItem() != null) {
				// Restacking changes what overlaps the selected item, so the front and back
				// buttons are re-enabled or disabled before redrawing.
				page.upPageItem();
				updateOverlapButton();
				mainView.invalidate();
			}
		} else if(v.getId() == R.id.btn_back) {
			if(page.getSelectedItem() != null) {
				page.downPageItem();
				updateOverlapButton();
				mainView.invalidate();
			}
			
		} else if(v.getId() == R.id.btn_delete) {
			if(page.getSelectedItem() != null) {
				deleteItemAlertDialog();
			}
		} else if(v.getId() == R.id.AddPackAd) {
			showDialog(DIALOG_ADDPACKAD);
		}
	}
	
	private void setMenuModeBase() {
		// Each footer is animated only when its visibility really changes, which avoids replaying
		// a fade on a footer that is already in place. Clearing the back listener sends back to
		// the save dialog again.
		Dbg.trace();
		if(footer_slider.getVisibility() == View.VISIBLE) {
			footer_slider.startAnimation(animFadeOut);
			footer_slider.setVisibility(View.INVISIBLE);
		}
		if(footer_option.getVisibility() == View.VISIBLE) {
			footer_option.startAnimation(animFadeOut);
			footer_option.setVisibility(View.INVISIBLE);
		}
		if(footer_base.getVisibility() == View.INVISIBLE) {
			footer_base.startAnimation(animFadeIn);
			footer_base.setVisibility(View.VISIBLE);
		}
		backKeyListener = null;
	}
	private void setMenuModeOption() {
		// Shows the option footer; back then deselects the item and selected(null) returns to the
		// base footer.
		Dbg.trace();
		if(footer_slider.getVisibility() == View.VISIBLE) {
			footer_slider.startAnimation(animFadeOut);
			footer_slider.setVisibility(View.INVISIBLE);
		}
		if(footer_option.getVisibility() == View.INVISIBLE) {
			footer_option.startAnimation(animFadeIn);
			footer_option.setVisibility(View.VISIBLE);
		}
		if(footer_base.getVisibility() == View.VISIBLE) {
			footer_base.startAnimation(animFadeOut);
			footer_base.setVisibility(View.INVISIBLE);
		}
		backKeyListener = new OnBackKeyListener() {
			@Override
			public boolean onBackKey(KeyEvent event) {
				page.selectItem(null);
				selected(null);
				mainView.invalidate();
				backKeyListener = null;
				return false;
			}
		};
	}
	private void setMenuModeSlider() {
		// Shows the slider footer; back steps to the option footer. menuMode keeps its SLIDER_*
		// value, so other code checks the slider footer's visibility before driving the sliders.
		Dbg.trace();
		if(footer_slider.getVisibility() == View.INVISIBLE) {
			footer_slider.startAnimation(animFadeIn);
			footer_slider.setVisibility(View.VISIBLE);
		}
		if(footer_option.getVisibility() == View.VISIBLE) {
			footer_option.startAnimation(animFadeOut);
			footer_option.setVisibility(View.INVISIBLE);
		}
		if(footer_base.getVisibility() == View.VISIBLE) {
			footer_base.startAnimation(animFadeOut);
			footer_base.setVisibility(View.INVISIBLE);
		}

		backKeyListener = new OnBackKeyListener() {
			@Override
			public boolean onBackKey(KeyEvent event) {
				setMenuModeOption();
				return false;
			}
		};
	}

	private void setMenuMode(MENU_MODE mode) {
		// While a template step is running, the footer is forced to base and the main buttons
		// disabled. Otherwise the buttons are enabled and the footer is set for the mode.
		// SELECT_BALLOON reads the selected item's flip flags, so it needs a selection; the slider
		// modes check for one and fall back to base.
		Dbg.trace();
		menuMode = mode;
		if(modeState != TemplateMode.NONE) {
			setMenuModeBase();
			btn_balloon.setEnabled(false);
			btn_image.setEnabled(false);
			btn_seal.setEnabled(false);
			btn_ribbon.setEnabled(false);
			btn_sound.setEnabled(false);
			btn_finish.setEnabled(false);
			btn_help.setEnabled(false);
		} else {
			btn_balloon.setEnabled(true);
			btn_image.setEnabled(true);
			btn_seal.setEnabled(true);
			btn_ribbon.setEnabled(true);
			btn_sound.setEnabled(true);
			btn_finish.setEnabled(true);
			btn_help.setEnabled(true);
			switch(mode) {
			case SELECT_BALLOON :
				btn_string.setVisibility(View.VISIBLE);
				btn_editimg.setVisibility(View.GONE);
				btn_cropimg.setVisibility(View.GONE);
				btn_rotate.setVisibility(View.VISIBLE);
				btn_flipx.setVisibility(View.VISIBLE);
				btn_flipy.setVisibility(View.VISIBLE);
				btn_flipx.setChecked(page.getSelectedItem().isFlipX());
				btn_flipy.setChecked(page.getSelectedItem().isFlipY());
				setMenuModeOption();
				break;
			case SELECT_IMAGE :
				btn_string.setVisibility(View.GONE);
				btn_editimg.setVisibility(View.VISIBLE);
				/**
				 * クロップ機能の表示・非表示
				 */
				boolean enableCropping = getResources().getBoolean(R.bool.picture_cropping);
				if(enableCropping) {
					btn_cropimg.setVisibility(View.VISIBLE);
				} else {
					btn_cropimg.setVisibility(View.GONE);
				}
				btn_rotate.setVisibility(View.VISIBLE);
				btn_flipx.setVisibility(View.GONE);
				btn_flipy.setVisibility(View.GONE);
				setMenuModeOption();
				break;
			case SELECT_SEAL :
				btn_string.setVisibility(View.GONE);
				btn_editimg.setVisibility(View.GONE);
				btn_cropimg.setVisibility(View.GONE);
				btn_rotate.setVisibility(View.VISIBLE);
				btn_flipx.setVisibility(View.GONE);
				btn_flipy.setVisibility(View.GONE);
				
				setMenuModeOption();
				break;
			case SELECT_RIBBON:
				btn_string.setVisibility(View.GONE);
				btn_editimg.setVisibility(View.GONE);
				btn_cropimg.setVisibility(View.GONE);
				btn_rotate.setVisibility(View.GONE);
				btn_flipx.setVisibility(View.GONE);
				btn_flipy.setVisibility(View.GONE);

				setMenuModeOption();
				break;
			case SLIDER_SINGLE:
				if(page.getSelectedItem() == null) {
					Dbg.trace("Bang! in SLIDER_SINGLE");
					setMenuModeBase();
				} else {
					seekbar2_layout.setVisibility(View.GONE);

					((ImageView)findViewById(R.id.seekbar_button_left_1)).setImageResource(R.drawable.slid_reduction);
					((ImageView)findViewById(R.id.seekbar_button_right_1)).setImageResource(R.drawable.slid_expansion);
					
					setMenuModeSlider();
					seekbar1.setMax(SCALEBAR_SCALE_MAX);
					// A single slider shows the Y scale, and onProgressChanged applies its value
					// uniformly or, for ribbons, to Y alone.
					seekbar1.setProgress(scaleFactor(page.getSelectedItem().getScaleY()));
				}
				break;
			case SLIDER_TWIN:
				if(page.getSelectedItem() == null) {
					Dbg.trace("Bang! in SLIDER_TWIN");
					setMenuModeBase();
				} else {
					seekbar2_layout.setVisibility(View.VISIBLE);

					((ImageView)findViewById(R.id.seekbar_button_left_1)).setImageResource(R.drawable.slid_reduction);
					((ImageView)findViewById(R.id.seekbar_button_right_1)).setImageResource(R.drawable.slid_expansion);
					
					((ImageView)findViewById(R.id.seekbar_button_left_2)).setImageResource(R.drawable.slid_reduction);
					((ImageView)findViewById(R.id.seekbar_button_right_2)).setImageResource(R.drawable.slid_expansion);
					
					setMenuModeSlider();
					seekbar1.setMax(SCALEBAR_SCALE_MAX);
					seekbar1.setProgress(scaleFactor(page.getSelectedItem().getScaleX()));
					seekbar2.setMax(SCALEBAR_SCALE_MAX);
					seekbar2.setProgress(scaleFactor(page.getSelectedItem().getScaleY()));
				}
				break;
			case SLIDER_ROTATE:
				if(page.getSelectedItem() == null) {
					Dbg.trace("Bang! in SLIDER_ROTATE");
					setMenuModeBase();
				} else {
					seekbar2_layout.setVisibility(View.GONE);

					((ImageView)findViewById(R.id.seekbar_button_left_1)).setImageResource(R.drawable.slid_rotation_left);
					((ImageView)findViewById(R.id.seekbar_button_right_1)).setImageResource(R.drawable.slid_rotation_right);
					
					setMenuModeSlider();
					// Rotation bar max is 360, and angleFactor turns an angle of -90 into progress
					// 90.
					seekbar1.setMax(SCALEBAR_ROTATE_MAX - SCALEBAR_ROTATE_MIN);
					seekbar1.setProgress(angleFactor(page.getSelectedItem().getAngle()));
				}
				break;
			default :
				setMenuModeBase();
			}
		}
	}
	
	/**
	 * 選択アイテム変更
	 * 選択有りの場合変形メニューを表示
	 * @param item
	 */
	public void selected(PageItem item) {
		// Called after any change of selection: null gives the base footer, otherwise the option
		// footer for the item's type. The overlap buttons are refreshed in both cases.
		Dbg.trace();
		if(item == null) {
			setMenuModeBase();
		} else {
			switch(item.getType()) {
			case BALLOON :
				setMenuMode(MENU_MODE.SELECT_BALLOON);
				break;
			case SEAL :
				setMenuMode(MENU_MODE.SELECT_SEAL);
				break;
			case IMAGE :
				setMenuMode(MENU_MODE.SELECT_IMAGE);
				break;
			case RIBBON:
				setMenuMode(MENU_MODE.SELECT_RIBBON);
				break;
			}
		}
		updateOverlapButton();
	}
	
	/**
	 * 編集終了選択ダイアログ表示
	 */
	private void finishEditDialog() {
		Dbg.trace();
		showDialog(DIALOG_FINISH_EDIT);
	}
	
	/**
	 * ファイル読み込みダイアログ表示
	 */
	private void imageReaderDialog() {
		Dbg.trace();
		showDialog(DIALOG_IMAGE_READER);
	}
	
	/**
	 * シール選択ダイアログ表示
	 */
	private void sealDialog() {
		Dbg.trace();
		showDialog(DIALOG_SEAL);
	}
	/**
	 * リボン選択ダイアログ表示
	 */
	private void ribbonDialog() {
		Dbg.trace();
		showDialog(DIALOG_RIBBON);
	}
	
	private void deleteItemAlertDialog() {
		Dbg.trace();
		showDialog(DIALOG_DELETE_ITEM_ALERT);
	}

	@Deprecated
	private Dialog createEasyModeGuidance(int id) {
		// Builds a guidance alert for one of the easy-mode ids; for any other id res stays 0. Quit
		// resets easymode and the footer. Every dismissal, including after Quit, calls
		// nextTemplateMode, which does nothing while modeState is NONE.
		Dbg.trace();
		AlertDialog alt;
		int res = 0;
		
		switch(id) {
		case DIALOG_EASYMODE_GUIDANCE_IMAGE		: res = R.string.sEasymodeGuidanceImage; break;
		case DIALOG_EASYMODE_GUIDANCE_BALLOON	: res = R.string.sEasymodeGuidanceBalloon; break;
		case DIALOG_EASYMODE_GUIDANCE_SEAL		: res = R.string.sEasymodeGuidanceSeal; break;
		case DIALOG_EASYMODE_GUIDANCE_RIBBON	: res = R.string.sEasymodeGuidanceRibbon; break;
		case DIALOG_EASYMODE_GUIDANCE_FINISH	: res = R.string.sEasymodeGuidanceFinish; break;
		}
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(this)
			.setTitle(R.string.sEasymodeGuidanceTitle)
			.setMessage(res);
		
		if(id != DIALOG_EASYMODE_GUIDANCE_FINISH) {
			dlg.setNegativeButton(R.string.sButtonTextQuit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						easymode = EasyMode.NONE;
						setMenuMode(MENU_MODE.NORMAL);
					}
				})
				.setPositiveButton(R.string.sButtonTextNext, null);
		} else {
			dlg.setPositiveButton(R.string.sButtonTextFinish, null);
		}
		alt = dlg.create();
		alt.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				nextTemplateMode();
			}
		});
		return alt;
	}

	
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Runs once per id for this activity instance, as the platform caches each dialog; state
		// that must change on each showing is set in onPrepareDialog. Ids not listed return null.
		Dbg.trace();
		Dialog dlg = null;
		switch(id) {
		case DIALOG_SEAL			: dlg = createSealDialog(); break;
		case DIALOG_IMAGE_READER	: dlg = createImageReaderDialog(id); break;
		case DIALOG_FINISH_EDIT		: dlg = createFinishEditDialog(); break;
		case DIALOG_BALLOON			: dlg = createBalloonDialog(); break;
		case DIALOG_RIBBON 			: dlg = createRibbonDialog(); break;
		case DIALOG_HELP			: dlg = ((CoDiaryApplication)getApplication()).getHelpDialog(this); break;
		case DIALOG_DELETE_ITEM_ALERT	: dlg = createDeleteItemAlertDialog(); break;
		case DIALOG_LOW_QUARITY_WARNING:{
			// The checkbox sets the preference that initActivity reads to skip this warning later.
			View view = getLayoutInflater().inflate(R.layout.dialog_low_quarity_warning, null);
			dlg = new AlertDialog.Builder(this)
			.setTitle(R.string.sWarningLowQuarityTitle)
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CheckBox chk = (CheckBox)((Dialog)dialog).findViewById(R.id.no_more);
						if(chk.isChecked()) {
							((CoDiaryApplication)getApplication()).putPreference("PrefKey_EditLowQuarityWarning", true);
						}
					}
				})
			.create();
			break;}

		// OK keeps editing a page that could not be fully loaded; Cancel or back returns to the
		// page viewer.
		case DIALOG_OVERFLOW		: dlg = new AlertDialog.Builder(this)
												.setTitle(R.string.sWarningEditDiaryMemoryOverflowTitle)
												.setMessage(R.string.sWarningEditDiaryMemoryOverflowMessage)
												.setPositiveButton(android.R.string.ok, null)
												.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															backToViewDiarypage();
														}
													})
												.setOnCancelListener(new DialogInterface.OnCancelListener() {
														@Override
														public void onCancel(DialogInterface arg0) {
															backToViewDiarypage();
														}
													})
												.create();
									break;
									
		case DIALOG_TMPDATA			: dlg = new AlertDialog.Builder(this)
												.setTitle(R.string.sWarningEditTempdataTitle)
												.setMessage(R.string.sWarningEditTempdataMessage)
												.setPositiveButton(android.R.string.ok, null)
												.create();
									break;
		case DIALOG_ADDDATA_OVERFLOW : dlg = new AlertDialog.Builder(this)
												.setTitle(R.string.sWarningEditDiaryAddItemOverflowTitle)
												.setMessage(R.string.sWarningEditDiaryAddItemOverflowMessage)
												.setPositiveButton(R.string.sWarningEditDiaryAddItemOverflowButton, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															// Saves what is on the page now, with a thumbnail,
															// then marks it overflowing. A failed thumbnail
															// write does not stop the save; a failed page write does.
															try {
																page.saveData();
															} catch(IOException e) {
																Toast.makeText(EditDiarypageActivity.this, R.string.sSavePageFail, Toast.LENGTH_LONG).show();
																return;
															}
															try {
																mainView.saveThumbnail(new File(page.getDatadir(), "thumbnail.png"));
															} catch(IOException e) {
																/* ignore */
															}
															page.setOverflow(true);
														}
													})
												.setNegativeButton(android.R.string.cancel, null)
												.create();
									break;
			
		case DIALOG_SOUND:
			// Offers changing the sound through the picker or removing it from the media
			// controller.
			dlg = new 	AlertDialog.Builder(this)
			.setTitle(getString(R.string.sDialogSoundTitle))
			.setPositiveButton(getString(R.string.sDialogSoundButton_Change), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startPickSoundDialog();
				}
			})
			.setNegativeButton(getString(R.string.sDialogSoundButton_Delete), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mc.removeMedia();
				}
			})
			.create();
			break;
		case DIALOG_SOUND_WARNING:
			dlg = getSoundWarningDialog();
			break;
		case DIALOG_SOUND_APP:
			dlg = getSoundAppDialog();
			break;
		case DIALOG_ADDPACKAD:
			dlg = ((CoDiaryApplication)getApplication()).startAddPackAd(this);
			break;
		case DIALOG_TEMPLATE_MODE_GUIDANCE_START:
		case DIALOG_TEMPLATE_MODE_CHOICE_TEMPLATE:
		case DIALOG_TEMPLATE_MODE_CHOICE_IMAGE:
		case DIALOG_TEMPLATE_MODE_GUIDANCE_END:
			dlg = createTemplateModeDialog(id);
			break;
		// Shown when the seal editor is not enabled; the button opens the purchase flow and closes
		// this dialog.
		case DIALOG_ORIGINAL_SEAL_AD:{
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View dlgView = inflater.inflate(R.layout.dialog_need_pay, null);
			View button = dlgView.findViewById(R.id.buttonNeedPay);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((CoDiaryApplication)getApplication()).startAddPackAdIntent(EditDiarypageActivity.this);
					dismissDialog(DIALOG_ORIGINAL_SEAL_AD);
				}
			});
			dlg = new AlertDialog.Builder(this)
			.setTitle(R.string.sDialogNeedPaymentTitle)
			.setView(dlgView)
			.create();
			break;
			}
		// Because the dialog is cached, the handlers read selectedItem at click time and so act on
		// the seal long-pressed last. Copy runs off the UI thread behind a progress dialog and
		// then refreshes the seal grid; edit opens the seal editor on the original seal.
		case DIALOG_CONTEXT_MENU: {
			dlg = new AlertDialog.Builder(this)
			.setTitle(R.string.sSealListContextMenuTitle)
			.setItems(R.array.saSealListContextMenuForDialog, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
					case CONTEXT_MENU_COPY:
						Dbg.trace("copy");
						dialog.dismiss();
						new AsyncTask<Void,Void,Void>() {
							ProgressDialog progress;
							@Override
							protected void onPreExecute() {
								progress = ProgressDialog.show(EditDiarypageActivity.this,
										getString(R.string.sSealListCopyingTitle),
										getString(R.string.sSealListCopyingMessage));
							}

							@Override
							protected Void doInBackground(Void... params) {
								SealListActivity.copyMain(EditDiarypageActivity.this,
										selectedItem,
										StockSeal.getOriginalSeal(selectedItem.getGlobalId()));
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								if(progress != null) {
									progress.dismiss();
									progress = null;
								}
								if(sealadapter != null && grid != null) {
									sealadapter.changeCursor(StockSeal.getSealData(isOriginal));
									sealadapter.notifyDataSetChanged();
									grid.invalidate();
								}
							}
						}.execute();
						break;
						
					case CONTEXT_MENU_EDIT:
						SealEditActivity.startNewActivity(EditDiarypageActivity.this,
								StockSeal.getOriginalSeal(selectedItem.getGlobalId()));
						break;
					}
				}
			})
			.create();
			
			break;
			}
		}
		
		return dlg;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		// The balloon dialog is refilled for the balloon being edited or reset for a new one; the
		// seal grid's cursor is re-queried for the current tab.
		Dbg.trace();
		switch(id) {
		case DIALOG_BALLOON :
			prepareBalloonDialog(dlg);
			break;
		case DIALOG_SEAL:
			if(sealadapter != null) {
				sealadapter.changeCursor(StockSeal.getSealData(isOriginal));
			}
			break;
		}
	}
	
	private Dialog createDeleteItemAlertDialog() {
		// OK deletes the selected item, returns the footer to base and redraws; Cancel does
		// nothing.
		Dbg.trace();
		return new AlertDialog.Builder(this)
					.setTitle(R.string.sDialogTitleConfirm)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.sDialogMessageDrawingDelete)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							page.deleteSelectedItem();
							selected(null);
							mainView.invalidate();
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.create();
	}

	/**
	 * シール選択リスト
	 * @return
	 */
	private Dialog createSealDialog() {

		// Builds the seal picker with a normal tab and an original tab. grid and sealadapter go in
		// fields so onResume, onPrepareDialog and the copy task can refresh them. The adapter
		// starts on isSavedOriginal, and the tab buttons swap its cursor and highlight. Picking a
		// seal adds it and selects it.
		View view = LayoutInflater.from(getApplication()).inflate(R.layout.seal_select_dialog, null);

		/**
		 * 有料リソースのダウンロードリンクを非表示
		 */
		boolean showLink = projectSettings.needShowingResourceLink();
		if(!showLink){
			view.findViewById(R.id.AddPackAd).setVisibility(View.GONE);
		}
		
		grid = (GridView) view.findViewById(R.id.seal_select_type);
		sealadapter = StockSeal.getDataAdapter(this, isSavedOriginal);
		isOriginal = isSavedOriginal;
		
		final View newseal = view.findViewById(R.id.newseal);
		grid.setAdapter(sealadapter);
		// The normal tab is highlighted by default; the block further down swaps the highlight
		// when the original tab was active.
		view.findViewById(R.id.menunomal).setBackgroundResource(R.drawable.button_default03);
		view.findViewById(R.id.menuoriginal).setBackgroundResource(R.drawable.button_default01);
		
	    view.findViewById(R.id.menunomal).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				newseal.setVisibility(View.INVISIBLE);
				isOriginal = false;
				sealadapter.changeCursor(StockSeal.getSealData(isOriginal));
				view.findViewById(R.id.menunomal).setBackgroundResource(R.drawable.button_default03);
				view.findViewById(R.id.menuoriginal).setBackgroundResource(R.drawable.button_default01);
			}
		});
		view.findViewById(R.id.menuoriginal).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				newseal.setVisibility(View.VISIBLE);
				isOriginal = true;
				sealadapter.changeCursor(StockSeal.getSealData(true));
				view.findViewById(R.id.menuoriginal).setBackgroundResource(R.drawable.button_default03);
				view.findViewById(R.id.menunomal).setBackgroundResource(R.drawable.button_default01);
			}
		});
		if(isOriginal){
			view.findViewById(R.id.menuoriginal).setBackgroundResource(R.drawable.button_default03);
			view.findViewById(R.id.menunomal).setBackgroundResource(R.drawable.button_default01);
		}
		view.findViewById(R.id.AddPackAd).setOnClickListener(this);
		
		final Dialog alt = new Dialog(this);
		alt.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alt.setContentView(view);
		// The new seal button opens the seal editor when the app enables it, otherwise the payment
		// dialog.
		newseal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CoDiaryApplication app = (CoDiaryApplication)getApplication();
				if (app.isSealEditorEnabled()){
				SealEditActivity.startNewActivity(EditDiarypageActivity.this);
				} else {
					showDialog(DIALOG_ORIGINAL_SEAL_AD);
				}
			}
		});
		// Long press opens the context menu only on the original tab; returning true consumes the
		// press on both tabs, so no click follows.
		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
				if(isOriginal){
					selectedItem = (StockSeal)v.getTag();
					showDialog(DIALOG_CONTEXT_MENU);
				}
				return true;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				alt.dismiss();
				StockSeal stock = (StockSeal) v.getTag();
				// addPageItem returns null on out-of-memory, so the half scale for original seals
				// is skipped then, and the later calls select nothing.
				ItemSeal item = (ItemSeal) addPageItem(new ItemSeal(EditDiarypageActivity.this, stock));
				if(isOriginal && item != null){
					item.scaleX(0.5f);
					item.scaleY(0.5f);
				}
				page.selectItem(item);
				selected(item);
				mainView.invalidate();
				alt.dismiss();
			}
		});
		// Dismissal moves a running template flow on; with modeState NONE it does nothing.
		alt.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				nextTemplateMode();
			}
		});
		return alt;
	}
	
	
	/**
	 * リボン選択リスト
	 * @return
	 */
	private Dialog createRibbonDialog() {
		// Builds the ribbon picker. Its grid is a local that hides the seal grid field, so the
		// seal refresh code never touches it. Picking a ribbon adds it, selects it and redraws.
		Dbg.trace();
		
		View view = LayoutInflater.from(getApplication()).inflate(R.layout.ribbon_select_dialog, null);

		/**
		 * 有料リソースのダウンロードリンクを非表示
		 */
		boolean showLink = projectSettings.needShowingResourceLink();
		if(!showLink){
			view.findViewById(R.id.AddPackAd).setVisibility(View.GONE);
		}

		GridView grid;
		grid = (GridView) view.findViewById(R.id.ribbon_select_type);
		grid.setAdapter(StockRibbon.getDataAdapter(this));
		view.findViewById(R.id.AddPackAd).setOnClickListener(this);
		
		final Dialog alt = new Dialog(this);
		alt.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alt.setContentView(view);
		
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				alt.dismiss();
				StockRibbon stock = (StockRibbon) view.getTag();
				ItemRibbon item = (ItemRibbon) addPageItem(new ItemRibbon(EditDiarypageActivity.this, stock));
				page.selectItem(item);
				selected(item);
				mainView.invalidate();
				alt.dismiss();
			}
		});
		alt.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				nextTemplateMode();
			}
		});
		return alt;
	}
	
	/**
	 * ファイル選択リスト
	 * @return
	 */
	private Dialog createImageReaderDialog(final int dialogId) {
		// Reuses the image reader's own dialog, so normal use and the template image step share
		// one chooser. Setting needTempSave keeps a pause while choosing from discarding edits;
		// cancelling moves a running template flow on.
		Dbg.trace();
		needTempSave = true;
		AlertDialog ret = imageReader.getDialog();
		ret.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				nextTemplateMode();
			}
		});
		return ret;
	}
	
	private Dialog createTemplateChoiseDialog() {
		// Lists page templates in a grid. Quit or cancel leaves template mode by discarding the
		// page. Tapping a template applies it through the manager with proceedMode true, which
		// moves the flow to the image step.
		Dbg.trace();
		
		// ダイアログに表示するビュー
		View templateListView = getLayoutInflater().inflate(R.layout.dialog_select_page_template, null);
		
		/**
		 * 有料リソースのダウンロードリンクを非表示
		 */
		boolean showLink = projectSettings.needShowingResourceLink();
		if(!showLink){
			templateListView.findViewById(R.id.AddPackAd).setVisibility(View.GONE);
		}
		templateListView.findViewById(R.id.AddPackAd).setOnClickListener(this);

		// テンプレートのリスト
		GridView gridView = (GridView) templateListView.findViewById(R.id.list);
		gridView.setAdapter(StockPageTemplate.getDataAdapter(this));
		
		// ダイアログの生成
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setNegativeButton(R.string.sButtonTextQuit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishWithPageDeletion();
			}
		})
		.setView(templateListView);
		final Dialog dialog = adb.create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finishWithPageDeletion();
			}
		});
		
		// リストのクリックリスナ
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
				dialog.dismiss();
				pageTemplateManager.selectTemplate(EditDiarypageActivity.this, position, true);
			}
		});
		return dialog;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// The platform calls this before onResume, which reloads the page, so work on the page is
		// queued as an OnResumeJob instead of done here. The voice and sound branches clear their
		// launch guards here, as those dialogs belong to this activity.
		Dbg.trace();
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case 65536 :
			if(resultCode == RESULT_OK) {
				// On success the selected item rebuilds its drawable once the page has been
				// reloaded.
				onResumeJob = new OnResumeJob() {
					@Override
					public void onResumeJob() {
						PageItem item = page.getSelectedItem();
						if(item != null) {
							item.updateDrawable();
						}
					}
				};
				break;
			}
			// OK 以外は音声認識の後処理へ続く
		case 327681:
			// Voice results open a dialog to pick one phrase; no result clears the launch guard.
			if(resultCode == RESULT_OK && data != null) {
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				showSelectVoiceDialog(matches);
			} else {
				isVoiceRecognizerShowing = false;
			}
			break;
		case 196609 :
		case 196610 :
			// In template mode the chosen file goes into the template's image item; otherwise a
			// new image item is added and selected, or a toast reports it could not be added. A
			// cancel moves the template flow on.
			if(resultCode == RESULT_OK) {
				if(pageTemplateManager != null) {
					final File selectedImageFile = imageReader.resultFile(requestCode, data);
					if(selectedImageFile != null) {
						onResumeJob = new OnResumeJob() {
							@Override
							public void onResumeJob() {
								pageTemplateManager.selectImage(EditDiarypageActivity.this, selectedImageFile);
							}
						};
					}
				} else {
					final File result = imageReader.resultFile(requestCode, data);
					if(result != null) {
						onResumeJob = new OnResumeJob() {
							@Override
							public void onResumeJob() {
								try {
									ItemImage item = new ItemImage(EditDiarypageActivity.this, result);
									if(addPageItem(item) != null) {
										page.selectItem(item);
										selected(item);
										nextTemplateMode();
									} else {
										Toast.makeText(EditDiarypageActivity.this, R.string.sErrorLoadImage, Toast.LENGTH_SHORT).show();
									}
								} catch(FileNotFoundException e) {
									/* ignore */
								}
								mainView.invalidate();
							}
						};
					}
				}
			} else {
				if(resultCode == Activity.RESULT_CANCELED) {
					onResumeJob = new OnResumeJob() {
						@Override
						public void onResumeJob() {
							nextTemplateMode();
						}
					};
				}
			}
			break;
		case 327682 :
			isSoundDlgShowing = false;
			// A chosen sound is set after the reload; if setting it throws, a toast appears and
			// any media is removed.
			if(resultCode == Activity.RESULT_OK && data != null) {
				onResumeJob = new OnResumeJob() {
					Intent _data = data;
					@Override
					public void onResumeJob () {
						try {
							mc.setMedia(_data.getData());
						} catch(Exception e) {
							Toast.makeText(getApplicationContext(), getString(R.string.sErrorSelectedSoundFile), Toast.LENGTH_SHORT).show();
							mc.removeMedia();
						}
					}
				};
			}
			break;
		}
	}
	
	/**
	 * バルーンダイアログ開始
	 */
	private void startBalloonDialog() {
		// Clearing editBalloon makes the balloon dialog create a new balloon on OK.
		Dbg.trace();
		editBalloon = null;
		showDialog(DIALOG_BALLOON);
	}
	
	/**
	 * バルーン編集ダイアログ開始
	 * @param balloon
	 */
	private void startBalloonDialog(ItemBalloon balloon) {
		// Makes the balloon dialog edit the given balloon on OK instead of creating one.
		Dbg.trace();
		editBalloon = balloon;
		showDialog(DIALOG_BALLOON);
	}
	
	
	/**
	 * バルーンデータ
	 */
	static class BalloonDlgData {
		/**
		 * Holds the balloon dialog's views, the chosen shape and text colour, and the pixels of
		 * the crayon icon used to tint the colour button.
		 */
		StockBalloon stock;
		View noedit;
		View addPackAd;
		GridView grid;
		EditText text;
		ImageButton colorButton;
		ImageButton voiceButton;
		int[] colorSrc;
		int color;
		int colorW;
		int colorH;
		ToggleButton bold;
		ToggleButton italic;
		ToggleButton underline;
		
		BalloonDlgData(View view) {
			Dbg.trace();
			noedit = view.findViewById(R.id.noEditArea);
			addPackAd = view.findViewById(R.id.AddPackAd);
			grid = (GridView) view.findViewById(R.id.balloon_type);
			text = (EditText) view.findViewById(R.id.balloon_text);
			
			colorButton = (ImageButton) view.findViewById(R.id.text_color);
			voiceButton = (ImageButton) view.findViewById(R.id.btn_voice_recognizer);
			
			// The base icon's pixels are copied once and the bitmap recycled; setTextColor builds
			// each tint from this copy.
			Bitmap colorbase = BitmapFactory.decodeResource(view.getContext().getResources(), R.drawable.btn_normal_crayonblack_h);
			colorW = colorbase.getWidth();
			colorH = colorbase.getHeight();
			colorSrc = new int[colorW * colorH];
			colorbase.getPixels(colorSrc, 0, colorW, 0, 0, colorW, colorH);
			colorbase.recycle();

			bold = (ToggleButton) view.findViewById(R.id.balloon_bold);
			italic = (ToggleButton) view.findViewById(R.id.balloon_italic);
			underline = (ToggleButton) view.findViewById(R.id.balloon_underline);
		}
		
		void setTextColor(int col, CoDiaryApplication app) {
			// Drops the alpha of the chosen colour and ORs its RGB into every base pixel, keeping
			// the base alpha. Example: colour 0xFFFF8000 on a base pixel 0xFF404040 gives
			// 0xFFFFC040. If the new bitmap cannot be allocated, the application's error bitmap is
			// shown.
			Dbg.trace();
			this.color = col;
			int[] newimg = new int[colorW * colorH];
			int color = col & 0x00FFFFFF;
			for(int i = 0; i < colorSrc.length; i++) {
				newimg[i] = colorSrc[i] | color;
			}
			try {
				Bitmap bitmap;
				bitmap = Bitmap.createBitmap(newimg, colorW, colorH, Bitmap.Config.ARGB_8888);
				colorButton.setImageBitmap(bitmap);
			} catch (OutOfMemoryError e) {
				colorButton.setImageBitmap(app.errorBitmap);
			}
		}
	}
	
	private Dialog createBalloonDialog() {
		// Builds the balloon editor. The shape grid highlights the tapped cell and stores its
		// stock; the colour button opens a colour picker; the voice button starts speech input. OK
		// either builds a new balloon from stock, text, style and colour, or updates text, style
		// and colour of editBalloon, then selects it. Dismissal moves a running template flow on,
		// so the text step ends here.
		Dbg.trace();

		View view = getLayoutInflater().inflate(R.layout.balloon_dialog, null);
		
		/**
		 * 有料リソースのダウンロードリンクを非表示
		 */
		boolean showLink = projectSettings.needShowingResourceLink();
		if(!showLink){
			view.findViewById(R.id.AddPackAd).setVisibility(View.GONE);
		}

		balloonDlgData = new BalloonDlgData(view);
		
		balloonDlgData.grid.setAdapter(StockBalloon.getDataAdapter(this, balloonDlgData));
		balloonDlgData.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only child views on screen are reset before the tapped one gets the border.
				int l = parent.getChildCount();
				for(int i = 0; i < l; i++) {
					parent.getChildAt(i).setBackgroundResource(R.drawable.border_no);
				}
				view.setBackgroundResource(R.drawable.border);
				balloonDlgData.stock = (StockBalloon) view.getTag();
			}
		});
		balloonDlgData.colorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SelectColorDialog(EditDiarypageActivity.this, balloonDlgData.color, false,
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which == DialogInterface.BUTTON_POSITIVE) {
									int s = ((SelectColorDialog)dialog).getColor();
									balloonDlgData.setTextColor(s, (CoDiaryApplication)getApplication());
								}
							}
						}).show();
			}
		});
		balloonDlgData.addPackAd.setOnClickListener(this);
		balloonDlgData.voiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startVoiceRecognitionActivity();
			}
		});
		
		AlertDialog dlg = new AlertDialog.Builder(this)
						.setTitle(R.string.sBalloonDialogTitle)
						.setView(view)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if(editBalloon == null) {
									editBalloon = new ItemBalloon(EditDiarypageActivity.this,
											balloonDlgData.stock, balloonDlgData.text.getText().toString(),
											balloonDlgData.bold.isChecked(), balloonDlgData.italic.isChecked(), balloonDlgData.underline.isChecked(),
											balloonDlgData.color);
									// addPageItem returns null on out-of-memory, and the null
									// check below then skips selecting.
									editBalloon = (ItemBalloon) addPageItem(editBalloon);
								} else {
									editBalloon.setText(balloonDlgData.text.getText().toString());
									editBalloon.setStyle(balloonDlgData.bold.isChecked(), balloonDlgData.italic.isChecked(), balloonDlgData.underline.isChecked());
									editBalloon.setTextColor(balloonDlgData.color);
								}
								if(editBalloon != null) {
									page.selectItem(editBalloon);
									selected(editBalloon);
								}
								mainView.invalidate();
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.create();
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				nextTemplateMode();
			}
		});

		return dlg;
	}
	
	private void prepareBalloonDialog(Dialog dlg) {
		// Editing hides the noEditArea view and copies the balloon's text, style and colour in. A
		// new balloon resets to the default stock and its colour and sets a fresh adapter so the
		// grid is rebuilt.
		Dbg.trace();
		if(editBalloon != null) {
			balloonDlgData.noedit.setVisibility(View.GONE);
			balloonDlgData.text.setText(editBalloon.getText());
			balloonDlgData.bold.setChecked(editBalloon.getTextBold());
			balloonDlgData.italic.setChecked(editBalloon.getTextItalic());
			balloonDlgData.underline.setChecked(editBalloon.getTextUnderline());
			balloonDlgData.setTextColor(editBalloon.getTextColor(), (CoDiaryApplication)getApplication());
		} else {
			balloonDlgData.noedit.setVisibility(View.VISIBLE);
			balloonDlgData.stock = StockBalloon.getDefaultStockData();
			balloonDlgData.text.setText("");
			balloonDlgData.bold.setChecked(false);
			balloonDlgData.italic.setChecked(false);
			balloonDlgData.underline.setChecked(false);
			balloonDlgData.setTextColor(balloonDlgData.stock.getColor(), (CoDiaryApplication)getApplication());
			balloonDlgData.grid.setAdapter(StockBalloon.getDataAdapter(this, balloonDlgData));
		}
	}
	
	// Opens the drawing activity on the image item's bitmap file, or on null when there is no
	// item.
	private void startDrawing(ItemImage itemImage) {
		Dbg.trace();
		DrawingActivity.startNewActivity(this, itemImage != null ? itemImage.getBitmapFile() : null);
	}
	// Opens the cropping activity on the image item's bitmap file, or on null when there is no
	// item.
	private void startCropping(ItemImage itemImage) {
		CroppingActivity.startNewActivity(this, itemImage != null ? itemImage.getBitmapFile() : null);
	}
	
	/**
	 * 編集終了時の確認ダイアログ
	 * @return
	 */
	private Dialog createFinishEditDialog() {
		// Yes saves the page and stays in the editor if the save throws; then the sound and
		// thumbnail are saved, a thumbnail failure being ignored, and the flags are cleared so
		// onPause removes temp data. No discards through finishWithPageDeletion; Cancel keeps
		// editing.
		Dbg.trace();
		return new AlertDialog.Builder(this)
						.setTitle(R.string.sDialogTitleSave)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage(R.string.sDialogSavePageConfirm)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									page.saveData();
								} catch(SQLiteException | IOException e) {
									Toast.makeText(EditDiarypageActivity.this, R.string.sSavePageFail, Toast.LENGTH_LONG).show();
									return;
								}
								mc.saveSound(page);
								try {
									mainView.saveThumbnail(new File(page.getDatadir(), "thumbnail.png"));
								} catch(IOException e) {
									/* ignore */
								}
								needTempSave = false;
								noDropTempSave = false;
								finishPageEdit();
							}
						})
						.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finishWithPageDeletion();
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.create();
	}

	// Leaves without saving: a page created here has its data removed, an existing page reopens in
	// the viewer. Clearing both flags makes onPause remove temp data, dropping unsaved edits.
	private void finishWithPageDeletion() {
		/**
		 * 新規作成のページは削除する
		 */
		if(newPage){
			page.removeData();
		} else {
			ViewDiarypageActivity.startNewActivity(this, page);
		}
		needTempSave = false;
		noDropTempSave = false;
		finish();
	}

	/**
	 * ページへアイテムを追加する
	 * @param item
	 * @return
	 */
	private PageItem addPageItem(PageItem item) {
		// Returns what the page returns, or null after an OutOfMemoryError, which also shows the
		// overflow dialog; callers check for null.
		Dbg.trace();
		try {
			item = page.addPageItem(item);
		} catch(OutOfMemoryError e) {
			showDialog(DIALOG_ADDDATA_OVERFLOW);
			item = null;
		}
		return item;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Converts the touch into page coordinates. If it lands on the selected item's cursor, the
		// selection stays so onScroll can drag that cursor; otherwise the item under the finger
		// becomes selected. The footer is updated when the selection took or the touch hit empty
		// space. Returning true keeps the detector sending scroll events.
		Dbg.trace();
		float x = mainView.getRatio(e.getX());
		float y = mainView.getRatio(e.getY());
		PageItem selectedItem = page.getSelectedItem();
		// カーソル操作中でなければ選択アイテムを変更する
		if(selectedItem == null || !selectedItem.checkCursor(x, y)) {
			PageItem select = page.checkItemPosition(x, y);
			boolean selected = page.selectItem(select);
			if(selected || select == null) {
				selected(select);
			}
			mainView.invalidate();
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Lifting after a tap resets the selected item's cursor state.
		Dbg.trace();
		PageItem selected = page.getSelectedItem();
		if(selected != null) {
			selected.resetCursor();
		}
		
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// With a cursor active, the item is reshaped from the down point to the current point,
		// both absolute; any visible slider then follows the new scale or angle. Otherwise the
		// item is dragged by the step since the last event. The detector's distance is previous
		// minus current, so it is negated: a 10 px move right gives distanceX -10 and a move of
		// +ratio(10).
		Dbg.trace();
		PageItem selected = page.getSelectedItem();
		if(selected != null) {
			if(selected.checkCursor()) {
				selected.cursorMove(mainView.getRatio(e1.getX()), mainView.getRatio(e1.getY()),
									mainView.getRatio(e2.getX()), mainView.getRatio(e2.getY()));
				page.checkOverlapForSelected();
				updateOverlapButton();
				mainView.invalidate();

				if(footer_slider.getVisibility() == View.VISIBLE) {
					switch(menuMode) {
					case SLIDER_SINGLE :
						seekbar1.setProgress(scaleFactor(selected.getScaleY()));
						break;
					case SLIDER_TWIN :
						seekbar1.setProgress(scaleFactor(selected.getScaleX()));
						seekbar2.setProgress(scaleFactor(selected.getScaleY()));
						break;
					case SLIDER_ROTATE :
						seekbar1.setProgress(angleFactor(selected.getAngle()));
						break;
					}
				}
			} else {
				selected.move(-mainView.getRatio(distanceX), -mainView.getRatio(distanceY));
				page.checkOverlapForSelected();
				updateOverlapButton();
				mainView.invalidate();
			}
		}
		return false;
	}
	
	
	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	
	
	private void updateOverlapButton() {
		// Front is enabled only when something overlaps the selected item, back only when
		// something lies under it.
		Dbg.trace();
		btn_moveFront.setEnabled(page.getOverlapSelected() != null);
		btn_moveBack.setEnabled(page.getUnderlapSelected() != null);
	}
	
	
	/**
	 * スケール変換
	 */
	private int scaleFactor(float scale) {
		// Slider position for a scale, 50 times log2 of 4 times the scale, truncated. Example:
		// scale 1.5 gives 50 times log2(6), about 129.2, so 129.
		Dbg.trace();
		return (int) (SCALEBAR_SCALE_MAX / 4.0 * Math.log(scale * 4.0f) / Math.log(2));
	}
	// Inverse of the above, 2 to the power (progress minus 100) over 50. Example: 129 gives 2 to
	// the 0.58, about 1.495.
	private float scaleFactor(int progress) {
		Dbg.trace();
		return (float) Math.pow(2, (progress - SCALEBAR_SCALE_MAX / 2.0) / (SCALEBAR_SCALE_MAX / 4.0));
	}

	/**
	 * 角度変換
	 */
	private int angleFactor(float angle) {
		// The cast applies to the angle before the 180 is added back, truncating toward zero:
		// -30.7 becomes -30 and progress 150.
		Dbg.trace();
		return (int) angle - SCALEBAR_ROTATE_MIN;
	}
	// Slider position back to an angle: progress 210 gives 30 degrees.
	private float angleFactor(int angle) {
		Dbg.trace();
		return angle + SCALEBAR_ROTATE_MIN;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only fromUser changes alter the item. Calls to setProgress from snapping or gesture sync
		// re-enter here with fromUser false and only refresh overlap state. When the item rejects
		// a scale, the bar is reset to the item's current scale.
		Dbg.trace();
		if(page==null)return;
		PageItem item =page.getSelectedItem();
		if(item!=null){
			if(seekBar == seekbar1){
				switch(menuMode) {
				case SLIDER_SINGLE :
					if(fromUser) {
						float scale = scaleFactor(progress);
						// Example: progress 97 gives scale about 0.959, inside 0.9..1.1, so it
						// becomes 1.0 and the bar jumps to 100.
						if((1.0f - SCALE_SNAP_THRESHOLD <= scale) && (scale <= 1.0f + SCALE_SNAP_THRESHOLD)) {
							scale = 1.0f;
							seekBar.setProgress(scaleFactor(1.0f));
						}
						// A ribbon on the single slider scales only in Y; other types scale
						// uniformly.
						if(page.getSelectedItem().getType()==PageItem.Type.RIBBON){
							if(!page.getSelectedItem().scaleY(scale)) {
								seekBar.setProgress(scaleFactor(page.getSelectedItem().getScaleY()));
							}
						} else {
							if(!page.getSelectedItem().scale(scale)) {
								seekBar.setProgress(scaleFactor(page.getSelectedItem().getScaleY()));
							}
						}
					}
					page.checkOverlapForSelected();
					updateOverlapButton();
					break;
				case SLIDER_TWIN :
					if(fromUser) {
						float scale = scaleFactor(progress);
	
						if((1.0f - SCALE_SNAP_THRESHOLD <= scale) && (scale <= 1.0f + SCALE_SNAP_THRESHOLD)) {
							scale = 1.0f;
							seekBar.setProgress(scaleFactor(1.0f));
						}
						if(!page.getSelectedItem().scaleX(scale)) {
							seekBar.setProgress(scaleFactor(page.getSelectedItem().getScaleX()));
						}
					}
					page.checkOverlapForSelected();
					updateOverlapButton();
					break;
				case SLIDER_ROTATE :
					if(fromUser) {
						float angle = angleFactor(progress);
	
						// Example: progress 183 gives 3 degrees, inside the 5 degree band, so the
						// angle becomes 0 and the bar moves to 180.
						if((-ANGLE_SNAP_THRESHOLD <= angle) && (angle <= ANGLE_SNAP_THRESHOLD)) {
							angle = 0.0f;
							seekBar.setProgress(angleFactor(0.0f));
						}
						page.getSelectedItem().rotate(angle);
					}
					page.checkOverlapForSelected();
					updateOverlapButton();
					break;
				}
			} else if(seekBar == seekbar2) {
				// The second bar only acts in twin mode and drives the Y scale there.
				if(menuMode == MENU_MODE.SLIDER_TWIN) {
					if(fromUser) {
						float scale = scaleFactor(progress);
						if((1.0f - SCALE_SNAP_THRESHOLD <= scale) && (scale <= 1.0f + SCALE_SNAP_THRESHOLD)) {
							scale = 1.0f;
							seekBar.setProgress(scaleFactor(1.0f));
						}
						if(!page.getSelectedItem().scaleY(scale)) {
							seekBar.setProgress(scaleFactor(page.getSelectedItem().getScaleY()));
						}
					}
					page.checkOverlapForSelected();
					updateOverlapButton();
				}
			}
			mainView.invalidate();
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// 処理無し
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// 処理無し
	}
	@Override
	public void onMultiTouchStart() {
		Dbg.trace();
		PageItem item = page.getSelectedItem();
		if(item != null) {
			mainView.setMultiTouchSrc(item.getScaleX(), item.getScaleY(), item.getAngle());
		}
	}
	@Override
	public boolean onScale(float scaleX, float scaleY) {
		Dbg.trace();
		PageItem sel = page.getSelectedItem();
		sel.scaleX(scaleX);
		sel.scaleY(scaleY);
		
		if(footer_slider.getVisibility() == View.VISIBLE) {
			switch(menuMode) {
			case SLIDER_SINGLE :
				seekbar1.setProgress(scaleFactor(sel.getScaleY()));
				break;
			case SLIDER_TWIN :
				seekbar1.setProgress(scaleFactor(sel.getScaleX()));
				seekbar2.setProgress(scaleFactor(sel.getScaleY()));
				break;
			}
		}
		mainView.invalidate();
		
		return false;
	}
	@Override
	public boolean onRotate(float r) {
		Dbg.trace();
		PageItem sel = page.getSelectedItem();
		sel.rotate(r);
		
		if(footer_slider.getVisibility() == View.VISIBLE) {
			switch(menuMode) {
			case SLIDER_ROTATE :
				seekbar1.setProgress(angleFactor(sel.getAngle()));
				break;
			}
		}
		mainView.invalidate();
		
		return false;
	}
	
	// Replaces the default back action while a footer mode is shown.
	private interface OnBackKeyListener {
		boolean onBackKey(KeyEvent event);
	}
	// Deferred work that onResume runs once after reloading the page.
	private interface OnResumeJob {
		void onResumeJob();
	}

	
	/**
	 * テンプレートモード開始
	 */
	private void nextTemplateMode() {
		// Does nothing without a page or outside template mode. It moves to the next step and
		// opens that step's dialog. Then setMenuMode resets the footer through setMenuModeBase,
		// which also clears backKeyListener, and turns the main buttons off while a step remains
		// or back on once the mode reaches NONE.
		Dbg.trace();
		if(page == null || modeState == TemplateMode.NONE) {
			return;
		}
		
		setNextTemplateMode();
		backKeyListener = null;
		startTemplateModeTask();
		backKeyListener = new OnBackKeyListener() {
			@Override
			public boolean onBackKey(KeyEvent event) {
				return false;
			}
		};
		setMenuMode(MENU_MODE.NORMAL);
	}
	
	
	/**
	 * Modeステータス遷移
	 */
	private void setNextTemplateMode() {
		// Steps run in a fixed line: INIT, guidance, template choice, image choice, text input,
		// end guidance, NONE. Reaching NONE re-enables the main buttons and drops the template
		// manager.
		Dbg.trace("MODE = "+modeState);
		switch(modeState) {
		case INIT				: modeState = TemplateMode.GUIDANCE_START; break;
		case GUIDANCE_START		: modeState = TemplateMode.CHOICE_TEMPLATE; break;
		case CHOICE_TEMPLATE		: modeState = TemplateMode.CHOICE_IMAGE; break;
		case CHOICE_IMAGE			: modeState = TemplateMode.INPUT_TEXT; break;
		case INPUT_TEXT			: modeState = TemplateMode.GUIDANCE_END; break;
		case GUIDANCE_END		: modeState = TemplateMode.NONE; setMenuMode(MENU_MODE.NORMAL); pageTemplateManager = null; break;
		default : break;
		}
	}
	
	/**
	 * モード起動処理
	 */
	private void startTemplateModeTask() {
		// Opens the step's dialog; the text step instead has the manager open the balloon editor,
		// which may move straight on when the template has no balloon.
		Dbg.trace("templatemode = "+modeState);
		switch(modeState) {
		case GUIDANCE_START		: showDialog(DIALOG_TEMPLATE_MODE_GUIDANCE_START); break;
		case CHOICE_TEMPLATE			: showDialog(DIALOG_TEMPLATE_MODE_CHOICE_TEMPLATE); break;
		case CHOICE_IMAGE				: showDialog(DIALOG_TEMPLATE_MODE_CHOICE_IMAGE); break;
		case INPUT_TEXT				: pageTemplateManager.selectBalloon(this); break;
		case GUIDANCE_END		: showDialog(DIALOG_TEMPLATE_MODE_GUIDANCE_END); break;
		default : break;
		}
	}
	private Dialog createTemplateModeDialog(int id) {
		// Guidance steps get an alert built here; choice steps reuse the template grid or image
		// chooser and only get a new title. The title arguments number the steps 1, 2, 3 and 5,
		// the text step between them having no dialog. The start guidance discards the page on
		// Quit or cancel; the end guidance cannot be cancelled and offers only Finish.
		Dbg.trace("id = "+id);
		Dialog dialog = null;
		boolean isGuidanceDialog = false;
		boolean finishWhenCancel = false;
		boolean cancelable = true;
		int textId = 0;
		String title = null;
		switch(id) {

		case DIALOG_TEMPLATE_MODE_GUIDANCE_START:
			isGuidanceDialog = true;
			textId = R.string.sTemplateGuidanceFirst;
			title = getString(R.string.sTemplateGuidanceTitle, 1);
			finishWhenCancel = true;
			break;

		case DIALOG_TEMPLATE_MODE_CHOICE_TEMPLATE:
			dialog = createTemplateChoiseDialog();
			title = getString(R.string.sTemplateGuidanceTitle_chooseTemplate, 2);
			break;

		case DIALOG_TEMPLATE_MODE_CHOICE_IMAGE:
			dialog = createImageReaderDialog(id);
			title = getString(R.string.sTemplateGuidanceTitle_chooseImage, 3);
			break;

		case DIALOG_TEMPLATE_MODE_GUIDANCE_END:
			isGuidanceDialog = true;
			textId = R.string.sTemplateGuidanceEnd;
			title = getString(R.string.sTemplateGuidanceTitle_done, 5);
			cancelable = false;
			break;

		}
		if(isGuidanceDialog) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(textId);
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Next or Finish moves the flow on, then clears any selection and redraws.
					nextTemplateMode();
					page.selectItem(null);
					selected(null);
					mainView.invalidate();
				}
			};
			if(id != DIALOG_TEMPLATE_MODE_GUIDANCE_END) {
				adb.setNegativeButton(R.string.sButtonTextQuit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishWithPageDeletion();
					}
				})
				.setPositiveButton(R.string.sButtonTextNext, positiveListener);
			} else {
				adb.setPositiveButton(R.string.sButtonTextFinish, positiveListener);
			}
			if(finishWhenCancel) {
				adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finishWithPageDeletion();
					}
				});
			}
			dialog = adb.create();
		} else {
			dialog.setTitle(title);
		}
		// Choice dialogs stay cancelable, so their own cancel listeners decide what happens.
		dialog.setCancelable(cancelable);
		return dialog;
	}
	
	
	
	
	
	/* 以下、多分廃止予定 */
	
	/**
	 * 簡単モード開始
	 */
	@Deprecated
	private void nextEasyMode() {
		// Ends the current easy-mode step by fitting the selected item, moves to the next step and
		// opens it; nothing happens while easymode is NONE.
		Dbg.trace();
		if(page == null) {
			return;
		}
		
		if(easymode != EasyMode.NONE) {
			endEasyModeTask();
			setNextEasyMode();
			backKeyListener = null;
		}
		if(easymode != EasyMode.NONE) {
			startEasyModeTask();
			backKeyListener = new OnBackKeyListener() {
				@Override
				public boolean onBackKey(KeyEvent event) {
					return false;
				}
			};
			setMenuMode(MENU_MODE.NORMAL);
		}
	}
	@Deprecated
	private void setNextEasyMode() {
		// Alternates guidance and action steps for image, balloon, seal and ribbon, then finish
		// guidance, and resets the footer on reaching NONE.
		Dbg.trace("easymode = "+easymode);
		switch(easymode) {
		case INIT				: easymode = EasyMode.GUIDANCE_IMAGE; break;
		case GUIDANCE_IMAGE		: easymode = EasyMode.IMAGE; break;
		case IMAGE				: easymode = EasyMode.GUIDANCE_BALLOON; break;
		case GUIDANCE_BALLOON	: easymode = EasyMode.BALLOON; break;
		case BALLOON			: easymode = EasyMode.GUIDANCE_SEAL; break;
		case GUIDANCE_SEAL		: easymode = EasyMode.SEAL; break;
		case SEAL				: easymode = EasyMode.GUIDANCE_RIBBON; break;
		case GUIDANCE_RIBBON	: easymode = EasyMode.RIBBON; break;
		case RIBBON				: easymode = EasyMode.GUIDANCE_FINISH; break;
		case GUIDANCE_FINISH	: easymode = EasyMode.NONE; setMenuMode(MENU_MODE.NORMAL); break;
		default : break;
		}
	}
	@Deprecated
	private void startEasyModeTask() {
		// Guidance steps show their alert, and action steps open the matching picker.
		Dbg.trace("easymode = "+easymode);
		switch(easymode) {
		case GUIDANCE_IMAGE		: showDialog(DIALOG_EASYMODE_GUIDANCE_IMAGE); break;
		case IMAGE				: imageReaderDialog(); break;
		case GUIDANCE_BALLOON	: showDialog(DIALOG_EASYMODE_GUIDANCE_BALLOON); break;
		case BALLOON			: startBalloonDialog(); break;
		case GUIDANCE_SEAL		: showDialog(DIALOG_EASYMODE_GUIDANCE_SEAL); break;
		case SEAL				: sealDialog(); break;
		case GUIDANCE_RIBBON	: showDialog(DIALOG_EASYMODE_GUIDANCE_RIBBON); break;
		case RIBBON				: ribbonDialog(); break;
		case GUIDANCE_FINISH	: showDialog(DIALOG_EASYMODE_GUIDANCE_FINISH); break;
		default : break;
		}
	}
	@Deprecated
	private void endEasyModeTask() {
		// Fits the item added in the step into a fixed box and deselects it. Example for IMAGE:
		// bounds 880 by 600 are wider than tall, so scale is 440 / 880 = 0.5, then the item is
		// moved so its right edge is at 460 and top at 20. SEAL takes the smaller of the two
		// ratios so both limits hold.
		Dbg.trace("easymode = "+easymode);
		PageItem item = page.getSelectedItem();
		switch(easymode) {
		case IMAGE :
			if(item != null) {
				RectF rect = item.getBound();
				if(rect.width() > rect.height()) {
					float scale = 440.0f / rect.width();
					item.scale(scale);
				} else {
					float scale = 448.0f / rect.height();
					item.scale(scale);
				}
				rect = item.getBound();
				item.move(460.0f - rect.right, 20.0f - rect.top);
				page.selectItem(null);
				selected(null);
				mainView.invalidate();
			}
			break;
		case BALLOON:
			if(item != null) {
				RectF rect = item.getBound();
				item.scaleX(360.0f / rect.width());
				item.scaleY(250.0f / rect.height());
				rect = item.getBound();
				item.move(20.0f - rect.left, 620.0f - rect.bottom);
				page.selectItem(null);
				selected(null);
				mainView.invalidate();
			}
			break;
		case SEAL :
			if(item != null) {
				RectF rect = item.getBound();
				float ww = 150.0f / rect.width();
				float hh = 300.0f / rect.height();
				item.scale((ww < hh) ? ww : hh);
				rect = item.getBound();
				item.move(460.0f - rect.right, 600.0f - rect.bottom);
				page.selectItem(null);
				selected(null);
				mainView.invalidate();
			}
			break;
		case RIBBON :
			if(item != null) {
				item.rotate(-30.0f);
				item.moveTo(120.0f, 90.0f);
				item.scaleX(EASYMODE_RIBBON_LENGTH / item.getBitmapWidth()); 
				page.selectItem(null);
				selected(null);
				mainView.invalidate();
			}
			break;
		}
	}

	
	/**
	 * 音声認識開始
	 */
	private void startVoiceRecognitionActivity() {
		// The guard flag stops a second launch; if starting the recognizer throws, the flag is
		// reset so the button works again.
		Dbg.trace();
		
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.sVoiceRecognitionPrompt));
	    if (!isVoiceRecognizerShowing) {
			isVoiceRecognizerShowing = true;
	    	try {
				startActivityForResult(intent, 327681);
			} catch (Exception e) {
				isVoiceRecognizerShowing = false;
			}
	    }
	}
	private void showSelectVoiceDialog(ArrayList<String> matches) {
		// Inserts the chosen phrase at the text cursor and moves the cursor past it. Example: text
		// abcd with cursor at 2 and phrase X gives abXcd with cursor at 3. Choosing or cancelling
		// clears the launch guard.
		Dbg.trace();
		final String[] items = matches.toArray(new String[matches.size()]);
		
		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.sVoiceSelectDialogTitle)
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String temp = balloonDlgData.text.getText().toString();
					int cursorPosition = balloonDlgData.text.getSelectionStart();
					String newString = temp.substring(0, cursorPosition) + items[which] + temp.substring(cursorPosition, temp.length());
					balloonDlgData.text.setText(newString);
					//カーソル位置を変更する
					balloonDlgData.text.setSelection(cursorPosition + items[which].length());
					isVoiceRecognizerShowing = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isVoiceRecognizerShowing = false;
				}
			})
			.create();
		dialog.show();
	}	
	
	private AlertDialog getSoundWarningDialog(){
		// Warns before picking a sound. Find opens the app suggestion dialog; OK stores the
		// do-not-show choice as false, which startPickSound reads with a default of true, then
		// opens the picker.
		Dbg.trace();
		
		View v = getLayoutInflater().inflate(R.layout.dialog_sound_warning, null);
		
		return new AlertDialog.Builder(this)
			.setTitle(R.string.sSoundWarningDialogTitle)
			.setView(v)
			.setNegativeButton(R.string.sSoundWarningDialogFindButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showDialog(DIALOG_SOUND_APP);
				}
			})
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CheckBox chk = (CheckBox)((Dialog)dialog).findViewById(R.id.no_more);
					if(chk.isChecked()) {
						((CoDiaryApplication)getApplication()).putPreference("PrefKey_EditSoundWarning", false);
					}
					startPickSoundDialog();
				}
			})
			.create();
	}
	
	/**
	 * サウンドアプリへ誘導
	 * @return
	 */
	private AlertDialog getSoundAppDialog(){
		// Yes opens the page named by a string resource through a view intent; No closes the
		// dialog.
		Dbg.trace();
		return new AlertDialog.Builder(this)
			.setTitle(R.string.sSoundAppDialogTitle)
			.setMessage(R.string.sSoundAppDialogMessage)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(getString(R.string.sUrlSoundAppPage)));
					startActivity(intent);
				}
			})

			.setNegativeButton(R.string.no, null)
			.create();
	}
	private void startPickSound(){
		// Shows the sound warning first unless the user turned it off.
		Dbg.trace();
		boolean showWarning = ((CoDiaryApplication)getApplication()).getBooleanPreference("PrefKey_EditSoundWarning", true);
		if(showWarning){
			showDialog(DIALOG_SOUND_WARNING);
		} else {
			startPickSoundDialog();
		}
	}
	private void startPickSoundDialog(){
		// Asks for any audio content through a chooser; the guard is cleared in onActivityResult
		// or when the launch throws.
		Dbg.trace();
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("audio/*");
		intent = Intent.createChooser(intent, getString(R.string.sChooserSoundPrompt));
		if(!isSoundDlgShowing){
			isSoundDlgShowing = true;
			try {
				startActivityForResult(intent, 327682);
			} catch (Exception e) {
				isSoundDlgShowing = false;
			}
		}
	}
	
	/**
	 * ページの編集を終了してディリーの表示に戻る
	 */
	public void finishPageEdit() {
		// Clears both flags so the following onPause removes temp data, then opens the viewer on
		// this page.
		Dbg.trace();
		needTempSave = false;
		noDropTempSave = false;
		ViewDiarypageActivity.startNewActivity(this, page);
		finish();
	}
	/************************************
	 * ＜エラー対応＞ページの編集中にエラー発生した場合、ディリーの表示画面に戻る
	 ***********************************/
	private void backToViewDiarypage() {
		// Used when the page could not be loaded for editing; clears the flags so temp data is
		// removed and opens the viewer.
		Dbg.trace();
		needTempSave = false;
		noDropTempSave = false;
		finish();
		ViewDiarypageActivity.startNewActivity(this, page);
	}
	
	// Keeps the template flow's state: the chosen template index, which is all it saves to the
	// Bundle. Its methods replace or fill the activity's page and call nextTemplateMode to move
	// the flow on.
	private static class PageTemplateManager implements Serializable {
		private static final String BUNDLE_SELECTED_TEMPLATE_INDEX = "bundle_selected_template_index";
		private static final long serialVersionUID = -361863863399939367L;
		private int selectedTemplateIndex;

		public void onSaveInstanceState(Bundle outState) {
			outState.putInt(BUNDLE_SELECTED_TEMPLATE_INDEX, selectedTemplateIndex);
		}
		public void onRestoreInstanceState(EditDiarypageActivity activity, Bundle savedInstanceState) {
			selectedTemplateIndex = savedInstanceState.getInt(BUNDLE_SELECTED_TEMPLATE_INDEX);
			selectTemplate(activity, selectedTemplateIndex, false);
		}

		/**
		 * テンプレートを選択する
		 * @param activity tが所属するEditDiarypageActivity
		 * @param templateIndex カーソル上の位置
		 */
		public void selectTemplate(EditDiarypageActivity activity, int templateIndex, boolean proceedMode) {
			// Looks up the template at the given grid position, builds a page from it under the
			// current book and page ids, and makes it the activity's page and the view's page.
			// proceedMode is false on restore so the flow is not advanced twice.
			selectedTemplateIndex = templateIndex;
			SQLiteCursor cur = (SQLiteCursor)StockPageTemplate.getDataAdapter(activity).getItem(templateIndex);
			// The item at the given position is read through the adapter's cursor, so the cursor
			// is moved to that row before reading it.
			cur.moveToPosition(templateIndex);
			StockPageTemplate selectedTemplate = (StockPageTemplate)StockPageTemplate.getInstance(cur);
			String currentBookGlobalId = activity.book.getGlobalId();
			String currentPageGlobalId = activity.page.getGlobalId();
			Diarypage page = selectedTemplate.getPage(activity, activity.booklist, currentBookGlobalId, currentPageGlobalId);
			
			page.setDiarybook(activity.book);
			activity.page = page;
			activity.mainView.setDiarypage(page);
			activity.mainView.invalidate();
			if(proceedMode){
				activity.nextTemplateMode();
			}
		}
		/**
		 * 選ばれた画像をディリーにデプロイ、
		 * テキスト設定フェーズに移る
		 * @param activity
		 * @param selectedImage
		 */
		public void selectImage(EditDiarypageActivity activity, File selectedImage) {
			// Only the first image item gets the chosen file; the loop ends after it whether or
			// not the change worked, and a failure shows a toast. The flow then moves on in every
			// case.
			for(PageItem item : activity.page.getItemList()) {
				if(!(item instanceof ItemImage)) {
					continue;
				}
				try {
					((ItemImage)item).changeImage(selectedImage, activity.page);
				} catch (IOException e) {
					Dbg.trace("画像配置失敗", e);
					Toast.makeText(activity, activity.getString(R.string.sTemplateErrorToDeployImage), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			activity.nextTemplateMode();
		}
		
		/**
		 * テキスト設定フェーズ		
		 * @param activity
		 */
		public void selectBalloon(EditDiarypageActivity activity) {
			// Opens the balloon editor on the template's first balloon; a template without one
			// skips the text step.
			boolean hasBalloon = false;
			for(PageItem item : activity.page.getItemList()) {
				if(item instanceof ItemBalloon) {
					activity.startBalloonDialog((ItemBalloon)item);
					hasBalloon = true;
					break;
				}
			}
			if(!hasBalloon) {
				activity.nextTemplateMode();
			}
		}
	}

}
