/*
 * Works the settings screen reached from the drawer, along with the report reminder and the
 * spreadsheet imports behind it. Each change is checked in the default preferences, the visible
 * summaries, the alarm manager and the reports.db tables. The helper click taps a preference's row
 * in the fragment's ListView, and answer fills a dialog's EditText and confirms. The helpers pick
 * and importSheet walk an import item past its how-to dialog and hand a file back as the document
 * picker's result. The settings field must hold a built SettingsActivity before any of these
 * helpers run.
 */
package com.service.reports;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.service.reports.preferences.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.function.Predicate;

import excel.ExcelWorkbook;
import l3.DrawerModel;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private SettingsActivity settings;

    @Test
    public void settingsFromTheDrawer() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // With the report reminder off, starting the main screen schedules nothing. Removing the
        // key restores its default, which is on.
        prefs.edit().putBoolean("prefConfRemindReport", false).apply();
        Robolectric.buildActivity(MainActivity.class).setup(); // the report reminder off: no alarm
        assertNull(alarms.peekNextScheduledAlarm());
        prefs.edit().remove("prefConfRemindReport").apply();
        // paulo has a first and a last name, while typed has only a full name; the name-order
        // setting later treats the two differently.
        Bundle paulo = new Bundle(), typed = new Bundle();
        paulo.putString("FirstName", "Paulo");
        paulo.putString("LastName", "Ferreira");
        typed.putString("FullName", "Zeca Lima");
        ReportDataSource data = new ReportDataSource(app, false);
        data.open();
        data.savePublisher(paulo);
        data.savePublisher(typed);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Calendar first = Calendar.getInstance(); // on by default: the start arms it for the 1st of next month, 12:00
        first.add(Calendar.MONTH, 1);
        // Sets noon on the 1st of next month; for example, a start in March arms 12:00:00.000 on 1
        // April.
        first.set(first.get(Calendar.YEAR), first.get(Calendar.MONTH), 1, 12, 0, 0);
        first.set(Calendar.MILLISECOND, 0);
        assertEquals(first.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
        // The drawer item with id -10 carries the settings title and starts SettingsActivity for a
        // result.
        main.onItemClick(new DrawerModel.DrawerItem(-10, main.getString(R.string.action_settings)));
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();

        click("prefDistance");
        // prefDistance opens a popup list; its item 2 stores 2 and shows Kilometers.
        ListView menu = (ListView) find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class::isInstance);
        menu.performItemClick(null, 2, 2);
        assertEquals(2, prefs.getInt("prefDistance", 0));
        assertTrue(shows("Kilometers"));
        click("prefLDC");
        answer("Building");
        assertTrue(prefs.getBoolean("prefLDC", false) && shows("Enabled: Building"));
        click("prefReportsSendEmail");
        answer(" "); // a blank address leaves the channel off
        assertFalse(prefs.getBoolean("prefReportsSendEmail", false) || prefs.contains("prefReportsEmail"));
        click("prefReportsSendEmail");
        // A real address turns the channel on and becomes the summary.
        answer("ana@example.org");
        assertTrue(prefs.getBoolean("prefReportsSendEmail", false) && shows("ana@example.org"));

        click("prefConfRemindReport"); // on by default: off, then on
        assertNull(alarms.peekNextScheduledAlarm());
        click("prefConfRemindReport");
        // getNextScheduledAlarm removes the alarm it returns, so the later check sees only the
        // alarm set afterwards.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(first.getTimeInMillis(), alarm.triggerAtTime);
        // Firing the alarm posts the reminder and rearms the alarm. The rearmed time equals the
        // first one because the test clock has not moved.
        alarm.operation.send();
        UiTestUtil.idleUntil(() -> true, 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Time to send your report", nm.getActiveNotifications()[0].getNotification().extras.getCharSequence("android.title").toString());
        assertEquals(first.getTimeInMillis(), alarms.getNextScheduledAlarm().triggerAtTime); // the month after
        // The notification's first action delays the reminder and removes the notification.
        nm.getActiveNotifications()[0].getNotification().actions[0].actionIntent.send();
        UiTestUtil.idleUntil(() -> true, 0);
        assertEquals(0, nm.getActiveNotifications().length);
        Robolectric.buildActivity(MainActivity.class).setup(); // a start keeps the delay
        // The delayed alarm is about one day from now, within a minute, instead of the 1st of next
        // month.
        assertEquals(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, alarms.getNextScheduledAlarm().triggerAtTime, 60000);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The row with an empty first name is skipped, so two of three rows are imported, both
        // into one Bible class group.
        importSheet("IMPORT_INTERESTED_SR", "Rows imported: 2", new String[]{"Ana", "Lopez", "Bible class"},
                new String[]{"", "Nobody", "Bible class"}, new String[]{"Luis", "Mora", "Bible class"});
        assertEquals("Ana Lopez|Bible class,Luis Mora|Bible class", rows("SELECT FullName, Description FROM interested "
                + "JOIN interested_groups g ON idGroup=g._id ORDER BY FullName"));
        // The dates 2026-03-05 and 2026-03-06 land on days 5 and 6, and the missing minutes cell
        // stores 0.
        importSheet("IMPORT_REPORTS_SR", "Rows imported: 2", new String[]{"Juan Perez", "2026-03-05", "2", "30"},
                new String[]{"Juan Perez", "2026-03-06", "1"});
        assertEquals("Juan Perez|5|2|30,Juan Perez|6|1|0", rows("SELECT FullName, Day, Hours, Minutes FROM services s "
                + "JOIN publishers p ON s.idPublisher=p._id ORDER BY Day"));

        // A file that is not a workbook ends in a message without adding service rows.
        File broken = new File(app.getCacheDir(), "broken.xlsx");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a workbook".getBytes());
        }
        pick("IMPORT_REPORTS_SR", broken);
        // Any showing dialog counts as the message here; the services table still has 2 rows.
        UiTestUtil.idleUntil(() -> message() != null, 10000);
        assertEquals(2, rows("SELECT * FROM services").split(",").length);

        click("prefConfLastNameFirst"); // names from first and last name read last name first; a typed full name stays
        // Handing the settings result back lets the drawer show the new name order, which is
        // polled for up to 5 s.
        shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        UiTestUtil.idleUntil(() -> drawer.getCount() > 4 && "Ferreira Paulo".equals(((DrawerModel.DrawerItem) drawer.getItemAtPosition(2)).getTitle()), 5000);
        // The imported Juan Perez reads Perez Juan, while the typed Zeca Lima keeps its order.
        assertEquals("Perez Juan|Zeca Lima", ((DrawerModel.DrawerItem) drawer.getItemAtPosition(3)).getTitle() + "|"
                + ((DrawerModel.DrawerItem) drawer.getItemAtPosition(4)).getTitle());
        // Interested people's names are rewritten in the database as well.
        assertEquals("Lopez Ana,Mora Luis", rows("SELECT FullName FROM interested ORDER BY FullName"));
    }

    @Test
    public void whatsAppNumberGetsPlusAndCountryCode() {
        // A package named com.whatsapp and a Spanish SIM country are set up before the settings
        // screen is built.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("es");
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A bare local number gets +34, a number already starting with 34 gets only the plus, and
        // a number typed with + is kept as typed.
        String[][] cases = {{"612345678", "+34612345678"}, {"34612345678", "+34612345678"}, {"+351 912", "+351 912"}};
        for (String[] c : cases) {
            // Turns the channel off first if the previous case left it on, so each tap opens the
            // number dialog.
            if (prefs.getBoolean("prefReportsSendWhatsApp", false)) click("prefReportsSendWhatsApp");
            click("prefReportsSendWhatsApp");
            answer(c[0]);
            assertEquals(c[1], prefs.getString("prefReportsWhatsApp", ""));
            assertTrue(shows(c[1]));
        }
    }

    /** Rows without a first name / date are skipped; groups and publishers are found by name (any case) or made once. */
    @Test
    public void importRowRules() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Tapping an import item first shows a how-to naming the columns; it is dismissed without
        // importing.
        for (String[] howTo : new String[][]{{"IMPORT_INTERESTED_SR", "I: E-mail"}, {"IMPORT_REPORTS_SR", "D: Minutes"}}) {
            click(howTo[0]); // the how-to names the columns as they are read
            assertTrue(message().toString().contains(howTo[1]));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // Five rows, one without a first name, so four are imported. Tom has no group, Rosa's
        // "class" matches the existing Class group regardless of case, and the phone is stored
        // without spaces and dashes.
        importSheet("IMPORT_INTERESTED_SR", "Rows imported: 4",
                new String[]{"Eva", "Ruiz", "Class", "1", "+34 612-345 678", "", "", "", "eva@example.org", "Main St 1", "Note"},
                new String[]{"", "Skipped", "Class"}, new String[]{"Tom", "", "", "0"},
                new String[]{"Ian", "Gil", "Other"}, new String[]{"Rosa", "Paz", "class"});
        // Rows come ordered by FullName, and Tom's missing group description prints as null from
        // the left join.
        assertEquals("Eva Ruiz|Class|1|+34612345678|eva@example.org|Main St 1|Note,Ian Gil|Other|0||||"
                + ",Rosa Paz|Class|0||||,Tom|null|0||||", rows("SELECT FullName, Description, Student, PhoneMobile, "
                + "Email, Street, i.Notes FROM interested i LEFT JOIN interested_groups g ON idGroup=g._id ORDER BY FullName"));
        // Four rows, one without a date, so three are imported. Hours 1 plus 90 minutes become
        // 2:30, and "juan perez " matches Juan Perez. 06/03/2026 reads as 6 March, and 46086 is
        // read as 5 March 2026, as the result shows.
        importSheet("IMPORT_REPORTS_SR", "Rows imported: 3",
                new String[]{"Juan Perez", "2026-03-05", "1", "90", "2", "3", "1", "Good", "w1, g2"},
                new String[]{"Juan Perez", "", "5"}, new String[]{"juan perez ", "06/03/2026", "1"},
                new String[]{"Ana Gomez", "46086", "0", "45"});
        assertEquals("Ana Gomez|2026|3|5|0|45|0|0|0||,Juan Perez|2026|3|5|2|30|2|3|1|Good|w1, g2,Juan Perez|2026|3|6|1|0|0|0|0||",
                rows("SELECT FullName, Year, Month, Day, Hours, Minutes, Placements, ReturnVisits, BibleStudies, s.Notes, "
                        + "Publications FROM services s JOIN publishers p ON s.idPublisher=p._id ORDER BY FullName, Day"));
    }

    /** Picks a one-sheet workbook with a header row and the rows for the import item; checks the result dialog. */
    private void importSheet(String key, String result, String[]... rows) throws Exception {
        // Row 0 holds a single header cell and is not imported; data rows start at row 1.
        ExcelWorkbook wb = new ExcelWorkbook();
        ExcelWorkbook.ExcelSheet sheet = wb.getSheet(0);
        sheet.setValue(0, 0, "Header");
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length; c++) sheet.setValue(r + 1, c, rows[r][c]);
        // The file goes in the cache directory under the item key, so each import item reuses its
        // own file name.
        File file = new File(app.getCacheDir(), key + ".xlsx");
        try (FileOutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        }
        pick(key, file);
        // Waits up to 10 s for a showing dialog whose message starts with "Rows imported", then
        // compares the whole message.
        UiTestUtil.idleUntil(() -> String.valueOf(message()).startsWith("Rows imported"), 10000);
        assertEquals(result, message().toString());
        clickPositive();
    }

    /** Taps the import item, goes on from its how-to and hands the file back as the document picker would. */
    private void pick(String key, File file) {
        // The item first shows its how-to, whose positive button starts the document picker for a
        // result; that result is answered with the file's Uri.
        click(key);
        clickPositive();
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * Returns the latest alert dialog's message, or null when no dialog is showing; the import
     * checks poll it.
     */
    private CharSequence message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? shadowOf(d).getMessage() : null;
    }

    /**
     * Opens reports.db read-only for raw SQL and joins columns with | and rows with a comma. Null
     * cells print as "null".
     */
    private String rows(String sql) {
        StringBuilder sb = new StringBuilder();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("reports.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY); Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                sb.append(sb.length() > 0 ? "," : "");
                for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? "|" : "").append(c.getString(i));
            }
        }
        return sb.toString();
    }

    /** Taps the preference's row in the settings list. */
    private void click(String key) {
        // Matches the adapter item against the fragment's Preference by identity; the scan assumes
        // the key is in the list.
        Object pref = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container)).findPreference(key);
        ListView list = (ListView) find(settings.findViewById(R.id.container), ListView.class::isInstance);
        int pos = 0;
        while (list.getAdapter().getItem(pos) != pref) pos++;
        // Scrolls to the row first, so getChildAt can reach it among the visible children using
        // the position less the first visible one.
        list.setSelection(pos);
        UiTestUtil.idleUntil(() -> true, 0);
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
        UiTestUtil.idleUntil(() -> true, 0);
    }

    private boolean shows(String text) {
        UiTestUtil.idleUntil(() -> true, 0);
        return UiTestUtil.visibleTexts(settings.getWindow().getDecorView()).contains(text);
    }

    /**
     * Fills the first EditText found in the latest alert dialog, then confirms with its positive
     * button.
     */
    private void answer(String text) {
        ((EditText) find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class::isInstance)).setText(text);
        clickPositive();
    }

    private void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UiTestUtil.idleUntil(() -> true, 0);
    }

    /**
     * Depth-first search from v, testing v itself first; returns null when nothing matches.
     */
    private static View find(View v, Predicate<View> test) {
        if (test.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }
}
