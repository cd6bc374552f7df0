/*
 * Base class for items placed on a diary page: it keeps an id, scale, angle, position and flip
 * flags and turns them into a draw matrix plus its inverse. The bitmap is loaded lazily from <page
 * data dir>/<path>/<globalid>.png, which works only after initCallback has supplied the page. The
 * cached flag stops reloads until updateDrawable, setStock or recycling clears it. Editing goes
 * through drawSelector, which places the corner cursors; checkCursor(x, y), which records the
 * state at the start of a drag; and cursorMove, which scales and rotates relative to that state.
 * move, scale and the per-axis scale methods keep the item's bounding box from lying wholly
 * outside the 20..460 by 20..620 region.
 */
package jp.co.velbemex.android.scrapbook.pageitem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.velbemex.android.scrapbook.CoDiaryApplication;
import jp.co.velbemex.android.scrapbook.Constants;
import jp.co.velbemex.android.scrapbook.Diarypage;
import jp.co.velbemex.android.scrapbook.R;
import jp.co.alnevo.Vector2D;
import jp.co.alnevo.debug.Dbg;

import org.xmlpull.v1.XmlSerializer;

public abstract class PageItem implements Constants {

	public static void initialize() {
	}

	public enum Type {
		 BALLOON
		,IMAGE
		,SEAL
		,RIBBON
	}

	private static final int SELECT_MARKER_STROKE_WIDTH = 2;		// 選択時、枠線の太さ
	/**
	 * Starts as red and is replaced in the constructor by the cSelectedColor resource.
	 */
	private int cSelectedColor = Color.RED;
	protected static final float CURSOR_DISTANCE = 200.0f;	// カーソル表示距離
	protected static final float CURSOR_SIZE = 50.0f;		// タッチ判定対角線サイズ(/2)
	/**
	 * Set by drawCursor in the order top-left, bottom-left, bottom-right, top-right of the bitmap,
	 * mapped to canvas coordinates; a null entry is a hidden cursor.
	 */
	protected Vector2D cursors[];	// カーソル位置
	protected Bitmap bitmapCache;			// キャッシュ
	protected CoDiaryApplication application;
	private Diarypage page;
	
	private String globalId;	// アイテムのユニークID

	/*
	 * 編集用情報
	 */
	private float scaleX = 1.0f;
	private float scaleY = 1.0f;
	private float angle = 0.0f;
	/**
	 * This default position (240, 320) is used by the constructors that take no coordinates.
	 */
	private float moveX = 240.0f;
	private float moveY = 320.0f;
	private boolean flipX = false;
	private boolean flipY = false;

	/**
	 * -1 means no cursor is selected; 0 to 3 index into cursors.
	 */
	protected int selectedCursor = -1;		// 選択中コーナー
	protected Vector2D selectedCursorPos;	// 選択開始時のカーソル位置
	protected float selectedAngle;			// 選択開始時角度
	protected float selectedScaleX;			// 選択開始時スケール
	protected float selectedScaleY;			// 選択開始時スケール

	private Matrix drawMatrix;
	/**
	 * Set to true after any load attempt, even a failed decode, so a failure is not retried until
	 * updateDrawable.
	 */
	private boolean cached;
	/**
	 * Null until the first calcMatrix, and checkSelect does nothing while it is null.
	 */
	private Matrix inverseMatrix;

	protected PageItem(Context context) {
		application = (CoDiaryApplication)context.getApplicationContext();
		cSelectedColor = application.getResources().getInteger(R.color.cSelectedColor);
		bitmapCache = null;
		drawMatrix = new Matrix();
		cached = false;
	}

	/**
	 * コンストラクタ
	 * @param globalid アイテムのユニークID
	 */
	protected PageItem(Context context, String globalid) {
		this(context);
		this.globalId = globalid;
	}

