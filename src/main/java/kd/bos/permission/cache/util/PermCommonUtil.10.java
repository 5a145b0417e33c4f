/*
 * Static helpers for the permission cache, covering four jobs. One writes an operation-log record
 * built from the current request context. Several read entity metadata to list user fields,
 * base-data fields and base-data types whose primary key is a BIGINT. One turns a DataRuleResult
 * into a filter script string. One reads the enabled admin scheme. Every metadata method follows
 * one path: fetch the MainEntityType from EntityMetadataCache, walk the header properties, then
 * walk each entry's item properties one level deep. No state is shared between calls; the only
 * field is the logger.
 */
package kd.bos.permission.cache.util;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

public class PermCommonUtil {

    private static final Log logger = LogFactory.getLog(PermCommonUtil.class);

    /**
     * 记录日志
     */
    @SdkInternal
    public static void addLog(String opKey, String opNameZh_CN, String bizObjID, String modifyBillNo,
                              String status, String btnKey, MultiLangEnumBridge btnOpMultiLangEnumBridge,
                              MultiLangEnumBridge opDescLangEnumBridge, String[] opDescParam,
                              String oldOpDescription, Date operationTime, String ip,
                              String appNum) {
        // Builds one OpLogAppInfo from the request context and the arguments, then writes it once
        // with LogServiceHelper.addLog at the end. Optional fields such as status, keyword,
        // operation name and multilingual description are set only when their inputs are
        // non-empty, so callers may pass null for any of them.
        OpLogAppInfo info = new OpLogAppInfo();
        // 操作用户
        info.setUserID(RequestContext.get().getCurrUserId());
        // 用户所属组织
        info.setOrgID(RequestContext.get().getOrgId());
        // 操作客户端
        String clientType = RequestContext.get().getClient();
        // A missing client type and the "batch" client are both recorded as "web". For example,
        // null gives "web", "batch" gives "web", and any other value is kept as it is.
        clientType = StringUtils.isEmpty(clientType) ? "web" : clientType;
        clientType = Objects.equals("batch", clientType) ? "web" : clientType;
        info.setClientType(clientType);
        // 客户端 IP
        info.setClientIP(StringUtils.isEmpty(ip) ? RequestContext.get().getLoginIP() : ip);
        // 实体标示
        info.setBizObjID(bizObjID);
        // 所属应用
        String appId = "";
        // The app id is resolved from appNum through AppHelper first. If appNum is empty, or that
        // lookup yields an empty id, the app that owns the form bizObjID is used instead.
        if(StringUtils.isNotEmpty(appNum)){
            appId = AppHelper.getCurAppId(bizObjID, appNum);
        }
        appId = StringUtils.isEmpty(appId) ? BizAppServiceHelp.getAppIdByFormNum(bizObjID) : appId;
        info.setBizAppID(appId);
        // 操作描述
        info.setOpDescription(oldOpDescription);
        // 操作时间
        if (operationTime == null) {
            info.setOpTime(TimeServiceHelper.now());
        } else {
            info.setOpTime(operationTime);
        }
        // 操作类型
        String opName = "";
        // The operation name needs a non-empty opKey. A given Chinese name is used directly.
        // Without one, the name is looked up by opKey in the entity's operation map, and it stays
        // null when the key is not in that map.
        if (StringUtils.isNotEmpty(opNameZh_CN) && StringUtils.isNotEmpty(opKey)) {
            opName = opNameZh_CN;
        } else if (StringUtils.isEmpty(opNameZh_CN) && StringUtils.isNotEmpty(opKey)) {
            Map<String, String> operationInfoMap = OperationHelper.getOperationInfoMap(bizObjID);
            opName = operationInfoMap.get(opKey);
        }
        // An opKey with a resolved name wins. Otherwise the button key with its multilingual name
        // is used. If neither pair is complete, no operation name is set.
        if (StringUtils.isNotEmpty(opKey) && StringUtils.isNotEmpty(opName)) {
            info.setOpName(opKey, opName);
        } else if (StringUtils.isNotEmpty(btnKey) && null != btnOpMultiLangEnumBridge) {
            info.setOpName(btnKey, btnOpMultiLangEnumBridge);
        }
        // 操作状态
        if (StringUtils.isNotEmpty(status)) {
            info.setStatus(status);
        }
        // 关键字，（业务编号，单据编号，流水号）
        if (StringUtils.isNotEmpty(modifyBillNo)) {
            info.setKeyWord(modifyBillNo);
        }
        // The multilingual description is set only when both the template and its parameters are
        // present; the plain oldOpDescription was already set above in every case.
        if (null != opDescLangEnumBridge && null != opDescParam) {
            info.setOpDesc(opDescLangEnumBridge, opDescParam);
        }
        LogServiceHelper.addLog(info);
    }

