/*
 * Places a speech balloon on a page: a background bitmap handled by PageItem plus user text laid
 * out inside a text rectangle. A new balloon takes its text rectangle and no-background flag from
 * a StockBalloon, and initCallback saves that stock's bitmap into the page's "balloon" folder
 * before loading the drawable. A balloon read back through getInstance gets the same values from
 * XML attributes instead. calcMatrix picks a font size and line wrapping that fit the rectangle
 * and stores the result in textSize, textArray, textWidth and textHeight, which draw reuses.
 * writeXML writes the attribute names that getInstance reads, so a balloon round-trips through the
 * page file.
 */
package jp.co.velbemex.android.scrapbook.pageitem;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.velbemex.android.scrapbook.Diarypage;
import jp.co.velbemex.android.scrapbook.StockBalloon;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ItemBalloon extends PageItem {
    /**
     * Set only for balloons built from a stock; null for ones read from XML, which tells
     * initCallback there is no stock bitmap to save.
     */
    private StockBalloon stock = null;
    private String text;
    private boolean textBold;
    private boolean textItalic;
    private boolean textUnderline;
    private int textColor;
    private float textSize;
    /**
     * Text area in unscaled item coordinates; calcMatrix and draw multiply it by the current
     * scale.
     */
    private RectF textRect;
    /**
     * Text split on newlines by calcMatrix; draw wraps each entry again with breakText.
     */
    private String[] textArray;
    /**
     * Width of the widest wrapped row, in scaled units, used by draw to centre the text
     * horizontally.
     */
    private int textWidth;
    /**
     * Height of the whole wrapped block, used by draw to centre it vertically.
     */
    private int textHeight;
    /**
     * Holds only rotation and translation; draw applies the scale by multiplying its coordinates.
     */
    private Matrix textMatrix;
    /**
     * When true, draw skips the base bitmap and checkImageSelect skips the base class's test.
     */
    private boolean noBack;

    /**
     * Builds a new balloon from a stock; the RectF copy keeps later layout changes from touching
     * the stock's rectangle.
     */
    public ItemBalloon(Context ctx, StockBalloon stk, String txt, boolean bold, boolean italic, boolean underline, int color) {
        super(ctx, stk.getGlobalId());
        this.stock = stk;
        this.text = txt;
        this.textArray = new String[]{""};
        this.textBold = bold;
        this.textItalic = italic;
        this.textUnderline = underline;
        this.textColor = color;
        this.textRect = new RectF(stk.getRect());
        this.textMatrix = new Matrix();
        this.noBack = stk.getNoback();
    }

    /**
     * Rebuilds a saved balloon from the values getInstance read; stock stays null.
     */
    protected ItemBalloon(Context ctx, String gid, String txt, boolean bold, boolean italic,
                          boolean underline, int color, float left, float top, float right, float bottom, float sx, float sy, float angle, float mx, float my, boolean noback) {
        super(ctx, gid, sx, sy, angle, mx, my);
        this.text = txt;
        this.textArray = new String[]{""};
        this.textColor = color;
        this.textBold = bold;
        this.textItalic = italic;
        this.textUnderline = underline;
        this.textRect = new RectF(left, top, right, bottom);
        this.textMatrix = new Matrix();
        this.noBack = noback;
    }

    /**
     * Saves the stock bitmap only for balloons that have a stock, then loads the drawable from the
     * page's balloon folder.
     */
    public void initCallback(Diarypage page) throws IOException {
        super.initCallback(page);
        if (stock != null) {
            this.copyStockBitmap(page, stock);
        }
        this.getDrawable();
    }

    private void copyStockBitmap(Diarypage page, StockBalloon stk) throws IOException {
        stk.saveBitmap(application, null, page.getDatadir("balloon"));
        this.textRect = new RectF(stk.getRect());
    }


    @Override
    protected void calcMatrix() {
        super.calcMatrix();
        // The matrix is rebuilt from scratch on each call: rotate about the origin first, then
        // move to the item position.
        textMatrix.reset();
        textMatrix.postRotate(super.getAngle());
        textMatrix.postTranslate(super.getMoveX(), super.getMoveY());
        float _width = textRect.width() * getScaleX();
        float _height = textRect.height() * getScaleY();

        // String.split drops trailing empty strings, so trailing blank lines are not counted as
        // rows. An empty text still gives one empty line.
        textArray = text.split("\n");

        Paint textPaint = new Paint();
        textPaint.setTypeface(application.typeface);

        // テキストを描画するのに十分なサイズまでforループを回る
        for (int z = textArray.length; z < 60; ++z) {
            // Tries z rows, each 1.2 font sizes tall, to fill the scaled height. For example,
            // height 120 with z = 2 gives size 50; if wrapping then needs 3 rows, z = 3 gives
            // about 33.3. With 60 or more lines the loop never runs and textSize keeps its
            // previous value. If no z below 60 fits, the last size tried is kept and textHeight
            // stays 0.
            textSize = _height / z / 1.2F;
            int total = 0;
            textHeight = 0;
            textWidth = 0;
            // false once a line cannot be broken or the text needs more than z lines
            boolean fits = true;

            textPaint.setTextSize(textSize);
            for (String one : textArray) {
                int length = one.length();
                int start = 0;

                if (length == 0) {
                    total++;
                } else {
                    while (start < length) {
                        total++;
                        // breakText returns how many characters from start fit in the scaled
                        // width. A result of 0 means not even one character fits at this size, so
                        // the next, smaller size is tried.
                        int ret = textPaint.breakText(one, start, length, true, _width, null);
                        if (ret <= 0) {
                            fits = false;
                            break;
                        }
                        start += ret;

                        Rect rct = new Rect();

                        // Measures the row just taken so that textWidth ends as the widest row.
                        textPaint.getTextBounds(one, start - ret, start, rct);
                        textWidth = Math.max(textWidth, rct.width());
                    }
                }
                // Stops this size early once the rows exceed z, because the text is then too tall.
                if (!fits || total > z) {
                    fits = false;
                    break;
                }
            }

            if (fits) {
                // The block height uses the same 1.2 line spacing that draw advances by.
                textHeight = (int) ((total * textSize) * 1.2F);
                break;
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // With noBack set, only the text is drawn.
        if (!noBack)
            super.draw(canvas);
        canvas.save();
        // setMatrix replaces the canvas matrix with textMatrix, so the x and y below are item
        // coordinates multiplied by the scale.
        canvas.setMatrix(textMatrix);
        Paint textPaint = new Paint();
        textPaint.setTypeface(application.typeface);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setFakeBoldText(textBold);
        textPaint.setTextSkewX(textItalic ? -0.25f : 0.0f);
        textPaint.setUnderlineText(textUnderline);
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);

        float _width = this.textRect.width() * getScaleX();
        // Centres the widest row in the scaled rectangle. With a horizontal flip, the rectangle is
        // mirrored to start at -right. For example, left 10, right 110, scale 1 and textWidth 60
        // give x = 30, or -90 when flipped.
        float x = isFlipX() ? -this.textRect.right * getScaleX() + (this.textRect.width() * getScaleX() - textWidth) / 2 :
                this.textRect.left * getScaleX() + (this.textRect.width() * getScaleX() - textWidth) / 2;
        // ascent is negative, so subtracting it lowers the first baseline by one ascent. The
        // textHeight block is centred vertically in the same way as x.
        float y = isFlipY() ? -this.textRect.bottom * getScaleY() - textPaint.ascent() + (this.textRect.height() * getScaleY() - textHeight) / 2 :
                this.textRect.top * getScaleY() - textPaint.ascent() + (this.textRect.height() * getScaleY() - textHeight) / 2;

        // Rows are wrapped again here at the same width calcMatrix used. An empty line only
        // advances y.
        for (String one : textArray) {
            int length = one.length();
            int start = 0;

            if (length == 0) {
                y += this.textSize * 1.2F;
                continue;
            }

            while (start < length) {
                int ret = textPaint.breakText(one, start, length, true, _width, null);
                // Ends the current line when no character fits, matching the rejected case in
                // calcMatrix.
                if (ret <= 0) break;
                canvas.drawText(one, start, start + ret, x, y, textPaint);
                start += ret;
                y += this.textSize * 1.2F;
            }
        }
        canvas.restore();
    }

    @Override
    protected boolean checkImageSelect(int x, int y, int margin) {
        // Returning true skips the base class's bitmap test, so a balloon without a background is
        // selectable regardless of its bitmap's pixels.
        if (noBack)
            return true;
        return super.checkImageSelect(x, y, margin);
    }

    public StockBalloon getStock() {
        return stock;
    }

    public String getText() {
        return text;
    }

    public boolean getTextBold() {
        return textBold;
    }

    public boolean getTextItalic() {
        return textItalic;
    }

    public boolean getTextUnderline() {
        return textUnderline;
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * Takes the rectangle and no-background flag from the new stock, then redoes the layout.
     */
    public void setStock(StockBalloon stock) {
        super.setStock(stock.getGlobalId());
        this.stock = stock;
        this.textRect = new RectF(stock.getRect());
        this.noBack = stock.getNoback();
        this.calcMatrix();
    }

    public void setText(String text) {
        this.text = text;
        this.calcMatrix();
    }

    /**
     * Color and style are read only in draw, so no layout recalculation is done here.
     */
    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setStyle(boolean bold, boolean italic, boolean underline) {
        this.textBold = bold;
        this.textItalic = italic;
        this.textUnderline = underline;
    }

    @Override
    public Type getType() {
        return PageItem.Type.BALLOON;
    }

    @Override
    protected void getDrawable() {
        super.getDrawable(null, "balloon", false);
    }

    @Override
    public void getDrawableFullcolor() {
        super.getDrawable(null, "balloon", true);
    }

    /**
     * Reads the attributes of the current tag, then events up to the next END_TAG, keeping the
     * last TEXT as the text. Missing attributes keep the defaults below (scale 1, opaque black).
     * It returns null when globalid is missing, and a malformed number throws
     * NumberFormatException.
     */
    public static ItemBalloon getInstance(Context ctx, Diarypage page, XmlPullParser xml) throws XmlPullParserException, IOException {
        Float mx = 0.0f;
        Float my = 0.0f;
        Float sx = 1.0f;
        Float sy = 1.0f;
        Float ang = 0.0f;
        String gid = (String) null;
        String txt = "";
        int color = 0xFF000000;
        Boolean bold = false;
        Boolean italic = false;
        Boolean underline = false;
        Float top = 0.0f;
        Float bottom = 0.0f;
        Float right = 0.0f;
        Float left = 0.0f;
        Boolean noback = false;

        ItemBalloon ret = null;
        for (int z = 0; z < xml.getAttributeCount(); ++z) {
            String attr = xml.getAttributeName(z);
            String value = xml.getAttributeValue(z);
            if ("globalid".equals(attr))
                gid = value;
            else if ("positionX".equals(attr))
                mx = Float.valueOf(value);
            else if ("positionY".equals(attr))
                my = Float.valueOf(value);
            else if ("scaleX".equals(attr))
                sx = Float.valueOf(value);
            else if ("scaleY".equals(attr))
                sy = Float.valueOf(value);
            else if ("angle".equals(attr))
                ang = Float.valueOf(value);
            else if ("top".equals(attr))
                top = Float.valueOf(value);
            else if ("left".equals(attr))
                left = Float.valueOf(value);
            else if ("right".equals(attr))
                right = Float.valueOf(value);
            else if ("bottom".equals(attr))
                bottom = Float.valueOf(value);
            else if ("color".equals(attr))
                color = Integer.valueOf(value).intValue();
            else if ("bold".equals(attr))
                bold = Boolean.valueOf(value).booleanValue();
            else if ("italic".equals(attr))
                italic = Boolean.valueOf(value).booleanValue();
            else if ("underline".equals(attr))
                underline = Boolean.valueOf(value).booleanValue();
            else if ("noback".equals(attr))
                noback = Boolean.valueOf(value).booleanValue();
        }
        // Stops at the first END_TAG, which for a text-only element is the Balloon end tag.
        for (int event = xml.next(); event != XmlPullParser.END_TAG; event = xml.next()) {
            if (event == XmlPullParser.TEXT)
                txt = xml.getText();
        }
        if (gid != null)
            ret = new ItemBalloon(ctx, gid, txt, bold.booleanValue(), italic.booleanValue(), underline.booleanValue(), color, left, top, right, bottom, sx, sy, ang, mx, my, noback);
        return ret;

    }

    @Override
    public void writeXML(XmlSerializer xml) throws IOException {
        xml.startTag("", "Balloon");
        xml.attribute("", "globalid", getGlobalId());
        xml.attribute("", "positionX", Float.toString(getMoveX()));
        xml.attribute("", "positionY", Float.toString(getMoveY()));
        // A flip is stored as the sign of the scale.
        xml.attribute("", "scaleX", isFlipX() ? Float.toString(-getScaleX()) : Float.toString(getScaleX()));
        xml.attribute("", "scaleY", isFlipY() ? Float.toString(-getScaleY()) : Float.toString(getScaleY()));
        xml.attribute("", "angle", Float.toString(super.getAngle()));
        xml.attribute("", "left", Float.toString(this.textRect.left));
        xml.attribute("", "top", Float.toString(this.textRect.top));
        xml.attribute("", "right", Float.toString(this.textRect.right));
        xml.attribute("", "bottom", Float.toString(this.textRect.bottom));
        // The color is written as a signed decimal int, which Integer.valueOf in getInstance reads
        // back.
        xml.attribute("", "color", Integer.toString(this.textColor));
        xml.attribute("", "bold", Boolean.toString(this.textBold));
        xml.attribute("", "italic", Boolean.toString(this.textItalic));
        xml.attribute("", "underline", Boolean.toString(this.textUnderline));
        xml.attribute("", "noback", Boolean.toString(this.noBack));
        xml.text(text);
        xml.endTag("", "Balloon");
    }

    public static ArrayList<String> getFileId(File pagedir) {
        return PageItem.getFileId(new File(pagedir, "balloon"));
    }

    /**
     * Delegates to PageItem with the balloon folder and the .png suffix.
     */
    public static void deleteDatafile(File pagedir, String globalid) {
        PageItem.deleteDatafile(new File(pagedir, "balloon"), globalid, ".png");
    }


}
