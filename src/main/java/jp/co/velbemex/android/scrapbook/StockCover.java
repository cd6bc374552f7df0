/*
 * Represents a cover stock item with the shared provider, global id and comment, storing its
 * images under "cover". It offers lookup by global id and a grid adapter with 140-pixel rows. The
 * adapter highlights the cover whose id matches the editing activity's currentCoverId, or a fixed
 * global id when that field is null.
 */
package jp.co.velbemex.android.scrapbook;

import android.database.Cursor;
import android.view.View;

public class StockCover extends StockData {

	/**
	 * Rebinds the shared database, then deletes cover rows with a null selection without
	 * committing.
	 */
	public static void initCover(Databases database) {
		initStockData(database);
		StockCover.database.deleteCoverWithoutCommit(null, null);
	}
	public StockCover(String provider, String globalid, String comment) {
		super(provider, globalid, comment, "cover");
	}
	public StockCover(Cursor cur) {
		this(cur.getString(cur.getColumnIndexOrThrow("provider")),
		     cur.getString(cur.getColumnIndexOrThrow("globalid")),
		     cur.getString(cur.getColumnIndexOrThrow("comment"))
		);
	}


	/**
	 * Returns null if no row matches; otherwise only the first match is used. The cursor is closed
	 * whether the lookup succeeds or throws.
	 */
	public static StockCover getInstance(String globalid) {
		Cursor cur = null;
		StockCover cover = null;
		try {
			cur = database.queryCover(
					"globalid=?",
					new String[] { globalid },
					null);
			if(cur.moveToFirst()) {
				cover = new StockCover(cur);
			}
		} finally {
			if(cur != null)
				cur.close();
		}
		return cover;
	}

	@Override
	public void updateDB(boolean autoCommit) {
		if(autoCommit)
			database.updateCover(this);
		else
			database.updateCoverWithoutCommit(this);
	}
	/**
	 * Row height in pixels given to setGridHeight, replacing the adapter default of 100.
	 */
	private static final int COVER_THUMB_HEIGHT = 140;

	/**
	 * Both selection callbacks read activity.currentCoverId at call time, so after that field
	 * changes, a rebind or a new getSelection call follows the new value.
	 */
	public static DataAdapter getDataAdapter(final EditDiarybookActivity activity) {
		DataAdapter ret = getDataAdapter(activity, R.layout.selectable_image, new GetCursorCallback() {
			@Override
			public Cursor getCursor() {
				Cursor c = database.queryCover(null, null, "globalid asc");
				activity.startManagingCursor(c);
				return c;
			}
		}, new GetInstanceCallback() {
			@Override
			public StockData getInstance(Cursor cur) {
				return new StockCover(cur);
			}
		}, new GetSelectedCallback() {
			@Override
			public void getSelected(View view, StockData data) {
				// With no current cover, the fixed global id below counts as selected. isSelected
				// applies the same rule, so the index from getSelection matches the highlighted
				// cell.
				if(activity.currentCoverId != null){
					if(activity.currentCoverId.equals(data.getGlobalId()))
						view.setBackgroundResource(R.drawable.border);
					else
					    view.setBackgroundResource(R.drawable.border_no);
				} else if("0000000000000000_0000000000000000_0000000000000000__30000010".equals(data.getGlobalId())) {
					view.setBackgroundResource(R.drawable.border);
				} else {
				    view.setBackgroundResource(R.drawable.border_no);
				}
			}
			@Override
			public boolean isSelected(Cursor cur) {
				String id = cur.getString(cur.getColumnIndexOrThrow("globalid"));
				return activity.currentCoverId != null ? activity.currentCoverId.equals(id) : "0000000000000000_0000000000000000_0000000000000000__30000010".equals(id);
			}
		});
		ret.setGridHeight(COVER_THUMB_HEIGHT);
		return ret;
	}
}
