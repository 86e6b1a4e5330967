// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.cardentry;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;

public class CardEntry extends Control {
    public CardEntry() {
    }
    public void addRowClickListener(RowClickEventListener a0) { }
    public void clearEntryState() { }
    public String getEntryKey() { return null; }
    public int[] getSelectRows() { return null; }
}
