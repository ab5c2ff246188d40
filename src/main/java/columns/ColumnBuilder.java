/*
 * Collects the columns of a table export from a cursor into three parallel lists, in the order
 * they are added: position i of labels, indexes and widths describes the same column. Every add
 * method ends in addColumnLabel and returns this, so calls chain.
 */
package columns;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/** The columns of a table export: cursor column, header label and width (1 = 10 characters). */
public class ColumnBuilder {

    private final Context context;
    private final Cursor cursor;
    public final List<String> labels = new ArrayList<>();
    public final List<Integer> indexes = new ArrayList<>();
    public final List<Float> widths = new ArrayList<>();

    public ColumnBuilder(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    public ColumnBuilder addColumn(String column, int labelRes, float width) {
        return addColumnLabel(column, context.getString(labelRes), width);
    }

    public ColumnBuilder addColumnRes(String column, int labelRes, float width) {
        return addColumn(column, labelRes, width);
    }

    /**
     * The column name doubles as its header.
     */
    public ColumnBuilder addColumn(String column, float width) {
        return addColumnLabel(column, column, width);
    }

    /** A column the cursor does not have is left out. */
    public ColumnBuilder addColumnLabel(String column, String label, float width) {
        int index = cursor.getColumnIndex(column);
        // All three lists get an entry, or none does, so they always stay the same length.
        if (index >= 0) {
            labels.add(label);
            indexes.add(index);
            widths.add(width);
        }
        return this;
    }
}
