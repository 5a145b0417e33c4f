/*
 * Reads form and entity metadata from the metadata database and the metadata caches to answer
 * permission-side lookups: extension entity id to original entity id or number, entity and form
 * display names, and field display names for entities and report forms. Field and name maps are
 * built once per thread through ThreadCache, keyed with the current account id, so repeated
 * lookups within one request share one load. Report columns can be narrowed by selected ids and by
 * QFilters, which run against an in-memory DataSet built from the column list. Most lookups catch
 * failures, log them and return empty maps or empty strings instead of throwing.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.report.ReportServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.metadata.entity.report.FieldTypeBuilder;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import java.util.Arrays;
import java.util.LinkedHashSet;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.common.util.SHAUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import org.jetbrains.annotations.NotNull;
import kd.bos.permission.model.perm.Entity;
import kd.bos.entity.PermissionControlType;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.permission.cache.constant.PermHelperConst;
import java.util.Optional;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.permission.model.CheckDimObjParam;
import java.util.Collection;
import java.util.LinkedList;
import kd.bos.entity.ValueMapItem;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;

/**
 * 表单帮助类
 * 
 */
public class FormHelper {

  private static final Log log = LogFactory.getLog(FormHelper.class);

  /**
   * @描述 获取扩展实体Id和原始实体Id的对应关系
   * @return Map<String, String> 其中key是扩展实体Id, value是其原始实体Id
   */
  @SdkInternal
  public static Map<String, String> getExtEntIdAndOriEntIdMap(Set<String> entIdSet) {
    //获取扩展实体id和原始实体id的关系
    StringBuilder sql = new StringBuilder("select fid, fmasterid from t_meta_entitydesign where 1=1 ");
    // Stays null when no ids are given, so the query has no fid condition and returns every row of
    // t_meta_entitydesign.
    Object[] params = null;
    if (null != entIdSet && !entIdSet.isEmpty()) {
      // One "?" per id, so 3 ids give "?,?,?". The values come from toArray on the same set, so
      // they line up with the placeholders.
      String placeholders = String.join(",", Collections.nCopies(entIdSet.size(), "?"));
      sql.append(" and fid in (").append(placeholders).append(")");
      params = entIdSet.toArray();
    }
    Map<String, String> result = DB.query(DBRoute.meta, sql.toString(), params, rs -> {
      Map<String, String> result1 = new HashMap<>(100);
      while (rs.next()) {
        String id = rs.getString("fid");
        String masterid = rs.getString("fmasterid");
        // A row with no fmasterid is an original entity, so it maps to itself. For example fid A
        // with empty fmasterid gives A→A, and fid B with fmasterid A gives B→A.
        if (StringUtils.isEmpty(masterid)) {
          result1.put(id, id);
          continue;
        }
        result1.put(id, masterid);
      }
      return result1;
    });
    return result;
  }

  /**
   * @描述 获取扩展实体Id和原始实体Number的对应关系
   * @return Map<String, String> 其中key是扩展实体Id, value是其原始实体Number
   */
  @SdkInternal
  public static Map<String, String> getExtEntIdAndOriEntNumMap() {
    //获取扩展实体id和原始实体id的关系
    Map<String, String> extEntIdAndOriEntIdMap = getExtEntIdAndOriEntIdMap(new HashSet<>(1));

    // The empty set passed above applies no fid filter, so this map covers every entity design
    // row.
    if (null == extEntIdAndOriEntIdMap || extEntIdAndOriEntIdMap.isEmpty()) {
      return new HashMap<>(1);
    }
    // Original ids are deduplicated so one query can resolve all their numbers.
    Set<String> oriEntIdSet = extEntIdAndOriEntIdMap.values().stream().collect(Collectors.toSet());
    if (null == oriEntIdSet || oriEntIdSet.isEmpty()) {
      return new HashMap<>(1);
    }
    Map<String, String> entIdNumMap = getEntIdNumMap(oriEntIdSet);

    Map<String, String> map = new HashMap<>(8);
    for (Map.Entry<String, String> extEntIdAndOriEntId : extEntIdAndOriEntIdMap.entrySet()) {
      String entId = extEntIdAndOriEntId.getKey();
      String oriEntId = extEntIdAndOriEntId.getValue();
      String oriEntNum = entIdNumMap.get(oriEntId);
      // An extension whose original has no number, or whose original row was not found, is left
      // out, so the result can have fewer entries than the id map.
      if (StringUtils.isEmpty(oriEntNum)) {
        continue;
      }
      map.put(entId, oriEntNum);
    }
    return map;
  }

  /**
   * @描述 根据实体id查询其对应的 Number
   * @return 从结果集中根据字段名获取Map, key是实体id，value是实体number
   */
  @SdkInternal
  private static Map<String, String> getEntIdNumMap(Set<String> entIdSet) {
    //获取实体Id和实体number的对应关系
    SqlBuilder sqlBuilder = new SqlBuilder();
    sqlBuilder.append("select fid, fnumber from t_meta_entitydesign ");
    // A null or empty set adds no where clause and loads the whole table.
    if (null != entIdSet && !entIdSet.isEmpty()) {
      sqlBuilder.appendIn(" where fid ", entIdSet.toArray());
    }
    // The DataSet is closed by try-with-resources even when reading fails. A repeated fid keeps
    // the last row read.
    try (DataSet ds = DB.queryDataSet("FormHelper.getEntIdNumMap", DBRoute.meta, sqlBuilder)) {
      Map<String, String> result = new HashMap<>(100);
      while (ds.hasNext()) {
        Row row = ds.next();
        String id = row.getString("fid");
        String fnumber = row.getString("fnumber");
        result.put(id, fnumber);
      }
      return result;
    }
  }

  /**
   * @描述 获取实体的字段，子实体的字段Number
   * @return map
   */
  @SdkInternal
  public static Map<String, Object> getAllFields(String entityIdentity) {
    try {
      Map<String, Object> resultMap = new HashMap<>(2);
      // Throws for an unknown entity, which the catch below turns into an empty map.
      MainEntityType met = EntityMetadataCache.getDataEntityType(entityIdentity);
      Map<String, IDataEntityProperty> allFields = met.getAllFields();
      Map<String, Map<String, IDataEntityProperty>> subEntFieldsInfo = new HashMap<>();
      // Only query entity types have joined sub-entities. For other types subEntFieldsInfo stays
      // empty.
      if (met instanceof QueryEntityType) {
        QueryEntityType qet = (QueryEntityType) met;
        List<MainEntityType> subEntTypeList = qet.getAllJoinEntityType();
        for (MainEntityType subMet : subEntTypeList) {
          String subEntNum = subMet.getName();
          //获取子实体的属性
          Map<String, IDataEntityProperty> allSubEntFields = subMet.getAllFields();
          subEntFieldsInfo.put(subEntNum, allSubEntFields);
        }
      }

      // An empty map has no "allFields" key, so getFiledName returns "" for it.
      if (CollectionUtils.isEmpty(allFields) && CollectionUtils.isEmpty(subEntFieldsInfo)) {
        return new HashMap<>(0);
      }

      resultMap.put("allFields", allFields);
      resultMap.put("subEntFieldsInfo", subEntFieldsInfo);
      return resultMap;
    } catch (Exception e) {
      // Any failure is logged with the entity id and yields a map without keys instead of an
      // exception.
      log.warn("FormHelper.getAllFields error, entityIdentity:{}", entityIdentity, e);
      return new HashMap<>(1);
    }
  }

  /**
   * @描述 获取指定属性名称
   * @return 属性名称
   */
  @SdkInternal
  public static String getFiledName(String propKey, Map<String, Object> allFieldsMap) {
    // Reads the two keys written by getAllFields, so allFieldsMap is expected to come from that
    // method.
    Map<String, IDataEntityProperty> allFields =
        (Map<String, IDataEntityProperty>) allFieldsMap.get("allFields");
    Map<String, Map<String, IDataEntityProperty>> subEntFieldsInfo =
        (Map<String, Map<String, IDataEntityProperty>>) allFieldsMap.get("subEntFieldsInfo");

    // An empty string is the result on every not-found path.
    String bdPropName = "";
    if (allFields == null) {
      return bdPropName;
    }
    //主实体属性
    IDataEntityProperty idep = allFields.get(propKey);
    if (idep != null) {
      bdPropName = idep.getDisplayName().getLocaleValue();
      return bdPropName;
    }
    //子实体属性
    String[] propKeys = propKey.split("\\.");
    if (propKeys == null || propKeys.length < 2) {
      return bdPropName;
    }
    Map<String, IDataEntityProperty> subEntFieldInfo = subEntFieldsInfo.get(propKeys[0]);
    if (subEntFieldInfo == null) {
      return bdPropName;
    }

    IDataEntityProperty subFieldIdep = subEntFieldInfo.get(propKeys[1]);
    if (subFieldIdep == null) {
      return bdPropName;
    }
    return subFieldIdep.getDisplayName().getLocaleValue();
  }

  /**
   * @deprecated see {@link #getEntityFieldName(String, String, boolean)}
   * @param hasLoadMap 未使用
   * @param entityIdentity 实体标识
   * @param fieldName 字段的标识
   * @return 字段的名称
   */
  @SdkInternal
  @Deprecated
  public static String getEntityFieldName(Map<String, Map<String, Object>> hasLoadMap,
      String entityIdentity, String fieldName) {
    // hasLoadMap is ignored. Caching comes from the thread cache behind getAllFieldsMultiEnt.
    return getEntityFieldName(entityIdentity, fieldName, false);
  }

  /**
   * @param entityIdentity 实体标识
   * @param fieldName 字段的标识
   * @param fieldPermGetFieldName 报表表单是否从报表列获取字段名称
   * @return 字段的名称
   */
  @SdkInternal
  public static String getEntityFieldName(String entityIdentity, String fieldName,
      boolean fieldPermGetFieldName) {
    // Thread-cached per account, entity and flag, so repeated calls within one request reuse one
    // field map.
    Map<String, Object> allFieldsMultiEnt =
        getAllFieldsMultiEnt(entityIdentity, fieldPermGetFieldName);
    if (null == allFieldsMultiEnt || allFieldsMultiEnt.isEmpty()) {
      return "";
    }
    Object obj = allFieldsMultiEnt.get(fieldName);
    // A missing field gives "" rather than the text "null".
    return null == obj ? "" : String.valueOf(obj);
  }

  /**
   * langStr is not used. Names come from the thread-cached map keyed by oriEntNum.
   */
  public static Map<String, String> getAllEntityNameMap(String langStr) {
    return getAllEntityNameMapOptimize();
  }

  private static Map<String, String> getAllEntityNameMapOptimize() {
    // The account id in the key keeps accounts apart in one thread. The value is wrapped in an
    // inner map under a fixed key.
    String threadCacheKey = String.format("%s%s", "getAllEntityNameMapOptimize_", RequestContext.get().getAccountId());
    Map<String, Map<String, String>> threadCacheMap = (Map<String, Map<String, String>>) ThreadCache.get(threadCacheKey, () -> {
      Map<String, Map<String, String>> map = new HashMap<>(8);
      // Runs only when the thread cache has no entry for this key.
      Map<String, String> mm = getAllEntityNameMapOptimizePri();
      map.put("getAllEntityNameMapOptimize_", mm);
      return map;
    });
    return threadCacheMap.get("getAllEntityNameMapOptimize_");
  }

  private static Map<String, String> getAllEntityNameMapOptimizePri() {
    Map<String, String> map = new HashMap<>(256);
    // Rows are read as oriEntNum→entName pairs. A repeated oriEntNum keeps the last row read.
    try (DataSet entDataSet = getEntityDataSetOptimize(null)) {
      while (entDataSet.hasNext()) {
        Row row = entDataSet.next();
        String oriEntNum = row.getString("oriEntNum");
        String entName = row.getString("entName");
        map.put(oriEntNum, entName);
      }
    }
    return map;
  }

  /**
   * langStr is not used and nothing is cached, so every call reruns the form query with an empty
   * parameter map.
   */
  public static Map<String, String> getAllFormNameMap(String langStr) {
    Map<String, String> map = new HashMap<>(256);
    Map<String, Object> paraMap = new HashMap<>(8);
    try (DataSet formDataSet = getFormDataSet(paraMap)) {
      while (formDataSet.hasNext()) {
        Row row = formDataSet.next();
        String oriFormNum = row.getString("oriFormNum");
        String formName = row.getString("formName");
        // A form with an empty name falls back to its number, so every value is non-empty when the
        // number is.
        map.put(oriFormNum, StringUtils.isEmpty(formName) ? oriFormNum : formName);
      }
    }
    return map;
  }

  @SdkInternal
  public static Map<String, String> getEntityNameMap(List<String> entityNumList, String langStr) {
    // An empty list returns the map keyed by entity number. Otherwise the result is keyed by the
    // fid of t_meta_mainentityinfo_l rows.
    if (CollectionUtils.isEmpty(entityNumList)) {
      return getAllEntityNameMap(langStr);
    }
    // Parameter order must follow the SQL: the entity numbers fill the IN list and langStr,
    // appended last, fills the final "?" in the locale clause.
    String placeholders = String.join(",", Collections.nCopies(entityNumList.size(), "?"));
    StringBuilder sb = new StringBuilder();
    sb.append("select distinct a.fid, a.fname, a.flocaleid ");
    sb.append(" from t_meta_formdesign c ");
    sb.append(" inner join t_meta_mainentityinfo b on c.fentityid  = b.fdentityid ");
    sb.append(" inner join t_meta_mainentityinfo_l a on a.fid  = b.fid ");
    sb.append(" where c.fnumber in (").append(placeholders).append(")");
    // zh_CN is always fetched next to the requested locale so it can serve as a fallback name.
    sb.append(" and a.flocaleid in('zh_CN',?)");
    List<Object> params = new ArrayList<>(entityNumList);
    params.add(langStr);

    int size = entityNumList.size();
    List<Object[]> list = new ArrayList<>(size);
    // Each row is kept as [fid, flocaleid, fname] for the two locale maps below.
    DB.query(DBRoute.meta, sb.toString(), params.toArray(), new ResultSetHandler<Void>() {

      @Override
      public Void handle(ResultSet rs) throws Exception {
        Object[] objArr = null;
        while (rs.next()) {
          String fid = rs.getString("fid");
          String flocaleid = rs.getString("flocaleid");
          String fname = rs.getString("fname");
          objArr = new Object[] {fid, flocaleid, fname};
          list.add(objArr);
        }
        return null;
      }
    });

    // Collectors.toMap needs exactly one row per fid and locale. A second name for the same pair
    // raises IllegalStateException, and a null fname raises NullPointerException.
    Map<String, String> zhCNMap = list.stream().filter(x -> "zh_CN".equals(x[1]))
        .collect(Collectors.toMap(x -> (String) x[0], x -> (String) x[2]));
    Map<String, String> langMap = list.stream().filter(x -> langStr.equals(x[1]))
        .collect(Collectors.toMap(x -> (String) x[0], x -> (String) x[2]));

    Map<String, String> map = new HashMap<>(list.size());
    // The requested language wins, then zh_CN, then "noName". For fid X with zh_CN "A" and en_US
    // "B", langStr en_US gives "B". With only the zh_CN row it gives "A". A fid already placed is
    // skipped.
    for (Object[] obj : list) {
      String fid = (String) obj[0];
      String str = map.get((String) fid);
      if (StringUtils.isEmpty(str)) {
        String langName = langMap.get(fid);
        if (StringUtils.isNotEmpty(langName)) {
          map.put(fid, langName);
          continue;
        }
        String zhName = zhCNMap.get(fid);
        if (StringUtils.isNotEmpty(zhName)) {
          map.put(fid, zhName);
          continue;
        }
        map.put(fid, "noName");
      }
    }
    return map;
  }

  /**
   * @描述 获取所有实体字段的集合(包括其关联实体的字段)
   */
  @SdkInternal
  @Deprecated
  public static Map<String, Object> getAllFieldsMultiEnt(String entityIdentity) {
    return getAllFieldsMultiEnt(entityIdentity, false);
  }

  /**
   * @描述 获取所有实体字段的集合(包括其关联实体的字段)
   */
  @SdkInternal
  public static Map<String, Object> getAllFieldsMultiEnt(String entityIdentity, boolean fieldPermGetFieldName) {
    // The key combines account, entity and flag, so the same entity is cached separately for true
    // and false.
    String threadCacheKey = String.format("%s%s%s%s", "getAllFieldsMultiEnt_", 
        RequestContext.get().getAccountId(), entityIdentity, fieldPermGetFieldName);
    Map<String, Map<String, Object>> threadCacheMap = (Map<String, Map<String, Object>>) ThreadCache.get(threadCacheKey, () -> {
      Map<String, Map<String, Object>> map = new HashMap<>(8);
      Map<String, Object> allFieldsMultiEntPri = getAllFieldsMultiEntPri(entityIdentity, fieldPermGetFieldName);
      map.put("getAllFieldsMultiEnt_", allFieldsMultiEntPri);
      return map;
    });
    return threadCacheMap.get("getAllFieldsMultiEnt_");
  }

  private static Map<String, Object> getAllFieldsMultiEntPri(String entityIdentity, boolean fieldPermGetFieldName) {
    try {
      FormConfig formConfig = FormMetadataCache.getFormConfig(entityIdentity);
      //报表表单从报表列获取字段名称
      if (fieldPermGetFieldName && null != formConfig && Objects.equals("report", formConfig.getModelType())) {
        return getReportPropertyMap(entityIdentity);
      }
      MainEntityType met;
      // A metadata lookup failure is logged without the exception and gives an empty map.
      try {
        met = EntityMetadataCache.getDataEntityType(entityIdentity);
      } catch (Exception e) {
        log.warn("FormHelper.getAllFieldsMultiEntPri error, meta info maybe exception");
        return new HashMap<>(0);
      }
      ChoiceFieldPageCustomQuery choiceFieldPageCustomQuery = new ChoiceFieldPageCustomQuery();
      // parseProperty yields maps holding field_id and field_name, which become key and value of
      // the result.
      List<Map<String, String>> fieldInfoList = choiceFieldPageCustomQuery.parseProperty(met);
      //组装结果
      Map<String, Object> resultMap = new HashMap<>(fieldInfoList.size());
      for (Map<String, String> map : fieldInfoList) {
        resultMap.put(map.get("field_id"), map.get("field_name"));
      }
      return resultMap;
    } catch (Exception e) {
      log.warn("FormHelper.getAllFieldsMultiEntPri error, entityIdentity:{}, fieldPermGetFieldName:{}", entityIdentity,
          fieldPermGetFieldName, e);
      return new HashMap<>(0);
    }
  }

