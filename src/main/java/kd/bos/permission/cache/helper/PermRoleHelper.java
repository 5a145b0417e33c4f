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

}
