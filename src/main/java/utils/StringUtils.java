/*
 * Static string helpers: null and blank checks, paragraphs and labels built from string resources,
 * a caption style for TextViews, and an "H:mm" comparison that goes through DateUtils.ServiceTime.
 * createMessageView builds its text with buildMessage, and formatLabel resolves its resource
 * before calling formatLabeled.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.service.common.DateUtils;
import com.service.reports.R;

import java.util.Locale;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(TextView view) {
        // Reads the view's current text. The view itself must not be null.
        return view.getText().length() == 0;
    }

    public static boolean isBlank(String s) {
        // Trimming makes whitespace-only strings count as blank, unlike isEmpty.
        return s == null || s.trim().isEmpty();
    }

    public static boolean isSameName(String a, String b) {
        // TextUtils.equals treats two nulls as the same name, but null and "" as different.
        return TextUtils.equals(a, b);
    }

    /** The texts of the ids as paragraphs. */
    public static String buildMessage(Context ctx, int... res) {
        StringBuilder sb = new StringBuilder();
        for (int id : res)
            sb.append(sb.length() > 0 ? "\n\n" : "").append(ctx.getString(id));
        return sb.toString();
    }

    public static String joinLines(String a, String b) {
        return a + "\n" + b;
    }

    public static String ellipsize(String s, int max) {
        // Keeps max - 1 characters plus one ellipsis character, so the result is exactly max long.
        // For example, "abcdef" with max 4 gives "abc…".
        return s == null || s.length() <= max ? s : s.substring(0, max - 1) + "\u2026";
    }

    /** label + separator (literal id 2131755349, ":") + " " + value */
    public static String formatLabeled(Context ctx, String label, String value) {
        return label + ctx.getString(2131755349) + " " + value;
    }

    public static String formatLabel(Context ctx, int labelRes, String value) {
        return formatLabeled(ctx, ctx.getString(labelRes), value);
    }

    /** Column header label of a sheet: upper case. */
    public static String getLabel(Context ctx, int res) {
        // Upper-casing uses the default locale, so the result follows the device language.
        return ctx.getString(res).toUpperCase(Locale.getDefault());
    }

    /** Header line of a message: the text with the separator. */
    public static String getHeader(Context ctx, int res) {
        return ctx.getString(res) + ctx.getString(2131755349);
    }

    /** True when the "H:mm" end is strictly later than the start. */
    public static boolean isLater(String end, String start) {
        // Both times are compared as total minutes. Equal times give false.
        return new DateUtils.ServiceTime(end).totalMinutes() > new DateUtils.ServiceTime(start).totalMinutes();
    }

    /** Caption style (bold, accent colour) for the given TextViews under root. */
    public static void setCaptions(Activity activity, View root, int... ids) {
        for (int id : ids) {
            View v = root.findViewById(id);
            // Ids that are missing under root or belong to views that are not TextViews are
            // skipped silently.
            if (v instanceof TextView) {
                ((TextView) v).setTypeface(Typeface.DEFAULT_BOLD);
                ((TextView) v).setTextColor(ContextCompat.getColor(activity, R.color.loc_colorAccent));
            }
        }
    }

    public static View createMessageView(Context ctx, int res1, int res2) {
        TextView view = new TextView(ctx);
        // Converts 16 dp to pixels. At density 3.0 this gives 48 px of padding on every side.
        int pad = Math.round(16 * ctx.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setText(buildMessage(ctx, res1, res2));
        return view;
    }
}
