package com.service.reports;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.github.mikephil.charting.data.BarEntry;
import com.service.common.CommonUtils.GroupItem;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.ServiceTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import utils.ErrorHandler;
import utils.StringUtils;

/**
 * The app's database ("reports.db"): publishers, their daily service rows, interested people and
 * groups, return visits and goals. Dates are compared as yyyymmdd numbers. One connection is
 * shared by every instance (open() takes it, close() lets go of it), so cursors handed to loaders
 * stay readable and threads never lock each other out.
 */
public class ReportDataSource {

    /** Column of the monthly cursor with the service year of the row. */
    public static final String HEADER = "ServiceYear";

    private static final String YMD = "(s.Year*10000+s.Month*100+s.Day)";
    private static final String FIRST_LAST = "trim(ifnull(FirstName, '') || ' ' || ifnull(LastName, ''))";
    private static final String[] SERVICE = {"idPublisher", "Year", "Month", "Day", "Hours", "Minutes", "Seconds",
            "HoursLDC", "MinutesLDC", "Miles", "Placements", "Video", "ReturnVisits", "BibleStudies", "PioneerReport",
            "Notes", "Publications"};
    private static final String[] PUBLISHER = {"FirstName", "LastName", "FullName", "IdContact", "thumbnailUri",
            "Notes", "IsMonthly", "Removed"};
    private static final String[] INTERESTED = {"idPublisher", "FirstName", "LastName", "FullName", "IdContact",
            "thumbnailUri", "idGroup", "Student", "Favorite", "Disabled", "PhoneMobile", "PhoneHome", "PhoneWork",
            "Email", "Contact", "Street", "City", "ZipCode", "Notes", "dbl_NE_Latitude", "dbl_NE_Longitude",
            "dbl_SW_Latitude", "dbl_SW_Longitude"};
    private static final String[] VISIT = {"idInterested", "idPublisher", "idService", "Year", "Month", "Day", "Hour",
            "Description", "YearNext", "MonthNext", "DayNext", "HourNext", "DescriptionNext", "ReturnVisit",
            "BibleStudy", "HoursRemind", "Done"};
    private static final String[] SCHEMA = {
            "CREATE TABLE publishers (_id INTEGER PRIMARY KEY, FirstName TEXT, LastName TEXT, FullName TEXT, "
                    + "IdContact TEXT, thumbnailUri TEXT, Notes TEXT, IsMonthly INTEGER DEFAULT 0, Removed INTEGER DEFAULT 0)",
            "CREATE TABLE services (_id INTEGER PRIMARY KEY, idPublisher INTEGER, Year INTEGER, Month INTEGER, "
                    + "Day INTEGER, Hours INTEGER DEFAULT 0, Minutes INTEGER DEFAULT 0, Seconds INTEGER DEFAULT 0, "
                    + "HoursLDC INTEGER DEFAULT 0, MinutesLDC INTEGER DEFAULT 0, Miles REAL DEFAULT 0, "
                    + "Placements INTEGER DEFAULT 0, Video INTEGER DEFAULT 0, ReturnVisits INTEGER DEFAULT 0, "
                    + "BibleStudies INTEGER DEFAULT 0, PioneerReport INTEGER DEFAULT 0, Notes TEXT, Publications TEXT)",
            "CREATE INDEX services_day ON services (idPublisher, Year, Month, Day)",
            "CREATE TABLE interested_groups (_id INTEGER PRIMARY KEY, Description TEXT, Favorite INTEGER DEFAULT 0)",
            "CREATE TABLE interested (_id INTEGER PRIMARY KEY, idPublisher INTEGER, FirstName TEXT, LastName TEXT, "
                    + "FullName TEXT, IdContact TEXT, thumbnailUri TEXT, idGroup INTEGER DEFAULT 0, "
                    + "Student INTEGER DEFAULT 0, Favorite INTEGER DEFAULT 0, Disabled INTEGER DEFAULT 0, "
                    + "PhoneMobile TEXT, PhoneHome TEXT, PhoneWork TEXT, Email TEXT, Contact TEXT, Street TEXT, "
                    + "City TEXT, ZipCode TEXT, Notes TEXT, dbl_NE_Latitude REAL, dbl_NE_Longitude REAL, "
                    + "dbl_SW_Latitude REAL, dbl_SW_Longitude REAL)",
            // Next = YearNext*10000+MonthNext*100+DayNext of a scheduled visit, 0 = none (kept by the writes here)
            "CREATE TABLE returnvisits (_id INTEGER PRIMARY KEY, idInterested INTEGER, idPublisher INTEGER, "
                    + "idService INTEGER DEFAULT 0, Year INTEGER, Month INTEGER, Day INTEGER, Hour TEXT, "
                    + "Description TEXT, YearNext INTEGER DEFAULT 0, MonthNext INTEGER DEFAULT 0, "
                    + "DayNext INTEGER DEFAULT 0, HourNext TEXT, DescriptionNext TEXT, Next INTEGER DEFAULT 0, "
                    + "ReturnVisit INTEGER DEFAULT 0, BibleStudy INTEGER DEFAULT 0, HoursRemind INTEGER DEFAULT 0, "
                    + "Done INTEGER DEFAULT 0)",
            "CREATE TABLE goals (_id INTEGER PRIMARY KEY, idPublisher INTEGER, Year INTEGER, Month INTEGER, "
                    + "MetricType INTEGER DEFAULT 0, Day1 REAL, Day2 REAL, Day3 REAL, Day4 REAL, Day5 REAL, Day6 REAL, "
                    + "Day7 REAL, Notes TEXT)"};

    private static Helper shared;
    private final Context context;
    private final boolean readOnly;
    private final ReportHelper.PublisherFilter filter;
    private SQLiteDatabase db;

    public ReportDataSource(Context context, boolean readOnly) {
        this(context, readOnly, null);
    }

    public ReportDataSource(Context context, boolean readOnly, ReportHelper.PublisherFilter filter) {
        this.context = context;
        this.readOnly = readOnly;
        this.filter = filter;
    }

    public void open() {
        Helper helper = helper(context);
        db = readOnly ? helper.getReadableDatabase() : helper.getWritableDatabase();
        orderNames();
    }

    /** Full names built from the first and last names follow the "last name first" setting; typed ones stay. */
    private void orderNames() {
        String lastFirst = "trim(ifnull(LastName, '') || ' ' || ifnull(FirstName, ''))";
        boolean on = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefConfLastNameFirst", false);
        for (String table : new String[]{"publishers", "interested"})
            db.execSQL("UPDATE " + table + " SET FullName = " + (on ? lastFirst : FIRST_LAST) + " WHERE FullName = " + (on ? FIRST_LAST : lastFirst));
    }

