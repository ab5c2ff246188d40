/*
 * Round-trips workbooks through StoredFile and the row cursors of ExcelWorkbook. readRows loads a
 * URI into a fresh workbook and returns the rows of its first sheet. The tests show that the
 * cursor drops the header row, returns the given default for missing or non-numeric cells, and
 * converts dates, decimals and booleans read from a legacy xls file.
 */
package excel;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

import excel.ExcelWorkbook.ExcelSheet.SheetRowCursor;
import files.FileUtils.StoredFile;

@RunWith(RobolectricTestRunner.class)
public class ExcelWorkbookTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private List<SheetRowCursor> readRows(Uri uri, ExcelWorkbook wb) {
        assertEquals(true, new StoredFile(uri).readWorkbook(context, wb));
        return wb.getSheet(0).getRows();
    }

    @Test
    public void xlsxWrittenIsReadBackWithoutHeaderRowAndWidths() throws Exception {
        ExcelWorkbook wb = new ExcelWorkbook();
        ExcelWorkbook.ExcelSheet sheet = wb.getSheet(0);
        // Row 0 is the header and is dropped on read, so the data rows are row 1 ("Ann", 42) and
        // row 2 ("Bob", " 7 ").
        sheet.setValue(0, 0, "First name");       // (row, column)
        sheet.setText(0, 1, "Ann");                // (column, row)
        sheet.setNumber(1, 1, 42);
        sheet.setText(1, 2, " 7 ");
        sheet.setText(0, 2, "Bob");
        // A width of 1 comes back as 256, since POI measures column width in 1/256 of a character.
        sheet.getColumn(2).width = 1;
        Uri uri = new StoredFile(context.getCacheDir()).save(context, wb, "t");

        ExcelWorkbook back = new ExcelWorkbook();
        List<SheetRowCursor> rows = readRows(uri, back);
        assertEquals(2, rows.size());
        assertEquals("Ann", rows.get(0).getString(0, ""));
        assertEquals("42", rows.get(0).getString(1, ""));
        assertEquals(42, rows.get(0).getInt(1, 0));
        // getInt trims " 7 " to 7; "Bob" is not a number and column 5 doesn't exist, so both
        // return the given default.
        assertEquals(7, rows.get(1).getInt(1, 0));
        assertEquals(-1, rows.get(1).getInt(0, -1));
        assertEquals("d", rows.get(1).getString(5, "d"));
        assertEquals(256, back.wb.getSheetAt(0).getColumnWidth(2));
    }

    @Test
    public void xlsIsRead() throws Exception {
        File file = new File(context.getCacheDir(), "old.xls");
        try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            wb.createSheet().createRow(0).createCell(0).setCellValue("Date");
            Row row = wb.getSheetAt(0).createRow(1);
            Calendar date = Calendar.getInstance();
            date.set(2024, Calendar.MARCH, 5);
            Cell cell = row.createCell(0);
            cell.setCellValue(date);
            CellStyle style = wb.createCellStyle();
            // Built-in format 14 marks the number as a date, which the cursor reads back as an ISO
            // date string.
            style.setDataFormat((short) 14);
            cell.setCellStyle(style);
            row.createCell(1).setCellValue(2.5);
            row.createCell(2).setCellValue(true);
            wb.write(out);
        }
        SheetRowCursor row = readRows(Uri.fromFile(file), new ExcelWorkbook()).get(0);
        assertEquals("2024-03-05", row.getString(0, ""));
        assertEquals("2.5", row.getString(1, ""));
        // getInt truncates 2.5 to 2 and reads true as 1.
        assertEquals(2, row.getInt(1, 0));
        assertEquals(1, row.getInt(2, 0));
    }
}
