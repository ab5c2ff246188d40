/*
 * Builds and cancels the reminder alarm of one return visit. It also turns a visit's next date and
 * "H:mm" text into the epoch millis the alarm time is computed from. The broadcast is keyed by the
 * visit's id, so building it again with the same id reaches the alarm that an earlier save set.
 */
package com.service.reports;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.service.common.CommonUtils;
import com.service.common.DateUtils;

import java.util.Calendar;

import alarms.AlarmReceiverBase;

/** The reminder alarm of a return visit: its broadcast, its time and its cancel. */
public final class ReturnVisitHelper {

    private ReturnVisitHelper() {
    }

    /** The "com.service.returnvisit.notify" broadcast to AlarmReceiver; one per visit. */
    public static PendingIntent getAlarmIntent(Context context, long idReturnVisit, long idPublisher, int hoursRemind) {
        Intent intent = new Intent(context, AlarmReceiver.class).setAction("com.service.returnvisit.notify")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("idReturnVisit", idReturnVisit)
                .putExtra("idPublisher", idPublisher).putExtra("HoursRemind", hoursRemind);
        // The request code comes from the visit id and the alarm kind, so each visit gets its own
        // pending intent. FLAG_UPDATE_CURRENT puts the new extras, such as a changed HoursRemind,
        // into an existing one.
        return CommonUtils.getBroadcastPendingIntent(context, ReportHelper.visitCode(idReturnVisit, ReportHelper.KIND_ALARM), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Epoch millis of the date at hourNext ("H:mm"; start of the day when empty or unreadable). */
    public static long DateNext(DateUtils.CalendarDate date, String hourNext) {
        Calendar calendar = Calendar.getInstance();
        // Without clear() the current time of day and millis would stay in every field not set
        // below.
        calendar.clear();
        // Calendar months are zero-based and CalendarDate's one-based, so month 3 is set as 2.
        calendar.set(date.year, date.month - 1, date.day);
        String[] parts = hourNext == null ? new String[0] : hourNext.trim().split(":");
        try {
            // Only text with exactly one colon is read: "9:30" gives 9:30, while "930" or
            // "9:30:00" stay at midnight. An unreadable minute after a readable hour keeps that
            // hour, so "9:xx" gives 9:00.
            if (parts.length == 2) {
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
                calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1].trim()));
            }
        } catch (NumberFormatException ignored) {
        }
        return calendar.getTimeInMillis();
    }

    public static void turnOffReminder(Context context, long idPublisher, long idReturnVisit) {
        // Extras take no part in matching pending intents, so hours 0 still reaches the alarm set
        // with any HoursRemind.
        PendingIntent alarm = getAlarmIntent(context, idReturnVisit, idPublisher, 0);
        AlarmReceiverBase.cancelAlarm(context, alarm);
        alarm.cancel();
    }
}
