/*
 * Schedules and cancels wake-up alarms at a wall-clock time for the app's PendingIntents. Both set
 * methods go through setExact, which picks the strongest AlarmManager call the device allows;
 * onReceive is the hook that subclasses override.
 */
package alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

/** Receiver of the app's alarms, with the helpers that set and cancel them. */
public class AlarmReceiverBase extends BroadcastReceiver {

    /** Subclasses dispatch by action after calling this; the base has nothing to do. */
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    /**
     * Same path as setReminderAlarm: both wake the device at the instant of when.
     */
    public static void setAlarm(Context c, Calendar when, PendingIntent intent) {
        setExact(c, when.getTimeInMillis(), intent);
    }

    public static void setReminderAlarm(Context c, Calendar when, PendingIntent intent) {
        setExact(c, when.getTimeInMillis(), intent);
    }

    /**
     * Cancels only an alarm whose PendingIntent matches this one (same action, data, component and
     * request code).
     */
    public static void cancelAlarm(Context c, PendingIntent intent) {
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(intent);
    }

    /** An exact RTC_WAKEUP alarm, also in idle mode; an inexact one when exact alarms are not allowed. */
    private static void setExact(Context c, long at, PendingIntent intent) {
        AlarmManager m = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // From API 31 exact alarms need a grant. Without it, set() lets the system defer the alarm
        // instead of failing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !m.canScheduleExactAlarms())
            m.set(AlarmManager.RTC_WAKEUP, at, intent);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            m.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
        else
            m.setExact(AlarmManager.RTC_WAKEUP, at, intent);
    }
}
