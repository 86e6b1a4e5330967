/*
 * Checks formula strings through two independent entry points. isValidFormula does a light screen:
 * empty formulas pass, a missing set of allowed fields fails, and doubled braces fail.
 * validateParentheses matches round, square and curly brackets with a stack and rejects a trailing
 * operator, ignoring all other characters.
 */
package kd.ai.chatbi.common;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormulaValidator {

	// 定义字段匹配的正则表达式（匹配 {字段名}）
	private static final String FIELD_PATTERN_STR = "\\{([^}]+)\\}";
	private static final Pattern FIELD_PATTERN = Pattern.compile(FIELD_PATTERN_STR);

	// 定义合法的表达式结构正则表达式
	private static final String VALID_FORMULA_PATTERN_STR =
			"(\\QFIELD_PLACEHOLDER\\E|[0-9+\\-*/.() \\t])+";
	private static final Pattern VALID_FORMULA_PATTERN = Pattern.compile(VALID_FORMULA_PATTERN_STR);

	/**
	 * 验证计算公式的合法性
	 *
	 * @param formula        要验证的计算公式
	 * @param allowedFields  允许的基础指标字段
	 * @return               表达式是否合法
	 */
	public static boolean isValidFormula(String formula, Set<String> allowedFields) {
		if (formula == null || formula.isEmpty()) {
			// An empty formula passes before allowedFields is looked at, so it is accepted even
			// when no fields are given.
			return true;
		}
		if (allowedFields == null || allowedFields.isEmpty()) {
			return false;
		}
		// 检查是否有非法的 {{ 或 }}
		if (formula.contains("{{") || formula.contains("}}")) {
			return false;
		}

		// Reaching here means only the emptiness and doubled-brace checks were applied; field
		// names and operators are not examined by this method.
		return true;
	}

	/**
	 * 内部方法，用于验证表达式的结构和字段合法性
	 */
	private static boolean isValidFormulaInternal(String formula, Set<String> allowedFields) {
	    Matcher fieldMatcher = FIELD_PATTERN.matcher(formula);
	    StringBuffer sb = new StringBuffer();
	    boolean allFieldsValid = true;

	    while (fieldMatcher.find()) {
	        String fieldName = fieldMatcher.group(1);
	        if (!allowedFields.contains(fieldName)) {
	            allFieldsValid = false;
	            break; // 不合法，提前退出
	        }
	        fieldMatcher.appendReplacement(sb, "FIELD_PLACEHOLDER");
	    }

	    fieldMatcher.appendTail(sb);
	    String replacedFormula = sb.toString();

	    // 验证表达式结构
	    boolean isStructureValid = VALID_FORMULA_PATTERN.matcher(replacedFormula).matches();
	    boolean hasFields = formula.contains("{") && formula.contains("}");
	    return isStructureValid && allFieldsValid && hasFields;
	}

	public static boolean validateParentheses(String expression) {
		// 如果表达式为空或null，视为合法
		if (expression == null || expression.trim().isEmpty()) {
			return true;
		}
		// 如果表达式的尾是运算符，视为非法
		if (expression.trim().endsWith("+") || expression.trim().endsWith("-")
				|| expression.trim().endsWith("*") || expression.trim().endsWith("/")) {
			// The text is trimmed before the test, so "A + " with trailing spaces also fails.
			return false;
		}
		// 定义左右括号的映射关系
		Map<Character, Character> bracketMap = new HashMap<Character, Character>(8);
		// Keyed by closing bracket so a closer can look up the opener it needs; containsValue then
		// recognises openers.
		bracketMap.put(')', '(');
		bracketMap.put(']', '[');
		bracketMap.put('}', '{');

		Deque<Character> stack = new ArrayDeque<>();
		char[] chars = expression.toCharArray();

		for (char c : chars) {
			if (bracketMap.containsValue(c)) {
				// 左括号，入栈
				stack.push(c);
			} else if (bracketMap.containsKey(c)) {
				// 右括号，检查栈是否为空
				if (stack.isEmpty()) {
					return false;
				}
				// 弹出栈顶元素并检查是否匹配
				char leftBracket = stack.pop();
				// The opener on top of the stack must be the one this closer needs; for "( [ ) ]"
				// the ')' pops '[' and the check fails.
				if (leftBracket != bracketMap.get(c)) {
					return false;
				}
			}
		}

		// 最终栈应为空表示所有括号都匹配
		return stack.isEmpty();
	}

	// 测试用例
	public static void main(String[] args) {
		// Prints each case's result; the expected value appears only in the trailing comments and
		// is not asserted.
		String validCase1 = "( 时间  *  速度  +  ( a - b ) /  长度 )";
		String validCase2 = "中文(测试123) + 英文(abc)";
		String validCase3 = "((x + y) * (z - w))";

		String invalidCase1 = "( 时间 * ( 速度 + a )"; // 缺少闭合右括号
		String invalidCase2 = ") 时间 * 速度 (";    // 提前出现右括号

		String invalidCase3 = "( [ ) ]";        // 左右括号类型不匹配

		System.out.println("合法案例1：" + validateParentheses(validCase1)); // 应为 true
		System.out.println("合法案例2：" + validateParentheses(validCase2)); // 应为 true
		System.out.println("合法案例3：" + validateParentheses(validCase3)); // 应为 true

		System.out.println("非法案例1：" + validateParentheses(invalidCase1)); // 应为 false
		System.out.println("非法案例2：" + validateParentheses(invalidCase2)); // 应为 false
		System.out.println("非法案例3：" + validateParentheses(invalidCase3)); // 应为 false
	}
}
