// Small stand-in for the unavailable MPAndroidChart library (v3.0 API): only what the app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase {
    private IAxisValueFormatter formatter;

    public void setValueFormatter(IAxisValueFormatter formatter) {
        this.formatter = formatter;
    }

    /** The label of an axis value: the formatter's text, else the whole number. */
    public String label(float value) {
        // No formatter gives int truncation; MPAndroidChart uses a default decimal formatter.
        return formatter != null ? formatter.getFormattedValue(value, this) : String.valueOf((int) value);
    }
}
