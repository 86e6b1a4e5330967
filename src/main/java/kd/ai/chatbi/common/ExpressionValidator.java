/*
 * Checks that an arithmetic expression is well formed without evaluating it. tokenize splits the
 * text into parentheses, the operators + - * / and value tokens, where a value is any run of other
 * non-space characters, so names in any script count as operands. parseExpression and parseTerm
 * then walk the tokens by recursive descent, sharing one cursor. isValidExpression accepts only
 * when that walk succeeds and the cursor has passed the last token. All operators are treated
 * alike, since only structure is checked, not precedence.
 */
package kd.ai.chatbi.common;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ExpressionValidator {
    // Token 类型
    private enum TokenType {
        /**
         * Token kinds the grammar distinguishes; every operand, numeric or not, is a VALUE.
         */
        LEFT_PAREN, RIGHT_PAREN, OPERATOR, VALUE
    }

    // Token 类
    private static class Token {
        private final TokenType type;
        private final String value;

        Token(TokenType type, String value) {
            this.type = type;
            this.value = value;
        }

        TokenType getType() {
            return type;
        }

        String getValue() {
            return value;
        }
    }

    // 词法分析
    private static List<Token> tokenize(String expression) {
        List<Token> tokens = new ArrayList<>();
        if (expression == null || expression.trim().isEmpty()) {
            return tokens;
        }

        char[] chars = expression.toCharArray();
        int index = 0;
        int len = chars.length;

        while (index < len) {
            char c = chars[index];

            if (Character.isWhitespace(c)) {
                index++;
                continue;
            }

            if (c == '(') {
                tokens.add(new Token(TokenType.LEFT_PAREN, "("));
                index++;
                continue;
            }

            if (c == ')') {
                tokens.add(new Token(TokenType.RIGHT_PAREN, ")"));
                index++;
                continue;
            }

            if (isOperator(c)) {
                tokens.add(new Token(TokenType.OPERATOR, String.valueOf(c)));
                index++;
                continue;
            }

            // 提取指标（不含括号和运算符）
            String value = extractValue(chars, index);
            if (value != null) {
                tokens.add(new Token(TokenType.VALUE, value));
                // The cursor jumps past the whole value so the next loop step starts at the
                // character that ended it.
                index += value.length();
                continue;
            }

            // 非法字符
            index++;
        }

        return tokens;
    }

    private static boolean isOperator(char c) {
        return c == '+' || c == '-' || c == '*' || c == '/';
    }

    /**
     * Scans forward from startIndex until a parenthesis, operator, whitespace or the end, and
     * returns that run, or null if the first character already ends it.
     */
    private static String extractValue(char[] chars, int startIndex) {
        int endIndex = startIndex;
        while (endIndex < chars.length) {
            char c = chars[endIndex];
            if (c == '(' || c == ')' || isOperator(c) || Character.isWhitespace(c)) {
                break;
            }
            endIndex++;
        }
        if (endIndex > startIndex) {
            return new String(chars, startIndex, endIndex - startIndex);
        }
        return null;
    }

    // 递归下降解析
    private static boolean parseExpression(List<Token> tokens, AtomicInteger index) {
        // Grammar: expression = term (operator term)*. A token other than an operator ends the
        // expression without failing, leaving a ')' for the caller that opened it.
        if (!parseTerm(tokens, index)) return false;

        while (index.get() < tokens.size()) {
            Token token = tokens.get(index.get());
            if (token.getType() == TokenType.OPERATOR) {
                index.incrementAndGet(); // 消费运算符
                if (!parseTerm(tokens, index)) {
                    return false;
                }
            } else {
                break;
            }
        }

        return true;
    }

    private static boolean parseTerm(List<Token> tokens, AtomicInteger index) {
        // Running out of tokens where a term is needed fails, which rejects a trailing operator
        // such as "A + B -".
        if (index.get() >= tokens.size()) return false;

        Token token = tokens.get(index.get());

        // A term is either one value or a parenthesised expression; an operator in this position
        // fails, so "+ A" and "A + + B" are rejected.
        if (token.getType() == TokenType.VALUE) {
            index.incrementAndGet(); // 消费 VALUE
            return true;
        } else if (token.getType() == TokenType.LEFT_PAREN) {
            index.incrementAndGet(); // 消费 '('
            if (!parseExpression(tokens, index)) {
                return false;
            }
            // The nested expression must stop exactly at a ')', otherwise "(A + B" fails here.
            if (index.get() < tokens.size() && tokens.get(index.get()).getType() == TokenType.RIGHT_PAREN) {
                index.incrementAndGet(); // 消费 ')'
                return true;
            } else {
                return false; // 缺少 ')'
            }
        }

        return false;
    }

    // 公开调用方法
    public static boolean isValidExpression(String expression) {
        List<Token> tokens = tokenize(expression);
        if (tokens.isEmpty()) {
            return true; // 空字符串视为合法
        }

        // AtomicInteger serves as a mutable cursor handed through the recursive calls, so each
        // level sees how far the others consumed.
        AtomicInteger index = new AtomicInteger(0);
        boolean result = parseExpression(tokens, index);
        // The full-consumption check rejects leftovers: for "A + B )" parsing stops at the ')'
        // with the cursor at 3 of 4 tokens, so the result is false; for "(A+B)*C" all 7 tokens are
        // consumed and it is true.
        return result && index.get() == tokens.size(); // 必须完整解析整个表达式
    }

    // 测试方法
    public static void main(String[] args) {
        // Prints the result for each sample; the helpers only choose the label and do not compare
        // the result with an expectation.
        testValid("((时间-速度)/长度)");
        testValid("AB"); // 表达式内容不强制
        testValid("A + B");
        testValid("(a + b) * (c - d)");
        testValid("中文(测试) + 123");
        testValid("A + B - C )");

        testInvalid("A + B -"); // 结尾为运算符
        testInvalid("( 时间 * 速度 + ( a - b ) / 长度 "); // 缺少右括号
        testInvalid("A + + B"); // 连续运算符
        testInvalid("A + B )"); // 右括号非法
        testInvalid("+ A"); // 表达式以运算符开头
        testInvalid("(A + B"); // 缺少右括号
    }

    private static void testValid(String expression) {
        boolean result = isValidExpression(expression);
        System.out.printf("✅ 合法：'%s' → %s%n", expression, result);
    }

    private static void testInvalid(String expression) {
        boolean result = isValidExpression(expression);
        System.out.printf("❌ 非法：'%s' → %s%n", expression, result);
    }
}
