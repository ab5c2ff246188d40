/*
 * An activity for entering one service record across two pager pages, the record page and its
 * visits list, with a bound stopwatch service that can time the record. onCreate takes the launch
 * extras as the working record, restores a saved draft for a new record, and builds the toolbar,
 * pager and floating buttons. It binds the stopwatch last; on connection the screen either adopts
 * the record the service already holds or hands its own record to the service. Fragment callbacks,
 * child-activity results and service broadcasts all update the record, the draft preferences and
 * the pager. While the timer runs, a handler copies the stopwatch time into the record page once a
 * second.
 */
package com.service.reports;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.common.widgets.EditTextHour;
import utils.ErrorHandler;
import utils.StringUtils;
import lists.BaseListFragment;
import base.CloseableDatabase;
import l3.BasePagerAdapter;
import base.TitleViewHelper;
import tips.Tooltip;

import java.lang.ref.WeakReference;

/**
 * The service fragment and the visits list call back into this activity through the two listener
 * interfaces. The fields below carry state between those callbacks, the service connection and the
 * lifecycle methods.
 */
public class ServiceDetailSave extends androidx.appcompat.app.AppCompatActivity implements ServiceFragment.TitleListener, BaseListFragment.ItemListener {

    private Context context;

    /**
     * The working copy of the record. It starts as the intent extras and is replaced by
     * onDataSaved and by the service's record on connection. A missing "_id", or an "_id" of -1,
     * marks a new record.
     */
    private Bundle recordArgs;
    /**
     * The visit picked last from a context menu, popup or list click. The menu actions read
     * idInterested, _id, idService, ReturnVisit and BibleStudy from it.
     */
    private Bundle selectedArgs;
    /**
     * Built from the launch extras. It names the draft preferences file, configures the data
     * source and is put into the stopwatch intent.
     */
    private ReportHelper.PublisherFilter publisherFilter;

    /**
     * Holds at most one tooltip. Both show methods reuse it while it is non-null, so dismissTip
     * must clear it before a tip for the other button can be built.
     */
    private Tooltip tipDialog;

    /**
     * Created and registered on the first matching connection only; onDestroy unregisters it.
     */
    private BroadcastReceiver stopwatchReceiver;
    /**
     * Opened on first use by getDataSource and closed in onDestroy.
     */
    private ReportDataSource dataSource;
    /**
     * Non-null only while bound to a service whose record matches this one. Each timer method
     * returns early while it is null.
     */
    private StopwatchService stopwatchService;
    private ServiceConnection stopwatchConnection;

    /**
     * Decides whether draft preferences are used and whether the delete menu item is enabled.
     */
    private boolean isNewRecord;
    /**
     * Set by onDataSaved and restored from the draft, the saved state or the service record. While
     * it is true, cancel asks for confirmation before discarding.
     */
    private boolean dataChanged = false;

    /**
     * Created only for new records. For existing records it stays null, which turns savePrefs and
     * clearPrefs into no-ops.
     */
    private SharedPreferences.Editor prefsEditor = null;

    private androidx.appcompat.app.ActionBar actionBar;
    private TextView titleView;
    private TextView subtitleView;
    private ServicePagerController pagerController;

    private FloatingActionButton timerFab;
    private FloatingActionButton addFab;

    /**
     * Changed only by showRunningUi and showStoppedUi, so it tracks what the screen shows rather
     * than querying the service.
     */
    private boolean timerRunning = false;

    /**
     * Both flags are loaded from the "report" preferences in onCreate and set by the mark methods.
     */
    private boolean addTipLearned = false;
    private boolean timerTipLearned = false;

    /**
     * Posts message code 2. stopTimer and onDestroy remove that same code.
     */
    private final ServiceHandler tickHandler = new ServiceHandler(this);

    // Refreshes the stopwatch time once a second while the timer runs.
    private static class ServiceHandler extends Handler {
        /**
         * Held weakly, so delayed messages still in the queue do not keep a destroyed activity
         * reachable.
         */
        private final WeakReference<ServiceDetailSave> ref;

        public ServiceHandler(ServiceDetailSave activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ServiceDetailSave service = ref.get();
            // The activity has been collected, so the chain of ticks ends here.
            if (service == null) return;

            // Each tick copies the stopwatch time and posts the next tick one second later. The
            // chain ends once the timer stops, or when its messages are removed.
            service.saveStopwatchSeconds();
            if (service.isTimerRunning()) {
                sendMessageDelayed(Message.obtain(this, 2), 1000);
            }
        }
    }

    /**
     * Pass onclick true for a user press. With false, as from the "Chrono2" broadcast, the
     * service's start or stop is never called and only the screen and the tick loop follow.
     */
    private void toggleTimer(boolean onclick) {
        if (isTimerRunning()) {
            stopTimer(onclick);
        } else {
            startTimer(onclick);
        }
    }

    /**
     * Releases the service reference first, then lets the record page discard its edits and erases
     * the draft, and only then finishes with RESULT_CANCELED.
     */
    private void discardAndClose() {
        unbindStopwatch();

        pagerController.discardService();
        clearPrefs();

        cancelAndClose();
    }

