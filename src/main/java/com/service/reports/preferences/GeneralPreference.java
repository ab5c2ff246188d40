/*
 * Wires the general settings screen: it looks up its preferences once at construction, sets their
 * summaries from stored values, and attaches listeners that save changes and flag them for backup.
 * Static helpers read and write the reminder and legacy flags in the default shared preferences,
 * so other code can query them without a screen. Turning on the projects checkbox is deferred: the
 * change is rejected, a confirm dialog asks for a title, and onOkClicked stores it and checks the
 * box. Results of launched activities and permission requests come back through onActivityResult
 * and onRequestPermissionsResult.
 */
package com.service.reports.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.service.common.CommonUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.SimpleMenuPreference;
import com.service.reports.AlarmReceiver;
import com.service.reports.InterestedListActivity;
import com.service.reports.R;
import com.service.reports.ReportDataSource;
import com.service.reports.ReportHelper;

import files.FileUtils;
import utils.ErrorHandler;

public class GeneralPreference extends PreferenceBase implements CommonUtils.DialogListener {
	private static final String KEY_prefConfRemindReport = "prefConfRemindReport";
	public static final String KEY_prefTPUser = "prefTPUser";

	private static final String KEY_prefLegacy = "prefLegacy";

	/**
	 * Request code for the folder picker; onActivityResult matches it to save the chosen export
	 * folder.
	 */
	private static final int GET_XLS_FOLDER = 10;
	public static final String KEY_prefLDC = "prefLDC";
	public static final String KEY_prefDistance = "prefDistance";
	/**
	 * These ids serve both as popup menu item ids and as the stored int, so choosing item 2 saves
	 * 2, which reloads as the "using km" summary.
	 */
	public static final int DONT_USE_ID = 0;
	public static final int USE_MILES_ID = 1;
	public static final int USE_KM_ID = 2;
	private String prefTitleLDC;
	private CheckBoxPreference prefTheocraticProjects;
	private CheckBoxPreference prefConfRemindReport;
	private SimpleMenuPreference prefDistance;
	private PreferenceScreen prefExportXlsFolder;
	private ReportDataSource mDbHelper;
	
