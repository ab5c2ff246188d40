/*
 * Fills the bundled S-4 template through ExcelFile and reads the result back with ExcelWorkbook.
 * Each write finds its place by the label text, and the test checks where each value lands, that
 * an unknown label is ignored, and that reset drops the pending writes so that save returns null.
 */
package excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.service.reports.R;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import files.FileUtils.StoredFile;

@RunWith(RobolectricTestRunner.class)
public class ExcelFileTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fillsTheS4TemplateNextToItsLabels() {
        StoredFile template = new StoredFile(new File("src/main/assets/S4.xlsx"));
        StoredFile folder = new StoredFile(context.getCacheDir());
        ExcelFile file = new ExcelFile(context);
        // The template is opened with its output in the cache directory under the name S4_12; the
        // 2023 title exists as a sheet name, but the footer label does not.
        assertTrue(file.open(template, true, folder, "S4_12"));
        assertTrue(file.hasSheet(context.getString(R.string.report_title_2023)));
        assertFalse(file.hasSheet(context.getString(R.string.report_footer)));
        file.writeCell(context.getString(R.string.report_title_2023), "12");
        file.writeCell(context.getString(R.string.report_unit_2023), "March 2024");
        file.writeSection(context.getString(R.string.report_header), true);
        file.writeLine(context.getString(R.string.report_summary_2023), 5);
        file.writeBlock(context.getString(R.string.report_subtitle_2023), "a\nb", 400f);
        file.writeCell(context.getString(R.string.report_footer_2023), "Ann");
        // Writing to an unknown label does not fail, and the save below still succeeds.
        file.writeCell("no such label", "x");
        Uri uri = file.save();

        ExcelWorkbook back = new ExcelWorkbook();
        assertTrue(new StoredFile(uri).readWorkbook(context, back));
        Sheet sheet = back.wb.getSheetAt(0);
        // The title value sits beside its label in row 0, the true section becomes a check mark,
        // writeLine stores 5 as a number, and the block keeps its line break with wrapping turned
        // on.
        assertEquals("12", sheet.getRow(0).getCell(1).getStringCellValue());
        assertEquals("March 2024", sheet.getRow(3).getCell(1).getStringCellValue());
        assertEquals("\u2714", sheet.getRow(4).getCell(1).getStringCellValue());
        assertEquals(5.0, sheet.getRow(10).getCell(1).getNumericCellValue(), 0);
        assertEquals("a\nb", sheet.getRow(12).getCell(0).getStringCellValue());
        assertTrue(sheet.getRow(12).getCell(0).getCellStyle().getWrapText());
        assertEquals("Ann", sheet.getRow(14).getCell(1).getStringCellValue());

        // After reset nothing is pending, so save writes no file and returns null.
        file.reset();
        assertNull(file.save());
        file.close();
    }
}
