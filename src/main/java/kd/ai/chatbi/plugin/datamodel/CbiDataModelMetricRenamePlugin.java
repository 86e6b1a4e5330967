/*
 * Runs a dialog for renaming chosen metrics and returns a map from metric id to new name. Before
 * binding it creates one entry row per element of "chosenMetric", filling the original name and
 * the metric id. On "btnok" the new names must be non-blank, unique among the rows and absent from
 * the "allMetric" set of existing names. The first check that fails shows a tip and stops;
 * otherwise the map is returned and the dialog closes.
 */
package kd.ai.chatbi.plugin.datamodel;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 指标重命名
 */
public class CbiDataModelMetricRenamePlugin extends AbstractFormPlugin {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    protected static final String ORIGIN = "origin";
    protected static final String RENAME = "rename";
    /**
     * Entry field that holds the metric's id, taken from each chosen item's "id" key.
     */
    protected static final String METRIC = "metric";
    protected static final String CHOSEN_METRIC = "chosenMetric";
    protected static final String ALL_METRIC = "allMetric";
    private static final String ENTRYENTITY  = "entryentity";


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        if (RENAME.equalsIgnoreCase(name)) {

        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Object data = this.getView().getFormShowParameter().getCustomParam(CHOSEN_METRIC);
        List<Map<String, Object>> metric = OBJECT_MAPPER.convertValue(data, new TypeReference<List<Map<String, Object>>>() {});
        if(metric!=null&&metric.size()>0){
            // Rows are created in one batch first so that index i in the loop addresses the i-th
            // new row.
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY,metric.size());

            IntStream.range(0, metric.size()).forEach(i -> {
                Map<String, Object> metricMap = metric.get(i);
                this.getModel().setValue(ORIGIN, metricMap.get(ORIGIN), i);
                this.getModel().setValue(METRIC, metricMap.get("id"), i);
            });
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        if ("btnok".equalsIgnoreCase(opKey)) {
            // 指标重命名参数回传
            Object customParam = this.getView().getFormShowParameter().getCustomParam(ALL_METRIC);
            // Existing metric names, read as a set so membership checks are direct.
            Set<String> allMetric = OBJECT_MAPPER.convertValue(customParam, new TypeReference<Set<String>>() {});
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);

            // 步骤1：检查重命名指标名称是否可用
            List<String> names = entryEntity.stream().map(dynamicObject -> {
                return dynamicObject.getString("rename");
            }).collect(Collectors.toList());

            //不允许为空
            boolean isBlank = names.stream().anyMatch(name -> name.isEmpty()||StringUtils.isBlank(name));
            if(isBlank){
                this.getView().showTipNotification("重命名指标名称不能为空。");
                return;
            }
            //查看重复项
            Set<String> duplicateNames = names.stream().filter(name -> Collections.frequency(names, name) > 1).collect(Collectors.toSet());
            if(duplicateNames.size()>0){
                this.getView().showTipNotification("重命名指标不能与已存在指标名重复，下面是重复的指标："+String.join("、", duplicateNames)+"。");
                return;
            }

            // Compares each new name with the existing names; with allMetric {sales} and rows
            // renamed to "sales" and "cost", "sales" is reported.
            List<String> duplicate = entryEntity.stream().map(dynamicObject -> {
                return dynamicObject.getString("rename");
            }).filter(allMetric::contains).collect(Collectors.toList());

            if(duplicate.size()>0){
                this.getView().showTipNotification("重命名指标不能与已存在指标名重复，下面是重复的指标："+String.join("、", duplicate)+"。");
                return ;
            }

            //返回新替换的名称

            Map<String, String> newName = entryEntity.stream().map(dynamicObject -> new AbstractMap.SimpleEntry<>(dynamicObject.getString("metric"), dynamicObject.getString("rename"))).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));


            // Collectors.toMap throws if two rows share a metric id, so ids are expected to be
            // distinct across rows.
            this.getView().returnDataToParent(newName);
            this.getView().close();
        }
    }
}
