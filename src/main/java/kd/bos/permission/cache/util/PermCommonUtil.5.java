/*
 * Holds static helpers for the permission cache layer: validity-window checks on start and end
 * dates, turning saved data-rule filter JSON or FilterCondition objects into a QFilter or a filter
 * script, and reading global permission switches. Every filter conversion first runs
 * replacePermFilterCondition, which rewrites "my has right" comparison rows into plain IN-style
 * rows holding the current user's permitted dimension ids, then lets the common service rewrite
 * user-handover rows, and only then hands the condition to a FilterBuilder. The switch readers go
 * to cached entity data, the thread cache or CacheMrg before querying.
 */
package kd.bos.permission.cache.util;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterBuilderParameter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.common.factory.PermCommonServiceFactory;
import kd.bos.permission.common.service.PermCommonService;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

public class PermCommonUtil {

    private final static Log logger = LogFactory.getLog(PermCommonUtil.class);

    /**
     * Closes every non-null argument in order; null entries and an empty call are skipped without
     * error.
     */
    public static void closeDataSet(DataSet... dataSets) {
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * True only for the exact id 10; userId must be non-null because equals is called on it.
     */
    public static boolean isCosmicUser(Long userId) {
        if (userId.equals(10L)) {
            return true;
        }
        return false;
    }

    @SdkInternal
    public static QFilter getQFilterFromEntNumRuleJson(String pEntityNum, String ruleJsonStr) {
        // An empty rule string returns null before any entity metadata is loaded.
        if (StringUtils.isEmpty(ruleJsonStr)) {
            return null;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
        return getQFilterFromFilterGridJsonStr(entityType, ruleJsonStr);
    }

    @SdkInternal
    public static Date getDefaultEndTime() {
        // 2999-12-31 23:59:59
        Date date = new Date();
        // Date.setYear takes the year minus 1900 and setMonth is zero-based, so 1099 and 11 give
        // December of 2999; the millisecond part is left from the current time.
        date.setYear(1099);
        date.setMonth(11);
        date.setDate(31);
        date.setHours(23);
        date.setMinutes(59);
        date.setSeconds(59);
        long milliseconds = date.getTime();
        // When the leftover milliseconds exceed 500 they are cut by 500, e.g. a remainder of 750
        // becomes 250; at 500 or below the value is kept.
        long mod = milliseconds % 1000;
        if (mod > 500) {
            milliseconds -= 500;
            date.setTime(milliseconds);
        }
        return date;
    }

    /**
     * Checks expiry against the current time.
     */
    @SdkInternal
    public static boolean isExpireTime(Date startTime, Date endTime) {
        return isExpireTime(new Date(), startTime, endTime);
    }

    /**
     * Only the end time decides expiry: no end time means never expired, even when a start time is
     * set, and the start time is never compared.
     */
    @SdkInternal
    public static boolean isExpireTime(Date specificDate, Date startTime, Date endTime) {
        if (startTime == null && endTime == null) {
            return false;
        } else if (startTime == null && endTime != null) {
            return specificDate.after(endTime);
        } else if (startTime != null && endTime == null) {
            return false;
        }
        return specificDate.after(endTime);
    }

    /**
     * Both bounds are exclusive: a date equal to startTime or endTime counts as outside the
     * window, and missing bounds are open-ended.
     */
    @SdkInternal
    public static boolean isInValidateTime(Date specificDate, Date startTime, Date endTime) {
        if (startTime == null && endTime == null) {
            return true;
        }

        if (startTime == null) {
            return specificDate.before(endTime);
        }
        if (endTime == null) {
            return specificDate.after(startTime);
        }

        return specificDate.after(startTime) && specificDate.before(endTime);
    }

    @SdkInternal
    public static boolean isInValidateTime(Date startTime, Date endTime) {
        Date now = new Date();
        return isInValidateTime(now, startTime, endTime);
    }

    /**
     * Returns localized error messages; an empty list means the dates passed or the check is
     * switched off.
     */
    @SdkInternal
    public static List<String> checkValidateTime(Date startTime, Date endTime, Map<String, Object> paramMap) {
        List<String> list = new ArrayList<>(10);
        // A value in paramMap overrides isEnableValidateTime, so callers can skip the lookup; the
        // stored object must be a Boolean or the cast fails.
        boolean enableValidateTime = null == paramMap.get("enableValidateTime") ? isEnableValidateTime() : (boolean) paramMap.get("enableValidateTime");
        if (!enableValidateTime) {
            return list;
        }
        // Start and end are checked on their own, so one row can collect several messages, e.g. an
        // end time in the past that is also before the start time.
        if (null != startTime && startTime.before(DateUtil.toDate("1900-01-01 00:00:00", "yyyy-MM-dd HH:mm:ss"))) {
            list.add(ResManager.loadKDString("生效时间不能小于1900-01-01 00:00:00。", "PermCommonUtil_6", "bos-permission-cache"));
        }
        if (null != endTime) {
            if (endTime.after(DateUtil.toDate("2999-12-31 23:59:59", "yyyy-MM-dd HH:mm:ss"))) {
                list.add(ResManager.loadKDString("失效时间不能大于2999-12-31 23:59:59。", "PermCommonUtil_7", "bos-permission-cache"));
            }
            if (endTime.before(new Date())) {
                list.add(ResManager.loadKDString("“失效时间”需大于当前时间。", "PermCommonUtil_8", "bos-permission-cache"));
            }
        }
        // Equal start and end times are rejected as well, since compareTo returns 0.
        if (null != startTime && null != endTime && startTime.compareTo(endTime) >= 0) {
            list.add(ResManager.loadKDString("“生效时间”需小于“失效时间”。", "PermCommonUtil_9", "bos-permission-cache"));
        }
        return list;
    }

    /**
     * Gives the cache lifetime in seconds, capped at CacheMrg's expire time; a missing date or an
     * already passed end time falls back to that full expire time.
     */
    @SdkInternal
    public static int calcRemainExpireTime(Date specificDate, Date endTime) {
        if (specificDate == null || endTime == null) {
            return CacheMrg.getExpireTime();
        }

        long remainTime = endTime.getTime() - specificDate.getTime();
        if (remainTime <= 0L) {
            // 剩余有效时间已不大于0时，按默认过期时间缓存
            return CacheMrg.getExpireTime();
        }
        int expireTimeInSec = CacheMrg.getExpireTime();
        // Example: expire time 3600 s gives 3,600,000 ms; a remaining 90,500 ms is below that, so
        // the result is 90 seconds, truncated.
        long expireTimeInMillSec = 1000 * expireTimeInSec;
        if (remainTime >= expireTimeInMillSec) {
            return expireTimeInSec;
        } else {
            return (int) remainTime / 1000;
        }
    }

    @SdkInternal
    public static int calcRemainExpireTime(Date endTime) {
        Date now = new Date();
        return calcRemainExpireTime(now, endTime);
    }

    /**
     * Deserializes the JSON into a FilterCondition and uses the appId-less conversion, so
     * permission lookups get a null appId.
     */
    @SdkInternal
    public static QFilter getQFilterFromFilterGridJsonStr(MainEntityType entityType, String ruleJsonStr) {
        if (StringUtils.isEmpty(ruleJsonStr)) {
            return null;
        }

        FilterCondition fc = (FilterCondition) SerializationUtils.fromJsonString(ruleJsonStr, FilterCondition.class);
        return getQFilterFromFilterCondition(entityType, fc);
    }

    /**
     * Same as the two-argument form but passes appId on to the permission service during the "my
     * has right" rewrite.
     */
    @SdkInternal
    public static QFilter getQFilterFromFilterGridJsonStr(String appId, MainEntityType entityType, String ruleJsonStr) {
        if (StringUtils.isEmpty(ruleJsonStr)) {
            return null;
        }
        FilterCondition fc = (FilterCondition) SerializationUtils.fromJsonString(ruleJsonStr, FilterCondition.class);
        return getQFilterFromFilterCondition(appId, entityType, fc);
    }

    @SdkInternal
    public static QFilter getQFilterFromEntNumFilterCondition(String pEntityNum, FilterCondition fc) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
        return getQFilterFromFilterCondition(entityType, fc);
    }

    /**
     * Rewrites permission rows with mustQueryDimId true, so the resulting QFilter holds real
     * permitted ids rather than placeholder values.
     */
    @SdkInternal
    public static QFilter getQFilterFromFilterCondition(MainEntityType entityType, FilterCondition fc) {
        if (fc == null) {
            return null;
        }
        fc = replacePermFilterCondition(null, null, entityType, true, fc, false);
        // The builder gets fresh time and user services before buildFilter, and getQFilter is read
        // only after the build has run.
        FilterBuilder builder = new FilterBuilder(entityType, fc);
        builder.setTimeService(new TimeService());
        builder.setUserService(new UserService());
        builder.buildFilter();
        QFilter resultFilter = builder.getQFilter();
        return resultFilter;
    }


    /**
     * Identical to the overload above except that appId reaches getAllPermOrgs.
     */
    @SdkInternal
    public static QFilter getQFilterFromFilterCondition(String appId, MainEntityType entityType, FilterCondition fc) {
        if (fc == null) {
            return null;
        }
        fc = replacePermFilterCondition(null, appId, entityType, true, fc, false);
        FilterBuilder builder = new FilterBuilder(entityType, fc);

        builder.setTimeService(new TimeService());
        builder.setUserService(new UserService());

        builder.buildFilter();
        QFilter resultFilter = builder.getQFilter();
        return resultFilter;
    }

    /**
     * 将“我的有权XX”这类特殊比较类型转换为普通的数据规则条件（包含于等）。
     *
     * @param appId
     * @param entityType
     * @param fc
     * @param mustQuery
     * @return
     */
    @SdkInternal
    public static FilterCondition replaceMyHasRight(String appId, MainEntityType entityType, FilterCondition fc, boolean mustQuery) {
        // The rows are changed in place, so the passed FilterCondition is itself altered and
        // returned.
        List<SimpleFilterRow> filterList = fc.getFilterRow();
        // 先取出所有启用的控制策略
        PermCtrlTypeReq req = new PermCtrlTypeReq(null, Sets.newHashSet("1"), null, null, null);
        Map<String, PermCtrlType> permCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(req);
        Set<Long> dimIdSet = null;

        String orgView = null;
        // Fixed permission item id sent with every getAllPermOrgs call below.
        String permItemId = "47150e89000000ac";
        long currUserId = RequestContext.get().getCurrUserId();

        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();

        // orgView and dimIdSet live outside the loop; orgView is set only by organization rows and
        // is only read by them.
        Iterator<SimpleFilterRow> iterator = filterList.iterator();
        while (iterator.hasNext()) {
            SimpleFilterRow sfr = iterator.next();
            String compType = sfr.getCompareType();
            // 只处理带“我的有权”前缀的比较类型
            if (!compType.contains("perm_myhasright_")) {
                continue;
            }
            String orgnlFieldKey = sfr.getFieldName();
            String fieldKey = orgnlFieldKey;
            {
                // Drops the last dotted segment to get the base field, e.g. "org.name" becomes
                // "org"; a key with no dot, or one starting with a dot, stays whole.
                int i = orgnlFieldKey.lastIndexOf('.');
                if (i > 0) {
                    fieldKey = orgnlFieldKey.substring(0, i);
                }
            }
            // 去掉前缀，得到真实控制策略
            String dimType = compType.replace("perm_myhasright_", "");
            // Rows whose stripped type is not among the fetched control types are left untouched.
            PermCtrlType permCtrlType = permCtrlTypeMap.get(dimType);
            if (null == permCtrlType) {
                continue;
            }
            String entityNum = entityType.getName();
            PermissionService permService = (PermissionService) ServiceFactory.getService(PermissionService.class);
            HasPermOrgResult hasPermOrgResult = null;
            // 组织
            if (Objects.equals("bos_org", dimType)) {
                // Organization rows use the view scheme that the field declares; with mustQuery
                // and all-org permission, every organization in that view is added to the result's
                // id list.
                orgView = getPermOrgViewSchemeByOrgField(entityNum, fieldKey);
                hasPermOrgResult = permService.getAllPermOrgs(currUserId, dimType, orgView, true, appId, entityNum, permItemId);
                if (mustQuery && hasPermOrgResult.hasAllOrgPerm()) {
                    hasPermOrgResult.getHasPermOrgs().addAll(OrgUnitServiceHelper.getAllOrg(orgView));
                }
                // The compare type is chosen by field kind: first business organization, material
                // class, or plain IN for any other field.
                if (ifFirstOrgProp(orgnlFieldKey, allFields)) {
                    //是不是第一业务组织
                    sfr.setCompareType(CompareTypeEnum.ORGIN.getId());
                } else if (ifItemClassProp(orgnlFieldKey, allFields)) {
                    //是不是物料分类
                    sfr.setCompareType(CompareTypeEnum.ITEMCLASSIN.getId());
                } else {
                    //其它
                    sfr.setCompareType(CompareTypeEnum.IN.getId());
                }
            } else {
                // 非组织的话
                hasPermOrgResult = permService.getAllPermOrgs(currUserId, dimType, null, false, appId, entityNum, permItemId);
                sfr.setCompareType(CompareTypeEnum.IN.getId());
            }
            // 更新比较类型描述
            sfr.setCompareTypeDesc(DrHelper.getMyHasRightPrefixDesc() + permCtrlType.getName());

            //处理值，value, valuedesc

            String fieldName = sfr.getFieldName();
            // The field is pointed at its id property, e.g. "org.name" becomes "org.id", so the
            // ids placed in the value list match it.
            if (fieldName.contains(".")) {
                fieldName = fieldName.substring(0, fieldName.lastIndexOf('.')) + ".id";
                sfr.setFieldName(fieldName);
            }
            List<FilterValue> valueList = new ArrayList<>();
            boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
            // Without mustQuery no ids are fetched into the row: both the all-permission and the
            // limited case store the single value "999" and move to the next row.
            if (!mustQuery && hasAllOrgPerm) {
                // 有全组织权限的话
                FilterValue fv = new FilterValue();
                fv.setId(Uuid16.create().toString());
                fv.setValue("999");
                valueList.add(fv);
                sfr.setValue(valueList);
                continue;
            } else if (!mustQuery && !hasAllOrgPerm) {
                FilterValue fv = new FilterValue();
                fv.setId(Uuid16.create().toString());
                fv.setValue("999");
                valueList.add(fv);
                sfr.setValue(valueList);
                continue;
            } else {
                // With mustQuery the ids are copied into a new set, so duplicates from the service
                // collapse and the result's own list is not changed further.
                dimIdSet = new HashSet<>(hasPermOrgResult.getHasPermOrgs());
                // Only organization rows without all-org permission are narrowed by filterOrgDuty,
                // which uses the same orgView; an empty outcome becomes the single value "-1".
                if (mustQuery && !hasAllOrgPerm && Objects.equals("bos_org", dimType)) {
                    // 根据任职资格过滤掉多余的组织
                    IOrgService orgService = (IOrgService) ServiceFactory.getService(IOrgService.class);
                    List<Long> dimIdList = orgService.filterOrgDuty(new ArrayList<>(dimIdSet), orgView);
                    dimIdSet = new HashSet<>(dimIdList);
                }
                // 将dimid加到value中
                if (null == dimIdSet || dimIdSet.isEmpty()) {
                    // 表明没有任何权限
                    FilterValue fv = new FilterValue();
                    fv.setId(Uuid16.create().toString());
                    fv.setValue("-1");
                    valueList.add(fv);
                } else {
                    for (Long dimId : dimIdSet) {
                        FilterValue fv = new FilterValue();
                        fv.setId(Uuid16.create().toString());
                        fv.setValue(String.valueOf(dimId));
                        valueList.add(fv);
                    }
                }
                sfr.setValue(valueList);
            }
        }
        // Returns the same FilterCondition instance that was passed in.
        return fc;
    }

    /**
     * @param pEntityNum
     * @param fc
     * @see #validateFilterCondition(String, FilterCondition, boolean)
     */
    @SdkInternal
    @Deprecated
    public static void validateFilterCondition(String pEntityNum, FilterCondition fc) {
        // Delegates with ruleSave false.
        validateFilterCondition(pEntityNum, fc, false);
    }

    /**
     * Loads the entity metadata by number, then validates with the given ruleSave flag.
     */
    @SdkInternal
    public static void validateFilterCondition(String pEntityNum, FilterCondition fc, boolean ruleSave) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
        validateFilterCondition(entityType, fc, ruleSave);
    }

