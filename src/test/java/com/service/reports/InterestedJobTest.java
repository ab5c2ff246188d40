/*
 * Runs the interested-people screens end to end under Robolectric: the job test, the sort orders,
 * the group filter, and the difference between deleting a person and removing one from a report.
 * The shared `data` source writes into the same app database the activities read, so rows saved
 * directly appear in the lists. `a` is the list activity under test. A test or `open()` must set
 * it before `add`, `export`, `contextMenu` or `pickGroup` run. Started activities are never run by
 * Robolectric, so each helper builds the started screen itself and hands its result back with
 * `receiveResult`.
 */
package com.service.reports;

import static org.junit.Assert.*;
import static com.service.reports.UiTestUtil.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.os.Bundle;
import android.view.*;
import android.widget.*;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;

/** Interested people from the main screen; the rules: sort orders, group filter, delete vs remove. */
@RunWith(RobolectricTestRunner.class)
public class InterestedJobTest {

    /**
     * Same application object the built activities use, so this data source and the screens share
     * one database.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ReportDataSource data = new ReportDataSource(app, false);
    private InterestedListActivity a;

    {
        // JUnit makes a new instance for every test method, so the source is opened again before
        // each test.
        data.open();
    }

    void idle() {
        // The condition is already true and the wait is zero, so this is only a settle step after
        // a UI action.
        idleUntil(() -> true, 0);
    }

    AlertDialog dialog() {
        // The latest alert dialog shown anywhere. The helpers below act on whichever dialog opened
        // last.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Picks list entry `i` of the latest dialog. Every later call targets the dialog that this
     * click opens or leaves showing.
     */
    void item(int i) {
        shadowOf(dialog()).clickOnItem(i);
        idle();
    }

    /**
     * Writes into the first EditText of the latest dialog, then confirms it with the positive
     * button.
     */
    void type(String text) {
        ((EditText) first(dialog().getWindow().getDecorView(), EditText.class)).setText(text);
        ok();
    }

    /**
     * Depth-first, parent before children. It returns `v` itself when it matches, otherwise the
     * first match among the children in order, or null. The loop stops at the first hit.
     */
    View first(View v, Class<?> type) {
        View found = type.isInstance(v) ? v : null;
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            found = first(((ViewGroup) v).getChildAt(i), type);
        return found;
    }

