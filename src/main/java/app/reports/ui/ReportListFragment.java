/*
 * Lists people from ReportDataSource.queryPeople, narrowed by the inherited filter, searchText and
 * recordId plus a sort order and a student flag. It can export them as a table or as map points.
 * onCreate reads the student flag from the fragment arguments, and initList attaches the adapter
 * from ReportHelper and starts the loader. onCreateLoader passes the loader Bundle to
 * SearchLoader. export and exportGps each start a thread whose Runnable opens its own data source
 * and closes it in finally; setFilter, setup and restoreState change the query fields, but only
 * setFilter and search reload.
 */
package app.reports.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import adapters.ContactListAdapter;
import adapters.ContactPhotoLoader;
import lists.BaseListFragment;
import columns.ColumnBuilder;
import com.service.reports.R;
import com.service.reports.ReportDataSource;
import com.service.reports.ReportHelper;
import files.FileUtils;
import geo.GeoPoint;
import maps.MapItemList;
import utils.ErrorHandler;

public class ReportListFragment extends BaseListFragment {

    /**
     * Key for the student flag in the fragment arguments, in the saved state and in the loader
     * Bundle that SearchLoader reads.
     */
    public static String studentKey = "Student";
    /**
     * Key used both for the saved sort order and for the sort mode that SearchLoader reads from
     * its Bundle.
     */
    private static String itemKey = "Item";

    private ContactListAdapter adapter;
    private ContactPhotoLoader loaderHelper;
    private boolean isStudent;
    /**
     * Starts at 0 and is replaced by setFilter, setup or restoreState.
     */
    private int sortOrder = 0;

    public void search(String value) {
        // An equal value does nothing, so repeating a search runs no new query.
        if (!searchText.equals(value)) {
            searchText = value;
            refresh();
        }
    }

    public void export(FileUtils.ExportSettings exportSettings, int code,
                            CharSequence rawFileName, CharSequence subFileName) {
        // These casts require both CharSequence arguments to be String instances or null.
        String fileName = (String) rawFileName;
        String title = (String) subFileName;
        // The current filter, recordId, sortOrder and isStudent are copied into the task, so later
        // changes do not affect an export that is already running.
        new Thread(createExportTask(exportSettings, code,
                getActivity(), fileName, title, filter, recordId, sortOrder, isStudent))
                .start();
    }

    public void exportGps(FileUtils.ExportSettings exportSettings, String zipCode) {
        // The map export uses zipCode, recordId, sortOrder and isStudent, but not filter or the
        // search text.
        new Thread(createMapExportTask(exportSettings,
                getActivity(), zipCode, recordId, sortOrder, isStudent)).start();
    }

    public void refresh() {
        this.reloadList(false, this.getLoaderArgs());
    }

    public void setFilter(String newFilter, String newQuery, long id, int sortOrder) {
        // recordId and sortOrder always change and the list always refreshes, while filter and the
        // query text change only when newFilter differs.
        recordId = id;
        if (!filter.equals(newFilter)) {
            filter = newFilter;
            setFilterText(newQuery);
        }
        this.sortOrder = sortOrder;
        this.refreshList(false, false, getLoaderArgs());
    }

    public void reloadPhotos() {
        loaderHelper.clear();
        // The photo cache is cleared first, then a new adapter built with the current filterText
        // is attached; the data is not reloaded.
        adapter = ReportHelper.createPeopleAdapter(context, loaderHelper, filterText);
        attachAdapter(adapter);
    }

    public void setup(String filter, String filterText, long id, int sortOrder, boolean multiSelect) {
        // Sets the fields without reloading, so they apply at the next load.
        this.filter = filter;
        recordId = id;
        this.sortOrder = sortOrder;
        this.filterText = filterText;
        this.multiSelect = multiSelect;
    }

    /**
     * Reads the saved sort order from the given Bundle
     * @param savedInstanceState A Bundle containing our previous state
     */
    @Override
    public void restoreState(Bundle savedInstanceState) {
        // Only the sort order is restored here; onCreate reads isStudent from the fragment arguments.
        sortOrder = savedInstanceState.getInt(itemKey);
    }

