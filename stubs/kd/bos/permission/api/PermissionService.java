// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.permission.api;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionService {
    /** The permission item id under which settings.json keeps view data rules. */
    public static final String VIEW = "view";

    public PermissionService() {
    }
    /** getViewPermFilter(user id, app id, entity): the view data rules, or a filter passing every row. */
    public QFilter getViewPermFilter(long userId, String appId, String entity) {
        QFilter rule = PermissionServiceHelper.dataRule(userId, entity, VIEW);
        return rule != null ? rule : new QFilter("id", "is not null", null);
    }
}
