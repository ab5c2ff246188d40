/*
 * Exercises the tab selectors and the pager adapter, recording every listener and factory callback
 * as a string in calls, so order and arguments can be compared at once. The first test shows that
 * ListSelector's choice persists under its preference key and reaches a fresh TabHelper. The
 * second shows that BasePagerAdapter reports positions as tab type ids and creates fragments only
 * after the main looper runs.
 */
package l3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.service.common.CommonUtils.GroupItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.ListSelector;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectorsAndPagerTest {

    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final List<String> calls = new ArrayList<>();

    @Test
    public void selectorsKeepThePickedIdInPreferences() {
        List<GroupItem> items = Arrays.asList(new GroupItem(1L, "Month"), new GroupItem(5L, "Year"));
        TabHelper tabs = new ListSelector(activity, 2L, "returnVisits2");
        tabs.setTabListener((position, id, setup) -> calls.add(position + ":" + id + ":" + setup));
        // 2L comes back while nothing has been saved yet.
        assertEquals(2L, tabs.getSavedId());
        // Selecting id 5 during setup fires the listener with position 1 and setup true, but the
        // saved id stays 2.
        tabs.setHeader("Visits", null, items, 5L);
        assertEquals(5L, tabs.getCurrent().id);
        assertEquals("Year", ((ListSelector) tabs).getSelectedText());
        assertEquals(2L, tabs.getSavedId());
        // Only this call stores an id, which the fresh helper below reads as 1; it fires the
        // listener once with position 0, while updateTab fires nothing.
        tabs.setCurrent(1L, true);
        tabs.updateTab(3, 5L);
        assertEquals(Arrays.asList("1:5:true", "0:1:false"), calls);
        // Built with the same key and no items, it sees what the first helper stored.
        TabHelper again = new TabHelper(activity, null, 2L, "returnVisits2");
        assertEquals(1L, again.getSavedId());
        assertEquals(1L, again.getTabId(0));
        assertEquals(5L, again.getTabId(3));
        again.clear();
        assertNull(again.getCurrent());
    }

    @Test
    public void pagerAnswersWithTypeIds() {
        ViewPager pager = new ViewPager(activity);
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        BasePagerAdapter adapter = new BasePagerAdapter(activity, pager) {
            @Override
            public Fragment createFragment(int type) {
                calls.add("create" + type);
                return new Fragment();
            }

            @Override
            public void restoreFragment(Fragment fragment, int type) {
                calls.add("attach" + type);
            }
        };
        adapter.addTab(0, 2);
        adapter.addTab(0, 7);
        adapter.addPageChangeListener((oldType, newType, dragging, fromCode) -> calls.add(oldType + ">" + newType + ":" + fromCode));
        // Positions are type ids: this is the type of the first tab added.
        assertEquals(2, adapter.getCurrentPosition());
        // The change listener fires at once with fromCode true; createFragment and restoreFragment
        // run only once the main looper is idled.
        adapter.showPage(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, adapter.getCurrentPosition());
        // Type 4 was never added, and the pager ends on type 2.
        adapter.showPage(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adapter.getCurrentPosition());
        // Each createFragment is followed by restoreFragment for the same type.
        assertEquals(Arrays.asList("2>7:true", "create7", "attach7", "create2", "attach2", "7>2:true"), calls);
    }
}
