/*
 * Lists return visits grouped by a selectable period (month, several months, year or scheduled) by
 * hosting a GroupsFragment and forwarding period, sort and search changes to it. The
 * ListSelector's current item id chooses which of four CalendarDate fields drives the list. Next
 * and previous shift that date in place, and updatePeriod pushes it and the subtitle to the
 * fragment. Row taps, popup menus, context menus and header clicks store the chosen visit's Bundle
 * in args, which every later action reads, so args must be set before those handlers run. Child
 * screens started with request code 510 that return RESULT_OK refresh the list and turn this
 * activity's own result to OK.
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

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentTransaction;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.common.security.SecureActivity;
import com.service.common.CommonUtils.GroupItem;
import com.service.common.DateUtils.CalendarDate;
import utils.ErrorHandler;
import files.FileUtils.ExportSettings;
import lists.BaseListFragment;
import utils.ListSelector;
import l3.QueryUtils.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class ReturnVisitsListActivity extends SecureActivity
                                              implements
                                                BaseListFragment.ItemListener {
	/**
	 * Visit data shared by all item actions; it starts as the intent extras and is replaced by
	 * each row click, popup, context menu or header click.
	 */
	private Bundle args;
	private ListSelector listSelector;
	/**
	 * Set in onCreate only when the extras contain "publishers"; it is passed to every data source
	 * and opened screen.
	 */
	private ReportHelper.PublisherFilter selectedPublisher = null;
	/**
	 * Result reported to the caller; it becomes RESULT_OK once a child screen returns OK, and it
	 * is kept across recreation.
	 */
	private int resultCode = Activity.RESULT_CANCELED;
	private MenuItem searchItem = null;
	private SearchView searchView;
	/**
	 * One date per period kind, mapped by periodDateFor. Each is shifted in place, so every kind
	 * keeps its own position when the user switches periods.
	 */
	private CalendarDate month, year, months, scheduled;
	private Boolean sortAscending = false;
	/**
	 * Id of the chosen sort submenu item (6 or 7); onCreate overwrites this default with the
	 * stored preference.
	 */
	private int sortMenuId = 6;
	private MenuItem sortFirstItem, sortSecondItem;
	private List<GroupItem> periodOptions;
	private GroupsFragment listFragment;
	/**
	 * Filters the fragment on every keystroke and on submit; submit also clears focus so the
	 * search field stops taking input.
	 */
	private final SearchView.OnQueryTextListener queryListener =
	  new SearchView.OnQueryTextListener() {

		  private void submitQuery(final String q) {
			  if (listFragment != null) {
				  listFragment.setFilter(q);
			  }
		  }

		  @Override
		  public boolean onQueryTextSubmit(final String query) {
			  submitQuery(query);
			  searchView.clearFocus();
			  return true;
		  }

		  @Override
		  public boolean onQueryTextChange(final String newText) {
			  submitQuery(newText);
			  return false;
		  }
	  };
	/**
	 * Period and date saved before a header click jumps to a month, so Back can return to them.
	 */
	private MainActivity.LastState dateState = new MainActivity.LastState();
	/**
	 * Export or share item last chosen, kept so handleExportOrShare can run again after a
	 * permission result or recreation.
	 */
	private int lastMenuId = -1;

	/**
	 * Loads the bundle for the row owning the view; with no bundle no menu appears. The popup
	 * reuses the context-menu items and routes clicks through onContextItemSelected, so both menus
	 * share one handler.
	 */
	public void EditClickHandler(final View v) {
		if (listFragment != null) {
			args = ReportHelper.getReturnVisitBundle(listFragment.getIdForView(v), this);
			if (args != null) {
				final PopupMenu popupMenu = new PopupMenu(this, v);
				addContextItems(popupMenu.getMenu());
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(final MenuItem item) {
						return onContextItemSelected(item);
					}
				});
				popupMenu.show();
			}
		}
	}

	/**
	 * Header args carry the group's Year and Month, which prepareMonthState uses to jump to that
	 * month.
	 */
	public void HeaderClickHandler(final View v) {
		args = listFragment.getHeaderArgs(v);
		prepareMonthState();
	}

	private void showDeleteNotice() {
		showDeleteDialog(getString(2131755205));
	}

	/**
	 * Deletion runs only on confirm, and the list refreshes only when deleteVisit reports success.
	 */
	private void showDeleteDialog(final String message) {
		CommonUtils.showConfirmDialog(this,
		  ReportHelper.getVisitTitle(args, this, false),
		  message, new
		    DialogInterface.OnClickListener() {
			    @Override public void onClick(final DialogInterface dialog, final int which) {
				    if (deleteVisit()) {
					    refreshList();
				    }
			    }
		    });
	}

	/**
	 * Looks up the interested person's FullName and adds it to args before they become the extras;
	 * code 510 makes a successful save refresh this list.
	 */
	private void openEditDetail() {
		final Intent intent = new Intent(this, ReturnVisitDetailSave.class);
		selectedPublisher.putInto(intent);
		final Bundle bundle =
		  ReportHelper.getInterestedBundle(args.getLong("idInterested"), this);
		args.putString("FullName",
		  bundle.getString("FullName"));
		intent.putExtras(args);
		startActivityForResult(intent, 510);
	}

	/**
	 * Id 10 (scheduled) uses the date's own formatTitle; every other id goes through DateUtils
	 * with the period kind.
	 */
	private CharSequence getPeriodTitle(final long id) {
		final CalendarDate date = periodDateFor(id);
		final int period = (int) id;
		if (period != 10) {
			return DateUtils.getPeriodTitle(this, date, period);
		} else {
			return date.formatTitle(this);
		}
	}

	/**
	 * The leading keys Header, Scheduled, HourScheduled, Year, Month and idGroup are fixed, so
	 * group order never changes with the menu choice; only the three trailing keys are reordered.
	 */
	private String buildSortOrder() {
		final QueryBuilder sb = new QueryBuilder("", sortAscending);
		sb.addOrdered("Header", false);
		sb.addNullable("Scheduled", true);
		sb.addOrdered("HourScheduled", true);
		sb.addColumn("Year");
		sb.addColumn("Month");
		sb.addOrdered("idGroup", false);
		// Menu item 7 puts the name before the date
		if (sortMenuId != 7) {
			sb.addColumn("Day");
			sb.addColumn("Hour");
			sb.addColumn("FullName");
		} else {
			sb.addColumn("FullName");
			sb.addColumn("Day");
			sb.addColumn("Hour");
		}
		return sb.toString();
	}

	/**
	 * periodDateFor returns the field itself, so the shift changes the stored date. Id 5 moves a
	 * year, id 10 shifts the scheduled date, and every other id moves a month: id 3, for example,
	 * advances the months field by one month.
	 */
	private void nextPeriod() {
		final CalendarDate date = currentPeriodDate();
		final long id = currentPeriodId();
		final int period = (int) id;
		switch (period) {
			case 5:
				date.addYears(1);
				break;
			case 10:
				date.shiftScheduled(1);
				break;
			default:
				date.addMonths(1);
		}
		updatePeriod(id);
	}

	/**
	 * Mirror of nextPeriod, shifting the same date backward before refreshing the period.
	 */
	private void previousPeriod() {
		final CalendarDate date = currentPeriodDate();
		final long id = currentPeriodId();
		final int period = (int) id;
		switch (period) {
			case 5:
				date.addYears(-1);
				break;
			case 10:
				date.shiftScheduled(-1);
				break;
			default:
				date.addMonths(-1);
		}
		updatePeriod(id);
	}

	/**
	 * Passes the selector's selected text to the export, with the settings telling export from
	 * share.
	 */
	private void runExport(final ExportSettings settings) {
		if (listFragment != null) {
			listFragment.export(settings, listSelector.getSelectedText().toString());
		}
	}

	/**
	 * Reads lastMenuId instead of a parameter so the permission callback can call it again; it
	 * returns false when no export or share item has been recorded, such as the initial -1.
	 */
	private boolean handleExportOrShare() {
		ExportSettings type;
		switch (lastMenuId) {
			case R.id.com_menu_export:
				type = ExportSettings.Export;
				break;
			case R.id.com_menu_share:
				type = ExportSettings.Share;
				break;
			default:
				return false;
		}
		runExport(type);
		return true;
	}

	private void refreshList() {
		if (listFragment != null) {
			listFragment.refresh();
		}
	}

	/**
	 * Keeps the subtitle and the fragment's period in step; both use the same date chosen for the
	 * id.
	 */
	private void updatePeriod(final long id) {
		listSelector.setSubtitle(getPeriodTitle(id));
		if (listFragment != null) {
			listFragment.setPeriod(periodDateFor(id), (int) id);
		}
	}

	private void applySort(final String sort) {
		if (listFragment != null) {
			listFragment.setSortOrder(sort);
		}
	}

	/**
	 * Clears the next visit of the return visit whose "_id" is in args. Any exception is reported
	 * and gives false, and the data source is closed in every case.
	 */
	private boolean clearNextVisit() {
		final ReportDataSource data =
		  new ReportDataSource(this, false, selectedPublisher);
		try {
			data.open();
			final long idReturnVisit = args.getLong("_id");
			return data.clearNextVisit(idReturnVisit);
		} catch (final Exception e) {
			ErrorHandler.handleException(e, this);
			return false;
		} finally {
			data.close();
		}
	}

	private void confirmClearNextVisit() {
		CommonUtils.showConfirmDialogRes(this,
		  ReportHelper.getVisitTitle(args, this, false),
		  2131755505, new
		    DialogInterface.OnClickListener() {
			    @Override public void onClick(final DialogInterface dialog, final int which) {
				    if (clearNextVisit()) {
					    refreshList();
				    }
			    }
		    });
	}

	/**
	 * A tap on an unchecked item has no icon and is unchecked, so it sorts ascending. A repeat tap
	 * on the checked item toggles direction, because checkSortItem shows the chevron only while
	 * descending. The choice is stored under "returnVisits2" for the next launch.
	 */
	private void onSortSelected(final MenuItem item) {
		sortAscending = item.getIcon() != null || !item.isChecked();
		sortMenuId = item.getItemId();
		final String sort = buildSortOrder();
		applySort(sort);
		final SharedPreferences.Editor e =
		  getSharedPreferences("returnVisits2",
		    Context.MODE_PRIVATE).edit();
		e.putInt("IdMenuSort", sortMenuId);
		e.putBoolean("sortASC", sortAscending);
		e.apply();
		checkSortItem(item);
	}

	/**
	 * Ids must match onContextItemSelected. Item 19 appears only when "YearNext" is non-zero, and
	 * item 12 only when there is no service id; otherwise item 14 takes its place.
	 */
	private void addContextItems(final Menu item) {
		final String studyString = getString(2131755439);
		if (args.getInt("Year" + "Next") != 0) {
			item.add(Menu.NONE, 19, 0, 2131755504);
		}
		item.add(Menu.NONE, 10, 0,
		  getString(2131755273, studyString));
		item.add(Menu.NONE, 11, 0,
		  getString(2131755270, studyString));
		if (args.getLong("idService") == 0) {
			item.add(Menu.NONE, 12, 0,
			  getString(2131755268, studyString));
		} else {
			item.add(Menu.NONE, 14, 0,
			  getString(2131755273,
			    getString(2131755509)));
		}
		item.add(Menu.NONE, 15, 0,
		  ReportHelper.getInterestedTitle(args, this));
	}

	private CalendarDate currentPeriodDate() {
		return periodDateFor(currentPeriodId());
	}

	/**
	 * Returns the field reference, not a copy. Ids 2 and 3 share months, and any unlisted id,
	 * including -1, falls back to month.
	 */
	private CalendarDate periodDateFor(final long id) {
		final CalendarDate date;
		final int period = (int) id;
		switch (period) {
			case 2:
			case 3:
				date = months;
				break;
			case 5:
				date = year;
				break;
			case 10:
				date = scheduled;
				break;
			default:
				date = month;
		}
		return date;
	}

	private GroupItem currentPeriodItem() {
		return listSelector.getCurrent();
	}

	/**
	 * Gives -1 when the selector has no current item, which periodDateFor maps to month.
	 */
	private long currentPeriodId() {
		final GroupItem item = currentPeriodItem();
		if (item == null) {
			return -1;
		} else {
			return item.id;
		}
	}

	/**
	 * Stores the current group and a copy of its date, so later shifts of the live date leave the
	 * saved one intact. It then switches to period 1 with month set to the header's year and
	 * month, day 1.
	 */
	private void prepareMonthState() {
		if (args != null) {
			dateState.changed = true;
			dateState.lastGroup = currentPeriodId();
			dateState.lastDate = currentPeriodDate().copy();
			dateState.lastGroupChanged = 1;
			month = new CalendarDate(args.getInt("Year"),
			  args.getInt("Month"), 1);
			listSelector.setCurrent(dateState.lastGroupChanged, true);
			updatePeriod(dateState.lastGroupChanged);
		}
	}

	/**
	 * Opens the visit in args with code 510, so a successful edit refreshes the list.
	 */
	private void openVisit() {
		ReportHelper.openReturnVisit(selectedPublisher, this,
		  args.getLong("idInterested"),
		  args.getLong("_id"),
		  args.getLong("idService"),
		  510, false);
	}

	/**
	 * Opens the interested record only if selectedPublisher.checkAccess passes for this activity.
	 */
	private void openInterested() {
		if (selectedPublisher.checkAccess(this)) {
			ReportHelper.openInterested(selectedPublisher, this,
			  args.getLong("idInterested"),
			  510);
		}
	}

	/**
	 * When the linked service cannot be loaded, it offers to delete the visit with a combined
	 * message; otherwise it opens the service with code 510.
	 */
	private void openServiceRecord() {
		final Bundle sharedArgs =
		  ReportHelper.getService(args.getLong("idService"), this);
		if (sharedArgs == null) {
			showDeleteDialog(getString(2131755098) + "\n" +
			                 getString(2131755205));
		} else {
			ReportHelper.openService(selectedPublisher, this, sharedArgs,
			  510);
		}
	}

	/**
	 * Builds the five period options with ids 1, 2, 3, 5 and 10, which match the cases handled by
	 * periodDateFor and the shift methods, then selects id in the header.
	 */
	private void loadPeriodOptions(final long id) {
		periodOptions = new ArrayList<>();
		periodOptions.add(new GroupItem(1L, getString(2131755310)));
		periodOptions.add(new GroupItem(2L, getString(2131755311)));
		periodOptions.add(new GroupItem(3L, getString(2131755308)));
		periodOptions.add(new GroupItem(5L, getString(2131755313)));
		periodOptions.add(new GroupItem(10L, getString(2131755503), true));
		listSelector.setHeader(getString(2131755444),
		  getPeriodTitle(id), periodOptions, id);
	}

	/**
	 * Sends an empty intent, so the caller learns only the result code.
	 */
	private void setResultData() {
		final Intent data = new Intent();
		setResult(resultCode, data);
	}

	private void markResultOk() {
		resultCode = Activity.RESULT_OK;
		setResultData();
	}

	/**
	 * Unchecks both sort items and clears their icons before marking the chosen one; the chevron
	 * appears only for descending order, and onSortSelected reads it back.
	 */
	private void checkSortItem(final MenuItem item) {
		sortFirstItem.setChecked(false);
		sortSecondItem.setChecked(false);
		item.setChecked(true);
		sortFirstItem.setIcon(null);
		sortSecondItem.setIcon(null);
		if (!sortAscending) {
			item.setIcon(R.drawable.com_ic_chevron_up);
		}
	}

	/**
	 * Same open, act and close pattern as clearNextVisit, deleting the return visit with args'
	 * "_id".
	 */
	private boolean deleteVisit() {
		final ReportDataSource data =
		  new ReportDataSource(this, false, selectedPublisher);
		try {
			data.open();
			final long idReturnVisit = args.getLong("_id");
			return data.deleteReturnVisit(idReturnVisit);
		} catch (final Exception e) {
			ErrorHandler.handleException(e, this);
			return false;
		} finally {
			data.close();
		}
	}

	/**
	 * The row becomes args and the visit opens, whether the click was short or long.
	 */
	@Override public void onCursorItemClick(final Cursor cursor, final View view,
	                                  final int position, final boolean longClick) {
		args = CommonUtils.cursorToBundle(cursor);
		openVisit();
	}

	/**
	 * Starts a blank detail screen with only the publisher filter; code 510 refreshes the list
	 * after a save.
	 */
	public void openNewDetailFromButton() {
		final Intent intent = new Intent(this, ReturnVisitDetailSave.class);
		selectedPublisher.putInto(intent);
		startActivityForResult(intent, 510);
	}

	/**
	 * Leaves the menu empty when the menu info yields no visit bundle.
	 */
	@Override public void onCreateItemContextMenu(final ContextMenu menu,
	                                              final View v,
	                                              final ContextMenu.ContextMenuInfo menuInfo) {
		args = ReportHelper.getVisitArgsFromMenuInfo(menuInfo, this);
		if (args != null) {
			menu.setHeaderTitle(ReportHelper.getVisitTitle(args, this, false));
			addContextItems(menu);
		}
	}

	/**
	 * The resultCode parameter hides the field; only an OK from request 510 refreshes the list and
	 * marks this activity's result OK.
	 */
	@Override protected void onActivityResult(final int requestCode,
	                                          final int resultCode,
	                                          final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK &&
		    requestCode == 510) {
			refreshList();
			markResultOk();
		}
	}

	/**
	 * Handles the ids added by addContextItems and passes any other id to super.
	 */
	@Override public boolean onContextItemSelected(final MenuItem item) {
		final int item_id = item.getItemId();
		switch (item_id) {
			case 12:
				showDeleteNotice();
				return true;
			case 11:
				openEditDetail();
				return true;
			case 19:
				confirmClearNextVisit();
				return true;
			case 10:
				openVisit();
				return true;
			case 15:
				openInterested();
				return true;
			case 14:
				openServiceRecord();
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Order matters: the dates must exist before periodDateFor is used, and the stored sort must
	 * be loaded before buildSortOrder. The starting period comes from dateState when a header jump
	 * was restored, otherwise from the selector's saved id. Tab changes update the period, but
	 * spinner changes do not.
	 */
	@SuppressWarnings("deprecation") @Override protected void
	onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils.setupToolbar(this, R.layout.com_activity_toolbar_fab, 2131755444,
		  false);
		args = getIntent().getExtras();
		if (args.containsKey("publishers")) {
			selectedPublisher = new ReportHelper.PublisherFilter(args);
		}
		if (savedInstanceState != null) {
			month = new CalendarDate(savedInstanceState, "Month");
			year = new CalendarDate(savedInstanceState, "Year");
			months = new CalendarDate(savedInstanceState, "Months");
			scheduled = new CalendarDate(savedInstanceState, "Scheduled");
			dateState.restoreState(savedInstanceState);
		} else {
			final CalendarDate date = DateUtils.today();
			month = date.copy();
			year = date.copy();
			months = date.copy();
			scheduled = date.copy();
		}
		listSelector = new ListSelector(this, 2L, "returnVisits2");
		listSelector.setTabListener(new
		  ListSelector.TabListener() {
			  @Override
			  public void onTabChanged(final int pos,
			                         final long id,
			                         final boolean fromSpinner) {
				  if (!fromSpinner) {
					  updatePeriod(id);
				  }
			  }
		  });
		final SharedPreferences prefs =
		  getSharedPreferences("returnVisits2",
		    Context.MODE_PRIVATE);
		sortMenuId = prefs.getInt("IdMenuSort", sortMenuId);
		sortAscending = prefs.getBoolean("sortASC", sortAscending);

		final long id =
		  (dateState.changed) ? dateState.lastGroupChanged : listSelector.getSavedId();
		listFragment = new GroupsFragment();
		listFragment
		  .initialize(selectedPublisher, (int) id, periodDateFor(id), buildSortOrder());
		final FragmentTransaction fragmentTransaction =
		  getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.container, listFragment);
		fragmentTransaction.commit();
		loadPeriodOptions(id);
		final FloatingActionButton fab =
		  (FloatingActionButton) findViewById(R.id.fab);
		fab.setIcon(R.drawable.com_ic_plus_white_24dp);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				openNewDetailFromButton();
			}
		});
	}

	/**
	 * Sort items 6 and 7 are added here, and both fields must be set before checkSortItem. If the
	 * stored sort id is not found, the first item is checked.
	 */
	@Override public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.returnvisit_activity, menu);
		searchItem = menu.findItem(R.id.menu_search);
		searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(searchItem);
		if (searchView != null) {
			searchView.setOnQueryTextListener(queryListener);
			searchView.setIconifiedByDefault(false);
		}
		final MenuItem item = menu.findItem(R.id.menu_sort);
		final SubMenu sub_menu = item.getSubMenu();
		sortFirstItem = sub_menu.add(Menu.NONE, 6, 2,
		  2131755198);
		sortSecondItem = sub_menu.add(Menu.NONE, 7, 2,
		  2131755292);
		sortFirstItem.setCheckable(true);
		sortSecondItem.setCheckable(true);
		final MenuItem sortColumnAsc = item.getSubMenu().findItem(sortMenuId);
		checkSortItem((sortColumnAsc == null) ? sortFirstItem : sortColumnAsc);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Releases the selector before the activity is destroyed.
	 */
	@Override public void onDestroy() {
		if (listSelector != null) {
			listSelector.clear();
		}
		super.onDestroy();
	}

	/**
	 * Search expands the search view only while its item is visible. Back after a header jump
	 * copies the saved year, month and day into the saved group's date field, restores the
	 * selector and consumes the key.
	 */
	@Override public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
				if (searchItem.isVisible()) {
					androidx.core.view.MenuItemCompat.expandActionView(searchItem);
					return true;
				}
				break;
			case KeyEvent.KEYCODE_BACK:
				// Back returns to the period shown before a header was clicked
				if (dateState.changed) {
					final CalendarDate date = periodDateFor(dateState.lastGroup);
					final CalendarDate lastDate = dateState.lastDate;
					date.year = lastDate.year;
					date.month = lastDate.month;
					date.day = lastDate.day;
					dateState.applyTo(listSelector);
					updatePeriod(dateState.lastGroup);
					return true;
				}
				break;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Super handles items first. Ids 6 and 7 are the sort items added in onCreateOptionsMenu; home
	 * finishes but still returns false.
	 */
	@Override public boolean onOptionsItemSelected(final MenuItem item) {
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		final int item_id = item.getItemId();
		switch (item_id) {
			case R.id.com_menu_cancel:
				setResult(Activity.RESULT_CANCELED);
				finish();
				return true;
			case R.id.com_menu_export:
			case R.id.com_menu_share:
				lastMenuId = item_id;
				handleExportOrShare();
				return true;
			case android.R.id.home:
				finish();
				break;
			case 6:
			case 7:
				onSortSelected(item);
				return true;
			case R.id.menu_next:
				nextPeriod();
				return true;
			case R.id.menu_previous:
				previousPeriod();
				return true;
		}
		return false;
	}

	/**
	 * A granted request 8501 or 8502 reruns the export or share. Request 8502 also reruns it when
	 * handlePermissionResult returns false.
	 */
	@Override public void onRequestPermissionsResult(final int requestCode,
	                                                 final String permissions[],
	                                                 final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (CommonUtils.handlePermissionResult(this, requestCode, grantResults)) {
			if (requestCode == 8501 ||
			    requestCode == 8502) {
				handleExportOrShare();
			}
		} else if (requestCode == 8502) {
			handleExportOrShare();
		}
	}

	/**
	 * Restores the menu id and result code, and resets the result when it is OK so the caller
	 * still receives OK after recreation.
	 */
	@Override protected void
	onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		lastMenuId = savedInstanceState.getInt("lastIdMenu");
		resultCode = savedInstanceState.getInt("ResultOk");
		if (resultCode == Activity.RESULT_OK) {
			setResultData();
		}
	}

	/**
	 * Dates are saved only when set, and dateState is saved too, so Back can still undo a header
	 * jump after recreation.
	 */
	@Override protected void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("lastIdMenu", lastMenuId);
		savedInstanceState.putInt("ResultOk", resultCode);
		if (month != null) {
			month.saveState(savedInstanceState, "Month");
		}
		if (year != null) {
			year.saveState(savedInstanceState, "Year");
		}
		if (months != null) {
			months.saveState(savedInstanceState, "Months");
		}
		if (scheduled != null) {
			scheduled.saveState(savedInstanceState, "Scheduled");
		}
		dateState.saveState(savedInstanceState);
	}
}
