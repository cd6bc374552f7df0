/*
 * A drawing surface that keeps its picture in an offscreen bitmap. The current DrawTool paints
 * onto that bitmap from touch events, and onDraw copies it to the screen. Undo works in two
 * stages: saveCanvas queues a copy of the bitmap, a single background thread started by onResume
 * writes each copy to a cache file and pushes the file onto mUndoStack, and doUndo pops the newest
 * file and decodes it back into the offscreen bitmap. A one-permit semaphore guards mUndoStack
 * between that thread and the UI thread. onSaveInstanceState and onRestoreInstanceState carry the
 * picture across recreation through a PNG in the cache directory, plus the bitmap size and the
 * undo file list in a Bundle.
 */
package jp.co.velbemex.android.scrapbook.drawing.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import jp.co.velbemex.android.scrapbook.Constants;
import jp.co.velbemex.android.scrapbook.R;
import jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool.DrawTool;
import jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool.DrawTools;
import jp.co.alnevo.debug.Dbg;

public class CanvasView extends View {

    /**
     * Prefix of the undo snapshot files in the cache directory; mUndoTask appends a slot number
     * from 0 to MAX_UNDO_COUNT-1.
     */
    private final String UNDO_CACHE = "drawing_undo_cache";
    /**
     * 状態保存時に描画内容を書き出し、状態復元時に読み込むキャッシュファイル。
     */
    private final File savedCacheFile = new File(getContext().getCacheDir(), "drawing_cache.png"); 


    /**
     * Caps both the queue of pending bitmaps and the on-disk undo stack, so at most five undo
     * steps are kept.
     */
    private static final int MAX_UNDO_COUNT = 5;

    private static final String BUNDLE_OFFSCREEN_WIDTH = "offscreen_width";
    private static final String BUNDLE_OFFSCREEN_HEIGHT = "offscreen_height";
    private static final String BUNDLE_UNDO_STACK = "undoStack";

    /**
     * A single thread, so snapshots are written to disk one at a time, in the order they were
     * queued.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private Future<?> mUndoQueueWriteFuture;
    /**
     * Bitmap copies waiting to be written; saveCanvas adds them and mUndoTask takes them.
     */
    private BlockingQueue<Bitmap> mUndoQueue = new ArrayBlockingQueue<Bitmap>(MAX_UNDO_COUNT);
    /**
     * One permit guarding mUndoStack. The worker holds it from trimming through writing and
     * pushing a file, and doUndo holds it while popping and decoding.
     */
    private Semaphore mUndoStackSemaphore = new Semaphore(1);
    /**
     * Loops until onPause's cancel(true) interrupts the thread; take() then throws
     * InterruptedException and the loop breaks.
     */
    private Runnable mUndoTask = new Runnable() {
        @Override
        public void run() {
            
            while (true) {
                try {
                    Bitmap targetBitmap = mUndoQueue.take();
                    mUndoStackSemaphore.acquire();
                    // Dropping and deleting the oldest file first keeps the stack at no more than
                    // MAX_UNDO_COUNT entries and frees that slot's name.
                    if (MAX_UNDO_COUNT <= mUndoStack.size()) {
                        File f = mUndoStack.remove();
                        f.delete(); 
                    }
                    File cacheFile = getContext().getCacheDir();
                    // File names rotate through MAX_UNDO_COUNT slots. For example, mCacheIndex 7
                    // gives "drawing_undo_cache2". A slot still on the stack, as after an undo, is
                    // passed over, so no kept snapshot is overwritten.
                    File file;
                    do {
                        file = new File(cacheFile, UNDO_CACHE + mCacheIndex++ % MAX_UNDO_COUNT);
                    } while (mUndoStack.contains(file));
                    OutputStream out = null;
                    try {
                        out = new FileOutputStream(file);
                        targetBitmap.compress(Constants.IMAGE_FORMAT, 100, out);
                        targetBitmap.recycle();
                    }
                    catch (FileNotFoundException e) {
                    }
                    finally {
                        try {
                            if (out != null)
                                out.close();
                        }
                        catch (IOException e) {
                        }
                        
                    }
                    // The newest snapshot goes at the tail, which is where doUndo removes from.
                    mUndoStack.add(file);
                    // Runs on the worker thread, which is why setUndoButtonEnabled posts to the
                    // button's handler.
                    onUndoStackChanged();
                    mUndoStackSemaphore.release();
                }
                catch (InterruptedException e) {
                    break;
                }
            }
        }
    };
    /**
     * Touched only by the worker thread; the modulo in mUndoTask turns it into a slot number.
     */
    private long mCacheIndex;
    /**
     * One-shot callback run from onDraw and dropped once it returns true.
     */
    private OnDrawJob onDrawJob;

