/*
 * Autocomplete text field used as the input of the e-mail and phone dialogs.
 */
package com.service.common.widgets;

import android.content.Context;
import android.widget.AutoCompleteTextView;

/** The input field of the e-mail/phone dialogs (CommonUtils.show*Dialog, setDialogText). */
public class EditTextAutoComplete extends AutoCompleteTextView {
    public EditTextAutoComplete(Context context) {
        super(context);
        // Suggestions appear after one typed character instead of the default two.
        setThreshold(1);
    }
}
