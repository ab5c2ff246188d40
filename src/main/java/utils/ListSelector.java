/*
 * Builds a TabHelper with null as its second argument and exposes its subtitle as the selected
 * text.
 */
package utils;

import android.app.Activity;

import l3.TabHelper;

/**
 * The action-bar selector of a screen without tabs.
 */
public class ListSelector extends TabHelper {

    public ListSelector(Activity activity, long defaultId, String prefsName) {
        super(activity, null, defaultId, prefsName);
    }

    /** The text shown for the selection (the subtitle). */
    public CharSequence getSelectedText() {
        // Returns "" rather than null.
        return subtitle == null ? "" : subtitle;
    }
}
