/*
 * Shows one diary page as a full-width image and lets the user turn pages, share, mail, send over
 * Bluetooth, save as an image, edit, delete or add pages. A page id arrives as an intent extra,
 * and startPage resolves it through Diarybook.List into the page field that every handler reads.
 * nextPage and prevPage swap both that field and the displayed DiarypageImageView with slide
 * animations. Touches on the image reach this activity's gesture callbacks: a horizontal fling
 * turns the page and a touch shows a header that hides itself after three seconds. Bluetooth
 * sending first waits for a location behind a progress dialog, and isSendPressed blocks a second
 * send until the transfer closes or fails.
 */
package jp.co.velbemex.android.scrapbook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import jp.co.velbemex.android.scrapbook.bluetooth.BluetoothExchanger;

/**
 * ビューページのトップアクティビティ
 *
 * ページの詳細イメージを表示します
 *
 */
public class ViewDiarypageActivity extends Activity
	implements
		Constants,
		View.OnClickListener,
		GestureDetector.OnGestureListener
{
	/** 新規メール画面の起動Result */
	protected static final int REQUEST_SEND_MAIL = 1;

	/**
	 * Keys shared by the intent extra for the page id and the saved-state entries for the page
	 * sound; onRestoreInstanceState reads back the URI and playback position that
	 * onSaveInstanceState wrote under these keys.
	 */
	private static final String EXT_MUSICURI = "key_musicuri";
	private static final String EXT_MUSIC_SEEKPOSITION = "key_seekposition";
	private static final String EXT_PAGEID = "key_pageid";

	/** 画像保存先ファイル */
	private static final String BUNDLE_LASTSAVEIMAGE = "bundle_lastSaveImage";

	/**
	 * Ids for the managed dialogs opened with showDialog; onCreateDialog builds each dialog once
	 * and onPrepareDialog adjusts it every time it is shown, so each id must stay distinct.
	 */
	private static final int DIALOG_CONTEXT_NEW_PAGE = 1;
	private static final int DIALOG_PROGRESS_GETLOCATION = 2;
	private static final int DIALOG_HELP = 3;
	private static final int DIALOG_SAVE_IMAGE = 4;
	private static final int DIALOG_IMAGE_CHOICE = 8;

	/** Bluetooth送信ボタン重複クリック防止用フラグ */
	private boolean isSendPressed = false;

	/**
	 * ページの新規起動をするメソッド
	 *
	 * Diaryを指定しますが、処理は最終編集ページを呼び出すだけです
	 *
	 * @param context コンテキスト
	 * @param book 新規起動の基準になるDiary
	 */
	public static void startNewActivity(Context context, Diarybook book) {
		// Opens the book's last edited page if there is one; a book without such a page goes
		// straight to the editor to create a new page, with a short notice.
		Diarypage page = book.getLastEditPage();
		if (page != null) {
			ViewDiarypageActivity.startNewActivity(context, page);
		}else {
			EditDiarypageActivity.startNewActivity(context, book);
			Toast.makeText(context.getApplicationContext(),
					R.string.sMakeNewPage, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * ページの新規起動をするメソッド
	 *
	 * @param context コンテキスト
	 * @param page 詳細画面で表示するページ
	 */
	public static void startNewActivity(Context context, Diarypage page) {
		// Only the page's global id travels in the intent; startPage looks the page up again from
		// it, so the id must be one that Diarybook.List can find.
		Intent intent = new Intent(context, ViewDiarypageActivity.class);
		intent.putExtra(EXT_PAGEID, page.getGlobalId());

		context.startActivity(intent);
	}

	/**
	 * 生成時処理
	 *
	 * @param savedInstanceState savedInstanceState
	 * @see Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before setContentView adds content, otherwise
		// the platform throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.diarypage_view);

		// DB参照準備
		if (((CoDiaryApplication)this.getApplication()).initDatabase(null) == null) {
			// Without a database the page cannot be loaded, so the activity closes itself before
			// any view or listener is set up.
			finish();
			return;
		}

		// リスナー登録
		findViewById(R.id.btn_add_diarypage).setOnClickListener(this);
		findViewById(R.id.btn_send_bluetooth).setOnClickListener(this);
		findViewById(R.id.btn_send_mail).setOnClickListener(this);
		findViewById(R.id.btn_search_page).setOnClickListener(this);
		findViewById(R.id.btn_edit_page).setOnClickListener(this);
		findViewById(R.id.btn_delete_page).setOnClickListener(this);
		findViewById(R.id.btn_location).setOnClickListener(this);
		findViewById(R.id.btn_help).setOnClickListener(this);
		findViewById(R.id.btn_save_image).setOnClickListener(this);
		findViewById(R.id.btn_upload).setOnClickListener(this);

		//ページめくりアニメ
		openEnter = AnimationUtils.loadAnimation(this, R.anim.open_enter);
		openExit = AnimationUtils.loadAnimation(this, R.anim.open_exit);
		closeEnter = AnimationUtils.loadAnimation(this, R.anim.close_enter);
		closeExit = AnimationUtils.loadAnimation(this, R.anim.close_exit);

		// サブヘッダーフェードアニメ
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_upper);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_upper);

		// イメージ生成
		ViewGroup rootView = (ViewGroup)findViewById(R.id.body);
		// The page image is a DiarypageImageView added to the body container in code; its gesture
		// detector reports to this activity, which implements OnGestureListener.
		mainView = new DiarypageImageView(getApplication());
		mainView.setEditActivity(this, null);
		rootView.addView(mainView);

		//音アイコン
		icon_music = (ImageView)findViewById(R.id.icon_music);
		// The controller owns the music icon and also receives its clicks.
		mc = new PageMediaControllar(this, icon_music);
		icon_music.setOnClickListener(mc);

		findViewById(R.id.title).setOnClickListener(this);
		findViewById(R.id.btn_prev_diary).setOnClickListener(this);
		findViewById(R.id.btn_next_diary).setOnClickListener(this);

		// The map button starts hidden; showSubHeader shows it only for pages that carry a
		// location.
		findViewById(R.id.btn_location).setVisibility(View.GONE);

		// Only the last saved image file is restored here; the sound state is restored later, in
		// onRestoreInstanceState.
		if (savedInstanceState != null) {
			lastSaveImageFile = (File) savedInstanceState.getSerializable(
					BUNDLE_LASTSAVEIMAGE);
		}

		// ページをセット
		startPage(getIntent());
	}

	/**
	 * インテントフィルタ変更
	 *
	 * @param intent インテントイベント = keyにDiarypageのGlobalIdを入れること
	 * @see Activity#onNewIntent(Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent reuses this instance, so the displayed page is replaced with the one named
		// in the new intent.
		startPage(intent);
	}

	/**
	 * ページを準備するメソッド
	 */
	private void startPage(Intent intent) {
		String pageid = intent.getStringExtra(EXT_PAGEID);
		// A missing page id is treated as a programming error and crashes rather than showing an
		// empty screen.
		if (pageid == null) {
			throw new RuntimeException("SystemError: Invalid intent parameter");
		}

		// The book list is rebuilt on each call, and the page it returns becomes the shared page
		// field.
		booklist = new Diarybook.List((CoDiaryApplication)getApplication());
		if (booklist != null) {
			page = booklist.getDiarypage(pageid);
		}

		mainView.setDiarypage(page);

		// Drops any sound of the previous page, loads this page's sound and autoplays it if the
		// sound preference is on.
		createMediaOnNewPage(true);
	}

	/**
	 * 再開時処理
	 *
	 * @see Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		((TextView)findViewById(R.id.booktitle)).setText(page.getTitle());
		mainView.invalidate();

		// The header is shown after a 10 ms delay instead of directly; showSubHeader reads the
		// body view's top to pick which header to fade in, and that value depends on layout.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				showSubHeader();
			}
		}, 10);
	}

	/**
	 * 一時停止時
	 *
	 * @see Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (page != null) {
			// Calls destroy on the page whenever the activity pauses, then pauses the sound
			// controller.
			page.destroy();
		}
		mc.onPause();
	}

	/**
	 * onStop
	 *
	 * @see Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Stopping abandons any Bluetooth transfer and any pending location wait; the progress
		// dialog is dismissed and isSendPressed cleared so the send button works again on return.
		if (bluetoothExchanger != null) {
			bluetoothExchanger.cancel();
		}
		if (locationListener != null) {
			Utils.removeOnLocation(getApplication(), locationListener);
			locationListener = null;
			dismissDialog(DIALOG_PROGRESS_GETLOCATION);
			isSendPressed = false;
		}
	}

	/**
	 * パラメータ保存
	 *
	 * @see Activity#onSaveInstanceState(Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The saved image path survives recreation so the save dialog can still show it; sound URI
		// and position are stored only while a medium is loaded.
		if (lastSaveImageFile != null) {
			outState.putSerializable(BUNDLE_LASTSAVEIMAGE, lastSaveImageFile);
		}
		if (mc.hasMedia()) {
			outState.putString(EXT_MUSICURI, mc.getSoundUri().toString());
			outState.putInt(EXT_MUSIC_SEEKPOSITION, mc.getCurrentPosition());
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * クリック時処理
	 *
	 * @param v イベントの発生元
	 * @see View.OnClickListener#onClick(View)
	 */
	public void onClick(View v) {
		// Adding a page follows the stored new-page mode: "easy" starts the editor with the extra
		// true flag, "normal" the plain editor, and any other value, including the empty default,
		// asks through DIALOG_CONTEXT_NEW_PAGE. Both direct paths finish this activity.
		if (v.getId() == R.id.btn_add_diarypage) {
			String mode = ((CoDiaryApplication)getApplication())
					.getStringPreference("PrefKey_NewpageMode", "");
			if ("easy".equals(mode)) {
				EditDiarypageActivity.startNewActivity(this, page.getDiarybook(), true);
				finish();
			}else if ("normal".equals(mode)) {
				EditDiarypageActivity.startNewActivity(this, page.getDiarybook());
				finish();
			}else {
				showDialog(DIALOG_CONTEXT_NEW_PAGE);
			}
		} else if (v.getId() == R.id.btn_send_bluetooth) {
			// The flag is set before the send starts and cleared only by the close listener, a
			// send error or onStop, so repeated taps during a transfer are ignored.
			if (!isSendPressed) {
				isSendPressed = true;
				startSendBluetooth();
			}
		} else if (v.getId() == R.id.btn_send_mail) {
			sendMailDialog();
		} else if (v.getId() == R.id.btn_upload) {
			startShare();
		} else if (v.getId() == R.id.btn_search_page) {
			SearchDiarypageActivity.startNewActivity(this, page.getDiarybook());
		} else if (v.getId() == R.id.btn_edit_page) {
			EditDiarypageActivity.startNewActivity(this, page);
			finish();
		} else if (v.getId() == R.id.btn_delete_page) {
			deletePage();
		} else if (v.getId() == R.id.btn_help) {
			showDialog(DIALOG_HELP);
		} else if (v.getId() == R.id.btn_save_image) {
			showDialog(DIALOG_IMAGE_CHOICE);
		} else if (v.getId() == R.id.btn_prev_diary) {
			// prevPage and nextPage return false at the first or last page, and only then is the
			// warning toast shown.
			if (!prevPage()) {
				Toast.makeText(this,
						R.string.sWarningFirstPage, Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.btn_next_diary) {
			if (!nextPage()) {
				Toast.makeText(this,
						R.string.sWarningLastPage, Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.btn_location) {
			// この場所を地図に表示
			if (page.getLocation() != null) {
				// Builds a geo URI with latitude as %1$f and longitude as %2$f, used as both
				// center and query, with the book title as label; latitude 35.5, longitude 139.25
				// and title Trip give geo:35.500000,139.250000?q=35.500000,139.250000(Trip) in a
				// locale using a dot.
				Intent intent = new Intent(
						Intent.ACTION_VIEW, 
						Uri.parse(String.format("geo:%1$f,%2$f?q=%1$f,%2$f(%3$s)",
								page.getLocation().getLatitude(),
								page.getLocation().getLongitude(),
								page.getDiarybook().getTitle())));
				startActivity(intent);
			}
		}
	}

	/**
	 * パラメータ復帰
	 *
	 * @see Activity#onRestoreInstanceState(Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		// Runs after onCreate, so the saved URI and seek position are applied on top of the sound
		// that startPage already set up.
		String temp = inState.getString(EXT_MUSICURI);
		if (temp != null) {
			mc.setMedia(Uri.parse(temp));
			mc.setSeekPosition(inState.getInt(EXT_MUSIC_SEEKPOSITION));
		}
		super.onRestoreInstanceState(inState);
	}


	/**
	 * 終了時処理
	 *
	 * @see Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view's bitmap is released and the page and view references cleared before the sound
		// controller is shut down.
		mainView.destroy();
		mainView = null;
		page = null;
		mc.onDestroy();

		System.gc();
	}

	/**
	 * ダイアログ起動時
	 *
	 * @param id ダイアログID
	 * @return id に紐づくダイアログ
	 * @see Activity#onCreateDialog(int)
	 */
	@Override
	@SuppressLint("CutPasteId")
	protected Dialog onCreateDialog(int id) {
		Dialog rtDialog;
		// Builds each managed dialog the first time its id is shown; an unknown id yields null.
		switch (id) {
		default:
			rtDialog = null;
			break;
		case DIALOG_CONTEXT_NEW_PAGE:
			{
				View dlgView = ((LayoutInflater)getSystemService(
						LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.dialog_new_page_context, null);

				final ListView list = (ListView)dlgView.findViewById(R.id.context_list);

				final View txtStandard = dlgView.findViewById(R.id.warning_standard);
				final CheckBox chkStandard = (CheckBox)dlgView.findViewById(R.id.chk_standard);
				// The warning text is visible only while the remember-choice box is checked.
				chkStandard.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						txtStandard.setVisibility(isChecked
								? View.VISIBLE
								: View.GONE);
					}
				});

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						this,
						R.layout.select_dialog_item,
						getResources().getStringArray(
								R.array.saNewpageContextMenuLabel));
				list.setAdapter(adapter);
				// Position 0 starts the editor with the true flag and position 1 the plain editor,
				// both finishing this activity; when the box is checked the matching mode is
				// stored under PrefKey_NewpageMode, so later taps on the add button skip this
				// dialog.
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						String value = null;
						switch (position) {
						case 0:
							value = "easy";
							EditDiarypageActivity.startNewActivity(
									ViewDiarypageActivity.this,
									page.getDiarybook(),
									true);
							finish();
							break;
						case 1:
							value = "normal";
							EditDiarypageActivity.startNewActivity(
									ViewDiarypageActivity.this, page.getDiarybook());
							finish();
							break;
						}
						if (chkStandard.isChecked()) {
							((CoDiaryApplication)getApplication())
							.putPreference("PrefKey_NewpageMode", value);
						}
						dismissDialog(DIALOG_CONTEXT_NEW_PAGE);
					}
				});

				rtDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.sNewpageContextTitle)
					.setView(dlgView)
					.create();
			}
			break;

		case DIALOG_PROGRESS_GETLOCATION:
			// Created cancelable, which lets the back key trigger the cancel listener that
			// onPrepareDialog attaches.
			rtDialog = ProgressDialog.show(this, null,
					getResources().getString(R.string.sProgressGetLocation),
					false, true);
			break;

		case DIALOG_HELP:
			rtDialog = ((CoDiaryApplication)getApplication()).getHelpDialog(this);
			break;

		case DIALOG_SAVE_IMAGE:
			{
				View dlgView = ((LayoutInflater)getSystemService(
						LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.dialog_saveimage, null);

				// The button in the save dialog starts the application's add-pack intent from this
				// activity.
				dlgView.findViewById(R.id.buttonNeedPay).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								((CoDiaryApplication)getApplication()).startAddPackAdIntent(
										ViewDiarypageActivity.this);
							}
						});

				rtDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.sDialogSaveImageTitle)
					.setView(dlgView)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Opens the saved file in an image viewer; lastSaveImageFile
									// is read at click time, and saveImage sets it before showing
									// this dialog.
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									intent.setDataAndType(
											Uri.fromFile(lastSaveImageFile),
											"image/*");
									startActivity(intent);
								}
							})
					.setNegativeButton(R.string.no, null)
					.create();
			}
			break;

		case DIALOG_IMAGE_CHOICE:
			rtDialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.sDialogChoiceImageTitle))
					.setItems(R.array.sDialogChoiceImage,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Item 0 saves the page as PNG and item 1 with isPng false; saveImage
							// then shows the save dialog or a failure toast.
							if (which == 0) {
								saveImage(true);
							} else if (which == 1) {
								saveImage(false);
							}
						}
					}).create();
			break;
		}

		return rtDialog;
	}

	/**
	 * ダイアログ表示前
	 *
	 * @param id ダイアログID
	 * @param dialog ダイアログインスタンス
	 * @see Activity#onPrepareDialog(int, Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_PROGRESS_GETLOCATION:
			// A new listener is made each time the progress dialog is shown; the first location
			// update unregisters it, stores the location on the page, closes the dialog and sends.
			locationListener = new LocationListener()
			{
				public void onLocationChanged(Location location)
				{
					Utils.removeOnLocation(getApplication(), this);
					locationListener = null;
					page.setLocation(location);
					dismissDialog(DIALOG_PROGRESS_GETLOCATION);
					sendBluetooth();
				}
				public void onProviderDisabled(String provider)
				{}
				public void onProviderEnabled(String provider)
				{}
				public void onStatusChanged(String provider, int status, Bundle extras)
				{}
			};
			// If location updates cannot be started, the page is sent with the location it has.
			if (!Utils.setOnLocation(getApplication(), false, false, false, false, locationListener)) {
				// 位置情報が取れないのでスルー
				locationListener = null;

				sendBluetooth();

				// ダイアログを消そうとしているが、onPrepareDialogの内部で消すと例外が起きる（当たり前）
				// なのでPendingで遅延実行
				(new Handler()).post(new Runnable() {
					public void run() {
						dismissDialog(DIALOG_PROGRESS_GETLOCATION);
					}
				});
				return;
			}
			// The progress dialog is cancelable, so cancelling it stops waiting and sends the page
			// with the location it has.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// The check covers a listener already removed by onStop or by a location
					// update.
					if (locationListener != null) {
						Utils.removeOnLocation(getApplication(), locationListener);
						locationListener = null;
					}
					dismissDialog(DIALOG_PROGRESS_GETLOCATION);
					sendBluetooth();
				}
			});
			break;

		case DIALOG_SAVE_IMAGE:
			// Hides the watermark warning when the application reports saving without a watermark,
			// then fills in the saved path, or an empty string if nothing was saved yet.
			if (((CoDiaryApplication)getApplication()).isSaveImageNoWatermark()) {
				dialog.findViewById(R.id.warning).setVisibility(View.GONE);
			}
			String message = getResources().getString(R.string.sDialogSaveImageMessage1,
					(lastSaveImageFile != null) ? lastSaveImageFile.getPath() : "");
			((TextView)dialog.findViewById(R.id.message)).setText(message);
			break;
		}
	}

	/**
	 * Bluetooth送信処理呼出
	 *
	 * @see ViewDiarypageActivity#sendBluetooth()
	 */
	private void startSendBluetooth() {
		// 位置情報を取得してから送信する
		showDialog(DIALOG_PROGRESS_GETLOCATION);
	}

	/**
	 * Bluetooth送信処理
	 */
	private void sendBluetooth() {
		try {
			// The page is written to a send file first; an IOException from that or from the
			// exchanger resets isSendPressed so the button works again, while after a started send
			// the close listener resets it.
			File sendFile = page.getSendData();

			bluetoothExchanger = new BluetoothExchanger(this);
			bluetoothExchanger.send(sendFile, BluetoothExchanger.DataKind.DIARY_PAGE, bluetoothCloseListner);

		} catch (IOException e) {
			Toast.makeText(this, R.string.sBluetoothErrorSend, Toast.LENGTH_LONG).show();
			isSendPressed = false;
			Log.w(ViewDiarypageActivity.class.getSimpleName(), "Bluetooth送信失敗");

		}
	}

	/**
	 * ページ画像を共有する
	 */
	private void startShare() {
		String message = getString(R.string.sTwitterHashTag);

		// thumbnailのtmpファイルを削除
		File cacheDir = new File(Environment.getExternalStorageDirectory(),
				"cache");
		// Earlier share images in the external cache directory are deleted before a new one is
		// written.
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		File[] files = cacheDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Accepts names that begin with thumb and contain .png after the first character,
				// such as thumb123.png.
				return name.startsWith("thumb") && name.lastIndexOf(".png") > 0;
			}});
		if (files != null && files.length > 0) {
			for (File f : files) {
				f.delete();
			}
		}
		File file = null;
		try {
			// サムネイル画像を生成
			page.getPageThumbnail();

			// The file name carries the current time in milliseconds; an IOException or
			// OutOfMemoryError leaves file null and the share is skipped without a message.
			file = page.savePageAsImage(this, new File(cacheDir, "thumb"
					+ Long.toString((new Date()).getTime()) + ".png"), true);

		} catch (IOException e) {
			e.printStackTrace();

		} catch (OutOfMemoryError e) {
			e.printStackTrace();

		}

		if (file != null && file.exists()) {
			// The chooser offers any app that accepts an image/png send, with the hashtag string
			// as text.
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

			shareIntent.setType("image/png");
			startActivity(Intent.createChooser(shareIntent,
					getResources().getText(R.string.sUpload)));
		}
	}

	/**
	 * ページをメール送信する
	 */
	private void sendMailDialog() {
		// Only friends with a non-empty mail address are listed; items counts them and decides
		// between the no-friends warning and the selection dialog.
		ArrayAdapter<Diarybook.Friend> friendListAdapter =
			new ArrayAdapter<Diarybook.Friend>(
					getApplication(),
					android.R.layout.simple_list_item_multiple_choice);
		int items = 0;
		for (Diarybook.Friend f : page.getDiarybook().getFriends()) {
			String m = f.getMailaddr();
			if ((m != null) && (m.length() > 0)) {
				friendListAdapter.add(f);
				items++;
			}
		}
		if (items <= 0) {
			//友達が居ません
			AlertDialog.Builder bld = new AlertDialog.Builder(this)
					.setTitle(R.string.sWarnNoFriendsForSend_Title)
					.setMessage(R.string.sWarnNoFriendsForSend_Message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// OK on the warning opens the book editor for this page's book
									// and closes this screen.
									EditDiarybookActivity.startNewActivity(
											ViewDiarypageActivity.this,
											page.getDiarybook());
									finish();
								}
							}).setNegativeButton(android.R.string.cancel, null);
			bld.show();

		}else {
			//友達選択画面
			View v = LayoutInflater.from(this).inflate(R.layout.sendmail_dialog, null);
			final ListView friendList = (ListView)v.findViewById(R.id.friendList);
			final EditText message = (EditText)v.findViewById(R.id.message);
			friendList.setAdapter(friendListAdapter);
			friendList.setItemsCanFocus(false);
			friendList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			// Every listed friend starts checked, so the OK button begins enabled.
			for (int i = 0; i < items; i++) {
				friendList.setItemChecked(i, true);
			}
			final AlertDialog dlg = new AlertDialog.Builder(this)
				.setTitle(R.string.sSendMailDialogTitle)
				.setView(v)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									CoDiaryApplication app = (CoDiaryApplication)getApplication();
									ProjectSettings projectSettings = app.getProjectSettings();
									// The book data is written before the attachment URIs are
									// taken, and an IOException from any of these steps shows a
									// temp-file error instead of sending.
									page.writeDiarybookData();
									Uri uri_scb = page.getSendDataUri(projectSettings);
									Uri uri_thumb = page.getThumbnailUri(projectSettings);

									Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
									ArrayList<String> toStr = new ArrayList<String>();
									ArrayList<String> nameStr = new ArrayList<String>();
									// Collects the mail addresses and names of the checked rows in
									// list order.
									int l = friendList.getCount();
									for (int i = 0; i < l; i++) {
										if (friendList.isItemChecked(i)) {
											toStr.add(((Diarybook.Friend)friendList.getItemAtPosition(i)).getMailaddr());
											nameStr.add(((Diarybook.Friend)friendList.getItemAtPosition(i)).getName());
										}
									}
									intent.putExtra(Intent.EXTRA_EMAIL, toStr.toArray(new String[0]));
									intent.putExtra(Intent.EXTRA_SUBJECT,
											getResources().getString(R.string.sSendMailSubject));
									String fromName = PreferenceManager
											.getDefaultSharedPreferences(ViewDiarypageActivity.this)
											.getString(getResources().getString(R.string.sPreferenceKeyUserName),
													"");
									String messageStr = message.getText().toString();
									// A message that is empty or only whitespace is dropped;
									// otherwise the header string is prefixed on its own line and
									// the trailing newlines are set to exactly two, so hi followed
									// by three newlines ends with two, and plain hi gains two.
									if (!messageStr.matches("\\A\\s*\\z")) {
										messageStr = getResources().getString(R.string.sSendMailMessageHeader)
												+ "\n" + messageStr;
										messageStr = messageStr.replaceFirst("\\n*\\z", "\n\n");
									}else {
										messageStr = "";
									}

									// ArrayList.toString gives text like [A, B]; cutting the first
									// and last character leaves A, B for the body format.
									String names = nameStr.toString();
									String body = getResources().getString(R.string.sSendMailBodyFormat,
											fromName,
											names.substring(1,names.length()-1),
											page.getDiarybook().getTitle(),
											page.getLastModified(),
											messageStr);
									intent.putExtra(Intent.EXTRA_TEXT, body);

									intent.setType(getResources().getString(R.string.sDataMimeType));

									// The thumbnail is attached first and the page data second.
									ArrayList<Uri> uri = new ArrayList<Uri>();
									uri.add(uri_thumb);
									uri.add(uri_scb);
									intent.putExtra(Intent.EXTRA_STREAM, uri);

									startActivity(intent);

								} catch (IOException e) {
									Toast.makeText(ViewDiarypageActivity.this,
											R.string.sErrorCannotWriteTempFile,
											Toast.LENGTH_SHORT).show();

								} catch (ActivityNotFoundException anfe) {
									// 送信できるアプリが無い場合は何もしない
								}
							}
						})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
			if (items <= 0) {
				// 始めは全部checkedなのでこれで問題ないのだけど、その条件を考慮して
				// だれも宛先が選ばれて居ない時は無効にするということだけ反映
				dlg.getButton(DialogInterface.BUTTON_POSITIVE)
						.setEnabled(false);
			}else {
				// Each tap rechecks every row and keeps OK enabled only while at least one friend
				// stays checked.
				friendList.setOnItemClickListener(new ListView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						Button okBtn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
						int l = parent.getCount();
						for (int i = 0; i < l; i++) {
							if (((ListView)parent).isItemChecked(i)) {
								okBtn.setEnabled(true);
								return;
							}
						}
						okBtn.setEnabled(false);
					}
				});
			}
		}
	}

	/**
	 * 次のページを表示
	 *
	 * 表示するページが存在しない場合は何もせずfalseを返す
	 * 表示に用いられているViewを分離し、新しくViewを生成する必要があった
	 *
	 * @return 表示するページがあった場合true
	 */
	private boolean nextPage() {
		Diarypage newPage = null;
		try {
			// Any exception from getNextPage counts as there being no next page.
			newPage = page.getNextPage();
		} catch (Exception e) {
			// 例外が起きる時は、新しいページは無い
		}
		if (newPage == null) {
			return false;

		} else {
			// The new view is added to the same parent as the old one and both animate at once;
			// the old view is marked finished so its onAnimationEnd removes it once the animation
			// ends.
			DiarypageImageView newView = new DiarypageImageView(this);
			newView.setDiarypage(newPage);
			newView.setEditActivity(this, null);

			((ViewGroup) mainView.getParent()).addView(newView);

			mainView.startAnimation(openExit);
			newView.startAnimation(openEnter);

			mainView.setFinishFlag();

			mainView = newView;

			// From here page and mainView point at the new page, so sound, header and all later
			// handlers use it.
			page = newPage;

			createMediaOnNewPage(true);

			System.gc();

			showSubHeader();
			return true;
		}
	}

	/**
	 * 前のページを表示
	 *
	 * 表示するページが存在しない場合は何もせずfalseを返す
	 * 表示に用いられているViewを分離し、新しくViewを生成する必要があった
	 *
	 * @return 表示するページがあった場合true
	 */
	private boolean prevPage() {
		Diarypage newPage = null;
		try {
			// Same swap as nextPage but with the close animations, and an exception likewise means
			// no previous page.
			newPage = page.getPrevPage();
		} catch (Exception e) {
			// 例外が起きる時は、前ページは無い
		}
		if (newPage == null) {
			return false;

		} else {
			DiarypageImageView newView = new DiarypageImageView(this);
			newView.setDiarypage(newPage);
			newView.setEditActivity(this, null);

			((ViewGroup) mainView.getParent()).addView(newView);

			mainView.startAnimation(closeExit);
			newView.startAnimation(closeEnter);

			mainView.setFinishFlag();

			mainView = newView;

			page = newPage;

			createMediaOnNewPage(true);

			System.gc();

			showSubHeader();

			return true;
		}
	}

	/**
	 * 現在のページを削除
	 *
	 * ユーザーに確認後に削除する
	 */
	private void deletePage() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.sDialogTitleConfirm)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.sDialogDeletePageConfirm)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int which) {
							// The current page is captured first because nextPage and prevPage
							// replace the page field. The next page is preferred, then the
							// previous one; with neither the activity finishes. The captured
							// page's data is removed after navigation in every case.
							final Diarypage removePage = page;
							if (nextPage() == false) {
								if (prevPage() == false) {
									// 最後のページを削除した場合の処理
									Toast.makeText(getApplication(),
											R.string.sNoMorePages,
											Toast.LENGTH_SHORT).show();
									finish();
								}
							}
							removePage.removeData();
						}})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/**
	 * Bluetoothから(だけ)Intentが戻ってくるっぽい
	 *
	 * @param requestCode リクエストコード
	 * @param resultCode リザルトコード
	 * @param data data
	 * @see Activity#onActivityResult(int, int, Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//Bluetoothがデータを返して帰ってきた
		bluetoothExchanger.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * サブヘッダの表示から終了まで
	 *
	 * サブヘッダを表示し、一定時間後に閉じるタスクを予約する
	 */
	private void showSubHeader() {
		// Cancels any pending close, so each call keeps the header open for a full 3000 ms from
		// the latest call.
		mHandler.removeCallbacks(mSubHeaderCloseTask);

		// （送信者を表示）
		TextView nameView = (TextView)findViewById(R.id.name);
		nameView.setText(page.getLastModifierName());

		Date modified = page.getLastModified();
		// The date format string from resources is applied to the last modified Date through
		// String.format.
		String modifiedStr = String.format(
				getString(R.string.sDefaultDateTimeFormat),
				modified).toString();
		TextView dateView = (TextView)findViewById(R.id.receiveDate);
		dateView.setText(modifiedStr);

		if (page.getLocation() != null) {
			findViewById(R.id.btn_location).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.btn_location).setVisibility(View.GONE);
		}

		// When the body sits at the top of its parent, top 0 or less, the main header is used;
		// otherwise the separate sub header.
		int top = findViewById(R.id.body).getTop();

		if (top <= 0) {
			subHeader = findViewById(R.id.header);
		} else {
			subHeader = findViewById(R.id.sub_header);
		}

		// Fades in only when hidden, so a header already showing is not restarted.
		if (subHeader.getVisibility() != View.VISIBLE) {
			subHeader.setVisibility(View.VISIBLE);
			subHeader.startAnimation(fadeInAnimation);
		}

		mHandler.postDelayed(mSubHeaderCloseTask, TIMEOUT_FOR_SUB_HEADER_CLOSE);
	}

	/**
	 * サブヘッダー消去
	 */
	private Runnable mSubHeaderCloseTask = new Runnable() {
		public void run() {
			// Hiding waits for the fade-out's duration before setting GONE, so the animation plays
			// before the view disappears.
			subHeader.startAnimation(fadeOutAnimation);

			(new Handler()).postDelayed(new Runnable() {
				public void run() {
					subHeader.setVisibility(View.GONE);
				}
			}, fadeOutAnimation.getDuration());
		}
	};

	/**
	 * 詳細なページのImageView
	 */
	private class DiarypageImageView extends ImageView {
		private GestureDetector gestureScanner;
		/**
		 * Set once this view has been replaced; onAnimationEnd then detaches it from its parent.
		 */
		private boolean finishFlg = false;
		private Context context;

		DiarypageImageView(Context context) {
			super(context);
			this.context = context;
		}
		DiarypageImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.context = context;
		}
		DiarypageImageView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			this.context = context;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Height follows width at 640/480, a 3:4 portrait box that ignores the height spec;
			// width 480 gives 640 and width 720 gives 960.
			int height = width * 640 / 480;

			setMeasuredDimension(width, height);
		}

		void setDiarypage(Diarypage page) {
			try {
				// A missing thumbnail shows the error drawable; running out of memory while
				// decoding finishes the whole activity with a toast.
				Bitmap bitmap = Utils.loadBitmap(page.getThumbnailFile(), true);
				setImageBitmap(bitmap);

			} catch (FileNotFoundException e) {
				setImageResource(R.drawable.error);

			} catch (OutOfMemoryError e) {
				finish();
				Toast.makeText(context,
						R.string.sErrorOutofMemory,
						Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * The second argument is unused; only the gesture listener matters, and touches reach it
		 * through onTouchEvent.
		 */
		public void setEditActivity(GestureDetector.OnGestureListener gesture, Object edit) {

			gestureScanner = new GestureDetector(context, gesture);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Without a detector the view consumes no touches.
			return gestureScanner != null ? gestureScanner.onTouchEvent(event) : false;
		}

		public void destroy() {
			setImageDrawable(null);
		}

		public void setFinishFlag() {
			finishFlg = true;
		}

		@Override
		protected void onAnimationEnd() {
			super.onAnimationEnd();
			// Removal is posted rather than done inside the animation callback; it releases the
			// bitmap, hides the view and detaches it from its parent.
			if (finishFlg) {
				(new Handler()).post(new Runnable() {
					public void run() {
						destroy();
						setVisibility(View.GONE);
						((ViewGroup)getParent()).removeView(DiarypageImageView.this);
					}
				});
			}
		}
	};

	/** ===
	 * Bluetoothクローズリスナー
	 *
	 * この処理は、送信が正常に終わっても、接続そのものが失敗した場合でも、
	 * 裏側の処理が終了した時に呼ばれます。
	 * これにより二重Bluetooth送信を防ぎます
	 */
	BluetoothExchanger.OnCloseListner bluetoothCloseListner = new BluetoothExchanger.OnCloseListner() {
		public void onClose() {
			isSendPressed = false;
		}
	};

	/** タイマー管理用メッセージキュー */
	private Handler mHandler = new Handler();

	/** タイマー管理用タスクの待ち時間 ＜ミリ秒＞ */
	private final static int TIMEOUT_FOR_SUB_HEADER_CLOSE = 3000;

	/** Bluetooth機能 */
	private BluetoothExchanger bluetoothExchanger;

	/** 電子書籍データ */
	private Diarybook.List booklist;

	/** このActivityでメインに表示するページ */
	private Diarypage page;

	/** そのページの画像エリアのVIEW */
	private DiarypageImageView mainView;

	/** サブヘッダー */
	View subHeader;

	/** 次のページを開くイベント */
	private Animation openEnter;
	/** 現在のページを閉じるイベント */
	private Animation openExit;
	/** 前のページを開くイベント */
	private Animation closeEnter;
	/** 現在のページを閉じるイベント */
	private Animation closeExit;

	/** サブヘッダーを隠すイベント */
	private Animation fadeOutAnimation;
	/** サブヘッダーを表示するイベント */
	private Animation fadeInAnimation;

	/** イメージを保存した時の保存先ファイル */
	private File lastSaveImageFile;

	/** 音アイコン */
	private ImageView icon_music;

	/** ページに付随する音・音楽 */
	private PageMediaControllar mc = null;

	/**
	 * Non-null only while a location is awaited; onStop, the cancel listener and the location
	 * update itself clear it.
	 */
	private LocationListener locationListener = null;

	/**
	 * アクティビティ開始時
	 *
	 * @see AnalyzeUtil
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Both start and restart report to AnalyzeUtil, so coming back from another screen also
		// counts as a start.
		AnalyzeUtil.reportActivityStart(this);
	}

	/**
	 * アクティビティ再開時
	 *
	 * @see AnalyzeUtil
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		AnalyzeUtil.reportActivityStart(this);
	}

	public boolean onDown(MotionEvent e) {
		//何も起こさない。サブヘッダー出すだけ
		showSubHeader();
		// Returning true from onDown lets the GestureDetector keep following the gesture so
		// onFling can fire; any touch also shows the header again.
		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		boolean rtData = true;
		// A fling faster than 200 pixels per second to the right shows the previous page, one to
		// the left the next page; velocityX -350 runs nextPage, while 150 changes nothing and
		// returns false.
		if (velocityX > 200) {
			if (prevPage() == false) {
				Toast.makeText(this,
						R.string.sWarningFirstPage, Toast.LENGTH_SHORT).show();
			}
		} else if (velocityX < (-200)) {
			if (nextPage() == false) {
				Toast.makeText(this,
						R.string.sWarningLastPage, Toast.LENGTH_SHORT).show();
			}
		} else {
			rtData = false;
		}
		return rtData;
	}

	public void onLongPress(MotionEvent e) {
		// このジェスチャーは使わない
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		// このジェスチャーは使わない
		return false;
	}

	public void onShowPress(MotionEvent e) {
		// このジェスチャーは使わない
	}

	public boolean onSingleTapUp(MotionEvent e) {
		// このジェスチャーは使わない
		return false;
	}

	private void createMediaOnNewPage(boolean autostart) {
		// Any loaded sound is removed first so a page without sound does not keep the previous
		// page's; autoplay also needs the sound preference, which defaults to off.
		if (mc.hasMedia()) mc.removeMedia();
		if (page.hasSound()) {
			mc.setMedia(page.getSoundUri());
			if (autostart && PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getBoolean(getString(R.string.sPreferenceKeySound), false)) {
				mc.playAndStopSound();
			}
		}
	}

	private void saveImage(boolean isPng) {
		// A null result from savePageAsImage means failure; on success the file stays in
		// lastSaveImageFile for the save dialog and the saved state.
		lastSaveImageFile = page.savePageAsImage(this, isPng);
		if (lastSaveImageFile == null) {
			Toast.makeText(getApplication(),
					R.string.sSaveImageFail,
					Toast.LENGTH_SHORT).show();
		}else {
			showDialog(DIALOG_SAVE_IMAGE);
		}
	}
}
