/*
 * Holds a settings section's host: exactly one of activity or fragment is non-null, and every host
 * call is sent to whichever one is set. The section also writes the default SharedPreferences,
 * telling the backup service after each change. It also keeps and releases persisted document
 * grants. The empty lifecycle hooks at the end are what the host calls, and subclasses override
 * the ones they need.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import java.io.File;

import documents.ActivityResultFileSaver;
import files.FileUtils.StoredFile;

/**
 * One settings section over a PreferenceActivity or a PreferenceFragment host. The host forwards
 * activity results, permission results, state saving and close to it.
 */
public abstract class PreferenceBase {
    /**
     * Both come from the host; with a fragment they are its activity, so the fragment must already
     * be attached when the section is built.
     */
    public final Context mContext;
    public final Activity mActivity;
    /**
     * Exactly one of these two is set, by whichever constructor ran; findPreference and
     * startActivityForResult pick the fragment when present.
     */
    private final PreferenceActivity activity;
    private final PreferenceFragment fragment;

    public PreferenceBase(PreferenceActivity activity) {
        this.activity = activity;
        this.fragment = null;
        mActivity = activity;
        mContext = activity;
    }

    public PreferenceBase(PreferenceFragment fragment) {
        this.activity = null;
        this.fragment = fragment;
        mActivity = fragment.getActivity();
        mContext = mActivity;
    }

    /** The app's folder for templates copied from the assets (no permission needed). */
    public static StoredFile GetFolderAsset(Context c) {
        // getExternalFilesDir returns null when shared storage is unavailable; the internal files
        // directory is used then.
        File dir = c.getExternalFilesDir(null);
        return new StoredFile(new File(dir != null ? dir : c.getFilesDir(), "templates"));
    }

    @SuppressWarnings("deprecation")
    public Preference findPreference(CharSequence key) {
        return fragment != null ? fragment.findPreference(key) : activity.findPreference(key);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        // Starting from the fragment sends the result to the fragment's onActivityResult, which
        // must forward it here.
        if (fragment != null) fragment.startActivityForResult(intent, requestCode);
        else activity.startActivityForResult(intent, requestCode);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public void backupManagerDataChanged() {
        // dataChanged only asks the backup service to schedule a backup; it does not back up at
        // once.
        new BackupManager(mContext).dataChanged();
    }

    /** Accepts the change and tells the backup service. */
    public Preference.OnPreferenceChangeListener getPrefBackupChangeListener() {
        return (preference, value) -> {
            backupManagerDataChanged();
            return true;
        };
    }

    public void saveSettings(String key, int value) {
        // apply() writes in the background, and the backup request follows right after.
        prefs().edit().putInt(key, value).apply();
        backupManagerDataChanged();
    }

    public void saveSettings(String key, String value) {
        prefs().edit().putString(key, value).apply();
        backupManagerDataChanged();
    }

    /** Keeps a folder picked with ACTION_OPEN_DOCUMENT_TREE: read/write grant, URI and name. */
    public void saveSettingsFolderWrite(Intent data, String uriKey, String nameKey) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) return;
        try {
            // The grant is asked to persist so the folder stays usable after restart; an intent
            // without persistable flags throws and is ignored.
            mContext.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            // not persistable: usable while the grant lasts
        }
        // A tree URI is turned into its root document's URI so that displayName gets the folder's
        // name; the saved URI is still the tree one.
        Uri folder = DocumentsContract.isTreeUri(uri)
                ? DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri)) : uri;
        saveSettings(uriKey, uri.toString());
        saveSettings(nameKey, ActivityResultFileSaver.displayName(mContext, folder));
    }

    /** Gives back the read grant of the stored document and forgets its URI. */
    public void releasePersistableUriPermissionDocument(String uriKey) {
        String uri = prefs().getString(uriKey, null);
        if (uri == null) return;
        try {
            // Only the read flag is released, and the key is removed below even when no grant was
            // held.
            mContext.getContentResolver().releasePersistableUriPermission(Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            // the grant was not held
        }
        prefs().edit().remove(uriKey).apply();
    }

    /** Nothing is held open here; subclasses close what they open. */
    public void dispose() {
    }

    public void close() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    protected void onRestoreInstanceState(Bundle state) {
    }

    protected void onSaveInstanceState(Bundle outState) {
    }
}
