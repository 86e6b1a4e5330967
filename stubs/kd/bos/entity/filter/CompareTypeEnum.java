// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.filter;

/** Compare types of filter rows: an id (as filter rows store it) and how the row reads in SQL. */
public enum CompareTypeEnum {
    EQUAL("67", "="), NOTEQUAL("83", "<>"), GREATER("17", ">"), GREATEROREQUAL("18", ">="),
    LESS("34", "<"), LESSOREQUAL("35", "<="), LIKE("59", "like"), NOTLIKE("58", "not like"),
    LEFTLIKE("60", "like"), RIGHTLIKE("61", "like"), IN("105", "in"), NOTIN("106", "not in"),
    ISNULL("36", "is null"), ISNOTNULL("37", "is not null");

    private final String id;
    private final String operator;

    CompareTypeEnum(String id, String operator) {
        this.id = id;
        this.operator = operator;
    }
    public String getId() { return id; }
    public String getOperator() { return operator; }

    public static CompareTypeEnum getById(String id) {
        for (CompareTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown compare type: " + id);
    }
}
