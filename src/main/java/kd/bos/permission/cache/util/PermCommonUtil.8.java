/*
 * Builds the parameter rows for the permission entity table from runtime metadata.
 * addOrUpdatePermEntInfo reads main-entity info, the entity design table and serialized
 * PermissionControlType records, then fills one positional Object[] per entity in either insert or
 * update layout. initPermEntData drives a full initialization by setting a thread-cache flag that
 * isPermEntInit reads back. While that flag is set, no field keys are collected for org-function
 * lookup, and the template flag comes from the design table instead of the main-entity info.
 * getEntFieldOrgFunMap and orgFuncAndCiewScheme turn collected field keys into org function and
 * view scheme numbers, and the SQL builder helpers read every row when given a null or empty
 * entity set.
 */
package kd.bos.permission.cache.util;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.upgrade.UpgradeStrategy;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/***
 * PermCommonUtil
 **/
public class PermCommonUtil
{

    /** 日志 **/
    private static final Log logger = LogFactory.getLog(PermCommonUtil.class);

    /**
     * orgFuncAndCiewScheme
     * @param entFieldOrgFunMap entFieldOrgFunMap
     * @param fentnum fentnum
     * @param fmorg fmorg
     * @param fmf fmf
     * @param fsf fsf
     * @return Map
     */
    private static Map<String, String> orgFuncAndCiewScheme(Map<String, Map<String, String[]>> entFieldOrgFunMap,
                                                            String fentnum, String fmorg, String fmf, String fsf)
    {
        // Resolves org function and view scheme numbers for three field keys of one entity from a
        // map shaped entNum -> fieldKey -> [orgFunc, viewSchemeNum], as built by
        // getEntFieldOrgFunMap. All six keys are always present in the result and default to empty
        // strings.
        Map<String, String> map = new HashMap<>(8);
        String fmorgfuncnum = "";
        String fmorgviewschemenum = "";
        String fmforgfuncnum = "";
        String fmfviewschemenum = "";
        String fsforgfuncnum = "";
        String fsfviewschemenum = "";

        // Seeding the six keys before the early return means callers never see a missing key when
        // the entity has no field entries at all.
        map.put("fmorgfuncnum", fmorgfuncnum);
        map.put("fmorgviewschemenum", fmorgviewschemenum);
        map.put("fmforgfuncnum", fmforgfuncnum);
        map.put("fmfviewschemenum", fmfviewschemenum);
        map.put("fsforgfuncnum", fsforgfuncnum);
        map.put("fsfviewschemenum", fsfviewschemenum);

        Map<String, String[]> fieldOrgFunMap = entFieldOrgFunMap.get(fentnum);
        if (null == fieldOrgFunMap)
        {
            return map;
        }

        String[] fmorg_orgFunViewScheme = fieldOrgFunMap.get(fmorg);
        if (null != fmorg_orgFunViewScheme && fmorg_orgFunViewScheme.length > 0)
        {
            // Element 0 is the org function and element 1 the view scheme number. For example,
            // with fieldOrgFunMap {"org": ["01","v1"]} and fmorg "org" this gives "01" and "v1",
            // while a one-element array ["01"] gives "01" and "".
            fmorgfuncnum = fmorg_orgFunViewScheme.length < 1 ? "" : fmorg_orgFunViewScheme[0];
            fmorgviewschemenum = fmorg_orgFunViewScheme.length < 2 ? "" : fmorg_orgFunViewScheme[1];
        }

        String[] fmf_orgFunViewScheme = fieldOrgFunMap.get(fmf);
        if (null != fmf_orgFunViewScheme && fmf_orgFunViewScheme.length > 0)
        {
            fmforgfuncnum = fmf_orgFunViewScheme.length < 1 ? "" : fmf_orgFunViewScheme[0];
            fmfviewschemenum = fmf_orgFunViewScheme.length < 2 ? "" : fmf_orgFunViewScheme[1];
        }

        String[] fsf_orgFunViewScheme = fieldOrgFunMap.get(fsf);
        if (null != fsf_orgFunViewScheme && fsf_orgFunViewScheme.length > 0)
        {
            fsforgfuncnum = fsf_orgFunViewScheme.length < 1 ? "" : fsf_orgFunViewScheme[0];
            fsfviewschemenum = fsf_orgFunViewScheme.length < 2 ? "" : fsf_orgFunViewScheme[1];
        }
        // Overwrites the seeded defaults; a field key absent from the entity's map leaves its pair
        // as "".
        map.put("fmorgfuncnum", fmorgfuncnum);
        map.put("fmorgviewschemenum", fmorgviewschemenum);
        map.put("fmforgfuncnum", fmforgfuncnum);
        map.put("fmfviewschemenum", fmfviewschemenum);
        map.put("fsforgfuncnum", fsforgfuncnum);
        map.put("fsfviewschemenum", fsfviewschemenum);
        return map;
    }

