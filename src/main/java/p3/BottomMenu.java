/*
 * A horizontal LinearLayout of BottomMenuItem buttons. addItem creates each button and sends its
 * clicks to one shared listener, passing the clicked item. Buttons share the width equally in the
 * order they are added.
 */
package p3;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

/**
 * A horizontal bar of equally wide icon-and-label buttons.
 */
public class BottomMenu extends LinearLayout {

    public interface OnMenuItemSelectedListener {
        void onMenuItemSelected(BottomMenuItem item);
    }

    private OnMenuItemSelectedListener listener;

    public BottomMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnMenuItemSelectedListener(OnMenuItemSelectedListener listener) {
        this.listener = listener;
    }

    public void addItem(int id, int titleRes, int iconRes) {
        BottomMenuItem item = new BottomMenuItem(getContext(), id, titleRes, iconRes);
        // The listener is read at click time, so it can be set or replaced after items are added;
        // while it is null, clicks do nothing.
        item.setOnClickListener(v -> {
            if (listener != null) {
                listener.onMenuItemSelected(item);
            }
        });
        // A zero width with weight 1 gives every button the same share. For example, three buttons
        // on a 360 px bar get 120 px each.
        addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setBackgroundColorId(int colorRes) {
        setBackgroundColor(ContextCompat.getColor(getContext(), colorRes));
    }
}
