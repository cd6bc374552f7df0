/*
 * Lets the user build a seal image: a gallery picture is placed on a canvas view between a
 * template's background, mask and foreground layers, and can be scaled, rotated and moved.
 * onCreate either reloads an existing user-made seal (its stored photo, transform and template)
 * or, for a new seal, opens the template picker. The two seek bars feed scale and angle to the
 * canvas view and snap to their layout positions when dragged close to them. Saving runs on one
 * background thread that writes the merged image, the original photo and a thumbnail, then records
 * the stock seal and original seal in the database and finishes on the main thread.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.alnevo.debug.Dbg;

/**
 * 印影編集アクティビティ。
 */
public class SealEditActivity extends Activity implements Constants,
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	/** 生成IntentにセットするExtraデータで、編集したいオリジナル印影データのGLOBAL_IDを表す。nullなら新規編集モード。 */
	private static final String ORIGINALSEAL_GLOBALID = "OriginalSealGlobalId";
	/** 生成IntentにセットするExtraデータで、編集したいオリジナル印影データが利用しているテンプレート印影データのGLOBAL_ID。 */
	private static final String SEALTEMPLATE_GLOBALID = "SealTemplateGlobalId";

	/** 編集が完了したかどうかを確認するダイアログ。 */
	private static final int DIALOG_COMPLETE = 1;

	/** テンプレートの選択を促すダイアログ。 */
	private static final int DIALOG_TEMPLATE = 2;

	/** 画像の保存形式。 */
	private static final Bitmap.CompressFormat FORMAT = Bitmap.CompressFormat.PNG;

	/** 画像保存時の圧縮品質。 */
	private static final int QUALITY = 100;

	/** サムネイル画像の縮小率（幅・高さをこの値で割る）。 */
	private static final int THUMB_SCALE = 4;

	/** 編集対象のストック印影データ。 */
	private StockSeal mStockSeal;

	/** 選択中のテンプレート印影データ。 */
	private SealTemplate mSealTemplate;

	/** 印影の拡大縮小を調整するシークバー。 */
	private SeekBar mScaleBar;

	/** 印影の傾きを調整するシークバー。 */
	private SeekBar mAngleBar;

	/** 編集処理を行うためのキャンバスの描画ビュー。 */
	private SealCanvasView mCanvasView;

	/** 印影の傾き調整でスナップする閾値。 */
	private static final float SNAP_BUFFER_ANGLE = 10f;

	/** 印影の大きさ調整でスナップする閾値。 */
	private static final float SNAP_BUFFER_SCALE = 0.1f;

	/**
	 * {@link SealEditActivity#mScaleBar}がスナップするデフォルトの値。
	 * Layoutの設定が変更されたときは、onCreateで再代入される。
	 *  */
	private int mDefaultValueOfScaleBar;

	/**
	 * {@link SealEditActivity#mAngleBar}がスナップするデフォルトの値。
	 * Layoutの設定が変更されたときは、onCreateで再代入される。
	 * */
	private int mDefaultValueOfAngleBar;
	
	/**
	 * このアクティビティを新規編集モードで開始します。
	 * @param context アクティビティ
	 */
	public static void startNewActivity(Context context) {
		// Passing null sets no extras, which onCreate reads as new-seal mode.
		startNewActivity(context, null);
	}

	/**
	 * このアクティビティを開始します。
	 * @param context アクティビティ
	 * @param sealData 編集対象の、既に存在する印影データ。nullを指定した場合は、新規に印影を編集する。
	 */
	public static void startNewActivity(Context context, OriginalSeal sealData) {
		// Both ids travel as extras: onCreate looks up the StockSeal by the seal id and the
		// template by the template id.
		Intent intent = new Intent(context, SealEditActivity.class);
		if (sealData != null) {
			intent.putExtra(ORIGINALSEAL_GLOBALID, sealData.getGlobalId());
			intent.putExtra(SEALTEMPLATE_GLOBALID, sealData.getSealTemplateId());
		}
		context.startActivity(intent);
	}

	/** Bundleがオブジェクトを参照するキーとして使用するテンプレートIDを示す文字列。 */
	private static final String BUNDLE_TEMPLATE_GLOBALID = "bundle_template_globalid";

	/** Bundleがオブジェクトを参照するキーとして使用するシークバーの値を示す文字列。 */
	private static final String BUNDLE_SEEKBAR_SCALE = "bundle_seekbar_scale";

	/** Bundleがオブジェクトを参照するキーとして使用するシークバーの値を示す文字列。 */
	private static final String BUNDLE_SEEKBAR_ANGLE = "bundle_seekbar_angle";

	/**
	 * 編集状態（テンプレート、シークバーの値、描画ビューの状態）をBundleに保存する。
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The id is stored only once a template is chosen; on restore a missing key leaves
		// mSealTemplate as it is.
		if( mSealTemplate!=null ){
			outState.putString(BUNDLE_TEMPLATE_GLOBALID, mSealTemplate.getGlobalId());
		}
		// Raw bar positions are saved rather than the derived scale and angle, and
		// onRestoreInstanceState writes them back with setProgress.
		outState.putInt(BUNDLE_SEEKBAR_SCALE, mScaleBar.getProgress());
		outState.putInt(BUNDLE_SEEKBAR_ANGLE, mAngleBar.getProgress());

		// The canvas view stores its own picture and transform state in the same Bundle.
		mCanvasView.onSaveInstanceState(getApplication(), outState);
	}


	/* (非 Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The canvas is restored before the bars, so a bar value that differs from its current
		// position then reaches onProgressChanged (with fromUser false) and is applied to the
		// canvas.
		mCanvasView.onRestoreInstanceState(getApplication(), savedInstanceState);

		mScaleBar.setProgress(savedInstanceState.getInt(BUNDLE_SEEKBAR_SCALE));
		mAngleBar.setProgress(savedInstanceState.getInt(BUNDLE_SEEKBAR_ANGLE));

		String templateid = savedInstanceState.getString(BUNDLE_TEMPLATE_GLOBALID);
		if( templateid!=null ){
			// The template is rebuilt from its saved id through the same lookup used by onCreate.
			mSealTemplate = SealTemplate.getInstance(templateid);
		}
	}


	/**
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// タイトルバーを非表示にする
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// The layout is set only after the no-title request above, because Android requires window
		// features to be requested before content is added.
		setContentView(R.layout.seal_edit);

		CoDiaryApplication app = (CoDiaryApplication) getApplication();
		// A null result ends the activity before any view field is assigned; onDestroy null-checks
		// mCanvasView for this case.
		if (app.initDatabase(null) == null) {
			finish(); //前画面まで戻る
			return; //DBのコネクションが取れない場合は何もしない
		}

		// ボタンのクリックリスナー登録
		findViewById(R.id.selectTemplateButton).setOnClickListener(this);
		findViewById(R.id.selectImageButton).setOnClickListener(this);
		findViewById(R.id.completeButton).setOnClickListener(this);
		findViewById(R.id.slideScaleLeft).setOnClickListener(this);
		findViewById(R.id.slideScaleRight).setOnClickListener(this);
		findViewById(R.id.slideScaleLeft).setOnClickListener(this);
		findViewById(R.id.slideScaleRight).setOnClickListener(this);


		// シークバーのロード
		mScaleBar = (SeekBar) findViewById(R.id.scaleSeekBar);
		mScaleBar.setOnSeekBarChangeListener(this);
		// Each default is the bar position given by the layout, read before any code moves the
		// bar; it serves as the snap target and as the reset value after a new picture is picked.
		mDefaultValueOfScaleBar = mScaleBar.getProgress();

		mAngleBar = (SeekBar) findViewById(R.id.angleSeekBar);
		mAngleBar.setOnSeekBarChangeListener(this);
		mDefaultValueOfAngleBar = mAngleBar.getProgress();

		mCanvasView = (SealCanvasView) findViewById(R.id.canvasView);

		// インテントから編集対象の印影を受け取る。null の場合は新規編集。
		String sealGlobalId = getIntent().getStringExtra(ORIGINALSEAL_GLOBALID);
		// A missing id, or a lookup that yields null, takes the new-seal branch further down.
		mStockSeal = sealGlobalId!=null ? StockSeal.getInstance(sealGlobalId) : null;

		if( mStockSeal!=null ){
			// Only seals with getByUser true are editable; any other seal shows a toast and closes
			// the screen.
			if( mStockSeal.getByUser() ){ // ユーザーの場合のみ編集を許可
				// ====================================
				// 元画像をグラフィックとして流し込む。

				File dir1 = app.getLocalStragePath("original_seal"); // 元画像は original_seal の下にある。
				String fileName = mStockSeal.getGlobalId();
				// The photo file is named <globalId>_orig.png in original_seal, the same name the
				// save task writes.
				File file1 = new File(dir1, fileName+"_orig.png");
				if( file1.exists() ){
					Bitmap bmp1 = null;
					try {
						// A FileNotFoundException leaves bmp1 null, so no picture is set and the
						// transform below is still applied.
						bmp1 = Utils.loadBitmap(file1, mCanvasView.getWidth(),  mCanvasView.getHeight(), true);
					}  catch (FileNotFoundException e) {
					}
					if (bmp1 != null) {
						mCanvasView.setPictureInInitialization(bmp1);
					}

					// オリジナル印影データのメンバーデータから描画ビューを初期化
					OriginalSeal originalSeal = OriginalSeal.getInstance(sealGlobalId);
					// Only scaleX is read back, since the save task stores the same canvas scale
					// for both axes.
					mCanvasView.setScale(originalSeal.getScaleX());
					mCanvasView.setAngle(originalSeal.getAngle());
					// Bars are positioned from the stored values, e.g. scale 1.0 gives (1.0 -
					// 0.25) * 100 = 75 and angle 30 gives 210; the scale progress is cast to int,
					// so fractional progress is dropped.
					mScaleBar.setProgress((int)scaleValueOf(originalSeal.getScaleX()));
					mAngleBar.setProgress(angleValueOf((int)originalSeal.getAngle()));
					// Translation has no bar, so it goes straight to the canvas.
					mCanvasView.setTranslation(originalSeal.getTransX(), originalSeal.getTransY());
				} else {
					//画像がないときはログだけ出して続行する
					Dbg.trace("画像なし");
				}

				// テンプレートストック印影データのグラフィックを流し込む。
				String templateGlobalId = getIntent().getStringExtra(SEALTEMPLATE_GLOBALID);
				// If no template is found, the three layer loads below are skipped and the canvas
				// keeps no template layers.
				mSealTemplate = SealTemplate.getInstance(templateGlobalId);

				if( mSealTemplate!=null ){
					try {
						// Each layer sits in its own try, so a missing file for one layer still
						// lets the others load.
						Bitmap backBmp = mSealTemplate.getBackBitmap(this, true);
						mCanvasView.setBackground(backBmp);
					}catch (FileNotFoundException e) {
						Dbg.trace("テンプレート背景なし");
					}
					try {
						Bitmap maskBmp = mSealTemplate.getMaskBitmap(this, true);
						mCanvasView.setMask(maskBmp);
					}catch (FileNotFoundException e) {
						Dbg.trace("テンプレートマスクなし");
					}
					try {
						Bitmap foreBmp = mSealTemplate.getForeBitmap(this, true);
						mCanvasView.setForeground(foreBmp);
					}catch (FileNotFoundException e) {
						Dbg.trace("テンプレート前景なし");
					}
				}
			}else{
				// A toast is used because the screen is about to close.
				Toast.makeText(getApplicationContext(), R.string.sSealEdit_not_editable, Toast.LENGTH_LONG).show();
				finish(); // 編集対象がユーザー作成の印影でなければ前画面まで戻る
			}
		}else{
			// 引数による指定がない場合、
			// テンプレートを選択する。
			if (bundle == null) {
				// The picker opens only on first creation; on re-creation the template and canvas
				// come from the saved Bundle instead.
				showDialog(DIALOG_TEMPLATE);
			}else{
				//onSaveInstanceStateで復帰しているので何もしない
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCanvasView != null) {
			// mCanvasView stays null when onCreate finished early because the database was
			// unavailable.
			mCanvasView.onStop();
		}
	}

	/**
	 * (非 Javadoc)
	 *
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if( v.getId()==R.id.selectTemplateButton ){
			showDialog(DIALOG_TEMPLATE);
		}else if (v.getId() == R.id.selectImageButton) {
			sendIntentToGallery();
		} else if (v.getId() == R.id.completeButton) {
			showDialog(DIALOG_COMPLETE);
		}
	}

	/**
	 * 指定されたIDのダイアログを生成して返す。
	 *
	 *  (非 Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		// Android calls this once per id for showDialog and reuses the result, so each generate
		// method runs once per activity instance; unknown ids yield null.
		switch (id) {
		case DIALOG_COMPLETE:
			dialog = generateCompleteDialog();
			break;
		case DIALOG_TEMPLATE :
			dialog = generateTemplateDialog();
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * 編集完了ダイアログの生成。
	 * @return 編集完了ダイアログ
	 */
	private Dialog generateCompleteDialog(){
		// ダイアログを生成する。
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sDialog_SealEdit_Complete_Title);
		builder.setMessage(R.string.sDialog_SealEdit_Complete_Message);
		builder.setPositiveButton(R.string.sDialog_SealEdit_Complete_Save,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						// The progress dialog is shown before the checks, so both failure branches
						// dismiss it along with the completion dialog.
						final ProgressDialog progressDialog = ProgressDialog.show(
								SealEditActivity.this,
								null,
								getString(R.string.sDialog_SealEdit_Save_Message)
								);

								// Saving needs both a template and a picture; if either is missing
								// the user stays on the screen to supply it.
								if( mSealTemplate==null ){
									Toast.makeText(getApplicationContext(), R.string.sSealEdit_error_select_template, Toast.LENGTH_LONG).show();
									dismissDialog(DIALOG_COMPLETE);
								 	progressDialog.dismiss();
								}else
								if( mCanvasView.getPicture()==null ){
									Toast.makeText(getApplicationContext(), R.string.sSealEdit_error_select_picture, Toast.LENGTH_LONG).show();
									dismissDialog(DIALOG_COMPLETE);
								 	progressDialog.dismiss();
								}else{
									// A fresh single-thread executor is made per save; shutdown
									// right after execute still lets the queued task run and then
									// lets the thread end.
									ExecutorService executor = Executors.newSingleThreadExecutor();
									executor.execute(new Runnable() {
										@Override
										public void run() {
											// Everything in this run method is on the background
											// thread, so UI work goes through runOnUiThread or a
											// main-looper Handler.
											CoDiaryApplication app = (CoDiaryApplication) getApplication();
											// A toast needs the main thread, so errors are shown through it.
											final Runnable saveError = new Runnable() {
												public void run() {
													Toast.makeText(getApplicationContext(), R.string.sSealEdit_error_saveError, Toast.LENGTH_LONG).show();
												}
											};

											// An existing seal keeps its id, so its files and
											// records are written under the same id; a new seal
											// gets the next id from the application.
											String globalId = mStockSeal!=null ? mStockSeal.getGlobalId() : app.nextGlobalId();
											// The current date text serves as the seal's comment.
											String comment = (new Date()).toString();
											boolean byUser = true;
											String sealTemplateId = mSealTemplate.getGlobalId();

											// ==========================================
											// ストック印影データを取得する
											mStockSeal = StockSeal.getInstance(
													getPackageName(),
													globalId,
													comment,
													byUser
													);

											// The transform is read from the canvas at save time
											// and stored in the OriginalSeal, which onCreate uses
											// to restore a later edit.
											float transX = mCanvasView.getTransX();
											float transY = mCanvasView.getTransY();

											// 拡大縮小の比率は縦横共通
											float scaleX = mCanvasView.getScale();
											float scaleY = mCanvasView.getScale();
											float angle  = mCanvasView.getAngle();

											// The OriginalSeal links the seal id to its template
											// id and transform.
											OriginalSeal originalSeal = new OriginalSeal(
													globalId,
													comment,
													sealTemplateId, //対応するテンプレートのID
													transX,
													transY,
													scaleX,
													scaleY,
													angle
													);

											// One stream variable is reused for all three writes,
											// each closed before the next is opened.
											OutputStream out = null;

												//---------------------------
												//合成した印影画像を保存する
												Bitmap margedSeal = mCanvasView.getMargedBitmap();

												try {
													// The merged image is written through the stream
													// from the stock seal; a FileNotFoundException shows
													// the error toast but the save goes on to the next
													// files and the database.
													out = mStockSeal.saveUserSealStream();
													margedSeal.compress(FORMAT, QUALITY, out);
												} catch (FileNotFoundException e) {
													runOnUiThread(saveError);
													Dbg.trace("ファイル出力エラー:", e);
												} finally {
													if (out != null) {
														try {
															out.close();
														} catch (IOException e) {
															Dbg.trace("ストリームのclose中に例外発生", e);
														}
													}
												}

												//元画像とサムネイルを保存する
												try {
													// Photo and thumbnail share a base path:
													// <dir>/<globalId>_orig.png for the photo and
													// <dir>/<globalId>.png for the thumbnail.
													File dir = app.getLocalStragePath("original_seal");
													String fileName = dir.getAbsolutePath() + "/" + globalId;

													//画像を保存する
													Bitmap photoBitmap = mCanvasView.getPicture();
													if (photoBitmap != null) {
														out = new FileOutputStream(fileName + "_orig" + ".png");
														photoBitmap.compress(FORMAT, QUALITY, out);
													}
													out.close();

													//サムネイルを保存する
													Bitmap stampThumb = Bitmap.createScaledBitmap(margedSeal, margedSeal.getWidth()/THUMB_SCALE, margedSeal.getHeight()/THUMB_SCALE, false);
													// The thumbnail divides each side by THUMB_SCALE
													// with integer division, e.g. a 400x300 merged image
													// gives 100x75.
													if (stampThumb != null) {
														out = new FileOutputStream(fileName + ".png");
														stampThumb.compress(FORMAT, QUALITY, out);
													}
													out.close();
												} catch (FileNotFoundException e) {
													runOnUiThread(saveError);
													Dbg.trace("ファイル出力エラー:", e);
												} catch (IOException e) {
													// 入出力エラーも知らせて後処理に進む
													runOnUiThread(saveError);
												} finally {
													// The merged bitmap is recycled here whether the
													// writes succeeded or not, so it must not be used
													// after this block.
													if (margedSeal != null) {
														margedSeal.recycle();
													}
													if (out != null) {
														try {
															out.close();
														} catch (IOException e) {
															Dbg.trace("ストリームのclose中に例外発生", e);
														}
													}
												}

											// ==========================================
											// DBに登録する
											mStockSeal.updateDB(true);
											// Both records are written after the file steps, even
											// when a write failed, stock seal first and original
											// seal second.
											originalSeal.updateDB(true);

											// Dismissing the dialog and finishing must happen on
											// the main thread, so they are posted to the main
											// looper.
											new Handler(Looper.getMainLooper()).post(new Runnable() {
												@Override
												public void run() {
													progressDialog.dismiss();
													// 前ページに戻る
													finish();
												}
											});

										} //public void run()
										}); //executor.execute(new Runnable()) {...}
									// The thread ends once the save task has run.
									executor.shutdown();

								}

							} //public void onClick
					});
		// The discard button closes the screen without writing anything.
		builder.setNegativeButton(R.string.sDialog_SealEdit_Complete_Destroy,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						finish();
					}
		});
		Dialog dialog = builder.create();
		return dialog;
	}

	/**
	 * テンプレートを選択させるためのダイアログを生成して返す。
	 * @return 生成されたダイアログ。
	 */
	private Dialog generateTemplateDialog(){
		// A plain Dialog is used because its content is a custom layout holding a grid of
		// templates.
		Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.sDialog_SealEdit_Template_Message);
		dialog.setContentView(R.layout.dialog_select_template);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				// On any dismissal, if the canvas has none of the three template layers the screen
				// closes, so leaving the picker without a choice in new-seal mode returns to the
				// previous screen.
				if(
						mCanvasView.getBackgroundImage() == null &&
						mCanvasView.getForeground_2()  		== null &&
						mCanvasView.getMask()  		  		== null
					){ // テンプレートが設定されていない場合は戻る
					finish();
				}
			}});

		// ================================
		// テンプレート一覧のアダプタを取得
		StockData.DataAdapter adapter = SealTemplate.getDataAdapter(this);

        GridView templateList = (GridView)dialog.findViewById(R.id.templateList);
        templateList.setAdapter(adapter);

        templateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				// Each grid cell carries its SealTemplate as the view tag, which becomes the
				// current template.
				mSealTemplate = (SealTemplate)v.getTag();

				try {
					Bitmap backBmp = mSealTemplate.getBackBitmap(SealEditActivity.this, true);
					// Null bitmaps are skipped here, so a layer the new template lacks keeps the
					// previous template's image.
					if( backBmp!=null ){
						mCanvasView.setBackground(backBmp);
					}
				}catch (FileNotFoundException e) {
					Dbg.trace("テンプレート（背景）のファイルが見つかりません。", e);
				}
				try {
					Bitmap foreBmp = mSealTemplate.getForeBitmap(SealEditActivity.this, true);
					if( foreBmp!=null ){
						mCanvasView.setForeground(foreBmp);
					}
				}catch (FileNotFoundException e) {
					Dbg.trace("テンプレート（前景）のファイルが見つかりません。", e);
				}
				try {
					Bitmap maskBmp = mSealTemplate.getMaskBitmap(SealEditActivity.this, true);
					if( maskBmp!=null ){
						mCanvasView.setMask(maskBmp);
					}
				}catch (FileNotFoundException e) {
					Dbg.trace("テンプレート（マスク）のファイルが見つかりません。", e);
				}
				// dismissDialog fires the dismiss listener above, which now finds the loaded
				// layers and keeps the screen open.
				mCanvasView.invalidate();
				dismissDialog(DIALOG_TEMPLATE);
			}
		});

		return dialog;
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Scale example: progress 70 gives 0.7 + 0.25 = 0.95; if the layout default were 75 (1.0),
		// a drag to 0.95 lies inside 0.9 to 1.1 and snaps to 1.0.
		if( seekBar.getId()==R.id.scaleSeekBar ){
			Dbg.trace("scale=" + progress);
			float result = scaleFactorOf(progress);
			float defaultValue = scaleFactorOf(mDefaultValueOfScaleBar);
			if (fromUser && defaultValue - SNAP_BUFFER_SCALE < result && result < defaultValue + SNAP_BUFFER_SCALE) {
				result = defaultValue;
			}
			// If the snapped position differs, setProgress calls this method again with fromUser
			// false, which applies the value without snapping and stops the recursion.
			mScaleBar.setProgress((int)scaleValueOf(result)); //スナップしなくてもシークバーは動く
			mCanvasView.setScale(result);

		}else if( seekBar.getId()==R.id.angleSeekBar ){
			Dbg.trace("angle=" + progress);
			int result =  angleFactorOf(progress);
			int defaultValue = angleFactorOf(mDefaultValueOfAngleBar);
			// Angle example: progress 185 gives 5 degrees; with a default of 180 (0 degrees), 5
			// lies strictly between -10 and 10, so a drag snaps to 0.
			if (fromUser && defaultValue - SNAP_BUFFER_ANGLE < result && result < defaultValue + SNAP_BUFFER_ANGLE) {
				result = defaultValue;
			}
			mAngleBar.setProgress(angleValueOf(result)); //スナップしなくてもシークバーは動く
			mCanvasView.setAngle(result);
		}
	}

	/**
	 * 指定したSeekBarの進捗から、表示用の倍率値を返す。
	 * @param progress
	 * @return
	 */
	private float scaleFactorOf(float progress){
		// slideScale cancels out, so the result equals progress / 100 + 0.25, e.g. progress 0
		// gives 0.25 and 100 gives 1.25.
		float slideScale = 1000000; //SeekBarの進捗を細かくするために大きくする
		return (float) (progress * slideScale / (100 * slideScale) + 0.25); // 進捗0を倍率0.25とする
	}

	/**
	 * 指定した倍率値から、SeekBarの進捗を返す。
	 * @param factor
	 * @return
	 */
	private float scaleValueOf(float factor){
		// Inverse of scaleFactorOf, e.g. factor 1.0 gives 75; callers cast the result to int,
		// dropping any fraction.
		return (float) ((factor - 0.25) * 100.0);
	}

	/**
	 * 指定したSeekBarの進捗から、表示用の角度を返す。
	 * @param progress
	 * @return
	 */
	private int angleFactorOf(int progress){
		// 0-360 の範囲を -180-180 に変換する
		return progress - 180;
	}
	/**
	 * 指定した角度値から、SeekBarの進捗を返す。
	 * @param factor
	 * @return
	 */
	private int angleValueOf(int factor){
		// -180-180 の範囲を 0-360 に変換する
		return factor + 180;
	}

	/**
	 * Both tracking callbacks are empty because all bar handling happens in onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	/** (非 Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and opens the completion dialog, so leaving always goes through the
		// save or discard choice.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			showDialog(DIALOG_COMPLETE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// == === ギャラリーアクセス & ギャラリー画像の取得
	/**
	 * ギャラリーを開くためのIntentを送信する。
	 */
	private void sendIntentToGallery() {
		// ACTION_PICK with an image type lets any installed gallery return one image URI.
		Intent galleryIntent = new Intent(Intent.ACTION_PICK);
		galleryIntent.setType("image/*");
		// This request code must match the case in onActivityResult that handles the result.
		startActivityForResult(galleryIntent, 196609); // ギャラリーからの画像取得のリクエストコード
	}

	/**
	 * (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case 196609://ギャラリーからの画像取得
			// Any other result, such as a cancelled pick, leaves the canvas as it was.
			if(resultCode==RESULT_OK){ //OKが選択されたら
				Uri uri = data.getData();
				// A missing URI is reported and handling stops before any file access.
				if( uri==null ){
					Dbg.trace("ギャラリーから画像の読み込みに失敗（URIがnull）");
					Toast.makeText(getApplicationContext(), R.string.sSealEdit_error_pick_image_from_gallery, Toast.LENGTH_LONG).show();
					break;
				}
				//---------------------------------------------------------------------------------------
				// 選択された画像を読み込む
				CoDiaryApplication app = (CoDiaryApplication)this.getApplication();
				// ImageReader is given the camera directory for its temporary files.
				File cameraTemporaryDir = app.getLocalStragePath("camera"); // 一時ファイル用のディレクトリ

				ImageReader reader = new ImageReader(this, cameraTemporaryDir);
				// A null bitmap means the picked image could not be read and is reported below.
				Bitmap bmp = reader.result(requestCode, data);
				if (bmp != null) {
					mCanvasView.setPicture(bmp); 					//写真領域に設定
					// After centering, the bars are reset to their layout defaults;
					// onProgressChanged (fromUser false) then sets the canvas scale and angle for
					// a bar whose position changes.
					mCanvasView.setPictureToCenter();					//写真領域を中央寄せ
					((SeekBar) findViewById(R.id.scaleSeekBar)).setProgress(mDefaultValueOfScaleBar);
					((SeekBar) findViewById(R.id.angleSeekBar)).setProgress(mDefaultValueOfAngleBar);
				} else {
					Dbg.trace("ギャラリーから画像の読み込みに失敗（Bitmapが取得できなかった）");
					Toast.makeText(getApplicationContext(), R.string.sSealEdit_error_pick_image_from_gallery, Toast.LENGTH_LONG).show();
				}
				//---------------------------------------------------------------------------------------
			}
			break;
		}
	}
}
