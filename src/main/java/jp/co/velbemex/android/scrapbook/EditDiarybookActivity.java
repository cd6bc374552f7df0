/*
 * Edits an existing diary book or creates a new one through four pages: title with a friends list,
 * cover image, page background, and password. startNewActivity opens it with an optional book
 * global id. With an id, the book's values are copied into working fields. Without one, defaults
 * are used and the pages act as a wizard with back and next buttons. setCurrentView checks the
 * page being left before switching and sets up the page being shown. saveEdit reuses that check,
 * then writes every working field into the book and calls updateDiarybook. Friend add, edit and
 * delete go through managed dialogs, with selectedFriend naming the friend they act on, and
 * working state survives activity recreation through the bundle keys.
 */
package jp.co.velbemex.android.scrapbook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * 電子日記帳の編集
 */
public class EditDiarybookActivity extends Activity implements Constants,View.OnClickListener,AdapterView.OnItemClickListener{
    /**
     * Intent extra key that carries the book's global id; when it is absent, onCreate treats the
     * screen as creating a new book.
     */
    private static final String KEY_DIARYBOOKID = "Diarybook ID";
    /**
     * Ids of managed dialogs passed to showDialog. Add and edit friend share one layout in
     * onCreateDialog and differ only in the title and in whether onPrepareDialog clears
     * selectedFriend.
     */
    private static final int DLG_EDITFRIEND = 1;
    private static final int DLG_ADDFRIEND = 2;
    private static final int DLG_DELETEFRIEND = 3;
    private static final int DLG_DELETEBOOK = 4;
    private static final int DLG_ADDPACKAD = 6;

    /**
     * Keys under which onSaveInstanceState stores the working state that onCreate reads back after
     * recreation.
     */
    private static final String BUNDLE_TITLE = "bundle_title";
    private static final String BUNDLE_FRIENDSLIST = "bundle_friendslist";
    private static final String BUNDLE_COVERID = "bundle_coverid";
    private static final String BUNDLE_PAGEBGID = "bundle_pagebgid";
    private static final String BUNDLE_PASSWD = "bundle_passwd";
    private static final String BUNDLE_PASSWD_ENABLED = "bundle_passwd_enabled";
    private static final String BUNDLE_CURRENT_VIEW = "bundle_current_view";

    /**
     * Stays null while a new book is being created, until saveEdit builds one; its nullness also
     * turns on wizard buttons in setCurrentView and back-key paging in onKeyDown.
     */
    private Diarybook book;
    private Diarybook.List booklist;
    private Dialog dialog;
    /**
     * Working friends list: dialog edits change it, and it is only handed to the book in saveEdit,
     * so leaving without saving leaves the book's friends as they were.
     */
    private ArrayList<Diarybook.Friend> friendsList;
    private Diarybook.FriendsListAdapter friendsListAdapter;
    /**
     * Friend targeted by the edit and delete dialogs; null makes the friend dialog append a new
     * Friend instead of changing one.
     */
    private Diarybook.Friend selectedFriend = null;
    /**
     * Only editTitle1 is editable; the other three show the same title on the other pages and are
     * kept in step by setTitle.
     */
    private EditText editTitle1 = null;
    private TextView editTitle2 = null;
    private TextView editTitle3 = null;
    private TextView editTitle4 = null;
    /**
     * Fields of the friend dialog, looked up again in onCreateDialog and onPrepareDialog, and also
     * filled from a picked contact in onActivityResult.
     */
    private EditText editName = null;
    private EditText editMailaddr = null;
    private StockData.DataAdapter coverGridAdapter = null;
    private StockData.DataAdapter pagebgGridAdapter = null;
    /**
     * The four pages of the form; after onCreate hides them all, setCurrentView keeps exactly one
     * visible.
     */
    private View titleView = null;
    private View coverView = null;
    private View pagebgView = null;
    private View passwdView = null;
    private View emptyView;
    private View currentView = null;
    private String currentTitle = null;
    /**
     * Global ids of the chosen cover and background, changed by onItemClick and written to the
     * book in saveEdit.
     */
    public String currentCoverId = null;
    public String currentPagebgId = null;
    private boolean currentPasswdEnabled = false;
    /**
     * Starts empty even for a book that has a password, because only whether a password exists is
     * loaded.
     */
    private String currentPasswd = null;
    private Button btn_back = null;
    private Button btn_next = null;
    private CheckBox passwdEnabled = null;
    private EditText passwd = null;

