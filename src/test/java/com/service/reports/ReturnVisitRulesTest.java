/*
 * Checks the rules behind the return-visit list and reminders directly against the database. It
 * covers which visits each period code shows around a fixed date, the sort clause the list hands
 * its loader, the delay a reminder notification offers, and that per-visit request codes never
 * collide. Every visit is saved for person 1 through ReturnVisitJobTest.visit, with dates written
 * as yyyymmdd integers.
 */
package com.service.reports;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.service.common.DateUtils.CalendarDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

import lists.BaseListFragment;

@RunWith(RobolectricTestRunner.class)
public class ReturnVisitRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ReportDataSource db = new ReportDataSource(app, false);

    /**
     * Unpacks a yyyymmdd integer; for example, 20260301 gives year 2026, month 3, day 1.
     */
    private long visit(int ymd) {
        return ReturnVisitJobTest.visit(db, 1, new CalendarDate(ymd / 10000, ymd / 100 % 100, ymd % 100));
    }

    /**
     * Rewrites a stored visit with a next-visit date under the Next prefix and an hour. Calendar
     * months are zero-based, so 1 is added. The minute is not zero-padded, so 10:00 is stored as
     * "10:0".
     */
    private void schedule(long id, Calendar next) {
        Bundle v = db.getReturnVisit(id);
        new CalendarDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1, next.get(Calendar.DATE)).saveState(v, "Next");
        v.putString("HourNext", next.get(Calendar.HOUR_OF_DAY) + ":" + next.get(Calendar.MINUTE));
        db.saveReturnVisit(v);
    }

    /**
     * Lists the visits the query returns for the period code around 15 March 2026, as yyyymmdd
     * values separated by spaces. For period 10 each value is followed by "/" and its Header
     * column.
     */
    private String list(int period) {
        StringBuilder s = new StringBuilder();
        try (Cursor c = db.queryReturnVisitList(new CalendarDate(2026, 3, 15), period, "Year, Month, Day", null, 0, 0)) {
            for (CalendarDate d; c.moveToNext(); ) s.append((d = new CalendarDate(c)).year * 10000 + d.month * 100 + d.day).append(period == 10 ? "/" + c.getInt(c.getColumnIndex("Header")) : " ");
        }
        return s.toString().trim();
    }

    @Test
    public void periodDates() {
        db.open();
        for (int d : new int[]{20250901, 20260110, 20260228, 20260301, 20260401, 20260831}) visit(d);
        Calendar next = Calendar.getInstance();
        // Calendar.set takes a zero-based month, so 2 is March: this next visit is 14 March 2026
        // at 10:00, before the list date.
        next.set(2026, 2, 14, 10, 0);
        schedule(visit(20250831), next);
        // Month 3 is April, so this next visit is 15 April 2026, after the list date. It is
        // therefore the only one period 10 shows, headed 202604.
        next.set(2026, 3, 15);
        schedule(visit(20260901), next);
        // Periods 1, 2 and 3 reach back one, two and three months from March 2026. Period 5 spans
        // September 2025 to August 2026, so the visits dated 31 August 2025 and 1 September 2026
        // never appear.
        assertEquals("20260301", list(1));
        assertEquals("20260228 20260301", list(2));
        assertEquals("20260110 20260228 20260301", list(3));
        assertEquals("20250901 20260110 20260228 20260301 20260401 20260831", list(5));
        // scheduled: a next visit from the date on, under its month
        assertEquals("20260901/202604", list(10));
    }

    @Test
    public void sortOrderText() {
        // Starts the list screen on its own, with only a publishers extra of -1.
        ReturnVisitsListActivity a = Robolectric.buildActivity(ReturnVisitsListActivity.class, new Intent().putExtra("publishers", -1L)).setup().get();
        BaseListFragment rows = (BaseListFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
        // The sort template: %1$s is the direction shared by Scheduled, Year and Month, and %2$s
        // is the tail that changes with the sort choice.
        String by = "Header DESC, Scheduled IS NULL, Scheduled %1$s, HourScheduled ASC, Year %1$s, Month %1$s, idGroup DESC, %2$s";
        // By default the list sorts newest first by day, then hour, then name.
        assertEquals(String.format(by, "DESC", "Day DESC, Hour DESC, FullName DESC"), rows.getLoaderArgs().getString("Filter"));
        // name: ascending on the first tap; the choice is kept
        a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(7));
        assertEquals(String.format(by, "ASC", "FullName ASC, Day ASC, Hour ASC"), rows.getLoaderArgs().getString("Filter"));
        // The choice persists as the menu item id in the returnVisits2 preferences.
        assertEquals(7, app.getSharedPreferences("returnVisits2", 0).getInt("IdMenuSort", 0));
    }

    @Test
    public void delayHours() {
        db.open();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        long id = visit(20260101);
        // minutes away, delay hours; the same visit each time
        for (int[] c : new int[][]{{48 * 60, 2}, {13 * 60 + 30, 2}, {12 * 60 + 30, 1}, {60, 1}, {-60, 1}}) {
            Calendar next = Calendar.getInstance();
            next.add(Calendar.MINUTE, c[0]);
            schedule(id, next);
            // The receiver is called directly with the notify action and a 3-hour reminder, so
            // every case reposts the same notification for the same visit.
            new AlarmReceiver().onReceive(app, new Intent("com.service.returnvisit.notify").putExtra("idReturnVisit", id).putExtra("HoursRemind", 3));
            var delay = shadowOf(nm).getNotification(ReportHelper.getReturnVisitNotifyId(id)).actions[0];
            // Visits 48 h or 13.5 h away get 2 hours; those 12.5 h or 1 h away, or already past,
            // get 1 hour. The switch therefore lies between 12.5 and 13.5 hours.
            assertEquals(c[1] == 1 ? "In 1 hour" : "In 2 hours", delay.title.toString());
            // The delay action's PendingIntent carries the same number in its Hours extra.
            assertEquals(c[1], shadowOf(delay.actionIntent).getSavedIntent().getIntExtra("Hours", 0));
        }
    }

    @Test
    public void requestCodesAreDistinctPerVisit() {
        Set<Integer> codes = new HashSet<>();
        Collections.addAll(codes, 1, 100, 101, 102); // the report's notification and requests
        // Each of 200 ids adds four codes plus 28 delay codes, 32 in all. The expected size of 4 +
        // 6400 fails on any collision among them or with the report's own codes.
        for (long id = 1; id <= 200; id++) {
            Collections.addAll(codes, ReportHelper.getReturnVisitNotifyId(id), ReportHelper.getReturnVisitOpenRequestCode(id),
                    ReportHelper.getReturnVisitTurnOffRequestCode(id), ReportHelper.visitCode(id, ReportHelper.KIND_ALARM));
            for (int h = 0; h < 28; h++) codes.add(ReportHelper.getReturnVisitDelayRequestCode(id, h));
        }
        assertEquals(4 + 200 * 32, codes.size());
    }
}