    /**
     * @see #validateFilterCondition(MainEntityType, FilterCondition, boolean)
     * @param entityType
     * @param fc
     */
    @SdkInternal
    @Deprecated
    public static void validateFilterCondition(MainEntityType entityType, FilterCondition fc) {
        validateFilterCondition(entityType, fc, false);
    }

    /**
     * A null condition returns quietly; otherwise fc is rewritten without querying ids, then a
     * builder is built and its result discarded, so the method's effects are the rewrite and
     * whatever buildFilter does.
     */
    @SdkInternal
    public static void validateFilterCondition(MainEntityType entityType, FilterCondition fc, boolean ruleSave) {
        if (fc == null) {
            return;
        }
        // mustQueryDimId is false here, so permission rows only get the placeholder value and an
        // empty appId is passed.
        fc = replacePermFilterCondition(null, "", entityType, false, fc, ruleSave);
        FilterBuilderParameter fbp = new FilterBuilderParameter(entityType, fc);
        // Parsing is turned off on the builder parameter before buildFilter runs.
        fbp.setNeedParse(false);
        FilterBuilder builder = new FilterBuilder(fbp);
        builder.setTimeService(new TimeService());
        builder.setUserService(new UserService());
        builder.buildFilter();
    }

    /**
     * Returns the first entry of buildFilterScript after the same rewrite and build steps as the
     * QFilter conversion, with an empty appId.
     */
    @SdkInternal
    public static String getDataRuleScriptFromFilterCond(MainEntityType entityType, FilterCondition fc) {
        if (fc == null) {
            return null;
        }
        fc = replacePermFilterCondition(null, "", entityType, true, fc, false);
        FilterBuilder builder = new FilterBuilder(entityType, fc);
        builder.setTimeService(new TimeService());
        builder.setUserService(new UserService());
        builder.buildFilter();
        String dataRuleScript = builder.buildFilterScript()[0];
        return dataRuleScript;
    }


