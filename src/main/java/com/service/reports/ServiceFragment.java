/*
 * Shows one day's service record Bundle as a form and keeps that Bundle in step with it.
 * onCreateView builds one row per ROWS entry and tags each EditText with its record key. Typed
 * edits flow through afterTextChanged and collect into the record, then to onDataSaved. Changes
 * made outside the form (date, visit counts, stopwatch) write the record first, then call
 * changed(), which rebinds and reports. The binding flag mutes the text watcher while bind writes
 * the views. running and shownMinutes connect hour edits to the stopwatch, and discarded stops all
 * further writes.
 */
package com.service.reports;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;

import utils.ErrorHandler;

/**
 * The form of one day's service report, bound to the record Bundle of ServiceDetailSave (keys =
 * services columns). Every edit goes into the record and to TitleListener.onDataSaved (draft and
 * "changed" flag); save() writes the row and closes the screen through onRecordFinished.
 */
public class ServiceFragment extends Fragment implements TextWatcher {

    public interface TitleListener {
        void updateTitles(DateUtils.CalendarDate date);

        void onDataSaved(Bundle args);

        /** Closes the screen with RESULT_OK, the draft cleared (after a save or a delete). */
        void onRecordFinished();

        void onStopwatchAdjust(int hours, int minutes);

        void onTimerFinished(boolean dataChanged);
    }

    /** Rows of service_row: record keys of the fields, caption text. */
    private static final String[][] ROWS = {{"Hours", "Minutes"}, {"HoursLDC", "MinutesLDC"}, {"Miles"},
            {"Placements"}, {"Video"}, {"ReturnVisits"}, {"BibleStudies"}};
    /**
     * Indexed like ROWS. Rows 1 and 2 hold 0 because their captions come from the LDC title and
     * the distance label.
     */
    private static final int[] CAPTIONS = {R.string.hours_min, 0, 0, R.string.text_placements, R.string.text_videos,
            R.string.text_return_visits, R.string.text_bible_studies};

    private Bundle args;
    private View root;
    private TitleListener listener;
    private ReportHelper.PublisherFilter filter;
    /**
     * binding mutes the text watcher during bind; running mirrors the stopwatch; discarded is set
     * by onDiscard.
     */
    private boolean binding, running, discarded;
    /** Minutes last shown by the stopwatch: an edit to other hours adjusts it. */
    private int shownMinutes = -1;

    private Bundle record() {
        // Returns the same Bundle every time, so every put edits the object handed to onDataSaved
        // and onto which setRecord installs.
        if (args == null) args = getArguments();
        return args;
    }

    private int num(String key) {
        return ReportHelper.intOf(record(), key);
    }

    private EditText field(String key) {
        // Works because onCreateView tags each EditText with its record key.
        return (EditText) root.findViewWithTag(key);
    }

    private CalendarDate date() {
        return new CalendarDate(record());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement TitleListener, or the cast fails on attach.
        listener = (TitleListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_service, container, false);
        filter = new ReportHelper.PublisherFilter(record());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int distance = ReportHelper.getDistancePref(prefs);
        ViewGroup rows = root.findViewById(R.id.layoutRows);
        for (int i = 0; i < ROWS.length; i++) {
            ViewGroup row = (ViewGroup) inflater.inflate(R.layout.service_row, rows, false);
            ((TextView) row.getChildAt(0)).setText(i == 1 ? ReportHelper.getLdcTitle(getActivity())
                    : getString(i == 2 ? ReportHelper.getDistanceLabelRes(distance) : CAPTIONS[i]));
            for (int j = 0; j < ROWS[i].length; j++) {
                // Child 0 is the caption and children 1 onward are edits; only as many are made
                // visible as the row has keys.
                View edit = row.getChildAt(j + 1);
                edit.setTag(ROWS[i][j]);
                edit.setVisibility(View.VISIBLE);
                ((EditText) edit).addTextChangedListener(this);
            }
            // The LDC row is hidden when showLdcHours says no, and the distance row when the
            // preference is 0. Their fields still exist and collect still reads them.
            if (i == 1 && !ReportHelper.showLdcHours(getActivity(), filter, prefs, date(), 2) || i == 2 && distance == 0)
                row.setVisibility(View.GONE);
            // Index i + 2 places the rows in ROWS order after the first two children of
            // layoutRows.
            rows.addView(row, i + 2);
        }
        ((EditText) root.findViewById(R.id.txtNotes)).addTextChangedListener(this);
        ((CheckBox) root.findViewById(R.id.chkPioneer)).setOnCheckedChangeListener((b, checked) -> afterTextChanged(null));
        root.findViewById(R.id.btnDate).setOnClickListener(v -> onTitleClick());
        // a start kept by the pager while this page did not exist yet
        if (record().getBoolean("chronoStarted")) {
            // Removed so the start is taken over once, not again when the view is recreated.
            record().remove("chronoStarted");
            running = true;
        }
        bind();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        root = null;
    }

