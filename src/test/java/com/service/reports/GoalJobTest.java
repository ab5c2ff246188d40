/*
 * Robolectric tests of the service-year goal. goalIsSetFollowedAndCleared drives MainActivity and
 * GoalSaveActivity end to end: it sets a Monday/Wednesday/Saturday goal, adds a 5 h report, then
 * unchecks every day to clear the goal. The other tests check ReportDataSource.goalFigures and
 * ReportHelper.formatHoursGoal against worked figures. The helper openEditor takes the editor
 * launch that main started and stores its intent in editorIntent. save then returns the editor's
 * result to main under that intent, so it must follow openEditor.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.DayOfWeek;
import java.time.LocalDate;

/** The goal job from the main screen: set a service-year goal, follow it with reports, clear it. */
@RunWith(RobolectricTestRunner.class)
public class GoalJobTest {

    /**
     * Set once by the job test; editorIntent is written by openEditor and read by save.
     */
    private MainActivity main;
    private Intent editorIntent;

    @Test
    public void goalIsSetFollowedAndCleared() {
        // the app starts in the service-year view (group 5), as left the last time
        RuntimeEnvironment.getApplication().getSharedPreferences("main", 0).edit().putLong("selectedId", 5).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CardReport reportCard = main.findViewById(R.id.ReportTotal);
        // Waits up to 5 s for the report loader to fill the card before anything is clicked.
        UiTestUtil.idleUntil(() -> reportCard.report != null, 5000);

        // bottom menu "Goal": 2 h on Monday, Wednesday and Saturday
        main.findViewById(104).performClick();
        GoalSaveActivity editor = openEditor();
        // Days 1, 3 and 6 map through dayId to the Monday, Wednesday and Saturday rows.
        for (int day : new int[]{1, 3, 6})
            ((EditText) editor.findViewById(dayId(day)).findViewById(R.id.editHours)).setText("2");
        save(editor);

        CardGoal card = main.findViewById(R.id.ReportGoal);
        UiTestUtil.idleUntil(() -> card.getVisibility() == View.VISIBLE, 5000);
        LocalDate today = LocalDate.now();
        // From September on, the service year is the next calendar year. For example, a test run
        // in October 2025 gives year 2026 and the range 1 Sep 2025 to 31 Aug 2026.
        int year = today.getMonthValue() >= 9 ? today.getYear() + 1 : today.getYear(), planned = 0;
        // The loop stops at 1 September of the service year and adds 2 h for every Monday,
        // Wednesday and Saturday in between.
        for (LocalDate d = LocalDate.of(year - 1, 9, 1); d.getYear() < year || d.getMonthValue() < 9; d = d.plusDays(1))
            if (d.getDayOfWeek() == DayOfWeek.MONDAY || d.getDayOfWeek() == DayOfWeek.WEDNESDAY || d.getDayOfWeek() == DayOfWeek.SATURDAY)
                planned += 2;
        assertEquals("Goal: " + planned + ":00", text(card, R.id.txtGoal));
        assertEquals("Hours still due: " + planned + ":00", text(card, R.id.txtDueHours));
        // Saved so it can be checked that the daily average changes once hours are reported.
        String average = text(card, R.id.txtDueAverageDay);

        // a report of 5 h today, entered through the report screen (the + button)
        ReportDataSource ds = new ReportDataSource(main, false, new ReportHelper.PublisherFilter(-1, "", true));
        ds.open();
        Bundle report = new Bundle();
        report.putInt("Year", today.getYear());
        report.putInt("Month", today.getMonthValue());
        report.putInt("Day", today.getDayOfMonth());
        report.putInt("Hours", 5);
        // The report is written straight to the database. The fab click below only makes main
        // start the report screen, and the test answers for it with RESULT_OK, which should make
        // main reload its cards.
        ds.saveService(report);
        main.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        // Waits until the card shows the 5 hours, which proves the reload happened.
        UiTestUtil.idleUntil(() -> text(card, R.id.txtTime).equals("5:00"), 5000);
        assertEquals("Hours still due: " + (planned - 5) + ":00", text(card, R.id.txtDueHours));
        assertNotEquals(average, text(card, R.id.txtDueAverageDay));

        // tapping the card reopens the goal; unchecking every day removes it and hides the card
        card.performClick();
        editor = openEditor();
        // Unchecking all seven days is what removes the goal.
        for (int day = 1; day <= 7; day++)
            ((CheckBox) editor.findViewById(dayId(day)).findViewById(R.id.chkDay)).setChecked(false);
        save(editor);
        UiTestUtil.idleUntil(() -> card.getVisibility() == View.GONE, 5000);
        // The stored goal for that service year must be gone, not just hidden.
        assertNull(ds.getGoal(year, 0));
    }

    /**
     * Index 0 is Monday, and null marks a day with no planned hours.
     */
    private static final Float[] MON_WED_SAT = {2f, null, 2f, null, null, 2f, null};

