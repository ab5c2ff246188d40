/*
 * Fills a labelled template. open loads it into an ExcelWorkbook and remembers where the result
 * goes and under which name. The write methods look up a label and put a value next to it or below
 * it. save writes the whole workbook as a new file in the target folder. While no workbook is
 * loaded (before open, after a failed open, after reset or after close), every write does nothing
 * and save returns null.
 */
package excel;

import android.content.Context;
import android.net.Uri;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import files.FileUtils.StoredFile;

/**
 * Fills a template workbook whose cells carry labels: a value goes into the cell right of the
 * label (a block of text into the cell below it), found on any sheet. Saved as a new file.
 */
public class ExcelFile {

    private final Context context;
    private ExcelWorkbook book;
    private StoredFile folder;
    private String name;

    public ExcelFile(Context context) {
        this.context = context;
    }

    /** Reads the template; recalculate makes the formulas update when the file is opened. */
    public boolean open(StoredFile template, boolean recalculate, StoredFile targetFolder, String outName) {
        // Clearing first means a failed open leaves no earlier workbook behind to be written into.
        close();
        ExcelWorkbook wb = new ExcelWorkbook();
        if (template == null || !template.exists(context) || !template.readWorkbook(context, wb)) {
            return false;
        }
        // With recalculate set, the saved file asks the spreadsheet program to recompute its
        // formulas on load, so formulas that read the filled cells show current results.
        wb.wb.setForceFormulaRecalculation(recalculate);
        book = wb;
        folder = targetFolder;
        name = outName;
        return true;
    }

    public boolean hasSheet(String sheetName) {
        return book != null && book.wb.getSheet(sheetName) != null;
    }

    /** Drops the workbook: later writes do nothing and save gives null. */
    public void reset() {
        book = null;
    }

    private Cell find(String label) {
        if (book == null || label == null) {
            return null;
        }
        for (Sheet sheet : book.wb) {
            for (Row row : sheet) {
                for (Cell cell : row) {
                    // Labels are matched in text cells only, ignoring case after trimming both
                    // sides. The first match wins, searching sheets in order, then rows top to
                    // bottom, then cells left to right; cells that were never created are not
                    // visited.
                    if (cell.getCellType() == CellType.STRING && cell.getStringCellValue().trim().equalsIgnoreCase(label.trim())) {
                        return cell;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the cell offset by rows and cols from the label, creating its row and cell when they
     * are absent. For a label in B3 (row 2, column 1), offset (0,1) gives C3 and offset (1,0)
     * gives B4.
     */
    private Cell next(String label, int rows, int cols) {
        Cell cell = find(label);
        if (cell == null) {
            return null;
        }
        Sheet sheet = cell.getSheet();
        int r = cell.getRowIndex() + rows;
        Row row = sheet.getRow(r) != null ? sheet.getRow(r) : sheet.createRow(r);
        int c = cell.getColumnIndex() + cols;
        return row.getCell(c) != null ? row.getCell(c) : row.createCell(c);
    }

    public void writeCell(String label, String value) {
        writeLine(label, value);
    }

    /** A number stays a number. */
    public void writeLine(String label, Object value) {
        Cell cell = next(label, 0, 1);
        // A Number is written as a numeric cell through doubleValue, so the Integer 5 becomes 5.0
        // and formulas can use it. Anything else goes in as text, and null as an empty string.
        if (cell != null && value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (cell != null) {
            cell.setCellValue(value == null ? "" : value.toString());
        }
    }

    /** Ticks (or clears) the box right of the section label. */
    public void writeSection(String label, boolean checked) {
        writeLine(label, checked ? "\u2714" : "");
    }

    /** The text, wrapped, in the cell below the label; its column at least width pixels wide. */
    public void writeBlock(String label, String text, float width) {
        Cell cell = next(label, 1, 0);
        if (cell == null) {
            return;
        }
        // A new style copied from the cell's own keeps other cells that share the original style
        // from wrapping too.
        CellStyle style = book.wb.createCellStyle();
        style.cloneStyleFrom(cell.getCellStyle());
        style.setWrapText(true);
        cell.setCellStyle(style);
        cell.setCellValue(text);
        // POI column widths are in 1/256 of a character, and this counts 7 pixels per character.
        // For width 140: 140 * 256 / 7 = 5120, which is 20 characters. Columns are only widened,
        // never narrowed, and the width is capped at 255 * 256.
        int columnWidth = Math.round(width * 256 / 7);
        if (cell.getSheet().getColumnWidth(cell.getColumnIndex()) < columnWidth) {
            cell.getSheet().setColumnWidth(cell.getColumnIndex(), Math.min(columnWidth, 255 * 256));
        }
    }

    /** The filled copy in the target folder, or null. */
    public Uri save() {
        // The folder's save appends .xlsx to the name when it is missing.
        return book == null ? null : folder.save(context, book, name);
    }

    public void close() {
        book = null;
    }
}
