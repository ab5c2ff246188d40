/*
 * Keeps a list of GroupItem choices, the selected position and the title texts, and mirrors them
 * in a custom action-bar view that is built on the first show. setHeader loads the items and
 * selects an id; setCurrent selects by id and a popup tap by index. select stores the id in
 * preferences and notifies the listener. The stored ids come back through getSavedId and getTabId,
 * so the next setHeader can restore the last pick for each tab.
 */
package l3;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.service.common.CommonUtils.GroupItem;
import com.service.reports.R;

import java.util.ArrayList;
import java.util.List;

import base.TitleViewHelper;

/**
 * A selector in the action bar: the title and subtitle (by default the selected item's name) are
 * shown as the bar's title view; tapping them lists the items to pick one. The picked id is kept
 * in the SharedPreferences of the given name, overall (getSavedId) and per pager tab (getTabId,
 * the tab being the pager's current page type).
 */
public class TabHelper {

    /** setup is true when the selection was set with the items (setHeader), not picked. */
    public interface TabListener {
        void onTabChanged(int position, long groupId, boolean setup);
    }

    /**
     * Preference key for the overall pick; per-tab picks append the tab type, e.g. selectedId2 for
     * type 2.
     */
    private static final String KEY = "selectedId";
    protected final Activity activity;
    private final BasePagerAdapter pager;
    private final SharedPreferences prefs;
    private final long defaultId;
    private List<GroupItem> items = new ArrayList<>();
    /**
     * -1 means nothing is selected, and every index into items is checked against it first.
     */
    private int position = -1;
    private TabListener listener;
    protected CharSequence title, subtitle;
    /**
     * True while the subtitle follows the selected item's name; setSubtitle with an explicit text
     * turns it off.
     */
    private boolean autoSubtitle;
    private View header;
    private PopupMenu popup;

    public TabHelper(Activity activity, BasePagerAdapter pager, long defaultId, String prefsName) {
        this.activity = activity;
        this.pager = pager;
        this.defaultId = defaultId;
        prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public void setTabListener(TabListener listener) {
        this.listener = listener;
    }

    /** Shows the title and items and selects the id (told to the listener as setup). */
    public void setHeader(String title, CharSequence subtitle, List<GroupItem> items, long selectedId) {
        this.items = items == null ? new ArrayList<>() : items;
        this.title = title;
        position = -1;
        // Stops at the first matching id, so with duplicate ids the earlier item wins; no match
        // leaves position at -1.
        for (int i = 0; i < this.items.size() && position < 0; i++) {
            position = this.items.get(i).id == selectedId ? i : -1;
        }
        autoSubtitle = subtitle == null;
        // An explicit subtitle is kept as given; a null one is replaced by the selected name, or
        // stays null when nothing matches.
        this.subtitle = autoSubtitle && position >= 0 ? getCurrent().getName() : subtitle;
        show();
        // The listener hears of the setup only when an item matched.
        if (position >= 0 && listener != null) {
            listener.onTabChanged(position, selectedId, true);
        }
    }

    public void setSubtitle(CharSequence subtitle) {
        autoSubtitle = false;
        this.subtitle = subtitle;
        show();
    }

    public GroupItem getCurrent() {
        return position >= 0 ? items.get(position) : null;
    }

    /** The selected item's position, 0 when none is selected. */
    public int getSelectedPosition() {
        return Math.max(position, 0);
    }

    /** Selects the item with the id and keeps it; notify tells the listener. */
    public void setCurrent(long id, boolean notify) {
        // An id that is not in the list leaves the selection and the preferences unchanged.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                select(i, notify);
                return;
            }
        }
    }

    private void select(int index, boolean notify) {
        position = index;
        long id = items.get(index).id;
        // Both the overall key and the current tab's key are written, so getSavedId and getTabId
        // agree after a pick.
        prefs.edit().putLong(KEY, id).putLong(KEY + currentTab(), id).apply();
        if (autoSubtitle) {
            subtitle = items.get(index).getName();
        }
        show();
        if (notify && listener != null) {
            listener.onTabChanged(index, id, false);
        }
    }

    protected int currentTab() {
        // Without a pager every pick counts as tab 0; before the pager has pages, its current
        // position is -1.
        return pager == null ? 0 : pager.getCurrentPosition();
    }

    /** The id picked last (on any tab), or the default id. */
    public long getSavedId() {
        return prefs.getLong(KEY, defaultId);
    }

    /** The id picked last on the tab (a page type), or getSavedId(). */
    public long getTabId(int tab) {
        // Falls back from the tab's own id to the overall id, and from there to defaultId.
        return prefs.getLong(KEY + tab, getSavedId());
    }

    public void updateTab(int tab, long id) {
        // Writes only that tab's key; the selection, the overall key and the view stay as they
        // are.
        prefs.edit().putLong(KEY + tab, id).apply();
    }

    /** Drops the items and the subtitle. */
    public void clear() {
        // An open popup is dismissed because its item ids are indexes into the list being dropped.
        if (popup != null) {
            popup.dismiss();
        }
        items = new ArrayList<>();
        position = -1;
        subtitle = null;
        show();
    }

    protected void show() {
        // The header is created lazily; without an AppCompat action bar, show returns early and
        // the texts are only kept in the fields.
        if (header == null) {
            ActionBar bar = activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
            if (bar == null) {
                return;
            }
            header = TitleViewHelper.inflate(bar.getThemedContext());
            header.setOnClickListener(v -> showPopup());
            bar.setDisplayShowTitleEnabled(false);
            bar.setDisplayShowCustomEnabled(true);
            bar.setCustomView(header);
        }
        ((TextView) header.findViewById(R.id.txtTitle)).setText(title);
        TextView sub = header.findViewById(R.id.txtSubTitle);
        sub.setText(subtitle);
        // An empty or null subtitle hides its line.
        sub.setVisibility(subtitle == null || subtitle.length() == 0 ? View.GONE : View.VISIBLE);
    }

    private void showPopup() {
        if (items.isEmpty()) {
            return;
        }
        popup = new PopupMenu(header.getContext(), header);
        for (int i = 0; i < items.size(); i++) {
            // Each menu item id is the item's index, which select takes back as the position.
            popup.getMenu().add(1, i, i, items.get(i).getName()).setChecked(i == position);
        }
        // Makes the group exclusive, so only the current item shows as checked.
        popup.getMenu().setGroupCheckable(1, true, true);
        popup.setOnMenuItemClickListener(item -> {
            select(item.getItemId(), true);
            return true;
        });
        popup.show();
    }
}
