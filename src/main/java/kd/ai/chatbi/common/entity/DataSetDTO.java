/*
 * Plain bean of a data set's id, name, source type and sync status, without logic.
 */
package kd.ai.chatbi.common.entity;

/**
 * A data set: type is its source type, status its vector-sync status.
 */
public class DataSetDTO {
    /**
     * Boxed, so an id never set reads as null rather than 0.
     */
    private Long id;
    private String name;
    private String type;
    private String status;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
