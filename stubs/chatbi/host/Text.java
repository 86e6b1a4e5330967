// Stand-in for the host platform (engine side, not kd.bos API): prints what the user sees on a view.
package chatbi.host;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormModel;
import kd.bos.mvc.form.FormView;

/** Text of values and of a whole view (fields, entry rows, controls, messages, opened forms, returned data). */
public final class Text {
    private Text() {
    }

    /** A value as the user reads it: base data as id and number/name, locale texts as text, dates as ISO. */
    public static String of(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof DynamicObjectCollection || v instanceof Collection && !((Collection<?>) v).isEmpty()
                && ((Collection<?>) v).stream().allMatch(DynamicObject.class::isInstance)) {
            List<String> items = new ArrayList<>();
            for (DynamicObject o : (Collection<DynamicObject>) v) {
                items.add(o.containsProperty("fbasedataid") && o.get("fbasedataid") != null ? of(o.get("fbasedataid"))
                        : o.getDataEntityType().getProperty("number") == null && o.getDataEntityType().getProperty("name") == null
                        ? "{" + row(o) + "}" : of(o));
            }
            return items.toString();
        }
        if (v instanceof DynamicObject && ((DynamicObject) v).getDataEntityType().getProperties().isEmpty()) {
            return "{" + row((DynamicObject) v) + "}";
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            StringBuilder b = new StringBuilder("{id=").append(o.getPkValue());
            for (String k : new String[]{"number", "name"}) {
                if (o.getDataEntityType().getProperty(k) != null || o.containsProperty(k)) {
                    b.append(", ").append(k).append('=').append(of(o.get(k)));
                }
            }
            return b.append('}').toString();
        }
        if (v instanceof ILocaleString) {
            return String.valueOf(((ILocaleString) v).getLocaleValue());
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof Object[]) {
            List<String> items = new ArrayList<>();
            for (Object o : (Object[]) v) {
                items.add(of(o));
            }
            return items.toString();
        }
        if (v instanceof Map || v instanceof Collection) {
            return com.alibaba.fastjson.JSON.toJSONString(v, com.alibaba.fastjson.serializer.SerializerFeature.DisableCircularReferenceDetect);
        }
        return String.valueOf(v);
    }

    /** Prints a view as the user sees it. */
    public static void print(FormView view, PrintStream out) {
        out.println("form " + view + (view.isClosed() ? " [closed]" : "") + ", status " + view.getStatus()
                + (view.getParentView() != null ? ", parent " + view.getParentView() : ""));
        FormModel model = view.getModel();
        DynamicObject data = model.getDataEntity();
        List<String> fields = new ArrayList<>();
        for (String k : model.getHeaderKeys()) {
            Object v = data.get(k);
            if (v != null && !"".equals(v) && !(v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty())) {
                fields.add(k + " = " + of(v));
            }
        }
        out.println("  fields:" + (fields.isEmpty() ? " (none)" : ""));
        fields.forEach(f -> out.println("    " + f));
        for (String entry : model.getEntryKeys()) {
            DynamicObjectCollection rows = model.getEntryEntity(entry);
            if (rows.isEmpty()) {
                continue;
            }
            List<Integer> shown = model.getShownRows(entry);
            out.println("  entry " + entry + " (" + rows.size() + " rows" + (shown == null ? "" : ", shown " + shown) + "):");
            for (int i = 0; i < rows.size(); i++) {
                out.println("    " + i + ": " + row(rows.get(i)));
            }
        }
        for (Map.Entry<String, Control> c : view.getControls().entrySet()) {
            String state = state(c.getValue());
            if (!state.isEmpty()) {
                out.println("  control " + c.getKey() + " (" + c.getValue().getClass().getSimpleName() + "): " + state);
            }
            if (c.getValue() instanceof BillList) {
                DynamicObjectCollection rows = ((BillList) c.getValue()).getRows();
                out.println("  list " + c.getKey() + " (" + rows.size() + " rows):");
                for (int i = 0; i < rows.size(); i++) {
                    out.println("    " + i + ": {" + row(rows.get(i)) + "}"); // the row's columns as the list shows them
                }
            }
        }
        if (!view.getHiddenKeys().isEmpty()) {
            out.println("  hidden: " + String.join(", ", view.getHiddenKeys()));
        }
        if (!view.getMessages().isEmpty()) {
            out.println("  messages:");
            view.getMessages().forEach(m -> out.println("    " + m));
        }
        if (!view.getConfirms().isEmpty()) {
            out.println("  waiting for an answer: " + view.getConfirms().peek().message);
        }
        if (!view.getChildren().isEmpty()) {
            out.println("  opened forms:");
            view.getChildren().forEach(c -> out.println("    " + c + (c.isClosed() ? " [closed]" : "")));
        }
        if (view.isDataReturned()) {
            out.println("  returned to parent: " + of(view.getReturnData()));
        }
    }

    private static String row(DynamicObject r) {
        List<String> cells = new ArrayList<>();
        for (String k : r.keys()) {
            Object v = r.get(k);
            if (v != null && !"".equals(v) && !"seq".equals(k)) {
                cells.add(k + "=" + of(v));
            }
        }
        return String.join(", ", cells);
    }

    /** The state a control keeps: its own text when it has one, else its own fields that are set. */
    private static String state(Control c) {
        try {
            if (c.getClass().getMethod("toString").getDeclaringClass() != Object.class) {
                return String.valueOf(c);
            }
        } catch (NoSuchMethodException ex) {
            // every class has toString
        }
        List<String> parts = new ArrayList<>();
        for (Field f : fieldsOf(c.getClass(), Control.class)) {
            if (Modifier.isStatic(f.getModifiers()) || f.getType().getName().startsWith("kd.bos.form.IFormView")
                    || (c instanceof BillList && !f.getName().equals("entityId"))) {
                continue;
            }
            try {
                f.setAccessible(true);
                Object v = f.get(c);
                if (v == null || (v instanceof Collection && ((Collection<?>) v).isEmpty())
                        || (v instanceof Map && ((Map<?, ?>) v).isEmpty()) || (v instanceof int[] && ((int[]) v).length == 0)
                        || Boolean.FALSE.equals(v)) {
                    continue;
                }
                parts.add(f.getName() + "=" + (v instanceof int[] ? java.util.Arrays.toString((int[]) v) : of(v)));
            } catch (ReflectiveOperationException | RuntimeException ex) {
                // not readable: left out
            }
        }
        return String.join(", ", parts);
    }

    private static List<Field> fieldsOf(Class<?> c, Class<?> stop) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> k = c; k != null && k != stop && k != Object.class; k = k.getSuperclass()) {
            fields.addAll(0, List.of(k.getDeclaredFields()));
        }
        return fields;
    }
}
