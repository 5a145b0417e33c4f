/*
 * Provides static helpers for the permission layer: it turns data-rule results into ORM query
 * filters, maps an entity's base-data fields to their target entities, trims filter columns, hides
 * list columns, and reads or writes permission application parameters. The central path is
 * convertDataRuleResultToQFilter. It loads entity metadata and builds one filter per rule, either
 * from the rule's JSON or from its all-range flag. It optionally ANDs in an organisation filter
 * widened with subordinate orgs, then ORs all the rules together. Parameter reads go through
 * getParameterFromCache, which memoises each value per thread, account and key, and each isEnable
 * switch is a thin wrapper over isEnableSysParam. Apart from the logger no state is held, so the
 * methods can be called in any order.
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
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ListVisible;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * All members are static, so callers use the class name directly.
 */
public class PermCommonUtil {

    /**
     * The filter conversion logs its input and output at debug level, and the system-authority
     * check logs swallowed exceptions at warn level.
     */
    private static final Log logger = LogFactory.getLog(PermCommonUtil.class);

    /**
     * Reads the flag row with fid 1 from t_perm_resetinitpwd on the basedata route. The result is
     * true only when that row exists and freset is exactly "1"; a missing row, a null or empty
     * value, or any other text gives false. The try-with-resources closes the DataSet on every
     * return path.
     */
    @SdkInternal
    public static boolean permResetInitPwd() {
        try (DataSet ds = DB.queryDataSet("PermCommonUtil.permResetInitPwd", DBRoute.basedata, "select freset from t_perm_resetinitpwd where fid=1")) {
            if (!ds.hasNext()) {
                return false;
            }
            Row row = ds.next();
            String freset = row.getString("freset");
            if (StringUtils.isNotEmpty(freset) && Objects.equals("1", freset)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取用户被直接分配的权限数。
     *
     * @param userId 用户ID
     * @return 返回用户被直接分配的权限数
     */
    @Deprecated
    @SdkInternal
    public static int queryDirectAssignPermSize(Long userId) {
        // Delegates unchanged to DirectAuthorizeHelper.
        return DirectAuthorizeHelper.queryDirectAssignPermSize(userId);
    }


    @SdkInternal
    public static String replaceBackSlach(String json) {
        // A null input is returned as null instead of reaching contains.
        if (json == null) {
            return json;
        }
        // 反复把转义的双引号 \" 还原为 "，直到不再包含为止
        while (json.contains("\\\"")) {
            // Each pass removes one backslash in front of every quote, so nested escaping needs
            // several passes. The text a\\"b becomes a\"b after the first pass and a"b after the
            // second, where the loop stops. Backslashes not followed by a quote are kept.
            json = json.replaceAll("\\\\\"", "\"");
        }
        return json;
    }


    /**
     * Memoises metadata lookups in a map owned by the caller, so a loop over many records fetches
     * each entity type from EntityMetadataCache at most once. The method inserts missing entries
     * into that map, and the caller decides how long the map lives.
     */
    @SdkInternal
    public static MainEntityType getEntTypeFromTempCacheMap(Map<String, MainEntityType> entityTypeInfoCache,
                                                            String entNum) {
        MainEntityType tempEntType = entityTypeInfoCache.get(entNum);
        if (tempEntType == null) {
            tempEntType = EntityMetadataCache.getDataEntityType(entNum);
            entityTypeInfoCache.put(entNum, tempEntType);
        }
        return tempEntType;
    }


    @SdkInternal
    public static QFilter convertDataRuleResultToQFilter(DataRuleResult drr, long pUserId, String pAppId, String pEntityNum) {
        // Passes a null property key to the full overload, which does all of the conversion.
        return convertDataRuleResultToQFilter(drr, pUserId, pAppId, pEntityNum, null);
    }


    /**
     * 将 DataRuleResult 转换为 QFilter，需要维度管控时叠加维度（组织）过滤条件
     */
    @SdkInternal
    public static QFilter convertDataRuleResultToQFilter(DataRuleResult drr, long pUserId, String pAppId, String pEntityNum, String pPropKey) {
        // Null input gives a null filter, the same outcome as an empty rule list.
        if (drr == null) {
            return null;
        }
        QFilter noResultFilter = drr.getNoResultFilter();
        // A no-result filter takes precedence over every individual rule and is returned as is.
        if (noResultFilter != null) {
            return noResultFilter;
        }
        List<DataRuleSingleResult> singleResultList = drr.getSingleResultList();
        if (CollectionUtils.isEmpty(singleResultList)) {
            return null;
        }
        logger.debug("DataRuleResult转化为QFilter前的内容： " + SerializationUtils.toJsonString(drr));
        QFilter result = null;
        //统计所有的过滤条件
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);

        // Field keys and org view scheme numbers for the two dimension slots "1" and "2". The
        // second slot is used only when its field key is non-empty; a row then passes the org part
        // of a rule if either field matches.
        String dimObjFieldKey1 = PermCommonUtil.getCheckPermDimObjFieldKey(entityType, "1");
        String dimObjFieldKey2 = PermCommonUtil.getCheckPermDimObjFieldKey(entityType, "2");
        String orgViewSchemeNum1 = PermCommonUtil.getPermOrgViewScheme(entityType, "1");
        String orgViewSchemeNum2 = PermCommonUtil.getPermOrgViewScheme(entityType, "2");


        boolean needDimCtrl = drr.isNeedDimCtrl();
        // 用此集合统计所有规则涉及的维度对象
        Set<Long> allDimObjIds1 = new HashSet<>(16);
        Set<Long> allDimObjIds2 = new HashSet<>(16);
        Map<String, Set<Long>> subInfo = new HashMap<>(16);
        // The root org together with its subordinates covers all data, so a rule granted on it
        // with include-subordinates set needs no org condition.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        boolean existRootIncludeSubInOneSituation = false;
        // When this switch is on, dimension ids are not gathered across rules and no catch-all
        // clause for untouched orgs is appended at the end.
        boolean hasEnabledDataRuleLoadCorrect = hasEnabledDataRuleLoadCorrect();
        for (DataRuleSingleResult drsr : singleResultList) {
            if (drsr == null) {
                continue;
            }
            String ruleJson = drsr.getFilterJson();
            QFilter curRuleFilter = null;
            // An all-range rule has no JSON condition. It becomes a constant comparison between
            // quoted literals, not tied to any field, and its form depends on whether
            // needDataRuleStrictCtrl reports strict control for this entity.
            if (drsr.isAllRangeFlag()) {
                boolean curEntNeedStrictCtrl = PermCommonUtil.needDataRuleStrictCtrl(entityType.getName());
                if (curEntNeedStrictCtrl) {
                    curRuleFilter = new QFilter("'bos_perm_dr_everfalse_strict'", "!=", "bos_perm_dr_everfalse_strict");
                } else {
                    curRuleFilter = new QFilter("'bos_perm_dr_evertrue_fromfunc'", "=", "bos_perm_dr_evertrue_fromfunc");
                }
            } else {
                if (StringUtils.isEmpty(ruleJson)) {
                    //没有条件的规则直接跳过
                    continue;
                }
                if (StringUtils.isNotEmpty(ruleJson)) {
                    // The filter-grid JSON is parsed against this entity type and app id. A null
                    // result is later handled as "org condition only".
                    curRuleFilter = getQFilterFromFilterGridJsonStr(pAppId, entityType, ruleJson);
                }
            }
            //判断是否需要维度过滤
            boolean existRootOrgIncludeSubOrg = false;
            if (needDimCtrl) {
                // Maps each granted dimension object id to its include-subordinates flag. Ids that
                // are null or 0 are ignored, and a null flag counts as false.
                Map<Long, Boolean> dimObjIncludeSubInfo = drsr.getDimObjIncludeSubInfo();
                Set<Long> oneRuleAllDimObjIds1 = new HashSet<>(16);
                Set<Long> oneRuleAllDimObjIds2 = new HashSet<>(16);
                if (!CollectionUtils.isEmpty(dimObjIncludeSubInfo)) {
                    for (Map.Entry<Long, Boolean> entry : dimObjIncludeSubInfo.entrySet()) {
                        Long tempDimObjId = entry.getKey();
                        if (tempDimObjId == null || tempDimObjId == 0L) {
                            continue;
                        }
                        Boolean includeSub = entry.getValue();
                        if (includeSub == null) {
                            includeSub = Boolean.FALSE;
                        }
                        //根组织且包含下级时代表全部范围，无需再添加维度限制
                        if (tempDimObjId == rootOrgId && includeSub) {
                            existRootOrgIncludeSubOrg = true;
                            // The break leaves the rest of this rule's ids unprocessed, since the
                            // root grant already covers them.
                            break;
                        }
                        //包含下级时，先从本次缓存中取下级组织，没有再查询
                        if (includeSub) {
                            // Subordinate lists are cached in subInfo under the key id_scheme, for
                            // example 100_S1 for org 100 in scheme S1. An org used by several
                            // rules therefore costs at most one service call per scheme. A null or
                            // empty result is stored as an empty set, so it is not queried again.
                            String tempDimObjIdView1 = tempDimObjId + "_" + orgViewSchemeNum1;
                            Set<Long> subDimObjIds = subInfo.get(tempDimObjIdView1);
                            if (subDimObjIds == null) {
                                List<Long> tempDimObjIds = new ArrayList<>(10);
                                tempDimObjIds.add(tempDimObjId);
                                List<Long> tempAllSubOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewSchemeNum1, tempDimObjIds, false, true);
                                if (CollectionUtils.isEmpty(tempAllSubOrgIds)) {
                                    tempAllSubOrgIds = new ArrayList<>(10);
                                }
                                subDimObjIds = new HashSet<>(tempAllSubOrgIds);
                                subInfo.put(tempDimObjIdView1, subDimObjIds);
                            }
                            // The org itself always enters the set, with or without subordinates,
                            // so an org with no children is still matched by its own id.
                            if (subDimObjIds.isEmpty()) {
                                oneRuleAllDimObjIds1.add(tempDimObjId);
                            } else {
                                //自身和下级 都需要添加到规则中
                                oneRuleAllDimObjIds1.add(tempDimObjId);
                                oneRuleAllDimObjIds1.addAll(subDimObjIds);
                            }

                            // The second slot is expanded through its own view scheme, because one
                            // org can have different subordinates in the two schemes.
                            if (StringUtils.isNotEmpty(dimObjFieldKey2)) {
                                String tempDimObjIdView2 = tempDimObjId + "_" + orgViewSchemeNum2;
                                Set<Long> subDimObjIds2 = subInfo.get(tempDimObjIdView2);
                                if (subDimObjIds2 == null) {
                                    List<Long> tempDimObjIds = new ArrayList<>(10);
                                    tempDimObjIds.add(tempDimObjId);
                                    List<Long> tempAllSubOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewSchemeNum2, tempDimObjIds, false, true);
                                    if (CollectionUtils.isEmpty(tempAllSubOrgIds)) {
                                        tempAllSubOrgIds = new ArrayList<>(10);
                                    }
                                    subDimObjIds2 = new HashSet<>(tempAllSubOrgIds);
                                    subInfo.put(tempDimObjIdView2, subDimObjIds2);
                                }
                                if (subDimObjIds2.isEmpty()) {
                                    oneRuleAllDimObjIds2.add(tempDimObjId);
                                } else {
                                    //自身和下级 都需要添加到规则中
                                    oneRuleAllDimObjIds2.add(tempDimObjId);
                                    oneRuleAllDimObjIds2.addAll(subDimObjIds2);
                                }

                            }
                        } else {
                            // Without include-subordinates the id goes into both slots unchanged;
                            // the second set is only read when the second field key is non-empty.
                            oneRuleAllDimObjIds1.add(tempDimObjId);
                            oneRuleAllDimObjIds2.add(tempDimObjId);
                        }

                    }
                }
                QFilter curFilter = null;
                //包含根组织及下级时只使用规则条件
                if (existRootOrgIncludeSubOrg) {
                    curFilter = curRuleFilter;
                    // Records for the whole result that at least one rule covered everything,
                    // which suppresses the final catch-all clause.
                    existRootIncludeSubInOneSituation = true;
                } else {
                    //此时把当前的组织信息也加到当前的过滤条件中
                    QFilter orgFilter = null;
                    String cp1 = "";
                    Object value1 = "";
                    String cp2 = "";
                    Object value2 = "";
                    // A single id uses equality and several ids use IN: {100} gives field = 100,
                    // and {100, 101} gives field in (100, 101).
                    if (oneRuleAllDimObjIds1.size() > 1) {
                        cp1 = "in";
                        value1 = oneRuleAllDimObjIds1;
                    } else if (oneRuleAllDimObjIds1.size() == 1) {
                        cp1 = "=";
                        Long tempDimObjId = oneRuleAllDimObjIds1.iterator().next();
                        value1 = tempDimObjId;
                    }
                    orgFilter = new QFilter(dimObjFieldKey1, cp1, value1);
                    if (StringUtils.isNotEmpty(dimObjFieldKey2)) {
                        if (oneRuleAllDimObjIds2.size() > 1) {
                            cp2 = "in";
                            value2 = oneRuleAllDimObjIds2;
                        } else if (oneRuleAllDimObjIds2.size() == 1) {
                            cp2 = "=";
                            Long tempDimObjId = oneRuleAllDimObjIds2.iterator().next();
                            value2 = tempDimObjId;
                        }
                        // The two dimension fields are ORed, so a row qualifies through either org
                        // field.
                        orgFilter = orgFilter.or(new QFilter(dimObjFieldKey2, cp2, value2));
                    }
                    if (curRuleFilter != null) {
                        // A rule applies only within its own orgs: its JSON condition is ANDed
                        // with the org condition before being ORed into the overall result.
                        curFilter = curRuleFilter.and(orgFilter);
                    } else {
                        //如果只有维度数据
                        curFilter = orgFilter;
                    }
                }
                // Rules are combined with OR, so a row visible under any single rule is visible
                // overall.
                if (result == null) {
                    result = curFilter;
                } else {
                    result = result.or(curFilter);
                }
                // The union of orgs named by any rule is collected only for the catch-all clause
                // after the loop.
                if (!hasEnabledDataRuleLoadCorrect) {
                    allDimObjIds1.addAll(oneRuleAllDimObjIds1);
                    allDimObjIds2.addAll(oneRuleAllDimObjIds2);
                }

            } else {
                //如果不需要维度过滤直接使用规则条件
                if (result == null) {
                    // Without dimension control, each rule's condition is ORed in directly with no
                    // org restriction.
                    result = curRuleFilter;
                } else {
                    result = result.or(curRuleFilter);
                }
            }
        }
        //规则未涉及的维度对象上的数据不受数据规则限制（已包含根组织及下级时无需处理）
        if (needDimCtrl && !existRootIncludeSubInOneSituation && !hasEnabledDataRuleLoadCorrect && result != null) {
            // Example: one rule limited to orgs {100, 101} yields (rule AND org in (100, 101)) OR
            // (org not in (100, 101)), so rows of org 200 are not restricted by the rule. The
            // clause is also skipped when the load-correct switch is on or when no rule produced a
            // filter.
            QFilter orgFilter = new QFilter(dimObjFieldKey1, "not in", allDimObjIds1);
            if (StringUtils.isNotEmpty(dimObjFieldKey2)) {
                orgFilter.and(new QFilter(dimObjFieldKey2, "not in", allDimObjIds2));
            }
            result = result.or(orgFilter);
        }


        // A null result means no restriction was produced.
        String qFilterLogInfo = result == null ? "null" : result.toString();
        logger.debug("DataRuleResult转化为QFilter后： " + qFilterLogInfo);
        return result;
    }

