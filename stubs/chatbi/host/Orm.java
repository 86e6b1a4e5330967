// Stand-in engine of the host platform (kd.bos): the ORM over the H2 tables of the entity files; not the real host.
package chatbi.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Loads, queries, saves and deletes entity objects in the tables of Db. Loaded objects are full
 * (all fields, entries, base data as objects two levels deep); filters are evaluated over them,
 * with one candidate row per entry row when a path goes into an entry.
 */
public final class Orm {
    private static final int REF_DEPTH = 2;

    private Orm() {
    }

    public static MainEntityType type(String entityId) {
        MainEntityType t = Meta.type(entityId);
        if (t == null) {
            throw new IllegalArgumentException("no entity file entity/" + entityId + ".json");
        }
        return t;
    }

    /** The id in the type of the entity's key: a long, or a text for entities with "pktype": "text". */
    public static Object pkOf(DynamicObjectType t, Object v) {
        IDataEntityProperty id = t == null ? null : t.getProperty("id");
        if (id == null) {
            return Conv.plain(v);
        }
        if ("text".equals(((DynamicProperty) id).getKind())) {
            String s = Conv.str(v);
            return s == null ? "" : s;
        }
        return Conv.lng(v);
    }

    private static boolean emptyPk(Object pk) {
        return pk == null || "".equals(pk) || pk instanceof Number && ((Number) pk).longValue() == 0;
    }

    public static boolean isEntity(String entityId) {
        return Meta.type(entityId) != null;
    }

    // ---- values set on objects

    /** The value a property of an object takes when set (base data ids become objects, texts locale texts ...). */
    public static Object coerce(DynamicProperty p, Object v, DynamicObject owner) {
        switch (p.getKind()) {
            case "localetext":
                if (v instanceof OrmLocaleValue) {
                    return v;
                }
                return new OrmLocaleValue(v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : Conv.str(v));
            case "basedata": {
                if (v == null || v instanceof DynamicObject) {
                    return v;
                }
                Object id = Conv.plain(v);
                if (emptyPk(id)) {
                    return null;
                }
                return ref(((DynamicComplexProperty) p).getBaseEntityId(), id);
            }
            case "mulbasedata":
                return mulBasedata((MulBasedataProp) p, v, owner);
            case "entry":
                return v;
            default:
                try {
                    return Conv.to(p.getKind(), v);
                } catch (RuntimeException e) {
                    return v;
                }
        }
    }

