/*
 * Prepares diary pages for hand-off to the ToLot app. ready() renders the chosen pages to PNG
 * files on a single worker thread while a progress dialog shows, then pads each file onto a
 * 768x1024 white stage. getIntent() then packs XML for the book info, the book, each page and the
 * page order into intent extras. The worker reports back on the UI thread through
 * TolotManagerListener and sets mReady only on success, which getIntent() requires. onPause()
 * cancels a running job through the dialog's cancel listener, and onDestroy() stops the executor.
 */
package jp.co.velbemex.android.scrapbook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.alnevo.debug.Dbg;

/**
 * ToLotアプリを使用する機能を提供します。
 * ToLotアプリが使用可能かどうかの判定、データを渡すIntentの生成などをします。
 */
public class TolotManager {

	/**
	 * Action string used both to check that a handler exists and to build the launch intent; the
	 * constants below are written verbatim into the info and book XML.
	 */
	private static final String ACTION_TOLOT = "com.tolot.android.action.CREATE_NEW_BOOK";
	private static final String VERSION = "1.0";
	private static final String DEV_CODE = "YOUR_DEV_CODE";
	private static final String DEV_NAME = "サンプル開発元";
	private static final String APP_CODE = "YOUR_APP_CODE";
	private static final String APP_NAME = "みんなでスクラップブッキング";
	private static final String DEFAULT_THEME = "1025";
	/**
	 * Used for dialogs, strings, UI-thread posting and rendering; the worker thread also reaches
	 * it.
	 */
	private Activity mActivity;
	
	/**
	 * The most recent job; run() compares itself against this to tell whether it was replaced.
	 */
	private ImageCreateTask mTask;
	private File WORK_DIR;
	/**
	 * Written only on the UI thread, after a successful run, and reset by initialize();
	 * getIntent() throws while it is false.
	 */
	private boolean mReady;
	private Diarybook mDiarybook;
	/**
	 * Replaced on each ready() call, so one manager runs at most one fresh job per executor.
	 */
	private ExecutorService mExecutor;
	/**
	 * A CopyOnWriteArrayList, because the worker appends files while the UI thread may iterate it
	 * in getIntent(); iteration works on a snapshot.
	 */
	private List<File> mTargetFileList;

	/**
	 * Both the index-building ready() and makeTargetImages fetch pages with this same order, so an
	 * index means the same page in both places.
	 */
	public static final String PAGES_ORDER = "last_date asc";
	//画像加工用定数
	private static final int STAGE_WIDTH = 768;
	private static final int STAGE_HEIGHT = 1024;
	private static final int MARGIN = 16;

	/**
	 * コンストラクタ 
	 * @param activity 呼び出し元Activity
	 * @throws IllegalArgumentException 引数が不正な場合
	 */
	public TolotManager(Activity activity)  {
		
		if (activity == null) {
			throw new IllegalArgumentException("activityがnull");
		}
		// Prefers the application's storage path; the fallback below is created with mkdirs so
		// later writes have a directory.
		WORK_DIR = ((CoDiaryApplication) activity.getApplication()).getLocalStragePath("tolot");
		// When the storage path is null, a folder in the app's internal files directory is used.
		if (WORK_DIR == null) {
			WORK_DIR = new File(activity.getFilesDir(), "tolot");
			WORK_DIR.mkdirs();
		}
		mActivity = activity;
	}

	/**
	 * ToLotアプリが利用可能か判定します。 
	 * @return true:利用可能　false:利用不可能
	 */
	public boolean existApp() {
		PackageManager manager = mActivity.getPackageManager();
		Intent intent = new Intent(ACTION_TOLOT);
		// MATCH_DEFAULT_ONLY limits results to activities that can receive an implicit intent,
		// which is how getIntent() launches the app.
		List<ResolveInfo> result = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return result.size() > 0;
	}

	/**
	 * 準備処理を開始します。完了するとlistenerのonCompleteが呼びだされます 。
	 * @param book 準備処理の対象のダイアリーブック。nullは禁止
	 * @param listener 準備完了通知を受け取るリスナー。nullは禁止。
	 * @throws IllegalArgumentException 引数が不正な場合
	 */
	public void ready(Diarybook book, final TolotManagerListener listener) {

		if (book == null) {
			throw new IllegalArgumentException("bookがnull");
		}
		if (listener == null) {
			throw new IllegalArgumentException("listenerがnull");
		}
		// The limit of -1 requests every page; the loop turns the result into its positions 0..n-1
		// so all pages are selected.
		ArrayList<Diarypage> dPageList = book.getDiarypages(PAGES_ORDER, -1/*無制限*/);
		List<Integer> list = new ArrayList<Integer>();
		for(Diarypage dp: dPageList) {
			list.add(dPageList.indexOf(dp));
		}
		ready(book, list, listener);
	}

