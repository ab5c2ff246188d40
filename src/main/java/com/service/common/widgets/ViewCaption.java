package com.service.common.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.service.common.CommonUtils;

/** The caption above a section of a detail screen: bold text in the accent colour. */
public class ViewCaption extends TextView {
    public ViewCaption(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getTypeface(), Typeface.BOLD);
        setTextColor(CommonUtils.getAccentColor(context));
    }
}
