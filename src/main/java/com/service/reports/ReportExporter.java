/*
 * Fills a spreadsheet template with one report record and shares the saved file. uploadReport
 * starts a background thread whose task checks that the stored folder is accessible, shows a
 * message, calls writeExportFile, and passes a non-null Uri to FileUtils.share along with the
 * publisher's photo and subject. writeExportFile opens the template and uses ReportLabels to find
 * its layout from the sheet names it contains. It then writes cells under that layout's labels,
 * adds the notes built by buildNotes, and saves. The ExcelFile is closed on every path, and any
 * failure or unrecognized layout gives null.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.service.reports.preferences.ReportsPreference;
import excel.ExcelFile;
import files.FileUtils;
import utils.ErrorHandler;
import utils.StringUtils;

public class ReportExporter {

  public static void uploadReport(final ReportHelper.PublisherFilter publisher, final FileUtils.ExportSettings exportSettings, final Activity context, final ReportDataSource.ReportRecord record, final ReportDataSource.ReportOptions options, final CardReport.ReportSettings settings) {
    // The export runs off the calling thread, so this returns at once; the user sees the outcome
    // only through the task's message and share call.
    new Thread(createExportTask(publisher, exportSettings, context, record, options, settings)).start();
  }

  private static Runnable createExportTask(final ReportHelper.PublisherFilter publisher, final FileUtils.ExportSettings exportSettings, final Activity context, final ReportDataSource.ReportRecord record, final ReportDataSource.ReportOptions options, final CardReport.ReportSettings settings) {
    return new Runnable() {

      @Override
      public void run() {

        FileUtils.StoredFile fileRef = FileUtils.getStoredFolder(context);

        // When the folder fails the accessibility check for these export settings, nothing is
        // written or shared and the task ends silently.
        if (fileRef.isAccessible(context, exportSettings)) {
          ErrorHandler.showMessage(context, R.string.message_share_file);
          // A null Uri means the template did not open, its layout was not recognized, saving gave
          // null, or an error was logged; no share happens in any of these cases.
          Uri fileUri = writeExportFile(context, record, options, settings, fileRef);
          if (fileUri != null) {
            long publisherId = publisher.getId();
            Bitmap avatar = ReportHelper.getPhoto(publisherId, context);
            FileUtils.share(exportSettings, fileUri, context, context.getString(R.string.monthly_report_type), record.id, ReportHelper.getSubject(publisherId), R.drawable.ic_person_white_24px, avatar, ReportHelper.getExportExtras(context));
          }
        }

      }

    };
  }

  /**
   * The template path comes from preferences. The name argument passed to open is "S4_" followed
   * by the report id, so id "42" gives "S4_42". The method returns whatever file.save() returns,
   * or null on any other path.
   */
  public static Uri writeExportFile(Activity context, ReportDataSource.ReportRecord report, ReportDataSource.ReportOptions options, CardReport.ReportSettings settings, FileUtils.StoredFile fileRef) {

    ExcelFile file = new ExcelFile(context);

    try {

      if (file.open(ReportsPreference.GetS4File(context), true, fileRef, "S4_".concat(report.id))) {

        ReportLabels labels = new ReportLabels(context, file);

        // Returning here still runs the finally block, so the file is closed; the ReportLabels
        // constructor has already reset it.
        if (labels.isUnrecognized()) {
          return null;
        }

        file.writeCell(labels.getTitle(), report.id);
        file.writeCell(labels.getUnitLabel(), report.period.getDisplayText(context));

        // The 2023 layout writes a header section instead of the amount, average and goal lines,
        // and writes the publisher footer only when options.mode is not zero; the older layouts
        // always write the footer.
        if (labels.format == ReportFormat.normal2023) {
          file.writeSection(labels.getHeader(), true);
          if (options.mode != 0) {
            file.writeCell(labels.getFooter(), report.publisher.getText(context));
          }
        } else {
          file.writeLine(labels.getAmountLabel(), report.amount);
          file.writeLine(labels.getAverageLabel(), report.average);
          file.writeLine(labels.getGoalLabel(), report.goal);
          file.writeCell(labels.getFooter(), report.publisher.getText(context));
        }

        file.writeLine(labels.getSummaryLabel(), report.title);

        String notes = buildNotes(context, report, options, settings);
        // The notes block is written only when buildNotes returns non-empty text, and its width is
        // measured from the notes label string.
        if (!StringUtils.isEmpty(notes)) {
          float width = com.service.common.CommonUtils.measureText(context.getString(R.string.label_notes));
          file.writeBlock(labels.getSubtitle(), notes, width);
        }

        return file.save();

      }

    } catch (Exception error) {
      // Exceptions are logged and not rethrown, so the caller sees only a null result.
      ErrorHandler.logError(error, context);
    } finally {
      file.close();
    }

    return null;
  }

  /**
   * Joins up to four parts in a fixed order: the read-only label when mode is 1, the formatted
   * count when it is above zero, the extras text labeled with the getLdcTitle title when it has
   * entries, and then the free notes. Separators go only between parts: "; " before the middle
   * parts and ";\n" before the notes. For example, mode 1, count 3, no extras and notes "late"
   * give the read-only label, "; ", the formatted count, ";\n", and "late". The result is empty
   * when no part applies.
   */
  public static String buildNotes(Activity context, ReportDataSource.ReportRecord report, ReportDataSource.ReportOptions options, CardReport.ReportSettings settings) {
    StringBuilder builder = new StringBuilder();

    if (options.mode == 1) {
      builder.append(context.getString(R.string.label_readonly));
    }

    if (report.count > 0) {
      if (builder.length() > 0) {
        builder.append("; ");
      }
      builder.append(StringUtils.formatLabel(context, settings.getShareMode(), String.valueOf(report.count)));
    }

    if (report.extras.count() > 0) {
      if (builder.length() > 0) {
        builder.append("; ");
      }
      builder.append(StringUtils.formatLabeled(context, ReportHelper.getLdcTitle(context), report.extras.getText(context)));
    }

    if (!StringUtils.isEmpty(report.notes)) {
      if (builder.length() > 0) {
        builder.append(";\n");
      }
      builder.append(report.notes);
    }
    return builder.toString();
  }

  /**
   * Works out the template's layout once, at construction, and supplies that layout's cell labels
   * to writeExportFile.
   */
  public static class ReportLabels {

    private ReportFormat format = ReportFormat.notRecognized;

    private Context context;

    /**
     * Sheet names are checked in priority order and the first match wins. Spain1 and spain2 share
     * a footer sheet, so the presence of the spain1 title sheet decides between them. If nothing
     * matches, format stays notRecognized and the file is reset.
     */
    public ReportLabels(Context context, ExcelFile file) {
      this.context = context;

      if (file.hasSheet(context.getString(R.string.report_title_2023))) {
        format = ReportFormat.normal2023;
      } else if (file.hasSheet(context.getString(R.string.report_footer))) {
        format = ReportFormat.normal;
      } else if (file.hasSheet(context.getString(R.string.report_footer_russian1))) {
        format = ReportFormat.russian1;
      } else if (file.hasSheet(context.getString(R.string.report_footer_spain1))) {
        format = file.hasSheet(context.getString(R.string.report_title_spain1)) ? ReportFormat.spain1 : ReportFormat.spain2;
      }

      if (isUnrecognized()) {
        file.reset();
      }
    }

    /**
     * Each getter maps the format to a string resource and falls back to the plain resource for
     * any format without its own case. Here russian1 has no case, so it gets report_title.
     */
    public String getTitle() {
      switch (format) {
      case normal2023:
        return context.getString(R.string.report_title_2023);
      case spain1:
        return context.getString(R.string.report_title_spain1);
      case spain2:
        return context.getString(R.string.report_title_spain2);
      default:
        return context.getString(R.string.report_title);
      }
    }

    public String getSubtitle() {
      switch (format) {
      case normal2023:
        return context.getString(R.string.report_subtitle_2023);
      case spain1:
        return context.getString(R.string.report_subtitle_spain1);
      case spain2:
        return context.getString(R.string.report_subtitle_spain2);
      case russian1:
        return context.getString(R.string.report_subtitle_russian1);
      default:
        return context.getString(R.string.report_subtitle);
      }
    }

    /**
     * The header is the same for every format; writeExportFile uses it only for the 2023 layout.
     */
    public String getHeader() {
      return context.getString(R.string.report_header);
    }

    public String getFooter() {
      switch (format) {
      case normal2023:
        return context.getString(R.string.report_footer_2023);
      case spain1:
        return context.getString(R.string.report_footer_spain1);
      case spain2:
        return context.getString(R.string.report_footer_spain2);
      case russian1:
        return context.getString(R.string.report_footer_russian1);
      default:
        return context.getString(R.string.report_footer);
      }
    }

    /**
     * Russian1 has no case here either, so it falls back to report_unit.
     */
    public String getUnitLabel() {
      switch (format) {
      case normal2023:
        return context.getString(R.string.report_unit_2023);
      case spain1:
        return context.getString(R.string.report_unit_spain1);
      case spain2:
        return context.getString(R.string.report_unit_spain2);
      default:
        return context.getString(R.string.report_unit);
      }
    }

    public String getAmountLabel() {
      switch (format) {
      case spain1:
        return context.getString(R.string.report_amount_spain1);
      case spain2:
        return context.getString(R.string.report_amount_spain2);
      case russian1:
        return context.getString(R.string.report_amount_russian1);
      default:
        return context.getString(R.string.report_amount);
      }
    }

    public String getGoalLabel() {
      switch (format) {
      case spain1:
        return context.getString(R.string.report_goal_spain1);
      case spain2:
        return context.getString(R.string.report_goal_spain2);
      case russian1:
        return context.getString(R.string.report_goal_russian1);
      default:
        return context.getString(R.string.report_goal);
      }
    }

    public String getAverageLabel() {
      switch (format) {
      case spain1:
        return context.getString(R.string.report_average_spain1);
      case spain2:
        return context.getString(R.string.report_average_spain2);
      case russian1:
        return context.getString(R.string.report_average_russian1);
      default:
        return context.getString(R.string.report_average);
      }
    }

    public String getSummaryLabel() {
      switch (format) {
      case normal2023:
        return context.getString(R.string.report_summary_2023);
      case spain1:
        return context.getString(R.string.report_summary_spain1);
      case spain2:
        return context.getString(R.string.report_summary_spain2);
      case russian1:
        return context.getString(R.string.report_summary_russian1);
      default:
        return context.getString(R.string.report_summary);
      }
    }

    public boolean isUnrecognized() {
      return (format == ReportFormat.notRecognized);
    }

  }

  /**
   * NotRecognized is the value a ReportLabels holds until a sheet name matches.
   */
  public static enum ReportFormat {
    normal, russian1, spain1, spain2, normal2023, notRecognized
  }

}
