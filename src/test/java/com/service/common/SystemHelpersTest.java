/*
 * Robolectric tests of system helpers. NotificationHelper creates a channel and posts a
 * notification with actions and text lines. AlarmReceiverBase sets an exact wakeup alarm, cancels
 * it, and still schedules at the same time when exact alarms are refused. CountryCodeProvider
 * takes the dialing code from the SIM country, then the network country, then the default locale.
 */
package com.service.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import alarms.AlarmReceiverBase;
import notifications.NotificationHelper;
import phone.CountryCodeProvider;

@RunWith(RobolectricTestRunner.class)
public class SystemHelpersTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Every call builds a fresh broadcast PendingIntent with request code 3. Two calls with the
     * same action match, which is what lets cancelAlarm find the alarm set earlier.
     */
    private PendingIntent intent(String action) {
        return CommonUtils.getBroadcastPendingIntent(ctx, 3, new Intent(action), 0);
    }

    @Test
    public void notificationIsPostedOnItsChannelWithActionsAndLines() {
        // The returned channel id is expected to be the id passed in.
        String channel = NotificationHelper.createChannel(ctx, "ReminderReport", android.R.string.ok);
        // The null among the lines is expected to be dropped, leaving two text lines. The
        // notification is posted under id 7, which the shadow lookup uses.
        new NotificationHelper.Builder(ctx, channel).setTitle("Report").setText("Send it").setSmallIcon(android.R.drawable.ic_dialog_info)
                .addAction(new NotificationHelper.Action(0, "Later", intent("a")))
                .addAction(new NotificationHelper.Action(0, "Off", intent("b")))
                .setLines(Arrays.asList("one", null, "two")).show(ctx, 7);
        Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("ReminderReport", n.getChannelId());
        assertEquals(2, n.actions.length);
        assertEquals("Off", n.actions[1].title);
        assertEquals(2, n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
    }

    @Test
    public void alarmIsExactWakeupAtTheTimeAndCancels() {
        ShadowAlarmManager am = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR, 2);
        // Allowing exact alarms sends setReminderAlarm down its exact path.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AlarmReceiverBase.setReminderAlarm(ctx, at, intent("r"));
        ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(at.getTimeInMillis(), alarm.triggerAtTime);
        // allowWhileIdle means the alarm may fire while the device is idle.
        assertTrue(alarm.allowWhileIdle);
        AlarmReceiverBase.cancelAlarm(ctx, intent("r"));
        assertNull(am.peekNextScheduledAlarm());
        // With exact alarms refused, setAlarm must still schedule at the requested time. Only the
        // trigger time is asserted here.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        AlarmReceiverBase.setAlarm(ctx, at, intent("r"));
        assertEquals(at.getTimeInMillis(), am.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void countryCodeComesFromSimThenNetworkThenLocale() {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        CountryCodeProvider p = new CountryCodeProvider();
        // The SIM country "br" gives 55, "pt" gives 351 and Spain gives 34. An empty ISO code
        // makes the provider try the next source.
        shadowOf(tm).setSimCountryIso("br");
        assertEquals("55", p.getCountryCode(ctx));
        shadowOf(tm).setSimCountryIso("");
        shadowOf(tm).setNetworkCountryIso("pt");
        assertEquals("351", p.getCountryCode(ctx));
        shadowOf(tm).setNetworkCountryIso("");
        Locale old = Locale.getDefault();
        Locale.setDefault(new Locale("es", "ES"));
        assertEquals("34", p.getCountryCode(ctx));
        // An unknown region gives an empty code rather than a guess.
        Locale.setDefault(new Locale("xx", "ZZ"));
        assertEquals("", p.getCountryCode(ctx));
        Locale.setDefault(old);
    }
}
