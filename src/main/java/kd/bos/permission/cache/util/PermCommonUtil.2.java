/*
 * Builds a user's functional permissions as a map of app ID to entity number to permission item
 * IDs, and resolves which app each entity is checked under. The main path in getUserPermWithNoOrg
 * runs in a fixed order. It parses the optional entity filter, loads the user's direct permission
 * details, adds permissions from enabled roles, and finally removes the user's disabled
 * permissions. When a parent app ID is given, one app-entity dataset is queried once and copied so
 * that the direct, role and disabled queries can each left-join it. getUserPermInfo wraps that map
 * and adds the time remaining until the user's nearest role start or end.
 */
package kd.bos.permission.cache.util;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.PermissionControlType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.model.UserPermResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Stateless static helpers; every public entry point reads the permission database afresh on each
 * call, and nothing is cached between calls.
 */
public class PermCommonUtil {
	/**
	 * An app ID equal to this value, or an empty one, makes entity-app resolution skip publish-app
	 * lookup.
	 */
	private static final String APPID_BOS = "bos";
	/**
	 * Validity window of each enabled common role assigned to the user; either column may be null.
	 */
	private static final String SQL_QUERY_COMMON_ROLE_CLOSEST_TIME = " select ur.fstarttime, ur.fendtime "
			+ " from t_perm_userrole ur "
			+ " inner join t_perm_role r on (ur.froleid = r.fid and r.fenable = '1') "
			+ " where ur.fuserid = ? ";

	/**
	 * Same validity query as the common-role one, but over the user's enabled business roles.
	 */
	private static final String SQL_QUERY_BIZ_ROLE_CLOSEST_TIME = " select ubr.fstarttime, ubr.fendtime "
			+ " from t_perm_userbizrole ubr "
			+ " inner join t_perm_bizrole br on (ubr.fbizroleid = br.fid and br.fenable = '1') "
			+ " where ubr.fuserid = ? ";

	/**
	 * 获取实体对应的应用：当前应用为发布应用时取当前应用，否则取实体原始应用
	 */
	@SdkInternal
	public static Map<String, String> getCheckPermEntityAppMap2New(String curAppId, List<String> entityNums,
			Map<String, Object> paramMap) {
		// Original app of every requested entity, used as the fallback in both branches.
		Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(entityNums);
		if (!StringUtils.isEmpty(curAppId) && !APPID_BOS.equals(curAppId)) {
			List<String> noPublishEntityNums = new ArrayList<>();
			// Only entities whose permission control type lists curAppId among its publish apps
			// appear here, each mapped to curAppId.
			Map<String, String> result = getMapInfoFromPublishApp(curAppId, entityNums);
			// Fallback to original apps happens only when curAppId resolves to app metadata;
			// otherwise the result holds just the published entities.
			AppInfo appInfo = AppHelper.getMetaAppInfo(curAppId);
			if (appInfo != null) {
				for (String tempEntityNum : entityNums) {
					if (!result.containsKey(tempEntityNum)) {
						noPublishEntityNums.add(tempEntityNum);
					}
				}
			}
			if (!noPublishEntityNums.isEmpty()) {
				for (String entityNum : noPublishEntityNums) {
					String appId = entOriAppIdMap.get(entityNum);
					result.put(entityNum, appId);
				}
			}
			return result;
		}
		// With no usable current app, each entity maps straight to its original app, which may be
		// null if FormHelper returned none for it.
		Map<String, String> result = new HashMap<>(entityNums.size());
		if (null != entityNums && !entityNums.isEmpty()) {
			for (String entityNum : entityNums) {
				String appId = entOriAppIdMap.get(entityNum);
				result.put(entityNum, appId);
			}
		}
		return result;
	}

	/**
	 * 获取appId的子或者父应用的appid
	 * @return
	 */
	@Deprecated
	@SdkInternal
	public static Map<String, String> getExtAppAndOrgnlAppRel() {
		// Passes an empty set, leaving AppHelper to decide the scope.
		return AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
	}


	/**
	 * 获取appId的子或者父应用的appid
	 */
	@Deprecated
	@SdkInternal
	public static Map<String, String> getExtAppAndOrgnlAppRel(String appId) {
		return AppHelper.getExtAppAndOrgnlAppRel(appId);
	}

