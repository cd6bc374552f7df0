/*
 * Searches diary pages and lists the matches, with the search criteria held in this activity's
 * fields. startNewActivity passes an optional diarybook id as an extra, which startSearch copies
 * into searchDiarybookId before it opens the search dialog. onCreateDialog builds that dialog
 * once, and onPrepareDialog loads the current fields into it each time it is shown. The positive
 * button's onClick reads the widgets back into the fields and calls searchStart. searchStart
 * queries on a worker thread and posts the cursor to the list adapter through the handler, and the
 * same criteria are saved and restored so the search can be repeated after a stop or recreation.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;

import jp.co.alnevo.SpinnerCancelable;

/**
 * 日記検索結果を表示するActivity.
 * 検索条件を入力するダイアログを表示して、
 * 結果をリスト表示させる。
 */
public class SearchDiarypageActivity extends ListActivity implements Constants, DialogInterface.OnClickListener{
	/**
	 * Shows the result rows; searchStart swaps a new cursor in, and onStop clears it.
	 */
	private DiarypageAdapter listAdapter;
	/**
	 * Created on the main thread in onCreate; searchStart's worker thread posts its result through
	 * it, so the adapter and views are only touched on the UI thread.
	 */
	private Handler handler;
	/**
	 * Created lazily on the first DIALOG_PROGRESS request and returned again on later requests.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Shared by the row adapter, which resolves each row's diarybook id through it, and by the
	 * diarybook spinner in the search dialog.
	 */
	private Diarybook.List diarybookList;

	private static final String BUNDLE_STRING = "bundle_string";
	private static final String BUNDLE_DIARYBOOKID = "bundle_diarybookid";
	private static final String BUNDLE_WRITERID = "bundle_writerid";
	private static final String BUNDLE_START = "bundle_start";
	private static final String BUNDLE_END = "bundle_end";
	/**
	 * Current search criteria passed to queryDiarypage. Text, book and writer are written by
	 * onClick, while the two dates are written directly by the date picker callbacks.
	 */
	private String searchString = "";
	private String searchDiarybookId = null;
	private String searchWriterId = null;
	private Date searchStart = null;
	private Date searchEnd = null;
	private static final int DIALOG_SEARCH = 1;
	private static final int DIALOG_PROGRESS = 2;
	private static final String BUNLDE_ENABLED = "bundle_enabled";
	private ArrayAdapter<Diarybook> bookSpinAdapter;
	private ArrayAdapter<Diarypage._history> creatorSpinAdapter;
	/**
	 * Kept as fields so onStop can cancel any drop-down dialogs that are still open.
	 */
	private SpinnerCancelable bookSpin = null;
	private SpinnerCancelable creatorSpin = null;
	/**
	 * Becomes true after the first confirmed search; onStart and onRestoreInstanceState use it to
	 * rerun that search.
	 */
	private boolean searchEnabled = false;
	private static final String KEY_DIARYBOOK_ID = "key_diarybook_id";
	private TextView noResults;
	private TextView resultCount;
	private TextView resultMessage;
	
	/**
	 * SearchDiarypageActivityを新しく起動する為のヘルパーメソッド.
	 * 渡されたDiarybookで絞り込んだ状態で検索画面を開きます。
	 * @param context コンテクスト
	 * @param book 絞り込むDiarybook。nullの場合は全て検索対象となる。
	 */
	public static void startNewActivity(Context context, Diarybook book){
		// A null book opens the screen with no diarybook preset.
		if(book != null){
			startNewActivity(context, book.getGlobalId());
		}else{
			startNewActivity(context);
		}
	}

	/**
	 * SearchDiarypageActivityを新しく起動する為のヘルパーメソッド.
	 * 渡されたDiarybookのGlobalIDで絞り込んだ状態で検索画面を開きます。
	 * @param context コンテクスト
	 * @param globalid 絞り込むDiarybook.
	 */
	public static void startNewActivity(Context context, String globalid){
		Intent i = new Intent(context, SearchDiarypageActivity.class);
		i.putExtra(KEY_DIARYBOOK_ID, globalid);
		context.startActivity(i);
	}

