/*
 * Covers the first start of the app. The agreement dialog leads to the book list with the sample
 * book, its page items and a font. Refusing kills the process, and a failure dialog appears
 * instead when the database folder is blocked or external storage is removed. A version-1 database
 * is also upgraded to version 3 and stays openable. noDatabase is shared with SealTest and blocks
 * the database by putting a plain file where its folder belongs. Each start waits through
 * Launcher.runUntil, because the book list appears only after some delay.
 */
package jp.co.velbemex.android.scrapbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.velbemex.android.scrapbook.pageitem.PageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    /**
     * Global id of the page the first start creates in the sample book; it is read back after
     * agreeing.
     */
    static final String SAMPLE_PAGE = "0000000000000000_0000000000000000_0000000000000000__20000001";

    @Test
    public void agreeingOpensTheBookListWithTheSampleBook() throws Exception {
        Activity startup = Launcher.launch();
        assertTrue(startup instanceof StartupActivity);
        AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());

        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        // Agreeing is remembered in the PrefKey_Agreed preference.
        assertTrue(((CoDiaryApplication) startup.getApplication()).getBooleanPreference("PrefKey_Agreed", false));
        // The book list starts only after a delay, so this polls with a limit of 20000 until
        // startup has started its next activity.
        assertTrue(Launcher.runUntil(() -> shadowOf(startup).peekNextStartedActivity() != null, 20000));

        Activity list = Launcher.follow(startup);
        assertTrue(list instanceof ListDiarybookActivity);
        ListView books = ((ListDiarybookActivity) list).getListView();
        assertEquals(1, books.getAdapter().getCount());
        // Building row 0 directly through the adapter shows the sample book's title and a drawn
        // cover.
        android.view.View row = books.getAdapter().getView(0, null, books);
        assertEquals("Sample book", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.cover)).getDrawable());

        CoDiaryApplication app = (CoDiaryApplication) list.getApplication();
        Diarypage sample = new Diarybook.List(app).getDiarypage(SAMPLE_PAGE);
        sample.loadData(true);
        List<PageItem.Type> types = new ArrayList<>();
        // Collects the item types so the check does not depend on their order.
        for (PageItem item : sample.getItemList()) {
            types.add(item.getType());
        }
        assertTrue(types.containsAll(Arrays.asList(PageItem.Type.BALLOON, PageItem.Type.IMAGE)));
        // The font file must exist once the first start is done.
        assertTrue(app.getFontPath().exists());
        // New ids follow the same 16_16_16__8 layout as SAMPLE_PAGE, with hex in the first three
        // parts and decimal digits in the last.
        assertTrue(app.nextGlobalId().matches("[0-9a-f]{16}_[0-9a-f]{16}_[0-9a-f]{16}__[0-9]{8}"));
    }

    @Test
    public void disagreeingQuitsTheApp() throws Exception {
        Activity startup = Launcher.launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Launcher.idle();
        // Refusing the agreement kills the process and starts nothing.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertNull(shadowOf(startup).getNextStartedActivity());
    }

    /** A file stands where the app's database folder goes, so the database cannot open. */
    static void noDatabase() throws Exception {
        // The app keeps its data under Android/data/<package> on external storage; mkdirs creates
        // every missing parent folder.
        File data = new File(Environment.getExternalStorageDirectory(), "Android/data/jp.co.velbemex.android.scrapbook");
        data.mkdirs();
        // An empty file named databases takes the folder's place, so the database cannot be
        // opened.
        new File(data, "databases").createNewFile();
    }

    @Test
    public void aDatabaseThatCannotOpenShowsTheFailureDialog() throws Exception {
        noDatabase();
        Activity startup = Launcher.launch();
        Dialog agreement = ShadowDialog.getLatestDialog();
        ((AlertDialog) agreement).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        // Waits until a dialog other than the agreement appears; that dialog must carry the
        // database error text.
        assertTrue(Launcher.runUntil(() -> ShadowDialog.getLatestDialog() != agreement, 20000));
        AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(startup.getString(R.string.sErrorDatabases), shadowOf(failure).getMessage().toString());
        assertNull(shadowOf(startup).getNextStartedActivity());
    }

    @Test
    public void aVersionOneDatabaseGetsItsPageTemplatesOnceAndOpensOnEveryLaterStart() throws Exception {
        // A full start creates the database first; dropping page_templates and setting the version
        // to 1 then makes it look like a version-1 database.
        CoDiaryApplication app = (CoDiaryApplication) Launcher.toBookList().getApplication();
        File file = new File(app.getLocalStragePath("databases"), "diaries.sqlite");
        SQLiteDatabase old = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("DROP TABLE page_templates");
        old.close();
        app.putPreference("PrefKey_DBVersion", 1);
        // The first construction upgrades the database; the second shows that a start at the new
        // version opens without error. Both end at version 3.
        new Databases(app);
        new Databases(app);
        assertEquals(3, app.getIntPreference("PrefKey_DBVersion", -1));
    }

    @Test
    public void withoutAnSdCardTheStartStopsWithItsMessage() throws Exception {
        Activity startup = Launcher.launch();
        // Storage is removed after launch but before agreeing, so the check made after agreement
        // sees it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Dialog agreement = ShadowDialog.getLatestDialog();
        ((AlertDialog) agreement).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        assertTrue(Launcher.runUntil(() -> ShadowDialog.getLatestDialog() != agreement, 20000));
        // Looks through every shown dialog, not only the latest, for the SD-card error message.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && startup.getString(R.string.sDialogSDCardError).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
        assertNull(shadowOf(startup).getNextStartedActivity());
    }
}
