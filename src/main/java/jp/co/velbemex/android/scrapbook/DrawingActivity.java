/*
 * Hosts the painting screen. Static starters launch it, optionally with the path of an existing
 * image, and onCreate decodes that image onto the CanvasView and connects the toolbar buttons to
 * dialogs and canvas actions. Dialogs are built lazily through showDialog/onCreateDialog, keyed by
 * the DIALOG_ constants. Images chosen through ImageReader come back in onActivityResult and are
 * handed to the canvas as a deferred draw job. Lifecycle calls are relayed to the canvas, and
 * canvas and view resources are released by freeAllocation, which a flag limits to a single run
 * whether finish or onDestroy reaches it first.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;

import jp.co.velbemex.android.scrapbook.drawing.CurrentDrawToolDisplayView;
import jp.co.velbemex.android.scrapbook.drawing.PenSettingDialog;
import jp.co.velbemex.android.scrapbook.drawing.SaveDialog;
import jp.co.velbemex.android.scrapbook.drawing.WeightSetter;
import jp.co.velbemex.android.scrapbook.drawing.canvas.CanvasView;
import jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool.Brush;
import jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool.DrawTool;
import jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool.DrawTools;
import jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool.Stamp;
import jp.co.alnevo.debug.Dbg;

public class DrawingActivity extends SkeletalDrawingActivity implements View.OnClickListener, Constants
{
    /**
     * Intent extra key for the image path; the starter puts it only when the file exists.
     */
    private static final String EXTRA_FILE = "filepath";
    private File mImageFile;
    /**
     * Set by freeAllocation so that a second call, for example from onDestroy after finish, does
     * nothing.
     */
    private boolean isAllocationDeleted;

    /**
     * IDs passed to showDialog; onCreateDialog switches on them to build each dialog.
     */
    public static final int DIALOG_SAVE = 1;
    public static final int DIALOG_PEN = 2;
    public static final int DIALOG_WEIGHT = 3;
    public static final int DIALOG_COLOR = 4;
    public static final int DIALOG_READ_IMAGE = 5;
    public static final int DIALOG_CLEAR_SCREEN = 6;
    public static final int DIALOG_ADDPACKAD = 7;

    /**
     * ペイント画面呼び出し用Intent作成
     * @param context Context
     */
    public static void startNewActivity(Context context)
    {
        // No extras are set, so onCreate leaves mImageFile null and the canvas starts empty; no
        // result is requested.
        Intent intent = new Intent(context, DrawingActivity.class);
        context.startActivity(intent);
    }

    /**
     * ペイント画面呼び出し用Intent作成
     * @param activity 呼び出し元Activity
     * @param file 編集するファイルパス
     */
    public static void startNewActivity(Activity activity, String file)
    {
        // The path is only wrapped in a File; a path that does not exist opens an empty canvas.
        startNewActivity(activity, new File(file));
    }

    /**
     * ペイント画面呼び出し用Intent作成
     * @param activity 呼び出し元Activity
     * @param file 編集するファイル
     */
    public static void startNewActivity(Activity activity, File file)
    {
        Intent intent = new Intent(activity, DrawingActivity.class);

        // A null or missing file is dropped instead of failing, so the editor opens blank.
        if(file != null && file.exists())
        {
            intent.putExtra(EXTRA_FILE, file.getPath());
        }
        // The caller receives RESULT_OK or RESULT_CANCELED with this request code, as set in
        // returnActivity.
        activity.startActivityForResult(intent, 65536);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        CanvasView v = (CanvasView)findViewById(R.id.canvasView);
        v.onSaveInstanceState(outState);
        Dbg.trace("onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Dbg.trace();
        CanvasView v = (CanvasView)findViewById(R.id.canvasView);
        v.onRestoreInstanceState(savedInstanceState);
        // The undo button is handed to the canvas again after restoring, so its state follows the
        // restored canvas rather than the one built in onCreate.
        v.delegateUndoButtonStateChange(findViewById(R.id.menuUndoButton));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Dbg.trace();
        super.onCreate(savedInstanceState);
        // Must run before setContentView; Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.drawing_main);

        // If the database cannot be initialised, the activity closes before reading extras or
        // wiring listeners; the return skips the rest of setup.
        if(((CoDiaryApplication)getApplication()).initDatabase(null) == null)
        {
            finish();
            return;
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            String path = extras.getString(EXTRA_FILE);
            mImageFile = new File(path);
        }
        if (mImageFile != null && mImageFile.exists())
        {
            // decodeFile yields null for an unreadable image, in which case the canvas keeps its
            // default content.
            Bitmap bmp = BitmapFactory.decodeFile(mImageFile.getPath());
            if (bmp != null)
            {
                CanvasView canvasView = (CanvasView)findViewById(R.id.canvasView);
                canvasView.setInitialImage(bmp);
            }
        }

        // The reader gets the "camera" storage path; its dialog is opened through
        // DIALOG_READ_IMAGE and its results arrive in onActivityResult.
        mImageReader = new ImageReader(this, ((CoDiaryApplication)getApplication()).getLocalStragePath("camera"));

        // リスナセット
        findViewById(R.id.menuPenButton).setOnClickListener(this);
        findViewById(R.id.menuWeightButton).setOnClickListener(this);
        findViewById(R.id.menuColorButton).setOnClickListener(this);
        findViewById(R.id.menuReadImageButton).setOnClickListener(this);
        findViewById(R.id.menuEraseAllButton).setOnClickListener(this);
        View undoButton = findViewById(R.id.menuUndoButton);
        undoButton.setOnClickListener(this);
        findViewById(R.id.menuExitButton).setOnClickListener(this);
        // Toggled by the weight button and dismissed by the back key while showing.
        mWeightSetter = new WeightSetter(this);

        // Undoボタンの協調動作
        CanvasView canvasView = (CanvasView)findViewById(R.id.canvasView);
        canvasView.delegateUndoButtonStateChange(undoButton);
    }

    @Override
    protected void onResume()
    {
        Dbg.trace();
        super.onResume();
        CanvasView canvasView = (CanvasView)findViewById(R.id.canvasView);
        // The canvas is resumed after super.onResume and paused before super.onPause, so it only
        // runs while the activity is active.
        canvasView.onResume();
    }

    @Override
    protected void onPause()
    {
        Dbg.trace();
        CanvasView canvasView = (CanvasView)findViewById(R.id.canvasView);
        canvasView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        Dbg.trace();
        // Covers destruction that does not pass through finish; the flag stops a repeat after
        // finish.
        freeAllocation();
        super.onDestroy();
    }

    /**
     * キャンバスと画面上のViewが保持するリソースを一度だけ解放する。
     */
    private void freeAllocation()
    {
        if(!isAllocationDeleted)
        {
            CanvasView canvasView = (CanvasView)findViewById(R.id.canvasView);
            canvasView.deleteAllAllocations();

            // Detaching the background callback stops the drawable from keeping a reference to the
            // view and, through it, the activity.
            canvasView.getBackground().setCallback(null);
            canvasView.removeCallbacks(null);

            // Dropping the reference makes the next color dialog request build a fresh dialog.
            mSelectColorDialog = null;

            // android.R.id.content is the parent of the layout set by setContentView, so the whole
            // drawing layout is walked.
            ViewGroup rootView = (ViewGroup)this.findViewById(android.R.id.content);
            unbindDrawables(rootView);
            isAllocationDeleted = true;
            System.gc();
        }
    }
    /**
     * viewGroup配下のViewの背景Drawableのコールバックを解除する。
     * @param viewGroup
     */
    private void unbindDrawables(ViewGroup viewGroup)
    {
        // Depth first: a nested group's children are unbound before the group's own background is
        // detached.
        for(int i = 0; i < viewGroup.getChildCount(); i++)
        {
            View view = viewGroup.getChildAt(i);
            if(view instanceof ViewGroup)
                unbindDrawables((ViewGroup)view);

            Drawable back = view.getBackground();
            if(back != null)
                back.setCallback(null);
            view.removeCallbacks(null);
        }
    }

    @Override
    public void returnActivity(boolean ok)
    {
        // The result reaches a caller that used startActivityForResult; a plain startActivity
        // caller ignores it.
        if(ok)
            setResult(RESULT_OK);
        else
            setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void finish()
    {
        // Frees canvas memory as soon as the screen closes instead of waiting for onDestroy.
        freeAllocation();
        super.finish();
    }

    // 画像読み込み //////////////////////////////////////////////////
    private ImageReader mImageReader;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Dbg.trace();
        if(resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
            // The two request codes that ImageReader.result handles; other codes fall through to
            // default.
            case 196609:
            case 196610:
            {
                Dbg.trace();
                // A null result means no image was obtained, and nothing is drawn.
                final Bitmap target = mImageReader.result(requestCode, data);
                if(target == null)
                    break;
                final CanvasView c = (CanvasView)findViewById(R.id.canvasView);
                // Drawing is deferred to the canvas. The job draws and returns true only in
                // portrait; in landscape it returns false and leaves the bitmap untouched, and
                // what follows that value is up to CanvasView.
                c.setOnDrawJob(new CanvasView.OnDrawJob()
                {
                    public boolean onDrawJob(CanvasView view)
                    {
                        int ori = getResources().getConfiguration().orientation;
                        boolean ret = true;

                        if (ori == Configuration.ORIENTATION_PORTRAIT)
                        {
                            view.drawCanvasBitmap(target, true);
                            // The bitmap is recycled right after drawing, so the job must not use
                            // target again.
                            target.recycle();
                        }
                        else
                        {
                            ret = false;
                        }
                        return ret;
                    }
                });

                break;
            }
            default:
                break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back opens the save dialog and is consumed; if the weight setter is showing it is only
        // dismissed and false is returned, as for every other key.
        boolean consumed = false;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (!mWeightSetter.isShowing())
            {
                showDialog(DIALOG_SAVE);
                consumed = true;
            }
            else
            {
                mWeightSetter.dismiss();
            }
        }
        return consumed;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
        case DIALOG_SAVE:
            // Receives the edited file, or null for a new drawing.
            dialog = new SaveDialog(this, mImageFile);
            break;

        case DIALOG_PEN:
            dialog = new PenSettingDialog(this);
            break;

        case DIALOG_COLOR:
            // Color 0 stands for the eraser, the same convention the color listener uses.
            int color;
            CanvasView canvasView = (CanvasView)findViewById(R.id.canvasView);
            DrawTool tool = canvasView.getDrawTool();

            if (tool.isEraserMode())
            {
                color = 0;
            }
            else
            {
                color = tool.getColor();
            }

            try {
                // On OutOfMemoryError the code collects garbage, waits one second and retries
                // once; if that also fails, a low-memory toast is shown and mSelectColorDialog may
                // stay null, so no dialog is returned.
                if(mSelectColorDialog == null)
                    mSelectColorDialog = new WeakReference<SelectColorDialog>(new SelectColorDialog(this, color, true, this.mColorChangedListener));
            } catch(OutOfMemoryError e) {
                System.gc();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                }
                try {
                    mSelectColorDialog = new WeakReference<SelectColorDialog>(new SelectColorDialog(this, color, true, this.mColorChangedListener));
                } catch(OutOfMemoryError oome) {
                    Toast.makeText(getApplicationContext(), getString(R.string.sDrawing_low_memory), Toast.LENGTH_SHORT).show();
                }
            }
            dialog = mSelectColorDialog != null ? mSelectColorDialog.get() : null;
            break;

        case DIALOG_READ_IMAGE:
            // Collects garbage before the image-reading dialog allocates its resources.
            System.gc();
            Dbg.trace();
            dialog = mImageReader.getDialog();
            break;

        case DIALOG_CLEAR_SCREEN:
            dialog = getDialogForClearScreen();
            break;

        case DIALOG_ADDPACKAD:
            dialog = ((CoDiaryApplication)getApplication()).startAddPackAd(this);
            break;
        }
        return dialog;
    }

    private Dialog getDialogForClearScreen()
    {
        // Yes clears the canvas; No has a null listener and only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.sDrawingMenuEraseAllMessage).setCancelable(true).setPositiveButton(R.string.sDrawingButtonTextYes,
                new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                CanvasView v = (CanvasView)findViewById(R.id.canvasView);
                v.clear();
            }
        }).setNegativeButton(R.string.sDrawingButtonTextNo, null);
        AlertDialog dialogCls = builder.create();
        return dialogCls;
    }

    private WeakReference<SelectColorDialog> mSelectColorDialog;

    /**
     * Dispatches on the clicked view's id; the exit button shares the save dialog with the back
     * key.
     */
    public void onClick(View v)
    {
        if (v.getId() == R.id.menuPenButton)
        {
            showDialog(DIALOG_PEN);
        }
        else if (v.getId() == R.id.menuWeightButton)
        {
            showWeightView();
        }
        else if (v.getId() == R.id.menuColorButton)
        {
            showDialog(DIALOG_COLOR);
        }
        else if (v.getId() == R.id.menuReadImageButton)
        {
            showDialog(DIALOG_READ_IMAGE);
        }
        else if (v.getId() == R.id.menuEraseAllButton)
        {
            showDialog(DIALOG_CLEAR_SCREEN);
        }
        else if (v.getId() == R.id.menuUndoButton)
        {
            CanvasView c = (CanvasView)findViewById(R.id.canvasView);
            // Undo acts on the canvas directly, with no confirmation.
            c.undo();
        }
        else if (v.getId() == R.id.menuExitButton)
        {
            showDialog(DIALOG_SAVE);
        }
    }

    private DialogInterface.OnClickListener mColorChangedListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            // Any button but the negative one applies the chosen color. For example, 0 turns on
            // eraser mode on the current tool, while a nonzero color turns eraser mode off and
            // sets the color, but only on a Brush or a Stamp.
            if (which != DialogInterface.BUTTON_NEGATIVE)
            {
                int color = mSelectColorDialog.get().getColor();

                CanvasView canvasView = (CanvasView)findViewById(R.id.canvasView);

                DrawTool tool = canvasView.getDrawTool();

                // 色0は消しゴムを表す
                if (color == 0)
                {
                    tool.setEraserMode(true);
                }
                else
                {
                    if (tool instanceof Brush)
                    {
                        Brush b = (Brush)tool;
                        b.setEraserMode(false);
                        b.setColor(color);
                    }

                    if (tool instanceof Stamp)
                    {
                        Stamp s = (Stamp)tool;
                        s.setEraserMode(false);
                        s.setColor(color);
                    }
                }

                // The shared tool color is updated even when the choice is 0, and the preview view
                // is redrawn to show the current tool.
                DrawTools.updateToolColor(color);
                CurrentDrawToolDisplayView preview = (CurrentDrawToolDisplayView)findViewById(R.id.drawingCurrentDrawToolDisplayView);
                preview.update();
            }
        }
    };

    private WeightSetter mWeightSetter;

    /**
     * The weight button shows the setter when hidden and hides it when showing.
     */
    private void showWeightView()
    {
        if (mWeightSetter.isShowing())
        {
            mWeightSetter.dismiss();
        }
        else
        {
            mWeightSetter.show();
        }
    }
}
