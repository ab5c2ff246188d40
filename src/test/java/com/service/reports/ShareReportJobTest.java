/*
 * Drives the report screens end to end under Robolectric against the app's own data store and
 * preferences. The helper ana seeds one publisher with two days of service, 5:00 and 7:40, so
 * every test starts from a 12:40 month. minutesOn reads a day back as total minutes, clickItem and
 * started drive the latest dialog and capture the intent it launches, and cells reads any produced
 * workbook as displayed text. The seeded rows must be written before a screen or an export reads
 * them.
 */
package com.service.reports;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.ServiceTime;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import excel.ExcelFile;
import files.FileUtils.ExportSettings;
import files.FileUtils.StoredFile;

@RunWith(RobolectricTestRunner.class)
public class ShareReportJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Ana Lopez, auxiliary pioneer: 5 h and 5 placements on day 2, 7 h 40 min and 2 studies on day 3. */
    private ReportHelper.PublisherFilter ana(int year, int month) {
        // The publisher is saved first, because its id builds the filter; the service rows are
        // then saved through a second source bound to that filter.
        ReportDataSource db = new ReportDataSource(app, false);
        db.open();
        Bundle p = new Bundle();
        p.putString("FirstName", "Ana");
        p.putString("LastName", "Lopez");
        ReportHelper.PublisherFilter f = new ReportHelper.PublisherFilter(db.savePublisher(p), "Ana Lopez", true);
        db = new ReportDataSource(app, false, f);
        db.open();
        // Each row is day, hours, minutes, placements and Bible studies, so the month totals 5:00
        // + 7:40 = 12:40, with 5 placements and 2 studies.
        int[][] rows = {{2, 5, 0, 5, 0}, {3, 7, 40, 0, 2}};
        for (int[] r : rows) {
            Bundle s = new Bundle();
            s.putInt("Year", year); s.putInt("Month", month); s.putInt("Day", r[0]); s.putInt("Hours", r[1]);
            s.putInt("Minutes", r[2]); s.putInt("Placements", r[3]); s.putInt("BibleStudies", r[4]); s.putInt("PioneerReport", 1);
            db.saveService(s);
        }
        return f;
    }

    /**
     * Reads one day back as hours × 60 + minutes, or 0 when the query finds no row; a rounding
     * move shows up here as signed minutes, such as -20 on the day that gave time away.
     */
    private int minutesOn(ReportHelper.PublisherFilter f, int y, int m, int d) {
        ReportDataSource db = new ReportDataSource(app, true, f);
        db.open();
        try (Cursor c = db.query(new CalendarDate(y, m, d), 2)) {
            return c.moveToFirst() ? c.getInt(c.getColumnIndex("Hours")) * 60 + c.getInt(c.getColumnIndex("Minutes")) : 0;
        }
    }

    /**
     * Idles once so the dialog just shown is the latest one, and checks the item's label before
     * clicking, so a reordered list fails here instead of running the wrong action.
     */
    private static void clickItem(int index, String expected) {
        UiTestUtil.idleUntil(() -> true, 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.getListView().getAdapter().getItem(index).toString().contains(expected));
        shadowOf(d).clickOnItem(index);
    }

    /**
     * Waits up to ten seconds for a launched intent and consumes it, so the next call sees the
     * following launch; a chooser is unwrapped through EXTRA_INTENT so callers see the real SEND
     * or VIEW intent.
     */
    private static Intent started(Activity a) {
        UiTestUtil.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        return chooser.hasExtra(Intent.EXTRA_INTENT) ? chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
    }

    /**
     * Opens the URI through the content resolver, so file and content URIs both work, and turns
     * each cell into the text a user sees; a missing row gives an empty list, and the list ends at
     * the row's last cell.
     */
    private List<String> cells(Uri uri, int sheet, int row) throws Exception {
        List<String> out = new ArrayList<>();
        try (InputStream in = app.getContentResolver().openInputStream(uri); Workbook wb = WorkbookFactory.create(in)) {
            Row r = wb.getSheetAt(sheet).getRow(row);
            for (int i = 0; r != null && i < r.getLastCellNum(); i++) out.add(new DataFormatter().formatCellValue(r.getCell(i)));
        }
        return out;
    }

    /**
     * Follows the first child down the tree until it reaches a ListView; this finds the list
     * inside the options popup.
     */
    private static ListView list(View v) {
        while (!(v instanceof ListView)) v = ((ViewGroup) v).getChildAt(0);
        return (ListView) v;
    }

    @Test
    public void shareSendAndExportTheMonthFromTheReportCard() throws Exception {
        CalendarDate m = DateUtils.today();
        ReportHelper.PublisherFilter f = ana(m.year, m.month);
        // The filter is stored in the "main" preferences so MainActivity opens on this publisher.
        f.saveTo(app.getSharedPreferences("main", 0));
        File form = new File(app.getFilesDir(), "S-4 2023.xlsx"); // the S-4 form chosen in Settings: the 2023 layout
        try (InputStream in = app.getAssets().open("S4.xlsx")) {
            java.nio.file.Files.copy(in, form.toPath());
        }
        // Turns on the legacy layout, the S-4 spreadsheet and the S-4 form, which points at the
        // copied file, plus all three send channels; each recipient later identifies its item in
        // the send dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefLegacy", true).putBoolean("prefReportS4Xls", true)
                .putBoolean("prefReportS4", true).putString("prefReportS4Uri", Uri.fromFile(form).toString())
                .putBoolean("prefReportsSendEmail", true).putString("prefReportsEmail", "sec@x.org")
                .putBoolean("prefReportsSendSMS", true).putString("prefReportsSMS", "555")
                .putBoolean("prefReportsSendWhatsApp", true).putString("prefReportsWhatsApp", "+34 600").apply();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        // Waits for the card to show the seeded total, 5:00 + 7:40 = 12:40.
        UiTestUtil.idleUntil(() -> UiTestUtil.visibleTexts(root).contains("12:40"), 5000);
        View card = root.findViewById(R.id.ReportTotal);
        String month = m.format(a);

        card.findViewById(R.id.btnShare).performClick();
        // Sharing sends the month as plain text with the unrounded total.
        Intent share = started(a);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(text, text.contains(month) && text.contains("Hours: 12:40") && text.contains("Placements: 5") && text.contains("Bible studies: 2"));

        root.findViewById(101).performClick();          // bottom menu: export
        // Rounding up adds 20 minutes: 12:40 + 20 = 13:00.
        clickItem(0, "+20");                              // round up
        UiTestUtil.idleUntil(() -> UiTestUtil.visibleTexts(root).contains("13:00"), 5000);
        // next is the first day of the following month and last is the day before it, the last day
        // of this month.
        CalendarDate next = new CalendarDate(m.year, m.month, 1);
        next.addMonths(1);
        CalendarDate last = next.copy();
        last.addDays(-1);
        // The 20 minutes are added on the month's last day and taken back on the next month's
        // first day, so the two months together keep the same time.
        assertEquals(20, minutesOn(f, last.year, last.month, last.day));
        assertEquals(-20, minutesOn(f, next.year, next.month, next.day));

        // The e-mail carries the filled S-4 form first and the exported spreadsheet second; row 10
        // of the form holds the summary with the rounded 13:00.
        clickItem(0, "sec@x.org");                        // e-mail with the S-4 spreadsheet
        Intent mail = started(a);
        List<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(List.of("Summary", "Hours: 13:00; Bible studies: 2"), cells(attached.get(0), 0, 10)); // the form's fields
        Uri xlsx = attached.get(1);
        assertTrue(xlsx.getPath().endsWith(".xlsx"));
        // Rows 2 and 3 hold the name and the month in column 1; rows 6 and 7 hold the studies and
        // the rounded hours in column 2.
        assertEquals("Ana Lopez", cells(xlsx, 0, 2).get(1));
        assertEquals(month, cells(xlsx, 0, 3).get(1));
        assertEquals("2", cells(xlsx, 0, 6).get(2));
        assertEquals("13:00", cells(xlsx, 0, 7).get(2));

        root.findViewById(101).performClick();
        // Items 1 and 2 are the SMS and WhatsApp channels, told apart by their recipients.
        clickItem(1, "555");
        Intent sms = started(a);
        assertTrue(sms.getStringExtra("sms_body").contains("Hours: 13:00"));
        root.findViewById(101).performClick();
        clickItem(2, "+34 600");
        // The WhatsApp text travels encoded in the data URI, so it is decoded before the name line
        // in asterisks is matched.
        assertTrue(Uri.decode(started(a).getDataString()).contains("*Name: Ana Lopez*"));

        card.findViewById(R.id.btnOptions).performClick();
        UiTestUtil.idleUntil(() -> true, 0);
        // The options menu is a popup in its own window, the one added last, so it is found
        // through the window manager and not through the activity's view tree.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        ListView menu = list(windows.get(windows.size() - 1));
        menu.performItemClick(menu.getChildAt(0), 0, 0); // export
        // The report table opens with ACTION_VIEW; row 5 holds the headers and row 6 the first
        // seeded day, day 2.
        clickItem(0, "Report table");
        Intent view = started(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(List.of("Date", "DayofWeek", "Placements", "Video", "Hours", "Minutes", "Return visits", "Bible studies", "Notes"),
                cells(view.getData(), 0, 5));
        assertEquals(new CalendarDate(m.year, m.month, 2).formatTitle(a).toString(), cells(view.getData(), 0, 6).get(0));
        // Row 8 is the month's last day, which holds only the 20 rounding minutes: hours 0,
        // minutes 20, blank counts, and the list stops at Minutes because no later cell exists.
        assertEquals(List.of(last.formatTitle(a).toString(), last.formatWeekday(a), "", "", "0", "20"), cells(view.getData(), 0, 8));

        // storage permission for the e-mail's attachments (704) granted: the e-mail is sent again
        a.onRequestPermissionsResult(704, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{0});
        assertEquals(Intent.ACTION_SEND_MULTIPLE, started(a).getAction());
        // the chosen S-4 form is gone: the e-mail carries the spreadsheet alone
        assertTrue(form.delete());
        root.findViewById(101).performClick();
        clickItem(0, "sec@x.org");
        // With the form file deleted, only the spreadsheet is attached, at the same URI as the
        // earlier export.
        assertEquals(List.of(xlsx), started(a).getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void roundingDownMovesTheOddMinutesToTheNextMonth() {
        // February 2024 has 29 days, so the rounding lands on the 29th.
        ReportHelper.PublisherFilter f = ana(2024, 2);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // The card is built on a bare Activity and bound by hand, so the export dialog is tested
        // without MainActivity.
        CardReport card = new CardReport(act, null);
        card.settings = CardReport.loadSettings(act);
        ReportDataSource db = new ReportDataSource(app, true, f);
        db.open();
        ReportDataSource.ReportData data = db.load(new CalendarDate(2024, 2, 1), 1);
        data.publisher = f;
        card.bind(data);
        card.onExportClick();
        // Item 1 rounds down, 12:40 - 40 = 12:00: the 40 minutes are taken from February 29 and
        // added on March 1.
        clickItem(1, "-40");
        assertEquals(-40, minutesOn(f, 2024, 2, 29));
        assertEquals(40, minutesOn(f, 2024, 3, 1));
        assertEquals("12:00", card.report.hours.format(act));
    }

    @Test
    public void buildNotesJoinsReadOnlyDistanceLdcAndNotes() {
        Activity act = Robolectric.buildActivity(Activity.class).get();
        ReportDataSource.ReportRecord r = new ReportDataSource.ReportRecord();
        r.extras = new ReportDataSource.Field(null, null, new ServiceTime(0, 0), false);
        ReportDataSource.ReportOptions o = new ReportDataSource.ReportOptions();
        CardReport.ReportSettings s = new CardReport.ReportSettings();
        // With every part empty the result is an empty string; notes alone come back unchanged.
        assertEquals("", ReportExporter.buildNotes(act, r, o, s));
        r.notes = "x";
        assertEquals("x", ReportExporter.buildNotes(act, r, o, s));
        // Setting mode 1, count 3, reportType 2 and a non-zero extras time turns on three labelled
        // parts, each ending in a semicolon, before the notes on a new line; 2:30 is printed as
        // hours:minutes.
        o.mode = 1;
        r.count = 3;
        s.reportType = 2;
        r.extras = new ReportDataSource.Field(null, null, new ServiceTime(2, 30), false);
        assertEquals("Read only.; Kilometers: 3; Theocratic projects: 2:30;\nx", ReportExporter.buildNotes(act, r, o, s));
    }

    /**
     * Builds a workbook that holds only sheets with the given names, opens it through ExcelFile
     * and returns the recognised title and footer; an unrecognised form is reset and the result of
     * saving it is returned.
     */
    private String labelsOf(String... sheets) throws Exception {
        File form = File.createTempFile("form", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(form)) {
            for (String s : sheets) wb.createSheet(s);
            wb.write(out);
        }
        ExcelFile file = new ExcelFile(app);
        assertTrue(file.open(new StoredFile(form), false, new StoredFile(form.getParentFile()), "out"));
        ReportExporter.ReportLabels labels = new ReportExporter.ReportLabels(app, file);
        return labels.isUnrecognized() ? "reset " + file.save() : labels.getTitle() + " / " + labels.getFooter();
    }

    @Test
    public void reportLabelsRecogniseTheFormBySheetName() throws Exception {
        // The title comes from a matching form sheet; a footer sheet alone falls back to the
        // generic title; the E1 footer alone maps to the E2 labels; an unrelated sheet is
        // unrecognised, and saving it after the reset gives null.
        assertEquals("S-4 2023 / Footer", labelsOf("S-4 footer", "S-4 2023"));
        assertEquals("Service reports / S-4 footer", labelsOf("S-4 footer"));
        assertEquals("Service reports / S-4 footer R1", labelsOf("S-4 footer R1"));
        assertEquals("S-4 E1 / S-4 footer E1", labelsOf("S-4 footer E1", "S-4 E1"));
        assertEquals("S-4 E2 / S-4 footer E2", labelsOf("S-4 footer E1"));
        assertEquals("reset null", labelsOf("Sheet1"));
    }

    @Test
    public void exportColumnsLeaveTheCountsOutWhenHoursAreSplit() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).get();
        ReportHelper.PublisherFilter f = ana(2025, 3);
        Uri daily = ReportFragment.exportReport(f, ExportSettings.Export, act, "Ana", new CalendarDate(2025, 3, 1), 1);
        // For March 2025 the daily export leaves out Placements, Video and Return visits, while
        // October 2023 below keeps them.
        assertEquals(List.of("Date", "DayofWeek", "Hours", "Minutes", "Bible studies", "Notes"), cells(daily, 0, 5));
        Uri year = ReportFragment.exportReport(f, ExportSettings.Export, act, "Ana", new CalendarDate(2025, 3, 1), 5);
        assertEquals(List.of("Month", "Hours", "Bible studies", "Pioneer", "Notes"), cells(year, 0, 5));
        // The year layout writes hours as decimals: 12:40 is 760 / 60 = 12.67.
        assertEquals(List.of("March", "12.67", "2", "Yes"), cells(year, 0, 6));
        Uri before = ReportFragment.exportReport(f, ExportSettings.Export, act, "Ana", new CalendarDate(2023, 10, 1), 1);
        assertEquals(List.of("Date", "DayofWeek", "Placements", "Video", "Hours", "Minutes", "Return visits", "Bible studies", "Notes"),
                cells(before, 0, 5));
        // a month with only minutes is written as decimal hours, also in the LDC column
        ReportDataSource db = new ReportDataSource(app, false, f);
        db.open();
        // April 1 holds 50 minutes and 50 LDC minutes; with prefLDC set, columns 1 and 4 of row 7
        // both show 50 / 60 = 0.83.
        Bundle april = new Bundle();
        april.putInt("Year", 2025); april.putInt("Month", 4); april.putInt("Day", 1); april.putInt("Minutes", 50); april.putInt("MinutesLDC", 50);
        db.saveService(april);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefLDC", true).apply();
        List<String> months = cells(ReportFragment.exportReport(f, ExportSettings.Export, act, "Ana", new CalendarDate(2025, 3, 1), 5), 0, 7);
        assertEquals(List.of("April", "0.83", "0.83"), List.of(months.get(0), months.get(1), months.get(4)));
    }
}
