// Small stand-in for the unavailable MPAndroidChart library (v3.0 API): only what the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Plain bars, one slot per x unit, value text above each bar and axis labels below. */
public class BarChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final XAxis xAxis = new XAxis();
    private final ViewPortHandler viewPort = new ViewPortHandler();
    private final float density = getResources().getDisplayMetrics().density;
    private BarData data;
    private Highlight highlight;
    private OnChartValueSelectedListener listener;
    private float minX, slots = 1, maxY = 1;

    public BarChart(Context context) {
        super(context);
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        listener = l;
    }

    public void setData(BarData data) {
        this.data = data;
        highlight = null;
        float maxX = 0;
        minX = Float.MAX_VALUE;
        maxY = 0;
        for (BarDataSet set : data.dataSets)
            for (BarEntry e : set.entries) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                maxY = Math.max(maxY, e.getY());
            }
        if (minX > maxX) minX = maxX;
        slots = maxX - minX + 1;
        if (maxY <= 0) maxY = 1;
    }

    public BarData getData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void highlightValues(Highlight[] highlights) {
        // Only the first highlight is kept, and it matches bars by x in every data set;
        // MPAndroidChart keeps them all and matches the data set index too.
        highlight = highlights == null || highlights.length == 0 ? null : highlights[0];
        invalidate();
    }

    /** No zoom in the stand-in: just redraws. */
    public void fitScreen() {
        invalidate();
    }

    private float slotWidth() {
        return getWidth() / slots;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data nothing is drawn, where MPAndroidChart shows its no-data text; otherwise
        // only bars, value texts and x labels are drawn, on a scale from 0 to the highest y, while
        // MPAndroidChart by default also draws axis lines, grid lines, a legend and a description.
        if (data == null) return;
        float label = 12 * density, top = 12 * density, bottom = getHeight() - label - 4 * density;
        for (int i = 0; i < data.dataSets.size(); i++) {
            BarDataSet set = data.dataSets.get(i);
            for (BarEntry e : set.entries) {
                float cx = (e.getX() - minX + 0.5f) * slotWidth(), half = data.getBarWidth() * slotWidth() / 2;
                float y = bottom - (bottom - top) * e.getY() / maxY;
                boolean lit = highlight != null && highlight.getX() == e.getX();
                paint.setColor(lit ? 0xFF333333 : set.color);
                canvas.drawRect(cx - half, y, cx + half, bottom, paint);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(set.valueTextColor);
                paint.setTextSize(set.valueTextSize * density);
                String value = set.valueFormatter == null ? String.valueOf(e.getY())
                        : set.valueFormatter.getFormattedValue(e.getY(), e, i, viewPort);
                canvas.drawText(value, cx, y - 2 * density, paint);
                paint.setTextSize(10 * density);
                canvas.drawText(xAxis.label(e.getX()), cx, getHeight() - 2 * density, paint);
            }
        }
    }

    /** A tap on a bar's slot selects that bar; a tap elsewhere reports nothing selected. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        float x = minX + (float) Math.floor(event.getX() / slotWidth());
        for (int i = 0; data != null && i < data.dataSets.size(); i++)
            for (BarEntry e : data.dataSets.get(i).entries)
                if (e.getX() == x) {
                    highlight = new Highlight(x, e.getY(), i);
                    invalidate();
                    if (listener != null) listener.onValueSelected(e, highlight);
                    return true;
                }
        highlight = null;
        invalidate();
        if (listener != null) listener.onNothingSelected();
        return true;
    }
}