    /**
     * Creates the contact photo loader and reads the fragment arguments
     * @param savedInstanceState A Bundle containing our previous state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        autoLoad = true;
        loaderHelper = new ContactPhotoLoader(context);

        Bundle args = getArguments();
        // Without the key, isStudent keeps its previous value, which is false for a new instance.
        if (args != null && args.containsKey(studentKey)) {
            isStudent = args.getBoolean(studentKey);
        }
    }

    /**
     * Creates the adapter and starts loading the list
     */
    @Override
    public void initList() {
        adapter = ReportHelper.createPeopleAdapter(context, loaderHelper, filterText);
        attachAdapter(adapter);
        startLoader(getLoaderArgs());
    }

    /**
     * Writes this fragment's state to the given Bundle
     * @param savedInstanceState A Bundle to return our previous state
     */
    @Override
    public void saveState(Bundle savedInstanceState) {
        // Both values go into the same Bundle that restoreState later reads.
        savedInstanceState.putBoolean(studentKey, isStudent);
        savedInstanceState.putInt(itemKey, sortOrder);
    }

    /**
     * Clears the contact photo loader
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        loaderHelper.clear();
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new SearchLoader(context, args);
    }

    private Runnable createMapExportTask(final FileUtils.ExportSettings exportSettings,
                                      final Activity activity,
                                      final String zipCode,
                                      final long groupId,
                                      final int orderBy,
                                      final boolean isStudent) {
        return new Runnable() {
            public void run() {

                Cursor listCursor = null;
                MapItemList itemList = null;
                ReportDataSource dataSource = new ReportDataSource(activity, true);
                try {
                    dataSource.open();
                    // Rows come from queryPeopleAddresses for the zip code, group, order and
                    // student flag.
                    listCursor = dataSource.queryPeopleAddresses(zipCode, groupId, orderBy, isStudent);
                    int displayIndex, streetIndex, cityIndex, neLatIndex, neLngIndex, swLatIndex, swLngIndex;
                    // moveToFirst both checks for a row and places the cursor on it, so the
                    // do-while below starts with the first row. With no rows a message is shown
                    // and the task returns, and finally still closes the cursor and the data
                    // source.
                    if (listCursor != null && listCursor.moveToFirst()) {

                        // Column indexes are looked up once, because every row shares the same
                        // columns.
                        displayIndex = listCursor.getColumnIndex("FullName");
                        streetIndex = listCursor.getColumnIndex("Street");
                        cityIndex = listCursor.getColumnIndex("City");

                        neLatIndex = listCursor.getColumnIndex("dbl_NE_Latitude");
                        neLngIndex = listCursor.getColumnIndex("dbl_NE_Longitude");

                        swLatIndex = listCursor.getColumnIndex("dbl_SW_Latitude");
                        swLngIndex = listCursor.getColumnIndex("dbl_SW_Longitude");

                        itemList = new MapItemList();

                    } else {
                        ErrorHandler.showMessage(activity, 2131755098);
                        return;
                    }

                    // A false result from begin ends the task without exporting; finally still
                    // releases the list.
                    if (!itemList.begin(exportSettings, activity)) {
                        return;
                    }
                    do {
                        // Each row gives a bounding box: the SW and NE corner columns become two
                        // GeoPoints, which are added along with the name, street and city.
                        double swLat = listCursor.getDouble(swLatIndex);
                        double swLng = listCursor.getDouble(swLngIndex);
                        GeoPoint southWest = new GeoPoint(swLat, swLng);

                        double neLat = listCursor.getDouble(neLatIndex);
                        double neLng = listCursor.getDouble(neLngIndex);
                        GeoPoint northEast = new GeoPoint(neLat, neLng);

                        String displayName = listCursor.getString(displayIndex);
                        String streetName = listCursor.getString(streetIndex);
                        String cityName = listCursor.getString(cityIndex);
                        itemList.add(displayName, streetName, cityName, southWest, northEast);

                    } while (listCursor.moveToNext()); // move to the nxt record

                    // Nothing is exported if add left the list empty, and no message is shown in
                    // that case.
                    if (itemList.hasItems() == false) {
                        return;
                    }

                    String poiTitle = activity.getString(2131755430);
                    String poiSnippet = activity.getString(2131755474);

                    // The row data has already been copied into itemList, but the cursor stays
                    // open until finally.
                    FileUtils.exportMap(
                            exportSettings,
                            itemList.getItems(),
                            activity,
                            poiTitle,
                            poiSnippet,
                            ReportHelper.buildMapSubtitle(groupId, orderBy, isStudent),
                            R.drawable.ic_person_pin_circle_white_24px,
                            null,
                            ReportHelper.getExportExtras(activity));
                } catch (Exception ex) {
                    ErrorHandler.handleException(ex, activity);
                } finally {
                    // finally releases the list, closes the cursor and then the data source, also
                    // after the early returns above.
                    if (itemList != null) {
                        itemList.release();
                    }
                    if (listCursor != null) {
                        listCursor.close();
                    }
                    dataSource.close();
                }
            }
        };
    }

    private Runnable createExportTask(final FileUtils.ExportSettings exportSettings,
                                      final int code, final Activity activity,
                                      final String fileName, final String title,
                                      final String filter,
                                      final long groupId, final int orderBy,
                                      final Boolean isStudent) {
        return new Runnable() {
            public void run() {
                ReportDataSource dataSource = new ReportDataSource(activity, true);
                Cursor myReportCursor = null;
                try {
                    dataSource.open();
                    // The search text is always empty, so an export covers every row matching the
                    // filter, group, order and student flag, whatever is typed in search.
                    myReportCursor = dataSource.queryPeople(
                            filter, "", groupId, orderBy, isStudent);
                    ColumnBuilder columns = new ColumnBuilder(activity, myReportCursor);
                    // The two names menu items get two columns with 3.0 each, 6.0 in all. Any
                    // other code gets nine columns whose third arguments sum to 26.0.
                    if (code == R.id.menu_export_names || code == R.id.menu_share_names) {
                        columns.addColumn("FirstName", 2131755287, 3.0f);
                        columns.addColumn("LastName", 2131755288, 3.0f);
                    } else {
                        columns.addColumn("FirstName", 2131755287, 2.0f);
                        columns.addColumn("LastName", 2131755288, 2.0f);
                        columns.addColumn("PhoneMobile", 2131755483, 2.0f);
                        columns.addColumn("PhoneHome", 2131755482, 2.0f);
                        columns.addColumn("PhoneWork", 2131755485, 2.0f);
                        columns.addColumn("Email", 2131755581, 2.5f);
                        columns.addColumn("Street", 2131755355, 5.0f);
                        columns.addColumn("City", 2131755185, 2.5f);
                        columns.addColumn("Notes", 2131755305, 6.0f);
                    }

                    FileUtils.exportCursor(exportSettings, myReportCursor, columns,
                            activity, fileName, title,
                            ReportHelper.buildPeopleSubtitle(groupId, orderBy, isStudent, code),
                            R.drawable.ic_local_library_white_24px,
                            null,
                            ReportHelper.getExportExtras(activity));
                } catch (Exception ex) {
                    // Failures are reported through ErrorHandler on the export thread rather than
                    // escaping it.
                    ErrorHandler.handleException(ex, activity);
                } finally {
                    if (myReportCursor != null)
                        myReportCursor.close();
                    dataSource.close();
                }
            }
        };
    }

    /**
     * Set the Filter Text and pass it on to the adapter
     */
    private void setFilterText(String newText) {
        filterText = newText;
        if (adapter != null) {
            adapter.setFilterText(newText);
        }
    }

