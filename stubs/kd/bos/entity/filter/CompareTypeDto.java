// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.filter;

/** A compare type offered for a filter column. */
public class CompareTypeDto {
    private String id;
    private String name;

    public CompareTypeDto() {
    }
    public CompareTypeDto(String id, String name) {
        this.id = id;
        this.name = name;
    }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
