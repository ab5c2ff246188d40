// Small stand-in for the unavailable MPAndroidChart library (v3.0 API): only what the app calls.
package com.github.mikephil.charting.utils;

/** The drawing area; the stand-in keeps no zoom or offsets, so it carries nothing. */
public class ViewPortHandler {
}
