/*
 * Wraps an MPAndroidChart BarChart in a padded FrameLayout. Subclasses fill the chart and call
 * onPointSelected, which hands a chosen bar to the DataClickListener. getAxisMode picks the label
 * length from the screen width.
 */
package charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.service.common.DateUtils;

/** A card that hosts a bar chart and reports a chosen bar as a DataPoint. */
public class BarChartView extends FrameLayout {
    /** Axis labels: short (day number, "Sep") or long (day number, "September") on wide screens. */
    public static final int AXIS_SHORT = 0, AXIS_LONG = 1;

    public interface DataClickListener {
        void onDataClick(View v, DateUtils.DataPoint point, int position);
    }

    protected final Context context;
    protected final BarChart chart;
    private DataClickListener listener;

    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // 8dp in pixels; at density 2 this is 16 px.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        chart = new BarChart(context);
        // The height is 25 × 8dp = 200dp, which is 400 px at density 2.
        addView(chart, new LayoutParams(LayoutParams.MATCH_PARENT, pad * 25));
    }

    public void setOnClickDataListener(DataClickListener listener) {
        this.listener = listener;
    }

    protected void onPointSelected(DateUtils.DataPoint point, int dataSetIndex) {
        // With no listener set, selections are ignored.
        if (listener != null) listener.onDataClick(this, point, dataSetIndex);
    }

    public int getAxisMode() {
        // A width of exactly 600dp already gives AXIS_LONG; 599dp gives AXIS_SHORT.
        return getResources().getConfiguration().screenWidthDp >= 600 ? AXIS_LONG : AXIS_SHORT;
    }
}
