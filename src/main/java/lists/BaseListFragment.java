/*
 * Wraps a ListView whose rows come from loader 0 through a SimpleCursorAdapter, with an optional
 * multi-select mode that keeps a set of row ids. Subclasses supply the adapter through
 * attachAdapter, start loading through startLoader or reloadList, and add their own keys through
 * saveState and restoreState. The base fields (filter, search text, record id) and the subclass
 * state are written both into the saved instance state and into the loader arguments, so a load
 * and a re-creation see the same values. Each finished load re-applies the check marks from the id
 * set, then scrolls to a pending id or to the top if one was asked for.
 */
package lists;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.service.common.CommonUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A ListView fed by loader 0 through a SimpleCursorAdapter. Row clicks and row context menus go to
 * the host activity when it is an {@link ItemListener}. In multi-select mode (multiSelect) a click
 * also toggles the row's id in the selection.
 */
public abstract class BaseListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /** Loader argument keys: the filter (ORDER BY), the search text and the record id. */
    public static final String KEY_FILTER = "Filter", KEY_SEARCH = "Sort", KEY_ID = "IdRecord";
    /**
     * These keys go only into the saved instance state and never into the loader arguments built
     * by getLoaderArgs.
     */
    private static final String KEY_TEXT = "FilterText", KEY_MULTI = "MultiSelect", KEY_SELECTED = "SelectedIds";

    /**
     * The host of the list: onCursorItemClick(cursor, row, position, multiSelect) for a row tap
     * and onCreateItemContextMenu for a long press (the activity's own onCreateContextMenu runs
     * first).
     */
    public interface ItemListener extends CommonUtils.CursorItemListener {
        default void onCreateItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        }
    }

    protected Context context;
    protected String searchText = "";
    protected String filter = "";
    protected long recordId;
    protected String filterText;
    protected boolean multiSelect;
    /** initList() runs when the activity is created; a subclass that clears it calls it itself. */
    protected boolean autoLoad = true;

    /**
     * A LinkedHashSet keeps ids in the order they were first selected and ignores duplicates; it
     * survives reloads and is written back into the ListView checks by syncChecks.
     */
    private final Set<Long> selected = new LinkedHashSet<>();
    /**
     * Stays null until attachAdapter runs; while it is null, onLoadFinished drops the cursor and
     * count() is 0.
     */
    private SimpleCursorAdapter adapter;
    private ListView listView;
    /**
     * -1 means no row is waiting to be shown; onLoadFinished uses it and then clears it.
     */
    private long pendingId = -1;
    private boolean scrollTop;

    public abstract void restoreState(Bundle savedInstanceState);

    public abstract void saveState(Bundle outState);

    public abstract void initList();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on re-creation, and restoreState runs after the base fields are back, so the
        // subclass can rely on them.
        if (savedInstanceState != null) {
            filter = savedInstanceState.getString(KEY_FILTER, "");
            searchText = savedInstanceState.getString(KEY_SEARCH, "");
            recordId = savedInstanceState.getLong(KEY_ID);
            filterText = savedInstanceState.getString(KEY_TEXT);
            multiSelect = savedInstanceState.getBoolean(KEY_MULTI);
            long[] ids = savedInstanceState.getLongArray(KEY_SELECTED);
            for (int i = 0; ids != null && i < ids.length; i++) {
                selected.add(ids[i]);
            }
            restoreState(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        listView.setId(android.R.id.list);
        // The choice mode is read only here, so multiSelect has to be set before the view is
        // created for the check marks to show.
        listView.setChoiceMode(multiSelect ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_NONE);
        listView.setOnItemClickListener(this);
        // The adapter may still be null at this point; attachAdapter installs it on the view
        // later.
        listView.setAdapter(adapter);
        registerForContextMenu(listView);
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (autoLoad) {
            initList();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the view gone, syncChecks, onLoadFinished and positionForView skip all view work
        // until a new view is created.
        listView = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // putArgs writes the same three keys that onCreate reads back.
        putArgs(outState);
        outState.putString(KEY_TEXT, filterText);
        outState.putBoolean(KEY_MULTI, multiSelect);
        long[] ids = new long[selected.size()];
        int i = 0;
        for (long id : selected) {
            ids[i++] = id;
        }
        outState.putLongArray(KEY_SELECTED, ids);
        saveState(outState);
    }

    private void putArgs(Bundle args) {
        args.putString(KEY_FILTER, filter);
        args.putString(KEY_SEARCH, searchText);
        args.putLong(KEY_ID, recordId);
    }

    /** The loader arguments: filter, search text, record id and the subclass state. */
    public Bundle getLoaderArgs() {
        Bundle args = new Bundle();
        putArgs(args);
        // The subclass state shares the bundle with the base keys, so saveState must not reuse
        // KEY_FILTER, KEY_SEARCH or KEY_ID.
        saveState(args);
        return args;
    }

    public void startLoader(Bundle args) {
        // initLoader keeps an existing loader 0 and its old arguments; use reloadList when the
        // arguments have changed.
        LoaderManager.getInstance(this).initLoader(0, args, this);
    }

    /** Reloads the list with new arguments; a fragment not yet attached loads when it starts. */
    public void reloadList(boolean clearSelection, Bundle args) {
        if (clearSelection) {
            unselectAll();
        }
        // A fragment that is not added only has its selection cleared here; nothing is loaded.
        if (isAdded()) {
            LoaderManager.getInstance(this).restartLoader(0, args, this);
        }
    }

    /** As reloadList, and scrolls to the top once loaded when scrollToTop is set. */
    public void refreshList(boolean clearSelection, boolean scrollToTop, Bundle args) {
        scrollTop = scrollToTop;
        reloadList(clearSelection, args);
    }

    /** Shows the adapter; the rows already loaded move over to it when it binds their columns. */
    public void attachAdapter(SimpleCursorAdapter newAdapter) {
        // swapCursor(null) takes the rows off the old adapter without closing them, so the new
        // adapter can take them over.
        Cursor cursor = adapter == null ? null : adapter.swapCursor(null);
        adapter = newAdapter;
        try {
            // SimpleCursorAdapter looks up its bound columns in the cursor and throws
            // IllegalArgumentException when one is missing.
            adapter.swapCursor(cursor);
        } catch (IllegalArgumentException e) {
            // rows of another layout (columns missing): the next load fills the list
        }
        if (listView != null) {
            listView.setAdapter(adapter);
            syncChecks();
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (adapter == null) {
            return;
        }
        adapter.swapCursor(data);
        syncChecks();
        if (listView != null) {
            // For example, if pendingId 42 is at row 7, the list jumps to row 7. If 42 is not
            // found but scrollTop is set, Math.max turns -1 into 0 and the list goes to the top.
            // If neither applies, the scroll position is left as it was.
            int position = pendingId < 0 ? -1 : positionOf(pendingId);
            if (position >= 0 || scrollTop) {
                listView.setSelection(Math.max(position, 0));
            }
        }
        // Both requests are cleared even when there is no view, so each one applies to a single
        // load only.
        pendingId = -1;
        scrollTop = false;
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (multiSelect) {
            // This toggles the id: remove returns false when the id was absent, and then it is
            // added.
            if (!selected.remove(id)) {
                selected.add(id);
            }
            // The check mark is set from the id set, so the ListView's own toggle cannot drift
            // away from the selection.
            listView.setItemChecked(position, selected.contains(id));
        }
        // getItem returns the adapter's cursor already moved to this row; the listener reads the
        // row from it.
        Cursor cursor = (Cursor) adapter.getItem(position);
        if (cursor != null && getActivity() instanceof ItemListener) {
            ((ItemListener) getActivity()).onCursorItemClick(cursor, view, position, multiSelect);
        }
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (getActivity() instanceof ItemListener) {
            ((ItemListener) getActivity()).onCreateItemContextMenu(menu, v, menuInfo);
        }
    }

    private int count() {
        // Returns 0 when there is no adapter or no cursor, so every loop over the rows is skipped.
        return adapter == null || adapter.getCursor() == null ? 0 : adapter.getCount();
    }

    private int positionOf(long id) {
        // This is a linear scan over the row ids; -1 means the id is not among the loaded rows.
        for (int i = 0; i < count(); i++) {
            if (adapter.getItemId(i) == id) {
                return i;
            }
        }
        return -1;
    }

    private void syncChecks() {
        if (listView != null && multiSelect) {
            for (int i = 0; i < count(); i++) {
                listView.setItemChecked(i, selected.contains(adapter.getItemId(i)));
            }
        }
    }

    /**
     * Only the rows that are loaded now are added; ids that were already selected stay in the set.
     */
    public void selectAll() {
        for (int i = 0; i < count(); i++) {
            selected.add(adapter.getItemId(i));
        }
        syncChecks();
    }

    public void unselectAll() {
        selected.clear();
        syncChecks();
    }

    /** The selected ids in selection order, joined by commas ("" when none). */
    public String getSelectedIds() {
        return TextUtils.join(",", selected);
    }

    /** The row to show after the next load; in multi-select mode it is also selected. */
    public void setSelectedId(long id) {
        // The id is used only by the next onLoadFinished; syncChecks marks it at once if its row
        // is already loaded.
        pendingId = id;
        if (multiSelect) {
            selected.add(id);
        }
        syncChecks();
    }

    /** Drops a changed or deleted row from the selection and reloads the list. */
    public void removeItem(long id) {
        selected.remove(id);
        // Nothing is cleared except the id, and the reload uses the current filter, search text
        // and subclass state.
        reloadList(false, getLoaderArgs());
    }

    /** The id of the row that holds the view (a row or a view inside it), 0 when none. */
    public long getIdForView(View view) {
        int position = positionForView(view);
        // Returns 0 when the view is not inside a loaded row.
        return position < 0 ? 0 : adapter.getItemId(position);
    }

    /** The column values of the row that holds the view (CommonUtils.cursorToBundle), null when none. */
    public Bundle getItemExtras(View view) {
        int position = positionForView(view);
        return position < 0 ? null : CommonUtils.cursorToBundle((Cursor) adapter.getItem(position));
    }

    private int positionForView(View view) {
        int position = listView == null ? -1 : listView.getPositionForView(view);
        // getPositionForView returns -1 for a view outside the list. Positions at or beyond
        // count() are also mapped to -1, so with no cursor every view gives -1.
        return position < count() ? position : -1;
    }
}
