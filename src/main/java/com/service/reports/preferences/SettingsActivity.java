/*
 * Hosts the settings list in a toolbar screen and routes everything its three sections need
 * through one fragment instance. onCreate reuses the fragment the FragmentManager restored, or
 * adds a new one, so the field is set before any result arrives. Activity results are passed to
 * the fragment, which hands each of them to all three sections. A permission result goes to a
 * single section, chosen by request code. Saved state belongs to the reports section only, and the
 * fragment closes all sections when it is destroyed.
 */
package com.service.reports.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.CommonUtils;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.reports.R;

/**
 * The settings screen (CommonUtils.openSettings/openHelp/openRemindSettings): a toolbar over one
 * preference list whose sections are GeneralPreference, ReportsPreference and ImportPreference.
 * Pickers and permission requests started on the activity (contacts, groups search) are handed to
 * the sections like the fragment's own results.
 */
public class SettingsActivity extends AppCompatActivity {
    private SettingsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.setupToolbar(this, R.layout.com_activity_toolbar_fab, R.string.action_settings, true);
        // The layout carries a floating button that this screen does not use, so it is hidden.
        findViewById(R.id.fab).setVisibility(View.GONE);
        // After a configuration change the FragmentManager has already put the fragment back in
        // the container. Looking it up first keeps a single instance and keeps the field pointing
        // at the live one.
        fragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.container);
        if (fragment == null) {
            fragment = new SettingsFragment();
            getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's home item is handled here, and it simply closes the screen.
        if (item.getItemId() != android.R.id.home) return super.onOptionsItemSelected(item);
        finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of pickers started with the activity itself reach only the activity, so they are
        // forwarded by hand to the fragment and from there to every section.
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    /** Each section asks its own codes: the reminder, the import, the rest the send options. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every code other than REQUEST_NOTIFY and REQUEST_CONTACTS falls to the reports section,
        // so a permission request added to another section must also be added to this choice.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        (requestCode == CommonUtils.REQUEST_NOTIFY ? fragment.general : requestCode == ImportPreferenceBase.REQUEST_CONTACTS ? fragment.imports : fragment.reports)
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Holds the three sections; they are rebuilt in every onCreate and live as long as the
     * fragment.
     */
    public static class SettingsFragment extends PreferenceFragment {
        GeneralPreference general;
        ReportsPreference reports;
        ImportPreference imports;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preference tree is inflated before the sections are created, so it already
            // exists when their constructors run.
            addPreferencesFromResource(R.xml.settings);
            general = new GeneralPreference(this);
            reports = new ReportsPreference(this);
            imports = new ImportPreference(this);
            // Only the reports section keeps state across recreation; it is restored right after
            // the section is rebuilt, matching onSaveInstanceState below.
            if (savedInstanceState != null) reports.onRestoreInstanceState(savedInstanceState);
        }

        /** Scrolls to the preference named by EXTRA_SETTINGS_KEY (the reminder, from openRemindSettings). */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            String key = getActivity().getIntent().getStringExtra(CommonUtils.EXTRA_SETTINGS_KEY);
            // With no key, or with a key that names no preference, target stays null and the loop
            // below does not run.
            Preference target = key == null ? null : findPreference(key);
            // The root adapter lists rows in the order the ListView shows them, categories
            // included, so the matching adapter position is the list position to select.
            ListAdapter rows = getPreferenceScreen().getRootAdapter();
            for (int i = 0; target != null && i < rows.getCount(); i++)
                if (rows.getItem(i) == target) ((ListView) getView().findViewById(android.R.id.list)).setSelection(i);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Every section receives each result, whatever its request code.
            general.onActivityResult(requestCode, resultCode, data);
            reports.onActivityResult(requestCode, resultCode, data);
            imports.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            reports.onSaveInstanceState(outState);
        }

        @Override
        public void onDestroy() {
            // The sections are closed before super.onDestroy, while the fragment is still
            // attached.
            general.close();
            reports.close();
            imports.close();
            super.onDestroy();
        }
    }
}
