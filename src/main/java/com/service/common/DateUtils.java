/*
 * Turns year/month/day values into Android-formatted titles and ranges, does calendar arithmetic
 * on them, and holds simple time and chart values. CalendarDate is the shared carrier: it is built
 * from a Bundle, a Cursor or the clock, moved with the add methods or setPeriod through a noon
 * Calendar, and written back with saveTo or putExtras, with the Bundle keys read and written in
 * matching pairs. The static title helpers copy a date before shifting it, so the caller's date is
 * left unchanged, and they pass pairs of millis() values to formatDateRange. ServiceTime keeps
 * hours and minutes as signed parts, and DataPoint pairs a date with a period.
 */
package com.service.common;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static android.text.format.DateUtils.FORMAT_ABBREV_WEEKDAY;
import static android.text.format.DateUtils.FORMAT_NO_MONTH_DAY;
import static android.text.format.DateUtils.FORMAT_NO_YEAR;
import static android.text.format.DateUtils.FORMAT_SHOW_DATE;
import static android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY;
import static android.text.format.DateUtils.FORMAT_SHOW_YEAR;

/**
 * Dates (months 1-12), service times and chart points. The service year runs September..August
 * and is named by the year in which it ends.
 */
public final class DateUtils {
    /**
     * Shows month and year without the day; used for single months, month spans and service years.
     */
    private static final int MONTH_YEAR = FORMAT_SHOW_DATE | FORMAT_SHOW_YEAR | FORMAT_NO_MONTH_DAY;

    private DateUtils() {
    }

