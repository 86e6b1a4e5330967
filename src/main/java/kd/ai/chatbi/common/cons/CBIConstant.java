package kd.ai.chatbi.common.cons;

import kd.bos.db.DBRoute;

/**
 * Constants shared by the services and plug-ins.
 */
public class CBIConstant {

    /**
     * The database route of the app's own tables (t_cbi_*, t_gai_cbi_*).
     */
    public static final DBRoute DB_ROUTE = DBRoute.of("aidb");
}
