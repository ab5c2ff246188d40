/*
 * Round-trips spreadsheet exports: each test writes a small two-row cursor through FileUtils,
 * reads the file back with Apache POI and checks the titles, header, data rows, styles and totals.
 * The first test goes through the share path and also checks the chooser intent that the export
 * starts. The second drives the per-cell TableCallbacks and checks number formats and the total
 * formula.
 */
package files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

import columns.ColumnBuilder;
import excel.ExcelWorkbook.ExcelSheet;
import excel.ExcelWorkbook.SheetCell;
import q3.TableCallbacks;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    /**
     * Built through setup(), so it is resumed; activities it starts, such as the share chooser,
     * are recorded by its Robolectric shadow.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Returns a fresh cursor on each call, so the ColumnBuilder and the export never share a
     * cursor position.
     */
    private MatrixCursor people() {
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "FirstName", "Hours"});
        c.addRow(new Object[]{1, "Ann", 2});
        c.addRow(new Object[]{2, "Bob", 3});
        return c;
    }

    /**
     * Opens the exported URI through FileUtils itself and returns the first sheet; the stream and
     * the workbook are both closed on return.
     */
    private Sheet read(Uri uri) throws Exception {
        try (InputStream in = FileUtils.openInput(activity, uri); Workbook wb = WorkbookFactory.create(in)) {
            return wb.getSheetAt(0);
        }
    }

    @Test
    public void exportCursorWritesTableAndSharesIt() throws Exception {
        // Missing names no cursor column, and the header check below shows that it is dropped,
        // leaving two header cells.
        ColumnBuilder columns = new ColumnBuilder(activity, people()).addColumnLabel("FirstName", "First", 2f)
                .addColumn("Hours", 1f).addColumnLabel("Missing", "x", 1f);
        Uri uri = FileUtils.exportCursor(FileUtils.ExportSettings.Share, people(), columns, activity, "people", "Title", "Sub", 0, null, "body");

        Sheet sheet = read(uri);
        assertEquals("Title", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("Sub", sheet.getRow(1).getCell(0).getStringCellValue());
        // Title and subtitle take rows 0 and 1, and the header sits at the row
        // FileUtils.HEADER_ROW names.
        Row header = sheet.getRow(FileUtils.HEADER_ROW);
        assertEquals(2, header.getLastCellNum());
        assertEquals("First", header.getCell(0).getStringCellValue());
        assertEquals("Hours", header.getCell(1).getStringCellValue());
        // Row 7 (zero-based) holds Bob, the second data row, so the data starts at row 6 with Ann.
        assertEquals("Bob", sheet.getRow(7).getCell(0).getStringCellValue());
        assertEquals(3.0, sheet.getRow(7).getCell(1).getNumericCellValue(), 0);
        // POI widths are in 1/256 of a character, so the column with weight 2 comes out 20
        // characters wide.
        assertEquals(20 * 256, sheet.getColumnWidth(0));

        // The started intent is a chooser; the actual ACTION_SEND travels inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(FileUtils.XLSX, send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("body", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tableCallbacksWriteCellsAndTotals() throws Exception {
        Cursor cursor = people();
        ColumnBuilder columns = new ColumnBuilder(activity, cursor).addColumnLabel("FirstName", "First", 2f).addColumn("Hours", 1f);
        // Uses the plain Export format rather than Share, so only the written file and its name
        // are checked.
        Uri uri = FileUtils.exportFile(activity, FileUtils.getFormat(FileUtils.ExportSettings.Export), null, "report", "May", cursor, columns, new TableCallbacks() {
            SheetCell decimal;

            public void onRowStart(ExcelSheet sheet, Cursor c, int columnIndex, ExcelSheet.SheetCellStyle first, ExcelSheet.SheetRowCursor row) {
                // One style is shared by the data cells and the total cells, so both show the 0.00
                // format asserted below.
                decimal = sheet.createTotalCell();
                decimal.style = sheet.createStyle("0.00");
            }

            public void styleCell(ExcelSheet sheet, Cursor c, int cursorColumn, int sheetColumn, ExcelSheet.SheetRowCursor row) {
                if (sheetColumn == 0) {
                    row.setText(0, "Total");
                } else {
                    // For the total row, row.index is 8, so the range covers zero-based rows 6 to
                    // 7, which Excel names B7:B8.
                    row.rangeStyle(sheetColumn, 6, row.index - 1).applyTo(decimal);
                }
            }

            public boolean writeCell(ExcelSheet sheet, Cursor c, int columnIndex, int target, ExcelSheet.SheetRowCursor row) {
                // Only Hours is written by this callback; it returns false for every other column.
                if (columnIndex != c.getColumnIndex("Hours")) {
                    return false;
                }
                // Bob's 3 hours become 1.5 and Ann's 2 hours become 1.0.
                row.setDecimal(target, c.getInt(columnIndex) / 2.0).applyTo(decimal);
                return true;
            }
        });

        Sheet sheet = read(uri);
        assertEquals("1.5", String.valueOf(sheet.getRow(7).getCell(1).getNumericCellValue()));
        assertEquals("0.00", sheet.getRow(7).getCell(1).getCellStyle().getDataFormatString());
        assertEquals("Total", sheet.getRow(8).getCell(0).getStringCellValue());
        // The total is a SUM formula over the data rows, not a computed number.
        assertEquals("SUM(B7:B8)", sheet.getRow(8).getCell(1).getCellFormula());
        assertEquals("0.00", sheet.getRow(8).getCell(1).getCellStyle().getDataFormatString());
        assertEquals("report.xlsx", new java.io.File(uri.getPath()).getName());
    }
}