    /** Shows the record in the form (no change events). */
    private void bind() {
        if (root == null) return;
        // Without this, each setText would fire afterTextChanged and write half-shown values back
        // into the record.
        binding = true;
        for (String[] row : ROWS)
            for (String key : row) show(key);
        ((CheckBox) root.findViewById(R.id.chkPioneer)).setChecked(num("PioneerReport") != 0);
        ((TextView) root.findViewById(R.id.txtNotes)).setText(record().getString("Notes"));
        ((TextView) root.findViewById(R.id.btnDate)).setText(date().getDescription(getActivity()));
        root.findViewById(R.id.txtChrono).setVisibility(running ? View.VISIBLE : View.GONE);
        binding = false;
        if (listener != null) listener.updateTitles(date());
    }

    private void show(String key) {
        int n = num(key);
        // Zero shows as an empty field.
        field(key).setText(n == 0 ? "" : String.valueOf(n));
    }

    /** Reads the form into the record. */
    private void collect() {
        for (String[] row : ROWS)
            for (String key : row) {
                String text = field(key).getText().toString().trim();
                // Empty text is stored as 0.
                record().putInt(key, text.isEmpty() ? 0 : Integer.parseInt(text));
            }
        record().putInt("PioneerReport", ((CheckBox) root.findViewById(R.id.chkPioneer)).isChecked() ? 1 : 0);
        record().putString("Notes", ((TextView) root.findViewById(R.id.txtNotes)).getText().toString());
    }

    /** The record changed outside the form: show it, then report it. */
    private void changed() {
        bind();
        // bind still runs after a discard; only reporting to the draft stops.
        if (listener != null && !discarded) listener.onDataSaved(record());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Also returns when the view is gone, since collect reads it. The checkbox calls this with
        // null, and s is never used.
        if (binding || discarded || root == null) return;
        collect();
        int minutes = num("Hours") * 60 + num("Minutes");
        // Edits to notes or other counts leave the total equal to shownMinutes, so only an hours
        // or minutes edit moves the stopwatch. Typing Hours 2 while 1:15 (75) is shown gives 135
        // and adjusts to 2:15.
        if (running && minutes != shownMinutes) {
            shownMinutes = minutes;
            listener.onStopwatchAdjust(num("Hours"), num("Minutes"));
        }
        listener.onDataSaved(record());
    }

    /** Nothing is written to the record or the draft after this. */
    public void onDiscard() {
        discarded = true;
    }

    /** Deletes the stored row, then closes. */
    public void reset() {
        long id = record().getLong("_id", -1);
        ReportDataSource data = new ReportDataSource(getActivity(), false, filter);
        try {
            data.open();
            // A record never stored (_id -1) only closes.
            if (id > 0) data.deleteService(id);
            // Inside the try, so the screen stays open when the delete throws.
            listener.onRecordFinished();
        } catch (Exception e) {
            ErrorHandler.handleException(e, getActivity());
        } finally {
            data.close();
        }
    }

    public String getDescription() {
        return date().getDescription(getActivity());
    }

    /** Picks the report's date. */
    public void onTitleClick() {
        CalendarDate d = date();
        new DatePickerDialog(getActivity(), (picker, year, month, day) -> {
            new CalendarDate(year, month + 1, day).saveTo(record());
            changed();
        }, d.year, d.month - 1, d.day).show();
    }

    /** Reads the stored row again. */
    public void reload() {
        Bundle row = ReportHelper.getService(record().getLong("_id", -1), getActivity());
        if (row != null) {
            record().putAll(row);
            bind();
        }
    }

