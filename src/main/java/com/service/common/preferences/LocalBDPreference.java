/*
 * Decides whether the app was launched to restore a database backup, either through the
 * EXTRA_RESTORE flag or through a VIEW intent carrying a document.
 */
package com.service.common.preferences;

import android.content.Context;
import android.content.Intent;

/** The local database backup settings: only the restore check is needed by the screens. */
public final class LocalBDPreference {
    /** Boolean extra of an intent that starts the app to restore a backup file. */
    public static final String EXTRA_RESTORE = "com.service.restore.backup";

    private LocalBDPreference() {
    }

    /** True when started with the restore extra or to open (VIEW) a backup file. */
    public static boolean RestoringFile(Context context, Intent intent) {
        // A null intent gives false, and a VIEW intent without data does not count as a restore.
        return intent != null && (intent.getBooleanExtra(EXTRA_RESTORE, false)
                || (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null));
    }
}
