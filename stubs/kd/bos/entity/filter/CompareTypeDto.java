// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.filter;

public class CompareTypeDto {
    public CompareTypeDto() {
    }
    public String getId() { return null; }
}
