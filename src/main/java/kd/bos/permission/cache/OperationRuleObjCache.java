/*
 * Resolves the special data permission rule configured for a user, app, entity and operation key,
 * and turns it into a DataRule, a QFilter or a script string. Public entry points first read a
 * shared CacheMrg cache type and fall back to SQL over the operation-rule tables. They write back
 * either a delimited rule record or a loaded marker. Every path then checks whether the user is
 * exempt through the user, user-group and role exception tables. For a user who is not exempt,
 * org-related conditions are rewritten with concrete org ids before conversion. The class also
 * serves as the default ISpecialDataPermExt, which builds the prompt text naming an unmet rule.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginCall;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.api.ext.ISpecialDataPermExt;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.specialdataperm.SpecialDataPermPromptArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 提供排除逻辑的公共方法。<br>
 * 所有判断是否符合特殊数据权限排除名单的逻辑入口。
 */
@SdkInternal
public class OperationRuleObjCache implements ISpecialDataPermExt {


	private static final Log logger = LogFactory.getLog(OperationRuleObjCache.class);
	
	// 缓存值各段之间的分隔符
	private static final String SPLIT_STR = "_split_";

	/**
	 * Key for the script path. The script_ prefix keeps its three-segment values apart from the
	 * four-segment values that queryOperationRule stores under the plain
	 * userId_appId_entityNum_operationKey key in the same cache type.
	 */
	private static final String CACHEKEY = "script_%s_%s_%s_%s";
	
	/**
	 * Clears the whole operation-rule cache type, so entries for every user and app and in both
	 * value formats are dropped, not just one key.
	 */
	@SdkInternal
	public static void removeAllCache() {
		CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
	}

    
    /**
     * 条件过滤应用、实体、操作项的当前用户的排除规则
     *
     * @param userId       用户id，为null时默认当前用户
     * @param appId
     * @param entityNum
     * @param operationKey
     * @param sbNotMatchTips（用于提供不满足的排除规则名称提示）
     * @param returnQFilter
     * @return Object 当datarule为空的时候，返回值为null
     */
	public static Object queryOperationRule(Long userId, String appId, String entityNum, String operationKey,
											StringBuilder sbNotMatchTips, boolean returnQFilter) {
		logger.debug("[queryOperationRule]成功调用接口 入参" + "userId = " + userId + ", appId = " + appId + ", entityNum = "
				+ entityNum + ", operationKey = " + operationKey + ", returnQFilter = " + returnQFilter);

		// A null userId falls back to the request's user id, parsed from its string form. The
		// exception checks later need a non-null value because they unbox it to long.
		if (userId == null) {
			userId = Long.parseLong(RequestContext.get().getUserId());
		}
		// The tips buffer is reset so that it holds only the rule name found by this call.
		if (sbNotMatchTips != null) {
			sbNotMatchTips.setLength(0);
		}
		// Example: user 10, app A, entity E and key save give the key 10_A_E_save. The same layout
		// is rebuilt inside loadOperationRule, and the two must match for the cached record to be
		// found later.
		String cacheKey = String.format("%s_%s_%s_%s", userId, appId, entityNum, operationKey);

		// 从缓存读取数据
		String type4OperationRuleObj = CacheMrg.getType4OperationRuleObj();
		String cache = CacheMrg.getCache(type4OperationRuleObj, cacheKey);

		// Stays null when no rule is configured. Otherwise it ends as null or QFilter 1=1 for an
		// exempt user, and as a DataRule or a QFilter for everyone else, depending on
		// returnQFilter.
		Object resultFilter = null;

		// When the first read reports not loaded, the cache is read a second time. The database
		// query runs only if that read also says not loaded; otherwise the value written in
		// between is used.
		if (CacheMrg.isNotLoaded(cache)) { // 如果没有加载过数据，则尝试从数据库取数据
			cache = CacheMrg.getCache(type4OperationRuleObj, cacheKey);
			if (CacheMrg.isNotLoaded(cache)) {
				resultFilter = loadOperationRule(userId, appId, entityNum, operationKey, sbNotMatchTips, returnQFilter);
				// For the DataRule form the database result is returned at once. The QFilter form
				// falls through to the shared return below, which gives back the same object.
				if(!returnQFilter) return resultFilter;
			} else { // 已经加载缓存，直接取数据
				logger.debug("[queryOperationRule]读取缓存成功 type = " + type4OperationRuleObj + ", key = " + cacheKey
						+ ", value = " + cache);
				resultFilter = reloadOperationRuleFromCache(cache, userId, appId, entityNum, operationKey,
						sbNotMatchTips, returnQFilter);
			}
		} else { // cache有数据
			logger.debug("[queryOperationRule]读取缓存成功 type = " + type4OperationRuleObj + ", key = " + cacheKey
					+ ", value = " + cache);

			resultFilter = reloadOperationRuleFromCache(cache, userId, appId, entityNum, operationKey, sbNotMatchTips,
					returnQFilter);
		}


		if (!returnQFilter) {
			return resultFilter;
		}

		return resultFilter;
	}

	/**
	 * 从缓存cache中重新获取特殊数据权限数据
	 *
	 * @param cache
	 * @param userId
	 * @param appId
	 * @param entityNum
	 * @param operationKey
	 * @param sbNotMatchTips
	 * @param returnQFilter
	 * @return Object
	 */
	private static Object reloadOperationRuleFromCache(String cache, Long userId, String appId, String entityNum,
			String operationKey, StringBuilder sbNotMatchTips, boolean returnQFilter) {
		// 从缓存中取，数据格式有问题的话，把缓存删掉重新查询
		if (CacheMrg.isData(cache)) {
			// Splits the record written by loadOpRuleAndPutInCache with ifLoadScript false into
			// rule JSON, rule-object id, rule id, and then the JSON of the localized rule name.
			String[] arrSplitCache = cache.split(SPLIT_STR);
			
			// 缓存值应包含规则、opRuleObjId、opRuleId、规则名称四段，不足时删除缓存重新查询
			if(arrSplitCache.length>3){
				// 读取缓存中的规则、opRuleObjId、opRuleId、规则名称
				String opRuleJson = arrSplitCache[0];
				String opRuleObjId = arrSplitCache[1];
				String opRuleId = arrSplitCache[2];
				String opRuleNameJson = arrSplitCache[3];
				//如果有lang版本，用当前语言的名称返回，若没有，用静态版本的返回
				Map<String,String> opRuleNameMap = (Map)SerializationUtils.fromJsonString(opRuleNameJson,Map.class);
				String opRuleName = opRuleNameMap.get(RequestContext.get().getLang().name());
				if(StringUtils.isEmpty(opRuleName)){
					opRuleName = opRuleNameMap.get("GLang");
					if(StringUtils.isEmpty(opRuleName)){
						opRuleName = opRuleNameMap.get("zh_CN");
					}
				}
				
				// The rule name is appended before the exemption check, so on a cache hit the
				// caller receives it even when the user turns out to be exempt.
				if (sbNotMatchTips != null)
					sbNotMatchTips.append(opRuleName);

				// Exemption is never cached, so every cache hit re-runs the user, group and role
				// queries for this rule object.
				boolean isExcept = isExceptOrNot(userId, opRuleObjId);
				if (isExcept) { // 用户在排除项中
					if (!returnQFilter) {
						return null;
					} else {
						// QFilter 1=1 matches every row, so an exempt user is left unrestricted in
						// the QFilter form.
						return new QFilter("1", "=", 1);
					}
				}

				// 用户不在排除项中
				if (!returnQFilter) {
					// The DataRule carries the raw filter JSON as cached, without the org
					// substitution that the QFilter form applies.
					DataRule dataRule = new DataRule();
					dataRule.setId(opRuleId);
					dataRule.setName(opRuleName);
					dataRule.setFilterConditionJson(opRuleJson);
					return dataRule;
				}
				
				// Org-type conditions are filled with this user's org ids. Director orgs are
				// looked up by app, entity and operation key, because no rule-object id is passed
				// here.
				FilterCondition fc = replaceDirectorChargeOrg(userId, appId, entityNum, operationKey, opRuleJson, null);

				// Conversion also checks that every field in the condition still exists, and
				// throws KDBizException naming the rule if one does not.
				return changeIntoQFilter(entityNum, fc, appId, opRuleName);
			}else{//删除缓存
				// 从缓存中读取到的数据有问题，移除缓存重新读取
				removeAllCache();
				// Because the whole cache type was cleared just before, this reload queries the
				// database and rewrites this key in the four-segment form.
				return loadOperationRule(userId, appId, entityNum, operationKey, sbNotMatchTips, returnQFilter);
			}
		} else {
			// A value that isData rejects, such as the loaded marker, means no rule is configured,
			// so null is returned.
			return null;
		}
	}
	