    /**
     * Parses the JSON, rewrites with mustQuery true and an empty appId, and returns null when the
     * builder yields no script.
     */
    @SdkInternal
    public static String getDataRuleScriptFromJson(MainEntityType entityType, String ruleJsonStr) {
        if (StringUtils.isEmpty(ruleJsonStr)) {
            return null;
        }
        // 构建filter
        FilterCondition fc = (FilterCondition) SerializationUtils.fromJsonString(ruleJsonStr, FilterCondition.class);
        fc = replacePermFilterCondition(null, "", entityType, true, fc, false);
        FilterBuilder builder = new FilterBuilder(entityType, fc);
        builder.setTimeService(new TimeService());
        builder.setUserService(new UserService());
        builder.buildFilter();
        String[] buildFilterScript = builder.buildFilterScript();
        // Guards against a null or empty script array before reading index 0.
        if (buildFilterScript == null || buildFilterScript.length == 0) {
            return null;
        }
        String dataRuleScript = buildFilterScript[0];
        return dataRuleScript;
    }

    /**
     * Same as the overload above, but the given appId reaches the permission lookups.
     */
    @SdkInternal
    public static String getDataRuleScriptFromJson(String appId, MainEntityType entityType, String ruleJsonStr) {
        if (StringUtils.isEmpty(ruleJsonStr)) {
            return null;
        }
        // 构建filter
        FilterCondition fc = (FilterCondition) SerializationUtils.fromJsonString(ruleJsonStr, FilterCondition.class);
        fc = replacePermFilterCondition(null, appId, entityType, true, fc, false);
        FilterBuilder builder = new FilterBuilder(entityType, fc);
        builder.setTimeService(new TimeService());
        builder.setUserService(new UserService());
        builder.buildFilter();
        String[] buildFilterScript = builder.buildFilterScript();
        if (buildFilterScript == null || buildFilterScript.length == 0) {
            return null;
        }
        String dataRuleScript = buildFilterScript[0];
        return dataRuleScript;
    }

