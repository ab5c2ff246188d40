/*
 * A centered TextView button for BottomMenu that shows its icon above a single line of 12sp label
 * text. It uses the id passed to addItem as its view id.
 */
package p3;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A button of the BottomMenu: its icon over its label; getId() is the id given to addItem.
 */
public class BottomMenuItem extends AppCompatTextView {

    public BottomMenuItem(Context context, int id, int titleRes, int iconRes) {
        super(context);
        setId(id);
        setText(titleRes);
        setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setSingleLine();
        // The padding is 6 dp converted to pixels, so density 2.0 gives 12 px on each side.
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        TypedValue ripple = new TypedValue();
        // The theme's selectableItemBackground is resolved here so the button gets the standard
        // touch feedback.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        setBackgroundResource(ripple.resourceId);
    }
}
