/*
 * Works out which business apps a user holds management permissions for, and which permission
 * items under which entity type in each app. Results are gathered from three sources: the user's
 * direct assignments, business roles (each through its own direct grants and through the enabled
 * common roles linked to it), and the user's common roles. The public entry points submit
 * independent lookups to PermThreadPools with the caller's RequestContext and run one lookup on
 * the calling thread. They then wait on the futures and union everything, using mergePerm for app
 * → entity → item maps and addAll for app-id sets. App-set lookups are cached in CacheMrg under
 * the user-app cache type, and a DATA_LOADED marker records an empty result so it is not queried
 * again. When single-business-role mode is on, only the role selected in UserBizRoleCache counts,
 * and getAppCacheExp turns the nearest upcoming role start or end time into a cache lifetime in
 * seconds.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 获取当前用户不同类型的应用管理权限策略集合
 */
@SdkInternal
public class UserAppPermService {

    /**
     * Shared logger for the catch blocks below; a failed lookup is logged and the caller gets an
     * empty or partial result instead of an exception.
     */
    private static final Log log = LogFactory.getLog(UserAppPermService.class);
    /**
     * 获取当前用户应用管理权限策略集合<appid,<entityNum,permItemSet>>
     */
    @Deprecated
    public static Map<String, Map<String, Set<String>>> getAppPermWithOutOrg(long userId) {
        // The mode decides which sources count: with single business role off, the result is the
        // union of direct, all business-role and common-role grants; with it on, only the selected
        // business role's grants are used.
        if ( !PermCommonUtil.isEnableSingleBizRole() ){

            //获取当前用户直接分配的管理权限
            Callable<Map<String, Map<String, Set<String>>>> userDirectAssignPermCallable = new Callable<Map<String, Map<String, Set<String>>>>() {
                @Override
                public Map<String, Map<String, Set<String>>> call() throws Exception {
                    return DirectAuthorizeHelper.getUserDirectAssignPermWithOutOrg(userId);
                }
            };

            // Captured on the calling thread and handed to the pool with each task, so the worker
            // lookups are submitted with this request's context.
            final RequestContext requestContext = RequestContext.get();
            Future<Map<String, Map<String, Set<String>>>>
                    userDirectAssignPermFuture = PermThreadPools.submit(userDirectAssignPermCallable, PermTaskType.PERM_GETAPPPERMWITHOUTORG, requestContext);

            //获取当前用户通用角色分配的管理权限
            Callable<Map<String, Map<String, Set<String>>>> commRolePermCallable = new Callable<Map<String, Map<String, Set<String>>>>() {
                @Override
                public Map<String, Map<String, Set<String>>> call() throws Exception {
                    return getCommRoleAppPermWithOutOrg(userId);
                }
            };
            // Both futures are submitted before the business-role lookup, so the two pool queries
            // overlap with the business-role work done on this thread.
            Future<Map<String, Map<String, Set<String>>>>
                    commRolePermFuture = PermThreadPools.submit(commRolePermCallable, PermTaskType.PERM_GETAPPPERMWITHOUTORG, requestContext);


            //获取当前用户业务角色ids
            Set<Long> bizRoleIds = BizRoleFunPermService.getUserBizRoleIDs(userId);
            //获取当前用户业务角色分配的管理权限
            Map<String, Map<String, Set<String>>> bizRolePermMap = getBizRolePermWithOutOrg(userId, bizRoleIds);

            // Stays the empty default only when the direct assignment yields nothing; otherwise it
            // is replaced by that map.
            Map<String, Map<String, Set<String>>> returnPermMap = new HashMap<String, Map<String, Set<String>>>(64);
            try{

                //当前用户直接直接分配的管理权限
                Map<String, Map<String, Set<String>>> userDirectAssianPermMap = userDirectAssignPermFuture.get();
                // A non-empty direct map is used as the result object itself, so the merges below
                // add into the map returned by DirectAuthorizeHelper.
                if(userDirectAssianPermMap != null && !userDirectAssianPermMap.isEmpty() ){
                    returnPermMap = userDirectAssianPermMap;
                }

                //处理当前用户业务角色的权限,合并到直接分配管理权限后面
                mergePerm(bizRolePermMap, returnPermMap);

                //当前用户通用角色分配的管理权限
                Map<String, Map<String, Set<String>>> commRolePermMap = commRolePermFuture.get();
                //处理当前用户通用角色的权限,合并到后面
                mergePerm(commRolePermMap, returnPermMap);

                // Waiting on the common-role future last lets it finish while the business-role
                // merge runs.
                return returnPermMap;
            }catch (Exception e){
                // Any exception, including one thrown inside a worker task and rethrown by get,
                // discards everything merged so far and produces an empty map.
                log.error(e);
                return new HashMap<>(64);
            }
        }else{
            // Holds at most the one role selected for this user.
            Set<Long> bizRoleIds = new HashSet<>(1);
            String selBizRole = UserBizRoleCache.getSelBizRole(userId);
            // With no role selected there is nothing to grant, and the method returns at once
            // without any query.
            if ( StringUtils.isEmpty(selBizRole) ){
                return new HashMap<>(64);
            }else{
                // The selected role is stored as a string and parsed here; a non-numeric value
                // throws NumberFormatException, which this branch does not catch.
                bizRoleIds.add(Long.valueOf(selBizRole));
            }
            Map<String, Map<String, Set<String>>> bizRolePermMap = getBizRolePermWithOutOrg(userId, bizRoleIds);
            Map<String, Map<String, Set<String>>> returnPermMap = new HashMap<String, Map<String, Set<String>>>(64);
            // Merging into a fresh map copies the top-level app entries, but the inner entity maps
            // are still those built by the query.
            mergePerm(bizRolePermMap, returnPermMap);
            return returnPermMap;
        }
    }

