package com.service.reports;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.loader.content.Loader;

import com.service.common.DateUtils.CalendarDate;

import files.FileUtils;
import lists.BaseListFragment;

/** The list of return visits (skeleton: filled by the return-visits issue). */
public class GroupsFragment extends BaseListFragment {

    public void initialize(ReportHelper.PublisherFilter filter, int period, CalendarDate date, String sortOrder) {
    }

    public void initialize(ReportHelper.PublisherFilter filter, Bundle args, CalendarDate date) {
    }

    public void init(ReportHelper.PublisherFilter filter, Bundle args) {
    }

    public void setFilter(String text) {
    }

    public Bundle getHeaderArgs(View v) {
        return null;
    }

    public void export(FileUtils.ExportSettings settings, String title) {
    }

    public void refresh() {
    }

    public void setPeriod(CalendarDate date, int period) {
    }

    public void setSortOrder(String sortOrder) {
    }

    @Override
    public void restoreState(Bundle state) {
    }

    @Override
    public void saveState(Bundle state) {
    }

    @Override
    public void initList() {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }
}
