package com.service.reports;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;

/**
 * Edits the goal of the publisher in the extras: hours per weekday (Monday first) and notes, of
 * the service year of the date when the report type or metric is 5, else of the date's month.
 * Save stores it (no day with hours deletes it) and returns RESULT_OK.
 */
public class GoalSaveActivity extends AppCompatActivity {

    private static final int[] DAYS = {R.id.goalDay1, R.id.goalDay2, R.id.goalDay3, R.id.goalDay4,
            R.id.goalDay5, R.id.goalDay6, R.id.goalDay7};

    private ReportDataSource dataSource;
    private int year, month, metricType;
    private EditText notesEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.setupToolbar(this, R.layout.activity_goal_save, R.string.goal, true);
        Bundle extras = getIntent().getExtras();
        CalendarDate date = new CalendarDate(extras);
        metricType = extras.getInt(ReportHelper.EXTRA_TYPE_METRIC_REPORT, extras.getInt(ReportHelper.EXTRA_REPORT_TYPE, 1));
        year = metricType == 5 ? date.getYear() : date.year;
        month = metricType == 5 ? 0 : date.month;
        getSupportActionBar().setSubtitle(DateUtils.formatTitle(this, date, metricType));
        notesEdit = findViewById(R.id.editNotes);
        dataSource = new ReportDataSource(this, false, new ReportHelper.PublisherFilter(extras));
        dataSource.open();
        // The day fields keep no state of their own (same child ids), so they are read anew.
        Bundle goal = dataSource.getGoal(year, month);
        if (goal != null) {
            for (int i = 0; i < 7; i++) {
                if (goal.containsKey("Day" + (i + 1)))
                    day(i).setGoal(1, (float) goal.getDouble("Day" + (i + 1)));
            }
            notesEdit.setText(goal.getString("Notes"));
        }
    }

    private EditGoal day(int i) {
        return findViewById(DAYS[i]);
    }

    private void save() {
        Float[] hours = new Float[7];
        for (int i = 0; i < 7; i++)
            hours[i] = day(i).hasHours() ? day(i).getHours() : null;
        dataSource.saveGoal(year, month, metricType, hours, notesEdit.getText().toString().trim());
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.com_save_cancel, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.com_menu_save)
            save();
        else if (id == R.id.com_menu_cancel || id == android.R.id.home)
            finish();
        else
            return super.onOptionsItemSelected(item);
        return true;
    }
}
