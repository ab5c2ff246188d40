/*
 * Static helpers shared by the report screens. PublisherFilter carries the chosen publisher
 * between Bundles, Intents and SharedPreferences, and screen starters copy it into every Intent
 * they build. Row lookups all go through load, which opens a ReportDataSource, runs one query
 * callback and always closes it, so callers only ever see a Bundle or null. Pure rules (the S-4
 * cutover, view modes, request and notification codes) take no state. The one shared mutable value
 * is the static groupFilter string, which starts empty.
 */
package com.service.reports;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.widgets.ButtonContact;

import adapters.ContactListAdapter;
import adapters.ContactPhotoLoader;
import files.FileUtils;
import utils.ErrorHandler;
import utils.StringUtils;

/**
 * Static helpers of the report screens: the publisher filter, screen intents, row bundles from the
 * database, labels, the S-4 form rule and the notification/request codes.
 */
public final class ReportHelper {

    /**
     * Report codes sit below 1000, while visitCode starts at 1000 for id 0 and at 1032 for id 1,
     * so for non-negative ids they never collide with return-visit codes.
     */
    public static final int NOTIFY_REPORT = 1;
    public static final int REQUEST_REPORT_ALARM = 100;
    public static final int REQUEST_REPORT_DELAY = 101;
    public static final int REQUEST_REPORT_OPEN = 102;
    public static final String EXTRA_REPORT_TYPE = "ReportType";
    public static final String EXTRA_TYPE_METRIC_REPORT = "TypeMetricReport";
    public static final String KEY_VIEW_MODE = "viewMode";
    public static final String PERIOD_INDEX_KEY = "periodIndex";
    /**
     * A mutable static shared by every caller in the process; it starts empty and nothing here
     * writes it.
     */
    public static String groupFilter = "";

    /**
     * One package name serves two roles: it is the explicit target package, and the prefix of the
     * action string in sendReport and isSendEnabled.
     */
    static final String SECRETARY = CommonUtils.Permission.Secretary.packageName;
    // Per return visit a block of 32 codes: notification, open, turn off, alarm, then the delay
    // actions by reminder setting, so no two PendingIntents of different visits share a code.
    static final int KIND_NOTIFY = 0, KIND_OPEN = 1, KIND_TURN_OFF = 2, KIND_ALARM = 3, KIND_DELAY = 4;

    /**
     * Only static members, so no instances are made.
     */
    private ReportHelper() {
    }

    /** The publisher whose data a screen shows; "publishers" (its id) marks it in a Bundle. */
    public static class PublisherFilter {
        static final String KEY = "publishers", KEY_NAME = "publisherName", KEY_SINGLE = "publisherSingle";
        /**
         * Ids of 0 or below mean no publisher was chosen (see isValid).
         */
        private final long id;
        /**
         * Never null: the main constructor turns null into "".
         */
        private final String name;
        // false only for a view of all publishers, where nothing can be edited
        private final boolean single;

        public PublisherFilter(long id, String name, boolean single) {
            this.id = id;
            this.name = name == null ? "" : name;
            this.single = single;
        }

        public PublisherFilter(Bundle b) {
            // A null Bundle gives id -1, name "" and single true. A missing name comes back as
            // null from getString and becomes "" in the main constructor. A missing single flag
            // defaults to true, so only an explicit false marks the all-publishers view.
            this(b == null ? -1 : b.getLong(KEY, -1), b == null ? "" : b.getString(KEY_NAME), b == null || b.getBoolean(KEY_SINGLE, true));
        }

        public PublisherFilter(SharedPreferences p) {
            // Reads the same three keys that saveTo writes, with the same defaults as the Bundle
            // constructor.
            this(p.getLong(KEY, -1), p.getString(KEY_NAME, ""), p.getBoolean(KEY_SINGLE, true));
        }

        /** Looks the name up in the database. */
        public PublisherFilter(Context context, long id, boolean single) {
            // The name comes from getBundleById, so this runs a database query on the calling
            // thread. It yields "" when the id is 0 or below, the row is absent or the query
            // fails.
            this(id, nameOf(context, id), single);
        }