    /**
     * 電子日記帳データを編集する場合の編集画面のアクティビティを開始する。
     * @param context 呼び出し元のアクティビティ
     * @param book 編集する電子日記帳データ
     */
    public static void startNewActivity (Context context, Diarybook book) {
        // A null book goes to the string overload with a null id, so no extra is added and the
        // screen opens in create mode.
        if (book == null) {
            startNewActivity(context, (String)null);
        }
        else {
            startNewActivity(context, book.getGlobalId());
        }
    }

    public static void startNewActivity (Context context, String diarybookGlobalId) {
        Intent intent = new Intent(context, EditDiarybookActivity.class);

        if (diarybookGlobalId != null) {
            intent.putExtra(KEY_DIARYBOOKID, diarybookGlobalId);
        }

        context.startActivity(intent);
    }

    /** (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window win = getWindow();
        // requestFeature must run before setContentView, which is why the window is set up first.
        win.requestFeature(Window.FEATURE_NO_TITLE);
        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.diarybook_edit);

        CoDiaryApplication app = (CoDiaryApplication) this.getApplication();
        // If the database can't be initialised, the activity finishes at once without wiring any
        // views.
        if (app.initDatabase(null) != null) {
            findViewById(R.id.button_addFriend).setOnClickListener(this);
            findViewById(R.id.button_cancel1).setOnClickListener(this);
            findViewById(R.id.button_cancel2).setOnClickListener(this);
            findViewById(R.id.button_save).setOnClickListener(this);
            findViewById(R.id.button_delete).setOnClickListener(this);
            btn_back = (Button)findViewById(R.id.button_back);
            btn_back.setOnClickListener(this);
            btn_next = (Button)findViewById(R.id.button_next);
            btn_next.setOnClickListener(this);
            findViewById(R.id.tab_pref1).setOnClickListener(this);
            findViewById(R.id.tab_pref2).setOnClickListener(this);
            findViewById(R.id.tab_pref3).setOnClickListener(this);
            findViewById(R.id.tab_pref4).setOnClickListener(this);
            findViewById(R.id.AddPackAd02).setOnClickListener(this);
            findViewById(R.id.AddPackAd03).setOnClickListener(this);

            titleView = findViewById(R.id.page01_ref);
            coverView = findViewById(R.id.page02_ref);
            pagebgView = findViewById(R.id.page03_ref);
            passwdView = findViewById(R.id.page04_ref);

            ProjectSettings projectSettings = app.getProjectSettings();
            // The add-pack links on the cover and background pages are hidden when the project
            // settings don't ask for resource links.
            if(!projectSettings.needShowingResourceLink())
            {
                coverView.findViewById(R.id.AddPackAd02).setVisibility(View.GONE);
                pagebgView.findViewById(R.id.AddPackAd03).setVisibility(View.GONE);
            }

            editTitle1 = (EditText)findViewById(R.id.edit_title);
            editTitle2 = (TextView)findViewById(R.id.edit_title_pref2);
            editTitle3 = (TextView)findViewById(R.id.edit_title_pref3);
            editTitle4 = (TextView)findViewById(R.id.edit_title_pref4);
            // Leaving the title field commits its text through setTitle, so the read-only copies
            // on the other pages match, and closes the soft keyboard.
            editTitle1.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        setTitle(((EditText)v).getText().toString());
                        InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            });

            emptyView = this.findViewById(R.id.friendListEmpty);

            this.friendsList = new ArrayList<Diarybook.Friend>();

            passwd = (EditText)findViewById(R.id.edit_password);
            passwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
            });
            passwdEnabled = (CheckBox)findViewById(R.id.edit_password_enabled);
            // While the box is unchecked, the password field is disabled and not focusable, so it
            // can't be typed into.
            passwdEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    currentPasswdEnabled = isChecked;
                    passwd.setEnabled(isChecked);
                    passwd.setFocusable(isChecked);
                    passwd.setFocusableInTouchMode(isChecked);
                }
            });

            booklist = new Diarybook.List((CoDiaryApplication)getApplication());

            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();

            // Extras present means edit mode: the book is looked up by its id, and each of its
            // friends is cloned into the working list.
            if (bundle != null) {
                String diarybookId = bundle.getString(KEY_DIARYBOOKID);
                this.book = booklist.getDiarybook(diarybookId);

                this.setTitle(book.getTitle());
                for ( Diarybook.Friend s: book.getFriends() ) {
                    friendsList.add(s.clone());
                }
                this.currentCoverId = book.getCoverId();
                this.currentPagebgId = book.getPagebgId();
                this.currentPasswd = "";
                // Password protection counts as on when the book has any password, but the text
                // field starts empty.
                this.currentPasswdEnabled = (book.getPassword() != null);
                // Edit mode hides the new-book header and footer; create mode below hides the
                // edit-mode ones instead.
                findViewById(R.id.header_new).setVisibility(View.GONE);
                findViewById(R.id.footer_new).setVisibility(View.GONE);
            }
            else {
                this.setTitle("");
                this.book = null;
                this.friendsList.clear();
                // Default cover and background ids for a new book.
                this.currentCoverId = "0000000000000000_0000000000000000_0000000000000000__30000010";
                this.currentPagebgId = "0000000000000000_0000000000000000_0000000000000000__40000010";
                this.currentPasswd = "";
                this.currentPasswdEnabled = false;
                findViewById(R.id.header_edit).setVisibility(View.GONE);
                findViewById(R.id.footer_edit).setVisibility(View.GONE);
            }

            // All pages start hidden so that the following setCurrentView call shows just one.
            titleView.setVisibility(View.INVISIBLE);
            coverView.setVisibility(View.INVISIBLE);
            pagebgView.setVisibility(View.INVISIBLE);
            passwdView.setVisibility(View.INVISIBLE);

            // Saved state overrides what was loaded from the intent. Because currentView is still
            // null here, setCurrentView skips the leave-page check and simply shows the stored
            // page.
            if(savedInstanceState != null) {
                friendsList = (ArrayList<Diarybook.Friend>)savedInstanceState.getSerializable(BUNDLE_FRIENDSLIST);
                currentCoverId = savedInstanceState.getString(BUNDLE_COVERID);
                currentPagebgId = savedInstanceState.getString(BUNDLE_PAGEBGID);
                currentPasswd = savedInstanceState.getString(BUNDLE_PASSWD);
                currentPasswdEnabled = savedInstanceState.getBoolean(BUNDLE_PASSWD_ENABLED);
                int currentViewId = savedInstanceState.getInt(BUNDLE_CURRENT_VIEW);
                setCurrentView(findViewById(currentViewId));
                setTitle(savedInstanceState.getString(BUNDLE_TITLE));
            }
            else {
                // A fresh start always opens on the title page.
                setCurrentView(titleView);
            }
        }
        else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_TITLE, this.currentTitle);
        outState.putSerializable(BUNDLE_FRIENDSLIST, this.friendsList);
        outState.putString(BUNDLE_COVERID, this.currentCoverId);
        outState.putString(BUNDLE_PAGEBGID, this.currentPagebgId);
        // currentPasswd is only refreshed when the password page is left, so the field is read
        // here to keep text typed on that page.
        this.currentPasswd = passwd.getText().toString(); // need to get the latest value.
        outState.putString(BUNDLE_PASSWD, this.currentPasswd);
        outState.putBoolean(BUNDLE_PASSWD_ENABLED, passwdEnabled.isChecked());
        // The page is stored by view id and turned back into a view with findViewById on restore.
        outState.putInt(BUNDLE_CURRENT_VIEW, this.currentView.getId());
    }

    @SuppressLint("InlinedApi")
	@Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // 262145: アドレス帳からの連絡先選択
        if (resultCode == RESULT_OK && requestCode == 262145) {
            // Handles a contact picked from the address book: it reads the contact's id and
            // display name, then queries every email row belonging to that contact id.
            Cursor c = null;
            try {
                c = getContentResolver().query(data.getData(), null, null, null, null);
                if (c.moveToFirst()) {
                    String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    String name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                    String email = null;
                    final Cursor ec = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                               null,
                                               ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                               new String[] { id },
                                               null);
                    // With more than one address, a list dialog is shown and email stays null, so
                    // the mail field is cleared below until the user picks. For example, picking
                    // the second entry gives which = 1, and moveToFirst followed by move(1) lands
                    // on that row.
                    if (ec.getCount() > 1) {
                        AlertDialog.Builder bld = new AlertDialog.Builder(this);
                        bld.setCursor(ec, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ec.moveToFirst();
                                ec.move(which);
                                editMailaddr.setText(ec.getString(ec.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA)));
                                ec.close();
                            }
                        }, ContactsContract.CommonDataKinds.Email.DATA);
                        bld.setTitle("メールアドレスを選択");
                        AlertDialog dlg = bld.create();
                        dlg.setOwnerActivity(this);
                        dlg.show();
                    }
                    else if (ec.moveToFirst()) {
                        // Exactly one address is used directly; with none, email stays null and
                        // the mail field is emptied.
                        email = ec.getString(ec.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));
                        ec.close();
                    }
                    else {
                        ec.close();
                    }

                    // The dialog's fields are overwritten even when the user had already typed
                    // into them.
                    editName.setText(name);
                    editMailaddr.setText(email);
                }
            } finally {
                // The contact cursor is closed whether or not the query found a row.
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * 表示ビュー拡張設定
     */
    private boolean setCurrentView(View view) {
        // Returns true when the page being left fails its check, in which case the page does not
        // change; returns false after switching. For example, leaving the title page with "   "
        // matches the blank pattern, shows a toast and returns true.
        boolean errorOccured  = true;
        // ビュー毎の初期設定
        if(currentView == titleView) {
            String title = editTitle1.getText().toString();
            // The pattern matches an empty title or one made only of whitespace.
            if (title.matches("^\\s*$")) {
                Toast.makeText(this.getApplication(), R.string.sErrorBookTitleEmpty, Toast.LENGTH_SHORT).show();
                return errorOccured;
            }
            else {
                this.setTitle(title);
            }
        }
        else if (currentView == coverView) {
            // 特に初期設定はなし
        }
        else if (currentView == pagebgView) {
            // 特に初期設定はなし
        }
        else if (currentView == passwdView) {
            // Leaving the password page copies the checkbox and text into the working fields.
            this.currentPasswdEnabled = passwdEnabled.isChecked();
            this.currentPasswd = passwd.getText().toString();
            // An enabled but empty password is rejected only when there is no existing password.
            // When editing a book that already has one, the field may stay empty.
            if (currentPasswdEnabled && "".equals(currentPasswd) && (book == null || book.getPassword() == null)) {
                Toast.makeText(this.getApplication(), R.string.sErrorBookPasswdEmpty, Toast.LENGTH_SHORT).show();
                return errorOccured;
            }
        }
        // 現在ビューの非表示
        if (currentView != null) {
            currentView.setVisibility(View.INVISIBLE);
        }

        // 現在ビューを選択ビューへ書き換え
        currentView = view;
        currentView.setVisibility(View.VISIBLE);

        // 選択ビュー毎の初期設定
        if (currentView == titleView) {
            // Setup runs on every switch, but the friends and grid setups return early once their
            // adapter exists, so later visits don't rebuild them.
            setupFriendsList();
        }
        else if (currentView == coverView) {
            setupCoverGrid();
        }
        else if (currentView == pagebgView) {
            setupPagebgGrid();
        }
        else if (currentView == passwdView) {
            setupPasswd();
        }
        // 共通処理
        if (book == null) {
            // Wizard buttons apply only when creating a book: back is disabled on the first page,
            // and next reads Finish on the last page.
            btn_back.setEnabled(true);
            btn_next.setEnabled(true);
            btn_next.setText(R.string.sButtonTextNext);
            if (currentView == titleView) {
                btn_back.setEnabled(false);
            }
            else if (currentView == passwdView) {
                btn_next.setText(R.string.sButtonTextFinish);
            }
        }
        errorOccured  = false;
        return errorOccured ;
    }