    /**
     * 获取实体类型基础资料属性的目标实体标识和字段的Key
     *
     * @param pEntityNum 业务实体标识
     * @return 目标实体标识和字段的Key
     */
    @SdkInternal
    public static Map<String, Set<String>> getPropEntNumAndKeysMap(String pEntityNum) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
        return getPropEntNumAndKeysMap(entityType);
    }

    /**
     * 获取实体类型基础资料属性的目标实体标识和字段的Key
     *
     * @param entityType 业务实体类型
     * @return 目标实体标识和字段的Key
     */
    @SdkInternal
    public static Map<String, Set<String>> getPropEntNumAndKeysMap(MainEntityType entityType) {
        Map<String, Set<String>> propEntNumAndKeysMap = new HashMap<>(16);
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            String propKey = entry.getKey();
            IDataEntityProperty idep = entry.getValue();
            // Only base-data properties with a non-empty alias are collected; every other field is
            // skipped.
            if (!(idep instanceof BasedataProp)) {
                continue;
            } else {
                //没有别名的基础资料属性跳过
                if (idep instanceof BasedataProp && StringUtils.isEmpty(idep.getAlias())) {
                    continue;
                }
            }
            String propBaseEntNum = ((BasedataProp) idep).getBaseEntityId();
            //考虑分录的情况
            String parentKeyPrefix = "";
            IDataEntityType parentProp = idep.getParent();
            String parentPropKey = parentProp.getName();
            if ((parentProp instanceof EntryType) || (parentProp instanceof SubEntryType)) {
                parentKeyPrefix = parentPropKey + ".";
            }
            propKey = parentKeyPrefix + propKey;
            // Several fields can point at the same target entity, so each value is a set of keys.
            propEntNumAndKeysMap.computeIfAbsent(propBaseEntNum, k -> new HashSet<>(16)).add(propKey);
        }
        return propEntNumAndKeysMap;
    }

    /**
     * 获取实体类型基础资料属性的字段的Key和目标实体标识
     *
     * @param entityName 实体标识
     * @return 字段的Key和目标实体标识
     */
    @SdkInternal
    public static Map<String, String> getPropKeyAndEntNumMap(String entityName) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        return getPropKeyAndEntNumMap(entityType);
    }

    /**
     * 获取实体类型基础资料属性的字段的Key和目标实体标识
     *
     * @param propEntNumAndKeysMap 目标实体标识和字段的Key
     * @return 字段的Key和目标实体标识
     */
    @SdkInternal
    public static Map<String, String> getPropKeyAndEntNumMap(Map<String, Set<String>> propEntNumAndKeysMap) {
        // Inverts the grouping so each field key maps back to its target entity. For example,
        // {bd_material: {material, entryentity.material}} becomes material -> bd_material and
        // entryentity.material -> bd_material. A key listed under two entities keeps whichever
        // entry is iterated last.
        Map<String, String> result = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> entry : propEntNumAndKeysMap.entrySet()) {
            String propEntNum = entry.getKey();
            Set<String> propKeys = entry.getValue();
            for (String propKey : propKeys) {
                result.put(propKey, propEntNum);
            }
        }
        return result;
    }

    /**
     * 获取实体类型基础资料属性的字段的Key和目标实体标识
     *
     * @param entityType 实体类型
     * @return 字段的Key和目标实体标识
     */
    @SdkInternal
    public static Map<String, String> getPropKeyAndEntNumMap(MainEntityType entityType) {
        Map<String, Set<String>> propEntNumAndKeysMap = PermCommonUtil.getPropEntNumAndKeysMap(entityType);
        return getPropKeyAndEntNumMap(propEntNumAndKeysMap);
    }

    /**
     * 已废弃，不做任何处理
     *
     * @param filterColumns 过滤列
     * @param entityType    实体类型
     */
    @Deprecated
    @SdkInternal
    public static void addExtraColumnForTrdBaseData(List<Map<String, Object>> filterColumns, MainEntityType entityType) {

    }

    /**
     * 已废弃，不做任何处理
     *
     * @param filterColumns 过滤列
     * @param entityType    实体类型
     * @param recursiveLevel 递归层级
     */
    @Deprecated
    @SdkInternal
    public static void addExtraColumnForTrdBaseData(List<Map<String, Object>> filterColumns, MainEntityType entityType, int recursiveLevel) {

    }

    /**
     * 剔除对应字段没有别名的过滤列
     *
     * @param filterColumns 过滤列
     * @param entityType    实体类型
     */
    @SdkInternal
    public static void removeExtraColumn(List<Map<String, Object>> filterColumns, MainEntityType entityType) {
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        Iterator<Map<String, Object>> iter = filterColumns.iterator();
        while (iter.hasNext()) {
            Map<String, Object> map = iter.next();
            // A dotted name such as org.name is cut to its first segment, org, before the lookup,
            // so sub-property columns follow the alias of their base field.
            String fieldName = (String) map.get("fieldName");
            if (fieldName.indexOf('.') != -1) {
                fieldName = fieldName.split("\\.")[0];
            }
            IDataEntityProperty dataEntityProperty = allFields.get(fieldName);
            // Columns whose field is not a property of the entity are kept.
            if (dataEntityProperty == null) {
                continue;
            }
            String alias = dataEntityProperty.getAlias();
            // Whitespace-only aliases also count as blank. Removal goes through the iterator, so
            // the list can be edited while it is walked.
            if (StringUtils.isBlank(alias)) {
                iter.remove();
            }
        }
    }

    /**
     * 功能描述： 获取权限内核公钥
     *
     * @return 公钥
     */
    @SdkInternal
    public static String getKmsPublicKey() {
        // A missing parameter yields an empty string instead of null.
        Object publicKey = getParameterFromCache("kms_public_key");
        return publicKey == null ? StringUtils.getEmpty() : String.valueOf(publicKey);
    }


    /**
     * 功能描述： 保存权限内核公钥
     *
     * @param publicKey 公钥
     */
    @SdkInternal
    public static void saveKmsPublicKey(String publicKey) {
        // Uses the same application id, view type "15", parameter root org and account book 0 as
        // getParameterFromCachePri, so the value saved here is the one later read under
        // kms_public_key.
        AppParam appParam = new AppParam();
        appParam.setAppId("83bfebc8000037ac");
        appParam.setViewType("15");
        IParameterHelperService paramHelperService = (IParameterHelperService) ServiceSvcFactory.getService(IParameterHelperService.class);
        appParam.setOrgId(paramHelperService.getParamRootOrgId());
        appParam.setActBookId(0L);
        Map<String, Object> data = new HashMap<>(1);
        data.put("kms_public_key", publicKey);
        SystemParamServiceHelper.saveAppParameter(appParam, data);
    }

    /**
     * 从参数中获取配置信息
     *
     * @param key 配置项关键字 如 kms_public_key
     * @return 值
     */
    @SdkInternal
    public static Object getParameterFromCache(String key) {
        // The key joins the prefix, account id and parameter key with no separators, keeping
        // values apart per account and per parameter within one thread.
        String cacheKey = String.format("%s%s%s", "getParameterFromCache_", RequestContext.get().getAccountId(), key);
        // The loader wraps the value in a map, so it always returns a non-null object. An absent
        // parameter yields an empty map, and the get below then returns null.
        Map<String, Object> threadCacheMap = (Map<String, Object>) ThreadCache.get(cacheKey, () -> {
            Map<String, Object> map = new HashMap<>(8);
            Object parameterFromCachePri = getParameterFromCachePri(key);
            if (null == parameterFromCachePri) {
                return map;
            }
            map.put("parameterFromCachePri", parameterFromCachePri);
            return map;
        });
        return threadCacheMap.get("parameterFromCachePri");
    }

    @SdkInternal
    private static Object getParameterFromCachePri(String key) {
        // Loads the whole parameter map of this application at the parameter root org and picks
        // out one key; a null map gives null.
        AppParam appParam = new AppParam();
        appParam.setAppId("83bfebc8000037ac");
        appParam.setViewType("15");
        IParameterHelperService paramHelperService = (IParameterHelperService) ServiceSvcFactory.getService(IParameterHelperService.class);
        appParam.setOrgId(paramHelperService.getParamRootOrgId());
        appParam.setActBookId(0L);
        Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        return paramMap == null ? null : paramMap.get(key);
    }

    @SdkInternal
    public static boolean isEnableSingleBizRole() {
        return isEnableSysParam("isenablesinglebizrole");
    }

    /**
     * 是否仅展示管理员负责的业务单元
     * @return
     */
    @SdkInternal
    public static boolean isEnableJustShowAdminCharged() {
        String sysParamKey = "enablejustshowchargedorg";
        return isEnableSysParam(sysParamKey);
    }

    @SdkInternal
    public static boolean isEnableSysParam(String sysParamKey) {
        // A value whose string form is "true", ignoring case, enables the switch. Null, false,
        // numbers and any other text give false.
        boolean result = false;
        Object isEnable = PermCommonUtil.getParameterFromCache(sysParamKey);
        if (isEnable != null && Boolean.parseBoolean(isEnable.toString())) {
            return true;
        }
        return result;
    }

    /**
     * 是否强制使用数据规则
     * @return
     */
    @SdkInternal
    public static boolean isEnableForceUseDataRule() {
        String sysParamKey = "enableforcedatarule";
        return isEnableSysParam(sysParamKey);
    }

    /**
     * 已废弃，始终返回 false
     * @return
     */
    @SdkInternal
    @Deprecated
    public static boolean isEnableOverAllAutoMatch() {
        return false;
    }

    /**
     * 是否启用权限有效期校验
     * @return
     */
    public static boolean isEnableValidateTime() {
        String sysParamKey = "enablepermvalidatetime";
        return isEnableSysParam(sysParamKey);
    }

    /**
     * 根据传入的字段集合隐藏列表、F7中的列
     * @param args 创建列表列前的事件参数
     * @param hideOrShowColumnSet 列字段Key集合
     * @param hide 是否隐藏
     */
    public static  void  listAndF7HideOrShowColumn (BeforeCreateListColumnsArgs args, Set<String> hideOrShowColumnSet, boolean hide ) {
        // A null or empty key set returns before the arguments are touched.
        if (null == hideOrShowColumnSet || hideOrShowColumnSet.isEmpty())
        {
        	return;
        }
        // A null column list is replaced by an empty one, which is written back to args at the
        // end.
        List<IListColumn> listColumns = null == args.getListColumns() ? new ArrayList<>(0) : args.getListColumns();
        for (IListColumn listColumn : listColumns) {
            String listFieldKey = listColumn.getListFieldKey();
            if (!StringUtils.isEmpty(listFieldKey)) {
                if (hideOrShowColumnSet.contains(listFieldKey)) {
                    // Visibility changes only when hide is true; otherwise matching columns stay
                    // as they were.
                    if (hide) {
                        listColumn.setVisible(ListVisible.NOT.getVisible());
                    }

                    continue;
                }
            }
        }
        args.setListColumns(listColumns);
    }

    @SdkInternal
    public static boolean isEnableNoPermBtnHide() {
        String sysParamKey = "enable_nopermbtnhide";
        boolean enable = isEnableSysParam(sysParamKey);
        return enable;
    }

    /**
     * 是否开启了权限日志
     * @return
     */
    public static boolean isEnablePermLog() {
        String sysParamKey = "enablepermlog";
        return isEnableSysParam(sysParamKey);
    }

    /**
     * 是否开启了权限变更通知
     * @return
     */
    public static boolean isEnableAuthorityChangeNotice() {
        String sysParamKey = "authoritychangenotice";
        return isEnableSysParam(sysParamKey);
    }

    /**
     * 已废弃，始终返回 false
     *
     * @return
     */
    @Deprecated
    public static boolean isEnableAllUserAppCheckPermTight() {
        return false;
    }

    @SdkInternal
    public static boolean isEnableSysAuthority() {
        // Caches the computed flag per thread and account, so the database lookup in
        // isEnableSysAuthorityPri runs at most once per key within a thread.
        String threadCacheKey = String.format("%s%s", "isEnableSysAuthority_", RequestContext.get().getAccountId());
        return (boolean) ThreadCache.get(threadCacheKey, () -> isEnableSysAuthorityPri());
    }

    /**
     * 判断是否兼容系统权限，暨权限管控做不到的点继续使用系统权限的方式保证体验正确性
     * @return
     */
    private static boolean isEnableSysAuthorityPri() {
        // Decision order: an enabled sysauthority parameter returns true, and an initial version 6
        // environment returns false. Otherwise the stored parameter record of the root org
        // decides.
        boolean result = isEnableSysParam("sysauthority");
        try {
            if (result) {
                return result;
            }
            boolean initVersion6 = InitailVersionServiceHelper.isInitailVersion(6);
            if (initVersion6) {
                return result;
            }
            // Reads the raw stored parameter JSON rather than the cached value, so it can tell a
            // key that was never saved from one saved as not enabled.
            String querySql = "select fdata from t_bas_sysparameter "
                    + " where fparamid in("
                    + "select fid from t_bas_sysparaconsole tbs where fformid = 'bos_base_parameter' and fappid = '83bfebc8000037ac'"
                    + ") and forgid = ? ";
            long rootOrgId = ParameterOrgUtils.getParamRootOrgId();
            String qryResult = DB.query(DBRoute.base, querySql, new Object[]{rootOrgId}, new ResultSetHandler<String>() {
                @Override
                public String handle(ResultSet rs) throws SQLException {
                    String dataJson = "";
                    if (rs.next()) {
                        dataJson = rs.getString("fdata");
                    }
                    return dataJson;
                }
            });

            // No row, or empty data, means the parameter record holds nothing yet, and the method
            // returns true.
            if (StringUtils.isEmpty(qryResult)) {
                return true;
            }
            Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils
                    .fromJsonString(qryResult, Map.class);
            Object sysAuthObj = dataMap.get("sysauthority");
            // The key is present but was not enabled according to the first check, so false is
            // returned; an absent key returns true.
            if (sysAuthObj != null) {
                return result;
            }
            return true;
        } catch (Exception e) {
            // Any exception is logged and the method falls back to false, since result is always
            // false once the first check has passed.
            logger.warn(e);
        }
        return result;
    }

    /**
     * 获取管理员级别参数
     *
     * @return
     */
    @SdkInternal
    public static int getAdminLevelLimit() {
        // Defaults to 5 when the parameter is unset and caps larger stored values at 8: a stored
        // 10 gives 8, and a stored 3 gives 3.
        int result = 5;
        Object adminLevelLimit = PermCommonUtil.getParameterFromCache("admin_level_limit");
        if (adminLevelLimit != null) {
            result = (Integer) adminLevelLimit;
            if (result > 8) {
                result = 8;
            }
        }
        return result;
    }

    /**
     * 已废弃，始终返回空列表
     *
     * @return
     */
    @Deprecated
    @SdkInternal
    public static List<String> getOverAllCtrlBdEntNums() {
        return new ArrayList<>(10);
    }

}
