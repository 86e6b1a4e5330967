package kd.ai.chatbi.plugin.dataset;

import java.io.ByteArrayOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.mvc.form.FormView;

/** Files the data set wizards' tests upload. */
final class DataSetFiles {
    private DataSetFiles() {
    }

    /** A workbook of one sheet whose cells hold the texts. */
    static byte[] xlsx(String[]... rows) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet("sales");
            for (int r = 0; r < rows.length; r++) {
                Row line = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    line.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    static String lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1).text;
    }
}