    /**
     * Returns the union of app ids the user can manage, optionally restricted to one app by
     * req.getAppId(). In single-business-role mode only the selected role's apps count. Otherwise
     * the direct and common-role lookups run on the pool while the business-role lookup runs here.
     * Each source goes through its own cached lookup, so repeated calls for the same user and app
     * mostly avoid the database.
     */
    public static Set<String> getAppSetWithOutOrg(final GetPermLevelHashReq req){
        Long userId = req.getUserId();
        String appId = req.getAppId();
        if ( PermCommonUtil.isEnableSingleBizRole() ){
            // In this mode the business-role set contains only the selected role.
            Set<Long> bizRoleIds = new HashSet<>(0);
            String selBizRole = UserBizRoleCache.getSelBizRole(userId);
            // No selected role means no apps, and no cache or database access happens.
            if ( StringUtils.isEmpty(selBizRole) ){
                return new HashSet<>(0);
            }else{
                bizRoleIds.add(Long.valueOf(selBizRole));
            }
            // The request is rebuilt so that it carries the selected role id as its business-role
            // set.
            Set<String> bizRoleAssignedAppSet = getBizRoleAssignedAppSetWithOutOrg(new GetPermLevelHashReq(userId, appId, bizRoleIds, true));
            // Guards against a null result so addAll below cannot fail.
            bizRoleAssignedAppSet = null == bizRoleAssignedAppSet ? new HashSet<>(0) : bizRoleAssignedAppSet;
            Set<String> resultSet = new HashSet<>(8);
            resultSet.addAll(bizRoleAssignedAppSet);
            return resultSet;
        }

        //获取当前用户直接分配的管理权限
        Callable<Set<String>> userDirectAssignPermCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                // Runs on a pool thread and goes through the userDirectApp_ cache entry.
                return getUserDirectAssignedAppSetWithOutOrg(req);//获取当前用户关联业务应用集合
            }
        };

        final RequestContext requestContext = RequestContext.get();
        // Submitted before the business-role lookup so both pool tasks run while this thread
        // works.
        Future<Set<String>>
                userDirectAssignPermFuture = PermThreadPools.submit(userDirectAssignPermCallable, PermTaskType.PERM_GETAPPSETWITHOUTORG, requestContext);

        //获取当前用户通用角色分配的管理权限
        Callable<Set<String>> commRolePermCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return getCommRoleAssignedAppSetWithOutOrg(req);
            }
        };
        Future<Set<String>>
                commRolePermFuture = PermThreadPools.submit(commRolePermCallable, PermTaskType.PERM_GETAPPSETWITHOUTORG, requestContext);


        //获取当前用户业务角色ids
        Set<Long> bizRoleIds = BizRoleFunPermService.getUserBizRoleIDs(userId);
        //获取当前用户业务角色分配的管理权限
        Set<String> bizRoleAssignedAppSet = getBizRoleAssignedAppSetWithOutOrg(new GetPermLevelHashReq(userId,appId,bizRoleIds,true));

        // Replaces a null result with an empty set so the union below works.
        bizRoleAssignedAppSet = null == bizRoleAssignedAppSet ? new HashSet<>(0) : bizRoleAssignedAppSet;

        // Fresh set, so none of the cached or queried sets are changed by addAll.
        Set<String> resultSet = new HashSet<>(8);
        try{
            //当前用户直接分配的管理权限
            Set<String> userDirectAssignedAppSet = null == userDirectAssignPermFuture.get() ?
                    new HashSet<>(0) : userDirectAssignPermFuture.get();

            //直接分配、业务角色、通用角色对应应用Set
            resultSet.addAll(userDirectAssignedAppSet);
            // Duplicate app ids from different sources collapse in the set. For example, {A,B}
            // direct, {B} business role and {C} common role give {A,B,C}.
            resultSet.addAll(bizRoleAssignedAppSet);
            // Same null guard for the common-role future, which is awaited last.
            Set<String> commRoleAssignedAppSet = null == commRolePermFuture.get() ? new HashSet<>(0) :
                    commRolePermFuture.get();
            resultSet.addAll(commRoleAssignedAppSet);
            return resultSet;
        }catch (Exception e){
            // A failure in either pool task makes the whole answer empty, even if the other
            // sources succeeded.
            log.warn("UserAppPermService_getAppSetWithOutOrg_error",e);
            return new HashSet<>(0);
        }

    }

    /**
     * 获取当前用户关联业务应用集合
     */
    private static Set<String> getUserDirectAssignedAppSetWithOutOrg(GetPermLevelHashReq req) {
        // A null request becomes an empty one, so userId and appId are null and the key below
        // reads "userDirectApp_null_null".
        req = null == req ? new GetPermLevelHashReq() : req;
        Long userId = req.getUserId();
        String appId = req.getAppId();
        String cacheType = CacheMrg.getType4UserApp();
        // One entry per user and app; a null or empty appId gives a separate all-apps entry, for
        // example "userDirectApp_1001_null".
        String cacheKey = "userDirectApp_"+userId+"_"+appId;
        String str = CacheMrg.getCache(cacheType, cacheKey);
        // The marker means a previous load found no apps, so an empty set is returned without a
        // query.
        if("DATA_LOADED".equals(str)){
            return new HashSet<String>(0);
        }
        // Cache miss: the database is queried, and either the marker (for an empty result) or the
        // JSON form of the set is stored.
        if(StringUtils.isEmpty(str)){
            Set<String> appISet = getUserDirectAssignedAppSetWithOutOrgPri(req);
            CacheMrg.putCache(cacheType, cacheKey, CollectionUtils.isEmpty(appISet) ? "DATA_LOADED" :
                    SerializationUtils.toJsonString(appISet));
            return appISet;
        }else {
            // Deserializes into a raw Set; the stored JSON holds only the app-id strings written
            // above.
            return SerializationUtils.fromJsonString(str, Set.class);
        }
    }

    /**
     * 获取当前用户关联业务应用集合
     */
    private static Set<String> getUserDirectAssignedAppSetWithOutOrgPri(GetPermLevelHashReq req) {
        // Holds bind values in the same order as the placeholders appended below.
        List<Object> paramList = new ArrayList<>(2);
        req = null == req ? new GetPermLevelHashReq() : req;
        Long userId = req.getUserId();
        String appId = req.getAppId();

        StringBuilder sqlSB = new StringBuilder();
        sqlSB.append("select fbizappid from t_perm_userpermdetail");
        // The always-true condition lets every optional filter start with " and ".
        sqlSB.append(" where 1=1 ");
        // A null userId adds no user filter, so rows of all users match.
        if(null != userId){
            sqlSB.append(" and fuserid = ? ");
            paramList.add(userId);
        }
        if(StringUtils.isNotEmpty(appId)){
            sqlSB.append(" and fbizappid = ? ");
            paramList.add(appId);
        }else{//没有指定应用，字符串不为NULL
            // Comparing with a single space keeps only rows whose app id sorts after it, which
            // excludes NULL and blank app ids.
            sqlSB.append(" and fbizappid > ' ' ");
        }
        //固定条件1：实体类型>空
        sqlSB.append(" and fentitytypeid > ' ' ");
        //固定条件2：权限项不为空，则查询直接授权记录
        sqlSB.append(" and fpermitemid > ' ' and fdimid > 0 ");

        // The handler keeps each non-empty app id once; an empty result set yields an empty, never
        // null, set.
        return DB.query(DBRoute.permission, sqlSB.toString(), paramList.toArray(new Object[paramList.size()]), new
                ResultSetHandler<Set<String>>() {
                    @Override
                    public Set<String> handle(ResultSet rs)
                            throws Exception {
                        Set<String> result = new HashSet<>(8);
                        while (rs.next()) {
                            String appId = rs.getString("fbizappid");
                            if(StringUtils.isNotEmpty(appId)){
                                result.add(appId);
                            }
                        }
                        return result;
                    }
                });
    }

    /**
     * 已废弃，始终返回空集合
     */
    @Deprecated
    public static Set<String> getAppPermWithOutOrg(GetPermLevelHashReq param) {
       // The request is ignored.
       return new HashSet<>(0);
    }

    /**
     * 合并两个map<appid,<entityNum,permItemSet>> 并集，结果写入returnPermMap
     */
    private static void mergePerm(Map<String, Map<String, Set<String>>> map, Map<String, Map<String, Set<String>>> returnPermMap) {

        // A null or empty source leaves returnPermMap unchanged.
        if (CollectionUtils.isEmpty(map)) {
            return;
        }
        for (Map.Entry<String, Map<String, Set<String>>> entry : map.entrySet()) {
            String appId = entry.getKey();
            Map<String, Set<String>> entNumPermItemMap = entry.getValue();
            // Looks up the target's entity map for this app to decide between adding the whole
            // entry and merging it entity by entity.
            Map<String, Set<String>> returnEntNumPermItemMap = returnPermMap.get(appId);
            if (returnEntNumPermItemMap == null) {
                // A missing app is added by reference, so the target and the source share that
                // inner map afterwards.
                returnPermMap.put(appId, entNumPermItemMap);
                continue;
            }
            // For each entity, Map.merge puts the source set if the key is absent, otherwise it
            // adds the source items into the target's set and keeps that set. Example: target ent1
            // [view] plus source ent1 [edit] becomes ent1 [view, edit].
            entNumPermItemMap.forEach((entityNum, permItemList) ->
                    returnEntNumPermItemMap
                            .merge(entityNum, permItemList, (returnPermItemList, permItemList2) -> {
                                returnPermItemList.addAll(permItemList2);
                                return returnPermItemList;
                            })
            );
        }
    }

    /**
     * 获取当前用户通用角色应用管理权限策略集合<appid,<entityNum,permItemSet>>
     */
    @Deprecated
    public static Map<String, Map<String, Set<String>>> getCommRoleAppPermWithOutOrg(long userId) {

        // Parameters for PermRoleHelper.getCommRoleInfoMap; queryType "getRoleIdSet" asks for the
        // role ids, which come back under "roleIdSet".
        Map<String, Object> commParam = new HashMap<>(8);
        commParam.put("queryType", "getRoleIdSet");
        commParam.put("userId", userId);
        commParam.put("enable", "1");
        commParam.put("selectTPermRole", "1");
        commParam.put("selectTSecUserGroupStaff", "1");


        //用户启用状态的通用角色且用户岗位所属通用角色（岗位启用）
        Map<String, Object> curOrgDimCommMap = PermRoleHelper.getCommRoleInfoMap(commParam);

        // No role info at all means no common-role permissions.
        if(CollectionUtils.isEmpty(curOrgDimCommMap)){
            return new HashMap<>(1);
        }
        // Unchecked cast; the helper's map is expected to hold a Set of role-id strings under this
        // key.
        Set<String> commRoleIds = (Set<String>) curOrgDimCommMap.get("roleIdSet");
        if(CollectionUtils.isEmpty(commRoleIds)){
            return new HashMap<>(1);
        }
        if ( commRoleIds != null && !commRoleIds.isEmpty()) {

            List<String> commRoleIdList = new ArrayList<>();
            commRoleIdList.addAll(commRoleIds);

            // DISTINCT removes duplicate app, entity and item rows that several roles grant alike.
            StringBuilder sqlSB = new StringBuilder("SELECT DISTINCT RPD.FBIZAPPID,RPD.FENTITYTYPEID,RPD.FPERMITEMID ");
            sqlSB.append(" FROM T_PERM_ROLEPERMDETIAL RPD ");
            sqlSB.append(" WHERE RPD.FROLEID IN (");
            for (int i = 0; i < commRoleIdList.size(); i++) {
                // Role ids are written as quoted literals separated by commas; deleteCharAt then
                // removes the trailing comma. For example, roles r1 and r2 produce "IN ('r1','r2'
                // )".
                sqlSB.append('\'').append(commRoleIdList.get(i)).append("',");
            }
            sqlSB.deleteCharAt(sqlSB.length() - 1);
            sqlSB.append(" )");
            return DB.query(DBRoute.permission, sqlSB.toString(), new
                    ResultSetHandler<Map<String, Map<String, Set<String>>>>() {
                        @Override
                        public Map<String, Map<String, Set<String>>> handle(ResultSet rs)
                                throws Exception {

                            Map<String, Map<String, Set<String>>> map = new HashMap<>(32);
                            while (rs.next()) {

                                String appId = rs.getString("FBIZAPPID");
                                String entNum = rs.getString("FENTITYTYPEID");
                                String permItemID = rs.getString("FPERMITEMID");

                                // Rows missing any of the three values are skipped, and the nested
                                // computeIfAbsent calls create the app and entity levels on first
                                // use.
                                if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entNum) && StringUtils.isNotEmpty(permItemID)) {
                                    map.computeIfAbsent(appId, k -> new HashMap<>(32))
                                            .computeIfAbsent(entNum, k -> new HashSet<>(16))
                                            .add(permItemID);
                                }
                            }
                            return map;
                        }
                    });
        }
        return new HashMap<>();
    }

    /**
     * 获取当前用户通用角色应用管理权限集合
     */
    private static Set<String> getCommRoleAssignedAppSetWithOutOrg(GetPermLevelHashReq req) {
        // Same null handling as the direct lookup, which gives the key "userComRoleApp_null_null".
        req = null == req ? new GetPermLevelHashReq() : req;
        Long userId = req.getUserId();
        String appId = req.getAppId();
        String cacheType = CacheMrg.getType4UserApp();
        // Separate key prefix, so common-role apps are cached apart from direct and business-role
        // apps of the same user and app.
        String cacheKey = "userComRoleApp_"+userId+"_"+appId;
        String str = CacheMrg.getCache(cacheType, cacheKey);
        // Empty earlier result; no query is needed.
        if("DATA_LOADED".equals(str)){
            return new HashSet<String>(0);
        }
        // Cache miss: the result is loaded and stored as the marker or as JSON.
        if(StringUtils.isEmpty(str)){
            Set<String> appISet = getCommRoleAssignedAppSetWithOutOrgPri(req);
            CacheMrg.putCache(cacheType, cacheKey, CollectionUtils.isEmpty(appISet) ? "DATA_LOADED" :
                    SerializationUtils.toJsonString(appISet));
            return appISet;
        }else {
            // Deserialized from the JSON written on the earlier load.
            return SerializationUtils.fromJsonString(str, Set.class);
        }
    }

    /**
     * 获取当前用户通用角色应用管理权限集合
     */
    private static Set<String> getCommRoleAssignedAppSetWithOutOrgPri(GetPermLevelHashReq req) {
        req = null == req ? new GetPermLevelHashReq() : req;
        Map<String, Object> commParam = new HashMap<>(8);
        // Same role query as getCommRoleAppPermWithOutOrg, but only app ids are read from the
        // permission details.
        commParam.put("queryType", "getRoleIdSet");
        commParam.put("userId", req.getUserId());
        commParam.put("enable", "1");
        commParam.put("selectTPermRole", "1");
        commParam.put("selectTSecUserGroupStaff", "1");
        //用户启用状态的通用角色且用户岗位所属通用角色（岗位启用）
        Map<String, Object> curOrgDimCommMap = PermRoleHelper.getCommRoleInfoMap(commParam);
        // Missing role info or an empty role set ends the lookup with an empty set before any SQL
        // is built.
        if(CollectionUtils.isEmpty(curOrgDimCommMap)){
            return new HashSet<>(0);
        }
        Set<String> commRoleIdSet = (Set<String>) curOrgDimCommMap.get("roleIdSet");
        if ( null == commRoleIdSet || commRoleIdSet.isEmpty()) {
            return new  HashSet<>(0);
        }
        StringBuilder sqlSB = new StringBuilder();
        sqlSB.append("select fbizappid from t_perm_rolepermdetial");
        sqlSB.append(" where froleid in (");
        // Role ids are inlined as quoted literals; the last comma is removed just below.
        for(String commRoleId : commRoleIdSet){
            sqlSB.append('\'').append(commRoleId).append("',");
        }
        sqlSB.deleteCharAt(sqlSB.length() - 1);
        sqlSB.append(" )");

        List<Object> paramList = new ArrayList<>(1);
        String appId = req.getAppId();
        if(StringUtils.isNotEmpty(appId)){
            // Appended after the closing parenthesis, so the app filter is ANDed with the role IN
            // list.
            sqlSB.append(" and fbizappid = ? ");
            paramList.add(appId);
        }

        // Only the optional app id is bound; the role ids are already in the SQL text.
        return DB.query(DBRoute.permission, sqlSB.toString(), paramList.toArray(new Object[paramList.size()]), new
                ResultSetHandler<Set<String>>() {
                    @Override
                    public Set<String> handle(ResultSet rs)
                            throws Exception {
                        Set<String> result = new HashSet<>(8);
                        while (rs.next()) {
                            String appId = rs.getString("fbizappid");
                            if(StringUtils.isNotEmpty(appId)){
                                result.add(appId);
                            }
                        }
                        return result;
                    }
                });
    }

    /**
     * 根据业务角色id列表获取业务角色应用管理权限集合<appid,<entityNum,permItemSet>>
     */
    @Deprecated
    public static Map<String, Map<String, Set<String>>> getBizRolePermWithOutOrg(long userId, final Set<Long> bizRoleIds) {
        // Delegates with no app filter, wrapping the role ids in a request.
        return getBizRolePermWithOutOrg(new GetPermLevelHashReq(userId, null, bizRoleIds, true));

    }


    /**
     * 根据业务角色id列表获取业务角色应用管理权限集合<appid,<entityNum,permItemSet>>
     */
    @Deprecated
    public static Map<String, Map<String, Set<String>>> getBizRolePermWithOutOrg(GetPermLevelHashReq req) {
        // req is read without a null check, so callers must pass a non-null request.
        final Set<Long> bizRoleIds = req.getBusiRoleIdSet();

        if(bizRoleIds != null && !bizRoleIds.isEmpty()){

            // The role's direct grants are loaded on a pool thread while its linked common-role
            // grants load here.
            Callable<Map<String, Map<String, Set<String>>>> bizRoleDirectAssignPermCallable = new Callable<Map<String, Map<String, Set<String>>>>() {
                @Override
                public Map<String, Map<String, Set<String>>> call() throws Exception {
                    return getBizRoleDirectAssignPermPermWithOutOrg(bizRoleIds);//获取业务角色直接分配的管理权限
                }
            };
            Future<Map<String, Map<String, Set<String>>>>
                    bizRoleDirectAssignPermFuture = PermThreadPools.submit(bizRoleDirectAssignPermCallable, PermTaskType.PERM_GETBIZROLEDIRECTASSIGNPERMPERMWITHOUTORG, RequestContext.get());


            // Runs on the calling thread and becomes the base result.
            Map<String, Map<String, Set<String>>> bizCommRolePermMap = getBizRoleCommRolePermWithOutOrg(bizRoleIds); //获取业务角色关联通用角色分配的管理权限
            Map<String, Map<String, Set<String>>> returnPermMap = bizCommRolePermMap;
            try{
                //业务角色直接分配的管理权限
                Map<String, Map<String, Set<String>>> bizRoleDirectAssignPerm = bizRoleDirectAssignPermFuture.get();
                // The direct grants are merged into a non-empty common-role map; otherwise the
                // direct map is used as the result.
                if (returnPermMap != null && !returnPermMap.isEmpty() ) {
                    //将业务角色直接分配的权限合并到通用角色权限后面
                    mergePerm(bizRoleDirectAssignPerm, returnPermMap);
                } else {
                    returnPermMap = bizRoleDirectAssignPerm;
                }
            }catch (Exception e){
                // On failure the direct part is dropped and the common-role map is returned as
                // loaded.
                log.warn(e);
            }

            return returnPermMap;
        }
        else{
            // No business roles means no permissions; an empty map is returned without queries.
            return new HashMap<>();
        }
    }

    /**
     * 根据业务角色id列表获取业务角色关联应用
     */
    private static Set<String> getBizRoleAssignedAppSetWithOutOrg(GetPermLevelHashReq req) {
        // Same caching pattern as the other app-set lookups, under the userBusiRoleApp_ prefix.
        req = null == req ? new GetPermLevelHashReq() : req;
        Long userId = req.getUserId();
        String appId = req.getAppId();
        String cacheType = CacheMrg.getType4UserApp();
        String cacheKey = "userBusiRoleApp_"+userId+"_"+appId;
        String str = CacheMrg.getCache(cacheType, cacheKey);
        // Empty result from an earlier load.
        if("DATA_LOADED".equals(str)){
            return new HashSet<String>(0);
        }
        // Cache miss: both business-role sources are queried, and the marker or the JSON is
        // stored.
        if(StringUtils.isEmpty(str)){
            Set<String> appISet = getBizRoleAssignedAppSetWithOutOrgPri(req);
            if(null == appISet){
                return new HashSet<>(0);
            }
            CacheMrg.putCache(cacheType, cacheKey, CollectionUtils.isEmpty(appISet) ? "DATA_LOADED" :
                    SerializationUtils.toJsonString(appISet));
            return appISet;
        }else {
            // Returns the deserialized cached set.
            return SerializationUtils.fromJsonString(str, Set.class);
        }
    }

    /**
     * 根据业务角色id列表获取业务角色关联应用
     */
    private static Set<String> getBizRoleAssignedAppSetWithOutOrgPri(GetPermLevelHashReq req) {
        // Called only after the null request has been replaced, so req is non-null here.
        final Set<Long> bizRoleIds = req.getBusiRoleIdSet();

        if(null != bizRoleIds && !bizRoleIds.isEmpty()){

            // The role's directly granted apps are read on a pool thread.
            Callable<Set<String>> bizRoleDirectAssignedAppSetCallable = new Callable<Set<String>>() {
                @Override
                public Set<String> call() throws Exception {
                    return getBizRoleDirectAssignedAppSetWithOutOrg(req);
                }
            };
            Future<Set<String>>
                    bizRoleDirectAssignedAppSetFuture = PermThreadPools.submit(bizRoleDirectAssignedAppSetCallable, PermTaskType.PERM_GETBIZROLEDIRECTASSIGNEDAPPSETWITHOUTORG, RequestContext.get());

            // The common-role apps, read on this thread, form the set that receives the direct
            // apps.
            Set<String> returnAppSet = null == getBizRoleCommRoleAssignedAppSetWithOutOrg(req)? new HashSet<>(0) : getBizRoleCommRoleAssignedAppSetWithOutOrg(req);
            try{
                //业务角色直接关联的应用
                Set<String> bizRoleDirectAssignPerm = null == bizRoleDirectAssignedAppSetFuture.get() ? new HashSet<>(0) : bizRoleDirectAssignedAppSetFuture.get();
                returnAppSet.addAll(bizRoleDirectAssignPerm);
            }catch (Exception e){
                // On failure null is returned so the incomplete set is not cached.
                log.warn(e);
                return null;
            }

            return returnAppSet;
        }
        else{
            // No business roles means no apps.
            return new HashSet<>(0);
        }
    }

    /**
     * 根据业务角色id列表获取业务角色直接分配的管理权限和实体类与对应权限项
     */
    @Deprecated
    private static Map<String, Map<String, Set<String>>> getBizRoleDirectAssignPermPermWithOutOrg(Set<Long> bizRoleIds) {
        // Null or empty role ids skip the query and return an empty map.
        if(bizRoleIds != null && !bizRoleIds.isEmpty()){

            List<Long> bizRoleIdList = new ArrayList<>();
            bizRoleIdList.addAll(bizRoleIds);

            StringBuilder sqlSB = new StringBuilder("SELECT PBP.FBIZAPPID, PBP.FENTITYTYPEID, PBP.FPERMITEMID FROM T_PERM_BIZROLEPERM PBP ");
            sqlSB.append(" WHERE  PBP.FID IN (");
            for (int i = 0; i < bizRoleIdList.size(); i++) {
                // Numeric role ids are still written as quoted literals; the trailing comma is
                // removed below.
                sqlSB.append('\'').append(bizRoleIdList.get(i)).append("',");
            }
            sqlSB.deleteCharAt(sqlSB.length() - 1);
            sqlSB.append(" )");

            return DB.query(DBRoute.permission, sqlSB.toString(), new
                    ResultSetHandler<Map<String, Map<String, Set<String>>>>() {
                        @Override
                        public Map<String, Map<String, Set<String>>> handle(ResultSet rs)
                                throws Exception {

                            Map<String, Map<String, Set<String>>> disPermMap = new HashMap<>(32);
                            while(rs.next()){
                                String appId = rs.getString("FBIZAPPID");
                                String entNum = rs.getString("FENTITYTYPEID");
                                String permItemID = rs.getString("FPERMITEMID");
                                // Incomplete rows are skipped, and each app and entity level is
                                // created on first use.
                                if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entNum) && StringUtils.isNotEmpty(permItemID)) {
                                    disPermMap.computeIfAbsent(appId, k->new HashMap<>(64))
                                            .computeIfAbsent(entNum, k->new HashSet<>(10))
                                            .add(permItemID);
                                }
                            }
                            return disPermMap;
                        }
                    });
        }
        // Reached only when there are no role ids.
        return new HashMap<>(8);
    }

    /**
     * 根据业务角色id列表获取业务角色直接关联的应用
     */
    private static Set<String> getBizRoleDirectAssignedAppSetWithOutOrg(GetPermLevelHashReq req) {
        req = null == req ? new GetPermLevelHashReq() : req;
        Set<Long> busiRoleIdSet = req.getBusiRoleIdSet();
        // No business roles means no query.
        if(null == busiRoleIdSet || busiRoleIdSet.isEmpty()){
            return new HashSet<>(0);
        }
        StringBuilder sqlSB = new StringBuilder("select fbizappid from t_perm_bizroleperm ");
        sqlSB.append(" where fid in (");
        // Each business-role id becomes a quoted literal in the fid IN list.
        for(Long busiRoleId : busiRoleIdSet){
            sqlSB.append('\'').append(busiRoleId).append("',");
        }
        sqlSB.deleteCharAt(sqlSB.length() - 1);
        sqlSB.append(" )");
        List<Object> paramList = new ArrayList<>(1);
        String appId = req.getAppId();
        if(StringUtils.isNotEmpty(appId)){
            // The app filter is ANDed after the IN list and bound as the only parameter.
            sqlSB.append(" and fbizappid = ? ");
            paramList.add(appId);
        }

        // Distinct non-empty app ids from the role's own grants.
        return DB.query(DBRoute.permission, sqlSB.toString(), paramList.toArray(new Object[paramList.size()]), new
                ResultSetHandler<Set<String>>() {
                    @Override
                    public Set<String> handle(ResultSet rs)
                            throws Exception {
                        Set<String> result = new HashSet<>(8);
                        while (rs.next()) {
                            String appId = rs.getString("fbizappid");
                            if(StringUtils.isNotEmpty(appId)){
                                result.add(appId);
                            }
                        }
                        return result;
                    }
                });
    }

    /**
     * 根据业务角色id列表获取业务角色通用角色的管理权限和实体类与对应权限项
     */
    @Deprecated
    private static Map<String, Map<String, Set<String>>> getBizRoleCommRolePermWithOutOrg(Set<Long> bizRoleIds) {
        // Two steps: first find the enabled common roles linked to these business roles, then read
        // those roles' permission details.
        if(bizRoleIds != null && !bizRoleIds.isEmpty()){

            List<Long> bizRoleIdList = new ArrayList<>();
            bizRoleIdList.addAll(bizRoleIds);

            // The join with T_PERM_ROLE keeps only common roles whose FENABLE is '1'; disabled
            // linked roles give nothing.
            StringBuilder sqlSB = new StringBuilder("SELECT DISTINCT PBC.FROLEID ROLEID FROM T_PERM_ROLE PR INNER JOIN T_PERM_BIZROLECOMROLE PBC ON PR.FID=PBC.FROLEID");
            //角色是启用的
            sqlSB.append(" WHERE PR.FENABLE='1' ");
            sqlSB.append(" AND  PBC.FID IN (");
            for (int i = 0; i < bizRoleIdList.size(); i++) {
                sqlSB.append('\'').append(bizRoleIdList.get(i)).append("',");
            }
            sqlSB.deleteCharAt(sqlSB.length() - 1);
            sqlSB.append(" )");

            List<String> commonRoleIds = DB.query(DBRoute.permission, sqlSB.toString(), new
                    ResultSetHandler<List<String>>() {
                        @Override
                        public List<String> handle(ResultSet rs)
                                throws Exception {

                            List<String> commonRoleId = new ArrayList<>(50);
                            while (rs.next()) {
                                String roleId = rs.getString("ROLEID");
                                // Null role ids are skipped so they do not become literals in the
                                // second query.
                                if(roleId !=null ){
                                    commonRoleId.add(roleId);
                                }
                            }
                            return commonRoleId;
                        }
                    });

            // With no enabled linked roles, the method falls through to the empty map at the end.
            if(commonRoleIds != null && !commonRoleIds.isEmpty()){

                // Same detail query and row grouping as getCommRoleAppPermWithOutOrg, this time
                // over the linked role ids.
                sqlSB = new StringBuilder("SELECT DISTINCT RPD.FBIZAPPID,RPD.FENTITYTYPEID,RPD.FPERMITEMID ");
                sqlSB.append(" FROM T_PERM_ROLEPERMDETIAL RPD ");
                sqlSB.append(" WHERE  RPD.FROLEID IN (");


                for (int i = 0; i < commonRoleIds.size(); i++) {
                    sqlSB.append('\'').append(commonRoleIds.get(i)).append("',");
                }
                sqlSB.deleteCharAt(sqlSB.length() - 1);
                sqlSB.append(" )");

                return DB.query(DBRoute.permission, sqlSB.toString(), new
                        ResultSetHandler<Map<String, Map<String, Set<String>>>>() {
                            @Override
                            public Map<String, Map<String, Set<String>>> handle(ResultSet rs)
                                    throws Exception {

                                Map<String, Map<String, Set<String>>> map = new HashMap<>(32);
                                while(rs.next()){

                                    String appId = rs.getString("FBIZAPPID");
                                    String entNum = rs.getString("FENTITYTYPEID");
                                    String permItemID = rs.getString("FPERMITEMID");

                                    // Rows with any empty column are left out of the map.
                                    if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entNum) && StringUtils.isNotEmpty(permItemID)) {
                                        map.computeIfAbsent(appId, k->new HashMap<>(64))
                                                .computeIfAbsent(entNum, k->new HashSet<>(10))
                                                .add(permItemID);

                                    }
                                }
                                return map;
                            }
                        });
            }
        }
        // Empty result for no business roles or no enabled linked roles.
        return new HashMap<>(8);
    }

    /**
     * 根据业务角色id列表获取业务角色通用角色关联的应用
     */
    private static Set<String> getBizRoleCommRoleAssignedAppSetWithOutOrg(GetPermLevelHashReq req) {
        req = null == req ? new GetPermLevelHashReq() : req;
        Set<Long> busiRoleIdSet = req.getBusiRoleIdSet();
        // No business roles means no query.
        if(null == busiRoleIdSet || busiRoleIdSet.isEmpty()){
            return new HashSet<>(0);
        }
        // Same enabled-role filter as getBizRoleCommRolePermWithOutOrg; duplicates collapse
        // because the ids are gathered into a set.
        StringBuilder sqlSB = new StringBuilder("select pbc.froleid roleid from t_perm_role pr inner join t_perm_bizrolecomrole pbc on pr.fid=pbc.froleid");
        sqlSB.append(" where pr.fenable='1' ");//角色是启用的
        sqlSB.append(" and  pbc.fid in (");
        for(Long busiRoleId : busiRoleIdSet){
            sqlSB.append('\'').append(busiRoleId).append("',");
        }
        sqlSB.deleteCharAt(sqlSB.length() - 1);
        sqlSB.append(" )");
        Set<String> commonRoleIdSet = DB.query(DBRoute.permission, sqlSB.toString(), new
                ResultSetHandler<Set<String>>() {
                    @Override
                    public Set<String> handle(ResultSet rs)
                            throws Exception {

                        Set<String> commonRoleId = new HashSet<>(8);
                        while (rs.next()) {
                            String roleId = rs.getString("roleid");
                            if(roleId !=null ){
                                commonRoleId.add(roleId);
                            }
                        }
                        return commonRoleId;
                    }
                });
        // No enabled linked roles means no apps, and the second query is skipped.
        if(null == commonRoleIdSet || commonRoleIdSet.isEmpty()){
            return new HashSet<>(0);
        }
        // The linked common roles' permission details, read for their app ids only.
        sqlSB = new StringBuilder("select fbizappid from t_perm_rolepermdetial");
        sqlSB.append(" where froleid in (");
        for(String commonRoleId : commonRoleIdSet){
            sqlSB.append('\'').append(commonRoleId).append("',");
        }
        sqlSB.deleteCharAt(sqlSB.length() - 1);
        sqlSB.append(" )");
        List<Object> paramList = new ArrayList<>(1);
        String appId = req.getAppId();
        if(StringUtils.isNotEmpty(appId)){
            // Restricts the detail rows to the requested app when one is given.
            sqlSB.append(" and fbizappid = ? ");
            paramList.add(appId);
        }

        // The app id is the only bound value; the role ids are literals.
        return DB.query(DBRoute.permission, sqlSB.toString(), paramList.toArray(new Object[paramList.size()]), new
                ResultSetHandler<Set<String>>() {
                    @Override
                    public Set<String> handle(ResultSet rs)
                            throws Exception {
                        Set<String> result = new HashSet<>(8);
                        while (rs.next()) {
                            String appId = rs.getString("fbizappid");
                            if(StringUtils.isNotEmpty(appId)){
                                result.add(appId);
                            }
                        }
                        return result;
                    }
                });
    }

    /**
     * 获取当前用户直接管理权限分配策略集合<appid,<entityNum,permItemSet>>
     */
    @Deprecated
    public static Map<String, Map<String, Set<String>>> getUserDirectAssignPermWithOutOrg(long userId) {
       // Kept as a plain delegate to DirectAuthorizeHelper.
       return DirectAuthorizeHelper.getUserDirectAssignPermWithOutOrg(userId);
    }

    /**
     * 获取当前用户应用拒绝权限策略集合
     */
    @Deprecated
    public static Map<String, Map<String, Set<String>>> getUserDisPermWithOutOrg(long userId) {

        // Reads the user's deny entries with the user id bound as a parameter and groups them the
        // same way as the grant maps.
        StringBuilder sqlSB = new StringBuilder();
        sqlSB.append("SELECT DISTINCT DFP.FBIZAPPID DFP_APPID, DFP.FENTITYTYPEID DFP_ENTNUM, DFP.FPERMITEMID DFP_PERMITEMID")
                .append(" FROM T_PERM_DISFUNPERM DFP").append(" WHERE DFP.FUSERID = ? ");

        // The only bind value, matching the single placeholder.
        Object[] params = {userId};
        return DB.query(DBRoute.permission, sqlSB.toString(), params, new
                ResultSetHandler<Map<String, Map<String, Set<String>>>>() {
                    @Override
                    public Map<String, Map<String, Set<String>>> handle(ResultSet rs)
                            throws Exception {

                        Map<String, Map<String, Set<String>>> map = new HashMap<>(32);
                        while (rs.next()) {

                            String appId = rs.getString("DFP_APPID");
                            String entNum = rs.getString("DFP_ENTNUM");
                            String permItemID = rs.getString("DFP_PERMITEMID");

                            // Deny rows with any empty column are ignored.
                            if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entNum) && StringUtils.isNotEmpty(permItemID)) {
                                map.computeIfAbsent(appId, k -> new HashMap<>(64))
                                        .computeIfAbsent(entNum, k -> new HashSet<>(10))
                                        .add(permItemID);

                            }
                        }
                        return map;
                    }

                });
    }

    /**
     * Returns the cache lifetime in seconds for the user's app permissions: the time until the
     * nearest future start or end of one of the user's business-role or common-role assignments,
     * capped at CacheMrg.getExpireTime(). It returns 0 when time validation is off.
     */
    public static int getAppCacheExp(long userId){

        if(!PermCommonUtil.isEnableValidateTime()){
            return 0;
        }
        //获取业务角色关联管理权限，且和当前时间比较的最小的开始时间
        StringBuilder sqlSB = new StringBuilder();
        // MIN over future start times only; the aggregate yields one row, whose value is NULL when
        // nothing starts later.
        sqlSB.append("SELECT MIN(PUB.FSTARTTIME) MIN_STARTTIME");
        sqlSB.append(" FROM T_PERM_USERBIZROLE PUB");
        sqlSB.append(" WHERE PUB.FUSERID=?");
        // Only periods that have not started yet count, because a start time is the next point at
        // which permissions change.
        sqlSB.append(" AND NOW() < PUB.FSTARTTIME");
        Object[] params = {userId};

        Date bizMinStartDate = null;
        Date bizMinEndDate = null;
        Date commRoleMinStartDate = null;
        Date commRoleMinEndDate = null;
        try{
            bizMinStartDate = DB.query(DBRoute.permission, sqlSB.toString(), params, new ResultSetHandler<Date>() {
                @Override
                public Date handle(ResultSet rs) throws Exception {
                    Date minStartTime = null;
                    while(rs.next()){
                        // The value is parsed from its first 19 characters as "yyyy-MM-dd
                        // HH:mm:ss", which drops any fraction; a NULL minimum leaves the date
                        // null.
                        String MIN_STARTTIME = rs.getString("MIN_STARTTIME");
                        minStartTime = StringUtils.isEmpty(MIN_STARTTIME) ? null
                                : DateUtil.toDate(MIN_STARTTIME.substring(0,19), "yyyy-MM-dd HH:mm:ss");
                    }
                    return minStartTime;
                }
            });
            // A new builder is needed because the same params array is reused for the end-time
            // query.
            sqlSB = new StringBuilder();
            //获取业务角色关联管理权限，且和当前时间比较的最小的结束时间
            sqlSB.append("SELECT MIN(PUB.FENDTIME) MIN_ENDTIME");
            sqlSB.append(" FROM T_PERM_USERBIZROLE PUB");
            sqlSB.append(" WHERE PUB.FUSERID=?");
            // Only ends still in the future count; once an end has passed it no longer changes the
            // cached result.
            sqlSB.append(" AND NOW() < PUB.FENDTIME");
            bizMinEndDate = DB.query(DBRoute.permission, sqlSB.toString(), params, new ResultSetHandler<Date>() {
                @Override
                public Date handle(ResultSet rs) throws Exception {
                    Date minEndDate = null;
                    while(rs.next()){
                        String MIN_ENDTIME = rs.getString("MIN_ENDTIME");
                        minEndDate = StringUtils.isEmpty(MIN_ENDTIME) ? null
                                : DateUtil.toDate(MIN_ENDTIME.substring(0,19), "yyyy-MM-dd HH:mm:ss");
                    }
                    return minEndDate;
                }
            });


            //获取通用角色关联管理权限，和当前时间比较的最小的开始时间、结束时间
            commRoleMinStartDate = UserHelper.getCommRoleMinStartTimeByUserId(userId,null,null,null);

            commRoleMinEndDate =  UserHelper.getCommRoleMinEndTimeByUserId(userId,null,null,null);

        }catch (Exception e){
            // Dates loaded before a failure are kept, and the rest stay null, so the minimum below
            // uses whatever was found.
            log.warn(e);
        }

        // Arrays.asList accepts nulls; the filter drops them before taking the minimum.
        List<Date> dateList = Arrays.asList(bizMinStartDate,bizMinEndDate,commRoleMinStartDate,commRoleMinEndDate);
        Optional<Date> minDate = dateList.stream().filter(x -> x!=null).min((o1, o2) -> o1.compareTo(o2));

        // The default lifetime, used when no upcoming date exists or the nearest one is beyond it.
        Integer expTime = CacheMrg.getExpireTime();
        if(minDate.isPresent()){
            //距离最近时间点的毫秒数
            Long expLongTime = minDate.get().getTime() - Instant.now().toEpochMilli();
            // Integer division truncates, so 999 ms becomes 0 seconds and falls into the branch
            // that sets 1.
            expLongTime = expLongTime / 1000;
            //设置缓存过期时间
            Integer expIntTime = (int) Math.min(expLongTime, (long) Integer.MAX_VALUE);
            // A lifetime of 1 second forces an early reload. Example: with the nearest date 90 s
            // away and a 3600 s default, the result is 90; at 2 hours away the default 3600 is
            // kept.
            if(expIntTime <= 0){
                expTime = 1;
            }else if(expIntTime > 0 && expIntTime < CacheMrg.getExpireTime()){
                expTime = expIntTime;
            }
        }
        return expTime;
    }

}
