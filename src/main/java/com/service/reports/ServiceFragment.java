package com.service.reports;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.service.common.DateUtils;

/** The form of one day's service report (skeleton: filled by the service issue). */
public class ServiceFragment extends Fragment {

    public interface TitleListener {
        void updateTitles(DateUtils.CalendarDate date);

        void onDataSaved(Bundle args);

        void onRecordDeleted();

        void onStopwatchAdjust(int hours, int minutes);

        void onTimerFinished(boolean dataChanged);
    }

    public void onDiscard() {
    }

    public void reset() {
    }

    public String getDescription() {
        return "";
    }

    public void onTitleClick() {
    }

    public void reload() {
    }

    public boolean save() {
        return false;
    }

    public void addCounts(int returnVisits, int bibleStudies) {
    }

    public void setSelectedId(long id) {
    }

    public void showAddMenu(View anchor) {
    }

    public void refreshPlacements() {
    }

    public void addHours(int hours, int minutes) {
    }

    public void refreshVideos() {
    }

    public void onTimerStopped() {
    }

    public void setContact(int a, int b, long id, String fullName, int c) {
    }

    public void onTimerStarted(boolean start) {
    }

    public void setRecord(Bundle record) {
    }

    public void setTime(DateUtils.ServiceTime time) {
    }
}
