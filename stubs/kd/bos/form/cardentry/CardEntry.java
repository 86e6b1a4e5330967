// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.cardentry;

import java.util.Arrays;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

/** An entry shown as cards: its key is the entry key; keeps the selected rows. */
public class CardEntry extends Control {
    private int[] selectRows = new int[0];

    public CardEntry() {
    }
    public void addRowClickListener(RowClickEventListener a0) { addListener(RowClickEventListener.class, a0); }
    public void clearEntryState() { selectRows = new int[0]; }
    public String getEntryKey() { return getKey(); }
    public int[] getSelectRows() { return selectRows.clone(); }
    public void selectRows(int... rows) { this.selectRows = rows.clone(); }

    /** Host side: the user clicks a card; it becomes the selection and the row click listeners are told. */
    public void clickRow(int row) {
        selectRows = new int[]{row};
        for (RowClickEventListener listener : getListeners(RowClickEventListener.class)) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }

    @Override
    public String toString() { return "selected rows " + Arrays.toString(selectRows); }
}
