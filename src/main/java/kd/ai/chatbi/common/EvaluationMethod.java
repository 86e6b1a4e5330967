/*
 * Maps the Chinese label of an evaluation direction to its stored code ("0", "1" or "2");
 * fromCnName returns null for an unknown or null label.
 */
package kd.ai.chatbi.common;

public enum EvaluationMethod {

	NO_DISTINCTION("不区分", "0"), HIGHER_BETTER("越高越好", "1"), LOWER_BETTER("越低越好", "2");

	private final String cnName;

	private final String code;

	EvaluationMethod(String cnName, String code){
		this.cnName = cnName;
		this.code = code;
	}

	public static String fromCnName(String cnName) {
		for (EvaluationMethod m : values()) {
			if (m.cnName.equals(cnName)) {
				return m.code;
			}
		}
		return null;
	}
}