    /**
     * getMainOrgFieldKeySqlBuilder
     * @param entNumSet entNumSet
     * @return SqlBuilder
     */
    private static SqlBuilder getMainOrgFieldKeySqlBuilder(Set<String> entNumSet,
                                                           UpgradeStrategy upgradeStrategy, String appGroup)
    {
        // Selects fid as the entity number alongside the main org field key, model type and
        // template flag; addOrUpdatePermEntInfo reads these by column name into a three-element
        // array per entity.
        SqlBuilder sb = new SqlBuilder();
        sb.append("select fid, fmainorgfieldkey, fmodeltype, fistemplate from ").append(
            getTableNameByUpgradeStrategy("t_meta_mainentityinfo", upgradeStrategy, appGroup));
        // A null or empty set adds no where clause, so every main-entity row is read, which is how
        // initPermEntData loads all entities.
        if (null != entNumSet && !entNumSet.isEmpty())
        {
            sb.appendIn(" where fid ", entNumSet.toArray());
        }
        return sb;
    }

    /***
     * getMetaEntitySqlBuilder
     * @param entNumSet entNumSet
     * @return SqlBuilder
     */
    private static SqlBuilder getMetaEntitySqlBuilder(Set<String> entNumSet, UpgradeStrategy upgradeStrategy,
                                                      String appGroup)
    {
        SqlBuilder sb = new SqlBuilder();
        sb.append("select fnumber, fdata from ").append(getTableNameByUpgradeStrategy("t_meta_entity", upgradeStrategy, appGroup));
        // Only permission control type records are read: fkey must be 'CtrlType', and FTYPE is
        // bound as a parameter to the PermissionControlType runtime meta type value.
        sb.append(" where fkey = 'CtrlType' and FTYPE = ? ", new Object[] {RuntimeMetaType.PermissionControlType.getValue()});
        // As with the main-entity query, a null or empty set leaves out the fnumber filter and
        // reads all control type records.
        if (null != entNumSet && !entNumSet.isEmpty())
        {
            sb.appendIn(" and fnumber ", entNumSet.toArray());
        }
        return sb;
    }


