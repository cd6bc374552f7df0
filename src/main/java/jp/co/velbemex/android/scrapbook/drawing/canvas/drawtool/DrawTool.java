/*
 * Contract for a canvas drawing tool: it handles touch events against an offscreen canvas, exposes
 * size, color and eraser mode, draws preview images, and releases its resources on destroy.
 */
package jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool;

import android.graphics.Canvas;
import android.view.MotionEvent;

import jp.co.velbemex.android.scrapbook.drawing.canvas.CanvasView;

public interface DrawTool {
	
	public boolean doTouchAction(MotionEvent event, CanvasView canvasView, Canvas offscreen);
	public void setSize(int size);
	public int getSize();
	public boolean drawPreviewImage(Canvas canvas);
	// Draw preview Image which eliminates effect of EraseMode
	public void drawImutablePreviewImage(Canvas canvas);
	public void setEraserMode(boolean isEraser);
	public boolean isEraserMode();
	
	public int getColor();
	public void destroy();
}