    private static Object mulBasedata(MulBasedataProp p, Object v, DynamicObject owner) {
        if (v instanceof MulBasedataDynamicObjectCollection) {
            return v;
        }
        Collection<?> items = v instanceof Collection ? (Collection<?>) v
                : v instanceof Object[] ? Arrays.asList((Object[]) v)
                : v == null ? List.of() : Arrays.asList(v.toString().split(","));
        MulBasedataDynamicObjectCollection c = new MulBasedataDynamicObjectCollection(p.getDynamicCollectionItemPropertyType(), owner);
        for (Object item : items) {
            Object ref = item;
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                ref = ((DynamicObject) item).get("fbasedataid");
            }
            if (ref == null || ref instanceof String && ((String) ref).trim().isEmpty()) {
                continue;
            }
            DynamicObject row = c.addNew();
            row.set("fbasedataid", ref instanceof DynamicObject ? ref : ref(p.getBaseEntityId(), ref));
        }
        return c;
    }

    /** The base data object with that id: loaded when its entity has a file and the row exists, else an object holding only the id. */
    public static DynamicObject ref(String entityId, Object id) {
        MainEntityType t = Meta.type(entityId);
        Object pk = Conv.plain(id);
        if (t != null) {
            pk = pkOf(t, pk);
            List<DynamicObject> found = loadWhere(t, "fid = ?", List.of(pk), new HashMap<>(), REF_DEPTH - 1);
            if (!found.isEmpty()) {
                return found.get(0);
            }
        }
        DynamicObject o = new DynamicObject(t != null ? t : new DynamicObjectType(entityId));
        o.set("id", pk);
        return o;
    }

    // ---- loading

    public static DynamicObject loadById(String entityId, Object pk) {
        return loadById(type(entityId), pk);
    }

    public static DynamicObject loadById(DynamicObjectType t, Object pk) {
        if (pk == null) {
            return null;
        }
        List<DynamicObject> found = loadWhere(t, "fid = ?", List.of(pkOf(t, pk)), new HashMap<>(), REF_DEPTH);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Objects by id, in the order of the ids (missing ones left out). */
    public static DynamicObject[] loadByIds(DynamicObjectType t, Object[] pks) {
        if (pks == null || pks.length == 0) {
            return new DynamicObject[0];
        }
        List<Object> ids = Arrays.stream(pks).map(pk -> pkOf(t, pk)).collect(Collectors.toList());
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (DynamicObject o : loadWhere(t, "fid IN (" + marks(ids.size()) + ")", ids, new HashMap<>(), REF_DEPTH)) {
            byId.put(o.getPkValue(), o);
        }
        return ids.stream().map(byId::get).filter(o -> o != null).toArray(DynamicObject[]::new);
    }

    /** Full objects of the entity matching all filters, sorted by orderBy. */
    public static List<DynamicObject> load(String entityId, QFilter[] filters, String orderBy) {
        MainEntityType t = type(entityId);
        List<String> paths = filterPaths(filters);
        List<Ctx> rows = candidates(t, paths, filters);
        sort(rows, orderBy);
        LinkedHashSet<DynamicObject> objs = new LinkedHashSet<>();
        rows.forEach(r -> objs.add(r.obj));
        return new ArrayList<>(objs);
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    private static List<DynamicObject> loadWhere(DynamicObjectType t, String where, List<Object> params,
                                                 Map<String, DynamicObject> cache, int depth) {
        List<Map<String, Object>> rows = Db.rows("SELECT * FROM " + Db.q(t.getAlias())
                + (where == null ? "" : " WHERE " + where) + " ORDER BY fid", params.toArray());
        List<DynamicObject> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            String key = t.getName() + "#" + r.get("fid");
            DynamicObject o = cache.get(key);
            if (o == null) {
                o = build(t, r, cache, depth);
                cache.put(key, o);
            }
            out.add(o);
        }
        if (depth > 0) {
            loadEntries(t, out, cache, depth);
        }
        return out;
    }

    private static DynamicObject build(DynamicObjectType t, Map<String, Object> r, Map<String, DynamicObject> cache, int depth) {
        DynamicObject o = new DynamicObject(t);
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p instanceof EntryProp) {
                continue;
            }
            Object v = r.get(p.getColumn().toLowerCase());
            if ("basedata".equals(p.getKind())) {
                String ref = ((DynamicComplexProperty) p).getBaseEntityId();
                Object id = pkOf(Meta.type(ref), v);
                o.set(p, emptyPk(id) ? null : refAt(ref, id, cache, depth - 1));
                if (!emptyPk(id) && o.get(p) == null) {
                    o.set(p.getName() + "_id", id); // a reference to a missing row keeps its id, as the column does
                }
            } else if ("mulbasedata".equals(p.getKind())) {
                List<Object> ids = new ArrayList<>();
                for (String s : v == null ? new String[0] : v.toString().split(",")) {
                    if (!s.trim().isEmpty()) {
                        String ref = ((MulBasedataProp) p).getBaseEntityId();
                        ids.add(refAt(ref, pkOf(Meta.type(ref), s.trim()), cache, depth - 1));
                    }
                }
                o.set(p, ids);
            } else {
                o.set(p, v == null ? p.getDefaultValue() : v);
            }
        }
        o.setLoadedRow(r);
        return o;
    }

    private static DynamicObject refAt(String entityId, Object id, Map<String, DynamicObject> cache, int depth) {
        MainEntityType t = Meta.type(entityId);
        DynamicObject o = cache.get(entityId + "#" + id);
        if (o != null) {
            return o;
        }
        if (t != null && depth >= 0) {
            List<DynamicObject> found = loadWhere(t, "fid = ?", List.of(id), cache, depth);
            return found.isEmpty() ? null : found.get(0);
        }
        o = new DynamicObject(t != null ? t : new DynamicObjectType(entityId));
        o.set("id", id);
        return o;
    }

    private static void loadEntries(DynamicObjectType t, List<DynamicObject> parents, Map<String, DynamicObject> cache, int depth) {
        if (parents.isEmpty()) {
            return;
        }
        List<Object> ids = parents.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        for (IDataEntityProperty ip : t.getProperties()) {
            if (!(ip instanceof EntryProp)) {
                continue;
            }
            DynamicObjectType it = ((DynamicCollectionProperty) ip).getDynamicCollectionItemPropertyType();
            String parentCol = Meta.idColumn(t);
            String rowCol = Meta.idColumn(it);
            List<Map<String, Object>> rows = Db.rows("SELECT * FROM " + Db.q(it.getAlias()) + " WHERE " + parentCol + " IN ("
                    + marks(ids.size()) + ") ORDER BY fseq, " + rowCol, ids.toArray());
            Map<Object, List<DynamicObject>> byParent = new HashMap<>();
            List<DynamicObject> all = new ArrayList<>();
            for (Map<String, Object> r : rows) {
                DynamicObject row = build(it, r, cache, depth);
                byParent.computeIfAbsent(Conv.str(r.get(parentCol)), k -> new ArrayList<>()).add(row);
                all.add(row);
            }
            loadEntries(it, all, cache, depth);
            for (DynamicObject parent : parents) {
                DynamicObjectCollection c = parent.getDynamicObjectCollection(ip.getName());
                c.clear();
                c.addAll(byParent.getOrDefault(Conv.str(parent.getPkValue()), List.of()));
            }
        }
    }

    // ---- queries

    /** A candidate row: the object and, for each entry path used, one of its entry rows (null: none). */
    private static final class Ctx {
        final DynamicObject obj;
        final Map<String, DynamicObject> entries;

        Ctx(DynamicObject obj, Map<String, DynamicObject> entries) {
            this.obj = obj;
            this.entries = entries;
        }
    }

    /** Rows keyed by the select aliases; paths into an entry give one row per entry row. */
    public static DynamicObjectCollection query(String entityId, String fields, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = type(entityId);
        List<String[]> select = parseSelect(fields);
        List<String> paths = filterPaths(filters);
        select.forEach(s -> paths.add(s[0]));
        paths.addAll(orderPaths(orderBy));
        List<Ctx> rows = candidates(t, paths, filters);
        sort(rows, orderBy);
        DynamicObjectType rt = new DynamicObjectType(entityId);
        for (String[] s : select) {
            rt.addProperty(new DynamicProperty(s[1], "any"));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rt, null);
        for (Ctx c : rows) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            DynamicObject r = new DynamicObject(rt);
            for (String[] s : select) {
                Object v = resolve(c, s[0]);
                r.set(s[1], v instanceof DynamicObjectCollection ? ids((DynamicObjectCollection) v) : Conv.plain(v));
            }
            out.add(r);
        }
        return out;
    }

    private static Object ids(DynamicObjectCollection c) {
        return c.stream().map(r -> Conv.str(r.containsProperty("fbasedataid") ? r.get("fbasedataid") : r.getPkValue()))
                .collect(Collectors.joining(","));
    }

    /** "a, b.c as x" as {path, alias} pairs. */
    private static List<String[]> parseSelect(String fields) {
        List<String[]> out = new ArrayList<>();
        for (String f : (fields == null || fields.trim().isEmpty() ? "id" : fields).split(",")) {
            String s = f.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+|\\s+");
            out.add(new String[]{parts[0], parts.length > 1 ? parts[parts.length - 1] : parts[0]});
        }
        return out;
    }

    private static List<String> orderPaths(String orderBy) {
        List<String> out = new ArrayList<>();
        for (String[] o : parseOrder(orderBy)) {
            out.add(o[0]);
        }
        return out;
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> out = new ArrayList<>();
        if (orderBy != null) {
            for (String f : orderBy.split(",")) {
                String[] parts = f.trim().split("\\s+");
                if (!parts[0].isEmpty()) {
                    out.add(new String[]{parts[0], parts.length > 1 ? parts[1].toLowerCase() : "asc"});
                }
            }
        }
        return out;
    }

    private static void sort(List<Ctx> rows, String orderBy) {
        Comparator<Ctx> cmp = null;
        for (String[] o : parseOrder(orderBy)) {
            Comparator<Ctx> c = (a, b) -> Conv.compare(resolve(a, o[0]), resolve(b, o[0]));
            if ("desc".equals(o[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            rows.sort(cmp);
        }
    }

    private static List<String> filterPaths(QFilter[] filters) {
        List<String> out = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            collectPaths(f, out);
        }
        return out;
    }

    private static void collectPaths(QFilter f, List<String> out) {
        if (f == null) {
            return;
        }
        if (f.getProperty() != null) {
            out.addAll(Arrays.asList(f.getProperty().split(",")));
        }
        for (Object[] n : f.nests()) {
            collectPaths((QFilter) n[1], out);
        }
    }

    private static List<Ctx> candidates(MainEntityType t, List<String> paths, QFilter[] filters) {
        Set<String> entryPaths = new LinkedHashSet<>();
        for (String p : paths) {
            entryPaths.addAll(entryPaths(t, p.trim()));
        }
        List<String> ordered = new ArrayList<>(entryPaths);
        ordered.sort(Comparator.comparingInt(String::length));
        List<Ctx> out = new ArrayList<>();
        for (DynamicObject o : loadWhere(t, null, List.of(), new HashMap<>(), REF_DEPTH)) {
            List<Ctx> cs = new ArrayList<>(List.of(new Ctx(o, new HashMap<>())));
            for (String ep : ordered) {
                List<Ctx> next = new ArrayList<>();
                int dot = ep.lastIndexOf('.');
                for (Ctx c : cs) {
                    DynamicObject parent = dot < 0 ? c.obj : c.entries.get(ep.substring(0, dot));
                    List<DynamicObject> rows = parent == null ? List.of() : parent.getDynamicObjectCollection(ep.substring(dot + 1));
                    if (rows.isEmpty()) {
                        Map<String, DynamicObject> m = new HashMap<>(c.entries);
                        m.put(ep, null);
                        next.add(new Ctx(c.obj, m));
                    }
                    for (DynamicObject r : rows) {
                        Map<String, DynamicObject> m = new HashMap<>(c.entries);
                        m.put(ep, r);
                        next.add(new Ctx(c.obj, m));
                    }
                }
                cs = next;
            }
            for (Ctx c : cs) {
                if (matchesAll(c, filters)) {
                    out.add(c);
                }
            }
        }
        return out;
    }

    /** Entry paths ("entryentity", "entryentity.subentryentity") that a field path goes through. */
    private static List<String> entryPaths(DynamicObjectType t, String path) {
        List<String> out = new ArrayList<>();
        String[] segs = path.split("\\.");
        String prefix = "";
        for (int i = 0; i < segs.length - 1 && t != null; i++) {
            IDataEntityProperty p = prop(t, segs[i]);
            if (p instanceof EntryProp) {
                prefix += p.getName();
                out.add(prefix);
                prefix += ".";
                t = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            } else {
                break;
            }
        }
        return out;
    }

    /** A property by name, or by its column (fname), or null. */
    private static IDataEntityProperty prop(DynamicObjectType t, String name) {
        IDataEntityProperty p = t.getProperty(name);
        if (p == null) {
            for (IDataEntityProperty x : t.getProperties()) {
                if (x instanceof DynamicProperty && !(x instanceof EntryProp) && name.equalsIgnoreCase(((DynamicProperty) x).getColumn())) {
                    return x;
                }
            }
        }
        return p;
    }

    /** The value at a dotted path: a value, a DynamicObject, or a List when a path runs through multi-select base data. */
    private static Object resolve(Ctx c, String path) {
        return resolve(c.obj, c, path.trim().split("\\."), 0, "");
    }

    private static Object resolve(DynamicObject o, Ctx c, String[] segs, int i, String prefix) {
        while (o != null) {
            IDataEntityProperty p = prop(o.getDataEntityType(), segs[i]);
            String name = p != null ? p.getName() : segs[i];
            boolean last = i == segs.length - 1;
            if (p instanceof EntryProp && !last && c.entries.containsKey(prefix + name)) {
                o = c.entries.get(prefix + name);
                prefix += name + ".";
                i++;
                continue;
            }
            Object v = o.get(name);
            if (last) {
                return v == null && p instanceof DynamicComplexProperty && o.keys().contains(name + "_id") ? o.get(name + "_id") : v;
            }
            if (v instanceof DynamicObjectCollection) {
                int next = i + 1 < segs.length && segs[i + 1].equalsIgnoreCase("fbasedataid") ? i + 2 : i + 1;
                List<Object> vals = new ArrayList<>();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    DynamicObject item = p instanceof MulBasedataProp ? r.getDynamicObject("fbasedataid") : r;
                    if (next >= segs.length) {
                        vals.add(item);
                    } else {
                        Object x = resolve(item, c, segs, next, "\u0000");
                        if (x instanceof List) {
                            vals.addAll((List<?>) x);
                        } else {
                            vals.add(x);
                        }
                    }
                }
                return vals;
            }
            o = v instanceof DynamicObject ? (DynamicObject) v : null;
            prefix = "\u0000";
            i++;
        }
        return null;
    }

    // ---- filters

    public static boolean matchesAll(Object ctx, QFilter[] filters) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !matches((Ctx) ctx, f)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(Ctx c, QFilter f) {
        boolean r = test(c, f);
        for (Object[] n : f.nests()) {
            boolean x = matches(c, (QFilter) n[1]);
            r = "or".equals(n[0]) ? r || x : r && x;
        }
        return r;
    }

    private static boolean test(Ctx c, QFilter f) {
        if (f.getProperty() == null) {
            return true;
        }
        String cp = String.valueOf(f.getCP()).trim().toLowerCase().replaceAll("\\s+", " ");
        Object want = f.getValue();
        if (cp.equals("ftlike")) {
            String text = String.valueOf(want).toLowerCase();
            for (String path : f.getProperty().split(",")) {
                if (any(resolve(c, path), v -> v != null && Conv.str(v).toLowerCase().contains(text))) {
                    return true;
                }
            }
            return false;
        }
        Object got = resolve(c, f.getProperty());
        switch (cp) {
            case "is null": return isNull(got);
            case "is not null": return !isNull(got);
            case "in": return any(got, v -> in(v, want));
            case "not in": return !any(got, v -> in(v, want));
            case "like": return any(got, v -> like(v, want));
            case "not like": return !any(got, v -> like(v, want));
            case "=": return want == null ? isNull(got) : any(got, v -> v != null && Conv.compare(v, want) == 0);
            case "!=": case "<>": return want == null ? !isNull(got) : !any(got, v -> v == null || Conv.compare(v, want) == 0);
            case ">": return any(got, v -> v != null && Conv.compare(v, want) > 0);
            case ">=": return any(got, v -> v != null && Conv.compare(v, want) >= 0);
            case "<": return any(got, v -> v != null && Conv.compare(v, want) < 0);
            case "<=": return any(got, v -> v != null && Conv.compare(v, want) <= 0);
            default: throw new IllegalArgumentException("unsupported QFilter operator: " + f.getCP());
        }
    }

    private static boolean any(Object got, java.util.function.Predicate<Object> test) {
        if (got instanceof List) {
            for (Object v : (List<?>) got) {
                if (test.test(v)) {
                    return true;
                }
            }
            return false;
        }
        return test.test(got);
    }

    private static boolean isNull(Object v) {
        return v == null || v instanceof List && ((List<?>) v).isEmpty();
    }

    private static boolean in(Object v, Object want) {
        Collection<?> set = want instanceof Collection ? (Collection<?>) want
                : want instanceof Object[] ? Arrays.asList((Object[]) want)
                : want != null && want.getClass().isArray() ? boxed(want) : Collections.singletonList(want);
        for (Object w : set) {
            if (v != null && w != null && Conv.compare(v, w) == 0) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> boxed(Object array) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < java.lang.reflect.Array.getLength(array); i++) {
            out.add(java.lang.reflect.Array.get(array, i));
        }
        return out;
    }

    private static boolean like(Object v, Object pattern) {
        if (v == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toString().toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(Conv.str(v)).matches();
    }

    // ---- writing

    /** Inserts or updates each object (by id; ids are generated when 0), replacing its entries. */
    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs == null ? new DynamicObject[0] : objs) {
            DynamicObjectType t = o.getDataEntityType();
            MainEntityType mt = type(t.getName());
            Object pk = o.getPkValue();
            Object id = pkOf(mt, pk);
            if (emptyPk(id)) {
                id = pkOf(mt, Db.nextId());
                o.set("id", id);
            }
            boolean exists = !Db.rows("SELECT fid FROM " + Db.q(mt.getAlias()) + " WHERE fid = ?", id).isEmpty();
            DynamicObject w = o;
            if (t.getAlias() == null) {
                // an object of an open type (e.g. a query row) only changes the fields it holds
                w = exists ? loadById(mt, id) : new DynamicObject(mt);
                for (String k : o.keys()) {
                    if (mt.getProperty(k) != null) {
                        w.set(k, o.get(k));
                    }
                }
            }
            writeRow(mt, w, id, null, null, 0, exists, new HashSet<>());
        }
        return objs;
    }

    private static void writeRow(DynamicObjectType t, DynamicObject o, Object id, DynamicObjectType parent, Object parentId, int seq,
                                 boolean exists, Set<Long> used) {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        List<String> localeCols = new ArrayList<>();
        List<Object> localeVals = new ArrayList<>();
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p instanceof EntryProp || "id".equals(p.getName()) || "seq".equals(p.getName())) {
                continue;
            }
            Object v = dbValue(p, o.get(p));
            if (parentId == null && exists && o.getLoadedRow() != null && o.getLoadedRow().containsKey(p.getColumn().toLowerCase())
                    && Objects.equals(v, o.getLoadedRow().get(p.getColumn().toLowerCase()))) {
                continue; // as in the host, an update writes the fields that changed since the row was read
            }
            cols.add(Db.q(p.getColumn()));
            vals.add(v);
            if ("localetext".equals(p.getKind())) {
                localeCols.add(Db.q(p.getColumn()));
                localeVals.add(v);
            }
        }
        String table = Db.q(t.getAlias());
        if (parentId == null && exists) {
            if (!cols.isEmpty()) {
                vals.add(id);
                Db.exec("UPDATE " + table + " SET " + cols.stream().map(c -> c + " = ?").collect(Collectors.joining(", "))
                        + " WHERE fid = ?", vals.toArray());
            }
        } else {
            List<String> keys = parentId == null ? List.of("fid") : List.of(Meta.idColumn(parent), Meta.idColumn(t), "fseq");
            List<Object> all = new ArrayList<>(parentId == null ? List.of(id) : List.of(parentId, id, seq));
            all.addAll(vals);
            List<String> names = new ArrayList<>(keys);
            names.addAll(cols);
            Db.exec("INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES (" + marks(names.size()) + ")", all.toArray());
        }
        if (!localeCols.isEmpty()) {
            String lt = Db.q(t.getAlias() + "_l");
            Db.exec("DELETE FROM " + lt + " WHERE fid = ?", id);
            List<Object> all = new ArrayList<>(List.of(Db.nextId(), id, "zh_CN"));
            all.addAll(localeVals);
            Db.exec("INSERT INTO " + lt + " (fpkid, fid, flocaleid, " + String.join(", ", localeCols) + ") VALUES ("
                    + marks(all.size()) + ")", all.toArray());
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            if (!(ip instanceof EntryProp)) {
                continue;
            }
            DynamicObjectType it = ((DynamicCollectionProperty) ip).getDynamicCollectionItemPropertyType();
            deleteEntries(t, it, List.of(id));
            int i = 0;
            for (DynamicObject row : o.getDynamicObjectCollection(ip.getName())) {
                long rid = Conv.lng(row.getPkValue());
                if (rid == 0 || !used.add(rid) || !Db.rows("SELECT 1 FROM " + Db.q(it.getAlias()) + " WHERE " + Meta.idColumn(it) + " = ?", rid).isEmpty()) {
                    rid = Db.nextId();
                    used.add(rid);
                    row.set("id", rid);
                }
                row.set("seq", ++i);
                writeRow(it, row, rid, t, id, i, false, used);
            }
        }
    }

    private static Object dbValue(DynamicProperty p, Object v) {
        switch (p.getKind()) {
            case "basedata": {
                Object id = pkOf(Meta.type(((DynamicComplexProperty) p).getBaseEntityId()), v);
                return id == null ? 0L : id;
            }
            case "mulbasedata": return v instanceof DynamicObjectCollection ? ids((DynamicObjectCollection) v) : Conv.str(v);
            case "boolean": return Conv.bool(v) ? "1" : "0";
            case "int": case "long": case "decimal": {
                Object x = Conv.to(p.getKind(), v);
                return x == null ? 0 : x;
            }
            case "date": case "datetime": return Db.param(Conv.date(v));
            default: {
                String s = Conv.str(v);
                return s == null ? "" : s;
            }
        }
    }

    private static void deleteEntries(DynamicObjectType t, DynamicObjectType it, List<Object> parentIds) {
        if (parentIds.isEmpty()) {
            return;
        }
        String where = " WHERE " + Meta.idColumn(t) + " IN (" + marks(parentIds.size()) + ")";
        String rowCol = Meta.idColumn(it);
        List<Object> rowIds = Db.rows("SELECT " + rowCol + " FROM " + Db.q(it.getAlias()) + where, parentIds.toArray())
                .stream().map(r -> r.get(rowCol)).collect(Collectors.toList());
        for (IDataEntityProperty ip : it.getProperties()) {
            if (ip instanceof EntryProp) {
                deleteEntries(it, ((DynamicCollectionProperty) ip).getDynamicCollectionItemPropertyType(), rowIds);
            }
        }
        deleteLocale(it, rowIds);
        Db.exec("DELETE FROM " + Db.q(it.getAlias()) + where, parentIds.toArray());
    }

    private static void deleteLocale(DynamicObjectType t, List<Object> ids) {
        boolean hasLocale = t.getProperties().stream().anyMatch(p -> "localetext".equals(((DynamicProperty) p).getKind()));
        if (hasLocale && !ids.isEmpty()) {
            Db.exec("DELETE FROM " + Db.q(t.getAlias() + "_l") + " WHERE fid IN (" + marks(ids.size()) + ")", ids.toArray());
        }
    }

    /** Deletes the objects with these ids (entries included); returns the ids that existed. */
    public static List<Object> deleteByIds(String entityId, Collection<?> pks) {
        MainEntityType t = type(entityId);
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks) {
            Object id = pkOf(t, pk);
            if (!Db.rows("SELECT fid FROM " + Db.q(t.getAlias()) + " WHERE fid = ?", id).isEmpty()) {
                ids.add(id);
            }
        }
        if (!ids.isEmpty()) {
            for (IDataEntityProperty ip : t.getProperties()) {
                if (ip instanceof EntryProp) {
                    deleteEntries(t, ((DynamicCollectionProperty) ip).getDynamicCollectionItemPropertyType(), ids);
                }
            }
            deleteLocale(t, ids);
            Db.exec("DELETE FROM " + Db.q(t.getAlias()) + " WHERE fid IN (" + marks(ids.size()) + ")", ids.toArray());
        }
        return ids;
    }

    /** Deletes the objects matching the filters; returns their ids. */
    public static List<Object> delete(String entityId, QFilter[] filters) {
        List<Object> ids = load(entityId, filters, null).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        return deleteByIds(entityId, ids);
    }
}