        public PublisherFilter(Context context, long id, PublisherFilter base) {
            // Keeps the single/all mode of base while switching to a new id; a null base counts as
            // single.
            this(context, id, base == null || base.single);
        }

        private static String nameOf(Context context, long id) {
            Bundle row = getBundleById(id, context);
            return row == null ? "" : row.getString("FullName");
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isAll() {
            return !single;
        }

        /** A stored publisher (ids <= 0 mean none was chosen). */
        public boolean isValid() {
            return id > 0;
        }

        public void putInto(Intent intent) {
            // Writes the same three keys that the Bundle constructor reads back, so a filter
            // survives a trip through an Intent unchanged.
            intent.putExtra(KEY, id).putExtra(KEY_NAME, name).putExtra(KEY_SINGLE, single);
        }

        public void addToBundle(Bundle b) {
            b.putLong(KEY, id);
            b.putString(KEY_NAME, name);
            b.putBoolean(KEY_SINGLE, single);
        }

        public void saveTo(SharedPreferences p) {
            // apply() stores the values asynchronously; a filter built from the same preferences
            // right after sees the new values in memory.
            p.edit().putLong(KEY, id).putString(KEY_NAME, name).putBoolean(KEY_SINGLE, single).apply();
        }

        /** Whether records can be added or edited under this filter; says why not otherwise. */
        public boolean checkAccess(Activity activity) {
            // Single-publisher filters always pass. In the all-publishers view the user is shown
            // the select_publisher message, and the caller should stop.
            if (single) return true;
            ErrorHandler.showMessage(activity, R.string.select_publisher);
            return false;
        }
    }

    /** A report to save as a file: the period date and its period index (1 = month). */
    public static class ReportRequest {
        public final CalendarDate date;
        public final int index;

        public ReportRequest(int year, int month) {
            // A month request uses day 1 and index 1; for example (2024, 3) becomes date
            // 2024-03-01 with index 1.
            this(new CalendarDate(year, month, 1), 1);
        }

        public ReportRequest(CalendarDate date, int index) {
            this.date = date;
            this.index = index;
        }

        public String pathFor(Context context) {
            // Returns the stored folder path from FileUtils, the same for every request whatever
            // its date or index.
            return FileUtils.getStoredFolder(context).getPath();
        }
    }

    // ---- rules ----

    /** Reports from November 2023 on use the new S-4 form (no placements, videos, return visits). */
    static boolean isAux(int year, int month) {
        // Months are counted on one scale (year * 12 + month), so the comparison works across year
        // boundaries. For example, 2023-10 gives 24286, below 24287 (false), while 2023-11 gives
        // 24287 (true). This assumes 1-based months.
        return year * 12 + month >= 2023 * 12 + 11;
    }

    public static boolean isAuxMonth(CalendarDate date) {
        // A null date counts as the old form.
        return date != null && isAux(date.year, date.month);
    }

    /** A range follows the new form when it starts in it; without "from" the service year is meant. */
    public static boolean isAuxRange(CalendarDate date) {
        if (date == null) return false;
        // Without from, the range is judged by month 9 of the year before getYear(). For example,
        // getYear() 2024 checks 2023-09 (false) and 2025 checks 2024-09 (true).
        return date.from != null ? isAuxMonth(date.from) : isAux(date.getYear() - 1, 9);
    }

    /** reportType 1 = a period on the new form: only the legacy fields would be left to show. */
    public static boolean isLegacyReport(int reportType) {
        return reportType == 1;
    }

    /** View modes are the MainActivity group ids: month, day and week list days; year and goal months. */
    public static boolean isDailyView(int viewMode) {
        // Modes 0 to 4 count as daily; 5 and above count as monthly.
        return viewMode < 5;
    }

    public static boolean isMonthlyGroupId(int groupId) {
        return groupId == 1;
    }

    static int visitCode(long idReturnVisit, int kind) {
        // Each visit owns 32 consecutive codes starting at 1000 + id * 32, and kind picks the
        // slot. For example, id 5 with KIND_OPEN gives 1000 + 160 + 1 = 1161. The sum is computed
        // in long and then narrowed to int.
        return (int) (1000 + idReturnVisit * 32 + kind);
    }

