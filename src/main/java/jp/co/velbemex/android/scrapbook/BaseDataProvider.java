package jp.co.velbemex.android.scrapbook;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serves the built-in stock from the assets' provider folder: content://<authority>/ is the stock
 * index, index.xml, and any other path the asset of that name, such as /cover/<globalid>.png or
 * /sampledata.scb. Each asset is copied once into the cache and served from there.
 */
public class BaseDataProvider extends ContentProvider {
	private static final String ASSET_DIR = "provider";
	private static final String INDEX = "index.xml";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = uri.getPath();
		String name = ASSET_DIR + "/" + (path == null || path.length() <= 1 ? INDEX : path.substring(1));
		File file = new File(getContext().getCacheDir(), name);
		if (!file.exists()) {
			try {
				InputStream in = getContext().getAssets().open(name);
				file.getParentFile().mkdirs();
				File tmp = new File(file.getPath() + ".tmp");
				FileOutputStream out = new FileOutputStream(tmp);
				byte[] buf = new byte[4096];
				int size;
				while ((size = in.read(buf)) > 0) {
					out.write(buf, 0, size);
				}
				out.close();
				in.close();
				tmp.renameTo(file);
			} catch (IOException e) {
				throw new FileNotFoundException(uri.toString());
			}
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
