/*
 * Reads business-app metadata (the t_meta_bizapp table and its localized names, devportal entities
 * and the app metadata cache) and turns it into lookup maps, sets and DataSets for permission
 * code. Most methods share one rule: a row with an empty master id (fmasterid) is its own
 * master-list app, and any other row is folded onto the app its master id names. Some results are
 * cached per thread through ThreadCache, with the account id in the key. The id-to-master relation
 * is also cached process-locally through PermLocalCacheUtil, with a lock so that only one thread
 * rebuilds it. notNeedCheckPermForEntityInApp combines app metadata, form config, menu and
 * publish-app lookups to decide whether an entity opened in an all-user app can skip permission
 * checks.
 */
package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.CustomPermServInfo;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLocalCacheUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.common.util.SHAUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 与应用上下文有关的运行时工具类
 *
 */
public class AppHelper {

	/**
	 * Shared logger; several methods below log lookup failures and return a fallback instead of
	 * throwing.
	 */
	private static final Log log = LogFactory.getLog(AppHelper.class);

	/**
	 * 获取黑名单应用列表主清单应用的id
	 *
	 * @return
	 */
	public static Set<String> getAppIdFromBlacklist() {
		// The blacklist arrives as one string; null or empty means no blacklisted app and yields
		// an empty mutable set.
		String appIdsStr = RunModeServiceHelper.getAppIdFromBlacklist();
		if (StringUtils.isEmpty(appIdsStr)) {
			return new HashSet<>(0);
		}
		// Only the quoted items are pulled out, and collecting them into a set collapses
		// duplicates.
		Set<String> appIds = StrUtil.extractQuotedItemsToSet(appIdsStr);
		return appIds;
	}

	/**
	 * 获取应用的number-id映射
	 * 
	 * @param appNumSet
	 * @return Map
	 */
	@SdkInternal
	public static Map<String, String> getAppNumIdMap(Set<String> appNumSet) {
		// Parameters are bound in the order they are added, which matches the order of the "?"
		// placeholders appended below.
		List<Object> paramList = new ArrayList<>(10);
		StringBuilder sql = new StringBuilder("select fid, fnumber from t_meta_bizapp where 1=1 ");
		// A null or empty set adds no filter, so every app row is returned. For three numbers the
		// clause reads "fnumber in (?,?,?)", and addAll supplies the values in the same iteration
		// order.
		if (null != appNumSet && !appNumSet.isEmpty()) {
			sql.append(" and fnumber in (")
					.append(String.join(",", Collections.nCopies(appNumSet.size(), "?")))
					.append(")");
			paramList.addAll(appNumSet);
		}

		Map<String, String> dynamicObjCollection = DB.query(DBRoute.meta, sql.toString(), paramList.toArray(),
				rs -> {
					Map<String, String> result = new HashMap<>(100);
					while (rs.next()) {
						String id = rs.getString("fid");
						String fnumber = rs.getString("fnumber");
						// The map is keyed by number, so if two rows share a number the later
						// row's id wins.
						result.put(fnumber, id);
					}
					return result;
				});
		return dynamicObjCollection;
	}

	/**
	 * 获取应用信息map
	 * 
	 * @return Map
	 */
	@SdkInternal
	public static Map<String, Map<String, Object>> getAppInfoMap(Map<String, Object> paraMap) {
		// The loaded map is keyed by the app's primary key, and each entry is a cached bizapp
		// object holding only id, name and number.
		Map<Object, DynamicObject> loadMap = queryAppInfo(paraMap);
		if (CollectionUtils.isEmpty(loadMap)) {
			return new HashMap<>(1);
		}

		Map<String, Map<String, Object>> map = new HashMap<>(loadMap.size());
		Map<String, Object> infoMap = null;
		for (Entry<Object, DynamicObject> dd : loadMap.entrySet()) {
			Object key = dd.getKey();
			DynamicObject value = dd.getValue();
			if (null == key || null == value) {
				continue;
			}
			// A fresh map is built for each app so that entries never share mutable state.
			infoMap = new HashMap<>();
			infoMap.put("id", value.getString("id"));
			infoMap.put("name", value.getString("name"));
			infoMap.put("number", value.getString("number"));
			// The key is cast to String, so a non-String key would throw ClassCastException.
			map.put((String) key, infoMap);
		}
		return map;
	}

