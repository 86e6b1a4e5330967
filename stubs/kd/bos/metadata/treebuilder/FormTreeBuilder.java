// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;

public class FormTreeBuilder {
    public FormTreeBuilder() {
    }
    /**
     * The filter grid columns of the entity's header fields: fieldName, caption, type (text, number,
     * date or boolean) and compareTypes (a list of CompareTypeDto the caller may edit).
     */
    public static List<Map<String,Object>> buildFilterColumns(MainEntityType entityType, FilterFieldBuildOption option) {
        // The option argument is ignored in this stub, and only header properties of the listed
        // kinds become columns; the platform's builder applies the option's settings.
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty prop : entityType.getProperties()) {
            String kind = prop instanceof DynamicProperty ? ((DynamicProperty) prop).getKind() : "text";
            String type;
            EnumSet<CompareTypeEnum> compares;
            switch (kind) {
                case "decimal": case "int": case "long":
                    type = "number";
                    compares = EnumSet.of(CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL, CompareTypeEnum.GREATER,
                            CompareTypeEnum.GREATEROREQUAL, CompareTypeEnum.LESS, CompareTypeEnum.LESSOREQUAL,
                            CompareTypeEnum.ISNULL, CompareTypeEnum.ISNOTNULL);
                    break;
                case "date": case "datetime":
                    type = "date";
                    compares = EnumSet.of(CompareTypeEnum.EQUAL, CompareTypeEnum.GREATER, CompareTypeEnum.GREATEROREQUAL,
                            CompareTypeEnum.LESS, CompareTypeEnum.LESSOREQUAL, CompareTypeEnum.ISNULL, CompareTypeEnum.ISNOTNULL);
                    break;
                case "boolean":
                    type = "boolean";
                    compares = EnumSet.of(CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL);
                    break;
                case "text": case "largetext": case "combo": case "localetext":
                    type = "text";
                    compares = EnumSet.allOf(CompareTypeEnum.class);
                    break;
                default:
                    continue;
            }
            List<CompareTypeDto> dtos = new ArrayList<>();
            for (CompareTypeEnum compare : compares) {
                dtos.add(new CompareTypeDto(compare.getId(), compare.name()));
            }
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", prop.getName());
            column.put("caption", prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString());
            column.put("type", type);
            column.put("compareTypes", dtos);
            columns.add(column);
        }
        return columns;
    }
}
