/*
 * Represents one balloon stock item from the balloon table. Besides the provider, global id and
 * comment shared by all stock items, it carries a rectangle, a color and a no-background flag.
 * Static helpers bind the shared database and clear the balloon rows, fetch one default balloon,
 * and build a grid adapter that highlights the balloon held by the edit dialog. Thumbnails come
 * from the base class. When the no-background flag is set, a text label from resources is drawn
 * centred over a copy of the thumbnail, and that copy replaces the cached one.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class StockBalloon extends StockData {

	/**
	 * Points the static database shared by all stock types at the given instance, then deletes
	 * balloon rows with a null selection using the no-commit variant.
	 */
	public static void initBalloon(Databases database) {
		initStockData(database);
		StockBalloon.database.deleteBalloonWithoutCommit(null, null);
	}

	/**
	 * Takes the first row in descending globalid string order (limit 1), which is the balloon with
	 * the greatest global id. An empty table raises UnknownError. The finally block closes the
	 * cursor on both the return and the throw path, and the constructor has already read every
	 * column before that happens.
	 */
	public static StockBalloon getDefaultStockData() {
		Cursor cur = null;
		try {
			cur = database.queryBalloon(null, null, "globalid desc", 1);
			if(cur.moveToFirst()) {
				return new StockBalloon(cur);
			}
			throw new UnknownError("Database is not initialized");
		} finally {
			if(cur != null)
				cur.close();
		}
	}

	/**
	 * Balloon rectangle, kept in the same left, top, right and bottom units as the database
	 * columns.
	 */
	private android.graphics.Rect rect;
	private int color;
	private boolean noback;
	public StockBalloon(String provider, String globalid, String comment, int left, int top, int right, int bottom, int color, boolean noback) {
		super(provider, globalid, comment, "balloon");
		rect = new android.graphics.Rect(left, top, right, bottom);
		this.color = color;
		this.noback = noback;
	}
	/**
	 * Each column is looked up by name and throws IllegalArgumentException if it is missing.
	 * noback is stored as an integer, and any non-zero value means true.
	 */
	public StockBalloon(Cursor cur) {
		this(cur.getString(cur.getColumnIndexOrThrow("provider")),
		     cur.getString(cur.getColumnIndexOrThrow("globalid")),
		     cur.getString(cur.getColumnIndexOrThrow("comment")),
		     cur.getInt(cur.getColumnIndexOrThrow("left")),
		     cur.getInt(cur.getColumnIndexOrThrow("top")),
		     cur.getInt(cur.getColumnIndexOrThrow("right")),
		     cur.getInt(cur.getColumnIndexOrThrow("bottom")),
		     cur.getInt(cur.getColumnIndexOrThrow("color")),
		     cur.getInt(cur.getColumnIndexOrThrow("noback")) != 0
		);
	}
	public Rect getRect() {
		return rect;
	}
	public int getColor() {
		return color;
	}
	public boolean getNoback() {
		return noback;
	}
	/**
	 * Label text size in pixels, also used as the line height between label lines.
	 */
	private static final float NO_BACKGROUND_TEXT_SIZE = 16.5f;
	@Override
	public Bitmap getThumbnail(Context context) {
		if(thumbnailBitmap == null) {
			super.getThumbnail(context);
			if(noback && thumbnailBitmap != null) {
				// Canvas can draw only into a mutable bitmap, so the loaded thumbnail is copied
				// into a mutable ARGB_4444 one first.
				Bitmap copy = thumbnailBitmap.copy(Bitmap.Config.ARGB_4444, true);
				String[] ss = context.getResources().getString(R.string.sBalloonNoBackground).split("\\n");
				Canvas c = new Canvas(copy);
				Paint p = new Paint();
				p.setTextSize(NO_BACKGROUND_TEXT_SIZE);
				p.setColor(0xFFFFFFFF);
				p.setTextAlign(Paint.Align.CENTER);
				p.setAntiAlias(true);
				// Centres the text block vertically and moves to the first baseline. For example,
				// with height 100 and two lines: (100 - 33) / 2 + 16.5 = 50, and the next baseline
				// is 66.5.
				float top = ((float)c.getHeight() - ((float)ss.length * NO_BACKGROUND_TEXT_SIZE)) / 2f + NO_BACKGROUND_TEXT_SIZE;
				// Integer division, so an odd width rounds down (101 gives 50).
				float left = c.getWidth() / 2;
				for(String s : ss) {
					c.drawText(s, left, top, p);
					top += NO_BACKGROUND_TEXT_SIZE;
				}
				// The original is recycled only after drawing into the copy has finished. The copy
				// then becomes the cached thumbnail returned by later calls.
				thumbnailBitmap.recycle();
				thumbnailBitmap = copy;
			}
		}
		return thumbnailBitmap;
	}
	@Override
	public void updateDB(boolean autoCommit) {
		if(autoCommit) {
			database.updateBalloon(this);
		} else {
			database.updateBalloonWithoutCommit(this);
		}
	}
	/**
	 * Lists every balloon, newest global id first. The cursor is registered with the activity so
	 * it is managed along with the activity's lifecycle. Both callbacks compare against
	 * dlgData.stock, which must be non-null. getSelected sets the border on bound views, and
	 * isSelected applies the same test to raw rows for the adapter's getSelection.
	 */
	public static DataAdapter getDataAdapter(final Activity activity, final EditDiarypageActivity.BalloonDlgData dlgData) {
		return getDataAdapter(activity, R.layout.selectable_image, new GetCursorCallback() {
			@Override
			public Cursor getCursor() {
				Cursor c = database.queryBalloon(null, null, "globalid desc");
				activity.startManagingCursor(c);
				return c;
			}
		}, new GetInstanceCallback() {
			@Override
			public StockData getInstance(Cursor cur) {
				return new StockBalloon(cur);
			}
		}, new GetSelectedCallback() {
			@Override
			public void getSelected(View view, StockData data) {
				if(dlgData.stock.getGlobalId().equals(data.getGlobalId())) {
					view.setBackgroundResource(R.drawable.border);
				} else {
				    view.setBackgroundResource(R.drawable.border_no);
				}
			}
			@Override
			public boolean isSelected(Cursor cur) {
				String id = cur.getString(cur.getColumnIndexOrThrow("globalid"));
				return dlgData.stock.getGlobalId().equals(id);
			}
		});
	}
}