    public static CalendarDate today() {
        Calendar c = Calendar.getInstance();
        // Calendar months run 0-11, so one is added to store months 1-12.
        return new CalendarDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** MainActivity groups: 1 month, 2 day, 3 week (Monday..Sunday), 5 service year, 10 goal (its service year). */
    public static CharSequence formatTitle(Context ctx, CalendarDate date, int groupId) {
        switch (groupId) {
            case 2:
                return date.getDescription(ctx);
            case 3:
                CalendarDate monday = date.copy();
                // DAY_OF_WEEK gives Sunday 1 to Saturday 7, and (day + 5) % 7 is the distance back
                // to Monday: Monday 2 gives 0, Wednesday 4 gives 2, Sunday 1 gives 6, so a Sunday
                // belongs to the week that began six days before.
                monday.addDays(-((date.toCalendar().get(Calendar.DAY_OF_WEEK) + 5) % 7));
                CalendarDate sunday = monday.copy();
                sunday.addDays(6);
                return range(ctx, monday, sunday, FORMAT_SHOW_DATE | FORMAT_SHOW_YEAR);
            case 5:
            case 10:
                // Goals share the service-year title, e.g. a date in October 2024 gives September
                // 2024 to August 2025.
                return serviceYear(ctx, date);
            default:
                return date.format(ctx);
        }
    }

    /** ReturnVisitsListActivity periods: 1 month, 2 / 3 the last two / three months up to the date's month, 5 service year. */
    public static CharSequence getPeriodTitle(Context ctx, CalendarDate date, int period) {
        if (period == 5)
            return serviceYear(ctx, date);
        // Every other period id, including 1, falls back to the single month of the date.
        if (period != 2 && period != 3)
            return date.format(ctx);
        CalendarDate first = date.copy();
        // Steps back period - 1 months: for May 2025 and period 3 the range starts in March 2025
        // and ends in May, and the day is kept, clipped to the shorter month if needed.
        first.addMonths(1 - period);
        return range(ctx, first, date, MONTH_YEAR);
    }

    public static String formatMonthYear(Context ctx, int month, int year) {
        return new CalendarDate(year, month, 1).format(ctx);
    }

    public static String monthName(Context ctx, int month) {
        // The fixed year and day 1 only make a valid instant; the flags drop both, so only the
        // month name is shown.
        return new CalendarDate(2000, month, 1).format(ctx, FORMAT_SHOW_DATE | FORMAT_NO_MONTH_DAY | FORMAT_NO_YEAR);
    }

    private static String serviceYear(Context ctx, CalendarDate date) {
        // getYear already gives the service year, so the range runs from September of the year
        // before to August of that year.
        int y = date.getYear();
        return range(ctx, new CalendarDate(y - 1, 9, 1), new CalendarDate(y, 8, 1), MONTH_YEAR);
    }

    private static String range(Context ctx, CalendarDate a, CalendarDate b, int flags) {
        // Both ends come from noon instants, so neither end slips a day across a DST change.
        return android.text.format.DateUtils.formatDateRange(ctx, a.millis(), b.millis(), flags);
    }

    /**
     * A mutable date. Bundles carry "Year"+key, "Month"+key, "Day"+key; absent keys give the empty
     * date (year 0), a missing day or month of a present year gives 1. unit is the step of
     * setPeriod (0 days, 1 months); from/to is an optional range ("From"/"To" keys).
     */
    public static class CalendarDate {
        /**
         * Month is 1-12 in these fields; Calendar's 0-based month is converted only in toCalendar
         * and add.
         */
        public int year, month, day;
        public int unit;
        public CalendarDate from, to;

        public CalendarDate(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        public CalendarDate(Bundle b, String key) {
            year = b.getInt("Year" + key);
            // Bundle.getInt returns the given default when the key is absent; year defaults to 0,
            // which marks the empty date, and then month and day stay 0 too.
            month = b.getInt("Month" + key, year == 0 ? 0 : 1);
            day = b.getInt("Day" + key, year == 0 ? 0 : 1);
        }

        /**
         * The main date uses the bare keys, and from and to are read only when their year key
         * exists, leaving them null otherwise; unit is never stored in a bundle, so a restored
         * date steps by days.
         */
        public CalendarDate(Bundle b) {
            this(b, "");
            if (b.containsKey("YearFrom"))
                from = new CalendarDate(b, "From");
            if (b.containsKey("YearTo"))
                to = new CalendarDate(b, "To");
        }

        public CalendarDate(Cursor c) {
            // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks one of
            // the three columns.
            this(c.getInt(c.getColumnIndexOrThrow("Year")), c.getInt(c.getColumnIndexOrThrow("Month")),
                    c.getInt(c.getColumnIndexOrThrow("Day")));
        }

        public CalendarDate copy() {
            CalendarDate d = new CalendarDate(year, month, day);
            d.unit = unit;
            // from and to are copied as well, so moving the copy's range leaves this date's range
            // untouched.
            d.from = from == null ? null : from.copy();
            d.to = to == null ? null : to.copy();
            return d;
        }

        Calendar toCalendar() {
            Calendar c = Calendar.getInstance();
            // clear() zeroes seconds and milliseconds, so two dates with the same fields always
            // give the same millis.
            c.clear();
            c.set(year, month - 1, day, 12, 0); // noon: clear of DST shifts
            return c;
        }

        long millis() {
            return toCalendar().getTimeInMillis();
        }

        private void add(int field, int amount) {
            // The lenient Calendar carries the sum into months and years, e.g. March 30 minus 30
            // days gives February 28 or 29, and all three fields are read back after the carry.
            Calendar c = toCalendar();
            c.add(field, amount); // months and years keep the day, clipped to the month's length
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH) + 1;
            day = c.get(Calendar.DAY_OF_MONTH);
        }

        public void addDays(int days) {
            add(Calendar.DAY_OF_MONTH, days);
        }

        public void addMonths(int months) {
            add(Calendar.MONTH, months);
        }

        public void addYears(int years) {
            add(Calendar.YEAR, years);
        }

        /** The "scheduled" period (id 10) is one day: steps by days. */
        public void shiftScheduled(int steps) {
            addDays(steps);
        }

        /** Moves this date by index units (days or months), e.g. to the chart bar at that index. */
        public void setPeriod(int index) {
            // Any unit other than 1 steps by days.
            add(unit == 1 ? Calendar.MONTH : Calendar.DAY_OF_MONTH, index);
        }

        /** The service year of this date. */
        public int getYear() {
            // September to December belong to the service year that ends the next calendar year:
            // October 2024 gives 2025, and August 2025 also gives 2025.
            return month >= 9 ? year + 1 : year;
        }

        public boolean isEmpty() {
            return year == 0;
        }

        private int key() {
            // Packs the date into one decimal number, e.g. 2025-03-07 gives 20250307, so integer
            // order matches date order while month and day stay below 100.
            return (year * 100 + month) * 100 + day;
        }

        public boolean isAfter(CalendarDate other) {
            // other must not be null here, unlike in isSameAs.
            return key() > other.key();
        }

        public boolean isSameMonth(CalendarDate other) {
            // Day, unit and range are ignored.
            return year == other.year && month == other.month;
        }

        public boolean isSameAs(CalendarDate other) {
            return other != null && key() == other.key();
        }

        String format(Context ctx, int flags) {
            return android.text.format.DateUtils.formatDateTime(ctx, millis(), flags);
        }

        /** Month and year, e.g. "March 2025". */
        public String format(Context ctx) {
            return format(ctx, MONTH_YEAR);
        }

        /** Short weekday, e.g. "Mon" (list rows add the day number). */
        public String formatDate(Context ctx) {
            return format(ctx, FORMAT_SHOW_WEEKDAY | FORMAT_ABBREV_WEEKDAY);
        }

        public String formatWeekday(Context ctx) {
            return format(ctx, FORMAT_SHOW_WEEKDAY);
        }

        /** Date without weekday, e.g. "March 3, 2025". */
        public CharSequence formatTitle(Context ctx) {
            return format(ctx, FORMAT_SHOW_DATE | FORMAT_SHOW_YEAR);
        }

        public CharSequence formatSubtitle(Context ctx) {
            return formatWeekday(ctx);
        }

        /** Full date with weekday; "" for the empty date. */
        public String getDescription(Context ctx) {
            // The empty date is checked first, as its zero fields would otherwise be formatted by
            // the lenient Calendar as a real date.
            return isEmpty() ? "" : format(ctx, FORMAT_SHOW_DATE | FORMAT_SHOW_YEAR | FORMAT_SHOW_WEEKDAY);
        }

        /** from..to when set, else the service year, e.g. "Sep 2025 - Aug 2026". */
        public String formatRange() {
            CalendarDate a = from, b = to;
            if (a == null || b == null) {
                // Without both ends the service year is used, e.g. "Sep 2024 - Aug 2025" for a
                // date in October 2024; unlike the other formatters this uses the default locale,
                // not the Context.
                a = new CalendarDate(getYear() - 1, 9, 1);
                b = new CalendarDate(getYear(), 8, 1);
            }
            SimpleDateFormat f = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
            return f.format(a.toCalendar().getTime()) + " - " + f.format(b.toCalendar().getTime());
        }

        public String getFileStamp() {
            // Locale.US keeps the digits ASCII for file names; March 2025 gives "202503", and the
            // day is left out.
            return String.format(Locale.US, "%04d%02d", year, month);
        }

        public void saveState(Bundle b, String key) {
            // Keys match those read by the Bundle constructor, so saveTo followed by new
            // CalendarDate(bundle) restores the date, from and to.
            b.putInt("Year" + key, year);
            b.putInt("Month" + key, month);
            b.putInt("Day" + key, day);
        }

        public void saveTo(Bundle b) {
            saveState(b, "");
            if (from != null)
                from.saveState(b, "From");
            if (to != null)
                to.saveState(b, "To");
        }

        public void putExtras(Intent intent) {
            Bundle b = new Bundle();
            saveTo(b);
            intent.putExtras(b);
        }
    }

    /** Hours and minutes as given (negative allowed); add() carries and borrows. */
    public static class ServiceTime {
        /**
         * seconds is only shown by format(ctx, true); totalMinutes, add and the sign checks ignore
         * it.
         */
        public int hours, minutes, seconds;

        public ServiceTime(int hours, int minutes) {
            this.hours = hours;
            this.minutes = minutes;
        }

        /** Parses "H:mm" (or "H"); blank gives 0:00. */
        public ServiceTime(String text) {
            String t = text == null ? "" : text.trim();
            int i = t.indexOf(':');
            // Blank text leaves both parts 0; text that is not a number makes Integer.parseInt
            // throw NumberFormatException.
            if (!t.isEmpty())
                hours = Integer.parseInt(i < 0 ? t : t.substring(0, i).trim());
            // Without a colon the whole text is hours and minutes stay 0, so "2" gives 2:00 and
            // "1:45" gives 1:45.
            if (i >= 0)
                minutes = Integer.parseInt(t.substring(i + 1).trim());
        }

        public int totalMinutes() {
            return hours * 60 + minutes;
        }

        public boolean isZero() {
            return totalMinutes() == 0;
        }

        public boolean isNegative() {
            return totalMinutes() < 0;
        }

        public double toDecimalHours() {
            return totalMinutes() / 60.0;
        }

        public void add(int hours, int minutes) {
            // Integer division truncates toward zero, so both parts keep the total's sign: 1:40
            // plus 0:30 gives 130 minutes, i.e. 2:10, and a total of -90 gives -1 hours and -30
            // minutes.
            int total = totalMinutes() + hours * 60 + minutes;
            this.hours = total / 60;
            this.minutes = total % 60;
        }

        public String format(Context ctx) {
            return format(ctx, false);
        }

        /** "H:MM" ("-H:MM" when negative), with ":SS" when withSeconds. */
        public String format(Context ctx, boolean withSeconds) {
            // The sign is taken from the total and the digits from its absolute value, so -90
            // minutes prints "-1:30" rather than mixing signed parts.
            int t = Math.abs(totalMinutes());
            String s = String.format(Locale.getDefault(), "%s%d:%02d", isNegative() ? "-" : "", t / 60, t % 60);
            return withSeconds ? s + String.format(Locale.getDefault(), ":%02d", seconds) : s;
        }
    }

    /** A tapped chart bar: its date and the chart's period. */
    public static class DataPoint {
        public final CalendarDate date;
        public final int period;

        public DataPoint(CalendarDate date, int period) {
            // The date is stored as given, not copied.
            this.date = date;
            this.period = period;
        }
    }
}
