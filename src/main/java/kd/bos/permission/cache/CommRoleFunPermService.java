/*
 * Answers whether a user holds a permission item on an entity through common roles: for one org
 * (directly or through a superior org with sub-orgs included), for any dimension object, or with
 * no dimension at all. It also filters menus, lists the app/entity/permission strings the user
 * holds, and maps the dimension objects on which the user has a given permission. Each cached
 * check builds a key from its arguments and returns the stored "0"/"1" on a hit. On a miss it
 * computes the answer through PermRoleHelper, stores it with the default lifetime, and queues a
 * background task. That task shortens the entry's lifetime to the nearest upcoming start or end
 * time of the user's role assignments. All entries share the CacheMrg type from
 * getType4CommRoleFunPermService, apart from the per-user set, which has its own type.
 */
package kd.bos.permission.cache;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class CommRoleFunPermService {

    /**
     * Used only by getUserAppEntPermItemStrSet, to log a failed lookup without passing the
     * exception to the caller.
     */
    private static final Log log = LogFactory.getLog(CommRoleFunPermService.class);

    /**
     * 基础数据查询公用角色缓存，默认组织视图为"15"
     *
     * @param userId
     * @param orgId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     */
    @Deprecated
    public static int cacheCheckPermissionWithOrg(long userId, long orgId, String appId, String entityNum, String permItemId){
        // Delegates with the org view fixed to "15"; the result is cached under that view in the
        // key.
        return cacheCheckPermissionWithOrg(userId, orgId, "15", appId, entityNum, permItemId);
    }

    /**
     * 基础数据查询公用角色缓存，要把起始日期结束日期纳入考虑，会有任务查询定时失效
     *
     * @param userId
     * @param orgId
     * @param orgView
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     */
    public static int cacheCheckPermissionWithOrg(long userId, long orgId, String orgView, String appId, String entityNum, String permItemId){
        // Every argument is part of the key, so each combination has its own entry, e.g. user 7,
        // org 100, view "15", app "a", entity "e", item "p" gives
        // "cacheCheckPermissionWithOrg_7_100_15_a_e_p".
        String[] keyArr = new String[]{"cacheCheckPermissionWithOrg", userId + "", orgId + "", orgView, appId, entityNum, permItemId};
        String key = String.join("_", keyArr);
        int hasPermission;
        String cacheValue = CacheMrg.getCache(CacheMrg.getType4CommRoleFunPermService(), key);
        if (cacheValue != null) {
            // The cache holds the result as the text "0" or "1", so a hit only needs parsing.
            hasPermission = Integer.parseInt(cacheValue);
        } else {
            //过期时间要改为取公用角色里面起始日期结束日期的最小日期的失效时间
            hasPermission = CommRoleFunPermService.checkPermissionWithOrg(userId, orgId, orgView, appId, entityNum, permItemId);
            // The entry is first stored with the default lifetime; resetCacheExpWithOrg runs later
            // on a pool thread and may overwrite it with a shorter one, so this put must come
            // first.
            CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), key, hasPermission + "");
            resetCacheExpWithOrg(key, hasPermission + "", userId, orgId, entityNum);
        }

        return hasPermission;
    }

    /**
     * 公用角色判断是否有维度对象数据权限，在用户里面有权限:userId  appId  dimFilterId
     * 在组织范围包括下级组织里面有范围  userId appId dimFilterId  org{orgId}
     */
    private static int checkPermissionWithOrg(long userId, long orgId, String orgView, String appId, String entityNum, String permItemId) {
        // 0 means no permission and 1 means permission; the first query that finds any role id
        // decides the result.
        int hasPermission = 0;
        Map<String, Object> commParam = new HashMap<>(8);
        commParam.put("queryType", "getRoleIdSet");
        commParam.put("userId", userId);
        commParam.put("dimTypeList", Collections.singletonList("bos_org"));
        commParam.put("appId", appId);
        commParam.put("entityNum", entityNum);
        commParam.put("permItemId", permItemId);
        commParam.put("dimIdList", Collections.singletonList(orgId));
        commParam.put("orgView", orgView);
        commParam.put("enable", "1");
        commParam.put("selectTSecUserGroupStaff", "1");
        commParam.put("selectTPermRolePermDetail", "1");
        // The org-structure join is requested only when a view is given, because it is what ties
        // the org id to that view.
        if (StringUtils.isNotEmpty(orgView)) {
            commParam.put("selectTOrgStructure", "1");
        }
        commParam.put("selectTPermRole", "1");

        //在用户里面有权限 前提角色是有效的
        Map<String, Object> curOrgDimCommMap = PermRoleHelper.getCommRoleInfoMap(commParam);
        if (!CollectionUtils.isEmpty(curOrgDimCommMap)) {
            Set<String> roleIdSet = (Set<String>) curOrgDimCommMap.get("roleIdSet");
            if (!CollectionUtils.isEmpty(roleIdSet)) {
                hasPermission = 1;
                return hasPermission;
            }
        }

        //在组织范围包括下级组织里面有范围
        List<Long> superOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(orgView, orgId);
        if (CollectionUtils.isEmpty(superOrgIds)) {
            return hasPermission;
        }
        // The same map is reused, so the view and structure flags are cleared explicitly;
        // otherwise the first pass's view filter would still apply to the superior ids.
        commParam.put("dimIdList", superOrgIds);
        commParam.put("includeSub", "1");
        commParam.put("orgView", null);
        commParam.put("selectTOrgStructure", null);
        Map<String, Object> superOrgDimCommMap = PermRoleHelper.getCommRoleInfoMap(commParam);
        if (!CollectionUtils.isEmpty(superOrgDimCommMap)) {
            Set<String> roleIdSet = (Set<String>) superOrgDimCommMap.get("roleIdSet");
            if (!CollectionUtils.isEmpty(roleIdSet)) {
                hasPermission = 1;
            }
        }

        return hasPermission;
    }

    /**
     * 重置维度对象及权限项缓存过期时间，取最小时间，异步执行，因为里面有查询公用角色分配开始时间和结束时间
     *
     * @param cacheKey
     * @param cacheValue
     * @param userId
     * @param orgId
     * @param entityNum
     */
    private static void resetCacheExpWithOrg(String cacheKey, String cacheValue, long userId, long orgId, String entityNum) {
        // Runs asynchronously with the caller's request context, so the first caller gets its
        // answer before the lifetime is shortened.
        PermThreadPools.executeIncludeRequestContext(() -> {
            //当前组织考虑
            List<Long> dimIdList = Collections.singletonList(orgId);
            // Earliest start and end times of the user's org assignments on this org alone, with
            // the include-sub filter left as null.
            Date minStartDate = UserHelper.getCommRoleMinStartTimeByUserId(userId, "bos_org", dimIdList, null);
            Date minEndDate = UserHelper.getCommRoleMinEndTimeByUserId(userId, "bos_org",
                dimIdList, null);

            //考虑上级组织分配权限情况
            String orgFunction = PermCommonUtil.getPermOrgFuncId(entityNum);
            List<Long> superOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunction, orgId);
            Date minSupStartDate = null;
            Date minSupEndDate = null;
            if (superOrgIds != null && !superOrgIds.isEmpty()) {
                minSupStartDate = UserHelper.getCommRoleMinStartTimeByUserId(userId, "bos_org", superOrgIds, "1");
                minSupEndDate = UserHelper.getCommRoleMinEndTimeByUserId(userId, "bos_org", superOrgIds, "1");
            }

            List<Date> dateList = Arrays.asList(minStartDate, minEndDate, minSupStartDate, minSupEndDate);
            // Nulls are dropped before taking the minimum; if all four dates are null the entry
            // keeps the default lifetime.
            Optional<Date> minDate = dateList.stream().filter(x -> x != null).min((o1, o2) -> o1.compareTo(o2));
            minDate.ifPresent(d -> {
                // Seconds until the earliest date, e.g. a date 90 500 ms ahead gives 90 seconds. A
                // date already reached gives the minimum lifetime of 1 second. Values at or above
                // CacheMrg.getExpireTime leave the default lifetime in place.
                Long expLongTime = d.getTime() - Instant.now().toEpochMilli();
                expLongTime = expLongTime / 1000;
                Integer expInt = (int) Math.min(expLongTime, (long) Integer.MAX_VALUE);
                if (expInt <= 0) {
                    CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), cacheKey, cacheValue, 1);
                } else if (expInt > 0 && expInt < CacheMrg.getExpireTime()) {
                    CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), cacheKey, cacheValue, expInt);
                }
            });
        }, PermTaskType.PERM_COMMROLE_RESETCACHEEXPWITHORG);
    }

    /**
     * 基础数据查询公用角色缓存
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     */
    public static int cacheCheckPermissionWithOutOrg(long userId, String appId, String entityNum, String permItemId){
        // The key has no org or dimension part, so one entry covers the user's whole common-role
        // answer for this app, entity and item.
        String[] keyarr = new String[]{"cacheCheckPermissionWithOutOrg", userId + "", appId, entityNum, permItemId};
        String key = String.join("_", keyarr);
        String cacheValue = CacheMrg.getCache(CacheMrg.getType4CommRoleFunPermService(), key);
        int hasPermission;
        if (cacheValue != null) {
            hasPermission = Integer.parseInt(cacheValue);
        } else {
            hasPermission = CommRoleFunPermService.checkPermissionWithOutOrg(userId, appId, entityNum, permItemId);
            CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), key, hasPermission + "");
            // The lifetime reset looks at all of the user's common-role assignments, because no
            // dimension narrows the check.
            resetCacheExpWithOutOrg(key, hasPermission + "", userId, entityNum);
        }
        return hasPermission;
    }

    /**
     * 不传组织不传企业，直接根据用户判断公用角色权限
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     */
    private static int checkPermissionWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        // Empty dimension type and id lists are passed, so any assignment of a role holding the
        // item counts, whatever its dimension.
        Map<String, Object> commParam = new HashMap<>(8);
        commParam.put("queryType", "getRoleIdSet");
        commParam.put("userId", userId);
        commParam.put("dimTypeList", new ArrayList<>(1));
        commParam.put("dimIdList", new ArrayList<>(1));
        commParam.put("appId", appId);
        commParam.put("entityNum", entityNum);
        commParam.put("permItemId", permItemId);
        commParam.put("enable", "1");
        commParam.put("selectTSecUserGroupStaff", "1");
        commParam.put("selectTPermRolePermDetail", "1");
        commParam.put("selectTPermRole", "1");

        Map<String, Object> commMap = PermRoleHelper.getCommRoleInfoMap(commParam);
        if (CollectionUtils.isEmpty(commMap)) {
            return 0;
        }
        // Only emptiness is tested, so the element type named in the cast is never used.
        Set<Long> roleIdSet = (Set<Long>) commMap.get("roleIdSet");
        if (CollectionUtils.isEmpty(roleIdSet)) {
            return 0;
        }
        return 1;
    }

    private static void resetCacheExpWithOutOrg(String cacheKey, String cacheValue, long userId, String entityNum) {
        PermThreadPools.executeIncludeRequestContext(() -> {
            // With null dimension type, ids and include-sub flag, the earliest times are taken
            // across all of the user's common-role assignments.
            Date minStartDate = UserHelper.getCommRoleMinStartTimeByUserId(userId, null, null, null);
            Date minEndDate = UserHelper.getCommRoleMinEndTimeByUserId(userId, null, null, null);

            List<Date> dateList = Arrays.asList(minStartDate, minEndDate);
            Optional<Date> minDate = dateList.stream().filter(x -> x != null).min((o1, o2) -> o1.compareTo(o2));
            minDate.ifPresent(d -> {
                Long expLongTime = d.getTime() - Instant.now().toEpochMilli();
                expLongTime = expLongTime / 1000;
                Integer expInt = (int) Math.min(expLongTime, (long) Integer.MAX_VALUE);
                if(expInt <= 0){
                    CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), cacheKey, cacheValue, 1);
                }else if(expInt>0 && expInt<CacheMrg.getExpireTime()){
                    CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), cacheKey, cacheValue, expInt);
                }
            });
        }, PermTaskType.PERM_COMMROLE_RESETCACHEEXPWITHOUTORG);
    }

    /**
     * 基础数据查询公用角色缓存
     *
     * @param userId
     * @param dimId
     * @param dimType
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     */
    public static int cacheCheckPermissionWithDim(long userId, long dimId, String dimType, String appId, String entityNum, String permItemId) {
        String[] keyArr = new String[]{"cacheCheckPermissionWithDim", userId + "", dimId + "", dimType, appId, entityNum, permItemId};
        String key = String.join("_", keyArr);
        int hasPermission;
        String cacheValue = CacheMrg.getCache(CacheMrg.getType4CommRoleFunPermService(), key);
        if (cacheValue != null) {
            hasPermission = Integer.parseInt(cacheValue);
        } else {
            hasPermission = CommRoleFunPermService.checkPermissionWithDim(userId, dimId, dimType, appId, entityNum, permItemId);
            CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), key, hasPermission + "");
            resetCacheExpWithDim(key, hasPermission + "", userId, dimId, dimType);
        }
        return hasPermission;
    }

    /**
     * 公用角色判断是否有根据用户+维度id和维度类型维度对象数据权限
     */
    private static int checkPermissionWithDim(long userId, long dimId, String dimType, String appId, String entityNum, String permItemId) {
        //根据维度类型处理数据
        dimType = PermCommonUtil.getSuitableDimType(dimType)[1];
        // At this point dimType already holds the second element returned by getSuitableDimType,
        // and it is matched exactly against the assignments.
        int hasPermission = 0;
        Map<String, Object> commParam = new HashMap<>(8);
        commParam.put("queryType", "getRoleIdSet");
        commParam.put("userId", userId);
        commParam.put("dimTypeList", Collections.singletonList(dimType));
        commParam.put("appId", appId);
        commParam.put("entityNum", entityNum);
        commParam.put("permItemId", permItemId);
        commParam.put("dimIdList", Collections.singletonList(dimId));
        commParam.put("enable", "1");
        commParam.put("selectTSecUserGroupStaff", "1");
        commParam.put("selectTPermRolePermDetail", "1");
        commParam.put("selectTPermRole", "1");

        //在用户里面有权限 前提角色是有效的
        Map<String, Object> curOrgDimCommMap = PermRoleHelper.getCommRoleInfoMap(commParam);
        if (!CollectionUtils.isEmpty(curOrgDimCommMap)) {
            Set<String> roleIdSet = (Set<String>) curOrgDimCommMap.get("roleIdSet");
            if (!CollectionUtils.isEmpty(roleIdSet)) {
                hasPermission = 1;
            }
        }
        return hasPermission;
    }

    private static void resetCacheExpWithDim(String cacheKey, String cacheValue, long userId, long dimId, String dimType) {
        // The dimension type is normalised the same way as in checkPermissionWithDim, so the SQL
        // matches the rows that decided the result; the copy is needed because the lambda needs an
        // effectively final variable.
        dimType = PermCommonUtil.getSuitableDimType(dimType)[1];
        String realDimType = dimType;
        PermThreadPools.executeIncludeRequestContext(() -> {
            //起始日期最小的时间
            String sql = "SELECT MIN(UR.FSTARTTIME) MIN_STARTTIME FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID WHERE UR.FUSERID=? AND UR.FORGID= ? AND UR.FDIMTYPE = ? AND R.FENABLE = '1' AND  NOW() < UR.FSTARTTIME";
            Object[] params = new Object[]{userId, dimId, realDimType};
            Date minStartDate = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Date>() {
                @Override
                public Date handle(ResultSet rs) throws Exception {
                    // MIN returns a single row whose value is null when nothing matches, so the
                    // loop leaves null in that case.
                    Date minStartTime = null;
                    while (rs.next()) {
                        minStartTime = rs.getTimestamp("MIN_STARTTIME");
                    }
                    return minStartTime;
                }
            });
            //结束日期最小的时间
            String minEndTimeSql = "SELECT MIN(UR.FENDTIME) MIN_ENDTIME FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID WHERE UR.FUSERID=? AND UR.FORGID= ? AND UR.FDIMTYPE = ? AND R.FENABLE = '1' AND  NOW() < UR.FENDTIME";
            // The end-time query has the same placeholders in the same order, so the same params
            // array is reused.
            Date minEndDate = DB.query(DBRoute.permission, minEndTimeSql, params, new ResultSetHandler<Date>() {
                @Override
                public Date handle(ResultSet rs) throws Exception {
                    Date minEndDate = null;
                    while (rs.next()) {
                        minEndDate = rs.getTimestamp("MIN_ENDTIME");
                    }
                    return minEndDate;
                }
            });

            List<Date> dateList = Arrays.asList(minStartDate, minEndDate);
            Optional<Date> minDate = dateList.stream().filter(x -> x != null).min((o1, o2) -> o1.compareTo(o2));
            minDate.ifPresent(d -> {
                Long expLongTime = d.getTime() - Instant.now().toEpochMilli();
                expLongTime = expLongTime / 1000;
                Integer expInt = (int) Math.min(expLongTime, (long) Integer.MAX_VALUE);
                if(expInt <= 0){
                    CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), cacheKey, cacheValue, 1);
                }else if(expInt>0 && expInt<CacheMrg.getExpireTime()){
                    CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), cacheKey, cacheValue, expInt);
                }
            });
        }, PermTaskType.PERM_COMMROLE_RESETCACHEEXPWITHDIM);
    }


    /**
     * 根据权限标识判断用户是否有对应菜单
     */
    public static Set<String> hasPermMenuList(Long userId,
                                              List<Object[]> menuAppEntityPermList) {
        // With no menu rows to filter, no role lookup or query is made.
        if (menuAppEntityPermList == null || menuAppEntityPermList.isEmpty()) {
            return new HashSet<>(16);
        }

        //用户上的有效公用角色
        Set<String> comRoleIdSet = UserHelper.getJustCommRoleIdSetByUserId(userId);
        // A user with no valid common roles gets an empty set, and no SQL is run.
        if (comRoleIdSet == null || comRoleIdSet.isEmpty()) {
            return new HashSet<>(1);
        }
        // Builds a quoted IN list, e.g. roles r1 and r2 give ('r1','r2'); the set is known to be
        // non-empty, so deleteCharAt removes the trailing comma and never the opening bracket.
        StringBuilder comRoleStr = new StringBuilder("(");
        for (String comRoleId : comRoleIdSet) {
            comRoleStr.append("'").append(comRoleId).append("',");
        }
        comRoleStr.deleteCharAt(comRoleStr.length() - 1).append(')');

        //根据角色查询应用实体权限项
        StringBuilder sqlSB = new StringBuilder()
            .append("select CONCAT(CONCAT(fbizappid,fentitytypeid),fpermitemid) as result")
            .append(" from t_perm_rolepermdetial ")
            .append(" where froleid in ").append(comRoleStr);

        // Each row joins app id, entity type id and permission item id with no separator, e.g.
        // "a", "e", "p" give "aep".
        Set<String> appEntityPermSet = DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> appEntityPermSet = new HashSet<>(8);
                while (rs.next()) {
                    String result = rs.getString("result");
                    appEntityPermSet.add(result);
                }
                return appEntityPermSet;
            }
        });
        Set<String> menuIdSet = new HashSet<>();
        //过滤菜单
        if (!appEntityPermSet.isEmpty()) {
            // Each row is read as [menu id, app, entity, permission item]; a menu is kept when its
            // joined triple matches one of the role's strings in the same form.
            for (Object[] objects : menuAppEntityPermList) {
                String app = String.valueOf(objects[1]);
                String entity = String.valueOf(objects[2]);
                String permItem = String.valueOf(objects[3]);

                if (appEntityPermSet.contains(app + entity + permItem)) {
                    menuIdSet.add(String.valueOf(objects[0]));
                }
            }
        }

        return menuIdSet;
    }


    /**
     * 根据用户根据用户获取用户拥有的应用实体权限项
     * @param userId
     * @return
     */
    public static Set<String> getUserAppEntPermItemStrSet(Long userId) {
        //根据角色查询应用实体权限项
        Set<String> resultSet = new HashSet<>(8);
        // Results are cached per user under their own cache type as a JSON set. On an exception
        // the method logs it and returns either the initial empty set or whatever set was assigned
        // before the failure.
        try {
            String cacheType = CacheMrg.getType4UserMenuComRole();
            String cacheKey = String.valueOf(userId);
            String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
            // An empty cached string is treated like a miss and triggers a fresh query.
            if(StringUtils.isNotEmpty(cachedStr)){
                resultSet = SerializationUtils.fromJsonString(cachedStr, Set.class);
            } else {
                //查询角色数据权限数据
                resultSet = getUserAppEntPermItemStrSetPri(userId);
                //放到缓存中
                CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(resultSet));
            }
        } catch (Exception e){
            log.warn("CommRoleFunPermService_getUserAppEntPermItemStrSet_error.", e);
        }
        return resultSet;
    }

    /**
     * 根据用户获取用户拥有的应用实体权限项
     * @param userId
     * @return
     */
    private static Set getUserAppEntPermItemStrSetPri(Long userId) {
        // A null or zero user id returns the immutable empty set without any query.
        if(null == userId || 0 == userId) return Collections.EMPTY_SET;
        Set<String> comRoleIdSet = UserHelper.getJustCommRoleIdSetByUserId(userId);
        return getUserAppEntPermItemStrByComRoleIds(comRoleIdSet);
    }


    /**
     * Same query as in hasPermMenuList, but the IN list is built with SqlBuilder.appendIn from the
     * role ids.
     */
    private static Set<String> getUserAppEntPermItemStrByComRoleIds(Set<String> comRoleIdSet){
        //根据角色查询应用实体权限项
        if (comRoleIdSet == null || comRoleIdSet.isEmpty()) {
            return new HashSet<>(0);
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append("select CONCAT(CONCAT(fbizappid,fentitytypeid),fpermitemid) as result from t_perm_rolepermdetial ");
        sb.appendIn(" where froleid ", comRoleIdSet.toArray());
        Set<String> appEntityPermSet = DB.query(DBRoute.permission, sb, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> appEntityPermSet = new HashSet<>(8);
                while (rs.next()) {
                    String result = rs.getString("result");
                    appEntityPermSet.add(result);
                }
                return appEntityPermSet;
            }
        });
        return appEntityPermSet;
    }

    @Deprecated
    private static Set<String> getCommonRoleIDsByUserId(Long userId) {
        // Delegates directly to UserHelper and adds nothing of its own.
        return UserHelper.getJustCommRoleIdSetByUserId(userId);
    }

    /**
     * Returns dimension object id mapped to a view string. The cache stores these as "id_view"
     * strings, e.g. {100 -> "15"} is stored as ["100_15"] and split back on "_" into 100 and "15".
     */
    public static Map<Long, String> cacheGetHasPermDimObj(long userId, String dimType, String appId, String entityNum, String permItemId) {
        Map<Long, String> commonRoleHasPermOrgs = new HashMap<>(16);
        // 存放缓存：userId_dimType_appId_entityNum_permItemId = 配置了对应权限的orgIds
        // 缓存结构：key -> orgId1_viewId1,orgId2_viewId2
        List<String> orgInfos = new ArrayList<>(10);
        String[] keyArr = new String[]{"cacheGetHasPermDimObj", userId + "", dimType, appId, entityNum, permItemId};
        String key = String.join("_", keyArr);
        String cacheValue = CacheMrg.getCache(CacheMrg.getType4CommRoleFunPermService(), key);
        // A hit is returned as is, even when the stored list decodes to nothing.
        if (cacheValue != null) {
            //命中缓存
            orgInfos = SerializationUtils.fromJsonString(cacheValue, List.class);
            if(orgInfos != null) {
                for (String orgInfo : orgInfos) {
                    //获取key中的orgId
                    String[] arr = orgInfo.split("_");
                    commonRoleHasPermOrgs.put(Long.valueOf(arr[0]), arr[1]);
                }
            }
            return commonRoleHasPermOrgs;
        }
        //查询公用角色有权限数据
        Map<String, Object> commParam = new HashMap<>(2);
        commParam.put("userId", userId);
        commParam.put("dimTypeSet", Sets.newHashSet(dimType));
        commParam.put("appId", appId);
        commParam.put("entityNum", entityNum);
        commParam.put("permItemId", permItemId);
        commParam.put("enable", "1");
        commParam.put("enableValidateTime", PermCommonUtil.isEnableValidateTime());
        commParam.put("needQueryRpd", true);
        commonRoleHasPermOrgs = PermRoleHelper.getGetHasPermDimObj(commParam);
        // Null or empty results are returned without being cached, so the next call queries again.
        if (null == commonRoleHasPermOrgs || commonRoleHasPermOrgs.isEmpty()) {
            return commonRoleHasPermOrgs;
        }

        for (Map.Entry<Long, String> entry : commonRoleHasPermOrgs.entrySet()) {
            orgInfos.add(entry.getKey() + "_" + entry.getValue());
        }

        //存放缓存
        String hasPermission = SerializationUtils.toJsonString(orgInfos);
        CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), key, hasPermission);
        //重置缓存有效期
        resetCacheExpWithOutOrg(key, hasPermission, userId, entityNum);
        return commonRoleHasPermOrgs;
    }

}
