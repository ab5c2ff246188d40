/*
 * Collects named places for a map export, one center point and one address line each. begin
 * empties the list and reports whether the stored export folder can be written. add is then called
 * once per place and turns each bounding box into its center point. hasItems, getItems and release
 * serve the export step, and getItems returns the live list itself, not a copy.
 */
package maps;

import android.app.Activity;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import files.FileUtils;
import geo.GeoPoint;

/** Places for a map export (FileUtils.exportMap); a place without a location box is left out. */
public class MapItemList {

    public static class Item {
        public final String name, address;
        public final GeoPoint center;

        Item(String name, String address, GeoPoint center) {
            this.name = name;
            this.address = address;
            this.center = center;
        }
    }

    private final List<Item> items = new ArrayList<>();

    /** False when the export folder cannot be written. */
    public boolean begin(FileUtils.ExportSettings mode, Activity activity) {
        items.clear();
        return FileUtils.getStoredFolder(activity).isAccessible(activity, mode);
    }

    public void add(String name, String street, String city, GeoPoint southWest, GeoPoint northEast) {
        // A box whose four coordinates are all zero counts as having no location, and the place is
        // skipped.
        if (southWest.latitude == 0 && southWest.longitude == 0 && northEast.latitude == 0 && northEast.longitude == 0) {
            return;
        }
        // Empty or null street and city parts are dropped before joining. For example, street ""
        // and city "Lyon" give "Lyon", and both empty give "".
        List<String> parts = new ArrayList<>();
        for (String part : new String[]{street, city}) {
            if (!TextUtils.isEmpty(part)) {
                parts.add(part);
            }
        }
        // The center is the midpoint of the box corners. For example, SW (10, 20) and NE (12, 24)
        // give (11, 22).
        items.add(new Item(name, TextUtils.join(", ", parts), new GeoPoint((southWest.latitude + northEast.latitude) / 2,
                (southWest.longitude + northEast.longitude) / 2)));
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    public List<Item> getItems() {
        return items;
    }

    public void release() {
        items.clear();
    }
}
