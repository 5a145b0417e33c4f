/*
 * Resolves the users, names and permission entities attached to permission roles, mostly through
 * direct SQL on the base route and partly through the ORM query and cache services. The user
 * lookups collect ids from up to four assignment paths: direct user-role rows, user-group role
 * rows, business roles mapped to common roles, and user-group business roles. They merge the
 * results into sets, so a user reached by several paths appears once. Every public method is
 * static and keeps no state between calls; each query fills a local collection inside its own
 * result-set handler.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;
import java.util.Collection;
import java.util.Objects;
import kd.bos.permission.cache.model.permbase.PermItem;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.PermLevelHash;
import kd.bos.context.RequestContext;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.NewDrPrPerm;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.regex.Pattern;
import kd.bos.entity.PermissionControlType;
import kd.bos.permission.enums.ComRoleContentEnum;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.req.ComRoleEnableChangeReq;
import kd.bos.permission.model.perm.req.GetComRoleListReq;
import java.util.Iterator;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import com.google.common.collect.Sets;
import java.util.LinkedHashSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.model.perm.ComRoleFieldPermScheme;
import kd.bos.permission.model.perm.UserDimFieldPerm;
import kd.bos.permission.model.perm.req.field.ComRoleFieldPermSchemeReq;
import kd.bos.permission.model.perm.req.field.GetUserDimFieldPermReq;
import kd.bos.permission.model.perm.resp.field.GetUserDimFieldPermResp;
import java.sql.SQLException;
import kd.bos.permission.cache.model.CustomPermServInfo;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.common.util.SHAUtil;
import kd.bos.permission.model.perm.req.userrole.GetDimIdRoleIdSetMapReq;

/**
 * Role-related lookups: resolving users and permission data for roles, using
 * SQL queries and cached entity loads.
 */
@SdkInternal
public class PermRoleHelper {
	
	/**
	 * Shared logger for failures that are swallowed here and turned into empty results.
	 */
	private  final static Log logger = LogFactory.getLog(PermRoleHelper.class);
	

	/**
	 * Returns only users reached through a business role linked to one of the given common roles;
	 * direct and user-group assignments are not included. The SQL has no DISTINCT, so the set
	 * removes a user who holds several matching business roles.
	 */
	public static Set<Long> getBusiRoleUserIdsByCommRoleIds(Set<String> roleIdSet) {
		if(CollectionUtils.isEmpty(roleIdSet)) {
			return new HashSet<>(1);
		}

		SqlBuilder sb = new SqlBuilder();
		sb.append("select a.fuserid");
		sb.append(" from t_perm_userbizrole a");
		sb.append(" inner join t_perm_bizrolecomrole b on a.fbizroleid = b.fid");
		sb.appendIn(" where b.froleid ", roleIdSet.toArray());

		Set<Long> userIdSet = new HashSet<>(8);
		
		// The handler returns nothing; it only fills the captured set, which is why the set is
		// declared before the query runs.
		DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {

			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					userIdSet.add(rs.getLong("fuserid"));
				}
				
				return null;
			}
		});
		
		return userIdSet;
	}
	
	//增加过滤停用用户的函数，其他逻辑和上面方法一致
	public static Set<Long> getBusiRoleEnableUserIdsByCommRoleIds(Set<String> roleIdSet) {
		if (CollectionUtils.isEmpty(roleIdSet)) {
			return new HashSet<>(1);
		}
		
		SqlBuilder sb = new SqlBuilder();
		sb.append("select a.fuserid");
		sb.append(" from t_perm_userbizrole a");
		sb.append(" inner join t_perm_bizrolecomrole b on a.fbizroleid = b.fid");
		sb.append(" inner join t_sec_user c on c.fid = a.fuserid");
		sb.appendIn(" where b.froleid ", roleIdSet.toArray());
		sb.append(" and c.fenable = '1' ");
		
		Set<Long> userIdSet = new HashSet<>(8);
		
		DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {
			
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					userIdSet.add(rs.getLong("fuserid"));
				}
				
				return null;
			}
		});
		
		return userIdSet;
	}
	
	
	/**
	 * Delegates to getCommRoleInfoMap with a parameter map describing the query, then reads the
	 * "userIdSet" entry from the result. A null or empty answer at either level becomes a fresh
	 * empty set, so callers never receive null.
	 */
	public static Set<Long> getUserIds(Set<String> roleIdSet) {
		if(CollectionUtils.isEmpty(roleIdSet)) {
			return new HashSet<>(1);
		}
		Map<String,Object> commParam = new HashMap<>(8);
        commParam.put("queryType", "getUserIdSet");
        commParam.put("roleIdList", new ArrayList<>(roleIdSet));
        commParam.put("selectTSecUserGroupStaff", "1");
        commParam.put("selectTPermRole", "1");
        Map<String,Object> commRoleInfoMap = getCommRoleInfoMap(commParam);
        if(CollectionUtils.isEmpty(commRoleInfoMap)) {
        	return new HashSet<>(1);
        }
        // Unchecked cast: the value stored under "userIdSet" must be a Set of Long, or a
        // ClassCastException surfaces later when the elements are read.
        Set<Long> userIdSet = (Set<Long>)commRoleInfoMap.get("userIdSet");
        return CollectionUtils.isEmpty(userIdSet) ? new HashSet<>(1) : userIdSet;
	}
	
	@Deprecated
	public static Set<Long> getEnableUserIds(Set<String> roleIdSet) {
		// Flattens the per-role map into one union. For example, {r1:[1,2], r2:[2,3]} gives
		// {1,2,3}, so the link between each user and their roles is lost.
		Map<String, Set<Long>> enableUserIdMap = getEnableUserIdMap(roleIdSet);
		return CollectionUtils.isEmpty(enableUserIdMap) ? new HashSet<>(1)
				: enableUserIdMap.values().stream().flatMap(x -> x.stream()).collect(Collectors.toSet());
	}
	
	/**
	 * Same query as getUserIds, plus "userEnable" and "selectTSecUser" flags. It reads the
	 * per-role map "roleUserIdSetMap" instead of the flat set.
	 */
	public static Map<String, Set<Long>> getEnableUserIdMap(Set<String> roleIdSet) {
		if (CollectionUtils.isEmpty(roleIdSet)) {
            return new HashMap<>(1);
        }
		Map<String, Object> commParam = new HashMap<>(8);
		commParam.put("queryType", "getUserIdSet");
		commParam.put("roleIdList", new ArrayList<>(roleIdSet));
		commParam.put("userEnable", "1");
		commParam.put("selectTSecUserGroupStaff", "1");
		commParam.put("selectTPermRole", "1");
		commParam.put("selectTSecUser", "1");
		Map<String, Object> commRoleInfoMap = getCommRoleInfoMap(commParam);
		if (CollectionUtils.isEmpty(commRoleInfoMap)) {
			return new HashMap<>(1);
		}
		Map<String, Set<Long>> roleUserIdSetMap = (Map<String, Set<Long>>) commRoleInfoMap.get("roleUserIdSetMap");
		return CollectionUtils.isEmpty(roleUserIdSetMap) ? new HashMap<>(1) : roleUserIdSetMap;
	}

	public static List<User> getUserList(String roleId, String langStr){
		if(StringUtils.isEmpty(roleId)) {
			return new ArrayList<>(1);
		}
		try {
			//需要实时性的，先查库
			Map<String, Set<Long>> roleUserIdSetMap = getRoleUserIdSetMap(Collections.singleton(roleId));
			Set<Long> userIdSet = roleUserIdSetMap.get(roleId);
			return UserHelper.getUserListBySet(userIdSet, langStr);
		}catch(Exception e) {
			logger.warn("PermRoleHelper.getUserList error", e);
		}
		return new ArrayList<>(1);
	}
	
	/**
	 * 根据角色id获取用户id
	 * @param roleIdSet
	 * @return
	 */
	public static Map<String, Set<Long>> getRoleUserIdSetMap(Set<String> roleIdSet) {
		if(null == roleIdSet || roleIdSet.isEmpty()) {
			return new HashMap<>(1);
		}
		// A role with no users in any of the four sources gets no key at all. For example, asking
		// for {r1, r2} when only r1 has users returns {r1:[...]}, so callers must handle a null
		// from get.
		Map<String, Set<Long>> map = new HashMap<>(roleIdSet.size());
		
		/**
		 * 1、分配的角色
		 */
		SqlBuilder sb = new SqlBuilder();
		sb.append("select distinct froleid, fuserid");
		sb.appendIn(" from t_perm_userrole where froleid ", roleIdSet.toArray());
		
		// The four queries run one after another into the same map; computeIfAbsent plus a HashSet
		// merges them. A user assigned to r1 both directly and through a group ends up once under
		// r1.
		DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {
			
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					map.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>()).add(rs.getLong("fuserid"));
				}
				return null;
			}
		});
		
		/**
		 * 2、用户组分配角色
		 */
		sb = new SqlBuilder();
		sb.append(" select a.froleid, b.fuserid ");
		sb.append(" from t_perm_usrgrprole a ");
		sb.append(" inner join t_sec_usergroupstaff b on  b.fusergroupid = a.fusrgrpid ");
		sb.appendIn(" where a.froleid ", roleIdSet.toArray());
		
		DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {
			
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					map.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>()).add(rs.getLong("fuserid"));
				}
				return null;
			}
		});
		
		/**
		 * 3、分配业务角色
		 */
		sb = new SqlBuilder();
		sb.append("select b.froleid, a.fuserid");
		sb.append(" from t_perm_userbizrole a");
		sb.append(" inner join t_perm_bizrolecomrole b on a.fbizroleid = b.fid");
		sb.appendIn(" where b.froleid ", roleIdSet.toArray());
		
		DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {
			
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					map.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>()).add(rs.getLong("fuserid"));
				}
				return null;
			}
		});

		/**
		 * 4、用户组分配业务角色
		 */
		sb = new SqlBuilder();
		sb.append("select b.froleid, d.fuserid");
		sb.append(" from t_perm_usrgrpbizrole a");
		sb.append(" inner join t_sec_usergroupstaff d on d.fusergroupid  = a.fusrgrpid ");
		sb.append(" inner join t_perm_bizrolecomrole b on a.fbizroleid = b.fid");
		sb.appendIn(" where b.froleid ", roleIdSet.toArray());
		
		DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {
			
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					map.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>()).add(rs.getLong("fuserid"));
				}
				return null;
			}
		});
		
		return map;
	}
	
	/**
	 * 通过角色id获取角色名称，角色编码
	 * @param roleIdList
	 * @param langStr
	 * @return
	 */
	public static Map<String, Map<String, Object>> getRoleMap(List<String> roleIdList, String langStr) {
		if(CollectionUtils.isEmpty(roleIdList)) {
			return new HashMap<>(1);
		}
		SqlBuilder sb = new SqlBuilder();
		sb.append("select a.fid, a.fnumber, a.fname aName, b.fname bName, a.fissystem ");
		sb.append(" from t_perm_role a");
		// The language is bound as a parameter inside the join condition, not in WHERE. That keeps
		// this a true left join: a role with no translation in that locale still returns one row,
		// with bName null.
		sb.append(" left join t_perm_role_l b on a.fid = b.fid ")
			.append(" and b.flocaleid = ? ", new Object[] {langStr});
		sb.appendIn(" where a.fid ", roleIdList.toArray());
		Object[] params = {langStr};
		// Each role id maps to fnumber, fname and fissystem. fname prefers the localized name and
		// falls back to t_perm_role.fname when it is empty. fissystem is TRUE only for the string
		// "1", so null or "0" gives FALSE.
		return DB.query(DBRoute.base, sb, new ResultSetHandler<Map<String,Map<String,Object>>>() {

					@Override
					public Map<String, Map<String, Object>> handle(ResultSet rs) throws Exception {
						Map<String, Map<String, Object>> resultMap = new HashMap<>(roleIdList.size());
						Map<String, Object> map = null;
						while (rs.next()) {
							String fid = rs.getString("fid");
							String fnumber = rs.getString("fnumber");
							String aName = rs.getString("aName");
							String bName = rs.getString("bName");
							String fissystem = rs.getString("fissystem");
							map = new HashMap<>(2);
							map.put("fnumber", fnumber);
							map.put("fname", StringUtils.isEmpty(bName) ? aName : bName);
							map.put("fissystem", "1".equals(fissystem) ? Boolean.TRUE : Boolean.FALSE);
							resultMap.put(fid, map);
						}
						return resultMap;
					}
				});
	}
	
	/**
	 * 根据角色id获取该角色的用户数
	 * @param roleId
	 * @return
	 */
	public static Long getCountByRoleId(String roleId) {
		// Counts only direct rows in t_perm_userrole, so users who get the role through a user
		// group or business role are not included. It is a row count, not a count of distinct
		// users.
		String sql = "select count(*) num from t_perm_userrole where froleid = ? ";
		Object[] params = {roleId};
		return DB.query(DBRoute.base, sql, params, new ResultSetHandler<Long>() {
			
			@Override
			public Long handle(ResultSet rs) throws Exception {
				// count(*) always returns one row; the 0L branch only covers an empty result set.
				if (rs.next()) {
					return rs.getLong("num");
				}
				return 0L;
			}
		});
	}
	
	
	/**
	 * 返回角色上分配的实体权限的应用id和实体编码
	 *
	 * @param roleIdSet
	 * @return
	 */
	public static Map<String, Set<String>> getCommRoleAppEntSetMap(Set<String> roleIdSet) {
		if (CollectionUtils.isEmpty(roleIdSet)) {
			return new HashMap<>(1);
		}
		// 获取角色实体级实体类型和应用
		SqlBuilder rolepermdetailSb = new SqlBuilder();
		rolepermdetailSb.append("select distinct fbizappid, fentitytypeid from t_perm_rolepermdetial ");
		rolepermdetailSb.appendIn(" where froleid ", roleIdSet.toArray());
		return DB.query(DBRoute.base, rolepermdetailSb, new ResultSetHandler<Map<String, Set<String>>>() {

			@Override
			public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
				Map<String, Set<String>> appEntity = new HashMap<>();
				while (rs.next()) {
					String appId = rs.getString("fbizappid");
					String entityNum = rs.getString("fentitytypeid");
					appEntity.computeIfAbsent(appId, k -> new HashSet<>()).add(entityNum);
				}
				return appEntity;
			}

		});

	}

	/**
	 * <pre>
	 * 批量 通过角色id获取角色业务应用实体字典
	 * </pre>
	 * 
	 * @param roleIdSet
	 * @return role_id:{bizapp_id:[entity_id]}
	 */
	public static Map<String, Map<String, Set<String>>> getRoleAppEntIdSetMap(Set<String> roleIdSet) {
        List<QFilter> filterList = new ArrayList<>(10);
        // With a null or empty roleIdSet no filter is added, and the query reads every row of
        // perm_rolefuncperm for all roles.
        if(null != roleIdSet && !roleIdSet.isEmpty()) {
            filterList.add(new QFilter("role", "in", roleIdSet));
        }
        // try-with-resources closes the DataSet even when building the map throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PermRoleHelper.getRoleAppEntIdSetMap",
                "perm_rolefuncperm", "role_id, bizapp_id, entity_id",
                filterList.toArray(new QFilter[filterList.size()]), "")) {

            Map<String,Map<String,Set<String>>> map = new HashMap<>(8);
            //id:{bizaid:[entityid]}
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String role_id = row.getString("role_id");
                String bizapp_id = row.getString("bizapp_id");
                String entity_id = row.getString("entity_id");
                // Rows missing a role, app or entity id are skipped, so no empty-string keys reach
                // the nested map.
                if (StringUtils.isEmpty(role_id)||StringUtils.isEmpty(bizapp_id)||StringUtils.isEmpty(entity_id)) {
                    continue;
                }
                map.computeIfAbsent(role_id,k->new HashMap<>(8))
                        .computeIfAbsent(bizapp_id,k->new HashSet<>(8))
                        .add(entity_id);
            }
            return map;
        }
    }

	/**
	 * Builds the same role-to-app-to-entity shape as getRoleAppEntIdSetMap, but from the
	 * ComRoleFuncPerm sets returned by getRolePermSetMap keyed by "id". A requested role with no
	 * entry in that map still gets an empty inner map.
	 */
	public static Map<String, Map<String, Set<String>>> getRoleIdAppEntSetMap(Set<String> roleIdSet) {
		if (CollectionUtils.isEmpty(roleIdSet)) {
			return new HashMap<>(0);
		}
		Map<String, Map<String, Set<String>>> result = new HashMap<>(8);
		Map<String, Set<ComRoleFuncPerm>> roleIdPermSetMap = getRolePermSetMap(roleIdSet, "id");
		for (String roleId : roleIdSet) {
			Set<ComRoleFuncPerm> comRoleFuncPerms = roleIdPermSetMap.get(roleId);
			if (null == comRoleFuncPerms) {
				result.put(roleId, new HashMap<>(1));
				continue;
			}
			for (ComRoleFuncPerm one : comRoleFuncPerms) {
				result.computeIfAbsent(roleId, k -> new HashMap<>(8)).computeIfAbsent(one.getAppId(), k -> new HashSet<>(8))
						.add(one.getEntityNumber());
			}
		}
		return result;
	}
	
	/**
	 * <pre>
	  * 获取角色编码和角色名称
	 * </pre>
	 * 
	 * @param roleIdSet
	 * @return
	 */
	public static Map<Object, DynamicObject> getRoleDynMap(Set<String> roleIdSet) {
		try {
			// A null roleIdSet throws here; the outer catch turns that into an empty map.
			int size = roleIdSet.size();
			// The ids are split into m groups through SqlUtil.getBatchCount with
			// PermHelperConst.CONST_200 and ListUtil.averageAssign. Each group becomes one task on
			// PermThreadPools, so the "in" filters stay short and the loads run in parallel.
			int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);
			List<Future<Map<Object, DynamicObject>>> futureList = new LinkedList<>();
			List<String> idList = new ArrayList<>(roleIdSet);
			List<List<String>> listAvg = ListUtil.averageAssign(idList, m);
			for (int i = 0; i < listAvg.size(); i++) {
				List<String> idSchemes = listAvg.get(i);
				Future<Map<Object, DynamicObject>> oneList = PermThreadPools.submit(new Callable<Map<Object, DynamicObject>>() {

					@Override
					public Map<Object, DynamicObject> call() throws Exception {
						try {
							QFilter uFilter = new QFilter("id", "in", idSchemes);
							// Loads only name and number for the group's role ids through the
							// entity cache. The result is keyed by primary key, as loadFromCache
							// returns it.
							return BusinessDataServiceHelper.loadFromCache("perm_role", "name, number", new QFilter[] {uFilter});
						} catch (Exception e) {
							logger.warn("UserHelper.getUserDynMap.call error.", e);
							// The error is logged and rethrown as a KDBizException, so the
							// matching Future.get in the caller fails instead of returning a
							// partial map.
							throw new KDBizException(new ErrorCode("0", "UserHelper.getUserDynMap.call error."));
						}
					}
				},PermTaskType.PERM_GETROLEDYNMAP);
				futureList.add(oneList);
			}
			Map<Object, DynamicObject> map = new HashMap<>(size);
			// Waits for each future in submission order and merges the parts. The groups hold
			// distinct ids, so putAll never overwrites an entry.
			for(Future<Map<Object, DynamicObject>> listFuture : futureList) {
				Map<Object, DynamicObject> part = listFuture.get();
				map.putAll(part);
			}
			return map;
		} catch (Exception e) {
			logger.warn("UserHelper.getUserDynMap error", e);
		}
		return new HashMap<>(1);
	}


    // ---- piece 2 ----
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

    // ---- piece 3 ----
    /*
     * Static queries that load a role's permission data in bulk and index it into in-memory lookup
     * maps. Each method first creates its empty result maps and stores them in an outer map under
     * fixed string keys. It then fills them row by row from a single query, so callers read the maps
     * by those key names and cast them. Composite keys and values join column values with "|", and a
     * null column becomes the text "null". Methods share no state, and a null or empty role id set
     * returns the registered empty maps without touching the database.
     */
