/*
 * Drives the page viewer opened from the book list. It turns pages by buttons and flings in date
 * order, shows the writer header and notices the first and last page. It also plays a page's sound
 * and runs the map, add, search, edit and delete actions, saves a page as PNG or JPEG with or
 * without a watermark, and mails or shares a page. threePages builds the fixture: the sample
 * book's last edited page plus pages dated June 2013 and June 2014, held in sample, middle and
 * last. open follows the book's first row to the viewer, which starts on the 2014 page. shown
 * reads the viewer's private page field to tell which page is on screen.
 */
package jp.co.velbemex.android.scrapbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ViewDiarypageActivityTest {
    private ListDiarybookActivity list;
    private Diarybook book;
    private Diarypage sample, middle, last;

    /** The sample book with two more pages, written in 2013 and 2014 by Bob and Carol. */
    private void threePages() throws Exception {
        list = ListDiarybookActivityTest.named();
        CoDiaryApplication app = (CoDiaryApplication) list.getApplication();
        book = new Diarybook.List(app).getDiarybook(EditDiarybookActivityTest.SAMPLE_BOOK);
        // Taken before the two new pages are added, so sample stays the book's original page.
        sample = book.getLastEditPage();
        middle = page("bob", "Bob", 2013);
        last = page("carol", "Carol", 2014);
    }

    private Diarypage page(String writer, String name, int year) throws Exception {
        Diarypage page = Diarypage.getEmptyDiarypage(book);
        // Month 5 is June, counted from zero; the 2014 page later shows as 2014/06/01 12:00.
        page.addHistory(-1, writer, name, new GregorianCalendar(year, 5, 1, 12, 0).getTime());
        book.getDatabases().addDiarypage(page);
        // Each new page gets a copy of the sample's thumbnail; the image-saving tests compare
        // against it pixel by pixel and byte by byte.
        Files.copy(sample.getThumbnailFile().toPath(), new File(page.getDatadir(), "thumbnail.png").toPath());
        return page;
    }

    private ViewDiarypageActivity open() throws Exception {
        list.getListView().getChildAt(0).performClick();
        Launcher.idle();
        return (ViewDiarypageActivity) Launcher.follow(list);
    }

    private static Diarypage shown(ViewDiarypageActivity viewer) throws Exception {
        // page is private in the viewer, so reflection is the only way to see which page is shown.
        java.lang.reflect.Field field = ViewDiarypageActivity.class.getDeclaredField("page");
        field.setAccessible(true);
        return (Diarypage) field.get(viewer);
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Launcher.idle();
    }

    /**
     * Sends down, move and up to the top view of body, 10 and 20 apart in time. dx 0 acts as a
     * tap, 200 turns to the earlier page and -200 to the later one.
     */
    private static void fling(ViewDiarypageActivity viewer, float dx) {
        ViewGroup body = (ViewGroup) viewer.findViewById(R.id.body);
        // The last child is drawn on top, so it is the view that receives the touches.
        View view = body.getChildAt(body.getChildCount() - 1);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 160 + dx / 2, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 160 + dx, 200, 0));
        Launcher.idle();
    }

    @Test
    public void pagesTurnByDateWithTheirWriterAndTheEndsAreNoticed() throws Exception {
        threePages();
        ViewDiarypageActivity viewer = open();
        assertEquals(last.getGlobalId(), shown(viewer).getGlobalId());
        // A fling of 0 is a tap, and a tap reveals the sub header with the writer and date.
        fling(viewer, 0);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.sub_header).getVisibility());
        assertEquals("Carol", ((TextView) viewer.findViewById(R.id.name)).getText().toString());
        assertEquals("2014/06/01 12:00", ((TextView) viewer.findViewById(R.id.receiveDate)).getText().toString());

        // From the newest page, next only warns about the last page; previous moves to the 2013
        // page.
        tap(viewer, R.id.btn_next_diary);
        assertEquals(viewer.getString(R.string.sWarningLastPage), ShadowToast.getTextOfLatestToast());
        tap(viewer, R.id.btn_prev_diary);
        assertEquals(middle.getGlobalId(), shown(viewer).getGlobalId());
        assertEquals("Bob", ((TextView) viewer.findViewById(R.id.name)).getText().toString());
        // From the 2013 page, a 200 fling reaches the sample, where previous warns about the first
        // page; a -200 fling returns to 2013.
        fling(viewer, 200);
        assertEquals(sample.getGlobalId(), shown(viewer).getGlobalId());
        tap(viewer, R.id.btn_prev_diary);
        assertEquals(viewer.getString(R.string.sWarningFirstPage), ShadowToast.getTextOfLatestToast());
        fling(viewer, -200);
        assertEquals(middle.getGlobalId(), shown(viewer).getGlobalId());
    }

    @Test
    public void theMusicIconPlaysAndPausesThePageSound() throws Exception {
        threePages();
        File sound = new File(last.getDatadir(), "sound.3gp");
        Files.write(sound.toPath(), new byte[] { 1, 2, 3 });
        // Registers the sound file with ShadowMediaPlayer, with a duration of 1000 and no
        // preparation delay, so the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(list, Uri.parse(sound.getAbsolutePath())), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((CoDiaryApplication) list.getApplication()).putPreference(list.getString(R.string.sPreferenceKeySound), true);
        ViewDiarypageActivity viewer = open();
        View icon = viewer.findViewById(R.id.icon_music);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The icon's click listener is the media controller itself, and its private mp field holds
        // the player.
        PageMediaControllar controller = (PageMediaControllar) shadowOf(icon).getOnClickListener();
        java.lang.reflect.Field player = PageMediaControllar.class.getDeclaredField("mp");
        player.setAccessible(true);
        // Playing right after opening; the first click pauses and the second resumes.
        assertTrue(((android.media.MediaPlayer) player.get(controller)).isPlaying());
        icon.performClick();
        assertFalse(((android.media.MediaPlayer) player.get(controller)).isPlaying());
        icon.performClick();
        assertTrue(((android.media.MediaPlayer) player.get(controller)).isPlaying());
    }

    @Test
    public void addEditLocationAndDeleteAPage() throws Exception {
        threePages();
        // The location needs no provider name; only its latitude and longitude reach the viewer.
        Location here = new Location((String) null);
        here.setLatitude(35.5);
        here.setLongitude(139.25);
        last.setLocation(here);
        ViewDiarypageActivity viewer = open();

        assertEquals(View.VISIBLE, viewer.findViewById(R.id.btn_location).getVisibility());
        tap(viewer, R.id.btn_location);
        Intent map = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Coordinates are formatted with six decimals, so 35.5 becomes 35.500000 and 139.25
        // becomes 139.250000.
        assertTrue(map.getDataString().startsWith("geo:35.500000,139.250000"));

        // Add shows a dialog containing context_list; it is dismissed so that later latest-dialog
        // lookups find the next dialog.
        tap(viewer, R.id.btn_add_diarypage);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.context_list));
        ShadowDialog.getLatestDialog().dismiss();

        tap(viewer, R.id.btn_search_page);
        Intent search = shadowOf(viewer).getNextStartedActivity();
        assertEquals(SearchDiarypageActivity.class.getName(), search.getComponent().getClassName());
        // Search is started for this book, passing its id under key_diarybook_id.
        assertEquals(book.getGlobalId(), search.getStringExtra("key_diarybook_id"));

        tap(viewer, R.id.btn_edit_page);
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        assertEquals(EditDiarypageActivity.class.getName(), edit.getComponent().getClassName());
        // Edit opens the page editor on the shown page, passing its id under key_pageid.
        assertEquals(last.getGlobalId(), edit.getStringExtra("key_pageid"));

        // Opens a fresh viewer from the list, which again shows the 2014 page, before deleting it.
        viewer = open();
        tap(viewer, R.id.btn_delete_page);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        // After deletion the viewer shows the 2013 page. The page is gone from the database, and
        // its data folder is removed.
        assertEquals(middle.getGlobalId(), shown(viewer).getGlobalId());
        assertNull(new Diarybook.List((CoDiaryApplication) list.getApplication()).getDiarypage(last.getGlobalId()));
        assertFalse(last.getDatadir().exists());
    }

    @Test
    public void aPageIsSavedAsAnImageWithTheWatermark() throws Exception {
        threePages();
        ViewDiarypageActivity viewer = open();
        // Choice 0 saves PNG and choice 1 saves JPEG; each save adds one media row in order, so
        // ROWS.get(choice) is that save's row.
        for (int choice = 0; choice < 2; choice++) {
            tap(viewer, R.id.btn_save_image);
            ListView formats = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            formats.performItemClick(formats.getChildAt(choice), choice, choice);
            Launcher.idle();
            android.content.ContentValues row = Launcher.MediaHost.ROWS.get(choice);
            File saved = new File(row.getAsString("_data"));
            // Saved images go to a scrapbook folder on external storage.
            assertEquals(new File(Environment.getExternalStorageDirectory(), "scrapbook"), saved.getParentFile());
            assertTrue(saved.getName().endsWith(choice == 0 ? ".png" : ".jpg"));
            AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(viewer.getString(R.string.sDialogSaveImageMessage1, saved.getPath()),
                    ((TextView) result.findViewById(R.id.message)).getText().toString());
            // The result dialog shows the saved path and a visible watermark warning.
            assertEquals(View.VISIBLE, result.findViewById(R.id.warning).getVisibility());
            Bitmap image = BitmapFactory.decodeFile(saved.getPath());
            Bitmap thumbnail = BitmapFactory.decodeFile(last.getThumbnailFile().getPath());
            // Samples the pixel halfway across and seven eighths down the image, near the bottom,
            // and expects it to differ from the thumbnail by at least 0x10. For a 320×480 image
            // that pixel is (160, 420).
            int x = image.getWidth() / 2, y = image.getHeight() * 7 / 8;
            assertFalse(Math.abs(image.getPixel(x, y) - thumbnail.getPixel(x, y)) < 0x10);
            result.dismiss();
        }
    }

    @Test
    public void aPageIsMailedToTheCheckedFriendsAndSharedAsAnImage() throws Exception {
        threePages();
        ViewDiarypageActivity viewer = open();
        tap(viewer, R.id.btn_send_mail);
        // With no friends, mail offers the book editor; the positive button starts it.
        AlertDialog noFriends = (AlertDialog) ShadowDialog.getLatestDialog();
        noFriends.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        assertEquals(EditDiarybookActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());

        // Two friends are added and saved; the viewer is reopened so the mail dialog lists them.
        book.addFriend("", "Bob", "bob@example.com", new Date());
        book.addFriend("", "Dan", "dan@example.com", new Date());
        book.updateDiarybook();
        viewer = open();
        tap(viewer, R.id.btn_send_mail);
        AlertDialog mail = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView friends = (ListView) mail.findViewById(R.id.friendList);
        // Both friends start checked. Unchecking both disables send, and checking the second again
        // leaves only that friend's address.
        assertTrue(friends.isItemChecked(0) && friends.isItemChecked(1));
        friends.performItemClick(friends.getChildAt(0), 0, 0);
        friends.performItemClick(friends.getChildAt(1), 1, 1);
        assertFalse(mail.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        friends.performItemClick(friends.getChildAt(1), 1, 1);
        ((android.widget.EditText) mail.findViewById(R.id.message)).setText("See you");
        mail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();

        Intent send = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertArrayEquals(new String[] { "dan@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(viewer.getString(R.string.sSendMailSubject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body contains the chosen friend's name and the typed message.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Dan"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("See you"));
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two attachments come from the senddata provider: the page thumbnail as scrapbook.png,
        // then the page data as scrapbook.scb.
        assertEquals("content://jp.co.velbemex.android.scrapbook.senddata/thumb/" + last.getGlobalId() + "/scrapbook.png", streams.get(0).toString());
        assertEquals("content://jp.co.velbemex.android.scrapbook.senddata/scb/" + last.getGlobalId() + "/scrapbook.scb", streams.get(1).toString());

        // Upload opens a chooser wrapping ACTION_SEND with the hashtag text and an image file that
        // exists on disk.
        tap(viewer, R.id.btn_upload);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(viewer.getString(R.string.sTwitterHashTag), share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());
    }

    @Test
    public void aPackLiftsTheWatermark() throws Exception {
        // A pack folder under new_template with an index.xmf enabling SaveImageNoWatermark; it is
        // written before threePages starts the app.
        File pack = new File(Environment.getExternalStorageDirectory(),
                "Android/data/jp.co.velbemex.android.scrapbook/new_template/nowatermark");
        pack.mkdirs();
        Files.write(new File(pack, "index.xmf").toPath(), "<Pack><SaveImageNoWatermark enabled=\"true\" /></Pack>".getBytes());
        threePages();
        ViewDiarypageActivity viewer = open();
        tap(viewer, R.id.btn_save_image);
        ListView formats = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        formats.performItemClick(formats.getChildAt(0), 0, 0);
        Launcher.idle();
        File saved = new File(Launcher.MediaHost.ROWS.get(0).getAsString("_data"));
        // With the pack, the saved PNG is byte-for-byte the page thumbnail, and the watermark
        // warning is hidden.
        assertArrayEquals(Files.readAllBytes(last.getThumbnailFile().toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.warning).getVisibility());
    }
}
