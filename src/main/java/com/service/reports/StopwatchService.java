/*
 * Holds the clock state (running, startTime) and a reference to the screen's record Bundle, which
 * it edits in place. The screen binds, calls setRecord and setFilter, then start(). update() runs
 * on every start, adjust and halt: it refreshes the draft and rebuilds the foreground
 * notification. Notification buttons come back through onStartCommand.
 */
package com.service.reports;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.service.common.CommonUtils;
import com.service.common.DateUtils;

import notifications.NotificationHelper;

/**
 * The stopwatch of a service report: bound by ServiceDetailSave, started (foreground, with a
 * notification) while it runs. It counts from a start timestamp (elapsedRealtime) that includes the
 * record's time, so getTime() is the report's running time; stop() puts it into the record. The notification's
 * buttons stop it or count a placement or a video; each is broadcast ("Chrono2", "Placements2",
 * "Videos2") to the screen. A new record's start is also kept in its draft (ChronoStarted2,
 * ChronoStartTime2 as wall time), so the screen resumes it after the process was gone.
 */
public class StopwatchService extends Service {
    /**
     * Used both as the notification id and as the request code of its content intent.
     */
    private static final int NOTIFY_ID = 2;

    public class LocalBinder extends Binder {
        public StopwatchService getService() {
            return StopwatchService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private Bundle record;
    private ReportHelper.PublisherFilter filter;
    /** elapsedRealtime at which the running time was 0:00:00. */
    private long startTime;
    private boolean running;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // With no record, a button press changes nothing and sends nothing.
        if (action != null && record != null) {
            if (action.equals("Chrono2")) stop();
            else {
                String key = action.equals("Videos2") ? "Video" : "Placements";
                record.putInt(key, record.getInt(key) + 1);
            }
            // Sent after the record changed, so the receiving screen reads the new count;
            // setPackage keeps the broadcast inside this app.
            sendBroadcast(new Intent(action).setPackage(getPackageName()));
        }
        return START_NOT_STICKY;
    }

    public void start() {
        if (isRunning()) return;
        // On a resume, the wall time since the draft's start is used; otherwise the record's time.
        // A record at 1:30:00 sets startTime 5,400,000 ms before now, so getTime shows 1:30:00 at
        // once.
        startTime = SystemClock.elapsedRealtime() - (record != null && record.getBoolean("ChronoStarted2")
                ? System.currentTimeMillis() - record.getLong("ChronoStartTime2") : seconds(record) * 1000);
        running = true;
        if (record != null) {
            // Removed so a later start does not resume from the old timestamp again.
            record.remove("ChronoStarted2");
            record.remove("ChronoStartTime2");
        }
        // Started as well as bound, so the stopwatch outlives the screen's unbinding; update()
        // then moves it to the foreground.
        startService(new Intent(this, StopwatchService.class));
        update();
    }

    /** Puts the running time into the record. */
    public void stop() {
        if (!isRunning()) return;
        // Read before halt, because once running is false getTime returns the record's old time.
        DateUtils.ServiceTime time = getTime();
        if (record != null) {
            record.putInt("Hours", time.hours);
            record.putInt("Minutes", time.minutes);
            record.putInt("Seconds", time.seconds);
        }
        halt();
    }

    private void halt() {
        running = false;
        update();
        stopForeground(true);
        stopSelf();
    }

    public boolean hasRecord() {
        return record != null;
    }

    public Bundle getRecord() {
        return record;
    }

    public void setFilter(ReportHelper.PublisherFilter filter) {
        this.filter = filter;
    }

    public boolean isRunning() {
        return running;
    }

    public void reset() {
        if (isRunning()) halt();
        record = null;
    }

    public void setRecord(Bundle record) {
        this.record = record;
    }

    /** Shows the running stopwatch (or drops its notification) and keeps a new record's start in its draft. */
    public void update() {
        // Only an unsaved record (_id -1) keeps its start in the draft.
        if (filter != null && record != null && record.getLong("_id", -1) == -1) {
            SharedPreferences.Editor draft = ServiceDetailSave.recordPrefs(this, filter).edit();
            if (isRunning()) draft.putBoolean("ChronoStarted2", true).putLong("ChronoStartTime2", wallStart());
            else draft.remove("ChronoStarted2").remove("ChronoStartTime2");
            draft.apply();
        }
        // When stopped, only the draft is cleared; halt() removes the notification.
        if (!isRunning()) return;
        Intent open = new Intent(this, ServiceDetailSave.class).putExtras(record == null ? new Bundle() : record);
        if (filter != null) filter.putInto(open);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this,
                NotificationHelper.createChannel(this, "Stopwatch", R.string.stopwatch))
                .setSmallIcon(R.drawable.ic_timer_white_24px).setOngoing(true)
                .setContentTitle(getString(R.string.title_service_report)).setWhen(wallStart()).setUsesChronometer(true)
                .setContentIntent(CommonUtils.getActivityPendingIntent(this, NOTIFY_ID, open, PendingIntent.FLAG_UPDATE_CURRENT));
        String[] actions = {"Chrono2", "Placements2", "Videos2"};
        String[] labels = {getString(R.string.stopwatch_stop), "+ " + getString(R.string.text_placements),
                "+ " + getString(R.string.text_videos)};
        for (int i = 0; i < 3; i++)
            b.addAction(0, labels[i], PendingIntent.getService(this, i, new Intent(this, StopwatchService.class)
                    .setAction(actions[i]), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        startForeground(NOTIFY_ID, b.build());
    }

    /** Stops and forgets the record. */
    public void release() {
        reset();
    }

    public DateUtils.ServiceTime getTime() {
        // Elapsed whole seconds, truncated.
        long s = isRunning() ? (SystemClock.elapsedRealtime() - startTime) / 1000 : seconds(record);
        // 5025 s gives 1 h, 23 min and 45 s.
        DateUtils.ServiceTime time = new DateUtils.ServiceTime((int) (s / 3600), (int) (s / 60 % 60));
        time.seconds = (int) (s % 60);
        return time;
    }

    /** The running time becomes hours:minutes (its seconds kept). */
    public void adjust(int hours, int minutes) {
        if (!isRunning()) return;
        // Keeps the seconds: adjust(2, 15) at 1:23:45 gives 2:15:45.
        startTime = SystemClock.elapsedRealtime() - ((hours * 60L + minutes) * 60 + getTime().seconds) * 1000;
        update();
    }

    private long wallStart() {
        // elapsedRealtime ignores wall-clock changes while counting; this wall time is needed for
        // the notification chronometer and the draft.
        return System.currentTimeMillis() - (SystemClock.elapsedRealtime() - startTime);
    }

    private static long seconds(Bundle r) {
        return r == null ? 0 : r.getInt("Hours") * 3600L + r.getInt("Minutes") * 60 + r.getInt("Seconds");
    }
}