	/**
	 * 準備処理を開始します。完了するとlistenerのonCompleteが呼びだされます 。
	 * @param book 準備処理の対象のダイアリーブック。nullは禁止
	 * @param selectedPagesList 処理対象のダイアリーページを指定します。
	 * exportの際に選択されたページを指定して下さい。
	 * @param listener 準備完了通知を受け取るリスナー。nullは禁止。
	 * @throws IllegalArgumentException 引数が不正な場合
	 */
	public void ready(Diarybook book, List<Integer> selectedPagesList, final TolotManagerListener listener) {

		if (book == null) {
			throw new IllegalArgumentException("bookがnull");
		}
		if (selectedPagesList == null) {
			throw new IllegalArgumentException("selectedPagesListがnull");
		}
		if (listener == null) {
			throw new IllegalArgumentException("listenerがnull");
		}
		// Kept for the worker and the XML builder, so a later ready() call changes the book both
		// of them use.
		mDiarybook = book;
		// Stops any previous job before starting a new one, and clears mReady so a stale result
		// cannot be used.
		initialize();
		Dialog progress = getProgressDialog();
		// When the activity is finishing, no task is submitted, so the listener is never called.
		if (!mActivity.isFinishing()) {
			progress.show();
			//ページリストをコピー
			List<Integer> copyList = new ArrayList<Integer>(selectedPagesList);
			mTask = new ImageCreateTask(listener, copyList, progress);
			mExecutor.execute(mTask);
		}

	}

	/**
	 * ToLotアプリを起動するIntentを取得します。
	 * 事前処理が完了している必要があります。
	 * @return ToLotアプリを起動するIntent
	 * @throws IllegalStateException 事前処理が完了していないのにこのメソッドが呼ばれた場合
	 */
	public Intent getIntent() {

		if (!mReady) {
			throw new IllegalStateException("このメソッドを呼ぶ前にready()を呼ぶ必要があります。");
		}
		Intent intent = new Intent(ACTION_TOLOT);
		// The intent carries only string extras; the page XML points at file paths inside
		// WORK_DIR.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TolotXMLGenerator generator = new TolotXMLGenerator();
		generator.setupXmlTo(intent);
		return intent;
	}

	/**
	 * onPause時に必ずこのメソッドを呼び出すこと
	 */
	public void onPause() {
		// abort() cancels the dialog, which fires its cancel listener and interrupts the worker.
		if (mTask != null) {
			mTask.abort();
		}
	}

	/**
	 * onDestroy時に必ずこのメソッドを呼び出すこと
	 */
	public void onDestroy() {
		if (mExecutor != null) {
			mExecutor.shutdownNow();
		}
	}

	/**
	 * 本クラスの作業ファイルを削除します
	 */
	public void deleteWorkFiles() {

		// Deletes only the entries directly inside WORK_DIR; the directory itself stays.
		if (WORK_DIR.exists()) {
			for(File file: WORK_DIR.listFiles()) {
				file.delete();
			}
		}
	}

	private void initialize() {

		if (mExecutor != null) {
			mExecutor.shutdownNow();
		}
		if (mTask != null) {
			mTask.abort();
		}
		mReady = false;
		mExecutor = Executors.newSingleThreadExecutor();
		// A new list per run, which the next ImageCreateTask captures through mmTargetFileList.
		mTargetFileList = new CopyOnWriteArrayList<File>();
	}

