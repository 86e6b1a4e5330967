/*
 * Edits a data model's dimension-attribution settings: chosen indicators shown as label controls,
 * an optional dimension-value limit and an optional list of excluded dimensions. After binding,
 * labels are built by matching the stored indicator tag against the data model's semantic config.
 * The built keys are cached as the "init" list and an "update" flag is set to false. The select
 * operation opens a modal picker seeded with the current keys, and its close callback rebuilds the
 * labels, the caches and the tag. Save validates the two checkboxes and copies the
 * excluded-dimension combo into its stored field.
 */
package kd.ai.chatbi.plugin.datamodel;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.enums.DataSourceNDimensionConfigEnum;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.plugin.indexplatform.FormPulginUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 维度归因配置
 */
public class CbiDataModelDimensionAttributionPlugin extends AbstractFormPlugin {

    private static final String SAVE = "save";

    private static final String SELECT_DIMENSION = "bar_selectfile";
    /**
     * 高效指标配置
     */
    private static final String EFFICIENT_INDICATOR_TAG = "largeeffindicators_tag";
    /**
     * UNDIMENSION is the editable combo, while EXCLUDE_DIMENSION is the stored field.
     * afterBindData copies stored to editable, and save copies editable back to stored.
     */
    private static final String UNDIMENSION = "undimension";
    /**
     * 排除维度配置
     */
    private static final String EXCLUDE_DIMENSION = "excludeddimension_tag";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Both lists are filled by setMetricFileLabel, but only labelKeys is written to the page
        // cache.
        List<String> labelKeys = new ArrayList<String>(16);
        List<String> labelKeyNames = new ArrayList<String>(16);
        String efficientIndicatorTag = Optional.ofNullable(this.getModel().getValue(EFFICIENT_INDICATOR_TAG))
                .map(Objects::toString).orElseGet(() -> "");
        if (StringUtils.isNotBlank(efficientIndicatorTag)) {
            this.setMetricFileLabel(efficientIndicatorTag, labelKeys, labelKeyNames);
        }
        // 初始化标签组件
        this.getView().getPageCache().put("agent_dimension_att_config_init", JSONObject.toJSONString(labelKeys));
        // While this flag is "false", selectDimension seeds the picker from the init list; the
        // close callback sets it to "true".
        this.getView().getPageCache().put("agent_dimension_att_config_update", "false");
        // 初始化组件值
        MulComboEdit undimensionCombo = this.getView().getControl(UNDIMENSION);
        // The options are the data model's NORMAL flat dimensions, each with its primary key as
        // the value.
        undimensionCombo.setComboItems(getComboItems());
        this.getModel().setValue(UNDIMENSION,this.getModel().getValue(EXCLUDE_DIMENSION));
        // Clearing the dirty flag keeps the copy into the combo from counting as a user edit.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        switch (opKey) {
            case SAVE:
                this.save(args);
                break;
            case SELECT_DIMENSION:
                this.selectDimension(args);
                break;
            default:
                break;
        }
    }

    /**
     * 选择指标
     * @param args
     */
    private void selectDimension(BeforeDoOperationEventArgs args) {
        DynamicObject datamodelId = (DynamicObject) this.getModel().getValue(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey());
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 指标归因选择指标页面
        formShowParameter.setFormId("cbi_agent_select_metric");

        List<String> labelKeyList = new ArrayList<String>(16);
        // Once a selection has come back, the picker is seeded from the keys of the cached
        // id-to-text map; before that it is seeded from the init key list.
        boolean isUpdate = Boolean.parseBoolean(this.getView().getPageCache().get("agent_dimension_att_config_update"));
        if(isUpdate){
            String updateLabelKeyStr = this.getView().getPageCache().get("agent_dimension_att_config_label_key_update");
            if(StringUtils.isNotEmpty(updateLabelKeyStr)){
                JSONObject jsonObject= JSONObject.parseObject(updateLabelKeyStr);
                labelKeyList = new ArrayList<>(jsonObject.keySet());
            }
        }else {
            String initLabelKeyStr = this.getView().getPageCache().get("agent_dimension_att_config_init");
            if(StringUtils.isNotEmpty(initLabelKeyStr)){
                labelKeyList = JSONObject.parseArray(initLabelKeyStr,String.class);
            }
        }
        formShowParameter.setCustomParam("labelKeyList",labelKeyList);

        // The key list is built either way, but the picker opens only when a data model is set.
        // Without one, an error is shown and nothing opens.
        if(null != datamodelId){
            formShowParameter.setCustomParam("datamodelid",datamodelId.getPkValue());
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "agent_dimension_close_select_callBack"));
            this.getView().showForm(formShowParameter);
        }else if(null == datamodelId){
            this.getView().showErrorNotification("您要读取的数据模型数据在系统中不存在，可能已经被删除。");
            return;
        }
    }

    /**
     * 校验、保存维度按归因配置
     * @param args
     */
    private void save(BeforeDoOperationEventArgs args) {
        Boolean isDimensionValue = (Boolean) this.getModel().getValue("dimensionvalue");
        //校验前置勾选
        if(isDimensionValue){
            Object dimensionNumber = this.getModel().getValue("dimensionattrlimit");
            if( dimensionNumber==null || (Integer) dimensionNumber==0){
                String message="维度归因配置中维度值数量不能为空，请填写。";
                this.getView().getParentView().showTipNotification(message);
                args.setCancel(true);
                return;
            }
        }

        Boolean isUnDimensionValue = (Boolean) this.getModel().getValue("undimensionvalue");
        // With "undimensionvalue" checked, an empty excluded-dimension selection likewise cancels
        // the save.
        if(isUnDimensionValue){
            Object unDimensionValue = this.getModel().getValue("undimension");
            if(unDimensionValue==null || unDimensionValue.toString().isEmpty()){
                String message="维度归因配置中排除部分维度不能为空。";
                this.getView().getParentView().showTipNotification(message);
                args.setCancel(true);
                return;
            }
        }

        // This copy runs only after both checks pass, so a cancelled save leaves the stored
        // excluded dimensions unchanged.
        this.getModel().setValue(EXCLUDE_DIMENSION,this.getModel().getValue(UNDIMENSION));

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("agent_dimension_close_select_callBack".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (null != returnData) {
                // The picker returns a map with "isSelect" and "selectData". A close with isSelect
                // false changes nothing.
                boolean isSelect = (Boolean) returnData.get("isSelect");
                if(!isSelect) return;
                // Labels are removed before the flag turns true, because deleteLabels clears both
                // the init keys and the previous update keys.
                this.deleteLabels();
                this.getView().getPageCache().put("agent_dimension_att_config_update", "true");
                List<Object>selectDataList=(List<Object>)returnData.get("selectData");
                if(null != selectDataList && !selectDataList.isEmpty()){
                    Map<String,String>selectDataMap=new HashMap<String, String>(selectDataList.size());
                    List<String>selectFileList=new ArrayList<String>(selectDataList.size());
                    // Each selected item supplies "id" as the label key and "text" as its caption.
                    // The id is also collected for the tag field.
                    for (Object obj :selectDataList){
                        Map<String,Object>map= (Map<String, Object>) obj;
                        String id=(String)map.get("id");
                        String text=(String)map.get("text");
                        this.addLabel(id,text);
                        setListModeStyle();
                        selectDataMap.put(id,text);
                        selectFileList.add(id);
                    }
                    this.getView().getPageCache().put("agent_dimension_att_Field_config",JSONObject.toJSONString(selectDataMap));
                    // Both cache entries receive the same id-to-text map. selectDimension later
                    // reads this one's key set.
                    this.getView().getPageCache().put("agent_dimension_att_config_label_key_update",JSONObject.toJSONString(selectDataMap));
                    // The ids' list form, e.g. "[m1, m2]", becomes ",m1,m2,", which is the same
                    // shape setMetricFileLabel strips and splits when the form is bound.
                    String res = cleanListToStringWithLeadingAndTrailingComma(selectFileList.toString());
                    this.getModel().setValue(EFFICIENT_INDICATOR_TAG,res);
                }else {
                    // An empty selection clears both caches and sets the indicator tag to null,
                    // and the labels removed above are not re-added.
                    this.getView().getPageCache().put("agent_dimension_att_Field_config","");
                    this.getView().getPageCache().put("agent_dimension_att_config_label_key_update","");
                    this.getModel().setValue(EFFICIENT_INDICATOR_TAG,null);
                }
            }
        }

        // This callback id copies the returned "promptconfig" value into both "prompt" and
        // "prompt_tag".
        if("cbi_agent_promptConfig_callback".equals(actionId)){
        	 Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        	 if(null != returnData){
        		 this.getModel().setValue("prompt", returnData.get("promptconfig"));
        		 this.getModel().setValue("prompt_tag", returnData.get("promptconfig"));
        	 }
        }
    }

    private void deleteLabels() {
        // Labels live in "flexpanelap6". Keys are deleted from both the init list and the latest
        // update map, since either may be on screen.
        Container container = (Container) this.getView().getControl("flexpanelap6");
        String initLabelKeyStr=this.getView().getPageCache().get("agent_dimension_att_config_init");
        if(StringUtils.isNotBlank(initLabelKeyStr)){
            List<String> labelKeyList =JSONObject.parseArray(initLabelKeyStr,String.class);
            for(String labelKey : labelKeyList){
                container.deleteControls(new String[] {labelKey});
            }
        }
        String updateLabelKeyStr=this.getView().getPageCache().get("agent_dimension_att_config_label_key_update");
        if(StringUtils.isNotBlank(updateLabelKeyStr)){
            JSONObject jsonObject=JSONObject.parseObject(updateLabelKeyStr);
            for(String labelKey : jsonObject.keySet()){
                container.deleteControls(new String[] {labelKey});
            }
        }
    }
    private void addLabel(String key, String value) {
        Container container = (Container) this.getView().getControl("flexpanelap6");
        // Any control with the same key is deleted first, so adding a key again replaces its label
        // instead of duplicating it.
        container.deleteControls(new String[] {key});
        LabelAp label = new LabelAp();
        label.setKey(key);
        label.setName(new LocaleString(value));
        label.setBackColor("var(--theme-color-level3)");
        label.setRadius("2px");
        label.setForeColor("#212121");
        label.setFontSize(14);
        label.setParentId("flexpanelap5");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("4px");
        margin.setLeft("8px");
        margin.setBottom("4px");
        style.setMargin(margin);
        Padding padding = new Padding();
        padding.setLeft("8px");
        padding.setRight("8px");
        style.setPadding(padding);
        Border border = new Border();
        border.setTop("0.5px solid var(--theme-color-level6)");
        border.setBottom("0.5px solid var(--theme-color-level6)");
        border.setLeft("0.5px solid var(--theme-color-level6)");
        border.setRight("0.5px solid var(--theme-color-level6)");
        style.setBorder(border);
        label.setStyle(style);
        List<Map<String, Object>> items = new ArrayList<>();
        // createControl yields the control description that addControls places into the container.
        items.add(label.createControl());
        container.addControls(items);
    }

    /**
     * 清理从 List<String> 转出来的字符串，处理首尾逗号
     *
     * @param rawListStr toString() 后的字符串（如 [aa, ba, dc]）
     * @return 处理后的字符串（首尾都加逗号，中间无空格）
     */
    public static String cleanListToStringWithLeadingAndTrailingComma(String rawListStr) {
        // 空值保护
        if (rawListStr == null || rawListStr.isEmpty()) {
            // Null or empty input returns "" with no commas. By contrast, "[]" passes the guard
            // and ends up as ",,".
            return "";
        }

        // 1. 移除方括号
        String cleaned = rawListStr.replaceAll("^\\[|\\]$", "");

        // 2. 移除引号
        cleaned = cleaned.replaceAll("\"", "");

        // 3. 移除所有空格（包括首尾和中间）
        cleaned = cleaned.replaceAll("\\s+", "");

        // 4. 首尾加逗号
        return "," + cleaned + ",";
    }

    /**
     * 列表模式样式
     */
    private void setListModeStyle(){
        StringBuilder sbStyle = new StringBuilder();
        sbStyle.append("${ border-color:  var(--theme-color-level4) !important; }\n");
        sbStyle.append("${ background:  var(--theme-color-level1) !important; }\n");
        // The two rules set the border and background colours of "flexpanelap6" through
        // FormPulginUtil.
        FormPulginUtil.setCustomStyle(this.getView(),"flexpanelap6", sbStyle.toString());
    }

    private void setMetricFileLabel(String fields,List<String>labelKeys,List<String>labelKeyNames){
        if(StringUtils.isNotEmpty(fields)){
            // One leading and one trailing comma are stripped before splitting. For example,
            // ",m1,m2," gives [m1, m2].
            String[] keys=fields.replaceAll("^,|,$","").split(",");
            DynamicObject dataModel = (DynamicObject) this.getModel().getValue(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey());
            if(null != dataModel){
                Long dataModelId = (Long) dataModel.getPkValue();
                QFilter dataModelFilter = new QFilter("datamodelid", "=", dataModelId);
                DynamicObject load = BusinessDataServiceHelper.loadSingle("cbi_datamodel_semcnf",
                        new QFilter[] { dataModelFilter});
                // With no semantic config for the data model, no labels are added and labelKeys
                // stays empty.
                if (load == null) {
                    return;
                }
                DynamicObjectCollection dynamicObjectCollection = load.getDynamicObjectCollection("entryentity1");
                if (dynamicObjectCollection.size() > 0) {
                    // Labels follow the config's indicator order, not the tag's order. Matching is
                    // case-insensitive, and the label key keeps the tag's spelling.
                    for (DynamicObject indicator : dynamicObjectCollection) {
                        for(String key : keys){
                            if (indicator.getString("indicatorkey").equalsIgnoreCase(key)) {
                                this.addLabel(key, indicator.getString("indicator_name"));
                                this.setListModeStyle();
                                labelKeys.add(key);
                                labelKeyNames.add(indicator.getString("indicator_name"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 维度下拉项
     * @return
     */
    private List<ComboItem> getComboItems() {
        List<Map<String,String>> itemMapList = this.getComboItemsMap();
        if (itemMapList.size() > 0) {
            return itemMapList.stream().map(
                itemMap -> new ComboItem(new LocaleString(itemMap.get("name")), itemMap.get("value")))
                .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    private List<Map<String,String>> getComboItemsMap() {
        List<Map<String,String>> itemMapList=new ArrayList<Map<String,String>>(8);
        DynamicObject dataModel = (DynamicObject) this.getModel().getValue(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey());
        if(null != dataModel){
            Long dataModelId = (Long) dataModel.getPkValue();
            QFilter dataModelFilter = new QFilter("datamodelid", "=", dataModelId);
            DynamicObject dimensionData = BusinessDataServiceHelper.loadSingle("cbi_dimension_config",
                    new QFilter[] { dataModelFilter});
            if (dimensionData != null) {
                DynamicObjectCollection flatdimensions = dimensionData.getDynamicObjectCollection("flatdimensions");
                if (flatdimensions.size() > 0) {
                    for (DynamicObject dimension : flatdimensions) {
                        // Only flat dimensions whose type is "NORMAL" become options; all other
                        // types are skipped.
                        if (!"NORMAL".equals(dimension.getString(DataSourceNDimensionConfigEnum.DIMENSION_TYPE.getKey()))) {
                            continue;
                        }
                        Map<String,String>map=new HashMap<String, String>(8);
                        map.put("name",dimension.getString("flatdimensionname"));
                        // The option value is the dimension's primary key as a string, so the
                        // excluded-dimension field stores keys rather than names.
                        map.put("value",dimension.getPkValue().toString());
                        itemMapList.add(map);
                    }
                }
            }
        }
        return itemMapList;
    }

}
