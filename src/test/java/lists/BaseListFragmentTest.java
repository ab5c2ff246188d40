/*
 * Runs a minimal BaseListFragment in multi-select mode over a fixed three-row cursor and checks
 * how selected ids, item removal and per-row extras come out. People attaches an adapter with no
 * cursor and then starts the loader, whose onStartLoading delivers the rows. The test therefore
 * idles the main looper after adding the fragment, so the rows are shown before it reads them.
 */
package lists;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseListFragmentTest {

    public static class People extends BaseListFragment {
        @Override
        public void restoreState(Bundle savedInstanceState) {
        }

        @Override
        public void saveState(Bundle outState) {
        }

        @Override
        public void initList() {
            // The adapter starts with no cursor; the loader's result fills it.
            attachAdapter(new SimpleCursorAdapter(context, android.R.layout.simple_list_item_1, null,
                    new String[]{"FullName"}, new int[]{android.R.id.text1}, 0));
            startLoader(getLoaderArgs());
        }

        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new Loader<Cursor>(context) {
                private MatrixCursor c;

                // Closes the cursor made by the last onStartLoading.
                @Override
                protected void onReset() {
                    c.close();
                }

                @Override
                protected void onStartLoading() {
                    // A new cursor on each start; ids 4, 7 and 9 differ from positions 0 to 2, so
                    // id and position checks can't be confused.
                    c = new MatrixCursor(new String[]{"_id", "FullName", "Favorite"});
                    c.addRow(new Object[]{4L, "Ann", 1});
                    c.addRow(new Object[]{7L, "Bob", 0});
                    c.addRow(new Object[]{9L, "Cid", 0});
                    deliverResult(c);
                }
            };
        }
    }

    @Test
    public void multiSelectKeepsTheSelectedIds() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        People list = new People();
        // Set before the fragment is attached, so initList already runs in multi-select mode.
        list.multiSelect = true;
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        ListView view = (ListView) list.getView();

        list.selectAll();
        // Selected ids come back comma-joined in list order.
        assertEquals("4,7,9", list.getSelectedIds());
        list.unselectAll();
        // Clicking position 1 selects id 7, and setSelectedId(9) adds 9, giving 7,9.
        view.performItemClick(view.getChildAt(1), 1, 7L);
        list.setSelectedId(9L);
        assertEquals("7,9", list.getSelectedIds());
        list.removeItem(7L);
        shadowOf(Looper.getMainLooper()).idle();
        // Removing 7 drops only that id; 9 stays checked at position 2.
        assertEquals("9", list.getSelectedIds());
        assertEquals(true, view.isItemChecked(2));

        // Each cursor column of the row comes back in the extras with its type: _id as a long,
        // Favorite as an int.
        Bundle extras = list.getItemExtras(view.getChildAt(0));
        assertEquals(4L, extras.getLong("_id"));
        assertEquals(1, extras.getInt("Favorite"));
        assertEquals(7L, list.getIdForView(view.getChildAt(1)));
    }
}
