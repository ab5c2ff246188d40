/*
 * Manages a reports settings screen whose values live in the default shared preferences: email,
 * SMS and WhatsApp recipients, greeting and closing texts, and a chosen S-4 spreadsheet file.
 * Static getters let other code read these values without a screen instance. The constructors wire
 * each preference to a dialog or document picker. Checking a box first asks for a value and
 * returns false, so the box is ticked only when a Save method stores one. Contact picks and the
 * picked S-4 document come back through onActivityResult by request code. The last contact Uri is
 * kept in a field that survives instance-state saving.
 */
package com.service.reports.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DialogListener;
import com.service.common.preferences.PreferenceBase;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.reports.R;

import utils.ErrorHandler;
import utils.StringUtils;

import files.FileUtils;
import files.FileUtils.StoredFile;

import excel.ExcelWorkbook;
import excel.ExcelWorkbook.ExcelSheet;

import phone.CountryCodeProvider;

import documents.ActivityResultFileSaver;

public class ReportsPreference extends PreferenceBase {
	//Constants
	private static final int GET_S4_FILE = 34;
	public static final String KeyEmail = "prefReportsEmail";
	public static final String KeyEmailCheck = "prefReportsSendEmail";
	public static final String KeyMessageBegin = "prefReportsMessageBegin";
	public static final String KeyMessageEnd = "prefReportsMessageEnd";
	public static final String KeySMS = "prefReportsSMS";
	public static final String KeySMSCheck = "prefReportsSendSMS";
	public static final String KeyTextCheck = "prefReportsSendText";
	public static final String KeyWhatsApp = "prefReportsWhatsApp";
	public static final String KeyWhatsAppCheck = "prefReportsSendWhatsApp";
	/**
	 * Passed as the action ids of the greeting and closing text dialogs.
	 */
	public static final int KEY_MESSAGEBEGIN = 2;
	public static final int KEY_MESSAGEEND = 3;
	public static final String KEY_prefReportS4 = "prefReportS4";
	public static final String KEY_prefReportS4File = "prefReportS4File";
	public static final String KEY_prefReportS4Uri = "prefReportS4Uri";
	public static final String KEY_prefReportS4Xls = "prefReportS4Xls";
	public static final String Key_Data = "data";
	/**
	 * Passed to showWhatsAppDialog as its request code.
	 */
	public static final int requestCodeWhatsapp = 1;
	//Forms Controls
	private PreferenceScreen prefReportsMessageBegin;
	private PreferenceScreen prefReportsMessageEnd;
	private CheckBoxPreference prefReportsSendEmail;
	private CheckBoxPreference prefReportsSendSMS;
	private CheckBoxPreference prefReportsSendWhatsApp;
	private CheckBoxPreference prefConfS4;
	//Variables
	private EditTextAutoComplete editText;
	/**
	 * Uri of the last picked contact; the no-argument Save methods read it, so it must be set
	 * before they run, including after a permission prompt or recreation.
	 */
	private Uri data;
	
	/**
	 * Both constructors end by wiring every preference through LoadPreferences.
	 */
	public ReportsPreference(PreferenceActivity prefActivity) {
		super(prefActivity);
		
		LoadPreferences();
	}
	
	public ReportsPreference(PreferenceFragment prefFragment) {
		super(prefFragment);
		
		LoadPreferences();
	}
	
