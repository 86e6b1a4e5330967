/*
 * Turns a flat list of formula tokens into an immutable binary tree and checks whether terms of
 * the formula cancel. parseFormula first flattens the tokens into strings (operators, one entry
 * per bracket character, and "#" plus id for each metric), then parses them by recursive descent,
 * parseSum calling parseProduct calling parseOperand, all moving one shared cursor. canSimplify
 * expands the tree into a sum of products and reports whether any term or factor dropped out along
 * the way.
 */
package kd.ai.chatbi.common.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A metric formula as an expression tree, built from the flat token list of ExpressionParser
 * (metrics with their brackets as prefix/suffix, operators + - * /).
 */
public class IndicatorExpression {

    /**
     * '#' marks a metric leaf with id set and both children null; otherwise op is + - * / and both
     * children are set.
     */
    private final char op;
    private final String id;
    private final IndicatorExpression left;
    private final IndicatorExpression right;

    private IndicatorExpression(char op, String id, IndicatorExpression left, IndicatorExpression right) {
        this.op = op;
        this.id = id;
        this.left = left;
        this.right = right;
    }

    /**
     * Parses the tokens with the usual precedence (* and / before + and -, brackets first).
     *
     * @throws IllegalArgumentException when the tokens are not a well-formed formula
     */
    public static IndicatorExpression parseFormula(List<ExpressionTreeNode> tokens) {
        // E.g. metric 7 with prefix "(", operator "+" and metric 8 with suffix ")" flatten to
        // ["(", "#7", "+", "#8", ")"].
        List<String> flat = new ArrayList<>();
        for (ExpressionTreeNode node : tokens) {
            if ("operator".equals(node.getType())) {
                flat.add(node.getValue() != null && !node.getValue().isEmpty() ? node.getValue() : node.getTitle());
                continue;
            }
            addBrackets(flat, node.getPrefix());
            flat.add("#" + node.getId());
            addBrackets(flat, node.getSuffix());
        }
        // A one-element array serves as a cursor that every recursive call can advance.
        int[] pos = {0};
        IndicatorExpression expression = parseSum(flat, pos);
        // Tokens left over after a full parse, such as a stray ")", make the formula malformed.
        if (pos[0] != flat.size()) {
            throw new IllegalArgumentException("Unexpected token " + flat.get(pos[0]));
        }
        return expression;
    }

    /**
     * True when terms of the formula cancel out, e.g. "A - A", "A / A" or "A * B / A".
     */
    public static boolean canSimplify(IndicatorExpression expression) {
        // The flag is passed as an array so nested expand calls can set it.
        boolean[] cancelled = {false};
        expression.expand(cancelled);
        return cancelled[0];
    }

    private static void addBrackets(List<String> flat, String brackets) {
        if (brackets != null) {
            for (char c : brackets.toCharArray()) {
                flat.add(String.valueOf(c));
            }
        }
    }

    private static IndicatorExpression parseSum(List<String> tokens, int[] pos) {
        IndicatorExpression result = parseProduct(tokens, pos);
        // The loop builds left-associative nodes, so A - B + C becomes (A - B) + C.
        while (pos[0] < tokens.size() && ("+".equals(tokens.get(pos[0])) || "-".equals(tokens.get(pos[0])))) {
            char op = tokens.get(pos[0]++).charAt(0);
            result = new IndicatorExpression(op, null, result, parseProduct(tokens, pos));
        }
        return result;
    }

    private static IndicatorExpression parseProduct(List<String> tokens, int[] pos) {
        IndicatorExpression result = parseOperand(tokens, pos);
        // Same loop for * and /, run beneath parseSum, which gives them higher precedence: A + B *
        // C groups as A + (B * C).
        while (pos[0] < tokens.size() && ("*".equals(tokens.get(pos[0])) || "/".equals(tokens.get(pos[0])))) {
            char op = tokens.get(pos[0]++).charAt(0);
            result = new IndicatorExpression(op, null, result, parseOperand(tokens, pos));
        }
        return result;
    }

