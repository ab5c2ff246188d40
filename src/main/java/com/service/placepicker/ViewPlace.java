package com.service.placepicker;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.DetailsBuilder;
import com.service.reports.R;

import java.util.Locale;

/** The address of a record: street, zip code and city, and the centre of its location box when set. */
public class ViewPlace extends LinearLayout {

    private final TextView textView;
    private String street, city, location;

    public ViewPlace(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new TextView(context);
        addView(textView);
    }

    public void setText(Bundle record) {
        street = record.getString("Street");
        city = TextUtils.join(" ", new String[]{value(record, "ZipCode"), value(record, "City")}).trim();
        double lat = (number(record, "dbl_NE_Latitude") + number(record, "dbl_SW_Latitude")) / 2;
        double lng = (number(record, "dbl_NE_Longitude") + number(record, "dbl_SW_Longitude")) / 2;
        location = lat == 0 && lng == 0 ? null : String.format(Locale.US, "%.6f, %.6f", lat, lng);
        StringBuilder text = new StringBuilder();
        for (String line : new String[]{street, city, location}) {
            if (!TextUtils.isEmpty(line)) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        textView.setText(text);
        setVisibility(text.length() > 0 ? VISIBLE : GONE);
    }

    private static String value(Bundle record, String key) {
        Object value = record.get(key);
        return value == null ? "" : value.toString();
    }

    private static double number(Bundle record, String key) {
        try {
            return Double.parseDouble(value(record, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void appendTo(DetailsBuilder builder) {
        builder.addSection(R.string.address, street, city, location);
    }
}
