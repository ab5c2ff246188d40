/*
 * Drives return visits end to end in Robolectric. The main screen opens the list, and the list's
 * FAB opens the save form. The saved visit arms an alarm three hours before its next date. Further
 * visits are written straight to the database through the static helpers visit and person, which
 * ServiceJobTest and ReturnVisitRulesTest also call. The list's ListView is kept in the rows
 * field, and text, showsRows and option all read it, so they work only after it is assigned. Fired
 * alarms become notifications whose actions delay or turn off the visit, and the row menu clears
 * or deletes visits.
 */
package com.service.reports;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

/** Return visits from the main screen: schedule, list, sort, search, remind, clear, delete. */
@RunWith(RobolectricTestRunner.class)
public class ReturnVisitJobTest {
    /**
     * Saves a visit for an interested person on the given day and returns the new row id. The date
     * goes into the bundle with an empty key prefix, whereas the next-visit date elsewhere uses
     * the "Next" prefix.
     */
    static long visit(ReportDataSource db, long idInterested, CalendarDate day) {
        Bundle v = new Bundle();
        v.putLong("idInterested", idInterested);
        day.saveState(v, "");
        return db.saveReturnVisit(v);
    }

    /**
     * Stores an interested person with only a full name and returns the id that visits point to
     * through idInterested.
     */
    static long person(ReportDataSource db, String name) {
        Bundle p = new Bundle();
        p.putString("FullName", name);
        return db.saveInterested(p);
    }

    /**
     * The list fragment's view; it is null until the test assigns it, after the list screen has
     * received the form's result.
     */
    private ListView rows;

    private String text(int row, int view) {
        return ((TextView) rows.getChildAt(row).findViewById(view)).getText().toString();
    }

    /**
     * Waits up to 5000 ms until both the adapter count and the laid-out child count equal the
     * expected rows, so child views are never read before layout has caught up with the adapter.
     */
    private void showsRows(int count) {
        UiTestUtil.idleUntil(() -> rows.getAdapter().getCount() == count && rows.getChildCount() == count, 5000);
    }

    /**
     * Opens the row menu of the visit with this id, picks the item and confirms the dialog that
     * follows. The scan assumes the id is in the adapter, and getChildAt assumes that row is on
     * screen.
     */
    private void option(ReturnVisitsListActivity list, long id, int item) {
        int row = 0;
        while (rows.getItemIdAtPosition(row) != id) row++;
        list.EditClickHandler(rows.getChildAt(row).findViewById(R.id.btnEdit));
        list.onContextItemSelected(new RoboMenuItem(item));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void scheduleListEditAndRemindReturnVisits() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ReportDataSource db = new ReportDataSource(app, false);
        db.open();
        long idCarla = person(db, "Carla Ruiz"), idAna = person(db, "Ana Diaz");
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefConfRemindReport", false).apply(); // only visit alarms
        var main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The view with id 103 starts the list screen for a result. Robolectric does not launch
        // it, so its intent is replayed into a freshly built ReturnVisitsListActivity.
        main.findViewById(103).performClick();
        Intent start = shadowOf(main).getNextStartedActivityForResult().intent;
        var list = Robolectric.buildActivity(ReturnVisitsListActivity.class, start).setup().get();

        // FAB: Carla today, next visit in 2 days at 10:00, reminder 3 hours before
        list.findViewById(R.id.fab).performClick();
        start = shadowOf(list).getNextStartedActivityForResult().intent;
        var form = Robolectric.buildActivity(ReturnVisitDetailSave.class, start).setup().get();
        form.findViewById(R.id.btnPerson).performClick();
        // Answers the person picker with result code -1 (RESULT_OK), Carla's id and her name,
        // without running the picker screen.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, -1, new Intent().putExtra("_id", idCarla).putExtra("FullName", "Carla Ruiz"));
        CalendarDate today = DateUtils.today(), next = today.copy();
        next.addDays(2);
        form.findViewById(R.id.btnDateNext).performClick();
        var picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based while CalendarDate months start at 1, hence
        // next.month - 1.
        picker.updateDate(next.year, next.month - 1, next.day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) form.findViewById(R.id.txtHourNext)).setText("10:00");
        ((EditText) form.findViewById(R.id.txtHoursRemind)).setText("3");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_save));
        long id = shadowOf(form).getResultIntent().getLongExtra("idReturnVisit", 0);
        var alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm is the next-visit time less the reminder. With 3 hours, it is 3 * 3600000 ms
        // before 10:00 two days from now, which is 07:00 that day.
        assertEquals(ReturnVisitHelper.DateNext(next, "10:00") - 3 * 3600000L, alarms.peekNextScheduledAlarm().triggerAtTime);

        // Carla and Ana this month, Carla next month
        CalendarDate first = new CalendarDate(today.year, today.month, 1), nextMonth = first.copy();
        nextMonth.addMonths(1);
        // Only the id of Carla's first-of-month visit is kept, for the deletion at the end.
        long idSecond = visit(db, idCarla, first);
        visit(db, idAna, first);
        visit(db, idCarla, nextMonth);
        // Passing the form's result back makes the list load. It shows this month's three visits;
        // next month's visit lies outside the default period.
        shadowOf(list).receiveResult(start, -1, shadowOf(form).getResultIntent());
        rows = (ListView) list.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        showsRows(3);
        assertEquals("Carla Ruiz", text(0, R.id.txtFullName));
        // Menu item 7 sorts by name, so once the reload finishes Ana comes before Carla.
        list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().findItem(7));
        UiTestUtil.idleUntil(() -> "Ana Diaz".equals(text(0, R.id.txtFullName)), 5000);
        ((SearchView) shadowOf(list).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery("Carla", false);
        // The search narrows the list to Carla's two visits this month. Only the first row shows
        // the month header; the second row, in the same month, hides it.
        showsRows(2);
        assertEquals(first.format(list), text(0, R.id.txtHeader));
        assertFalse(rows.getChildAt(1).findViewById(R.id.txtHeader).isShown());
        // next period (default: two months): next month's visit on top
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_next));
        showsRows(3);
        assertEquals(nextMonth.format(list), text(0, R.id.txtHeader));

        // reminder of Carla; delay (2 hours: 2 days away), turn off
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        var notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification id is derived from the visit id, so each visit has its own
        // notification.
        Notification n = notes.getNotification(ReportHelper.getReturnVisitNotifyId(id));
        assertEquals("Carla Ruiz", n.extras.getString(Notification.EXTRA_TITLE));
        // The time is taken before the delay action runs, so the gap to the rearmed alarm can be
        // checked in seconds.
        long now = System.currentTimeMillis();
        n.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        // Two days away, the delay action offers 2 hours: the new alarm falls 7200 s after now,
        // within a 2 s tolerance.
        assertEquals(2 * 3600, (alarms.peekNextScheduledAlarm().triggerAtTime - now) / 1000, 2);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        // The second action turns the reminder off. It removes the notification, marks the visit
        // Done and leaves no alarm scheduled.
        notes.getNotification(ReportHelper.getReturnVisitNotifyId(id)).actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, notes.size());
        assertEquals(1, db.getReturnVisit(id).getInt("Done"));
        assertNull(alarms.peekNextScheduledAlarm());

        // clear the next visit, delete another
        option(list, id, 19);
        // Item 19 cleared the next visit, so DayNext now reads 0.
        assertEquals(0, db.getReturnVisit(id).getInt("DayNext"));
        // Item 12 deletes the visit: the list drops to two rows and the database no longer has the
        // row.
        option(list, idSecond, 12);
        showsRows(2);
        assertNull(db.getReturnVisit(idSecond));
    }
}
