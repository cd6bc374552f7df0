/*
 * Represents a seal sticker on a diary page, built either from the attributes of a saved Seal XML
 * element or from a StockSeal chosen by the user. When the page calls initCallback, an item built
 * from stock first writes the stock's bitmap into the page's "seal" data directory, and then the
 * base class loads <globalid>.png from that directory. writeXML stores position, scale and angle,
 * with a negative scale marking a flip, and getInstance reads the same attributes back. The static
 * helpers list and delete the PNG files in the "seal" subdirectory.
 */
package jp.co.velbemex.android.scrapbook.pageitem;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.velbemex.android.scrapbook.Diarypage;
import jp.co.velbemex.android.scrapbook.StockSeal;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class ItemSeal extends PageItem {

	private StockSeal stock;

	/**
	 * @param context
	 * @param globalid
	 * @param scaleX
	 * @param scaleY
	 * @param angle
	 * @param moveX
	 * @param moveY
	 */
	public ItemSeal(Context context, String globalid, float scaleX, float scaleY, float angle, float moveX, float moveY) {
		super(context, globalid, scaleX, scaleY, angle, moveX, moveY);
		// A null stock makes initCallback skip saving, so the PNG must already be in the page's
		// seal directory.
		stock = null;
	}

	public ItemSeal(Context context, StockSeal stock) {
		// Position, scale and angle keep the base defaults (240, 320, scale 1, angle 0).
		super(context, stock.getGlobalId());
		this.stock = stock;
	}

	/*
	 * (非 Javadoc)
	 * @see jp.co.velbemex.android.scrapbook.pageitem.PageItem#getDrawable()
	 */
	@Override
	protected void getDrawable() {
		// The non-fullcolor load decodes with dithering into BITMAP_CONFIG_ITEMS instead of
		// ARGB_8888.
		super.getDrawable(null, "seal", false);
	}

	@Override
	public void getDrawableFullcolor() {
		super.getDrawable(null, "seal", true);
	}

	@Override
	public void initCallback(Diarypage page) throws IOException {
		// This must run first, because the base call stores the page that getBitmapFile needs to
		// build the path.
		super.initCallback(page);
		if (stock != null) {
			// Writes into the same "seal" directory that getDrawable reads <globalid>.png from.
			stock.saveBitmap(application, null, page.getDatadir("seal"));
		}
		getDrawable();
	}

	/*
	 * (非 Javadoc)
	 * @see jp.co.velbemex.android.scrapbook.pageitem.PageItem#getType()
	 */
	@Override
	public Type getType() {
		return Type.SEAL;
	}

	/*
	 * (非 Javadoc)
	 * @see jp.co.velbemex.android.scrapbook.pageitem.PageItem#writeXML(org.xmlpull.v1.XmlSerializer)
	 */
	@Override
	public void writeXML(XmlSerializer serializer) throws IOException {
		serializer.startTag("" , "Seal");

	    serializer.attribute("", "globalid", getGlobalId());
	    serializer.attribute("", "positionX", Float.toString(getMoveX()));
	    serializer.attribute("", "positionY", Float.toString(getMoveY()));
	    // A flip is written as a negative scale: scale 1.5 with flipX becomes "-1.5", and the base
	    // constructor turns it back into 1.5 with flipX set.
	    serializer.attribute("", "scaleX", (isFlipX() ? Float.toString(-getScaleX()) : Float.toString(getScaleX())));
	    serializer.attribute("", "scaleY", (isFlipY() ? Float.toString(-getScaleY()) : Float.toString(getScaleY())));
	    serializer.attribute("", "angle", Float.toString(getAngle()));

	    serializer.endTag("" , "Seal");
	}

	/**
	 * XMLデータからインスタンス化
	 * @param context アプリケーションContext
	 * @param page
	 * @param parser XMLData
	 * @return インスタンス
	 * @throws IOException
	 */
	public static ItemSeal getInstance(Context context, Diarypage page, XmlPullParser parser) throws IOException {
		String globalid = null;
        // These are the defaults for missing attributes; a missing position gives (0, 0), not the
        // base default (240, 320).
        float scaleX = 1.0f, scaleY = 1.0f, angle=0.0f, moveX=0.0f, moveY=0.0f;
        int attrCount = parser.getAttributeCount();
        for (int i=0 ; i<attrCount ; i++) {
	        String attrName = parser.getAttributeName(i);
	        String attrValue = parser.getAttributeValue(i);
	        if ("globalid".equals(attrName)) {
	        	globalid = attrValue;
	        } else if ("scaleX".equals(attrName)) {
	        	// Float.valueOf throws NumberFormatException on a non-numeric value, and nothing
	        	// catches it here.
	        	scaleX = Float.valueOf(attrValue);
	        } else if ("scaleY".equals(attrName)) {
	        	scaleY = Float.valueOf(attrValue);
	        } else if ("positionX".equals(attrName)) {
	        	moveX = Float.valueOf(attrValue);
	        } else if ("positionY".equals(attrName)) {
	        	moveY = Float.valueOf(attrValue);
	        } else if ("angle".equals(attrName)) {
	        	angle = Float.valueOf(attrValue);
	        }
		}
        // An element without globalid yields null, so the caller must check the result.
        return (globalid != null) ? new ItemSeal(context, globalid, scaleX, scaleY, angle, moveX, moveY) : null;
	}

	public static ArrayList<String> getFileId(File datadir) {
		return PageItem.getFileId(new File(datadir, "seal"));
	}

	public static void deleteDatafile(File dir, String globalid) {
		PageItem.deleteDatafile(new File(dir, "seal"), globalid, ".png");
	}

}
