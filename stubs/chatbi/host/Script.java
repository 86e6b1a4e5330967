// Stand-in for the host platform (engine side, not kd.bos API): reads a script of user actions and acts them out.
package chatbi.host;

import com.alibaba.fastjson.JSON;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.mvc.form.FormModel;
import kd.bos.mvc.form.FormView;

/**
 * One command per line ('#' starts a comment); every command but load and open acts on the active form
 * (the one opened last that is still open). Values are JSON when they parse as JSON (numbers, true,
 * "quoted text", [..], {..}), else plain text.
 * <pre>
 * load &lt;rows.json&gt;                     rows into the database (row format of chatbi.host.Db)
 * sql [jdbc url] &lt;statement&gt;         (setup) one SQL statement on the database (or on the one at the url) | node &lt;tree&gt; &lt;id&gt; (clicks a tree node)
 * open &lt;formId&gt; [app=&lt;appId&gt;] [child] [{json custom params}]   (child: opened from the active form)
 * openbill &lt;formId&gt; &lt;pk&gt;
 * set &lt;field&gt; &lt;value&gt; [row]
 * setentry &lt;entry&gt; &lt;row&gt; &lt;field&gt; &lt;value&gt;   (adds rows up to row when needed)
 * click &lt;control&gt; | item &lt;toolbar&gt; &lt;item&gt; | op &lt;operation&gt;
 * rowclick &lt;entry&gt; &lt;row&gt; | link &lt;grid&gt; &lt;field&gt; &lt;row&gt; | event &lt;control&gt; &lt;name&gt; [args] | select &lt;list&gt; &lt;pk...&gt; | tab &lt;tab&gt; &lt;page&gt;
 * confirm yes|no | f7 &lt;field&gt; &lt;pk&gt; [row] | upload &lt;control&gt;[/&lt;item&gt;] &lt;file...&gt; | close | print
 * property &lt;key&gt; &lt;value&gt;             (a system / tenant property, e.g. chatbi.cbi_chat_record_log_show)
 * server chatapp {apiKey: info}       (outside-server stand-in; later lines and rows name its address $chatapp)
 * server vector [apiKey] [{collection: [{id, text, payload}]}]   (embedding service and vector store with the points it holds; ai.vdb.default points at it)
 * server datacloud {apps, datacenters, warehouse}   (DataCloud API stand-in; $datacloud is its address)
 * server metric {models, tables}      (the metric plug-in stand-in's libraries and tables; $metric is its class)
 * server remote {apps, users}         (remote business system stand-in; $remote is its address)
 * points &lt;collection&gt; [{payload filter}]   (the points the started vector store holds)
 * tick &lt;progress bar&gt; [n]             (the client polls a started bar n times, or until it stops)
 * check &lt;entry&gt; &lt;row...&gt;              (ticks rows of a multi-select entry grid, each a row click)
 * cell &lt;entry&gt; &lt;field&gt; &lt;row&gt; | view &lt;formId&gt; (act on that open form) | transfer &lt;control&gt; &lt;id...&gt; | search &lt;control&gt; &lt;text&gt; | filter &lt;grid&gt; &lt;{filterRow: [..]}&gt; | listview &lt;list&gt; gridview|cardview | listbox &lt;listbox&gt; &lt;item&gt;
 * </pre>
 */
public final class Script {
    private final PrintStream out;
    private final Path base;
    /** $name of a started outside-server stand-in to its address, put into later lines and loaded rows. */
    private final Map<String, String> vars = new LinkedHashMap<>();
    private final List<AutoCloseable> servers = new ArrayList<>();
    private int errors;
    /** The view picked by "view" (the active one until a newer view opens), and the count of views then. */
    private FormView focus;
    private int focusMark;

    public Script(PrintStream out, Path base) {
        this.out = out;
        this.base = base;
    }

