/*
 * Specialises TabHelper for lists grouped by id: -1 is the default group, and the group to select
 * comes from the id stored for the pager's current tab.
 */
package l3;

import android.app.Activity;

import com.service.common.CommonUtils.GroupItem;

import java.util.List;

/**
 * The action-bar group selector of a list screen: the title names the list, the subtitle the
 * picked group. With a pager each tab keeps its own group (getTabId / updateTab).
 */
public class ListHelper extends TabHelper {

    public ListHelper(Activity activity, String prefsName) {
        this(activity, null, prefsName);
    }

    /** Without a stored group, the tabs' group id is -1. */
    public ListHelper(Activity activity, BasePagerAdapter pager, String prefsName) {
        super(activity, pager, -1, prefsName);
    }

    /** Title and subtitle without a selection (items may be null). */
    public void setHeader(String title, CharSequence subtitle, List<GroupItem> items) {
        setHeader(title, subtitle, items, getTabId(currentTab()));
    }

    /** The groups of the current tab, its own group selected (else the first one). */
    public void setGroups(String selectedName, List<GroupItem> groups) {
        // Example: with stored id 5 and groups 3 and 7, group 3 is selected; with no groups, 5 is
        // passed on and nothing gets selected.
        long id = getTabId(currentTab());
        boolean found = false;
        for (GroupItem group : groups) {
            found |= group.id == id;
        }
        setHeader(selectedName, null, groups, found || groups.isEmpty() ? id : groups.get(0).id);
    }

    public void setSelectedName(String name) {
        // Only the title changes; the subtitle and the selection stay as they are.
        title = name;
        show();
    }

    public CharSequence getSelectedNames() {
        GroupItem current = getCurrent();
        // Returns an empty name while nothing is selected.
        return current == null ? "" : current.getName();
    }
}
