/*
 * Holds DrawerItem, the value type behind each drawer row; the outer class serves only as a
 * namespace and cannot be created. Each constructor fixes the kind of entry, while the image and
 * the enabled flag can change after creation.
 */
package l3;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * The entries of the navigation drawer.
 */
public final class DrawerModel {

    private DrawerModel() {
    }

    /**
     * An entry: an action or record row (id, title, icon), a banner (title, true), a section
     * header (title, or title, false) or a divider (). Only rows can be selected; a disabled row
     * is shown dimmed and cannot be tapped.
     */
    public static class DrawerItem {
        /**
         * These values also serve as the ListView view types in DrawerAdapter.
         */
        static final int ROW = 0, HEADER = 1, DIVIDER = 2;
        final int kind;
        final boolean banner;
        private final int id;
        private final String title;
        final int iconRes;
        final Drawable icon;
        /**
         * image and enabled are the only mutable fields, and DrawerAdapter reads them on every
         * bind.
         */
        Bitmap image;
        boolean enabled = true;

        private DrawerItem(int kind, int id, String title, int iconRes, Drawable icon, boolean banner) {
            this.kind = kind;
            this.id = id;
            this.title = title;
            this.iconRes = iconRes;
            this.icon = icon;
            this.banner = banner;
        }

        public DrawerItem(int id, String title, int iconRes) {
            this(ROW, id, title, iconRes, null, false);
        }

        public DrawerItem(int id, String title, Drawable icon) {
            this(ROW, id, title, 0, icon, false);
        }

        public DrawerItem(int id, String title) {
            this(ROW, id, title, 0, null, false);
        }

        public DrawerItem(String title, boolean banner) {
            // Headers and dividers get Integer.MIN_VALUE as their id, so getId returns that value
            // for them too.
            this(HEADER, Integer.MIN_VALUE, title, 0, null, banner);
        }

        public DrawerItem(String title) {
            this(title, false);
        }

        public DrawerItem() {
            // A divider has an empty title and no icon.
            this(DIVIDER, Integer.MIN_VALUE, "", 0, null, false);
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /** A picture (e.g. the contact photo) shown instead of the icon. */
        public void setImage(Bitmap image) {
            this.image = image;
        }

        /**
         * Only enabled rows can be selected; a banner can be tapped through
         * DrawerAdapter.isEnabled but is not selectable.
         */
        boolean isSelectable() {
            return kind == ROW && enabled;
        }
    }
}
