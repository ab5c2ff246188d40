/*
 * Runs the main reports screen: a two-tab pager, with a detail list on tab 0 and total cards on
 * tab 1, scoped to one selected publisher and one period, beside a navigation drawer whose entries
 * a background loader builds. The publisher comes from the launch extras or the "main"
 * preferences. Picking a drawer entry replaces it, and the change flows into PagerAdapter, which
 * forwards it to the fragments or queues refreshes until they exist. The period lives in two
 * shared CalendarDate objects, monthDate and yearDate. Navigation changes them in place, and
 * getDateForGroup hands them out by group id. Results from launched activities and permission
 * requests are routed by request code into pager refreshes and drawer reloads, and LastState lets
 * Back undo a jump to another month.
 */
package com.service.reports;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.GroupItem;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.NavigationDrawerFragment;
import com.service.common.preferences.LocalBDPreference;
import com.service.common.security.SecureActivity;
import com.service.common.widgets.ButtonContact;
import com.service.reports.ReportHelper.PublisherFilter;
import com.service.reports.ReportHelper.ReportRequest;
import com.service.reports.preferences.GeneralPreference;
import utils.ErrorHandler;
import utils.StringUtils;
import lists.BaseListFragment;
import l3.BasePagerAdapter;
import l3.DrawerAdapter;
import l3.DrawerModel;
import l3.TabHelper;
import m3.SyncLauncher;
import p3.BottomMenu;
import p3.BottomMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Every callback it implements dispatches into the shared fields below. The drawer, list, totals,
 * loader and dialog callbacks all read selectedPublisher and the two period dates, so those fields
 * are set up first in onCreate.
 */
