/*
 * Shows people records in a tabbed pager, where tab 0 picks return visits, tab 1 lists interested
 * people and tab 2 lists students; it also offers a navigation drawer of groups, search, sorting
 * and export, and can act as a picker that returns the chosen records. onCreate reads the intent
 * extras to choose selection mode and which tabs exist, builds the drawer and TabsAdapter, and
 * pushes the sort query, sort column and parent id into the adapter before showing the first page.
 * It then starts GroupsLoader, whose result fills groups and the list header. Later sort and group
 * changes reach the list fragments through refreshTabs and setFilter. Refresh and photo-reload
 * requests made before a list fragment exists are kept as pending flags and replayed in
 * restoreFragment.
 */
package com.service.reports;

import android.app.Activity;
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
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.GroupItem;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.NavigationDrawerFragment;
import com.service.common.security.SecureActivity;
import com.service.reports.ReportHelper.PublisherFilter;
import com.service.reports.preferences.GeneralPreference;
import utils.ErrorHandler;
import utils.StringUtils;
import lists.BaseListFragment;
import files.FileUtils.ExportSettings;
import l3.DrawerModel.DrawerItem;
import l3.ListHelper;
import l3.QueryUtils.QueryBuilder;
import l3.BasePagerAdapter;
import app.reports.ui.ReportListFragment;

import java.util.ArrayList;
import java.util.List;

