/*
 * Works out which role IDs a user holds, either overall or for given orgs or dimension objects. It
 * merges three kinds of grant: general roles assigned to the user, general roles reached through
 * business roles via BizRoleService, and grants on superior orgs that include their subordinates.
 * Most methods first submit the business-role lookups to PermThreadPools, then run the
 * PermRoleHelper.getCommRoleInfoMap query on the calling thread, and join the futures last. A
 * failed future is logged and its share of roles is dropped rather than thrown. Some results are
 * kept across calls in CacheMrg and some per thread in ThreadCache. When single business role
 * selection is on, several methods return only the general roles of the user's selected business
 * role.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.common.util.SHAUtil;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.userrole.GetDimIdRoleIdSetMapReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 用户角色对象缓存操作类
 */
@SdkInternal
public class UserRoleCache
{
	/**
	 * Shared logger. Every failed background lookup below is logged here as a warning and then
	 * swallowed, so callers get a partial role set instead of an exception.
	 */
	private static final Log log = LogFactory.getLog(BizRoleFunPermService.class);
	/**
	 * 构建用户角色缓存KEY（一个用户在一个组织下的角色集合）
	 */
	private static String buildCacheKey(long pUserId, long pOrgId)
	{
		// User 1001 and org 200 give "1001_200". The deprecated reloadUserRoles stores the user's
		// role ID list for that org under this key.
		return 	String.format("%s_%s", pUserId, pOrgId);
	}

	/**
	 * 构建用户在组织下按维度及上级组织的角色缓存KEY
	 */
	private static String buildCacheKey(long pUserId, long pOrgId, String pDimensionStr, List<Long> superiorOrg)
	{
		// The roles found also depend on the dimension and the superior orgs, so both take part:
		// "1001_200_bos_org_" followed by the digest of the superior org ids.
		return 	String.format("%s_%s_%s_%s", pUserId, pOrgId, pDimensionStr, SHAUtil.encode(superiorOrg));
	}
	
	/**
	 * 构建用户角色包含的上级组织缓存KEY（一个用户在一个组织下的上级组织集合）
	 */
	private static String buildCacheKey(long pUserId, long pOrgId, String pOrgFuncId)
	{
		// User 1001, org 200 and function id F give "1001_200_F". loadUserRolesCache stores a JSON
		// list of the org's superior orgs under this key and compares it with the current
		// hierarchy to decide whether the role entry can still be used.
		return 	String.format("%s_%s_%s", pUserId, pOrgId, pOrgFuncId);
	}

