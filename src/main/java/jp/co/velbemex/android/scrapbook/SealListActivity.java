/*
 * Shows the saved seals in a grid and offers a menu on each one to edit it, copy it or send it
 * over Bluetooth. The seal that was tapped is kept in selectedItem, and its id is saved and
 * restored when the activity is recreated. A copy runs copyMain on a single worker thread while a
 * progress dialog is shown. The worker then posts back to the main thread to close the dialog and
 * requery the adapter's cursor. onPause stops a running copy and drops the dialog.
 * onActivityResult passes results to the Bluetooth exchanger made by the last send.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.velbemex.android.scrapbook.bluetooth.BluetoothExchanger;
import jp.co.alnevo.debug.Dbg;

/**
 * 既存のシールを参照するActivity
 *
 */
public class SealListActivity extends Activity implements Constants, AdapterView.OnItemClickListener {

    /**
     * Id given to showDialog; onCreateDialog builds the seal menu for it.
     */
    private static final int DIALOG_CONTEXT_MENU = 1;
    /**
     * The CONTEXT_MENU values are compared with the index of the item clicked in
     * saSealListContextMenu, so they must match the order of that array: copy at 0, edit at 1,
     * send at 2.
     */
    private static final int CONTEXT_MENU_COPY = 0;
    private static final int CONTEXT_MENU_EDIT = 1;

    /**
     * Bundle key for the global id of the selected seal, so the selection survives recreation.
     */
    private static final String KEY_SELECTEDITEM = "SelectedItem";

    private static final int CONTEXT_MENU_SEND = 2;

    private GridView mPreviewList;
    private StockData.DataAdapter mAdapter;
    /**
     * Seal last tapped in the grid. The menu actions and the copy worker read it, and onCreate
     * restores it from the saved id.
     */
    private OriginalSeal selectedItem;
    /**
     * progress and executor are non-null only while a copy is running. Either onPause or the
     * copy's main-thread completion clears them.
     */
    private ProgressDialog progress;
    private ExecutorService executor;

    /**
     * Made fresh on each send and kept so onActivityResult can forward results to it.
     */
    private BluetoothExchanger mBluetoothExchanger;

    public static void startNewActivity(Context oyaActivity) {
        Intent intent = new Intent(oyaActivity, SealListActivity.class);
        oyaActivity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.seal_list);

