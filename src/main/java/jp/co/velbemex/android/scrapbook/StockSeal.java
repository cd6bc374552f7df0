/*
 * Seal stock item whose image comes from one of two places: seals made by the user (byuser column
 * nonzero) live as PNG files in the static byUserDir set by initSeal, while the rest go through
 * StockData's bitmap handling. getBitmap, getThumbnail and saveBitmap branch on that flag,
 * saveUserSealStream and saveUserSeal write a user seal's base image, and the static queries and
 * getDataAdapter read the seal table filtered by the same column.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StockSeal extends StockData {

	private boolean byUser;

	/**
	 * WHERE clause for the adapter's cursor callback; it is read at query time, so the latest
	 * getDataAdapter call decides which seals every such adapter lists.
	 */
	static private String byuser;
	
	static private File byUserDir;

    private StockSeal(String provider, String globalid, String comment, boolean byUser) {
        super(provider, globalid, comment, "seal");
        this.byUser = byUser;
        
        adapter_layout = R.layout.selectable_image;
    }
    
    static public void initSeal(Databases db, CoDiaryApplication app) {
        initStockData(db);
        // The "not byuser" selection deletes only seals not made by the user, keeping the user's
        // own rows.
        database.deleteSealWithoutCommmit("not byuser", null);
        
        byUserDir = app.getLocalStragePath("seal");
    }
    
    static public StockSeal getInstance(String provider, String globalid, String comment, boolean byUser) {
        StockSeal ret = new StockSeal(provider, globalid, comment, byUser);
        return ret;
    }

    static public StockSeal getInstance(Cursor cur) {
    	return StockSeal.getInstance(
    			cur.getString(cur.getColumnIndexOrThrow("provider")),
                cur.getString(cur.getColumnIndexOrThrow("globalid")),
                cur.getString(cur.getColumnIndexOrThrow("comment")),
                cur.getInt(cur.getColumnIndexOrThrow("byuser")) != 0
    	);
    }
    
    /**
     * Returns the first row matching the global id, or null when none matches; the cursor is
     * closed on both paths.
     */
    static public StockSeal getInstance(String globalid) {
        StockSeal seal = null;

        Cursor cur = database.querySeal("globalid=?", new String[]{globalid}, null);
        if (cur.moveToFirst()) {
            seal = StockSeal.getInstance(cur);
            cur.close();
        } else {
            cur.close();
        }
        
        return seal;
    }

	public boolean getByUser() {
		return byUser;
	}
	
	@Override
	public Bitmap getBitmap(Context context, String reso) {
		Bitmap bitmap;
		if (getByUser()) {
			// Example: global id "s7" and reso "_l" read s7_l.png from byUserDir; a missing file
			// gives null.
			File path = new File(byUserDir, getGlobalId() + reso + ".png");
			try {
                bitmap = Utils.loadBitmap(path);
            } catch (FileNotFoundException e) {
                bitmap = null;
            }
		} else {
			bitmap = super.getBitmap(context, reso);
		}
		return bitmap;
	}
	
	public Bitmap getThumbnail(Context context) {
		Bitmap bitmap;
		if (getByUser()) {
			File file = new File(byUserDir, getGlobalId() + ".png");
			try {
				bitmap = Utils.loadBitmap(file, 100, 100);
            } catch (FileNotFoundException e) {
                bitmap = null;
            }
		} else {
			bitmap = super.getThumbnail(context);
		}
		return bitmap;
	}
	
	@Override
    public void saveBitmap(Context context, String reso, File path) throws IOException {
		if (getByUser()) {
		    // A null reso becomes empty, so the copied file is globalid.png, the same file
		    // saveUserSealStream writes.
		    if (reso == null) reso = "";
			File srcpath = new File(byUserDir, getGlobalId() + reso + ".png");
			File dstpath = new File(path, getGlobalId() + reso + ".png");
			Utils.copyFile(srcpath, dstpath);
		} else {
			super.saveBitmap(context, reso, path);
		}
	}
	
	@Override
	public void updateDB(boolean autoCommit) {
		if (autoCommit) {
			database.updateSeal(this);
		} else {
			database.updateSealWithoutCommit(this);
		}
	}

	static public DataAdapter getDataAdapter(Activity activity, boolean isOriginal) {
		if (isOriginal) {
			StockSeal.byuser = "byuser = 1";
		} else {
			StockSeal.byuser = "byuser = 0";
		}
		return StockData.getDataAdapter(activity, R.layout.selectable_image,
				new GetCursorCallback() {
					@Override
					public Cursor getCursor() {
						Cursor c = database.querySeal(StockSeal.byuser, null, "byuser desc, globalid asc");
				        activity.startManagingCursor(c);
				        return c;
					}
				}, new GetInstanceCallback() {
					@Override
					public StockData getInstance(Cursor cur) {
						return StockSeal.getInstance(cur);
					}
				}, null
			);
	}
	
	static public Cursor getSealData(boolean byUser) {
        // Unlike getDataAdapter, the flag is bound as a query argument; the caller owns and must
        // close the returned cursor.
        String[] query = byUser ? new String[]{"1"} : new String[]{"0"};
        Cursor c = database.querySeal("byuser = ?", query, "byuser desc, globalid asc");
        return c;
	}

	public BufferedOutputStream saveUserSealStream() throws FileNotFoundException {
        File path = new File(byUserDir, getGlobalId() + ".png");
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(path));
        return out;
	}
	
	/**
	 * Copies the stream in 4096-byte chunks until read returns -1; the output is closed even on
	 * failure, but the input stays open for the caller to close.
	 */
	public void saveUserSeal(InputStream is) throws IOException {
		BufferedOutputStream out = null;
        try {
        	out = saveUserSealStream();
        	byte[] buf = new byte[4096];
        	int len;
        	while ((len = is.read(buf)) >= 0) {
        		out.write(buf, 0, len);
        	}
        } finally {
        	if (out != null) {
        		out.close();
        	}
        }
	}

	/**
	 * Builds an OriginalSeal from the first matching original-seal row, or returns null when there
	 * is none; the cursor is closed either way.
	 */
	public static OriginalSeal getOriginalSeal(String globalid) {
		Cursor c = database.queryOriginalSeal("globalid = ?", new String[]{globalid}, null);
		OriginalSeal origin = null;
		if (c.moveToNext()) {
			origin = new OriginalSeal(c);
		}
		c.close();
		return origin;
	}
}
