/*
 * Reads a user's directly assigned permissions from the permission database and turns the rows
 * into sets, nested maps and pipe- or comma-joined strings for callers. Most methods run one
 * parameterized query, either through DB.query with a ResultSetHandler or through a DataSet that
 * is closed on every path. Several results are cached through CacheMrg under keys built from the
 * user, dimension, app, entity and permission item, and a cached answer is reused until that cache
 * entry is replaced. Field permissions come from three independent queries run in parallel on
 * PermThreadPools and merged into one response. For the single user, app and entity case, a
 * per-thread cache sits in front of that merge.
 */
package kd.bos.permission.cache.helper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermLevelHash;
import kd.bos.permission.model.perm.UserDimFieldPerm;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.permission.model.perm.req.UserDirectPermReq;
import kd.bos.permission.model.perm.req.UserPermCopyReq;
import kd.bos.permission.model.perm.req.field.GetUserDimFieldPermReq;
import kd.bos.permission.model.perm.resp.field.GetUserDimFieldPermResp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Holds only static query methods; the single field is the shared logger, so methods can be called
 * from any thread without setup.
 */
@SdkInternal
public class DirectAuthorizeHelper {
    /**
     * Shared by all methods; records swallowed failures at warn level and slow field-permission
     * queries at info level.
     */
    private static final Log log = LogFactory.getLog(DirectAuthorizeHelper.class);

