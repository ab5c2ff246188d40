/*
 * Runs the publisher list from the main screen. It adds and edits through the editor screen,
 * sorts, searches, exports and shares a workbook, opens and removes through the row context menu,
 * and picks a publisher in selection mode. The list queries in the background, so `waitRows` polls
 * the adapter until the expected names come back in order. Started screens are built and answered
 * by hand, as Robolectric does not run them. Two more tests check the sort clause directly and the
 * data difference between removing and deleting a publisher.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import files.FileUtils;
import l3.DrawerModel;

@RunWith(RobolectricTestRunner.class)
public class PublisherJobTest {

    private static ListView list(Activity a) {
        ListView list = a.findViewById(android.R.id.list);
        // Measure and layout give the list real child views, which `getChildAt` needs for clicks.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static void waitRows(Activity a, String... names) {
        UiTestUtil.idleUntil(() -> {
            List<String> rows = new ArrayList<>();
            ListView list = a.findViewById(android.R.id.list);
            // Reads FullName from every adapter row. A missing adapter counts as no rows.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Cursor c = (Cursor) list.getAdapter().getItem(i);
                rows.add(c.getString(c.getColumnIndexOrThrow("FullName")));
            }
            return rows.equals(Arrays.asList(names));
        }, 10000);
    }

    /** Runs the editor the list started, types the names, saves and hands the result back. */
    private static void edit(Activity a, String first, String last) {
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // Fails unless the list started the publisher editor.
        assertEquals(PublisherDetailSave.class.getName(), started.intent.getComponent().getClassName());
        PublisherDetailSave editor = Robolectric.buildActivity(PublisherDetailSave.class, started.intent).setup().get();
        ((EditText) editor.findViewById(R.id.txtFirstName)).setText(first);
        ((EditText) editor.findViewById(R.id.txtLastName)).setText(last);
        shadowOf(editor).clickMenuItem(R.id.com_menu_save);
        // The save must end with OK before its result is handed back.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    }

    /** Long-presses the row and picks the context menu entry. */
    private static void contextItem(Activity a, int row, int entry) {
        list(a).getChildAt(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent export(Activity a, Menu menu, int item) {
        // Clears earlier intents so the wait only ends on the one this action starts.
        shadowOf(a).clearNextStartedActivities();
        menu.performIdentifierAction(item, 0);
        UiTestUtil.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 60000);
        // The export starts a chooser. The view or send intent is the one inside it.
        return shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void publishersJob() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onItemClick(new DrawerModel.DrawerItem(-2, "all"));
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        // Drawer item -2 opens the publisher list with request code 8.
        assertEquals(8, open.requestCode);
        PublisherListActivity a = Robolectric.buildActivity(PublisherListActivity.class, open.intent).setup().get();

        a.findViewById(R.id.fab).performClick();
        edit(a, "Ana", "Lopez");
        a.findViewById(R.id.fab).performClick();
        edit(a, "Bruno", "Diaz");
        waitRows(a, "Ana Lopez", "Bruno Diaz");

        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        // Sort item 7 orders by last name, so Diaz comes before Lopez.
        menu.findItem(R.id.menu_sort).getSubMenu().performIdentifierAction(7, 0);
        waitRows(a, "Bruno Diaz", "Ana Lopez");
        // The chosen sort item is kept in the "publishers" preferences.
        assertEquals(7, a.getSharedPreferences("publishers", 0).getInt("IdMenuSort", 0));

        SearchView search = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        search.setQuery("ana", true);
        waitRows(a, "Ana Lopez");
        // An empty query brings back every row, still in the same sort.
        search.setQuery("", true);
        waitRows(a, "Bruno Diaz", "Ana Lopez");

        Intent view = export(a, menu, R.id.menu_export);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath().endsWith("/Publishers.xlsx"));
        try (InputStream in = a.getContentResolver().openInputStream(view.getData()); Workbook wb = WorkbookFactory.create(in)) {
            Sheet sheet = wb.getSheetAt(0);
            int h = FileUtils.HEADER_ROW;
            assertEquals("First name", sheet.getRow(h).getCell(0).getStringCellValue());
            assertEquals("Last name", sheet.getRow(h).getCell(1).getStringCellValue());
            // Data rows follow the header in the list's current order: Diaz first, then Ana.
            assertEquals("Diaz", sheet.getRow(h + 1).getCell(1).getStringCellValue());
            assertEquals("Ana", sheet.getRow(h + 2).getCell(0).getStringCellValue());
        }
        Intent send = export(a, menu, R.id.menu_share);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sharing sends the same file that the view intent opened.
        assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));

        contextItem(a, 1, 0); // Open publisher: the editor
        edit(a, "Ana", "Lopez-Ruiz");
        waitRows(a, "Bruno Diaz", "Ana Lopez-Ruiz");
        // Row 1 is Ana under the last-name order.
        contextItem(a, 1, 1); // Remove publisher, after the confirm dialog
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitRows(a, "Bruno Diaz");
        // Removing a publisher sets an OK result for the screen that opened the list.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        PublisherListActivity picker = Robolectric.buildActivity(PublisherListActivity.class,
                new Intent().putExtra("ForSelection", true)).setup().get();
        waitRows(picker, "Bruno Diaz");
        ListView rows = list(picker);
        // In selection mode a tap ends the screen and returns the chosen row.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("Diaz", shadowOf(picker).getResultIntent().getStringExtra("LastName"));
    }

    @Test
    public void sortOrderFollowsTheSortItem() {
        Activity c = Robolectric.buildActivity(Activity.class).get();
        // The boolean picks ascending or descending order.
        assertEquals("FullName COLLATE LOCALIZED ASC", PublisherListActivity.buildQuery(c, 6, true));
        assertEquals("LastName COLLATE LOCALIZED DESC, FullName COLLATE LOCALIZED DESC", PublisherListActivity.buildQuery(c, 7, false));
        // Item 0 falls back to the full-name order.
        assertEquals("FullName COLLATE LOCALIZED DESC", PublisherListActivity.buildQuery(c, 0, false));
    }

    @Test
    public void deleteDropsThePublisherAndItsDataRemoveOnlyHidesIt() {
        ReportDataSource db = new ReportDataSource(RuntimeEnvironment.getApplication(), false);
        db.open();
        long[] ids = new long[2], services = new long[2];
        for (int i = 0; i < 2; i++) {
            Bundle p = new Bundle();
            p.putString("FirstName", "P" + i);
            ids[i] = db.savePublisher(p);
            Bundle s = new Bundle();
            s.putLong("idPublisher", ids[i]);
            s.putInt("Year", 2025);
            s.putInt("Month", 3);
            s.putInt("Day", 1);
            services[i] = db.saveService(s);
        }
        // Remove keeps the row and marks it. Delete drops it together with its services.
        assertTrue(db.removeRecord(ids[0]));
        assertTrue(db.deleteRecord(ids[1]));

        try (Cursor c = db.queryGroupMembers("", null, null)) {
            // Neither the removed nor the deleted publisher is returned by this query.
            assertEquals(0, c.getCount());
        }
        assertEquals(1, db.getPublisher(ids[0]).getInt("Removed"));
        assertNull(db.getPublisher(ids[1]));
        // The removed publisher's service stays. Only the deleted publisher's service is gone.
        assertNotNull(db.getService(services[0]));
        assertNull(db.getService(services[1]));
    }
}