    protected Canvas mOffCanvas;
    protected Bitmap mOffScreen;
    protected Bitmap mSavedBitmap;
    /**
     * Snapshot files ordered from oldest at the head to newest at the tail.
     */
    protected LinkedList<File> mUndoStack = new LinkedList<File>();
    
    protected DrawTool mDrawTool = DrawTools.newDefaultDrawTool();
    private Bitmap mInitialImage;
    private View mUndoButton;

    public static interface OnDrawJob {
        
        /**
         * 
         * @param target
         * @return このインスタンスを破棄したい場合はtrue
         */
        boolean onDrawJob(CanvasView target);
    }

    public void setOnDrawJob(OnDrawJob job) {
        onDrawJob = job;
    }
    
    public CanvasView(Context context) {
        super(context);
        setFocusable(true);

    }

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * OFFSCREENを初期化する
     */
    protected void initialize() {
        // The bitmap is created lazily on the first draw because getWidth and getHeight are only
        // valid after layout; a restored bitmap makes this step skip.
        if (mOffScreen == null) {
            mOffScreen = Bitmap.createBitmap(getWidth(), getHeight(), Constants.BITMAP_CONFIG);
            mOffCanvas = new Canvas(mOffScreen);
            // false keeps the blank starting bitmap out of the undo queue.
            doClear(false);
            if (mInitialImage != null) {
                doDrawBitmap(mInitialImage);
                // The initial image is used once: it is drawn into the new bitmap, then recycled
                // and forgotten.
                mInitialImage.recycle();
                mInitialImage = null;
            }
            doRepaint();
            onUndoStackChanged();
            // Removing the state cache means a later restore without a fresh save builds a blank
            // bitmap instead of reading an older picture.
            savedCacheFile.delete();
        }
    }
    
    public void onResume() {
        // Starts the undo writer. onPause dereferences this future, so onResume must run first.
        mUndoQueueWriteFuture = mExecutor.submit(mUndoTask);
    }
    
