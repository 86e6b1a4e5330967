// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.servicehelper.privacy;

import chatbi.host.Settings;
import java.util.List;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Privacy (desensitised) fields from settings.json "desensitizeFields": entries "entity.field" or "table.field". */
public class PrivacyCenterServiceHelper {
    public PrivacyCenterServiceHelper() {
    }
    /** isDesensitizeField(property, language, scene, extra). */
    public static boolean isDesensitizeField(IDataEntityProperty property, String language, String scene, Object extra) {
        String entity = property.getParent() == null ? null : property.getParent().getName();
        return isDesensitizeField(entity, property.getName(), language, scene, extra);
    }
    /** isDesensitizeField(entity or table, field, language, scene, extra). */
    public static boolean isDesensitizeField(String entity, String field, String language, String scene, Object extra) {
        List<?> fields = (List<?>) Settings.get("desensitizeFields");
        return fields != null && field != null && fields.stream().anyMatch(f -> String.valueOf(f).equalsIgnoreCase(entity + "." + field));
    }
}
