/*
 * Tests the book list screen the way a user reaches it: each test starts the app through Launcher,
 * taps buttons or dialog buttons, runs the main looper, and then checks the toast, the stored
 * preferences or the intent the list recorded. The named helper is also used by PhotobookTest as
 * its starting point, so it has to leave the list with no dialog showing. Intents are read with
 * getNextStartedActivity, which removes each one as it is read, so every check sees only the
 * request made by the click just before it.
 */
package jp.co.velbemex.android.scrapbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListDiarybookActivityTest {

    /**
     * Presses a button on a dialog that is already showing, then runs the main looper so that any
     * work the click posted is done before the caller checks anything.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Launcher.idle();
    }

    /**
     * Fills in both fields and presses OK on the same dialog object, so a test can press again on
     * it after the dialog has refused the input.
     */
    private static void nameDialog(Dialog dialog, String name, String mail) {
        ((EditText) dialog.findViewById(R.id.nameEditText)).setText(name);
        ((EditText) dialog.findViewById(R.id.mailEditText)).setText(mail);
        dialog.findViewById(R.id.btn_ok).performClick();
        Launcher.idle();
    }

    /** The list as a user who has given a name sees it. */
    static ListDiarybookActivity named() throws Exception {
        ListDiarybookActivity list = Launcher.toBookList();
        // The list asks for a name only when none is stored, so the name dialog is the latest
        // dialog only in that case.
        if (((CoDiaryApplication) list.getApplication()).getStringPreference("PrefKey_UserName", null) == null) {
            nameDialog(ShadowDialog.getLatestDialog(), "Alice", "");
        }
        // Once a name is given, another dialog can follow, such as the sample-book offer checked
        // below. Dismissing it leaves callers with the bare list.
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        return list;
    }

    @Test
    public void nameDialogRefusesEmptyNameAndBadMailThenOffersABook() throws Exception {
        ListDiarybookActivity list = Launcher.toBookList();
        CoDiaryApplication app = (CoDiaryApplication) list.getApplication();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Refused input shows a toast, keeps the dialog open and stores nothing. The null name
        // below shows that neither refusal saved anything.
        nameDialog(dialog, "", "");
        assertEquals(list.getString(R.string.sDialog_set_name_error_inputName), ShadowToast.getTextOfLatestToast());
        nameDialog(dialog, "Alice", "not a mail");
        assertEquals(list.getString(R.string.sErrorInvalidMailaddr), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(app.getStringPreference("PrefKey_UserName", null));

        nameDialog(dialog, "Alice", "alice@example.com");
        assertFalse(dialog.isShowing());
        assertEquals("Alice", app.getStringPreference("PrefKey_UserName", null));
        assertEquals("alice@example.com", app.getStringPreference("PrefKey_UserMailaddr", null));

        // Once the name is accepted, the latest dialog is the offer of a book, and its positive
        // button asks for the book editor.
        AlertDialog onlySample = (AlertDialog) ShadowDialog.getLatestDialog();
        click(onlySample, DialogInterface.BUTTON_POSITIVE);
        assertEquals(EditDiarybookActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowButtonsReachTheirScreens() throws Exception {
        ListDiarybookActivity list = named();
        // Child 0 is the first row laid out, which named() guarantees has a book.
        View row = list.getListView().getChildAt(0);

        row.performClick();
        Launcher.idle();
        assertEquals(ViewDiarypageActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        row.findViewById(R.id.button_setting).performClick();
        Launcher.idle();
        assertEquals(EditDiarybookActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        row.findViewById(R.id.button_newpage).performClick();
        Launcher.idle();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.context_list) != null);
        ShadowDialog.getLatestDialog().dismiss();

        // Nothing registers a photobook app here, unlike PhotobookTest.withApp, so the confirm
        // dialog's positive button leads to a view of the download address.
        row.findViewById(R.id.button_photobook).performClick();
        Launcher.idle();
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent download = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(list.getString(R.string.tolot_down_url), download.getDataString());
    }

    @Test
    public void helpOpensTheHelpPage() throws Exception {
        ListDiarybookActivity list = named();
        list.findViewById(R.id.idBooklistHelpButton).performClick();
        Launcher.idle();
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent help = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(list.getString(R.string.sUrlHelpPage), help.getDataString());
    }

    @Test
    public void backShowsByeWhoseExitClosesTheListAndCancelKeepsIt() throws Exception {
        ListDiarybookActivity list = named();
        // Cancel runs first so that the list is still alive for the second pass. Both passes press
        // back on the same list and build the bye screen by hand from the intent it recorded.
        for (int button : new int[] { R.id.btn_cancel, R.id.btn_exit }) {
            list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            Intent intent = shadowOf(list).getNextStartedActivity();
            ActivityController<ByeActivity> controller = Robolectric.buildActivity(ByeActivity.class, intent).setup();
            Activity bye = controller.get();
            LinearLayout ad = (LinearLayout) bye.findViewById(R.id.adView);
            assertTrue(ad.getChildAt(0) instanceof AdView);

            bye.findViewById(button).performClick();
            // Either button finishes the bye screen. Only its result code and data, passed back
            // through receiveResult, decide whether the list finishes too.
            assertTrue(bye.isFinishing());
            controller.pause().stop().destroy();
            shadowOf(list).receiveResult(intent, shadowOf(bye).getResultCode(), shadowOf(bye).getResultIntent());
            assertEquals(button == R.id.btn_exit, list.isFinishing());
        }
    }
}
