/*
 * Shows one report record (a month, a date range or a total) as a card and lets the user share it,
 * export it or round its time. bind stores the options, totals and publisher filter, then
 * bindReport fills the text views. The public settings field must be assigned first, for example
 * from loadSettings, because binding reads settings.reportType. Export runs onExportClick →
 * ensurePioneerConfirmed → showExportOptions → showExportDialog, which may show the round dialog
 * first and then hands the chosen channel to handleAction. performAction keeps its last code in
 * pendingAction so that rerunAction can repeat it.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DialogItem;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.ServiceTime;
import com.service.common.MessageBuilder;
import com.service.reports.preferences.GeneralPreference;
import com.service.reports.preferences.ReportsPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import excel.ExcelWorkbook;
import excel.ExcelWorkbook.ExcelSheet;
import popup.OptionsMenu;
import files.FileUtils;
import files.FileUtils.ExportSettings;
import files.FileUtils.StoredFile;
import utils.ErrorHandler;
import utils.StringUtils;

/**
 * View card for a monthly report entry (or summary), including actions.
 * Can manage its own export/share options through an OptionsMenu.
 */
public class CardReport extends LinearLayout {
  /**
   * Options for the bound data (pioneer type, goal, averages, period). Set by bind and read by the
   * export and share builders.
   */
  private ReportDataSource.ReportOptions summary;
  private ReportDataSource.ExtraTotals extraTotals;
  private ReportHelper.PublisherFilter publisherState;
  /**
   * Set by bindReport. Most methods dereference it without a check, so they need a prior bind.
   */
  public ReportDataSource.ReportRecord report;
  private OnClickListener cardClickListener = null;
  private CommonUtils.ChangeListener changeListener = null;
  protected Activity activity;
  protected Context context;
  protected TextView timeView;
  protected TextView timeLdcView;
  protected TextView publisherView;
  protected TextView milesView;
  protected TextView placementsView;
  protected TextView videoView;
  protected TextView returnVisitsView;
  protected TextView studiesView;
  protected TextView ministryView;
  protected TextView pioneerAuxView;
  protected TextView notesView;
  protected Button optionsButton;
  /**
   * Read once in the constructor. A later preference change has no effect until a new card is
   * created.
   */
  public boolean legacyFieldsEnabled;
  /**
   * Not assigned in this class. It must be set from outside before bind, because bind and the
   * export paths read it.
   */
  public ReportSettings settings;
  /**
   * Computed in bindReport from the record's date. It uses the range check for type 5 and the
   * month check otherwise.
   */
  private boolean isAuxReport;
  private Button shareButton;
  private OnClickListener notesClickListener = null;
  private TextView goalView;
  /**
   * Last code given to performAction. It starts at 0, which matches no case, so rerunAction before
   * any action does nothing.
   */
  private int pendingAction;

