/*
 * Holds the node-type enum whose strings match the type values of ExpressionTreeNode.
 */
package kd.ai.chatbi.common;

/**
 * Helpers of the metric-tree nodes (see entity.ExpressionTreeNode and ExpressionParser).
 */
public class ExpressionTReeNodeUtil {

    /**
     * The type of a node: a metric or an operator between metrics.
     */
    public enum ExpressionType {
        INDICATOR("indicator"),
        OPERATOR("operator");

        /**
         * The lowercase text is what a node's type holds; IndicatorExpression.parseFormula
         * compares against "operator".
         */
        private final String type;

        ExpressionType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
