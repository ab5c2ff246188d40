/*
 * Edits one return visit and saves it with its reminder. onCreateView fills the working Bundle
 * from saved state, the stored row or the arguments. show() copies that Bundle into the views, and
 * read() copies the views back into a new Bundle. The text of read() taken when the form opened is
 * kept as initial, and hasChanges compares against it. saveChanges validates, stores through
 * ReportDataSource, sets or cancels the alarm through ReturnVisitHelper, then hands the count
 * changes to the activity.
 */
package com.service.reports;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.widgets.EditTextHour;

import java.util.Calendar;

import alarms.AlarmReceiverBase;
import utils.ErrorHandler;

/**
 * The form of one return visit (arguments: publisher, "_id" of a stored visit, else "idInterested",
 * "FullName", "idService"). Saving stores it, sets its reminder alarm (HoursRemind hours before the
 * next visit) and returns "idReturnVisit", "ReturnVisit" and "BibleStudy" (the change of the counts).
 */
public class ReturnVisitScheduler extends Fragment {
    /** The stored visit's id; -1 until the visit is stored. */
    public long itemId = -1;
    private ReportHelper.PublisherFilter publisher;
    /**
     * Holds the stored columns plus FullName; the person goes in directly, and the other fields
     * only through read().
     */
    private Bundle visit;
    /**
     * read().toString() from the first opening, carried across recreation so edits made before a
     * rotation still count as changes.
     */
    private String initial;
    /**
     * next is null when no next visit is set.
     */
    private CalendarDate date, next;
    private Button btnPerson, btnDate, btnDateNext;
    private EditTextHour txtHour, txtHourNext;
    private EditText txtDescription, txtDescriptionNext, txtHoursRemind, txtReturnVisit, txtBibleStudy;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
        View v = inflater.inflate(R.layout.fragment_return_visit, container, false);
        btnPerson = v.findViewById(R.id.btnPerson);
        btnDate = v.findViewById(R.id.btnDate);
        btnDateNext = v.findViewById(R.id.btnDateNext);
        txtHour = v.findViewById(R.id.txtHour);
        txtHourNext = v.findViewById(R.id.txtHourNext);
        txtDescription = v.findViewById(R.id.txtDescription);
        txtDescriptionNext = v.findViewById(R.id.txtDescriptionNext);
        txtHoursRemind = v.findViewById(R.id.txtHoursRemind);
        txtReturnVisit = v.findViewById(R.id.txtReturnVisit);
        txtBibleStudy = v.findViewById(R.id.txtBibleStudy);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        publisher = new ReportHelper.PublisherFilter(args);
        // Saved state wins over the stored row, so a rotation keeps unsaved edits. Only when
        // neither exists is a new visit built from the arguments.
        visit = state != null ? state.getBundle("form") : args.containsKey("_id") ? ReportHelper.getReturnVisitBundle(args.getLong("_id"), getContext()) : null;
        if (visit == null) {
            visit = new Bundle();
            visit.putLong("idInterested", args.getLong("idInterested"));
            visit.putString("FullName", args.getString("FullName"));
            visit.putLong("idService", args.getLong("idService"));
            // a visit of a service record is on its day (a new record gives its day in args)
            Bundle service = args.containsKey("Day") ? args : ReportHelper.getService(args.getLong("idService"), getContext());
            (service == null ? DateUtils.today() : new CalendarDate(service)).saveState(visit, "");
        }
        // A new visit has no "_id", so itemId stays -1 until saveChanges stores it.
        itemId = visit.getLong("_id", -1);
        show();
        // Taken after show() so initial matches what the views give back; for example, a stored
        // count of 0 shows as empty and reads back as 0.
        initial = state != null ? state.getString("initial") : read().toString();
        btnPerson.setOnClickListener(b -> {
            Intent intent = new Intent(getActivity(), InterestedListActivity.class).putExtra("ForSelection", true)
                    .putExtra("Interested", true).putExtra("Student", true);
            publisher.putInto(intent);
            // Started from the activity, so the result goes to the activity, which passes it to
            // applyResult.
            getActivity().startActivityForResult(intent, 1);
        });
        btnDate.setOnClickListener(b -> pickDate(date, false));
        // Without a next date the picker opens on the visit's own date.
        btnDateNext.setOnClickListener(b -> pickDate(next != null ? next : date, true));
        return v;
    }

    private void show() {
        date = new CalendarDate(visit, "");
        // DayNext 0 means no next visit; read() writes 0/0/0 back for that case.
        next = visit.getInt("DayNext") == 0 ? null : new CalendarDate(visit, "Next");
        btnPerson.setText(visit.getString("FullName"));
        txtHour.setText(visit.getString("Hour"));
        txtDescription.setText(visit.getString("Description"));
        txtHourNext.setText(visit.getString("HourNext"));
        txtDescriptionNext.setText(visit.getString("DescriptionNext"));
        txtHoursRemind.setText(count("HoursRemind"));
        txtReturnVisit.setText(count("ReturnVisit"));
        txtBibleStudy.setText(count("BibleStudy"));
        showDates();
    }

    private String count(String key) {
        int n = ReportHelper.intOf(visit, key);
        // Zero shows as an empty field, and number() reads empty back as 0, so the pair
        // round-trips.
        return n == 0 ? "" : String.valueOf(n);
    }

    private void showDates() {
        btnDate.setText(date.getDescription(getContext()));
        btnDateNext.setText(next == null ? "" : next.getDescription(getContext()));
    }

    /** The date picker; the next visit's also offers to clear it. */
    private void pickDate(CalendarDate shown, final boolean isNext) {
        DatePickerDialog dialog = new DatePickerDialog(getContext(), (picker, y, m, d) -> {
            // The picker's months are zero-based and CalendarDate's one-based, hence m + 1 here
            // and month - 1 when opening.
            if (isNext) next = new CalendarDate(y, m + 1, d);
            else date = new CalendarDate(y, m + 1, d);
            showDates();
        }, shown.year, shown.month - 1, shown.day);
        // Clearing the next date leaves next null, so the next save sets no reminder and cancels
        // any earlier one.
        if (isNext) dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.delete), (d, w) -> {
            next = null;
            showDates();
        });
        dialog.show();
    }

    private static int number(EditText view) {
        String s = view.getText().toString().trim();
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    /** The visit as the form shows it (the columns of returnvisits, with FullName). */
    private Bundle read() {
        // Starts from a copy of visit, so keys the form does not show (_id, idInterested,
        // idService) are kept.
        Bundle b = new Bundle(visit);
        date.saveState(b, "");
        (next == null ? new CalendarDate(0, 0, 0) : next).saveState(b, "Next");
        b.putString("Hour", txtHour.getText().toString().trim());
        b.putString("Description", txtDescription.getText().toString().trim());
        b.putString("HourNext", txtHourNext.getText().toString().trim());
        b.putString("DescriptionNext", txtDescriptionNext.getText().toString().trim());
        b.putInt("HoursRemind", number(txtHoursRemind));
        b.putInt("ReturnVisit", number(txtReturnVisit));
        b.putInt("BibleStudy", number(txtBibleStudy));
        return b;
    }

    public boolean hasChanges() {
        // False before the views exist, since read() needs them.
        return btnPerson != null && !read().toString().equals(initial);
    }

    /** The person picked in the interested list (request 1): "_id" and "FullName". */
    public void applyResult(Intent data) {
        // A missing "_id" gives 0, which saveChanges rejects as no person chosen.
        visit.putLong("idInterested", data.getLongExtra("_id", 0));
        visit.putString("FullName", data.getStringExtra("FullName"));
        btnPerson.setText(visit.getString("FullName"));
    }

    /** Stores the visit, sets or cancels its reminder, returns the result and closes the screen. */
    public void saveChanges() {
        Activity activity = getActivity();
        // Nothing is stored unless the hour fields validate.
        if (!txtHourNext.validate(txtHour.validate(true, false), false)) return;
        if (ReportHelper.longOf(visit, "idInterested") <= 0) {
            ErrorHandler.showToast(activity, R.string.rv_choose_person);
            return;
        }
        Bundle b = read();
        int hours = b.getInt("HoursRemind");
        // A reminder needs both a next date and a positive HoursRemind; otherwise the alarm of
        // this visit is cancelled below.
        boolean remind = next != null && hours > 0;
        // asks for the notification permission (request 1928); the screen saves again when it is granted
        if (remind && !CommonUtils.canScheduleAlarms(activity)) return;
        if (remind) b.putInt("Done", 0);
        // Read before saving, so the result carries differences: a stored ReturnVisit of 1 edited
        // to 3 returns 2, and lowering a count returns a negative number.
        Bundle stored = ReportHelper.getReturnVisitBundle(itemId, activity);
        ReportDataSource data = new ReportDataSource(activity, false, publisher);
        try {
            data.open();
            // The returned row id names the alarm and goes into the result.
            itemId = data.saveReturnVisit(b);
        } catch (Exception e) {
            ErrorHandler.handleException(e, activity);
            return;
        } finally {
            // Runs on success and also after the return in the catch block.
            data.close();
        }
        // A stored visit's own publisher wins over the screen's filter.
        long idPublisher = b.containsKey("idPublisher") ? b.getLong("idPublisher") : publisher.getId();
        PendingIntent alarm = ReturnVisitHelper.getAlarmIntent(activity, itemId, idPublisher, hours);
        if (remind) {
            Calendar at = Calendar.getInstance();
            // A next visit at 10:00 with HoursRemind 2 fires at 8:00 that day; the long literal
            // keeps large hour counts from overflowing int.
            at.setTimeInMillis(ReturnVisitHelper.DateNext(next, b.getString("HourNext")) - hours * 3600000L);
            AlarmReceiverBase.setReminderAlarm(activity, at, alarm);
        } else {
            // The same id builds the same pending intent, so an alarm from an earlier save is
            // removed when the date is cleared or the hours are 0.
            AlarmReceiverBase.cancelAlarm(activity, alarm);
        }
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("idReturnVisit", itemId)
                .putExtra("ReturnVisit", b.getInt("ReturnVisit") - ReportHelper.intOf(stored, "ReturnVisit"))
                .putExtra("BibleStudy", b.getInt("BibleStudy") - ReportHelper.intOf(stored, "BibleStudy")));
        activity.finish();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle state) {
        super.onSaveInstanceState(state);
        if (btnPerson != null) {
            // Saves read() rather than visit, so text typed in the views survives recreation; a
            // null btnPerson means the views were never created.
            state.putBundle("form", read());
            state.putString("initial", initial);
        }
    }
}