	protected PageItem(Context context, String globalid, float scaleX, float scaleY, float angle, float moveX, float moveY) {
		this(context, globalid);
		this.scaleX = scaleX;
		this.scaleY = scaleY;
        // A negative scale is how writeXML stores a flip, so the magnitude is kept and the sign
        // becomes the flip flag.
        if (this.scaleX < 0f) {
        	this.scaleX = -this.scaleX;
        	flipX = true;
        } else {
        	flipX = false;
        }
        if (this.scaleY < 0f) {
        	this.scaleY = -this.scaleY;
        	flipY = true;
        } else {
        	flipY = false;
        }
        this.angle = angle;
        this.moveX = moveX;
        this.moveY = moveY;
	}

	/**
	 * 単品初期化
	 * @param page
	 * @throws IOException
	 */
	public void initCallback(Diarypage page) throws IOException {
		// Until this runs, getBitmapFile returns null and no bitmap can be loaded.
		this.page = page;
	}

	public void select() {
	}

	public void unselect() {
		// With cursors cleared, checkCursor(x, y) misses until drawSelector places the cursors
		// again.
		cursors = null;
		selectedCursor = -1;
	}

	public String getGlobalId() {
		return globalId;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public boolean isFlipX() {
		return flipX;
	}

	public boolean isFlipY() {
		return flipY;
	}

	public float getAngle() {
		return angle;
	}

	public float getMoveX() {
		return moveX;
	}

	public float getMoveY() {
		return moveY;
	}

	public int getBitmapWidth() {
		// Returns -1 when no bitmap is loaded.
		return (bitmapCache != null ? bitmapCache.getWidth() : -1);
	}

	public int getBitmapHeight() {
		return (bitmapCache != null ? bitmapCache.getHeight() : -1);
	}

	/**
	 *アイテムのユニークIDを設定。
	 *@param id ユニーク分けするためのIDデータ
	 */
	public void setGlobalId(String id) {
		globalId = id;
	}

	/**
	 * アイテムの描画データ更新
	 */
	public void updateDrawable() {
		cached = false;
		getDrawable();
	}

	protected void getDrawable(String suffix, String path, boolean fullcolor) {
		if (!cached) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
	        // Equal densities with inScaled off keep the decoded bitmap at the file's pixel size,
	        // with no density scaling.
	        opts.inDensity = 160;
	        opts.inTargetDensity = 160;
	        opts.inScreenDensity = 160;
	        opts.inScaled = false;
	        opts.inPurgeable = true;		// メモリ節約につかう
	        if (fullcolor) {
	        	opts.inDither =false;
	        	opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
	        } else {
	        	opts.inDither =true;
	        	opts.inPreferredConfig = BITMAP_CONFIG_ITEMS;
	        }
	    	File target = getBitmapFile(suffix, path);
	    	if (target == null) {
	    		Dbg.trace("target file is null");
	    	} else {
				bitmapCache = BitmapFactory.decodeFile(target.toString(), opts);
		        if (bitmapCache != null) {
		        	calcMatrix();
		        }
	    		// Marked as cached even when decodeFile returned null.
	    		cached = true;
	    	}
		}
	}

    protected File getBitmapFile(String suffix, String path) {
    	File target = null;
    	if (page == null) {
    		Dbg.trace("ページがnull");
    	} else {
    		// For example, id "abc" with a null suffix and path "seal" gives <datadir of
    		// seal>/abc.png.
    		target = new File(page.getDatadir(path), getGlobalId() + (suffix == null ? "" : suffix) + ".png");
    	}
		return target;
    }

	protected abstract void getDrawable();

	public abstract void getDrawableFullcolor();

	public abstract Type getType();

	public abstract void writeXML(XmlSerializer serializer) throws IOException;

	/**
	 * Resetting the cache makes the next getDrawable load the bitmap for the new id.
	 */
	protected void setStock(String globalid) {
		this.globalId = globalid;
        bitmapCache = null;
        cached = false;
	}