    public static int getReturnVisitNotifyId(long idReturnVisit) {
        return visitCode(idReturnVisit, KIND_NOTIFY);
    }

    public static int getReturnVisitOpenRequestCode(long idReturnVisit) {
        return visitCode(idReturnVisit, KIND_OPEN);
    }

    public static int getReturnVisitTurnOffRequestCode(long idReturnVisit) {
        return visitCode(idReturnVisit, KIND_TURN_OFF);
    }

    public static int getReturnVisitDelayRequestCode(long idReturnVisit, int hoursRemind) {
        // The double modulo maps any hoursRemind, including negative ones, into 0..27, so kinds
        // 4..31 stay inside the visit's block of 32. For example, -1 becomes 27, giving kind 31,
        // and 30 becomes 2, giving kind 6.
        return visitCode(idReturnVisit, KIND_DELAY + (hoursRemind % 28 + 28) % 28);
    }

    public static Uri getNotificationSound(Context context) {
        // The system default notification sound; the context is not consulted.
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    // ---- labels and preferences ----

    public static String getTheocraticTitle(SharedPreferences prefs, Context context) {
        String title = prefs.getString("prefTPUser", null);
        // A missing or empty "prefTPUser" falls back to the ldc_title string.
        return StringUtils.isEmpty(title) ? context.getString(R.string.ldc_title) : title;
    }

    public static String getLdcTitle(Context context) {
        return getTheocraticTitle(PreferenceManager.getDefaultSharedPreferences(context), context);
    }

    public static boolean showLdcHours(Activity activity, PublisherFilter filter, SharedPreferences prefs, CalendarDate date, int viewMode) {
        // The result depends only on the "prefLDC" flag, which defaults to false; the other
        // arguments do not change it.
        return prefs.getBoolean("prefLDC", false);
    }

    /** "prefDistance": 0 none, 1 miles, 2 km. */
    public static int getDistancePref(SharedPreferences prefs) {
        return prefs.getInt("prefDistance", 0);
    }

    public static int getDistanceLabelRes(int distancePref) {
        // Only 2 selects kilometres; 0, 1 and any other value show the miles label.
        return distancePref == 2 ? R.string.using_km : R.string.using_miles;
    }

    public static String formatPioneer(int pioneerReport, Context context) {
        // Any non-zero pioneerReport value prints the same "yes" label.
        return pioneerReport == 0 ? "" : context.getString(R.string.label_yes);
    }

    public static String formatHoursGoal(int pioneerReport, int totalMinutes, String goal, Context context) {
        // Without a goal the result is just the pioneer label, or "" when pioneerReport is 0.
        String pioneer = pioneerReport == 0 ? "" : context.getString(R.string.card_pioneer_aux);
        if (StringUtils.isEmpty(goal)) return pioneer;
        // Minutes are split into whole hours and remainder, so 125 becomes 2 h 5 min.
        String time = new DateUtils.ServiceTime(totalMinutes / 60, totalMinutes % 60).format(context);
        // When pioneerReport is 0, the goal label takes the pioneer label's place in the
        // pioneer_goal pattern.
        return context.getString(R.string.pioneer_goal, pioneerReport == 0 ? context.getString(R.string.goal) : pioneer, time, goal);
    }

    public static CharSequence buildTitle(CalendarDate date, int viewMode, Activity activity) {
        return DateUtils.formatTitle(activity, date, viewMode);
    }

    /** No subject of its own: a shared file then takes its name (the publisher's or the period's). */
    public static String getSubject(long publisherId) {
        return null;
    }

    public static String buildSubject(long publisherId, CalendarDate date, int viewMode) {
        // Always null, whatever the date and view mode, because it defers to getSubject.
        return getSubject(publisherId);
    }

    /** No subtitle row: the file's title already names the list. */
    public static String buildMapSubtitle(long groupId, int orderBy, boolean isStudent) {
        return null;
    }

    public static String buildPeopleSubtitle(long groupId, int orderBy, Boolean isStudent, int code) {
        return null;
    }

    public static String buildGroupSubtitle(long groupId, int code) {
        return null;
    }

    /** The footer text of shared and exported files. */
    public static String getExportExtras(Context context) {
        // The app name is formatted into the share_footer pattern.
        return context.getString(R.string.share_footer, context.getString(R.string.app_name));
    }

    public static Bitmap getPhoto(long publisherId, Context context) {
        // The permission is checked before any database work, so without READ_CONTACTS no query
        // runs and no photo is loaded.
        if (!CommonUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) return null;
        Bundle row = getBundleById(publisherId, context);
        String uri = row == null ? null : row.getString("thumbnailUri");
        // Null when the row is missing or has no thumbnailUri.
        return StringUtils.isEmpty(uri) ? null : ButtonContact.loadThumbnail(context, uri);
    }

    public static String getVisitTitle(Bundle visit, Context context, boolean nameOnly) {
        if (visit == null) return "";
        String name = visit.getString("FullName", "");
        int year = intOf(visit, "Year");
        // A row without a Year, or a name-only request that has a name, returns just the name,
        // which may be "".
        if (year == 0 || (nameOnly && !StringUtils.isEmpty(name))) return name;
        String date = new CalendarDate(year, intOf(visit, "Month"), intOf(visit, "Day")).formatTitle(context).toString();
        // Joins name and date with " - "; for example "Ann" on 2024-03-05 gives "Ann - " followed
        // by that date's formatted title.
        return StringUtils.isEmpty(name) ? date : name + " - " + date;
    }

    public static CharSequence getInterestedTitle(Bundle visit, Context context) {
        String name = visit == null ? null : visit.getString("FullName");
        // A missing Bundle or empty name falls back to the generic interested-detail title.
        return context.getString(R.string.menu_open_item, StringUtils.isEmpty(name) ? context.getString(R.string.interested_detail_title) : name);
    }

    public static String getMessage(Bundle row, Context context) {
        return context.getString(R.string.msg_delete_report, rowTitle(row, context));
    }

    private static String rowTitle(Bundle row, Context context) {
        int day = intOf(row, "Day"), month = intOf(row, "Month"), year = intOf(row, "Year");
        // Rows with a Day above 0 get a full date description; otherwise the month/year form is
        // used, which is how monthly rows are labelled.
        return day > 0 ? new CalendarDate(year, month, day).getDescription(context) : DateUtils.formatMonthYear(context, month, year);
    }

    // ---- rows from the database ----

    private interface Row {
        /**
         * Receives the data source already opened by load and returns the row, or null.
         */
        Bundle get(ReportDataSource data);
    }

    private static Bundle load(Context context, long id, Row row) {
        // Ids of 0 or below return null without touching the database, which covers menu info that
        // has no id (menuId returns 0).
        if (id <= 0) return null;
        ReportDataSource data = new ReportDataSource(context, true);
        try {
            data.open();
            return row.get(data);
        } catch (Exception e) {
            ErrorHandler.logError(e, context);
            return null;
        } finally {
            // Closes the source on every path, including early returns and exceptions.
            data.close();
        }
    }

    static int intOf(Bundle b, String key) {
        Object value = b == null ? null : b.get(key);
        // Missing keys, null Bundles and non-numeric values (even the string "5") all read as 0.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    static long longOf(Bundle b, String key) {
        Object value = b == null ? null : b.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    private static long menuId(ContextMenu.ContextMenuInfo info) {
        // Only adapter menu info carries a row id; anything else gives 0, which load treats as no
        // row.
        return info instanceof AdapterView.AdapterContextMenuInfo ? ((AdapterView.AdapterContextMenuInfo) info).id : 0;
    }

    /** A publisher row: _id, FullName, IsMonthly, thumbnailUri... */
    public static Bundle getBundleById(long id, Context context) {
        // Queries on the calling thread; null when id is 0 or below, the row is missing or the
        // query fails.
        return load(context, id, data -> data.getPublisher(id));
    }

    public static Bundle getBundleFromMenu(ContextMenu.ContextMenuInfo info, Activity activity) {
        return getBundleById(menuId(info), activity);
    }

    /** An interested person's row with GroupDesc. */
    public static Bundle getInterestedBundle(long id, Context context) {
        return load(context, id, data -> data.getInterested(id));
    }

    public static Bundle getContextMenuExtras(ContextMenu.ContextMenuInfo info, Activity activity) {
        return getInterestedBundle(menuId(info), activity);
    }

    /** A return visit with its person's FullName, Student, Favorite and thumbnailUri; null if absent. */
    public static Bundle getReturnVisitBundle(long id, Context context) {
        return load(context, id, data -> data.getReturnVisit(id));
    }

    public static Bundle getVisitArgsFromMenuInfo(ContextMenu.ContextMenuInfo info, Activity activity) {
        return getReturnVisitBundle(menuId(info), activity);
    }

    public static Bundle getService(long id, Context context) {
        return load(context, id, data -> data.getService(id));
    }

    /** Items 10 open, 11 edit (day rows), 12 delete, 17 save to a file and 18 goal; returns the row. */
    public static Bundle createContextMenu(PublisherFilter filter, ContextMenu menu, View v, ContextMenu.ContextMenuInfo info, boolean monthly, CalendarDate date, Activity activity) {
        // Returns null, adding no menu items, unless the click came from an AdapterView with
        // adapter menu info.
        if (!(info instanceof AdapterView.AdapterContextMenuInfo) || !(v instanceof AdapterView)) return null;
        Object item = ((AdapterView<?>) v).getItemAtPosition(((AdapterView.AdapterContextMenuInfo) info).position);
        // Only cursor-backed adapters are supported; other item types give null.
        if (!(item instanceof Cursor)) return null;
        Bundle row = CommonUtils.cursorToBundle((Cursor) item);
        // Year and Month fall back to the shown period; date is read only when the cursor lacks
        // the column.
        row.putInt("Year", row.containsKey("Year") ? intOf(row, "Year") : date.year);
        row.putInt("Month", row.containsKey("Month") ? intOf(row, "Month") : date.month);
        // Day rows keep Day, as 0 when absent. Otherwise Day is removed so rowTitle and later
        // handlers treat the row as a whole month.
        if (monthly) row.putInt("Day", intOf(row, "Day"));
        else row.remove("Day");
        String noun = activity.getString(R.string.menu_service_reports);
        menu.setHeaderTitle(rowTitle(row, activity));
        menu.add(0, 10, 0, activity.getString(R.string.menu_open_item, noun));
        // Edit (11) is offered only for day rows.
        if (monthly) menu.add(0, 11, 0, activity.getString(R.string.menu_edit_item, noun));
        menu.add(0, 12, 0, activity.getString(R.string.menu_delete_item, noun));
        menu.add(0, 17, 0, R.string.menu_save_report);
        menu.add(0, 18, 0, R.string.goal);
        return row;
    }

    public static long createGroup(String name, ReportDataSource data) {
        // Empty names give -1 and nothing is created.
        if (StringUtils.isEmpty(name)) return -1;
        long id = data.getIdByName("interested_groups", name.trim());
        // Names are trimmed before lookup and creation, so " Park " reuses an existing "Park"
        // group instead of adding a duplicate.
        return id > 0 ? id : data.createGroup(name.trim());
    }

    /** Request 1015: the people picked in InterestedListActivity ("ListIds") join group "IdParent". */
    public static void handleContactResult(int requestCode, int resultCode, Intent result, Activity activity) {
        // Ignores other request codes, cancelled results and results without IdParent, so it can
        // be called from any onActivityResult.
        if (requestCode != 1015 || resultCode != Activity.RESULT_OK || result == null || !result.hasExtra("IdParent")) return;
        String ids = result.getStringExtra("ListIds");
        // An empty id list changes nothing.
        if (StringUtils.isEmpty(ids)) return;
        ReportDataSource data = new ReportDataSource(activity, false);
        try {
            data.open();
            // The ids are passed on as the single ListIds string; an IdParent that is missing at
            // this point reads as 0.
            data.assignGroup(ids, result.getLongExtra("IdParent", 0));
        } catch (Exception e) {
            ErrorHandler.logError(e, activity);
        } finally {
            // Closed on every path; a failed assignment is only logged and the user is not told.
            data.close();
        }
    }

    // ---- screens ----

    private static void put(PublisherFilter filter, Intent intent) {
        // A null filter adds no publisher extras.
        if (filter != null) filter.putInto(intent);
    }

    /** A new service record in ServiceDetailSave; a null month means today's date. */
    public static void startReport(PublisherFilter filter, Activity activity, int year, Integer month, int requestCode) {
        Intent intent = new Intent(activity, ServiceDetailSave.class).putExtra("Year", year);
        // Month is added only when given, so the editor receives just Year when month is null.
        if (month != null) intent.putExtra("Month", (int) month);
        put(filter, intent);
        activity.startActivityForResult(intent, requestCode);
    }

    /** A service row (with "_id") in ServiceDetailSave. */
    public static void openService(PublisherFilter filter, Activity activity, Bundle service, int requestCode) {
        Intent intent = new Intent(activity, ServiceDetailSave.class).putExtras(service);
        // Filter extras are added after the row's, so they overwrite any keys of the same name in
        // service.
        put(filter, intent);
        activity.startActivityForResult(intent, requestCode);
    }

    /** MainActivity showing the given publisher. */
    public static Intent buildIntent(long publisherId, Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // Resolves the publisher's name from the database and marks the view as single.
        new PublisherFilter(context, publisherId, true).putInto(intent);
        return intent;
    }

    public static void startForResult(Intent intent, Activity activity, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    /** PublisherDetailSave with the publisher row; it returns "_id". */
    public static void launchEditor(Bundle publisher, Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, PublisherDetailSave.class).putExtras(publisher), requestCode);
    }

    public static Intent getInterestedIntent(PublisherFilter filter, Context context, long idInterested, String fullName, int student, int favorite, long idReturnVisit, long idService, boolean recordService) {
        // All extras are always present; callers without a visit or service pass 0 and false.
        Intent intent = new Intent(context, InterestedDetailActivity.class).putExtra("_id", idInterested).putExtra("FullName", fullName)
                .putExtra("Student", student).putExtra("Favorite", favorite).putExtra("idReturnVisit", idReturnVisit)
                .putExtra("idService", idService).putExtra("RecordService", recordService);
        put(filter, intent);
        return intent;
    }

    public static void shareInterested(PublisherFilter filter, Activity activity, long idInterested, String fullName, int student, int favorite, int requestCode) {
        // Opens the person alone: no visit (0), no service (0) and no service recording.
        activity.startActivityForResult(getInterestedIntent(filter, activity, idInterested, fullName, student, favorite, 0, 0, false), requestCode);
    }

    public static void openInterested(PublisherFilter filter, Activity activity, long idInterested, int requestCode) {
        Bundle person = getInterestedBundle(idInterested, activity);
        // A missing person, an id of 0 or below, or a failed query all show msg_nothing_found
        // instead of opening a screen.
        if (person == null) ErrorHandler.showMessage(activity, R.string.msg_nothing_found);
        else shareInterested(filter, activity, idInterested, person.getString("FullName"), intOf(person, "Student"), intOf(person, "Favorite"), requestCode);
    }

    /** ReturnVisitDetailSave for a visit row ("_id" when it exists, idInterested, idService, FullName). */
    public static void editReturnVisit(PublisherFilter filter, Activity activity, Bundle visit, int requestCode, boolean recordService) {
        // A null visit does nothing, and no screen is opened.
        if (visit == null) return;
        Intent intent = new Intent(activity, ReturnVisitDetailSave.class).putExtras(visit).putExtra("RecordService", recordService);
        // FullName is looked up only when the row lacks it. If the lookup fails, the editor opens
        // without a name.
        if (!visit.containsKey("FullName")) {
            Bundle person = getInterestedBundle(longOf(visit, "idInterested"), activity);
            if (person != null) intent.putExtra("FullName", person.getString("FullName"));
        }
        put(filter, intent);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openReturnVisit(PublisherFilter filter, Activity activity, long idInterested, long idReturnVisit, long idService, int requestCode, boolean recordService) {
        Bundle visit = new Bundle();
        // _id is set only for an existing visit, so the editor receives no id when creating a new
        // one.
        if (idReturnVisit > 0) visit.putLong("_id", idReturnVisit);
        visit.putLong("idInterested", idInterested);
        visit.putLong("idService", idService);
        editReturnVisit(filter, activity, visit, requestCode, recordService);
    }

    /** Turns the monthly report reminder on. */
    public static void enableReminder(Activity activity) {
        // The preference is stored before the alarm is scheduled, so both agree once this returns.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("prefConfRemindReport", true).apply();
        AlarmReceiver.setReportReminderEnabled(activity, true);
    }

    public static boolean isSendEnabled(Context context) {
        // True only when the SECRETARY package is installed.
        return CommonUtils.isPackageInstalled(context, SECRETARY);
    }

    /** Hands the report to the Secretary app. */
    public static void sendReport(Activity activity, PublisherFilter filter, ReportDataSource.ReportRecord report, ReportDataSource.ReportOptions options) {
        // An explicit Intent: the package is set, so only that app can receive it. The action is
        // the package name plus ".REPORT".
        Intent intent = new Intent(SECRETARY + ".REPORT").setPackage(SECRETARY)
                .putExtra("idPublisher", filter.getId()).putExtra("FullName", report.name)
                .putExtra("Year", report.date.year).putExtra("Month", report.date.month)
                .putExtra("Hours", report.hours.hours).putExtra("Minutes", report.hours.minutes)
                .putExtra("HoursLDC", report.ldcTime.hours).putExtra("MinutesLDC", report.ldcTime.minutes)
                .putExtra("Placements", report.placements).putExtra("Video", report.videos)
                .putExtra("ReturnVisits", report.returnVisits).putExtra("BibleStudies", report.bibleStudies)
                .putExtra("Miles", report.miles).putExtra("Notes", report.notes).putExtra("PioneerReport", options.pioneerType);
        // The install check and the start share one path: if the app is absent, or the activity
        // cannot be found, control falls through to the secretary_missing message.
        try {
            if (isSendEnabled(activity)) {
                activity.startActivity(intent);
                return;
            }
        } catch (ActivityNotFoundException ignored) {
        }
        ErrorHandler.showMessage(activity, R.string.secretary_missing);
    }

    /** Interested people rows: photo, name, address and the favourite star (ClickFavoriteHandler). */
    public static ContactListAdapter createPeopleAdapter(Context context, final ContactPhotoLoader photos, String filterText) {
        // Permission is read once, when the adapter is built; a later grant takes effect only in a
        // new adapter.
        final boolean canReadContacts = CommonUtils.hasPermission(context, Manifest.permission.READ_CONTACTS);
        ContactListAdapter adapter = new ContactListAdapter(context, R.layout.row_person, null,
                new String[]{"IdContact", "FullName", "Street", "Favorite"},
                new int[]{R.id.quickContactBg, R.id.txtFullName, R.id.txtAddress, R.id.imgFavorite}, 0, filterText);
        adapter.setViewBinder((view, c, column) -> {
            switch (c.getColumnName(column)) {
                case "IdContact":
                    // This case returns true even without permission, so the photo view is never
                    // bound by default. With permission, the cursor must contain thumbnailUri, or
                    // getColumnIndexOrThrow throws.
                    if (canReadContacts) photos.loadPhoto(view, c.getString(column), c.getString(c.getColumnIndexOrThrow("thumbnailUri")));
                    return true;
                case "Street":
                    int cityIndex = c.getColumnIndex("City");
                    String street = c.getString(column), city = cityIndex < 0 ? null : c.getString(cityIndex);
                    // Street and City are joined as "street, city" when both exist, or whichever
                    // one is present is used alone. For example "Main 1" and "Leeds" give "Main 1,
                    // Leeds".
                    String address = StringUtils.isEmpty(city) ? street : StringUtils.isEmpty(street) ? city : street + ", " + city;
                    ((TextView) view).setText(address);
                    // The address line is hidden when both parts are empty.
                    view.setVisibility(StringUtils.isEmpty(address) ? View.GONE : View.VISIBLE);
                    return true;
                case "Favorite":
                    ((ImageView) view).setImageResource(c.getInt(column) != 0 ? R.drawable.com_ic_star_24px : R.drawable.com_ic_star_border_24px);
                    return true;
            }
            // FullName and any other column fall back to the adapter's default binding.
            return false;
        });
        return adapter;
    }
}
