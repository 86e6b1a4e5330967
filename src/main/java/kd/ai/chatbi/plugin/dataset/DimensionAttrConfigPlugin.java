/*
 * Edits which metric fields count as effective for one dataset, showing them as a row of labels
 * next to two multi-select combos. preOpenForm switches to editing the dataset's existing
 * cbi_dimension_att_config bill if there is one. afterBindData reads the stored comma-wrapped
 * field list from t_cbi_dimen_att_config, draws a label per matching metric field and seeds the
 * page cache. The bar_selectfile operation opens gai_cbi_select_metric with the keys currently
 * shown, and closedCallBack replaces the labels and the effindicators value with what was picked.
 * The page cache carries state between these steps: the initial keys as a JSON array, the picked
 * fields as a JSON object of code to name, and a flag saying which of the two is current.
 */
package kd.ai.chatbi.plugin.dataset;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.plugin.indexplatform.FormPulginUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 属性指标关联
 */
public class DimensionAttrConfigPlugin extends AbstractFormPlugin {
    private final Log logger = LogFactory.getLog(DimensionAttrConfigPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        this.getView().getControl("flexpanelap");

        // 设置标签列表样式
        setListModeStyle();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 为按钮添加被点击事件的监听
        this.addClickListeners("buttonap", "bar_selectfile", "buttonap_save", "buttonap_close",
                "flexpanelap6");

        this.addItemClickListeners("buttonap");


    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        FormShowParameter formShowParameter = e.getFormShowParameter();

        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Without a dataSetId the form opens as supplied. With one, the bill whose datasetid
        // matches is looked up, and if found the form is switched to EDIT on its primary key, so a
        // saved configuration for the dataset is reopened instead of a new one being created.
        if (customParams != null && customParams.get("dataSetId") != null) {
            // 加载数据
            DynamicObject bill = BusinessDataServiceHelper.loadSingle("cbi_dimension_att_config",
                    new QFilter[]{new QFilter("datasetid", "=", customParams.get("dataSetId"))});

            if (bill != null) {
                // The form must be opened with a BillShowParameter for this cast to succeed.
                BillShowParameter parameter = ((BillShowParameter) e.getFormShowParameter());
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setPkId(bill.getPkValue());
            }
        }
    }

    /**
     * Reads every configuration row for a dataset directly through the aidb route, returning one
     * map per row with keys fid, fdatasetid and feffindicators. With no matching row the list is
     * empty. setMetricFileLabel expects feffindicators to be comma-separated field codes,
     * optionally wrapped in commas.
     */
    public List<Map<String, Object>> queryDataSetMetricByDataSetId(Long dataSetID) {
        String sql = "select fid, fdatasetid,  feffindicators from t_cbi_dimen_att_config where fdatasetid = ?";

        List<Map<String, Object>> result = DB.query(DBRoute.of("aidb"), sql, new Object[]{dataSetID}, rs -> {
            List<Map<String, Object>> list = new ArrayList<>(10);

            while (rs.next()) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("fid", rs.getLong("fid"));
                map.put("fdatasetid", rs.getLong("fdatasetid"));
                map.put("feffindicators", rs.getString("feffindicators"));

                list.add(map);
            }
            return list;
        });

        return result;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // dataSetId is parsed with Long.parseLong further down, so a missing or non-numeric value
        // fails only when bar_selectfile runs.
        Object dataSetId = formShowParameter.getCustomParams().get("dataSetId");


