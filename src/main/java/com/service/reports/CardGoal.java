/*
 * Card showing progress toward a goal: time done, hours and days due, needed averages, credit
 * hours, and how far ahead or behind the publisher is. bindGoal stores the data and publisher
 * filter and hides the card when there is no goal. Otherwise it fills each line and sets the
 * visibility of all optional lines in one block at the end. A click on the card opens
 * GoalSaveActivity for the bound goal's service year and metric type, so bindGoal must have run
 * first. The view's context must be an Activity, because openGoalEditor casts it.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.CommonUtils;
import com.service.common.DateUtils;

import utils.StringUtils;

public class CardGoal extends LinearLayout {

    private Context context;
    private ReportHelper.PublisherFilter publisherFilter;

    private final TextView timeText;

    /**
     * Goal-related widgets:
     */
    private final TextView goalText;
    private TextView dueHoursText;
    private TextView dueDaysText;
    private TextView dueMonthsText;
    private TextView dueAverageDayText;
    private TextView dueAverageMonthText;
    private final TextView advanceTimeText;
    private TextView creditHoursText;

    /**
     * General progress notes info:
     */
    private final TextView notesText;

    /**
     * Last bound data; openGoalEditor reads its goal.
     */
    public ReportDataSource.ReportData goalData;

    public CardGoal(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.card_goal, this, true);
        this.context = context;

        /**
         * General time info:
         */
        timeText = (TextView)findViewById(R.id.txtTime);

        /**
         * Goal-related widgets:
         */
        goalText = (TextView)findViewById(R.id.txtGoal);
        dueHoursText = (TextView)findViewById(R.id.txtDueHours);
        dueDaysText = (TextView)findViewById(R.id.txtDueDays);
        dueMonthsText = (TextView)findViewById(R.id.txtDueMonths);
        dueAverageDayText = (TextView)findViewById(R.id.txtDueAverageDay);
        dueAverageMonthText = (TextView)findViewById(R.id.txtDueAverageMonth);
        advanceTimeText = (TextView)findViewById(R.id.txtAdvanceTime);
        creditHoursText = (TextView)findViewById(R.id.txtCreditHours);

        /**
         * General progress notes info:
         */
        notesText = (TextView)findViewById(R.id.txtNotes);

        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGoalEditor();
            }
        });

    }

    /**
     * Joins the label string, a separator string resource, a space and the number.
     */
    private String formatIntLabel(int resIdString, int value) {
        return context.getString(resIdString) + context.getString(2131755349) + " " + value;
    }

    private String formatStringLabel(int resIdString, String resValue) {
        return context.getString(resIdString) + context.getString(2131755349) + " " + resValue;
    }

    /**
     * Uses the publisher filter and goal stored by the last bindGoal call.
     */
    private void openGoalEditor() {
        openGoalSave(
                publisherFilter,
                (Activity) context,
                goalData.goal.serviceYear,
                goalData.goal.metricType);
    }

    public static void openGoalSave(
            ReportHelper.PublisherFilter publisherFilter,
            Activity activity,
            DateUtils.CalendarDate serviceYear,
            int iTypeMetricReport) {

        // Opens nothing when the publisher filter denies access. Otherwise it passes the filter,
        // the service year and the metric type as extras, and the result comes back to the
        // activity under request code 11.
        if (publisherFilter.checkAccess(activity)) {
            Intent intent = new Intent(activity, GoalSaveActivity.class);
            publisherFilter.putInto(intent);
            serviceYear.putExtras(intent);
            intent.putExtra(ReportHelper.EXTRA_TYPE_METRIC_REPORT, iTypeMetricReport);
            activity.startActivityForResult(intent, 11);
        }

    }

    public void bindGoal(ReportDataSource.ReportData data) {

        goalData = data;
        publisherFilter = data.publisher;

        if (data.goal.hasGoal()) {

            setVisibility(VISIBLE);

            /**
             * General time info:
             */
            timeText.setText(data.goal.time.format(context));

            // Time and due hours have no visibility step, so once the card shows they always stay
            // visible.
            dueHoursText.setText(formatStringLabel(2131755470, data.goal.dueHours.format(context)));

            // With dueDays 0 or less, the line is hidden and its text is not updated.
            int vis_dueDays = data.goal.dueDays > 0 ? VISIBLE : GONE;
            if (vis_dueDays == VISIBLE) {
                dueDaysText.setText(formatIntLabel(2131755469, data.goal.dueDays));
            }

            // This method never shows the months-due line.
            int vis_dueMonths = GONE;

            int vis_dueAverageDay = GONE;
            // averageNeeded takes priority over dueAverageDays. dueAverageDays is used only when
            // days remain: dueDays 10 with averageNeeded null shows the per-day average due, while
            // dueDays 0 hides the line.
            if (data.goal.averageNeeded != null) {
                vis_dueAverageDay = VISIBLE;
                dueAverageDayText.setText(formatStringLabel(2131755471, data.goal.averageNeeded.format(context)));
            } else if (data.goal.dueAverageDays != null && data.goal.dueDays > 0) {
                vis_dueAverageDay = VISIBLE;
                dueAverageDayText.setText(formatStringLabel(2131755467, data.goal.dueAverageDays.format(context)));
            }

            int vis_dueAverageMonth = GONE;
            if (data.goal.dueAverageMonths != null) {
                vis_dueAverageMonth = VISIBLE;
                dueAverageMonthText.setText(formatStringLabel(2131755468, data.goal.dueAverageMonths.format(context)));
            }

            int vis_credits = GONE;
            // Credit hours show only when present and non-zero.
            if (data.goal.creditHours != null && !data.goal.creditHours.isZero()) {
                vis_credits = VISIBLE;
                creditHoursText.setText(formatStringLabel(2131755463, data.goal.creditHours.format(context)));
            }

            int vis_advanceTime = GONE;
            if (data.goal.advanceTime != null) {
                vis_advanceTime = VISIBLE;
                int resId;
                int resColor;
                // A negative advance picks the other label and the due color; zero or a positive
                // advance uses the accent color.
                if (data.goal.advanceTime.isNegative()) {
                    resId = 2131755615;
                    resColor = R.color.loc_due;
                } else {
                    resId = 2131755614;
                    resColor = R.color.loc_colorAccent;
                }
                advanceTimeText.setText(formatStringLabel(resId, data.goal.advanceTime.format(context)));
                advanceTimeText.setTextColor(CommonUtils.getColor(context, resColor));
            }

            // Visibility is applied only after every value has been worked out.
            creditHoursText.setVisibility(vis_credits);
            dueDaysText.setVisibility(vis_dueDays);
            dueMonthsText.setVisibility(vis_dueMonths);
            dueAverageDayText.setVisibility(vis_dueAverageDay);
            dueAverageMonthText.setVisibility(vis_dueAverageMonth);
            advanceTimeText.setVisibility(vis_advanceTime);

            goalText.setText(data.goal.getGoalText(context));

            notesText.setText(data.goal.notes);
            // Empty notes hide the line.
            notesText.setVisibility(StringUtils.isEmpty(data.goal.notes) ? GONE : VISIBLE);

        } else {
            setVisibility(GONE);
        }

    }

}
