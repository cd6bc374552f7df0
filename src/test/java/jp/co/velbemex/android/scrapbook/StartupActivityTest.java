package jp.co.velbemex.android.scrapbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    @Test
    public void agreeingOpensTheBookListWithTheSampleBook() throws Exception {
        Activity startup = Launcher.launch();
        assertTrue(startup instanceof StartupActivity);
        AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());

        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        assertTrue(((CoDiaryApplication) startup.getApplication()).getBooleanPreference("PrefKey_Agreed", false));
        assertTrue(Launcher.runUntil(() -> shadowOf(startup).peekNextStartedActivity() != null, 20000));

        Activity list = Launcher.follow(startup);
        assertTrue(list instanceof ListDiarybookActivity);
        ListView books = ((ListDiarybookActivity) list).getListView();
        assertEquals(1, books.getAdapter().getCount());
        android.view.View row = books.getAdapter().getView(0, null, books);
        assertEquals("Sample book", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.cover)).getDrawable());
    }
}
