/*
 * Turns bar x-values into axis labels for the report charts. DateAxisFormatter looks up the month
 * names once, in the configuration locale. On each call it offsets a copy of the start date by the
 * bar index.
 */
package charts;

import android.content.Context;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.service.common.DateUtils.CalendarDate;

import java.text.DateFormatSymbols;

/** Formatters of the report charts. */
public final class ChartFormatters {
    private ChartFormatters() {
    }

    /**
     * Bar index to its period label, counted from the chart's start date in the date's unit:
     * the day number (days) or the month name (months; short or long by axis mode).
     */
    public static class DateAxisFormatter implements IAxisValueFormatter {
        private final CalendarDate start;
        private final String[] months;

        public DateAxisFormatter(Context context, CalendarDate start, int axisMode) {
            this.start = start;
            DateFormatSymbols symbols = DateFormatSymbols.getInstance(context.getResources().getConfiguration().locale);
            months = axisMode == BarChartView.AXIS_LONG ? symbols.getMonths() : symbols.getShortMonths();
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // A copy, so the shared start date is not shifted by earlier calls.
            CalendarDate date = start.copy();
            // The float is truncated. In months, bar 2.0 from a January start gives March.
            date.setPeriod((int) value);
            // month is 1-based, hence the -1 for the array index.
            return date.unit == 1 ? months[date.month - 1] : String.valueOf(date.day);
        }
    }
}
