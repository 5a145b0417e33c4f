/*
 * Static helpers for the permission cache layer that resolve users, entities and applications for
 * permission checks. User lookups either query the permission database directly (robot users) or
 * delegate to the role, business-role and user helpers, and the two check methods turn a failed
 * check into a KDBizException carrying the caller's message. Form-to-entity resolution feeds the
 * filters that keep only entities with bound permission items. The getCheckPermEntityAppMap family
 * maps each entity number to the application id its permission is checked under; older overloads
 * build a parameter map and delegate to newer variants. Apart from the logger, no state is shared
 * between calls.
 */
package kd.bos.permission.cache.util;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.PermGrayHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

public class PermCommonUtil {
    
    /**
     * Records failures that are swallowed rather than propagated: a warning when a form config or
     * permission control type cannot be read, and an info entry when app menus cannot be loaded.
     */
    private static final Log logger = LogFactory.getLog(PermCommonUtil.class);
    private static Object getPermControlType_objectLock = new Object();

    private static final String FIELDNAME = "fieldName";

    @Deprecated
    @SdkInternal
    public static final String MENUID_ADMINTYPE = "/SLXK+KV6J9S";

    @Deprecated
    @SdkInternal
    public static final String MENUID_VIRTUAL_ADMIN = "/SLXJ2Z=GE0J";

    @Deprecated
    @SdkInternal
    public static final String MENUID_ADMIN_PERM = "/SLXLT9=3VCC";

    @Deprecated
    @SdkInternal
    public static final String MENUID_ADMIN = "18XQ/L5XWABD";

    @SdkInternal
    public static final String SEQ_FIRST_PERMCTRLFIELD = "1";

    @SdkInternal
    public static final String SEQ_SEC_PERMCTRLFIELD = "2";

    @Deprecated
    @SdkInternal
    public static final String ENTNUM_PERM_ALLFIELDBILL = "perm_allfieldbill";

    private static final String FLAG_HASLOADEDFROMCACHE = "flag_hasLoadedFromCache";

    private static final String PROP_UPD_ENTNUM = "upd_entnum";

    private static final String PROP_ENT_NUM = "ent_num";

    private static final String PROP_ENT_ID = "ent_id";

    private static final String PROP_RPD_ENTNUM = "rpd_entnum";

    private static final String PROP_DFP_ENTNUM = "dfp_entnum";

    private static final String PROP_DFP_PERMITEMID = "dfp_permitemid";

    private static final String PROP_DFP_APPID = "dfp_appid";

    private static final String PROP_BRP_ENTNUM = "brp_entnum";

    private static final String PROP_BRCR_ENTNUM = "brcr_entnum";

    public static final String DATARULE_STRICTMODE_WHITELIST = "1";

    public static final String DATARULE_STRICTMODE_BLACKLIST = "2";


    @Deprecated
    @SdkInternal
    public static Map<String, Map<String, List<String>>> getUserPermDetailByUser(Long userId) {
        return DirectAuthorizeHelper.getUserPermDetailByUser(userId);
    }
    
    /**
     * 获取所有机器人用户id
     */
    @SdkInternal
    public static List<Long> getRobotIds() {
        // The query has no parameters; it returns every fid whose fbasedataid is '6', which the
        // Javadoc describes as the robot users.
        StringBuilder robotIds = new StringBuilder().append("select fid from t_sec_usertypes where fbasedataid = '6' ");
        List<Long> robotResultList = DB.query(DBRoute.permission, robotIds.toString(), new ResultSetHandler<List<Long>>() {
                    public List<Long> handle(ResultSet rs) throws Exception {
                        // The handler always returns a list and never null; when no rows match it
                        // is empty. The initial capacity of 1 only sizes the list, which grows as
                        // rows are added.
                        List<Long> resultList = new ArrayList<Long>(1);
                        while (rs.next()) {
                            Long fid = rs.getLong("fid");
                            resultList.add(fid);
                        }
                        return resultList;
                    }
                });
        return robotResultList;
    }

