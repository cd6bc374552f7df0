/*
 * Shows a pen colour picker with a grid of stock colours from a resource array, a row of up to
 * five custom colours, and an optional eraser. Each cell is an IconView that tints a crayon image
 * with its colour. All colours in both adapters share one PenColor.selected flag. unselect()
 * clears every flag before a new pick sets one, and getColor() reads back the first flagged
 * colour, or 0 when the eraser (or nothing) is chosen. Colours made in ColorPickerDialog come back
 * through colorChanged() and are either selected in the stock grid or moved to the front of the
 * custom row.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * ペン色選択ダイアログ。
 * 
 * 　・カスタム色設定では最大5個まで登録できる。
 * 
 */
public class SelectColorDialog extends Dialog implements View.OnClickListener,
		AdapterView.OnItemClickListener, ColorPickerDialog.OnColorChangedListener {

	/**
	 * The custom row is filled with this many empty slots up front, so its size stays at five.
	 */
	private static final int MAX_USER_COLOR_LIST_SIZE = 5;/* カスタム色設定に使用する履歴の最大サイズ */

	/**
	 * One grid cell. An empty custom slot has transparent set and no meaningful colour.
	 */
	private static class PenColor {
		boolean selected;
		int color;
		boolean transparent;

		PenColor(int color, boolean selected) {
			this.color = color;
			this.selected = selected;
		}

		PenColor(boolean transparent) {
			this.transparent = transparent;
		}
	}

	/**
	 * ダイアログのボタンが押されたときに呼び出されるリスナー。
	 */
	private DialogInterface.OnClickListener listener;
	private Context context;
	/**
	 * Built once from R.array.iaPenColorValues and never resized.
	 */
	private ArrayAdapter<PenColor> stockPen;
	/**
	 * Starts as five transparent placeholders. addUserPen reuses entries by moving them, so the
	 * count stays at five.
	 */
	private ArrayAdapter<PenColor> userPen;
	private ImageView eraser;
	/**
	 * The eraser's selection lives here rather than in a PenColor, which is why getColor() returns
	 * 0 while it is set.
	 */
	private boolean eraserSelected;
	private boolean enableEraser;

	private class ColorAdapter extends ArrayAdapter<PenColor> {

		public ColorAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new LinearLayout is built on every call and convertView is ignored, so each redraw
			// recreates the IconView and re-tints its bitmap.
			PenColor color = getItem(position);

			View iv;
			LinearLayout ll;
			iv = ll = new LinearLayout(SelectColorDialog.this.context);
			ll.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT,
					AbsListView.LayoutParams.FILL_PARENT));
			ll.setGravity(Gravity.CENTER);
			IconView icon = new IconView(SelectColorDialog.this.context, color);
			ll.removeAllViews();
			ll.addView(icon);
			// The PenColor is stored as the tag so onItemClick can recover the clicked entry from
			// the view.
			iv.setTag(color);

			if (color.selected) {
				iv.setBackgroundResource(R.drawable.border);
			} else {
				iv.setBackgroundResource(R.drawable.border_no);
			}

			return iv;
		}
	}

	/**
	 * Draws a colour cell by tinting the black crayon bitmap with the pen colour.
	 */
	private class IconView extends ImageView {
		private PenColor mmColor;
		/**
		 * ARGB pixels of the base crayon bitmap, read once per view and kept for setupImage.
		 */
		private int mmImageBase[];
		private int baseW;
		private int baseH;

		public IconView(Context context, PenColor color) {
			super(context);
			mmColor = color;
			setBackgroundDrawable(null);
			setPadding(0, 0, 0, 0);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			setLayoutParams(params);
			setScaleType(ImageView.ScaleType.FIT_END);

			// Decoding and copying the pixels can run out of memory. The catch then falls back to
			// filling the whole cell with the plain colour.
			try {
				Bitmap baseBitmap = BitmapFactory.decodeResource(
						getResources(), R.drawable.btn_normal_crayonblack);

				baseW = baseBitmap.getWidth();
				baseH = baseBitmap.getHeight();
				mmImageBase = new int[baseW * baseH];
				baseBitmap.getPixels(mmImageBase, 0, baseW, 0, 0, baseW, baseH);
				baseBitmap.recycle();
				setupImage();
			} catch (OutOfMemoryError e) {
				setBackgroundColor(color.color);
				ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				setLayoutParams(params2);
			}
		}

		private void setupImage() {
			Bitmap bitmap;
			// Empty custom slots show the untinted crayon at half opacity (alpha 128 of 255).
			if (mmColor.transparent) {
				bitmap = Bitmap.createBitmap(mmImageBase, baseW, baseH,
						Bitmap.Config.ARGB_8888);
				setAlpha(128);
			} else {
				int[] pix = new int[mmImageBase.length];
				// Only the RGB bits are ORed in, so each base pixel keeps its own alpha. For
				// example, base 0xFF000000 with colour 0x3366CC gives 0xFF3366CC. Lighter base
				// pixels can only get lighter, because OR never clears bits.
				int color = mmColor.color & 0xffffff;
				for (int i = 0; i < mmImageBase.length; i++) {
					pix[i] = mmImageBase[i] | color;
				}
				bitmap = Bitmap.createBitmap(pix, baseW, baseH,
						Bitmap.Config.ARGB_8888);
			}

			setImageBitmap(bitmap);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The border is chosen again at draw time. A selected colour also drops the eraser
			// highlight.
			if (mmColor.selected) {
				eraserSelect(false);
				((View) getParent()).setBackgroundResource(R.drawable.border);
			} else {
				((View) getParent()).setBackgroundResource(R.drawable.border_no);
			}
			super.onDraw(canvas);
		}
	}

	public SelectColorDialog(Context context) {
		this(context, 0xFF000000, true, null);
	}

	public SelectColorDialog(Context context, boolean enableEraser) {
		this(context, 0xFF000000, enableEraser, null);
	}

	public SelectColorDialog(Context context, int color) {
		this(context, color, true, null);
	}

	public SelectColorDialog(Context context, int color, boolean enableEraser) {
		this(context, color, enableEraser, null);
	}

	public SelectColorDialog(Context context, int iColor,
			DialogInterface.OnClickListener listener) {
		this(context, iColor, true, listener);
	}

	public SelectColorDialog(Context context, int iColor, boolean enableEraser,
			DialogInterface.OnClickListener listener) {
		// initialize runs before the listener is stored. Nothing in it calls the listener, so the
		// order is harmless.
		super(context);

		initialize(context, iColor, enableEraser);
		this.listener = listener;

	}

	private void initialize(Context context, int iColor, boolean enableEraser) {
		this.context = context;
		this.enableEraser = enableEraser;

		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_color);
		setTitle(R.string.sDrawingMenuColorDialogTitle);

		findViewById(R.id.menuMakeColorButton).setOnClickListener(this);
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
		eraser = (ImageView) findViewById(R.id.eraserButton);

		// When the eraser is disabled, its spacer is hidden too, and the eraser view never gets a
		// click listener.
		if (this.enableEraser) {
			eraser.setOnClickListener(this);
		} else {
			eraser.setVisibility(View.GONE);
			findViewById(R.id.eraserSpacer).setVisibility(View.GONE);
		}

		// Both adapters must exist before eraserSelect or addUserPen below, because those iterate
		// them.
		listColors(context);
		setEmptyPen();

		// 0 means the eraser. Any other colour is selected in the stock grid if present, otherwise
		// placed first in the custom row.
		if (iColor == 0) {
			eraserSelect(true);
		} else {
			addUserPen(iColor);
		}
	}

	private void listColors(Context c) {

		// The null checks keep the existing entries and selections if these setup methods run
		// again; only the grid binding is redone.
		if (this.stockPen == null) {
			stockPen = new ColorAdapter(c, 0);

			int[] colors = c.getResources().getIntArray(
					R.array.iaPenColorValues);

			for (int co : colors)
				stockPen.add(new PenColor(co, false));
		}

		GridView gridview = (GridView) findViewById(R.id.colorGrid);
		gridview.setAdapter(stockPen);
		gridview.setOnItemClickListener(this);
	}

	private void setEmptyPen() {
		if (this.userPen == null) {
			this.userPen = new ColorAdapter(this.context, 0);
			for (int loop = 0; loop < MAX_USER_COLOR_LIST_SIZE; ++loop) {/* 最大5件の登録ができる */
				this.userPen.add(new PenColor(true));
			}
		}
		GridView userPenView = (GridView) findViewById(R.id.userColorGrid);
		userPenView.setAdapter(this.userPen);
		userPenView.setOnItemClickListener(this);
	}

	// 全ての色ボタンと消しゴムを未選択状態にします。
	private void unselect() {
		for (int i = 0, l = stockPen.getCount(); i < l; i++) {
			PenColor col = stockPen.getItem(i);
			col.selected = false;
		}
		for (int i = 0, l = userPen.getCount(); i < l; i++) {
			PenColor col = userPen.getItem(i);
			col.selected = false;
		}
		eraserSelect(false);
	}

	/**
	 * Highlights the eraser's parent view, not the ImageView itself, matching how colour cells
	 * draw their border.
	 */
	private void eraserSelect(boolean selected) {
		eraserSelected = selected;
		if (eraserSelected) {
			((View) this.eraser.getParent())
					.setBackgroundResource(R.drawable.border);
		} else {
			((View) this.eraser.getParent())
					.setBackgroundResource(R.drawable.border_no);
		}
		((View) this.eraser.getParent()).invalidate();
	}

	// 選択したダイアログの色を取得します。
	public int getColor() {

		for (int i = 0, l = stockPen.getCount(); i < l; i++) {
			PenColor col = stockPen.getItem(i);
			if (col.selected)
				return col.color;
		}
		for (int i = 0, l = userPen.getCount(); i < l; i++) {
			PenColor col = userPen.getItem(i);
			if (col.selected)
				return col.color;
		}

		// Reached when no colour is flagged, for example while the eraser is selected.
		return 0;
	}

	void openColorPicker(int iColor) {
		Dialog dlg = new ColorPickerDialog(context, this, iColor);
		dlg.show();
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (parent.getId() == R.id.colorGrid) {
			unselect();
			PenColor col = (PenColor) v.getTag();
			col.selected = true;
			stockPen.notifyDataSetChanged();
			userPen.notifyDataSetChanged();
		} else if (parent.getId() == R.id.userColorGrid) {
			PenColor col = (PenColor) v.getTag();
			// An empty slot opens the picker seeded with the current colour. The result arrives
			// later through colorChanged.
			if (col.transparent) {
				// getColor() may be 0 here when the eraser is active.
				openColorPicker(getColor());
			} else {
				unselect();
				col.selected = true;
				stockPen.notifyDataSetChanged();
				userPen.notifyDataSetChanged();
			}
		}
	}

	// リスナーメソッド。ボタン選択時に呼び出される
	public void onClick(View v) {
		if (v.getId() == R.id.menuMakeColorButton) {
			openColorPicker(getColor());
		} else if (v.getId() == R.id.eraserButton) {
			unselect();
			eraserSelect(true);
			stockPen.notifyDataSetChanged();
			userPen.notifyDataSetChanged();
		} else if (v.getId() == R.id.button1) {
			if (listener != null)
				listener.onClick(this, DialogInterface.BUTTON1);
			// Both buttons notify the listener first and then dismiss. With a null listener the
			// dialog just closes.
			dismiss();
		} else if (v.getId() == R.id.button2) {
			if (listener != null)
				listener.onClick(this, DialogInterface.BUTTON2);
			dismiss();
		}
	}

	public void colorChanged(int color) {
		addUserPen(color);
	}

	private void addUserPen(int color) {
		// A colour already in the stock grid is only selected there and is never copied into the
		// custom row.
		for (int i = 0, l = stockPen.getCount(); i < l; i++) {
			PenColor p = stockPen.getItem(i);
			if (!p.transparent && p.color == color) {
				unselect();
				p.selected = true;
				stockPen.notifyDataSetChanged();
				userPen.notifyDataSetChanged();
				return;
			}
		}

		for (int i = 0, l = userPen.getCount(); i < l; i++) {
			PenColor p = userPen.getItem(i);
			if (!p.transparent && p.color == color) {
				unselect();
				// An existing custom colour is moved to index 0 by removing and re-inserting it.
				// ArrayAdapter's remove and insert notify the grid by default.
				userPen.remove(p);
				userPen.insert(p, 0);
				p.selected = true;
				return;
			}
		}
		// 末尾の登録を再利用して先頭に追加する。
		PenColor p = userPen.getItem((userPen.getCount() - 1));
		userPen.remove(p);
		p.color = color;
		p.transparent = false;
		unselect();
		p.selected = true;

		// The entry is removed before it is inserted, so the list never briefly holds six items.
		userPen.insert(p, 0);
	}

}
