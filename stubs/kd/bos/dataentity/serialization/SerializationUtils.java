// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * JSON of beans (Jackson) and Base64 of serialised objects. A DynamicObject travels as a snapshot of
 * its values (nested objects and collections included) and comes back as a DynamicObject of an open
 * type with the same name holding those values.
 */
public class SerializationUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public SerializationUtils() {
    }
    public static Object deSerializeFromBase64(String base64) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            return restore(in.readObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
    public static <T> T fromJsonString(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
    public static String serializeToBase64(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(snapshot(value));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** The values of a DynamicObject, by name. */
    private static final class Snapshot implements Serializable {
        private final String type;
        private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

        Snapshot(String type) {
            this.type = type;
        }
    }

    /** DynamicObjects become snapshots and collections lists; other values stay (as text when not serialisable). */
    private static Object snapshot(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) value;
            Snapshot snap = new Snapshot(o.getDataEntityType().getName());
            for (String key : o.keys()) {
                snap.values.put(key, snapshot(o.get(key)));
            }
            return snap;
        }
        if (value instanceof DynamicObjectCollection) {
            ArrayList<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(snapshot(row));
            }
            return rows;
        }
        return value == null || value instanceof Serializable ? value : value.toString();
    }

    private static Object restore(Object value) {
        if (value instanceof Snapshot) {
            Snapshot snap = (Snapshot) value;
            DynamicObject o = new DynamicObject(new DynamicObjectType(snap.type));
            snap.values.forEach((k, v) -> o.set(k, restore(v)));
            return o;
        }
        if (value instanceof ArrayList && !((ArrayList<?>) value).isEmpty() && ((ArrayList<?>) value).get(0) instanceof Snapshot) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object row : (ArrayList<?>) value) {
                rows.add((DynamicObject) restore(row));
            }
            return rows;
        }
        return value;
    }
}
