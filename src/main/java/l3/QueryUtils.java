package l3;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the ORDER BY text of the list queries.
 */
public final class QueryUtils {

    private QueryUtils() {
    }

    /**
     * toString() gives the ORDER BY clause without the keywords, e.g.
     * "FullName COLLATE LOCALIZED ASC". Keys without an own direction take the builder's. Name keys
     * are always collated; text keys (orderByText) only after setCollate, which also ends the order
     * with the full name so that equal keys are ordered by name. Empty values go last.
     */
    public static class QueryBuilder {
        private static final String TEXT = "\u0000";
        private final String table;
        private final String direction;
        private final List<String> keys = new ArrayList<>();
        private String collate = "";

        public QueryBuilder(String table, boolean ascending) {
            this.table = table;
            direction = ascending ? " ASC" : " DESC";
        }

        private static String collation(boolean ignoreCase) {
            return ignoreCase ? " COLLATE NOCASE" : " COLLATE LOCALIZED";
        }

        private void addEmptyLast(String column) {
            keys.add("(" + column + " IS NULL OR " + column + " = '')");
        }

        /** By FullName; ignoreCase collates NOCASE instead of by the database locale. */
        public void orderByName(boolean ignoreCase) {
            keys.add("FullName" + collation(ignoreCase) + direction);
        }

        /** By LastName, then FullName. */
        public void orderByLastName(boolean ignoreCase) {
            keys.add("LastName" + collation(ignoreCase) + direction);
            orderByName(ignoreCase);
        }

        /** By the digits of the value (spaces, dashes, '+' and brackets dropped) as a number. */
        public void orderByNumber(String column) {
            addEmptyLast(column);
            String digits = column;
            for (char c : " -+()".toCharArray()) {
                digits = "REPLACE(" + digits + ", '" + c + "', '')";
            }
            keys.add("CAST(" + digits + " AS INTEGER)" + direction);
        }

        public void orderByText(String column) {
            addEmptyLast(column);
            keys.add(column + TEXT + direction);
        }

        /** By a column of the joined table (joined under the table's own name); rows without last. */
        public void orderByJoined(String joinedTable, String column) {
            keys.add(joinedTable + "." + column + " IS NULL");
            keys.add(joinedTable + "." + column + direction);
        }

        /** By how many rows of countedTable point at the row: countedTable.id<Table> = table._id. */
        public void orderByCount(String countedTable) {
            String owner = table.endsWith("s") ? table.substring(0, table.length() - 1) : table;
            keys.add("(SELECT COUNT(*) FROM " + countedTable + " WHERE " + countedTable + ".id"
                    + Character.toUpperCase(owner.charAt(0)) + owner.substring(1) + " = " + table
                    + "._id)" + direction);
        }

        /** Collates the text keys (the context is not needed: the database locale applies). */
        public void setCollate(Context context, boolean ignoreCase) {
            collate = collation(ignoreCase);
            orderByName(ignoreCase);
        }

        /** A column in a fixed direction. */
        public void addOrdered(String column, boolean ascending) {
            keys.add(column + (ascending ? " ASC" : " DESC"));
        }

        /** A column in the builder's direction, its NULLs last (nullsLast) or first. */
        public void addNullable(String column, boolean nullsLast) {
            keys.add(column + (nullsLast ? " IS NULL" : " IS NOT NULL"));
            addColumn(column);
        }

        public void addColumn(String column) {
            keys.add(column + direction);
        }

        @Override
        public String toString() {
            return TextUtils.join(", ", keys).replace(TEXT, collate);
        }
    }
}
