/*
 * Moves table and map data out of the app. writeTable lays a cursor out as a spreadsheet (heading
 * rows, a header row, data rows and an optional callback row below) and saves it through
 * StoredFile into the export folder. exportMap does the same with KML text, and share then opens
 * or sends the saved Uri. StoredFile hides whether a folder is a plain File or a document tree:
 * getFile names a child, create makes it on demand and saveFile writes it. The picker intents and
 * preference keys tie a folder or document chosen in the settings to later use.
 */
package files;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import columns.ColumnBuilder;
import excel.ExcelWorkbook;
import excel.ExcelWorkbook.ExcelSheet;
import maps.MapItemList;
import q3.TableCallbacks;

/**
 * Files of the app: the export folder (the folder picked in the settings, else the app's external
 * files dir "exports"), table/map exports, and handing a file to other apps. Sharing a file Uri
 * goes through the FileProvider "<package>.files" when the manifest declares it.
 */
public class FileUtils {

    public enum ExportSettings { Export, Share, Send }

    public static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /** A table export has a heading block (title, status, subject), the header at row 5, data from row 6. */
    public static final int HEADER_ROW = 5;
    private static final String TAG = "FileUtils";

    public interface Content {
        void writeTo(OutputStream out) throws IOException;
    }

    /**
     * Plain file URIs are opened directly and every other scheme goes through the ContentResolver.
     * A null stream from the resolver becomes a FileNotFoundException, so callers only handle
     * IOException.
     */
    public static InputStream openInput(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return in;
    }

    public static OutputStream openOutput(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileOutputStream(uri.getPath());
        }
        // Mode "wt" truncates, so rewriting an existing document with shorter content leaves no
        // stale trailing bytes.
        OutputStream out = context.getContentResolver().openOutputStream(uri, "wt");
        if (out == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return out;
    }

    static String mimeType(String name) {
        // String.valueOf turns null into "null", which falls through to the generic binary type.
        // Matching uses the lower-cased ending, so "Report.XLSX" gets the spreadsheet type.
        String n = String.valueOf(name).toLowerCase(Locale.US);
        return n.endsWith(".xlsx") ? XLSX : n.endsWith(".xls") ? "application/vnd.ms-excel"
                : n.endsWith(".kml") ? "application/vnd.google-earth.kml+xml"
                : n.endsWith(".txt") ? "text/plain" : "application/octet-stream";
    }

    /** The export folder. */
    public static StoredFile getStoredFolder(Context context) {
        // A folder saved in the preferences under these keys takes precedence.
        StoredFile folder = new StoredFile(context, "prefExportXlsUri", "prefExportXlsFolder");
        if (folder.uri != null) {
            return folder;
        }
        // getExternalFilesDir gives null when shared storage is unavailable; the internal files
        // dir is used then.
        File dir = context.getExternalFilesDir(null);
        return new StoredFile(new File(dir != null ? dir : context.getFilesDir(), "exports"));
    }

    public static String getFormat(ExportSettings mode) {
        return ".xlsx";
    }

    /** Writes the cursor as a table into the export folder as name + format; null on failure. */
    public static Uri exportFile(Activity activity, String format, String subject, String name, String status, Cursor c, ColumnBuilder columns, TableCallbacks callbacks) {
        return writeTable(activity, name + format, new String[]{name, status, subject}, c, columns, callbacks);
    }

