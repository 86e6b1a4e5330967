/*
 * Describes one batch edit to data-model fields. The holder keeps a single EditContent, and each
 * concrete subclass here fixes its EditType in its constructor and carries one new value, from
 * data type to display format. A display-format edit nests a FormatContent whose subclass fixes
 * its FormatType, which DataModelBatchEditUtil reads to choose its cast. The enums map stored
 * codes to constants; every lookup but DataType.of throws IllegalArgumentException on an unknown
 * code.
 */
package kd.ai.chatbi.common;

public class DataModelBatchEditDTO {

    /**
     * 编辑内容
     */
    private EditContent editContent;

    /**
     * 编辑内容
     */
    public static abstract class EditContent{

        private final EditType type;

        /**
         * Protected so only subclasses set the tag; each subclass here passes one fixed EditType,
         * so the tag names the class that holds the value.
         */
        protected EditContent(EditType type) {
            this.type = type;
        }

        /**
         * A caller can switch on this tag and then cast to the matching subclass, e.g.
         * DISPLAY_FORMAT to DisplayFormatEdit.
         */
        public EditType getType() {
            return type;
        }
    }


    /**
     * 指标类型编辑
     */
    public static class MetricTypeEdit extends EditContent{

        private final DataType newDataType;

        /**
         * The new value is not checked, so a null is stored as given.
         */
        public MetricTypeEdit(DataType newDataType) {
            super(EditType.DATA_TYPE);
            this.newDataType = newDataType;
        }

        public DataType getNewDataType() {
            return newDataType;
        }
    }


    /**
     * 是否使用二次计算器编辑
     */
    public static class IsUseSecondComputer extends EditContent{
        /**
         * 是否使用二次计算器
         */
        private final SecondComputerType secondComputerType;

        public IsUseSecondComputer(SecondComputerType secondComputerType) {
            super(EditType.IS_USE_SECOND_COMPUTER);
            this.secondComputerType = secondComputerType;
        }

        public SecondComputerType getSecondComputerType() {
            return secondComputerType;
        }
    }


    /**
     * 指标评估方法编辑
     */
    public static class Metric_Evaluation_Method extends EditContent{

        private final EvaluationType evaluationType;

        public Metric_Evaluation_Method(EvaluationType evaluationType){
            super(EditType.METRIC_METHOD);
            this.evaluationType = evaluationType;
        }

        public EvaluationType getEvaluationType() {
            return evaluationType;
        }
    }

    /**
     * 展示格式编辑
     */
    public static class DisplayFormatEdit extends EditContent{
        /**
         * 格式
         */
        private final FormatContent formatContent;

        /**
         * Carries a NumberFormatContent or a RateFormatContent; that object's FormatType, not this
         * edit's tag, decides which formatting path runs.
         */
        public DisplayFormatEdit(FormatContent formatContent){
            super(EditType.DISPLAY_FORMAT);
            this.formatContent = formatContent;
        }


        public FormatContent getFormatContent() {
            return formatContent;
        }
    }


    /**
     * 格式化
     */
    public static abstract class  FormatContent {

        private final FormatType formatType;

        /**
         * Subclasses fix the type: NumberFormatContent passes NUMBER and RateFormatContent passes
         * RATE.
         */
        protected FormatContent(FormatType formatType) {
            this.formatType = formatType;
        }

        public FormatType getFormatType() {
            return formatType;
        }
    }


    /**
     * 指标类型数据类型
     */
    public enum DataType{
        /**
         * The stored codes are the short texts NUM and RATE, not the constant names.
         */
        NUMBER("NUM"),
        RATE("RATE");
        private final String val;

        DataType(String val) {
            this.val = val;
        }

        public String getVal() {
            return val;
        }

        /**
         * Exact, case-sensitive match on the code; unlike the other lookups here it returns null
         * for an unknown or null code, e.g. "num" gives null.
         */
        public static DataType of(String val){
            for (DataType type : DataType.values()){
                if(type.getVal().equals(val)){
                    return type;
                }
            }
            return null;
        }

    }


    /**
     * 是否使用二次计算器
     */
    public enum SecondComputerType{
        /**
         * Codes 1 and 0 are the stored integer form of the yes/no switch.
         */
        YES(1),
        NO(0);

        private final int code;


        public int getCode() {
            return code;
        }

        SecondComputerType(int code) {
            this.code = code;
        }

        /**
         * Any code other than 1 or 0 throws IllegalArgumentException, e.g. 2.
         */
        public static SecondComputerType of(int code){
            for(SecondComputerType type : SecondComputerType.values()){
                if(type.getCode() == code){
                    return type;
                }
            }
            throw new IllegalArgumentException("Invalid secondComputerType: " + code);
        }
    }


    /**
     * 数据集编辑类型
     */
    public enum EditType {
        /**
         * Each tag is paired with one EditContent subclass; AGGREGATION_METHOD belongs to
         * Aggregation_Type and METRIC_METHOD to Metric_Evaluation_Method.
         */
        DATA_TYPE,      // 字段类型
        METRIC_METHOD,  // 指标评估方法
        REACH_RULE,     // 预测值规则
        AGGREGATION_METHOD,  // 聚合算法
        DISPLAY_FORMAT, // 展示格式
        IS_USE_SECOND_COMPUTER // 是否使用二次计算器
    }

