// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {
    default void createListDataProvider(BeforeCreateListDataProviderArgs args) { }
}
