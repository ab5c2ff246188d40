/*
 * Checks that each ordering the QueryBuilder produces is both the expected SQL text and valid
 * SQLite: check() splices the text into a fixed query over an in-memory database and compares the
 * names that come back. The fixture holds three people with mixed case, an accent, empty and NULL
 * fields and a few return visits. It is chosen so that each ordering gives a visible order.
 */
package l3;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import l3.QueryUtils.QueryBuilder;

@RunWith(RobolectricTestRunner.class)
public class QueryUtilsTest {
    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    private void check(String text, String names, QueryBuilder order) {
        assertEquals(text, order.toString());
        StringBuilder sb = new StringBuilder();
        // The subquery keeps each person's earliest visit as one number, year*10000+month*100+day,
        // so 2026-04-30 gives 20260430; visits with DayNext 0 are left out, and Zoe, who has none,
        // gets NULL.
        try (Cursor c = db.rawQuery("SELECT interested.FullName FROM interested LEFT JOIN (SELECT idInterested,"
                + " MIN(YearNext * 10000 + MonthNext * 100 + DayNext) AS Next FROM returnvisits WHERE DayNext > 0"
                + " GROUP BY idInterested) returnvisits ON returnvisits.idInterested = interested._id ORDER BY " + order, null)) {
            while (c.moveToNext()) {
                sb.append(c.getString(0)).append(';');
            }
        }
        assertEquals(names, sb.toString());
    }

    @Test
    public void orderByTextOfTheListsRunsInSqlite() {
        db.execSQL("CREATE TABLE interested (_id INTEGER PRIMARY KEY, FullName, LastName, PhoneMobile, Street)");
        db.execSQL("CREATE TABLE returnvisits (_id INTEGER PRIMARY KEY, idInterested, YearNext, MonthNext, DayNext)");
        db.execSQL("INSERT INTO interested VALUES (1, 'émile Bo', 'Bo', '+34 600-1', 'b'), (2, 'Zoe Al', 'Al', '', NULL),"
                + " (3, 'adam Cy', 'Cy', '(91) 2', 'A')");
        db.execSQL("INSERT INTO returnvisits VALUES (1, 3, 2026, 5, 1), (2, 3, 0, 0, 0), (3, 1, 2026, 4, 30)");

        QueryBuilder q = new QueryBuilder("publishers", true);
        q.orderByName(false);
        // The table name never appears in the text; LOCALIZED puts adam before émile before Zoe
        // whatever their case and accent.
        check("FullName COLLATE LOCALIZED ASC", "adam Cy;émile Bo;Zoe Al;", q);
        q = new QueryBuilder("interested", false);
        q.orderByLastName(false);
        // Descending last names Cy, Bo, Al give the same order as before.
        check("LastName COLLATE LOCALIZED DESC, FullName COLLATE LOCALIZED DESC", "adam Cy;émile Bo;Zoe Al;", q);
        q = new QueryBuilder("interested", true);
        q.orderByNumber("PhoneMobile");
        q.setCollate(null, false);
        // The first term is 0 for a filled phone and 1 for an empty one, so Zoe's empty phone goes
        // last; adam's (91) 2 becomes 912, which is below émile's 346001.
        check("(PhoneMobile IS NULL OR PhoneMobile = ''), CAST(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(PhoneMobile,"
                + " ' ', ''), '-', ''), '+', ''), '(', ''), ')', '') AS INTEGER) ASC, FullName COLLATE LOCALIZED ASC",
                "adam Cy;émile Bo;Zoe Al;", q);
        q = new QueryBuilder("interested", true);
        q.orderByText("Street");
        q.setCollate(null, false);
        // Zoe's NULL street gives 1 in the first term and goes last; 'A' and 'b' then compare
        // without regard to case.
        check("(Street IS NULL OR Street = ''), Street COLLATE LOCALIZED ASC, FullName COLLATE LOCALIZED ASC",
                "adam Cy;émile Bo;Zoe Al;", q);
        q = new QueryBuilder("interested", true);
        q.orderByJoined("returnvisits", "Next");
        q.orderByCount("returnvisits");
        q.setCollate(null, false);
        // émile's next visit, 20260430, comes before adam's 20260501, and Zoe's NULL goes last
        // through the IS NULL term.
        check("returnvisits.Next IS NULL, returnvisits.Next ASC, (SELECT COUNT(*) FROM returnvisits WHERE"
                + " returnvisits.idInterested = interested._id) ASC, FullName COLLATE LOCALIZED ASC", "émile Bo;adam Cy;Zoe Al;", q);

        q = new QueryBuilder("", false);
        q.addOrdered("Street", false);
        q.addNullable("LastName", true);
        q.addColumn("FullName");
        // With the builder made with false, every term here ends in DESC; plain binary order puts
        // 'b' above 'A', and SQLite treats Street's NULL as smallest, so Zoe is last.
        check("Street DESC, LastName IS NULL, LastName DESC, FullName DESC", "émile Bo;adam Cy;Zoe Al;", q);
        db.close();
    }
}
