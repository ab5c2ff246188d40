/*
 * Numeric field that allows a decimal point and offers the number keyboard.
 */
package com.service.common.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/** A decimal number field (read with CommonUtils.getFloat). */
public class EditTextNumber extends EditText {
    public EditTextNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No signed flag is set, so the keyboard offers no minus sign.
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }
}
