/*
 * Rewrites an exported entry Excel file so that the "适用数据集" column shows dataset numbers instead
 * of ids, but only on rows whose "适用范围" is "部分数据集适用". The file is read twice, once for its data
 * rows and once for its title row, and is then written back in full as a single sheet.
 */
package kd.ai.chatbi.plugin.dataset;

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

public class DataSetPromptExportPlugin implements IExportEntryPlugin {
    private static final String GAI_CBI_DATASET = "gai_cbi_dataset";

    @Override
    public void afterExportEntry(AfterExportEntryEvent e) {
        File file = e.getFile();

        // 读取数据行及标题行
        List<Map<Integer, String>> dataList =  EasyExcel.read(file).sheet().headRowNumber(1).doReadSync();
        List<Map<Integer, String>> headerRow = EasyExcel.read(file).headRowNumber(0).sheet().doReadSync();
        // 获取表头信息
        Map<Integer, String> headerMap = headerRow.get(0);
        List<String> header = new ArrayList<>(headerMap.values());
        // 检查是否存在"适用数据集"列
        if (!header.contains("适用数据集")) {
            return;
        }

        // 创建列名到列索引的映射
        Map<String, Integer> columnIndexMap = new HashMap<>(8);
        for (int i = 0; i < header.size(); i++) {
            columnIndexMap.put(header.get(i), i);
        }

        // 遍历数据并替换值
        for (Map<Integer, String> row : dataList) {
            String scope = row.get(columnIndexMap.get("适用范围"));

            if ("部分数据集适用".equals(scope)) {
                String datasetIds = row.get(columnIndexMap.get("适用数据集"));
                if (datasetIds != null && !datasetIds.isEmpty()) {
                    // The cell holds comma-separated ids; each id is trimmed, looked up, and the
                    // numbers are joined back with commas in the same order.
                    String[] ids = datasetIds.split(",");
                    List<String> numbers = Arrays.stream(ids)
                            .map(String::trim)
                            .map(this::queryNumberById)
                            .collect(Collectors.toList());
                    String newValue = String.join(",", numbers);
                    row.put(columnIndexMap.get("适用数据集"), newValue);
                }
            }
        }
        // 写回表头
        List<List<String>> writeData = new ArrayList<>(16);
        writeData.add(header);

        // 写入更新后的数据
        for (Map<Integer, String> row : dataList) {
            List<String> rowList = new ArrayList<>(16);
            for (int i = 0; i < header.size(); i++) {
                // Each row is widened to the header length, with missing cells written as empty
                // strings.
                rowList.add(row.getOrDefault(i, ""));
            }
            writeData.add(rowList);
        }

        // The whole file is overwritten with a single sheet named "Sheet1".
        EasyExcel.write(file).sheet("Sheet1").doWrite(writeData);
    }

    private String queryNumberById(String id) {
        // 根据ID查询对应数据集的编码
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, GAI_CBI_DATASET);
        // An id with no matching dataset is written back unchanged.
        if (dynamicObject == null) {
            return id;
        }
        return dynamicObject.getString("number");
    }
}
