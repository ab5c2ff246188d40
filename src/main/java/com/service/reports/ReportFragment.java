/*
 * Shows a publisher's service reports as a list, either day by day or month by month, and offers
 * static helpers that export or share the same data as a spreadsheet file. For the list, a
 * SimpleCursorAdapter is built whose layout and column mapping depend on whether the view mode is
 * daily, and its view binders call the public static bind helpers, which hide zero or blank
 * values. The fragment keeps three pieces of state: the publisher filter, the selected date and
 * the view mode. It saves and restores them through a Bundle, and ReportCursorLoader uses the
 * filter and the loader args to query ReportDataSource off the main thread. For export,
 * shareReportAsync starts a thread running createShareTask. That task calls exportReport, which
 * picks the sheet columns and a buildReportTable callback that decides each cell, and then hands
 * the resulting Uri to FileUtils.share.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.ServiceTime;
import com.service.reports.ReportHelper.PublisherFilter;
import com.service.reports.preferences.GeneralPreference;

import utils.ErrorHandler;
import utils.StringUtils;
import lists.BaseListFragment;
import files.FileUtils;
import files.FileUtils.ExportSettings;
import columns.ColumnBuilder;
import excel.ExcelWorkbook.ExcelSheet;
import excel.ExcelWorkbook.SheetCell;
import q3.TableCallbacks;
import w3.DurationMath;

public class ReportFragment extends BaseListFragment {

    /**
     * Publisher whose reports are listed; handed to every ReportCursorLoader and written by
     * saveState, so it must be set by initialize, setParams or restoreState before initList or
     * saveState run.
     */
    private PublisherFilter params;
    /**
     * Selected period, stored through copy() in setSelection and compared with isSameAs in
     * applySelection to detect a change.
     */
    private CalendarDate serviceDate;
    /**
     * Picks the row layout via ReportHelper.isDailyView and is saved under
     * ReportHelper.KEY_VIEW_MODE.
     */
    private int viewMode;

    /**
     * Same as the labeled variant with a null label, so the text is only the formatted time.
     */
    private static Boolean bindTimeCell(Context context, View txtTime, Cursor c, int index, String minutesColumn, boolean showIfEmpty) {
        return bindTimeCellWithLabel(context, txtTime, c, index, minutesColumn, showIfEmpty, null);
    }

    public static Boolean bindTimeCellWithLabel(Context context, View txtTime, Cursor c, int index, String minutesColumn, boolean showIfEmpty, String hoursWithLabel) {
        // Hours come from the bound column and minutes from a column looked up by name, e.g. Hours
        // 2 and Minutes 30 give ServiceTime(2, 30); a missing minutes column throws.
        ServiceTime time = new ServiceTime(c.getInt(index), c.getInt(c.getColumnIndexOrThrow(minutesColumn)));
        // A zero time hides the view unless showIfEmpty is set; every caller in this class passes
        // false, so empty times collapse.
        if (!time.isZero() || showIfEmpty) {
            txtTime.setVisibility(View.VISIBLE);
            ((TextView)txtTime).setText(hoursWithLabel == null ? time.format(context):
                StringUtils.formatLabeled(context, hoursWithLabel, time.format(context)));
        } else {
            txtTime.setVisibility(View.GONE);
        }

        // Always true, so the adapter skips its own text binding for this column.
        return true;
    }

    /**
     * Folds the Hours and Minutes columns into total minutes, e.g. 3 hours 15 minutes becomes 195.
     * It passes that total, the bound column value and the Goal string to
     * ReportHelper.formatHoursGoal, and a blank result hides the field.
     */
    public static Boolean bindPioneerGoalCell(Context context, View field, Cursor c, int index) {
        int minutes = c.getInt(c.getColumnIndexOrThrow("Hours")) * 60 + c.getInt(c.getColumnIndexOrThrow("Minutes"));
        String goalValue = ReportHelper.formatHoursGoal(c.getInt(index), minutes, c.getString(c.getColumnIndexOrThrow("Goal")), context);

        if (StringUtils.isBlank(goalValue)) {
            field.setVisibility(View.GONE);
        }
        else {
            ((TextView)field).setText(goalValue);
            field.setVisibility(View.VISIBLE);
        }

        return true;
    }

    /**
     * Zero counts hide the field; otherwise the text is the label, then the resource string, a
     * space and the value, e.g. value 4 ends with " 4".
     */
    public static Boolean bindCountWithLabel(Context context, View field, int value, String label) {
        if (value == 0) {
            field.setVisibility(View.GONE);
        } else {
            field.setVisibility(View.VISIBLE);
            ((TextView)field).setText(new StringBuilder(label)
                    .append( context.getString(2131755349) )
                    .append( " " )
                    .append(value));
        }

        return true;
    }

    /**
     * Resolves the label resource, then passes through bindCountColumn to bindCountWithLabel, so
     * every resource-labeled count cell shares the zero-hiding rule.
     */
    public static Boolean bindCountResource(Context context, View field, Cursor c, int index, int resourceId) {
        return bindCountColumn(context, field, c, index, context.getString(resourceId));
    }

    public static Boolean bindCountColumn(Context context, View field, Cursor c, int index, String label) {
        return bindCountWithLabel(context, field, c.getInt(index), label);
    }

    private SimpleCursorAdapter createAdapter()
    {
        // Uses the current viewMode, which is why refreshAdapter is called again whenever the
        // daily/monthly type flips.
        return buildAdapter(context, viewMode);
    }

    private static SimpleCursorAdapter buildAdapter(final Context context, int viewMode)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Metric labels are chosen only when prefDistance is exactly 1; any other value, including
        // the default 0, picks the other label resource for Miles.
        final boolean showMetric = settings.getInt("prefDistance", 0) == 1;

        final SimpleCursorAdapter adapter;

        // Daily rows use row_service; sourceColumns and targetIds are paired by position, so both
        // arrays must keep the same order and length.
        if (ReportHelper.isDailyView(viewMode))
        {
            // Looked up once per adapter and captured by the binder below.
            final String hoursLabel = ReportHelper.getLdcTitle(context);
            String[] sourceColumns = new String[]
                    {
                            "Day",
                            "Hours",
                            "HoursLDC",
                            "Miles",
                            "Placements",
                            "Video",
                            "ReturnVisits",
                            "BibleStudies",
                            "ReturnVisitsNames",
                            "BibleStudiesNames",
                            "Notes"
                    };
            int[] targetIds = new int[]
                    {
                            R.id.txtDay,
                            R.id.txtTime,
                            R.id.txtTheocraticProjects,
                            R.id.txtMiles,
                            R.id.txtPlacements,
                            R.id.txtVideo,
                            R.id.txtReturnVisits,
                            R.id.txtBibleStudies,
                            R.id.txtReturnVisitsNames,
                            R.id.txtBibleStudiesNames,
                            R.id.txtNotes,
                    };

            // Created without a cursor and with flags 0; rows appear only after a cursor is
            // supplied from the loader.
            adapter = new SimpleCursorAdapter(context, R.layout.row_service,
                    null, sourceColumns, targetIds, 0);

            // Dispatches by comparing the bound index with each named column's index, looked up by
            // name on every call.
            adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor c, int columnIndex) {
                    Boolean result = null;
                    // Day text is the row's formatted CalendarDate followed by a space and the Day
                    // value.
                    if (columnIndex == c.getColumnIndex("Day")) {
                        view.setVisibility(View.VISIBLE);
                        ((TextView)view).setText(new CalendarDate(c).formatDate(context) + " " + String.valueOf(c.getInt(columnIndex)));
                        result = true;
                    } else if (columnIndex == c.getColumnIndex("Hours")) {
                        result = bindTimeCell(context, view, c, columnIndex, "Minutes", false);
                    } else if (columnIndex == c.getColumnIndex("HoursLDC")) {
                        result = bindTimeCellWithLabel(context, view, c, columnIndex, "MinutesLDC", false, hoursLabel);
                    } else if (columnIndex == c.getColumnIndex("Miles")) {
                        result = bindCountResource(context, view, c, columnIndex, (showMetric ? 2131755013 : 2131755012));
                    } else if (columnIndex == c.getColumnIndex("Placements")) {
                        result = bindCountResource(context, view, c, columnIndex, 2131755015);
                    } else if (columnIndex == c.getColumnIndex("Video")) {
                        result = bindCountResource(context, view, c, columnIndex, 2131755026);
                    } else if (columnIndex == c.getColumnIndex("ReturnVisits")) {
                        result = bindCountResource(context, view, c, columnIndex, 2131755017);
                    } else if (columnIndex == c.getColumnIndex("BibleStudies")) {
                        result = bindCountResource(context, view, c, columnIndex, 2131755009);
                    } else if (columnIndex == c.getColumnIndex("ReturnVisitsNames")) {
                        // Name and note columns return false so the adapter's default binding
                        // still sets their text; the binder only toggles visibility on blankness.
                        result = false;
                        view.setVisibility(StringUtils.isBlank(c.getString(columnIndex)) ? View.GONE : View.VISIBLE);
                    } else if (columnIndex == c.getColumnIndex("BibleStudiesNames")) {
                        result = false;
                        view.setVisibility(StringUtils.isBlank(c.getString(columnIndex)) ? View.GONE : View.VISIBLE);
                    } else if (columnIndex == c.getColumnIndex("Notes")) {
                        result = false;
                        view.setVisibility(StringUtils.isBlank(c.getString(columnIndex)) ? View.GONE : View.VISIBLE);
                    }

                    // Columns matched by no branch leave result null and get the default binding.
                    return result != null ? result : false;
                }
            });
        } else {
            final String hoursLabel = ReportHelper.getLdcTitle(context);

            // Monthly rows map Month and the header column; Year is not mapped but is read by name
            // when Month is bound, so the query must supply it.
            String[] sourceColumns = new String[]
                    {
                            "Month",
                            ReportDataSource.HEADER,
                            "Hours",
                            "HoursLDC",
                            "Miles",
                            "Placements",
                            "Video",
                            "ReturnVisits",
                            "BibleStudies",
                            "Notes",
                            "PioneerReport"
                    };
            int[] targetIds = new int[]
                    {
                            R.id.txtMonth,
                            R.id.txtHeader,
                            R.id.txtTime,
                            R.id.txtTheocraticProjects,
                            R.id.txtMiles,
                            R.id.txtPlacements,
                            R.id.txtVideo,
                            R.id.txtReturnVisits,
                            R.id.txtBibleStudies,
                            R.id.txtNotes,
                            R.id.txtPioneer
                    };

            adapter = new SimpleCursorAdapter(context, R.layout.row_service_month,
                    null, sourceColumns, targetIds, 0);

            adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor c, int columnIndex) {
                    Boolean result = null;
                    // Month text combines the Month value with the Year column through
                    // DateUtils.formatMonthYear.
                    if (columnIndex == c.getColumnIndex("Month")) {
                        ((TextView)view).setText(DateUtils.formatMonthYear(context,
                                c.getInt(columnIndex), c.getInt(c.getColumnIndexOrThrow("Year"))));
                        result = true;
                    } else if (columnIndex == c.getColumnIndex(ReportDataSource.HEADER)) {
                        ((TextView)view).setText(StringUtils.formatLabel(context, 2131755351, String.valueOf(c.getInt(columnIndex))));
                        result = true;
                    } else if (columnIndex == c.getColumnIndex("Hours")) {
                        result = bindTimeCell(context, view, c, columnIndex, "Minutes", false);
                    } else if (columnIndex == c.getColumnIndex("HoursLDC")) {
                        result = bindTimeCellWithLabel(context, view, c, columnIndex, "MinutesLDC", false, hoursLabel);
                    } else if (columnIndex == c.getColumnIndex("Miles")) {
                        result = bindCountResource(context, view, c, columnIndex, (showMetric ? 2131755013 : 2131755012));
                    } else if (columnIndex == c.getColumnIndex("Placements")) {
                        result = bindCountResource(context, view, c, columnIndex, 2131755015);
                    } else if (columnIndex == c.getColumnIndex("Video")) {
                        result = bindCountResource(context, view, c, columnIndex, 2131755026);
                    } else if (columnIndex == c.getColumnIndex("ReturnVisits")) {
                        result = bindCountResource(context, view, c, columnIndex, 2131755017);
                    } else if (columnIndex == c.getColumnIndex("BibleStudies")) {
                        result = bindCountResource(context, view, c, columnIndex, 2131755009);
                    } else if (columnIndex == c.getColumnIndex("Notes")) {
                        result = false;
                        view.setVisibility(StringUtils.isBlank(c.getString(columnIndex)) ? View.GONE : View.VISIBLE);
                    } else if (columnIndex == c.getColumnIndex("PioneerReport")) {
                        // The pioneer column is bound through the goal helper, which also reads
                        // Hours, Minutes and Goal from the same row.
                        result = bindPioneerGoalCell(context, view, c, columnIndex);
                    }

                    return result != null ? result : false;
                }
            });
        }

        return adapter;
    }

    /**
     * Builds the work for shareReportAsync: load the publisher's photo and a status title, export
     * the file, then share it. Any exception in these steps goes to ErrorHandler inside the thread
     * instead of propagating.
     */
    private static Runnable createShareTask(final PublisherFilter publisherFilter, final ExportSettings exportSettings,
                                            final Activity activity, final String title, final CalendarDate dateFilter, final int viewMode,
                                            final String[] recipients) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    long memberId = publisherFilter.getId();
                    Bitmap bitmap = ReportHelper.getPhoto(memberId, activity);
                    // The same title text is built again inside exportReport as the file's status
                    // line.
                    String status = ReportHelper.buildTitle(dateFilter, viewMode, activity).toString();
                    Uri uri = exportReport(publisherFilter, exportSettings, activity, title, dateFilter, viewMode);

                    FileUtils.share(
                            exportSettings,
                            uri,
                            activity,
                            title,
                            status,
                            ReportHelper.buildSubject(memberId, dateFilter, viewMode),
                            R.drawable.ic_person_white_24px,
                            bitmap,
                            ReportHelper.getExportExtras(activity),
                            recipients);
                } catch (Exception e) {
                    ErrorHandler.handleException(e, activity);
                }
            }
        };
    }

    /**
     * Opens a ReportDataSource, queries it, selects the sheet columns and writes the file through
     * FileUtils.exportFile. If any step throws, the error goes to ErrorHandler and null is
     * returned; the cursor and data source are closed in every case.
     */
    public static Uri exportReport(final PublisherFilter publisherFilter, final ExportSettings exportSettings, Activity activity, String title, CalendarDate dateFilter, int viewMode) {
        Uri result = null;

        ReportDataSource dataSource = new ReportDataSource(activity, true, publisherFilter);
        Cursor cursor = null;
        try {
            dataSource.open();
            // The third query argument is true for every mode except 1.
            cursor = dataSource.query(dateFilter, viewMode, viewMode != 1);

            // Split hours apply only when legacy fields are disabled in the general preferences.
            boolean showSplitHours = !GeneralPreference.IsLegacyFieldsEnabled(activity);
            // Here mode 1 alone means daily, tested directly rather than through
            // ReportHelper.isDailyView as the adapter does.
            boolean showDailyView = viewMode == 1;
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            ColumnBuilder columnsHelper = new ColumnBuilder(activity, cursor);

            // When set, the placement, video and return-visit columns are left out. The value is
            // passed to buildReportTable as its showSplitHours flag, which delays styling until a
            // row with time has been written.
            boolean isLdcActive;
            if (showDailyView) {
                isLdcActive = ReportHelper.isAuxMonth(dateFilter) && showSplitHours;
                // Column order in the sheet follows the order of these calls, and the floats are
                // relative widths. The Year column shows the row's formatted date title written by
                // writeCell.
                columnsHelper.addColumnLabel("Year", activity.getString(2131755198), 1.4f);
                columnsHelper.addColumn("DayofWeek", 0.8f);
                if (isLdcActive) {
                    // Minutes follows Hours here, and in daily mode writeCell reads minutes from
                    // the cursor column right after Hours (and after HoursLDC), so the query must
                    // keep those pairs adjacent.
                    columnsHelper.addColumnRes("Hours", 2131755619, 1.1f);
                    columnsHelper.addColumnRes("Minutes", 2131755620, 1.1f);
                } else {
                    columnsHelper.addColumnRes("Placements", 2131755438, 1.2f);
                    columnsHelper.addColumnRes("Video", 2131755453, 1.2f);
                    columnsHelper.addColumnRes("Hours", 2131755619, 1.1f);
                    columnsHelper.addColumnRes("Minutes", 2131755620, 1.1f);
                    columnsHelper.addColumnRes("ReturnVisits", 2131755445, 1.2f);
                }
                columnsHelper.addColumnRes("BibleStudies", 2131755417, 1.2f);
                // LDC columns are appended only when ReportHelper.showLdcHours allows them for
                // this publisher, period and mode.
                if (ReportHelper.showLdcHours(activity, publisherFilter, settings, dateFilter, viewMode)) {
                    columnsHelper.addColumnLabel("HoursLDC", ReportHelper.getLdcTitle(activity), 1.1f);
                    columnsHelper.addColumnRes("MinutesLDC", 2131755620, 1.1f);
                }
            } else {
                // Monthly sheets have no separate Minutes column, because writeCell folds minutes
                // into decimal hours.
                isLdcActive = ReportHelper.isAuxRange(dateFilter) && showSplitHours;
                columnsHelper.addColumnRes("Month", 2131755284, 1.7f);
                if (isLdcActive) {
                    columnsHelper.addColumnRes("Hours", 2131755619, 1.1f);
                } else {
                    columnsHelper.addColumnRes("Placements", 2131755438, 1.2f);
                    columnsHelper.addColumnRes("Video", 2131755453, 1.2f);
                    columnsHelper.addColumnRes("Hours", 2131755619, 1.1f);
                    columnsHelper.addColumnRes("ReturnVisits", 2131755445, 1.2f);
                }
                columnsHelper.addColumnRes("BibleStudies", 2131755417, 1.2f);
                columnsHelper.addColumnRes("PioneerReport", 2131755553, 0.8f);
                if (ReportHelper.showLdcHours(activity, publisherFilter, settings, dateFilter, viewMode)) {
                    columnsHelper.addColumnLabel("HoursLDC", ReportHelper.getLdcTitle(activity), 1.1f);
                    // In monthly mode this column holds the value computed by DurationMath.between
                    // in writeCell, and it uses a different label resource from the daily one.
                    columnsHelper.addColumnRes("MinutesLDC", 2131755579, 1.1f);
                }
            }

            int distanceFormat = ReportHelper.getDistancePref(settings);
            // A distance preference of 0 leaves out the Miles column entirely.
            if (distanceFormat != 0) {
                columnsHelper.addColumnRes("Miles", ReportHelper.getDistanceLabelRes(distanceFormat), 1.1f);
            }
            // Notes always comes last and gets the widest column (5).
            columnsHelper.addColumnRes("Notes", 2131755305, 5f);

            String status = ReportHelper.buildTitle(dateFilter, viewMode, activity).toString();
            String subject = null;
            result = FileUtils.exportFile(activity, FileUtils.getFormat(exportSettings), subject, title, status, cursor, columnsHelper, buildReportTable(activity, publisherFilter, isLdcActive, showDailyView));
        } catch (Exception e) {
            ErrorHandler.handleException(e, activity);
        } finally {
            // The cursor is closed before the data source that produced it; the cursor is null if
            // open or query threw.
            if (cursor != null)
                cursor.close();
            dataSource.close();
        }

        return result;
    }

    /**
     * Starts a new thread for each call and returns at once. The title is cast to String on the
     * calling thread, so a CharSequence that is not a String throws ClassCastException there.
     */
    public static void shareReportAsync(final PublisherFilter publisherFilter, final ExportSettings exportSettings,
                                        final CharSequence title,
                                        final Activity activity,
                                        final CalendarDate dateFilter,
                                        final int viewMode,
                                        final String ...recipients)
    {
        Thread displayThread = new Thread(createShareTask(publisherFilter, exportSettings, activity, (String)title, dateFilter, viewMode, recipients));
        displayThread.start();
    }

    /**
     * Returns per-export callbacks with mutable state (hasMinutes, hasSplitHour, the sum and total
     * cells), so each export needs a fresh instance. exportReport passes isLdcActive as
     * showSplitHours.
     */
    public static TableCallbacks buildReportTable(final Context context, final PublisherFilter publisherFilter, final boolean showSplitHours, final boolean showDailyView) {
        return new TableCallbacks() {

            // Fixed first row of every range style; each range ends at the row just before the
            // current one.
            private final int rangeStart = 6;
            private boolean hasSplitHour;
            private boolean hasMinutes = false;
            private SheetCell totalCell;
            private SheetCell sumCell;

            @Override
            public void onRowStart(ExcelSheet sheet, Cursor c, int columnIndex, ExcelSheet.SheetCellStyle firstCellBaseStyle, ExcelSheet.SheetRowCursor row) {
                // New sum and total cells are made whenever a row starts at column 0. The total
                // cell shares the sum cell's "0.00" number format.
                if (firstCellBaseStyle.columnIndex == 0)
                {
                    sumCell = sheet.createSumCell(sheet.createCell());
                    sumCell.style = sheet.createStyle("0.00");
                    totalCell = sheet.createTotalCell();
                    totalCell.style = sumCell.style;
                }
            }

            @Override
            public void styleCell(ExcelSheet sheet, Cursor c, int cursorColumnIndex, int sheetColumnIndex, ExcelSheet.SheetRowCursor row) {
                // With split hours, cells are styled only once a row with time was written
                if (!showSplitHours || hasMinutes) {
                    ExcelSheet.SheetCellStyle cellStyle;
                    SheetCell cell;

                    if (sheetColumnIndex == 0)
                    {
                        // Sheet column 0 gets a fixed resource label in place of its data.
                        cellStyle = row.setText(sheetColumnIndex, context.getString(2131755575));
                        cell = sheet.createCell();
                    }
                    else if (cursorColumnIndex == c.getColumnIndex("Hours") ||
                             cursorColumnIndex == c.getColumnIndex("HoursLDC"))
                    {
                        // Once any decimal hours were written, Hours and HoursLDC style the shared
                        // sumCell instead of a new cell.
                        cellStyle = row.rangeStyle(sheetColumnIndex, rangeStart, row.index - 1);
                        cell = hasSplitHour ? sumCell : sheet.createCell();
                    }
                    else if (cursorColumnIndex == c.getColumnIndex("Video") ||
                             cursorColumnIndex == c.getColumnIndex("Placements") ||
                             cursorColumnIndex == c.getColumnIndex("ReturnVisits") ||
                             cursorColumnIndex == c.getColumnIndex("Hours") ||
                             cursorColumnIndex == c.getColumnIndex("Minutes") ||
                             cursorColumnIndex == c.getColumnIndex("MinutesLDC") ||
                             cursorColumnIndex == c.getColumnIndex("Miles")) {
                        cellStyle = row.rangeStyle(sheetColumnIndex, rangeStart, row.index - 1);
                        cell = sheet.createCell();
                    }
                    else
                    {
                        // Every other column takes its own per-column style.
                        cellStyle = row.styleFor(sheetColumnIndex);
                        cell = sheet.createCell();
                    }

                    cellStyle.applyTo(cell);
                }

            }

            @Override
            public boolean writeCell(ExcelSheet sheet, Cursor c, int columnIndex, int targetColumnIndex, ExcelSheet.SheetRowCursor row) {
                ServiceTime time = null;
                String value = null;

                if (columnIndex == c.getColumnIndex("Video") ||
                        columnIndex == c.getColumnIndex("Placements") ||
                        columnIndex == c.getColumnIndex("ReturnVisits") ||
                        columnIndex == c.getColumnIndex("BibleStudies") ||
                        columnIndex == c.getColumnIndex("Miles")) {
                    // Count columns are blank when zero, e.g. Placements 0 returns true with
                    // nothing written; nonzero counts return false and are written by the caller.
                    return c.getInt(columnIndex) == 0;
                }
                else if (columnIndex == c.getColumnIndex("DayofWeek"))
                {
                    // DayofWeek and Year are replaced by text derived from the row's CalendarDate.
                    value = new CalendarDate(c).formatWeekday(context);
                }
                else if (columnIndex == c.getColumnIndex("Year")) value = new CalendarDate(c).formatTitle(context).toString();
                else if (columnIndex == c.getColumnIndex("Minutes"))
                {
                    // A zero Minutes value stays blank; any other value is written by the caller.
                    return c.getInt(columnIndex) == 0;
                }
                else if (columnIndex == c.getColumnIndex("MinutesLDC"))
                {
                    if (showDailyView)
                    {
                        return c.getInt(columnIndex) == 0;
                    }
                    else
                    {
                        // Monthly mode: both totals are in minutes, e.g. Hours 10 and Minutes 30
                        // give 630, and HoursLDC 2 and MinutesLDC 15 give 135. Both go to
                        // DurationMath.between with the row's year and month.
                        int hours = c.getInt(c.getColumnIndexOrThrow("Hours"));
                        int minutes = c.getInt(c.getColumnIndexOrThrow("Minutes"));
                        int totalLdcMinutes = c.getInt(c.getColumnIndexOrThrow("HoursLDC")) * 60 +
                                c.getInt(columnIndex);

                        int totalCombinedMinutes = hours * 60 + minutes;
                        int deltaMinutes = DurationMath.between(totalCombinedMinutes, totalLdcMinutes,
                                c.getInt(c.getColumnIndexOrThrow("Year")),
                                c.getInt(c.getColumnIndexOrThrow("Month")));

                        // The result is written only when it is positive or some LDC time exists;
                        // true is returned either way, so otherwise the cell stays blank.
                        if (deltaMinutes > 0 || totalLdcMinutes > 0) {
                            time = new ServiceTime(0, deltaMinutes);
                            row.setInt(targetColumnIndex, time.minutes);
                        }

                        return true;
                    }
                }
                else if (columnIndex == c.getColumnIndex("Hours"))
                {
                    if (showDailyView)
                    {
                        int hours = c.getInt(columnIndex);
                        // In daily mode minutes come from the next cursor column. When either
                        // value is nonzero, hasMinutes is set so styleCell starts styling, and
                        // false lets the caller write the raw hours.
                        int minutes = c.getInt(columnIndex + 1);
                        if (hours == 0 && minutes == 0)
                        {
                            return true;
                        }
                        else
                        {
                            hasMinutes = true;
                        }
                        return false;
                    }
                    else
                    {
                        // Monthly hours and minutes become one ServiceTime, and any nonzero time
                        // sets hasMinutes.
                        int hours = c.getInt(columnIndex);
                        int minutes = c.getInt(c.getColumnIndexOrThrow("Minutes"));

                        ServiceTime thisTime = new ServiceTime(hours, minutes);
                        if (thisTime.totalMinutes() > 0) {
                            hasMinutes = true;
                        }

                        // Any time is written as decimal hours and also applied to totalCell.
                        // When both are zero, the cell stays blank.
                        if (thisTime.totalMinutes() != 0)
                        {
                            // The decimal hours are written and their cell's formatting is applied
                            // to totalCell. hasSplitHour then makes later Hours cells style the
                            // shared sumCell.
                            row.setDecimal(targetColumnIndex, thisTime.toDecimalHours()).applyTo(totalCell);
                            hasSplitHour = true;
                        }
                        else if (thisTime.minutes != 0 ||
                                !showSplitHours && showDailyView)
                        {
                            row.setInt(targetColumnIndex, thisTime.minutes);
                        }
                        return true;
                    }
                }
                else if (columnIndex == c.getColumnIndex("HoursLDC"))
                {
                    if (showDailyView)
                    {
                        // Daily HoursLDC is blank when both it and the next column are zero;
                        // otherwise the caller writes it.
                        int hours = c.getInt(columnIndex);
                        int minutes = c.getInt(columnIndex + 1);
                        return hours == 0 && minutes == 0;
                    }
                    else
                    {
                        int hours = c.getInt(columnIndex);
                        int minutes = c.getInt(c.getColumnIndexOrThrow("MinutesLDC"));

                        ServiceTime thisTime = new ServiceTime(hours, minutes);

                        // Monthly LDC time follows the same decimal-hours path as Hours.
                        if (thisTime.totalMinutes() != 0)
                        {
                            row.setDecimal(targetColumnIndex, thisTime.toDecimalHours()).applyTo(totalCell);
                            hasSplitHour = true;
                        }
                        else if (thisTime.minutes != 0)
                        {
                            row.setInt(targetColumnIndex, thisTime.minutes);
                        }
                        return true;
                    }
                }
                else if (columnIndex == c.getColumnIndex("Month"))
                {
                    // Month is written as its name through DateUtils.monthName, and PioneerReport
                    // through ReportHelper.formatPioneer.
                    value = DateUtils.monthName(context, c.getInt(columnIndex));
                }
                else if (columnIndex == c.getColumnIndex("PioneerReport"))
                {
                    value = ReportHelper.formatPioneer(c.getInt(columnIndex), context);
                }
                else
                {
                    // Columns without a rule, such as Notes, are left to the caller.
                    return false;
                }

                // Shared write for the text branches above.
                row.setText(targetColumnIndex, value);
                return true;
            }
        };
    }

    /**
     * Stores the selection only; reloading and rebuilding the adapter are left to the callers.
     */
    private void setSelection(CalendarDate dateFilter, int viewMode)
    {
        this.serviceDate = dateFilter.copy();
        this.viewMode = viewMode;
    }

    public void reload() {
        // Reloads with the loader args for the current selection without changing it.
        reloadList(false, getLoaderArgs());
    }

    public void selectPeriod(CalendarDate dateFilter, int viewMode) {
        // Same as applySelection with reloadData true.
        applySelection(dateFilter, viewMode, true);
    }

    public void refreshAdapter() {
        // Builds a new adapter from the current viewMode, needed when the row layout changes
        // between daily and monthly.
        attachAdapter(createAdapter());
    }

    /**
     * Does nothing when both the mode and the date are unchanged. The adapter is rebuilt only when
     * the daily/monthly type flips, and data is refreshed only if reloadData is set. serviceDate
     * must already be set, or the comparison throws.
     */
    public void applySelection(CalendarDate dateFilter, int viewMode, boolean reloadData)
    {
        if (this.viewMode != viewMode || !serviceDate.isSameAs(dateFilter))
        {
            // Must be computed before setSelection overwrites this.viewMode.
            boolean viewTypeChanged = ReportHelper.isDailyView(this.viewMode) != ReportHelper.isDailyView(viewMode);
            setSelection(dateFilter, viewMode);

            if (viewTypeChanged) {
                refreshAdapter();
            }

            if (reloadData) {
                refreshList(false, false, getLoaderArgs());
            }
        }
    }

    /**
     * Must run before initList, because the adapter reads viewMode and the loader reads params.
     */
    public void initialize(PublisherFilter publisherFilter, CalendarDate dateFilter, int viewMode)
    {
        this.params = publisherFilter;
        setSelection(dateFilter, viewMode);
    }

    public void setParams(PublisherFilter params) {
        this.params = params;
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // Reads back the three values written by saveState, using the same bundle layout.
        params = new PublisherFilter(savedInstanceState);
        serviceDate = new CalendarDate(savedInstanceState);
        viewMode = savedInstanceState.getInt(ReportHelper.KEY_VIEW_MODE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void initList() {
        // The adapter is attached before the loader starts, so the loaded cursor has a list
        // adapter to fill.
        attachAdapter(createAdapter());
        startLoader(getLoaderArgs());
    }

    @Override
    public void saveState(Bundle outState) {
        // params and serviceDate must be non-null here, or saving throws.
        params.addToBundle(outState);
        serviceDate.saveTo(outState);
        outState.putInt(ReportHelper.KEY_VIEW_MODE, viewMode);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each loader gets the current params and an args bundle that must carry the date and
        // ReportHelper.KEY_VIEW_MODE.
        return new ReportCursorLoader(context, params, args);
    }

    /**
     * Reads the date and mode from the args once at construction, and runs a fresh
     * ReportDataSource query on each loadInBackground.
     */
    public static final class ReportCursorLoader extends CursorLoader
    {
        private Context context;
        private PublisherFilter publisher;
        private CalendarDate date;
        private int mode;

        public ReportCursorLoader(final Context context, final PublisherFilter publisher, final Bundle args)
        {
            super(context);
            this.context = context;
            this.publisher = publisher;
            this.date = new CalendarDate(args);
            this.mode = args.getInt(ReportHelper.KEY_VIEW_MODE);
        }

        @Override
        public Cursor loadInBackground()
        {
            Cursor cursor = null;

            ReportDataSource dataSource = new ReportDataSource(context, true, this.publisher);
            try {
                dataSource.open();

                // Uses the two-argument query, unlike exportReport, which passes an extra flag.
                cursor = dataSource.query(date, mode);
                if (cursor != null) {
                    // Calling getCount makes the cursor run its query on the loader's background
                    // thread instead of later on the UI thread.
                    cursor.getCount();
                }
            } finally {
                // The data source is closed even on failure, but the returned cursor stays open
                // and is handed back to the loader.
                dataSource.close();
            }

            return cursor;
        }
    }
}
