/*
 * Reads operation rules from t_perm_operationrule for an optional app and entity, and deletes
 * disabled per-app rule object rows that belong to certain apps. Without an app id only public
 * rules are read by one SQL query; with an app id, public rules and the app's own rules for the
 * entity are left-joined in memory with that entity's rows in t_perm_operationruleobj, whose
 * enabled flag sets each rule's enable state and drives filtering. Operation names come from
 * OperationHelper maps: the bos_billtpl map for public rules, the entity's maps by type and by key
 * otherwise. clearExtAppDirtyData stands alone and logs rather than throws on failure.
 */
package kd.bos.permission.cache.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.OperationRule;
import kd.bos.permission.model.perm.req.OperationRuleReq;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 作用范围规则帮助类
 *
 *
 */
@SdkInternal
public class OperationRuleHelper {
	/**
	 * 日志
	 */
	private static final Log logger = LogFactory.getLog(OperationRuleHelper.class);
	
	/**
	 * 获取作用范围规则
	 * 
	 * @param req
	 * @return
	 */
	public static List<OperationRule> getOperationRule(OperationRuleReq req) {
		String appId = req.getAppId();
		String entityNum = req.getEntityNum();
		String opType = req.getOperationType();
		String opKey = req.getOperationKey();
		
		// When no entity number is given these stay empty, so every later lookup in them gives
		// null.
		Set<String> fieldKeys = new HashSet<>(16);
		// Public rules take their operation names from this bos_billtpl map.
		Map<String, String> templateOpInfoMap = OperationHelper.getOperationInfoMap("bos_billtpl");
		Map<String, String> curEntityOpInfoMap = new HashMap<>(16);
		Map<String, String> operationKeyMap = new HashMap<>(16);
		if (entityNum != null) {
			// 当前实体字段与名称的映射
			MainEntityType entityTypeInfo = EntityMetadataCache.getDataEntityType(entityNum);
			fieldKeys = entityTypeInfo.getAllFields().keySet();
			// 当前实体操作类型与名称的映射
			curEntityOpInfoMap = OperationHelper.getOperationTypeInfoMap(entityNum);
			// 当前实体操作Key与名称的映射
			operationKeyMap = OperationHelper.getOperationInfoMap(entityNum);
		}
		
		StringBuilder sql = new StringBuilder();
		List<Object> sqlParams = new ArrayList<>(4);
		// With an app id the entity and app ids fill the two placeholders in that order; sqlParams
		// must keep the same order as the placeholders appended below.
		if (StringUtils.isEmpty(appId)) {
			// 1.查询公共规则
			sql.append("SELECT fid, fname, fbizappid, foperationtype, foperationkey, frule, fispublic, fispreset, fenabled ")
					.append("FROM t_perm_operationrule ").append("WHERE fispublic = '1' ");
		} else {
			// 1.查询扩展应用规则，公共规则
			sql.append("SELECT fid, fname, fbizappid, fentitytypeid, foperationtype, foperationkey, frule, fispublic, fispreset, fenabled ")
					.append("FROM t_perm_operationrule a ")
					.append("WHERE (fispublic = '1' ")
					.append("OR (fentitytypeid = ? ")
					.append("AND fbizappid = ?)) ");
			sqlParams.add(entityNum);
			sqlParams.add(appId);
		}

		if (!StringUtils.isEmpty(opType)) {
			sql.append("AND foperationtype = ? ");
			sqlParams.add(opType);

			// The key filter is only added together with a type filter; a key without a type is
			// ignored.
			if (!StringUtils.isEmpty(opKey)) {
				sql.append("AND foperationkey = ? ");
				sqlParams.add(opKey);
			}
		}

		List<OperationRule> opRules = null;
		if (StringUtils.isEmpty(appId)) {
			// Copied into an effectively final local so the lambda can capture it.
			Map<String, String> finalOperationKeyMap = operationKeyMap;
			opRules = DB.query(DBRoute.permission, sql.toString(), sqlParams.toArray(), rs -> {
				List<OperationRule> result = new ArrayList<>(10);
				while (rs.next()) {
					String ruleId = rs.getString("fid");
					String name = rs.getString("fname");
					String operationType = rs.getString("foperationtype");
					String operationKey = rs.getString("foperationkey");
					// Starts from the template name for the type and is replaced by the entity's
					// name for the key when one is stored; with no entity number that key lookup
					// yields null.
					String operationName = templateOpInfoMap.get(operationType);
					if (StringUtils.isNotEmpty(operationKey)) {
						operationName = finalOperationKeyMap.get(operationKey);
					}
					String rule = rs.getString("frule");
					boolean isPublic = rs.getBoolean("fispublic");
					boolean preset = rs.getBoolean("fispreset");
					boolean enable = rs.getBoolean("fenabled");

					// entityId不设置, 私有规则不需要考虑, 因为查询时能过entityId
					OperationRule opRule = new OperationRule(ruleId, null, name, null, null, operationType,
							operationKey, operationName, isPublic, preset, enable, rule);
					result.add(opRule);
				}
				return result;
			});
		} else {
			// Object rows for this entity and app carry the per-app enabled flag; they are queried
			// separately and joined to the rules in memory.
			StringBuilder operationRuleObjSb = new StringBuilder();
			operationRuleObjSb.append("SELECT fid objid, foperationruleid, fobjenabled, fbizappid objappid, fentitytypeid objentity ")
					.append("FROM t_perm_operationruleobj ").append("WHERE fentitytypeid = ?")
					.append(" AND fbizappid = ?").append(" ");
			Object[] operationRuleObjParams = new Object[] { entityNum, appId };
			
			opRules = new ArrayList<>(10);
			
			// 2.分别查询
			try (
					DataSet operationRuleDS = DB.queryDataSet("getOperationRule-queryOperationRule", DBRoute.permission, sql.toString(), sqlParams.toArray());
					DataSet operationRuleObjDS = DB.queryDataSet("getOperationRule-queryOperationRuleObj", DBRoute.permission, operationRuleObjSb.toString(), operationRuleObjParams)) {
				
				// 3.合并左链
				try (DataSet resultDS = operationRuleDS
					.join(operationRuleObjDS, JoinType.LEFT)
					.on("fid", "foperationruleid")
					.select(new String[] { "fid", "fname", "fbizappid", "fentitytypeid",
							"foperationtype", "foperationkey", "frule", "fispublic",
							"fispreset", "fenabled" },
							new String[] { "objid", "fobjenabled", "objappid",
									"objentity" }).finish();) {
					// 4.迭代合并结果集
					rowLoop:
					while (resultDS.hasNext()) {
						Row row = resultDS.next();
						boolean isPublic = row.getBoolean("fispublic");
						String operationType = row.getString("foperationtype");
						String operationKey = row.getString("foperationkey");
						// Only an object row whose fobjenabled is "1" enables the rule, so a rule
						// with no object row is returned as disabled.
						boolean enable = true;
						String fobjenabled = row.getString("fobjenabled");
						if (!"1".equals(fobjenabled)) {
							enable = false;
						}

						// 需要校验的
						String rule = null;
						// Filtering and rule text happen only with an entity number; without one,
						// rule stays null in the result.
						if (StringUtils.isNotEmpty(entityNum)) {
							// 5.如果公共权限用已停用，则过滤掉.如果私有权限在数据扩展对象中已经停用，则也需要过滤掉
							if (curEntityOpInfoMap.get(operationType) == null && isPublic && !enable) {
								continue;
							}

							// 6.查询到的所有的rule字段替换 '\\' = \\ 
							rule = row.getString("frule");
							// Backslashes are normalised by PermCommonUtil before the text is
							// parsed as JSON.
							rule = PermCommonUtil.replaceBackSlach(rule);

							JSONObject jsonObj = JSONObject.parseObject(rule);
							JSONArray jsonArray = jsonObj.getJSONArray("filterRow");
							// 7.判断当前的规则中使用的字段是否在实体字段中,如果规则在字段中未找到则不保存
							for (int i = 0; i < jsonArray.size(); i++) {
								JSONObject filterRow = (JSONObject) jsonArray.getObject(i, JSONObject.class);
								String fieldName = filterRow.getString("fieldName");
								// 如果以英文句号分割，则取首个。
								if (fieldName.contains(".")) {
									// For example, "org.name" is checked as "org".
									fieldName = fieldName.substring(0, fieldName.indexOf('.'));
								}
								// A disabled rule that names any field missing from the entity is
								// dropped whole through the labelled continue; enabled rules are
								// kept whatever fields they use.
								if (!enable && !fieldKeys.contains(fieldName)) {
									continue rowLoop;
								}
							}

						}

						String operationName = "";
						// 公共规则
						if (isPublic) {
							operationName = templateOpInfoMap.get(operationType);
						} else {
							operationName = curEntityOpInfoMap.get(operationType);
						}
						// 使用operationKey 获取名称。
						if (StringUtils.isNotEmpty(operationKey)) {
							// The name by key overrides the name by type and is null when the key
							// is not in the entity's map.
							operationName = operationKeyMap.get(operationKey);
						}

						String ruleId = row.getString("fid");
						String ruleObjId = row.getString("objid");
						String name = row.getString("fname");
						boolean preset = row.getBoolean("fispreset");

						// 8.构建OperationRule
						String entity = row.getString("objentity");
						// The entity comes from the object row, falling back to the rule's own
						// fentitytypeid when no object row matched.
						if (StringUtils.isEmpty(entity)) {
							entity = row.getString("fentitytypeid");
						}
						OperationRule opRule = new OperationRule(ruleId, ruleObjId, name, appId, entity, operationType, operationKey,
								operationName, isPublic, preset, enable, rule);
						opRules.add(opRule);
					}
				}
			}
		}

		return opRules;
	}

