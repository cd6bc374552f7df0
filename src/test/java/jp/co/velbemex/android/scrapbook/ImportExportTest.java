/*
 * Exercises exporting pages through the app's content provider and importing .scb files from a
 * VIEW intent, from the list's load button and from rejected files. exported copies the zip the
 * provider serves for the sample page into external storage, importDialog checks the latest
 * dialog's message, and yes confirms it and waits for the next activity. Imports may finish later,
 * so steps that wait on them poll with Launcher.runUntil before they look at toasts, dialogs or
 * started activities.
 */
package jp.co.velbemex.android.scrapbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    /**
     * Base of the provider's URIs; below, scb/<page id>/scrapbook.scb serves the page zip and
     * thumb/<page id>/scrapbook.png its thumbnail.
     */
    static final String SEND = "content://jp.co.velbemex.android.scrapbook.senddata/";

    /** The sample page as the app exports it, copied to a file under external storage. */
    static File exported(Activity activity, String name) throws Exception {
        // Files.copy does not overwrite, so a second export under the same name in one test throws
        // FileAlreadyExistsException.
        File file = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
        file.getParentFile().mkdirs();
        try (InputStream in = activity.getContentResolver().openInputStream(
                Uri.parse(SEND + "scb/" + StartupActivityTest.SAMPLE_PAGE + "/scrapbook.scb"))) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    static AlertDialog importDialog(ListDiarybookActivity list, int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read from the R.id.message view of the dialog's own layout.
        assertEquals(list.getString(message), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        return dialog;
    }

    static Activity yes(ListDiarybookActivity list, AlertDialog dialog) throws Exception {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        // Import work may finish after idling, so this polls until the list has started an
        // activity, up to the given limit.
        Launcher.runUntil(() -> shadowOf(list).peekNextStartedActivity() != null, 5000);
        return Launcher.follow(list);
    }

    @Test
    public void theServedPageZipAndThumbnailAndNoFileForAnUnknownPage() throws Exception {
        ListDiarybookActivity list = ListDiarybookActivityTest.named();
        File scb = exported(list, "page.scb");
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(scb)) {
            assertNotNull(zip.getEntry("diarypage.xml"));
            assertNotNull(zip.getEntry("diarybook.xml"));
            assertNotNull(zip.getEntry("thumbnail.png"));
        }
        try (InputStream in = list.getContentResolver().openInputStream(
                Uri.parse(SEND + "thumb/" + StartupActivityTest.SAMPLE_PAGE + "/scrapbook.png"))) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }
        try {
            // A page id that does not exist yields FileNotFoundException rather than an empty
            // stream.
            list.getContentResolver().openInputStream(Uri.parse(SEND + "scb/nosuchpage/scrapbook.scb"));
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void aPageOpenedFromAnotherAppIsImportedAsANewBookThenAsItsExistingPage() throws Exception {
        ListDiarybookActivity list = ListDiarybookActivityTest.named();
        File scb = exported(list, "trip.scb");
        CoDiaryApplication app = (CoDiaryApplication) list.getApplication();
        // Deleting the sample book makes the later import create the book anew.
        new Diarybook.List(app).getDiarybook(EditDiarybookActivityTest.SAMPLE_BOOK).deleteDiarybook();

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(scb));
        Activity startup = Launcher.launch(view);
        assertTrue(startup instanceof StartupActivity);
        // The startup screen handles the file first and only then starts the book list, so the
        // test waits up to its longer limit.
        Launcher.runUntil(() -> shadowOf(startup).peekNextStartedActivity() != null, 20000);
        ListDiarybookActivity opened = (ListDiarybookActivity) Launcher.follow(startup);
        Activity viewer = yes(opened, importDialog(opened, R.string.sAddNewBookMessage));
        assertTrue(viewer instanceof ViewDiarypageActivity);
        Diarypage page = new Diarybook.List(app).getDiarypage(StartupActivityTest.SAMPLE_PAGE);
        assertNotNull(page);
        assertTrue(new File(page.getDatadir(), "diarypage.xml").exists());
        assertNotNull(new Diarybook.List(app).getDiarybook(EditDiarybookActivityTest.SAMPLE_BOOK));

        // Opening the same file again finds the page already present and asks whether to update
        // it; the negative button declines and starts nothing.
        opened.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(scb)));
        Launcher.idle();
        AlertDialog replace = importDialog(opened, R.string.sUpdateExistingPageMessage);
        replace.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Launcher.idle();
        assertNull(shadowOf(opened).getNextStartedActivity());
    }

    @Test
    public void theLoadButtonListsPageFilesAndImportsTheChosenOneAsANewPage() throws Exception {
        ListDiarybookActivity list = ListDiarybookActivityTest.named();
        list.findViewById(R.id.idBooklistLoadButton).performClick();
        // With no page files in storage, the load button reports that with a toast.
        Launcher.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals(list.getString(R.string.sReadFileDialogFailNoFiles), ShadowToast.getTextOfLatestToast());

        exported(list, "page.scb");
        CoDiaryApplication app = (CoDiaryApplication) list.getApplication();
        // The page's data is removed so the file imports as a new page, and the book is locked so
        // the import must ask for its password.
        new Diarybook.List(app).getDiarypage(StartupActivityTest.SAMPLE_PAGE).removeData();
        Diarybook locked = new Diarybook.List(app).getDiarybook(EditDiarybookActivityTest.SAMPLE_BOOK);
        locked.setPassword("secret");
        locked.updateDiarybook();
        Launcher.returnTo(list);
        list.findViewById(R.id.idBooklistLoadButton).performClick();
        // Waits until the latest dialog is a list dialog, the file chooser, because it appears
        // once the file search has finished.
        Launcher.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null, 5000);
        ListView files = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, files.getAdapter().getCount());
        // The one page file is listed under its book's title.
        assertEquals("Sample book", ((TextView) files.getChildAt(0).findViewById(R.id.title)).getText().toString());
        files.performItemClick(files.getChildAt(0), 0, 0);
        Launcher.idle();
        AlertDialog newPage = importDialog(list, R.string.sAddNewPageMessage);
        newPage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the new page leads to the password dialog for the locked book; the right
        // password then opens the page viewer.
        Launcher.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.password) != null, 5000);
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) password.findViewById(R.id.password)).setText("secret");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        assertTrue(Launcher.follow(list) instanceof ViewDiarypageActivity);
        assertNotNull(new Diarybook.List(app).getDiarypage(StartupActivityTest.SAMPLE_PAGE));
    }

    @Test
    public void filesThatAreNotPagesAreRefused() throws Exception {
        ListDiarybookActivity list = ListDiarybookActivityTest.named();
        File junk = new File(Environment.getExternalStorageDirectory(), "junk.scb");
        // One file is not a zip at all; the other is a zip with a book entry but no diarypage.xml.
        Files.write(junk.toPath(), "not a zip at all".getBytes());
        File noPage = new File(Environment.getExternalStorageDirectory(), "nopage.scb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(noPage))) {
            zip.putNextEntry(new ZipEntry("diarybook.xml"));
            zip.write("<DiaryBook diaryBookId=\"x\" title=\"x\" />".getBytes());
            zip.closeEntry();
        }
        for (File file : new File[] { junk, noPage }) {
            // Reset so the toast from the previous file cannot satisfy this file's check.
            ShadowToast.reset();
            list.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
            Launcher.idle();
            assertEquals(list.getString(R.string.sErrorLoadData), ShadowToast.getTextOfLatestToast());
        }
        // Neither refused file adds a book, so the list still holds only the sample book.
        assertEquals(1, new Diarybook.List((CoDiaryApplication) list.getApplication()).size());
    }
}
