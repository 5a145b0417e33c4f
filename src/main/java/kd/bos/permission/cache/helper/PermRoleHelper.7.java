/*
 * Answers permission questions by querying role-assignment tables over the basedata route: which
 * role ids carry a given app, entity or permission item; which dimension ids a user reaches
 * through direct roles and through user groups; which users hold given roles; and each role's
 * dimension map for one user. The class holds no state. The commParam map passed into
 * getGetHasPermDimObj is the only thing the methods share. It is filled with the matching role ids
 * first, so the user-role and user-group queries reuse one lookup. Their two results are then
 * merged so that an include-subordinates flag of "1" always beats "0".
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.PermLevelHash;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Static helper with no fields; every method builds its own SQL or ORM query and returns a new map
 * or set.
 */
@SdkInternal
public class PermRoleHelper {

    /**
     * 根据 角色id 取 关联的功能实体id集合 <br>
     *
     * @param roleIdSet 角色id集合
     * @return Map{roleId=entityNumberSet}
     */
    private static Map<String, Set<String>> getRoleEntNumSetMap(Set<String> roleIdSet) {
        // Null or empty input returns an empty map at once, before getRoleAppEntIdSetMap is
        // called.
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return new HashMap<>(0);
        }

        // Nested lookup shaped role id to an inner map of key to id set; only the inner sets are
        // used below, and the inner keys are dropped.
        Map<String, Map<String, Set<String>>> roleAppEntIdSetMap = getRoleAppEntIdSetMap(roleIdSet);
        if (null == roleAppEntIdSetMap || roleAppEntIdSetMap.isEmpty()) {
            return new HashMap<>(0);
        }

