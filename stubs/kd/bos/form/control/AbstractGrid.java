// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class AbstractGrid extends Control {
    public AbstractGrid() {
    }

    /** A grid's client state: the selected rows (state key "selRows") and the focus row. */
    public static class GridState {
        private final int[] selectedRows;
        private final Map<String, Object> state;

        public GridState() {
            this(new int[0], new HashMap<>());
        }
        public GridState(int[] selectedRows, Map<String, Object> state) {
            this.selectedRows = selectedRows;
            this.state = state;
        }
        public int[] getSelectedRows() { return selectedRows; }
        public Map<String, Object> getState() { return state; }
    }
}
