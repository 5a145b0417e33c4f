/*
 * Whether a user is a full-function user (super user): a user listed in perm_superuser
 * (t_perm_superuser.fuserid). The answer is cached per user as "1"/"0" under the super-user cache
 * type, which clearing all permission caches drops.
 */
package kd.bos.permission.cache;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SuperUserCache {

    private static final Log log = LogFactory.getLog(SuperUserCache.class);

    private SuperUserCache() {
    }

    /** Never throws: a failed look-up is logged and answers false. */
    public static boolean isSuperUser(long userId) {
        try {
            String cacheType = CacheMrg.getType4SuperUser();
            String cacheKey = String.valueOf(userId);
            String cached = CacheMrg.getCache(cacheType, cacheKey);
            if (CacheMrg.isData(cached)) {
                return "1".equals(cached);
            }
            boolean superUser = DB.query(DBRoute.permission,
                    "select count(1) from t_perm_superuser where fuserid = ?", new Object[] {userId},
                    rs -> rs.next() && rs.getLong(1) > 0);
            CacheMrg.putCache(cacheType, cacheKey, superUser ? "1" : "0");
            return superUser;
        } catch (Exception e) {
            log.warn("SuperUserCache.isSuperUser error, userId: " + userId, e);
            return false;
        }
    }
}
