/*
 * Describes a custom permission service: the cloud, app, service and method to dispatch to, plus
 * the flags read from its record. There are two ways to look one up, by app id or by scenario id.
 * Each first reads the shared CacheMrg entry under the custom-perm-serv type key. A stored JSON
 * value is deserialized, the "PERM_DATA_LOADED" marker means a lookup already ran and found
 * nothing, and an empty value triggers a load. Whatever is found is written back to that cache,
 * either as JSON or as the marker. invokeBizMethod then dispatches a call using the service, app
 * and cloud fields.
 */
package kd.bos.permission.cache.model;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/***
 * 自定义权限服务信息类
 * 
 */
@SdkInternal
public class CustomPermServInfo {

	/**
	 * @return the cloudNumLowerCase
	 */
	public String getCloudNumLowerCase() {
		return cloudNumLowerCase;
	}

	/**
	 * @param cloudNumLowerCase the cloudNumLowerCase to set
	 */
	public void setCloudNumLowerCase(String cloudNumLowerCase) {
		this.cloudNumLowerCase = cloudNumLowerCase;
	}

	private String servAppNum = "";
	
	private String serviceFactory = "";

	private String serviceName = "";

	private String methodName = "";

	private boolean skipPlatformImp = false;

	private boolean and = false;

	private String appId = "";

	private String appNum = "";

	/**
	 * Only the lookup by app record sets this field. The fallback row and the scenario lookup
	 * leave it at its initial value.
	 */
	private String cloudNumLowerCase = "";
	
	/**
	 * The scenario lookup fills this from fscenarioid. The app lookup never touches it, so there
	 * it stays 0.
	 */
	private Long scenarioid = 0L;
	
	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/**
	 * @return the scenarioid
	 */
	public Long getScenarioid() {
		return scenarioid;
	}

	/**
	 * @param scenarioid the scenarioid to set
	 */
	public void setScenarioid(Long scenarioid) {
		this.scenarioid = scenarioid;
	}

	public String getServAppNum() {
		return servAppNum;
	}

	public void setServAppNum(String servAppNum) {
		this.servAppNum = servAppNum;
	}

	private static final Log logger = LogFactory.getLog(CustomPermServInfo.class);

	public String getAppNum() {
		return appNum;
	}

