// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.filter;

import java.util.List;

public class SimpleFilterRow {
    public SimpleFilterRow() {
    }
    public SimpleFilterRow(String a0, String a1, String a2, String a3, String a4, List<FilterValue> a5) {
    }
}
