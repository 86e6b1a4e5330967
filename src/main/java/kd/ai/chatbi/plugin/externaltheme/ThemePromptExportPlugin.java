/*
 * Post-processes an exported entry spreadsheet so that the 适用数据集 column shows dataset numbers
 * instead of ids. The file is read twice, once for the data rows below the header and once for the
 * header row itself. Column positions are looked up by header text, and rows whose 适用范围 is 部分数据集适用
 * have their dataset list rewritten. The whole sheet is then written back over the same file.
 */
package kd.ai.chatbi.plugin.externaltheme;

import com.alibaba.excel.EasyExcel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AfterExportEntryEvent;
import kd.bos.form.plugin.IExportEntryPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ThemePromptExportPlugin implements IExportEntryPlugin {
    private static final String GAI_CBI_DATASET = "gai_cbi_dataset";
    @Override
    public void afterExportEntry(AfterExportEntryEvent e) {
        File file=e.getFile();
        // 数据
        List<Map<Integer,String>> dataList = EasyExcel.read(file).sheet().headRowNumber(1).doReadSync();
        // 首行信息
        List<Map<Integer,String>> headerRow = EasyExcel.read(file).headRowNumber(0).sheet().doReadSync();
        Map<Integer, String> headerMap = headerRow.get(0);

        List<String> header = new ArrayList<>(headerMap.values());
        // 找到适用数据集列
        if (!header.contains("适用数据集")) {
            // Without the 适用数据集 column the exported file is left unchanged.
            return;
        }
        Map<String,Integer> columnIndexMap=new HashMap<>(8);
        // Maps each header text to its column index; a header that appears twice keeps its last
        // index.
        for (int i=0;i<header.size();i++){
            columnIndexMap.put(header.get(i),i);
        }

        // 将适用数据集的id替换为number
        for (Map<Integer, String> row : dataList) {
            String scope = row.get(columnIndexMap.get("适用范围"));
            if ("部分数据集适用".equals(scope)) {
                String datasetIds = row.get(columnIndexMap.get("适用数据集"));
                if (datasetIds != null && !datasetIds.isEmpty()) {
                    // Worked example: "101, 102" is split at commas, trimmed and looked up; if 101
                    // has number DS01 and 102 has no record, the cell becomes "DS01,102".
                    String[] ids = datasetIds.split(",");
                    List<String> numbers = Arrays.stream(ids)
                            .map(String::trim)
                            .map(this::queryNumberById)
                            .collect(Collectors.toList());
                    String newValue = String.join(",", numbers);
                    // 更新当前行的适用数据集字段
                    row.put(columnIndexMap.get("适用数据集"), newValue);
                }
            }
        }

        // 写入数据
        List<List<String>> writeData=new ArrayList<>(16);
        writeData.add(header);

        // Each row is padded to the header width with empty strings for absent cells, and the
        // sheet is written as Sheet1 regardless of its exported name.
        for (Map<Integer,String> row:dataList) {
            List<String> rowList = new ArrayList<>(16);
            for (int i = 0; i < header.size(); i++) {
                rowList.add(row.getOrDefault(i,""));
            }
            writeData.add(rowList);
        }
        EasyExcel.write(file).sheet("Sheet1").doWrite(writeData);
    }

    /**
     * Falls back to the id itself when no gai_cbi_dataset record matches it.
     */
    private String queryNumberById(String id) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, GAI_CBI_DATASET);
        if (dynamicObject == null) {
            return id;
        }
        return dynamicObject.getString("number");
    }
}
