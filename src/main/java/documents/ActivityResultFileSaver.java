/*
 * Turns the result of a document picker into stored preferences. saveDocument takes a lasting read
 * grant on the returned URI, then writes the URI string and a readable name under the two keys the
 * caller names. displayName asks the content provider and falls back to the URI path; it can also
 * be used on its own.
 */
package documents;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.service.common.preferences.PreferenceBase;

/** Keeps a document picked with ACTION_OPEN_DOCUMENT: its read grant, URI and name. */
public final class ActivityResultFileSaver {
    private ActivityResultFileSaver() {
    }

    /** Takes the persistable read grant and stores uri and display name; false without a document. */
    public static boolean saveDocument(PreferenceBase pref, Intent data, String uriKey, String nameKey) {
        // A cancelled picker gives null data, or data without a URI; nothing is stored then.
        Uri uri = data == null ? null : data.getData();
        if (uri == null) return false;
        try {
            // The grant is taken before the URI is saved, so that the stored URI can still be
            // opened after the app restarts; when the provider refuses, the URI is saved anyway.
            pref.mContext.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            // not persistable (e.g. a plain file URI): usable while the grant lasts
        }
        pref.saveSettings(uriKey, uri.toString());
        pref.saveSettings(nameKey, displayName(pref.mContext, uri));
        return true;
    }

    /** The provider's display name, else the URI's last path segment. */
    public static String displayName(Context c, Uri uri) {
        // The cursor is closed by try-with-resources. A null cursor, an empty cursor or a null
        // name column all fall through to the last path segment.
        try (Cursor cursor = c.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        } catch (RuntimeException e) {
            // no provider answer: fall back to the path
        }
        return uri.getLastPathSegment();
    }
}