    /**
     * 过滤条件中出现“我的有权XX”等特殊条件时，需要转化为标准条件。
     *
     * @param fc
     */
    public static FilterCondition replacePermFilterCondition(Long userId, String appId, MainEntityType entityType, boolean mustQueryDimId, FilterCondition fc, boolean ruleSave) {
        // "My has right" rows are replaced before the handover step, so the handover service sees
        // rows already converted to IN-style comparisons.
        fc = replaceMyHasRight(appId, entityType, fc, mustQueryDimId);
        // 处理用户交接相关的条件
        PermCommonService service = (PermCommonService) PermCommonServiceFactory.getService(PermCommonService.class);
        // userId and ruleSave are used only by this service call; all callers in this class pass a
        // null userId.
        fc = service.replaceUserHandOver(userId, fc, ruleSave);

        return fc;
    }

    /**
     * 已废弃，原样返回srcQFilter
     *
     * @param entityNum
     * @param srcQFilter
     * @return
     */
    @Deprecated
    @SdkInternal
    public static QFilter convertQFilter(String entityNum, QFilter srcQFilter) {
        // Ignores entityNum and returns srcQFilter unchanged.
        return srcQFilter;
    }

    @Deprecated
    @SdkInternal
    public static QFilter convertQFilter(String entityNum, QFilter srcQFilter, Map<String, QFilter> convertRuleRowMap) {
        // Ignores entityNum and the row map and returns srcQFilter unchanged.
        return srcQFilter;
    }

