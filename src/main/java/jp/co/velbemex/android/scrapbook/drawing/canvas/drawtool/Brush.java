/*
 * Extends the drawing tool contract with a settable stroke color.
 */
package jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool;

public interface Brush extends DrawTool {

	public void setColor(int color);
	public int getColor();
	
}