        // Every requested role gets an entry, even when nothing was found for it, so callers can
        // look up any input id without a null check.
        Map<String, Set<String>> result = new HashMap<>(roleIdSet.size());
        for (String roleId : roleIdSet) {
            Map<String, Set<String>> map = roleAppEntIdSetMap.get(roleId);
            // 不存在
            if (null == map || map.isEmpty()) {
                result.put(roleId, new HashSet<>(0));
                continue;
            }

            // Flattens all inner sets into one deduplicated set, e.g. {a1:{e1,e2}, a2:{e2,e3}}
            // becomes {e1,e2,e3}.
            Set<String> collect = map.values()
                    .stream().flatMap(Collection::stream).collect(Collectors.toSet());
            result.put(roleId, null == collect ? new HashSet<>(0) : collect );
        }
        return result;
    }
    /**
     * 根据指定业务方api，获取存在业务权限项的组织 <br>
     * @param commParam 查询参数
     */
    public static Map<Long, String> getGetHasPermDimObj(Map<String, Object> commParam) {
        // A null parameter map is replaced by an empty one, so the isEmpty test below decides
        // needQueryRpd instead of throwing.
        if (commParam == null) {
            commParam = new HashMap<>(1);
        }
        // An empty map means the role ids must be looked up; otherwise needQueryRpd must be
        // present as a Boolean, because the cast unboxes it.
        boolean needQueryRpd = commParam.isEmpty() ? true : (boolean) commParam.get("needQueryRpd");
        // 需要根据应用, entity, perm取角色id
        if (needQueryRpd) {
            Set<String> rpdRoleIdSet = getRoleIdByAppEntPermItem(commParam);
            // Storing the set under rpdRoleIdSet lets both private queries below skip a second
            // role lookup, since they only query when this key is null.
            commParam.put("rpdRoleIdSet", rpdRoleIdSet);
        }

        // 用户 - 角色 - 组织
        Map<Long, String> userroleMap = getGetHasPermDimObjByUserRole(commParam);
        // 用户 - 用户组 - 角色 - 组织
        Map<Long, String> usrgrpRoleMap = getGetHasPermDimObjByUsrGrpRole(commParam);
        // The merged map is keyed by dimension id, with an include-subordinates flag of "1" or "0"
        // as the value.
        Map<Long, String> map = new HashMap<>(8);
        // 存在相同 取值为1的
        for (Map.Entry<Long, String> dimIdIncludesub : userroleMap.entrySet()) {
            Long dimId = dimIdIncludesub.getKey();
            String includeSub = dimIdIncludesub.getValue();
            // A dimension already marked "1" is never overwritten; any other value is replaced by
            // the later one. For example, user-role giving 100→"0" and user-group giving 100→"1"
            // yields "1", and the reverse order also yields "1".
            if (null != map.get(dimId) && Objects.equals("1", map.get(dimId))) {
                continue;
            }
            map.put(dimId, includeSub);
        }

        // Entries from group membership go through the same rule, so the order of the two loops
        // does not change a "1" result.
        for (Map.Entry<Long, String> dimIdIncludesub : usrgrpRoleMap.entrySet()) {
            Long dimId = dimIdIncludesub.getKey();
            String includeSub = dimIdIncludesub.getValue();
            if (null != map.get(dimId) && Objects.equals("1", map.get(dimId))) {
                continue;
            }
            map.put(dimId, includeSub);
        }
        return map;
    }

    /**
     * 根据 应用、功能实体 和 业务权限项 取角色id集合 <br>
     *
     * @param commParam 查询参数
     * @return 角色id集合
     */
    public static Set<String> getRoleIdByAppEntPermItem(Map<String, Object> commParam) {
        // Bound parameters are collected in the same order as the placeholders appended to the SQL
        // below.
        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
        // The "1=1" lets each optional filter start with "and"; with none of appId, entityNum or
        // permItemId set, every distinct role id in the table is returned.
        sb.append("select distinct froleid from t_perm_rolepermdetial where  1=1 ");
        if (null != commParam.get("appId")) {
            sb.append(" and fbizappid = ? ");
            paramList.add(commParam.get("appId"));
        }
        if (null != commParam.get("entityNum")) {
            sb.append(" and fentitytypeid = ? ");
            paramList.add(commParam.get("entityNum"));
        }
        if (null != commParam.get("permItemId")) {
            sb.append(" and fpermitemid = ? ");
            paramList.add(commParam.get("permItemId"));
        }
        // The handler always returns a set, possibly empty, so the caller gets an empty set rather
        // than null when no row matches.
        Set<String> rpdRoleIdSet = DB.query(DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()])
        , new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> set = new HashSet<>(8);
                while (rs.next()) {
                    set.add(rs.getString("froleid"));
                }
                return set;
            }
        });
        return rpdRoleIdSet;
    }


    /**
     * 用户 - 用户组 - 角色 - 组织模式
     * @param commParam 查询参数
     */
    private static Map<Long, String> getGetHasPermDimObjByUsrGrpRole(Map<String, Object> commParam) {

        Set<String> rpdRoleIdSet = null ;
        // needQueryRpd must be in commParam here; the cast unboxes it.
        boolean needQueryRpd = (boolean) commParam.get("needQueryRpd");
        // 需要根据应用, entity, perm取角色id
        if (needQueryRpd) {
            // The role set is queried again only when the caller did not already store it under
            // rpdRoleIdSet.
            if (null == commParam.get("rpdRoleIdSet")) {
                rpdRoleIdSet = getRoleIdByAppEntPermItem(commParam);
            } else {
                rpdRoleIdSet = (Set<String>) commParam.get("rpdRoleIdSet");
            }
            // With role filtering requested but no matching role, the result is empty; this avoids
            // building an IN clause with no values.
            if (null == rpdRoleIdSet || rpdRoleIdSet.isEmpty()) {
                return new HashMap<>(8);
            }
        }

        SqlBuilder sb = new SqlBuilder();
        // 有效期控制
        // fstarttime, fendtime
        sb.append("select distinct a.fdimid, a.fincludesub ", new Object[0]);
        sb.append(" , a.fstarttime, a.fendtime ", new Object[0]);
        sb.append(" from t_perm_usrgrprole a ", new Object[0]);
        // The user is reached through group membership: group-role rows are joined to group staff
        // by user group id, and to the role table to test its enabled flag.
        sb.append(" inner join t_sec_usergroupstaff b on b.fusergroupid = a.fusrgrpid ", new Object[0]);
        sb.append(" inner join t_perm_role c on c.fid = a.froleid ", new Object[0]);
        sb.append(" where 1=1 ", new Object[0]);
        if (null != commParam.get("userId")) {
            // Without userId, the groups of all users are included.
            sb.append(" and b.fuserid = ? ", commParam.get("userId"));
        }
        if (null != rpdRoleIdSet && !rpdRoleIdSet.isEmpty()) {
            sb.appendIn(" and a.froleid ", rpdRoleIdSet.toArray());
        }
        Set<String> dimTypeSet = (Set<String>) commParam.get("dimTypeSet");
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            sb.appendIn(" and a.fdimtype ", dimTypeSet.toArray());
        }

        // Roles must be enabled ("1") unless commParam supplies another enable value, which must
        // be a String.
        String enable = "1";
        if (null != commParam.get("enable")) {
            enable = (String) commParam.get("enable");
        }
        sb.append(" and c.fenable = ? ", enable);

        Map<Long, String> map = new HashMap<>(8);
        // Read once, outside the handler, so the anonymous class can capture it as an effectively
        // final local.
        boolean enableValidateTime = (boolean) commParam.get("enableValidateTime");
        DB.query(DBRoute.basedata, sb, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {

                    if (enableValidateTime) {
                        // 有效期控制
                        String startTimeStr = rs.getString("fstarttime");
                        String endTimeStr = rs.getString("fendtime");
                        // Only the first 19 characters are parsed as yyyy-MM-dd HH:mm:ss, so
                        // stored text must be at least that long; empty text becomes a null bound
                        // passed to isInValidateTime.
                        Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0,19)
                                , "yyyy-MM-dd HH:mm:ss");
                        Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0,19)
                                , "yyyy-MM-dd HH:mm:ss");
                        // Rows whose assignment period does not cover the check in
                        // isInValidateTime are skipped entirely.
                        if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                            // 不在有效期内
                            continue;
                        }
                    }


                    Long dimId = rs.getLong("fdimid");
                    String includeSubStr = rs.getString("fincludesub");
                    // Flags are normalised: null, empty or "0" become "0", and any other value
                    // becomes "1" (e.g. "2" becomes "1").
                    includeSubStr = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? "1" : "0";
                    // Among duplicate rows for the same dimension, "1" wins and is kept; a "0"
                    // never replaces it.
                    if (null != map.get(dimId) && Objects.equals("1", map.get(dimId))) {
                        continue;
                    }
                    map.put(dimId, includeSubStr);

                }
                return null;
            }
        });
        return map;
    }


    /**
     * 用户 - 角色 - 组织模式
     * @param commParam 查询参数
     */
    private static Map<Long, String> getGetHasPermDimObjByUserRole(Map<String, Object> commParam) {
        // Mirrors the user-group query, but reads direct user-role rows, whose columns are forgid
        // and fisincludesuborg.
        Set<String> rpdRoleIdSet = null;
        boolean needQueryRpd = (boolean) commParam.get("needQueryRpd");
        // 需要根据应用, entity, perm取角色id
        if (needQueryRpd) {
            // The role set stored by getGetHasPermDimObj is reused when present; otherwise the
            // same role query runs here.
            if (null == commParam.get("rpdRoleIdSet")) {
                rpdRoleIdSet = getRoleIdByAppEntPermItem(commParam);
            } else {
                rpdRoleIdSet = (Set<String>) commParam.get("rpdRoleIdSet");
            }
            // Role filtering with no matching role gives an empty result and skips the SQL.
            if (null == rpdRoleIdSet || rpdRoleIdSet.isEmpty()) {
                return new HashMap<>(8);
            }
        }

        SqlBuilder sb = new SqlBuilder();
        // 有效期控制
        // fstarttime, fendtime
        sb.append("select distinct a.forgid, a.fisincludesuborg ", new Object[0]);
        sb.append(" , a.fstarttime, a.fendtime ", new Object[0]);
        sb.append(" from t_perm_userrole a ", new Object[0]);
        // The inner join drops user-role rows whose role is missing from the role table, and
        // allows the enabled-flag filter below.
        sb.append(" inner join t_perm_role b on a.froleid = b.fid ", new Object[0]);
        sb.append(" where 1=1 ", new Object[0]);
        if (null != commParam.get("userId")) {
            sb.append(" and a.fuserid = ? ", commParam.get("userId"));
        }
        if (null != rpdRoleIdSet && !rpdRoleIdSet.isEmpty()) {
            sb.appendIn(" and a.froleid ", rpdRoleIdSet.toArray());
        }
        Set<String> dimTypeSet = (Set<String>) commParam.get("dimTypeSet");
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            sb.appendIn(" and a.fdimtype ", dimTypeSet.toArray());
        }

        // The role enabled flag defaults to "1" when commParam has no enable value.
        String enable = "1";
        if (null != commParam.get("enable")) {
            enable = (String) commParam.get("enable");
        }
        sb.append(" and b.fenable = ? ", enable);
        Map<Long, String> map = new HashMap<>(8);
        boolean enableValidateTime = (boolean) commParam.get("enableValidateTime");
        DB.query(DBRoute.basedata, sb, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    if (enableValidateTime) {
                        // 有效期控制
                        String startTimeStr = rs.getString("fstarttime");
                        String endTimeStr = rs.getString("fendtime");
                        // Same rule as the group query: parse the first 19 characters, and treat
                        // an empty value as an open bound.
                        Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19)
                                , "yyyy-MM-dd HH:mm:ss");
                        Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19)
                                , "yyyy-MM-dd HH:mm:ss");
                        if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                            // 不在有效期内
                            continue;
                        }
                    }
                    Long dimId = rs.getLong("forgid");
                    String includeSubStr = rs.getString("fisincludesuborg");
                    // Normalising to "1"/"0" lets the merge in getGetHasPermDimObj compare flags
                    // with a plain string equality check.
                    includeSubStr = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? "1" : "0";
                    if (null != map.get(dimId) && Objects.equals("1", map.get(dimId))) {
                        continue;
                    }
                    map.put(dimId, includeSubStr);
                }
                return null;
            }
        });
        return map;
    }

    /**
     * Always returns a new PermLevelHash built from false and an empty map; req is not read.
     */
    @Deprecated
    public static PermLevelHash getPermLevelHash(GetPermLevelHashReq req) {
        return new PermLevelHash(false, new HashMap(0));
    }

    /**
     * 根据roleId或角色编码 取 角色id -> 用户id集合
     * <pre>
     *     有效期控制、用户启用状态 任一条件不满足时，无对应的用户id
     * </pre>
     *
     * @param roleIdSet        角色id集合
     * @param roleNumberSet    角色编码集合
     * @param selectTPermRole 为"1"时只保留角色表中存在的角色
     * @param selectTSecUser  为"1"时按用户启用状态过滤用户
     * @param userEnable       用户启用状态。空 不根据此状态 过滤 用户
     * @param enableValidateTime  是否开启有效期控制 true 开启 false 关闭
     * @return Map(roleId, userId集合)
     */
    private static Map<String, Set<Long>> getUserIdSetByUserRole(Set<String> roleIdSet
            , Set<String> roleNumberSet, String selectTPermRole, String selectTSecUser, String userEnable, boolean enableValidateTime) {
        // At least one of the two sets must be non-empty; otherwise the result is an empty map
        // with no query.
        if ((null == roleIdSet || roleIdSet.isEmpty())
                && (null == roleNumberSet || roleNumberSet.isEmpty())) {
            return new HashMap<>(0);
        }

        Map<String, Set<Long>> roleUserIdMap = new HashMap<>(8);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.froleid, a.fuserid", new Object[0]);
        // The time columns are selected only when validity control is on, and they are read only
        // in that case below.
        if (enableValidateTime) {
            sqlBuilder.append(", a.fstarttime, a.fendtime ", new Object[0]);
        }
        sqlBuilder.append(" from t_perm_userrole a where 1=1 ", new Object[0]);
        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            sqlBuilder.appendIn(" and a.froleid", roleIdSet.toArray());
        }

        // Role numbers are turned into ids through getRoleNumIdMap. When both sets are given, the
        // two IN clauses are ANDed, so only roles in both take part.
        if (null != roleNumberSet && !roleNumberSet.isEmpty()) {
            Map<String, String> roleNumIdMap =  getRoleNumIdMap(roleNumberSet);
            Set<String> roleIdByNum = new HashSet<>(roleNumIdMap.values());
            sqlBuilder.appendIn(" and a.froleid", roleIdByNum.toArray());
        }

        DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    if (enableValidateTime) {
                        // 有效期控制
                        String startTimeStr = rs.getString("fstarttime");
                        String endTimeStr = rs.getString("fendtime");
                        Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19)
                                , "yyyy-MM-dd HH:mm:ss");
                        Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19)
                                , "yyyy-MM-dd HH:mm:ss");
                        if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                            continue;
                        }
                    }
                    String froleid = rs.getString("froleid");
                    long fuserid = rs.getLong("fuserid");
                    // Groups user ids by role id; a role appears as a key only if at least one of
                    // its rows passed the time check.
                    roleUserIdMap.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(fuserid);
                }
                return null;
            }
        });
        if (null == roleUserIdMap || roleUserIdMap.isEmpty()) {
            return new HashMap<>(0);
        }
        Set<String> roleIds = new HashSet<>(roleUserIdMap.keySet());

        // When selectTPermRole is "1", roles are checked against the perm_role entity; if none of
        // them exist there, the whole result is empty.
        if (Objects.equals("1", selectTPermRole)) {
            DynamicObjectCollection doc = QueryServiceHelper.query("perm_role", "id", new QFilter[]{new QFilter("id", "in", roleIds)});
            if (null == doc || doc.isEmpty()) {
                // 空
                return new HashMap<>(0);
            }
            Set<String> collect = doc.stream().map(dyn -> dyn.getString("id")).collect(Collectors.toSet());
            // Removal goes through the iterator so the map can shrink while it is being walked.
            Iterator<Map.Entry<String, Set<Long>>> iterator = roleUserIdMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Set<Long>> entry = iterator.next();
                if (!collect.contains(entry.getKey())) {
                    iterator.remove();
                }
            }

        }

        if (null == roleUserIdMap || roleUserIdMap.isEmpty()) {
            return new HashMap<>(0);
        }

        // 不为空表示有效
        if (StringUtils.isNotEmpty(userEnable) && Objects.equals("1", selectTSecUser)) {
            Set<Long> uIds = new HashSet<>(8);
            Set<Long> allUserId = roleUserIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            Map<Long, Boolean> userEnableMap = UserHelper.getUserEnableMap(allUserId);

            // userEnable "1" keeps enabled users; any other non-empty value keeps disabled users
            // instead.
            Boolean userEnableBoolean = Objects.equals("1", userEnable) ? Boolean.TRUE : Boolean.FALSE;

            // Only ids present in userEnableMap with the wanted status are kept, so users absent
            // from that map are dropped.
            for (Map.Entry<Long, Boolean> ue : userEnableMap.entrySet()) {
                if (ue.getValue().equals(userEnableBoolean)) {
                    uIds.add(ue.getKey());
                }
            }
            Iterator<Map.Entry<String, Set<Long>>> iterator = roleUserIdMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Set<Long>> entry = iterator.next();
                Set<Long> value = entry.getValue();
                if (null != value && !value.isEmpty()) {
                    // Each role's set is replaced in place by its intersection with the kept
                    // users. A role may end with an empty set, but it stays in the map as a key.
                    Set<Long> intersection = ListUtil.intersection(uIds, new HashSet<>(value));
                    entry.getValue().clear();
                    entry.getValue().addAll(intersection);
                }
            }
        }
        return roleUserIdMap;
    }

    private static Map<String, Map<Long, Boolean>> getRoleDimIncludeSubMapByUserRole(Long userId
            , Set<String> dimTypeSet, String selectTPermRole, String enable, boolean enableValidateTime) {
        // A null userId gives an empty map; one user is always required because the WHERE clause
        // binds it.
        if (null == userId) {
            return new HashMap<>(0);
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.froleid, a.forgid, a.fisincludesuborg", new Object[0]);
        if (enableValidateTime) {
            sqlBuilder.append(", a.fstarttime, a.fendtime ", new Object[0]);
        }
        sqlBuilder.append(" from t_perm_userrole a", new Object[0]);
        // The role table is joined when existence must be checked or when enable is given, because
        // the fenable filter refers to alias b.
        if (Objects.equals("1", selectTPermRole) || StringUtils.isNotEmpty(enable)) {
            sqlBuilder.append(" inner join t_perm_role b on b.fid = a.froleid", new Object[0]);
        }
        // A role that is missing from the role table is dropped by the inner join whenever that
        // join is present.
        sqlBuilder.append(" where a.fuserid = ? ", userId);
        if (StringUtils.isNotEmpty(enable)) {
            sqlBuilder.append(" and b.fenable = ? ", enable);
        }
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            sqlBuilder.appendIn(" and a.fdimtype", dimTypeSet.toArray());
        }

        Map<String, Map<Long, Boolean>> mapByUserId = new HashMap<>(8);
        DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    if (enableValidateTime) {
                        // 有效期控制
                        String startTimeStr = rs.getString("fstarttime");
                        String endTimeStr = rs.getString("fendtime");
                        Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19)
                                , "yyyy-MM-dd HH:mm:ss");
                        Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19)
                                , "yyyy-MM-dd HH:mm:ss");
                        if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                            continue;
                        }
                    }
                    // The result is shaped role id to dimension id to include-subordinates, built
                    // for the single user.
                    String froleid = rs.getString("froleid");
                    Long dimId = rs.getLong("forgid");
                    String includeSubStr = rs.getString("fisincludesuborg");
                    includeSubStr = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? "1" : "0";
                    Boolean includeSub = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? true : false;
                    // True overwrites and false is put only if absent, so true wins in either row
                    // order. For example, rows (r1,100,"0") then (r1,100,"1") give r1→{100:true},
                    // and the reverse order gives the same result.
                    if (Boolean.TRUE.equals(includeSub)) {
                        mapByUserId.computeIfAbsent(froleid, k -> new HashMap<>(8)).put(dimId, includeSub);
                    } else {
                        mapByUserId.computeIfAbsent(froleid, k -> new HashMap<>(8)).putIfAbsent(dimId, includeSub);
                    }
                }
                return null;
            }
        });
        return mapByUserId;
    }
}
