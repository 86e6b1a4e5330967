// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

/**
 * Turns a FilterCondition into an SQL condition over the entity's columns (a property's alias, or
 * its column) with ? marks, and the values as parameters typed by the property.
 */
public class FilterBuilder {
    private MainEntityType entityType;
    private FilterCondition condition;
    private FilterObject filterObject = new FilterObject();

    public FilterBuilder() {
    }
    /** FilterBuilder(entity type, condition, whether the entity's own data rules apply). */
    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean withDataRules) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        StringBuilder sql = new StringBuilder();
        List<SqlParameter> params = new ArrayList<>();
        List<SimpleFilterRow> rows = condition == null || condition.getFilterRow() == null ? new ArrayList<>() : condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            if (i > 0) {
                sql.append("1".equals(rows.get(i - 1).getLogic()) ? " or " : " and ");
            }
            IDataEntityProperty prop = entityType.getAllFields().get(row.getFieldName());
            if (prop == null) {
                throw new KDBizException("filter field not found: " + row.getFieldName());
            }
            String column = prop.getAlias() != null ? prop.getAlias()
                    : prop instanceof DynamicProperty ? ((DynamicProperty) prop).getColumn() : prop.getName();
            CompareTypeEnum type = CompareTypeEnum.getById(row.getCompareType());
            sql.append(nz(row.getLeftBracket())).append(column).append(' ').append(type.getOperator());
            List<FilterValue> values = row.getValue() == null ? new ArrayList<>() : row.getValue();
            switch (type) {
                case ISNULL: case ISNOTNULL:
                    break;
                case IN: case NOTIN:
                    sql.append(" (");
                    for (int v = 0; v < values.size(); v++) {
                        sql.append(v == 0 ? "?" : ",?");
                        params.add(param(prop, values.get(v).getValue()));
                    }
                    sql.append(')');
                    break;
                case LIKE: case NOTLIKE: case LEFTLIKE: case RIGHTLIKE:
                    String text = values.isEmpty() ? "" : values.get(0).getValue();
                    sql.append(" ?");
                    params.add(sqlParameter((type == CompareTypeEnum.LEFTLIKE ? "" : "%") + text
                            + (type == CompareTypeEnum.RIGHTLIKE ? "" : "%")));
                    break;
                default:
                    sql.append(" ?");
                    params.add(param(prop, values.isEmpty() ? null : values.get(0).getValue()));
            }
            sql.append(nz(row.getRightBracket()));
        }
        filterObject = new FilterObject(sql.length() == 0 ? " 1 = 1 " : sql.toString(), params);
    }

    public FilterObject getFilterObject() { return filterObject; }
    public String getFilterString() { return filterObject.getFilter(); }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /** The value typed by the property: a number for number fields, a timestamp for dates, else the text. */
    private static SqlParameter param(IDataEntityProperty prop, String value) {
        String kind = prop instanceof DynamicProperty ? ((DynamicProperty) prop).getKind() : "text";
        if (value == null || value.isEmpty()) {
            return sqlParameter(value);
        }
        switch (kind) {
            case "decimal": case "int": case "long":
                return sqlParameter(new BigDecimal(value.trim()));
            case "date": case "datetime":
                String v = value.trim();
                return sqlParameter(Timestamp.valueOf(v.length() <= 10 ? LocalDate.parse(v).atStartOfDay()
                        : LocalDateTime.parse(v.replace('T', ' '), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
            default:
                return sqlParameter(value);
        }
    }

    /** A positional parameter of the built filter. */
    private static SqlParameter sqlParameter(Object value) {
        return new SqlParameter(null, java.sql.Types.OTHER, value);
    }
}