    public void onPause() {
        // Interrupts the writer so its loop ends. Bitmaps still queued stay in mUndoQueue for the
        // task submitted by the next onResume.
        mUndoQueueWriteFuture.cancel(true);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setInitialImage(Bitmap image) {
        if (image == null)
            throw new IllegalArgumentException();
        // Kept until initialize creates the offscreen bitmap and draws it in.
        mInitialImage = image;
    }

    public void setDrawTool(DrawTool tool) {
        if (tool == null)
            throw new IllegalArgumentException();
        mDrawTool = tool;
    }

    public DrawTool getDrawTool() {
        return mDrawTool;
    }

    public void repaintCanvas() {
        doRepaint();
    }

    /**
     * アンドゥイベント発動時にボタンの状態を制御したい場合にそのボタンを登録する
     * 
     * @param undoButton
     */
    public void delegateUndoButtonStateChange(View undoButton) {
        if (undoButton == null)
            throw new IllegalArgumentException();
        // onUndoStackChanged enables this button while mUndoStack has entries and disables it when
        // it is empty.
        mUndoButton = undoButton;
    }

    public void saveCanvas() {
        
        try {
            // When five copies are already waiting, the oldest is dropped and recycled, so put
            // finds room and does not block.
            if (mUndoQueue.size() == MAX_UNDO_COUNT) {
                Bitmap bmp = mUndoQueue.poll();
                bmp.recycle();
            }
            // Nothing is queued before the first draw has created the offscreen bitmap.
            if (mOffScreen != null) {
                mUndoQueue.put(mOffScreen.copy(Constants.BITMAP_CONFIG, true));
            }
        }
        catch (InterruptedException e) {
        }
    }

    public boolean undo() {
        // Returns true when no undo step remains.
        return doUndo();
    }

    public void clear() {
        // true pushes an undo snapshot before the picture is wiped.
        doClear(true);
    }

    /**
     * このキャンバスに設定されたBitmapを取得する
     */
    public Bitmap getCanvasBitmap() {
        Bitmap mSavedBitmap;
        // This local shadows the field. The field is returned if it is set and not recycled;
        // otherwise the live offscreen bitmap is returned.
        if (this.mSavedBitmap != null && !this.mSavedBitmap.isRecycled()) {
            Dbg.trace("mSavedBitmap");
            mSavedBitmap = this.mSavedBitmap;
        }
        else {
            Dbg.trace("mOffScreen");
            mSavedBitmap = mOffScreen;
        }
        return mSavedBitmap;
    }

    public Bitmap getCanvasBitmapToSave() {
        // The live bitmap itself; it is null before the first onDraw and after
        // deleteAllAllocations.
        return mOffScreen;
    }

    public void drawCanvasBitmap(Bitmap canvasBitmap, boolean undoPushed) {
        if (canvasBitmap == null || canvasBitmap.isRecycled())
            throw new IllegalArgumentException();
        // The snapshot is taken before drawing, so an undo returns to the picture as it was before
        // this bitmap was added.
        if (undoPushed)
            saveCanvas();
        doDrawBitmap(canvasBitmap);
    }

    public void onSaveInstanceState(Bundle bundle) {

        // Needs the offscreen bitmap to exist. The size is stored so that restore can build a
        // blank bitmap of the same size if the PNG cannot be read.
        bundle.putInt(BUNDLE_OFFSCREEN_WIDTH, mOffScreen.getWidth());
        bundle.putInt(BUNDLE_OFFSCREEN_HEIGHT, mOffScreen.getHeight());

        FileOutputStream out;
        try {
            out = new FileOutputStream(savedCacheFile);
            // Always written as PNG, whatever Constants.IMAGE_FORMAT is; write errors are only
            // logged.
            mOffScreen.compress(CompressFormat.PNG, 100, out);
            out.close();
        }
        catch (IOException e) {
            Dbg.trace(e.toString());
        }
        // Only the snapshot file names go into the bundle, and the files stay in the cache
        // directory. Bitmaps still waiting in mUndoQueue are not included.
        bundle.putSerializable(BUNDLE_UNDO_STACK, mUndoStack);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {

        if (mOffScreen != null)
            mOffScreen.recycle();
        mOffScreen = null;
        if (savedCacheFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(savedCacheFile.getAbsolutePath());
            // decodeFile returns an immutable bitmap; a mutable copy is needed for mOffCanvas to
            // draw on it. An unreadable file leaves mOffScreen null for the blank bitmap below.
            if (bitmap != null) {
                mOffScreen = bitmap.copy(Constants.BITMAP_CONFIG, true);
                bitmap.recycle();
            }
        }
        if (mOffScreen == null) {
            int width = savedInstanceState.getInt(BUNDLE_OFFSCREEN_WIDTH);
            int height = savedInstanceState.getInt(BUNDLE_OFFSCREEN_HEIGHT);
            mOffScreen = Bitmap.createBitmap(width, height, Constants.BITMAP_CONFIG);
        }
        // The canvas is rebuilt on the new bitmap. Because mOffScreen is now non-null, initialize
        // will not recreate it on the next draw.
        mOffCanvas = new Canvas(mOffScreen);
        setUndoStack(savedInstanceState);

    }

    /**
     * onRestoreInstanceStateから呼ばれるアンドゥの設定機能
     * 期待する型を確認
     * @param savedInstanceState
     */
    @SuppressWarnings("unchecked")
    protected void setUndoStack(Bundle savedInstanceState) {
        try {
            // If the stored value is not an ArrayList, the cast throws and the undo stack starts
            // empty.
            ArrayList<File> stack = (ArrayList<File>)savedInstanceState.getSerializable(BUNDLE_UNDO_STACK);
            mUndoStack = new LinkedList<File>(stack);
        }
        catch (ClassCastException e) {
            mUndoStack = new LinkedList<File>();
        }
    }

    /**
     * The next onDraw finds mOffScreen null, so initialize builds a fresh blank bitmap.
     */
    public void deleteAllAllocations() {
        if (mOffScreen != null) {
            mOffScreen.recycle();
            mOffScreen = null;
        }
        if (mUndoStack != null) {
            for (File f : mUndoStack) {
                f.delete();
            }
            mUndoStack.clear();
        }
        if (mDrawTool != null) {
            mDrawTool.destroy();
            mDrawTool = null;
        }
        System.gc();
    }

    private void doRepaint() {
        invalidate();
    }

    /**
     * @return アンダスタック全てを処理し終えた場合はtrue
     */
    private boolean doUndo() {
        
        try {
            while (true) {
                // Waits until the worker has drained mUndoQueue, releasing and retaking the permit
                // while bitmaps are still waiting. The loop exits holding the permit, so the stack
                // cannot change during the pop.
                mUndoStackSemaphore.acquire();
                if (mUndoQueue.size() == 0) 
                    break;
                mUndoStackSemaphore.release();
            }
            if (mUndoStack.isEmpty()) {
                // With nothing to undo, the permit is released and true is returned.
                mUndoStackSemaphore.release();
                return mUndoStack.isEmpty();
            }
            // The entry is removed before the file is opened, so a missing file still costs one
            // undo step.
            File file = mUndoStack.removeLast();
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                final BitmapFactory.Options ops = new BitmapFactory.Options();
                ops.inPreferredConfig = Config.ARGB_8888;
                drawUndo(file, ops);
                onUndoStackChanged();
            }
            catch (FileNotFoundException e) {
            }
            finally {
                try {
                    if (in != null)
                        in.close();
                }
                catch (IOException e) {
                }
                
            }
        }
        catch (InterruptedException e) {
        }
        // Releases the permit taken in the wait loop; returns true once the last undo step has
        // been used.
        mUndoStackSemaphore.release();
        return mUndoStack.isEmpty();
    }

    public void drawUndo(File file, Options ops) {

        // decodeFile returns an immutable bitmap, so a mutable copy is made for mOffCanvas. The
        // decoded bitmap and the old offscreen bitmap are both recycled. When called from doUndo,
        // the semaphore is held for the whole swap.
        Bitmap offScreen = BitmapFactory.decodeFile(file.getAbsolutePath(), ops);
        final Bitmap offScreenMutable = offScreen.copy(Constants.BITMAP_CONFIG, true);
        offScreen.recycle();
        mOffScreen.recycle();
        mOffScreen = offScreenMutable;
        mOffCanvas = new Canvas(mOffScreen);

        doRepaint();

    }

    /**
     * Called from both the UI thread and the worker thread.
     */
    private void onUndoStackChanged() {

        if (mUndoButton != null) {
            if (mUndoStack.isEmpty()) {
                setUndoButtonEnabled(false);
            }
            else {
                setUndoButtonEnabled(true);
            }
        }
    }

    /**
     * ボタンのハンドラ経由でボタンの有効状態を変更する
     * 
     * @param enabled
     */
    private void setUndoButtonEnabled(final boolean enabled) {
        // Posting to the button's handler moves setEnabled onto the UI thread.
        mUndoButton.getHandler().post(new Runnable() {
            @Override
            public void run() {
                mUndoButton.setEnabled(enabled);
                mUndoButton.invalidate();
            }
        });
    }

    protected void doClear(boolean saveCanvas) {

        if (saveCanvas)
            saveCanvas();
        mOffCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        int width = mOffCanvas.getWidth();
        int height = mOffCanvas.getHeight();
        // The buffer holds width*height ints; a 480x800 canvas allocates 384,000 ints, about 1.5
        // MB, on each clear.
        final int[] pixels = new int[width * height];
        mOffScreen.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0;
        }
        mOffScreen.setPixels(pixels, 0, width, 0, 0, width, height);
        doRepaint();
    }

