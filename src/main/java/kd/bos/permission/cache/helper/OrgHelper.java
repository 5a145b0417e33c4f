/*
 * Loads organization data from the bos_org, bos_org_pattern, bos_org_structure and
 * bos_org_viewschema entities and reshapes it into maps, sets and ordered lists keyed by org id,
 * number or name. Public methods that delegate to a "Pri" helper wrap it in ThreadCache. The cache
 * key is built from a prefix and the current RequestContext account id. Where ids are passed, the
 * key also holds an SHA digest of the id set and, where relevant, the view id, so repeated calls
 * with equal inputs on one thread reuse the first result. getOrgInfoMap relies on
 * getOrgPatternTypeMap to classify each org by its pattern type.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.Org;
import kd.bos.permission.cache.model.OrgPattern;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.common.util.SHAUtil;
import kd.bos.permission.model.perm.Dim;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

public class OrgHelper {

    private static final Log logger = LogFactory.getLog(OrgHelper.class);

    /**
     * Unions the ids that OrgUnitServiceHelper.getAllOrg returns for "01" and "15". The HashSet
     * keeps ids found in both lists only once. A null or empty list contributes nothing, so the
     * result is an empty set rather than null when neither call returns ids.
     */
    @SdkInternal
    public static Set<Long> getOrgIdSet0115(){
        Set<Long> set= new HashSet<>(8);
        List<Long> allOrgList01 = OrgUnitServiceHelper.getAllOrg("01");
        if (!CollectionUtils.isEmpty(allOrgList01)){
            set.addAll(allOrgList01);
        }
        List<Long> allOrgList15 = OrgUnitServiceHelper.getAllOrg("15");
        if (!CollectionUtils.isEmpty(allOrgList15)){
            set.addAll(allOrgList15);
        }
        return set;
    }

    /**
     * Maps id to Org from the cached bos_org load, leaving out entries whose DynamicObject is
     * null, so the result can be smaller than loadMap. Each key is cast to Long, which requires
     * the cache to key rows by Long id.
     */
    @SdkInternal
    public static Map<Long, Org> getAllOrgMap() {
        Map<Object, DynamicObject> loadMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id, number, name", null);
        if (CollectionUtils.isEmpty(loadMap)) {
            // An absent or empty load gives a fresh empty map, never null.
            return new HashMap<>(1);
        }
        Map<Long, Org> map = new HashMap<>(loadMap.size());
        for (Map.Entry<Object, DynamicObject> loadMapOne : loadMap.entrySet()) {
            Long key = (Long) loadMapOne.getKey();
            DynamicObject value = loadMapOne.getValue();
            if (null == value) {
                continue;
            }
            String number = value.getString("number");
            String name= value.getString("name");
            Org orgDo = new Org(key, number, name);
            map.put(key, orgDo);
        }
        return map;
    }
    
    
    /**
     * Returns org id (as a string) to org name, built once per ThreadCache key of prefix plus
     * account id, so two accounts served on the same thread never share an entry. The supplier
     * wraps the Pri result in an outer map under a fixed inner key, and that key is what is read
     * back below.
     */
    public static Map<String,String> getAllOrgNameMap() {

    	String key = String.format("%s%s", "getAllOrgNameMap_"
                ,RequestContext.get().getAccountId());
		Map<String, Map<String,String>> threadCacheMap = (Map<String, Map<String,String>>) ThreadCache.get(key, () -> {
            Map<String, Map<String,String>> map = new HashMap<>(8);
            Map<String,String> allOrgNameMapPri = getAllOrgNameMapPri();
            if (null==allOrgNameMapPri){
                return map;
            }
            map.put("getAllOrgNameMap_", allOrgNameMapPri);
            return map;
        });
        Map<String,String> allOrgNameMap = threadCacheMap.get("getAllOrgNameMap_");
        return allOrgNameMap;
	}
    
    
 
    /**
     * Unlike getAllOrgMap, a null DynamicObject is kept with an empty-string name, so every loaded
     * id appears as a key. Ids become strings through String.valueOf, so key 100L is stored as
     * "100".
     */
    private static Map<String,String> getAllOrgNameMapPri() {
        Map<Object, DynamicObject> loadMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id, number, name", null);
        if (CollectionUtils.isEmpty(loadMap)) {
            return new HashMap<>(1);
        }
        Map<String,String> map = new HashMap<>(loadMap.size());
        for (Map.Entry<Object, DynamicObject> loadMapOne : loadMap.entrySet()) {
            String key = String.valueOf(loadMapOne.getKey());
            DynamicObject value = loadMapOne.getValue();
            if (null == value) {
                map.put(key,"");
                continue;
            }
            map.put(key,value.getString("name"));
        }
        return map;
    }

    /**
     * Queries bos_org only for the given ids and maps each returned row to an Org, so ids with no
     * row are absent from the result. Null or empty input returns an empty map without running a
     * query. Try-with-resources closes the DataSet even when reading a row throws.
     */
    @SdkInternal
    public static Map<Long, Org> getOrgMap(List<Long> orgIdList) {
        if (CollectionUtils.isEmpty(orgIdList)) {
            return new HashMap<>(1);
        }
        Map<Long, Org> map = new HashMap<>(8);
        QFilter idFilter = new QFilter("id", "in", orgIdList);
        QFilter[] filters = new QFilter[]{idFilter};

        try(DataSet ds = QueryServiceHelper.queryDataSet("OrgHelper.getOrgMap", "bos_org",
                "id, number, name" , filters, "")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("id");
                String number = row.getString("number");
                String name = row.getString("name");
                Org orgDo = new Org(id, number, name);
                map.put(id, orgDo);
            }
        }
        return map;
    }

    /**
     * Loads every org pattern directly rather than from the cache, keying each OrgPattern by its
     * id read as a string. A null or empty load gives an empty map.
     */
    @SdkInternal
    public static Map<String, OrgPattern> getOrgPatternMap() {
        DynamicObject[] arr = BusinessDataServiceHelper.load("bos_org_pattern", "id, number, name, patterntype", null);
        if (null == arr || 0 == arr.length) {
            return new HashMap<>(1);
        }
        Map<String, OrgPattern> map = new HashMap<>(arr.length);
        Arrays.stream(arr).forEach(x -> {
            String id = x.getString("id");
            String number = x.getString("number");
            String patterntype = x.getString("patterntype");
            String name = x.getString("name");
            OrgPattern orgDo = new OrgPattern(id, number, patterntype , name);
            map.put(id, orgDo);
        });
        return map;
    }
    
    /**
     * Uses the same ThreadCache wrapping as getAllOrgNameMap, keyed by prefix plus account id. It
     * yields pattern id to patterntype, the lookup getOrgInfoMapPri uses to decide isCorporateOrg.
     */
    public static Map<String,String> getOrgPatternTypeMap() {
    	String key = String.format("%s%s", "getOrgPatternTypeMap_",RequestContext.get().getAccountId());
    	Map<String,Map<String,String>> threadCacheMap = (Map<String,Map<String,String>>)
        		ThreadCache.get(key,()->{
        	Map<String,Map<String,String>> map = 
        			new HashMap<String,Map<String,String>>(8);
        	Map<String,String> value=getOrgPatternTypeMapPri();
        	if(null==value) {
        		return map;
        	}
        	map.put("getOrgPatternTypeMap_", value);
        	return map;
        });
        return threadCacheMap.get("getOrgPatternTypeMap_");
    }
    
    /**
     * Reads the id with getLong and then applies String.valueOf, so keys are decimal strings such
     * as "42", the form in which getOrgInfoMapPri looks up an org's orgpattern value.
     */
    private static Map<String,String> getOrgPatternTypeMapPri() {
    	 DynamicObject[] arr = BusinessDataServiceHelper.load("bos_org_pattern", "id, number, name, patterntype", null);
         if (null == arr || 0 == arr.length) {
             return new HashMap<>(1);
         }
         Map<String,String> map =new HashMap<String,String>(arr.length);
         Arrays.stream(arr).forEach(x->{
        	 long id = x.getLong("id");
        	 String patterntype = x.getString("patterntype");
        	 map.put(String.valueOf(id), patterntype);
         });
         return map;
    }

    /**
     * Resolves a view schema from either its number or its id and returns {number, id}. The number
     * lookup runs first, so a view whose number is itself numeric is matched by number before any
     * id lookup. Every miss logs a warning and returns {"", ""}, never null.
     */
    @SdkInternal
    public static String[] getSuitableViewId(String viewNumberOrId) {
        if (StringUtils.isEmpty(viewNumberOrId)) {
            logger.warn("OrgHelper.getSuitableViewId, viewNumberOrId is empty.");
            // Empty input returns the pair of empty strings without any lookup.
            return new String[]{ "", "" };
        }
        String selectProperties = "id,number";
        DynamicObject dObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema",
                selectProperties, new QFilter[]{new QFilter("number", "=", viewNumberOrId)});
        if (null != dObj) {
            return new String[]{ dObj.getString("number"), dObj.getString("id") };
        }
        // a value that is neither a known number nor numeric cannot be an id
        Long viewId;
        // For example, "abc" fails to parse and returns at once, while "123" goes on to the id
        // lookup.
        try {
            viewId = Long.valueOf(viewNumberOrId);
        } catch (NumberFormatException e) {
            logger.warn("OrgHelper.getSuitableViewId, find by viewNumberOrId is empty.");
            return new String[]{ "", "" };
        }
        dObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema",
                selectProperties, new QFilter[]{new QFilter("id", "=", viewId)});
        if (null != dObj) {
            return new String[]{ dObj.getString("number"), dObj.getString("id") };
        }
        logger.warn("OrgHelper.getSuitableViewId, find by viewNumberOrId is empty.");
        return new String[]{ "", "" };
    }


    /**
     * Looks up orgs by id, number or name, as keyType selects, and groups the resulting Dim
     * objects under that key. A set is kept per key because several rows can share a name; two
     * orgs named "Sales" give one key holding two Dims. When keyType is "id", every entry must
     * parse as a Long, otherwise Long.valueOf throws NumberFormatException.
     */
    @SdkInternal
    public static Map<String, Set<Dim>> getOrgMap(Set<String> idOrNumberOrNameSet, String keyType) {
        Map<String, Set<Dim>> map = new HashMap<>(8);
        List<QFilter> qFilterList = new ArrayList<>(10);
        // Since keyType can match only one branch, at most one filter is added. With null or empty
        // input, or any other keyType, the list stays empty and the query below runs with no
        // filter.
        if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("id", keyType)) {
            qFilterList.add(new QFilter("id", "in", idOrNumberOrNameSet.stream().map(Long::valueOf).collect(Collectors.toSet())));
        }
        if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("number", keyType)) {
            qFilterList.add(new QFilter("number", "in", idOrNumberOrNameSet));
        }
        if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("name", keyType)) {
            qFilterList.add(new QFilter("name", "in", idOrNumberOrNameSet));
        }
        Dim one = null;
        try (DataSet ds = QueryServiceHelper.queryDataSet("OrgHelper.getOrgMap", "bos_org",
                "id, number, name" , qFilterList.toArray(new QFilter[qFilterList.size()]), "")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                one = new Dim();
                Long id = row.getLong("id");
                String number = row.getString("number");
                String name = row.getString("name");
                one.setDimId(id);
                one.setDimNumber(number);
                one.setDimName(name);
                // When keyType is none of the three values, rows are read but nothing is added, so
                // the map comes back empty.
                if (Objects.equals("id", keyType)) {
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
	 * For up to 10000 ids, or when the view number resolves to 0, filtering is left to
	 * OrgUnitServiceHelper.filterOrgDuty. Above that size it intersects the ids with all orgs of
	 * the view from getAllOrgByViewId; 20000 ids of which 500 belong to the view return those 500.
	 * The intersection is built from sets, so duplicate ids appear at most once.
	 */
	@SdkInternal
    public static List<Long> filterOrgDuty(List<Long> dimObjIdList, String orgViewNum) {
        if (null == dimObjIdList || dimObjIdList.isEmpty()) {
            return new ArrayList<>(0);
        }
        Long viewId = OrgHelper.getViewIdByNumber(orgViewNum);
        if (null == viewId || Objects.equals(0L, viewId) || dimObjIdList.size() <= 10000) {
            return OrgUnitServiceHelper.filterOrgDuty(dimObjIdList,orgViewNum);
        }
        List<Long> allOrgByViewId = OrgUnitServiceHelper.getAllOrgByViewId(viewId, true);
        Set<Long> intersection = ListUtil.intersection(new HashSet<>(dimObjIdList), new HashSet<>(allOrgByViewId));
        return new ArrayList<>(intersection);
    }

    /**
     * Returns 0 and logs an error when no view schema has this number, so callers test for 0
     * rather than null.
     */
    @SdkInternal
    public static long getViewIdByNumber(String viewNumber) {
        QFilter numberFilter = new QFilter("number", "=", viewNumber);
        QFilter[] filters=new QFilter[]{numberFilter};
        DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema",
                "id",filters);
        if (viewObj==null){
            logger.error("OrgHelper_getViewIdByNumber_error, viewNumber:{}",viewNumber);
            return 0L;
        }
        return viewObj.getLong("id");
    }
    
    /**
     * Maps org id to its long number within one view. Null or empty input returns an empty map
     * without touching the cache. The cache key adds the SHAUtil.encode digest of the id set and
     * the view id, so a different id set or view gets its own entry.
     */
    public static Map<String,String> getOrgIdLongNumMap(Set<String> orgIdSet, long viewId) {
    	if(null ==orgIdSet||orgIdSet.isEmpty()) {
    		return new HashMap<String,String>(0);
    	}
        String orgIdEncodeStr = SHAUtil.encode(orgIdSet);
        //HashMap<String, <HashMap<String, String>key=getOrgIdLongNumMap_ , value=<orgId, longNum>>>
        String threadCacheKey = String.format("%s%s%s%s"
                ,"getOrgIdLongNumMap_"
                ,RequestContext.get().getAccountId()
                ,orgIdEncodeStr,viewId);
        Map<String, Map<String, String>> threadCacheMap = (Map<String, Map<String, String>>) ThreadCache.get(threadCacheKey, () -> {
            Map<String, Map<String, String>> map = new HashMap<>(8);
            Map<String, String> orgIdLongNumMapPri = getOrgIdLongNumMapPri(orgIdSet, viewId);
            map.put("getOrgIdLongNumMap_", orgIdLongNumMapPri);
            return map;
        });
        Map<String, String> orgIdLongNumMap = threadCacheMap.get("getOrgIdLongNumMap_");
        return orgIdLongNumMap;
    }

    /**
     * Every id string must parse as a long. Each '!' in the long number becomes a space before it
     * is stored, so "A!B" is kept as "A B". Orgs without a structure row in this view are absent.
     */
    private static Map<String,String> getOrgIdLongNumMapPri(Set<String> orgIdSet, long viewId) {
        try(DataSet ds = QueryServiceHelper.queryDataSet("OrgHelper.getOrgIdLongNumMapPri", "bos_org_structure",
                "org, longnumber" , new QFilter[]{
                	new QFilter("view","=",viewId),
                	new QFilter("org","in",orgIdSet.stream().mapToLong(Long::valueOf).boxed().collect(Collectors.toSet()))
                }, "")) {
            Map<String, String> map = new HashMap<>(8);
            while (ds.hasNext()) {
                Row row = ds.next();
                String longnumber = row.getString("longnumber");
                longnumber = longnumber.replace('!', ' ');
                map.put(row.getString("org"), longnumber);
            }
            return map;
        } 
    }
    
    /**
     * Uses the same per-thread caching as getOrgIdLongNumMap, but the key holds no view id. Each
     * value is an Object array of {number, name, Boolean isCorporateOrg}.
     */
    public static Map<String, Object[]> getOrgInfoMap(Set<String> orgIdSet) {
    	if(null ==orgIdSet||orgIdSet.isEmpty()) {
    		return new HashMap<String,Object[]>(0);
    	}
        String orgIdEncodeStr = SHAUtil.encode(orgIdSet);
        //HashMap<String, <HashMap<String, String/Boolean>key=getOrgInfoMap_ , value=<orgId, {number,name,iscorporateorg}>>>
        String threadCacheKey = String.format("%s%s%s"
                ,"getOrgInfoMap_"
                ,RequestContext.get().getAccountId()
                ,orgIdEncodeStr);
        Map<String, Map<String, Object[]>> threadCacheMap = (Map<String, Map<String, Object[]>>) ThreadCache.get(threadCacheKey, () -> {
            Map<String, Map<String, Object[]>> map = new HashMap<>(8);
            Map<String, Object[]> orgIdLongNumMapPri = getOrgInfoMapPri(orgIdSet);
            map.put("getOrgInfoMap_", orgIdLongNumMapPri);
            return map;
        });
        Map<String, Object[]> orgIdLongNumMap = threadCacheMap.get("getOrgInfoMap_");
        return orgIdLongNumMap;
    }

    private static Map<String, Object[]> getOrgInfoMapPri(Set<String> orgIdSet) {
    	try(DataSet ds = QueryServiceHelper.queryDataSet("OrgHelper.getOrgInfoMapPri", "bos_org",
                "id, number, name, orgpattern" , new QFilter[]{
                	new QFilter("id","in",orgIdSet.stream().mapToLong(Long::valueOf).boxed().collect(Collectors.toSet())),
                	}, "")){
            Map<String, Object[]> map = new HashMap<>(8);
    		//key=orgId, value=[number,name,iscorporateorg]
            Map<String,String> orgPatternTypeMap = OrgHelper.getOrgPatternTypeMap();
            while (ds.hasNext()) {
                Row row = ds.next();
                String id = row.getString("id");
                String number = row.getString("number");
                String name = row.getString("name");
                boolean isCorporateOrg = false;
                String orgpattern = row.getString("orgpattern");
                // A pattern type of "1" or "2" marks the org as corporate. An orgpattern missing
                // from the map yields null, and the flag stays false.
                String patternType = orgPatternTypeMap.get(orgpattern);
                if("1".equals(patternType)||"2".equals(patternType)) {
	            	isCorporateOrg=true;
	            }
                map.put(id, new Object[] {number,name,isCorporateOrg});
            }
            return map;
        } 
    }
    
    /**
     * Reorders the caller's list in place by long number within the view and caches the sorted
     * order per thread. Because the digest is taken of a HashSet, two lists holding the same ids
     * in different order share one cached result. Ids with no structure row in the view are
     * dropped, and the list must be modifiable.
     */
    public static void orgDataSort(List<String> orgIdList,long viewId) {
        if(null ==orgIdList||orgIdList.isEmpty()) {
    		return;
    	}
    	String orgIdEncodeStr = SHAUtil.encode(new HashSet<>(orgIdList));
        //HashMap<String, <HashMap<String, List<String>key=orgDataSort_ , value= <List<orgId>>>>
        String threadCacheKey = String.format("%s%s%s%s"
                ,"orgDataSort_"
                ,RequestContext.get().getAccountId()
                ,orgIdEncodeStr,viewId);
        Map<String, List<String>> threadCacheMap = (Map<String, List<String>>) ThreadCache.get(threadCacheKey, () -> {
            Map<String, List<String>> map = new HashMap<>(8);
            List<String> orgIdListAfterOrder = orgIdListAfterOrder(orgIdList, viewId);
            map.put("orgDataSort_", orgIdListAfterOrder);
            return map;
        });
        // Clearing and refilling the same list object is what makes the new order visible to the
        // caller, who holds that reference.
        orgIdList.clear();
        orgIdList.addAll(threadCacheMap.get("orgDataSort_"));
        return;
	}

	/**
	 * Sorts with plain String.compareTo on the long number. For example, "01!02" sorts before
	 * "01!1" because at the first differing character '0' is less than '1'. Rows with equal long
	 * numbers keep their query order, since List.sort is stable.
	 */
	private static List<String> orgIdListAfterOrder(List<String> orgIdList, long viewId) {
		List<String> result = new ArrayList<String>(orgIdList.size());
        try(DataSet ds = QueryServiceHelper.queryDataSet("OrgHelper.orgIdListAfterOrder", "bos_org_structure",
                "org, longnumber" , new QFilter[]{
                	new QFilter("view","=",viewId),
                	new QFilter("org","in",orgIdList.stream().mapToLong(Long::valueOf).boxed().collect(Collectors.toSet()))
                	}, "")) {
        		List<String[]> list = new ArrayList<String[]>(10);
        		//[orgId,orgLongNum]
                while (ds.hasNext()) {
                    Row row = ds.next();
                    list.add(new String[] {row.getString("org"),row.getString("longnumber")});
                }
               list.sort(new Comparator<String[]>() {
				@Override
				public int compare(String[] o1, String[] o2) {
					if(o1.length<2 || o2.length<2) {
						return 0;
					}
					String longNumber1 = o1[1];
					String longNumber2 = o2[1];
					return longNumber1.compareTo(longNumber2);
				}});
               result.addAll(list.stream().map(x->x[0]).collect(Collectors.toList()));
               return result;
        }
	}

}
