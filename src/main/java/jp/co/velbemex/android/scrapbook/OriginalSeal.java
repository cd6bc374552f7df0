/*
 * Represents a user-made seal, stored as a row of placement values and a PNG named by its global
 * id, and builds it either from values or from a database cursor row. Lookups and the list adapter
 * read rows through the shared StockData.database. The template, full bitmaps and thumbnail are
 * loaded on first request and then kept on the instance.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class OriginalSeal extends StockData {

	public static void initSeal(Databases db) {
		StockData.initStockData(db);
	}

	private SealTemplate sealTemplate;
	/**
	 * Translation, scale and angle come straight from the trans_x, trans_y, scale_x, scale_y and
	 * angle columns and are only read back in this class.
	 */
	private float transX;
	private float transY;
	private float scaleX;
	private float scaleY;
	private float angle;
	
	private String sealTemplateId;
	
	public OriginalSeal(String globalid, String comment, String sealTemplateId, float transX, float transY, float scaleX, float scaleY, float angle) {
		super(null, globalid, comment, "original_seal");
		
		this.sealTemplateId = sealTemplateId;
		this.sealTemplate = null;
		this.transX = transX;
		this.transY = transY;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.angle = angle;
		this.adapter_layout = R.layout.selectable_image;
	}
	
	/**
	 * Needs the cursor positioned on a row that has all seven columns; a missing column throws
	 * from getColumnIndexOrThrow.
	 */
	public OriginalSeal(Cursor cur) {
		this(
				cur.getString(cur.getColumnIndexOrThrow("globalid")),
				cur.getString(cur.getColumnIndexOrThrow("comment")),
				cur.getString(cur.getColumnIndexOrThrow("seal_template")),
				cur.getFloat(cur.getColumnIndexOrThrow("trans_x")), 
				cur.getFloat(cur.getColumnIndexOrThrow("trans_y")),
				cur.getFloat(cur.getColumnIndexOrThrow("scale_x")),
				cur.getFloat(cur.getColumnIndexOrThrow("scale_y")),
				cur.getFloat(cur.getColumnIndexOrThrow("angle")));
	}

	/**
	 * Returns null when no row has this global id; the cursor is closed on both paths.
	 */
	public static OriginalSeal getInstance(String globalid) {
		OriginalSeal seal = null;
		Cursor cur = StockData.database.queryOriginalSeal("globalid=?", new String[]{globalid}, null);
		if (cur.moveToFirst()) {
			seal = new OriginalSeal(cur);
			cur.close();
		}
		else {
			cur.close();
		}
		return seal;
	}
	
	public float getTransX() {
		return transX;
	}
	
	public float getTransY() {
		return transY;
	}
	
	public float getScaleX() {
		return scaleX;
	}
	
	public float getScaleY() {
		return scaleY;
	}
	
	public float getAngle() {
		return angle;
	}

	public String getSealTemplateId() {
		return sealTemplateId;
	}
	
	/**
	 * Loaded once from the stored id. A null lookup result is retried on the next call.
	 */
	public SealTemplate getSealTemplate() {
		if (sealTemplate == null) {
			sealTemplate = SealTemplate.getInstance(sealTemplateId);
		}
		return sealTemplate;
	}

	@Override
	public Bitmap getBitmap(Context context, String suffix) {
	    // A null suffix shares its cache entry with the empty suffix, so both load globalid.png.
	    if (suffix == null) {
	        suffix = "";
	    }
		if (!cacheBitmap.containsKey(suffix)) {
			CoDiaryApplication app = (CoDiaryApplication) context.getApplicationContext();
			File f = app.getLocalStragePath("original_seal");
			try {
				InputStream in = new FileInputStream(new File(f, getGlobalId() + suffix + ".png"));
				cacheBitmap.put(suffix, BitmapFactory.decodeStream(in));
				in.close();
			} catch (FileNotFoundException e) {
				// A missing file caches the error drawable under this suffix, so the file is not
				// looked for again.
				cacheBitmap.put(suffix, BitmapFactory.decodeResource(context.getResources(), R.drawable.error));
			} catch (IOException e) {
			}
		}
		return cacheBitmap.get(suffix);
	}

	@Override
	public Bitmap getThumbnail(Context context) {
		// If the file is missing the thumbnail stays null, and loading is tried again on the next
		// call.
		if (thumbnailBitmap == null) {
			File originalSealPath;
			CoDiaryApplication app = (CoDiaryApplication) context.getApplicationContext();
			originalSealPath = app.getLocalStragePath("original_seal");
			File file = new File(originalSealPath, getGlobalId() + ".png");
			try {
				thumbnailBitmap = Utils.loadBitmap(file, 120, 160);
			} catch (FileNotFoundException e) {
				thumbnailBitmap = null;
			}
		}
		return thumbnailBitmap;
	}

    @Override
    public void updateDB(boolean autoCommit) {
        if (autoCommit) database.updateOriginalSeal(this);
        else database.updateOriginalSealWithoutCommit(this);
    }

	public static DataAdapter getDataAdapter(final Activity activity)
	{
		return StockData.getDataAdapter(activity,
				R.layout.selectable_image,
				new StockData.GetCursorCallback() {
					@Override
					public Cursor getCursor() {
						// Lists every seal with the highest global id first, and the activity
						// manages the cursor's lifecycle.
						Cursor c = StockData.database.queryOriginalSeal(null, null, "globalid desc");
						activity.startManagingCursor(c);
						return c;
					}
				}, new StockData.GetInstanceCallback() {
					@Override
					public StockData getInstance(Cursor cur) {
						return new OriginalSeal(cur);
					}
				}, null);
	}
}
