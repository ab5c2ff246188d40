/*
 * Runs a spreadsheet import for each configured item. A click on the item's preference shows its
 * how-to text. Confirming opens the document picker, after asking for contacts access if the item
 * needs it. The chosen workbook is scanned on a worker thread to offer its sheets. The subclass's
 * listener then reads the chosen sheet on another worker thread, reporting through a shared
 * ProgressImport while a blocking progress dialog stays up. The flow relies on the host forwarding
 * onRequestPermissionsResult and onActivityResult, and on the single pending field to remember
 * which item the round trips belong to. Static helpers turn cell text into phone numbers, contact
 * ids, photo URIs and dates for the listeners to use.
 */
package com.service.common.preferences;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.widget.Toast;

import com.service.common.CommonUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.reports.R;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import excel.ExcelWorkbook.ExcelSheet.SheetRowCursor;
import files.FileUtils;
import files.FileUtils.StoredFile;
import utils.ErrorHandler;

/**
 * Import of spreadsheet rows. The preference of each ImportItem (its key) shows how the sheet must
 * look (getHowToImport, same order), then the file (ACTION_OPEN_DOCUMENT) and the sheet are chosen
 * and the subclass's listener reads the rows on a worker thread under a progress dialog; the count
 * imported and the rows that failed are shown at the end.
 */
public abstract class ImportPreferenceBase extends PreferenceBase {
    /**
     * Request codes tell this section's picker and permission results apart from others that the
     * host forwards through the same callbacks.
     */
    private static final int REQUEST_FILE = 7301;
    public static final int REQUEST_CONTACTS = 7302;
    /** The hosting fragment, null under a PreferenceActivity. */
    protected final PreferenceFragment fPreference;
    /**
     * Set by start and read after the permission and picker round trips; the shown code never
     * clears it, so it holds the last item started.
     */
    private ImportItem pending;

    /**
     * Both constructors call LoadPreferences, so the subclass's getItemsToImport and
     * getHowToImport run before the subclass's own field initializers and constructor body.
     */
    public ImportPreferenceBase(PreferenceActivity activity) {
        super(activity);
        fPreference = null;
        LoadPreferences();
    }

    public ImportPreferenceBase(PreferenceFragment fragment) {
        super(fragment);
        fPreference = fragment;
        LoadPreferences();
    }

    /**
     * Indexed in step with getItemsToImport: entry i is the help text of item i.
     */
    public abstract List<iStringBuilder> getHowToImport();

    public abstract List<ImportItem> getItemsToImport();

    public abstract OnClickImportListener GetImportListener();

    /**
     * Items without a matching preference key are skipped silently. An item past the end of the
     * how-to list gets a dialog with no message.
     */
    protected void LoadPreferences() {
        List<ImportItem> items = getItemsToImport();
        List<iStringBuilder> howTo = getHowToImport();
        for (int i = 0; i < items.size(); i++) {
            final ImportItem item = items.get(i);
            final CharSequence text = i < howTo.size() ? howTo.get(i).text : null;
            Preference p = findPreference(item.key);
            // The lambda captures item and text per iteration, so every preference opens its own
            // dialog and starts its own item.
            if (p != null) p.setOnPreferenceClickListener(pref -> {
                new AlertDialog.Builder(mActivity).setTitle(item.titleRes).setMessage(text)
                        .setPositiveButton(R.string.com_import_file, (d, w) -> start(item))
                        .setNegativeButton(android.R.string.cancel, null).show();
                return true;
            });
        }
    }

    /** Contacts are asked for first when the item links rows to contacts; the import goes on either way. */
    private void start(ImportItem item) {
        // Remembered before a possible permission request, because the result arrives later in
        // onRequestPermissionsResult with no item attached.
        pending = item;
        if (item.readsContacts && !CommonUtils.hasPermission(mContext, Manifest.permission.READ_CONTACTS))
            CommonUtils.requestPermission(mActivity, REQUEST_CONTACTS, Manifest.permission.READ_CONTACTS);
        else chooseFile();
    }

