package com.service.reports;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.service.common.DateUtils;

/** The stopwatch of a service report (skeleton: filled by the service issue). */
public class StopwatchService extends Service {

    public class LocalBinder extends Binder {
        public StopwatchService getService() {
            return StopwatchService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void start() {
    }

    public void stop() {
    }

    public boolean hasRecord() {
        return false;
    }

    public Bundle getRecord() {
        return null;
    }

    public void setFilter(ReportHelper.PublisherFilter filter) {
    }

    public boolean isRunning() {
        return false;
    }

    public void reset() {
    }

    public void setRecord(Bundle record) {
    }

    public void update() {
    }

    public void release() {
    }

    public DateUtils.ServiceTime getTime() {
        return new DateUtils.ServiceTime(0, 0);
    }

    public void adjust(int hours, int minutes) {
    }
}
