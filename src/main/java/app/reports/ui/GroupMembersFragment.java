/*
 * Shows the members of one group as a contact list and exports their names on a background thread.
 * initList builds a ContactListAdapter whose binder loads contact photos and hides empty notes,
 * then starts a loader. onCreateLoader hands the loader Bundle to GroupLoader, which opens a
 * ReportDataSource and queries the members. search, updateFilter and restoreState change the
 * inherited filter, searchText, filterText and recordId fields, and restartLoader reloads with
 * getLoaderArgs(). onCreate must run before any adapter is built, because the binder and
 * refreshAdapter both use loaderHelper.
 */
package app.reports.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import adapters.ContactListAdapter;
import adapters.ContactPhotoLoader;
import lists.BaseListFragment;
import columns.ColumnBuilder;
import com.service.common.CommonUtils;
import com.service.reports.R;
import com.service.reports.ReportDataSource;
import com.service.reports.ReportHelper;
import files.FileUtils;
import utils.ErrorHandler;
import utils.StringUtils;

import java.util.Objects;

public class GroupMembersFragment extends BaseListFragment {

    private ContactListAdapter adapter;
    private ContactPhotoLoader loaderHelper;

    /**
     * Maps the IdContact, FullName and Notes columns onto the badge, name and notes views of
     * row_publisher. The READ_CONTACTS check is made once here, so a permission granted later only
     * shows photos after refreshAdapter builds a new adapter.
     */
    private ContactListAdapter createAdapter() {

        final boolean canReadContacts = CommonUtils.hasPermission(context, Manifest.permission.READ_CONTACTS);
        String[] fromColumns = {
                "IdContact",
                "FullName",
                "Notes"
        };
        int[] toViews = {
                R.id.quickContactBg,
                R.id.txtFullName,
                R.id.txtNotes};
        ContactListAdapter groupAdapter = new ContactListAdapter (context,
                R.layout.row_publisher, null, fromColumns, toViews, 0, filterText);
        groupAdapter.setViewBinder(new androidx.cursoradapter.widget.SimpleCursorAdapter.ViewBinder() {
            // Returning true tells SimpleCursorAdapter the view is already bound; returning false
            // lets it apply its default text binding. getColumnIndex gives -1 for a missing
            // column, which never equals a real columnIndex, so that branch is then skipped.
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // The photo view is always claimed, so it never receives the contact id as text;
                // without permission it is left as the layout or an earlier row set it.
                if (columnIndex == cursor.getColumnIndex("IdContact")) {
                    if (canReadContacts) {
                        String contactId = cursor.getString(columnIndex);
                        String imageUri = cursor.getString(
                                cursor.getColumnIndexOrThrow("thumbnailUri"));
                        loaderHelper.loadPhoto(view, contactId, imageUri);
                    }
                    return true;
                }

                // Only the visibility is decided here; falling through to return false still lets
                // the default binding put the notes text into the view.
                if (columnIndex == cursor.getColumnIndex("Notes")) {
                    String notes = cursor.getString(columnIndex);
                    if (StringUtils.isEmpty(notes)) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                }
                return false;
            }
        });
        return groupAdapter;
    }

    public void search(String value) {
        // An equal value does nothing, so repeating the same search runs no new query.
        if (!searchText.equals(value)) {
            searchText = value;
            restartLoader();
        }
    }

    public void startExport(FileUtils.ExportSettings exportSettings, int code,
                            CharSequence rawFileName, CharSequence subFileName) {

        // Objects.toString turns any CharSequence into a String and keeps null as null, rather
        // than producing the text "null".
        String fileName = Objects.toString(rawFileName, null);
        String title = Objects.toString(subFileName, null);

        // filter and recordId are copied into the task now, so a later updateFilter does not
        // change an export that is already running.
        new Thread(createGroupExportTask(exportSettings, code,
                getActivity(), fileName, title, filter, recordId))
                .start();
    }

    public void restartLoader() {
        this.reloadList(false, this.getLoaderArgs());
    }

    /**
     * recordId is always replaced and the list always reloads, but filter and the query text
     * change only together. For example, if filter already equals newFilter, a new newQuery is
     * ignored and only the group id moves.
     */
    public void updateFilter(String newFilter, String newQuery, long groupId) {
        recordId = groupId;
        if (!filter.equals(newFilter)) {
            filter = newFilter;
            setFilterText(newQuery);
        }
        this.restartLoader();
    }

    /**
     * Clears loaderHelper first, then replaces the adapter; the list data itself is not reloaded
     * here.
     */
    public void refreshAdapter() {
        loaderHelper.clear();
        adapter = createAdapter();
        attachAdapter(adapter);
    }

    /**
     * Writes the fields directly, without updating the adapter or reloading, so the values take
     * effect at the next initList or load.
     */
    public void restoreState(String filter, String filterText, long groupId, boolean multiSelect) {

        this.filter = filter;
        this.filterText = filterText;
        recordId = groupId;
        this.multiSelect = multiSelect;
    }

    /**
     * Nothing to read, this fragment keeps no saved state
     * @param savedInstanceState A Bundle containing our previous state
     */
    @Override
    public void restoreState(Bundle savedInstanceState) {
    }

    /**
     * Creates the contact photo loader
     * @param savedInstanceState A Bundle containing our previous state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        autoLoad = true;
        loaderHelper = new ContactPhotoLoader(context);
    }

    /**
     * Creates the adapter and starts loading the list
     */
    @Override
    public void initList() {
        adapter = createAdapter();
        attachAdapter(adapter);
        startLoader(getLoaderArgs());
    }

    /**
     * Nothing to write, this fragment keeps no saved state
     * @param savedInstanceState A Bundle to return our previous state
     */
    @Override
    public void saveState(Bundle savedInstanceState) {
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
        return new GroupLoader(context, args);
    }

    private Runnable createGroupExportTask(final FileUtils.ExportSettings exportSettings,
                                           final int code, final Activity activity,
                                           final String fileName, final String title,
                                           final String filter, final long groupId) {
        return new Runnable() {
            public void run() {
                ReportDataSource dataSource = new ReportDataSource(activity, true);
                Cursor myReportCursor = null;
                try {
                    dataSource.open();
                    // An empty search text is passed, the same as in the loader when no search
                    // is given.
                    final String searchText = "";
                    myReportCursor = dataSource.queryGroupMembers(
                            filter, searchText, new CommonUtils.GroupItem(groupId));

                    ColumnBuilder columns = new ColumnBuilder(activity, myReportCursor);
                    // Only names are exported for every code.
                    columns.addColumn("FirstName", 2131755287, 3.0f);
                    columns.addColumn("LastName", 2131755288, 3.0f);

                    // The export reads the cursor while the data source is still open; finally
                    // then closes the cursor before the data source, on success and on failure
                    // alike.
                    FileUtils.exportGroup(
                            exportSettings, myReportCursor, columns,
                            null, null,
                            activity, fileName, title,
                            ReportHelper.buildGroupSubtitle(groupId, code),
                            R.drawable.ic_group_white_24px,
                            null,
                            ReportHelper.getExportExtras(activity));
                } catch (Exception ex) {
                    // A failure in the query or the export is reported through ErrorHandler
                    // instead of ending the thread with an uncaught exception.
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
        // adapter is null until initList or refreshAdapter runs, so an early call only stores the
        // text.
        if (adapter != null) {
            adapter.setFilterText(newText);
        }
    }

    /**
     * Loads group members from the order, search text and group id only, with no sort order or
     * student flag.
     */
    public final static class GroupLoader extends androidx.loader.content.CursorLoader {
        private Context context;
        private String orderBy;
        private String searchText;
        private long groupId;

        /**
         * args must not be null; a missing KEY_FILTER or KEY_SEARCH reads as null and a missing
         * KEY_ID as 0.
         */
        public GroupLoader(Context context, Bundle args) {
            super(context);
            this.context = context;
            this.orderBy = args.getString(KEY_FILTER);
            this.searchText = args.getString(KEY_SEARCH);

            this.groupId = args.getLong(KEY_ID);
        }

        @Override
        public Cursor loadInBackground() {
            ReportDataSource dataSource = new ReportDataSource(context, true);
            Cursor myReportCursor = null;
            try {
                dataSource.open();
                CommonUtils.GroupItem groupItem = new CommonUtils.GroupItem(groupId);
                // orderBy holds the inherited filter string and is passed as the first query
                // argument.
                myReportCursor = dataSource.queryGroupMembers(orderBy, searchText, groupItem);
                if (myReportCursor != null)
                    // fills the cursor while the data source is still open
                    myReportCursor.getCount();
            } finally {
                // The data source is closed even when the query throws; the exception then leaves
                // loadInBackground to its caller.
                dataSource.close();
            }
            return myReportCursor;
        }
    }
}
