/*
 * Gathers the app's shared UI and system helpers; most methods are stateless and act on the
 * Context or Activity they are given. The shared state is small: pickRequest remembers the last
 * contact pick, and the "common" preferences hold the startup-ask flag and the isDue counters.
 * handlePermissionResult, handleSpecialResult and handleResult take a host's results and answer
 * through its PermissionListener. A contact pick runs in order: showContactDialog starts
 * ACTION_PICK under its code, getContactPhones or getContactEmails reads the picked Uri, and
 * setDialogText puts the value back into the still open field.
 */
package com.service.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.service.common.widgets.EditTextAutoComplete;
import com.service.reports.AlarmReceiver;
import com.service.reports.R;
import com.service.reports.preferences.GeneralPreference;

import java.util.List;

/**
 * Shared helpers of the app: dialogs, permissions, intents, conversions, and the small types
 * that lists, dialogs and listeners pass around.
 */
public final class CommonUtils {
    /** Extra of the settings screen: the key of the preference to show (e.g. the report reminder). */
    public static final String EXTRA_SETTINGS_KEY = "com.service.settings.key";
    /** Request codes: notifications, contacts, app settings (207) and the settings screen (9243). */
    public static final int REQUEST_NOTIFY = 1928, REQUEST_CONTACTS = 24219, REQUEST_APP_SETTINGS = 207,
            REQUEST_SETTINGS = 9243;
    /**
     * Started by name through setClassName, so this class needs no reference to the settings
     * activity's type.
     */
    private static final String SETTINGS_ACTIVITY = "com.service.reports.preferences.SettingsActivity";
    private static final String NOTIFY = "android.permission.POST_NOTIFICATIONS";
    /** The contact pick last started: a read that needs the contacts permission asks under it. */
    private static int pickRequest = 30005;

    private CommonUtils() {
    }

    // ---- views and values

    /** Shows the text, or hides the view when it is empty; true when shown. */
    public static boolean setOptionalText(TextView v, String s) {
        boolean has = !TextUtils.isEmpty(s);
        // setText runs even for empty text, so a reused view drops its old text.
        v.setText(s);
        v.setVisibility(has ? View.VISIBLE : View.GONE);
        return has;
    }

    public static int toInt(boolean b) {
        return b ? 1 : 0;
    }

    public static boolean toBoolean(int i) {
        return i != 0;
    }

    public static int getCheckedValue(CheckBox c) {
        return toInt(c.isChecked());
    }

