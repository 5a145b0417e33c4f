/*
 * Administrator schemes (perm_adminscheme) and what they reach: the enabled scheme, the users
 * whose admin groups in a scheme hold given admin cards (function permissions of the admin group
 * on the card's entity, t_perm_admingroupfunperm; members in t_perm_useradmingroup), and the apps
 * of the system clouds.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.User;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AdminSchemeHelper {

    private static final Log log = LogFactory.getLog(AdminSchemeHelper.class);

    /** The system clouds whose apps make up the system apps. */
    private static final Object[] SYS_CLOUD_IDS = {"83bfebc800000bac", "0QLCSO6KKZC9"};

    private AdminSchemeHelper() {
    }

    /** Id of the enabled admin scheme, or null when none is enabled or it cannot be read. */
    public static Long getCurEnableSchemeId() {
        try {
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("perm_adminscheme", "id",
                    new QFilter[] {new QFilter("enable", "=", Boolean.TRUE)});
            return null == scheme ? null : scheme.getLong("id");
        } catch (Exception e) {
            log.warn("AdminSchemeHelper.getCurEnableSchemeId error", e);
            return null;
        }
    }

    /**
     * User id -> user for the members of the admin groups of scheme schemeId that hold one of the
     * admin cards (entity numbers) in tags, optionally only among userIds (null: all users).
     * Empty, never null, when there is no scheme, no card or no such user.
     */
    public static Map<Long, User> getUserMapOfCurSchemTag(Set<Long> userIds, Set<String> tags, Long schemeId) {
        if (null == schemeId || null == tags || tags.isEmpty() || (null != userIds && userIds.isEmpty())) {
            return new HashMap<>(0);
        }
        try {
            SqlBuilder sb = new SqlBuilder();
            sb.append("select distinct ug.fuserid from t_perm_useradmingroup ug"
                    + " inner join t_perm_admingroup g on g.fid = ug.fusergroupid"
                    + " inner join t_perm_admingroupfunperm f on f.fusergroupid = g.fid"
                    + " where g.fadminschemeid = ?", schemeId);
            sb.appendIn(" and f.fentitynum", tags.toArray());
            if (null != userIds) {
                sb.appendIn(" and ug.fuserid", userIds.toArray());
            }
            Set<Long> holders = DB.query(DBRoute.permission, sb, rs -> {
                Set<Long> set = new HashSet<>(8);
                while (rs.next()) {
                    set.add(rs.getLong("fuserid"));
                }
                return set;
            });
            Map<Long, User> result = new HashMap<>(holders.size());
            for (User user : UserHelper.getUserListBySet(holders, RequestContext.get().getLang().name())) {
                result.put(user.getFid(), user);
            }
            return result;
        } catch (Exception e) {
            log.warn("AdminSchemeHelper.getUserMapOfCurSchemTag error", e);
            return new HashMap<>(0);
        }
    }

    /** Ids of the apps of the system clouds; see the three-flag form. */
    public static List<String> queryAllSysApp(boolean includeExtApp, boolean onlyDeployed) {
        return queryAllSysApp(includeExtApp, onlyDeployed, false);
    }

    /**
     * Ids of the apps of the system clouds in display order: extension apps (type 2) only with
     * includeExtApp, only deployed apps (deploy status 2) with onlyDeployed. useThreadCache reuses
     * the answer within the request thread. Always a new, mutable list.
     */
    public static List<String> queryAllSysApp(boolean includeExtApp, boolean onlyDeployed, boolean useThreadCache) {
        if (useThreadCache) {
            String key = String.format("%s%s_%s_%s", "AdminSchemeHelper_queryAllSysApp_",
                    RequestContext.get().getAccountId(), includeExtApp, onlyDeployed);
            return new ArrayList<>(ThreadCache.get(key, () -> queryAllSysApp(includeExtApp, onlyDeployed, false)));
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append("select fid from t_meta_bizapp where");
        sb.appendIn("fbizcloudid", SYS_CLOUD_IDS);
        if (!includeExtApp) {
            sb.append(" and ftype <> ?", "2");
        }
        if (onlyDeployed) {
            sb.append(" and fdeploystatus = ?", "2");
        }
        sb.append(" order by fseq, fid");
        return DB.query(DBRoute.meta, sb, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString("fid"));
            }
            return list;
        });
    }
}
