/*
 * Builds a colour dialog entirely in code: a swatch strip above three 0–255 sliders for red, green
 * and blue, and an OK button. The constructor only stores the listener and an opaque starting
 * colour, and onCreate splits that colour into the sliders' starting positions. Each slider change
 * rebuilds mColor from all three positions and repaints the swatch. OK passes the current mColor
 * to the listener and dismisses the dialog.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Mixes a colour from red, green and blue sliders over a swatch; OK hands it to the listener.
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private final OnColorChangedListener mListener;
    private final SeekBar[] mSliders = new SeekBar[3];
    private View mSwatch;
    private int mColor;

    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);
        mListener = listener;
        // Forcing the top byte makes the colour opaque even when the caller passes zero alpha; for
        // example 0x00336699 becomes 0xFF336699, which the sliders later show as red 0x33, green
        // 0x66 and blue 0x99.
        mColor = initialColor | 0xFF000000;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sMakeColor);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        mSwatch = new View(getContext());
        mSwatch.setBackgroundColor(mColor);
        // The swatch takes the full width and a fixed height of 96 pixels.
        layout.addView(mSwatch, LinearLayout.LayoutParams.MATCH_PARENT, 96);
        // The index order here matches mSliders (0 red, 1 green, 2 blue), and onProgressChanged
        // reads the sliders in that same order.
        int[] values = { Color.red(mColor), Color.green(mColor), Color.blue(mColor) };
        for (int i = 0; i < mSliders.length; i++) {
            mSliders[i] = new SeekBar(getContext());
            mSliders[i].setMax(255);
            // Progress is set before this dialog becomes the listener, so onProgressChanged does
            // not run while the later slots of mSliders are still null.
            mSliders[i].setProgress(values[i]);
            mSliders[i].setOnSeekBarChangeListener(this);
            layout.addView(mSliders[i]);
        }
        Button ok = new Button(getContext());
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This is the last slider mix, or the opaque initial colour if no slider moved.
                mListener.colorChanged(mColor);
                dismiss();
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // All three sliders are read, not only the one that moved. Color.rgb sets full alpha, so
        // the colour stays opaque.
        mColor = Color.rgb(mSliders[0].getProgress(), mSliders[1].getProgress(), mSliders[2].getProgress());
        mSwatch.setBackgroundColor(mColor);
    }

    /**
     * Nothing happens at the start or end of a drag, because the colour follows every progress
     * change.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
