/*
 * Jackson bean for one metric entry of a rule; unknown JSON keys are skipped and all three parts
 * stay raw text. The SDK's trdmetric Metric has the same simple name, so imports must name this
 * package.
 */
package kd.ai.chatbi.dslengine.dslrule.datamodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 规则中的指标（名称、取值、排序方向）
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Metric {
    private String name;
    private String value;
    private String orderBy;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
