/*
 * Looks up role data from the permission tables: admin-group and function assignments keyed by
 * role id or number, role numbers, and per-role user and user-group counts. Two lookups return,
 * for one user and a set of dimension ids, the enabled roles assigned on each dimension, either
 * directly or through the user's groups. Those lookups are cached per thread under a key built
 * from the account and a hash of the serialized request. Each batch of dimension ids is queried
 * separately, and rows outside their validity window are dropped when that check is enabled. The
 * last helpers fetch role and role-group ids to exclude from a custom service, plus a fixed list
 * of form numbers.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.model.CustomPermServInfo;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.common.util.SHAUtil;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.req.userrole.GetDimIdRoleIdSetMapReq;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 角色相关查询
 */
@SdkInternal
public class PermRoleHelper {

    /**
     * Used only by the two exclusion lookups, to log a failed custom service call as a warning
     * instead of throwing it to the caller.
     */
    private static final Log logger = LogFactory.getLog(PermRoleHelper.class);

    
    /**
     * 管理组-角色分配的 角色id(或编码) 与管理组的map
     * @param roleIdOrNumberSet 角色id集合 或者number集合
     * @param keyType id、number
     */
    public static Map<String, Set<ComRoleAdminGrp>> getAdmGrpSetMap(Set<String> roleIdOrNumberSet, String keyType)
    {
        // Inner joins drop roles with no admin-group assignment, and assignments whose admin group
        // row is missing.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.fid, a.fnumber, b.fid entryId, b.fadmingroupid ,b.fismodifiable, c.fnumber admGroupNum  "
        );

        sqlBuilder.append(" from t_perm_role a ");
        sqlBuilder.append(" inner join t_perm_admingrouprole b on a.fid = b.froleid ");
        sqlBuilder.append("  inner join t_perm_admingroup c on c.fid = b.fadmingroupid ");

