/*
 * Holds one banner ad view shared by the whole app. prepareAdView builds it and starts loading a
 * medium-rectangle ad, and getAdView hands out that same view made visible, so prepareAdView must
 * run first.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdManager {

    private static AdView adView;

    static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";

    public static void prepareAdView(Activity ctx) {

        adView = new AdView(ctx);
        adView.setAdUnitId(MY_AD_UNIT_ID);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    public static AdView getAdView() {

        adView.setVisibility(View.VISIBLE);
        return adView;
    }
}
