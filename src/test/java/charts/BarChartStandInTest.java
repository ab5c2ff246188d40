/*
 * Robolectric test of tap selection on a three-bar BarChart. The chart is laid out at 300×200, and
 * one synthetic touch at its centre must reach the value-selected listener with the middle bar,
 * whose height is 5.
 */
package charts;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BarChartStandInTest {
    @Test
    public void aTapOnABarReportsThatBar() {
        BarChart chart = new BarChart(RuntimeEnvironment.getApplication());
        chart.setData(new BarData(new BarDataSet(Arrays.asList(new BarEntry(0, 2), new BarEntry(1, 5), new BarEntry(2, 1)), "h")));
        // Without a layout the chart has no size, and touch coordinates could not be mapped to
        // bars.
        chart.layout(0, 0, 300, 200);
        // A one-element array lets the anonymous listener store the entry it receives.
        final Entry[] picked = new Entry[1];
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            public void onValueSelected(Entry e, Highlight h) {
                picked[0] = e;
            }

            public void onNothingSelected() {
                picked[0] = null;
            }
        });
        long t = SystemClock.uptimeMillis();
        // Only an ACTION_UP event is dispatched, at x = 150, half the 300 px width, where the
        // middle of the three bars is expected. If no bar is picked, picked[0] stays null and the
        // assertion fails with a NullPointerException.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 150, 100, 0));
        assertEquals(5f, picked[0].getY(), 0);
    }
}
