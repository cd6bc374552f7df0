/*
 * Spinner subclass whose constructors only pass through to Spinner, adding a public cancel that
 * calls the protected detach callback on demand.
 */
package jp.co.alnevo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SpinnerCancelable extends Spinner {

	public SpinnerCancelable(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
	}

	public SpinnerCancelable(Context context, AttributeSet attrs) {
	    super(context,attrs);			
	}

	public SpinnerCancelable(Context context) {
        super(context);			
	}

	/**
	 * Runs the detach callback while the view may still be attached.
	 */
	public void cancel() {
		onDetachedFromWindow();
	}
}
