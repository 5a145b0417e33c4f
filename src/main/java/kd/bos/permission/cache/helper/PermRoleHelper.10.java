/*
 * Reads field-permission data for roles, users and user groups from the basedata database and
 * shapes it into maps and response objects for the permission cache layer. getEntAppIdFpsIdSetMap
 * and getFpsComRoleMap each run one SQL query and group its rows, by entity@app key or by scheme
 * id. getUserDimFieldPermResp is the entry for user-dimension field permissions. A request naming
 * exactly one user, one app and one entity passes through ThreadCache and then the CacheMrg cache,
 * while any other request, and every cache miss, reaches getUserDimFieldPermRespPri. That method
 * submits twelve queries to PermThreadPools, one per role source and permission kind, and unions
 * their UserDimFieldPerm sets. Localized names follow the language of the current RequestContext.
 */
package kd.bos.permission.cache.helper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.ComRoleFieldPermScheme;
import kd.bos.permission.model.perm.UserDimFieldPerm;
import kd.bos.permission.model.perm.req.field.ComRoleFieldPermSchemeReq;
import kd.bos.permission.model.perm.req.field.GetUserDimFieldPermReq;
import kd.bos.permission.model.perm.resp.field.GetUserDimFieldPermResp;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class PermRoleHelper {

    /**
     * Shared logger: debug for cache lookups, warn for failed parts and failed calls, info for
     * slow queries.
     */
    private static final Log logger = LogFactory.getLog(PermRoleHelper.class);

    /**
     * Builds and runs the scheme query for getEntAppIdFpsIdSetMap and returns null when the
     * request has no role ids, so the caller must handle a null DataSet. Each other set that is
     * null or empty adds no condition. For example, a request with only roleIdSet returns every
     * scheme of those roles in all apps and entities.
     */
    private static DataSet getFieldPermSchemeDataSet(ComRoleFieldPermSchemeReq req) {
        Set<String> roleIdSet = req.getRoleIdSet();
        // Without roles there is no where clause to attach the other filters to, so the method
        // stops here instead of running an unfiltered query.
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return null;
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append("select a.froleid, a.fappid, a.fentnum, ");
        sb.append(" b.fid, b.fnumber, b.fname bName, b.ffieldfrom, b.fsensitive, b.fcontrolfieldtype, b.fcontrolmode, b.fenable, b.fdesc, ");
        sb.append(" b.fcreatorid, b.fcreatetime, b.fmodifierid, b.fmodifytime, ");
        sb.append(" c.fname cName ");
        sb.append(" from t_perm_rolefieldscheme a ");
        sb.append(" inner join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid  ");
        sb.append(" inner join t_perm_fieldscheme_l c on c.fid = b.fid ");
        // The inner join on the localized table for the current language drops any scheme that has
        // no name row in that language.
        sb.append(" and c.flocaleid = ? ", new Object[]{RequestContext.get().getLang().name()});
        // This appendIn opens the where clause, so it must stay ahead of the optional " and"
        // filters below.
        sb.appendIn(" where a.froleid ", roleIdSet.toArray());
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            sb.appendIn(" and a.fappid ", appIdSet.toArray());
        }
        Set<String> entNumSet = req.getEntNumSet();
        if (null != entNumSet && !entNumSet.isEmpty()) {
            sb.appendIn(" and a.fentnum ", entNumSet.toArray());
        }
        Set<String> fieldFromSet = req.getFieldFromSet();
        if (null != fieldFromSet && !fieldFromSet.isEmpty()) {
            sb.appendIn(" and b.ffieldfrom ", fieldFromSet.toArray());
        }
        Set<String> enableSet = req.getEnableSet();
        if (null != enableSet && !enableSet.isEmpty()) {
            sb.appendIn(" and b.fenable ", enableSet.toArray());
        }
        Set<String> sensitiveSet = req.getSensitiveSet();
        if (null != sensitiveSet && !sensitiveSet.isEmpty()) {
            sb.appendIn(" and b.fsensitive ", sensitiveSet.toArray());
        }
        // Rows come out by scheme number, descending, and the LinkedHashSet in
        // getEntAppIdFpsIdSetMap keeps that order within each key.
        sb.append(" ORDER BY b.fnumber desc ");
        return DB.queryDataSet("PermRoleHelper.getFieldPermSchemeDataSet", DBRoute.basedata, sb);
    }

    /**
     * 按 实体编码@应用id 分组获取字段权限方案id集
     *
     * @param req 必须含 roleIdSet，其余条件可选
     */
    public static Map<String, Set<String>> getEntAppIdFpsIdSetMap(ComRoleFieldPermSchemeReq req) {
        // try-with-resources closes the DataSet once the rows are read. Java allows a null
        // resource and skips closing it, so the null check can sit inside the block.
        try (
                DataSet ds = getFieldPermSchemeDataSet(req);
        ) {
            // No role ids in the request means an empty map, not null.
            if (null == ds) {
                return new HashMap<>(1);
            }
            //k:fentnum@fappid
            Map<String, Set<String>> map = new HashMap<>(8);
            while (ds.hasNext()) {
                Row row = ds.next();
                String fentnum = row.getString("fentnum");
                String fappid = row.getString("fappid");
                Long fpsId = row.getLong("fid");
                // Entity "E1", app "A1" and scheme id 42 give the key "E1@A1" holding "42". A
                // second row with the same entity and app adds to the same set, and a repeated id
                // is kept once. A null app id turns into the text "null" in the key.
                map.computeIfAbsent(fentnum + "@" + fappid, k -> new LinkedHashSet<>(8))
                        .add(String.valueOf(fpsId));
            }
            return map;
        }
    }

    /**
     * Maps each given field-permission scheme id to the roles that hold it, with the role id, role
     * number, localized role name and scheme number. Null or empty input returns an empty map
     * without querying.
     */
    public static Map<Long, Set<ComRoleFieldPermScheme>> getFpsComRoleMap(Set<Long> fpdIdSet) {
        if (null == fpdIdSet || fpdIdSet.isEmpty()) {
            return new HashMap<>(1);
        }
        Map<Long, Set<ComRoleFieldPermScheme>> map = new HashMap<>(8);
        SqlBuilder sb = new SqlBuilder();
        sb.append("select a.froleid, a.ffieldpermschemeid, b.fnumber fpsNumber, c.fnumber roleNum, c.fname cName, cL.fname cLName ");
        sb.append(" from t_perm_rolefieldscheme a ");
        sb.append(" inner join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid ");
        sb.append(" inner join t_perm_role c on c.fid = a.froleid ");
        sb.append(" inner join t_perm_role_l cL on cL.fid = c.fid ");
        // Inner join on the role's localized row for the current language, so a role without such
        // a row is left out.
        sb.append(" and cL.flocaleid = ? ", new Object[]{RequestContext.get().getLang().name()});
        sb.appendIn(" where a.ffieldpermschemeid ", fpdIdSet.toArray());
        try (
                DataSet dataSet = DB.queryDataSet("PermRoleHelper.getFpsComRoleIdSetMap", DBRoute.basedata, sb)
        ) {
            // A new object is created for every row. The variable is only declared outside the
            // loop.
            ComRoleFieldPermScheme one = null;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                one = new ComRoleFieldPermScheme();
                one.setRoleId(row.getString("froleid"));
                one.setRoleNumber(row.getString("roleNum"));
                String cName = row.getString("cName");
                String cLName = row.getString("cLName");
                // Uses the localized name, and falls back to the base name when the localized one
                // is null or empty.
                one.setRoleName(StringUtils.isEmpty(cLName) ? cName : cLName);
                one.setNumber(row.getString("fpsNumber"));
                // Grouped by scheme id: if two roles share scheme 42, key 42 holds two entries.
                map.computeIfAbsent(row.getLong("ffieldpermschemeid"), k -> new HashSet<>(8))
                        .add(one);
            }
        }
        return map;
    }

    /**
     * 获取用户维度字段权限列表
     */
    public static GetUserDimFieldPermResp getUserDimFieldPermResp(GetUserDimFieldPermReq req,
                                                                  Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
        // Null filter sets become empty sets, so their size is 0 and the cached path below is not
        // taken.
        Set<Long> userIdSet = null == req.getUserIdSet() ? new HashSet<>(0) : req.getUserIdSet();
        int userIdSize = userIdSet.size();
        Set<String> appIdSet = null == req.getAppIdSet() ? new HashSet<>(0) : req.getAppIdSet();
        int appIdSize = appIdSet.size();
        Set<String> entityNumSet = null == req.getEntityNumSet() ? new HashSet<>(0) : req.getEntityNumSet();
        int entityNumSize = entityNumSet.size();
        //单用户&单应用&单实体时，走线程缓存与redis缓存
        if (1 == userIdSize && 1 == appIdSize && 1 == entityNumSize) {
            // With exactly one element in each set, findFirst picks that element.
            final Long userId = userIdSet.stream().findFirst().get();
            final String appId = appIdSet.stream().findFirst().get();
            final String entNum = entityNumSet.stream().findFirst().get();
            String KEY_UserDimFieldPermResp = "ComRoleAuthrize_FP_UserDimFieldPermResp_";

            // The key is the prefix followed by account id, user id, app id and entity number with
            // no separators between them, for example prefix + account + "100" + "app1" + "ent1".
            StringBuilder sb = new StringBuilder(KEY_UserDimFieldPermResp)
                    .append(RequestContext.get().getAccountId())
                    .append(userId)
                    .append(appId)
                    .append(entNum);

            String key = sb.toString();
            // The thread-cache entry is a one-entry map that holds the response under the prefix
            // string. Its loader gets the value through the CacheMrg-backed lookup for this one
            // user, app and entity.
            Map<String, GetUserDimFieldPermResp> threadCacheMap = (Map<String, GetUserDimFieldPermResp>) ThreadCache.get(key,
                    () -> {
                        Map<String, GetUserDimFieldPermResp> map = new HashMap<>(8);
                        GetUserDimFieldPermResp result = getUserDimFieldPermRespWithRedisCache(req, entItemClassFieldMap,
                                userId, appId, entNum);
                        map.put(KEY_UserDimFieldPermResp, result);
                        return map;
                    });
            return threadCacheMap.get(KEY_UserDimFieldPermResp);
        }
        // Several or no users, apps or entities skip both caches, so every such call runs all
        // twelve queries.
        return getUserDimFieldPermRespPri(req, entItemClassFieldMap);
    }

    /**
     * 获取用户维度字段权限列表(redis缓存)
     */
    private static GetUserDimFieldPermResp getUserDimFieldPermRespWithRedisCache(GetUserDimFieldPermReq req,
                                                                                 Map<String, Map<String, Set<String>>> entItemClassFieldMap,
                                                                                 final Long userId, final String appId, final String entNum) {
        GetUserDimFieldPermResp respPri;

        // The cache type used for field permissions comes from CacheMrg, and the same type is used
        // for both the read and the write below.
        String cacheType = CacheMrg.getType4FieldPerm();
        // Unlike the thread-cache key, this key has separators: user 100, app "app1" and entity
        // "ent1" give "ComRoleAuthrize_FP_100_app1_ent1".
        String cacheKey = "ComRoleAuthrize_FP_" + userId + "_" + appId + "_" + entNum;
        String cacheValue = CacheMrg.getCache(cacheType, cacheKey);
        logger.debug("PermRoleHelper.getGetUserDimFieldPermRespWithRedisCache, cacheKey:{}, cacheValue:{}", cacheKey, cacheValue);
        // A missing or empty cached value counts as a miss. The full result is computed and stored
        // as JSON, and later calls with the same key deserialize it instead of querying.
        if (StringUtils.isEmpty(cacheValue)) {
            respPri = getUserDimFieldPermRespPri(req, entItemClassFieldMap);
            CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(respPri));
        } else {
            respPri = SerializationUtils.fromJsonString(cacheValue, GetUserDimFieldPermResp.class);
        }
        return respPri;
    }

    /**
     * 获取用户维度字段权限列表
     */
    private static GetUserDimFieldPermResp getUserDimFieldPermRespPri(GetUserDimFieldPermReq req,
                                                                      Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
        // Prefix for log messages and for the message passed with each part.
        final String classMethodStr = "PermRoleHelper.getUserDimFieldPermResp";
        try {
            //单角色控制 获取单业务角色
            Set<Long> userIdSet = req.getUserIdSet();
            // With single-biz-role mode on and exactly one user, that user's selected biz role is
            // written into req before any task is submitted, so all twelve tasks see it. No
            // selection stores 0L. A stored id that is not numeric makes parseLong throw, and the
            // outer catch rethrows it.
            if (PermCommonUtil.isEnableSingleBizRole() && null != userIdSet && !userIdSet.isEmpty()
                    && Objects.equals(Integer.valueOf(1), userIdSet.size())) {
                String selBizRoleId = UserBizRoleCache.getSelBizRole(new ArrayList<>(userIdSet).get(0));
                req.setSingleBizRoleId(StringUtils.isEmpty(selBizRoleId) ? 0L : Long.parseLong(selBizRoleId));
            }
            // All twelve tasks are submitted before any result is read, so they run at the same
            // time on the pool. The loop below then waits for each in turn.
            List<Future<GetUserDimFieldPermResp>> futureList = new ArrayList<>(12);
            // 1用户业务角色 按字段类型的字段权限方案
            futureList.add(PermThreadPools.submit(new Callable<GetUserDimFieldPermResp>() {
                                                      @Override
                                                      public GetUserDimFieldPermResp call() throws Exception {
                                                          // The argument is evaluated inside call(), so the
                                                          // query runs on the pool thread and any exception it
                                                          // throws comes back through future.get().
                                                          return getUserDimFieldPermRespCall(userBizComRoleFieldTypeFps(req, entItemClassFieldMap),
                                                                  classMethodStr + ".userBizComRoleFieldTypeFps.call error.");
                                                      }
                                                  }
                    , PermTaskType.PERM_PERMROLEHELPER_GETUSERDIMFIELDPERMRESPPRI));
            // 2用户商业角色 按字段类型的字段权限方案
            futureList.add(PermThreadPools.submit(new Callable<GetUserDimFieldPermResp>() {
                                                      @Override
                                                      public GetUserDimFieldPermResp call() throws Exception {
                                                          return getUserDimFieldPermRespCall(userComRoleFieldTypeFps(req, entItemClassFieldMap),
                                                                  classMethodStr + ".userComRoleFieldTypeFps.call error.");
                                                      }
                                                  }
                    , PermTaskType.PERM_PERMROLEHELPER_GETUSERDIMFIELDPERMRESPPRI));
            // 3用户组业务角色 按字段类型的字段权限方案
            futureList.add(PermThreadPools.submit(new Callable<GetUserDimFieldPermResp>() {
                                                      @Override
                                                      public GetUserDimFieldPermResp call() throws Exception {
                                                          return getUserDimFieldPermRespCall(usrGrpBizComRoleFieldTypeFps(req, entItemClassFieldMap),
                                                                  classMethodStr + ".usrGrpBizComRoleFieldTypeFps.call error.");
                                                      }
                                                  }
                    , PermTaskType.PERM_PERMROLEHELPER_GETUSERDIMFIELDPERMRESPPRI));
            // 4用户组商业角色 按字段类型的字段权限方案
            futureList.add(PermThreadPools.submit(new Callable<GetUserDimFieldPermResp>() {
                                                      @Override
                                                      public GetUserDimFieldPermResp call() throws Exception {
                                                          return getUserDimFieldPermRespCall(usrGrpComRoleFieldTypeFps(req, entItemClassFieldMap),
                                                                  classMethodStr + ".usrGrpComRoleFieldTypeFps.call error.");
                                                      }
                                                  }
                    , PermTaskType.PERM_PERMROLEHELPER_GETUSERDIMFIELDPERMRESPPRI));

            // 5用户业务角色 字段权限方案
            futureList.add(PermThreadPools.submit(new Callable<GetUserDimFieldPermResp>() {
                                                      @Override
                                                      public GetUserDimFieldPermResp call() throws Exception {
                                                          return getUserDimFieldPermRespCall(userBizComRoleFieldFps(req),
                                                                  classMethodStr + ".userBizComRoleFieldFps.call error.");
                                                      }
                                                  }
                    , PermTaskType.PERM_PERMROLEHELPER_GETUSERDIMFIELDPERMRESPPRI));
            // 6用户商业角色 字段权限方案
            futureList.add(PermThreadPools.submit(new Callable<GetUserDimFieldPermResp>() {
                                                      @Override
                                                      public GetUserDimFieldPermResp call() throws Exception {
                                                          return getUserDimFieldPermRespCall(userComRoleFieldFps(req),
                                                                  classMethodStr + ".userComRoleFieldFps.call error.");
                                                      }
                                                  }
                    , PermTaskType.PERM_PERMROLEHELPER_GETUSERDIMFIELDPERMRESPPRI));
            // 7用户组业务角色 字段权限方案
            futureList.add(PermThreadPools.submit(new Callable<GetUserDimFieldPermResp>() {
                                                      @Override
                                                      public GetUserDimFieldPermResp call() throws Exception {
                                                          return getUserDimFieldPermRespCall(usrGrpBizComRoleFieldFps(req),
                                                                  classMethodStr + ".usrGrpBizComRoleFieldFps.call error.");
                                                      }
                                                  }
                    , PermTaskType.PERM_PERMROLEHELPER_GETUSERDIMFIELDPERMRESPPRI));
            // 8用户组商业角色 字段权限方案
            futureList.add(PermThreadPools.submit(new Callable<GetUserDimFieldPermResp>() {
                                                      @Override
                                                      public GetUserDimFieldPermResp call() throws Exception {
                                                          return getUserDimFieldPermRespCall(usrGrpComRoleFieldFps(req),
                                                                  classMethodStr + ".usrGrpComRoleFieldFps.call error.");
                                                      }
                                                  }
                    , PermTaskType.PERM_PERMROLEHELPER_GETUSERDIMFIELDPERMRESPPRI));
            // 9用户业务角色 字段权限明细
            futureList.add(PermThreadPools.submit(new Callable<GetUserDimFieldPermResp>() {
                                                      @Override
                                                      public GetUserDimFieldPermResp call() throws Exception {
                                                          return getUserDimFieldPermRespCall(userBizComRoleMx(req),
                                                                  classMethodStr + ".userBizComRoleMx.call error.");
                                                      }
                                                  }
                    , PermTaskType.PERM_PERMROLEHELPER_GETUSERDIMFIELDPERMRESPPRI));
            // 10用户商业角色 字段权限明细
            futureList.add(PermThreadPools.submit(new Callable<GetUserDimFieldPermResp>() {
                                                      @Override
                                                      public GetUserDimFieldPermResp call() throws Exception {
                                                          return getUserDimFieldPermRespCall(userComRoleMx(req),
                                                                  classMethodStr + ".userComRoleMx.call error.");
                                                      }
                                                  }
                    , PermTaskType.PERM_PERMROLEHELPER_GETUSERDIMFIELDPERMRESPPRI));
            // 11用户组业务角色 字段权限明细
            futureList.add(PermThreadPools.submit(new Callable<GetUserDimFieldPermResp>() {
                                                      @Override
                                                      public GetUserDimFieldPermResp call() throws Exception {
                                                          return getUserDimFieldPermRespCall(usrGrpBizComRoleMx(req),
                                                                  classMethodStr + ".usrGrpBizComRoleMx.call error.");
                                                      }
                                                  }
                    , PermTaskType.PERM_PERMROLEHELPER_GETUSERDIMFIELDPERMRESPPRI));
            // 12用户组商业角色 字段权限明细
            futureList.add(PermThreadPools.submit(new Callable<GetUserDimFieldPermResp>() {
                                                      @Override
                                                      public GetUserDimFieldPermResp call() throws Exception {
                                                          return getUserDimFieldPermRespCall(usrGrpComRoleMx(req),
                                                                  classMethodStr + ".usrGrpComRoleMx.call error.");
                                                      }
                                                  }
                    , PermTaskType.PERM_PERMROLEHELPER_GETUSERDIMFIELDPERMRESPPRI));
            // Parts are merged only when returnType is 1. Any other value, null included, leaves
            // the returned set empty, although all twelve queries still run.
            Integer returnType = req.getReturnType();
            GetUserDimFieldPermResp resp = new GetUserDimFieldPermResp();
            Set<UserDimFieldPerm> finalUdfpSet = new HashSet<>(8);
            Future<GetUserDimFieldPermResp> future;
            GetUserDimFieldPermResp part;
            for (int i = 0; i < futureList.size(); i++) {
                try {
                    future = futureList.get(i);
                    // Blocks until this task finishes. A task exception is logged below and only
                    // that part is skipped, so one failing source gives a partial result instead
                    // of a failed call.
                    part = future.get();
                    if (null == part) {
                        continue;
                    }
                    Set<UserDimFieldPerm> partUdfpSet = part.getUdfpSet();
                    if (Objects.equals(Integer.valueOf(1), returnType)) {
                        if (null != partUdfpSet && !partUdfpSet.isEmpty()) {
                            // The union goes into a HashSet, so an entry found by several sources
                            // is kept once, according to UserDimFieldPerm's equality.
                            finalUdfpSet.addAll(partUdfpSet);
                        }
                    }
                } catch (Exception e) {
                    logger.warn("{}.futureList.for error", classMethodStr, e);
                }
            }
            resp.setUdfpSet(finalUdfpSet);
            return resp;
        } catch (Exception e) {
            // A failure outside the per-part loop, such as in the biz-role lookup or in task
            // submission, is logged with the thread name and rethrown as an unchecked exception.
            logger.warn("{} error, threadName:{}", classMethodStr, Thread.currentThread().getName(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the part it is given. Because each Callable builds that part inside call(), the work
     * runs on the pool thread.
     */
    private static GetUserDimFieldPermResp getUserDimFieldPermRespCall(GetUserDimFieldPermResp getUserDimFieldPermResp, String message) {
        return getUserDimFieldPermResp;
    }

    /**
     * Twelfth source: field-permission details reached through user groups. The query goes from a
     * user's group memberships to the group's role assignments, then to the role's field
     * permissions and their detail rows, keeping only enabled roles. It is narrowed by whichever
     * user, app, entity, dimension-type and dimension-id sets are non-empty, and it is timed for
     * the slow-query log.
     */
    private static GetUserDimFieldPermResp usrGrpComRoleMx(GetUserDimFieldPermReq req) {
        long start = System.currentTimeMillis();
        //根据用户查询对应的全部用户组，然后再查询用户组维度，然后再根据授权维度域查询商业角色
        SqlBuilder sb = new SqlBuilder();
        // Each append passes an empty parameter array because these fragments bind no values.
        sb.append("select ugs.fuserid, fpd.fbizappid fappid, fpd.fentitytypeid fentnum, ugr.fdimtype, ugr.fdimid, "
                , new Object[0]);
        sb.append(" ugr.fincludesub, fpd.ffieldname, fpd.fcontrolmode", new Object[0]);
        sb.append(" from t_perm_usrgrprole ugr", new Object[0]);
        sb.append(" inner join t_sec_usergroupstaff ugs on ugr.fusrgrpid = ugs.fusergroupid", new Object[0]);
        sb.append(" inner join t_perm_rolefieldperm rfp on rfp.froleid = ugr.froleid", new Object[0]);
        sb.append(" inner join t_perm_fieldpermdetail fpd on fpd.fid = rfp.ffieldpermid", new Object[0]);
        // Only roles whose fenable is '1' join, so rows from disabled roles never reach the
        // result.
        sb.append(" inner join t_perm_role kk on kk.fid = ugr.froleid and kk.fenable='1' ", new Object[0]);
        // "1=1" gives a where clause that every optional filter below can extend with " and".
        sb.append(" where 1=1 ", new Object[0]);
        Set<Long> userIdSet = req.getUserIdSet();
        // An empty or null filter set adds no condition, so a request with no sets at all reads
        // every user-group role field permission.
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and ugs.fuserid ", userIdSet.toArray());
        }
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            sb.appendIn(" and fpd.fbizappid ", appIdSet.toArray());
        }
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            sb.appendIn(" and fpd.fentitytypeid ", entityNumSet.toArray());
        }
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // Dimension type and dimension id filter the user-group role assignment, not the
            // permission detail.
            sb.appendIn(" and ugr.fdimtype ", dimTypeSet.toArray());
        }
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and ugr.fdimid ", dimIdSet.toArray());
        }
        // The built query and the request are handed on together with a name that identifies this
        // query.
        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResult(req, "PermRoleHelper.usrGrpComRoleMx", sb);
        long usedTime = System.currentTimeMillis() - start;
        // Only runs slower than 100 ms are logged at info, so a 150 ms run logs "150ms" and a 90
        // ms run logs nothing.
        if (usedTime > 100) {
            logger.info("\n{}_timeused，{}ms", "PermRoleHelper_usrGrpComRoleMx", usedTime);
        }
        return resp;
    }

}
