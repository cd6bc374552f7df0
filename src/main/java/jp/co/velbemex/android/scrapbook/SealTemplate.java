/*
 * Stores seal templates as StockData records of the "seal_template" kind. Instances are built from
 * cursor rows or looked up by global id. The foreground, background and mask images are read
 * through getBitmap with different suffixes. updateDB writes a template back through the shared
 * database. getDataAdapter lists every template for a grid, highest global id first.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import java.io.FileNotFoundException;

/**
 * シールテンプレートを管理
 *
 */
public class SealTemplate extends StockData {

    /**
     * initStockData must set the shared database before the delete, which passes no condition and
     * does not commit.
     */
    public static void initSealTemplate(Databases db) {
        initStockData(db);
        database.deleteSealTemplateWithoutCommit(null, null);
    }

    public SealTemplate(String provider, String globalid, String comment) {
        super(provider, globalid, comment, "seal_template");
    }

    /**
     * Reads the provider, globalid and comment columns. getColumnIndexOrThrow throws if a column
     * is missing.
     */
    public SealTemplate(Cursor cur) {
        this(cur.getString(cur.getColumnIndexOrThrow("provider")),
             cur.getString(cur.getColumnIndexOrThrow("globalid")),
             cur.getString(cur.getColumnIndexOrThrow("comment")));
    }

    /**
     * Returns null when no row matches. If several rows match, only the first is used, and the
     * cursor is always closed.
     */
    public static SealTemplate getInstance(String globalid) {
        SealTemplate sealTemplate = null;
        Cursor cur = null;
        try {
            cur = database.querySealTemplate("globalid=?",
                    new String[] {globalid}, null);
            if (cur.moveToFirst()) {
                sealTemplate = new SealTemplate(cur);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return sealTemplate;
    }

    /**
     * テンプレートの前景を返す
     */
    public Bitmap getForeBitmap(Context context, boolean fullcolor) throws FileNotFoundException {
        return getBitmap(context, "_fore");
    }

    /**
     * テンプレートの背景を返す
     */
    public Bitmap getBackBitmap(Context context, boolean fullcolor) throws FileNotFoundException {
        return getBitmap(context, "_back");
    }

    /**
     * テンプレートのマスクを返す
     */
    public Bitmap getMaskBitmap(Context context, boolean fullcolor) throws FileNotFoundException {
        return getBitmap(context, "_mask");
    }

    @Override
    public void updateDB(boolean autoCommit) {
        // autoCommit chooses between a committed update and one left for a later commit.
        if (autoCommit) {
            database.updateSealTemplate(this);
        } else {
            database.updateSealTemplateWithoutCommit(this);
        }
    }

    public static DataAdapter getDataAdapter(final Activity activity) {
        return StockData.getDataAdapter(activity, R.layout.selectable_image,
                new GetCursorCallback() {
                    @Override
                    public Cursor getCursor() {
                        Cursor c = database.querySealTemplate(null, null, "globalid desc");
                        // The activity manages the cursor, so it follows the activity's lifecycle.
                        activity.startManagingCursor(c);
                        return c;
                    }

                }, new GetInstanceCallback() {
                    @Override
                    public StockData getInstance(Cursor cur) {
                        // Each cursor row becomes a SealTemplate through the cursor constructor.
                        return new SealTemplate(cur);
                    }
                },
                null);
    }

}
