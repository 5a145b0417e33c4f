/*
 * The business role a user works under when the system runs in single-business-role mode. The
 * role the user switched to is kept in the "selected business role" cache type (written when the
 * user switches); without a selection the user's default role applies (t_perm_userdefbizrole,
 * kept in the "default business role" cache type). A role counts only while the user still holds
 * it (BizRoleFunPermService), so a stale selection falls back to the default, and a stale default
 * gives no role.
 */
package kd.bos.permission.cache;

import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class UserBizRoleCache {

    private static final Log log = LogFactory.getLog(UserBizRoleCache.class);

    private UserBizRoleCache() {
    }

    /** The id of the user's current business role as a decimal text, or "" when there is none. */
    public static String getSelBizRole(Long userId) {
        if (null == userId) {
            return "";
        }
        try {
            String key = String.valueOf(userId);
            Set<Long> held = BizRoleFunPermService.getUserBizRoleIDs(userId);
            String selected = CacheMrg.getCache(CacheMrg.getType4UserBizRoleSel(), key);
            if (isHeld(selected, held)) {
                return selected.trim();
            }
            String defType = CacheMrg.getType4UserBizRoleDef();
            String def = CacheMrg.getCache(defType, key);
            if (CacheMrg.isNotLoaded(def)) {
                def = DB.query(DBRoute.permission, "select fbizroleid from t_perm_userdefbizrole where fuserid = ?",
                        new Object[] {userId}, rs -> rs.next() ? String.valueOf(rs.getLong("fbizroleid")) : null);
                if (null == def) {
                    CacheMrg.loaded(defType, key);
                } else {
                    CacheMrg.putCache(defType, key, def);
                }
            }
            return isHeld(def, held) ? def.trim() : "";
        } catch (Exception e) {
            log.warn("UserBizRoleCache.getSelBizRole error, userId: " + userId, e);
            return "";
        }
    }

    private static boolean isHeld(String roleId, Set<Long> held) {
        if (!CacheMrg.isData(roleId)) {
            return false;
        }
        try {
            return held.contains(Long.valueOf(roleId.trim()));
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