    /**
     * Called from the timer button once its permission check passes, and again from
     * onRequestPermissionsResult after the notify permission is granted.
     */
    private void onTimerClick() {
        // The toast shows only when the toggle left the timer running.
        markTimerTipLearned();
        dismissTip();

        toggleTimer(true);
        if (isTimerRunning()) {
            CommonUtils.showToast(context, 2131755563, true);
        }
    }

    private void cancelAndClose() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * While the timer runs, back leaves without discarding, so the service keeps the record.
     * Otherwise discarding may ask for confirmation first. The event is always reported as
     * consumed.
     */
    private boolean handleBack() {
        if (isTimerRunning()) {
            cancelAndClose();
        } else {
            confirmDiscard();
        }
        return true;
    }

    /**
     * With unsaved changes, this shows a dialog and returns false at once; the discard happens
     * later, from the positive button. Without changes it discards immediately and returns true.
     * Callers here ignore the return value.
     */
    private boolean confirmDiscard() {
        if (dataChanged) {
            new AlertDialog.Builder(this)
                    .setTitle(getTitle())
                    .setIcon(CommonUtils.getWarningIcon(this))
                    .setMessage(2131755184)
                    .setPositiveButton(2131755372, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            discardAndClose();
                        }
                    })
                    .setNegativeButton(2131755299, null)
                    .show();
        } else {
            discardAndClose();
            return true;
        }
        return false;
    }

    /**
     * Stored in the shared "report" file so later launches skip the tip, and in the field so this
     * session skips it too.
     */
    private void markTimerTipLearned() {
        getSharedPreferences("report", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("learned_timer", true)
                .apply();
        timerTipLearned = true;
    }

    /**
     * Same as markTimerTipLearned, but for the add button under the "learned_add_rv" key.
     */
    private void markAddTipLearned() {
        getSharedPreferences("report", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("learned_add_rv", true)
                .apply();
        addTipLearned = true;
    }

    /**
     * Clearing the reference lets the next show build a new tooltip anchored to whichever button
     * is then visible.
     */
    private void dismissTip() {
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog = null;
        }
    }

    /**
     * Page 0 shows only the timer button. The tip stays hidden once learned, or while the button
     * is disabled because another record owns the stopwatch.
     */
    private void showTimerTip() {
        timerFab.setVisibility(View.VISIBLE);
        addFab.setVisibility(View.GONE);

        if (!timerTipLearned && timerFab.isEnabled()) {
            // An undismissed tooltip is shown again as it is; the page listener dismisses the tip
            // before calling here.
            if (tipDialog == null) {
                tipDialog = new Tooltip.Builder(this)
                        .setAnchor(timerFab)
                        .setText(2131755574)
                        .setGravity(Gravity.TOP)
                        .setCancelable(true)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                markTimerTipLearned();
                                dismissTip();
                            }
                        })
                        .build();
            }
            tipDialog.show();
        }
    }

    /**
     * Page 1 shows only the add button, with its own learned flag.
     */
    private void showAddTip() {
        addFab.setVisibility(View.VISIBLE);
        timerFab.setVisibility(View.GONE);

        if (!addTipLearned) {
            if (tipDialog == null) {
                tipDialog = new Tooltip.Builder(this)
                        .setAnchor(addFab)
                        .setText(2131755507)
                        .setGravity(Gravity.TOP)
                        .setCancelable(true)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                markAddTipLearned();
                                dismissTip();
                            }
                        })
                        .build();
            }
            tipDialog.show();
        }
    }

    /**
     * Pressing the button counts as learning the tip, so the tooltip never shows again.
     */
    private void onAddClicked() {
        markAddTipLearned();
        dismissTip();
        pagerController.showAddMenu(addFab);
    }

    private boolean isTimerRunning() {
        return timerRunning;
    }

    /**
     * Does nothing until the service is bound. The pager is told first, the service is started
     * only on a user press, and the first tick is posted one second later.
     */
    private void startTimer(boolean onclick) {
        if (stopwatchService == null) return;
        pagerController.startChronoState(onclick, recordArgs);
        if (onclick) {
            stopwatchService.start();
            CommonUtils.onTimerStarted(this);
        }
        tickHandler.sendMessageDelayed(Message.obtain(tickHandler, 2), 1000);
        showRunningUi();
    }

    /**
     * Stops the service only on a user press. Removing pending ticks ends the refresh loop before
     * the record page is told the timer stopped.
     */
    private void stopTimer(boolean onclick) {
        if (stopwatchService == null) return;
        if (onclick) stopwatchService.stop();
        tickHandler.removeMessages(2);

        showStoppedUi();
        pagerController.reloadServiceFragment();
    }

    /**
     * Up navigation is shown only while running. It goes through handleBack, which then leaves
     * without discarding.
     */
    private void showRunningUi() {
        timerRunning = true;
        timerFab.setIcon(R.drawable.ic_timer_off_white_24px);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void showStoppedUi() {
        timerRunning = false;
        timerFab.setIcon(R.drawable.ic_timer_white_24px);
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    /**
     * True only when the bound service already holds a record.
     */
    private boolean isStopwatchBound() {
        return stopwatchService != null && stopwatchService.hasRecord();
    }

    /**
     * The intent carries the publisher filter. The connection decides whether this screen may use
     * the service.
     */
    private void bindService() {
        Intent service = new Intent(this, StopwatchService.class);
        publisherFilter.putInto(service);

        stopwatchConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder comes from a local service in the same process, so it casts to the
                // service's LocalBinder.
                stopwatchService = ((StopwatchService.LocalBinder) binder).getService();

                Bundle tempRecord = stopwatchService.getRecord();
                // The running stopwatch belongs to another record: leave it alone.
                if (tempRecord != null && tempRecord.getLong("_id", -1) != recordArgs.getLong("_id", -1)) {
                    // The reference is cleared before unbinding, so later cleanup never releases
                    // the other record's stopwatch. Disabling the button stops the timer and its
                    // tip for this record.
                    stopwatchService = null;
                    unbindService2();
                    timerFab.setEnabled(false);
                } else {
                    stopwatchService.setFilter(publisherFilter);
                    // A stopwatch already running for this record only brings the screen into
                    // line; onclick false leaves the service untouched.
                    if (stopwatchService.isRunning()) startTimer(false);
                    // The service still holds this record, for example after the activity was
                    // recreated while timing. Its copy, which may carry unsaved edits, replaces
                    // recordArgs and the fragment's arguments, and restores dataChanged.
                    if (tempRecord != null && isStopwatchBound()) {
                        recordArgs = tempRecord;

                        pagerController.setPendingArgs(tempRecord);
                        dataChanged = recordArgs.getBoolean("dataChanged", false);
                    } else {
                        // The service holds no record, so it is cleared and given this screen's
                        // record.
                        stopwatchService.reset();
                        stopwatchService.setRecord(recordArgs);
                        stopwatchService.update();
                    }

                    // Registered only once, even if the service reconnects.
                    if (stopwatchReceiver == null) {
                        stopwatchReceiver = createReceiver();

                        IntentFilter filter = new IntentFilter();
                        filter.addAction("Chrono2");
                        filter.addAction("Placements2");
                        filter.addAction("Videos2");
                        registerReceiver(stopwatchReceiver, filter);
                    }
                    // A record flagged "ChronoStarted2", from the draft or from the adopted
                    // service record, starts the timer as if pressed. That call also starts the
                    // service.
                    if (recordArgs.getBoolean("ChronoStarted2", false)) startTimer(true);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Drops and releases the service reference. The connection object is kept for the
                // final unbind.
                unbindStopwatch();
            }
        };

        // Bound through the application context, so unbindService2 must use the same context;
        // onDestroy unbinds it, also while the timer runs.
        getApplicationContext().bindService(service, stopwatchConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * "Chrono2" toggles only the screen side of the timer. "Placements2" and "Videos2" refresh
     * those parts of the record page.
     */
    private BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("Chrono2")) {
                    toggleTimer(false);
                } else if (action.equals("Placements2")) {
                    pagerController.showPlacements();
                } else if (action.equals("Videos2")) {
                    pagerController.showVideos();
                }
            }
        };
    }

    /**
     * Clearing the connection makes a second call a no-op, such as the call from onDestroy after
     * an early unbind.
     */
    private void unbindService2() {
        if (stopwatchConnection != null) {
            getApplicationContext().unbindService(stopwatchConnection);
            stopwatchConnection = null;
        }
    }

    /**
     * Releases the service only while this screen still holds it. Once the reference is cleared,
     * this does nothing.
     */
    private void unbindStopwatch() {
        if (stopwatchService != null) {
            stopwatchService.release();
            stopwatchService = null;
        }
    }

    /**
     * commit writes synchronously, so the draft is erased before the activity finishes. It is a
     * no-op for existing records.
     */
    private void clearPrefs() {
        if (prefsEditor != null) prefsEditor.clear().commit();
    }

    /**
     * Opened on first use only, with the publisher filter; onDestroy closes it.
     */
    private ReportDataSource getDataSource() {
        if (dataSource == null) {
            dataSource = new ReportDataSource(this, false, publisherFilter);
            dataSource.open();
        }
        return dataSource;
    }

    /**
     * One draft file per publisher filter id, so drafts for different filters do not overwrite
     * each other.
     */
    public static SharedPreferences recordPrefs(Context context, ReportHelper.PublisherFilter filter) {
        return context.getSharedPreferences("NewRecord" + filter.getId(), Context.MODE_PRIVATE);
    }

    /**
     * The editor is kept open here and applied later by savePrefs, hence the suppression.
     */
    @SuppressLint("CommitPrefEdits")
    private void setEditor(SharedPreferences prefs) {
        prefsEditor = prefs.edit();
    }

    /**
     * Only keys present in the draft overwrite the record, so a fresh file leaves the launch
     * extras as they were. An exception, such as a key stored with another type, is reported and
     * leaves the keys restored so far in place.
     */
    private void restorePrefs(SharedPreferences prefs, Bundle record) {
        try {
            // The computed date goes into the record first, so stored draft keys read after it
            // take precedence.
            initialDate(record).saveTo(record);

            restoreInt(record, prefs, "Year");
            restoreInt(record, prefs, "Month");
            restoreInt(record, prefs, "Day");

            restoreInt(record, prefs, "Hours");
            restoreInt(record, prefs, "Minutes");
            restoreInt(record, prefs, "Seconds");
            restoreInt(record, prefs, "HoursLDC");
            restoreInt(record, prefs, "MinutesLDC");

            // Read back when the service connects, where "ChronoStarted2" restarts the timer.
            restoreBoolean(record, prefs, "ChronoStarted2");
            restoreLong(record, prefs, "ChronoStartTime2");

            restoreInt(record, prefs, "Miles");
            restoreInt(record, prefs, "Placements");
            restoreInt(record, prefs, "Video");
            restoreInt(record, prefs, "ReturnVisits");
            restoreInt(record, prefs, "BibleStudies");
            restoreInt(record, prefs, "PioneerReport");
            restoreString(record, prefs, "Notes");

            // Restored last so the discard dialog knows whether the draft holds changes.
            restoreBoolean(record, prefs, "dataChanged");
        } catch (Exception e) {
            ErrorHandler.handleException(e, this);
        }
    }

    public static DateUtils.CalendarDate getServiceMonthEnd(long month, int year) {
        // Months below 9 belong to the next calendar year. For example, month 3 with year 2020
        // gives the last day of month 3 of 2021, while month 9 with 2020 stays in 2020.
        if (month < 9) year += 1;

        // Built from the first day of the month. Moving on one month and back one day gives that
        // month's last day. For example, month 3 with 2020 becomes day 1 of month 3 of 2021, then
        // day 1 of month 4, then the last day of month 3.
        DateUtils.CalendarDate startDate = new DateUtils.CalendarDate(year, (int) month, 1);

        startDate.addMonths(1);
        startDate.addDays(-1);

        return startDate;
    }

    /**
     * Without a "Month" key the record is dated today. Otherwise the first day of the record's
     * month is compared with today: the same month gives today, a later month gives its first day,
     * and an earlier month gives its last day. A missing "Year" reads as 0.
     */
    private DateUtils.CalendarDate initialDate(Bundle extras) {
        int year = extras.getInt("Year");

        if (!extras.containsKey("Month")) {
            return DateUtils.today();
        }

        DateUtils.CalendarDate startDate = new DateUtils.CalendarDate(year, extras.getInt("Month"), 1);
        DateUtils.CalendarDate endDate = DateUtils.today();

        if (startDate.isSameMonth(endDate)) {
            return endDate;
        } else if (startDate.isAfter(endDate)) {
            return startDate;
        }

        // Last day of the record's month.
        startDate.addMonths(1);
        startDate.addDays(-1);

        return startDate;
    }

    /**
     * Nothing is written for existing records. Keys missing from recordArgs are written as the
     * Bundle defaults: 0, null or false.
     */
    private void savePrefs() {
        if (prefsEditor == null) return;

        savePrefInt("Year");
        savePrefInt("Month");
        savePrefInt("Day");

        savePrefInt("Hours");
        savePrefInt("Minutes");
        savePrefInt("Seconds");
        savePrefInt("HoursLDC");
        savePrefInt("MinutesLDC");

        savePrefInt("Miles");
        savePrefInt("Placements");
        savePrefInt("Video");
        savePrefInt("ReturnVisits");
        savePrefInt("BibleStudies");
        savePrefInt("PioneerReport");
        savePrefString("Notes");

        savePrefBoolean("dataChanged");

        // apply writes in the background, which is enough because the draft is only read on a
        // later launch.
        prefsEditor.apply();
    }

    private void savePrefInt(String key) {
        prefsEditor.putInt(key, recordArgs.getInt(key));
    }

    private void savePrefString(String key) {
        prefsEditor.putString(key, recordArgs.getString(key));
    }

    private void savePrefBoolean(String key) {
        prefsEditor.putBoolean(key, recordArgs.getBoolean(key));
    }

    /**
     * Each restore helper writes only when the key exists, so its default value never replaces a
     * launch extra.
     */
    private void restoreBoolean(Bundle record, SharedPreferences prefs, String key) {
        if (prefs.contains(key)) record.putBoolean(key, prefs.getBoolean(key, false));
    }

    private void restoreInt(Bundle record, SharedPreferences prefs, String key) {
        if (prefs.contains(key)) record.putInt(key, prefs.getInt(key, 0));
    }

    private void restoreString(Bundle record, SharedPreferences prefs, String key) {
        if (prefs.contains(key)) record.putString(key, prefs.getString(key, ""));
    }

    private void restoreLong(Bundle record, SharedPreferences prefs, String key) {
        if (prefs.contains(key)) record.putLong(key, prefs.getLong(key, 0L));
    }

    /**
     * The visit's counts are subtracted first. Request code 2 adds back the counts of the visit
     * that returns, so the record changes only by the difference.
     */
    private void openReturnVisit() {
        revertCounts();
        ReportHelper.openReturnVisit(publisherFilter, this,
                selectedArgs.getLong("idInterested"),
                selectedArgs.getLong("_id"),
                selectedArgs.getLong("idService"), 2, true);
    }

    /**
     * For a visit with ReturnVisit 1 and BibleStudy 0, this queues -1 and 0 for the record page.
     */
    private void revertCounts() {
        pagerController.setPendingCounts(-selectedArgs.getInt("ReturnVisit"), -selectedArgs.getInt("BibleStudy"));
    }

    /**
     * Counts are reverted only when the delete reports success. On an exception, the error is
     * reported and false returned, so the list is not refreshed.
     */
    private boolean tryDeleteRecord() {
        try {
            if (getDataSource().deleteReturnVisit(selectedArgs.getLong("_id"))) {
                revertCounts();
                return true;
            }
        } catch (Exception e) {
            ErrorHandler.handleException(e, this);
        }
        return false;
    }

    /**
     * Uses request code 1; the result handler then adds the counts returned in the extras.
     */
    private void openVisitEditor() {
        ReportHelper.editReturnVisit(publisherFilter, this, selectedArgs, 1, true);
    }

    /**
     * The list refreshes only after a successful delete.
     */
    private void confirmDeleteVisit() {
        CommonUtils.confirmDelete(this,
                ReportHelper.getVisitTitle(selectedArgs, this, true),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (tryDeleteRecord()) {
                            pagerController.refreshVisits();
                        }
                    }
                });
    }

    /**
     * Titled with the record page's description. On confirmation, the record page is reset.
     */
    private void confirmReset() {
        CommonUtils.confirmDelete(this,
                pagerController.getServiceTitle(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pagerController.resetServiceFragment();
                    }
                });
    }

    /**
     * Uses request code 3, whose result only refreshes the visits list.
     */
    private void openInterested() {
        ReportHelper.openInterested(publisherFilter, this, selectedArgs.getLong("idInterested"), 3);
    }

    /**
     * The neutral button calculates the difference between start and end, and OK adds that
     * difference to the record.
     */
    private void editHours() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.service_dialog_hours, null);

        final EditTextHour start = (EditTextHour) dialogView.findViewById(R.id.txtHourStart);
        final EditTextHour end = (EditTextHour) dialogView.findViewById(R.id.txtHourEnd);
        final EditText result = (EditText) dialogView.findViewById(R.id.txtHourResult);

        StringUtils.setCaptions(this, dialogView, R.id.txtHourStartCaption, R.id.txtHourEndCaption, R.id.txtHourResultCaption);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // Any edit clears the result, so OK cannot add a difference that is out of date.
                result.setText(null);
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        };

        start.addTextChangedListener(textWatcher);
        end.addTextChangedListener(textWatcher);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(CommonUtils.getDialogIcon(this))
                .setTitle(2131755618)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(2131755459, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setCancelable(false)
                .create();

        CommonUtils.prepareDialog(dialog);

        start.requestFocus();
        dialog.show();

        // Button listeners are replaced after show() so that the dialog stays open on invalid input.
        Button positive = dialog.getButton(AlertDialog.BUTTON1);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK runs the calculation first, so the result always matches the current fields.
                // If validation fails the result is empty and the dialog stays open.
                Button neutral = dialog.getButton(AlertDialog.BUTTON3);
                neutral.performClick();

                if (!StringUtils.isEmpty(result)) {
                    // The difference is recomputed from the fields rather than parsed back from
                    // the displayed text.
                    DateUtils.ServiceTime time = readDifference(start, end);
                    pagerController.addHours(time.hours, time.minutes);

                    dialog.dismiss();
                }
            }
        });

        Button calculate = dialog.getButton(AlertDialog.BUTTON3);
        calculate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isValid = true;

                // end is validated even when start failed, and a false from either check keeps
                // isValid false.
                isValid = start.validate(isValid, true);
                if (!end.validate(isValid, true)) {
                    isValid = false;
                }
                if (isValid) {
                    // An end that is not later than start is marked on the end field, and no
                    // difference is shown.
                    if (!StringUtils.isLater(end.getText().toString(), start.getText().toString())) {
                        end.setError(getString(2131755083));
                        end.requestFocus();
                        isValid = false;
                    }
                }

                if (isValid) {
                    DateUtils.ServiceTime time = readDifference(start, end);
                    String displayTime = time.format(context, false);
                    result.setText(displayTime);
                } else {
                    result.setText(null);
                }
            }
        });
    }

    /**
     * Subtracts by adding the start's negated hours and minutes to the end. For example, start 9 h
     * 15 min and end 11 h 45 min leave 2 h 30 min.
     */
    private DateUtils.ServiceTime readDifference(EditTextHour start, EditTextHour end) {
        DateUtils.ServiceTime timeStart = new DateUtils.ServiceTime(start.getText().toString());
        DateUtils.ServiceTime timeEnd = new DateUtils.ServiceTime(end.getText().toString());

        timeEnd.add(-timeStart.hours, -timeStart.minutes);
        return timeEnd;
    }

    /**
     * The ids 10, 11, 12 and 15 are matched in onContextItemSelected. The interested entry is
     * titled from the selected visit.
     */
    private void addContextMenuItems(Menu menu) {
        String reportType = getString(2131755439);
        menu.add(Menu.NONE, 10, 0, getString(2131755273, reportType));
        menu.add(Menu.NONE, 11, 0, getString(2131755270, reportType));
        menu.add(Menu.NONE, 12, 0, getString(2131755268, reportType));
        menu.add(Menu.NONE, 15, 0, ReportHelper.getInterestedTitle(selectedArgs, this));
    }

    /**
     * Looks up the visit behind the clicked view in the visits list, where the id is 0 when the
     * list is absent. It shows the context actions in a popup routed through
     * onContextItemSelected.
     */
    public void EditClickHandler(final View v) {
        selectedArgs = ReportHelper.getReturnVisitBundle(pagerController.getIdForView(v), context);
        if (selectedArgs != null) {
            PopupMenu popupMenu = new PopupMenu(this, v);
            addContextMenuItems(popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return ServiceDetailSave.this.onContextItemSelected(item);
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Called by each tick. Keeping the seconds in recordArgs lets onSaveInstanceState and
     * savePrefs carry them.
     */
    public void saveStopwatchSeconds() {
        if (stopwatchService == null) return;
        DateUtils.ServiceTime time = stopwatchService.getTime();
        pagerController.setStopwatchTime(time);
        recordArgs.putInt("Seconds", time.seconds);
    }

    /**
     * Results can arrive before the controller exists, and those are ignored.
     */
    private void safeOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (pagerController == null) return;
        Bundle arguments = data != null ? data.getExtras() : null;

        // Request code 2 is handled whatever the result code, so counts subtracted in
        // openReturnVisit are added back from the returned visit.
        if (requestCode == 2) {
            pagerController.refreshVisits();
            if (arguments != null) {
                selectedArgs = ReportHelper.getReturnVisitBundle(
                        arguments.getLong("idReturnVisit"), this);
                if (selectedArgs != null) {
                    pagerController.setPendingCounts(
                            selectedArgs.getInt("ReturnVisit"),
                            selectedArgs.getInt("BibleStudy"));
                }
            }
            return;
        }

        // All the other request codes act only on RESULT_OK.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case 1:
                pagerController.refreshVisits();
                if (arguments != null) {
                    pagerController.setPendingCounts(
                            arguments.getInt("ReturnVisit"),
                            arguments.getInt("BibleStudy"));
                }
                break;
            case 3:
                pagerController.refreshVisits();
                break;
            case 4:
                pagerController.reloadService();
                break;
            case 5:
                pagerController.resetServiceFragment();
                break;
            case 6:
                // Request code 6 passes its returned contact to the record page with code 0.
                pagerController.applyActivityIntent(data, 0);
                break;
            case 7:
            // Request codes 7 and 8 both select the returned row id in the record page.
            case 8:
                if (arguments != null) {
                    pagerController.setPendingDate(arguments.getLong("_id"));
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        safeOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 10:
                openReturnVisit();
                return true;
            case 11:
                openVisitEditor();
                return true;
            case 12:
                confirmDeleteVisit();
                return true;
            case 15:
                openInterested();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCursorItemClick(Cursor cursor, View v, int position, boolean dragging) {
        selectedArgs = CommonUtils.cursorToBundle(cursor);
        openVisitEditor();
    }

    @Override
    public void onStopwatchAdjust(int hours, int minutes) {
        if (stopwatchService != null) stopwatchService.adjust(hours, minutes);
    }

    @Override
    public void onTimerFinished(boolean dataChanged) {
        pagerController.refreshVisits();

        if (dataChanged) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pagerController.showPage(1);
                }
            }, 700);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        selectedArgs = ReportHelper.getVisitArgsFromMenuInfo(menuInfo, this);

        if (selectedArgs != null) {
            menu.setHeaderTitle(ReportHelper.getVisitTitle(selectedArgs, this, true));
            addContextMenuItems(menu);
        }
    }

    @Override
    public void onDataSaved(Bundle args) {
        dataChanged = true;
        args.putBoolean("dataChanged", true);
        recordArgs = args;

        savePrefs();
        if (stopwatchService != null) stopwatchService.setRecord(args);
    }

    @Override
    public void onRecordFinished() {
        unbindStopwatch();
        clearPrefs();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void updateTitles(DateUtils.CalendarDate date) {
        titleView.setText(date.formatTitle(this));
        subtitleView.setText(date.formatSubtitle(this));
    }

    /**
     * The extras and the filter are read before super.onCreate. A missing "_id" makes the record
     * new.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        recordArgs = getIntent().getExtras();

        publisherFilter = new ReportHelper.PublisherFilter(recordArgs);
        super.onCreate(savedInstanceState);

        context = this;
        isNewRecord = recordArgs.getLong("_id", -1) == -1;
        CommonUtils.setupToolbar(this, R.layout.com_activity_toolbar_viewpager_fab2, 2131755509, true);

        if (isNewRecord) {
            SharedPreferences prefs = recordPrefs(this, publisherFilter);
            setEditor(prefs);

            // The draft is restored only on first creation. After recreation, the saved state
            // supplies the time fields further down.
            if (savedInstanceState == null) restorePrefs(prefs, recordArgs);
        }

        timerFab = (FloatingActionButton) findViewById(R.id.fabAction);
        addFab = (FloatingActionButton) findViewById(R.id.fabAdd);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        View customTitle = TitleViewHelper.inflate(actionBar.getThemedContext());
        customTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        customTitle.setClickable(true);

        titleView = (TextView) customTitle.findViewById(R.id.txtTitle);
        subtitleView = (TextView) customTitle.findViewById(R.id.txtSubTitle);
        customTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagerController.openServiceDetail();
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.addView(customTitle);

        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        // The controller starts with recordArgs as the arguments for the record page.
        pagerController = new ServicePagerController(this, viewPager, publisherFilter, recordArgs);
        // Tab 0 is the record page and tab 1 the visits list, matching the positions in
        // createFragment.
        pagerController.addTab(2131755075, 0);
        pagerController.addTab(2131755444, 1);

        SharedPreferences prefs = getSharedPreferences("report", Context.MODE_PRIVATE);
        addTipLearned = prefs.getBoolean("learned_add_rv", false);
        timerTipLearned = prefs.getBoolean("learned_timer", false);

        timerFab.setIcon(R.drawable.ic_timer_white_24px);
        timerFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permissions are checked only when starting, so stopping is always allowed. When
                // the check fails, the press is picked up again in onRequestPermissionsResult.
                if (isTimerRunning() || CommonUtils.hasPermissions(ServiceDetailSave.this)) {
                    onTimerClick();
                }
            }
        });
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddClicked();
            }
        });
        // The first page is 0, so the timer button and its tip are shown first.
        showTimerTip();

        pagerController.showPage(0);
        // Every page change dismisses the current tip before showing the button for the new page.
        pagerController.addPageChangeListener(new BasePagerAdapter.PageChangeListener() {
            @Override
            public void onPageChanged(int state, int position, boolean dragging, boolean fromPagerControl) {
                dismissTip();
                if (position == 0) {
                    showTimerTip();
                } else {
                    showAddTip();
                }
            }
        });

        // Only dataChanged and the five time fields come from the saved state; everything else
        // comes from the relaunched intent's extras.
        if (savedInstanceState != null) {
            dataChanged = savedInstanceState.getBoolean("dataChanged", false);

            recordArgs.putInt("Hours", savedInstanceState.getInt("Hours"));
            recordArgs.putInt("Minutes", savedInstanceState.getInt("Minutes"));
            recordArgs.putInt("HoursLDC", savedInstanceState.getInt("HoursLDC"));
            recordArgs.putInt("MinutesLDC", savedInstanceState.getInt("MinutesLDC"));
            recordArgs.putInt("Seconds", savedInstanceState.getInt("Seconds"));
        } else if (isNewRecord) {
            dataChanged = recordArgs.getBoolean("dataChanged", false);
            // A new record being opened for the first time is prepared in the database for this
            // filter.
            CloseableDatabase.prepareNewRecord(this, publisherFilter.getId());
        }

        // Bound last so the buttons, action bar and controller exist before onServiceConnected
        // uses them.
        bindService();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("dataChanged", dataChanged);

        outState.putInt("Hours", recordArgs.getInt("Hours"));
        outState.putInt("Minutes", recordArgs.getInt("Minutes"));
        outState.putInt("HoursLDC", recordArgs.getInt("HoursLDC"));
        outState.putInt("MinutesLDC", recordArgs.getInt("MinutesLDC"));
        outState.putInt("Seconds", recordArgs.getInt("Seconds"));

    }

    @Override
    public void onDestroy() {
        // Each resource created here is released in turn: the tip, the data source and the
        // receiver.
        dismissTip();

        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
        if (stopwatchReceiver != null) unregisterReceiver(stopwatchReceiver);
        // A running stopwatch keeps its started service alive after the screen closes: only the
        // binding goes, and the cleared reference keeps unbindStopwatch from releasing it.
        if (isTimerRunning()) stopwatchService = null;
        unbindService2();
        unbindStopwatch();

        // Pending ticks are removed so no message calls into a destroyed activity.
        tickHandler.removeMessages(2);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return handleBack();

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.com_save_cancel_delete, menu);

        MenuItem item = menu.findItem(R.id.com_menu_delete);
        menu.add(Menu.NONE, 2, 0, 2131755460);
        item.setEnabled(!isNewRecord);
        item.setTitle(getString(2131755268, getString(2131755509)));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the item first; anything it does not consume falls to the switch.
        if (super.onOptionsItemSelected(item)) return true;

        switch (item.getItemId()) {
            case android.R.id.home:
                return handleBack();
            case 2:
                editHours();
                return true;
            case R.id.com_menu_save:
                // A failed save switches to page 0, which holds the record's fields.
                if (!pagerController.saveRecord()) {
                    pagerController.showPage(0);
                }
                return true;
            case R.id.com_menu_cancel:
                confirmDiscard();
                return true;
            case R.id.com_menu_delete:
                confirmReset();
                return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once the notify permission is granted, the timer press that asked for it is carried out.
        if (CommonUtils.handlePermissionResult(this, requestCode, grantResults)) {
            if (requestCode == CommonUtils.REQUEST_NOTIFY) onTimerClick();
        }
    }

    /**
     * Keeps references to the two page fragments and forwards the activity's calls to them. Each
     * call is skipped while its fragment is absent, and some work is held back until the record
     * page attaches.
     */
    public static class ServicePagerController extends BasePagerAdapter {

        /**
         * Counts added to the record page, which can be negative when a visit is reverted.
         */
        private int pendingReturnVisits;
        private int pendingBibleStudies;
        private ServiceFragment serviceFragment = null;
        private GroupsFragment groupsFragment = null;
        private ReportHelper.PublisherFilter recordFilter;

        // Work held back until the service fragment is attached.
        private boolean hasPendingCounts = false;
        /**
         * Set when new record arguments arrived before the record page existed.
         */
        private boolean hasPendingArgs = false;
        /**
         * A row id for the record page to select, held with the flag below.
         */
        private long pendingDate;
        private boolean hasPendingDate;

        public ServicePagerController(androidx.appcompat.app.AppCompatActivity activity, ViewPager viewPager, ReportHelper.PublisherFilter filter, Bundle extras) {
            super(activity, viewPager);
            recordFilter = filter;
            restoreState(extras);
        }

        /**
         * The visits list gets the record's id as "idService", or -1 for a new record.
         */
        private Bundle defaultArgs() {
            long serviceId = bundle.containsKey("_id") ? bundle.getLong("_id") : -1;
            Bundle args = new Bundle();
            args.putLong("idService", serviceId);

            return args;
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    serviceFragment = new ServiceFragment();
                    serviceFragment.setArguments(bundle);
                    return serviceFragment;
                case 1:
                    groupsFragment = new GroupsFragment();
                    groupsFragment.init(recordFilter, defaultArgs());
                    return groupsFragment;
                default:
                    return new Fragment();
            }
        }

        @Override
        public void restoreFragment(Fragment fragment, int position) {
            if (position == 0) {
                serviceFragment = (ServiceFragment) fragment;
                if (hasPendingArgs) setPendingArgs(bundle);
                if (hasPendingCounts) applyPendingCounts();
                if (hasPendingDate) applyPendingDate();
            } else if (position == 1) {
                groupsFragment = (GroupsFragment) fragment;
            }
        }

        public void discardService() {
            try {
                if (serviceFragment != null) serviceFragment.onDiscard();
            } catch (Exception e) {
                ErrorHandler.handleException(e, activity);
            }
        }

        public void resetServiceFragment() {
            if (serviceFragment != null) serviceFragment.reset();
        }

        public String getServiceTitle() {
            if (serviceFragment != null) {
                return serviceFragment.getDescription();
            }
            return "";
        }

        public void openServiceDetail() {
            if (serviceFragment != null) serviceFragment.onTitleClick();
        }

        public void refreshVisits() {
            if (groupsFragment != null) groupsFragment.refresh();
        }

        public void reloadService() {
            if (serviceFragment != null) serviceFragment.reload();
        }

        public boolean saveRecord() {
            if (serviceFragment != null) return serviceFragment.save();
            return false;
        }

        /**
         * Adds the queued counts to the record page when it exists; the flag is cleared either
         * way.
         */
        public void applyPendingCounts() {
            if (serviceFragment != null) {
                serviceFragment.addCounts(pendingReturnVisits, pendingBibleStudies);
            }
            hasPendingCounts = false;
        }

        /**
         * Stores the counts, and applies them at once when the visits list exists.
         */
        public void setPendingCounts(int returnVisits, int bibleStudies) {
            hasPendingCounts = true;
            pendingReturnVisits = returnVisits;
            pendingBibleStudies = bibleStudies;
            if (groupsFragment != null) applyPendingCounts();
        }

        /**
         * Selects the stored row id in the record page when it exists, then clears the flag.
         */
        public void applyPendingDate() {
            if (serviceFragment != null) serviceFragment.setSelectedId(pendingDate);
            hasPendingDate = false;
        }

        /**
         * Stores the row id, and applies it at once when the visits list exists.
         */
        public void setPendingDate(long rowId) {
            hasPendingDate = true;
            pendingDate = rowId;
            if (groupsFragment != null) applyPendingDate();
        }

        public void showAddMenu(View anchor) {
            if (serviceFragment != null) serviceFragment.showAddMenu(anchor);
        }

        public void showPlacements() {
            if (serviceFragment != null) serviceFragment.refreshPlacements();
        }

        public void addHours(int hours, int minutes) {
            if (serviceFragment != null) serviceFragment.addHours(hours, minutes);
        }

        public void showVideos() {
            if (serviceFragment != null) serviceFragment.refreshVideos();
        }

        /**
         * Returns 0 while the visits list does not exist.
         */
        public long getIdForView(View anchor) {
            BaseListFragment list = groupsFragment;
            return list == null ? 0 : list.getIdForView(anchor);
        }

        public void reloadServiceFragment() {
            if (serviceFragment != null) serviceFragment.onTimerStopped();
        }

        /**
         * Does nothing without an intent or a record page. The returned "_id" and "FullName" are
         * set as the contact.
         */
        public void applyActivityIntent(Intent intent, int requestCode) {
            if (intent == null || serviceFragment == null) return;
            Bundle arguments = intent.getExtras();

            if (arguments != null) {
                serviceFragment.setContact(requestCode, requestCode, arguments.getLong("_id"),
                        arguments.getString("FullName"), 1);
            }
        }

        /**
         * Without a record page, the extras become the bundle marked "chronoStarted", so a record
         * page created later starts with the timer state in its arguments.
         */
        public void startChronoState(boolean onclick, Bundle extras) {
            if (serviceFragment != null)
                serviceFragment.onTimerStarted(onclick);
            else {
                bundle = extras;
                extras.putBoolean("chronoStarted", true);
            }
        }

        /**
         * Without a record page, the extras are kept as the bundle and flagged, so restoreFragment
         * applies them later.
         */
        public void setPendingArgs(Bundle extras) {
            if (serviceFragment != null)
                serviceFragment.setRecord(extras);
            else {
                bundle = extras;
                hasPendingArgs = true;
                return;
            }
            hasPendingArgs = false;
        }

        /**
         * Called once a second by the tick loop. The time is dropped while no record page exists.
         */
        public void setStopwatchTime(DateUtils.ServiceTime time) {
            if (serviceFragment != null) serviceFragment.setTime(time);
        }
    }

}
