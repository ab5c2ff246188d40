/*
 * Creates notification channels and wraps NotificationCompat.Builder in a fluent builder. Call
 * createChannel with an id before building, since the Builder takes the channel id it returns. The
 * setters pass their values straight through to the wrapped builder, and show builds the
 * notification and posts it through NotificationManagerCompat.
 */
package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.List;

/** Notification channels and a small builder over NotificationCompat. */
public class NotificationHelper {

    /** Creates (or updates) the channel on API 26+; returns its id. */
    public static String createChannel(Context c, String channelId, int nameRes) {
        // Below API 26 no channel exists and nothing is created, but the id is still returned so
        // callers can pass it to the Builder either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            c.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(channelId, c.getString(nameRes), NotificationManager.IMPORTANCE_DEFAULT));
        return channelId;
    }

    /** A notification button. */
    public static class Action {
        /**
         * These fields are read only by Builder.addAction, which passes them unchanged to
         * NotificationCompat.
         */
        final int icon;
        final CharSequence title;
        final PendingIntent intent;

        public Action(int icon, CharSequence title, PendingIntent intent) {
            this.icon = icon;
            this.title = title;
            this.intent = intent;
        }
    }

    public static class Builder {
        private final NotificationCompat.Builder b;

        public Builder(Context c, String channelId) {
            b = new NotificationCompat.Builder(c, channelId);
        }

        public Builder setTitle(String s) {
            b.setContentTitle(s);
            return this;
        }

        public Builder setText(String s) {
            b.setContentText(s);
            return this;
        }

        public Builder setTicker(String s) {
            b.setTicker(s);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            b.setSmallIcon(icon);
            return this;
        }

        public Builder setColor(int color) {
            b.setColor(color);
            return this;
        }

        public Builder addAction(Action a) {
            b.addAction(a.icon, a.title, a.intent);
            return this;
        }

        public Builder setWhen(long when) {
            b.setWhen(when);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            b.setAutoCancel(autoCancel);
            return this;
        }

        /** Below API 26 only: from 26 on the channel decides the sound. */
        public Builder setSound(Uri sound) {
            b.setSound(sound);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            b.setContentIntent(intent);
            return this;
        }

        /** The expanded view lists the lines (empty ones left out). */
        public Builder setLines(List<String> lines) {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            // Null and empty lines are skipped, so a list of only those gives an expanded view
            // with no lines.
            for (String line : lines)
                if (line != null && !line.isEmpty()) style.addLine(line);
            b.setStyle(style);
            return this;
        }

        /**
         * Unlike the other setters this returns nothing, so it cannot be chained.
         */
        public void setLargeIcon(Bitmap icon) {
            b.setLargeIcon(icon);
        }

        /** Posts it under the id (a later show with the same id replaces it). */
        public void show(Context c, int notifyId) {
            // The notification is built again on every call, so setters called between two show
            // calls change the second post.
            NotificationManagerCompat.from(c).notify(notifyId, b.build());
        }
    }
}
