/*
 * Builds a user's function-permission map (app id → entity number → permission item ids) from the
 * user's selected business role, and answers smaller permission questions about entities, forms
 * and apps. The single-business-role path runs in a fixed order, and every step writes into one
 * shared map. First the role's own grants are added, then grants from the enabled common roles
 * linked to it, and last the role's disabled permissions are removed. When an app id is given,
 * each query is left-joined to that app's entity list, and copies of that list are passed between
 * the steps through a small map. Other methods read dimension and control settings from form
 * metadata, test app membership in clouds or admin domain ranges, and resolve the app id used for
 * permission checks, caching some results per thread or in the field-permission cache.
 */
package kd.bos.permission.cache.util;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

public class PermCommonUtil {
	private static final Log logger = LogFactory.getLog(PermCommonUtil.class);

    /**
     * Adds the business role's own grants to appEntityPermMap. Returns a map whose keys
     * "appEntRelDS2" and "appEntRelDS3" hold copies of the app's entity list, or null when pAppId
     * is empty. Both keys are put as null first, so callers can always read them. The caller owns
     * the copies and must close them.
     */
    @SdkInternal
    private static Map<String, Object> getAppEntRelDS2_3MapSingleBizRole(String pAppId, String bizRoleId, String sqlIn_EntNum, Map<String, Map<String, Set<String>>> appEntityPermMap) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("appEntRelDS2", null);
        map.put("appEntRelDS3", null);
        //按业务角色设置主业务环境实体的功能权限
        DataSet bizRolePermDS = getBizRolePermDS(pAppId, bizRoleId, sqlIn_EntNum, map);
        Throwable primaryError = null;

        try {
            while(bizRolePermDS.hasNext()) {
                Row row = bizRolePermDS.next();
                String appId = row.getString("brp_appid");
                String entNum = row.getString("brp_entnum");
                String permItemId = row.getString("brp_permitemid");
                // The nested levels are created lazily, and the leaf is a set, so duplicate rows
                // collapse; rows (app1, ent1, p1) and (app1, ent1, p2) give {app1:{ent1:[p1,p2]}}.
                appEntityPermMap.computeIfAbsent(appId, (k)->{
                    return new HashMap<>(16);
                }).computeIfAbsent(entNum, (k)->{
                    return new HashSet<>();
                }).add(permItemId);
            }
        } catch (Throwable ex) {
            primaryError = ex;
            throw ex;
        } finally {
            // This works like try-with-resources: if the loop threw, a failure on close is
            // attached as a suppressed exception to that error; otherwise a close failure
            // propagates on its own.
            if (bizRolePermDS != null) {
                if (primaryError != null) {
                    try {
                        bizRolePermDS.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    bizRolePermDS.close();
                }
            }

        }

        return map;
    }