        // 获取执行操作的按钮标志
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // 如果是单选文件按钮
        if ("bar_selectfile".equals(operateKey)) {
            // 展示单选文件界面
            FormShowParameter formShowParameter2 = new FormShowParameter();
            formShowParameter2.getOpenStyle().setShowType(ShowType.Modal);
            String formId = "gai_cbi_select_metric";
            formShowParameter2.setFormId(formId);


            List<String> labelKeyList = new ArrayList<>(16);

            // 获取缓存控件值
            boolean isUpdate = Boolean.parseBoolean(this.getView().getPageCache().get("dataset_dimension_att_config_update"));
            // The flag is "false" after afterBindData and "true" once a selection has been
            // confirmed, so it decides which cache describes the labels now shown. After an
            // update, the keys of the stored code-to-name object are used; before one, the JSON
            // array of keys loaded at start is used. An empty cache entry leaves the list empty.
            if (isUpdate) {
                // 更新时，查询标签集合labelKeyList
                String labelKeyStr2 = this.getView().getPageCache().get("dataset_dimension_att_config_label_key_update");

                // 如果缓存key不为空
                if (StringUtils.isNotEmpty(labelKeyStr2)) {
                    // 标签集合
                    JSONObject jsonObj = JSONObject.parseObject(labelKeyStr2);
                    // Only the keys, which are the field codes, are passed on; the display names
                    // stay in the cache.
                    labelKeyList = new ArrayList<>(jsonObj.keySet());
                }
            } else {
                // 新增时，使用初始化初始化的labelKeyList
                String labelKeyStr = this.getView().getPageCache().get("dataset_dimension_att_config_init");

                if (StringUtils.isNotEmpty(labelKeyStr)) {
                    labelKeyList = JSONObject.parseArray(labelKeyStr, String.class);
                }
            }


            // 将已减选的标签集合列表展示到下一级页面
            formShowParameter2.setCustomParam("labelKeyList", labelKeyList);
            // The shown keys and the dataset id (as a Long) go to the opened form as custom
            // parameters.
            formShowParameter2.setCustomParam("dataSetId", Long.parseLong(dataSetId.toString()));

            // The action id must match the string checked in closedCallBack, spelling included, or
            // the reply is ignored.
            formShowParameter2.setCloseCallBack(new CloseCallBack(this, "dataste_dimension_close_select_callBack"));
            this.getView().showForm(formShowParameter2);
        }
    }


    /**
     用户点击单选文件界面中的确定按钮关闭单选界面后的回调方法

     @param closedCallBackEvent 回调事件对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        if ("dataste_dimension_close_select_callBack".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (null != returnData) {
                // When isSelect is false, nothing on the page changes, including the update flag.
                boolean isSelect = (Boolean) returnData.get("isSelect");

                if (!isSelect) {
                    return;
                }

                // Old labels must be removed before the cache entries below are overwritten,
                // because deleteLabels finds them through both caches.
                deleteLabels();

                // From now on bar_selectfile reads the current keys from the label_key_update
                // cache instead of the initial list.
                this.getView().getPageCache().put("dataset_dimension_att_config_update", "true");


                List<Object> selectData = (List<Object>) returnData.get("selectData");
                if (null != selectData && !selectData.isEmpty()) {
                    Map<String,String> selectDataMap = new HashMap<>(selectData.size());
                    List<String> selectFileList = new ArrayList<>(selectData.size());

                    for (Object obj:selectData){
                        // Each selected item is read as a map holding the node id (field code)
                        // under "id" and its display name under "text".
                        Map<String, Object> map = (Map<String,Object>)obj;

                        String id = (String)map.get("id");
                        String text = (String)map.get("text");

                        addLabel(id,text);
                        // Re-applies the panel style after each label is added.
                        setListModeStyle();

                        selectDataMap.put(id,text);
                        selectFileList.add(id);
                    }

                    // 缓存控件值-从初始化保存中选择
                    this.getView().getPageCache().put("dataset_dimension_att_Field_config",JSONObject.toJSONString(selectDataMap));
                    // Both entries hold the same code-to-name JSON object; the label_key_update
                    // copy is the one bar_selectfile and deleteLabels read back. A repeated id
                    // keeps its last text in the map but appears twice in selectFileList.
                    this.getView().getPageCache().put("dataset_dimension_att_config_label_key_update",JSONObject.toJSONString(selectDataMap));

                    // 保存单字段时，实体字段只能存string
                    String res = cleanListToStringWithLeadingAndTrailingComma(selectFileList.toString());
                    // Example: ids a.x and b.y make selectFileList.toString() give [a.x, b.y],
                    // which becomes ,a.x,b.y, — the wrapped form that setMetricFileLabel strips
                    // again on load.
                    this.getModel().setValue("effindicators", res);
                } else {
                    // An empty selection clears both caches, so the next bar_selectfile sends an
                    // empty key list, and it empties effindicators.
                    this.getView().getPageCache().put("dataset_dimension_att_Field_config","");
                    this.getView().getPageCache().put("dataset_dimension_att_config_label_key_update","");

                    this.getModel().setValue("effindicators", null);
                }
            }
        }
    }

    /**
     * 去除字符串两头[]和其中的双引号、空格，并在完整的一个字段名前后分别添加一个逗号
     *
     * @param rawListStr 原始的列表字符串（形如 "[\"点播业务数据.ssp\", \"点播业务数据.市区\", \"点播业务数据.外币币别\"]"）
     * @return 处理后的字符串
     */
    public static String cleanListToStringWithLeadingAndTrailingComma(String rawListStr) {
        // Null or empty input gives an empty string rather than a pair of commas. Otherwise one
        // leading [ and one trailing ] are removed, then every double quote and every whitespace
        // run, including any inside a field code. The rest is wrapped in commas, so [a.x, b y]
        // becomes ,a.x,by, and [] becomes ,,.
        if (rawListStr == null || rawListStr.isEmpty()) {
            return "";
        }

        // 去除两头的[]
        String cleanedStr = rawListStr.replaceAll("^\\[|\\]$", "");

        // 去除双引号和空格
        cleanedStr = cleanedStr.replaceAll("\"", "");
        cleanedStr = cleanedStr.replaceAll("\\s+", "");

        // 在前后各添加一个逗号
        return "," + cleanedStr + ",";
    }

    /**
     * Removes from flexpanelap6 every label key recorded in either cache: the JSON array written
     * by afterBindData and the keys of the code-to-name object written by closedCallBack. Both are
     * tried on every call, so a key listed in both is deleted twice.
     */
    private void deleteLabels() {

        Container containerap = this.getView().getControl("flexpanelap6");
        String labelKeyStr = this.getView().getPageCache().get("dataset_dimension_att_config_init");

        if (StringUtils.isNotEmpty(labelKeyStr)) {
            List<String> labelKeyList = JSONObject.parseArray(labelKeyStr, String.class);
            for (String labelKey : labelKeyList) {
                containerap.deleteControls(new String[]{labelKey});
            }
        }


        // 获取缓存控件值-从选择标签中选择
        String labelKeyStr2 = this.getView().getPageCache().get("dataset_dimension_att_config_label_key_update");

        // 如果缓存key不为空
        if (StringUtils.isNotEmpty(labelKeyStr2)) {
            // 标签集合
            JSONObject jsonObj = JSONObject.parseObject(labelKeyStr2);

            for (String labelKeyName : jsonObj.keySet()) {
                containerap.deleteControls(new String[]{labelKeyName});
            }
        }
    }


    /**
     * Builds two CSS rules (border colour and background, both from theme variables) and hands
     * them to FormPulginUtil.setCustomStyle for flexpanelap6; the text is identical on every call.
     */
    private void setListModeStyle() {
        StringBuilder sbStyle = new StringBuilder();
        sbStyle.append("${ border-color:  var(--theme-color-level4) !important; }\n");
        sbStyle.append("${ background:  var(--theme-color-level1) !important; }\n");

        FormPulginUtil.setCustomStyle(this.getView(), "flexpanelap6", sbStyle.toString());
    }


    /**
     * 绑定数据后事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object dataSetId = formShowParameter.getCustomParams().get("dataSetId");
        // Without dataSetId a tip is shown and nothing is loaded, cached or bound, so the combos
        // stay empty and the cache keys read later are never set.
        if (dataSetId == null) {
            this.getView().showTipNotification("未获取到数据集ID,无法初始化同步记录");
            return;
        }

        String dataSetID = dataSetId.toString();
        // 缓存数据 - 数据集ID
        this.getView().getPageCache().put("dataset_dimension_att_config", dataSetID);

        // The id is parsed back to a long for the SQL parameter, so a non-numeric value throws
        // here.
        List<Map<String, Object>> mapList = queryDataSetMetricByDataSetId(Long.parseLong(dataSetID));

        List<String> labelKeys = new ArrayList<>(16);
        List<String> labelKeyNames = new ArrayList<>(16);
        if (!mapList.isEmpty()) {
            // Each stored row draws its labels and adds their keys to labelKeys; if a dataset has
            // several rows, all of them contribute.
            for (int i = 0; i < mapList.size(); i++) {
                // 为已配置的关联字段创建标签
                setMetricFileLabel(mapList.get(i), labelKeys, labelKeyNames, dataSetId);
            }
        }

        // 缓存数据- 指标字段关联的初始值
        this.getView().getPageCache().put("dataset_dimension_att_config_init", JSONObject.toJSONString(labelKeys));
        // 缓存数据- 是否已更新标记
        this.getView().getPageCache().put("dataset_dimension_att_config_update", "false");

        // Setting datasetid changes the model, so setDataChanged(false) follows to keep the
        // freshly bound form from counting as modified.
        this.getModel().setValue("datasetid", dataSetId);
        this.getModel().setDataChanged(false);


        // 指标组合框
        MulComboEdit ctlc = (MulComboEdit) this.getView().getControl("effindicators");
        // effindicators lists METRIC fields and undimension lists DIMENSION fields, each shown by
        // display name with the field code as value.
        ctlc.setComboItems(getComboItems("METRIC"));

        // 维度组合框
        MulComboEdit ctl = (MulComboEdit) this.getView().getControl("undimension");
        ctl.setComboItems(getComboItems("DIMENSION"));
    }

    /**
     * 新增或更新返回数据后折叠面板,创建标签展示参与同步的字段
     *
     * @param resultDy   执行器返回数据
     * @param labelKeys  控件key
     * @param labelKeyNames 控件名称
     */
    private void setMetricFileLabel(Map<String, Object> resultDy, List<String> labelKeys, List<String> labelKeyNames, Object dataSetID) {
        // Example: ,a.x,b.y, loses one comma at each end and splits into a.x and b.y. A code
        // becomes a label only if fieldmeta holds a METRIC field with that code; other codes are
        // dropped. Labels appear in fieldmeta order, not in stored order.
        String fields = (String) resultDy.get("feffindicators");

        if (StringUtils.isNotEmpty(fields)) {
            // 去掉字符串开头和结尾的逗号
            String cleanedStr = fields.replaceAll("^,|,$", "");
            String[] keys = cleanedStr.split(",");

            DynamicObject dataSet = BusinessDataServiceHelper.loadSingleFromCache(dataSetID, "gai_cbi_dataset");

            DynamicObjectCollection fieldMeta = dataSet.getDynamicObjectCollection("fieldmeta");
            if (fieldMeta.size() > 0) {
                for (DynamicObject dynamicObject : fieldMeta) {
                    for (String key : keys) {
                        // Every fieldmeta row is compared with every stored key. A key repeated in
                        // the stored string still shows one label, because addLabel replaces it,
                        // but is added to labelKeys more than once.
                        if ("METRIC".equals(dynamicObject.getString("indextype")) && dynamicObject.getString("fieldcode").equals(key)) {
                            addLabel(key, dynamicObject.getString("displayName"));
                            // 标签样式
                            setListModeStyle();

                            labelKeys.add(key);
                            labelKeyNames.add(dynamicObject.getString("displayName"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one rounded label with theme colours, margin, padding and a thin border into
     * flexpanelap6, keyed by the field code and captioned with the display name. Deleting the key
     * first means that adding the same code twice leaves a single label.
     */
    private void addLabel(String key, String value) {
        Container containerap = this.getView().getControl("flexpanelap6");
        // 先删除,后新增
        containerap.deleteControls(new String[]{key});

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
        // The label metadata is turned into a map-based control definition and added as a one-item
        // list.
        items.add(label.createControl());

        containerap.addControls(items);
    }

    /**
     * Converts the filtered field maps into combo items. With no matching field it returns
     * Collections.emptyList(), which cannot be modified.
     */
    private List<ComboItem> getComboItems(String string) {
        List<Map<String, String>> itemMapList = getComboItemsMap(string);
        List<ComboItem> items = Collections.emptyList();
        if (itemMapList.size() > 0) {
            items = itemMapList.stream().map(itemMap -> {
                return new ComboItem(new LocaleString(itemMap.get("name")), itemMap.get("value"));
            }).collect(Collectors.toList());
        }
        return items;
    }

    /**
     * Builds ValueMapItem entries from the same maps. Those maps carry only name and value, so the
     * imageKey lookup yields null.
     */
    private List<ValueMapItem> getComboValues(String string) {
        List<Map<String, String>> itemMapList = getComboItemsMap(string);
        List<ValueMapItem> values = Collections.emptyList();
        if (itemMapList.size() > 0) {
            values = itemMapList.stream().map(itemMap -> {
                return new ValueMapItem(itemMap.get("imageKey"), itemMap.get("value"), new LocaleString(itemMap.get("name")));
            }).collect(Collectors.toList());
        }
        return values;
    }

    /**
     * Returns one name/value map (display name, field code) for each fieldmeta row whose indextype
     * equals the argument, in fieldmeta order. Without a dataSetId parameter the list is empty.
     */
    private List<Map<String, String>> getComboItemsMap(String string) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        Object dataSetObj = formShowParameter.getCustomParam("dataSetId");
        List<Map<String, String>> itemMapList = new ArrayList<>(8);
        if (dataSetObj != null) {
            DynamicObject dataSet = BusinessDataServiceHelper.loadSingleFromCache(dataSetObj, "gai_cbi_dataset");
            DynamicObjectCollection fieldMeta = dataSet.getDynamicObjectCollection("fieldmeta");
            if (fieldMeta.size() > 0) {
                for (DynamicObject dynamicObject : fieldMeta) {
                    if (string.equals(dynamicObject.getString("indextype"))) {
                        Map<String, String> map = new HashMap<>(4);
                        map.put("name", dynamicObject.getString("displayname"));
                        map.put("value", dynamicObject.getString("fieldcode"));
                        itemMapList.add(map);
                    }
                }
            }
        }
        return itemMapList;
    }

}