        CoDiaryApplication application = (CoDiaryApplication)getApplication();
        // If this returns null, the activity finishes at once without setting up any views.
        Databases packageName = application.initDatabase(null);
        if (packageName != null) {
            View createNewButton = findViewById(R.id.createNewButton);
            createNewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SealEditActivity.startNewActivity(SealListActivity.this);
                }
            });

            mPreviewList = (GridView)findViewById(R.id.sealList);
            mAdapter = OriginalSeal.getDataAdapter(this);
            mPreviewList.setAdapter(mAdapter);
            mPreviewList.setOnItemClickListener(this);

            // The empty view is inflated with no parent and hidden, then added beside the grid so
            // that GridView can show it when the adapter has no rows.
            View emptyView = LayoutInflater.from(this).inflate(R.layout.seal_list_empty, null);
            emptyView.setVisibility(View.GONE);
            ((ViewGroup)mPreviewList.getParent()).addView(emptyView);
            mPreviewList.setEmptyView(emptyView);

            Dbg.trace("listViewCount=" + mPreviewList.getCount());

            if (savedInstanceState != null) {
                String selectid = savedInstanceState.getString(KEY_SELECTEDITEM);
                if (selectid != null) {
                    // Rebuilds the seal from its saved id; only the id string is stored in the
                    // bundle.
                    selectedItem = OriginalSeal.getInstance(selectid);
                }
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // シールID（文字列）情報を保存
        if (selectedItem != null) {
            outState.putString(KEY_SELECTEDITEM, selectedItem.getGlobalId());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // shutdownNow interrupts the copy thread. The worker checks that flag before posting its
        // completion, so no dialog or cursor work happens after the pause.
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // A managed dialog is built once per id and then reused, so the click listener reads
        // selectedItem when clicked instead of holding the seal it was built with.
        Dialog dlg = null;

        switch (id) {
        case DIALOG_CONTEXT_MENU:
            dlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.sSealListContextMenuTitle)
                    .setItems(R.array.saSealListContextMenu, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case CONTEXT_MENU_EDIT:
                                // The dialog came from onCreateDialog, so its owner activity is
                                // this activity.
                                SealEditActivity.startNewActivity(((Dialog)dialog).getOwnerActivity(), selectedItem);
                                break;
                            case CONTEXT_MENU_COPY:
                                Dbg.trace("copy");
                                // The menu is dismissed first so that the copy's progress dialog
                                // takes its place.
                                dialog.dismiss();
                                ((SealListActivity)((Dialog)dialog).getOwnerActivity()).doCopy();
                                break;
                            case CONTEXT_MENU_SEND:
                                // Send writes one cache file: the first 60 characters of the
                                // seal's global id as bytes, then the image compressed at quality
                                // 100. The file is then handed to the exchanger as SEAL data.
                                mBluetoothExchanger = new BluetoothExchanger(((Dialog)dialog).getOwnerActivity());

                                StockSeal stockSeal = StockSeal.getInstance(selectedItem.getGlobalId());
                                try {
                                    Bitmap seal = stockSeal.getBitmap(((Dialog)dialog).getOwnerActivity(), "");
                                    // The file name is fixed, so each send overwrites the previous
                                    // cache file.
                                    File cacheFile = new File(getCacheDir(), "bluetoothcache.tmp");
                                    OutputStream os = new FileOutputStream(cacheFile);
                                    try {
                                        os.write(selectedItem.getGlobalId().substring(0, 60).getBytes());
                                        seal.compress(IMAGE_FORMAT, 100, os);
                                    } finally {
                                        // Closed before send is called, so the file is complete
                                        // when the exchanger reads it.
                                        os.close();
                                    }
                                    mBluetoothExchanger.send(cacheFile, BluetoothExchanger.DataKind.SEAL, null);
                                } catch (IOException e) {
                                    // A failed send is only logged; the user sees no message.
                                    Dbg.trace(getString(R.string.sSealEdit_error_send_seal), e);
                                }

                                break;
                            }
                        }
                    })
                    .create();
            break;
        }
        return dlg;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only clicks on the seal grid open the menu.
        switch (parent.getId()) {
        case R.id.sealList:
            showDialog(DIALOG_CONTEXT_MENU);
            // The seal comes from the tapped cell's tag. It is set in the same main-thread call as
            // showDialog, so it is in place before any menu item can be clicked.
            selectedItem = (OriginalSeal)view.getTag();
            break;
        }
    }

    private void doCopy() {
        progress = ProgressDialog.show(this,
                getString(R.string.sSealListCopyingTitle),
                getString(R.string.sSealListCopyingMessage));
        // A single worker thread keeps the file copies and database writes off the main thread.
        executor = Executors.newSingleThreadExecutor();
        Runnable copyTask = new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread and reads selectedItem as it is when the task starts.
                String originalid = selectedItem.getGlobalId();
                StockSeal originalSeal = StockSeal.getInstance(originalid);
                copyMain(SealListActivity.this, originalSeal, selectedItem);
                if (!Thread.currentThread().isInterrupted()) {
                    // Dialogs and the adapter cursor must be touched on the main thread, so the
                    // completion is posted to the main looper.
                    Handler hdr = new Handler(Looper.getMainLooper());
                    hdr.post(new Runnable() {
                        @Override
                        public void run() {
                            // onPause may have dismissed and cleared it after the check above.
                            if (progress != null) {
                                progress.dismiss();
                            }
                            progress = null;
                            executor = null;
                            // 重要：画像が保存し終わってからデータベースアクセスさせること
                            mAdapter.getCursor().requery();
                        }
                    });
                }
            }
        };
        executor.execute(copyTask);
        // shutdown stops the executor taking new tasks but lets the queued copy finish, so the
        // thread ends after one run.
        executor.shutdown();
    }

    /**
     * Makes a new seal under a fresh global id. First it writes the seal bitmap as newId.png under
     * "seal". Then it re-encodes the original's .png and _orig.png files under "original_seal".
     * Only after that does it insert the two database rows. A missing source file is logged and
     * that step is skipped.
     */
    public static void copyMain(Activity activity, StockSeal originalSeal, OriginalSeal entry) {
        try {
            CoDiaryApplication application = (CoDiaryApplication)activity.getApplication();
            String newId = application.nextGlobalId();

            OutputStream os = null;
            // The empty suffix asks getBitmap for the seal's base image.
            Bitmap sealBmp = originalSeal.getBitmap(activity, "");
            File sealPath = application.getLocalStragePath("seal");
            try {
                File file = new File(sealPath, newId + ".png");
                os = new FileOutputStream(file);
                sealBmp.compress(IMAGE_FORMAT, 100, os);
            } catch (FileNotFoundException e) {
                // Only a missing file is caught here; other IOExceptions go to the outer catch and
                // stop the whole copy.
                Dbg.trace("シール画像無し", e);
            } finally {
                if (os != null) {
                    os.close();
                }
            }

            OriginalSeal newSeal = null;

            File path = application.getLocalStragePath("original_seal");
            InputStream is = null;
            os = null;
            try {
                Bitmap bmp;

                // Reads the original by its own global id and writes the copy in the same folder
                // under the new id.
                File inFile = new File(path, originalSeal.getGlobalId() + ".png");
                is = new FileInputStream(inFile);
                bmp = BitmapFactory.decodeStream(is);
                File outFile = new File(path, newId + ".png");
                os = new FileOutputStream(outFile);
                bmp.compress(IMAGE_FORMAT, 100, os);
                is.close();
                os.close();
            } catch (FileNotFoundException e) {
                Dbg.trace("サムネイル無し", e);
            } finally {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }

            is = null;
            os = null;
            try {
                Bitmap bmp;

                // The same read and re-encode as above, for the _orig.png file.
                File inFile = new File(path, originalSeal.getGlobalId() + "_orig.png");
                is = new FileInputStream(inFile);
                bmp = BitmapFactory.decodeStream(is);
                File outFile = new File(path, newId + "_orig.png");
                os = new FileOutputStream(outFile);
                bmp.compress(IMAGE_FORMAT, 100, os);
                is.close();
                os.close();
            } catch (FileNotFoundException e) {
                Dbg.trace("画像無し", e);
            } finally {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }
            // The current date text becomes the comment of both new records.
            String comment = new Date().toString();
            boolean byUser = originalSeal.getByUser();
            StockSeal stockSeal = StockSeal.getInstance(application.getPackageName(), newId, comment, byUser);
            // The position, scale, angle and template id come from entry, not from originalSeal.
            newSeal = new OriginalSeal(newId, comment,
                    entry.getSealTemplateId(), entry.getTransX(), entry.getTransY(),
                    entry.getScaleX(), entry.getScaleY(), entry.getAngle());
            // The StockSeal row is written before the OriginalSeal row, each committed at once.
            stockSeal.updateDB(true);
            newSeal.updateDB(true);
        } catch (IOException e) {
            // Any other IOException ends the copy here, so a failure before this point leaves no
            // database rows.
            Dbg.trace("画像コピー中にエラー", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results to the exchanger created by the send menu item, if there is one.
        if (mBluetoothExchanger != null) {
            // Results arrive only after a send has created the exchanger; before that they are
            // ignored.
            mBluetoothExchanger.onActivityResult(requestCode, resultCode, data);
        }
    }
}
