/*
 * Invalidation of the cached dimension objects (orgs and the like) on which users hold
 * permissions, under the "has-permission dimension objects" cache type. A user's entries are the
 * key equal to the user id and the keys starting with the user id and "_", so dropping user 1
 * leaves user 10 alone.
 */
package kd.bos.permission.cache;

import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class UserHasPermDimObjCache {

    private static final Log log = LogFactory.getLog(UserHasPermDimObjCache.class);

    private UserHasPermDimObjCache() {
    }

    public static void removeCache(Long userId) {
        removeCache(null == userId ? null : Collections.singletonList(userId));
    }

    public static void removeCache(List<Long> userIds) {
        if (null == userIds || userIds.isEmpty()) {
            return;
        }
        try {
            String cacheType = CacheMrg.getHasPermDimObjs();
            for (Long userId : userIds) {
                if (null != userId) {
                    CacheMrg.clearCache(cacheType, String.valueOf(userId));
                    CacheMrg.clearCacheByPrekey(cacheType, userId + "_");
                }
            }
        } catch (Exception e) {
            log.warn("UserHasPermDimObjCache.removeCache error", e);
        }
    }

    public static void removeAllCache() {
        try {
            CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
        } catch (Exception e) {
            log.warn("UserHasPermDimObjCache.removeAllCache error", e);
        }
    }
}
