/*
 * Wraps a POI Workbook for two uses: reading the rows of an imported sheet as text or numbers, and
 * building an export table cell by cell. Sheet wrappers are cached by index together with their
 * pending column widths, which are applied to the POI sheets only in write; reading a new workbook
 * drops the cache. Row cursors and styled-cell handles create cells on demand. Each write returns
 * a handle through which a SheetCell's style can be applied afterwards.
 */
package excel;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import files.FileUtils;

/**
 * A spreadsheet (Apache POI): reads .xls and .xlsx, a new one is .xlsx. Cell positions are
 * 0-based; note the argument order: setText/setNumber take (column, row), setValue takes (row, column).
 */
public class ExcelWorkbook {

    /**
     * Starts as an empty .xlsx workbook, so a new export needs no read; read replaces it with
     * whatever format the stream holds.
     */
    Workbook wb = new XSSFWorkbook();
    /**
     * Wrappers are kept per sheet index, so the Column objects handed out, with their widths, last
     * until write.
     */
    private final Map<Integer, ExcelSheet> sheets = new HashMap<>();

    public boolean open(Activity activity, Uri uri) {
        try {
            return read(FileUtils.openInput(activity, uri));
        } catch (IOException e) {
            Log.w("ExcelWorkbook", e);
            return false;
        }
    }

    /** Reads the stream (closed here); false when it is no readable workbook. */
    public boolean read(InputStream in) {
        try (InputStream input = in) {
            wb = WorkbookFactory.create(input);
            // The cached wrappers point to sheets of the previous workbook and would write into
            // it, so they are dropped.
            sheets.clear();
            return true;
        } catch (Exception e) {
            Log.w("ExcelWorkbook", e);
            return false;
        }
    }

    public void save(Activity activity, Uri uri) throws IOException {
        try (OutputStream out = FileUtils.openOutput(activity, uri)) {
            write(out);
        }
    }

    public void write(OutputStream out) throws IOException {
        for (ExcelSheet sheet : sheets.values()) {
            for (ExcelSheet.Column column : sheet.columns.values()) {
                // Widths are clamped to 0..255 characters and converted to POI's 1/256 units: a
                // width of 300 is written as 255 * 256 = 65280.
                sheet.sheet.setColumnWidth(column.index, Math.min(255, Math.max(0, column.width)) * 256);
            }
        }
        wb.write(out);
    }

    /** The sheet at index; missing sheets up to it are added. */
    public ExcelSheet getSheet(int index) {
        // Fills the gaps: asking an empty workbook for index 2 creates sheets 0, 1 and 2.
        while (wb.getNumberOfSheets() <= index) {
            wb.createSheet();
        }
        ExcelSheet sheet = sheets.get(index);
        if (sheet == null) {
            sheets.put(index, sheet = new ExcelSheet(wb.getSheetAt(index)));
        }
        return sheet;
    }

    /** A style holder: SheetCellStyle.applyTo gives a written cell this style (null keeps its own). */
    public static class SheetCell {
        public CellStyle style;
    }

    public class ExcelSheet {
        final Sheet sheet;
        final Map<Integer, Column> columns = new HashMap<>();

        ExcelSheet(Sheet sheet) {
            this.sheet = sheet;
        }

        /** Column width in characters, applied when the workbook is written. */
        public class Column {
            public int width;
            final int index;

            Column(int index) {
                this.index = index;
                // Starts from the sheet's current width in whole characters; integer division
                // turns 2300 units into 8.
                width = sheet.getColumnWidth(index) / 256;
            }
        }

        public Column getColumn(int index) {
            Column column = columns.get(index);
            if (column == null) {
                columns.put(index, column = new Column(index));
            }
            return column;
        }

        /**
         * Takes (row, col) and creates the row and cell when missing, so a write never fails on an
         * empty position.
         */
        Cell cell(int row, int col) {
            Row r = sheet.getRow(row);
            if (r == null) {
                r = sheet.createRow(row);
            }
            Cell c = r.getCell(col);
            return c != null ? c : r.createCell(col);
        }

        public void setText(int col, int row, String text) {
            cell(row, col).setCellValue(text);
        }

        public void setNumber(int col, int row, int value) {
            cell(row, col).setCellValue(value);
        }

        public void setValue(int row, int col, String text) {
            cell(row, col).setCellValue(text);
        }

