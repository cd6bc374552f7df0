/*
 * Shows the list of diary books and acts as the app's hub: buttons open the other screens, row
 * taps run per-book actions, and diary pages arrive as zip files from an intent, from local data
 * files or over Bluetooth. Every import goes through loadData, which parses the zip into the
 * shared fields xmlBook, xmlPage and xmlThumbnail and then opens one of three confirmation
 * dialogs. onPrepareDialog fills those dialogs from the same fields, and newPageDialogListener
 * extracts the zip into the page's data directory and opens the viewer. Background threads post
 * their UI work through handler, so handler must exist before any intent is processed. Dialogs are
 * managed by id through showDialog: onCreateDialog builds each one once, and onPrepareDialog
 * updates it before every show.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.velbemex.android.scrapbook.bluetooth.BluetoothExchanger;
import jp.co.alnevo.ZipUtil;
import jp.co.alnevo.debug.Dbg;

public class ListDiarybookActivity extends ListActivity implements
		View.OnClickListener, Constants {
	// ダイアログID
	private static final int DIALOG_NEW_BOOK = 2;
	private static final int DIALOG_NEW_PAGE = 3;
	private static final int DIALOG_EXIST_PAGE = 4;
	private static final int DIALOG_SET_NAME = 5;
	private static final int DIALOG_ONLY_SAMPLE = 6;
	private static final int DIALOG_NEEDPAY = 7;
	private static final int DIALOG_CONTEXT_NEW_PAGE = 8;
	private static final int DIALOG_HELP = 9;
	private static final int DIALOG_TOLOT_DOWNLOAD = 10;
	private static final int DIALOG_PHOTOBOOK = 11;

	/**
	 * Compared with the global id of the first book in confirmOnlySampleBook; the create-book
	 * prompt appears only when the list holds exactly one book and its id equals this value.
	 */
	private static final String SAMPLE_GLOBAL_ID = "0000000000000000_0000000000000000_0000000000000000__10000001";
	// Sub Activity のリクエストコード
	private static final int REQUEST_CODE_EXIT = 998;
	// Sub Activity から戻った結果
	public static final int RESULT_EXIT = 1;
	public static final int RESULT_CANCEL = 2;

	/**
	 * Created in onCreate before performIntent; background threads and dialog callbacks post their
	 * UI work through it, so loadData and the import thread would fail if it were still null.
	 */
	private Handler handler;
	private Diarybook.List diarybookList;
	private Diarybook.DiarybookAdapter diarybookAdapter;

	/**
	 * Import state shared by loadData, onPrepareDialog and newPageDialogListener. loadData fills
	 * xmlPage, xmlBook and xmlThumbnail from the zip named by zipDatafile, the import dialogs
	 * display them, and the listener nulls xmlPage and xmlBook once the page is viewed or the
	 * import is declined.
	 */
	private Diarypage xmlPage;
	private Diarybook xmlBook;
	private Bitmap xmlThumbnail;
	private Uri zipDatafile;
	/**
	 * Book whose new-page action opened the mode chooser; the chooser is built once, so its list
	 * handler reads the book from this field rather than capturing it.
	 */
	private Diarybook lastSelectDiarybook;
	private BluetoothExchanger bluetoothExchanger;

	/**
	 * Blocks a second Bluetooth receive while one is open; both the receive listener and the close
	 * listener reset it.
	 */
	boolean isReceivePressed = false;
	/**
	 * Book of the most recently tapped row, read later by the photobook dialog buttons when they
	 * are pressed.
	 */
	private Diarybook selectedBook;
	private TolotManager tolotManager;

	/**
	 * Resolves the target class through the application instead of naming this class, so the
	 * application decides which list activity opens. The cast means the context passed must be an
	 * Activity. A non-null uri is attached as intent data, which performIntent then imports.
	 */
	public static void startNewActivity(Context activity, Uri data) {
		Intent intent = new Intent(activity.getApplicationContext(),
				((CoDiaryApplication) ((Activity) activity).getApplication())
						.getListDiarybookActivity());
		if (data != null) {
			intent.setData(data);
		}
		activity.startActivity(intent);
	}

	protected void setLayout() {
		setContentView(R.layout.diarybook_list);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Dbg.trace();

		super.onCreate(savedInstanceState);
		// requestFeature has to come before setContentView, which is why the title bar is removed
		// ahead of setLayout.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setLayout();
		
		AdManager.prepareAdView(this);

		// Activity間で共通のデータベース変数を初期化
		if (((CoDiaryApplication) getApplication()).initDatabase(null) == null) {
			// When the shared database cannot be opened the activity closes at once, so handler
			// and tolotManager are never created on this path.
			finish();
		} else {
			setupButtons();
			enableButtons();
			setupList();

			tolotManager = new TolotManager(this);
			handler = new Handler();
			// Handles data passed at launch: either a file to import or a page to reopen from
			// saved preferences.
			performIntent(getIntent());
			
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			String name =preferences.getString(getString(R.string.sPreferenceKeyUserName), "");
			
			// The name prompt runs only on a fresh start, not when the activity is recreated from
			// saved state; after a name is saved, the set-name dialog itself calls
			// confirmOnlySampleBook.
			if (null == savedInstanceState) {
				if(name.equals(""))
				{
					showDialog(DIALOG_SET_NAME);
					
				}else{
					confirmOnlySampleBook();
				}
			}
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		performIntent(intent);
	}

	/**
	 * An intent carrying data is treated as an import and takes priority over a pending reopen, so
	 * the saved book and page ids are cleared. Without data, when both ids are stored and the book
	 * still exists, the page editor opens for them, behind the password dialog if the book has a
	 * password.
	 */
	private void performIntent(Intent intent) {
		if (intent != null) {
			Uri data = intent.getData();
			if (data != null) {
				loadData(data);
				((CoDiaryApplication) getApplication()).removePreference("PrefKey_TempSavedBookId");
				((CoDiaryApplication) getApplication()).removePreference("PrefKey_TempSavedPageId");
				return;
			}
		}
		
		final String bookid = ((CoDiaryApplication) getApplication())
				.getStringPreference(
						"PrefKey_TempSavedBookId", null);
		final String pageid = ((CoDiaryApplication) getApplication())
				.getStringPreference(
						"PrefKey_TempSavedPageId", null);
		if (bookid != null && pageid != null) {
			Diarybook book = diarybookList.getDiarybook(bookid);
			if (book != null) {
				if (book.getPassword() != null) {
					Dialog dlg = Utils.getPasswordCheckDialog(this, book,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									EditDiarypageActivity.startNewActivity(ListDiarybookActivity.this, bookid, pageid);
								}
							});
					dlg.setOwnerActivity(this);
					dlg.show();
				} else {
					EditDiarypageActivity.startNewActivity(this, bookid, pageid);
				}
			}
		}
	}

	@Override
	public void onResume() {
		Dbg.trace();

		super.onResume();
		// Reloads from the database on every resume, so books added or changed in other activities
		// show up on return.
		diarybookList.reloadList();
		diarybookAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	/**
	 * 日記帳がサンプル日記帳1つだけの場合、ダイアログを表示して日記帳の作成を促す。
	 * 
	 */
	private void confirmOnlySampleBook() {
		Dbg.trace();
		// With zero books or two or more, no prompt is shown.
		if (diarybookAdapter.getCount() == 1) {
			Diarybook book = diarybookAdapter.getItem(0);
			if (book.getGlobalId().equals(SAMPLE_GLOBAL_ID)) {
				showDialog(DIALOG_ONLY_SAMPLE);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		tolotManager.onPause();
	}

	@Override
	protected void onStop() {
		Dbg.trace();

		super.onStop();

		// Cancels a pending Bluetooth exchange once the activity is no longer visible.
		if (bluetoothExchanger != null) {
			bluetoothExchanger.cancel();
		}

	}

	@Override
	protected void onDestroy() {
		Dbg.trace();
		super.onDestroy();

		// loadData recycles only the previous thumbnail when a new file is read, so the last one
		// is released here.
		if (xmlThumbnail != null && !xmlThumbnail.isRecycled()) {
			xmlThumbnail.recycle();
			xmlThumbnail = null;
		}

		((CoDiaryApplication) getApplication()).vacuum();
		
		// onCreate can finish before tolotManager is created, so it may still be null at this
		// point.
		if(tolotManager!=null){
			tolotManager.onDestroy();
		}
	}

	private void setupButtons() {
		// Each listed view must exist in the layout set by setLayout, since the result of
		// findViewById is used without a null check.
		final int[] buttonIds = new int[] { R.id.idBooklistAddBookButton, R.id.idBooklistDrawingButton, R.id.idBooklistLoadButton,
				R.id.idBooklistMakeSealButton, R.id.idBooklistPreferenceButton, R.id.idBooklistReceiveButton,
				R.id.idBooklistSearchButton, R.id.idBooklistHelpButton };
		for (final int id : buttonIds) {
			final View btn = findViewById(id);
			btn.setOnClickListener(this);
		}
		
		// Runs after the fixed buttons are wired, so an override can add its own controls on top.
		setupDownloadButtons();
	}


	/**
	 * Empty in this class; being protected, it can be overridden to wire download controls.
	 */
	protected void setupDownloadButtons() {
	}

	private void enableButtons() {
	}

	private void setupList() {
		CoDiaryApplication app = (CoDiaryApplication) getApplication();
		Dbg.trace(app.database.toString());

		diarybookList = new Diarybook.List(app);
		diarybookList.reloadList();
		diarybookAdapter = diarybookList.getDiarybookAdapter(this, this);
		setListAdapter(diarybookAdapter);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.idBooklistAddBookButton) {
			EditDiarybookActivity.startNewActivity(this, (Diarybook) null);
		} else if (v.getId() == R.id.idBooklistDrawingButton) {
			DrawingActivity.startNewActivity(this);
		} else if (v.getId() == R.id.idBooklistMakeSealButton) {
			CoDiaryApplication application = (CoDiaryApplication) getApplication();
			// Seal editing needs the paid pack; without it the purchase dialog is shown instead.
			if (!application.isSealEditorEnabled()) {
				showDialog(DIALOG_NEEDPAY);
			} else {
				SealListActivity.startNewActivity(this);
			}
		} else if (v.getId() == R.id.idBooklistLoadButton) {
			startReadFile();
		} else if (v.getId() == R.id.idBooklistReceiveButton) {
			// A new BluetoothExchanger is created for each receive; the received file goes to
			// bluetoothReceiveListener, and either listener clears the flag so the button works
			// again.
			if (!isReceivePressed) {
				isReceivePressed = true;
				bluetoothExchanger = new BluetoothExchanger(this);
				bluetoothExchanger.receive(bluetoothReceiveListener,
						bluetoothDismissListner);
			}
		} else if (v.getId() == R.id.idBooklistSearchButton) {
			SearchDiarypageActivity.startNewActivity(this);
		} else if (v.getId() == R.id.idBooklistPreferenceButton) {
			ApplicationPreferenceActivity.startNewActivity(this,
					getApplication());
		} else if (v.getId() == R.id.idBooklistHelpButton) {
			showDialog(DIALOG_HELP);
		} else if (v.getId() == R.id.idBooklistDownload) {
			downloadStart();
		}
	}

	/**
	 * Empty in this class; being protected, it can be overridden.
	 */
	protected void downloadStart() {
	}

	/**
	 * Scans the data files off the main thread while a progress dialog shows. Each file that
	 * parses becomes a PageData row; a file that throws posts an error toast and is skipped, so
	 * one bad file does not stop the others. Results return through handler: a chooser listing the
	 * parsed files, whose selection is imported with loadData, or a toast when nothing parsed. For
	 * example, three files with one corrupt give one toast and a two-row chooser.
	 */
	private void startReadFile() {
		final ListDiarybookActivity self = this;
		final ProgressDialog prg = ProgressDialog.show(self, null,
				getString(R.string.sTitleWait2));
		Thread th = new Thread(new Runnable() {
			public void run() {
				ArrayList<File> files = Utils.getDataFiles();
				ArrayList<PageData> pagedata = new ArrayList<PageData>();

				for (int i = 0, l = files.size(); i < l; i++) {
					try {
						pagedata.add(new PageData(diarybookList, files.get(i)));
					} catch (final Exception e) {
						handler.post(new Runnable() {
							public void run() {
								Toast.makeText(getApplication(),
										R.string.sErrorDataFormat,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}

				if (pagedata.size() > 0) {
					final PageDataAdapter adapter = new PageDataAdapter(self,
							R.layout.datafile_list_row, pagedata);
					handler.post(new Runnable() {
						public void run() {
							// The progress dialog is dismissed on the main thread in both branches
							// before the result is shown.
							prg.dismiss();
							AlertDialog dlg = new AlertDialog.Builder(self)
									.setTitle(R.string.sReadFileTitle)
									.setAdapter(adapter,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													AlertDialog dlg = (AlertDialog) dialog;
													// The adapter is read back from the dialog's list
													// view, and its item at the tapped position supplies
													// the file.
													PageDataAdapter adapter = (PageDataAdapter) dlg
															.getListView()
															.getAdapter();
													File file = adapter.getItem(
															which).file;
													dialog.dismiss();
													loadData(Uri.fromFile(file));
												}
											}).create();
							dlg.setOwnerActivity(self);
							dlg.show();
						}
					});
				} else {
					handler.post(new Runnable() {
						public void run() {
							prg.dismiss();
							Toast.makeText(getApplication(),
									R.string.sReadFileDialogFailNoFiles,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		});
		th.start();

	}

	@Override
	public void onListItemClick(ListView list, View view, int position,
			long id) {
		// The row's tag holds its book, and the id argument is used as the action code switched on
		// below.
		final Diarybook db = (Diarybook) view.getTag();
		selectedBook = db;
		final int tid=(int)id;
		final Runnable action = new Runnable() {
			public void run() {
				switch (tid) {
				case 0: // 表示
					ViewDiarypageActivity.startNewActivity(
							ListDiarybookActivity.this, db);
					break;
				case 1: // 日記帳編集
					EditDiarybookActivity.startNewActivity(
							ListDiarybookActivity.this, db.getGlobalId());
					break;
				case 2: // ページ作成
					// With a saved mode of easy or normal the editor opens directly in that mode;
					// any other value, including the empty default, shows the chooser, whose
					// remembered choice lets later taps skip it.
					String mode = ((CoDiaryApplication) getApplication())
							.getStringPreference(
									"PrefKey_NewpageMode", "");
					if ("easy".equals(mode)) {
						EditDiarypageActivity.startNewActivity(
								ListDiarybookActivity.this, db, true);
						break;
					} else if ("normal".equals(mode)) {
						EditDiarypageActivity.startNewActivity(
								ListDiarybookActivity.this, db);
						break;
					} else {
						lastSelectDiarybook = db;
						showDialog(DIALOG_CONTEXT_NEW_PAGE);
					}
					break;
				case 3: //フォトブックアプリに送信する
					pressPhotoBookButton(db);
					break;
				}
			}
			
			private void pressPhotoBookButton(Diarybook book) {
				// toLOT アプリが入っていれば、[印刷]アプリ起動の確認ダイアログを表示する。
				// 入っていなければ、toLOTのインストールを促すダイアログを表示する。
				if (tolotManager.existApp()) {
					showDialog(DIALOG_PHOTOBOOK);
				} else {
					showDialog(DIALOG_TOLOT_DOWNLOAD);
				}
			}
		};

		// The action runs through handler either at once or, for a book with a password, only
		// after the password dialog accepts.
		if (db != null && db.getPassword() != null) {
			// パスワードダイアログを表示し、認証後のアクションに上記Actionを設定する
			Dialog dlg = Utils.getPasswordCheckDialog(this, db,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							handler.post(action);
						}
					});
			dlg.setOwnerActivity(this);
			dlg.show();
		} else {
			handler.post(action);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded first, so a Bluetooth exchange sees every result, including the one from
		// ByeActivity.
		if (bluetoothExchanger != null) {
			bluetoothExchanger.onActivityResult(requestCode, resultCode, data);
		}
		
		// ByeActivity returning RESULT_EXIT closes this list as well; any other result leaves it
		// open.
		if (requestCode == REQUEST_CODE_EXIT) {
			// Subの結果
			switch (resultCode) {
			case RESULT_EXIT:
				finish();
				break;
			default:
				// なにもしない
				break;
			}
		}
		
	}

	private void LaunchBye() {
		// Byeアクティビティを呼び出し、アプリを終了する
		Intent intent = new Intent(getApplicationContext(), ByeActivity.class);
		startActivityForResult(intent, REQUEST_CODE_EXIT);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//Back キーが押下された時の処理を記述
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LaunchBye();
			// super is not called for back, so the press does not finish this activity directly;
			// closing is left to ByeActivity's result.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is built once per id and cached by the activity, so per-show content belongs
		// in onPrepareDialog; the photobook dialog is the exception, removed on dismiss and
		// rebuilt.
		Dialog rtDialog = null;

		switch (id) {
		// The three import cases share one layout and newPageDialogListener; onPrepareDialog sets
		// title and message per id.
		case DIALOG_NEW_BOOK:
		case DIALOG_NEW_PAGE:
		case DIALOG_EXIST_PAGE:
			Dbg.trace();
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View dlgView = inflater.inflate(R.layout.read_diary_warning_dialog,
					null);

			rtDialog = new AlertDialog.Builder(this)
					.setView(dlgView)
					.setPositiveButton(R.string.yes,
							newPageDialogListener)
					.setNegativeButton(R.string.no,
							newPageDialogListener).create();

			break;
		case DIALOG_SET_NAME:
			// Back is swallowed by the key listener below, so this dialog closes only after a
			// valid name is saved.
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_set_name);
			dialog.setTitle(getString(R.string.sDialog_set_name_title));
			dialog.findViewById(R.id.btn_ok).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ListDiarybookActivity.this);
							SharedPreferences.Editor editor = pref.edit();
							EditText name = ((EditText) dialog
									.findViewById(R.id.nameEditText));
							if (name.getText().toString().equals("")) {
								Toast.makeText(
										ListDiarybookActivity.this,
										R.string.sDialog_set_name_error_inputName,
										Toast.LENGTH_SHORT).show();
							} else {
								editor
										.putString(
												getString(R.string.sPreferenceKeyUserName),
												name.getText().toString());
								final EditText mail = ((EditText) dialog
										.findViewById(R.id.mailEditText));
								final String mailStr = mail.getText().toString();
								// Mail is optional; an invalid one returns before commit, so the
								// name placed in the editor is not saved either and the dialog
								// stays open.
								if(!mailStr.equals("")){
									if(!Utils.checkMailAddr(mailStr)){
										Toast.makeText(ListDiarybookActivity.this, R.string.sErrorInvalidMailaddr, Toast.LENGTH_SHORT).show();
										return;
									}
									editor.putString(getString(R.string.sPreferenceKeyUserMailaddr), mailStr);
								}
								editor.commit();
								dialog.dismiss();
								// Runs the sample-book check that onCreate skipped while the name
								// was missing.
								confirmOnlySampleBook();
							}
						}
					});
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					//Backキーが押されても何もしない
					if(keyCode == KeyEvent.KEYCODE_BACK){
						return true;
					}
					return false;
				}
			});
			rtDialog = dialog;
			break;
		case DIALOG_ONLY_SAMPLE:
			rtDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.sDialog_only_sample_title)
					.setMessage(R.string.sDialog_only_sample_message)
					.setPositiveButton(
							R.string.sDialog_only_sample_createbook,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									EditDiarybookActivity.startNewActivity(
											ListDiarybookActivity.this,
											(Diarybook) null);
								}
							}).setNegativeButton(R.string.sDialog_only_sample_dismiss, null)
					.create();
			break;
		case DIALOG_NEEDPAY: {
			final LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View dlgViewLayout = mInflater.inflate(
					R.layout.dialog_need_pay, null);
			View btn = dlgViewLayout
					.findViewById(R.id.buttonNeedPay);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((CoDiaryApplication) getApplication()).startAddPackAdIntent(ListDiarybookActivity.this);
					dismissDialog(DIALOG_NEEDPAY);
				}
			});
			rtDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.sDialogNeedPaymentTitle).setView(
							dlgViewLayout).create();
		}
			break;
		case DIALOG_CONTEXT_NEW_PAGE: {
			final LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View dlgViewLayout = mInflater.inflate(
					R.layout.dialog_new_page_context, null);
			final ListView list = (ListView) dlgViewLayout
					.findViewById(R.id.context_list);
			final View txtStandard = dlgViewLayout
					.findViewById(R.id.warning_standard);
			final CheckBox chkStandard = (CheckBox) dlgViewLayout
					.findViewById(R.id.chk_standard);
			// The warning text is visible only while the remember box is checked.
			chkStandard
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							txtStandard.setVisibility(isChecked ? View.VISIBLE
									: View.GONE);
						}
					});

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.select_dialog_item, getResources()
							.getStringArray(R.array.saNewpageContextMenuLabel));
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String value = null;
					// Position 0 means easy and 1 means normal, following the order of the label
					// array.
					switch (position) {
					case 0:
						value = "easy";
						EditDiarypageActivity.startNewActivity(
								ListDiarybookActivity.this, lastSelectDiarybook,
								true);
						break;
					case 1:
						value = "normal";
						EditDiarypageActivity.startNewActivity(
								ListDiarybookActivity.this, lastSelectDiarybook);
						break;
					}
					// Saving the choice makes onListItemClick open the editor directly next time
					// without this chooser.
					if (chkStandard.isChecked()) {
						((CoDiaryApplication) getApplication())
								.putPreference(
										"PrefKey_NewpageMode",
										value);
					}
					dismissDialog(DIALOG_CONTEXT_NEW_PAGE);
				}
			});
			rtDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.sNewpageContextTitle).setView(
							dlgViewLayout).create();
		}
			break;
		case DIALOG_HELP:
			rtDialog = ((CoDiaryApplication) getApplication())
					.getHelpDialog(this);
			break;
			
		case DIALOG_TOLOT_DOWNLOAD:

			rtDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.tolot_dialog_download_title)
					.setMessage(R.string.tolot_dialog_download_message)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// ダウンロードページを開く
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setData(Uri
											.parse(getString(R.string.tolot_down_url)));
									startActivity(intent);
								}
							})
					.setNegativeButton(R.string.no,
							null)

					.create();
			break;
		case DIALOG_PHOTOBOOK:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.tolot_dialog_photobook_title)
					.setMessage(R.string.tolot_dialog_photobook_message)
					.setNeutralButton(R.string.tolot_dialog_photobook_select,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									PhotobookSelectActivity.startNewActivity(
											ListDiarybookActivity.this,
											selectedBook);
								}
							})
					.setNegativeButton(android.R.string.cancel, null);

			// The positive button is added separately; its handler checks the book before sending.
			setupAllButton(builder);

			rtDialog = builder.create();
			// Removed on dismiss so every showDialog builds a fresh instance instead of reusing
			// the cached one.
			rtDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					removeDialog(DIALOG_PHOTOBOOK);
				}
			});
			break;
		}

		return rtDialog;
	}

	/**
	 * A book with no last edited page gets an error toast. Books of up to 62 pages are sent; with
	 * 63 or more a toast states the 62-page limit and the dialog is shown again, so the user can
	 * select pages instead.
	 */
	private void setupAllButton(AlertDialog.Builder builder) {
		builder.setPositiveButton(R.string.tolot_dialog_photobook_all,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Diarypage lastpage = selectedBook.getLastEditPage();
						if (lastpage != null) {
							if (selectedBook.getPages() <= 62) {
								sendAllPagesToTolot();
							} else {
								String message = getString(R.string.tolot_err_beyond_page_limit_on_dialog, 62);
								Toast.makeText(ListDiarybookActivity.this, message, Toast.LENGTH_LONG).show();
								showDialog(DIALOG_PHOTOBOOK);
							}							
						} else {
							Toast.makeText(ListDiarybookActivity.this, R.string.tolot_err_no_page, Toast.LENGTH_SHORT)
									.show();
						}
					}

					/**
					 * toLOTへフォトブック全ページデータを送信する。<br>
					 * 
					 */
					private void sendAllPagesToTolot() {
						// tolotManager prepares the book's data and reports through onComplete;
						// its intent is started only on success, and a missing app gives a toast.
						tolotManager.ready(selectedBook,
								new TolotManager.TolotManagerListener() {

									@Override
									public void onComplete(boolean success) {
										if (success) {
											try{
												startActivity(tolotManager
														.getIntent());
											}catch (ActivityNotFoundException e) {
												Toast.makeText(ListDiarybookActivity.this, R.string.tolot_err_not_found_tolot_app, Toast.LENGTH_SHORT)
												.show();
											}
										} else {
											Toast.makeText(
													ListDiarybookActivity.this,
													R.string.tolot_warn_abort_to_process_print_photobook,
													Toast.LENGTH_SHORT).show();
										}
									}
								});

					}
				});
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_NEW_BOOK:
		case DIALOG_NEW_PAGE:
		case DIALOG_EXIST_PAGE:

			// The import data can be absent, for example when a dialog is restored after
			// recreation; the cancel is posted because the dialog is shown only after this method
			// returns.
			if (xmlBook == null || xmlPage == null) {
				final Dialog dd = dialog;
				handler.post(new Runnable() {
					public void run() {
						dd.cancel();
					}
				});
			} else {
				Dbg.trace();

				final TextView message = (TextView) dialog
						.findViewById(R.id.message);
				final Resources resources = getResources();

				((TextView) dialog.findViewById(R.id.title)).setText(xmlBook
						.getTitle());
				((TextView) dialog.findViewById(R.id.sender)).setText(xmlBook
						.getFriendNames("", 1));
				((TextView) dialog.findViewById(R.id.last_modified))
						.setText(resources.getString(
								R.string.sDefaultDateTimeFormat, xmlPage
										.getLastModified()));

				// The thumbnail is applied only while it is live; otherwise the image view keeps
				// its previous content.
				if (xmlThumbnail != null && !xmlThumbnail.isRecycled()) {
					((ImageView) dialog.findViewById(R.id.thumbnail))
							.setImageBitmap(xmlThumbnail);
				}

				switch (id) {
				case DIALOG_NEW_BOOK:
					((AlertDialog) dialog).setTitle(R.string.sAddNewBook);
					message.setText(resources
							.getString(R.string.sAddNewBookMessage));
					break;
				case DIALOG_NEW_PAGE:
					((AlertDialog) dialog).setTitle(R.string.sAddNewPage);
					message.setText(resources
							.getString(R.string.sAddNewPageMessage));
					break;
				case DIALOG_EXIST_PAGE:
					((AlertDialog) dialog)
							.setTitle(R.string.sUpdateExistingPage);
					message.setText(resources
							.getString(R.string.sUpdateExistingPageMessage));
					break;
				}
			}

			break;
		}
	}

	/**
	 * Handles the buttons of the three import dialogs. Yes extracts the zip into the page's data
	 * directory on a background thread and then opens the page; any other button drops the parsed
	 * page. Each path ends by destroying xmlPage and nulling xmlPage and xmlBook, so the next
	 * import starts clean.
	 */
	DialogInterface.OnClickListener newPageDialogListener = new DialogInterface.OnClickListener() {
		public void onClick(final DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE: {
				dialog.dismiss();

				final ListDiarybookActivity self = ListDiarybookActivity.this;
				final ProgressDialog prg = ProgressDialog.show(self, null,
						getString(R.string.sTitleWait2));

				Thread th = new Thread(new Runnable() {
					public void run() {
						// Extracting into a sibling directory with a .tmp suffix keeps the current
						// page data intact until extraction succeeds; for a data directory
						// pages/abc the zip goes to pages/abc.tmp, and any leftover one is deleted
						// first.
						File tmpdir = new File(xmlPage.getDatadir().getPath()
								+ ".tmp");
						Utils.deleteDir(tmpdir);
						try {
							Diarypage.extractZipFile(getApplication(),
									zipDatafile, tmpdir);
						} catch (Exception e) {
							Utils.deleteDir(tmpdir);
							handler.post(new Runnable() {
								public void run() {
									prg.dismiss();
									Toast
											.makeText(getApplication(),
													R.string.sErrorLoadData,
													Toast.LENGTH_SHORT).show();
								}
							});
							return;
						}

						// Imported books are stored without a password.
						xmlBook.setPassword(null);
						xmlBook.updateDiarybookForImport();

						// A page not linked to a stored book is attached to the imported book.
						if (xmlPage.getDiarybook() == null) {
							xmlPage.setDiarybook(xmlBook);
						}

						// For a page already in the database the old directory is deleted, so the
						// rename below can take its place.
						if (diarybookList.getDatabases().checkDiarypage(
								xmlPage.getGlobalId())) {
							xmlPage.deleteDatadir();
						}
						tmpdir.renameTo(xmlPage.getDatadir());
						xmlPage.updateDiarypage();

						handler.post(new Runnable() {
							public void run() {
								prg.dismiss();
								Diarybook book = xmlPage.getDiarybook();
								// For a book with a password the viewer opens only after the
								// password is accepted, and the page is destroyed when that dialog
								// is dismissed either way.
								if (book != null && book.getPassword() != null) {
									Dialog dlg = Utils.getPasswordCheckDialog(
											self, book,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													ViewDiarypageActivity
															.startNewActivity(
																	self,
																	xmlPage);
												}
											},
											new DialogInterface.OnDismissListener() {
												public void onDismiss(
														DialogInterface dialog) {
													xmlPage.destroy();
													xmlPage = null;
													xmlBook = null;
												}
											});
									dlg.setOwnerActivity(self);
									dlg.show();
								} else {
									ViewDiarypageActivity.startNewActivity(
											self, xmlPage);
									xmlPage.destroy();
									xmlPage = null;
									xmlBook = null;
								}
							}
						});
					}
				});
				th.start();
			}
				break;
			default:
				xmlPage.destroy();
				xmlPage = null;
				xmlBook = null;
				break;
			}
		}
	};


	/**
	 * Called when a receive finishes: diary pages follow the same import path as files, seals are
	 * stored directly, and other kinds are ignored.
	 */
	BluetoothExchanger.OnCompleteReceiveListener bluetoothReceiveListener = new BluetoothExchanger.OnCompleteReceiveListener() {

		@Override
		public void onCompleteReceive(File cacheFile, BluetoothExchanger.DataKind dataKind) {
			Dbg.trace("datakind = " + dataKind);
			isReceivePressed = false;
			switch (dataKind) {
			case DIARY_PAGE:
				loadData(Uri.fromFile(cacheFile));
				break;

			case SEAL:
				acceptSeal(cacheFile);
				break;

			default:
				break;
			}
		}
	};

	BluetoothExchanger.OnCloseListner bluetoothDismissListner = new BluetoothExchanger.OnCloseListner() {
		@Override
		public void onClose() {
			isReceivePressed = false;
		}
	};

	/**
	 * The received file starts with a 60-byte seal id followed by the seal data. The rest of the
	 * 4096-byte buffer stays zero, and trim strips those zero characters along with spaces, so
	 * only the id text remains. The stream, now past the id, goes to saveUserSeal, and the current
	 * date becomes the seal's comment. A missing file or an IOException shows the error toast, and
	 * the stream is closed in the finally block.
	 */
	private void acceptSeal(File cacheFile) {
		BufferedInputStream input = null;

		try {

			if (cacheFile.exists()) {
				byte[] buf = new byte[4096];
				input = new BufferedInputStream(new FileInputStream(cacheFile));

				// 最初の60バイトはsealId
				input.read(buf, 0, 60);
				String newId = new String(buf).trim();
				String comment = new Date().toString();
				StockSeal stockSeal = StockSeal.getInstance(getPackageName(),
						newId, comment, true);

				stockSeal.saveUserSeal(input);
				stockSeal.updateDB(true);
				Toast.makeText(this, R.string.sBluetooth_Seal_received,
						Toast.LENGTH_LONG).show();
			}

			else {
				Toast
						.makeText(this, R.string.sBluetooth_Seal_error,
								Toast.LENGTH_LONG).show();
				Dbg.trace("シール受信に失敗");
			}
		} catch (IOException e) {
			Dbg.trace("IOException", e);
			Toast
					.makeText(this, R.string.sBluetooth_Seal_error,
							Toast.LENGTH_LONG).show();
			Dbg.trace("シール受信に失敗");
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Dbg.trace("IOError", e);
				}
			}
		}
	}

	/**
	 * Stores the uri and parses on the main thread through handler. The stream is opened once for
	 * the ZipUtil.isValid check and again to read entries, because the check consumes it. Reading
	 * stops once diarybook.xml, diarypage.xml and thumbnail.png have all parsed to non-null
	 * values; if any is missing the load fails with an error toast, and on success one of three
	 * dialogs is chosen.
	 */
	private void loadData(final Uri data) {
		this.zipDatafile = data;
		handler.post(new Runnable() {
			public void run() {
				ZipInputStream zip = null;
				try {
					final InputStream is = getContentResolver().openInputStream(
							zipDatafile);
					try {
						if (!ZipUtil.isValid(is)) {
							throw new IOException("Invalid format");
						}
					} finally {
						is.close();
					}

					zip = new ZipInputStream(getContentResolver()
							.openInputStream(zipDatafile));
					boolean isBook = false, isDiary = false, isImage = false;
					// Earlier import state is cleared before reading, so a failed load leaves no
					// stale book, page or thumbnail behind.
					xmlBook = null;
					if (xmlThumbnail != null && !xmlThumbnail.isRecycled()) {
						xmlThumbnail.recycle();
					}
					xmlThumbnail = null;
					xmlPage = null;
					while (true) {
						ZipEntry ze = zip.getNextEntry();
						if (ze == null)
							break;

						String filename = ze.getName();
						if ("diarybook.xml".equals(filename)) {
							xmlBook = Diarypage.readDiarybookData(
									diarybookList, zip);
							isBook = xmlBook != null;
						} else if ("thumbnail.png".equals(filename)) {
							xmlThumbnail = BitmapFactory.decodeStream(zip);
							isImage = xmlThumbnail != null;
						} else if ("diarypage.xml".equals(ze.getName())) {
							xmlPage = Diarypage.readDiarypageData(
									diarybookList, zip, true);
							isDiary = xmlPage != null;
						}
						// Scanning continues until all three entries have parsed, so their order
						// inside the zip does not matter.
						if (!isBook || !isDiary || !isImage) {
							zip.closeEntry();
							continue;
						}
						break;
					}
					zip.close();
					zip = null;
					if (!isBook || !isDiary || !isImage) {
						throw new IOException("Load Data Error");
					}

					// 新規日記帳作成ダイアログ
					if (xmlPage.getDiarybook() == null) {
						showDialog(DIALOG_NEW_BOOK);
					}
					// 新規日記ページ追加ダイアログ
					else if (!diarybookList.getDatabases().checkDiarypage(
							xmlPage.getGlobalId())) {
						showDialog(DIALOG_NEW_PAGE);
					}
					// 日記ページ置き換えダイアログ
					else {
						showDialog(DIALOG_EXIST_PAGE);
					}
				} catch (Exception e) {
					Toast.makeText(ListDiarybookActivity.this,
							R.string.sErrorLoadData, Toast.LENGTH_LONG).show();
				} finally {
					if (zip != null) {
						try {
							zip.close();
						} catch (IOException e) {
						}
					}
					System.gc();
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		AnalyzeUtil.reportActivityStart(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		AnalyzeUtil.reportActivityStart(this);
	}

	// ファイル読み込みダイアログに表示するデータファイルの情報
	private static class PageData {
		/**
		 * title and sender stay null when diarybook.xml is missing, and lastModified stays null
		 * when diarypage.xml is missing.
		 */
		File file;
		String title;
		String sender;
		Date lastModified;

		/**
		 * Same validity check and entry scan as loadData, but no thumbnail is read and missing
		 * entries do not throw; only an exception from the check or the readers propagates, and
		 * startReadFile then skips the file.
		 */
		PageData(Diarybook.List diarybookList, final File file)
				throws IOException, IllegalStateException, DataFormatException {
			ZipInputStream zip = null;
			try {
				final InputStream is = new FileInputStream(file);
				try {
					if (!ZipUtil.isValid(is)) {
						throw new IOException("Invalid format");
					}
				} finally {
					is.close();
				}

				zip = new ZipInputStream(new FileInputStream(file));
				boolean isBook = false, isDiary = false;
				Diarybook xmlBook = null;
				Diarypage xmlPage = null;
				while (true) {
					ZipEntry ze = zip.getNextEntry();
					if (ze == null)
						break;

					String filename = ze.getName();
					if ("diarybook.xml".equals(filename)) {
						xmlBook = Diarypage.readDiarybookData(diarybookList,
								zip);
						isBook = xmlBook != null;
					} else if ("diarypage.xml".equals(ze.getName())) {
						xmlPage = Diarypage.readDiarypageData(diarybookList,
								zip, true);
						isDiary = xmlPage != null;
					}
					if (!isBook || !isDiary) {
						zip.closeEntry();
						continue;
					}
					break;
				}
				zip.close();
				zip = null;

				this.file = file;
				if (xmlBook != null) {
					this.title = xmlBook.getTitle();
					this.sender = xmlBook.getFriendNames("", 1);
				}
				if (xmlPage != null) {
					this.lastModified = xmlPage.getLastModified();
				}
			} finally {
				if (zip != null) {
					try {
						zip.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	public static class PageDataAdapter extends ArrayAdapter<PageData> {
		private LayoutInflater inflater;
		private int layout;
		private Resources resource;

		PageDataAdapter(Context context, int textViewResourceId,
				List<PageData> objects) {
			super(context, textViewResourceId, objects);
			resource = context.getResources();
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The id passed as textViewResourceId is a whole row layout, inflated as a unit in
			// getView.
			layout = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Recycled rows are reused, and all three text fields are rewritten on each call, so
			// nothing from an earlier row remains.
			if (convertView == null) {
				view = inflater.inflate(layout, parent, false);
			} else {
				view = convertView;
			}

			PageData pagedata = getItem(position);
			((TextView) view.findViewById(R.id.title)).setText(pagedata.title);
			((TextView) view.findViewById(R.id.sender))
					.setText(pagedata.sender);
			((TextView) view.findViewById(R.id.last_modified))
					.setText(resource.getString(
							R.string.sDefaultDateTimeFormat,
							pagedata.lastModified));
			return view;
		}
	}
}
