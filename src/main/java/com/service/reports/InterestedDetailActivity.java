/*
 * Shows one interested contact in a pager with up to three page kinds: basic information, a list
 * of contact records (return visits) and an edit view of one return visit. The activity starts on
 * the edit page when launched with a non-zero "idReturnVisit", and otherwise on the information
 * page; the records list is always the second tab. Menu, floating button and context-menu actions
 * go to the page at the adapter's current position, and they launch save or edit screens whose
 * results come back through onActivityResult under request codes 0 to 4. Each change that succeeds
 * sets RESULT_OK, and setResultData stores the contact's current id, name and favorite flag as the
 * result data.
 */
package com.service.reports;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonUtils;
import com.service.common.security.SecureActivity;
import com.service.common.widgets.ButtonContact;
import app.reports.ui.InterestedDetailFragment;
import fragments.InterestedEditFragment;
import utils.ErrorHandler;
import utils.StringUtils;
import lists.BaseListFragment;
import files.FileUtils.ExportSettings;
import l3.BasePagerAdapter;
import androidx.core.view.MenuItemCompat;

public class InterestedDetailActivity extends SecureActivity implements BaseListFragment.ItemListener {

	/**
	 * Creates and keeps the three page fragments and lets the activity reach them; position 0 is
	 * the information page, 1 the records list and 2 the return-visit edit page.
	 */
	public static class InterestedDetailPagerAdapter extends BasePagerAdapter
	{
		//used to dynamically bind the fragments with all necessary data		
		private ReportHelper.PublisherFilter params;
		/**
		 * Public so onCreate can copy the activity's ids here before any page is built; the
		 * argument builders read them when a fragment is created.
		 */
		public long returnVisitId, interestedId;		
		/**
		 * The page references stay null until createFragment or restoreFragment sets them, so the
		 * refresh methods below check for null first.
		 */
		private InterestedDetailFragment infoPage = null;	
		private GroupsFragment returnVisitPage = null;
		private InterestedEditFragment editPage = null;			
		
		public InterestedDetailPagerAdapter(AppCompatActivity activity, ViewPager pager, ReportHelper.PublisherFilter _params, Bundle restoreState) {
			super(activity, pager);
			restoreState(restoreState);
			params = _params;
		}

		@Override
		public Fragment createFragment(int position) {	
			Fragment fragment;
			
			// The position values match the second argument passed to addTab in onCreate; any
			// other value yields an empty Fragment.
			switch(position) {
			case 0:			
				infoPage = new InterestedDetailFragment();
				infoPage.setArguments(bundle);								
				fragment = infoPage;
				break;
			case 1:				
				returnVisitPage = new GroupsFragment();
				// The records list gets the publisher filter plus the contact id, so it lists only
				// this contact's records.
				returnVisitPage.init(params, buildRecordArgs());
				fragment = returnVisitPage;
				break;			
			case 2:		
				editPage = new InterestedEditFragment();
				editPage.setArguments(buildEditArgs());			
				fragment = editPage;
				break;
			default:
				fragment = new Fragment();
				break;
			}
					
			return fragment;
		}
		
		/**
		 * The edit page gets the publisher filter and the id of the return visit this screen was
		 * opened on, stored under "_id".
		 */
		private Bundle buildEditArgs() {
			Bundle bundle = new Bundle();
			params.addToBundle(bundle);
			bundle.putLong("_id", returnVisitId);
			return bundle;
		}

		protected Bundle buildRecordArgs() {
			Bundle bundle = new Bundle();
			bundle.putLong("idInterested", interestedId);	
			return bundle;
		}
				
		/**
		 * Re-binds the cached pages when fragments are restored instead of being created by
		 * createFragment.
		 */
		@Override
		public void restoreFragment(Fragment fragment, int index)
		{
			switch(index)
			{
			case 0:	
				infoPage = (InterestedDetailFragment)fragment;
				break;
			case 1:
				returnVisitPage = (GroupsFragment)fragment;
				break;			
			case 2:	
				editPage = (InterestedEditFragment)fragment;
				break;
			}
		}	
		
		
		/**
		 * Routes share, export or send to whichever page is showing; the list page exports, while
		 * the other two pages show their own actions.
		 */
		public void sendActionToPage(ExportSettings action, String name) {
			int item = getCurrentPosition();
			switch(item) {
			case 0:
				infoPage.showActions(action, name);
				break;
			case 1:
				returnVisitPage.export(action, name);
				break;
			case 2:
				editPage.showActions(action, name);
			}
		}
		
