/*
 * Receives alarm and notification-action broadcasts and routes them by action string to either the
 * report reminder or the return visit reminder. The report reminder is set for noon on the first
 * day of the next month. When it fires, onReceive shows the notification and sets the next month's
 * alarm, and the notification's Delay action moves the alarm to the same time the next day. A
 * return visit alarm shows a notification built from the visit's stored bundle, with Delay and
 * Turn Off actions that come back here as broadcasts. Each visit has its own notification id from
 * getReturnVisitNotifyId, and the action handlers cancel that notification before acting.
 */
package com.service.reports;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.core.app.TaskStackBuilder;

import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.common.widgets.ButtonContact;
import com.service.reports.preferences.GeneralPreference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import alarms.AlarmReceiverBase;
import notifications.NotificationHelper;
import utils.ErrorHandler;

public class AlarmReceiver extends AlarmReceiverBase {

    /**
     * Cancels by handing over a PendingIntent built exactly as when the alarm was set, so the
     * system can match it to the pending alarm.
     */
    public static void cancelReportAlarm(Context context) {
        AlarmReceiverBase.cancelAlarm(context, getDefaultReportIntent(context));
    }

    /**
     * Clears the report notification and schedules the report reminder again for the next day.
     */
    private void scheduleNextDayReport(Context context) {

        // Clears the existing report notification:
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ReportHelper.NOTIFY_REPORT);