    @Deprecated
    @SdkInternal
    public static QFilter convertRule(MainEntityType entityType, String ruleJson, Map<String, QFilter> convertRuleMap,
                                      Map<String, QFilter> convertRuleRowMap) {
        // convertRuleMap is a caller-owned memo keyed by the raw JSON; a cached null counts as a
        // miss and is rebuilt each time.
        QFilter resultRuleQFilter = convertRuleMap.get(ruleJson);
        if (resultRuleQFilter != null) {
            return resultRuleQFilter;
        }
        // The later convertQFilter call returns q as it is, so convertRuleRowMap has no effect
        // here.
        QFilter q = getQFilterFromFilterGridJsonStr(entityType, ruleJson);
        q = convertQFilter(entityType.getName(), q, convertRuleRowMap);

        convertRuleMap.put(ruleJson, q);
        return q;
    }

    /**
     * 根据appId或appNum获取准确的appId，结果按线程缓存
     *
     * @param appIdOrNum
     * @return
     */
    public static String getAppIdFromSuspectedAppNum(String appIdOrNum) {
        // The cache key joins a fixed prefix, the account id and the input, so different accounts
        // never share an entry.
        RequestContext rc = RequestContext.get();
        String key = String.format("%s%s%s", "getAppIdFromSuspectedAppNum_", rc.getAccountId(), appIdOrNum);
        // The result is wrapped in a map so that a null lookup is cached as an empty map and is
        // not recomputed within the thread.
        Map<String, String> threadCacheMap = (Map<String, String>) ThreadCache.get(key, () -> {
            Map<String, String> map = new HashMap<>(8);
            String appId = PermCommonUtil.getAppIdFromSuspectedAppNumPri(appIdOrNum);
            if (null == appId) {
                return map;
            }
            map.put("appId", appId);
            return map;
        });
        // Gives null when the lookup found no id.
        return threadCacheMap.get("appId");
    }

