// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

/** An entry shown as cards: a grid of the entry whose key it has; keeps the selected cards. */
public class CardEntry extends EntryGrid {
    public CardEntry() {
    }
    public void clearEntryState() { selectRows(new int[0], -1); }
}
