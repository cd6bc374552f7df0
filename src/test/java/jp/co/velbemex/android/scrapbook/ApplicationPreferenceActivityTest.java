/*
 * Drives the preference screen that is opened from the book list. open() clicks the list's
 * preference button and takes the activity it started. find() looks a preference up by its key
 * string resource. edit() sets an EditTextPreference's text as the dialog's OK would, and tap()
 * clicks the preference's row in the screen's list. edit() and tap() end with Launcher.idle(), so
 * posted work such as toasts, saved values and summaries is finished before the assertions.
 */
package jp.co.velbemex.android.scrapbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApplicationPreferenceActivityTest {

    private ListDiarybookActivity list;
    private ApplicationPreferenceActivity prefs;

    private void open() throws Exception {
        list = ListDiarybookActivityTest.named();
        list.findViewById(R.id.idBooklistPreferenceButton).performClick();
        // follow() returns the activity that the click started; the cast fails if the button
        // started anything other than the preference screen.
        prefs = (ApplicationPreferenceActivity) Launcher.follow(list);
    }

    private Preference find(int key) {
        // Keys are string resources, so the id is resolved to its text before the lookup.
        return prefs.getPreferenceScreen().findPreference(prefs.getString(key));
    }

    /** What the preference's edit dialog does on OK. */
    private void edit(int key, String text) {
        ((EditTextPreference) find(key)).setText(text);
        Launcher.idle();
    }

    private void tap(int key) {
        ListView view = prefs.getListView();
        ListAdapter adapter = view.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity, because the adapter hands out the screen's own
            // Preference objects.
            if (adapter.getItem(i) == find(key)) {
                view.performItemClick(adapter.getView(i, null, view), i, i);
            }
        }
        Launcher.idle();
    }

    @Test
    public void nameAndMailAreKeptOrPutBackWithTheirWarning() throws Exception {
        open();
        CoDiaryApplication app = (CoDiaryApplication) prefs.getApplication();

        edit(R.string.sPreferenceKeyUserName, "Bob");
        assertEquals("Bob", app.getStringPreference("PrefKey_UserName", null));
        // An empty name is refused: the stored value keeps the previous name, a warning toast
        // appears, and the summary still shows the kept name.
        edit(R.string.sPreferenceKeyUserName, "");
        assertEquals("Bob", app.getStringPreference("PrefKey_UserName", null));
        assertEquals(prefs.getString(R.string.sPreferenceWarningName), ShadowToast.getTextOfLatestToast());
        assertEquals("Bob", find(R.string.sPreferenceKeyUserName).getSummary());

        edit(R.string.sPreferenceKeyUserMailaddr, "bob@example.com");
        // An address without an at sign is refused in the same way, and the last valid address is
        // kept.
        edit(R.string.sPreferenceKeyUserMailaddr, "bob at example");
        assertEquals("bob@example.com", app.getStringPreference("PrefKey_UserMailaddr", null));
        assertEquals(prefs.getString(R.string.sPreferenceWarningMail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newPageModeIsWhatTheListsRowThenUses() throws Exception {
        open();
        ((ListPreference) find(R.string.sPreferenceKeyNewpage)).setValue("easy");
        Launcher.idle();

        // The list is the one opened before the change, so the new mode has to reach its existing
        // first row.
        list.getListView().getChildAt(0).findViewById(R.id.button_newpage).performClick();
        Launcher.idle();
        Intent editor = shadowOf(list).getNextStartedActivity();
        assertEquals(EditDiarypageActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getBooleanExtra("key_templatemode", false));
    }

    @Test
    public void aboutAndLicenceOpenTheirDialogs() throws Exception {
        open();
        tap(R.string.sPreferenceKeyAbout);
        // The about dialog is recognised by its privacy-policy view. It is dismissed so that the
        // next getLatestDialog() returns the licence dialog.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.privacy_policy) != null);
        ShadowDialog.getLatestDialog().dismiss();

        tap(R.string.sPreferenceKeyLicense);
        AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(prefs.getString(R.string.sPreferenceDialogLicense), shadowOf(licence).getMessage().toString());
    }
}
