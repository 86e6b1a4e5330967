/*
 * Mutable bean used both as a node of a metric tree and as one token of a flat formula.
 * IndicatorExpression.parseFormula reads only type, value or title, prefix, id and suffix from
 * each token; the other fields travel with the JSON. Nodes are created either empty, for Jackson,
 * or with the five core values.
 */
package kd.ai.chatbi.common.entity;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A node of a metric tree, or a token of a metric formula: a metric (type "indicator", id = the
 * metric's entry id, prefix/suffix = the brackets around it) or an operator (type "operator",
 * title/value = + - * /). A node without children is a leaf. The JSON is written with fastjson,
 * by the front-end control, and read with a plain Jackson ObjectMapper.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpressionTreeNode {
    /**
     * parseFormula turns it into the operand token "#" plus id, e.g. id 42 becomes "#42".
     */
    private String id;
    private String title;
    /**
     * For operator tokens parseFormula uses value first and falls back to title when value is null
     * or empty.
     */
    private String value;
    /**
     * Only "operator" is tested; any other type, null included, is read as a metric.
     */
    private String type;
    private String key;
    /**
     * Each character becomes its own token, so a prefix "((" opens two brackets; a null prefix
     * adds nothing.
     */
    private String prefix;
    private String suffix;
    private String formula;
    private String formulaText;
    /**
     * Null or empty for a leaf.
     */
    private List<ExpressionTreeNode> children;

    /**
     * Jackson needs this no-argument constructor to create a node before setting properties.
     */
    public ExpressionTreeNode() {
    }

    /**
     * Leaves prefix, suffix, formula, formulaText and children null.
     */
    public ExpressionTreeNode(String id, String title, String value, String type, String key) {
        this.id = id;
        this.title = title;
        this.value = value;
        this.type = type;
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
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

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getFormulaText() {
        return formulaText;
    }

    public void setFormulaText(String formulaText) {
        this.formulaText = formulaText;
    }

    public List<ExpressionTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<ExpressionTreeNode> children) {
        this.children = children;
    }
}
