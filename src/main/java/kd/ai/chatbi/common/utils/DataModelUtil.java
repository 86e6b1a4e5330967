/*
 * Finds duplicate rows in an entry collection by the values of chosen fields and reports their
 * 1-based row numbers as text. Each row becomes a list of trimmed strings that serves as a map
 * key.
 */
package kd.ai.chatbi.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Checks on the entry rows of data-model forms.
 */
public class DataModelUtil {

    /**
     * The row numbers (1-based) of the rows whose values of the keys occur in more than one row,
     * joined with "、", or "" when no row repeats. Rows whose values are all blank are not
     * compared; a base-data value is compared by its primary key.
     */
    public static String ifExistSameRecordInCollection(DynamicObjectCollection rows, List<String> keys) {
        if (rows == null || keys == null || keys.isEmpty()) {
            return "";
        }
        // List keys compare element by element, so two rows whose values match in every key land
        // in the same bucket.
        Map<List<String>, List<Integer>> rowsByValue = new HashMap<>(rows.size());
        // Keeps each non-blank row's value in row order; the same value can appear more than once.
        List<List<String>> order = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            List<String> value = new ArrayList<>(keys.size());
            boolean allBlank = true;
            for (String key : keys) {
                Object v = row.get(key);
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                }
                // Trimmed text is compared, so " x" and "x" count as equal, and a missing value
                // becomes "".
                String text = v == null ? "" : String.valueOf(v).trim();
                // A row counts as blank only when every key's text is empty; one filled key is
                // enough to compare it.
                allBlank &= text.isEmpty();
                value.add(text);
            }
            if (!allBlank) {
                rowsByValue.computeIfAbsent(value, k -> new ArrayList<>()).add(i + 1);
                order.add(value);
            }
        }
        // Groups of more than one row are merged and sorted: rows A, B, A, blank, B give groups
        // [1,3] and [2,5], and the result is "1、2、3、5", which no longer shows which rows match
        // each other.
        return order.stream().distinct().map(rowsByValue::get).filter(list -> list.size() > 1)
                .flatMap(List::stream).sorted().map(String::valueOf).collect(Collectors.joining("、"));
    }
}
