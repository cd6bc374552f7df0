package jp.co.velbemex.android.scrapbook;

import android.graphics.Bitmap;

/**
 * Values shared by the screens, items and drawing tools.
 */
public interface Constants {

    public static final String STRING_TRUE = "true";

    /** Drawing surfaces keep their alpha. */
    public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    /** Page items and page bitmaps keep their alpha too. */
    public static final Bitmap.Config BITMAP_CONFIG_ITEMS = Bitmap.Config.ARGB_8888;

    /** Item and drawing files are named .png. */
    public static final Bitmap.CompressFormat IMAGE_FORMAT = Bitmap.CompressFormat.PNG;

    /** Length of the ribbon that template mode lays across a new page. */
    public static final float EASYMODE_RIBBON_LENGTH = 400.0f;
}
