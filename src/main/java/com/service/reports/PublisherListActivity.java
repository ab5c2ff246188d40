/*
 * Lists publishers in a single-page view pager and lets the user open, delete, remove, sort,
 * search, share or export them, or pick one for a caller when started in selection mode. The
 * activity builds a query string from the stored sort choice and passes it to ReportPagerAdapter,
 * along with the sort column and the selected header group id. The adapter forwards these to its
 * one GroupMembersFragment, or keeps them until that fragment is created. A click or long press
 * copies the row into selectedBundle, which the later open, delete, remove and return steps read.
 * Changes made here or in child activities end in finishWithRefresh, which reloads the list and
 * marks the result RESULT_OK, adding a RefreshService flag when a child asked for one.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.common.security.SecureActivity;

import androidx.core.view.MenuItemCompat;
import files.FileUtils;
import lists.BaseListFragment;
import app.reports.ui.GroupMembersFragment;
import l3.QueryUtils;
import l3.ListHelper;
import l3.BasePagerAdapter;
import utils.ErrorHandler;
import utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection mode is fixed once in onCreate from the launching intent's ForSelection and
 * ForMultiSelection extras, and it shapes clicks, context menus and the options menu.
 */
public class PublisherListActivity extends SecureActivity implements BaseListFragment.ItemListener, CommonUtils.BackListener {