    /**
     * 判断当前userId是否是机器人,如果是,则抛出异常.
     * @param userId
     * @param tips
     */
    @SdkInternal
    public static void checkRobots(Long userId, String tips) {
    	// Runs the full robot query on every call and then does a linear List.contains. A null
    	// userId is never found, because the list holds only boxed primitive longs.
    	if(getRobotIds().contains(userId)) {
    		throw new KDBizException(tips);
    	}
    }

    /**
     * 判断当前userId对应的用户是否可用,如果是不可用的,则抛出异常.
     * @param userIdl
     * @param tips
     */
    @SdkInternal
    public static void checkUserEnable(Long userIdl, String tips){
    	// The user is wrapped in a one-element set for the bulk helper. The check throws with the
    	// caller's tips when the helper returns null or an empty map, or when it maps the user to
    	// false.
    	Map<Long,Boolean> userEnableMap = UserHelper.getUserEnableMap(Sets.newHashSet(userIdl));
    	if(null == userEnableMap || userEnableMap.isEmpty() || !userEnableMap.get(userIdl)){
    		throw new KDBizException(tips);
    	}
    }

    public static List<Long> getUserByRole(String roleId) {
        // The single role id goes into a set so that both overloads share the same bulk helper.
        // Only enabled users come back, without duplicates and in set iteration order.
        Set<String> roleIdSet = new HashSet<String>(1);
        roleIdSet.add(roleId);

        Set<Long> userIdSet = PermRoleHelper.getEnableUserIds(roleIdSet);
        return new ArrayList<Long>(userIdSet);
    }

    public static List<Long> getUserByRole(List<String> roleIds) {
        // Copying the list into a HashSet drops duplicate role ids before the lookup.
        Set<Long> userIdSet = PermRoleHelper.getEnableUserIds(new HashSet<String>(roleIds));
        return new ArrayList<Long>(userIdSet);
    }

    @Deprecated
    @SdkInternal
    public static List<Long> getInfluencedUserByRole(List<String> roleIds) {
        // Takes the role-to-users map and unions the users of every role, so a user who holds
        // several roles appears once in the result.
        Set<Long> roleUserIdSet = new HashSet<Long>(8);
        Map<String, Set<Long>> roleUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(new HashSet<String>(roleIds));
        for (Map.Entry<String, Set<Long>> entry : roleUserIdSetMap.entrySet()) {
            roleUserIdSet.addAll(entry.getValue());
        }
        return new ArrayList<Long>(roleUserIdSet);
    }

    @Deprecated
    @SdkInternal
    public static List<Long> getUserByBizRole(String bizRoleId) {
        // A null id yields an empty list. A non-numeric id makes Long.valueOf throw
        // NumberFormatException.
        if (null == bizRoleId) {
            return new ArrayList<Long>(0);
        }
        return BizRoleService.getUsersByBizRoleID(Long.valueOf(bizRoleId));
    }

    @SdkInternal
    public static Map<String, List<String>> getAppEntityByBizRole(Long bizRoleId) {
        // The helper keys its result by the string form of the id, so the same string is used for
        // the lookup. The result is null when the helper has no entry for this business role.
        String bizRoleIdStr = String.valueOf(bizRoleId);
        Map<String, Map<String, List<String>>> appEntityByBizRole = PermBusiRoleHelper.getAppEntityByBizRole(Sets.newHashSet(bizRoleIdStr), "id");
        return appEntityByBizRole.get(bizRoleIdStr);
    }

