/*
 * Drawing screens implement returnActivity with whether the work was saved.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;

public abstract class SkeletalDrawingActivity extends Activity {

	public abstract void returnActivity(boolean saved);

}
