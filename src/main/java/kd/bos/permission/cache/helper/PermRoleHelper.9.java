/*
 * Resolves which permission items and dimension scopes a user gets through enabled roles, either
 * assigned directly to the user or through the user's groups. Every method runs two queries: one
 * for the qualifying role ids, and one for role-to-permission detail rows. The second result is
 * then filtered or joined in memory on role id. When PermCommonUtil reports validity time as
 * enabled, each role assignment's start and end time are read and out-of-range rows are dropped.
 * The two level-hash methods fold the joined data into a PermLevelHash, returned under the
 * "permLevelHash" key of a fresh map.
 */
package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.PermLevelHash;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 角色权限工具类
 */
@SdkInternal
public class PermRoleHelper {

	/**
	 * 获取角色关联的功能
	 * 注意：该方法只能供内部使用
	 * @param userId 当前用户ID
	 * @param appId 应用ID
	 * @param entityNum 功能标识
	 */
	private static Set<String> getPermItemIdsByUserRole(Long userId, String appId, String entityNum, boolean enableValidateTime) {
		// A null or zero user, or an empty app or entity number, yields an empty mutable set
		// without touching the database.
		if (null == userId || Objects.equals(0L, userId) || StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNum)) {
			return new HashSet<>(0);
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select a.fid", new Object[0]);
		// The time columns are selected only when validity checking is on, because the handler
		// reads them only under the same flag.
		if (enableValidateTime) {
			sqlBuilder.append(", b.fstarttime, b.fendtime ", new Object[0]);
		}
		sqlBuilder.append(" from t_perm_role a", new Object[0]);
		sqlBuilder.append(" inner join t_perm_userrole b on b.froleid = a.fid", new Object[0]);
		sqlBuilder.append(" where b.fuserid = ? ", new Object[] { userId });
		sqlBuilder.append(" and a.fenable ='1' ", new Object[0]);
		Set<String> roleIdByUser = new HashSet<String>(8);
		// Role ids are read on the basedata route, while the detail rows below are read on the
		// permission route.
		DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Void>() {

			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					if (enableValidateTime) {
						String startTimeStr = rs.getString("fstarttime");
						String endTimeStr = rs.getString("fendtime");
						// A non-empty time string must hold at least 19 characters, or substring
						// throws; any trailing part such as fractional seconds is cut so the text
						// fits yyyy-MM-dd HH:mm:ss.
						Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
						Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
						// An empty time column becomes a null bound passed to isInValidateTime,
						// and rows it rejects contribute no role.
						if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
							continue;
						}
					}
					roleIdByUser.add(rs.getString("fid"));
				}
				return null;
			}
		});
		// With no valid role, the second query is skipped entirely.
		if (null == roleIdByUser || roleIdByUser.isEmpty()) {
			return new HashSet<>(0);
		}
		sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fpermitemid, froleid from t_perm_rolepermdetial", new Object[0]);
		sqlBuilder.append(" where fbizappid = ? ", new Object[] { appId });
		sqlBuilder.append(" and fentitytypeid = ? ", new Object[] { entityNum });
		Set<String> permItemIdSet = new HashSet<String>(8);
		// All detail rows for the app and entity are fetched, and role membership is checked in
		// memory against roleIdByUser instead of in the SQL.
		DB.query(DBRoute.permission, sqlBuilder, new ResultSetHandler<Void>() {

			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					String froleid = rs.getString("froleid");
					String permItemID = rs.getString("fpermitemid");
					// Rows whose role is not one of the user's valid roles are dropped, so the
					// result holds only items granted through those roles, with duplicates
					// collapsed by the set.
					if ((StringUtils.isEmpty(froleid) && StringUtils.isEmpty(permItemID)) || !roleIdByUser.contains(froleid)) {
						continue;
					}
					permItemIdSet.add(permItemID);
				}
				return null;
			}
		});
		return permItemIdSet;
	}

	/**
	 * 获取用户组的角色关联的功能
	 * 注意：该方法只能供内部使用
	 * @param userId 
	 * @param appId
	 * @param entityNum
	 */
	private static Set<String> getPermItemIdsByUsrGrpRole(Long userId, String appId, String entityNum, boolean enableValidateTime) {
		if (null == userId || Objects.equals(0L, userId) || StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNum)) {
			return new HashSet<>(0);
		}
		// Group ids come from UserHelper.getUsrGrpId; a user in no group gets an empty set before
		// any role query runs.
		Set<Long> usrGrpIdSet = UserHelper.getUsrGrpId(userId);
		if(null == usrGrpIdSet || usrGrpIdSet.isEmpty()) {
			return new HashSet<>(0);
		}
		
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select a.fid", new Object[0]);
		if(enableValidateTime) {
			sqlBuilder.append(", b.fstarttime, b.fendtime ", new Object[0]);
		}
		sqlBuilder.append(" from t_perm_role a", new Object[0]);
		sqlBuilder.append(" inner join t_perm_usrgrprole b on b.froleid = a.fid", new Object[0]);
		sqlBuilder.append(" where a.fenable ='1' ", new Object[0]);
		// The group ids are expanded into an IN condition on b.fusrgrpid, so one query covers
		// every group the user belongs to.
		sqlBuilder.appendIn(" and b.fusrgrpid", usrGrpIdSet.toArray());
		Set<String> roleIdByUsrGrp = new HashSet<String>(8);
		DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Void>() {

			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					if (enableValidateTime) {
						String startTimeStr = rs.getString("fstarttime");
						String endTimeStr = rs.getString("fendtime");
						Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
						Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
						if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
							continue;
						}
					}
					roleIdByUsrGrp.add(rs.getString("fid"));
				}
				return null;
			}
		});

		// Same short-circuit as the direct-role path: no valid group role, no detail query.
		if (null == roleIdByUsrGrp || roleIdByUsrGrp.isEmpty()) {
			return new HashSet<>(0);
		}
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fpermitemid, froleid from t_perm_rolepermdetial", new Object[0]);
		sql.append(" where fbizappid = ? ", new Object[] { appId });
		sql.append(" and fentitytypeid = ? ", new Object[] { entityNum });
		Set<String> permItemIdSet = new HashSet<String>(8);
		DB.query(DBRoute.permission, sql, new ResultSetHandler<Void>() {

			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					String froleid = rs.getString("froleid");
					String permItemID = rs.getString("fpermitemid");
					// Identical in-memory role filter, here against the group-derived role ids.
					if ((StringUtils.isEmpty(froleid) && StringUtils.isEmpty(permItemID)) || !roleIdByUsrGrp.contains(froleid)) {
						continue;
					}
					permItemIdSet.add(permItemID);
				}
				return null;
			}
		});
		return permItemIdSet;
	}

	/**
	 * 获取用户的角色关联的权限粒度
	 * 注意：该方法只能供内部使用
	 */
	private static Map<String, Object> getUsrPermLevelHashMap(final Map<String, Object> param) {
		// The param map must carry "userId" and "appId"; a missing key yields a PermLevelHash with
		// no include-sub flag and an empty map.
		Map<String, Object> resultMap = new HashMap<>(8);
		Object userIdObj = param.get("userId");
		Object appIdObj = param.get("appId");
		if(null == userIdObj || null == appIdObj) {
			resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap<>(1)));
			return resultMap;
		}
		
		StringBuilder sb = new StringBuilder();
		// forgid and fisincludesuborg are aliased to fdimid and fincludesub, so the handler reads
		// the same column names as the user-group variant.
		sb.append("select distinct a.froleid , a.fdimtype, a.forgid fdimid, a.fisincludesuborg fincludesub ");
		// The flag is read once, before the query, and the handler closure reuses it for every
		// row.
		boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
		if(enableValidateTime) {
			sb.append(", a.fstarttime, a.fendtime ");
		}
		sb.append(" from t_perm_role b");
		sb.append(" inner join t_perm_userrole a on a.froleid = b.fid");
		sb.append(" where b.fenable ='1' ");
		List<Object> paramList = new ArrayList<>(10);
		Object userId = param.get("userId");
		if (null != userId) {
			sb.append(" and a.fuserid = ? ");
			paramList.add(userId);
		}
		// A one-element array lets the anonymous handler set the flag, since captured locals must
		// be effectively final.
		final boolean[] hasIncludeSubArr = {false};
		final Map<String, Set<String>> dimIncludeMap = new HashMap<>(8);
		DB.query(DBRoute.permission, sb.toString(), paramList.toArray(paramList.toArray(new Object[paramList.size()])),
				new ResultSetHandler<Void>() {

					@Override
					public Void handle(ResultSet rs) throws Exception {
						String value = null;
						while (rs.next()) {
							String froleid = rs.getString("froleid");
							String fdimtype = rs.getString("fdimtype");
							// getLong returns 0 for SQL NULL, so the zero check is what drops rows
							// with no dimension id.
							Long fdimid = rs.getLong("fdimid");
							String fincludesub = rs.getString("fincludesub");
							if (StringUtils.isEmpty(fdimtype) || null == fdimid || Objects.equals(0L, fdimid)
									|| StringUtils.isEmpty(fincludesub)) {
								continue;
							}
							if(enableValidateTime) {
								String startTimeStr = rs.getString("fstarttime");
								String endTimeStr = rs.getString("fendtime");
								Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
								Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
								if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
									continue;
								}
							}
							// The flag turns true if any surviving assignment row has fincludesub
							// "1", even if that role is later dropped by the intersection below.
							if(Objects.equals("1", fincludesub)) {
								hasIncludeSubArr[0] = true;
							}
							// Each dimension scope is packed as type@@id@@includeSub; for example,
							// type "T", id 100 and flag "1" give "T@@100@@1".
							value = new StringBuilder(fdimtype).append("@@").append(fdimid).append("@@")
									.append(fincludesub).toString();
							dimIncludeMap.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(value);
						}
						return null;
					}
				});
		// Roles with no usable dimension row are absent here, so an empty key set means there is
		// nothing to scope and the method returns early.
		Set<String> dimIncludeRoleIdSet = dimIncludeMap.keySet();
		if (null == dimIncludeRoleIdSet || dimIncludeRoleIdSet.isEmpty()) {
			resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap<>(1)));
			return resultMap;
		}

		sb.setLength(0);
		sb.append("select distinct d.fbizappid, d.fentitytypeid, d.fpermitemid, d.froleid ");
		sb.append(" from t_perm_rolepermdetial d ");
		sb.append(" where 1=1");
		paramList.clear();
		// The appId value must be a String, or this cast throws ClassCastException.
		String appId = (String) appIdObj;
		// An empty appId adds no app filter, so detail rows of every app are loaded.
		if(StringUtils.isNotEmpty(appId)) {
			sb.append(" and d.fbizappid = ? ");
			paramList.add(appId);
		}
		final Map<String, Set<String>> roleFunMap = new HashMap<>(8);
		DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]),
				new ResultSetHandler<Void>() {

					@Override
					public Void handle(ResultSet rs) throws Exception {
						String value = null;
						while (rs.next()) {
							String froleid = rs.getString("froleid");
							String appId = rs.getString("fbizappid");
							String entNum = rs.getString("fentitytypeid");
							String permItemID = rs.getString("fpermitemid");
							if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum)
									|| StringUtils.isEmpty(permItemID)) {
								continue;
							}
							// Each function key is app@@entity@@item; for example, app "A", entity
							// "E" and item "P" give "A@@E@@P".
							value = appId + "@@" + entNum + "@@" + permItemID;
							roleFunMap.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(value);
						}
						return null;
					}
				});
		Set<String> roleFunRoleIdSet = roleFunMap.keySet();
		if (null == roleFunRoleIdSet || roleFunRoleIdSet.isEmpty()) {
			resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap<>(1)));
			return resultMap;
		}

		// Guava's intersection is a live view over both key sets; it keeps only roles that have
		// both a dimension scope and at least one function.
		Set<String> roleIdSet = Sets.intersection(dimIncludeRoleIdSet, roleFunRoleIdSet);
		if (null == roleIdSet || roleIdSet.isEmpty()) {
			resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap<>(1)));
			return resultMap;
		}

		// Every function of a role receives all of that role's scopes, and scopes from several
		// roles merge. For example, R1 with scope "T@@1@@1" and R2 with scope "T@@2@@0", both
		// granting "A@@E@@P", give {"A@@E@@P" -> both scopes}.
		Map<String, Set<String>> funcDimMap = new HashMap<>(8);
		for (String roleId : roleIdSet) {
			Set<String> dimIncludeSet = dimIncludeMap.get(roleId);
			if (null == dimIncludeSet || dimIncludeSet.isEmpty()) {
				continue;
			}
			Set<String> roleFunSet = roleFunMap.get(roleId);
			if (null == roleFunSet || roleFunSet.isEmpty()) {
				continue;
			}
			for (String roleFun : roleFunSet) {
				funcDimMap.computeIfAbsent(roleFun, k -> new HashSet<>(8)).addAll(dimIncludeSet);
			}
		}
		// The include-sub flag and the function-to-scope map are wrapped together as the single
		// result value.
		boolean hasIncludeSub = hasIncludeSubArr[0];
		resultMap.put("permLevelHash", new PermLevelHash(hasIncludeSub, funcDimMap));
		return resultMap;
	}

	/**
	 * 获取用户组的角色关联的权限粒度
	 * 注意：该方法只能供内部使用
	 */
	private static Map<String, Object> getUsrGrpPermLevelHashMap(final Map<String, Object> param) {
		Map<String, Object> resultMap = new HashMap<>(8);
		Object userIdObj = param.get("userId");
		Object appIdObj = param.get("appId");
		if(null == userIdObj || null == appIdObj) {
			resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap<>(1)));
			return resultMap;
		}
		// userId must be a Long here, because the group lookup takes a Long.
		Long userId = (Long) userIdObj;
		Set<Long> usrGrpIdSet = UserHelper.getUsrGrpId(userId);
		if(null == usrGrpIdSet || usrGrpIdSet.isEmpty()) {
			resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap<>(1)));
			return resultMap;
		}
		SqlBuilder sb = new SqlBuilder();
		// Unlike the direct-user query, the group-role table's columns already carry the fdimid
		// and fincludesub names, so no aliases are needed.
		sb.append("select distinct a.froleid , a.fdimtype, a.fdimid, a.fincludesub ", new Object[0]);
		boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
		if(enableValidateTime) {
			sb.append(", a.fstarttime, a.fendtime ", new Object[0]);
		}
		sb.append(" from t_perm_role b", new Object[0]);
		sb.append(" inner join t_perm_usrgrprole a on a.froleid = b.fid", new Object[0]);
		sb.append(" where b.fenable ='1' ", new Object[0]);
		// Group ids are bound through an IN list, so every group of the user is covered in one
		// query.
		sb.appendIn(" and a.fusrgrpid ", usrGrpIdSet.toArray());
		final boolean[] hasIncludeSubArr = {false};
		final Map<String, Set<String>> dimIncludeMap = new HashMap<>(8);
		// The group-role assignments are read on the permission route, the same route as the
		// detail query below.
		DB.query(DBRoute.permission, sb,
				new ResultSetHandler<Void>() {

					@Override
					public Void handle(ResultSet rs) throws Exception {
						String value = null;
						while (rs.next()) {
							String froleid = rs.getString("froleid");
							String fdimtype = rs.getString("fdimtype");
							// As in the user variant, a SQL NULL dimension id comes back as 0 and
							// is skipped by the zero check.
							Long fdimid = rs.getLong("fdimid");
							String fincludesub = rs.getString("fincludesub");
							if (StringUtils.isEmpty(fdimtype) || null == fdimid || Objects.equals(0L, fdimid)
									|| StringUtils.isEmpty(fincludesub)) {
								continue;
							}
							if(enableValidateTime) {
								String startTimeStr = rs.getString("fstarttime");
								String endTimeStr = rs.getString("fendtime");
								Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
								Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
								if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
									continue;
								}
							}
							if(Objects.equals("1", fincludesub)) {
								hasIncludeSubArr[0] = true;
							}
							value = new StringBuilder(fdimtype).append("@@").append(fdimid).append("@@")
									.append(fincludesub).toString();
							dimIncludeMap.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(value);
						}
						return null;
					}
				});
		Set<String> dimIncludeRoleIdSet = dimIncludeMap.keySet();
		if (null == dimIncludeRoleIdSet || dimIncludeRoleIdSet.isEmpty()) {
			resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap<>(1)));
			return resultMap;
		}

		sb = new SqlBuilder();
		sb.append("select distinct d.fbizappid, d.fentitytypeid, d.fpermitemid, d.froleid ", new Object[0]);
		sb.append(" from t_perm_rolepermdetial d ", new Object[0]);
		sb.append(" where 1=1", new Object[0]);
		// An empty appId again leaves the detail query unfiltered by app.
		String appId = (String) appIdObj;
		if(StringUtils.isNotEmpty(appId)) {
			sb.append(" and d.fbizappid = ? ", new Object[] {appId});
		}
		final Map<String, Set<String>> roleFunMap = new HashMap<>(8);
		DB.query(DBRoute.permission, sb, new ResultSetHandler<Void>() {

					@Override
					public Void handle(ResultSet rs) throws Exception {
						String value = null;
						while (rs.next()) {
							String froleid = rs.getString("froleid");
							String appId = rs.getString("fbizappid");
							String entNum = rs.getString("fentitytypeid");
							String permItemID = rs.getString("fpermitemid");
							if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum)
									|| StringUtils.isEmpty(permItemID)) {
								continue;
							}
							value = appId + "@@" + entNum + "@@" + permItemID;
							roleFunMap.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(value);
						}
						return null;
					}
				});
		Set<String> roleFunRoleIdSet = roleFunMap.keySet();
		if (null == roleFunRoleIdSet || roleFunRoleIdSet.isEmpty()) {
			resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap<>(1)));
			return resultMap;
		}

		// Only roles present in both maps can produce function-to-scope entries; an empty
		// intersection returns the empty hash.
		Set<String> roleIdSet = Sets.intersection(dimIncludeRoleIdSet, roleFunRoleIdSet);
		if (null == roleIdSet || roleIdSet.isEmpty()) {
			resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap<>(1)));
			return resultMap;
		}

		Map<String, Set<String>> funcDimMap = new HashMap<>(8);
		for (String roleId : roleIdSet) {
			Set<String> dimIncludeSet = dimIncludeMap.get(roleId);
			if (null == dimIncludeSet || dimIncludeSet.isEmpty()) {
				continue;
			}
			Set<String> roleFunSet = roleFunMap.get(roleId);
			if (null == roleFunSet || roleFunSet.isEmpty()) {
				continue;
			}
			for (String roleFun : roleFunSet) {
				// addAll merges scopes when several group roles grant the same function key.
				funcDimMap.computeIfAbsent(roleFun, k -> new HashSet<>(8)).addAll(dimIncludeSet);
			}
		}

		// hasIncludeSub reflects every surviving assignment row, not only the roles kept in
		// funcDimMap.
		boolean hasIncludeSub = hasIncludeSubArr[0];
		resultMap.put("permLevelHash", new PermLevelHash(hasIncludeSub, funcDimMap));
		return resultMap;
	}

}
