/*
 * Startup screen that, on a background thread, clears work files, sets up fonts, waits for the
 * licence agreement, and opens the database. On success it copies in a sample page once and then
 * launches the diary book list on the UI thread. If the database fails, it shows an error dialog
 * that exits the app. The thread is held in a static field shared by all instances, so a new
 * instance or a restart intent starts one only when none is running. waitFlg and endFlg are
 * volatile because the UI thread writes them while the startup thread reads them.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import jp.co.alnevo.debug.Dbg;

public class StartupActivity extends Activity implements Runnable, Constants {

	/**
	 * An intent carrying this extra as true asks for the startup thread to run again, instead of
	 * opening the intent's file.
	 */
	private static final String EXTRA_DB_RESTART = "DB_RESTART";

	private static final int DIALOG_AGREEMENT = 1;
	private static final int DIALOG_DATABASE_FAILURE = 2;

	CoDiaryApplication app;

	/**
	 * Set while the agreement dialog is open. Only the dialog's agree button clears it.
	 */
	protected volatile boolean waitFlg;
	/**
	 * Set by the Back key so startNextActivity skips launching the list screen.
	 */
	protected volatile boolean endFlg;
	/**
	 * Cleared at every exit of run(), which lets a later startThread or restart intent create a
	 * new thread.
	 */
	protected static Thread thread = null;

	Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Dbg.trace("OnCreate");

		waitFlg = false;
		endFlg = false;
		handler = new Handler();

		app = ((CoDiaryApplication) getApplication());

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.startup);

		startThread();
	}

	/**
	 * Runs only Activity.onCreate, without the layout, flags or startup thread.
	 */
	protected void onCreateOnly(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void startThread() {
		// The startup thread polls this flag and stays blocked until the user agrees, so it is set
		// before the thread starts.
		if (isNotAgreed()) {
			waitFlg = true;
			showDialog(DIALOG_AGREEMENT);
		}

		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	// 外部アプリからの呼び出し時に、ファイルへのURIを/sdcard領域以外のものに対処する。
	protected Uri getIntentData(Uri intentData) {
		// Copies the content behind the URI into the cache file "intentFileCache" and returns a
		// file URI for it, so the list screen gets a local path. Every call overwrites the same
		// file.
		Uri file = null;
		if (intentData != null) {
			// 一時ファイルをキャッシュ領域に作る。
			File fw = new File(app.getCacheDir(), "intentFileCache");

			InputStream is = null;
			FileOutputStream fis = null;
			try {
				is = getContentResolver().openInputStream(intentData);
				fis = new FileOutputStream(fw);
				byte[] temp = new byte[4096];
				int len;
				while ((len = is.read(temp)) >= 0) {
					fis.write(temp, 0, len);
				}
				// Set only after the whole stream was copied. A read failure leaves it null and
				// the exception is dropped.
				file = Uri.fromFile(fw);
			} catch (IOException e1) {
			} finally {
				try {
					if (is != null) {
						is.close();
					}
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					// A failure while closing also yields null, even after a full copy.
					file = null;
				}
			}
		}
		return file;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Dbg.trace();
		// Without the restart flag, the new intent's data is copied and forwarded to the list
		// screen right away, without running the startup thread.
		if (intent.getBooleanExtra(EXTRA_DB_RESTART, false)) {
			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			}
		} else {
			Uri file = getIntentData(intent.getData());
			ListDiarybookActivity.startNewActivity(this, file);
			releaseResource();
		}
	}

	/**
	 * Empty hook called after the list screen is started.
	 */
	protected void releaseResource() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Stops the pending launch if the startup thread is still working.
			endFlg = true;
			finish();
			return true;
		}

		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder adb;
		AlertDialog alertdialog;
		switch (id) {
		case DIALOG_AGREEMENT:

			adb = new AlertDialog.Builder(this);
			adb.setPositiveButton(R.string.agree,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Stores the agreement first, so later launches skip the dialog, then
							// releases the waiting thread.
							app.putPreference("PrefKey_Agreed", true);
							waitFlg = false;
						}
					});
			adb.setNegativeButton(R.string.disagree,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							app.finish();
						}
					});
			// Not cancelable, so the waiting thread ends only through the agree button or the app
			// finishing.
			adb.setCancelable(false);

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View agregementView = inflater.inflate(R.layout.dialog_agreement,
					null);
			adb.setView(agregementView);
			alertdialog = adb.create();
			dialog = alertdialog;
			break;
		case DIALOG_DATABASE_FAILURE:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.stat_sys_warning)
					.setMessage(R.string.sErrorDatabases)
					.setPositiveButton(R.string.sFinish,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									app.finish();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							app.finish();
						}
					}).create();
			break;
		}

		return dialog;
	}

	protected boolean isNotAgreed() {
		return !app.getBooleanPreference("PrefKey_Agreed", false);
	}

	/**
	 * 起動処理スレッドの本体
	 */
	public void run() { // startThreadにコールされます。
		Dbg.trace();

		// Work files are cleared and fonts set up before the wait, so this work overlaps the
		// agreement dialog.
		TolotManager tm = new TolotManager(this);
		tm.deleteWorkFiles();

		app.setupLocalFont();

		// Polls every 100 ms. An interrupt ends the thread without starting the next screen.
		while (waitFlg == true) { // 同意されるまで待つ
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				thread = null;
				return;
			}
		}

		Dbg.trace();
		startNextActivity();

		thread = null;
	}

	void startNextActivity() {
		// データベースを使えるようにする
		Databases db = app.initDatabase(this);

		// initDatabase returning null is treated as failure and leads to the error dialog.
		if (db != null) { // データベースインスタンス生成が成功したときは次の画面に移行する
			copySamplePage(db, app);

			if ((db != null) && (endFlg == false)) {
				// UI操作部分なのでHandlerを使用
				handler.post(new Runnable() {
					public void run() {
						Uri file = getIntent().getData();
						file = getIntentData(file);
						ListDiarybookActivity.startNewActivity(
								StartupActivity.this, file);
						releaseResource();
					}
				});
			}
		} else { // データベースインスタンス生成に失敗したときはエラー画面に移行する

			// UI操作部分なのでUIスレッドで実行
			runOnUiThread(new Runnable() {
				public void run() {
					// エラーダイアログ表示
					showDialog(DIALOG_DATABASE_FAILURE);
				}
			});
		}
	}

	private void copySamplePage(Databases db, CoDiaryApplication app) {
		// Fixed id of the bundled sample page. Its data directory is created even if the page is
		// not imported.
		final String SamplePageGlobalId = "0000000000000000_0000000000000000_0000000000000000__20000001";
		File ddir = Diarypage.getDiarypageDatadir(app, SamplePageGlobalId, true);
		// Extraction happens only when checkDiarypage is true and diarypage.xml is missing, so an
		// already extracted sample is not unpacked again.
		if (db.checkDiarypage(SamplePageGlobalId)) { // 0000_20000001が未作成なら
			File xml = new File(ddir, "diarypage.xml");
			boolean exists = (xml.exists());
			try {
				if (!exists) {
					Diarybook.List diarybooks = new Diarybook.List(app);
					Locale locale = Locale.getDefault();
					// Locale.JAPAN is ja_JP and Locale.JAPANESE is plain ja. Any other locale,
					// such as ja_JP with a variant, gets the English sample.
					if (Locale.JAPAN.equals(locale)
							|| Locale.JAPANESE.equals(locale)) {
						Diarypage.extractZipFile(
								app,
								Uri.parse("content://" + app.getPackageName()
										+ "/sampledata.scb"), ddir);
					} else {
						Diarypage.extractZipFile(
								app,
								Uri.parse("content://" + app.getPackageName()
										+ "/sampledata-en.scb"), ddir);
					}
					// SCB展開したあとに、
					// XMLファイルからデータベースにデータを登録する。

					// xmlファイルから日記帳情報を取得＝日記帳オブジェクトを作成
					Diarybook diarybook = Diarypage.readDiarybookData(
							diarybooks, new FileInputStream(new File(ddir,
									"diarybook.xml")));
					// xmlファイルからページ情報を取得＝ページオブジェクトを作成
					Diarypage diarypage = Diarypage.readDiarypageData(
							diarybooks, new FileInputStream(new File(ddir,
									"diarypage.xml")), false);
					// DBに登録
					diarybook.updateDiarybookForImport();
					diarypage.updateDiarypage();
				}
			} catch (Exception e) {

			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Consumes every Back key-down event before normal dispatch, so Back does not act on this
		// screen.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
