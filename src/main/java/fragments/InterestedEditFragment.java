/*
 * Shows one record's details as plain text in a scrolling view and can share the same text.
 * onCreateView builds the views and calls showDetails, which loads the bundle for recordId, fills
 * a DetailsBuilder and puts its text into the TextView. showActions sends that same builder, so it
 * needs showDetails to have run first.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.service.common.DateUtils.CalendarDate;
import com.service.common.DetailsBuilder;
import com.service.reports.R;
import com.service.reports.ReportHelper;

import base.BaseDetailFragment;
import files.FileUtils;

/** The return visit ("_id") a person was opened from: its date, description and next visit; shared as text. */
public class InterestedEditFragment extends BaseDetailFragment {

    private TextView textView;
    private DetailsBuilder builder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        textView = new TextView(inflater.getContext());
        // Converts 16 dp to pixels: at density 2.0 the padding is 32 px on every side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(pad, pad, pad, pad);
        scroll.addView(textView);
        // textView must exist before this call, because showDetails writes into it.
        showDetails();
        return scroll;
    }

    @Override
    protected void showDetails() {
        details = ReportHelper.getReturnVisitBundle(recordId, context);
        builder = new DetailsBuilder(context);
        builder.setTitle(R.string.returnVisit);
        // With no bundle only the title is shown, but the builder is still kept for showActions.
        if (details != null) {
            builder.addLine(details.getString("FullName"));
            builder.addSection(R.string.date, new CalendarDate(details).getDescription(context), details.getString("Hour"),
                    details.getString("Description"));
            // Reads the same bundle with "Next" passed, matching the HourNext and DescriptionNext
            // keys read beside it.
            builder.addSection(R.string.nextReturnVisits, new CalendarDate(details, "Next").getDescription(context),
                    details.getString("HourNext"), details.getString("DescriptionNext"));
        }
        textView.setText(builder.toString());
    }

    public void showActions(FileUtils.ExportSettings settings, String name) {
        builder.send(settings, name);
    }
}
