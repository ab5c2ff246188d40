package com.service.common;

import android.database.Cursor;
import android.view.View;

/**
 * Shared helpers of the app: dialogs, permissions, intents, conversions, and the small types
 * that lists, dialogs and listeners pass around.
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    /** An entry of a group or period selector: an id, a name and one flag. */
    public static class GroupItem {
        public long id;
        private final String name;
        private final boolean flag;

        public GroupItem(long id) {
            this(id, null, false);
        }

        public GroupItem(long id, String name) {
            this(id, name, false);
        }

        public GroupItem(long id, String name, boolean flag) {
            this.id = id;
            this.name = name;
            this.flag = flag;
        }

        public String getName() {
            return name;
        }

        public long getGroupId() {
            return id;
        }

        /** The flag marks a group whose members can be edited and deleted. */
        public boolean isEditable() {
            return flag;
        }

        /** The same flag, read where it marks a favourite group. */
        public boolean isFavorite() {
            return flag;
        }

        @Override
        public String toString() {
            return name == null ? "" : name;
        }
    }

    /** An entry of a list dialog: an id with a title and an optional subtitle. */
    public static class DialogItem {
        private final int id;
        public final String title;
        public final String subtitle;

        public DialogItem(int id, String title) {
            this(id, title, null);
        }

        public DialogItem(int id, String title, String subtitle) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
        }

        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /** The companion apps this app shares data with. */
    public enum Permission {
        Territory("com.service.territory"),
        MeetingSchedule("com.service.meetingschedule"),
        Secretary("com.service.secretary"),
        Toolmaps("com.service.toolmaps"),
        WaterMeter("com.service.watermeter"),
        Relatorios("com.servico.relatorios");

        public final String packageName;

        Permission(String packageName) {
            this.packageName = packageName;
        }
    }

    public interface DialogListener {
        void onOkClicked(int id, String value);
    }

    public interface ChangeListener {
        void onChanged(View sender);
    }

    public interface BackListener {
        boolean onBack();
    }

    public interface GroupListener {
        long onNewGroup(String name, View v);

        boolean onEditGroup(long id, String name, View v);

        boolean onDeleteGroup(long id);

        void onSearchClick(long id);

        void onCancel();
    }

    public interface CursorItemListener {
        void onCursorItemClick(Cursor c, View v, int position, boolean flag);
    }
}
