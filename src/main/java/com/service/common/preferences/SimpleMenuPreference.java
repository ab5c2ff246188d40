/*
 * Shows a preference's choices in a popup menu on its list row instead of a dialog. The caller
 * first builds a fresh menu with getSimpleMenu and sets the click listener, then calls
 * showSimpleMenu. onBindView records the row view so the popup can be anchored to it.
 */
package com.service.common.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

/** A preference whose choices show in a popup menu anchored on its row. */
public class SimpleMenuPreference extends Preference {
    private View anchor;
    private PopupMenu popup;
    private PopupMenu.OnMenuItemClickListener listener;

    public SimpleMenuPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Refreshed on every bind, so the anchor is the row view currently shown.
        anchor = view;
    }

    /** A new, empty menu for the caller to fill. */
    public Menu getSimpleMenu() {
        // Every call makes a new popup, dropping the items of the previous menu; before the row is
        // bound a detached view stands in as anchor.
        popup = new PopupMenu(getContext(), anchor != null ? anchor : new View(getContext()));
        return popup.getMenu();
    }

    public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    /** Shows the menu of the last getSimpleMenu call while the row is on screen. */
    public void showSimpleMenu() {
        if (popup == null || anchor == null || !anchor.isAttachedToWindow()) return;
        // The listener is attached at show time, so it may be set before or after the menu is
        // built.
        popup.setOnMenuItemClickListener(listener);
        popup.show();
    }
}
