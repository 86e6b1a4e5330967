/*
 * Plain bean of a theme with its id, name, status and field rows.
 */
package kd.ai.chatbi.common.entity;

import java.util.List;

/**
 * A theme with its field rows.
 */
public class DataThemeDTO {
    private Long id;
    private String name;
    private String status;
    /**
     * Null until set; the getter hands back the same list object, so changes made through it alter
     * this DTO.
     */
    private List<DataThemeFieldEntryDTO> fieldEntryList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<DataThemeFieldEntryDTO> getFieldEntryList() {
        return fieldEntryList;
    }

    public void setFieldEntryList(List<DataThemeFieldEntryDTO> fieldEntryList) {
        this.fieldEntryList = fieldEntryList;
    }
}
