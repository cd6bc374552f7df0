/*
 * Tests handing a book to an external photobook app: withApp registers an activity that answers
 * the photobook action, gives the sample book extra pages and brings the list back up to date.
 * Each test then drives the row's photobook dialog or the page chooser and checks the intent that
 * is passed on, or the toast that refuses the book. The handed-on intent carries the book as
 * strings in extras named info, book, content and page0, page1 and so on, one extra per page
 * handed on.
 */
package jp.co.velbemex.android.scrapbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotobookTest {
    /**
     * The action that both the registered filter and the handed-on intent must carry.
     */
    static final String ACTION = "com.tolot.android.action.CREATE_NEW_BOOK";

    /**
     * Set by withApp, which every test except the last one calls first.
     */
    private ListDiarybookActivity list;
    private Diarybook book;

    /** The photobook app is installed, and the sample book has the given pages beside its sample. */
    private void withApp(int morePages) throws Exception {
        ComponentName photobook = new ComponentName("com.tolot.android", "com.tolot.android.CreateBook");
        IntentFilter filter = new IntentFilter(ACTION);
        // Android resolves an implicit activity intent only against filters that include
        // CATEGORY_DEFAULT, so without it the app would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.content.pm.PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(photobook);
        shadowOf(pm).addIntentFilterForActivity(photobook, filter);
        list = ListDiarybookActivityTest.named();
        book = new Diarybook.List((CoDiaryApplication) list.getApplication()).getDiarybook(EditDiarybookActivityTest.SAMPLE_BOOK);
        // Pages are written straight to the database, each with a history time one second after
        // the previous one, so the list does not see them yet.
        for (int i = 0; i < morePages; i++) {
            Diarypage page = Diarypage.getEmptyDiarypage(book);
            page.addHistory(-1, "bob", "Bob", new Date(1400000000000L + i * 1000L));
            book.getDatabases().addDiarypage(page);
        }
        // returnTo requeries the list's managed cursors and restarts it, so the new pages are
        // counted.
        Launcher.returnTo(list);
    }

    private AlertDialog photobookDialog() {
        list.getListView().getChildAt(0).findViewById(R.id.button_photobook).performClick();
        Launcher.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Page rendering can take background work, so this waits up to ten seconds. If nothing has
     * started by then, getNextStartedActivity gives null and the checks that follow fail.
     */
    private Intent handedOn(android.app.Activity from) throws Exception {
        Launcher.runUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 10000);
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void allPagesAreRenderedAndHandedToThePhotobookApp() throws Exception {
        // One added page plus the sample page makes two pages, page0 and page1, so content refers
        // to page1 and no page2 extra exists.
        withApp(1);
        AlertDialog dialog = photobookDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        Intent intent = handedOn(list);
        assertEquals(ACTION, intent.getAction());
        assertTrue(intent.getStringExtra("info").contains("<info>"));
        assertTrue(intent.getStringExtra("book").contains("<title>Sample book</title>"));
        assertTrue(intent.getStringExtra("book").contains("<description>Made with Scrapbook Diary. https://"));
        assertTrue(intent.getStringExtra("content").contains("<itemref idref='page1'/>"));
        // The first src attribute in page0's markup is a file path, and that file must exist,
        // which shows the page was drawn to disk.
        Matcher image = Pattern.compile("src='([^']*)'").matcher(intent.getStringExtra("page0"));
        assertTrue(image.find());
        assertTrue(new File(image.group(1)).exists());
        assertNull(intent.getStringExtra("page2"));
    }

    @Test
    public void aBookWithNoPageOrTooManyPagesIsRefused() throws Exception {
        withApp(62);
        photobookDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        // The expected refusal message is formatted with the 62 that was passed in.
        assertEquals(list.getString(R.string.tolot_err_beyond_page_limit_on_dialog, 62), ShadowToast.getTextOfLatestToast());

        Diarybook empty = new Diarybook(new Diarybook.List((CoDiaryApplication) list.getApplication()));
        empty.setTitle("Empty");
        empty.updateDiarybook();
        Launcher.returnTo(list);
        // The new book is expected in the last row. Child indexes match adapter positions only
        // while the list is scrolled to its top and every row fits.
        int row = list.getListView().getAdapter().getCount() - 1;
        list.getListView().getChildAt(row).findViewById(R.id.button_photobook).performClick();
        Launcher.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        assertEquals(list.getString(R.string.tolot_err_no_page), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenPagesAloneAreHandedOn() throws Exception {
        withApp(2);
        photobookDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Launcher.idle();
        PhotobookSelectActivity select = (PhotobookSelectActivity) Launcher.follow(list);
        TextView count = (TextView) select.findViewById(R.id.idPhotobookSelectNumOfSelected);
        GridView pages = (GridView) select.findViewById(android.R.id.list);

        select.findViewById(R.id.idPhotobookSelectOk).performClick();
        assertEquals(select.getString(R.string.tolot_err_select_pages), ShadowToast.getTextOfLatestToast());
        select.findViewById(R.id.idPhotobookSelectAll).performClick();
        Launcher.idle();
        // With the sample page and two added pages, selecting all should count 3.
        String all = count.getText().toString();
        assertTrue(all, all.contains("3"));
        select.findViewById(R.id.idPhotobookDeselectAll).performClick();
        Launcher.idle();
        // After deselect all, clicking position 2 checks only the third page, so the count drops
        // to 1.
        pages.performItemClick(pages.getChildAt(2), 2, 2);
        Launcher.idle();
        assertTrue(((CheckBox) pages.getChildAt(2).findViewById(R.id.idPhotobookSelectListItemSelectBox)).isChecked());
        assertFalse(((CheckBox) pages.getChildAt(0).findViewById(R.id.idPhotobookSelectListItemSelectBox)).isChecked());
        assertTrue(count.getText().toString().contains("1"));
        // Saving state and building a second chooser from the same intent and that state, as a
        // rotation would, must keep the count of 1.
        Bundle state = new Bundle();
        select.onSaveInstanceState(state);
        PhotobookSelectActivity turned = Robolectric.buildActivity(PhotobookSelectActivity.class, select.getIntent()).setup(state).get();
        assertTrue(((TextView) turned.findViewById(R.id.idPhotobookSelectNumOfSelected)).getText().toString().contains("1"));

        // The single chosen page is handed on as page0, and no page1 follows.
        select.findViewById(R.id.idPhotobookSelectOk).performClick();
        Intent intent = handedOn(select);
        assertEquals(ACTION, intent.getAction());
        assertTrue(intent.getStringExtra("page0") != null);
        assertNull(intent.getStringExtra("page1"));
    }

    @Test
    public void withoutItsDatabaseThePageChooserClosesCleanly() throws Exception {
        StartupActivityTest.noDatabase();
        // Built with no intent after noDatabase, the chooser must finish during create, and
        // destroy must then complete without throwing.
        ActivityController<PhotobookSelectActivity> select = Robolectric.buildActivity(PhotobookSelectActivity.class);
        assertTrue(select.create().get().isFinishing());
        select.destroy();
    }
}
