/*
 * Shows a labelled phone number or e-mail address that dials or opens a mail composer when tapped,
 * and hides itself when the value is empty.
 */
package com.service.common.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/** "Label: value" of a phone number or e-mail address; a tap dials or writes to it. */
public class TextViewContact extends TextView {
    /**
     * Kept from the last setPhone or setEmail call so the tap knows what to open and how.
     */
    private String value, scheme;

    public TextViewContact(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set once here; an empty value makes open() return without doing anything.
        setOnClickListener(v -> open());
    }

    public boolean setPhone(String number, int labelRes) {
        return set(number, labelRes, "tel");
    }

    public boolean setEmail(String address, int labelRes) {
        return set(address, labelRes, "mailto");
    }

    /** Shows the value with its label, or hides the view when it is empty; true when shown. */
    private boolean set(String value, int labelRes, String scheme) {
        boolean has = !TextUtils.isEmpty(value);
        this.value = value;
        this.scheme = scheme;
        // The label is read from the resource only when there is a value; empty text goes together
        // with GONE.
        setText(has ? getContext().getString(labelRes) + ": " + value : null);
        setVisibility(has ? VISIBLE : GONE);
        return has;
    }

    private void open() {
        if (TextUtils.isEmpty(value)) return;
        // "tel" only opens the dialer with the number filled in and never places the call;
        // "mailto" opens a composer addressed to the value.
        String action = scheme.equals("tel") ? Intent.ACTION_DIAL : Intent.ACTION_SENDTO;
        try {
            // fromParts encodes the value, so spaces or "+" in a number reach the dialer as typed.
            getContext().startActivity(new Intent(action, Uri.fromParts(scheme, value, null)));
        } catch (ActivityNotFoundException e) {
            // no dialer or mail app: nothing to open
        }
    }
}
