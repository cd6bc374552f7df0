/*
 * Static factory and registry for drawing tools that keeps size, color and eraser mode shared
 * across them. Each factory registers its tool in a weak set and copies the current common size
 * and color onto it; updateToolColor and updateToolSize then push later changes to every tool
 * still held. The default circle, the image stamp and the image clip come from shared instances,
 * so repeated calls hand back the same object.
 */
package jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.MaskFilter;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class DrawTools {

	public static final int TOOLS_MAX_SIZE = 26;
	public static final int TOOLS_MIN_SIZE = 2;
	public static final int DEFAULT_COLOR = Color.BLACK;
	public static final int DEFAULT_SIZE = 14;
	private static boolean currentEraserMode;

	/**
	 * One Circle shared by newDefaultDrawTool and newCircle, so both return the same object with
	 * the same settings.
	 */
	private static Circle circle = new Circle();
	
	
	// Draw tools having same color
	private static int currentCommonColor = 0;
	// Draw tools having same size
	private static int currentCommonSize = -1;
	
	/**
	 * Tools are held weakly, so a tool that nothing else uses any more drops out. Each tool is
	 * held once, however often it is added.
	 */
	private static Set<DrawTool> observedInstances = Collections.newSetFromMap(new WeakHashMap<DrawTool, Boolean>());
	
	private DrawTools() {}
	
	/**
	 * Color 0 is taken as the eraser: each registered tool switches to eraser mode and keeps its
	 * color, and the common color falls back to DEFAULT_COLOR. Any other color goes to every Brush
	 * or Stamp and turns eraser mode off. Both flags change only inside the loop, so with no tools
	 * registered, color 0 leaves the eraser flag false and the common color 0.
	 */
	public static void updateToolColor(int color) {
		
		currentCommonColor = color;
		
		currentEraserMode = false;
		
		for (DrawTool t: observedInstances) {
			
			
			if (color == 0) {
				currentEraserMode = true;
				currentCommonColor = DEFAULT_COLOR;
			} else if (t instanceof Brush) {
				Brush b = (Brush)t;
				b.setColor(color);
			} else if (t instanceof Stamp) {
				Stamp s = (Stamp)t;
				s.setColor(color);
			}
			t.setEraserMode(currentEraserMode);
		}
	}
	
	public static void updateToolSize(int size) {
		
		currentCommonSize = size;
		
		for (DrawTool t: observedInstances) {
			t.setSize(size);
		}
	}
	
	/**
	 * Unlike newCircle, this leaves the shared circle's eraser mode as it was.
	 */
	public static DrawTool newDefaultDrawTool() {
		observedInstances.add(circle);
		
		// A size of -1 means none was ever set and a color of 0 means none was set, so in those
		// cases the tool keeps its own defaults.
		if (currentCommonSize != -1) {
			circle.setSize(currentCommonSize);
		}
		if (currentCommonColor != 0) {
			circle.setColor(currentCommonColor);
		}
		
		return circle;
	}
	
	/**
	 * Creates a new crop path on each call; the common color is passed on, but this tool ignores
	 * it, and eraser mode is not applied.
	 */
	public static DrawTool newCropDrawTool(Bitmap bitmap) {
		CropPath path = new CropPath(bitmap);
		observedInstances.add(path);

		if (currentCommonSize != -1) {
			path.setSize(currentCommonSize);
		}
		if (currentCommonColor != 0) {
			path.setColor(currentCommonColor);
		}
		
		return path;		
	}
	
	public static DrawTool newCircle() {
		
		if (!observedInstances.contains(circle)) {
			observedInstances.add(circle);
		}
		
		if (currentCommonSize != -1) {
			circle.setSize(currentCommonSize);
		}
		if (currentCommonColor != 0) {
			circle.setColor(currentCommonColor);
		}
		
		circle.setEraserMode(currentEraserMode);
		
		return circle;
	}
	
	public static DrawTool newGradationCircle(int effectValue) {
		
		Circle c = new Circle();
		
		// effectValue becomes the blur radius of the paint's mask filter, which softens the dot's
		// edge.
		MaskFilter blur = new BlurMaskFilter(effectValue, BlurMaskFilter.Blur.NORMAL);
		c.mPaint.setMaskFilter(blur);
		
		observedInstances.add(c);
		
		if (currentCommonSize != -1) {
			c.setSize(currentCommonSize);
		}
		if (currentCommonColor != 0) {
			c.setColor(currentCommonColor);
		}
		
		c.setEraserMode(currentEraserMode);
		
		return c;
	}
	
	public static DrawTool newSquare() {
		
        Square tool = new Square();

		observedInstances.add(tool);
		
		if (currentCommonSize != -1) {
			tool.setSize(currentCommonSize);
		}
		if (currentCommonColor != 0) {
			tool.setColor(currentCommonColor);
		}
		
		tool.setEraserMode(currentEraserMode);
		
        return tool;
	}

	
	public static DrawTool newImageBrush(Bitmap bitmap) {
		if (bitmap == null) {
			throw new IllegalArgumentException();
		}
		
		ImageBrush brush = new ImageBrush(bitmap);
		
		observedInstances.add(brush);
		
		if (currentCommonSize != -1) {
			brush.setSize(currentCommonSize);
		}
		if (currentCommonColor != 0) {
			brush.setColor(currentCommonColor);
		}
		
		brush.setEraserMode(currentEraserMode);
		
		return brush;
	}
	
	public static DrawTool newImageStamp(Bitmap bitmap) {
		
		if (bitmap == null) {
			throw new IllegalArgumentException();
		}
		
		// Returns the one shared stamp reloaded with this bitmap, so stamps handed out earlier
		// change too.
		ImageStamp s = ImageStamp.getInstance(bitmap);
		
		observedInstances.add(s);
		
		if (currentCommonSize != -1) {
			s.setSize(currentCommonSize);
		}
		if (currentCommonColor != 0) {
			s.setColor(currentCommonColor);
		}
		
		s.setEraserMode(currentEraserMode);
		
		return s;
	}
	
	public static DrawTool newImageClip(Bitmap bitmap, Bitmap thumb) {
		
		if (bitmap == null) {
			throw new IllegalArgumentException();
		}
		
		// Also a shared instance; unlike the other image factories, no color is applied.
		FormCrop s = FormCrop.getInstance(bitmap, thumb);
		
		observedInstances.add(s);
		
		if (currentCommonSize != -1) {
			s.setSize(currentCommonSize);
		}
		
		s.setEraserMode(currentEraserMode);
		
		return s;
	}
}