    /** The number in the field ("," or "." as decimal mark), 0 when empty or not a number. */
    public static float getFloat(EditText e) {
        try {
            // "1,5" and " 1.5 " both give 1.5. An empty field throws NumberFormatException and
            // gives 0.
            return Float.parseFloat(e.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** Width of the text drawn with a default Paint. */
    public static float measureText(String s) {
        // The width is in pixels at Paint's default text size, not at the size of any view.
        return new Paint().measureText(s);
    }

    /**
     * The current row as a Bundle: integers as long for "_id" and "id..." columns, int otherwise;
     * reals as double; text as String; NULL columns are left out.
     */
    public static Bundle cursorToBundle(Cursor c) {
        Bundle b = new Bundle();
        for (int i = 0; i < c.getColumnCount(); i++) {
            String n = c.getColumnName(i);
            switch (c.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    // Any name starting with "id", such as "idPublisher", is read as a long; a
                    // column like "count" becomes an int.
                    if (n.equals("_id") || n.startsWith("id")) b.putLong(n, c.getLong(i));
                    else b.putInt(n, c.getInt(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    b.putDouble(n, c.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    b.putString(n, c.getString(i));
                    break;
                // BLOB columns are kept as byte arrays. FIELD_TYPE_NULL matches no case, so its
                // key is absent and Bundle getters return their defaults.
                case Cursor.FIELD_TYPE_BLOB:
                    b.putByteArray(n, c.getBlob(i));
                    break;
            }
        }
        return b;
    }

    /** setContentView, the layout's Toolbar (id "toolbar") as action bar, title and home-as-up. */
    public static void setupToolbar(AppCompatActivity a, int layoutRes, int titleRes, boolean homeAsUp) {
        // setContentView comes first so the toolbar can be found. setSupportActionBar comes before
        // setTitle and getSupportActionBar so both act on the toolbar.
        a.setContentView(layoutRes);
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // A layout without a toolbar keeps the window's own action bar, if the theme has one; bar
        // is null otherwise.
        if (toolbar != null) a.setSupportActionBar(toolbar);
        a.setTitle(titleRes);
        ActionBar bar = a.getSupportActionBar();
        if (bar != null) bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    // ---- resources

    public static int getAppIcon(Context c) {
        // The resource id of the manifest icon, or 0 when none is set.
        return c.getApplicationInfo().icon;
    }

    public static int getWarningIcon(Context c) {
        return android.R.drawable.ic_dialog_alert;
    }

    public static int getDialogIcon(Context c) {
        return android.R.drawable.ic_dialog_info;
    }

    /** The drawable tinted with the accent colour. */
    public static Drawable getIcon(Context c, int res) {
        // mutate() gives this drawable its own state, so the tint does not spread to other uses of
        // the same resource.
        Drawable d = DrawableCompat.wrap(ContextCompat.getDrawable(c, res).mutate());
        DrawableCompat.setTint(d, getAccentColor(c));
        return d;
    }

    /** The drawable, faded when disabled. */
    public static Drawable getMenuIcon(Context c, int res, boolean enabled) {
        Drawable d = ContextCompat.getDrawable(c, res).mutate();
        // 97 of 255 is about 38% opacity.
        d.setAlpha(enabled ? 255 : 97);
        return d;
    }

    public static int getColor(Context c, int res) {
        return ContextCompat.getColor(c, res);
    }

    /** The theme's colorAccent (AppCompat attribute, else the framework one). */
    public static int getAccentColor(Context c) {
        TypedValue v = new TypedValue();
        // The AppCompat attribute is tried first, then the framework one. The colour resource is
        // the fallback when neither resolves.
        if (c.getTheme().resolveAttribute(R.attr.colorAccent, v, true)
                || c.getTheme().resolveAttribute(android.R.attr.colorAccent, v, true))
            return v.data;
        return getColor(c, R.color.loc_colorAccent);
    }

    public static void showToast(Context c, int msgRes, boolean longDuration) {
        Toast.makeText(c, msgRes, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    // ---- permissions

    public static boolean hasPermission(Context c, String permission) {
        return ContextCompat.checkSelfPermission(c, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks on the main thread (callers may be on a loader thread). */
    public static void requestPermission(final Activity a, final int requestCode, final String permission) {
        // runOnUiThread runs the request at once when already on the main thread, and posts it
        // otherwise.
        a.runOnUiThread(() -> ActivityCompat.requestPermissions(a, new String[]{permission}, requestCode));
    }

    /** Notifications need a runtime grant from API 33 on, for apps that target 33 or later. */
    private static boolean needsNotifyPermission(Context c) {
        // All three must hold: the device runs API 33 or later, the app targets 33 or later, and
        // the permission is not yet granted. Otherwise notifications need no request.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && c.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU && !hasPermission(c, NOTIFY);
    }

    /** True when the stopwatch may notify; otherwise asks (request 1928) and answers false. */
    public static boolean hasPermissions(Activity a) {
        if (!needsNotifyPermission(a)) return true;
        // This only starts the request; the answer arrives later in the host's permission result.
        requestPermission(a, REQUEST_NOTIFY, NOTIFY);
        return false;
    }

    /** Alarms fall back to inexact ones without the exact-alarm grant; only their notification needs asking. */
    public static boolean canScheduleAlarms(Activity a) {
        return hasPermissions(a);
    }

    /** True iff every permission was granted; a denial offers the app's system settings (request 207). */
    public static boolean handlePermissionResult(final Activity a, int requestCode, int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) return false;
        // The first denial shows the dialog and returns, so several denials give one dialog. Empty
        // results, as from a cancelled request, give false with no dialog.
        for (int r : grantResults)
            if (r != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(a).setIcon(getWarningIcon(a)).setMessage(R.string.com_permission_denied)
                        .setPositiveButton(R.string.com_app_settings, (d, w) -> a.startActivityForResult(new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", a.getPackageName(), null)),
                                REQUEST_APP_SETTINGS))
                        .setNegativeButton(android.R.string.cancel, null).show();
                return false;
            }
        return true;
    }

    /**
     * On a fresh start asks once (or always when forced) for what the app needs: notifications
     * (1928), and on API 28 and lower shared storage (8501) when a companion app is installed.
     * True when a request was shown.
     */
    public static boolean checkStartupPermissions(Activity a, Bundle savedState, boolean force, Permission... apps) {
        SharedPreferences p = a.getSharedPreferences("common", Context.MODE_PRIVATE);
        // A saved state means re-creation, not a fresh start. The flag is written before asking,
        // so a denial or a killed process does not bring the request back unless force is set.
        if (savedState != null || (!force && p.getBoolean("startupAsked", false))) return false;
        p.edit().putBoolean("startupAsked", true).apply();
        // At most one request per call: when notifications are asked, storage is not asked in the
        // same call.
        if (needsNotifyPermission(a)) {
            requestPermission(a, REQUEST_NOTIFY, NOTIFY);
            return true;
        }
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Storage is asked only on API 28 and lower, and only when not already held.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P || hasPermission(a, storage)) return false;
        for (Permission app : apps)
            if (isPackageInstalled(a, app.packageName)) {
                // 8501 is the storage request code; it has no named constant.
                requestPermission(a, 8501, storage);
                return true;
            }
        return false;
    }

    /** Back from the app's system settings (207): permissions may have changed. */
    public static void handleSpecialResult(Activity a) {
        if (a instanceof PermissionListener) ((PermissionListener) a).onRestartRequested();
    }

    /** Back from the settings screen (9243): settings may have changed. */
    public static void handleResult(Activity a, int resultCode) {
        // resultCode is not read: any return from the settings screen triggers a refresh.
        if (a instanceof PermissionListener) ((PermissionListener) a).onRefreshRequested();
    }

    /** Nothing to re-check on resume: the licence check has no key and there is no update service. */
    public static void onResumeCommon(Activity a) {
    }

    /** Warns that the running timer cannot be shown when the app's notifications are off. */
    public static void onTimerStarted(Activity a) {
        if (!NotificationManagerCompat.from(a).areNotificationsEnabled())
            showToast(a, R.string.com_notifications_off, true);
    }

    /** Arms the monthly report alarm when the reminder is on and no report alarm (nor its delay) is pending. */
    public static void startReminderService(Context c) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so an armed alarm is
        // not set twice.
        if (GeneralPreference.IsRemindReportEnabled(c) && AlarmReceiver.getReportIntent(c, PendingIntent.FLAG_NO_CREATE) == null)
            AlarmReceiver.setReportReminderEnabled(c, true);
    }

    // ---- pending intents (always immutable)

    private static int immutable(int flags) {
        // ORed in, so the caller's flags such as FLAG_UPDATE_CURRENT are kept; below API 23 the
        // flag does not exist.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }

    public static PendingIntent getBroadcastPendingIntent(Context c, int requestCode, Intent intent, int flags) {
        return PendingIntent.getBroadcast(c, requestCode, intent, immutable(flags));
    }

    public static PendingIntent getActivityPendingIntent(Context c, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(c, requestCode, intent, immutable(flags));
    }

    public static PendingIntent getStackPendingIntent(TaskStackBuilder builder, int requestCode, int flags) {
        return builder.getPendingIntent(requestCode, immutable(flags));
    }

    // ---- other apps, store, settings

    public static boolean isPackageInstalled(Context c, String pkg) {
        try {
            // Flags 0 ask for no extra data, since the call only tests whether the package is
            // there.
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isWhatsAppInstalled(Context c) {
        return isPackageInstalled(c, "com.whatsapp");
    }

    /** versionName of an installed package, "" when absent. */
    public static String getAppVersion(Context c, String pkg) {
        try {
            String v = c.getPackageManager().getPackageInfo(pkg, 0).versionName;
            // versionName is optional in a package, so null also gives "".
            return v == null ? "" : v;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Starts the app, or opens its store page when it is not installed. */
    public static void openApp(Activity a, String pkg) {
        // null when the package is absent or has no launcher activity; both cases go to the store
        // page.
        Intent i = a.getPackageManager().getLaunchIntentForPackage(pkg);
        if (i != null) a.startActivity(i);
        else openStore(a, pkg);
    }

    private static void openStore(Activity a, String pkg) {
        try {
            // Throws when no app handles market: links; the toast tells the user instead.
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            showToast(a, R.string.app_needed, false);
        }
    }

    public static void openDownloadPage(Activity a) {
        openStore(a, a.getPackageName());
    }

    public static boolean isLicensed(Context c) {
        return false; // licence check in force: there is no key, so nothing passes it
    }

    public static boolean isUpdateAvailable(Context c) {
        return false; // no update service: the store page is opened on request only
    }

    /** True on every n-th call (counted per n across starts). */
    public static boolean isDue(Context c, int n) {
        SharedPreferences p = c.getSharedPreferences("common", Context.MODE_PRIVATE);
        // The counters are kept per n under the key "due" + n. For n 3, calls answer false, false,
        // true, false, false, true. n must be at least 1, because 0 throws ArithmeticException.
        int count = p.getInt("due" + n, 0) + 1;
        p.edit().putInt("due" + n, count).apply();
        return count % n == 0;
    }

    private static Intent settingsIntent(Activity a) {
        return new Intent().setClassName(a, SETTINGS_ACTIVITY);
    }

    /** The settings screen, for result 9243 (see handleResult). */
    public static void openSettings(Activity a) {
        a.startActivityForResult(settingsIntent(a), REQUEST_SETTINGS);
    }

    /** The drawer's settings entry: the settings screen. */
    public static void openHelp(Activity a) {
        openSettings(a);
    }

    public static void openRemindSettings(Activity a) {
        a.startActivityForResult(settingsIntent(a).putExtra(EXTRA_SETTINGS_KEY, "prefConfRemindReport"), REQUEST_SETTINGS);
    }

    /** The system page that grants exact alarms when they are not allowed, else the settings screen. */
    public static void openAlarmSettings(Activity a, int requestCode) {
        AlarmManager m = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        // From API 31, without the exact-alarm grant, this opens the system page for this package;
        // otherwise it opens the app's settings screen. The result comes back under requestCode.
        Intent i = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !m.canScheduleExactAlarms()
                ? new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + a.getPackageName()))
                : settingsIntent(a);
        a.startActivityForResult(i, requestCode);
    }

    /** READ_CONTACTS first (request 24219), then the contact-photo option. */
    public static void openThumbnails(final Activity a) {
        // Returns after asking, so the dialog appears only when this is called again once the
        // permission is granted.
        if (!hasPermission(a, Manifest.permission.READ_CONTACTS)) {
            requestPermission(a, REQUEST_CONTACTS, Manifest.permission.READ_CONTACTS);
            return;
        }
        new AlertDialog.Builder(a).setIcon(getAppIcon(a)).setTitle(R.string.thumbnails)
                .setMessage(R.string.com_thumbnails_msg).setPositiveButton(android.R.string.ok, (d, w) -> {
                    // Only OK reloads, and only when the host is an ActionBarListener.
                    if (a instanceof ActionBarListener) ((ActionBarListener) a).onReloadRequested();
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /** Opens a WhatsApp chat with the number (digits only) and the text. */
    public static void sendWhatsApp(Context c, String number, String text) {
        // Non-digits are dropped, so "+12 (34) 56-7" becomes "1234567"; null gives an empty
        // number.
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        // Uri.encode escapes the text, so spaces and "&" stay within one query value.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + digits + "?text=" + Uri.encode(text)));
        // Without that package installed, the link goes to any app that handles it, such as a
        // browser.
        if (isWhatsAppInstalled(c)) i.setPackage("com.whatsapp");
        // A non-Activity context has no task to start into, so the intent needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
    }

    // ---- contacts

    public static String getContactEmails(Activity a, Uri contact) {
        // E-mail picks always use the one fixed code 30003.
        return readContactData(a, contact, 30003);
    }

    public static String getContactPhones(Activity a, Uri contact) {
        // Phone picks come from two dialogs with codes 30005 and 30006, so the code of the last
        // pick decides which flow reads again after a grant.
        return readContactData(a, contact, pickRequest);
    }

    /**
     * The picked e-mail/phone rows' value, comma-joined. Without access asks for READ_CONTACTS
     * under the pick's request code (the caller reads again on the grant) and answers "".
     */
    private static String readContactData(Activity a, Uri uri, int requestCode) {
        StringBuilder sb = new StringBuilder();
        // Nothing picked gives "" without a query.
        if (uri == null) return "";
        // Email.ADDRESS is column "data1", which holds the number of a phone row too.
        try (Cursor c = a.getContentResolver().query(uri, new String[]{Email.ADDRESS}, null, null, null)) {
            // A null cursor ends the loop at once. Empty values are skipped and the rest joined,
            // as in "a@b, c@d".
            while (c != null && c.moveToNext())
                if (!TextUtils.isEmpty(c.getString(0))) sb.append(sb.length() > 0 ? ", " : "").append(c.getString(0));
        } catch (SecurityException e) {
            // Without READ_CONTACTS the query throws SecurityException. The request reuses the
            // pick's code so its result reaches the same flow, and this call answers with what it
            // has, which is "".
            requestPermission(a, requestCode, Manifest.permission.READ_CONTACTS);
        }
        return sb.toString();
    }

    /** Puts the text into a still open dialog field; false when there is none or no text. */
    public static boolean setDialogText(EditTextAutoComplete field, String text) {
        // After the dialog closes the field is detached, so a pick that returns late is dropped.
        if (field == null || !field.isAttachedToWindow() || TextUtils.isEmpty(text)) return false;
        field.setText(text);
        // Puts the cursor at the end of the inserted text.
        field.setSelection(text.length());
        return true;
    }

    // ---- dialogs (framework AlertDialog: hosts include non-AppCompat settings screens)

    /** Yes/no dialog; the listener runs on yes. */
    public static void showConfirmDialog(Activity a, String title, String message, DialogInterface.OnClickListener onYes) {
        // "No" has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(a).setIcon(getWarningIcon(a)).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.yes, onYes).setNegativeButton(android.R.string.no, null).show();
    }

    public static void showConfirmDialogRes(Activity a, String title, int msgRes, DialogInterface.OnClickListener onYes) {
        showConfirmDialog(a, title, a.getString(msgRes), onYes);
    }

    public static void showSimpleConfirm(Activity a, String title, DialogInterface.OnClickListener onYes) {
        showConfirmDialogRes(a, title, R.string.com_msg_remove, onYes);
    }

    public static void confirmDelete(Activity a, String title, DialogInterface.OnClickListener onYes) {
        showConfirmDialogRes(a, title, R.string.com_msg_delete, onYes);
    }

    public static void confirmRemove(Activity a, String title, DialogInterface.OnClickListener onYes) {
        showConfirmDialogRes(a, title, R.string.com_msg_remove_report, onYes);
    }

    public static void showDialog(Activity a, String message, DialogInterface.OnClickListener onYes) {
        // The same yes/no dialog without a title.
        showConfirmDialog(a, null, message, onYes);
    }

    /** Shows the keyboard with the dialog. */
    public static void prepareDialog(AlertDialog d) {
        // Called between create() and show(), when the window exists. The keyboard opens and the
        // dialog shrinks to stay above it.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /** Text input dialog prefilled with the text; OK hands (id, text) to the listener. */
    public static void showConfirmDialog(String text, int titleRes, int msgRes, Activity a, int id, DialogListener l) {
        // The message resource is shown under the title, and the field starts with text.
        showInputDialog(a, a.getString(titleRes), a.getString(msgRes), line(a, text), id, l);
    }

    /** Shows the file name and lets the path be edited; OK hands (id, path) to the listener. */
    public static void showSaveChooser(String fileName, String path, String title, Activity a, int id, DialogListener l) {
        // The file name is shown as the message; only the path is editable.
        showInputDialog(a, title, fileName, line(a, path), id, l);
    }

    /** Multi-line text dialog; OK hands (action, text) to the listener. */
    public static void showTextDialog(String value, int titleRes, int hintRes, Activity a, int action, DialogListener l) {
        EditText e = line(a, value);
        e.setSingleLine(false);
        // CAP_SENTENCES capitalises the first letter of each sentence.
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        e.setMinLines(3);
        e.setHint(hintRes);
        showInputDialog(a, a.getString(titleRes), null, e, action, l);
    }

    public static EditTextAutoComplete showEmailDialog(String value, int titleRes, int labelRes, Activity a, DialogListener l) {
        // The listener always gets id 0 from this dialog.
        return showContactDialog(value, titleRes, labelRes, a, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                Email.CONTENT_URI, 30003, 0, l);
    }

    public static EditTextAutoComplete showPhoneDialog(String value, int titleRes, int labelRes, Activity a, DialogListener l) {
        return showContactDialog(value, titleRes, labelRes, a, InputType.TYPE_CLASS_PHONE, Phone.CONTENT_URI, 30005, 0, l);
    }

    /** As showPhoneDialog; OK hands (requestCode, number) to the listener. */
    public static EditTextAutoComplete showWhatsAppDialog(String value, int titleRes, int labelRes, Activity a,
            int requestCode, DialogListener l) {
        // requestCode is handed back as the id, so the host can tell which number the OK is for.
        return showContactDialog(value, titleRes, labelRes, a, InputType.TYPE_CLASS_PHONE, Phone.CONTENT_URI, 30006, requestCode, l);
    }

    /** An input field with a button that picks a contact's e-mail/phone (result under pickCode); OK on a blank field does nothing. */
    private static EditTextAutoComplete showContactDialog(String value, int titleRes, int labelRes, final Activity a,
            int inputType, final Uri pickUri, final int pickCode, int id, DialogListener l) {
        EditTextAutoComplete e = new EditTextAutoComplete(a);
        e.setInputType(InputType.TYPE_CLASS_TEXT | inputType);
        e.setText(value);
        e.setHint(labelRes);
        Button pick = new Button(a);
        pick.setText(R.string.com_contacts);
        pick.setOnClickListener(v -> {
            // Recorded before the pick starts, so a permission request in readContactData later
            // uses this code.
            pickRequest = pickCode;
            a.startActivityForResult(new Intent(Intent.ACTION_PICK, pickUri), pickCode);
        });
        LinearLayout row = new LinearLayout(a);
        // Width 0 with weight 1 gives the field all the room the button leaves.
        row.addView(e, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(pick);
        // The whole row is shown, but the text is read from e alone. A blank field swallows OK,
        // and Cancel only dismisses.
        showInputDialog(a, a.getString(titleRes), null, row, e, id, (rid, text) -> {
            if (!text.isEmpty()) l.onOkClicked(rid, text);
        }, null);
        return e;
    }

    /**
     * A single-line field that starts with text.
     */
    private static EditText line(Context c, String text) {
        EditText e = new EditText(c);
        e.setSingleLine();
        e.setText(text);
        return e;
    }

    private static void showInputDialog(Activity a, String title, String message, EditText e, int id, DialogListener l) {
        // The field is both what is shown and what is read; Cancel only dismisses.
        showInputDialog(a, title, message, e, e, id, l, null);
    }

    private static void showInputDialog(Activity a, String title, String message, View view, final EditText e,
            final int id, final DialogListener l, DialogInterface.OnClickListener onCancel) {
        // 20dp on the sides, 10dp on top, no bottom padding.
        int pad = (int) (20 * a.getResources().getDisplayMetrics().density);
        LinearLayout frame = new LinearLayout(a);
        frame.setPadding(pad, pad / 2, pad, 0);
        frame.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // OK trims before handing over, so "  x " arrives as "x", and the listener runs on every
        // OK, blank or not.
        AlertDialog d = new AlertDialog.Builder(a).setTitle(title).setMessage(message).setView(frame)
                .setPositiveButton(android.R.string.ok, (di, w) -> l.onOkClicked(id, e.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, onCancel).create();
        prepareDialog(d);
        d.show();
    }

    /** Two-line rows (title, subtitle) for AlertDialog.Builder.setAdapter. */
    public static ArrayAdapter<DialogItem> createDialogAdapter(Context c, List<DialogItem> items) {
        return new ArrayAdapter<DialogItem>(c, android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // ArrayAdapter fills text1 from the item's toString (its title); text2 is set
                // below.
                View v = super.getView(position, convertView, parent);
                // Hiding text2 when there is no subtitle also resets a recycled row that had one.
                setOptionalText((TextView) v.findViewById(android.R.id.text2), getItem(position).subtitle);
                return v;
            }
        };
    }

    private static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * c.getResources().getDisplayMetrics().density);
        l.setPadding(pad, pad / 2, pad, 0);
        return l;
    }

    /** The message and a "do not show again" box that writes the boolean preference key. */
    public static View createDontShowAgainView(Context c, String message, final SharedPreferences prefs, final String key) {
        LinearLayout l = column(c);
        TextView t = new TextView(c);
        t.setText(message);
        CheckBox box = new CheckBox(c);
        box.setText(R.string.com_dont_show_again);
        // Starts from the stored value. Each change is written at once, not when the dialog
        // closes.
        box.setChecked(prefs.getBoolean(key, false));
        box.setOnCheckedChangeListener((b, on) -> prefs.edit().putBoolean(key, on).apply());
        l.addView(t);
        l.addView(box);
        return l;
    }

    /** The companion app's icon, name and version above the body. */
    public static View buildAppInfoView(Context c, Permission app, String version, View body) {
        LinearLayout l = column(c);
        TextView head = new TextView(c);
        PackageManager pm = c.getPackageManager();
        try {
            // The label and icon come from the installed package, with the version appended after
            // a space.
            head.setText(pm.getApplicationLabel(pm.getApplicationInfo(app.packageName, 0)) + " " + version);
            head.setCompoundDrawablesWithIntrinsicBounds(pm.getApplicationIcon(app.packageName), null, null, null);
        } catch (PackageManager.NameNotFoundException e) {
            // When the package is not installed, the enum constant's name is shown, without an
            // icon.
            head.setText(app.name());
        }
        // The gap beside the icon equals the top padding, 10dp.
        head.setCompoundDrawablePadding(l.getPaddingTop());
        l.addView(head);
        if (body != null) l.addView(body);
        return l;
    }

    /**
     * The groups with "add"; a group offers rename, delete and search (GroupListener). Closing a
     * sub-dialog calls onCancel; a change asks an ActionBarListener host to reload its groups.
     */
    public static void showGroupsDialog(final List<GroupItem> groups, int titleRes, final int searchRes, final Activity a,
            final GroupListener l) {
        String[] names = new String[groups.size()];
        // toString gives "" for a group without a name.
        for (int i = 0; i < names.length; i++) names[i] = groups.get(i).toString();
        new AlertDialog.Builder(a).setTitle(titleRes)
                .setItems(names, (d, w) -> showGroupActions(groups.get(w), searchRes, a, l))
                .setPositiveButton(R.string.add, (d, w) -> showGroupName(null, a, l))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private static void showGroupActions(final GroupItem g, int searchRes, final Activity a, final GroupListener l) {
        // Order matters: the click handler reads index 0 as rename, 1 as delete and 2 as search.
        // Only the Cancel buttons call onCancel, not other ways of closing.
        String[] actions = {a.getString(R.string.com_rename), a.getString(R.string.delete), a.getString(searchRes)};
        new AlertDialog.Builder(a).setTitle(g.toString()).setItems(actions, (d, w) -> {
            if (w == 0) showGroupName(g, a, l);
            else if (w == 1) new AlertDialog.Builder(a).setIcon(getWarningIcon(a)).setTitle(g.toString())
                    .setMessage(R.string.com_msg_delete).setPositiveButton(android.R.string.yes, (d2, w2) -> {
                        // The result of onDeleteGroup is not checked; the host reloads in any
                        // case.
                        l.onDeleteGroup(g.id);
                        reloadGroups(a);
                    }).setNegativeButton(android.R.string.no, (d2, w2) -> l.onCancel()).show();
            else l.onSearchClick(g.id);
        }).setNegativeButton(android.R.string.cancel, (d, w) -> l.onCancel()).show();
    }

    /** Name input for a new group (g null) or a rename. */
    private static void showGroupName(final GroupItem g, final Activity a, final GroupListener l) {
        // Empty for a new group, the current name for a rename.
        final EditText e = line(a, g == null ? "" : g.getName());
        e.setHint(R.string.com_group_name);
        showInputDialog(a, a.getString(g == null ? R.string.add : R.string.com_rename), null, e, e, 0, (id, name) -> {
            // An empty name, after trimming, counts as cancel and reloads nothing. The results of
            // onNewGroup and onEditGroup are not read.
            if (name.isEmpty()) l.onCancel();
            else if (g == null) l.onNewGroup(name, e);
            else l.onEditGroup(g.id, name, e);
            if (!name.isEmpty()) reloadGroups(a);
        }, (di, w) -> l.onCancel());
    }

    private static void reloadGroups(Activity a) {
        // Hosts that are not an ActionBarListener get no call.
        if (a instanceof ActionBarListener) ((ActionBarListener) a).onReloadGroups();
    }

    /** An entry of a group or period selector: an id, a name and one flag. */
    public static class GroupItem {
        /**
         * Public and mutable, unlike name and flag.
         */
        public long id;
        private final String name;
        /**
         * One flag with two readings: isEditable and isFavorite return the same value, and which
         * one applies depends on the list.
         */
        private final boolean flag;

        public GroupItem(long id) {
            this(id, null, false);
        }

        public GroupItem(long id, String name) {
            this(id, name, false);
        }

        public GroupItem(long id, String name, boolean flag) {
            this.id = id;
            this.name = name;
            this.flag = flag;
        }

        public String getName() {
            return name;
        }

        public long getGroupId() {
            return id;
        }

        /** The flag marks a group whose members can be edited and deleted. */
        public boolean isEditable() {
            return flag;
        }

        /** The same flag, read where it marks a favourite group. */
        public boolean isFavorite() {
            return flag;
        }

        @Override
        public String toString() {
            return name == null ? "" : name;
        }
    }

    /** An entry of a list dialog: an id with a title and an optional subtitle. */
    public static class DialogItem {
        private final int id;
        public final String title;
        public final String subtitle;

        public DialogItem(int id, String title) {
            this(id, title, null);
        }

        public DialogItem(int id, String title, String subtitle) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
        }

        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            // ArrayAdapter uses this as the row text.
            return title;
        }
    }

    /** The companion apps this app shares data with. */
    public enum Permission {
        Territory("com.service.territory"),
        MeetingSchedule("com.service.meetingschedule"),
        Secretary("com.service.secretary"),
        Toolmaps("com.service.toolmaps"),
        WaterMeter("com.service.watermeter"),
        Relatorios("com.servico.relatorios");

        /**
         * Read by isPackageInstalled callers and by buildAppInfoView; name() is the label used
         * when the package is absent.
         */
        public final String packageName;

        Permission(String packageName) {
            this.packageName = packageName;
        }
    }

    public interface DialogListener {
        /**
         * Receives the id given to the dialog and the trimmed text.
         */
        void onOkClicked(int id, String value);
    }

    public interface ChangeListener {
        void onChanged(View sender);
    }

    public interface BackListener {
        boolean onBack();
    }

    public interface GroupListener {
        /**
         * showGroupName passes the name field as v; the returned values are not read there.
         */
        long onNewGroup(String name, View v);

        boolean onEditGroup(long id, String name, View v);

        boolean onDeleteGroup(long id);

        void onSearchClick(long id);

        void onCancel();
    }

    public interface CursorItemListener {
        void onCursorItemClick(Cursor c, View v, int position, boolean flag);
    }

    /** A host that reloads its contact photos (thumbnail option) and its groups (groups dialog). */
    public interface ActionBarListener {
        boolean onReloadRequested();

        void onReloadGroups();
    }

    /** A host that reloads after permissions (207) or settings (9243) may have changed. */
    public interface PermissionListener {
        void onRestartRequested();

        void onRefreshRequested();
    }
}