    /**
     * 获取权限对象，判断权限对象中是否有相应的权限项
     * 
     * @param entityNum
     * @param permItemId
     * @param hasPermMap key appId, value 实体标识 -> 权限项列表
     * @param checkPermEntityAppMap 实体标识 -> 校验权限的应用ID
     */
    @Deprecated
    @SdkInternal
    public static boolean hasPermInSpecificMap(String entityNum, String permItemId,
                                                Map<String, Map<String, Set<String>>> hasPermMap,
                                                Map<String, String> checkPermEntityAppMap) {

        // The checking app id is read up front but is only used once the entity is known to bind
        // the item.
        String appIdForCheckPerm = checkPermEntityAppMap.get(entityNum);

        // An item the entity does not bind is not controlled, so it counts as granted. For
        // example, asking for item X on an entity bound to {A,B} returns true without looking at
        // hasPermMap.
        Set<String> bindPermItems = EntityMetadataCache.getPermissionItems(entityNum);
        if (!bindPermItems.contains(permItemId)) {
            return true;
        }

        // From here on the item is controlled, so any missing level means no permission: no apps
        // at all, no entry for the checking app, or no entry for the entity.
        if (hasPermMap == null || hasPermMap.size() == 0) {
            return false;
        }
        Map<String, Set<String>> entityPermMap = hasPermMap.get(appIdForCheckPerm);
        if (entityPermMap == null || entityPermMap.size() == 0) {
            return false;
        }
        Set<String> permItemIds = entityPermMap.get(entityNum);
        if (permItemIds == null || permItemIds.size() == 0) {
            return false;
        }
        if (permItemIds.contains(permItemId)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * 根据单据访问标识获取实体标识
     * 
     * @param formNum
     */
    @SdkInternal
    public static String getEntityNumByFormNum(String formNum) {

        String entityNum;
        try {
            // A failing metadata load is logged as a warning and turned into a null result instead
            // of being propagated.
            FormConfig formConf = FormMetadataCache.getFormConfig(formNum);
            entityNum = formConf.getEntityTypeId();
        } catch (Exception e) {
            logger.warn(String.format("获取表单 %s 对应的实体标识时出错", new Object[] {formNum}), e);
            return null;
        }

        // A form whose entity type id is the literal "empty" has no separate entity, so the form
        // number itself is used. For example, form "x" with entity "empty" returns "x".
        if ((entityNum != null) && (entityNum.equals("empty"))) {
            entityNum = formNum;
        }

        return entityNum;
    }

    public static Map<String, String> getEntityNumsByFormNums(List<String> pFormNumList) {
        // Null or empty input becomes an empty list, so the helper always receives a non-null set.
        // The set also removes duplicate form numbers. The result maps each form number to its
        // entity number.
        List<String> pFormNums = ((null != pFormNumList) && (!pFormNumList.isEmpty())) ? new ArrayList<String>(pFormNumList)
            : new ArrayList<String>(0);
        Map<String, String> results = FormHelper.getFormEntNumMap(new HashSet<String>(pFormNums));
        return results;
    }

    /**
     * 判断是否超级管理员
     * 
     * @param userId
     */
    @SdkInternal
    public static boolean isSuperUser(long userId) {
        return SuperUserCache.isSuperUser(userId);
    }

    /**
     * 获取单据访问标识集合
     * @param menuList
     */
    @SdkInternal
    public static List<String> getFormNumFromMenuMeta(List<AppMenuInfo> menuList) {
        // A set collects the form ids, so a form reached from several menus is listed once.
        // Entries with a null or empty form id are skipped. The order of the returned list follows
        // HashSet iteration, not menu order.
        Set<String> allMenuFormNums = new HashSet<String>(8);
        for (AppMenuInfo appMenuInfo : menuList) {
            String formNum = appMenuInfo.getFormId();
            if (StringUtils.isEmpty(formNum)) {
                continue;
            }
            allMenuFormNums.add(formNum);
        }

        return new ArrayList<String>(allMenuFormNums);
    }

    @SdkInternal
    public static List<String> getHasBindPermFormNums(List<String> allMenuFormNums) {
        // Convenience overload that passes no output map, so no permission items are collected.
        return getHasBindPermFormNums(allMenuFormNums, null);
    }

    @SdkInternal
    public static List<String> getHasBindPermFormNums(List<String> allMenuFormNums,
            Map<String, Set<String>> entityPermItemMap) {
        return getHasBindPermFormNums(allMenuFormNums, entityPermItemMap, null);
    }

    @SdkInternal
    public static List<String> getHasBindPermFormNums(List<String> allMenuFormNums,
            Map<String, Set<String>> entityPermItemMap, Map<String, Object> paramMap) {
        // An empty list is returned at each stage where nothing is left to check: no forms, no
        // form-to-entity mappings, or no entity numbers.
        if ((allMenuFormNums == null) || (allMenuFormNums.size() == 0)) {
            return new ArrayList<String>(0);
        }
        // Although the method is named for form numbers, it returns entity numbers. Forms are
        // first mapped to entities, and forms that share an entity collapse into one entry of
        // entNumSet.
        Map<String, String> menu_formEntityNumMap = getEntityNumsByFormNums(allMenuFormNums);

        if ((null == menu_formEntityNumMap) || (menu_formEntityNumMap.isEmpty())) {
            return new ArrayList<String>(0);
        }

        Set<String> entNumSet = menu_formEntityNumMap.values().stream().collect(Collectors.toSet());
        if ((null == entNumSet) || (entNumSet.isEmpty())) {
            return new ArrayList<String>(0);
        }

        // The bound permission items of all entities are fetched in one batch before the loop.
        Map<String, Set<String>> entPermItemIdSetMap = FormHelper.getEntPermItemIdSetMap(entNumSet);
        Set<String> numSet = new HashSet<String>(8);

        // Entities whose permission control type is not function control are skipped. A failure
        // while reading the control type is only logged and does not abort the loop.
        boolean isCtrlFunction = true;
        for (String entNum : entNumSet) {
            try {
                isCtrlFunction = FormHelper.getPermissionControlType(entNum).isControlFunction();
            } catch (Exception e) {
                logger.warn("PermCommonUtil.getHasBindPermFormNums error.", e);
            }
            if (!isCtrlFunction) {
                continue;
            }

            // An entity qualifies only when it has at least one bound item. Its items are then
            // merged into the caller's entityPermItemMap when one is given; existing entries are
            // extended rather than replaced, so the map works as a side output.
            Set<String> permitems = entPermItemIdSetMap.get(entNum);
            if ((null != permitems) && (!permitems.isEmpty())) {
                numSet.add(entNum);

                if (null != entityPermItemMap) {
                    entityPermItemMap.computeIfAbsent(entNum, k -> new HashSet<String>(8)).addAll(permitems);
                }
            }
        }

        return new ArrayList<String>(numSet);
    }

    @SdkInternal
    public static List<String> hasBindFuncPermFormNums(List<String> entityNums) {
        // Convenience overload that passes no output map.
        return hasBindFuncPermFormNums(entityNums, null);
    }

    @SdkInternal
    public static List<String> hasBindFuncPermFormNums(List<String> entityNums,
            Map<String, Set<String>> entityPermItemMap) {
        // Unlike getHasBindPermFormNums, every given entity number is returned, with no
        // control-type or bound-item filtering. The set only removes duplicates.
        if ((null == entityNums) || (entityNums.isEmpty())) {
            return new ArrayList<String>(0);
        }

        Set<String> numSet = new HashSet<String>(8);
        for (String entNum : entityNums) {
            numSet.add(entNum);
            // Items are read per entity from EntityMetadataCache and merged into the caller's map
            // only when one is supplied.
            Set<String> permitems = EntityMetadataCache.getPermissionItems(entNum);
            if (null != entityPermItemMap) {
                entityPermItemMap.computeIfAbsent(entNum, k -> new HashSet<String>(8)).addAll(permitems);
            }
        }

        return new ArrayList<String>(numSet);
    }

    @Deprecated
    @SdkInternal
    public static Map<String, String> getCheckPermEntityAppMap3(String curAppId, List<String> formNums) {
        // Looks up each form's original app id and then delegates.
        Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(formNums);
        return getCheckPermEntityAppMap3(curAppId, formNums, entOriAppIdMap);
    }

    @Deprecated
    @SdkInternal
    public static Map<String, String> getCheckPermEntityAppMap3(String curAppId, List<String> formNums,
            Map<String, String> entOriAppIdMap) {
        // Packs the original-app map and the result of getExtAppAndOrgnlAppRel into paramMap,
        // under the keys entOriAppIdMap and extAppOrgnlAppMap.
        Map<String, Object> paramMap = new HashMap<String, Object>(8);
        paramMap.put("entOriAppIdMap", entOriAppIdMap);

        Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
        paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        return getCheckPermEntityAppMap3New(curAppId, formNums, paramMap);
    }

    @SdkInternal
    public static Map<String, String> getCheckPermEntityAppMap3New(String curAppId, List<String> entityNums,
            Map<String, Object> paramMap) {
        // Gives each entity's original app. It is used for the bos case and as the fallback for
        // entities the current app does not claim.
        Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(entityNums);

        Map<String, String> result = new HashMap<String, String>();
        // An empty current app or "bos" means every entity is checked under its original app. For
        // example, entities [a,b] with original apps {a:app1} give {a:app1, b:null}.
        if ((StringUtils.isEmpty(curAppId)) || ("bos".equals(curAppId))) {
            Map<String, String> tempResult = new HashMap<String, String>(entityNums.size());
            if ((null == entityNums) || (entityNums.isEmpty())) {
                return tempResult;
            }
            for (String entityNum : entityNums) {
                String appId = entOriAppIdMap.get(entityNum);
                tempResult.put(entityNum, appId);
            }
            return tempResult;
        }
        // An unknown current app yields an empty map, so no entity gets an app.
        AppInfo appInfo = AppHelper.getMetaAppInfo(curAppId);
        if (appInfo == null) {
            return result;
        }
        String appId = appInfo.getId();
        List<String> noPublishEntityNums = new ArrayList<String>(10);

        // Entities found in the publish map are assigned the id read from AppInfo, appId, rather
        // than curAppId as it was passed in.
        Map<String, String> entPublishAppMap = getMapInfoFromPublishApp(curAppId, entityNums);
        // For an app that is not all-user, only publication counts; every other entity falls back.
        if (!appInfo.isAllUserApp()) {
            for (String tempEntityNum : entityNums) {
                if (entPublishAppMap.containsKey(tempEntityNum)) {
                    result.put(tempEntityNum, appId);
                } else {
                    noPublishEntityNums.add(tempEntityNum);
                }
            }
        } else {
            // For an all-user app, only the entities listed for this app in
            // getCheckPermAllUserAppEntMap must be published. An entity missing from that list, or
            // every entity when the app has no list, is checked under the app directly.
            Map<String, List<String>> checkPermAllUserAppEntMap = getCheckPermAllUserAppEntMap();
            List<String> checkPermEntList = checkPermAllUserAppEntMap.get(appId);

            for (String tempEntityNum : entityNums) {
                if ((checkPermEntList == null) || (!checkPermEntList.contains(tempEntityNum))) {
                    result.put(tempEntityNum, appId);
                } else if (entPublishAppMap.containsKey(tempEntityNum)) {
                    result.put(tempEntityNum, appId);
                } else {
                    noPublishEntityNums.add(tempEntityNum);
                }
            }
        }
        // Fallback order: the original app id first, then, when that is empty, the app found in
        // the current user's gray configuration. The value may still end up null.
        if (!noPublishEntityNums.isEmpty()) {
            String tempAppId = null;
            for (String entityNum : noPublishEntityNums) {
                tempAppId = entOriAppIdMap.get(entityNum);
                if (StringUtils.isEmpty(tempAppId)) {
                    tempAppId = getAppIdFromGrayInfo(entityNum);
                }
                result.put(entityNum, tempAppId);
            }
        }

        return result;
    }

    @SdkInternal
    private static String getAppIdFromGrayInfo(String pEntityNum) {
        // Returns null at each step where nothing is found: gray upgrade is off, the current user
        // and account have no app groups, no gray form config matches the entity with a non-empty
        // app number, or no gray app info has that number.
        boolean isGrayUpgrade = PermGrayHelper.isGrayUpgrade();
        if (!isGrayUpgrade) {
            return null;
        }

        String curUserId = String.valueOf(RequestContext.get().getCurrUserId());
        String accountId = RequestContext.get().getAccountId();
        Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(curUserId, accountId);
        if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
            return null;
        }
        // Group names are deduplicated so that each group's form configs load only once.
        Set<String> appGroups = new HashSet<String>(8);
        for (String appGroup : appNumAndGroupMap.values()) {
            appGroups.add(appGroup);
        }

        String grayAppNum = null;
        for (String appGroup : appGroups) {
            List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);
            if (CollectionUtils.isEmpty(formConfigs)) {
                continue;
            }
            // The first form config whose entity type id matches and that carries an app number
            // wins. The inner break ends the scan, and the outer break below skips the remaining
            // groups.
            for (FormConfig fc : formConfigs) {
                String entityNum = fc.getEntityTypeId();
                String tempAppNum = fc.getBizAppNumber();
                if ((pEntityNum.equals(entityNum)) && (StringUtils.isNotEmpty(tempAppNum))) {
                    grayAppNum = tempAppNum;
                    break;
                }

            }
            if (StringUtils.isNotEmpty(grayAppNum)) {
                break;
            }

        }

        if (StringUtils.isEmpty(grayAppNum)) {
            return null;
        }

        // The matching app number is turned into an app id through the gray app info list.
        List<AppInfo> loadGrayAppInfoList = PermGrayHelper.loadGrayAppInfoList();
        AppInfo appInfo = PermGrayHelper.findGrayAppInfoByNum(grayAppNum, loadGrayAppInfoList);
        if (appInfo == null) {
            return null;
        }

        return appInfo.getId();
    }