    private static IndicatorExpression parseOperand(List<String> tokens, int[] pos) {
        if (pos[0] >= tokens.size()) {
            throw new IllegalArgumentException("Formula ends too early");
        }
        String token = tokens.get(pos[0]++);
        // A bracket restarts at parseSum, so its content binds tighter than anything outside it.
        if ("(".equals(token)) {
            IndicatorExpression inner = parseSum(tokens, pos);
            if (pos[0] >= tokens.size() || !")".equals(tokens.get(pos[0]++))) {
                throw new IllegalArgumentException("Missing )");
            }
            return inner;
        }
        if (token.startsWith("#")) {
            return new IndicatorExpression('#', token.substring(1), null, null);
        }
        // Reached when an operator or ")" stands where an operand belongs, e.g. "+ A" or "A + *
        // B".
        throw new IllegalArgumentException("Unexpected token " + token);
    }

    /**
     * Expands the expression into a sum of products: each product maps a factor (a metric id, or
     * a bracketed sum that a division cannot spread over) to its power, with a whole coefficient.
     * Sets cancelled[0] when a sum loses a product to a zero coefficient or a product loses a
     * factor to power zero.
     */
    private Map<Map<String, Integer>, Integer> expand(boolean[] cancelled) {
        // Products are themselves TreeMaps, so their text lists factors in sorted order; comparing
        // by that text makes equal products share one key.
        Map<Map<String, Integer>, Integer> sum = new TreeMap<>(IndicatorExpression::compareProducts);
        if (op == '#') {
            Map<String, Integer> product = new TreeMap<>();
            product.put(id, 1);
            sum.put(product, 1);
            return sum;
        }
        // Both sides are expanded first, so a cancellation inside either side sets the flag even
        // if the outer operator hides it.
        Map<Map<String, Integer>, Integer> a = left.expand(cancelled);
        Map<Map<String, Integer>, Integer> b = right.expand(cancelled);
        if (op == '+' || op == '-') {
            sum.putAll(a);
            // Subtraction negates coefficients; for A - A the product {A=1} sums 1 + -1 = 0, is
            // removed and the flag is set.
            b.forEach((product, coefficient) -> addTo(sum, product, op == '+' ? coefficient : -coefficient, cancelled));
            return sum;
        }
        // Division spreads only over a single product with coefficient 1 or -1; A/(B+C) or
        // A/(B+B), whose coefficient is 2, keeps the divisor as one factor.
        if (op == '/' && !(b.size() == 1 && Math.abs(b.values().iterator().next()) == 1)) {
            // A divisor that is a real sum stays one factor.
            Map<String, Integer> atom = new TreeMap<>();
            // The atom is named after the divisor's text, so equal divisors give equal atoms and
            // A/(B+C) - A/(B+C) still cancels.
            atom.put("(" + b + ")", 1);
            b = new TreeMap<>(IndicatorExpression::compareProducts);
            b.put(atom, 1);
        }
        for (Map.Entry<Map<String, Integer>, Integer> x : a.entrySet()) {
            for (Map.Entry<Map<String, Integer>, Integer> y : b.entrySet()) {
                Map<String, Integer> product = new TreeMap<>(x.getKey());
                // Division subtracts the divisor's powers; for A*B/A the power of A goes 1 - 1 =
                // 0, A is removed and {B=1} remains with the flag set.
                int sign = op == '/' ? -1 : 1;
                y.getKey().forEach((factor, power) -> {
                    int newPower = product.getOrDefault(factor, 0) + sign * power;
                    if (newPower == 0) {
                        product.remove(factor);
                        cancelled[0] = true;
                    } else {
                        product.put(factor, newPower);
                    }
                });
                // Coefficients multiply, so a -1 divisor flips the sign; equal products from
                // different pairs are merged by addTo.
                addTo(sum, product, x.getValue() * y.getValue(), cancelled);
            }
        }
        return sum;
    }

    private static void addTo(Map<Map<String, Integer>, Integer> sum, Map<String, Integer> product, int coefficient,
                              boolean[] cancelled) {
        // Merges a product into the sum; a total of zero removes it and records a cancellation, as
        // in A + B - B.
        int total = sum.getOrDefault(product, 0) + coefficient;
        if (total == 0) {
            sum.remove(product);
            cancelled[0] = true;
        } else {
            sum.put(product, total);
        }
    }

    private static int compareProducts(Map<String, Integer> a, Map<String, Integer> b) {
        return a.toString().compareTo(b.toString());
    }
}
