// Stand-in engine of the host platform (kd.bos): entity metadata from entity/<id>.json; not the real host.
package chatbi.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;

/**
 * Reads entity files: {"table", "name" (display name), "fields": {name: type | {"type", "column",
 * "entity", "items", "caption", "default"}}, "pktype": "text" (for a text key), "entries": {key: {"table", "fields", "entries"}}}. Every type has
 * "id" (column fid); entry rows also "seq": an entry table has fid (parent), fentryid (row id), fseq;
 * a sub-entry table fentryid (parent row), fdetailid (row id), fseq. Table defaults to t_<entityId>,
 * an entry table to <parent table>_<entry>; locale texts are also kept in <table>_l (fpkid, fid,
 * flocaleid, columns).
 */
public final class Meta {
    private static final Map<String, Optional<MainEntityType>> TYPES = new ConcurrentHashMap<>();
    private static final ObjectMapper JSON = new ObjectMapper();

    private Meta() {
    }

    /** Column of the row id of a type: fid, fentryid (entry) or fdetailid (sub-entry). */
    public static String idColumn(DynamicObjectType t) {
        return ((DynamicProperty) t.getProperty("id")).getColumn();
    }

    /** The entity's type, or null when there is no entity file. */
    public static MainEntityType type(String entityId) {
        if (entityId == null || entityId.isEmpty()) {
            return null;
        }
        return TYPES.computeIfAbsent(entityId, Meta::read).orElse(null);
    }

    /** Ids of all entity files on the class path. */
    public static List<String> entityIds() {
        return fileIds("entity");
    }

    /** Names (without .json) of the JSON files in a folder of the class path (directories and jars), sorted. */
    static List<String> fileIds(String folder) {
        TreeSet<String> ids = new TreeSet<>();
        String prefix = folder + "/";
        try {
            Enumeration<URL> dirs = Meta.class.getClassLoader().getResources(folder);
            while (dirs.hasMoreElements()) {
                URL u = dirs.nextElement();
                if ("file".equals(u.getProtocol())) {
                    File[] files = new File(u.toURI()).listFiles();
                    for (File f : files == null ? new File[0] : files) {
                        if (f.getName().endsWith(".json")) {
                            ids.add(f.getName().substring(0, f.getName().length() - 5));
                        }
                    }
                } else if ("jar".equals(u.getProtocol())) {
                    Enumeration<JarEntry> es = ((JarURLConnection) u.openConnection()).getJarFile().entries();
                    while (es.hasMoreElements()) {
                        String n = es.nextElement().getName();
                        if (n.startsWith(prefix) && n.endsWith(".json") && n.indexOf('/', prefix.length()) < 0) {
                            ids.add(n.substring(prefix.length(), n.length() - 5));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list the files in " + folder, e);
        }
        return new ArrayList<>(ids);
    }

    @SuppressWarnings("unchecked")
    private static Optional<MainEntityType> read(String entityId) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("entity/" + entityId + ".json")) {
            if (in == null) {
                return Optional.empty();
            }
            Map<String, Object> def = JSON.readValue(in, LinkedHashMap.class);
            MainEntityType t = new MainEntityType(entityId);
            t.setDisplayName(new LocaleString((String) def.getOrDefault("name", entityId)));
            fill(t, def, (String) def.getOrDefault("table", "t_" + entityId), "fid");
            if ("text".equals(def.get("pktype"))) {
                t.addProperty(simple(new TextProp(), "id", "fid", null));
            }
            return Optional.of(t);
        } catch (IOException e) {
            throw new IllegalStateException("bad entity file entity/" + entityId + ".json: " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObjectType t, Map<String, Object> def, String table, String idColumn) {
        t.setAlias(table);
        t.addProperty(simple(new LongProp(), "id", idColumn, null));
        if (!"fid".equals(idColumn)) {
            t.addProperty(simple(new IntegerProp(), "seq", "fseq", null));
        }
        Map<String, Object> fields = (Map<String, Object>) def.getOrDefault("fields", Map.of());
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            Map<String, Object> fd = f.getValue() instanceof Map ? (Map<String, Object>) f.getValue() : Map.of("type", f.getValue());
            t.addProperty(field(f.getKey(), fd));
        }
        Map<String, Object> entries = (Map<String, Object>) def.getOrDefault("entries", Map.of());
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            Map<String, Object> ed = (Map<String, Object>) e.getValue();
            DynamicObjectType itemType = new DynamicObjectType(e.getKey());
            fill(itemType, ed, (String) ed.getOrDefault("table", table + "_" + e.getKey()), "fid".equals(idColumn) ? "fentryid" : "fdetailid");
            EntryProp p = new EntryProp();
            p.setItemType(itemType);
            t.addProperty(simple(p, e.getKey(), null, (String) ed.getOrDefault("caption", e.getKey())));
        }
    }

    @SuppressWarnings("unchecked")
    private static DynamicProperty field(String name, Map<String, Object> fd) {
        String kind = String.valueOf(fd.getOrDefault("type", "text"));
        String entity = (String) fd.get("entity");
        DynamicProperty p;
        switch (kind) {
            case "text": case "largetext": case "localetext": p = new TextProp(); break;
            case "int": p = new IntegerProp(); break;
            case "long": p = new LongProp(); break;
            case "decimal": p = new DecimalProp(); break;
            case "boolean": p = new DynamicProperty(); break;
            case "date": p = new DateProp(); break;
            case "datetime":
                p = "createtime".equals(name) ? new CreateDateProp() : "modifytime".equals(name) ? new ModifyDateProp() : new DateTimeProp();
                break;
            case "combo": {
                ComboProp c = new ComboProp();
                Map<String, Object> items = (Map<String, Object>) fd.getOrDefault("items", Map.of());
                List<ValueMapItem> list = new ArrayList<>();
                items.forEach((v, n) -> list.add(new ValueMapItem("", v, new LocaleString(String.valueOf(n)))));
                c.setComboItems(list);
                p = c;
                break;
            }
            case "basedata": {
                BasedataProp b = "bos_user".equals(entity) ? new UserProp() : new BasedataProp();
                b.setBaseEntityId(entity);
                p = b;
                break;
            }
            case "mulbasedata": {
                MulBasedataProp m = new MulBasedataProp();
                m.setBaseEntityId(entity);
                DynamicObjectType itemType = new DynamicObjectType(name);
                itemType.addProperty(simple(new LongProp(), "pkid", "fpkid", null));
                BasedataProp ref = new BasedataProp();
                ref.setBaseEntityId(entity);
                itemType.addProperty(simple(ref, "fbasedataid", "fbasedataid", "fbasedataid"));
                m.setItemType(itemType);
                p = m;
                break;
            }
            default: throw new IllegalStateException("unknown field type " + kind + " of field " + name);
        }
        p.setKind(kind);
        p.setDefaultValue(fd.get("default"));
        return simple(p, name, (String) fd.get("column"), (String) fd.getOrDefault("caption", name));
    }

    private static DynamicProperty simple(DynamicProperty p, String name, String column, String caption) {
        p.setName(name);
        p.setColumn(column);
        p.setAlias(p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType().getAlias() : p.getColumn());
        p.setDisplayName(caption == null ? null : new LocaleString(caption));
        return p;
    }
}
