/*
 * Works out which permission roles apply to a user, either assigned directly in t_perm_userrole or
 * inherited through the user's groups in t_perm_usrgrprole. It also maps roles to the users who
 * hold them through groups, and maps roles to dimension ids with an include-subordinates flag.
 * Each method builds one SqlBuilder query on the basedata route and adds each optional condition
 * only when its argument is non-empty. When validation is on, rows whose start/end window fails
 * PermCommonUtil.isInValidateTime are dropped. The role-id lookups can then narrow their result by
 * a second, unkeyed query on t_perm_rolepermdetial over the permission route, intersected in
 * memory. The methods share no state; each call stands alone.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class PermRoleHelper {

    /**
     * Returns the role ids assigned directly to the user; a null userId gives an empty set without
     * touching the database. The orgView condition uses the os alias, which exists only when
     * selectTOrgStructure is non-empty, so the two are passed together. When
     * selectTPermRolePermDetail is non-empty, only roles that have a detail row matching appId,
     * entityNum and permItemId are kept.
     */
    private static Set<String> getRoleIdsByUserRole(Long userId, final String appId, final String entityNum,
            final String permItemId, final String enable, Set<String> dimTypeSet, Set<Long> dimIdSet,
            final String orgView, final String selectTOrgStructure, final String includeSub,
            final String selectTPermRolePermDetail, final boolean enableValidateTime) {
        if (null == userId) {
            return new HashSet<>(0);
        }
        // 根据 userId 获取用户关联的角色
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The time columns are selected only when validation is on, because the row handler reads
        // them only in that case.
        sqlBuilder.append("select a.fid");
        if (enableValidateTime) {
            sqlBuilder.append(", b.fstarttime, b.fendtime ");
        }
        sqlBuilder.append(" from t_perm_role a");
        sqlBuilder.append(" inner join t_perm_userrole b on b.froleid = a.fid");
        // The join ties each user-role row to its org through forgid; the view filter further down
        // relies on it.
        if (StringUtils.isNotEmpty(selectTOrgStructure)) {
            // 组织结构关联查询
            sqlBuilder.append(" inner join t_org_structure os on os.forgid = b.forgid ");
        }
        sqlBuilder.append(" where b.fuserid = ? ", userId);
        if (StringUtils.isNotEmpty(enable)) {
            // 过滤启用标志
            sqlBuilder.append(" and a.fenable = ? ", enable);
        }
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // 维度类型
            sqlBuilder.appendIn(" and b.fdimtype", dimTypeSet.toArray());
        }
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            // 维度 id
            sqlBuilder.appendIn(" and b.forgid", dimIdSet.toArray());
        }
        if (StringUtils.isNotEmpty(orgView)) {
            // 组织结构视图
            String[] suitableViewId = OrgHelper.getSuitableViewId(orgView);
            // Only the second element of the returned array is used as the view id; a null or
            // shorter array leaves the view unfiltered.
            if (null != suitableViewId && suitableViewId.length >= 2) {
                sqlBuilder.append(" and os.fviewid = ? ", Long.valueOf(suitableViewId[1]));
            }
        }
        if (StringUtils.isNotEmpty(includeSub)) {
            //按是否包含下级过滤角色
            sqlBuilder.append(" and b.fisincludesuborg = ? ", includeSub);
        }
        
        // roleId
        final Set<String> roleIdByUser = new HashSet<>(8);
        // A role can have several assignment rows for the user; the set keeps one id, and one row
        // inside its window is enough to include the role.
        DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Void>() {
            @Override
            public Void handle(final ResultSet rs) throws Exception {
                while (rs.next()) {
                    if (enableValidateTime) {
                        String startTimeStr = rs.getString("fstarttime");
                        String endTimeStr = rs.getString("fendtime");
                        // Only the first 19 characters are parsed, matching the length of the
                        // yyyy-MM-dd HH:mm:ss pattern, so any fractional-second suffix in the
                        // stored text is dropped. An empty value becomes null and is handed to
                        // isInValidateTime as such.
                        Date startTime = StringUtils.isEmpty(startTimeStr) ? null :
                                DateUtil.toDate(startTimeStr.substring(0,19), "yyyy-MM-dd HH:mm:ss");
                        Date endTime = StringUtils.isEmpty(endTimeStr) ? null :
                                DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                        //验证角色的生效失效时间范围
                        if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                            continue;
                        }
                    }
                    roleIdByUser.add(rs.getString("fid"));
                }
                return null;
            }
        });
        
        if (null != roleIdByUser && !roleIdByUser.isEmpty()) {
            // Without the detail flag the directly assigned roles are returned unfiltered.
            if (StringUtils.isEmpty(selectTPermRolePermDetail)) {
                return roleIdByUser;
            }
            sqlBuilder = new SqlBuilder();
            // The detail query carries no role-id condition, so with appId, entityNum and
            // permItemId all empty it reads every detail row. Matching against the user's roles
            // happens in the handler, for example user roles {r1, r2} and detail rows r2, r3 give
            // {r2}.
            sqlBuilder.append("select froleid from t_perm_rolepermdetial");
            sqlBuilder.append(" where 1=1 ");
            if (StringUtils.isNotEmpty(appId)) {
                // 应用 id
                sqlBuilder.append(" and fbizappid = ? ", appId);
            }
            if (StringUtils.isNotEmpty(entityNum)) {
                // 实体类型
                sqlBuilder.append(" and fentitytypeid = ? ", entityNum);
            }
            if (StringUtils.isNotEmpty(permItemId)) {
                // 权限项
                sqlBuilder.append(" and fpermitemid = ? ", permItemId);
            }
            final Set<String> resultRoleIdSet = new HashSet<>(8);
            // This query runs on the permission route, unlike the basedata route of the role
            // query.
            DB.query(DBRoute.permission, sqlBuilder, new ResultSetHandler<Void>() {
                @Override public Void handle(final ResultSet rs) throws Exception {
                    while (rs.next()) {
                        String froleid = rs.getString("froleid");
                        if (StringUtils.isEmpty(froleid) || !roleIdByUser.contains(froleid)) {
                            continue;
                        }
                        resultRoleIdSet.add(froleid);
                    }
                    return null;
                }
            });
            // The result can be empty when no detail row matches any of the user's roles.
            return resultRoleIdSet;
            
        }
        
        // 没有满足条件的角色
        return new HashSet<>(0);
    }
    
    /**
     * Builds a map from role id to the ids of users who hold the role through user groups. If both
     * roleIdSet and roleNumberSet are given, two IN conditions on froleid are ANDed, so a role
     * must appear in both to be returned. Empty or null inputs for both give an empty map.
     */
    @SuppressWarnings("unused")
    private static Map<String, Set<Long>> getUserIdSetByUsrGrpRole(Set<String> roleIdSet, Set<String> roleNumberSet, final String selectTPermRole, final String selectTSecUser, final String userEnable, final boolean enableValidateTime) {
        if ((null == roleIdSet || roleIdSet.isEmpty()) && (null == roleNumberSet || roleNumberSet.isEmpty())) {
            return new HashMap<>(0);
        }

        final Map<String, Set<Long>> roleGrpMap = new HashMap<>(8);
        
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.froleid, a.fusrgrpid");
        if (enableValidateTime) {
        	sqlBuilder.append(", a.fstarttime, a.fendtime ");
        }
        sqlBuilder.append(" from t_perm_usrgrprole a where 1=1 ");
        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            // 过滤用户组关联的角色
            sqlBuilder.appendIn(" and a.froleid", roleIdSet.toArray());
        }
        if (null != roleNumberSet && !roleNumberSet.isEmpty()) {
            // Role numbers are turned into ids through getRoleNumIdMap, and only the ids, which
            // are the map's values, go into the condition.
            final Map<String, String> roleNumIdMap = PermRoleHelper.getRoleNumIdMap(roleNumberSet);
            Set<String> roleIdByNum = new HashSet<>(roleNumIdMap.values());
            sqlBuilder.appendIn(" and a.froleid", roleIdByNum.toArray());
        }
        DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Void>() {
            @Override
            public Void handle(final ResultSet rs) throws Exception {
                while (rs.next()) {
                    if (enableValidateTime) {
                        String startTimeStr = rs.getString("fstarttime");
                        String endTimeStr = rs.getString("fendtime");
                        Date startTime = StringUtils.isEmpty(startTimeStr) ? null : 
                                DateUtil.toDate(startTimeStr.substring(0,19), "yyyy-MM-dd HH:mm:ss");
                        Date endTime = StringUtils.isEmpty(endTimeStr) ? null : 
                                DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                        //验证角色的生效失效时间范围
                        if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                            continue;
                        }
                    }
	                String froleid = rs.getString("froleid");
	                long fusrgrpid = rs.getLong("fusrgrpid");
	                // Group ids gather per role. getLong reads a null fusrgrpid as 0.
	                roleGrpMap.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(fusrgrpid);
                }
                return null;
            }
        });
        if (null == roleGrpMap || roleGrpMap.isEmpty()) {
            return new HashMap<>(0);
        }

        // 根据角色 id 从角色表中过滤出存在的角色数据
        Set<String> roleIds = new HashSet<>(roleGrpMap.keySet());
        // Only when selectTPermRole is "1" are roles missing from perm_role dropped. If none of
        // them exist, the method returns an empty map at once.
        if (Objects.equals("1", selectTPermRole)) {
            DynamicObjectCollection doc =
                QueryServiceHelper.query("perm_role", "id", new QFilter[] {new QFilter("id", "in", roleIds),});
            if (null == doc || doc.isEmpty()) {
                return new HashMap<>(0);
            }
            Set<String> collect = doc.stream().map(dyn -> dyn.getString("id")).collect(Collectors.toSet());
            // Removal goes through the iterator so the map can be changed while it is walked.
            Iterator<Entry<String, Set<Long>>> iterator = roleGrpMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, Set<Long>> entry = iterator.next();
                if (!collect.contains(entry.getKey())) {
                    iterator.remove();
                }
            }
        }

        if (null == roleGrpMap || roleGrpMap.isEmpty()) {
            return new HashMap<>(0);
        }

        Map<String, Set<Long>> roleUserIdMap = new HashMap<>(8);
        for (Entry<String, Set<Long>> roleGrp : roleGrpMap.entrySet()) {
            String roleId = roleGrp.getKey();
            Set<Long> grps = roleGrp.getValue();
            // Blank role ids and roles without groups are left out of the result map entirely.
            if (StringUtils.isEmpty(roleId) || null == grps || grps.isEmpty()) {
                continue;
            }
            // 获取用户组下的用户 Id
            Set<Long> userListBySet = UserGroupHelper.getUserListBySet(grps);
            roleUserIdMap.put(roleId, userListBySet);
        }

        // User enable filtering applies only when userEnable is non-empty and selectTSecUser is
        // "1"; otherwise every group member is returned.
        if (StringUtils.isEmpty(userEnable) || !Objects.equals("1", selectTSecUser)) {
            return roleUserIdMap;
        }

        Set<Long> uIds = new HashSet<>(8);
        Set<Long> allUserId = roleUserIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());

        Map<Long, Boolean> userEnableMap = UserHelper.getUserEnableMap(allUserId);
        // Only "1" means enabled; any other non-empty value, such as "0", keeps disabled users
        // instead.
        Boolean userEnableBoolean = Objects.equals("1", userEnable) ? Boolean.TRUE : Boolean.FALSE;
        for (Entry<Long, Boolean> ue : userEnableMap.entrySet()) {
            // Users that getUserEnableMap does not return are never added to uIds, so they are
            // dropped from every role.
            if (ue.getValue().equals(userEnableBoolean)) {
                uIds.add(ue.getKey());
            }
        }
        
        Iterator<Entry<String, Set<Long>>> iterator = roleUserIdMap.entrySet().iterator();
        Entry<String, Set<Long>> entry;
        Set<Long> value, intersection;
        while (iterator.hasNext()) {
        	entry = iterator.next();
        	value = entry.getValue();
        	if (null == value || value.isEmpty()) {
        		continue;
        	}
        	// The value is copied before the intersection, and the entry's own set is then cleared
        	// and refilled in place. A role whose users all fail the filter stays in the map with
        	// an empty set.
        	intersection = ListUtil.intersection(uIds, new HashSet<>(value));
        	entry.getValue().clear();
        	entry.getValue().addAll(intersection);
        }
        
        return roleUserIdMap;
    }

    /**
     * Maps each role the user reaches through groups to its dimension ids and whether subordinates
     * are included. A null userId or a user in no group gives an empty map. The join on
     * t_perm_role is added when selectTPermRole is "1" or enable is set, because the enable
     * condition refers to alias b.
     */
    private static Map<String, Map<Long, Boolean>> getRoleDimIncludeSubMapByUsrGrpRole(final Long userId, Set<String> dimTypeSet, final String selectTPermRole, final String enable, final boolean enableValidateTime) {
        if (null == userId) {
            return new HashMap<>(0);
        }

        // 根据用户 Id 获取该用户归属的用户组集合
        Set<Long> usrGrpIdSet = UserHelper.getUsrGrpId(userId);
        if (null == usrGrpIdSet || usrGrpIdSet.isEmpty())
            return new HashMap<>(0);

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select  a.froleid, a.fdimid, a.fincludesub");
        if (enableValidateTime) {
        	sqlBuilder.append(", a.fstarttime, a.fendtime ");
        }
        sqlBuilder.append(" from t_perm_usrgrprole a");
        if (Objects.equals("1", selectTPermRole) 
        		|| StringUtils.isNotEmpty(enable)) {
            sqlBuilder.append(" inner join t_perm_role b on b.fid = a.froleid");
        }
        // Group ids lead the WHERE clause, so further conditions are appended with "and".
        sqlBuilder.appendIn(" where a.fusrgrpid", usrGrpIdSet.toArray());
        if (StringUtils.isNotEmpty(enable)) {
            sqlBuilder.append(" and b.fenable = ? ", enable);
        }
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // 过滤维度类型
            sqlBuilder.appendIn(" and a.fdimtype", dimTypeSet.toArray());
        }
        Map<String, Map<Long, Boolean>> mapByUsrGrp = new HashMap<>(8);
        DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Void>() {
            @Override
            public Void handle(final ResultSet rs) throws Exception {
                while (rs.next()) {
                    if (enableValidateTime) {
                        String startTimeStr = rs.getString("fstarttime");
                        String endTimeStr = rs.getString("fendtime");
                        Date startTime = StringUtils.isEmpty(startTimeStr) ? null : 
                                DateUtil.toDate(startTimeStr.substring(0,19), "yyyy-MM-dd HH:mm:ss");
                        Date endTime = StringUtils.isEmpty(endTimeStr) ? null : 
                                DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                        //验证角色的生效失效时间范围
                        if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                            continue;
                        }
                    }
                    String froleid = rs.getString("froleid");
                    // getLong turns a null fdimid into 0, so such rows share the dimension key 0.
                    Long dimId = rs.getLong("fdimid");
                    String includeSubStr = rs.getString("fincludesub");
                    // Only empty or "0" count as false; any other stored value is taken as
                    // including subordinates.
                    includeSubStr = StringUtils.isEmpty(includeSubStr) || "0".equals(includeSubStr) ? "0" : "1";
                    Boolean includeSub = (StringUtils.isEmpty(includeSubStr) || "0".equals(includeSubStr)) ? Boolean.FALSE : Boolean.TRUE;
                    // Within a role and dimension, a true flag overwrites and a false one is only
                    // set when the key is absent. So rows 0 and 1 for the same pair give true in
                    // either order.
                    if (Boolean.TRUE.equals(includeSub)) {
                        mapByUsrGrp.computeIfAbsent(froleid, k -> new HashMap<>(8)).put(dimId, includeSub);
                    } else {
                        mapByUsrGrp.computeIfAbsent(froleid, k -> new HashMap<>(8)).putIfAbsent(dimId, includeSub);
                    }
                }
                return null;
            }
        });
        return mapByUsrGrp;
    }

    /**
     * Returns the role ids the user holds through user groups, with the same filters as the direct
     * lookup. Here the dimension column is fdimid and the include-subordinates column is
     * fincludesub. A null userId or no groups returns an empty set before any role query runs.
     */
    private static Set<String> getRoleIdsByUsrGrpRole(Long userId, final String appId, final String entityNum,
            final String permItemId, final String enable, Set<String> dimTypeSet, Set<Long> dimIdSet,
            final String orgView, final String selectTOrgStructure, final String includeSub,
            final String selectTPermRolePermDetail, final boolean enableValidateTime) {
        if (null == userId) {
            return new HashSet<>(0);
        }

        // 根据用户 Id 获取该用户归属的用户组集合
        Set<Long> usrGrpIdSet = UserHelper.getUsrGrpId(userId);
        if (null == usrGrpIdSet || usrGrpIdSet.isEmpty())
            return new HashSet<>(0);

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.fid");
        if (enableValidateTime) {
        	sqlBuilder.append(", b.fstarttime, b.fendtime ");
        }
        sqlBuilder.append(" from t_perm_role a");
        sqlBuilder.append(" inner join t_perm_usrgrprole b on b.froleid = a.fid");
        if (StringUtils.isNotEmpty(selectTOrgStructure)) {
            // The org join uses the group row's fdimid, and the orgView condition depends on this
            // os alias.
            sqlBuilder.append(" inner join t_org_structure os on os.forgid = b.fdimid ");
        }
        sqlBuilder.appendIn(" where b.fusrgrpid", usrGrpIdSet.toArray());
        if (StringUtils.isNotEmpty(enable)) {
            sqlBuilder.append(" and a.fenable = ? ", enable);
        }
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            sqlBuilder.appendIn(" and b.fdimtype", dimTypeSet.toArray());
        }
        // 组织 Id 过滤
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sqlBuilder.appendIn(" and b.fdimid", dimIdSet.toArray());
        }

        if (StringUtils.isNotEmpty(orgView)) {
            String[] suitableViewId = OrgHelper.getSuitableViewId(orgView);
            // As in the direct lookup, a view array shorter than two leaves the view unfiltered.
            if (null != suitableViewId && suitableViewId.length >= 2) {
                sqlBuilder.append(" and os.fviewid = ? ", Long.valueOf(suitableViewId[1]));
            }
        }
        if (StringUtils.isNotEmpty(includeSub)) {
            //按是否包含下级过滤角色
            sqlBuilder.append(" and b.fincludesub = ? ", includeSub);
        }
        
        // roleId
        final Set<String> roleIdByUsrGrp = new HashSet<>(8);
        DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Void>() {
            @Override
            public Void handle(final ResultSet rs) throws Exception {
                while (rs.next()) {
                    if (enableValidateTime) {
                        String startTimeStr = rs.getString("fstarttime");
                        String endTimeStr = rs.getString("fendtime");
                        // The same 19-character truncation and null handling as the direct lookup
                        // apply to the group assignment window.
                        Date startTime = StringUtils.isEmpty(startTimeStr) ? null :
                                DateUtil.toDate(startTimeStr.substring(0,19), "yyyy-MM-dd HH:mm:ss");
                        Date endTime = StringUtils.isEmpty(endTimeStr) ? null :
                                DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                        //验证角色的生效失效时间范围
                        if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                            continue;
                        }
                    }
                    // Roles reached through several groups are kept once.
                    roleIdByUsrGrp.add(rs.getString("fid"));
                }
                return null;
            }
        });

        // 没有满足条件的角色
        if (null == roleIdByUsrGrp || roleIdByUsrGrp.isEmpty()) {
            return new HashSet<>(0);
        }

        // With no detail flag the group-derived roles are returned as found.
        if (StringUtils.isEmpty(selectTPermRolePermDetail)) {
            return roleIdByUsrGrp;
        }
        sqlBuilder = new SqlBuilder();
        // The detail rows are not keyed by role, so filtering to the user's group roles happens
        // while reading them.
        sqlBuilder.append("select froleid from t_perm_rolepermdetial");
        sqlBuilder.append(" where 1=1 ");
        if (StringUtils.isNotEmpty(appId)) {
            // 应用 id
            sqlBuilder.append(" and fbizappid = ? ", appId);
        }
        if (StringUtils.isNotEmpty(entityNum)) {
            // 实体类型
            sqlBuilder.append(" and fentitytypeid = ? ", entityNum);
        }
        if (StringUtils.isNotEmpty(permItemId)) {
            // 权限项
            sqlBuilder.append(" and fpermitemid = ? ", permItemId);
        }
        final Set<String> resultRoleIdSet = new HashSet<>(8);
        DB.query(DBRoute.permission, sqlBuilder, new ResultSetHandler<Void>() {
            @Override public Void handle(final ResultSet rs) throws Exception {
                while (rs.next()) {
                    String froleid = rs.getString("froleid");
                    // Blank role ids and roles the user does not hold through a group are skipped.
                    if (StringUtils.isEmpty(froleid) || !roleIdByUsrGrp.contains(froleid)) {
                        continue;
                    }
                    resultRoleIdSet.add(froleid);
                }
                return null;
            }
        });

        return resultRoleIdSet;
    }

}