	/**
	 * 查询应用及以其为主应用的扩展应用id，未传应用时查询全部
	 */
	@SdkInternal
	public static List<String> getExtAppByAppId(List<String> appIds) {
		// A null filter array queries every row of bos_devportal_bizapp, so a null or empty appIds
		// returns all app IDs.
		QFilter[] qFilters = null;
		if (!CollectionUtils.isEmpty(appIds)) {
			// Matches the apps themselves plus any app whose masterid points at one of them.
			qFilters = new QFilter[] { new QFilter("id", "in", appIds).or("masterid", "in", appIds) };
		}
		try (DataSet ds = QueryServiceHelper.queryDataSet("PermCommonUtil.getExtAppByAppId", "bos_devportal_bizapp",
				"id", qFilters, "")) {
			List<String> result = new ArrayList<>(10);
			for (; ds.hasNext();) {
				Row row = ds.next();
				result.add(row.getString("id"));
			}
			return result;
		}
	}

	/**
	 * 获取发布到指定应用的实体
	 */
	@SdkInternal
	public static Map<String, String> getMapInfoFromPublishApp(String appId, List<String> entityNums) {
		Map<String, String> result = new HashMap<>(16);
		for (String entityNum : entityNums) {
			// Entities with no permission control type are skipped and never appear in the result.
			PermissionControlType pct = FormHelper.getPermissionControlType(entityNum);
			if (pct == null)
				continue;
			List<String> publishApps = pct.getPublishApps();
			if (publishApps != null && publishApps.size() != 0 && publishApps.contains(appId)) {
				result.put(entityNum, appId);
			}
		}
		return result;
	}
	
	/**
	 * 各自找自己的应用下的权限，不含被授权业务单元
	 * 
	 * @param userId
	 * @return Map<appId,Map<entityId,Set<permId>>>
	 */
	@SdkInternal
	public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrg(Long userId) {
		return getUserPermWithNoOrg(userId, null);
	}

	
	/**
	 * 如果设置了pAppId参数，则直接获取该应用下的权限数据
	 * 
	 * @param userId
	 * @param pAppId
	 * @return Map<appId,Map<entityId,Set<permId>>>
	 */
	@SdkInternal
	public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrg(Long userId, String pAppId) {
		return getUserPermWithNoOrg(userId, pAppId, null);
	}

	
	@SdkInternal
	public static UserPermResult getUserPermInfo(Long userId){
		return getUserPermInfo(userId, null);
	}
	
	@SdkInternal
	public static UserPermResult getUserPermInfo(Long userId, String pAppId){
		return getUserPermInfo(userId, pAppId, null);
	}
	
	/**
	 * The pAppId and formNumEntityNumMap arguments only shape the permission map; the expiry time
	 * is computed over all of the user's enabled roles.
	 */
	@SdkInternal
	public static UserPermResult getUserPermInfo(Long userId, String pAppId, Map<String, String> formNumEntityNumMap){
		UserPermResult upr = new UserPermResult();
		
		Map<String, Map<String, Set<String>>> userPermInfoMap = getUserPermWithNoOrg(userId, pAppId, formNumEntityNumMap);
		upr.setUserPermInfoMap(userPermInfoMap);
		StringBuilder sbQueryCommonRoleClosestTimeSql = new StringBuilder();
		sbQueryCommonRoleClosestTimeSql
				.append(SQL_QUERY_COMMON_ROLE_CLOSEST_TIME);
		// closestTime starts at the default end time and can only move earlier. Any start or end
		// time that is still in the future and earlier than the current value replaces it. For
		// example, a role ending in ten days and a business role starting in three days leave
		// closestTime three days ahead.
		Date closestTime = getDefaultEndTime();
		Date now = new Date();
		try (DataSet queryComRoleClosestTimeDS = DB.queryDataSet("queryComRoleClosestTimeDS", DBRoute.permission, sbQueryCommonRoleClosestTimeSql.toString(), new Object[]{userId})) {
			for(;queryComRoleClosestTimeDS.hasNext();){
				Row row = queryComRoleClosestTimeDS.next();
				Date startTime = row.getDate("fstarttime");
				Date endTime = row.getDate("fendtime");
				if(null != endTime && endTime.before(closestTime) && endTime.after(now)){
					closestTime = endTime;
				}
				if(null != startTime && startTime.before(closestTime) && startTime.after(now)){
					closestTime = startTime;
				}
			}
		}
		
		StringBuilder sbQueryBizRoleClosestTimeSql = new StringBuilder();
		sbQueryBizRoleClosestTimeSql.append(SQL_QUERY_BIZ_ROLE_CLOSEST_TIME);
		// Business roles feed the same closestTime, so the result is the earliest upcoming change
		// across both role kinds.
		try (DataSet queryBizRoleClosestTimeDS = DB.queryDataSet("queryBizRoleClosestTimeDS",DBRoute.permission,sbQueryBizRoleClosestTimeSql.toString(),new Object[] {userId})) {
			for(;queryBizRoleClosestTimeDS.hasNext();){
				Row row = queryBizRoleClosestTimeDS.next();
				
				Date startTime = row.getDate("fstarttime");
				Date endTime = row.getDate("fendtime");
				
				if(null != endTime && endTime.before(closestTime) && endTime.after(now)){
					closestTime = endTime;
				}
				if(null != startTime && startTime.before(closestTime) && startTime.after(now)){
					closestTime = startTime;
				}
			}
		}
		// 年份为2999时认为不过期
		if(closestTime.getYear()!=1099){
			int remainExpireTime = PermCommonUtil.calcRemainExpireTime(new Date(), closestTime);
			upr.setRemainExpireTime(remainExpireTime);
		}
		return upr;
	}
	