        // The constant true condition lets each optional filter start with "and". With a null or
        // empty set, or a keyType other than "id" or "number", no filter is added and every
        // assignment row is read.
        sqlBuilder.append(" where 1=1 ");
        if (null != roleIdOrNumberSet && ! roleIdOrNumberSet.isEmpty() && Objects.equals("id", keyType))
        {
            sqlBuilder.appendIn(" and a.fid", roleIdOrNumberSet.toArray());
        }
        if (null != roleIdOrNumberSet && ! roleIdOrNumberSet.isEmpty() && Objects.equals("number", keyType))
        {
            sqlBuilder.appendIn(" and a.fnumber", roleIdOrNumberSet.toArray());
        }
        // Grouping follows keyType. With any other keyType the loop adds nothing, so the map comes
        // back empty even though the query ran unfiltered.
        return DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Map<String, Set<ComRoleAdminGrp>>>() {
            @Override
            public Map<String, Set<ComRoleAdminGrp>> handle(ResultSet rs) throws SQLException {
                Map<String, Set<ComRoleAdminGrp>> map = new HashMap<>(8);
                ComRoleAdminGrp one= null;
                while (rs.next()) {
                    one = new ComRoleAdminGrp();

                    one.setEntryId(rs.getString("entryId"));

                    String roleId = rs.getString("fid");
                    one.setRoleId(roleId);
                    String roleNum = rs.getString("fnumber");
                    one.setRoleNumber(roleNum);
                    one.setAdminGroupId(rs.getString("fadmingroupid"));
                    one.setAdminGroupNumber(rs.getString("admGroupNum"));
                    one.setModifiable(rs.getBoolean("fismodifiable"));

                    // Each row is one admin-group assignment. A role assigned to groups G1 and G2
                    // yields one key whose set holds two entries.
                    if(Objects.equals("id", keyType)) {
                        map.computeIfAbsent(roleId, k -> new HashSet<>()).add(one);
                    }else if (Objects.equals("number", keyType)) {
                        map.computeIfAbsent(roleNum, k -> new HashSet<>()).add(one);
                    }

                }
                return map;
            }
        });
    }



    /**
     * 角色-业务模型-应用-功能 分配的map  分为两层，角色作为第一层次的map,内层Set为分配的应用-功能（业务模型-应用-功能）
     * @param roleIdOrNumberSet 角色id集合 或者number集合
     * @param keyType id、number
     */
    public static Map<String, Set<ComRoleFuncPerm>> getRolePermSetMap(Set<String> roleIdOrNumberSet, String keyType)
    {


        // One row per entry of the role's permission detail. App and permission item here are ids
        // only; their numbers are filled in after the query.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.fid, a.fnumber, b.fentryid, b.fbizappid, b.fentitytypeid, b.fpermitemid  "
        );

        sqlBuilder.append(" from t_perm_role a ");
        sqlBuilder.append(" inner join t_perm_rolepermdetial b on a.fid = b.froleid ");


        sqlBuilder.append(" where 1=1 ");

        if (null != roleIdOrNumberSet && ! roleIdOrNumberSet.isEmpty() && Objects.equals("id", keyType))
        {
            sqlBuilder.appendIn(" and a.fid", roleIdOrNumberSet.toArray());
        }
        if (null != roleIdOrNumberSet && ! roleIdOrNumberSet.isEmpty() && Objects.equals("number", keyType))
        {
            sqlBuilder.appendIn(" and a.fnumber", roleIdOrNumberSet.toArray());
        }

        // The handler fills these three collections directly. The value DB.query returns is not
        // used.
        Map<String, Set<ComRoleFuncPerm>> map = new HashMap<>(8);

        Set<String> appIdSet = new HashSet<>(8);
        Set<String> permItemIdSet = new HashSet<>(8);

        DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Map<String, Set<ComRoleFuncPerm>>>() {
            @Override
            public Map<String, Set<ComRoleFuncPerm>> handle(ResultSet rs) throws SQLException {

                ComRoleFuncPerm one= null;
                while (rs.next()) {
                    one = new ComRoleFuncPerm();

                    String roleNum = rs.getString("fnumber");
                    one.setRoleNumber(roleNum);

                    one.setEntryId(rs.getString("fentryid"));

                    String fbizappid = rs.getString("fbizappid");
                    one.setAppId(fbizappid);
                    one.setEntityNumber(rs.getString("fentitytypeid"));

                    String fpermitemid = rs.getString("fpermitemid");
                    one.setPermItemId(fpermitemid);

                    // Only the id key type reads the "fid" column; the number key type reuses the
                    // role number read above.
                    if(Objects.equals("id", keyType)) {
                        map.computeIfAbsent(rs.getString("fid"), k -> new HashSet<>()).add(one);
                    }else if (Objects.equals("number", keyType)) {
                        map.computeIfAbsent(roleNum, k -> new HashSet<>()).add(one);
                    }

                    // Ids are gathered while reading so that apps and permission items are then
                    // fetched in one batch each, not once per row.
                    appIdSet.add(fbizappid);
                    permItemIdSet.add(fpermitemid);
                }
                return map;
            }

        });

        // Enrichment is skipped when no rows matched, so AppHelper and PermItemHelper are never
        // called with empty id sets.
        if (null != map && ! map.isEmpty())
        {
            //获取应用
            Map<String, App> appMap = AppHelper.getAppMap(appIdSet);

            Map<String, kd.bos.permission.model.perm.PermItem> permItemMap = PermItemHelper.getPermItemMap(permItemIdSet);


            // 构造应用，功能编码
            for (Map.Entry<String, Set<ComRoleFuncPerm>> one : map.entrySet()) {
                Set<ComRoleFuncPerm> value = one.getValue();

                if (null == value || value.isEmpty())
                {
                    continue;
                }
                for (ComRoleFuncPerm funcPerm : value) {
                    String appId = funcPerm.getAppId();
                    // An app or permission item id with no match in the lookup leaves that number
                    // unset instead of failing the whole result.
                    App app = appMap.get(appId);
                    if(null != app)
                    {
                        funcPerm.setAppNumber(app.getAppNumber());
                    }

                    String permItemId = funcPerm.getPermItemId();
                    kd.bos.permission.model.perm.PermItem permItem = permItemMap.get(permItemId);

                    if(null != permItem)
                    {
                        funcPerm.setPermItemNumber(permItem.getPermItemNumber());
                    }

                }
            }

            return map;
        }
        return map;
    }

    /**
     * 根据角色id,获取角色number集合
     *
     * @param roleIdSet 角色id集合
     */
    public static Set<String> getRoleNumSet(Set<String> roleIdSet) {
        // A null or empty id set adds no filter, so the numbers of all roles are returned. Blank
        // numbers are skipped, and the set collapses duplicates.
        Set<String> result = new HashSet<>(8);
        List<QFilter> qfilterList = new ArrayList<>(10);
        if(null != roleIdSet && ! roleIdSet.isEmpty())
        {
            qfilterList.add(new QFilter("id", "in", roleIdSet));
        }
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet("PermRoleHelper.getRoleNumSet",
                "perm_role", "number", qfilterList.toArray(new QFilter[qfilterList.size()]), "")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String number = row.getString("number");
                if (StringUtils.isEmpty(number)) {
                    continue;
                }
                result.add(number);
            }
        }
        return result;
    }

    /**
     * 根据角色id集合,查询角色对应的用户数量
     * @param roleIdSet 角色id集合
     */
    public static Map<String, Integer> getRoleUserCountMap(Set<String> roleIdSet)
    {
        return getRoleCountMap(roleIdSet, "t_perm_userrole");
    }

    /**
     * 根据角色id集合,查询角色对应的用户组数量
     * @param roleIdSet 角色id集合
     */
    public static Map<String, Integer> getRoleUsrGrpCountMap(Set<String> roleIdSet)
    {
        return getRoleCountMap(roleIdSet, "t_perm_usrgrprole");
    }

    /**
     * Counts rows per role in the given table, which is one of the two assignment tables passed by
     * the callers above. Unlike the other queries it uses DBRoute.permission. Roles with no row
     * are absent from the map rather than mapped to 0. For example, rows (r1,u1), (r1,u2), (r2,u3)
     * give {r1=2, r2=1}.
     */
    private static Map<String, Integer> getRoleCountMap(Set<String> roleIdSet, String tableName) {
        List<Object> paramList = new ArrayList<>(6);
        StringBuilder sb = new StringBuilder();
        sb.append("select froleid, count(*) num from ").append(tableName).append(" where 1=1 ");
        if(!CollectionUtils.isEmpty(roleIdSet))
        {
            // wrapInParam builds the text of the IN list. The values it adds to paramList become
            // the bind parameters of the query below, so the two must stay in step.
            String inStr = SqlUtil.wrapInParam(roleIdSet.stream().map(x-> x).collect(Collectors.toSet()),paramList);
            // If no IN text was produced, the filter is left out and counts are returned for every
            // role in the table.
            if(StringUtils.isNotEmpty(inStr))
            {
                sb.append(" and froleid in (").append(inStr).append(") ");
            }
        }
        sb.append(" group by froleid");
        return DB.query(DBRoute.permission,sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Map<String, Integer>>() {
            @Override
            public Map<String, Integer> handle(ResultSet rs) throws Exception {
                Map<String, Integer> map = new HashMap<>(8);
                while (rs.next()) {
                    String froleid = rs.getString("froleid");
                    Integer num = rs.getInt("num");
                    map.put(froleid, num);
                }
                return map;
            }
        });
    }

    /**
     * 查询人员某个维度类型下的角色id  Map<dimenId, Set<roleId>>
     */
    public static Map<Long, Set<String>> getDimIdRoleIdSetMap(GetDimIdRoleIdSetMapReq req) {
        RequestContext rc = RequestContext.get();
        // The key combines a fixed prefix, the current account id and a hash of the request's
        // JSON. Equal requests on the same thread share one result; different accounts or field
        // values do not.
        String key = String.format("%s%s%s","PermRoleHelper_getDimIdRoleIdSetMapSplitByDimId_", rc.getAccountId(), SHAUtil.encode(SerializationUtils.toJsonString(req)));
        // The result is wrapped in a one-entry map under a fixed key, so a null result is stored
        // and returned as an empty map instead of a null cache value.
        Map<String, Map<Long, Set<String>>> threadCacheMap = (Map<String, Map<Long, Set<String>>>) ThreadCache.get(key, () -> {
            Map<String, Map<Long, Set<String>>> map = new HashMap<>(8);
            map.put("PermRoleHelper_getDimIdRoleIdSetMapSplitByDimId_", new HashMap<>(0));

            Map<Long, Set<String>> res = getDimIdRoleIdSetMapSplitByDimId(req);
            if(null == res )
            {
                return map;
            }

            map.put("PermRoleHelper_getDimIdRoleIdSetMapSplitByDimId_", res);
            return map;
        });

        return threadCacheMap.get("PermRoleHelper_getDimIdRoleIdSetMapSplitByDimId_");

    }

    /**
     * 查询人员某个维度类型下的角色id  Map<dimenId, Set<roleId>>
     */
    private static Map<Long, Set<String>> getDimIdRoleIdSetMapSplitByDimId(GetDimIdRoleIdSetMapReq req) {

        Long userId = req.getUserId();
        String dimType = req.getDimType();
        Set<Long> dimIdSet = req.getDimIdSet();

        // A missing or zero user id, a blank dimension type, or no dimension ids ends the lookup
        // with an empty map and no query.
        if(null == userId || Objects.equals(0L, userId) || StringUtils.isEmpty(dimType) || null == dimIdSet || dimIdSet.isEmpty() )
        {
            return new HashMap<>(0);
        }
        // Null and zero dimension ids are removed. If nothing is left, for example an input of {0,
        // null}, the result is empty.
        dimIdSet = dimIdSet.stream()
                .filter(p-> null!= p && !Objects.equals(0L, p))
                .collect(Collectors.toSet());

        if(null == dimIdSet || dimIdSet.isEmpty() )
        {
            return new HashMap<>(0);
        }

        // The flag is read once so that the extra selected columns and the per-row time check
        // below always agree.
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        Map<Long, Set<String>> result = new HashMap<>(8);

        // getBatchCount derives a number of batches from the constant and the id count.
        // averageAssign then splits the ids into that many lists of near-equal size, so each IN
        // clause stays bounded.
        int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, dimIdSet.size());
        List<List<Long>> listAvg = ListUtil.averageAssign(new ArrayList<>(dimIdSet), m);
        for (List<Long> avg : listAvg) {
            SqlBuilder sb = new SqlBuilder();
            sb.append("select a.fid, b.forgid", new Object[0]);
            if(enableValidateTime)
            {
                sb.append(", b.fstarttime, b.fendtime " );
            }
            sb.append(" from t_perm_role a");
            sb.append(" inner join t_perm_userrole b on b.froleid = a.fid");
            // Only enabled roles count. The request's dimension ids are matched against forgid in
            // the user-role table.
            sb.append(" where a.fenable = '1' ");
            sb.append(" and b.fuserid = ? ", new Object[]{userId});
            sb.appendIn(" and b.forgid ", avg.toArray());

            if(StringUtils.isEmpty(dimType))
            {
                sb.append(" and b.fdimtype = ? ", new Object[]{dimType});
            }

            // When the flag is set, only assignments marked to include subordinate orgs are kept.
            // Other assignments on that dimension are left out.
            boolean queryBySuperiorDimIds = req.isQueryBySuperiorDimIds();
            if(queryBySuperiorDimIds)
            {
                sb.append(" and b.fisincludesuborg = ? ", new Object[]{"1"});
            }

            // The handler writes into the shared result map and returns null, so results from all
            // batches build up in one map.
            DB.query(DBRoute.basedata, sb, (rs)->{
                while (rs.next()) {
                    if(enableValidateTime)
                    {
                        String startTimeStr = rs.getString("fstarttime");
                        String endTimeStr = rs.getString("fendtime");

                        // Only the first 19 characters are parsed, as date and time to the second;
                        // any fractional part is dropped. An empty value becomes a null bound for
                        // isInValidateTime.
                        Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0,19), "yyyy-MM-dd HH:mm:ss");
                        Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0,19), "yyyy-MM-dd HH:mm:ss");
                        if(!PermCommonUtil.isInValidateTime(startTime,endTime))
                        {
                            continue;
                        }
                    }
                    // A role assigned on one dimension through more than one row appears once in
                    // that dimension's set.
                    result.computeIfAbsent(rs.getLong("forgid"), k->new HashSet<>(8)).add(rs.getString("fid"));
                }
                return null;
            });
        }
        return result;
    }



    /**
     * 查询人员用户组对应的角色id  Map<dimenId, Set<roleId>>
     */
    public static Map<Long, Set<String>> getUsrGrpDimIdRoleIdSetMap(GetDimIdRoleIdSetMapReq req) {
        RequestContext rc = RequestContext.get();
        // Its own prefix keeps this cache apart from the direct-assignment lookup, even for an
        // identical request.
        String key = String.format("%s%s%s","PermRoleHelper_getUsrGrpDimIdRoleIdSetMap_", rc.getAccountId(), SHAUtil.encode(SerializationUtils.toJsonString(req)));
        Map<String, Map<Long, Set<String>>> threadCacheMap = (Map<String, Map<Long, Set<String>>>) ThreadCache.get(key, () -> {
            // Same wrapping as above: a null result is cached and returned as an empty map.
            Map<String, Map<Long, Set<String>>> map = new HashMap<>(8);
            map.put("PermRoleHelper_getUsrGrpDimIdRoleIdSetMap_", new HashMap<>(0));

            Map<Long, Set<String>> res = getUsrGrpDimIdRoleIdSetMapSplitByDimId(req);
            if(null == res )
            {
                return map;
            }

            map.put("PermRoleHelper_getUsrGrpDimIdRoleIdSetMap_", res);
            return map;
        });

        return threadCacheMap.get("PermRoleHelper_getUsrGrpDimIdRoleIdSetMap_");
    }

    /**
     * 查询人员用户组对应的角色id  Map<dimenId, Set<roleId>>
     */
    private static Map<Long, Set<String>> getUsrGrpDimIdRoleIdSetMapSplitByDimId(GetDimIdRoleIdSetMapReq req) {

        Long userId = req.getUserId();
        String dimType = req.getDimType();
        Set<Long> dimIdSet = req.getDimIdSet();

        // Same guard as the direct lookup: a bad user, blank type or no dimension ids returns an
        // empty map before any database work.
        if(null == userId || Objects.equals(0L, userId) || StringUtils.isEmpty(dimType) || null == dimIdSet || dimIdSet.isEmpty() )
        {
            return new HashMap<>(0);
        }
        dimIdSet = dimIdSet.stream()
                .filter(p-> null!= p && !Objects.equals(0L, p))
                .collect(Collectors.toSet());

        if(null == dimIdSet || dimIdSet.isEmpty() )
        {
            return new HashMap<>(0);
        }

        // Only groups the user belongs to are considered. A user with no group gets an empty map
        // and no role query.
        Set<Long> usrGrpIdSet = UserHelper.getUsrGrpId(userId);
        if(null == usrGrpIdSet || usrGrpIdSet.isEmpty())
        {
            return new HashMap<>(0);
        }

        // Read once per call so the selected columns match the validity check made for each row.
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        Map<Long, Set<String>> result = new HashMap<>(8);

        // Only dimension ids are split into batches. The full user-group id list goes into every
        // batch's query.
        int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, dimIdSet.size());
        List<List<Long>> listAvg = ListUtil.averageAssign(new ArrayList<>(dimIdSet), m);
        for (List<Long> avg : listAvg) {
            SqlBuilder sb = new SqlBuilder();
            sb.append("select a.fid, b.fdimid", new Object[0]);
            if(enableValidateTime)
            {
                sb.append(", b.fstarttime, b.fendtime " );
            }
            sb.append(" from t_perm_role a");
            sb.append(" inner join t_perm_usrgrprole b on b.froleid = a.fid");
            sb.append(" where a.fenable = '1' ");
            // Both IN filters apply: a row must belong to one of the user's groups and to a
            // dimension id in the current batch.
            sb.appendIn(" and b.fusrgrpid ", usrGrpIdSet.toArray());
            sb.appendIn(" and b.fdimid ", avg.toArray());

            if(StringUtils.isEmpty(dimType))
            {
                sb.append(" and b.fdimtype = ? ", new Object[]{dimType});
            }

            // The group table stores the include-subordinate flag in fincludesub, not in the
            // column name used by the user table.
            boolean queryBySuperiorDimIds = req.isQueryBySuperiorDimIds();
            if(queryBySuperiorDimIds)
            {
                sb.append(" and b.fincludesub = ? ", new Object[]{"1"});
            }

            // Rows are filtered and collected as in the direct lookup; the handler's null return
            // is discarded.
            DB.query(DBRoute.basedata, sb, (rs)->{
                while (rs.next()) {

                    if(enableValidateTime)
                    {
                        String startTimeStr = rs.getString("fstarttime");
                        String endTimeStr = rs.getString("fendtime");

                        Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0,19), "yyyy-MM-dd HH:mm:ss");
                        Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0,19), "yyyy-MM-dd HH:mm:ss");
                        if(!PermCommonUtil.isInValidateTime(startTime,endTime))
                        {
                            continue;
                        }
                    }

                    // Keyed by fdimid. Roles reached through several groups on one dimension
                    // collapse into one set entry.
                    result.computeIfAbsent(rs.getLong("fdimid"), k->new HashSet<>(8)).add(rs.getString("fid"));
                }
                return null;
            });
        }
        return result;
    }


    /**
     * 查询需要排除的人力云角色
     */
     @SdkInternal
     public static Set<String> getExcludeHRRoleIds() {
         Set<String> result =new HashSet<>(0);
         // The handler only reports whether at least one row exists for that app id in the runtime
         // table.
         Boolean existHRCS = DB.query(DBRoute.meta, "select 1 from t_meta_appruntime where fappid = 'hrcs'", new ResultSetHandler<Boolean>() {

             @Override
             public Boolean handle(ResultSet rs) throws Exception {
                 return rs.next();
             }

         });
         // Without that runtime row the custom service is never looked up, and an empty set is
         // returned.
         if(!existHRCS)
         {
             return result;
         }
         // A null service info means no custom provider is configured, and the empty set is
         // returned as is.
         CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo("15NPDX/GJFOO", new HashMap(8));
         if (customServInfo != null) {

             Object customResult =null;
             try
             {
                 // The returned object is cast to Set. Any exception, including a failed cast, is
                 // logged and leaves the result as the empty set created above.
                 customResult = CustomPermServInfo.invokeBizMethod(customServInfo, "getExcludeRoleIds");
                 result = (Set)customResult;
             }
             catch(Exception e)
             {
                 logger.warn(e);
             }
         }
         return result;
    }
    
    /**
     * 查询需要排除的人力云角色组
     */
     @SdkInternal
     public static Set<String> getExcludeHRRoleGrpIds() {
         Set<String> result =new HashSet<>(0);
         // Same existence check as getExcludeHRRoleIds. The two methods differ only in the
         // business method they call.
         Boolean existHRCS = DB.query(DBRoute.meta, "select 1 from t_meta_appruntime where fappid = 'hrcs'", new ResultSetHandler<Boolean>() {

             @Override
             public Boolean handle(ResultSet rs) throws Exception {
                 return rs.next();
             }

         });
         if(!existHRCS)
         {
             return result;
         }
         CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo("15NPDX/GJFOO", new HashMap(8));
         if (customServInfo != null) {
             Object customResult =null;
             try
             {
                 // Calls the role-group variant. Failures are logged and leave the empty set in
                 // place.
                 customResult = CustomPermServInfo.invokeBizMethod(customServInfo, "getExcludeRoleGrpIds");
                 result = (Set)customResult;
             }
             catch(Exception e)
             {
                 logger.warn(e);
             }
         }
         return result;
    }

    /**
     * 界面处需要屏蔽的form
     */
    @SdkInternal
    public static Set<String> getExcludeFormNums4ShowHRRole() {
        // A new set is built on every call, so a caller that changes the returned set does not
        // affect other callers.
        Set<String> excludeFormNums = new HashSet<String>(8);
        excludeFormNums.add("perm_userassignrole_multi");
        excludeFormNums.add("perm_userrole_layout");
        excludeFormNums.add("perm_usrgrpassignrole_mul");
        excludeFormNums.add("perm_usrgrprole_layout");
        excludeFormNums.add("perm_roleassignuser_multi");
        excludeFormNums.add("perm_roleuser_layout");
        excludeFormNums.add("perm_roleassignusrgrp_mul");
        excludeFormNums.add("perm_roleusrgrp_layout");
        excludeFormNums.add("perm_busirole");
        return excludeFormNums;

    }

}