        // Set the alert to trigger next day:
        Calendar calendar = Calendar.getInstance();
        // Adds one day to the current time without resetting the hour, so a Delay tapped at 14:30
        // fires again at 14:30 the next day.
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        // Uses the same PendingIntent as the monthly report alarm. Once this alarm fires, the
        // notify branch of onReceive sets the next monthly alarm again.
        AlarmReceiverBase.setAlarm(context, calendar, getDefaultReportIntent(context));

    }

    /**
     * Handles the delay action of a return visit notification.
     */
    private void onReturnVisitDelay(Context context, Intent intent) {

        // Expects the extras that showReturnVisitNotification puts on its delay intent; Hours
        // there is 1 or 2.
        Bundle bundle = intent.getExtras();
        long idReturnVisit = bundle.getLong("idReturnVisit");
        long idPublisher = bundle.getLong("idPublisher");
        // HoursRemind is passed through unchanged, so the rescheduled alarm intent carries the
        // same value as the one that first fired.
        int hoursRemind = bundle.getInt("HoursRemind");

        // Clears the existing notification
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ReportHelper.getReturnVisitNotifyId(idReturnVisit));

        Calendar calendar = Calendar.getInstance();
        // Counts from now, not from the visit time. With Hours 2, a delay tapped at 09:10 brings
        // the reminder back at 11:10.
        calendar.add(Calendar.HOUR, bundle.getInt("Hours"));

        AlarmReceiverBase.setReminderAlarm(context, calendar, ReturnVisitHelper.getAlarmIntent(context, idReturnVisit, idPublisher, hoursRemind));

    }

    private static PendingIntent getDefaultReportIntent(Context context) {
        return getReportIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Component, category, action and request code are the same on every call, so each
     * PendingIntent built here refers to the same alarm; only the flags vary.
     */
    public static PendingIntent getReportIntent(Context context, int flags) {

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction("com.service.report.notify");

        return CommonUtils.getBroadcastPendingIntent(context, ReportHelper.REQUEST_REPORT_ALARM, intent, flags);

    }

    /**
     * Builds the tap action of a return visit notification, which opens the interested person's
     * screen with its parent activities placed on the back stack.
     */
    private static PendingIntent buildReturnVisitContentIntent(Context context, ReportHelper.PublisherFilter pubFilter, long idInterested, String fullName, int student, int favorite, long recId, long idDonePlaylist) {

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        stackBuilder.addNextIntentWithParentStack(
                ReportHelper.getInterestedIntent(
                        pubFilter,
                        context,
                        idInterested,
                        fullName,
                        student,
                        favorite,
                        recId,
                        idDonePlaylist,
                        false
                )
        );

        // The request code comes from recId, so each visit has its own PendingIntent.
        // FLAG_CANCEL_CURRENT replaces an older one for the same visit, so its extras always match
        // the latest notification.
        return CommonUtils.getStackPendingIntent(
                stackBuilder,
                ReportHelper.getReturnVisitOpenRequestCode(recId),
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Opens MainActivity with a boolean extra keyed by the report notify action string.
     * FLAG_UPDATE_CURRENT keeps a single PendingIntent for REQUEST_REPORT_OPEN.
     */
    private static PendingIntent buildReportContentIntent(Context context) {

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("com.service.report.notify", true);

        return CommonUtils.getActivityPendingIntent(context, ReportHelper.REQUEST_REPORT_OPEN, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * Shows the monthly report reminder with a Delay action. It uses the fixed id NOTIFY_REPORT,
     * which is the id scheduleNextDayReport cancels.
     */
    public static void showReportNotification(Context context) {

        // Creates a Delay action
        Intent delayIntent = new Intent(context, AlarmReceiver.class);
        delayIntent.addCategory(Intent.CATEGORY_DEFAULT);
        delayIntent.setAction("com.service.report.delay");

        // The Delay broadcast comes back to onReceive as the report delay action.
        PendingIntent delayPendingIntent = CommonUtils.getBroadcastPendingIntent(context, ReportHelper.REQUEST_REPORT_DELAY, delayIntent, 0);
        NotificationHelper.Action aDelay =
                new NotificationHelper.Action(R.drawable.ic_add_white_24px,
                        context.getString(2131755580),
                        delayPendingIntent);

        // Builds the notification:
        NotificationHelper.Builder builder = new NotificationHelper.Builder(context, NotificationHelper.createChannel(context, "ReminderReport", 2131755598))
                .setTitle(context.getString(2131755499))
                .setText(context.getString(2131755613))
                .setTicker(context.getString(2131755499))
                .setSmallIcon(R.drawable.ic_export_grey400_24dp)
                .setColor(context.getResources().getColor(R.color.loc_colorAccent))
                .addAction(aDelay)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setSound(ReportHelper.getNotificationSound(context))
                .setContentIntent(buildReportContentIntent(context));

        builder.show(context, ReportHelper.NOTIFY_REPORT);

    }

    /**
     * Shows the notification for a pending return visit.
     */
    private static void showReturnVisitNotification(Context context, long idReturnVisit, int hoursRemind) {

        // Nothing is shown when no bundle is found for the visit or when its DayNext is 0.
        Bundle bundle = ReportHelper.getReturnVisitBundle(idReturnVisit, context);

        if (bundle != null && bundle.getInt("DayNext") != 0) {

            // A missing idPublisher becomes -1 before the filter is built.
            ReportHelper.PublisherFilter pubFilter = new ReportHelper.PublisherFilter(context, bundle.getLong("idPublisher", -1), true);
            DateUtils.CalendarDate dtNext = new DateUtils.CalendarDate(bundle, "Next");

            long idInterested = bundle.getLong("idInterested");
            String fullName = bundle.getString("FullName");
            int student = bundle.getInt("Student");
            int favorite = bundle.getInt("Favorite");

            String strHour = bundle.getString("HourNext");
            // An absent hour becomes an empty string, so the concat below does not fail on null;
            // the date line then ends in a bare space.
            if (strHour == null) {
                strHour = "";
            }

            String strNext = bundle.getString("DescriptionNext");

            // The expanded text shows three lines: the description, the next-visit description,
            // and the next date followed by the hour.
            List<String> lines = new ArrayList<>();
            lines.add(bundle.getString("Description"));
            lines.add(bundle.getString("DescriptionNext"));
            lines.add(dtNext.formatDate(context).concat(" ").concat(strHour));

            // Builds the notification:
            NotificationHelper.Builder builder = new NotificationHelper.Builder(context, NotificationHelper.createChannel(context, "ReminderReturnVisit", 2131755444))
                    .setTitle(fullName)
                    .setText(strNext)
                    .setTicker(context.getString(2131755439))
                    .setSmallIcon(R.drawable.ic_local_library_white_24px)
                    .setColor(context.getResources().getColor(R.color.loc_colorAccent))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(buildReturnVisitContentIntent(context, pubFilter, idInterested, fullName, student, favorite, idReturnVisit, bundle.getLong("idService")))
                    .setSound(ReportHelper.getNotificationSound(context))
                    .setLines(lines);

            // Try to load the contact photo and include it in the notification:
            Bitmap photo = null;
            // The contact thumbnail is read only when READ_CONTACTS is granted. Without the
            // permission, or when loading returns null, no large icon is set.
            if (CommonUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
                photo = ButtonContact.loadThumbnail(context, bundle.getString("thumbnailUri"));
            }
            if (photo != null) {
                builder.setLargeIcon(photo);
            }

            // DateNext combines the next date and hour into a millisecond timestamp, which is
            // compared with the current time below.
            long dateNext = ReturnVisitHelper.DateNext(dtNext, strHour);

            long todayStamp = Calendar.getInstance().getTimeInMillis();

            // The delay is 1 hour unless the next visit is more than 12 whole hours away. The
            // division truncates: 20 hours ahead gives 20 and a 2-hour delay, 12 h 59 min gives 12
            // and stays at 1, and a time already past also stays at 1.
            int hours = 1;
            if (todayStamp < dateNext) {
                // If it is more than 12 hours after now, delay by 2 hours...
                if ((int)((dateNext - todayStamp) / 3600000) > 12) {
                    hours = 2;
                }
            }

            // Action 1: Creates a Delay action
            Intent delayIntent = new Intent(context, AlarmReceiver.class);
            delayIntent.addCategory(Intent.CATEGORY_DEFAULT);
            delayIntent.setAction("com.service.returnvisit.delay");
            // These extras are read back by onReturnVisitDelay.
            delayIntent.putExtra("idReturnVisit", idReturnVisit);
            delayIntent.putExtra("idPublisher", pubFilter.getId());
            delayIntent.putExtra("Hours", hours);
            delayIntent.putExtra("HoursRemind", hoursRemind);

            // The request code depends on both the visit and the alarm time, so delay actions of
            // different visits do not share one PendingIntent; a visit's next notification updates its Hours.
            PendingIntent delayPendingIntent = CommonUtils.getBroadcastPendingIntent(context, ReportHelper.getReturnVisitDelayRequestCode(idReturnVisit, hoursRemind), delayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationHelper.Action aDelay =
                    new NotificationHelper.Action(R.drawable.ic_refresh_white_24px,
                            context.getResources().getQuantityString(R.plurals.plurals_delay_hours, hours, hours),
                            delayPendingIntent);

            builder.addAction(aDelay);

            // Action 2: Turn Off
            Intent turnOffIntent = new Intent(context, AlarmReceiver.class);
            turnOffIntent.addCategory(Intent.CATEGORY_DEFAULT);
            turnOffIntent.setAction("com.service.returnvisit.turnoff");
            turnOffIntent.putExtra("idReturnVisit", idReturnVisit);
            turnOffIntent.putExtra("idPublisher", pubFilter.getId());

            // The Turn Off request code depends only on the visit, so one Turn Off PendingIntent
            // exists per visit.
            PendingIntent turnOffPendingIntent = CommonUtils.getBroadcastPendingIntent(context, ReportHelper.getReturnVisitTurnOffRequestCode(idReturnVisit), turnOffIntent, 0);
            NotificationHelper.Action aTurnOff =
                    new NotificationHelper.Action(R.drawable.ic_clear_white_24dp,
                            context.getString(2131755511),
                            turnOffPendingIntent);

            builder.addAction(aTurnOff);

            // Builds the notification and issues it.
            builder.show(context, ReportHelper.getReturnVisitNotifyId(idReturnVisit));

        }

    }


    /**
     * Alarm entry point for a return visit. Missing extras fall back to HoursRemind 0 and
     * idReturnVisit -1.
     */
    private static void onReturnVisitNotify(Context context, Bundle bundle) {

        int alarmTime = bundle.getInt("HoursRemind", 0);

        showReturnVisitNotification(context, bundle.getLong("idReturnVisit", -1), alarmTime);

    }

    /**
     * Sets or cancels the monthly report alarm according to the saved preference.
     */
    public static void rescheduleReportReminder(Context context) {
        setReportReminderEnabled(
                context,
                GeneralPreference.IsRemindReportEnabled(context));
    }

    public static void setReportReminderEnabled(Context context,
                                                boolean enabled) {

        if (enabled) {

            // Set the alert to trigger at the beginning of the next month.
            Calendar calendar = Calendar.getInstance();
            // The month is advanced before the day is set to 1, so the target is always next
            // month. From 15 March it gives 1 April 12:00:00.000; from 31 January, adding a month
            // lands at the end of February, then day 1 gives 1 February. On 1 March at 09:00 it
            // gives 1 April, not noon the same day.
            calendar.add(Calendar.MONTH, 1);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            AlarmReceiverBase.setAlarm(context, calendar, getDefaultReportIntent(context));

        } else {

            cancelReportAlarm(context);

        }

    }

    /**
     * Opens the database, turns off the visit and closes it in finally. Failures go to
     * ErrorHandler and do not reach the receiver. onReturnVisitTurnOff calls it with the return
     * visit id.
     */
    private void updateReturnVisitDone(Context context, long idInterested) {
        ReportDataSource dbProvider = new ReportDataSource(context, false);
        try {
            dbProvider.open();
            dbProvider.turnOffReturnVisit(idInterested);
        } catch (Exception e) {
            ErrorHandler.handleException(e, context);
        } finally {
            dbProvider.close();
        }
    }

    private void onReturnVisitTurnOff (Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        long idReturnVisit = bundle.getLong("idReturnVisit");
        long idPublisher = bundle.getLong("idPublisher");

        // Clears the existing notification
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ReportHelper.getReturnVisitNotifyId(idReturnVisit));

        updateReturnVisitDone(context, idReturnVisit);

        ReturnVisitHelper.turnOffReminder(context, idPublisher, idReturnVisit);

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The base receiver handles the broadcast first. The action string then picks one branch,
        // and actions not listed do nothing here.
        super.onReceive(context, intent);

        String strAction = intent.getAction();

        if (strAction.equals("com.service.returnvisit.delay")) {
            onReturnVisitDelay(context, intent);
        } else if (strAction.equals("com.service.returnvisit.turnoff")) {
            onReturnVisitTurnOff(context, intent);
        } else if (strAction.equals("com.service.returnvisit.notify")) {
            onReturnVisitNotify(context, intent.getExtras());
        } else if (strAction.equals("com.service.report.delay")) {
            // Delay the report reminder until the next day:
            scheduleNextDayReport(context);
        } else if (strAction.equals("com.service.report.notify")) {
            // Show the report reminder notification:
            showReportNotification(context);
            // Re-schedule for the following month:
            rescheduleReportReminder(context);
        }

    }

}
