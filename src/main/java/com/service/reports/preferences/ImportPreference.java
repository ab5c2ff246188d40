/*
 * Import settings for two spreadsheet kinds, interested people and reports, built on
 * ImportPreferenceBase. It supplies the item list, the column help shown to the user, and a
 * listener that sends a chosen file and sheet to the matching importer by item id. Each importer
 * opens a writable ReportDataSource, reads the workbook, walks the sheet's rows and inserts each
 * usable row. It counts successes and failures in ProgressImport and closes the source in finally.
 * A separate entry starts an import through an external package after checking that the package is
 * installed.
 */
package com.service.reports.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.service.common.CommonUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.reports.R;
import com.service.reports.ReportDataSource;
import com.service.reports.ReportHelper;

import excel.ExcelWorkbook;
import excel.ExcelWorkbook.ExcelSheet;
import excel.ExcelWorkbook.ExcelSheet.SheetRowCursor;
import files.FileUtils.StoredFile;
import utils.ErrorHandler;
import utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImportPreference extends ImportPreferenceBase {
	/**
	 * Keys given to each ImportItem, one per kind of import.
	 */
	public static final String IMPORT_REPORTS = "IMPORT_REPORTS_SR";
	public static final String IMPORT_INTERESTED = "IMPORT_INTERESTED_SR";
	/**
	 * GetImportListener switches on these ids and getItemsToImport builds items with them, so both
	 * must use the same values.
	 */
	public static final int ItemInterested = 0;
	public static final int ItemReports = 1;

	public ImportPreference(PreferenceActivity activity) {
		super(activity);
	}
	public ImportPreference(PreferenceFragment fragment) {
		super(fragment);
	}
	private void CallingAppImport(){
		// Shows a message if the package is missing; otherwise a non-cancelable dialog shows its
		// version, and OK hands that package to the base callImport.
		if(!CommonUtils.isPackageInstalled(mContext, "com.servico.relatorios"))
			ErrorHandler.showMessage(mContext, R.string.app_needed);
		else
			new AlertDialog.Builder(mActivity)
			.setIcon(CommonUtils.getAppIcon(mContext))
			.setTitle(R.string.yes_no)
			.setView(CommonUtils.buildAppInfoView(mContext
									, CommonUtils.Permission.Relatorios
									, CommonUtils.getAppVersion(mContext, "com.servico.relatorios")
									, StringUtils.createMessageView(mContext, R.string.msg_wait
											, R.string.import_external)))
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					callImport(mActivity, fPreference, "com.servico.relatorios");
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
	@Override
	protected void LoadPreferences(){
		super.LoadPreferences();
		PreferenceScreen prefImportFromSR = (PreferenceScreen) findPreference("prefImportReport");
		prefImportFromSR.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				CallingAppImport();
				return true;
			}
		});
	}
	/**
	 * The column order matches what importInterested reads: first name 0, last name 1, group 2,
	 * the yes/no value 3, three phones 4 to 6, contact 7, email 8, address 9, observations 10.
	 */
	private iStringBuilder GetHowToInterested(){
		return new iStringBuilder(mContext)
			.appendTitle(R.string.list_interested)
			.appendColumn(R.string.first_name)
			.appendColumn(R.string.last_name)
			.appendColumn(R.string.group)
			.appendColumn(R.string.name_my)
			.appendYesNo()
			.appendColumn(R.string.phone).appendInfo(R.string.email_info)
			.appendColumn(R.string.phone_a).appendInfo(R.string.email_info)
			.appendColumn(R.string.phone_b).appendInfo(R.string.email_info)
			.appendColumn(R.string.contact)
			.appendColumn(R.string.email).appendInfo(R.string.email_info)
			.appendColumn(R.string.address)
			.appendColumn(R.string.import_observations);
	}
	/**
	 * The column order matches importReports: name 0, date 1, hours 2, minutes 3, count 4, studies
	 * started 5 and continued 6, remarks 7, publications 8.
	 */
	private iStringBuilder GetHowToReports(){
		return new iStringBuilder(mContext)
			.appendTitle(R.string.report_title)
			.appendColumn(R.string.student_s)
			.appendInfo(R.string.use_relatorios_app)
			.appendInfoLong(R.string.separate_by_comma)
			.appendColumn(R.string.date)
			.appendColumn(R.string.label_hours).appendColumn(R.string.column_minutes)
			.appendColumn(R.string.field_service_count)
			.appendColumn(R.string.bible_studies_start)
			.appendColumn(R.string.bible_studies_continue)
			.appendColumn(R.string.remarks)
			.appendColumn(R.string.watchtower_publications)
			.appendInfoLong(R.string.separate_by_comma)
			.appendColumn(R.string.import_observations);
	}
	@Override
	public List<iStringBuilder> getHowToImport() {
		List<iStringBuilder> stringBuilders = new ArrayList<iStringBuilder>();
		stringBuilders.add(GetHowToInterested());
		stringBuilders.add(GetHowToReports());
		// Added in item id order, interested first, then reports.
		return stringBuilders;
	}
	@Override
	public List<ImportItem> getItemsToImport() {
		List<ImportItem> _itemsToImport = new ArrayList<ImportPreferenceBase.ImportItem>();
		_itemsToImport.add(new ImportItem(ItemInterested, R.string.list_interested, IMPORT_INTERESTED, true));
		_itemsToImport.add(new ImportItem(ItemReports, R.string.report_title, IMPORT_REPORTS));
		return _itemsToImport;
	}
	private static ReportHelper.PublisherFilter GetPublisher(Context context) {
		// The filter is built from the "main" preferences, not the
		// default ones.
		SharedPreferences sharedPreferences = context.getSharedPreferences("main", Context.MODE_PRIVATE);
		return new ReportHelper.PublisherFilter(sharedPreferences);
	}
	@Override
	public OnClickImportListener GetImportListener() {
		return new OnClickImportListener() {
			@Override
			public void onClick(StoredFile file, int item, int sheetIndex, ProgressImport pi) {
				switch (item) {
				case ItemInterested:
					importInterested(mActivity, file, sheetIndex, pi);
					break;
				case ItemReports:
					importReports(mActivity, file, sheetIndex, pi);
					break;
				}
			}
		};
	}
	private static void importInterested(Context context, StoredFile file, int sheetIndex, ProgressImport pi){
		// Only the interested import builds its source with the publisher filter read from the
		// "main" preferences.
		ReportDataSource mDbHelper = new ReportDataSource(context, false, GetPublisher(context));
		try{
			mDbHelper.open();
			ExcelWorkbook workbook = new ExcelWorkbook();
			// If the workbook cannot be read, nothing is imported and no progress steps are
			// reported.
			if (file.readWorkbook(context, workbook)) {
				long idGroup = 0;
				String groupLast = "";							
				ExcelSheet sheet = workbook.getSheet(sheetIndex);
				Iterator<SheetRowCursor> iter = sheet.getRows().iterator();        
				while(iter.hasNext()) {
					SheetRowCursor row=iter.next();
					String fName = row.getString(0, "");
					// A row with an empty first name is skipped but still counts as a step.
					if (!StringUtils.isEmpty(fName)) {
						String phone = getPhoneNumber(row.getString(4, ""));
						String phoneA = getPhoneNumber(row.getString(5, ""));
						String phoneB = getPhoneNumber(row.getString(6, ""));
						String contact = row.getString(7, "");
						// The contact is looked up from the contact column and the three
						// normalized phones, and the photo from the id that lookup finds.
						String idContact = getContactUri(context, contact, phone, phoneA, phoneB);
						String photoUri = getPhotoUri(context, idContact);
						String groupName = row.getString(2, "");
						// The group id is cached while consecutive rows share a name; for example,
						// groups A, A, B cost two lookups. An empty name resets to 0, meaning no
						// group, and a name that looks up as 0 is created.
						if (StringUtils.isEmpty(groupName)){
							idGroup = 0;
							groupLast = "";
						}else if (!groupLast.equals(groupName)){
							idGroup = mDbHelper.getIdByName("interested_groups", groupName);
							if (idGroup == 0)
								idGroup = mDbHelper.createGroup(groupName); 
							groupLast = groupName;
						}
						boolean imported = mDbHelper.insertInterested(fName
								, row.getString(1, "")
								, idContact, photoUri, idGroup
								, row.getInt(3, 0), phone, phoneA, phoneB, contact
								, row.getString(8, ""), row.getString(9, "")
								, row.getString(10, ""));
						// Each successful insert raises Imported by one, and each failure is
						// recorded with its row.
						if (imported) {
							pi.Imported += 1;
						} else {
							pi.addRowFailed(row);
						}								
					}
					pi.Performstep();
				}
			}
		} catch (Exception e) {
			ErrorHandler.showError(e, context);
		}finally{
			mDbHelper.close();
		}
	}
	private static void importReports(Context context, StoredFile file, int sheetIndex, ProgressImport pi){
		ReportDataSource mDbHelper = new ReportDataSource(context, false);
		try{
			mDbHelper.open();
			ExcelWorkbook workbook = new ExcelWorkbook();
			if (file.readWorkbook(context, workbook)) {
				long idPublisher = 0;
				String fullNameLast = "";
				ExcelSheet sheet = workbook.getSheet(sheetIndex);
				Iterator<SheetRowCursor> iter = sheet.getRows().iterator();        
				while(iter.hasNext()) {
					SheetRowCursor row=iter.next();
					CalendarDate selectedDate = getValueDate(context, row, 1);
					// A row whose date column gives an empty date is skipped but still counts as a
					// step.
					if (!selectedDate.isEmpty()){
						int hours = row.getInt(2, 0);
						int min = row.getInt(3, 0);
						int serv = row.getInt(4, 0);
						int rva = row.getInt(5, 0);
						int rc = row.getInt(6, 0);
						String remarks = row.getString(7, "");							
						String fullNameCurrent = row.getString(0, "");
						// Caching works as for groups, but names are trimmed before comparing, so
						// "Ann " after "Ann" reuses the id. An empty name sets the id to 0, which
						// is not -1, so the insert is still tried.
						if (StringUtils.isEmpty(fullNameCurrent)){
							idPublisher = 0;
							fullNameLast = "";
						}else if (!fullNameLast.equals(fullNameCurrent.trim())){
							fullNameLast = fullNameCurrent.trim();
							idPublisher = mDbHelper.findReportGroupId(fullNameLast);
							// Not found is -1 here and triggers creation; if creation also yields
							// -1, the insert is skipped and the row is counted as failed.
							if (idPublisher == -1) 
								idPublisher = mDbHelper.createReportGroup(fullNameLast); 
						}
						boolean imported = false;
						if(idPublisher != -1)
							imported = mDbHelper.insertReport(idPublisher, selectedDate
									, hours, min, serv, rva, rc, remarks, row.getString(8, ""));
						if (imported) {
							pi.Imported += 1;
						} else {
							pi.addRowFailed(row);
						}
					}
					// Every row read, imported or not, advances the progress once.
					pi.Performstep();
				}
			}
		}catch(Exception e){
			ErrorHandler.showError(e, context);
		}finally{
			mDbHelper.close();
		}
	}
} // Fim da Classe
