// Stand-in for the host platform (engine side, not kd.bos API): the settings of the stand-in.
package chatbi.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stand-in's settings from settings.json on the class path: user id, tenant id, account
 * id, permissions ..., and "systemProperties" (key to value) that the host puts into the JVM's system
 * properties at start.
 */
public final class Settings {
    private static JSONObject data;

    private Settings() {
    }

    private static synchronized JSONObject data() {
        if (data == null) {
            try (InputStream in = Settings.class.getClassLoader().getResourceAsStream("settings.json")) {
                data = in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("settings.json", e);
            }
        }
        return data;
    }

    /** The value of a top-level key, null when absent. */
    public static Object get(String key) {
        return data().get(key);
    }

    public static String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    /** The system properties the settings define. */
    public static Map<String, String> systemProperties() {
        Map<String, String> props = new LinkedHashMap<>();
        JSONObject o = data().getJSONObject("systemProperties");
        if (o != null) {
            o.forEach((k, v) -> props.put(k, v == null ? null : String.valueOf(v)));
        }
        return props;
    }

    /** Copies the system properties into the JVM's (a value already set, e.g. by -D, stays). */
    public static void applySystemProperties() {
        systemProperties().forEach((k, v) -> {
            if (v != null && System.getProperty(k) == null) {
                System.setProperty(k, v);
            }
        });
    }
}
