/*
 * Holds one field-level change: its SourceChangeType, field id and code, field type, old and new
 * index types, and old and new values. Overloaded constructors fill growing subsets of these and
 * leave the rest null. Setters let callers complete or adjust an item afterwards.
 */
package kd.ai.chatbi.common;

import java.io.Serializable;

/**
 * 源变更事件某次变更DTO
 */
public class SourceChangeItemDTO implements Serializable {

    private static final long serialVersionUID = -8044349998446624643L;

    /**
     * 类型
     */
    private SourceChangeType changeType;
    /**
     * 字段Id
     */
    private Long id;
    /**
     * 字段code
     */
    private String code;
    /**
     * 字段类型
     */
    private String fieldType;
    /**
     * 字段索引类型
     */
    private String newIndexType;
    /**
     * Paired with newIndexType. The constructors that take both expect the old one first, the
     * reverse of the field order here.
     */
    private String oldIndexType;
    /**
     * 字段值 旧
     */
    private Object oldValue;
    /**
     * 字段值 新
     */
    private Object newValue;

    /**
     * Leaves every field null, changeType included, so readers cannot assume a type is set.
     */
    public SourceChangeItemDTO() {
    }

    /**
     * Sets only the type, code and values; id, fieldType and both index types stay null.
     */
    public SourceChangeItemDTO(SourceChangeType changeType, String code, Object oldValue, Object newValue) {
        this.changeType = changeType;
        this.code = code;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public SourceChangeItemDTO(SourceChangeType changeType, String code, Object oldValue, Object newValue, String fieldType) {
        this.changeType = changeType;
        this.code = code;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.fieldType = fieldType;
    }

    /**
     * Adds the field id, while both index types stay null.
     */
    public SourceChangeItemDTO(SourceChangeType changeType, String code, Object oldValue, Object newValue, String fieldType, Long id) {
        this.changeType = changeType;
        this.code = code;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.fieldType = fieldType;
        this.id = id;
    }

    /**
     * Argument order is oldIndexType then newIndexType, and swapping them at a call site reverses
     * the recorded change. id stays null here.
     */
    public SourceChangeItemDTO(SourceChangeType changeType, String code, Object oldValue, Object newValue, String fieldType, String oldIndexType, String newIndexType) {
        this.changeType = changeType;
        this.code = code;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.fieldType = fieldType;
        this.newIndexType = newIndexType;
        this.oldIndexType = oldIndexType;
    }

    /**
     * The full form, using the same old-then-new index order as the overload above.
     */
    public SourceChangeItemDTO(SourceChangeType changeType, String code, Object oldValue, Object newValue, String fieldType, String oldIndexType, String newIndexType, Long id) {
        this.changeType = changeType;
        this.code = code;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.fieldType = fieldType;
        this.newIndexType = newIndexType;
        this.oldIndexType = oldIndexType;
        this.id = id;
    }


    public SourceChangeType getChangeType() {
        return changeType;
    }

    public void setChangeType(SourceChangeType changeType) {
        this.changeType = changeType;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getNewIndexType() {
        return newIndexType;
    }

    public void setNewIndexType(String newIndexType) {
        this.newIndexType = newIndexType;
    }

    public String getOldIndexType() {
        return oldIndexType;
    }

    public void setOldIndexType(String oldIndexType) {
        this.oldIndexType = oldIndexType;
    }

    /**
     * Both values are untyped Objects, and whatever is stored must be serializable for the item to
     * survive Java serialization.
     */
    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
