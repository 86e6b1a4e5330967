// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL, LIKE;
    public String getId() { return null; }
}
