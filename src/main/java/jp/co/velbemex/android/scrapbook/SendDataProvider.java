/*
 * Serves diary page data to other apps as read-only files, for URIs of the form /scb/<id> or
 * /thumb/<id>. openFile validates the two path segments, checks that the page directory exists,
 * writes a packed page file or a 120x160 PNG thumbnail into the cache directory, and returns a
 * descriptor for it. The query, insert, update, delete and type methods all return null or 0.
 */
package jp.co.velbemex.android.scrapbook;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class SendDataProvider extends ContentProvider implements Constants {

	private static final int TYPE_SCB = 1;
	private static final int TYPE_THUMB = 2;

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		try {
			CoDiaryApplication app = (CoDiaryApplication) getContext()
					.getApplicationContext();
			// Segments beyond the second are ignored. For example, /scb/abc/x still serves page
			// abc.
			List<String> filename = uri.getPathSegments();
			if (filename.size() < 2)
				throw new FileNotFoundException("Unknown pathname: " + uri);
			int type;
			String type_str = filename.get(0);
			if ("scb".equals(type_str))
				type = TYPE_SCB;
			else if ("thumb".equals(type_str))
				type = TYPE_THUMB;
			else
				throw new FileNotFoundException("Unknown mode specifier: "
						+ type_str);
			String globalId = filename.get(1);
			// The id is used as a directory name and a cache file name, so it must be one path
			// component.
			if (!isSingleName(globalId))
				throw new FileNotFoundException("No specific data ID: "
						+ globalId);

			File cachedir = app.getCacheDir();
			File dir = Diarypage.getDiarypageDatadir(app, globalId, true);
			if (!dir.exists())
				throw new FileNotFoundException("No specific data ID: "
						+ globalId);

			File file = null;
			switch (type) {
			case TYPE_SCB:
				file = new File(cachedir, globalId + ".scb");
				// The packed data is written into the cache file, and that file is what gets
				// returned.
				Diarypage.getSendData(dir, file);
				break;
			case TYPE_THUMB:
				File srcfile = Diarypage.getThumbnailFile(dir);
				if (srcfile == null)
					throw new FileNotFoundException("No Thumbnail data");
				file = new File(cachedir, globalId + ".png");
				// The thumbnail is regenerated from the page's thumbnail file on every request.
				Bitmap bitmap = Utils.loadBitmap(srcfile, 120, 160, true);
				FileOutputStream os = new FileOutputStream(file);
				// PNG is lossless, so the quality argument 0 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
				os.close();
				bitmap.recycle();
				break;
			}
			if (file == null)
				throw new FileNotFoundException("Cannot create data");
			// deleteOnExit only removes the file when the process ends, so repeated requests
			// overwrite the same cache name.
			file.deleteOnExit();
			return ParcelFileDescriptor.open(file,
					ParcelFileDescriptor.MODE_READ_ONLY);

		} catch (IOException e) {
			e.printStackTrace();
			// openFile may only throw FileNotFoundException, so any I/O failure is rewrapped as
			// one.
			throw new FileNotFoundException(e.getMessage());
		}
	}

	private static boolean isSingleName(String name) {
		// Rejects null, empty, ".", "..", and names containing '/', the platform separator or NUL.
		return name != null && name.length() > 0 && !".".equals(name)
				&& !"..".equals(name) && name.indexOf('/') < 0
				&& name.indexOf(File.separatorChar) < 0
				&& name.indexOf('\0') < 0;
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
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
