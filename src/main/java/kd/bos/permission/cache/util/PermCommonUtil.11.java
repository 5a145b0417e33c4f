/*
 * Static helpers for the permission module, grouped around four jobs: finding an app's menus whose
 * forms map to entities not published in the deployed apps of the two clouds named in the queries,
 * deciding once per request thread whether admin permission checks apply to an app and entity
 * pair, loading permission-controlled entity types into form controls, and turning ids, node ids
 * and filters into readable values. needCheckAdminPerm caches needCheckAdminPermNoCache in
 * ThreadCache, and that method falls back on checkAdminPermByAppEnt. The user type helpers chain
 * from getBosUserTypeDoc through getBosUserTypeMap to the name lookups. The only shared state is
 * the logger and the per-thread cache entries.
 */
package kd.bos.permission.cache.util;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.RefEntityTypeCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FieldName;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterRow;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.report.ReportView;
import kd.bos.org.model.BizViewQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.MenuHelper;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

public class PermCommonUtil {

    private static final Log logger = LogFactory.getLog(PermCommonUtil.class);


    /**
     * 根据应用编码获取未发布的菜单id列表
     * 逻辑为：
     * 1）先根据appnum拿到该应用下表单不属于指定云的菜单id
     * 2）查询指定云下所有已部署应用的id
     * 3）找出对应实体未在这些应用中发布的表单编码
     * 4）找到其对应的菜单id
     *
     * @param appNum 应用编码
     * @return 该应用下未发布的菜单列表
     */
    @SdkInternal
    public static List<String> getNotPublishedMenuIdByAppNum(String appNum) {
        // Every early exit returns this list, so callers get an empty list, never null.
        List<String> result = new ArrayList<>(10);
        StringBuilder sql = new StringBuilder();
        // The first query keeps menus of appNum that have a non-blank form id and whose form
        // number is not designed under an app in one of the two listed clouds.
        sql.append("SELECT mr.fid menuid,mr.fformid formid FROM t_meta_menuruntime mr ")
                .append("WHERE mr.fappid = ?  AND mr.fformid <> ' ' ")
                .append("AND NOT EXISTS (SELECT 1 FROM t_meta_formdesign ed ")
                .append("JOIN t_meta_bizapp app ON ed.fbizappid = app.fid ")
                .append("JOIN t_meta_bizcloud bc ON (app.fbizcloudid = bc.fid AND bc.fid in('83bfebc800000bac', '0QLCSO6KKZC9')) WHERE ed.fnumber = mr.fformid) ");

        Object[] params = {appNum};
        //表单编码和菜单id的映射集合
        Map<String, String> formMenuMap = DB.query(DBRoute.meta, sql.toString(), params, rs -> {
            Map<String, String> map = new HashMap<>(16);
            while (rs.next()) {
                String menuId = rs.getString(1);
                String formId = rs.getString(2);
                map.put(formId, menuId);
            }
            return map;
        });

        if (formMenuMap.isEmpty()) {
            return result;
        }

        //查询出指定云下面所有已经部署了的应用
        sql.setLength(0);
        // This query does not depend on appNum: it lists every app in the two listed clouds whose
        // fdeploystatus is '2', and the result becomes the IN list for the published-entity query.
        sql.append("SELECT app.fid app_id FROM t_meta_bizapp app ")
                .append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
                .append(" WHERE app.fdeploystatus = '2' AND cloud.FID in('83bfebc800000bac', '0QLCSO6KKZC9') ");

        List<String> appIds = DB.query(DBRoute.meta, sql.toString(), null, rs -> {
            List<String> res = new ArrayList<>(10);
            while (rs.next()) {
                res.add(rs.getString(1));
            }
            return res;
        });

        // With no such apps, the method returns empty instead of treating every menu found above
        // as unpublished.
        if (appIds.isEmpty()) {
            return result;
        }

        // Builds a quoted SQL list and skips empty ids; for ids a1 and a2 the builder ends as
        // ('a1','a2') once the trailing comma is replaced by the closing bracket.
        StringBuilder appIdsBuilder = new StringBuilder("(");
        for (String bizappId : appIds) {
            if (StringUtils.isNotEmpty(bizappId)) {
                appIdsBuilder.append('\'').append(bizappId).append("',");
            }
        }
        appIdsBuilder.deleteCharAt(appIdsBuilder.length() - 1).append(')');

        //获取所有表单编码集合
        Set<String> formIds = formMenuMap.keySet();
        //获取表单与实体的对应关系，key:表单编码,value:实体编码
        Map<String, String> menuFormNum2EntNumMap = MenuHelper.getMenuFormNum2EntNumMap(formIds);
        //获得所有实体编码的集合
        Set<String> entAndFormEnumSet = menuFormNum2EntNumMap.values().stream().collect(Collectors.toSet());
        // Entity numbers are deduplicated first; for {e1, e2} the join gives e1','e2, and the SQL
        // below wraps it in (' and ').
        String entAndFormEnumSetStr = String.join("','", entAndFormEnumSet);


        //在所有已部署应用下，查询出已发布的实体
        sql.setLength(0);
        // Runs on the permission route, not meta, and returns the entity numbers that are bound to
        // one of the listed apps.
        sql.append("SELECT boa.fbizobjid FROM t_perm_bizobjapp boa ")
                .append("WHERE boa.fbizappid IN ").append(appIdsBuilder)
                .append(" AND boa.fbizobjid IN ('").append(entAndFormEnumSetStr).append("')");
        List<String> publishedEntNum = DB.query(DBRoute.permission, sql.toString(), null, rs -> {
            List<String> res = new ArrayList<>(10);
            while (rs.next()) {
                res.add(rs.getString(1));
            }
            return res;
        });

        //在menuFormNum2EntNumMap中把已发布的实体删除，剩下的即为未发布的实体
        Iterator<Map.Entry<String, String>> iterator = menuFormNum2EntNumMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String value = entry.getValue();
            if (publishedEntNum.contains(value)) {
                iterator.remove();
            }
        }

