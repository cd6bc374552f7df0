/*
 * Static helpers for a scrapbook app: they find ".scb" data files on external storage, decode and
 * scale images, copy, delete and zip files, read one XML attribute, select and follow location
 * providers, hash text with MD5, and build a password dialog. Each image load is two decodes
 * sharing one options object. The first decode, with inJustDecodeBounds set, only fills outWidth
 * and outHeight. checkSize then picks inSampleSize and clears that flag, and the second decode
 * builds the bitmap. The password dialog hashes the typed text with getMD5SumHex and compares it
 * with the book's stored password.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Xml;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Utils {
	/**
	 * matches() must cover the whole name, so this skips names starting with a dot and names
	 * containing the separate word "cache" in any case, such as "cache" or "img.cache" but not
	 * "caches". A skipped directory loses its whole subtree.
	 */
	static Pattern filesIgnorePattern = Pattern.compile("\\..*|.*\\bcache\\b.*", Pattern.CASE_INSENSITIVE);
	/**
	 * This is a plain string prefix test, so a sibling such as "/mnt/sdcard/Android/dataX" is
	 * pruned as well.
	 */
	static String ignorePath = "/mnt/sdcard/Android/data";

	/**
	 * Results come in depth-first traversal order, and the list is empty when nothing matches.
	 */
	public static ArrayList<File> getDataFiles() {
		ArrayList<File> ret = new ArrayList<File>();
		searchFiles(Environment.getExternalStorageDirectory(), ret);
		System.gc();
		return ret;
	}

	/**
	 * Directories are recursed and files kept only when the name ends in ".scb", case-sensitively.
	 * A null from listFiles, as for an unreadable directory, is treated as empty.
	 */
	private static void searchFiles(File f, ArrayList<File> array) {
		if (f.isDirectory()) {
			File files[] = f.listFiles();
			if (files != null) {
				for (File sf : files) {
					if (filesIgnorePattern.matcher(sf.getName()).matches()) {
						continue;
					}
					if (sf.getPath().startsWith(ignorePath)) {
						continue;
					}
					searchFiles(sf, array);
				}
			}
		} else if (f.getName().endsWith(".scb")) {
			array.add(f);
		}
	}

	/**
	 * While opts.inJustDecodeBounds is true, decodeFile returns null and only fills outWidth and
	 * outHeight, so callers call this twice.
	 */
	private static Bitmap loadBitmap(File src, BitmapFactory.Options opts)
			throws FileNotFoundException {
		if (src == null || !src.exists()) {
			throw new FileNotFoundException(src != null ? src.toString()
					: "null");
		}
		return BitmapFactory.decodeFile(src.getAbsolutePath(), opts);
	}

	private static Bitmap loadBitmap(Context context, Uri src,
			BitmapFactory.Options opts) throws IOException {
		// The stream is opened again on each call because the bounds pass has already consumed the
		// previous one.
		InputStream in = context.getContentResolver().openInputStream(src);
		Bitmap ret = BitmapFactory.decodeStream(in, null, opts);
		if (in != null) {
			in.close();
		}
		return ret;
	}

	private static BitmapFactory.Options loadBitmapOptions(boolean no_shrink) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Source, target and screen densities are all 160, so inScaled never resizes (ratio 1).
		// Only inSampleSize shrinks the image.
		opts.inDensity = 160;
		opts.inTargetDensity = 160;
		opts.inScreenDensity = 160;
		// no_shrink selects full ARGB_8888 without dithering; otherwise the project's item config
		// is used with dithering.
		if (!no_shrink) {
			opts.inDither = true;
			opts.inPreferredConfig = Constants.BITMAP_CONFIG_ITEMS;
		} else {
			opts.inDither = false;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}
		opts.inScaled = true;
		opts.inJustDecodeBounds = true;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		return opts;
	}

	// Chooses a sample size that fits the requested size, or keeps the image
	// within about 4M pixels when no size is given.
	private static void checkSize(BitmapFactory.Options opts, int width,
			int height) {
		// 999 acts as a sentinel for "no target size applied yet". Example: outWidth 3000 with
		// width 1000 gives 3000 > 2000, so scale = min(999, 3) = 3; outWidth 1800 would give 1
		// instead.
		int scale = 999;
		if (width > 0) {
			scale = opts.outWidth > width * 2 ? Math.min(scale, opts.outWidth
					/ width) : 1;
		}
		// When height > 0, this assignment replaces the width result: a height under twice the
		// target sets scale to 1 even if width chose 3.
		if (height > 0) {
			scale = opts.outHeight > height * 2 ? Math.min(scale, opts.outHeight
					/ height) : 1;
		}
		// This runs when no target was given (or a ratio reached 999) and caps the image near 4M
		// pixels with power-of-two steps. Example: 4000x3000 is 12M; scale 2 gives 2000x1500 = 3M,
		// so the loop stops at 2.
		if (scale >= 999) {
			if (opts.outWidth * opts.outHeight > 1000 * 1000 * 4) {
				scale = 2;
				while ((opts.outWidth / scale) * (opts.outHeight / scale) > 1000 * 1000 * 4) {
					scale *= 2;
				}
			} else {
				scale = 1;
			}
		}
		opts.inSampleSize = scale;
		opts.inJustDecodeBounds = false;
	}

	private static void checkSize(BitmapFactory.Options opts) {
		checkSize(opts, 0, 0);
	}

	public static Bitmap loadBitmap(File src) throws FileNotFoundException {
		return loadBitmap(src, false);
	}

	/**
	 * The one-argument overloads pass no_shrink false, so they get the dithered item config.
	 */
	public static Bitmap loadBitmap(File src, boolean no_shrink)
			throws FileNotFoundException {
		BitmapFactory.Options opts = loadBitmapOptions(no_shrink);
		loadBitmap(src, opts);
		checkSize(opts);
		return loadBitmap(src, opts);
	}

	public static Bitmap loadBitmap(Context context, Uri src) throws IOException {
		return loadBitmap(context, src, false);
	}

	public static Bitmap loadBitmap(Context context, Uri src, boolean no_shrink)
			throws IOException {
		BitmapFactory.Options opts = loadBitmapOptions(no_shrink);
		loadBitmap(context, src, opts);
		checkSize(opts);
		return loadBitmap(context, src, opts);
	}

	public static Bitmap loadBitmap(File src, int width, int height)
			throws FileNotFoundException {
		return loadBitmap(src, width, height, false);
	}

	public static Bitmap loadBitmap(File src, int width, int height,
			boolean no_shrink) throws FileNotFoundException {
		BitmapFactory.Options opts = loadBitmapOptions(no_shrink);
		loadBitmap(src, opts);
		checkSize(opts, width, height);
		return loadBitmap(src, opts);
	}

	public static Bitmap loadBitmap(Context context, Uri src, int width,
			int height) throws IOException {
		return loadBitmap(context, src, width, height, false);
	}

	public static Bitmap loadBitmap(Context context, Uri src, int width,
			int height, boolean no_shrink) throws IOException {
		BitmapFactory.Options opts = loadBitmapOptions(no_shrink);
		loadBitmap(context, src, opts);
		checkSize(opts, width, height);
		return loadBitmap(context, src, opts);
	}

	/**
	 * f is the larger of the two ratios, so the result fits inside width x height with its aspect
	 * kept. It only shrinks: 1200x600 into 400x400 gives f = 3 and 400x200, while f <= 1 writes
	 * the bitmap unchanged.
	 */
	private static void writeBitmap(Bitmap bitmap, File dst, int width,
			int height) throws IOException {
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		float f = Math.max(w / width, h / height);
		if (f > 1f) {
			w /= f;
			h /= f;
			bitmap = Bitmap.createScaledBitmap(bitmap, (int) w, (int) h,
					true);
		}
		FileOutputStream out = new FileOutputStream(dst);
		// The output is always PNG, a lossless format, so the quality argument 0 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
		out.close();
	}

	public static void copyScaledImageFile(File src, File dst, int width,
			int height) throws IOException {
		// no_shrink true keeps ARGB_8888. The sample size gives only a rough reduction, and
		// writeBitmap then scales to fit exactly.
		Bitmap bitmap = loadBitmap(src, width, height, true);
		writeBitmap(bitmap, dst, width, height);
	}

	public static void copyScaledImageFile(Context context, Uri src, File dst,
			int width, int height) throws IOException {
		Bitmap bitmap = loadBitmap(context, src, width, height, true);
		writeBitmap(bitmap, dst, width, height);
	}

	/**
	 * This copies in 4096-byte chunks and truncates dst. Both streams are closed in finally even
	 * when a read or write fails.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		FileInputStream in = new FileInputStream(src);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			byte[] buf = new byte[4096];
			int size;
			while ((size = in.read(buf, 0, 4096)) > 0) {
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
	 * Children are deleted first so that each directory is empty before its own delete. This also
	 * accepts a plain file, and delete results are ignored.
	 */
	public static void deleteDir(File dir) {
		if (dir.isDirectory()) {
			for (File f : dir.listFiles()) {
				deleteDir(f);
			}
		}
		dir.delete();
	}

	public static boolean checkMailAddr(String src) {
		int l = src.indexOf('@');
		if (l < 0)
			return false;
		if (src.indexOf('.', l) < 0)
			return false;
		return src.matches("^\\p{ASCII}*$");
	}

	/**
	 * Entries in files are paths relative to topdir and become the entry names. Directories get no
	 * entry of their own; their children are relativised by stripping topdir's path plus one
	 * separator ("/x/d/f" becomes "d/f") and recursed. The caller owns and closes zos.
	 */
	public static void zipEncode(ZipOutputStream zos, File topdir,
			String[] files) throws IOException {
		for (String f : files) {
			File file = new File(topdir, f);
			if (!file.isDirectory()) {
				ZipEntry ze = new ZipEntry(f);
				zos.putNextEntry(ze);
				InputStream is = new BufferedInputStream(new FileInputStream(
						file));
				byte[] buf = new byte[4096];
				try {
					while (true) {
						int len = is.read(buf);
						if (len < 0) {
							break;
						}
						zos.write(buf, 0, len);
					}
				} finally {
					is.close();
				}
			} else {
				File[] dir = file.listFiles();
				String[] dirs = new String[dir.length];
				final int toplen = topdir.getPath().length();
				int l = dir.length;
				for (int i = 0; i < l; i++) {
					dirs[i] = dir[i].getPath().substring(toplen + 1);
				}
				zipEncode(zos, topdir, dirs);
			}
		}
	}

	/**
	 * This returns attrName's value on the first element named tagName. If that element lacks the
	 * attribute, the search stops there rather than trying later elements. It returns null for no
	 * match, a missing tag, or any parse or read error, and it does not close is.
	 */
	public static String getXmlAttribute(InputStream is, String tagName,
			String attrName) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new InputStreamReader(is));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					if (tagName.equals(tag)) {
						int l = parser.getAttributeCount();
						for (int i = 0; i < l; i++) {
							if (attrName.equals(parser.getAttributeName(i))) {
								return parser.getAttributeValue(i);
							}
						}
						break;
					}
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * The criteria ask for fine accuracy at low power; the caller's flags decide altitude, speed,
	 * bearing and cost. Only enabled providers are considered.
	 */
	public static String getBestLocationProvider(Context context,
			boolean altitude, boolean speed, boolean bearing, boolean cost) {
		Criteria c = new Criteria();
		c.setPowerRequirement(Criteria.POWER_LOW);
		c.setAccuracy(Criteria.ACCURACY_FINE);
		c.setAltitudeRequired(altitude);
		c.setSpeedRequired(speed);
		c.setBearingRequired(bearing);
		c.setCostAllowed(cost);
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		return lm.getBestProvider(c, true);
	}

	/**
	 * Updates arrive at most every 1000 ms and 1 m. The method returns false without registering
	 * when no provider is found; a registered callback is removed with removeOnLocation.
	 */
	public static boolean setOnLocation(Context context, boolean altitude,
			boolean speed, boolean bearing, boolean cost,
			LocationListener callback) {
		String provider = getBestLocationProvider(context, altitude, speed,
				bearing, cost);
		if (provider != null) {
			LocationManager lm = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			lm.requestLocationUpdates(provider, 1000, 1, callback);
			return true;
		}
		return false;
	}

	public static void removeOnLocation(Context context,
			LocationListener callback) {
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(callback);
	}

	public static String getMD5SumHex(String src) {
		String s = null;
		try {
			java.security.MessageDigest driver = java.security.MessageDigest
					.getInstance("MD5");
			// getBytes uses the platform default charset, so the same text hashes identically only
			// under the same encoding.
			byte[] digest = driver.digest(src.getBytes());
			StringBuilder ret = new StringBuilder(digest.length * 2);
			int l = digest.length;
			for (int i = 0; i < l; i++) {
				// Prefixing "0" and keeping the last two characters pads each byte to two
				// lowercase hex digits: 0x0a gives "00a", then "0a"; 0xff gives "0ff", then "ff".
				String h = "0" + Integer.toHexString(digest[i] & 0xff);
				ret.append(h.substring(h.length() - 2));
			}
			s = ret.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		// The result is 32 hex characters, or null when MD5 is unavailable.
		return s;
	}

	public static AlertDialog getPasswordCheckDialog(final Activity activity,
			final Diarybook book) {
		return getPasswordCheckDialog(activity, book, null, null);
	}

	public static AlertDialog getPasswordCheckDialog(final Activity activity,
			final Diarybook book,
			final DialogInterface.OnClickListener successListener) {
		return getPasswordCheckDialog(activity, book, successListener, null);
	}

	/**
	 * The shorter overloads pass null for whichever listeners they omit.
	 */
	public static AlertDialog getPasswordCheckDialog(final Activity activity,
			final Diarybook book,
			final DialogInterface.OnClickListener successListener,
			DialogInterface.OnDismissListener closeListener) {
		AlertDialog.Builder bld = new AlertDialog.Builder(activity);
		View v = activity.getLayoutInflater().inflate(
				R.layout.dialog_password, null);
		((TextView) v.findViewById(R.id.booktitle)).setText(book.getTitle());
		bld.setTitle(R.string.sDialogPasswordTitle);
		bld.setView(v);
		bld.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The password field is looked up through the shown dialog, since the view
						// only exists inside it.
						String pass = ((EditText) ((AlertDialog) dialog)
								.findViewById(R.id.password)).getText()
								.toString();
						String md5 = Utils.getMD5SumHex(pass);
						// A mismatch shows a toast and a match calls successListener if given. As
						// a standard AlertDialog button, OK dismisses the dialog either way.
						if (!md5.equals(book.getPassword())) {
							Toast.makeText(activity.getApplication(),
									R.string.sErrorPasswordMissmatch,
									Toast.LENGTH_SHORT).show();
						} else if (successListener != null) {
							successListener.onClick(dialog, which);
						}
					}
				});
		AlertDialog dlg = bld.create();
		// closeListener fires on any dismissal, including after a wrong password.
		if (closeListener != null) {
			dlg.setOnDismissListener(closeListener);
		}
		return dlg;
	}
}