    @Test
    public void dueHoursAndDays() {
        // December 2026: 13 planned days (26 h); on the 15th, with 5 h done and 1 h credit
        ReportDataSource.Goal g = ReportDataSource.goalFigures(MON_WED_SAT, 20261201, 20261231, 20261215, 300, 60, false);
        assertTrue(g.hasGoal());
        assertEquals("26:00", g.goalTime.format(null));
        assertEquals("6:00", g.time.format(null));
        assertEquals("1:00", g.creditHours.format(null));
        assertEquals("20:00", g.dueHours.format(null));
        assertEquals(17, g.dueDays);
        // before the month nothing is late yet; after it no day is left; a goal reached owes nothing
        g = ReportDataSource.goalFigures(MON_WED_SAT, 20261201, 20261231, 20261120, 0, 0, false);
        assertEquals(31, g.dueDays);
        assertNull(g.advanceTime);
        // After the month, no days are left, and with no time done the full 26 h remain due.
        g = ReportDataSource.goalFigures(MON_WED_SAT, 20261201, 20261231, 20270105, 0, 0, false);
        assertEquals(0, g.dueDays);
        assertEquals("26:00", g.dueHours.format(null));
        // 1600 minutes is about 26:40, above the 26 h goal, so due hours clamp to 0:00 and no
        // averages are computed.
        g = ReportDataSource.goalFigures(MON_WED_SAT, 20261201, 20261231, 20261215, 1600, 0, false);
        assertEquals("0:00", g.dueHours.format(null));
        assertNull(g.averageNeeded);
        assertNull(g.dueAverageDays);
        // Seven null days mean no goal at all.
        assertFalse(ReportDataSource.goalFigures(new Float[7], 20261201, 20261231, 20261215, 0, 0, false).hasGoal());
    }

    @Test
    public void averagesNeeded() {
        // 20 h due over the 7 planned days and the 17 days left (rounded up); per month only for a year
        ReportDataSource.Goal g = ReportDataSource.goalFigures(MON_WED_SAT, 20261201, 20261231, 20261215, 300, 60, false);
        // From the 15th the planned days left are the 16th, 19th, 21st, 23rd, 26th, 28th and 30th.
        // 1200 min / 7 ≈ 171.4 rounds up to 172, which is 2:52. 1200 / 17 ≈ 70.6 rounds up to 71,
        // which is 1:11.
        assertEquals("2:52", g.averageNeeded.format(null));
        assertEquals("1:11", g.dueAverageDays.format(null));
        assertNull(g.dueAverageMonths);
        // service year 2027: 312 h over 111 planned days, 260 days and 9 months left
        g = ReportDataSource.goalFigures(MON_WED_SAT, 20260901, 20270831, 20261215, 0, 0, true);
        assertEquals("312:00", g.goalTime.format(null));
        assertEquals(260, g.dueDays);
        // 18720 min / 111 ≈ 168.6 rounds up to 169, which is 2:49. 18720 / 9 = 2080, which is
        // 34:40. The 260 days run from 15 Dec 2026 to 31 Aug 2027.
        assertEquals("2:49", g.averageNeeded.format(null));
        assertEquals("34:40", g.dueAverageMonths.format(null));
    }

    @Test
    public void aheadOrBehind() {
        // 12 h were planned before December 15th
        ReportDataSource.Goal g = ReportDataSource.goalFigures(MON_WED_SAT, 20261201, 20261231, 20261215, 300, 60, false);
        // The done time of 6:00 minus the 12 planned hours gives −6:00.
        assertTrue(g.advanceTime.isNegative());
        assertEquals("-6:00", g.advanceTime.format(null));
        // 900 minutes is 15 h, which is 3 h ahead of the 12 planned.
        g = ReportDataSource.goalFigures(MON_WED_SAT, 20261201, 20261231, 20261215, 900, 0, false);
        assertEquals("3:00", g.advanceTime.format(null));
        // 720 minutes is exactly the 12 planned hours, and zero does not count as negative.
        g = ReportDataSource.goalFigures(MON_WED_SAT, 20261201, 20261231, 20261215, 720, 0, false);
        assertFalse(g.advanceTime.isNegative());
    }

    @Test
    public void monthRowsShowTheGoal() {
        Context c = RuntimeEnvironment.getApplication();
        // 300 minutes formats as 5:00. An empty goal gives an empty string for type 0, while type
        // 1 with a null goal gives only the auxiliary label.
        assertEquals("Goal: 5:00 of 26", ReportHelper.formatHoursGoal(0, 300, "26", c));
        assertEquals("", ReportHelper.formatHoursGoal(0, 300, "", c));
        String aux = c.getString(R.string.card_pioneer_aux);
        assertEquals(aux + ": 5:00 of 26", ReportHelper.formatHoursGoal(1, 300, "26", c));
        assertEquals(aux, ReportHelper.formatHoursGoal(1, 300, null, c));
    }

    private GoalSaveActivity openEditor() {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The editor must be started with request code 11 and type 5, read from either of the two
        // extra names.
        assertEquals(11, started.requestCode);
        editorIntent = started.intent;
        assertEquals(5, started.intent.getIntExtra(ReportHelper.EXTRA_TYPE_METRIC_REPORT,
                started.intent.getIntExtra(ReportHelper.EXTRA_REPORT_TYPE, 0)));
        // The editor is built from the very intent main started, so it gets main's extras.
        return Robolectric.buildActivity(GoalSaveActivity.class, started.intent).setup().get();
    }

    private void save(GoalSaveActivity editor) {
        // Clicking save must set RESULT_OK and finish the editor. Its result intent is then handed
        // to main as if the editor had returned.
        shadowOf(editor).clickMenuItem(R.id.com_menu_save);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        shadowOf(main).receiveResult(editorIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    }

    private static int dayId(int day) {
        // Maps day 1 to 7 to its row id. A day outside 1 to 7 throws
        // ArrayIndexOutOfBoundsException.
        return new int[]{R.id.goalDay1, R.id.goalDay2, R.id.goalDay3, R.id.goalDay4, R.id.goalDay5,
                R.id.goalDay6, R.id.goalDay7}[day - 1];
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
