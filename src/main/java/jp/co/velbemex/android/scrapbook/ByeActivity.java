/*
 * Exit confirmation screen: its exit and cancel buttons finish it with RESULT_EXIT or
 * RESULT_CANCEL for the calling activity to act on. While visible it shows the shared ad view from
 * AdManager, attaching it on resume and detaching it on pause.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

public class ByeActivity extends Activity implements View.OnClickListener {

    private static final int REQUEST_CODE = 999;
    public static final int RESULT_EXIT = 1;
    public static final int RESULT_CANCEL = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bye);
        Button b1 = (Button) findViewById(R.id.btn_cancel);
        Button b2 = (Button) findViewById(R.id.btn_exit);

        b1.setOnClickListener(this);
        b2.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_exit:
            Intent data = new Intent();
            setResult(RESULT_EXIT, data);
            finish();
            break;
        case R.id.btn_cancel:
            data = new Intent();
            setResult(RESULT_CANCEL, data);
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdView ad = AdManager.getAdView();
        LinearLayout layout = (LinearLayout) findViewById(R.id.adView);
        // A view can have only one parent, so old children are cleared before the shared ad view
        // is added.
        layout.removeAllViews();
        layout.addView(ad);
        layout.setGravity(Gravity.CENTER);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LinearLayout layout = (LinearLayout) findViewById(R.id.adView);
        // Detaching on pause frees the shared ad view so it can be added again on the next resume
        // or by another screen.
        layout.removeAllViews();
    }
}
