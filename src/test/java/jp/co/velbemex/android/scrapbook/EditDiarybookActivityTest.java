/*
 * Robolectric tests for creating, editing and deleting a diary book through EditDiarybookActivity,
 * and for the list-row actions that lead to it: the password prompt, the new-page menu, friend
 * entry and an address-book pick. Each test starts from ListDiarybookActivityTest.named() and
 * drives screens by taps, grid picks and the latest dialog. It then checks stored state through a
 * fresh Diarybook.List over the application, or checks toasts or the intent the activity started.
 * The Contacts provider, registered for the contacts authority, gives the address-book pick fixed
 * rows to read.
 */
package jp.co.velbemex.android.scrapbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditDiarybookActivityTest {
    /**
     * Id of the book present after named(); the editing test finds it titled "Sample book".
     */
    static final String SAMPLE_BOOK = "0000000000000000_0000000000000000_0000000000000000__10000001";
    /**
     * Cover and page-background ids that are stored when position 1 is picked on the cover and
     * page-background grids.
     */
    static final String RED_COVER = "0000000000000000_0000000000000000_0000000000000000__30000011";
    static final String MINT_PAGEBG = "0000000000000000_0000000000000000_0000000000000000__40000011";

    /** The host's contacts: one contact with one mail address. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers two kinds of query. An email query returns a mail row only when its first
         * selection argument is "7", so such queries must pass at least one argument. Any other
         * Uri returns one contact whose _ID is "7", so picking that contact resolves to a name and
         * one mail address.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                MatrixCursor mails = new MatrixCursor(new String[] { "_id", ContactsContract.CommonDataKinds.Email.DATA });
                if ("7".equals(args[0])) {
                    mails.addRow(new Object[] { 1, "dave@example.com" });
                }
                return mails;
            }
            MatrixCursor contact = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME });
            contact.addRow(new Object[] { "7", "Dave" });
            return contact;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Launcher.idle();
    }

    /**
     * Fills the latest dialog's name and mail fields and confirms with button1. Rejected entries
     * raise a toast, which the tests check right after.
     */
    private static void friend(Activity editor, String name, String mail) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        ((EditText) dialog.findViewById(R.id.mailaddr)).setText(mail);
        dialog.findViewById(R.id.button1).performClick();
        Launcher.idle();
    }

    /**
     * Clicks the grid's child at position, passing the position as the item id as well.
     */
    private static void pick(Activity editor, int grid, int position) {
        GridView view = (GridView) editor.findViewById(grid);
        view.performItemClick(view.getChildAt(position), position, position);
    }

    private static void assertToast(Activity activity, int text) {
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Taps the list's add button and returns the activity it starts through Launcher.follow.
     */
    private static Activity newBook(ListDiarybookActivity list) throws Exception {
        tap(list, R.id.idBooklistAddBookButton);
        return Launcher.follow(list);
    }

    @Test
    public void theWizardSavesANewBookThatTheListShows() throws Exception {
        ListDiarybookActivity list = ListDiarybookActivityTest.named();
        Activity editor = newBook(list);
        ((EditText) editor.findViewById(R.id.edit_title)).setText("Trip");
        // The wizard runs in order: title and a friend, then cover, then page background, then
        // password. Each button_next moves on, and the last one finishes the editor.
        tap(editor, R.id.button_addFriend);
        friend(editor, "Bob", "bob@example.com");
        tap(editor, R.id.button_next);
        pick(editor, R.id.coverGrid, 1);
        tap(editor, R.id.button_next);
        pick(editor, R.id.pagebackGrid, 1);
        tap(editor, R.id.button_next);
        ((CheckBox) editor.findViewById(R.id.edit_password_enabled)).setChecked(true);
        ((EditText) editor.findViewById(R.id.edit_password)).setText("secret");
        tap(editor, R.id.button_next);
        assertTrue(editor.isFinishing());

        // The new book is the second entry (index 1), after the sample book.
        Diarybook book = new Diarybook.List((CoDiaryApplication) list.getApplication()).get(1);
        assertEquals("Trip", book.getTitle());
        assertEquals(RED_COVER, book.getCoverId());
        assertEquals(MINT_PAGEBG, book.getPagebgId());
        // The stored password is the MD5 hex of the typed text, not the text itself.
        assertEquals(Utils.getMD5SumHex("secret"), book.getPassword());
        assertEquals("bob@example.com", book.getFriends().get(0).getMailaddr());

        // Back on the list, the second row shows the title, the friend's name, the lock icon and
        // the cover's colour at (10,10).
        Launcher.returnTo(list);
        View row = list.getListView().getChildAt(1);
        assertEquals("Trip", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Bob", ((TextView) row.findViewById(R.id.friends)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.lockKey).getVisibility());
        ImageView cover = (ImageView) row.findViewById(R.id.cover);
        assertEquals(0xFFC62828, ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(10, 10));
    }

    @Test
    public void aLockedBookAsksItsPasswordBeforeARowAction() throws Exception {
        ListDiarybookActivity list = ListDiarybookActivityTest.named();
        // The password is set and saved on the sample book before returning to the list, so the
        // row's actions see the lock.
        Diarybook book = new Diarybook.List((CoDiaryApplication) list.getApplication()).getDiarybook(SAMPLE_BOOK);
        book.setPassword("secret");
        book.updateDiarybook();
        Launcher.returnTo(list);
        View row = list.getListView().getChildAt(0);
        // The row's setting button is tried twice, fetching the latest dialog each time. A wrong
        // password shows the mismatch toast and starts nothing; the right one starts
        // EditDiarybookActivity.
        for (String password : new String[] { "wrong", "secret" }) {
            row.findViewById(R.id.button_setting).performClick();
            Launcher.idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.password)).setText(password);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Launcher.idle();
            Intent next = shadowOf(list).getNextStartedActivity();
            if (password.equals("wrong")) {
                assertToast(list, R.string.sErrorPasswordMissmatch);
                assertNull(next);
            } else {
                assertEquals(EditDiarybookActivity.class.getName(), next.getComponent().getClassName());
            }
        }
    }

    @Test
    public void theNewPageMenuOpensTheChosenEditorAndCanBecomeTheDefault() throws Exception {
        ListDiarybookActivity list = ListDiarybookActivityTest.named();
        View newPage = list.getListView().getChildAt(0).findViewById(R.id.button_newpage);
        newPage.performClick();
        Launcher.idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView modes = (ListView) menu.findViewById(R.id.context_list);
        // The menu offers two modes. Ticking chk_standard shows its warning.
        assertEquals(2, modes.getAdapter().getCount());
        ((CheckBox) menu.findViewById(R.id.chk_standard)).setChecked(true);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.warning_standard).getVisibility());
        // Choosing position 1 starts EditDiarypageActivity for the sample book with template mode
        // off. Because the box was ticked, "normal" is stored under PrefKey_NewpageMode.
        modes.performItemClick(modes.getChildAt(1), 1, 1);
        Launcher.idle();
        Intent editor = shadowOf(list).getNextStartedActivity();
        assertEquals(EditDiarypageActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(SAMPLE_BOOK, editor.getStringExtra("key_bookid"));
        assertFalse(editor.getBooleanExtra("key_templatemode", true));
        assertEquals("normal", ((CoDiaryApplication) list.getApplication()).getStringPreference("PrefKey_NewpageMode", null));

        // With that default stored, a second press shows no new dialog: the latest is still the
        // earlier menu and it is hidden. It goes straight to the page editor.
        newPage.performClick();
        Launcher.idle();
        assertEquals(menu, ShadowDialog.getLatestDialog());
        assertFalse(menu.isShowing());
        assertEquals(EditDiarypageActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void titlePasswordAndFriendsAreCheckedBeforeTheyAreKept() throws Exception {
        Activity editor = newBook(ListDiarybookActivityTest.named());
        // Next with an empty title gives a toast and stays on the first page, where page01_ref is
        // visible.
        tap(editor, R.id.button_next);
        assertToast(editor, R.string.sErrorBookTitleEmpty);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.page01_ref).getVisibility());

        tap(editor, R.id.button_addFriend);
        // Each bad entry is refused with its own toast, in turn: empty name, malformed mail,
        // duplicate name and duplicate mail. Each retry refills the latest dialog.
        friend(editor, "", "");
        assertToast(editor, R.string.sErrorNoFriendName);
        friend(editor, "Bob", "bob at example");
        assertToast(editor, R.string.sErrorInvalidMailaddr);
        friend(editor, "Bob", "bob@example.com");
        tap(editor, R.id.button_addFriend);
        friend(editor, "Bob", "");
        assertToast(editor, R.string.sErrorDuplicateName);
        friend(editor, "Carol", "bob@example.com");
        assertToast(editor, R.string.sErrorDuplicateMailaddr);
        friend(editor, "Carol", "carol@example.com");

        // Editing row 1 renames the second friend. Deleting row 0, confirmed by the alert, removes
        // the first, leaving one friend whose adapter item prints as the new name.
        ListView friends = (ListView) editor.findViewById(R.id.friendsList);
        friends.getChildAt(1).findViewById(R.id.friendsList_row_editButton).performClick();
        Launcher.idle();
        friend(editor, "Caroline", "carol@example.com");
        friends.getChildAt(0).findViewById(R.id.friendsList_row_deleteButton).performClick();
        Launcher.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        assertEquals(1, friends.getAdapter().getCount());
        assertEquals("Caroline", friends.getAdapter().getItem(0).toString());

        ((EditText) editor.findViewById(R.id.edit_title)).setText("Trip");
        // Three next taps reach the password step. Enabling a password without typing one gives
        // the empty-password toast, and the editor stays open.
        tap(editor, R.id.button_next);
        tap(editor, R.id.button_next);
        tap(editor, R.id.button_next);
        ((CheckBox) editor.findViewById(R.id.edit_password_enabled)).setChecked(true);
        tap(editor, R.id.button_next);
        assertToast(editor, R.string.sErrorBookPasswdEmpty);
        assertFalse(editor.isFinishing());
    }

    @Test
    public void aFriendIsPickedFromTheAddressBook() throws Exception {
        // Registers Contacts for ContactsContract.AUTHORITY so the editor's contact queries reach
        // it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Activity editor = newBook(ListDiarybookActivityTest.named());
        tap(editor, R.id.button_addFriend);
        ShadowDialog.getLatestDialog().findViewById(R.id.pickFromAddressbook).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A result whose Uri ends in contact id "7" makes the editor query the provider. The
        // dialog is then filled with that contact's name and its one mail address.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Dave", ((EditText) dialog.findViewById(R.id.name)).getText().toString());
        assertEquals("dave@example.com", ((EditText) dialog.findViewById(R.id.mailaddr)).getText().toString());
    }

    @Test
    public void editingKeepsChangesAndDeletingRemovesTheBookAndItsPages() throws Exception {
        ListDiarybookActivity list = ListDiarybookActivityTest.named();
        // The row's setting button opens the editor for the sample book, without the new-book
        // header.
        list.getListView().getChildAt(0).findViewById(R.id.button_setting).performClick();
        Launcher.idle();
        Activity editor = Launcher.follow(list);
        assertEquals(View.GONE, editor.findViewById(R.id.header_new).getVisibility());
        EditText title = (EditText) editor.findViewById(R.id.edit_title);
        assertEquals("Sample book", title.getText().toString());
        title.setText("My sample");
        // All four tabs must be fully on screen. Touching tab 4 shows page 4, and tab 2 brings
        // back the cover grid for the pick.
        for (int id : new int[] { R.id.tab_pref1, R.id.tab_pref2, R.id.tab_pref3, R.id.tab_pref4 }) {
            Launcher.assertShownWhole(editor.findViewById(id));
        }
        Launcher.touch(editor.findViewById(R.id.tab_pref4));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.page04_ref).getVisibility());
        tap(editor, R.id.tab_pref2);
        pick(editor, R.id.coverGrid, 1);
        tap(editor, R.id.button_save);
        assertTrue(editor.isFinishing());
        CoDiaryApplication app = (CoDiaryApplication) list.getApplication();
        Diarybook book = new Diarybook.List(app).getDiarybook(SAMPLE_BOOK);
        assertEquals("My sample", book.getTitle());
        assertEquals(RED_COVER, book.getCoverId());

        // The sample page's data folder is noted before deletion so its removal can be checked.
        File pageDir = new Diarybook.List(app).getDiarypage(StartupActivityTest.SAMPLE_PAGE).getDatadir();
        assertTrue(pageDir.exists());
        // A fresh editor is built with the "Diarybook ID" extra. Confirmed deletion removes the
        // book, its page and the page folder, and the list is empty on return.
        editor = Robolectric.buildActivity(EditDiarybookActivity.class,
                new Intent().putExtra("Diarybook ID", SAMPLE_BOOK)).setup().get();
        tap(editor, R.id.button_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        assertTrue(editor.isFinishing());
        assertNull(new Diarybook.List(app).getDiarybook(SAMPLE_BOOK));
        assertNull(new Diarybook.List(app).getDiarypage(StartupActivityTest.SAMPLE_PAGE));
        assertFalse(pageDir.exists());
        Launcher.returnTo(list);
        assertEquals(0, list.getListView().getAdapter().getCount());
    }

    @Test
    public void theAddPackLinkSendsTheBrowserToThePacks() throws Exception {
        Activity editor = newBook(ListDiarybookActivityTest.named());
        ((EditText) editor.findViewById(R.id.edit_title)).setText("Trip");
        // After a title is set, next reaches the page holding the AddPackAd02 link. Confirming its
        // alert starts ACTION_VIEW, whose data is the sUrlNeedPay string followed by
        // getInstalledPackages().
        tap(editor, R.id.button_next);
        tap(editor, R.id.AddPackAd02);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        Intent browser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        CoDiaryApplication app = (CoDiaryApplication) editor.getApplication();
        assertEquals(editor.getString(R.string.sUrlNeedPay) + app.getInstalledPackages(), browser.getDataString());
    }
}
