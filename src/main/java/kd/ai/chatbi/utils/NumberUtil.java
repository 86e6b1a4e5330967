/*
 * Builds a string of random decimal digits from a shared SecureRandom, drawing one nextInt(10) per
 * digit.
 */
package kd.ai.chatbi.utils;

import java.security.SecureRandom;

public class NumberUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 指定位数的随机数字串（可以 0 开头）
     */
    public static String getRandomNumber(int digits) {
        // Zero or negative digits give an empty string. The max keeps a negative count from
        // reaching the StringBuilder capacity argument.
        StringBuilder sb = new StringBuilder(Math.max(digits, 0));
        for (int i = 0; i < digits; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }
}
