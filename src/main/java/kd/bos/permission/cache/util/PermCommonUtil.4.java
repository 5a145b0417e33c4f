/*
 * Resolves permission-checking settings for an entity: which apps to check permissions under,
 * which permission dimension type applies, which field holds the controlling org or dimension
 * value, and which org function or org view scheme that field uses. Most lookups start from the
 * entity's MainEntityType and its PermissionControlType. needDimControl acts as the shared gate:
 * getCheckPermOrg and getCheckPermDimObjFieldKey return null when it fails. The org-function and
 * view-scheme getters build on getCheckPermOrg and fall back to the business-unit function "15"
 * when no usable org field is found. The other methods are stateless helpers over the metadata
 * database and caches.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.extplugin.PluginCall;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.ext.IPermCtrlTypeExt;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.model.perm.req.permctrltype.GetSuitableDimTypeReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetSuitableDimTypeResp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 权限缓存工具类（主要涉及到不同模块的引用该工具类，减少依赖选用的工具类）
 */
public class PermCommonUtil {
	/**
	 * Shared logger; lookup failures in this class are logged here and not rethrown, so callers
	 * see empty or default results instead.
	 */
	private static final Log logger = LogFactory.getLog(PermCommonUtil.class);

	/**
	 * 获取权限校验方案应用ID，一般用于根据权限方案应用ID获取对应PermObjType、IsolationSetIdList，进行数据权限校验的场景
	 * 
	 * @param curAppId
	 *            当前执行业务的 appId，权限校验时，入参为标识当前业务的appId
	 * @param entityNum
	 *            功能标识
	 */
	@SdkInternal
	public static String getCheckPermAppId2(String curAppId, String entityNum, Map<String, Object> paramMap) {
		// The system parameter defaults to true, so the map-based path below runs unless the
		// parameter is explicitly turned off.
		boolean enableOldLogic = hasEnabledSomethingBySysCustomParam("bos_perm_dr_checkpermappid_oldlogic", true);
		if (!enableOldLogic) {
			return getCheckPermAppId(curAppId, entityNum);
		}
		// The single entity is wrapped in a list so it can go through the batch resolver; the
		// result is then read back by the same entity number.
		List<String> entityNums = new ArrayList<>();
		entityNums.add(entityNum);
		Map<String, String> checkPermEntityAppMap = getCheckPermEntityAppMap2New(curAppId, entityNums, paramMap);
		String checkPermAppId = checkPermEntityAppMap.get(entityNum);
		return checkPermAppId;
	}

	/**
	 * 获取功能所属所有订阅应用
	 * 
	 * @param pFormNum
	 *            功能标识
	 * @return
	 */
	@SdkInternal
	public static List<String> getAllCheckPermAppIds(String pFormNum) {
		// A set is used so that the original app and a publish app with the same id are kept once;
		// the list returned at the end is built from it, so its order is not fixed.
		Set<String> allCheckPermAppIds = new HashSet<>(8);
		String entityNum = "";
		try {
			// The form number is mapped to its entity type id, and all later lookups use that
			// entity; if the form config cannot be read, an empty list is returned and nothing
			// else is resolved.
			entityNum = FormMetadataCache.getFormConfig(pFormNum).getEntityTypeId();
		} catch (Exception e) {
			logger.warn(e);
			return new ArrayList<>(0);
		}

		Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel();
		// 原生基线应用ID
		String originalAppId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
		// An extension app is mapped to its original app through the relation map; when there is
		// no entry, the raw app id of the form is kept.
		String newOriginalAppId = extAppOrgnlAppMap.get(originalAppId);
		if (StringUtils.isEmpty(newOriginalAppId)) {
			// On a miss, the relation map is fetched again with getExtAppAndOrgnlAppRel(null,
			// true) before falling back to the raw app id.
			extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(null, true);
			newOriginalAppId = extAppOrgnlAppMap.get(originalAppId);
			if (StringUtils.isEmpty(newOriginalAppId)) {
				allCheckPermAppIds.add(originalAppId);
			} else {
				allCheckPermAppIds.add(newOriginalAppId);
			}
		} else {
			allCheckPermAppIds.add(newOriginalAppId);
		}

		// 发布应用ID集合（这里有可能脏数据）
		PermissionControlType permissionControlType = FormHelper.getPermissionControlType(entityNum);
		// Publish apps are read from the entity's permission control type and may include stale
		// entries, so they are filtered before being added.
		List<String> publishAppIds = permissionControlType.getPublishApps();
		// 去除无效的发布应用
		publishAppIds = removeInvalidPublishAppIds(publishAppIds, entityNum);
		if (publishAppIds != null && publishAppIds.isEmpty() == false) {
			allCheckPermAppIds.addAll(publishAppIds);
		}

		// Blank ids are dropped, and so is any id for which AppMetadataCache.getAppInfo throws;
		// only apps with readable metadata are returned.
		Iterator<String> iterator = allCheckPermAppIds.iterator();
		while (iterator.hasNext()) {
			String appId = iterator.next();
			if (StringUtils.isEmpty(appId)) {
				iterator.remove();
				continue;
			}
			try {
				AppMetadataCache.getAppInfo(appId);
			} catch (Exception e) {
				iterator.remove();
			}
		}
		logger.debug("PermCommonUtil.getAllCheckPermAppIds(" + pFormNum + "):" + allCheckPermAppIds);
		return new ArrayList<>(allCheckPermAppIds);
	}