		public void refreshInfoPage(long id) {
			if(infoPage != null) {
				infoPage.refresh(id);
			}
		}
		
		public void refreshEditPage(long id) {
			if(editPage != null) {
				editPage.refresh(id);
			}
		}
		
		public void refreshReturnVisits(){
			if(returnVisitPage != null) {
				returnVisitPage.refresh();
			}
		}
		
		/**
		 * Returns 0 while the records page has not been created, so callers get no record for the
		 * clicked view.
		 */
		public long getItemIdForView(View v) {
			return returnVisitPage == null? 0 : returnVisitPage.getIdForView(v);
		}
	}
	
	/**
	 * Both flags are copied into the result extras only when true, so the caller knows whether to
	 * reload its lists or action bar.
	 */
	private boolean returnVisitRefresh = false;
	private boolean actionBarRefresh = false;
	/**
	 * Stays RESULT_CANCELED until some change succeeds, and is saved across recreation under
	 * "ResultOk".
	 */
	private int resultCode = RESULT_CANCELED;
	private MenuItem addItem = null;
	private MenuItem deleteItem = null;
	private MenuItem exportItem = null;
	private MenuItem sendItem = null;
	private MenuItem supervisorItem;
	/**
	 * Holds the return-visit record that the last popup, context menu or list click targeted; the
	 * context item handlers act on it.
	 */
	private Bundle contextBundle;
	private MenuItem favoriteItem;
	private MenuItem serviceItem;
	
	private InterestedDetailPagerAdapter pagerAdapter;
	//activity intent parameters
	private ReportHelper.PublisherFilter launchParams;
	private boolean  recordService;
	/**
	 * Opened lazily by getDatabase and closed in onDestroy.
	 */
	private ReportDataSource database;
	private ActionBar actionBar;
	private String title;

	//current interested data
	private long interestedId;
	private long returnVisitId;
	private long serviceId;
	private String fullName;
	private boolean favorite;
	private int student;
	private FloatingActionButton fab;
	
	/**
	 * Opens a separate data source just for this delete and closes it in finally, so the shared
	 * lazy database is not involved; any exception is reported and treated as a failed delete.
	 */
	private boolean deleteInterested() {
		ReportDataSource data = new ReportDataSource(this,false);
        try
        {
        	data.open();            
        	return data.deleteInterested(interestedId);
        }
        catch(Exception x) {
        	ErrorHandler.handleException(x, this);     
        	return false;
        }
        finally{
        	data.close();
        }
	}
	
	/**
	 * Uses the shared database; the record id comes from the bundle's "_id".
	 */
	private boolean deleteReturnVisit(Bundle bundle) {        	
		try {           
			return getDatabase().deleteReturnVisit(bundle.getLong("_id"));        	
		}
		catch(Exception x) {		
			ErrorHandler.handleException(x, this);
			return false;
		}
	}
		
