// Stand-in for the host platform (engine side, not kd.bos API): reads the form files form/<formId>.json.
package chatbi.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The form files. A form file names the kind (form, bill, list, mobile), the entity (optional), the
 * plug-ins, the class of each control looked up by key, and optionally: caption, the fields of each entry
 * of a free model ("entries": {"entryentity": ["f1", "f2"]}), the operation behind a toolbar item or
 * button ("operations": {"bar_save": "save"}), the host's work behind an operation key ("opTypes":
 * {"enable": "enable", "insertentry": "insertentry questionentry"}) and the F7 list form ("f7ListFormId").
 */
public final class Forms {
    private static final Map<String, Form> CACHE = new ConcurrentHashMap<>();
    private static final Form NONE = new Form();

    private Forms() {
    }

    /** One form file. */
    public static final class Form {
        public String id;
        public String kind = "form";
        public String entity;
        public String caption;
        public String f7ListFormId;
        public final List<String> plugins = new ArrayList<>();
        public final Map<String, String> controls = new LinkedHashMap<>();
        public final Map<String, List<String>> entries = new LinkedHashMap<>();
        public final Map<String, String> operations = new LinkedHashMap<>();
        /** What the host does for an operation key ("enable", "newentry questionentry" ...; see Host). */
        public final Map<String, String> opTypes = new LinkedHashMap<>();
    }

    /** The form file of the id, or null when there is none. */
    public static Form get(String formId) {
        if (formId == null) {
            return null;
        }
        Form f = CACHE.computeIfAbsent(formId, Forms::read);
        return f == NONE ? null : f;
    }

    private static Form read(String formId) {
        try (InputStream in = Forms.class.getClassLoader().getResourceAsStream("form/" + formId + ".json")) {
            if (in == null) {
                return NONE;
            }
            JSONObject o = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), com.alibaba.fastjson.parser.Feature.OrderedField); // controls in file order
            Form f = new Form();
            f.id = formId;
            f.kind = o.getString("kind") != null ? o.getString("kind") : "form";
            f.entity = o.getString("entity");
            f.caption = o.getString("caption");
            f.f7ListFormId = o.getString("f7ListFormId");
            if (o.getJSONArray("plugins") != null) {
                f.plugins.addAll(o.getJSONArray("plugins").toJavaList(String.class));
            }
            if (o.getJSONObject("controls") != null) {
                o.getJSONObject("controls").forEach((k, v) -> f.controls.put(k, String.valueOf(v)));
            }
            if (o.getJSONObject("entries") != null) {
                o.getJSONObject("entries").forEach((k, v) -> f.entries.put(k, JSON.parseArray(JSON.toJSONString(v), String.class)));
            }
            if (o.getJSONObject("operations") != null) {
                o.getJSONObject("operations").forEach((k, v) -> f.operations.put(k, String.valueOf(v)));
            }
            if (o.getJSONObject("opTypes") != null) {
                o.getJSONObject("opTypes").forEach((k, v) -> f.opTypes.put(k, String.valueOf(v)));
            }
            return f;
        } catch (IOException e) {
            throw new IllegalStateException("form/" + formId + ".json", e);
        }
    }

    /** The list form (kind list) over the entity, or null. */
    public static Form listOf(String entityId) {
        Form self = get(entityId);
        if (self != null && "list".equals(self.kind)) {
            return self;
        }
        for (String id : ids()) {
            Form f = get(id);
            if (f != null && "list".equals(f.kind) && entityId.equals(f.entity)) {
                return f;
            }
        }
        return null;
    }

    /** Ids of all form files on the class path (folder form/). */
    public static List<String> ids() {
        return Meta.fileIds("form");
    }
}
