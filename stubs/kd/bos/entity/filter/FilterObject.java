// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.filter;

import java.util.List;
import kd.bos.dataentity.SqlParameter;

public class FilterObject {
    public FilterObject() {
    }
    public List<SqlParameter> getParam() { return null; }
}