    public void close() {
        db = null;
    }

    private static synchronized Helper helper(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (shared == null || shared.app != app) shared = new Helper(app);
        return shared;
    }

    private static final class Helper extends SQLiteOpenHelper {
        final Context app;

        Helper(Context app) {
            super(app, "reports.db", null, 1);
            this.app = app;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String sql : SCHEMA) db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // ---------------------------------------------------------------- report rows

    /** A row per report of the period of viewMode around date; service year (5) gives monthly rows. */
    public Cursor query(CalendarDate date, int viewMode) {
        return query(date, viewMode, viewMode == 5);
    }

    public Cursor query(CalendarDate date, int viewMode, boolean monthly) {
        int[] r = periodRange(date, viewMode);
        return monthly ? monthly(r[0], r[1]) : daily(r[0], r[1], "s._id");
    }

    /** One row per group ("s._id": a report; the day: all its rows summed), minutes carried into hours. */
    private Cursor daily(int from, int to, String group) {
        List<String> a = new ArrayList<>();
        String time = "CAST(SUM(s.Hours*60+s.Minutes) AS INTEGER)", ldc = "CAST(SUM(s.HoursLDC*60+s.MinutesLDC) AS INTEGER)";
        String sql = "SELECT MIN(s._id) AS _id, s.Year AS Year, s.Month AS Month, s.Day AS Day, "
                + "CAST(strftime('%w', printf('%04d-%02d-%02d', s.Year, s.Month, s.Day)) AS INTEGER) AS DayofWeek, "
                + time + "/60 AS Hours, " + time + "%60 AS Minutes, " + ldc + "/60 AS HoursLDC, " + ldc + "%60 AS MinutesLDC, "
                + "SUM(s.Miles) AS Miles, SUM(s.Placements) AS Placements, SUM(s.Video) AS Video, "
                + "SUM(s.ReturnVisits) AS ReturnVisits, SUM(s.BibleStudies) AS BibleStudies, "
                + names("ReturnVisit", a) + " AS ReturnVisitsNames, " + names("BibleStudy", a) + " AS BibleStudiesNames, "
                + "group_concat(NULLIF(s.Notes, ''), '; ') AS Notes, MAX(s.PioneerReport) AS PioneerReport "
                + "FROM services s WHERE " + pub("s", a) + " AND " + YMD + " BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER) "
                + "GROUP BY " + group + " ORDER BY s.Year, s.Month, s.Day, _id";
        a.add(String.valueOf(from));
        a.add(String.valueOf(to));
        return db.rawQuery(sql, a.toArray(new String[0]));
    }

    private String names(String flag, List<String> a) {
        return "(SELECT group_concat(i.FullName, ', ') FROM returnvisits r JOIN interested i ON i._id = r.idInterested "
                + "WHERE r." + flag + " = 1 AND r.Year = s.Year AND r.Month = s.Month AND r.Day = s.Day AND " + pub("r", a) + ")";
    }

    /** One row per month with data: sums, HEADER = service year, Goal = the month's goal hours ("" = none). */
    private Cursor monthly(int from, int to) {
        MatrixCursor m = new MatrixCursor(new String[]{"_id", "Year", "Month", HEADER, "Hours", "Minutes", "HoursLDC",
                "MinutesLDC", "Miles", "Placements", "Video", "ReturnVisits", "BibleStudies", "Notes", "PioneerReport", "Goal"});
        for (Day d : byMonth(days(from, to)).values()) {
            int y = d.ymd / 100, mo = d.ymd % 100;
            int goal = planMinutes(plan(goalFor(y, mo, 1)), ymd(y, mo, 1), ymd(y, mo, monthEnd(y, mo)));
            m.addRow(new Object[]{d.ymd, y, mo, serviceYear(y, mo), d.time / 60, d.time % 60, d.ldc / 60, d.ldc % 60,
                    d.miles, d.placements, d.videos, d.returnVisits, d.studies, d.notes, d.pioneer, hoursText(goal)});
        }
        return m;
    }

    private List<Day> days(int from, int to) {
        List<Day> list = new ArrayList<>();
        try (Cursor c = daily(from, to, "s.Year, s.Month, s.Day")) {
            while (c.moveToNext()) {
                Day d = new Day();
                d.ymd = ymd(c.getInt(1), c.getInt(2), c.getInt(3));
                d.time = c.getInt(5) * 60 + c.getInt(6);
                d.ldc = c.getInt(7) * 60 + c.getInt(8);
                d.miles = c.getFloat(9);
                d.placements = c.getInt(10);
                d.videos = c.getInt(11);
                d.returnVisits = c.getInt(12);
                d.studies = c.getInt(13);
                d.notes = c.getString(16);
                d.pioneer = c.getInt(17);
                list.add(d);
            }
        }
        return list;
    }

    /** Adds (or takes) minutes to the day's first service row of the publisher, creating it if missing. */
    public void addMinutes(CalendarDate day, int minutes) {
        try (Cursor c = db.rawQuery("SELECT _id, Hours*60+Minutes FROM services WHERE idPublisher=? AND Year=? AND Month=? "
                + "AND Day=? ORDER BY _id LIMIT 1", args(pubId(), day.year, day.month, day.day))) {
            boolean found = c.moveToFirst();
            int total = minutes + (found ? c.getInt(1) : 0);
            if (found) db.update("services", cv("Hours", total / 60, "Minutes", total % 60), "_id=?", args(c.getLong(0)));
            else db.insert("services", null, cv("Hours", total / 60, "Minutes", total % 60, "idPublisher", pubId(),
                    "Year", day.year, "Month", day.month, "Day", day.day));
        }
    }

    /** Deletes the publisher's service rows of the list row (its report when it has "Day", else its month). */
    public boolean deleteReport(Bundle args) {
        if (args == null || filter == null || filter.isAll()) return false;
        List<String> a = new ArrayList<>();
        String where = pub("services", a) + " AND Year=? AND Month=?";
        a.add(String.valueOf(num(args, "Year")));
        a.add(String.valueOf(num(args, "Month")));
        if (args.containsKey("Day")) {
            where += " AND _id=?";
            a.add(String.valueOf(num(args, "_id")));
        }
        return db.delete("services", where, a.toArray(new String[0])) > 0;
    }

    public String fileNameFor(ReportHelper.ReportRequest request) {
        return fileName(request.date, request.index);
    }

    private String fileName(CalendarDate date, int index) {
        int[] r = periodRange(date, index);
        String name = filter == null || filter.isAll() ? "" : publisherName();
        String stamp = r[0] % 100 == 1 && r[1] == r[0] + monthEnd(r[0] / 10000, r[0] / 100 % 100) - 1
                ? String.valueOf(r[0] / 100) : r[0] + "-" + r[1];
        return (TextUtils.isEmpty(name) ? "Report" : name.replaceAll("[\\\\/:*?\"<>|]", "_")) + "_" + stamp + ".csv";
    }

