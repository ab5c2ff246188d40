/*
 * Robolectric tests of DateUtils. They cover CalendarDate arithmetic with rollover and
 * end-of-month clamping, service-year numbering in which September opens the next year, periods by
 * unit, Bundle save and restore including the from/to range, and title and stamp formatting with
 * the default English resources. They also cover ServiceTime arithmetic, formatting and negative
 * values.
 */
package com.service.common;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;

import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.ServiceTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static void assertDate(int y, int m, int d, CalendarDate date) {
        // Comparing one joined string makes a failure show the whole date at once.
        assertEquals(y + "-" + m + "-" + d, date.year + "-" + date.month + "-" + date.day);
    }

    @Test
    public void arithmeticRollsOver() {
        CalendarDate d = new CalendarDate(2024, 12, 15);
        d.addMonths(1);
        assertDate(2025, 1, 15, d);
        d = new CalendarDate(2024, 2, 1);
        // 1 Feb + 1 month gives 1 Mar, and one day back gives 29 Feb, because 2024 is a leap year.
        d.addMonths(1);
        d.addDays(-1);
        assertDate(2024, 2, 29, d);
        d = new CalendarDate(2025, 1, 31);
        // 31 Jan + 1 month is clamped to 28 Feb 2025. One year back keeps the 28th in 2024, and
        // one day forward then lands on the leap day.
        d.addMonths(1);
        assertDate(2025, 2, 28, d);
        d.addYears(-1);
        d.addDays(1);
        assertDate(2024, 2, 29, d);
        d = new CalendarDate(2025, 12, 31);
        // Shifting by one day must cross the year end.
        d.shiftScheduled(1);
        assertDate(2026, 1, 1, d);
    }

    @Test
    public void serviceYearPeriodsAndComparisons() {
        // September 2025 through August 2026 all belong to service year 2026.
        assertEquals(2026, new CalendarDate(2025, 9, 1).getYear());
        assertEquals(2026, new CalendarDate(2026, 8, 31).getYear());
        CalendarDate start = new CalendarDate(2025, 1, 1);
        start.unit = 1;
        CalendarDate bar = start.copy();
        // With unit 1, period 13 goes 13 months from 1 Jan 2025 to 1 Feb 2026. With unit 0 below,
        // period 31 goes 31 days to 1 Feb 2025.
        bar.setPeriod(13);
        assertDate(2026, 2, 1, bar);
        start.unit = 0;
        bar = start.copy();
        bar.setPeriod(31);
        assertDate(2025, 2, 1, bar);
        assertTrue(bar.isAfter(start));
        // isAfter is strict, so a copy of the same date is not after it.
        assertFalse(start.isAfter(start.copy()));
        assertTrue(start.isSameMonth(new CalendarDate(2025, 1, 20)));
        // The same month with a different day is isSameMonth but not isSameAs.
        assertFalse(start.isSameAs(new CalendarDate(2025, 1, 20)));
    }

    @Test
    public void bundleRoundTrip() {
        Bundle b = new Bundle();
        new CalendarDate(2025, 3, 9).saveState(b, "Next");
        assertTrue(new CalendarDate(b, "Next").isSameAs(new CalendarDate(2025, 3, 9)));
        // Only keys for "Next" were written, so reading with the constructor that takes no key
        // gives an empty date.
        assertTrue(new CalendarDate(b).isEmpty());
        CalendarDate range = new CalendarDate(2025, 5, 1);
        range.from = new CalendarDate(2024, 9, 1);
        range.to = new CalendarDate(2025, 8, 31);
        range.saveTo(b);
        CalendarDate read = new CalendarDate(b);
        assertTrue(read.isSameAs(range) && read.from.isSameAs(range.from) && read.to.isSameAs(range.to));
    }

    @Test
    public void titles() {
        CalendarDate d = new CalendarDate(2025, 3, 5);
        // Type 1 titles a month, and type 5 spans the service year from September to August. Type
        // 3 titles the week, which for Wednesday 5 March 2025 is expected to show the 3rd and the
        // 9th.
        assertEquals("March 2025", DateUtils.formatTitle(ctx, d, 1).toString());
        String year = DateUtils.formatTitle(ctx, d, 5).toString();
        assertTrue(year, year.contains("September 2024") && year.contains("August 2025"));
        String week = DateUtils.formatTitle(ctx, d, 3).toString();
        assertTrue(week, week.contains("3") && week.contains("9"));
        String months = DateUtils.getPeriodTitle(ctx, d, 2).toString();
        assertTrue(months, months.contains("February") && months.contains("March"));
        // 5 March 2025 is a Wednesday, so the short weekday name is expected.
        assertEquals("Wed", d.formatDate(ctx));
        assertEquals("March", DateUtils.monthName(ctx, 3));
        // The file stamp is year then two-digit month.
        assertEquals("202503", d.getFileStamp());
        assertEquals("Sep 2024 - Aug 2025", d.formatRange());
    }

    @Test
    public void serviceTime() {
        ServiceTime t = new ServiceTime("5:30");
        // 5:30 minus 2:45 is 2:45. Adding 0:20 makes 3:05, which is 185 minutes or 185 / 60 ≈
        // 3.0833 hours. Taking 4 hours away leaves −55 minutes, formatted as "-0:55".
        t.add(-2, -45);
        assertEquals("2:45", t.format(ctx));
        t.add(0, 20);
        assertEquals(185, t.totalMinutes());
        assertEquals(3.0833, t.toDecimalHours(), 1e-3);
        t.add(-4, 0);
        assertTrue(t.isNegative());
        assertEquals("-0:55", t.format(ctx));
        // An empty string parses as zero time.
        assertTrue(new ServiceTime("").isZero());
    }
}