    protected void doDrawBitmap(Bitmap canvasBitmap) {

        // Only a bitmap strictly smaller in both dimensions is drawn at its natural size, centred.
        // For example, a 200x100 bitmap on a 480x800 view lands at x=140, y=350.
        if (canvasBitmap.getWidth() < getWidth() && canvasBitmap.getHeight() < getHeight()) {
            // 拡大縮小しない
            int centerX = getWidth() / 2;
            int centerY = getHeight() / 2;
            int x = centerX - canvasBitmap.getWidth() / 2;
            int y = centerY - canvasBitmap.getHeight() / 2;
            mOffCanvas.drawBitmap(canvasBitmap, x, y, new Paint());
        }
        else {
            float canvasWidth = (float)getWidth();
            float canvasHeight = (float)getHeight();
            float bmpWidth = (float)canvasBitmap.getWidth();
            float bmpHeight = (float)canvasBitmap.getHeight();
            if (canvasHeight < canvasWidth) {
                // 横向きの場合は手抜き！
                if (canvasWidth == 854.0f) {
                    canvasWidth = 480.0f;
                    canvasHeight = 640.0f;
                }
            }

            // 縮小処理
            float booster = 1000000f;
            // booster multiplies the numerator and denominator alike, so each ratio is the view
            // size over the bitmap size.
            float scaleX = (canvasWidth * booster) / (bmpWidth * booster);
            float scaleY = (canvasHeight * booster) / (bmpHeight * booster);

            float scale;
            // The smaller ratio makes the whole bitmap fit. Example: on a 480x800 view, a 960x960
            // bitmap gives scaleX 0.5 and scaleY 0.833, so scale is 0.5; the scaled height is 480
            // and translationY is (800-480)/2 = 160.
            scale = scaleX < scaleY ? scaleX : scaleY;

            // センタリング
            float translationX = 0;
            float translationY = 0;

            // Equal ratios fill both axes, so no offset is needed.
            if (scaleX != scaleY) {
                if (scaleX < scaleY) {
                    float canvasSpace = bmpHeight * scale;
                    translationY = (canvasHeight - canvasSpace) / 2.0f;
                }
                else {
                    float canvasSpace = bmpWidth * scale;
                    translationX = (canvasWidth - canvasSpace) / 2.0f;
                }
            }

            Matrix matrix = new Matrix();
            // The bitmap is scaled first and then translated, so the offsets are in view pixels.
            matrix.postScale(scale, scale);
            matrix.postTranslate(translationX, translationY);
            mOffCanvas.drawBitmap(canvasBitmap, matrix, new Paint());

        }
        doRepaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Has an effect only while mOffScreen is null, such as on the first draw after layout.
        initialize();

        if (onDrawJob != null) {
            // The job runs on every draw until it returns true.
            if (onDrawJob.onDrawJob(this)) {
                onDrawJob = null;
            }
        }

        if (mOffScreen != null) {
            // The identity matrix draws the offscreen bitmap 1:1 at the top left.
            canvas.drawBitmap(mOffScreen, new Matrix(), new Paint());
        }
    }

