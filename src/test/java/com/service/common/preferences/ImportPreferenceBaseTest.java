/*
 * Robolectric test of ImportPreferenceBase cell readers on an ExcelWorkbook sheet. An ISO string,
 * a day/month/year string and a numeric serial must all read as 5 March 2026. Empty text, plain
 * words, an impossible day and a column that was never set read as an empty date. getPhoneNumber
 * strips spaces and dashes from numbers but leaves other text alone.
 */
package com.service.common.preferences;

import static org.junit.Assert.*;

import android.content.Context;

import com.service.common.DateUtils.CalendarDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import excel.ExcelWorkbook;

@RunWith(RobolectricTestRunner.class)
public class ImportPreferenceBaseTest {
    @Test
    public void dateCellsAreReadAsIsoDayMonthYearOrExcelSerialAndBlankIsEmpty() {
        Context ctx = RuntimeEnvironment.getApplication();
        ExcelWorkbook.ExcelSheet sheet = new ExcelWorkbook().getSheet(0);
        String[] cells = {"2026-03-05", "05/03/2026", null, "", "soon", "31/02/2026"};
        for (int col = 0; col < cells.length; col++)
            if (cells[col] != null) sheet.setValue(1, col, cells[col]);
        // The number must be read back at column 2 of row 1 as the same date the two strings give.
        sheet.setNumber(2, 1, 46086);
        ExcelWorkbook.ExcelSheet.SheetRowCursor row = sheet.getRow(1);
        for (int col = 0; col < 3; col++) {
            CalendarDate d = ImportPreferenceBase.getValueDate(ctx, row, col);
            assertEquals(col + ": " + d.year, "2026-3-5", d.year + "-" + d.month + "-" + d.day);
        }
        for (int col = 3; col < cells.length; col++)
            assertTrue(ImportPreferenceBase.getValueDate(ctx, row, col).isEmpty());
        // Column 9 lies beyond every cell written, so it must also read as empty.
        assertTrue(ImportPreferenceBase.getValueDate(ctx, row, 9).isEmpty());
        assertEquals("+34612345678", ImportPreferenceBase.getPhoneNumber(" +34 612-345 678 "));
        // Text with letters is returned as it stands.
        assertEquals("ext. 12", ImportPreferenceBase.getPhoneNumber("ext. 12"));
    }
}