	/**
	 * 重新加载用户在组织下的角色缓存对象，包含通用角色及业务角色包含的通用角色
	 */
	@Deprecated
	public static List<String> reloadUserRoles(long pUserId, long pOrgId)
	{
		// A list rather than a set keeps the order: direct general roles first, then
		// business-role-derived IDs appended only when not already present. The contains check is
		// linear, so the merge costs roughly n*m for large inputs.
		List<String> roleList = new ArrayList<>(100);
		Callable<Set<String>> bizComRoleIDsCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return BizRoleService.getCommRoleIdsByUserIDAndOrgId(pUserId, pOrgId);
            }
        };
		// Submitted before the direct query so that both lookups overlap. The current
		// RequestContext and a task type are handed to the pool together with the callable.
		Future<Set<String>> bizComRoleIDsFuture = PermThreadPools.submit(bizComRoleIDsCallable, PermTaskType.PERM_GETCOMMROLEIDSBYUSERIDANDORGID, RequestContext.get());
		
		// Direct general roles, restricted to this single org. The other filter arguments are left
		// null.
		Set<String> comRoleList = UserHelper.getCommRoleIds(pUserId, null, Collections.singletonList(pOrgId), null, null);
		roleList.addAll(comRoleList);
		
		// If the future fails or the wait is interrupted, the exception is logged and roleList
		// keeps only the direct roles. That partial list is returned without being cached.
		try {
			Set<String> bizComRoleIdSet = bizComRoleIDsFuture.get();
			bizComRoleIdSet.stream().forEach(x -> {
				if(!roleList.contains(x)) {
					roleList.add(x);
                }
			});
		} catch (Exception e) {
			log.warn("bos-permission-cache_UserRoleCache_reloadUserRoles,获取业务角色包含的通用角色异常", e);
			return roleList;
		}
		
		String type = CacheMrg.getType4UserRole();
		String key = buildCacheKey(pUserId, pOrgId);
		// A non-empty list is stored joined by PermCommonUtil.list2Str. An empty result calls
		// CacheMrg.loaded on the key instead of storing data.
		if (roleList.size() > 0) {
			CacheMrg.putCache(type, key, PermCommonUtil.list2Str(roleList));
		}
		else {
			CacheMrg.loaded(type, key);
		}
		
		return roleList;
	}

    /**
     * 获取用户在组织下（含上级组织包含下级的授权）拥有的角色信息
     */
    public static List<RoleInfo> getUserRolesIncludeSuperior(long pUserId, long pOrgId, String pOrgFuncId, String pDimensionStr)
    {
        // Converts the cached or reloaded IDs to RoleInfo through RoleCache. IDs with no RoleInfo
        // are skipped, and a null ID list yields an empty list rather than null.
        List<RoleInfo> roleList = new ArrayList<>();
        List<String> roleIdList = loadUserRolesCache(pUserId, pOrgId, pOrgFuncId, pDimensionStr);
        if (roleIdList != null) {
            for (String id : roleIdList) {
                RoleInfo roleInfo = RoleCache.getRoleInfoById(id);
                if (roleInfo != null) {
                    roleList.add(roleInfo);
                }
            }
        }
        return roleList;
    }

    /**
     * Reads the role entry of the dimension and superior orgs only while the superior-org
     * snapshot stored under the three-part key still matches the current hierarchy. Otherwise it rebuilds the roles through
     * the public reloadUserRoles with the superior orgs.
     */
    private static List<String> loadUserRolesCache(long pUserId, long pOrgId, String pOrgFuncId, String pDimensionStr)
    {
        List<String> roleList = null;
        String type = CacheMrg.getType4UserRole();
        String orgKey = buildCacheKey(pUserId, pOrgId, pOrgFuncId);
        String val = null;
        // The dimension is replaced by element [1] of getSuitableDimType. That normalized value is
        // what the reload receives.
        pDimensionStr = PermCommonUtil.getSuitableDimType(pDimensionStr)[1];
        // Fetched on every call, even when the cache is used, because the validity check below
        // needs the current hierarchy.
        List<Long> newSuperiorOrg = OrgUnitServiceHelper.getAllSuperiorOrgs(pOrgFuncId, pOrgId);
        String key = buildCacheKey(pUserId, pOrgId, pDimensionStr, newSuperiorOrg);
        String oldSuperiorOrgStr = CacheMrg.getCache(type, orgKey);
        if (StringUtils.isNotEmpty(oldSuperiorOrgStr)) {
            List<Long> oldSuperiorOrg = SerializationUtils.fromJsonStringToList(CacheMrg.getCache(type, orgKey), Long.class);
            // Two containsAll calls compare the lists as sets. Order and repeats are ignored, so
            // [3,5] and [5,3,3] count as equal. Only on a match is the role entry read, otherwise
            // val stays null and a reload follows.
            if (newSuperiorOrg.containsAll(oldSuperiorOrg) && oldSuperiorOrg.containsAll(newSuperiorOrg)) {
                val = CacheMrg.getCache(type, key);
            }
        }
        else {
            // With no snapshot yet, the current superiors are stored and val stays null, so this
            // first call always reloads.
            CacheMrg.putCache(type, orgKey, SerializationUtils.toJsonString(newSuperiorOrg));
        }
        // The cached value is used only when CacheMrg reports it as loaded. A data value is split
        // back into IDs, while a loaded value without data leaves roleList null, which
        // getUserRolesIncludeSuperior turns into an empty result.
        if (CacheMrg.isLoaded(val)) {// 已存在
            if (CacheMrg.isData(val)) {// 存的是数据
                roleList = PermCommonUtil.str2List(val);
            }
        }
        else {
            roleList = reloadUserRoles(pUserId, pOrgId, newSuperiorOrg, pDimensionStr);
        }

        return roleList;
    }

    /**
     * Unions four sources into one set: general roles granted at the org itself, general roles
     * granted at superior orgs with include-subordinates, and business-role general roles for the
     * org and for its superiors. The union is then cached under a key of user, org, dimension and
     * superior orgs. It is public, so callers may pass any superior list; loadUserRolesCache
     * passes the one it just fetched.
     */
    public static List<String> reloadUserRoles(long pUserId, long pOrgId, List<Long> superiorOrg, String pDimensionStr)
    {
        Callable<Set<String>> bizComRoleIDsCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return BizRoleService.getCommRoleIdsByUserIDAndDimId(pUserId, pOrgId, pDimensionStr);
            }
        };
        // Both business-role lookups run in the pool while the two direct queries below run on
        // this thread.
        Future<Set<String>> bizComRoleIDsFuture = PermThreadPools.submit(bizComRoleIDsCallable, PermTaskType.PERM_GETCOMMROLEIDSBYUSERIDANDDIMID, RequestContext.get());

        Callable<Set<String>> supbizComRoleIDsCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return BizRoleService.getCommRoleIdsByUserIDAndDimIdWithSup(pUserId, superiorOrg, pDimensionStr);
            }
        };
        Future<Set<String>> supbizComRoleIDsFuture = PermThreadPools.submit(supbizComRoleIDsCallable, PermTaskType.PERM_BIZROLESERVICE_GETCOMMROLEIDSBYUSERIDANDDIMIDWITHSUP,
                RequestContext.get());

        Set<String> finalRoleIdSet = new HashSet<String>(8);
        Map<String, Object> commParam = new HashMap<String, Object>(8);
        commParam.put("queryType", "getRoleIdSet");
        commParam.put("userId", pUserId);
        // The dimension is filtered only when IsoDimHelper.addDimTypeFilter accepts it. Otherwise
        // an empty dimTypeList is passed.
        commParam.put("dimTypeList", IsoDimHelper.addDimTypeFilter(pDimensionStr) ? Collections.singletonList(pDimensionStr) : new ArrayList<>(1));
        commParam.put("dimIdList", Collections.singletonList(pOrgId));
        // Per the enable convention noted further down ("1" enabled only, "0" disabled), only
        // enabled roles are queried.
        commParam.put("enable", "1");
        commParam.put("selectTSecUserGroupStaff", "1");
        commParam.put("selectTPermRole", "1");
        Map<String, Object> curOrgDimCommMap = PermRoleHelper.getCommRoleInfoMap(commParam);
        if (!CollectionUtils.isEmpty(curOrgDimCommMap)) {
            // The helper returns an untyped map. The role IDs are read from its "roleIdSet" entry
            // with an unchecked cast, and a missing or empty set adds nothing.
            Set<String> roleIdSet = (Set<String>) curOrgDimCommMap.get("roleIdSet");
            if (!CollectionUtils.isEmpty(roleIdSet)) {
                finalRoleIdSet.addAll(roleIdSet);
            }
        }

        // The same parameter map is reused. It must stay unchanged until the first query has run,
        // because dimIdList is now switched to the superior orgs and includeSub "1" and a null
        // orgView are added for the second query.
        if (!CollectionUtils.isEmpty(superiorOrg)) {
            commParam.put("dimIdList", superiorOrg);
            commParam.put("includeSub", "1");
            commParam.put("orgView", null);
            Map<String, Object> superOrgDimCommMap = PermRoleHelper.getCommRoleInfoMap(commParam);// 上级组织的分级包含子阶的权限
            if (!CollectionUtils.isEmpty(superOrgDimCommMap)) {
                Set<String> roleIdSet = (Set<String>) superOrgDimCommMap.get("roleIdSet");
                if (!CollectionUtils.isEmpty(roleIdSet)) {
                    finalRoleIdSet.addAll(roleIdSet);
                }
            }
        }
        // Both futures are joined inside one try, so a failure on the first one also drops the
        // second one's result.
        try {
            Set<String> bizComRoleIdSet = bizComRoleIDsFuture.get();
            finalRoleIdSet.addAll(bizComRoleIdSet);
            Set<String> supbizComRoleIdSet = supbizComRoleIDsFuture.get();
            finalRoleIdSet.addAll(supbizComRoleIdSet);
        } catch (Exception e) {
            log.warn("bos-permission-cache_UserRoleCache_reloadUserRoles_long userId,long orgId,List<Long> superiorOrg,String dimension,获取业务角色包含的通用角色异常", e);
            return new ArrayList<>(finalRoleIdSet);
        }

        // Copied from a HashSet, so the order of the returned and cached IDs is unspecified.
        List<String> finalRoleIdList = new ArrayList<>(finalRoleIdSet);
        String type = CacheMrg.getType4UserRole();
        String key = buildCacheKey(pUserId, pOrgId, pDimensionStr, superiorOrg);
        if (finalRoleIdSet.size() > 0) {
            CacheMrg.putCache(type, key, PermCommonUtil.list2Str(finalRoleIdList));
        } else {
            CacheMrg.loaded(type, key);
        }
        return finalRoleIdList;
    }

    /**
     * 获取用户拥有的角色与其授权维度对象（是否包含下级）的映射
     */
    public static Map<String,Map<Long, Boolean>> getRoleDimObjAssignMapSimple(Long pUserId)
    {
        // No dimension filter and, through the next overload, no enable filter.
        return getRoleDimObjAssignMapSimple(pUserId, null);
    }
    /**
     * 获取用户拥有的角色与其授权维度对象（是否包含下级）的映射，dimType为维度标识的过滤
     */
    public static Map<String,Map<Long, Boolean>> getRoleDimObjAssignMapSimple(Long pUserId,String dimType)
    {
    	// Passes a null roleEnableStr, which is put into the query parameters as is.
    	return getRoleDimObjAssignMapSimple(pUserId,dimType,null);
    }
	/**
	 * 获取用户拥有的角色与其授权维度对象（是否包含下级）的映射，dimType为维度标识的过滤
	 * @param pUserId
	 * @param dimType  数据维度
	 * @param roleEnableStr 角色启用状态的过滤条件
	 */
	public static Map<String,Map<Long, Boolean>> getRoleDimObjAssignMapSimple(Long pUserId,String dimType,String roleEnableStr)
	{
		// Result shape is role ID to (dimension object ID to include-subordinates flag). It is
		// built either from the selected business role alone or from direct grants merged with
		// business-role grants.
		Map<String,Map<Long, Boolean>> roleOrgAssignMap = new HashMap<String,Map<Long, Boolean>>();
		// With single business role selection, only the selected business role counts. No
		// selection returns an empty map, and roleEnableStr is not used in this branch.
		if (PermCommonUtil.isEnableSingleBizRole()) {
			String selBizRoleId = UserBizRoleCache.getSelBizRole(pUserId);
			// 如果选择了业务角色，那么才能去组装组织数据
			if (StringUtils.isNotEmpty(selBizRoleId)) {
				List<QFilter> qFilters = new ArrayList<>(8);
				// The selected ID is parsed with Long.valueOf, so a non-numeric stored value
				// throws NumberFormatException here.
				qFilters.add(new QFilter("id", "=", Long.valueOf(selBizRoleId)));
				qFilters.add(new QFilter("bizrolecomrole.ISENABLE", "=", "1"));
				if (StringUtils.isNotEmpty(dimType)) {
					qFilters.add(new QFilter("bizroleorg.dimtype", "=", dimType));
				}
				DynamicObjectCollection userRoleDoc = QueryServiceHelper.query("perm_bizrole",
						"bizrolecomrole.role role,bizroleorg.org org, bizroleorg.isincludesuborg includesuborg",
						qFilters.toArray(new QFilter[qFilters.size()]));
				// Each row gives one role, one org and the org's include-subordinates flag. A
				// later row for the same role and org overwrites the earlier flag.
				for (DynamicObject dObj : userRoleDoc) {
					Long curOrgId = dObj.getLong("org");
					String roleId = dObj.getString("role");
					boolean includeSubOrg = dObj.getBoolean("includesuborg");
					roleOrgAssignMap.computeIfAbsent(roleId, k -> new HashMap<Long, Boolean>()).put(curOrgId, includeSubOrg);
				}
			}
		} else {
			// The business-role lookup runs in the pool while the direct-grant query below runs on
			// this thread.
			Callable<Map<String,Map<Long, Boolean>>> bizComRoleMapCallable = new Callable<Map<String,Map<Long, Boolean>>>() {
				@Override
				public Map<String,Map<Long, Boolean>> call() throws Exception {
					return BizRoleService.getComRoleDimObj(pUserId,dimType);
				}
			};
			Future<Map<String,Map<Long, Boolean>>> bizComRoleMapFuture = PermThreadPools.submit(
					bizComRoleMapCallable, PermTaskType.PERM_GETCOMROLEDIMOBJ, RequestContext.get());
			Map<String,Object> commParam = new HashMap<String,Object>(8);
			commParam.put("queryType", "getRoleDimIncludeSubMap");
			commParam.put("userId",pUserId);
			commParam.put("dimTypeList",IsoDimHelper.addDimTypeFilter(dimType)?
					Collections.singletonList(dimType):(new ArrayList<>(1)) );
			commParam.put("selectTSecUserGroupStaff", "1");
			//仅查询启用的"1",查询停用的"0";
			commParam.put("enable", roleEnableStr);
			Map<String,Object> commRoleInfoMap=PermRoleHelper.getCommRoleInfoMap(commParam);
			if(!CollectionUtils.isEmpty(commRoleInfoMap)) {
				Map<String,Map<Long, Boolean>> roleDimIncludeSubMap = (Map<String,Map<Long, Boolean>>)commRoleInfoMap.get("roleDimIncludeSubMap");
				// 同一角色同一维度对象多次授权时，包含下级的授权优先
				if(!CollectionUtils.isEmpty(roleDimIncludeSubMap)) {
					for(Entry<String,Map<Long, Boolean>> roleDimIncludeSub:roleDimIncludeSubMap.entrySet()) {
						String roleId = roleDimIncludeSub.getKey();
						Map<Long, Boolean> dimIncludeSubMap = roleDimIncludeSub.getValue();
						// true always overwrites and false only fills an empty slot. So for role R
						// on object 7, grants false then true give true, and grants true then
						// false also stay true.
						dimIncludeSubMap.forEach((k, v) ->
						{
							if (v)
							{
								roleOrgAssignMap.computeIfAbsent(roleId, id -> new HashMap<Long, Boolean>()).put(k, v);
							}
							else
							{
								roleOrgAssignMap.computeIfAbsent(roleId, id -> new HashMap<Long, Boolean>()).putIfAbsent(k, v);
							}
						});
					}
				}
			}
		
			try {
				// Business-role grants are merged with the same precedence. A failed future, or a
				// null map from it, is caught and logged, leaving only the direct grants.
				Map<String,Map<Long, Boolean>> bizComRoleMap = bizComRoleMapFuture.get();
				for (Entry<String,Map<Long, Boolean>> bizComRoleEntry : bizComRoleMap.entrySet()) {
					String roleId = bizComRoleEntry.getKey();
					Map<Long, Boolean> orgIncluMap = bizComRoleEntry.getValue();
					orgIncluMap.forEach((k, v) ->
					{
						if (v)
						{
							roleOrgAssignMap.computeIfAbsent(roleId, id -> new HashMap<Long, Boolean>()).put(k, v);
						}
						else
						{
							roleOrgAssignMap.computeIfAbsent(roleId, id -> new HashMap<Long, Boolean>()).putIfAbsent(k, v);
						}
					});
				}
			} catch (Exception e) {
				log.warn("bos-permission-cache_UserRoleCache_getRoleDimObjAssignMapSimple,获取业务角色包含的通用角色异常", e);
			}
		}
		
		
		return roleOrgAssignMap;
	}

	/**
	 * 获取用户拥有的角色与其授权组织集合的映射，包含下级的授权会展开下级组织
	 */
	public static Map<String, Set<Long>> getRoleOrgAssignMap(Long pUserId)
	{
		// Like getRoleDimObjAssignMapSimple but flattened. Each role maps to the set of org IDs it
		// reaches, and include-subordinates grants are expanded into every subordinate under org
		// view 15.
		Map<String, Set<Long>> roleOrgAssignMap = new HashMap<>();

		Callable<Map<String, Map<Long, Boolean>>> bizComRoleMapCallable = new Callable<Map<String, Map<Long, Boolean>>>() {
			@Override
			public Map<String, Map<Long, Boolean>> call() throws Exception {
				return BizRoleService.getComRoleDimObj(pUserId);
			}
		};
		Future<Map<String, Map<Long, Boolean>>> bizComRoleMapFuture = PermThreadPools.submit(
				bizComRoleMapCallable, PermTaskType.PERM_GETCOMROLEDIMOBJ, RequestContext.get());

		Map<String, Object> commParam = new HashMap<String, Object>(8);
		commParam.put("queryType", "getRoleDimIncludeSubMap");
		commParam.put("userId", pUserId);
		commParam.put("selectTSecUserGroupStaff", "1");
		// No enable entry is put here, unlike the reload and getRoles queries. No dimension filter
		// is applied either.
		Map<String, Object> commRoleInfoMap = PermRoleHelper.getCommRoleInfoMap(commParam);
		if (!CollectionUtils.isEmpty(commRoleInfoMap))
		{
			Map<String, Map<Long, Boolean>> roleDimIncludeSubMap = (Map<String, Map<Long, Boolean>>) commRoleInfoMap.get("roleDimIncludeSubMap");
			if (!CollectionUtils.isEmpty(roleDimIncludeSubMap))
			{
				for (Entry<String, Map<Long, Boolean>> roleDimIncludeSub : roleDimIncludeSubMap.entrySet())
				{
					String roleId = roleDimIncludeSub.getKey();
					Map<Long, Boolean> dimIncludeSubMap = roleDimIncludeSub.getValue();
					if (CollectionUtils.isEmpty(dimIncludeSubMap)) {
						continue;
					}
					for (Entry<Long, Boolean> dimIncludeSub : dimIncludeSubMap.entrySet()) {
						Long dimId = dimIncludeSub.getKey();
						Boolean includeSub = dimIncludeSub.getValue();
						// The granted object itself is always added. Subordinates are added only
						// when its flag is true, so duplicates collapse in the set.
						roleOrgAssignMap.computeIfAbsent(roleId, k -> new HashSet<>()).add(dimId);
						if (includeSub)//如果包含子阶,将直属组织和其下的组织添加进来
						{
							// One hierarchy lookup per include-subordinates grant. A user with
							// many such grants triggers many calls.
							List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(15L, Collections.singletonList(dimId), false, true);
							roleOrgAssignMap.get(roleId).addAll(allSubordinateOrgs);
						}
					}
				}
			}
		}

		try
		{
			Map<String, Map<Long, Boolean>> bizComRoleMap = bizComRoleMapFuture.get();
			for (Entry<String, Map<Long, Boolean>> bizComRoleEntry : bizComRoleMap.entrySet())
			{
				String roleId = bizComRoleEntry.getKey();
				Map<Long, Boolean> orgIncluMap = bizComRoleEntry.getValue();
				orgIncluMap.forEach((k, v) ->
				{
					// Business-role grants are expanded the same way, one subordinate lookup per
					// flagged org. A failure here leaves the direct grants already in the map.
					roleOrgAssignMap.computeIfAbsent(roleId, id -> new HashSet<Long>()).add(k);
					if (v)//如果包含子阶,将直属组织和其下的组织添加进来
					{
						List<Long> curOrgList = new ArrayList<>();
						curOrgList.add(k);
						List<Long> allSubordinateOrgs1 = OrgUnitServiceHelper.getAllSubordinateOrgs(15L, curOrgList, false, true);
						roleOrgAssignMap.get(roleId).addAll(allSubordinateOrgs1);
					}
				});
			}
		}
		catch (Exception e)
		{
			log.warn("bos-permission-cache_UserRoleCache_getRoleDimObjAssignMapSimple,获取业务角色包含的通用角色异常", e);
		}

		return roleOrgAssignMap;
	}

	/**
	 * 获取用户拥有的通用角色的id集合
	 * 
	 * @deprecated 直接调用UserHelper的方法即可
	 */
	@Deprecated
	public static Set<String> getComRolesByUserId(Long pUserId)
	{
		// Delegates with no dimension or org filter.
		return UserHelper.getJustCommRoleIdSetByUserId(pUserId);
	}

	/**
	 * 获取用户拥有的通用角色的id集合，用的是多线程获取
	 */
	public static Set<String> getRolesByUserId(Long pUserId)
	{
	    RequestContext rc = RequestContext.get();
        // Per-thread memo key with no separators, so account A1 and user 1001 give
        // "getRolesByUserId_A11001".
        String key = String.format("%s%s%s", "getRolesByUserId_",rc.getAccountId(), pUserId);
        // Wrapping the set in a map under "roles" lets ThreadCache memoize a null lookup as an
        // empty map. In that case get("roles") returns null to the caller.
        Map<String,Set<String>> threadCacheMap = ThreadCache.get(key, () ->
        {
            Map<String, Set<String>> map = new HashMap<>(8);
            Set<String> roles = getRolesByUserIdPri(pUserId);
            if (null == roles)
            {
                return map;
            }
            map.put("roles", roles);
            return map;
        });
        return threadCacheMap.get("roles");
	}
	
	/**
	 * Cross-request cache of all general roles a user holds, directly or through business roles.
	 * It is stored in CacheMrg as a JSON set under the user-own-comm-role type and keyed by the
	 * plain user ID. An empty cached string counts as a miss.
	 */
	private static Set<String> getRolesByUserIdPri(Long pUserId) {
		Set<String> resultSet = new HashSet<>(8);
		try {
			String cacheType = CacheMrg.getType4UserOwnCommRoleIds();
			String cacheKey = String.valueOf(pUserId);
			String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
			if (StringUtils.isNotEmpty(cachedStr)) {
				// Deserialized as a raw Set, so the element types are whatever the JSON parser
				// produces.
				resultSet = SerializationUtils.fromJsonString(cachedStr, Set.class);
				return resultSet;
			}

			Callable<Set<String>> bizComRoleIDsCallable = new Callable<Set<String>>() {
				@Override
				public Set<String> call() throws Exception {
					return BizRoleService.getCommRoleIdsByUserID(pUserId);
				}
			};
			Future<Set<String>> bizComRoleIDsFuture = PermThreadPools.submit(bizComRoleIDsCallable,
					PermTaskType.PERM_GETCOMMROLEIDSBYUSERID, RequestContext.get());
			
			Set<String> comRoleList = UserHelper.getJustCommRoleIdSetByUserId(pUserId);
			resultSet.addAll(comRoleList);
			// If the business-role lookup fails, get throws and the catch below returns only the
			// direct roles. Nothing is cached in that case, so the next call retries.
			resultSet.addAll(bizComRoleIDsFuture.get());

			CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(resultSet));

			return resultSet;
		}
		catch (Exception e) {
			log.warn("bos-permission-cache_UserRoleCache_reloadUserRoles,获取业务角色包含的通用角色异常", e);
			return resultSet;
		}
	}
	/**
	 * 获取用户较纯粹的通用角色信息
	 * 
	 * @deprecated 直接调用UserHelper的方法即可
	 */
	@Deprecated
	public static Set<String> getComRolesByUserIdAndDimtype(Long pUserId,String dimType)
	{
		return UserHelper.getCommRoleIds(pUserId, dimType, null, null, null);
	}
	
	/**
	 * 获取用户在指定维度下拥有的通用角色的id集合，用的是多线程获取
	 */
	public static Set<String> getRolesByUserIdAndDimtype(Long pUserId,String dimType)
	{
		Set<String> resultSet = new HashSet<>(8);
		try {
			String cacheType = CacheMrg.getType4UserOwnCommRoleIds();
			// Key is user ID, underscore and dimension. So 1001 with "bos_org" gives
			// "1001_bos_org" and a null dimension gives "1001_null". It shares the cache type with
			// getRolesByUserIdPri, whose key is the bare ID.
			String cacheKey = pUserId + "_" + dimType;
			String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
			if(StringUtils.isNotEmpty(cachedStr)) {
				resultSet = SerializationUtils.fromJsonString(cachedStr, Set.class);
				return resultSet;
			}
			// Only when the dimension passes the filter check are roles queried per dimension.
			// Otherwise the user's full role set from getRolesByUserId is reused and returned
			// without storing it under this dimension key.
			if(IsoDimHelper.addDimTypeFilter(dimType)) {
				Callable<Set<String>> bizComRoleIDsCallable = new Callable<Set<String>>() {
					@Override
					public Set<String> call() throws Exception {
						return BizRoleService.getCommRoleIdsByUserIDAndDimId(pUserId, null, dimType);
					}
				};
				Future<Set<String>> bizComRoleIDsFuture = PermThreadPools.submit(bizComRoleIDsCallable,
						PermTaskType.PERM_GETCOMMROLEIDSBYUSERIDANDDIMID, RequestContext.get());

				Set<String> comRoleList = UserHelper.getCommRoleIds(pUserId, dimType, null, null, null);
				resultSet.addAll(comRoleList);
				// A failed business-role future throws into the catch, which returns the direct
				// roles gathered so far without caching them.
				resultSet.addAll(bizComRoleIDsFuture.get());
			}else {// 不按维度过滤时取用户的全部角色
				resultSet = getRolesByUserId(pUserId);
				return resultSet;
			}
			
			CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(resultSet));
			
			return resultSet;
		}
		catch (Exception e) {
			log.warn("UserRoleCache.getRolesByUserIdAndDimtype error", e);
			return resultSet;
		}
	}
	/**
	 * 获取用户指定数据权限下拥有的通用、业务角色id集合
	 * 
	 * @param pUserId 用户id
	 * @param dimObjIds 多个数据按理都是同一个维度的主键
	 * @param dimType 当前要校验的单个数据的维度标识，一个数据只能有一个维度
	 */
	public static Set<String> getRolesByUserId(Long pUserId, List<Long> dimObjIds, String dimType)
	{
		// Uses org view number "15" to look up superior orgs.
		return getRolesByUserId(pUserId, dimObjIds, dimType, "15");
	}

	/**
	 * 获取用户指定数据权限下拥有的通用、业务角色id集合
	 * 
	 * @param pUserId 用户id
	 * @param dimObjIds 多个数据按理都是同一个维度的主键
	 * @param dimType 当前要校验的单个数据的维度标识，一个数据只能有一个维度
	 * @param orgViewNum 组织视图的编号，用于查询上级组织
	 */
	public static Set<String> getRolesByUserId(Long pUserId, List<Long> dimObjIds, String dimType, String orgViewNum)
	{
		RequestContext rc = RequestContext.get();
		// The ID list is turned into a set of strings before hashing, so order and repeats don't
		// change the key. A null list adds an empty segment, while an empty list is hashed like
		// any other set.
		String key = String.format("%s%s%s%s%s%s", "UserRoleCache_getRolesByUserId_", rc.getAccountId(), pUserId,
				(null == dimObjIds ? "" : SHAUtil.encode(dimObjIds.stream().map(String::valueOf).collect(Collectors.toSet()))),
				dimType, orgViewNum);
		Map<String, Set<String>> threadCacheMap = ThreadCache.get(key, () ->
		{
			Map<String, Set<String>> map = new HashMap<>(8);
			// An empty set is stored first, so a null result still gives callers an empty set
			// rather than null.
			map.put("UserRoleCache_getRolesByUserId_", new HashSet<String>(0));
			Set<String> roles = getRolesByUserIdPri(pUserId, dimObjIds, dimType, orgViewNum);
			if (null == roles)
			{
				return map;
			}
			map.put("UserRoleCache_getRolesByUserId_", roles);
			return map;
		});
		return threadCacheMap.get("UserRoleCache_getRolesByUserId_");
	}

	private static Set<String> getRolesByUserIdPri(Long pUserId, List<Long> dimObjIds, String dimType, String orgViewNum)
	{
		// Unions four sources for the given objects: direct general roles on them, general roles
		// granted with include-subordinates on their superiors, and business-role general roles
		// for the objects and for their superiors.
		Set<String> result = new HashSet<String>(100);
		List<Long> dimObjIdsTempParam = new ArrayList<Long>(8);
		if (dimObjIds != null && !dimObjIds.isEmpty())
		{
			// 过滤掉null、0值，防止报错
			dimObjIdsTempParam = new ArrayList<Long>(dimObjIds);
			// Drops null and zero IDs before any query. For example [0, null, 300] becomes [300],
			// and [0] becomes empty.
			dimObjIdsTempParam = dimObjIdsTempParam.stream().filter(p -> p != null && !p.equals(0L)).collect(Collectors.toList());
		}
		List<Long> dimObjIdsNewParam = dimObjIdsTempParam;

		// 如果单独有选择业务角色概念
		if (PermCommonUtil.isEnableSingleBizRole())
		{
			// With single business role selection, the dimension arguments are ignored and the
			// general roles of the selected business role are returned, or an empty set if none is
			// selected.
			String bizRoleId = UserBizRoleCache.getSelBizRole(pUserId);
			if (StringUtils.isEmpty(bizRoleId))
			{
				return new HashSet<String>();
			}
			List<QFilter> qFilterList = new ArrayList<>();
			qFilterList.add(new QFilter("id", "=", Long.valueOf(bizRoleId)));
			Map<Object, DynamicObject> resultMap = BusinessDataServiceHelper.loadFromCache("perm_bizrole",
					"bizrolecomrole.role", qFilterList.toArray(new QFilter[qFilterList.size()]));
			if (CollectionUtils.isEmpty(resultMap))
			{
				result = new HashSet<>();
			}
			else
			{
				result = new HashSet<>(resultMap.size());
				for (DynamicObject dObj : resultMap.values())
				{
					DynamicObjectCollection doc = dObj.getDynamicObjectCollection("bizrolecomrole");
					for (DynamicObject roleDObj : doc)
					{
						// Reads each role's ID from the role reference on every entry row of the
						// loaded business role.
						result.add(roleDObj.getString("role.id"));
					}
				}
			}
			return result;
		}

		// The two-argument variant normalizes the dimension, and its element [1] is used from here
		// on.
		String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType, true);
		dimType = suitableDimType[1];

		// Covers null input and input that was all null or zero. Only the user's roles for the
		// normalized dimension are returned.
		if (dimObjIdsNewParam.isEmpty()) // 传入的id为空时，按维度取用户的角色
		{
			return getRolesByUserIdAndDimtype(pUserId, dimType);
		}

		Set<Long> allSuperiorOrgs = new HashSet<>();
		// Superiors of every object under the given view are unioned into one deduplicated set,
		// which is then copied to a list for the callables.
		Map<Long, List<Long>> orgMap = OrgUnitServiceHelper.getAllSuperiorOrgs(orgViewNum, dimObjIdsNewParam);
		for (Long orgId : dimObjIdsNewParam)
		{
			List<Long> tempSuperiorOrgs = orgMap.get(orgId);
			if (!CollectionUtils.isEmpty(tempSuperiorOrgs))
			{
				allSuperiorOrgs.addAll(tempSuperiorOrgs);
			}
		}
		List<Long> allSupOrgList = new ArrayList<>();
		allSupOrgList.addAll(allSuperiorOrgs);
		// dimType was reassigned above, so this effectively final copy is what the anonymous
		// callables can capture.
		String finalDimType = dimType;
		Callable<Set<String>> bizComRoleSetCallable = new Callable<Set<String>>()
		{
			@Override
			public Set<String> call() throws Exception
			{
				return BizRoleService.getCommRoleIdsByUserIDAndDimIds(pUserId, dimObjIdsNewParam, finalDimType);
			}
		};
		Future<Set<String>> bizComRoleSetFuture = PermThreadPools.submit(bizComRoleSetCallable, PermTaskType.PERM_GETCOMMROLEIDSBYUSERIDANDDIMIDS, RequestContext.get());
		Callable<Set<String>> supbizComRoleSetCallable = new Callable<Set<String>>()
		{
			@Override
			public Set<String> call() throws Exception
			{
				return BizRoleService.getCommRoleIdsByUserIDAndDimIdWithSup(pUserId, allSupOrgList, finalDimType);
			}
		};
		Future<Set<String>> supbizComRoleSetFuture = PermThreadPools.submit(supbizComRoleSetCallable,
				PermTaskType.PERM_BIZROLESERVICE_GETCOMMROLEIDSBYUSERIDANDDIMIDWITHSUP, RequestContext.get());

		Callable<Set<String>> comRoleSetCallable = new Callable<Set<String>>()
		{
			@Override
			public Set<String> call() throws Exception
			{
				return UserHelper.getCommRoleIds(pUserId, finalDimType, dimObjIdsNewParam, null, null);
			}
		};
		Future<Set<String>> comRoleSetFuture = PermThreadPools.submit(comRoleSetCallable, PermTaskType.PERM_USERHELPER_GETCOMMROLEIDS,
				RequestContext.get());

		// The superior general-role query runs on this thread while the three pooled lookups
		// proceed.
		Set<String> supComRoleSet = getComRoleIdsByUserIDAndDimIdsWithSup(pUserId, allSupOrgList, finalDimType);

		try
		{
			// The inline result is added first. The futures are then joined in order, and the
			// first one that fails skips those after it.
			result.addAll(supComRoleSet);
			result.addAll(bizComRoleSetFuture.get());
			result.addAll(supbizComRoleSetFuture.get());
			result.addAll(comRoleSetFuture.get());

		}
		catch (Exception e)
		{
			log.warn("bos-permission-cache_UserRoleCache_getRolesByUserId,获取业务角色包含的通用角色异常", e);
		}

		return result;
	}

	/**
	 * 批量的查询情况,适用于列表查询的情况
	 * 
	 * @param req 批量的条件{1.用户id,2.维度标识,3.数据权限，4.组织视图}
	 * @return 数据权限map,key为数据id,value为用户在该数据上（含上级数据的授权）拥有的角色集合
	 */
    public static Map<Long, Set<String>> getDimIdRoleIdSetMap(GetDimIdRoleIdSetMapReq req)
    {
        // 参数校验
        Long userId = req.getUserId();
        // The required request fields are unpacked here.
        String dimType = req.getDimType();
        Set<Long> dimIdSet = req.getDimIdSet();
        String viewNum = req.getViewNum();
        // A missing or zero user, an empty dimension or no IDs returns an empty map without any
        // query.
        if (null == userId || Objects.equals(0L, userId) || StringUtils.isEmpty(dimType) || CollectionUtils.isEmpty(dimIdSet))
        {
            return new HashMap<>(0);
        }
        // For the org dimension a view number is required to resolve superiors, so an empty
        // viewNum returns an empty map.
        if (Objects.equals("bos_org", dimType) && StringUtils.isEmpty(viewNum))
        {
            return new HashMap<>(0);
        }

        // Null and zero IDs are removed. If none remain, an empty map is returned.
        dimIdSet = dimIdSet.stream().filter(p -> null != p && !Objects.equals(0L, p)).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(dimIdSet))
        {
            return new HashMap<>(0);
        }
        Map<Long, List<Long>> orgMap = OrgUnitServiceHelper.getAllSuperiorOrgs(viewNum, new ArrayList<>(dimIdSet));
        // All superiors of all requested IDs are flattened into one set, so each source is queried
        // once for the whole batch instead of per ID.
        Set<Long> dimIdSupIdSet = orgMap.values().stream().flatMap(list -> list.stream()).collect(Collectors.toSet());

        // 直属数据维度的查询请求
        GetDimIdRoleIdSetMapReq req_notQueryBysuper = PermBuilder.of(GetDimIdRoleIdSetMapReq::new)
            .with(GetDimIdRoleIdSetMapReq::setUserId, userId)
            .with(GetDimIdRoleIdSetMapReq::setDimType, dimType)
            .with(GetDimIdRoleIdSetMapReq::setDimIdSet, dimIdSet)
            .with(GetDimIdRoleIdSetMapReq::setQueryBySuperiorDimIds, false)
            .build();
        // The batch is queried six times: business roles, direct user roles and user groups, each
        // once on the IDs themselves and once on their superiors with queryBySuperiorDimIds true.
        Map<Long, Set<String>> userBizRole_dimIdRoleIdSetMap = BizRoleService.getDimIdRoleIdSetMap(req_notQueryBysuper);

        // 上级数据维度的查询请求
        GetDimIdRoleIdSetMapReq req_queryBySuper = PermBuilder.of(GetDimIdRoleIdSetMapReq::new)
            .with(GetDimIdRoleIdSetMapReq::setUserId, userId)
            .with(GetDimIdRoleIdSetMapReq::setDimType, dimType)
            .with(GetDimIdRoleIdSetMapReq::setDimIdSet, dimIdSupIdSet)
            .with(GetDimIdRoleIdSetMapReq::setQueryBySuperiorDimIds, true)
            .build();
        Map<Long, Set<String>> sup_userBizRole_dimIdRoleIdSetMap = BizRoleService.getDimIdRoleIdSetMap(req_queryBySuper);

        // 查询用户角色相关数据
        Map<Long, Set<String>> userRole_dimIdRoleIdSetMap = PermRoleHelper.getDimIdRoleIdSetMap(req_notQueryBysuper);
        Map<Long, Set<String>> super_userRole_dimIdRoleIdSetMap = PermRoleHelper.getDimIdRoleIdSetMap(req_queryBySuper);

        // 查询用户组相关数据
        Map<Long, Set<String>> usGrpRole_dimIdRoleIdSetMap = PermRoleHelper.getUsrGrpDimIdRoleIdSetMap(req_notQueryBysuper);
        Map<Long, Set<String>> super_usGrpRole_dimIdRoleIdSetMap = PermRoleHelper.getUsrGrpDimIdRoleIdSetMap(req_queryBySuper);

        Map<Long, Set<String>> result = new HashMap<>(8);
        Set<String> roleIds = null;
        // Each ID gets the union of roles granted on it plus roles granted on any of its
        // superiors. For example, ID 300 with superiors [200,100], roles {A} on 300 and {B} from
        // the superior query on 100 gives 300 → {A,B}. IDs with no roles are left out of the
        // result.
        for (Long dimId : dimIdSet)
        {
            roleIds = userBizRole_dimIdRoleIdSetMap.get(dimId);
            if (null != roleIds && !roleIds.isEmpty())
            {
                result.computeIfAbsent(dimId, k -> new HashSet<>(8)).addAll(roleIds);
            }
            roleIds = userRole_dimIdRoleIdSetMap.get(dimId);
            if (null != roleIds && !roleIds.isEmpty())
            {
                result.computeIfAbsent(dimId, k -> new HashSet<>(8)).addAll(roleIds);
            }
            roleIds = usGrpRole_dimIdRoleIdSetMap.get(dimId);
            if (null != roleIds && !roleIds.isEmpty())
            {
                result.computeIfAbsent(dimId, k -> new HashSet<>(8)).addAll(roleIds);
            }
            // orgMap was built from the filtered IDs, so each ID finds its own superior list here.
            // A null or empty list adds nothing.
            List<Long> superDimIdList = orgMap.get(dimId);
            if (null != superDimIdList && !superDimIdList.isEmpty())
            {
                for (Long superDimId : superDimIdList)
                {
                    roleIds = sup_userBizRole_dimIdRoleIdSetMap.get(superDimId);
                    if (null != roleIds && !roleIds.isEmpty())
                    {
                        result.computeIfAbsent(dimId, k -> new HashSet<>(8)).addAll(roleIds);
                    }
                    roleIds = super_userRole_dimIdRoleIdSetMap.get(superDimId);
                    if (null != roleIds && !roleIds.isEmpty())
                    {
                        result.computeIfAbsent(dimId, k -> new HashSet<>(8)).addAll(roleIds);
                    }
                    roleIds = super_usGrpRole_dimIdRoleIdSetMap.get(superDimId);
                    if (null != roleIds && !roleIds.isEmpty())
                    {
                        result.computeIfAbsent(dimId, k -> new HashSet<>(8)).addAll(roleIds);
                    }
                }
            }
        }

        return result;
    }

    /**
     * 获取对应维度下上级组织（包含下级的授权）的角色集合
     */
    private static Set<String> getComRoleIdsByUserIDAndDimIdsWithSup(Long pUserId, List<Long> superiorOrg, String dimType)
    {
        // Roles granted on the given superior orgs with include-subordinates, limited to enabled
        // roles. An empty list returns an empty set without a query.
        if (CollectionUtils.isEmpty(superiorOrg))
        {
            return new HashSet<>(1);
        }
        Map<String, Object> commParam = new HashMap<String, Object>(8);
        commParam.put("queryType", "getRoleIdSet");
        commParam.put("userId", pUserId);
        commParam.put("dimTypeList", IsoDimHelper.addDimTypeFilter(dimType) ? Collections.singletonList(dimType) : (new ArrayList<>(1)));
        commParam.put("dimIdList", (null != superiorOrg && !superiorOrg.isEmpty()) ? superiorOrg : (new ArrayList<>(1)));
        commParam.put("includeSub", "1");
        commParam.put("orgView", null);
        commParam.put("enable", "1");
        commParam.put("selectTSecUserGroupStaff", "1");
        commParam.put("selectTPermRole", "1");
        Map<String, Object> superOrgDimCommMap = PermRoleHelper.getCommRoleInfoMap(commParam);// 上级组织的分级包含子阶的权限

        if (CollectionUtils.isEmpty(superOrgDimCommMap))
        {
            return new HashSet<>(1);
        }
        Set<String> roleIdSet = (Set<String>) superOrgDimCommMap.get("roleIdSet");
        if (CollectionUtils.isEmpty(roleIdSet))
        {
            return new HashSet<>(1);
        }
        else
        {
            // Returns the set object held in the helper's result map.
            return (Set<String>) superOrgDimCommMap.get("roleIdSet");

        }
    }

    /**
     * 获取用户较纯粹的通用角色信息
     * 
     * @deprecated 直接调用UserHelper的方法即可
     */
    @Deprecated
    private static Set<String> getComRoleIdsByUserIDAndDimIds(Long pUserId, List<Long> dimIDs, String dimType)
    {
        // Delegates with only the dimension and IDs as filters.
        return UserHelper.getCommRoleIds(pUserId, dimType, dimIDs, null, null);
    }
	/**
	 * 获取用户指定数据权限下拥有的通用\业务角色id集合
	 * 
	 * @param pUserId 用户id 
	 * @param dimObjIds 多个数据按理都是同一个维度的主键
	 * @param dimType 当前要校验的单个数据的维度标识，一个数据只能有一个维度
	 * @param containRole 是否包含通用角色
	 * @param containBizRole 是否包含业务角色
	 */
	public static Set<String> getRolesByUserId(Long pUserId, List<Long> dimObjIds, String dimType,boolean containRole,boolean containBizRole)
	{
		//如果单独有选择业务角色概念
		if(PermCommonUtil.isEnableSingleBizRole()) {
			// With single business role selection, containRole and containBizRole are ignored and
			// the selected business role's general roles are returned.
			String bizRoleId = UserBizRoleCache.getSelBizRole(pUserId);
			if(StringUtils.isEmpty(bizRoleId)) {
				return new HashSet<String>(1);
			}
			List<QFilter> qFilterList = new ArrayList<>();
			qFilterList.add(new QFilter("id", "=", Long.valueOf(bizRoleId)));
			Map<Object, DynamicObject> resultMap = BusinessDataServiceHelper.loadFromCache("perm_bizrole", "bizrolecomrole.role",
					qFilterList.toArray(new QFilter[qFilterList.size()]));
			if (CollectionUtils.isEmpty(resultMap)) {
				return new HashSet<String>(1);
			}
			Set<String> result = new HashSet<String>(resultMap.size());
			for (DynamicObject dObj : resultMap.values()) {
				DynamicObjectCollection doc = dObj.getDynamicObjectCollection("bizrolecomrole");
				for (DynamicObject roleDObj : doc) {
					result.add(roleDObj.getString("role.id"));
				}
			}
			return result;
		}
		// Both sources are turned off, so there is nothing to query.
		if(!containRole && !containBizRole) {
			return new HashSet<String>(1);
		}
		//接下来就是全部或者二选一的情况处理
		Set<String> result = new HashSet<String>(100);
		Set<Long> allSuperiorOrgs = new HashSet<>();
		if (!CollectionUtils.isEmpty(dimObjIds)) {
			// Superiors are always resolved under view "15" here. With no IDs the superior list
			// stays empty, so the superior lookups find nothing.
			Map<Long, List<Long>> orgMap = OrgUnitServiceHelper.getAllSuperiorOrgs("15", dimObjIds);
			for (Long orgId : dimObjIds) {
				List<Long> tempSuperiorOrgs = orgMap.get(orgId);
				if (!CollectionUtils.isEmpty(tempSuperiorOrgs)) {
					allSuperiorOrgs.addAll(tempSuperiorOrgs);
				}
			}
		}
		List<Long> allSupOrgList = new ArrayList<>();
		allSupOrgList.addAll(allSuperiorOrgs);

		Future<Set<String>> comRoleSetFuture = null;
		Future<Set<String>> supComRoleSetFuture = null;
		Future<Set<String>> bizComRoleSetFuture = null;
		Future<Set<String>> supbizComRoleSetFuture = null;
		// DIM_NULL按组织维度处理
		if ("DIM_NULL".equals(dimType)) {
			dimType = "bos_org";
		}
		String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
		dimType = suitableDimType[1];
		String finalDimType = dimType;
		// Each enabled source submits two tasks, one for the objects and one for their superiors.
		// A disabled source leaves its futures null, and those are skipped when joining.
		if(containRole) {
			Callable<Set<String>> comRoleSetCallable = new Callable<Set<String>>()
			{
				@Override
				public Set<String> call() throws Exception
				{
					return UserHelper.getCommRoleIds(pUserId, finalDimType, dimObjIds, null, null);
				}
			};
			comRoleSetFuture = PermThreadPools.submit(comRoleSetCallable, PermTaskType.PERM_USERHELPER_GETCOMMROLEIDS,
					RequestContext.get());
			
			Callable<Set<String>> supComRoleSetCallable = new Callable<Set<String>>()
			{
				@Override
				public Set<String> call() throws Exception
				{
					return UserRoleCache.getComRoleIdsByUserIDAndDimIdsWithSup(pUserId, allSupOrgList, finalDimType);
				}
			};
			supComRoleSetFuture = PermThreadPools.submit(supComRoleSetCallable,
					PermTaskType.PERM_USERROLECACHE_GETCOMROLEIDSBYUSERIDANDDIMIDSWITHSUP, RequestContext.get());
		}
		if(containBizRole) {
			// 业务角色分直属组织和上级组织两部分查询
			Callable<Set<String>> bizComRoleSetCallable = new Callable<Set<String>>()
			{
				@Override
				public Set<String> call() throws Exception
				{
					return BizRoleService.getCommRoleIdsByUserIDAndDimIds(pUserId, dimObjIds, finalDimType);
				}
			};
			bizComRoleSetFuture = PermThreadPools.submit(bizComRoleSetCallable, PermTaskType.PERM_GETCOMMROLEIDSBYUSERIDANDDIMIDS, RequestContext.get());
			Callable<Set<String>> supbizComRoleSetCallable = new Callable<Set<String>>()
			{
				@Override
				public Set<String> call() throws Exception
				{
					return BizRoleService.getCommRoleIdsByUserIDAndDimIdWithSup(pUserId, allSupOrgList, finalDimType);
				}
			};
			supbizComRoleSetFuture = PermThreadPools.submit(supbizComRoleSetCallable, PermTaskType.PERM_BIZROLESERVICE_GETCOMMROLEIDSBYUSERIDANDDIMIDWITHSUP,
					RequestContext.get());
		}
		
		// Joined in a fixed order. The first failure skips the remaining futures, and the roles
		// gathered so far are returned.
		try
		{
			if(comRoleSetFuture!=null) {
				result.addAll(comRoleSetFuture.get());
			}
			if(supComRoleSetFuture!=null) {
				result.addAll(supComRoleSetFuture.get());
			}
			if(bizComRoleSetFuture!=null) {
				result.addAll(bizComRoleSetFuture.get());
			}
			if(supbizComRoleSetFuture!=null) {
				result.addAll(supbizComRoleSetFuture.get());
			}
		}
		catch (Exception e)
		{
			log.warn("bos-permission-cache_UserRoleCache_getRolesByUserId,获取业务角色包含的通用角色异常", e);
		}
		return result;
	}
    /**
     * 获取用户指定数据权限下拥有的通用\业务角色id集合，不使用多线程
     * 
     * @param pUserId 用户id
     * @param dimObjIds 多个数据按理都是同一个维度的主键
     * @param dimType 当前要校验的单个数据的维度标识，一个数据只能有一个维度
     * @param containRole 是否包含通用角色
     * @param containBizRole 是否包含业务角色
     */
    public static Set<String> getRolesByUserIdNoMultiThread(Long pUserId, List<Long> dimObjIds, String dimType, boolean containRole, boolean containBizRole)
    {
        // 如果单独有选择业务角色概念
        if (PermCommonUtil.isEnableSingleBizRole())
        {
            String bizRoleId = UserBizRoleCache.getSelBizRole(pUserId);
            if (StringUtils.isEmpty(bizRoleId))
            {
                return new HashSet<String>(1);
            }
            List<QFilter> qFilterList = new ArrayList<>();
            qFilterList.add(new QFilter("id", "=", Long.valueOf(bizRoleId)));
            Map<Object, DynamicObject> resultMap = BusinessDataServiceHelper.loadFromCache("perm_bizrole", "bizrolecomrole.role",
                    qFilterList.toArray(new QFilter[qFilterList.size()]));
            if (CollectionUtils.isEmpty(resultMap))
            {
                return new HashSet<String>(1);
            }
            Set<String> result = new HashSet<String>(resultMap.size());
            for (DynamicObject dObj : resultMap.values())
            {
                DynamicObjectCollection doc = dObj.getDynamicObjectCollection("bizrolecomrole");
                for (DynamicObject roleDObj : doc)
                {
                    result.add(roleDObj.getString("role.id"));
                }
            }
            return result;
        }
        if (!containRole && !containBizRole)
        {
            return new HashSet<String>(1);
        }
        // 接下来就是全部或者二选一的情况处理
        Set<String> result = new HashSet<String>(100);
        // Same selection and merging as the pooled variant, but every lookup runs one after
        // another on the calling thread.
        Set<Long> allSuperiorOrgs = new HashSet<>();
        if (!CollectionUtils.isEmpty(dimObjIds))
        {
            Map<Long, List<Long>> orgMap = OrgUnitServiceHelper.getAllSuperiorOrgs("15", dimObjIds);
            for (Long orgId : dimObjIds)
            {
                List<Long> tempSuperiorOrgs = orgMap.get(orgId);
                if (!CollectionUtils.isEmpty(tempSuperiorOrgs))
                {
                    allSuperiorOrgs.addAll(tempSuperiorOrgs);
                }
            }
        }
        List<Long> allSupOrgList = new ArrayList<>();
        allSupOrgList.addAll(allSuperiorOrgs);

        Set<String> comRoleSet = null;
        Set<String> supComRoleSet = null;
        Set<String> bizComRoleSet = null;
        Set<String> supbizComRoleSet = null;
        // DIM_NULL按组织维度处理
        if ("DIM_NULL".equals(dimType))
        {
            dimType = "bos_org";
        }
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        dimType = suitableDimType[1];
        String finalDimType = dimType;
        if (containRole)
        {
            // These calls sit outside the try, so unlike the pooled variant their exceptions reach
            // the caller. The try below only wraps the additions.
            comRoleSet = UserHelper.getCommRoleIds(pUserId, finalDimType, dimObjIds, null, null);
            supComRoleSet = getComRoleIdsByUserIDAndDimIdsWithSup(pUserId, allSupOrgList, finalDimType);
        }
        if (containBizRole)
        {
            // 业务角色分直属组织和上级组织两部分查询
            bizComRoleSet = BizRoleService.getCommRoleIdsByUserIDAndDimIds(pUserId, dimObjIds, finalDimType);
            supbizComRoleSet = BizRoleService.getCommRoleIdsByUserIDAndDimIdWithSup(pUserId, allSupOrgList, finalDimType);
        }

        try
        {
            if (comRoleSet != null)
            {
                result.addAll(comRoleSet);
            }
            if (supComRoleSet != null)
            {
                result.addAll(supComRoleSet);
            }
            if (bizComRoleSet != null)
            {
                result.addAll(bizComRoleSet);
            }
            if (supbizComRoleSet != null)
            {
                result.addAll(supbizComRoleSet);
            }

        }
        catch (Exception e)
        {
            log.warn("UserRoleCache_getRolesByUserIdNoMultiThread_error.", e);
        }
        return result;
    }

	/**
	 * 获取用户在指定的组织下拥有的角色集合
	 */
	public static List<RoleInfo> getRoleInfos(long pUserId, long pOrgId)
	{
		// Resolves IDs through getRoles with view 15 and converts them to RoleInfo, skipping IDs
		// that RoleCache does not know.
		Set<String> roleIds = getRoles(pUserId, pOrgId);
		List<RoleInfo> roleList = new ArrayList<>();
		if(!CollectionUtils.isEmpty(roleIds)) {
			for (String id : roleIds) {
				RoleInfo roleInfo = RoleCache.getRoleInfoById(id);
				if (roleInfo != null) {
					roleList.add(roleInfo);
				}
			}
		}
		
		return roleList;
	}

	/**
	 * 获取用户在指定的组织下拥有的角色集合
	 */
	public static Set<String> getRoles(Long pUserId, Long pOrgId)
	{
		return getRoles(pUserId,pOrgId,null);

	}
	/**
	 * 获取用户在指定的组织下拥有的角色集合
	 * @param pOrgViewId 组织视图，如果传空，那么默认会取15
	 */
	public static Set<String> getRoles(Long pUserId, Long pOrgId,String pOrgViewId)
	{
		// Wraps the single org. A null org becomes a one-element list holding null.
		List<Long> orgIds = new ArrayList<>();
		orgIds.add(pOrgId);
		return getRoles(pUserId,orgIds,pOrgViewId);
	}
	/**
	 * 获取用户在指定的组织下拥有的角色集合
	 * @param pOrgViewId 组织视图，如果传空，那么默认会取15
	 */
	public static Set<String> getRoles(Long pUserId, List<Long> pOrgIds, String pOrgViewId)
	{
		if(StringUtils.isEmpty(pOrgViewId)) {
			pOrgViewId = "15";//默认组织视图
		}
		Set<String> result = new HashSet<>();
		Set<Long> allSuperiorOrgs = new HashSet<>();
		// Superiors of every requested org are unioned, so a grant on any superior of any
		// requested org can qualify.
		Map<Long, List<Long>> superiorOrgMap = OrgUnitServiceHelper.getAllSuperiorOrgs(pOrgViewId, pOrgIds);

		for (Long orgId : pOrgIds)
		{
			List<Long> tempSuperiorOrgs =superiorOrgMap.get(orgId);
			if(!CollectionUtils.isEmpty(tempSuperiorOrgs)) {
				allSuperiorOrgs.addAll(tempSuperiorOrgs);
			}
		}
		
		Callable<Map<String, Map<Long, Boolean>>> bizComRoleMapCallable = new Callable<Map<String, Map<Long, Boolean>>>() {
			@Override
			public Map<String, Map<Long, Boolean>> call() throws Exception {
				return BizRoleService.getComRoleDimObj(pUserId);
			}
		};
		Future<Map<String, Map<Long, Boolean>>> bizComRoleMapFuture = PermThreadPools.submit(
				bizComRoleMapCallable, PermTaskType.PERM_GETCOMROLEDIMOBJ, RequestContext.get());
		// Role to (org to include-subordinates flag), merged so that an include-subordinates grant
		// wins over a plain grant on the same org.
		Map<String, Map<Long, Boolean>> roleIdOrgIncludeSubMap = new HashMap<>(8);
		
		
		Map<String, Object> commParam = new HashMap<String, Object>(8);
		commParam.put("queryType", "getRoleDimIncludeSubMap");
		commParam.put("userId", pUserId);
		commParam.put("enable", "1");
		commParam.put("selectTSecUserGroupStaff", "1");
		commParam.put("selectTPermRole", "1");

		Map<String, Object> commRoleInfoMap = PermRoleHelper.getCommRoleInfoMap(commParam);
		if (!CollectionUtils.isEmpty(commRoleInfoMap))
		{
			Map<String, Map<Long, Boolean>> roleDimIncludeSubMap = (Map<String, Map<Long, Boolean>>) commRoleInfoMap.get("roleDimIncludeSubMap");
			// 同一角色同一组织多次授权时，包含下级的授权优先
			if (!CollectionUtils.isEmpty(roleDimIncludeSubMap))
			{
				for (Entry<String, Map<Long, Boolean>> roleDimIncludeSub : roleDimIncludeSubMap.entrySet()) {
					String roleId = roleDimIncludeSub.getKey();
					Map<Long, Boolean> dimIncludeSubMap = roleDimIncludeSub.getValue();
					dimIncludeSubMap.forEach((k, v) ->
					{
						if (v)
						{
							roleIdOrgIncludeSubMap.computeIfAbsent(roleId, id -> new HashMap<Long, Boolean>()).put(k, v);
						}
						else
						{
							roleIdOrgIncludeSubMap.computeIfAbsent(roleId, id -> new HashMap<Long, Boolean>()).putIfAbsent(k, v);
						}
					});
				}
			}
		}
		//判断用户角色拥有的角色数据权限是否包含本身或上级
		for (Entry<String, Map<Long, Boolean>> entry : roleIdOrgIncludeSubMap.entrySet()) {
			String roleId = entry.getKey();
			Map<Long, Boolean> orgMap = entry.getValue();
			// A role qualifies if it is granted on one of the requested orgs, or on a superior
			// with the include flag set. For org 300 with superiors {200,100}: a grant at 100 with
			// true qualifies, at 200 with false does not, and at 300 qualifies whatever its flag.
			if (orgMap.keySet().stream().anyMatch(orgid -> pOrgIds.contains(orgid) ||(allSuperiorOrgs.contains(orgid) && orgMap.get(orgid)))) {
				result.add(roleId);
			}
		}
		
		try
		{
			// Business-role grants use the same test directly on the returned map, without the
			// flag precedence merge. Any failure is logged and leaves only the direct roles.
			Map<String, Map<Long, Boolean>> bizRoleIdOrgIncludeSubMap = bizComRoleMapFuture.get();
			for (Entry<String, Map<Long, Boolean>> bizRoleOrgEntry : bizRoleIdOrgIncludeSubMap.entrySet()) {
				String roleId = bizRoleOrgEntry.getKey();
				Map<Long, Boolean> orgMap = bizRoleOrgEntry.getValue();
				//判断用户业务角色拥有的角色数据权限是否包含本身或上级
				if (orgMap.keySet().stream().anyMatch(orgid -> pOrgIds.contains(orgid) ||(allSuperiorOrgs.contains(orgid) && orgMap.get(orgid)))) {
					result.add(roleId);
				}

			}
		}
		catch (Exception e)
		{
			log.warn("bos-permission-cache_UserRoleCache_getRoles,获取业务角色包含的通用角色异常bizRoleIdOrgIncludeSubMap", e);
		}
		
		return result;
	}

	/**
	 * 获取组织与用户在该组织下拥有的角色集合的映射，包含下级的授权会展开到下级组织
	 */
	public static Map<Long, Set<String>> getOrgRoleAssignMap(Long pUserId)
	{
		// Inverse view: org to the roles the user holds there. Orgs granted with
		// include-subordinates pass their roles down to every subordinate under view 15.
		Callable<Map<String, Map<Long, Boolean>>> bizComRoleMapCallable = new Callable<Map<String, Map<Long, Boolean>>>() {
			@Override
			public Map<String, Map<Long, Boolean>> call() throws Exception {
				return BizRoleService.getComRoleDimObj(pUserId);
			}
		};
		Future<Map<String, Map<Long, Boolean>>> bizComRoleOrgMapFuture = PermThreadPools.submit(bizComRoleMapCallable, PermTaskType.PERM_GETCOMROLEDIMOBJ, RequestContext.get());

	    Map<Long, Set<String>> orgRoleAssignMap = new HashMap<>();
		Set<Long> orgIncludeSubOrg = new HashSet<>();

		Map<String, Object> commParam = new HashMap<String, Object>(8);
		commParam.put("queryType", "getRoleDimIncludeSubMap");
		commParam.put("userId", pUserId);
		commParam.put("selectTSecUserGroupStaff", "1");
		Map<String, Object> commRoleInfoMap = PermRoleHelper.getCommRoleInfoMap(commParam);

		if (!CollectionUtils.isEmpty(commRoleInfoMap)) {
			Map<String, Map<Long, Boolean>> roleDimIncludeSubMap = (Map<String, Map<Long, Boolean>>) commRoleInfoMap.get("roleDimIncludeSubMap");
			if (!CollectionUtils.isEmpty(roleDimIncludeSubMap)) {
				for (Entry<String, Map<Long, Boolean>> roleDimIncludeSub : roleDimIncludeSubMap.entrySet()) {
					String roleId = roleDimIncludeSub.getKey();
					Map<Long, Boolean> dimIncludeSubMap = roleDimIncludeSub.getValue();
					if (CollectionUtils.isEmpty(dimIncludeSubMap))
						continue;
					for (Entry<Long, Boolean> dimIncludeSub : dimIncludeSubMap.entrySet()) {
						Long dimId = dimIncludeSub.getKey();
						Boolean includeSub = dimIncludeSub.getValue();
						orgRoleAssignMap.computeIfAbsent(dimId, k -> new HashSet<String>()).add(roleId);
						// Orgs with the flag are only collected here. The expansion happens after
						// both sources are merged, so it copies the org's role set from both
						// sources.
						if (includeSub)
							orgIncludeSubOrg.add(dimId);
					}
				}
			}
		}

		try
		{
			Map<String, Map<Long, Boolean>> bizComRoleOrgMap = bizComRoleOrgMapFuture.get();
			for (Entry<String, Map<Long, Boolean>> bizComRoleOrgEntry : bizComRoleOrgMap.entrySet()) {
				String roleId = bizComRoleOrgEntry.getKey();
				Map<Long, Boolean> orgMap = bizComRoleOrgEntry.getValue();
				orgMap.forEach((k, v) ->
				{
					orgRoleAssignMap.computeIfAbsent(k, key -> new HashSet<String>(10)).add(roleId);
					if (v) {
						orgIncludeSubOrg.add(k);
					}

				});
			}
		}
		catch (Exception e)
		{
			log.warn("bos-permission-cache_UserRoleCache_getOrgRoleAssignMap,获取业务角色包含的通用角色与组织的map异常bizComRoleMapFuture", e);
		}

		// One subordinate lookup per flagged org. Each subordinate gets an entry created if
		// needed, and the flagged org's roles are added to it.
		for (Long curOrgId : orgIncludeSubOrg) {
			Set<String> roleIds = orgRoleAssignMap.get(curOrgId);
			List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(15L, Collections.singletonList(curOrgId), false, true);
			// No subordinates means nothing to propagate.
			if(allSubordinateOrgs==null || allSubordinateOrgs.size()==0) {
				continue;
			}
			for(Long subOrgId:allSubordinateOrgs) {
				orgRoleAssignMap.computeIfAbsent(subOrgId, k -> new HashSet<String>()).addAll(roleIds);
			}
		}
	    return orgRoleAssignMap;
    }
	
	/**
	 * 获取拥有此角色的人列表
	 */
	public static List<Long> getUsersByRoleId(String roleId)
	{
		// Looks up users holding one role by ID, with both selection flags set as in the other
		// queries. An empty or missing result gives an empty list, and otherwise the order comes
		// from the returned set.
		Map<String, Object> commParam = new HashMap<String, Object>(8);
		commParam.put("queryType", "getUserIdSet");
		commParam.put("roleIdList", Collections.singletonList(roleId));
		commParam.put("selectTSecUserGroupStaff", "1");
		commParam.put("selectTPermRole", "1");
		
		Map<String, Object> commRoleInfoMap = PermRoleHelper.getCommRoleInfoMap(commParam);
		if(CollectionUtils.isEmpty(commRoleInfoMap)) {
			return new ArrayList<Long>(1);
		}
		Set<Long> userIdSet =(Set<Long>) commRoleInfoMap.get("userIdSet");
		if(CollectionUtils.isEmpty(userIdSet)) {
			return new ArrayList<Long>(1);
		}else {
			return new ArrayList<Long>(userIdSet);
		}

	}
	
	/**
	 * 获取拥有此角色的人列表
	 */
	public static List<Long> getUsersByRoleNum(String roleNum)
	{
		// Same lookup as getUsersByRoleId, but the role is matched by number through
		// roleNumberList instead of by ID.
		Map<String, Object> commParam = new HashMap<String, Object>(8);
		commParam.put("queryType", "getUserIdSet");
		commParam.put("roleNumberList", Collections.singletonList(roleNum));
		commParam.put("selectTSecUserGroupStaff", "1");
		commParam.put("selectTPermRole", "1");
		
		Map<String, Object> commRoleInfoMap = PermRoleHelper.getCommRoleInfoMap(commParam);
		if(CollectionUtils.isEmpty(commRoleInfoMap)) {
			return new ArrayList<Long>(1);
		}
		Set<Long> userIdSet =(Set<Long>) commRoleInfoMap.get("userIdSet");
		if(CollectionUtils.isEmpty(userIdSet)) {
			return new ArrayList<Long>(1);
		}else {
			return new ArrayList<Long>(userIdSet);
		}

	}
	
}
