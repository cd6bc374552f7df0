/*
 * Links a seek bar in the activity's layout to the size of the canvas's current draw tool, and
 * shows or hides the panel holding the bar with fade animations. Bar positions 0..24 map to sizes
 * 2..26 by adding MIN_VALUE. Each change sets the size on the tool, passes it to
 * DrawTools.updateToolSize and refreshes the brush preview, and lifting the finger hides the
 * panel. The activity must already contain the seek bar, the panel and the canvas view when this
 * is constructed.
 */
package jp.co.velbemex.android.scrapbook.drawing;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;

import java.lang.ref.WeakReference;

import jp.co.velbemex.android.scrapbook.R;
import jp.co.velbemex.android.scrapbook.drawing.canvas.CanvasView;
import jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool.DrawTool;
import jp.co.velbemex.android.scrapbook.drawing.canvas.drawtool.DrawTools;

public class WeightSetter {

    public static final int MAX_VALUE = 26;
    private final int MIN_VALUE = 2;
    /**
     * Tracks only the show and dismiss calls made here, not the view's real visibility.
     */
    private boolean isShowing;
    private SeekBar mSeekBar;
    private WeakReference<Activity> mActivityReference;

    public WeightSetter(Context context) {
        super();
        // The context must be an Activity, or the cast throws.
        mActivityReference = new WeakReference<>((Activity) context);
        initialize();
    }

    private void initialize() {
        final Activity activity = mActivityReference.get();
        mSeekBar = (SeekBar) activity.findViewById(R.id.menuWeightSeekBar);
        setupSeekBar();
    }

    public void show() {
        // Re-reads the tool's size so that the bar reflects any tool or size change made while
        // hidden.
        setProgress();
        Animation fadeInAnim = AnimationUtils.loadAnimation(mActivityReference.get(),
                R.anim.fade_in_2);
        View weightSettingView = mActivityReference.get().findViewById(R.id.weight_setting_view);
        weightSettingView.setVisibility(View.VISIBLE);
        weightSettingView.startAnimation(fadeInAnim);
        isShowing = true;
    }

    public void dismiss() {
        Animation fadeInAnim = AnimationUtils.loadAnimation(mActivityReference.get(),
                R.anim.fade_out_2);
        View weightSettingView = mActivityReference.get().findViewById(R.id.weight_setting_view);
        // The fade-out is started and the view is then set to GONE in the same call.
        weightSettingView.startAnimation(fadeInAnim);
        weightSettingView.setVisibility(View.GONE);
        isShowing = false;
    }

    public boolean isShowing() {
        return isShowing;
    }


    private void setupSeekBar() {
        setProgress();
        mSeekBar.setOnSeekBarChangeListener(seekBarListener);
    }

    private void setProgress() {
        DrawTool drawTool = getDrawTool();
        // Example: a tool size of 10 gives progress 8 on a bar whose max is 24. SeekBar clamps
        // anything outside 0..24.
        int progress = drawTool.getSize() - MIN_VALUE;
        mSeekBar.setMax(MAX_VALUE - MIN_VALUE);
        mSeekBar.setProgress(progress);
    }

    private DrawTool getDrawTool() {
        CanvasView canvasView = (CanvasView) mActivityReference.get().findViewById(R.id.canvasView);
        DrawTool drawTool = canvasView.getDrawTool();
        return drawTool;
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            // Releasing the thumb commits nothing more, because every move was already applied in
            // onProgressChanged; it only hides the panel.
            dismiss();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Also fires when setProgress in show() changes the position, with fromUser false, so
            // the size shown on the bar is written back to the tool.
            int updateValue = getActualValue(progress);
            DrawTool drawTool = getDrawTool();
            drawTool.setSize(updateValue);
            DrawTools.updateToolSize(updateValue);
            CurrentDrawToolDisplayView brushPreview = (CurrentDrawToolDisplayView) mActivityReference.get().findViewById(R.id.drawingCurrentDrawToolDisplayView);
            brushPreview.update();
        }

        private int getActualValue(int progress) {
            return progress + MIN_VALUE;
        }
    };
}