    private void chooseFile() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{FileUtils.XLSX, "application/vnd.ms-excel"});
        startActivityForResult(i, REQUEST_FILE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant results are not checked, so a denial still opens the picker; getContactUri
        // then returns null for every row.
        if (requestCode == REQUEST_CONTACTS && pending != null) chooseFile();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker (not RESULT_OK) or a missing URI ends the flow here without any
        // message.
        if (requestCode == REQUEST_FILE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                && pending != null) chooseSheet(data.getData());
    }

    /** Reads the sheet names and row counts off the main thread, then asks for the sheet when there are several. */
    private void chooseSheet(final Uri uri) {
        new Thread(() -> {
            final List<String> names = new ArrayList<>();
            final List<Integer> rows = new ArrayList<>();
            // The workbook is opened only to list sheets and is closed by try-with-resources
            // before the import opens the file again through StoredFile.
            try (Workbook wb = WorkbookFactory.create(FileUtils.openInput(mContext, uri))) {
                for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                    names.add(wb.getSheetName(i));
                    // getLastRowNum is POI's zero-based index of the last row; it becomes the
                    // progress bar maximum.
                    rows.add(wb.getSheetAt(i).getLastRowNum());
                }
            } catch (Exception e) {
                // On a read failure the error goes to ErrorHandler and no sheet is offered.
                ErrorHandler.showError(e, mContext);
                return;
            }
            mActivity.runOnUiThread(() -> {
                // One sheet is imported at once without asking. A workbook with zero sheets
                // matches neither branch, so nothing happens.
                if (names.size() == 1) runImport(uri, 0, rows.get(0));
                else if (names.size() > 1) new AlertDialog.Builder(mActivity).setTitle(R.string.com_import_sheet)
                        .setItems(names.toArray(new String[0]), (d, w) -> runImport(uri, w, rows.get(w)))
                        .setNegativeButton(android.R.string.cancel, null).show();
            });
        }).start();
    }

    private void runImport(final Uri uri, final int sheet, int rowCount) {
        // The item is captured before the worker starts, so a later start() that changes pending
        // cannot switch the item mid-import.
        final ImportItem item = pending;
        final ProgressDialog dialog = new ProgressDialog(mActivity);
        dialog.setTitle(item.titleRes);
        dialog.setMessage(mContext.getString(R.string.com_importing));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(rowCount);
        // Not cancelable: the back key cannot hide the dialog while the listener is still writing
        // rows.
        dialog.setCancelable(false);
        dialog.show();
        // The same ProgressImport is filled by the listener on the worker and read by showResult
        // on the UI thread after the listener returns.
        final ProgressImport pi = new ProgressImport(mActivity, dialog);
        final OnClickImportListener listener = GetImportListener();
        new Thread(() -> {
            try {
                listener.onClick(new StoredFile(uri), item.id, sheet, pi);
            } finally {
                mActivity.runOnUiThread(() -> {
                    dialog.dismiss();
                    showResult(item, pi);
                });
            }
        }).start();
    }

    private void showResult(ImportItem item, ProgressImport pi) {
        String text = mContext.getString(R.string.com_imported, pi.Imported);
        // Failed rows are listed comma-separated after the count, for example "Ana, #7" for a row
        // named Ana and an unnamed row whose index is 6.
        if (!pi.failed.isEmpty())
            text += "\n\n" + mContext.getString(R.string.com_import_failed, TextUtils.join(", ", pi.failed));
        new AlertDialog.Builder(mActivity).setTitle(item.titleRes).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
    }

    /** Starts the companion app (from the fragment when there is one); says the app is needed when it is missing. */
    public void callImport(Activity a, PreferenceFragment f, String pkg) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher entry; that case shows the toast.
        Intent i = a.getPackageManager().getLaunchIntentForPackage(pkg);
        if (i == null) Toast.makeText(a, R.string.app_needed, Toast.LENGTH_LONG).show();
        else if (f != null) f.startActivity(i);
        else a.startActivity(i);
    }

    /** Trims the cell; a number written with separators (+34 612-345 678) keeps only "+" and digits. */
    public static String getPhoneNumber(String s) {
        s = s == null ? "" : s.trim();
        // The pattern needs at least one digit and allows only spaces, brackets, dots, slashes and
        // hyphens, plus an optional leading "+". So "+34 612-345 678" becomes "+34612345678",
        // while "ext. 12" keeps its letters and is returned trimmed.
        return s.matches("\\+?[0-9 ()./-]*[0-9][0-9 ()./-]*") ? s.replaceAll("[^0-9+]", "") : s;
    }

    /** The id of the contact named so, else of the one with one of the phones; null when none or no permission. */
    public static String getContactUri(Context c, String contact, String phone, String phoneA, String phoneB) {
        // Checked first so that no ContactsContract query is made without the permission.
        if (!CommonUtils.hasPermission(c, Manifest.permission.READ_CONTACTS)) return null;
        // The name must equal DISPLAY_NAME exactly. The phones are tried in order and the loop
        // stops at the first that finds a contact; empty phones are skipped.
        String id = TextUtils.isEmpty(contact) ? null
                : query(c, Contacts.CONTENT_URI, Contacts._ID, Contacts.DISPLAY_NAME + " = ?", contact);
        for (String p : new String[]{phone, phoneA, phoneB})
            if (id == null && !TextUtils.isEmpty(p))
                id = query(c, Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(p)), PhoneLookup._ID, null, null);
        return id;
    }

    /** The contact's thumbnail URI; null when none or no permission. */
    public static String getPhotoUri(Context c, String idContact) {
        // An empty id returns null before the permission check, so no lookup is made for rows
        // without a contact.
        if (TextUtils.isEmpty(idContact) || !CommonUtils.hasPermission(c, Manifest.permission.READ_CONTACTS)) return null;
        return query(c, Uri.withAppendedPath(Contacts.CONTENT_URI, idContact), Contacts.PHOTO_THUMBNAIL_URI, null, null);
    }

    /**
     * Returns the first row's single column, or null for a null cursor, no rows or any
     * RuntimeException from the provider.
     */
    private static String query(Context c, Uri uri, String column, String selection, String arg) {
        try (Cursor cur = c.getContentResolver().query(uri, new String[]{column}, selection,
                arg == null ? null : new String[]{arg}, null)) {
            return cur != null && cur.moveToFirst() ? cur.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The date in the cell: a number is an Excel serial date (days since 1899-12-30); text is read
     * as yyyy-MM-dd, dd/MM/yyyy or the locale's short date. Empty (year 0) when blank or not a date.
     */
    public static CalendarDate getValueDate(Context c, SheetRowCursor row, int col) {
        // A missing cell reads as "" and leads to the empty date.
        String s = row.getString(col, "").trim();
        Calendar cal = Calendar.getInstance();
        // Only plain digits with an optional fraction count as a serial; the int cast drops the
        // fraction, so "2.75" adds 2 days.
        if (s.matches("\\d+(\\.\\d+)?")) {
            // clear() drops the current time and fields left by getInstance, so the day count
            // alone sets the date. A serial of 2 gives 1 January 1900.
            cal.clear();
            cal.set(1899, Calendar.DECEMBER, 30);
            cal.add(Calendar.DAY_OF_MONTH, (int) Double.parseDouble(s));
        } else {
            Date d = parseDate(c, s);
            if (d == null) return new CalendarDate(0, 0, 0);
            cal.setTime(d);
        }
        // Calendar months run 0 to 11, hence the +1 for CalendarDate.
        return new CalendarDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    private static Date parseDate(Context c, String s) {
        // Order matters: ISO first, then day/month/year, then the device locale's short format, so
        // "03/04/2024" is read as 3 April even where the locale puts the month first.
        DateFormat[] formats = {new SimpleDateFormat("yyyy-MM-dd", Locale.US), new SimpleDateFormat("dd/MM/yyyy", Locale.US),
                android.text.format.DateFormat.getDateFormat(c)};
        Calendar cal = Calendar.getInstance();
        for (DateFormat f : formats) {
            // Non-lenient parsing rejects out-of-range fields such as "31/02/2024" instead of
            // rolling them into the next month.
            f.setLenient(false);
            try {
                cal.setTime(f.parse(s));
                // A year below 1900 falls through to the next format. For example, "05/03/24"
                // parses as year 24 under dd/MM/yyyy and is then tried with the locale format.
                if (cal.get(Calendar.YEAR) >= 1900) return cal.getTime();
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    /** What can be imported: id handed to the listener, title, preference key, and whether rows are linked to contacts. */
    public static class ImportItem {
        /**
         * id is only passed to OnClickImportListener.onClick; titleRes titles the how-to, progress
         * and result dialogs.
         */
        final int id, titleRes;
        final String key;
        final boolean readsContacts;

        public ImportItem(int id, int titleRes, String key, boolean readsContacts) {
            this.id = id;
            this.titleRes = titleRes;
            this.key = key;
            this.readsContacts = readsContacts;
        }

        public ImportItem(int id, int titleRes, String key) {
            this(id, titleRes, key, false);
        }
    }

    /** The how-to text of an item: a bold title, then one lettered line per sheet column. */
    public static class iStringBuilder {
        private final Context context;
        final SpannableStringBuilder text = new SpannableStringBuilder();
        /**
         * The next column letter, advanced by each appendColumn. Past 'Z' it runs on to the
         * characters that follow in char order.
         */
        private char column = 'A';

        public iStringBuilder(Context context) {
            this.context = context;
        }

        public iStringBuilder appendTitle(int res) {
            int start = text.length();
            text.append(context.getString(res));
            text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), 0);
            return this;
        }

        public iStringBuilder appendColumn(int res) {
            // Each column starts a new line, so a title followed by two columns reads "Title",
            // then "A: …", then "B: …".
            text.append('\n').append(column++).append(": ").append(context.getString(res));
            return this;
        }

        public iStringBuilder appendYesNo() {
            text.append(' ').append(context.getString(R.string.com_yes_no));
            return this;
        }

        public iStringBuilder appendInfo(int res) {
            text.append(" (").append(context.getString(res)).append(')');
            return this;
        }

        public iStringBuilder appendInfoLong(int res) {
            text.append("\n    ").append(context.getString(res));
            return this;
        }
    }

    /**
     * Called on a worker thread, so any UI work must be posted; row progress goes through
     * ProgressImport.Performstep.
     */
    public interface OnClickImportListener {
        void onClick(StoredFile file, int item, int sheetIndex, ProgressImport pi);
    }

    /** Progress of the running import: counts rows, keeps the failed ones (first cell, else the row number). */
    public static class ProgressImport {
        /**
         * Shown by showResult at the end; this class never changes it.
         */
        public int Imported;
        final List<String> failed = new ArrayList<>();
        private final Activity activity;
        private final ProgressDialog dialog;

        ProgressImport(Activity activity, ProgressDialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        public void addRowFailed(SheetRowCursor row) {
            String name = row.getString(0, "").trim();
            // A row with an empty first cell is named by its 1-based number, so index 4 is listed
            // as "#5".
            failed.add(name.isEmpty() ? "#" + (row.index + 1) : name);
        }

        /**
         * The listener runs off the main thread, so the dialog is advanced through runOnUiThread,
         * one step per call.
         */
        public void Performstep() {
            activity.runOnUiThread(() -> dialog.incrementProgressBy(1));
        }
    }
}