    private static Uri writeTable(Activity activity, String fileName, String[] heading, Cursor c, ColumnBuilder columns, TableCallbacks callbacks) {
        ExcelWorkbook wb = new ExcelWorkbook();
        ExcelSheet sheet = wb.getSheet(0);
        // The heading strings go in column 0 of rows 0, 1 and 2; a null entry leaves its row
        // empty.
        for (int i = 0; i < heading.length; i++) {
            if (heading[i] != null) {
                sheet.setValue(i, 0, heading[i]);
            }
        }
        int n = columns.labels.size();
        ExcelSheet.SheetRowCursor row = sheet.getRow(HEADER_ROW);
        for (int i = 0; i < n; i++) {
            row.setText(i, columns.labels.get(i));
            // Column widths from the builder are multiplied by 10 and rounded to whole characters,
            // so 1.5 becomes 15.
            sheet.getColumn(i).width = Math.round(columns.widths.get(i) * 10);
        }
        int r = HEADER_ROW + 1;
        // Data rows start right under the header, at row 6, and follow the cursor order; on an
        // empty cursor moveToFirst is false and no rows are written.
        for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
            row = sheet.getRow(r++);
            if (callbacks != null && n > 0) {
                // onRowStart sees the first column's cursor index and that column's cell before
                // any value of the row is written.
                callbacks.onRowStart(sheet, c, columns.indexes.get(0), row.styleFor(0), row);
            }
            for (int i = 0; i < n; i++) {
                int index = columns.indexes.get(i);
                // A callback that returns true has written the cell itself, and the default write
                // is skipped.
                if (callbacks != null && callbacks.writeCell(sheet, c, index, i, row)) {
                    continue;
                }
                int type = c.getType(index);
                // Integers and floats become numeric cells; NULL and BLOB values leave the cell
                // empty.
                if (type == Cursor.FIELD_TYPE_INTEGER || type == Cursor.FIELD_TYPE_FLOAT) {
                    row.setDecimal(i, c.getDouble(index));
                } else if (type == Cursor.FIELD_TYPE_STRING) {
                    row.setText(i, c.getString(index));
                }
            }
        }
        if (callbacks != null) {
            // r now points one past the last data row: with 4 rows the data fills rows 6..9 and
            // this is row 10. The cursor is already past its last row here.
            row = sheet.getRow(r);
            for (int i = 0; i < n; i++) {
                callbacks.styleCell(sheet, c, columns.indexes.get(i), i, row);
            }
        }
        return getStoredFolder(activity).save(activity, wb, fileName);
    }

    public static Uri exportCursor(ExportSettings mode, Cursor c, ColumnBuilder columns, Activity activity, String fileName, String title, String subtitle, int iconRes, Bitmap photo, String text) {
        return exportGroup(mode, c, columns, null, null, activity, fileName, title, subtitle, iconRes, photo, text);
    }

    /** Writes the table file, then exports, shares or sends it; returns the file (null on failure). */
    public static Uri exportGroup(ExportSettings mode, Cursor c, ColumnBuilder columns, TableCallbacks callbacks, String subject, Activity activity, String fileName, String title, String subtitle, int iconRes, Bitmap photo, String text) {
        // The heading is title, subtitle and subject; the mail subject falls back to the title.
        Uri uri = writeTable(activity, fileName + getFormat(mode), new String[]{title, subtitle, subject}, c, columns, callbacks);
        share(mode, uri, activity, title, fileName, subject != null ? subject : title, iconRes, photo, text);
        return uri;
    }

    /** Writes the items as KML placemarks (name, address, centre of the box), then hands the file on. */
    public static Uri exportMap(ExportSettings mode, List<MapItemList.Item> items, Activity activity, String title, String snippet, String subtitle, int iconRes, Bitmap photo, String text) {
        // Text fields are escaped with htmlEncode, so names containing < or & keep the XML
        // well-formed.
        StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>")
                .append(xml(title)).append("</name><description>").append(xml(subtitle)).append("</description>\n");
        for (MapItemList.Item item : items) {
            kml.append("<Placemark><name>").append(xml(item.name)).append("</name><address>").append(xml(item.address))
                    .append("</address><description>").append(xml(snippet)).append("</description><Point><coordinates>")
                    .append(String.format(Locale.US, "%.6f,%.6f", item.center.longitude, item.center.latitude))
                    .append("</coordinates></Point></Placemark>\n");
        }
        byte[] bytes = kml.append("</Document></kml>\n").toString().getBytes(StandardCharsets.UTF_8);
        // A failed save gives null, and share then does nothing.
        Uri uri = getStoredFolder(activity).saveFile(activity, title + ".kml", out -> out.write(bytes));
        share(mode, uri, activity, title, title, subtitle, iconRes, photo, text);
        return uri;
    }

    private static String xml(String s) {
        return s == null ? "" : TextUtils.htmlEncode(s);
    }

    /**
     * Export opens the file in a viewer, Share offers it to any app (ACTION_SEND), Send to e-mail
     * apps (with the recipients). Starts on the main thread; iconRes/photo are not needed there.
     */
    public static void share(ExportSettings mode, Uri uri, Activity activity, String title, String name, String subject, int iconRes, Bitmap photo, String text, String... recipients) {
        if (uri == null) {
            return;
        }
        // A file Uri is turned into a content Uri so that another app can be granted access to it.
        Uri shared = shareable(activity, uri);
        // The type is guessed from the ending of the Uri string.
        String mime = mimeType(uri.toString());
        Intent intent;
        if (mode == ExportSettings.Export) {
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(shared, mime);
        } else {
            intent = new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, shared)
                    .putExtra(Intent.EXTRA_SUBJECT, subject != null ? subject : name);
            if (text != null) {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            if (mode == ExportSettings.Send) {
                // The mailto: selector limits the choice to apps that handle e-mail, while the
                // SEND intent still carries the attachment.
                intent.putExtra(Intent.EXTRA_EMAIL, recipients).setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
            }
        }
        // The read grant travels with the chooser, so the chosen app can open the content Uri.
        start(activity, Intent.createChooser(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), title));
    }

    /** A file Uri as content Uri of the app's FileProvider; kept as is when none is declared. */
    static Uri shareable(Context context, Uri uri) {
        if (!"file".equals(uri.getScheme())) {
            return uri;
        }
        try {
            // getUriForFile throws when the authority is not declared or its paths do not cover
            // the file; the file Uri is returned then.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".files", new File(uri.getPath()));
        } catch (RuntimeException e) {
            return uri;
        }
    }

    /** Starts the activity on the main thread. */
    public static void start(Context context, Intent intent) {
        // An Activity starts the other activity on its own UI thread. Any other context needs
        // FLAG_ACTIVITY_NEW_TASK and posts the start to the main looper.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> context.startActivity(intent));
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            new Handler(Looper.getMainLooper()).post(() -> context.startActivity(intent));
        }
    }

    public static Intent getFolderPickerIntent(Context context, String uriKey, String folderKey, String title) {
        return withInitialUri(context, new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).putExtra(Intent.EXTRA_TITLE, title)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), uriKey, folderKey);
    }

    public static Intent getOpenDocumentIntent(Context context, String uriKey, String fileKey) {
        return withInitialUri(context, new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{XLSX, "application/vnd.ms-excel"}), uriKey, fileKey);
    }

    private static Intent withInitialUri(Context context, Intent intent, String uriKey, String nameKey) {
        Uri uri = new StoredFile(context, uriKey, nameKey).uri;
        // On Android 8 and later the picker opens at the stored location; older versions get no
        // starting point.
        if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        }
        // The persistable flag lets the caller keep the result's grant with
        // takePersistableUriPermission.
        return intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    /** Copies an asset into the folder as fileName; null when the storage permission is missing or it fails. */
    public static Uri copyAssetFile(Activity activity, StoredFile folder, String asset, String fileName, int requestCode) {
        // When the permission must first be requested, null is returned now and the answer arrives
        // in onRequestPermissionsResult under requestCode.
        if (!folder.checkPermission(activity, requestCode)) {
            return null;
        }
        return folder.saveFile(activity, fileName, out -> {
            try (InputStream in = activity.getAssets().open(asset)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the asset, which ends the copy; the asset stream
                // is closed by try-with-resources.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        });
    }

    /**
     * A file or a folder: a local File, a document Uri, or a document-tree Uri (folder picked with
     * ACTION_OPEN_DOCUMENT_TREE). From the preferences it is read as Uri string under uriKey and
     * display name under the name key.
     */
    public static class StoredFile {
        /**
         * uri is set for every kind. file is set only for file-scheme Uris, name only from the
         * preferences or by getFile, and parent only for tree children made by getFile.
         */
        Uri uri;
        File file;
        String name;
        private StoredFile parent;

        public StoredFile(Uri uri) {
            this.uri = uri;
            if (uri != null && "file".equals(uri.getScheme())) {
                file = new File(uri.getPath());
            }
        }

        public StoredFile(File file) {
            this(Uri.fromFile(file));
        }

        public StoredFile(Context context, String uriKey, String fileKey) {
            // A missing or empty preference gives a null uri, which the methods below treat as no
            // location.
            this(parse(PreferenceManager.getDefaultSharedPreferences(context).getString(uriKey, null)));
            name = PreferenceManager.getDefaultSharedPreferences(context).getString(fileKey, null);
        }

        private static Uri parse(String uri) {
            return TextUtils.isEmpty(uri) ? null : Uri.parse(uri);
        }

        public boolean exists(Context context) {
            // Local files are checked on disk, documents count as existing when a stream can be
            // opened, and a null uri never exists.
            if (file != null || uri == null) {
                return file != null && file.exists();
            }
            try (InputStream in = openInput(context, uri)) {
                return true;
            } catch (IOException | RuntimeException e) {
                return false;
            }
        }

        public String getDisplayName(Context context) {
            // Order: the stored name, then empty text when there is no Uri, then the file's name,
            // then the Uri's last path segment.
            return name != null ? name : uri == null ? "" : file != null ? file.getName() : uri.getLastPathSegment();
        }

        public String getPath() {
            // getDisplayName does not use its context, so null is passed.
            return file != null ? file.getPath() : getDisplayName(null);
        }

        /** A folder that can be written to now. */
        public boolean isAccessible(Activity activity, ExportSettings mode) {
            if (file != null) {
                // A local folder is created when missing and must then be writable.
                return (file.isDirectory() || file.mkdirs()) && file.canWrite();
            }
            // A document folder counts as writable only with a persisted write grant for exactly
            // this Uri.
            for (UriPermission p : activity.getContentResolver().getPersistedUriPermissions()) {
                if (p.getUri().equals(uri) && p.isWritePermission()) {
                    return true;
                }
            }
            return false;
        }

        /** Outside the app's own folders before Android 10, asks for the storage permission (result: requestCode). */
        public boolean checkPermission(Activity activity, int requestCode) {
            File own = activity.getExternalFilesDir(null);
            // No request is needed for documents, on Android 10 and later, for paths under the
            // app's internal data dir or under the parent of its external files dir, or when the
            // permission is already held.
            if (file == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || file.getPath().startsWith(activity.getFilesDir().getParent())
                    || own != null && file.getPath().startsWith(own.getParent())
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return false;
        }

        public boolean readWorkbook(Context context, ExcelWorkbook workbook) {
            try {
                // read closes the stream in every case.
                return uri != null && workbook.read(openInput(context, uri));
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, e);
                return false;
            }
        }

        /** Saves the workbook into this folder as name(.xlsx). */
        public Uri save(Context context, ExcelWorkbook workbook, String name) {
            // Appends .xlsx unless it is already there, with case-sensitive matching: "Report"
            // becomes "Report.xlsx", and "Report.XLSX" becomes "Report.XLSX.xlsx".
            return saveFile(context, name.endsWith(".xlsx") ? name : name + ".xlsx", workbook::write);
        }

        /** Writes a file of this folder (replacing it); its Uri, or null on failure. */
        public Uri saveFile(Context context, String name, Content content) {
            // Characters not allowed in file names are replaced, so "A/B: 1" becomes "A_B_ 1".
            StoredFile target = getFile(context, name.replaceAll("[\\\\/:*?\"<>|]", "_"));
            try {
                // create runs first because a tree child that does not exist yet only gets a
                // usable Uri once the provider has made it; the Uri it returns is the one written
                // to.
                Uri uri = target.create(context);
                try (OutputStream out = openOutput(context, uri)) {
                    content.writeTo(out);
                }
                return uri;
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, e);
                return null;
            }
        }

        public StoredFile getFile(Context context, String name) {
            if (file != null) {
                return new StoredFile(new File(file, name));
            }
            String id = DocumentsContract.getTreeDocumentId(uri);
            // The child's document id is the tree's root id plus the name, with a "/" between them
            // unless the id already ends in ":". So "abc:dir" gives "abc:dir/x.xlsx" and "abc:"
            // gives "abc:x.xlsx".
            StoredFile child = new StoredFile(DocumentsContract.buildDocumentUriUsingTree(uri, id + (id.endsWith(":") ? "" : "/") + name));
            child.name = name;
            child.parent = this;
            return child;
        }

        private Uri create(Context context) throws IOException {
            if (file != null) {
                File dir = file.getParentFile();
                if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                return uri;
            }
            // Documents not made by getFile, and children that already exist, are written in
            // place; opening them with "wt" then replaces the old content.
            if (parent == null || exists(context)) {
                return uri;
            }
            // The new document goes into the tree's root document, with its type derived from the
            // name.
            Uri folder = DocumentsContract.buildDocumentUriUsingTree(parent.uri, DocumentsContract.getTreeDocumentId(parent.uri));
            Uri made = DocumentsContract.createDocument(context.getContentResolver(), folder, mimeType(name), name);
            if (made == null) {
                throw new IOException("Cannot create " + name);
            }
            return made;
        }
    }
}
