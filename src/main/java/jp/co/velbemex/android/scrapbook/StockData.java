/*
 * Base for stock items identified by a provider, a global id and a comment, whose PNG images live
 * under a per-type data path. A provider starting with "/" is a local directory read through file
 * URIs; any other provider is used as a content authority. All subclasses share one static
 * Databases handle, which initStockData must set before any query or update. Images are loaded per
 * suffix and cached per instance, and thumbnails fall back to the main image. DataAdapter fills
 * grid cells by asking callbacks for the cursor, for one item per row and for selection.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public abstract class StockData implements Constants {
	/**
	 * Static and shared by every subclass; each init method overwrites it, so the last call
	 * decides the handle.
	 */
	protected static Databases database;
	private String provider;
	private String globalId;
	private String comment;
	/**
	 * Directory segment for this type's images, fixed by each subclass constructor.
	 */
	protected String dataPath;
	public StockData(String provider, String globalid, String comment, String dataPath) {
		this.provider = provider;
		this.globalId = globalid;
		this.comment = comment;
		this.dataPath = dataPath;
	}

	
	public static void initStockData(Databases database) {
		StockData.database = database;
	}
	
	public String getProvider() {
		return provider;
	}
	public String getGlobalId() {
		return globalId;
	}
	public String getComment() {
		return comment;
	}
	protected Bitmap getProviderBitmap(Context context, Uri uri, int width, int height) {
		return getProviderBitmap(context, uri, width, height, false);
	}
	/**
	 * An IOException while loading yields null instead of propagating, so callers test for null.
	 */
	protected Bitmap getProviderBitmap(Context context, Uri uri, int width, int height, boolean fullcolor) {
		Bitmap bitmap = null;
		try {
			bitmap = Utils.loadBitmap(context, uri, width, height, fullcolor);
		} catch (IOException e) {
		}
		return bitmap;
	}

	protected Uri bitmapUri(String suffix) {
		Uri uri;
		if(getProvider().startsWith("/")) {
			uri = Uri.parse("file://" + getProvider()
					+ "/" + dataPath
					+ "/" + getGlobalId() + suffix + ".png");
		} else {
		    uri = new Uri.Builder().scheme("content").authority(getProvider())
		    	.appendEncodedPath(dataPath)
		    	.appendEncodedPath(getGlobalId() + suffix + ".png")
		    	.build();
		}
		return uri;
	}

	public Bitmap getBitmap(Context context, String suffix){
		return getBitmap(context, suffix, false);
	}
	/**
	 * Per-instance cache keyed by suffix alone; fullcolor is not part of the key.
	 */
	protected HashMap<String, Bitmap> cacheBitmap = new HashMap<String, Bitmap>();
	/**
	 * A null suffix means the main image. A cached null is returned without retrying. A cached
	 * bitmap that has since been recycled is reloaded and replaces the entry.
	 */
	public Bitmap getBitmap(Context context, String suffix, boolean fullcolor){
		if(suffix == null) suffix = "";
		Bitmap bitmap;
		if(cacheBitmap.containsKey(suffix)) {
			bitmap = cacheBitmap.get(suffix);
			if(bitmap == null) {
				return null;
			} else if(!bitmap.isRecycled()) {
				return bitmap;
			}
		}
		Uri uri = bitmapUri(suffix);
		bitmap = getProviderBitmap(context, uri, 0, 0, fullcolor);
		cacheBitmap.put(suffix, bitmap);
		return bitmap;
	}
	protected int adapter_layout = R.layout.selectable_image;
	/**
	 * Cached thumbnail; StockBalloon may replace it with its labelled copy.
	 */
	protected Bitmap thumbnailBitmap = null;
	/**
	 * Tries the "_thumb" image first and falls back to the main image. If both fail, the field
	 * stays null, so the next call tries again.
	 */
	public Bitmap getThumbnail(Context context) {
		if(thumbnailBitmap != null)
			return thumbnailBitmap;
		Uri uri = bitmapUri("_thumb");
		thumbnailBitmap = getProviderBitmap(context, uri, 0, 0);
		if(thumbnailBitmap == null) {
			uri = bitmapUri("");
			thumbnailBitmap = getProviderBitmap(context, uri, 0, 0);
		}
		return thumbnailBitmap;
	}

	public abstract void updateDB(boolean autoCommit);

	public void saveBitmap(Context context, String suffix, File path) throws IOException {
		saveBitmap(context, suffix, path, null);
	}
	/**
	 * Copies the raw image bytes without decoding them. The file is named filename, or when that
	 * is null, the URI's last segment (for example "g_back.png"). The loop stops when read returns
	 * 0 or -1, and both streams are closed in finally.
	 */
	public void saveBitmap(Context context, String suffix, File path, String filename) throws IOException {
		Uri uri;
		if(suffix == null) suffix = "";
		uri = bitmapUri(suffix);
		InputStream in = context.getContentResolver().openInputStream(uri);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(path, filename != null ? filename : uri.getLastPathSegment()));
			byte[] buf = new byte[4096];
			int size;
			while((size = in.read(buf, 0, 4096)) > 0) {
				out.write(buf, 0, size);
			}
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}
	/**
	 * The cursor is fetched once, here. The activity's application must be a CoDiaryApplication,
	 * or the cast throws ClassCastException.
	 */
	protected static DataAdapter getDataAdapter(Activity activity, int layout, GetCursorCallback getCursor, GetInstanceCallback getInstance, GetSelectedCallback getSelected) {
		return new DataAdapter((CoDiaryApplication)activity.getApplication(), getCursor.getCursor(), getInstance, getSelected, layout);
	}

	protected static interface GetCursorCallback {
		Cursor getCursor();
	}

	protected static interface GetInstanceCallback {
		StockData getInstance(Cursor cur);
	}

	/**
	 * getSelected styles a bound view. isSelected tests the cursor's current row and drives
	 * DataAdapter.getSelection.
	 */
	protected static interface GetSelectedCallback {
		void getSelected(View view, StockData data);
		boolean isSelected(Cursor cur);
	}

	public static class DataAdapter extends CursorAdapter {
		/**
		 * Default image height in pixels for each cell.
		 */
		private int thumb_height = 100;
		public void setGridHeight(int height) {
			thumb_height = height;
		}
		private int layout;
		private CoDiaryApplication app;

		DataAdapter(CoDiaryApplication context, Cursor c, GetInstanceCallback getInstance, GetSelectedCallback getSelected, int layout) {
			super(context, c);
			this.layout = layout;
			this.getInstance = getInstance;
			this.getSelected = getSelected;
			this.app = context;
		}
		GetInstanceCallback getInstance;
		GetSelectedCallback getSelected;
		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(layout, null);
			return view;
		}
		@Override
		public void bindView(View view, Context context, Cursor cur) {
			StockData data = getInstance.getInstance(cur);
			view.setTag(data);
			ImageView img = ((ImageView)view.findViewById(R.id.selectable_image_image));
			img.setLayoutParams(new LinearLayout.LayoutParams(-1, thumb_height));
			Bitmap bitmap = null;
			try {
				bitmap = data.getThumbnail(context);
			} catch(OutOfMemoryError e) {
			}
			if(bitmap != null) {
			    img.setImageBitmap(bitmap);
			} else {
				//イメージの取得に失敗したときはapplicationにもっている既成のイメージを表示する
				img.setImageBitmap(app.errorBitmap);
			}
			if(getSelected != null)
				getSelected.getSelected(view, data);
		}
		/**
		 * Returns -1 when there is no selection callback. Otherwise it returns the 0-based index
		 * of the first row that isSelected accepts. If no row matches, the result equals the row
		 * count (5 rows, none selected, gives 5). A null cursor gives 0. The cursor position is
		 * restored afterwards.
		 */
		public int getSelection() {
			int ret;
			if(getSelected == null)
				ret = -1;
			else {
				ret = 0;
				Cursor cur = getCursor();
				if(cur != null) {
					int pos = cur.getPosition();
					if(cur.moveToFirst()) {
						do {
				    		if(getSelected.isSelected(cur)) {
				    			break;
				    		}
				    		ret++;
				    	} while(cur.moveToNext());
					}
					cur.moveToPosition(pos);
				}
			}
			return ret;
		}
	}
}
