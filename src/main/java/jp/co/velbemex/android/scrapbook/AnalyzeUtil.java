/*
 * Sends analytics hits through the tracker owned by the application object, which must be a
 * CoDiaryApplication or the cast fails. reportActivityStart names the screen after the activity
 * and sends a screen view. sendEventClickActionTracker sends an event whose action is always
 * "Click", with the category and label the caller passes, usually the constants below.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyzeUtil {

    public static final String EVENT_CATEGORY_TEXTMEMO = "TextMemo";
    public static final String EVENT_CATEGORY_HANDWRTE = "HandWriteMemo";
    public static final String EVENT_CATEGORY_VOICEMEMO = "VoiceMemo";
    public static final String EVENT_CATEGORY_PHOTOMEMO = "PhotoMemo";
    public static final String EVENT_CATEGORY_SETTING = "Setting";
    public static final String EVENT_CATEGORY_TODO = "TODO";

    public static final String EVENT_LABEL_VIEW = "View";
    public static final String EVENT_LABEL_NEW = "New";

    private static final String TAG = "AnalyzeUtil";

    public static void reportActivityStart(Activity act) {
        Application application = act.getApplication();
        CoDiaryApplication coDiaryApplication = (CoDiaryApplication)application;
        Tracker t = coDiaryApplication.getTracker();
        // The name is stored on the shared tracker, so it also applies to hits sent later until
        // another screen name is set.
        t.setScreenName(getScreenName(act));
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    public static final void sendEventClickActionTracker(Activity act, String category, String label) {
        Application application = act.getApplication();
        CoDiaryApplication coDiaryApplication = (CoDiaryApplication)application;
        Tracker t = coDiaryApplication.getTracker();
        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction("Click")
                .setLabel(label)
                .build());
    }

    /**
     * Matches the activity's simple class name against three known activities; any other activity,
     * including a subclass with a different name, gets an empty screen name.
     */
    private static String getScreenName(Activity act) {

        String screenName = "";
        final String activityName = act.getClass().getSimpleName();

        if (ListDiarybookActivity.class.getSimpleName().equals(activityName)) {
            screenName = "ListDiarybookActivity";
        } else if (EditDiarybookActivity.class.getSimpleName().equals(activityName)) {
            screenName = "EditDiarybookActivity";
        } else if (ViewDiarypageActivity.class.getSimpleName().equals(activityName)) {
            screenName = "ViewDiarypageActivity";
        }

        return screenName;
    }
}
