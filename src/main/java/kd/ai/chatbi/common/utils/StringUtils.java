/*
 * Null-safe checks of strings for being empty or blank, and for equality.
 */
package kd.ai.chatbi.common.utils;

/**
 * Null-safe string checks.
 */
public class StringUtils {

    /**
     * True for null, "" and text of whitespace only.
     */
    public static boolean isBlank(String str) {
        // String.trim only removes characters up to U+0020, so a full-width space (U+3000) does
        // not count as blank.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * True for null and "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * True when both are null or both hold the same text.
     */
    public static boolean equals(String str1, String str2) {
        // Two nulls are equal, and a null is never equal to a non-null string.
        return str1 == null ? str2 == null : str1.equals(str2);
    }
}
