/*
 * Drives the diary page editor under Robolectric the way a user would, then checks the page model,
 * the files it writes and the dialogs, toasts and intents it produces. The static helpers open a
 * new page from the sample book's list row, press buttons and dialog buttons, pick grid cells,
 * synthesise one- and two-finger touches and read the editor's private page object by reflection.
 * Almost every helper ends with Launcher.idle so that posted work has run and the next dialog or
 * started intent exists before the following step. Tests find dialogs through ShadowDialog's
 * latest or shown dialogs, so the order of taps decides which dialog a step acts on.
 */
package jp.co.velbemex.android.scrapbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.scrapbook.pageitem.ItemBalloon;
import jp.co.velbemex.android.scrapbook.pageitem.ItemImage;
import jp.co.velbemex.android.scrapbook.pageitem.PageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric supplies the Android framework on the JVM, so views lay out, touches dispatch and
 * bitmaps can be drawn and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class EditDiarypageActivityTest {

    /** Opens the editor on a new page of the sample book, in the given new-page mode. */
    static EditDiarypageActivity newPage(String mode) throws Exception {
        // Starts from the book list with the sample book already named, so the first row's
        // new-page button belongs to that book.
        ListDiarybookActivity list = ListDiarybookActivityTest.named();
        ((CoDiaryApplication) list.getApplication()).putPreference("PrefKey_NewpageMode", mode);
        list.getListView().getChildAt(0).findViewById(R.id.button_newpage).performClick();
        // The click only records a start request; idling and then Launcher.follow turn the list's
        // next started intent into a live editor.
        Launcher.idle();
        EditDiarypageActivity editor = (EditDiarypageActivity) Launcher.follow(list);
        return editor;
    }

    /**
     * which is one of DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL; idling
     * afterwards lets any dialog or activity the button opens appear.
     */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Launcher.idle();
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Launcher.idle();
    }

    static void pick(GridView grid, int position) {
        // Passes the position as both position and id, and needs the cell to be laid out, since
        // getChildAt gives only visible children.
        grid.performItemClick(grid.getChildAt(position), position, position);
        Launcher.idle();
    }

    /** A picture in the gallery, as a file the picker hands back. */
    static Uri picture(int width, int height, int color) throws Exception {
        // The bitmap is one solid colour, so its size is the only thing a test can check after
        // import, e.g. picture(300, 200, GREEN) becomes a 300 by 200 image.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The file name depends only on the size, so two calls with the same width and height
        // write to the same file.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/picture" + width + "x" + height + ".png");
        // DCIM may not exist in fresh test storage, and FileOutputStream cannot create missing
        // folders.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file URI, the form the tests put into the answer intent's data as the picker's result.
        return Uri.fromFile(file);
    }

    /**
     * Lists item types in the page's list order, so an assertion checks both which items exist and
     * their order.
     */
    static List<PageItem.Type> types(Diarypage page) {
        List<PageItem.Type> types = new ArrayList<>();
        for (PageItem item : page.getItemList()) {
            types.add(item.getType());
        }
        return types;
    }

    static Diarypage page(Activity editor) throws Exception {
        // Reads the editor's private field named "page"; if that field is renamed, every test
        // fails at run time with NoSuchFieldException rather than at compile time.
        java.lang.reflect.Field field = EditDiarypageActivity.class.getDeclaredField("page");
        field.setAccessible(true);
        return (Diarypage) field.get(editor);
    }

    @Test
    public void balloonImageSealAndRibbonAreAddedToThePage() throws Exception {
        // The new page opens with a dialog; its positive button closes it before the toolbar is
        // used.
        EditDiarypageActivity editor = newPage("normal");
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        tap(editor, R.id.btn_comment);
        AlertDialog balloon = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first balloon shape is chosen before the text is typed, the same order a user
        // follows.
        pick((GridView) balloon.findViewById(R.id.balloon_type), 0);
        ((EditText) balloon.findViewById(R.id.balloon_text)).setText("Hello");
        // Each formatting control and the voice button must lie fully inside the balloon dialog,
        // as checked by Launcher.assertShownWhole.
        for (int id : new int[] { R.id.text_color, R.id.balloon_bold, R.id.balloon_italic, R.id.balloon_underline, R.id.btn_voice_recognizer }) {
            Launcher.assertShownWhole(balloon.findViewById(id));
        }
        ToggleButton bold = (ToggleButton) balloon.findViewById(R.id.balloon_bold);
        // Samples the toggle's drawing before and after a real touch, so the test fails if
        // pressing bold does not change how the button looks.
        int off = drawnAt(bold);
        Launcher.touch(bold);
        assertNotEquals(off, drawnAt(bold));
        click(balloon, DialogInterface.BUTTON_POSITIVE);
        // A balloon confirmed with the positive button becomes the page's selected item.
        ItemBalloon added = (ItemBalloon) page(editor).getSelectedItem();
        assertEquals("Hello", added.getText());
        assertTrue(added.getTextBold());

        tap(editor, R.id.btn_image);
        AlertDialog reader = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = reader.getListView();
        // The first entry of the image source list is the gallery, which the ACTION_PICK check
        // below confirms.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        Launcher.idle();
        // Launcher.answer returns the intent the editor had started, here after answering it with
        // the green 300 by 200 picture.
        Intent gallery = Launcher.answer(editor, Activity.RESULT_OK, new Intent().setData(picture(300, 200, Color.GREEN)));
        assertEquals(Intent.ACTION_PICK, gallery.getAction());

        tap(editor, R.id.btn_seal);
        pick((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.seal_select_type), 0);
        tap(editor, R.id.btn_ribbon);
        pick((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.ribbon_select_type), 0);

        // Items are appended in the order they were added: balloon, image, seal, ribbon.
        assertEquals(java.util.Arrays.asList(PageItem.Type.BALLOON, PageItem.Type.IMAGE, PageItem.Type.SEAL, PageItem.Type.RIBBON),
                types(page(editor)));
    }

    /** The colour that a view draws a little in from its top left corner, clear of its words. */
    static int drawnAt(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 5, view.getHeight() / 5);
    }

    /** The editor's page, as the screen shows it. */
    static View pageView(EditDiarypageActivity editor) {
        // The page view is the first child of the body container; touches must go to it, not to
        // the activity, to reach the page's gesture handling.
        return ((ViewGroup) editor.findViewById(R.id.body)).getChildAt(0);
    }

    /** Touches the page at a point in page units, moving by (dx, dy) view pixels before lifting. */
    static void touch(EditDiarypageActivity editor, float x, float y, float dx, float dy) {
        View view = pageView(editor);
        // e.g. a 960-pixel-wide view gives ratio 2, so page point (40, 600) is touched at view
        // pixel (80, 1200).
        float ratio = view.getWidth() / 480f;
        // All events share one down time, which makes them a single gesture.
        long t = SystemClock.uptimeMillis();
        float vx = x * ratio, vy = y * ratio;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, vx, vy, 0));
        // Four moves at 20 ms steps, each a further quarter of the offset; dx = 40 gives x + 10, +
        // 20, + 30 and + 40. With dx and dy zero the gesture is a plain tap.
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, vx + dx * i / 4, vy + dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, vx + dx, vy + dy, 0));
        Launcher.idle();
    }

    /** Slides a seek bar to the given fraction of its track, as a finger would. */
    static void slide(Activity activity, int id, float fraction) {
        SeekBar bar = (SeekBar) activity.findViewById(id);
        // Maps the fraction onto the track between the paddings; e.g. width 220 with 10 pixels of
        // padding each side and fraction 0.75 gives x = 10 + 0.75 * 200 = 160.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, at half the bar's height, with no move in between, like a
        // tap on the track.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        Launcher.idle();
    }

    /** A new page, the dialog it opens with closed, with one seal added and selected. */
    static EditDiarypageActivity newPageWithSeal() throws Exception {
        EditDiarypageActivity editor = newPage("normal");
        // Closes the dialog the new page opens with, then adds the first seal, which becomes the
        // selected item.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        tap(editor, R.id.btn_seal);
        pick((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.seal_select_type), 0);
        return editor;
    }

    @Test
    public void itemsAreSelectedMovedResizedTurnedFlippedStackedAndDeleted() throws Exception {
        EditDiarypageActivity editor = newPageWithSeal();
        Diarypage page = page(editor);
        PageItem seal = page.getSelectedItem();

        // A touch on a spot with no item clears the selection and shows the normal footer.
        touch(editor, 40, 600, 0, 0);
        assertNull(page.getSelectedItem());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.footer).getVisibility());
        // Touching the seal's own position selects it and brings up the item operations footer.
        touch(editor, seal.getMoveX(), seal.getMoveY(), 0, 0);
        assertEquals(seal, page.getSelectedItem());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.footer_op).getVisibility());
        float x = seal.getMoveX();
        touch(editor, seal.getMoveX(), seal.getMoveY(), 40, 0);
        // A 40-pixel drag moves the item by 40 * 480 / width page units; on a 960-pixel view that
        // is 20 units, within a tolerance of 2.
        assertEquals(x + 40 * 480f / pageView(editor).getWidth(), seal.getMoveX(), 2f);

        // In resize mode the shared seekbar1 sets the scale; the test expects about 2 when the
        // slider is at three quarters.
        tap(editor, R.id.btn_resize);
        slide(editor, R.id.seekbar1, 0.75f);
        assertEquals(2f, seal.getScaleX(), 0.1f);
        // Back ends the resize step before rotate is chosen, and rotate then uses the same
        // seekbar1, here expected to give about 90 degrees.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tap(editor, R.id.btn_rotate);
        slide(editor, R.id.seekbar1, 0.75f);
        assertEquals(90f, seal.getAngle(), 2f);

        tap(editor, R.id.btn_ribbon);
        pick((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.ribbon_select_type), 0);
        PageItem ribbon = page.getSelectedItem();
        // The ribbon is placed exactly on the seal and the overlap check is run directly, so both
        // items cover the touched point.
        ribbon.moveTo(seal.getMoveX(), seal.getMoveY());
        page.checkOverlapForSelected();
        // A touch where the two items overlap selects the ribbon, the later-added one.
        touch(editor, seal.getMoveX(), seal.getMoveY(), 0, 0);
        assertEquals(ribbon, page.getSelectedItem());
        // With two items, back moves the selection to index 0 and front to index 1.
        tap(editor, R.id.btn_back);
        assertEquals(0, page.getItemIndex(ribbon));
        tap(editor, R.id.btn_front);
        assertEquals(1, page.getItemIndex(ribbon));

        // Delete asks for confirmation; after it only the seal remains, so the deleted item was
        // the selected ribbon.
        tap(editor, R.id.btn_delete);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(java.util.Arrays.asList(PageItem.Type.SEAL), types(page));

        // A balloon confirmed straight away becomes the selected item, and flip then sets its
        // horizontal flip flag.
        tap(editor, R.id.btn_comment);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        tap(editor, R.id.btn_flipx);
        assertTrue(page.getSelectedItem().isFlipX());
    }

    /** Two fingers on the page: the first stays at a, the second goes down at b and moves to c. */
    static void twoFingers(EditDiarypageActivity editor, float ax, float ay, float bx, float by, float cx, float cy) {
        View view = pageView(editor);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, ax, ay, 0));
        // POINTER_DOWN with index 1 shifted into the action bits says the second pointer went
        // down.
        view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ax, ay, bx, by));
        for (int i = 1; i <= 4; i++) {
            // The second finger travels from b to c in four equal steps while the first stays at
            // a.
            view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_MOVE, ax, ay, bx + (cx - bx) * i / 4, by + (cy - by) * i / 4));
        }
        // The second finger lifts first, then ACTION_UP ends the gesture for the first one.
        view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ax, ay, cx, cy));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, ax, ay, 0));
        Launcher.idle();
    }

    /**
     * Always builds a two-pointer event, so xy must hold x0, y0, x1, y1; fewer values throw
     * ArrayIndexOutOfBoundsException. Pointer ids 0 and 1 match the pointer indexes used in the
     * actions above.
     */
    static MotionEvent fingers(long t, int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        // Every event from here gets the event time t + 50; the arguments after the coordinates
        // are meta state, button state, x and y precision 1, device 0, edge flags, touchscreen
        // source and flags.
        return MotionEvent.obtain(t, t + 50, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void twoFingersPinchAndTurnTheSelectedItemAndItsSlider() throws Exception {
        EditDiarypageActivity editor = newPageWithSeal();
        PageItem seal = page(editor).getSelectedItem();
        // Converts the seal's page-unit position to view pixels, since twoFingers takes view
        // pixels.
        float ratio = pageView(editor).getWidth() / 480f;
        float x = seal.getMoveX() * ratio, y = seal.getMoveY() * ratio;
        float scale = seal.getScaleX();

        tap(editor, R.id.btn_resize);
        // The second finger moves from 30 to 60 pixels right of the first, doubling their
        // distance, so scale doubles; the first finger sits on the item's position, which stays
        // put.
        twoFingers(editor, x, y, x + 30, y, x + 60, y);
        assertEquals(scale * 2, seal.getScaleX(), 0.05f);
        assertEquals(scale * 2, seal.getScaleY(), 0.05f);
        assertEquals(seal.getMoveX() * ratio, x, 1f);
        // The slider follows the gesture; the test expects progress 150, give or take 2.
        assertEquals(150, ((SeekBar) editor.findViewById(R.id.seekbar1)).getProgress(), 2);

        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tap(editor, R.id.btn_rotate);
        // The second finger moves from (x + 40, y) to (x, y + 40): same 40-pixel distance, turned
        // a quarter turn, so the angle becomes 90 and the scale stays at double.
        twoFingers(editor, x, y, x + 40, y, x, y + 40);
        assertEquals(90f, seal.getAngle(), 1f);
        assertEquals(scale * 2, seal.getScaleX(), 0.05f);
        // The rotate slider is expected at 270, give or take 2, after the two-finger turn.
        assertEquals(270, ((SeekBar) editor.findViewById(R.id.seekbar1)).getProgress(), 2);
    }

    @Test
    public void pausingKeepsTheEditsThatTheNextStartOfTheListRestores() throws Exception {
        EditDiarypageActivity editor = newPageWithSeal();
        Diarypage page = page(editor);
        // Leaving the editor writes tmp_diarypage.xml and stores the page's id in the
        // PrefKey_TempSavedPageId preference, as the next two assertions check.
        Launcher.leave(editor);
        CoDiaryApplication app = (CoDiaryApplication) editor.getApplication();
        assertTrue(new File(page.getDatadir(), "tmp_diarypage.xml").exists());
        assertEquals(page.getGlobalId(), app.getStringPreference("PrefKey_TempSavedPageId", null));

        // Reopening the book list finds the saved temporary page and starts the editor on it with
        // the same id and items.
        ListDiarybookActivity list = Launcher.toBookList();
        EditDiarypageActivity restored = (EditDiarypageActivity) Launcher.follow(list);
        assertEquals(page.getGlobalId(), page(restored).getGlobalId());
        assertEquals(java.util.Arrays.asList(PageItem.Type.SEAL), types(page(restored)));
        // Searches every shown dialog, not just the latest, for the temp-data warning;
        // String.valueOf guards a dialog whose message is null.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && restored.getString(R.string.sWarningEditTempdataMessage).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
    }

    @Test
    public void aPageThatCannotBeWrittenIsReportedAndItsEditsAreKept() throws Exception {
        EditDiarypageActivity editor = newPageWithSeal();
        Diarypage page = page(editor);
        // A folder in the way makes the page file unwritable, as a failing card would.
        new File(page.getDatadir(), "diarypage.xml").mkdirs();
        // Finish and confirm try to save into a path that is a folder; the save fails, a toast
        // reports it and the editor stays open.
        tap(editor, R.id.btn_finish);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(editor.getString(R.string.sSavePageFail), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // Even after a failed save, leaving still writes the temporary copy, so the edits survive.
        Launcher.leave(editor);
        assertTrue(new File(page.getDatadir(), "tmp_diarypage.xml").exists());
    }

    @Test
    public void aPageThatIsGoneShowsTheErrorAndClosesTheEditor() throws Exception {
        // The list is created first so the sample book exists; the page id "gone" names no page in
        // it.
        ListDiarybookActivity list = ListDiarybookActivityTest.named();
        ActivityController<EditDiarypageActivity> editor = Robolectric.buildActivity(
                EditDiarypageActivity.class, new Intent().putExtra("key_bookid", EditDiarybookActivityTest.SAMPLE_BOOK).putExtra("key_pageid", "gone"));
        // Creating the editor on a missing page finishes it at once; destroy runs before the toast
        // is checked.
        assertTrue(editor.create().get().isFinishing());
        editor.destroy();
        assertEquals(list.getString(R.string.sErrorSystem), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishSavesThePageWithItsSoundAndNoDiscardsIt() throws Exception {
        EditDiarypageActivity editor = newPageWithSeal();
        // Four bytes stand in as the audio file; only they are compared after saving, so real
        // audio is never decoded.
        File sound = new File(Environment.getExternalStorageDirectory(), "Music/voice.3gp");
        sound.getParentFile().mkdirs();
        Files.write(sound.toPath(), new byte[] { 1, 2, 3, 4 });
        // Registers the file's data source with ShadowMediaPlayer with a 1000 ms duration, so the
        // editor's player can handle it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(editor, Uri.fromFile(sound)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap(editor, R.id.btn_sound);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent chooser = Launcher.answer(editor, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sound)));
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("audio/*", pick.getType());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.icon_sound).getVisibility());

        tap(editor, R.id.btn_sound);
        // The negative button removes the sound, and its icon is hidden again.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.GONE, editor.findViewById(R.id.icon_sound).getVisibility());
        tap(editor, R.id.btn_sound);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Launcher.answer(editor, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sound)));
        // With a sound already set, the positive button again starts the chooser, so a sound can
        // be replaced the same way.
        tap(editor, R.id.btn_sound);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_CHOOSER, Launcher.answer(editor, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sound))).getAction());

        Diarypage page = page(editor);
        tap(editor, R.id.btn_finish);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming finish starts the page viewer and writes the page file, a thumbnail and a
        // byte-for-byte copy of the sound as sound.3gp.
        assertEquals(ViewDiarypageActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new File(page.getDatadir(), "diarypage.xml").exists());
        assertTrue(new File(page.getDatadir(), "thumbnail.png").exists());
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Files.readAllBytes(new File(page.getDatadir(), "sound.3gp").toPath()));

        // A fresh list reads the page back from disk, so the check covers the saved file, not the
        // editor's object in memory.
        Diarypage saved = new Diarybook.List((CoDiaryApplication) editor.getApplication()).getDiarypage(page.getGlobalId());
        saved.loadData(true);
        assertEquals(java.util.Arrays.asList(PageItem.Type.SEAL), types(saved));

        EditDiarypageActivity discarded = newPage("normal");
        Diarypage unsaved = page(discarded);
        tap(discarded, R.id.btn_finish);
        // The neutral button of the finish dialog discards a new page: the editor closes, its
        // folder is deleted and no list can find it.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(discarded.isFinishing());
        assertFalse(unsaved.getDatadir().exists());
        assertNull(new Diarybook.List((CoDiaryApplication) editor.getApplication()).getDiarypage(unsaved.getGlobalId()));
    }

    @Test
    public void templateModeGuidesFromTemplateToPictureToWordsToFinish() throws Exception {
        EditDiarypageActivity editor = newPage("easy");
        // Finds the first guidance dialog among all shown dialogs, because another dialog may
        // already be on top of it.
        AlertDialog start = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && editor.getString(R.string.sTemplateGuidanceFirst)
                        .equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).findFirst().get();
        click(start, DialogInterface.BUTTON_POSITIVE);

        GridView templates = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // The first template adds a balloon at index 0 and an image at index 1, and the guide then
        // asks for a picture source.
        pick(templates, 0);
        Diarypage page = page(editor);
        assertEquals(java.util.Arrays.asList(PageItem.Type.BALLOON, PageItem.Type.IMAGE), types(page));

        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        Launcher.idle();
        // The 120 by 90 picture replaces the template image's bitmap, so item 1 reports width 120.
        Launcher.answer(editor, Activity.RESULT_OK, new Intent().setData(picture(120, 90, Color.BLUE)));
        assertEquals(120, page.getItem(1).getBitmapWidth());

        // After the picture, the guide opens the balloon text dialog, and confirming it sets item
        // 0's text.
        AlertDialog words = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) words.findViewById(R.id.balloon_text)).setText("Our day");
        click(words, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Our day", ((ItemBalloon) page.getItem(0)).getText());

        AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
        // The last guidance dialog ends the flow, after which the finish button is enabled.
        assertEquals(editor.getString(R.string.sTemplateGuidanceEnd), shadowOf(end).getMessage().toString());
        click(end, DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.findViewById(R.id.btn_finish).isEnabled());
    }

    @Test
    public void balloonColourVoiceAndTextAreChosenAndEdited() throws Exception {
        EditDiarypageActivity editor = newPage("normal");
        tap(editor, R.id.btn_comment);
        AlertDialog balloon = (AlertDialog) ShadowDialog.getLatestDialog();

        // The text colour button opens a colour menu, whose make-colour button opens the
        // ColorPickerDialog.
        balloon.findViewById(R.id.text_color).performClick();
        Launcher.idle();
        Dialog colours = ShadowDialog.getLatestDialog();
        colours.findViewById(R.id.menuMakeColorButton).performClick();
        Launcher.idle();
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        ViewGroup mixer = (ViewGroup) picker.findViewById(android.R.id.content);
        ViewGroup sliders = (ViewGroup) mixer.getChildAt(0);
        ((SeekBar) sliders.getChildAt(1)).setProgress(0x12);
        ((SeekBar) sliders.getChildAt(2)).setProgress(0x34);
        ((SeekBar) sliders.getChildAt(3)).setProgress(0x56);
        // Child 4 confirms the mixed colour, then button1 closes the colour menu.
        sliders.getChildAt(4).performClick();
        colours.findViewById(R.id.button1).performClick();
        Launcher.idle();

        balloon.findViewById(R.id.btn_voice_recognizer).performClick();
        // The recogniser's answer carries two candidate phrases, which the editor offers in a
        // list; picking the first puts "sunny day" in the balloon.
        Intent recogniser = Launcher.answer(editor, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(java.util.Arrays.asList("sunny day", "funny day"))));
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recogniser.getAction());
        ListView phrases = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        phrases.performItemClick(phrases.getChildAt(0), 0, 0);
        Launcher.idle();
        click(balloon, DialogInterface.BUTTON_POSITIVE);
        ItemBalloon item = (ItemBalloon) page(editor).getSelectedItem();
        assertEquals("sunny day", item.getText());
        assertEquals(0xFF123456, item.getTextColor());

        // The text button edits the selected balloon in place, with noEditArea hidden, and adds no
        // new item.
        tap(editor, R.id.btn_string);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, edit.findViewById(R.id.noEditArea).getVisibility());
        ((EditText) edit.findViewById(R.id.balloon_text)).setText("rainy day");
        click(edit, DialogInterface.BUTTON_POSITIVE);
        assertEquals("rainy day", item.getText());
        assertEquals(1, page(editor).getItemList().size());

        // The words are drawn inside the balloon's picture on the saved page image.
        Diarypage page = page(editor);
        // Half the balloon's scaled size in page units, e.g. a 200 by 100 bitmap at scale 1 gives
        // 100 and 50; with the item's position as centre, these describe an ellipse around the
        // balloon.
        float halfWidth = item.getBitmapWidth() * item.getScaleX() / 2, halfHeight = item.getBitmapHeight() * item.getScaleY() / 2;
        tap(editor, R.id.btn_finish);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The thumbnail's pixel coordinates are compared directly with page units below.
        Bitmap saved = BitmapFactory.decodeFile(new File(page.getDatadir(), "thumbnail.png").getPath());
        int words = 0;
        for (int y = 0; y < saved.getHeight(); y++) {
            for (int x = 0; x < saved.getWidth(); x++) {
                int pixel = saved.getPixel(x, y);
                // A pixel whose red, green and blue are all below 0x80 counts as part of the dark
                // text.
                if (Color.red(pixel) < 0x80 && Color.green(pixel) < 0x80 && Color.blue(pixel) < 0x80) {
                    words++;
                    // Offsets normalised by the half sizes must fall inside the unit circle; e.g.
                    // a pixel 50 to the right of the centre with halfWidth 100 gives dx 0.5.
                    float dx = (x - item.getMoveX()) / halfWidth, dy = (y - item.getMoveY()) / halfHeight;
                    assertTrue("word pixel at " + x + "," + y, dx * dx + dy * dy < 1);
                }
            }
        }
        // More than 20 dark pixels show that the text was actually drawn and not merely left out.
        assertTrue(words > 20);
    }

    @Test
    public void aCameraPictureIsEditedInTheDrawingScreenAndComesBackChanged() throws Exception {
        EditDiarypageActivity editor = newPage("normal");
        tap(editor, R.id.btn_image);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The second entry of the image source list is the camera, which the ACTION_IMAGE_CAPTURE
        // check below confirms.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        Launcher.idle();
        Intent camera = shadowOf(editor).peekNextStartedActivityForResult().intent;
        // The camera writes to the URI the editor put in EXTRA_OUTPUT, so the test writes the red
        // 200 by 100 PNG there before answering with no data.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = editor.getContentResolver().openOutputStream(output)) {
            Files.copy(new File(picture(200, 100, Color.RED).getPath()).toPath(), out);
        }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, Launcher.answer(editor, Activity.RESULT_OK, null).getAction());
        ItemImage image = (ItemImage) page(editor).getSelectedItem();
        assertEquals(200, image.getBitmapWidth());

        // Edit image starts the drawing screen, which the test plays by overwriting the item's
        // bitmap file with a 150 by 100 image.
        tap(editor, R.id.btn_editimg);
        Intent drawing = shadowOf(editor).peekNextStartedActivityForResult().intent;
        assertEquals(DrawingActivity.class.getName(), drawing.getComponent().getClassName());
        Bitmap drawn = Bitmap.createBitmap(150, 100, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(image.getBitmapFile())) {
            drawn.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // After the drawing result, the item's bitmap is read again, so its width becomes 150.
        Launcher.answer(editor, Activity.RESULT_OK, null);
        assertEquals(150, ((ItemImage) page(editor).getSelectedItem()).getBitmapWidth());

        // Crop starts the cropping screen for the selected image.
        tap(editor, R.id.btn_cropimg);
        assertEquals(CroppingActivity.class.getName(), shadowOf(editor).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void anOwnSealNeedsTheSealPackAndItsButtonOpensThePacks() throws Exception {
        EditDiarypageActivity editor = newPage("normal");
        tap(editor, R.id.btn_seal);
        Dialog seals = ShadowDialog.getLatestDialog();
        // The own-seals tab starts with an empty grid; the new-seal button instead offers the seal
        // pack.
        seals.findViewById(R.id.menuoriginal).performClick();
        GridView grid = (GridView) seals.findViewById(R.id.seal_select_type);
        assertEquals(0, grid.getAdapter().getCount());
        seals.findViewById(R.id.newseal).performClick();
        Launcher.idle();
        // The pay button opens a browser VIEW intent whose data begins with the sUrlNeedPay
        // string.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonNeedPay).performClick();
        Intent browser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith(editor.getString(R.string.sUrlNeedPay)));
    }
}