	/**
	 * Returns the key "sqlIn_EntNum" holding an SQL IN list built from the map's values, and the
	 * key "entityNumDs" holding a one-column dataset of the same values. Both keys are null when
	 * the map is null or empty. For values a and b, the list is "( 'a', 'b')". The caller owns and
	 * must close the dataset.
	 */
	@SdkInternal
	private static Map<String,Object> getEntityNumDsAndSqlInEntNumMap(Map<String, String> formNumEntityNumMap){
		Map<String,Object> map = new HashMap<>(2);
		map.put("sqlIn_EntNum", null);
		map.put("entityNumDs",null);
		String sqlIn_EntNum = null;
		Algo algo = Algo.create(PermCommonUtil.class.getName() + ".getUserPermWithNoOrg_entityNumHs");  
    	
        RowMeta rowMeta = new RowMeta(
								new String[] { "ht_entNum"},
								new DataType[] { DataType.StringType});
        
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		if (formNumEntityNumMap != null && !formNumEntityNumMap.isEmpty()) {
			StringBuilder sb = new StringBuilder("(");
			
			// 同时拼接in条件和实体标识数据集
			for(String entityNum : formNumEntityNumMap.values()){
				// 转义单引号，防止SQL注入
				sb.append(" '").append(entityNum == null ? null : entityNum.replace("'", "''")).append("',");
				builder.append(new Object[] { entityNum});
			}
			// Turns the trailing comma after the last value into the closing parenthesis; this
			// step relies on the map having at least one value.
			sb.setCharAt(sb.lastIndexOf(","), ')');
			sqlIn_EntNum = sb.toString();
			map.put("sqlIn_EntNum", sb.toString());
		}
		// The dataset is built only when an IN list exists, so entityNumDs and sqlIn_EntNum are
		// either both set or both null.
		if(StringUtils.isNotEmpty(sqlIn_EntNum)) {
			map.put("entityNumDs", builder.build());
		}
		return map;
	}
	
	
	/**
	 * Adds each direct permission row whose app, entity and item are all non-empty into
	 * appEntityPermMap. It returns the app-entity datasets that getUserDirectPermDS stored, for
	 * later use in the role and disabled-permission steps.
	 */
	@SdkInternal
	private static Map<String,Object> getAppEntRelDS2_3Map(String sqlIn_EntNum, String pAppId, Map<String, Map<String, Set<String>>> appEntityPermMap, Long userId, DataSet entityNumDs){
		Map<String,Object> map = new HashMap<>(2);
		
		map.put("appEntRelDS2", null);
		map.put("appEntRelDS3", null);
		DataSet userPermDS = getUserDirectPermDS(sqlIn_EntNum, pAppId, userId, entityNumDs,map);
		try {	
			for (; userPermDS.hasNext();) {
				Row row = userPermDS.next();
				
				String appId = row.getString("upd_appid");
				String entityNum = row.getString("upd_entnum");
				String permItemId = row.getString("upd_permitemid");
				
				if (!StringUtils.isEmpty(appId) && !StringUtils.isEmpty(entityNum)
						&& !StringUtils.isEmpty(permItemId)) {
					appEntityPermMap.computeIfAbsent(appId, k -> new HashMap<>(16)).computeIfAbsent(entityNum, k -> new HashSet<>())
							.add(permItemId);
				}
			}
		}
		finally {
			// The permission dataset is always closed here, even if filling the map throws.
			if(null != userPermDS){
				userPermDS.close();
			}
		}
		
		return map;
	}


