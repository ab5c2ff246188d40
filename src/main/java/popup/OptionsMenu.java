/*
 * Inflates a menu resource into an AppCompat PopupMenu anchored to a view with the given gravity.
 * It passes item clicks to an ItemClickListener and shows the menu on request.
 */
package popup;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

/**
 * A popup menu from a menu resource, shown at the anchor.
 */
public class OptionsMenu {

    public interface ItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final PopupMenu popup;

    public OptionsMenu(Context context, View anchor, int menuRes, int gravity) {
        popup = new PopupMenu(context, anchor, gravity);
        popup.inflate(menuRes);
    }

    public Menu getMenu() {
        return popup.getMenu();
    }

    public void setOnMenuItemClickListener(ItemClickListener listener) {
        // The method reference adapts ItemClickListener to PopupMenu's listener, and its boolean
        // return is passed through unchanged.
        popup.setOnMenuItemClickListener(listener::onMenuItemClick);
    }

    public void show() {
        popup.show();
    }
}
