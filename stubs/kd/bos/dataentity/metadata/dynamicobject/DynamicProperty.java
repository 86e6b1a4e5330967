// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/** A property of a DynamicObjectType; kind is the type word of the entity file (text, int, basedata, entry ...). */
public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private String alias;
    private String column;
    private String kind;
    private LocaleString displayName;
    private IDataEntityType parent;
    private boolean dbIgnore;
    private Object defaultValue;

    public DynamicProperty() {
        this(null, "text");
    }
    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }
    @Override
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    @Override
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    @Override
    public LocaleString getDisplayName() { return displayName; }
    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }
    @Override
    public IDataEntityType getParent() { return parent; }
    public void setParent(IDataEntityType parent) { this.parent = parent; }
    @Override
    public boolean isDbIgnore() { return dbIgnore; }
    public void setDbIgnore(boolean dbIgnore) { this.dbIgnore = dbIgnore; }
    public void setDbType(int dbType) { }
    /** Column in the entity's table (stand-in). */
    public String getColumn() { return column != null ? column : name == null ? null : "f" + name.toLowerCase(); }
    public void setColumn(String column) { this.column = column; }
    public String getKind() { return kind; }
    public void setKind(String kind) { this.kind = kind; }

    /** The value a new object holds for this property (the entity file's "default", else by kind). */
    public Object getDefaultValue() {
        if (defaultValue != null) {
            return defaultValue;
        }
        switch (kind) {
            case "text": case "largetext": case "combo": return "";
            case "int": return 0;
            case "long": return 0L;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "localetext": return new OrmLocaleValue("");
            default: return null;
        }
    }

    public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }

    @Override
    public String toString() { return name; }
}
