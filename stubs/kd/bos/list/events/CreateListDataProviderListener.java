/* Stand-in for the platform (not part of the permission module): told before a list creates its data
   provider, so it can put its own in place. */
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {
    void createListDataProvider(BeforeCreateListDataProviderArgs args);
}