	/**
	 * 从数据库读取特殊数据权限数据，并放入缓存
	 *
	 * @param userId
	 * @param appId
	 * @param entityNum
	 * @param operationKey
	 * @param sbNotMatchTips
	 * @param returnQFilter
	 * @return Object
	 */
	private static Object loadOperationRule(Long userId, String appId, String entityNum, String operationKey,
											StringBuilder sbNotMatchTips, boolean returnQFilter) {
		Object resultFilter = null;
		String type4OperationRuleObj = CacheMrg.getType4OperationRuleObj();
		// 从数据库读取策略配置数据
		StringBuilder queryOperationIdSqlBuffer = new StringBuilder();
		// The request language is spliced into the join as text so that oprl supplies the
		// localized name. The remaining values are bound as parameters in the order entity, app,
		// operation key.
		String localeId = RequestContext.get().getLang().toString();
		queryOperationIdSqlBuffer
				.append("SELECT opro.fid opruleobjid, opr.fid ruleid, opr.fname rulename_def, oprl.fname rulename, opr.frule oprule ")
				.append("FROM t_perm_operationruleobj opro ").append("INNER JOIN t_perm_operationrule opr ")
				.append("ON opro.foperationruleid = opr.fid ")
                .append("LEFT JOIN t_perm_operationrule_l oprl ")
                .append("ON (opr.fid = oprl.fid AND oprl.flocaleid = '").append(localeId).append("')")
				.append("WHERE opro.fentitytypeid = ? ").append("AND opro.fbizappid   = ? ")
				.append("AND opr.foperationkey = ? ").append("AND opro.fobjenabled = '1' ");

		Object[] params = { entityNum, appId, operationKey };

		// The handler reads only the first matching row. If several enabled rule objects match,
		// the rest are ignored.
		resultFilter = DB.query(DBRoute.basedata, queryOperationIdSqlBuffer.toString(), params, resultSet -> {

			String cacheKey = String.format("%s_%s_%s_%s", userId, appId, entityNum, operationKey);
			if (resultSet.next()) {
				String opRuleId = resultSet.getString("ruleid");
				// The localized name comes from oprl and falls back to the base name when no row
				// exists for this language.
				String opRuleName = resultSet.getString("rulename");
				// 如果本地化字段空，取默认字段
				opRuleName = opRuleName == null ? resultSet.getString("rulename_def") : opRuleName;
				
				String opRuleObjId = resultSet.getString("opruleobjid");
				String opRuleJson = resultSet.getString("oprule");

				// Backslashes in the stored JSON are normalized before use.
				// loadOpRuleAndPutInCache applies the same step to the value it caches.
				opRuleJson = PermCommonUtil.replaceBackSlach(opRuleJson);

				// The exemption check runs before anything is cached. For an exempt user this key
				// therefore stays unloaded, and every call repeats the query.
				boolean isExcept = isExceptOrNot(userId, opRuleObjId);
				if (isExcept) {
					if (!returnQFilter) {
						logger.debug("[queryOperationRule]读取数据库配置成功并满足例外设置，返回null");
						return null;
					} else {
						logger.debug("[queryOperationRule]读取数据库配置成功并满足例外设置，返回QFilter 1 = 1");
						return new QFilter("1", "=", 1);
					}
				}

				// Caches the four-segment record for this key by reloading the rule by id, so the
				// cached name comes from the entity's locale string rather than from this SQL row.
				// The rule name reaches sbNotMatchTips only here, on the path for a user who is
				// not exempt.
				loadOpRuleAndPutInCache(cacheKey, opRuleId, opRuleObjId, sbNotMatchTips, false);

				if (!returnQFilter) {
					DataRule dataRule = new DataRule();
					dataRule.setId(opRuleId);
					dataRule.setName(opRuleName);
					dataRule.setFilterConditionJson(opRuleJson);
					return dataRule;
				}

				FilterCondition fc = replaceDirectorChargeOrg(userId, appId, entityNum, operationKey, opRuleJson, null);

				return changeIntoQFilter(entityNum, fc, appId, opRuleName);

			} else {
				// 防止缓存穿透，标记为已加载
				logger.debug("[queryOperationRule]读取数据库配置成功但没有相关配置，并设置缓存 type = " + type4OperationRuleObj
						+ ", key = " + cacheKey + ", value = " + "PERM_DATA_LOADED");
				// The loaded marker records that nothing is configured, so later calls stop at the
				// cache instead of querying again.
				CacheMrg.loaded(type4OperationRuleObj, cacheKey);
				return null;
			}

		});
		
		return resultFilter;
	}

