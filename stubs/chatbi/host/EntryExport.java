// Stand-in for the host platform (engine side, not kd.bos API): exports an entry grid to Excel and runs the export plug-in.
package chatbi.host;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AfterExportEntryEvent;
import kd.bos.form.plugin.IExportEntryPlugin;
import kd.bos.mvc.form.FormView;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The host's entry export (operation type "exportentry &lt;entry&gt; [plug-in class]"): the entry's rows go to
 * an .xlsx file, one column per field with the field's caption as header (a combo shows its item's caption, a
 * multi-value text "a,b" without its edge commas). The export plug-in (IExportEntryPlugin) then gets the file
 * in afterExportEntry and may rewrite it; the user downloads the file (a temp file URL), recorded with its rows.
 */
public final class EntryExport {

    private EntryExport() {
    }

    public static void export(FormView view, String entry, String pluginClass) {
        try {
            EntryProp prop = (EntryProp) view.getModel().getDataEntityType().getProperties().get(entry);
            List<DynamicProperty> fields = new ArrayList<>();
            for (IDataEntityProperty p : prop.getDynamicCollectionItemPropertyType().getProperties()) {
                if (!"id".equals(p.getName()) && !"seq".equals(p.getName()) && p instanceof DynamicProperty) {
                    fields.add((DynamicProperty) p);
                }
            }
            File file = Files.createTempFile(entry, ".xlsx").toFile();
            try (Workbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file.toPath())) {
                Sheet sheet = wb.createSheet("Sheet1");
                Row header = sheet.createRow(0);
                for (int c = 0; c < fields.size(); c++) {
                    header.createCell(c).setCellValue(String.valueOf(fields.get(c).getDisplayName()));
                }
                int r = 1;
                for (DynamicObject row : view.getModel().getEntryEntity(entry)) {
                    Row line = sheet.createRow(r++);
                    for (int c = 0; c < fields.size(); c++) {
                        line.createCell(c).setCellValue(text(fields.get(c), row.get(fields.get(c).getName())));
                    }
                }
                wb.write(out);
            }
            if (pluginClass != null) {
                IExportEntryPlugin plugin = (IExportEntryPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
                plugin.afterExportEntry(new AfterExportEntryEvent(view, file));
            }
            byte[] content = Files.readAllBytes(file.toPath());
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(entry + ".xlsx", content, 7200);
            view.record("download", url + " " + rows(file));
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(DynamicProperty p, Object value) {
        if (value == null) {
            return "";
        }
        if (p instanceof ComboProp) {
            return ((ComboProp) p).getComboItems().stream().filter(i -> value.equals(i.getValue())).findFirst()
                    .map(i -> String.valueOf(i.getName())).orElse(String.valueOf(value));
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).get("name"));
        }
        String s = String.valueOf(value);
        return s.length() > 1 && s.startsWith(",") && s.endsWith(",") ? s.substring(1, s.length() - 1) : s;
    }

    /** The rows of the file's first sheet, as text. */
    static List<List<String>> rows(File file) throws java.io.IOException {
        List<List<String>> rows = new ArrayList<>();
        try (Workbook wb = WorkbookFactory.create(file, null, true)) {
            for (Row row : wb.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                row.forEach(cell -> cells.add(cell.toString()));
                rows.add(cells);
            }
        }
        return rows;
    }
}
