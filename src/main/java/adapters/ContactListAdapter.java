/*
 * Highlights the filter match in each text this SimpleCursorAdapter binds. bindView stores the row
 * being bound in row before super.bindView calls setViewText once per mapped column. setViewText
 * can then read that row's value when filterText names a column, and searches filterText itself
 * otherwise. setFilterText redraws the list through notifyDataSetChanged.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.util.Locale;

/**
 * A SimpleCursorAdapter that marks the filter text in bold in the texts it binds. The filter text
 * is either a column of the cursor (the sort column: that column's value of the row is marked) or
 * a plain text (searched for, ignoring case).
 */
public class ContactListAdapter extends SimpleCursorAdapter {

    private String filterText;
    /**
     * Set by bindView just before super.bindView, so it holds the right row only while that bind
     * is running.
     */
    private Cursor row;

    public ContactListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, String filterText) {
        super(context, layout, c, from, to, flags);
        this.filterText = filterText;
    }

    public void setFilterText(String filterText) {
        this.filterText = filterText;
        notifyDataSetChanged();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        row = cursor;
        super.bindView(view, context, cursor);
    }

    @Override
    public void setViewText(TextView v, String text) {
        String mark = filterText;
        // getColumnIndex gives -1 for a name the cursor lacks, so a plain search text is kept as
        // it is. With filterText "name" and a "name" column, the row's name value is what gets
        // marked wherever it appears.
        int column = mark == null || row == null ? -1 : row.getColumnIndex(mark);
        if (column >= 0) {
            mark = row.getString(column);
        }
        int at = mark == null || mark.isEmpty() || text == null ? -1
                : text.toLowerCase(Locale.getDefault()).indexOf(mark.toLowerCase(Locale.getDefault()));
        // Lowercasing can change a string's length, so the index found in the lowered text is
        // checked to still fit the original text before the span is set.
        if (at < 0 || at + mark.length() > text.length()) {
            v.setText(text);
            return;
        }
        SpannableString marked = new SpannableString(text);
        marked.setSpan(new StyleSpan(Typeface.BOLD), at, at + mark.length(), 0);
        v.setText(marked);
    }
}