        /** The data rows: every row after the header row 0. */
        public List<SheetRowCursor> getRows() {
            List<SheetRowCursor> rows = new ArrayList<>();
            // Row 0 is skipped as the header. Rows never created are left out, so the returned
            // indexes can have gaps.
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                if (sheet.getRow(i) != null) {
                    rows.add(new SheetRowCursor(i));
                }
            }
            return rows;
        }

        /** Row cursor for writing at the given row. */
        public SheetRowCursor getRow(int index) {
            return new SheetRowCursor(index);
        }

        public SheetCell createCell() {
            return new SheetCell();
        }

        public SheetCell createSumCell(SheetCell cell) {
            return cell;
        }

        public SheetCell createTotalCell() {
            return new SheetCell();
        }

        /**
         * Registers the format string with the workbook's data format table and binds it to a new
         * style; each call adds one more style to the workbook.
         */
        public CellStyle createStyle(String numberFormat) {
            CellStyle style = wb.createCellStyle();
            style.setDataFormat(wb.createDataFormat().getFormat(numberFormat));
            return style;
        }

        /** A written cell of a row. */
        public class SheetCellStyle {
            public final int columnIndex;
            final Cell cell;

            SheetCellStyle(Cell cell) {
                this.cell = cell;
                columnIndex = cell.getColumnIndex();
            }

            public void applyTo(SheetCell target) {
                // A null target, or a target without a style, leaves the cell's current style.
                if (target != null && target.style != null) {
                    cell.setCellStyle(target.style);
                }
            }
        }

        public class SheetRowCursor {
            public final int index;

            SheetRowCursor(int index) {
                this.index = index;
            }

            Cell get(int col) {
                Row row = sheet.getRow(index);
                return row == null ? null : row.getCell(col);
            }

            /** Text of a cell: numbers without a needless ".0", dates as yyyy-MM-dd. */
            public String getString(int col, String def) {
                Cell c = get(col);
                CellType type = c == null ? CellType.BLANK : c.getCellType();
                if (type == CellType.FORMULA) {
                    // A formula reads as its cached result, which is the value computed when the
                    // file was last calculated.
                    type = c.getCachedFormulaResultType();
                }
                switch (type) {
                    case STRING:
                        return c.getStringCellValue();
                    case BOOLEAN:
                        return String.valueOf(c.getBooleanCellValue());
                    case NUMERIC:
                        if (DateUtil.isCellDateFormatted(c)) {
                            // Locale.US keeps the date digits ASCII whatever the device language.
                            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getDateCellValue());
                        }
                        double d = c.getNumericCellValue();
                        // Whole numbers below 1e15 print without a fraction: 3.0 gives "3", 2.5
                        // gives "2.5" and 1e15 gives "1.0E15". Blank, error and absent cells give
                        // def.
                        return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
                    default:
                        return def;
                }
            }

            public int getInt(int col, int def) {
                // The text comes through getString, so true and false map to 1 and 0, "3.7"
                // truncates to 3 and "-3.7" to -3, and empty or non-numeric text gives def.
                String text = getString(col, "").trim();
                if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
                    return text.equalsIgnoreCase("true") ? 1 : 0;
                }
                try {
                    return (int) Double.parseDouble(text);
                } catch (NumberFormatException e) {
                    return def;
                }
            }

            public SheetCellStyle styleFor(int col) {
                // Creates the cell when it is missing, so even asking for a style adds a cell to
                // the row.
                return new SheetCellStyle(cell(index, col));
            }

            public SheetCellStyle setText(int col, String text) {
                SheetCellStyle s = styleFor(col);
                s.cell.setCellValue(text);
                return s;
            }

            public SheetCellStyle setInt(int col, int value) {
                // Stored as a double, like every numeric cell.
                return setDecimal(col, value);
            }

            public SheetCellStyle setDecimal(int col, double value) {
                SheetCellStyle s = styleFor(col);
                s.cell.setCellValue(value);
                return s;
            }

            /** The sum of this column over the rows fromRow..toRow (nothing when that range is empty). */
            public SheetCellStyle rangeStyle(int col, int fromRow, int toRow) {
                SheetCellStyle s = styleFor(col);
                // Rows are 0-based here and 1-based in the formula: column 2 with rows 6..9 gives
                // SUM(C7:C10). When toRow is below fromRow, the cell is left as it is.
                if (toRow >= fromRow) {
                    String name = CellReference.convertNumToColString(col);
                    s.cell.setCellFormula("SUM(" + name + (fromRow + 1) + ":" + name + (toRow + 1) + ")");
                }
                return s;
            }
        }
    }
}