    /**
     * 获取指定实体的操作人字段信息 <br>
     */
    @SdkInternal
    public static Map<String, String> getEntityUserFieldMap(String entityNum) {
        // Maps field key to localized display name for every base-data field whose referenced
        // entity is bos_user. Header fields use their own key, while entry fields are keyed
        // "entry.field" and named "EntryName.FieldName". Only one entry level is scanned. An empty
        // entityNum returns an empty map, without the "id" entry.
        Map<String, String> result = new HashMap<>(16);
        if (StringUtils.isEmpty(entityNum)) {
            return result;
        }

        // The metadata comes from EntityMetadataCache; every later property read works on this
        // entity type.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();

        for (IDataEntityProperty property : properties) {

            if (property instanceof BasedataProp) {
                BasedataProp prop = (BasedataProp)property;
                String baseEntityId = prop.getBaseEntityId();
                // Only references to the bos_user entity count; any other base-data field is
                // skipped.
                if (!"bos_user".equals(baseEntityId)) {
                    // 不是人员
                    continue;
                }
                String fieldNum = property.getName();
                String fieldName = property.getDisplayName().getLocaleValue();
                result.put(fieldNum, fieldName);
            } else if (property instanceof EntryProp) {
                EntryProp prop = (EntryProp)property;
                String entryNum = prop.getName();
                String entryName = prop.getDisplayName().getLocaleValue();

                DataEntityPropertyCollection entryProperties = prop.getItemType().getProperties();
                for (IDataEntityProperty entryProperty : entryProperties) {
                    if (entryProperty instanceof BasedataProp) {
                        BasedataProp entryProp = (BasedataProp)entryProperty;
                        String baseEntityId = entryProp.getBaseEntityId();
                        if (!"bos_user".equals(baseEntityId)) {
                            // 不是人员
                            continue;
                        }
                        // Example: entry "entryentity" holding the user field "creator" gives the
                        // key "entryentity.creator" and the name "<entry name>.<field name>" in
                        // the current locale.
                        String fieldNum = entryNum + "." + entryProperty.getName();
                        String fieldName =
                            entryName + "." + entryProperty.getDisplayName().getLocaleValue();

                        result.put(fieldNum, fieldName);
                    }
                }
            }
        }

        // 单据本身
        result.put("id", ResManager
            .loadKDString("单据本身", "PermCommonUtil_3", "bos-permission-cache", new Object[0]));

        // For any non-empty entityNum the map always ends with the key "id", labelled as the bill
        // itself, so the result is never empty.
        return result;
    }

