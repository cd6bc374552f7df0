/*
 * Stamp stock item: a StockData of kind "stamp" shown with the selectable_image layout, built from
 * arguments or the current cursor row, written back through the stamp update calls and listed,
 * ordered by globalid, by getDataAdapter.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.database.Cursor;

public class StockStamp extends StockData {

	public StockStamp(String provider, String globalid, String comment) {
		super(provider, globalid, comment, "stamp");
		
		adapter_layout = R.layout.selectable_image;
	}

	/**
	 * Reads provider, globalid and comment from the current row; getColumnIndexOrThrow throws
	 * IllegalArgumentException when one is missing.
	 */
	public StockStamp(Cursor cur) {
		this(cur.getString(cur.getColumnIndexOrThrow("provider")),
				cur.getString(cur.getColumnIndexOrThrow("globalid")),
				cur.getString(cur.getColumnIndexOrThrow("comment")));
	}
	
	static public void initStamp(Databases db) {
		initStockData(db);
		// Null selection and arguments mean no row filter applies to this deletion.
		database.deleteStampWithoutCommit(null, null);
	}
	
	@Override
	public void updateDB(boolean autoCommit) {
		if (autoCommit) {
			database.updateStamp(this);
		} else {
			database.updateStampWithoutCommit(this);
		}
	}
	
	static public DataAdapter getDataAdapter(Activity activity) {
		return StockData.getDataAdapter(activity, R.layout.selectable_image,
				new GetCursorCallback() {
					@Override
					public Cursor getCursor() {
						Cursor c = database.queryStamp(null, null, "globalid asc");
					        activity.startManagingCursor(c);
					        return c;
						}
					}, new GetInstanceCallback() {
						@Override
						public StockData getInstance(Cursor cur) {
							return new StockStamp(cur);
						}
					}, null
				);
	}
}
