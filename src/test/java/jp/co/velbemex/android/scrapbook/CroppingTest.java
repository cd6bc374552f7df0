/*
 * Robolectric tests for CroppingActivity, opened on a 300 by 300 blue picture whose path is passed
 * as the "filepath" extra. Each test builds the screen with open() and drives the canvas view with
 * touch sequences from trace() or with menu buttons. saveOver() then picks overwrite in the exit
 * dialog and decodes the file back from the same path. The image field is set by open() and read
 * by saveOver(), so open() must run first in each test. Results are judged by pixel colour and by
 * counting transparent samples with transparent().
 */
package jp.co.velbemex.android.scrapbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CroppingTest {

    /**
     * Path of the picture being cropped; it holds a value only after open() has run in the same
     * test.
     */
    private File image;

    private CroppingActivity open() throws Exception {
        ListDiarybookActivityTest.named();
        // The picture helper returns a Uri whose path becomes both this field and the "filepath"
        // extra, so the activity edits the very file that saveOver() later decodes.
        image = new File(EditDiarypageActivityTest.picture(300, 300, Color.BLUE).getPath());
        CroppingActivity cropping = Robolectric.buildActivity(CroppingActivity.class,
                new Intent().putExtra("filepath", image.getPath())).setup().get();
        Launcher.frame(cropping);
        return cropping;
    }

    /** A finger traces the points in order, on the view. */
    static void trace(View view, float[]... points) {
        // Every event shares down time t, and each event is 10 ms after the previous one. With
        // four points, the MOVEs fall at t+10, t+20 and t+30 and the UP at t+40. points must hold
        // at least one entry, since points[0] is read unconditionally.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, points[0][0], points[0][1], 0));
        // The first point is used only by DOWN, so moves start at index 1; the UP repeats the last
        // point so the finger lifts where it stopped.
        for (int i = 1; i < points.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, points[i][0], points[i][1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * points.length, MotionEvent.ACTION_UP,
                points[points.length - 1][0], points[points.length - 1][1], 0));
        Launcher.idle();
    }

    /**
     * Presses exit, then the overwrite button of the newest dialog through DrawingTest.press,
     * which sends a down/up touch rather than performClick. After checking RESULT_OK it decodes
     * the file at image's path, so the bitmap returned is what the activity wrote over the
     * original.
     */
    private Bitmap saveOver(CroppingActivity cropping) {
        Launcher.frame(cropping);
        cropping.findViewById(R.id.menuExitButton).performClick();
        Launcher.idle();
        DrawingTest.press(ShadowDialog.getLatestDialog().findViewById(R.id.saveOverwriteButton));
        Launcher.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(cropping).getResultCode());
        return BitmapFactory.decodeFile(image.getPath());
    }

    /**
     * Samples every third pixel on both axes, so a 300 by 300 bitmap checks 100 by 100 = 10000
     * points; the result counts transparent samples, not pixels.
     */
    private static int transparent(Bitmap bitmap) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 3) {
            for (int x = 0; x < bitmap.getWidth(); x += 3) {
                if (Color.alpha(bitmap.getPixel(x, y)) == 0) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void aFreehandPathKeepsTheInsideOfThePicture() throws Exception {
        CroppingActivity cropping = open();
        View canvas = cropping.findViewById(R.id.canvasView);
        float cx = canvas.getWidth() / 2f, cy = canvas.getHeight() / 2f;
        // A closed triangle about the view's centre: apex 60 above, base 50 below and 120 wide,
        // ending back at the apex.
        trace(canvas, new float[] { cx, cy - 60 }, new float[] { cx + 60, cy + 50 }, new float[] { cx - 60, cy + 50 },
                new float[] { cx, cy - 60 });
        Bitmap cropped = saveOver(cropping);
        // The saved picture is trimmed to the traced shape, so it is smaller than the canvas on
        // both axes.
        assertTrue(cropped.getWidth() < canvas.getWidth() && cropped.getHeight() < canvas.getHeight());
        // Two thirds down the trimmed box, at the middle, lies inside the triangle where it is
        // widest, so the blue must survive there.
        assertEquals(Color.BLUE, cropped.getPixel(cropped.getWidth() / 2, cropped.getHeight() * 2 / 3));
        // Point (2,2) is in the bounding box but outside the triangle, so the cut-away area must
        // be fully transparent.
        assertEquals(0, Color.alpha(cropped.getPixel(2, 2)));
    }

    @Test
    public void aFormFromTheClipStockCutsThePictureMovedAndTurnedUnderIt() throws Exception {
        CroppingActivity cropping = open();
        assertTrue(!cropping.findViewById(R.id.menuCutButton).isEnabled());
        cropping.findViewById(R.id.menuPenButton).performClick();
        Launcher.idle();
        Dialog forms = ShadowDialog.getLatestDialog();
        // The form dialog uses the id stampVerticalLayout for its grid; its first item is chosen.
        GridView clips = (GridView) forms.findViewById(R.id.stampVerticalLayout);
        clips.performItemClick(clips.getChildAt(0), 0, 0);
        Launcher.idle();
        assertEquals(cropping.getString(R.string.sCroppingActivityExplainForm),
                ((android.widget.TextView) cropping.findViewById(R.id.drawingSubTitleTextView)).getText().toString());
        assertTrue(cropping.findViewById(R.id.menuCutButton).isEnabled());
        View canvas = cropping.findViewById(R.id.canvasView);
        Launcher.frame(cropping);
        // Renders the canvas view into an ARGB_8888 bitmap so what is shown can be inspected pixel
        // by pixel.
        Bitmap shown = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(shown));
        // Starts with left and top at the far edges and right and bottom at zero, so the union
        // with each black pixel pulls the edges toward the outline's extent.
        Rect form = new Rect(shown.getWidth(), shown.getHeight(), 0, 0);
        for (int y = 0; y < shown.getHeight(); y++) {
            for (int x = 0; x < shown.getWidth(); x++) {
                if (shown.getPixel(x, y) == Color.BLACK) {
                    form.union(x, y);
                }
            }
        }
        // A box over 100 pixels wide shows a real outline was found, not a stray pixel.
        assertTrue(form.width() > 100);
        // Inclusive bounds walk every pixel in and on the outline box; none may show the picture's
        // blue, so the form covers the picture beneath it.
        for (int y = form.top; y <= form.bottom; y++) {
            for (int x = form.left; x <= form.right; x++) {
                assertNotEquals(Color.BLUE, shown.getPixel(x, y));
            }
        }

        // A short drag of 20 across and 10 down moves the picture under the form before it is
        // turned.
        trace(canvas, new float[] { 100, 100 }, new float[] { 110, 105 }, new float[] { 120, 110 });
        cropping.findViewById(R.id.menuControlButton).performClick();
        assertEquals(View.VISIBLE, cropping.findViewById(R.id.footerseekbar).getVisibility());
        ((android.widget.SeekBar) cropping.findViewById(R.id.angleSeekBar)).setProgress(30);
        // The angle bar has been set to 30 once the control footer showed; a frame is drawn before
        // the cut so the turned picture is in place.
        Launcher.frame(cropping);
        cropping.findViewById(R.id.menuCutButton).performClick();
        Launcher.idle();

        Bitmap cropped = saveOver(cropping);
        // Some samples must be transparent after the cut. The centre must keep its blue; OR-ing
        // with 0xFF000000 forces full alpha, so only the colour channels are compared.
        assertTrue(transparent(cropped) > 0);
        assertEquals(Color.BLUE, cropped.getPixel(cropped.getWidth() / 2, cropped.getHeight() / 2) | 0xFF000000);
    }
}