    /** Writes the rows of the period (monthly rows for a service year) as CSV to a file, folder or content uri. */
    public void saveFile(String path, CalendarDate date, int index) {
        File file = new File(path);
        if (!path.startsWith("content:") && !path.endsWith(".csv") && (file.isDirectory() || file.mkdirs()))
            file = new File(file, fileName(date, index));
        try (Cursor c = query(date, index, index == 5);
             OutputStream out = path.startsWith("content:") ? context.getContentResolver().openOutputStream(Uri.parse(path))
                     : new FileOutputStream(file);
             Writer w = new OutputStreamWriter(out, "UTF-8")) {
            writeCsv(c, w);
        } catch (IOException e) {
            ErrorHandler.logError(e, context);
        }
    }

    static void writeCsv(Cursor c, Writer w) throws IOException {
        int first = c.getColumnIndex("_id") == 0 ? 1 : 0;
        for (int row = -1; row == -1 || c.moveToNext(); row++) {
            for (int i = first; i < c.getColumnCount(); i++) {
                String s = row == -1 ? c.getColumnName(i) : c.getString(i);
                if (i > first) w.write(',');
                if (s != null) w.write(s.matches("(?s).*[\",;\n].*") ? "\"" + s.replace("\"", "\"\"") + "\"" : s);
            }
            w.write('\n');
        }
    }

    // ---------------------------------------------------------------- totals, goal, averages, chart

    public ReportData load(CalendarDate date, int periodIndex) {
        ReportData data = new ReportData();
        data.publisher = filter;
        Bundle goalRow = goalFor(date.year, date.month, periodIndex);
        int[] r = periodIndex == 10 && goalRow != null ? goalRange(goalRow) : range(date, periodIndex == 10 ? 1 : periodIndex);
        List<Day> days = days(r[0], r[1]);
        Day total = sum(days);
        int span = epochDay(r[1]) - epochDay(r[0]) + 1;
        boolean byMonth = span > 31;

        ReportRecord rec = data.record = new ReportRecord();
        rec.type = r[0] % 100 == 1 && span == monthEnd(r[0] / 10000, r[0] / 100 % 100) ? 1 : 5;
        rec.date = dateOf(r[0]);
        if (rec.type == 5) {
            rec.date.from = dateOf(r[0]);
            rec.date.to = dateOf(r[1]);
        }
        rec.dateRange = date.copy();
        rec.periodIndex = periodIndex;
        rec.isTotal = filter == null || filter.isAll();
        rec.name = rec.isTotal ? "" : publisherName();
        rec.showName = !TextUtils.isEmpty(rec.name);
        rec.hours = time(total.time);
        rec.ldcTime = time(total.ldc);
        rec.placements = total.placements;
        rec.videos = total.videos;
        rec.returnVisits = total.returnVisits;
        rec.bibleStudies = total.studies;
        rec.miles = Math.round(total.miles);
        rec.notes = byMonth ? null : total.notes;

        Goal goal;
        if (goalRow != null) {
            int[] g = goalRange(goalRow);
            Day done = g[0] == r[0] && g[1] == r[1] ? total : sum(days(g[0], g[1]));
            goal = goalFigures(plan(goalRow), g[0], g[1], ymd(DateUtils.today()), done.time, done.ldc, goalRow.getInt("Month") == 0);
            goal.metricType = goalRow.getInt("MetricType", 0) != 0 ? goalRow.getInt("MetricType") : goalRow.getInt("Month") == 0 ? 5 : 1;
            goal.notes = goalRow.getString("Notes");
            goal.serviceYear = dateOf(g[0]);
        } else {
            goal = new Goal();
            goal.metricType = periodIndex == 5 ? 5 : 1;
            goal.serviceYear = periodIndex == 5 ? dateOf(r[0]) : new CalendarDate(date.year, date.month, 1);
        }
        data.goal = goal;

        ReportOptions o = data.options = new ReportOptions();
        o.goal = goal;
        o.pioneerType = total.pioneer;
        o.mode = rec.isTotal ? 1 : 0;
        o.period = goal.serviceYear;
        o.monthCount = goal.dueDays;
        o.averageHours = goal.dueHours;
        o.requiredAverage = goal.averageNeeded;
        o.projectedAverage = goal.dueAverageDays;
        o.remainingTime = goal.dueAverageMonths;
        o.difference = goal.advanceTime;

        data.periodType = byMonth ? 1 : 0;
        List<Day> units = byMonth ? new ArrayList<>(byMonth(days).values()) : days;
        int n = units(units), aux = 0;
        for (Day m : units) if (byMonth && m.pioneer == 1) aux++;
        rec.pioneerAux = aux > 0 ? aux : null;
        boolean form2023 = rec.type == 5 ? ReportHelper.isAuxRange(rec.date) : ReportHelper.isAuxMonth(rec.date);
        if (span > 1 && n > 0) {
            Average a = data.average = average(units, form2023 ? 1 : 0);
            ExtraTotals t = data.totals = new ExtraTotals();
            t.title = rec.type == 5 ? rec.date.formatRange() : rec.date.format(context);
            t.placements = a.placements;
            t.videos = a.videos;
            t.returnVisits = a.returnVisits;
            t.bibleStudies = a.bibleStudies;
            t.miles = a.miles;
            t.hours = a.time;
            t.ldcTime = a.timeLdc;
        }

        data.entries = entries(days, r[0], byMonth);
        data.startDate = byMonth ? new CalendarDate(r[0] / 10000, r[0] / 100 % 100, 1) : dateOf(r[0]);
        data.startDate.unit = byMonth ? 1 : 0;
        data.config.period = byMonth ? 1 : 2;

        rec.id = (rec.showName ? rec.name + "_" : "") + r[0] / 100;
        rec.period = new Field(null, rec.date, null, rec.type == 5);
        rec.publisher = new Field(rec.name, null, null, false);
        rec.extras = new Field(null, null, rec.ldcTime, false);
        rec.count = rec.miles;
        rec.amount = rec.hours.format(context);
        rec.average = data.totals != null ? data.totals.hours.format(context) : "";
        rec.goal = goal.hasGoal() ? goal.goalTime.format(context) : "";
        // the new form reports a pioneer's hours and the Bible studies, as the share text does
        StringBuilder title = new StringBuilder(form2023 && total.pioneer != 0 ? StringUtils.formatLabel(context, R.string.label_hours, rec.amount) : "");
        int[] counts = {rec.placements, rec.videos, rec.returnVisits, rec.bibleStudies};
        int[] labels = {R.string.text_placements, R.string.text_videos, R.string.text_return_visits, R.string.text_bible_studies};
        for (int i = form2023 ? 3 : 0; i < counts.length; i++)
            if (counts[i] > 0 || form2023) title.append(title.length() > 0 ? "; " : "").append(context.getString(labels[i]))
                    .append(context.getString(R.string.label_separator)).append(' ').append(counts[i]);
        rec.title = title.toString();
        return data;
    }