	private void confirmDelete() {
		// Only a successful delete marks the result OK and closes the screen; a failed delete
		// leaves the user where they were.
		CommonUtils.showConfirmDialog(this, fullName, StringUtils.buildMessage(this, R.string.ingerested_based_confirmation, R.string.ingerested_based_service_reports, R.string.ingerested_based_contact_record, R.string.activity_interested_detail_title), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				if(deleteInterested()) 
				{
					finishWithResult();
					finish();					
				}
			}
		});
	}
	
	/**
	 * Delete acts on the contact from the information page and on the current return visit from
	 * the edit page; the records list page does nothing here.
	 */
	private void onDeleteSelected() {
		int item = pagerAdapter.getCurrentPosition();
		switch(item) {
			case 0:
				confirmDelete();
				break;
			case 2:
				final Bundle bundle = loadReturnVisitBundle();
				confirmDeleteReturnVisit(bundle);
				break;
		}
	}
	
	private void confirmDeleteReturnVisit(final Bundle bundle) {
		CommonUtils.showDialog(this, ReportHelper.getVisitTitle(bundle, this, false), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				if(deleteReturnVisit(bundle)){
					finishWithResult();
					// Deleting a record other than the one this screen edits only refreshes the
					// list; deleting the edited one closes the screen.
					boolean isdifferent = (bundle.getLong("_id") != returnVisitId);
					if(isdifferent) {
						//refresh the return visit less the one we just deleted
						pagerAdapter.refreshReturnVisits();
					}else {
						//we deleted the record we were working on, so no reason to stay
						finish();
					}
				}					
			}			
		});
	}
	
	/**
	 * Run by the floating button while the add item is visible. From the information page it opens
	 * the contact's save screen under request code 0, which onActivityResult treats as an edit;
	 * from the edit page it edits the current return visit.
	 */
	private void onAddSelected() {
		int item = pagerAdapter.getCurrentPosition();
		switch(item) {
			case 0:
				final Bundle bundle = loadInterestedBundle();
				if(bundle != null) {
					Intent intent = new Intent(this, InterestedDetailSave.class);
					// The publisher filter goes into the intent before the contact's extras are
					// added.
					this.launchParams.putInto(intent);					
					intent.putExtras(bundle);
					startActivityForResult(intent, 0);
				}
				break;
			case 2:
				startDetailEdit(loadReturnVisitBundle());
				break;
		}
	}
	
	private void startDetailEdit(final Bundle bundle) {				
		// Request code 2 marks the result as a return-visit refresh in onActivityResult.
		ReportHelper.editReturnVisit(launchParams, this, bundle, 2, recordService);
	}
	
	private void shareOrExport(ExportSettings action) {
		pagerAdapter.sendActionToPage(action, fullName);
	}
	
	/**
	 * The caller flips favorite before this call, so the value written is the new state; true is
	 * stored as 1 through CommonUtils.toInt.
	 */
	private void toggleFavorite() {
		ReportDataSource data = getDatabase();		
		if(data.setFavorite(interestedId, CommonUtils.toInt(favorite))) {
			finishWithResult();
		}		
	}
		
	/**
	 * A null bundle leaves the fields unchanged and only redraws the star icon; "Favorite" equal
	 * to 1 means favorite.
	 */
	private void restoreState(Bundle bundle) {
		if(bundle != null){
			interestedId = bundle.getLong("_id");
			fullName = bundle.getString("FullName");
			favorite = bundle.getInt("Favorite") == 1;
		}	
		updateFavoriteIcon();
	}
	
	/**
	 * Missing keys become 0, which means the screen is not tied to a return visit or a service.
	 */
	private void restoreIds(Bundle bundle) {
		this.returnVisitId = bundle.getLong("idReturnVisit", 0);
		this.serviceId = bundle.getLong("idService", 0);
	}
	
	private void addContextMenuItems(Menu menu) {
		String thisRecord = getString(R.string.activity_interested_detail_edit_title);
		String text = getString(R.string.activity_interested_detail_context_edit_action_edit, thisRecord);
		// Item ids 11, 12 and 14 are handled in onContextItemSelected; the edit label is cut to 22
		// characters for the popup.
		menu.add(Menu.NONE, 11, Menu.NONE, StringUtils.ellipsize(text, 22));
		long serviceId = contextBundle.getLong("idService");
		// A record tied to a service gets an "open service reports" item in place of delete.
		if(serviceId == 0)
		{
			menu.add(Menu.NONE, 12, Menu.NONE, getString(R.string.activity_interested_detail_context_edit_action_delete, thisRecord));
		}
		else
		{
			String service = getString(R.string.menu_service_reports);
			menu.add(Menu.NONE, 14, Menu.NONE, getString(R.string.activity_interested_detail_context_edit_action_open, service));			
		}
	}
 	
	//Returns a bundle containing the interested contact's data
	private Bundle loadInterestedBundle() {		
		return ReportHelper.getInterestedBundle(interestedId, this);		
	}
	
	private Bundle loadReturnVisitBundle(){		
	    return ReportHelper.getReturnVisitBundle(returnVisitId, this);
	}
	
	/**
	 * Opens a data source just for this lookup and closes it even when the lookup throws.
	 */
	public static Bitmap loadContactPhoto(long contactId, Activity context) {
		Bitmap result = null;
		ReportDataSource data = new ReportDataSource(context, true);
		try {
			data.open();
			result = loadPhotoWithDatabase(contactId, data, context);
		}finally {
			data.close();
		}
		
		return result;
	}
	
	public static Bitmap loadPhotoWithDatabase(long contactId, ReportDataSource data, Activity context) {
		Bitmap result = null;
		// Without the READ_CONTACTS permission the photo is not read, and null is returned.
		if(CommonUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
			String uri = data.getContactPhoto(contactId);
			result = ButtonContact.loadThumbnail(context, uri);	
		}
		return result;
	}
	/**
	 * The first call creates the data source with the launch filter and opens it; later calls
	 * reuse the same one.
	 */
	private ReportDataSource getDatabase() {
		if(database == null)	{
			database = new ReportDataSource(this, false, this.launchParams);
			database.open();
		}
		return database;
	}

	//opens any return visit / service report on the detail view screen
	private void openService(long serviceId) {
		//load the entry and launch the detail view screen
		Bundle bundle = ReportHelper.getService(serviceId, this);
		// A null bundle means the service could not be loaded, so an error message is shown in
		// place of the screen.
		if(bundle == null) {
			ErrorHandler.showMessage(this, R.string.error_openservice);
		}else {
			ReportHelper.PublisherFilter params = launchParams;
			long publisherId = bundle.getLong("idPublisher");		
			// When the service belongs to another publisher, a filter for that publisher is built
			// from the current one, so the report opens under its owner.
			boolean isdifferent = (publisherId != launchParams.getId());					

			if(isdifferent){
				params = new ReportHelper.PublisherFilter(this, publisherId, this.launchParams);				
			}
			
			ReportHelper.openService(params, this, bundle, 4);
		}
	}
		
	private void updateFavoriteIcon() {
		if(favoriteItem != null){
			//refresh the menu item's star icon
			favoriteItem.setIcon(favorite ? R.drawable.ic_star_white_36px : R.drawable.ic_star_border_white_36px);
		}
	}

	/**
	 * Runs on every page change and after the menu is built; before onCreateOptionsMenu the items
	 * are null, so it returns early.
	 */
	private void updateMenuForMode(int mode) {		
		if(addItem == null)
			return; //not ready yet		
		
		boolean isInfo = (mode == 0);
		boolean isList = (mode == 1);
		boolean isEdit = (mode == 2);
		if(isInfo){
			//basic information page selected
			updateMenuTitles(this.title, false);
			serviceItem.setVisible(false);			
			supervisorItem.setVisible(false);
			favoriteItem.setVisible(true);
		}
		if(isList) {
			//return visit mode selected
			setTitleFromResource(R.string.activity_interested_detail_edit_title, true); 
			exportItem.setVisible(true);
			serviceItem.setVisible(false);
			supervisorItem.setVisible(false);	
			favoriteItem.setVisible(false);	
		}
		if(isEdit) {
			//edit mode selected
			setTitleFromResource(R.string.activity_interested_detail_edit_title, false);						
			favoriteItem.setVisible(false);					
			supervisorItem.setVisible(true);	
			// Example: an edit page opened with "idService" 5 disables delete and shows the
			// service item, unless the screen was launched with RecordService true.
			if(this.serviceId == 0){
				deleteItem.setEnabled(true); //no service, make delete usable
				serviceItem.setVisible(false);
			}else {
				deleteItem.setEnabled(false); //record belongs to a service
				serviceItem.setVisible(!recordService);
			}
		}
	}
	
	/**
	 * Called from onCreate as well, so a result with the contact's current data exists even when
	 * nothing changes; the result code is whatever resultCode holds at the time.
	 */
	private void setResultData(){
		Intent intent = new Intent();	
		intent.putExtra("_id", interestedId);
		intent.putExtra("FullName", fullName);
		intent.putExtra("Favorite", CommonUtils.toInt(favorite));
		if(returnVisitRefresh)
		{
			intent.putExtra("ReturnVisitRefresh", returnVisitRefresh);		
		}
		if(actionBarRefresh)
		{
			intent.putExtra("ActionBarRefresh", actionBarRefresh);
		}
		// The return-visit id is included only when this screen is tied to one.
		if(returnVisitId != 0)
		{
			intent.putExtra("idReturnVisit", returnVisitId);
		}
		setResult(this.resultCode, intent);
	}
		
	/**
	 * Every successful change goes through here, which switches to RESULT_OK and rewrites the
	 * result data.
	 */
	private void finishWithResult()
	{
		resultCode = Activity.RESULT_OK;
		setResultData();
	}
	
	private void setTitleFromResource(final int textId, boolean visible){
		String displayString = getString(textId);
		updateMenuTitles(displayString, visible);
    }
	
	/**
	 * Shared by all modes; the visible flag toggles the add/delete/send items against the export
	 * item and chooses the button icon.
	 */
	private void updateMenuTitles(String displayString, boolean visible) {
		addItem.setTitle(getResources().getString(R.string.activity_interested_add_item, displayString));		
		deleteItem.setTitle(getResources().getString(R.string.activity_interested_detail_context_edit_action_delete, displayString));		
		deleteItem.setVisible(!visible);
		addItem.setVisible(!visible);
		exportItem.setVisible(visible);
		sendItem.setVisible(!visible);
		fab.setIcon(visible ? R.drawable.com_ic_plus_white_24dp : R.drawable.com_ic_pencil_white_24dp);
	}
	
	private void openAddReturnVisit() {
		int item = pagerAdapter.getCurrentPosition();
		switch(item) {
			// Request code 1 marks a new contact; it carries the current contact's "Student" and
			// "idGroup" values.
			case 0: //interested
				Bundle saved = loadInterestedBundle();
				Intent intent = new Intent(this, InterestedDetailSave.class);				
				launchParams.putInto(intent);
				intent.putExtra("Student", saved.getInt("Student"));
				intent.putExtra("idGroup", saved.getLong("idGroup"));
				startActivityForResult(intent, 1);
				break;
			case 1: //return visit
			case 2: //return visit edit
				// From both the records list and the edit page, a new return visit is created for
				// this contact under request code 3.
				intent = new Intent(this, ReturnVisitDetailSave.class);				
				launchParams.putInto(intent);
				intent.putExtra("idInterested", interestedId);	
				intent.putExtra("FullName", fullName);
				startActivityForResult(intent, 3);
				break;
		}
	}
	
	/**
	 * Finds the record behind the clicked view, loads its bundle and shows the same items as the
	 * context menu; popup clicks go to onContextItemSelected so both menus share one handler.
	 */
	public void EditClickHandler(View sender) {		
		long recordId = pagerAdapter.getItemIdForView(sender);
		contextBundle = ReportHelper.getReturnVisitBundle(recordId, this);
		if(contextBundle == null) {
			return;
		}
		
		PopupMenu popup = new PopupMenu(this, sender);						
        addContextMenuItems(popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
            	return onContextItemSelected(item);
            }
        });
		popup.show();
	}
	
	public void HeaderClickHandler(View sender) {
	}

	@Override
	public void onCursorItemClick(Cursor cursor, View view, int position,
			boolean isEdit) {				
		// The clicked cursor row becomes the context bundle, then opens in the return-visit
		// editor.
		final Bundle bundle = CommonUtils.cursorToBundle(cursor);
		contextBundle = bundle;
		startDetailEdit(bundle);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {		
		// No menu items are added when the menu info does not resolve to a record.
		contextBundle = ReportHelper.getVisitArgsFromMenuInfo(menuInfo, this);
		if(contextBundle == null) {
			return;
		}		
		menu.setHeaderTitle(ReportHelper.getVisitTitle(contextBundle, this, false));
		addContextMenuItems(menu);		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		Bundle result = null;
		super.onActivityResult(requestCode, resultCode, data);
		if(data != null){
			result = data.getExtras();
			// The action-bar refresh is passed on even when the child was cancelled, so the result
			// data is rewritten before the result-code check.
			if(result != null && result.getBoolean("ActionBarRefresh", false)){
				actionBarRefresh = true;
				//no matter what happens below, the list needs refreshed
				setResultData();
			}
		}
		// Any result other than OK leaves this screen's state as it is.
		if(resultCode != RESULT_OK) 
			return;

		switch(requestCode)
		{
		// Request 0: the contact was edited; its new values come from the returned extras.
		case 0:
			//interested refreshed
			restoreState(result);
			updateFavoriteIcon();
			actionBar.setSubtitle(fullName);
			pagerAdapter.refreshInfoPage(interestedId);
			break;
		case 1:
			//a new interested was saved
			restoreState(result);
			// Request 1: the new contact's id and name are now in the fields, so it is shared and
			// this screen closes with RESULT_OK.
			ReportHelper.shareInterested(launchParams, this, interestedId, fullName, student, CommonUtils.toInt(favorite), 0);
			finishWithResult();
			finish();
			return;
		case 3:
			// Request 3: only a screen tied to a return visit moves to the newly saved record,
			// which has no service; with returnVisitId 0 it stays 0 and only the lists refresh.
			if(returnVisitId != 0) {
				returnVisitId = result.getLong("_id");
				serviceId = 0; //no longer connected to a service
			}
			//no break
		case 2:
		case 4:
			//return visit refreshed
			returnVisitRefresh = true;			
			pagerAdapter.refreshEditPage(returnVisitId);
			pagerAdapter.refreshReturnVisits();						
			// The contact is reloaded from the database because a return-visit change can alter
			// the contact's name or favorite flag shown in the subtitle.
			restoreState(ReportHelper.getInterestedBundle(interestedId, this));
			actionBar.setSubtitle(fullName); 
			break;
		// Unknown request codes return before finishWithResult, so the result code is not changed.
		default:
			return;
		}
		finishWithResult();
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {		
		// The ids match those added by addContextMenuItems; id 14 here opens the record's own
		// service, while the options-menu id 14 opens this screen's serviceId.
		switch(item.getItemId()) {
			case 11:
				startDetailEdit(contextBundle);
				return true;
			case 12:				
				confirmDeleteReturnVisit(contextBundle);
				return true;
			case 14:				
				openService(contextBundle.getLong("idService")); 				
				return true;	
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Launch extras are read before super.onCreate and are needed below even when saved state
		// exists.
		Bundle bundle = getIntent().getExtras();
		launchParams = new ReportHelper.PublisherFilter(bundle);
		recordService = bundle.getBoolean("RecordService", false);
		student = bundle.getInt("Student");
		          
		super.onCreate(savedInstanceState);

		// Saved state takes priority over the launch extras for ids, flags, name and result code.
		if(savedInstanceState != null){
			returnVisitRefresh = savedInstanceState.getBoolean("ReturnVisitRefresh");
			actionBarRefresh = savedInstanceState.getBoolean("ActionBarRefresh", false);
			resultCode = savedInstanceState.getInt("ResultOk");
			restoreState(savedInstanceState);
			restoreIds(savedInstanceState);
		}else{	
			restoreState(bundle);
			restoreIds(bundle);
		}        
		
		if(returnVisitId != 0) {
			// The theme has to be set before setupToolbar inflates the layout, or it would not
			// apply to the views.
			setTheme(R.style.loc_ThemeReturnVisit_WithoutActionbar);
		}
		CommonUtils.setupToolbar(this, R.layout.com_activity_toolbar_viewpager_fab, R.string.interested_detail_title, true);		       
	    
	    this.actionBar = getSupportActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setDisplayShowHomeEnabled(true);
	    // Zero in the launch extra "Student" selects the interested title; any other value selects
	    // the publisher title.
	    boolean interested = bundle.getInt("Student") == 0;
	    title = interested ? getString(R.string.interested_detail_title) : getString(R.string.activity_interested_common_publisher);
	    actionBar.setTitle(title);
	    actionBar.setSubtitle(this.fullName);
	    
	    fab = (FloatingActionButton)findViewById(R.id.fab);
	    fab.setOnClickListener(new View.OnClickListener() {	        
	    	@Override
	    	public void onClick(View view) {
	    		if(addItem.isVisible()){
	    			onAddSelected();
	    		}else {
	    			openAddReturnVisit();
	    		}
	    	}
	    });
	    
	    final ViewPager viewPager = (ViewPager)findViewById(R.id.container);	    
	    // The launch extras are passed to the adapter's base class for its own state.
	    pagerAdapter = new InterestedDetailPagerAdapter(this, viewPager, this.launchParams, bundle);
	    // buildEditArgs and buildRecordArgs read these fields, so they must be set before any page
	    // fragment is created through createFragment.
	    pagerAdapter.returnVisitId = this.returnVisitId;
	    pagerAdapter.interestedId = this.interestedId;	
	    int page = R.string.activity_interested_detail_edit_title;
		// Starting on a return visit shows the edit page first; otherwise the information page
		// comes first. The records list is always the second tab.
		if(this.returnVisitId != 0) {			
			pagerAdapter.addTab(page, 2);
		}else {
			pagerAdapter.addTab(R.string.activity_interested_detail_basic_information, 0);
		}
		
	    pagerAdapter.addTab(R.string.interested_based_contact_records, 1);
	    pagerAdapter.showPage(0);
	       
	    // Sets a cancelled result with the current contact data at once, in case the user leaves
	    // without any change.
	    setResultData();
	    
	    pagerAdapter.addPageChangeListener(new BasePagerAdapter.PageChangeListener(){
			@Override
			public void onPageChanged(int index, int page, boolean isDrag, boolean isTransition) {
				
				// The page value is the position value that createFragment switches on, and
				// updateMenuForMode uses the same values as its modes.
				updateMenuForMode(page);				
			}	    	
	    });

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    //this must be called before we start adding new menu items below!
		getMenuInflater().inflate(R.menu.com_activity_detail, menu);
		// These lookups only work after the inflate above.
		addItem = menu.findItem(R.id.com_menu_add);
		deleteItem = menu.findItem(R.id.com_menu_delete);		
		exportItem = menu.findItem(R.id.com_menu_export); 
		sendItem = menu.findItem(R.id.com_menu_send);
		
    	supervisorItem = menu.add(Menu.NONE, 15, Menu.NONE, R.string.interested_detail_title);    	
    	supervisorItem.setIcon(R.drawable.ic_account_supervisor_white_36px);
    	MenuItemCompat.setShowAsAction(supervisorItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	
    	String itemText = this.getString(R.string.activity_interested_detail_context_edit_action_open, this.getString(R.string.menu_service_reports));
	    // The service item's order is one more than delete's, so it sits right after delete.
	    serviceItem = menu.add(Menu.NONE, 14, deleteItem.getOrder() + 1, itemText);
    	MenuItemCompat.setShowAsAction(serviceItem, MenuItem.SHOW_AS_ACTION_NEVER);
    	
    	favoriteItem = menu.add(Menu.NONE, 2, Menu.NONE , R.string.favorites_text);    	
      	MenuItemCompat.setShowAsAction(favoriteItem, MenuItem.SHOW_AS_ACTION_ALWAYS);    	
    	    
    	updateFavoriteIcon();
    	// The first page change can happen before the menu exists, so the mode is applied again
    	// once the items are available.
    	updateMenuForMode(pagerAdapter.getCurrentPosition());
	    return true;		
	}
	
	@Override
	public void onDestroy() {
		//cleanup
		if(database != null) {
			database.close();
			database = null;
		}
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The base activity gets the first chance to handle the item.
		if (super.onOptionsItemSelected(item))
		{
			return true;
		}
		
        // Handle action buttons
        switch(item.getItemId()) 
        {
			case android.R.id.home:
				finish();				
				return true;
			case R.id.com_menu_add:
				openAddReturnVisit();
				return true;
			case R.id.com_menu_share:
				shareOrExport(ExportSettings.Share);				
				return true;
			case R.id.com_menu_export:
				shareOrExport(ExportSettings.Export);
				return true;
			case R.id.com_menu_send:
				shareOrExport(ExportSettings.Send);
				return true;
			case R.id.com_menu_delete:
				onDeleteSelected();
				return true;
			case 14:
				openService(this.serviceId);				
				return true;
			case 2:
				// The flag is flipped and the icon redrawn before toggleFavorite writes the new
				// value.
				favorite = !favorite;
				updateFavoriteIcon();
				toggleFavorite();
				return true;	
			case 15:				
				// Id 15 is the supervisor item added in onCreateOptionsMenu.
				ReportHelper.shareInterested(launchParams, this, interestedId, fullName, student, CommonUtils.toInt(favorite), 0);
				return true;
        }
	    return false;	
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// These keys match the ones onCreate, restoreState and restoreIds read back.
		outState.putInt("ResultOk", this.resultCode);
		outState.putBoolean("ReturnVisitRefresh", returnVisitRefresh);
		outState.putBoolean("ActionBarRefresh", actionBarRefresh);
		outState.putLong("_id", interestedId);
		outState.putString("FullName", fullName);
		outState.putInt("Favorite", CommonUtils.toInt(favorite));
		outState.putLong("idReturnVisit", returnVisitId);
		outState.putLong("idService", serviceId);
	}
	
	
}