    /**
     * 查询权限实体的fid
     * @return Map, map<实体编码, fid>
     */
    private static Map<String, Long> getChangeEntFidMap(Set<String> needUpdateEntNums,
                                                        UpgradeStrategy upgradeStrategy, String appGroup) {
        // Returns an empty map without touching the database, which also avoids building an empty
        // IN list.
        if(null == needUpdateEntNums || needUpdateEntNums.isEmpty()) {
            return new HashMap<>(0);
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid,fentnum from ").append(getTableNameByUpgradeStrategy("t_perm_ent", upgradeStrategy, appGroup)).append(" where ");
        sql.appendIn("fentnum", needUpdateEntNums.toArray());
        // Reads from the basedata route, unlike the metadata queries on DBRoute.meta; the DataSet
        // is closed by try-with-resources.
        try ( DataSet ds = DB.queryDataSet("PermCommonUtil.getChangeEntFidMap", DBRoute.basedata, sql) )
        {
            Map<String, Long> changeEntFidMap = new HashMap<>(8);
            while ( ds.hasNext() )
            {
                Row row = ds.next();
                Long fid = row.getLong("fid");
                String fentnum = row.getString("fentnum");
                // If one entity number appears in several rows, the last row read wins.
                changeEntFidMap.put(fentnum, fid);
            }
            return changeEntFidMap;
        }

    }

    /***
     * 初始化权限实体信息
     * @param curTime curTime
     */
    @SdkInternal
    public static void initPermEntData(Date curTime, long currUserId)
    {
        try
        {
            // The flag must be set before addOrUpdatePermEntInfo runs, because that method checks
            // it through isPermEntInit to switch into init mode for this thread.
            ThreadCache.put("perm_initPermEntData", "1");
            Map<String, Set<String>> queryOrgFunEntFieldMap = new HashMap<>(8);
            List<Object[]> insertParamList = new ArrayList<>(10);
            // Null entity sets, upgrade strategy and app group make both builders select across
            // all entities.
            SqlBuilder sb = getMetaEntitySqlBuilder(null, null, null);
            SqlBuilder getMainOrgFieldKeySb = getMainOrgFieldKeySqlBuilder(null, null, null);
            // Runs in insert layout (isAdd true) with no fid map and no updated metadata, so
            // entity ids come only from the entity design table.
            addOrUpdatePermEntInfo(curTime, currUserId, sb, getMainOrgFieldKeySb, insertParamList, true, null, queryOrgFunEntFieldMap, null, null, null, null);
            // An empty org function map is passed because no field keys are collected for lookup
            // in init mode.
            Map<String, Map<String, String[]>> entFieldOrgFunMap = new HashMap<>(0);
            changePermEntParamThenDb(insertParamList, null, entFieldOrgFunMap, null, null, null);
        }
        catch (Exception e)
        {
            // The exception is logged and rethrown unchanged. The rethrow compiles without a
            // throws clause because the try body can only throw unchecked exceptions.
            logger.warn("PermCommonUtil_initPermEntData_error.", e);
            throw e;
        }
    }

    /**
     * 新增或修改权限实体信息
     * @param paramList paramList
     * @param isAdd isAdd
     */
    private static void addOrUpdatePermEntInfo(Date curTime, long currUserId, SqlBuilder sb,
                                               SqlBuilder getMainOrgFieldKeySb,
                                               List<Object[]> paramList, boolean isAdd,
                                               Map<String, Long> changeEntFidMap,
                                               Map<String, Set<String>> queryOrgFunEntFieldMap,
                                               Set<String> queryEntityDesignEntNumSet,
                                               UpgradeStrategy upgradeStrategy, String appGroup,
                                               Map<String, EntityMetadata> updateEntMetMap)
    {
        // Both result sets are opened up front and closed together. The main-entity info must be
        // read fully first, because the control type loop looks it up per entity.
        try
                (
                        DataSet queryMainOrgFieldKeyDs = DB.queryDataSet(
                                "PermCommonUtil.addOrUpdatePermEntInfo.queryMainOrgFieldKeyDs", DBRoute.meta, getMainOrgFieldKeySb);
                        DataSet queryDs = DB.queryDataSet("PermCommonUtil.addOrUpdatePermEntInfo", DBRoute.meta, sb);
                )
        {
            // 实体编码 -> [主组织字段key, fmodeltype, fistemplate]
            boolean isInit = isPermEntInit();
            // Later rows for the same entity number overwrite earlier ones.
            Map<String, String[]> entMainOrgFieldKeyMap = new HashMap<>(8);
            while (queryMainOrgFieldKeyDs.hasNext())
            {
                Row row = queryMainOrgFieldKeyDs.next();
                String fentnum = row.getString("fid");
                String fmainorgfieldkey = row.getString("fmainorgfieldkey");
                entMainOrgFieldKeyMap.put(fentnum, new String[] {fmainorgfieldkey, row.getString("fmodeltype"), row.getString("fistemplate")});

                // 初始化权限实体信息不查询
                if (!isInit && StringUtils.isNotEmpty(fmainorgfieldkey))
                {
                    // Outside init mode the main org field key is collected for org function
                    // lookup; in init mode nothing is collected.
                    queryOrgFunEntFieldMap.computeIfAbsent(fentnum, k -> new HashSet<>(8)).add(fmainorgfieldkey);
                }
            }
            Map<String, String> entNumIdMap = new HashMap<>(8);
            Map<String, String> entNumTemplateMap = new HashMap<>(8);
            // Fills entNumIdMap with entity ids and, only in init mode, entNumTemplateMap with
            // template flags. A null queryEntityDesignEntNumSet means all design rows are read.
            getEntDesignSomeInfo(queryEntityDesignEntNumSet, upgradeStrategy, appGroup, isInit,
                entNumIdMap, entNumTemplateMap);

            // Maps a control type number to its PermCtrlType and is used below to find the
            // business object id for each entity's dimension.
            Map<String, PermCtrlType> ctrlTypeNumMap = IsoDimHelper.getBigPermCtrlTypeMap(null, upgradeStrategy, appGroup);
            if (queryDs.hasNext())
            {
                PermissionControlType pct = null;
                while (queryDs.hasNext())
                {
                    Row row = queryDs.next();
                    // Each fdata value is JSON for a PermissionControlType; rows that deserialize
                    // to null produce no parameter row.
                    pct = SerializationUtils.fromJsonString(row.getString("fdata"), PermissionControlType.class);
                    if (null == pct)
                    {
                        continue;
                    }
                    // A missing entity number becomes "", so such a row still yields a parameter
                    // row and map lookups with an empty key.
                    String fentnum = StringUtils.isEmpty(row.getString("fnumber")) ? "" : row.getString("fnumber");

                    String fentId = getEntId(isAdd, updateEntMetMap, entNumIdMap, fentnum, isInit);
                    // Null dimension fields become "", so the parameter arrays never carry null in
                    // these slots.
                    String dataDimensionField = null == pct.getDataDimensionField() ? "" : pct.getDataDimensionField();
                    String dataAssistDimensionField =
                        null == pct.getDataAssistDimensionField() ? "" : pct.getDataAssistDimensionField();

                    // 初始化权限实体信息不查询
                    if (!isInit && StringUtils.isNotEmpty(dataDimensionField))
                    {
                        queryOrgFunEntFieldMap.computeIfAbsent(fentnum, k -> new HashSet<>(8)).add(dataDimensionField);
                    }
                    // 初始化权限实体信息不查询
                    if (!isInit && StringUtils.isNotEmpty(dataAssistDimensionField))
                    {
                        queryOrgFunEntFieldMap.computeIfAbsent(fentnum, k -> new HashSet<>(8)).add(dataAssistDimensionField);
                    }
                    // Entities that have a control type record but no main-entity row get "" for
                    // the org field key and the model type.
                    String[] mainEntityInfoArr = entMainOrgFieldKeyMap.get(fentnum);
                    String fmainorgfieldkey = (null == mainEntityInfoArr || mainEntityInfoArr.length < 1) ? "" : mainEntityInfoArr[0];
                    String fmodeltype = (null == mainEntityInfoArr || mainEntityInfoArr.length < 2) ? "" : mainEntityInfoArr[1];

                    // 初始化权限实体信息，fistemplate需要取t_meta_entitydesign中的fistemplate
                    String fistemplate = getTemplate(mainEntityInfoArr, isInit, entNumTemplateMap, fentnum);

                    String ctrlTypeNum = pct.getDimension();
                    PermCtrlType permCtrlType = ctrlTypeNumMap.get(ctrlTypeNum);
                    // Empty when the dimension number has no matching control type or that type
                    // has no business object id.
                    String ctrlTypeBizObjectId =
                        (null == permCtrlType || null == permCtrlType.getBizobjectid()) ? "" : permCtrlType.getBizobjectid();
                    if (isAdd)
                    {
                        // Insert layout has 24 values: a leading 0L, then the entity fields, then
                        // the user and time twice. The slots after the main org field key and
                        // after each dimension field are left as empty strings here, and booleans
                        // are written as "1" or "0".
                        paramList.add(new Object[] {0L, fentId, fentnum, fmainorgfieldkey, "", "", fistemplate, fmodeltype,
                                pct.isControlFunction() ? "1" : "0", pct.isForbidDataPerm() ? "1" : "0", ctrlTypeNum,
                                ctrlTypeBizObjectId, pct.isEmptyObject() ? "1" : "0",
                                pct.isAnonymousUserControl() ? "1" : "0", dataDimensionField, "", "", dataAssistDimensionField, "", "",
                                currUserId, curTime, currUserId, curTime
                        });
                    }
                    else
                    {
                        // Update layout has 22 values: the same entity fields without the leading
                        // 0L, a single user and time pair, and last the t_perm_ent fid looked up
                        // by entity number in changeEntFidMap.
                        paramList.add(new Object[] {
                                fentId, fentnum, fmainorgfieldkey, "", "", fistemplate, fmodeltype, pct.isControlFunction() ? "1" : "0",
                                pct.isForbidDataPerm() ? "1" : "0", ctrlTypeNum, ctrlTypeBizObjectId,
                                pct.isEmptyObject() ? "1" : "0", pct.isAnonymousUserControl() ? "1" : "0", dataDimensionField, "",
                                "", dataAssistDimensionField, "", "", currUserId, curTime, changeEntFidMap.get(fentnum)
                        });
                    }
                }
            }
        }
    }

    private static String getTemplate(String[] mainEntityInfoArr, boolean isInit, Map<String, String> entNumTemplateMap,
                                      String fentnum)
    {
        // Defaults to the third element of the main-entity info array, or "" when the entity has
        // no such row.
        String fistemplate = (null == mainEntityInfoArr || mainEntityInfoArr.length < 3) ? "" : mainEntityInfoArr[2];
        // In init mode the design table value always replaces it, and gives "" when the design
        // table holds none for this entity.
        if (isInit)
        {
            fistemplate = (null == entNumTemplateMap.get(fentnum)) ? "" : entNumTemplateMap.get(fentnum);
        }
        return fistemplate;
    }

    private static String getEntId(boolean isAdd, Map<String, EntityMetadata> updateEntMetMap,
                                 Map<String, String> entNumIdMap, String fentnum, boolean isInit)
    {
        // 设计表中没有实体id时, 取更新元数据的根实体id
        String fentId = StringUtils.isEmpty(entNumIdMap.get(fentnum)) ? "" : entNumIdMap.get(fentnum);
        // The id comes from the design table. Only for a non-init insert with no design id does it
        // fall back to the root entity id of the updated metadata; a null root entity or an empty
        // id still yields "".
        if (!isInit && isAdd && StringUtils.isEmpty(fentId)
            && null != updateEntMetMap
            && null != updateEntMetMap.get(fentnum))
        {
            EntityMetadata entityMetadata = updateEntMetMap.get(fentnum);
            MainEntity rootEntity = entityMetadata.getRootEntity();
            if (null != rootEntity)
            {
                fentId = rootEntity.getId();
            }
            fentId = StringUtils.isEmpty(fentId) ? "" : fentId;
        }
        return fentId;
    }

    private static void getEntDesignSomeInfo(Set<String> queryEntityDesignEntNumSet,
                                             UpgradeStrategy upgradeStrategy, String appGroup,
                                             boolean isInit, Map<String, String> entNumIdMap,
                                             Map<String, String> entNumTemplateMap)
    {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fnumber, fid, fmasterid");
        // The fistemplate column is selected only in init mode, and the callback below reads it
        // only then as well.
        if (isInit)
        {
            sql.append(", fistemplate");
        }
        sql.append(" from ").append(getTableNameByUpgradeStrategy("t_meta_entitydesign", upgradeStrategy, appGroup));
        sql.append(" where 1=1 ");
        // Without a number set, the query reads the whole design table.
        if (null != queryEntityDesignEntNumSet && !queryEntityDesignEntNumSet.isEmpty())
        {
            sql.appendIn(" and fnumber ", queryEntityDesignEntNumSet.toArray());
        }
        // The callback scans all rows and returns null; results reach the caller only through the
        // two maps it passed in.
        DB.query(DBRoute.meta, sql, (rs) -> {
            while (rs.next()) {
                String fid = rs.getString("fid");
                String fnumber = rs.getString("fnumber");
                String fmasterid = rs.getString("fmasterid");
                fmasterid = null == fmasterid ? "" : fmasterid;
                // The literal text "null" must be tested before the non-empty check below, or it
                // would count as a real master id and the row would be skipped. For example, "
                // null " trims to "null" and records the id, "abc" is skipped, and null or blank
                // records the id.
                fmasterid = fmasterid.trim();
                // fmasterid = 'null'
                if (Objects.equals("null", fmasterid)) {
                    entNumIdMap.put(fnumber, fid);
                    if (isInit) {
                        entNumTemplateMap.put(fnumber, rs.getString("fistemplate"));
                    }
                    continue;
                }
                // fmasterid不为空时跳过
                if (StringUtils.isNotEmpty(fmasterid)) {
                    // Rows with a real master id are skipped, so only rows without one supply the
                    // entity id and template flag; among duplicate numbers the last row read wins.
                    continue;
                }
                // fmasterid为空, 记录实体id
                entNumIdMap.put(fnumber, fid);
                if (isInit) {
                    entNumTemplateMap.put(fnumber, rs.getString("fistemplate"));
                }
            }
            return null;
        });
    }

    private static boolean isPermEntInit()
    {
        boolean isInit = false;
        // Init mode holds only when the cached value's string form is exactly "1"; a missing entry
        // means false.
        Object perm_initPermEntDataObj = ThreadCache.get("perm_initPermEntData");
        if (null != perm_initPermEntDataObj && "1".equals(perm_initPermEntDataObj.toString()))
        {
            isInit = true;
        }
        return isInit;
    }

    /***
     * getEntPctMap
     * @param entNumSet entNumSet
     * @return Map
     */
    private static Map<String, PermissionControlType> getEntPctMap(Set<String> entNumSet)
    {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid,fentnum,fcontrolfunction,fforbiddataperm,fctrltypenum,femptyobject from t_perm_ent ");

        // The IN filter is applied only for 1 to 1000 numbers; a larger or empty set drops the
        // where clause and reads every t_perm_ent row.
        if (null != entNumSet && !entNumSet.isEmpty() && entNumSet.size() <= 1000)
        {
            sql.appendIn(" where fentnum ", entNumSet.toArray());
        }

        try (DataSet ds = DB.queryDataSet("PermCommonUtil.getEntPctMap", DBRoute.basedata, sql))
        {
            Map<String, PermissionControlType> map = new HashMap<>(8);
            PermissionControlType pct = null;
            while (ds.hasNext())
            {
                Row row = ds.next();
                String fentnum = row.getString("fentnum");
                Boolean fcontrolfunction = row.getBoolean("fcontrolfunction");
                Boolean fforbiddataperm = row.getBoolean("fforbiddataperm");
                String fctrltypenum = row.getString("fctrltypenum");
                boolean femptyobject = row.getBoolean("femptyobject");

                // Rebuilds a PermissionControlType from the four stored flag columns;
                // anonymous-user control and the dimension fields are not set here.
                pct = new PermissionControlType();
                pct.setControlFunction(fcontrolfunction);
                pct.setForbidDataPerm(fforbiddataperm);
                pct.setDimension(fctrltypenum);
                pct.setEmptyObject(femptyobject);

                // Keyed by entity number, so a later row with the same number replaces the earlier
                // one.
                map.put(fentnum, pct);
            }
            return map;
        }
    }

    /***
     * 获取实体字段组织职能map
     * @param queryOrgFunEntFieldMap map<entNum, fieldKeySet>
     * @return Map, map<entNum, map<fieldKey, String[](orgFunc, OrgViewSchemeNum)>>
     */
    private static Map<String, Map<String, String[]>>
        getEntFieldOrgFunMap(Map<String, Set<String>> queryOrgFunEntFieldMap, Map<String, EntityMetadata> updateEntMetMap)
    {
        Map<String, Map<String, String[]>> entFieldOrgFunMap = new HashMap<>(8);
        // Null or empty input returns an empty map without reading any metadata.
        if (null == queryOrgFunEntFieldMap || queryOrgFunEntFieldMap.isEmpty())
        {
            return entFieldOrgFunMap;
        }
        for (Map.Entry<String, Set<String>> queryOrgFunEntField : queryOrgFunEntFieldMap.entrySet())
        {
            String entNum = queryOrgFunEntField.getKey();
            Set<String> fieldKeySet = queryOrgFunEntField.getValue();
            if (StringUtils.isEmpty(entNum) || null == fieldKeySet || fieldKeySet.isEmpty())
            {
                continue;
            }
            // Field lookups need the entity's metadata from updateEntMetMap; entities missing from
            // it are logged and get no entry.
            EntityMetadata entityMetadata = updateEntMetMap.get(entNum);
            if (null == entityMetadata)
            {
                logger.info("PermCommonUtil_getEntFieldOrgFunMap_entityMetadata_null, entNum:{}", entNum);
                continue;
            }
            for (String fieldKey : fieldKeySet)
            {
                if (StringUtils.isEmpty(fieldKey))
                {
                    continue;
                }
                // Keys not found on the entity are skipped, so the result holds only fields that
                // exist.
                Field<?> entityItem = entityMetadata.getFieldByKey(fieldKey);
                if (null == entityItem)
                {
                    continue;
                }
                String orgFunc = "";
                String orgViewSchemeNum = "";
                // An OrgField supplies both org functions and a view scheme number, while a
                // MulBasedataField supplies only org functions. Any other field type is still
                // recorded, with two empty strings.
                if ((Object) entityItem instanceof OrgField)
                {
                    OrgField orgField = (OrgField) (Object) entityItem;
                    orgFunc = null == orgField || null == orgField.getOrgFuncs() ? "" : orgField.getOrgFuncs();

                    OrgViewSchemeProp orgViewSchemeProp = null == orgField ? null : orgField.getOrgViewScheme();
                    orgViewSchemeNum = null == orgViewSchemeProp || null == orgViewSchemeProp.getNumber() ? "" : orgViewSchemeProp.getNumber();
                }
                else if ((Object) entityItem instanceof MulBasedataField)
                {
                    MulBasedataField mulBasedataField = (MulBasedataField) (Object) entityItem;
                    orgFunc = null == mulBasedataField || null == mulBasedataField.getOrgFuncs() ? "" : mulBasedataField.getOrgFuncs();
                }
                // For example, entity "e" with an OrgField "org" whose org functions are "01" and
                // whose view scheme number is "v1" gives e -> {org -> ["01","v1"]}.
                entFieldOrgFunMap.computeIfAbsent(entNum, k -> new HashMap<>(8)).put(fieldKey, new String[] {orgFunc, orgViewSchemeNum});
            }
        }
        return entFieldOrgFunMap;
    }

}
