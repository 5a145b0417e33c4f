/*
 * Gathers permission information granted to users through their directly assigned roles and
 * through their user groups' roles, and lists the plain permission items held by one role.
 * getCommRoleInfoMap reads a queryType from the shared param map and prepares an empty container
 * for that query. Depending on "type", it runs the user-role gatherer, the user-group-role
 * gatherer or both, then merges their partial maps into that container. Each gatherer unpacks the
 * same param map into typed values and passes them to a per-source query chosen by the same
 * queryType. getRolePlainPermItemList reads one role's detail rows and fills each item from lookup
 * maps loaded once before the loop.
 */
package kd.bos.permission.cache.helper;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.model.permbase.PermItem;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.PermLevelHash;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class PermRoleHelper {

	/**
	 * Returns a map keyed by the query's own result name, such as "roleIdSet", or "userIdSet"
	 * together with "roleUserIdSetMap"; an unrecognised or null queryType gets an empty map back,
	 * although the gatherers still run.
	 */
	public static Map<String, Object> getCommRoleInfoMap(Map<String, Object> param) {
		Map<String, Object> resultMap = new HashMap<>(8);
		Set<String> roleIdSet = null;
		Set<Long> userIdSet = null;
		Map<String, Set<Long>> roleUserIdSetMap = null;
		Set<String> permItemIdSet = null;
		Map<String, Map<Long, Boolean>> roleDimIncludeSubMap = new HashMap<>(1);
		PermLevelHash permLevelHash = null;

		String queryType = (String) param.get("queryType");
		// Each branch puts a fresh container into resultMap and reads it back into a local, so the
		// merge below fills the very object the caller receives.
		if ("getRoleIdSet".equals(queryType)) {
			resultMap.put("roleIdSet", new HashSet<String>(8));
			roleIdSet = (Set<String>) resultMap.get("roleIdSet");
		} else if ("getUserIdSet".equals(queryType)) {
			resultMap.put("userIdSet", new HashSet<Long>(8));
			userIdSet = (Set<Long>) resultMap.get("userIdSet");

			resultMap.put("roleUserIdSetMap", new HashMap<String, Set<Long>>(8));
			roleUserIdSetMap = (Map<String, Set<Long>>) resultMap.get("roleUserIdSetMap");
		} else if ("getPermItemIdSet".equals(queryType)) {
			resultMap.put("permItemIdSet", new HashSet<String>(8));
			permItemIdSet = (Set<String>) resultMap.get("permItemIdSet");
		} else if ("getRoleDimIncludeSubMap".equals(queryType)) {
			resultMap.put("roleDimIncludeSubMap", new HashMap<String, Map<Long, Boolean>>(8));
			roleDimIncludeSubMap = (Map<String, Map<Long, Boolean>>) resultMap.get("roleDimIncludeSubMap");
		} else if ("getPermLevelHash".equals(queryType)) {
			// Unlike the others, this object is not stored in resultMap here; it is only put in at
			// the end of the merge.
			permLevelHash = new PermLevelHash();
		}

		boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
		// This must happen before either gatherer runs, because both unbox this key to a primitive
		// boolean and would throw NullPointerException if it were absent; it also adds the key to
		// the caller's own map.
		param.put("enableValidateTime", enableValidateTime);
		Map<String, Object> userCommRoleInfoMap = new HashMap<>(8);
		Map<String, Object> usrGrpCommRoleInfoMap = new HashMap<>(8);
		Object type = param.get("type");
		if(null == type) {
			//type为null时，同时查询用户角色和用户组角色
			userCommRoleInfoMap = getUserCommRoleInfoMap(param);
			usrGrpCommRoleInfoMap = getUsrGrpCommRoleInfoMap(param);
		}else {
			//type为1-单个用户角色，type为2-单个用户组角色
			if(Objects.equals(1, type)) {
				userCommRoleInfoMap = getUserCommRoleInfoMap(param);
			}else if(Objects.equals(2, type)) {
				usrGrpCommRoleInfoMap = getUsrGrpCommRoleInfoMap(param);
			}
		}
		
		//合并两种角色的权限信息
		if ("getRoleIdSet".equals(queryType)) {
			//获取角色Id集合
			Set<String> userRoleIdSet = null == userCommRoleInfoMap.get("roleIdSet") ? new HashSet<>(1)
					: ((Set<String>) userCommRoleInfoMap.get("roleIdSet"));
			// A source that was skipped or returned no entry counts as an empty set, so the addAll
			// calls below never see null.
			Set<String> usrgrpRoleIdSet = null == usrGrpCommRoleInfoMap.get("roleIdSet") ? new HashSet<>(1)
					: ((Set<String>) usrGrpCommRoleInfoMap.get("roleIdSet"));

			roleIdSet.addAll(userRoleIdSet);
			roleIdSet.addAll(usrgrpRoleIdSet);

		} else if ("getUserIdSet".equals(queryType)) {
			//获取用户Id集合
			Set<Long> userUserIdSet = null == userCommRoleInfoMap.get("userIdSet") ? new HashSet<>(1)
					: ((Set<Long>) userCommRoleInfoMap.get("userIdSet"));
			Set<Long> usrgrpUserIdSet = null == usrGrpCommRoleInfoMap.get("userIdSet") ? new HashSet<>(1)
					: ((Set<Long>) usrGrpCommRoleInfoMap.get("userIdSet"));

			userIdSet.addAll(userUserIdSet);
			userIdSet.addAll(usrgrpUserIdSet);
			//获取角色拥有者的用户Id集合
			Map<String, Set<Long>> userRoleUserIdSetMap = null == userCommRoleInfoMap.get("roleUserIdSetMap")
					? new HashMap<>(1) : ((Map<String, Set<Long>>) userCommRoleInfoMap.get("roleUserIdSetMap"));
			Map<String, Set<Long>> usrgrpRoleUserIdSetMap = null == usrGrpCommRoleInfoMap.get("roleUserIdSetMap")
					? new HashMap<>(1) : ((Map<String, Set<Long>>) usrGrpCommRoleInfoMap.get("roleUserIdSetMap"));

			// Roles found through both sources get the union of their owners, e.g. user side
			// R1->{10} and group side R1->{10,11} give R1->{10,11}; new sets are created, so the
			// source sets are not changed.
			for (Map.Entry<String, Set<Long>> one : userRoleUserIdSetMap.entrySet()) {
				roleUserIdSetMap.computeIfAbsent(one.getKey(), k -> new HashSet<>(8)).addAll(one.getValue());
			}
			for (Map.Entry<String, Set<Long>> one : usrgrpRoleUserIdSetMap.entrySet()) {
				roleUserIdSetMap.computeIfAbsent(one.getKey(), k -> new HashSet<>(8)).addAll(one.getValue());
			}

		} else if ("getPermItemIdSet".equals(queryType)) {
			//获取权限项的集合
			Set<String> userPermItemIdSet = null == userCommRoleInfoMap.get("permItemIdSet") ? new HashSet<>(1)
					: ((Set<String>) userCommRoleInfoMap.get("permItemIdSet"));
			Set<String> usrgrpPermItemIdSet = null == usrGrpCommRoleInfoMap.get("permItemIdSet") ? new HashSet<>(1)
					: ((Set<String>) usrGrpCommRoleInfoMap.get("permItemIdSet"));

			permItemIdSet.addAll(userPermItemIdSet);
			permItemIdSet.addAll(usrgrpPermItemIdSet);

		} else if ("getRoleDimIncludeSubMap".equals(queryType)) {
			Map<String, Map<Long, Boolean>> userRoleDimIncludeSubMap = null == userCommRoleInfoMap
					.get("roleDimIncludeSubMap") ? new HashMap<>(1)
							: ((Map<String, Map<Long, Boolean>>) userCommRoleInfoMap.get("roleDimIncludeSubMap"));
			Map<String, Map<Long, Boolean>> usrgrpRoleDimIncludeSubMap = null == usrGrpCommRoleInfoMap
					.get("roleDimIncludeSubMap") ? new HashMap<>(1)
							: ((Map<String, Map<Long, Boolean>>) usrGrpCommRoleInfoMap.get("roleDimIncludeSubMap"));

			// roleDimIncludeSubMap is reassigned above, so it is not effectively final and the
			// lambdas below need this final copy.
			Map<String, Map<Long, Boolean>> finalRoleDimIncludeSubMap = roleDimIncludeSubMap;
			for (Map.Entry<String, Map<Long, Boolean>> dimIdIncludesub : userRoleDimIncludeSubMap.entrySet()) {
				String roleId = dimIdIncludesub.getKey();
				Map<Long, Boolean> dimIncludeSubMap = dimIdIncludesub.getValue();
				// true always overwrites and false only fills a gap, so a dimension ends true if
				// any record says true: user side 5->false then group side 5->true gives 5->true,
				// and the reverse order also keeps true.
				dimIncludeSubMap.forEach((k, v) -> {
					// 若同一主数据维度值存在不同includeSub记录，则取true
					if (v) {
						finalRoleDimIncludeSubMap.computeIfAbsent(roleId, id -> new HashMap<>()).put(k, v);
					} else {
						finalRoleDimIncludeSubMap.computeIfAbsent(roleId, id -> new HashMap<>()).putIfAbsent(k, v);
					}
				});
			}

			// The same true-wins rule applies across the two sources, so the order of these two
			// loops does not change the result.
			for (Map.Entry<String, Map<Long, Boolean>> dimIdIncludesub : usrgrpRoleDimIncludeSubMap.entrySet()) {
				String roleId = dimIdIncludesub.getKey();
				Map<Long, Boolean> dimIncludeSubMap = dimIdIncludesub.getValue();
				dimIncludeSubMap.forEach((k, v) -> {
					if (v) {
						finalRoleDimIncludeSubMap.computeIfAbsent(roleId, id -> new HashMap<>()).put(k, v);
					} else {
						finalRoleDimIncludeSubMap.computeIfAbsent(roleId, id -> new HashMap<>()).putIfAbsent(k, v);
					}
				});
			}
		} else if ("getPermLevelHash".equals(queryType)) {
			PermLevelHash userRolePermLevelHash = null == userCommRoleInfoMap.get("permLevelHash")
					? new PermLevelHash()
					: ((PermLevelHash) userCommRoleInfoMap.get("permLevelHash"));
			// The merged hasIncludeSub flag is the OR of both sources; a missing source counts as
			// a new PermLevelHash, whose flag and map the null and empty checks below handle.
			boolean userRoleHasIncludeSub = userRolePermLevelHash.isHasIncludeSub();
			Map<String, Set<String>> userRoleFuncDimMap = userRolePermLevelHash.getFuncDimMap();
			PermLevelHash usrgrpRolePermLevelHash = null == usrGrpCommRoleInfoMap.get("permLevelHash")
					? new PermLevelHash()
					: ((PermLevelHash) usrGrpCommRoleInfoMap.get("permLevelHash"));
			boolean usrgrpRoleHasIncludeSub = usrgrpRolePermLevelHash.isHasIncludeSub();
			Map<String, Set<String>> usrgrpRoleFuncDimMap = usrgrpRolePermLevelHash.getFuncDimMap();

			// Function-to-dimension sets are unioned per key into fresh sets, e.g. user F1->{a}
			// and group F1->{b} give F1->{a,b}.
			Map<String, Set<String>> finalIncludeSubMap = new HashMap<>(8);
			if (null != userRoleFuncDimMap && !userRoleFuncDimMap.isEmpty()) {
				for (Map.Entry<String, Set<String>> userRoleFuncDim : userRoleFuncDimMap.entrySet()) {
					String key = userRoleFuncDim.getKey();
					Set<String> value = userRoleFuncDim.getValue();
					finalIncludeSubMap.computeIfAbsent(key, k -> new HashSet<>(8)).addAll(value);
				}
			}
			if (null != usrgrpRoleFuncDimMap && !usrgrpRoleFuncDimMap.isEmpty()) {
				for (Map.Entry<String, Set<String>> usrgrpRoleFuncDim : usrgrpRoleFuncDimMap.entrySet()) {
					String key = usrgrpRoleFuncDim.getKey();
					Set<String> value = usrgrpRoleFuncDim.getValue();
					finalIncludeSubMap.computeIfAbsent(key, k -> new HashSet<>(8)).addAll(value);
				}
			}

			if (permLevelHash != null) {
				permLevelHash.setHasIncludeSub(userRoleHasIncludeSub || usrgrpRoleHasIncludeSub);
				permLevelHash.setFuncDimMap(finalIncludeSubMap);
			}
			// The merged object is published under "permLevelHash" only for this query type.
			resultMap.put("permLevelHash", permLevelHash);
		}

		return resultMap;
	}

	/**
	 * 获取用户组的角色信息
	 */
	private static Map<String, Object> getUsrGrpCommRoleInfoMap(Map<String, Object> param) {
		// The permission-level query leaves before any other key is read, so it depends only on
		// what that separate method reads from param.
		String queryType = (String) param.get("queryType");
		if ("getPermLevelHash".equals(queryType)) {
			return getUsrGrpPermLevelHashMap(param);
		}
		// Each optional key becomes null when absent; a present value of the wrong type, e.g.
		// userId stored as an Integer, throws ClassCastException at the cast.
		Long userId = null == param.get("userId") ? null : (Long) param.get("userId");
		String appId = null == param.get("appId") ? null : (String) param.get("appId");
		String entityNum = null == param.get("entityNum") ? null : (String) param.get("entityNum");
		String permItemId = null == param.get("permItemId") ? null : (String) param.get("permItemId");
		String enable = null == param.get("enable") ? null : (String) param.get("enable");

		// The incoming lists are copied into new HashSets, which drops duplicates and leaves the
		// caller's lists untouched.
		Set<String> dimTypeSet = null == param.get("dimTypeList") ? null
				: new HashSet<>((List<String>) param.get("dimTypeList"));
		Set<Long> dimIdSet = null == param.get("dimIdList") ? null
				: new HashSet<>((List<Long>) param.get("dimIdList"));
		String orgView = null == param.get("orgView") ? null : (String) param.get("orgView");
		String selectTOrgStructure = null == param.get("selectTOrgStructure") ? null
				: (String) param.get("selectTOrgStructure");
		String includeSub = null == param.get("includeSub") ? null : (String) param.get("includeSub");
		String selectTPermRole = null == param.get("selectTPermRole") ? null : (String) param.get("selectTPermRole");
		String selectTPermRolePermDetail = null == param.get("selectTPermRolePermDetail") ? null
				: (String) param.get("selectTPermRolePermDetail");
		String selectTSecUser = null == param.get("selectTSecUser") ? null : (String) param.get("selectTSecUser");

		Set<String> roleIdSet = null == param.get("roleIdList") ? null
				: new HashSet<>((List<String>) param.get("roleIdList"));
		Set<String> roleNumberSet = null == param.get("roleNumberList") ? null
				: new HashSet<>((List<String>) param.get("roleNumberList"));
		// Unboxed with no null check; it relies on getCommRoleInfoMap having stored the flag
		// beforehand.
		boolean enableValidateTime = (boolean) param.get("enableValidateTime");
		String userEnable = null == param.get("userEnable") ? null : (String) param.get("userEnable");

		Map<String, Object> resultMap = new HashMap<>(8);
		// Each query passes only the values it needs, e.g. the permission-item query uses just
		// userId, appId, entityNum and the validity flag, and returns under its own key alone.
		if ("getPermItemIdSet".equals(queryType)) {
			Set<String> permItemIds = getPermItemIdsByUsrGrpRole(userId, appId, entityNum, enableValidateTime);
			resultMap.put("permItemIdSet", permItemIds);
			return resultMap;
		}
		if ("getRoleIdSet".equals(queryType)) {
			Set<String> roleIds = getRoleIdsByUsrGrpRole(userId, appId, entityNum, permItemId, enable, dimTypeSet,
					dimIdSet, orgView, selectTOrgStructure, includeSub, selectTPermRolePermDetail,
					enableValidateTime);
			resultMap.put("roleIdSet", roleIds);
			return resultMap;
		}
		if ("getRoleDimIncludeSubMap".equals(queryType)) {
			Map<String, Map<Long, Boolean>> roleDimIncludeSubMap = getRoleDimIncludeSubMapByUsrGrpRole(userId, dimTypeSet,
					selectTPermRole, enable, enableValidateTime);
			resultMap.put("roleDimIncludeSubMap", roleDimIncludeSubMap);
			return resultMap;
		}
		if ("getUserIdSet".equals(queryType)) {
			Map<String, Set<Long>> roleUserIdSetMap = getUserIdSetByUsrGrpRole(roleIdSet, roleNumberSet, selectTPermRole,
					selectTSecUser, userEnable, enableValidateTime);
			resultMap.put("roleUserIdSetMap", roleUserIdSetMap);
			// userIdSet is the union of every role's owner set, so a user owning two roles appears
			// once.
			resultMap.put("userIdSet", roleUserIdSetMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));
			return resultMap;
		}
		// An unrecognised queryType yields an empty map, which the merge treats as contributing
		// nothing.
		return resultMap;
	}
	
	/**
	 * 获取用户的角色信息
	 */
	private static Map<String, Object> getUserCommRoleInfoMap(Map<String, Object> param) {
		// Mirrors the user-group gatherer key for key, but routes every query to its user-role
		// counterpart, so both sources return the same result keys for the merge.
		String queryType = (String) param.get("queryType");
		if ("getPermLevelHash".equals(queryType)) {
			return getUsrPermLevelHashMap(param);
		}
		// Absent keys turn into null rather than defaults; the called queries receive these nulls
		// as they are.
		Long userId = null == param.get("userId") ? null : (Long) param.get("userId");
		String appId = null == param.get("appId") ? null : (String) param.get("appId");
		String entityNum = null == param.get("entityNum") ? null : (String) param.get("entityNum");
		String permItemId = null == param.get("permItemId") ? null : (String) param.get("permItemId");
		String enable = null == param.get("enable") ? null : (String) param.get("enable");

		Set<String> dimTypeSet = null == param.get("dimTypeList") ? null
				: new HashSet<>((List<String>) param.get("dimTypeList"));
		Set<Long> dimIdSet = null == param.get("dimIdList") ? null
				: new HashSet<>((List<Long>) param.get("dimIdList"));
		String orgView = null == param.get("orgView") ? null : (String) param.get("orgView");
		String selectTOrgStructure = null == param.get("selectTOrgStructure") ? null
				: (String) param.get("selectTOrgStructure");
		String includeSub = null == param.get("includeSub") ? null : (String) param.get("includeSub");
		String selectTPermRole = null == param.get("selectTPermRole") ? null : (String) param.get("selectTPermRole");
		String selectTPermRolePermDetail = null == param.get("selectTPermRolePermDetail") ? null
				: (String) param.get("selectTPermRolePermDetail");
		Set<String> roleIdSet = null == param.get("roleIdList") ? null
				: new HashSet<>((List<String>) param.get("roleIdList"));
		Set<String> roleNumberSet = null == param.get("roleNumberList") ? null
				: new HashSet<>((List<String>) param.get("roleNumberList"));

		// Same precondition as in the group gatherer: the flag must already be in param or
		// unboxing throws NullPointerException.
		boolean enableValidateTime = (boolean) param.get("enableValidateTime");
		String selectTSecUser = null == param.get("selectTSecUser") ? null : (String) param.get("selectTSecUser");
		String userEnable = null == param.get("userEnable") ? null : (String) param.get("userEnable");

		Map<String, Object> resultMap = new HashMap<>(8);
		if ("getPermItemIdSet".equals(queryType)) {
			// Only userId, appId, entityNum and the validity flag reach this query; other keys in
			// param are ignored for it.
			Set<String> permItemIds = getPermItemIdsByUserRole(userId, appId, entityNum, enableValidateTime);
			resultMap.put("permItemIdSet", permItemIds);
			return resultMap;
		}
		if ("getRoleIdSet".equals(queryType)) {
			Set<String> roleIds = getRoleIdsByUserRole(userId, appId, entityNum, permItemId, enable, dimTypeSet,
					dimIdSet, orgView, selectTOrgStructure, includeSub, selectTPermRolePermDetail,
					enableValidateTime);
			resultMap.put("roleIdSet", roleIds);
			return resultMap;
		}
		if ("getRoleDimIncludeSubMap".equals(queryType)) {
			// The include-sub query takes the dimension types and the role select clause, not the
			// dimension id list.
			Map<String, Map<Long, Boolean>> roleDimIncludeSubMap = getRoleDimIncludeSubMapByUserRole(userId, dimTypeSet,
					selectTPermRole, enable, enableValidateTime);
			resultMap.put("roleDimIncludeSubMap", roleDimIncludeSubMap);
			return resultMap;
		}
		if ("getUserIdSet".equals(queryType)) {
			Map<String, Set<Long>> roleUserIdSetMap = getUserIdSetByUserRole(roleIdSet, roleNumberSet, selectTPermRole,
					selectTSecUser, userEnable, enableValidateTime);
			resultMap.put("roleUserIdSetMap", roleUserIdSetMap);
			// Flattens the per-role owner sets into one deduplicated set, matching the shape the
			// merge expects.
			resultMap.put("userIdSet", roleUserIdSetMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));
			return resultMap;
		}
		return resultMap;
	}

	/**
	 * 获取角色包含的普通权限项列表
	 */
	public static List<PermItem> getRolePlainPermItemList(String roleId ,String pageId) {
		// Initial capacity is 1280, i.e. 1024 scaled by 1.25 so that a list of about 1024 items
		// grows no further.
		List<PermItem> itemList = new ArrayList<>((int)(1024 * 1.25));
		// Concatenating a Class calls its toString, so the prefix is "class " plus the fully
		// qualified name; it only serves to name the DataSet query.
		String algoKeyPrefix = PermRoleHelper.class + ".getPlainPermItemList.";
		// Rows are selected by role id alone; fid is the role-permission record and fentryid its
		// detail entry.
		String sql = "select fbizappid, fentitytypeid, fpermitemid, fentryid, fid from t_perm_rolepermdetial where froleid = ?";
		// try-with-resources closes the DataSet even if building an item throws.
		try (DataSet rolePermDS = DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission, sql,
				new Object[] { roleId });) {
			// 获取云基础信息
			Map<String, DynamicObject> allCloudMap = AppHelper.getAllCloudMap();
			// 获取应用基础信息
			Map<String, Map<String, Object>> appInfoMap = AppHelper.getAppInfoMap(new HashMap<>(1));
			// 获取权限项基础信息
			Map<String, Map<String, String>> allPermItemInfoMap = PermItemHelper.getAllPermItemInfoMap();
			// 获取实体基础信息
			Map<String, Map<String, Object>> entDesignInfoWithNumKey = FormHelper.getEntDesignInfoWithNumKey(null);

			// The lookup maps above are loaded once per call, so each row costs only map lookups,
			// not extra queries.
			PermItem item = null;
			while (rolePermDS.hasNext()) {
				Row row = rolePermDS.next();
				String appId = row.getString("fbizappid");
				String entNum = row.getString("fentitytypeid");
				String permItemId = row.getString("fpermitemid");
				// 角色权限记录id
				String rolepermId = row.getString("fid");
				// 角色权限明细分录id
				String rolepermDetailId = row.getString("fentryid");

				item = new PermItem();

				// Cloud info is looked up by app id; an app with no entry leaves the item's cloud
				// id, number and name null.
				DynamicObject cloudObj = allCloudMap.get(appId);
				if (null != cloudObj) {
					item.setCloudId(cloudObj.getString("bizcloud.id"));
					item.setCloudNumber(cloudObj.getString("bizcloud.number"));
					item.setCloudName(cloudObj.getString("bizcloud.name"));
				}

				item.setAppId(appId);
				Map<String, Object> appMap = appInfoMap.get(appId);
				// Null or empty lookup results leave number and name unset while the raw ids are
				// still recorded, so every row still produces an item.
				if (null != appMap && !appMap.isEmpty()) {
					item.setAppNumber((String) appMap.get("number"));
					item.setAppName((String) appMap.get("name"));
				}

				item.setEntityNumber(entNum);
				// Entities are matched by number, not by id; the id comes from the lookup map.
				Map<String, Object> entMap = entDesignInfoWithNumKey.get(entNum);
				if (null != entMap && !entMap.isEmpty()) {
					item.setEntityId((String) entMap.get("id"));
					item.setEntityName((String) entMap.get("name"));
				}

				item.setPermItemId(permItemId);
				Map<String, String> permItemInfo = allPermItemInfoMap.get(permItemId);
				if (null != permItemInfo && !permItemInfo.isEmpty()) {
					item.setPermItemNumber(permItemInfo.get("number"));
					item.setPermItemName(permItemInfo.get("name"));
				}
				item.setRolepermId(rolepermId);
				item.setRolepermDetailId(rolepermDetailId);

				// One item per detail row with no deduplication, in the order the DataSet returns
				// rows.
				itemList.add(item);
			}
		}
		// A role with no detail rows yields an empty list, never null.
		return itemList;
	}
}