/*
 * 角色相关数据  查询
 */
    /**
     * 查询所有角色编号或者名称对应的所有角色Id
     */
    public static Map<String, Object> getAllRoleNumOrNameIdSetMap() {
        // 编号或者名称 角色Id
        Map<String, Object> resultMap = new HashMap<>(8);
        // Sets are used because several roles can share one number or name; each such number or
        // name collects every matching role id.
        Map<String, Set<String>> roleNumberIdSetMap = new HashMap<>(8);
        Map<String, Set<String>> roleNameIdSetMap = new HashMap<>(8);

        // The maps are registered before they are filled; the outer map holds the same instances,
        // so the rows added in the loop are visible to the caller.
        resultMap.put("roleNumberIdSetMap", roleNumberIdSetMap);
        resultMap.put("roleNameIdSetMap", roleNameIdSetMap);

        // A null filter and an empty order string mean every perm_role row is read, with no
        // condition or ordering from this method.
        try (DataSet ds = QueryServiceHelper.queryDataSet("PermRoleHelper.getAllRoleNumOrNameIdSetMap",
                "perm_role", "id, number, name", null, "")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String id = row.getString("id");
                String number = row.getString("number");
                String name = row.getString("name");
                // HashMap accepts a null key, so roles with no number or name are grouped under
                // the null key instead of failing.
                roleNumberIdSetMap.computeIfAbsent(number, k -> new HashSet<>()).add(id);
                roleNameIdSetMap.computeIfAbsent(name, k -> new HashSet<>()).add(id);
            }
        }

        return resultMap;
    }


    /**
     * 角色Id或者角色编号或者角色名称对应的 列表
     */
    public static Map<String, Set<ComRole>> getRoleIdOrNumOrNameComRoleMap(Set<String> idOrNumberOrNameSet, String keyType) {
        // Key type "id", "number" or "name" picks both the filter column and the map key; the
        // three checks below are exclusive because keyType can equal only one of them.
        Map<String, Set<ComRole>> map = new HashMap<>(8);
        List<QFilter> qFilterList = new ArrayList<>(10);
        // If the input set is null or empty, or keyType matches none of the three, no QFilter is
        // added and the query runs without a condition from this method.
        if (null != idOrNumberOrNameSet
                && !idOrNumberOrNameSet.isEmpty()
                && Objects.equals("id", keyType)) {
            qFilterList.add(new QFilter("id", "in", idOrNumberOrNameSet));
        }
        if (null != idOrNumberOrNameSet
                && !idOrNumberOrNameSet.isEmpty()
                && Objects.equals("number", keyType)) {
            qFilterList.add(new QFilter("number", "in", idOrNumberOrNameSet));
        }
        if (null != idOrNumberOrNameSet
                && !idOrNumberOrNameSet.isEmpty()
                && Objects.equals("name", keyType)) {
            qFilterList.add(new QFilter("name", "in", idOrNumberOrNameSet));
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("PermRoleHelper.getRoleIdOrNumOrNameComRoleMap",
                "perm_role", "id, number, name, issystem", qFilterList.toArray(new QFilter[qFilterList.size()]), "")) {
            // A fresh ComRole is built for each row, so every map entry gets its own instance.
            ComRole one = null;
            while (ds.hasNext()) {
                Row row = ds.next();
                one = new ComRole();
                String id = row.getString("id");
                String number = row.getString("number");
                String name = row.getString("name");
                Boolean issystem = row.getBoolean("issystem");
                one.setId(id);
                one.setNumber(number);
                one.setName(name);
                one.setSystem(issystem);
                // The id check stands alone while name and number form an if/else; any other
                // keyType still reads the rows but returns an empty map.
                if (Objects.equals("id", keyType)) {
                    map.computeIfAbsent(id, k -> new HashSet<>()).add(one);
                }
                if (Objects.equals("name", keyType)) {
                    map.computeIfAbsent(name, k -> new HashSet<>()).add(one);
                } else if (Objects.equals("number", keyType)) {
                    map.computeIfAbsent(number, k -> new HashSet<>()).add(one);
                }
            }
        }
        return map;
    }


    /**
     * 查询 角色菜单权限  repermitem 权限相关数据-roleRolePermFidMap,roleRolePermDetailFentryidMap,roleIdFuncPermMap
     */
    public static Map<String, Object> queryRolePermMap(Set<String> roleIdSet) {
        // 角色 菜单权限 相关数据
        Map<String, Object> map = new HashMap<>(8);
        // 角色ID 角色菜单分配表Id/fid
        Map<String, Set<String>> roleRolePermFidMap = new HashMap<>(8);
        // 角色ID+应用+实体+权限项 角色菜单分配明细表/fentryid
        Map<String, Set<String>> roleRolePermDetailFentryidMap = new HashMap<>(8);
        // 角色ID 角色功能权限
        Map<String, Set<String>> roleIdFuncPermMap = new HashMap<>(8);
        // 角色id 角色菜单分配明细表/fentryid
        Map<String, Set<String>> roleIdFentryIdMap = new HashMap<>(8);

        map.put("roleRolePermFidMap", roleRolePermFidMap);
        map.put("roleRolePermDetailFentryidMap", roleRolePermDetailFentryidMap);
        map.put("roleIdFuncPermMap", roleIdFuncPermMap);
        map.put("roleIdFentryIdMap", roleIdFentryIdMap);
        // All four maps are registered before this check, so callers always find every key even
        // for an empty input.
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return map;
        }
        SqlBuilder sb = new SqlBuilder();
        // rolepermid and bfid both select b.fid, so roleRolePermFidMap holds the fid of the detail
        // table rows.
        sb.append("select b.fid rolepermid, a.fid afroleid, ");
        sb.append(" b.fid bfid, b.fentryid bfentryid, b.fpermitemid bfpermitemid, b.fentitytypeid bfentitytypeid, b.fbizappid bfbizappid, b.froleid bfroleid ");
        sb.append(" from t_perm_role a ");
        // The query starts from t_perm_role with a left join, so a requested role with no detail
        // rows still yields one row with every b column null. For role "r1" that row adds the key
        // "r1|null|null|null" and a null entry id.
        sb.append(" left join t_perm_rolepermdetial b on a.fid = b.froleid ");
        // appendIn turns the role ids into an IN condition on a.fid, so only requested roles that
        // exist in t_perm_role return rows.
        sb.appendIn(" where a.fid ", roleIdSet.toArray());
        DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String afroleid = rs.getString("afroleid");
                    String bfbizappid = rs.getString("bfbizappid");
                    String bfentitytypeid = rs.getString("bfentitytypeid");
                    String bfpermitemid = rs.getString("bfpermitemid");
                    String bfentryid = rs.getString("bfentryid");
                    String rolepermid = rs.getString("rolepermid");
                    roleRolePermFidMap.computeIfAbsent(afroleid, k -> new HashSet<>(8)).add(rolepermid);
                    // The key is role|app|entity|item. For example, role r1, app a, entity e and
                    // item p give "r1|a|e|p", which maps to all detail entry ids for that
                    // combination.
                    roleRolePermDetailFentryidMap.computeIfAbsent(afroleid + "|" + bfbizappid + "|" + bfentitytypeid + "|" + bfpermitemid, k -> new HashSet<>(8)).add(bfentryid);
                    roleIdFuncPermMap.computeIfAbsent(afroleid, k -> new HashSet<>(8))
                            .add(bfbizappid + "|" + bfentitytypeid + "|" + bfpermitemid + "|" + bfentryid);
                    roleIdFentryIdMap.computeIfAbsent(afroleid, k -> new HashSet<>(8)).add(bfentryid);
                }
                return null;
            }
        });
        return map;
    }


    /**
     * 查询 角色字段权限
     */
    public static Map<String, Object> queryRoleFieldPermMap(Set<String> roleIdSet) {
        // 角色 字段权限 相关数据
        Map<String, Object> map = new HashMap<>(8);
        // 角色ID 角色-字段权限 FID(T_PERM_ROLEFIELDPERM)
        Map<String, Set<String>> roleFieldPermFidMap = new HashMap<>(8);
        // 角色ID 字段权限 FID(T_PERM_FIELDPERM)
        Map<String, Set<String>> fieldPermFidMap = new HashMap<>(8);
        // 角色ID ENTRYID(T_PERM_FIELDPERMDETAIL)
        Map<String, Set<String>> roleIdFieldPermDetailEntryIdMap = new HashMap<>(8);
        // 角色ID+BIZAPPID+ENTITYTYPEID+FIELDNAME ENTRYID(T_PERM_FIELDPERMDETAIL)
        Map<String, Set<String>> fieldPermDetailEntryIdMap = new HashMap<>(8);
        // 角色ID 应用+实体+字段+控制模式
        Map<String, Set<String>> roleIdFieldPermMap = new HashMap<>(8);

        // All five maps are exposed before the empty-input check below, mirroring the menu
        // permission query.
        map.put("roleFieldPermFidMap", roleFieldPermFidMap);
        map.put("fieldPermFidMap", fieldPermFidMap);
        map.put("roleIdFieldPermDetailEntryIdMap", roleIdFieldPermDetailEntryIdMap);
        map.put("fieldPermDetailEntryIdMap", fieldPermDetailEntryIdMap);
        map.put("roleIdFieldPermMap", roleIdFieldPermMap);

        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return map;
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append("select a.fid afid, a.froleid afroleid, a.ffieldpermid affieldpermid, ");
        sb.append(" b.fid bfid, b.fnumber bfnumber, ");
        sb.append(" c.fentryid cfentryid, c.fid cfid, c.fbizappid cfbizappid, c.fentitytypeid cfentitytypeid, c.ffieldname cffieldname, c.fcontrolmode cfcontrolmode");
        // The query starts from t_perm_rolefieldperm and filters on its froleid. A role with no
        // row there is absent from every map rather than listed with nulls.
        sb.append(" from t_perm_rolefieldperm a  ");
        sb.append(" left join t_perm_fieldperm b on a.ffieldpermid = b.fid ");
        // Detail rows are joined through b.fid, so when the field permission row is missing, b and
        // c are both null and the values added become null or "null" text.
        sb.append(" left join t_perm_fieldpermdetail c on c.fid  = b.fid ");
        sb.appendIn(" where a.froleid ", roleIdSet.toArray());
        DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String afroleid = rs.getString("afroleid");
                    String cfbizappid = rs.getString("cfbizappid");
                    String cfentitytypeid = rs.getString("cfentitytypeid");
                    String cffieldname = rs.getString("cffieldname");
                    String cfentryid = rs.getString("cfentryid");
                    String afid = rs.getString("afid");
                    String bfid = rs.getString("bfid");
                    String cfcontrolmode = rs.getString("cfcontrolmode");

                    roleFieldPermFidMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(afid);
                    // Keyed only by role id, this collects the field permission header ids that
                    // the role's assignment rows point to.
                    fieldPermFidMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(bfid);
                    roleIdFieldPermDetailEntryIdMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(cfentryid);
                    // For example, role r1, app a, entity e and field f1 give the key "r1|a|e|f1",
                    // which maps to the detail entry ids for that field.
                    fieldPermDetailEntryIdMap.computeIfAbsent(afroleid + "|" + cfbizappid + "|" + cfentitytypeid + "|" + cffieldname, k -> new HashSet<>()).add(cfentryid);
                    // The control mode is the fourth part of each value, so the same field under
                    // two control modes yields two distinct strings in the role's set.
                    roleIdFieldPermMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(cfbizappid + "|" + cfentitytypeid + "|" + cffieldname + "|" + cfcontrolmode);
                }
                return null;
            }
        });
        return map;
    }


    /**
     * 查询 角色数据范围
     */
    public static Map<String, Object> queryRoleDrMap(Set<String> roleIdSet) {
        Map<String, Object> map = new HashMap<>(8);
        // 角色ID 应用Id/实体编号/功能Id/数据规则ID
        Map<String, Set<String>> roleAppEntPermItemDrIdMap = new HashMap<>(8);
        // This map is filled by both branches below, so callers can rely on it whatever model is
        // active.
        map.put("roleAppEntPermItemDrIdMap", roleAppEntPermItemDrIdMap);
        // 是否开启了角色数据权限新模型
        boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();

        // With the new model, only this single map is returned; the seven maps of the other branch
        // are never added to the result.
        if (hasEnableRoleDataRuleNewModel) {
            if (null == roleIdSet || roleIdSet.isEmpty()) {
                return map;
            }
            SqlBuilder sb = new SqlBuilder();
            sb.append("select rdr.fid pkid, rdr.froleid roleid, ");
            sb.append(" rdr.fappid appid, rdr.fentitynum entitynum, rdr.fpermitemid permitemid, rdr.fdataruleid dataruleid ");
            sb.append(" from t_perm_roledatarule rdr ");
            sb.appendIn(" where rdr.froleid ", roleIdSet.toArray());
            DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    while (rs.next()) {
                        String roleid = rs.getString("roleid");
                        String appid = rs.getString("appid");
                        String entitynum = rs.getString("entitynum");
                        String permitemid = rs.getString("permitemid");
                        // JDBC getLong returns 0 for SQL NULL, so a missing rule id appears as "0"
                        // in the value rather than "null".
                        Long dataruleid = rs.getLong("dataruleid");
                        // For example, app a, entity e, item p and rule id 5 add "a|e|p|5" to the
                        // role's set.
                        roleAppEntPermItemDrIdMap.computeIfAbsent(roleid, k -> new HashSet<>()).add(appid + "|" + entitynum + "|" + permitemid + "|" + dataruleid);
                    }
                    return null;
                }
            });
        } else {
            // 角色ID/应用/实体编号 数据范围 FID(T_PERM_DATARULE)
            Map<String, Set<String>> dataRule0FidMap = new HashMap<>(8);
            // 角色ID/应用/实体编号/语言 数据范围 FPKID(T_PERM_DATARULE_L)
            Map<String, Set<String>> dataRuleL0FpkidMap = new HashMap<>(8);
            // 角色ID/应用/实体编号/功能ID/数据规则ID 数据范围明细 FENTRYID(T_PERM_DATARULE_ENTRY)
            Map<String, Set<String>> dataRuleEntryFentryIdMap = new HashMap<>(8);
            // 角色ID 数据规则 FID(T_PERM_DATARULES)
            Map<String, Set<String>> dataRulesFidMap = new HashMap<>(8);
            // 角色ID/语言 数据规则 FPKID(T_PERM_DATARULES_L)
            Map<String, Set<String>> dataRulesLPkidMap = new HashMap<>(8);
            // 角色ID/应用/实体编号/数据范围ID 数据规则 FENTRYID(T_PERM_DATARULES_ENTRY)
            Map<String, Set<String>> dataRulesEntryEntryidMap = new HashMap<>(8);
            // 角色ID 数据规则分配 FID(T_PERM_ROLEDATARULES)
            Map<String, Set<String>> roleDataRulesFidMap = new HashMap<>(8);

            // These seven maps exist only in this branch, so the keys present in the result tell
            // callers which model produced it.
            map.put("dataRule0FidMap", dataRule0FidMap);
            map.put("dataRuleL0FpkidMap", dataRuleL0FpkidMap);
            map.put("dataRuleEntryFentryIdMap", dataRuleEntryFentryIdMap);
            map.put("dataRulesFidMap", dataRulesFidMap);
            map.put("dataRulesLPkidMap", dataRulesLPkidMap);
            map.put("dataRulesEntryEntryidMap", dataRulesEntryEntryidMap);
            map.put("roleDataRulesFidMap", roleDataRulesFidMap);
            if (null == roleIdSet || roleIdSet.isEmpty()) {
                return map;
            }
            // The current request language is used twice: as the bind value that limits the two _l
            // joins to one locale, and as part of the language keys below.
            String langStr = RequestContext.get().getLang().name();

            SqlBuilder sb = new SqlBuilder();
            sb.append("select a.fid afid, a.fdatarulesid afdatarulesid, a.froleid afroleid, ");
            sb.append(" b.fid bfid, b.fnumber bfnumber, b.fstatus bfstatus, b.fenable bfenable, b.fname bfname, ");
            sb.append(" bL.fid bLfid, bL.flocaleid bLflocaleid, bL.fname bLfname, bL.fpkid bLfpkid, ");
            sb.append(" c.fentryid cfentryid, c.fid cfid, c.fbizappid cfbizappid, c.fentitynum cfentitynum, c.fdataruleid cfdataruleid, ");
            sb.append(" d.fid dfid, d.fnumber dfnumber, d.fbizappid dfbizappid, d.fentitynum dfentitynum, d.fisdetail dfisdetail, d.fstatus dfstatus, d.fenable dfenable, d.fname dfname, ");
            sb.append(" dL.fid dLfid, dL.flocaleid dLflocaleid, dL.fname dLfname, dL.fpkid dLfpkid, ");
            sb.append(" e.fentryid efentryid, e.fid efid, e.fpermitemid efpermitemid, e.fdataruleid efdataruleid, ");
            sb.append(" f.fid ffid ");
            sb.append(" from t_perm_roledatarules a ");
            sb.append(" left join t_perm_datarules b on a.fdatarulesid = b.fid ");
            // The locale condition sits in the join clause, so a missing translation leaves the bL
            // columns null without dropping the rule row.
            sb.append(" left join t_perm_datarules_l bL on bL.fid = b.fid ").append(" and bL.flocaleid = ? ", langStr);
            sb.append(" left join t_perm_datarules_entry c on c.fid = b.fid  ");
            // The first join to t_perm_datarule matches only fisdetail '0' rows. The second join,
            // through e.fdataruleid, matches only fisdetail '1' rows, so d and f never refer to
            // the same kind of record.
            sb.append(" left join t_perm_datarule d on d.fid = c.fdataruleid and d.fisdetail = '0' ");
            sb.append(" left join t_perm_datarule_l dL on dL.fid = d.fid ").append(" and dL.flocaleid = ? ", langStr);
            sb.append(" left join t_perm_datarule_entry e on e.fid = d.fid ");
            sb.append(" left join t_perm_datarule f on f.fid =  e.fdataruleid and f.fisdetail ='1' ");
            sb.appendIn(" where a.froleid ", roleIdSet.toArray());
            DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    while (rs.next()) {
                        String afroleid = rs.getString("afroleid");
                        String dfbizappid = rs.getString("dfbizappid");
                        String dfentitynum = rs.getString("dfentitynum");
                        String efpermitemid = rs.getString("efpermitemid");
                        String dfid = rs.getString("dfid");
                        String dLfpkid = rs.getString("dLfpkid");
                        String efentryid = rs.getString("efentryid");
                        String bfid = rs.getString("bfid");
                        String bLfpkid = rs.getString("bLfpkid");
                        String cfdataruleid = rs.getString("cfdataruleid");
                        String cfentryid = rs.getString("cfentryid");
                        String afid = rs.getString("afid");
                        String efdataruleid = rs.getString("efdataruleid");
                        String ffid = rs.getString("ffid");
                        // The role/app/entity prefix uses d's app and entity. When d is not
                        // matched, the prefix is "role|null|null", so the null data range rows of
                        // one role collapse into a single key.
                        String roleAppEntStr = afroleid + "|" + dfbizappid + "|" + dfentitynum;

                        dataRule0FidMap.computeIfAbsent(roleAppEntStr, k -> new HashSet<>()).add(dfid);
                        // The language suffix keeps translation row ids apart per locale, for
                        // example "r1|a|e|zh_CN" under a language whose name is zh_CN.
                        dataRuleL0FpkidMap.computeIfAbsent(roleAppEntStr + "|" + langStr, k -> new HashSet<>()).add(dLfpkid);
                        // The key adds the item and rule id taken from e, so each data range entry
                        // is indexed by role, app, entity, item and referenced rule.
                        dataRuleEntryFentryIdMap.computeIfAbsent(roleAppEntStr + "|" + efpermitemid + "|" + efdataruleid, k -> new HashSet<>()).add(efentryid);

                        dataRulesFidMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(bfid);
                        dataRulesLPkidMap.computeIfAbsent(afroleid + "|" + langStr, k -> new HashSet<>()).add(bLfpkid);
                        // This key joins d's app and entity with c's rule id, linking each rule
                        // entry row to the data range it refers to.
                        dataRulesEntryEntryidMap.computeIfAbsent(roleAppEntStr + "|" + cfdataruleid, k -> new HashSet<>()).add(cfentryid);

                        roleDataRulesFidMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(afid);
                        // The last part is f.fid, the id of the matched fisdetail '1' rule, so the
                        // value has the same app|entity|item|ruleId shape as in the new model
                        // branch.
                        roleAppEntPermItemDrIdMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(dfbizappid + "|" + dfentitynum + "|" + efpermitemid + "|" + ffid);
                    }
                    return null;
                }
            });
        }
        return map;
    }

    // ---- piece 4 ----
    /*
     * Reads role-linked permission rows from the base database and regroups them into sets keyed by
     * role or by '|'-joined composite strings. The query methods return a map of named sub-maps whose
     * values are sets of '|'-joined column values. The get... methods take such a map, or load one
     * themselves when passed null, and split each string back into PermItem, ComRoleFuncPerm,
     * FieldPerm or NewDrPerm objects grouped by role id. Concatenating a SQL NULL yields the text
     * "null", so the parsers reject segments that are empty or equal that text. A null or empty role
     * id set returns empty results without querying.
     */
