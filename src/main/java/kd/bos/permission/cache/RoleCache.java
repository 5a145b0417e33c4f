/*
 * Cached look-ups of common roles (perm_role: t_perm_role with names in t_perm_role_l): one role's
 * info, and all common-role ids a user holds. Role infos are cached per role and language under
 * the common-role cache type; an unknown id is remembered as loaded-but-empty.
 */
package kd.bos.permission.cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.RoleInfo;

public class RoleCache {

    private static final Log log = LogFactory.getLog(RoleCache.class);

    private RoleCache() {
    }

    /** The role's id, number and name (in the request's language), or null for an unknown id. */
    public static RoleInfo getRoleInfoById(String roleId) {
        if (null == roleId || roleId.trim().isEmpty()) {
            return null;
        }
        try {
            String lang = RequestContext.get().getLang().name();
            String cacheType = CacheMrg.getType4Role();
            String cacheKey = roleId + "_" + lang;
            String cached = CacheMrg.getCache(cacheType, cacheKey);
            Map<String, String> info;
            if (CacheMrg.isLoaded(cached)) {
                if (!CacheMrg.isData(cached)) {
                    return null;
                }
                info = JSON.parseObject(cached, Map.class);
            } else {
                info = DB.query(DBRoute.permission, "select a.fid, a.fnumber, a.fname, b.fname lname from t_perm_role a"
                        + " left join t_perm_role_l b on b.fid = a.fid and b.flocaleid = ? where a.fid = ?",
                        new Object[] {lang, roleId}, rs -> {
                            if (!rs.next()) {
                                return null;
                            }
                            String name = rs.getString("lname");
                            Map<String, String> map = new HashMap<>(4);
                            map.put("id", rs.getString("fid"));
                            map.put("number", rs.getString("fnumber"));
                            map.put("name", null == name || name.trim().isEmpty() ? rs.getString("fname") : name);
                            return map;
                        });
                if (null == info) {
                    CacheMrg.loaded(cacheType, cacheKey);
                    return null;
                }
                CacheMrg.putCache(cacheType, cacheKey, JSON.toJSONString(info));
            }
            RoleInfo roleInfo = new RoleInfo();
            roleInfo.setId(info.get("id"));
            roleInfo.setNumber(info.get("number"));
            roleInfo.setName(info.get("name"));
            return roleInfo;
        } catch (Exception e) {
            log.warn("RoleCache.getRoleInfoById error, roleId: " + roleId, e);
            return null;
        }
    }

    /**
     * Every enabled common role the user holds, whatever the org or dimension: directly, through
     * user groups and through business roles (see UserRoleCache.getRolesByUserId). Never null.
     */
    public static Set<String> getRolesByUserId(long userId) {
        Set<String> roles = UserRoleCache.getRolesByUserId(userId);
        return null == roles ? new HashSet<>(0) : new HashSet<>(roles);
    }
}