    /** Averages per unit (a day, or a month for long periods) over the units with data; null without data. */
    static Average average(List<Day> units, int reportType) {
        int n = units(units);
        if (n == 0) return null;
        Day t = sum(units);
        Average a = new Average();
        a.reportType = reportType;
        a.time = time(Math.round(t.time / (float) n));
        a.timeLdc = time(Math.round(t.ldc / (float) n));
        a.miles = t.miles / n;
        a.placements = t.placements / (float) n;
        a.videos = t.videos / (float) n;
        a.returnVisits = t.returnVisits / (float) n;
        a.bibleStudies = t.studies / (float) n;
        return a;
    }

    static int units(List<Day> units) {
        int n = 0;
        for (Day d : units) if (d.time != 0 || d.ldc != 0 || d.miles != 0 || d.placements + d.videos + d.returnVisits + d.studies != 0) n++;
        return n;
    }

    /** Bars of field-service hours, one per day (or month when byMonth) with service rows; x = days (months) after from. */
    static List<BarEntry> entries(List<Day> days, int from, boolean byMonth) {
        List<BarEntry> list = new ArrayList<>();
        int first = byMonth ? from / 10000 * 12 + from / 100 % 100 : epochDay(from);
        for (Day d : byMonth ? byMonth(days).values() : days)
            list.add(new BarEntry((byMonth ? d.ymd / 100 * 12 + d.ymd % 100 : epochDay(d.ymd)) - first, d.time / 60f));
        return list;
    }

    /**
     * Goal figures for a plan of hours per weekday (Monday first, null = day not planned) over
     * [from, to] (yyyymmdd), on day today, with done field minutes and credit (LDC) minutes.
     */
    public static Goal goalFigures(Float[] plan, int from, int to, int today, int done, int credit, boolean yearGoal) {
        Goal g = new Goal();
        int s = epochDay(from), e = epochDay(to), t = epochDay(today), goal = 0, expected = 0, plannedLeft = 0;
        for (Float h : plan) g.exists |= h != null;
        for (int k = s; k <= e; k++) {
            Float h = plan[(k + 3) % 7];
            if (h == null) continue;
            int m = Math.round(h * 60);
            goal += m;
            if (k < t) expected += m;
            else plannedLeft++;
        }
        int progress = done + credit, due = Math.max(0, goal - progress), start = Math.max(s, t);
        g.goalTime = time(goal);
        g.time = time(progress);
        g.creditHours = time(credit);
        g.dueHours = time(due);
        g.dueDays = Math.max(0, e - start + 1);
        if (due > 0 && plannedLeft > 0) g.averageNeeded = time(ceil(due, plannedLeft));
        if (due > 0 && g.dueDays > 0) g.dueAverageDays = time(ceil(due, g.dueDays));
        if (yearGoal && due > 0 && g.dueDays > 0) {
            int first = ymd(start);
            int months = to / 10000 * 12 + to / 100 % 100 - first / 10000 * 12 - first / 100 % 100 + 1;
            g.dueAverageMonths = time(ceil(due, months));
        }
        if (t > s) g.advanceTime = time(progress - expected);
        return g;
    }

    static int planMinutes(Float[] plan, int from, int to) {
        int total = 0;
        for (int k = epochDay(from); plan != null && k <= epochDay(to); k++) {
            Float h = plan[(k + 3) % 7];
            if (h != null) total += Math.round(h * 60);
        }
        return total;
    }

    private static int ceil(int a, int b) {
        return (a + b - 1) / b;
    }

    static String hoursText(int minutes) {
        if (minutes == 0) return "";
        return minutes % 60 == 0 ? String.valueOf(minutes / 60) : String.format(java.util.Locale.US, "%.1f", minutes / 60f);
    }

    // ---------------------------------------------------------------- goals

    /** The goal of Year/Month (Month 0 = service-year goal): _id, idPublisher, Year, Month, MetricType, Notes, Day1..Day7 (double; absent = unchecked); null if none. */
    public Bundle getGoal(int year, int month) {
        if (filter == null || filter.isAll()) return null;
        return one("SELECT * FROM goals WHERE idPublisher=? AND Year=? AND Month=?", args(filter.getId(), year, month));
    }

    /** Stores the goal; hoursPerWeekday is Monday..Sunday, null = unchecked. With no day checked the goal is deleted. */
    public void saveGoal(int year, int month, int metricType, Float[] hoursPerWeekday, String notes) {
        String where = "idPublisher=? AND Year=? AND Month=?";
        String[] a = args(pubId(), year, month);
        ContentValues v = cv("idPublisher", pubId(), "Year", year, "Month", month, "MetricType", metricType, "Notes", notes);
        boolean any = false;
        for (int i = 0; i < 7; i++) {
            any |= hoursPerWeekday[i] != null;
            put(v, "Day" + (i + 1), hoursPerWeekday[i]);
        }
        if (!any) db.delete("goals", where, a);
        else if (db.update("goals", v, where, a) == 0) db.insert("goals", null, v);
    }

    /** The month's goal, else the goal of its service year (only the latter for the service-year view 5). */
    private Bundle goalFor(int year, int month, int viewMode) {
        Bundle g = viewMode == 5 ? null : getGoal(year, month);
        return g != null ? g : getGoal(serviceYear(year, month), 0);
    }

    private static int[] goalRange(Bundle g) {
        int y = g.getInt("Year"), m = g.getInt("Month");
        return m == 0 ? new int[]{ymd(y - 1, 9, 1), ymd(y, 8, 31)} : new int[]{ymd(y, m, 1), ymd(y, m, monthEnd(y, m))};
    }

    private static Float[] plan(Bundle g) {
        if (g == null) return null;
        Float[] plan = new Float[7];
        for (int i = 0; i < 7; i++) if (g.containsKey("Day" + (i + 1))) plan[i] = (float) g.getDouble("Day" + (i + 1));
        return plan;
    }

    // ---------------------------------------------------------------- service rows

    /** Service row by _id (keys = column names; Miles as int); null if missing. */
    public Bundle getService(long id) {
        return one("SELECT * FROM services WHERE _id=?", args(id));
    }