    /**
     * Returns the distinct ids of users who have at least one direct grant row for the given app.
     * The fuserid > 0 filter drops rows with a zero or negative user id, and an app with no rows
     * yields an empty set, never null.
     */
    public static Set<Long> getDirectUserId(String appId) {
        StringBuilder sql = new StringBuilder();
        sql.append("select distinct fuserid from t_perm_userpermdetail where fuserid > 0 and fbizappid = ?");
        Object[] params = new Object[]{appId};
        Set<Long> result = new HashSet(8);
        DataSet ds = DB.queryDataSet(DirectAuthorizeHelper.class.getName(), DBRoute.permission, sql.toString(), params);
        // Keeps the loop's failure so the finally block can attach any close error to it as a
        // suppressed exception instead of letting the close error replace it.
        Throwable error = null;

        try {
            Iterator rowIterator = ds.iterator();

            // The null check treats a DataSet that yields no iterator the same as one with no
            // rows.
            while(null != rowIterator && rowIterator.hasNext()) {
                Row data = (Row)rowIterator.next();
                Long userId = data.getLong("fuserid");
                result.add(userId);
            }
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            if (ds != null) {
                if (error != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        return result;
    }

    /**
     * Returns the users who have a disabled function permission in this app that lines up with one
     * of their own direct grants on the same app, entity and permission item. A user matched by
     * several such pairs appears once, because distinct() is applied to the DataSet and because
     * the result is a set.
     */
    public static Set<Long> getDirectDisFunUserId(String appId) {
        StringBuilder sql = new StringBuilder();
        sql.append("select a.fuserid from t_perm_disfunperm a");
        sql.append(" inner join t_perm_userpermdetail b on a.fuserid  = b.fuserid and a.fbizappid = b.fbizappid and a.fentitytypeid  = b.fentitytypeid and a.fpermitemid = b.fpermitemid");
        sql.append(" where a.fbizappid = ?");
        Object[] params = new Object[]{appId};
        Set<Long> result = new HashSet(8);
        DataSet ds = DB.queryDataSet(DirectAuthorizeHelper.class.getName(), DBRoute.permission, sql.toString(), params).distinct();
        Throwable error = null;

        try {
            Iterator rowIterator = ds.iterator();

            while(rowIterator != null && rowIterator.hasNext()) {
                Row data = (Row)rowIterator.next();
                Long userId = data.getLong("fuserid");
                result.add(userId);
            }
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            if (ds != null) {
                if (error != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        return result;
    }

    @Deprecated
    public static Map<String, Map<String, Set<String>>> getUserDirectAssignPermWithOutOrg(Long userId) {
        StringBuilder sqlSB = new StringBuilder();
        sqlSB.append("select distinct fbizappid, fentitytypeid, fpermitemid ").append(" from t_perm_userpermdetail").append(" where fuserid = ? and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' ' and fdimid > 0 ");
        Object[] params = new Object[]{userId};
        return (Map)DB.query(DBRoute.permission, sqlSB.toString(), params, new ResultSetHandler<Map<String, Map<String, Set<String>>>>() {
            public Map<String, Map<String, Set<String>>> handle(ResultSet rs) throws Exception {
                Map<String, Map<String, Set<String>>> map = new HashMap(32);

                while(rs.next()) {
                    String appId = rs.getString("fbizappid");
                    String entNum = rs.getString("fentitytypeid");
                    String permItemID = rs.getString("fpermitemid");
                    if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entNum) && StringUtils.isNotEmpty(permItemID)) {
                        ((Set)((Map)map.computeIfAbsent(appId, k -> {
                            return new HashMap(64);
                        })).computeIfAbsent(entNum, k -> {
                            return new HashSet(10);
                        })).add(permItemID);
                    }
                }

                return map;
            }
        });
    }

    @Deprecated
    public static PermLevelHash getPermLevelHash(GetPermLevelHashReq req) {
        return new PermLevelHash(false, new HashMap(0));
    }

    /**
     * Maps each app id to the entity numbers in which the user holds at least one direct grant
     * with a positive dimension id. It uses the same row filter as the three-level grouping but
     * selects no permission item, so distinct collapses rows that differ only in item or
     * dimension.
     */
    public static Map<String, Set<String>> getUserDirectAppEntSetMap(Long userId) {
        StringBuilder sqlSB = new StringBuilder();
        sqlSB.append("select distinct fbizappid, fentitytypeid ").append(" from t_perm_userpermdetail").append(" where fuserid = ? and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' ' and fdimid > 0 ");
        Object[] params = new Object[]{userId};
        return (Map)DB.query(DBRoute.permission, sqlSB.toString(), params, new ResultSetHandler<Map<String, Set<String>>>() {
            public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
                Map<String, Set<String>> map = new HashMap(128);

                while(rs.next()) {
                    String appId = rs.getString("fbizappid");
                    String entNum = rs.getString("fentitytypeid");
                    if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entNum)) {
                        ((Set)map.computeIfAbsent(appId, (k) -> {
                            return new HashSet(64);
                        })).add(entNum);
                    }
                }

                return map;
            }
        });
    }

    /**
     * Same grouping as the three-level method, but with lists and no distinct in the query, so an
     * item granted on several dimension objects appears once per row. Example: item view granted
     * on org 1 and org 2 in app1/entA gives {app1={entA=[view, view]}}.
     */
    public static Map<String, Map<String, List<String>>> getUserPermDetailByUser(Long userId) {
        StringBuilder sqlSB = new StringBuilder();
        sqlSB.append("select fbizappid, fentitytypeid, fpermitemid ").append(" from t_perm_userpermdetail").append(" where fuserid = ? and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' ' and fdimid > 0 ");
        Object[] params = new Object[]{userId};
        return (Map)DB.query(DBRoute.permission, sqlSB.toString(), params, new ResultSetHandler<Map<String, Map<String, List<String>>>>() {
            public Map<String, Map<String, List<String>>> handle(ResultSet rs) throws Exception {
                Map<String, Map<String, List<String>>> map = new HashMap(32);

                while(rs.next()) {
                    String appId = rs.getString("fbizappid");
                    String entNum = rs.getString("fentitytypeid");
                    String permItemID = rs.getString("fpermitemid");
                    if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entNum) && StringUtils.isNotEmpty(permItemID)) {
                        ((List)((Map)map.computeIfAbsent(appId, (k) -> {
                            return new HashMap(16);
                        })).computeIfAbsent(entNum, (k) -> {
                            return new ArrayList(10);
                        })).add(permItemID);
                    }
                }

                return map;
            }
        });
    }

    /**
     * Returns 1 when the user holds the permission item on the given org or inherits it from a
     * superior org, otherwise 0. The first query looks for a grant on the org itself whose
     * org-structure row is in the view whose id is the second element of
     * OrgHelper.getSuitableViewId. Superior orgs are checked only when that count is zero.
     */
    public static int checkPermissionWithOrg(Long userId, Long orgId, String orgView, String appId, String entityNum, String permItemId) {
        String[] suitableViewId = OrgHelper.getSuitableViewId(orgView);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select count(distinct upd.fid) record", new Object[0]);
        sql.append(" from t_perm_userpermdetail upd", new Object[0]);
        sql.append(" inner join t_org_structure os on os.forgid = upd.fdimid", new Object[0]);
        sql.append(" where upd.fuserid = ? ", new Object[]{userId}).append(" and upd.fbizappid= ? ", new Object[]{appId});
        sql.append(" and upd.fentitytypeid= ? ", new Object[]{entityNum}).append(" and upd.fpermitemid = ? ", new Object[]{permItemId});
        sql.append(" and upd.fdimid = ? ", new Object[]{orgId}).append(" and upd.fdimtype='bos_org' ", new Object[0]);
        // Long.valueOf throws NumberFormatException if the resolved view id is not numeric.
        sql.append(" and os.fviewid = ? ", new Object[]{Long.valueOf(suitableViewId[1])});
        Long permRecord = (Long)DB.query(DBRoute.permission, sql, new ResultSetHandler<Long>() {
            public Long handle(ResultSet rs) throws Exception {
                // The handler keeps the last value read; a count query returns one row, and the
                // default of 0 stands if no row comes back.
                Long record = 0L;

                while(rs.next()) {
                    record = rs.getLong("record");
                }

                return record;
            }
        });
        // Any positive count, however large, gives 1.
        if (permRecord > 0L) {
            return 1;
        } else {
            // Superior orgs are looked up in the requested view; when there are none, as for a
            // root org, the check returns 0 without a second query.
            List<Long> superOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(orgView, orgId);
            if (CollectionUtils.isEmpty(superOrgIds)) {
                return 0;
            } else {
                // Converting to a set removes duplicate superior ids before the IN list is built.
                Set<Long> superOrgIdSet = new HashSet(superOrgIds);
                SqlBuilder supsqlSB = new SqlBuilder();
                supsqlSB.append("select count(distinct upd.fid) record", new Object[0]);
                supsqlSB.append(" from t_perm_userpermdetail upd", new Object[0]);
                supsqlSB.append(" inner join t_org_structure os on os.forgid = upd.fdimid", new Object[0]);
                supsqlSB.append(" where upd.fuserid = ? ", new Object[]{userId}).append(" and upd.fbizappid= ? ", new Object[]{appId});
                supsqlSB.append(" and upd.fentitytypeid= ? ", new Object[]{entityNum}).append(" and upd.fpermitemid = ? ", new Object[]{permItemId});
                supsqlSB.appendIn(" and upd.fdimid ", superOrgIdSet.toArray());
                // Only superior grants flagged to include sub orgs count. Example: a grant on
                // parent 10 with fisincludesub '1' makes a check on child 20 return 1, while the
                // same grant with '0' returns 0.
                supsqlSB.append(" and upd.fdimtype='bos_org' and upd.fisincludesub = '1' ", new Object[0]);
                permRecord = (Long)DB.query(DBRoute.permission, supsqlSB, new ResultSetHandler<Long>() {
                    public Long handle(ResultSet rs) throws Exception {
                        Long record = 0L;

                        while(rs.next()) {
                            record = rs.getLong("record");
                        }

                        return record;
                    }
                });
                if (permRecord > 0L) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * Returns 1 if the user has the item on any dimension object of any type, counting rows with a
     * positive dimension id, otherwise 0; the org hierarchy is not consulted.
     */
    public static int checkPermissionWithOutOrg(Long userId, String appId, String entityNum, String permItemId) {
        StringBuilder sql = new StringBuilder();
        sql.append("select count(distinct fid) record from t_perm_userpermdetail");
        sql.append(" where fuserid = ? and fbizappid = ? and fentitytypeid = ? and fpermitemid = ? ");
        sql.append(" and fdimid > 0 ");
        Object[] params = new Object[]{userId, appId, entityNum, permItemId};
        Long permRecord = (Long)DB.query(DBRoute.permission, sql.toString(), params, new ResultSetHandler<Long>() {
            public Long handle(ResultSet rs) throws Exception {
                Long record = 0L;

                while(rs.next()) {
                    record = rs.getLong("record");
                }

                return record;
            }
        });
        if (permRecord > 0L) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Returns 1 only for a grant on exactly this dimension object and type, with no inheritance
     * from parents. The incoming type is first replaced by the second element of
     * PermCommonUtil.getSuitableDimType, so rows must store that normalized form to match.
     */
    public static int checkPermissionWithDim(Long userId, Long dimId, String dimType, String appId, String entityNum, String permItemId) {
        dimType = PermCommonUtil.getSuitableDimType(dimType)[1];
        StringBuilder sql = new StringBuilder();
        sql.append("select count(distinct fid) record from t_perm_userpermdetail");
        sql.append(" where fuserid = ? and fbizappid = ? and fentitytypeid = ? and fpermitemid = ? ");
        sql.append(" and fdimid = ? and fdimtype = ? ");
        Object[] params = new Object[]{userId, appId, entityNum, permItemId, dimId, dimType};
        Long permRecord = (Long)DB.query(DBRoute.permission, sql.toString(), params, new ResultSetHandler<Long>() {
            public Long handle(ResultSet rs) throws Exception {
                Long record = 0L;

                while(rs.next()) {
                    record = rs.getLong("record");
                }

                return record;
            }
        });
        if (permRecord > 0L) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Returns the ids of menus whose app, entity and permission item the user holds directly. Each
     * list entry must be an array of at least four elements: the menu id at index 0, then app,
     * entity and item. A null or empty list returns an empty set without querying.
     */
    public static Set<String> hasPermMenuList(Long userId, List<Object[]> menuAppEntityPermList) {
        if (menuAppEntityPermList != null && !menuAppEntityPermList.isEmpty()) {
            StringBuilder sqlSB = new StringBuilder();
            // The database joins app, entity and item into one string with no separator, so each
            // menu can be matched with one set lookup. Example: app a1, entity e1 and item p1
            // become a1e1p1.
            sqlSB.append("select CONCAT(CONCAT(fbizappid,fentitytypeid),fpermitemid) as res").append(" from t_perm_userpermdetail").append(" where fuserid = ? and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' ' and fdimid > 0 ");
            Set<String> result = (Set)DB.query(DBRoute.permission, sqlSB.toString(), new Object[]{userId}, new ResultSetHandler<Set<String>>() {
                public Set<String> handle(ResultSet rs) throws Exception {
                    Set<String> result = new HashSet(16);

                    while(rs.next()) {
                        result.add(rs.getString("res"));
                    }

                    return result;
                }
            });
            Set<String> menuSet = new HashSet(8);

            for(int i = 0; i < menuAppEntityPermList.size(); ++i) {
                Object[] objects = (Object[])menuAppEntityPermList.get(i);
                // String.valueOf turns a null element into the text null, which then fails to
                // match any grant.
                String app = String.valueOf(objects[1]);
                String ent = String.valueOf(objects[2]);
                String perm = String.valueOf(objects[3]);
                if (result.contains(app + ent + perm)) {
                    menuSet.add(String.valueOf(objects[0]));
                }
            }

            return menuSet;
        } else {
            return new HashSet(16);
        }
    }

    /**
     * Returns, per user id written as a string, the set of app+entity+item strings that user holds
     * directly, cached through CacheMrg as compressed JSON. Any failure, including a cache or JSON
     * error, is logged, and the method returns whatever the result holds at that moment, normally
     * an empty map, so callers never see an exception.
     */
    public static Map<String, Set<String>> getUserAppEntPermItemStrMap(Set<Long> userIdSet) {
        Map<String, Set<String>> result = new HashMap(8);

        try {
            // The cache key is the user ids in ascending order written back to back, followed by
            // the name of the current language. Example: users {12, 3} give 312 followed by that
            // name, whatever order the set iterates in.
            StringBuilder key = new StringBuilder();
            userIdSet = null == userIdSet ? new HashSet(0) : (Set)userIdSet;
            List<Long> userIdList = (List)((Set)userIdSet).stream().sorted().collect(Collectors.toList());
            Iterator userIdIterator = userIdList.iterator();

            while(userIdIterator.hasNext()) {
                Long userId = (Long)userIdIterator.next();
                key.append(userId);
            }

            key.append(RequestContext.get().getLang().name());
            String cacheType = CacheMrg.getType4UserMenuDirect();
            String cacheKey = key.toString();
            String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
            // A cached value is uncompressed and read back with Jackson into a map of string sets;
            // a missing or empty value falls through to a fresh query, whose result is then
            // compressed and stored.
            if (StringUtils.isNotEmpty(cachedStr)) {
                result = (Map)(new ObjectMapper()).readValue(StrUtil.uncompress(cachedStr), new TypeReference<Map<String, Set<String>>>() {
                });
                return (Map)result;
            } else {
                result = getUserAppEntPermItemStrMapPri((Set)userIdSet);
                // The empty map returned for a null or empty user set is stored as well, so later
                // calls with no users are served from the cache.
                CacheMrg.putCache(cacheType, cacheKey, StrUtil.compress(SerializationUtils.toJsonString(result)));
                return (Map)result;
            }
        } catch (Exception e) {
            log.warn("DirectAuthorizeHelper_getUserAppEntPermItemStrMap_error.", e);
            return (Map)result;
        }
    }

    /**
     * Reads every direct grant row of the given users across all apps, without the dimension and
     * blank filters used elsewhere, and groups the joined app+entity+item strings by user id. A
     * null or empty set returns the shared empty map instead of querying the whole table.
     */
    private static Map<String, Set<String>> getUserAppEntPermItemStrMapPri(Set<Long> userIdSet) {
        if (null != userIdSet && !userIdSet.isEmpty()) {
            SqlBuilder sb = new SqlBuilder();
            sb.append("select fuserid, CONCAT(CONCAT(fbizappid,fentitytypeid),fpermitemid) as res", new Object[0]);
            sb.append(" from t_perm_userpermdetail where 1=1 ", new Object[0]);
            if (null != userIdSet && !userIdSet.isEmpty()) {
                sb.appendIn(" and fuserid ", userIdSet.toArray());
            }

            Map<String, Set<String>> map = new HashMap(8);
            // distinct() drops repeated pairs of user and string, such as one item granted on
            // several dimension objects.
            DataSet ds = DB.queryDataSet("DirectAuthorizeHelper.getUserAppEntPermItemStrMap", DBRoute.permission, sb).distinct();
            Throwable error = null;

            try {
                while(ds.hasNext()) {
                    Row row = (Row)ds.next();
                    ((Set)map.computeIfAbsent(row.getString("fuserid"), (k) -> {
                        return new HashSet(8);
                    })).add(row.getString("res"));
                }
            } catch (Throwable t) {
                error = t;
                throw t;
            } finally {
                if (ds != null) {
                    if (error != null) {
                        try {
                            ds.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    } else {
                        ds.close();
                    }
                }

            }

            return map;
        } else {
            return Collections.EMPTY_MAP;
        }
    }

    /**
     * Returns each dimension object id with its include-sub flag for the user's direct grants of
     * one item, read through the CacheMrg direct-function cache. The key joins a fixed prefix, the
     * user id, the normalized dimension type, the app, the entity and the item with underscores.
     * The cached form is a JSON list of id_flag strings.
     */
    public static Map<Long, String> cacheGetHasPermDimObj(Long userId, String dimType, String appId, String entityNum, String permItemId) {
        dimType = PermCommonUtil.getSuitableDimType(dimType)[1];
        Map<Long, String> directHasPermOrgs = new HashMap(16);
        List<String> orgInfos = new ArrayList(10);
        String[] keyArr = new String[]{"cacheGetHasPermDimObj", userId + "", dimType, appId, entityNum, permItemId};
        String key = String.join("_", keyArr);
        String cacheValue = CacheMrg.getCache(CacheMrg.getType4UserDirectFunPermService(), key);
        // Any non-null cache value ends the lookup, including a cached empty list, so a user
        // without grants is also answered from the cache after the first call.
        if (cacheValue != null) {
            orgInfos = (List)SerializationUtils.fromJsonString(cacheValue, List.class);
            if (orgInfos != null) {
                Iterator orgInfoIterator = orgInfos.iterator();

                while(orgInfoIterator.hasNext()) {
                    String orgInfo = (String)orgInfoIterator.next();
                    // Each entry is split at the underscore into the id at index 0 and the flag at
                    // index 1. Example: 1001_1 restores id 1001 with flag 1.
                    String[] arr = orgInfo.split("_");
                    directHasPermOrgs.put(Long.valueOf(arr[0]), arr[1]);
                }
            }

            return directHasPermOrgs;
        } else {
            StringBuilder sql = new StringBuilder();
            sql.append("select fdimid, fisincludesub from t_perm_userpermdetail");
            sql.append(" where fuserid = ? and fbizappid = ? and fentitytypeid = ? and fpermitemid = ? ");
            sql.append(" and fdimid > 0 and fdimtype = ? ");
            Object[] params = new Object[]{userId, appId, entityNum, permItemId, dimType};
            directHasPermOrgs = (Map)DB.query(DBRoute.permission, sql.toString(), params, new ResultSetHandler<Map<Long, String>>() {
                public Map<Long, String> handle(ResultSet rs) throws Exception {
                    Map<Long, String> hasPermOrg = new HashMap(16);

                    while(rs.next()) {
                        // Several rows for one dimension id collapse into one entry, and the flag
                        // of the last row read wins.
                        hasPermOrg.put(rs.getLong("fdimid"), rs.getString("fisincludesub"));
                    }

                    return hasPermOrg;
                }
            });
            Iterator entryIterator = ((Map)directHasPermOrgs).entrySet().iterator();

            while(entryIterator.hasNext()) {
                Map.Entry<Long, String> entry = (Map.Entry)entryIterator.next();
                // Entries are written back in the id_flag form that the cache branch splits, so
                // both paths return the same map.
                orgInfos.add(entry.getKey() + "_" + (String)entry.getValue());
            }

            CacheMrg.putCache(CacheMrg.getType4UserDirectFunPermService(), key, SerializationUtils.toJsonString(orgInfos));
            return (Map)directHasPermOrgs;
        }
    }

    /**
     * Runs the same query as the cached dimension lookup, but always against the database, and
     * lets the DataSet row turn the flag into a boolean. For duplicate dimension ids, the value of
     * the last row is kept.
     */
    public static Map<Long, Boolean> getUserPermDimIncludeMap(Long userId, String dimType, String appId, String entityNum, String permItemId) {
        dimType = PermCommonUtil.getSuitableDimType(dimType)[1];
        Map<Long, Boolean> userPermDimObjMaps = new HashMap(8);
        StringBuilder userPermSql = new StringBuilder();
        userPermSql.append("select fdimid, fisincludesub from t_perm_userpermdetail");
        userPermSql.append(" where fuserid = ? and fbizappid = ? and fentitytypeid = ? and fpermitemid = ?");
        userPermSql.append(" and fdimid > 0 and fdimtype = ?");
        Object[] userPermParam = new Object[]{userId, appId, entityNum, permItemId, dimType};
        DataSet ds = DB.queryDataSet(UserHasPermDimObjCache.class.getName(), DBRoute.permission, userPermSql.toString(), userPermParam);
        Throwable error = null;

        try {
            Iterator rowIterator = ds.iterator();

            while(rowIterator != null && rowIterator.hasNext()) {
                Row data = (Row)rowIterator.next();
                Long dimObjId = data.getLong("fdimid");
                boolean includeSubDimObj = data.getBoolean("fisincludesub");
                userPermDimObjMaps.put(dimObjId, includeSubDimObj);
            }
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            if (ds != null) {
                if (error != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        return userPermDimObjMaps;
    }

    /**
     * Counts the user's direct grant rows that have a positive dimension id and a non-blank app,
     * entity and item, giving 0 when no row comes back. It counts rows, not distinct items, so one
     * item granted on three orgs counts as 3.
     */
    public static int queryDirectAssignPermSize(Long userId) {
        String querySql = "select count(*) assigncount from t_perm_userpermdetail where fuserid = ? and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' ' and fdimid > 0 ";
        Integer assignPermCount = (Integer)DB.query(DBRoute.permission, querySql, new Object[]{userId}, new ResultSetHandler<Integer>() {
            public Integer handle(ResultSet rs) throws Exception {
                return rs.next() ? rs.getInt(1) : 0;
            }
        });
        return assignPermCount;
    }

    /**
     * Counts a user's direct grant rows, optionally for one dimension type. The type is compared
     * exactly as given, whereas other methods here normalize it first.
     */
    public static Long getCountByUserId(Long userId, String dimType) {
        return getCountById(userId, dimType, "fuserid");
    }

    /**
     * Builds a count over t_perm_userpermdetail filtered on the named column. The column name is
     * written into the SQL text, so only fixed column names may be passed; the id itself is bound
     * as a parameter. A null or empty dimType drops the type filter. This count runs on
     * DBRoute.base, while the other queries use the permission route.
     */
    private static Long getCountById(Object id, String dimType, String queryFieldKey) {
        StringBuilder sql = new StringBuilder();
        sql.append("select count(*) num from t_perm_userpermdetail where ").append(queryFieldKey).append(" = ? ");
        sql.append(" and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' ' and fdimid > 0");
        List<Object> paramList = new ArrayList(2);
        paramList.add(id);
        if (StringUtils.isNotEmpty(dimType)) {
            sql.append(" and fdimtype = ? ");
            paramList.add(dimType);
        }

        Object[] params = paramList.toArray(new Object[paramList.size()]);
        return (Long)DB.query(DBRoute.base, sql.toString(), params, new ResultSetHandler<Long>() {
            public Long handle(ResultSet rs) throws Exception {
                return rs.next() ? rs.getLong("num") : 0L;
            }
        });
    }

    /**
     * For the user in param, collects the org ids of their user-permission rows whose dimension
     * type equals either entry of dimTypeInfo, and separately the ones flagged to include sub
     * orgs. param must hold userId and a two-element String array under dimTypeInfo; appId is
     * optional. The result always carries both sets, under allDimObjs and includeSubDimObjs, empty
     * when nothing matches.
     */
    public static Map<String, Object> getDimIncludeSubInfoMap(Map<String, Object> param) {
        Map<String, Object> resultMap = new HashMap(8);
        resultMap.put("allDimObjs", new HashSet(8));
        resultMap.put("includeSubDimObjs", new HashSet(8));
        // The handler fills these two sets in place, which is why it returns null and the value of
        // DB.query is ignored.
        Set allDimObjs = (Set)resultMap.get("allDimObjs");
        Set includeSubDimObjs = (Set)resultMap.get("includeSubDimObjs");
        String[] dimTypeInfo = (String[])param.get("dimTypeInfo");
        String appId = (String)param.get("appId");
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct up.forgid, up.fisincludesuborg from t_perm_userperm up ");
        Object[] params = new Object[]{param.get("userId"), dimTypeInfo[0], dimTypeInfo[1]};
        // With an app id, the join placeholder comes first in the SQL, so the parameter array is
        // rebuilt with appId in front; the array order must follow the placeholders.
        if (StringUtils.isNotEmpty(appId)) {
            sb.append(" join t_perm_userpermdetail upd on up.fid=upd.fid ").append(" where upd.fbizappid = ? and ");
            params = new Object[]{appId, param.get("userId"), dimTypeInfo[0], dimTypeInfo[1]};
        } else {
            sb.append(" where ");
        }

        sb.append(" up.fuserid = ? and (up.fdimtype = ? or up.fdimtype = ?)");
        DB.query(DBRoute.permission, sb.toString(), params, new ResultSetHandler<String>() {
            public String handle(ResultSet rs) throws SQLException {
                while(rs.next()) {
                    Long orgId = rs.getLong("forgid");
                    allDimObjs.add(orgId);
                    // Only the text 1 counts as including sub orgs; any other value, including
                    // null, leaves the org out of includeSubDimObjs.
                    if ("1".equals(rs.getString("fisincludesuborg"))) {
                        includeSubDimObjs.add(orgId);
                    }
                }

                return null;
            }
        });
        return resultMap;
    }

    /**
     * Returns the user's direct grants of one dimension type, keyed by dimId|includeSub, with
     * app|entity|item values. An optional dimIds list narrows the query; a null or empty list
     * means all dimension objects. Example: org 100 with flag 1 and item view in app1/entA gives
     * {100|1=[app1|entA|view]}.
     */
    public static Map<String, Set<String>> getUserFunctionPerm(UserDirectPermReq req) {
        Long userId = req.getUserId();
        String dimType = req.getDimType();
        List<Long> dimIds = req.getDimIds();
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        dimType = suitableDimType[1];
        SqlBuilder sql = new SqlBuilder();
        sql.append(" SELECT fdimid, fisincludesub, fbizappid, fentitytypeid, fpermitemid FROM t_perm_userpermdetail ", new Object[0]);
        sql.append(" WHERE fuserid = ? ", new Object[]{userId});
        sql.append(" AND fdimtype = ? ", new Object[]{dimType});
        if (null != dimIds && !dimIds.isEmpty()) {
            sql.appendIn(" AND fdimid ", dimIds.toArray());
        }

        // The ORDER BY together with LinkedHashSet keeps each key's items in app and entity order;
        // the outer HashMap does not keep key order.
        sql.append(" ORDER BY fdimid, fbizappid, fentitytypeid ", new Object[0]);
        return (Map)DB.query(DBRoute.permission, sql, (rs) -> {
            Map<String, Set<String>> funcPerms = new HashMap(100);

            while(rs.next()) {
                String key = rs.getLong("fdimid") + "|" + rs.getString("fisincludesub");
                String value = rs.getString("fbizappid") + "|" + rs.getString("fentitytypeid") + "|" + rs.getString("fpermitemid");
                ((Set)funcPerms.computeIfAbsent(key, (k) -> {
                    return new LinkedHashSet(16);
                })).add(value);
            }

            return funcPerms;
        });
    }

    /**
     * Returns a presence map whose keys join dimension id, app, entity and item with pipes, each
     * mapped to 1. The include-sub flag in column 2 is selected but left out of the key, so one
     * item granted both with and without include-sub yields a single key. Example: org 100, app1,
     * entA and view give 100|app1|entA|view.
     */
    public static Map<String, Integer> getUserFuncPermMap(UserDirectPermReq req) {
        Long userId = req.getUserId();
        String dimType = req.getDimType();
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        dimType = suitableDimType[1];
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT fdimid, fisincludesub, fbizappid, fentitytypeid, fpermitemid FROM t_perm_userpermdetail ").append(" WHERE fuserid = ? AND fdimtype = ? ");
        Object[] params = new Object[]{userId, dimType};
        return (Map)DB.query(DBRoute.permission, sql.toString(), params, (rs) -> {
            Map<String, Integer> map = new HashMap(16);
            StringBuilder sb = null;

            while(rs.next()) {
                sb = new StringBuilder();
                // Columns are read by position: 1 is the dimension id, 3 the app, 4 the entity and
                // 5 the item.
                sb.append(rs.getLong(1)).append("|");
                sb.append(rs.getString(3)).append("|");
                sb.append(rs.getString(4)).append("|");
                sb.append(rs.getString(5));
                map.put(sb.toString(), 1);
            }

            return map;
        });
    }

    /**
     * Builds the same keys as the map variant above, returned as a set for membership tests.
     */
    public static Set<String> getUserFuncPermSet(UserDirectPermReq req) {
        Long userId = req.getUserId();
        String dimType = req.getDimType();
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        dimType = suitableDimType[1];
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT fdimid, fisincludesub, fbizappid, fentitytypeid, fpermitemid FROM t_perm_userpermdetail ").append(" WHERE fuserid = ? AND fdimtype = ? ");
        Object[] params = new Object[]{userId, dimType};
        return (Set)DB.query(DBRoute.permission, sql.toString(), params, (rs) -> {
            Set<String> set = new HashSet(16);
            StringBuilder sb = null;

            while(rs.next()) {
                sb = new StringBuilder();
                sb.append(rs.getLong(1)).append("|");
                sb.append(rs.getString(3)).append("|");
                sb.append(rs.getString(4)).append("|");
                sb.append(rs.getString(5));
                set.add(sb.toString());
            }

            return set;
        });
    }

    /**
     * Mirrors the direct function lookup for t_perm_disfunperm, whose columns are named forgid and
     * fisincludesuborg. Keys and values use the same dimId|includeSub and app|entity|item formats,
     * so the two maps can be compared key by key.
     */
    public static Map<String, Set<String>> getUserDisFunctionPerm(UserDirectPermReq req) {
        Long userId = req.getUserId();
        String dimType = req.getDimType();
        List<Long> dimIds = req.getDimIds();
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        dimType = suitableDimType[1];
        SqlBuilder sql = new SqlBuilder();
        sql.append(" SELECT forgid, fisincludesuborg, fbizappid, fentitytypeid, fpermitemid FROM t_perm_disfunperm ", new Object[0]);
        sql.append(" WHERE fuserid = ? ", new Object[]{userId}).append(" AND fdimtype = ? ", new Object[]{dimType});
        if (null != dimIds && !dimIds.isEmpty()) {
            sql.appendIn(" AND forgid ", dimIds.toArray());
        }

        sql.append(" ORDER BY forgid, fbizappid, fentitytypeid ", new Object[0]);
        return (Map)DB.query(DBRoute.permission, sql, (rs) -> {
            Map<String, Set<String>> funcPerms = new HashMap(100);

            while(rs.next()) {
                String key = rs.getLong("forgid") + "|" + rs.getString("fisincludesuborg");
                String value = rs.getString("fbizappid") + "|" + rs.getString("fentitytypeid") + "|" + rs.getString("fpermitemid");
                ((Set)funcPerms.computeIfAbsent(key, (k) -> {
                    return new LinkedHashSet(16);
                })).add(value);
            }

            return funcPerms;
        });
    }

    /**
     * Returns field permissions grouped by dimId|includeSub, then app|entity, with
     * fieldName|controlMode values. It normalizes the type with the first element of
     * getSuitableDimType, whereas the function queries use the second. Example: org 100 with flag
     * 0, app1/entA and field amount with control mode m give {100|0={app1|entA={amount|m}}}.
     */
    public static Map<String, Map<String, Set<String>>> getUserFieldPerm(UserDirectPermReq req) {
        Long userId = req.getUserId();
        String dimType = req.getDimType();
        List<Long> dimIds = req.getDimIds();
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        dimType = suitableDimType[0];
        SqlBuilder sql = new SqlBuilder();
        sql.append(" SELECT a.forgid, a.fisincludesuborg, b.fbizappid, b.fentitytypeid, b.ffieldname, b.fcontrolmode FROM t_perm_userfieldperm a ", new Object[0]);
        sql.append(" INNER JOIN t_perm_fieldpermdetail b ON a.ffieldpermid = b.fid ", new Object[0]);
        sql.append(" WHERE a.fuserid = ? ", new Object[]{userId});
        sql.append(" AND a.fdimtype = ? ", new Object[]{dimType});
        if (null != dimIds && !dimIds.isEmpty()) {
            sql.appendIn(" AND a.forgid ", dimIds.toArray());
        }

        sql.append(" ORDER BY a.forgid, b.fbizappid, b.fentitytypeid ", new Object[0]);
        return (Map)DB.query(DBRoute.permission, sql, (rs) -> {
            Map<String, Map<String, Set<String>>> funcPerms = new HashMap(100);

            while(rs.next()) {
                String orgInfo = rs.getLong("forgid") + "|" + rs.getString("fisincludesuborg");
                String appEntity = rs.getString("fbizappid") + "|" + rs.getString("fentitytypeid");
                String fieldInfo = rs.getString("ffieldname") + "|" + rs.getString("fcontrolmode");
                ((Set)((Map)funcPerms.computeIfAbsent(orgInfo, (k) -> {
                    return new HashMap(16);
                })).computeIfAbsent(appEntity, (l) -> {
                    return new HashSet(16);
                })).add(fieldInfo);
            }

            return funcPerms;
        });
    }

    /**
     * Hands the copy from the source user to the target users, passing the request's flags for
     * direct permissions, roles, business roles and disabled function permissions. Any exception
     * becomes a failed PermResult carrying its message instead of propagating.
     */
    public static PermResult copyUserPerm(UserPermCopyReq req) {
        try {
            StringBuilder msg = new StringBuilder();
            PermissionServiceHelper.copyUserPermission(req.getSourceUserId(), req.getTargetUserIds(), req.copyUserPerm(), req.copyRole(), req.copyBizRole(), req.copyDisFuncPerm(), msg);
            return PermResult.ok();
        } catch (Exception e) {
            return PermResult.fail(e.getMessage());
        }
    }

    /**
     * Lists the user's assigned dimension objects grouped by the control type's business object,
     * with outer keys in control-type sequence order. Each inner key is the dimension id, and each
     * value is dimId,includeSub,0,userPermId,fieldPermId,dataPermId, where a missing id is written
     * as a single space.
     */
    public static Map<String, Map<String, String>> getUserDirectAssignPermDim(Long userId) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT a.fid, a.forgid, a.fisincludesuborg, b.fbizobjectid, b.fseq, c.ffieldpermid, d.fdatapermid FROM t_perm_userperm a ", new Object[0]);
        sql.append("LEFT JOIN t_perm_ctrltype b ON b.fnumber = a.fdimtype ", new Object[0]);
        // The left joins keep a grant row even when it has no field or data permission; when
        // several field or data rows match, the dimension object comes back once per combination.
        sql.append("LEFT JOIN t_perm_userfieldperm c ON (c.fuserid = a.fuserid AND c.forgid = a.forgid AND b.fnumber = c.fdimtype) ", new Object[0]);
        sql.append("LEFT JOIN t_perm_userdataperm d ON (d.fuserid = a.fuserid AND d.forgid = a.forgid AND d.fdimtype = a.fdimtype) ", new Object[0]);
        sql.append("WHERE a.fuserid = ?", new Object[]{userId});
        sql.append(" ORDER BY b.fseq, a.forgid ", new Object[0]);
        return (Map)DB.query(DBRoute.permission, sql, (rs) -> {
            Map<String, Map<String, String>> result = new LinkedHashMap(16);

            StringBuilder value = new StringBuilder();

            while(rs.next()) {
                String userPermId = rs.getString(1);
                // A null or empty user permission id becomes a space, so the comma-separated value
                // always keeps six fields.
                if (StringUtils.isEmpty(userPermId)) {
                    userPermId = " ";
                }

                long dimId = rs.getLong(2);
                String includeSub = rs.getString(3);
                String dimType = rs.getString(4);
                // A row whose dimension type matches no control type has no group to go into and
                // is skipped.
                if (StringUtils.isEmpty(dimType)) {
                    continue;
                }

                String fieldPermId = rs.getString(6);
                if (StringUtils.isEmpty(fieldPermId)) {
                    fieldPermId = " ";
                }

                String dataPermId = rs.getString(7);
                if (StringUtils.isEmpty(dataPermId)) {
                    dataPermId = " ";
                }

                // Example: dimension 100, flag 1, user permission 55, no field permission and data
                // permission 77 give 100,1,0,55, ,77. When several joined rows share a dimension
                // id, the later put replaces the earlier value.
                value.append(dimId).append(",").append(includeSub).append(",0").append(",").append(userPermId).append(",").append(fieldPermId).append(",").append(dataPermId);
                ((Map)result.computeIfAbsent(dimType, (k) -> {
                    return new LinkedHashMap(16);
                })).put(String.valueOf(dimId), value.toString());
                // The builder is reused across rows, and clearing it here keeps one row's text out
                // of the next value.
                value.setLength(0);
            }

            return result;
        });
    }

    /**
     * Answers a field-permission request. When the request names exactly one user, one app and one
     * entity, the answer is memoized in ThreadCache under a key of account, user, app and entity,
     * and is then read through the CacheMrg field-permission cache. Any other shape, including
     * empty or null sets, is computed directly with no caching.
     */
    public static GetUserDimFieldPermResp getUserDimFieldPermResp(GetUserDimFieldPermReq req, Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
        Set<Long> userIdSet = null == req.getUserIdSet() ? new HashSet(0) : req.getUserIdSet();
        int userIdSize = ((Set)userIdSet).size();
        Set<String> appIdSet = null == req.getAppIdSet() ? new HashSet(0) : req.getAppIdSet();
        int appIdSize = ((Set)appIdSet).size();
        Set<String> entityNumSet = null == req.getEntityNumSet() ? new HashSet(0) : req.getEntityNumSet();
        int entityNumSize = ((Set)entityNumSet).size();
        if (1 == userIdSize && 1 == appIdSize && 1 == entityNumSize) {
            Long userId = (Long)((Set)userIdSet).stream().findFirst().get();
            String appId = (String)((Set)appIdSet).stream().findFirst().get();
            String entNum = (String)((Set)entityNumSet).stream().findFirst().get();
            // The five parts are joined without separators to form the thread cache key.
            String key = String.format("%s%s%s%s%s", "DirectAuthrize_FP_UserDimFieldPermResp_", RequestContext.get().getAccountId(), userId, appId, entNum);
            // ThreadCache holds a one-entry map, and the response is read back from it under the
            // same fixed string used as the map key.
            Map<String, GetUserDimFieldPermResp> threadCacheMap = (Map)ThreadCache.get(key, () -> {
                Map<String, GetUserDimFieldPermResp> map = new HashMap(8);
                GetUserDimFieldPermResp result = getUserDimFieldPermRespWithRedisCache(req, entItemClassFieldMap, userId, appId, entNum);
                map.put("DirectAuthrize_FP_UserDimFieldPermResp_", result);
                return map;
            });
            return (GetUserDimFieldPermResp)threadCacheMap.get("DirectAuthrize_FP_UserDimFieldPermResp_");
        } else {
            return getUserDimFieldPermRespPri(req, entItemClassFieldMap);
        }
    }

    /**
     * Looks up the response under DirectAuthrize_FP_ followed by user, app and entity separated by
     * underscores; on a miss it computes the response and stores it as JSON. The key includes
     * neither the dimension filters nor the return type, so any later request for the same triple
     * gets this stored answer.
     */
    private static GetUserDimFieldPermResp getUserDimFieldPermRespWithRedisCache(GetUserDimFieldPermReq req, Map<String, Map<String, Set<String>>> entItemClassFieldMap, Long userId, String appId, String entNum) {
        String cacheType = CacheMrg.getType4FieldPerm();
        String cacheKey = "DirectAuthrize_FP_" + userId + "_" + appId + "_" + entNum;
        String cacheValue = CacheMrg.getCache(cacheType, cacheKey);
        log.debug("DirectAuthorizeHelper.getGetUserDimFieldPermRespWithRedisCache, cacheKey:{}, cacheValue:{}", cacheKey, cacheValue);
        if (StringUtils.isEmpty(cacheValue)) {
            GetUserDimFieldPermResp respPri = getUserDimFieldPermRespPri(req, entItemClassFieldMap);
            CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(respPri));
            return respPri;
        } else {
            return (GetUserDimFieldPermResp)SerializationUtils.fromJsonString(cacheValue, GetUserDimFieldPermResp.class);
        }
    }

    /**
     * Runs the three field-permission sources at once on PermThreadPools: field-type schemes,
     * field-name schemes and per-field detail grants. The futures are awaited in submit order, and
     * a failing part is logged and fails the call, so no part is merged as empty. Parts are
     * merged only when returnType is 1; otherwise the response carries an empty set.
     */
    private static GetUserDimFieldPermResp getUserDimFieldPermRespPri(final GetUserDimFieldPermReq req, final Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
        final String classMethodStr = "DirectAuthorizeHelper.getUserDimFieldPermResp";

        try {
            List<Future<GetUserDimFieldPermResp>> futureList = new ArrayList(3);
            futureList.add(PermThreadPools.submit(new Callable<GetUserDimFieldPermResp>() {
                public GetUserDimFieldPermResp call() throws Exception {
                    return DirectAuthorizeHelper.getUserDimFieldPermRespCall(DirectAuthorizeHelper.getUserDimFPSetByFieldTypeFps("DirectAuthorizeHelper.getUserDimFPSetByFieldTypeFps", req, entItemClassFieldMap), classMethodStr + ".getUserDimFPSetByFieldTypeFps.call error.");
                }
            }, PermTaskType.PERM_DIRECTAUTHORIZEHELPER_GETUSERDIMFIELDPERMRESPPRI));
            futureList.add(PermThreadPools.submit(new Callable<GetUserDimFieldPermResp>() {
                public GetUserDimFieldPermResp call() throws Exception {
                    return DirectAuthorizeHelper.getUserDimFieldPermRespCall(DirectAuthorizeHelper.getUserDimFPSetByFieldFps("DirectAuthorizeHelper.getUserDimFPSetByFieldFps", req), classMethodStr + ".getUserDimFPSetByFieldFps.call error.");
                }
            }, PermTaskType.PERM_DIRECTAUTHORIZEHELPER_GETUSERDIMFIELDPERMRESPPRI));
            futureList.add(PermThreadPools.submit(new Callable<GetUserDimFieldPermResp>() {
                public GetUserDimFieldPermResp call() throws Exception {
                    return DirectAuthorizeHelper.getUserDimFieldPermRespCall(DirectAuthorizeHelper.getUserDimFPSetByMx("DirectAuthorizeHelper.getUserDimFPSetByMx", req), classMethodStr + ".getUserDimFPSetByMx.call error.");
                }
            }, PermTaskType.PERM_DIRECTAUTHORIZEHELPER_GETUSERDIMFIELDPERMRESPPRI));
            Integer returnType = req.getReturnType();
            // The response always gets a non-null set, even when no part contributed.
            GetUserDimFieldPermResp resp = new GetUserDimFieldPermResp();
            Set<UserDimFieldPerm> finalUdfpSet = new HashSet(8);

            for(int i = 0; i < futureList.size(); ++i) {
                try {
                    Future<GetUserDimFieldPermResp> future = (Future)futureList.get(i);
                    GetUserDimFieldPermResp part = (GetUserDimFieldPermResp)future.get();
                    // A null part, or a part without a set, adds nothing.
                    if (null != part) {
                        Set<UserDimFieldPerm> partUdfpSet = part.getUdfpSet();
                        if (Objects.equals(1, returnType) && null != partUdfpSet && !partUdfpSet.isEmpty()) {
                            ((Set)finalUdfpSet).addAll(partUdfpSet);
                        }
                    }
                } catch (Exception e) {
                    log.warn("{}.futureList.for error", classMethodStr, e);
                    throw e;
                }
            }

            resp.setUdfpSet((Set)finalUdfpSet);
            return resp;
        } catch (Exception e) {
            // Failures, those of a part included, are logged and rethrown as a RuntimeException
            // whose message starts with the current thread name.
            log.warn("{} error, threadName:{}", new Object[]{classMethodStr, Thread.currentThread().getName(), e});
            throw new RuntimeException("threadName: " + Thread.currentThread().getName() + "," + e.getMessage());
        }
    }

    /**
     * Returns the given response unchanged.
     */
    private static GetUserDimFieldPermResp getUserDimFieldPermRespCall(GetUserDimFieldPermResp req, String errorMsg) {
        return req;
    }

    /**
     * Reads per-field grants from t_perm_userfieldperm joined to the field-permission detail, and
     * translates the stored dimension type to its control type's business object id. The column
     * aliases match the names that wrapUserDimFieldPermResult reads. Each request set is an
     * optional filter, ignored when null or empty, so an empty request reads every row.
     */
    private static GetUserDimFieldPermResp getUserDimFPSetByMx(String algoKey, GetUserDimFieldPermReq req) {
        long start = System.currentTimeMillis();
        SqlBuilder sb = new SqlBuilder();
        sb.append("select distinct a.fuserid, c.fbizappid fappid, c.fentitytypeid fentnum, d.fbizobjectid fdimtype, a.forgid fdimid, a.fisincludesuborg fincludesub, c.ffieldname, c.fcontrolmode", new Object[0]);
        sb.append(" from t_perm_userfieldperm a", new Object[0]);
        sb.append(" inner join t_perm_fieldperm b on b.fid = a.ffieldpermid", new Object[0]);
        sb.append(" inner join t_perm_fieldpermdetail c on c.fid = b.fid", new Object[0]);
        sb.append(" inner join t_perm_ctrltype d on d.fnumber = a.fdimtype", new Object[0]);
        sb.append(" where 1=1 ", new Object[0]);
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and a.fuserid ", userIdSet.toArray());
        }

        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            sb.appendIn(" and c.fbizappid ", appIdSet.toArray());
        }

        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            sb.appendIn(" and c.fentitytypeid ", entityNumSet.toArray());
        }

        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            sb.appendIn(" and d.fbizobjectid ", dimTypeSet.toArray());
        }

        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and a.forgid ", dimIdSet.toArray());
        }

        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResult(req, "DirectAuthorizeHelper.getUserDimFPSetByMx", sb);
        long usedTime = System.currentTimeMillis() - start;
        // Only queries slower than 100 ms are logged, together with the elapsed time.
        if (usedTime > 100L) {
            log.info("\n{}_timeused，{}ms", "DirectAuthorizeHelper_getUserDimFPSetByMx", usedTime);
        }

        return resp;
    }

    /**
     * Reads field-name schemes from t_perm_userfieldscheme whose scheme has field source 2 and is
     * enabled, giving one row per listed field. The user-scheme table already names its columns
     * the way the shared reader expects, so no aliasing is needed, and the filters work as in the
     * detail query.
     */
    private static GetUserDimFieldPermResp getUserDimFPSetByFieldFps(String algoKey, GetUserDimFieldPermReq req) {
        long start = System.currentTimeMillis();
        SqlBuilder sb = new SqlBuilder();
        sb.append("select distinct a.fuserid, a.fappid, a.fentnum, a.fdimtype, a.fdimid, a.fincludesub, c.ffieldname, c.fcontrolmode", new Object[0]);
        sb.append(" from t_perm_userfieldscheme a", new Object[0]);
        sb.append(" inner join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid", new Object[0]);
        sb.append(" inner join t_perm_fieldschemed c on c.fid = b.fid", new Object[0]);
        // Source 2 schemes list their fields by name, while source 1 schemes hold a field type,
        // which the field-type reader expands.
        sb.append(" where b.ffieldfrom = '2' and b.fenable = '1' ", new Object[0]);
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and a.fuserid ", userIdSet.toArray());
        }

        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            sb.appendIn(" and a.fappid ", appIdSet.toArray());
        }

        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            sb.appendIn(" and a.fentnum ", entityNumSet.toArray());
        }

        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            sb.appendIn(" and a.fdimtype ", dimTypeSet.toArray());
        }

        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and a.fdimid ", dimIdSet.toArray());
        }

        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResult(req, algoKey, sb);
        long usedTime = System.currentTimeMillis() - start;
        if (usedTime > 100L) {
            log.info("\n{}_timeused，{}ms", "DirectAuthorizeHelper_getUserDimFPSetByFieldFps", usedTime);
        }

        return resp;
    }

    /**
     * Runs the given query and turns each distinct row into a UserDimFieldPerm when returnType is
     * 1; for any other return type the rows are read, nothing is kept and the response set stays
     * unset. Failures are logged and rethrown, so callers never mistake them for a null set.
     */
    private static GetUserDimFieldPermResp wrapUserDimFieldPermResult(GetUserDimFieldPermReq req, String algoKey, SqlBuilder sb) {
        GetUserDimFieldPermResp response = new GetUserDimFieldPermResp();

        try {
            Set<UserDimFieldPerm> udfpSet = null;
            Integer returnType = req.getReturnType();
            if (Objects.equals(1, returnType)) {
                udfpSet = new HashSet(8);
            }

            DataSet ds = DB.queryDataSet(algoKey, DBRoute.permission, sb).distinct();
            Throwable error = null;

            try {
                UserDimFieldPerm one = null;

                while(ds.hasNext()) {
                    Row row = (Row)ds.next();
                    Long fuserid = row.getLong("fuserid");
                    String fappid = row.getString("fappid");
                    String fentnum = row.getString("fentnum");
                    String fdimtype = row.getString("fdimtype");
                    Long fdimid = row.getLong("fdimid");
                    String fincludesub = row.getString("fincludesub");
                    // Only the exact text 1 means include sub; empty, null or any other value
                    // gives false.
                    Boolean includeSub = StringUtils.isNotEmpty(fincludesub) && Objects.equals("1", fincludesub) ? Boolean.TRUE : Boolean.FALSE;
                    String ffieldname = row.getString("ffieldname");
                    String fcontrolmode = row.getString("fcontrolmode");
                    if (Objects.equals(1, returnType)) {
                        one = new UserDimFieldPerm();
                        one.setUserId(fuserid);
                        one.setAppId(fappid);
                        one.setEntityNumber(fentnum);
                        one.setDimType(fdimtype);
                        one.setDimId(fdimid);
                        one.setIncludeSub(includeSub);
                        one.setFieldName(ffieldname);
                        one.setControlMode(fcontrolmode);
                        ((Set)udfpSet).add(one);
                    }
                }
            } catch (Throwable t) {
                error = t;
                throw t;
            } finally {
                if (ds != null) {
                    if (error != null) {
                        try {
                            ds.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    } else {
                        ds.close();
                    }
                }

            }

            if (Objects.equals(1, returnType)) {
                response.setUdfpSet((Set)udfpSet);
            }
        } catch (Exception e) {
            log.warn("DirectAuthorizeHelper.wrapUserDimFieldPermResult error", e);
            throw new RuntimeException(e);
        }

        return response;
    }

    /**
     * Reads field-type schemes with source 1 that are enabled, and expands each row's control
     * field type into the concrete fields of that entity. Example: a row for entity entA whose
     * type matches fields amount and price gives two UserDimFieldPerm entries that share the row's
     * user, dimension and control mode. Errors are logged and rethrown.
     */
    private static GetUserDimFieldPermResp getUserDimFPSetByFieldTypeFps(String algoKey, GetUserDimFieldPermReq req, Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
        long start = System.currentTimeMillis();
        GetUserDimFieldPermResp response = new GetUserDimFieldPermResp();

        try {
            SqlBuilder sb = new SqlBuilder();
            sb.append("select distinct a.fuserid, a.fappid, a.fentnum, a.fdimtype, a.fdimid, a.fincludesub, b.fcontrolfieldtype, b.fcontrolmode", new Object[0]);
            sb.append(" from t_perm_userfieldscheme a", new Object[0]);
            sb.append(" inner join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid", new Object[0]);
            sb.append(" where b.ffieldfrom = '1' and b.fenable = '1' ", new Object[0]);
            Set<Long> userIdSet = req.getUserIdSet();
            if (null != userIdSet && !userIdSet.isEmpty()) {
                sb.appendIn(" and a.fuserid ", userIdSet.toArray());
            }

            Set<String> appIdSet = req.getAppIdSet();
            if (null != appIdSet && !appIdSet.isEmpty()) {
                sb.appendIn(" and a.fappid ", appIdSet.toArray());
            }

            Set<String> entityNumSet = req.getEntityNumSet();
            if (null != entityNumSet && !entityNumSet.isEmpty()) {
                sb.appendIn(" and a.fentnum ", entityNumSet.toArray());
            }

            Set<String> dimTypeSet = req.getDimTypeSet();
            if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
                sb.appendIn(" and a.fdimtype ", dimTypeSet.toArray());
            }

            Set<Long> dimIdSet = req.getDimIdSet();
            if (null != dimIdSet && !dimIdSet.isEmpty()) {
                sb.appendIn(" and a.fdimid ", dimIdSet.toArray());
            }

            Set<UserDimFieldPerm> udfpSet = null;
            UserDimFieldPerm one = null;
            Integer returnType = req.getReturnType();
            if (Objects.equals(1, returnType)) {
                udfpSet = new HashSet(8);
            }

            DataSet ds = DB.queryDataSet(algoKey, DBRoute.permission, sb).distinct();
            Throwable error = null;

            try {
                // The first pass walks this copy and the second walks ds, so each DataSet is read
                // only once.
                DataSet copy = ds.copy();
                Throwable copyError = null;

                try {
                    // Load the entity field metadata once if the caller did not supply it
                    while(copy.hasNext()) {
                        Row row = (Row)copy.next();
                        String fappid = row.getString("fappid");
                        String fentnum = row.getString("fentnum");
                        String fcontrolfieldtype = row.getString("fcontrolfieldtype");
                        // Metadata is loaded into the caller's map at most once, on the first row
                        // with app, entity and type set, and only when the request names entities.
                        // The map belongs to the caller, so entries added here remain after the
                        // call.
                        if (!StringUtils.isEmpty(fcontrolfieldtype) && !StringUtils.isEmpty(fentnum) && !StringUtils.isEmpty(fappid) && CollectionUtils.isEmpty(entItemClassFieldMap) && !CollectionUtils.isEmpty(entityNumSet)) {
                            entItemClassFieldMap.putAll(FormHelper.getEntityItemClassFieldMap(entityNumSet));
                            break;
                        }
                    }

                    while(ds.hasNext()) {
                        Row row = (Row)ds.next();
                        String fappid = row.getString("fappid");
                        String fentnum = row.getString("fentnum");
                        String fcontrolfieldtype = row.getString("fcontrolfieldtype");
                        if (!StringUtils.isEmpty(fcontrolfieldtype) && !StringUtils.isEmpty(fentnum) && !StringUtils.isEmpty(fappid)) {
                            // A row whose type matches no field of its entity produces nothing.
                            Set<String> fieldNameSet = FormHelper.getFieldNameSetByType(fentnum, fcontrolfieldtype, entItemClassFieldMap);
                            if (!CollectionUtils.isEmpty(fieldNameSet)) {
                                Long fuserid = row.getLong("fuserid");
                                String fdimtype = row.getString("fdimtype");
                                Long fdimid = row.getLong("fdimid");
                                String fincludesub = row.getString("fincludesub");
                                Boolean includeSub = StringUtils.isNotEmpty(fincludesub) && Objects.equals("1", fincludesub) ? Boolean.TRUE : Boolean.FALSE;
                                String fcontrolmode = row.getString("fcontrolmode");
                                Iterator fieldNameIterator = fieldNameSet.iterator();

                                // Adds one entry per matching field name, each sharing the row's
                                // user, dimension, include flag and control mode.
                                while(fieldNameIterator.hasNext()) {
                                    String fieldName = (String)fieldNameIterator.next();
                                    if (Objects.equals(1, returnType)) {
                                        one = new UserDimFieldPerm();
                                        one.setUserId(fuserid);
                                        one.setAppId(fappid);
                                        one.setEntityNumber(fentnum);
                                        one.setDimType(fdimtype);
                                        one.setDimId(fdimid);
                                        one.setIncludeSub(includeSub);
                                        one.setFieldName(fieldName);
                                        one.setControlMode(fcontrolmode);
                                        ((Set)udfpSet).add(one);
                                    }
                                }
                            }
                        }
                    }

                    if (Objects.equals(1, returnType)) {
                        response.setUdfpSet((Set)udfpSet);
                    }
                } catch (Throwable t) {
                    copyError = t;
                    throw t;
                } finally {
                    if (copy != null) {
                        if (copyError != null) {
                            try {
                                copy.close();
                            } catch (Throwable closeError) {
                                copyError.addSuppressed(closeError);
                            }
                        } else {
                            copy.close();
                        }
                    }

                }
            } catch (Throwable t) {
                error = t;
                throw t;
            } finally {
                if (ds != null) {
                    if (error != null) {
                        try {
                            ds.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    } else {
                        ds.close();
                    }
                }

            }
        } catch (Exception e) {
            log.warn("DirectAuthorizeHelper.getUserDimFPSetByFieldTypeFps error", e);
            throw new RuntimeException(e);
        }

        // The elapsed time covers both the query and the expansion, and is logged only above 100
        // ms.
        long usedTime = System.currentTimeMillis() - start;
        if (usedTime > 100L) {
            log.info("\n{}_timeused，{}ms", "DirectAuthorizeHelper_getUserDimFPSetByFieldTypeFps", usedTime);
        }

        return response;
    }
}
