/*
 * Records service reports through ServiceDetailSave the way a user would, from the main screen's
 * FAB to the stored rows. It also checks how the form fills itself: reopening a row, adding
 * stopwatch time, raising the count with a picked return visit, dating a new report for a given
 * month, using the start-end hours dialog, and restoring the draft of an unsaved report. Fields
 * are found by a view tag equal to their column key, so type and text work by column name. A real
 * StopwatchService is bound before each test, row reads the database afresh after each save, and
 * result runs and answers any screen the form starts.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Consumer;

/** Recording a day's service report (ServiceDetailSave, started from the main screen's FAB). */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CalendarDate today = DateUtils.today();

    @Before
    public void bindStopwatch() {
        StopwatchService stopwatch = Robolectric.buildService(StopwatchService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StopwatchService.class), stopwatch.onBind(null));
    }

    /**
     * Runs everything queued on the main looper, so posted work is finished before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the form up to the resumed state, then drains the looper so its values have loaded.
     */
    private static ServiceDetailSave open(Intent intent) {
        ServiceDetailSave a = Robolectric.buildActivity(ServiceDetailSave.class, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Finds a form field whose view tag is the column key; findViewWithTag returns null when no
     * field has that tag.
     */
    private static EditText field(Activity a, String key) {
        return a.getWindow().getDecorView().findViewWithTag(key);
    }

    /**
     * Takes alternating key and value pairs, so the array must have an even length.
     */
    private static void type(Activity a, String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2)
            field(a, keyValues[i]).setText(keyValues[i + 1]);
    }

    private static String text(Activity a, String key) {
        return field(a, key).getText().toString();
    }

    /**
     * Builds an intent as the report screen receives it. Year is always set; Month is set only
     * when positive, and with 0 the form opens on today, as theDateOfANewReport checks.
     */
    private static Intent newReport(int year, int month) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceDetailSave.class).putExtra("Year", year);
        if (month > 0) intent.putExtra("Month", month);
        return intent;
    }

    /**
     * Opens a new data source (flag true) on each read, so every call sees what has been saved so
     * far. getService yields null for an id with no row.
     */
    private Bundle row(long id) {
        ReportDataSource data = new ReportDataSource(app, true);
        data.open();
        return data.getService(id);
    }

    @Test
    public void recordsADayFromTheMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fab).performClick();
        IntentForResult start = shadowOf(main).getNextStartedActivityForResult();
        // exactly ReportHelper.startReport's intent for the month shown, with the publisher filter
        assertEquals(6, start.requestCode);
        assertEquals(ServiceDetailSave.class.getName(), start.intent.getComponent().getClassName());
        // The extras are exactly these five keys and no others.
        assertEquals(new HashSet<>(Arrays.asList("Year", "Month", "publishers", "publisherName", "publisherSingle")),
                start.intent.getExtras().keySet());
        assertEquals(today.year, start.intent.getIntExtra("Year", 0));
        assertEquals(today.month, start.intent.getIntExtra("Month", 0));

        ServiceDetailSave a = open(start.intent);
        type(a, "Hours", "2", "Minutes", "30", "Placements", "3", "Video", "1", "ReturnVisits", "2", "BibleStudies", "1");
        ((TextView) a.findViewById(R.id.txtNotes)).setText("Door to door");
        // Saving finishes the screen with RESULT_OK and writes row 1, the first service row in the
        // fresh database.
        shadowOf(a).clickMenuItem(R.id.com_menu_save);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Bundle first = row(1);
        assertEquals(Arrays.asList(today.year, today.month, today.day, 2, 30, 3, 1, 2, 1, "Door to door"),
                Arrays.asList(first.getInt("Year"), first.getInt("Month"), first.getInt("Day"), first.getInt("Hours"),
                        first.getInt("Minutes"), first.getInt("Placements"), first.getInt("Video"),
                        first.getInt("ReturnVisits"), first.getInt("BibleStudies"), first.getString("Notes")));

        // the row reopens with its values; 75 minutes on the stopwatch go into its hours
        ReportHelper.openService(new ReportHelper.PublisherFilter(start.intent.getExtras()), main, first, 5);
        // openService starts the edit form from the main screen for a result; the started intent
        // is replayed into a new form.
        ServiceDetailSave b = open(shadowOf(main).getNextStartedActivityForResult().intent);
        assertEquals(Arrays.asList("2", "30", "3", "1", "2", "1", "Door to door"), Arrays.asList(text(b, "Hours"),
                text(b, "Minutes"), text(b, "Placements"), text(b, "Video"), text(b, "ReturnVisits"),
                text(b, "BibleStudies"), ((TextView) b.findViewById(R.id.txtNotes)).getText().toString()));
        // The first tap starts the stopwatch, the clock jumps 75 minutes, and the second tap stops
        // it and adds the time: 2:30 + 1:15 = 3:45.
        b.findViewById(R.id.fabAction).performClick();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(75));
        idle();
        b.findViewById(R.id.fabAction).performClick();
        idle();
        assertEquals("3", text(b, "Hours"));
        assertEquals("45", text(b, "Minutes"));
        shadowOf(b).clickMenuItem(R.id.com_menu_save);
        // Saving writes the added time back to row 1.
        assertEquals(45, row(1).getInt("Minutes"));

        // a second day gives a second row
        ServiceDetailSave c = open(start.intent);
        // Reopening the same new-report intent gives an empty form; nothing from the saved report
        // carries over.
        assertEquals("", text(c, "Hours"));
        c.findViewById(R.id.btnDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Picks a day other than today: the 1st, or the 2nd when today is the 1st, so the second
        // report lands on a different day.
        int day = today.day == 1 ? 2 : 1;
        // The picker's month is zero-based.
        picker.updateDate(today.year, today.month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // page 2: a visit to a person picked from the interested list, on the report's day; its count joins the form
        ReportDataSource db = new ReportDataSource(app, false);
        db.open();
        // Carla is stored straight into the database, so the interested list has exactly one row.
        long carla = ReturnVisitJobTest.person(db, "Carla Ruiz");
        c.findViewById(R.id.fabAdd).performClick();
        // fabAdd opens the interested list. Tapping Carla returns her as the result, and the form
        // then opens the return-visit form for her.
        result(c, InterestedListActivity.class, people -> {
            ListView list = people.findViewById(android.R.id.list);
            UiTestUtil.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000);
            // The row is clicked with Carla's id as its item id, matching what the list hands
            // back.
            list.performItemClick(null, 0, carla);
        });
        result(c, ReturnVisitDetailSave.class, form -> {
            ((EditText) form.findViewById(R.id.txtReturnVisit)).setText("1");
            shadowOf(form).clickMenuItem(R.id.com_menu_save);
        });
        // The visit's count of 1 is added to ReturnVisits on the form.
        assertEquals("1", text(c, "ReturnVisits"));
        type(c, "Hours", "1");
        shadowOf(c).clickMenuItem(R.id.com_menu_save);
        // The second report becomes row 2 on the chosen day and no third row is made. Visit 1 is
        // linked to service 2 on that same day.
        assertEquals(day, row(2).getInt("Day"));
        assertEquals(1, row(2).getInt("Hours"));
        assertNull(row(3));
        assertEquals(Arrays.asList(2L, day), Arrays.asList(db.getReturnVisit(1).getLong("idService"), db.getReturnVisit(1).getInt("Day")));

        // reopened: saving the visit unchanged, or opening it (10) and cancelling, keeps the count
        ReportHelper.openService(new ReportHelper.PublisherFilter(start.intent.getExtras()), main, row(2), 5);
        ServiceDetailSave d = open(shadowOf(main).getNextStartedActivityForResult().intent);
        // The visits list is the second fragment of the form.
        GroupsFragment visits = (GroupsFragment) d.getSupportFragmentManager().getFragments().get(1);
        ListView list = (ListView) visits.getView();
        UiTestUtil.idleUntil(() -> list.getAdapter().getCount() == 1, 5000);
        // Tapping the visit opens it, and saving it unchanged must not add to the count. Context
        // item 10 opens it too, and cancelling must leave the count alone.
        list.performItemClick(null, 0, 1);
        result(d, ReturnVisitDetailSave.class, form -> shadowOf(form).clickMenuItem(R.id.com_menu_save));
        d.onContextItemSelected(new RoboMenuItem(10));
        result(d, ReturnVisitDetailSave.class, form -> shadowOf(form).clickMenuItem(R.id.com_menu_cancel));
        // Both paths leave the count at 1, not 2 or 3.
        assertEquals("1", text(d, "ReturnVisits"));

        // a second report of the first day has a row of its own: it opens, saves unchanged and deletes alone
        ServiceDetailSave e = open(start.intent);
        type(e, "Hours", "1", "Placements", "1");
        shadowOf(e).clickMenuItem(R.id.com_menu_save);
        // Returning OK to the main screen makes its list reload; page 0 holds the day rows.
        shadowOf(main).receiveResult(start.intent, Activity.RESULT_OK, null);
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(0, false);
        ListView rows = main.findViewById(android.R.id.list);
        // There are three rows: two reports on the first day and one on the second.
        UiTestUtil.idleUntil(() -> rows.getCount() == 3, 5000);
        int at = 0;
        while (rows.getItemIdAtPosition(at) != 3) at++;
        rows.performItemClick(null, at, 3);
        IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        ServiceDetailSave f = open(edit.intent);
        assertEquals(Arrays.asList("1", "1"), Arrays.asList(text(f, "Hours"), text(f, "Placements")));
        shadowOf(f).clickMenuItem(R.id.com_menu_save);
        shadowOf(main).receiveResult(edit.intent, Activity.RESULT_OK, null);
        // Row 1 keeps 3:45 and 3 placements while row 3 has 1:00 and 1, so saving one report of a
        // day leaves the other untouched.
        assertEquals(Arrays.asList(3, 45, 3, 1, 0, 1), Arrays.asList(row(1).getInt("Hours"), row(1).getInt("Minutes"),
                row(1).getInt("Placements"), row(3).getInt("Hours"), row(3).getInt("Minutes"), row(3).getInt("Placements")));
        // Scrolls the row into view and waits for the list to settle, because the child index
        // below is the position less the first visible one.
        rows.setSelection(at);
        UiTestUtil.idleUntil(() -> rows.getCount() == 3 && rows.getFirstVisiblePosition() <= 1, 5000);
        // Long-presses the row, picks the third context-menu entry (index 2), and confirms the
        // dialog that follows.
        rows.showContextMenuForChild(rows.getChildAt(at - rows.getFirstVisiblePosition()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Row 3 is gone and row 1 keeps its minutes, so the delete removed only that report.
        assertNull(row(3));
        assertEquals(45, row(1).getInt("Minutes"));
    }

    /** Runs the screen that `from` started and hands its result back. */
    private static <T extends Activity> void result(Activity from, Class<T> screen, Consumer<T> use) {
        // Takes the latest intent the caller started for a result; each call handles one started
        // screen, in order.
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        T a = Robolectric.buildActivity(screen, started.intent).setup().get();
        use.accept(a);
        // Hands the screen's own result code and data back under the same intent, then runs any
        // queued work.
        shadowOf(from).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        idle();
    }

    @Test
    public void theDateOfANewReport() {
        // no month: today; this month: today; a later month: its first day; an earlier one: its last day
        CalendarDate later = today.copy(), earlier = today.copy();
        later.addMonths(1);
        earlier.addMonths(-1);
        // Finds the last day of the earlier month: its 1st, plus one month, minus one day. For
        // example, 1 January becomes 1 February, then 31 January.
        CalendarDate earlierEnd = new CalendarDate(earlier.year, earlier.month, 1);
        earlierEnd.addMonths(1);
        earlierEnd.addDays(-1);
        // The first case passes today.getYear() with no month.
        Intent[] starts = {newReport(today.getYear(), 0), newReport(today.year, today.month),
                newReport(later.year, later.month), newReport(earlier.year, earlier.month)};
        CalendarDate[] dates = {today, today, new CalendarDate(later.year, later.month, 1), earlierEnd};
        for (int i = 0; i < starts.length; i++) {
            ActivityController<ServiceDetailSave> c = Robolectric.buildActivity(ServiceDetailSave.class, starts[i]).setup();
            idle();
            assertEquals(dates[i].formatTitle(app), ((TextView) c.get().findViewById(R.id.txtTitle)).getText().toString());
            c.pause().stop().destroy();
        }
        // the end of a month of the service year that starts in September of the year given
        assertTrue(ServiceDetailSave.getServiceMonthEnd(3, 2020).isSameAs(new CalendarDate(2021, 3, 31)));
        assertTrue(ServiceDetailSave.getServiceMonthEnd(8, 2020).isSameAs(new CalendarDate(2021, 8, 31)));
        assertTrue(ServiceDetailSave.getServiceMonthEnd(9, 2020).isSameAs(new CalendarDate(2020, 9, 30)));
        assertTrue(ServiceDetailSave.getServiceMonthEnd(2, 2023).isSameAs(new CalendarDate(2024, 2, 29)));
    }

    @Test
    public void editHoursAddsTheTimeBetweenStartAndEnd() {
        ServiceDetailSave a = open(newReport(today.year, today.month));
        type(a, "Hours", "1", "Minutes", "40");
        // Each pair is a start and an end time; in the third pair the end comes before the start.
        String[][] cases = {{"09:00", "11:30"}, {"9:05", "10:00"}, {"11:30", "09:00"}};
        for (String[] times : cases) {
            // Menu item 2 opens the start-end dialog.
            shadowOf(a).clickMenuItem(2);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.txtHourStart)).setText(times[0]);
            EditText end = dialog.findViewById(R.id.txtHourEnd);
            end.setText(times[1]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            if (times[1].equals("09:00")) {
                // an end not later than the start: the error shows and the dialog stays
                assertEquals(a.getString(R.string.error_end_before_start), String.valueOf(end.getError()));
                assertTrue(dialog.isShowing());
            } else assertFalse(dialog.isShowing());
        }
        // 1:40 + 2:30 + 0:55
        assertEquals("5", text(a, "Hours"));
        // The total is 5:05: 100 + 150 + 55 = 305 minutes, that is, 5 hours 5 minutes. The
        // rejected pair adds nothing.
        assertEquals("5", text(a, "Minutes"));
    }

    @Test
    public void anUnsavedNewReportComesBackFromItsDraft() {
        ActivityController<ServiceDetailSave> left = Robolectric.buildActivity(ServiceDetailSave.class,
                newReport(today.year, today.month)).setup();
        idle();
        // Hours and placements are typed but never saved before the form is destroyed.
        type(left.get(), "Hours", "4", "Placements", "2");
        left.pause().stop().destroy();
        // Destroying an unsaved new form leaves a draft in the NewRecord-1 preferences.
        assertTrue(app.getSharedPreferences("NewRecord-1", 0).getAll().containsKey("Placements"));

        // A new report for the same month restores that draft.
        ServiceDetailSave back = open(newReport(today.year, today.month));
        assertEquals("4", text(back, "Hours"));
        assertEquals("2", text(back, "Placements"));
        // cancel with changes asks first; Yes drops the draft
        shadowOf(back).clickMenuItem(R.id.com_menu_cancel);
        // Because the form has changes, cancel shows a confirmation instead of finishing.
        assertFalse(back.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(back.isFinishing());
        // After Yes, a new form is empty again and no row 1 was saved.
        assertEquals("", text(open(newReport(today.year, today.month)), "Hours"));
        assertNull(row(1));
    }
}