    /**
     * 预测值规则
     */
    public static class Reach_Rule extends EditContent{

        private final ReachType reachType;

        public Reach_Rule(ReachType reachType) {
            super(EditType.REACH_RULE);
            this.reachType = reachType;
        }

        public ReachType getReachType() {
            return reachType;
        }
    }


    /**
     * 编辑聚合算法
     */
    public static class Aggregation_Type extends EditContent{

        private final AggregationType aggregationType;

        public Aggregation_Type(AggregationType aggregationType) {
            super(EditType.AGGREGATION_METHOD);
            this.aggregationType = aggregationType;
        }

        public AggregationType getAggregationType() {
            return aggregationType;
        }
    }


    
    /**
     * Codes 0 to 2 are the stored form of the rule that Reach_Rule carries.
     */
    public enum ReachType{
        /**
         * 无关
         */
        NOT_RELATED(0),
        /**
         * 指标对比
         */
        METRIC_COMPARISON(1),
        /**
         * 固定阈值
         */
        FIXED_THRESHOLD(2);

        private final int code;

        ReachType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Codes outside 0 to 2 throw IllegalArgumentException, e.g. -1.
         */
        public static ReachType fromCode(int code){
            for (ReachType v : ReachType.values()){
                if(v.code == code){
                    return v;
                }
            }
            throw new IllegalArgumentException("Invalid ReachType code: " + code);
        }

    }



    /**
     * The codes sum, maxdate and nosup are the same texts AggregationMethod.fromCnName returns, so
     * its result can be passed to of.
     */
    public enum AggregationType{
        SUN("sum"),

        MAX_DATE("maxdate"),

        NO_SUP("nosup");



        private final String code;

        AggregationType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * Case-sensitive match; an unknown code throws IllegalArgumentException, and so does null,
         * since null never equals a stored code.
         */
        public static AggregationType of(String code) {
            for (AggregationType v : AggregationType.values()){
                if(v.code.equals(code)){
                    return v;
                }
            }
            throw new IllegalArgumentException("Invalid AggregationType code: " + code);
        }
    }


    public enum EvaluationType{
        NOT_DISTINGUISH(0),   // 不区分
        HIGHER_BETTER(1),     // 越高越好
        LOWER_BETTER(2); // 越低越好

        private final int code;

        EvaluationType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Codes outside 0 to 2 throw IllegalArgumentException.
         */
        public static EvaluationType fromCode(int code){
            for (EvaluationType t : EvaluationType.values()){
                if(t.code == code){
                    return t;
                }
            }

            throw new IllegalArgumentException("Invalid EvaluationType code: " + code);
        }

    }


    /**
     * 千分位
     * 万分位
     * 无
     */
    public enum Separator{
        /**
         * THOUSAND and TEN_THOUSAND select different grouping text in DataModelBatchEditUtil; NONE
         * adds none.
         */
        THOUSAND, TEN_THOUSAND, NONE
    }

    /**
     * 数字
     * 百分比
     */
    public enum FormatType{
       /**
        * Routes a FormatContent to the number builder or the rate builder.
        */
       NUMBER, RATE
    }

    /**
     * Fields start null and are set one by one; the format builder needs separator and
     * decimalPlaces non-null because it switches on the first and unboxes the second.
     */
    public static class NumberFormatContent extends FormatContent{
        /**
         * 单位
         */
        private String unit;
        /**
         * 前缀
         */
        private String prefix;
        /**
         * 后缀
         */
        private String suffix;
        /**
         * 小数位
         */
        private Integer decimalPlaces;
        /**
         * 分隔符
         */
        private Separator separator;

        public NumberFormatContent() {
            super(FormatType.NUMBER);
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String getSuffix() {
            return suffix;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        public Integer getDecimalPlaces() {
            return decimalPlaces;
        }

        public void setDecimalPlaces(Integer decimalPlaces) {
            this.decimalPlaces = decimalPlaces;
        }

        public Separator getSeparator() {
            return separator;
        }

        public void setSeparator(Separator separator) {
            this.separator = separator;
        }
    }


    /**
     * Same fields as NumberFormatContent but tagged RATE, so it goes down the rate path, whose
     * steps mirror the number path.
     */
    public static class RateFormatContent extends FormatContent{
        /**
         * 单位
         */
        private String unit;
        /**
         * 前缀
         */
        private String prefix;
        /**
         * 后缀
         */
        private String suffix;
        /**
         * 小数位
         */
        private Integer decimalPlaces;
        /**
         * 分隔符
         */
        private Separator separator;

        public RateFormatContent() {
            super(FormatType.RATE);
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String getSuffix() {
            return suffix;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        public Integer getDecimalPlaces() {
            return decimalPlaces;
        }

        public void setDecimalPlaces(Integer decimalPlaces) {
            this.decimalPlaces = decimalPlaces;
        }

        public Separator getSeparator() {
            return separator;
        }

        public void setSeparator(Separator separator) {
            this.separator = separator;
        }
    }

    public EditContent getEditContent() {
        return editContent;
    }

    /**
     * Replaces the single held edit, so one DTO carries one edit at a time.
     */
    public void setEditContent(EditContent editContent) {
        this.editContent = editContent;
    }
}
