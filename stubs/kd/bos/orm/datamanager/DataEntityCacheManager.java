/* Stand-in for the platform (not part of the permission module): the data cache of an entity. The stand-in ORM
   reads the tables on every load and caches no data, so removing the cached data has nothing to drop. */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityCacheManager {

    public DataEntityCacheManager(DynamicObjectType type) {
    }

    public DataEntityCacheManager(String tableOrEntityName) {
    }

    public void removeByDt() {
        // no cached data of this entity or table exists
    }
}