  /**
   * @deprecated see {@link #getEntityFieldNameMultiEnt(Map, String, String, boolean)}
   * @描述 获取实体字段名称
   */
  @SdkInternal
  @Deprecated
  public static String getEntityFieldNameMultiEnt(Map<String, Map<String, Object>> hasLoadMap,
      String entityIdentity, String fieldId) {
    return getEntityFieldNameMultiEnt(hasLoadMap, entityIdentity, fieldId, false);
  }

  /**
   * @描述 获取实体字段名称
   */
  @SdkInternal
  public static String getEntityFieldNameMultiEnt(Map<String, Map<String, Object>> hasLoadMap,
      String entityIdentity, String fieldId, boolean fieldPermGetFieldName) {

    // Without a caller-supplied map, the loaded fields are stored only in this local map and are
    // lost when the method returns.
    if (null == hasLoadMap) {
      hasLoadMap = new HashMap<String, Map<String, Object>>(8);
    }
    Map<String, Object> allFieldsMap = hasLoadMap.get(entityIdentity);
    // An empty cached entry counts as not loaded and is fetched again.
    if (CollectionUtils.isEmpty(allFieldsMap)) {
      allFieldsMap = getAllFieldsMultiEnt(entityIdentity, fieldPermGetFieldName);
      hasLoadMap.put(entityIdentity, allFieldsMap);
    }

    // A missing field yields the string "null", unlike getEntityFieldName, which returns "".
    return String.valueOf(allFieldsMap.get(fieldId));
  }

  @SdkInternal
  private static Map<String, Object> getReportPropertyMap(String formNum) {
    // Cached per thread by account and form number, in the same way as the other thread-cached
    // lookups.
    String threadCacheKey = String.format("%s%s%s", "getReportPropertyMap_", RequestContext.get().getAccountId(), formNum);
    Map<String, Map<String, Object>> threadCacheMap = (Map<String, Map<String, Object>>) ThreadCache.get(threadCacheKey, () -> {
      Map<String, Map<String, Object>> map = new HashMap<>(8);
      Map<String, Object> reportPropertyMapNoThreadCache = getReportPropertyMapNoThreadCache(formNum);
      map.put("getReportPropertyMap_", reportPropertyMapNoThreadCache);
      return map;
    });
    return threadCacheMap.get("getReportPropertyMap_");
  }

  private static Map<String, Object> getReportPropertyMapNoThreadCache(String formNum) {
    FormConfig formConfig = FormMetadataCache.getFormConfig(formNum);
    // A non-report form, or a report with no columns, gives an empty map.
    if (null != formConfig && Objects.equals("report", formConfig.getModelType())) {
      // Null selected ids and null filters keep every column.
      List<Map<String, String>> reportPropertyMapList = getReportPropertyMapList(formNum, null, null);
      if (null != reportPropertyMapList && !reportPropertyMapList.isEmpty()) {
        Map<String, Object> resultMap = new HashMap<>(8);
        for (Map<String, String> reportPropertyMap : reportPropertyMapList) {
          String field_id = reportPropertyMap.get("field_id");
          String field_name = reportPropertyMap.get("field_name");
          // Columns sharing a field key overwrite one another, and the last one wins.
          resultMap.put(field_id, field_name);
        }
        return resultMap;
      } else {
        return new HashMap<>(0);
      }
    } else {
      return new HashMap<>(0);
    }
  }

  /**
   * @描述 获取报表字段集合
   */
  @SdkInternal
  public static List<Map<String, String>> getReportPropertyMapList(String formNum, List<String> selectedIDs,
      List<QFilter> qfilterList) {
    List<Map<String, String>> result = new ArrayList<>(8);
    try {
      FormConfig formConfig = FormMetadataCache.getFormConfig(formNum);
      if (null == formConfig || !Objects.equals("report", formConfig.getModelType())) {
        return result;
      }
      // A null or empty column list returns the empty result.
      List<ReportColumn> reportColumns = ReportServiceHelper.fetchRptAllColumns(formNum);
      if (null == reportColumns || reportColumns.isEmpty()) {
        return result;
      }

      Map<String, String> innerMap = null;
      for (ReportColumn reportColumn : reportColumns) {
        if (null == reportColumn) {
          continue;
        }
        String fieldKey = reportColumn.getFieldKey();
        LocaleString caption = reportColumn.getCaption();
        // A missing caption gives an empty name, so the exclusion key becomes "fieldKey||".
        String propName = null == caption ? "" : caption.getLocaleValue();
        // selectedIDs holds "fieldKey||caption" strings. Column "qty" with caption "Quantity" is
        // skipped when the list contains "qty||Quantity".
        if (selectedIDs != null && !selectedIDs.isEmpty() && selectedIDs.contains(fieldKey + "||" + propName)) {
          continue;
        }
        innerMap = new HashMap<>(2);
        innerMap.put("field_id", fieldKey);
        innerMap.put("field_name", propName);
        result.add(innerMap);
      }

      //根据动态过滤条件过滤
      getPropertyMapListByCustomFilter(qfilterList, result);
    } catch (Exception e) {
      // Any failure is logged at info level, and whatever result holds at that point is returned.
      log.info("FormHelper.getReportPropertyMap error.", e);
    }
    return result;
  }

  /**
   * Filters result in place. Each entry becomes a DataSet row, every QFilter is applied in turn,
   * and the surviving rows replace the list contents.
   */
  @SuppressWarnings("resource")
  public static void getPropertyMapListByCustomFilter(List<QFilter> qfilterList,
      List<Map<String, String>> result) {
    //过滤条件不为空
    if (null == qfilterList || qfilterList.isEmpty() || null == result || result.isEmpty()) {
      // With no filters or no entries, result is left unchanged.
      return;
    }
    //去除null数据
    qfilterList.removeIf(x -> null == x);
    // Null entries are removed from the caller's list itself, so that list must be mutable.
    if (null == qfilterList || qfilterList.isEmpty()) {
      return;
    }

    Algo algo = Algo.create("FormHelper_getPropertyMapListByCustomFilter");
    // QFilters must use these column names: id, fieldid, fieldnumber and fieldEntNum.
    final List<Field> permFields = new ArrayList<>(10);
    permFields.add(new Field("id", DataType.StringType));
    permFields.add(new Field("fieldid", DataType.StringType));
    permFields.add(new Field("fieldnumber", DataType.StringType));
    permFields.add(new Field("fieldEntNum", DataType.StringType));
    RowMeta roleMeta = new RowMeta(permFields.toArray(new Field[0]));

    DataSetBuilder builder = algo.createDataSetBuilder(roleMeta);
    for (Map<String, String> map : result) {
      String fieldId = map.get("field_id");
      String fieldName = map.get("field_name");
      String entityNum = map.get("field_entityNum");
      String idStr = "";
      // For field "qty", name "Quantity" and entity "e1" the id is "qty||Quantity||e1". Without an
      // entity it is "qty||Quantity", the same form that selectedIDs uses.
      if (StringUtils.isNotEmpty(entityNum)) {
        idStr = fieldId + "||" + fieldName + "||" + entityNum;
      } else {
        idStr = fieldId + "||" + fieldName;
      }
      builder.append(new Object[] {idStr, fieldId, fieldName, entityNum});
    }

    //过滤字段
    DataSet ds = builder.build();
    try {
      //转换为动态对象字段过滤
      for (QFilter qFilter : qfilterList) {
        // Each filter runs on the previous output, so the filters combine as AND. Reassigning ds
        // lets the finally block close the last DataSet.
        ds = PermCommonUtil.dateSetFilterByQfilter(ds, qFilter);
      }

      //结果赋值
      result.clear();
      for (Row row : ds) {
        String id = row.getString("id");
        String fieldId = row.getString("fieldid");
        String fieldNum = row.getString("fieldnumber");
        String fieldEntNum = row.getString("fieldEntNum");
        Map<String, String> map = new HashMap<>(2);
        map.put("id", id);
        map.put("field_id", fieldId);
        // field_name is refilled from the fieldnumber column, which held the name. Each output map
        // also gains "id" and "field_entityNum", the latter null when no entity number was given.
        map.put("field_name", fieldNum);
        map.put("field_entityNum", fieldEntNum);
        result.add(map);
      }
    } finally {
      //DataSet关闭
      PermCommonUtil.closeDataSet(ds);
    }
  }


    // ---- piece 2 ----
    /*
     * Resolves entity and report metadata for permission caching: the field keys of a given type on a
     * form or report, a form's display name, primary-key values converted to the key's type, whether a
     * field is basedata, and entry-qualified field keys. Each method reads the metadata caches on
     * every call, and the methods share no state beyond the logger. Most catch any exception, log a
     * warning and return a fallback (an empty string, false, or the input set), so callers never see
     * lookup failures. A private query also lists app and form pairs, with extension apps replaced by
     * their original app.
     */

    /*
     * Used only by the catch blocks, which log at warn level and then return a fallback value.
     */

    /**
     * 以实体编码与字段类型为条件，查询实体下对应字段类型的字段名集合。
     * 报表取报表列，普通表单从【分录项Map】获取。
     * @param fentnum 实体编码
     * @param fcontrolfieldtype 字段类型
     * @param entItemClassFieldMap 实体编码 -> 字段类型 -> 字段编码集合, 为空时按实体编码重新获取
     * @return 字段名集合
     */
    public static Set<String> getFieldNameSetByType(String fentnum,
            String fcontrolfieldtype,
            Map<String/*实体编码*/, Map<String/*字段类型*/, Set<String>/*字段编码集合*/>> entItemClassFieldMap) {
        // An empty entity code returns an empty set before any metadata lookup.
        if (StringUtils.isEmpty(fentnum)) {
            return new HashSet<>(0);
        }
        FormConfig formConfig = FormMetadataCache.getFormConfig(fentnum);
        // Only a form whose model type equals "report" takes the report-column path; a null config
        // (unknown form) falls through to the entry-map path.
        if (null != formConfig && Objects.equals("report", formConfig.getModelType())) {
        	// 报表
        	if (StringUtils.isEmpty(fcontrolfieldtype)) {
                return new HashSet<>(0);
            }
        	// 报表控件字段类型转为实体字段类型
        	String fieldType = FieldTypeBuilder.getFieldType(fcontrolfieldtype);
        	// The control type has no matching entity field type, so no report column can match
        	// it.
        	if (StringUtils.isEmpty(fieldType)) {
        		return new HashSet<>(0);
        	}
        	// 获取报表的所有列
        	List<ReportColumn> reportColumns = ReportServiceHelper.fetchRptAllColumns(fentnum);
        	if (null == reportColumns || reportColumns.isEmpty()) {
        		return new HashSet<>(0);
        	}
        	// 过滤字段名
        	Set<String> fieldNameSet = reportColumns.stream().filter(reportColumn -> Objects.equals(fieldType, reportColumn.getFieldType())).map(ReportColumn::getFieldKey).collect(Collectors.toSet());
        	if (null == fieldNameSet || fieldNameSet.isEmpty()) {
        		return new HashSet<>(0);
        	}
            // Holds the keys of every report column whose field type equals the converted type;
            // duplicate keys collapse into one entry.
            return fieldNameSet;
        } else {
            // 普通表单
            if(CollectionUtils.isEmpty(entItemClassFieldMap)){
                // Reassigning the parameter only affects this call; the caller's null or empty map
                // stays as it was.
                entItemClassFieldMap = getEntityItemClassFieldMap(ListUtil.newHashSet(fentnum));
            }
            Map<String, Set<String>> entityItemClassFieldMap = entItemClassFieldMap.get(fentnum);
			if (null != entityItemClassFieldMap && !entityItemClassFieldMap.isEmpty()
					&& entityItemClassFieldMap.containsKey(fcontrolfieldtype)) {
				// Returns the set stored in the map itself, so changing it changes the map's
				// contents.
				return entityItemClassFieldMap.get(fcontrolfieldtype);
			}
        }
        // Reached when the entity or the field type is absent from the map; a non-empty caller map
        // that lacks this entity is not rebuilt.
        return new HashSet<>(0);
    }

    /**
     * 获取表单名
     *
     * @param formIdentity 表单标识
     * @return 表单名, 异常时返回空串
     */
    @SdkInternal
    public static String getFormName(String formIdentity) {
        try {
            if (StringUtils.isEmpty(formIdentity)) {
                return ResManager.loadKDString("空表单", "FormHelper_0", "bos-permission-cache");
            }
            // 表单元数据缓存
            DynamicObject form = BusinessDataServiceHelper.loadSingleFromCache(formIdentity,
                    "bos_entityobject_cache", "id,name");
            if (null == form) {
                return ResManager.loadKDString("表单名不存在", "FormHelper_1", "bos-permission-cache");
            }
            // Returns the localized value of the cached "name" field.
            return form.getLocaleString("name").getLocaleValue();
        } catch (Exception e) {
            log.warn("FormHelper.getFormName, 获取表单名 异常!", e);
        }
        // Reached only after an exception, so an empty result means a failed lookup, not a missing
        // form.
        return "";
    }

    /**
     * 获取某个表单主键类型对应的值
     *
     * @param entityNum  实体编码
     * @param priKeyVSet 主键值集合
     * @return 主键为长整型时转为Long集合, 否则原样返回
     */
    @SdkInternal
    public static Object getEntPriKeyV(String entityNum, Set<Object> priKeyVSet) {
        try {
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
            ISimpleProperty primaryKey = met.getPrimaryKey();
            if (!(primaryKey instanceof LongProp)) {
                return priKeyVSet;
            }
            // Example: with a LongProp key, {"1001", 7} becomes {1001L, 7L}, and "5" with 5 merge
            // into one 5L; a non-numeric value throws, and the catch returns the original set.
            return priKeyVSet.stream().map(x -> Long.valueOf(String.valueOf(x))).collect(Collectors.toSet());
        } catch (Exception e) {
            log.warn("FormHelper.getEntPriKeyV, 获取某个表单主键类型对应的值, 异常!", e);
        }
        return priKeyVSet;
    }

    /**
     * 判断fieldkey指定的字段是否基础资料类型
     *
     * @param entityNum 实体编码
     * @param fieldkey  字段标识, 如: "fnumber" -- 编码， 或 分录的字段标识, 如：分录标识."fbasedataid"
     * @return boolean
     */
    @SdkInternal
    public static boolean isBaseData(String entityNum, String fieldkey) {
        try {
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
            IDataEntityProperty grpreffieldProp = met.findProperty(fieldkey);
            // A property that isn't found is null and fails the instanceof check, so an unknown
            // field also yields false.
            if (!(grpreffieldProp instanceof BasedataProp)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            log.warn("FormHelper.isBaseData, 获取某个表单主键类型对应的值, 异常!", e);
        }
        return false;
    }


    /**
     * 获取分录项字段标识
     * 单据头字段标识不变
     * 分录项的字段标识前加上分录标识, 如: 分录标识.字段标识
     */
    @SdkInternal
    public static String getFLFieldKey(String entityNum, String fieldFlag) {
        // No try block here: an unknown entity or field lets the exception, or a
        // NullPointerException at getParent, reach the caller.
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
        IDataEntityProperty grpreffieldProp = met.findProperty(fieldFlag);
        IDataEntityType parent = grpreffieldProp.getParent();
        if (parent instanceof EntryType) {
            // Example: field "fqty" inside entry "entryentity" becomes "entryentity.fqty"; header
            // fields keep their bare key.
            fieldFlag = parent.getName() + "." + fieldFlag;
        }
        return fieldFlag;
    }

    /**
     * 获取业务单元关联表单的应用与表单关系, 扩展应用替换为其原始应用.
     * @return 列: burf_appid, burf_formid
     */
    private static DataSet getOrgnlAppAndOrgnlEntDS() {
        // Reads every business-unit relation row from the meta database route.
        String sqlText = "SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform";
        try (DataSet appIdEntIdDS = DB.queryDataSet(PermItemHelper.class.getName(), DBRoute.meta, sqlText);) {
            // 列: burf_appid, burf_formid
            Algo algo = Algo.create("FormHelper.getOrgnlAppAndOrgnlEntDS");
            List<Field> permFields = new ArrayList<>(2);
            permFields.add(new Field("burf_appid", DataType.StringType));
            permFields.add(new Field("burf_formid", DataType.StringType));
            RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[]{}));
            DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
            // Maps an extension app id to its original app id; apps that aren't extensions have no
            // entry.
            Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel(null, true);
            while (appIdEntIdDS.hasNext()) {
                Row row = appIdEntIdDS.next();
                String appId = row.getString("burf_appid");
                String formId = row.getString("burf_formid");
                // Rows without an app id are dropped and never reach the result.
                if (StringUtils.isEmpty(appId)) {
                    continue;
                }
                // 扩展应用对应的原始应用
                String orgnlAppId = extAppAndOrgnlAppRel.get(appId);
                if (StringUtils.isEmpty(orgnlAppId)) {
                    // 应用没有原始应用, 直接赋应用编码
                    builder.append(new Object[]{ appId, formId });
                    continue;
                }
                builder.append(new Object[]{ orgnlAppId, formId });
            }
            // Built inside the try so the source result set is fully read before
            // try-with-resources closes it; the returned set is independent of that source.
            return builder.build();
        }
    }

    // ---- piece 3 ----
    /*
     * Builds a map from entity id to the set of application ids that may use it, for permission
     * caching. Assignments come from three sources: business-unit assignments
     * (getOrgnlAppAndOrgnlEntDS), object assignments in t_perm_bizobjapp and all-user assignments in
     * t_perm_alluserappent. Each source is split by whether its app is an all-user app (or an
     * extension of one). Rows of all-user apps are kept only when the entity also appears in
     * t_perm_alluserappent, and the matching rows are merged with a union. The result is then limited
     * to entities that have function-permission data, and the layout-check setting picks both the
     * design table and how that limit is applied.
     */