    /** Inserts (no or unknown _id) or updates the service row; idPublisher defaults to the current publisher. */
    public long saveService(Bundle record) {
        ContentValues v = values(record, SERVICE);
        if (num(record, "_id") <= 0 && !v.containsKey("idPublisher")) v.put("idPublisher", pubId());
        long id = save("services", record, v);
        // the visits a new record got (idService -1, see CloseableDatabase) join the stored row
        if (num(record, "_id") <= 0) db.update("returnvisits", cv("idService", id), "idService=-1 AND idPublisher=?", args(v.get("idPublisher")));
        return id;
    }

    /** Deletes the service row; its return visits stay (unlinked). */
    public boolean deleteService(long id) {
        db.update("returnvisits", cv("idService", 0), "idService=?", args(id));
        return db.delete("services", "_id=?", args(id)) > 0;
    }

    /** One service row of an imported report (serv = placements, rva = return visits, rc = Bible studies). */
    public boolean insertReport(long idPublisher, CalendarDate date, int hours, int min, int serv, int rva, int rc,
                                String remarks, String publications) {
        return db.insert("services", null, cv("idPublisher", idPublisher, "Year", date.year, "Month", date.month,
                "Day", Math.max(1, date.day), "Hours", hours + min / 60, "Minutes", min % 60, "Placements", serv,
                "ReturnVisits", rva, "BibleStudies", rc, "Notes", remarks, "Publications", publications)) != -1;
    }

    // ---------------------------------------------------------------- publishers

    /** Publishers for the drawer: _id, FullName, thumbnailUri, IdContact. */
    public Cursor queryPublishers() {
        return db.rawQuery("SELECT _id, FullName, thumbnailUri, IdContact FROM publishers WHERE Removed=0 "
                + "ORDER BY FullName COLLATE NOCASE", null);
    }

    /** Publishers of a list group (-3 = own publishers, else all), filtered by search, in the given ORDER BY. */
    public Cursor queryGroupMembers(String orderBy, String search, GroupItem group) {
        List<String> a = new ArrayList<>();
        String where = "Removed=0" + (group != null && group.id == -3 ? " AND IsMonthly=0" : "");
        if (!TextUtils.isEmpty(search)) {
            where += " AND FullName LIKE ?";
            a.add("%" + search + "%");
        }
        return db.rawQuery("SELECT * FROM (SELECT _id, IdContact, thumbnailUri, FullName, Notes, FirstName, LastName, "
                + "IsMonthly FROM publishers WHERE " + where + ") AS publishers" + orderBy(orderBy, "FullName"), a.toArray(new String[0]));
    }

    public Bundle getPublisher(long id) {
        return one("SELECT * FROM publishers WHERE _id=?", args(id));
    }

    /** Inserts or updates (by _id) a publisher; FullName is built from the names when empty. */
    public long savePublisher(Bundle publisher) {
        return save("publishers", publisher, named(values(publisher, PUBLISHER)));
    }

    /** Deletes the publisher with its service rows and goals; its return visits stay. */
    public boolean deleteRecord(long id) {
        db.delete("services", "idPublisher=?", args(id));
        db.delete("goals", "idPublisher=?", args(id));
        return db.delete("publishers", "_id=?", args(id)) > 0;
    }

    /** Takes the publisher off the lists and the drawer; the data stay. */
    public boolean removeRecord(long id) {
        return db.update("publishers", cv("Removed", 1), "_id=?", args(id)) > 0;
    }

    /** Adds the listed interested people (comma-separated ids) as publishers, skipping names already there. */
    public void importIds(CalendarDate from, CalendarDate to, int mode, String listIds) {
        for (String s : listIds.split(",")) {
            Bundle p = s.trim().isEmpty() ? null : getInterested(Long.parseLong(s.trim()));
            if (p == null || findReportGroupId(p.getString("FullName")) != -1) continue;
            p.remove("_id");
            savePublisher(p);
        }
    }

