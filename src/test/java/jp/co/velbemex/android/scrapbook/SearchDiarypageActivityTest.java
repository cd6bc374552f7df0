/*
 * Checks page search opened from the book list. A dialog with words, a creator spinner and a start
 * date filters pages. Results show their count, writer and date, and a row opens the viewer or,
 * for a locked book, asks its password first. pages adds one page to the sample book, with a June
 * 2014 history entry and a balloon reading "A picnic", and keeps the list and book in fields.
 * search fills a dialog, confirms it, and waits until rows appear or the empty-result view shows
 * with the dialog closed.
 */
package jp.co.velbemex.android.scrapbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchDiarypageActivityTest {
    private ListDiarybookActivity list;
    private Diarybook book;

    /** The sample page of 2012 and a page of 2014 by Bob that says "picnic". */
    private void pages() throws Exception {
        list = ListDiarybookActivityTest.named();
        book = new Diarybook.List((CoDiaryApplication) list.getApplication()).getDiarybook(EditDiarybookActivityTest.SAMPLE_BOOK);
        Diarypage page = Diarypage.getEmptyDiarypage(book);
        // Calendar months count from zero, so 5 is June; the row later reads 2014/06/01 12:00.
        page.addHistory(-1, "bob", "Bob", new GregorianCalendar(2014, 5, 1, 12, 0).getTime());
        page.addPageItem(new jp.co.velbemex.android.scrapbook.pageitem.ItemBalloon(list,
                StockBalloon.getDefaultStockData(), "A picnic", false, false, false, 0xFF000000));
        // Saving through the book's databases is what lets the search find the page.
        book.getDatabases().addDiarypage(page);
    }

    private SearchDiarypageActivity openFromList() throws Exception {
        list.findViewById(R.id.idBooklistSearchButton).performClick();
        return (SearchDiarypageActivity) Launcher.follow(list);
    }

    /**
     * Uses the latest dialog, which is the search dialog only when no date picker was opened after
     * it.
     */
    private static void search(SearchDiarypageActivity search, String words, int creator) throws Exception {
        search(search, (AlertDialog) ShadowDialog.getLatestDialog(), words, creator);
    }

    /**
     * Takes the dialog explicitly because, after the date picker, the latest dialog is the picker
     * rather than the search dialog.
     */
    private static void search(SearchDiarypageActivity search, AlertDialog dialog, String words, int creator) throws Exception {
        ((EditText) dialog.findViewById(R.id.search_query)).setText(words);
        ((Spinner) dialog.findViewById(R.id.search_creator)).setSelection(creator);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // && binds tighter than ||. The wait ends on any result row, or on the empty-result view
        // being visible while the latest dialog is closed.
        Launcher.runUntil(() -> search.getListView().getAdapter().getCount() > 0
                || search.findViewById(R.id.no_result).getVisibility() == View.VISIBLE && !ShadowDialog.getLatestDialog().isShowing(), 5000);
        Launcher.idle();
    }

    @Test
    public void wordsCreatorAndDatesFindTheirPagesAndARowOpensTheViewer() throws Exception {
        pages();
        SearchDiarypageActivity search = openFromList();
        search(search, "picnic", 0);
        // The count line is the result-count string formatted with 1, the single picnic page.
        assertEquals(search.getString(R.string.sSearchResultCount, 1), ((TextView) search.findViewById(R.id.result_count)).getText().toString());
        ListView rows = search.getListView();
        View row = rows.getChildAt(0);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.writer)).getText().toString());
        assertEquals("2014/06/01 12:00", ((TextView) row.findViewById(R.id.date)).getText().toString());
        rows.performItemClick(row, 0, 0);
        Intent viewer = shadowOf(search).getNextStartedActivity();
        assertEquals(ViewDiarypageActivity.class.getName(), viewer.getComponent().getClassName());

        search.findViewById(R.id.btn_search).performClick();
        Launcher.idle();
        Spinner creators = (Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.search_creator);
        // Spinner position 3 holds the new page's writer name; searching with empty words and that
        // writer finds one page.
        assertEquals("Bob", creators.getAdapter().getItem(3).toString());
        search(search, "", 3);
        assertEquals(1, rows.getAdapter().getCount());

        search.findViewById(R.id.btn_search).performClick();
        Launcher.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.search_start).performClick();
        DatePickerDialog start = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January, so the start is 1 January 2013; only the 2014 page falls on or after
        // it, which gives one row.
        start.updateDate(2013, 0, 1);
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        search(search, dialog, "", 0);
        assertEquals(1, rows.getAdapter().getCount());

        search.findViewById(R.id.btn_search).performClick();
        Launcher.idle();
        // Words that match nothing show the empty-result view and hide the count line.
        search(search, "nothing like this", 0);
        assertEquals(View.VISIBLE, search.findViewById(R.id.no_result).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.result_count).getVisibility());
    }

    @Test
    public void aLockedBooksRowAsksItsPasswordFirst() throws Exception {
        pages();
        // The password must be stored with updateDiarybook before the search runs.
        book.setPassword("secret");
        book.updateDiarybook();
        SearchDiarypageActivity search = openFromList();
        search(search, "picnic", 0);
        search.getListView().performItemClick(search.getListView().getChildAt(0), 0, 0);
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.password)).setText("guess");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        // A wrong password gives a mismatch toast and starts no viewer.
        assertEquals(search.getString(R.string.sErrorPasswordMissmatch), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(search).getNextStartedActivity());
    }
}