    /** Runs every line; returns the number of commands that failed. */
    public int run(BufferedReader in) throws IOException {
        String line;
        int n = 0;
        while ((line = in.readLine()) != null) {
            n++;
            String cmd = line.trim();
            if (cmd.isEmpty() || cmd.startsWith("#")) {
                continue;
            }
            out.println("> " + cmd);
            cmd = expand(cmd);
            // $now: the current time in epoch milliseconds, as the user reads it off a clock
            cmd = cmd.replace("$now", String.valueOf(System.currentTimeMillis()));
            try {
                exec(cmd);
            } catch (kd.bos.exception.KDException ex) {
                // the host shows a business exception of a plug-in as an error message on the active form
                kd.bos.mvc.form.FormView active = Host.active();
                if (active != null) {
                    active.record("error", ex.getMessage());
                } else {
                    out.println("  [error] " + ex.getMessage());
                }
            } catch (RuntimeException ex) {
                errors++;
                Throwable t = ex;
                while (t.getCause() != null && t.getCause() != t) {
                    t = t.getCause();
                }
                out.println("  line " + n + " failed: " + t);
                if (Boolean.getBoolean("chatbi.trace")) {
                    ex.printStackTrace(out);
                }
            }
        }
        for (AutoCloseable server : servers) {
            try {
                server.close();
            } catch (Exception ignored) {
                // the stand-in stops with the start
            }
        }
        return errors;
    }