	/**
	 * Works on a copy, so the caller's publish list is never changed; an empty or null list, or a
	 * blank entity number, gives a new empty list.
	 */
	private static List<String> removeInvalidPublishAppIds(List<String> publishAppIds, String entityNum) {
		if (publishAppIds == null || publishAppIds.isEmpty() == true || StringUtils.isEmpty(entityNum) == true) {
			return new ArrayList<>(0);
		}
		List<String> resultList = new ArrayList<>(publishAppIds);
		Iterator<String> iterator = resultList.iterator();
		while (iterator.hasNext()) {
			String appId = iterator.next();
			try {
				// A publish app is removed when checkPermInAllUserApp reports true for it; if that
				// check throws, the error is logged and the app is kept.
				boolean checkPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(appId, entityNum);
				if (checkPermInAllUserApp) {
					// 全民订阅，但分发到别的应用
					iterator.remove();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		return resultList;
	}
	
	
	@SdkInternal
	public static List<String> str2List(String str) {
		// Splits on commas and drops empty pieces, so "a,,b," becomes [a, b]; the input must be
		// non-null.
		List<String> list = new ArrayList<>();
		String[] strArray = str.split(",");
		for (String s1 : strArray) {
			if (s1 != null && s1.length() > 0) {
				list.add(s1);
			}
		}
		return list;
	}
	@SdkInternal
	public static String list2Str(List<String> list) {
		// A null or empty list gives an empty string; otherwise items are joined with single
		// commas, so [a, b] becomes "a,b". Empty items are not skipped, so it is not an exact
		// inverse of str2List.
		if (list == null || list.isEmpty()) {
			return "";
		}
		StringBuilder sbStr = new StringBuilder();
		for (String s : list) {
			if (sbStr.length() > 0) {
				sbStr.append(',');
			}
			sbStr.append(s);
		}
		return sbStr.toString();
	}
	
	/**
	 * 取所有全民订阅的应用appId
	 * @return
	 */
	@SdkInternal
	public static List<String> getAllUserAppIds() {
		StringBuilder sql = new StringBuilder();
		sql.append("select a.fid, a.falluserapp aAllUserApp, b.falluserapp bAllUserApp");
		sql.append(" from t_meta_bizapp a");
		// The left join keeps every app in t_meta_bizapp even when it has no runtime row; in that
		// case the runtime column is null.
		sql.append(" left join t_meta_appruntime b on a.fid = b.fid ");
		List<String> result = DB.query(DBRoute.meta, sql.toString(), null, new ResultSetHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> list = new ArrayList<>(20);
				while (rs.next()) {
					String appId = rs.getString("fid");
					String aAllUserApp = rs.getString("aAllUserApp");
					String bAllUserApp = rs.getString("bAllUserApp");
					// The runtime flag takes precedence when it is non-empty; otherwise the
					// design-time flag is used. Only the exact value "1" marks an all-user app.
					String allUserApp = StringUtils.isEmpty(bAllUserApp) ? aAllUserApp : bAllUserApp;
					if (Objects.equals("1", allUserApp) == false) {
						continue;
					}
					list.add(appId);
				}
				return list;
			}
		});
		return result;
	}
	@SdkInternal
	public static String getDimTypeName(String dimType) {
		// Normalizes the given dimension type first, then uses element 0 (the resolved type
		// number) to get the display name; an unresolvable type gives "" as the number.
		String[] suitableDimType = getSuitableDimType(dimType);
		dimType = suitableDimType[0];
		return IsoDimHelper.getPermCtrlTypeName(dimType);
	}
	
	/** 
	 * 取到最适合的维度类型，若不存在则取默认维度 
	 * @param dimType
	 * @return
	 */
	public static String[] getSuitableDimType(String dimType) {
		// Single-dimension lookup, so "DIM_NULL" is treated as the org dimension (see the resolver
		// below).
		return getSuitableDimType(dimType, false);
	}
	/** 
	 * 取到最适合的维度类型，若不存在则取默认维度 
	 * @param dimType 某个应用维度
	 * @param multiDim 是否多维
	 * @return
	 */
	public static String[] getSuitableDimType(String dimType, boolean multiDim) {
		try {
			// An extension plugin of IPermCtrlTypeExt can replace the built-in resolution; when
			// none is registered or all return null, the built-in lookup at the end is used.
			PluginProxy<IPermCtrlTypeExt> pluginProxy = //
					PluginProxy.create(null, IPermCtrlTypeExt.class, "kd.bos.permission.api.ext.IPermCtrlTypeExt", null);
			PluginCall<IPermCtrlTypeExt, GetSuitableDimTypeResp> call = //
					plugin -> _lambda$getSuitableDimType$11(dimType, multiDim, (IPermCtrlTypeExt) plugin);
			List<GetSuitableDimTypeResp> pluginResults = pluginProxy.callReplaceIfPresent(call);
			if (null != pluginResults && false == pluginResults.isEmpty()) {
				// Null responses are discarded and the first remaining one wins; any exception
				// from the plugin path is only logged, and the built-in lookup still runs.
				pluginResults.removeIf(x -> null == x);
				if (null != pluginResults && false == pluginResults.isEmpty()) {
					return pluginResults.get(0).getSuitableDimType();
				}
			}
		} catch (Exception e) {
			logger.warn("PermCommonUtil.getSuitableDimType error.", e);
		}
		return getGetSuitableDimTypeResp(new GetSuitableDimTypeReq(dimType, multiDim)).getSuitableDimType();
	}
	
	/**
	 * 取到最适合的维度类型，若不存在则取默认维度
	 * 
	 * @param req
	 * @return String[] {维度类型编号,维度实体标识,维度类型数据的ID,维度类型数据的名称}
	 */
	private static GetSuitableDimTypeResp getGetSuitableDimTypeResp(GetSuitableDimTypeReq req) {
		
		// The request carries the dimension type as its ext identity; a blank value gives four
		// empty strings rather than null, so callers can index the array safely.
		String dimType = req.getExtIdentity();
		if (StringUtils.isEmpty(dimType)) {
			return new GetSuitableDimTypeResp(new String[] { "", "", "", "" });
		}
		boolean multiDim = req.isMultiDim();
		
		// 单维兼容“DIM_NULL”维度
		if (false == multiDim && dimType.equals("DIM_NULL")) {
			// Only in single-dimension mode, "DIM_NULL" is mapped to the org dimension with entity
			// bos_org and a localized name; in multi-dimension mode it goes through the normal
			// lookup.
			return new GetSuitableDimTypeResp(new String[] { "DIM_ORG", "bos_org", "DIM_ORG", ResManager.loadKDString("组织","PermCommonUtil_0", "bos-permission-cache", new Object[0]) });
		}
		
		// First tries the value as a perm_ctrltype number; e.g. a number X matching a row with
		// entity E, id I, name N gives [X, E, I, N].
		DynamicObject dObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "bizobjectid.id,id,name",
				new QFilter[] { new QFilter("number", "=", dimType) });
		if (dObj != null) {
			String dimTypeEntNum = dObj.getString("bizobjectid.id"); // 维度实体标识
			String id = dObj.getString("id");
			String name = dObj.getString("name");
			return new GetSuitableDimTypeResp(new String[] { dimType, dimTypeEntNum, id, name });
		}
		
		// Otherwise tries the value as the dimension's entity id; e.g. entity E matching a row
		// numbered X gives [X, E, I, N], so both inputs normalize to the same array order.
		dObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype",
				"number,id,name",
				new QFilter[] { new QFilter("bizobjectid", "=", dimType) });
		if (dObj != null) {
			String newDimType = dObj.getString("number");
			String id = dObj.getString("id");
			String name = dObj.getString("name");
			return new GetSuitableDimTypeResp(new String[] { newDimType, dimType, id, name });
		}