/*
 * Helpers that query role-related permission data from the database and turn the
 * cached maps into permission sets.
 */

	/**
	 * 查询角色-行权限DB缓存数据
	 * 
	 * @param roleIdSet
	 * @return
	 */
	public static Map<String, Object> queryRoleDrPrMap(final Set<String> roleIdSet) {
		// The returned map always holds roleAppEntPropDrIdMap whichever branch runs, so callers
		// can read that key unconditionally; the old-model branch adds seven more keys.
		Map<String, Object> map = new HashMap<>(8);
		final Map<String, Set<String>> roleAppEntPropDrIdMap = new HashMap<>(8);
		map.put("roleAppEntPropDrIdMap", roleAppEntPropDrIdMap);
		// The flag picks the table layout: the new model reads one flat property table, the old
		// model joins the rule-set tables.
		boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
		if (hasEnableRoleDataRuleNewModel) {
			// Checked after the map is seeded, so an empty or null role set still returns the
			// named, empty sub-maps.
			if (null == roleIdSet || roleIdSet.isEmpty()) {
				return map;
			}
			SqlBuilder sb = new SqlBuilder();
			sb.append("select rdrp.fid pkid, rdrp.froleid roleid, ");
			sb.append(
					" rdrp.fappid appid, rdrp.fentitynum entitynum, rdrp.fpropkey propkey, rdrp.fpropentnum propentnum, rdrp.fdataruleid dataruleid ");
			sb.append(" from t_perm_roledatarule_prop rdrp ");
			sb.appendIn(" where rdrp.froleid ", roleIdSet.toArray());
			DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {

				@Override
				public Void handle(ResultSet rs) throws Exception {
					while (rs.next()) {
						String roleid = rs.getString("roleid");
						String appid = rs.getString("appid");
						String entitynum = rs.getString("entitynum");
						String propkey = rs.getString("propkey");
						String propEntNum = rs.getString("propentnum");
						// JDBC getLong returns 0 for SQL NULL, so a missing rule id appears as 0
						// in the key rather than as "null".
						Long dataruleid = rs.getLong("dataruleid");
						// 获取角色已添加的行权限id集合
						Set<String> pdridSet_role = roleAppEntPropDrIdMap.computeIfAbsent(roleid, k -> new HashSet<>());
						// Each element is appid|entitynum|propkey|propentnum|dataruleid; for
						// example, role r1 with app a, entity e, prop p, entity number pe and rule
						// 7 adds "a|e|p|pe|7" under key "r1".
						pdridSet_role.add(appid + "|" + entitynum + "|" + propkey
								+ "|" + propEntNum + "|" + dataruleid);
					}
					return null;
				}
			});
		} else {
			final Map<String, Set<String>> dataRule0FidMap = new HashMap<>(8);
			final Map<String, Set<String>> dataRuleL0FpkidMap = new HashMap<>(8);
			final Map<String, Set<String>> dataRulePropFentryIdMap = new HashMap<>(8);
			final Map<String, Set<String>> dataRulesFidMap = new HashMap<>(8);
			final Map<String, Set<String>> dataRulesLPkidMap = new HashMap<>(8);
			final Map<String, Set<String>> dataRulesEntryEntryidMap = new HashMap<>(8);
			final Map<String, Set<String>> roleDataRulesFidMap = new HashMap<>(8);
			map.put("dataRule0FidMap", dataRule0FidMap);
			map.put("dataRuleL0FpkidMap", dataRuleL0FpkidMap);
			map.put("dataRulePropFentryIdMap", dataRulePropFentryIdMap);
			map.put("dataRulesFidMap", dataRulesFidMap);
			map.put("dataRulesLPkidMap", dataRulesLPkidMap);
			map.put("dataRulesEntryEntryidMap", dataRulesEntryEntryidMap);
			map.put("roleDataRulesFidMap", roleDataRulesFidMap);
			// Same early return as the new-model branch, placed after all eight keys are present.
			if (null == roleIdSet || roleIdSet.isEmpty()) {
				return map;
			}
			// The language name is bound into both localized joins and appended to the
			// language-keyed map keys, so readers of those maps must build keys with the same
			// language.
			final String langStr = RequestContext.get().getLang().name();
			SqlBuilder sb = new SqlBuilder();
			sb.append("select a.fid afid, a.fdatarulesid afdatarulesid, a.froleid afroleid, ");
			sb.append(" b.fid bfid, b.fnumber bfnumber, b.fstatus bfstatus, b.fenable bfenable, b.fname bfname, ");
			sb.append(" bL.fid bLfid, bL.flocaleid bLflocaleid, bL.fname bLfname, bL.fpkid bLfpkid, ");
			sb.append(
					" c.fentryid cfentryid, c.fid cfid, c.fbizappid cfbizappid, c.fentitynum cfentitynum, c.fdataruleid cfdataruleid, ");
			sb.append(
					" d.fid dfid, d.fnumber dfnumber, d.fbizappid dfbizappid, d.fentitynum dfentitynum, d.fisdetail dfisdetail, d.fstatus dfstatus, d.fenable dfenable, d.fname dfname, ");
			sb.append(" dL.fid dLfid, dL.flocaleid dLflocaleid, dL.fname dLfname, dL.fpkid dLfpkid, ");
			sb.append(
					" e.fentryid efentryid, e.fid efid, e.fpropkey efpropkey, e.fpropentnum efpropentnum, e.fdataruleid efdataruleid, ");
			sb.append(" f.fid ffid ");
			sb.append(" from t_perm_roledatarules a ");
			sb.append(" left join t_perm_datarules b on a.fdatarulesid = b.fid ");

			// The language filter sits in the join condition, not the WHERE clause, so a rule set
			// with no row in the current language still returns, with null bL columns.
			sb.append(" left join t_perm_datarules_l bL on bL.fid = b.fid ").append(" and bL.flocaleid = ? ",
					langStr);

			sb.append(" left join t_perm_datarules_entry c on c.fid = b.fid  ");
			// d matches only non-detail rules (fisdetail '0') and f only detail rules ('1'); e
			// links a non-detail rule to the detail rule it references through e.fdataruleid.
			sb.append(" left join t_perm_datarule d on d.fid = c.fdataruleid and d.fisdetail = '0' ");
			sb.append(" left join t_perm_datarule_l dL on dL.fid = d.fid and ")
					.append(" dL.flocaleid = ? ", langStr);
			sb.append(" left join t_perm_datarule_prop e on e.fid = d.fid ");
			sb.append(" left join t_perm_datarule f on f.fid =  e.fdataruleid and f.fisdetail ='1' ");
			// Every join is LEFT, so each role assignment in a yields at least one row, and the
			// joins fan out to one row per rule-set entry and property combination.
			sb.appendIn(" where a.froleid ", roleIdSet.toArray());
			DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {

				@Override
				public Void handle(ResultSet rs) throws Exception {
					while (rs.next()) {
						String afroleid = rs.getString("afroleid");
						String dfbizappid = rs.getString("dfbizappid");
						String dfentitynum = rs.getString("dfentitynum");
						String efpropkey = rs.getString("efpropkey");
						String efpropentnum = rs.getString("efpropentnum");
						String dfid = rs.getString("dfid");
						String dLfpkid = rs.getString("dLfpkid");
						String efentryid = rs.getString("efentryid");
						String bfid = rs.getString("bfid");
						String bLfpkid = rs.getString("bLfpkid");
						String cfdataruleid = rs.getString("cfdataruleid");
						String cfentryid = rs.getString("cfentryid");
						String afid = rs.getString("afid");
						String efdataruleid = rs.getString("efdataruleid");
						String ffid = rs.getString("ffid");

						// Key shapes: role|app|entity for rule ids, with the language appended for
						// localized ids, with propkey|propentnum|efdataruleid appended for
						// property entries, and with cfdataruleid appended for rule-set entries;
						// rule-set maps use the role id alone or role|language.
						String roleAppEntStr = afroleid + "|" + dfbizappid + "|" + dfentitynum;
						Set<String> dataRule0FidSet = dataRule0FidMap.computeIfAbsent(roleAppEntStr,
								k -> new HashSet<>());
						// Columns from unmatched joins are null, so null is added as a set element
						// and "null" appears in keys; a role whose rule set has no entries gives
						// key "r1|null|null" holding {null}.
						dataRule0FidSet.add(dfid);
						Set<String> ruleLangSet = dataRuleL0FpkidMap
								.computeIfAbsent(roleAppEntStr + "|" + langStr, k -> new HashSet<>());
						ruleLangSet.add(dLfpkid);
						// dataRulePropFentryIdMap以dataruleid区分
						Set<String> propFentryIdSet = dataRulePropFentryIdMap.computeIfAbsent(
								roleAppEntStr + "|" + efpropkey + "|" + efpropentnum
										+ "|" + efdataruleid,
								k -> new HashSet<>());
						propFentryIdSet.add(efentryid);
						Set<String> dataRulesSet = dataRulesFidMap.computeIfAbsent(afroleid, k -> new HashSet<>());
						dataRulesSet.add(bfid);
						Set<String> dataRulesLangSet = dataRulesLPkidMap.computeIfAbsent(afroleid + "|" + langStr,
								k -> new HashSet<>());
						dataRulesLangSet.add(bLfpkid);
						Set<String> dataRulesEntry_entryidSet = dataRulesEntryEntryidMap
								.computeIfAbsent(roleAppEntStr + "|" + cfdataruleid, k -> new HashSet<>());
						dataRulesEntry_entryidSet.add(cfentryid);
						Set<String> rolaDataSet = roleDataRulesFidMap.computeIfAbsent(afroleid, k -> new HashSet<>());
						rolaDataSet.add(afid);

						// 获取角色已添加的行权限id集合
						Set<String> pdridSet_role = roleAppEntPropDrIdMap.computeIfAbsent(afroleid,
								k -> new HashSet<>());
						// Same five-part layout as the new-model branch, but the last segment is
						// the referenced detail rule id read as a string, so a missing one reads
						// "null" rather than 0.
						pdridSet_role.add(dfbizappid + "|" + dfentitynum + "|" + efpropkey
								+ "|" + efpropentnum + "|" + ffid);
					}
					return null;
				}
			});
		}

		return map;
	}

	/**
	 * 根据角色id查询集合查询其下的管理组id集合
	 * 
	 * @param roleIdSet
	 * @return
	 */
	public static Map<String, Object> queryAdmGrpMap(Set<String> roleIdSet) {
		// Three views of the same admin-group-role rows are returned, and all three keys are
		// present even for empty input.
		Map<String, Object> map = new HashMap<>(8);
		final Map<String, Set<String>> roleIdAdminGrpMap = new HashMap<>(8);
		final Map<String, Set<String>> roleAdminGrpFidMap = new HashMap<>(8);
		final Map<String, String> roleIdAdmGrpId2FidMap = new HashMap<>(8);
		map.put("roleIdAdminGrpMap", roleIdAdminGrpMap);
		map.put("roleAdminGrpFidMap", roleAdminGrpFidMap);
		map.put("roleIdAdmGrpId2FidMap", roleIdAdmGrpId2FidMap);
		if (null == roleIdSet || roleIdSet.isEmpty()) {
			return map;
		}
		SqlBuilder sb = new SqlBuilder();
		sb.append("select a.fid afid, a.fadmingroupid afadmingroupid, a.froleid afroleid, a.fismodifiable afismodifiable ");
		sb.append(" from t_perm_admingrouprole a ");
		sb.appendIn(" where a.froleid ", roleIdSet.toArray());
		DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {

			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					String afid = rs.getString("afid");
					String afadmingroupid = rs.getString("afadmingroupid");
					String afroleid = rs.getString("afroleid");
					String afismodifiable = rs.getString("afismodifiable");

					Set<String> admGrpIdSet_role = roleIdAdminGrpMap.computeIfAbsent(afroleid, k -> new HashSet<>());
					// Element layout is groupid|ismodifiable|rowid, e.g. "g1|1|100" for row 100
					// linking the role to group g1 with modifiable flag 1.
					admGrpIdSet_role.add(afadmingroupid + "|" + afismodifiable + "|" + afid);
					Set<String> admFidSet_role = roleAdminGrpFidMap.computeIfAbsent(
							afroleid + "|" + afadmingroupid + "|" + afismodifiable,
							k -> new HashSet<>());
					admFidSet_role.add(afid);
					// Plain put: if several rows share one role and group, the last row read wins
					// here, while every row id stays in the two set maps.
					roleIdAdmGrpId2FidMap.put(afroleid + "|" + afadmingroupid, afid);
				}
				return null;
			}
		});

		return map;
	}

	/**
	 * 功能权限
	 * 
	 * @param roleIdSet
	 * @param rolePermMap
	 * @return
	 */
	public static Map<String, Set<kd.bos.permission.model.perm.PermItem>> getFuncPermSetMap(Set<String> roleIdSet,
			Map<String, Object> rolePermMap) {
		// A null or empty role set returns a fresh empty map without querying.
		if (null != roleIdSet && !roleIdSet.isEmpty()) {// 角色id集合不为空
			if (null == rolePermMap) {
				// When no map is passed in, it is loaded through queryRolePermMap; passing one
				// lets a single query feed both function-permission methods.
				rolePermMap = queryRolePermMap(roleIdSet);
			}
			Map<String, Set<kd.bos.permission.model.perm.PermItem>> map = new HashMap<>(rolePermMap.size());
			// Unchecked cast: the roleIdFuncPermMap entry is read as role id to '|'-joined
			// strings.
			Map<String, Set<String>> roleIdFuncPermMap = (Map<String, Set<String>>) rolePermMap.get("roleIdFuncPermMap");
			for (Map.Entry<String, Set<String>> entry : roleIdFuncPermMap.entrySet()) {
				String froleid = entry.getKey();
				Set<String> value = entry.getValue();
				if (null != value && !value.isEmpty()) {
					kd.bos.permission.model.perm.PermItem item = null;
					for (String str : value) {
						// String.split drops trailing empty segments, so "a|e|" yields two parts
						// and fails the length test below.
						String[] split = str.split("\\|");
						// Three or more segments pass and anything after the third is ignored, so
						// strings carrying the extra entry id that getRoleFuncPermSetMap needs are
						// accepted here too.
						if (null != split && 0 != split.length && split.length >= 3) {
							String dfbizappid = split[0];
							String dfentitynum = split[1];
							String bfpermitemid = split[2];
							if (StringUtils.isNotEmpty(dfbizappid) && StringUtils.isNotEmpty(dfentitynum)
									&& StringUtils.isNotEmpty(bfpermitemid) && !"null".equals(bfpermitemid)) {
								item = new kd.bos.permission.model.perm.PermItem();
								item.setAppId(dfbizappid);
								item.setEntityNumber(dfentitynum);
								item.setPermItemId(bfpermitemid);
								// A role whose strings all fail validation gets no key in the
								// result.
								map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
							}
						}
					}
				}
			}
			return map;
		}
		return new HashMap<>(1);
	}

	/**
	 * 角色功能权限，带入口id
	 * 
	 * @param roleIdSet
	 * @param rolePermMap
	 * @return
	 */

	public static Map<String, Set<ComRoleFuncPerm>> getRoleFuncPermSetMap(Set<String> roleIdSet,
			Map<String, Object> rolePermMap) {

		if (null != roleIdSet && !roleIdSet.isEmpty()) {// 角色id集合不为空
			if (null == rolePermMap) {
				rolePermMap = queryRolePermMap(roleIdSet);
			}
			Map<String, Set<ComRoleFuncPerm>> map = new HashMap<>(rolePermMap.size());
			Map<String, Set<String>> roleIdFuncPermMap = (Map<String, Set<String>>) rolePermMap.get("roleIdFuncPermMap");
			for (Map.Entry<String, Set<String>> entry : roleIdFuncPermMap.entrySet()) {
				String froleid = entry.getKey();
				Set<String> value = entry.getValue();
				if (null != value && !value.isEmpty()) {
					ComRoleFuncPerm item = null;
					for (String str : value) {
						String[] split = str.split("\\|");
						// Exactly four segments are required, so strings with a dropped trailing
						// entry id or with extra segments are skipped.
						if (null != split && 0 != split.length && 4 == split.length) {
							String dfbizappid = split[0];
							String dfentitynum = split[1];
							String bfpermitemid = split[2];
							String bfentryid = split[3];
							if (StringUtils.isNotEmpty(dfbizappid) && StringUtils.isNotEmpty(dfentitynum)
									&& StringUtils.isNotEmpty(bfpermitemid) && !"null".equals(bfpermitemid)
									&& StringUtils.isNotEmpty(bfentryid)) {
								item = new ComRoleFuncPerm();
								item.setAppId(dfbizappid);
								item.setEntityNumber(dfentitynum);
								item.setPermItemId(bfpermitemid);
								// The entry id is what separates these items from
								// getFuncPermSetMap's; a blank entry id skips the string.
								item.setEntryId(bfentryid);
								map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
							}
						}
					}
				}
			}
			return map;
		}
		return new HashMap<>(1);

	}

	/**
	 * 获取字段权限集合
	 * 
	 * @param roleIdSet
	 * @param roleFieldPermMap
	 * @return
	 */
	public static Map<String, Set<FieldPerm>> getFieldPermSetMap(Set<String> roleIdSet,
			Map<String, Object> roleFieldPermMap) {
		if (null != roleIdSet && !roleIdSet.isEmpty()) {// 角色id集合不为空
			if (null == roleFieldPermMap) {
				// Loaded through queryRoleFieldPermMap when not supplied, and read from its
				// roleIdFieldPermMap entry.
				roleFieldPermMap = queryRoleFieldPermMap(roleIdSet);
			}
			Map<String, Set<FieldPerm>> map = new HashMap<>(roleFieldPermMap.size());
			Map<String, Set<String>> roleIdFieldPermMap = (Map<String, Set<String>>) roleFieldPermMap
					.get("roleIdFieldPermMap");
			for (Map.Entry<String, Set<String>> entry : roleIdFieldPermMap.entrySet()) {
				String froleid = entry.getKey();
				Set<String> value = entry.getValue();
				if (null != value && !value.isEmpty()) {
					FieldPerm item = null;
					for (String str : value) {
						String[] split = str.split("\\|");
						// Layout is app|entity|fieldName|controlMode; a string missing the control
						// mode splits into three parts and is skipped.
						if (null != split && 0 != split.length && 4 == split.length) {
							String dfbizappid = split[0];
							String dfentitynum = split[1];
							String fieldName = split[2];
							String fcontrolmode = split[3];
							if (StringUtils.isNotEmpty(dfbizappid) && StringUtils.isNotEmpty(dfentitynum)
									&& StringUtils.isNotEmpty(fieldName) && StringUtils.isNotEmpty(fcontrolmode)
									&& !"null".equals(fieldName)) {
								item = new FieldPerm();
								item.setAppId(dfbizappid);
								item.setEntityNumber(dfentitynum);
								item.setFieldName(fieldName);
								item.setControlMode(fcontrolmode);
								map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
							}
						}
					}
				}
			}
			return map;
		}
		return new HashMap<>(1);
	}

	/**
	 * Unlike the other get... methods this one takes no preloaded map: it always queries role
	 * field schemes and builds one FieldPermScheme per row, grouped by role id.
	 */
	public static Map<String, Set<FieldPermScheme>> getFpsSetMap(Set<String> roleIdSet) {
		if (null != roleIdSet && !roleIdSet.isEmpty()) {
			SqlBuilder sb = new SqlBuilder();
			sb.append("select a.froleid, a.ffieldpermschemeid, a.fappid, a.fentnum, b.fsensitive");
			sb.append(" from t_perm_rolefieldscheme a");
			// The left join keeps assignments whose scheme row is absent, leaving fsensitive null.
			sb.append(" left join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid");
			sb.appendIn(" where a.froleid ", roleIdSet.toArray());
			return DB.query(DBRoute.base, sb, new ResultSetHandler<Map<String, Set<FieldPermScheme>>>() {

				@Override
				public Map<String, Set<FieldPermScheme>> handle(ResultSet rs) throws Exception {
					Map<String, Set<FieldPermScheme>> map = new HashMap<>(8);
					FieldPermScheme one = null;
					while (rs.next()) {
						String froleid = rs.getString("froleid");
						// getLong yields 0 when the scheme id is NULL, so such a scheme gets id 0.
						Long ffieldpermschemeid = rs.getLong("ffieldpermschemeid");
						String fappid = rs.getString("fappid");
						String fentnum = rs.getString("fentnum");
						String fsensitive = rs.getString("fsensitive");
						one = new FieldPermScheme();
						one.setId(ffieldpermschemeid);
						one.setAppId(fappid);
						one.setEntityNumber(fentnum);
						one.setSensitive(fsensitive);
						// A new object is made for every row, so each row contributes its own
						// element to the role's set.
						map.computeIfAbsent(froleid, k -> new HashSet<>()).add(one);
					}
					return map;
				}
			});
		}
		return new HashMap<>(1);
	}

	/**
	 * 获取行权限集合
	 * 
	 * @param roleIdSet
	 * @return
	 */
	public static Map<String, Set<NewDrPerm>> getNewDrPermSetMap(Set<String> roleIdSet,
			Map<String, Object> roleDrMap) {
		if (null != roleIdSet && !roleIdSet.isEmpty()) {// 角色id集合不为空
			if (null == roleDrMap) {
				// Loaded through queryRoleDrMap when not supplied; its roleAppEntPermItemDrIdMap
				// strings are parsed as app|entity|permItem|ruleId.
				roleDrMap = queryRoleDrMap(roleIdSet);
			}
			Map<String, Set<NewDrPerm>> map = new HashMap<>(roleDrMap.size());
			Map<String, Set<String>> roleAppEntPermItemDrIdMap = (Map<String, Set<String>>) roleDrMap
					.get("roleAppEntPermItemDrIdMap");
			for (Map.Entry<String, Set<String>> entry : roleAppEntPermItemDrIdMap.entrySet()) {
				String froleid = entry.getKey();
				Set<String> value = entry.getValue();
				if (null != value && !value.isEmpty()) {
					NewDrPerm item = null;
					for (String str : value) {
						String[] split = str.split("\\|");
						if (null != split && 0 != split.length && 4 == split.length) {
							String dfbizappid = split[0];
							String dfentitynum = split[1];
							String efpermitemid = split[2];
							String ffid = split[3];
							if (StringUtils.isNotEmpty(dfbizappid) && StringUtils.isNotEmpty(dfentitynum)
									&& StringUtils.isNotEmpty(efpermitemid) && StringUtils.isNotEmpty(ffid)
									&& !"null".equals(ffid)) {
								item = new NewDrPerm();
								item.setAppId(dfbizappid);
								item.setEntityNumber(dfentitynum);
								item.setPermItemId(efpermitemid);
								// Long.valueOf throws NumberFormatException on a non-numeric rule
								// segment, which ends the whole call instead of skipping that
								// string.
								item.setDataRuleId(Long.valueOf(ffid));
								map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
							}
						}
					}
				}
			}
			return map;
		}
		return new HashMap<>(1);
	}

    // ---- piece 5 ----
    /*
     * Turns per-role permission data held as pipe-delimited strings into model objects, and writes
     * batches of role permission rows (admin groups, data rules, field permissions, function
     * permissions) through the basedata database route. The two get…SetMap methods use a
     * caller-supplied lookup map, or, when it is null, one returned by queryRoleDrPrMap or
     * queryAdmGrpMap for the given role ids. They group the parsed items by role id. The …2DB methods
     * keep no state: each takes ready-made parameter rows or id sets, skips any that are null or
     * empty, and runs one DB.executeBatch per table in a fixed order. No transaction is opened here,
     * so whether the batches of one call commit together is up to the caller.
     */
	
	/**
	 * Builds a map from role id to the set of NewDrPrPerm parsed from roleDrPrMap's
	 * "roleAppEntPropDrIdMap" entry. That entry must be present, because the loop dereferences it
	 * without a null check and would throw NullPointerException if the key were absent.
	 */
	public static Map<String, Set<NewDrPrPerm>> getNewDrPrPermSetMap(Set<String> roleIdSet, Map<String,Object> roleDrPrMap) {
		// An empty or null role set returns an empty map without querying, even when roleDrPrMap
		// was supplied.
		if(null == roleIdSet || roleIdSet.isEmpty()) {
			return new HashMap<>(1);
		}
		//查询数据实体数据规则
		if(null == roleDrPrMap) {
            // A supplied map is used as it is and is not filtered by roleIdSet. Only a null map
            // triggers the query for these role ids.
            roleDrPrMap = queryRoleDrPrMap(roleIdSet);
		}
		Map<String, Set<NewDrPrPerm>> map = new HashMap<>(roleDrPrMap.size());
        Map<String, Set<String>> roleAppEntPropDrIdMap = (Map<String, Set<String>>) roleDrPrMap.get("roleAppEntPropDrIdMap");
        for(Map.Entry<String, Set<String>> entry : roleAppEntPropDrIdMap.entrySet()) {
            String froleid = entry.getKey();
            Set<String> value = entry.getValue();
            // Roles with a null or empty string set get no key at all in the result, so callers
            // see a missing key rather than an empty set.
            if(null == value || value.isEmpty()) {
                continue;
            }
            NewDrPrPerm item = null;
            for(String str : value) {
                // For example, "app1|bill|org|bos_org|100" splits into five parts and becomes a
                // NewDrPrPerm with data rule id 100L. String.split drops trailing empty strings,
                // so "app1|bill|org|bos_org|" yields four parts and is skipped. Any string that
                // does not split into exactly five parts is dropped silently.
                String[] split = str.split("\\|");
                if(null == split || 0 == split.length || 5 != split.length) {
                    continue;
                }
                String dfbizappid = split[0];
                String dfentitynum = split[1];
                String efpropkey = split[2];
                String efpropentnum = split[3];
                String ffid = split[4];
                // All five parts must be non-empty, and the rule id must not be the literal text
                // "null". An id that passes but is not numeric makes Long.valueOf throw
                // NumberFormatException, which aborts the whole method rather than skipping that
                // one string.
                if(StringUtils.isNotEmpty(dfbizappid) 
                        && StringUtils.isNotEmpty(dfentitynum)
                        && StringUtils.isNotEmpty(efpropkey)
                        && StringUtils.isNotEmpty(efpropentnum)
                        && StringUtils.isNotEmpty(ffid)
                        && !"null".equals(ffid)) {
                    item = new NewDrPrPerm();
                    item.setAppId(dfbizappid);
                    item.setEntityNumber(dfentitynum);
                    item.setPropKey(efpropkey);
                    item.setPropEntNum(efpropentnum);
                    item.setDataRuleId(Long.valueOf(ffid));
                    // The set for a role is created only when the first valid item arrives, which
                    // keeps roles with no parsable strings out of the map.
                    map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
                }
            }
        }
		return map;
	}
	