    private void exec(String cmd) throws IOException {
        String[] w = cmd.split("\\s+", 2);
        String rest = w.length > 1 ? w[1].trim() : "";
        List<String> a = words(rest);
        switch (w[0]) {
            case "load":
                Db.load(expand(Files.readString(path(rest))));
                out.println("  loaded " + rest);
                return;
            case "open":
                open(rest);
                return;
            case "openbill":
                Host.openBill(a.get(0), value(a.get(1)));
                return;
            case "set":
                if (a.size() > 2) {
                    Host.setValue(active(), a.get(0), value(a.get(1)), Integer.parseInt(a.get(2)));
                } else {
                    Host.setValue(active(), a.get(0), value(a.get(1)));
                }
                return;
            case "setentry":
                setEntry(a.get(0), Integer.parseInt(a.get(1)), a.get(2), value(a.get(3)));
                return;
            case "click":
                Host.click(active(), a.get(0));
                return;
            case "item":
                Host.itemClick(active(), a.get(0), a.get(1));
                return;
            case "op":
                Host.operate(active(), a.get(0));
                return;
            case "rowclick":
                Host.rowClick(active(), a.get(0), Integer.parseInt(a.get(1)));
                return;
            case "link":
                Host.hyperLinkClick(active(), a.get(0), a.get(1), Integer.parseInt(a.get(2)));
                return;
            case "event":
                Host.customEvent(active(), a.get(0), a.get(1), a.size() > 2 ? a.get(2) : null);
                return;
            case "cell":
                Host.cellClick(active(), a.get(0), a.get(1), Integer.parseInt(a.get(2)), false);
                return;
            case "view":
                focus = Host.opened().stream().filter(v -> !v.isClosed() && a.get(0).equals(v.getFormId()))
                        .reduce((x, y) -> y).orElseThrow(() -> new IllegalStateException("not open: " + a.get(0)));
                focusMark = Host.opened().size();
                return;
            case "transfer":
                ((kd.bos.form.control.TransferContainer) active().getControl(a.get(0))).setSelectedData(values(a.subList(1, a.size())));
                return;
            case "listview":
                ((kd.bos.list.BillList) active().getControl(a.get(0))).activeView(a.get(1));
                return;
            case "search":
                ((kd.bos.form.control.Search) active().getControl(a.get(0))).search(a.size() > 1 ? String.valueOf(value(a.get(1))) : "");
                return;
            case "filter":
                ((kd.bos.form.control.FilterGrid) active().getControl(a.get(0))).SetValue(kd.bos.dataentity.serialization.SerializationUtils
                        .fromJsonString(a.get(1), kd.bos.entity.filter.FilterCondition.class));
                return;
            case "select":
                Host.selectRows(active(), a.get(0), values(a.subList(1, a.size())));
                return;
            case "tab":
                Host.tabSelect(active(), a.get(0), a.get(1));
                return;
            case "tick":
                tick(a);
                return;
            case "check":
                Host.checkRows(active(), a.get(0), a.subList(1, a.size()).stream().mapToInt(Integer::parseInt).toArray());
                return;
            case "confirm":
                Host.confirm(active(), "yes".equalsIgnoreCase(a.get(0)));
                return;
            case "f7":
                Host.f7(active(), a.get(0), value(a.get(1)), a.size() > 2 ? Integer.parseInt(a.get(2)) : -1);
                return;
            case "upload":
                Map<String, byte[]> files = new LinkedHashMap<>();
                for (String f : a.subList(1, a.size())) {
                    Path p = path(f);
                    files.put(p.getFileName().toString(), Files.readAllBytes(p));
                }
                String[] target = a.get(0).split("/", 2);
                Host.upload(active(), target[0], target[target.length - 1], files);
                return;
            case "server":
                server(a);
                return;
            case "points":
                // the points the started vector store holds in a collection (their payloads), filtered by payload values
                chatbi.servers.vector.VectorServer store = (chatbi.servers.vector.VectorServer) servers.stream()
                        .filter(x -> x instanceof chatbi.servers.vector.VectorServer).findFirst()
                        .orElseThrow(() -> new IllegalStateException("no vector server started"));
                List<String> payloads = new ArrayList<>();
                store.points(a.get(0), a.size() > 1 ? JSON.parseObject(a.get(1)) : Map.of())
                        .forEach(p -> payloads.add(p.getJSONObject("payload").toJSONString()));
                java.util.Collections.sort(payloads);
                out.println("  " + payloads.size() + " points in " + a.get(0));
                payloads.forEach(p -> out.println("    " + p));
                return;
            case "property":
                System.setProperty(a.get(0), String.valueOf(value(a.get(1))));
                return;
            case "close":
                Host.close(active());
                return;
            case "sql":
                if (rest.startsWith("jdbc:")) {
                    // on another database: sql <jdbc url> <statement>
                    try (java.sql.Connection c = java.sql.DriverManager.getConnection(a.get(0)); java.sql.Statement st = c.createStatement()) {
                        st.execute(rest.substring(a.get(0).length()).trim());
                    } catch (java.sql.SQLException e) {
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                    return;
                }
                if (rest.regionMatches(true, 0, "select ", 0, 7)) {
                    Db.rows(rest).forEach(r -> out.println("  " + r));
                    return;
                }
                Db.exec(rest);
                return;
            case "node":
                ((kd.bos.form.control.TreeView) active().getControl(a.get(0))).clickNode(a.get(1));
                return;
            case "listbox":
                ((kd.bos.ext.form.control.Listbox) active().getControl(a.get(0))).click(a.get(1));
                return;
            case "print":
                Text.print(active(), out);
                return;
            default:
                throw new IllegalArgumentException("unknown command: " + w[0]);
        }
    }

    private void open(String rest) {
        String[] w = rest.split("\\s+", 2);
        String formId = w[0];
        String more = w.length > 1 ? w[1].trim() : "";
        String appId = null;
        if (more.startsWith("app=")) {
            String[] x = more.split("\\s+", 2);
            appId = x[0].substring(4);
            more = x.length > 1 ? x[1].trim() : "";
        }
        boolean child = more.equals("child") || more.startsWith("child ");
        if (child) {
            more = more.substring(5).trim();
        }
        kd.bos.form.FormShowParameter p = Host.parameter(formId);
        p.setAppId(appId);
        if (!more.isEmpty()) {
            p.setCustomParams(JSON.parseObject(more));
        }
        Host.show(child ? active() : null, p);
    }

    /** Starts an outside-server stand-in on loopback; later lines and rows name its address as $name. */
    private void server(List<String> a) {
        String address;
        switch (a.get(0)) {
            case "chatapp":
                Map<String, com.alibaba.fastjson.JSONObject> apps = new LinkedHashMap<>();
                JSON.parseObject(a.get(1)).forEach((k, v) -> apps.put(k, (com.alibaba.fastjson.JSONObject) v));
                chatbi.servers.llm.ChatAppServer chatApp = new chatbi.servers.llm.ChatAppServer(apps).start();
                servers.add(chatApp);
                address = chatApp.apiBase();
                break;
            case "vector":
                // server vector [apiKey] [{collection: [{id, text, payload}]}]: the store's own points, e.g. the photo library's index
                String points = a.get(a.size() - 1).startsWith("{") ? a.remove(a.size() - 1) : "{}";
                chatbi.servers.vector.VectorServer vector = new chatbi.servers.vector.VectorServer(a.size() > 1 ? a.get(1) : "").start();
                JSON.parseObject(points).forEach((collection, list) -> ((com.alibaba.fastjson.JSONArray) list)
                        .toJavaList(com.alibaba.fastjson.JSONObject.class).forEach(p -> vector.seed(collection, p.getString("id"), p.getString("text"),
                                p.containsKey("payload") ? p.getJSONObject("payload") : Map.of())));
                servers.add(vector);
                address = vector.url();
                System.setProperty("ai.vdb.default", address);
                break;
            case "datacloud":
                // server datacloud {apps: {appId: secret}, datacenters: {accountId: name}, warehouse: {accountId: {dataspaceList: [..]}}}
                com.alibaba.fastjson.JSONObject dc = JSON.parseObject(a.get(1));
                Map<String, String> secrets = texts(dc.getJSONObject("apps"));
                Map<String, String> centers = texts(dc.getJSONObject("datacenters"));
                Map<String, com.alibaba.fastjson.JSONObject> warehouse = new LinkedHashMap<>();
                dc.getJSONObject("warehouse").forEach((k, v) -> warehouse.put(k, (com.alibaba.fastjson.JSONObject) v));
                chatbi.servers.datacloud.DataCloudServer dataCloud = new chatbi.servers.datacloud.DataCloudServer(secrets, centers, warehouse).start();
                servers.add(dataCloud);
                address = dataCloud.url();
                break;
            case "metric":
                // server metric {models: {number: model}, tables: {tableName: [rows]}}: the plug-in class a library row names as $metric
                com.alibaba.fastjson.JSONObject platform = JSON.parseObject(a.get(1));
                com.alibaba.fastjson.JSONObject models = platform.getJSONObject("models");
                com.alibaba.fastjson.JSONObject tables = platform.getJSONObject("tables");
                if (models != null) {
                    models.forEach((k, v) -> chatbi.servers.metric.SampleMetricPlugin.defineModel(k, (com.alibaba.fastjson.JSONObject) v));
                }
                if (tables != null) {
                    tables.forEach((k, v) -> chatbi.servers.metric.SampleMetricPlugin.defineTable(k,
                            ((com.alibaba.fastjson.JSONArray) v).toJavaList(com.alibaba.fastjson.JSONObject.class)));
                }
                address = chatbi.servers.metric.SampleMetricPlugin.class.getName();
                break;
            case "remote":
                // server remote {apps: {appId: secret}, users: {"accountId/phone": [assistants]}}
                com.alibaba.fastjson.JSONObject system = JSON.parseObject(a.get(1));
                Map<String, String> appSecrets = texts(system.getJSONObject("apps"));
                Map<String, List<com.alibaba.fastjson.JSONObject>> users = new LinkedHashMap<>();
                system.getJSONObject("users").forEach((k, v) -> users.put(k,
                        ((com.alibaba.fastjson.JSONArray) v).toJavaList(com.alibaba.fastjson.JSONObject.class)));
                chatbi.servers.remote.BusinessSystemServer remote = new chatbi.servers.remote.BusinessSystemServer(appSecrets, users).start();
                servers.add(remote);
                address = remote.url();
                break;
            default:
                throw new IllegalArgumentException("unknown server: " + a.get(0));
        }
        vars.put(a.get(0), address);
        out.println("  " + a.get(0) + " serves at " + address);
    }

    /** The object's values as text. */
    private static Map<String, String> texts(com.alibaba.fastjson.JSONObject object) {
        Map<String, String> texts = new LinkedHashMap<>();
        object.forEach((k, v) -> texts.put(k, String.valueOf(v)));
        return texts;
    }

    /** The client polls a started progress bar: n ticks, or until it stops (at most 100). */
    private void tick(List<String> a) {
        FormView v = active();
        kd.bos.form.control.ProgressBar bar = v.getControl(a.get(0));
        int n = a.size() > 1 ? Integer.parseInt(a.get(1)) : 100;
        for (int i = 0; i < n && bar.isStarted() && !v.isClosed(); i++) {
            out.println("  " + a.get(0) + " " + bar.tick() + "%");
            try {
                Thread.sleep(50); // the client's polling interval, so work started in the background can go on
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void setEntry(String entry, int row, String field, Object value) {
        FormView v = active();
        FormModel model = v.getModel();
        while (model.getEntryRowCount(entry) <= row) {
            model.createNewEntryRow(entry);
        }
        model.setEntryField(field, entry);
        Host.setValue(v, field, value, row);
    }

    private FormView active() {
        List<FormView> opened = Host.opened();
        if (focus != null && !focus.isClosed()
                && opened.subList(Math.min(focusMark, opened.size()), opened.size()).stream().allMatch(FormView::isClosed)) {
            return focus;
        }
        FormView v = Host.active();
        if (v == null) {
            throw new IllegalStateException("no form is open");
        }
        return v;
    }

    /** The text with the $name of each started server replaced by its address. */
    private String expand(String text) {
        for (Map.Entry<String, String> v : vars.entrySet()) {
            text = text.replace("$" + v.getKey(), v.getValue());
        }
        return text;
    }

    private Path path(String name) {
        Path p = Path.of(name);
        return p.isAbsolute() || Files.exists(p) || base == null ? p : base.resolve(name);
    }

    /** Words split at blanks; "quoted text" and JSON [..] / {..} stay one word. */
    static List<String> words(String s) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            int start = i;
            if (c == '"') {
                i++;
                while (i < s.length() && s.charAt(i) != '"') {
                    i += s.charAt(i) == '\\' ? 2 : 1;
                }
                i++;
            } else if (c == '[' || c == '{') {
                int depth = 0;
                boolean quoted = false;
                for (; i < s.length(); i++) {
                    char d = s.charAt(i);
                    if (d == '"' && s.charAt(i - 1) != '\\') {
                        quoted = !quoted;
                    } else if (!quoted && (d == '[' || d == '{')) {
                        depth++;
                    } else if (!quoted && (d == ']' || d == '}') && --depth == 0) {
                        i++;
                        break;
                    }
                }
            } else {
                while (i < s.length() && !Character.isWhitespace(s.charAt(i))) {
                    i++;
                }
            }
            words.add(s.substring(start, Math.min(i, s.length())));
        }
        return words;
    }

    /** Words as values. */
    private static List<Object> values(List<String> words) {
        List<Object> values = new ArrayList<>();
        words.forEach(word -> values.add(value(word)));
        return values;
    }

    /** A word as a value: JSON when it parses, else the text. */
    static Object value(String word) {
        if ("null".equals(word)) {
            return null;
        }
        try {
            Object v = JSON.parse(word);
            return v != null ? v : word;
        } catch (RuntimeException ex) {
            return word;
        }
    }
}