    private ReportPagerAdapter pagerAdapter;
    /**
     * Set once a child activity returns RefreshService true; sendResult then passes the flag on to
     * this activity's caller.
     */
    private boolean refreshRequested = false;
    /**
     * Saved under the ResultOk instance-state key, so an earlier RESULT_OK survives when the
     * activity is recreated.
     */
    private int resultCode = Activity.RESULT_CANCELED;
    private MenuItem searchMenuItem = null;
    private MenuItem sortMenuItem = null;
    /**
     * Loaded from and saved to the publishers preferences together with sortId; false puts an up
     * chevron on the checked sort item.
     */
    private Boolean sortAscending = true;
    /**
     * Also serves as the menu item id of the sort choice: 6 sorts by name and 7 by last name.
     * buildQuery treats any other value as 6, while getSortColumn returns null for it.
     */
    private int sortId = 6;
    private MenuItem sortByNameItem;
    private MenuItem sortByLastNameItem;
    /**
     * Row chosen by a click or long press, filled by cursorToBundle or getBundleFromMenu; delete,
     * remove, open and returnSelection all read it, so they must run after one of those.
     */
    private Bundle selectedBundle;
    private ListHelper listHelper;
    private boolean forSelection = false;
    private boolean forMultiSelection = false;
    private String checkedIds;
    /**
     * Remembers the last options item that was not handled directly, so handleMenuAction can
     * replay share or export after a permission result; it is kept across recreation.
     */
    private int lastMenuId = -1;
    private SearchView searchView;
    /**
     * Null until loadListItems runs; getSelectedItem indexes it with the helper's selected
     * position.
     */
    private List<CommonUtils.GroupItem> items = null;
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
            applyFilter(newText);
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            applyFilter(query);
            searchView.clearFocus();
            return true;
        }

        private void applyFilter(String query) {
            pagerAdapter.filterFragment(query);
        }
    };

    /**
     * Opens a fresh data source for this one call and closes it in finally, even when open or
     * delete throws. Any exception is logged and reported as false, so callers only refresh on a
     * true result.
     */
    private boolean deleteSelectedItem() {
        ReportDataSource datasource = new ReportDataSource(this, false);
        try {
            datasource.open();
            long id = selectedBundle.getLong("_id");
            return datasource.deleteRecord(id);
        } catch (Exception e) {
            ErrorHandler.logError(e, this);
        } finally {
            datasource.close();
        }
        return false;
    }

    /**
     * The list is refreshed only when the delete reports success; the dialog shows the row's
     * FullName and a message built from three string resources.
     */
    private void confirmDeleteSelected() {

        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (deleteSelectedItem()) {
                finishWithRefresh();
            }
        };

        String name = selectedBundle.getString("FullName");
        String msg = StringUtils.buildMessage(this, R.string.strAlsoDeletePublisherMsg, R.string.strPublishers, R.string.strDeleteParent);
        CommonUtils.showConfirmDialog(this, name, msg, listener);
    }

    /**
     * Same open, act, close pattern as deleteSelectedItem, but calls removeRecord with the row's
     * _id.
     */
    private boolean removeSelectedItem() {
        ReportDataSource datasource = new ReportDataSource(this, false);
        try {
            datasource.open();
            long id = selectedBundle.getLong("_id");
            return datasource.removeRecord(id);
        } catch (Exception e) {
            ErrorHandler.logError(e, this);
        } finally {
            datasource.close();
        }
        return false;
    }

    private void confirmRemoveSelected() {

        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (removeSelectedItem()) {
                finishWithRefresh();
            }
        };
        String name = selectedBundle.getString("FullName");
        CommonUtils.showSimpleConfirm(this, name, listener);
    }

    /**
     * Builds the header with two groups, ids -2 and -3, and selects -2 first, the same id
     * getSelectedItem returns as a placeholder before this has run. A failure is logged and leaves
     * items as a list with whatever was added.
     */
    private void loadListItems() {

        try {
            items = new ArrayList<>();
            items.add(new CommonUtils.GroupItem(-2L, getString(R.string.strNewPublisherGroup)));
            items.add(new CommonUtils.GroupItem(-3L, getString(R.string.strDefaultPublisherGroup), true));
            listHelper.setHeader(getString(R.string.strTitleListActivity), null, items, -2L);
        } catch (Exception e) {
            ErrorHandler.logError(e, this);
        }
    }

    private String buildCurrentQuery() {
        return buildQuery(this, sortId, sortAscending);
    }

    /**
     * Public and static, so other code can build the same publishers query from a sort id and
     * direction. Example: sortId 7 with sortASC false creates the builder with false and orders by
     * last name, while 6 or any unknown id orders by name.
     */
    public static String buildQuery(Context context, int sortId, Boolean sortASC) {

        QueryUtils.QueryBuilder qb = new QueryUtils.QueryBuilder("publishers", sortASC);
        switch (sortId) {
            case 7:
                qb.orderByLastName(false);
                break;

            case 6:
            default:
                qb.orderByName(false);
                break;
        }
        return qb.toString();
    }

    private void performMenuAction(FileUtils.ExportSettings exportOption, int menuIdentifier) {
        pagerAdapter.performFragmentAction(exportOption, menuIdentifier, listHelper.getSelectedNames(), listHelper.getSelectedNames());
    }

    /**
     * Reads lastMenuId instead of taking a parameter, so onRequestPermissionsResult can rerun the
     * same share or export once the permission is settled; any other id returns false.
     */
    private boolean handleMenuAction() {
        switch (lastMenuId) {
            case R.id.menu_share:
                performMenuAction(FileUtils.ExportSettings.Share, R.id.menu_share);
                return true;

            case R.id.menu_export:
                performMenuAction(FileUtils.ExportSettings.Export, R.id.menu_export);
                return true;
        }
        return false;
    }

    /**
     * Sends the current query, sort column and selected group to the adapter, which applies them
     * to an attached fragment or keeps them for one created later.
     */
    private void reloadList() {
        pagerAdapter.setQuery(buildCurrentQuery(), getSortColumn(), getSelectedItem());
    }

    private void reloadFragmentLater() {
        pagerAdapter.reloadFragmentLater();
    }

    /**
     * Expects a ListIds string plus the date range that CalendarDate reads from the same extras.
     * An empty list only shows a toast; otherwise the ids are imported for that range and the list
     * refreshed. A failure is logged, and the data source is still closed.
     */
    private void importListIds(Intent data) {

        Bundle args = data.getExtras();
        String listIds = args.getString("ListIds");
        if (StringUtils.isEmpty(listIds)) {
            ErrorHandler.showToast(this, R.string.strEmptyIdsMsg);
        } else {

            ReportDataSource datasource = new ReportDataSource(this, false);
            try {
                DateUtils.CalendarDate calendarDate = new DateUtils.CalendarDate(args);
                datasource.open();
                datasource.importIds(calendarDate.from, calendarDate.to, 1, listIds);
                finishWithRefresh();
            } catch (Exception e) {
                ErrorHandler.logError(e, this);
            } finally {
                datasource.close();
            }
        }
    }

    /**
     * Returns the whole selected row bundle to the caller with RESULT_OK and closes.
     */
    private void returnSelection() {
        Intent intent = new Intent();
        intent.putExtras(selectedBundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void applySortItem(MenuItem menuItem) {
        // Picking an unchecked item sorts ascending, and picking the checked one flips the
        // direction, since the icon is present only when descending. Example: name is checked and
        // ascending with no icon, so tapping name again gives false || false, which means
        // descending.
        sortAscending = menuItem.getIcon() != null || !menuItem.isChecked();
        sortId = menuItem.getItemId();
        reloadList();

        // The choice is saved before checkSortItem redraws the checks, so the next onCreate starts
        // with the same order.
        SharedPreferences sharedPrefs = getSharedPreferences("publishers", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("IdMenuSort", sortId);
        editor.putBoolean("sortASC", sortAscending);
        editor.apply();

        checkSortItem(menuItem);
    }

    private void showThumbnails() {
        CommonUtils.openThumbnails(this);
    }

    /**
     * For rows with IsMonthly equal to 1, shows a dialog whose OK button opens another app by
     * package name, and returns true so the caller skips the normal editor.
     */
    private boolean showMonthlyWarning(Bundle args) {

        if (args.getInt("IsMonthly") == 1) {
            new AlertDialog.Builder(this).setIcon(CommonUtils.getAppIcon(this)).setTitle(R.string.strMonthlyPublisher).setMessage(StringUtils.buildMessage(this, R.string.strAllSettingKept, R.string.strMonthlyMsg)).setPositiveButton(android.R.string.ok, (dialog, which) -> CommonUtils.openApp(PublisherListActivity.this, "com.service.secretary")).setNegativeButton(android.R.string.cancel, null).show();
            return true;
        }
        return false;
    }

    /**
     * Before loadListItems has run, returns a placeholder with id -2, the same as the default
     * selection. The listHelper's selected position must lie within items.
     */
    private CommonUtils.GroupItem getSelectedItem() {

        if (items == null) {
            return new CommonUtils.GroupItem(-2L);
        }
        return items.get(listHelper.getSelectedPosition());
    }

    /**
     * Maps sortId to the column the fragment sorts on; returns null for any id other than 6 and 7.
     */
    private String getSortColumn() {
        switch (sortId) {
            case 6:
                return "FullName";

            case 7:
                return "LastName";
        }
        return null;
    }

    /**
     * Decides which context items appear. It looks at the group selected in the header, not at the
     * long-pressed row.
     */
    private boolean canEditSelected() {
        CommonUtils.GroupItem item = getSelectedItem();
        if (item == null) {
            return false;
        }
        return item.isEditable();
    }

    /**
     * Creates the two sort items with ids 6 and 7 so they match sortId values, and must run before
     * checkSortItem or applySortItem touch them. The search view stays expanded instead of
     * collapsing to an icon.
     */
    private void setupMenuItems(Menu menu) {
        searchMenuItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        if (searchView != null) {
            searchView.setOnQueryTextListener(queryListener);
            searchView.setIconifiedByDefault(false);
        }

        sortMenuItem = menu.findItem(R.id.menu_sort);
        SubMenu submenu = sortMenuItem.getSubMenu();
        sortByNameItem = submenu.add(Menu.NONE, 6, 2, R.string.strSortByName);
        sortByLastNameItem = submenu.add(Menu.NONE, 7, 3, R.string.strSortByLastName);

        sortByNameItem.setCheckable(true);
        sortByLastNameItem.setCheckable(true);
    }

    private void openSelected() {
        openDetail(selectedBundle);
    }

    private void openDetail(Bundle args) {
    	launchDetail(args);
    }

    private void launchDetail(Bundle args) {

        // Monthly rows get the warning dialog instead of the editor.
        if (!showMonthlyWarning(args)) {
            ReportHelper.launchEditor(args, this, 3);
        }
    }

    /**
     * Only sets the result without finishing, so each later call overwrites the previous result.
     */
    private void sendResult() {
        Intent intent = new Intent();
        if (refreshRequested) {
            intent.putExtra("RefreshService", refreshRequested);
        }
        setResult(resultCode, intent);
    }

    /**
     * Does not finish the activity: it reloads the list and marks the result RESULT_OK for the
     * caller.
     */
    private void finishWithRefresh() {
        pagerAdapter.reloadFragment();
        resultCode = Activity.RESULT_OK;
        sendResult();
    }

    /**
     * Clears both checks and both icons, then checks the given item and adds the up chevron only
     * when descending; a null item from a failed lookup leaves the menu untouched.
     */
    private void checkSortItem(MenuItem menuItem) {

        if (menuItem == null) {
            return;
        }

        sortByNameItem.setChecked(false);
        sortByLastNameItem.setChecked(false);
        menuItem.setChecked(true);

        sortByNameItem.setIcon(null);
        sortByLastNameItem.setIcon(null);

        if (!sortAscending) {
            menuItem.setIcon(R.drawable.com_ic_chevron_up);
        }
    }

    private void openNewPublisher() {
        Intent intent = new Intent(this, PublisherDetailSave.class);
        // Request code 1 sends the result to the new-publisher branch of onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onCursorItemClick(Cursor itemCursor, View view, int position, boolean multiSelect) {
        // Ignored in multi-selection mode; otherwise the tapped row becomes selectedBundle and is
        // either returned to the caller or opened.
        if (forMultiSelection) {
            return;
        }

        selectedBundle = CommonUtils.cursorToBundle(itemCursor);
        if (forSelection) {
            returnSelection();
        } else {
            openSelected();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Item 11 is always added. When canEditSelected is true, item 12 is added; otherwise item
        // 13 is added, plus item 12 for monthly rows. No menu is built in multi-selection mode or
        // when the long-pressed view yields no bundle.
        if (forMultiSelection) {
            return;
        }

        selectedBundle = ReportHelper.getBundleFromMenu(menuInfo, this);
        if (selectedBundle == null) {
            return;
        }
        menu.setHeaderTitle(selectedBundle.getString("FullName"));
        String parentItem = getString(R.string.strPublisher).toLowerCase();

        menu.add(0, 11, 0, getString(R.string.strOpenMenu, parentItem));
        if (canEditSelected()) {
            menu.add(0, 12, 0, getString(R.string.strEditMenu, parentItem));
        } else {

            menu.add(0, 13, 0, getString(R.string.strDeleteMenu, parentItem));
            if (selectedBundle.getInt("IsMonthly") == 1) {
                menu.add(0, 12, 0, getString(R.string.strEditMenu, parentItem));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null data intent is replaced by an empty one, so the extra lookups below need no null
        // checks.
        if (data == null) {
            data = new Intent();
        } else if (data.getBooleanExtra("RefreshService", false)) {
            refreshRequested = true;
        }

        // Passes the child's result on, then restarts this activity with its own launch intent.
        if (data.getBooleanExtra("RESTART_ACTIVITY", false)) {
            Intent intent = getIntent();
            setResult(resultCode, data);
            finish();
            startActivity(intent);
            return;
        }

        // Apart from the restart case, request code 0 reloads the list. Codes 5 and 6 refresh
        // whatever the result is, and every other branch acts only on RESULT_OK.
        if (requestCode != 0) {
            if (requestCode == 5 || requestCode == 6) {
                finishWithRefresh();
            }
            if (resultCode == Activity.RESULT_OK) {
                long id = getReturnExtraId(data);
                switch (requestCode) {
                    case 1:
                        // In selection mode, a newly saved publisher is looked up again by id and
                        // handed straight back to the caller.
                        if (forSelection) {
                            selectedBundle = ReportHelper.getBundleById(id, this);
                            returnSelection();
                            return;
                        }
                        pagerAdapter.removeFromFragment(id);
                        finishWithRefresh();
                        break;

                    case 2:
                    case 3:
                        pagerAdapter.removeFromFragment(id);
                        finishWithRefresh();
                        break;

                    case 4:
                        importListIds(data);
                        break;

                    case 7:
                        finishWithRefresh();
                        break;
                }
            }
        } else {
            reloadFragmentLater();
            // reload the full list
            finishWithRefresh();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Handles the ids added by onCreateContextMenu: 11 opens the row, 12 starts the delete
        // confirmation and 13 starts the remove confirmation.
        switch (item.getItemId()) {
            case 11:
                openSelected();
                return true;

            case 12:
                confirmDeleteSelected();
                return true;

            case 13:
                confirmRemoveSelected();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The selection flags and the red theme are read before super.onCreate, so the theme is
        // already set when the layout is created. Multi-selection implies selection.
        Bundle args = getIntent().getExtras();
        if (args != null) {
            forMultiSelection = args.getBoolean("ForMultiSelection", false);
            forSelection = forMultiSelection || args.getBoolean("ForSelection", false);
            if (forSelection) {
                setTheme(R.style.com_AppThemeRed);
            }
        }

        super.onCreate(savedInstanceState);
        CommonUtils.setupToolbar(this, R.layout.com_activity_toolbar_viewpager_fab, R.string.strTitleListActivity, false);
        // Restores a RESULT_OK set before recreation, so the caller still receives it.
        if (savedInstanceState != null) {
            resultCode = savedInstanceState.getInt("ResultOk");
            if (resultCode == Activity.RESULT_OK) {
                setResult(resultCode);
            }
        }

        listHelper = new ListHelper(this, "publishers");
        // Reloads the list when the header's tab listener reports false for value.
        listHelper.setTabListener((position, id, value) -> {
            if (!value) {
                reloadList();
            }
        });

        // The stored sort choice replaces the defaults of 6 and ascending.
        SharedPreferences sharedPrefs = getSharedPreferences("publishers", Context.MODE_PRIVATE);
        sortId = sharedPrefs.getInt("IdMenuSort", sortId);
        sortAscending = sharedPrefs.getBoolean("sortASC", sortAscending);

        ViewPager mViewPager = findViewById(R.id.container);
        pagerAdapter = new ReportPagerAdapter(this, mViewPager, selectedBundle);
        // The pager fields must be set before the list fragment is created, because createFragment copies
        // them into it.
        pagerAdapter.selectedId = -2;
        pagerAdapter.queryString = buildCurrentQuery();
        pagerAdapter.sortColumn = getSortColumn();
        pagerAdapter.multiSelect = forMultiSelection;
        pagerAdapter.addTab(0, 1);
        pagerAdapter.showPage(0);

        FloatingActionButton actionButton = findViewById(R.id.fab);
        actionButton.setIcon(R.drawable.com_ic_plus_white_24dp);
        actionButton.setOnClickListener(v -> openNewPublisher());
        loadListItems();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_publisher, menu);
        setupMenuItems(menu);

        // Falls back to the name item when the stored id matches no sort item.
        MenuItem menuItem = sortMenuItem.getSubMenu().findItem(sortId);
        if (menuItem == null) {
            menuItem = sortMenuItem.getSubMenu().findItem(6);
        }
        checkSortItem(menuItem);

        // In selection mode the cancel item is shown, and share, export, thumbnails and settings
        // are hidden.
        boolean groupable = true;
        if (forSelection) {
            groupable = false;
            menu.findItem(R.id.com_menu_cancel).setVisible(true);
        }

        if (!groupable) {
            menu.findItem(R.id.menu_share).setVisible(false);
            menu.findItem(R.id.menu_export).setVisible(false);
            menu.findItem(R.id.menu_thumbnails).setVisible(false);
            menu.findItem(R.id.menu_settings).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (listHelper != null) {
            listHelper.clear();
        }
        // Once this is null, onBack returns false.
        pagerAdapter = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // the search key opens the search view

        if (keyCode == KeyEvent.KEYCODE_SEARCH && searchMenuItem.isVisible()) {
            MenuItemCompat.expandActionView(searchMenuItem);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The superclass gets the first chance to handle the item. Home finishes but still falls
        // through to return false. Any id not listed is stored in lastMenuId before
        // handleMenuAction tries it, so a later permission result can replay it.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        int itemId = item.getItemId();

        switch (itemId) {
            case android.R.id.home:
                finish();
                break;

            case R.id.com_menu_selectAll:
                pagerAdapter.selectAllInFragment();
                return true;

            case R.id.com_menu_unselectAll:
                pagerAdapter.unselectAllInFragment();
                return true;

            case R.id.com_menu_cancel:
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;

            case R.id.menu_thumbnails:
                showThumbnails();
                return true;

            case R.id.menu_settings:
                CommonUtils.openSettings(this);
                return true;

            case R.id.menu_search:
                return false;

            case 6:
            case 7:
                applySortItem(item);
                return true;

            default:
                lastMenuId = itemId;
                if (handleMenuAction()) {
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // When granted, 8501 and 8502 replay the stored menu action, and the contacts permission
        // refreshes the list and opens thumbnails. When denied, only 8502 replays, and contacts
        // only reloads the list.
        if (CommonUtils.handlePermissionResult(this, requestCode, grantResults)) {
            switch (requestCode) {
                case 8501:
                case 8502:
                    handleMenuAction();
                    break;

                case CommonUtils.REQUEST_CONTACTS:
                    pagerAdapter.updateFragment();
                    showThumbnails();
                    break;
            }
        } else {
            switch (requestCode) {
                case 8502:
                    handleMenuAction();
                    break;

                case CommonUtils.REQUEST_CONTACTS:
                    pagerAdapter.reloadFragment();
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt gives 0 when the key is absent.
        lastMenuId = savedInstanceState.getInt("lastIdMenu");
        checkedIds = savedInstanceState.getString("listIdsChecked");
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("ResultOk", resultCode);
        savedInstanceState.putInt("lastIdMenu", lastMenuId);
        savedInstanceState.putString("listIdsChecked", checkedIds);
    }

    @Override
    public boolean onBack() {
        // Returns true whenever the adapter exists, after refreshing and reloading the fragment;
        // returns false once onDestroy has cleared it.
        if (pagerAdapter != null) {
            pagerAdapter.updateFragment();
            pagerAdapter.reloadFragment();
            return true;
        }
        return false;
    }

    /**
     * Holds the single GroupMembersFragment. Reload and adapter refresh requests made while no
     * fragment is attached are remembered and replayed in restoreFragment. Filter, selection and
     * remove requests are dropped instead.
     */
    public static class ReportPagerAdapter extends BasePagerAdapter {

        /**
         * These four public fields are copied into the fragment by createFragment and kept current
         * by setQuery.
         */
        public boolean multiSelect;
        public long selectedId;
        public String queryString;
        public String sortColumn;
        private GroupMembersFragment fragment = null;
        private boolean pendingReload = false;
        private boolean pendingSelectionRefresh = false;

        public ReportPagerAdapter(AppCompatActivity activity, ViewPager viewPager, Bundle args) {
            super(activity, viewPager);
            restoreState(args);
        }

        private void reloadFragment() {
            if (fragment != null) {
                fragment.restartLoader();
            } else {
                pendingReload = true;
            }
        }

        private void updateFragment() {
            if (fragment != null) {
                fragment.refreshAdapter();
            } else {
                pendingSelectionRefresh = true;
            }
        }

        private void selectAllInFragment() {
            if (fragment != null) {
                fragment.selectAll();
            }
        }

        private void unselectAllInFragment() {
            if (fragment != null) {
                fragment.unselectAll();
            }
        }

        private void removeFromFragment(long value) {
            if (fragment != null) {
                fragment.removeItem(value);
            }
        }

        /**
         * Only position 1 gets the list fragment and sets the field; any other position gets an
         * empty Fragment.
         */
        @Override
        public Fragment createFragment(int position) {

            switch (position) {
                case 1:
                    fragment = new GroupMembersFragment();
                    fragment.restoreState(queryString, sortColumn, selectedId, multiSelect);
                    return fragment;
            }

            return new Fragment();
        }

        @Override
        public void restoreFragment(Fragment object, int position) {

            switch (position) {
                case 1:
                    fragment = (GroupMembersFragment) object;
                    if (pendingReload) {
                        fragment.restartLoader();
                        pendingReload = false;
                    }
                    if (pendingSelectionRefresh) {
                        fragment.refreshAdapter();
                        pendingSelectionRefresh = false;
                    }
                    break;
            }
        }

        public void filterFragment(String query) {
            if (fragment != null) {
                fragment.search(query);
            }
        }

        public void performFragmentAction(FileUtils.ExportSettings exportOption, int menuIdentifier, CharSequence listIds, CharSequence listNames) {
            // Runs the export only while position 1 is the current page.
            if (getCurrentPosition() == 1) {
                fragment.startExport(exportOption, menuIdentifier, listIds, listNames);
            }
        }

        public void setQuery(String queryString, String sortColumn, CommonUtils.GroupItem selectedItem) {
            // Stored even with no fragment attached, so a fragment created later by createFragment starts
            // with this query.
            this.queryString = queryString;
            this.sortColumn = sortColumn;
            // selectedItem must not be null; before the header exists, getSelectedItem supplies a
            // placeholder.
            selectedId = selectedItem.id;

            if (fragment != null) {
                fragment.updateFilter(queryString, sortColumn, selectedId);
            }
        }

        /**
         * Behaves the same as reloadFragment, but can be called from outside the adapter.
         */
        public void reloadFragmentLater() {
            if (fragment != null) {
                fragment.restartLoader();
            } else {
                pendingReload = true;
            }
        }
    }
}
