/*
 * Holds the drawer's list, which row is selected and whether its highlight shows, and reports taps
 * to the host. The host calls setupDrawer once the view exists: it binds the DrawerLayout and home
 * toggle, fills the adapter and picks the starting row without notifying. Every later selection,
 * from a tap or from selectPosition, goes through the selected index and highlight(), which
 * redraws the list from that index. Only rows of view type 0 can be selected, tapped through or
 * long-pressed, and since the callbacks are dropped on detach, each call to them checks for null
 * first.
 */
package com.service.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.service.reports.R;

import java.util.List;

import l3.DrawerAdapter;
import l3.DrawerModel.DrawerItem;

/**
 * The navigation drawer: a list of DrawerItems in a DrawerLayout, opened by the home button. A
 * tapped row becomes the selected one (highlighted while selection is enabled) and is reported to
 * the host activity, which implements {@link DrawerCallbacks}.
 */
public class NavigationDrawerFragment extends Fragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Long presses use the adapter's listener type, so the host also answers onItemLongClick with
     * a boolean.
     */
    public interface DrawerCallbacks extends DrawerAdapter.ItemLongPressListener {
        void onItemClick(DrawerItem item);

        /** disableSelection() dropped the highlight. */
        default void onSelectionCleared() {
        }
    }

    private final DrawerAdapter adapter = new DrawerAdapter();
    private ListView list;
    private DrawerLayout drawerLayout;
    private View container;
    private ActionBarDrawerToggle toggle;
    private DrawerCallbacks callbacks;
    /**
     * Index into the adapter, -1 for none; it survives disableSelection, which only hides the
     * highlight.
     */
    private int selected = -1;
    private boolean selectionEnabled = true, locked;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement DrawerCallbacks gets no callbacks, but the drawer still
        // opens, closes and highlights.
        callbacks = context instanceof DrawerCallbacks ? (DrawerCallbacks) context : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(inflater.getContext());
        list.setBackgroundColor(0xFF263238);
        // Single choice mode lets highlight() mark the selected row with setItemChecked.
        list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        return list;
    }

    /** Shows the entries and selects the one with the id (no callback); sets up the home toggle. */
    public void setupDrawer(int fragmentId, DrawerLayout drawerLayout, List<DrawerItem> items, long selectedId) {
        View view = requireActivity().findViewById(fragmentId);
        // The container is the view opened and closed; when the id is not found in the activity
        // the fragment's own list is used.
        container = view != null ? view : getView();
        // The toggle is built and registered only for a new DrawerLayout, so calling setupDrawer
        // again with new items adds no second listener.
        if (this.drawerLayout != drawerLayout) {
            this.drawerLayout = drawerLayout;
            toggle = new ActionBarDrawerToggle(requireActivity(), drawerLayout, R.string.com_drawer_open, R.string.com_drawer_close);
            drawerLayout.addDrawerListener(toggle);
            ActionBar bar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
            }
            // syncState is posted to run after the current pass rather than during setup.
            drawerLayout.post(toggle::syncState);
        }
        adapter.setItems(items);
        // Reset first, so when no entry has selectedId nothing stays selected from the old item
        // list.
        selected = -1;
        selectGroupId(selectedId, false);
        highlight();
    }

    public DrawerItem getSelectedItem() {
        // The bounds check keeps an index that no longer fits the adapter from throwing.
        return selected >= 0 && selected < adapter.getCount() ? adapter.getItem(selected) : null;
    }

    /** The selected entry's id, -1 when none. */
    public long getSelectedId() {
        DrawerItem item = getSelectedItem();
        return item == null ? -1 : item.getId();
    }

    /** Selects the row with the id; false when there is none. */
    public boolean selectGroupId(long id, boolean notify) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // The first row of view type 0 with the id wins; rows of other types with the same id
            // are skipped.
            if (adapter.getItem(i).getId() == id && adapter.getItemViewType(i) == 0) {
                selectPosition(i, notify);
                return true;
            }
        }
        return false;
    }

    /** Selects the row at the position; notify reports it to the host as a tap. */
    public void selectPosition(int position, boolean notify) {
        // Out-of-range positions and rows of other view types are ignored without changing the
        // selection.
        if (position < 0 || position >= adapter.getCount() || adapter.getItemViewType(position) != 0) {
            return;
        }
        selected = position;
        highlight();
        if (notify && callbacks != null) {
            callbacks.onItemClick(adapter.getItem(position));
        }
    }

    /** Selects the first row that can be tapped (no callback). */
    public void selectFirstItem() {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Also requires isEnabled, unlike selectPosition, so a disabled entry is passed over.
            if (adapter.getItemViewType(i) == 0 && adapter.isEnabled(i)) {
                selectPosition(i, false);
                return;
            }
        }
    }

    public void enableSelection() {
        selectionEnabled = true;
        highlight();
    }

    public void disableSelection() {
        selectionEnabled = false;
        highlight();
        if (callbacks != null) {
            callbacks.onSelectionCleared();
        }
    }

    public void clearSelection() {
        // Unlike disableSelection, this forgets the index, so a later enableSelection highlights
        // nothing.
        selected = -1;
        highlight();
    }

    private void highlight() {
        if (list != null) {
            // Choices are cleared first, so at most one row is checked, and none while selection
            // is disabled or no index is set.
            list.clearChoices();
            if (selectionEnabled && selected >= 0) {
                list.setItemChecked(selected, true);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /** Home button: opens or closes the drawer; false when it is locked or hidden. */
    public boolean onHomeSelected() {
        // A missing layout or container means setupDrawer has not run yet.
        if (drawerLayout == null || container == null || locked || isHidden()) {
            return false;
        }
        if (drawerLayout.isDrawerOpen(container)) {
            drawerLayout.closeDrawer(container);
        } else {
            drawerLayout.openDrawer(container);
        }
        return true;
    }

    /** A locked drawer stays closed and the home button shows "up". */
    public void setLocked(boolean locked) {
        this.locked = locked;
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
            // toggle is created together with drawerLayout in setupDrawer, so it is non-null here.
            toggle.setDrawerIndicatorEnabled(!locked);
        }
    }

    private void close() {
        if (drawerLayout != null && container != null) {
            drawerLayout.closeDrawer(container);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DrawerItem item = adapter.getItem(position);
        // In single choice mode the ListView has already checked the tapped row; highlight() moves
        // the check back to the selected row.
        if (adapter.getItemViewType(position) != 0) {
            highlight();
            return;
        }
        selected = position;
        highlight();
        // The index and highlight are updated and the drawer closed before the host is told, so
        // getSelectedItem already returns this item inside the callback.
        close();
        if (callbacks != null) {
            callbacks.onItemClick(item);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (callbacks == null) {
            return false;
        }
        // Returns true only when the host consumed the press; otherwise the ListView handles it as
        // a plain press.
        return adapter.getItemViewType(position) == 0 && callbacks.onItemLongClick(adapter.getItem(position));
    }
}
