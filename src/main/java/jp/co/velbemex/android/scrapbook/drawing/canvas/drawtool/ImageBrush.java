/*
 * Image stamp used as a brush, with the stamp spacing set to a tenth of the image's shorter side,
 * so a 120x80 image gives 8.
 */
package jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ImageBrush extends ImageStamp implements Brush {

	public ImageBrush(Bitmap image) {
		super(image);
		
		int height = image.getHeight();
		int width = image.getWidth();
		int resultSize = height < width ? height : width;
		setStampDistance(resultSize / 10);
	}
	
	@Override
	public void drawImutablePreviewImage(Canvas canvas) {
		
		Rect canvasSize = canvas.getClipBounds();				
		int width = canvasSize.right;
		int height = canvasSize.bottom;
		int centerX = width / 2;
		int centerY = height / 2;
		
		// The untinted copy made at load, drawn centered with a plain paint so the current color
		// and size do not show.
		Bitmap preview = mImutablePreviewImage;
		
		int x = centerX - preview.getWidth() / 2;
		int y = centerY - preview.getHeight() / 2;
		
		canvas.drawBitmap(preview, x, y, new Paint());
	}
	
	@Override
	public boolean drawPreviewImage(Canvas canvas) {
		
		Rect canvasSize = canvas.getClipBounds();				
		int width = canvasSize.right;
		int height = canvasSize.bottom;
		int centerX = width / 2;
		int centerY = height / 2;

		// Draws the current tinted and resized image with the tool paint, and always reports that
		// a preview was drawn.
		int x = centerX - mImage.getWidth() / 2;
		int y = centerY - mImage.getHeight() / 2;
	
		canvas.drawBitmap(mImage, x, y, mPaint);
		
		return false;
	}
}
