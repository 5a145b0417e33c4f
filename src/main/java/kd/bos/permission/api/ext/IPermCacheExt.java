/*
 * Extension point: extra cache types and entities whose caches CacheMrg.clearAllCache clears too.
 */
package kd.bos.permission.api.ext;

import java.util.ArrayList;
import java.util.List;

public interface IPermCacheExt {

    /** Extra distributed-cache type names, used as given. */
    default List<String> registerCacheTypeList() {
        return new ArrayList<>(0);
    }

    /** Extra entity numbers whose entity caches are cleared. */
    default List<String> registerMetaDataList() {
        return new ArrayList<>(0);
    }
}
