/*
 * Plain bean of two lists, measures and dimensions, each item an untyped map; the keys inside are
 * not fixed by this class.
 */
package kd.ai.chatbi.common.entity;

import java.util.List;
import java.util.Map;

/**
 * The measures and dimensions an agent may use in an analysis.
 */
public class SearchConfigDTO {
    private List<Map<String, Object>> measures;
    private List<Map<String, Object>> dimensions;

    public List<Map<String, Object>> getMeasures() {
        return measures;
    }

    public void setMeasures(List<Map<String, Object>> measures) {
        this.measures = measures;
    }

    public List<Map<String, Object>> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<Map<String, Object>> dimensions) {
        this.dimensions = dimensions;
    }
}
