/*
 * Maps the Chinese label of a reach rule to its stored code ("0", "1" or "2"); fromCnName returns
 * null for an unknown or null label.
 */
package kd.ai.chatbi.common;

public enum ReachRule {

	NOT_INVOLVED("不涉及", "0"), COMPARE("指标对比", "1"), FIXED_THRESHOLD("固定阈值", "2");

	private final String cnName;

	private final String code;

	ReachRule(String cnName, String code){
		this.cnName = cnName;
		this.code = code;
	}

	public static String fromCnName(String cnName) {
		for (ReachRule rule : values()) {
			if (rule.cnName.equals(cnName)) {
				return rule.code;
			}
		}
		return null;
	}

}
