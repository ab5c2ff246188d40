/*
 * Card showing a report's averages from ReportDataSource.ReportData, one labelled line per metric.
 * bindReport first calls isCardVisible, which decides whether the card shows and also sets
 * isLegacyOnly; setStatField then reads isLegacyOnly, so this order must be kept. The public
 * metrics field must be set before bindReport, because the miles line reads its reportType and
 * share mode. The legacy-fields preference is read once, in the constructor.
 */
package com.service.reports;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.DateUtils;
import com.service.reports.preferences.GeneralPreference;

import java.util.Locale;

public class CardAverage extends LinearLayout {

    private TextView milesText;
    private TextView placementsText;
    private TextView videoText;
    private TextView notesText;
    private TextView timeText;
    private TextView bibleStudiesText;
    private TextView returnVisitsText;
    private TextView timeLdcText;

    /**
     * Read by bindReport for the miles line; this class never assigns it.
     */
    public CardReport.ReportSettings metrics;
    private boolean isLegacyOnly; // detectado en isCardVisible()
    public boolean legacyFieldsEnabled;
    private Context context;

    public CardAverage(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.card_average, this, true);
        this.context = context;

        timeText = (TextView) findViewById(R.id.txtTime);
        timeLdcText = (TextView) findViewById(R.id.txtTimeLDC);
        milesText = (TextView) findViewById(R.id.txtMiles);
        placementsText = (TextView) findViewById(R.id.txtPlacements);
        videoText = (TextView) findViewById(R.id.txtVideo);
        returnVisitsText = (TextView) findViewById(R.id.txtReturnVisits);
        bibleStudiesText = (TextView) findViewById(R.id.txtBibleStudies);
        notesText = (TextView) findViewById(R.id.txtNotes);

        // Leer la preferencia en tiempo de ejecución
        legacyFieldsEnabled = GeneralPreference.IsLegacyFieldsEnabled(context);
    }

    /**
     * Hides the card when there is no average. A legacy report with legacy fields disabled shows
     * only when periodType is 0; every other case shows.
     */
    private boolean isCardVisible(ReportDataSource.ReportData data) {

        if (data.average == null) {
            return false;
        }

        isLegacyOnly = ReportHelper.isLegacyReport(data.average.reportType);

        if (isLegacyOnly && !legacyFieldsEnabled) {
            return data.periodType == 0;
        } else {
            return true;
        }
    }

    /**
     * Formatea un float mostrando un dígito decimal
     */
    public static String formatOneDecimal(float value) {
        // Uses the default locale, so the decimal separator follows the device: 7.0f gives "7.0"
        // or "7,0".
        return String.format(
                Locale.getDefault(),
                "%.1f",
                value
        );
    }

    /**
     * Joins the label string, a separator string resource, a space and the value at one decimal.
     */
    private String formatLabeledValue(int labelRes, float value) {

        return context.getString(labelRes)
                + context.getString(2131755349)
                + " "
                + formatOneDecimal(value);
    }

    private String formatLabeledTime(String label, DateUtils.ServiceTime time) {
        return label + context.getString(2131755349)
                + " " + time.format(context);
    }

    /**
     * Hidden lines also get null text, so no earlier value stays behind.
     */
    private void setStatField(TextView view, int labelRes, float value) {

        if (isLegacyOnly && !legacyFieldsEnabled) {
            view.setText(null);
            view.setVisibility(GONE);
        } else {
            view.setText(formatLabeledValue(labelRes, value));
            view.setVisibility(VISIBLE);
        }
    }

    public void bindReport(ReportDataSource.ReportData data, String strTimeLDC) {

        if (!isCardVisible(data)) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);

        // Average time per day (month periods):
        if (data.periodType == 0) {
            // The time line is shown only for periodType 0.
            timeText.setText(data.average.time.format(context));
            timeText.setVisibility(VISIBLE);
        } else {
            timeText.setText(null);
            timeText.setVisibility(GONE);
        }

        // LDC hours in the period:
        if (data.average.timeLdc.isZero()) {
            timeLdcText.setVisibility(GONE);
        } else {
            timeLdcText.setText(formatLabeledTime(strTimeLDC, data.average.timeLdc));
            timeLdcText.setVisibility(VISIBLE);
        }

        // reportType 0 hides miles; otherwise the label resource id comes from
        // metrics.getShareMode().
        if (metrics.reportType == 0) {
            milesText.setVisibility(GONE);
        } else {
            milesText.setVisibility(VISIBLE);
            milesText.setText(formatLabeledValue(metrics.getShareMode(), data.average.miles));
        }

        setStatField(placementsText, 2131755437, data.average.placements);
        setStatField(videoText, 2131755452, data.average.videos);
        setStatField(returnVisitsText, 2131755444, data.average.returnVisits);

        // Estudios bíblicos SIEMPRE visibles
        bibleStudiesText.setText(formatLabeledValue(
                2131755421,
                data.average.bibleStudies
        ));

        // Notes text is set even when null or empty, and the view's visibility is not changed.
        notesText.setText(data.average.notes);
    }

}
