package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;

import columns.ColumnBuilder;
import files.FileUtils;
import lists.BaseListFragment;
import utils.ErrorHandler;
import utils.StringUtils;

/**
 * Return visits: of a period (ReturnVisitsListActivity; 1 month, 2/3 months, 5 service year, 10
 * scheduled), of one person (idInterested) or one service record (idService, -1 = a new record).
 * Each row shows its month header (HeaderClickHandler) above the first visit of the month and an
 * options button (EditClickHandler); both go to the host activity.
 */
public class GroupsFragment extends BaseListFragment {
    private ReportHelper.PublisherFilter publisher;
    private CalendarDate date = DateUtils.today();
    private int period = 1;
    private long idInterested, idService;
    private boolean forSelection;

    public void initialize(ReportHelper.PublisherFilter filter, int period, CalendarDate date, String sortOrder) {
        publisher = filter;
        this.period = period;
        this.date = date;
        this.filter = sortOrder;
    }

    /** Tab 0 of the interested list in selection mode: visits scheduled from the date on, no options button. */
    public void initialize(ReportHelper.PublisherFilter filter, Bundle args, CalendarDate date) {
        initialize(filter, 10, date, "");
        forSelection = args.getBoolean("ForSelection");
    }

    /** The visits of args' "idInterested" or "idService". */
    public void init(ReportHelper.PublisherFilter filter, Bundle args) {
        publisher = filter;
        idInterested = args.getLong("idInterested");
        idService = args.getLong("idService");
    }

    /** The search text (name or descriptions). */
    public void setFilter(String text) {
        searchText = text == null ? "" : text;
        refresh();
    }

    public void setPeriod(CalendarDate date, int period) {
        this.date = date;
        this.period = period;
        refreshList(false, true, getLoaderArgs());
    }

    public void setSortOrder(String sortOrder) {
        filter = sortOrder;
        refresh();
    }

    public void refresh() {
        reloadList(false, getLoaderArgs());
    }

    /** "Year" and "Month" of the header's month. */
    public Bundle getHeaderArgs(View v) {
        Bundle row = getItemExtras(v);
        int header = row == null ? 0 : row.getInt("Header");
        Bundle args = new Bundle();
        args.putInt("Year", header / 100);
        args.putInt("Month", header % 100);
        return args;
    }

    /** Writes the listed visits as a .xlsx file and exports or shares it (on a worker thread). */
    public void export(final FileUtils.ExportSettings settings, final String title) {
        final Activity activity = getActivity();
        final Bundle args = getLoaderArgs();
        new Thread(() -> {
            try (Cursor c = query(activity, args)) {
                MatrixCursor rows = new MatrixCursor(new String[]{"_id", "FullName", "Date", "Hour", "Description", "DateNext", "HourNext", "DescriptionNext"});
                while (c.moveToNext()) {
                    CalendarDate next = new CalendarDate(c.getInt(c.getColumnIndex("YearNext")), c.getInt(c.getColumnIndex("MonthNext")), c.getInt(c.getColumnIndex("DayNext")));
                    rows.addRow(new Object[]{c.getLong(0), text(c, "FullName"), new CalendarDate(c).getDescription(activity), text(c, "Hour"),
                            text(c, "Description"), next.day == 0 ? "" : next.getDescription(activity), text(c, "HourNext"), text(c, "DescriptionNext")});
                }
                ColumnBuilder columns = new ColumnBuilder(activity, rows).addColumn("FullName", R.string.name, 3f).addColumn("Date", R.string.date, 2.5f)
                        .addColumn("Hour", R.string.rv_hour, 1f).addColumn("Description", R.string.rv_description, 4f)
                        .addColumn("DateNext", R.string.nextReturnVisits, 2.5f).addColumn("HourNext", R.string.rv_hour, 1f)
                        .addColumn("DescriptionNext", R.string.rv_description, 4f);
                FileUtils.exportCursor(settings, rows, columns, activity, title, activity.getString(R.string.title_alarms), title,
                        R.drawable.ic_local_library_white_24px, null, ReportHelper.getExportExtras(activity));
            } catch (Exception e) {
                ErrorHandler.handleException(e, activity);
            }
        }).start();
    }

