// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import java.util.Map;

public class AbstractGrid {
    public AbstractGrid() {
    }
    public static class GridState {
        public GridState() {
        }
        public int[] getSelectedRows() { return null; }
        public Map<String,Object> getState() { return null; }
    }
}