    /**
     * Queries the role's grants on the permission route; bizRoleId must parse as a long.
     * sqlIn_EntNum is appended verbatim after "in", so it must be a complete parenthesised list;
     * an empty value means no entity filter. When pAppId is set, this also puts the two
     * entity-list copies into map.
     */
    @SdkInternal
    private static DataSet getBizRolePermDS(String pAppId, String bizRoleId, String sqlIn_EntNum, Map<String, Object> map) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT a.fbizappid brp_appid, a.fentitytypeid brp_entnum, a.fpermitemid brp_permitemid FROM t_perm_bizroleperm a ").append(" WHERE a.fid = ? ");
        if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
            sql.append(" AND a.fentitytypeid in ").append(sqlIn_EntNum);
        }

        DataSet bizRolePermDS = DB.queryDataSet("PermCommonUtil.getAppEntRelDS2_3MapSingleBizRole", DBRoute.permission, sql.toString(), new Object[]{Long.valueOf(bizRoleId)});
        Throwable primaryError = null;

        DataSet result;
        try {
            if (StringUtils.isNotEmpty(pAppId)) {
                DataSet appEntRelDS1 = queryAppEntNums(pAppId);
                Throwable innerError = null;

                try {
                    // Each later step gets its own copy to join against, because appEntRelDS1
                    // itself is closed in the finally block below.
                    map.put("appEntRelDS2", appEntRelDS1.copy());
                    map.put("appEntRelDS3", appEntRelDS1.copy());
                    // A LEFT join keeps every grant row, including entities outside the app; the
                    // result carries the three brp_ columns plus ent_id and ent_num, and the
                    // reader uses only the brp_ columns.
                    DataSet bizRolePermDS2 = bizRolePermDS.join(appEntRelDS1, JoinType.LEFT).on("brp_entnum", "ent_num").select(new String[]{"brp_appid", "brp_entnum", "brp_permitemid"}, new String[]{"ent_id", "ent_num"}).finish();
                    result = bizRolePermDS2;
                } catch (Throwable ex) {
                    innerError = ex;
                    throw ex;
                } finally {
                    if (appEntRelDS1 != null) {
                        if (innerError != null) {
                            try {
                                appEntRelDS1.close();
                            } catch (Throwable closeError) {
                                innerError.addSuppressed(closeError);
                            }
                        } else {
                            appEntRelDS1.close();
                        }
                    }

                }

                return result;
            }

            result = bizRolePermDS;
        } catch (Throwable ex) {
            primaryError = ex;
            throw ex;
        } finally {
            if (bizRolePermDS != null) {
                if (primaryError != null) {
                    try {
                        bizRolePermDS.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    bizRolePermDS.close();
                }
            }

        }

        return result;
    }

    /**
     * Returns the user's function permissions from the single business role selected in
     * UserBizRoleCache, without any organisation dimension, and an empty map when no role is
     * selected. Additions run before removals, so a disabled item wins over a grant from either
     * source.
     */
    @SdkInternal
    public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrgBySingleBizRole(Long userId, String pAppId, String sqlIn_EntNum) {
        Map<String, Map<String, Set<String>>> appEntityPermMap = new HashMap<>(16);
        String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
        if (StringUtils.isEmpty(bizRoleId)) {
            return appEntityPermMap;
        }
        //按业务角色设置主业务环境实体的功能权限
        Map<String, Object> appEntRelDS2_3Map = getAppEntRelDS2_3MapSingleBizRole(pAppId, bizRoleId, sqlIn_EntNum, appEntityPermMap);
        // These values are null only when pAppId was empty. The nested finally blocks close the
        // third copy before the second.
        DataSet appEntRelDS2 = null == appEntRelDS2_3Map.get("appEntRelDS2") ? null : (DataSet)appEntRelDS2_3Map.get("appEntRelDS2");
        Throwable outerError = null;

        try {
            DataSet appEntRelDS3 = null == appEntRelDS2_3Map.get("appEntRelDS3") ? null : (DataSet)appEntRelDS2_3Map.get("appEntRelDS3");
            Throwable innerError = null;

            try {
                fullAppEntityPermMapByRoleInSingleBizRole(pAppId, sqlIn_EntNum, appEntityPermMap, bizRoleId, appEntRelDS2);
                // This must run after the grants above because it deletes entries: granted
                // {app1:{ent1:[p1]}} plus disabled (app1, ent1, p1) removes ent1, then app1,
                // leaving {}.
                fullAppEntityPermMapByDisFuncPermInSingleBizRole(pAppId, sqlIn_EntNum, appEntityPermMap, bizRoleId, appEntRelDS3);
            } catch (Throwable ex) {
                innerError = ex;
                throw ex;
            } finally {
                if (appEntRelDS3 != null) {
                    if (innerError != null) {
                        try {
                            appEntRelDS3.close();
                        } catch (Throwable closeError) {
                            innerError.addSuppressed(closeError);
                        }
                    } else {
                        appEntRelDS3.close();
                    }
                }

            }
        } catch (Throwable ex) {
            outerError = ex;
            throw ex;
        } finally {
            if (appEntRelDS2 != null) {
                if (outerError != null) {
                    try {
                        appEntRelDS2.close();
                    } catch (Throwable closeError) {
                        outerError.addSuppressed(closeError);
                    }
                } else {
                    appEntRelDS2.close();
                }
            }

        }

        return appEntityPermMap;
    }

    /**
     * Removes the business role's disabled permission items from appEntityPermMap. The same
     * verbatim entity filter as the grant query applies.
     */
    private static void fullAppEntityPermMapByDisFuncPermInSingleBizRole(String pAppId, String sqlIn_EntNum, Map<String, Map<String, Set<String>>> appEntityPermMap, String bizRoleId, DataSet appEntRelDS3) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT a.fbizappid dfp_appid, a.fentitytypeid dfp_entnum, a.fpermitemid dfp_permitemid ").append(" FROM t_perm_bizroledisperm a ").append(" WHERE a.fid = ? ");
        if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
            sql.append(" AND a.fentitytypeid in ").append(sqlIn_EntNum);
        }

        DataSet disfuncPermDS = getDisfuncPermDSInSingleBizRole(pAppId, bizRoleId, appEntRelDS3, sql);
        Throwable primaryError = null;

        try {
            while(disfuncPermDS.hasNext()) {
                Row row = disfuncPermDS.next();
                String appId = row.getString("dfp_appid");
                String entNum = row.getString("dfp_entnum");
                String permItemId = row.getString("dfp_permitemid");
                // Rows for apps or entities not yet in the map are ignored. An entity set that
                // becomes empty is removed, then an app map that becomes empty is removed, so
                // callers never see empty levels.
                Map<String, Set<String>> formPermMap = appEntityPermMap.get(appId);
                if (formPermMap != null) {
                    Set<String> valueSet = formPermMap.get(entNum);
                    if (valueSet != null) {
                        valueSet.remove(permItemId);
                        if (valueSet.size() == 0) {
                            formPermMap.remove(entNum);
                        }
                    }

                    if (formPermMap.size() == 0) {
                        appEntityPermMap.remove(appId);
                    }
                }
            }
        } catch (Throwable ex) {
            primaryError = ex;
            throw ex;
        } finally {
            if (disfuncPermDS != null) {
                if (primaryError != null) {
                    try {
                        disfuncPermDS.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    disfuncPermDS.close();
                }
            }

        }

    }

    /**
     * Runs the built SQL with the role id as a long. When pAppId is non-empty it left-joins with
     * appEntRelDS3, which the caller supplies as non-null in exactly that case.
     */
    private static DataSet getDisfuncPermDSInSingleBizRole(String pAppId, String bizRoleId, DataSet appEntRelDS3, StringBuilder sql) {
        DataSet disfuncPermDS = DB.queryDataSet("PermCommonUtil.fullAppEntityPermMapByDisFuncPermInSingleBizRole", DBRoute.permission, sql.toString(), new Object[]{Long.valueOf(bizRoleId)});
        if (StringUtils.isNotEmpty(pAppId)) {
            disfuncPermDS = disfuncPermDS.join(appEntRelDS3, JoinType.LEFT).on("dfp_entnum", "ent_num").select(new String[]{"dfp_appid", "dfp_entnum", "dfp_permitemid"}, new String[]{"ent_id", "ent_num"}).finish();
        }

        return disfuncPermDS;
    }

    /**
     * Adds permissions from the common roles linked to the business role: bizrolecomrole → role
     * (only fenable = '1') → rolepermdetial. DISTINCT drops triples that several roles share; the
     * set would also absorb them.
     */
    private static void fullAppEntityPermMapByRoleInSingleBizRole(String pAppId, String sqlIn_EntNum, Map<String, Map<String, Set<String>>> appEntityPermMap, String bizRoleId, DataSet appEntRelDS2) {
        StringBuilder sql = new StringBuilder();
        sql.append("select distinct d.fbizappid brcr_appid, d.fentitytypeid brcr_entnum, d.fpermitemid brcr_permitemid ").append("from t_perm_bizrolecomrole a ").append("join t_perm_role b on a.froleid=b.fid ").append("join t_perm_rolepermdetial d on b.fid=d.froleid ").append("where a.fid = ? ").append("and b.fenable = '1' ");
        if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
            sql.append(" AND d.fentitytypeid in ").append(sqlIn_EntNum);
        }

        DataSet bizRoleComRolePermDS = getBizRoleComRolePermDSInSingleBizRole(pAppId, bizRoleId, appEntRelDS2, sql);
        Throwable primaryError = null;

        try {
            while(bizRoleComRolePermDS.hasNext()) {
                Row row = bizRoleComRolePermDS.next();
                String appId = row.getString("brcr_appid");
                String entNum = row.getString("brcr_entnum");
                String permItemId = row.getString("brcr_permitemid");
                appEntityPermMap.computeIfAbsent(appId, (k)-> {
                    return new HashMap<>(16);
                }).computeIfAbsent(entNum, (k)-> {
                    return new HashSet<>();
                }).add(permItemId);
            }
        } catch (Throwable ex) {
            primaryError = ex;
            throw ex;
        } finally {
            if (bizRoleComRolePermDS != null) {
                if (primaryError != null) {
                    try {
                        bizRoleComRolePermDS.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    bizRoleComRolePermDS.close();
                }
            }

        }

    }

    /**
     * This mirrors getDisfuncPermDSInSingleBizRole and joins with the second entity-list copy when
     * pAppId is non-empty.
     */
    private static DataSet getBizRoleComRolePermDSInSingleBizRole(String pAppId, String bizRoleId, DataSet appEntRelDS2, StringBuilder sql) {
        DataSet bizRoleComRolePermDS = DB.queryDataSet("PermCommonUtil.getBizRoleComRolePermDSInSingleBizRole", DBRoute.permission, sql.toString(), new Object[]{Long.valueOf(bizRoleId)});
        if (StringUtils.isNotEmpty(pAppId)) {
            bizRoleComRolePermDS = bizRoleComRolePermDS.join(appEntRelDS2, JoinType.LEFT).on("brcr_entnum", "ent_num").select(new String[]{"brcr_appid", "brcr_entnum", "brcr_permitemid"}, new String[]{"ent_id", "ent_num"}).finish();
        }

        return bizRoleComRolePermDS;
    }
	/**
	 * 查询应用业务单元下关联的实体
	 *
	 * @param pAppId
	 *            当前应用
	 * @return DataSet(ent_id string, ent_num String)
	 */
	private static DataSet queryAppEntNums(String pAppId) {
		// Selects entities bound to the app's business units on the meta route. pAppId is bound as
		// a string, whereas role ids are parsed to long. The caller must close the returned set.
		StringBuilder sbAppEntRelSql = new StringBuilder();
		// 应用下所有的实体(不包含引出元数据情况)
		sbAppEntRelSql.append("SELECT ent.fid ent_id, ent.fnumber ent_num from t_meta_entitydesign ent ")
				.append(" INNER JOIN t_meta_bizunitrelform burf ON burf.fformid = ent.fid ")
				.append(" WHERE burf.fbizappid = ? ");

		return DB.queryDataSet(PermCommonUtil.class.getName() + ".queryAppEntNums", DBRoute.meta,
				sbAppEntRelSql.toString(), new Object[] { pAppId });
	}

	/**
	 * 根据实体标识获取对应控制方式的维度标识
	 *
	 * @param entityNum
	 *            实体标识
	 * @return 实体控制方式的维度标识
	 */
    @SdkInternal
	public static String getDimTypeByEntityNum(String entityNum) {
		// Passes multiDim as false, so an empty dimension falls back to "bos_org".
		return getDimTypeByEntityNum(entityNum, false);
	}

	/**
	 * 根据实体标识获取对应控制方式的维度标识
	 *
	 * @param entityNum
	 *            实体标识
	 * @param multiDim
	 *            获取维度是允许维度为空吗
	 * @return 实体控制方式的维度标识
	 */
    @SdkInternal
	public static String getDimTypeByEntityNum(String entityNum, boolean multiDim) {

		// The result is the second element of what getSuitableDimType returns for the entity's
		// control dimension. When multiDim is false, an empty dimension becomes "bos_org" first;
		// when it is true, the empty value is passed through.
		PermissionControlType permControl = FormHelper.getPermissionControlType(entityNum);
		String dimType = permControl.getDimension();
		if (!multiDim && StringUtils.isEmpty(dimType)) {
			dimType = "bos_org";
		}
		return PermCommonUtil.getSuitableDimType(dimType, multiDim)[1];
	}

	/**
	 * 获取实体关联维度 的维度标识
	 *
	 * @param entityNum
	 *            实体标识
	 * @return 实体控制方式的维度标识
	 */
    @SdkInternal
	public static String getDimTypeNumByEntityNum(String entityNum){
		// Unlike getDimTypeByEntityNum, this falls back to "DIM_ORG" and returns the raw dimension
		// without getSuitableDimType.
		PermissionControlType permControl = FormHelper.getPermissionControlType(entityNum);
		String dimType = permControl.getDimension();
		if (StringUtils.isEmpty(dimType)) {
			dimType = "DIM_ORG";
		}
		return dimType;
	}


	/**
	 * 根据单据标识判断单据是否按(功能点/权限项)进行控制的
	 */
    @SdkInternal
	public static boolean hasBindingFunctionPerm(String formNum){

		// Returns true only when formNum is non-empty, the form's entity controls function
		// permission, and that entity has at least one permission item. The entity id comes from
		// the form config.
		if(StringUtils.isEmpty(formNum)){
			return false;
		}
		String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
		PermissionControlType permControl = FormHelper.getPermissionControlType(entityNum);

		if(!permControl.isControlFunction()){
			return false;
		}
		//实体权限项
		Set<String> permItemIDs = EntityMetadataCache.getPermissionItems(entityNum);
		if(CollectionUtils.isEmpty(permItemIDs)){
			return false;
		}
		return true;
	}

	/**
	 * 根据单据标识判断单据是否按(功能点/权限项)进行控制的
	 */
    @SdkInternal
	public static boolean hasBindingFunctionPerm(String formNum,String permItemID){

		// Applies the same checks as the one-argument overload, then requires permItemID to be one
		// of the entity's permission items.
		if(StringUtils.isEmpty(formNum)|| StringUtils.isEmpty(permItemID)){
			return false;
		}
		String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
		PermissionControlType permControl = FormHelper.getPermissionControlType(entityNum);

		if(!permControl.isControlFunction()){
			return false;
		}
		//实体权限项
		Set<String> permItemIDs = EntityMetadataCache.getPermissionItems(entityNum);
		if(CollectionUtils.isEmpty(permItemIDs)){
			return false;
		}
		return permItemIDs.contains(permItemID);
	}

	/**
	 * 当前APP是否属于系统云
	 */
    @SdkInternal
	public static boolean isInSysCloud(String appId) {
		// Any failure while loading app info is logged at warn level and treated as not in the
		// cloud. The result is true only when the app's cloud id equals one of the two literal
		// ids.
		if(StringUtils.isEmpty(appId)){
			return false;
		}
		AppInfo appInfo = null;
		try {
			appInfo = AppHelper.getMetaAppInfo(appId);
		} catch (Exception e) {
			logger.warn(e);
			return false;
		}
		if (appInfo == null) {
			return false;
		}
		String cloudId = appInfo.getCloudId();
		if (!"83bfebc800000bac".equals(cloudId)
				&& !"0QLCSO6KKZC9".equals(cloudId)) {
			return false;
		}
        return true;
    }
	/**
	 * 判断应用是否在管理员权限范围内
	 */
    @SdkInternal
	public static boolean isAdminDomainApp(String appId){
		return isAdminDomainApp(appId,null);
	}
    @SdkInternal
	public static boolean isAdminDomainApp(String appId,Set<String> adminDomainAppIdSet) {
		if (StringUtils.isEmpty(appId)) {
			return false;
		}
        // 管理员权限范围内的所有应用
        Set<String> adminDomainAppIds = null == adminDomainAppIdSet ? getAdminDomainAppIds(appId): adminDomainAppIdSet;
		if (null != adminDomainAppIds && adminDomainAppIds.contains(appId)) {
			return true;
        }
        return false;
	}
	@Deprecated
    @SdkInternal
    public static Set<String> getAdminDomainAppIds() {
        // Passes null as the app id, so the thread-cache key ends with "null".
        return getAdminDomainAppIds(null);
    }
    @SdkInternal
	public static Set<String> getAdminDomainAppIds(String appId){
		// The key joins a prefix, the account id and appId, so results are cached per thread,
		// account and app; account "100" and app "a1" give "getAdminDomainAppIds_100a1". The inner
		// map stores the set under a fixed key, which the return line reads back.
		String key = String.format("%s%s%s", "getAdminDomainAppIds_",RequestContext.get().getAccountId(),appId);
		Map<String, Set<String>> threadCacheMap = (Map<String, Set<String>>) ThreadCache.get(key, ()->{
			Map<String, Set<String>> map = new HashMap<>(8);
			Set<String> result = PermCommonUtil.getAdminDomainAppIdNoCache(ListUtil.newHashSet(appId));
			if(null == result){
				return map;
			}
			map.put("getAdminDomainAppIds_", result);
			return map;
		});
		return threadCacheMap.get("getAdminDomainAppIds_");
	}
	/**
	 * Returns the distinct app ids present in the admin domain range. When appIdSet is null or
	 * empty, no filter is added and all such apps are returned. "1=1" lets the optional and-clause
	 * be appended.
	 */
	public static Set<String> getAdminDomainAppIdNoCache(Set<String> appIdSet) {
		Set<String> result = new HashSet<>(8);
        SqlBuilder sb = new SqlBuilder();
		sb.append("select distinct fappid from t_perm_admindomainrange where 1=1 ");
        if(null != appIdSet && !appIdSet.isEmpty()){
            sb.appendIn(" and fappid ", appIdSet.toArray());
        }
        DB.query(DBRoute.permission, sb, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while(rs.next()) {
                    result.add(rs.getString("fappid"));
                }
                return null;
            }
        });
        return result;
	}

	/**
	 * 当前APP是否属于人力云
	 */
    @SdkInternal
	public static boolean inHrCloud(String appId) {
		// Failure handling matches isInSysCloud; the result is true only when the cloud id equals
		// the single listed id.
		if(StringUtils.isEmpty(appId)){
			return false;
		}
		AppInfo appInfo = null;
		try {
			appInfo = AppHelper.getMetaAppInfo(appId);
		} catch (Exception e) {
			logger.warn(e);
			return false;
		}
		if (appInfo == null) {
			return false;
		}
		String cloudId = appInfo.getCloudId();
		List<String> cloudIds = new ArrayList<>(10);
		cloudIds.add("0PEIU203SX4Y");
        return cloudIds.contains(cloudId);
    }


	@SdkInternal
	public static List<String> getAdminPermExcludedEntities() {
		List<String> excludedEntities = new ArrayList<>(10);
        return excludedEntities;
    }

	/**
	 * 获取校验字段权限的应用id
	 * @param curAppId 当前应用id
	 * @param entityNum 实体标识
	 * @return 校验字段权限的应用id
	 */
    @SdkInternal
	public static String getCheckPermAppId_old(String curAppId, String entityNum) {
		// Collects extension-app to original-app relations (called with an empty set) and the
		// entity's original app id. It passes them on under the keys "entOriAppIdMap" and
		// "extAppOrgnlAppMap".
		Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
		Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(Lists.newArrayList(entityNum));
		Map<String, Object> paramMap = new HashMap<>(8);
		paramMap.put("entOriAppIdMap", entOriAppIdMap);
		paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);

		return getCheckPermAppId_old(curAppId, entityNum, paramMap);
	}

	/**
	 * 获取权限校验的应用id
	 * @param curAppId 当前应用标识
	 * @param entityNum 实体标识
	 */
    @SdkInternal
	public static String getCheckPermAppId_old(String curAppId, String entityNum, Map<String, Object> paramMap){
		// Wraps the single entity in a list for the batch lookup getCheckPermEntityAppMapNew and
		// returns its entry, which is null if the batch result lacks it.
		List<String> entityNums = new ArrayList<>(10);
		entityNums.add(entityNum);
		Map<String, String> checkPermEntityAppMap = getCheckPermEntityAppMapNew(curAppId, entityNums, paramMap);
		String checkPermAppId = checkPermEntityAppMap.get(entityNum);
		return checkPermAppId;
	}

	@Deprecated
	@SdkInternal
	public static String getCheckPermAppId(String curAppId, String checkPermObjNum){
		// Only "entOriAppIdMap" is supplied, so paraMap is non-empty and the three-argument
		// overload computes directly without using the cache.
		Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(Lists.newArrayList(checkPermObjNum));
		Map<String, Object> paramMap = new HashMap<>(8);
		paramMap.put("entOriAppIdMap", entOriAppIdMap);

		return getCheckPermAppId(curAppId, checkPermObjNum, paramMap);
	}
	@SdkInternal
	public static String getCheckPermAppId(String curAppId, String checkPermObjNum, Map<String, Object> paraMap){
		// Only when no parameters are given is the result cached in the field-permission cache,
		// under "GetCheckPermAppId_"+curAppId+"_"+checkPermObjNum, for example
		// "GetCheckPermAppId_app1_ent1". An empty cached value counts as a miss, so an empty
		// result is recomputed and stored again on every call.
		if(null == paraMap || paraMap.isEmpty()){
			String cacheType = CacheMrg.getType4FieldPerm();
			String cacheKey = "GetCheckPermAppId_"+curAppId+"_"+checkPermObjNum;
			String cacheValue = CacheMrg.getCache(cacheType, cacheKey);
			logger.debug("PermCommonUtil.getCheckPermAppId, cacheKey:{}, cacheValue:{}", cacheKey, cacheValue);
			if(StringUtils.isEmpty(cacheValue)){
				String respPri = PermCommonUtil.getCheckPermAppIdPri(curAppId, checkPermObjNum,paraMap);
				CacheMrg.putCache(cacheType, cacheKey, respPri);
				return respPri;
			}
			return cacheValue;
		}

		return PermCommonUtil.getCheckPermAppIdPri(curAppId, checkPermObjNum,paraMap);
	}

	/**
	 * 获取校验权限的应用id
	 * @param curAppId 当前应用
	 * @param checkPermObjNum 校验权限的对象编码
	 */
	private static String getCheckPermAppIdPri(String curAppId, String checkPermObjNum, Map<String, Object> paraMap) {
		// Delegates to the batch lookup getCheckPermEntityAppMap3New with a one-element list and
		// picks that object's entry. When the result differs from curAppId, the pair is logged at
		// debug level.
		List<String> checkPermObjNums = new ArrayList<>(10);
		checkPermObjNums.add(checkPermObjNum);
		Map<String, String> checkPermEntityAppMap = getCheckPermEntityAppMap3New(curAppId, checkPermObjNums, paraMap);
		String checkPermAppId = checkPermEntityAppMap.get(checkPermObjNum);
		//校验应用与当前应用不同时打印日志
		if(!Objects.equals(curAppId, checkPermAppId)){
			logger.debug("PermCommonUtil.getCheckPermAppIdPri(): curAppId:" + curAppId + ", checkPermAppId:" + checkPermAppId );
		}
		return checkPermAppId;
	}
	/**
	 * 获取权限校验的应用id
	 * @param curAppId 当前应用标识
	 * @param entityNum 实体标识
	 */
    @SdkInternal
	public static String getCheckPermAppId2(String curAppId, String entityNum){
		// Prepares the same "entOriAppIdMap" parameter as getCheckPermAppId, then delegates to the
		// three-argument getCheckPermAppId2.
		Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(Lists.newArrayList(entityNum));
		Map<String, Object> paramMap = new HashMap<>(8);
		paramMap.put("entOriAppIdMap", entOriAppIdMap);

		return getCheckPermAppId2(curAppId, entityNum, paramMap);
	}
}