/**
 * Mirrors getNewDrPrPermSetMap for admin groups, reading the "roleIdAdminGrpMap" entry, which must
 * be present for the same reason. Each string is split into admin group id, modifiable flag and
 * entry id.
 */
public static Map<String, Set<ComRoleAdminGrp>> getComRoleAdminGrpSetMap(Set<String> roleIdSet, Map<String,Object> adminGrpMap) {
        
        if(null == roleIdSet || roleIdSet.isEmpty()) {
            return new HashMap<>(1);
        }
        
        if(null == adminGrpMap) {
            adminGrpMap = queryAdmGrpMap(roleIdSet);
        }
        Map<String, Set<ComRoleAdminGrp>> map = new HashMap<>(adminGrpMap.size());
        Map<String, Set<String>> roleIdAdminGrpMap = (Map<String, Set<String>>) adminGrpMap.get("roleIdAdminGrpMap");
        for(Map.Entry<String, Set<String>> entry : roleIdAdminGrpMap.entrySet()) {
            String froleid = entry.getKey();
            Set<String> value = entry.getValue();
            if(null == value || value.isEmpty()) {
                continue;
            }
            ComRoleAdminGrp item = null;
            for(String str : value) {
                String[] split = str.split("\\|");
                // At least three parts are required, and anything after the third is ignored.
                // Because trailing empty parts vanish in split, "1001|1|" yields two parts and is
                // skipped. The entry id is never checked for emptiness, so "1001|1||x" gives an
                // empty entry id.
                if(null == split || 0 == split.length || split.length < 3) {
                    continue;
                }
                String afadmingroupid = split[0];
                String afismodifiable = split[1];
                String afid = split[2];
                // Only the group id and the flag are validated. The role id comes from the map
                // key, not from the string.
                if(StringUtils.isNotEmpty(afadmingroupid) 
                        && StringUtils.isNotEmpty(afismodifiable)){
                    item = new ComRoleAdminGrp();
                    item.setAdminGroupId(afadmingroupid);
                    item.setRoleId(froleid);
                    // Any non-empty flag other than "0" counts as modifiable. For example,
                    // "1001|1|2002" gives modifiable true and "1001|0|2002" gives false.
                    item.setModifiable(!StringUtils.isEmpty(afismodifiable) && !"0".equals(afismodifiable));
                    item.setEntryId(afid);
                    map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
                }
            }
        }
        return map;
    }

		
    /**
     * Each insert row must hold four values in the order fid, fadmingroupid, froleid,
     * fismodifiable. The delete set holds fid values as numeric strings.
     */
    public static void adminGrp2DB(List<Object[]> t_perm_admingrouprole_insertParamList,
            Set<String> t_perm_admingrouprole_delFIdSet) {
        if(null != t_perm_admingrouprole_insertParamList && !t_perm_admingrouprole_insertParamList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("insert into t_perm_admingrouprole (fid, fadmingroupid, froleid, fismodifiable) values");
            sb.append("(?,?,?,?)");
            // Inserts run before deletes, so a fid present in both inputs ends up deleted.
            DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_admingrouprole_insertParamList);
        }
        if(null != t_perm_admingrouprole_delFIdSet && !t_perm_admingrouprole_delFIdSet.isEmpty()) {
            List<Object[]> delParamList = new ArrayList<>(10);
            for(String fid : t_perm_admingrouprole_delFIdSet) {
                // Ids are converted to Long before any delete runs. A non-numeric id throws
                // NumberFormatException after the insert batch has already executed, so no deletes
                // are performed.
                delParamList.add(new Object[] {Long.valueOf(fid)});
            }
            StringBuilder delSql = new StringBuilder();
            delSql.append("delete from t_perm_admingrouprole ");
            delSql.append(" where fid = ? ");
            DB.executeBatch(DBRoute.basedata, delSql.toString(), delParamList);
        }
    }
    
	/**
	 * Writes the role-level data rule links, both entity-wide and per property, as two insert
	 * batches followed by two delete batches. Entity insert rows carry eight values and property
	 * insert rows nine, each in the column order of its statement. Delete rows carry four values.
	 */
	public static void DR_NewModel2DB(List<Object[]> t_perm_roledatarule_insertParamList,
			List<Object[]> t_perm_roledatarule_prop_insertParamList,
			List<Object[]> t_perm_roledatarule_delParamList,
			List<Object[]> t_perm_roledatarule_prop_delParamList) {
		if(null != t_perm_roledatarule_insertParamList && !t_perm_roledatarule_insertParamList.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_roledatarule ");
            insertSql.append(" (fid,froleid,fappid,fentitynum,fpermitemid,fdataruleid,fcreatorid,fcreatetime) ");
            insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), t_perm_roledatarule_insertParamList);
		}
		if(null != t_perm_roledatarule_prop_insertParamList && !t_perm_roledatarule_prop_insertParamList.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_roledatarule_prop ");
            insertSql.append(" (fid,froleid,fappid,fentitynum,fpropkey,fpropentnum,fdataruleid,fcreatorid,fcreatetime) ");
            insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), t_perm_roledatarule_prop_insertParamList);
		}
		// Deletes match on the composite key of role, app, entity and permission item (or property
		// key), not on fid, so one delete row can remove several records. Because the deletes run
		// after the inserts, they also remove matching rows inserted earlier in this same call.
		if(null != t_perm_roledatarule_delParamList && !t_perm_roledatarule_delParamList.isEmpty()) {
			StringBuilder delSql = new StringBuilder();
			delSql.append("delete from t_perm_roledatarule ");
			delSql.append(" where froleid = ? and fappid = ? and fentitynum = ? and fpermitemid = ? ");
			DB.executeBatch(DBRoute.basedata, delSql.toString(), t_perm_roledatarule_delParamList);
		}
		if(null != t_perm_roledatarule_prop_delParamList && !t_perm_roledatarule_prop_delParamList.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("delete from t_perm_roledatarule_prop ");
            insertSql.append(" where froleid = ? and fappid = ? and fentitynum = ? and fpropkey = ? ");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), t_perm_roledatarule_prop_delParamList);
		}
		
	}
	
	/**
	 * Writes full data rule definitions: rules, localized names, entries, property rows, rule sets
	 * with their names and entries, and role-to-rule-set links. Eight insert batches run first,
	 * then two deletes keyed by entry id. Every input is optional, and each insert row's values
	 * must follow its statement's column list.
	 */
	@Deprecated
	public static void DR2DB(
			List<Object[]> t_perm_datarule_insertParamList,
			List<Object[]> t_perm_dataruleL_insertParamList,
			List<Object[]> t_perm_datarule_entry_insertParamList,
			List<Object[]> t_perm_datarule_prop_insertParamList,
			List<Object[]> t_perm_datarules_insertParamList,
			List<Object[]> t_perm_datarulesL_insertParamList,
			List<Object[]> t_perm_datarules_entry_insertParamList,
			List<Object[]> t_perm_roledatarules_insertParamList,
			Set<String> t_perm_datarule_entry_delEntryIdSet,
			Set<String> t_perm_datarule_prop_delEntryIdSet) {
		
		if(null != t_perm_datarule_insertParamList && !t_perm_datarule_insertParamList.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			// Each parameter row must supply 18 values, one per listed column, in exactly this
			// order.
			sb.append("insert into t_perm_datarule (fid, fmasterid, fnumber, fbizappid, fentitynum, frule, fisdetail, fcreatetime, fcreatorid, fmodifytime, fmodifierid, fstatus, fenable, fdescription, frule_tag, fname, fapplyscope, fcloudid) values ");
			sb.append("(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarule_insertParamList);
		}
		if(null != t_perm_dataruleL_insertParamList && !t_perm_dataruleL_insertParamList.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("insert into t_perm_datarule_l (fid, flocaleid, fname, fdescription, fpkid) values ");
			sb.append("(?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_dataruleL_insertParamList);
		}
		if(null != t_perm_datarule_entry_insertParamList && !t_perm_datarule_entry_insertParamList.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("insert into t_perm_datarule_entry (fentryid, fid, fseq, fpermitemid, fopkey, foptype, fdataruleid) values");
			sb.append("(?,?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarule_entry_insertParamList);
		}
		if(null != t_perm_datarule_prop_insertParamList && !t_perm_datarule_prop_insertParamList.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("insert into t_perm_datarule_prop (fid, fentryid, fpropkey, fdataruleid, fpropentnum, fseq) values");
			sb.append("(?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarule_prop_insertParamList);
		}
		if(null != t_perm_datarules_insertParamList && !t_perm_datarules_insertParamList.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("insert into t_perm_datarules (fid, fmasterid, fnumber, fstatus, fenable, fcreatetime, fcreatorid, fmodifytime, fmodifierid, fname, fdataruleid) values");
			sb.append("(?,?,?,?,?,?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarules_insertParamList);
		}
		if(null != t_perm_datarulesL_insertParamList && !t_perm_datarulesL_insertParamList.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("insert into t_perm_datarules_l (fid, flocaleid, fname, fpkid) values");
			sb.append("(?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarulesL_insertParamList);
		}
		if(null != t_perm_datarules_entry_insertParamList && !t_perm_datarules_entry_insertParamList.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("insert into t_perm_datarules_entry (fentryid, fid, fseq, fbizappid, fentitynum, fdataruleid) values");
			sb.append("(?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarules_entry_insertParamList);
		}
		if(null != t_perm_roledatarules_insertParamList && !t_perm_roledatarules_insertParamList.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("insert into t_perm_roledatarules (fid, fdatarulesid, froleid, fcreatetime, fcreatorid, fmodifytime, fmodifierid) values");
			sb.append("(?,?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_roledatarules_insertParamList);
		}
		// Entry and property deletes run last and key on fentryid. The ids must be numeric
		// strings, because Long.valueOf throws on anything else and stops the remaining batch.
		if(null != t_perm_datarule_entry_delEntryIdSet && !t_perm_datarule_entry_delEntryIdSet.isEmpty()) {
			List<Object[]> delParamList = new ArrayList<>(10);
			for(String fid : t_perm_datarule_entry_delEntryIdSet) {
				delParamList.add(new Object[] {Long.valueOf(fid)});
			}
			StringBuilder delSql = new StringBuilder();
			delSql.append("delete from t_perm_datarule_entry ");
			delSql.append(" where fentryid = ? ");
			DB.executeBatch(DBRoute.basedata, delSql.toString(), delParamList);
		}
		if(null != t_perm_datarule_prop_delEntryIdSet && !t_perm_datarule_prop_delEntryIdSet.isEmpty()) {
			List<Object[]> delParamList = new ArrayList<>(10);
			for(String fid : t_perm_datarule_prop_delEntryIdSet) {
				delParamList.add(new Object[] {Long.valueOf(fid)});
			}
			StringBuilder delSql = new StringBuilder();
			delSql.append("delete from t_perm_datarule_prop ");
			delSql.append(" where fentryid = ? ");
			DB.executeBatch(DBRoute.basedata, delSql.toString(), delParamList);
		}
		
	}
    
	
	/**
	 * Inserts field permission headers, role links and detail rows, then deletes details, headers
	 * and role links in that order. Unlike adminGrp2DB and DR2DB, delete ids are bound as the
	 * original strings without conversion to Long.
	 */
	public static void fieldPerm2DB(List<Object[]> t_perm_fieldperm_insertParamList,
			List<Object[]> t_perm_rolefieldperm_insertParamList,
			List<Object[]> t_perm_fieldpermdetail_insertParamList,
			Set<String> t_perm_fieldperm_delFIdSet,
			Set<String> t_perm_rolefieldperm_delFIdSet,
			Set<String> t_perm_fieldpermdetail_delEntryIdSet) {
		if(null != t_perm_fieldperm_insertParamList && !t_perm_fieldperm_insertParamList.isEmpty()) {
			DB.executeBatch(
			        DBRoute.basedata,
			        "insert into t_perm_fieldperm(fid, fnumber) values (?,?)",
			        t_perm_fieldperm_insertParamList);
        }
		if(null != t_perm_rolefieldperm_insertParamList && !t_perm_rolefieldperm_insertParamList.isEmpty()) {
            // Only three placeholders are bound per row. finheritmode is always filled by the
            // literal in the statement, so each parameter row holds just fid, froleid and
            // ffieldpermid.
            DB.executeBatch(DBRoute.basedata, 
                "insert into t_perm_rolefieldperm (fid, froleid, ffieldpermid, finheritmode) values(?,?,?, ' ')",
                t_perm_rolefieldperm_insertParamList);
        }
		if(null != t_perm_fieldpermdetail_insertParamList && !t_perm_fieldpermdetail_insertParamList.isEmpty()) {
			// Detail rows carry seven values: entry id, parent fid, sequence, entity type, field
			// name, control mode and app id.
			DB.executeBatch(
			        DBRoute.basedata, 
			        "INSERT INTO t_perm_fieldpermdetail (fentryid, fid, fseq, fentitytypeid, ffieldname, fcontrolmode, fbizappid) VALUES(?, ?, ?, ?, ?, ?, ?)",
			        t_perm_fieldpermdetail_insertParamList);
        }
		// Detail rows are removed by entry id before their headers by fid. The role link deletes
		// run after the header deletes.
		if(null != t_perm_fieldpermdetail_delEntryIdSet && !t_perm_fieldpermdetail_delEntryIdSet.isEmpty()) {
			List<Object[]> delParamList = new ArrayList<>(10);
			for(String fentryid : t_perm_fieldpermdetail_delEntryIdSet) {
				delParamList.add(new Object[] {fentryid});
			}
			StringBuilder delSql = new StringBuilder();
			delSql.append("delete from t_perm_fieldpermdetail ");
			delSql.append(" where fentryid = ? ");
			DB.executeBatch(DBRoute.basedata, delSql.toString(), delParamList);
		}
		if(null != t_perm_fieldperm_delFIdSet && !t_perm_fieldperm_delFIdSet.isEmpty()) {
			List<Object[]> delParamList = new ArrayList<>(10);
			for(String fid : t_perm_fieldperm_delFIdSet) {
				delParamList.add(new Object[] {fid});
			}
			StringBuilder delSql = new StringBuilder();
			delSql.append("delete from t_perm_fieldperm ");
			delSql.append(" where fid = ? ");
			DB.executeBatch(DBRoute.basedata, delSql.toString(), delParamList);
		}
		if(null != t_perm_rolefieldperm_delFIdSet && !t_perm_rolefieldperm_delFIdSet.isEmpty()) {
			List<Object[]> delParamList = new ArrayList<>(10);
			for(String fid : t_perm_rolefieldperm_delFIdSet) {
				delParamList.add(new Object[] {fid});
			}
			StringBuilder delSql = new StringBuilder();
			delSql.append("delete from t_perm_rolefieldperm ");
			delSql.append(" where fid = ? ");
			DB.executeBatch(DBRoute.basedata, delSql.toString(), delParamList);
		}
	}
	
	/**
	 * Kept for older callers. It delegates with a null update list and a null header delete set,
	 * so those two steps are skipped.
	 */
	@Deprecated
	public static void funcPerm2DB(List<Object[]> t_perm_roleperm_insertParamList,
			List<Object[]> t_perm_rolepermdetial_insertParamList,
			Set<String> t_perm_rolepermdetial_delEntryIdSet) {
	    funcPerm2DB(t_perm_roleperm_insertParamList,
                t_perm_rolepermdetial_insertParamList,
                null,
                t_perm_rolepermdetial_delEntryIdSet,
                null);
	}
	
	/**
	 * Runs five optional batches in a fixed order: insert role permission headers, insert detail
	 * rows, update detail rows, delete detail rows by entry id, and delete headers by fid. Because
	 * deletes come last, a detail row that is updated and also listed for deletion ends up
	 * deleted.
	 */
	public static void funcPerm2DB(List<Object[]> t_perm_roleperm_insertParamList,
	        List<Object[]> t_perm_rolepermdetial_insertParamList,
	        List<Object[]> t_perm_rolepermdetial_updateParamList,
	        Set<String> t_perm_rolepermdetial_delEntryIdSet,
	        Set<String> t_perm_roleperm_delFidSet) {
		if(null != t_perm_roleperm_insertParamList && !t_perm_roleperm_insertParamList.isEmpty()) {
            DB.executeBatch(
                    DBRoute.basedata, 
                    "insert into t_perm_roleperm(fid, froleid, fcreatetime, fcreatorid, fmodifytime, fmodifierid) values (?,?,?,?,?,?)",
                    t_perm_roleperm_insertParamList);
        }
		if(null != t_perm_rolepermdetial_insertParamList && !t_perm_rolepermdetial_insertParamList.isEmpty()) {
			// Each detail row supplies nine values, ending with froleid, which is stored on the
			// detail as well as on the header.
			DB.executeBatch(
			        DBRoute.basedata, 
			        "insert into t_perm_rolepermdetial(fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid) values (?,?,?,?,?,?,?,?,?)",
			        t_perm_rolepermdetial_insertParamList);
        }
	    if (null != t_perm_rolepermdetial_updateParamList && !t_perm_rolepermdetial_updateParamList.isEmpty()) {
	        // Update rows carry five values: the three new column values first, then froleid and
	        // fentryid, which select the row to change. A row whose role and entry do not match
	        // anything is left untouched without error.
	        DB.executeBatch(
	                DBRoute.basedata, 
	                "update t_perm_rolepermdetial set fbizappid = ?, fentitytypeid = ?, fpermitemid = ? where froleid = ? and fentryid = ?",
	                t_perm_rolepermdetial_updateParamList);
	    }
		if(null != t_perm_rolepermdetial_delEntryIdSet && !t_perm_rolepermdetial_delEntryIdSet.isEmpty()) {
		    // Each id is wrapped as a one-element parameter array and stays a string. The same
		    // pattern is used for the header deletes below.
		    List<Object[]> collect = t_perm_rolepermdetial_delEntryIdSet.stream().map(x->new Object[] {x}).collect(Collectors.toList());
            DB.executeBatch(DBRoute.basedata, "delete from t_perm_rolepermdetial where fentryid = ? ", collect);
		}
		if(null != t_perm_roleperm_delFidSet && !t_perm_roleperm_delFidSet.isEmpty()) {
            List<Object[]> collect = t_perm_roleperm_delFidSet.stream().map(x->new Object[] {x}).collect(Collectors.toList());
            DB.executeBatch(DBRoute.basedata, "delete from t_perm_roleperm where fid = ? ", collect);
        }
	}
	

    // ---- piece 6 ----
    /*
     * Reads and updates role data for the permission cache: role base records, users and user groups
     * assigned to roles, enable flags, role number-to-id lookups, and the dimension types a role
     * touches. getList is the main entry point. It loads base rows through getComRoleBaseMap, then
     * fills only the permission sections named in the request's query range, joining them by role id.
     * Dimension types come from two sources that getRoleDimTypeSetMap merges: dimensions recorded on
     * user-role rows, and dimensions implied by the business objects granted to the role. Values are
     * bound as parameters. The one free-text SQL fragment, an order-by clause, is checked against
     * ORDER_BY_PATTERN first.
     */

    /**
     * Accepts one or more comma-separated column references. Each starts with a letter or
     * underscore, continues with letters, digits, underscores or dots, and may be followed by asc
     * or desc in any case. Example: "t.froleid desc, u.ftruename" matches, while "froleid desc; x"
     * or "1" does not.
     */
    private static final Pattern ORDER_BY_PATTERN = Pattern.compile(
            "^\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?(\\s*,\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?)*\\s*$");

    /**
     * Guard for an orderBy argument that is concatenated into SQL text rather than bound. Any
     * string not matching ORDER_BY_PATTERN throws IllegalArgumentException before the query is
     * built. The input is returned unchanged so it can be appended inline.
     */
    private static String checkOrderBy(String orderBy) {
        if (!ORDER_BY_PATTERN.matcher(orderBy).matches()) {
            throw new IllegalArgumentException("invalid orderBy: " + orderBy);
        }
        return orderBy;
    }

    /**
     * 查询角色基本信息Map
     *
     * @param roleIdSet 角色id集合
     * @param req       查询参数 [name、dimTypeId、number、isEnable]
     * @return 角色基本信息Map
     */
    public static Map<String, ComRole> getComRoleBaseMap(Set<String> roleIdSet, GetComRoleListReq req) {
        // Filters are added only for supplied values. A null or empty roleIdSet sets no id limit,
        // and a null req leaves the list empty, so every role is read.
        List<QFilter> qfilterList = new ArrayList<>(10);
        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            qfilterList.add(new QFilter("id", "in", roleIdSet));
        }
        if (null != req) {
            String name = req.getName();
            if (StringUtils.isNotEmpty(name)) {
                // Name and number use a contains match: name "fin" becomes like "%fin%".
                qfilterList.add(new QFilter("name", "like", String.format("%s%s%s", "%", name, "%")));
            }
            String dimTypeId = req.getDimTypeId();
            if (StringUtils.isNotEmpty(dimTypeId)) {
                qfilterList.add(new QFilter("dimtypeid", "=", dimTypeId));
            }
            String number = req.getNumber();
            if (StringUtils.isNotEmpty(number)) {
                qfilterList.add(new QFilter("number", "like", String.format("%s%s%s", "%", number, "%")));
            }
            boolean enable = req.isEnable();
            // When req is present this filter is always applied, because isEnable is a primitive
            // boolean. A request with enable false therefore returns only disabled roles, never
            // both kinds.
            qfilterList.add(new QFilter("enable", "=", enable ? "1" : "0"));
        }

        // Sorted by modifytime desc. The LinkedHashMap below keeps this order, and getList passes
        // it on to its result.
        try (DataSet ds = QueryServiceHelper.queryDataSet("PermRoleHelper.getComRoleBaseMap",
                "perm_role",
                "id, roletype, number, name, bizdomain, createtime, creator, modifytime, modifier, status, enable, group, issystem, remark, dimtypeid, createadmingrp, usescope",
                qfilterList.toArray(new QFilter[qfilterList.size()]),
                "modifytime desc")) {
            Map<String, ComRole> map = new LinkedHashMap<>(8);
            ComRole comRole = null;
            while (ds.hasNext()) {
                Row row = ds.next();

                comRole = new ComRole();
                String id = row.getString("id");
                comRole.setId(id);
                comRole.setType(row.getString("roletype"));
                comRole.setNumber(row.getString("number"));
                comRole.setBizDomainId(row.getString("bizdomain"));
                // The timestamp is copied into a java.util.Date; a null column stays null.
                comRole.setCreateTime(null == row.getTimestamp("createtime") ? null : new Date(row.getTimestamp("createtime").getTime()));
                comRole.setCreatorId(row.getString("creator"));
                comRole.setModifyTime(null == row.getTimestamp("modifytime") ? null : new Date(row.getTimestamp("modifytime").getTime()));
                comRole.setModifierId(row.getString("modifier"));
                comRole.setStatus(row.getString("status"));
                String enable = row.getString("enable");
                // The enable column is text. Null, empty, a single space and "0" all count as
                // disabled, so "1" gives true and " " gives false.
                comRole.setEnable(!StringUtils.isEmpty(enable) && !" ".equals(enable) && !"0".equals(enable));
                comRole.setGroupId(row.getString("group"));
                comRole.setSystem(row.getBoolean("issystem"));
                comRole.setRemark(row.getString("remark"));
                comRole.setName(row.getString("name"));
                comRole.setDimTypeId(row.getString("dimtypeid"));
                comRole.setCreateAdminGrp(row.getString("createadmingrp"));
                comRole.setUseScope(row.getString("usescope"));

                // Keyed by id; a repeated id would replace the earlier value but keep its original
                // position.
                map.put(id, comRole);
            }
            return map;
        }
    }

    /**
     * 获取角色已分配用户真实姓名Set集合
     *
     * @param comRoleIdSet 角色id集合
     * @return 角色已分配用户真实姓名Set集合
     */
    public static Map<String, Set<String>> getComRoleIdAssignedUTrueNameMap(Set<String> comRoleIdSet) {
        // Builds on the list variant and turns each list into a HashSet, so a name on several rows
        // for one role is kept once and row order is lost. A null or empty list result gives a new
        // empty map.
        Map<String, List<String>> comRoleIdAssignedUTrueNameListMap = getComRoleIdAssignedUTrueNameListMap(comRoleIdSet);
        if (null == comRoleIdAssignedUTrueNameListMap || comRoleIdAssignedUTrueNameListMap.isEmpty()) {
            return new HashMap<>(0);
        }

        Map<String, Set<String>> map = new HashMap<>(8);
        for (Entry<String, List<String>> one : comRoleIdAssignedUTrueNameListMap.entrySet()) {
            map.put(one.getKey(), new HashSet<>(one.getValue()));
        }
        return map;
    }

    /**
     * 获取角色已分配用户真实姓名List集合（多语言）
     *
     * @param comRoleIdSet 角色id集合
     * @return 角色已分配用户真实姓名List集合
     */
    public static Map<String, List<String>> getComRoleIdAssignedUTrueNameListMap(Set<String> comRoleIdSet) {
        // No row limit and no ordering.
        return getComRoleIdAssignedUTrueNameListMap(comRoleIdSet, null, null);
    }

    /**
     * 获取角色已分配用户真实姓名List集合（多语言）
     *
     * @param comRoleIdSet 角色id集合
     * @param topN         前top条
     * @param orderBy      排序
     * @return 角色已分配用户真实姓名List集合
     */
    public static Map<String, List<String>> getComRoleIdAssignedUTrueNameListMap(Set<String> comRoleIdSet, Integer topN, String orderBy) {
        List<Object> paramList = new ArrayList<>(6);
        // Current request language, bound as the first parameter for the localized-name join.
        String langStr = RequestContext.get().getLang().toString();

        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        // The top clause goes straight after select and is added only for a positive topN; null or
        // 0 returns all rows. Example: topN 5 yields "select  top 5  t.froleid,...".
        if (null != topN && topN > 0) {
            sb.append(" top ").append(topN);
        }
        sb.append(" t.froleid,u.ftruename,ul.ftruename name_l ");
        sb.append(" from t_perm_userrole t ");
        sb.append(" inner join t_sec_user u on t.fuserid = u.fid ");
        // Left join, so users with no name row in the current locale still appear, with name_l
        // null.
        sb.append(" left join t_sec_user_l ul on u.fid = ul.fid and ul.flocaleid = ? ");
        paramList.add(langStr);
        sb.append(" where 1=1 ");
        // 1.角色id集合
        if (!CollectionUtils.isEmpty(comRoleIdSet)) {
            // wrapInParam receives a copy of the id set and the shared paramList, which already
            // holds the locale. Its returned text goes inside in (...). If the set is empty, or
            // the text comes back empty, no role filter is added and rows for all roles are read.
            String inStr = SqlUtil.wrapInParam(comRoleIdSet.stream().map(x -> x).collect(Collectors.toSet()),
                    paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and t.froleid in (").append(inStr).append(") ");
            }
        }
        // 2.排序
        if (StringUtils.isNotEmpty(orderBy)) {
            // Validated before appending, so rejected text throws before any query runs.
            sb.append(" order by ").append(checkOrderBy(orderBy));
        }
        return DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[]{paramList.size()}),
                new ResultSetHandler<Map<String, List<String>>>() {
                    @Override
                    public Map<String, List<String>> handle(ResultSet rs) throws Exception {
                        Map<String, List<String>> map = new HashMap<>(8);
                        while (rs.next()) {
                            String roleId = rs.getString("froleid");

                            // The localized name wins; an empty or null name_l falls back to the
                            // base ftruename.
                            String ftruename = rs.getString("name_l");
                            if (StringUtils.isEmpty(ftruename)) {
                                ftruename = rs.getString("ftruename");
                            }
                            // One entry per joined row. Repeated names stay in the list, and the
                            // list follows the row order, which is the given orderBy when one is
                            // supplied.
                            map.computeIfAbsent(roleId, k -> new ArrayList<>(10)).add(ftruename);
                        }
                        return map;
                    }
                });
    }

    /**
     * 获取角色已分配用户组名称Set集合（多语言组名）
     *
     * @param comRoleIdSet 角色id集合
     * @return 角色已分配用户组名称Set集合
     */
    public static Map<String, Set<String>> getComRoleIdAssignedUgNameMap(Set<String> comRoleIdSet) {
        // Same deduplication as the user-name set variant: each list becomes a HashSet per role.
        Map<String, List<String>> comRoleIdAssignedUgNameListMap = getComRoleIdAssignedUgNameListMap(comRoleIdSet);
        if (null == comRoleIdAssignedUgNameListMap || comRoleIdAssignedUgNameListMap.isEmpty()) {
            return new HashMap<>(0);
        }

        Map<String, Set<String>> map = new HashMap<>(8);
        for (Entry<String, List<String>> one : comRoleIdAssignedUgNameListMap.entrySet()) {
            map.put(one.getKey(), new HashSet<>(one.getValue()));
        }
        return map;
    }

    /**
     * 获取角色已分配用户组名称List集合（多语言组名）
     *
     * @param comRoleIdSet 角色id集合
     * @return 角色已分配用户组名称List集合
     */
    public static Map<String, List<String>> getComRoleIdAssignedUgNameListMap(Set<String> comRoleIdSet) {
        String langStr = RequestContext.get().getLang().toString();

        // SqlBuilder binds langStr through the append overload that takes a parameter, and
        // appendIn binds each role id.
        SqlBuilder sb = new SqlBuilder();
        sb.append("select a.froleid , b.fname , bL.fname bLName ");
        sb.append(" from t_perm_usrgrprole a ");
        sb.append(" inner join t_sec_usergroup b on a.fusrgrpid = b.fid ");
        sb.append(" left join t_sec_usergroup_l bL on bL.fid = b.fid ").append(" and bL.flocaleid = ? ", langStr);
        sb.append(" where 1=1 ");
        // With a null or empty set there is no role filter, and all role-to-group rows are read.
        if (null != comRoleIdSet && !comRoleIdSet.isEmpty()) {
            sb.appendIn(" and a.froleid ", comRoleIdSet.toArray());
        }

        return DB.query(DBRoute.permission, sb, new ResultSetHandler<Map<String, List<String>>>() {
            @Override
            public Map<String, List<String>> handle(ResultSet rs) throws Exception {
                Map<String, List<String>> map = new HashMap<>(8);
                while (rs.next()) {
                    String roleId = rs.getString("froleid");
                    // The localized group name is used first, with the base fname when it is
                    // empty.
                    String bLName = rs.getString("bLName");
                    if (StringUtils.isEmpty(bLName)) {
                        bLName = rs.getString("fname");
                    }
                    map.computeIfAbsent(roleId, k -> new ArrayList<>(10)).add(bLName);
                }
                return map;
            }
        });
    }

    /**
     * 角色启用/禁用
     *
     * @param req 参数
     */
    public static void enableChange(ComRoleEnableChangeReq req) {

        // A null or empty id set ends the call without touching the database.
        Set<String> roleIdSet = req.getRoleIdSet();
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return;
        }
        boolean enable = req.isEnable();

        // 角色id以占位符传入
        String roleIdStr = roleIdSet.stream().map(x -> "?").collect(Collectors.joining(","));

        StringBuilder sb = new StringBuilder();
        sb.append("update t_perm_role set fenable = ?, fmodifytime = ?, fmodifierid = ? where fid in (").append(roleIdStr).append(") ");

        // Parameter order must match the placeholders: enable flag as "1" or "0", current time,
        // current user id, then the ids in the set's iteration order.
        List<Object> paramList = new ArrayList<>(roleIdSet.size() + 3);
        paramList.add(enable ? "1" : "0");
        paramList.add(new Date());
        paramList.add(RequestContext.get().getCurrUserId());
        paramList.addAll(roleIdSet);

        // A single update statement covers all ids.
        DB.execute(DBRoute.basedata, sb.toString(), paramList.toArray());

    }

    /**
     * 查询角色列表
     *
     * @param req 角色列表请求对象
     * @return 角色列表
     */
    public static List<ComRole> getList(GetComRoleListReq req) {

        // 1.角色基本信息
        Map<String, ComRole> comRoleBaseMap = getComRoleBaseMap(req.getComRoleIdSet(), req);
        // The request itself is the filter source, so its name, number, dimension type and enable
        // value narrow the roles. The key set of the result is the id set for every later lookup.
        Set<String> roleIdSet = comRoleBaseMap.keySet();
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            // When no role matches, an empty immutable list is returned and no permission queries
            // run.
            return Collections.EMPTY_LIST;
        }

        // 2.查询内容选项
        Set<String> queryRangeSet = req.getQueryRangeSet();

        // The request must carry a query range set. Each flag below decides whether one section is
        // loaded.
        boolean containsBase = queryRangeSet.contains(ComRoleContentEnum.BASE.getType());
        boolean containsFunc = queryRangeSet.contains(ComRoleContentEnum.FUNC.getType());
        boolean containsField = queryRangeSet.contains(ComRoleContentEnum.FIELD.getType());
        // The NEWDR option drives both data-permission maps.
        boolean containsNewDr = queryRangeSet.contains(ComRoleContentEnum.NEWDR.getType());
        boolean containsNewAdminGroup = queryRangeSet.contains(ComRoleContentEnum.ADMINGROUP.getType());

        // 3.权限数据封装
        // 3.1.功能权限
        Map<String, Set<kd.bos.permission.model.perm.PermItem>> funcPermSetMap = containsFunc ? getFuncPermSetMap(roleIdSet, null) : Collections.EMPTY_MAP;

        // 3.2.字段权限
        Map<String, Set<FieldPerm>> fieldPermSetMap = containsField ? getFieldPermSetMap(roleIdSet, null) : Collections.EMPTY_MAP;

        // 3.3.数据权限-数据权限
        Map<String, Set<NewDrPerm>> newDrPermSetMap = containsNewDr ? getNewDrPermSetMap(roleIdSet, null) : Collections.EMPTY_MAP;

        // 3.4.数据权限-NewDrPrPerm
        Map<String, Set<NewDrPrPerm>> newDrPrPermSetMap = containsNewDr ? getNewDrPrPermSetMap(roleIdSet, null) : Collections.EMPTY_MAP;

        // 3.5.管理员组
        Map<String, Set<ComRoleAdminGrp>> comRoleAdminGrpSetMap = containsNewAdminGroup ? getComRoleAdminGrpSetMap(roleIdSet, null) : Collections.EMPTY_MAP;

        // Sections that were not requested use Collections.EMPTY_MAP and are set to null on every
        // role. A requested section is also null for a role whose id is not a key in its map.
        List<ComRole> list = new ArrayList<>(comRoleBaseMap.size());
        ComRole one = null;

        for (Entry<String, ComRole> comRoleBase : comRoleBaseMap.entrySet()) {

            String roleId = comRoleBase.getKey();
            ComRole value = comRoleBase.getValue();
            one = new ComRole();

            // When BASE is requested, the ComRole from the base map is reused and gains the
            // sections. Otherwise a new object carries only the id, without name, number or other
            // base fields.
            if (containsBase) {
                one = value;
            } else {
                one.setId(roleId);
            }

            one.setFuncPermSet(containsFunc ? funcPermSetMap.get(roleId) : null);
            one.setFieldPermSet(containsField ? fieldPermSetMap.get(roleId) : null);
            one.setNewDrPermSet(containsNewDr ? newDrPermSetMap.get(roleId) : null);
            one.setNewDrPrPermSet(containsNewDr ? newDrPrPermSetMap.get(roleId) : null);
            one.setComRoleAdminGrpSet(containsNewAdminGroup ? comRoleAdminGrpSetMap.get(roleId) : null);

            // Result order follows the base map, most recently modified first.
            list.add(one);
        }
        return list;
    }

    /**
     * Maps role number to id for the given numbers; numbers with no role are absent. Null or empty
     * input returns an immutable empty map without querying. If two rows share a number, the row
     * read last wins.
     */
    public static Map<String, String> getRoleNumIdMap(Set<String> roleNumSet) {

        if (null == roleNumSet || roleNumSet.isEmpty()) {
            return Collections.emptyMap();
        }

        SqlBuilder sb = new SqlBuilder();
        sb.append("select fid, fnumber from t_perm_role ");
        sb.appendIn(" where fnumber ", roleNumSet.toArray());

        return DB.query(DBRoute.basedata, sb, new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws Exception {
                Map<String, String> map = new HashMap<>(8);
                while (rs.next()) {
                    map.put(rs.getString("fnumber"), rs.getString("fid"));
                }
                return map;
            }
        });
    }

    /**
     * Merges two dimension sources per role. With includeFormDim it takes the dimension-type keys
     * from getRoleDimTypeEntityMap; with includeAssignedDim it takes the dim types on the role's
     * user assignments. When both flags are false the result is empty. Roles with no dimension in
     * the chosen sources get no key.
     */
    public static Map<String, Set<String>> getRoleDimTypeSetMap(Set<String> roleIdSet, boolean includeAssignedDim, boolean includeFormDim) {

        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return new HashMap<>(1);
        }

        Map<String, Set<String>> resultMap = new HashMap<>(roleIdSet.size());

        if (includeFormDim) {
            // A null dimTypeSet asks for all dimension types.
            Map<String, Map<String, Set<Entity>>> roleDimTypeEntityMap = getRoleDimTypeEntityMap(roleIdSet, null);
            for (Entry<String, Map<String, Set<Entity>>> roleDimTypeEntity : roleDimTypeEntityMap.entrySet()) {
                Map<String, Set<Entity>> value = roleDimTypeEntity.getValue();
                for (Entry<String, Set<Entity>> dimTypeEntityMap : value.entrySet()) {
                    resultMap.computeIfAbsent(roleDimTypeEntity.getKey(), k -> new HashSet<>(8)).add(dimTypeEntityMap.getKey());
                }
            }
        }

        if (includeAssignedDim) {
            Map<String, Set<String>> roleDimTypeSetMapByAssinedDim = getRoleDimTypeSetMapByAssinedDim(roleIdSet);
            for (Entry<String, Set<String>> roleDimTypeEntity : roleDimTypeSetMapByAssinedDim.entrySet()) {
                resultMap.computeIfAbsent(roleDimTypeEntity.getKey(), k -> new HashSet<>(8)).addAll(roleDimTypeEntity.getValue());
            }
        }

        return resultMap;
    }

    /**
     * 角色已分配的维度类型集合
     * @param roleIdSet 角色id集合
     * @return < 角色id-维度类型id集合 > map
     */
    private static Map<String, Set<String>> getRoleDimTypeSetMapByAssinedDim(Set<String> roleIdSet) {
        // No user filter, so assignments of all users of the roles count.
        return getRoleDimTypeSetMapByAssined(roleIdSet, null);
    }

    /**
     * 角色已分配的维度类型集合
     * @param roleIdSet 角色id集合
     * @param userIdSet 用户id集合
     * @return < 角色id-维度类型id集合 > map
     */
    public static Map<String, Set<String>> getRoleDimTypeSetMapByAssined(Set<String> roleIdSet, Set<Long> userIdSet) {

        // Returns empty only when both sets are empty. With one set given, the query filters on it
        // alone; with both, the conditions are combined with and.
        if ((null == roleIdSet || roleIdSet.isEmpty()) && (null == userIdSet || userIdSet.isEmpty())) {
            return new HashMap<>(1);
        }

        SqlBuilder sb = new SqlBuilder();
        // distinct collapses the same role-dimension pair held by several users.
        sb.append("select distinct froleid, fdimtype from t_perm_userrole where 1=1 ");
        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            sb.appendIn(" and froleid ", roleIdSet.toArray());
        }
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and fuserid ", userIdSet.toArray());
        }

        return DB.query(DBRoute.basedata, sb, new ResultSetHandler<Map<String, Set<String>>>() {
            @Override
            public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
                Map<String, Set<String>> map = new HashMap<>(8);
                while (rs.next()) {
                    // A set per role collects each dimension type once.
                    map.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>(8)).add(rs.getString("fdimtype"));
                }
                return map;
            }
        });
    }

    /**
     * 获取 角色id-维度类型id-业务对象集合 Map
     *
     * @param roleIdSet 角色
     * @param dimTypeSet 维度id，null：查询所有维度
     * @return 角色id-维度类型id-业务对象集合
     */
    public static Map<String, Map<String, Set<Entity>>> getRoleDimTypeEntityMap(Set<String> roleIdSet, Set<String> dimTypeSet) {
        // 1.角色id集合
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return new HashMap<>(0);
        }

        // 2.角色分配的业务对象
        Map<String, Set<String>> roleEntNumSetMap = getRoleEntNumSetMap(roleIdSet);
        // Flattens the granted entity numbers of all roles. It serves as an early exit, so the
        // lookup maps below are not loaded when no role has any granted object.
        Set<String> entNumSet = roleEntNumSetMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());

        if (null == entNumSet || entNumSet.isEmpty()) {
            return new HashMap<>(0);
        }

        // A null or empty dimTypeSet is replaced by an empty set, so dimTypeSetEmpty is true in
        // both cases and all dimensions are returned.
        dimTypeSet = null == dimTypeSet || dimTypeSet.isEmpty() ? new HashSet<>(8) : dimTypeSet;
        // true：查询所有维度
        boolean dimTypeSetEmpty = null == dimTypeSet || dimTypeSet.isEmpty();

        // 维度权限标识 - dimId map
        Map<String, String> permCtrlTypeMap = IsoDimHelper.permCtrlTypeMap();
        // appId-云信息
        Map<String, DynamicObject> allCloudMap = AppHelper.getAllCloudMap();
        // appId-appInfo
        Map<String, Map<String, Object>> appInfoMap = AppHelper.getAppInfoMap(new HashMap<>(1));
        // formId-formName
        Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
        // 业务对象编码 - 权限控制类型
        Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlTypeOptimize();

        // 3.查询角色分配的应用、业务对象
        SqlBuilder sb = new SqlBuilder();
        sb.append("select froleid, fbizappid, fentitytypeid from t_perm_rolepermdetial ");
        sb.appendIn(" where froleid ", roleIdSet.toArray());
        // Rows come ordered by app, then entity, but each HashSet does not keep that order.
        sb.append(" order by fbizappid asc, fentitytypeid asc");
        // Effectively final copy, needed to use the set inside the anonymous handler.
        Set<String> finalDimTypeSet = dimTypeSet;
        return DB.query(DBRoute.basedata, sb, new ResultSetHandler<Map<String, Map<String, Set<Entity>>>>() {
            @Override
            public Map<String, Map<String, Set<Entity>>> handle(ResultSet rs) throws Exception {
                Map<String, Map<String, Set<Entity>>> map = new HashMap<>(8);

                Entity one = null;

                // 云相关信息
                String cloudId = "", cloudNumber = "", cloudName = "";
                while (rs.next()) {
                    String fbizappid = rs.getString("fbizappid");
                    String fentitytypeid = rs.getString("fentitytypeid");

                    // 4.结果集合封装，封装结果：角色-维度类型-Entity集合
                    one = new Entity();
                    cloudId = "";
                    cloudNumber = "";
                    cloudName = "";

                    // Cloud id, number and name come from allCloudMap through the app's bizcloud
                    // reference.
                    DynamicObject cloudObj = (DynamicObject) allCloudMap.get(fbizappid);
                    if (null != cloudObj) {
                        cloudId = cloudObj.getString("bizcloud.id");
                        cloudNumber = cloudObj.getString("bizcloud.number");
                        cloudName = cloudObj.getString("bizcloud.name");
                    }
                    one.setCloudId(cloudId);
                    one.setCloudNumber(cloudNumber);
                    one.setCloudName(cloudName);

                    one.setAppId(fbizappid);

                    // App number and name are set only when the app has a non-empty info entry;
                    // otherwise they stay unset.
                    Map<String, Object> appMap = (Map<String, Object>) appInfoMap.get(fbizappid);
                    if (null != appMap && !appMap.isEmpty()) {
                        one.setAppNumber((String) appMap.get("number"));
                        one.setAppName((String) appMap.get("name"));
                    }

                    one.setEntityNumber(fentitytypeid);
                    // Entity name in the request language, or null when the form is not in the
                    // map.
                    one.setEntityName(entityNameMap.get(fentitytypeid));

                    // 4.1.根据Entity编码查询Entity对应的【维度类型】
                    PermissionControlType permissionControlType = permControlTypeMap.get(fentitytypeid);
                    if (null == permissionControlType) {
                        // Entities without a permission control type are skipped and appear under
                        // no dimension.
                        continue;
                    }
                    String curDim = permissionControlType.getDimension();
                    // An entity whose control type has no dimension falls under "bos_objecttype".
                    // Otherwise its dimension flag is mapped to a dimension id through
                    // permCtrlTypeMap, and a flag with no mapping skips the row.
                    String dimType = StringUtils.isEmpty(curDim) ? "bos_objecttype" : permCtrlTypeMap.get(curDim);
                    if (null == dimType) {
                        continue;
                    }

                    // Result nesting is role id, then dimension type id, then Entity set. A new
                    // Entity is built per row, so one object granted to two roles yields two
                    // separate instances.
                    if (dimTypeSetEmpty) {// true：查询所有维度
                        map.computeIfAbsent(rs.getString("froleid"), k -> new HashMap<>(8))
                                .computeIfAbsent(dimType, k -> new HashSet<>(8)).add(one);

                    } else {// false：只查询入参维度
                        // 判断 finalDimTypeSet是否包含 dimType
                        if (finalDimTypeSet.contains(dimType)) {
                            // Only dimensions contained in the requested set are kept.
                            map.computeIfAbsent(rs.getString("froleid"), k -> new HashMap<>(8))
                                    .computeIfAbsent(dimType, k -> new HashSet<>(8)).add(one);

                        }
                    }
                }
                return map;
            }
        });
    }

    // ---- piece 7 ----
    /*
     * Answers permission questions by querying role-assignment tables over the basedata route: which
     * role ids carry a given app, entity or permission item; which dimension ids a user reaches
     * through direct roles and through user groups; which users hold given roles; and each role's
     * dimension map for one user. The class holds no state. The commParam map passed into
     * getGetHasPermDimObj is the only thing the methods share. It is filled with the matching role ids
     * first, so the user-role and user-group queries reuse one lookup. Their two results are then
     * merged so that an include-subordinates flag of "1" always beats "0".
     */
