/*
 * Checks data-source field names and codes for characters that would disturb queries, and cleans
 * them up. All the checks share matchedChars, which tests a text one character at a time against a
 * single-character pattern. The name checks use DataSetBalkReplaceUtil.CHARACTER_PATTERN, and the
 * code checks use CODE_SYMBOL. The two clean-up methods turn each run of matched characters into
 * one "_" and then trim "_" from both ends. generateNextDataSourceName is the only method here
 * that queries the database.
 */
package kd.ai.chatbi.common.utils;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import kd.ai.chatbi.common.DataSetBalkReplaceUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks and clean-up of the names and codes of data-source fields, so that they do not disturb
 * the queries built on them. A field name may hold letters, digits, Chinese characters, "." and
 * "_" (as in DataSetBalkReplaceUtil); a field code letters (also Chinese), digits and "_".
 */
public class DataSourceFieldValidatorUtil {

    /**
     * Form whose "name" property generateNextDataSourceName searches for a taken name.
     */
    private static final String DATA_SOURCE_FORM = "cbi_datasource";

    /**
     * Matches one character that is not a Unicode letter (Chinese included), a Unicode digit or
     * "_". matchedChars uses it one character at a time, and generateCode appends "+" to it to
     * cover runs.
     */
    private static final Pattern CODE_SYMBOL = Pattern.compile("[^\\p{L}\\p{N}_]");

    /**
     * True when the field name holds a character that disturbs queries.
     */
    public static boolean checkInvalid(String name) {
        // A null name gives an empty set, so it counts as valid.
        return !getMatchedInvalidFieldNameSymbols(name).isEmpty();
    }

    /**
     * The characters of the field name that disturb queries, in order of first appearance.
     */
    public static Set<Character> getMatchedInvalidFieldNameSymbols(String name) {
        return matchedChars(name, DataSetBalkReplaceUtil.CHARACTER_PATTERN);
    }

    /**
     * True when the field code holds a symbol (anything but letters, digits and "_").
     */
    public static boolean containsSymbol(String code) {
        return !getMatchedInvalidSymbols(code).isEmpty();
    }

    /**
     * The symbols of the field code, in order of first appearance.
     */
    public static Set<Character> getMatchedInvalidSymbols(String code) {
        return matchedChars(code, CODE_SYMBOL);
    }

    /**
     * The display name with each run of characters that disturb queries made one "_", without
     * "_" at its ends; e.g. "金额(元)" gives "金额_元".
     */
    public static String replaceFieldName(String displayName) {
        if (displayName == null) {
            return null;
        }
        // The shared pattern is wrapped in a group before "+", so the quantifier covers the whole
        // pattern and not just its last element.
        return trimUnderscores(displayName.replaceAll("(" + DataSetBalkReplaceUtil.CHARACTER_PATTERN.pattern() + ")+", "_"));
    }

    /**
     * A code without symbols made from the field code: each run of symbols becomes one "_", and
     * "_" at the ends is dropped; e.g. "org.number" gives "org_number".
     */
    public static String generateCode(String fieldCode) {
        if (fieldCode == null) {
            return null;
        }
        // For example, "__a..b__" first becomes "__a_b__" and is then trimmed to "a_b". A code
        // made only of symbols gives "". Runs of "_" that were already inside the code are kept.
        return trimUnderscores(fieldCode.replaceAll(CODE_SYMBOL.pattern() + "+", "_"));
    }

    /**
     * The name when no data source has it yet, else the first of name_1, name_2, ... that is
     * free.
     */
    public static String generateNextDataSourceName(String name) {
        String candidate = name;
        // Each pass runs one existence query. Every suffix is added to the original name, so with
        // "sales" and "sales_1" taken the result is "sales_2", never "sales_1_1".
        for (int i = 1; QueryServiceHelper.exists(DATA_SOURCE_FORM, new QFilter[]{new QFilter("name", "=", candidate)}); i++) {
            candidate = name + "_" + i;
        }
        return candidate;
    }

    private static Set<Character> matchedChars(String text, Pattern pattern) {
        Set<Character> chars = new LinkedHashSet<>();
        if (text != null) {
            for (char c : text.toCharArray()) {
                // Each character is matched on its own with matches(), so the pattern must
                // describe exactly one character. The LinkedHashSet drops repeats and keeps
                // first-seen order, so "a-b-c" gives just ['-'].
                if (pattern.matcher(String.valueOf(c)).matches()) {
                    chars.add(c);
                }
            }
        }
        return chars;
    }

    private static String trimUnderscores(String text) {
        // Only leading and trailing "_" are removed; "__" inside the text stays.
        return text.replaceAll("^_+|_+$", "");
    }
}
