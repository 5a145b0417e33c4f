/*
 * Reads form and entity design metadata from the meta database route and turns it into maps, sets
 * and algo DataSets that the permission cache uses. Most methods build SQL against
 * t_meta_formdesign or t_meta_entitydesign and add an optional "in" or "not in" clause with one
 * "?" per value from placeholders. Results are collected through a ResultSetHandler or a DataSet
 * loop. Two methods wrap their lookups in ThreadCache under keys that include the account id.
 * getEntDataSet merges application, business-unit and entity datasets into app-to-entity rows, and
 * also writes three intermediate datasets back into the caller's paraMap.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.Entity;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Only static methods and the shared logger; there is no instance state.
 */
public class FormHelper {

    private static final Log log = LogFactory.getLog(FormHelper.class);
    /**
     * 获取所有表单id->原始id对应的dataset
     *
     * @param paraMap <br />
     * key: entNumNotInSet, 功能实体number not in(entNumNotInSet) <br />
     * @Return DataSet
     */
    public static DataSet getFormIdOriMapDataSet2(Map<String, Object> paraMap) {
        // Start time used only for the elapsed-time log once the rows are copied.
        long start = System.currentTimeMillis();
        // A null paraMap is treated exactly like an empty one, so the lookup below cannot throw a
        // NullPointerException.
        paraMap = null == paraMap ? new HashMap<>(1) : paraMap;

        // The entNumNotInSet value is cast unchecked; a value that is not a Set<String> fails here
        // with ClassCastException.
        Set<String> formNumNotInSet = null == paraMap.get("entNumNotInSet") ? new HashSet<>(1) : (Set<String>)paraMap.get("entNumNotInSet");
        boolean formNumNotInSetIsNotEmpty = null != formNumNotInSet && !formNumNotInSet.isEmpty();

        StringBuilder sb = new StringBuilder();
        // "where 1=1" lets the optional filter be appended with "and" without tracking whether a
        // where clause already exists.
        sb.append("select fid, fmasterid from t_meta_formdesign where 1=1 ");
        Object[] params = new Object[0];
        if (formNumNotInSetIsNotEmpty) {
            params = formNumNotInSet.toArray();
            // Example: exclusions {a, b, c} give params of length 3 and the clause "and fnumber
            // not in (?,?,?)", bound in the set's iteration order. With no exclusions params stays
            // empty and every form row is returned.
            sb.append(" and fnumber not in (").append(placeholders(params.length)).append(")");
        }

        Algo algo = Algo.create("FormHelper.getFormIdOriMapDataSet2");
        List<Field> permFields = new ArrayList<>(2);
        permFields.add(new Field("formId", DataType.StringType));
        permFields.add(new Field("oriFormId", DataType.StringType));
        // The output always has two string columns, formId and oriFormId, whatever the query
        // columns are called.
        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

        try (DataSet ds = DB.queryDataSet(FormHelper.class.getName(), DBRoute.meta, sb.toString(), params)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String formId = row.getString("fid");
                String fmasterid = row.getString("fmasterid");
                // A form whose fmasterid is empty or a single space counts as its own original.
                // The row fid=X, fmasterid=" " yields (X, X), while fid=X, fmasterid=M yields (X,
                // M).
                builder.append(new Object[]{formId, StringUtils.isEmpty(fmasterid) || " ".equals(fmasterid) ? formId : fmasterid});
            }

            // Logged under the name getFormIdOriMapDataSet, and only when the loop finishes
            // without an exception.
            log.info("\n{}-耗时，{}ms", "getFormIdOriMapDataSet", System.currentTimeMillis() - start);
        }
        // The rows were copied into the builder, so the built DataSet does not depend on the query
        // DataSet that the try block has already closed.
        return builder.build();
    }

    private static String placeholders(int count) {
        // Example: a count of 3 gives "?,?,?". A count of 0 gives an empty string, so every caller
        // appends this only after checking that it has values.
        return String.join(",", Collections.nCopies(count, "?"));
    }

    @SdkInternal
    public static DataSet getEntDataSet(Map<String, Object> paraMap){
        // The callee puts three datasets into paraMap, so a non-null map passed here carries them
        // back to the caller.
        return getEntDataSetOptimize(paraMap);
    }

    /**
     * getEntDataSet优化后的方法
     * @Return kd.bos.algo.DataSet
     */
    @SdkInternal
    private static DataSet getEntDataSetOptimize(Map<String, Object> paraMap){
        // When paraMap is null, the keys written further down go into this local map, which the
        // caller never sees.
        paraMap = null == paraMap ? new HashMap<>(0) : paraMap;
        // Unlike getFormIdOriMapDataSet2, a missing exclusion set stays null here and is passed on
        // as null.
        Set<String> entNumNotInSet = null == paraMap.get("entNumNotInSet") ? null: (Set<String>)paraMap.get("entNumNotInSet");
        // The first join matches business-unit form rows to entity rows on oriEntId and gives
        // (oriAppId, oriEntId, oriEntNum, entName). The second matches fbizobjid to oriEntNum and
        // gives fbizappid plus the three entity columns. It reads entDataSet.copy() so the two
        // joins do not read the same DataSet instance.
        try (DataSet appIdOriMapDataSet = AppHelper.getAppIdOriMapDataSet(paraMap);
    		 DataSet entIdOriMapDataSet = getFormIdOriMapDataSet(paraMap);
    		 DataSet entOriDS = getEntOriDS(paraMap);
        		
    		 DataSet entDataSet = getEntityDataSetOptimize(entNumNotInSet);
        		
    		 DataSet bizUnitFormDataSet = queryBizUnitRelFormDataSet(paraMap);
    		 DataSet oriAppEntDataSet = bizUnitFormDataSet.join(entDataSet)
                     .on("oriEntId", "oriEntId")
                     .select(new String[] { "oriAppId", "oriEntId", "oriEntNum", "entName" }).finish()
                     .distinct();
    		 DataSet permBizObjAppDataSet = getPermBizObjAppDataSet(paraMap);
    		 DataSet publishAppEntDataSet = permBizObjAppDataSet.join(entDataSet.copy())
                        .on("fbizobjid", "oriEntNum")
                        .select(new String[] {"fbizappid" } , new String[]{"oriEntId", "oriEntNum", "entName"})
                        .finish().distinct();)
    		{
            // The caller reads these three datasets from paraMap under these keys after the call;
            // any earlier values under the same keys are replaced.
            paraMap.put("appIdOriMapDataSet", appIdOriMapDataSet);
            paraMap.put("entIdOriMapDataSet", entIdOriMapDataSet);
            paraMap.put("entOriDS", entOriDS);

            // Both sides have four columns in the order app id, entity id, entity number, name.
            // The union followed by distinct keeps one row per combination even when an entity is
            // reached through both sources.
            return oriAppEntDataSet.union(publishAppEntDataSet).distinct();
        }
    }

    @SdkInternal
    public static Map<String, String> getEntNumModelTypeMap(Set<String> entNumSet) {
        // A null or empty entNumSet leaves params null and adds no where clause, so the map then
        // covers every form number.
        StringBuilder sb = new StringBuilder();
        sb.append("select fnumber, fmodeltype");
        sb.append(" from t_meta_formdesign ");
        Object[] params = null;
        if (!CollectionUtils.isEmpty(entNumSet)) {
            params = entNumSet.toArray();
            sb.append(" where fnumber in(").append(placeholders(params.length)).append(")");
        }
        return DB.query(DBRoute.meta, sb.toString(), params, new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet resultSet) throws Exception {
                Map<String, String> resultMap = new HashMap<>(256);
                while (resultSet.next()) {
                    String formNum = resultSet.getString("fnumber");
                    String fmodeltype = resultSet.getString("fmodeltype");
                    // If several rows share a number, the last row read sets its model type.
                    resultMap.put(formNum, fmodeltype);
                }
                return resultMap;
            }
        });
    }

    /**
     *  @Desc 查询表单设计中所有不同的模型类型，按账套在线程缓存中缓存
     *  @Return java.util.Set<java.lang.String>
     */
    @SdkInternal
    public static Set<String> getDistinctModelTypeSet(){
        // The account id in the key keeps different accounts handled in one thread from sharing a
        // cached set.
        String key = String.format("%s%s", "getDistinctModelTypeSet_", kd.bos.context.RequestContext.get().getAccountId());
        // The set is wrapped in a map so that a null query result is still cached, as an empty
        // map.
        Map<String, Set<String>> threadCacheMap = ThreadCache.get(key, () -> {
            Map<String, Set<String>> map = new HashMap<>(8);
            Set<String> distinctModelTypeSetPri = getDistinctModelTypeSetPri();
            if (null == distinctModelTypeSetPri) {
                return map;
            }
            map.put("getDistinctModelTypeSet_", distinctModelTypeSetPri);
            return map;
        });
        // Returns null when the query produced null, because nothing was stored under this key in
        // that case.
        return threadCacheMap.get("getDistinctModelTypeSet_");
    }

    private static Set<String> getDistinctModelTypeSetPri(){
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct fmodeltype");
        sb.append(" from t_meta_formdesign ");
        // The query has no placeholders, so null is passed as the parameter array.
        return DB.query(DBRoute.meta, sb.toString(), null, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet resultSet) throws Exception {
                Set<String> resultSet2 = new HashSet<>(8);
                while (resultSet.next()) {
                    String fmodeltype = resultSet.getString("fmodeltype");
                    // Null or empty model types are skipped, so the set holds only non-empty
                    // values.
                    if(StringUtils.isEmpty(fmodeltype)){
                        continue;
                    }
                    resultSet2.add(fmodeltype);
                }
                return resultSet2;
            }
        });
    }
    /**
     * Builds a map from entity number to item class name to the set of field keys, read from each
     * entity's runtime metadata. Example: a text item with key "name" on entity E gives {E:
     * {textItemClassName: {"name"}}}.
     */
    @SdkInternal
    public static Map<String, Map<String, Set<String>>> getEntityItemClassFieldMap(Set<String> entityNumSet) {
        Map<String, Map<String, Set<String>>> map = new HashMap<>(8);
        try {
            if (null == entityNumSet || entityNumSet.isEmpty()) {
                return map;
            }
            Map<String, Set<String>> innerMap = null;
            // Each number's inner map is registered before its metadata is read, so a number whose
            // entities have no qualifying items still appears with an empty map.
            for(String entNum: entityNumSet) {
                innerMap = new HashMap<>(8);
                map.put(entNum, innerMap);
                // The number is resolved to a metadata id first, because readRuntimeMeta takes the
                // id, not the number.
                String idByNumber = MetadataDao.getIdByNumber(entNum, MetaCategory.Entity);
                if (StringUtils.isEmpty(idByNumber)) {
                    return map;
                }
                AbstractMetadata abstractMetadata = MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Entity);
                if (null == abstractMetadata) {
                    return map;
                }
                EntityMetadata entityMetadata = (EntityMetadata) abstractMetadata;
                if (null == entityMetadata) {
                    return map;
                }
                List<kd.bos.metadata.entity.Entity<?, ?>> entitys = entityMetadata.getEntitys();
                if (null == entitys || entitys.isEmpty()) {
                    return map;
                }
                for (kd.bos.metadata.entity.Entity<?, ?> entity : entitys) {
                    List<EntityItem<?>> items = entity.getItems();
                    if (CollectionUtils.isEmpty(items)) {
                        continue;
                    }
                    for (EntityItem<?> item : items) {
                        // Items that are EntryEntity are skipped, so only non-entry items are
                        // grouped by class.
                        if (item instanceof EntryEntity) {
                            continue;
                        }
                        String key = item.getKey();
                        if (StringUtils.isEmpty(key)) {
                            continue;
                        }
                        Class<? extends EntityItem> aClass = item.getClass();
                        if (null == aClass || StringUtils.isEmpty(aClass.getName())) {
                            continue;
                        }
                        String aClassName = aClass.getName();
                        // Field types listed in HIDE_CONTROL_FIELDTYPE_SET are never added to the
                        // result.
                        if (PermHelperConst.HIDE_CONTROL_FIELDTYPE_SET.contains(aClassName)) {
                            continue;
                        }
                        // Keys of the same item class collect in one set, and a repeated key is
                        // stored only once.
                        innerMap.computeIfAbsent(aClassName, k -> new HashSet<>(8)).add(key);
                    }
                }
            }
            return map;
        } catch (Exception e) {
            // Any exception is logged at warn level and the map built so far is returned, so
            // callers get partial data instead of an exception.
            log.warn("FormHelper.getEntityItemClassFieldMap error", e);
        }
        return map;
    }

    @SdkInternal
    public static Map<String, Entity> getEntityInfoMap(Set<String> entNumSet) {
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fnumber, b.fname");
        sb.append(" from t_meta_entitydesign a ");
        // The inner join on the current locale drops any entity that has no name row in the
        // request's language.
        sb.append(" inner join t_meta_entitydesign_l b on a.fid = b.fid and b.flocaleid = ? ");
        sb.append(" where 1=1 ");
        List<Object> params = new ArrayList<>(8);
        // The locale must be the first parameter, because its "?" comes before the in-list
        // placeholders in the SQL.
        params.add(RequestContext.get().getLang().name());
        if (!CollectionUtils.isEmpty(entNumSet)) {
            params.addAll(entNumSet);
            sb.append(" and a.fnumber in(").append(placeholders(entNumSet.size())).append(")");
        }
        return DB.query(DBRoute.meta, sb.toString(), params.toArray(), new ResultSetHandler<Map<String, Entity>>() {
            @Override
            public Map<String, Entity> handle(ResultSet resultSet) throws Exception {
                Map<String, Entity> resultMap = new HashMap<>(8);
                Entity entity = null;
                while (resultSet.next()) {
                    String fid = resultSet.getString("fid");
                    String fnumber = resultSet.getString("fnumber");
                    String fname = resultSet.getString("fname");

                    entity = new Entity();
                    entity.setEntityId(fid);
                    entity.setEntityNumber(fnumber);
                    entity.setEntityName(fname);

                    // Keyed by number; if two rows share a number, the last one read is kept.
                    resultMap.put(fnumber, entity);
                }

                return resultMap;
            }
        });
    }
    /**
     * Returns only direct children, meaning rows whose fparentid is the id of the given number;
     * grandchildren are not followed.
     */
    @SdkInternal
    public static List<String> getInheritedEntity(String orlEntityNum, boolean containOrl){
        List<String> result = new ArrayList<>(10);
        if(StringUtils.isEmpty(orlEntityNum)){
            return result;
        }
        // When containOrl is set, the original number comes first, ahead of the children.
        if (containOrl) {
            result.add(orlEntityNum);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("select fnumber from t_meta_entitydesign ");
        sb.append(" where fparentid in(");
        sb.append("     select fid from t_meta_entitydesign where fnumber = ? ");
        sb.append(" ) ");

        result.addAll(DB.query(DBRoute.meta, sb.toString(), new Object[] {orlEntityNum}, rs -> {
            List<String> res = new ArrayList<>(10);
            while (rs.next()) {
                String inherited = rs.getString("fnumber");
                res.add(inherited);
            }
            return res;
        }));

        return result;
    }

    @Deprecated
    @SdkInternal
    public static Set<String> getAllOriAppNum(){
        StringBuilder sb = new StringBuilder();
        // Selects every entity design row whose ftype is '0'.
        sb.append("select fnumber from t_meta_entitydesign where ftype = '0' ");
        return DB.query(DBRoute.meta, sb.toString(), null, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet resultSet) throws Exception {
                Set<String> set = new HashSet<>(8);
                while (resultSet.next()){
                    set.add(resultSet.getString("fnumber"));
                }
                return set;
            }
        });
    }

    /**
     * 所有原始的单据编号
     * @return
     */
    @SdkInternal
    public static Set<String> getAllOriEntityNum(){
        // Delegates to the deprecated method and returns the same set.
        return getAllOriAppNum();
    }

    @SdkInternal
    public static Set<String> getIgnoreRefEntNumSet(String[] ignoreRefEntNums){
        // A null or zero-length array returns a new empty set without querying.
        if(null == ignoreRefEntNums || Objects.equals(0, ignoreRefEntNums.length)){
            return new HashSet<>(1);
        }

        // The set starts with the given numbers, so the result holds them plus their direct
        // children. Example: ["A"], where B's parent is A, gives {A, B}.
        final Set<String> ignorerefentityNumSet = Arrays.stream(ignoreRefEntNums).collect(Collectors.toSet());

        StringBuilder sb = new StringBuilder();
        sb.append("select fnumber from t_meta_entitydesign ");
        sb.append(" where fparentid in(");
        Object[] params = ignorerefentityNumSet.toArray();
        sb.append("     select fid from t_meta_entitydesign where fnumber in(").append(placeholders(params.length)).append(")");
        sb.append(" ) ");

        // The handler adds child numbers straight into the outer set, so its null return value is
        // not used.
        DB.query(DBRoute.meta, sb.toString(), params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()){
                    ignorerefentityNumSet.add(resultSet.getString("fnumber"));
                }
                return null;
            }
        });

        return ignorerefentityNumSet;
    }

    /**
     * 根据条件查询对应单据数据集
     *
     * @param idOrNumberOrNameSet
     * @param keyType             id/number/name
     * @Return Map<String, Set < Entity>> , key可能为id/numer/name
     */
    @SdkInternal
    public static Map<String, Set<Entity>> getFormMapForLayoutCheckPerm(Set<String> idOrNumberOrNameSet, final String keyType) {
        // Queries bos_objecttype when layout check permission is enabled, and bos_entityobject
        // otherwise.
        boolean hasEnabledLayoutCheckPerm = PermCommonUtil.hasEnabledLayoutCheckPerm();
        if(hasEnabledLayoutCheckPerm){
            return getEntMap(idOrNumberOrNameSet, keyType, "bos_objecttype");
        }
        return getEntMap(idOrNumberOrNameSet, keyType, "bos_entityobject");
    }


    /**
     * 根据条件查询对应单据数据集
     *
     * @param idOrNumberOrNameSet
     * @param keyType             id/number/name
     * @Return Map<String, Set < Entity>> , key可能为id/numer/name
     */
    @SdkInternal
    public static Map<String, Set<Entity>> getEntMap(Set<String> idOrNumberOrNameSet, final String keyType) {
        // The query object defaults to bos_entityobject.
        return getEntMap(idOrNumberOrNameSet, keyType, "bos_entityobject");
    }

    /**
     * 根据条件查询对应单据数据集
     *
     * @param idOrNumberOrNameSet
     * @param keyType             id/number/name
     * @Return Map<String, Set < Entity>> , key可能为id/numer/name
     */
    @SdkInternal
    public static Map<String, Set<Entity>> getEntMap(Set<String> idOrNumberOrNameSet, final String keyType, final String queryObjectKey) {
        Map<String, Set<Entity>> map = new HashMap<>(8);
        List<QFilter> qFilterList = new ArrayList<>(10);
        // A filter is added only for a non-empty set and a keyType of "id", "number" or "name".
        // Otherwise the query has no filter and reads every row of the object.
        if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("id", keyType)) {
            qFilterList.add(new QFilter("id", "in", idOrNumberOrNameSet));
        }
        if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("number", keyType)) {
            qFilterList.add(new QFilter("number", "in", idOrNumberOrNameSet));
        }
        if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("name", keyType)) {
            qFilterList.add(new QFilter("name", "in", idOrNumberOrNameSet));
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("FormHelper.getEntMap",
                queryObjectKey, "id, number, name", qFilterList.toArray(new QFilter[qFilterList.size()]), "")) {
            Entity one = null;
            while (ds.hasNext()) {
                Row row = ds.next();
                one = new Entity();
                String id = row.getString("id");
                String number = row.getString("number");
                String name = row.getString("name");

                one.setEntityId(id);
                one.setEntityNumber(number);
                one.setEntityName(name);

                // keyType holds one value, so each row is filed under at most one key. Any other
                // keyType leaves the map empty even when rows are read.
                if (Objects.equals("id", keyType)) {
                    map.computeIfAbsent(String.valueOf(id), k -> new HashSet<>()).add(one);
                }
                if (Objects.equals("name", keyType)) {
                    // Values are sets because several entities can share a name, and they are then
                    // collected under one key.
                    map.computeIfAbsent(name, k -> new HashSet<>()).add(one);
                } else if (Objects.equals("number", keyType)) {
                    map.computeIfAbsent(number, k -> new HashSet<>()).add(one);
                }
            }
        }
        return map;
    }

    @SdkInternal
    public static PermissionControlType getPermissionControlType(String entityNum){
        // The key combines the account id and the entity number, so each entity is cached
        // separately per account within the thread.
        String threadCacheKey = String.format("%s%s%s", "getPermissionControlType_", kd.bos.context.RequestContext.get().getAccountId(), entityNum);
        Map<String, PermissionControlType> threadCacheMap = ThreadCache.get(threadCacheKey, () -> {
            Map<String, PermissionControlType> map = new HashMap<>(8);
            PermissionControlType permissionControlType = EntityMetadataCache.getPermissionControlType(entityNum);
            // A null from EntityMetadataCache is replaced by an object marked empty. Callers then
            // get an object with setEmptyObject(true) instead of null, and that result is cached
            // too.
            if(null == permissionControlType){
                permissionControlType = new PermissionControlType();
                permissionControlType.setEmptyObject(true);
                map.put("permissionControlType", permissionControlType);
                return map;
            }
            map.put("permissionControlType", permissionControlType);
            return map;
        });
        return threadCacheMap.get("permissionControlType");
    }
}
