/*
 * Counts the data rows of an imported file. The first bytes decide whether it is an Excel
 * workbook; anything else is counted as CSV text by ExcelParserUtil.
 */
package kd.ai.chatbi.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Counts the data rows of an imported file.
 */
public class ExcelCountUtil {

    /**
     * The number of rows after the header row in the sheet (in the text for a CSV file, read as
     * UTF-8); rows without any cell are not counted.
     */
    public static Integer getExcelCount(InputStream inputStream, int sheetIndex) {
        try {
            // Wraps the stream if needed so that isWorkbook can peek at the first bytes and reset,
            // leaving the whole stream for the real read.
            InputStream in = FileMagic.prepareToCheckMagic(inputStream);
            if (!ExcelParserUtil.isWorkbook(in)) {
                // CSV is always decoded as UTF-8 here. Every record counts, blank lines included.
                return ExcelParserUtil.countCsvDataRows(in, StandardCharsets.UTF_8);
            }
            try (Workbook workbook = WorkbookFactory.create(in)) {
                Sheet sheet = workbook.getSheetAt(sheetIndex);
                int count = 0;
                for (Row row : sheet) {
                    // A row that exists but holds no cell is skipped here, while readAll returns
                    // such a row as empty texts.
                    if (row.getPhysicalNumberOfCells() > 0) {
                        count++;
                    }
                }
                // The header row is subtracted; an empty sheet gives 0, never -1.
                return Math.max(count - 1, 0);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
