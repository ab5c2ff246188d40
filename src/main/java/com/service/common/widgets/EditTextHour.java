/*
 * Time-of-day field with a time keyboard. Its validate method is built to be chained over several
 * fields, so only the first invalid one takes focus.
 */
package com.service.common.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import com.service.reports.R;

/** A time-of-day field, "H:mm" (0:00 to 23:59). */
public class EditTextHour extends EditText {
    public EditTextHour(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        setHint("0:00");
    }

    public static boolean isHour(String text) {
        // One or two hour digits and exactly two minute digits: "7:05", "07:05" and "23:59" pass;
        // "24:00" and "7:5" fail.
        return text.matches("([01]?\\d|2[0-3]):[0-5]\\d");
    }

    /**
     * Checks the text (empty is an error only when required), shows the error on the field and
     * takes focus when it is the first invalid one. Returns validSoFar and this field's validity.
     */
    public boolean validate(boolean validSoFar, boolean required) {
        String text = getText().toString().trim();
        // 0 means no error. Blank is accepted unless required, so an optional empty field clears
        // any earlier error.
        int error = text.isEmpty() ? (required ? R.string.com_required : 0) : isHour(text) ? 0 : R.string.com_invalid_hour;
        setError(error == 0 ? null : getContext().getString(error));
        // Chained as ok = a.validate(true, r); ok = b.validate(ok, r); so focus goes only to the
        // first invalid field, while every field still shows its own error.
        if (error != 0 && validSoFar) requestFocus();
        return validSoFar && error == 0;
    }
}