/*
 * Static helper with no fields; every method builds its own SQL or ORM query and returns a new map
 * or set.
 */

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
        commParam.put("needQueryRpd", needQueryRpd);
        commParam.putIfAbsent("enableValidateTime", PermCommonUtil.isEnableValidateTime());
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

    // ---- piece 8 ----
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


    // ---- piece 9 ----
    /*
     * Resolves which permission items and dimension scopes a user gets through enabled roles, either
     * assigned directly to the user or through the user's groups. Every method runs two queries: one
     * for the qualifying role ids, and one for role-to-permission detail rows. The second result is
     * then filtered or joined in memory on role id. When PermCommonUtil reports validity time as
     * enabled, each role assignment's start and end time are read and out-of-range rows are dropped.
     * The two level-hash methods fold the joined data into a PermLevelHash, returned under the
     * "permLevelHash" key of a fresh map.
     */
/*
 * 角色权限工具类
 */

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


    // ---- piece 10 ----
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

    /*
     * Shared logger: debug for cache lookups, warn for failed parts and failed calls, info for
     * slow queries.
     */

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
                    // Blocks until this task finishes. A task exception is logged below and fails
                    // the whole call, so a failing source is never merged or cached as an empty
                    // part.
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
                    throw e;
                }
            }
            resp.setUdfpSet(finalUdfpSet);
            return resp;
        } catch (Exception e) {
            // A failure of a part, of the biz-role lookup or of task submission is logged with the
            // thread name and rethrown as an unchecked exception.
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


    // ---- piece 11 ----
    /*
     * Builds and runs SQL queries that gather field-permission rows for users. Each row is keyed by
     * app, entity, dimension type and dimension id, and carries a field name and control mode. There
     * are seven paths: direct user roles, user-group roles, and user or user-group business roles that
     * resolve to general roles. Each path reads either field-permission details or field-permission
     * schemes. Every method builds a SqlBuilder with the same eight aliased output columns and appends
     * only the optional filters the request supplies. It then passes the builder and a path label to
     * wrapUserDimFieldPermResult and logs its own elapsed time when that exceeds 100 ms. The only
     * shared state is the static logger.
     */
/*
 * 角色辅助查询类
 *
 */

    /*
     * Shared by every method, and written to only when a method's elapsed time is over 100 ms.
     */

    /* 用户组-业务角色-通用角色的字段权限明细 */
    private static GetUserDimFieldPermResp usrGrpBizComRoleMx(GetUserDimFieldPermReq req) {
        // The clock starts before the SQL is built, so the measured time covers both building the
        // query and the wrapUserDimFieldPermResult call.
        long time1 = System.currentTimeMillis();

        SqlBuilder sb = new SqlBuilder();
        // Every method aliases its output to the same names in the same order: fuserid, fappid,
        // fentnum, fdimtype, fdimid, fincludesub, ffieldname, fcontrolmode. One result wrapper can
        // then read rows from any path, so keep these aliases aligned when editing any select.
        sb.append("select ugs.fuserid, fpd.fbizappid fappid, fpd.fentitytypeid fentnum, bo.fdimtype, bo.forgid fdimid, bo.fisincludesuborg fincludesub, fpd.ffieldname , fpd.fcontrolmode");
        sb.append(" from t_perm_usrgrpbizrole ugb");
        // Expands each user-group binding to the group's member users, so a group of five members
        // yields five rows for each matching permission.
        sb.append(" inner join t_sec_usergroupstaff ugs on ugb.fusrgrpid = ugs.fusergroupid");
        // Dimension type, org id and include-sub flag come from the business role's org rows.
        // Because this is an inner join, a business role with no org row contributes nothing.
        sb.append(" inner join t_perm_bizroleorg bo on ugb.fbizroleid = bo.fid");
        // Resolves the business role to its general roles. Those general roles, not the business
        // role, own the field permissions joined next.
        sb.append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = ugb.fbizroleid");
        sb.append(" inner join t_perm_rolefieldperm rfp on rfp.froleid = bcr.froleid");
        sb.append(" inner join t_perm_fieldpermdetail fpd on fpd.fid = rfp.ffieldpermid");
        // Keeps only enabled general roles (fenable '1'); rows from a disabled role are dropped
        // even if its permission rows remain.
        sb.append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ");
        // The constant true condition lets every optional filter below begin with " and ",
        // whichever subset of them is applied.
        sb.append(" where 1=1 ");

        Long singleBizRoleId = req.getSingleBizRoleId();
        // The filter applies only for a non-null, positive id, which is bound as a parameter. A
        // null, zero or negative id leaves every business role in scope.
        if (null != singleBizRoleId && singleBizRoleId.longValue() > 0) {
            sb.append(" and ugb.fbizroleid = ? ", new Object[] { singleBizRoleId });
        }
        Set<Long> userIdSet = req.getUserIdSet();
        // Each set filter is skipped when its set is null or empty, so an empty set means no
        // restriction rather than no match. For example, userIdSet {1001, 1002} restricts
        // ugs.fuserid to those two values.
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and ugs.fuserid ", userIdSet.toArray());
        }
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // App and entity filters act on the detail table's fbizappid and fentitytypeid, which
            // appear in the output as fappid and fentnum.
            sb.appendIn(" and fpd.fbizappid ", appIdSet.toArray());
        }
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            sb.appendIn(" and fpd.fentitytypeid ", entityNumSet.toArray());
        }
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // Dimension filters act on the business role's org rows, the same columns that feed
            // fdimtype and fdimid in the output.
            sb.appendIn(" and bo.fdimtype ", dimTypeSet.toArray());
        }
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and bo.forgid ", dimIdSet.toArray());
        }

        // The builder and a label naming this path go to wrapUserDimFieldPermResult, which
        // produces the response. The label differs from the log key below only in using '.' where
        // the key uses '_'.
        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResult(req, "PermRoleHelper.usrGrpBizComRoleMx", sb);

        long time2 = System.currentTimeMillis();
        long timeused = time2 - time1;
        // A call taking 150 ms logs a line break followed by
        // "PermRoleHelper_usrGrpBizComRoleMx_timeused，150ms"; a call taking 100 ms or less logs
        // nothing.
        if (timeused > 100) {
            logger.info("\n{}_timeused，{}ms", "PermRoleHelper_usrGrpBizComRoleMx", timeused);
        }

        return resp;
    }

    /* 用户-通用角色的字段权限明细 */
    private static GetUserDimFieldPermResp userComRoleMx(GetUserDimFieldPermReq req) {
        long time1 = System.currentTimeMillis();

        SqlBuilder sb = new SqlBuilder();
        // A direct user-role binding carries its own dimension columns, so this path needs no
        // business-role org join, and its dimension filters target ur.
        sb.append("select ur.fuserid, fpd.fbizappid fappid, fpd.fentitytypeid fentnum, ur.fdimtype, ur.forgid fdimid, ur.fisincludesuborg fincludesub, fpd.ffieldname, fpd.fcontrolmode");
        sb.append(" from t_perm_userrole ur");
        sb.append(" inner join t_perm_rolefieldperm rfp on rfp.froleid = ur.froleid");
        sb.append(" inner join t_perm_fieldpermdetail fpd on fpd.fid = rfp.ffieldpermid");
        // Enabled-role check, as in the other paths; only general roles with fenable '1'
        // contribute.
        sb.append(" inner join t_perm_role kk on kk.fid = ur.froleid and kk.fenable='1' ");
        sb.append(" where 1=1 ");

        // No business role takes part in this path, so a singleBizRoleId in the request does not
        // narrow this query.
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and ur.fuserid ", userIdSet.toArray());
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
            sb.appendIn(" and ur.fdimtype ", dimTypeSet.toArray());
        }
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and ur.forgid ", dimIdSet.toArray());
        }

        // Same wrapper call as the other paths, labelled for this direct user-role detail query.
        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResult(req, "PermRoleHelper.userComRoleMx", sb);

        long time2 = System.currentTimeMillis();
        long timeused = time2 - time1;
        // Same 100 ms threshold; only this path's key differs in the log line.
        if (timeused > 100) {
            logger.info("\n{}_timeused，{}ms", "PermRoleHelper_userComRoleMx", timeused);
        }

        return resp;
    }

    /* 用户-业务角色-通用角色的字段权限明细 */
    private static GetUserDimFieldPermResp userBizComRoleMx(GetUserDimFieldPermReq req) {
        long time1 = System.currentTimeMillis();

        SqlBuilder sb = new SqlBuilder();
        // Same columns as the user-group business-role detail query, but users come straight from
        // the user's business-role binding rather than from group membership.
        sb.append("select ubr.fuserid, fpd.fbizappid fappid, fpd.fentitytypeid fentnum, bo.fdimtype, bo.forgid fdimid, bo.fisincludesuborg fincludesub, fpd.ffieldname, fpd.fcontrolmode");
        sb.append(" from t_perm_userbizrole ubr");
        // Dimension columns again come from the business role's org rows. A user bound to a
        // business role that has two org rows gets each permission twice, once per org.
        sb.append(" inner join t_perm_bizroleorg bo on ubr.fbizroleid = bo.fid");
        sb.append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = ubr.fbizroleid");
        sb.append(" inner join t_perm_rolefieldperm rfp on rfp.froleid = bcr.froleid");
        sb.append(" inner join t_perm_fieldpermdetail fpd on fpd.fid = rfp.ffieldpermid");
        sb.append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ");
        sb.append(" where 1=1 ");

        Long singleBizRoleId = req.getSingleBizRoleId();
        if (null != singleBizRoleId && singleBizRoleId.longValue() > 0) {
            // Narrows to one business role on the user binding, with the same positive-id rule as
            // the group path.
            sb.append(" and ubr.fbizroleid = ? ", new Object[] { singleBizRoleId });
        }
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            // User filter on the binding's own user column, since no group expansion happens here.
            sb.appendIn(" and ubr.fuserid ", userIdSet.toArray());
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
            sb.appendIn(" and bo.fdimtype ", dimTypeSet.toArray());
        }
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and bo.forgid ", dimIdSet.toArray());
        }

        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResult(req, "PermRoleHelper.userBizComRoleMx", sb);

        long time2 = System.currentTimeMillis();
        long timeused = time2 - time1;
        if (timeused > 100) {
            logger.info("\n{}_timeused，{}ms", "PermRoleHelper_userBizComRoleMx", timeused);
        }

        return resp;
    }

    /* 用户组-通用角色的字段权限方案 */
    private static GetUserDimFieldPermResp usrGrpComRoleFieldFps(GetUserDimFieldPermReq req) {
        long time1 = System.currentTimeMillis();

        SqlBuilder sb = new SqlBuilder();
        // Scheme path. App and entity come from the role-to-scheme link d, while field name and
        // control mode come from the scheme detail rows f.
        sb.append("select b.fuserid, d.fappid, d.fentnum, a.fdimtype, a.fdimid fdimid, a.fincludesub fincludesub, f.ffieldname, f.fcontrolmode ");
        sb.append(" from t_perm_usrgrprole a");
        // Group members are expanded exactly as in the detail paths, giving one row per member
        // user.
        sb.append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid");
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid");
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
        // Detail rows are matched by sharing the scheme's own fid.
        sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
        sb.append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ");
        // Only schemes with ffieldfrom '2' and fenable '1' are read; the role's enable flag is
        // checked separately through kk.
        sb.append(" where e.ffieldfrom = '2' and e.fenable = '1' ");

        // This path has no business role, so singleBizRoleId is not consulted.
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and b.fuserid ", userIdSet.toArray());
        }
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // App and entity filters act on the role-scheme link d, unlike the detail paths, which
            // filter the permission detail table.
            sb.appendIn(" and d.fappid ", appIdSet.toArray());
        }
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            sb.appendIn(" and d.fentnum ", entityNumSet.toArray());
        }
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // Dimension type, id and include-sub flag are read from the group-role binding itself.
            sb.appendIn(" and a.fdimtype ", dimTypeSet.toArray());
        }
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and a.fdimid ", dimIdSet.toArray());
        }

        // Wrapper call labelled for the group general-role scheme query.
        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResult(req, "PermRoleHelper.usrGrpComRoleFieldFps", sb);

        long time2 = System.currentTimeMillis();
        long timeused = time2 - time1;
        if (timeused > 100) {
            logger.info("\n{}_timeused，{}ms", "PermRoleHelper_usrGrpComRoleFieldFps", timeused);
        }

        return resp;
    }

    /* 用户组-业务角色-通用角色的字段权限方案 */
    private static GetUserDimFieldPermResp usrGrpBizComRoleFieldFps(GetUserDimFieldPermReq req) {
        long time1 = System.currentTimeMillis();

        SqlBuilder sb = new SqlBuilder();
        // Dimension columns come from the business role's org rows c, while field rows come
        // through the business role's general roles and their schemes.
        sb.append("select b.fuserid, d.fappid, d.fentnum, c.fdimtype, c.forgid fdimid, c.fisincludesuborg fincludesub, f.ffieldname, f.fcontrolmode");
        sb.append(" from t_perm_usrgrpbizrole a");
        sb.append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid");
        sb.append(" inner join t_perm_bizroleorg c on a.fbizroleid = c.fid");
        sb.append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = a.fbizroleid");
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = bcr.froleid");
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
        sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
        sb.append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ");
        // Same scheme filter as the other scheme paths: ffieldfrom '2' and an enabled scheme.
        sb.append(" where e.ffieldfrom = '2' and e.fenable = '1' ");

        Long singleBizRoleId = req.getSingleBizRoleId();
        if (null != singleBizRoleId && singleBizRoleId.longValue() > 0) {
            // Business-role narrowing is applied to the group's business-role binding a.
            sb.append(" and a.fbizroleid = ? ", new Object[] { singleBizRoleId });
        }
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and b.fuserid ", userIdSet.toArray());
        }
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            sb.appendIn(" and d.fappid ", appIdSet.toArray());
        }
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            sb.appendIn(" and d.fentnum ", entityNumSet.toArray());
        }
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // Dimension filters use c, matching the columns selected as fdimtype and fdimid.
            sb.appendIn(" and c.fdimtype ", dimTypeSet.toArray());
        }
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and c.forgid ", dimIdSet.toArray());
        }

        // Wrapper call labelled for the group business-role scheme query.
        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResult(req, "PermRoleHelper.usrGrpBizComRoleFieldFps", sb);

        long time2 = System.currentTimeMillis();
        long timeused = time2 - time1;
        if (timeused > 100) {
            logger.info("\n{}_timeused，{}ms", "PermRoleHelper_usrGrpBizComRoleFieldFps", timeused);
        }

        return resp;
    }

    /* 用户-通用角色的字段权限方案 */
    private static GetUserDimFieldPermResp userComRoleFieldFps(GetUserDimFieldPermReq req) {
        long time1 = System.currentTimeMillis();

        SqlBuilder sb = new SqlBuilder();
        // Direct user-role scheme path; dimension values come from the user-role row a.
        sb.append("select a.fuserid, d.fappid, d.fentnum, a.fdimtype, a.forgid fdimid, a.fisincludesuborg fincludesub, f.ffieldname, f.fcontrolmode");
        sb.append(" from t_perm_userrole a ");
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid");
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
        sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
        sb.append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ");
        // Only enabled schemes with ffieldfrom '2' contribute; disabled general roles are excluded
        // by the kk join.
        sb.append(" where e.ffieldfrom = '2' and e.fenable = '1' ");

        // No business role takes part here, so only the set filters apply.
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and a.fuserid ", userIdSet.toArray());
        }
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            sb.appendIn(" and d.fappid ", appIdSet.toArray());
        }
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            sb.appendIn(" and d.fentnum ", entityNumSet.toArray());
        }
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // Dimension filters act on the user-role row, the source of this path's dimension
            // columns.
            sb.appendIn(" and a.fdimtype ", dimTypeSet.toArray());
        }
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and a.forgid ", dimIdSet.toArray());
        }

        // Wrapper call labelled for the direct user-role scheme query.
        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResult(req, "PermRoleHelper.userComRoleFieldFps", sb);

        long time2 = System.currentTimeMillis();
        long timeused = time2 - time1;
        if (timeused > 100) {
            logger.info("\n{}_timeused，{}ms", "PermRoleHelper_userComRoleFieldFps", timeused);
        }

        return resp;
    }

    /* 用户-业务角色-通用角色的字段权限方案 */
    private static GetUserDimFieldPermResp userBizComRoleFieldFps(GetUserDimFieldPermReq req) {
        long time1 = System.currentTimeMillis();

        SqlBuilder sb = new SqlBuilder();
        // User business-role scheme path; dimension values come from the business role's org rows
        // b.
        sb.append("select a.fuserid, d.fappid, d.fentnum, b.fdimtype, b.forgid fdimid, b.fisincludesuborg fincludesub, f.ffieldname, f.fcontrolmode");
        sb.append(" from t_perm_userbizrole a");
        sb.append(" inner join t_perm_bizroleorg b on a.fbizroleid = b.fid");
        // Resolves the business role to general roles, whose schemes supply the field rows.
        sb.append(" inner join t_perm_bizrolecomrole c on c.fid = a.fbizroleid");
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = c.froleid");
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
        sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
        sb.append(" inner join t_perm_role kk on kk.fid = c.froleid and kk.fenable='1' ");
        sb.append(" where e.ffieldfrom = '2' and e.fenable = '1' ");

        Long singleBizRoleId = req.getSingleBizRoleId();
        if (null != singleBizRoleId && singleBizRoleId.longValue() > 0) {
            // Narrows to one business role on the user binding when a positive id is given.
            sb.append(" and a.fbizroleid = ? ", new Object[] { singleBizRoleId });
        }
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and a.fuserid ", userIdSet.toArray());
        }
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            sb.appendIn(" and d.fappid ", appIdSet.toArray());
        }
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            sb.appendIn(" and d.fentnum ", entityNumSet.toArray());
        }
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // Dimension filters act on b, matching the selected dimension columns.
            sb.appendIn(" and b.fdimtype ", dimTypeSet.toArray());
        }
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and b.forgid ", dimIdSet.toArray());
        }

        // Wrapper call labelled for the user business-role scheme query.
        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResult(req, "PermRoleHelper.userBizComRoleFieldFps", sb);

        long time2 = System.currentTimeMillis();
        long timeused = time2 - time1;
        // Same slow-call rule: logged only above 100 ms, under this path's own key.
        if (timeused > 100) {
            logger.info("\n{}_timeused，{}ms", "PermRoleHelper_userBizComRoleFieldFps", timeused);
        }

        return resp;
    }


    // ---- piece 12 ----
    /*
     * Reads field permissions from the permission database and turns them into sets of
     * UserDimFieldPerm, one per user, dimension and field. Four private builders each assemble the SQL
     * for one grant path: user group with role, user group with business role, user with role, and
     * user with business role. Each applies the same optional request filters and passes its
     * SqlBuilder to wrapUserDimFieldPermResultWithFieldType. That method expands each row's control
     * field type into concrete field names through FormHelper, and it may fill the entity field map
     * the caller passed in. getRoleIdRolePermIdMap is a separate lookup from role id to its single
     * role permission id.
     */