	public void setAppNum(String appNum) {
		this.appNum = appNum;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceFactory() {
		return serviceFactory;
	}

	public void setServiceFactory(String serviceFactory) {
		this.serviceFactory = serviceFactory;
	}

	public boolean isSkipPlatformImp() {
		return skipPlatformImp;
	}

	public void setSkipPlatformImp(boolean isSkipPlatformImp) {
		this.skipPlatformImp = isSkipPlatformImp;
	}

	public boolean isAnd() {
		return and;
	}

	public void setAnd(boolean isAnd) {
		this.and = isAnd;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * 获取自定义权限服务信息
	 */
	public static CustomPermServInfo getCustPermServInfo(String appId, Map<String, Object> customParam) {
		
		if (StringUtils.isEmpty(appId)) {
			return null;
		}

		String customPermServTypeKey = CacheMrg.getCustomPermServ();
		String key = String.format("%s%s", customPermServTypeKey, appId);
		
		// The result is wrapped in a map, so "not found" is stored as an empty map rather than as
		// no value. Later calls in the same thread with the same key then get the same map back
		// from ThreadCache.get.
		Map<String, CustomPermServInfo> threadCacheMap = (Map) ThreadCache.get(key, () -> {
			
			Map<String, CustomPermServInfo> map = new HashMap<String, CustomPermServInfo>(8);
			CustomPermServInfo customPermServInfo = getCustomPermServInfo(appId, customPermServTypeKey);
			
			if (null == customPermServInfo) {
				return map;
			}
			map.put("custompermservinfo", customPermServInfo);
			return map;
		});
		// An empty map yields null here, which callers must handle just as they handle an empty
		// appId.
		return (CustomPermServInfo) threadCacheMap.get("custompermservinfo");
	}

	private static CustomPermServInfo getCustomPermServInfo(String appId, String customPermServTypeKey) {

		Map<Object, DynamicObject> loadFromCache = null;

		String cacheValue = CacheMrg.getCache(customPermServTypeKey, appId);

		// The marker caches a negative result, so an app with no configuration does not hit the
		// data source again until that cache entry is cleared.
		if ("PERM_DATA_LOADED".equals(cacheValue)) {
			return null;
		}

		// An empty value means no lookup has stored anything yet. Any other value is taken as JSON
		// written by an earlier load.
		if (StringUtils.isEmpty(cacheValue)) {

			try {
				loadFromCache = BusinessDataServiceHelper.loadFromCache("perm_custompermserv",
						new QFilter[] { new QFilter("app", "=", appId) });
				
				// When the app has no record of its own, a single row with a blank app id and
				// scenario 0 acts as the default service.
				if (CollectionUtils.isEmpty(loadFromCache)) {
					
					//查看appid为空的自定义权限数据
					CustomPermServInfo cpsi = DB.query(DBRoute.basedata,
							"select fid,fservfactory,fservname,fisskip,fisand,fappid,fservappnum from t_perm_custpermserv where fappid = ' ' and fscenarioid = 0 ",
							new ResultSetHandler<CustomPermServInfo>() {

								@Override
								public CustomPermServInfo handle(ResultSet rs) throws Exception {
									
									CustomPermServInfo cpsi = null;
									
									// Only the first row is read. This path does not fill appId,
									// appNum or cloudNumLowerCase.
									if (rs.next()) {
										cpsi = new CustomPermServInfo();
										cpsi.setServiceFactory(rs.getString("fservfactory"));
										cpsi.setServiceName(rs.getString("fservname"));
										cpsi.setSkipPlatformImp(rs.getBoolean("fisskip"));
										cpsi.setAnd(rs.getBoolean("fisand"));
										cpsi.setServAppNum(rs.getString("fservappnum"));
									}
									return cpsi;
								}
							});
					
					// When even the default row is absent, the marker is stored under this app id,
					// so the next lookup returns null straight from the cache.
					if (cpsi == null) {
						CacheMrg.putCache(customPermServTypeKey, appId, "PERM_DATA_LOADED");
						return null;
					}
					
					CacheMrg.putCache(customPermServTypeKey, appId, SerializationUtils.toJsonString(cpsi));
					return cpsi;
				}
				CustomPermServInfo cpsi = new CustomPermServInfo();
				// Only the first loaded record is used, and map iteration order decides which one
				// that is when several match.
				DynamicObject dObj = (DynamicObject) loadFromCache.values().iterator().next();
				cpsi.setServiceFactory(dObj.getString("servfactory"));
				cpsi.setServiceName(dObj.getString("servname"));
				cpsi.setAppId(appId);
				DynamicObject appObj = dObj.getDynamicObject("app");
				if (appObj != null) {
					cpsi.setAppNum(appObj.getString("number"));
				}
				cpsi.setSkipPlatformImp(dObj.getBoolean("isskip"));
				cpsi.setAnd(dObj.getBoolean("isand"));
				
				// servapp is stored as an app number. It is used both as the dispatch app and to
				// find the owning cloud.
				String servAppNum = dObj.getString("servapp");
				
				//根据服务应用查询所属云编码
				DynamicObject appDObj = QueryServiceHelper.queryOne("bos_devportal_bizapp", "bizcloud.number",
						new QFilter[] { new QFilter("number", "=", servAppNum) });
				
				if (appDObj != null) {
					String cloudNum = appDObj.getString("bizcloud.number");
					// The cloud number is lower-cased before it is stored. It stays unset when the
					// app is not found or has no cloud number.
					if (StringUtils.isNotEmpty(cloudNum)) {
						cpsi.setCloudNumLowerCase(cloudNum.toLowerCase());
					}
				}
				
				cpsi.setServAppNum(servAppNum);
				CacheMrg.putCache(customPermServTypeKey, appId, SerializationUtils.toJsonString(cpsi));
				return cpsi;
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
			}
			// A failure is only logged, and nothing is cached, so the next call tries the load
			// again.
			return null;
		}
		
		CustomPermServInfo cpsi = null;
		
		try {
			// Deserialization failure is logged and yields null. The bad cache entry stays in
			// place.
			cpsi = (CustomPermServInfo) SerializationUtils.fromJsonString(cacheValue, CustomPermServInfo.class);
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
		return cpsi;
	}

	/**
	 * 获取自定义权限服务信息
	 * 
	 * @param pScenarioId 场景Id
	 */
	public static CustomPermServInfo getCustPermServInfo(Long pScenarioId) {
		
		// A null or zero id returns at once, without touching any cache, so 0 never becomes a
		// cache key here.
		if (pScenarioId == null || pScenarioId == 0) {
			return null;
		}

		String customPermServTypeKey = CacheMrg.getCustomPermServ();

		// The scenario id, as a string, is the key within the same cache type used for app ids.
		String cacheValue = CacheMrg.getCache(customPermServTypeKey, String.valueOf(pScenarioId));
		
		if ("PERM_DATA_LOADED".equals(cacheValue)) {
			return null;
		}

		if (StringUtils.isEmpty(cacheValue)) {

			try {

				CustomPermServInfo cpsi = DB.query(DBRoute.basedata,
						"select fid,fservappnum,fservfactory,fservname,fmethodname,fscenarioid from t_perm_custpermserv where fscenarioid = ? ", new Object[] {pScenarioId},
						new ResultSetHandler<CustomPermServInfo>() {

							@Override
							public CustomPermServInfo handle(ResultSet rs) throws Exception {
								
								CustomPermServInfo cpsi = null;

								// Only the first returned row is mapped. This path sets the method
								// name and scenario id but no flags.
								if (rs.next()) {
									cpsi = new CustomPermServInfo();
									cpsi.setServAppNum(rs.getString("fservappnum"));
									cpsi.setServiceFactory(rs.getString("fservfactory"));
									cpsi.setServiceName(rs.getString("fservname"));
									cpsi.setMethodName(rs.getString("fmethodname"));
									cpsi.setScenarioid(rs.getLong("fscenarioid"));
								}
								return cpsi;
							}
						});

				// Just like the app path, a miss stores the marker, and any later call with this
				// id returns null from the cache.
				if (cpsi == null) {
					CacheMrg.putCache(customPermServTypeKey, String.valueOf(pScenarioId), "PERM_DATA_LOADED");
					return null;
				}

				CacheMrg.putCache(customPermServTypeKey, String.valueOf(pScenarioId), SerializationUtils.toJsonString(cpsi));
				return cpsi;

			} catch (Exception e) {
				// On a failure nothing is cached, so a later call tries the query again.
				logger.warn(e.getMessage(), e);
			}
			return null;
		}

		CustomPermServInfo cpsi = null;

		try {
			cpsi = (CustomPermServInfo) SerializationUtils.fromJsonString(cacheValue, CustomPermServInfo.class);
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}

		return cpsi;
	}

	/**
	 * 调用业务方法
	 * 
	 * @param methodName 方法名
	 * @param params     参数
	 */
	public static Object invokeBizMethod(CustomPermServInfo customServInfo, String methodName, Object... params) {
		
		// The methodName argument is what gets dispatched. The instance's own methodName field is
		// not used here.
		String servName = customServInfo.getServiceName();
		
		String servAppNum = customServInfo.getServAppNum();
		
		String cloudNumLowerCase = customServInfo.getCloudNumLowerCase();
		
		// Routing depends on the cloud, app and service fields taken from customServInfo. The
		// variable params array is passed through unchanged.
		Object customResult = DispatchServiceHelper.invokeBizService(cloudNumLowerCase, servAppNum,
				servName, methodName, params);
		return customResult;
	}
}
