/*
 * Models one batch edit of data set fields as a single EditContent whose concrete subclass decides
 * what changes: a new data type, a new dimension/metric category, or a display format. Each
 * subclass passes its own fixed EditType to the base constructor, so the type tag and the payload
 * class agree and cannot change after construction. Display-format edits wrap a FormatContent that
 * is tagged the same way, as number or date, and DataSetBatchEditUtil.getFormat reads that tag to
 * choose which subclass to cast to. The two format contents are mutable beans filled through
 * setters, while the edit contents are immutable.
 */
package kd.ai.chatbi.common;

/**
 * 数据集批量编辑实体
 *
 */
public class DataSetBatchEditDTO {

    /**
     * 编辑内容
     */
    private EditContent editContent;

    /**
     * 编辑内容
     */
    public abstract static class EditContent {
        /**
         * Fixed by the subclass constructor, so readers can branch on getType() and cast to the
         * matching subclass.
         */
        private final EditType type;

        /**
         * Protected so that only subclasses choose the tag.
         */
        protected EditContent(EditType type) {
            this.type = type;
        }

        public EditType getType() {
            return type;
        }
    }

    /**
     * 数据类型编辑
     */
    public static class DataTypeEdit extends EditContent {
        /**
         * The target type; a DataTypeEdit always reports EditType.DATA_TYPE.
         */
        private final DataType newDataType;

        public DataTypeEdit(DataType newDataType) {
            super(EditType.DATA_TYPE);
            this.newDataType = newDataType;
        }

        public DataType getNewDataType() {
            return newDataType;
        }
    }


    /**
     * 数据分类编辑
     */
    public static class CategoryEdit extends EditContent {
        private final DataCategory newCategory;

        public CategoryEdit(DataCategory newCategory) {
            super(EditType.CATEGORY);
            this.newCategory = newCategory;
        }

        public DataCategory getNewCategory() {
            return newCategory;
        }
    }


    /**
     * 显示格式编辑
     */
    public static class DisplayFormatEdit extends EditContent {
        /**
         * Holds the number or date settings; its own FormatType, not this edit's type, tells which
         * of the two it is.
         */
        private final FormatContent formatContent;

        public DisplayFormatEdit(FormatContent formatContent) {
            super(EditType.DISPLAY_FORMAT);
            this.formatContent = formatContent;
        }

        public FormatContent getFormatContent() {
            return formatContent;
        }
    }

    /**
     * 显示格式内容
     */
    public abstract static class FormatContent {
        /**
         * Set once by NumberFormatContent (NUMBER) or DateFormatContent (DATE) in their
         * no-argument constructors.
         */
        private final FormatType formatType;

        protected FormatContent(FormatType formatType) {
            this.formatType = formatType;
        }

        public FormatType getFormatType() {
            return formatType;
        }
    }

    /**
     * 编辑类型枚举
     */
    public enum EditType {
        DATA_TYPE,
        CATEGORY,
        DISPLAY_FORMAT
    }

    /**
     * 格式内容类型枚举
     */
    public enum FormatType {
        NUMBER,
        DATE
    }

    /**
     * 数据类型枚举
     */
    public enum DataType {
        /**
         * Each constant carries a code used for lookup; only NUMBER's code, NUM, differs from the
         * constant name.
         */
        TEXT("TEXT"),
        NUMBER("NUM"),
        DATE("DATE");

        private final String val;

        DataType(String val) {
            this.val = val;
        }

        public String getVal() {
            return val;
        }

        /**
         * Linear search on the code, not the constant name: of("NUM") gives NUMBER, while
         * of("NUMBER"), an unknown code or null all give null, so callers must handle a null
         * result.
         */
        public static DataType of(String val) {
            for (DataType dataType : DataType.values()) {
                if (dataType.getVal().equals(val)) {
                    return dataType;
                }
            }
            return null;
        }
    }

    /**
     * 数据分类枚举
     */
    public enum DataCategory {
        DIMENSION,
        METRIC
    }

    /**
     * 显示格式替换的数字分隔符
     */
    public enum Separator {
        // 千分位
        THOUSAND,
        // 万分位
        TEN_THOUSAND,
        // 无分隔符
        NONE
    }


    /**
     * 数字格式化内容
     */
    public static class NumberFormatContent extends FormatContent {

        /**
         * 数据单位
         */
        private String unit;

        /**
         * 格式前缀
         */
        private String prefix;

        /**
         * 格式后缀
         */
        private String suffix;

        /**
         * 小数位数
         */
        private Integer decimalPlaces;

        /**
         * 分隔符
         */
        private Separator separator;


        /**
         * Starts with every setting null; the formatting util switches on separator and unboxes
         * decimalPlaces, so both need values before the content is formatted.
         */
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
     * 日期格式化内容
     */
    public static class DateFormatContent extends FormatContent {

        /**
         * 日期格式
         */
        private String pattern;

        /**
         * 格式前缀
         */
        private String prefix;

        /**
         * 格式后缀
         */
        private String suffix;

        /**
         * The pattern must be set before formatting, since it is passed straight to
         * SimpleDateFormat.
         */
        public DateFormatContent() {
            super(FormatType.DATE);
        }

        public String getPattern() {
            return pattern;
        }

        public void setPattern(String pattern) {
            this.pattern = pattern;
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

    }

    public EditContent getEditContent() {
        return editContent;
    }

    public void setEditContent(EditContent editContent) {
        this.editContent = editContent;
    }
}