    @Deprecated
    @SdkInternal
    public static Map<String, String> getCheckPermEntityAppMap(String curAppId, List<String> entityNums) {
        // Looks up each entity's original app id and then delegates.
        Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(entityNums);
        return getCheckPermEntityAppMap(curAppId, entityNums, entOriAppIdMap);
    }

    @Deprecated
    @SdkInternal
    public static Map<String, String> getCheckPermEntityAppMap(String curAppId, List<String> entityNums,
            Map<String, String> entOriAppIdMap) {
        // Builds the same two-entry paramMap as the deprecated getCheckPermEntityAppMap3 overload.
        Map<String, Object> paramMap = new HashMap<String, Object>(8);
        paramMap.put("entOriAppIdMap", entOriAppIdMap);

        Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
        paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        return getCheckPermEntityAppMapNew(curAppId, entityNums, paramMap);
    }

    /**
     * 获取实体编码对应校验权限应用ID的Map
     * 当前应用为空或为bos时，取实体的原应用。
     * 实体在当前应用中发布了，取当前应用。
     * 当前应用是全员应用（或取不到应用信息）时，实体在当前应用菜单中的，也取当前应用。
     * 其余实体取实体的原应用。
     * 
     * @param curAppId
     * @param entityNums
     * @param paramMap
     */
    @SdkInternal
    public static Map<String, String> getCheckPermEntityAppMapNew(String curAppId, List<String> entityNums,
            Map<String, Object> paramMap) {
        // Gives each entity's original app. It is used for the empty or bos case and as the last
        // fallback.
        Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(entityNums);

        if ((StringUtils.isEmpty(curAppId)) || ("bos".equals(curAppId))) {
            Map<String, String> result = new HashMap<String, String>(entityNums.size());
            if ((null == entityNums) || (entityNums.isEmpty())) {
                return result;
            }
            for (String entityNum : entityNums) {
                String appId = entOriAppIdMap.get(entityNum);
                result.put(entityNum, appId);
            }
            return result;
        }
        List<String> noPublishEntityNums = new ArrayList<String>(10);

        // Published entities come back already mapped, and this map is the result that later
        // entries are added to.
        Map<String, String> result = getMapInfoFromPublishApp(curAppId, entityNums);
        AppInfo appInfo = AppHelper.getMetaAppInfo(curAppId);

        // When app info is missing or the app is all-user, an unpublished entity also counts for
        // the current app if any menu of the app opens a form of that entity. For example, a menu
        // with form f, where f maps to entity e, puts e -> curAppId.
        if ((appInfo == null) || (appInfo.isAllUserApp())) {
            List<AppMenuInfo> appMenus = null;
            // If the menus fail to load, this is logged at info level and treated as no menus, so
            // every unpublished entity falls back to its original app.
            try {
                appMenus = AppMetadataCache.getAppMenusInfoByAppId(curAppId);
            } catch (Exception e) {
                appMenus = new ArrayList<AppMenuInfo>(0);
                logger.info("PermCommonUtil_getCheckPermEntityAppMapNew_getAppMenusInfoByAppId_exp, curAppId:{}", curAppId);
            }

            List<String> formNumsFromMenu = new ArrayList<String>(8);
            for (AppMenuInfo appMenu : appMenus) {
                String formNumFromMenu = appMenu.getFormId();
                if (StringUtils.isEmpty(formNumFromMenu)) {
                    continue;
                }
                formNumsFromMenu.add(formNumFromMenu);
            }

            // Menu forms are resolved to entities in one batch. The inner loop then scans all
            // menus for each entity, so its cost is the number of entities times the number of
            // menus.
            Map<String, String> formNumAndEntNumMap = new HashMap<String, String>(8);
            if ((formNumsFromMenu != null) && (!formNumsFromMenu.isEmpty())) {
                formNumAndEntNumMap = getEntityNumsByFormNums(formNumsFromMenu);
            }
            for (String tempEntityNum : entityNums) {
                if (!result.containsKey(tempEntityNum))
                {

                    boolean ifFound = false;
                    for (AppMenuInfo appMenu : appMenus) {
                        String formNumFromMenu = appMenu.getFormId();
                        if (StringUtils.isEmpty(formNumFromMenu)) {
                            continue;
                        }
                        String entityNumFromFormId = formNumAndEntNumMap.get(formNumFromMenu);

                        if ((!StringUtils.isEmpty(entityNumFromFormId))
                            && (tempEntityNum.equals(entityNumFromFormId))) {
                            ifFound = true;
                            break;
                        }
                    }
                    if (ifFound == true) {
                        result.put(tempEntityNum, curAppId);
                    } else {
                        noPublishEntityNums.add(tempEntityNum);
                    }
                }
            }
        } else {
            // For an ordinary app, only publication counts.
            for (String tempEntityNum : entityNums) {
                if (result.containsKey(tempEntityNum)) {
                    continue;
                }
                noPublishEntityNums.add(tempEntityNum);
            }
        }
        // Fallback entries may map to null when no original app is known. Unlike
        // getCheckPermEntityAppMap3New, no gray lookup is made here.
        if (!noPublishEntityNums.isEmpty()) {
            for (String entityNum : noPublishEntityNums) {
                String appId = entOriAppIdMap.get(entityNum);
                result.put(entityNum, appId);
            }
        }

        return result;
    }

    @SdkInternal
    public static Map<String, String> getCheckPermEntityAppMap2(String curAppId, List<String> entityNums) {
        // Passes a null original-app map.
        return getCheckPermEntityAppMap2(curAppId, entityNums, null);
    }

    @Deprecated
    @SdkInternal
    public static Map<String, String> getCheckPermEntityAppMap2(String curAppId, List<String> entityNums,
            Map<String, String> entOriAppIdMap) {
        // Only entOriAppIdMap is placed in paramMap here; this overload does not add the
        // extended-app relation that the other deprecated overloads put in.
        Map<String, Object> paramMap = new HashMap<String, Object>(8);
        paramMap.put("entOriAppIdMap", entOriAppIdMap);
        return getCheckPermEntityAppMap2New(curAppId, entityNums, paramMap);
    }

}
