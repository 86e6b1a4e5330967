/*
 * Maps the Chinese label of an indicator kind to its constant name, NUM or RATE, returning null
 * when nothing matches.
 */
package kd.ai.chatbi.common;

public enum IndicatorType {

	NUM("数值"), RATE("比率");

	private final String cnName;

	IndicatorType(String cnName){
		this.cnName = cnName;
	}

	public static String fromCnName(String cnName) {
		for (IndicatorType m : values()) {
			if (m.cnName.equals(cnName)) {
				return m.name();
			}
		}
		return null;
	}
}
