/*
 * Places a user picture on a page. A new item gets a fresh global id and a source Uri.
 * initCallback then writes a scaled copy of that source into the page's "image" folder as
 * <globalid>.png and loads it as the drawable. Items read back through getInstance have no Uri, so
 * initCallback only loads the existing file. writeXML stores just the id and the transform.
 */
package jp.co.velbemex.android.scrapbook.pageitem;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.velbemex.android.scrapbook.Diarypage;
import jp.co.velbemex.android.scrapbook.Utils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class ItemImage extends PageItem {
	/**
	 * Source to copy on the next initCallback; null for items loaded from XML.
	 */
	private Uri uri;

	public ItemImage(Context ctx, File file) throws FileNotFoundException {
		this(ctx, Uri.fromFile(file));
	}

	public ItemImage(Context ctx, Uri uri) {
		super(ctx);
		setGlobalId(application.nextGlobalId());
		this.uri = uri;
	}

	public ItemImage(Context ctx, String gid, float sx, float sy,
			float angle, float mx, float my) {
		super(ctx, gid, sx, sy, angle, mx, my);
		this.uri = null;
	}

	/**
	 * Copying happens only while uri is set, and always before getDrawable, so the file exists
	 * when it is loaded.
	 */
	public void initCallback(Diarypage page) throws IOException {
		super.initCallback(page);
		if (uri != null) {
			File dstpath = new File(page.getDatadir("image"), getGlobalId() + ".png");
			Utils.copyScaledImageFile(application, uri, dstpath, 460, 620);
		}
		this.getDrawable();
	}

	@Override
	public Type getType() {
		return PageItem.Type.IMAGE;
	}

	@Override
	protected void getDrawable() {
		super.getDrawable(null, "image", false);
	}

	@Override
	public void getDrawableFullcolor() {
		super.getDrawable(null, "image", true);
	}

	public File getBitmapFile() {
		return super.getBitmapFile(null, "image");
	}

	/**
	 * Returns null when globalid is missing. Other attributes default to no move, scale 1 and
	 * angle 0.
	 */
	public static ItemImage getInstance(Context ctx, Diarypage page,
			XmlPullParser xml) {
		String gid = (String) null;
		Float mx = 0.0f;
		Float my = 0.0f;
		Float sx = 1.0f;
		Float sy = 1.0f;
		Float ang = 0.0f;
		for (int z = 0; z < xml.getAttributeCount(); ++z) {
			String attr = xml.getAttributeName(z);
			String value = xml.getAttributeValue(z);
			if ("globalid".equals(attr))
				gid = value;
			else if ("scaleX".equals(attr))
				sx = Float.valueOf(value);
			else if ("scaleY".equals(attr))
				sy = Float.valueOf(value);
			else if ("positionX".equals(attr))
				mx = Float.valueOf(value);
			else if ("positionY".equals(attr))
				my = Float.valueOf(value);
			else if ("angle".equals(attr))
				ang = Float.valueOf(value);
		}
		if (gid != null) {
			return new ItemImage(ctx, gid, sx, sy, ang, mx, my);
		}
		return (ItemImage) null;
	}

	public void writeXML(XmlSerializer xml) throws IOException {
		xml.startTag("", "Image");
		xml.attribute("", "globalid", getGlobalId());
		xml.attribute("", "positionX", Float.toString(getMoveX()));
		xml.attribute("", "positionY", Float.toString(getMoveY()));
		// A flip is saved as a negative scale.
		xml.attribute("", "scaleX",
				isFlipX() ? Float.toString(-getScaleX()) : Float
						.toString(getScaleX()));
		xml.attribute("", "scaleY",
				isFlipY() ? Float.toString(-getScaleY()) : Float
						.toString(getScaleY()));
		xml.attribute("", "angle", Float.toString(getAngle()));
		xml.endTag("", "Image");
	}

	public static ArrayList<String> getFileId(File pagedir) {
		return PageItem.getFileId(new File(pagedir, "image"));
	}

	public static void deleteDatafile(File pagedir, String globalid) {
		PageItem.deleteDatafile(
				new File(pagedir, "image"),
				globalid,
				".png");
	}

	/**
	 * Frees the cached bitmap first; initCallback then copies the new file under the same global
	 * id and reloads it.
	 */
	public void changeImage(File file, Diarypage page) throws IOException {
		recycleCache();
		uri = Uri.fromFile(file);
		initCallback(page);
	}
}