	/**
	 * 查询业务规则的配置，并存入缓存
	 *
	 * @param cacheKey
	 * @param opRuleId
	 * @param opRuleObjId
	 * @return
	 */
	private static String loadOpRuleAndPutInCache(String cacheKey, String opRuleId, String opRuleObjId,
											   StringBuilder sbNotMatchTips, boolean ifLoadScript) {
		String type4OpRuleObj = CacheMrg.getType4OperationRuleObj();

		// Loads the rule through the ORM entity perm_operationrule by id, which gives the name as
		// a locale string holding every language.
		DynamicObject[] opRuleObjs = BusinessDataServiceHelper.load("perm_operationrule",
				"id,name, rule", new QFilter[]{new QFilter("id", "=", opRuleId)});

				// If no rule with this id is found, the key is marked loaded and null is returned.
				if (ArrayUtils.isEmpty(opRuleObjs)) {
					CacheMrg.loaded(type4OpRuleObj, cacheKey);
					return null;
				} else {
					DynamicObject row = opRuleObjs[0];
					String opRuleStr = row.getString("rule");
					//特殊字段，用于返回多语言版本
					ILocaleString lsOpRuleName = row.getLocaleString("name");
					String opRuleName = row.getString("name");
					opRuleStr = PermCommonUtil.replaceBackSlach(opRuleStr);

					// 缓存最后一条语句对应的规则名称
					if (sbNotMatchTips == null)
						sbNotMatchTips = new StringBuilder();
					// When the caller passed no buffer, a local one is created, so in that case
					// the name is simply dropped.
					sbNotMatchTips.append(opRuleName);

					String cacheValue = null;
					// ifLoadScript selects the layout. True gives rule, object id and name JSON,
					// the three segments read by resetScriptFromCache. False adds the rule id as a
					// third segment, the four segments read by reloadOperationRuleFromCache.
					if (ifLoadScript) {
						cacheValue = opRuleStr + SPLIT_STR + opRuleObjId+ SPLIT_STR + SerializationUtils.toJsonString(lsOpRuleName);
					}else {
						cacheValue = opRuleStr + SPLIT_STR + opRuleObjId+ SPLIT_STR + opRuleId+ SPLIT_STR + SerializationUtils.toJsonString(lsOpRuleName);
					}
					//放到缓存
					logger.debug("[queryOperationRule]读取数据库配置成功并设置缓存 type = " + type4OpRuleObj + ", key = " + cacheKey + ", value = "
							+ cacheValue);
					// The value is returned as well as cached, so loadSpecialDataPermRuleFromDB
					// can pass it on without a second cache read.
					CacheMrg.putCache(type4OpRuleObj, cacheKey, cacheValue);
					return cacheValue;
				}
	}

	/**
	 * Serializes the already rewritten FilterCondition back to JSON and checks its fields against
	 * the entity. PermCommonUtil then builds the QFilter from that JSON.
	 */
	private static QFilter changeIntoQFilter(String entityNum, FilterCondition fc, String appId, String opRuleName) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		String opRuleStr = SerializationUtils.toJsonString(fc);

		logger.debug("[changeIntoQFilter]基础获取特殊数据权限配置信息： entityNum = '" + entityNum + "', FilterCondition = " + opRuleStr);

		checkFormEntityFieldsExists(dataEntityType, fc, appId, opRuleName);