	/**
	 * Returns the user's direct permission rows. When pAppId is set, it also stores two copies of
	 * the app-entity dataset in map for the later role and disabled-permission joins.
	 */
	@SdkInternal
	private static DataSet getUserDirectPermDS(String sqlIn_EntNum, String pAppId, Long userId, DataSet entityNumDs,
			Map<String, Object> map) {
		// 1.查询用户目录实体权限
		DataSet userPermDS = getUserPermDS(sqlIn_EntNum,userId,entityNumDs);


		if(StringUtils.isNotEmpty(pAppId)) {// 如果有pappid，去查这个和其子应用的权限录入实体
			DataSet appEntRelDS1 = queryAppEntNums(pAppId);
			map.put("appEntRelDS2", appEntRelDS1.copy());
			map.put("appEntRelDS3", appEntRelDS1.copy());
			// The left join keeps every permission row and selects only the three permission
			// columns, so the row shape matches the non-pAppId path.
			return userPermDS.join(appEntRelDS1, JoinType.LEFT).on("upd_entnum", "ent_num")
					.select(new String[] { "upd_appid", "upd_entnum", "upd_permitemid" },
							new String[] { "ent_id", "ent_num" })
					.finish();
		}
		return userPermDS;
	}

	/**
	 * Reads the user's distinct permission details for the given user ID.
	 */
	@SdkInternal
	private static DataSet getUserPermDS(String sqlIn_EntNum, Long userId, DataSet entityNumDs) {
		// 1.查询用户目录实体权限
		StringBuilder sbUserPermSql = new StringBuilder();
		sbUserPermSql
				.append(" SELECT DISTINCT fbizappid upd_appid, fentitytypeid upd_entnum, fpermitemid upd_permitemid");
		// Comparing with ' ' excludes nulls and empty strings in the three ID columns; fdimid > 0
		// limits rows to positive dimension IDs.
		sbUserPermSql.append(
				" FROM t_perm_userpermdetail WHERE fuserid = ? and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' ' and fdimid > 0 ");
		DataSet userPermDS = DB.queryDataSet("PermCommonUtil.getAppEntRelDS2_3Map", DBRoute.permission,
				sbUserPermSql.toString(), new Object[] { userId });
		if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
			// Unlike the role and disabled queries, this filter is applied in memory by
			// hash-joining on the entity-number dataset rather than through the IN list. That is
			// why entityNumDs must still be open at this point.
			userPermDS = userPermDS.hashJoin(entityNumDs.toHashTable("ht_entNum"), "upd_entnum", new String[0]).selectLeftFields(new String[] { "upd_appid", "upd_entnum", "upd_permitemid" }).finish();
		}
		return userPermDS;
	}
	

	/**
	 * 如果设置了pAppId参数，则权限数据进行应用过滤
	 * 
	 * @param userId
	 * @param pAppId
	 * @return Map<appId,Map<entityId,Set<permId>>>
	 */
	@SdkInternal
	public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrg(Long userId, String pAppId,
			Map<String, String> formNumEntityNumMap) {
		// The returned map is filled step by step by the helpers below.
		Map<String, Map<String, Set<String>>> appEntityPermMap = new HashMap<>(16);
		Map<String,Object> entityNumDsAndSqlInEntNumMap = getEntityNumDsAndSqlInEntNumMap(formNumEntityNumMap);
		String sqlIn_EntNum = (String)entityNumDsAndSqlInEntNumMap.get("sqlIn_EntNum");
		
		// 启用单业务角色时按单业务角色获取权限
		if (isEnableSingleBizRole()) {
			// This branch returns before the entity-number dataset is read or closed, and it uses
			// only the IN list.
			return getUserPermWithNoOrgBySingleBizRole(userId, pAppId, sqlIn_EntNum);
		}
		
		// 2.查询用户角色应用——实体对应关系，如果有pappid，连接这个和其子应用的权限录入实体
		DataSet entityNumDs = (DataSet)entityNumDsAndSqlInEntNumMap.get("entityNumDs");
		Map<String,Object> appEntRelDS2_3Map;
		try {
			appEntRelDS2_3Map = getAppEntRelDS2_3Map(sqlIn_EntNum, pAppId, appEntityPermMap,userId,entityNumDs);
		}finally{
			// entityNumDs is needed only while direct permissions are read, so it is closed as
			// soon as that step ends.
			if(null!=entityNumDs){
				entityNumDs.close();
			}
		}
			
		DataSet appEntRelDS2 = null==appEntRelDS2_3Map.get("appEntRelDS2") ? null:(DataSet)appEntRelDS2_3Map.get("appEntRelDS2");
		try {
			DataSet appEntRelDS3 = null==appEntRelDS2_3Map.get("appEntRelDS3") ? null:(DataSet)appEntRelDS2_3Map.get("appEntRelDS3");
			// Role grants must be merged before disabled permissions are removed; in the reverse
			// order, a role could re-add an item the user is barred from.
			try {
				// 3.合并直接赋权实体和角色赋权实体
				fullAppEntityPermMapByRoleAuth(userId, pAppId, appEntityPermMap, sqlIn_EntNum, appEntRelDS2);

				// 4.去除禁止实体权限
				fullAppEntityPermMapByDisFuncPerm(userId, pAppId, appEntityPermMap, sqlIn_EntNum, appEntRelDS3);
			} finally {
				if (null != appEntRelDS3) {
					appEntRelDS3.close();
				}
			}	
		}finally {
			if (null != appEntRelDS2) {
				appEntRelDS2.close();
			}
		}
		
		return appEntityPermMap;
	}


	/**
	 * Removes each disabled permission item of the user from the map. It drops an entity once its
	 * set is empty and an app once it has no entities, so callers never see empty entries.
	 */
	@SdkInternal
	private static void fullAppEntityPermMapByDisFuncPerm(Long userId, String pAppId,
			Map<String, Map<String, Set<String>>> appEntityPermMap, String sqlIn_EntNum, DataSet appEntRelDS3) {
		StringBuilder sbDisfuncPermSql = new StringBuilder();
		sbDisfuncPermSql
				.append("SELECT distinct dfp.fbizappid dfp_appid, dfp.fentitytypeid dfp_entnum, dfp.fpermitemid dfp_permitemid")
				.append(" FROM t_perm_disfunperm dfp ").append(" WHERE dfp.fuserid = ? ");
		if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
			sbDisfuncPermSql.append(" and dfp.fentitytypeid in ").append(sqlIn_EntNum);
		}

		DataSet disfuncPermDS = getDisfuncPermDS(userId, pAppId, appEntRelDS3, sbDisfuncPermSql);
		try {
			for (; disfuncPermDS.hasNext();) {
				Row row = disfuncPermDS.next();
				String appId = row.getString("dfp_appid");
				String entityNum = row.getString("dfp_entnum");
				String permItemId = row.getString("dfp_permitemid");
				Map<String, Set<String>> formPermMap = appEntityPermMap.get(appId);
				if (formPermMap == null)
					continue;
				Set<String> valueSet = formPermMap.get(entityNum);
				if (valueSet != null) {
					valueSet.remove(permItemId);
					if (valueSet.size() == 0)
						formPermMap.remove(entityNum);
				}
				if (formPermMap.size() == 0)
					appEntityPermMap.remove(appId);
			}
		} finally {
			if (null != disfuncPermDS) {
				disfuncPermDS.close();
			}
		}
	}


	@SdkInternal
	private static DataSet getDisfuncPermDS(Long userId, String pAppId, DataSet appEntRelDS3,
			StringBuilder sbDisfuncPermSql) {
		DataSet disfuncPermDS = DB.queryDataSet("PermCommonUtil.fullAppEntityPermMapByDisFuncPerm_getDisfuncPermDS",
				DBRoute.permission, sbDisfuncPermSql.toString(), new Object[] { userId });
		
		// The left-join branch runs only when pAppId is set and the copied dataset exists;
		// otherwise the raw query result is used.
		if (StringUtils.isNotEmpty(pAppId)) {// 如果有pappid，排除和过滤这个和其子应用的权限录入实体
			if (null != appEntRelDS3) {
				disfuncPermDS = disfuncPermDS.join(appEntRelDS3, JoinType.LEFT).on("dfp_entnum", "ent_num")
						.select(new String[] { "dfp_appid", "dfp_entnum", "dfp_permitemid" },
								new String[] { "ent_id", "ent_num" })
						.finish();
			}
		}
		return disfuncPermDS;
	}


	/**
	 * Adds permission items granted through the user's enabled roles into the same map as the
	 * direct grants. With the IN list, it keeps only rows for the requested entities.
	 */
	@SdkInternal
	private static void fullAppEntityPermMapByRoleAuth(Long userId, String pAppId,
			Map<String, Map<String, Set<String>>> appEntityPermMap, String sqlIn_EntNum,
			DataSet appEntRelDS2) {
		String sqlPart = "";
		boolean enableValidateTime = isEnableValidateTime();
		// 开启了角色赋权时效性参数时按使用时间过滤
		if(enableValidateTime){
			sqlPart = " and (now() between ur.fstarttime and ur.fendtime or (ur.fstarttime is null and  ur.fendtime is null) or "
					+ " (now() >= ur.fstarttime and ur.fendtime is null) or (ur.fstarttime is null and now() <=  ur.fendtime ))";
		}
		StringBuilder sbUserRoleSql = new StringBuilder();
		sbUserRoleSql.append(
				"SELECT distinct rpd.fbizappid rpd_appid, rpd.fentitytypeid rpd_entnum, rpd.fpermitemid rpd_permitemid")
				.append(" FROM t_perm_rolepermdetial rpd ").append(" INNER JOIN (")
				.append("   SELECT DISTINCT ur.froleid FROM T_PERM_USERROLE ur ")
				.append("     INNER JOIN T_PERM_ROLE r ON r.fid = ur.FROLEID ")
				.append("   WHERE ur.fuserid = ? AND r.fenable = '1' ").append(sqlPart)
				.append(" ) urr on (urr.froleid = rpd.froleid) ")
				.append(" INNER JOIN t_perm_role r ON r.fid = urr.froleid ").append(" WHERE r.fenable = '1' ");

		if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
			sbUserRoleSql.append(" and rpd.fentitytypeid in ").append(sqlIn_EntNum);
		}
		DataSet userRolePermDS = getUserRolePermDS(userId, pAppId, appEntRelDS2, sbUserRoleSql);
		try {
			for (; userRolePermDS.hasNext();) {
				for (; userRolePermDS.hasNext();) {
					Row row = userRolePermDS.next();
					String appId = row.getString("rpd_appid");
					String entityNum = row.getString("rpd_entnum");
					String permItemId = row.getString("rpd_permitemid");
					if (!StringUtils.isEmpty(appId) && !StringUtils.isEmpty(entityNum)
							&& !StringUtils.isEmpty(permItemId)) {
						// Sets deduplicate permission items that are granted both directly and
						// through roles, or through several roles.
						appEntityPermMap.computeIfAbsent(appId, k -> new HashMap<>(16)).computeIfAbsent(entityNum, k -> new HashSet<>())
								.add(permItemId);
						
					}
				}
			}
		} finally {
			if (null != userRolePermDS) {
				userRolePermDS.close();
			}
		}
	}


	/**
	 * Runs the assembled role query with userId as its only bound parameter. When pAppId is set,
	 * it left-joins the result on entity number to the app-entity dataset, keeping only the three
	 * permission columns.
	 */
	@SdkInternal
	private static DataSet getUserRolePermDS(Long userId, String pAppId, DataSet appEntRelDS2,
			StringBuilder sbUserRoleSql) {
		DataSet userRolePermDS = DB.queryDataSet("PermCommonUtil.fullAppEntityPermMap", DBRoute.permission,
				sbUserRoleSql.toString(), new Object[] { userId });
		
		if (StringUtils.isNotEmpty(pAppId)) {// 如果有pappid，连接这个和其子应用的权限录入实体
			if (null != appEntRelDS2) {
				userRolePermDS = userRolePermDS.join(appEntRelDS2, JoinType.LEFT).on("rpd_entnum", "ent_num")
						.select(new String[] { "rpd_appid", "rpd_entnum", "rpd_permitemid" },
								new String[] { "ent_id", "ent_num" })
						.finish();
			}
		}
		return userRolePermDS;
	}

}
