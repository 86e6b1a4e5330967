/*
 * Runs the batch-edit dialog for data model fields. Before binding, it copies the edited field's
 * type from the "data" custom param into originaldatatype. On the "donothing" operation, the
 * "fields" combo picks the attribute to edit: B for evaluation method, C for reach rule, D for
 * aggregation method, E for display format. The matching typed edit is built from the form values
 * into a DataModelBatchEditDTO, which is returned to the parent before the dialog closes. The
 * display-format branch depends on originaldatatype being NUM or RATE and checks the decimal-place
 * limit before building the format.
 */
package kd.ai.chatbi.plugin.datamodel;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.EventObject;

import kd.ai.chatbi.common.DataModelBatchEditDTO;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DataModelBulkEditFormPlugin extends AbstractFormPlugin {

    /**
     * Key of the combo whose value is one of the codes B, C, D or E below.
     */
    private static final String COMBO = "fields";
    private static final String ORIGINAL_DATA_TYPE = "originaldatatype";
    private static final String THOUSAND_SEPARATOR = "thousandseparator"; // 千位分隔符
    private static final String TEN_THOUSAND_SEPARATOR = "tenthousandseparator"; // 万位分隔符
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final Log log = LogFactory.getLog(DataModelBulkEditFormPlugin.class);
    private static final String EVALUATION_METHOD = "B";
    private static final String REATCH_RULE = "C";
    private static final String DISPLAY_FORMAT = "E";
    private static final String AGGREGATIONMETHOD = "D";




    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        // The "data" param must be a fastjson JSONObject containing a "type" object. Otherwise the
        // cast or the nested lookup fails.
        JSONObject data = (JSONObject)this.getView().getFormShowParameter().getCustomParams().get("data");
        JSONObject fieldType = data.getJSONObject("type");
        this.getModel().setValue(ORIGINAL_DATA_TYPE,fieldType.getString("fieldtype"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        if("donothing".equals(opKey)){
            // The combo must hold a value, because toString on a null value throws
            // NullPointerException.
            String filed =this.getModel().getValue(COMBO).toString();
            DataModelBatchEditDTO dataModelBatchEditDTO =new DataModelBatchEditDTO();
            // An unmatched code falls to default. An empty DTO, without edit content, is still
            // returned and the dialog closes.
            switch (filed){
                case EVALUATION_METHOD:
                    dataModelBatchEditDTO.setEditContent(getEvaluation());
                    break;
                case REATCH_RULE:
                    dataModelBatchEditDTO.setEditContent(getReatchRelu());
                    break;
                case AGGREGATIONMETHOD:
                    dataModelBatchEditDTO.setEditContent(getAggregationMethod());
                    break;
                case DISPLAY_FORMAT:
                    if("NUM".equals(this.getModel().getValue(ORIGINAL_DATA_TYPE))){
                        // Retrieve the decimal places from the model
                        Integer decimalPlaces = (Integer) this.getModel().getValue("digit");
                        // For example, 11 decimal places shows the tip and cancels the operation,
                        // leaving the dialog open. A value of 10 passes.
                        if(decimalPlaces!=null&&decimalPlaces>10){
                            this.getView().showTipNotification("小数位数不允许超过10位。");
                            args.setCancel(true);
                            return;
                        }
                        DataModelBatchEditDTO.DisplayFormatEdit displayFormatEdit=new DataModelBatchEditDTO.DisplayFormatEdit(getNumDisplayFormat());
                        dataModelBatchEditDTO.setEditContent(displayFormatEdit);
                    }else if("RATE".equals(this.getModel().getValue(ORIGINAL_DATA_TYPE))){
                        DataModelBatchEditDTO.DisplayFormatEdit displayFormatEdit=new DataModelBatchEditDTO.DisplayFormatEdit(getRateDisplayFormat());
                        dataModelBatchEditDTO.setEditContent(displayFormatEdit);
                    }
                    break;
                default:
                    break;
            }
            this.getView().returnDataToParent(dataModelBatchEditDTO);
            this.getView().close();
        }
    }

   private DataModelBatchEditDTO.MetricTypeEdit getDataType(){
       Object type =this.getModel().getValue("datatype");
       // Maps the "datatype" value's string form through DataType.of. A null value throws on
       // toString.
       DataModelBatchEditDTO.DataType dataType=DataModelBatchEditDTO.DataType.of(type.toString());
       return new DataModelBatchEditDTO.MetricTypeEdit(dataType);
   }

    private DataModelBatchEditDTO.IsUseSecondComputer getSecondComputer(){
        Object computerCode =this.getModel().getValue("isuessecondcomputer");
        // The combo code must parse as an integer, or parseInt throws NumberFormatException.
        DataModelBatchEditDTO.SecondComputerType isUseSecondComputer=DataModelBatchEditDTO.SecondComputerType.of(Integer.parseInt(computerCode.toString()));
        return new DataModelBatchEditDTO.IsUseSecondComputer(isUseSecondComputer);
    }

    private DataModelBatchEditDTO.Metric_Evaluation_Method getEvaluation(){
        Object method=this.getModel().getValue("evaluation_method");
        // The stored value is converted to text, parsed as an integer, and resolved with fromCode.
        DataModelBatchEditDTO.EvaluationType evaluationType=DataModelBatchEditDTO.EvaluationType.fromCode(Integer.parseInt((method.toString())));
        return new DataModelBatchEditDTO.Metric_Evaluation_Method(evaluationType);
    }

    private DataModelBatchEditDTO.Reach_Rule getReatchRelu(){
        Object rule =this.getModel().getValue("reach_rule");
        // Same integer-code conversion as above, applied to the reach rule value.
        DataModelBatchEditDTO.ReachType reachType=DataModelBatchEditDTO.ReachType.fromCode(Integer.parseInt(rule.toString()));
        return new DataModelBatchEditDTO.Reach_Rule(reachType);
    }

    private DataModelBatchEditDTO.Aggregation_Type getAggregationMethod(){
        Object agg =this.getModel().getValue("aggregationmethod");
        // Aggregation uses the raw string code, not an integer.
        DataModelBatchEditDTO.AggregationType aggregationType=DataModelBatchEditDTO.AggregationType.of(agg.toString());
        return new DataModelBatchEditDTO.Aggregation_Type(aggregationType);
    }

    private DataModelBatchEditDTO.NumberFormatContent getNumDisplayFormat(){
        DataModelBatchEditDTO.NumberFormatContent formatContent=new DataModelBatchEditDTO.NumberFormatContent();
        formatContent.setUnit(getModelString("unit"));
        formatContent.setPrefix(getModelString("prefix"));
        formatContent.setSuffix(getModelString("suffix"));
        formatContent.setDecimalPlaces(getModelInteger("digit"));
        Boolean thousandSeparator = (Boolean) this.getModel().getValue(THOUSAND_SEPARATOR);
        Boolean tenThousandSeparator = (Boolean) this.getModel().getValue(TEN_THOUSAND_SEPARATOR);
        // Both checkboxes are unboxed, so a null value throws. Thousand takes precedence: with
        // both checked, the separator is THOUSAND. With neither checked, it is NONE.
        if(thousandSeparator){
            formatContent.setSeparator(DataModelBatchEditDTO.Separator.THOUSAND);
        }else if(tenThousandSeparator){
            formatContent.setSeparator(DataModelBatchEditDTO.Separator.TEN_THOUSAND);
        }else{
            formatContent.setSeparator(DataModelBatchEditDTO.Separator.NONE);
        }
        return formatContent;
    }

    private DataModelBatchEditDTO.RateFormatContent getRateDisplayFormat(){
        // Same steps as the number format, building a RateFormatContent from the same unit,
        // prefix, suffix, digit and separator fields.
        DataModelBatchEditDTO.RateFormatContent formatContent=new DataModelBatchEditDTO.RateFormatContent();
        formatContent.setUnit(getModelString("unit"));
        formatContent.setPrefix(getModelString("prefix"));
        formatContent.setSuffix(getModelString("suffix"));
        formatContent.setDecimalPlaces(getModelInteger("digit"));
        Boolean thousandSeparator = (Boolean) this.getModel().getValue(THOUSAND_SEPARATOR);
        Boolean tenThousandSeparator = (Boolean) this.getModel().getValue(TEN_THOUSAND_SEPARATOR);
        if(thousandSeparator){
            formatContent.setSeparator(DataModelBatchEditDTO.Separator.THOUSAND);
        }else if(tenThousandSeparator){
            formatContent.setSeparator(DataModelBatchEditDTO.Separator.TEN_THOUSAND);
        }else{
            formatContent.setSeparator(DataModelBatchEditDTO.Separator.NONE);
        }
        return formatContent;
    }

    /**
     * DataModel コンテナからデータを取得し、文字列に変換します
     * @param key キー
     * @return 文字列型の値
     */
    private String getModelString(String key) {
        Object value = this.getModel().getValue(key);
        // Keeps an empty field as null rather than turning it into the text "null".
        return value == null ? null : value.toString();
    }

    /**
     * DataModel コンテナからデータを取得し、Integer に変換します
     * @param key キー
     * @return Integer 型の値
     */
    private Integer getModelInteger(String key) {
        Object value = this.getModel().getValue(key);
        // Parses the value's text form. For example, a stored 2 becomes 2, while non-numeric text
        // throws NumberFormatException.
        return value == null ? null : Integer.parseInt(value.toString());
    }

}