	//Static methods to get the current saved defaults
	public static String GetDefaultSendEmail(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				KeyEmail, "");
	}
	
	public static String GetDefaultSendSMS(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				KeySMS, "");
	}
	
	public static String GetDefaultSendWhatsApp(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				KeyWhatsApp, "");
	}
	
	/**
	 * Chooses the template name (S4_23.xlsx when PrintS4DSC is true, else S4.xlsx) and returns it
	 * if it already exists. Otherwise it copies the S4.xlsx asset under that name and writes
	 * localized labels into sheet 1. Both variants start from the same asset and differ only in
	 * the labels and column widths written.
	 */
	public static StoredFile GetFileS4Excel(Activity activity, int flags, boolean PrintS4DSC) {
		String fileName;
		
		if (PrintS4DSC) {
			fileName = "S4_23.xlsx";
		} else {
			fileName = "S4.xlsx";
		}
		StoredFile fileTemplate = GetFileS4Excel(activity, fileName);
		if (!fileTemplate.exists(activity)) {
			// Copying happens only when the file is missing, so later calls reuse the already
			// labelled copy. A null Uri returns the original, still missing StoredFile.
			Uri uri = FileUtils.copyAssetFile(activity, GetFolderAsset(activity), "S4.xlsx", fileName, flags);
			if (uri != null) {
				try {
					ExcelWorkbook listWorkbook = new ExcelWorkbook();
					if (listWorkbook.open(activity, uri)) {
						// Every label goes to index 0 in the first position, and the second index
						// selects the cell. For example, the DSC variant puts Study at 5, Prepared
						// at 6, Name (Male) at 7 and the form tag at 13.
						ExcelSheet sheet = listWorkbook.getSheet(1);
						sheet.setValue(0, 0, activity.getString(R.string.ludf_CIY).toUpperCase());
						sheet.setValue(0, 2, StringUtils.getLabel(activity, R.string.label_organization));
						sheet.setValue(0, 3, StringUtils.getLabel(activity, R.string.date));
						if (PrintS4DSC) {
							sheet.setValue(0, 5, activity.getString(R.string.lbl_Study));
							sheet.setValue(0, 6, activity.getString(R.string.lbl_Prepared));
							sheet.setValue(0, 7, activity.getString(R.string.lbl_Name) + " (" + activity.getString(R.string.lbl_Male) + ")");
							// Columns 9 and 10 are narrowed to width 1 only in the DSC variant.
							sheet.getColumn(9).width = 1;
							sheet.getColumn(10).width = 1;
							sheet.setValue(0, 13, "S-4 11/23");
						} else {
							sheet.setValue(0, 5, activity.getString(R.string.lbl_Contacted));
							sheet.setValue(0, 6, activity.getString(R.string.lbl_Studies));
							sheet.setValue(0, 7, activity.getString(R.string.lbl_Name));
							sheet.setValue(0, 8, activity.getString(R.string.lblPlacements));
							sheet.setValue(0, 9, activity.getString(R.string.lbl_Prepared));
						}
						sheet.setValue(0, 11, StringUtils.getLabel(activity, R.string.notes));
						listWorkbook.save(activity, uri);
						// The returned file is swapped for the copied Uri only after open and save
						// both succeed.
						fileTemplate = new StoredFile(uri);
					}
				} catch (Error e) {
					ErrorHandler.handleException(e, activity);
				} catch (Exception e) {
					ErrorHandler.handleException(e, activity);
				}
			}
		}
		return fileTemplate;
	}
	
	/**
	 * Resolves the name inside the asset folder that also supplies the template.
	 */
	private static StoredFile GetFileS4Excel(Context context, String fileName) {
		return GetFolderAsset(context).getFile(context, fileName);
	}

	/**
	 * Falls back to the default greeting resource when no greeting is saved.
	 */
	public static String GetMessageBegin(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				KeyMessageBegin, context.getString(R.string.default_greeting));
	}
	
	public static String GetMessageEnd(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				KeyMessageEnd, context.getString(R.string.default_goodbye));
	}
	
	/**
	 * Built from the two keys under which saveS4File stores the document's Uri and name.
	 */
	public static StoredFile GetS4File(Context context) {
		return new StoredFile(context, KEY_prefReportS4Uri, KEY_prefReportS4File);
	}
	
	private void LoadPreferences() {
		//Report types
		prefReportsSendEmail = (CheckBoxPreference) findPreference(KeyEmailCheck);
		SetSummarySendEmail();
		// Checking opens the email dialog and returns false, so the box stays unticked until OK
		// calls SaveSendEmail(value), which ticks it. Unchecking keeps the saved address and only
		// notifies the backup manager.
		prefReportsSendEmail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue.equals(true)) {
					editText = CommonUtils.showEmailDialog(GetDefaultSendEmail(mContext), R.string.heading_Send, R.string.label_Email, mActivity,
							new DialogListener() {
		      				@Override
							public void onOkClicked(int action, String value) {
		      					SaveSendEmail(value);
							}
		      			});
					return false;
				} else {
					backupManagerDataChanged();
					return true;
				}
			}
		});
		prefReportsSendSMS = (CheckBoxPreference) findPreference(KeySMSCheck);
		SetSummarySendSMS();
		// Same flow as email, using the phone dialog and SaveSendSMS.
		prefReportsSendSMS.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue.equals(true)) {
					editText = CommonUtils.showPhoneDialog(GetDefaultSendSMS(mContext), R.string.heading_Send, R.string.label_phone, mActivity, 
							new DialogListener() {
		      				@Override
							public void onOkClicked(int action, String value) {
		      					SaveSendSMS(value);
							}
		      			});
					return false;
				} else {
					backupManagerDataChanged();
					return true;
				}
			}
		});
		prefReportsSendWhatsApp = (CheckBoxPreference) findPreference(KeyWhatsAppCheck);
		// The WhatsApp row stays if it is already checked or WhatsApp is installed. Otherwise it
		// is removed from the prefReportsSend category, and no summary or listener is set.
		if (prefReportsSendWhatsApp.isChecked() || CommonUtils.isWhatsAppInstalled(mContext)) {
			SetSummarySendWhatsApp();
			prefReportsSendWhatsApp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue.equals(true)) {
						editText = CommonUtils.showWhatsAppDialog(GetDefaultSendWhatsApp(mContext), R.string.heading_Send,
								R.string.sms_LabelWhatsApp, mActivity, requestCodeWhatsapp,
								new DialogListener() {
									@Override
									public void onOkClicked(int action, String value) {
										SaveSendWhatsApp(value);
									}
								});
						return false;
					} else {
						backupManagerDataChanged();
						return true;
					}
				}
			});
		} else {
			//If WhatsApp is neither enabled nor installed remove the option
			PreferenceCategory prefReportsSend = (PreferenceCategory)findPreference("prefReportsSend");
			prefReportsSend.removePreference(prefReportsSendWhatsApp);
		}
		//Message Begin
		prefReportsMessageBegin = (PreferenceScreen) findPreference(KeyMessageBegin);
		SetSummaryMessageBegin();
		// A click opens a text dialog prefilled with the saved or default greeting. OK stores the
		// text and updates the summary.
		prefReportsMessageBegin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				CommonUtils.showTextDialog(GetMessageBegin(mContext), 
						R.string.send_choose, R.string.entertext_greeting, mActivity, KEY_MESSAGEBEGIN,
	      				new DialogListener() {
		      				@Override
							public void onOkClicked(int action, String value) {
		      					saveMessageBegin(value);
							}
		      			});
				return true;
			}
		});
		//Message End
		prefReportsMessageEnd = (PreferenceScreen) findPreference(KeyMessageEnd);
		SetSummaryMessageEnd();
		// Mirrors the greeting handler for the closing text.
		prefReportsMessageEnd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				CommonUtils.showTextDialog(GetMessageEnd(mContext),
						R.string.send_choose, R.string.entertext_goodbye, mActivity, KEY_MESSAGEEND,
	      				new DialogListener() {
		      				@Override
							public void onOkClicked(int action, String value) {
		      					saveMessageEnd(value);
							}
		      			});
				return true;
			}
		});
		prefConfS4 = (CheckBoxPreference)findPreference(KEY_prefReportS4);
		// The unchecked summary asks for a file. The checked summary is set from the stored
		// document's display name in SetSummarySendS4.
		prefConfS4.setSummaryOff(mContext.getString(R.string.pref_Configure,  mContext.getString(R.string.label_File)));
		SetSummarySendS4();
		prefConfS4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				//If set get the file
				if (newValue.equals(true)) {
					try {
						// Returning false below keeps the box unticked until a GET_S4_FILE result
						// is saved successfully.
						Intent pickerIntent = FileUtils.getOpenDocumentIntent(mContext, KEY_prefReportS4Uri, KEY_prefReportS4File);
						startActivityForResult(pickerIntent, GET_S4_FILE);
					} catch (Exception e) {
						ErrorHandler.handleException(e, mActivity);
					}
					//Result will come back onActivityResult and set check box then
					return false;
				} else {
					//Release the file
					releasePersistableUriPermissionDocument(KEY_prefReportS4Uri);
					backupManagerDataChanged();
					return true;
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {			
		// Results other than RESULT_OK are ignored, so a cancelled pick leaves the checkboxes as
		// they were.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			//Contact picked for the e-mail
			case 30003:
				try {
					data = intent.getData();
					SaveSendEmail();
				} catch (Exception e) {
					ErrorHandler.handleException(e, mActivity);
				}
				break;
			//Contact picked for the SMS
			case 30005:
				try {
					data = intent.getData();
					SaveSendSMS();
				} catch (Exception e) {
					ErrorHandler.handleException(e, mActivity);
				}
				break;
			//Contact picked for WhatsApp
			case 30006:
				try {
					data = intent.getData();
					SaveSendWhatsApp();
				} catch (Exception e) {
					ErrorHandler.handleException(e, mActivity);
				}
				break;
			case GET_S4_FILE:
				try {
					saveS4File(intent);
				} catch (Exception e) {
					ErrorHandler.handleException(e, mActivity);
				}
				break;
			}
		}
	}
	
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
		// After a grant, the same three codes retry reading the contact from the data already
		// stored.
		if (CommonUtils.handlePermissionResult(mActivity, requestCode, grantResults)) {
			switch (requestCode) {
			case 30003:
				SaveSendEmail();
				break;
			case 30005:
				SaveSendSMS();
				break;
			case 30006:
				SaveSendWhatsApp();
				break;
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// The local variable shadows the field. Only a non-empty string is parsed back into a Uri.
		String data = state.getString(Key_Data);
		if (!StringUtils.isEmpty(data)) {
			this.data = Uri.parse(data);
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (data != null) {
			outState.putString(Key_Data, data.toString());
		}
	}
	
	/**
	 * Reads the contact's emails. When setDialogText reports false, a non-empty result is saved at
	 * once, and an empty result changes nothing.
	 */
	private void SaveSendEmail() {
		String emails = CommonUtils.getContactEmails(mActivity, data);
		if (!CommonUtils.setDialogText(editText, emails)) {
			if (!StringUtils.isEmpty(emails)) {
				SaveSendEmail(emails);
			}
		}
	}

	/**
	 * Updates the summary, ticks the box and persists the addresses, in that order.
	 */
	private void SaveSendEmail(String emails) {
		SetSummarySendEmail(emails);
		prefReportsSendEmail.setChecked(true);
		// Save new value
		saveSettings(KeyEmail, emails);
	}

	/**
	 * Same flow as SaveSendEmail, using the contact's phone numbers.
	 */
	private void SaveSendSMS() {
		String phones = CommonUtils.getContactPhones(mActivity, data);
		if (!CommonUtils.setDialogText(editText, phones)) {
			if (!StringUtils.isEmpty(phones)) {
				SaveSendSMS(phones);
			}
		}
	}

	private void SaveSendSMS(String phones) {
		// Set summary
		SetSummarySendSMS(phones);
		prefReportsSendSMS.setChecked(true);
		// Save new values
		saveSettings(KeySMS, phones);
	}

	/**
	 * Same flow as SaveSendSMS, but saving goes through the WhatsApp normalization.
	 */
	private void SaveSendWhatsApp() {
		String phones = CommonUtils.getContactPhones(mActivity, data);
		if (!CommonUtils.setDialogText(editText, phones)) {
			if (!StringUtils.isEmpty(phones)) {
				SaveSendWhatsApp(phones);
			}
		}
	}

	/**
	 * Values not starting with + get one, plus the device country code when the value doesn't
	 * already begin with it. For example, with code 34, "600111222" becomes "+34600111222" and
	 * "34600111222" becomes "+34600111222". An empty value is stored as is.
	 */
	private void SaveSendWhatsApp(String phones) {
		//Make sure phones start with "+"
		if (!StringUtils.isEmpty(phones) && !phones.startsWith("+")) {
			String cc = new CountryCodeProvider().getCountryCode(mContext);
			if (!phones.startsWith(cc)) {
				//Add "+" and country code
				phones = "+" + cc.concat(phones);
			} else {
				//Add "+"
				phones = "+" + phones;
			}
		}
		//Set summary
		SetSummarySendWhatsApp(phones);
		prefReportsSendWhatsApp.setChecked(true);
		//Save new values
		saveSettings(KeyWhatsApp, phones);
	}
	
	private void SetSummaryMessageBegin() {
		String text = GetMessageBegin(mContext);
		prefReportsMessageBegin.setSummary(text);
	}
	private void SetSummaryMessageEnd() {
		String text = GetMessageEnd(mContext);
		prefReportsMessageEnd.setSummary(text);
	}
	private void SetSummarySendEmail() {
		String names = GetDefaultSendEmail(mContext);
		SetSummarySendEmail(names);
	}

	private void SetSummarySendEmail(String names) {
		// Shows the addresses, or the disabled text when none are saved.
		prefReportsSendEmail.setSummary(getSummaryEnabled(names));
	}

	private void SetSummarySendS4() {
		StoredFile S4File = GetS4File(mContext);
		// Only the checked summary changes; the unchecked one was set once in LoadPreferences.
		prefConfS4.setSummaryOn(S4File.getDisplayName(mContext));
	}
	private void SetSummarySendSMS() {
		String names = GetDefaultSendSMS(mContext);
		SetSummarySendSMS(names);
	}

	private void SetSummarySendSMS(String names) {
		prefReportsSendSMS.setSummary(getSummaryEnabled(names));
	}

	private void SetSummarySendWhatsApp() {
		String names = GetDefaultSendWhatsApp(mContext);
		SetSummarySendWhatsApp(names);
	}
	
	private void SetSummarySendWhatsApp(String names) {
		prefReportsSendWhatsApp.setSummary(getSummaryEnabled(names));
	}
	
	/**
	 * An empty value returns the summary_disabled string; anything else is returned unchanged.
	 */
	private String getSummaryEnabled(String currSummary) {
		if (StringUtils.isEmpty(currSummary)) {
			return mContext.getString(R.string.summary_disabled);
		} else {
			return currSummary;
		}
	}
	
	/**
	 * The summary takes the entered text directly instead of re-reading preferences, then the text
	 * is persisted.
	 */
	private void saveMessageBegin(String text) {
		prefReportsMessageBegin.setSummary(text);
		saveSettings(KeyMessageBegin, text);
	}
	
	private void saveMessageEnd(String text) {
		prefReportsMessageEnd.setSummary(text);
		saveSettings(KeyMessageEnd, text);
	}
	
	private void saveS4File(Intent intent) {
		// The summary is refreshed and the box ticked only when saveDocument reports success. On
		// failure the box stays unticked.
		if (ActivityResultFileSaver.saveDocument(this, intent, KEY_prefReportS4Uri, KEY_prefReportS4File)) {
			SetSummarySendS4();
			prefConfS4.setChecked(true);
		}
	}
}