    /**
     * 获取指定实体所有基础资料类型<br>
     *
     * @param entityNums
     * @return
     */
    @SdkInternal
    public static Set<String> getEntityBaseDataType(List<String> entityNums) {
        // Collects the base entity ids referenced by base-data fields of all given entities, in
        // the header and one entry level down. An id is kept only when that base entity's own
        // primary key has DB type java.sql.Types.BIGINT. An empty or null list returns an empty
        // set.
        Set<String> baseDataTypes = new HashSet<>(16);
        if (CollectionUtils.isEmpty(entityNums)) {
            return baseDataTypes;
        }

        for (String entityNum : entityNums) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
            DataEntityPropertyCollection properties = mainEntityType.getProperties();

            for (IDataEntityProperty property : properties) {

                if (property instanceof BasedataProp) {
                    BasedataProp prop = (BasedataProp)property;
                    String baseEntityId = prop.getBaseEntityId();
                    // Each referenced base entity's metadata is loaded just to read its primary
                    // key type. A base entity referenced many times is looked up each time, but
                    // the set keeps it once.
                    MainEntityType baseEntityType =
                        EntityMetadataCache.getDataEntityType(baseEntityId);
                    int dbType = baseEntityType.getPrimaryKey().getDbType();
                    if (dbType != Types.BIGINT) {
                        // 主键不是长整型
                        continue;
                    }
                    baseDataTypes.add(baseEntityId);
                } else if (property instanceof EntryProp) {
                    EntryProp prop = (EntryProp)property;

                    DataEntityPropertyCollection entryProperties =
                        prop.getItemType().getProperties();
                    for (IDataEntityProperty entryProperty : entryProperties) {
                        if (entryProperty instanceof BasedataProp) {
                            BasedataProp entryProp = (BasedataProp)entryProperty;
                            String baseEntityId = entryProp.getBaseEntityId();
                            MainEntityType baseEntityType =
                                EntityMetadataCache.getDataEntityType(baseEntityId);
                            int dbType = baseEntityType.getPrimaryKey().getDbType();
                            if (dbType != Types.BIGINT) {
                                // 主键不是长整型
                                continue;
                            }
                            // Entry-level references pass the same BIGINT key check as header
                            // fields before they are added.
                            baseDataTypes.add(baseEntityId);
                        }
                    }
                }
            }
        }
        // The input entity numbers are added without any key-type check, so the result always
        // holds every distinct input.
        baseDataTypes.addAll(entityNums);

