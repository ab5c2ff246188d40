/*
 * Drives the main report screen on a fixed phone-sized configuration. It covers publishers in the
 * drawer, moving between months, switching to the service-year period, tapping the chart, row
 * context actions, a start from the report notification, and a new LDC title from the settings.
 * Service days are written straight into the database through `ReportDataSource`, and the FAB's
 * started intent is then answered so the screen reloads. `a` is the main activity under test, and
 * it is replaced by a new one halfway through. The second test makes the database path a
 * directory, so the screen must survive a database that cannot be opened.
 */
package com.service.reports;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import l3.DrawerModel.DrawerItem;
import l3.TabHelper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MainScreenJobTest {
    private MainActivity a;

    @Test
    public void mainScreenJob() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = a.findViewById(R.id.container);
        // The drawer fills asynchronously, so the test waits for rows before it looks anything up.
        idle(() -> drawer().getCount() > 0);
        assertTrue(drawerPosition("Add publisher") > 0);
        // Both cards stay hidden while there is nothing to total.
        assertFalse(a.findViewById(R.id.ReportTotal).isShown() || a.findViewById(R.id.ReportGraph).isShown());

        long ana = addPublisher("Ana Lopez");
        CalendarDate today = DateUtils.today(), other = today.copy();
        // Month 9 starts a service year, so in that month the other month is the next one.
        // Otherwise it is the previous one, still inside the same year.
        int step = today.month == 9 ? 1 : -1; // a month of the same service year
        other.addMonths(step);
        // Day 3 has 150 minutes and 3 placements, and day 5 has 75 minutes and 1 study. The total
        // is 225 minutes, shown as 3:45.
        addDays(ana, today, 3, 150, "Placements", 3, 5, 75, "BibleStudies", 1);
        see("Ana Lopez", "3:45", "Placements: 3", "Bible studies: 1", "Average");
        // One bar per day with service.
        assertEquals(2, ((BarChart) chart()).getData().dataSets.get(0).entries.size());
        pager.setCurrentItem(0, false);
        // The list page shows each day: 150 minutes as 2:30 and 75 as 1:15.
        see("2:30", "1:15");

        shadowOf(a).clickMenuItem(step < 0 ? R.id.menu_previous : R.id.menu_next);
        see(other.format(a));
        // The other month starts out empty.
        idle(() -> list().getCount() == 0);
        addDays(ana, other, 10, 45, "Video", 0);
        shadowOf(a).clickMenuItem(step < 0 ? R.id.menu_next : R.id.menu_previous);
        // Back on the current month, its first row is still there.
        see(today.format(a), "2:30");

        TabHelper periods = ReflectionHelpers.getField(a, "tabHelper");
        // Period 5 is the service year. There each month is a row: 3:45 for this month and 0:45
        // for the other.
        periods.setCurrent(5L, true);
        String year = DateUtils.formatTitle(a, today, 5).toString();
        see(year, today.format(a), other.format(a), "3:45", "0:45");
        pager.setCurrentItem(1, false);
        View chart = chart();
        idle(() -> chart.isShown() && chart.getWidth() > 0);
        // An ACTION_UP near the side of the current month's bar. The current month lies after the
        // other month when `step` is negative, so its bar is at three quarters of the width,
        // otherwise at one quarter.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, chart.getWidth() * (step < 0 ? .75f : .25f), 5, 0));
        // The tap opens that month.
        see(today.format(a), "3:45", "Average");
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            a.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        see(year, "4:30");
        periods.setCurrent(1L, true);

        addPublisher("Ben Cruz");
        pager.setCurrentItem(0, false);
        // Adding Ben selects him. He has no rows, so the totals card goes away.
        idle(() -> list().getCount() == 0 && a.findViewById(R.id.ReportTotal).getVisibility() == View.GONE);
        drawer().performItemClick(null, drawerPosition("Ana Lopez"), 0);
        see("2:30", "1:15");
        // the drawer reloads after the publisher list: Ana stays, not the publisher added before
        drawer().performItemClick(null, drawerPosition("Show all"), 0);
        // The publisher list is answered with OK and no data, which makes the drawer reload.
        shadowOf(a).receiveResult(started(PublisherListActivity.class), Activity.RESULT_OK, null);
        idle(() -> drawer().getCount() > 0);
        see("2:30", "1:15");

        menu(0, 0); // open
        // Row 0 is day 3, and entry 0 opens its editor on that day.
        assertEquals(3, started(ServiceDetailSave.class).getIntExtra("Day", 0));
        menu(0, 4); // goal
        started(GoalSaveActivity.class);
        menu(0, 3); // save to a file
        ok();
        // The file name is the publisher's name, an underscore, the month's stamp and ".csv".
        File csv = new File(files.FileUtils.getStoredFolder(a).getPath(), "Ana Lopez_" + today.getFileStamp() + ".csv");
        idle(csv::exists);
        // Entry 2 of row 1 deletes that row once confirmed, which leaves one row.
        menu(1, 2); // delete, with confirm
        ok();
        idle(() -> list().getCount() == 1);

        // A start with the notify extra opens on the previous month instead of the current one.
        a = Robolectric.buildActivity(MainActivity.class, new Intent(a, MainActivity.class)
                .putExtra("com.service.report.notify", true)).setup().get();
        CalendarDate last = today.copy();
        last.addMonths(-1);
        see(last.format(a));
        // No reminder question on this start.
        assertFalse(asked());
        // a new LDC title from the settings reaches the rows shown before
        ((ViewPager) a.findViewById(R.id.container)).setCurrentItem(0, false);
        // One LDC hour, shown under the default title until the preference changes.
        addDays(ana, last, 12, 0, "HoursLDC", 1);
        see("Theocratic projects: 1:00");
        // Drawer item -10 starts an activity for result, which is answered below.
        a.onItemClick(new DrawerItem(-10, ""));
        android.preference.PreferenceManager.getDefaultSharedPreferences(a).edit().putString("prefTPUser", "Building").apply();
        // Even a cancelled result reloads the screen, and the rows pick up the new title.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        see("Building: 1:00");
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup(); // the report question comes every third start
        assertTrue(asked());
    }

    @Test
    public void anUnreadableDatabaseLeavesTheDrawerEmpty() {
        // Creating a directory at the database path means the database file cannot be opened.
        assertTrue(org.robolectric.RuntimeEnvironment.getApplication().getDatabasePath("reports.db").mkdirs());
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(() -> ShadowDialog.getLatestDialog() != null);
        // The activity shows a dialog and stays open with an empty drawer.
        assertFalse(a.isFinishing());
        assertEquals(0, drawer().getCount());
    }

    private long addPublisher(String name) {
        drawer().performItemClick(null, drawerPosition("Add publisher"), 0);
        Intent add = started(PublisherDetailSave.class);
        Bundle p = new Bundle();
        p.putString("FullName", name);
        // Saved directly. The new id is then returned as "_id", like the editor's result.
        long id = data(null).savePublisher(p);
        shadowOf(a).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("_id", id));
        // Waits for the drawer to list the new name, because its position is positive only once it
        // is present.
        idle(() -> drawerPosition(name) > 0);
        return id;
    }

    /** Days through the FAB: day, minutes, a count column, its count. */
    private void addDays(long id, CalendarDate month, Object... days) {
        a.findViewById(R.id.fab).performClick();
        // The editor intent carries the month being shown, which must match `month`.
        Intent add = started(ServiceDetailSave.class);
        assertEquals(month.month, add.getIntExtra("Month", 0));
        ReportDataSource d = data(new ReportHelper.PublisherFilter(id, "", true));
        // `days` comes in groups of four: day, minutes, count column name, count. A length that is
        // not a multiple of four runs past the array.
        for (int i = 0; i < days.length; i += 4) {
            // Starts from the editor's extras so that each day gets the year and month the screen
            // asked for.
            Bundle s = new Bundle(add.getExtras());
            s.putInt("Day", (Integer) days[i]);
            s.putInt("Minutes", (Integer) days[i + 1]);
            s.putInt((String) days[i + 2], (Integer) days[i + 3]);
            d.saveService(s);
        }
        // The OK result makes the screen reload the rows just saved.
        shadowOf(a).receiveResult(add, Activity.RESULT_OK, null);
    }

    private ReportDataSource data(ReportHelper.PublisherFilter filter) {
        // A new opened source for each call, narrowed by `filter`, or unfiltered when it is null.
        ReportDataSource d = new ReportDataSource(a, false, filter);
        d.open();
        return d;
    }

    private Intent started(Class<?> screen) {
        // Consumes the next started intent and fails unless it targets `screen`.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    private View chart() {
        return ((CardReportGraph) a.findViewById(R.id.ReportGraph)).getChildAt(0);
    }

    private void menu(int row, int item) {
        // Waits until row `row` exists, then opens its context menu and clicks entry `item`.
        idle(() -> list().getChildCount() > row);
        list().showContextMenuForChild(list().getChildAt(row));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, 0);
        idle(() -> true);
    }

    private boolean asked() { // the report reminder question of the start
        idle(() -> true);
        // Compares the message of the latest alert dialog with the reminder question.
        return a.getString(R.string.remind_report_qsn).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private ListView drawer() {
        return (ListView) a.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    private int drawerPosition(String title) {
        // Returns -1 when the title is missing, so `> 0` checks also treat position 0 as absent.
        for (int i = 0; i < drawer().getCount(); i++)
            if (title.equals(((DrawerItem) drawer().getItemAtPosition(i)).getTitle())) return i;
        return -1;
    }

    private ListView list() {
        return a.findViewById(android.R.id.list);
    }

    private void see(String... texts) {
        // Waits until every given text is visible somewhere in the window at the same time.
        idle(() -> UiTestUtil.visibleTexts(a.getWindow().getDecorView()).containsAll(java.util.Arrays.asList(texts)));
    }

    private static void idle(java.util.function.BooleanSupplier condition) {
        UiTestUtil.idleUntil(condition, 10000);
    }
}
