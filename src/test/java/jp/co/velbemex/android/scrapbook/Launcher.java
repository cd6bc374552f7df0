package jp.co.velbemex.android.scrapbook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of a start: it resolves the launcher activity from the manifest, gives the app
 * the device Android would (external storage mounted, the manifest's permissions granted),
 * starts it, lets the startup thread and the main looper run, and writes what the screen shows
 * to target/screen.png. Run it with the README's start command; tests start the app through it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new WeakHashMap<>();

    /** The device's media store: it serves the files it is told of and keeps the rows inserted. */
    public static class MediaHost extends ContentProvider {
        public static final List<ContentValues> ROWS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            ROWS.clear();
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + Uri.encode(arg)));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ROWS.add(values);
            return ContentUris.withAppendedId(uri, ROWS.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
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

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        runUntil(() -> false, 3000);
        File png = screenshot(activity, new File("target/screen.png"));
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    public static Activity launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts the app's activity that the intent resolves to, as another app's request would. */
    public static Activity launch(Intent main) throws Exception {
        // A new process has no startup thread: end one that an earlier run left waiting.
        Thread earlier = StartupActivity.thread;
        if (earlier != null) {
            earlier.interrupt();
            earlier.join();
            StartupActivity.thread = null;
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities();
        Robolectric.setupContentProvider(MediaHost.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageManager pm = app.getPackageManager();
        String[] permissions = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        main.setPackage(app.getPackageName());
        ResolveInfo info = pm.resolveActivity(main, 0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, main).setup();
        CONTROLLERS.put(controller.get(), controller);
        idle();
        frame(controller.get());
        return controller.get();
    }

    /** Starts the app, agrees to the licence and waits for the book list, as a user would. */
    public static ListDiarybookActivity toBookList() throws Exception {
        Activity startup = launch();
        if (!((CoDiaryApplication) startup.getApplication()).getBooleanPreference("PrefKey_Agreed", false)) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        runUntil(() -> shadowOf(startup).peekNextStartedActivity() != null, 20000);
        return (ListDiarybookActivity) follow(startup);
    }

    /** Starts the activity that the given one asked for last, as the device would. */
    public static Activity follow(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        idle();
        frame(controller.get());
        return controller.get();
    }

    /**
     * Answers the activity's last request for a result as the other app would: the activity is
     * stopped while the other app shows, gets the result and resumes. Returns the request.
     */
    public static Intent answer(Activity activity, int resultCode, Intent data) {
        return answer(activity, resultCode, data, true);
    }

    /** As answer, for another app that covers the activity, or only floats over it as a dialog. */
    public static Intent answer(Activity activity, int resultCode, Intent data, boolean covers) {
        ShadowActivity.IntentForResult next;
        do {
            next = shadowOf(activity).getNextStartedActivityForResult();
        } while (next.requestCode < 0);
        Intent request = next.intent;
        ActivityController<? extends Activity> controller = CONTROLLERS.get(activity);
        controller.pause();
        if (covers) {
            controller.stop();
        }
        shadowOf(activity).receiveResult(request, resultCode, data);
        if (covers) {
            restart(activity);
        }
        controller.resume();
        idle();
        return request;
    }

    /** Leaves the activity for another app, as a user pressing Home would. */
    public static void leave(Activity activity) {
        CONTROLLERS.get(activity).pause().stop();
        idle();
    }

    /** Leaves the activity for another screen and comes back to it, as a user would. */
    public static void returnTo(Activity activity) {
        CONTROLLERS.get(activity).pause().stop();
        restart(activity);
        CONTROLLERS.get(activity).resume();
        idle();
    }

    /**
     * Restarts a stopped activity as Android does: the cursors that it manages are read again
     * (Robolectric's shadow keeps them in its own list and leaves them as they were).
     */
    @SuppressWarnings("deprecation")
    private static void restart(Activity activity) {
        for (Cursor cursor : shadowOf(activity).getManagedCursors()) {
            cursor.requery();
        }
        CONTROLLERS.get(activity).restart().start();
    }

    /**
     * Delivers a broadcast to the manifest's receivers that match it, data included, as the
     * system would (Robolectric's own delivery leaves out the filters' data schemes).
     */
    public static void deliver(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
    }

    /** Draws a frame of the activity's window, as the display does when a screen shows. */
    public static void frame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** Taps the middle of a view through its window, as a finger would: a view off the window gets nothing. */
    public static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Asserts that a view shows whole in its window and that its words, if any, fit in it unbroken. */
    public static void assertShownWhole(View view) {
        Rect seen = new Rect();
        assertTrue(view.getGlobalVisibleRect(seen) && seen.width() == view.getWidth() && seen.height() == view.getHeight());
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            Layout layout = text.getLayout();
            assertTrue(layout.getHeight() <= text.getHeight() - text.getTotalPaddingTop() - text.getTotalPaddingBottom());
            for (int line = 0; line < layout.getLineCount(); line++) {
                assertTrue(layout.getLineWidth(line) <= layout.getWidth());
                int end = layout.getLineEnd(line);
                assertTrue(end == text.length() || Character.isWhitespace(text.getText().charAt(end - 1)));
            }
        }
    }

    /** Runs what the main looper holds now, as the device would between user actions. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Lets background threads and the main looper run until the condition holds or time ends. */
    public static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Draws the activity's window and the latest dialog showing over it into a PNG. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View decor = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((bitmap.getWidth() - decor.getWidth()) / 2f, (bitmap.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