public class MainActivity extends SecureActivity
        implements NavigationDrawerFragment.DrawerCallbacks,
        BaseListFragment.ItemListener, ReportTotalFragment.TotalReportListener,
        LoaderManager.LoaderCallbacks<MainActivity.DrawerData>,
        DrawerAdapter.ItemLongPressListener, CommonUtils.DialogListener, CommonUtils.PermissionListener {

    /**
     * Owns the group header; getCurrent supplies the group whose id picks the period date and the
     * month-or-year behaviour.
     */
    private TabHelper tabHelper;
    private PagerAdapter pagerAdapter;
    private NavigationDrawerFragment drawerFragment;
    /**
     * Shared mutable period dates. getDateForGroup returns these objects themselves, so any
     * addMonths or addYears on its result changes the stored period. Both are saved under "Month"
     * and "Year".
     */
    private CalendarDate yearDate, monthDate;
    /**
     * Only carried through instance state: written in onSaveInstanceState and read back in
     * onCreate.
     */
    private String fileName;
    /**
     * Set to this in onCreate; restartDrawerLoader passes it when rerunning loader 0.
     */
    private LoaderManager.LoaderCallbacks<DrawerData> loaderCallbacks;
    private final int kind = 2;
    /**
     * Header groups, month (id 1) and service year (id 5). The tab listener indexes this list by
     * tab position, so position 1 means group 5.
     */
    private List<GroupItem> groupItems = null;
    /**
     * Wider group list with day (2), week (3) and goal (10) entries; the goal entry is built with
     * the extra true flag.
     */
    private List<GroupItem> allGroupItems = null;
    /**
     * Arguments of the list row last clicked or long-pressed on tab 0, holding at least "Year" and
     * "Month". The open, delete, save and goal actions all read it.
     */
    private Bundle pendingArgs;
    /**
     * Drawer entry with id -9. It is created disabled, inserted into every successful drawer load,
     * and enabled by onSelectionCleared.
     */
    private DrawerModel.DrawerItem downloadItem;

    /**
     * Null only until onCreate. From then on it is always an object, which later methods rely on
     * without checks.
     */
    private PublisherFilter selectedPublisher = null;
    /**
     * Set by showSaveDialog and consumed by onOkClicked once the user has picked a path.
     */
    private ReportRequest pendingRequest;
    /**
     * Publisher id returned by request 10. A positive value overrides the saved publisher on the
     * next drawer load and is then reset to 0.
     */
    private long pendingId = 0;
    /**
     * Copied from DrawerData on every finished load; it decides between enabling the drawer
     * selection and applying a placeholder.
     */
    private boolean hasPublishers = false;
    /**
     * Holds the state needed to undo a jump to another month with Back. It survives recreation
     * through instance state.
     */
    private LastState lastState = new LastState();

    /**
     * Cache of the "learned_detail" preference. Once true, the preference is neither read nor
     * written again.
     */
    private boolean learnedDetail = false;

    private FloatingActionButton fab;


    @Override
    public void onCardClicked() {
        // Opens the report screen for the current publisher with request 9, whose OK result
        // reloads the drawer.
        openReportFor(selectedPublisher);
    }

    /**
     * Order matters here: the publisher and both dates are set before the pager adapter is built,
     * and currentGroup, currentDate and notifyMode are assigned before showPage, because
     * createFragment reads all of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.startReminderService(this);
        CommonUtils.setupToolbar(this, R.layout.com_activity_drawer,
                R.string.home_title, true);
        // Extras are null when the activity is started without any, so both uses below check for
        // null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A "publishers" key means the intent carries a publisher filter. Otherwise the one
            // saved in "main" is used, so selectedPublisher always holds an object after this
            // block.
            if (bundle.containsKey("publishers"))
                selectedPublisher = new PublisherFilter(bundle);
        }
        if (selectedPublisher == null) {
            SharedPreferences prefs = getSharedPreferences("main", MODE_PRIVATE);
            selectedPublisher = new PublisherFilter(prefs);
        }

        boolean notify = false;

        if (savedInstanceState == null) {
            CalendarDate initial = DateUtils.today();
            monthDate = initial.copy();
            yearDate = initial.copy();

            // A launch from the report notification moves both dates back one month and skips the
            // startup permission check and dialogs.
            notify = bundle != null && bundle.getBoolean("com.service.report.notify", false);
            if (notify) {
                monthDate.addMonths(-1);
                yearDate.addMonths(-1);
            } else {
                // While a file is being restored, neither the permission check nor the startup
                // dialogs run.
                if (!isRestoringFile()) {
                    if (!CommonUtils.checkStartupPermissions(this, savedInstanceState, false, CommonUtils.Permission.Territory,
                            CommonUtils.Permission.MeetingSchedule, CommonUtils.Permission.Secretary,
                            CommonUtils.Permission.Toolmaps, CommonUtils.Permission.WaterMeter))
                        showStartupDialogs();
                }
            }
        } else {
            // Recreation path: reads back the keys that onSaveInstanceState wrote, including the
            // undo snapshot.
            monthDate = new CalendarDate(savedInstanceState, "Month");
            yearDate = new CalendarDate(savedInstanceState, "Year");
            fileName = savedInstanceState.getString("FileName");
            lastState.restoreState(savedInstanceState);
        }

        groupItems = new ArrayList<GroupItem>();
        groupItems.add(new GroupItem(1L, getString(R.string.month)));
        groupItems.add(new GroupItem(5L, getString(R.string.year_native)));

        allGroupItems = new ArrayList<GroupItem>();
        allGroupItems.add(new GroupItem(1L, getString(R.string.month)));
        allGroupItems.add(new GroupItem(2L, getString(R.string.day)));
        allGroupItems.add(new GroupItem(3L, getString(R.string.week)));
        allGroupItems.add(new GroupItem(5L, getString(R.string.year_native)));
        allGroupItems.add(new GroupItem(10L, getString(R.string.goal), true));

        ViewPager viewPager = findViewById(R.id.container);
        pagerAdapter = new PagerAdapter(this, viewPager, selectedPublisher);

        pagerAdapter.addTab(R.string.detail_row, 0);
        pagerAdapter.addTab(R.string.report_summary, 1);

        tabHelper = new TabHelper(this, pagerAdapter, 1L, "main");
        tabHelper.setTabListener(new TabHelper.TabListener() {
            @Override
            public void onTabChanged(int position, long groupId, boolean setup) {
                // Calls made during tab setup are ignored. A user change re-formats the subtitle
                // and pushes that group's date to both fragments.
                if (!setup) {
                    refreshForGroup(groupId);
                    // On the summary tab, tab 0 follows the choice at the same position in
                    // groupItems, so position 0 sets group 1 and position 1 sets group 5.
                    if (pagerAdapter.getCurrentPosition() == 1) {
                        GroupItem detailGroup = groupItems.get(position);
                        tabHelper.updateTab(0, detailGroup.id);
                    }
                }
            }
        });
        // The starting group is 1 after a notification. Otherwise it is the jumped-to group when a
        // restored undo is pending, else the id TabHelper saved. It must be set before showPage,
        // which creates the fragments.
        if (notify)
            pagerAdapter.currentGroup = 1;
        else {
            if (lastState.changed)
                pagerAdapter.currentGroup = lastState.lastGroupChanged;
            else
                pagerAdapter.currentGroup = tabHelper.getSavedId();
        }

        pagerAdapter.currentDate = getDateForGroup(pagerAdapter.currentGroup);
        pagerAdapter.notifyMode = notify;
        // Opens on the summary tab, page 1.
        pagerAdapter.showPage(1);

        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        pagerAdapter.addPageChangeListener(new BasePagerAdapter.PageChangeListener() {
            @Override
            public void onPageChanged(int previousTab, int index, boolean dragging, boolean stopped) {
                // Moving away from tab 0 counts as having seen the detail tab, so
                // showDetailTutorial stops showing its hint.
                if (!stopped)
                    if (previousTab == 0) {
                        markDetailLearned();
                    }
            }
        });

        showTitleForGroup(pagerAdapter.currentGroup);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startReportAction();
            }
        });

        // Id -9 is the one onItemClick routes to the download page; the loader never produces it
        // itself.
        downloadItem = new DrawerModel.DrawerItem(-9, getString(R.string.download_update),
                getResources().getDrawable(R.drawable.com_ic_file_download_red_36dp));
        downloadItem.setEnabled(false);

        setupBottomMenu();

        loaderCallbacks = this;
        // Loader 0 is the only id onLoadFinished handles; its result builds the drawer and applies
        // the selected publisher.
        initLoader(0, null, this);
    }

    /**
     * Refreshes both tabs only when the item changes the publisher. The drawer highlight is then
     * set back to selectedPublisher's id whether or not it changed. A null item does nothing.
     */
    private void selectDrawerItem(DrawerModel.DrawerItem item) {
        if (item != null) {
            if (applySelection(item))
                pagerAdapter.refreshAll();
            drawerFragment.selectGroupId(selectedPublisher.getId(), false);
        }
    }

    /**
     * Sets the home title, a subtitle formatted from the group's date, and the groupItems list,
     * with groupId marked as current.
     */
    private void showTitleForGroup(long groupId) {
        CalendarDate date = getDateForGroup(groupId);
        tabHelper.setHeader(getString(R.string.home_title),
                DateUtils.formatTitle(this, date, (int) groupId), groupItems, groupId);
    }

    /**
     * Returns -1 when TabHelper has no current group; -1 is not 5, so callers then use monthDate.
     */
    private long getCurrentGroupId() {
        GroupItem tab = getCurrentGroup();
        if (tab == null)
            return -1;
        return tab.id;
    }

    /**
     * Tab type 0 is backed by ReportFragment, type 1 by ReportTotalFragment. Their references stay
     * null until created or restored, so every forwarding method checks for null. Only
     * refreshReports, refreshTotals and refreshReportList remember a request made while null, and
     * restoreFragment replays it once. The other calls are dropped while the fragment is absent.
     */
    public static class PagerAdapter extends BasePagerAdapter {
        /**
         * currentGroup and currentDate are read only by createFragment, so they must be assigned
         * before showPage creates the first fragment.
         */
        public long currentGroup;
        private ReportFragment reportFragment = null;
        private ReportTotalFragment totalFragment = null;
        /**
         * Each flag records a request that arrived while its fragment was null. restoreFragment
         * replays it and clears it.
         */
        private boolean reportRefreshPending = false;
        private boolean totalRefreshPending = false;
        private boolean reportListPending = false;
        /**
         * Latest publisher, kept so that fragments created or restored later start with it.
         */
        private PublisherFilter selection;
        public boolean notifyMode;
        public CalendarDate currentDate;

        public PagerAdapter(AppCompatActivity activity, ViewPager pager, PublisherFilter selectedPublisher) {
            super(activity, pager);
            this.selection = selectedPublisher;
        }

        public void refreshAll() {
            refreshReports();
            refreshTotals();
        }

        /**
         * Pushes a new period to whichever fragments exist. Nothing is queued and currentDate and
         * currentGroup are left as they are.
         */
        public void refreshSelection(CalendarDate date, int groupId) {
            if (reportFragment != null)
                reportFragment.selectPeriod(date, groupId);
            if (totalFragment != null)
                totalFragment.selectPeriod(date, groupId);
        }

        public void refreshReports() {
            if (reportFragment != null) {
                reportFragment.reload();
            } else
                reportRefreshPending = true;
        }

        public void refreshTotals() {
            if (totalFragment != null) {
                totalFragment.refreshCards();
            } else
                totalRefreshPending = true;
        }

        public void refreshReportList() {
            if (reportFragment != null) {
                reportFragment.refreshAdapter();
            } else {
                reportListPending = true;
            }
        }

        public void rerunCardAction() {
            if (totalFragment != null)
                totalFragment.rerunCardAction();
        }

        public void scrollCardsToTop() {
            if (totalFragment != null) {
                totalFragment.scrollToTop();
            }
        }

        public void openGoal() {
            if (totalFragment != null) {
                totalFragment.openGoal();
            }
        }

        public void performCardAction(int action, boolean attachFiles) {
            if (totalFragment != null) {
                totalFragment.performCardAction(action, attachFiles);
            }
        }

        public void startExport() {
            if (totalFragment != null) {
                totalFragment.startExport();
            }
        }

        /**
         * Stores the selection first, so a fragment built or restored afterwards gets it too, then
         * forwards it to the existing fragments.
         */
        public void setCurrentSelection(PublisherFilter selectedPublisher) {
            this.selection = selectedPublisher;
            if (reportFragment != null)
                reportFragment.setParams(selectedPublisher);
            if (totalFragment != null)
                totalFragment.setPublisher(selectedPublisher);
        }

        @Override
        public Fragment createFragment(int tabType) {
            switch (tabType) {
                case 0: {
                    reportFragment = new ReportFragment();
                    reportFragment.initialize(selection, currentDate, (int) currentGroup);
                    return reportFragment;
                }
                case 1: {
                    totalFragment = new ReportTotalFragment();
                    totalFragment.configure(selection, currentDate, (int) currentGroup, notifyMode);
                    return totalFragment;
                }
            }
            return new Fragment();
        }

        @Override
        public void restoreFragment(Fragment fragment, int tabType) {
            switch (tabType) {
                case 0:
                    reportFragment = (ReportFragment) fragment;
                    reportFragment.setParams(selection);
                    // The reload runs before the adapter refresh when both are queued.
                    if (reportRefreshPending) {
                        reportFragment.reload();
                        reportRefreshPending = false;
                    }
                    if (reportListPending) {
                        reportFragment.refreshAdapter();
                        reportListPending = false;
                    }
                    break;
                case 1:
                    totalFragment = (ReportTotalFragment) fragment;
                    totalFragment.setPublisher(selection);
                    if (totalRefreshPending) {
                        totalFragment.refreshCards();
                        totalRefreshPending = false;
                    }
                    break;
            }
        }
    }

    @Override
    public void onDataChanged() {
        // Data changed in a fragment: both tabs reload.
        pagerAdapter.refreshAll();
    }

    private void markDetailLearned() {
        if (!learnedDetail) {
            // Written once. The field short-circuits every later call.
            getSharedPreferences("main", MODE_PRIVATE).edit().putBoolean("learned_detail", true).apply();
            learnedDetail = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result is replaced with an empty Intent, so request 10 below reads "_id" as 0
        // rather than failing.
        if (data == null)
            data = new Intent();
        else {
            if (data.getBooleanExtra("ActionBarRefresh", false))
                restartDrawerLoader();
            if (data.getBooleanExtra("RefreshService", false))
                pagerAdapter.refreshAll();
            // Finishes this activity and relaunches it with the same launching Intent, passing the
            // result code and data on as its own result. No request-code handling follows.
            if (data.getBooleanExtra("RESTART_ACTIVITY", false))
            {
                Intent intent = getIntent();
                setResult(resultCode, data);
                finish();
                startActivity(intent);
                return;
            }
        }
        // Request 0 and REQUEST_APP_SETTINGS are handled whatever the result code. Only the switch
        // further down requires RESULT_OK.
        switch (requestCode) {
            case 0:
                pagerAdapter.refreshReportList();
                pagerAdapter.refreshAll();
                restartDrawerLoader();
                return;
            case CommonUtils.REQUEST_APP_SETTINGS:
                CommonUtils.handleSpecialResult(this);
                return;
        }

        if (requestCode == CommonUtils.REQUEST_SETTINGS)
            CommonUtils.handleResult(this, resultCode);

        if (resultCode == RESULT_OK)
            switch (requestCode) {
                // 6 is the code startReportAction uses. After the detail hint, execution falls
                // into the refresh of requests 4 and 5.
                case 6:
                    showDetailTutorial();
                    // the refresh below also applies to this request
                case 4:
                // 4 comes from the interested and return-visit lists, 5 from opening a row with
                // openService.
                case 5:
                    pagerAdapter.refreshAll();
                    break;
                case 1007:
                    openSyncScreen();
                    break;
                // 8 comes from the publisher list entry (-2); both tabs and the drawer reload.
                case 8:
                    pagerAdapter.refreshAll();
                    restartDrawerLoader();
                    break;
                // 9 comes from openReportFor; only the drawer reloads.
                case 9:
                    restartDrawerLoader();
                    break;
                // 10 comes from PublisherDetailSave. The returned "_id" becomes the drawer
                // selection on the reload started next.
                case 10:
                    pendingId = data.getLongExtra("_id", 0);
                    restartDrawerLoader();
                    break;
                // After the general refresh, the detail list reloads once more when tab 0 shows
                // group 5.
                case 11:
                    pagerAdapter.refreshAll();
                    if (tabHelper.getTabId(0) == 5L)
                        pagerAdapter.refreshReports();
                    break;
            }
    }


    /**
     * Reads the preference only while the cached flag is false, and shows the hint on tab 0 only
     * to users who never left that tab.
     */
    private void showDetailTutorial() {
        if (!learnedDetail) {
            SharedPreferences prefs = getSharedPreferences("main", MODE_PRIVATE);
            learnedDetail = prefs.getBoolean("learned_detail", false);
        }

        if (!learnedDetail)
            pagerAdapter.showTabHint(0);
    }

    /**
     * The ids 101 to 104 given to addItem are the ones the listener switches on. Export and goal
     * go through the totals fragment and do nothing when it is absent.
     */
    private void setupBottomMenu() {
        BottomMenu bottomMenu = new BottomMenu(this, null);
        FrameLayout layout = (FrameLayout) findViewById(R.id.viewBotton);
        layout.addView(bottomMenu);
        layout.setVisibility(View.VISIBLE);
        bottomMenu.setOnMenuItemSelectedListener(new BottomMenu.OnMenuItemSelectedListener() {
            @Override
            public void onMenuItemSelected(BottomMenuItem item) {
                switch (item.getId()) {
                    case 101:
                        pagerAdapter.startExport();
                        break;
                    case 102:
                        openInterestedList();
                        break;
                    case 103:
                        openReturnVisitsList();
                        break;
                    case 104:
                        pagerAdapter.openGoal();
                        break;
                }
            }
        });
        bottomMenu.addItem(101, R.string.action_backup, R.drawable.ic_export_colored_24dp);
        bottomMenu.addItem(102, 2131755430, R.drawable.ic_account_supervisor_colored_24px);
        bottomMenu.addItem(103, R.string.title_alarms, R.drawable.ic_local_library_colored_24px);
        bottomMenu.addItem(104, 2131755546, R.drawable.ic_calendar_clock_colored_24dp);
        bottomMenu.setBackgroundColorId(R.color.com_bottom);
    }

    private void openReturnVisitsList() {
        // Both lists open only when checkAccess passes and use request 4, which refreshes both
        // tabs on OK.
        if (selectedPublisher.checkAccess(this)) {
            Intent intent = new Intent(this, ReturnVisitsListActivity.class);
            selectedPublisher.putInto(intent);
            startActivityForResult(intent, 4);
        }
    }

    private void openInterestedList() {
        if (selectedPublisher.checkAccess(this)) {
            Intent intent = new Intent(this, InterestedListActivity.class);
            selectedPublisher.putInto(intent);
            startActivityForResult(intent, 4);
        }
    }

    private void openSyncScreen() {
        new SyncLauncher(this, this).start();
    }

    /**
     * The publisher is replaced when none is set or when the item's id or name differs. The new
     * one is saved to "main" and handed to the adapter. The return value tells the caller whether
     * to refresh.
     */
    private boolean applySelection(DrawerModel.DrawerItem item) {
        if (selectedPublisher == null || !isSamePublisher(item)) {
            selectedPublisher = toSelection(item);
            SharedPreferences sharedPreferences = getSharedPreferences("main", MODE_PRIVATE);
            selectedPublisher.saveTo(sharedPreferences);
            pagerAdapter.setCurrentSelection(selectedPublisher);

            return true;
        }

        return false;
    }

    /**
     * Both tabs start a new report for the visible period with request 6. A month group passes
     * monthDate's year and month; any other group passes only yearDate's year with a null month.
     */
    private void startReportAction() {
        if (selectedPublisher.checkAccess(this))
            switch (pagerAdapter.getCurrentPosition()) {
                case 0:
                case 1:

                    int year = 0;
                    Integer month = null;

                    if (isMonthlyGroup()) {
                        year = monthDate.year;
                        month = monthDate.month;
                    } else
                        year = yearDate.getYear();

                    ReportHelper.startReport(selectedPublisher, this, year, month, 6);
                    break;
                default:

                    break;
            }
    }

    private void reopenReport() {
        // Acts only on tab 0, the one place where pendingArgs is filled.
        if (pagerAdapter.getCurrentPosition() == 0)
            openReportFromArgs();
    }

    private void openReportIfIdle() {
        if (pagerAdapter.getCurrentPosition() == 0)
            openReportFromArgs();
    }

    private void restartDrawerLoader() {
        // Reruns DrawerLoader; its new result arrives in onLoadFinished, which rebuilds the drawer
        // and reapplies the selection.
        restartLoader(0, null, loaderCallbacks);
    }

    private void refreshIfDeleted() {
        // Both tabs refresh only after a delete that returned true.
        if (deleteReport())
            pagerAdapter.refreshAll();
    }

    private void showConfirmIfIdle() {
        if (pagerAdapter.getCurrentPosition() == 0)
            showConfirmDialog();
    }

    private void openReportFromBundle(Bundle args) {
        // Null args do nothing. In a month group the row opens through openService with request 5.
        // Otherwise the row's "Year" and "Month" become a jump to day 1 of that month in the month
        // group.
        if (args != null) {
            if (isMonthlyGroup())
                ReportHelper.openService(selectedPublisher, this, args, 5);
            else {
                beginPendingChange(new CalendarDate(args.getInt("Year"), args.getInt("Month"), 1));
            }
        }
    }

    private void openReportFromArgs() {
        openReportFromBundle(pendingArgs);
    }

    /**
     * Mutates the stored date in place, since getCurrentDate returns monthDate or yearDate itself.
     * Group 5 moves by a year and every other group by a month, then title and fragments are
     * updated.
     */
    private void moveToNextMonth() {
        CalendarDate date = getCurrentDate();
        long gId = getCurrentGroupId();
        if ((int) gId != 5)
            date.addMonths(1);
        else
            date.addYears(1);

        refreshForGroup(gId);
    }

    private void moveToPreviousMonth() {
        CalendarDate date = getCurrentDate();
        long gId = getCurrentGroupId();
        if ((int) gId != 5)
            date.addMonths(-1);
        else
            date.addYears(-1);
        refreshForGroup(gId);
    }

    /**
     * Only the subtitle and the fragments' period change; the current tab and group stay as they
     * are.
     */
    private void refreshForGroup(long groupId) {
        updateTitle(groupId);

        pagerAdapter.refreshSelection(getDateForGroup(groupId), (int) groupId);
    }

    public void openReportFor(PublisherFilter selectedPublisher) {
        // Only the publisher id goes into the intent. Request 9 reloads the drawer on OK.
        Intent intent = ReportHelper.buildIntent(selectedPublisher.getId(), this);

        ReportHelper.startForResult(intent, this, 9);
    }


    private PublisherFilter toSelection(DrawerModel.DrawerItem item) {
        // Builds a filter from the entry's id and title. For the placeholder entry that gives id
        // -1 with an empty name.
        return new PublisherFilter(item.getId(), item.getTitle(), true);
    }

    private void updateTitle(long groupId) {
        CalendarDate date = getDateForGroup(groupId);

        tabHelper.setSubtitle(DateUtils.formatTitle(this, date, (int) groupId));
    }

    private CalendarDate getCurrentDate() {
        return getDateForGroup(getCurrentGroup().id);
    }

    private boolean isMonthlyGroup() {
        // With no current group, the -1 id goes to isMonthlyGroupId.
        return ReportHelper.isMonthlyGroupId((int) getCurrentGroupId());
    }

    private GroupItem getCurrentGroup() {
        return tabHelper.getCurrent();
    }

    // the service-year group keeps its own date, every other group uses the month date
    private CalendarDate getDateForGroup(long groupId) {
        // The stored object is returned, not a copy, so any caller that changes it changes the
        // period itself.
        if ((int) groupId != 5)
            return monthDate;
        return yearDate;
    }

    private void openHelp() {
        CommonUtils.openHelp(this);
    }

    @Override
    public void onSelectionCleared() {
        // Enables the download entry and clears the drawer highlight. Nothing happens before
        // onCreate has created that entry.
        if (downloadItem != null) {
            downloadItem.setEnabled(true);
            drawerFragment.clearSelection();
        }
    }

    /**
     * Records the current group and a copy of its date. The copy matters because later navigation
     * changes the stored object in place. The method then replaces monthDate with the given date,
     * switches to group 1 and scrolls the cards up. yearDate is left untouched.
     */
    private void beginPendingChange(CalendarDate date) {
        lastState.changed = true;
        lastState.lastGroup = getCurrentGroupId();
        lastState.lastDate = getCurrentDate().copy();
        // Also read by onCreate after recreation, to start on the jumped-to group while the undo
        // is pending.
        lastState.lastGroupChanged = 1L;
        monthDate = date;

        tabHelper.setCurrent(1L, true);
        refreshForGroup(lastState.lastGroupChanged);
        pagerAdapter.scrollCardsToTop();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // createContextMenu fills the menu and returns the row's arguments, which the menu items
        // then use.
        if (pagerAdapter.getCurrentPosition() == 0)
            pendingArgs = ReportHelper.createContextMenu(selectedPublisher, menu, v, menuInfo, isMonthlyGroup(), getCurrentDate(), this);
    }

    /**
     * Items 17 and 18 read pendingArgs, which onCreateItemContextMenu fills only on tab 0. Items 10 and
     * 11 behave the same.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 10:
                reopenReport();
                return true;
            case 11:
                openReportIfIdle();
                return true;
            case 12:
                showConfirmIfIdle();
                return true;
            case 17:
                // The save request takes the year and month of the row that opened the menu.
                ReportRequest request = new ReportRequest(pendingArgs.getInt("Year"), pendingArgs.getInt("Month"));
                showSaveDialog(request);
                return true;
            case 18:

                // Opens goal editing for day 1 of the row's month with request 1.
                CardGoal.openGoalSave(selectedPublisher, this, new CalendarDate(pendingArgs.getInt("Year"), pendingArgs.getInt("Month"), 1), 1);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCursorItemClick(Cursor c, View v, int position, boolean empty) {
        // The tapped row is turned into a bundle and opened. Taps on other tabs are ignored.
        if (pagerAdapter.getCurrentPosition() == 0) {
            pendingArgs = CommonUtils.cursorToBundle(c);
            openReportFromArgs();
        }
    }

    private void showConfirmDialog() {
        // The message is built from pendingArgs. The positive choice deletes that row and
        // refreshes the tabs only when a row was deleted.
        CommonUtils.showDialog(this, ReportHelper.getMessage(pendingArgs, this), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                refreshIfDeleted();
            }
        });
    }

    /**
     * Needs access and remembers the request for onOkClicked. The data source is open only while
     * the proposed file name is computed, and the finally block closes it even if the chooser
     * throws. Dialog id 0 reports back to this activity.
     */
    private void showSaveDialog(ReportRequest request) {
        if (selectedPublisher.checkAccess(this)) {
            this.pendingRequest = request;
            ReportDataSource dataSource = new ReportDataSource(this, false, selectedPublisher);
            try {
                dataSource.open();
                CommonUtils.showSaveChooser(dataSource.fileNameFor(request), request.pathFor(this),
                        getString(R.string.region_setting), this, 0, this);
            } finally {
                dataSource.close();
            }
        }
    }

    @Override
    public void onOkClicked(int id, String path) {
        ReportDataSource dataSource = new ReportDataSource(this, false, selectedPublisher);
        try {
            dataSource.open();
            dataSource.saveFile(path, pendingRequest.date, pendingRequest.index);
        } finally {
            dataSource.close();
        }
        pagerAdapter.refreshAll();
    }

    /**
     * Deletes the report of pendingArgs; true when a row was deleted. An exception is reported and
     * yields false, so the caller skips the refresh.
     */
    private boolean deleteReport() {
        ReportDataSource dataSource = new ReportDataSource(this, false, selectedPublisher);
        try {
            dataSource.open();
            return dataSource.deleteReport(pendingArgs);
        } catch (Exception ex) {
            ErrorHandler.handleException(ex, this);
        } finally {
            dataSource.close();
        }
        return false;
    }

    @Override
    public void onNotesClicked(CalendarDate date, int index) {
        // A notes tap on a card goes through the same save path as menu item 17.
        ReportRequest request = new ReportRequest(date, index);
        showSaveDialog(request);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled by the base class come first. Home finishes the activity only when the
        // drawer does not consume it.
        boolean result = super.onOptionsItemSelected(item);
        if (result)
            return true;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                if (!drawerFragment.onHomeSelected())
                    finish();
                break;

            case R.id.menu_next:
                moveToNextMonth();
                return true;
            case R.id.menu_previous:
                moveToPreviousMonth();
                return true;
        }

        return false;
    }

    /**
     * Skipped entirely when isLicensed holds. At most one dialog appears per start: the alarm
     * prompt runs only when the reminder dialog was not shown.
     */
    private void showStartupDialogs() {
        if (CommonUtils.isLicensed(this))
            return;

        if (!showRemindReportDialog())
            showAlarmDialog();
    }

    private boolean isRestoringFile() {
        return LocalBDPreference.RestoringFile(this, getIntent());
    }

    /**
     * Any error is reported and counts as no records, which makes showAlarmDialog store its flag
     * and not ask again.
     */
    private boolean hasReturnVisits() {
        ReportDataSource dataSource = new ReportDataSource(this, true);
        try {
            dataSource.open();
            return dataSource.hasRecords();
        } catch (Exception ex) {
            ErrorHandler.handleException(ex, this);
        } finally {
            dataSource.close();
        }

        return false;
    }

    /**
     * Asks at most until the flag is stored. The flag is set when there are no records or when the
     * user accepts; a decline leaves it unset for a later start. Returns true only when the dialog
     * is shown.
     */
    private boolean showAlarmDialog() {
        final SharedPreferences prefs = getSharedPreferences("main", MODE_PRIVATE);
        if (prefs.getBoolean("AlarmReturnVisits", false))
            return false;

        if (!hasReturnVisits()) {
            prefs.edit().putBoolean("AlarmReturnVisits", true).apply();
            return false;
        }

        new AlertDialog.Builder(this)
                .setIcon(CommonUtils.getAppIcon(this))
                .setTitle(R.string.title_alarms)
                .setMessage(R.string.remind_return_visits)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The alarm settings open with request 3728.
                        CommonUtils.openAlarmSettings(MainActivity.this, 3728);
                        prefs.edit().putBoolean("AlarmReturnVisits", true).apply();
                    }
                })
                .setNegativeButton(R.string.no, null).show();
        return true;
    }

    /**
     * Shown when the report reminder setting is on and CommonUtils.isDue(this, 3) holds. Nothing
     * is stored here, so the dialog can show again on every start where both hold.
     */
    private boolean showRemindReportDialog() {
        if (!GeneralPreference.IsRemindReportEnabled(this) || !CommonUtils.isDue(this, 3))
            return false;
        else {
            new AlertDialog.Builder(this)
                    .setIcon(CommonUtils.getAppIcon(this))
                    .setTitle(R.string.title_remind_report)
                    .setMessage(R.string.remind_report_qsn)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            CommonUtils.openRemindSettings(MainActivity.this);
                        }
                    })
                    .setNegativeButton(R.string.no, null).show();
        }
        return true;
    }

    /**
     * 604 and 704 run their card action on both outcomes, and 8502 reruns the last one on both, 8501
     * only on grant. 24219 enables the reminder only on grant but reloads the drawer either way. A
     * denial of 1928 turns the report reminder off.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // handlePermissionResult decides from grantResults which of the two switches runs.
        if (CommonUtils.handlePermissionResult(this, requestCode, grantResults)) {
            switch (requestCode) {
                // 21 is the code DrawerLoader uses for READ_CONTACTS. A grant reloads the drawer
                // so the contact thumbnails can load.
                case 21:
                    restartDrawerLoader();
                    break;
                case 604:
                    pagerAdapter.performCardAction(R.string.territory, true);
                    break;
                case 704:
                    pagerAdapter.performCardAction(R.string.label_email, true);
                    break;
                case CommonUtils.REQUEST_CONTACTS:
                    ReportHelper.enableReminder(this);
                    restartDrawerLoader();
                    break;
                case 8501:
                case 8502:
                    pagerAdapter.rerunCardAction();
                    break;
            }
        } else
            switch (requestCode) {
                case 604:
                    pagerAdapter.performCardAction(R.string.territory, false);
                    break;
                case 704:
                    pagerAdapter.performCardAction(R.string.map, false);
                    break;
                case CommonUtils.REQUEST_NOTIFY:
                    GeneralPreference.DisabledRemindReport(this);
                    break;
                case 8502:
                    pagerAdapter.rerunCardAction();
                    break;
                case CommonUtils.REQUEST_CONTACTS:
                    restartDrawerLoader();
                    break;
            }
    }

    /**
     * Action entries (negative ids) get the highlight; for publisher entries it stays on the
     * current publisher until selectDrawerItem applies the new one. Ids without a case, which
     * includes every publisher, show a navigation message and then become the selection.
     */
    @Override
    public void onItemClick(DrawerModel.DrawerItem item) {
        drawerFragment.selectGroupId(item.getId() < 0 ? item.getId() : selectedPublisher.getId(), false);

        Intent intent = null;
        int request = 0;
        switch (item.getId()) {
            case -8:
                openSyncScreen();
                return;
            case -9:
                CommonUtils.openDownloadPage(this);
                return;
            case -2:
                intent = new Intent(this, PublisherListActivity.class);
                request = 8;
                break;
            case -3:
                intent = new Intent(this, PublisherDetailSave.class);
                request = 10;
                break;
            case -10:
                openHelp();
                return;
        }
        if (intent != null)
            startActivityForResult(intent, request);
        else {
            ErrorHandler.showMessage(this, getString(R.string.drawer_navigation_2, item.getTitle()));
            selectDrawerItem(item);
        }
    }

    @Override
    public boolean onItemLongClick(DrawerModel.DrawerItem item) {
        if (item.getId() >= 0) {
            openReportFor(toSelection(item));
            return true;
        }
        return false;
    }

    @Override
    public Loader<DrawerData> onCreateLoader(int i, Bundle args) {
        // Only one loader exists, so the id and args are ignored.
        return new DrawerLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<DrawerData> loader, DrawerData data) {
        if (loader.getId() == 0) {
            // the download entry goes just before the last drawer entry; a failed load may have none
            if (!data.items.isEmpty())
                data.items.add(data.items.size() - 1, downloadItem);
            // Only loader 0 is used, so this handles every drawer load.
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            long itemId = 0;
            // A publisher id stored by result 10 wins over the saved publisher on the next load.
            if (pendingId > 0)
                itemId = pendingId;
            else itemId = selectedPublisher.getId();
            pendingId = 0;
            // The drawer is rebuilt with this load's entries, highlighting itemId.
            drawerFragment.setupDrawer(R.id.navigation_drawer, drawerLayout, data.items, itemId);
            hasPublishers = data.hasPublishers;
            DrawerModel.DrawerItem selected = drawerFragment.getSelectedItem();
            // When setupDrawer left no selection or landed on an action entry,
            // restoreDrawerSelection picks a publisher or the first item.
            if (selected == null || selected.getId() < 0)
                restoreDrawerSelection();
            DrawerModel.DrawerItem item = null;
            // Without publishers, selection is disabled and a placeholder with id -1 is applied.
            // That makes selectedPublisher id -1 with an empty name unless it already matches.
            if (hasPublishers) {
                drawerFragment.enableSelection();
                item = drawerFragment.getSelectedItem();
            } else {
                drawerFragment.disableSelection();
                item = new DrawerModel.DrawerItem(-1, "", 0);
            }
            selectDrawerItem(item);
        }
    }

    @Override
    public void onLoaderReset(Loader<DrawerData> loader) {
        // Clears the tab header state when the loader's data goes away.
        tabHelper.clear();
    }

    /**
     * Without publishers the first item is chosen. Otherwise the saved publisher is chosen if it
     * is valid and found, else position 2. In the list DrawerLoader builds, that is the first
     * publisher row after the two headers.
     */
    private void restoreDrawerSelection() {
        if (!hasPublishers)
            drawerFragment.selectFirstItem();
        else if (!selectedPublisher.isValid() || !drawerFragment.selectGroupId(selectedPublisher.getId(), true))
            drawerFragment.selectPosition(2, true);
    }

    @Override
    public void onRestartRequested() {
        restartDrawerLoader();
    }

    @Override
    public void onRefreshRequested() {
        restartDrawerLoader();
        pagerAdapter.refreshReportList();
        pagerAdapter.refreshAll();
    }

    @Override
    public void onDataClicked(DateUtils.DataPoint item) {
        // Jumps to the tapped point's month, using a copy so later in-place navigation cannot
        // change the chart item.
        beginPendingChange(item.date.copy());
    }

    /**
     * Both the id and the name must match; the name is compared with StringUtils.isSameName.
     */
    public boolean isSamePublisher(DrawerModel.DrawerItem item) {
        return item.getId() == selectedPublisher.getId() && StringUtils.isSameName(item.getTitle(), selectedPublisher.getName());
    }

    /**
     * Undo snapshot for a jump. It stores the group and a copy of the date before the jump, the
     * group jumped to (always 1 from beginPendingChange), and whether an undo is pending.
     */
    public static class LastState {
        public boolean changed = false;
        public long lastGroup;
        public long lastGroupChanged;
        public CalendarDate lastDate;

        /**
         * Missing keys give no pending undo, lastGroup 1 and lastGroupChanged 0.
         */
        public void restoreState(Bundle bundle) {
            changed = bundle.getBoolean("lastChanged", false);
            lastGroup = bundle.getLong("lastGroup", 1L);
            lastGroupChanged = bundle.getLong("lastGrouplastChanged");
            lastDate = new CalendarDate(bundle, "lastDate");
        }

        /**
         * Clears the pending flag first, so only one Back press is taken per jump and the next one
         * reaches the default handling.
         */
        public void applyTo(TabHelper tabHelper) {
            changed = false;
            tabHelper.setCurrent(lastGroup, true);
        }

        /**
         * lastDate is written only when set. restoreState reads the same keys back.
         */
        public void saveState(Bundle bundle) {
            bundle.putBoolean("lastChanged", changed);
            bundle.putLong("lastGroup", lastGroup);
            bundle.putLong("lastGrouplastChanged", lastGroupChanged);
            if (lastDate != null)
                lastDate.saveState(bundle, "lastDate");
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (lastState.changed) {
                CalendarDate lastDate = getDateForGroup(lastState.lastGroup);
                lastDate.year = lastState.lastDate.year;
                lastDate.month = lastState.lastDate.month;
                lastDate.day = lastState.lastDate.day;
                lastState.applyTo(tabHelper);
                refreshForGroup(lastState.lastGroup);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The dates are written only once they exist, under the keys onCreate reads on recreation.
        super.onSaveInstanceState(outState);
        if (monthDate != null)
            monthDate.saveState(outState, "Month");
        if (yearDate != null)
            yearDate.saveState(outState, "Year");
        outState.putString("FileName", fileName);

        lastState.saveState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        CommonUtils.onResumeCommon(this);
    }


    @Override
    public void onDestroy() {
        destroyLoader(0);
        if (tabHelper != null)
            tabHelper.clear();
        if (pagerAdapter != null)
            pagerAdapter.destroy();
        super.onDestroy();
    }

    /**
     * Builds the drawer entries on a background thread from the publisher table and the update
     * state.
     */
    public static final class DrawerLoader extends AsyncTaskLoader<DrawerData> {
        private Activity activity;

        public DrawerLoader(Activity activity) {
            super(activity);

            this.activity = activity;
        }

        @Override
        protected void onStartLoading() {
            // Loads again on every start; no earlier result is returned from a cache.
            forceLoad();
        }

        @Override
        public DrawerData loadInBackground() {
            // Created before the try, so a failure returns the entries added so far, possibly
            // none, with hasPublishers false.
            DrawerData data = new DrawerData();
            data.items = new ArrayList<DrawerModel.DrawerItem>();
            data.hasPublishers = false;

            ReportDataSource dataSource = new ReportDataSource(activity, true);
            Cursor c = null;
            try {
                dataSource.open();
                data.items.add(new DrawerModel.DrawerItem(activity.getString(R.string.service_EXPLORING), true));
                c = dataSource.queryPublishers();
                // The publishers header and the publisher rows are added only when the cursor has
                // at least one row.
                if (c != null && c.moveToFirst()) {
                    data.items.add(new DrawerModel.DrawerItem(activity.getString(2131755541)));
                    data.hasPublishers = true;
                    DrawerModel.DrawerItem item;
                    int idIndex = c.getColumnIndex("_id");
                    int nameIndex = c.getColumnIndex("FullName");
                    int thumbnailIndex = c.getColumnIndex("thumbnailUri");
                    boolean hasPermission = false;
                    // -1: not checked yet, 0: denied, 1: granted
                    int checked = -1;

                    do {
                        // The row id is cast to int to build the entry; the entry shows the name
                        // with a fixed icon.
                        item = new DrawerModel.DrawerItem((int) c.getLong(idIndex), c.getString(nameIndex), R.drawable.ic_account_star_white_24dp);
                        if (!c.isNull(thumbnailIndex)) {
                            // The contacts permission is checked at most once per load, and only
                            // when some row has a thumbnail.
                            if (checked == -1)
                                checked = CommonUtils.hasPermission(activity, Manifest.permission.READ_CONTACTS) ? 1 : 0;
                            hasPermission = checked == 1;
                            if (hasPermission)
                                item.setImage(ButtonContact.loadThumbnail(activity, c.getString(thumbnailIndex)));
                        }
                        data.items.add(item);
                    } while (c.moveToNext());

                    // A denial triggers a request with code 21; when granted,
                    // onRequestPermissionsResult reloads the drawer.
                    if (checked == 0)
                        CommonUtils.requestPermission(activity, 21, Manifest.permission.READ_CONTACTS);
                }

                // Ids -3 and -2 are the ones onItemClick opens with requests 10 and 8.
                data.items.add(new DrawerModel.DrawerItem(-3, activity.getString(R.string.add_proclaimer, ""), R.drawable.ic_account_plus_white_24dp));
                data.items.add(new DrawerModel.DrawerItem(-2, activity.getString(R.string.show_all), R.drawable.ic_account_group));

                data.items.add(new DrawerModel.DrawerItem());
                // The -8 entry, which opens the sync screen, appears only when an update is
                // available.
                if (CommonUtils.isUpdateAvailable(activity))
                    data.items.add(new DrawerModel.DrawerItem(-8, activity.getString(R.string.check_for_updates),
                            R.drawable.com_ic_system_update_alt_white_24px));
                // Settings (-10) is always last on success, so onLoadFinished places the download
                // entry just before it.
                data.items.add(new DrawerModel.DrawerItem(-10, activity.getString(R.string.action_settings), R.drawable.com_ic_settings_white_24px));

                return data;
            } catch (Exception ex) {
                ErrorHandler.handleException(ex, activity);
            } finally {
                if (c != null)
                    c.close();
                dataSource.close();
            }

            return data;
        }
    }

    /**
     * Result of one drawer load. onLoadFinished reads the entry list and whether any publisher
     * rows were found.
     */
    public static class DrawerData {
        List<DrawerModel.DrawerItem> items;
        boolean hasPublishers;
    }

}
