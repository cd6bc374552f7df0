/*
 * Robolectric tests for DrawingActivity and its CanvasView: colour and weight choice, strokes,
 * undo, saving as new or overwriting, erase-all, stamps and reading an image. The static helpers
 * stroke, press, tap, kept and fromList are package-visible and also called from other test
 * classes, such as CroppingTest's use of press. A test reaches the screen either from the list's
 * Drawing button or by building the activity directly, with or without a "filepath" extra. It then
 * reads the result back from the saved file or from getCanvasBitmapToSave(). kept() reads
 * CanvasView's private mUndoStack by reflection, so it depends on that field's name and on its
 * being a List.
 */
package jp.co.velbemex.android.scrapbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.velbemex.android.scrapbook.drawing.canvas.CanvasView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

    /** A finger stroke over a view, from one point to another. */
    static void stroke(View view, float x1, float y1, float x2, float y2) {
        // The line is split into ten equal MOVE steps. From (60,60) to (160,120), the first move
        // lands at (70,66) and the tenth at the end point. The UP at t+120 comes after the last
        // move at t+100. When both ends are the same point, the stroke acts as a tap that still
        // sends ten moves.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y2, 0));
        Launcher.idle();
    }

    /**
     * Sends DOWN and UP at (5,5) of the button, 50 ms apart, so the click goes through the view's
     * touch handling instead of performClick.
     */
    static void press(View button) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Launcher.idle();
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Launcher.idle();
    }

    /** As a user would, an undo comes after the canvas has kept the given number of steps. */
    static void kept(CanvasView canvas, int steps) throws Exception {
        // Waits, through Launcher.runUntil with a bound of 5000, until the private undo list holds
        // exactly steps entries; an IllegalAccessException counts as not yet reached. Tests call
        // this before an undo so the undo acts on the step they expect.
        java.lang.reflect.Field stack = CanvasView.class.getDeclaredField("mUndoStack");
        stack.setAccessible(true);
        Launcher.runUntil(() -> {
            try {
                return ((java.util.List<?>) stack.get(canvas)).size() == steps;
            } catch (IllegalAccessException e) {
                return false;
            }
        }, 5000);
    }

    /** The drawing screen as the list's Drawing button opens it. */
    static DrawingActivity fromList() throws Exception {
        // The list from named() is tapped on its Drawing button; Launcher.follow returns the
        // activity that tap started, cast to DrawingActivity.
        ListDiarybookActivity list = ListDiarybookActivityTest.named();
        tap(list, R.id.idBooklistDrawingButton);
        return (DrawingActivity) Launcher.follow(list);
    }

    @Test
    public void strokesInTheChosenColourAreSavedAsANewTrimmedPicture() throws Exception {
        DrawingActivity drawing = fromList();
        CanvasView canvas = (CanvasView) drawing.findViewById(R.id.canvasView);

        tap(drawing, R.id.menuColorButton);
        Dialog colours = ShadowDialog.getLatestDialog();
        GridView stock = (GridView) colours.findViewById(R.id.colorGrid);
        // Chooses the fourth colour (position 3) and confirms it with button1 before drawing.
        stock.performItemClick(stock.getChildAt(3), 3, 3);
        colours.findViewById(R.id.button1).performClick();
        Launcher.idle();

        // The weight button toggles the weight view: the first tap shows it and the second hides
        // it again before any stroke.
        tap(drawing, R.id.menuWeightButton);
        assertEquals(View.VISIBLE, drawing.findViewById(R.id.weight_setting_view).getVisibility());
        tap(drawing, R.id.menuWeightButton);

        stroke(canvas, 60, 60, 160, 120);
        stroke(canvas, 60, 200, 160, 200);
        // Both strokes must be recorded before the undo. The undo then removes only the second,
        // horizontal line at y=200, leaving the diagonal from (60,60) to (160,120).
        kept(canvas, 2);
        tap(drawing, R.id.menuUndoButton);

        tap(drawing, R.id.menuExitButton);
        Dialog save = ShadowDialog.getLatestDialog();
        // Here overwrite is disabled, so only save-as-new can be used.
        assertFalse(save.findViewById(R.id.saveOverwriteButton).isEnabled());
        press(save.findViewById(R.id.saveNewButton));
        Launcher.idle();

        // The saved path comes from the "_data" column of the first row recorded by
        // Launcher.MediaHost.
        File saved = new File(Launcher.MediaHost.ROWS.get(0).getAsString("_data"));
        assertTrue(saved.getName().endsWith(".png"));
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        // The picture is trimmed to the remaining diagonal, which spans only 60 in height, so the
        // height is under 120 and the width under the canvas's. The box's centre (110,90) lies on
        // the line and must carry the chosen colour, with alpha forced to full.
        assertTrue(picture.getWidth() < canvas.getWidth() && picture.getHeight() < 120);
        assertEquals(0xFFE60012, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2) | 0xFF000000);
        assertTrue(drawing.isFinishing());
    }

    @Test
    public void aStrokeAfterAnUndoKeepsEveryEarlierStepSoUndoReachesTheBlankCanvas() throws Exception {
        DrawingActivity drawing = fromList();
        CanvasView canvas = (CanvasView) drawing.findViewById(R.id.canvasView);
        // (100,40) lies on the first stroke's line, so its blank value can be compared before and
        // after.
        int blank = canvas.getCanvasBitmapToSave().getPixel(100, 40);
        // Strokes at y = 40, 80, 120, 160 and 200, each waited for until the undo list holds i + 1
        // steps.
        for (int i = 0; i < 5; i++) {
            stroke(canvas, 40, 40 + 40 * i, 200, 40 + 40 * i);
            kept(canvas, i + 1);
        }
        assertNotEquals(blank, canvas.getCanvasBitmapToSave().getPixel(100, 40));
        // One undo removes the stroke at y=200, and the new stroke at y=300 brings the kept steps
        // back to five. Five undos then remove that stroke and the four earlier ones, so (100,40)
        // returns to its blank value.
        tap(drawing, R.id.menuUndoButton);
        stroke(canvas, 40, 300, 200, 300);
        kept(canvas, 5);
        for (int i = 0; i < 5; i++) {
            tap(drawing, R.id.menuUndoButton);
        }
        assertEquals(blank, canvas.getCanvasBitmapToSave().getPixel(100, 40));
    }

    @Test
    public void anImageIsOverwrittenForTheEditorAndABlankCanvasHasNothingToSave() throws Exception {
        ListDiarybookActivityTest.named();
        // A 100 by 80 white picture is opened by path. Overwriting must report RESULT_OK and
        // change the picture's top-middle pixel away from white.
        File image = new File(EditDiarypageActivityTest.picture(100, 80, Color.WHITE).getPath());
        ActivityController<DrawingActivity> controller = Robolectric.buildActivity(DrawingActivity.class,
                new Intent().putExtra("filepath", image.getPath())).setup();
        DrawingActivity drawing = controller.get();
        Launcher.frame(drawing);
        CanvasView canvas = (CanvasView) drawing.findViewById(R.id.canvasView);
        stroke(canvas, 20, 20, 120, 20);
        tap(drawing, R.id.menuExitButton);
        press(ShadowDialog.getLatestDialog().findViewById(R.id.saveOverwriteButton));
        Launcher.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(drawing).getResultCode());
        Bitmap overwritten = BitmapFactory.decodeFile(image.getPath());
        assertNotEquals(Color.WHITE, overwritten.getPixel(overwritten.getWidth() / 2, 0) | 0xFF000000);

        // A second activity built without extras is cleared through erase-all and its alert's
        // positive button. Saving as new then shows the file output error toast, and the activity
        // stays open.
        DrawingActivity blank = Robolectric.buildActivity(DrawingActivity.class).setup().get();
        Launcher.frame(blank);
        tap(blank, R.id.menuEraseAllButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        tap(blank, R.id.menuExitButton);
        press(ShadowDialog.getLatestDialog().findViewById(R.id.saveNewButton));
        assertEquals(blank.getString(R.string.sFileOutputHelperError), ShadowToast.getTextOfLatestToast());
        assertFalse(blank.isFinishing());
    }

    @Test
    public void aStampFromThePenDialogAndAReadImageAreDrawnOnTheCanvas() throws Exception {
        DrawingActivity drawing = fromList();
        CanvasView canvas = (CanvasView) drawing.findViewById(R.id.canvasView);

        tap(drawing, R.id.menuPenButton);
        Dialog pens = ShadowDialog.getLatestDialog();
        // The pen dialog must list at least one pen before it is switched to stamps.
        assertTrue(((LinearLayout) pens.findViewById(R.id.penVerticalLayout)).getChildCount() > 0);
        pens.findViewById(R.id.menuStampButton).performClick();
        GridView stamps = (GridView) pens.findViewById(R.id.stampVerticalLayout);
        stamps.performItemClick(stamps.getChildAt(0), 0, 0);
        Launcher.idle();
        // A stroke with equal ends acts as a tap that places the first stamp at (100,100); the
        // canvas bitmap there must then be fully opaque.
        stroke(canvas, 100, 100, 100, 100);
        assertEquals(255, Color.alpha(canvas.getCanvasBitmapToSave().getPixel(100, 100)));

        // The read-image menu lists its sources in an AlertDialog and the first is picked.
        // Launcher.answer returns RESULT_OK with a 50 by 50 blue picture's Uri, and the canvas
        // centre must then be blue.
        tap(drawing, R.id.menuReadImageButton);
        android.widget.ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        Launcher.idle();
        Launcher.answer(drawing, Activity.RESULT_OK, new Intent().setData(EditDiarypageActivityTest.picture(50, 50, Color.BLUE)));
        Launcher.frame(drawing);
        Bitmap after = canvas.getCanvasBitmapToSave();
        assertEquals(Color.BLUE, after.getPixel(after.getWidth() / 2, after.getHeight() / 2));
    }
}