		return new GetSuitableDimTypeResp(new String[] { "", "", "", "" });
	}
	
	/**
	 * 实体根据权限方案，是否要控制功能列表和数据列表的显示
	 * 
	 * @param entityNum
	 *            实体标识
	 * @return true：要控制显示；false：不控制
	 */
	@SuppressWarnings("deprecation")
	@SdkInternal
	public static boolean needDimControl(String entityNum) {
		// Returns true only when the entity exists, function control is on, the dimension is not
		// "DIM_NULL", and a dimension field is available to filter by.
		if (StringUtils.isEmpty(entityNum)) {
			return false;
		}
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		if (dataEntityType == null) {
			return false;
		}
		PermissionControlType permissionControlType = dataEntityType.getPermissionControlType();
		boolean controlFunction = permissionControlType.isControlFunction();
		if (!controlFunction) {
			return false;
		}
		String dimension = permissionControlType.getDimension();
		if ("DIM_NULL".equals(dimension)) {
			return false;
		}
		// For the org dimension, the entity's main business org counts as the field when no data
		// dimension field is set; other dimensions require the data dimension field itself.
		if ("DIM_ORG".equals(dimension)) { // 当纬度为组织时，展现列字段为主业务组织或组织字段
			String dataDimensionField = permissionControlType.getDataDimensionField();
			String mainOrg = dataEntityType.getMainOrg();
			if (StringUtils.isEmpty(dataDimensionField) && StringUtils.isEmpty(mainOrg)) {
				return false;
			}
		} else {
			String dataDimensionField = permissionControlType.getDataDimensionField();
			if (StringUtils.isEmpty(dataDimensionField)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 根据功能获取权限方案组织视图方案的id
	 * 
	 * @param entityNum
	 *            功能实体
	 * @return 组织视图方案标识
	 */
	public static String getPermOrgViewScheme(String entityNum) {
		// "1" selects the first (main) permission control field row; "2" would select the
		// assistant row.
		return getPermOrgViewScheme(entityNum, "1");
	}

	/**
	 * 
	 * 功能描述: 根据功能获取权限控制组织字段的原始组织职能
	 * 
	 * @return
	 */
	public static String getOriginalOrgFuncId(String entityNum) {
		return getPermOriginalOrgFuncId(entityNum, "1");
	}

	/**
	 * 
	 * 功能描述: 根据功能获取权限控制组织字段的组织职能
	 * 
	 * @return
	 */
	public static String getPermOrgFuncId(String entityNum) {
		return getPermOrgFuncId(entityNum, "1");
	}

	/**
	 * 
	 * 功能描述: 根据组织视图方案编码获取其名称
	 * 
	 * @return
	 */
	@SdkInternal
	public static Map<String, String> getPermOrgFuncNameMap(Set<String> orgViewSet) {
		if (null == orgViewSet || orgViewSet.isEmpty()) {
			return new HashMap<>(1);
		}
		// Loads org-function records whose fnumber is in the given set and keys the result by
		// fnumber; numbers with no record are absent from the map, and an empty or null input
		// gives an empty map.
		Map<Object, DynamicObject> bos_org_biz = BusinessDataServiceHelper.loadFromCache("bos_org_biz", "fnumber, fname",
				new QFilter[] { new QFilter("fnumber", "in", orgViewSet) });
		if (null == bos_org_biz || bos_org_biz.isEmpty()) {
			return new HashMap<>(1);
		}

		Map<String, String> map = new HashMap<>(8);
		for (Map.Entry<Object, DynamicObject> mm : bos_org_biz.entrySet()) {
			DynamicObject value = mm.getValue();
			if (null == value) {
				continue;
			}
			map.put(value.getString("fnumber"), value.getString("fname"));
		}
		return map;
	}

	/**
	 * 获取实体对应权限方案中的权限控制组织字段.
	 * 
	 * @param entityNum
	 *            实体标识
	 * @param permCtrlFieldSeq
	 *            数据权限控制字段行号
	 * @return 数据权限过滤字段或null：没有相关过滤条件
	 */
	@Deprecated
	public static String getCheckPermOrg(String entityNum, String permCtrlFieldSeq) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		return getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
	}

	/**
	 * 获取checkorg，默认为第一行
	 * 
	 * @param entityNum
	 * @return
	 */
	@Deprecated
	public static String getCheckPermOrg(String entityNum) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		return getCheckPermOrg(dataEntityType, "1");
	}

	/**
	 * 获取checkorg, 默认为第一行
	 * 
	 * @param dataEntityType
	 * @return
	 */
	@Deprecated
	public static String getCheckPermOrg(MainEntityType dataEntityType) {
		return getCheckPermOrg(dataEntityType, "1");
	}

	@Deprecated
	public static String getCheckPermOrg(MainEntityType dataEntityType, String permCtrlFieldSeq) {
		PermissionControlType permCtrlType = dataEntityType.getPermissionControlType();
		String entityNum = dataEntityType.getName();

		if (!"1".equals(permCtrlFieldSeq) && !"2".equals(permCtrlFieldSeq)) {
			return null;
		}

		if (!needDimControl(entityNum)) {
			return null;
		}

		if (!"DIM_ORG".equals(permCtrlType.getDimension())) {
			return null;
		}

		String orgFieldKey = null;
		// Row "2" uses only the assistant dimension field, with no fallback; row "1" uses the data
		// dimension field, or the main business org when that is blank.
		if ("2".equals(permCtrlFieldSeq)) {
			String assistDimField = permCtrlType.getDataAssistDimensionField();
			if (StringUtils.isEmpty(assistDimField)) {
				return null;
			}
			orgFieldKey = assistDimField;
		} else {
			String mainDimField = permCtrlType.getDataDimensionField();
			if (StringUtils.isEmpty(mainDimField)) { // 未配置维度字段时取主业务组织
				String mainOrg = dataEntityType.getMainOrg();
				if (StringUtils.isEmpty(mainOrg)) { // 主业务组织也不存在时
					return null;
				}
				orgFieldKey = mainOrg;
			} else {
				orgFieldKey = mainDimField;
			}
		}

		// A field key stored as the literal text "null" in any case is returned as an empty
		// string, so the callers' isEmpty checks treat it as not configured.
		if ("null".equalsIgnoreCase(orgFieldKey)) {
			return "";
		}

		return orgFieldKey;
	}

	/**
	 * 取 CheckPerm 对应的对象字段key（目标基础资料业务主键）
	 *
	 * @param entityNum
	 * @return filterNum
	 */
	@SdkInternal
	public static String getCheckPermDimObjFieldKey(String entityNum) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		return getCheckPermDimObjFieldKey(dataEntityType, "1");
	}

	/**
	 * 取 CheckPerm 对应的对象字段key（目标基础资料业务主键）. <br/>
	 * 组织维度时按组织字段取值，其它维度取对应行的维度字段；未配置则返回空。
	 *
	 * @param dataEntityType 实体元数据
	 * @param permCtrlFieldSeq 权限字段序号
	 * @return filterNum
	 */
	@SuppressWarnings("deprecation")
	@SdkInternal
	public static String getCheckPermDimObjFieldKey(MainEntityType dataEntityType, String permCtrlFieldSeq) {
		// Same gating as getCheckPermOrg, but for non-org dimensions it returns the dimension
		// field of the chosen row; the org dimension is delegated to getCheckPermOrg so the
		// main-org fallback still applies.
		PermissionControlType permCtrlType = dataEntityType.getPermissionControlType();
		String entityNum = dataEntityType.getName();
		if (!"1".equals(permCtrlFieldSeq) && !"2".equals(permCtrlFieldSeq)) {
			return null;
		}
		if (!needDimControl(entityNum)) {
			return null;
		}
		if ("DIM_ORG".equals(permCtrlType.getDimension())) {
			return getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
		}
		String dimObjFieldKey = null;
		if ("2".equals(permCtrlFieldSeq)) {
			String assistDimField = permCtrlType.getDataAssistDimensionField();
			if (StringUtils.isEmpty(assistDimField)) {
				return null;
			}
			dimObjFieldKey = assistDimField;
		} else {
			// Unlike the org case, row "1" has no main-org fallback: a blank data dimension field
			// returns null.
			String mainDimField = permCtrlType.getDataDimensionField();
			if (!StringUtils.isEmpty(mainDimField)) {
				dimObjFieldKey = mainDimField;
			}else {
				return null;
			}
		}
		if ("null".equalsIgnoreCase(dimObjFieldKey)) {
			return "";
		}
		return dimObjFieldKey;
	}

	/**
	 * 通过checkperm字段获取原始组织职能
	 * 
	 * @param entityNum
	 *            实体标识
	 * @param permCtrlFieldSeq
	 *            数据权限控制字段行号
	 * @return 组织职能，无组织字段时返回空字符串
	 */
	public static String getPermOriginalOrgFuncId(String entityNum, String permCtrlFieldSeq) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		// Returns "" when there is no org field or the entity has no property with that key; a
		// property that is neither OrgProp nor MulBasedataProp gives null.
		String orgFieldKey = getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
		if (StringUtils.isEmpty(orgFieldKey)) {
			return "";
		}

		String orgFunc = null;
		DynamicProperty property = dataEntityType.getProperty(orgFieldKey);
		if (property == null) {
			return "";
		}
		if (property instanceof OrgProp) {
			OrgProp orgProp = (OrgProp) property;
			orgFunc = orgProp.getOrgFunc();
		} else if (property instanceof MulBasedataProp) {
			MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
			orgFunc = mulBasedataProp.getOrgFunc();
		}

		return orgFunc;
	}

	/**
	 * 通过checkperm字段获取权限方案用到的组织职能
	 * 
	 * @param entityNum
	 *            实体标识
	 * @param permCtrlFieldSeq
	 *            数据权限控制字段行号
	 * @return 组织职能，无则返回业务单元职能"15"
	 */
	public static String getPermOrgFuncId(String entityNum, String permCtrlFieldSeq) {
		// Business-unit org function id used as the default whenever no field, property or
		// function can be resolved.
		final String ORGFUNCID_BIZUNIT = "15";
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		String orgFieldKey = getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
		if (StringUtils.isEmpty(orgFieldKey)) {
			return ORGFUNCID_BIZUNIT;
		}

		String orgFunc = null;
		DynamicProperty property = dataEntityType.getProperty(orgFieldKey);
		if (property == null) {
			return ORGFUNCID_BIZUNIT;
		}
		if (property instanceof OrgProp) {
			OrgProp orgProp = (OrgProp) property;
			orgFunc = orgProp.getOrgFunc();
		} else if (property instanceof MulBasedataProp) {
			MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
			orgFunc = mulBasedataProp.getOrgFunc();
		}
		// The default also applies when the field exists but has no org function configured, so
		// the result is never empty.
		if (StringUtils.isEmpty(orgFunc)) {
			return ORGFUNCID_BIZUNIT;
		}
		return orgFunc;
	}

	/**
	 * 根据功能及checkperm，获取权限方案用到的组织视图方案
	 * 
	 * @param entityNum
	 *            功能实体标识
	 * @param permCtrlFieldSeq
	 *            数据权限控制字段行号
	 * @return 组织视图方案标识
	 */
	public static String getPermOrgViewScheme(String entityNum, String permCtrlFieldSeq) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		return getPermOrgViewScheme(dataEntityType, permCtrlFieldSeq);
	}

	/**
	 * 根据功能实体，获取checkperm下的组织视图方案
	 * 
	 * @param dataEntityType
	 *            功能实体
	 * @return 组织视图方案标识
	 */
	public static String getPermOrgViewScheme(MainEntityType dataEntityType) {
		return getPermOrgViewScheme(dataEntityType, "1");
	}

	/**
	 * 获取权限方案对应的组织视图方案的id
	 * 
	 * @param dataEntityType
	 *            实体
	 * @param permCtrlFieldSeq
	 *            数据权限控制字段Seq
	 * @return 组织视图方案标识
	 */
	public static String getPermOrgViewScheme(MainEntityType dataEntityType, String permCtrlFieldSeq) {
		final String ORGFUNCID_BIZUNIT = "15";
		// With no org field resolved, the business-unit function id is returned in place of a
		// scheme number.
		String orgFieldKey = getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
		if (StringUtils.isEmpty(orgFieldKey)) {
			return ORGFUNCID_BIZUNIT;
		}
		return getPermOrgViewSchemeByOrgField(dataEntityType, orgFieldKey);
	}

	/**
	 * 根据实体和组织字段，获取组织视图方案
	 * 
	 * @param entityNum
	 *            功能实体标识
	 * @param orgFieldKey
	 *            组织字段主属性key
	 * @return 组织视图方案标识
	 */
	public static String getPermOrgViewSchemeByOrgField(String entityNum, String orgFieldKey) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		return getPermOrgViewSchemeByOrgField(dataEntityType, orgFieldKey);
	}

	/**
	 * 根据实体属性和组织字段，获取组织视图方案.
	 * 
	 * @param dataEntityType
	 *            实体属性
	 * @param orgFieldKey
	 *            组织字段主属性key
	 * @return 组织视图方案标识
	 */
	public static String getPermOrgViewSchemeByOrgField(MainEntityType dataEntityType, String orgFieldKey) {
		final String ORGFUNCID_BIZUNIT = "15";
		OrgProp orgProp = null;
		// A multi-select basedata field returns its org function directly, without a view-scheme
		// lookup or the "15" default, so it can return an empty value.
		DynamicProperty property = dataEntityType.getProperty(orgFieldKey);
		if (property instanceof OrgProp) {
			orgProp = (OrgProp) dataEntityType.getProperty(orgFieldKey);
		} else if (property instanceof MulBasedataProp) {
			MulBasedataProp mulBdProp = (MulBasedataProp) dataEntityType.getProperty(orgFieldKey);
			return mulBdProp.getOrgFunc();
		}

		// Any other property type, or a missing property, leaves orgProp null and gives the
		// business-unit default.
		if (property == null || orgProp == null) {
			return ORGFUNCID_BIZUNIT;
		}
		// Priority: the field's org view scheme number when non-empty, then its org function, then
		// "15".
		OrgViewSchemeProp orgViewScheme = orgProp.getOrgViewScheme();
		if (orgViewScheme != null) {
			String orgViewSchemeNum = orgViewScheme.getNumber();
			if (StringUtils.isNotEmpty(orgViewSchemeNum)) {
				return orgViewSchemeNum;
			}
		}
		String orgFunc = orgProp.getOrgFunc();
		if (StringUtils.isEmpty(orgFunc)) {
			return ORGFUNCID_BIZUNIT;
		}
		return orgFunc;
	}

	@SdkInternal
	public static String getUseOrgViewNum(String entityNum, String propKey) {
		// Blank arguments, an entity that fails to load, or a property lookup that throws all give
		// "15" after logging, so callers always get a value.
		if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(propKey)) {
			return "15";
		}
		MainEntityType dataEntityType = null;
		try {
			dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		} catch (Exception e) {
			logger.warn("Can't find entity: " + entityNum, e);
			return "15";
		}
		IDataEntityProperty prop = null;
		try {
			prop = dataEntityType.findProperty(propKey);
		} catch (Exception e) {
			logger.warn("Can't find entity[" + entityNum + "]propkey[" + propKey + "]", e);
			return "15";
		}
		// For single or multi basedata fields, the org property they point to decides the view
		// scheme; other property types fall through to "15".
		if (prop instanceof BasedataProp) {
			BasedataProp bdProp = (BasedataProp) prop;
			String orgKey = bdProp.getOrgProp();
			return getPermOrgViewSchemeByOrgField(dataEntityType, orgKey);
		} else if (prop instanceof MulBasedataProp) {
			MulBasedataProp mulBdProp = (MulBasedataProp) prop;
			String orgKey = mulBdProp.getOrgProp();
			return getPermOrgViewSchemeByOrgField(dataEntityType, orgKey);
		}

		return "15";
	}

	/**
	 * <p>
	 * 是否已存在有效的相同业务对象操作规则
	 * </p>
	 * 
	 */
	@SdkInternal
	public static boolean existsDuplicateOpRulObjEnable(String curOpRuleObjId, List<Long> curOrgIdListFromView,
			String operationKey, String entityNum, String appId) {
		// Matches enabled operation-rule objects for the same entity, operation key and app; the
		// organization list argument is not part of the filter.
		List<QFilter> filterList = new ArrayList<>(10);
		filterList.add(new QFilter("entitytype.id", "=", entityNum));
		filterList.add(new QFilter("objenabled", "=", "1"));
		filterList.add(new QFilter("operationrule.operation_key", "=", operationKey));
		filterList.add(new QFilter("bizapp", "=", appId));
		// When editing an existing rule, its own id is excluded so it does not count as its own
		// duplicate; a blank id means a new rule, and every match counts.
		if (StringUtils.isNotEmpty(curOpRuleObjId)) {
			filterList.add(new QFilter("id", "!=", curOpRuleObjId));

		}

		boolean existFlag = QueryServiceHelper.exists("perm_operationruleobj",
				filterList.toArray(new QFilter[] {}));
		return existFlag;
	}
}