    @SdkInternal
    private static String getAppIdFromSuspectedAppNumPri(String appIdOrNum) {
        // An empty input or "bos" comes back unchanged without a metadata lookup.
        if (StringUtils.isEmpty(appIdOrNum) || "bos".equals(appIdOrNum)) {
            return appIdOrNum;
        }
        AppInfo appInfo = AppHelper.getMetaAppInfo(appIdOrNum);
        // When no app metadata is found, the input is assumed to be an id already and returned as
        // is.
        return null == appInfo ? appIdOrNum : appInfo.getId();
    }

    /**
     * Reads the switch from record id 1 of perm_olddataruleenable via the cache; a missing record
     * means enabled.
     */
    @SdkInternal
    public static boolean hasEnableOldDataRule() {
        String propKey = "enable_olddatarule";
        DynamicObject dObj = BusinessDataServiceHelper.loadSingleFromCache(1L, "perm_olddataruleenable",
                propKey);
        if (dObj == null) {
            return true;
        }
        return dObj.getBoolean(propKey);
    }

    /**
     * Same record as hasEnableOldDataRule; a missing record means true, but a read error is logged
     * and gives false.
     */
    @SdkInternal
    public static boolean hasEnableRoleDataRuleNewModel() {
        String propKey = "enable_roledr_newmodel";
        DynamicObject dObj = BusinessDataServiceHelper.loadSingleFromCache(1L, "perm_olddataruleenable",
                propKey);
        if (dObj == null) {
            return true;
        }
        boolean enableFlag = false;
        try {
            enableFlag = dObj.getBoolean(propKey);
        } catch (Exception e) {
            logger.warn(e);
        }
        return enableFlag;
    }