/*
 * All members are static, and the only shared state is the logger, so calls need no particular
 * order. The one thing that carries between calls is the entity field map that callers pass into
 * the query methods, which the wrapper may fill.
 */

    /*
     * Used for two kinds of message: warnings when a query or row read fails, before the exception
     * is rethrown, and info lines when a query builder takes longer than 100 ms.
     */

    /**
     * 组装用户&字段权限数据（用户维度对象数据权限）
     */
    private static GetUserDimFieldPermResp wrapUserDimFieldPermResult(GetUserDimFieldPermReq req, String algoKey,
        SqlBuilder sb) {
        // Created before the try and returned once every row has been read; a failure is rethrown
        // instead.
        GetUserDimFieldPermResp response = new GetUserDimFieldPermResp();
        try {
            // 用户维度字段权限集合
            Set<UserDimFieldPerm> udfpSet = null;
            // 完整取值
            Integer returnType = req.getReturnType();
            // Only a return type of exactly 1 collects objects. For any other value, including
            // null, udfpSet stays null and no set is attached to the response, although the query
            // still runs and every row is still read.
            if (Objects.equals(1, returnType)) {
                udfpSet = new HashSet<>(8);
            }
            UserDimFieldPerm one = null;
            // 数据实体
            String fentnum = null;
            // 字段名
            String ffieldname = null;
            // distinct() drops identical rows before they are turned into objects, for example
            // when the same grant is reached twice through the joins. The try-with-resources block
            // closes the DataSet even when reading a row throws.
            try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.permission, sb).distinct();) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    // 按行组装
                    Long fuserid = row.getLong("fuserid");
                    String fappid = row.getString("fappid");
                    fentnum = row.getString("fentnum");
                    String fdimtype = row.getString("fdimtype");
                    Long fdimid = row.getLong("fdimid");
                    String fincludesub = row.getString("fincludesub");
                    // The result is TRUE only when the column holds exactly "1". Null, an empty
                    // string, "0" or any other text all give FALSE.
                    Boolean includeSub = StringUtils.isNotEmpty(fincludesub) && Objects.equals("1", fincludesub) ? Boolean.TRUE : Boolean.FALSE;
                    ffieldname = row.getString("ffieldname");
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
                        // udfpSet cannot be null here, because it was created under the same
                        // returnType check before the loop.
                        udfpSet.add(one);
                    }
                }
            }
            // The set is attached only after every row has been read. If an exception is thrown
            // mid-loop, this line is skipped and the catch below rethrows it.
            if (Objects.equals(1, returnType)) {
                response.setUdfpSet(udfpSet);
            }
        } catch (Exception e) {
            // Exceptions are logged at warn level and rethrown, so a caller can tell a failed query
            // from an empty one.
            logger.warn("PermRoleHelper.wrapUserDimFieldPermResult error", e);
            throw new RuntimeException(e);
        }
        return response;
    }

    /**
     * 通过授权用户组&普通角色按字段类型查询字段权限数据（用户-维度-数据字段）
     */
    private static GetUserDimFieldPermResp usrGrpComRoleFieldTypeFps(GetUserDimFieldPermReq req, Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
        long start = System.currentTimeMillis();
        // 取出所有的组装查询sql
        SqlBuilder sb = new SqlBuilder();
        // These column names must match the names the wrapper reads by string: fuserid, fappid,
        // fentnum, fdimtype, fdimid, fincludesub, fcontrolfieldtype and fcontrolmode. Here the
        // dimension columns come straight from the user group role table, so no aliases are
        // needed.
        sb.append("select b.fuserid, d.fappid, d.fentnum, a.fdimtype, a.fdimid, "
            + " a.fincludesub, e.fcontrolfieldtype, e.fcontrolmode", new Object[0]);

        sb.append(" from t_perm_usrgrprole a", new Object[0]);
        // 用户组成员
        sb.append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid", new Object[0]);
        // 角色字段权限方案分配
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid", new Object[0]);
        // 字段权限方案
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid", new Object[0]);

        // Joining on kk.fenable='1' keeps only enabled roles. Grants through a disabled role
        // produce no rows.
        sb.append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ", new Object[0]);

        // 字段来源为'1'，并且权限方案启用
        sb.append(" where e.ffieldfrom = '1' and e.fenable = '1' ", new Object[0]);

        // 查询条件
        // 授权用户
        Set<Long> userIdSet = req.getUserIdSet();
        // Each filter below is added only when its set is non-null and non-empty. An empty set
        // means no restriction on that column, not a match on nothing. Values are bound as
        // parameters through appendIn.
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and b.fuserid ", userIdSet.toArray());
        }
        // 应用标识
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            sb.appendIn(" and d.fappid ", appIdSet.toArray());
        }
        // 数据实体
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            sb.appendIn(" and d.fentnum ", entityNumSet.toArray());
        }
        // 维度类型
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            sb.appendIn(" and a.fdimtype ", dimTypeSet.toArray());
        }
        // 维度ID
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and a.fdimid ", dimIdSet.toArray());
        }

        // The wrapper's first argument is the algo key used for the DataSet query, and here it is
        // the method's own qualified name. entItemClassFieldMap is passed through, and the wrapper
        // may fill it.
        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResultWithFieldType("PermRoleHelper.usrGrpComRoleFieldTypeFps", req, sb, entItemClassFieldMap);

        long usedTime = System.currentTimeMillis() - start;
        // Only calls slower than 100 ms are logged. Faster calls leave no trace.
        if (usedTime > 100L) {
            logger.info("\n{}_timeused，{}ms", "PermRoleHelper_usrGrpComRoleFieldTypeFps", usedTime);
        }

        return resp;
    }

    /**
     * 通过授权用户组&业务角色按字段类型查询字段权限数据（用户-维度-数据字段）
     */
    private static GetUserDimFieldPermResp usrGrpBizComRoleFieldTypeFps(GetUserDimFieldPermReq req, Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
        long start = System.currentTimeMillis();
        // 取出所有的组装查询sql
        SqlBuilder sb = new SqlBuilder();
        // For business roles, the dimension and include-sub flag come from the business role org
        // range (c). They are aliased to fdimid and fincludesub so the shared wrapper can read the
        // same column names.
        sb.append("select b.fuserid, d.fappid, d.fentnum, c.fdimtype, c.forgid fdimid, "
            + " c.fisincludesuborg fincludesub, e.fcontrolfieldtype, e.fcontrolmode", new Object[0]);
        sb.append(" from t_perm_usrgrpbizrole a", new Object[0]);
        // 用户组成员
        sb.append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid", new Object[0]);
        // 业务角色组织范围
        sb.append(" inner join t_perm_bizroleorg c on a.fbizroleid = c.fid", new Object[0]);
        // 业务角色关联的普通角色
        sb.append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = a.fbizroleid", new Object[0]);
        // 角色字段权限方案分配
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = bcr.froleid", new Object[0]);
        // 字段权限方案
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid", new Object[0]);
        // The enabled-role check is made against the ordinary role linked to the business role
        // (bcr.froleid), not against the business role itself.
        sb.append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ", new Object[0]);

        // 字段来源为'1'，并且权限方案启用
        sb.append(" where e.ffieldfrom = '1' and e.fenable = '1' ", new Object[0]);

        // 查询条件
        // 业务角色
        Long singleBizRoleId = req.getSingleBizRoleId();
        // The business role filter is applied only for a positive id. Null, 0 or a negative id
        // leaves all business roles in scope.
        if (null != singleBizRoleId && singleBizRoleId > 0) {
            sb.append(" and a.fbizroleid = ? ", new Object[]{singleBizRoleId});
        }
        // 授权用户
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and b.fuserid ", userIdSet.toArray());
        }
        // 应用标识
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            sb.appendIn(" and d.fappid ", appIdSet.toArray());
        }
        // 数据实体
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            sb.appendIn(" and d.fentnum ", entityNumSet.toArray());
        }
        // 维度类型
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // The dimension filters here target c, because that is where this query's fdimtype and
            // fdimid come from.
            sb.appendIn(" and c.fdimtype ", dimTypeSet.toArray());
        }
        // 维度ID
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and c.forgid ", dimIdSet.toArray());
        }

        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResultWithFieldType("PermRoleHelper.usrGrpBizComRoleFieldTypeFps", req, sb, entItemClassFieldMap);

        long usedTime = System.currentTimeMillis() - start;
        if (usedTime > 100L) {
            logger.info("\n{}_timeused，{}ms", "PermRoleHelper_usrGrpBizComRoleFieldTypeFps", usedTime);
        }

        return resp;
    }

    /**
     * 通过授权用户&普通角色按字段类型查询字段权限数据（用户-维度-数据字段）
     */
    private static GetUserDimFieldPermResp userComRoleFieldTypeFps(GetUserDimFieldPermReq req, Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
        long start = System.currentTimeMillis();
        // 取出所有的组装查询sql
        SqlBuilder sb = new SqlBuilder();
        // A direct user role row already carries its org and include-sub flag. So no user group
        // join is needed, and the org columns are aliased to the shared names.
        sb.append("select a.fuserid, d.fappid, d.fentnum, a.fdimtype, a.forgid fdimid, "
            + " a.fisincludesuborg fincludesub, e.fcontrolfieldtype, e.fcontrolmode", new Object[0]);

        sb.append(" from t_perm_userrole a", new Object[0]);
        // 角色字段权限方案分配
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid", new Object[0]);
        // 字段权限方案
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid", new Object[0]);
        sb.append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ", new Object[0]);

        // 字段来源为'1'，并且权限方案启用
        sb.append(" where e.ffieldfrom = '1' and e.fenable = '1' ", new Object[0]);

        // 查询条件
        // 授权用户
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and a.fuserid ", userIdSet.toArray());
        }
        // 应用标识
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            sb.appendIn(" and d.fappid ", appIdSet.toArray());
        }
        // 数据实体
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            sb.appendIn(" and d.fentnum ", entityNumSet.toArray());
        }
        // 维度类型
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            sb.appendIn(" and a.fdimtype ", dimTypeSet.toArray());
        }
        // 维度ID
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and a.forgid ", dimIdSet.toArray());
        }

        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResultWithFieldType("PermRoleHelper.userComRoleFieldTypeFps", req, sb, entItemClassFieldMap);

        long usedTime = System.currentTimeMillis() - start;
        if (usedTime > 100L) {
            logger.info("\n{}_timeused，{}ms", "PermRoleHelper_userComRoleFieldTypeFps", usedTime);
        }

        return resp;
    }

    /**
     * 通过授权用户&业务角色按字段类型查询字段权限数据（用户-维度-数据字段）
     */
    private static GetUserDimFieldPermResp userBizComRoleFieldTypeFps(GetUserDimFieldPermReq req, Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
        long start = System.currentTimeMillis();
        // 取出所有的组装查询sql
        SqlBuilder sb = new SqlBuilder();
        // Direct user and business role path. The dimension comes from the business role org (b),
        // and the field scheme is reached through the linked ordinary role (c).
        sb.append("select a.fuserid, d.fappid, d.fentnum, b.fdimtype, b.forgid fdimid, "
            + " b.fisincludesuborg fincludesub, e.fcontrolfieldtype, e.fcontrolmode", new Object[0]);
        sb.append(" from t_perm_userbizrole a", new Object[0]);
        // 业务角色组织范围
        sb.append(" inner join t_perm_bizroleorg b on a.fbizroleid = b.fid", new Object[0]);
        // 业务角色关联的普通角色
        sb.append(" inner join t_perm_bizrolecomrole c on c.fid = a.fbizroleid", new Object[0]);
        // 角色字段权限方案分配
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = c.froleid", new Object[0]);
        // 字段权限方案
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid", new Object[0]);
        sb.append(" inner join t_perm_role kk on kk.fid = c.froleid and kk.fenable='1' ", new Object[0]);

        // 字段来源为'1'，并且权限方案启用
        sb.append(" where e.ffieldfrom = '1' and e.fenable = '1' ", new Object[0]);

        // 查询条件
        // 业务角色
        Long singleBizRoleId = req.getSingleBizRoleId();
        // The same positive-only rule for singleBizRoleId applies here as in the user group
        // variant.
        if (null != singleBizRoleId && singleBizRoleId > 0) {
            sb.append(" and a.fbizroleid = ? ", new Object[]{singleBizRoleId});
        }
        // 授权用户
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and a.fuserid ", userIdSet.toArray());
        }
        // 应用标识
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            sb.appendIn(" and d.fappid ", appIdSet.toArray());
        }
        // 数据实体
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            sb.appendIn(" and d.fentnum ", entityNumSet.toArray());
        }
        // 维度类型
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            sb.appendIn(" and b.fdimtype ", dimTypeSet.toArray());
        }
        // 维度ID
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and b.forgid ", dimIdSet.toArray());
        }

        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResultWithFieldType("PermRoleHelper.userBizComRoleFieldTypeFps", req, sb, entItemClassFieldMap);

        long usedTime = System.currentTimeMillis() - start;
        if (usedTime > 100L) {
            logger.info("\n{}_timeused，{}ms", "PermRoleHelper_userBizComRoleFieldTypeFps", usedTime);
        }

        return resp;
    }

    /**
     * 按照字段类型返回字段数据权限
     */
    private static GetUserDimFieldPermResp wrapUserDimFieldPermResultWithFieldType(String algoKey, GetUserDimFieldPermReq req,
        SqlBuilder sb, Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
        // The response is built first, as in wrapUserDimFieldPermResult; a failure is rethrown
        // instead of returning it.
        GetUserDimFieldPermResp response = new GetUserDimFieldPermResp();
        try {
            // 用户维度字段权限集合
            Set<UserDimFieldPerm> udfpSet = null;
            UserDimFieldPerm one = null;
            // 完整取值
            Integer returnType = req.getReturnType();
            // Only a return type of 1 builds the set. Other values still run the query and resolve
            // field names, but nothing is collected.
            if (Objects.equals(1, returnType)) {
                udfpSet = new HashSet<>(8);
            }

            Set<String> entityNumSet = req.getEntityNumSet();
            // 数据实体
            String fentnum = null;
            // 字段名
            Set<String> fieldNameSet = null;

            // The query result is read twice. A copy is scanned first, only to decide whether the
            // entity field map must be loaded. The original ds is then read from its first row to
            // build the results.
            try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.permission, sb).distinct();) {

                try (DataSet copy = ds.copy()) {
                    // 遇到首条有效记录时，按需加载实体字段分类映射
                    while (copy.hasNext()) {
                        Row row = copy.next();
                        String fappid = row.getString("fappid");
                        fentnum = row.getString("fentnum");

                        String fcontrolfieldtype = row.getString("fcontrolfieldtype");
                        // Rows missing the control field type, entity number or app id are skipped
                        // in both passes, because no field names can be resolved for them.
                        if (StringUtils.isEmpty(fcontrolfieldtype) || StringUtils.isEmpty(fentnum) || StringUtils.isEmpty(fappid)) {
                            continue;
                        }
                        // The map is loaded at most once per call, and only if at least one usable
                        // row exists. It is loaded only when the caller's map is empty and the
                        // request names entities. putAll writes into the caller's map, so that map
                        // must be mutable, and a map filled on one call is reused by later calls.
                        // Loading uses the request's whole entity set, not just this row's entity.
                        if (CollectionUtils.isEmpty(entItemClassFieldMap) && !CollectionUtils.isEmpty(entityNumSet)) {
                            entItemClassFieldMap.putAll(FormHelper.getEntityItemClassFieldMap(entityNumSet));
                        }
                        // The break ends the first pass at the first usable row. Its only job is
                        // to trigger the map load.
                        break;
                    }

                    while (ds.hasNext()) {
                        Row row = ds.next();

                        String fappid = row.getString("fappid");
                        fentnum = row.getString("fentnum");
                        String fcontrolfieldtype = row.getString("fcontrolfieldtype");
                        if (StringUtils.isEmpty(fcontrolfieldtype) || StringUtils.isEmpty(fentnum) || StringUtils.isEmpty(fappid)) {
                            continue;
                        }
                        // 根据字段类型和实体编码获取具体字段
                        fieldNameSet = FormHelper.getFieldNameSetByType(fentnum, fcontrolfieldtype, entItemClassFieldMap);

                        // A type that resolves to no fields for this entity yields no permission
                        // objects for the row.
                        if (CollectionUtils.isEmpty(fieldNameSet)) {
                            continue;
                        }
                        // 按行组装
                        Long fuserid = row.getLong("fuserid");
                        String fdimtype = row.getString("fdimtype");
                        Long fdimid = row.getLong("fdimid");
                        String fincludesub = row.getString("fincludesub");
                        // As in the other wrapper, the flag is TRUE only for exactly "1".
                        Boolean includeSub = StringUtils.isNotEmpty(fincludesub) && Objects.equals("1", fincludesub) ? Boolean.TRUE : Boolean.FALSE;
                        String fcontrolmode = row.getString("fcontrolmode");

                        // One row fans out into one object per resolved field. For example, a row
                        // whose type resolves to {name, amount} yields two UserDimFieldPerm
                        // objects that differ only in fieldName.
                        for (String fieldName : fieldNameSet) {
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
                                udfpSet.add(one);
                            }
                        }

                    }
                    // The set is attached only after both passes complete without an exception.
                    if (Objects.equals(1, returnType)) {
                        response.setUdfpSet(udfpSet);
                    }
                }
            }
        } catch (Exception e) {
            // Failures, including those from FormHelper, are logged and rethrown rather than
            // answered with a response that has no set.
            logger.warn("PermRoleHelper.wrapUserDimFieldPermResultWithFieldType error", e);
            throw new RuntimeException(e);
        }
        return response;
    }

    /**
     * 查询角色id对应的角色功能权限id(roleid:rolepermid)
     */
    public static Map<String, String> getRoleIdRolePermIdMap(Set<String> roleIdSet) {
        // A null or empty input returns an empty, mutable map without running a query.
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return new HashMap<>(1);
        }
        List<QFilter> qFilterList = new ArrayList<>(10);

        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            qFilterList.add(new QFilter("roleid", "in", roleIdSet));
        }
        // Fetches the id and roleid of every perm_roleperm record whose roleid is in the given
        // set.
        DynamicObjectCollection doc = QueryServiceHelper.query("perm_roleperm", "id, roleid", qFilterList.toArray(new QFilter[qFilterList.size()]));
        if (CollectionUtils.isEmpty(doc)) {
            return new HashMap<>(1);
        }
        // The map is sized to the row count, because each role may contribute only one entry.
        Map<String, String> map = new HashMap<>(doc.size());
        for (DynamicObject dyn : doc) {
            String rolepermId = dyn.getString("id");
            String roleid = dyn.getString("roleid");
            String exist = map.get(roleid);
            // Each role may have at most one role permission record. For rows (r1,p1), (r2,p2),
            // (r1,p3), the third row finds p1 already stored and throws, so the whole call fails
            // and no map is returned. The check tests the stored value, so a duplicate whose first
            // id was empty is not detected.
            if (StringUtils.isNotEmpty(exist)) {
                throw new KDBizException("rolepermId is more than one.");
            }
            map.put(roleid, rolepermId);
        }

        // Keys are role ids and values are role permission ids, both as strings. Roles with no
        // record are absent from the map.
        return map;
    }

    // ---- piece 13 ----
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
/*
 * 角色相关查询
 */

    /*
     * Used only by the two exclusion lookups, to log a failed custom service call as a warning
     * instead of throwing it to the caller.
     */

    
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

            if(StringUtils.isNotEmpty(dimType))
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

            if(StringUtils.isNotEmpty(dimType))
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