	@SdkInternal
	private static Map<Object, DynamicObject> queryAppInfo(Map<String, Object> paraMap) {
		List<QFilter> qfilterList = new ArrayList<>(10);
		if (null != paraMap && !paraMap.isEmpty()) {
			// Only the "appIdSet" key is read from paraMap; its value is cast unchecked to
			// Set<String>, and any other keys are ignored.
			Object appIdSetObj = paraMap.get("appIdSet");
			if (null != appIdSetObj) {
				Set<String> appIdSet = (Set<String>) appIdSetObj;
				if (!appIdSet.isEmpty()) {
					qfilterList.add(new QFilter("id", "in", appIdSet));
				}
			}
		}
		// With no filter, the cached load returns every bizapp, carrying only the three listed
		// properties.
		return BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id,name,number",
				qfilterList.toArray(new QFilter[0]));
	}

	/**
	 * 获取所有的主清单appid名称集合
	 *
	 * @return Map<String, String>
	 */
	public static Map<String, String> getAllAppIdNameMap() {
		// The key embeds the current account id, so entries for different accounts never mix. The
		// value is wrapped in a one-entry map stored under a fixed inner key.
		String threadCacheKey = String.format("%s%s", "getAllAppIdNameMap_",
				RequestContext.get().getAccountId());
		Map<String, Map<String, String>> threadCacheMap = ThreadCache.get(threadCacheKey, () -> {
			Map<String, Map<String, String>> map = new HashMap<>(8);
			// Passing null means no app-id filter, so every app is listed.
			Map<String, String> mm = getAllAppIdNameMap(null);
			map.put("getAllAppIdNameMap_", mm);
			return map;
		});
		return threadCacheMap.get("getAllAppIdNameMap_");
	}

	/**
	 * 根据主清单appid获取主清单appid与应用名称的映射关系
	 *
	 * @param appIdSet 主清单appid
	 * @return Map<String, String>
	 */
	public static Map<String, String> getAllAppIdNameMap(Set<String> appIdSet) {
		// Only appIdSet is set; deployStatusSet stays absent, so no deployment-status filter
		// applies.
		Map<String, Object> paramMap = new HashMap<>(8);
		paramMap.put("appIdSet", appIdSet);
		return getAppIdNameMap(paramMap);
	}

	/**
	 * 根据主清单appid和部署状态获取主清单appid与应用名称的映射关系
	 *
	 * @param paramMap appIdSet-主清单appid,deployStatusSet-部署状态
	 * @return Map<String, String>
	 */
	public static Map<String, String> getAppIdNameMap(Map<String, Object> paramMap) {
		// A null paramMap is treated as empty, which means no filters at all.
		if (null == paramMap) {
			paramMap = new HashMap<>(0);
		}

		Set<String> appIdSet = null;
		Object appIdSetObj = paramMap.get("appIdSet");
		if (null != appIdSetObj) {
			appIdSet = (Set<String>) appIdSetObj;
		}

		Set<String> deployStatusSet = null;
		Object deployStatusSetObj = paramMap.get("deployStatusSet");
		if (null != deployStatusSetObj) {
			deployStatusSet = (Set<String>) deployStatusSetObj;
		}

		// Values must be added in the same order as their placeholders appear: the locale first,
		// then app ids, then deploy statuses. Reordering these steps would bind values to the
		// wrong "?".
		List<Object> paramList = new ArrayList<>(10);

		//按当前请求的语言查询应用名称
		String langStr = RequestContext.get().getLang().name();

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT a.fid, a.fmasterid, a.fnumber, b.fname appname");
		sb.append(" FROM t_meta_bizapp a ");
		// The LEFT JOIN keeps apps that have no name row in the current locale; their appname is
		// null and falls back to the number below.
		sb.append(" LEFT JOIN t_meta_bizapp_l b on a.fid = b.fid and b.flocaleid = ? ");
		paramList.add(langStr);
		sb.append(" where 1=1 ");
		if (null != appIdSet && !appIdSet.isEmpty()) {
			String inStr = SqlUtil.wrapInParam(
					appIdSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
			// The IN clause is appended only when wrapInParam returns non-empty text.
			if (StringUtils.isNotEmpty(inStr)) {
				sb.append(" and a.fid in (").append(inStr).append(") ");
			}
		}
		if (null != deployStatusSet && !deployStatusSet.isEmpty()) {
			String inStr = SqlUtil.wrapInParam(
					deployStatusSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
			if (StringUtils.isNotEmpty(inStr)) {
				sb.append(" and a.fdeploystatus in (").append(inStr).append(") ");
			}
		}
		// Ordering by inheritance path and then creation date decides which row of a group comes
		// first and which comes last. The first-number and last-name rules below rely on that
		// order.
		sb.append("  order by a.finheritpath, a.fcreatedate ");

		Map<String, String> oriAppIdNumMap = new HashMap<>(100);
		Map<String, String> oriAppIdNameMap = new HashMap<>(100);
		DB.query(DBRoute.meta, sb.toString(), paramList.toArray(new Object[paramList.size()]),
				rs -> {
					while (rs.next()) {
						String id = rs.getString("fid");
						String masterId = rs.getString("fmasterid");
						String number = rs.getString("fnumber");
						String name = rs.getString("appname");
						// Extension apps are filed under their master id. Example: rows (A, master
						// empty, number "a") and (B, master A, number "b") both land under A.
						String oriAppId = StringUtils.isEmpty(masterId) ? id : masterId;
						String appName = StringUtils.isEmpty(name) ? number : name;
						String oriNum = oriAppIdNumMap.get(oriAppId);
						// Only the first row of a group supplies the number, while the name is
						// overwritten on every row. With rows A then B, the group A keeps number
						// "a" and B's name.
						if (StringUtils.isEmpty(oriNum)) {
							oriAppIdNumMap.put(oriAppId, number);
						}
						oriAppIdNameMap.put(oriAppId, appName);
					}
					return null;
				});

		if (null == oriAppIdNumMap || oriAppIdNumMap.isEmpty()) {
			return new HashMap<>(0);
		}

		// The display name prefers the runtime metadata, looked up by the kept number, when its
		// locale value is non-empty; otherwise the design-time name from the query is used.
		Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
		Map<String, String> map = new HashMap<>(oriAppIdNumMap.size());
		for (Entry<String, String> oriAppIdNum : oriAppIdNumMap.entrySet()) {
			String oriAppId = oriAppIdNum.getKey();
			String appNum = oriAppIdNum.getValue();
			String designName = oriAppIdNameMap.get(oriAppId);

			AppInfo appInfo = allAppInfo.get(appNum);
			String appName = (null != appInfo && null != appInfo.getName()
					&& StringUtils.isNotEmpty(appInfo.getName().getLocaleValue()))
							? appInfo.getName().getLocaleValue()
							: designName;
			map.put(oriAppId, appName);
		}
		return map;

	}

	/**
	 * 获得所有的appId-Number映射
	 *
	 * @return Map<String, String>
	 */
	@SdkInternal
	public static Map<String, String> getAllAppIdNumberMap() {
		// Null means no id filter, so the map covers every app whose type is not "2".
		return getAllAppIdNumberMap(null);
	}

	/**
	 * 获得对应appId-Number映射
	 *
	 * @param appIdSet appId集合
	 * @return Map<String, String>
	 */
	@SdkInternal
	public static Map<String, String> getAllAppIdNumberMap(Set<String> appIdSet) {
		List<QFilter> qFilterList = new ArrayList<>(10);
		// Rows of type "2" are always excluded; the id filter is added only for a non-empty set.
		qFilterList.add(new QFilter("type", "!=", "2"));
		if (null != appIdSet && !appIdSet.isEmpty()) {
			qFilterList.add(new QFilter("id", "in", appIdSet));
		}
		// try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet ds = QueryServiceHelper.queryDataSet(
				"AppHelper.getAllAppIdNumberMap", "bos_devportal_bizapp",
				"id, number", qFilterList.toArray(new QFilter[qFilterList.size()]), null)) {
			// If an id appears more than once, the last number read wins.
			Map<String, String> result = new HashMap<>(8);
			while (ds.hasNext()) {
				Row row = ds.next();
				result.put(row.getString("id"), row.getString("number"));
			}
			return result;
		}
	}

	/**
	 * 获取 appid和主清单appnum映射
	 *
	 * @param appIdSet
	 * @return Map<String, String>
	 */
	public static Map<String, String> getAppIdOriNumMap(Set<String> appIdSet) {

		// Null or empty input returns an empty map without touching the database.
		if (null == appIdSet || appIdSet.isEmpty()) {
			return new HashMap<>(0);
		}

		Map<String, String> appIdOriNumMap = new HashMap<>(8);

		//获取附属应用和主清单应用映射关系
		Map<String, String> extAppAndOrgnlAppRel = getExtAppAndOrgnlAppRelPrivate(appIdSet);
		// Master ids are deduplicated before the number lookup.
		Set<String> oriAppIdSet = extAppAndOrgnlAppRel.values().stream().collect(Collectors.toSet());
		//获取主清单应用的number
		Map<String, String> oriAppIdNumberMap = getAllAppIdNumberMap(oriAppIdSet);

		//原始appid：主清单appid
		for (String appId : appIdSet) {
			// Empty ids are skipped and do not appear in the result.
			if (StringUtils.isEmpty(appId)) {
				continue;
			}
			String oriAppId = extAppAndOrgnlAppRel.get(appId);
			if (StringUtils.isEmpty(oriAppId)) {
				// Ids missing from the table, or whose master has no number, map to "" rather than
				// being left out. As a result every non-empty input id is a key.
				appIdOriNumMap.put(appId, "");
			} else {
				//主清单应用的appNum
				String appNum = oriAppIdNumberMap.get(oriAppId);
				if (StringUtils.isEmpty(appNum)) {
					appIdOriNumMap.put(appId, "");
				} else {
					appIdOriNumMap.put(appId, appNum);
				}
			}
		}
		return appIdOriNumMap;
	}

	/**
	 * 获得所有的appNumber-Id映射
	 *
	 * @param appIdNumMap
	 * @return Map<String, String>
	 */
	@Deprecated
	@SdkInternal
	public static Map<String, String> getAllAppNumberIdMap(Map<String, String> appIdNumMap) {

		// When a map is supplied, no query runs and the map is simply inverted. Duplicate numbers
		// collapse, and whichever entry iterates last wins.
		if (appIdNumMap != null && !appIdNumMap.isEmpty()) {
			Map<String, String> result = new HashMap<>(8);
			for (Entry<String, String> entry : appIdNumMap.entrySet()) {
				result.put(entry.getValue(), entry.getKey());
			}
			return result;
		}

		// Otherwise all apps whose type is not "2" are read, with columns read by position: 1 is
		// fid and 2 is fnumber.
		String sql = "select fid, fnumber from t_meta_bizapp where ftype <> '2' ";
		Map<String, String> dynamicObjCollection = DB.query(DBRoute.meta, sql,
				rs -> {
					Map<String, String> result = new HashMap<>(100);
					while (rs.next()) {
						String id = rs.getString(1);
						String number = rs.getString(2);
						result.put(number, id);
					}
					return result;
				});
		return dynamicObjCollection;
	}

	/**
	 * 获取所有附属应用与映射应用关系
	 *
	 * @return Map<String, String>
	 */
	@SdkInternal
	public static Map<String, String> getExtAppAndOrgnlAppRel() {
		// An empty set means no id filter.
		return getExtAppAndOrgnlAppRel(new HashSet<>(1));
	}

	/**
	 * 获取应用的附属应用及本身的appid映射关系,key:org id,value: dest id
	 *
	 * @param appId
	 * @return Map<String, String>
	 */
	@SdkInternal
	public static Map<String, String> getExtAppAndOrgnlAppRel(String appId) {

		if (StringUtils.isEmpty(appId)) {
			// A null or empty id is treated as no filter.
			return getExtAppAndOrgnlAppRel(new HashSet<>(1));
		} else {
			return getExtAppAndOrgnlAppRel(Sets.newHashSet(appId));
		}
	}

	/**
	 * 获取应用的附属应用及本身的appid映射关系,key:org id,value: dest id
	 *
	 * @param appIdSet
	 * @return Map<String, String>
	 */
	@SdkInternal
	public static Map<String, String> getExtAppAndOrgnlAppRel(Set<String> appIdSet) {
		// Goes through the caches without forcing a refresh.
		return getExtAppAndOrgnlAppRel(appIdSet, false);
	}

	/**
	 * 获取应用的附属应用及本身的appid映射关系,key:org id,value: dest id
	 *
	 * @param appIdSet
	 * @param needRefreshCache 是否需要强刷本地缓存
	 * @return Map<String, String> needRefreshCache为true时先清理本地缓存；结果取自本地缓存，无则查询全部应用的映射关系并放入缓存；
	 *         needRefreshCache为false时结果另按请求线程缓存。
	 */
	@SdkInternal
	public static Map<String, String> getExtAppAndOrgnlAppRel(Set<String> appIdSet,
			boolean needRefreshCache) {
		// The refresh path bypasses the thread cache, so its freshly loaded map is not stored per
		// thread.
		if (needRefreshCache) {
			return getExtAppAndOrgnlAppRelThPri(appIdSet, needRefreshCache);
		} else {
			appIdSet = null == appIdSet ? new HashSet<>(0) : appIdSet;
			Set<String> finalAppIdSet = appIdSet;
			// The id set is hashed into the key, so each distinct set gets its own thread-cache
			// entry. The map the loader returns is the shared one built for every app.
			String appIdSetStr = SHAUtil.encode(finalAppIdSet);
			String key = String.format("%s%s%s%s", "AppHelper_getExtAppAndOrgnlAppRelTh_",
					RequestContext.get().getAccountId(), appIdSetStr, needRefreshCache);
			Map<String, Map<String, String>> threadCacheMap = ThreadCache.get(key, () -> {
				Map<String, Map<String, String>> map = new HashMap<>(8);
				Map<String, String> result = getExtAppAndOrgnlAppRelThPri(finalAppIdSet, needRefreshCache);
				// A null result leaves the wrapper empty, and the lookup below then returns null.
				if (null == result) {
					return map;
				}
				map.put("AppHelper_getExtAppAndOrgnlAppRelTh_", result);
				return map;
			});
			return threadCacheMap.get("AppHelper_getExtAppAndOrgnlAppRelTh_");
		}
	}

	/**
	 * Lock shared by all callers of this class. It serializes rebuilding the local cache entry, so
	 * a missing entry is queried from the database by one thread at a time.
	 */
	private static Object getExtAppAndOrgnlAppRel_objectLock = new Object();

	private static Map<String, String> getExtAppAndOrgnlAppRelThPri(Set<String> appIdSet,
			boolean needRefreshCache) {
		try {
			// Removing the entry first makes the lookup below miss, so the map is rebuilt from the
			// database.
			if (needRefreshCache) {
				PermLocalCacheUtil.removeLocalCacheByKey(
						"BS_PERM_LOCALCACHEKEY_GETEXTAPPANDORGNLAPPREL");
			}
			// The entry lives for 86400 seconds (one day), and the local cache is capped at 100000
			// items.
			CacheConfigInfo info = new CacheConfigInfo();
			info.setTimeout(86400);
			info.setMaxItemSize(100000);//设置本地缓存最大值
			// Fast path without locking when the entry already exists.
			Object localCacheV = PermLocalCacheUtil.getLocalCacheByKey(
					"BS_PERM_LOCALCACHEKEY_GETEXTAPPANDORGNLAPPREL", info);
			if (null != localCacheV) {
				return (Map<String, String>) localCacheV;
			} else {
				synchronized (getExtAppAndOrgnlAppRel_objectLock) {
					// The entry is checked again under the lock: a thread that waited while
					// another thread loaded it reuses that entry instead of querying again.
					localCacheV = PermLocalCacheUtil.getLocalCacheByKey(
							"BS_PERM_LOCALCACHEKEY_GETEXTAPPANDORGNLAPPREL", info);
					if (null == localCacheV) {
						// Loading with null reads every app, so one cached entry serves every
						// caller whatever appIdSet they passed.
						Map<String, String> resultMap = getExtAppAndOrgnlAppRelPrivate(null);
						PermLocalCacheUtil.putLocalCache(
								"BS_PERM_LOCALCACHEKEY_GETEXTAPPANDORGNLAPPREL",
								resultMap, info);
						return resultMap;
					} else {
						return (Map<String, String>) localCacheV;
					}
				}

			}
		} catch (Exception e) {
			// On any failure the cache is skipped and the table is queried directly; the error is
			// logged only at debug level.
			log.debug("AppHelper.getExtAppAndOrgnlAppRel error.", e);
			return getExtAppAndOrgnlAppRelPrivate(null);
		}
	}

	/**
	 * 获取应用的附属应用及本身的appid映射关系,key:org id,value: dest id
	 * 适用于全局
	 *
	 * @param appIdSet
	 * @return Map<String, String>
	 */
	@SdkInternal
	public static Map<String, String> getExtAppAndOrgnlAppRelPrivate(Set<String> appIdSet) {

		// A null or empty set leaves only "where 1=1", so the whole table is read.
		List<Object> paramList = new ArrayList<>(10);
		StringBuilder sql = new StringBuilder("select fid, fmasterid from t_meta_bizapp where 1=1 ");
		if (null != appIdSet && !appIdSet.isEmpty()) {
			sql.append(" and fid in (")
					.append(String.join(",", Collections.nCopies(appIdSet.size(), "?")))
					.append(")");
			paramList.addAll(appIdSet);
		}

		Map<String, String> dynamicObjCollection = DB.query(DBRoute.meta, sql.toString(), paramList.toArray(),
				rs -> {
					Map<String, String> result = new HashMap<>(100);
					while (rs.next()) {
						String id = rs.getString("fid");
						String masterid = rs.getString("fmasterid");
						// An empty master id makes the app its own master, so every returned id is
						// a key. Example: A maps to A, and an extension B of A maps to A.
						if (StringUtils.isEmpty(masterid)) {
							result.put(id, id);
						} else {
							result.put(id, masterid);
						}
					}
					return result;
				});
		return dynamicObjCollection;
	}

	/**
	 * 获取多个应用的原始应用&附属应用id关系
	 * 适用于全局
	 *
	 * @param appIdSet 应用id集合
	 * @return Map<String, Set < String>>
	 */
	@SdkInternal
	public static Map<String, Set<String>> getOri2ExtAppIdMap(Set<String> appIdSet) {

		List<Object> paramList = new ArrayList<>(10);
		StringBuilder sql = new StringBuilder("select fid, fmasterid from t_meta_bizapp where 1=1 ");
		if (null != appIdSet && !appIdSet.isEmpty()) {
			// The same placeholder list appears twice, so the ids are added to paramList twice in
			// the same order: once for fid and once for fmasterid. Example: for {A} the clause is
			// "(fid in (?) or fmasterid in (?))" with params [A, A].
			String placeholders = String.join(",", Collections.nCopies(appIdSet.size(), "?"));
			sql.append(" and (fid in (").append(placeholders).append(")");
			paramList.addAll(appIdSet);
			sql.append(" or fmasterid in (").append(placeholders).append("))");
			paramList.addAll(appIdSet);
		}

		Map<String, Set<String>> ori2ExtAppIdMap = DB.query(DBRoute.meta, sql.toString(), paramList.toArray(),
				rs -> {
					Map<String, Set<String>> result = new HashMap<>(100);
					while (rs.next()) {
						String id = rs.getString("fid");
						String masterid = rs.getString("fmasterid");
						// Each row is grouped under its master id, or its own id when it has none.
						// Passing A therefore yields A mapped to A plus all of A's extensions.
						// Passing only extension B yields the key A holding just B.
						String key = StringUtils.isEmpty(masterid) ? id : masterid;
						result.computeIfAbsent(key, k -> new HashSet<>(8)).add(id);
					}
					return result;
				});
		return ori2ExtAppIdMap;
	}

	@SdkInternal
	public static Map<String, DynamicObject> getAllCloudMap() {
		// Null filters mean every app is read.
		return getAppIdCloudMap(null);
	}

	@SdkInternal
	private static Map<String, DynamicObject> getAppIdCloudMap(QFilter[] filters) {
		// Each row becomes a new bizapp object holding only its id and a nested bizcloud object
		// with id, number and name. A later row with the same id replaces the earlier one.
		Map<String, DynamicObject> appInfoMap = new HashMap<>(8);
		DynamicObject dyn = null;
		DynamicObject bizcloud = null;
		try (DataSet ds = QueryServiceHelper.queryDataSet(
				"AppHelper.getAllCloudMap", "bos_devportal_bizapp",
				"id, bizcloud.id, bizcloud.name, bizcloud.number", filters, null)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				String appId = row.getString("id");
				String cloudId = row.getString("bizcloud.id");
				String cloudNum = row.getString("bizcloud.number");
				String cloudName = row.getString("bizcloud.name");
				dyn = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
				bizcloud = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizcloud");
				bizcloud.set("id", cloudId);
				bizcloud.set("number", cloudNum);
				bizcloud.set("name", cloudName);
				dyn.set("id", appId);
				dyn.set("bizcloud", bizcloud);
				appInfoMap.put(appId, dyn);
			}
		}

		return appInfoMap;
	}

	public static Map<String, String> getAppCloudInfo(QFilter[] qFilters) {
		Map<String, DynamicObject> appIdCloudMap = getAppIdCloudMap(qFilters);
		if (CollectionUtils.isEmpty(appIdCloudMap)) {
			return new HashMap<>(1);
		}
		Map<String, String> map = new HashMap<>(appIdCloudMap.size());
		String appId;
		DynamicObject appObject;
		for (Entry<String, DynamicObject> m : appIdCloudMap.entrySet()) {
			appId = m.getKey();
			appObject = m.getValue();
			// The dotted paths read the nested bizcloud object that getAppIdCloudMap set on each
			// app.
			String cloudId = appObject.getString("bizcloud.id");
			String cloudNumber = appObject.getString("bizcloud.number");
			String cloudName = appObject.getString("bizcloud.name");

			// The three values are joined with '|'. Example: id "c1", number "n1" and name "N"
			// give "c1|n1|N"; a null part becomes the text "null" through string concatenation.
			map.put(appId, cloudId + '|' + cloudNumber + '|' + cloudName);

		}
		return map;
	}

	@SdkInternal
	public static Map<String, DynamicObject> getCloudMap(List<String> appList) {
		// A null or empty list becomes an empty filter array, so every app is returned.
		QFilter filter = null;
		if (null != appList && !appList.isEmpty()) {
			filter = new QFilter("id", "in", appList);
		}
		return getAppIdCloudMap(null == filter ? new QFilter[0] : new QFilter[] { filter });
	}

	@SdkInternal
	public static DataSet getAppIdOriMapDataSet(Map<String, Object> paraMap) {
		// Reads every app row; no filter is applied.
		StringBuilder sb = new StringBuilder();
		sb.append("select fid, fmasterid from t_meta_bizapp");
		sb.append(" where 1=1");

		Algo algo = Algo.create("AppHelper.getAppIdOriMapDataSet");

		// The output schema is appId followed by oriAppId, both strings, in the same order as the
		// arrays appended below.
		List<Field> permFields = new ArrayList<>(2);
		permFields.add(new Field("appId", DataType.StringType));
		permFields.add(new Field("oriAppId", DataType.StringType));

		RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		// The query DataSet is closed after copying. The returned DataSet comes from the builder,
		// not from that query.
		try (DataSet ds = DB.queryDataSet(AppHelper.class.getName() + ".getAppIdOriMapDataSet",
				DBRoute.meta, sb.toString(), null)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				String appId = row.getString("fid");
				String fmasterid = row.getString("fmasterid");
				// A null, empty or single-space master id counts as no master. Example: (B, "A")
				// gives (B, A), and (A, " ") gives (A, A).
				builder.append(new Object[] { appId, StringUtils.isEmpty(fmasterid)
						? appId : (" ".equals(fmasterid) ? appId : fmasterid) });
			}
		}
		return builder.build();
	}

	@SdkInternal
	public static DataSet getAppDataSet(Map<String, Object> paraMap) {

		// Six maps keyed by master app id collect the fields of each group. The builder later
		// emits one row for each key of oriAppIdNumMap.
		Map<String, String> oriAppIdNumMap = new HashMap<>(100);
		Map<String, String> oriAppIdNameMap = new HashMap<>(100);
		Map<String, String> oriAppIdCloudIdMap = new HashMap<>(100);
		Map<String, String> oriAppIdAllUserMap = new HashMap<>(100);
		Map<String, String> oriAppIdDeployStatusMap = new HashMap<>(100);
		Map<String, Long> oriAppSeqMap = new HashMap<>(100);

		String langStr = RequestContext.get().getLang().name();

		StringBuilder sb = new StringBuilder();
		// The name falls back to the zh_CN name when the current-locale name is null, empty or a
		// single space. Because both joins are left joins, apps with no name rows still appear.
		sb.append(
				"select a.fid, a.fmasterid, a.fnumber, a.fbizcloudid, a.falluserapp, a.fdeploystatus, a.fseq aseq, ");
		sb.append(
				"case when b.fname is null or b.fname = '' or b.fname = ' ' ");
		sb.append(" then b2.fname ");
		sb.append(" else b.fname ");
		sb.append(" end appname ");
		sb.append(" from t_meta_bizapp a ");
		sb.append(" left join t_meta_bizapp_l b on (a.fid = b.fid and b.flocaleid = ?) ");
		sb.append(" left join t_meta_bizapp_l b2 on (a.fid = b2.fid and b2.flocaleid = 'zh_CN') ");

		// Rows arrive in creation-date order. Fields that keep their first non-empty value
		// therefore come from the earliest row of a group, and fields written on every row come
		// from the latest.
		sb.append(" order by a.fcreatedate ");

		// The only parameter is the current locale, bound to the first join's "?".
		DB.query(DBRoute.meta, sb.toString(), new Object[] { langStr }, new ResultSetHandler<Void>() {

			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					// Columns are read by position following the select list; position 8 is the
					// computed appname.
					String id = rs.getString(1);
					String masterId = rs.getString(2);
					String number = rs.getString(3);
					String fbizcloudid = rs.getString(4);
					String falluserapp = rs.getString(5);
					String fdeploystatus = rs.getString(6);
					// getLong returns 0 for a SQL null, so seq is never null here.
					Long seq = rs.getLong(7);
					String name = rs.getString(8);
					String oriAppId = "";
					// Same master rule as getAppIdOriMapDataSet: a null, empty or single-space
					// master id means the row is its own group.
					if (StringUtils.isEmpty(masterId) || " ".equals(masterId)) {
						oriAppId = id;
					} else {
						oriAppId = masterId;
					}
					String oriNum = oriAppIdNumMap.get(oriAppId);
					// Number, cloud id and deploy status keep the first non-empty value; a later
					// row fills them only while they are still empty.
					if (StringUtils.isEmpty(oriNum)) {
						oriAppIdNumMap.put(oriAppId, number);
					}

					String oriCloudId = oriAppIdCloudIdMap.get(oriAppId);
					if (StringUtils.isEmpty(oriCloudId)) {
						oriAppIdCloudIdMap.put(oriAppId, fbizcloudid);
					}

					// The all-user flag, name and sequence are overwritten by every row, so the
					// last-created row of a group supplies them.
					oriAppIdAllUserMap.put(oriAppId, falluserapp);

					String oriDeploystatus = oriAppIdDeployStatusMap.get(oriAppId);
					if (StringUtils.isEmpty(oriDeploystatus)) {
						oriAppIdDeployStatusMap.put(oriAppId, fdeploystatus);
					}
					oriAppIdNameMap.put(oriAppId, name);
					oriAppSeqMap.put(oriAppId, seq);
				}
				return null;
			}

		});

		Algo algo = Algo.create("AppHelper.getAppDataSet.algo");

		// This field order must match the Object array appended for each row below.
		List<Field> permFields = new ArrayList<>(16);
		permFields.add(new Field("oriAppId", DataType.StringType));
		permFields.add(new Field("oriAppNum", DataType.StringType));
		permFields.add(new Field("appName", DataType.StringType));
		permFields.add(new Field("fbizcloudid", DataType.StringType));
		permFields.add(new Field("falluserapp", DataType.StringType));
		permFields.add(new Field("fdeploystatus", DataType.StringType));
		permFields.add(new Field("aseq", DataType.LongType));
		RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));

		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		// Every group has a key in oriAppIdNumMap, because a number is stored whenever none is
		// present yet. Output rows follow HashMap iteration order, not the SQL order.
		for (Entry<String, String> oriAppIdNum : oriAppIdNumMap.entrySet()) {
			String oriAppId = oriAppIdNum.getKey();
			String num = oriAppIdNum.getValue();
			builder.append(new Object[] { oriAppId, num, oriAppIdNameMap.get(oriAppId),
					oriAppIdCloudIdMap.get(oriAppId), oriAppIdAllUserMap.get(oriAppId),
					oriAppIdDeployStatusMap.get(oriAppId), oriAppSeqMap.get(oriAppId) });
		}
		return builder.build();
	}

	/**
	 * 获取allUserApp内容，返回<appId, entityNumber集合>
	 */
	@SdkInternal
	public static Map<String, Set<String>> getAllUserAppEntMap() {
		// Reads from the basedata route rather than meta. Entity numbers are grouped by app id,
		// and duplicate pairs collapse in the set.
		return DB.query(DBRoute.basedata,
				"SELECT fappid, fentitynum FROM t_perm_alluserappent",
				new ResultSetHandler<Map<String, Set<String>>>() {
					@Override
					public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
						Map<String, Set<String>> map = new HashMap<>(8);
						while (rs.next()) {
							String fappid = rs.getString(1), fentitynum = rs.getString(2);
							map.computeIfAbsent(fappid, k -> new HashSet<>()).add(fentitynum);
						}
						return map;
					}
				});
	}


	/**
	 * 获取所有应用appid与所属云的映射关系
	 *
	 * @param appIdSet
	 * @return Map<String, String>
	 */
	@SdkInternal
	public static Map<String, String> getCloudAppIdMap(Set<String> appIdSet) {

		// A null or empty set returns every app. Each app id maps to its cloud id, which may be
		// null.
		List<Object> paramList = new ArrayList<>(10);
		StringBuilder sql = new StringBuilder();
		sql.append("select fid, fbizcloudid from t_meta_bizapp where 1=1");
		if (null != appIdSet && !appIdSet.isEmpty()) {
			sql.append(" and fid in (")
					.append(String.join(",", Collections.nCopies(appIdSet.size(), "?")))
					.append(")");
			paramList.addAll(appIdSet);
		}
		Map<String, String> dynamicObjCollection = DB.query(DBRoute.meta, sql.toString(), paramList.toArray(),
				rs -> {
					Map<String, String> result = new HashMap<>(100);
					while (rs.next()) {
						String appId = rs.getString("fid");
						String cloudId = rs.getString("fbizcloudid");
						result.put(appId, cloudId);
					}
					return result;
				});
		return dynamicObjCollection;
	}

	/**
	 * 根据云获取对应的主清单应用
	 *
	 * @param cloudIdSet 云id-集合
	 * @return Set<App>
	 */
	@SdkInternal
	public static Set<App> getOriAppSet(Set<String> cloudIdSet) {

		List<Object> paramList = new ArrayList<>(10);
		StringBuilder sql = new StringBuilder();
		sql.append("select fid, fnumber from ");
		sql.append(" t_meta_bizapp ");
		sql.append(" where ");
		// Type "2" apps are always excluded; when no cloud ids are given, every other app is
		// returned.
		sql.append(" ftype <> '2' ");
		if (null != cloudIdSet && !cloudIdSet.isEmpty()) {
			sql.append(" and fbizcloudid in (")
					.append(String.join(",", Collections.nCopies(cloudIdSet.size(), "?")))
					.append(")");
			paramList.addAll(cloudIdSet);
		}

		Set<App> dynamicObjCollection = DB.query(DBRoute.meta, sql.toString(), paramList.toArray(),
				rs -> {
					Set<App> result = new HashSet<>(8);
					App app = null;
					while (rs.next()) {
						String fid = rs.getString("fid");
						String fnumber = rs.getString("fnumber");
						app = new App();
						app.setAppId(fid);
						app.setAppNumber(fnumber);
						result.add(app);
					}
					return result;
				});

		return dynamicObjCollection;
	}

	/**
	 * 获取应用集合
	 *
	 * @param appIdSet appId集合
	 * @return Map<String, App>
	 */
	@SdkInternal
	public static Map<String, App> getAppMap(Set<String> appIdSet) {

		// The locale is added first because its placeholder in the join comes before the id list.
		List<Object> paramList = new ArrayList<>(10);
		paramList.add(RequestContext.get().getLang().name());

		StringBuilder sb = new StringBuilder();
		sb.append("select a.fid, a.fnumber, a.fseq, b.fname");
		sb.append(" from t_meta_bizapp a ");
		// Because this is an INNER JOIN, apps with no name row in the current locale are left out
		// of the result.
		sb.append(" inner join t_meta_bizapp_l b on a.fid = b.fid and b.flocaleid = ? ");
		sb.append(" where 1=1 ");
		if (!CollectionUtils.isEmpty(appIdSet)) {
			sb.append(" and a.fid in(")
					.append(String.join(",", Collections.nCopies(appIdSet.size(), "?")))
					.append(")");
			paramList.addAll(appIdSet);
		}

		Map<String, App> dynamicObjCollection = DB.query(DBRoute.meta, sb.toString(),
				paramList.toArray(),
				new ResultSetHandler<Map<String, App>>() {
					@Override
					public Map<String, App> handle(ResultSet rs) throws Exception {
						Map<String, App> resultMap = new HashMap<>(8);
						App app = null;
						while (rs.next()) {
							String fid = rs.getString("fid");
							String fnumber = rs.getString("fnumber");
							// getInt returns 0 when the sequence is null.
							int fseq = rs.getInt("fseq");
							String fname = rs.getString("fname");
							app = new App();
							app.setAppId(fid);
							app.setAppNumber(fnumber);
							app.setAppSeq(fseq);
							app.setAppName(fname);

							resultMap.put(fid, app);
						}
						return resultMap;
					}
				});
		return dynamicObjCollection;
	}

	/**
	 * 获取所有和appIdSet相关联的id
	 *
	 * @param appIdSet appId集合
	 * @return Set<String>
	 */
	@SdkInternal
	public static Set<String> getAppId(Set<String> appIdSet) {

		List<Object> paramList = new ArrayList<>(10);

		StringBuilder sb = new StringBuilder();
		sb.append("select a.fid, a.fmasterid");
		sb.append(" from t_meta_bizapp a ");
		sb.append(" where 1=1 ");
		if (null != appIdSet && !appIdSet.isEmpty()) {
			// As in getOri2ExtAppIdMap, the ids are bound once for each IN list, with fid first
			// and then fmasterid.
			sb.append(" and (a.fid in (")
					.append(String.join(",", Collections.nCopies(appIdSet.size(), "?")))
					.append(") ");
			for (Object one : appIdSet) {
				paramList.add(one);
			}

			sb.append(" or a.fmasterid in (")
					.append(String.join(",", Collections.nCopies(appIdSet.size(), "?")))
					.append(")) ");

			for (Object one : appIdSet) {
				paramList.add(one);
			}
		}

		Set<String> dynamicObjCollection = DB.query(DBRoute.meta, sb.toString(),
				paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Set<String>>() {

					@Override
					public Set<String> handle(ResultSet rs) throws Exception {
						Set<String> resultSet = new HashSet<>(8);
						while (rs.next()) {
							String fid = rs.getString("fid");
							String fmasterid = rs.getString("fmasterid");
							// Both the id and its master id are collected. Passing an extension
							// therefore also yields its master, and passing a master yields all
							// its extensions. An empty set yields every id and master id in the
							// table.
							if (StringUtils.isNotEmpty(fid)) {
								resultSet.add(fid);
							}
							if (StringUtils.isNotEmpty(fmasterid)) {
								resultSet.add(fmasterid);
							}
						}
						return resultSet;
					}
				});
		return dynamicObjCollection;
	}

	/**
	 * 获取当前应用的appId <br>
	 * 使用优先级如下：<br>
	 * 1、先取入参appNum对应的应用，取不到应用时返回空串;<br>
	 * 2、若appNum为空，根据入参opFormNum取得应用id。<br>
	 *
	 * @param opFormNum 界面form编号
	 * @param appNum    应用编码
	 * @return String 应用id
	 */
	@SdkInternal
	public static String getCurAppId(String opFormNum, String appNum) {
		// The result stays "" when nothing resolves.
		String opAppId = "";
		if (StringUtils.isNotEmpty(appNum)) {
			//获取应用缓存对象
			AppInfo metaAppInfo = getMetaAppInfo(appNum);
			// When appNum is given but not found, "" is returned at once and the form number is
			// never tried.
			if (null == metaAppInfo) {
				return opAppId;
			}
			opAppId = metaAppInfo.getId();
		}

		// The form-number lookup runs when appNum is empty, or when the resolved app has an empty
		// id.
		opAppId = StringUtils.isEmpty(opAppId) ? BizAppServiceHelp.getAppIdByFormNum(opFormNum)
				: opAppId;
		return opAppId;
	}

	/**
	 * 获取与id、number或名称对应的应用对象
	 *
	 * @param idOrNumberOrNameSet 应用id或应用编码或名称
	 * @param keyType             应用标识：id表示id，number表示编码，name表示名称
	 * @return Map<String, Set < App>>
	 */
	@SdkInternal
	public static Map<String, Set<kd.bos.permission.model.perm.App>> getAppMap(Set<String> idOrNumberOrNameSet,
			String keyType) {
		Map<String, Set<kd.bos.permission.model.perm.App>> map = new HashMap<>(8);

		List<QFilter> qFilterList = new ArrayList<>(10);
		// Only the filter matching keyType is added. With an unknown keyType no filter applies and
		// rows are read, but none is stored, so the map comes back empty.
		if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("id", keyType)) {
			qFilterList.add(new QFilter("id", "in", idOrNumberOrNameSet));
		}
		if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("number", keyType)) {
			qFilterList.add(new QFilter("number", "in", idOrNumberOrNameSet));
		}
		if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("name", keyType)) {
			qFilterList.add(new QFilter("name", "in", idOrNumberOrNameSet));
		}

		kd.bos.permission.model.perm.App one = null;
		try (DataSet ds = QueryServiceHelper.queryDataSet(
				"AppHelper.getAppMap", "bos_devportal_bizapp",
				"id, number, name", qFilterList.toArray(new QFilter[qFilterList.size()]), "")) {
			while (ds.hasNext()) {
				Row row = ds.next();
				one = new kd.bos.permission.model.perm.App();
				String id = row.getString("id");
				String number = row.getString("number");
				String name = row.getString("name");
				one.setAppId(id);
				one.setAppNumber(number);
				one.setAppName(name);
				if (Objects.equals("id", keyType)) {
					// Rows are grouped under the chosen key. With "name", apps that share a name
					// end up in one set.
					map.computeIfAbsent(String.valueOf(id), k -> new HashSet<>()).add(one);
				} else if (Objects.equals("name", keyType)) {
					map.computeIfAbsent(name, k -> new HashSet<>()).add(one);
				} else if (Objects.equals("number", keyType)) {
					map.computeIfAbsent(number, k -> new HashSet<>()).add(one);
				}
			}
		}
		return map;
	}


	/**
	 * 获取当前应用的排序号，从appInfo中，若取不到使用option中的appSeq,若还取不到为0
	 *
	 * @param allAppInfo
	 * @param paramAppSeq
	 * @param appNum
	 * @return String
	 */
	@SdkInternal
	public static String getAppSeqStr(Map<String, AppInfo> allAppInfo, String paramAppSeq, String appNum) {
		// allAppInfo is read directly, so it must not be null. Example: a known app with a null
		// seq keeps "0", and an unknown app with an empty paramAppSeq also ends as "0".
		AppInfo appInfo = allAppInfo.get(appNum);
		String appSeqStr = "0";
        if (appInfo != null) {
            Short seq = appInfo.getSeq();
            if (seq != null) {
                appSeqStr = seq.toString();
            }
        }else{
            appSeqStr = paramAppSeq;
        }

		if (StringUtils.isEmpty(appSeqStr)) {
			appSeqStr = "0";
		}
		return appSeqStr;
	}


	@SdkInternal
	public static AppInfo getMetaAppInfo(String curAppId) {
		// Any error is logged at debug level and turned into null, so callers treat null as not
		// found.
		AppInfo appInfo = null;
		try {
			appInfo = AppMetadataCache.getAppInfo(curAppId);
		} catch (Exception e) {
			log.debug("AppHelper.getMetaAppInfo, appInfo error, curAppId:{}", curAppId, e);
		}
		return appInfo;
	}

	public static boolean notNeedCheckPermForEntityInApp(String pCurViewAppId, String pEntityNum) {
		// Missing either input means permissions must be checked, so the answer is false.
		if (StringUtils.isEmpty(pCurViewAppId) || StringUtils.isEmpty(pEntityNum)) {
			return false;
		}
		//当前视图下的实体标识，真实的实体ID
		String realEntityNum = "";
		String reaLAppId = "";

		// 1、当前应用须为 allUserApp 应用
		try {
			// When no app info is found, the all-user test is skipped and reaLAppId stays "" for
			// the lookups below.
			AppInfo appInfo = AppMetadataCache.getAppInfo(pCurViewAppId);
			if (appInfo != null) {
				boolean allUserAppFlag = appInfo.isAllUserApp();
				if (!allUserAppFlag) {
					return false;
				}
				// The view id is normalized through getAppIdFromSuspectedAppNum before it is
				// compared with owning-app ids.
				reaLAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pCurViewAppId);
			}
		} catch (Exception e) {
			log.error("AppHelper.notNeedCheckPermForEntityInApp.reaLAppId error", e);
			return false;
		}

		try {
			// The form's entity type id is treated as the real entity. Any failure here, including
			// a missing form config, yields false.
			realEntityNum = FormMetadataCache.getFormConfig(pEntityNum).getEntityTypeId();
		} catch (Exception e) {
			log.error("AppHelper.notNeedCheckPermForEntityInApp.realEntityNum error", e);
			return false;
		}

		// An entity listed as still needing checks in this app overrides every rule below. The
		// list is matched against pEntityNum, not the resolved realEntityNum.
		Map<String, List<String>> checkPermAllUserAppEntMap = PermCommonUtil.getCheckPermAllUserAppEntMap();
		List<String> checkPermEntList = checkPermAllUserAppEntMap.get(reaLAppId);
		if (checkPermEntList != null && checkPermEntList.contains(pEntityNum)) {
			return false;		//实体在该应用需校验权限的清单中，仍需校验
		}

		// 2、当前实体所属应用同 allUserApp 所属应用： a、本应用视图下的实体， 判断 ent 是否在应用视图中。

		List<String> entityNums = new ArrayList<>(8);
		entityNums.add(realEntityNum);
		// Rule a: when the entity's owning app equals the view's app, checks are skipped.
		Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(entityNums);
		String orgnlAppId = entOriAppIdMap.get(realEntityNum);
		if (Objects.equals(reaLAppId, orgnlAppId)) {
			return true;
		}

		// b、借用应用的菜单 ， 判断 ent 是否在所借用的菜单范围之内。
		Set<String> menuEntNums = MenuHelper.getMenuEntNums(reaLAppId, entityNums);
		if (menuEntNums != null && menuEntNums.contains(realEntityNum)) {
			return true;
		}

		// c、借用应用的发布包内容范围，判断 ent 是否在所借用的发布包的范围之内。
		Map<String, String> entPublishAppMap = PermCommonUtil.getMapInfoFromPublishApp(reaLAppId, entityNums);
		if (entPublishAppMap != null && entPublishAppMap.containsKey(realEntityNum)) {
			return true;
		}

		// No rule matched, so permissions are still checked.
		return false;
	}

	/**
	 * 运行编排获取appid实例名称
	 */
	public static Map<String, String> getAppRuntimeIdNameMap(Set<String> appIdSet) {
		Map<String, String> map = new HashMap<>(8);
		// A null or empty set gives null filters, so every runtime instance is read; an empty name
		// falls back to the appid column.
		QFilter[] filters = (null == appIdSet || appIdSet.isEmpty()) ? null : new QFilter("appruntimeid", "in", appIdSet).toArray();
		try (DataSet ds = QueryServiceHelper.queryDataSet(
				"AppHelper.getAllAppRuntimeIdNameMap", "bos_devportal_appruntime",
				"appruntimeid, appid, name", filters, "")) {

			while (ds.hasNext()) {
				Row row = ds.next();
				String appId = row.getString("appruntimeid");
				String appNum = row.getString("appid");
				String appName = row.getString("name");
				if (StringUtils.isEmpty(appName)) {
					appName = appNum;
				}
				map.put(appId, appName);
			}
		}
		return map;
	}

	/**
	 * 获取HR云排除附属应用
	 */
	@SdkInternal
	public static Set<String> getExcludeHRAppIds() {

		Set<String> result = new HashSet<>(0);

		// The handler returns true when at least one matching row exists.
		Boolean existHRCS = DB.query(DBRoute.meta, "select 1 from t_meta_appruntime where fappid = 'hrcs'", new ResultSetHandler<Boolean>() {

			@Override
			public Boolean handle(ResultSet rs) throws Exception {
				return rs.next();
			}
		});

		// With no matching row, no exclusion applies and the empty set is returned.
		if (!existHRCS) {
			return result;
		}

		// The custom permission service is looked up by a fixed key; when none is registered, the
		// empty set is returned.
		CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo("15NPDX/GJFOO", new HashMap<>(8));
		if (customServInfo != null) {
			Object customResult = null;
			try {
				// The result is cast unchecked to Set<String>. If the call throws, the error is
				// logged at warn level and the empty set is kept.
				customResult = CustomPermServInfo.invokeBizMethod(customServInfo, "getExcludeAppIds");
				
				result = (Set<String>)customResult;
			} catch (Exception e) {
				log.warn(e);
			}
		}
		return result;
	}
}
