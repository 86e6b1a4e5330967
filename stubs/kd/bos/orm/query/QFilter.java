// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.orm.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * A condition "property cp value" with conditions joined to it by and/or (evaluated left to
 * right). Properties may be dotted paths into entries and base data; the ORM stand-in evaluates
 * filters over the loaded objects.
 */
public class QFilter implements Serializable {
    private String property;
    private String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter() {
    }
    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() { return property; }
    public Object getCP() { return cp; }
    public Object getValue() { return value; }
    public void __setCP(String cp) { this.cp = cp; }
    public void __setProperty(String property) { this.property = property; }
    public void __setValue(Object[] value) { this.value = value; }

    /** Joined conditions as {"and"|"or", QFilter} pairs (stand-in). */
    public List<Object[]> nests() { return nests; }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }
    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }
    public static QFilter and(QFilter a, QFilter b) {
        return a == null ? b : a.and(b);
    }
    public static QFilter or(QFilter a, QFilter b) {
        return a == null ? b : a.or(b);
    }

    /** Full-text search: any of the properties contains the text. */
    public static QFilter ftlike(String text, String... properties) {
        return new QFilter(String.join(",", properties), "ftlike", text);
    }

    public QFilter[] toArray() { return new QFilter[]{this}; }

    public String toSerializedString() { return toJson().toJSONString(); }

    public static QFilter fromSerializedString(String s) {
        return s == null || s.isEmpty() ? null : fromJson(JSON.parseObject(s));
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("p", property);
        o.put("cp", cp);
        if (value instanceof Date) {
            o.put("date", ((Date) value).getTime());
        } else {
            o.put("v", value);
        }
        JSONArray ns = new JSONArray();
        for (Object[] n : nests) {
            JSONObject j = ((QFilter) n[1]).toJson();
            j.put("op", n[0]);
            ns.add(j);
        }
        o.put("nests", ns);
        return o;
    }

    private static QFilter fromJson(JSONObject o) {
        Object v = o.containsKey("date") ? new Date(o.getLongValue("date")) : o.get("v");
        QFilter f = new QFilter(o.getString("p"), o.getString("cp"), v);
        JSONArray ns = o.getJSONArray("nests");
        for (int i = 0; ns != null && i < ns.size(); i++) {
            JSONObject j = ns.getJSONObject(i);
            f.nests.add(new Object[]{j.getString("op"), fromJson(j)});
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " "
                + (value instanceof Collection || value instanceof Object[] ? JSON.toJSONString(value) : value));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