    /**
     * 友達リストの初期設定
     */
    private void setupFriendsList() {
        // The adapter is built over friendsList. The dialog handlers change that list and call
        // notifyDataSetChanged, and the observer then shows or hides the empty-list view.
        if (this.friendsListAdapter == null) {
            this.friendsListAdapter = new Diarybook.FriendsListAdapter(this, friendsList);
            ListView friendsListView = (ListView) findViewById(R.id.friendsList);
            friendsListView.setAdapter(friendsListAdapter);
            emptyView.setVisibility(friendsListAdapter.isEmpty() ? View.VISIBLE : View.GONE);
            friendsListAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    emptyView.setVisibility(friendsListAdapter.isEmpty() ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * 表紙Gridの初期設定
     */
    private void setupCoverGrid() {
        // The cover grid is filled from StockCover and scrolled to the position the adapter
        // reports as selected.
        if (coverGridAdapter == null) {
            coverGridAdapter = StockCover.getDataAdapter(this);
            GridView grid = (GridView)findViewById(R.id.coverGrid);
            grid.setAdapter(coverGridAdapter);
            grid.setOnItemClickListener(this);
            grid.setSelection(coverGridAdapter.getSelection());
        }
    }

    /**
     * 背景Gridの初期設定
     */
    private void setupPagebgGrid() {
        // Same setup as the cover grid, but for page backgrounds from StockPageBg.
        if (pagebgGridAdapter == null) {
            pagebgGridAdapter = StockPageBg.getDataAdapter(this);
            GridView grid = (GridView)findViewById(R.id.pagebackGrid);
            grid.setAdapter(pagebgGridAdapter);
            grid.setOnItemClickListener(this);
            grid.setSelection(pagebgGridAdapter.getSelection());
        }
    }

	/**
	 * パスワードの設定
	 */
	private void setupPasswd() {
		// Runs on every visit, copying the working enabled flag into the checkbox and the field's
		// enabled and focus state.
		passwdEnabled.setChecked(currentPasswdEnabled);
		passwd.setEnabled(currentPasswdEnabled);
		passwd.setFocusable(currentPasswdEnabled);
		passwd.setFocusableInTouchMode(currentPasswdEnabled);
	}

    /**
     * タイトルの設定
     */
    private void setTitle(String title) {
        // currentTitle is the value saved to the bundle; the four views only display it.
        this.currentTitle = title;
        editTitle1.setText(title);
        editTitle2.setText(title);
        editTitle3.setText(title);
        editTitle4.setText(title);
    }

    /** (非 Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // すべてのItemの背景を選択されていないItemの背景に戻す。
        int l = parent.getChildCount();
        // Clears the highlight from every child the grid currently holds before marking the tapped
        // item.
        for (int i=0; i<l; i++) {
            parent.getChildAt(i).setBackgroundResource(R.drawable.border_no);
        }

        // 選択されたItemの背景を有効Itemにする。
        view.setBackgroundResource(R.drawable.border);
        // The item's tag is its StockData. Which adapter the grid uses decides whether the cover
        // id or the background id is updated.
        String globalid = ((StockData)view.getTag()).getGlobalId();
        StockData.DataAdapter adapter = (StockData.DataAdapter)parent.getAdapter();
        if (adapter == coverGridAdapter) {
            this.currentCoverId = globalid;
        }
        else if (adapter == pagebgGridAdapter) {
            this.currentPagebgId = globalid;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
        case DLG_EDITFRIEND:
        case DLG_ADDFRIEND:
            {
                // Runs once per dialog id; the same dialog is reused later, so per-use values are
                // set in onPrepareDialog.
                View view = this.getLayoutInflater().inflate(R.layout.dialog_addfriend, null);
                this.editName = (EditText)view.findViewById(R.id.name);
                this.editMailaddr = (EditText)view.findViewById(R.id.mailaddr);
                view.findViewById(R.id.pickFromAddressbook).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent pickIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        // The request code must match the one onActivityResult checks for the
                        // contact pick.
                        startActivityForResult(pickIntent , 262145);
                    }
                });
                view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String name = editName.getText().toString();
                        String mail = editMailaddr.getText().toString();
                        boolean err = false;
                        Toast t = null;
                        // Checks run in this order: empty name, duplicate name, malformed mail,
                        // duplicate mail. Only the first failure is shown, and an empty mail
                        // address is allowed. selectedFriend is passed to the duplicate checks.
                        if ("".equals(name)) {
                            err = true;
                            t = Toast.makeText(EditDiarybookActivity.this, R.string.sErrorNoFriendName, Toast.LENGTH_SHORT);
                        }
                        else if (Diarybook.Friend.checkName(friendsList, name, selectedFriend)) {
                            err = true;
                            t = Toast.makeText(EditDiarybookActivity.this, R.string.sErrorDuplicateName, Toast.LENGTH_SHORT);
                        }
                        else if (!"".equals(mail) && !Utils.checkMailAddr(mail)) {
                            err = true;
                            t = Toast.makeText(EditDiarybookActivity.this, R.string.sErrorInvalidMailaddr, Toast.LENGTH_SHORT);
                        }
                        else if (!"".equals(mail) && Diarybook.Friend.checkMailAddr(friendsList, mail, selectedFriend)) {
                            err = true;
                            t = Toast.makeText(EditDiarybookActivity.this, R.string.sErrorDuplicateMailaddr, Toast.LENGTH_SHORT);
                        }
                        if (err) {
                            t.setGravity(Gravity.CENTER, 0, 0);
                            t.show();
                        }
                        else {
                            // Editing changes the selected friend in place; adding appends a new
                            // Friend whose first argument is empty.
                            if (selectedFriend != null) {
                                selectedFriend.setName(name);
                                selectedFriend.setMailaddr(mail);
                            }
                            else {
                                friendsList.add(new Diarybook.Friend("",name,mail));
                            }
                            // dialog holds the instance stored by onPrepareDialog just before this
                            // dialog was shown.
                            dialog.dismiss();
                            friendsListAdapter.notifyDataSetChanged();
                        }
                    }
                });
                view.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                dlg = new Dialog(this, android.R.style.Theme_Dialog);
                dlg.setTitle( (id==DLG_ADDFRIEND)? R.string.sAddFriendDialogTitle: R.string.sEditFriendDialogTitle);
                dlg.setContentView(view);
            }
            break;
        case DLG_DELETEFRIEND:
            dlg = new AlertDialog.Builder(this)
                    .setMessage(R.string.sWarningDeleteFriend)
                    .setPositiveButton(R.string.sButtonTextDelete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Removal goes through the adapter, which also refreshes the list;
                            // selectedFriend is then cleared.
                            friendsListAdapter.remove(selectedFriend);
                            selectedFriend = null;
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            break;
        case DLG_DELETEBOOK:
            dlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.sDeleteDiarybookConfirmTitle)
                    .setMessage(R.string.sDeleteDiarybookConfirmMessage)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The book is deleted and the screen closes; this dialog is only
                            // offered in edit mode, where book is set.
                            book.deleteDiarybook();
                            EditDiarybookActivity.this.finish();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            break;
        case DLG_ADDPACKAD:
            dlg = ((CoDiaryApplication)getApplication()).startAddPackAd(this);
            break;
        }
        return dlg;
    }

    /** (非 Javadoc)
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Stored so the friend dialog's buttons can dismiss or cancel the dialog on screen.
        this.dialog = dialog;

        switch (id) {
        // Add falls through into the edit case after clearing selectedFriend, so both share the
        // field setup below.
        case DLG_ADDFRIEND:
            this.selectedFriend = null;
        case DLG_EDITFRIEND:
            // The fields are looked up on the dialog being shown, and filled from selectedFriend,
            // or emptied when adding.
            editName = (EditText)dialog.findViewById(R.id.name);
            editMailaddr = (EditText)dialog.findViewById(R.id.mailaddr);
            if (this.selectedFriend != null) {
                editName.setText(this.selectedFriend.getName());
                editMailaddr.setText(this.selectedFriend.getMailaddr());
            }
            else {
                editName.setText("");
                editMailaddr.setText("");
            }
            editName.requestFocus();
            break;
        }
    }

    /** (非 Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // In create mode the back key steps back one page through onBackButton, which finishes
        // only from the title page.
        if(book == null && keyCode == KeyEvent.KEYCODE_BACK) {
            onBackButton();
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /** (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {
        // One handler serves the layout buttons and the friend rows; a row's edit and delete
        // buttons carry their Friend as the view tag.
        if(v.getId() == R.id.button_addFriend) {
            this.selectedFriend = null;
            showDialog(DLG_ADDFRIEND);
        }
        else if (v.getId() == R.id.friendsList_row_editButton) {
            this.selectedFriend = (Diarybook.Friend)v.getTag();
            showDialog(DLG_EDITFRIEND);
        }
        else if (v.getId() == R.id.friendsList_row_deleteButton) {
            this.selectedFriend = (Diarybook.Friend)v.getTag();
            showDialog(DLG_DELETEFRIEND);
        }
        else if (v.getId() == R.id.button_save) {
            // The screen closes only if saveEdit passed its checks.
            if(this.saveEdit()) {
                this.finish();
            }
        }
        else if (v.getId() == R.id.button_cancel1 || v.getId() == R.id.button_cancel2) {
            // Cancelling just closes the screen; nothing has been written to the book, so the
            // working edits are dropped.
            this.cancelEdit();
            this.finish();
        }
        else if (v.getId() == R.id.button_delete) {
            showDialog(DLG_DELETEBOOK);
        }
        else if (v.getId() == R.id.button_back) {
            onBackButton();
        }
        else if (v.getId() == R.id.button_next) {
            onNextButton();
        }
        else if (v.getId() == R.id.tab_pref1) {
            // Tabs switch through setCurrentView, so an invalid page can't be left by tab either.
            setCurrentView(titleView);
        }
        else if (v.getId() == R.id.tab_pref2) {
            setCurrentView(coverView);
        }
        else if (v.getId() == R.id.tab_pref3) {
            setCurrentView(pagebgView);
        }
        else if (v.getId() == R.id.tab_pref4) {
            setCurrentView(passwdView);
        }
        else if (v.getId() == R.id.AddPackAd02 || v.getId() == R.id.AddPackAd03) {
            showDialog(DLG_ADDPACKAD);
        }
    }

    /**
     * ネクストボタン押下処理
     */
    private void onNextButton() {
        // Moves forward one page; on the password page it saves and closes if the save succeeds.
        if (currentView == titleView) {
            setCurrentView(coverView);
        }
        else if (currentView == coverView) {
            setCurrentView(pagebgView);
        }
        else if (currentView == pagebgView) {
            setCurrentView(passwdView);
        }
        else if (currentView == passwdView) {
            if (saveEdit()) {
                finish();
            }
        }
    }

    /**
     * バックボタン押下処理
     */
    private void onBackButton() {
        // Moves back one page; on the title page it closes without saving.
        if (currentView == passwdView) {
            setCurrentView(pagebgView);
        }
        else if (currentView == pagebgView) {
            setCurrentView(coverView);
        }
        else if (currentView == coverView) {
            setCurrentView(titleView);
        }
        else if (currentView == titleView) {
            finish();
        }
    }

    private void cancelEdit() {
    }

    private boolean saveEdit() {
        boolean success = true;

        // Calling setCurrentView with the page already shown re-runs that page's leave check, such
        // as the title or password check. On failure nothing is written and false is returned.
        if (setCurrentView(currentView)) {
            return false;
        }

        String title = editTitle1.getText().toString();
        if(this.book == null) {
            // In create mode the new book is made here, tied to the shared book list.
            this.book = new Diarybook(this.booklist);
        }
        this.book.setTitle(title);
        this.book.setFriends(this.friendsList);
        this.book.setCoverid(this.currentCoverId);
        this.book.setPagebgid(this.currentPagebgId);
        // With protection off, the password is set to null whatever text was typed.
        if (this.currentPasswdEnabled) {
        	this.book.setPassword(this.currentPasswd);
        }
        else {
        	this.book.setPassword(null); // delete password
        }
        // Writes the updated book after all fields are set.
        this.book.updateDiarybook();

        return success;
    }

	/**
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Activity start is reported on both onStart and onRestart.
		AnalyzeUtil.reportActivityStart(this);
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		AnalyzeUtil.reportActivityStart(this);
	}

}