public class InterestedListActivity extends SecureActivity
        implements NavigationDrawerFragment.DrawerCallbacks, BaseListFragment.ItemListener, LoaderManager.LoaderCallbacks<List<GroupItem>>, CommonUtils.CursorItemListener, CommonUtils.ActionBarListener
{
	/**
	 * Pager adapter where position 0 is the groups fragment and positions 1 and 2 are the
	 * interested and student lists. It holds a reference to the fragment it created or restored
	 * for each position, so that commands from the activity reach the right list.
	 */
	public static class TabsAdapter extends BasePagerAdapter
	{
		/**
		 * parentId, multiSelect, listArgs, sortQuery and sortColumn are read by createFragment, so
		 * the activity assigns them before tabs are added or shown.
		 */
		public long parentId;
		public boolean multiSelect;
		private GroupsFragment groupsFragment;
		private ReportListFragment interestedFragment;
		private ReportListFragment studentFragment;
		/**
		 * Each pending flag is set when a refresh or photo reload is requested while that tab's
		 * fragment reference is still null. restoreFragment clears it after replaying the request.
		 */
		private boolean pendingFirstRefresh;
		private boolean pendingSecondRefresh;
		private boolean pendingFirstUpdate;
		private boolean pendingSecondUpdate;
		private PublisherFilter publisherArgs;
		public CalendarDate listArgs;
		public String sortQuery;
		public String sortColumn;
		/**
		 * Drawer selection handed to both list fragments when they are created.
		 */
		private int initialDrawerItem;

		public TabsAdapter(AppCompatActivity activity, ViewPager pager, PublisherFilter publishers, int drawerItem)
		{
			super(activity, pager);
			groupsFragment = null;
			interestedFragment = null;
			studentFragment = null;
			pendingFirstRefresh = false;
			pendingSecondRefresh = false;
			pendingFirstUpdate = false;
			pendingSecondUpdate = false;
			multiSelect = false;
			publisherArgs = publishers;
			initialDrawerItem = drawerItem;
		}

		/**
		 * Builds the fragment for a pager position. Position 2 is the same ReportListFragment type
		 * as position 1, but it carries studentKey=true in its arguments, so it lists students.
		 * Any position other than 0, 1 or 2 gets an empty Fragment.
		 */
		@Override
		public Fragment createFragment(int i)
		{
			switch (i)
			{
				case 0:
					groupsFragment = new GroupsFragment();
					groupsFragment.initialize(publisherArgs, buildGroupsArguments(), listArgs);
					return groupsFragment;
				case 1:
					interestedFragment = new ReportListFragment();
					interestedFragment.setup(sortQuery, sortColumn, parentId, initialDrawerItem, multiSelect);
					return interestedFragment;
				case 2:
					Bundle args = new Bundle();
					args.putBoolean(ReportListFragment.studentKey, true);
					studentFragment = new ReportListFragment();
					studentFragment.setArguments(args);
					studentFragment.setup(sortQuery, sortColumn, parentId, initialDrawerItem, multiSelect);
					return studentFragment;
			}
			return new Fragment();
		}

		/**
		 * Re-binds the field for a fragment that the pager supplies again. For the list tabs it
		 * replays a deferred refresh first, then a deferred photo reload, and clears each flag so
		 * the work runs only once.
		 */
		@Override
		public void restoreFragment(Fragment fragment, int position)
		{
			switch (position)
			{
				case 0:
					groupsFragment = (GroupsFragment)fragment;
					break;
				case 1:
					interestedFragment = (ReportListFragment)fragment;
					if (pendingFirstRefresh)
					{
						interestedFragment.refresh();
						pendingFirstRefresh = false;
					}
					if (pendingFirstUpdate)
					{
						interestedFragment.reloadPhotos();
						pendingFirstUpdate = false;
					}
					break;
				case 2:
					studentFragment = (ReportListFragment)fragment;
					if (pendingSecondRefresh)
					{
						studentFragment.refresh();
						pendingSecondRefresh = false;
					}
					if (pendingSecondUpdate)
					{
						studentFragment.reloadPhotos();
						pendingSecondUpdate = false;
					}
					break;
			}
		}

		/**
		 * Forwards the query only to the visible list tab. On tab 0 or any other position it
		 * returns without doing anything.
		 */
		public void search(String query)
		{
			int pos = getCurrentPosition();
			ReportListFragment f;
			switch (pos)
			{
				case 1:
					f = interestedFragment;
					break;
				case 2:
					f = studentFragment;
					break;
				default:
					return;
			}
			f.search(query);
		}

		/**
		 * Bundle for the groups fragment. It holds the publisher filter, ForSelection=true and the
		 * date fields of listArgs.
		 */
		private Bundle buildGroupsArguments()
		{
			Bundle args = new Bundle();
			publisherArgs.addToBundle(args);
			args.putBoolean("ForSelection", true);
			// listArgs is assigned only in selection mode, which is the only mode that adds tab 0.
			listArgs.saveTo(args);
			return args;
		}

		/**
		 * Exports from the visible list tab, passing the page title and the drawer group's name
		 * along with the menu id.
		 */
		public void export(ExportSettings action, int menuId, GroupItem group)
		{
			int pos = getCurrentPosition();
			ReportListFragment f;
			switch (pos)
			{
				case 1:
					f = interestedFragment;
					break;
				case 2:
					f = studentFragment;
					break;
				default:
					return;
			}
			f.export(action, menuId, getCurrentTitle(), group.getName());
		}

		/**
		 * Joins the selected ids of both lists into one comma-separated string, with the student
		 * ids first. Example: interested "4,5" and student "9" give "9,4,5". When the interested
		 * string is empty, the student value is returned as it is, so the result may be null.
		 */
		private String getSelectedIds()
		{
			final String first = interestedFragment != null ? interestedFragment.getSelectedIds() : null;
			final String second = studentFragment != null ? studentFragment.getSelectedIds() : null;
			String ids = null;
			if (StringUtils.isEmpty(first))
				ids = second;
			else if (StringUtils.isEmpty(second))
				ids = first;
			else
				ids = second + "," + first;
			return ids;
		}

		/**
		 * GPS export from the visible list tab. On tab 0 it does nothing.
		 */
		public void exportGps(ExportSettings action, String zipCode)
		{
			int pos = getCurrentPosition();
			ReportListFragment f;
			switch (pos)
			{
				case 1:
					f = interestedFragment;
					break;
				case 2:
					f = studentFragment;
					break;
				default:
					return;
			}
			f.exportGps(action, zipCode);
		}

		/**
		 * Sends the new sort and group filter only to list fragments that already exist. The
		 * adapter fields that createFragment reads are not changed here.
		 */
		public void setFilter(String sortQuery, String sortCol, long idParent, int drawerIndex)
		{
			if (studentFragment != null)
				studentFragment.setFilter(sortQuery, sortCol, idParent, drawerIndex);
			if (interestedFragment != null)
				interestedFragment.setFilter(sortQuery, sortCol, idParent, drawerIndex);
		}

		/**
		 * Sets RESULT_OK on the activity even when the refresh is deferred, so the caller learns
		 * that the list may have changed.
		 */
		public void refreshInterested()
		{
			if (interestedFragment != null)
				interestedFragment.refresh();
			else
				pendingFirstRefresh = true;
			activity.setResult(Activity.RESULT_OK);
		}

		/**
		 * Marks the id as selected before refreshing, so the reloaded list highlights the record
		 * just saved.
		 */
		public void updateInterested(long id)
		{
			if (interestedFragment != null)
				interestedFragment.setSelectedId(id);
			refreshInterested();
		}

		/**
		 * Student counterpart of refreshInterested. It also reports RESULT_OK to the caller.
		 */
		public void refreshStudents()
		{
			if (studentFragment != null)
				studentFragment.refresh();
			else
				pendingSecondRefresh = true;
			activity.setResult(Activity.RESULT_OK);
		}

		public void updateStudent(long id)
		{
			if (studentFragment != null)
				studentFragment.setSelectedId(id);
			refreshStudents();
		}

		/**
		 * Photo reloads follow the same rule as refreshes: run now if the fragment exists,
		 * otherwise remember the request for restoreFragment.
		 */
		private void reloadInterestedPhotos()
		{
			if (interestedFragment != null)
				interestedFragment.reloadPhotos();
			else
				pendingFirstUpdate = true;
		}

		private void reloadStudentPhotos()
		{
			if (studentFragment != null)
				studentFragment.reloadPhotos();
			else
				pendingSecondUpdate = true;

		}

		/**
		 * Select all and unselect all act only on the visible list tab. They are reached from menu
		 * items that are shown only in multi-selection mode.
		 */
		private void selectAll()
		{
			BaseListFragment f;
			int pos = getCurrentPosition();
			switch (pos)
			{
				case 1:
					f = interestedFragment;
					break;
				case 2:
					f = studentFragment;
					break;
				default:
					return;
			}
			f.selectAll();
		}

		private void unselectAll()
		{
			BaseListFragment f;
			int pos = getCurrentPosition();
			switch (pos)
			{
				case 1:
					f = interestedFragment;
					break;
				case 2:
					f = studentFragment;
					break;
				default:
					return;
			}
			f.unselectAll();
		}

		/**
		 * Returns null on tab 0 or when the visible list fragment has not been created yet.
		 * ClickFavoriteHandler checks for that null before using the result.
		 */
		private Bundle getItemExtras(View selectedView)
		{
			BaseListFragment f = null;
			int pos = getCurrentPosition();
			switch (pos)
			{
				case 1:
					f = interestedFragment;
					break;
				case 2:
					f = studentFragment;
					break;
			}
			if (f == null)
				return null;
			return f.getItemExtras(selectedView);
		}
	}

	/**
	 * Loads the "interested_groups" list on a background thread. The args bundle is ignored.
	 * onStartLoading calls forceLoad, so every start runs a new query instead of keeping an
	 * earlier result. Any exception is logged and null is returned, and the data source is closed
	 * on both paths.
	 */
	public static final class GroupsLoader extends AsyncTaskLoader<List<GroupItem>>
	{
		private Context context;

		public GroupsLoader(Context c, Bundle args)
		{
			super(c);
			context = c;
		}

		@Override
		protected void onStartLoading()
		{
			forceLoad();
		}

		@Override
		public List<GroupItem> loadInBackground()
		{
			ReportDataSource rds = new ReportDataSource(context, true);
			try
			{
				rds.open();
				return rds.getGroups("interested_groups");
			}
			catch (Exception ex)
			{
				ErrorHandler.logError(ex, getContext());
				return null;
			}
			finally
			{
				rds.close();
			}
		}
	}

	// Ids of the sort submenu items; the selected one is stored in the preferences
	private static final int SORT_FULL_NAME = 6;
	/**
	 * These values also serve as MenuItem ids in the runtime-built sort submenu. They share a
	 * switch with R.id constants in onOptionsItemSelected, so they must stay different from those
	 * ids.
	 */
	private static final int SORT_LAST_NAME = 7;
	private static final int SORT_PHONE = 8;
	private static final int SORT_STREET = 11;
	private static final int SORT_CITY = 12;
	private static final int SORT_RETURN_VISITS = 13;
	private static final int SORT_NEXT_RETURN_VISIT = 14;

	/**
	 * Stays null until GroupsLoader delivers, or after a failed load. getSelectedGroup returns a
	 * placeholder while this is null.
	 */
	private List<GroupItem> groups = null;
	private ListHelper listHelper;
	private NavigationDrawerFragment drawer;
	/**
	 * Set from the IdParent extra and returned with the multi-selection result.
	 */
	private long idParent;
	/**
	 * Menu id of the last unhandled menu item, kept so that export or share can run again after a
	 * permission result. It is also saved and restored with the instance state.
	 */
	private int lastMenuId = -1;
	/**
	 * Never reassigned in this class. While it is true, the drawer selection is saved and restored
	 * and the drawer stays visible.
	 */
	private boolean saveSelection = true;
	/**
	 * Extras of the record the user last acted on. They are set by a row click, the context menu
	 * or the favorite star, read by the detail and delete actions, and returned as the result in
	 * selection mode.
	 */
	private Bundle selectedExtras;
	private PublisherFilter publishers = null;
	private TabsAdapter adapter;
	private CalendarDate listArgs;
	private SearchView searchView;
	private MenuItem sortMenuItem_ = null;
	private MenuItem searchMenuItem;
	private MenuItem sortFullItem;
	private MenuItem sortLastItem;
	private MenuItem sortStreetItem;
	private MenuItem sortPhoneItem;
	private MenuItem sortCityItem;
	private MenuItem sortVisitsItem;
	private MenuItem sortNextVisitItem;
	/**
	 * Defaults to ascending. The values stored in "interested" preferences replace both this and
	 * sortMenuId in onCreate.
	 */
	private Boolean sortAscending = true;
	private int sortMenuId = SORT_FULL_NAME;
	private AddFloatingActionButton addButton;

	private String getSortColumn()
	{
		return sortColumnFor(sortMenuId);
	}

	/**
	 * Column name given to the list fragments. Sorting by phone or by either visit option yields
	 * null. Example: SORT_CITY (12) gives "City", and SORT_PHONE (8) gives null.
	 */
	private String sortColumnFor(int menuSortId)
	{
		switch (menuSortId)
		{
			case SORT_FULL_NAME:
				return "FullName";
			case SORT_LAST_NAME:
				return "LastName";
			case SORT_STREET:
				return "Street";
			case SORT_CITY:
				return "City";
			default:
				return null;
		}
	}

	private String getSortQuery()
	{
		return buildSortQuery(sortMenuId, sortAscending);
	}

	/**
	 * Builds the ORDER BY text with QueryBuilder. SORT_NEXT_RETURN_VISIT first orders by the
	 * joined "Next" column, then falls through to also order by the visit count. Phone, street,
	 * city and both visit options turn on collation; full name and last name do not. The default
	 * branch covers SORT_FULL_NAME and any unknown id read from preferences.
	 */
	private String buildSortQuery(int menuSortId, boolean ascending)
	{
		QueryBuilder qb = new QueryBuilder("interested", ascending);
		boolean requireCollate = false;
		switch (menuSortId)
		{
			case SORT_LAST_NAME:
				qb.orderByLastName(false);
				break;
			case SORT_PHONE:
				requireCollate = true;
				qb.orderByNumber("PhoneMobile");
				break;
			case SORT_STREET:
				requireCollate = true;
				qb.orderByText("Street");
				break;
			case SORT_CITY:
				requireCollate = true;
				qb.orderByText("City");
				break;
			case SORT_NEXT_RETURN_VISIT:
				qb.orderByJoined("returnvisits", "Next");
				// falls through
			case SORT_RETURN_VISITS:
				requireCollate = true;
				qb.orderByCount("returnvisits");
				break;
			default:
				qb.orderByName(false);
		}
		if (requireCollate)
			qb.setCollate(this, false);
		return qb.toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		final Intent intent = getIntent();
		// The intent must carry extras, because the bundle is read right away without a null
		// check.
		selectedExtras = intent.getExtras();
		if (selectedExtras.containsKey("publishers"))
			publishers = new PublisherFilter(selectedExtras);
		forMultiSelection = selectedExtras.getBoolean("ForMultiSelection", false);
		// Multi-selection implies selection mode, even if ForSelection is missing.
		forSelection = forMultiSelection || selectedExtras.getBoolean("ForSelection", false);
		interestedOnly = selectedExtras.getBoolean("Interested", false);
		student = selectedExtras.getBoolean("Student", false);
		returnVisits = selectedExtras.getBoolean("ReturnVisits", false);
		listArgs = new CalendarDate(selectedExtras);
		if (selectedExtras.containsKey("IdParent"))
			idParent = selectedExtras.getLong("IdParent");

		// Start page from the extras. Example: ReturnVisits=false with BibleStudy=true gives 1,
		// and ReturnVisits=true with BibleStudy=true gives 2.
		int initialTab = returnVisits ? 1 : 0;
		if (selectedExtras.getBoolean("BibleStudy", false))
			initialTab++;

		// The theme has to be set before super.onCreate inflates any views, or it would not apply.
		if (forMultiSelection)
			setTheme(R.style.com_AppThemeRed);
		super.onCreate(savedInstanceState);
		CommonUtils.setupToolbar(this, R.layout.activity_interested, R.string.report_interested, true);
		final SharedPreferences prefs = getSharedPreferences("interested", Context.MODE_PRIVATE);
		sortMenuId = prefs.getInt("IdMenuSort", sortMenuId);
		sortAscending = prefs.getBoolean("sortASC", sortAscending.booleanValue());
		int currentIdItem = 0;
		// Restores the drawer selection only on recreation. A fresh start uses item 0.
		if (saveSelection && savedInstanceState != null)
			currentIdItem = savedInstanceState.getInt("IdItem");
		setupNavigationDrawer(currentIdItem);

		final ViewPager viewPager = (ViewPager)findViewById(R.id.container);
		adapter = new TabsAdapter(this, viewPager, publishers, currentIdItem);
		// multiSelect and listArgs are set before addTab because createFragment reads them when it
		// builds the fragments.
		if (forSelection)
		{
			adapter.multiSelect = forMultiSelection;
			adapter.listArgs = listArgs;
			// In selection mode, only the tabs asked for by the extras are added, each with its
			// fixed position number, so createFragment still maps 0, 1 and 2 correctly.
			if (returnVisits)
				adapter.addTab(R.string.returnVisit, 0);
			if (interestedOnly)
				adapter.addTab(R.string.interested, 1);
			if (student)
				adapter.addTab(R.string.student, 2);
		}
		else
		{
			// Normal mode shows the interested and student lists without the groups tab.
			adapter.addTab(R.string.interested, 1);
			adapter.addTab(R.string.student, 2);
		}
		listHelper = new ListHelper(this, adapter, "interested");
		listHelper.setTabListener(new ListHelper.TabListener()
		{
			@Override
			public void onTabChanged(
				int reason, long parentId, boolean rotateEvent)
			{
				// Rotation events are skipped. On a real tab change the filters are pushed again,
				// and the other list tab is updated with parentId.
				if (!rotateEvent)
				{
					refreshTabs();
					final int pos = adapter.getCurrentPosition();
					switch (pos)
					{
						case 1:
							listHelper.updateTab(2, parentId);
							break;
						case 2:
							listHelper.updateTab(1, parentId);
							break;
					}
				}
			}
		});
		// Sort and parent values must be on the adapter before showPage, so that fragments
		// created for the first tab receive them.
		updateTabsArgs();
		adapter.showPage(initialTab);
		adapter.addPageChangeListener(new BasePagerAdapter.PageChangeListener()
		{
			@Override
			public void onPageChanged(int oldPosition, int newPosition,
							boolean fromDrawerSelection, boolean rotateEvent)
			{
				// Menu items exist only after onCreateOptionsMenu, so the menu work is skipped
				// until sortMenuItem_ is set. An open search is collapsed when the page changes.
				if (sortMenuItem_ != null)
				{
					updateMenuVisibility(newPosition);
					if (MenuItemCompat.isActionViewExpanded(searchMenuItem))
						MenuItemCompat.collapseActionView(searchMenuItem);
				}
				updateListForState(newPosition);
			}
		});

		// addButton keeps a reference to the add button for updateMenuVisibility, even after
		// fabAction switches to the check button in multi-selection mode.
		FloatingActionButton fabAction = addButton = (AddFloatingActionButton)findViewById(R.id.fabAdd);
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openNewDetail();
			}
		};
		if (forMultiSelection)
		{
			fabAction.setVisibility(View.GONE);
			fabAction = (FloatingActionButton)findViewById(R.id.fabCheck);
			fabAction.setVisibility(View.VISIBLE);
			listener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final Intent intent = new Intent();
					// Returns the joined ids from both list tabs, together with idParent, as the
					// picker result.
					intent.putExtra("ListIds", adapter.getSelectedIds());
					intent.putExtra("IdParent", idParent);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			};
		}
		fabAction.setOnClickListener(listener);

		// The callbacks are kept for restartGroupsLoader. Loader id 0 is the only id that
		// onLoadFinished acts on.
		loaderCallbacks = this;
		initLoader(0, null, this);
	}

	/**
	 * These initializers run when the object is constructed, before onCreate assigns the real
	 * values from the extras.
	 */
	private boolean forMultiSelection = false;
	private boolean forSelection = false;
	private boolean interestedOnly = false;
	private boolean student = false;
	private boolean returnVisits = false;
	private LoaderManager.LoaderCallbacks<List<GroupItem>> loaderCallbacks;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The search and sort items must be looked up before updateMenuVisibility uses them.
		getMenuInflater().inflate(R.menu.activity_interested, menu);
		setupSearchAndSortMenu(menu);
		updateMenuVisibility(adapter.getCurrentPosition());
		// Selection mode shows Cancel and hides share, export, groups and thumbnails.
		// Multi-selection also shows select all and unselect all.
		if (forSelection)
		{
			menu.findItem(R.id.com_menu_cancel).setVisible(true);
			menu.findItem(R.id.menu_share).setVisible(false);
			menu.findItem(R.id.menu_export).setVisible(false);
			menu.findItem(R.id.menu_groups).setVisible(false);
			menu.findItem(R.id.menu_groups).setVisible(false);
			menu.findItem(R.id.menu_thumbnails).setVisible(false);
		}
		if (forMultiSelection)
		{
			menu.findItem(R.id.com_menu_selectAll).setVisible(true);
			menu.findItem(R.id.com_menu_unselectAll).setVisible(true);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		// The loader is destroyed before the helper and adapter are cleared, so onLoaderReset
		// cannot reach a listHelper that has already been cleared.
		destroyLoader(0);
		if (listHelper != null)
			listHelper.clear();
		if (adapter != null)
			adapter.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_SEARCH:
				// The search key opens search only when the search item is visible, which means a
				// list tab is showing. searchMenuItem is null until the options menu has been
				// created.
				if (searchMenuItem.isVisible())
				{
					MenuItemCompat.expandActionView(searchMenuItem);
					return true;
				}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The superclass handles the item first. Only items it does not consume reach the switch
		// below.
		if (super.onOptionsItemSelected(item))
			return true;
		switch (item.getItemId())
		{
			case R.id.com_menu_cancel:
				setResult(RESULT_CANCELED);
				finish();
				return true;
			case R.id.com_menu_selectAll:
				adapter.selectAll();
				return true;
			case R.id.com_menu_unselectAll:
				adapter.unselectAll();
				return true;
			case R.id.menu_thumbnails:
				openThumbnails();
				return true;
			case R.id.menu_groups:
				openGroups();
				return true;

			case SORT_FULL_NAME:
			case SORT_LAST_NAME:
			case SORT_PHONE:
			case SORT_STREET:
			case SORT_CITY:
			case SORT_RETURN_VISITS:
			case SORT_NEXT_RETURN_VISIT:
				selectSortItem(item);
				return true;

			case R.id.menu_search:
				break;
			// The drawer takes the home press first. If it does not use it, the activity cancels
			// and closes.
			case android.R.id.home:
				if (!drawer.onHomeSelected())
				{
					setResult(RESULT_CANCELED);
					finish();
					return true;
				}
				break;
			default:
				// An unknown id is remembered before the export attempt, so
				// onRequestPermissionsResult can retry the same action.
				lastMenuId = item.getItemId();
				if (handleExportShareItem())
					return true;
				break;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// ActionBarRefresh reloads the groups whatever the result code is. Everything after that
		// needs RESULT_OK.
		Bundle extras = getReturnExtras(intent);
		if (extras.getBoolean("ActionBarRefresh", false))
			restartGroupsLoader();

		if (resultCode != Activity.RESULT_OK)
			return;
		long id = extras.getLong("_id");
		switch (requestCode)
		{
			// Request 1 is a new interested person, 2 a new student, 3 an edit from the detail or
			// context menu, and 1015 a contact result. In selection mode, a newly created person
			// is returned at once as the picked record.
			case 1:
				if (forSelection)
				{
					selectedExtras = ReportHelper.getInterestedBundle(id, this);
					finishWithResult(true);
					break;
				}
				adapter.updateInterested(id);
				adapter.refreshStudents();
				break;
			case 2:
				if (forSelection)
				{
					selectedExtras = ReportHelper.getInterestedBundle(id, this);
					finishWithResult(true);
					break;
				}
				adapter.refreshInterested();
				adapter.updateStudent(id);
				break;
			case 3:
				adapter.updateInterested(id);
				adapter.updateStudent(id);
				break;
			case 1015:
				ReportHelper.handleContactResult(requestCode, resultCode, intent, this);
				adapter.refreshInterested();
				adapter.refreshStudents();
				break;
		}
	}

	/**
	 * Adds Info (10), Edit (11), and a delete item whose id depends on the drawer group. A
	 * favorite group gives id 12, which deletes the person; any other group gives id 13, which
	 * removes the person from the report.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		selectedExtras = ReportHelper.getContextMenuExtras(menuInfo, this);
		if (selectedExtras == null)
			return;
		menu.setHeaderTitle(selectedExtras.getString("FullName"));
		String params = getString(R.string.personPublisher).toLowerCase();
		menu.add(0, 10, 0, getString(R.string.personInfo, params));
		menu.add(0, 11, 0, getString(R.string.personEdit, params));
		int id = 12;
		String title = getString(R.string.personDelete, params);
		if (!isSelectedFavorite())
		{
			id = 13;
			title = getString(R.string.personDeleteReport, params);
		}
		menu.add(0, id, 0, title);
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 10:
				openPersonDetail();
				return true;
			case 11:
				openDetail();
				return true;
			case 12:
				confirmDeleteInterested();
				return true;
			case 13:
				confirmDeleteStudent();
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * After a confirmed delete, only the list on the visible tab is refreshed.
	 */
	private void confirmDeleteInterested()
	{
		if (selectedExtras == null)
			return;
		CommonUtils.confirmDelete(this, selectedExtras.getString("FullName"), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (deleteInterested())
				{
					if (adapter.getCurrentPosition() == 1)
						adapter.refreshInterested();
					else
						adapter.refreshStudents();
				}
			}
		});
	}

	/**
	 * Returns true only when the data source reports success. Any exception is shown to the user
	 * and treated as failure, and the source is always closed.
	 */
	private boolean deleteInterested()
	{
		final ReportDataSource dataSource = new ReportDataSource(this, false, publishers);
		try
		{
			dataSource.open();
			return dataSource.deleteInterested(selectedExtras.getLong("_id"));
		}
		catch (Exception ex)
		{
			ErrorHandler.showError(ex, this);
			return false;
		}
		finally
		{
			dataSource.close();
		}
	}

	private void confirmDeleteStudent()
	{
		if (selectedExtras == null)
			return;
		CommonUtils.confirmRemove(this, selectedExtras.getString("FullName"), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (deleteStudent())
				{
					if (adapter.getCurrentPosition() == 1)
						adapter.refreshInterested();
					else
						adapter.refreshStudents();
				}
			}
		});
	}

	/**
	 * Same open, call and close pattern as deleteInterested, using deleteStudent for the selected
	 * _id.
	 */
	private boolean deleteStudent()
	{
		final ReportDataSource dataSource = new ReportDataSource(this, false, publishers);
		try
		{
			dataSource.open();
			return dataSource.deleteStudent(selectedExtras.getLong("_id"));
		}
		catch (Exception ex)
		{
			ErrorHandler.showError(ex, this);
			return false;
		}
		finally
		{
			dataSource.close();
		}
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// When the permission is granted, requests 8501 and 8502 repeat the pending export or
		// share. A contacts grant reloads photos in both lists and then opens the thumbnails.
		if (!CommonUtils.handlePermissionResult(this, requestCode, grantResults))
		{
			// Request 8502 retries the pending export/share even when not granted
			if (requestCode == 8502)
				handleExportShareItem();
			return;
		}
		switch (requestCode)
		{
			case 8501:
			case 8502:
				handleExportShareItem();
				break;
			case CommonUtils.REQUEST_CONTACTS:
				adapter.reloadInterestedPhotos();
				adapter.reloadStudentPhotos();
				openThumbnails();
				break;
		}
	}

	@Override
	public void onItemClick(DrawerItem item)
	{
		// Drawer items with a negative id make the drawer select position 1 first. The group name
		// and the filters are then updated for the item that was clicked.
		if (item.getId() < 0)
			drawer.selectPosition(1, true);
		selectGroup(item);
		refreshTabs();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		lastMenuId = savedInstanceState.getInt("lastIdMenu");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("lastIdMenu", lastMenuId);
		// Saves the drawer selection that onCreate reads back as IdItem.
		if (saveSelection)
			outState.putInt("IdItem", getDrawerPosition());
	}

	@Override
	public void onCursorItemClick(Cursor cursor, View view, int viewType, boolean showDetail)
	{
		// The row is always captured. Multi-selection only records it, single selection finishes
		// with it as the result, and normal mode opens the person detail.
		selectedExtras = CommonUtils.cursorToBundle(cursor);
		if (forMultiSelection == true)
			return;
		if (!forSelection)
			openPersonDetail();
		else
			finishWithResult(false);
	}

	@Override
	public Loader<List<GroupItem>> onCreateLoader(int id, Bundle args)
	{
		return new GroupsLoader(this, args);
	}

	@Override
	public void onLoadFinished(
		Loader<List<GroupItem>> loader, List<GroupItem> items)
	{
		if (loader.getId() == 0)
			onGroupsLoaded(items);
	}

	@Override
	public void onLoaderReset(Loader<List<GroupItem>> loader)
	{
		// Clearing listHelper drops any group header that was built from the released data.
		listHelper.clear();
	}

	@Override
	public boolean onItemLongClick(DrawerItem item)
	{
		return false;
	}

	@Override
	public boolean onReloadRequested()
	{
		// Reloads photos and data in both lists. It returns false when the adapter has not been
		// built yet.
		if (adapter != null)
		{
			adapter.reloadInterestedPhotos();
			adapter.refreshInterested();

			adapter.reloadStudentPhotos();
			adapter.refreshStudents();
			return true;
		}
		return false;
	}

	@Override
	public void onReloadGroups()
	{
		restartGroupsLoader();
	}

	/**
	 * Toggles the favorite flag of the tapped row. Example: Favorite 0 calls setFavorite(id, 1)
	 * and shows the filled star; any other value writes 0 and shows the outlined star. The icon
	 * changes and the lists refresh only when the data source reports success.
	 */
	public void ClickFavoriteHandler(View view)
	{
		selectedExtras = adapter.getItemExtras(view);
		if (selectedExtras == null)
			return;
		final ReportDataSource dataSource = new ReportDataSource(this, false, publishers);
		try
		{
			dataSource.open();
			final boolean addToReport =
							(selectedExtras.getInt("Favorite") == 0);
			if (dataSource.setFavorite(selectedExtras.getLong("_id"), addToReport ? 1 : 0))
			{
				final ImageView imageView = (ImageView)view;
				imageView.setImageResource(addToReport ? R.drawable.com_ic_star_24px : R.drawable.com_ic_star_border_24px);
				adapter.refreshInterested();
				adapter.refreshStudents();
			}
		}
		catch (Exception ex)
		{
			ErrorHandler.showError(ex, this);
		}
		finally
		{
			dataSource.close();
		}
	}

	/**
	 * Tab 0 shows the return-visit header with the date description and locks the drawer. Tabs 1
	 * and 2 unlock it and show the loaded groups, or clear the list while groups is null. Any
	 * other position changes nothing.
	 */
	private void updateListForState(int position)
	{
		switch (position)
		{
			case 0:
				listHelper.setHeader(getString(R.string.returnVisit),
								listArgs.getDescription(this),
								null);
				drawer.setLocked(true);
				return;
			case 1:
				break;
			case 2:
				break;
			default:
				return;
		}
		drawer.setLocked(false);
		if (groups != null)
			listHelper.setGroups(getSelectedGroupName(), groups);
		else
			listHelper.clear();
	}

	private void refreshTabs()
	{
		// getSelectedGroup gives the placeholder id -2 when groups have not loaded yet.
		adapter.setFilter(getSortQuery(), getSortColumn(), getSelectedGroup().id, getDrawerPosition());
	}

	private void selectGroup(DrawerItem item)
	{
		listHelper.setSelectedName(groupName(item));
	}

	private void updateTabsArgs()
	{
		// The parent id is taken from the helper's id for tab 1 and used by both list fragments.
		adapter.parentId = listHelper.getTabId(1);
		adapter.sortQuery = getSortQuery();
		adapter.sortColumn = getSortColumn();
	}

	private void restartGroupsLoader()
	{
		restartLoader(0, null, loaderCallbacks);
	}

	/**
	 * items is null when GroupsLoader failed. updateListForState then clears the list instead of
	 * showing groups.
	 */
	private void onGroupsLoaded(List<GroupItem> items)
	{
		try
		{
			groups = items;
			updateListForState(adapter.getCurrentPosition());
			return;
		}
		catch (Exception ex)
		{
			ErrorHandler.showError(ex, this);
		}
	}

	/**
	 * Drawer layout: a return-visit header with items 0 and 1, a separator, then a second header
	 * with items 2 (interested) and 3 (student). The drawer is locked and hidden only when
	 * saveSelection is false.
	 */
	private void setupNavigationDrawer(int selection)
	{
		List<DrawerItem> drawerGroups = new ArrayList<>();
		drawerGroups.add(new DrawerItem(getString(R.string.report_returnVisit), true));
		drawerGroups.add(new DrawerItem(0, getString(R.string.report_attending_group)));
		drawerGroups.add(new DrawerItem(1, getString(R.string.report_assignedToGroup)));
		drawerGroups.add(new DrawerItem());
		drawerGroups.add(new DrawerItem(getString(R.string.returnVisit)));
		drawerGroups.add(new DrawerItem(2, getString(R.string.personInterested)));
		drawerGroups.add(new DrawerItem(3, getString(R.string.personStudent)));

		FragmentManager fm = getSupportFragmentManager();
		drawer = (NavigationDrawerFragment)fm.findFragmentById(R.id.navigation_drawer);
		DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		drawer.setupDrawer(R.id.navigation_drawer,
						drawerLayout,
						drawerGroups,
						selection);
		if (!saveSelection)
		{
			drawer.setLocked(true);
			FragmentTransaction ft = fm.beginTransaction();
			ft.hide(drawer);
			ft.commit();
		}
	}

	/**
	 * Returns the current selectedExtras with RESULT_OK and closes the activity.
	 */
	private void finishWithResult(boolean ok)
	{
		final Intent intent = new Intent();
		intent.putExtras(selectedExtras);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void selectSortItem(MenuItem item)
	{
		// The direction is worked out from the item's current look. An icon marks descending, so
		// tapping it again switches to ascending. A checked item without an icon switches to
		// descending, and an unchecked item starts ascending. Example: tapping the checked City
		// item with no icon gives descending, and checkSortItem adds the chevron.
		sortAscending = item.getIcon() != null || !item.isChecked();
		sortMenuId = item.getItemId();
		refreshTabs();
		final SharedPreferences prefs = getSharedPreferences("interested", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("IdMenuSort", sortMenuId);
		editor.putBoolean("sortASC", sortAscending);
		editor.apply();
		checkSortItem(item, sortAscending);
	}

	/**
	 * Request code 3 makes onActivityResult update both lists with the edited id.
	 */
	private void openDetail()
	{
		if (selectedExtras == null)
			return;
		final Intent intent = new Intent(this, InterestedDetailSave.class);
		publishers.putInto(intent);
		intent.putExtras(selectedExtras);
		startActivityForResult(intent, 3);
	}

	/**
	 * Request codes 1 and 2 match the branches in onActivityResult. Tab 0 has no add action.
	 */
	private void openNewDetail()
	{
		switch (adapter.getCurrentPosition())
		{
			case 1:
			{
				final Intent intent = new Intent(this, InterestedDetailSave.class);
				publishers.putInto(intent);
				intent.putExtra("idGroup", getSelectedGroup().getGroupId());
				startActivityForResult(intent, 1);
				break;
			}
			case 2:
			{
				final Intent intent = new Intent(this, InterestedDetailSave.class);
				publishers.putInto(intent);
				intent.putExtra("Student", 1);
				intent.putExtra("idGroup", getSelectedGroup().getGroupId());
				startActivityForResult(intent, 2);
				break;
			}
		}
	}

	private void openThumbnails()
	{
		CommonUtils.openThumbnails(this);
	}

	private void openGroups()
	{
		GeneralPreference.OpenListGroupsInterested(this);
	}

	private void openPersonDetail()
	{
		if (selectedExtras == null)
			return;
		// Passes request code 3, so a change made from the person screen refreshes both lists.
		ReportHelper.shareInterested(publishers, this, selectedExtras.getLong("_id"),
						selectedExtras.getString("FullName"),
						selectedExtras.getInt("Student"),
						selectedExtras.getInt("Favorite"),
						3);
	}

	private void setupSearchAndSortMenu(Menu menu)
	{
		searchMenuItem = menu.findItem(R.id.menu_search);
		searchView = (SearchView)MenuItemCompat.getActionView(searchMenuItem);
		if (searchView != null)
		{
			searchView.setOnQueryTextListener(queryListener);
			searchView.setIconifiedByDefault(false);
		}

		sortMenuItem_ = menu.findItem(R.id.menu_sort_interested);
		final SubMenu subMenu = sortMenuItem_.getSubMenu();
		// The sort entries are built at runtime with the SORT_* ids as their item ids and orders 2
		// to 8, all of them checkable.
		sortFullItem = subMenu.add(0, SORT_FULL_NAME, 2, R.string.name);
		sortLastItem = subMenu.add(0, SORT_LAST_NAME, 3, R.string.org_columnName_lastName);
		sortPhoneItem = subMenu.add(0, SORT_PHONE, 4, R.string.phoneMobile);
		sortStreetItem = subMenu.add(0, SORT_STREET, 5, R.string.address);
		sortCityItem = subMenu.add(0, SORT_CITY, 6, R.string.city);
		sortVisitsItem = subMenu.add(0, SORT_RETURN_VISITS, 7, R.string.returnVisits);
		sortNextVisitItem = subMenu.add(0, SORT_NEXT_RETURN_VISIT, 8, R.string.nextReturnVisits);
		sortFullItem.setCheckable(true);
		sortLastItem.setCheckable(true);
		sortPhoneItem.setCheckable(true);
		sortStreetItem.setCheckable(true);
		sortCityItem.setCheckable(true);
		sortVisitsItem.setCheckable(true);
		sortNextVisitItem.setCheckable(true);
	}

	/**
	 * Tab 0 hides sort, search and the add button. List tabs show them, except that the add button
	 * stays hidden in multi-selection mode. If the stored sort id is not in the submenu, the
	 * full-name item gets the check mark.
	 */
	private void updateMenuVisibility(int position)
	{
		switch (position)
		{
			case 0:
				sortMenuItem_.setVisible(false);
				searchMenuItem.setVisible(false);
				addButton.setVisibility(View.GONE);
				break;
			default:
				sortMenuItem_.setVisible(true);
				searchMenuItem.setVisible(true);
				addButton.setVisibility(forMultiSelection ? View.GONE : View.VISIBLE);
				checkSortItem(sortMenuItem_.getSubMenu().findItem(sortMenuId), sortAscending);
				MenuItem menuItem = sortMenuItem_.getSubMenu().findItem(sortMenuId);
				if (menuItem == null)
					menuItem = sortMenuItem_.getSubMenu().findItem(SORT_FULL_NAME);
				checkSortItem(menuItem, sortAscending);
				break;
		}
	}

	/**
	 * Keeps exactly one sort item checked and clears every icon. The chevron is put back only on
	 * the selected item, and only when the sort is descending.
	 */
	private void checkSortItem(MenuItem item, boolean asc)
	{
		if (item == null)
			return;
		sortFullItem.setChecked(false);
		sortLastItem.setChecked(false);
		sortPhoneItem.setChecked(false);
		sortStreetItem.setChecked(false);
		sortCityItem.setChecked(false);
		sortVisitsItem.setChecked(false);
		sortNextVisitItem.setChecked(false);
		item.setChecked(true);
		sortFullItem.setIcon(null);
		sortLastItem.setIcon(null);
		sortPhoneItem.setIcon(null);
		sortStreetItem.setIcon(null);
		sortCityItem.setIcon(null);
		sortVisitsItem.setIcon(null);
		sortNextVisitItem.setIcon(null);
		if (!asc)
			item.setIcon(R.drawable.com_ic_chevron_up);
	}

	private String getSelectedGroupName()
	{
		return groupName(getDrawerGroup());
	}

	/**
	 * Drawer item id 0 is shown under the report_returnVisit string. Every other item uses its own
	 * title.
	 */
	private String groupName(DrawerItem item)
	{
		if (item != null && item.getId() == 0)
			return getString(R.string.report_returnVisit);
		return item.getTitle();
	}

	private DrawerItem getDrawerGroup()
	{
		return drawer.getSelectedItem();
	}

	/**
	 * The selected drawer id, cast to int, is what the fragments receive as the drawer index and
	 * what onSaveInstanceState stores.
	 */
	private int getDrawerPosition()
	{
		return (int)drawer.getSelectedId();
	}

	private boolean isSelectedFavorite()
	{
		final GroupItem group = getSelectedGroup();
		if (group == null)
			return false;
		return group.isFavorite();
	}

	/**
	 * Before the groups load, this returns a placeholder GroupItem with id -2. Afterwards it
	 * indexes groups by the position selected in listHelper.
	 */
	private GroupItem getSelectedGroup()
	{
		if (groups == null)
			return new GroupItem(-2L);
		int groupIndex = listHelper.getSelectedPosition();
		return groups.get(groupIndex);
	}

	private void exportOrShare(ExportSettings exportType, int menuId)
	{
		adapter.export(exportType, menuId, getSelectedGroup());
	}

	private void exportOrShareGps(ExportSettings exportType)
	{
		adapter.exportGps(exportType, null);
	}

	/**
	 * Runs the action named by lastMenuId. The names and complete variants pass the menu id on to
	 * the fragment, and GPS export passes no zip code. It returns false for any other id, so the
	 * menu item stays unhandled.
	 */
	private boolean handleExportShareItem()
	{
		switch (lastMenuId)
		{
			case R.id.menu_export_names:
			case R.id.menu_export_complete:
				exportOrShare(ExportSettings.Export, lastMenuId);
				return true;
			case R.id.menu_export_gps:
				exportOrShareGps(ExportSettings.Export);
				return true;
			case R.id.menu_share_names:
			case R.id.menu_share_complete:
				exportOrShare(ExportSettings.Share, lastMenuId);
				return true;
			case R.id.menu_share_gps:
				exportOrShareGps(ExportSettings.Share);
				return true;
		}
		return false;
	}


	/**
	 * Every text change searches the visible list. A submit also hides the keyboard focus and
	 * returns true, which marks it as handled.
	 */
	private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener()
	{
		@Override
		public boolean onQueryTextChange(String newText)
		{
			applyQuery(newText);
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String query)
		{
			applyQuery(query);
			searchView.clearFocus();
			return true;
		}

		private void applyQuery(String query)
		{
			adapter.search(query);
		}
	};



}
