/*
 * Drives a dialog that edits the semantic settings of one indicator in a data model: its
 * definition, target, display format, risk-warning thresholds, data sources and related
 * dimensions. beforeBindData fills the form from the caller's custom parameters (indicatorInfo,
 * metricMapList, subEntryMapList, datamodelid, measureType) and reads data-source metadata through
 * business-data queries and SQL. propertyChanged keeps the paired threshold inputs, panel
 * visibility and the generated risk description in step while the user edits. Pressing btnok runs
 * the checks in beforeDoOperation first; only if none cancels does afterDoOperation pack the model
 * into maps, return them to the parent and close. The format and expression fields open modal
 * sub-forms whose results come back through closedCallBack.
 */
package kd.ai.chatbi.plugin.datamodel;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.ExpressionValidator;
import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.enums.DataModelSemanticInfoTabEnum;
import kd.ai.chatbi.common.enums.DataSourceNDimensionConfigEnum;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.jetbrains.annotations.Nullable;

/**
 * 语义信息配置编辑框
 *
 */
public class CbiDataModelSemanticInfoPlugin extends AbstractFormPlugin implements TabSelectListener {

    /**
     * Shared logger, written to when a display-name lookup fails and when validateRiskValues
     * cannot parse a threshold.
     */
    private static final Log log = LogFactory.getLog(CbiDataModelSemanticInfoPlugin.class);
    // 固定阈值-升高更优算法
    private static final String FIXED_HIGHER_BETTER_TEMPLATE = "「%s」在(-∞,%s]时为高风险，在(%s,%s]时为中风险，在(%s,%s]时为低风险，在(%s,+∞)时为无风险。";
    // 固定阈值-降低更优算法
    private static final String FIXED_LOWER_BETTER_TEMPLATE = "「%s」在(-∞,%s]时为无风险，在(%s,%s]时为低风险，在(%s,%s]时为中风险，在(%s,+∞)时为高风险。";
    // 对比指标-升高更优算法
    private static final String COMPARE_HIGHER_BETTER_TEMPLATE = "「%s」在[0,%s]倍的「%s」时为高风险，在(%s,%s]倍的「%s」时为中风险，在(%s,%s]倍的「%s」时为低风险，在(%s,+∞)倍的「%s」时为无风险。";
    // 对比指标-降低更优算法
    private static final String COMPARE_LOWER_BETTER_TEMPLATE = "「%s」在[0,%s]倍的「%s」时为无风险，在(%s,%s]倍的「%s」时为低风险，在(%s,%s]倍的「%s」时为中风险，在(%s,+∞)倍的「%s」时为高风险。";
    // 指标类型
    private static final String DIMENSION = "DIMENSION";
    //日期聚合配置模型标识
    private static final String AGGREGATION_DATE_CONF = "cbi_aggregation_date_conf";
    /**
     * Property names read from each field-metadata row of a data source in getDimensions: the
     * collection holding the rows, and the column that marks a row's role, which is compared with
     * DIMENSION.
     */
    private static final String FIELD_META = "fieldmeta";
    private static final String INDEX_TYPE = "indextype";
    /**
     * The ACCESS_VALUE_* names serve twice in getDimensions: as the column read from a metadata
     * row and as the key under which that value goes into the result map. Callers then read
     * displayname and fieldtype back by the same keys.
     */
    protected static final String ACCESS_VALUE_KEY = "displayname";
    protected static final String ACCESS_VALUE_VAL = "fieldcode";
    protected static final String ACCESS_VALUE_FIELD_NAME = "fieldname";
    protected static final String ACCESS_VALUE_FIELD_TYPE = "fieldtype";
    protected static final String ACCESS_VALUE_ID = "id";
    protected static final String ACCESS_VALUE_TABLE_NAME = "name";
    protected static final String ACCESS_VALUE_LIST = "accessValueList";

    /**
     * Accepts an optional leading minus and then either digits with an optional point and optional
     * fraction, or a point followed by digits. So "-3", "2." and ".5" match, while "+1", "1e3" and
     * "1,000" do not.
     */
    private static final Pattern VALID_NUMBER = Pattern.compile("^-?(?:\\d+\\.?\\d*|\\.\\d+)$");

    /**
     * Sends clicks on the format field, the OK button and the expression field to click. The tab
     * listener goes to tabSelected, which does nothing.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // 注册监听
        addClickListeners(new String[]{"displayformat", "btnok", "expressionshow"});
        Tab tab = getControl("tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * Loads the comparison-indicator dropdown from the metricMapList custom parameter before any
     * data is bound. Each entry shows its displayname and stores its indicatorkey.
     */
    @Override
    public void initialize() {
        //对比指标
        ComboEdit comboEdit = getControl("comparetarget");
        comboEdit.setComboItems(getComboItems());
    }

    /**
     * Binding order matters here. showIndicatorInfoTab writes expression into the model before
     * showCalculateTab reads it. For calculated measures, showCalculateTab may also replace the
     * related-dimension rows that indicatorsSourceAndRelatedDimensionsTab has just written.
     */
    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        //设置指标名称
        this.getModel().setValue("indicator_name", customParams.get("indicator_name"));