        //拿到未发布的实体对应的表单编码，在formMenuMap中拿到其对应的菜单id
        List<String> notPublishedFormList = new ArrayList<>(menuFormNum2EntNumMap.keySet());
        for (String notPublishedFormId : notPublishedFormList) {
            // Example: formMenuMap {f1=m1, f2=m2}, entity map {f1=e1, f2=e2}, published [e1]; f1
            // is removed above, so the result is [m2].
            result.add(formMenuMap.get(notPublishedFormId));

        }
        return result;
    }

    /**
     * 获取系统云下应用列表
     *
     * @return 系统云下应用ID列表
     * @see kd.bos.permission.cache.helper.AdminSchemeHelper#queryAllSysApp(boolean,boolean)
     */
    @Deprecated
    @SdkInternal
    public static List<String> getSysCloudApp() {
        // Delegates with the same flag values on every call; the list comes entirely from
        // AdminSchemeHelper.
        return AdminSchemeHelper.queryAllSysApp(false, true);
    }

    /**
     * 职能权限&数据权限状态变动，清除表单&领域缓存
     *
     * @param userIds        人员ID列表
     * @param entityIds      实体ID和类型
     * @param entityIdsEmptyCall 实体ID为空时是否仍按人员清除数据权限缓存
     */
    @SdkInternal
    public static void cancelShowForm(List<Long> userIds, List<Map<String, String>> entityIds, boolean entityIdsEmptyCall) {
        // Nothing is cleared unless isEnableAuthorityChangeNotice() returns true.
        if (isEnableAuthorityChangeNotice()) {
            try {
                // The two clears sit in separate try blocks, so a failure clearing form rights is
                // logged as a warning and does not stop the data-rights clear; no exception
                // reaches the caller.
                if (!CollectionUtils.isEmpty(userIds)) {
                    FormConfigFactory.cancelShowFormRights(userIds);
                }
            } catch (Exception e) {
                logger.warn("[PermCommonUtil.cancelShowFormRights]清除领域缓存异常", e);
            }
            try {
                // Empty entityIds with the flag set clears all data rights for the users;
                // non-empty entityIds clears only those entities; with no users, or empty
                // entityIds and the flag off, no data-rights clear runs.
                if (CollectionUtils.isEmpty(entityIds) && entityIdsEmptyCall && !CollectionUtils.isEmpty(userIds)) {
                    FormConfigFactory.cancelShowFormDataRights(userIds);
                }else if (!CollectionUtils.isEmpty(entityIds) && !CollectionUtils.isEmpty(userIds)) {
                    FormConfigFactory.cancelShowFormDataRights(userIds, entityIds);
                }
            } catch (Exception e) {
                logger.warn("[PermCommonUtil.cancelShowFormDataRights]清除领域缓存异常", e);
            }
        }
    }



    /**
     * 是否需要校验管理员权限
     *
     * @param appId     应用
     * @param entityNum 实体
     * @return 是否校验
     */
    @SdkInternal
    public static boolean needCheckAdminPerm(String appId, String entityNum) {
        // The key holds the account id, app id and entity number, so each tenant and pair is
        // computed separately within a thread, e.g. needCheckAdminPerm_ + account + app1 + ent1.
        String key = String.format("%s%s%s%s", "needCheckAdminPerm_", RequestContext.get().getAccountId(), appId, entityNum);
        // The supplier runs only when the key is not already cached in this thread; the result is
        // wrapped in a map so a null outcome is cached as an empty map and not recomputed.
        Map<String, Boolean> threadCacheMap = ThreadCache.get(key, () -> {
            Map<String, Boolean> map = new HashMap<>(8);
            Boolean result = needCheckAdminPermNoCache(appId, entityNum);
            if (null == result) {
                return map;
            }
            map.put("needCheckAdminPerm_", result);
            return map;
        });

        Boolean needCheckAdminPerm = threadCacheMap.get("needCheckAdminPerm_");
        // A missing entry, such as one cached from a null result, is read as false.
        return null == needCheckAdminPerm ? false : needCheckAdminPerm.booleanValue();
    }

    /**
     * 管理员权限是否需要校验-线程内无缓存
     *
     * @param appId     应用
     * @param entityNum 实体
     * @return 是否校验
     */
    private static Boolean needCheckAdminPermNoCache(String appId, String entityNum) {
        // A blank app or entity never needs the check.
        if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNum)) {
            return Boolean.FALSE;
        }
        // For apps where isInSysCloud holds, every entity outside the excluded list needs the
        // check; an excluded entity still falls through to the admin domain lookup below.
        if (isInSysCloud(appId)) {
            List<String> adminPermExcludedEntities = getAdminPermExcludedEntities();
            if (!adminPermExcludedEntities.contains(entityNum)) {
                return Boolean.TRUE;
            }
        }
        if (checkAdminPermByAppEnt(appId, entityNum)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }


    /**
     * 判断应用和实体是否设置过管理员权限管理
     *
     * @param appId     应用
     * @param entityNum 实体
     * @return 是否设置过
     */
    private static boolean checkAdminPermByAppEnt(String appId, String entityNum) {
        if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNum)) {
            return false;
        }
        // Both values are non-blank by this point, so both filters are always added and a row must
        // match the app and the entity.
        List<QFilter> qfilterList = new ArrayList<>(2);
        if (StringUtils.isNotEmpty(appId)) {
            qfilterList.add(new QFilter("entryentity.app", "=", appId));
        }
        if (StringUtils.isNotEmpty(entityNum)) {
            qfilterList.add(new QFilter("entryentity.entity", "=", entityNum));
        }
        // Any returned perm_admindomain row means admin management was configured for the pair;
        // try-with-resources closes the DataSet on both returns.
        try (DataSet ds = QueryServiceHelper.queryDataSet("PermCommonUtil.needCheckAdminPermNoCache", "perm_admindomain", "id", qfilterList.toArray(new QFilter[qfilterList.size()]), "")) {
            if (!ds.hasNext()) {
                return false;
            }
            return true;
        }
    }


    /**
     * 获取所有的设置了管理员管理的维度对象
     *
     * @return 维度对象编码集合
     */
    @Deprecated
    @SdkInternal
    public static Set<String> getDomainChargeEntityRange() {
        // Reads the distinct entity numbers from the admin domain range table; the set is empty
        // when the table has no rows.
        String sql = " select distinct fentitynum from t_perm_admindomainrange ";
        Set<String> changeRange = DB.query(DBRoute.permission, sql, null, rs -> {
            Set<String> result = new HashSet<>(50);
            while (rs.next()) {
                result.add(rs.getString(1));
            }
            return result;
        });
        return changeRange;
    }



    /**
     * 辅助跳转已经存在页面
     * 页面存在时先激活，再由当前页面发送表单动作
     *
     * @param newPageId 需要跳转的已存在页面
     * @param curPage   当前页面
     */
    @SdkInternal
    public static void redirectToExistedPage(String newPageId, IFormView curPage) {
        // getViewNoPlugin gives null when no page with that id is open; in that case nothing is
        // activated or sent.
        IFormView newFv = curPage.getViewNoPlugin(newPageId);
        if (newFv != null) {
            newFv.activate();
            // The target is activated first, then the current page sends its form action, so the
            // switch is carried by the page that handled the request.
            curPage.sendFormAction(newFv);
        }
    }

    /*****
     * 构造树过滤类型
     * 非报表页面只取系统类型，报表页面则不区分是否系统类型
     * @param dimTypeField 维度类型字段
     */
    @SdkInternal
    public static void buildDimTypeItemClassType(ItemClassTypeEdit dimTypeField) {
        //树过滤类型sysTreeFilterSet
        Set<String> sysTreeFilterSet = null;
        // On a report view the type filter stays null and no type restriction is passed; any other
        // view is limited to type "1".
        boolean isReportPage = dimTypeField.getView() instanceof ReportView;
        //当不是报表的模式时,需要限制只能选择系统类型
        if (!isReportPage) {
            sysTreeFilterSet = Sets.newHashSet("1");
        }
        Set<String> excludeBizEntNumSet = new HashSet<>(2);
        //排除对象类型
        excludeBizEntNumSet.add("bos_objecttype");
        // The request excludes bos_objecttype and leaves its other criteria null.
        PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(sysTreeFilterSet, null, null, excludeBizEntNumSet, null);
        List<PermCtrlType> permCtrlTypeList = IsoDimHelper.getPermCtrlTypeList(permCtrlTypeReq);
        List<ComboItem> propertyItems = new ArrayList<>(permCtrlTypeList.size());
        ItemClassTypeProp property = (ItemClassTypeProp) dimTypeField.getProperty();
        Map<String, DynamicObjectType> itemTypes = property.getItemTypes();
        List<String> baseEntityIds = new ArrayList<>(permCtrlTypeList.size());
        for (PermCtrlType permCtrlType : permCtrlTypeList) {
            String entNum = permCtrlType.getBizobjectid();
            // The entity number is added before the lookup, so an entity whose type cannot be
            // loaded still appears in baseEntityIds, though it gets no combo item and no item
            // type.
            baseEntityIds.add(entNum);
            try {
                RefEntityType refFullType = RefEntityTypeCache.getRefEntityType(entNum, true);
                // getSubEntityType with an empty property list is what gets registered under the
                // entity number; the combo item's id and value are both the entity number.
                RefEntityType refSubType = (RefEntityType) refFullType.getSubEntityType(new ArrayList<>(0));
                ComboItem comboItem = new ComboItem();
                comboItem.setId(entNum);
                comboItem.setValue(entNum);
                comboItem.setCaption(new LocaleString(permCtrlType.getName()));
                itemTypes.put(entNum, refSubType);
                propertyItems.add(comboItem);
            } catch (Exception e) {
                // A failed lookup is logged only at debug level and the loop goes on with the next
                // type.
                logger.debug("Perm DimType: {} Not Found ", entNum);
            }
        }
        // Combo items and base entity ids are set together after the loop, so both reflect the
        // same list of permission control types.
        dimTypeField.setComboItems(propertyItems);
        property.setBaseEntityIds(baseEntityIds);
    }


    /**
     * 分录绑定组件分录树，重新获取实体类型
     *
     * @param originalEntityType 原实体类型
     * @param entryFieldMap      分录标识与分录内字段标识的映射
     * @return 新的实体类型
     */
    @SdkInternal
    public static MainEntityType getNewEntityType(MainEntityType originalEntityType, Map<String, String> entryFieldMap) {
        // Without entry mappings, or below without any control types, the original type is
        // returned unchanged.
        if (null == entryFieldMap || entryFieldMap.isEmpty()) {
            return originalEntityType;
        }
        // Uses the same request as the non-report dimension type list: type "1" with
        // bos_objecttype excluded.
        PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(Sets.newHashSet("1"), null, null, Sets.newHashSet("bos_objecttype"), null);
        List<PermCtrlType> permCtrlTypeList = IsoDimHelper.getPermCtrlTypeList(permCtrlTypeReq);
        if (null == permCtrlTypeList || permCtrlTypeList.isEmpty()) {
            return originalEntityType;
        }
        // Starting from the original means any failure before the clone returns it; a failure
        // after the clone returns the clone with whatever entries were already updated.
        MainEntityType newEntityType = originalEntityType;
        try {
            //重新获取实体类型
            Map<String, DynamicObjectType> entNumEntTypeMap = new HashMap<>(permCtrlTypeList.size());
            for (PermCtrlType permCtrlType : permCtrlTypeList) {
                String entNum = permCtrlType.getBizobjectid();
                try {
                    RefEntityType refFullType = RefEntityTypeCache.getRefEntityType(entNum, true);
                    // Types that fail to load are skipped at debug level, so the map holds only
                    // entities that resolved.
                    RefEntityType refSubType = (RefEntityType) refFullType.getSubEntityType(new ArrayList<>(0));
                    entNumEntTypeMap.put(entNum, refSubType);
                } catch (Exception e2) {
                    logger.debug("PermCommonUtil.getNewEntityType,{}", e2.getMessage());
                }
            }
            //复制原对象
            newEntityType = (MainEntityType) originalEntityType.clone();
            //放入实体类型到插件绑定类对象里面
            for (Map.Entry<String, String> entryField : entryFieldMap.entrySet()) {
                String key = entryField.getKey();
                String value = entryField.getValue();
                // Each map key must name an entry property and its value an ItemClassTypeProp
                // inside that entry; otherwise the cast or a null lookup throws and the outer
                // catch logs it at debug.
                EntryProp entryProp = (EntryProp) newEntityType.getProperty(key);
                //拿到动态分录子实体组件中的资源占位组件个体
                ItemClassTypeProp itemClassTypeProp = (ItemClassTypeProp) entryProp.getDynamicCollectionItemPropertyType().getProperty(value);
                itemClassTypeProp.setEditable(true);
                //拿到资源占位组件的顶层的实体类型
                Map<String, DynamicObjectType> itemClassTypeMap = itemClassTypeProp.getItemTypes();
                // Every listed entry gets the same set of resolved entity types and is made
                // editable.
                itemClassTypeMap.putAll(entNumEntTypeMap);
            }
        } catch (Exception ex) {
            logger.debug("PermCommonUtil.getNewEntityType", ex);
        }
        return newEntityType;
    }

    /***
     * 根据节点id获取应用id和对象id
     * @param prefix 前缀
     * @param nodeId 节点ID
     * @return 分隔字符串数组，长度为3、2或1
     */
    @SdkInternal
    public static String[] getPermInfoFromNodeId(String prefix, String nodeId) {
        // Stays null for an unknown prefix; nodeId must not be null, and a separator the branch
        // needs but nodeId lacks makes substring throw.
        String[] result = null;
        int first = nodeId.indexOf('#');
        int second = nodeId.indexOf('@');
        int third = nodeId.indexOf('|');
        switch (prefix) {
            case "permitem#":
                // Example: permitem#p1@e1|a1 gives {a1, e1, p1}, with the app id first and the
                // permission item last.
                String permItemId = nodeId.substring(first + 1, second);
                String entityNum = nodeId.substring(second + 1, third);
                String appId = nodeId.substring(third + 1);
                result = new String[]{appId, entityNum, permItemId};
                break;
            case "entity#":
                // Example: entity#e1@a1 gives {a1, e1}.
                entityNum = nodeId.substring(first + 1, second);
                appId = nodeId.substring(second + 1);
                result = new String[]{appId, entityNum};
                break;
            case "app#":
                // app# and cloud# both take everything after the first '#', e.g. app#a1 gives
                // {a1}.
                appId = nodeId.substring(first + 1);
                result = new String[]{appId};
                break;
            case "cloud#":
                String cloudId = nodeId.substring(first + 1);
                result = new String[]{cloudId};
                break;
            default:
                break;
        }
        return result;
    }

    /***
     * 将过滤器转成字符串
     * @param filterObject filterObject
     * @return 过滤规则说明
     */
    @SdkInternal
    public static String filterObjectToString(FilterObject filterObject) {
        // Group id 9 marks rows whose values are field names; these are translated to field
        // captions below.
        int COMPARETYPE_FIELDCOMPARE = 9;
        try {
            // A null filter or one without rows gives an empty string, not the error text.
            String finalStr = "";
            if (filterObject == null) {
                return finalStr;
            }
            //简单过滤条件（过滤行）
            List<FilterRow> filterRows = filterObject.getFilterRows();
            if (filterRows == null || filterRows.isEmpty()) {
                return finalStr;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < filterRows.size(); i++) {
                FilterRow filterRow = filterRows.get(i);
                // Rows missing the row, the field or the compare type are skipped with no text at
                // all, including their brackets and logic word.
                if (filterRow == null) {
                    continue;
                }
                FilterField filterField = filterRow.getFilterField();
                if (filterField == null) {
                    continue;
                }
                //比较类型
                CompareType compareType = filterRow.getCompareType();
                if (compareType == null) {
                    continue;
                }
                //左括号
                String leftBracket = filterRow.getLeftBracket();
                // Brackets are appended exactly as stored, so the output keeps the row's nesting.
                sb.append(leftBracket);

                //字段名
                String fieldName = filterField.getCaption().getLocaleValue();
                sb.append(fieldName);

                //比较类型分组
                int groupId = compareType.getGroupId();
                String compareTypeName = compareType.getName().getLocaleValue();
                sb.append(' ').append(compareTypeName);

                //值
                StringBuilder sbValue = new StringBuilder(8);
                List<String> value = filterRow.getValue();
                if (value != null && !value.isEmpty()) {
                    for (String valueStr : value) {
                        if (StringUtils.isEmpty(valueStr)) {
                            continue;
                        }
                        // The value is read as an ORM field name of the filter's data type and
                        // replaced by that field's caption; on failure it is logged and the raw
                        // value is kept.
                        if (COMPARETYPE_FIELDCOMPARE == groupId) {
                            //尝试转翻译值
                            try {
                                FieldName ormFieldName = EntityTypeUtil.getORMFieldName(valueStr, filterObject.getDataType());
                                if (null != ormFieldName) {
                                    valueStr = ormFieldName.getFieldCaption().getLocaleValue();
                                }
                            } catch (Exception e) {
                                logger.warn(e);
                            }
                        }
                        // For combo fields the stored value is replaced by the matching item's
                        // name; the loop does not break, so the last item with a non-empty name
                        // wins.
                        if (filterField.getFieldProp() instanceof ComboProp) {
                            List<ValueMapItem> comboItems = filterField.getComboItems();
                            if (comboItems != null && !comboItems.isEmpty()) {
                                for (ValueMapItem comboItem : comboItems) {
                                    if (comboItem == null) {
                                        continue;
                                    }
                                    if (!valueStr.equals(comboItem.getValue())) {
                                        continue;
                                    }
                                    if (comboItem.getName() == null) {
                                        continue;
                                    }
                                    String comboItemName = comboItem.getName().getLocaleValue();
                                    if (StringUtils.isNotEmpty(comboItemName)) {
                                        valueStr = comboItemName;
                                    }
                                }
                            }
                        }
                        sbValue.append(valueStr).append(',');
                    }
                    // After the trailing comma is removed, text still holding a comma is
                    // bracketed: values [A, B] give " (A,B)" and [A] gives " A".
                    if (sbValue.length() > 0) {
                        sbValue.deleteCharAt(sbValue.length() - 1);
                        if (sbValue.indexOf(",") != -1) {
                            sb.append(" (").append(sbValue).append(')');
                        } else {
                            sb.append(' ').append(sbValue);
                        }
                    }
                }
                //右括号
                String rightBracket = filterRow.getRightBracket();
                sb.append(rightBracket);

                //and/or，最后一行不追加逻辑符
                if (i != filterRows.size() - 1) {
                    String logicName = filterRow.getLogic().getName();
                    sb.append(' ').append(logicName).append(' ');
                }
            }
            return sb.toString();
        } catch (Exception e) {
            logger.warn(e);
        }
        return "Exception Occur, more detail in monitor log.";
    }

    /**
     * 列表构建用户类型
     * @param userTypeField 用户类型字段
     */
    @SdkInternal
    public static void buildUserTypeMulCombo(ComboEdit userTypeField) {
        // With no enabled user types, the combo keeps whatever items it already had.
        DynamicObjectCollection typeList = getBosUserTypeDoc();
        if (null == typeList || typeList.isEmpty()) {
            return;
        }
        List<ComboItem> propertyItems = new ArrayList<>(typeList.size());
        for (DynamicObject obj : typeList) {
            ComboItem comboItem = new ComboItem();
            // The record id serves as both id and value, and the name as caption, so selections
            // store ids.
            comboItem.setId(obj.getString("id"));
            comboItem.setValue(obj.getString("id"));
            comboItem.setCaption(new LocaleString(obj.getString("name")));
            propertyItems.add(comboItem);
        }
        userTypeField.setComboItems(propertyItems);
    }


    /**
     * Loads enabled bos_usertype records, preset types first and then by number; every user type
     * helper below queries through this method.
     */
    @SdkInternal
    private static DynamicObjectCollection getBosUserTypeDoc() {
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection typeList = QueryServiceHelper.query("bos_usertype", "id,name", filters, "ispreset desc,number");
        return typeList;
    }


    /**
     * Maps user type id to name; gives an empty map when no enabled types exist, never null.
     */
    @SdkInternal
    public static Map<Long, String> getBosUserTypeMap() {
        DynamicObjectCollection doc = getBosUserTypeDoc();
        if (null == doc || doc.isEmpty()) {
            return new HashMap<>(1);
        }
        Map<Long, String> map = new HashMap<>(doc.size());
        for (DynamicObject dyn : doc) {
            map.put(dyn.getLong("id"), dyn.getString("name"));
        }
        return map;
    }

    /**
     * Splits a comma-separated id string, drops blank tokens, and maps each id to its enabled type
     * name; e.g. "1, 2,,1" gives tokens 1, " 2" and 1, and the set dedups the names. Each token
     * must parse as a long, otherwise Long.valueOf throws.
     */
    @SdkInternal
    public static Set<String> getUserTypeNameSetByIdStr(String userTypeNameStr) {
        Set<String> userTypeNameSet = new HashSet<>(8);
        if (StringUtils.isEmpty(userTypeNameStr)) {
            return userTypeNameSet;
        }
        String[] userTypeSplit = userTypeNameStr.split(",");
        if (null == userTypeSplit || Objects.equals(0, userTypeSplit.length)) {
            return userTypeNameSet;
        }
        Set<String> collect = Arrays.stream(userTypeSplit).filter(x -> StringUtils.isNotEmpty(x.trim())).collect(Collectors.toSet());
        if (null == collect || collect.isEmpty()) {
            return userTypeNameSet;
        }
        // The map is reloaded on every call; ids without an enabled type, or with an empty name,
        // are skipped.
        Map<Long, String> bosUserTypeMap = getBosUserTypeMap();
        for (String one : collect) {
            String oneName = bosUserTypeMap.get(Long.valueOf(one.trim()));
            if (StringUtils.isEmpty(oneName)) {
                continue;
            }
            userTypeNameSet.add(oneName);
        }
        return userTypeNameSet;
    }

    /**
     * 通过用户类型表ID值的字符串，获取用户类型名称的字符串(用,拼接多个值)
     *
     * @param userTypeNameStr 用户类型ID字符串
     * @return 用户类型名称字符串
     */
    @SdkInternal
    public static String getUserTypeNameStrByIdStr(String userTypeNameStr) {
        if (StringUtils.isEmpty(userTypeNameStr)) {
            return "";
        }
        Set<String> userTypeNameSetByIdStr = getUserTypeNameSetByIdStr(userTypeNameStr);
        if (null == userTypeNameSetByIdStr || userTypeNameSetByIdStr.isEmpty()) {
            return "";
        }
        // Names come from a HashSet, so their order in the joined string need not follow the input
        // order.
        return String.join(",", userTypeNameSetByIdStr);
    }

    /**
     * 根据编码获取视图ID
     *
     * @param orgViewNumber 视图编码
     * @return 视图ID
     */
    @SdkInternal
    public static Long getViewIdByNumber(String orgViewNumber) {
        BizViewQueryParam bizViewQueryParam = new BizViewQueryParam();
        bizViewQueryParam.setCustomFilter(new QFilter("number", "=", orgViewNumber));
        // Views are filtered by number only; the key of the first map entry is taken as the id.
        Map<Object, DynamicObject> viewMap = OrgUnitServiceHelper.getView(bizViewQueryParam);
        if (null == viewMap || viewMap.isEmpty()) {
            return null;
        }
        Iterator<Object> iterator = viewMap.keySet().iterator();
        if (iterator.hasNext()) {
            // The key is cast to Long, so a view map keyed by another type would throw here; when
            // several views share the number, the one returned depends on the map's iteration
            // order.
            return (Long) iterator.next();
        }
        return null;
    }


}
