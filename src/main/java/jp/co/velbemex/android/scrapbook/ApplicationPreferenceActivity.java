/*
 * Settings screen inflated from the application_preference XML. On resume it starts listening for
 * preference changes and takes a Memento snapshot of the user name and mail address. Each change
 * is then checked: an empty name or a malformed non-empty address is written back from the
 * snapshot. A new snapshot is then taken and the screen is rebuilt with fresh summaries. Clicking
 * About or License opens a dialog, and the About dialog shows a privacy policy link only under one
 * package name.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ApplicationPreferenceActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, Constants {

    /**
     * Ids passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_ABOUT = 1;
    private static final int DIALOG_LICENSE = 2;

    private Preference mAbout;
    private Preference mLicense;

    private TextView tvPrivacyPolicy;

    /**
     * Last accepted name and address; created in onResume, the same place the change listener is
     * registered, so it exists whenever onSharedPreferenceChanged runs.
     */
    private Memento mMemento;

    /**
     * Tells setSummary whether to show a preference's text or its selected list entry.
     */
    private enum ViewType {
        EDIT_TEXT,
        LIST,
    }

    /**
     * Starts whatever settings activity class the application object returns, so the application
     * must be a CoDiaryApplication.
     */
    public static void startNewActivity(Context context, Application app) {
        Intent intent = new Intent(context, ((CoDiaryApplication)app).getApplicationPreferenceActivity());
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Listening only between onResume and onPause means changes made while paused get none of
        // the checks below.
        prefs.registerOnSharedPreferenceChangeListener(this);
        // A fresh snapshot here makes any revert go back to the value shown when the screen
        // appeared.
        mMemento = new Memento();
        mMemento.save();
        updateSummary();
    }

    @Override
    protected void onPause() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preference, String key) {
        // サウンドの変更とDLの変更では処理しない
        if (key.equals(getString(R.string.sPreferenceKeySound))
                || key.equals("pref_init_download")) {
            // Returning early also skips the snapshot and the rebuild, so these two keys never
            // redraw the screen.
            return;
        }
        // Summaryを変更する。
        final String newValue = preference.getString(key, "");
        if (key.equals(getString(R.string.sPreferenceKeyUserName))) {

            if ("".equals(newValue)) {

                // Restores the name from the last snapshot, and the toast tells the user why the
                // entry was undone.
                mMemento.revertUserNameDefault();
                Toast.makeText(this, R.string.sPreferenceWarningName, Toast.LENGTH_LONG).show();
            }
        } else if (key.equals(getString(R.string.sPreferenceKeyUserMailaddr))) {

            // An empty address is accepted; only a non-empty one must pass Utils.checkMailAddr, so
            // for example "abc" failing the check restores the previous address.
            if (!newValue.equals("")) {

                if (!Utils.checkMailAddr(newValue)) {
                    mMemento.revertMailAddr();
                    Toast.makeText(this, R.string.sPreferenceWarningMail, Toast.LENGTH_LONG).show();
                }
            }
        }

        // Snapshotting after the checks makes the next revert return to this accepted state, and
        // refresh rebuilds the views so a reverted value shows in its field.
        mMemento.save();
        refresh();
        updateSummary();
    }

    /**
     * Clears and re-inflates the whole hierarchy, so the About and License preferences are looked
     * up and wired again; their keys must exist in the XML or findPreference returns null.
     */
    private void refresh() {
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null) {
            screen.removeAll();
        }
        addPreferencesFromResource(R.xml.application_preference);

        screen = getPreferenceScreen();
        String key = getString(R.string.sPreferenceKeyAbout);
        mAbout = screen.findPreference(key);
        mAbout.setOnPreferenceClickListener(this);

        key = getString(R.string.sPreferenceKeyLicense);
        mLicense = screen.findPreference(key);
        mLicense.setOnPreferenceClickListener(this);

        initRedownload(screen);
    }

    /**
     * Hook for subclasses to add to each freshly built screen; here it does nothing.
     */
    protected void initRedownload(PreferenceScreen screen) {
        // no action.
    }

    private void updateSummary() {
        setSummary(getString(R.string.sPreferenceKeyUserName), ViewType.EDIT_TEXT);
        setSummary(getString(R.string.sPreferenceKeyUserMailaddr), ViewType.EDIT_TEXT);
        setSummary(getString(R.string.sPreferenceKeyNewpage), ViewType.LIST);

    }

    /**
     * Edit-text entries show their stored text and list entries show the label of the selected
     * value rather than the raw value; each cast assumes the key belongs to a preference of that
     * type.
     */
    private void setSummary(String key, ViewType type) {
        switch (type) {
            case EDIT_TEXT:
                EditTextPreference ep = (EditTextPreference) getPreferenceScreen().findPreference(
                        key);
                ep.setSummary(ep.getText());
                break;
            case LIST:
                ListPreference lp = (ListPreference) getPreferenceScreen().findPreference(key);
                lp.setSummary(lp.getEntry());
                break;
            default:
                // nothing to do.
                break;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        final String key = pref.getKey();
        if (key.equals(mAbout.getKey())) {
            showDialog(DIALOG_ABOUT);
        } else if (key.equals(mLicense.getKey())) {
            showDialog(DIALOG_LICENSE);
        }
        // Returning false leaves the click unconsumed, so the framework's default handling still
        // runs.
        return false;
    }

    /**
     * The link is wired only when the package name equals one fixed value and is hidden otherwise;
     * opening it also closes this settings screen.
     */
    private void setPrivacyPolicyLink() {
        if (!getPackageName().equals("jp.co.velbemex.android.ausmart.scrapbook")) {
            tvPrivacyPolicy.setVisibility(View.GONE);
        } else {
            tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(getString(R.string.privacy_policy_link));
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                    finish();
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        AlertDialog.Builder dlg = null;
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch (id) {
            case DIALOG_ABOUT:
                View view = factory.inflate(R.layout.dialog_about, null);
                dlg = new AlertDialog.Builder(this).setView(view)
                        .setPositiveButton(android.R.string.ok, null);
                // The layout may lack the privacy policy view, in which case link setup is
                // skipped.
                tvPrivacyPolicy = (TextView) view.findViewById(R.id.privacy_policy);
                if (tvPrivacyPolicy != null) {
                    setPrivacyPolicyLink();
                }
                break;
            case DIALOG_LICENSE:
                dlg = new AlertDialog.Builder(this).setMessage(
                        R.string.sPreferenceDialogLicense).setPositiveButton(android.R.string.ok,
                        null);
                break;
        }

        // Unknown ids fall back to the default implementation.
        return dlg != null ? dlg.create() : super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps the name and address as last saved so an invalid edit can be undone; it is an inner
     * class because it reads resources and preferences through the enclosing activity.
     */
    private class Memento {
        private String userNameDefault;
        /**
         * Keys are resolved once, when the Memento is created.
         */
        private String keyUserNameDefault = getString(R.string.sPreferenceKeyUserName);
        private String userMailAddr;
        private String keyUserMailAddr = getString(R.string.sPreferenceKeyUserMailaddr);

        public Memento() {
        }

        public void save() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ApplicationPreferenceActivity.this);

            // A key never set is recorded as null, and putting null back through the editor
            // removes the key.
            userNameDefault = pref.getString(keyUserNameDefault, null);

            userMailAddr = pref.getString(keyUserMailAddr, null);
        }

        private void revertHelper(String key, String value) {
            SharedPreferences.Editor editor;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ApplicationPreferenceActivity.this);
            editor = pref.edit();
            editor.putString(key, value);
            // commit writes at once and notifies registered listeners, so
            // onSharedPreferenceChanged runs again for the reverted key.
            editor.commit();
        }

        public void revertUserNameDefault() {
            revertHelper(keyUserNameDefault, userNameDefault);
        }

        public void revertMailAddr() {
            revertHelper(keyUserMailAddr, userMailAddr);
        }

        public void revertAll() {
            revertUserNameDefault();
            revertMailAddr();
        }
    }
}
