// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Calls into other apps' services; the stand-in answers the ones the tree calls from its database. */
public class DispatchServiceHelper {
    public DispatchServiceHelper() {
    }
    /** invokeBizService(cloud, app, service, method, arguments). */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        String name = appId + "." + serviceName + "." + methodName;
        if ("aicc.AiccService.queryInstance".equals(name)) {
            return queryAiccInstances();
        }
        // Only the aicc queryInstance call is answered here; any other call throws, whereas the
        // platform dispatches to any app's service.
        throw new UnsupportedOperationException("no such service: " + cloudId + "." + name);
    }

    /** The model service instances: one map per aicc_service row with service.number and service.name. */
    private static List<Map<String, Object>> queryAiccInstances() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("aicc_service", "number,name", new QFilter[0])) {
            Map<String, Object> map = new HashMap<>();
            map.put("service.number", row.getString("number"));
            map.put("service.name", row.getString("name"));
            list.add(map);
        }
        return list;
    }
}
