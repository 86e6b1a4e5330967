/*
 * Turns a formula of numeric indicator ids, the operators + - * / and parentheses into a flat list
 * of nodes in reading order rather than a nested tree. Each run of digits becomes an indicator
 * node whose id is that run. It carries the opening parentheses just before it as a prefix and the
 * closing parentheses right after it as a suffix. Each operator becomes its own node, and any
 * other character, such as a letter or a dot, is dropped. For "(1+2)*3" the list is indicator 1
 * with prefix "(", +, indicator 2 with suffix ")", *, indicator 3.
 */
package kd.ai.chatbi.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.chatbi.common.entity.ExpressionTreeNode;
import kd.bos.id.ID;

public class ExpressionParser {

	/**
	 * 解析表达式，支持以下格式：
	 * 1. 基础指标：1,2,3（数字字符串视为指标）
	 * 2. 运算符：+ - * /
	 * 3. 括号：( ) 可任意层级、任意内容组合
	 * 例如： ( (1 + 2) * (3 - 4) / 5 )
	 *
	 * @param formula 表达式字符串
	 * @return 解析后的节点列表
	 */
	public static List<ExpressionTreeNode> parse(String formula) {
		if (formula == null || formula.trim().isEmpty()) {
			return Collections.emptyList();
		}

		final List<ExpressionTreeNode> nodes = new ArrayList<>(8);
		final StringBuilder prefixBuilder = new StringBuilder();
		final StringBuilder token = new StringBuilder();

		// Whitespace must go first because the digit and ')' lookaheads test the very next
		// character; with "1 )" the ')' would otherwise not be attached to the indicator.
		formula = formula.replaceAll("\\s+", ""); // 去除所有空格
		int len = formula.length();

		for (int i = 0; i < len; i++) {
			char c = formula.charAt(i);

			if (c == '(') {
				prefixBuilder.append('(');
			} else if (Character.isDigit(c)) {
				token.append(c);

				// A number ends at the last character or before a non-digit, so "12" yields one
				// indicator with id "12", not two.
				boolean endOfNumber = (i == len - 1 || !Character.isDigit(formula.charAt(i + 1)));
				if (endOfNumber) {
					ExpressionTreeNode node = new ExpressionTreeNode();
					node.setType("indicator");
					node.setId(token.toString());
					node.setValue("");
					node.setKey(ID.genStringId());

					if (prefixBuilder.length() > 0) {
						node.setPrefix(prefixBuilder.toString());
						// Clearing the buffer keeps parentheses meant for one indicator from
						// leaking into the next; "((" before a number is stored as prefix "((".
						prefixBuilder.setLength(0);
					}

					// 统计紧跟其后连续的右括号
					StringBuilder suffixBuilder = new StringBuilder();
					// Closing parentheses are only recorded here; when the main loop later reaches
					// them no branch matches, so they are not counted twice.
					for (int j = i + 1; j < len && formula.charAt(j) == ')'; j++) {
						suffixBuilder.append(')');
					}
					if (suffixBuilder.length() > 0) {
						node.setSuffix(suffixBuilder.toString());
					}
					nodes.add(node);
					token.setLength(0);
				}

			} else if ("+-*/".indexOf(c) >= 0) {
				// 运算符节点
				ExpressionTreeNode node = new ExpressionTreeNode();
				node.setType("operator");
				node.setTitle(String.valueOf(c));
				node.setValue(String.valueOf(c));
				node.setKey(ID.genStringId());
				nodes.add(node);
			}
		}

		return nodes;
	}

}
