/*
 * Ribbon stock item: a StockData of kind "ribbon" shown with the selectable_image layout, built
 * from arguments or a cursor row, written back through the ribbon update calls and listed by
 * getDataAdapter.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.database.Cursor;

public class StockRibbon extends StockData implements Constants {

	public StockRibbon(String provider, String globalid, String comment) {
		super(provider, globalid, comment, "ribbon");
		
		adapter_layout = R.layout.selectable_image;
	}
	
	static public void initRibbon(Databases db) {
		initStockData(db);
		// Null selection and arguments mean no row filter applies to this deletion.
		database.deleteRibbonWithoutCommit(null, null);
	}
	
	static public StockRibbon getInstance(String provider, String globalid, String comment) {
		StockRibbon ret = new StockRibbon(provider, globalid, comment);
		return ret;
	}

	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks a provider,
	 * globalid or comment column.
	 */
	static public StockRibbon getInstance(Cursor cur) {

		return StockRibbon.getInstance(
				cur.getString(cur.getColumnIndexOrThrow("provider")),
				cur.getString(cur.getColumnIndexOrThrow("globalid")),
				cur.getString(cur.getColumnIndexOrThrow("comment"))
		);
	}
	
	@Override
	public void updateDB(boolean autoCommmit) {
		if (autoCommmit) {
			database.updateRibbon(this);
		} else {
			database.updateRibbonWithoutCommit(this);
		}
	}
	
	static public DataAdapter getDataAdapter(Activity activity) {
		// The cursor callback lists every ribbon ordered by globalid and leaves the cursor to the
		// activity to manage.
		return StockData.getDataAdapter(activity, R.layout.selectable_image,
				new GetCursorCallback() {
					@Override
					public Cursor getCursor() {
						Cursor c = database.queryRibbon(null, null, "globalid asc");
					        activity.startManagingCursor(c);
					        return c;
						}
					}, new GetInstanceCallback() {
						@Override
						public StockData getInstance(Cursor cur) {
							return StockRibbon.getInstance(cur);
						}
					}, null
				);
	}
}
