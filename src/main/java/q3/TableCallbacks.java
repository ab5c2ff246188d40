/*
 * Per-row and per-cell hooks that a table export calls while it copies cursor rows into an
 * ExcelSheet. onRowStart and writeCell run for each data row, and styleCell runs for each column
 * of the totals row.
 */
package q3;

import android.database.Cursor;

import excel.ExcelWorkbook.ExcelSheet;

/**
 * Hooks of a table export (FileUtils.exportFile): onRowStart and writeCell for each data row,
 * styleCell for each column of the totals row written after the data.
 */
public interface TableCallbacks {

    /**
     * Runs before the row's cells are written, with the style of the row's first cell and the
     * sheet row cursor.
     */
    void onRowStart(ExcelSheet sheet, Cursor c, int columnIndex, ExcelSheet.SheetCellStyle firstCellBaseStyle, ExcelSheet.SheetRowCursor row);

    /**
     * Receives both the cursor column index and the sheet column index, which may differ.
     */
    void styleCell(ExcelSheet sheet, Cursor c, int cursorColumnIndex, int sheetColumnIndex, ExcelSheet.SheetRowCursor row);

    /** True when the cell was written here (or is to stay empty); false writes the cursor value. */
    boolean writeCell(ExcelSheet sheet, Cursor c, int columnIndex, int targetColumnIndex, ExcelSheet.SheetRowCursor row);
}
