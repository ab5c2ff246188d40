/*
 * Opens the app's "reports.db" directly for one cleanup before a new service record starts.
 * try-with-resources closes the database when the delete is done.
 */
package base;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

/** Database chores of the record editors. */
public final class CloseableDatabase {
    private CloseableDatabase() {
    }

    /**
     * Before a new service record starts afresh: return visits added under an earlier new record
     * (idService -1) of this publisher that was never saved are removed, unless that record's
     * draft (preferences "NewRecord" + id, see ServiceDetailSave) still holds it.
     */
    public static void prepareNewRecord(Context c, long publisherId) {
        File file = c.getDatabasePath("reports.db");
        // A non-empty draft means the unsaved record may still be restored together with its
        // return visits. A missing database file has nothing to delete, and opening it read-write
        // would fail.
        if (!c.getSharedPreferences("NewRecord" + publisherId, Context.MODE_PRIVATE).getAll().isEmpty() || !file.exists())
            return;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            db.delete("returnvisits", "idService = -1 AND idPublisher = ?", new String[]{String.valueOf(publisherId)});
        } catch (SQLException e) {
            // Only logged, so a failed cleanup does not stop the new record.
            Log.w("CloseableDatabase", e);
        }
    }
}