    /** Id of the publisher with that full name, or first and last name (import), -1 if none. */
    public long findReportGroupId(String fullName) {
        try (Cursor c = db.rawQuery("SELECT _id FROM publishers WHERE FullName=?1 COLLATE NOCASE "
                + "OR " + FIRST_LAST + "=?1 COLLATE NOCASE", args(fullName))) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    public long createReportGroup(String fullName) {
        Bundle b = new Bundle();
        String name = fullName.trim();
        int space = name.indexOf(' ');
        b.putString("FullName", name);
        b.putString("FirstName", space < 0 ? name : name.substring(0, space));
        b.putString("LastName", space < 0 ? "" : name.substring(space + 1).trim());
        long id = savePublisher(b);
        return id > 0 ? id : -1;
    }

    /** Thumbnail uri of the publisher (its contact photo), null if none. */
    public String getContactPhoto(long id) {
        try (Cursor c = db.rawQuery("SELECT thumbnailUri FROM publishers WHERE _id=?", args(id))) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private String publisherName() {
        Bundle p = filter == null ? null : getPublisher(filter.getId());
        return p == null ? "" : p.getString("FullName", "");
    }

    // ---------------------------------------------------------------- interested people and groups

    /**
     * Interested people (isStudent: students, else the others) of a group (groupId > 0), drawer mode
     * sortMode (1 = assigned to a group, 3 = students), search in names, addresses,
     * phones and notes. Extra columns: GroupDesc, Next (first scheduled visit, yyyymmdd) and
     * ReturnVisits (count).
     */
    public Cursor queryPeople(String orderBy, String search, long groupId, int sortMode, Boolean isStudent) {
        List<String> a = new ArrayList<>();
        String where = peopleWhere(groupId, sortMode, Boolean.TRUE.equals(isStudent), a);
        if (!TextUtils.isEmpty(search)) {
            where += " AND (i.FullName LIKE ? OR i.Street LIKE ? OR i.City LIKE ? OR i.PhoneMobile LIKE ? OR i.Notes LIKE ?)";
            for (int i = 0; i < 5; i++) a.add("%" + search + "%");
        }
        // the first scheduled visit comes joined as returnvisits.Next, the column the sort by next visit names
        return db.rawQuery("SELECT interested.*, returnvisits.Next FROM (SELECT i.*, g.Description AS GroupDesc, "
                + "(SELECT COUNT(*) FROM returnvisits r WHERE r.idInterested = i._id) AS ReturnVisits FROM interested i "
                + "LEFT JOIN interested_groups g ON g._id = i.idGroup WHERE " + where + ") AS interested LEFT JOIN "
                + "(SELECT idInterested, MIN(Next) AS Next FROM returnvisits WHERE Next > 0 GROUP BY idInterested) AS returnvisits "
                + "ON returnvisits.idInterested = interested._id" + orderBy(orderBy, "FullName"), a.toArray(new String[0]));
    }

    /** People with a map box (zipCode: that zip only), same filters as queryPeople. */
    public Cursor queryPeopleAddresses(String zipCode, long groupId, int sortMode, boolean isStudent) {
        List<String> a = new ArrayList<>();
        String where = peopleWhere(groupId, sortMode, isStudent, a) + " AND i.dbl_NE_Latitude IS NOT NULL";
        if (!TextUtils.isEmpty(zipCode)) {
            where += " AND i.ZipCode=?";
            a.add(zipCode);
        }
        return db.rawQuery("SELECT i._id, i.FullName, i.Street, i.City, i.ZipCode, i.dbl_NE_Latitude, i.dbl_NE_Longitude, "
                + "i.dbl_SW_Latitude, i.dbl_SW_Longitude FROM interested i WHERE " + where
                + " ORDER BY i.FullName COLLATE NOCASE", a.toArray(new String[0]));
    }

    private static String peopleWhere(long groupId, int sortMode, boolean student, List<String> a) {
        String where = student || sortMode == 3 ? "i.Student=1" : "i.Student=0";
        if (sortMode == 1) where += " AND i.idGroup>0";
        if (groupId > 0) {
            where += " AND i.idGroup=?";
            a.add(String.valueOf(groupId));
        }
        return where;
    }

    /** Interested person with GroupDesc; null if missing. */
    public Bundle getInterested(long id) {
        return one("SELECT i.*, g.Description AS GroupDesc FROM interested i LEFT JOIN interested_groups g "
                + "ON g._id = i.idGroup WHERE i._id=?", args(id));
    }

    /** Inserts or updates (by _id) an interested person; FullName is built from the names when empty. */
    public long saveInterested(Bundle person) {
        ContentValues v = named(values(person, INTERESTED));
        if (num(person, "_id") <= 0 && !v.containsKey("idPublisher")) v.put("idPublisher", pubId());
        return save("interested", person, v);
    }

    public boolean insertInterested(String firstName, String lastName, String idContact, String photoUri, long idGroup,
                                    int student, String phone, String phoneA, String phoneB, String contact,
                                    String email, String street, String notes) {
        Bundle b = new Bundle();
        b.putString("FirstName", firstName);
        b.putString("LastName", lastName);
        b.putString("IdContact", idContact);
        b.putString("thumbnailUri", photoUri);
        b.putLong("idGroup", idGroup);
        b.putInt("Student", student);
        b.putString("PhoneMobile", phone);
        b.putString("PhoneHome", phoneA);
        b.putString("PhoneWork", phoneB);
        b.putString("Contact", contact);
        b.putString("Email", email);
        b.putString("Street", street);
        b.putString("Notes", notes);
        return saveInterested(b) > 0;
    }

    /** Deletes the person and their return visits. */
    public boolean deleteInterested(long id) {
        db.delete("returnvisits", "idInterested=?", args(id));
        return db.delete("interested", "_id=?", args(id)) > 0;
    }

    /** Takes the person off the student list and out of their group (the person stays). */
    public boolean deleteStudent(long id) {
        return db.update("interested", cv("Student", 0, "idGroup", 0), "_id=?", args(id)) > 0;
    }

    public boolean setFavorite(long id, int favorite) {
        return db.update("interested", cv("Favorite", favorite), "_id=?", args(id)) > 0;
    }

    /** Puts the listed people (comma-separated ids) into the group. */
    public int assignGroup(String listIds, long idGroup) {
        int n = 0;
        for (String s : listIds.split(",")) if (!s.trim().isEmpty()) n += db.update("interested", cv("idGroup", idGroup), "_id=?", args(s.trim()));
        return n;
    }

    /** Interested groups: id, Description, Favorite flag. */
    public List<GroupItem> getGroups() {
        List<GroupItem> list = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT _id, Description, Favorite FROM interested_groups ORDER BY Description COLLATE NOCASE", null)) {
            while (c.moveToNext()) list.add(new GroupItem(c.getLong(0), c.getString(1), c.getInt(2) == 1));
        }
        return list;
    }

    /** The list screens' group selector: "All" (flagged: its people are deleted, not removed), then the groups. */
    public List<GroupItem> getGroups(String table) {
        List<GroupItem> list = getGroups();
        list.add(0, new GroupItem(0, context.getString(R.string.all_groups), true));
        return list;
    }

    public long createGroup(String name) {
        return db.insert("interested_groups", null, cv("Description", name));
    }

    public boolean updateGroup(long id, String name) {
        return db.update("interested_groups", cv("Description", name), "_id=?", args(id)) > 0;
    }

    /** Deletes the group; its people stay without a group. */
    public boolean deleteGroup(long id) {
        db.update("interested", cv("idGroup", 0), "idGroup=?", args(id));
        return db.delete("interested_groups", "_id=?", args(id)) > 0;
    }

    /** Id by name in interested_groups (Description), publishers or interested (FullName); 0 if not found. */
    public long getIdByName(String table, String name) {
        String column = "interested_groups".equals(table) ? "Description" : "FullName";
        if (!column.equals("Description") && !"publishers".equals(table) && !"interested".equals(table)) return 0;
        try (Cursor c = db.rawQuery("SELECT _id FROM " + table + " WHERE " + column + "=? COLLATE NOCASE", args(name))) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    // ---------------------------------------------------------------- return visits

    /**
     * Return visits of the current publisher for the list. period: 1 month of date, 2 that month
     * and the one before, 3 that month and the two before, 5 its service year, 10 scheduled (a
     * next visit on or after date). With idInterested > 0 or idService != 0 (-1 = the visits of a
     * new record) only their visits (any date). search = search text (name, descriptions). Header =
     * yyyymm of the row's section (next visit for 10); for 10 only, Scheduled = next-visit yyyymmdd
     * and HourScheduled = HourNext (NULL otherwise, so the other periods sort by the visit).
     */
    public Cursor queryReturnVisitList(CalendarDate date, int period, String orderBy, String search, long idInterested, long idService) {
        List<String> a = new ArrayList<>();
        String where = pub("r", a);
        if (idInterested > 0 || idService != 0) {
            where += idInterested > 0 ? " AND r.idInterested=?" : " AND r.idService=?";
            a.add(String.valueOf(idInterested > 0 ? idInterested : idService));
        } else if (period == 10) {
            where += " AND r.Next>=?";
            a.add(String.valueOf(ymd(date)));
        } else {
            int back = period == 2 ? 1 : period == 3 ? 2 : 0;
            int[] r = range(date, period == 5 ? 5 : 1);
            int k = date.year * 12 + date.month - 1 - back;
            where += " AND (r.Year*10000+r.Month*100+r.Day) BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER)";
            a.add(String.valueOf(period == 5 ? r[0] : ymd(k / 12, k % 12 + 1, 1)));
            a.add(String.valueOf(r[1]));
        }
        if (!TextUtils.isEmpty(search)) {
            where += " AND (i.FullName LIKE ? OR r.Description LIKE ? OR r.DescriptionNext LIKE ?)";
            for (int i = 0; i < 3; i++) a.add("%" + search + "%");
        }
        return db.rawQuery("SELECT * FROM (SELECT r.*, i.FullName, i.Student, i.Favorite, i.thumbnailUri, i.IdContact, "
                + "i.idGroup, " + (period == 10 ? "r.YearNext*100+r.MonthNext" : "r.Year*100+r.Month") + " AS Header, "
                + (period == 10 ? "NULLIF(r.Next, 0) AS Scheduled, r.HourNext AS HourScheduled " : "NULL AS Scheduled, NULL AS HourScheduled ")
                + "FROM returnvisits r LEFT JOIN interested i ON i._id = r.idInterested WHERE " + where + ") AS returnvisits"
                + orderBy(orderBy, "Year DESC, Month DESC, Day DESC, Hour DESC"), a.toArray(new String[0]));
    }

    /** Return visit with FullName, Student, Favorite, thumbnailUri and IdContact of the person; null if missing. */
    public Bundle getReturnVisit(long id) {
        return one("SELECT r.*, i.FullName, i.Student, i.Favorite, i.thumbnailUri, i.IdContact FROM returnvisits r "
                + "LEFT JOIN interested i ON i._id = r.idInterested WHERE r._id=?", args(id));
    }

    /** Inserts or updates (by _id) a return visit; idPublisher defaults to the current publisher. */
    public long saveReturnVisit(Bundle visit) {
        ContentValues v = values(visit, VISIT);
        if (num(visit, "_id") <= 0 && !v.containsKey("idPublisher")) v.put("idPublisher", pubId());
        long id = save("returnvisits", visit, v);
        db.execSQL("UPDATE returnvisits SET Next = CASE WHEN DayNext > 0 THEN YearNext*10000+MonthNext*100+DayNext "
                + "ELSE 0 END WHERE _id=?", new Object[]{id});
        return id;
    }

    public boolean clearNextVisit(long idReturnVisit) {
        return db.update("returnvisits", cv("YearNext", 0, "MonthNext", 0, "DayNext", 0, "Next", 0, "Done", 0,
                "HourNext", null, "DescriptionNext", null), "_id=?", args(idReturnVisit)) > 0;
    }

    public boolean deleteReturnVisit(long id) {
        return db.delete("returnvisits", "_id=?", args(id)) > 0;
    }

    /** Marks the visit's reminder as done. */
    public boolean turnOffReturnVisit(long idReturnVisit) {
        return db.update("returnvisits", cv("Done", 1), "_id=?", args(idReturnVisit)) > 0;
    }

    /** Whether any return visit is stored. */
    public boolean hasRecords() {
        return DatabaseUtils.queryNumEntries(db, "returnvisits") > 0;
    }

    // ---------------------------------------------------------------- helpers

    /** Publisher condition on alias t (its id added to a); all publishers or no filter match every row. */
    private String pub(String t, List<String> a) {
        if (filter == null || filter.isAll()) return "1=1";
        a.add(String.valueOf(filter.getId()));
        return t + ".idPublisher=?";
    }

    private long pubId() {
        return filter == null ? -1 : filter.getId();
    }

    private long save(String table, Bundle b, ContentValues v) {
        long id = num(b, "_id");
        if (id > 0 && db.update(table, v, "_id=?", args(id)) > 0) return id;
        return db.insert(table, null, v);
    }

    private Bundle one(String sql, String[] a) {
        try (Cursor c = db.rawQuery(sql, a)) {
            return c.moveToFirst() ? toBundle(c) : null;
        }
    }

    /** Row as Bundle: _id and id* columns long, other integers int, Miles int, reals double, NULL left out. */
    static Bundle toBundle(Cursor c) {
        Bundle b = new Bundle();
        for (int i = 0; i < c.getColumnCount(); i++) {
            String n = c.getColumnName(i);
            int type = c.getType(i);
            if (type == Cursor.FIELD_TYPE_STRING) b.putString(n, c.getString(i));
            else if (type == Cursor.FIELD_TYPE_INTEGER && (n.startsWith("_id") || n.startsWith("id"))) b.putLong(n, c.getLong(i));
            else if (type == Cursor.FIELD_TYPE_INTEGER || type == Cursor.FIELD_TYPE_FLOAT && n.equals("Miles")) b.putInt(n, (int) c.getDouble(i));
            else if (type == Cursor.FIELD_TYPE_FLOAT) b.putDouble(n, c.getDouble(i));
        }
        return b;
    }

    private static ContentValues values(Bundle b, String[] keys) {
        ContentValues v = new ContentValues();
        for (String k : keys) if (b.containsKey(k)) put(v, k, b.get(k));
        return v;
    }

    /** ContentValues of key, value pairs. */
    private static ContentValues cv(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) put(v, (String) pairs[i], pairs[i + 1]);
        return v;
    }

    private static void put(ContentValues v, String k, Object o) {
        if (o == null) v.putNull(k);
        else if (o instanceof Boolean) v.put(k, (Boolean) o ? 1 : 0);
        else if (o instanceof Float || o instanceof Double) v.put(k, ((Number) o).doubleValue());
        else if (o instanceof Number) v.put(k, ((Number) o).longValue());
        else v.put(k, o.toString());
    }

    /** Builds FullName from FirstName and LastName when it is empty. */
    private static ContentValues named(ContentValues v) {
        if (TextUtils.isEmpty(v.getAsString("FullName")) && (v.containsKey("FirstName") || v.containsKey("LastName"))) {
            String first = v.getAsString("FirstName"), last = v.getAsString("LastName");
            v.put("FullName", ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim());
        }
        return v;
    }

    private static long num(Bundle b, String key) {
        Object o = b.get(key);
        return o instanceof Number ? ((Number) o).longValue() : o instanceof String ? Long.parseLong((String) o) : 0;
    }

    private static String[] args(Object... values) {
        String[] a = new String[values.length];
        for (int i = 0; i < values.length; i++) a[i] = String.valueOf(values[i]);
        return a;
    }

    /** ORDER BY clause from app-built text (a leading "ORDER BY" is tolerated), def when empty. */
    private static String orderBy(String text, String def) {
        String t = text == null ? "" : text.trim();
        if (t.regionMatches(true, 0, "ORDER BY", 0, 8)) t = t.substring(8).trim();
        return " ORDER BY " + (t.isEmpty() ? def : t);
    }

    private static Day sum(List<Day> days) {
        Day t = new Day();
        for (Day d : days) t.add(d);
        return t;
    }

    /** Month sums keyed (and with ymd) yyyymm, in date order. */
    static TreeMap<Integer, Day> byMonth(List<Day> days) {
        TreeMap<Integer, Day> map = new TreeMap<>();
        for (Day d : days) {
            Day m = map.get(d.ymd / 100);
            if (m == null) {
                map.put(d.ymd / 100, m = new Day());
                m.ymd = d.ymd / 100;
            }
            m.add(d);
        }
        return map;
    }

    private static ServiceTime time(int minutes) {
        return new ServiceTime(minutes / 60, minutes % 60);
    }

    private static CalendarDate dateOf(int ymd) {
        return new CalendarDate(ymd / 10000, ymd / 100 % 100, ymd % 100);
    }

    private static int ymd(CalendarDate d) {
        return ymd(d.year, d.month, Math.max(1, d.day));
    }

    static int ymd(int y, int m, int d) {
        return y * 10000 + m * 100 + d;
    }

    static int serviceYear(int year, int month) {
        return month >= 9 ? year + 1 : year;
    }

    static int monthEnd(int y, int m) {
        if (m == 2) return y % 4 == 0 && (y % 100 != 0 || y % 400 == 0) ? 29 : 28;
        return m == 4 || m == 6 || m == 9 || m == 11 ? 30 : 31;
    }

    /** Days since 1970-01-01 of a yyyymmdd date (years from 1 on). */
    static int epochDay(int ymd) {
        int y = ymd / 10000, m = ymd / 100 % 100, d = ymd % 100;
        y -= m <= 2 ? 1 : 0;
        int era = y / 400, yoe = y - era * 400, doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
        return era * 146097 + yoe * 365 + yoe / 4 - yoe / 100 + doy - 719468;
    }

    /** yyyymmdd of an epoch day. */
    static int ymd(int epochDay) {
        int z = epochDay + 719468, era = z / 146097, doe = z - era * 146097;
        int yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365, doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        int mp = (5 * doy + 2) / 153, m = mp + (mp < 10 ? 3 : -9);
        return ymd(yoe + era * 400 + (m <= 2 ? 1 : 0), m, doy - (153 * mp + 2) / 5 + 1);
    }

    private int[] periodRange(CalendarDate date, int mode) {
        Bundle g = mode == 10 ? goalFor(date.year, date.month, 1) : null;
        return g != null ? goalRange(g) : range(date, mode == 10 ? 1 : mode);
    }

    private static int[] range(CalendarDate d, int mode) {
        return range(ymd(d), mode);
    }

    /** First and last day (yyyymmdd) of the period: 2 the day, 3 its week (Monday..Sunday, as DateUtils.formatTitle names it), 5 its service year, else its month. */
    static int[] range(int date, int mode) {
        int y = date / 10000, m = date / 100 % 100;
        switch (mode) {
            case 2:
                return new int[]{date, date};
            case 3:
                int k = epochDay(date), start = k - (k + 3) % 7;
                return new int[]{ymd(start), ymd(start + 6)};
            case 5:
                int sy = serviceYear(y, m);
                return new int[]{ymd(sy - 1, 9, 1), ymd(sy, 8, 31)};
            default:
                return new int[]{ymd(y, m, 1), ymd(y, m, monthEnd(y, m))};
        }
    }

    // ---------------------------------------------------------------- results

    /** Sums of a day (or month, ymd = yyyymm): minutes of field service and LDC, counts, notes. */
    static final class Day {
        int ymd, time, ldc, placements, videos, returnVisits, studies, pioneer;
        float miles;
        String notes;

        void add(Day d) {
            time += d.time;
            ldc += d.ldc;
            placements += d.placements;
            videos += d.videos;
            returnVisits += d.returnVisits;
            studies += d.studies;
            pioneer = Math.max(pioneer, d.pioneer);
            miles += d.miles;
            if (!TextUtils.isEmpty(d.notes)) notes = TextUtils.isEmpty(notes) ? d.notes : notes + "; " + d.notes;
        }
    }

    public static class ReportData {
        public ReportRecord record;
        public ReportOptions options;
        public ExtraTotals totals;
        public Goal goal;
        public Average average;
        public int periodType;
        public CalendarDate startDate;
        public Config config = new Config();
        public List<BarEntry> entries;
        public ReportHelper.PublisherFilter publisher;
    }

    public static class Config {
        public int period;
    }

    public static class ReportRecord {
        public int type, periodIndex, placements, videos, returnVisits, bibleStudies, miles, count;
        public boolean isTotal, showName;
        public CalendarDate date, dateRange;
        public ServiceTime hours, ldcTime;
        public String name, notes, id, amount, average, goal, title;
        public Integer pioneerAux;
        public Field period, publisher, extras;
    }

    /** A text of the S-4 export: a period (date), a name (text) or a time. */
    public static class Field {
        public final String text;
        public final CalendarDate date;
        public final ServiceTime time;
        private final boolean range;

        Field(String text, CalendarDate date, ServiceTime time, boolean range) {
            this.text = text;
            this.date = date;
            this.time = time;
            this.range = range;
        }

        public String getText(Context c) {
            return time != null ? time.format(c) : date != null ? range ? date.formatRange() : date.format(c) : text;
        }

        public String getDisplayText(Context c) {
            return getText(c);
        }

        public int count() {
            return time != null ? time.totalMinutes() : TextUtils.isEmpty(text) ? 0 : 1;
        }
    }

    public static class ReportOptions {
        public int pioneerType, mode, monthCount;
        public CalendarDate period;
        public ServiceTime averageHours, requiredAverage, projectedAverage, remainingTime, difference;
        public Goal goal;

        public boolean hasSummary() {
            return goal != null && goal.hasGoal();
        }

        public boolean hasGoal() {
            return hasSummary();
        }

        public String getGoalText(Context c) {
            return goal == null ? null : goal.getGoalText(c);
        }
    }

    public static class ExtraTotals {
        public String title;
        public float placements, videos, returnVisits, bibleStudies, miles;
        public ServiceTime hours, ldcTime;
    }

    public static class Average {
        public int reportType;
        public ServiceTime time, timeLdc;
        public float miles, placements, videos, returnVisits, bibleStudies;
        public String notes;
    }

    /** Goal progress: time = done (field + credit), goalTime = planned, due and averages still needed. */
    public static class Goal {
        public CalendarDate serviceYear;
        public int metricType, dueDays;
        public ServiceTime goalTime, time, dueHours, averageNeeded, dueAverageDays, dueAverageMonths, creditHours, advanceTime;
        public String notes;
        boolean exists;

        public boolean hasGoal() {
            return exists;
        }

        public String getGoalText(Context c) {
            return goalTime == null ? null : c.getString(R.string.goal) + c.getString(R.string.label_separator) + " " + goalTime.format(c);
        }
    }
}
