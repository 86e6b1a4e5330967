// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.SqlParameter;

/** A built filter: its SQL text and the parameters of its ? marks. */
public class FilterObject {
    private final String filter;
    private final List<SqlParameter> param;

    public FilterObject() {
        this("", new ArrayList<>());
    }
    public FilterObject(String filter, List<SqlParameter> param) {
        this.filter = filter;
        this.param = param;
    }
    public String getFilter() { return filter; }
    public List<SqlParameter> getParam() { return param; }
}