	protected void calcMatrix() {
		drawMatrix.reset();

		if (bitmapCache != null) {
			// 回転・スケール時の中心座標を画像の中心点に変更する
			drawMatrix.postTranslate(-bitmapCache.getWidth() / 2.0f, -bitmapCache.getHeight() / 2.0f);
		}

		drawMatrix.postScale(flipX ? -scaleX : scaleX, flipY ? -scaleY : scaleY);
		drawMatrix.postRotate(angle);

		// 移動
		drawMatrix.postTranslate(moveX, moveY);

		// 別の行列を用意
        inverseMatrix = new Matrix(drawMatrix);
		// 座標変換の逆変換を取得する
        drawMatrix.invert(inverseMatrix);
	}

	public void draw(Canvas canvas) {

		// キャッシュが無ければ何もしない
		if (bitmapCache != null) {
			canvas.save();
			// setMatrix replaces the canvas matrix rather than combining with it; save and restore
			// put the caller's matrix back afterwards.
			canvas.setMatrix(drawMatrix);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setFilterBitmap(true);
			canvas.drawBitmap(bitmapCache, 0f, 0f, paint);
			canvas.restore();
		}
	}

	public void drawSelector(Canvas canvas) {
		// The path is null when no bitmap is loaded.
		Path path = getSelectionPath(bitmapCache, drawMatrix);
		if (path != null) {
			Paint paint = new Paint();
			paint.setColor(cSelectedColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(SELECT_MARKER_STROKE_WIDTH);
			canvas.drawPath(path, paint);
		}

		if (bitmapCache != null) {
			drawCursor(canvas, bitmapCache, drawMatrix);
		}
	}

	/**
	 * 選択部分を生成
	 * @param bitmap
	 * @param matrix
	 * @return
	 */
	protected Path getSelectionPath(Bitmap bitmap, Matrix matrix) {
		// This default ignores both arguments and returns the transformed bitmap rectangle.
		return getBoundPath();
	}

	/**
	 * 座標変換の結果画像枠がどのように表示されるかを取得する。
	 * @return 枠を表わすPath.
	 */
	private Path getBoundPath() {
		Path path = null;
		if (bitmapCache != null) {
			path = new Path();
			path.addRect(0, 0, bitmapCache.getWidth(), bitmapCache.getHeight(), Path.Direction.CW);
			path.transform(drawMatrix);
		}
		return path;
	}

	protected void drawCursor(Canvas canvas, Bitmap cache, Matrix matrix) {
        float pt[] = new float[] { 0f, 0f, 0f, cache.getHeight(), cache.getWidth(), cache.getHeight(), cache.getWidth(), 0f};
        matrix.mapPoints(pt);
        Vector2D pt1 = new Vector2D(pt[0], pt[1]);	// 左上
        Vector2D pt2 = new Vector2D(pt[2], pt[3]);	// 左下
        Vector2D pt3 = new Vector2D(pt[4], pt[5]);	// 右下
        Vector2D pt4 = new Vector2D(pt[6], pt[7]);	// 右上

        // Both edges longer than 200 px get four cursors; otherwise a diagonal longer than 200 px
        // gets two opposite cursors; otherwise there is one. A 100x100 bitmap at scale 1.5 has 150
        // px edges and a diagonal of about 212, so it gets two cursors. At scale 1 the diagonal is
        // about 141, so it gets one cursor, bottom-right unless another is selected.
        if (pt1.distance(pt2) > CURSOR_DISTANCE && pt2.distance(pt3) > CURSOR_DISTANCE) {
    		// 四隅にカーソル
    		cursors = new Vector2D[]{pt1, pt2, pt3, pt4};
        } else if (pt1.distance(pt3) > CURSOR_DISTANCE) {
    		// 対角の2点にカーソル
        	if (selectedCursor == 1 || selectedCursor == 3) {
        		cursors = new Vector2D[]{null, pt2, null, pt4};
        	} else {
        		cursors = new Vector2D[]{pt1, null, pt3, null};
        	}
        } else {
        	switch (selectedCursor)	{
        	case 0:
        		cursors = new Vector2D[]{pt1, null, null, null};
        		break;
        	case 1:
        		cursors = new Vector2D[]{null, pt2, null, null};
        		break;
        	case 2:
        		cursors = new Vector2D[]{null, null, pt3, null};
        		break;
        	case 3:
        		cursors = new Vector2D[]{null, null, null , pt4};
        		break;
        	default:
        		cursors = new Vector2D[]{null, null, pt3, null};
        		break;
        	}
        }

        drawCursorMark(canvas);
	}

	protected void drawCursorMark(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Bitmap bitmap = application.cursorBitmap;
		// Half sizes are used so the cursor image is centered on the corner point.
		int w = bitmap.getWidth() / 2;
		int h = bitmap.getHeight() / 2;
	    for (int i = 0, count = cursors.length ; i < count ; i++) {
	    	Vector2D cur = cursors[i];
	    	if (cur != null) {
	    		canvas.save();
	    		canvas.translate(cur.x - w, cur.y - h);
	    		Vector2D v =new Vector2D(cur.x - moveX, cur.y - moveY);
	    		// Finds the direction from the item center to the corner. atan only covers -90..90
	    		// degrees, so 180 is added when x is negative. The image is then rotated by that
	    		// direction plus 135 degrees about its center.
	    		float deg = (float)(Math.atan(v.y / v.x) / Math.PI * 180f);
	    		if (v.x < 0f) {
	    			deg += 180f;
	    		}
	    		canvas.rotate(135.0f + deg , w, h);
	    		canvas.drawBitmap(bitmap , 0f, 0f, paint);
	    		canvas.restore();
	    	}
	    }
	}

	/**
	 * 四隅カーソルチェック
	 * @return カーソルのどこを押したか
	 */
	public boolean checkCursor(float x, float y) {
	    if (cursors != null) {
	    	Vector2D pt = new Vector2D(x, y);
		    for (int i = 0, count = cursors.length ; i < count ; i++) {
		    	Vector2D cur = cursors[i];
		    	// The first cursor within 50 px wins. Angle and scale are saved so that cursorMove
		    	// works relative to the state at the press.
		    	if (cur != null && cur.distance(pt) < CURSOR_SIZE) {
		    		selectedCursor = i;
		    		selectedAngle = angle;
		    		selectedScaleX = scaleX;
		    		selectedScaleY = scaleY;
		    		selectedCursorPos = new Vector2D(cur);
		    		return true;
		    	}
		    }
	    }
	    // A miss also clears any previous selection.
	    selectedCursor = -1;
	    return false;
	}

	/**
	 * カーソルチェック
	 * @return カーソルが選択されているか
	 */
	public boolean checkCursor() {
		return (selectedCursor >= 0);
	}

	/**
	 * カーソル未選択状態
	 */
	public void resetCursor() {
		selectedCursor = -1;
	}

	public void cursorMove(float x1, float y1, float x2, float y2) {
		// 先に中央点から両方へのベクトル作成
		Vector2D vOld = new Vector2D(moveX - x1, moveY - y1);
		Vector2D vNew = new Vector2D(moveX - x2, moveY - y2);

		// 距離からスケール作成
		float ratio = vNew.length() / vOld.length();

		// The scale ratio is the ratio of the distances from the center: a point 100 px away moved
		// to 150 px gives 1.5 times the saved scale. Each axis is clamped to 0.25..4 and can be
		// rejected by checkBounds on its own.
		scaleX(selectedScaleX * ratio);
		scaleY(selectedScaleY * ratio);

		// ベクトルがなす角を計算
		double inner = Math.acos(vNew.normalInner(vOld));
		// The size of the angle comes from acos of normalInner and is converted to degrees; the
		// sign of outer decides whether it is added to or taken from the saved angle.
		if (vNew.outer(vOld) < 0.0) {
			rotate(selectedAngle + (float) (inner / Math.PI * 180.0));
		} else {
			rotate(selectedAngle - (float) (inner / Math.PI * 180.0));
		}
	}

	public boolean intersects(PageItem other) {
		boolean ret = false;
		RectF rect1 = new RectF();
		RectF rect2 = new RectF();

		try	{
			// getBoundPath is null without a bitmap; the exception that follows is caught, and the
			// items then count as not intersecting.
			getBoundPath().computeBounds(rect1, false);
			other.getBoundPath().computeBounds(rect2, false);

			if (rect1 != null && rect2 != null) {
				ret = rect1.intersect(rect2);
			}
		} catch(Exception e) {
			// 枠が取得できない場合は交差しないものとする
		}

		return ret;
	}

	public boolean checkSelect(float f_x, float f_y) {

		boolean bool_ret = false;

		// Besides the touch point, two points 3 px diagonally away are mapped; their distance
		// after mapping sets the search radius in bitmap pixels. At scale 1 this is int(sqrt 72) +
		// 1 = 9, and at scale 2 it is int(4.24) + 1 = 5.
		float[] f_point = {f_x, f_y, f_x - 3, f_y - 3, f_x + 3, f_y + 3};

		if (inverseMatrix != null && bitmapCache != null) {
			inverseMatrix.mapPoints(f_point);

			if (0.0f <= f_point[0] && f_point[0] <= bitmapCache.getWidth() &&
				0.0f <= f_point[1] && f_point[1] <= bitmapCache.getHeight()) {

				int dist = (int) Math.sqrt(
						 Math.pow((double) (f_point[2] - f_point[4]), 2)
						+ Math.pow((double) (f_point[3] - f_point[5]), 2)) + 1;

				// Bitmapから周辺ピクセルを取り出して、Alpha値が０じゃなければ選択できるようにする。
				bool_ret = checkImageSelect((int) f_point[0], (int) f_point[1], dist);
			}
		}

		return bool_ret;
	}

	/**
	 * 選択可能な壁紙編集オブジェクトかどうかを確認する。<br>
	 * 選択対象であればtrueを、それ以外はfalseを返す。
	 * @param x 画像内のX座標
	 * @param y 画像内のY座標
	 * @param dist 判定範囲
	 * @return 選択対象かどうかを判定した結果
	 */
	protected boolean checkImageSelect(int x,int y, int dist) {
		boolean ret = false;

		// The window starts dist before the point and is clipped at 0 and at the bitmap edges. For
		// example, x=2 with dist=9 gives startx 0 and a width of min(18, width), so near the left
		// edge the window is not centered.
		int startx = Math.max(x - dist, 0);
		int starty = Math.max(y - dist, 0);

		int width  = Math.min(dist * 2, bitmapCache.getWidth()  - startx);
		int height = Math.min(dist * 2, bitmapCache.getHeight() - starty);

		int[] pixels = new int[width * height];
		bitmapCache.getPixels(pixels, 0, width, startx, starty, width, height);

		for (int pixel : pixels) {
			// Any pixel with nonzero alpha counts as a hit, so fully transparent areas of the
			// bitmap cannot be selected.
			if ((0xff000000 & pixel) != 0){
				ret = true;
				break;
			}
		}

		return ret;
	}

	public void move(float x, float y) {
		moveTo(moveX + x, moveY + y);
	}

	public void moveTo(float x, float y) {
		moveX = x;
		moveY = y;
		// The matrix is built once to measure the new bound and again after clamping. A loaded
		// bitmap is expected, because getBoundPath is used unchecked.
		calcMatrix();

		// 余白を残す
		RectF rect = new RectF();
		getBoundPath().computeBounds(rect, false);

		if(rect.bottom < 20.0f) {
			// If the bound is wholly above y=20, the item is shifted so that its bottom sits at
			// 20: a bottom at 10 gives moveY += 10. The other three edges work the same way.
			moveY -= rect.bottom - 20.0f;
		}
		else if(rect.top > 620.0f) {
			moveY -= rect.top - 620.0f;
		}

		if(rect.right < 20.0f) {
			moveX -= rect.right - 20.0f;
		}
		else if(rect.left > 460.0f) {
			moveX -= rect.left - 460.0f;
		}
		calcMatrix();
	}

	private boolean checkBounds() {
		RectF rect = new RectF();
		getBoundPath().computeBounds(rect, false);

		// True when the bound lies wholly beyond one of the margins; the scale methods then roll
		// back their change.
		return (
			rect.bottom < 20.0f ||
			rect.top > 620.0f ||
			rect.right < 20.0f ||
			rect.left > 460.0f);
	}

	public boolean scale(float scale) {
		float oldx = scaleX, oldy = scaleY;
		// Sets both axes to the same value clamped to 0.25..4, so scale(10) gives 4; the old
		// values come back if checkBounds fails.
		scaleY = scaleX = Math.max(0.25f, Math.min(4.0f, scale));
		calcMatrix();
		if (checkBounds()) {
			scaleX = oldx;
			scaleY = oldy;
			calcMatrix();
			return false;
		}
		return true;
	}

	public boolean scaleX(float scaleX) {
		return scaleX(scaleX, false);
	}

	public boolean scaleX(float scaleX, boolean nocheck) {
		float oldx = this.scaleX;
		// nocheck skips only the clamp; checkBounds can still reject the value.
		this.scaleX = (!nocheck ? Math.max(0.25f, Math.min(4.0f, scaleX)) : scaleX);
		calcMatrix();
		if (checkBounds()) {
			this.scaleX = oldx;
			calcMatrix();
			return false;
		}
		return true;
	}

	public boolean scaleY(float scaleY) {
		float oldy = this.scaleY;
		this.scaleY = Math.max(0.25f, Math.min(4.0f, scaleY));
		calcMatrix();
		if (checkBounds()) {
			this.scaleY = oldy;
			calcMatrix();
			return false;
		}
		return true;
	}

	public void rotate(float angle) {
		// 角度調整
		float ang = angle % 360.0f;
		if (ang <= -180.0f) {
			ang += 360.0f;
		} else if (ang > 180.0f) {
			ang -= 360.0f;
		}
		this.angle = ang;
		calcMatrix();
	}

	public void flipX(boolean flip) {
		flipX = flip;
		calcMatrix();
	}

	public void flipX() {
		flipX = !flipX;
		calcMatrix();
	}

	public void flipY(boolean flip) {
		flipY = flip;
		calcMatrix();
	}

	public void flipY() {
		flipY = !flipY;
		calcMatrix();
	}

	/**
	 * 選択枠矩形を取得
	 * @return
	 */
	public RectF getBound() {
		RectF ret = new RectF();
		getBoundPath().computeBounds(ret, false);
		return ret;
	}

	protected static ArrayList<String> getFileId(File itemdir) {
		ArrayList<String> ret = new ArrayList<String>();
		String[] list = itemdir.list();
		// list is null when the directory is missing, which gives an empty list. Only .png names
		// are kept, without the extension.
		if (list != null) {
			for (String name : list) {
				if (name.endsWith(".png")) {
					ret.add(name.substring(0, name.length() - ".png".length()));
				}
			}
		}
		return ret;
	}

	protected static void deleteDatafile(File balloondir, String globalid, String ext) {
		// The result of delete is ignored.
		new File(balloondir, globalid + ext).delete();
	}

	/**
	 * cleanup bitmap cache
	 */
	public void destroy() {
		// With page and id cleared, getBitmapFile returns null afterwards, so the item cannot
		// reload.
		page = null;
		globalId = null;
		if (bitmapCache != null) {
			bitmapCache.recycle();
			bitmapCache = null;
			cached = false;
		}
	}

	/**
	 * recycle bitmap cache
	 */
	public void recycleCache() {
		// Unlike destroy, this keeps page and id, so a later getDrawable can reload the bitmap.
		if (bitmapCache != null) {
			bitmapCache.recycle();
			bitmapCache = null;
			cached = false;
		}
	}
}
