/*
 * Reads imported files, either xls/xlsx workbooks or CSV text, into rows of cell texts. Each
 * public method first prepares the stream so isWorkbook can peek at its first bytes, then
 * branches: workbooks go through POI and cellText, and everything else goes through readCsv and
 * splitCsv. The first row returned is taken as the header; its width sets the width of later
 * workbook rows and the row limit applies to the rows after it. Package methods isWorkbook and
 * countCsvDataRows are shared with ExcelCountUtil.
 */
package kd.ai.chatbi.common.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.ai.chatbi.common.DateFormatUtil;

/**
 * Reads imported files: Excel workbooks (xls, xlsx) and CSV text.
 */
public class ExcelParserUtil {

    /**
     * The names of the workbook's sheets; empty for a CSV file.
     */
    public static List<String> getSheetNames(InputStream inputStream) {
        List<String> names = new ArrayList<>();
        try {
            // Makes the stream resettable so the magic check does not consume bytes that
            // WorkbookFactory still needs.
            InputStream in = FileMagic.prepareToCheckMagic(inputStream);
            if (!isWorkbook(in)) {
                return names;
            }
            try (Workbook workbook = WorkbookFactory.create(in)) {
                for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                    names.add(workbook.getSheetName(i));
                }
            }
            return names;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The rows of the sheet (of the text for a CSV file) as cell texts, header first. maxRows
     * limits the data rows after the header (0 = all). Numbers are written plainly, dates as
     * yyyy-MM-dd (with HH:mm:ss when they have a time), empty cells as "".
     */
    public static List<List<String>> readAll(InputStream inputStream, Charset charset, int maxRows, int sheetIndex) {
        List<List<String>> rows = new ArrayList<>();
        try {
            InputStream in = FileMagic.prepareToCheckMagic(inputStream);
            if (!isWorkbook(in)) {
                readCsv(in, charset, maxRows, rows);
                return rows;
            }
            try (Workbook workbook = WorkbookFactory.create(in)) {
                Sheet sheet = workbook.getSheetAt(sheetIndex);
                int width = 0;
                // The header is the first row that exists. The limit is checked before a row is
                // added, so with maxRows 2 the loop stops once 3 rows (header plus 2) are
                // gathered.
                for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++) {
                    if (maxRows > 0 && rows.size() > maxRows) {
                        break;
                    }
                    Row row = sheet.getRow(r);
                    // Rows missing from the sheet are left out rather than returned as empty rows.
                    if (row == null) {
                        continue;
                    }
                    List<String> cells = new ArrayList<>();
                    // getLastCellNum is one past the last cell and is -1 for a row without cells.
                    // Taking the max pads short rows with "" up to the header width; for example,
                    // a 3-column header and a row with only A filled give ["x", "", ""].
                    int last = Math.max(row.getLastCellNum(), width);
                    for (int c = 0; c < last; c++) {
                        cells.add(cellText(row.getCell(c)));
                    }
                    if (rows.isEmpty()) {
                        // The width comes from the header row only; later wider rows are kept
                        // whole, not cut.
                        width = cells.size();
                    }
                    rows.add(cells);
                }
            }
            return rows;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static boolean isWorkbook(InputStream in) throws IOException {
        // OLE2 is the xls container and OOXML the xlsx one. Anything else, including an empty
        // stream, is read as CSV. The stream must support mark/reset, which prepareToCheckMagic
        // provides.
        FileMagic magic = FileMagic.valueOf(in);
        return magic == FileMagic.OLE2 || magic == FileMagic.OOXML;
    }

    static int countCsvDataRows(InputStream in, Charset charset) {
        List<List<String>> rows = new ArrayList<>();
        readCsv(in, charset, 0, rows);
        // Parses the whole file into memory just to count the records, then subtracts the header.
        return Math.max(rows.size() - 1, 0);
    }

    private static void readCsv(InputStream in, Charset charset, int maxRows, List<List<String>> rows) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset))) {
            String line;
            StringBuilder pending = null;
            while ((line = reader.readLine()) != null) {
                if (maxRows > 0 && rows.size() > maxRows) {
                    break;
                }
                // A byte-order mark is stripped only from the very first physical line.
                if (rows.isEmpty() && pending == null && line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                String record = pending == null ? line : pending.append('\n').append(line).toString();
                // An odd number of quotes means a quoted value is still open. An escaped "" adds
                // two quotes and keeps the count even. For example, the line a,"x leaves one quote
                // open, and the next line y",b closes it, giving the record a,"x\ny",b.
                if (record.chars().filter(c -> c == '"').count() % 2 != 0) {
                    // a quoted value goes on in the next line
                    pending = new StringBuilder(record);
                    continue;
                }
                // A record still open when the input ends is never added.
                pending = null;
                rows.add(splitCsv(record));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<String> splitCsv(String record) {
        List<String> values = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < record.length(); i++) {
            char c = record.charAt(i);
            // Outside a quoted value a quote opens one. Inside, a doubled quote becomes one
            // literal quote, and a single quote closes the value. Quote characters themselves are
            // never kept.
            if (c == '"') {
                if (quoted && i + 1 < record.length() && record.charAt(i + 1) == '"') {
                    value.append('"');
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == ',' && !quoted) {
                values.add(value.toString());
                value.setLength(0);
            } else {
                value.append(c);
            }
        }
        // The last value is always added, so "a," gives ["a", ""] and an empty line gives [""].
        values.add(value.toString());
        return values;
    }

    private static String cellText(Cell cell) {
        if (cell == null) {
            return "";
        }
        // For formula cells the cached result is used; formulas are not evaluated again.
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case STRING:
                return cell.getStringCellValue();
            case BOOLEAN:
                // Booleans come out as "TRUE" or "FALSE".
                return String.valueOf(cell.getBooleanCellValue()).toUpperCase();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    String text = DateFormatUtil.format(cell.getDateCellValue(), "yyyy-MM-dd HH:mm:ss");
                    // A date at midnight is cut to its first 10 characters, leaving only the
                    // yyyy-MM-dd part.
                    return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
                }
                // Gives a plain decimal without exponent or trailing zeros. For example, 3.0 gives
                // "3", and 100.0 strips to 1E+2, which prints as "100".
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            default:
                // Blank and error cells, and any other type, give "".
                return "";
        }
    }
}
