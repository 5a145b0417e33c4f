/*
 * User-group membership look-ups on t_sec_usergroupstaff (fusergroupid, fuserid): the groups of a
 * user, and the users of a set of groups. Id lists are queried in batches of at most
 * PermHelperConst.CONST_200. Every method returns a new, mutable set, never null.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;

public class UserGroupHelper {

    private UserGroupHelper() {
    }

    /**
     * The ids of the groups a user belongs to. The parameter map carries the user under "userId"
     * (a Long or a number text); without it the set is empty.
     */
    public static Set<Long> getUsrGrpIdSet(Map<String, Object> param) {
        Object userId = null == param ? null : param.get("userId");
        if (null == userId || String.valueOf(userId).trim().isEmpty()) {
            return new HashSet<>(0);
        }
        return DB.query(DBRoute.permission, "select fusergroupid from t_sec_usergroupstaff where fuserid = ?",
                new Object[] {Long.valueOf(String.valueOf(userId).trim())}, rs -> {
                    Set<Long> set = new HashSet<>(8);
                    while (rs.next()) {
                        set.add(rs.getLong("fusergroupid"));
                    }
                    return set;
                });
    }

    /** The ids of the users that belong to any of the groups. */
    public static Set<Long> getUserListBySet(Set<Long> userGroupIds) {
        return getUserIdsByGroupIds(userGroupIds);
    }

    /** The ids of the users that belong to any of the groups, queried batch by batch. */
    public static Set<Long> getUserIdsByGroupIds(Set<Long> userGroupIds) {
        Set<Long> result = new HashSet<>(16);
        if (null == userGroupIds || userGroupIds.isEmpty()) {
            return result;
        }
        List<Long> ids = new ArrayList<>(userGroupIds);
        ids.removeIf(id -> null == id);
        int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, ids.size());
        for (List<Long> batch : ListUtil.averageAssign(ids, m)) {
            SqlBuilder sb = new SqlBuilder();
            sb.append("select distinct fuserid from t_sec_usergroupstaff where");
            sb.appendIn("fusergroupid", batch.toArray());
            DB.query(DBRoute.permission, sb, rs -> {
                while (rs.next()) {
                    result.add(rs.getLong("fuserid"));
                }
                return null;
            });
        }
        return result;
    }
}
