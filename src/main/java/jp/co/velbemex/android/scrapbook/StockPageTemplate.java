/*
 * Turns a page-template stock entry, stored as a zip archive, into a diary page and keeps its row
 * in the page-template table. getPageTemplateUri locates the archive, getPage extracts it into the
 * target page's data directory and parses diarypage.xml from there, and getThumbnailFromZip reads
 * thumbnail.png straight from the same archive. Static factories build instances from arguments or
 * cursor rows, and getDataAdapter lists all templates through them.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.alnevo.ZipUtil;
import jp.co.alnevo.debug.Dbg;

public class StockPageTemplate extends StockData {

	public StockPageTemplate(String provider, String globalid, String comment) {
		super(provider, globalid, comment, "page_template");
	}
	
	static public StockPageTemplate getInstance(String provider, String globalid, String comment) {
		return new StockPageTemplate(provider, globalid, comment);
	}

	/**
	 * Declared to return StockData so it fits GetInstanceCallback; getColumnIndexOrThrow throws
	 * IllegalArgumentException when the row lacks a provider, globalid or comment column.
	 */
	static public StockData getInstance(Cursor cur) {
		return StockPageTemplate.getInstance(
				cur.getString(cur.getColumnIndexOrThrow("provider")),
				cur.getString(cur.getColumnIndexOrThrow("globalid")),
				cur.getString(cur.getColumnIndexOrThrow("comment"))
		);
	}
	
	static public void initialize(Databases db) {
        initStockData(db);
        // Null selection and arguments mean no row filter is applied to this deletion.
        database.deletePageTemplateWithoutCommit(null, null);		
	}
	
	public Uri getPageTemplateUri(Context context) {
		Uri data;
		if (getProvider().startsWith(File.separator)) {
			data = Uri.parse("file://" + getProvider() + '/' + dataPath + '/' + getGlobalId() + ".zip");
		} else {
			data = new Uri.Builder().scheme("content")
					.authority(getProvider())
					.appendEncodedPath(dataPath)
					.appendEncodedPath(getGlobalId() + ".zip")
					.build();
		}
		return data;
	}
	
	public Diarypage getPage(Context context, Diarybook.List bookList, String bookGlobalId, String pageGlobalId) {
		Uri data = getPageTemplateUri(context);
		
		CoDiaryApplication application = (CoDiaryApplication) context.getApplicationContext();
        // The directory is keyed by pageGlobalId, not the template's id, so the archive is
        // unpacked where the new page keeps its data.
        File dir = Diarypage.getDiarypageDatadir(application, pageGlobalId, false);
        
        Diarypage diarypage = null;
        FileInputStream in = null;
        // Any failure in extraction, opening, parsing or loading is traced and yields null, so
        // callers get null rather than an exception.
        try {
        	Diarypage.extractZipFile(application, data, dir);
            File targetFile = new File(dir, "diarypage.xml");
            in = new FileInputStream(targetFile);
            
            diarypage = Diarypage.readDiarypageData(bookList, in, false, bookGlobalId, pageGlobalId);
            diarypage.loadData(false);
        } catch (Exception e) {
        	Dbg.trace("テンプレートデータパースエラー", e);
        	diarypage = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Dbg.trace();
                }
            }
        }
        
        return diarypage;
	}

	@Override
	public Bitmap getThumbnail(Context context) {
        return super.getThumbnail(context);
	}
	
	/**
	 * The archive is opened once just for the ZipUtil.isValid check and then reopened, so entry
	 * scanning starts from the beginning. Any failure, including a missing or undecodable
	 * thumbnail, shows the load-error toast and returns null; System.gc runs on every exit.
	 */
	private Bitmap getThumbnailFromZip(Context context) {
		Bitmap thumbnail = null;
		
		Uri data = getPageTemplateUri(context);
		
		ZipInputStream zis = null;
		try {
            InputStream is = null;
            try {
                is = context.getContentResolver().openInputStream(data);
                
                if (!ZipUtil.isValid(is)) {
                    throw new IOException("Invalid format");
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }
            
        	zis = new ZipInputStream(
			    		context.getContentResolver().openInputStream(data));

			// Loops until thumbnail.png decodes to a bitmap or the entries run out; a null decode
			// keeps the scan going.
			for (;;) {
				ZipEntry ze = zis.getNextEntry();
				if (ze == null) {
					break;
				}
				String filename = ze.getName();
				if ("thumbnail.png".equals(filename)) {
					thumbnail = BitmapFactory.decodeStream(zis);
				}
				if (thumbnail != null) {
					break;
				}
				zis.closeEntry();
			}
			zis.close();
			zis = null;
			if (thumbnail == null) {
				throw new IOException("Load Data Error");
			}
		} catch (Exception e) {
			Toast.makeText(context, R.string.sErrorLoadData, Toast.LENGTH_LONG).show();
		} finally {
			try {
			    if (zis != null) zis.close();
			} catch (IOException e) {
				//	nop
	        }
			System.gc();
        }
		return thumbnail;
	}
	
	@Override
	public void updateDB(boolean autoCommmit) {
		if (autoCommmit) {
			database.updatePageTemplate(this);
		} else {
			database.updatePageTemplateWithoutCommit(this);
		}
	}
	
	static public DataAdapter getDataAdapter(Activity activity) {
		// The cursor callback queries every template ordered by globalid and hands the cursor to
		// the activity to manage; each row becomes a StockPageTemplate through
		// getInstance(Cursor).
		DataAdapter result =
				StockData.getDataAdapter(activity, R.layout.selectable_image, new GetCursorCallback() {
					@Override
					public Cursor getCursor() {
						Cursor c
							= database.queryPageTemplate(null, null,
									"globalid asc", 0);
					        activity.startManagingCursor(c);
					        return c;
						}
					}, new GetInstanceCallback() {
						@Override
						public StockData getInstance(Cursor cur) {
							return StockPageTemplate.getInstance(cur);
						}
					}, null
				);
		result.setGridHeight(240);
		return result;
	}
}