	/**
	 * SearchDiarypageActivityを新しく起動する為のヘルパーメソッド.
	 * 未設定の状態で検索画面を開きます。
	 * @param context コンテクスト
	 */
	public static void startNewActivity(Context context){
		// The cast selects the String overload; a bare null would match both the Diarybook and
		// String overloads.
		startNewActivity(context, (String)null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Window win = getWindow();
		// requestFeature has to be called before setContentView, or Android throws.
		win.requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.searchresult_list);

		final CoDiaryApplication app = (CoDiaryApplication)getApplication();
		// If the database cannot be initialised, the activity finishes without wiring any views.
		if(app.initDatabase(null) != null){
			handler = new Handler();

			setupList();

			final View search = findViewById(R.id.btn_search);
			search.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(DIALOG_SEARCH);														
				}
			});
			resultCount = (TextView)findViewById(R.id.result_count);
			resultMessage = (TextView)findViewById(R.id.result_message);
			noResults = (TextView)findViewById(R.id.no_result);

			// Starts in the empty state: the count and message are hidden and the no-results text
			// is shown.
			setResultCount(0);
			
			// The dialog opens automatically only on a fresh start; after recreation, the restored
			// criteria rerun the search instead.
			startSearch(getIntent(), savedInstanceState == null);
		}else{
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent replaces the diarybook filter and always reopens the dialog.
		startSearch(intent, true);
	}

	private void startSearch(Intent intent, boolean autoStart){
		// Reset first, so a missing or unreadable extra leaves the filter null; any exception from
		// reading it is swallowed.
		searchDiarybookId = null;
		try{
			searchDiarybookId = intent.getStringExtra(KEY_DIARYBOOK_ID);
		}catch(Exception e){
		}
		if(autoStart == true){
			showDialog(DIALOG_SEARCH);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// CursorAdapter.changeCursor closes the old cursor, so the results are dropped while
		// stopped; onStart queries again if a search was made.
		listAdapter.changeCursor(null);
		if(bookSpin != null){
			//Spinnerのダイアログを閉じる
			bookSpin.cancel();
		}
		if(creatorSpin != null){
			//Spinnerのダイアログを閉じる
			creatorSpin.cancel();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if( searchEnabled == true){	//一度検索したことがある場合は、その時と全く同じ検索を実行する
			searchStart();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the flag and every criterion, so onRestoreInstanceState can repeat the same query.
		outState.putBoolean(BUNLDE_ENABLED, searchEnabled);
		outState.putString(BUNDLE_STRING, searchString);
		outState.putString(BUNDLE_DIARYBOOKID, searchDiarybookId);
		outState.putString(BUNDLE_WRITERID, searchWriterId);
		outState.putSerializable(BUNDLE_START, searchStart);
		outState.putSerializable(BUNDLE_END, searchEnd);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Android calls this after onStart, so on recreation onStart still sees the default
		// searchEnabled=false, and the restored search runs from here.
		if(savedInstanceState != null){
			searchEnabled = savedInstanceState.getBoolean(BUNLDE_ENABLED);
			searchString = savedInstanceState.getString(BUNDLE_STRING);
			searchDiarybookId = savedInstanceState.getString(BUNDLE_DIARYBOOKID);
			searchWriterId = savedInstanceState.getString(BUNDLE_WRITERID);
			searchStart = (Date)savedInstanceState.getSerializable(BUNDLE_START);
			searchEnd = (Date)savedInstanceState.getSerializable(BUNDLE_END);
			if( searchEnabled == true){	//一度検索したことがある場合は、その時と全く同じ検索を実行する
				searchStart();
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	
	private void setupList(){
		CoDiaryApplication app = (CoDiaryApplication)getApplication();
		// The book list is loaded once per activity and is not reloaded by later searches.
		diarybookList = new Diarybook.List(app);
		
		listAdapter = new DiarypageAdapter(this, diarybookList);
		setListAdapter(listAdapter);		
	}

	/**
	 * Binds each result row. It reads the page id, diarybook id, writer name and formatted edit
	 * date from the cursor, and resolves the book through the shared list.
	 */
	private static class DiarypageAdapter extends CursorAdapter{
		private LayoutInflater inflater;
		private int column_globalid;
		private int column_diarybookid;
		private int column_writename;
		private int column_editdate;
		private Diarybook.List booklist;
		
		DiarypageAdapter(Context context, Diarybook.List booklist){
			super(context, null);
			
			this.booklist = booklist;
			inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public void changeCursor(Cursor cur) {
			super.changeCursor(cur);
			// Column indexes are cached only for a non-null cursor. getColumnIndexOrThrow throws
			// if the query lacks any of these four columns.
			if(cur != null){
				column_globalid = cur.getColumnIndexOrThrow("globalid");
				column_diarybookid = cur.getColumnIndexOrThrow("diarybookid");
				column_writename = cur.getColumnIndexOrThrow("writername");
				column_editdate = cur.getColumnIndexOrThrow("editdate_str");
			}
		}
		
		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			View view;
			view = inflater.inflate(R.layout.searchresult_row, null);
			
			return view;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String globalid = cursor.getString(column_globalid);
			Diarybook book = booklist.getDiarybook(cursor.getString(column_diarybookid));
			Diarypage page = new Diarypage(globalid, book);
			Bitmap thumb;
			// For a book with a password, the page thumbnail is not rendered. The book cover is
			// shown with the lock icon instead, and a missing cover file falls back to the default
			// cover.
			if(book.getPassword() != null){
				view.findViewById(R.id.diaryLock).setVisibility(View.VISIBLE);
				thumb = null;
				try{
					thumb = book.getCoverBitmap(context);
				}catch(FileNotFoundException fnfe){}
				if(thumb == null){
					thumb = Diarybook.getDefaultCoverBitmap(context);
				}
			}else{
				view.findViewById(R.id.diaryLock).setVisibility(View.INVISIBLE);
				// Unlocked pages render a 120 by 160 thumbnail.
				thumb = page.getPageThumbnail(120, 160);
			}
			ImageView img = (ImageView)view.findViewById(R.id.thumbnail);
			// If no bitmap was produced, the application's errorBitmap is shown.
			if(thumb != null){
				img.setImageBitmap(thumb);
			}else{
				img.setImageBitmap(((CoDiaryApplication)context.getApplicationContext()).errorBitmap);
			}
			TextView title = (TextView)view.findViewById(R.id.title);
			TextView writer = (TextView)view.findViewById(R.id.writer);
			TextView date = (TextView)view.findViewById(R.id.date);
			
			title.setText(page.getDiarybook().getTitle());
			writer.setText(cursor.getString(column_writename));	
			date.setText(cursor.getString(column_editdate));

			// onListItemClick reads the page back from this tag.
			view.setTag(page);
		}
	}

	@Override
	public void onListItemClick(ListView list, View view, int pos, long id) {
		final Diarypage page = (Diarypage)view.getTag(); 
		
		final Diarybook book = page.getDiarybook();
		// A book with a password must pass the password dialog first; its confirm listener then
		// opens the viewer.
		if(book != null && book.getPassword() != null){
			//日記帳にパスワードがかけられている場合はパスワードチェックを実行する
			Dialog dlg = Utils.getPasswordCheckDialog(this, book, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {								
					ViewDiarypageActivity.startNewActivity(SearchDiarypageActivity.this, page);
				}
			});
			dlg.setOwnerActivity(this);
			dlg.show();
		}else{
			//それ以外の場合はそのまま閲覧画面を開く
			ViewDiarypageActivity.startNewActivity(this, page);
		}
	}

	/**
	 * A null date shows the no-date label; otherwise the Date is passed as the argument to the
	 * default date format string.
	 */
	private void setDateButtonText(Resources res, Button button, Date date){
		if(date == null){
			button.setText(res.getString(R.string.sSearchDialogNoDate));
		}else{
			button.setText(res.getString(R.string.sDefaultDateFormat, date));
		}
		button.invalidate();
	}
	
	/**
	 * With managed dialogs, this runs once per id. Later showings reuse the dialog and pass
	 * through onPrepareDialog, which is where the current values are loaded.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder dlg;
		switch(id){
		case DIALOG_SEARCH:
			final Resources res = getResources();
			dlg = new AlertDialog.Builder(this);
			dlg.setTitle(R.string.sSearchDialogTitle);
			View view = LayoutInflater.from(this).inflate(R.layout.search_dialog, null);
			
			//テキスト検索の設定はこの場ではなにもしない
			
			//日記帳
			{
				bookSpin = (SpinnerCancelable)view.findViewById(R.id.search_diarybook);
				ArrayList<Diarybook> books = new ArrayList<Diarybook>();
				// A placeholder entry for all diarybooks sits at index 0, ahead of the real books.
				// Whatever global id it carries is what onClick stores when it is selected.
				Diarybook nullbook = new Diarybook(diarybookList);
				nullbook.setTitle(res.getString(R.string.sSearchDialogAllDiarybooks));
				books.add(0, nullbook);
				books.addAll(diarybookList);
				bookSpinAdapter = new ArrayAdapter<Diarybook>(getApplication(),
						android.R.layout.simple_spinner_item,
						books);
				bookSpinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				bookSpin.setAdapter(bookSpinAdapter);
			}
			
			//作成者
			{
				creatorSpin = (SpinnerCancelable)view.findViewById(R.id.search_creator);

				ArrayList<Diarypage._history> creators = new ArrayList<Diarypage._history>(
						Diarypage.getAllOwners(((CoDiaryApplication)getApplication()).database));
				// Two synthetic creators go first: "all", with a null writerId, and "myself", with
				// the application's global id. For owners [A, B], the list becomes [All, Myself,
				// A, B], and choosing All sets searchWriterId to null.
				creators.add(0, new Diarypage._history(-1L, null, res.getString(R.string.sSearchDialogCreatorAll), null));
				creators.add(1,
						new Diarypage._history(-1L, ((CoDiaryApplication)getApplication()).getApplicationGlobalId(), res.getString(R.string.sSearchDialogCreatorMyself), null));
				
				creatorSpinAdapter = new ArrayAdapter<Diarypage._history>(getApplication(),
						android.R.layout.simple_spinner_item,
						creators);
				creatorSpinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				creatorSpin.setAdapter(creatorSpinAdapter);
			}

			//日付
			{
				final Button searchStartButton = (Button)view.findViewById(R.id.search_start);
				searchStartButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Date date;
						// The picker opens at the chosen start date, or at today if none is set.
						if(searchStart == null){
							date = new Date();
						}else{
							date = searchStart;
						}
						DatePickerDialog dlg = new DatePickerDialog(SearchDiarypageActivity.this, new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// The deprecated Date constructor takes the year minus 1900 and a
								// zero-based month, which matches what DatePicker reports. The
								// result is midnight of the chosen day.
								searchStart = new Date(year-1900, monthOfYear, dayOfMonth);
								setDateButtonText(res, searchStartButton, searchStart);
							}
						}, date.getYear()+1900, date.getMonth(), date.getDate());
						// The neutral button clears the start date, so the search has no lower
						// bound.
						dlg.setButton(DialogInterface.BUTTON_NEUTRAL, res.getString(R.string.sSearchDialogNoDateButton), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								searchStart = null;
								setDateButtonText(res, searchStartButton, searchStart);
							}
						});
						dlg.show();
					}
				});

				final Button searchEndButton = (Button)view.findViewById(R.id.search_end);
				searchEndButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Date date;
						if(searchEnd == null){
							date = new Date();
						}else{
							date = searchEnd;
						}
						DatePickerDialog dlg = new DatePickerDialog(SearchDiarypageActivity.this, new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// The same year-minus-1900 conversion as for the start date,
								// giving midnight of the chosen end day.
								searchEnd = new Date(year-1900, monthOfYear, dayOfMonth);
								setDateButtonText(res, searchEndButton, searchEnd);
							}
						}, date.getYear()+1900, date.getMonth(), date.getDate());
						// The neutral button clears the end date, so the search has no upper
						// bound.
						dlg.setButton(DialogInterface.BUTTON_NEUTRAL, res.getString(R.string.sSearchDialogNoDateButton), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								searchEnd = null;
								setDateButtonText(res, searchEndButton, searchEnd);
							}
						});
						dlg.show();
					}
				});
			}
			
			dlg.setView(view);
			// The positive button is handled by this activity's onClick(DialogInterface, int).
			dlg.setPositiveButton(R.string.sSearchDialogButton, this);										
			
			dialog = dlg.create();
			break;

		case DIALOG_PROGRESS:
			if(progressDialog != null){
				dialog = progressDialog;
			}else{
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.sProgressSearch));
				dialog = progressDialog;
			}
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id){
		case DIALOG_SEARCH:
			final Resources res = getResources();

			//テキスト検索語句の設定
			EditText editText = (EditText)dialog.findViewById(R.id.search_query);
			editText.setText(searchString);
			
			//日記帳
			if(searchDiarybookId != null){
				final Spinner bookSpinner = (Spinner)dialog.findViewById(R.id.search_diarybook);
				ArrayAdapter<Diarybook> bookAdapter = (ArrayAdapter<Diarybook>)bookSpinner.getAdapter();
				final int l = bookAdapter.getCount();
				int i;
				// The loop does not break, so if several entries match, the last matching index
				// ends up selected.
				for(i = 0; i < l; i++){
					Diarybook book = bookAdapter.getItem(i);
					if(searchDiarybookId.equals(book.getGlobalId())){
						bookSpinner.setSelection(i);
					}
				}
			}
			
			//作成者
			if(searchWriterId != null){
				final Spinner writerSpinner = (Spinner)dialog.findViewById(R.id.search_creator);
				ArrayAdapter<Diarypage._history> writerAdapter = (ArrayAdapter<Diarypage._history>)writerSpinner.getAdapter();
				final int l = writerAdapter.getCount();
				int i;
				// As with the books, the last matching writer wins. This matters if the "myself"
				// id also appears among the owners.
				for(i = 0; i < l; i++){
					Diarypage._history writer = writerAdapter.getItem(i);
					if(searchWriterId.equals(writer.writerId)){
						writerSpinner.setSelection(i);
					}
				}
			}

			//日付
			{
				final Button searchStartButton = (Button)dialog.findViewById(R.id.search_start);
				final Button searchEndButton = (Button)dialog.findViewById(R.id.search_end);

				// Refreshes both date labels from the fields, which the picker callbacks may have
				// changed.
				setDateButtonText(res, searchStartButton, searchStart);
				setDateButtonText(res, searchEndButton, searchEnd);
			}
			break;
		}
	}

	/**
	 * Copies the text and both spinner selections into the fields; the dates are already there. It
	 * then runs the search and marks it as repeatable.
	 */
	public void onClick(DialogInterface dlg, int which) {

		final Dialog dialog = (Dialog)dlg;

		EditText editText = (EditText)dialog.findViewById(R.id.search_query);
		searchString = editText.getText().toString();

		{ //日記帳
			final Spinner bookSpinner = (Spinner)dialog.findViewById(R.id.search_diarybook);
			ArrayAdapter<Diarybook> bookAdapter = (ArrayAdapter<Diarybook>)bookSpinner.getAdapter();
			// The placeholder at index 0 stores its own global id, just like a real book.
			searchDiarybookId = bookAdapter.getItem(bookSpinner.getSelectedItemPosition()).getGlobalId();
		}

		{ //作成者
			final Spinner writerSpinner = (Spinner)dialog.findViewById(R.id.search_creator);
			ArrayAdapter<Diarypage._history> writerAdapter = (ArrayAdapter<Diarypage._history>)writerSpinner.getAdapter();
			searchWriterId = writerAdapter.getItem(writerSpinner.getSelectedItemPosition()).writerId;
		}

		//日付は、DatePickerDialogで設定済みなので、ここでは設定しない

		searchStart();
		searchEnabled = true;

		dialog.dismiss();
	}

	/**
	 * Shows the progress dialog, then runs queryDiarypage on a new thread using the current field
	 * values. The cursor is handed to the adapter on the main thread, where the result count is
	 * updated and the progress dialog is dismissed.
	 */
	private void searchStart(){
		showDialog(DIALOG_PROGRESS);

		new Thread(new Runnable(){
			@Override
			public void run() {
				final Cursor cur = 
					((CoDiaryApplication)getApplication()).database.queryDiarypage(
						searchString,
						searchDiarybookId,
						searchWriterId,
						searchStart,
						searchEnd);
				handler.post(new Runnable(){
					@Override
					public void run() {
						listAdapter.changeCursor(cur);
						// Drives the header: for example, 3 shows the count and message, and 0
						// shows the no-results text.
						setResultCount(cur.getCount());
						dismissDialog(DIALOG_PROGRESS);
					}
				});
			}			
		}).start();
	}

	/**
	 * Positive counts show the formatted count and message and hide the no-results text; zero or
	 * less does the reverse.
	 */
	private void setResultCount(int count){
		if(count > 0){
			resultCount.setText(getResources().getString(R.string.sSearchResultCount, count));
			resultCount.setVisibility(View.VISIBLE);
			resultMessage.setVisibility(View.VISIBLE);
			noResults.setVisibility(View.GONE);
		}else{
			resultCount.setVisibility(View.GONE);
			resultMessage.setVisibility(View.GONE);
			noResults.setVisibility(View.VISIBLE);
		}
	}
}