    // ウィンドウのフォーカスが変化した時に呼ばれる
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    // タッチイベント
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        try {
            // The draw tool paints into mOffCanvas; its return value says whether the event was
            // consumed.
            return mDrawTool.doTouchAction(event, this, mOffCanvas);
        }
        catch (OutOfMemoryError e) {
            try {
                // Makes up to five retries. Each retry first waits for any snapshot write that
                // holds the permit to finish, then runs the tool again, and requests GC if it
                // fails.
                for (int i = 0; i < 5; i++) {
                    mUndoStackSemaphore.acquire();
                    mUndoStackSemaphore.release();
                    try {
                        return mDrawTool.doTouchAction(event, this, mOffCanvas);
                    }
                    catch (OutOfMemoryError ee) {
                        Dbg.trace();
                        System.gc();
                    }
                }
                // After five failures, a low-memory toast is posted to the UI thread and false is
                // returned, so the event is not consumed.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext().getApplicationContext(), getContext().getString(R.string.sDrawing_low_memory),
                                Toast.LENGTH_SHORT).show();
                    }
                });
                System.gc();
            }
            catch (InterruptedException ee) {
            }
            return false;
        }

    }

    public void saveCanvas(Bitmap saved) {

        try {
            // Same trimming as saveCanvas(); a null bitmap only trims the queue.
            if (mUndoQueue.size() == MAX_UNDO_COUNT) {
                Bitmap bmp = mUndoQueue.poll();
                bmp.recycle();
            }
            if (saved != null) {
                // A mutable copy is queued, and the worker recycles it after writing.
                mUndoQueue.put(saved.copy(Constants.BITMAP_CONFIG, true));
            }
        }
        catch (InterruptedException e) {
        }
    }
    
    public Canvas getOffCanvas() {
        // Undo, restore and drawUndo replace this canvas, so a reference held elsewhere can go
        // stale.
        return mOffCanvas;
    }

}
