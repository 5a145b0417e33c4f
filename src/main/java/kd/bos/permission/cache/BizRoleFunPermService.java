/*
 * Business-role side of the permission look-ups: which business roles a user holds. Roles come
 * from the user's own bindings (t_perm_userbizrole) and from the bindings of the user groups the
 * user belongs to (t_perm_usrgrpbizrole joined to t_sec_usergroupstaff). For evaluating
 * permissions only enabled roles (t_perm_bizrole.fenable = '1') count, and, when the
 * validity-period check is on, only bindings valid now. The one-argument form caches its answer
 * per user under the "user's business role ids" cache type; when a binding starts or ends
 * before the default lifetime is over, the entry expires at that moment.
 */
package kd.bos.permission.cache;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.PermCommonUtil;

public class BizRoleFunPermService {

    private static final Log log = LogFactory.getLog(BizRoleFunPermService.class);

    private BizRoleFunPermService() {
    }

    /**
     * The business roles a user holds for permission checks: own and user-group bindings, enabled
     * roles, valid bindings. Never null.
     */
    public static Set<Long> getUserBizRoleIDs(Long userId) {
        if (null == userId) {
            return new HashSet<>(0);
        }
        String cacheType = CacheMrg.getType4UserOwnBusiRoleIds();
        String cacheKey = String.valueOf(userId);
        String cached = CacheMrg.getCache(cacheType, cacheKey);
        if (CacheMrg.isData(cached)) {
            try {
                return new HashSet<>(JSON.parseArray(cached, Long.class));
            } catch (Exception e) {
                log.warn("BizRoleFunPermService.getUserBizRoleIDs, unreadable cache value: " + cached, e);
            }
        }
        long[] nextChange = {Long.MAX_VALUE};
        Set<Long> result = query(userId, true, true, nextChange);
        long seconds = (nextChange[0] - System.currentTimeMillis()) / 1000 + 1;
        if (seconds < CacheMrg.getExpireTime()) {
            CacheMrg.putCache(cacheType, cacheKey, JSON.toJSONString(result), (int) Math.max(1, seconds));
        } else {
            CacheMrg.putCache(cacheType, cacheKey, JSON.toJSONString(result));
        }
        return result;
    }

    /**
     * The business roles of a user, read afresh. includeUsrGrp adds the roles bound to the user's
     * groups; onlyValid keeps only enabled roles and bindings valid now. With both false the
     * result is exactly the user's own bindings, whatever their state.
     */
    public static Set<Long> getUserBizRoleIDs(Long userId, boolean includeUsrGrp, boolean onlyValid) {
        if (null == userId) {
            return new HashSet<>(0);
        }
        return query(userId, includeUsrGrp, onlyValid, new long[] {Long.MAX_VALUE});
    }

    /** Collects the role ids; nextChange[0] receives the earliest future start or end time met. */
    private static Set<Long> query(Long userId, boolean includeUsrGrp, boolean onlyValid, long[] nextChange) {
        String enabledRole = onlyValid
                ? " inner join t_perm_bizrole br on br.fid = a.fbizroleid and br.fenable = '1'" : "";
        boolean checkTime = onlyValid && PermCommonUtil.isEnableValidateTime();
        Date now = new Date();
        Set<Long> result = new HashSet<>(8);
        DB.query(DBRoute.permission, "select a.fbizroleid, a.fstarttime, a.fendtime from t_perm_userbizrole a"
                + enabledRole + " where a.fuserid = ?", new Object[] {userId}, rs -> {
                    while (rs.next()) {
                        Timestamp start = rs.getTimestamp("fstarttime");
                        Timestamp end = rs.getTimestamp("fendtime");
                        if (checkTime) {
                            for (Date t : List.of(start == null ? now : start, end == null ? now : end)) {
                                if (t.after(now) && t.getTime() < nextChange[0]) {
                                    nextChange[0] = t.getTime();
                                }
                            }
                            if (!PermCommonUtil.isInValidateTime(now, start, end)) {
                                continue;
                            }
                        }
                        result.add(rs.getLong("fbizroleid"));
                    }
                    return null;
                });
        if (includeUsrGrp) {
            DB.query(DBRoute.permission, "select a.fbizroleid from t_perm_usrgrpbizrole a"
                    + " inner join t_sec_usergroupstaff ugs on ugs.fusergroupid = a.fusrgrpid" + enabledRole
                    + " where ugs.fuserid = ?", new Object[] {userId}, rs -> {
                        while (rs.next()) {
                            result.add(rs.getLong("fbizroleid"));
                        }
                        return null;
                    });
        }
        return result;
    }
}
