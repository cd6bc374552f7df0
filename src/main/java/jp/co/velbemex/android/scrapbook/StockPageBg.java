/*
 * Represents a page background stock item whose images are stored under "pagebg". It offers lookup
 * by global id and a grid adapter with 200-pixel rows that highlights the activity's
 * currentPagebgId, or a fixed global id when that field is null. copyBitmap writes the item's back
 * and fore images into a directory.
 */
package jp.co.velbemex.android.scrapbook;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import java.io.File;
import java.io.IOException;

public class StockPageBg extends StockData {

	/**
	 * Rebinds the shared database, then deletes page background rows with a null selection without
	 * committing.
	 */
	public static void initPageBg(Databases database) {
		initStockData(database);
		StockPageBg.database.deletePageBgWithoutCommit(null, null);
	}
	public StockPageBg(Cursor c) {
		this(c.getString(c.getColumnIndexOrThrow("provider")),
		    c.getString(c.getColumnIndexOrThrow("globalid")),
		    c.getString(c.getColumnIndexOrThrow("comment"))
		);
	}

	public StockPageBg(String provider, String globalid, String comment) {
		super(provider, globalid, comment, "pagebg");
	}

	
	/**
	 * Returns null when no row has the given global id; the cursor is closed in finally.
	 */
	public static StockPageBg getInstance(String globalid) {
		Cursor cur = null;
		StockPageBg bg = null;
		try {
			cur = database.queryPageBg(
					"globalid=?",
					new String[] { globalid },
					null);
			if(cur.moveToFirst()) {
				bg = new StockPageBg(cur);
			}
		} finally {
			if(cur != null)
				cur.close();
		}
		return bg;
	}
	@Override
	public void updateDB(boolean autoCommit) {
		if(autoCommit)
			database.updatePageBg(this);
		else
			database.updatePageBgWithoutCommit(this);
	}
	/**
	 * Row height in pixels, taller than the adapter default of 100.
	 */
	private static final int PAGEBG_THUMB_HEIGHT = 200;

	public static DataAdapter getDataAdapter(final EditDiarybookActivity activity) {
		DataAdapter ret = getDataAdapter(activity, R.layout.selectable_image, new GetCursorCallback() {
			@Override
			public Cursor getCursor() {
				Cursor c = database.queryPageBg(null, null, "globalid asc");
				activity.startManagingCursor(c);
				return c;
			}
		}, new GetInstanceCallback() {
			@Override
			public StockData getInstance(Cursor cur) {
				return new StockPageBg(cur);
			}
		}, new GetSelectedCallback() {
			@Override
			public void getSelected(View view, StockData data) {
				// These ifs have no braces: the first else belongs to the inner if and the second
				// else to the outer one. Adding a statement without adding braces would change
				// which branch runs.
				if(activity.currentPagebgId != null)
					if(activity.currentPagebgId.equals(data.getGlobalId()))
						view.setBackgroundResource(R.drawable.border);
					else
						view.setBackgroundResource(R.drawable.border_no);
				else
					if("0000000000000000_0000000000000000_0000000000000000__40000010".equals(data.getGlobalId()))
						view.setBackgroundResource(R.drawable.border);
					else
						view.setBackgroundResource(R.drawable.border_no);
			}
			@Override
			public boolean isSelected(Cursor cur) {
				String id = cur.getString(cur.getColumnIndexOrThrow("globalid"));
				// Same rule as getSelected, so getSelection's index matches the highlighted cell.
				return activity.currentPagebgId != null ? activity.currentPagebgId.equals(id) : "0000000000000000_0000000000000000_0000000000000000__40000010".equals(id);
			}
		});
		ret.setGridHeight(PAGEBG_THUMB_HEIGHT);
		return ret;
	}
	/**
	 * Each copy has its own try, so a failure on "_back" still lets "_fore" be attempted.
	 * IOExceptions are dropped, so the caller cannot tell whether either file was written. A null
	 * filename falls back to the URI's last segment.
	 */
	public void copyBitmap(Context context, File dir, String back_filename, String fore_filename) {
		try {
			saveBitmap(context, "_back", dir, back_filename);
		} catch (IOException e) {
		}
		try {
			saveBitmap(context, "_fore", dir, fore_filename);
		} catch (IOException e) {
		}
	}
}