    public final static class SearchLoader extends androidx.loader.content.CursorLoader {
        private Context context;
        private String orderBy;
        private String searchText;
        private long recordId;
        private int sortMode;
        private Boolean isStudent;

        /**
         * args must not be null; absent keys read as null strings, false, 0L and 0.
         */
        public SearchLoader(Context context, Bundle args) {
            super(context);
            this.context = context;
            this.orderBy = args.getString(KEY_FILTER);
            this.searchText = args.getString(KEY_SEARCH);
            // The primitive from getBoolean is boxed into isStudent, so the field is never null
            // here.
            this.isStudent = args.getBoolean(studentKey);

            this.recordId = args.getLong(KEY_ID);
            this.sortMode = args.getInt(itemKey);
        }

        @Override
        public Cursor loadInBackground() {
            ReportDataSource dataSource = new ReportDataSource(context, true);
            Cursor myReportCursor = null;
            try {
                dataSource.open();
                // orderBy holds the KEY_FILTER string, while sortMode is the separate sort order.
                myReportCursor = dataSource.queryPeople(
                        orderBy, searchText,
                        recordId, sortMode, isStudent);
                if (myReportCursor != null) {
                    // fills the cursor while the data source is still open
                    myReportCursor.getCount();
                }
            } finally {
                // The data source is closed in finally whether the query succeeds or throws.
                dataSource.close();
            }
            return myReportCursor;
        }
    }
}
