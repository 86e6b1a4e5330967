// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener {
    default void createListColumns(BeforeCreateListColumnsArgs args) { }
}
