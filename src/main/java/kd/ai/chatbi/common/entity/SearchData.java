/*
 * Plain bean pairing column descriptions with result rows as maps; nothing here checks that row
 * keys match the fields' codes or aliases.
 */
package kd.ai.chatbi.common.entity;

import java.util.List;
import java.util.Map;

/**
 * The result of a query: field descriptions and the rows.
 */
public class SearchData {
    private List<Field> fields;
    private List<Map<String, Object>> values;

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    public List<Map<String, Object>> getValues() {
        return values;
    }

    public void setValues(List<Map<String, Object>> values) {
        this.values = values;
    }
}
