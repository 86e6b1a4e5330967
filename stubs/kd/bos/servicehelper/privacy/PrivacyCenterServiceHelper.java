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
    public static boolean isDesensitizeField(IDataEntityProperty a0, String a1, String a2, Object a3) {
        String entity = a0.getParent() == null ? null : a0.getParent().getName();
        return isDesensitizeField(entity, a0.getName(), a1, a2, a3);
    }
    /** isDesensitizeField(entity or table, field, language, scene, extra). */
    public static boolean isDesensitizeField(String a0, String a1, String a2, String a3, Object a4) {
        List<?> fields = (List<?>) Settings.get("desensitizeFields");
        return fields != null && a1 != null && fields.stream().anyMatch(f -> String.valueOf(f).equalsIgnoreCase(a0 + "." + a1));
    }
}