        //指标口径和指标来源
        showIndicatorInfoTab(customParams);
        // 风险预警页签
        showRiskWarnTab(customParams);
        //指标来源
        indicatorsSourceAndRelatedDimensionsTab(customParams);
        //派生指标显示指标计算方式
        String measureType = (String) customParams.get("measureType");
        // For a calculated (derived) measure the expression field replaces the source grid and the
        // name becomes editable. For any other or missing measureType, the name is locked and the
        // sources are shown.
        if ("calculate".equals(measureType)){
            this.getView().setVisible(true, new String[]{"expressionshow"});
            this.getView().setVisible(false, new String[]{"indicatorssource"});
            this.getView().setEnable(true, new String[]{"indicator_name"});
            showCalculateTab(customParams);
        }else {
            this.getView().setVisible(false, new String[]{"expressionshow"});
            this.getView().setVisible(true, new String[]{"indicatorssource"});
            this.getView().setEnable(false, new String[]{"indicator_name"});
        }
        //默认打开【指标信息】页签
        Tab tab = getView().getControl("tabap");
        tab.activeTab(DataModelSemanticInfoTabEnum.INDICATOR_INFO.getTabKey());
    }

    /**
     * The parameters are not used. Related dimensions are derived only from the expression already
     * in the model.
     */
    private void showCalculateTab(Map<String, Object> customParams) {
        //派生指标影响维度
        showCalculateRelateDim();
    }

    /**
     * Switching tabs needs no handling; the method only meets the TabSelectListener interface.
     */
    @Override
    public void tabSelected(final TabSelectEvent tabSelectEvent) {

    }


    /**
     * Reads every risk-related value after the change has landed, then runs the first branch
     * matching the changed key, and each such branch returns. The three thresholds each have two
     * input fields, suffixed 1 and 2, plus one aggregate field without a suffix. Only the
     * aggregate is validated on OK, returned to the parent and used in the description.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        String warningmethod = (String) getModel().getValue("warningmethod");//风险预警方式 固定阈值、对比指标
        String evaluationmethod = (String) getModel().getValue("evaluationmethod");//指标评价方式 升高更优 降低更优
        String indicatorname = (String) getModel().getValue("indicator_name");//指标名称
        String comparetarget = (String) getModel().getValue("comparetarget");//对比指标
        String highRiskValue = (String) getModel().getValue("highriskvalue");//高风险
        String midRiskValue = (String) getModel().getValue("midriskvalue");//中风险
        String lowRiskValue = (String) getModel().getValue("lowriskvalue");//低风险

        // A blank or null input passes checkRiskValue, so clearing an input copies the blank into
        // the aggregate. A non-numeric input clears both inputs but leaves the old aggregate value
        // unchanged.
        if ("highriskvalue1".equals(keyName) || "highriskvalue2".equals(keyName)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (checkRiskValue(newValue)) {
                getModel().setValue("highriskvalue1", "");
                getModel().setValue("highriskvalue2", "");
                this.getView().showErrorNotification("风险值仅支持输入数值。");
                return;
            }
            // Only the aggregate key feeds the description branch further down, so an edit reaches
            // the description by way of this write.
            getModel().setValue("highriskvalue", newValue);
            return;
        }

        if ("midriskvalue1".equals(keyName) || "midriskvalue2".equals(keyName)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (checkRiskValue(newValue)) {
                getModel().setValue("midriskvalue1", "");
                getModel().setValue("midriskvalue2", "");
                this.getView().showErrorNotification("风险值仅支持输入数值。");
                return;
            }
            getModel().setValue("midriskvalue", newValue);
            return;
        }

        if ("lowriskvalue1".equals(keyName) || "lowriskvalue2".equals(keyName)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (checkRiskValue(newValue)) {
                getModel().setValue("lowriskvalue1", "");
                getModel().setValue("lowriskvalue2", "");
                this.getView().showErrorNotification("风险值仅支持输入数值。");
                return;
            }
            getModel().setValue("lowriskvalue", newValue);
            return;
        }

        // The description is rebuilt from the values read at the top, so it reflects the
        // thresholds and comparison target that are now in the model.
        if ("highriskvalue".equals(keyName) || "midriskvalue".equals(keyName) || "lowriskvalue".equals(keyName)) {
            buildRiskDescription(warningmethod, evaluationmethod, indicatorname, comparetarget, highRiskValue, midRiskValue, lowRiskValue);
        }
        if ("comparetarget".equals(keyName)) {
            buildRiskDescription(warningmethod, evaluationmethod, indicatorname, comparetarget, highRiskValue, midRiskValue, lowRiskValue);
        }
        // Switching the evaluation direction reverses the required order of the thresholds, so all
        // nine threshold fields are cleared. "1" (higher is better) shows one pair of panels. Any
        // other value, including empty, shows the other pair.
        if ("evaluationmethod".equals(keyName)) {
            //预警值置空
            List<String> keys = Arrays.asList("highriskvalue", "highriskvalue1", "highriskvalue2", "midriskvalue", "midriskvalue1", "midriskvalue2", "lowriskvalue", "lowriskvalue1", "lowriskvalue2");
            resetValue(keys);

            if ("1".equals(evaluationmethod)) {//1-升高更优 2-降低更优
                this.getView().setVisible(true, new String[]{"flexpanelap12", "flexpanelap13"});
                this.getView().setVisible(false, new String[]{"flexpanelap30", "flexpanelap14"});
            } else {
                this.getView().setVisible(true, new String[]{"flexpanelap30", "flexpanelap14"});
                this.getView().setVisible(false, new String[]{"flexpanelap12", "flexpanelap13"});
            }
            return;
        }

        // Only the exact value FIXED takes the fixed-threshold layout. COMPARE and the empty value
        // set when warnings are switched off both take the comparison layout. FIXED also empties
        // comparetarget, since the fixed templates do not use it.
        if ("warningmethod".equals(keyName)) {
            if ("FIXED".equals(warningmethod)) {//FIXED-固定阈值  COMPARE-对比指标
                this.getView().setVisible(true, new String[]{"labelap2", "labelap4"});
                this.getView().setVisible(false, new String[]{"comparetarget", "labelap13", "labelap11"});
                getModel().setValue("comparetarget", "");//把对比指标的值置空。
                buildRiskDescription(warningmethod, evaluationmethod, indicatorname, comparetarget, highRiskValue, midRiskValue, lowRiskValue);
            } else {
                this.getView().setVisible(true, new String[]{"comparetarget", "labelap13", "labelap11"});
                this.getView().setVisible(false, new String[]{"labelap2", "labelap4"});
                getModel().setValue("configdesc", "对比指标参数缺失，无法生成风险描述");
            }
            return;
        }

        // Turning warnings on enables the settings panel and defaults the method to COMPARE.
        // Turning them off clears the method, the comparison target and every threshold, so no
        // stale values are returned to the parent.
        if ("activateriskwarn".equals(keyName)) {
            Boolean activateriskwarn = (Boolean) this.getModel().getValue("activateriskwarn");//是否启用风险预警
            if (Boolean.TRUE.equals(activateriskwarn)) {
                getView().setEnable(true, new String[]{"flexpanelap7"});
                this.getView().setVisible(true, new String[]{"flexpanelap11"});
                // 默认为对比指标
                getModel().setValue("warningmethod", "COMPARE");
            } else {
                getView().setEnable(false, new String[]{"flexpanelap7"});
                this.getView().setVisible(false, new String[]{"flexpanelap11"});
                getModel().setValue("warningmethod", "");
                getModel().setValue("comparetarget", "");
                //预警值置空
                List<String> keys = Arrays.asList("highriskvalue", "highriskvalue1", "highriskvalue2", "midriskvalue", "midriskvalue1", "midriskvalue2", "lowriskvalue", "lowriskvalue1", "lowriskvalue2");
                resetValue(keys);
            }
            return;
        }

        // The evaluation direction chosen on the indicator tab is mirrored into the risk tab's own
        // field. The thresholds are then cleared for the same ordering reason as above.
        if ("evaluation_method".equals(keyName)) {
            getModel().setValue("evaluationmethod", getModel().getValue("evaluation_method"));
            //预警值置空
            List<String> keys = Arrays.asList("highriskvalue", "highriskvalue1", "highriskvalue2", "midriskvalue", "midriskvalue1", "midriskvalue2", "lowriskvalue", "lowriskvalue1", "lowriskvalue2");
            resetValue(keys);
            return;
        }

        // Integer.parseInt rejects blank, decimal and out-of-range input (for example "1.5" or ""
        // or "99999999999"), and also null, which it throws on. Any failure clears the field and
        // shows an error.
        if ("priority".equals(keyName)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            try {
                Integer.parseInt(newValue);
            } catch (Exception e1) {
                getModel().setValue("priority", "");
                this.getView().showErrorNotification("优先级只能输入整数。");
            }
            return;
        }

        // Reach rule "0" has no target value, so the target field is disabled and emptied. Any
        // other rule re-enables it.
        if ("reach_rule".equals(keyName)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if ("0".equals(newValue)) {
                getView().setEnable(false, new String[]{"reach_name"});
                getModel().setValue("reach_name", "");
            } else {
                getView().setEnable(true, new String[]{"reach_name"});
            }
            return;
        }

    }

    /**
     * 重置设置为空
     *
     * @param keys
     */
    private void resetValue(List<String> keys) {
        // Writes an empty string, not null, into each listed field.
        for (String key : keys) {
            getModel().setValue(key, "");
        }
    }

    /**
     * 获取指标列表数据
     *
     * @return
     */
    private List<ComboItem> getComboItems() {
        // Without metricMapList the dropdown is empty. Every entry must carry both displayname and
        // indicatorkey, because each is turned into a string without a null check.
        List<Map<String, Object>> data = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("metricMapList");
        if (data == null || data.isEmpty()) {
            return Collections.emptyList();
        }
        return data.stream().map(item -> new ComboItem(new LocaleString(item.get("displayname").toString()), new LocaleString(item.get("indicatorkey").toString()).getLocaleValue())).collect(Collectors.toList());
    }

    /**
     * Runs only for btnok. The checks run in a fixed order and the first failure shows one message
     * and cancels, so afterDoOperation never sees invalid data. The only side effect is defaulting
     * indicator_type to NUM when it is empty.
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        if ("btnok".equals(opKey)) {
            //校验指标名称
            String indicatorName = (String) this.getModel().getValue("indicator_name");
            if (StringUtils.isEmpty(indicatorName)) {
                getView().showTipNotification("请输入指标名称。");
                args.setCancel(true);
                return;
            }

            //指标口径说明最多80个字符
            String definition = (String) this.getModel().getValue("definition");
            // Lengths count Java chars. An 81-character definition is rejected, an 80-character
            // one passes.
            if (StringUtils.isNotEmpty(definition) && definition.length() > 80) {
                getView().showTipNotification("【指标信息】指标口径说明不能超过80个字符。");
                args.setCancel(true);
                return;
            }

            //目标值255
            String reachName = (String) this.getModel().getValue("reach_name");
            if (StringUtils.isNotEmpty(reachName) && reachName.length() > 255) {
                getView().showTipNotification("【指标信息】目标值不能超过255个字符。");
                args.setCancel(true);
                return;
            }

            //指标评价方式
            String evaluationMethod = (String) this.getModel().getValue("evaluation_method");
            if (StringUtils.isEmpty(evaluationMethod)) {
                getView().showTipNotification("【指标信息】请选择指标评价方式。");
                args.setCancel(true);
                return;
            }
            //目标达成方式
            String reachRule = (String) this.getModel().getValue("reach_rule");
            if (StringUtils.isEmpty(reachRule)) {
                getView().showTipNotification("【指标信息】请选择目标达成方式。");
                args.setCancel(true);
                return;
            }
            // Rules "1" and "2" need a target value. Rule "0" was already forced blank by
            // propertyChanged.
            if("1".equals(reachRule) || "2".equals(reachRule)){
                String reachName2 = (String) this.getModel().getValue("reach_name");
                if (StringUtils.isEmpty(reachName2)) {
                    getView().showTipNotification("【指标信息】该类型的指标达成方式，目标值不可为空。");
                    args.setCancel(true);
                    return;
                }
            }
            //显示格式
            String displayformat = (String) this.getModel().getValue("displayformat");
            if (StringUtils.isEmpty(displayformat)) {
                getView().showTipNotification("【指标信息】请输入显示格式。");
                args.setCancel(true);
                return;
            }
            //默认聚合方式
            String aggregationmethod = (String) this.getModel().getValue("aggregationmethod");
            if (StringUtils.isEmpty(aggregationmethod)) {
                getView().showTipNotification("【指标信息】请选择默认聚合方式。");
                args.setCancel(true);
                return;
            }
            //校验文本类型时的聚合方式
            String indextype = (String) this.getModel().getValue("indextype");
            // Summing text values makes no sense, so TEXT data with the sum aggregation is
            // refused. Every other combination passes.
            if ("TEXT".equals(indextype) && "sum".equals(aggregationmethod)) {
                getView().showTipNotification("【指标数据类型】为文本类型时，【默认聚合方式】不允许为求和。");
                args.setCancel(true);
                return;
            }

            //指标数据类型，目前默认为数字
            String indicator_type = (String) this.getModel().getValue("indicator_type");
            if (StringUtils.isEmpty(indicator_type)) {
                getModel().setValue("indicator_type", "NUM");
            }

            //启用预警配置
            Boolean activateriskwarn = (Boolean) this.getModel().getValue("activateriskwarn");
            //预警方式
            String warningmethod = (String) this.getModel().getValue("warningmethod");
            // Threshold checks apply only while warnings are enabled. When they are off, the blank
            // values set by propertyChanged are allowed through.
            if (Boolean.TRUE.equals(activateriskwarn)) {
                //预警方式
                if (StringUtils.isEmpty(warningmethod)) {
                    getView().showTipNotification("【预警配置】请选择预警方式。");
                    args.setCancel(true);
                    return;
                }
                // 低中高风险值
                String lowriskvalue = (String) this.getModel().getValue("lowriskvalue");
                String midriskvalue = (String) this.getModel().getValue("midriskvalue");
                String highriskvalue = (String) this.getModel().getValue("highriskvalue");
                // All three aggregate thresholds must be present and numeric before their order is
                // checked. checkRiskValue returns true for a bad value, which is why true cancels
                // here.
                if (StringUtils.isEmpty(lowriskvalue) || StringUtils.isEmpty(midriskvalue) || StringUtils.isEmpty(highriskvalue)) {
                    getView().showTipNotification("【预警配置】请输入风险值。");
                    args.setCancel(true);
                    return;
                }
                if (checkRiskValue(lowriskvalue)) {
                    getView().showErrorNotification("风险值仅支持输入数值，请检查低风险值。");
                    args.setCancel(true);
                    return;
                }
                if (checkRiskValue(midriskvalue)) {
                    getView().showErrorNotification("风险值仅支持输入数值，请检查中风险值。");
                    args.setCancel(true);
                    return;
                }
                if (checkRiskValue(highriskvalue)) {
                    getView().showErrorNotification("风险值仅支持输入数值，请检查高风险值。");
                    args.setCancel(true);
                    return;
                }
                String comparetarget = (String) this.getModel().getValue("comparetarget");
                if ("COMPARE".equals(warningmethod) && StringUtils.isEmpty(comparetarget)) {
                    getView().showTipNotification("【预警配置】请选择对比指标。");
                    args.setCancel(true);
                    return;
                }
                //校验风险值
                String evaluationmethod = (String) this.getModel().getValue("evaluationmethod");
                // The result has three forms: "true" when the order holds, a rule sentence when it
                // does not, and "false" when parsing failed. A rule sentence is shown after the
                // section prefix, while "false" or empty gets the generic message.
                String validateResp = validateRiskValues(highriskvalue, midriskvalue, lowriskvalue, warningmethod, evaluationmethod);
                if (StringUtils.isEmpty(validateResp) || "false".equals(validateResp)) {
                    getView().showTipNotification("【预警配置】风险值输入不符合规则，请检查后重试。");
                    args.setCancel(true);
                    return;
                } else if (!"true".equals(validateResp)) {
                    getView().showTipNotification("【预警配置】" + validateResp);
                    args.setCancel(true);
                    return;
                }
            }

            //【指标来源】数据源中指标的优先级不能为空
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("subentryentity");
            // A source row counts as missing its priority when the priority reads as an empty
            // string. One such row blocks saving.
            if (entryEntity != null && entryEntity.size() > 0) {
                List<DynamicObject> indexfieldList = entryEntity.stream().filter(item -> StringUtils.isEmpty(item.getString("priority"))).collect(Collectors.toList());
                if (!indexfieldList.isEmpty()) {
                    getView().showTipNotification("【指标来源】请为所有度量字段输入优先级。");
                    args.setCancel(true);
                    return;
                }
            }

            //计算指标表达式校验
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Map<String, Object> customParams = showParameter.getCustomParams();
            // Only calculated measures need an expression. Both the stored and the displayed form
            // must be non-blank and pass ExpressionValidator.
            if (customParams != null&&"calculate".equals(customParams.get("measureType"))) {
                String expression = (String) this.getModel().getValue("expression");
                String expressionShow = (String) this.getModel().getValue("expressionshow");
                if (StringUtils.isBlank(expression) || StringUtils.isBlank(expressionShow)) {
                    getView().showTipNotification("计算指标表达式不能为空。");
                    args.setCancel(true);
                    return;
                }
                if (!checkExpression(expressionShow,expression)){
                    getView().showTipNotification("计算指标表达式不合法。");
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    //校验合法性
    private boolean checkExpression(String expressionShow,String expression) {
        // Validates the stored expression and its display form separately, so either one failing
        // rejects the pair.
        if (StringUtils.isBlank(expressionShow) || StringUtils.isBlank(expression)) {
            return false;
        }
        return ExpressionValidator.isValidExpression(expression) && ExpressionValidator.isValidExpression(expressionShow);
    }

    /**
     * Reached only after beforeDoOperation let btnok through. Each source row becomes a map with
     * its field code, source id and integer priority. The same list goes back both inside the
     * indicator map and under its own key, and the parent reads both under the semanticInfo_ keys
     * before this dialog closes.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        if ("btnok".equals(opKey)) {//确定
            List<Map<String, Object>> subEntryMapList = new ArrayList<>(16);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("subentryentity");
            for (DynamicObject subentryentity : entryEntity) {
                Map<String, Object> map = new HashMap(4);
                map.put("metricfieldcode", subentryentity.getString("metricfieldcode"));
                map.put("datasourceid", subentryentity.getString("datasourceid"));
                map.put("priority", subentryentity.getInt("priority"));
                subEntryMapList.add(map);
            }

            Map<String, Object> indicatorMap = new HashMap(16);
            indicatorMap.put("indicator_name", this.getModel().getValue("indicator_name"));
            indicatorMap.put("evaluation_method", this.getModel().getValue("evaluation_method"));
            indicatorMap.put("reach_rule", this.getModel().getValue("reach_rule"));
            indicatorMap.put("reach_name", this.getModel().getValue("reach_name"));
            indicatorMap.put("aggregationmethod", this.getModel().getValue("aggregationmethod"));
            indicatorMap.put("indicator_type", this.getModel().getValue("indicator_type"));
            indicatorMap.put("indextype", this.getModel().getValue("indextype"));
            indicatorMap.put("displayformat", this.getModel().getValue("displayformat"));
            indicatorMap.put("displayformatstr", this.getModel().getValue("displayformatstr"));
            indicatorMap.put("definition", this.getModel().getValue("definition"));
            indicatorMap.put("highriskvalue", this.getModel().getValue("highriskvalue"));
            indicatorMap.put("midriskvalue", this.getModel().getValue("midriskvalue"));
            indicatorMap.put("lowriskvalue", this.getModel().getValue("lowriskvalue"));
            indicatorMap.put("activateriskwarn", this.getModel().getValue("activateriskwarn"));
            indicatorMap.put("warningmethod", this.getModel().getValue("warningmethod"));
            indicatorMap.put("comparetarget", this.getModel().getValue("comparetarget"));
            indicatorMap.put("subentryentity", subEntryMapList);
            indicatorMap.put("expressionshow", this.getModel().getValue("expressionshow"));
            indicatorMap.put("expression", this.getModel().getValue("expression"));

            Map<String, Object> returnDataMap = new HashMap<>(16);
            returnDataMap.put("semanticInfo_indicatorMap", indicatorMap);
            returnDataMap.put("semanticInfo_subEntryMapList", subEntryMapList);
            this.getView().returnDataToParent(returnDataMap);
            this.getView().close();
        }

    }

    /**
     * The format button opens the format form with the values from the original indicatorInfo
     * parameter, not from the current model, and always passes NUM as the field type. The
     * expression button adds an editable flag, false in VIEW status, to the caller's
     * calculateMeasure map and passes that same map to the calculation form.
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("displayformat".equals(key)) {
            JSONObject indicatorInfo = (JSONObject) this.getView().getFormShowParameter().getCustomParam("indicatorInfo");
            String displayFormat = (String) indicatorInfo.get("displayformat");
            String displayFormatStr = (String) indicatorInfo.get("displayformatstr");
            String indexType = (String) indicatorInfo.get("index_type");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("gai_cbi_data_format");// 设置要显示的动态表单的id
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption("显示格式");
            showParameter.setCustomParam("fieldtype", "NUM");//默认为数字
            showParameter.setCustomParam("displayformat", displayFormat);
            showParameter.setCustomParam("index_type", indexType);
            showParameter.setCustomParam("displayformatstr", displayFormatStr);
            showParameter.setCloseCallBack(new CloseCallBack(this, "displayformater_callback"));
            this.getView().showForm(showParameter);

        } else if ("expressionshow".equals(key)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            OperationStatus status = formShowParameter.getStatus();

            //计算指标语义信息传递参数格式
            Map<String, Object> calculateMeasure = (Map) customParams.get("calculateMeasure");
            calculateMeasure.put("editable", status != OperationStatus.VIEW);

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cbi_calculate_measure");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption("指标计算方式");
            showParameter.getCustomParams().put("calculateMeasure", calculateMeasure);
            showParameter.setCloseCallBack(new CloseCallBack(this, "calculatemeasure_callback"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * A sub-form closed without data returns null and changes nothing. The format form's
     * "displayformat" value fills displayformatstr, and its "data" value fills displayformat. A
     * new expression recomputes related dimensions except in VIEW status.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if ("displayformater_callback".equals(actionId)) {
            getModel().setValue("displayformatstr", returnData.get("displayformat"));
            getModel().setValue("displayformat", returnData.get("data"));
        } else if ("calculatemeasure_callback".equals(actionId)) {
            getModel().setValue("expression", returnData.get("expression"));
            getModel().setValue("expressionshow", returnData.get("expressionshow"));
            //派生指标影响维度
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            OperationStatus status = formShowParameter.getStatus();
            if (status != OperationStatus.VIEW) {
                showCalculateRelateDim();
            }
        }
    }

    /**
     * 指标来源和关联维度页签
     *
     * @param customParams
     */
    private void indicatorsSourceAndRelatedDimensionsTab(Map<String, Object> customParams) {
        // Fills the source grid and the related-dimension grid from subEntryMapList and the
        // dimension fields of each source. With no source entries both grids are left as they are.
        // The caller's list is sorted in place by priority, so every priority must be present and
        // comparable with the others.
        Long datamodelId = (Long) customParams.get("datamodelid");
        List<Map<String, Object>> subEntryMapList = (List<Map<String, Object>>) customParams.get("subEntryMapList");
        if (subEntryMapList == null || subEntryMapList.isEmpty()) {
            return;
        }
        //根据优先级排序
        subEntryMapList.sort(Comparator.comparing(o1 -> (Comparable) o1.get("priority")));
        // Clears any existing source rows first, so rebinding does not duplicate them.
        getModel().deleteEntryData("subentryentity");
        // 相关维度唯一 避免重复添加维度
        Map<String, List<String>> relatedDimensionList = new HashMap<>(16);
        //获取聚合日期配置中的聚合字段
        Map<Long, String> aggDataSourceFieldMap = getAggDataSourceField(datamodelId);
        for (Map<String, Object> metricMapItem : subEntryMapList) {
            // The source id arrives as a string and must parse as a long, or binding stops with an
            // exception.
            long dataSourceId = Long.parseLong((String) metricMapItem.get("datasourceid"));
            List<Map<String, Object>> allIndicators = getAllIndicators(datamodelId, dataSourceId);
            String dataSourceName = getDataSourceDataName(dataSourceId);

            // 记录当前数据源下存在的维度
            List<String> dimensionList = new ArrayList<>(16);
            if (allIndicators != null && !allIndicators.isEmpty()) {
                for (Map<String, Object> indicator : allIndicators) {
                    String displayname = (String) indicator.get("displayname");
                    String fieldtype = (String) indicator.get("fieldtype");
                    String code = (String) indicator.get("code");
                    //如果这个字段是聚合字段，则改为聚合日期
                    if(aggDataSourceFieldMap.containsKey(dataSourceId)) {
                        String aggField = aggDataSourceFieldMap.get(dataSourceId);
                        if(code.equals(aggField)) {
                            displayname = "聚合日期";
                        }
                    }

                    /*******************************相关维度*********************************************/
                    if (relatedDimensionList.containsKey(displayname)) {
                        List<String> existingFieldtypes = relatedDimensionList.get(displayname);
                        // 只有当fieldtype不存在时才添加
                        if (!existingFieldtypes.contains(fieldtype)) {
                            existingFieldtypes.add(fieldtype);
                        }
                    } else {
                        // 如果displayname不存在，创建新的列表并添加fieldtype
                        List<String> dimensions = new ArrayList<>(16);
                        dimensions.add(fieldtype);
                        relatedDimensionList.put(displayname, dimensions);
                    }
                    dimensionList.add(displayname);

                }
            }
            /***********************************指标来源**************************************************/

            // 将数据源下的维度拉成字符串 中间用','分隔
            String dimensionName = dimensionList.toString().replaceAll("^\\[|\\]$", "");

            //====指标来源
            int rowIndex = getModel().createNewEntryRow("subentryentity");
            // The measure's display name comes from the source metadata by field code. If there is
            // no match the name is null.
            String displayName = getDisplayName(dataSourceId, (String) metricMapItem.get("metricfieldcode"));
            getModel().setValue("measurename", displayName, rowIndex);
            getModel().setValue("datasourceid", dataSourceId, rowIndex);
            getModel().setValue("datasourcename", dataSourceName, rowIndex);
            getModel().setValue("metricfieldcode", (String) metricMapItem.get("metricfieldcode"), rowIndex);
            getModel().setValue("sourcedimension", dimensionName, rowIndex);
            getModel().setValue("priority", metricMapItem.get("priority"), rowIndex);
            getModel().setValue("datasourceid", dataSourceId, rowIndex);
        }
        /************************************* 相关维度 = 指标来源下的相关维度 *******************************************/
        // 展示相关维度
        for (Map.Entry<String, List<String>> entry : relatedDimensionList.entrySet()) {
            String displayname = entry.getKey();
            List<String> fieldtypes = entry.getValue();
            String fieldtype = String.join(",", fieldtypes);
            fieldtype = fieldtype.replace("TEXT", "文本").replace("NUM", "数值").replace("DATE", "日期").replace("BASE_DATA","基础资料");
            int rowIndex = getModel().createNewEntryRow("relateddimensionsentry");
            getModel().setValue("dimension", displayname, rowIndex);
            getModel().setValue("dimensiontype", fieldtype, rowIndex);
        }

    }

    /**
     * Same lookup as getDisplayName, but any exception is logged and "Unknown" is returned in
     * place of the name.
     */
    private String getDisplayNameSafely(Long dataSourceId, String fieldcode) {
        try {
            return getDisplayName(dataSourceId, fieldcode);
        } catch (Exception e) {
            log.error("Failed to get display name for dataSourceId: {}, fieldcode: {}", dataSourceId, fieldcode, e);
            return "Unknown";
        }
    }

    /**
     * Copies the eight indicator-info fields from indicatorInfo into the model. Unlike
     * showIndicatorInfoTab, it sets neither the data type nor the expression, and it does not lock
     * any fields.
     */
    private void relatedDimensionsTab(Map<String, Object> customParams) {
        JSONObject indicatorInfo = (JSONObject) customParams.get("indicatorInfo");
        getModel().setValue("evaluation_method", indicatorInfo.get("evaluation_method"));
        getModel().setValue("reach_rule", indicatorInfo.get("reach_rule"));
        getModel().setValue("reach_name", indicatorInfo.get("reach_name"));
        getModel().setValue("aggregationmethod", indicatorInfo.get("aggregationmethod"));
        getModel().setValue("indicator_type", indicatorInfo.get("indicator_type"));
        getModel().setValue("displayformat", indicatorInfo.get("displayformat"));
        getModel().setValue("displayformatstr", indicatorInfo.get("displayformatstr"));
        getModel().setValue("definition", indicatorInfo.get("definition"));
    }

    /**
     * 指标口径和指标来源页签
     *
     * @param customParams
     */
    private void showIndicatorInfoTab(Map<String, Object> customParams) {
        // indicatorInfo must be present. The stored expression is read from calculateexpression
        // and its display text from indicator_computer, so the two may differ.
        JSONObject indicatorInfo = (JSONObject) customParams.get("indicatorInfo");

        getModel().setValue("evaluation_method", indicatorInfo.get("evaluation_method"));//指标评价方式
        getModel().setValue("reach_rule", indicatorInfo.get("reach_rule"));//目标达成方式
        getModel().setValue("reach_name", indicatorInfo.get("reach_name"));//目标值
        getModel().setValue("aggregationmethod", indicatorInfo.get("aggregationmethod"));//默认聚合方式
        getModel().setValue("indicator_type", indicatorInfo.get("indicator_type"));//指标类型
        getModel().setValue("indextype", indicatorInfo.get("indextype"));//指标数据类型
        //显示格式
        getModel().setValue("displayformat", indicatorInfo.get("displayformat"));
        getModel().setValue("displayformatstr", indicatorInfo.get("displayformatstr"));
        getModel().setValue("definition", indicatorInfo.get("definition"));//指标口径

        //计算指标表达式
        getModel().setValue("expressionshow", indicatorInfo.get("indicator_computer"));
        getModel().setValue("expression", indicatorInfo.get("calculateexpression"));

        OperationStatus status = getView().getFormShowParameter().getStatus();
        //浏览态不锁定字段类型
        if(OperationStatus.VIEW != status){
            boolean allowEdit = ((Boolean) customParams.get("indextype_allowEdit"));
            //根据参数控制指标数据类型是否可编辑
            this.getView().setEnable(allowEdit, new String[]{"indextype"});
        }

        // Applies the same reach-rule "0" lock as propertyChanged, because the initial value is
        // set here and does not pass through that branch.
        if ("0".equals(indicatorInfo.get("reach_rule"))) {
            getView().setEnable(false, new String[]{"reach_name"});
            getModel().setValue("reach_name", "");
        } else {
            getView().setEnable(true, new String[]{"reach_name"});
        }
    }

    /**
     * 风险预警页签
     *
     * @param customParams
     */
    private void showRiskWarnTab(Map<String, Object> customParams) {
        // Each threshold is written into its aggregate field and into both input fields, so
        // whichever layout is visible already shows the saved value.
        JSONObject indicatorInfo = (JSONObject) customParams.get("indicatorInfo");
        String warningmethod = indicatorInfo.getString("warningmethod");
        String indicatorname = indicatorInfo.getString("indicator_name");
        String comparetarget = indicatorInfo.getString("comparetarget");
        String highRiskValue = indicatorInfo.getString("highriskvalue");
        String midRiskValue = indicatorInfo.getString("midriskvalue");
        String lowRiskValue = indicatorInfo.getString("lowriskvalue");

        getModel().setValue("activateriskwarn", indicatorInfo.get("activateriskwarn"));//是否启用风险预警
        getModel().setValue("warningmethod", warningmethod);//固定阈值 或者 对比指标
        getModel().setValue("evaluationmethod", indicatorInfo.get("evaluation_method"));//指标评价方式---1-升高更优 2-降低更优
        getModel().setValue("comparetarget", comparetarget);//对比指标
        //风险值
        getModel().setValue("highriskvalue2", highRiskValue);
        getModel().setValue("highriskvalue1", highRiskValue);
        getModel().setValue("highriskvalue", highRiskValue);
        getModel().setValue("midriskvalue2", midRiskValue);
        getModel().setValue("midriskvalue1", midRiskValue);
        getModel().setValue("midriskvalue", midRiskValue);
        getModel().setValue("lowriskvalue2", lowRiskValue);
        getModel().setValue("lowriskvalue1", lowRiskValue);
        getModel().setValue("lowriskvalue", lowRiskValue);
        //预警方式
        if (!"COMPARE".equals(indicatorInfo.get("warningmethod"))) {
            this.getView().setVisible(false, new String[]{"comparetarget", "labelap13", "labelap11"});
        } else {
            this.getView().setVisible(false, new String[]{"labelap2", "labelap4"});
        }
        //是否启用风险预警
        Boolean activateriskwarn = (Boolean) getModel().getValue("activateriskwarn");
        if (Boolean.TRUE.equals(activateriskwarn)) {
            this.getView().setVisible(true, new String[]{"flexpanelap11"});
        } else {
            this.getView().setVisible(false, new String[]{"flexpanelap11"});
            getView().setEnable(false, new String[]{"flexpanelap7"});
        }
        // The direction is read back from the model after being set from evaluation_method, so the
        // panels match what validation will see.
        String evaluationmethod = (String) getModel().getValue("evaluationmethod");
        if ("1".equals(evaluationmethod)) {
            //根据evaluationmethod值选择展示区域 1-升高更优 2-降低更优
            this.getView().setVisible(true, new String[]{"flexpanelap12", "flexpanelap13"});
            this.getView().setVisible(false, new String[]{"flexpanelap30", "flexpanelap14"});
        } else {
            this.getView().setVisible(true, new String[]{"flexpanelap30", "flexpanelap14"});
            this.getView().setVisible(false, new String[]{"flexpanelap12", "flexpanelap13"});
        }

        //生成风险描述
        buildRiskDescription(warningmethod, evaluationmethod, indicatorname, comparetarget, highRiskValue, midRiskValue, lowRiskValue);
    }

    /**
     * 风险预警页签
     *
     * @param customParams
     */
    private void showRiskWarnTab1(Map<String, Object> customParams) {
        // 获取风险预警数据id
        long billId = getRiskWarnBillId(customParams);
        // Finds or creates the risk-warning record for this configuration and opens it for editing
        // inside the risk-warning tab container.
        showParameter(DataModelSemanticInfoTabEnum.RISK_WARN.getTabKey(),
                DataModelSemanticInfoTabEnum.RISK_WARN.getCaptionName(),
                DataModelSemanticInfoTabEnum.RISK_WARN.getBillKey(), billId);

    }

    /**
     * 获取风险预警数据id
     * @param customParams
     * @return
     */
    private long getRiskWarnBillId(Map<String, Object> customParams) {
        // dmSemcnfId must be present, since it is unboxed. An existing cbi_dm_riskwarn record with
        // that dmsemcnfid is reused. Otherwise a new one is built with the generated id as its
        // bill number, status B and warnings off. It is saved before the id is returned, so the
        // record the caller opens already exists.
        long dmSemcnfId = (Long) customParams.get("dmSemcnfId");
        QFilter dataModelFilter = new QFilter("dmsemcnfid", "=", dmSemcnfId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cbi_dm_riskwarn", new QFilter[]{dataModelFilter});
        if (Objects.nonNull(dynamicObject)){
            return (Long) dynamicObject.getPkValue();
        }
        //没有获取到，需要重新初始化数据
        DynamicObject riskWarnDy = BusinessDataServiceHelper.newDynamicObject("cbi_dm_riskwarn");
        // 生成id
        long riskWarnId = ORM.create().genLongId("cbi_dm_riskwarn");
        long dataModelId = (Long) customParams.get("datamodelid");
        String semanticPkId = (String) customParams.get("semanticPkId");
        riskWarnDy.set("id", riskWarnId);
        riskWarnDy.set("billno", riskWarnId);
        riskWarnDy.set("status", "B");
        riskWarnDy.set("datamodelid", dataModelId);
        riskWarnDy.set("dmsemanticid", semanticPkId);
        riskWarnDy.set("dmsemcnfid", dmSemcnfId);
        riskWarnDy.set("activateriskwarn", "0");
        riskWarnDy.set("creator", UserServiceHelper.getCurrentUserId());
        SaveServiceHelper.save(new DynamicObject[]{riskWarnDy});
        return riskWarnId;
    }

    /**
     * The page id is a dash-free UUID (32 hex characters) with the target key appended, for
     * example "3f2a…9c" + "tab1". It is cached under the target key so the embedded page can be
     * found again later.
     */
    private void showParameter(String targetKey, String captionName, String billKey, long pkId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setFormId(billKey);
        showParameter.setPkId(pkId);
        showParameter.setCaption(captionName);
        showParameter.setStatus(OperationStatus.EDIT);
        String pageId = UUID.randomUUID().toString().replace("-", "") + targetKey;
        showParameter.setPageId(pageId);
        getView().getPageCache().put(targetKey, pageId);
        getView().showForm(showParameter);
    }

    /**
     * 根据预警方式和评价方式生成风险描述
     *
     * @param warningMethod   预警方式 FIXED-固定阈值 COMPARE-对比指标
     * @param evaluationMethod 评价方式 1 升高更优 2 降低更优
     * @param indicatorName    指标名称
     * @param compareTarget    对比指标
     * @param highRiskValue    高风险阈值
     * @param midRiskValue     中风险阈值
     * @param lowRiskValue     低风险阈值
     */
    private void buildRiskDescription(String warningMethod, String evaluationMethod, String indicatorName,
                                      String compareTarget, String highRiskValue, String midRiskValue, String lowRiskValue) {
        // 基础校验
        if (StringUtils.isBlank(warningMethod)) {
            // The inputs are checked in a fixed order: a missing method, then a missing comparison
            // target in COMPARE mode, then any missing threshold. Each writes its own message to
            // configdesc and stops, so the text always says which input is missing.
            getModel().setValue("configdesc", "预警方式参数缺失，无法生成风险描述。");
            return;
        }
        if (StringUtils.isBlank(compareTarget) && "COMPARE".equals(warningMethod)) {
            getModel().setValue("configdesc", "对比指标参数缺失，无法生成风险描述。");
            return;
        }
        if (StringUtils.isEmpty(highRiskValue) || StringUtils.isEmpty(midRiskValue) || StringUtils.isEmpty(lowRiskValue)) {
            getModel().setValue("configdesc", "风险值参数缺失，无法生成风险描述。");
            return;
        }

        // 查找对比指标的显示名称
        String comboItemName = "";
        // Translates the comparison key into its display name through metricMapList. Every entry
        // needs an indicatorkey, because it is compared with equals without a null check. If
        // nothing matches, the name stays empty.
        if (StringUtils.isNotEmpty(compareTarget)) {
            List<Map<String, Object>> data = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("metricMapList");
            if (data != null && !data.isEmpty()) {
                for (Map<String, Object> item : data) {
                    if (item.get("indicatorkey").equals(compareTarget)) {
                        comboItemName = item.get("displayname").toString();
                        break;
                    }
                }
            }
        }

        // 根据风险判定算法生成描述
        String desc;
        // Example: indicator Sales with high 10, mid 20 and low 30, fixed and higher-better, gives
        // high risk on (-∞,10], medium on (10,20], low on (20,30] and none above 30. Any direction
        // other than "1", including null, uses the lower-better template with the bands in the
        // reverse order of risk.
        if ("FIXED".equals(warningMethod)) {//固定阈值
            if ("1".equals(evaluationMethod)) {//1-升高更优
                desc = String.format(FIXED_HIGHER_BETTER_TEMPLATE,
                        indicatorName, highRiskValue, highRiskValue, midRiskValue, midRiskValue, lowRiskValue, lowRiskValue);
            } else {//2-降低更优
                desc = String.format(FIXED_LOWER_BETTER_TEMPLATE,
                        indicatorName, lowRiskValue, lowRiskValue, midRiskValue, midRiskValue, highRiskValue, highRiskValue);
            }
        } else {//对比指标
            if ("1".equals(evaluationMethod)) {//1-升高更优
                desc = String.format(COMPARE_HIGHER_BETTER_TEMPLATE,
                        indicatorName, highRiskValue, comboItemName,
                        highRiskValue, midRiskValue, comboItemName,
                        midRiskValue, lowRiskValue, comboItemName,
                        lowRiskValue, comboItemName);
            } else {//2-降低更优
                desc = String.format(COMPARE_LOWER_BETTER_TEMPLATE,
                        indicatorName, lowRiskValue, comboItemName,
                        lowRiskValue, midRiskValue, comboItemName,
                        midRiskValue, highRiskValue, comboItemName,
                        highRiskValue, comboItemName);
            }
        }

        // 更新风险描述
        getModel().setValue("configdesc", desc);
    }

    /**
     * Returns the DIMENSION-typed field rows of one source, as found through the model's
     * aggregation-date configuration.
     */
    @Nullable
    private List<Map<String, Object>> getAllIndicators(Long datamodelId, Long dataSourceId) {
        return getDataSourceData(DIMENSION, datamodelId, dataSourceId);
    }

    /**
     * Sources are reached only through the dateentity rows of the model's aggregation-date
     * configuration. A model without that configuration, or a source not listed in it, yields an
     * empty list. A source listed on two rows has its fields returned twice.
     */
    private List<Map<String, Object>> getDataSourceData(String index, Long dataModelId, Long dataSourceId) {
        //聚合日期配置
        QFilter dataModelFilter = new QFilter("datamodelid", "=", dataModelId);
        DynamicObject aggdynamicObject = BusinessDataServiceHelper.loadSingle(AGGREGATION_DATE_CONF, new QFilter[]{dataModelFilter});
        if (aggdynamicObject == null) {
            return new ArrayList<>(16);
        }
        DynamicObjectCollection dateType = aggdynamicObject.getDynamicObjectCollection("dateentity");
        if (dateType == null || dateType.isEmpty()) {
            return new ArrayList<>(16);
        }

        // Each row's source is checked against the requested id, and its field metadata is
        // flattened into one list of maps.
        return dateType.stream()
                .map(object -> object.getDynamicObject(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey())).filter(Objects::nonNull)
                .filter(dynamicObject -> dataSourceId.equals(dynamicObject.getLong("id")))
                .map(dynamicObject -> getDimensions(dynamicObject, index).apply(dynamicObject)).flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * 获取聚合字段
     *
     * @param dataModelId
     * @return
     */
    private Map<Long, String> getAggDataSourceField(Long dataModelId) {
        //聚合日期配置
        QFilter dataModelFilter = new QFilter("datamodelid", "=", dataModelId);
        // Returns an empty map when the model has no aggregation-date configuration, so callers
        // can test containsKey without a null check.
        DynamicObject aggdynamicObject = BusinessDataServiceHelper.loadSingle(AGGREGATION_DATE_CONF, new QFilter[]{dataModelFilter});
        if (aggdynamicObject == null) {
            return new HashMap<>(16);
        }
        DynamicObjectCollection dateType = aggdynamicObject.getDynamicObjectCollection("dateentity");
        if (dateType == null || dateType.isEmpty()) {
            return new HashMap<>(16);
        }
        //数据源id为key 聚合字段为值
        Map<Long,String> map = new HashMap<>(16);
        // Rows without a source are skipped. If a source appears on several rows, the last row's
        // date field wins.
        for (DynamicObject object : dateType) {
             DynamicObject dataSourceDy = object.getDynamicObject(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey());
             if (dataSourceDy == null) {
                 continue;
             }
             map.put(dataSourceDy.getLong("id"),object.getString("datefieldkey"));
        }

        return map;
    }




    /**
     * datasource supplies the field metadata, while the object passed to the function supplies the
     * id and name. The one caller passes the same object for both. The primary key is cast to
     * Long. Each metadata row whose indextype equals index becomes a seven-key map.
     */
    private static Function<DynamicObject, List<Map<String, Object>>> getDimensions(DynamicObject datasource, String index) {
        return dynamicObject -> {
            long pkValue = (Long) dynamicObject.getPkValue();
            String name = dynamicObject.getString("name");
            DynamicObjectCollection fieldmeta = datasource.getDynamicObjectCollection(FIELD_META);
            return fieldmeta.stream().filter(Objects::nonNull)
                    .filter(object -> index.equals(object.getString(INDEX_TYPE)))
                    .map(object -> {
                        Map<String, Object> map = new HashMap(4);
                        // 指标名称
                        map.put(ACCESS_VALUE_KEY, object.getString(ACCESS_VALUE_KEY));
                        // 指标字段
                        map.put(ACCESS_VALUE_VAL, object.getString(ACCESS_VALUE_VAL));
                        // 指标字段名称
                        map.put(ACCESS_VALUE_FIELD_NAME, object.getString(ACCESS_VALUE_FIELD_NAME));
                        // 指标字段类型
                        map.put(ACCESS_VALUE_FIELD_TYPE, object.getString(ACCESS_VALUE_FIELD_TYPE));
                        // 数据源id
                        map.put(ACCESS_VALUE_ID, pkValue);
                        // 数据源名称
                        map.put(ACCESS_VALUE_TABLE_NAME, name);
                        // 数据源指标名称code
                        map.put("code", object.getString("code"));
                        return map;
                    }).collect(Collectors.toList());
        };
    }

    /**
     * Parameterised query on the data-source table. Returns the name from the first row, or null
     * when the id does not exist.
     */
    private String getDataSourceDataName(Long dataSourceId) {
        String sql = "Select fname from t_cbi_datasource where fid=?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{dataSourceId}, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getString("fname");
            }
            return null;
        });
    }

    /**
     * Matches both source id and field code, and returns the first display name found, or null.
     */
    private String getDisplayName(Long dataSourceId, String fieldcode) {
        String sql = "select fdisplayname from t_cbi_datasource_meta where fid =? and fcode=?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{dataSourceId, fieldcode}, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getString("fdisplayname");
            }
            return null;
        });
    }

    /**
     * 派生指标影响的维度
     */
    private void showCalculateRelateDim() {
        //从指标计算方式中获取度量
        List<String> measures = getMeasuresFromExpression();
        // No measures means nothing is shown and the grid keeps its rows, for example when the
        // expression is missing or invalid.
        if (measures.isEmpty()) {
            return;
        }
        //查找涉及的维度
        Map<String, Map<String, List<String>>> dimMap = getRelateDimensions(measures);
        //取维度交集
        if (!dimMap.isEmpty()){
            List<Map<String, List<String>>> dims = new ArrayList<>(dimMap.values());
            Set<String> commonKeys = new HashSet<>(dims.get(0).keySet());
            for (Map<String, List<String>> map : dims) {
                commonKeys.retainAll(map.keySet());
            }

            Map<String, List<String>> result = new HashMap<>(commonKeys.size());
            for (String key : commonKeys) {
                List<String> values = new ArrayList<>();
                for (Map<String, List<String>> map : dims) {
                    values.addAll(map.get(key));
                }
                //排重
                result.put(key, values.stream().distinct().collect(Collectors.toList()));
            }


            //保存到界面
            if (!result.isEmpty()){
                // Clears both the in-memory collection and the entry data before the rows are
                // rebuilt.
                getModel().getEntryEntity("relateddimensionsentry").clear();
                getModel().deleteEntryData("relateddimensionsentry");

                // 展示相关维度
                for (Map.Entry<String, List<String>> entry : result.entrySet()) {
                    String displayname = entry.getKey();
                    List<String> fieldtypes = entry.getValue();
                    String fieldtype = String.join(",", fieldtypes);
                    fieldtype = fieldtype.replace("TEXT", "文本").replace("NUM", "数值").replace("DATE", "日期").replace("BASE_DATA","基础资料");
                    int rowIndex = getModel().createNewEntryRow("relateddimensionsentry");
                    getModel().setValue("dimension", displayname, rowIndex);
                    getModel().setValue("dimensiontype", fieldtype, rowIndex);
                }
            }
        }

    }

    /**
     * The semantic configuration for this model must exist, since its entry rows are read without
     * a null check. Each configured metric whose indicatorkey appears among the measures gets one
     * map of display name to field types. These maps are built from its sources' dimensions, and
     * the LinkedHashMap keeps the configuration order.
     */
    private Map<String, Map<String, List<String>>> getRelateDimensions(List<String> measures) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        long dataModelId = ((Long) customParams.get("datamodelid"));

        // 记录每个度量(key)下的维度(value)
        Map<String, Map<String, List<String>>> map = new LinkedHashMap<>(8);
        DynamicObject datamodelMetricConfig = BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum.SEMENTIC_CONFIG_ALL.getKey(), new QFilter[]{new QFilter("datamodelid", "=", dataModelId)});

        DynamicObjectCollection allMetrics = datamodelMetricConfig.getDynamicObjectCollection("entryentity1");
        //涉及的度量有几个，就有几个map
        for (DynamicObject dynamicObject : allMetrics) {
            String indicatorkey = dynamicObject.getString("indicatorkey");
            if (!measures.contains(indicatorkey)) {
                continue;
            }
            DynamicObjectCollection subentry = (DynamicObjectCollection) dynamicObject.get("subentryentity");
            List<String> dataSourceIds = subentry.stream().map(object -> object.getString("datasourceid")).collect(Collectors.toList());
            // 相关维度唯一 避免重复添加维度
            Map<String, List<String>> relatedDimensionList = new LinkedHashMap<>(16);

            //遍历每个度量，确定相关维度
            for (String dataSourceId : dataSourceIds) {
                // Source ids in the sub-entry are strings and must parse as longs. Sources with no
                // dimensions add nothing.
                List<Map<String, Object>> allIndicators = getAllIndicators(dataModelId, Long.parseLong(dataSourceId));
                if (allIndicators == null || allIndicators.isEmpty()) {
                    continue;
                }

                for (Map<String, Object> indicator : allIndicators) {
                    String displayname = (String) indicator.get(ACCESS_VALUE_KEY);
                    String fieldtype = (String) indicator.get(ACCESS_VALUE_FIELD_TYPE);
                    if (relatedDimensionList.containsKey(displayname)) {
                        List<String> existingFieldtypes = relatedDimensionList.get(displayname);
                        // 只有当fieldtype不存在时才添加
                        if (!existingFieldtypes.contains(fieldtype)) {
                            existingFieldtypes.add(fieldtype);
                        }
                    } else {
                        // 如果displayname不存在，创建新的列表并添加fieldtype
                        List<String> dimensions = new ArrayList<>(16);
                        dimensions.add(fieldtype);
                        relatedDimensionList.put(displayname, dimensions);
                    }
                }
            }
            map.put(indicatorkey, relatedDimensionList);
        }
        return map;
    }

    /**
     * 表达式中的度量
     *
     * @return
     */
    private List<String> getMeasuresFromExpression() {
        // Operators and parentheses become spaces and the rest is split on whitespace, so
        // "(a+b)/c" gives ["", "a", "b", "c"], and blanks and repeats are then dropped. Numeric
        // constants become tokens too ("a*2" gives "a" and "2"); they simply match no indicatorkey
        // later.
        String expression = (String) getModel().getValue("expression");
        if (expression == null || !ExpressionValidator.isValidExpression(expression)) {
            return Collections.emptyList();
        }
        List<String> measures = new ArrayList<>(4);
        String replaced = expression.replaceAll("[-+*/()]", " ");
        String[] split = replaced.split("\\s+");  // 使用正则表达式匹配一个或多个空白字符
        if (split.length > 0) {
            measures.addAll(Arrays.asList(split));
        }
        return measures.stream().filter(measure -> !StringUtils.isBlank(measure)).distinct().collect(Collectors.toList());
    }


    /**
     * 检查传入字符串是否不是有效数字
     * @param str 待检查的字符串
     * @return true-非空且不是有效数字, false-为空或是有效数字
     */
    public static boolean checkRiskValue(String str) {

        // 1. 处理null、空字符串或仅包含空白字符
        if (str == null || str.isEmpty() || StringUtils.isEmpty(str.trim())) {
            // Returns true when the text is not a number, so true means reject. Null, empty or
            // whitespace-only input returns false and passes. " 12.5 " is trimmed and accepted,
            // while "abc" or "1e3" is rejected.
            return false;
        }

        // 2. 使用正则表达式快速验证基本数字格式
        // 整数: ^-?\\d+$
        // 带小数点的浮点数: ^-?\\d+\\.?\\d*$ 或 ^-?\\.\\d+$
        if (!VALID_NUMBER.matcher(str.trim()).matches()) {
            return true;
        }

        // 3. 尝试转换为BigDecimal
        try {
            // Any text the regex accepts also parses as a BigDecimal. This step confirms the value
            // can be turned into a number.
            new BigDecimal(str.trim());
            return false;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * All three thresholds must parse as BigDecimal. A null or malformed value throws, is logged
     * and returns "false". Comparisons are strict and ignore scale, so equal values such as "1"
     * and "1.0" break the order. Fixed higher-better: 10, 20, 30 for high, mid, low passes, while
     * 10, 30, 20 returns the rule text.
     */
    public String validateRiskValues(String highRiskValue, String midRiskValue, String lowRiskValue, String warningMethod, String evaluationMethod) {
        try {
            BigDecimal high = new BigDecimal(highRiskValue);
            BigDecimal mid = new BigDecimal(midRiskValue);
            BigDecimal low = new BigDecimal(lowRiskValue);
            BigDecimal target = new BigDecimal("0");

            if ("FIXED".equals(warningMethod)) {//固定阈值
                if ("1".equals(evaluationMethod)) {//1-升高更优 高<中<低
                    if (high.compareTo(mid) < 0 && mid.compareTo(low) < 0) {
                        return "true";
                    } else {
                        return "请按照“高风险 < 中风险 < 低风险”规则输入风险值。";
                    }
                } else {//2-降低更优 低<中<高
                    if (low.compareTo(mid) < 0 && mid.compareTo(high) < 0) {
                        return "true";
                    } else {
                        return "请按照“低风险 < 中风险 < 高风险”规则输入风险值。";
                    }
                }
            } else {//对比指标
                // Comparison thresholds are multiples of the comparison indicator, so the smallest
                // one must also be above zero. High, mid and low of 0, 0.5 and 1 fail, while 0.2,
                // 0.5 and 1 pass.
                if ("1".equals(evaluationMethod)) {//1-升高更优  0<高<中<低
                    if (target.compareTo(high) < 0 && high.compareTo(mid) < 0 && mid.compareTo(low) < 0) {
                        return "true";
                    } else {
                        return "请按照“0 < 高风险 < 中风险 < 低风险”规则输入风险值。";
                    }
                } else {//2-降低更优 0<低<中<高
                    if (target.compareTo(low) < 0 && low.compareTo(mid) < 0 && mid.compareTo(high) < 0) {
                        return "true";
                    } else {
                        return "请按照“0 < 低风险 < 中风险 < 高风险”规则输入风险值。";
                    }
                }
            }
        } catch (Exception e) {
            log.error("CbiDataModelSemanticInfoPlugin validateRiskValues error", e);
            return "false";
        }
    }
}