    String text(View v) {
        // Each TextView adds its text followed by "|", in tree order. A check like "|All|"
        // therefore matches a whole text, not part of a longer one.
        String text = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) text += text(((ViewGroup) v).getChildAt(i));
        return text;
    }

    void menu(Activity a, int id) {
        // Until the shadow holds a captured options menu, the click goes through the shadow.
        // Afterwards the item is looked up in that menu and passed to `onOptionsItemSelected`
        // directly.
        if (shadowOf(a).getOptionsMenu() == null) shadowOf(a).clickMenuItem(id);
        else a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(id));
        idle();
    }

    void tab(Activity a, int position) {
        ((ViewPager) a.findViewById(R.id.container)).setCurrentItem(position);
        idle();
    }

    ListView list(InterestedListActivity a, boolean students) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof app.reports.ui.ReportListFragment && (f.getArguments() != null) == students) return (ListView) f.getView();
        throw new AssertionError();
    }

    String names(ListView list) {
        String text = "";
        // Column 4 of each cursor row, each followed by a comma. For example, Bea and Carla give
        // "Bea Sol,Carla Ruiz,".
        for (int i = 0; i < list.getCount(); i++) text += ((Cursor) list.getItemAtPosition(i)).getString(4) + ",";
        return text;
    }

    void assertNames(String expected, ListView list) {
        try {
            // Waits up to five seconds for the list to reload.
            idleUntil(() -> expected.equals(names(list)), 5000);
        } finally {
            // This runs in `finally` whatever the wait did, so a failure always reports the names
            // the list really shows.
            assertEquals(expected, names(list));
        }
    }

    /** Adds a person: group position, Student ticked, then the texts of the views in ids. */
    void add(int group, boolean student, String... fields) {
        // The order of `ids` matches the order of `fields`. Trailing views may be left out and
        // stay empty, but more than nine fields would run past the array.
        int[] ids = {R.id.edtFirstName, R.id.edtLastName, R.id.edtMobile, R.id.edtEmail, R.id.edtStreet, R.id.edtCity,
                R.id.edtNotes, R.id.edtLatitude, R.id.edtLongitude};
        a.findViewById(R.id.fabAdd).performClick();
        // The FAB starts the save screen for result. The test builds that screen from the started
        // intent.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        Activity s = Robolectric.buildActivity(InterestedDetailSave.class, request).setup().get();
        ((Spinner) s.findViewById(R.id.spnGroup)).setSelection(group);
        ((CheckBox) s.findViewById(R.id.chkStudent)).setChecked(student);
        for (int i = 0; i < fields.length; i++) ((EditText) s.findViewById(ids[i])).setText(fields[i]);
        // The save menu item sets the result that is then fed back to the list activity, as the
        // system would after the screen finished.
        shadowOf(s).clickMenuItem(R.id.com_menu_save);
        shadowOf(a).receiveResult(request, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        idle();
    }

    String export(int menuId, String name, int row) throws Exception {
        while (shadowOf(a).getNextStartedActivity() != null) ;
        menu(a, menuId);
        // A started activity is the sign that the export finished writing its file.
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 5000);
        File file = new File(files.FileUtils.getStoredFolder(a).getPath(), name);
        // A negative row returns the whole file as text, which the test uses for the KML export.
        if (row < 0) return new String(Files.readAllBytes(file.toPath()));
        String text = "";
        try (XSSFWorkbook book = new XSSFWorkbook(file)) {
            // Joins every cell of the row with "|" after each. Carla's row gives "Carla|Ruiz|".
            for (Object cell : book.getSheetAt(0).getRow(row)) text += cell + "|";
        }
        return text;
    }

    @Test
    public void interestedPeopleJob() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the interested list through the view with id 102 on the main screen, using the
        // intent it starts for result.
        main.findViewById(102).performClick();
        a = Robolectric.buildActivity(InterestedListActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        idle();
        // groups dialog (shown again after each change): add North, South, rename South to East, delete it
        menu(a, R.id.menu_groups);
        ok();
        type("North");
        ok();
        type("South");
        item(1);
        item(0);
        type("East");
        item(0);
        item(1);
        ok();
        // After the rename and the delete, only North is left.
        assertEquals("[North]", data.getGroups().toString());

        // Spinner position 1 is North here, which the share check below confirms for Carla.
        add(1, false, "Carla", "Ruiz", "555-01", "carla@x.org", "Main 5", "Lyon", "Gardens");
        // Fewer fields than views: the views after City stay empty.
        add(0, false, "Bea", "Sol", "", "", "", "Zamora");
        tab(a, 1);
        // Added from the students tab with Student ticked, and the only person with latitude and
        // longitude.
        add(0, true, "Dario", "Gil", "", "", "", "", "", "40.5", "-3.7");
        assertNames("Bea Sol,Carla Ruiz,", list(a, false));
        assertNames("Dario Gil,", list(a, true));

        // map: only the student has a place
        String kml = export(R.id.menu_export_gps, "Interested.kml", -1);
        // The KML comes from the students tab, where Dario has a place.
        assertTrue(kml.contains("Dario Gil") && kml.contains("<Document><name>Interested</name><description></description>"));
        tab(a, 0);
        menu(a, R.id.menu_export_gps);
        // On the interested tab nobody has coordinates, so the export only shows this message.
        idleUntil(() -> "Nothing found.".equals(String.valueOf(shadowOf(dialog()).getMessage())), 5000);
        add(0, true, "Julia", "Roca"); // a student saved from the Interested tab shows on the Students tab
        assertNames("Dario Gil,Julia Roca,", list(a, true));

        SearchView search = (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        search.setQuery("carl", false);
        // The query matches "carl" against Carla and leaves out Bea.
        assertNames("Carla Ruiz,", list(a, false));
        search.setQuery("", false);
        menu(a, 12); // city
        // Menu item 12 orders by city, so Lyon (Carla) comes before Zamora (Bea).
        assertNames("Carla Ruiz,Bea Sol,", list(a, false));

        // Row 0 is Carla under the city order. She was the first person saved in this fresh
        // database, so `getInterested(1)` reads her.
        list(a, false).getChildAt(0).findViewById(R.id.imgFavorite).performClick();
        assertEquals(1, data.getInterested(1).getInt("Favorite"));

        // Row 6 of the names export holds Carla, first in the city order that is still active.
        assertEquals("Carla|Ruiz|", export(R.id.menu_export_names, "Interested.xlsx", 6));
        try (XSSFWorkbook book = new XSSFWorkbook(new File(files.FileUtils.getStoredFolder(a).getPath(), "Interested.xlsx"))) {
            assertNull(book.getSheetAt(0).getRow(1)); // no subtitle row (it once held a key like "interested-1_0_<menu id>")
        }
        // The complete export writes the same row with every field filled in at `add`.
        assertEquals("Carla|Ruiz|555-01|carla@x.org|Main 5|Lyon|Gardens|",
                export(R.id.menu_export_complete, "Interested.xlsx", 6));

        // open Carla, share, delete
        shadowOf(list(a, false)).performItemClick(0);
        Activity d = Robolectric.buildActivity(InterestedDetailActivity.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
        idle();
        // All texts of the detail screen, compared below with the values typed in at `add`.
        String shown = text(d.findViewById(R.id.viewPlace).getRootView());
        menu(d, R.id.com_menu_share);
        // The share action starts a chooser. The real send intent is the one inside its
        // EXTRA_INTENT.
        Intent share = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        for (String value : new String[]{"Carla", "Ruiz", "North", "555-01", "carla@x.org", "Main 5", "Lyon", "Gardens"}) {
            assertTrue(value, shown.contains(value));
            assertTrue(value, share.getStringExtra(Intent.EXTRA_TEXT).contains(value));
        }
        menu(d, R.id.com_menu_delete);
        ok();
        // Deleting after the confirm leaves no row for id 1.
        assertNull(data.getInterested(1));
    }

    /** Names, Student, idGroup, phone, street, city. */
    long person(Object... values) {
        // Values go to `keys` by position, all as strings, so 0 becomes "0". Keys without a value
        // stay unset.
        Bundle b = new Bundle();
        String[] keys = {"FirstName", "LastName", "Student", "idGroup", "PhoneMobile", "Street", "City"};
        for (int i = 0; i < values.length; i++) b.putString(keys[i], "" + values[i]);
        return data.saveInterested(b);
    }

    long visit(long person, int nextDay) {
        Bundle b = new Bundle();
        b.putLong("idInterested", person);
        b.putInt("YearNext", 2025);
        // Only the year and day of the next visit are set. The different day values give the
        // next-visit sort its order.
        b.putInt("DayNext", nextDay);
        return data.saveReturnVisit(b);
    }

    void open() {
        Intent intent = new Intent(app, InterestedListActivity.class);
        // Puts the filter into the intent the list activity reads at start.
        new ReportHelper.PublisherFilter(-1, "", true).putInto(intent);
        a = Robolectric.buildActivity(InterestedListActivity.class, intent).setup().get();
        // "|All|" appears once the group selector shows its default title, which means the screen
        // has finished loading.
        idleUntil(() -> text(a.getWindow().getDecorView()).contains("|All|"), 5000);
    }

    void pickGroup(int position) {
        // The custom view of the action bar opens a popup list of groups. Position 0 is All and
        // position 1 is North.
        a.getSupportActionBar().getCustomView().performClick();
        idle();
        shadowOf((ListView) first(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class)).performItemClick(position);
        idle();
    }

    String contextMenu(boolean students) {
        // Long-presses the first visible row and returns the texts of the context dialog that
        // opens.
        list(a, students).getChildAt(0).performLongClick();
        idle();
        return text(dialog().getWindow().getDecorView());
    }

    @Test
    public void sortOrders() {
        // Ana has one visit (day 20), Bea two (days 0 and 10), and C none. Phones "20", "3" and
        // empty test a numeric order, since a text order would put "20" before "3".
        long ana = person("A", "Z", 0, 0, "20", "B St", "Cadiz"), bea = person("B", "S", 0, 0, "3", "", "Avila");
        person("C", "R", 0, 0, "", "A St", "Burgos");
        visit(ana, 20);
        visit(bea, 0);
        visit(bea, 10);
        open();
        // last name, phone (number, empty last), street, visit count, next visit, name, city, city descending
        String[] orders = {"7 C R,B S,A Z,", "8 B S,A Z,C R,", "11 C R,A Z,B S,", "13 C R,A Z,B S,", "14 B S,A Z,C R,",
                "6 A Z,B S,C R,", "12 B S,C R,A Z,", "12 A Z,C R,B S,"};
        for (String order : orders) {
            // The menu id is the text before the first space, and the expected names are the rest.
            menu(a, Integer.parseInt(order.split(" ")[0]));
            assertNames(order.split(" ", 2)[1], list(a, false));
        }
    }

    @Test
    public void groupFilter() {
        // Dario is the only student, so he shows on the students tab and Bea and Carla on the
        // other.
        long north = data.createGroup("North"), carla = person("Carla", "Ruiz", 0, 0), dario = person("Dario", "Gil", 1, 0);
        person("Bea", "Sol", 0, 0);
        open();
        // groups dialog: North, pick its members in the multi-select list
        menu(a, R.id.menu_groups);
        // Item 0 picks North, then item 2 of the next dialog starts the member picker.
        item(0);
        item(2);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        InterestedListActivity select = Robolectric.buildActivity(InterestedListActivity.class, pick).setup().get();
        // The picker is the same list activity, started in selection mode.
        assertNames("Bea Sol,Carla Ruiz,", list(select, false));
        // Position 1 is Carla, under the name order.
        shadowOf(list(select, false)).performItemClick(1);
        tab(select, 1);
        assertFalse(select.findViewById(R.id.fabAdd).isShown()); // only the check button
        shadowOf(list(select, true)).performItemClick(0);
        select.findViewById(R.id.fabCheck).performClick();
        shadowOf(a).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // The sum equals twice North's id, as expected when both Carla and Dario now belong to
        // North.
        assertEquals(2 * north, data.getInterested(carla).getLong("idGroup") + data.getInterested(dario).getLong("idGroup"));
        // Filtering by North leaves Bea out of both tabs.
        pickGroup(1);
        assertNames("Carla Ruiz,", list(a, false));
        assertNames("Dario Gil,", list(a, true));
    }

    @Test
    public void deleteVersusRemoveFromReport() {
        // Carla is a student in North. Bea has no group and is not a student.
        long bea = person("Bea", "Sol", 0, 0), carla = person("Carla", "Ruiz", 1, data.createGroup("North"));
        long beaVisit = visit(bea, 0), carlaVisit = visit(carla, 0);
        open();
        // Under All, the interested tab leaves out Carla because she is a student.
        assertNames("Bea Sol,", list(a, false));
        // "All": delete the person and her visits
        assertTrue(contextMenu(false).contains("|Delete person|"));
        // Entry 2 of the context menu is the delete or remove entry. Which one it is depends on
        // the filter.
        item(2);
        ok();
        assertNull(data.getInterested(bea));
        assertNull(data.getReturnVisit(beaVisit));
        // a group: she only leaves it and the students
        tab(a, 1);
        pickGroup(1);
        assertTrue(contextMenu(true).contains("|Remove person from report|"));
        item(2);
        ok();
        // Removing from a group report clears both her group and her Student flag, which keeps the
        // sum at 0.
        assertEquals(0, data.getInterested(carla).getLong("idGroup") + data.getInterested(carla).getInt("Student"));
        // Her visit survives, unlike Bea's after the delete above.
        assertNotNull(data.getReturnVisit(carlaVisit));
    }
}
