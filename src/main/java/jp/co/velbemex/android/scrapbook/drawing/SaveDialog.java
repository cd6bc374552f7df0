/*
 * Saves the drawing on the canvas as a PNG from a dialog with four choices: overwrite a given
 * file, save as a new file, discard, or cancel. Showing the dialog starts a background task that
 * crops the canvas bitmap to the smallest rectangle holding any pixel with nonzero alpha. Each
 * save listener blocks on that task's Future, writes the result to disk, and then posts its
 * toasts, the dismissal and the activity's return call to the main looper. The owner is held
 * weakly and must be a SkeletalDrawingActivity. show() has to run before any save touch, because
 * the listeners read the Future it sets.
 */
package jp.co.velbemex.android.scrapbook.drawing;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.velbemex.android.scrapbook.CoDiaryApplication;
import jp.co.velbemex.android.scrapbook.R;
import jp.co.velbemex.android.scrapbook.SkeletalDrawingActivity;
import jp.co.velbemex.android.scrapbook.drawing.canvas.CanvasView;
import jp.co.alnevo.debug.Dbg;

public class SaveDialog extends Dialog {

    /**
     * Passed to compress with PNG, which is lossless, so this value does not change the output.
     */
    private static final int QUALITY = 100;
    private static final Bitmap.CompressFormat FORMAT = Bitmap.CompressFormat.PNG;

    private WeakReference<SkeletalDrawingActivity> mActivity;
    private File mImageFile;
    /**
     * Replaced on every show(). The SoftReference it yields can be cleared under memory pressure,
     * which is why both save listeners check the bitmap for null before writing.
     */
    private Future<SoftReference<Bitmap>> clippingTaskFuture;

    public SaveDialog(Activity activity, File imageFile) {
        super(activity);
        // The cast throws ClassCastException for any other activity type, so this dialog only
        // works from a SkeletalDrawingActivity.
        mActivity = new WeakReference<>((SkeletalDrawingActivity) activity);
        setOwnerActivity(mActivity.get());
        // Android requires window features to be requested before content is added, so this call
        // has to stay above setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.drawing_save);

        Button overwriteButton = (Button) findViewById(R.id.saveOverwriteButton);
        // Every button uses a touch listener that acts only on ACTION_UP and returns false, so the
        // button's normal press handling still runs.
        overwriteButton.setOnTouchListener(saveOverwriteListener);

        Button newButton = (Button) findViewById(R.id.saveNewButton);
        newButton.setOnTouchListener(saveNewListener);

        Button destroyButton = (Button) findViewById(R.id.saveDestroyButton);
        destroyButton.setOnTouchListener(saveDestroyListener);

        Button cancelButton = (Button) findViewById(R.id.saveCancelButton);
        cancelButton.setOnTouchListener(saveCancelListener);

        mImageFile = imageFile;
        // Overwriting needs a target, so with no file only the new-file, discard and cancel
        // buttons can act.
        if(mImageFile == null) {
            overwriteButton.setEnabled(false);
        }else {
            overwriteButton.setEnabled(true);
        }
    }