/*
 * Description 业务对象分配信息帮助类
 */


    /**
     * 获取业务对象可使用应用集合信息
     * @return 业务对象可使用应用集合信息
     */
    @SdkInternal
    public static Map<String,Set<String>> getEntAppMap(){
        // Prefix for the algo keys of every query below, so each DataSet can be traced back to
        // this method.
        String algoKeyPrefix = FormHelper.class.getName() + ".getEntAppMap.";

        // The all-user app ids are widened with their extension apps, so an extension of an
        // all-user app is split the same way as its base app.
        List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();

        List<String> allUserAppAndExtIds = PermCommonUtil.getExtAppByAppId(allUserAppIds);

        // One IN-list string is built once and reused in all four filters, so the in and not-in
        // halves of each source are exact complements.
        String allUserAppIdSqlStr = PermCommonUtil.getInSqlExprByStrParam(allUserAppAndExtIds);

        /*
         得到各种业务对象分配应用的数据源，最终要将这些数据进行汇聚，得到最终的可用应用集合
         */

        Map<String, Set<String>> map = new HashMap<>(8);

        // This flag decides both which design table maps entity numbers to ids and which filter is
        // applied at the end.
        boolean hasEnabledLayoutCheckPerm = PermCommonUtil.hasEnabledLayoutCheckPerm();

        //元数据设计态
        String entityDesignDSSql = "";
        if(hasEnabledLayoutCheckPerm) {
            // With layout check enabled, numbers are resolved through t_meta_formdesign. Otherwise
            // t_meta_entitydesign is used, so ent_id has a different source in each case.
            entityDesignDSSql = "select fid ent_id, fnumber ent_num from t_meta_formdesign ";
        }else{
            entityDesignDSSql = "select fid ent_id, fnumber ent_num from t_meta_entitydesign ";
        }

        // The in-filter reads a copy() of each source while the original feeds the not-in filter,
        // so each source yields both halves. All these DataSets are closed when this block ends.
        try (
                // 1.由业务单元分配，结果集包含字段如下：
                // * burf_formid：被分配的单据编号
                // * burf_appid：授权给单据的应用编号
                DataSet appIdEntIdDS = getOrgnlAppAndOrgnlEntDS();

                // 1.1业务单元结果集中的数据，只保留分配给全体用户的单据信息
                // * burf_formid：被分配的单据编号
                DataSet appIdEntIdOnlyAllUserAppDS = appIdEntIdDS.copy().filter("burf_appid in (" + allUserAppIdSqlStr + ")");

                // 1.2业务单元结果集中的数据，只保留没有授权给全体人员的单据信息
                // * burf_formid：被分配的单据编号
                DataSet appIdEntIdNoAllUserAppDS = appIdEntIdDS.filter("burf_appid not in ( " + allUserAppIdSqlStr + ")");

                // 2.由业务对象分配，结果集包含字段如下：
                // * entapp_entnum：被分配的业务对象编号
                // * entapp_appid：授权给业务对象的应用编号
                DataSet entNumPublishAppIdDS = DB.queryDataSet(algoKeyPrefix+"bizObjAppDS",DBRoute.permission,"SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");

                // 2.1业务对象分配信息，只保留分配给全体用户的数据
                // * entapp_appid：授权给业务对象的应用编号
                DataSet entNumPubAppIdOnlyAllUserAppDS = entNumPublishAppIdDS.copy().filter("entapp_appid in (" + allUserAppIdSqlStr + ")");

                // 2.2业务对象分配信息，只保留没有授权给全体用户的数据
                // * entapp_appid：授权给业务对象的应用编号
                DataSet entNumPubAppIdNoAllUserAppDS = entNumPublishAppIdDS.filter("entapp_appid not in (" + allUserAppIdSqlStr + ")");

                // 3.由全体人员分配，结果集包含字段如下：
                // * entapp_entnum：被分配的业务对象编号（实际是使用他的应用编号授予全体用户使用）
                // * entapp_appid：授予业务对象的应用编号（其使用权限授予所有用户）
                DataSet allUserAppIdEntNumDS = DB.queryDataSet(algoKeyPrefix+"allUserAppEntDS", DBRoute.permission,"SELECT fappid entapp_appid, fentitynum entapp_entnum FROM t_perm_alluserappent")
        ) {

            // 3.1.查询设计态的业务对象信息，结果集包含字段如下：
            // * ent_id：业务对象id
            // * ent_num：业务对象编号
            try ( DataSet entityDesignDS = DB.queryDataSet(algoKeyPrefix+"entityDesignDS", DBRoute.meta,entityDesignDSSql)) {
                // All-user assignments carry entity numbers, so they are joined to the design
                // table to get (entapp_appid, ent_id) pairs. These pairs are the reference for the
                // two all-user checks below.
                try ( DataSet allUserAppIdEntIdDS = allUserAppIdEntNumDS.join(entityDesignDS.copy()).on("entapp_entnum", "ent_num").select(new String[]{"entapp_appid", "ent_id"}).finish()) {

                    // 3.2.allUserAppIdEntNumDS结果集中授权给全体用户时，分配业务对象对应的单据信息（直接给单据分配应用）
                    // * burf_formid：被分配的单据id
                    // * burf_appid：授权给单据的应用编号
                    try ( DataSet appIdEntIdOnlyAllUserAppDS2 = appIdEntIdOnlyAllUserAppDS.join(allUserAppIdEntIdDS.copy()).on("burf_formid", "ent_id").select(new String[]{"burf_appid", "ent_id"}).finish()) {

                        // 3.3.entNumPubAppIdOnlyAllUserAppDS结果集中授权给全体用户时，分配业务对象对应的单据信息
                        // * ent_id：被分配的单据id
                        // * entapp_appid：授权给单据的应用编号
                        try ( DataSet entIdPubAppIdOnlyAllUserAppDS = entNumPubAppIdOnlyAllUserAppDS.join(entityDesignDS.copy()).on("entapp_entnum", "ent_num").select(new String[]{"entapp_appid", "ent_id"}).finish()) {

                            // 3.4.entNumPubAppIdNoAllUserAppDS结果集中没有授权给全体用户时，分配业务对象对应的单据信息
                            // * ent_id：被分配的单据id
                            // * entapp_appid：授权给单据的应用编号
                            try ( DataSet entIdPubAppIdNoAllUserAppDS = entNumPubAppIdNoAllUserAppDS.join(entityDesignDS).on("entapp_entnum", "ent_num").select(new String[]{"entapp_appid", "ent_id"}).finish()) {

                                //  3.5.entIdPubAppIdOnlyAllUserAppDS的基础上添加了一步，把allUserAppIdEntIdDS加到了链接条件中
                                try ( DataSet entIdPubAppIdOnlyAllUserAppDS2 = entIdPubAppIdOnlyAllUserAppDS.join(allUserAppIdEntIdDS).on("ent_id", "ent_id").on("entapp_appid","entapp_appid").select(new String[]{"entapp_appid", "ent_id"}).finish()) {

                                    //  4.应用编号与结果集编号映射，结果表中：
                                    //  burf_formid : 业务对象的编号
                                    //  burf_appid  : 单据分配的应用编号
                                    try ( DataSet appEntDS = appIdEntIdNoAllUserAppDS
                                                .union(entIdPubAppIdNoAllUserAppDS)
                                                .union(appIdEntIdOnlyAllUserAppDS2)
                                                .union(entIdPubAppIdOnlyAllUserAppDS2)) {

                                        // With layout check, only union rows whose burf_formid
                                        // matches a funcperm_entid from getFuncPermDS survive the
                                        // join. The app id is kept under burf_appid and the entity
                                        // id under funcperm_entid.
                                        if(hasEnabledLayoutCheckPerm) {
                                            try(DataSet  funcPermDS = getFuncPermDS(algoKeyPrefix);
                                                DataSet dataSet = appEntDS.join(funcPermDS).on("burf_formid", "funcperm_entid").select(new String[] {"burf_appid"}, new String[] {"funcperm_entid"}).finish();
                                            ) {

                                                // 将appid与单据id 建立映射关系
                                                while (dataSet.hasNext()) {
                                                    Row row = dataSet.next();
                                                    String appId = row.getString("burf_appid");
                                                    String entId = row.getString("funcperm_entid");

                                                    // Entries are grouped by entity id, and the HashSet
                                                    // removes an app reached through several sources.
                                                    // For example, entity E1 assigned app A by a
                                                    // business unit and again by t_perm_bizobjapp gives
                                                    // {E1=[A]}.
                                                    map.computeIfAbsent(entId, k -> new HashSet<>(8)).add(appId);
                                                }
                                            }
                                        }else {

                                            // Without layout check, the ids are filtered in memory
                                            // instead of by a join. Every non-empty fdentitytypeid
                                            // is loaded once into this set.
                                            Set<String> entIdSet = new HashSet<>(8);
                                            // 查询t_perm_functionperm表中fdentitytypeid字段的值
                                            try ( DataSet ds = DB.queryDataSet(algoKeyPrefix+"funcPermDS", DBRoute.permission, "select fdentitytypeid from t_perm_functionperm");) {
                                                while (ds.hasNext()) {
                                                    Row row = ds.next();
                                                    String fdentitytypeid = row.getString("fdentitytypeid");
                                                    if(StringUtils.isEmpty(fdentitytypeid)) {continue;}
                                                    entIdSet.add(fdentitytypeid);
                                                }
                                            }

                                            // Union rows are read under the names burf_formid and
                                            // burf_appid.
                                            while (appEntDS.hasNext()) {
                                                Row row = appEntDS.next();
                                                String formid = row.getString("burf_formid");
                                                // A row is kept only when its form id is non-empty
                                                // and appears in t_perm_functionperm. For example,
                                                // with E2 absent from that table, a row (E2, B) adds
                                                // nothing.
                                                if (!StringUtils.isEmpty(formid) && entIdSet.contains(formid)) {
                                                    String appId = row.getString("burf_appid");
                                                    map.computeIfAbsent(formid, k -> new HashSet<>(8)).add(appId);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // If no source yields a matching row, the map returned is empty, never null.
        return map;
    }


    // ---- piece 4 ----
    /*
     * Reads form and entity metadata and reshapes it into maps and datasets for the permission cache.
     * Form and entity design info is read row by row from datasets into maps keyed by id or number,
     * and a blank name falls back to the number. Function-permission items come from a join in the
     * permission database. When layout permission checking is on, extra copies of those items are
     * added under the form ids of a fixed set of layout forms. App ids for form numbers are looked up
     * first in the entity metadata cache, and the rest are looked up in the main entity info table and
     * mapped from extension apps to their original apps. Form-to-entity maps are kept in the thread
     * cache.
     */
/*
 * All members are static, and the logger is the only field. Calls share nothing except the
 * thread-cache entries written by getFormEntNumMap.
 */


    /**
     * @return formId, formNum, name, modeltype
     */
    public static Map<String, Map<String, Object>> getFormDesignInfo(Map<String, Object> paraMap) {
        // The map is keyed by oriFormId, so a later row with the same id replaces the earlier one.
        Map<String, Map<String, Object>> map = new HashMap<>(256);
        Map<String, Object> infoMap = null;
        // Try-with-resources closes the dataset even when reading a row throws.
        try (DataSet formDataSet = getFormDataSet(paraMap)) {
            while (formDataSet.hasNext()) {
                Row row = formDataSet.next();
                String oriFormId = row.getString("oriFormId");
                String oriFormNum = row.getString("oriFormNum");
                String formName = row.getString("formName");
                String modeltype = row.getString("modeltype");
                infoMap = new HashMap<>();
                infoMap.put("id", oriFormId);
                infoMap.put("number", oriFormNum);
                // A null or empty name falls back to the number, so a form numbered X with no name
                // gets the name X.
                infoMap.put("name", StringUtils.isEmpty(formName) ? oriFormNum : formName);
                infoMap.put("modeltype", modeltype);
                map.put(oriFormId, infoMap);
            }
        }
        return map;
    }

    /**
     * Each call builds a new mutable set, so a caller can change it without affecting other
     * callers. getFuncPermDS uses these numbers to pick which forms receive entity permission
     * items under their own form id.
     */
    public static Set<String> getCheckPermLayoutNums() {
        Set<String> layoutTestFormNums = new HashSet<>(8);

        layoutTestFormNums.add("lpybyydzzdj_bj");
        layoutTestFormNums.add("kdtest_sample20240926b");
        layoutTestFormNums.add("kdtest_sample20240926bj1");

        return layoutTestFormNums;
    }

    /**
     * 基于适用实体维度的功能权限点数据集
     *
     * @param algoKeyPrefix
     * @return dataset
     */
    private static DataSet getFuncPermDS_for_entity(String algoKeyPrefix) {

        // The language enum name is bound as the locale parameter, so permiteml_name comes in the
        // request's language. The LEFT JOIN keeps items that have no translation, with a null
        // name.
        String langStr = RequestContext.get().getLang().name();
        StringBuilder funcPermSql = new StringBuilder()
                .append("select funcperm.FDENTITYTYPEID funcperm_entid, funcperm.fid funcperm_id, ")
                .append(" permitem.fnumber permitem_num, permitem.fid permiteml_id, permiteml.FNAME permiteml_name ")
                .append(" from t_perm_functionperm funcperm ")
                .append(" INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ")
                .append(" LEFT JOIN t_perm_permitem_l permiteml on (permiteml.FID = permitem.FID and permiteml.FLOCALEID = ?) ");
        // distinct drops duplicate rows. The dataset key is the caller's prefix followed by
        // "funcPermDS".
        return DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission, funcPermSql.toString(),
                new Object[]{langStr}).distinct(); //funcperm_entid, funcperm_id, permitem_num, permiteml_id, permiteml_name

    }

    /**
     * 基于适用实体的功能权限点
     * 基于适用单据的功能权限点
     * 两部分的union
     */

    public static DataSet getFuncPermDS(String algoKeyPrefix) {

        // With layout checking off, the result holds only entity-based items, and funcperm_entid
        // is always an entity id.
        boolean hasEnabledLayoutCheckPerm = PermCommonUtil.hasEnabledLayoutCheckPerm();
        if (!hasEnabledLayoutCheckPerm) {
            return getFuncPermDS_for_entity(algoKeyPrefix);
        }

        Set<String> allCheckPermLayoutNums = getCheckPermLayoutNums();
        // Only form designs of type '0' whose id differs from their entity id are read. The
        // handler then keeps just those whose number is in the layout set.
        String allFormIdEntIdMapSql =
                "select fid, fnumber, fentityid from t_meta_formdesign where fid <> fentityid  and ftype = '0'  ";
        Map<String, String> allFormIdEntIdMap =
                DB.query(DBRoute.meta, allFormIdEntIdMapSql, new ResultSetHandler<Map<String, String>>() {

                    @Override
                    public Map<String, String> handle(ResultSet rs) throws Exception {
                        Map<String, String> map = new HashMap<>(8);

                        while (rs.next()) {
                            String formId = rs.getString("fid");
                            String formNum = rs.getString("fnumber");
                            // The number filter runs in Java on each row rather than in the SQL,
                            // so every matching design row is still fetched.
                            boolean enableLayoutCheckPerm = allCheckPermLayoutNums.contains(formNum);
                            if (!enableLayoutCheckPerm) {
                                continue;
                            }

                            String entityId = rs.getString("fentityid");
                            // If two rows share a form id, the later row's entity id is kept.
                            map.put(formId, entityId);
                        }
                        return map;
                    }

                });

        // The form-to-entity map is turned into an in-memory two-column dataset so it can be
        // joined with the permission dataset.
        Algo algo = Algo.create("AllFuncPermTreeUtil.getFuncPermDS");
        List<Field> permFields = new ArrayList<>(2);
        permFields.add(new Field("formId", DataType.StringType));
        permFields.add(new Field("entityId", DataType.StringType));
        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        for (Map.Entry<String, String> entry : allFormIdEntIdMap.entrySet()) {
            builder.append(new Object[]{entry.getKey(), entry.getValue()});
        }
        DataSet formIdEntId_DS = builder.build();

        // funcPermDS is used twice: a copy goes into the join and the original goes into the
        // union.
        DataSet funcPermDS = getFuncPermDS_for_entity(algoKeyPrefix);
        // The join is on entity id, so each item of an entity is repeated once for every layout
        // form bound to that entity, with formId in the first column. For example, entity E with 2
        // items and forms F1 and F2 bound to it gives 4 extra rows.
        DataSet supplyFormPermItemFromEnt_DS = funcPermDS.copy().join(formIdEntId_DS)
                .on("funcperm_entid", "entityId").select(new String[]{"formId", "funcperm_id", "permitem_num", "permiteml_id", "permiteml_name"}).finish();
        // The union is by column position, as the trailing column list shows. In the result, the
        // first column holds an entity id for the original rows and a form id for the supplied
        // rows.
        DataSet resultDS = funcPermDS.union(supplyFormPermItemFromEnt_DS);//funcperm_entid, funcperm_id, permitem_num, permiteml_id, permiteml_name

        return resultDS;
    }

    /**
     * @return entId, entNum, name, modeltype
     */
    @SdkInternal
    public static Map<String, Map<String, Object>> getEntDesignInfo(Map<String, Object> paraMap) {
        // The cast is unchecked. A null paraMap or a missing key passes null on, and a value that
        // is not a Set fails with ClassCastException.
        Set<String> entNumNotInSet =
                (null == paraMap || null == paraMap.get("entNumNotInSet")) ? null : (Set<String>) paraMap.get("entNumNotInSet");
        return getEntDesignInfoOptimize(entNumNotInSet);
    }

    @SdkInternal
    private static Map<String, Map<String, Object>> getEntDesignInfoOptimize(Set<String> entNumNotInSet) {
        // The map is keyed by oriEntId, so a duplicate id keeps the last row read.
        Map<String, Map<String, Object>> map = new HashMap<>(256);
        Map<String, Object> infoMap = null;
        try (DataSet entDataSet = getEntityDataSetOptimize(entNumNotInSet)) {
            while (entDataSet.hasNext()) {
                Row row = entDataSet.next();
                String oriEntId = row.getString("oriEntId");
                String oriEntNum = row.getString("oriEntNum");
                String entName = row.getString("entName");
                String modeltype = row.getString("modeltype");
                infoMap = new HashMap<>();
                infoMap.put("id", oriEntId);
                infoMap.put("number", oriEntNum);
                // A blank entity name falls back to the entity number, as it does for forms.
                infoMap.put("name", StringUtils.isEmpty(entName) ? oriEntNum : entName);
                infoMap.put("modeltype", modeltype);
                map.put(oriEntId, infoMap);
            }
        }
        return map;
    }

    /**
     * @return entId, entNum, name, modeltype
     */
    @SdkInternal
    public static Map<String, Map<String, Object>> getEntDesignInfoWithNumKey(Map<String, Object> paraMap) {
        Set<String> entNumNotInSet =
                (null == paraMap || null == paraMap.get("entNumNotInSet")) ? null : (Set<String>) paraMap.get("entNumNotInSet");
        return getEntDesignInfoWithNumKeyOptimize(entNumNotInSet);
    }

    @SdkInternal
    private static Map<String, Map<String, Object>> getEntDesignInfoWithNumKeyOptimize(Set<String> entNumNotInSet) {
        // Same row mapping as getEntDesignInfoOptimize, but keyed by entity number instead of id.
        Map<String, Map<String, Object>> map = new HashMap<>(256);
        Map<String, Object> infoMap = null;
        try (DataSet entDataSet = getEntityDataSetOptimize(entNumNotInSet);) {
            while (entDataSet.hasNext()) {
                Row row = entDataSet.next();
                String oriEntId = row.getString("oriEntId");
                String oriEntNum = row.getString("oriEntNum");
                String entName = row.getString("entName");
                String modeltype = row.getString("modeltype");
                infoMap = new HashMap<>();
                infoMap.put("id", oriEntId);
                infoMap.put("number", oriEntNum);
                infoMap.put("name", StringUtils.isEmpty(entName) ? oriEntNum : entName);
                infoMap.put("modeltype", modeltype);
                // Two rows with the same number keep the last one seen.
                map.put(oriEntNum, infoMap);
            }
        }
        return map;
    }

    /**
     * 通过formNum list获取formId和app的map
     *
     * @param entityNumList
     * @return
     */
    public static Map<String, String> getAppIdByFormNum(List<String> entityNumList) {
        // The list is wrapped under the "entityNumList" key, which the map overload reads.
        Map<String, Object> paraMap = new HashMap<>(8);
        paraMap.put("entityNumList", entityNumList);
        return getAppIdByFormNum(paraMap);
    }

    public static Map<String, String> getAppIdByFormNum(Map<String, Object> paraMap) {
        // This start time is used only for the elapsed time in the debug log.
        long start = System.currentTimeMillis();
        Map<String, String> resultMap = new HashMap<>(8);
        try {
            // A null paraMap is replaced so the later put of needMoreQueryEntNumSet has a map to
            // write to. A caller's non-null map gets that key added.
            if (null == paraMap) {
                paraMap = new HashMap<>(8);
            }

            Object formNumListObj = paraMap.get("entityNumList");
            if (null == formNumListObj) {
                return resultMap;
            }

            // A value that is not a List throws ClassCastException. The catch below then returns
            // the empty result.
            List<String> formNumList = (List<String>) formNumListObj;
            if (null == formNumList || formNumList.isEmpty()) {
                return resultMap;
            }

            //[步骤1]先查询bos_formmeta，取单据对应的实体编码
            Set<String> formNumSet = new LinkedHashSet<>(formNumList);
            // LinkedHashSet removes duplicates and keeps first-seen order, so [A, B, A] becomes
            // [A, B]. Index i of formNumList then matches index i of entityNumbers.
            formNumList = new ArrayList<>(formNumSet);//去重
            final Map<String, String> formEntNumMap = getFormEntNumMap(formNumSet);//formNum:entityNum
            String[] entityNumbers = new String[formNumList.size()];
            for (int i = 0; i < formNumList.size(); i++) {
                String formId = formNumList.get(i);
                String entityTypeId = formEntNumMap.get(formId);
                if (null == entityTypeId) {
                    entityTypeId = formEntNumMap.get(formId);
                }
                // A form with no bound entity uses its own number as the entity number. Results
                // are keyed by entity number, so form A bound to entity E yields key E.
                entityNumbers[i] = StringUtils.isEmpty(entityTypeId) ? formId : entityTypeId;
            }

            //[步骤2]调用bas接口
            String[] bizAppNumbers = EntityMetadataCache.getBizAppNumbers(entityNumbers);

            log.debug("\n{}-耗时，{}ms, bizAppNumbers:{}", "getAppIdByFormNum_bizAppNumbers_info",
                    (System.currentTimeMillis() - start), Arrays.toString(bizAppNumbers));

            //[步骤3]处理查询结果，异常值放进needMoreQueryEntNumSet，以此作为查询条件再走next logic且可复用步骤1结果
            Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
            Set<String> needMoreQueryEntNumSet = new HashSet<>(8);
            for (int i = 0; i < entityNumbers.length; i++) {
                String entNum = entityNumbers[i];
                String appNumber = bizAppNumbers[i];
                // An entry is accepted only if the app number is non-empty, allAppInfo knows it,
                // and that app has a non-empty id. Anything else is queued for the metadata query.
                if (StringUtils.isNotEmpty(appNumber) && null != allAppInfo.get(appNumber)
                        && StringUtils.isNotEmpty(allAppInfo.get(appNumber).getId())) {
                    resultMap.put(entNum, allAppInfo.get(appNumber).getId());
                } else {
                    needMoreQueryEntNumSet.add(entNum);
                }
            }

            if (null == needMoreQueryEntNumSet || needMoreQueryEntNumSet.isEmpty()) {
                return resultMap;
            }

            //[步骤4]查元数据
            paraMap.put("needMoreQueryEntNumSet", needMoreQueryEntNumSet);
            Map<String, String> elseMap = getAppIdByFormNumPri(paraMap);

            resultMap.putAll(elseMap);
            return resultMap;
        } catch (Exception e) {
            // Any exception is logged, and whatever was collected up to that point is returned,
            // possibly an empty map.
            log.warn("FormHelper.getAppIdByFormNum error", e);
            return resultMap;
        }
    }

    /**
     * [注意]入参_needMoreQueryEntNumSet - 实体编码set
     * 出参_resultMap - 实体编码:所属应用id
     *
     * @param paraMap
     * @return
     */
    @SdkInternal
    public static Map<String, String> getAppIdByFormNumPri(Map<String, Object> paraMap) {
        // Result keys are the fid values of t_meta_mainentityinfo, and they are matched against
        // the entity numbers passed in.
        Map<String, String> resultMap = new HashMap<>(8);
        List<Object> paramList = new ArrayList<>(10);
        StringBuilder sb = new StringBuilder();
        sb.append("select fid, fbizappid from t_meta_mainentityinfo where 1=1 ");

        Object needMoreQueryEntNumSetObj = paraMap.get("needMoreQueryEntNumSet");
        // If the key is absent or the wrapped IN text is empty, no filter is added and every row
        // of the table is read.
        if (null != needMoreQueryEntNumSetObj) {
            Set<String> needMoreQueryEntNumSet = (Set<String>) needMoreQueryEntNumSetObj;
            String inStr = SqlUtil.wrapInParam(needMoreQueryEntNumSet.stream().map(x -> x).collect(Collectors.toSet()),
                    paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and fid in (").append(inStr).append(") ");
            }
        }

        try (DataSet ds =
                     DB.queryDataSet("FormHelper.getAppIdByFormNumPri", DBRoute.meta, sb.toString(), paramList.toArray(new Object[paramList.size()])).distinct();) {

            // The app map is built with an empty set. Each row's bizapp id is mapped to its
            // original app, and an id missing from the map gives a null value.
            Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(0));//扩展app-原始app
            while (ds.hasNext()) {
                Row row = ds.next();
                resultMap.put(row.getString("fid"), extAppOrgnlAppMap.get(row.getString("fbizappid")));
            }
        } catch (Exception e) {
            // An exception returns only the rows read before it, and the exception is logged.
            log.warn("FormHelper.getAppIdByFormNumPri error", e);
            return resultMap;
        }

        return resultMap;
    }

    public static Map<String, String> getFormEntNumMap(Set<String> pFormNumSet) {
        // A null set becomes an empty one so the key can still be built. An empty set makes
        // getFormEntNumMapPri load all forms.
        pFormNumSet = null == pFormNumSet ? new HashSet<>(0) : pFormNumSet;
        Set<String> finalPFormNumSet = pFormNumSet;

        // The cache key combines the account id with the encoded set, so different accounts or
        // different sets never share an entry.
        String formNumSetStr = SHAUtil.encode(finalPFormNumSet);
        String key = String.format("%s%s%s", "FormHelper_getFormEntNumMap_",
                RequestContext.get().getAccountId(), formNumSetStr);
        // The loader runs only when the key is missing. Its map is wrapped under a fixed inner
        // key, which is read back below.
        Map<String, Map<String, String>> threadCacheMap = (Map<String, Map<String, String>>) ThreadCache.get(key, () -> {
            Map<String, Map<String, String>> map = new HashMap<>(8);
            Map<String, String> result = getFormEntNumMapPri(finalPFormNumSet);
            if (null == result) {
                return map;
            }

            map.put("FormHelper_getFormEntNumMap_", result);
            return map;
        });

        return threadCacheMap.get("FormHelper_getFormEntNumMap_");
    }


    /**
     * 获取单据编码和其绑定的实体number的映射
     *
     * @return key-formNum; value- entityNum
     */
    @NotNull
    private static Map<String, String> getFormEntNumMapPri(Set<String> pFormNumSet) {

        Map<String, String> results = new HashMap<>(8);
        QFilter[] filterArr = null;
        // A null or empty set leaves filterArr null, so every form in bos_formmeta is loaded.
        if (pFormNumSet != null && !pFormNumSet.isEmpty()) {
            filterArr = new QFilter[]{new QFilter("number", "in", pFormNumSet)};
        }
        Map<Object, DynamicObject> allFormMeta =
                BusinessDataServiceHelper.loadFromCache("bos_formmeta", "number, basedatafield", filterArr);
        if (allFormMeta == null) {
            return results;
        }

        // Entries with a null object, a blank number, no bound entity or a blank entity number are
        // skipped. Those forms are absent from the map, and getAppIdByFormNum then uses the form
        // number itself.
        for (DynamicObject dObj : allFormMeta.values()) {
            if (dObj == null) {
                continue;
            }
            String formNum = dObj.getString("number");
            if (StringUtils.isEmpty(formNum)) {
                continue;
            }

            DynamicObject entObj = dObj.getDynamicObject("basedatafield");
            if (entObj == null) {
                continue;
            }
            String entNum = entObj.getString("number");
            if (StringUtils.isEmpty(entNum)) {
                continue;
            }
            results.put(formNum, entNum);
        }

        return results;
    }

    public static Map<String, String> getFormOriEntNumMap(Set<String> pFormNumSet) {

        // Without form numbers, no query runs.
        if (null == pFormNumSet || pFormNumSet.isEmpty()) {
            return new HashMap<>(0);
        }

        try (DataSet ds = QueryServiceHelper.queryDataSet("FormHelper.getFormOriEntNumMap", "bos_formmeta",
                "number, basedatafield_id, masterid", new QFilter[]{new QFilter("number", "in", pFormNumSet)}, "");) {

            Map<String, String> formNumEntIdMap = new HashMap<>(8);
            while (ds.hasNext()) {
                Row row = ds.next();
                String number = row.getString("number");
                String entityId = row.getString("basedatafield_id");
                String masterid = row.getString("masterid");
                // A non-empty masterid takes priority over basedatafield_id as the entity id for
                // the form.
                if (StringUtils.isEmpty(masterid)) {
                    formNumEntIdMap.put(number, entityId);
                } else {
                    formNumEntIdMap.put(number, masterid);
                }
            }

            // This set of entity ids is empty only when no form matched, and then an empty map is
            // returned.
            Set<String> entIdSet = formNumEntIdMap.values().stream().collect(Collectors.toSet());
            if (null == entIdSet || entIdSet.isEmpty()) {
                return new HashMap<>(0);
            }

            try (DataSet dSet = QueryServiceHelper.queryDataSet("FormHelper.getFormOriEntNumMap", "bos_entitymeta",
                    "id, number", new QFilter[]{new QFilter("id", "in", entIdSet)}, "");) {
                Map<String, String> entIdNumMap = new HashMap<>(8);
                while (dSet.hasNext()) {
                    Row row = dSet.next();
                    entIdNumMap.put(row.getString("id"), row.getString("number"));
                }

                Map<String, String> formNumOriEntNumMap = new HashMap<>(8);
                for (Map.Entry<String, String> formNumEntId : formNumEntIdMap.entrySet()) {
                    String formNum = formNumEntId.getKey();
                    String entId = formNumEntId.getValue();
                    // Forms with a blank number or a blank entity id are left out of the result.
                    if (StringUtils.isEmpty(formNum) || StringUtils.isEmpty(entId)) {
                        continue;
                    }

                    String oriEntNum = entIdNumMap.get(entId);
                    // An entity id that is not found in bos_entitymeta maps to "" rather than
                    // being left out. The caller still sees the form, but with an empty entity
                    // number.
                    formNumOriEntNumMap.put(formNum, StringUtils.isEmpty(oriEntNum) ? "" : oriEntNum);
                }
                return formNumOriEntNumMap;
            }
        }
    }


    /**
     * 查询数据库，根据formNum，获取entityNumb
     *
     * @param formNumList
     * @return 返回查询结果
     */
    @SdkInternal
    public static Map<String, String> getEntityNumByFormNum(List<String> formNumList) {
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fnumber, b.fid");
        sb.append(" from t_meta_formdesign a");
        sb.append(" left join t_meta_mainentityinfo b on a.fentityid = b.fdentityid");
        // With a null or empty list, params stays null and no WHERE clause is added, so every form
        // design row is read.
        Object[] params = null;
        if (!CollectionUtils.isEmpty(formNumList)){
            // The query has one placeholder per element, so 3 numbers give "?,?,?".
            String formNumStr = String.join(",", Collections.nCopies(formNumList.size(), "?"));
            sb.append(" where a.fnumber in(").append(formNumStr).append(")");
            params = formNumList.toArray();
        }
        return DB.query(DBRoute.meta,sb.toString(),params,new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws Exception {
                Map<String, String> resultMap = new HashMap<>(256);
                while (rs.next()) {
                    String formNum = rs.getString("fnumber");
                    String entNum = rs.getString("fid");
                    // When the left join finds no main entity row, fid is empty and the form
                    // number is used as the value.
                    resultMap.put(formNum, StringUtils.isEmpty(entNum) ? formNum : entNum);
                }
                return resultMap;
            }
        });
    }

    /**
     * 获取所有实体名称map
     *
     * @return <entNum, entName>
     */
    @SdkInternal
    public static Map<String, String> getAllEntNumAndNameRuntimeMap() {
        Map<String, String> allEntNumAndNameMap = new HashMap<>(8);
        // The filter is null, so every entity object is loaded. Each cache key is cast to String
        // and used as the entity number.
        Map<Object, DynamicObject> loadFromCache =
                BusinessDataServiceHelper.loadFromCache("bos_entityobject", "name", null);
        for (Map.Entry<Object, DynamicObject> entry : loadFromCache.entrySet()) {
            String entNum = (String) entry.getKey();
            DynamicObject dObj = entry.getValue();
            if (dObj == null) {
                continue;
            }
            String entName = dObj.getString("name");
            allEntNumAndNameMap.put(entNum, entName);
        }
        return allEntNumAndNameMap;
    }

    /**
     * 获取单据名称 - runtime
     *
     * @param formNum
     * @return
     */
    @SdkInternal
    public static String getRuntimeFormName(String formNum) {
        String name = "";
        try {
            // The caption comes from the form config of the bound entity, not from formNum's own
            // config. Any failure, including a missing config, is logged and returns formNum.
            String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
            name = FormMetadataCache.getFormConfig(entityNum).getCaption().getLocaleValue();
        } catch (Exception e) {
            log.warn("FormHelper.getRuntimeFormName error, formNum:{}", formNum, e);
            name = formNum;
        }
        return name;
    }

    public static String getRuntimeFormName2(String formNum) {
        String name = "";
        try {
            // Unlike getRuntimeFormName, this reads formNum's own caption. Errors are logged at
            // error level, and formNum is returned.
            name = FormMetadataCache.getFormConfig(formNum).getCaption().getLocaleValue();
        } catch (Exception e) {
            log.error(e);
            name = formNum;
        }
        return name;
    }


    // ---- piece 5 ----
    /*
     * Builds permission-side lookups of forms and entities from metadata tables, folding each design
     * and its extensions onto one original id: a row's fmasterid when set, otherwise its own fid.
     * getEntOriObjList runs the entity queries and returns [oriEntId, oriEntNum, name] arrays.
     * getEntOriDS turns those arrays into a DataSet, and getEntNumEntMap turns them into Entity
     * objects keyed by number; both fill empty names from getRuntimeFormName. getFormOriDS does the
     * same folding for form designs, and getFormDataSet joins form designs with an id-to-original
     * DataSet and with getFormOriDS output. Callers pass options in a map whose keys hold Sets of
     * strings or prebuilt DataSets, and a supplied DataSet replaces the query that would otherwise
     * build it. Localized names are read for the language of the current request.
     */
/*
 * Only static methods and no fields, so every call runs its own queries and nothing is shared
 * between calls.
 */

    @SdkInternal
    public static DataSet getEntOriDS(Map<String, Object> paraMap) {
        // The paraMap argument is not read here; getEntOriObjList gets null, so no filter applies
        // and every entity design is read.
        List<Object[]> list = getEntOriObjList(null);
        return getEntOriDSPrivate(list);
    }


    @SdkInternal
    private static DataSet getEntOriDSPrivate(List<Object[]> list) {
        // Output columns are oriEntId, oriEntNum and entName, in the same order as the positional
        // arrays from getEntOriObjList that are appended below.
        Algo algo = Algo.create("FormHelper.getEntOriDSPrivate.algo");
        List<Field> permFields = new ArrayList<>(16);
        permFields.add(new Field("oriEntId", DataType.StringType));
        permFields.add(new Field("oriEntNum", DataType.StringType));

        permFields.add(new Field("entName", DataType.StringType));

        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

        // The arrays are changed in place before appending: a null or empty name with a non-empty
        // number, e.g. ["id1","ent_a",""], gets getRuntimeFormName("ent_a") as its third value.
        // The length check skips arrays shorter than three.
        for (Object[] objArr : list) {
            // fill a missing name with the runtime form name
            if (objArr.length >= 3 && (null == objArr[2] || StringUtils.isEmpty((String) objArr[2]))
                    && null != objArr[1] && StringUtils.isNotEmpty((String) objArr[1])) {
                String entNum = (String) objArr[1];
                objArr[2] = getRuntimeFormName(entNum);
            }
            builder.append(objArr);
        }
        DataSet ds = builder.build();
        return ds;
    }

    /**
     * The result is keyed by entity number, so if two original ids share a number, the later entry
     * in iteration order replaces the earlier one.
     */
    @SdkInternal
    public static Map<String, Entity> getEntNumEntMap(Map<String, Object> paraMap) {
        Map<String, Entity> map = new HashMap<>(8);
        List<Object[]> list = getEntOriObjList(paraMap);
        Entity one = null;
        for (Object[] objArr : list) {
            one = new Entity();
            Object idObj = objArr[0];
            Object numberObj = objArr[1];
            Object nameObj = objArr[2];
            // Rows with a null id or number are skipped; a null name becomes an empty string, so
            // the runtime-name fallback below applies to it.
            if (null != idObj && null != numberObj) {
                String entityId = String.valueOf(idObj);
                String entityNumber = String.valueOf(numberObj);
                String entityName = null == nameObj ? "" : String.valueOf(nameObj);
                one.setEntityId(entityId);
                one.setEntityNumber(entityNumber);
                one.setEntityName(entityName);
                // fall back to the runtime form name
                if (StringUtils.isEmpty(entityName) && StringUtils.isNotEmpty(entityNumber)) {
                    one.setEntityName(getRuntimeFormName(entityNumber));
                }
                map.put(entityNumber, one);
            }
        }
        return map;
    }

    /**
     * paraMap is not read, so all form designs are mapped. Forms with no localized row in the
     * current language get a null name from the left join, and that name falls back to the form
     * number.
     */
    public static DataSet getFormOriDS(Map<String, Object> paraMap) {
        // key: original form id, value: form number
        Map<String, String> oriFormIdNumMap = new HashMap<>(100);
        // key: original form id, value: form name
        Map<String, String> oriFormIdNameMap = new HashMap<>(100);
        String langStr = RequestContext.get().getLang().name();
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fmasterid, a.fnumber, b.fname ");
        sb.append(" from t_meta_formdesign a ");
        sb.append(" left join t_meta_formdesign_l b on a.fid = b.fid and b.flocaleid = ? ");
        // The ordering decides which row wins for each original id: the number comes from the
        // first row seen and the name from the last.
        sb.append(" order by finheritpath, a.fcreatedate ");

        DB.query(DBRoute.meta, sb.toString(), new Object[] {langStr},
                new ResultSetHandler<Void>() {
                    @Override
                    public Void handle(ResultSet rs) throws Exception {
                        while (rs.next()) {
                            String id = rs.getString(1);
                            String masterId = rs.getString(2);
                            String number = rs.getString(3);
                            String name = rs.getString(4);
                            name = StringUtils.isEmpty(name) ? number : name;
                            String oriFormId = "";
                            // Rows with an empty fmasterid are originals and use their own fid;
                            // others fold onto their master, e.g. fid F2 with fmasterid F1 is
                            // grouped under F1.
                            if (StringUtils.isEmpty(masterId)) {
                                oriFormId = id;
                            } else {
                                oriFormId = masterId;
                            }
                            String oriNum = oriFormIdNumMap.get(oriFormId);

                            // 该key不存在value，则把当前value存入
                            if (StringUtils.isEmpty(oriNum)) {
                                oriFormIdNumMap.put(oriFormId, number);
                            }
                            // Unlike the number, the name is overwritten on every row: with rows
                            // F1 (number a, name A) and then F2 (master F1, number b, name B), the
                            // entry for F1 gets number a and name B.
                            oriFormIdNameMap.put(oriFormId, name);
                        }
                        return null;
                    }
                });

        Algo algo = Algo.create("FormHelper.getFormOriDS.algo");
        List<Field> permFields = new ArrayList<>(16);
        permFields.add(new Field("oriFormId", DataType.StringType));
        permFields.add(new Field("oriFormNum", DataType.StringType));
        permFields.add(new Field("formName", DataType.StringType));

        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
        DataSetBuilder formBuilder = algo.createDataSetBuilder(rowMeta);

        // One output row per original form id; row order follows HashMap iteration, not the query
        // order.
        for (Map.Entry<String, String> oriFormIdNum : oriFormIdNumMap.entrySet()) {
            String oriFormId = oriFormIdNum.getKey();
            String num = oriFormIdNum.getValue();
            formBuilder.append(new Object[] {oriFormId, num, oriFormIdNameMap.get(oriFormId)});
        }
        return formBuilder.build();
    }

    @SdkInternal
    private static List<Object[]> getEntOriObjList(Map<String, Object> paraMap) {
        // A null map is treated as having no filters.
        if (null == paraMap) {
            paraMap = new HashMap<>(0);
        }

        Set<String> paramEntNumSet = null;
        // Each option must be a Set when present; a value of any other type fails at the cast.
        Object paramEntNumSetObj = paraMap.get("paramEntNumSet");
        if (null != paramEntNumSetObj) {
            paramEntNumSet = (Set<String>) paramEntNumSetObj;
        }

        Set<String> modelTypeSet = null;
        Object modelTypeSetObj = paraMap.get("modelTypeSet");
        if (null != modelTypeSetObj) {
            modelTypeSet = (Set<String>) modelTypeSetObj;
        }
        Set<String> templateSet = null;
        Object templateSetObj = paraMap.get("templateSet");
        if (null != templateSetObj) {
            templateSet = (Set<String>) templateSetObj;
        }
        Set<String> typeSet = null;
        Object typeSetObj = paraMap.get("typeSet");
        if (null != typeSetObj) {
            typeSet = (Set<String>) typeSetObj;
        }

        // Each wrapInParam call is given paramList and its clause is appended right after it, so
        // the order of the clauses matches the order of the bound values.
        List<Object> paramList = new ArrayList<>(6);
        // key:fmasterid value:fnumber
        Map<String, String> oriEntIdNumMap = new HashMap<>(100);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fmasterid, a.fnumber ");
        sb.append(" from t_meta_entitydesign a ");
        sb.append(" where 1=1 ");

        // The number filter applies only for 1 to 1000 numbers; a larger set adds no clause, and
        // every entity design matching the other filters is read.
        if (null != paramEntNumSet && !paramEntNumSet.isEmpty() && paramEntNumSet.size() <= 1000) {
            String inStr =
                    SqlUtil.wrapInParam(paramEntNumSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and a.fnumber in (").append(inStr).append(") ");
            }
        }
        // The other filters are independent and combine with AND; a null or empty set adds
        // nothing.
        if (null != modelTypeSet && !modelTypeSet.isEmpty()) {
            String inStr =
                    SqlUtil.wrapInParam(modelTypeSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and a.fmodeltype in (").append(inStr).append(") ");
            }
        }
        if (null != templateSet && !templateSet.isEmpty()) {
            String inStr =
                    SqlUtil.wrapInParam(templateSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and a.fistemplate in (").append(inStr).append(") ");
            }
        }
        if (null != typeSet && !typeSet.isEmpty()) {
            String inStr =
                    SqlUtil.wrapInParam(typeSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and a.ftype in (").append(inStr).append(") ");
            }
        }

        DB.query(DBRoute.meta, sb.toString(), paramList.toArray(new Object[paramList.size()]),
                new ResultSetHandler<Void>() {
                    @Override
                    public Void handle(ResultSet rs) throws Exception {
                        while (rs.next()) {
                            String id = rs.getString("fid");
                            String masterId = rs.getString("fmasterid");
                            String number = rs.getString("fnumber");
                            String oriEntId = "";
                            // Same folding as for forms, and a row with neither id is dropped.
                            // Without an ORDER BY, which number is kept for an original id depends
                            // on the order in which the database returns rows.
                            if (StringUtils.isEmpty(masterId)) {
                                oriEntId = id;
                            } else {
                                oriEntId = masterId;
                            }
                            if (StringUtils.isEmpty(oriEntId)) {
                                continue;
                            }
                            String oriNum = oriEntIdNumMap.get(oriEntId);

                            // 该key不存在value，则把当前value存入
                            if (StringUtils.isEmpty(oriNum)) {
                                oriEntIdNumMap.put(oriEntId, number);
                            }
                        }
                        return null;
                    }
                });

        // If no entity design matched, the name query is not run and the result is empty.
        if (null != oriEntIdNumMap && !oriEntIdNumMap.isEmpty()) {
        } else {
            return new ArrayList<>(0);
        }

        // Distinct numbers of the original entities; these are the keys used below to look up
        // runtime names.
        Set<String> queryEntNumSet =
                oriEntIdNumMap.values().stream().collect(Collectors.toSet());
        if (null != queryEntNumSet && !queryEntNumSet.isEmpty()) {
        } else {
            return new ArrayList<>(0);
        }

        // The builder and parameter list are reset for the second query. The locale value goes
        // first because its ? sits in the join, before any in-list.
        String langStr = RequestContext.get().getLang().name();
        sb.setLength(0);
        paramList.clear();

        sb.append("SELECT a.fid, b.fname ");
        sb.append(" from t_meta_mainentityinfo a ");
        sb.append(" left JOIN t_meta_mainentityinfo_l b on (a.fid = b.fid and b.flocaleid = ?) ");
        paramList.add(langStr);

        sb.append(" where 1=1 ");

        // The fid filter is built from entity numbers. It is added only when the caller gave a
        // non-empty paramEntNumSet and there are at most 1000 numbers; otherwise the whole
        // t_meta_mainentityinfo table is read.
        if (null != queryEntNumSet && !queryEntNumSet.isEmpty() && null != paramEntNumSet && !paramEntNumSet.isEmpty() && queryEntNumSet.size() <= 1000) {
            String inStr =
                    SqlUtil.wrapInParam(queryEntNumSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and a.fid in (").append(inStr).append(") ");
            }
        }

        Map<String, String> oriEntNumRuntimeNameMap = new HashMap<>(100);
        DB.query(DBRoute.meta, sb.toString(), paramList.toArray(new Object[paramList.size()]),
                new ResultSetHandler<Void>() {
                    @Override
                    public Void handle(ResultSet rs) throws Exception {
                        while (rs.next()) {
                            String entNum = rs.getString("fid");
                            String runtimeEntName = rs.getString("fname");
                            // Keyed by fid and later looked up with the entity number, so a name
                            // is found only where fid equals that number. The left join gives a
                            // null name where no row exists for the locale.
                            oriEntNumRuntimeNameMap.put(entNum, runtimeEntName);
                        }
                        return null;
                    }
                });

        // Every original id yields exactly one array, so the list has the same size as the map.
        List<Object[]> list = new ArrayList<>(oriEntIdNumMap.size());
        for (Map.Entry<String, String> oriEntIdNum : oriEntIdNumMap.entrySet()) {
            String oriEntId = oriEntIdNum.getKey();
            String num = oriEntIdNum.getValue();

            String runtimeName = oriEntNumRuntimeNameMap.get(num);
            // A missing name becomes an empty string, which getEntOriDSPrivate and getEntNumEntMap
            // then replace with getRuntimeFormName.
            list.add(new Object[] {oriEntId, num, StringUtils.isEmpty(runtimeName) ? "" : (runtimeName)});
        }
        return list;
    }

    /**
     * Non-template entities from t_perm_ent, without ReportQueryListModel ones and the given entity numbers,
     * with their runtime names.
     */
    @SdkInternal
    private static DataSet getEntityDataSetOptimize(Set<String> entNumNotInSet) {
        StringBuilder sb = new StringBuilder();
        List<Object> paramList = new ArrayList<>();
        // Reads the basedata route rather than meta; ftemplate is compared with the string '0',
        // and the NOT IN on fentnum is added only for a non-empty set.
        sb.append("select fentid, fentnum, fmodeltype from t_perm_ent ");
        sb.append(" where ftemplate = '0' and fmodeltype <> 'ReportQueryListModel' ");
        if (null != entNumNotInSet && !entNumNotInSet.isEmpty()) {
            String inStr =
                    SqlUtil.wrapInParam(entNumNotInSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and fentnum not in (").append(inStr).append(")");
            }
        }

        // Runtime names are fetched once for all entities before the rows are read, and the lookup
        // below uses the entity number as the key.
        Map<String, String> entNumNameMapOfRuntime = getEntNumNameMapOfRuntime(null, false, null);

        // The source ds is closed when the block ends; the returned DataSet is built by entBuilder
        // from the values read.
        try (DataSet ds = DB.queryDataSet(FormHelper.class.getName() + ".getEntityDataSetOptimize", DBRoute.basedata,
                sb.toString(), paramList.toArray(new Object[paramList.size()]))) {
            Algo algo = Algo.create("FormHelper.getEntityDataSetOptimize.createDs");
            List<Field> permFields = new ArrayList<>(2);
            permFields.add(new Field("oriEntId", DataType.StringType));
            permFields.add(new Field("oriEntNum", DataType.StringType));
            permFields.add(new Field("entName", DataType.StringType));

            permFields.add(new Field("modeltype", DataType.StringType));

            RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
            DataSetBuilder entBuilder = algo.createDataSetBuilder(rowMeta);

            while (ds.hasNext()) {
                Row row = ds.next();
                String fentid = row.getString("fentid");
                String fentnum = row.getString("fentnum");
                // An entity without a runtime name gets a single space, not the empty string used
                // in getEntOriObjList.
                String entName =
                        null == entNumNameMapOfRuntime.get(fentnum) ? " " : entNumNameMapOfRuntime.get(fentnum);

                String fmodeltype = row.getString("fmodeltype");

                entBuilder.append(new Object[] {fentid, fentnum, entName, fmodeltype});
            }

            return entBuilder.build();
        }
    }

    private static DataSet getFormDataSet(Map<String, Object> paraMap) {
        paraMap = null == paraMap ? new HashMap<>(1) : paraMap;
        // entNumNotInSet here holds form numbers, excluded through a NOT IN on fnumber; a missing
        // key means nothing is excluded.
        Set<String> formNumNotInSet =
                null == paraMap.get("entNumNotInSet") ? new HashSet<>(1) : (Set<String>) paraMap.get("entNumNotInSet");
        boolean formNumNotInSetIsNotEmpty = null != formNumNotInSet && !formNumNotInSet.isEmpty();
        List<Object> notInParamList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid formId, a.fmodeltype modeltype ");
        sb.append(" from t_meta_formdesign a");
        // The inner join drops forms that have no localized row for the current language.
        sb.append(" inner join t_meta_formdesign_l aL on a.fid = aL.fid and aL.flocaleid  = ? ");
        sb.append(" where a.fistemplate = '0' and a.fmodeltype <> 'ReportQueryListModel' ");
        if (formNumNotInSetIsNotEmpty) {
            String inStr = SqlUtil.wrapInParam(formNumNotInSet.stream().map(x -> x).collect(Collectors.toSet()),
                    notInParamList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and a.fnumber not in (").append(inStr).append(")");
            }
        }

        String langStr = RequestContext.get().getLang().name();
        // the locale parameter comes first in the statement
        List<Object> paramList = new ArrayList<>(notInParamList.size() + 1);
        paramList.add(langStr);
        paramList.addAll(notInParamList);
        DataSet formDesignDS = DB.queryDataSet(
                FormHelper.class.getName() + ".getFormDataSet",
                DBRoute.meta, sb.toString(),
                paramList.toArray(new Object[paramList.size()]));

        Object formIdOriMapDataSetObj = paraMap.get("entIdOriMapDataSet");
        // An id-to-original DataSet supplied under entIdOriMapDataSet is used through copy();
        // otherwise one is built from paraMap. The join on formId keeps modeltype, adds oriFormId,
        // and distinct removes repeated pairs.
        DataSet formIdOriMapDataSet = null == formIdOriMapDataSetObj ? getFormIdOriMapDataSet2(paraMap)
                : ((DataSet)formIdOriMapDataSetObj).copy();
        formDesignDS = formDesignDS.join(formIdOriMapDataSet)
                .on("formId", "formId")
                .select(new String[] {"modeltype"}, new String[] {"oriFormId"})
                .finish().distinct();

        Object formOriDSObj =  paraMap.get("entOriDS");
        DataSet formOriDS = null == formOriDSObj ? getFormOriDS(paraMap) : ((DataSet)formOriDSObj).copy();
        // The second join on oriFormId adds the original number and name, so each row carries
        // modeltype, oriFormId, oriFormNum and formName.
        formDesignDS = formDesignDS.join(formOriDS)
                .on("oriFormId", "oriFormId")
                .select(new String[] {"modeltype"}, new String[] {"oriFormId", "oriFormNum", "formName"})
                .finish().distinct();

        return formDesignDS;
    }

    @SdkInternal
    private static DataSet getPermBizObjAppDataSet(Map<String, Object> paraMap) {
        paraMap = null == paraMap ? new HashMap<>(1) : paraMap;
        // The entNumNotInSet values exclude rows by fbizobjid on the basedata route, and the
        // queried DataSet is returned unclosed.
        Set<String> entNumNotInSet =
                null == paraMap.get("entNumNotInSet") ? new HashSet<>(1) : (Set<String>) paraMap.get("entNumNotInSet");
        boolean entNumNotInSetIsNotEmpty = null != entNumNotInSet && !entNumNotInSet.isEmpty();
        List<Object> paramList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append("select fbizappid, fbizobjid from t_perm_bizobjapp where 1=1 ");

        if (entNumNotInSetIsNotEmpty) {
            String inStr =
                    SqlUtil.wrapInParam(entNumNotInSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and fbizobjid not in (").append(inStr).append(")");
            }
        }

        return DB.queryDataSet(FormHelper.class.getName() + ".getPermBizObjAppDataSet",
                DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]));
    }

    /**
     * Original app id to original entity id of the forms related to business units.
     */
    @SdkInternal
    private static DataSet queryBizUnitRelFormDataSet(Map<String, Object> paraMap) {
        StringBuilder sb = new StringBuilder();
        // Reads every business-unit-to-form row. paraMap must not be null here, because it is read
        // without a null check and supplies only the optional prebuilt DataSets.
        sb.append("select a.fbizappid , a.fformid from t_meta_bizunitrelform a");

        Object appIdOriMapDataSetObj = paraMap.get("appIdOriMapDataSet");
        Object entIdOriMapDataSetObj = paraMap.get("entIdOriMapDataSet");

        // Each id-to-original DataSet comes from paraMap through copy() when present and is built
        // here otherwise; all three are resources of this block.
        try (DataSet bizunitrelformDS = DB.queryDataSet(FormHelper.class.getName() + ".queryBizUnitRelForm",
                DBRoute.meta, sb.toString()).distinct();
             DataSet appIdOriMapDataSet = null == appIdOriMapDataSetObj ? AppHelper.getAppIdOriMapDataSet(paraMap)
                     : ((DataSet)appIdOriMapDataSetObj).copy();
             DataSet entIdOriMapDataSet = null == entIdOriMapDataSetObj ? getFormIdOriMapDataSet(paraMap)
                     : ((DataSet)entIdOriMapDataSetObj).copy();
        ) {
            // fformid oriAppId
            try (DataSet appFormDS = bizunitrelformDS.join(appIdOriMapDataSet)
                    .on("fbizappid", "appId")
                    .select(new String[] {"fformid"}, new String[] {"oriAppId"})
                    .finish().distinct();
                 // The first join maps each app id to its original app id, and this one maps
                 // fformid to the original entity id, leaving distinct oriAppId and oriEntId pairs.
                 DataSet resultDS = appFormDS.join(entIdOriMapDataSet)
                        .on("fformid", "entId")
                        .select(new String[] {"oriAppId"}, new String[] {"oriEntId"})
                        .finish().distinct();
            ) {
                // The rows are copied so the returned DataSet stays readable after this block.
                return resultDS.copy();
            }
        }
    }

    @SdkInternal
    public static DataSet getFormIdOriMapDataSet(Map<String, Object> paraMap) {
        // Maps the id of every entity design, except those with excluded numbers, to the id of its
        // original design.
        paraMap = null == paraMap ? new HashMap<>(1) : paraMap;
        Set<String> entNumNotInSet =
                null == paraMap.get("entNumNotInSet") ? new HashSet<>(1) : (Set<String>) paraMap.get("entNumNotInSet");
        boolean entNumNotInSetIsNotEmpty = null != entNumNotInSet && !entNumNotInSet.isEmpty();
        List<Object> paramList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append("select fid, fmasterid from t_meta_entitydesign where 1=1");
        if (entNumNotInSetIsNotEmpty) {
            String inStr =
                    SqlUtil.wrapInParam(entNumNotInSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and fnumber not in (").append(inStr).append(")");
            }
        }
        // Only the queried ds is closed by the block; the result comes from idBuilder.
        try (DataSet ds = DB.queryDataSet(FormHelper.class.getName(),
                DBRoute.meta, sb.toString(), paramList.toArray(new Object[paramList.size()]))) {
            Algo algo = Algo.create("FormHelper.getFormIdOriMapDataSet");
            List<Field> permFields = new ArrayList<>(2);
            permFields.add(new Field("entId", DataType.StringType));
            permFields.add(new Field("oriEntId", DataType.StringType));

            RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
            DataSetBuilder idBuilder = algo.createDataSetBuilder(rowMeta);

            while (ds.hasNext()) {
                Row row = ds.next();
                String entId = row.getString("fid");
                String fmasterid = row.getString("fmasterid");
                // An empty or single-space fmasterid marks an original, e.g. fid E1 with fmasterid
                // " " yields (E1, E1), while fid E2 with fmasterid E1 yields (E2, E1).
                idBuilder.append(new Object[] {entId,
                        StringUtils.isEmpty(fmasterid) || " ".equals(fmasterid) ? entId : fmasterid});
            }
            return idBuilder.build();
        }
    }

    // ---- piece 6 ----
    /*
     * Reads form and entity design metadata from the meta database route and turns it into maps, sets
     * and algo DataSets that the permission cache uses. Most methods build SQL against
     * t_meta_formdesign or t_meta_entitydesign and add an optional "in" or "not in" clause with one
     * "?" per value from placeholders. Results are collected through a ResultSetHandler or a DataSet
     * loop. Two methods wrap their lookups in ThreadCache under keys that include the account id.
     * getEntDataSet merges application, business-unit and entity datasets into app-to-entity rows, and
     * also writes three intermediate datasets back into the caller's paraMap.
     */
/*
 * Only static methods and the shared logger; there is no instance state.
 */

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
        DataSet appIdOriMapDataSet = AppHelper.getAppIdOriMapDataSet(paraMap);
        DataSet entIdOriMapDataSet = getFormIdOriMapDataSet(paraMap);
        DataSet entOriDS = getEntOriDS(paraMap);
        try (
        		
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
                        .finish().distinct();
    		 DataSet unionDS = oriAppEntDataSet.union(publishAppEntDataSet).distinct();)
    		{
            // The caller reads these three datasets from paraMap under these keys after the call;
            // any earlier values under the same keys are replaced.
            paraMap.put("appIdOriMapDataSet", appIdOriMapDataSet);
            paraMap.put("entIdOriMapDataSet", entIdOriMapDataSet);
            paraMap.put("entOriDS", entOriDS);

            // Both sides have four columns in the order app id, entity id, entity number, name.
            // The union followed by distinct keeps one row per combination even when an entity is
            // reached through both sources.
            return unionDS.copy();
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
                    continue;
                }
                AbstractMetadata abstractMetadata = MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Entity);
                if (null == abstractMetadata) {
                    continue;
                }
                EntityMetadata entityMetadata = (EntityMetadata) abstractMetadata;
                if (null == entityMetadata) {
                    continue;
                }
                List<kd.bos.metadata.entity.Entity<?, ?>> entitys = entityMetadata.getEntitys();
                if (null == entitys || entitys.isEmpty()) {
                    continue;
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

    // ---- piece 7 ----
    /*
     * Reads permission-related entity data through the ORM query service or direct SQL and reshapes it
     * into maps for permission checks. One group of methods maps entity numbers to the permission
     * items bound to them through the function-permission table. Another group queries design-time and
     * runtime entity lists with optional filters. The CheckDimObjParam builders turn records into
     * objects carrying id, number, main organization and assistant organization. The primary-key
     * builder queries those fields and hands the rows to getDynCheckDimObjParamMapByDoc, then fills
     * gaps with id-only defaults.
     */


	/**
	 * 实体编码对应的(关联权限 集) Map
	 * @param entNumSet 实体编码 Set
	 * @return key: 实体编码, value: 对应的关联权限 集
	 */
	public static Map<String, Set<String>> getEntPermItemIdSetMap(Set<String> entNumSet) {
		// With a null or empty entNumSet no filter is added, so every row of perm_functionperm is
		// read.
		List<QFilter> qfilterList = new ArrayList<>(10);
		if(null != entNumSet && !entNumSet.isEmpty()) {
			qfilterList.add(new QFilter("entitytype","in",entNumSet));
		}
		try(DataSet ds = QueryServiceHelper.queryDataSet("FormHelper.getEntPermItemIdSetMap", "perm_functionperm", "entitytype, permitem", qfilterList.toArray(new QFilter[qfilterList.size()]),"")){
			Map<String, Set<String>> result = new HashMap<>(8);
			while(ds.hasNext()){
				Row row = ds.next();
				// Duplicate permitem values for one entity collapse in the set; a null entitytype
				// becomes an ordinary null key in the HashMap.
				result.computeIfAbsent(row.getString("entitytype"), k-> new HashSet<>(8)).add(row.getString("permitem"));
			}
			return result;
		}
	}

	/**
	 * 获取所有的(实体编码和绑定的权限项 List) 的Map
	 * @return Map<实体标识, List 权限项>
	 */
	@SdkInternal
	public static Map<String, List<String>> getEntBindPermItemListMap(){
		// A null set leaves out the entity filter in the private method, so the map covers every
		// entity that has a bound permission item.
		return getEntBindPermItemListMapPri(null);
	}

	/**
	 * 实体编码和绑定的权限 List 的Map
	 * @param entNumSet 实体编码集
	 * @return key: 实体编码,
	 *         value: 对应的绑定的 权限集 List 的Map
	 *         异常、无数据 返回 0 size 的Map
	 */
	@SdkInternal
	private static Map<String, List<String>> getEntBindPermItemListMapPri(Set<String> entNumSet) {
		long start = System.currentTimeMillis();
		// The map is replaced only after the whole DataSet has been read, so any exception leaves
		// it empty and the caller gets an empty map rather than a partial one.
		Map<String, List<String>> map = new HashMap<>(8);
		try {
			List<Object> paramList = new ArrayList<>(6);
			StringBuilder sql = new StringBuilder();
			sql.append("select a.fentitytypeid, b.fid ");
			sql.append(" from t_perm_functionperm a ");
			sql.append(" inner join t_perm_permitem b ON b.fid = a.fpermitemid ");

			if(null != entNumSet && !entNumSet.isEmpty()) {
				// wrapInParam receives a copy of the set and adds the bind values to paramList, so
				// the placeholders and the parameter array stay in step.
				String inStr = SqlUtil.wrapInParam(entNumSet.stream().map(x->x).collect(Collectors.toSet()), paramList);
				if(StringUtils.isNotEmpty(inStr)){
					// The clause goes after the ON condition of the inner join, so only rows for
					// the listed entities survive the join.
					sql.append(" and a.fentitytypeid in (").append(inStr).append(") ");
				}
			}

			try (DataSet ds = DB.queryDataSet("FormHelper.getEntBindPermItemListMapPri",DBRoute.basedata, sql.toString(), paramList.toArray(new Object[paramList.size()]))) {
				Map<String, Set<String>> innerMap = new HashMap<>(8);
				while(ds.hasNext()) {
					Row row = ds.next();
					String entityNum = row.getString("fentitytypeid");
					String permItemId = row.getString("fid");
					// Rows with a blank entity number or blank item id are dropped rather than
					// stored under an empty key.
					if(StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(permItemId)){
						continue;
					}
					innerMap.computeIfAbsent(entityNum, k->new HashSet<>(8)).add(permItemId);
				}
				// The Set stage removes duplicate item ids before each entry becomes a List, so
				// every list holds distinct ids in no fixed order.
				map = innerMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> new ArrayList<>(entry.getValue())));
			}
		} catch(Exception e) {
			log.warn("FormHelper_getEntBindPermItemListMapPri_ds error", e);
		}
		log.debug("\n{}-耗时，{}ms","getEntBindPermItemListMapPri",System.currentTimeMillis()-start);
		return map;
	}

	/**
	 * 查询开发态实体信息DataSet
	 * @param searchText which name or number matches this value
	 * @param isShowNum is show number，if false, only eval name, if true eval matches number and number like text
	 * @param canSearchByName 是否可以根据名称搜索
	 * @param isTemplate 是否模板
	 * @param modelTypeSet modelType with in this set
	 * @param modelTypeNotInSet modelType not in this set
	 * @param fType fType
	 * @param entNumSet  entNum with in this set
	 * @return 开发态实体信息DataSet
	 */
	public static DataSet getEntDsOfDesign(String searchText, boolean isShowNum, boolean canSearchByName, String isTemplate, Set<String> modelTypeSet, Set<String> modelTypeNotInSet, String fType, Set<String> entNumSet){
		List<QFilter> qFilterList = new ArrayList<>(10);
		if(StringUtils.isNotEmpty(searchText)){
			QFilter qfilter = null;
			// When both canSearchByName and isShowNum are true, name and number are ORed into one
			// filter, so a match on either field qualifies.
			if(canSearchByName){
				qfilter = new QFilter("name","like","%"+searchText+"%");
			}
			if(isShowNum) {
				if(null == qfilter) {
					qfilter =  new QFilter("number","like","%"+searchText+"%");
				}else {
					qfilter.or(new QFilter("number","like","%"+searchText+"%"));
				}
			}
			qFilterList.add(qfilter);
		}

		if(StringUtils.isNotEmpty(isTemplate)){
			qFilterList.add(new QFilter("istemplate", "=", isTemplate));
		}

		if(null != modelTypeSet && !modelTypeSet.isEmpty()){
			qFilterList.add(new QFilter("modeltype", "in", modelTypeSet));
		}
		if(null != modelTypeNotInSet && !modelTypeNotInSet.isEmpty()){
			qFilterList.add(new QFilter("modeltype", "not in", modelTypeNotInSet));
		}

		if(StringUtils.isNotEmpty(fType)){
			qFilterList.add(new QFilter("type", "=", fType));
		}

		if(null != entNumSet && !entNumSet.isEmpty()){
			qFilterList.add(new QFilter("number", "in", entNumSet));
		}

		// The DataSet is returned open and the caller must close it; the aliases designEntId,
		// designEntNum and designEntName are the column names readers must use.
		return QueryServiceHelper.queryDataSet("FormHelper.getEntDsOfDesign", "bos_devpn_entitymeta", "id as designEntId, number as designEntNum, name as designEntName", qFilterList.toArray(new QFilter[qFilterList.size()]), "");
	}

	/**
	 * 查询运行时实体信息DataSet
	 * @param searchText which name or number matches this value
	 * @param isShowNum is show number，if false, only eval name, if true eval matches number and number like text
	 * @return ds
	 */
	public static DataSet getEntDsOfRuntime(String searchText, boolean isShowNum){
		List<QFilter> qFilterList = new ArrayList<>(10);
		if(StringUtils.isNotEmpty(searchText)){
			// Name is always searched here, and number is ORed in only when isShowNum is true.
			QFilter qfilter =  new QFilter("name","like","%"+searchText+"%");
			if(isShowNum) {
				qfilter.or(new QFilter("number","like","%"+searchText+"%"));
			}
			qFilterList.add(qfilter);
		}
		return QueryServiceHelper.queryDataSet("FormHelper.getEntRuntimeDs", "bos_entityobject", "id as runtimeEntId, number as runtimeEntNum, name as runtimeEntName", qFilterList.toArray(new QFilter[qFilterList.size()]), "");
	}

	/**
	 * 查询运行时实体信息Map
	 * @param ds ds
	 * @param isShowNum isShowNum
	 * @param searchText which name or number matches this value
	 * @return key: runtime id, value: runtime name
	 */
	public static Map<String, String> getEntNumNameMapOfRuntime(String searchText, boolean isShowNum, DataSet ds) {
		try{
			// A caller-supplied DataSet is used as is, and searchText and isShowNum are ignored;
			// they matter only when a new query is made.
			if(null == ds){
				ds = getEntDsOfRuntime(searchText, isShowNum);
			}
			Map<String, String> result = new HashMap<>(8);
			while(ds.hasNext()){
				Row row = ds.next();
				// Keys are runtimeEntId values and values are runtimeEntName; a later row with the
				// same id overwrites the earlier one.
				result.put(row.getString("runtimeEntId"), row.getString("runtimeEntName"));
			}
			return result;
		}finally{
			// The DataSet is closed in every case, including one passed in by the caller, so it
			// must not be read again after this call.
			PermCommonUtil.closeDataSet(ds);
		}
	}

	/**
	 * 获取主键Id 对应的 维度组织实体对象map，根据实体标识+Id集合 获取该实体相应的 主组织字段 和 辅助组织字段 的数据包。<br/>
	 * 组织字段未分配、无数据，返回 未设置组织的实体对象。
	 * @param entNum 实体标识
	 * @param pkIdSet 主键Id set
	 * @return 主键Id 对应的 维度组织实体对象map
	 */
	public static Map<Object, CheckDimObjParam> getPkCheckDimObjParamMap(String entNum, Set<Object> pkIdSet) {
		try {
			if (StringUtils.isEmpty(entNum) || null == pkIdSet || pkIdSet.isEmpty()) {
				return new HashMap<Object, CheckDimObjParam>(0);
			}
			// Entities with no bound function permission need no dimension check, so an empty map
			// is returned and no query is run.
			boolean hasBindingFunctionPerm = PermCommonUtil.hasBindingFunctionPerm(entNum);
			if (!hasBindingFunctionPerm) {
				return new HashMap<Object, CheckDimObjParam>(0);
			}

			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entNum);
			// Argument "1" asks for the main dimension field key and "2" for the assistant one;
			// either may come back empty.
			String dimFldKey = PermCommonUtil.getCheckPermDimObjFieldKey(mainEntityType, "1");
			String dimAssitFldKey = PermCommonUtil.getCheckPermDimObjFieldKey(mainEntityType, "2");
			StringBuilder selectFields = new StringBuilder();
			selectFields.append("id");
			if (StringUtils.isNotEmpty(dimFldKey)) {
				DynamicProperty dimFldProp = mainEntityType.getProperty(dimFldKey);
				String dimFldAlias = dimFldProp.getAlias();
				// If the main dimension field has no alias, the whole lookup is abandoned and an
				// empty map is returned.
				if (!StringUtils.isNotEmpty(dimFldAlias)) {
					return new HashMap<Object, CheckDimObjParam>(0);
				}
				selectFields.append(',').append(dimFldKey);
			}
			// The assistant field is skipped when it matches the main field, so the same column is
			// never selected twice.
			if (StringUtils.isNotEmpty(dimAssitFldKey) && !dimAssitFldKey.equals(dimFldKey)) {
				DynamicProperty dimAssitFldProp = mainEntityType.getProperty(dimAssitFldKey);
				String dimAssitFldAlias = dimAssitFldProp.getAlias();
				if (StringUtils.isNotEmpty(dimAssitFldAlias)) {
					selectFields.append(',').append(dimAssitFldKey);
				} else {
					// Clearing the key makes getDynCheckDimObjParamMapByDoc skip the assistant
					// organization for every row.
					dimAssitFldKey = "";
				}
			}

			// The number column is added only when it has an alias: the number property for
			// basedata and the bill-number field for bills.
			if (mainEntityType instanceof BasedataEntityType) {
				BasedataEntityType bet = (BasedataEntityType) mainEntityType;
				String numberProperty = null == bet ? "" : bet.getNumberProperty();
				if(StringUtils.isNotEmpty(numberProperty)){
					DynamicProperty numberProp = bet.getProperty(numberProperty);
					String numPropAlias = numberProp.getAlias();
					if (StringUtils.isNotEmpty(numPropAlias)) {
						selectFields.append(',').append(numberProperty);
					}
				}
			} else if (mainEntityType instanceof BillEntityType) {
				BillEntityType bet = (BillEntityType) mainEntityType;
				String billNo = null == bet ? "" : bet.getBillNo();
				if(StringUtils.isNotEmpty(billNo)){
					DynamicProperty billNoProp = bet.getProperty(billNo);
					String billNoAlias = billNoProp.getAlias();
					if (StringUtils.isNotEmpty(billNoAlias)) {
						selectFields.append(',').append(billNo);
					}
				}
			}

			QFilter[] filters = new QFilter[1];
			// A single id gets an equality filter; more than one uses "in" with the ids as an
			// array.
			if (pkIdSet.size() == 1) {
				filters[0] = new QFilter("id", "=", pkIdSet.iterator().next());
			} else {
				filters[0] = new QFilter("id", "in", pkIdSet.toArray());
			}
			DynamicObjectCollection doc = QueryServiceHelper.query("FormHelper.getPkCheckDimObjParamMap", entNum, selectFields.toString(), filters, "");
			// Each CheckDimObjParam id is the query row's id as a string, or the row index when
			// that id is empty or zero.
			Map<DynamicObject, CheckDimObjParam> dynCheckDimObjParamMap = getDynCheckDimObjParamMapByDoc(mainEntityType, dimFldKey, dimAssitFldKey, doc);

			// 因对应单据不存在等原因，dynCheckDimObjParamMap 中可能没有 pkIdSet 中的id对应的数据。
			Map<Object,CheckDimObjParam> resultMap = new HashMap<>(8);

			// 先为每个主键填充默认对象
			for (Object pkId : pkIdSet) {
				// Ids with no matching query row, such as deleted records, still get an entry that
				// holds only the id.
				CheckDimObjParam checkDimObjParam = new CheckDimObjParam();
				checkDimObjParam.setId(pkId);
				resultMap.put(pkId, checkDimObjParam);
			}

			// 用查询结果覆盖默认对象
			if(null != dynCheckDimObjParamMap && !dynCheckDimObjParamMap.isEmpty()) {
				for (Map.Entry<DynamicObject, CheckDimObjParam> dynCheckDimObjParam : dynCheckDimObjParamMap.entrySet()) {
					DynamicObject key = dynCheckDimObjParam.getKey();
					if(null == key){
						continue;
					}
					// The row's "id" value is the key, so a found record replaces its default only
					// when that value equals the pkIdSet element.
					resultMap.put(key.get("id"), dynCheckDimObjParam.getValue());
				}
			}
			return resultMap;
		} catch (Exception e) {
			log.warn("FormHelper.getPkCheckDimObjParamMap error.", e);
			// The exception is logged and rethrown unchanged, so callers still see the failure.
			throw e;
		}
	}

	/**
	 * Returns -1L as the "no value" marker when the key is empty, the value is null, or the value
	 * is neither a DynamicObject nor a Long.
	 */
	private static Long getDimFldValueOrAssistFldValue(DynamicObject dyn, String dimFldKey) {
		if(StringUtils.isEmpty(dimFldKey)) {
			return -1L;
		}
		Object dimAssistFldObj = dyn.get(dimFldKey);
		if (dimAssistFldObj instanceof DynamicObject) {
			DynamicObject dimAssistFldDObj = (DynamicObject) dimAssistFldObj;
			// A referenced object's primary key is parsed as a long; for example, a referenced
			// organization with pk 100 gives 100L.
			return null == dimAssistFldDObj ? -1L : Long.parseLong(dimAssistFldDObj.getPkValue().toString());
		} else if (dimAssistFldObj instanceof Long) {
			return (Long) dimAssistFldObj;
		} else if(null == dimAssistFldObj){
			return -1L;
		}
		// Values of any other type are logged at debug level and treated as missing.
		log.debug("FormHelper.getDimFldValueOrAssistFldValue, FldValue_not_expect");
		return -1L;
	}

	/**
	 * 获取单据DynamicObj 对应的 维度组织实体对象map，根据单据DynamicObj 获取该实体相应的 主组织字段 和 辅助组织字段 的数据。<br/>
	 * 组织字段未分配、无数据，不设置对应组织。
	 * @param dynArr 单据DynamicObj集合，single entity
	 * @return key 单据DynamicObj, value 维度组织实体对象
	 */
	public static Map<DynamicObject, CheckDimObjParam> getDynCheckDimObjParamMap(DynamicObject[] dynArr) {
		try {
			// Objects.equals boxes the length; a zero-length array gives an empty map.
			if(null == dynArr || Objects.equals(dynArr.length, 0)){
				return new HashMap<DynamicObject, CheckDimObjParam>(0);
			}

			// single entity check
			Set<String> collect = Arrays.stream(dynArr).map(dd -> dd.getDataEntityType().getName()).collect(Collectors.toSet());
			// 无实体元数据
			if(null == collect || collect.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("数据包未绑定实体元数据。","FormHelper_2", "bos-permission-cache", new Object[0]));
			}

			if(collect.size() > 1) {
				throw new KDBizException(ResManager.loadKDString("只支持查询同一实体。","FormHelper_3", "bos-permission-cache", new Object[0]));
			}
			Optional<String> first = collect.stream().findFirst();
			String entNum = first.get();

			// 若实体未绑定权限项，则该实体所有单据无需进行判断是否在维度权限中，直接返回
			boolean hasBindingFunctionPerm = PermCommonUtil.hasBindingFunctionPerm(entNum);
			if(!hasBindingFunctionPerm){
				return new HashMap<DynamicObject, CheckDimObjParam>(0);
			}

			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entNum);
			//主组织；还有辅助组织，可能有，也可能没有；
			String dimFldKey = PermCommonUtil.getCheckPermOrg(mainEntityType, "1");
			String dimAssitFldKey = PermCommonUtil.getCheckPermOrg(mainEntityType, "2");
			// Keys are the DynamicObject instances themselves, so lookups depend on how
			// DynamicObject defines equality.
			Map<DynamicObject, CheckDimObjParam> resultMap = new HashMap<>(dynArr.length);
			CheckDimObjParam dimObjParam = null;
			for(int i = 0; i < dynArr.length; i++) {
				DynamicObject dyn = dynArr[i];
				// Null array elements are skipped, but the loop index still counts them when used
				// as a fallback id.
				if(null == dyn) {
					continue;
				}
				Object billPkId = dyn.getPkValue();
				String strBillPkId = "";
				// 主键为空时以下标作为标识
				if (null == billPkId || "".equals(billPkId) || billPkId.equals(0L)) {
					strBillPkId = String.valueOf(i);
				} else {
					strBillPkId = billPkId.toString();
				}
				dimObjParam = new CheckDimObjParam();
				dimObjParam.setId(strBillPkId);
				if (mainEntityType instanceof BasedataEntityType) {
					BasedataEntityType bet = (BasedataEntityType) mainEntityType;
					// The number is set only when the record actually carries the number property,
					// so partially loaded records leave it unset.
					if(null != bet && dyn.containsProperty(bet.getNumberProperty())){
						dimObjParam.setNumber(dyn.getString(bet.getNumberProperty()));
					}
				} else if (mainEntityType instanceof BillEntityType) {
					BillEntityType bet = (BillEntityType) mainEntityType;
					if(null != bet && dyn.containsProperty(bet.getBillNo())){
						dimObjParam.setNumber(dyn.getString(bet.getBillNo()));
					}
				}

				//主组织
				Long dimFldValue = getDimFldValueOrAssistFldValue(dyn, dimFldKey);
				// -1L from the helper means no organization, so the dimension org stays unset
				// instead of being stored as -1.
				if(!Objects.equals(-1L, dimFldValue)){
					dimObjParam.setDimensionOrg(dimFldValue);
				}
				//辅助组织
				Long dimAssistFldValue = getDimFldValueOrAssistFldValue(dyn, dimAssitFldKey);
				if(!Objects.equals(-1L, dimAssistFldValue)){
					dimObjParam.setAssistDimensionOrg(dimAssistFldValue);
				}
				resultMap.put(dyn, dimObjParam);
			}
			return resultMap;
		}catch (Exception e){
			log.warn("FormHelper.getDynCheckDimObjParamMap error.", e);
			throw e;
		}
	}

	/**
	 * 获取查询结果行 对应的 维度组织实体对象map，根据metadata获取该实体相应的 主组织字段 和 辅助组织字段 的数据。<br/>
	 * 组织字段未分配、无数据，不设置对应组织。<br/>
	 * @param mainEntityType 单据实体元数据
	 * @param dimFldKey 主组织字段
	 * @param dimAssitFldKey 辅助组织字段（可能没有）
	 * @param doc 单据Id 查询对应的 维度组织 执行结果集。
	 * @return key 查询结果行, value 维度组织实体对象
	 */
	private static Map<DynamicObject, CheckDimObjParam> getDynCheckDimObjParamMapByDoc(MainEntityType mainEntityType, String dimFldKey, String dimAssitFldKey, DynamicObjectCollection doc) {
		try {
			// A null or empty collection, or missing metadata, gives an empty map before any
			// permission lookup is made.
			if(null == doc || doc.isEmpty() || null == mainEntityType){
				return new HashMap<DynamicObject, CheckDimObjParam>(0);
			}

			// 若实体未绑定权限项，则该实体所有单据无需进行判断是否在维度权限中，直接返回
			boolean hasBindingFunctionPerm = PermCommonUtil.hasBindingFunctionPerm(mainEntityType.getName());
			if(!hasBindingFunctionPerm){
				return new HashMap<DynamicObject, CheckDimObjParam>(0);
			}

			Map<DynamicObject, CheckDimObjParam> resultMap = new HashMap<>(doc.size());
			CheckDimObjParam dimObjParam = null;
			for(int i = 0; i < doc.size(); i++) {
				DynamicObject dyn = doc.get(i);
				if(null == dyn) {
					continue;
				}
				// Reads "id" from the query row, which the primary-key builder always selects as
				// its first field.
				Object billPkId = dyn.get("id");
				String strBillPkId = "";
				// 主键为空时以下标作为标识
				if (null == billPkId || "".equals(billPkId) || billPkId.equals(0L)) {
					strBillPkId = String.valueOf(i);
				} else {
					strBillPkId = billPkId.toString();
				}
				dimObjParam = new CheckDimObjParam();
				dimObjParam.setId(strBillPkId);
				if (mainEntityType instanceof BasedataEntityType) {
					BasedataEntityType bet = (BasedataEntityType) mainEntityType;
					if(null != bet && dyn.containsProperty(bet.getNumberProperty())){
						dimObjParam.setNumber(dyn.getString(bet.getNumberProperty()));
					}
				} else if (mainEntityType instanceof BillEntityType) {
					BillEntityType bet = (BillEntityType) mainEntityType;
					if(null != bet && dyn.containsProperty(bet.getBillNo())){
						dimObjParam.setNumber(dyn.getString(bet.getBillNo()));
					}
				}

				//主组织
				if(StringUtils.isNotEmpty(dimFldKey)){
					// Only Long values count here; any other type leaves the main organization
					// unset, unlike the helper, which also accepts a DynamicObject.
					Long dimFldValue = null != dyn.get(dimFldKey) && dyn.get(dimFldKey) instanceof Long ? dyn.getLong(dimFldKey) : -1L;
					if(!Objects.equals(-1L, dimFldValue)){
						dimObjParam.setDimensionOrg(dimFldValue);
					}
				}
				//辅助组织
				if(StringUtils.isNotEmpty(dimAssitFldKey)){
					// The assistant organization follows the same Long-only rule; the primary-key
					// builder empties the key when the field has no alias, which skips this step.
					Long dimAssistFldValue = null != dyn.get(dimAssitFldKey) && dyn.get(dimAssitFldKey) instanceof Long ? dyn.getLong(dimAssitFldKey) : -1L;
					if(!Objects.equals(-1L, dimAssistFldValue)){
						dimObjParam.setAssistDimensionOrg(dimAssistFldValue);
					}
				}
				// Each query row is its own key, so the caller re-keys the result by the row's
				// "id" value.
				resultMap.put(dyn, dimObjParam);
			}
			return resultMap;
		}catch (Exception e){
			log.warn("FormHelper.getDynCheckDimObjParamMapByDoc error.", e);
			throw e;
		}
	}

    // ---- piece 8 ----
    /*
     * Reads form and entity design rows from the metadata database, plus the entity metadata cache,
     * and turns them into lookup maps between numbers, ids, names, apps and extension chains.
     * Extensions are linked to their originals through the master id column, and where a chain has
     * several levels the inheritance path decides which member is the deepest. Most methods run one
     * query and fold its rows into a map. getEntNum2ExtEntNumSetMap and getOriAndExtEntNumSet chain
     * several lookups. getValueMapItemMap and getMainEntityType keep their results in ThreadCache,
     * under keys that include the account id, so repeated calls in one thread reuse one result.
     */
// Lookups of form and entity names, ids and numbers, including the inheritance relations
// between original and extended forms and entities.

	/*
	 * Metadata lookup failures are written here and not rethrown, so callers get false, null or a
	 * partial map instead of an exception.
	 */


	/**
	 * 获取所有运行时表单的名称，扩展表单使用扩展后的名称
	 *
	 * @param needIdKey 是否以表单id为key
	 * @return 表单编号(或id)和[名称, id]的映射关系
	 */
	public static Map<String/* number or id */, String[]/* name, id */> getAllRuntimeFormName(boolean needIdKey) {

		// The left join keeps forms that have no name row for the current locale, leaving fname
		// null. Only enabled, non-template forms are read.
		StringBuilder sbSql = new StringBuilder();
		sbSql.append("select t1.fid, t1.fnumber, t1.fmasterid, t1.finheritpath, t1.ftype, t2.fname from t_meta_formdesign t1")
				.append( " left join t_meta_formdesign_l t2 on (t1.fid = t2.fid and t2.flocaleid = ?)")
				.append(" where fenabled  = '1' and t1.FISTEMPLATE = '0' ");

		// Maps every queried form id, original or extension, to its number. Later it resolves an
		// extension's master id to the original's number, and it drives the id-keyed result.
		Map<String/* id */, String/* number */> formIdNumMap = new HashMap<>(8);

		// The language enum's name is bound as the flocaleid parameter, so names come back in the
		// request's language.
		final String langName = RequestContext.get().getLang().name();
		// 根据编号分组
		Map<String/* number */, String[]/* id, masterId, inheritpath, type, name */> queryMap = DB.query(DBRoute.meta,
				sbSql.toString(), new Object[] { langName }, new ResultSetHandler<Map<String, String[]>>() {

					@Override
					public Map<String, String[]> handle(ResultSet rs) throws Exception {
						// Rows are keyed by number, so when two rows share a number the later one
						// overwrites the earlier.
						Map<String/* number */, String[]/* id, masterId, inheritpath, type, name */> tempMap = new HashMap<>(2000);
						while (rs.next()) {
							String id = rs.getString("fid");
							String number = rs.getString("fnumber");
							String masterid = rs.getString("fmasterid");
							String inheritpath = rs.getString("finheritpath");
							String type = rs.getString("ftype");
							String name = rs.getString("fname");

							tempMap.put(number, new String[] { id, masterid, inheritpath, type, name });

							formIdNumMap.put(id, number);
						}
						return tempMap;

					}
				});

		// finalMap holds the result keyed by original number. tempFinalMap keeps each original's
		// name and inheritance path so extensions can be matched against it below.
		Map<String/* number */, String[]/* name, id */> finalMap = new HashMap<>(8);
		Map<String/* number */, String[]/* name, inheritpath */> tempFinalMap = new HashMap<>(8);

		// 筛选原始单据，扩展表单按原始表单id分组
		Map<String/* masterId */, List<String[]>/* inheritpath, name */> extMap =
				new HashMap<>(8);

		for (Map.Entry<String/* number */, String[]/* id, masterId, inheritpath, type, name */> entry : queryMap
				.entrySet()) {

			String formNum = entry.getKey();
			String[] value = entry.getValue();

			String id = value[0];
			String masterid = value[1];
			String inheritpath = value[2];
			String type = value[3];
			String name = value[4];

			formIdNumMap.put(id, formNum);

			// 0 为原始表单
			if ("0".equals(type)) {
				// An original with no localized name is shown under its number.
				if (StringUtils.isEmpty(name)) {
					name = formNum;
				}

				finalMap.put(formNum, new String[] { name, id });
				tempFinalMap.put(formNum, new String[] { name, inheritpath });
			} else {
				// Every row whose type is not "0" is grouped under its master id. Its name may
				// still be null here.
				extMap.computeIfAbsent(masterid, k -> new ArrayList<>(8)).add(new String[] { inheritpath, name });
			}
		}

		// 沿继承路径用扩展表单的名称替换原始表单的名称
		for (Map.Entry<String, List<String[]>> entry : extMap.entrySet()) {
			String masterid = entry.getKey();
			List<String[]> extInfo = entry.getValue();

			// The master id is the original's form id. If that original was not read (for example
			// it is disabled or a template), the whole extension group is skipped.
			String formNum = formIdNumMap.get(masterid);
			if (StringUtils.isEmpty(formNum)) {
				continue;
			}

			String[] nameInfoArr = tempFinalMap.get(formNum);
			if (nameInfoArr == null || nameInfoArr.length == 0) {
				continue;
			}

			String tempName = nameInfoArr[0];
			if (StringUtils.isEmpty(tempName)) {
				continue;
			}

			String tempInheritPath = nameInfoArr[1];

			// An extension is taken only when its path starts with the path chosen so far, so the
			// choice moves down one chain. Example: original "A", extensions "A.B" and "A.B.C"
			// resolve to the "A.B.C" name in either order. With sibling branches such as "A.B" and
			// "A.X", the first one met wins, and that follows queryMap's iteration order.
			for (String[] extArr : extInfo) {
				if (extArr == null || extArr.length == 0) {
					continue;
				}

				String inheritPath = extArr[0];
				String name = extArr[1];

				if (inheritPath.startsWith(tempInheritPath)) {
					tempInheritPath = inheritPath;
					tempName = name;
				}
			}

			// The id stored is the master id, the original form's id, not the id of the extension
			// whose name was chosen.
			finalMap.put(formNum, new String[] { tempName, masterid });
		}

		// Re-keys by form id. Only ids whose number is a key of finalMap survive, and finalMap
		// holds only original numbers. An extension's own id is therefore dropped unless its
		// number equals an original's. The second element becomes the key's own id.
		if (needIdKey) {
			Map<String/* id */, String[]/* name, id */> newFinalMap = new HashMap<>(8);
			for (Map.Entry<String/* id */, String/* number */> entry : formIdNumMap.entrySet()) {

				String formId = entry.getKey();
				String formNum = entry.getValue();
				if (StringUtils.isEmpty(formNum)) {
					continue;
				}

				String[] arrFormInfo = finalMap.get(formNum);
				if (arrFormInfo == null || arrFormInfo.length == 0 || arrFormInfo.length < 2) {
					continue;
				}

				String formName = arrFormInfo[0];
				if (StringUtils.isEmpty(formName)) {
					continue;
				}

				newFinalMap.put(formId, new String[] { formName, formId });
			}

			finalMap = newFinalMap;
		}

		return finalMap;
	}

	/**
	 *  根据实体编码获取id映射
	 *
	 * @return 实体编码和id的映射关系
	 */
	public static Map<String, String> getEntIdByEntNum(List<String> entNumList) {
		// Empty or null input returns an empty mutable map without querying.
		if (entNumList == null || entNumList.isEmpty()) {
			return new HashMap<String, String>(1);
		}
		SqlBuilder builder = new SqlBuilder();

		String selectPart = "SELECT FID, FNUMBER FROM T_META_ENTITYDESIGN";
		// Only design rows whose number is one of the given numbers are read.
		builder.append(selectPart).append(" where ").appendIn("FNUMBER",
				entNumList.toArray(new String[entNumList.size()]));

		Map<String, String> map = DB.query(DBRoute.meta, builder, rs -> {

			Map<String, String> mapping = new HashMap<String, String>(10);
			while (rs.next()) {
				String fid = rs.getString("FID");
				String fnumber = rs.getString("FNUMBER");

				// If a number occurs on several rows, the last row's id is kept.
				mapping.put(fnumber, fid);

			}
			return mapping;
		});
		return map;
	}

	/**
	 * 获取所有需权限校验对象(实体或单据)的编号和名称映射
	 * @return 编号和名称的映射关系
	 */
	public static Map<String, String> getAllCheckPermObjNumAndNameMap() {
		// The switch decides whether permission objects are forms or entities. Both branches
		// return a name map in the request's current language.
		boolean hasEnabledLayoutCheckPerm = PermCommonUtil.hasEnabledLayoutCheckPerm();
		if (hasEnabledLayoutCheckPerm) {
			return FormHelper.getAllFormNameMap(RequestContext.get().getLang().name());
		} else {
			return FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
		}
	}


	/**
	 * 获取有物理tab的模型类型集合
	 * @return 模型类型集合
	 */
	public static Set<String> getHasPhysicTabModelTypeSet() {
		// 基础单据模型类型 BillFormModel、基础资料模型类型 BaseFormModel、操作日志单据模型类型 LogBillFormModel、知识库模型类型 KMModel
		return ListUtil.newHashSet("BillFormModel", "BaseFormModel", "LogBillFormModel", "KMModel");
	}


	/**
	 * 获取有物理tab的模型类型 字符串
	 * @return 以逗号分隔、带单引号的模型类型字符串
	 */
	public static String getHasPhysicTabModelTypeStr() {
		// Produces each model type wrapped in single quotes and joined by commas, for example
		// 'BillFormModel','KMModel'. The order follows the set's iteration.
		Set<String> hasPhysicTabModelTypeSet = FormHelper.getHasPhysicTabModelTypeSet();
		if (null == hasPhysicTabModelTypeSet || hasPhysicTabModelTypeSet.isEmpty()) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (String one : hasPhysicTabModelTypeSet) {
			sb.append("'").append(one).append("'").append(",");
		}

		if (sb.length() > 0) {
			// Drops the trailing comma left by the loop.
			sb.setLength(sb.length() - 1);
		}

		return sb.toString();
	}

	/**
	 *  获取所有原始单据编码与最终扩展单据编号的映射map
	 * @return 原始单据编码与最终扩展单据编号的映射关系
	 */
	public static Map<String/*no_ext_no*/, String/*last_ext_no*/> getAllOrgnlFormNumAndFinalExtFormNumMap() {
		// Filled inside the result handler. DB.query's own return value is ignored.
		Map<String, String> resultMap = new HashMap<>(2000);

		// 按继承路径排序，保证原始表单先于其扩展表单读取
		String sql = "select fid, fnumber, ftype, fmasterid from t_meta_formdesign where fistemplate = '0' order by finheritpath asc ";

		DB.query(DBRoute.meta, sql, null, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				Map<String/*fid*/, String/*fnumber*/> formIdAndFormNumMap = new HashMap<>(2000);
				Map<String/*no_ext_no*/, LinkedList<String>> mapFromDBData = new HashMap<>(2000);

				while (rs.next()) {
					String fid = rs.getString("fid");
					String fnumber = rs.getString("fnumber");
					String ftype = rs.getString("ftype");
					String fmasterid = rs.getString("fmasterid");

					formIdAndFormNumMap.put(fid, fnumber);

					// A type "0" row starts its own chain with itself. A type "2" row is pushed
					// onto its original's chain. Other types are ignored. push adds at the head,
					// so the last row pushed is popped first.
					if ("0".equals(ftype)) {
						mapFromDBData.computeIfAbsent(fnumber, k -> new LinkedList<>()).push(fnumber);
					} else if ("2".equals(ftype)) {
						// The master's number is found only if the original row came earlier in
						// the result. An extension whose master is not among the rows read is
						// dropped.
						String formNum = formIdAndFormNumMap.get(fmasterid);
						if (StringUtils.isNotEmpty(formNum)) {
							mapFromDBData.computeIfAbsent(formNum, k -> new LinkedList<>()).push(fnumber);
						}
					}
				}

				if (!mapFromDBData.isEmpty()) {
					for (Map.Entry<String/*no_ext_no*/, LinkedList<String>> entry : mapFromDBData.entrySet()) {
						String formNum = entry.getKey();
						if (StringUtils.isEmpty(formNum)) {
							continue;
						}

						LinkedList<String> inheritChain = entry.getValue();
						if (inheritChain == null || inheritChain.isEmpty()) {
							// 至少这样不会 抛异常，这个if 不会进
							continue;
						}

						// 最后压入的即最终扩展单据
						String finalExtFormNum = inheritChain.pop();
						// Example: original F at path "p", extensions E1 at "p.x" and E2 at
						// "p.x.y" push F, E1, E2, so pop returns E2. An original with no extension
						// maps to itself.
						resultMap.put(formNum, finalExtFormNum);
					}
				}

				return null;
			}
		});

		return resultMap;
	}

	/**
	 * 判断实体元数据是否存在
	 * @param entityNum 实体编号
	 * @return boolean
	 */
	public static boolean checkEntityMetaExist(String entityNum) {
		if (StringUtils.isEmpty(entityNum)) {
			return false;
		}

		// Existence is judged only by whether the cache lookup throws. Any exception counts as
		// absent and is logged at error level.
		try {
			EntityMetadataCache.getDataEntityType(entityNum);
		} catch (Exception e) {
			log.error(e);
			return false;
		}

		return true;
	}

	/**
	 * 根据 类名、名称 对价值集 ValueMapItem 映射map
	 *
	 * @param keySet 类名集合，为空时不过滤
	 * @return 类名和 ValueMapItem 的映射关系
	 */
	public static Map<String, ValueMapItem> getValueMapItemMap(Set<String> keySet) {
		if (null == keySet || keySet.isEmpty()) {
			// Null and empty both mean no filter. Normalizing to an empty set keeps the cache key
			// and the filter consistent.
			keySet = new HashSet<>(0);
		}

		// Sorting makes the same set, in any iteration order, produce the same key. Example:
		// account "100" with keys {b, a} gives "getValueMapItemMap_100ab".
		List<String> keyList = keySet.stream().sorted().collect(Collectors.toList());
		StringBuilder thKey = new StringBuilder();

		thKey.append("getValueMapItemMap_");
		thKey.append(RequestContext.get().getAccountId());
		for (String str : keyList) {
			thKey.append(str);
		}

		// Effectively final copy so the lambda can capture the reassigned parameter.
		Set<String> finalKeySet = keySet;
		// The supplier runs only when the key is not cached for this thread. The result is wrapped
		// in a map under a fixed inner key, which is read back below.
		Map<String, Map<String, ValueMapItem>> threadCacheMap = ThreadCache.get(thKey.toString(),
				() -> {
					Map<String, Map<String, ValueMapItem>> map = new HashMap<>(8);
					Map<String, ValueMapItem> valueMapItemMapPri = getValueMapItemMapPri(finalKeySet);
					if (null == valueMapItemMapPri) {
						return map;
					}

					map.put( "getValueMapItemMap_", valueMapItemMapPri);

					return map;
				});

		return threadCacheMap.get("getValueMapItemMap_");

	}

	/**
	 * 根据 类名、名称 对价值集 ValueMapItem 映射map 私有方法
	 *
	 * @param keySet 类名集合，为空时不过滤
	 * @return 类名和 ValueMapItem 的映射关系
	 */
	private static Map<String, ValueMapItem> getValueMapItemMapPri(Set<String> keySet) {
		Map<String, ValueMapItem> map = new HashMap<>(8);

		// Each element type of each distinct model type is a candidate. A class name seen in
		// several model types is added once, from the first model type that gives it a non-empty
		// name.
		Set<String> modelTypes = FormHelper.getDistinctModelTypeSet();

		// 已处理的类名，避免重复
		Set<String> classNameSet = new HashSet<>(8);

		for (String modelType : modelTypes) {
			if (StringUtils.isEmpty(modelType)) {
				continue;
			}

			// A model type that fails to load is logged as a warning and skipped, so the result
			// may be partial rather than an exception.
			try {
				DomainModelType domainModelType = DomainModelType.getDomainModelType(modelType, false);
				Map<String, ElementType> elementTypes = domainModelType.getElementTypes();

				Collection<ElementType> values = elementTypes.values();
				for (ElementType k: values) {
					String className = k.getClassName();
					// Only element classes under the kd.bos.metadata.entity package are kept.
					if (StringUtils.isEmpty(className) || !className.startsWith("kd.bos.metadata.entity")) {
						continue;
					}

					if (null != keySet && !keySet.isEmpty() && !keySet.contains(className)) {
						continue;
					}

					LocaleString localeString = k.getName();
					if (null == localeString) {
						continue;
					}

					String name = localeString.getLocaleValue();
					// The class name is marked as handled only once a non-empty name is found, so
					// a nameless occurrence does not block a later named one.
					if (StringUtils.isEmpty(name) || !classNameSet.add(className)) {
						continue;
					}

					ValueMapItem valueMapItem = new ValueMapItem();
					valueMapItem.setValue(className);
					valueMapItem.setName(new LocaleString(name));

					map.put(className, valueMapItem);
				}
			} catch (Exception e) {
				log.warn("FormHelper_getValueMapItemMap_error", e);

			}
		}

		return map;
	}

	/**
	 * 获取MainEntityType 同一线程多次调用，使用同一个对象
	 *
	 * @param entNum 实体编号
	 * @return MainEntityType，获取失败时为 null
	 */
	public static MainEntityType getMainEntityType(String entNum) {
		// The key joins a prefix, the account id and the entity number, so different accounts and
		// entities never share an entry.
		String key = String.format("%s%s%s", "FormHelper_getMainEntityType_", RequestContext.get().getAccountId(), entNum);
		Map<String, MainEntityType> threadCacheMap = ThreadCache.get(key,
				() -> {
					Map<String, MainEntityType> map = new HashMap<>(8);
					MainEntityType dataEntityType = null;

					try {
						dataEntityType = EntityMetadataCache.getDataEntityType(entNum);
					} catch (Exception e) {
						log.warn("FormHelper_getMainEntityType_error\uff0c entNum:{}", entNum, e);
					}

					// A failed lookup stores null. Wrapping it in a map gives the cache a non-null
					// value even when the type could not be loaded.
					map.put("FormHelper_getMainEntityType_", dataEntityType);

					return map;
				});

		return threadCacheMap.get("FormHelper_getMainEntityType_");

	}

	/**
	 * 批量获取发布应用实体集合
	 *
	 * @param appIdSet 应用id集合
	 * @param entNumSet 实体编号集合
	 * @return 应用id和实体集合的映射关系
	 */
	public static Map<String/*appId*/, Set<String>/*orginlEntNums*/> getPublishAppEntSetMap(Set<String> appIdSet, Set<String> entNumSet) {
		// Each filter is added only when its set is non-empty. With both sets empty, every row of
		// perm_bizobjapp is read.
		List<QFilter> qFilters = new ArrayList<>(2);

		if (null != appIdSet && !appIdSet.isEmpty()) {
			qFilters.add(new QFilter("bizapp", "in", appIdSet));
		}

		if (null != entNumSet && !entNumSet.isEmpty()) {
			qFilters.add(new QFilter("bizobj", "in", entNumSet));
		}

		try(DataSet ds = QueryServiceHelper.queryDataSet("FormHelper.getPublishAppEntSetMap", "perm_bizobjapp",
				"bizapp_id, bizobj_id", qFilters.toArray(new QFilter[qFilters.size()]), "");) {

			Map<String/*appId*/, Set<String>/*orginlEntNums*/> map = new HashMap<>(8);

			while (ds.hasNext()) {
				Row row = ds.next();

				// Groups business object ids under their app id. Duplicate pairs collapse in the
				// set.
				map.computeIfAbsent(row.getString("bizapp_id"), k -> new HashSet<>(8)).add(row.getString("bizobj_id"));
			}

			return map;
		}

	}

	/**
	 * 批量反查原始实体对应的所有扩展实体编号
	 *
	 * @param oriEntNumSet 原始实体编号集合
	 * @return 原始实体编号和扩展实体编号集合的映射关系
	 */
	public static Map<String/*oriEntNum*/, Set<String>/*extEntNumSet*/> getEntNum2ExtEntNumSetMap(Set<String> oriEntNumSet) {
		if (null == oriEntNumSet || oriEntNumSet.isEmpty()) {
			// 处理为空的场景，返回空map
			return new HashMap<>(0);
		}

		// Numbers that match no entity drop out here, so they never appear in the result.
		Map<String, String> entNumIdMap = getEntNumIdMap(oriEntNumSet);
		Set<String> oriEntIdSet = entNumIdMap.values().stream().collect(Collectors.toSet());

		if (null == oriEntIdSet || oriEntIdSet.isEmpty()) {
			return new HashMap<>(0);
		}

		// 原始实体id对应所有扩展实体编号
		Map<String, Set<String>> oriEntId2ExtNumSetMap = getOriEntId2ExtNumSetMap(oriEntIdSet);

		// 根据实体id对应的扩展实体编号映射，转换为以原始实体编号为key的结果
		Map<String/*oriEntNum*/, Set<String>/*extEntNumSet*/> resultMap = new HashMap<>(8);

		for (Map.Entry<String, String> entNumId : entNumIdMap.entrySet()) {
			String oriEntntNum = entNumId.getKey();
			String oriEntId = entNumId.getValue();

			if (StringUtils.isEmpty(oriEntntNum) || StringUtils.isEmpty(oriEntId)) {
				continue;
			}

			Set<String> extEntNumSet = oriEntId2ExtNumSetMap.get(oriEntId);
			// Originals without extensions are left out rather than mapped to an empty set.
			if (null == extEntNumSet || extEntNumSet.isEmpty()) {
				continue;
			}

			resultMap.put(oriEntntNum, extEntNumSet);
		}

		return resultMap;
	}

	/**
	 * 批量反查原始实体对应的扩展实体编号
	 *
	 * @param oriEntIdSet 原始实体id集合
	 * @return 原始实体id和扩展实体编号集合的映射关系
	 */
	@SdkInternal
	private static Map<String/*oriEntId*/, Set<String>/*extEntNumArr*/> getOriEntId2ExtNumSetMap(Set<String> oriEntIdSet) {
		if (null == oriEntIdSet || oriEntIdSet.isEmpty()) {
			return new HashMap<>(0);
		}

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fnumber, fmasterid from t_meta_entitydesign ");
		// Rows whose master id is one of the given ids are extensions of those originals, and they
		// are grouped by that master id.
		sqlBuilder.appendIn(" where fmasterid ", oriEntIdSet.toArray());

		try(DataSet ds = DB.queryDataSet("FormHelper.getOriEntId2ExtNumMap", DBRoute.meta, sqlBuilder);) {
			Map<String/*oriEntId*/, Set<String>/*extEntNumArr*/> map = new HashMap<>(8);

			while (ds.hasNext()) {
				Row row = ds.next();

				map.computeIfAbsent(row.getString("fmasterid"), k -> new HashSet<>(8)).add(row.getString("fnumber"));
			}

			return map;
		}

	}

	/**
	 * 批量获取实体num和id的映射
	 *
	 * @param entNumSet 实体编号集合，为空时查询所有
	 * @return 实体编号和id的映射关系
	 */
	@SdkInternal
	private static Map<String/*entNum*/, String/*entId*/> getEntNumIdMap(Set<String> entNumSet) {
		// With no numbers given the filter array stays null and every entity is read.
		QFilter[] qFilters = null;

		if (null != entNumSet && !entNumSet.isEmpty()) {
			qFilters = new QFilter[] {new QFilter("number", "in", entNumSet)};
		}

		try(DataSet ds = QueryServiceHelper.queryDataSet("FormHelper.getEntNumIdMap", "bos_entitymeta",
				"id, number", qFilters, "");) {

			Map<String/*entNum*/, String/*entId*/> map = new HashMap<>(8);

			while (ds.hasNext()) {
				Row row = ds.next();

				map.put(row.getString("number"), row.getString("id"));
			}

			return map;
		}

	}

	/**
	 * 根据传参原始实体或扩展实体编号查询对应的原始实体和所有扩展实体编号
	 *
	 * @param entNumSet 实体编号集合
	 * @return 原始实体和扩展实体编号集合
	 */
	public static Set<String/*oriAndExtEntNumSet*/> getOriAndExtEntNumSet(Set<String> entNumSet) {
		if (null == entNumSet || entNumSet.isEmpty()) {
			return new HashSet<>(0);
		}

		// 参数传入的值
		Set<String> result = new HashSet<>(8);
		// The inputs are always returned, even numbers that match no design row.
		result.addAll(entNumSet);

		Set<String> masterIdSet = new HashSet<>(8);
		Set<String> oriFidSet = new HashSet<>(8);

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fmasterid, fid from t_meta_entitydesign ");
		sqlBuilder.appendIn(" where fnumber ", entNumSet.toArray());

		try(DataSet ds = DB.queryDataSet("FormHelper.getOriAndExtEntNumSet", DBRoute.meta, sqlBuilder);) {
			while (ds.hasNext()) {
				Row row = ds.next();
				// A row with a master id means the input is an extension, so its original's id is
				// collected. A row without one means the input is an original, so its own id is
				// collected.
				String fmasterid = row.getString("fmasterid");

				if (StringUtils.isNotEmpty(fmasterid)) {
					masterIdSet.add(fmasterid);
				}

				String fid = row.getString("fid");
				if (StringUtils.isEmpty(fmasterid) && StringUtils.isNotEmpty(fid)) {
					oriFidSet.add(fid);
				}
			}
		}


		if (null != masterIdSet && !masterIdSet.isEmpty()) {
			// 传入时扩展实体编号
			Map<String, String> entIdNumMap = getEntIdNumMap(masterIdSet);
			Set<String> collect = entIdNumMap.values().stream().filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
			if (null != collect && !collect.isEmpty()) {
				result.addAll(collect);
			}
			oriFidSet.addAll(masterIdSet);
		}

		if (null != oriFidSet && !oriFidSet.isEmpty()) {

			Map<String, Set<String>> oriEntId2ExtNumSetMap = getOriEntId2ExtNumSetMap(oriFidSet);
			Set<String> collect = oriEntId2ExtNumSetMap.values()
					.stream()
					.flatMap(Collection::stream)
					.filter(StringUtils::isNotEmpty).collect(Collectors.toSet());

			if (null != collect && !collect.isEmpty()) {
				result.addAll(collect);
			}
		}

		return result;
	}


	/**
	 * 获取实体id与原始应用id之间的映射关系
	 *
	 * @param entNumSet 要查询的实体id，为空时查询所有
	 * @return 实体id和原始应用id的映射关系
	 */
	public static Map<String/*entId*/, String/*appId*/> getPureOriEntAppIdMap(Set<String> entNumSet) {
		// key 扩展应用id，value 原始应用id
		Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();

		SqlBuilder sb = new SqlBuilder();

		sb.append("select fid, fbizappid from t_meta_mainentityinfo where 1=1 ");

		// The "1=1" base clause lets this optional filter start with " and". The given values are
		// matched against fid, not against a number column.
		if (null != entNumSet && !entNumSet.isEmpty()) {
			sb.appendIn(" and fid ", entNumSet.toArray());
		}

		return DB.query(DBRoute.meta, sb, rs -> {
			Map<String, String> result = new HashMap<>(8);

			while (rs.next()) {
				// An entity's app id is translated to its original app id through the extension
				// relation map. Entities whose app has no entry there are left out.
				String fbizappid = rs.getString("fbizappid");

				// 找不到对应原始应用id的跳过
				String oriAppId = extAppAndOrgnlAppRel.get(fbizappid);
				if (StringUtils.isEmpty(oriAppId)) {
					continue;
				}

				result.put(rs.getString("fid"), oriAppId);
			}

			return result;
		});
	}
}