	private Dialog getProgressDialog() {

		// Captured now so the listener stops this run's executor, not whatever mExecutor holds
		// later.
		final ExecutorService executor = mExecutor;
		ProgressDialog progress = new ProgressDialog(mActivity);
		progress.setOwnerActivity(mActivity);
		progress.setTitle(mActivity.getString(R.string.tolot_progress_title));
		progress.setMessage(mActivity.getString(R.string.tolot_progress_message));
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				// Cancelling by the back key or by abort() stops this run's worker the same way,
				// even after a later run has replaced mExecutor.
				executor.shutdownNow();
			}
		});
		return progress;
	}

	private void debug(Intent intent) {

		Bundle extras = intent.getExtras();
		for (String key : extras.keySet()) {
			Log.d("TAG", key + ":\n" + extras.get(key));
		}
	}

	private class ImageCreateTask implements Runnable {

		private TolotManagerListener mmListener;
		private List<Integer> mmSelectedPagesList;
		private Dialog mmProgress;
		/**
		 * Initialized when the task is constructed, which is after initialize() has made the new
		 * list.
		 */
		private List<File> mmTargetFileList = mTargetFileList;

		public ImageCreateTask(TolotManagerListener listener, List<Integer> selectedPagesList, Dialog progress) {

			mmListener = listener;
			mmSelectedPagesList = selectedPagesList;
			mmProgress = progress;
		}

		@Override
		public void run() {

			boolean success;
			try {
				// Any exception other than the three caught below escapes run() and skips the UI
				// callback.
				makeTargetFiles(mmSelectedPagesList);
				success = true;

			} catch (OutOfMemoryError e) {
				Dbg.trace(e.toString());
				// Toasts must be shown on the UI thread, and this catch runs on the worker.
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						Toast.makeText(mActivity, R.string.tolot_err_low_memory, Toast.LENGTH_SHORT).show();
					}
				});
				success = false;

			} catch (InterruptedException e) {
				Dbg.trace(e.toString());
				success = false;
				
			} catch (IOException e) {
				Dbg.trace(e.toString());
				success = false;
			}
			final boolean result = success;

			// The listener and mReady are handled on the UI thread, so the listener never runs on
			// the worker.
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// Dismissing a dialog whose activity is finishing is skipped.
					if (!mActivity.isFinishing()) {
						mmProgress.dismiss();
					}
					if (result) {
						mReady = true;
					}
					mmListener.onComplete(result);
				}
			});
			// This runs on the worker thread and may finish before the posted UI callback runs.
			// A run replaced by a later one leaves the folder to that run.
			if (!result && mTask == this) {
				deleteWorkFiles();
			}
		}

		/**
		 * Runs on the UI thread; cancel() triggers the listener set in getProgressDialog.
		 */
		public void abort() {

			if (mmProgress != null) {
				mmProgress.cancel();
			}
		}

		/**
		 * Files are rendered first and then padded, so padding only touches files this run has
		 * already written.
		 */
		private void makeTargetFiles(List<Integer> selectedPagesList) throws OutOfMemoryError, IOException, InterruptedException {

			makeTargetImages(selectedPagesList);
			addMarginToTargetImages();
		}

		private void makeTargetImages(List<Integer> selectedPagesList) throws IOException, OutOfMemoryError, InterruptedException {
			
			// The list is fetched again here, so each selected index must be within this fresh
			// list or get() throws.
			List<Diarypage> pageList = mDiarybook.getDiarypages(PAGES_ORDER, -1/*無制限*/);
			for(Integer i : selectedPagesList) {
				// shutdownNow interrupts the worker, and this check turns that into a failed run
				// between pages.
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException();
				}
				Diarypage dp = pageList.get(i);
				// Named by the page's global id, so the same page overwrites its file from an
				// earlier run.
				File file = new File(WORK_DIR, dp.getGlobalId() + ".png");
				dp.savePageAsImage(mActivity, file, true /* トリミング */);
				mmTargetFileList.add(file);
			}
		}

		private void addMarginToTargetImages() throws InterruptedException {

			for (File file : mmTargetFileList) {
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException();
				}
				Bitmap output = Bitmap.createBitmap(STAGE_WIDTH, STAGE_HEIGHT, Bitmap.Config.ARGB_8888);
				// A file that fails to decode is left unpadded but stays in the list and in the
				// XML.
				Bitmap tmpBitmap = BitmapFactory.decodeFile(file.getPath());
				if (tmpBitmap != null) {
					// A mutable ARGB_8888 copy is drawn from, and the decoded bitmap is freed
					// right away to limit memory.
					Bitmap srcBitmap = tmpBitmap.copy(Bitmap.Config.ARGB_8888, true);
					tmpBitmap.recycle();
					Matrix matrix = new Matrix();
					
					//中央に配置するための値
					int x = (output.getWidth() / 2) - (srcBitmap.getWidth() / 2);
					int y = (output.getHeight() / 2) - (srcBitmap.getHeight() / 2);
					// Offsets centre the image on the stage using integer halves; a 600x800 image
					// gives x=384-300=84 and y=512-400=112. A larger image gets negative offsets
					// and is cropped at the edges.
					matrix.setTranslate(x, y);
					Canvas canvas = new Canvas(output);
					// White fills the area around the centred image, which forms the margin.
					canvas.drawColor(Color.WHITE);
					canvas.drawBitmap(srcBitmap, matrix, new Paint());
					OutputStream os = null;
					try {
						// Overwrites the source file in place with the padded image.
						os = new FileOutputStream(file);
						output.compress(Bitmap.CompressFormat.PNG, 100, os);

					} catch (FileNotFoundException e) {
						// A write failure is only logged, so the run still counts as a success.
						Dbg.trace(e.toString());
						
					} finally {
						output.recycle();
						srcBitmap.recycle();
						if (os != null) {
							try {
								os.close();
							} catch (IOException e) {
								//処理なし
							}
						}
					}
					
				}
			}
		}

		/**
		 * Clips to the centred image bounds, inset by MARGIN on every side; a 600x800 image on a
		 * 768x1024 canvas gives the rect (100,128)-(668,896).
		 */
		private void clipOutline(Canvas canvas, Bitmap bitmap) {
			//TODO もっとスマートな実装が発見できたら対応すること
			int imageHalfWidth = bitmap.getWidth() / 2;
			int imageHalfHeight = bitmap.getHeight() / 2;
			int canvasHalfWidth = canvas.getWidth() / 2;
			int canvasHalfHeight = canvas.getHeight() / 2;

			int l = canvasHalfWidth - imageHalfWidth + MARGIN;
			int t = canvasHalfHeight - imageHalfHeight + MARGIN;
			int r = canvasHalfWidth + imageHalfWidth - MARGIN;
			int b = canvasHalfHeight + imageHalfHeight - MARGIN;
			Rect rect = new Rect(l, t, r, b);
			canvas.clipRect(rect);
		}

	}

	private class TolotXMLGenerator {

		/**
		 * The four parts are put as extras named info, book, page0..pageN-1 and content.
		 */
		public Intent setupXmlTo(Intent target) {

			setupInfoXml(target);
			setupBookXml(target);
			setupXHtml(target);
			setupContentXml(target);
			return target;
		}

		private void setupInfoXml(Intent target) {
			
			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version='1.0' encoding='UTF-8'?>")
				.append("<info>")
				.append("<version>").append(VERSION).append("</version>")
				.append("<devCode>").append(DEV_CODE).append("</devCode>")
				.append("<devName>").append(DEV_NAME).append("</devName>")
				.append("<appCode>").append(APP_CODE).append("</appCode>")
				.append("<appName>").append(APP_NAME).append("</appName>")
				.append("</info>");
			String string = sb.toString();
			target.putExtra("info", string);
		}

		@SuppressLint("SimpleDateFormat")
		private void setupBookXml(Intent target) {

			// A null title stays null and is appended as the text "null".
			String title = mDiarybook.getTitle();
			//XMLとして壊れないようにエスケープする
			if (title != null) {
				title = TextUtils.htmlEncode(title);
			}
			String subTitle = "";
			String author = "";
			String description = new StringBuilder()
				.append(mActivity.getString(R.string.tolot_book_description))
				.append(mActivity.getString(R.string.tolot_app_url))
				.toString();
			// Formats the current date in year/month/day order with slashes.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			String createDate = sdf.format(new Date());
			String theme = DEFAULT_THEME;
			
			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version='1.0' encoding='UTF-8' ?>")
				.append("<book>")
				.append("<title>").append(title).append("</title>")
				.append("<subTitle>").append(subTitle).append("</subTitle>")
				.append("<author>").append(author).append("</author>")
				.append("<description>").append(description).append("</description>")
				.append("<createDate>").append(createDate).append("</createDate>")
				.append("<themeCode>").append(theme).append("</themeCode>")
				.append("</book>");
			String string = sb.toString();
			target.putExtra("book", string);
		}

		/**
		 * Page keys follow the order of mTargetFileList, which is the order of the selected
		 * indices.
		 */
		private void setupXHtml(Intent target) {
			
			int i = 0;
			for(File file : mTargetFileList) {
				StringBuilder sb = new StringBuilder();
				sb.append("<?xml version='1.0' encoding='utf-8' standalone='no'?>")
					.append("<!DOCTYPE html>")
					.append("<html>")
					.append("<head></head>")
					.append("<body class='tolot' data-page-type='page' data-item-lock='false'>")
					.append("<article class='tolot' data-tag-type='item' data-item-type='image'>")
					.append("<img src='").append(file.getPath()).append("' />")
					.append("</article>")
					.append("</body>")
					.append("</html>");
				String page = sb.toString();
				String key = "page" + i;
				target.putExtra(key, page);
				i++;
			}
		}
		
		private void setupContentXml(Intent target) {
			
			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>")
				.append("<package xmlns='http://www.idpf.org/2007/opf' prefix='cc: http://creativecommons.org/ns# rendition: http://www.idpf.org/vocab/rendition/#' unique-identifier='BookId' version='2.0'>")
				.append("<spine toc='ncx'>");
			int i = 0;
			for(@SuppressWarnings("unused") File file : mTargetFileList) {
				// Each idref uses the same "page" + i name as the page extras, so both lists must
				// be walked in the same order.
				sb.append("<itemref idref='").append("page").append(i).append("'/>");
				i++;
			}
			sb.append("</spine>")
				.append("</package>");
			String content = sb.toString();
			target.putExtra("content", content);
		}

	}

	public interface TolotManagerListener {

		/**
		 * Called on the UI thread; a result of true means getIntent() can now be called.
		 */
		public void onComplete(boolean result);
	}
}