  public CardReport(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    // The cast makes construction fail with a ClassCastException unless the context is an
    // Activity.
    this.activity = (Activity) context;

    LayoutInflater inflater = LayoutInflater.from(context);

    // Inflating with attachToRoot true makes the layout's views children of this card, which the
    // findViewById calls below depend on.
    inflater.inflate(R.layout.card_report, this, true);

    timeView = (TextView) findViewById(R.id.txtTime);
    timeLdcView = (TextView) findViewById(R.id.txtTimeLDC);
    publisherView = (TextView) findViewById(R.id.txtPublisher);
    milesView = (TextView) findViewById(R.id.txtMiles);
    placementsView = (TextView) findViewById(R.id.txtPlacements);
    videoView = (TextView) findViewById(R.id.txtVideo);
    returnVisitsView = (TextView) findViewById(R.id.txtReturnVisits);
    studiesView = (TextView) findViewById(R.id.txtBibleStudies);
    ministryView = (TextView) findViewById(R.id.txtMinistry);
    pioneerAuxView = (TextView) findViewById(R.id.txtPioneerAux);

    publisherView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        onCardClicked();
      }
    });

    shareButton = (Button) findViewById(R.id.btnShare);
    // The label is a string resource with any "..." removed.
    shareButton.setText(context.getString(2131755280).replace("...", ""));
    shareButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Quick share uses the share subject and body. Unlike the export texts, that body also
        // carries the summary and totals blocks.
        ErrorHandler.shareText(context, getSubjectShare(), getBodyReportShare());
      }
    });

    optionsButton = (Button) findViewById(R.id.btnOptions);
    optionsButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showOptionsMenu();
      }
    });

    notesView = (TextView) findViewById(R.id.txtNotes);
    notesView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        onNotesClicked();
      }
    });
    goalView = (TextView) findViewById(R.id.txtGoal);
    goalView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        openGoal();
      }
    });
    legacyFieldsEnabled = GeneralPreference.IsLegacyFieldsEnabled(context);
  }

  /**
   * Builds the plain text used for SMS, the chat channel and composed text. When formatting is
   * true, the name and month lines are wrapped in asterisks. Each label is followed by the
   * separator resource and a space.
   */
  private String buildExportText(boolean formatting) {
    StringBuilder result = new StringBuilder();
    if (!StringUtils.isEmpty(settings.messageBegin)) {
      result.append(settings.messageBegin).append("\n");
    }
    if (report.showName) {
      if (formatting) {
        result.append("*");
      }
      result.append(context.getString(2131755024)).append(context.getString(2131755349))
          .append(" ").append(report.name);
      if (formatting) {
        result.append("*");
      }
      result.append("\n");
    }
    if (formatting) {
      result.append("*");
    }
    result.append(context.getString(2131755023)).append(context.getString(2131755349))
        .append(" ").append(DateUtils.formatMonthYear(context, report.date.month, report.date.year));
    if (formatting) {
      result.append("*");
    }
    result.append("\n");
    // Normal months list placements, videos, hours and return visits, each count only when
    // positive. Aux months list hours only, or a fixed string resource in their place when
    // pioneerType is 0.
    if (!isAuxReport) {
      appendIntLine(result, 2131755019, report.placements);
      appendIntLine(result, 2131755021, report.videos);
      appendStringLine(result, 2131755022, report.hours.format(context));
      appendIntLine(result, 2131755020, report.returnVisits);
    } else {
      if (summary.pioneerType == 0) {
        appendStringLine(result, 2131755590, context.getString(2131755372));
      } else {
        appendStringLine(result, 2131755022, report.hours.format(context));
      }
    }

    // On aux reports the studies line appears even at 0. Otherwise it appears only when the count
    // is positive.
    appendLine(result, 2131755018, report.bibleStudies, (report.bibleStudies > 0 || isAuxReport));
    if (report.miles > 0) {
      // Reuses the text bindReport placed in milesView rather than formatting the value again.
      result.append(milesView.getText()).append("\n");
    }
    if (!report.ldcTime.isZero()) {
      appendLabeledLine(result, ReportHelper.getLdcTitle(context), report.ldcTime.format(context));
    }
    // appendLabeledLine skips this line when notes are empty.
    appendStringLine(result, 2131755305, report.notes);
    if (!StringUtils.isEmpty(settings.messageEnd)) {
      result.append("\n").append(settings.messageEnd);
    }
    return result.toString();
  }

  private ArrayAdapter createAdapter(List<CommonUtils.DialogItem> items) {
    return CommonUtils.createDialogAdapter(context, items);
  }

  /**
   * Formats a long-format line with a count
   */
  public static String formatCountLine(Context c, int resId, int value) {
    return formatLabelLine(c, resId, String.valueOf(value));
  }

  /**
   * Formats a long-format line with a label
   */
  protected static String formatLabelLine(Context c, int resId, String value) {
    return formatLine(c, c.getString(resId), value);
  }

  /**
   * Formats a long-format line
   */
  public static String formatLine(Context c, String title, String value) {
    // Produces title, the separator resource, one space, then the value.
    return title + c.getString(2131755349) + " " + value;
  }

  /**
   * The two Task variants go straight to ReportExporter.uploadReport. The Intent variants go
   * through startShareThread, which does nothing unless settings.s4Xls is on.
   */
  private void exportFileTask() {
    ReportExporter.uploadReport(publisherState, ExportSettings.Export, activity, report, summary, settings);
  }

  private void exportFileIntent() {
    startShareThread(publisherState, ExportSettings.Export, activity, report, summary, settings);
  }

  private void shareFileTask() {
    ReportExporter.uploadReport(publisherState, ExportSettings.Share, activity, report, summary, settings);
  }

  private void shareFileIntent() {
    startShareThread(publisherState, ExportSettings.Share, activity, report, summary, settings);
  }

  /**
   * Item 702 (plain export) is always offered. File items are added only for non-range reports
   * (type not 5) whose file setting is on. With s4 and s4Xls both off, the single item runs at
   * once through performAction(702) → exportReport, with no dialog.
   */
  private void showExportChooser() {
    final List<DialogItem> items = new ArrayList<>();
    items.add(
        new DialogItem(702, context.getString(2131755472), context.getString(2131755473)));
    if (report.type != 5) {
      if (settings.s4) {
        items.add(new DialogItem(805, context.getString(2131755446), context.getString(2131755566)));
      }
      if (settings.s4Xls)
        items.add(new DialogItem(906, context.getString(2131755564), context.getString(2131755566)));
    }
    if (items.size() == 1) {
      performAction(items.get(0).getId());
    } else {
      new AlertDialog.Builder(context).setTitle(2131755271)
          .setIcon(CommonUtils.getIcon(context, R.drawable.ic_file_upload_grey600_24dp))
          .setAdapter(createAdapter(items), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Items are built in the same order as the adapter rows, so the row index maps
              // straight back to its action code.
              performAction(items.get(which).getId());
            }
          }).setCancelable(true).setNegativeButton(android.R.string.cancel, null).show();
    }
  }

  private void showOptionsMenu() {
    OptionsMenu menu = new OptionsMenu(context, optionsButton, R.menu.report_options, Gravity.END);

    // Rounding is offered only for type 1 records. It is disabled, with a greyed icon, when the
    // minutes are already 0.
    MenuItem itemRound = menu.getMenu().findItem(R.id.menu_round);
    if (report.type == 1) {
      itemRound.setVisible(true);
      if (report.hours.minutes == 0) {
        itemRound.setEnabled(false);
        itemRound.setIcon(CommonUtils.getMenuIcon(context, R.drawable.ic_history_grey600_24dp, false));
      }
    }

    menu.setOnMenuItemClickListener(new OptionsMenu.ItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case R.id.menu_export:
            showExportChooser();
            return true;

          case R.id.menu_notes:
            onNotesClicked();
            return true;

          case R.id.menu_goal:
            openGoal();
            return true;

          case R.id.menu_round:
            showRoundDialog(false);
            return true;
        }
        // Ids not handled above are still reported as consumed.
        return true;
      }
    });
    menu.show();
  }

  /**
   * Moves the leftover minutes between the month's last day and the next month's first day. The
   * combined two-month total stays the same while this month's hours become whole.
   */
  private void applyRoundAdjustment(int adjustment, boolean showExportDialog) {
    ReportDataSource data = new ReportDataSource(context, false, publisherState);
    try {
      data.open();
      // Both dates start on the first of the report month. The first becomes the month's last day
      // after adding one month and subtracting one day; the second becomes the first of the next
      // month.
      CalendarDate lastDayOfMonth = new CalendarDate(report.date.year, report.date.month, 1);
      CalendarDate firstDayOfNextMonth = new CalendarDate(report.date.year, report.date.month, 1);

      lastDayOfMonth.addMonths(1);
      lastDayOfMonth.addDays(-1);
      firstDayOfNextMonth.addMonths(1);

      switch (adjustment) {
        // Round up. For 10h 25m, 35 minutes are added to the last day and 35 taken from the next
        // month's first day, giving 11h 0m.
        case 2131755561:
          int minutes = (60 - report.hours.minutes);
          data.addMinutes(lastDayOfMonth, minutes);
          data.addMinutes(firstDayOfNextMonth, -minutes);
          report.hours.minutes = 0;
          report.hours.hours++;
          break;
        // Round down. For 10h 25m, 25 minutes are removed from the last day and added to the next
        // month, giving 10h 0m.
        case 2131755557:
          minutes = report.hours.minutes;
          data.addMinutes(lastDayOfMonth, -minutes);
          data.addMinutes(firstDayOfNextMonth, minutes);
          report.hours.minutes = 0;
          break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Closes the data source on success and on failure alike.
      data.close();
    }
    notifyChanged();
    // When called from the export flow, export continues with rounding turned off, so the round
    // dialog does not reopen.
    if (showExportDialog) showExportDialog(false);
  }

  private void showRoundDialog(final boolean showExportDialog) {
    // Minute counts shown in the options. With 25 leftover minutes, sPlus is "35" and sMinus is
    // "25".
    final String sPlus = String.valueOf(60 - report.hours.minutes);
    final String sMinus = String.valueOf(report.hours.minutes);

    final List<DialogItem> items = new ArrayList<>();
    // Each item joins two lines: the change to this month and the opposite change to the next
    // month.
    items.add(new DialogItem(2131755561, StringUtils.joinLines(context.getString(2131755555, "    +" + sPlus), context.getString(2131755556, "    -" + sPlus))));
    items.add(new DialogItem(2131755557, StringUtils.joinLines(context.getString(2131755555, "    -" + sMinus), context.getString(2131755556, "    +" + sMinus))));
    // This extra item's id matches no case in applyRoundAdjustment. Choosing it leaves the hours
    // as they are and goes straight on to export.
    if (showExportDialog)
      items.add(new DialogItem(2131755558, context.getString(2131755559)));
    new AlertDialog.Builder(context).setTitle(StringUtils.formatLabel(context, 2131755618, report.hours.format(context)))
        .setIcon(CommonUtils.getIcon(context, R.drawable.ic_history_grey600_24dp))
        .setAdapter(createAdapter(items), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            applyRoundAdjustment(items.get(which).getId(), showExportDialog);
          }
        }).setCancelable(true).setNegativeButton(android.R.string.cancel, null).show();
  }

  /**
   * Storage permission is checked only when a text or spreadsheet file will be attached. reqResult
   * is the request code passed to checkPermission, and false stops the email from being sent.
   */
  private boolean ensureFileAccess(boolean s4Text, boolean s4Excel, StoredFile exportOptions, int reqResult) {
    if (s4Text || s4Excel) {
      return exportOptions.checkPermission(activity, reqResult);
    }
    return true;
  }

  private void showExportOptions() {
    // Rounding is offered except for aux reports with pioneerType 0, whose exports list no hours.
    showExportDialog(!isAuxReport || summary.pioneerType != 0);
  }

  /**
   * Attachments are added in order: the text report file first, then the spreadsheet.
   */
  private ArrayList<Uri> buildAttachments(boolean includeS4Report, boolean includeExcel, StoredFile exportOptions, int reqResult) {
    ArrayList<Uri> attachments = new ArrayList<>();
    if (includeS4Report) {
      attachments.add(ReportExporter.writeExportFile(activity, report, summary, settings, exportOptions));
    }
    if (includeExcel) {
      attachments.add(createExcelFile(activity, report, summary, settings, exportOptions, reqResult));
    }
    // a file that could not be written is left out
    attachments.removeAll(Collections.singleton(null));
    return attachments;
  }

  private void handleExportAction(int action, ReportSettings settings) {
    // Uses the settings flags directly, so a choice made in the dialog attaches every enabled file
    // type to the email.
    handleAction(action, settings.s4, settings.s4Xls);
  }

  /**
   * Runs off the UI thread. It checks that the stored folder is accessible for the mode, shows a
   * toast, and builds the spreadsheet with request code 8501. It shares only when the file was
   * produced, together with the publisher's photo and subject.
   */
  private static Runnable createShareTask(final ReportHelper.PublisherFilter publisherState, final ExportSettings mode, final Activity activity, final ReportDataSource.ReportRecord report, final ReportDataSource.ReportOptions summary, final ReportSettings settings) {
    return new Runnable() {
      @Override
      public void run() {
        StoredFile exportOptions = FileUtils.getStoredFolder(activity);
        if (exportOptions.isAccessible(activity, mode)) {
          ErrorHandler.showToast(activity, 2131755296);
          Uri attachment = createExcelFile(activity, report, summary, settings, exportOptions, 8501);
          if (attachment != null) {
            long pubId = publisherState.getId();
            Bitmap photo = ReportHelper.getPhoto(pubId, activity);
            FileUtils.share(mode, attachment, activity, activity.getString(2131755446), report.name, ReportHelper.getSubject(pubId), R.drawable.ic_person_white_24px, photo, ReportHelper.getExportExtras(activity));
          }
        }
      }
    };
  }

  /**
   * Dispatches an export channel id. -1 is the fallback used when no channel is enabled; it shares
   * the email subject and body. The two file ids forward to performAction codes 804 and 905.
   */
  private void handleAction(int action, boolean includeS4Report, boolean includeExcel) {
    switch (action) {
      case -1:
        ErrorHandler.shareText(context, getSubject(), getBodyReportEmail());
        break;
      case 2131755027:
        CommonUtils.sendWhatsApp(context, settings.whatsApp, buildExportText(true));
        break;
      case 2131755446:
        performAction(804);
        break;
      case 2131755564:
        performAction(905);
        break;
      case 2131755568:
        // A null number is replaced with an empty string before sending.
        if (settings.sms == null) settings.sms = "";
        ErrorHandler.sendSms(context, settings.sms, buildExportText(false));
        break;
      case 2131755571:
        ErrorHandler.composeText(context, getSubject(), buildExportText(false));
        break;
      case 2131755581:
        // Email with optional attachments. Nothing is sent when the permission check returns
        // false.
        StoredFile exportOptions = FileUtils.getStoredFolder(activity);
        if (ensureFileAccess(includeS4Report, includeExcel, exportOptions, 704)) {
          ArrayList<Uri> attachments = buildAttachments(includeS4Report, includeExcel, exportOptions, 704);
          ErrorHandler.sendEmail(context, getSubject(), getBodyReportEmail(), attachments, settings.email);
        }
        break;
      case 2131755611:
        ReportHelper.sendReport(activity, publisherState, report, summary);
        break;
    }
  }

  /**
   * Returns null when the template does not exist, cannot be loaded, or building throws; failures
   * go to ErrorHandler.handleException. Cell positions are fixed by the template layout, and the
   * aux-month template gets a different set of cells.
   */
  private static Uri createExcelFile(Activity activity, ReportDataSource.ReportRecord report, ReportDataSource.ReportOptions summary, ReportSettings settings, StoredFile targetExcelFolder, int reqResult) {
    try {

      // The aux-month flag picks both the template file and the cells written below.
      boolean auxReport = ReportHelper.isAuxMonth(report.date);
      StoredFile s4Excel = ReportsPreference.GetFileS4Excel(activity, reqResult, auxReport);
      if (s4Excel.exists(activity)) {
        ExcelWorkbook wb = new ExcelWorkbook();
        if (s4Excel.readWorkbook(activity, wb)) {

          ExcelSheet sheet = wb.getSheet(0);
          sheet.setText(1, 2, report.name);

          sheet.setText(1, 3, report.date.format(activity));
          if (auxReport) {
            // The aux template receives a check mark and the study count. Hours are written only
            // when pioneerType is not 0.
            sheet.setText(2, 5, "\u2714"); // Check Mark
            sheet.setNumber(2, 6, report.bibleStudies);
            if (summary.pioneerType != 0) sheet.setText(2, 7, report.hours.format(activity));
          } else {
            sheet.setNumber(2, 5, report.placements);
            sheet.setNumber(2, 6, report.videos);
            sheet.setText(2, 7, report.hours.format(activity));
            sheet.setNumber(2, 8, report.returnVisits);
            sheet.setNumber(2, 9, report.bibleStudies);
          }
          final String notes = ReportExporter.buildNotes(activity, report, summary, settings);
          if (!StringUtils.isEmpty(notes)) {
            // Notes from ReportExporter go into a single cell, and only when they are not empty.
            sheet.setText(0, 12, notes);
          }
          // The file is named "S4_", then the date's file stamp, an underscore and the report
          // name.
          return targetExcelFolder.save(activity, wb, "S4_".concat(report.date.getFileStamp()).concat("_").concat(report.name));
        }
      }
    } catch (Exception e) {
      ErrorHandler.handleException(e, activity);
    }
    return null;
  }

  private void showExportDialog(boolean showRound) {
    // Nothing happens unless the publisher filter grants access.
    if (publisherState.checkAccess(activity)) {
      // Leftover minutes open the round dialog in place of the channel list. applyRoundAdjustment
      // calls back here with showRound false.
      if (showRound && report.hours.minutes > 0) {
        showRoundDialog(true);
      } else {
        final List<DialogItem> items = new ArrayList<>();
        if (ReportHelper.isSendEnabled(context)) {
          items.add(new DialogItem(2131755611, context.getString(2131755612)));
        }
        if (settings.sendEmail) {
          String title = StringUtils.isEmpty(settings.email) ? context.getString(2131755582) : settings.email;
          items.add(new DialogItem(2131755581, title));
        }
        // numSent counts the text channels. File sharing items are offered only when at least one
        // text channel is also enabled.
        int numSent = 0;
        if (settings.sendSms) {
          items.add(new DialogItem(2131755568, settings.sms));
          numSent++;
        }
        if (settings.sendWhatsApp) {
          items.add(new DialogItem(2131755027, settings.whatsApp));
          numSent++;
        }
        if (settings.sendText) {
          items.add(new DialogItem(2131755571, context.getString(2131755609)));
          numSent++;
        }

        if (settings.s4 && numSent > 0) {
          items.add(new DialogItem(2131755446, context.getString(2131755567)));
        }
        if (settings.s4Xls && numSent > 0) {
          items.add(new DialogItem(2131755564, context.getString(2131755567)));
        }
        // typeOnly holds the sole item's id and is 0 when the list has any other size.
        int typeOnly = items.size() != 1 ? 0 : items.get(0).getId();
        switch (items.size()) {
          case 0:
            // With no channel enabled, the -1 fallback shares the email text.
            handleExportAction(-1, settings);
            break;

          case 1:
            handleExportAction(typeOnly, settings);
            break;

          default:
            new AlertDialog.Builder(context).setTitle(2131755569)
                .setIcon(CommonUtils.getIcon(context, R.drawable.ic_export_grey400_24dp))
                .setAdapter(createAdapter(items), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    handleExportAction(items.get(which).getId(), settings);
                  }
                }).setCancelable(true).setNegativeButton(android.R.string.cancel, null).show();
        }
      }
    }
  }

  /**
   * Builds settings from default shared preferences. Of the channels only sendText defaults to on.
   * The opening message defaults to a string resource plus a newline.
   */
  public static ReportSettings loadSettings(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    ReportSettings settings = new ReportSettings();

    settings.sendEmail = prefs.getBoolean("prefReportsSendEmail", false);
    settings.sendSms = prefs.getBoolean("prefReportsSendSMS", false);
    settings.sendWhatsApp = prefs.getBoolean("prefReportsSendWhatsApp", false);
    settings.sendText = prefs.getBoolean("prefReportsSendText", true);
    settings.email = prefs.getString("prefReportsEmail", "");
    settings.sms = prefs.getString("prefReportsSMS", "");
    settings.whatsApp = prefs.getString("prefReportsWhatsApp", "");
    settings.messageBegin = prefs.getString("prefReportsMessageBegin", context.getString(2131755604) + "\n");
    settings.messageEnd = prefs.getString("prefReportsMessageEnd", context.getString(2131755606));
    settings.s4 = prefs.getBoolean("prefReportS4", false);
    settings.s4Xls = prefs.getBoolean("prefReportS4Xls", false);
    // reportType is the distance preference. 0 means no distance, which hides the miles views.
    settings.reportType = ReportHelper.getDistancePref(prefs);
    return settings;
  }

  /**
   * A count of 0 or less is hidden only on aux reports without legacy fields; otherwise it is
   * shown, so a normal month with 0 placements shows a line ending in 0.
   */
  private void setCountText(TextView tv, int labelResId, int fieldValue) {
    int visibility = View.VISIBLE;
    if (fieldValue <= 0) {
      if (isLegacyOnly()) {
        visibility = View.GONE;
      }
    }
    if (visibility == View.VISIBLE) tv.setText(formatCount(labelResId, fieldValue));
    tv.setVisibility(visibility);
  }

  /**
   * Email body layout: optional header, name and date pairs, blank line, counts, optional
   * distance, LDC time and notes, blank line, then the closing message.
   */
  private String getBodyReportEmail() {
    MessageBuilder message = new MessageBuilder(context);

    if (!StringUtils.isEmpty(settings.messageBegin)) {
      message.appendHeader(settings.messageBegin);
    }
    if (report.showName) {
      message.appendPair(context.getString(2131755292), report.name);
    }
    message.appendPair(context.getString(2131755284), report.date.format(context));
    message.appendBlankLine();

    if (!isAuxReport) {
      addCountLine(message, 2131755437, report.placements);
      addCountLine(message, 2131755452, report.videos);
      addLabeledLine(message, context.getString(2131755619), report.hours.format(context));
      addCountLine(message, 2131755444, report.returnVisits);
    } else {
      if (summary.pioneerType == 0) {
        addLine(message, 2131755590, context.getString(2131755372));
      } else {
        addLabeledLine(message, context.getString(2131755619), report.hours.format(context));
      }
    }
    // On aux reports the studies line is added even at 0.
    addConditionalCountLine(message, 2131755421, report.bibleStudies, (report.bibleStudies > 0 || isAuxReport));
    // The distance label resource follows the distance preference through getShareMode.
    if (report.miles > 0) addCountLine(message, settings.getShareMode(), report.miles);
    if (!report.ldcTime.isZero()) {
      addLabeledLine(message, ReportHelper.getLdcTitle(context), report.ldcTime.format(context));
    }
    if (!StringUtils.isEmpty(report.notes)) {
      addLine(message, 2131755305, report.notes);
    }
    message.appendBlankLine();

    // The closing message is added unconditionally, unlike the opening one, which is checked for
    // empty.
    message.appendText(settings.messageEnd);
    return message.toString();
  }

  /**
   * Has three optional blocks: the record, the summary when hasSummary is true, and extraTotals
   * when present. A null report skips only the first block; summary is still dereferenced.
   */
  private String getBodyReportShare() {
    MessageBuilder message = new MessageBuilder(context);
    if (report != null) {
      if (report.showName) {
        message.appendPair(context.getString(2131755292), report.name);
      }
      // Range reports (type 5) use a different date label and the formatted range.
      message.appendPair((report.type == 5) ? context.getString(2131755351) : context.getString(2131755284),
          (report.type == 5) ? report.date.formatRange() : report.date.format(context));
      // Branches on isLegacyOnly, so aux months with legacy fields enabled still list every count,
      // unlike the email body.
      if (!isLegacyOnly()) {
        addCountLine(message, 2131755437, report.placements);
        addCountLine(message, 2131755452, report.videos);
        addLine(message, 2131755619, report.hours.format(context));
        addCountLine(message, 2131755444, report.returnVisits);
      } else {
        if (summary.pioneerType == 0) {
          addLine(message, 2131755590, context.getString(2131755372));
        } else {
          addLine(message, 2131755619, report.hours.format(context));
        }
      }
      addConditionalCountLine(message, 2131755421, report.bibleStudies, (report.bibleStudies > 0 || isLegacyOnly()));
      // Distance is added whenever it is positive, whatever the distance preference.
      addCountLine(message, settings.getShareMode(), report.miles);
      if (!report.ldcTime.isZero()) {
        addLabeledLine(message, ReportHelper.getLdcTitle(context), report.ldcTime.format(context));
      }
      message.appendBlankLine();
    }
    if (summary.hasSummary()) {
      // Goals with metricType 5 show the period as a range.
      message.appendTitle(StringUtils.formatLabel(context, 2131755585, summary.goal.metricType == 5 ? summary.period.formatRange() : summary.period.format(context)));
      message.appendLine(summary.getGoalText(context));
      if (summary.averageHours != null) {
        addLine(message, 2131755470, summary.averageHours.format(context));
      }
      if (summary.monthCount > 0) {
        addCountLine(message, 2131755469, summary.monthCount);
      }

      // A required average takes precedence. A projected average is shown only when there is none
      // and at least one month was counted.
      if (summary.requiredAverage != null) {
        addLine(message, 2131755471, summary.requiredAverage.format(context));
      } else if (summary.projectedAverage != null && summary.monthCount > 0) {
        addLine(message, 2131755467, summary.projectedAverage.format(context));
      }
      if (summary.remainingTime != null) addLine(message, 2131755468, summary.remainingTime.format(context));
      if (summary.difference != null)
        addLine(message, summary.difference.isNegative() ? 2131755615 : 2131755614, summary.difference.format(context));
      message.appendBlankLine();
    }
    if (extraTotals != null) {
      message.appendPair(context.getString(2131755578), extraTotals.title);
      // Averages use one decimal and appear only when positive; total hours always appear.
      addAverageLine(message, 2131755437, extraTotals.placements);
      addAverageLine(message, 2131755452, extraTotals.videos);
      addLine(message, 2131755619, extraTotals.hours.format(context));
      addAverageLine(message, 2131755444, extraTotals.returnVisits);
      addAverageLine(message, 2131755421, extraTotals.bibleStudies);

      addAverageLine(message, settings.getShareMode(), extraTotals.miles);
      if (!extraTotals.ldcTime.isZero()) {
        addLabeledLine(message, ReportHelper.getLdcTitle(context), extraTotals.ldcTime.format(context));
      }
      message.appendBlankLine();
    }
    return message.toString();
  }

  private String getSubject() {
    // The string resource is formatted with the month name, the year and either the name or an
    // empty string.
    return context.getString(2131755500, DateUtils.monthName(context, report.date.month), Integer.valueOf(report.date.year), getSubjectNamePublisher());
  }

  private String getSubjectNamePublisher() {
    if (report.showName) {
      return report.name;
    } else {
      return "";
    }
  }

  private String getSubjectShare() {
    StringBuilder result = new StringBuilder();
    if (report.showName) {
      result.append(report.name).append(" ");
    }
    // Gives the name and a space when shown, then the date, or the date range for type 5.
    result.append((report.type == 5) ? report.date.formatRange() : report.date.format(context));
    return result.toString();
  }

  private void performAction(int menuAction) {
    // The code is stored before dispatch, so rerunAction repeats even codes that match no case,
    // and those do nothing.
    pendingAction = menuAction;
    switch (menuAction) {
      case 702:
        exportReport();
        break;
      case 804:
        shareFileTask();
        break;
      case 805:
        exportFileTask();
        break;
      case 905:
        shareFileIntent();
        break;
      case 906:
        exportFileIntent();
        break;
    }
  }

  private boolean isLegacyOnly() {
    return isAuxReport && !legacyFieldsEnabled;
  }

  private static void startShareThread(final ReportHelper.PublisherFilter publisherState, final ExportSettings mode, final Activity activity, final ReportDataSource.ReportRecord report, final ReportDataSource.ReportOptions summary, final ReportSettings settings) {
    // Only spreadsheet sharing runs here, so with s4Xls off no thread is started.
    if (settings.s4Xls) {
      new Thread(createShareTask(publisherState, mode, activity, report, summary, settings)).start();
    }
  }

  private void notifyChanged() {
    if (changeListener != null) {
      changeListener.onChanged(this);
    }
  }

  private void onCardClicked() {
    if (cardClickListener != null) {
      cardClickListener.onClick(this);
    }
  }

  private void onNotesClicked() {
    if (notesClickListener != null) {
      notesClickListener.onClick(this);
    }
  }

  /**
   * Returns true when export may go on. A non-zero pioneerType records the "pioneer" flag and
   * passes, as does a flag already set. Otherwise a non-cancelable warning with a don't-show-again
   * view tied to that key is shown; its OK button calls showExportOptions itself, so the method
   * returns false and the caller must stop.
   */
  private boolean ensurePioneerConfirmed() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    if (summary.pioneerType != 0) {
      prefs.edit().putBoolean("pioneer", true).apply();
    } else if (!prefs.getBoolean("pioneer", false)) {
      StringBuilder sb = new StringBuilder(StringUtils.getHeader(context, 2131755365));
      sb.append("\n");
      sb.append(context.getString(2131755600));
      sb.append("\n");
      sb.append(context.getString(2131755192));

      new AlertDialog.Builder(context).setIcon(CommonUtils.getWarningIcon(context)).setTitle(2131755569)
          .setView(CommonUtils.createDontShowAgainView(context, sb.toString(), prefs, "pioneer")).setCancelable(false)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              showExportOptions();
            }
          }).setNegativeButton(android.R.string.cancel, null).show();
      return false;
    }
    return true;
  }

  /**
   * Appends a count line to a plain-text report when visible
   */
  protected void appendLine(StringBuilder result, int labelResId, int value, boolean visible) {
    if (visible) {
      result.append(context.getString(labelResId)).append(context.getString(2131755349)).append(" ").append(value).append("\n");
    }
  }

  /**
   * Appends a count line to a plain-text report when the value is positive
   */
  protected void appendIntLine(StringBuilder result, int labelResId, int value) {
    // Zero and negative counts are skipped.
    appendLine(result, labelResId, value, value > 0);
  }

  /**
   * Appends a long-format line with a label
   */
  protected void appendStringLine(StringBuilder result, int labelResId, String value) {
    appendLabeledLine(result, context.getString(labelResId), value);
  }

  /**
   * Appends a long-format line to a plain-text report when the value is not empty
   */
  protected void appendLabeledLine(StringBuilder result, String label, String value) {
    // Empty values are skipped.
    if (!StringUtils.isEmpty(value)) {
      result.append(label).append(context.getString(2131755349)).append(" ").append(value).append("\n");
    }
  }

  protected void addAverageLine(MessageBuilder message, int labelResId, float value) {
    // Values of 0 or less are skipped. Positive values are formatted with one decimal by
    // CardAverage.
    if (value > 0) addLine(message, labelResId, CardAverage.formatOneDecimal(value));
  }

  protected void addCountLine(MessageBuilder message, int labelResId, int value) {
    // Zero and negative counts are skipped.
    addConditionalCountLine(message, labelResId, value, value > 0);
  }

  protected void addConditionalCountLine(MessageBuilder message, int labelResId, int value, boolean visible) {
    if (visible) {
      addLine(message, labelResId, String.valueOf(value));
    }
  }

  /**
   * Formats a long-format line with a label for Share
   */
  protected void addLine(MessageBuilder message, int labelResId, String value) {
    message.appendLine(StringUtils.formatLabel(context, labelResId, value));
  }

  /**
   * Formats a long-format line with a label for Share
   */
  protected void addLabeledLine(MessageBuilder message, String label, String value) {
    message.appendLine(StringUtils.formatLabeled(context, label, value));
  }

  /**
   * Format a long-format count field
   */
  protected String formatCount(int labelResId, int value) {
    return formatCountLine(context, labelResId, value);
  }

  /**
   * Format a long-format ServiceTime field, combined with a label
   */
  protected String formatLabeledValue(String label, ServiceTime value) {
    // Same layout as formatLine, with the time formatted for the context.
    return label + context.getString(2131755349) + " " + value.format(context);
  }


  /**
   * Order matters. The publisher filter must be set before its isAll check, and bindReport must
   * run before the code below, because it sets report and isAuxReport, which isLegacyOnly reads.
   */
  public void bind(ReportDataSource.ReportData data) {
    this.summary = data.options;
    this.extraTotals = data.totals;
    setPublisherChanged(data.publisher);
    // The share button is hidden on the total row when the filter covers all publishers.
    if (publisherState.isAll() && data.record.isTotal) {
      shareButton.setVisibility(View.GONE);
    } else {
      shareButton.setVisibility(View.VISIBLE);
    }
    // Any non-zero distance preference enables miles. bindReport checks the preference again.
    boolean hasMiles = settings.reportType != 0;
    bindReport(data.record, ReportHelper.getLdcTitle(context), hasMiles);

    // An aux month with no time and no legacy fields shows a ministry line instead of time. Of two
    // string resources, the first is used when the month is after today. INVISIBLE keeps the time
    // view's space in the layout.
    if (report.hours.totalMinutes() == 0 && isLegacyOnly()) {
      timeView.setText(null);
      timeView.setVisibility(View.INVISIBLE);
      int notEnoughInfo = report.date.isAfter(DateUtils.today()) ? 2131755299 : 2131755372;
      ministryView.setText(formatLabelLine(context, 2131755590, context.getString(notEnoughInfo)));
      ministryView.setVisibility(View.VISIBLE);
    } else {
      timeView.setText(report.hours.format(context));
      timeView.setVisibility(View.VISIBLE);
      ministryView.setVisibility(View.GONE);
    }
    notesView.setText(report.notes);
    notesView.setVisibility(StringUtils.isEmpty(report.notes) ? View.GONE : View.VISIBLE);
    // The goal line follows data.options, which is the same object stored in summary above.
    if (data.options.hasGoal()) {
      goalView.setVisibility(View.VISIBLE);
      goalView.setText(summary.getGoalText(context));
    } else {
      goalView.setVisibility(View.GONE);
    }
    // a period without service rows has nothing to report
    setVisibility(data.entries.isEmpty() ? View.GONE : View.VISIBLE);
  }

  protected void bindReport(ReportDataSource.ReportRecord report, String ldcTitle, boolean hasMiles) {
    // Made visible here, though bind may hide the card again when the data has no entries.
    setVisibility(View.VISIBLE);
    this.report = report;
    this.isAuxReport = (report.type == 5) ? ReportHelper.isAuxRange(report.date) : ReportHelper.isAuxMonth(report.date);
    publisherView.setText(report.name);
    publisherView.setVisibility(report.showName ? View.VISIBLE : View.GONE);
    if (!report.ldcTime.isZero()) {
      timeLdcView.setText(formatLabeledValue(ldcTitle, report.ldcTime));
      timeLdcView.setVisibility(View.VISIBLE);
    } else {
      timeLdcView.setVisibility(View.GONE);
    }
    // Miles appear only when the preference is non-zero and the caller passed hasMiles. The label
    // comes from getShareMode.
    if (settings.reportType != 0 && hasMiles) {
      milesView.setVisibility(View.VISIBLE);
      milesView.setText(formatCount(settings.getShareMode(), report.miles));
    } else {
      milesView.setVisibility(View.GONE);
    }
    Integer pioneerAux = report.pioneerAux;
    // A null pioneerAux hides its line; any value, 0 included, is shown.
    if (pioneerAux != null) {
      pioneerAuxView.setText(formatCount(2131755547, pioneerAux));
      pioneerAuxView.setVisibility(View.VISIBLE);
    } else {
      pioneerAuxView.setVisibility(View.GONE);
    }

    setCountText(placementsView, 2131755437, report.placements);
    setCountText(videoView, 2131755452, report.videos);
    setCountText(returnVisitsView, 2131755444, report.returnVisits);
    // Studies are always shown, even at 0, unlike the counts above.
    studiesView.setText(formatCount(2131755421, report.bibleStudies));
  }

  /**
   * Opens the goal editor with request code 11, passing the publisher filter, the report date and
   * the report type as extras. The publisher filter must grant access first.
   */
  public void openGoal() {
    if (publisherState.checkAccess(activity)) {
      Intent intent = new Intent(activity, GoalSaveActivity.class);
      publisherState.putInto(intent);
      report.date.putExtras(intent);
      intent.putExtra(ReportHelper.EXTRA_REPORT_TYPE, report.type);
      activity.startActivityForResult(intent, 11);
    }
  }

  public void performActionWithFlags(int action, boolean longTap) {
    // Files are attached only on a long tap, and only for file types enabled in settings.
    handleAction(action, longTap && settings.s4, longTap && settings.s4Xls);
  }

  public void exportReport() {
    // Runs the plain export asynchronously through ReportFragment with the record's name, date and
    // type.
    ReportFragment.shareReportAsync(publisherState, ExportSettings.Export, report.name, activity, report.date, report.type);
  }

  public void onExportClick() {
    // When confirmation is needed, the dialog's OK button continues the flow instead of this call.
    if (ensurePioneerConfirmed()) {
      showExportOptions();
    }
  }

  public void rerunAction() {
    performAction(pendingAction);
  }

  public void setOnChangedListener(CommonUtils.ChangeListener listener) {
    this.changeListener = listener;
  }

  public void setOnClickCardListener(OnClickListener listener) {
    this.cardClickListener = listener;
  }

  public void setOnClickNotesListener(OnClickListener listener) {
    this.notesClickListener = listener;
  }

  public void setPublisherChanged(ReportHelper.PublisherFilter state) {
    this.publisherState = state;
  }

  /**
   * Fields are package-private and filled by loadSettings. Email sending may replace a null sms
   * with an empty string.
   */
  public static class ReportSettings {
    boolean sendEmail;
    boolean sendSms;
    boolean sendWhatsApp;
    boolean sendText;
    String email;
    String sms;
    String whatsApp;
    String messageBegin;
    String messageEnd;
    boolean s4;
    boolean s4Xls;
    int reportType;

    /**
     * Maps reportType to the label resource used for the distance lines.
     */
    public int getShareMode() {
      return ReportHelper.getDistanceLabelRes(this.reportType);
    }
  }
}
