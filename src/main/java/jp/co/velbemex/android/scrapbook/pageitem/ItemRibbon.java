/*
 * Places a ribbon strip on a page whose length changes when either end is dragged. The bitmap is
 * drawn at a uniform scale taken from scaleY and repeated scaleX/scaleY times along its length, so
 * stretching adds copies instead of distorting it. drawCursor stores the two ends of the bitmap's
 * centre line as cursors. cursorMove turns a drag of one end into a new angle, midpoint position
 * and scaleX. initCallback must run before cursorMove, because it records the unscaled bitmap
 * width in orgWidth.
 */
package jp.co.velbemex.android.scrapbook.pageitem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.velbemex.android.scrapbook.Constants;
import jp.co.velbemex.android.scrapbook.Diarypage;
import jp.co.velbemex.android.scrapbook.StockRibbon;
import jp.co.alnevo.Vector2D;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class ItemRibbon extends PageItem implements Constants {
	private StockRibbon stock = null;
	/**
	 * Unscaled bitmap width, -1 until initCallback sets it; cursorMove divides by it.
	 */
	private float orgWidth = -1.0f;
	/**
	 * Shortest distance allowed between the two end cursors, in the cursors' mapped coordinates.
	 */
	private final float RIBBON_LENGTH_MIN = 50.0f;
	/**
	 * Uniform scale, rotation and translation used by draw; the stretch along x is done by tiling
	 * instead.
	 */
	private Matrix ribbonMatrix = new Matrix();

	public ItemRibbon(Context ctx, StockRibbon stk) {
		super(ctx, stk.getGlobalId());
		this.stock = stk;
	}

	public ItemRibbon(Context ctx, String gid, float sx, float sy,
			float angle, float mx, float my) {
		super(ctx, gid, sx, sy, angle, mx, my);
		stock = null;
	}

	public void initCallback(Diarypage page) throws IOException {
		super.initCallback(page);
		if (this.stock != null)
			stock.saveBitmap(application, null,
					page.getDatadir("ribbon"));
		this.getDrawable();
		this.orgWidth = this.getBitmapWidth();
	}

	@Override
	public Type getType() {
		return PageItem.Type.RIBBON;
	}

	@Override
	protected void getDrawable() {
		super.getDrawable(null, "ribbon", false);
	}

	@Override
	public void getDrawableFullcolor() {
		super.getDrawable(null, "ribbon", true);
	}

	@Override
	public void writeXML(XmlSerializer xml) throws IOException {
		xml.startTag("", "Ribbon");
		xml.attribute("", "globalid", getGlobalId());
		xml.attribute("", "positionX", Float.toString(getMoveX()));
		xml.attribute("", "positionY", Float.toString(getMoveY()));
		xml.attribute("", "scaleX",
				(isFlipX() ? Float.toString(-getScaleX()) : Float
						.toString(getScaleX())));
		xml.attribute("", "scaleY",
				(isFlipY() ? Float.toString(-getScaleY()) : Float
						.toString(getScaleY())));
		xml.attribute("", "angle", Float.toString(getAngle()));
		xml.endTag("", "Ribbon");
	}

	public static ItemRibbon getInstance(Context ctx, Diarypage page,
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
		if (gid != null)
			return new ItemRibbon(ctx, gid, sx, sy, ang, mx, my);
		return (ItemRibbon) null;
	}

	public static ArrayList<String> getFileId(File pagedir) {
		return PageItem.getFileId(new File(pagedir, "ribbon"));
	}

	public static void deleteDatafile(File pagedir, String globalid) {
		PageItem.deleteDatafile(
				new File(pagedir, "ribbon"),
				globalid,
				".png");
	}

	@Override
	protected Path getSelectionPath(Bitmap bitmap, Matrix matrix) {
		Path path = null;
		if (bitmap != null) {
			path = new Path();
			// A rectangle of zero height along the bitmap's horizontal centre line, mapped by
			// matrix.
			path.addRect(0.0f, bitmap.getHeight() / 2, bitmap.getWidth(),
					bitmap.getHeight() / 2, Path.Direction.CW);
			path.transform(matrix);
		}
		return path;
	}

	@Override
	protected void calcMatrix() {
		super.calcMatrix();
		ribbonMatrix.reset();
		// Both axes use scaleY so the pattern keeps its proportions.
		ribbonMatrix.postScale(this.getScaleY(), this.getScaleY());
		ribbonMatrix.postRotate(this.getAngle());
		ribbonMatrix.postTranslate(this.getMoveX(), this.getMoveY());
	}

	public void draw(Canvas canvas) {
		if (this.bitmapCache != null) {
			canvas.save();
			canvas.setMatrix(ribbonMatrix);

			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setDither(true);
			p.setFilterBitmap(true);

			int bw = this.bitmapCache.getWidth();
			int bh = this.bitmapCache.getHeight();
			// sc is the number of bitmap widths laid end to end, centred on x = 0. For example, bw
			// 100 and sc 2.5 draw full copies at x = -125 and x = -25, then the first 50 pixels of
			// the bitmap from 75 to 125.
			float sc = this.getScaleX() / this.getScaleY();
			Rect rct = null;
			RectF rctf = null;
			for (float z = 0.0f; z < sc; z += 1.0f) {
				// The last, partial copy takes only the left part of the bitmap, so the strip ends
				// at bw*sc/2.
				if (sc - z < 1.0f) {
					rct = new Rect(0, 0, (int) (bw * (sc - z)), bh);
					rctf = new RectF(bw * (z - sc / 2), -bh / 2.0f, bw * sc / 2,
							bh / 2.0f);
					canvas.drawBitmap(this.bitmapCache, rct, rctf, p);
				} else
					canvas.drawBitmap(this.bitmapCache, bw * (z - sc / 2),
							-bh / 2.0f, p);
			}

			canvas.restore();
		}
	}

	@Override
	protected boolean checkImageSelect(int x, int y, int margin) {
		// リボンは透明な箇所でも判定してほしいのでtrueを返す。
		return true;
	}

	@Override
	protected void drawCursor(Canvas canvas, Bitmap bitmap,
			Matrix modelViewMatrix) {
		// Cursor 0 is the left end and cursor 1 the right end of the centre line, after mapping by
		// modelViewMatrix.
		float[] pts = { 0.0f, bitmap.getHeight() / 2.0f,
				(float) bitmap.getWidth(), bitmap.getHeight() / 2.0f };
		modelViewMatrix.mapPoints(pts);
		this.cursors = Vector2D.getArray(pts);
		this.drawCursorMark(canvas);
	}

	@Override
	public void cursorMove(float x1, float y1, float x2, float y2) {
		// The moved end is its saved position plus the drag delta (x2-x1, y2-y1); the other end
		// stays where drawCursor put it. Any other selectedCursor value returns without change.
		Vector2D p1 = (this.cursors)[0];
		Vector2D p2 = (this.cursors)[1];
		switch (this.selectedCursor) {
		case 0:
			p1 = new Vector2D(this.selectedCursorPos).offset(x2 - x1, y2 - y1);
			break;
		case 1:
			p2 = new Vector2D(this.selectedCursorPos).offset(x2 - x1, y2 - y1);
			break;
		default:
			return;
		}
		// The ribbon is then rotated to the angle of the vector between the ends, centred on their
		// midpoint, and given scaleX = distance / orgWidth. For example, ends 300 apart with
		// orgWidth 100 give scaleX 3.
		Vector2D pv = p2.sub(p1);

		// 回転
		this.rotate((float) Math.toDegrees(pv.angle()));
		// 長さの確認
		if (pv.length() < this.RIBBON_LENGTH_MIN)
			pv.normalize().mul(this.RIBBON_LENGTH_MIN);
		// 移動
		this.moveTo((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
		// 拡縮
		this.scaleX(pv.length() / this.orgWidth, true);
	}

}
