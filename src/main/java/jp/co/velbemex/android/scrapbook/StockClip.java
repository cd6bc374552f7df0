/*
 * Represents a clip template stock item that has only the shared provider, global id and comment,
 * with its images under the "clip_template" data path. It provides lookup by global id and a grid
 * adapter over all templates in ascending global id order with no selection highlighting. Its
 * fore, back and mask images load through the base class's per-suffix bitmap cache.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import java.io.FileNotFoundException;

public class StockClip extends StockData {

	/**
	 * Rebinds the shared database, then deletes clip template rows with a null selection without
	 * committing.
	 */
	public static void initClipTemplate(Databases database) {
		initStockData(database);
		StockClip.database.deleteClipTemplateWithoutCommit(null, null);
	}

	public StockClip(String provider, String globalid, String comment) {
		super(provider, globalid, comment, "clip_template");
	}
	public StockClip(Cursor cur) {
		this(cur.getString(cur.getColumnIndexOrThrow("provider")),
		     cur.getString(cur.getColumnIndexOrThrow("globalid")),
		     cur.getString(cur.getColumnIndexOrThrow("comment"))
		);
	}


	@Override
	public void updateDB(boolean autoCommit) {
		if(autoCommit)
			database.updateClip(this);
		else
			database.updateClipWithoutCommit(this);
	}

	/**
	 * null is passed as the selection callback, so bindView sets no border and the adapter's
	 * getSelection returns -1.
	 */
	public static DataAdapter getDataAdapter(final Activity activity) {
		return getDataAdapter(activity, R.layout.selectable_image, new GetCursorCallback() {
			@Override
			public Cursor getCursor() {
				Cursor c = database.queryClip(null, null, "globalid asc", 0);
				activity.startManagingCursor(c);
				return c;
			}
		}, new GetInstanceCallback() {
			@Override
			public StockData getInstance(Cursor cur) {
				return StockClip.getInstance(cur);
			}
		}, null);
	}

	public static StockClip getInstance(String provider, String globalid, String comment) {
		StockClip ret = new StockClip(provider, globalid, comment);
		return ret;
	}

	/**
	 * Returns null when no row has the given global id; if several rows match, only the first is
	 * used. The cursor is closed in finally after the constructor has copied its values.
	 */
	public static StockClip getInstance(String globalid) {
		Cursor cur = null;
		StockClip clip = null;
		try {
			cur = database.queryClip(
					"globalid=?",
					new String[] { globalid },
					null, 0);
			if(cur.moveToFirst()) {
				clip = new StockClip(cur);
			}
		} finally {
			if(cur != null)
				cur.close();
		}
		return clip;
	}
	/**
	 * Each image is the global id plus "_fore", "_back" or "_mask" and ".png". Results are cached
	 * per suffix only, so the fullcolor value of the first call for a suffix decides what later
	 * calls return, and a failed load stays cached as null.
	 */
	public Bitmap getForeBitmap(Context context, boolean fullcolor) throws FileNotFoundException {
		return getBitmap(context, "_fore", fullcolor);
	}
	public Bitmap getBackBitmap(Context context, boolean fullcolor) throws FileNotFoundException {
		return getBitmap(context, "_back", fullcolor);
	}
	public Bitmap getMaskBitmap(Context context, boolean fullcolor) throws FileNotFoundException {
		return getBitmap(context, "_mask", fullcolor);
	}
	/**
	 * Builds the same object as the Cursor constructor, but through the three-string factory.
	 */
	public static StockClip getInstance(Cursor cur) {
		return getInstance(cur.getString(cur.getColumnIndexOrThrow("provider")),
		                   cur.getString(cur.getColumnIndexOrThrow("globalid")),
		                   cur.getString(cur.getColumnIndexOrThrow("comment")));
	}
}
