/*
 * Checks the figures the main screen shows against a fixed set of service days for publisher
 * filter 7. One March 2024 date serves as the month, and as the date inside the service year
 * running from September 2023. `setUp` writes five days: three in March (two of them on the 5th),
 * one in April with LDC time, and one in October 2023. Each test loads a month (period 1) or a
 * year (period 5) and traces the sums, averages and chart entries.
 */
package com.service.reports;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.os.Bundle;

import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.ServiceTime;
import com.service.reports.ReportDataSource.ReportData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Figures of the main screen: totals, averages, rows, S-4 form, LDC. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest {
    private final CalendarDate march = new CalendarDate(2024, 3, 15);
    private ReportDataSource data;

    @Before
    public void setUp() {
        // Every row saved and loaded goes through this publisher filter.
        data = new ReportDataSource(RuntimeEnvironment.getApplication(), false, new ReportHelper.PublisherFilter(7, "Ana", true));
        data.open();
        day(2024, 3, 3, 150, 0, 3, 0); // 2:30, 3 placements
        day(2024, 3, 5, 75, 0, 0, 1);  // 1:15, a study
        // A second report on the same day stays its own row and adds 50 LDC minutes.
        day(2024, 3, 5, 50, 50, 0, 0); // same day: 0:50 and 0:50 LDC
        day(2024, 4, 10, 45, 40, 0, 0);
        day(2023, 10, 2, 60, 0, 2, 0);
    }

    /**
     * Values map by position onto `k`, so each call needs all seven of them.
     */
    private void day(int... v) { // y, m, d, minutes, LDC minutes, placements, studies
        Bundle s = new Bundle();
        String[] k = {"Year", "Month", "Day", "Minutes", "MinutesLDC", "Placements", "BibleStudies"};
        for (int i = 0; i < k.length; i++) s.putInt(k[i], v[i]);
        data.saveService(s);
    }

    private static int col(Cursor c, String name) {
        return c.getInt(c.getColumnIndex(name));
    }

    private static String t(ServiceTime time) {
        return time.format(RuntimeEnvironment.getApplication());
    }

    @Test
    public void periodTotalsAndAverages() {
        ReportData month = data.load(march, 1);
        // March: 150 + 75 + 50 = 275 minutes, or 4:35.
        assertEquals("4:35", t(month.record.hours));
        assertEquals(0, month.periodType);
        // 275 / 2 = 137.5 minutes, shown as 2:18, with the half minute rounded up.
        assertEquals("2:18", t(month.average.time)); // per day with service: 275 / 2
        // One study over the two days with service.
        assertEquals(0.5f, month.average.bibleStudies, 0);
        assertEquals(2, month.entries.size()); // a bar per day with service, x = days after the 1st
        assertEquals(4f, month.entries.get(1).getX(), 0);
        // Day 5 is 75 + 50 = 125 field minutes. The LDC minutes are not counted.
        assertEquals(125 / 60f, month.entries.get(1).getY(), 1e-4);

        ReportData year = data.load(march, 5); // Sep 2023 - Aug 2024
        // October 60 + March 275 + April 45 = 380 minutes, or 6:20.
        assertEquals("6:20", t(year.record.hours));
        assertEquals(1, year.periodType);
        // 380 / 3 is about 126.7 minutes, shown as 2:07.
        assertEquals("2:07", t(year.average.time)); // per month with service: 380 / 3
        CalendarDate tapped = year.startDate.copy(); // the April bar
        // Bar index 2 is April. Its x, given to `setPeriod`, turns the year's start date into
        // April 2024.
        tapped.setPeriod((int) year.entries.get(2).getX());
        assertEquals(4, tapped.month);
        assertEquals(2024, tapped.year);

        ReportData empty = data.load(new CalendarDate(2024, 5, 1), 1);
        assertTrue(empty.entries.isEmpty());
        // A month without service has no bars and no average at all.
        assertNull(empty.average);
    }

    @Test
    public void dailyAndMonthlyRows() {
        try (Cursor c = data.query(march, 1)) { // a row per report, also two of one day
            // Three March rows: day 3 and the two reports of day 5.
            assertEquals(3, c.getCount());
            c.moveToLast();
            assertEquals(0, col(c, "Hours"));
            // The last row is the 50-minute report, split into 0 hours and 50 minutes.
            assertEquals(50, col(c, "Minutes"));
        }
        try (Cursor c = data.query(march, 5)) {
            assertEquals(3, c.getCount()); // Oct, Mar, Apr
            c.moveToPosition(1);
            assertEquals(2024, col(c, ReportDataSource.HEADER));
            // Position 1 is March, whose 275 minutes split into 4 hours and 35 minutes.
            assertEquals(4, col(c, "Hours"));
            assertEquals(35, col(c, "Minutes"));
        }
    }

    @Test
    public void auxMonthRules() {
        assertFalse(ReportHelper.isAuxMonth(new CalendarDate(2023, 10, 1)));
        assertTrue(ReportHelper.isAuxMonth(new CalendarDate(2023, 11, 1)));
        assertFalse(ReportHelper.isAuxRange(march)); // service year from Sep 2023
        assertTrue(ReportHelper.isAuxRange(new CalendarDate(2025, 3, 1)));
        // The report type of the average follows the month rules above: 0 in October 2023 and 1 in
        // March 2024. A year load always gives 0 here.
        assertEquals(0, data.load(new CalendarDate(2023, 10, 1), 1).average.reportType);
        assertEquals(1, data.load(march, 1).average.reportType);
        assertEquals(0, data.load(march, 5).average.reportType);
    }

    @Test
    public void ldcSplit() {
        ReportData month = data.load(new CalendarDate(2024, 4, 1), 1);
        assertEquals("0:45", t(month.record.hours));
        assertEquals("0:40", t(month.record.ldcTime));
        // The bar is 45 / 60 = 0.75 hours, without April's 40 LDC minutes.
        assertEquals(0.75f, month.entries.get(0).getY(), 1e-4); // bars count field service only
        ReportData year = data.load(march, 5);
        // LDC over the year: 50 in March + 40 in April = 90 minutes.
        assertEquals("1:30", t(year.record.ldcTime));
        try (Cursor c = data.query(march, 5)) {
            c.moveToPosition(1);
            // March's LDC row value, put back together into minutes.
            assertEquals(50, col(c, "HoursLDC") * 60 + col(c, "MinutesLDC"));
        }
    }
}
