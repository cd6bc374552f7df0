/*
 * Shows a preview of the drawing tool currently held by the activity's canvasView. update posts
 * invalidate to the main looper, so it can be called from any thread. onDraw asks that tool to
 * draw its preview and redraws again whenever drawPreviewImage returns true. The context passed in
 * must be an Activity whose layout contains canvasView.
 */
package jp.co.velbemex.android.scrapbook.drawing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

import jp.co.velbemex.android.scrapbook.R;
import jp.co.velbemex.android.scrapbook.drawing.canvas.CanvasView;
import jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool.DrawTool;
import jp.co.alnevo.debug.Dbg;

public class CurrentDrawToolDisplayView extends View{
	private WeakReference<Activity> mActivity;

	/**
	 * The view is built on the application context, while the activity is kept weakly so that
	 * canvasView can be looked up.
	 */
	public CurrentDrawToolDisplayView(Context context) {
		super(context.getApplicationContext());
		mActivity = new WeakReference<Activity>((Activity) context);
	}

	public CurrentDrawToolDisplayView(Context context, AttributeSet attrs) {
		super(context.getApplicationContext(), attrs);
		mActivity = new WeakReference<Activity>((Activity) context);
	}

	public void update(){
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override public void run() {
				invalidate();
			}
		});
	}
	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		DrawTool currentDrawTool = ((CanvasView)mActivity.get().findViewById(R.id.canvasView)).getDrawTool();
		Dbg.trace();
		if( currentDrawTool != null ){
			Dbg.trace();
			// A true return schedules another frame, so the preview keeps redrawing until
			// drawPreviewImage returns false.
			if(currentDrawTool.drawPreviewImage(canvas))invalidate();
		}

	}

}