	public GeneralPreference(PreferenceActivity activity) {
		super(activity);
		// LoadPreferences runs right after super, so mContext and findPreference must already work
		// once the base constructor returns.
		LoadPreferences();
	}
	public GeneralPreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}
	public static void DisabledRemindReport(Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// apply makes the value visible to later reads at once while the disk write happens in the
		// background.
		preferences.edit().putBoolean(KEY_prefConfRemindReport, false).apply();
	}
	public static boolean IsLegacyFieldsEnabled(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean(KEY_prefLegacy, false);
	}
	public static boolean IsRemindReportEnabled(Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The reminder defaults to true when never set, unlike the legacy flag, which defaults to
		// false.
		return preferences.getBoolean(KEY_prefConfRemindReport, true);
	}
	private void LoadPreferences() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		CheckBoxPreference prefInitialName = (CheckBoxPreference) findPreference("prefConfLastNameFirst");
		prefInitialName.setOnPreferenceChangeListener(getPrefBackupChangeListener());
		
		prefTheocraticProjects = (CheckBoxPreference) findPreference(KEY_prefLDC);
		// Title shown inside the checked summary, read through ReportHelper from the current
		// preferences.
		prefTitleLDC = ReportHelper.getTheocraticTitle(preferences, mContext);
		setSummaryTheocraticProjects();
		prefTheocraticProjects.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Enabling returns false, so the box stays unchecked until the user confirms a
				// title; onOkClicked then checks it. Disabling goes through and flags the change
				// for backup.
				if (newValue.equals(true)) {
					CommonUtils.showConfirmDialog(prefTitleLDC, R.string.confirm
							, R.string.msg_edit_user, mActivity, DONT_USE_ID, GeneralPreference.this);
					return false;
				}else{
					backupManagerDataChanged();
					return true;
				}
			}
		});
		
		prefDistance = (SimpleMenuPreference) findPreference(KEY_prefDistance);
		// The stored id, or 0 when unset, chooses the first summary.
		setDistanceSummary(preferences.getInt(KEY_prefDistance, DONT_USE_ID));
		prefDistance.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Menu menu = prefDistance.getSimpleMenu();
				// Each choice gets an item id equal to its stored id, so the clicked id can be
				// saved with no mapping.
				menu.add(0, DONT_USE_ID, 0, R.string.miles_or_km);
				menu.add(0, USE_MILES_ID ,0, R.string.using_miles);
				menu.add(0, USE_KM_ID, 0, R.string.using_km);
				prefDistance.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						int id = item.getItemId();
						// The summary and the stored value are both set from the same id.
						setDistanceSummary(id);
						savePrefDistance(id);
						return true;
					}
				});
				prefDistance.showSimpleMenu();
		        return true;
			}
		});
		
		PreferenceScreen prefInterestedGroups = (PreferenceScreen) findPreference("prefConfInterestedGroups");
		prefInterestedGroups.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				OpenListGroupsInterested(mActivity);
		        return true;
			}
		});
		
		prefConfRemindReport = (CheckBoxPreference) findPreference(KEY_prefConfRemindReport);
		prefConfRemindReport.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Turning off cancels the alarm. Turning on proceeds only if alarms can be
				// scheduled; otherwise the box stays off, and onRequestPermissionsResult checks it
				// later on a granted REQUEST_NOTIFY.
				if (newValue.equals(false)){
					AlarmReceiver.cancelReportAlarm(mContext);
					backupManagerDataChanged();
					return true;
				}else if(CommonUtils.canScheduleAlarms(mActivity)){
					scheduleEventsReports();
					backupManagerDataChanged();
					return true;
				}else{
					return false;
				}
			}
		});
		
		prefExportXlsFolder = (PreferenceScreen) findPreference("prefExportXlsFolder");
		SetSummaryExportXlsFolder();
		prefExportXlsFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try{
					// The picker receives the two preference keys that will hold the chosen uri
					// and folder, plus the screen title as its caption; any exception is logged
					// and the click still counts as handled.
					Intent intent = FileUtils.getFolderPickerIntent(mContext
							, "prefExportXlsUri", "prefExportXlsFolder"
							, (String) prefExportXlsFolder.getTitle());
					startActivityForResult(intent, GET_XLS_FOLDER);
				} catch (Exception e) {
					ErrorHandler.logError(e, mActivity);
				}
				return true;
			}
		});
	}

	/**
	 * Clears ReportHelper.groupFilter, then reads the groups through a source opened with true,
	 * which is closed once the dialog is shown. Each callback opens its own source with false and
	 * reopens this dialog in finally. The list is therefore rebuilt after every add, edit, delete
	 * or cancel, whether or not the database call succeeded.
	 */
	public static void OpenListGroupsInterested(final Activity activity){
		ReportHelper.groupFilter = "";
		final ReportDataSource mDbHelper = new ReportDataSource(activity, true);
		try{
			mDbHelper.open();
			CommonUtils.showGroupsDialog(mDbHelper.getGroups(), R.string.list_groups
					, R.string.search, activity, new CommonUtils.GroupListener() {
				@Override
				public long onNewGroup(String value, View view) {
					// Stays -1 if creating the group throws.
					long id_group = -1;
					ReportDataSource mDbHelper = new ReportDataSource(activity, false);
					try{
						mDbHelper.open();
						id_group = ReportHelper.createGroup(value, mDbHelper);
					} catch (Exception e) {
						ErrorHandler.logError(e, activity);
					}finally{
						mDbHelper.close();
						OpenListGroupsInterested(activity);
					}
					return id_group;
				}
				
				@Override
				public boolean onEditGroup(long id, String value, View group) {
					boolean b = false;
					ReportDataSource mDbHelper = new ReportDataSource(activity, false);
					try{
						mDbHelper.open();
						b = mDbHelper.updateGroup(id, value);
					} catch (Exception e) {
						ErrorHandler.logError(e, activity);
					}finally{
						mDbHelper.close();
						OpenListGroupsInterested(activity);
					}
					return b;
				}
				
				@Override
				public boolean onDeleteGroup(long id) {
					ReportDataSource mDbHelper = new ReportDataSource(activity, false);
					try{
						mDbHelper.open();
						// Even when returning from here, finally closes the source and reopens the
						// dialog first; false is reached only after an exception.
						return mDbHelper.deleteGroup(id);
					} catch (Exception e) {
						ErrorHandler.logError(e, activity);
					}finally{
						mDbHelper.close();
						OpenListGroupsInterested(activity);
					}
					return false;
				}
				
				@Override
				public void onSearchClick(long id) {
					Intent intent = new Intent(activity, InterestedListActivity.class);
					// Asks the list for multi-selection under the clicked group id; request code
					// 1015 matches the case handled in onActivityResult.
					intent.putExtra("ForMultiSelection", true);
					intent.putExtra("Interested", true);
					intent.putExtra("Student", true);
					intent.putExtra("IdParent", id);
					activity.startActivityForResult(intent, 1015);
				}
				
				@Override
				public void onCancel() {
					OpenListGroupsInterested(activity);
				}
			});
		} catch (Exception e) {
			ErrorHandler.logError(e, activity);
		}finally{
			mDbHelper.close();
		}
	}
	private void SetSummaryExportXlsFolder() {
        // Shows the path of the folder FileUtils currently has stored.
        prefExportXlsFolder.setSummary(FileUtils.getStoredFolder(mContext).getPath());
    }
	private void saveExportFolder(Intent data){
		// Uses the same two keys the picker was given, then refreshes the summary from the stored
		// folder.
		saveSettingsFolderWrite(data, "prefExportXlsUri", "prefExportXlsFolder");
		SetSummaryExportXlsFolder();
	}
	private void savePrefDistance(int id) {
		saveSettings(KEY_prefDistance, id);
	}
	private void setDistanceSummary(int id){
		// Any id other than the three known ones leaves the summary unchanged.
		switch (id) {
		case USE_MILES_ID:
			prefDistance.setSummary(R.string.using_miles);
			break;
		case USE_KM_ID:
			prefDistance.setSummary(R.string.using_km);
			break;
		case DONT_USE_ID:
			prefDistance.setSummary(R.string.miles_or_km);
			break;
		}
	}
	private void scheduleEventsReports() {
		AlarmReceiver.setReportReminderEnabled(mContext, true);
		CommonUtils.startReminderService(mContext);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not RESULT_OK are ignored for every request code.
		if (resultCode == Activity.RESULT_OK) {
			try {
				switch (requestCode) {
					case GET_XLS_FOLDER:
						saveExportFolder(data);
						break;						
					case 1015:
						ReportHelper.handleContactResult(requestCode, resultCode, data, mActivity);
						break;
				}
			} catch (Exception e) {
				ErrorHandler.logError(e, mActivity);
			}
		}
	}
	@Override
	public void close() {
		dispose();
	}
	@Override
	public void onOkClicked(int id, String resultEditTheocraticProjects) {
		// Called by the confirm dialog with the typed title. It saves the title under
		// KEY_prefTPUser, and setChecked stores the enabled state that the change listener had
		// rejected, without calling that listener again.
		prefTitleLDC = resultEditTheocraticProjects;
		saveSettings(KEY_prefTPUser, prefTitleLDC);
		prefTheocraticProjects.setChecked(true);
		setSummaryTheocraticProjects();
	}
	private void setSummaryTheocraticProjects(){
		// The title appears only in the checked-state summary.
		prefTheocraticProjects.setSummaryOn(mContext.getString(R.string.enabled_confirmed, prefTitleLDC));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Acts only when the helper reports a grant; for REQUEST_NOTIFY it schedules reminders and
		// checks the box, finishing the enable that was rejected earlier.
		if (CommonUtils.handlePermissionResult(mActivity, requestCode, grantResults)) {
			switch(requestCode) {
			case CommonUtils.REQUEST_NOTIFY:
				scheduleEventsReports();
				prefConfRemindReport.setChecked(true);
			}
		}
	}
} // end GeneralPreference Class