    /** Validates (minutes below 60), writes the row, then closes. */
    public boolean save() {
        if (root == null) return false;
        collect();
        boolean valid = true;
        for (String key : new String[]{"MinutesLDC", "Minutes"})
            if (num(key) > 59) {
                field(key).setError(getString(R.string.error_minutes));
                field(key).requestFocus();
                valid = false;
            }
        if (!valid) return false;
        ReportDataSource data = new ReportDataSource(getActivity(), false, filter);
        try {
            data.open();
            // The row id returned is kept in the record.
            record().putLong("_id", data.saveService(record()));
        } catch (Exception e) {
            ErrorHandler.handleException(e, getActivity());
            return false;
        } finally {
            data.close();
        }
        listener.onRecordFinished();
        return true;
    }

    /** Adds the counts of a visit added (or, negative, removed) on page 2. */
    public void addCounts(int returnVisits, int bibleStudies) {
        // Clamped at 0, so 1 visit plus -2 gives 0.
        record().putInt("ReturnVisits", Math.max(0, num("ReturnVisits") + returnVisits));
        record().putInt("BibleStudies", Math.max(0, num("BibleStudies") + bibleStudies));
        changed();
    }

    public void setSelectedId(long id) {
        record().putLong("_id", id);
        // If no stored row has that id, the record keeps the new _id with its old values.
        reload();
    }

    /** Page 2's add button: pick a person (result 6 comes back to setContact). */
    public void showAddMenu(View anchor) {
        Intent intent = new Intent(getActivity(), InterestedListActivity.class).putExtra("ForSelection", true)
                .putExtra("Interested", true).putExtra("Student", true);
        filter.putInto(intent);
        getActivity().startActivityForResult(intent, 6);
    }

    /** A new return visit of this service to the picked person (result 2). */
    public void setContact(int requestCode, int kind, long id, String fullName, int count) {
        Bundle visit = new Bundle();
        visit.putLong("idInterested", id);
        visit.putString("FullName", fullName);
        // An unsaved report gives idService -1.
        visit.putLong("idService", record().getLong("_id", -1));
        date().saveState(visit, "");
        ReportHelper.editReturnVisit(filter, getActivity(), visit, 2, true);
    }

    /** The stopwatch's record counted a placement or a video (notification). */
    public void refreshPlacements() {
        changed();
    }

    public void refreshVideos() {
        changed();
    }

    /** Adds a time (edit hours) to the report's hours. */
    public void addHours(int hours, int minutes) {
        DateUtils.ServiceTime time = new DateUtils.ServiceTime(num("Hours"), num("Minutes"));
        time.add(hours, minutes);
        record().putInt("Hours", time.hours);
        record().putInt("Minutes", time.minutes);
        // The stopwatch is told the new total so it keeps counting from the sum.
        if (running) listener.onStopwatchAdjust(time.hours, time.minutes);
        changed();
    }

    /** The record given to the stopwatch was committed first, so it starts from the hours shown. */
    public void onTimerStarted(boolean byUser) {
        running = true;
        // Only a start by the user writes the draft; any other start just shows the chronometer.
        if (byUser && listener != null) listener.onDataSaved(record());
        bind();
    }

    /** The stopwatch's stop put the time into the record: show it. */
    public void onTimerStopped() {
        running = false;
        // -1 equals no total, so no stale value carries into the next run.
        shownMinutes = -1;
        changed();
        if (listener != null) listener.onTimerFinished(true);
    }

    public void setRecord(Bundle record) {
        // Replaces the Bundle that record() returns; bind shows it.
        args = record;
        bind();
    }

    /** A stopwatch tick: the running time goes into the record and the form. */
    public void setTime(DateUtils.ServiceTime time) {
        record().putInt("Hours", time.hours);
        record().putInt("Minutes", time.minutes);
        // Set before the view check so ticks still land in the record while the view is gone. It
        // also keeps afterTextChanged from adjusting the stopwatch back to its own value.
        shownMinutes = time.totalMinutes();
        if (root == null) return;
        // Mutes the text watcher so a tick is not read back as an edit.
        binding = true;
        show("Hours");
        show("Minutes");
        binding = false;
        ((TextView) root.findViewById(R.id.txtChrono)).setText(time.format(getActivity(), true));
    }
}