	/**
	 * 清除扩展应用实体脏数据
	 * 
	 * @param operationRuleId
	 */
	public static void clearExtAppDirtyData(String operationRuleId) {
		// Finds disabled object rows (objenabled 0), limited to one rule when an id is given,
		// whose app in bos_devportal_bizapp has type "2", and deletes them. Any exception is only
		// logged, so callers get no failure signal.
		try {
			// 1. 查询权限作用范围数据扩展实体数据:disable
			List<QFilter> qfilterList = new ArrayList<>(8);
			qfilterList.add(new QFilter("objenabled", "=", "0"));
			if (StringUtils.isNotEmpty(operationRuleId)) {
				qfilterList.add(new QFilter("operationrule", "=", operationRuleId));
			}
			DynamicObjectCollection resultColl = QueryServiceHelper.query("perm_operationruleobj", "id,bizapp", qfilterList.toArray(new QFilter[0]));

			Map<String, Set<String>> appAndOpObjIdMap = new HashMap<>(8);
			if (resultColl == null || resultColl.isEmpty()) {
				return;
			}
			for (DynamicObject dObj : resultColl) {
				if (dObj == null) {
					continue;
				}
				// key: appId
				String appId = dObj.getString("bizapp");
				// value: 权限作用范围数据id集合
				String opObjId = dObj.getString("id");
				// Groups object ids by app so one app query covers them all.
				appAndOpObjIdMap.computeIfAbsent(appId, k -> new HashSet<>(8)).add(opObjId);
			}

			if (appAndOpObjIdMap.isEmpty()) {
				return;
			}

			// 2. 查询历史应用数据
			Set<String> needDeleteAppIds = new HashSet<>(8);
			// Only apps matching type "2" come back; the object ids grouped under those apps are
			// the ones collected for deletion.
			DynamicObjectCollection appColl = QueryServiceHelper.query("bos_devportal_bizapp", "id",
					new QFilter[] { new QFilter("id", "in", appAndOpObjIdMap.keySet()), new QFilter("type", "=", "2") });
			if (appColl == null || appColl.isEmpty()) {
				return;
			}
			for (DynamicObject dObj : appColl) {
				if (dObj == null) {
					continue;
				}
				// key: appId
				needDeleteAppIds.add(dObj.getString("id"));
			}
			// 3. 删除数据
			Set<String> needDeleteOpObjIds = new HashSet<>(8);
			if (!needDeleteAppIds.isEmpty()) {
				for (String appId : needDeleteAppIds) {
					Set<String> opObjIds = appAndOpObjIdMap.get(appId);
					if (opObjIds != null && !opObjIds.isEmpty()) {
						needDeleteOpObjIds.addAll(opObjIds);
					}
				}
			}

			if (!needDeleteOpObjIds.isEmpty()) {
				// All collected ids are deleted in one call against the perm_operationruleobj
				// entity type.
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("perm_operationruleobj"), needDeleteOpObjIds.toArray());
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}
}