        return baseDataTypes;
    }

    /**
     * 获取指定实体所有基础资料字段列表<br>
     *
     * @param entityNum
     * @return
     */
    @SdkInternal
    public static Map<String, String> getEntityBaseDataField(String entityNum) {
        // Like getEntityUserFieldMap, but it keeps every base-data field, whatever entity it
        // references and whatever that entity's key type. Keys and names use the same
        // "entry.field" form for entry fields. An empty input returns an empty map.
        Map<String, String> result = new HashMap<>(16);
        if (StringUtils.isEmpty(entityNum)) {
            return result;
        }

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();

        for (IDataEntityProperty property : properties) {
            if (property instanceof BasedataProp) {
                BasedataProp prop = (BasedataProp)property;
                String fieldNum = property.getName();
                String fieldName = property.getDisplayName().getLocaleValue();
                result.put(fieldNum, fieldName);
            } else if (property instanceof EntryProp) {
                EntryProp prop = (EntryProp)property;
                String entryNum = prop.getName();
                String entryName = prop.getDisplayName().getLocaleValue();

                DataEntityPropertyCollection entryProperties = prop.getItemType().getProperties();
                for (IDataEntityProperty entryProperty : entryProperties) {
                    if (entryProperty instanceof BasedataProp) {
                        BasedataProp entryProp = (BasedataProp)entryProperty;
                        // Entry fields are keyed "entryNum.fieldName"; a header field with the
                        // same short name therefore never collides with it.
                        String fieldNum = entryNum + "." + entryProperty.getName();
                        String fieldName =
                            entryName + "." + entryProperty.getDisplayName().getLocaleValue();

                        result.put(fieldNum, fieldName);
                    }
                }
            }
        }

        // 单据本身
        result.put("id", ResManager
            .loadKDString("单据本身", "PermCommonUtil_3", "bos-permission-cache", new Object[0]));

        // "id" is added last, as in the user-field map, labelled as the bill itself.
        return result;
    }

    /**
     * 获取指定实体所有基础资料字段列表 （fieldNumber,fieldName,baseDataId）<br>
     *
     * @param entityNum
     * @return
     */
    @SdkInternal
    public static List<String[]> getEntityBaseDataFieldInfo(String entityNum) {
        // Returns one array per base-data field whose referenced entity has a BIGINT primary key,
        // in property order: [field key, display name, base entity id]. Unlike the map variants,
        // no "id" row is added, and a field referenced twice appears twice. An empty entityNum
        // returns an empty list.
        List<String[]> result = new ArrayList<>(10);
        if (StringUtils.isEmpty(entityNum)) {
            return result;
        }

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();

        for (IDataEntityProperty property : properties) {

            if (property instanceof BasedataProp) {
                BasedataProp prop = (BasedataProp)property;
                String baseEntityId = prop.getBaseEntityId();
                MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                int dbType = baseEntityType.getPrimaryKey().getDbType();
                if (dbType != Types.BIGINT) {
                    // 主键不是长整型
                    continue;
                }

                String fieldNum = property.getName();
                String fieldName = property.getDisplayName().getLocaleValue();
                // Example: a header field "fieldA" referencing base entity "baseX" yields
                // {"fieldA", its display name, "baseX"}.
                result.add(new String[] {fieldNum, fieldName, baseEntityId});
            } else if (property instanceof EntryProp) {
                EntryProp prop = (EntryProp)property;
                String entryNum = prop.getName();
                String entryName = prop.getDisplayName().getLocaleValue();

                DataEntityPropertyCollection entryProperties = prop.getItemType().getProperties();
                for (IDataEntityProperty entryProperty : entryProperties) {
                    if (entryProperty instanceof BasedataProp) {
                        BasedataProp entryProp = (BasedataProp)entryProperty;

                        String baseEntityId = entryProp.getBaseEntityId();
                        MainEntityType baseEntityType =
                            EntityMetadataCache.getDataEntityType(baseEntityId);
                        int dbType = baseEntityType.getPrimaryKey().getDbType();
                        if (dbType != Types.BIGINT) {
                            // 主键不是长整型
                            continue;
                        }

                        String fieldNum = entryNum + "." + entryProperty.getName();
                        String fieldName =
                            entryName + "." + entryProperty.getDisplayName().getLocaleValue();
                        // Entry rows keep the dotted form, e.g. {"entryentity.fieldA", "<entry
                        // name>.<field name>", "baseX"}.
                        result.add(new String[] {fieldNum, fieldName, baseEntityId});
                    }
                }
            }
        }

        return result;
    }

    /**
     * 将数据规则结果转化为过滤脚本
     */
    @SdkInternal
    public static String convertDataRuleResultToScript(DataRuleResult drr, long pUserId, String pAppId,
                                                       String pEntityNum) {
        // A null result, or one with no single results, yields a null script and means no filter
        // was produced.
        if (drr == null) {
            return null;
        }
        logger.debug("DataRuleResult转化为Script前的内容： " + SerializationUtils.toJsonString(drr));
        String resultScript = null;

        // The dimension field keys and org view schemes for slots "1" and "2" are read from the
        // entity. Slot 2 is used throughout only when its field key is non-empty.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
        String dimObjFieldKey1 = getCheckPermDimObjFieldKey(entityType, "1");
        String dimObjFieldKey2 = getCheckPermDimObjFieldKey(entityType, "2");
        String orgViewSchemeNum1 = getPermOrgViewScheme(entityType, "1");
        String orgViewSchemeNum2 = getPermOrgViewScheme(entityType, "2");

        boolean needDimCtrl = drr.isNeedDimCtrl();
        List<DataRuleSingleResult> singleResultList = drr.getSingleResultList();
        if (CollectionUtils.isEmpty(singleResultList)) {
            return null;
        }

        // allDimObjIds1 and allDimObjIds2 gather every dimension id covered by any rule. They are
        // filled only while hasEnabledDataRuleLoadCorrect is false, and they feed the trailing
        // "not in" clause.
        Set<Long> allDimObjIds1 = new HashSet<>(16);
        Set<Long> allDimObjIds2 = new HashSet<>(16);
        // 缓存：维度对象ID_视图方案 -> 下级组织
        Map<String, Set<Long>> subInfo = new HashMap<>(16);
        // The root org id marks the one case where a rule covers all orgs: the root with
        // include-subordinates.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        boolean existRootIncludeSubInOneSituation = false;
        // When this flag is true, the per-rule ids are not gathered and the trailing clause for
        // unruled dimension objects is never appended.
        boolean hasEnabledDataRuleLoadCorrect = hasEnabledDataRuleLoadCorrect();

        for (DataRuleSingleResult drsr : singleResultList) {
            if (drsr == null) {
                continue;
            }
            String ruleJson = drsr.getFilterJson();
            String curRuleScript = null;
            // An all-range rule contributes " 1=1 ". Any other rule with empty JSON is skipped
            // entirely, including its dimension ids.
            if (drsr.isAllRangeFlag()) {
                curRuleScript = " 1=1 ";
            } else {
                if (StringUtils.isEmpty(ruleJson)) {
                    continue;
                }
                if (StringUtils.isNotEmpty(ruleJson)) {
                    curRuleScript = getDataRuleScriptFromJson(pAppId, entityType, ruleJson);
                }
            }

            // With dimension control, each rule's script is limited to the dimension objects that
            // rule was granted for. Those objects are expanded to their subordinates where
            // include-sub is set.
            if (needDimCtrl) {
                boolean existRootOrgIncludeSubOrg = false;
                Map<Long, Boolean> dimObjIncludeSubInfo = drsr.getDimObjIncludeSubInfo();
                Set<Long> oneRuleAllDimObjIds1 = new HashSet<>(16);
                Set<Long> oneRuleAllDimObjIds2 = new HashSet<>(16);
                if (!CollectionUtils.isEmpty(dimObjIncludeSubInfo)) {
                    for (Map.Entry<Long, Boolean> entry : dimObjIncludeSubInfo.entrySet()) {
                        Long tempDimObjId = entry.getKey();
                        // Null and zero ids are ignored, and a null include-sub flag counts as
                        // false.
                        if (tempDimObjId != null && tempDimObjId.longValue() != 0L) {
                            Boolean includeSub = entry.getValue();
                            if (includeSub == null) {
                                includeSub = Boolean.FALSE;
                            }
                            // 根组织且包含下级，不再做维度过滤
                            if (tempDimObjId.longValue() == rootOrgId && includeSub) {
                                existRootOrgIncludeSubOrg = true;
                                break;
                            }
                            if (includeSub) {
                                // Subordinates are fetched once per id and view scheme, then
                                // cached in subInfo under "id_scheme". The id itself is always
                                // added, plus any subordinates. Example: id 100 whose subordinates
                                // are {101, 102} under scheme 1 gives {100, 101, 102} for slot 1.
                                String tempDimObjIdView1 = String.valueOf(tempDimObjId) + "_" + orgViewSchemeNum1;
                                Set<Long> subDimObjIds = subInfo.get(tempDimObjIdView1);
                                if (subDimObjIds == null) {
                                    List<Long> tempDimObjIds = new ArrayList<>(10);
                                    tempDimObjIds.add(tempDimObjId);
                                    List<Long> tempAllSubOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(
                                        orgViewSchemeNum1, tempDimObjIds, false, true);
                                    if (CollectionUtils.isEmpty(tempAllSubOrgIds)) {
                                        tempAllSubOrgIds = new ArrayList<>(10);
                                    }
                                    subDimObjIds = new HashSet<>(tempAllSubOrgIds);
                                    subInfo.put(tempDimObjIdView1, subDimObjIds);
                                }
                                if (subDimObjIds.isEmpty()) {
                                    oneRuleAllDimObjIds1.add(tempDimObjId);
                                } else {
                                    oneRuleAllDimObjIds1.add(tempDimObjId);
                                    oneRuleAllDimObjIds1.addAll(subDimObjIds);
                                }

                                // Slot 2 repeats the same expansion with the second view scheme,
                                // so the same id may expand to a different subordinate set.
                                if (StringUtils.isNotEmpty(dimObjFieldKey2)) {
                                    String tempDimObjIdView2 = String.valueOf(tempDimObjId) + "_" + orgViewSchemeNum2;
                                    Set<Long> subDimObjIds2 = subInfo.get(tempDimObjIdView2);
                                    if (subDimObjIds2 == null) {
                                        List<Long> tempDimObjIds = new ArrayList<>(10);
                                        tempDimObjIds.add(tempDimObjId);
                                        List<Long> tempAllSubOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(
                                            orgViewSchemeNum2, tempDimObjIds, false, true);
                                        if (CollectionUtils.isEmpty(tempAllSubOrgIds)) {
                                            tempAllSubOrgIds = new ArrayList<>(10);
                                        }
                                        subDimObjIds2 = new HashSet<>(tempAllSubOrgIds);
                                        subInfo.put(tempDimObjIdView2, subDimObjIds2);
                                    }
                                    if (subDimObjIds2.isEmpty()) {
                                        oneRuleAllDimObjIds2.add(tempDimObjId);
                                        continue;
                                    }
                                    oneRuleAllDimObjIds2.add(tempDimObjId);
                                    oneRuleAllDimObjIds2.addAll(subDimObjIds2);
                                }
                                // An included id skips the plain add below, because both slots
                                // have already been handled for it.
                                continue;
                            }
                            // Without include-sub, the id goes into both slots unchanged.
                            oneRuleAllDimObjIds1.add(tempDimObjId);
                            oneRuleAllDimObjIds2.add(tempDimObjId);
                        }
                    }
                }

                // Each rule's script starts as " 1=1 " and is replaced in both branches below.
                String curScript = " 1=1 ";
                if (existRootOrgIncludeSubOrg) {
                    curScript = curRuleScript;
                    existRootIncludeSubInOneSituation = true;
                } else {
                    String orgFilterScript = null;
                    // Several ids give "key.id in (a,b,c) ", and a single id gives "key.id = a".
                    // Because the ids come from a set, their order in the list is not fixed.
                    // Example: key "fieldA" and {100, 101} gives "fieldA.id in (100,101) ".
                    if (oneRuleAllDimObjIds1.size() > 1) {
                        Set<String> strOneRuleAllDimObjId1s = oneRuleAllDimObjIds1.stream().map(String::valueOf)
                            .collect(Collectors.toSet());
                        String oneRuleAllDimObjIds1Str = String.join(",", strOneRuleAllDimObjId1s);
                        orgFilterScript = new StringBuilder(dimObjFieldKey1).append(".id").append(" in (")
                            .append(oneRuleAllDimObjIds1Str).append(") ").toString();
                    } else if (oneRuleAllDimObjIds1.size() == 1) {
                        Long tempDimObjId = oneRuleAllDimObjIds1.iterator().next();
                        orgFilterScript = new StringBuilder(dimObjFieldKey1).append(".id").append(" = ")
                            .append(tempDimObjId).toString();
                    }

                    // The slot 2 condition is OR-ed onto slot 1, so a row matches through either
                    // dimension field. Example: "fieldA.id = 100 or (fieldB.id = 100) ".
                    if (StringUtils.isNotEmpty(dimObjFieldKey2)) {
                        if (oneRuleAllDimObjIds2.size() > 1) {
                            Set<String> strOneRuleAllDimObjId2s = oneRuleAllDimObjIds2.stream().map(String::valueOf)
                                .collect(Collectors.toSet());
                            String oneRuleAllDimObjIds2Str = String.join(",", strOneRuleAllDimObjId2s);
                            orgFilterScript = new StringBuilder(orgFilterScript).append(" or (")
                                .append(dimObjFieldKey2).append(".id").append(" in (")
                                .append(oneRuleAllDimObjIds2Str).append(")) ").toString();
                        } else if (oneRuleAllDimObjIds2.size() == 1) {
                            Long tempDimObjId = oneRuleAllDimObjIds2.iterator().next();
                            orgFilterScript = new StringBuilder(orgFilterScript).append(" or (")
                                .append(dimObjFieldKey2).append(".id").append(" = ").append(tempDimObjId)
                                .append(") ").toString();
                        }
                    }

                    // The rule and org conditions are joined as "rule and (org)". If the rule
                    // script is empty, the org condition alone stands for the rule.
                    if (StringUtils.isNotEmpty(curRuleScript)) {
                        curScript = new StringBuilder(curRuleScript).append(" and (").append(orgFilterScript)
                            .append(')').toString();
                    } else {
                        curScript = orgFilterScript;
                    }
                }

                // Per-rule scripts are OR-ed, with the result so far wrapped each time: A, then
                // (A) or (B), then ((A) or (B)) or (C).
                if (StringUtils.isEmpty(resultScript)) {
                    resultScript = curScript;
                } else {
                    resultScript = new StringBuilder("(").append(resultScript).append(") or (").append(curScript)
                        .append(')').toString();
                }
                // The ids of this rule join the global sets only while the flag is off, because
                // they are needed only for the trailing clause.
                if (!hasEnabledDataRuleLoadCorrect) {
                    allDimObjIds1.addAll(oneRuleAllDimObjIds1);
                    allDimObjIds2.addAll(oneRuleAllDimObjIds2);
                }
                continue;
            }

            // Without dimension control, rule scripts are chained as "A or (B) or (C)", and the
            // first script is not wrapped in parentheses.
            if (StringUtils.isEmpty(resultScript)) {
                resultScript = curRuleScript;
                continue;
            }
            resultScript = new StringBuilder(resultScript).append(" or (").append(curRuleScript).append(')')
                .toString();
        }

        // 未配置数据规则的维度对象，不受数据规则限制
        if (needDimCtrl && !existRootIncludeSubInOneSituation && !hasEnabledDataRuleLoadCorrect
            && StringUtils.isNotEmpty(resultScript)) {
            // The trailing clause is added only when four things hold: dimension control is on, no
            // rule had the root with include-sub, the flag is off, and a script exists. It ORs in
            // rows whose dimension ids lie outside every id seen in the rules. Example: "... or
            // (fieldA.id not in (100,101) and (fieldB.id not in(100)))".
            Set<String> strAllDimObjIds1 = allDimObjIds1.stream().map(String::valueOf).collect(Collectors.toSet());
            String allDimObjIds1Str = String.join(",", strAllDimObjIds1);
            Set<String> strAllDimObjIds2 = allDimObjIds2.stream().map(String::valueOf).collect(Collectors.toSet());
            String allDimObjIds2Str = String.join(",", strAllDimObjIds2);
            String orgFilterScript = new StringBuilder(dimObjFieldKey1).append(".id").append(" not in (")
                .append(allDimObjIds1Str).append(") ").toString();
            if (StringUtils.isNotEmpty(dimObjFieldKey2)) {
                orgFilterScript = new StringBuilder(orgFilterScript).append(" and (").append(dimObjFieldKey2)
                    .append(".id").append(" not in(").append(allDimObjIds2Str).append("))").toString();
            }
            resultScript = new StringBuilder(resultScript).append(" or (").append(orgFilterScript).append(')')
                .toString();
        }

        // The final script is logged at debug level next to the serialized input logged at entry,
        // so both can be compared when tracing a rule.
        logger.debug("DataRuleResult转化为Script后： " + resultScript);
        return resultScript;
    }

    /**
     * 判断当前启用的管理员策略是否为超级管理员策略
     * 
     * @return boolean
     */
    @SdkInternal
    public static boolean isSuperAdminStrategy() {
        // Compares the enabled admin scheme id with PermHelperConst.SUPERADMIN_STRATEGY_ID; the
        // Long from cunrrentAdminStrategy is unboxed for the comparison.
        long adminSchemeId = cunrrentAdminStrategy();
        return adminSchemeId == PermHelperConst.SUPERADMIN_STRATEGY_ID;
    }

    /**
     * 当前启用的管理员策略ID<br>
     *
     * @return
     */
    @SdkInternal
    public static Long cunrrentAdminStrategy() {
        // Loads the single admin scheme whose enable field is true from the business-data cache,
        // reading its id and entry admin types, and returns that id.
        DynamicObject adminScheme = BusinessDataServiceHelper.loadSingleFromCache("perm_adminscheme",
            "id,entryentity.admintype", new QFilter[] {new QFilter("enable", "=", Boolean.TRUE)});
        return adminScheme.getLong("id");
    }

}