		QFilter filter = PermCommonUtil.getQFilterFromFilterGridJsonStr(dataEntityType, opRuleStr);
		return filter;
	}
	
	/**
	 * Checks each filter row in turn. The map starts with the main entity, so rows that name it
	 * reuse the metadata already loaded.
	 */
	private static void checkFormEntityFieldsExists(MainEntityType dataType, FilterCondition fc, String appId, String opRuleName) {
		List<SimpleFilterRow> filterRows = fc.getFilterRow();
		Iterator<SimpleFilterRow> filterRowIterator = filterRows.iterator();
		Map<String, MainEntityType> cachedDataTypes = new HashMap<String, MainEntityType>();
		cachedDataTypes.put(dataType.getName(), dataType);
		while (filterRowIterator.hasNext()) {
			SimpleFilterRow simpleFilterRow = filterRowIterator.next();
			checkFormEntityFieldExists(dataType, simpleFilterRow.getFieldName(), String.valueOf(simpleFilterRow.getCompareType()),
					simpleFilterRow.getEntityNumber(), cachedDataTypes, appId, opRuleName);
		}
		
	}
	
	/**
	 * A field passes if the main entity's filter object resolves it. Otherwise it is looked up on
	 * the row's own entity number, loaded once per number through cachedDataTypes, and a miss on
	 * both lookups raises KDBizException.
	 */
	private static void checkFormEntityFieldExists(MainEntityType dataType, String fieldName, String compare, String entityNumber, Map<String, MainEntityType> cachedDataTypes, String appId, String opRuleName) {
		// Rows without a field name or a compare type are not validated.
		if (kd.bos.dataentity.utils.StringUtils.isBlank(fieldName) || kd.bos.dataentity.utils.StringUtils.isBlank(compare)) return;
		
		FilterObject filterObject = new FilterObject(dataType, true);
		FilterField filterField = FilterBuilder.getFilterField(filterObject, fieldName);
		
		if (null != filterField) return;
		
		// When the row has no entity number, the second lookup repeats on the main entity type.
		MainEntityType fieldEntityType = dataType;
		if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(entityNumber)) {
			if (null == cachedDataTypes.get(entityNumber)) {
				fieldEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
				cachedDataTypes.put(entityNumber, fieldEntityType);
				
			} else {
				fieldEntityType = cachedDataTypes.get(entityNumber);
			}
		}
		
		filterField = FilterBuilder.getFilterField(fieldEntityType, fieldName);
		
		if (null == filterField) {
			// The message names the app, the entity and the rule, in that order.
			String appName =  AppHelper.getMetaAppInfo(appId).getName().getLocaleValue();
			String entityName = dataType.getDisplayName().getLocaleValue();
			throw new KDBizException(String.format(ResManager.loadKDString("特殊数据权限规则验证失败，原因：条件规则字段不存在或被删除。规则路径：%1$s - %2$s - %3$s。请重新调整。",
					"OperationRuleObjCache_2",
					"bos-permission-cache",
					new Object[0]),
					appName, entityName, opRuleName));
		}
	}
	
    /**
     * 用户是否满足例外设置
     * @param userId
     * @param opRuleObjId
     * @return boolean
     */
    private static boolean isExceptOrNot(long userId, String opRuleObjId) {
    	//检查用户例外设置
    	if (checkExceptUser(opRuleObjId, userId)) {
    		// A direct user exception returns at once, so the group and role queries are skipped.
    		return true;
    	}
    	
    	//检查用户组例外设置
    	if (checkExceptUsrGrp(opRuleObjId, userId)) {
    		return true;
    	}
    		
    	//检查角色例外设置
    	if (checkExceptRole(opRuleObjId, userId)) {
    		return true;
    	}

    	// False only when neither the user, nor one of the user's groups, nor one of the user's
    	// roles is listed for this rule object.
    	return false;
    }


    /**
     * 检查是否满足用户例外设置，满足则返回true，反之返回false
     *
     * @param opRuleObjId
     * @param userId
     * @return
     */
    private static Boolean checkExceptUser(String opRuleObjId, Long userId) {

        // Only exceptions of an enabled rule object count, since the join re-checks fobjenabled.
        // Any row for this user means the user is exempt.
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fuserid");
        sb.append(" from t_perm_exceptuser a");
        sb.append(" inner join t_perm_operationruleobj b on b.fid = a.foperationruleobjid");
        sb.append(" where b.fid = ? and b.fobjenabled = '1' ");
        sb.append(" and a.fuserid = ? ");

        Object[] params = { opRuleObjId, userId };

        return (Boolean) DB.query(DBRoute.base, sb.toString(), params, rs -> {
            if (rs.next()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        });
    }


    /**
     * 判断用户组是否满足例外设置，满足则返回true，反之返回false
     *
     * @param opRuleObjId
     * @param userId
     * @return
     */
    private static Boolean checkExceptUsrGrp(String opRuleObjId, Long userId) {

        Map<String, Object> paramMap = new HashMap<String, Object>(1);
        paramMap.put("userId", userId);
        // The user's groups come from UserGroupHelper. The rule object's exempt groups are read
        // below, and the user is exempt when the two sets share at least one id.
        Set<Long> usrGrpIdSet = UserGroupHelper.getUsrGrpIdSet(paramMap);

        Set<Long> opRuleObjUsrGrpIdSet = new HashSet<Long>(8);

        StringBuilder sb = new StringBuilder();
        sb.append("select a.fusergroupid");
        sb.append(" from t_perm_oprexusrgrp a");
        sb.append(" inner join t_perm_operationruleobj b on b.fid = a.foperationruleobjid");
        sb.append(" where b.fid = ? and b.fobjenabled = '1' ");

        Object[] params = { opRuleObjId };

        // The handler fills the outer set and returns null; the value returned by DB.query is not
        // used.
        DB.query(DBRoute.base, sb.toString(), params, rs -> {
            while (rs.next()) {
                opRuleObjUsrGrpIdSet.add(rs.getLong("fusergroupid"));
            }
            return null;
        });

        Set<Long> intersection = ListUtil.intersection(usrGrpIdSet, opRuleObjUsrGrpIdSet);
        // Example: user groups {5, 7} and exempt groups {7, 9} intersect in {7}, so the result is
        // TRUE. A null or empty intersection gives FALSE.
        return (null != intersection && !intersection.isEmpty() && intersection.size() > 0) ? Boolean.TRUE : Boolean.FALSE;
    }


    /**
     * 判断是否为机构主属性，例如：主属性有 组织、多数据中心多个币别，这里只匹配组织
     *
     * @param fieldKey
     * @param allFields
     * @return
     */
    private static boolean ifFirstOrgProp(String fieldKey, Map<String, IDataEntityProperty> allFields) {
        try {
            // Only two-part keys count, for example org.name where org is an OrgProp. One-part and
            // three-part keys return false.
            String[] arrFieldKey = fieldKey.split("\\.");
            if (arrFieldKey == null || arrFieldKey.length == 0)
                return false;

            BasedataProp property = null;
            if (arrFieldKey.length == 2) {
                fieldKey = arrFieldKey[0];

                // A property that is not a BasedataProp throws ClassCastException here, and the
                // catch turns that into false.
                property = (BasedataProp) allFields.get(fieldKey);
                if (property == null) {
                    return false;
                }
                return property instanceof OrgProp;

            } else if (arrFieldKey.length == 3) {
                return false;

            } else {
                return false;
            }

        } catch (Exception e) {
            logger.warn(e);
            return false;
        }
    }

    /**
     * 判断是否为机构属性，例如：entryentity.secSubEntryField.org、entryentity.org、主属性有 组织、多数据中心多个币别，这里只匹配组织
     *
     * @param fieldKey
     * @param allFields
     * @return
     */
    private static boolean ifOrgProp(String fieldKey, Map<String, IDataEntityProperty> allFields) {
        try {
            // Accepts two-part keys the same way as ifFirstOrgProp. It also accepts three-part
            // keys whose middle part is an OrgProp on the entity referenced by the first part.
            String[] arrFieldKey = fieldKey.split("\\.");
            if (arrFieldKey == null || arrFieldKey.length == 0)
                return false;

            BasedataProp property = null;
            if (arrFieldKey.length == 2) {
                fieldKey = arrFieldKey[0];

                property = (BasedataProp) allFields.get(fieldKey);
                if (property == null) {
                    return false;
                }
                return property instanceof OrgProp;

            } else if (arrFieldKey.length == 3) {
                fieldKey = arrFieldKey[0];

                property = (BasedataProp) allFields.get(fieldKey);
                if (property == null) {
                    return false;
                }

                // The first segment must be a base-data property whose complex type is a
                // RefEntityType. The second segment is then looked up on that type.
                RefEntityType complexType = (RefEntityType) property.getComplexType();
                if (complexType == null)
                    return false;

                String secFieldKey = arrFieldKey[1];
                if (secFieldKey == null)
                    return false;

                IDataEntityProperty idep = complexType.findProperty(secFieldKey);

                // A null result from findProperty makes this line throw, which the catch reports
                // as false. A name mismatch also returns false.
                if (!secFieldKey.equals(idep.getName())) {
                    return false;
                }

                return idep instanceof OrgProp ? true : false;

            } else {
                return false;
            }

        } catch (Exception e) {
            logger.warn(e);
            return false;
        }
    }


    /**
     * 获取用户的负责人组织
     *
     * @param userId
     * @param opRuleObjId
     * @return FilterCondition
     */
    private static FilterCondition replaceDirectorChargeOrg(Long userId, String appId, String entityNum, String operationKey,
                                                            String operationRuleJson, String opRuleObjId) {

        // Compare-type codes handled here. Rows using the five codes checked below get their
        // values replaced, and their compare type becomes either 111 or 17.
        String compType_MyChargeDept = "106";
        String compType_MyChargeDeptAndSub = "109";
        String compType_MyDept = "112";
        String compType_MyDeptAndSub = "113";
        String compType_include_17 = "17";
        String compType_include = "111";
        String compType_MyChargeDeptAndSubWithDisable = "117";

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);

        operationRuleJson = PermCommonUtil.replaceBackSlach(operationRuleJson);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();

        // The rule JSON is parsed into a FilterCondition whose rows are edited in place and
        // returned. Nothing is written back to the cache.
        FilterCondition fc = (FilterCondition) SerializationUtils.fromJsonString(operationRuleJson, FilterCondition.class);
        List<SimpleFilterRow> filterList = fc.getFilterRow();

        // Org ids are computed once per compare type and reused when several rows share that type.
        Map<String, Set<Long>> comTypeOrgIdMap = new HashMap<String, Set<Long>>(8);

        Iterator<SimpleFilterRow> iterator = filterList.iterator();
        while (iterator.hasNext()) {
            SimpleFilterRow sfr = iterator.next();
            String compType = sfr.getCompareType();
            String fieldKey = sfr.getFieldName();

            // Rows with any other compare type are left untouched.
            boolean isOrgSpecialCompType = compType_MyChargeDept.equals(compType) ||
                    compType_MyChargeDeptAndSub.equals(compType) || compType_MyDept.equals(compType) ||
                    compType_MyDeptAndSub.equals(compType) || compType_MyChargeDeptAndSubWithDisable.equals(compType);

            if (isOrgSpecialCompType) {
                Set<Long> orgIdSet = comTypeOrgIdMap.get(compType);
                if (orgIdSet == null) {
                    orgIdSet = new HashSet<Long>(8);

                    List<Long> orgIds = new ArrayList<Long>(8);

                    if (compType_MyChargeDept.equals(compType)) {

                        // For compType_MyChargeDept, the row is skipped entirely when the field is
                        // not an org property: it keeps its original compare type and values, and
                        // nothing is stored in the map for that type.
                        if (!ifOrgProp(fieldKey, allFields))
                            continue;
                        orgIds = UserServiceHelper.getInchargeOrgs(userId, false);

                    } else if (compType_MyChargeDeptAndSub.equals(compType)) {
                        orgIds = UserServiceHelper.getInchargeOrgs(userId, true);

                    } else if (compType_MyDept.equals(compType)) {
                        orgIds = UserServiceHelper.getOrgsUserJoin(userId);

                    } else if (compType_MyDeptAndSub.equals(compType)) {
                        orgIds = UserServiceHelper.getOrgsUserJoin(userId);
                        // The orgs the user joined are expanded to all of their subordinates
                        // through OrgServiceHelper.
                        orgIds = OrgServiceHelper.getAllSubordinateOrgs(orgIds, true);

                    } else if (compType_MyChargeDeptAndSubWithDisable.equals(compType)) {
                        // This branch takes the in-charge orgs of the userId argument and expands
                        // them with OrgUnitServiceHelper.
                        List<Long> inchargeOrgs = UserServiceHelper.getInchargeOrgs(userId, false);
                        //获取所有已启用、已禁用的下级组织
                        orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, inchargeOrgs, true, true);
                    }

                    // The three in-charge compare types also add the orgs for which the user is
                    // recorded as director in perm_director. Those orgs are expanded to
                    // subordinates in the same way as the compare type's own orgs.
                    if (compType_MyChargeDept.equals(compType) || compType_MyChargeDeptAndSub.equals(compType) ||
                            compType_MyChargeDeptAndSubWithDisable.equals(compType)) {
                        List<Long> assignChargeOrgIds = null;
                        // The script path passes a rule-object id and looks up directors by it.
                        // The query path passes null and looks them up by app, entity and
                        // operation key.
                        if (StringUtils.isNotEmpty(opRuleObjId)) {
                            assignChargeOrgIds = getDirectorChargeOrgs(opRuleObjId, userId);
                        } else {
                            assignChargeOrgIds = getDirectorChargeOrgs(appId, entityNum, operationKey, userId);
                        }

                        if (compType_MyChargeDeptAndSub.equals(compType)) {
                            assignChargeOrgIds = OrgServiceHelper.getAllSubordinateOrgs(assignChargeOrgIds, true);
                        }
                        if (compType_MyChargeDeptAndSubWithDisable.equals(compType)) {
                            //获取所有已启用、已禁用的下级组织
                            assignChargeOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, assignChargeOrgIds, true, true);
                        }
                        if (assignChargeOrgIds != null) {
                            orgIds.addAll(assignChargeOrgIds);
                        }
                    }

                    // Collecting into a set drops ids that appear in both the user's own list and
                    // the director list.
                    orgIdSet.addAll(orgIds);

                    comTypeOrgIdMap.put(compType, orgIdSet);
                }

                List<FilterValue> valueList = new ArrayList<FilterValue>();

                if (orgIdSet != null && !orgIdSet.isEmpty()) {
                    for (Long orgId : orgIdSet) {
                        FilterValue fv = new FilterValue();
                        fv.setId(Uuid16.create().toString());
                        fv.setValue(String.valueOf(orgId));
                        valueList.add(fv);
                    }
                } else {
                    FilterValue fv = new FilterValue();
                    fv.setId(Uuid16.create().toString());
                    fv.setValue(String.valueOf("-1")); //若无负责人组织、或者包含下级组织，设置任意错误值，保证无数据
                    valueList.add(fv);
                }

                sfr.setValue(valueList); //设置值，便于QFilter可以转换

                // The row becomes an include comparison: code 111 when the field is a two-part key
                // on a top-level org property, and code 17 otherwise.
                if (ifFirstOrgProp(fieldKey, allFields)) {
                    sfr.setCompareType(compType_include);
                } else {
                    sfr.setCompareType(compType_include_17);
                }

                String fieldName = sfr.getFieldName();
                // The last path segment is replaced by id so that values compare against ids. For
                // example, org.name becomes org.id and entry.org.number becomes entry.org.id. A
                // key without a dot is kept as it is.
                if (fieldName.contains(".")) {
                    fieldName = fieldName.substring(0, fieldName.lastIndexOf('.')) + ".id";
                    sfr.setFieldName(fieldName);
                }
            }
        }

        // The rewritten condition is logged at warn level on every call.
        if (fc != null)
            logger.warn("OperationRuleObjeCache.replaceDirectorChargeOrgs:" + SerializationUtils.toJsonString(fc));

        return fc;
    }


    /**
     * 检查是否满足角色例外设置，满足则返回true，反之返回false
     *
     * @param opRuleObjId
     * @param userId
     * @return
     */
    private static boolean checkExceptRole(String opRuleObjId, Long userId) {

        // Roles come from UserRoleCache as strings and are matched against the froleid strings of
        // the rule object's exempt roles. Any shared id makes the user exempt.
        Set<String> roleIds = UserRoleCache.getRolesByUserId(userId);

        Set<String> opRuleObjRoleIdSet = new HashSet<String>(8);

        StringBuilder sb = new StringBuilder();
        sb.append("select a.froleid");
        sb.append(" from t_perm_oprexrole a");
        sb.append(" inner join t_perm_operationruleobj b on b.fid = a.foperationruleobjid");
        sb.append(" where b.fid = ? and b.fobjenabled = '1' ");

        Object[] params = { opRuleObjId };

        DB.query(DBRoute.base, sb.toString(), params, rs -> {
            while (rs.next()) {
                opRuleObjRoleIdSet.add(rs.getString("froleid"));
            }
            return null;
        });

        Set<String> intersection = ListUtil.intersection(roleIds, opRuleObjRoleIdSet);
        return (null != intersection && !intersection.isEmpty() && intersection.size() > 0) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * 根据 OpruleObjId 获取用户对应负责人组织
     *
     * @param opruleObjId
     * @param userID
     * @return
     */
    private static List<Long> getDirectorChargeOrgs(String opruleObjId, Long userID) {
        // Reads the perm_director rows in which this user is director for the given rule object
        // and collects their org ids. An empty list is returned when there are none.
        List<Long> inchargeOrgs = new ArrayList<Long>(20);

        String selectFields = "id, org.id";
        QFilter opruleObjIdFilter = new QFilter("operationruleobj.id", "=", opruleObjId);
        QFilter directorFilter = new QFilter("director.id", "=", userID);
        QFilter[] filters = new QFilter[]{opruleObjIdFilter, directorFilter};

        // loadFromCache returns a map keyed by id, and only its values are used. The selected
        // org.id is read back under the name org_id.
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("perm_director", selectFields, filters);
        Collection<DynamicObject> dObjs = loadFromCache.values();

        if (CollectionUtils.isEmpty(dObjs)) {
            return inchargeOrgs;
        }
        for (DynamicObject dObj : dObjs) {
            Long orgId = dObj.getLong("org_id");
            inchargeOrgs.add(orgId);
        }

        return inchargeOrgs;
    }

    /**
     * 根据 appId, entityNum, operateKey, userId 获取用户对应负责人组织
     *
     * @param appId
     * @param entityNum
     * @param operateKey
     * @param userID
     * @return
     */
    private static List<Long> getDirectorChargeOrgs(String appId, String entityNum, String operateKey, Long userID) {
        List<Long> inchargeOrgs = new ArrayList<Long>(20);

        String selectFields = "id, org.id";

        // The first lookup also requires the app. The entity, operation key, enabled flag and
        // director must match as well.
        QFilter entityFilter = new QFilter("operationruleobj.entitytype.id", "=", entityNum);
        QFilter operateTypeFilter = new QFilter("operationruleobj.operationrule.operation_key", "=", operateKey);
        QFilter objenabledFilter = new QFilter("operationruleobj.objenabled", "=", "1");
        QFilter directorFilter = new QFilter("director.id", "=", userID);
        QFilter appFilter = new QFilter("operationruleobj.bizapp.id", "=", appId);

        QFilter[] filters = new QFilter[]{entityFilter, operateTypeFilter, objenabledFilter, directorFilter, appFilter};
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("perm_director", selectFields, filters);
        Collection<DynamicObject> dObjs = loadFromCache.values();

        if (CollectionUtils.isEmpty(dObjs)) {
            // 按应用找不到时，不限应用再查一次
            QFilter[] filters2 = new QFilter[]{entityFilter, operateTypeFilter, objenabledFilter, directorFilter};
            // Without the app filter, rows from any app that configures the same entity and
            // operation key for this director are collected.
            Map<Object, DynamicObject> loadFromCache2 = BusinessDataServiceHelper.loadFromCache("perm_director", selectFields, filters2);
            Collection<DynamicObject> dObjs2 = loadFromCache2.values();
            if (CollectionUtils.isEmpty(dObjs2)) {
                return inchargeOrgs;
            }

            for (DynamicObject director : dObjs2) {
                Long orgId = director.getLong("org_id");
                inchargeOrgs.add(orgId);
            }

            return inchargeOrgs;
        }

        for (DynamicObject director : dObjs) {
            Long orgId = director.getLong("org_id");
            inchargeOrgs.add(orgId);
        }

        return inchargeOrgs;
    }

	/**
	 * Delegates with a null user, which the next overload resolves to the request's current user.
	 */
	public static String getSpecialDataPermScript(String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips) {
		return getSpecialDataPermScript(null, appId, entityNum, operationKey, sbNotMatchTips);
	}
    
    /**
     * Returns a script string rather than a filter. The result is 1=1 when nothing is configured
     * or the user is exempt, and otherwise the rule's condition, with org substitution, rendered
     * by PermCommonUtil.
     */
    public static String getSpecialDataPermScript(Long userId, String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips) { // 直接获取特殊数据权限的结果
		logger.debug("[getSpecialDataPermScript]调用接口 入参" + "appId = " + appId + ", entityNum = " + entityNum + ", operationKey = " + operationKey);

		// 兼容appNum和appId
		appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
		// 兼容表单number
		entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();   //获取物理表ID
		// After the app number is mapped to an id, getCheckPermAppId_old picks the app id used for
		// permission checks on this entity.
		appId = PermCommonUtil.getCheckPermAppId_old(appId, entityNum);

		// Zero is treated like null, so both resolve to the current user.
		if (userId == null || userId == 0) {
			userId = RequestContext.get().getCurrUserId();
		}

        if (sbNotMatchTips != null) {
			sbNotMatchTips.setLength(0);
        }

		// Example: user 10, app A, entity E and key audit give the key script_10_A_E_audit.
		String cacheKey = String.format(CACHEKEY, userId, appId, entityNum, operationKey);

		String type4OpRuleObj = CacheMrg.getType4OperationRuleObj();
		String cache = CacheMrg.getCache(type4OpRuleObj, cacheKey);

		String resultScript = null;
		if (CacheMrg.isNotLoaded(cache)) {	// 缓存未加载，则直接从数据库读取一次
			// The database load returns one of three values: the three-segment record just cached,
			// the loaded marker string, or null when the rule entity is not found.
			// resetScriptFromCache returns 1=1 for any value that isData rejects.
			cache = loadSpecialDataPermRuleFromDB(userId, appId, entityNum, operationKey, sbNotMatchTips);
			resultScript = resetScriptFromCache(cache, appId, entityNum, operationKey, sbNotMatchTips);

			return resultScript;

		} else if (CacheMrg.isData(cache)) {	// 已经加载缓存，直接取数据
			return resetScriptFromCache(cache, appId, entityNum, operationKey, sbNotMatchTips);

		} else {	// 加载过数据缓存，说明没有数据
			return "1=1";
		}
	}

	/**
	 * 根据调用方传入的参数，从缓存cache中获取相应的特殊数据权限的脚本
	 *
	 * @param cache
	 * @param appId
	 * @param entityNum
	 * @param operationKey
	 * @param sbNotMatchTips
	 *
	 * @return String
	 */
	private static String resetScriptFromCache(String cache, String appId, String entityNum, String operationKey,
											   StringBuilder sbNotMatchTips) {
		// The tips buffer is cleared again, or replaced by a local one when null, so the append
		// below always has a target.
		if (sbNotMatchTips != null)
			sbNotMatchTips.setLength(0);
		else
			sbNotMatchTips = new StringBuilder(8);

		if (CacheMrg.isData(cache)) {
			// Reads the three-segment layout written with ifLoadScript true: rule JSON,
			// rule-object id, then name JSON. The script_ key prefix keeps four-segment records
			// out of this path.
			String[] arrSplitCache = cache.split(SPLIT_STR);
			String opRuleJson = arrSplitCache[0];
			String opRuleObjId = arrSplitCache[1];// 数据库中对应的最近的规则
			String opRuleNameJson = arrSplitCache[2];// 数据库中对应的最近的规则名称
			Map<String, String> opRuleNameMap = (Map) SerializationUtils.fromJsonString(opRuleNameJson, Map.class);
			String opRuleName = opRuleNameMap.get(RequestContext.get().getLang().name());
			if (StringUtils.isEmpty(opRuleName)) {
				opRuleName = opRuleNameMap.get("GLang");
				if (StringUtils.isEmpty(opRuleName)) {
					opRuleName = opRuleNameMap.get("zh_CN");
				}
			}
			sbNotMatchTips.append(opRuleName);

			// The exemption check and the org substitution use the request's current user, not the
			// userId passed to getSpecialDataPermScript.
			long userId = RequestContext.get().getCurrUserId();
			boolean isExcept = isExceptOrNot(userId, opRuleObjId);

			if (isExcept) {// 用户在排除项中
				 return "1=1";
			}

			// 用户满足限制逻辑脚本，返回对应的脚本信息
			FilterCondition fc = replaceDirectorChargeOrg(userId, null, entityNum, null, opRuleJson, opRuleObjId); // 将过滤逻辑中“我负责的组织”替换为实际值
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum); // 根据实体类型，获取对应类型的过滤参数
			// PermCommonUtil renders the rewritten condition as a script against the entity's
			// metadata.
			String scriptFromJson = PermCommonUtil.getDataRuleScriptFromFilterCond(dataEntityType, fc);

			return scriptFromJson;

		} else {
			return "1=1";
		}
	}

    /**
     * 从数据库中读取最新的特殊数据权限数据，并设置到缓存中
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @param operationKey
     * @param sbNotMatchTips
     *
     * @return
     */
	private static String loadSpecialDataPermRuleFromDB(Long userId, String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips) {
		String type4OpRuleObj = CacheMrg.getType4OperationRuleObj();

		// 从数据库读取策略配置数据
		StringBuilder sbSql = new StringBuilder();
		String localeId = RequestContext.get().getLang().toString();
		// Same query as in loadOperationRule but without the rule JSON column, because
		// loadOpRuleAndPutInCache reloads the rule itself by id.
		sbSql.append("SELECT opro.fid opruleobjid, opr.fid ruleid, opr.fname rulename_def,oprl.fname rulename ")
				.append("FROM t_perm_operationruleobj opro ").append("INNER JOIN t_perm_operationrule opr ")
				.append("ON opro.foperationruleid = opr.fid ")
				.append("LEFT JOIN t_perm_operationrule_l oprl ")
				.append("ON (opr.fid = oprl.fid AND oprl.flocaleid = '").append(localeId).append("') ")
				.append("WHERE opro.fentitytypeid = ? ").append("AND opro.fbizappid   = ? ")
				.append("AND opr.foperationkey = ? ").append("AND opro.fobjenabled = '1' ");

		Object[] params = {entityNum, appId, operationKey};

        return (String) DB.query(DBRoute.basedata, sbSql.toString(), params, rs -> {
			String cacheKey = String.format(CACHEKEY, userId, appId, entityNum, operationKey);
			// Only the first row is used. Its name columns are read, but the cached name comes
			// from loadOpRuleAndPutInCache.
			if (rs.next()) {
				String opRuleId = rs.getString("ruleid");
				String opRuleName = rs.getString("rulename");
				opRuleName = opRuleName == null ? rs.getString("rulename_def") : opRuleName;
				String opRuleObjId = rs.getString("opruleobjid");

				// Unlike loadOperationRule, no exemption check happens before caching, so the
				// record is stored for exempt users as well.
				return loadOpRuleAndPutInCache(cacheKey, opRuleId, opRuleObjId, sbNotMatchTips, true);
			} else {
				// 防止缓存穿透，标记为已加载
				logger.debug("[loadSpecialDataPermRuleFromDB]读取数据库配置成功但没有相关配置，并设置缓存 type = " + type4OpRuleObj
						+ ", key = " + cacheKey + ", value = " + "PERM_DATA_LOADED");
				CacheMrg.loaded(type4OpRuleObj, cacheKey);

				// The marker is returned as well, so the caller receives a non-null value to hand
				// to resetScriptFromCache.
				return "PERM_DATA_LOADED";
            }
        });
    }


    /**
     * 判断传入pkId满足哪些特殊数据权限
     * @param userId   用户ID
     * @param formNum  用户处于的表单
     * @param operationKey 操作
     * @param pkIds  需要判断是否满足特殊数据权限的单据ID
     * @param sbNotMatchTips 提示用户，pkIds中某些单据不满足哪些特殊数据权限
     * @return  传入pkId满足哪些特殊数据权限
     */
	public static Map<Object, Boolean> checkOperationRule(Long userId, String formNum, String operationKey,
                                                          List<Object> pkIds, StringBuilder sbNotMatchTips) {
        // The caller's buffer receives the rule names of every app checked, joined by commas.
        if (sbNotMatchTips == null) {
            sbNotMatchTips = new StringBuilder(8);
        }


        Map<Object, Boolean> result = new HashMap<Object, Boolean>(8);

        // With missing input an empty map is returned, so callers see no entries at all rather
        // than FALSE for each id.
        if (userId == null || StringUtils.isEmpty(formNum) || StringUtils.isEmpty(operationKey) || pkIds == null || pkIds.isEmpty()) {
            return result;
        }

        // Every id starts as FALSE and is set to TRUE only if it passes the combined rule below.
        for (Object pkId : pkIds) {
            result.put(pkId, Boolean.FALSE);
        }

        // The form number is mapped to its entity type id for metadata and rule lookup, while the
        // menu query below still uses the form number.
        String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
        Set<String> allCheckPermAppIds = new HashSet<String>(8);

        Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel();
        String originalAppId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
        //获取原应用
        originalAppId = extAppOrgnlAppMap.get(originalAppId);
        allCheckPermAppIds.add(originalAppId);

        PermissionControlType permissionControlType = FormHelper.getPermissionControlType(entityNum);

        // Apps the entity is published to are checked as well.
        List<String> publishAppIds = permissionControlType.getPublishApps();
        if (publishAppIds != null && (!publishAppIds.isEmpty())) {
            allCheckPermAppIds.addAll(publishAppIds);
        }

        //获取支持的菜单应用与表单的应用。例如新单据，但是没有发布到其任何应用下。若有权限运行原应用，应该让其正常可用
        StringBuilder queryMenuSql = new StringBuilder("select app.fid appid ")
                .append(" from t_meta_menuruntime mr ")
                .append(" inner join t_meta_bizapp app on(app.fnumber = mr.fappid) ")
                .append(" where fformid = ? ");

        // Apps whose runtime menu contains this form are added, so a form reachable only through a
        // menu is still checked.
        Set<String> menuAppIds = DB.query(DBRoute.meta, queryMenuSql.toString(), new Object[]{formNum}, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                Set<String> set = new HashSet<String>(8);
                while (rs.next()) {
                    String appId = rs.getString("appid");
                    set.add(appId);
                }
                return set;
            }
        });

        allCheckPermAppIds.addAll(menuAppIds);

        //没有找到checkPermAppId，则返回无权限
        if (allCheckPermAppIds.isEmpty()) {
            logger.warn("OperationRuleObjCache.checkOperationRule: checkPermAppId Not Found!");
            return result;
        }

        QFilter allSpecialDataPermFilters = null;

        StringBuilder tempNotMatchTips = null;
        // Because a HashSet is iterated, the order of apps, and so the order of the tips, is not
        // fixed.
        for (String checkPermAppId : allCheckPermAppIds) {
            if (StringUtils.isEmpty(checkPermAppId)) {
                continue;
            }

            // Each id is normalized in the same way as in getSpecialDataPermScript before the
            // per-app rule lookup.
            checkPermAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(checkPermAppId);
            checkPermAppId = PermCommonUtil.getCheckPermAppId_old(checkPermAppId, entityNum);

            // A fresh buffer is used per app, because queryOperationRule clears the buffer it is
            // given.
            tempNotMatchTips = new StringBuilder();
            QFilter filter = (QFilter) queryOperationRule(userId, checkPermAppId,
                    entityNum, operationKey, tempNotMatchTips, true);

            if (sbNotMatchTips.length() != 0) {
                sbNotMatchTips.append(",");
            }
            sbNotMatchTips.append(tempNotMatchTips);

            // A null filter means this app has no rule configured. That alone makes every id pass,
            // so the loop stops.
            if (filter == null) {
                allSpecialDataPermFilters = null;
                break;
            } else {
                // Filters from different apps are joined with or, so passing any one app's rule is
                // enough. Example: a rule of status = C from app A and an exempt user's 1=1 from
                // app B combine into status = C or 1=1, which passes every id.
                if (allSpecialDataPermFilters == null) {
                    allSpecialDataPermFilters = filter;
                } else {
                    allSpecialDataPermFilters.or(filter);
                }

            }
        }

        if (allSpecialDataPermFilters == null) {
            for (Object pkId : pkIds) {
                result.put(pkId, Boolean.TRUE);
            }
            return result;
        }

        // Restricts the query to the given ids, so only those rows are fetched.
        allSpecialDataPermFilters.and(new QFilter("id", "in", pkIds));

        // Ids returned by the query pass. Ids that are missing, because they fail the rule or do
        // not exist, stay FALSE.
        DynamicObjectCollection dObjColl = QueryServiceHelper.query(entityNum, "id", allSpecialDataPermFilters.toArray());
        if (dObjColl != null && (!dObjColl.isEmpty())) {
            for (DynamicObject dObj : dObjColl) {
                if (dObj == null) {
                    continue;
                }

                Object pkId = dObj.get("id");
                if (pkId == null) {
                    continue;
                }

                result.put(pkId, Boolean.TRUE);
            }
        }

        return result;
    }


    /**
     * 根据调用方传入的参数，获取相应的特殊数据权限的脚本，增加错误消息返回
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @param operationKey
     * @return
     */
    public static PermResult getSpecialDataPermScript(Long userId, String appId, String entityNum, String operationKey) {

        // On success the result has code 0, the script and the prompt. On failure it has code -1,
        // the exception message and an empty script.
        PermResult permResult = new PermResult();
        StringBuilder sbRuleName = new StringBuilder();
        String specialDataPermScript = "";
        try {

            specialDataPermScript = getSpecialDataPermScript(userId, appId, entityNum, operationKey, sbRuleName);
            permResult.setCode(0);
            // The prompt is built from the arguments as passed, not from the number-to-id mapping
            // done inside the script lookup.
            permResult.setMsg(getPromptStr(appId, entityNum, operationKey, sbRuleName));
            permResult.setData(specialDataPermScript);
            return permResult;
        } catch (Exception e) {
            logger.error(e);
            permResult.setCode(-1);
            permResult.setMsg(e.getMessage());
            permResult.setData("");
        }


        return permResult;
    }


    /**
     * 根据调用方传入的参数，获取相应的特殊数据权限的过滤条件，增加错误消息返回
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @param operationKey
     * @return
     */
    public static PermResult getSpecialDataPermFilter(Long userId, String appId, String entityNum, String operationKey) {

        PermResult permResult = new PermResult();

        try {

            // Normalizes the app and entity in the same way as the script overload, then asks
            // queryOperationRule for the QFilter form. Null data means no rule applies.
            String realAppId= PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            String realEntityNum=FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
            String checkPermAppId=PermCommonUtil.getCheckPermAppId_old(realAppId,realEntityNum);
            StringBuilder sbRuleName = new StringBuilder();
            // Unlike the script path, the exemption checks here use the userId passed in. A null
            // user is resolved inside queryOperationRule.
            QFilter qfilter = (QFilter) queryOperationRule(userId, checkPermAppId,
                    realEntityNum, operationKey, sbRuleName, true);
            permResult.setCode(0);
            permResult.setMsg(getPromptStr(appId, entityNum, operationKey, sbRuleName));
            permResult.setData(qfilter);

        } catch (Exception e) {
            logger.error(e);
            permResult.setCode(-1);
            permResult.setMsg(e.getMessage());
            permResult.setData(null);
        }


        return permResult;
    }


    private static String getPromptStr(String appId, String entityNum, String operationKey, StringBuilder sbRuleName) {
        // This class is the default extension, so without a registered plugin the prompt comes
        // from getSpecialDataPermPrompt below.
        ISpecialDataPermExt defaultSpecialDataPermExt = new OperationRuleObjCache();

        String notProvidedPromptStr = "SpecialDataPerm CustomPromt is not provided";
        try {
            PluginProxy<ISpecialDataPermExt> pluginProxy = PluginProxy.create(defaultSpecialDataPermExt,
                    ISpecialDataPermExt.class, "kd.bos.permission.api.ext.ISpecialDataPermExt");


            // The call fills SpecialDataPermPromptArgs with the ids, the rule name and the
            // localized app, entity and operation names, then asks the extension for its text.
            PluginCall<ISpecialDataPermExt, String> call = p ->
            {
                if (p != null) {
                    SpecialDataPermPromptArgs args = new SpecialDataPermPromptArgs();
                    args.setAppId(appId);
                    args.setEntityNum(entityNum);
                    args.setOperateKey(operationKey);
                    if (sbRuleName != null) {
                        args.setRuleName(sbRuleName.toString());
                    }
                    // Errors while looking up names are only logged, so the extension still runs
                    // with whatever names were already set.
                    try {

                        AppInfo appInfo = AppHelper.getMetaAppInfo(appId);
                        String appName = null == appInfo ? "" : appInfo.getName().getLocaleValue();
                        args.setAppName(appName);

                        String entityName = EntityMetadataCache.getDataEntityType(entityNum).getDisplayName().getLocaleValue();
                        args.setEntityName(entityName);
                        Map<String, Object> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entityNum, operationKey);
                        Object opNameObj = dataEntityOperate.get("name");
                        String operateName = "";
                        // The operation name is read only when the metadata stores it as a map of
                        // locales; otherwise it stays empty.
                        if (opNameObj instanceof Map) {
                            LocaleString lstrOpName = LocaleString.fromMap((Map) opNameObj);
                            operateName = lstrOpName.getLocaleValue();
                        }
                        args.setOperateName(operateName);
                    } catch (Exception e) {
                        logger.error(e);
                    }
                    String tempPromptStr = p.getSpecialDataPermPrompt(args);
                    // An empty prompt from an extension is replaced by the fixed fallback text.
                    if (StringUtils.isEmpty(tempPromptStr)) {
                        tempPromptStr = "SpecialDataPerm CustomPromt is not provided";
                    }
                    return tempPromptStr;
                } else {
                    return "SpecialDataPerm CustomPromt is not provided";
                }
            };

            List<String> pluginResults = pluginProxy.callReplaceIfPresent(call);
            if(pluginResults == null || pluginResults.isEmpty()) {
                return "SpecialDataPerm CustomPromt is not provided";
			}
			
			// Only the first plugin result is used.
			String customPrompt = pluginResults.get(0);
			if (StringUtils.isEmpty(customPrompt)) {
				logger.error("SpecialDataPerm CustomPromt is not provided");
				return "SpecialDataPerm CustomPromt is not provided";
			} else {
				return customPrompt;
			}
        } catch (Exception e) {
        	// Any failure while creating or calling the proxy ends in the fallback text.
        	logger.info("OperationRuleObjCache_getPromptStr_error",e);
            return "SpecialDataPerm CustomPromt is not provided";
        }
    }


    @Override
    public String getSpecialDataPermPrompt(SpecialDataPermPromptArgs args) {
        // Formats the localized message with the rule name held in args. RuleNameNotFound is used
        // when no name was recorded, for example when the user was exempt on a fresh load.
        String ruleName = args.getRuleName();
        String ruleNameStr = StringUtils.isEmpty(ruleName) ? "RuleNameNotFound" : ruleName;
        String finalPromptStr = ResManager.loadKDString("您没有特殊数据权限（%s）。",
                "OperationRuleObjCache_3", "bos-permission-cache", new Object[]{ruleNameStr});

        return finalPromptStr;
    }

}
