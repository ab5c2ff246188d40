/*
 * Holds one static calculation: a month's combined minutes minus its LDC minutes, clamped to the
 * month's length in minutes.
 */
package w3;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class DurationMath {
    private DurationMath() {
    }

    /**
     * Minutes of a month's combined time that are not LDC time (combined - LDC), for the monthly
     * "Minutes LDC" export column: never below 0 nor above the length of that month (1-12).
     */
    public static int between(int totalCombinedMinutes, int totalLdcMinutes, int year, int month) {
        // GregorianCalendar months are zero-based, hence month - 1. February 2024 has 29 days,
        // giving 29 × 1440 = 41760 minutes.
        int monthMinutes = new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH) * 24 * 60;
        // A larger LDC total makes the difference negative, and that gives 0.
        return Math.max(0, Math.min(monthMinutes, totalCombinedMinutes - totalLdcMinutes));
    }
}
