/*
 * Reads business cloud data for permission caching, either from the business data cache or
 * directly from the metadata database. The cache paths give cloud id to name, cloud id to number,
 * and apps grouped by cloud, all built from loads on bos_devportal_bizcloud and
 * bos_devportal_bizapp. getCloudDataSet and getCloudMap instead query t_meta_bizcloud and its
 * localized table on the meta route. Their SQL picks the name in the request language and falls
 * back to the zh_CN name. The methods share no state besides the logger.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.model.permbase.Cloud;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class CloudHelper {

    private static final Log logger = LogFactory.getLog(CloudHelper.class);


    public static Map<String, String> getCloudIdNameMap(QFilter[] qFilterArr) {
        Map<String, String> idAndNames =new HashMap<>(10);
        // Any failure during the cache load or copy is logged as a warning, and whatever was
        // collected so far is returned instead of an exception.
        try{
            Map<Object, DynamicObject> entityNames = BusinessDataServiceHelper.loadFromCache(
                    "bos_devportal_bizcloud",
                    "id,name", qFilterArr);
            if(entityNames==null) {
                return idAndNames;
            }
            for(Map.Entry<Object,DynamicObject> dyn : entityNames.entrySet()) {
                // Keys are turned into strings with String.valueOf, so a non-string id still gives
                // a usable key.
                String id = String.valueOf(dyn.getKey());
                DynamicObject value = dyn.getValue();
                if(null != value) {
                    String name = value.getString("name");
                    idAndNames.put(id, name);
                }
            }
        }catch(Exception e) {
            logger.warn(e);
        }
        return idAndNames;
    }
    public static Map<String, String> getAllCloudIdNameMap(){
        // A null filter array loads every cloud.
        return getCloudIdNameMap(null);
    }
    
    public static Map<String, String> getCloudIdAndNum() {
        Map<String, String> result = new HashMap<>(10);
        // Unlike getCloudIdNameMap, failures from this load are not caught and propagate to the
        // caller.
        Map<Object, DynamicObject> entityNames = BusinessDataServiceHelper.loadFromCache(
                "bos_devportal_bizcloud",
                "id,number", null);
        for(DynamicObject dObj : entityNames.values()) {
            result.put(dObj.getString("id"), dObj.getString("number"));
        }
        return result;
    }
    
    public static Map<String, String> getCloudIdAndNumMap(Set<String> cloudIdSet) {
    	// Returning early avoids building an in filter over no ids.
    	if (null == cloudIdSet || cloudIdSet.isEmpty()) {
    		return new HashMap<>(1);
    	}
        Map<String, String> result = new HashMap<>(10);
        Map<Object, DynamicObject> entityNames = BusinessDataServiceHelper.loadFromCache(
                "bos_devportal_bizcloud",
                "id,number", new QFilter[] {new QFilter("id", "in", cloudIdSet)});
        for(DynamicObject dObj : entityNames.values()) {
            result.put(dObj.getString("id"), dObj.getString("number"));
        }
        return result;
    }
    
    public static DataSet getCloudDataSet() {
    	return getCloudDataSet(true);
    }
    
    /**
     * The caller owns the returned DataSet and must close it, as the other helpers do with
     * try-with-resources.
     */
    public static DataSet getCloudDataSet(boolean includeSys) {
    	StringBuilder sb = new StringBuilder();
    	sb.append("select a.fid cloudId, a.fnumber cloudNum, a.fseq cseq, ");
    	// A name that is null, empty or a single space in the request locale is replaced by the
    	// zh_CN name. For example, with locale en_US and no English row, aL.fname is null and
    	// cloudName takes the zh_CN text.
    	sb.append("case when aL.fname is null or aL.fname = '' or aL.fname = ' ' ");
    	sb.append("then aL2.fname ");
    	sb.append("else aL.fname ");
    	sb.append("end cloudName ");
    	sb.append("from t_meta_bizcloud a ");
    	sb.append("left join t_meta_bizcloud_l aL on (a.fid = aL.fid and aL.flocaleid  = ?) ");
    	sb.append("left join t_meta_bizcloud_l aL2 on (a.fid = aL2.fid and aL2.flocaleid  = 'zh_CN') ");
    	// When includeSys is false, one fixed cloud id is filtered out. The query's only
    	// placeholder is the request locale used in the first join.
    	if (!includeSys) {//excludeSys
    		sb.append("where a.fid not in('83bfebc800000bac') ");
    	}
    	return DB.queryDataSet(CloudHelper.class.getName(), DBRoute.meta, sb.toString(),
    				new Object[] {RequestContext.get().getLang().name()});
    }
    
    

    /**
     * 从缓存获取
     * @param qFilters
     * @return
     */
    public static Map<String, Set<App>> getCloudAppIdSetMap(QFilter[] qFilters) {
    	// Reads through the cache; null filters load every app.
    	Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache(
				"bos_devportal_bizapp", "id, number, name, bizcloud", qFilters);
    	if (CollectionUtils.isEmpty(appInfoMap)) {
    		return new HashMap<>(1);
    	}
    	Map<String, Set<App>> map = new HashMap<>(appInfoMap.size());
    	App app = null;
    	for (Map.Entry<Object, DynamicObject> m : appInfoMap.entrySet()) {
    		// The cache key is cast to String and used as the app id.
    		String appId = (String) m.getKey();
    		DynamicObject appObject = m.getValue();
    		String appNumber = appObject.getString("number");
    		String appName = appObject.getString("name");
    		String cloudId = appObject.getString("bizcloud.id");
    		String cloudNumber = appObject.getString("bizcloud.number");
    		String cloudName = appObject.getString("bizcloud.name");
    		
    		app = new App();
    		app.setCloudId(cloudId);
    		app.setCloudNumber(cloudNumber);
    		app.setCloudName(cloudName);
    	
    		app.setAppId(appId);
    		app.setAppNumber(appNumber);
    		app.setAppName(appName);
    		
    		// Apps are grouped by their cloud id, so each cloud id maps to the set of its apps.
    		map.computeIfAbsent(cloudId, k -> new HashSet<>()).add(app);
    	}
    	return map;
    }
    
    
    /**
	 * appIdSet 为空，获取所有
	 * @param appIdSet
	 * @return
	 */
    public static Map<String, Cloud> getCloudMap(Set<String> appIdSet) {
    	String langStr = RequestContext.get().getLang().name();
    	boolean isChineseLang = "zh_CN".equals(langStr);//本地化语言
    	StringBuilder sb = new StringBuilder(); 
    	sb.append("select a.fid appid, b.fid, b.fnumber, b.fseq, ");
    	// For zh_CN the localized row already is in the fallback locale, so the second join and
    	// the CASE are skipped.
    	if (isChineseLang) {
    		sb.append(" c.fname cloudname ");
    	}else {
    		sb.append("case when c.fname is null or c.fname='' or c.fname=' ' ");
    		sb.append("then c2.fname ");
    		sb.append("else c.fname ");
    		sb.append("end cloudname ");
    	}
    	
    	sb.append(" from t_meta_bizapp a ");
    	// The inner join drops apps whose cloud id has no row in t_meta_bizcloud.
    	sb.append(" inner join t_meta_bizcloud b on (a.fbizcloudid = b.fid) ");
    	sb.append(" left join t_meta_bizcloud_l c on (c.fid = b.fid and c.flocaleid = ?) ");
    	if (!isChineseLang) {
    		sb.append(" left join t_meta_bizcloud_l c2 on (c2.fid = b.fid and c2.flocaleid = 'zh_CN') ");
    	}
    	// The always-true condition lets the optional app id clause start with "and".
    	sb.append(" where 1=1 ");
    	List<Object> params = new ArrayList<>();
    	params.add(langStr);
    	if (!CollectionUtils.isEmpty(appIdSet)) { //appIdSet不为空或null 需要拼接sql filter
    		// One placeholder per id keeps the ids as bind parameters. For example, three ids give
    		// "?,?,?" and params become [locale, id1, id2, id3]. This order matches the locale
    		// placeholder in the join, which comes before the in list.
    		String placeholders = String.join(",", Collections.nCopies(appIdSet.size(), "?"));
    		sb.append(" and a.fid in(").append(placeholders).append(")");
    		params.addAll(appIdSet);
    	}
    	
    	
		return DB.query(DBRoute.meta, sb.toString(), params.toArray(), new ResultSetHandler<Map<String, Cloud>>() {

			@Override
			public Map<String, Cloud> handle(ResultSet rs) throws Exception {
				Map<String, Cloud> resultMap = new HashMap<>(8);
				Cloud cloud = null;
				while (rs.next()) {
					String appid = rs.getString("appid");
					String fid = rs.getString("fid");
					String fnumber = rs.getString("fnumber");
					int fseq = rs.getInt("fseq");
					String fname = rs.getString("cloudname");
					
					cloud = new Cloud();
					cloud.setCloudId(fid);
					cloud.setCloudNumber(fnumber);
					cloud.setCloudSeq(fseq);
					cloud.setCloudName(fname);
					// The result is keyed by app id, and each value is a new Cloud built from that
					// row.
					resultMap.put(appid, cloud);
				}
				return resultMap;
			}
		});
    	
    	
    }



}