    private static String text(Cursor c, String column) {
        String s = c.getString(c.getColumnIndex(column));
        return s == null ? "" : s;
    }

    private static Cursor query(Context context, Bundle args) {
        ReportDataSource data = new ReportDataSource(context, true, args.containsKey("publishers") ? new ReportHelper.PublisherFilter(args) : null);
        try {
            data.open();
            Cursor c = data.queryReturnVisitList(new CalendarDate(args, "Period"), args.getInt("Period"), args.getString(KEY_FILTER),
                    args.getString(KEY_SEARCH), args.getLong("idInterested"), args.getLong("idService"));
            c.getCount();
            return c;
        } finally {
            data.close();
        }
    }

    @Override
    public void restoreState(Bundle state) {
        if (state.containsKey("publishers")) publisher = new ReportHelper.PublisherFilter(state);
        date = new CalendarDate(state, "Period");
        period = state.getInt("Period");
        idInterested = state.getLong("idInterested");
        idService = state.getLong("idService");
        forSelection = state.getBoolean("ForSelection");
    }

    @Override
    public void saveState(Bundle state) {
        if (publisher != null) publisher.addToBundle(state);
        date.saveState(state, "Period");
        state.putInt("Period", period);
        state.putLong("idInterested", idInterested);
        state.putLong("idService", idService);
        state.putBoolean("ForSelection", forSelection);
    }

    @Override
    public void initList() {
        attachAdapter(new SimpleCursorAdapter(context, R.layout.row_return_visit, null, new String[0], new int[0], 0) {
            @Override
            public void bindView(View view, Context context, Cursor c) {
                int header = c.getInt(c.getColumnIndex("Header"));
                boolean first = !c.moveToPrevious() || c.getInt(c.getColumnIndex("Header")) != header;
                c.moveToNext();
                TextView txtHeader = view.findViewById(R.id.txtHeader);
                // a service record's visits are of one day; its screen has no header handler
                txtHeader.setVisibility(first && idService == 0 ? View.VISIBLE : View.GONE);
                txtHeader.setText(DateUtils.formatMonthYear(context, header % 100, header / 100));
                txtHeader.setClickable(!forSelection);
                view.findViewById(R.id.btnEdit).setVisibility(forSelection ? View.GONE : View.VISIBLE);
                ((TextView) view.findViewById(R.id.txtFullName)).setText(text(c, "FullName"));
                CalendarDate day = new CalendarDate(c);
                ((TextView) view.findViewById(R.id.txtDate)).setText(join(day.formatDate(context) + " " + day.day, text(c, "Hour"), text(c, "Description")));
                TextView txtNext = view.findViewById(R.id.txtNext);
                int dayNext = c.getInt(c.getColumnIndex("DayNext"));
                txtNext.setVisibility(dayNext == 0 ? View.GONE : View.VISIBLE);
                if (dayNext != 0) {
                    CalendarDate next = new CalendarDate(c.getInt(c.getColumnIndex("YearNext")), c.getInt(c.getColumnIndex("MonthNext")), dayNext);
                    txtNext.setText(StringUtils.formatLabeled(context, context.getString(R.string.nextReturnVisits),
                            join(next.getDescription(context), text(c, "HourNext"), text(c, "DescriptionNext"))));
                }
            }
        });
        startLoader(getLoaderArgs());
    }

    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String s : parts) {
            if (!StringUtils.isEmpty(s)) sb.append(sb.length() == 0 ? "" : " ").append(s);
        }
        return sb.toString();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
        return new CursorLoader(context) {
            @Override
            public Cursor loadInBackground() {
                return query(getContext(), args);
            }
        };
    }
}
