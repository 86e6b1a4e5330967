/*
 * Maps the Chinese yes/no label to its stored code, "0" or "1"; fromCnName returns null for any
 * other or null label.
 */
package kd.ai.chatbi.common;

public enum IsUseSecondComputer {

	NO("否", "0"), YES("是", "1");

	private final String cnName;

	private final String code;

	IsUseSecondComputer(String cnName, String code){
		this.cnName = cnName;
		this.code = code;
	}

	public static String fromCnName(String cnName) {
		for (IsUseSecondComputer rule : values()) {
			if (rule.cnName.equals(cnName)) {
				return rule.code;
			}
		}
		return null;
	}

}
