/*
 * A case-set query field that reuses Field's properties and gives them value equality. The default
 * value has a second accessor pair, getDefaultValue and setDefaultValue, that reads and writes the
 * same stored property as Field's own.
 */
package kd.ai.chatbi.common.vo;

import java.util.Objects;

import kd.ai.chatbi.common.entity.Field;

/**
 * A field chosen for a case-set query. It is the same description as Field, with the default
 * value under the name getDefaultValue; two FieldVOs with the same description are equal.
 */
public class FieldVO extends Field {

    /**
     * Delegates to Field, so a value set through either name is seen through both.
     */
    public String getDefaultValue() {
        return getDefaultvalue();
    }

    public void setDefaultValue(String defaultValue) {
        setDefaultvalue(defaultValue);
    }

    @Override
    public boolean equals(Object o) {
        // Only another FieldVO can be equal; a plain Field never equals a FieldVO.
        if (this == o) {
            return true;
        }
        if (!(o instanceof FieldVO)) {
            return false;
        }
        FieldVO other = (FieldVO) o;
        return isMetric() == other.isMetric()
                && Objects.equals(getFieldCode(), other.getFieldCode())
                && Objects.equals(getFieldName(), other.getFieldName())
                && Objects.equals(getDisplayName(), other.getDisplayName())
                && Objects.equals(getShowName(), other.getShowName())
                && Objects.equals(getFieldType(), other.getFieldType())
                && Objects.equals(getFormat(), other.getFormat())
                && Objects.equals(getAggMethod(), other.getAggMethod())
                && Objects.equals(getDefaultvalue(), other.getDefaultvalue());
    }

    @Override
    public int hashCode() {
        // Hashes the same nine properties that equals compares, so equal objects hash alike. A
        // property added to one method must be added to the other.
        return Objects.hash(getFieldCode(), getFieldName(), getDisplayName(), getShowName(), getFieldType(),
                isMetric(), getFormat(), getAggMethod(), getDefaultvalue());
    }
}
