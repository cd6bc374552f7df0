/*
 * Drawing tool that also exposes a colour to get and set.
 */
package jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool;

public interface Stamp extends DrawTool {
	public void setColor(int color);
	public int getColor();
}
