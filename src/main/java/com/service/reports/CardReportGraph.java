/*
 * Bar chart card for a report's entries. bindData loads the entries, sizes the value text and bars
 * by how many there are, and hides the card when there are fewer than two. Tapping a bar turns its
 * x value into a period of startDate and passes it to onPointSelected along with the data set
 * index. The selection listener reads startDate and reportPeriod from the last bindData, so a tap
 * before any bind does nothing.
 */
package com.service.reports;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.service.common.CommonUtils;
import com.service.common.DateUtils;

import charts.BarChartView;
import charts.ChartFormatters;
import utils.ErrorHandler;

public class CardReportGraph extends BarChartView {

    /**
     * Labels exact values as whole numbers and other values with two decimals in the default
     * locale: 3.0 gives "3" and 2.5 gives "2.50".
     */
    public static class WholeNumberFormatter implements IValueFormatter {

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {

            if ((value % 1.0f) == 0) {
                return String.valueOf((int) value); // Si es entero, mostramos sin decimales
            } else {
                return String.format("%.2f", value); // Si tiene decimales, redondeamos a 2 decimales
            }
        }

    }

    private DateUtils.CalendarDate startDate;
    private int reportPeriod;

    public CardReportGraph(Context context, AttributeSet attrs) {
        super(context, attrs);

        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // startDate is null until bindData runs. A copy is changed, so the stored start
                // date is left as it is.
                if (startDate != null && e != null) {
                    DateUtils.CalendarDate calendarDate = startDate.copy();
                    // x is truncated to an int, so x 4.0 sets period 4 on the copy.
                    calendarDate.setPeriod((int)e.getX());
                    onPointSelected(new DateUtils.DataPoint(calendarDate, reportPeriod), h.getDataSetIndex());
                }
            }

            @Override
            public void onNothingSelected() {
                Log.e("TAG", "onValueSelected: " );
            }
        });

    }

    public void bindData (ReportDataSource.ReportData data) {

        startDate = data.startDate;
        reportPeriod = data.config.period;

        try {

            // Clears any previous highlight before new data is loaded.
            chart.highlightValues(null);

            // A single entry, or none, hides the chart.
            if (data.entries != null && data.entries.size() > 1) {

                BarDataSet set1;
                set1 = new BarDataSet(data.entries, context.getString(2131755619));

                set1.setColor(CommonUtils.getAccentColor(context));

                // Color for the values in the graph.
                set1.setValueTextColor(CommonUtils.getColor(context, R.color.com_secundary_text_dark));

                set1.setValueFormatter(new WholeNumberFormatter());

                int count = data.entries.size();

                // More bars get smaller value text: 9 bars use 7, 15 use 6 and 25 use 5.
                if (count < 10) {
                    set1.setValueTextSize(7f);
                } else if (count < 20 ) {
                    set1.setValueTextSize(6f);
                } else {
                    set1.setValueTextSize(5f);
                }

                BarData barData = new BarData(set1);

                float defaultWidth = barData.getBarWidth();

                // Few entries get narrower bars: 3 or fewer get 55% of the default width, 4 or 5
                // get 70%, exactly 6 gets 90%, and more keep the default.
                if (count <= 3) {
                    barData.setBarWidth(0.55f * defaultWidth);
                } else if (count < 6) {
                    barData.setBarWidth(0.7f * defaultWidth);
                } else if (count == 6) {
                    barData.setBarWidth(0.9f * defaultWidth);
                }

                chart.setData(barData);
                // Axis labels are formatted from startDate in the mode returned by getAxisMode.
                chart.getXAxis().setValueFormatter(new ChartFormatters.DateAxisFormatter(context, startDate, getAxisMode()));
                chart.invalidate();

                setVisibility(VISIBLE);

            } else {
                setVisibility(GONE);
            }

            // The zoom is reset whether the chart was shown or hidden.
            chart.fitScreen();

        } catch (Exception e) {
            // Any failure goes to ErrorHandler, and the chart may be left partly updated.
            ErrorHandler.handleException(e, context);
        }

    }

}
