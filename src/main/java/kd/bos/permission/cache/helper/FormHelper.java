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

}