    /**
     * 已废弃，始终返回false
     * @return
     */
    @SdkInternal
    @Deprecated
    public static boolean hasEnablePropCollapse() {
        return false;
    }

    @SdkInternal
    public static boolean hasEnableOldAdmin() {
        return hasEnableOldAdmin(null);
    }

    /**
     * The cache type comes from paraMap when given, otherwise from CacheMrg's default.
     */
    @SdkInternal
    public static boolean hasEnableOldAdmin(Map<String, Object> paraMap) {
        String type4HasEnableOldAdmin = null == paraMap || null == paraMap.get("type4HasEnableOldAdmin") ? CacheMrg.getType4HasEnableOldAdmin() : (String) paraMap.get("type4HasEnableOldAdmin");
        String key = "hasEnableOldAdmin";
        // The flag is cached as the string "true" or "false"; an empty cached value triggers a
        // query of record id 1.
        String hasEnableOldAdmin = CacheMrg.getCache(type4HasEnableOldAdmin, key);
        if (StringUtils.isNotEmpty(hasEnableOldAdmin)) {
            return Boolean.parseBoolean(hasEnableOldAdmin);
        }
        DynamicObject dObj = QueryServiceHelper.queryOne("perm_oldadminenable", "enable_admin", new QFilter("id", "=", 1L).toArray());
        // A missing record is cached and returned as true, so later calls skip the query.
        if (null == dObj) {
            CacheMrg.putCache(type4HasEnableOldAdmin, key, "true");
            return true;
        }
        boolean enable_admin = dObj.getBoolean("enable_admin");
        logger.debug("bleOldAdmin-->{}", enable_admin);
        // The queried value is cached as a string so the next call returns it through
        // Boolean.parseBoolean.
        CacheMrg.putCache(type4HasEnableOldAdmin, key, enable_admin ? "true" : "false");
        return enable_admin;
    }


}
