/*
 * Shows a rounded text bubble in a PopupWindow, horizontally centered on an anchor view and placed
 * below it, or above it when gravity is Gravity.TOP. The Builder collects the activity, anchor,
 * text, gravity, cancelable flag and click listener, and build creates the window. show waits
 * until the anchor is attached and laid out, and dismiss cancels a display that is still waiting.
 * setAnchor has to be called before show, because show reads the anchor directly.
 */
package tips;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A small text bubble next to a view (above it with Gravity.TOP, else below). Tapping the bubble
 * runs the click listener; a cancelable bubble also closes on a touch outside.
 */
public class Tooltip {

    private final View anchor;
    private final int gravity;
    private final PopupWindow window;
    /**
     * Set by dismiss and checked by the posted task in show, so a bubble dismissed before the
     * anchor was laid out never appears.
     */
    private boolean dismissed;

    private Tooltip(Builder b) {
        anchor = b.anchor;
        gravity = b.gravity;
        TextView text = new TextView(b.activity);
        text.setText(b.text);
        text.setTextColor(0xFFFFFFFF);
        // 12 dp in pixels gives the side padding. Half of it is used for the top and bottom
        // padding and the corner radius, and 22 times it for the maximum width.
        int pad = (int) (12 * b.activity.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad / 2, pad, pad / 2);
        text.setMaxWidth(pad * 22);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xE6263238);
        background.setCornerRadius(pad / 2f);
        text.setBackground(background);
        text.setOnClickListener(b.listener);
        window = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background is set on the window so that touches outside it can close it when
        // setOutsideTouchable is enabled.
        window.setBackgroundDrawable(new GradientDrawable());
        window.setOutsideTouchable(b.cancelable);
    }

    /** Shows the bubble once the anchor is on screen. */
    public void show() {
        dismissed = false;
        // An anchor without a window token or with zero width is not laid out yet, so showing is
        // deferred to its message queue.
        if (anchor.getWindowToken() == null || anchor.getWidth() == 0) {
            anchor.post(() -> {
                if (!dismissed && anchor.getWindowToken() != null) {
                    showNow();
                }
            });
        } else {
            showNow();
        }
    }

    private void showNow() {
        // This guards against showing twice when show is called again before the bubble is
        // dismissed.
        if (window.isShowing()) {
            return;
        }
        View content = window.getContentView();
        // The content is measured without limits, so the offsets below use its natural size.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // For example, an anchor 100 px wide and 40 px high with a bubble of 200 by 60 px gives x
        // = (100 - 200) / 2 = -50, which centers the bubble. For TOP, y = -40 - 60 = -100:
        // showAsDropDown starts below the anchor, so this moves the bubble above it.
        int x = (anchor.getWidth() - content.getMeasuredWidth()) / 2;
        int y = gravity == Gravity.TOP ? -anchor.getHeight() - content.getMeasuredHeight() : 0;
        window.showAsDropDown(anchor, x, y);
    }

    public void dismiss() {
        dismissed = true;
        window.dismiss();
    }

    public static class Builder {
        private final Activity activity;
        private View anchor;
        private CharSequence text;
        /**
         * Gravity.BOTTOM is the default; any value other than Gravity.TOP places the bubble below.
         */
        private int gravity = Gravity.BOTTOM;
        private boolean cancelable;
        private View.OnClickListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAnchor(View anchor) {
            this.anchor = anchor;
            return this;
        }

        public Builder setText(int textRes) {
            text = activity.getText(textRes);
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnClickListener(View.OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        public Tooltip build() {
            return new Tooltip(this);
        }
    }
}