    /**
     * Field initializers run right after super(activity), so this listener exists by the time the
     * constructor attaches it. On release, get() waits on the UI thread until cropping finishes.
     */
    private View.OnTouchListener saveOverwriteListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            FileOutputStream out = null;

            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (mImageFile != null) {
                    try {
                        SoftReference<Bitmap> softCanvasBitmap = clippingTaskFuture.get();
                        Bitmap bmToSave = softCanvasBitmap.get();
                        // A cleared soft reference gives a warning toast, and nothing is written.
                        if(bmToSave == null) {
                            Toast.makeText(mActivity.get().getApplicationContext(),
                                    R.string.sDrawingSaveDialogWriteWarning, Toast.LENGTH_SHORT)
                                    .show();
                            Dbg.trace("描画する画像がない");
                            return false;
                        }
                        // FileOutputStream truncates the existing file, so the old image is fully
                        // replaced.
                        out = new FileOutputStream(mImageFile);
                        bmToSave.compress(FORMAT, QUALITY, out);
                        out.flush();


                        // The outer runnable queues the inner one and then calls
                        // returnActivity(true). The return therefore runs before the toast and the
                        // dismissal, which wait behind it in the queue.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mActivity.get().getApplicationContext(),
                                                R.string.sDrawing_save_done_overwrite,
                                                Toast.LENGTH_SHORT
                                        ).show();
                                        SaveDialog.this.dismiss();
                                    }
                                });
                                mActivity.get().returnActivity(true);
                            }
                        });

                    } catch (IOException e) {
                        // On any failure the dialog stays open, so the user can try again or
                        // choose another button.
                        Toast.makeText(mActivity.get().getApplicationContext(),
                                R.string.sDrawingSaveOverwriteError, Toast.LENGTH_SHORT).show();
                    } catch (InterruptedException e) {
                        Toast.makeText(mActivity.get().getApplicationContext(),
                                R.string.sDrawingSaveOverwriteError, Toast.LENGTH_SHORT).show();
                        Dbg.trace("トリム処理中にエラー", e);
                    } catch (ExecutionException e) {
                        Toast.makeText(mActivity.get().getApplicationContext(),
                                R.string.sDrawingSaveOverwriteError, Toast.LENGTH_SHORT).show();
                        Dbg.trace("トリム処理中にエラー", e);
                    } finally {
                        // Runs on success and on failure, so the stream is closed on both paths.
                        if(out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                Dbg.trace(e.toString());
                            }
                        }
                    }
                }else {
                    Dbg.trace("上書きファイルなし");
                }
                return false;
            }

            return false;
        }
    };

    /**
     * Becomes true once a bitmap is in hand and a new save begins; after that, further touches are
     * ignored. Only an IOException resets it. Interrupted and execution failures happen before it
     * is set, so they also leave retry open.
     */
    private boolean saveNewFlg = false;
    private View.OnTouchListener saveNewListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            FileOutputStream out = null;
            // フラグで何度もタッチイベントを反応させない対応
            if (saveNewFlg) {
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                try {
                    SoftReference<Bitmap> softCanvasBitmap = clippingTaskFuture.get();
                    Bitmap bmToSave = softCanvasBitmap.get();
                    if(bmToSave == null) {
                        Toast.makeText(getContext().getApplicationContext(),
                                R.string.sDrawingSaveDialogWriteWarning, Toast.LENGTH_SHORT).show();
                        Dbg.trace("描画する画像がない");
                        return false;
                    }
                    saveNewFlg = true;

                    CoDiaryApplication application = (CoDiaryApplication) mActivity.get().getApplication();
                    // The name comes from the application's nextGlobalId. The file is saved as
                    // that name plus ".png" in a "scrapbook" folder at the root of external
                    // storage.
                    String filename = application.nextGlobalId();
                    File folder = new File(Environment.getExternalStorageDirectory(), "scrapbook");
                    if (!folder.exists()) {
                        // The result of mkdirs is not checked. If the folder still does not exist,
                        // opening the stream throws IOException, which resets the flag.
                        folder.mkdirs();
                    }
                    File f = new File(folder, filename + ".png");
                    out = new FileOutputStream(f);


                    bmToSave.compress(FORMAT, QUALITY, out);
                    out.flush();

                    ContentResolver cr = mActivity.get().getContentResolver();
                    // The initial capacity of 7 matches the seven values put below.
                    ContentValues c = new ContentValues(7);
                    c.put(MediaStore.Images.Media.TITLE, f.getName());
                    c.put(MediaStore.Images.Media.DISPLAY_NAME, f.getName());
                    c.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                    c.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    c.put(MediaStore.Images.Media.ORIENTATION, 0);
                    c.put(MediaStore.Images.Media.DATA, f.getPath());
                    c.put(MediaStore.Images.Media.SIZE, f.length());

                    // Registers the written file in the external images collection. DATA points at
                    // its path, and SIZE is read after the flush.
                    cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c);

                    // Unlike the overwrite path, the toast, the dismissal and
                    // returnActivity(false) all run in one runnable, in that order.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run(){
                            Toast.makeText(mActivity.get().getApplicationContext(),
                                    R.string.sDrawing_save_done_new, Toast.LENGTH_SHORT).show();
                            SaveDialog.this.dismiss();
                            mActivity.get().returnActivity(false);
                        }
                    });

                } catch (IOException e) {
                    // A failed write allows another try.
                    saveNewFlg = false;
                    Toast.makeText(mActivity.get().getApplicationContext(),
                            R.string.sFileOutputHelperError, Toast.LENGTH_SHORT).show();
                    Dbg.trace("画像を保存できなかった", e);
                } catch (InterruptedException e) {
                    Toast.makeText(mActivity.get().getApplicationContext().getApplicationContext(),
                            R.string.sFileOutputHelperError, Toast.LENGTH_SHORT).show();
                    Dbg.trace("トリム処理中にエラー", e);
                } catch (ExecutionException e) {
                    Toast.makeText(mActivity.get().getApplicationContext(),
                            R.string.sFileOutputHelperError, Toast.LENGTH_SHORT).show();
                    Dbg.trace("トリム処理中にエラー", e);
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return false;
        }
    };

    /**
     * Discards the drawing: dismisses the dialog and finishes the activity without writing
     * anything.
     */
    private View.OnTouchListener saveDestroyListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_UP) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        SaveDialog.this.dismiss();
                        mActivity.get().finish();
                    }
                });
            }
            return false;
        }
    };

    private View.OnTouchListener saveCancelListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_UP) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        // cancel() rather than dismiss(), so any cancel listener set on the dialog
                        // also fires.
                        SaveDialog.this.cancel();
                    }
                });
            }
            return false;
        }
    };

    @Override
    public void show() {
        // The crop is submitted before the dialog appears, so it runs while the user chooses a
        // button.
        clippingTaskFuture = executor.submit(clippingTask);
        super.show();
    }

    /**
     * A single worker thread runs the crops one at a time, in the order show() submits them.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private Callable<SoftReference<Bitmap>> clippingTask = new Callable<SoftReference<Bitmap>>() {

        @Override
        public SoftReference<Bitmap> call() throws Exception {

            SoftReference<Bitmap> softTrimedCanvasBitmap = null;
            try {
                // If cropping runs out of memory, the uncropped bitmap from getCanvasBitmap is
                // saved instead, and a toast reports that the crop was skipped.
                softTrimedCanvasBitmap = new SoftReference<>(trimTransparent());
            } catch (OutOfMemoryError e) {
                Dbg.trace("メモリ不足のためトリム処理省略");
                // call() runs on the executor thread, so the toast is posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run(){
                        Toast.makeText(getContext().getApplicationContext(),
                                R.string.sErrorCantTrimArea, Toast.LENGTH_SHORT).show();
                    }
                });
                CanvasView canvasView = (CanvasView) mActivity.get().findViewById(R.id.canvasView);
                Bitmap convasBitmap = canvasView.getCanvasBitmap();
                softTrimedCanvasBitmap = new SoftReference<>(convasBitmap);
            }

            return softTrimedCanvasBitmap;
        }

        // Scans rows from the top and from the bottom, then columns from the left and from the
        // right, stopping at the first line that holds a pixel with nonzero alpha. Example: a
        // 100x80 bitmap painted only at x 10..19, y 5..9 gives top 5, bottom 9, left 10, right 19,
        // and a 10x5 crop at (10,5).
        private Bitmap trimTransparent() {
           System.gc();  //メモリ改善
            CanvasView canvasView = (CanvasView) mActivity.get().findViewById(R.id.canvasView);
            Bitmap targetBitmap = canvasView.getCanvasBitmapToSave();

            // On a fully transparent bitmap the loops end with top = h and bottom = -1, giving
            // height -h. createBitmap then throws IllegalArgumentException, and the listeners see
            // it as an ExecutionException.
            int left, right, top, bottom, i, j;
            int w = targetBitmap.getWidth();
            int h = targetBitmap.getHeight();

            // One reusable row buffer. A stride of w and a height of 1 read exactly row i.
            int[] ps = new int[w];
            for (i = 0; i < h; i++) {
                targetBitmap.getPixels(ps, 0, w, 0, i, w, 1);
                boolean brk = false;
                for (int p : ps) {
                    // Masks the alpha byte of the ARGB int, so any pixel that is not fully
                    // transparent counts as content.
                    if ((p & 0xff000000) != 0) {
                        brk = true;
                        break;
                    }
                }
                if (brk) {
                    break;
                }
            }
            top = i;
            for (i = h - 1; i >= 0; i--) {
                targetBitmap.getPixels(ps, 0, w, 0, i, w, 1);
                boolean brk = false;
                for (int p : ps) {
                    if ((p & 0xff000000) != 0) {
                        brk = true;
                        break;
                    }
                }
                if (brk) {
                    break;
                }
            }
            bottom = i;
            // Column buffer: a width of 1 with a stride of 1 packs column i top to bottom into h
            // entries.
            ps = new int[h];
            for (i = 0; i < w; i++) {
                targetBitmap.getPixels(ps, 0, 1, i, 0, 1, h);
                boolean brk = false;
                for (int p : ps) {
                    if ((p & 0xff000000) != 0) {
                        brk = true;
                        break;
                    }
                }
                if (brk) {
                    break;
                }
            }
            left = i;
            for (i = w - 1; i >= 0; i--) {
                targetBitmap.getPixels(ps, 0, 1, i, 0, 1, h);
                boolean brk = false;
                for (int p : ps) {
                    if ((p & 0xff000000) != 0) {
                        brk = true;
                        break;
                    }
                }
                if (brk) {
                    break;
                }
            }
            right = i;
            // The bounds are inclusive, hence the +1 on both the width and the height.
            w = right - left + 1;
            h = bottom - top + 1;

            Bitmap tempBitmapClone = Bitmap.createBitmap(targetBitmap, left, top, w, h);
            return tempBitmapClone;
        }
    };
}
