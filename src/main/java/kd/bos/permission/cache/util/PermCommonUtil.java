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
import java.util.Date;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.PermissionControlType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.UserPermResult;
import kd.bos.servicehelper.QueryServiceHelper;
import com.google.common.collect.Lists;
import java.util.Objects;
import kd.bos.cache.ThreadCache;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserBizRoleCache;
import java.sql.SQLException;
import java.util.Iterator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.extplugin.PluginCall;
import kd.bos.extplugin.PluginProxy;
import kd.bos.permission.api.ext.IPermCtrlTypeExt;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.model.perm.req.permctrltype.GetSuitableDimTypeReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetSuitableDimTypeResp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterBuilderParameter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.org.api.IOrgService;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.common.factory.PermCommonServiceFactory;
import kd.bos.permission.common.service.PermCommonService;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.param.AppParam;
import kd.bos.form.ListVisible;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.upgrade.UpgradeHelper;
import kd.bos.metadata.upgrade.UpgradeStrategy;
import kd.bos.session.SessionQuery;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.Field;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.ILicenseService;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.model.perm.resp.permctrltype.GetTreeShowFormCtrlTypeResp;
import kd.bos.product.ProductSettingService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import java.sql.Types;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.property.EntryProp;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import java.util.Arrays;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.RefEntityTypeCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FieldName;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterRow;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.report.ReportView;
import kd.bos.org.model.BizViewQueryParam;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.MenuHelper;
import java.util.Collection;
import java.util.ServiceLoader;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.permission.api.ext.IDataRuleStrictCtrlExt;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.req.permctrltype.GetTreeShowFormCtrlTypeReq;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;

public class PermCommonUtil {
    
    /**
     * Records failures that are swallowed rather than propagated: a warning when a form config or
     * permission control type cannot be read, and an info entry when app menus cannot be loaded.
     */
    private static final Log logger = LogFactory.getLog(PermCommonUtil.class);
	/**
	 * Guards the cache-miss path of getPermControlType so that only one thread at a time rebuilds
	 * and stores the map.
	 */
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
            isCtrlFunction = true;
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


    // ---- piece 2 ----
    /*
     * Builds a user's functional permissions as a map of app ID to entity number to permission item
     * IDs, and resolves which app each entity is checked under. The main path in getUserPermWithNoOrg
     * runs in a fixed order. It parses the optional entity filter, loads the user's direct permission
     * details, adds permissions from enabled roles, and finally removes the user's disabled
     * permissions. When a parent app ID is given, one app-entity dataset is queried once and copied so
     * that the direct, role and disabled queries can each left-join it. getUserPermInfo wraps that map
     * and adds the time remaining until the user's nearest role start or end.
     */
/*
 * Stateless static helpers; every public entry point reads the permission database afresh on each
 * call, and nothing is cached between calls.
 */
	/**
	 * An app ID equal to this value, or an empty one, makes entity-app resolution skip publish-app
	 * lookup.
	 */
	private static final String APPID_BOS = "bos";
	/**
	 * Validity window of each enabled common role assigned to the user; either column may be null.
	 */
	private static final String SQL_QUERY_COMMON_ROLE_CLOSEST_TIME = " select ur.fstarttime, ur.fendtime "
			+ " from t_perm_userrole ur "
			+ " inner join t_perm_role r on (ur.froleid = r.fid and r.fenable = '1') "
			+ " where ur.fuserid = ? ";

	/**
	 * Same validity query as the common-role one, but over the user's enabled business roles.
	 */
	private static final String SQL_QUERY_BIZ_ROLE_CLOSEST_TIME = " select ubr.fstarttime, ubr.fendtime "
			+ " from t_perm_userbizrole ubr "
			+ " inner join t_perm_bizrole br on (ubr.fbizroleid = br.fid and br.fenable = '1') "
			+ " where ubr.fuserid = ? ";

	/**
	 * 获取实体对应的应用：当前应用为发布应用时取当前应用，否则取实体原始应用
	 */
	@SdkInternal
	public static Map<String, String> getCheckPermEntityAppMap2New(String curAppId, List<String> entityNums,
			Map<String, Object> paramMap) {
		// Original app of every requested entity, used as the fallback in both branches.
		Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(entityNums);
		if (!StringUtils.isEmpty(curAppId) && !APPID_BOS.equals(curAppId)) {
			List<String> noPublishEntityNums = new ArrayList<>();
			// Only entities whose permission control type lists curAppId among its publish apps
			// appear here, each mapped to curAppId.
			Map<String, String> result = getMapInfoFromPublishApp(curAppId, entityNums);
			// Fallback to original apps happens only when curAppId resolves to app metadata;
			// otherwise the result holds just the published entities.
			AppInfo appInfo = AppHelper.getMetaAppInfo(curAppId);
			if (appInfo != null) {
				for (String tempEntityNum : entityNums) {
					if (!result.containsKey(tempEntityNum)) {
						noPublishEntityNums.add(tempEntityNum);
					}
				}
			}
			if (!noPublishEntityNums.isEmpty()) {
				for (String entityNum : noPublishEntityNums) {
					String appId = entOriAppIdMap.get(entityNum);
					result.put(entityNum, appId);
				}
			}
			return result;
		}
		// With no usable current app, each entity maps straight to its original app, which may be
		// null if FormHelper returned none for it.
		Map<String, String> result = new HashMap<>(entityNums.size());
		if (null != entityNums && !entityNums.isEmpty()) {
			for (String entityNum : entityNums) {
				String appId = entOriAppIdMap.get(entityNum);
				result.put(entityNum, appId);
			}
		}
		return result;
	}

	/**
	 * 获取appId的子或者父应用的appid
	 * @return
	 */
	@Deprecated
	@SdkInternal
	public static Map<String, String> getExtAppAndOrgnlAppRel() {
		// Passes an empty set, leaving AppHelper to decide the scope.
		return AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
	}


	/**
	 * 获取appId的子或者父应用的appid
	 */
	@Deprecated
	@SdkInternal
	public static Map<String, String> getExtAppAndOrgnlAppRel(String appId) {
		return AppHelper.getExtAppAndOrgnlAppRel(appId);
	}

	/**
	 * 查询应用及以其为主应用的扩展应用id，未传应用时查询全部
	 */
	@SdkInternal
	public static List<String> getExtAppByAppId(List<String> appIds) {
		// A null filter array queries every row of bos_devportal_bizapp, so a null or empty appIds
		// returns all app IDs.
		QFilter[] qFilters = null;
		if (!CollectionUtils.isEmpty(appIds)) {
			// Matches the apps themselves plus any app whose masterid points at one of them.
			qFilters = new QFilter[] { new QFilter("id", "in", appIds).or("masterid", "in", appIds) };
		}
		try (DataSet ds = QueryServiceHelper.queryDataSet("PermCommonUtil.getExtAppByAppId", "bos_devportal_bizapp",
				"id", qFilters, "")) {
			List<String> result = new ArrayList<>(10);
			for (; ds.hasNext();) {
				Row row = ds.next();
				result.add(row.getString("id"));
			}
			return result;
		}
	}

	/**
	 * 获取发布到指定应用的实体
	 */
	@SdkInternal
	public static Map<String, String> getMapInfoFromPublishApp(String appId, List<String> entityNums) {
		Map<String, String> result = new HashMap<>(16);
		for (String entityNum : entityNums) {
			// Entities with no permission control type are skipped and never appear in the result.
			PermissionControlType pct = FormHelper.getPermissionControlType(entityNum);
			if (pct == null)
				continue;
			List<String> publishApps = pct.getPublishApps();
			if (publishApps != null && publishApps.size() != 0 && publishApps.contains(appId)) {
				result.put(entityNum, appId);
			}
		}
		return result;
	}
	
	/**
	 * 各自找自己的应用下的权限，不含被授权业务单元
	 * 
	 * @param userId
	 * @return Map<appId,Map<entityId,Set<permId>>>
	 */
	@SdkInternal
	public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrg(Long userId) {
		return getUserPermWithNoOrg(userId, null);
	}

	
	/**
	 * 如果设置了pAppId参数，则直接获取该应用下的权限数据
	 * 
	 * @param userId
	 * @param pAppId
	 * @return Map<appId,Map<entityId,Set<permId>>>
	 */
	@SdkInternal
	public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrg(Long userId, String pAppId) {
		return getUserPermWithNoOrg(userId, pAppId, null);
	}

	
	@SdkInternal
	public static UserPermResult getUserPermInfo(Long userId){
		return getUserPermInfo(userId, null);
	}
	
	@SdkInternal
	public static UserPermResult getUserPermInfo(Long userId, String pAppId){
		return getUserPermInfo(userId, pAppId, null);
	}
	
	/**
	 * The pAppId and formNumEntityNumMap arguments only shape the permission map; the expiry time
	 * is computed over all of the user's enabled roles.
	 */
	@SdkInternal
	public static UserPermResult getUserPermInfo(Long userId, String pAppId, Map<String, String> formNumEntityNumMap){
		UserPermResult upr = new UserPermResult();
		
		Map<String, Map<String, Set<String>>> userPermInfoMap = getUserPermWithNoOrg(userId, pAppId, formNumEntityNumMap);
		upr.setUserPermInfoMap(userPermInfoMap);
		StringBuilder sbQueryCommonRoleClosestTimeSql = new StringBuilder();
		sbQueryCommonRoleClosestTimeSql
				.append(SQL_QUERY_COMMON_ROLE_CLOSEST_TIME);
		// closestTime starts at the default end time and can only move earlier. Any start or end
		// time that is still in the future and earlier than the current value replaces it. For
		// example, a role ending in ten days and a business role starting in three days leave
		// closestTime three days ahead.
		Date closestTime = getDefaultEndTime();
		Date now = new Date();
		try (DataSet queryComRoleClosestTimeDS = DB.queryDataSet("queryComRoleClosestTimeDS", DBRoute.permission, sbQueryCommonRoleClosestTimeSql.toString(), new Object[]{userId})) {
			for(;queryComRoleClosestTimeDS.hasNext();){
				Row row = queryComRoleClosestTimeDS.next();
				Date startTime = row.getDate("fstarttime");
				Date endTime = row.getDate("fendtime");
				if(null != endTime && endTime.before(closestTime) && endTime.after(now)){
					closestTime = endTime;
				}
				if(null != startTime && startTime.before(closestTime) && startTime.after(now)){
					closestTime = startTime;
				}
			}
		}
		
		StringBuilder sbQueryBizRoleClosestTimeSql = new StringBuilder();
		sbQueryBizRoleClosestTimeSql.append(SQL_QUERY_BIZ_ROLE_CLOSEST_TIME);
		// Business roles feed the same closestTime, so the result is the earliest upcoming change
		// across both role kinds.
		try (DataSet queryBizRoleClosestTimeDS = DB.queryDataSet("queryBizRoleClosestTimeDS",DBRoute.permission,sbQueryBizRoleClosestTimeSql.toString(),new Object[] {userId})) {
			for(;queryBizRoleClosestTimeDS.hasNext();){
				Row row = queryBizRoleClosestTimeDS.next();
				
				Date startTime = row.getDate("fstarttime");
				Date endTime = row.getDate("fendtime");
				
				if(null != endTime && endTime.before(closestTime) && endTime.after(now)){
					closestTime = endTime;
				}
				if(null != startTime && startTime.before(closestTime) && startTime.after(now)){
					closestTime = startTime;
				}
			}
		}
		// 年份为2999时认为不过期
		if(closestTime.getYear()!=1099){
			int remainExpireTime = PermCommonUtil.calcRemainExpireTime(new Date(), closestTime);
			upr.setRemainExpireTime(remainExpireTime);
		}
		return upr;
	}
	
	/**
	 * Returns the key "sqlIn_EntNum" holding an SQL IN list built from the map's values, and the
	 * key "entityNumDs" holding a one-column dataset of the same values. Both keys are null when
	 * the map is null or empty. For values a and b, the list is "( 'a', 'b')". The caller owns and
	 * must close the dataset.
	 */
	@SdkInternal
	private static Map<String,Object> getEntityNumDsAndSqlInEntNumMap(Map<String, String> formNumEntityNumMap){
		Map<String,Object> map = new HashMap<>(2);
		map.put("sqlIn_EntNum", null);
		map.put("entityNumDs",null);
		String sqlIn_EntNum = null;
		Algo algo = Algo.create(PermCommonUtil.class.getName() + ".getUserPermWithNoOrg_entityNumHs");  
    	
        RowMeta rowMeta = new RowMeta(
								new String[] { "ht_entNum"},
								new DataType[] { DataType.StringType});
        
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		if (formNumEntityNumMap != null && !formNumEntityNumMap.isEmpty()) {
			StringBuilder sb = new StringBuilder("(");
			
			// 同时拼接in条件和实体标识数据集
			for(String entityNum : formNumEntityNumMap.values()){
				// 转义单引号，防止SQL注入
				sb.append(" '").append(entityNum == null ? null : entityNum.replace("'", "''")).append("',");
				builder.append(new Object[] { entityNum});
			}
			// Turns the trailing comma after the last value into the closing parenthesis; this
			// step relies on the map having at least one value.
			sb.setCharAt(sb.lastIndexOf(","), ')');
			sqlIn_EntNum = sb.toString();
			map.put("sqlIn_EntNum", sb.toString());
		}
		// The dataset is built only when an IN list exists, so entityNumDs and sqlIn_EntNum are
		// either both set or both null.
		if(StringUtils.isNotEmpty(sqlIn_EntNum)) {
			map.put("entityNumDs", builder.build());
		}
		return map;
	}
	
	
	/**
	 * Adds each direct permission row whose app, entity and item are all non-empty into
	 * appEntityPermMap. It returns the app-entity datasets that getUserDirectPermDS stored, for
	 * later use in the role and disabled-permission steps.
	 */
	@SdkInternal
	private static Map<String,Object> getAppEntRelDS2_3Map(String sqlIn_EntNum, String pAppId, Map<String, Map<String, Set<String>>> appEntityPermMap, Long userId, DataSet entityNumDs){
		Map<String,Object> map = new HashMap<>(2);
		
		map.put("appEntRelDS2", null);
		map.put("appEntRelDS3", null);
		DataSet userPermDS = getUserDirectPermDS(sqlIn_EntNum, pAppId, userId, entityNumDs,map);
		try {	
			for (; userPermDS.hasNext();) {
				Row row = userPermDS.next();
				
				String appId = row.getString("upd_appid");
				String entityNum = row.getString("upd_entnum");
				String permItemId = row.getString("upd_permitemid");
				
				if (!StringUtils.isEmpty(appId) && !StringUtils.isEmpty(entityNum)
						&& !StringUtils.isEmpty(permItemId)) {
					appEntityPermMap.computeIfAbsent(appId, k -> new HashMap<>(16)).computeIfAbsent(entityNum, k -> new HashSet<>())
							.add(permItemId);
				}
			}
		}
		finally {
			// The permission dataset is always closed here, even if filling the map throws.
			if(null != userPermDS){
				userPermDS.close();
			}
		}
		
		return map;
	}


	/**
	 * Returns the user's direct permission rows. When pAppId is set, it also stores two copies of
	 * the app-entity dataset in map for the later role and disabled-permission joins.
	 */
	@SdkInternal
	private static DataSet getUserDirectPermDS(String sqlIn_EntNum, String pAppId, Long userId, DataSet entityNumDs,
			Map<String, Object> map) {
		// 1.查询用户目录实体权限
		DataSet userPermDS = getUserPermDS(sqlIn_EntNum,userId,entityNumDs);


		if(StringUtils.isNotEmpty(pAppId)) {// 如果有pappid，去查这个和其子应用的权限录入实体
			DataSet appEntRelDS1 = queryAppEntNums(pAppId);
			map.put("appEntRelDS2", appEntRelDS1.copy());
			map.put("appEntRelDS3", appEntRelDS1.copy());
			// The left join keeps every permission row and selects only the three permission
			// columns, so the row shape matches the non-pAppId path.
			return userPermDS.join(appEntRelDS1, JoinType.LEFT).on("upd_entnum", "ent_num")
					.select(new String[] { "upd_appid", "upd_entnum", "upd_permitemid" },
							new String[] { "ent_id", "ent_num" })
					.finish();
		}
		return userPermDS;
	}

	/**
	 * Reads the user's distinct permission details for the given user ID.
	 */
	@SdkInternal
	private static DataSet getUserPermDS(String sqlIn_EntNum, Long userId, DataSet entityNumDs) {
		// 1.查询用户目录实体权限
		StringBuilder sbUserPermSql = new StringBuilder();
		sbUserPermSql
				.append(" SELECT DISTINCT fbizappid upd_appid, fentitytypeid upd_entnum, fpermitemid upd_permitemid");
		// Comparing with ' ' excludes nulls and empty strings in the three ID columns; fdimid > 0
		// limits rows to positive dimension IDs.
		sbUserPermSql.append(
				" FROM t_perm_userpermdetail WHERE fuserid = ? and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' ' and fdimid > 0 ");
		DataSet userPermDS = DB.queryDataSet("PermCommonUtil.getAppEntRelDS2_3Map", DBRoute.permission,
				sbUserPermSql.toString(), new Object[] { userId });
		if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
			// Unlike the role and disabled queries, this filter is applied in memory by
			// hash-joining on the entity-number dataset rather than through the IN list. That is
			// why entityNumDs must still be open at this point.
			userPermDS = userPermDS.hashJoin(entityNumDs.toHashTable("ht_entNum"), "upd_entnum", new String[0]).selectLeftFields(new String[] { "upd_appid", "upd_entnum", "upd_permitemid" }).finish();
		}
		return userPermDS;
	}
	

	/**
	 * 如果设置了pAppId参数，则权限数据进行应用过滤
	 * 
	 * @param userId
	 * @param pAppId
	 * @return Map<appId,Map<entityId,Set<permId>>>
	 */
	@SdkInternal
	public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrg(Long userId, String pAppId,
			Map<String, String> formNumEntityNumMap) {
		// The returned map is filled step by step by the helpers below.
		Map<String, Map<String, Set<String>>> appEntityPermMap = new HashMap<>(16);
		Map<String,Object> entityNumDsAndSqlInEntNumMap = getEntityNumDsAndSqlInEntNumMap(formNumEntityNumMap);
		String sqlIn_EntNum = (String)entityNumDsAndSqlInEntNumMap.get("sqlIn_EntNum");
		
		// 启用单业务角色时按单业务角色获取权限
		if (isEnableSingleBizRole()) {
			// This branch uses only the IN list, so the entity-number dataset is closed before it
			// returns.
			closeDataSet((DataSet)entityNumDsAndSqlInEntNumMap.get("entityNumDs"));
			return getUserPermWithNoOrgBySingleBizRole(userId, pAppId, sqlIn_EntNum);
		}
		
		// 2.查询用户角色应用——实体对应关系，如果有pappid，连接这个和其子应用的权限录入实体
		DataSet entityNumDs = (DataSet)entityNumDsAndSqlInEntNumMap.get("entityNumDs");
		Map<String,Object> appEntRelDS2_3Map;
		try {
			appEntRelDS2_3Map = getAppEntRelDS2_3Map(sqlIn_EntNum, pAppId, appEntityPermMap,userId,entityNumDs);
		}finally{
			// entityNumDs is needed only while direct permissions are read, so it is closed as
			// soon as that step ends.
			if(null!=entityNumDs){
				entityNumDs.close();
			}
		}
			
		DataSet appEntRelDS2 = null==appEntRelDS2_3Map.get("appEntRelDS2") ? null:(DataSet)appEntRelDS2_3Map.get("appEntRelDS2");
		try {
			DataSet appEntRelDS3 = null==appEntRelDS2_3Map.get("appEntRelDS3") ? null:(DataSet)appEntRelDS2_3Map.get("appEntRelDS3");
			// Role grants must be merged before disabled permissions are removed; in the reverse
			// order, a role could re-add an item the user is barred from.
			try {
				// 3.合并直接赋权实体和角色赋权实体
				fullAppEntityPermMapByRoleAuth(userId, pAppId, appEntityPermMap, sqlIn_EntNum, appEntRelDS2);

				// 4.去除禁止实体权限
				fullAppEntityPermMapByDisFuncPerm(userId, pAppId, appEntityPermMap, sqlIn_EntNum, appEntRelDS3);
			} finally {
				if (null != appEntRelDS3) {
					appEntRelDS3.close();
				}
			}	
		}finally {
			if (null != appEntRelDS2) {
				appEntRelDS2.close();
			}
		}
		
		return appEntityPermMap;
	}


	/**
	 * Removes each disabled permission item of the user from the map. It drops an entity once its
	 * set is empty and an app once it has no entities, so callers never see empty entries.
	 */
	@SdkInternal
	private static void fullAppEntityPermMapByDisFuncPerm(Long userId, String pAppId,
			Map<String, Map<String, Set<String>>> appEntityPermMap, String sqlIn_EntNum, DataSet appEntRelDS3) {
		StringBuilder sbDisfuncPermSql = new StringBuilder();
		sbDisfuncPermSql
				.append("SELECT distinct dfp.fbizappid dfp_appid, dfp.fentitytypeid dfp_entnum, dfp.fpermitemid dfp_permitemid")
				.append(" FROM t_perm_disfunperm dfp ").append(" WHERE dfp.fuserid = ? ");
		if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
			sbDisfuncPermSql.append(" and dfp.fentitytypeid in ").append(sqlIn_EntNum);
		}

		DataSet disfuncPermDS = getDisfuncPermDS(userId, pAppId, appEntRelDS3, sbDisfuncPermSql);
		try {
			for (; disfuncPermDS.hasNext();) {
				Row row = disfuncPermDS.next();
				String appId = row.getString("dfp_appid");
				String entityNum = row.getString("dfp_entnum");
				String permItemId = row.getString("dfp_permitemid");
				Map<String, Set<String>> formPermMap = appEntityPermMap.get(appId);
				if (formPermMap == null)
					continue;
				Set<String> valueSet = formPermMap.get(entityNum);
				if (valueSet != null) {
					valueSet.remove(permItemId);
					if (valueSet.size() == 0)
						formPermMap.remove(entityNum);
				}
				if (formPermMap.size() == 0)
					appEntityPermMap.remove(appId);
			}
		} finally {
			if (null != disfuncPermDS) {
				disfuncPermDS.close();
			}
		}
	}


	@SdkInternal
	private static DataSet getDisfuncPermDS(Long userId, String pAppId, DataSet appEntRelDS3,
			StringBuilder sbDisfuncPermSql) {
		DataSet disfuncPermDS = DB.queryDataSet("PermCommonUtil.fullAppEntityPermMapByDisFuncPerm_getDisfuncPermDS",
				DBRoute.permission, sbDisfuncPermSql.toString(), new Object[] { userId });
		
		// The left-join branch runs only when pAppId is set and the copied dataset exists;
		// otherwise the raw query result is used.
		if (StringUtils.isNotEmpty(pAppId)) {// 如果有pappid，排除和过滤这个和其子应用的权限录入实体
			if (null != appEntRelDS3) {
				disfuncPermDS = disfuncPermDS.join(appEntRelDS3, JoinType.LEFT).on("dfp_entnum", "ent_num")
						.select(new String[] { "dfp_appid", "dfp_entnum", "dfp_permitemid" },
								new String[] { "ent_id", "ent_num" })
						.finish();
			}
		}
		return disfuncPermDS;
	}


	/**
	 * Adds permission items granted through the user's enabled roles into the same map as the
	 * direct grants. With the IN list, it keeps only rows for the requested entities.
	 */
	@SdkInternal
	private static void fullAppEntityPermMapByRoleAuth(Long userId, String pAppId,
			Map<String, Map<String, Set<String>>> appEntityPermMap, String sqlIn_EntNum,
			DataSet appEntRelDS2) {
		String sqlPart = "";
		boolean enableValidateTime = isEnableValidateTime();
		// 开启了角色赋权时效性参数时按使用时间过滤
		if(enableValidateTime){
			sqlPart = " and (now() between ur.fstarttime and ur.fendtime or (ur.fstarttime is null and  ur.fendtime is null) or "
					+ " (now() >= ur.fstarttime and ur.fendtime is null) or (ur.fstarttime is null and now() <=  ur.fendtime ))";
		}
		StringBuilder sbUserRoleSql = new StringBuilder();
		sbUserRoleSql.append(
				"SELECT distinct rpd.fbizappid rpd_appid, rpd.fentitytypeid rpd_entnum, rpd.fpermitemid rpd_permitemid")
				.append(" FROM t_perm_rolepermdetial rpd ").append(" INNER JOIN (")
				.append("   SELECT DISTINCT ur.froleid FROM T_PERM_USERROLE ur ")
				.append("     INNER JOIN T_PERM_ROLE r ON r.fid = ur.FROLEID ")
				.append("   WHERE ur.fuserid = ? AND r.fenable = '1' ").append(sqlPart)
				.append(" ) urr on (urr.froleid = rpd.froleid) ")
				.append(" INNER JOIN t_perm_role r ON r.fid = urr.froleid ").append(" WHERE r.fenable = '1' ");

		if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
			sbUserRoleSql.append(" and rpd.fentitytypeid in ").append(sqlIn_EntNum);
		}
		DataSet userRolePermDS = getUserRolePermDS(userId, pAppId, appEntRelDS2, sbUserRoleSql);
		try {
			for (; userRolePermDS.hasNext();) {
				for (; userRolePermDS.hasNext();) {
					Row row = userRolePermDS.next();
					String appId = row.getString("rpd_appid");
					String entityNum = row.getString("rpd_entnum");
					String permItemId = row.getString("rpd_permitemid");
					if (!StringUtils.isEmpty(appId) && !StringUtils.isEmpty(entityNum)
							&& !StringUtils.isEmpty(permItemId)) {
						// Sets deduplicate permission items that are granted both directly and
						// through roles, or through several roles.
						appEntityPermMap.computeIfAbsent(appId, k -> new HashMap<>(16)).computeIfAbsent(entityNum, k -> new HashSet<>())
								.add(permItemId);
						
					}
				}
			}
		} finally {
			if (null != userRolePermDS) {
				userRolePermDS.close();
			}
		}
	}


	/**
	 * Runs the assembled role query with userId as its only bound parameter. When pAppId is set,
	 * it left-joins the result on entity number to the app-entity dataset, keeping only the three
	 * permission columns.
	 */
	@SdkInternal
	private static DataSet getUserRolePermDS(Long userId, String pAppId, DataSet appEntRelDS2,
			StringBuilder sbUserRoleSql) {
		DataSet userRolePermDS = DB.queryDataSet("PermCommonUtil.fullAppEntityPermMap", DBRoute.permission,
				sbUserRoleSql.toString(), new Object[] { userId });
		
		if (StringUtils.isNotEmpty(pAppId)) {// 如果有pappid，连接这个和其子应用的权限录入实体
			if (null != appEntRelDS2) {
				userRolePermDS = userRolePermDS.join(appEntRelDS2, JoinType.LEFT).on("rpd_entnum", "ent_num")
						.select(new String[] { "rpd_appid", "rpd_entnum", "rpd_permitemid" },
								new String[] { "ent_id", "ent_num" })
						.finish();
			}
		}
		return userRolePermDS;
	}


    // ---- piece 3 ----
    /*
     * Builds a user's function-permission map (app id → entity number → permission item ids) from the
     * user's selected business role, and answers smaller permission questions about entities, forms
     * and apps. The single-business-role path runs in a fixed order, and every step writes into one
     * shared map. First the role's own grants are added, then grants from the enabled common roles
     * linked to it, and last the role's disabled permissions are removed. When an app id is given,
     * each query is left-joined to that app's entity list, and copies of that list are passed between
     * the steps through a small map. Other methods read dimension and control settings from form
     * metadata, test app membership in clouds or admin domain ranges, and resolve the app id used for
     * permission checks, caching some results per thread or in the field-permission cache.
     */

    /**
     * Adds the business role's own grants to appEntityPermMap. Returns a map whose keys
     * "appEntRelDS2" and "appEntRelDS3" hold copies of the app's entity list, or null when pAppId
     * is empty. Both keys are put as null first, so callers can always read them. The caller owns
     * the copies and must close them.
     */
    @SdkInternal
    private static Map<String, Object> getAppEntRelDS2_3MapSingleBizRole(String pAppId, String bizRoleId, String sqlIn_EntNum, Map<String, Map<String, Set<String>>> appEntityPermMap) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("appEntRelDS2", null);
        map.put("appEntRelDS3", null);
        //按业务角色设置主业务环境实体的功能权限
        DataSet bizRolePermDS = getBizRolePermDS(pAppId, bizRoleId, sqlIn_EntNum, map);
        Throwable primaryError = null;

        try {
            while(bizRolePermDS.hasNext()) {
                Row row = bizRolePermDS.next();
                String appId = row.getString("brp_appid");
                String entNum = row.getString("brp_entnum");
                String permItemId = row.getString("brp_permitemid");
                // The nested levels are created lazily, and the leaf is a set, so duplicate rows
                // collapse; rows (app1, ent1, p1) and (app1, ent1, p2) give {app1:{ent1:[p1,p2]}}.
                appEntityPermMap.computeIfAbsent(appId, (k)->{
                    return new HashMap<>(16);
                }).computeIfAbsent(entNum, (k)->{
                    return new HashSet<>();
                }).add(permItemId);
            }
        } catch (Throwable ex) {
            primaryError = ex;
            throw ex;
        } finally {
            // This works like try-with-resources: if the loop threw, a failure on close is
            // attached as a suppressed exception to that error; otherwise a close failure
            // propagates on its own.
            if (bizRolePermDS != null) {
                if (primaryError != null) {
                    try {
                        bizRolePermDS.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    bizRolePermDS.close();
                }
            }

        }

        return map;
    }

    /**
     * Queries the role's grants on the permission route; bizRoleId must parse as a long.
     * sqlIn_EntNum is appended verbatim after "in", so it must be a complete parenthesised list;
     * an empty value means no entity filter. When pAppId is set, this also puts the two
     * entity-list copies into map.
     */
    @SdkInternal
    private static DataSet getBizRolePermDS(String pAppId, String bizRoleId, String sqlIn_EntNum, Map<String, Object> map) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT a.fbizappid brp_appid, a.fentitytypeid brp_entnum, a.fpermitemid brp_permitemid FROM t_perm_bizroleperm a ").append(" WHERE a.fid = ? ");
        if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
            sql.append(" AND a.fentitytypeid in ").append(sqlIn_EntNum);
        }

        DataSet bizRolePermDS = DB.queryDataSet("PermCommonUtil.getAppEntRelDS2_3MapSingleBizRole", DBRoute.permission, sql.toString(), new Object[]{Long.valueOf(bizRoleId)});
        Throwable primaryError = null;

        DataSet result;
        try {
            if (StringUtils.isNotEmpty(pAppId)) {
                DataSet appEntRelDS1 = queryAppEntNums(pAppId);
                Throwable innerError = null;

                try {
                    // Each later step gets its own copy to join against, because appEntRelDS1
                    // itself is closed in the finally block below.
                    map.put("appEntRelDS2", appEntRelDS1.copy());
                    map.put("appEntRelDS3", appEntRelDS1.copy());
                    // A LEFT join keeps every grant row, including entities outside the app; the
                    // result carries the three brp_ columns plus ent_id and ent_num, and the
                    // reader uses only the brp_ columns.
                    DataSet bizRolePermDS2 = bizRolePermDS.join(appEntRelDS1, JoinType.LEFT).on("brp_entnum", "ent_num").select(new String[]{"brp_appid", "brp_entnum", "brp_permitemid"}, new String[]{"ent_id", "ent_num"}).finish();
                    result = bizRolePermDS2;
                } catch (Throwable ex) {
                    innerError = ex;
                    throw ex;
                } finally {
                    if (appEntRelDS1 != null) {
                        if (innerError != null) {
                            try {
                                appEntRelDS1.close();
                            } catch (Throwable closeError) {
                                innerError.addSuppressed(closeError);
                            }
                        } else {
                            appEntRelDS1.close();
                        }
                    }

                }

                return result;
            }

            result = bizRolePermDS.copy();
        } catch (Throwable ex) {
            primaryError = ex;
            throw ex;
        } finally {
            if (bizRolePermDS != null) {
                if (primaryError != null) {
                    try {
                        bizRolePermDS.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    bizRolePermDS.close();
                }
            }

        }

        return result;
    }

    /**
     * Returns the user's function permissions from the single business role selected in
     * UserBizRoleCache, without any organisation dimension, and an empty map when no role is
     * selected. Additions run before removals, so a disabled item wins over a grant from either
     * source.
     */
    @SdkInternal
    public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrgBySingleBizRole(Long userId, String pAppId, String sqlIn_EntNum) {
        Map<String, Map<String, Set<String>>> appEntityPermMap = new HashMap<>(16);
        String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
        if (StringUtils.isEmpty(bizRoleId)) {
            return appEntityPermMap;
        }
        //按业务角色设置主业务环境实体的功能权限
        Map<String, Object> appEntRelDS2_3Map = getAppEntRelDS2_3MapSingleBizRole(pAppId, bizRoleId, sqlIn_EntNum, appEntityPermMap);
        // These values are null only when pAppId was empty. The nested finally blocks close the
        // third copy before the second.
        DataSet appEntRelDS2 = null == appEntRelDS2_3Map.get("appEntRelDS2") ? null : (DataSet)appEntRelDS2_3Map.get("appEntRelDS2");
        Throwable outerError = null;

        try {
            DataSet appEntRelDS3 = null == appEntRelDS2_3Map.get("appEntRelDS3") ? null : (DataSet)appEntRelDS2_3Map.get("appEntRelDS3");
            Throwable innerError = null;

            try {
                fullAppEntityPermMapByRoleInSingleBizRole(pAppId, sqlIn_EntNum, appEntityPermMap, bizRoleId, appEntRelDS2);
                // This must run after the grants above because it deletes entries: granted
                // {app1:{ent1:[p1]}} plus disabled (app1, ent1, p1) removes ent1, then app1,
                // leaving {}.
                fullAppEntityPermMapByDisFuncPermInSingleBizRole(pAppId, sqlIn_EntNum, appEntityPermMap, bizRoleId, appEntRelDS3);
            } catch (Throwable ex) {
                innerError = ex;
                throw ex;
            } finally {
                if (appEntRelDS3 != null) {
                    if (innerError != null) {
                        try {
                            appEntRelDS3.close();
                        } catch (Throwable closeError) {
                            innerError.addSuppressed(closeError);
                        }
                    } else {
                        appEntRelDS3.close();
                    }
                }

            }
        } catch (Throwable ex) {
            outerError = ex;
            throw ex;
        } finally {
            if (appEntRelDS2 != null) {
                if (outerError != null) {
                    try {
                        appEntRelDS2.close();
                    } catch (Throwable closeError) {
                        outerError.addSuppressed(closeError);
                    }
                } else {
                    appEntRelDS2.close();
                }
            }

        }

        return appEntityPermMap;
    }

    /**
     * Removes the business role's disabled permission items from appEntityPermMap. The same
     * verbatim entity filter as the grant query applies.
     */
    private static void fullAppEntityPermMapByDisFuncPermInSingleBizRole(String pAppId, String sqlIn_EntNum, Map<String, Map<String, Set<String>>> appEntityPermMap, String bizRoleId, DataSet appEntRelDS3) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT a.fbizappid dfp_appid, a.fentitytypeid dfp_entnum, a.fpermitemid dfp_permitemid ").append(" FROM t_perm_bizroledisperm a ").append(" WHERE a.fid = ? ");
        if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
            sql.append(" AND a.fentitytypeid in ").append(sqlIn_EntNum);
        }

        DataSet disfuncPermDS = getDisfuncPermDSInSingleBizRole(pAppId, bizRoleId, appEntRelDS3, sql);
        Throwable primaryError = null;

        try {
            while(disfuncPermDS.hasNext()) {
                Row row = disfuncPermDS.next();
                String appId = row.getString("dfp_appid");
                String entNum = row.getString("dfp_entnum");
                String permItemId = row.getString("dfp_permitemid");
                // Rows for apps or entities not yet in the map are ignored. An entity set that
                // becomes empty is removed, then an app map that becomes empty is removed, so
                // callers never see empty levels.
                Map<String, Set<String>> formPermMap = appEntityPermMap.get(appId);
                if (formPermMap != null) {
                    Set<String> valueSet = formPermMap.get(entNum);
                    if (valueSet != null) {
                        valueSet.remove(permItemId);
                        if (valueSet.size() == 0) {
                            formPermMap.remove(entNum);
                        }
                    }

                    if (formPermMap.size() == 0) {
                        appEntityPermMap.remove(appId);
                    }
                }
            }
        } catch (Throwable ex) {
            primaryError = ex;
            throw ex;
        } finally {
            if (disfuncPermDS != null) {
                if (primaryError != null) {
                    try {
                        disfuncPermDS.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    disfuncPermDS.close();
                }
            }

        }

    }

    /**
     * Runs the built SQL with the role id as a long. When pAppId is non-empty it left-joins with
     * appEntRelDS3, which the caller supplies as non-null in exactly that case.
     */
    private static DataSet getDisfuncPermDSInSingleBizRole(String pAppId, String bizRoleId, DataSet appEntRelDS3, StringBuilder sql) {
        DataSet disfuncPermDS = DB.queryDataSet("PermCommonUtil.fullAppEntityPermMapByDisFuncPermInSingleBizRole", DBRoute.permission, sql.toString(), new Object[]{Long.valueOf(bizRoleId)});
        if (StringUtils.isNotEmpty(pAppId)) {
            disfuncPermDS = disfuncPermDS.join(appEntRelDS3, JoinType.LEFT).on("dfp_entnum", "ent_num").select(new String[]{"dfp_appid", "dfp_entnum", "dfp_permitemid"}, new String[]{"ent_id", "ent_num"}).finish();
        }

        return disfuncPermDS;
    }

    /**
     * Adds permissions from the common roles linked to the business role: bizrolecomrole → role
     * (only fenable = '1') → rolepermdetial. DISTINCT drops triples that several roles share; the
     * set would also absorb them.
     */
    private static void fullAppEntityPermMapByRoleInSingleBizRole(String pAppId, String sqlIn_EntNum, Map<String, Map<String, Set<String>>> appEntityPermMap, String bizRoleId, DataSet appEntRelDS2) {
        StringBuilder sql = new StringBuilder();
        sql.append("select distinct d.fbizappid brcr_appid, d.fentitytypeid brcr_entnum, d.fpermitemid brcr_permitemid ").append("from t_perm_bizrolecomrole a ").append("join t_perm_role b on a.froleid=b.fid ").append("join t_perm_rolepermdetial d on b.fid=d.froleid ").append("where a.fid = ? ").append("and b.fenable = '1' ");
        if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
            sql.append(" AND d.fentitytypeid in ").append(sqlIn_EntNum);
        }

        DataSet bizRoleComRolePermDS = getBizRoleComRolePermDSInSingleBizRole(pAppId, bizRoleId, appEntRelDS2, sql);
        Throwable primaryError = null;

        try {
            while(bizRoleComRolePermDS.hasNext()) {
                Row row = bizRoleComRolePermDS.next();
                String appId = row.getString("brcr_appid");
                String entNum = row.getString("brcr_entnum");
                String permItemId = row.getString("brcr_permitemid");
                appEntityPermMap.computeIfAbsent(appId, (k)-> {
                    return new HashMap<>(16);
                }).computeIfAbsent(entNum, (k)-> {
                    return new HashSet<>();
                }).add(permItemId);
            }
        } catch (Throwable ex) {
            primaryError = ex;
            throw ex;
        } finally {
            if (bizRoleComRolePermDS != null) {
                if (primaryError != null) {
                    try {
                        bizRoleComRolePermDS.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    bizRoleComRolePermDS.close();
                }
            }

        }

    }

    /**
     * This mirrors getDisfuncPermDSInSingleBizRole and joins with the second entity-list copy when
     * pAppId is non-empty.
     */
    private static DataSet getBizRoleComRolePermDSInSingleBizRole(String pAppId, String bizRoleId, DataSet appEntRelDS2, StringBuilder sql) {
        DataSet bizRoleComRolePermDS = DB.queryDataSet("PermCommonUtil.getBizRoleComRolePermDSInSingleBizRole", DBRoute.permission, sql.toString(), new Object[]{Long.valueOf(bizRoleId)});
        if (StringUtils.isNotEmpty(pAppId)) {
            bizRoleComRolePermDS = bizRoleComRolePermDS.join(appEntRelDS2, JoinType.LEFT).on("brcr_entnum", "ent_num").select(new String[]{"brcr_appid", "brcr_entnum", "brcr_permitemid"}, new String[]{"ent_id", "ent_num"}).finish();
        }

        return bizRoleComRolePermDS;
    }
	/**
	 * 查询应用业务单元下关联的实体
	 *
	 * @param pAppId
	 *            当前应用
	 * @return DataSet(ent_id string, ent_num String)
	 */
	private static DataSet queryAppEntNums(String pAppId) {
		// Selects entities bound to the app's business units on the meta route. pAppId is bound as
		// a string, whereas role ids are parsed to long. The caller must close the returned set.
		StringBuilder sbAppEntRelSql = new StringBuilder();
		// 应用下所有的实体(不包含引出元数据情况)
		sbAppEntRelSql.append("SELECT ent.fid ent_id, ent.fnumber ent_num from t_meta_entitydesign ent ")
				.append(" INNER JOIN t_meta_bizunitrelform burf ON burf.fformid = ent.fid ")
				.append(" WHERE burf.fbizappid = ? ");

		return DB.queryDataSet(PermCommonUtil.class.getName() + ".queryAppEntNums", DBRoute.meta,
				sbAppEntRelSql.toString(), new Object[] { pAppId });
	}

	/**
	 * 根据实体标识获取对应控制方式的维度标识
	 *
	 * @param entityNum
	 *            实体标识
	 * @return 实体控制方式的维度标识
	 */
    @SdkInternal
	public static String getDimTypeByEntityNum(String entityNum) {
		// Passes multiDim as false, so an empty dimension falls back to "bos_org".
		return getDimTypeByEntityNum(entityNum, false);
	}

	/**
	 * 根据实体标识获取对应控制方式的维度标识
	 *
	 * @param entityNum
	 *            实体标识
	 * @param multiDim
	 *            获取维度是允许维度为空吗
	 * @return 实体控制方式的维度标识
	 */
    @SdkInternal
	public static String getDimTypeByEntityNum(String entityNum, boolean multiDim) {

		// The result is the second element of what getSuitableDimType returns for the entity's
		// control dimension. When multiDim is false, an empty dimension becomes "bos_org" first;
		// when it is true, the empty value is passed through.
		PermissionControlType permControl = FormHelper.getPermissionControlType(entityNum);
		String dimType = permControl.getDimension();
		if (!multiDim && StringUtils.isEmpty(dimType)) {
			dimType = "bos_org";
		}
		return PermCommonUtil.getSuitableDimType(dimType, multiDim)[1];
	}

	/**
	 * 获取实体关联维度 的维度标识
	 *
	 * @param entityNum
	 *            实体标识
	 * @return 实体控制方式的维度标识
	 */
    @SdkInternal
	public static String getDimTypeNumByEntityNum(String entityNum){
		// Unlike getDimTypeByEntityNum, this falls back to "DIM_ORG" and returns the raw dimension
		// without getSuitableDimType.
		PermissionControlType permControl = FormHelper.getPermissionControlType(entityNum);
		String dimType = permControl.getDimension();
		if (StringUtils.isEmpty(dimType)) {
			dimType = "DIM_ORG";
		}
		return dimType;
	}


	/**
	 * 根据单据标识判断单据是否按(功能点/权限项)进行控制的
	 */
    @SdkInternal
	public static boolean hasBindingFunctionPerm(String formNum){

		// Returns true only when formNum is non-empty, the form's entity controls function
		// permission, and that entity has at least one permission item. The entity id comes from
		// the form config.
		if(StringUtils.isEmpty(formNum)){
			return false;
		}
		String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
		PermissionControlType permControl = FormHelper.getPermissionControlType(entityNum);

		if(!permControl.isControlFunction()){
			return false;
		}
		//实体权限项
		Set<String> permItemIDs = EntityMetadataCache.getPermissionItems(entityNum);
		if(CollectionUtils.isEmpty(permItemIDs)){
			return false;
		}
		return true;
	}

	/**
	 * 根据单据标识判断单据是否按(功能点/权限项)进行控制的
	 */
    @SdkInternal
	public static boolean hasBindingFunctionPerm(String formNum,String permItemID){

		// Applies the same checks as the one-argument overload, then requires permItemID to be one
		// of the entity's permission items.
		if(StringUtils.isEmpty(formNum)|| StringUtils.isEmpty(permItemID)){
			return false;
		}
		String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
		PermissionControlType permControl = FormHelper.getPermissionControlType(entityNum);

		if(!permControl.isControlFunction()){
			return false;
		}
		//实体权限项
		Set<String> permItemIDs = EntityMetadataCache.getPermissionItems(entityNum);
		if(CollectionUtils.isEmpty(permItemIDs)){
			return false;
		}
		return permItemIDs.contains(permItemID);
	}

	/**
	 * 当前APP是否属于系统云
	 */
    @SdkInternal
	public static boolean isInSysCloud(String appId) {
		// Any failure while loading app info is logged at warn level and treated as not in the
		// cloud. The result is true only when the app's cloud id equals one of the two literal
		// ids.
		if(StringUtils.isEmpty(appId)){
			return false;
		}
		AppInfo appInfo = null;
		try {
			appInfo = AppHelper.getMetaAppInfo(appId);
		} catch (Exception e) {
			logger.warn(e);
			return false;
		}
		if (appInfo == null) {
			return false;
		}
		String cloudId = appInfo.getCloudId();
		if (!"83bfebc800000bac".equals(cloudId)
				&& !"0QLCSO6KKZC9".equals(cloudId)) {
			return false;
		}
        return true;
    }
	/**
	 * 判断应用是否在管理员权限范围内
	 */
    @SdkInternal
	public static boolean isAdminDomainApp(String appId){
		return isAdminDomainApp(appId,null);
	}
    @SdkInternal
	public static boolean isAdminDomainApp(String appId,Set<String> adminDomainAppIdSet) {
		if (StringUtils.isEmpty(appId)) {
			return false;
		}
        // 管理员权限范围内的所有应用
        Set<String> adminDomainAppIds = null == adminDomainAppIdSet ? getAdminDomainAppIds(appId): adminDomainAppIdSet;
		if (null != adminDomainAppIds && adminDomainAppIds.contains(appId)) {
			return true;
        }
        return false;
	}
	@Deprecated
    @SdkInternal
    public static Set<String> getAdminDomainAppIds() {
        // Passes null as the app id, so the thread-cache key ends with "null".
        return getAdminDomainAppIds(null);
    }
    @SdkInternal
	public static Set<String> getAdminDomainAppIds(String appId){
		// The key joins a prefix, the account id and appId, so results are cached per thread,
		// account and app; account "100" and app "a1" give "getAdminDomainAppIds_100a1". The inner
		// map stores the set under a fixed key, which the return line reads back.
		String key = String.format("%s%s%s", "getAdminDomainAppIds_",RequestContext.get().getAccountId(),appId);
		Map<String, Set<String>> threadCacheMap = (Map<String, Set<String>>) ThreadCache.get(key, ()->{
			Map<String, Set<String>> map = new HashMap<>(8);
			Set<String> result = PermCommonUtil.getAdminDomainAppIdNoCache(ListUtil.newHashSet(appId));
			if(null == result){
				return map;
			}
			map.put("getAdminDomainAppIds_", result);
			return map;
		});
		return threadCacheMap.get("getAdminDomainAppIds_");
	}
	/**
	 * Returns the distinct app ids present in the admin domain range. When appIdSet is null or
	 * empty, no filter is added and all such apps are returned. "1=1" lets the optional and-clause
	 * be appended.
	 */
	public static Set<String> getAdminDomainAppIdNoCache(Set<String> appIdSet) {
		Set<String> result = new HashSet<>(8);
        SqlBuilder sb = new SqlBuilder();
		sb.append("select distinct fappid from t_perm_admindomainrange where 1=1 ");
        if(null != appIdSet && !appIdSet.isEmpty()){
            sb.appendIn(" and fappid ", appIdSet.toArray());
        }
        DB.query(DBRoute.permission, sb, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while(rs.next()) {
                    result.add(rs.getString("fappid"));
                }
                return null;
            }
        });
        return result;
	}

	/**
	 * 当前APP是否属于人力云
	 */
    @SdkInternal
	public static boolean inHrCloud(String appId) {
		// Failure handling matches isInSysCloud; the result is true only when the cloud id equals
		// the single listed id.
		if(StringUtils.isEmpty(appId)){
			return false;
		}
		AppInfo appInfo = null;
		try {
			appInfo = AppHelper.getMetaAppInfo(appId);
		} catch (Exception e) {
			logger.warn(e);
			return false;
		}
		if (appInfo == null) {
			return false;
		}
		String cloudId = appInfo.getCloudId();
		List<String> cloudIds = new ArrayList<>(10);
		cloudIds.add("0PEIU203SX4Y");
        return cloudIds.contains(cloudId);
    }


	@SdkInternal
	public static List<String> getAdminPermExcludedEntities() {
		List<String> excludedEntities = new ArrayList<>(10);
        return excludedEntities;
    }

	/**
	 * 获取校验字段权限的应用id
	 * @param curAppId 当前应用id
	 * @param entityNum 实体标识
	 * @return 校验字段权限的应用id
	 */
    @SdkInternal
	public static String getCheckPermAppId_old(String curAppId, String entityNum) {
		// Collects extension-app to original-app relations (called with an empty set) and the
		// entity's original app id. It passes them on under the keys "entOriAppIdMap" and
		// "extAppOrgnlAppMap".
		Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
		Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(Lists.newArrayList(entityNum));
		Map<String, Object> paramMap = new HashMap<>(8);
		paramMap.put("entOriAppIdMap", entOriAppIdMap);
		paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);

		return getCheckPermAppId_old(curAppId, entityNum, paramMap);
	}

	/**
	 * 获取权限校验的应用id
	 * @param curAppId 当前应用标识
	 * @param entityNum 实体标识
	 */
    @SdkInternal
	public static String getCheckPermAppId_old(String curAppId, String entityNum, Map<String, Object> paramMap){
		// Wraps the single entity in a list for the batch lookup getCheckPermEntityAppMapNew and
		// returns its entry, which is null if the batch result lacks it.
		List<String> entityNums = new ArrayList<>(10);
		entityNums.add(entityNum);
		Map<String, String> checkPermEntityAppMap = getCheckPermEntityAppMapNew(curAppId, entityNums, paramMap);
		String checkPermAppId = checkPermEntityAppMap.get(entityNum);
		return checkPermAppId;
	}

	@Deprecated
	@SdkInternal
	public static String getCheckPermAppId(String curAppId, String checkPermObjNum){
		// Only "entOriAppIdMap" is supplied, so paraMap is non-empty and the three-argument
		// overload computes directly without using the cache.
		Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(Lists.newArrayList(checkPermObjNum));
		Map<String, Object> paramMap = new HashMap<>(8);
		paramMap.put("entOriAppIdMap", entOriAppIdMap);

		return getCheckPermAppId(curAppId, checkPermObjNum, paramMap);
	}
	@SdkInternal
	public static String getCheckPermAppId(String curAppId, String checkPermObjNum, Map<String, Object> paraMap){
		// Only when no parameters are given is the result cached in the field-permission cache,
		// under "GetCheckPermAppId_"+curAppId+"_"+checkPermObjNum, for example
		// "GetCheckPermAppId_app1_ent1". An empty cached value counts as a miss, so an empty
		// result is recomputed and stored again on every call.
		if(null == paraMap || paraMap.isEmpty()){
			String cacheType = CacheMrg.getType4FieldPerm();
			String cacheKey = "GetCheckPermAppId_"+curAppId+"_"+checkPermObjNum;
			String cacheValue = CacheMrg.getCache(cacheType, cacheKey);
			logger.debug("PermCommonUtil.getCheckPermAppId, cacheKey:{}, cacheValue:{}", cacheKey, cacheValue);
			if(StringUtils.isEmpty(cacheValue)){
				String respPri = PermCommonUtil.getCheckPermAppIdPri(curAppId, checkPermObjNum,paraMap);
				CacheMrg.putCache(cacheType, cacheKey, respPri);
				return respPri;
			}
			return cacheValue;
		}

		return PermCommonUtil.getCheckPermAppIdPri(curAppId, checkPermObjNum,paraMap);
	}

	/**
	 * 获取校验权限的应用id
	 * @param curAppId 当前应用
	 * @param checkPermObjNum 校验权限的对象编码
	 */
	private static String getCheckPermAppIdPri(String curAppId, String checkPermObjNum, Map<String, Object> paraMap) {
		// Delegates to the batch lookup getCheckPermEntityAppMap3New with a one-element list and
		// picks that object's entry. When the result differs from curAppId, the pair is logged at
		// debug level.
		List<String> checkPermObjNums = new ArrayList<>(10);
		checkPermObjNums.add(checkPermObjNum);
		Map<String, String> checkPermEntityAppMap = getCheckPermEntityAppMap3New(curAppId, checkPermObjNums, paraMap);
		String checkPermAppId = checkPermEntityAppMap.get(checkPermObjNum);
		//校验应用与当前应用不同时打印日志
		if(!Objects.equals(curAppId, checkPermAppId)){
			logger.debug("PermCommonUtil.getCheckPermAppIdPri(): curAppId:" + curAppId + ", checkPermAppId:" + checkPermAppId );
		}
		return checkPermAppId;
	}
	/**
	 * 获取权限校验的应用id
	 * @param curAppId 当前应用标识
	 * @param entityNum 实体标识
	 */
    @SdkInternal
	public static String getCheckPermAppId2(String curAppId, String entityNum){
		// Prepares the same "entOriAppIdMap" parameter as getCheckPermAppId, then delegates to the
		// three-argument getCheckPermAppId2.
		Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(Lists.newArrayList(entityNum));
		Map<String, Object> paramMap = new HashMap<>(8);
		paramMap.put("entOriAppIdMap", entOriAppIdMap);

		return getCheckPermAppId2(curAppId, entityNum, paramMap);
	}

    // ---- piece 4 ----
    /*
     * Resolves permission-checking settings for an entity: which apps to check permissions under,
     * which permission dimension type applies, which field holds the controlling org or dimension
     * value, and which org function or org view scheme that field uses. Most lookups start from the
     * entity's MainEntityType and its PermissionControlType. needDimControl acts as the shared gate:
     * getCheckPermOrg and getCheckPermDimObjFieldKey return null when it fails. The org-function and
     * view-scheme getters build on getCheckPermOrg and fall back to the business-unit function "15"
     * when no usable org field is found. The other methods are stateless helpers over the metadata
     * database and caches.
     */
/*
 * 权限缓存工具类（主要涉及到不同模块的引用该工具类，减少依赖选用的工具类）
 */
	/*
	 * Shared logger; lookup failures in this class are logged here and not rethrown, so callers
	 * see empty or default results instead.
	 */

	/**
	 * 获取权限校验方案应用ID，一般用于根据权限方案应用ID获取对应PermObjType、IsolationSetIdList，进行数据权限校验的场景
	 * 
	 * @param curAppId
	 *            当前执行业务的 appId，权限校验时，入参为标识当前业务的appId
	 * @param entityNum
	 *            功能标识
	 */
	@SdkInternal
	public static String getCheckPermAppId2(String curAppId, String entityNum, Map<String, Object> paramMap) {
		// The system parameter defaults to true, so the map-based path below runs unless the
		// parameter is explicitly turned off.
		boolean enableOldLogic = hasEnabledSomethingBySysCustomParam("bos_perm_dr_checkpermappid_oldlogic", true);
		if (!enableOldLogic) {
			return getCheckPermAppId(curAppId, entityNum);
		}
		// The single entity is wrapped in a list so it can go through the batch resolver; the
		// result is then read back by the same entity number.
		List<String> entityNums = new ArrayList<>();
		entityNums.add(entityNum);
		Map<String, String> checkPermEntityAppMap = getCheckPermEntityAppMap2New(curAppId, entityNums, paramMap);
		String checkPermAppId = checkPermEntityAppMap.get(entityNum);
		return checkPermAppId;
	}

	/**
	 * 获取功能所属所有订阅应用
	 * 
	 * @param pFormNum
	 *            功能标识
	 * @return
	 */
	@SdkInternal
	public static List<String> getAllCheckPermAppIds(String pFormNum) {
		// A set is used so that the original app and a publish app with the same id are kept once;
		// the list returned at the end is built from it, so its order is not fixed.
		Set<String> allCheckPermAppIds = new HashSet<>(8);
		String entityNum = "";
		try {
			// The form number is mapped to its entity type id, and all later lookups use that
			// entity; if the form config cannot be read, an empty list is returned and nothing
			// else is resolved.
			entityNum = FormMetadataCache.getFormConfig(pFormNum).getEntityTypeId();
		} catch (Exception e) {
			logger.warn(e);
			return new ArrayList<>(0);
		}

		Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel();
		// 原生基线应用ID
		String originalAppId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
		// An extension app is mapped to its original app through the relation map; when there is
		// no entry, the raw app id of the form is kept.
		String newOriginalAppId = extAppOrgnlAppMap.get(originalAppId);
		if (StringUtils.isEmpty(newOriginalAppId)) {
			// On a miss, the relation map is fetched again with getExtAppAndOrgnlAppRel(null,
			// true) before falling back to the raw app id.
			extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(null, true);
			newOriginalAppId = extAppOrgnlAppMap.get(originalAppId);
			if (StringUtils.isEmpty(newOriginalAppId)) {
				allCheckPermAppIds.add(originalAppId);
			} else {
				allCheckPermAppIds.add(newOriginalAppId);
			}
		} else {
			allCheckPermAppIds.add(newOriginalAppId);
		}

		// 发布应用ID集合（这里有可能脏数据）
		PermissionControlType permissionControlType = FormHelper.getPermissionControlType(entityNum);
		// Publish apps are read from the entity's permission control type and may include stale
		// entries, so they are filtered before being added.
		List<String> publishAppIds = permissionControlType.getPublishApps();
		// 去除无效的发布应用
		publishAppIds = removeInvalidPublishAppIds(publishAppIds, entityNum);
		if (publishAppIds != null && publishAppIds.isEmpty() == false) {
			allCheckPermAppIds.addAll(publishAppIds);
		}

		// Blank ids are dropped, and so is any id for which AppMetadataCache.getAppInfo throws;
		// only apps with readable metadata are returned.
		Iterator<String> iterator = allCheckPermAppIds.iterator();
		while (iterator.hasNext()) {
			String appId = iterator.next();
			if (StringUtils.isEmpty(appId)) {
				iterator.remove();
				continue;
			}
			try {
				AppMetadataCache.getAppInfo(appId);
			} catch (Exception e) {
				iterator.remove();
			}
		}
		logger.debug("PermCommonUtil.getAllCheckPermAppIds(" + pFormNum + "):" + allCheckPermAppIds);
		return new ArrayList<>(allCheckPermAppIds);
	}

	/**
	 * Works on a copy, so the caller's publish list is never changed; an empty or null list, or a
	 * blank entity number, gives a new empty list.
	 */
	private static List<String> removeInvalidPublishAppIds(List<String> publishAppIds, String entityNum) {
		if (publishAppIds == null || publishAppIds.isEmpty() == true || StringUtils.isEmpty(entityNum) == true) {
			return new ArrayList<>(0);
		}
		List<String> resultList = new ArrayList<>(publishAppIds);
		Iterator<String> iterator = resultList.iterator();
		while (iterator.hasNext()) {
			String appId = iterator.next();
			try {
				// A publish app is removed when checkPermInAllUserApp reports true for it; if that
				// check throws, the error is logged and the app is kept.
				boolean checkPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(appId, entityNum);
				if (checkPermInAllUserApp) {
					// 全民订阅，但分发到别的应用
					iterator.remove();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		return resultList;
	}
	
	
	@SdkInternal
	public static List<String> str2List(String str) {
		// Splits on commas and drops empty pieces, so "a,,b," becomes [a, b]; the input must be
		// non-null.
		List<String> list = new ArrayList<>();
		String[] strArray = str.split(",");
		for (String s1 : strArray) {
			if (s1 != null && s1.length() > 0) {
				list.add(s1);
			}
		}
		return list;
	}
	@SdkInternal
	public static String list2Str(List<String> list) {
		// A null or empty list gives an empty string; otherwise items are joined with single
		// commas, so [a, b] becomes "a,b". Empty items are not skipped, so it is not an exact
		// inverse of str2List.
		if (list == null || list.isEmpty()) {
			return "";
		}
		StringBuilder sbStr = new StringBuilder();
		for (String s : list) {
			if (sbStr.length() > 0) {
				sbStr.append(',');
			}
			sbStr.append(s);
		}
		return sbStr.toString();
	}
	
	/**
	 * 取所有全民订阅的应用appId
	 * @return
	 */
	@SdkInternal
	public static List<String> getAllUserAppIds() {
		StringBuilder sql = new StringBuilder();
		sql.append("select a.fid, a.falluserapp aAllUserApp, b.falluserapp bAllUserApp");
		sql.append(" from t_meta_bizapp a");
		// The left join keeps every app in t_meta_bizapp even when it has no runtime row; in that
		// case the runtime column is null.
		sql.append(" left join t_meta_appruntime b on a.fid = b.fid ");
		List<String> result = DB.query(DBRoute.meta, sql.toString(), null, new ResultSetHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> list = new ArrayList<>(20);
				while (rs.next()) {
					String appId = rs.getString("fid");
					String aAllUserApp = rs.getString("aAllUserApp");
					String bAllUserApp = rs.getString("bAllUserApp");
					// The runtime flag takes precedence when it is non-empty; otherwise the
					// design-time flag is used. Only the exact value "1" marks an all-user app.
					String allUserApp = StringUtils.isEmpty(bAllUserApp) ? aAllUserApp : bAllUserApp;
					if (Objects.equals("1", allUserApp) == false) {
						continue;
					}
					list.add(appId);
				}
				return list;
			}
		});
		return result;
	}
	@SdkInternal
	public static String getDimTypeName(String dimType) {
		// Normalizes the given dimension type first, then uses element 0 (the resolved type
		// number) to get the display name; an unresolvable type gives "" as the number.
		String[] suitableDimType = getSuitableDimType(dimType);
		dimType = suitableDimType[0];
		return IsoDimHelper.getPermCtrlTypeName(dimType);
	}
	
	/** 
	 * 取到最适合的维度类型，若不存在则取默认维度 
	 * @param dimType
	 * @return
	 */
	public static String[] getSuitableDimType(String dimType) {
		// Single-dimension lookup, so "DIM_NULL" is treated as the org dimension (see the resolver
		// below).
		return getSuitableDimType(dimType, false);
	}
	/** 
	 * 取到最适合的维度类型，若不存在则取默认维度 
	 * @param dimType 某个应用维度
	 * @param multiDim 是否多维
	 * @return
	 */
	public static String[] getSuitableDimType(String dimType, boolean multiDim) {
		try {
			// An extension plugin of IPermCtrlTypeExt can replace the built-in resolution; when
			// none is registered or all return null, the built-in lookup at the end is used.
			PluginProxy<IPermCtrlTypeExt> pluginProxy = //
					PluginProxy.create(null, IPermCtrlTypeExt.class, "kd.bos.permission.api.ext.IPermCtrlTypeExt", null);
			PluginCall<IPermCtrlTypeExt, GetSuitableDimTypeResp> call = //
					plugin -> querySuitableDimType(dimType, multiDim, (IPermCtrlTypeExt) plugin);
			List<GetSuitableDimTypeResp> pluginResults = pluginProxy.callReplaceIfPresent(call);
			if (null != pluginResults && false == pluginResults.isEmpty()) {
				// Null responses are discarded and the first remaining one wins; any exception
				// from the plugin path is only logged, and the built-in lookup still runs.
				pluginResults.removeIf(x -> null == x);
				if (null != pluginResults && false == pluginResults.isEmpty()) {
					return pluginResults.get(0).getSuitableDimType();
				}
			}
		} catch (Exception e) {
			logger.warn("PermCommonUtil.getSuitableDimType error.", e);
		}
		return getGetSuitableDimTypeResp(new GetSuitableDimTypeReq(dimType, multiDim)).getSuitableDimType();
	}
	
	/**
	 * 取到最适合的维度类型，若不存在则取默认维度
	 * 
	 * @param req
	 * @return String[] {维度类型编号,维度实体标识,维度类型数据的ID,维度类型数据的名称}
	 */
	private static GetSuitableDimTypeResp getGetSuitableDimTypeResp(GetSuitableDimTypeReq req) {
		
		// The request carries the dimension type as its ext identity; a blank value gives four
		// empty strings rather than null, so callers can index the array safely.
		String dimType = req.getExtIdentity();
		if (StringUtils.isEmpty(dimType)) {
			return new GetSuitableDimTypeResp(new String[] { "", "", "", "" });
		}
		boolean multiDim = req.isMultiDim();
		
		// 单维兼容“DIM_NULL”维度
		if (false == multiDim && dimType.equals("DIM_NULL")) {
			// Only in single-dimension mode, "DIM_NULL" is mapped to the org dimension with entity
			// bos_org and a localized name; in multi-dimension mode it goes through the normal
			// lookup.
			return new GetSuitableDimTypeResp(new String[] { "DIM_ORG", "bos_org", "DIM_ORG", ResManager.loadKDString("组织","PermCommonUtil_0", "bos-permission-cache", new Object[0]) });
		}
		
		// First tries the value as a perm_ctrltype number; e.g. a number X matching a row with
		// entity E, id I, name N gives [X, E, I, N].
		DynamicObject dObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "bizobjectid.id,id,name",
				new QFilter[] { new QFilter("number", "=", dimType) });
		if (dObj != null) {
			String dimTypeEntNum = dObj.getString("bizobjectid.id"); // 维度实体标识
			String id = dObj.getString("id");
			String name = dObj.getString("name");
			return new GetSuitableDimTypeResp(new String[] { dimType, dimTypeEntNum, id, name });
		}
		
		// Otherwise tries the value as the dimension's entity id; e.g. entity E matching a row
		// numbered X gives [X, E, I, N], so both inputs normalize to the same array order.
		dObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype",
				"number,id,name",
				new QFilter[] { new QFilter("bizobjectid", "=", dimType) });
		if (dObj != null) {
			String newDimType = dObj.getString("number");
			String id = dObj.getString("id");
			String name = dObj.getString("name");
			return new GetSuitableDimTypeResp(new String[] { newDimType, dimType, id, name });
		}

		return new GetSuitableDimTypeResp(new String[] { "", "", "", "" });
	}
	
	/**
	 * 实体根据权限方案，是否要控制功能列表和数据列表的显示
	 * 
	 * @param entityNum
	 *            实体标识
	 * @return true：要控制显示；false：不控制
	 */
	@SuppressWarnings("deprecation")
	@SdkInternal
	public static boolean needDimControl(String entityNum) {
		// Returns true only when the entity exists, function control is on, the dimension is not
		// "DIM_NULL", and a dimension field is available to filter by.
		if (StringUtils.isEmpty(entityNum)) {
			return false;
		}
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		if (dataEntityType == null) {
			return false;
		}
		PermissionControlType permissionControlType = dataEntityType.getPermissionControlType();
		boolean controlFunction = permissionControlType.isControlFunction();
		if (!controlFunction) {
			return false;
		}
		String dimension = permissionControlType.getDimension();
		if ("DIM_NULL".equals(dimension)) {
			return false;
		}
		// For the org dimension, the entity's main business org counts as the field when no data
		// dimension field is set; other dimensions require the data dimension field itself.
		if ("DIM_ORG".equals(dimension)) { // 当纬度为组织时，展现列字段为主业务组织或组织字段
			String dataDimensionField = permissionControlType.getDataDimensionField();
			String mainOrg = dataEntityType.getMainOrg();
			if (StringUtils.isEmpty(dataDimensionField) && StringUtils.isEmpty(mainOrg)) {
				return false;
			}
		} else {
			String dataDimensionField = permissionControlType.getDataDimensionField();
			if (StringUtils.isEmpty(dataDimensionField)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 根据功能获取权限方案组织视图方案的id
	 * 
	 * @param entityNum
	 *            功能实体
	 * @return 组织视图方案标识
	 */
	public static String getPermOrgViewScheme(String entityNum) {
		// "1" selects the first (main) permission control field row; "2" would select the
		// assistant row.
		return getPermOrgViewScheme(entityNum, "1");
	}

	/**
	 * 
	 * 功能描述: 根据功能获取权限控制组织字段的原始组织职能
	 * 
	 * @return
	 */
	public static String getOriginalOrgFuncId(String entityNum) {
		return getPermOriginalOrgFuncId(entityNum, "1");
	}

	/**
	 * 
	 * 功能描述: 根据功能获取权限控制组织字段的组织职能
	 * 
	 * @return
	 */
	public static String getPermOrgFuncId(String entityNum) {
		return getPermOrgFuncId(entityNum, "1");
	}

	/**
	 * 
	 * 功能描述: 根据组织视图方案编码获取其名称
	 * 
	 * @return
	 */
	@SdkInternal
	public static Map<String, String> getPermOrgFuncNameMap(Set<String> orgViewSet) {
		if (null == orgViewSet || orgViewSet.isEmpty()) {
			return new HashMap<>(1);
		}
		// Loads org-function records whose fnumber is in the given set and keys the result by
		// fnumber; numbers with no record are absent from the map, and an empty or null input
		// gives an empty map.
		Map<Object, DynamicObject> bos_org_biz = BusinessDataServiceHelper.loadFromCache("bos_org_biz", "fnumber, fname",
				new QFilter[] { new QFilter("fnumber", "in", orgViewSet) });
		if (null == bos_org_biz || bos_org_biz.isEmpty()) {
			return new HashMap<>(1);
		}

		Map<String, String> map = new HashMap<>(8);
		for (Map.Entry<Object, DynamicObject> mm : bos_org_biz.entrySet()) {
			DynamicObject value = mm.getValue();
			if (null == value) {
				continue;
			}
			map.put(value.getString("fnumber"), value.getString("fname"));
		}
		return map;
	}

	/**
	 * 获取实体对应权限方案中的权限控制组织字段.
	 * 
	 * @param entityNum
	 *            实体标识
	 * @param permCtrlFieldSeq
	 *            数据权限控制字段行号
	 * @return 数据权限过滤字段或null：没有相关过滤条件
	 */
	@Deprecated
	public static String getCheckPermOrg(String entityNum, String permCtrlFieldSeq) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		return getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
	}

	/**
	 * 获取checkorg，默认为第一行
	 * 
	 * @param entityNum
	 * @return
	 */
	@Deprecated
	public static String getCheckPermOrg(String entityNum) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		return getCheckPermOrg(dataEntityType, "1");
	}

	/**
	 * 获取checkorg, 默认为第一行
	 * 
	 * @param dataEntityType
	 * @return
	 */
	@Deprecated
	public static String getCheckPermOrg(MainEntityType dataEntityType) {
		return getCheckPermOrg(dataEntityType, "1");
	}

	@Deprecated
	public static String getCheckPermOrg(MainEntityType dataEntityType, String permCtrlFieldSeq) {
		PermissionControlType permCtrlType = dataEntityType.getPermissionControlType();
		String entityNum = dataEntityType.getName();

		if (!"1".equals(permCtrlFieldSeq) && !"2".equals(permCtrlFieldSeq)) {
			return null;
		}

		if (!needDimControl(entityNum)) {
			return null;
		}

		if (!"DIM_ORG".equals(permCtrlType.getDimension())) {
			return null;
		}

		String orgFieldKey = null;
		// Row "2" uses only the assistant dimension field, with no fallback; row "1" uses the data
		// dimension field, or the main business org when that is blank.
		if ("2".equals(permCtrlFieldSeq)) {
			String assistDimField = permCtrlType.getDataAssistDimensionField();
			if (StringUtils.isEmpty(assistDimField)) {
				return null;
			}
			orgFieldKey = assistDimField;
		} else {
			String mainDimField = permCtrlType.getDataDimensionField();
			if (StringUtils.isEmpty(mainDimField)) { // 未配置维度字段时取主业务组织
				String mainOrg = dataEntityType.getMainOrg();
				if (StringUtils.isEmpty(mainOrg)) { // 主业务组织也不存在时
					return null;
				}
				orgFieldKey = mainOrg;
			} else {
				orgFieldKey = mainDimField;
			}
		}

		// A field key stored as the literal text "null" in any case is returned as an empty
		// string, so the callers' isEmpty checks treat it as not configured.
		if ("null".equalsIgnoreCase(orgFieldKey)) {
			return "";
		}

		return orgFieldKey;
	}

	/**
	 * 取 CheckPerm 对应的对象字段key（目标基础资料业务主键）
	 *
	 * @param entityNum
	 * @return filterNum
	 */
	@SdkInternal
	public static String getCheckPermDimObjFieldKey(String entityNum) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		return getCheckPermDimObjFieldKey(dataEntityType, "1");
	}

	/**
	 * 取 CheckPerm 对应的对象字段key（目标基础资料业务主键）. <br/>
	 * 组织维度时按组织字段取值，其它维度取对应行的维度字段；未配置则返回空。
	 *
	 * @param dataEntityType 实体元数据
	 * @param permCtrlFieldSeq 权限字段序号
	 * @return filterNum
	 */
	@SuppressWarnings("deprecation")
	@SdkInternal
	public static String getCheckPermDimObjFieldKey(MainEntityType dataEntityType, String permCtrlFieldSeq) {
		// Same gating as getCheckPermOrg, but for non-org dimensions it returns the dimension
		// field of the chosen row; the org dimension is delegated to getCheckPermOrg so the
		// main-org fallback still applies.
		PermissionControlType permCtrlType = dataEntityType.getPermissionControlType();
		String entityNum = dataEntityType.getName();
		if (!"1".equals(permCtrlFieldSeq) && !"2".equals(permCtrlFieldSeq)) {
			return null;
		}
		if (!needDimControl(entityNum)) {
			return null;
		}
		if ("DIM_ORG".equals(permCtrlType.getDimension())) {
			return getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
		}
		String dimObjFieldKey = null;
		if ("2".equals(permCtrlFieldSeq)) {
			String assistDimField = permCtrlType.getDataAssistDimensionField();
			if (StringUtils.isEmpty(assistDimField)) {
				return null;
			}
			dimObjFieldKey = assistDimField;
		} else {
			// Unlike the org case, row "1" has no main-org fallback: a blank data dimension field
			// returns null.
			String mainDimField = permCtrlType.getDataDimensionField();
			if (!StringUtils.isEmpty(mainDimField)) {
				dimObjFieldKey = mainDimField;
			}else {
				return null;
			}
		}
		if ("null".equalsIgnoreCase(dimObjFieldKey)) {
			return "";
		}
		return dimObjFieldKey;
	}

	/**
	 * 通过checkperm字段获取原始组织职能
	 * 
	 * @param entityNum
	 *            实体标识
	 * @param permCtrlFieldSeq
	 *            数据权限控制字段行号
	 * @return 组织职能，无组织字段时返回空字符串
	 */
	public static String getPermOriginalOrgFuncId(String entityNum, String permCtrlFieldSeq) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		// Returns "" when there is no org field or the entity has no property with that key; a
		// property that is neither OrgProp nor MulBasedataProp gives null.
		String orgFieldKey = getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
		if (StringUtils.isEmpty(orgFieldKey)) {
			return "";
		}

		String orgFunc = null;
		DynamicProperty property = dataEntityType.getProperty(orgFieldKey);
		if (property == null) {
			return "";
		}
		if (property instanceof OrgProp) {
			OrgProp orgProp = (OrgProp) property;
			orgFunc = orgProp.getOrgFunc();
		} else if (property instanceof MulBasedataProp) {
			MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
			orgFunc = mulBasedataProp.getOrgFunc();
		}

		return orgFunc;
	}

	/**
	 * 通过checkperm字段获取权限方案用到的组织职能
	 * 
	 * @param entityNum
	 *            实体标识
	 * @param permCtrlFieldSeq
	 *            数据权限控制字段行号
	 * @return 组织职能，无则返回业务单元职能"15"
	 */
	public static String getPermOrgFuncId(String entityNum, String permCtrlFieldSeq) {
		// Business-unit org function id used as the default whenever no field, property or
		// function can be resolved.
		final String ORGFUNCID_BIZUNIT = "15";
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		String orgFieldKey = getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
		if (StringUtils.isEmpty(orgFieldKey)) {
			return ORGFUNCID_BIZUNIT;
		}

		String orgFunc = null;
		DynamicProperty property = dataEntityType.getProperty(orgFieldKey);
		if (property == null) {
			return ORGFUNCID_BIZUNIT;
		}
		if (property instanceof OrgProp) {
			OrgProp orgProp = (OrgProp) property;
			orgFunc = orgProp.getOrgFunc();
		} else if (property instanceof MulBasedataProp) {
			MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
			orgFunc = mulBasedataProp.getOrgFunc();
		}
		// The default also applies when the field exists but has no org function configured, so
		// the result is never empty.
		if (StringUtils.isEmpty(orgFunc)) {
			return ORGFUNCID_BIZUNIT;
		}
		return orgFunc;
	}

	/**
	 * 根据功能及checkperm，获取权限方案用到的组织视图方案
	 * 
	 * @param entityNum
	 *            功能实体标识
	 * @param permCtrlFieldSeq
	 *            数据权限控制字段行号
	 * @return 组织视图方案标识
	 */
	public static String getPermOrgViewScheme(String entityNum, String permCtrlFieldSeq) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		return getPermOrgViewScheme(dataEntityType, permCtrlFieldSeq);
	}

	/**
	 * 根据功能实体，获取checkperm下的组织视图方案
	 * 
	 * @param dataEntityType
	 *            功能实体
	 * @return 组织视图方案标识
	 */
	public static String getPermOrgViewScheme(MainEntityType dataEntityType) {
		return getPermOrgViewScheme(dataEntityType, "1");
	}

	/**
	 * 获取权限方案对应的组织视图方案的id
	 * 
	 * @param dataEntityType
	 *            实体
	 * @param permCtrlFieldSeq
	 *            数据权限控制字段Seq
	 * @return 组织视图方案标识
	 */
	public static String getPermOrgViewScheme(MainEntityType dataEntityType, String permCtrlFieldSeq) {
		final String ORGFUNCID_BIZUNIT = "15";
		// With no org field resolved, the business-unit function id is returned in place of a
		// scheme number.
		String orgFieldKey = getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
		if (StringUtils.isEmpty(orgFieldKey)) {
			return ORGFUNCID_BIZUNIT;
		}
		return getPermOrgViewSchemeByOrgField(dataEntityType, orgFieldKey);
	}

	/**
	 * 根据实体和组织字段，获取组织视图方案
	 * 
	 * @param entityNum
	 *            功能实体标识
	 * @param orgFieldKey
	 *            组织字段主属性key
	 * @return 组织视图方案标识
	 */
	public static String getPermOrgViewSchemeByOrgField(String entityNum, String orgFieldKey) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		return getPermOrgViewSchemeByOrgField(dataEntityType, orgFieldKey);
	}

	/**
	 * 根据实体属性和组织字段，获取组织视图方案.
	 * 
	 * @param dataEntityType
	 *            实体属性
	 * @param orgFieldKey
	 *            组织字段主属性key
	 * @return 组织视图方案标识
	 */
	public static String getPermOrgViewSchemeByOrgField(MainEntityType dataEntityType, String orgFieldKey) {
		final String ORGFUNCID_BIZUNIT = "15";
		OrgProp orgProp = null;
		// A multi-select basedata field returns its org function directly, without a view-scheme
		// lookup or the "15" default, so it can return an empty value.
		DynamicProperty property = dataEntityType.getProperty(orgFieldKey);
		if (property instanceof OrgProp) {
			orgProp = (OrgProp) dataEntityType.getProperty(orgFieldKey);
		} else if (property instanceof MulBasedataProp) {
			MulBasedataProp mulBdProp = (MulBasedataProp) dataEntityType.getProperty(orgFieldKey);
			return mulBdProp.getOrgFunc();
		}

		// Any other property type, or a missing property, leaves orgProp null and gives the
		// business-unit default.
		if (property == null || orgProp == null) {
			return ORGFUNCID_BIZUNIT;
		}
		// Priority: the field's org view scheme number when non-empty, then its org function, then
		// "15".
		OrgViewSchemeProp orgViewScheme = orgProp.getOrgViewScheme();
		if (orgViewScheme != null) {
			String orgViewSchemeNum = orgViewScheme.getNumber();
			if (StringUtils.isNotEmpty(orgViewSchemeNum)) {
				return orgViewSchemeNum;
			}
		}
		String orgFunc = orgProp.getOrgFunc();
		if (StringUtils.isEmpty(orgFunc)) {
			return ORGFUNCID_BIZUNIT;
		}
		return orgFunc;
	}

	@SdkInternal
	public static String getUseOrgViewNum(String entityNum, String propKey) {
		// Blank arguments, an entity that fails to load, or a property lookup that throws all give
		// "15" after logging, so callers always get a value.
		if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(propKey)) {
			return "15";
		}
		MainEntityType dataEntityType = null;
		try {
			dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		} catch (Exception e) {
			logger.warn("Can't find entity: " + entityNum, e);
			return "15";
		}
		IDataEntityProperty prop = null;
		try {
			prop = dataEntityType.findProperty(propKey);
		} catch (Exception e) {
			logger.warn("Can't find entity[" + entityNum + "]propkey[" + propKey + "]", e);
			return "15";
		}
		// For single or multi basedata fields, the org property they point to decides the view
		// scheme; other property types fall through to "15".
		if (prop instanceof BasedataProp) {
			BasedataProp bdProp = (BasedataProp) prop;
			String orgKey = bdProp.getOrgProp();
			return getPermOrgViewSchemeByOrgField(dataEntityType, orgKey);
		} else if (prop instanceof MulBasedataProp) {
			MulBasedataProp mulBdProp = (MulBasedataProp) prop;
			String orgKey = mulBdProp.getOrgProp();
			return getPermOrgViewSchemeByOrgField(dataEntityType, orgKey);
		}

		return "15";
	}

	/**
	 * <p>
	 * 是否已存在有效的相同业务对象操作规则
	 * </p>
	 * 
	 */
	@SdkInternal
	public static boolean existsDuplicateOpRulObjEnable(String curOpRuleObjId, List<Long> curOrgIdListFromView,
			String operationKey, String entityNum, String appId) {
		// Matches enabled operation-rule objects for the same entity, operation key and app; the
		// organization list argument is not part of the filter.
		List<QFilter> filterList = new ArrayList<>(10);
		filterList.add(new QFilter("entitytype.id", "=", entityNum));
		filterList.add(new QFilter("objenabled", "=", "1"));
		filterList.add(new QFilter("operationrule.operation_key", "=", operationKey));
		filterList.add(new QFilter("bizapp", "=", appId));
		// When editing an existing rule, its own id is excluded so it does not count as its own
		// duplicate; a blank id means a new rule, and every match counts.
		if (StringUtils.isNotEmpty(curOpRuleObjId)) {
			filterList.add(new QFilter("id", "!=", curOpRuleObjId));

		}

		boolean existFlag = QueryServiceHelper.exists("perm_operationruleobj",
				filterList.toArray(new QFilter[] {}));
		return existFlag;
	}

    // ---- piece 5 ----
    /*
     * Holds static helpers for the permission cache layer: validity-window checks on start and end
     * dates, turning saved data-rule filter JSON or FilterCondition objects into a QFilter or a filter
     * script, and reading global permission switches. Every filter conversion first runs
     * replacePermFilterCondition, which rewrites "my has right" comparison rows into plain IN-style
     * rows holding the current user's permitted dimension ids, then lets the common service rewrite
     * user-handover rows, and only then hands the condition to a FilterBuilder. The switch readers go
     * to cached entity data, the thread cache or CacheMrg before querying.
     */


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



    // ---- piece 6 ----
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
/*
 * All members are static, so callers use the class name directly.
 */

    /*
     * The filter conversion logs its input and output at debug level, and the system-authority
     * check logs swallowed exceptions at warn level.
     */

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


    // ---- piece 7 ----
    /*
     * Utility routines for the permission cache: enabled organisation ids, logged-in user ids, date
     * checks, and per-entity permission control types. The core flow keeps the t_perm_ent table in
     * step with entity metadata. saveToPermEnt splits the requested entity numbers into new and
     * already cached entries and builds parameter rows for each. changePermEntParamThenDb fills in
     * org-function fields and writes every row in its own transaction. Entities that were written are
     * removed from t_perm_ent_upfail, and entities that fail are recorded there so
     * getPermControlTypeOptimize can retry them on a later read.
     */


	
	/**
	 * Reads from DBRoute.main and returns every row whose fenable is '1'; the list is presized to
	 * 10000 so large organisation tables resize less often.
	 */
	@SdkInternal
	public static List<Long> getAllOrgIds(){
		// 查询所有启用的组织id
		List<Long> orgIdList = DB.query(DBRoute.main, "select fid orgId from t_org_org where fenable = '1'",
		new Object[] {}, new ResultSetHandler<List<Long>>() {
			public List<Long> handle(ResultSet result) throws SQLException {
				List<Long> orgIdList = new ArrayList<>(10000);
				while (result.next()) {
					Long orgId = result.getLong("orgId");
					orgIdList.add(orgId);
				}
				return orgIdList;
			}
		});
		return orgIdList;
	}
	
	/**
	 * A user with several sessions appears once, because the ids are gathered into a set.
	 */
	@SdkInternal
	public static Set<Long> getAllLoginUserIds(){
		// 获取在线用户
		Set<Long> allLoginUserIds = new HashSet<>(8);
		String accountId = RequestContext.get().getAccountId();
		String[] parameters = {"userId"};
		List<Map<String, String>> sessions = SessionQuery.getAllSessions(accountId, parameters);
		for (Map<String, String> map : sessions) {
			// Long.valueOf throws NumberFormatException if a session's userId is missing or not
			// numeric, which aborts the whole call.
			allLoginUserIds.add(Long.valueOf(map.get(parameters[0])));
		}
		
		return allLoginUserIds;
	}
	
	/**
	 * Returns false for a null bound and for equal times, since before is strict.
	 */
	@SdkInternal
	public static boolean isValidateTimeInput(Date startTime, Date endTime) {
		if (startTime == null || endTime == null) {
			return false;
		}
		return startTime.before(endTime);
	}
	
	/**
	 * All comparisons are strict, so intervals that only touch do not count as crossing; for
	 * example [1,3] and [3,5] fail all four tests and return false. Null arguments throw
	 * NullPointerException.
	 */
	@SdkInternal
	public static boolean isTimeCross(Date startTime1, Date endTime1, Date startTime2, Date endTime2) {
		if ((startTime1.before(startTime2) && endTime1.after(startTime2)) 
				|| (startTime1.before(endTime2) && endTime1.after(endTime2))
				|| (startTime1.equals(startTime2) && endTime1.equals(endTime2))) {
			return true;
		}
		return (startTime2.before(startTime1) && endTime2.after(startTime1)) 
				|| (startTime2.before(endTime1) && endTime2.after(endTime1));
	}
	
	/**
	 * Mutates and returns the same Date instance, so callers holding that reference see the
	 * change.
	 */
	@SdkInternal
	public static Date processDateMilSecPart(Date date) {
		// 毫秒部分大于500时，减去500毫秒
		long milliseconds = date.getTime();
		// Example: 1234567890750 ms gives mod 750, which is above 500, so the time becomes
		// 1234567890250; a mod of exactly 500 is left alone. Negative epoch times give a negative
		// mod and are never changed.
		long mod = milliseconds % 1000;
		if (mod > 500) {
			milliseconds = milliseconds - 500;
			date.setTime(milliseconds);
		}
		return date;
	}
	
	/**
	 * 获取所有实体编码和名称
	 * @return
	 */
	public static Map<String, String> getAllEntNumAndNameMap(){
		return FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
	}
	
	// ###### 用户权限过滤内部获取设计单对象权限类型 ######
	
	/**
	 * 获取所有实体的权限控制类型（优先取本地缓存）
	 * @return
	 */
	@SdkInternal
	public static Map<String, PermissionControlType> getPermControlType() {
		// The cache entry lives under one fixed key with a timeout of 86400 and at most 100000
		// items, so every caller shares a single map for all entities.
		try {
			CacheConfigInfo info = new CacheConfigInfo();
            info.setTimeout(86400);
            info.setMaxItemSize(100000);
			Object localCacheV = PermLocalCacheUtil.getLocalCacheByKey("BS_PERM_GETPERMCONTROLTYPE", info);
			if (null != localCacheV) {
				return (Map<String, PermissionControlType>) localCacheV;
			} else {
				// Double-checked lookup: the second read under the lock stops threads that queued
				// behind the first builder from querying and storing the map again.
				synchronized (getPermControlType_objectLock) {
					localCacheV = PermLocalCacheUtil.getLocalCacheByKey("BS_PERM_GETPERMCONTROLTYPE", info);
					if (null == localCacheV) {
						Map<String, PermissionControlType> resultMap = getPermControlType(null);
						PermLocalCacheUtil.putLocalCache("BS_PERM_GETPERMCONTROLTYPE", resultMap, info);
						return resultMap;
					} else {
						return (Map<String, PermissionControlType>) localCacheV;
					}
				}
			}
		} catch (Exception e) {
			// 若本地缓存异常，则执行原先查询逻辑
			logger.debug("PermCommonUtil.getPermControlType() error.", e);
			// Any cache failure, including a failed put, falls through to an uncached call, so the
			// result is still returned but is not stored.
			return getPermControlType(null);
		}
	}
	
	@SdkInternal
	public static Map<String, PermissionControlType> getPermControlTypeOptimize() {
		return getPermControlTypeOptimize(null);
	}
	
	/**
	 * The repair step always covers every row in t_perm_ent_upfail, whatever entNumSet holds;
	 * entNumSet only narrows the map read at the end.
	 */
	@SdkInternal
	public static Map<String, PermissionControlType> getPermControlTypeOptimize(Set<String> entNumSet) {
		Date curTime = new Date();
		long currUserId = RequestContext.get().getCurrUserId();
		try {
			// 若查表 t_perm_ent_upfail 为空，则直接返回查询 t_perm_ent 的结果
			// 若 t_perm_ent_upfail 不为空，则：1、先更新t_perm_ent 2、再删除 t_perm_ent_upfail 的
			Map<String, Long> needUpdateEntFidMap = getNeedUpdateEntFidMap(null, null, null);
			if (null == needUpdateEntFidMap || needUpdateEntFidMap.isEmpty()) {
				return getEntPctMap(entNumSet);
			}
			
			// Metadata values are null here, so saveToPermEnt and its helpers must cope with an
			// entity that has no metadata object supplied.
			Map<String, EntityMetadata> entMetMap = new HashMap<>(needUpdateEntFidMap.size());
			for (Map.Entry<String, Long> needUpdateEntFid : needUpdateEntFidMap.entrySet()) {
				entMetMap.put(needUpdateEntFid.getKey(), null);
			}
			// saveToPermEnt rethrows after recording failures; the catch below turns that into a
			// warning and still returns whatever t_perm_ent holds.
			saveToPermEnt(curTime, currUserId, entMetMap, null, null);
			
			return getEntPctMap(entNumSet);
		} catch (Exception e) {
			logger.warn("PermCommonUtil_getPermControlTypeOptimize_error.", e);
			return getEntPctMap(entNumSet);
		}
	}
	
	// ######## saveToPermEnt ########
	
	/**
	 * 获取【需】更新实体（t_perm_ent_upfail 中的实体）
	 * @param entNums
	 * @param upgradeStrategy
	 * @param appGroup
	 * @return
	 */
	private static Map<String, Long> getNeedUpdateEntFidMap(Set<String> entNums, 
			UpgradeStrategy upgradeStrategy, String appGroup){
		
		// With null or empty entNums no where clause is added, so the whole upfail table is read.
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fid,fentnum from ")
			.append(getTableNameByUpgradeStrategy("t_perm_ent_upfail", upgradeStrategy, appGroup));
		if (null != entNums && !entNums.isEmpty()) {
			sql.appendIn(" where fentnum", entNums.toArray());
		}
		try (DataSet ds = DB.queryDataSet("PermCommonUtil.getNeedUpdateEntFidMap", DBRoute.basedata, sql);){
			Map<String, Long> map = new HashMap<>(8);
			while (ds.hasNext()) {
				Row row = ds.next();
				// fid fentnum
				map.put(row.getString("fentnum"), row.getLong("fid"));
			}
			return map;
		}
	}
	
	/**
	 * 获取真实升级表名（若没有升级则还原）
	 * @param tableName
	 * @param upgradeStrategy
	 * @param appGroup
	 * @return
	 */
	public static String getTableNameByUpgradeStrategy(String tableName, 
			UpgradeStrategy upgradeStrategy, String appGroup) {
		// A null strategy or any lookup error returns the plain table name, so callers always get
		// a usable name, never an exception.
		try {
			if (null == upgradeStrategy) {
				return tableName;
			}
			return UpgradeHelper.getTableName(tableName, upgradeStrategy, appGroup);
		} catch (Exception e) {
			logger.error("PermCommonUtil_getTableNameByUpgradeStrategy_error.", e);
			return tableName;
		}
	}
	
	/**
	 * 持久化 t_perm_ent 表的函数
	 * @param curTime 修改时间
	 * @param currUserId 修改人
	 * @param updateEntMetMap
	 * @param upgradeStrategy  表升级
	 * @param appGroup 可为null
	 */
	@SdkInternal
	public static void saveToPermEnt(Date curTime, long currUserId,
			Map<String, EntityMetadata> updateEntMetMap, UpgradeStrategy upgradeStrategy, String appGroup) {
		// The map's keys are the entity numbers to sync; its values are passed through to the
		// parameter builders and getEntFieldOrgFunMap.
		if (null == updateEntMetMap || updateEntMetMap.isEmpty()) {
			return;
		}
		
		// 需要更新的实体编号集合
		Set<String> needUpdateEntNums = new HashSet<>(updateEntMetMap.keySet());
		
		// 最终需要更新的实体单据编号
		Set<String> finalToDbEntNums = new HashSet<>(8);
		try {
			// 获取缓存表中已存在的实体Map，实体编码-fid
			// 不含：缓存表不存在，即新增的数据
			Map<String, Long> changeEntFidMap = getChangeEntFidMap(needUpdateEntNums, upgradeStrategy, appGroup);
			Set<String> changeEntNumSet = changeEntFidMap.keySet();
			
			// The same map is handed to both addOrUpdatePermEntInfo passes and then read once by
			// getEntFieldOrgFunMap, so both passes must run before that lookup.
			Map<String, Set<String>> queryOrgFunEntFieldMap = new HashMap<>(8);
			
			// 数据库表字段 参数列表集合：新增和更新
			List<Object[]> insertParamList = new ArrayList<>(10);
			// Example: requested {A,B,C} with {B} already cached gives inserts {A,C} and an update
			// for B.
			Set<String> insertEntNums = ListUtil.removeAll(needUpdateEntNums, changeEntNumSet);
			if (null != insertEntNums && !insertEntNums.isEmpty()) {
				SqlBuilder sb = getMetaEntitySqlBuilder(insertEntNums, upgradeStrategy, appGroup);
				SqlBuilder getMainOrgFieldKeySb = getMainOrgFieldKeySqlBuilder(insertEntNums, upgradeStrategy, appGroup);
				addOrUpdatePermEntInfo(curTime, currUserId, sb, getMainOrgFieldKeySb, insertParamList,
						true, null, queryOrgFunEntFieldMap, insertEntNums, upgradeStrategy, appGroup, updateEntMetMap);
			}
			
			// t_perm_ent 表中已缓存的，需更新数据
			List<Object[]> updateParamList = new ArrayList<>(10);
			// 查询缓存表中，存在变化的实体，是否变化
			if (null != changeEntNumSet && !changeEntNumSet.isEmpty()) {
				SqlBuilder sb = getMetaEntitySqlBuilder(changeEntNumSet, upgradeStrategy, appGroup);
				SqlBuilder getMainOrgFieldKeySb = getMainOrgFieldKeySqlBuilder(changeEntNumSet, upgradeStrategy, appGroup);
				addOrUpdatePermEntInfo(curTime, currUserId, sb, getMainOrgFieldKeySb, updateParamList,
						false, changeEntFidMap, queryOrgFunEntFieldMap, changeEntNumSet, upgradeStrategy, appGroup, updateEntMetMap);
			}
			
			// 功能编号及返回值
			Map<String, Map<String, String[]>> entFieldOrgFunMap = getEntFieldOrgFunMap(queryOrgFunEntFieldMap, updateEntMetMap);
			
			// Fills finalToDbEntNums as a side effect; the delete and the failure handling below
			// both depend on that set.
			changePermEntParamThenDb(insertParamList, updateParamList, entFieldOrgFunMap, finalToDbEntNums, upgradeStrategy, appGroup);
			
			// 入库成功的实体从 t_perm_ent_upfail 删除
			if (null != finalToDbEntNums && !finalToDbEntNums.isEmpty()) {
				// Runs in its own new transaction; on failure it rolls back and only logs, so
				// those entities stay in upfail and are retried on a later optimized read.
				try (TXHandle txp = TX.requiresNew();){
					try {
						SqlBuilder sqlBuilder = new SqlBuilder();
						sqlBuilder.append("delete from ")
							.append(getTableNameByUpgradeStrategy("t_perm_ent_upfail", upgradeStrategy, appGroup))
							.append(" where ");
						sqlBuilder.appendIn("fentnum", finalToDbEntNums.toArray());
						DB.execute(DBRoute.basedata, sqlBuilder);
					} catch (Exception e) {
						logger.error("PermCommonUtil_deleteFromUpfail_finalToDbEntNums_error", e);
						txp.markRollback();
					}
				}
			}
		} catch (Exception e) {
			logger.warn("PermCommonUtil_saveToPermEnt_error.", e);
			// Only entities not yet recorded as written are stored as failures, then the error is
			// rethrown to the caller.
			Set<String> failEntNums = ListUtil.removeAll(needUpdateEntNums, finalToDbEntNums);
			saveToPermEntException(curTime, currUserId, failEntNums, e, upgradeStrategy, appGroup);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Upserts one t_perm_ent_upfail row per failed entity, storing the truncated error message,
	 * modifier and time; every error inside is logged and swallowed.
	 */
	@SdkInternal
	public static void saveToPermEntException(Date curTime, long currUserId, 
			Set<String> failEntNums, Exception e,
			UpgradeStrategy upgradeStrategy, String appGroup) {
		try {
		if (null == failEntNums || failEntNums.isEmpty()) {
			return;
		}
		
		// The message is cut to 200 characters, so a 350-character message keeps its first 200; a
		// null message stays null and is stored as such.
		String message = e.getMessage();
		if (StringUtils.isNotEmpty(message) && message.length() > 200) {
			message = message.substring(0, 200);
		}
		
		// Entities that already have an upfail row are updated by fid; the rest are inserted with
		// fresh ids.
		Map<String, Long> needUpdateEntFidMap = getNeedUpdateEntFidMap(failEntNums, upgradeStrategy, appGroup);
		Set<String> updateEntNums = needUpdateEntFidMap.keySet();
		Set<String> insertEntNums = ListUtil.removeAll(failEntNums, updateEntNums);
		// add
		if (null != insertEntNums && !insertEntNums.isEmpty()) {
			List<Object[]> addParamList = new ArrayList<>(10);
			// One id is generated per new entity, and idx walks the array in the set's iteration
			// order.
			long[] IdArr = ID.genLongIds(insertEntNums.size());
			int idx = 0;
			for(String insertEntNum : insertEntNums) {
				addParamList.add(new Object[] {IdArr[idx++], insertEntNum, 
					message, currUserId, curTime});
			}
			String t_perm_ent_upfail = getTableNameByUpgradeStrategy("t_perm_ent_upfail", upgradeStrategy, appGroup);
			// The insert and update batches run in separate new transactions, so a failed insert
			// does not undo the update batch.
			try (TXHandle txp = TX.requiresNew();){
				try {
					DB.executeBatch(DBRoute.basedata, "INSERT INTO " + t_perm_ent_upfail + 
						"(fid, fentnum, ffailmsg, fmodifierid, fmodifytime) " 
						+ "VALUES(?, ?, ?, ?, ?)", addParamList);
				} catch (Exception e2) {
					logger.error("PermCommonUtil_insertIntoUpfail_finalToDbEntNums_error", e2);
					txp.markRollback();
				}
			}
		}
		
		// update
		if (null != needUpdateEntFidMap && !needUpdateEntFidMap.isEmpty()) {
			List<Object[]> upParamList = new ArrayList<>(10);
			for (Map.Entry<String, Long> needUpdateEntFid : needUpdateEntFidMap.entrySet()) {
				Long fid = needUpdateEntFid.getValue();
				upParamList.add(new Object[] {message, currUserId, curTime, fid});
			}
			String t_perm_ent_upfail = getTableNameByUpgradeStrategy("t_perm_ent_upfail", upgradeStrategy, appGroup);
			try (TXHandle txp = TX.requiresNew();){
				try {
					DB.executeBatch(DBRoute.basedata, "UPDATE " + t_perm_ent_upfail + 
						" SET ffailmsg = ?, fmodifierid = ?, fmodifytime = ? where fid = ?", upParamList);
				} catch (Exception e2) {
					logger.error("PermCommonUtil_updateUpfail_finalToDbEntNums_error", e2);
					txp.markRollback();
				}
			}
		}
		
		} catch (Exception ex) {
			logger.warn("PermCommonUtil_saveToPermEntException_error.", ex);
		}
	}
	
	/**
	 * 变更数据参数并入库，会改变 参数List（fid 及功能列表），并把 finalToDbEntNums 赋值
	 * @param insertParamList
	 * @param updateParamList
	 * @param entFieldOrgFunMap
	 * @param finalToDbEntNums
	 * @param upgradeStrategy
	 * @param appGroup
	 */
	private static void changePermEntParamThenDb(List<Object[]> insertParamList, List<Object[]> updateParamList, 
			Map<String, Map<String, String[]>> entFieldOrgFunMap, Set<String> finalToDbEntNums, 
			UpgradeStrategy upgradeStrategy, String appGroup) {
		// 新增：fid,fentid,fentnum,fmorg,fmorgfuncnum,fmorgviewschemenum,ftemplate,fmodeltype
		//,fcontrolfunction,fforbiddataperm,fctrltypenum,fctrltypebizobj,femptyobject,fanonymous
		// 组织字段_：fmf,fmforgfuncnum,fmfviewschemenum
		// 申请人_：fsf,fsforgfuncnum,fsfviewschemenum
		
		if (null != insertParamList && !insertParamList.isEmpty()) {
			// One id per row is generated up front; row i takes fidArr[i], so the row order and
			// the id order must stay aligned.
			long[] fidArr = ID.genLongIds(insertParamList.size());
			for (int i = 0; i < insertParamList.size(); i++) {
				Object[] objects = insertParamList.get(i);
				// Insert rows use 24 slots matching the column list: 0 fid, 2 fentnum, 3 fmorg, 14
				// fmf, 17 fsf; slots 4, 5, 15, 16, 18 and 19 are overwritten here. A shorter or
				// null row is skipped in this loop but is still passed to the insert loop below.
				if (null != objects && objects.length >= 24) {
					String fentnum = (String)objects[2];

					String fmorg = (String)objects[3];
					String fmf = (String)objects[14];
					String fsf = (String)objects[17];
					
					objects[0] = fidArr[i];
					
					// Looks up the function number and view scheme for the main organisation, the
					// org field and the applicant field from the precomputed map; no query runs
					// per row.
					Map<String, String> map = orgFuncAndCiewScheme(entFieldOrgFunMap, fentnum, fmorg, fmf, fsf);
					
					objects[4] = map.get("fmorgfuncnum");
					objects[5] = map.get("fmorgviewschemenum");
					
					objects[15] = map.get("fmforgfuncnum");
					objects[16] = map.get("fmfviewschemenum");
					
					objects[18] = map.get("fsforgfuncnum");
					objects[19] = map.get("fsfviewschemenum");
					
					if (null != finalToDbEntNums) {
						// The entity number is recorded while the row is prepared, before its
						// insert statement runs.
						finalToDbEntNums.add(fentnum);
					}
				}
			}
			
			if (null != insertParamList && !insertParamList.isEmpty()) {
				String t_perm_ent = getTableNameByUpgradeStrategy("t_perm_ent", upgradeStrategy, appGroup);
				String insertSql = "insert into " + t_perm_ent + "(fid, fentid, fentnum, fmorg," + 
						" fmorgfuncnum, fmorgviewschemenum, ftemplate, fmodeltype, fcontrolfunction," + 
						" fforbiddataperm, fctrltypenum, fctrltypebizobj, femptyobject," + 
						" fanonymous, fmf, fmforgfuncnum, fmfviewschemenum, fsf, fsforgfuncnum," + 
						" fsfviewschemenum, fcreatorid, fcreatetime, fmodifierid, fmodifytime)" + 
				" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				for (Object[] insertParam : insertParamList) {
					// Each row commits or rolls back on its own, so one bad row does not undo the
					// others and the loop continues.
					try (TXHandle txp = TX.requiresNew();){
						try {
							DB.execute(DBRoute.basedata, insertSql, insertParam);
						} catch (Exception e) {
							logger.error("PermCommonUtil_changePermEntParamThenDb_insert_error", e);
							txp.markRollback();
						}
					}
				}
			}
		}
		
		if (null != updateParamList && !updateParamList.isEmpty()) {
			// 修改：fentid, fentnum, fmorg, ftemplate, femptyobject, fanonymous 等
			// 修改_组织字段：fmf,fmforgfuncnum,fmfviewschemenum
			// 修改_申请人：fsf,fsforgfuncnum,fsfviewschemenum
			String t_perm_ent = getTableNameByUpgradeStrategy("t_perm_ent", upgradeStrategy, appGroup);
			// Update rows use 22 slots, shifted one left compared with inserts: fid is not first
			// but last (slot 21), matching the WHERE clause.
			String updateSql = "update " + t_perm_ent + " set fentid=?, fentnum=?, fmorg=?,"+
					" fmorgfuncnum=?, fmorgviewschemenum=?, ftemplate=?,"+
					" fmodeltype=?, fcontrolfunction=?, fforbiddataperm=?,"+
					" fctrltypenum=?, fctrltypebizobj=?, femptyobject=?, fanonymous=?,"+
					" fmf=?, fmforgfuncnum=?, fmfviewschemenum=?,"+
					" fsf=?, fsforgfuncnum=?, fsfviewschemenum=?,"+
					" fmodifierid=?, fmodifytime=? WHERE fid=? ";
			for(Object[] objects : updateParamList) {
				// Rows with fewer than 22 slots are skipped entirely, so they are neither written
				// nor recorded as written.
				if (null != objects && objects.length >= 22) {
					String fentnum = (String)objects[1];
					
					String fmorg = (String)objects[2];
					String fmf = (String)objects[13];
					String fsf = (String)objects[16];
					
					Map<String, String> map = orgFuncAndCiewScheme(entFieldOrgFunMap, fentnum, fmorg, fmf, fsf);
					
					objects[3] = map.get("fmorgfuncnum");
					objects[4] = map.get("fmorgviewschemenum");
					
					objects[14] = map.get("fmforgfuncnum");
					objects[15] = map.get("fmfviewschemenum");
					
					objects[17] = map.get("fsforgfuncnum");
					objects[18] = map.get("fsfviewschemenum");
					try (TXHandle txp = TX.requiresNew();){
						try {
							DB.execute(DBRoute.basedata, updateSql, objects);
							// Unlike inserts, an update is recorded only after the statement
							// succeeds, so a failed update stays out of finalToDbEntNums and is
							// left in t_perm_ent_upfail.
							if (null != finalToDbEntNums) {
								finalToDbEntNums.add(fentnum);
							}
						} catch (Exception e) {
							logger.error("PermCommonUtil_changePermEntParamThenDb_update_error", e);
							txp.markRollback();
						}
					}
				}
			}
		}
	}
	

    // ---- piece 8 ----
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
/**
 * PermCommonUtil
 **/

    /* 日志 **/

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


    // ---- piece 9 ----
    /*
     * Static helpers for the permission cache that read each entity's permission control type from
     * metadata and turn it into per-entity flags: whether the entity is controlled, whether it matches
     * a dimension, and whether it shows on a dimension tree. getPermControlType queries the meta
     * database, splits the rows into batches, deserializes them in parallel on a thread pool and
     * merges the batches into one map. The flag methods instead walk the map from
     * getPermControlTypeOptimize and write "true" or "false" per entity number into maps the caller
     * supplies. Most of them return at once when that map already holds the flag_hasLoadedFromCache
     * marker. The remaining helpers cover admin access, all-user apps and their entity lists, license
     * mode, blacklisted fields, permission item lookup, SQL IN lists and forwarding of operation log
     * calls.
     */

    /*
     * One logger shared by every static method; failures in this class are mostly logged at warn
     * level and swallowed rather than thrown.
     */

    /**
     * 从元数据中查询实体的管控类型
     * @param entNumSet 实体编码集合，为空时查询全部
     * @return Map KEY:entityNum VALUE：PermissionControlType
     */
    @SdkInternal
    public static Map<String,PermissionControlType> getPermControlType(Set<String> entNumSet){
        // Start time, used only for the elapsed-milliseconds debug line before the return.
        long start = System.currentTimeMillis();
        // The result is returned even when the query or the deserialization fails, so callers get
        // an empty or partial map rather than an exception.
        Map<String, PermissionControlType> map = new ConcurrentHashMap<>(8);
        // Stays null when the query returns no rows or throws; the isEmpty check before
        // deserialization relies on this.
        List<Map<String, String>> list = null;
        try {

            SqlBuilder sql = new SqlBuilder();
            // Only rows whose key is CtrlType and whose type equals the permission-control-type
            // meta value are read; the type is bound as a parameter.
            sql.append("select fnumber, fdata from t_meta_entity where fkey = 'CtrlType' and FTYPE = ?", RuntimeMetaType.PermissionControlType.getValue());

            // A null or empty set adds no IN clause, so every entity's control type is loaded.
            if (null != entNumSet && !entNumSet.isEmpty()) {
                sql.appendIn(" and fnumber ", entNumSet.toArray());
            }

            // try-with-resources closes the DataSet even if reading a row throws.
            try ( DataSet queryDs = DB.queryDataSet("kd.bos.permission.cache.util.PermCommonUtil.getPermControlType", DBRoute.meta, sql) ) {
                Map<String, String> oneMap = null;
                // The list is allocated only when there is at least one row, so an empty result
                // leaves it null and skips the parallel step entirely.
                if (queryDs.hasNext()) {
                    list = new ArrayList<>(2560);
                    while (queryDs.hasNext()) {
                        Row row = queryDs.next();
                        // Each row becomes a two-key map; the keys "entityNum" and "fdata" must
                        // match the ones the batch tasks read back.
                        oneMap = new HashMap<>(2);
                        String entityNum = row.getString("FNUMBER");
                        String fdata = row.getString("FDATA");
                        oneMap.put("entityNum", entityNum);
                        oneMap.put("fdata", fdata);
                        list.add(oneMap);
                    }
                }
            }
        } catch (Exception e) {
            // A query failure is logged, not rethrown; list keeps whatever it had (null or partly
            // filled) and processing continues.
            logger.warn("PermCommonUtil-getPermControlType ds error", e);
        }

        try {
            if (!CollectionUtils.isEmpty(list)) {
                // Fills map in place; nothing is returned from the helper.
                getFinalMapAndRebuildEntNumSet(list,map);
            }
        } catch (Exception e) {
            logger.warn("PermCommonUtil-getPermControlType error", e);
        }

        logger.debug("\n{}-耗时，{}ms", "getPermControlType", System.currentTimeMillis() - start);
        return map;
    }
    
    /**
     * 分批并行反序列化管控类型，结果放入map中
     * @param list 查询出的实体编码与fdata
     * @param map 输出的集合 KEY:entityNum VALUE：PermissionControlType
     * @throws Exception 
     */
    @SdkInternal
    private static void getFinalMapAndRebuildEntNumSet(List<Map<String, String>> list,
                                                       Map<String, PermissionControlType> map) throws Exception {
        try {
            // m is the number of batches, derived by SqlUtil.getBatchCount from a batch size of
            // 2000 and the row count; it sizes both the latch and the split.
            int m = SqlUtil.getBatchCount(2000,list.size());
            // Each task counts the latch down in its finally block, so await returns once every
            // task has ended, whether it succeeded or threw.
            CountDownLatch countDownLatch = new CountDownLatch(m);
            Future<Map<String,Object>> future;
            List<Future<Map<String,Object>>> futureList = new LinkedList<>();
            // Splits the rows into m sublists, one per submitted task.
            List<List<Map<String, String>>> listAvg  = ListUtil.averageAssign(list,m);
            Map<String,Object> part;
            
            for(int i = 0;i<listAvg.size();i++){
                List<Map<String, String>> schemeList  = listAvg.get(i);
                // Each batch runs as its own pool task under the
                // PERM_GETFINALMAPANDREBUILDENTNUMSET task type; schemeList is captured per
                // iteration so each task sees only its own rows.
                future = PermThreadPools.submit(new Callable<Map<String,Object>>(){
                    @Override
                    public Map<String,Object> call() throws Exception{
                        try {
                            Map<String,Object> schemeResultMap = new HashMap<>(2);
                            int schemeSize = schemeList.size();
                            // Every task writes to its own map; the maps are merged in the
                            // submitting thread afterwards, so tasks never share output state.
                            Map<String, PermissionControlType> scheme_map = new ConcurrentHashMap<>(schemeSize);
                            PermissionControlType pct = null;
                            for (Map<String, String> schemeMap : schemeList) {
                                String entityNum = schemeMap.get("entityNum");
                                String fdata = schemeMap.get("fdata");
                                // Rows with empty fdata are skipped, so such entities get no entry
                                // in the result at all.
                                if (StringUtils.isNotEmpty(fdata)) {
                                    pct = (PermissionControlType) SerializationUtils.fromJsonString(fdata, PermissionControlType.class);
                                    scheme_map.put(entityNum, pct);
                                }
                            }
                            schemeResultMap.put("scheme_map", scheme_map);
                            return schemeResultMap;
                            
                        } catch (Exception e2) {
                            logger.warn("PermCommonUtil.getFinalMapAndRebuildEntNumSet.call error.", e2);
                            // The rethrown exception reaches the submitting thread through
                            // Future.get as an ExecutionException and is caught by the outer
                            // handler.
                            throw new Exception("PermCommonUtil.getFinalMapAndRebuildEntNumSet.call error.");
                        } finally{
                            if(null != countDownLatch){
                                countDownLatch.countDown();
                            }
                        }
                    }
                }, PermTaskType.PERM_GETFINALMAPANDREBUILDENTNUMSET);
                futureList.add(future);
            }
            // Waits for all batches before reading futures, so each get below returns without
            // blocking.
            countDownLatch.await();

            //循环提交的异步线程
            for(Future<Map<String,Object>> listFuture : futureList){
                part = listFuture.get();
                Map<String,PermissionControlType> scheme_map = (Map<String,PermissionControlType>)part.get("scheme_map");
                map.putAll(scheme_map);
            }
        } catch (Exception e) {
            // Any failure is only logged; the caller continues with whatever was merged so far.
            logger.warn("PermCommonUtil.getFinalMapAndRebuildEntNumSet error", e);
        }
    }
    
    /**
     * 已废弃，返回空集合
     * @param entNumSet
     * 
     * @return 空的Map
     */
    @Deprecated
    @SdkInternal
    public static Map<String,String> getPermControlTypeStrMap(Set<String> entNumSet){
    	// Ignores its argument and returns a new empty map on every call.
    	Map<String, String> map = new HashMap<>(0);
        return map;
    }

    /**
     * 处理有实体的管控对象是否管控
     * @param dimension          参数对应维度
     * @param ifControlMap       判断是否管控的结果  key:实体编码 value:是否管控
     */
    public static void ifCtrlAndMatchDim(String dimension, Map<String, String> ifControlMap) {
        // A non-empty marker means the map was already filled from a cache, so it is left
        // untouched.
        if (StringUtils.isNotEmpty(ifControlMap.get("flag_hasLoadedFromCache"))) {//标示有效的缓存信息
            return;
        }
        Map<String, PermissionControlType> permControlTypeMap = getPermControlTypeOptimize();

        String entityNum;
        PermissionControlType permControl;
        boolean isCtrlFunction;
        String curDim;
        String ifControl;
        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            entityNum = entry.getKey();
            permControl = entry.getValue();
            // An empty control type forces "false", overwriting any value the caller had already
            // put for that entity.
            if (permControl.isEmptyObject()) {//PermissionControlType对象为空，表示新实体没有设置管控类型
                ifControlMap.put(entityNum, "false");
                continue;
            }
            // Only entities without a value are evaluated; values the caller supplied in advance
            // are kept.
            ifControl = ifControlMap.get(entityNum);
            if (StringUtils.isEmpty(ifControl)) {
                // Provisional "true", replaced below when the dimension or function check fails.
                ifControlMap.put(entityNum, "true");
                isCtrlFunction = permControl.isControlFunction();
                curDim = permControl.getDimension();//当前实体的管控维度

                // A blank or DIM_NULL control dimension is treated as DIM_ORG. Example: curDim
                // blank, function control on, dimension "DIM_ORG" keeps "true"; the same entity
                // with dimension "DIM_A" becomes "false".
                if (StringUtils.isEmpty(curDim) || "DIM_NULL".equals(curDim)) {
                    curDim = "DIM_ORG";
                }

                // With no dimension argument every evaluated entity ends as "false".
                if (StringUtils.isEmpty(dimension)) {//参数对应的管控维度为空,不加入
                    ifControlMap.put(entityNum, "false");
                } else {
                    // The provisional "true" survives only when the entity controls function
                    // permission and its dimension equals the requested one.
                    if (isCtrlFunction && ("DIM_NULL".equals(curDim) || curDim.equals(dimension))) {
                    } else {
                        ifControlMap.put(entityNum, "false");
                    }
                }
            }
        }
    }

    /**
     * 获取实体与管控对象、管控值的关系字符串
     * <br/>用于取参数管控对象、管控值
     * <br/>key：实体编码，value：管控对象、管控值
     *         <br/> 管控对象为true
     *         <br/> 内置组织为不管控，dim为false
     *         <br/> 有维度设置：功能维度为内置或者指定维度，真为true，反之false
     * @param dimension     参数对应维度
     * @return Map<String, Boolean> <br/> key：实体编码，value：管控对象、管控值
     */
    @SdkInternal
    public static Map<String, Boolean> getEntityCtrlMap(String dimension) {
        Map<String, PermissionControlType> permControlTypeMap = getPermControlTypeOptimize();
        // No control types means an empty map is returned, never null.
        if(CollectionUtils.isEmpty(permControlTypeMap)){
            return new HashMap<>(1);
        }
        Map<String, Boolean> map = new HashMap<>(permControlTypeMap.size());

        String entityNum;
        PermissionControlType permControl;
        boolean isCtrlFunction;
        String curDim;
        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            entityNum = entry.getKey();
            // Each entity defaults to TRUE and is set to FALSE by the checks below; unlike
            // ifCtrlAndMatchDim, there is no prefilled input and every entity is evaluated.
            map.put(entityNum, Boolean.TRUE);
            permControl = entry.getValue();
            if (permControl.isEmptyObject()) {//PermissionControlType对象为空，表示新实体没有设置管控类型
                map.put(entityNum, Boolean.FALSE);
                continue;
            }
            curDim = permControl.getDimension();//当前实体的管控维度
            if (StringUtils.isEmpty(curDim) || "DIM_NULL".equals(curDim)) {
                // Same DIM_ORG default as ifCtrlAndMatchDim, so an entity with no dimension
                // matches only when dimension is "DIM_ORG".
                curDim = "DIM_ORG";
            }

            if (StringUtils.isEmpty(dimension)) {//参数对应的管控维度为空
                map.put(entityNum, Boolean.FALSE);
            } else {
                isCtrlFunction = permControl.isControlFunction();
                // Example: function control on, curDim "DIM_A", dimension "DIM_A" keeps TRUE;
                // function control off, or dimension "DIM_B", gives FALSE.
                if (!(isCtrlFunction && ("DIM_NULL".equals(curDim) || curDim.equals(dimension)))) {
                    map.put(entityNum, Boolean.FALSE);
                }
            }
        }

        return map;
    }

    /**
     * 处理有实体的管控对象是否管控
     * @param ifControlMap 判断是否管控的结果  key:实体编码 value:是否管控
     */
    @SdkInternal
    public static void isControlPerm(Map<String, String> ifControlMap) {
        // Returns early when the marker shows the map was already loaded from cache.
        if (StringUtils.isNotEmpty(ifControlMap.get("flag_hasLoadedFromCache"))) {//标示有效的缓存信息
            return;
        }
        Map<String, PermissionControlType> permControlTypeMap = getPermControlTypeOptimize();
        String entityNum;
        PermissionControlType permControl;
        boolean isCtrlFunction;
        String ifControl;
        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            entityNum = entry.getKey();
            permControl = entry.getValue();
            if (permControl.isEmptyObject()) {//PermissionControlType对象为空，表示新实体没有设置管控类型
                ifControlMap.put(entityNum, "false");
                continue;
            }
            ifControl = ifControlMap.get(entityNum);
            // Only entities without a caller-supplied value are decided here; the dimension plays
            // no part, so the result is simply whether the entity controls function permission.
            if (StringUtils.isEmpty(ifControl)) {
                ifControlMap.put(entityNum, "true");
                isCtrlFunction = permControl.isControlFunction();
                if (!(isCtrlFunction)) {//不控制功能权限
                    ifControlMap.put(entityNum, "false");
                }
            }
        }
    }
    
    /**
     * 获取实体是否在维度树上显示的结果
     * @param formShowOnTreeStatusParaMap 传入的参数集合（KEY,CASE描述，VALUE,CASE描述）
     * @param formShowOnTreeStatusMap 输出的参数集合（KEY,ENTITY描述，VALUE,是否在维度树上显示 true/false）
     */
    @SdkInternal
    public static void getFormShowOnTreeStatusMap(Map<String, Object> formShowOnTreeStatusParaMap,
                                                  Map<String, String> formShowOnTreeStatusMap){
        //无入参的entForbidDataPermTreeMap，保证无影响。
        getFormShowOnTreeStatusMap(formShowOnTreeStatusParaMap, formShowOnTreeStatusMap,null);
    }
    
    /**
     * 获取实体是否在维度树上显示的结果
     * @param formShowOnTreeStatusParaMap 传入的参数集合（KEY,CASE描述，VALUE,CASE描述）
     * @param formShowOnTreeStatusMap 输出的参数集合（KEY,ENTITY描述，VALUE,是否在维度树上显示 true/false）
     * @param entForbidDataPermTreeMap 输出的参数集合（KEY,ENTITY描述，VALUE,是否被禁用数据权限。true/false）
     */
    @SdkInternal
    public static void getFormShowOnTreeStatusMap(Map<String, Object> formShowOnTreeStatusParaMap,
                                                  Map<String, String> formShowOnTreeStatusMap, Map<String, Boolean> entForbidDataPermTreeMap) {
        // Same cache marker check as the other flag methods; nothing is recomputed once the output
        // map is marked.
        if (StringUtils.isNotEmpty(formShowOnTreeStatusMap.get("flag_hasLoadedFromCache"))) {//标示有效的缓存信息
            return;
        }
        
        String dimension = (String) formShowOnTreeStatusParaMap.get("dimension");
        // Missing settings default to "0" for dimDiffHide and "1" for curDimNullShow; these are
        // the string values getFormShowOnTreeStatus compares against.
        String dimDiffHide = null == formShowOnTreeStatusParaMap.get("dimDiffHide") ? "0" : (String) formShowOnTreeStatusParaMap.get("dimDiffHide");// 管理员组织权限中的<其他组织不显示>
        String curDimNullShow = null == formShowOnTreeStatusParaMap.get("curDimNullShow") ? "1" : (String) formShowOnTreeStatusParaMap.get("curDimNullShow");// 管理员组织权限中的<内置组织显示>

        // 授权模式为【识别功能内置组织】；管理员组织权限中的<内置组织器面板可见>对应的值放入到set中
        // 不为空，则拿出来使用；为空则去获取一下。防止有调用此服务，但是上文没有获取管理员和授权设置的参数
        Set<String> permCtrlTypeNumberSet = null == formShowOnTreeStatusParaMap.get("permCtrlTypeNumberSet") ? IsoDimHelper.getPermCtrlTypeNumberSet(Sets.newHashSet("1"), null) : (Set<String>) formShowOnTreeStatusParaMap.get("permCtrlTypeNumberSet");
        Map<String, PermissionControlType> permControlTypeMap = getPermControlTypeOptimize();
        // 通过扩展点imp_treeshowformctrltype_1获取当前维度在组织面板（维度树）的集合
        GetTreeShowFormCtrlTypeResp treeShowFormCtrlTypeResp = getTreeShowFormCtrlType(dimension);
        Set<String> treeShowFormCtrlTypeSet = treeShowFormCtrlTypeResp.getDimTypeSet();
        
        Map.Entry<String, PermissionControlType> entry;
        String entityNum;
        PermissionControlType permControl;
        String formShowOnTreeStatus;
        for (Iterator<Map.Entry<String, PermissionControlType>> it = permControlTypeMap.entrySet().iterator(); it.hasNext(); ) {
            entry = it.next();
            entityNum = entry.getKey();// 实体number
            permControl = entry.getValue();// 实体对应的管控类型
            // Every entity in the control type map gets an entry, overwriting any earlier value
            // for it.
            formShowOnTreeStatus = getFormShowOnTreeStatus(entityNum, permControl, dimension, dimDiffHide, curDimNullShow, permCtrlTypeNumberSet, entForbidDataPermTreeMap, treeShowFormCtrlTypeSet);
            formShowOnTreeStatusMap.put(entityNum, formShowOnTreeStatus);
        }
    }

    /**
     * 获取树可显示的管控对象
     * <br/>imp_treeshowformctrltype_1 客户判断某一个维度+实体是否在维度树中显示时，会加入扩展点判断
     *
     * @param dimension 维度
     * @return 扩展点返回的第一个非空结果，没有时返回维度集合为空的结果
     */
    private static GetTreeShowFormCtrlTypeResp getTreeShowFormCtrlType(String dimension) {
        try {
            @SuppressWarnings("unchecked")
            PluginProxy<IPermCtrlTypeExt> pluginProxy = PluginProxy.create(null, IPermCtrlTypeExt.class, "kd.bos.permission.api.ext.IPermCtrlTypeExt", null);
            PluginCall<IPermCtrlTypeExt, GetTreeShowFormCtrlTypeResp> call = x -> queryTreeShowFormCtrlType(dimension, x);
            List<GetTreeShowFormCtrlTypeResp> pluginResults = pluginProxy.callReplaceIfPresent(call);
            if (null != pluginResults && !pluginResults.isEmpty()) {
                // Null answers are dropped, so the first non-null answer wins; any exception is
                // logged and the fallback response is used.
                pluginResults.removeIf(x -> null == x);
                if (null != pluginResults && !pluginResults.isEmpty()) {
                    return pluginResults.get(0);
                }
            }
        } catch (Exception e) {
            logger.warn("PermCommonUtil.getTreeShowFormCtrlType error.", e);
        }
        // Fallback response built with null, returned when there are no extensions, only null
        // answers, or an error.
        return new GetTreeShowFormCtrlTypeResp(null);
    }
    
    /**
     * 获取当前实体是否在组织权限的维度树上显示的结果
     * @param formNum 实体number
     * @param permControl 实体对应的管控类型
     * @param dimension 当前维度
     * @param dimDiffHide 管理员组织权限中的<其他组织不显示>
     * @param curDimNullShow 管理员组织权限中的<内置组织显示>
     * @param permCtrlTypeNumberSet 管理员视角的<识别功能内置组织>
     * @param entForbidDataPermTreeMap 输出的参数集合（KEY,ENTITY描述，VALUE,是否被禁用数据权限。true/false）
     * @param treeShowFormCtrlTypeSet 组织面板管控类型
     * @return "true"-显示，"false"-不显示
     */
    @SdkInternal
    private static String getFormShowOnTreeStatus(String formNum, PermissionControlType permControl, String dimension, String dimDiffHide, String curDimNullShow, Set<String> permCtrlTypeNumberSet, Map<String, Boolean> entForbidDataPermTreeMap, Set<String> treeShowFormCtrlTypeSet) {
        // The forbid flag is recorded before any early return, so every entity gets an entry in
        // this map whether or not it is shown.
        if(null != entForbidDataPermTreeMap){// 将是否被禁用数据权限放入map中
            entForbidDataPermTreeMap.put(formNum, permControl.isForbidDataPerm());
        }
        
        // The checks run in a fixed order: no dimension, empty control type, or no function
        // control each hide the entity before its own dimension is looked at.
        if (StringUtils.isEmpty(dimension)){// 若无维度
            return "false";
        }
        if (permControl.isEmptyObject()) {//  若PermissionControlType对象为空
            return "false";
        }
        if(!permControl.isControlFunction()){//  若不控制功能权限
            return "false";
        }
        
        String dimCtrl = permControl.getDimension();// 实体对应的管控维度
        // An entity with no control dimension is shown on every tree once it passes the checks
        // above.
        if (StringUtils.isEmpty(dimCtrl)){// 默认是true
            return "true";
        }
        
        // 当前维度为组织，且管控维度在管理员的识别功能内置组织集合中，按照管理员的设置判断是否可以显示在权限树上
        if (Objects.equals("DIM_ORG", dimension) && permCtrlTypeNumberSet != null && permCtrlTypeNumberSet.contains(dimCtrl)) {
            if (Objects.equals("1", curDimNullShow) && "DIM_NULL".equals(dimCtrl)) {// 内置组织显示，且维度设置为内置组织
                return "true";
            }
            if (Objects.equals("0", curDimNullShow) && "DIM_NULL".equals(dimCtrl)) {// 内置组织不显示，且维度设置为内置组织
                return "false";
            }
            if (Objects.equals("1", dimDiffHide) && !(dimCtrl.equals(dimension))) {// 其他组织不显示，且管控维度与当前维度不同
                return "false";
            }
        }else{
            // imp_treeshowformctrltype_1 客户判断某一个维度+实体是否在维度树中显示时，会加入扩展点判断
            if (null != treeShowFormCtrlTypeSet && !treeShowFormCtrlTypeSet.contains(dimCtrl)){
                return "false";
            }
            if ("DIM_NULL".equals(dimCtrl)){// 维度设置为内置组织
                return "true";
            }
            // Outside the admin branch, a differing dimension is always hidden, whatever
            // dimDiffHide says.
            if (!(dimCtrl.equals(dimension))) {// 其他组织不显示
                return "false";
            }
        }
        return "true";
    }
    
    /**
     * 若用户不是管理员并且也不是宇宙超级管理员就不能访问
     * @param e
     */
    public static void showMesIfUserIsNotAdmin(PreOpenFormEventArgs e) {
        // The check uses the current request's user; the form is cancelled only when that user
        // passes neither the admin check nor isCosmicUser.
        long userId = RequestContext.get().getCurrUserId();

        boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);
        boolean isCosmic = PermCommonUtil.isCosmicUser(userId);

        if (!isAdmin & !isCosmic) {
            e.setCancel(true);
            // The cancel message comes from ConstantsHelper, so the user sees a reason rather than
            // a silently blocked form.
            e.setCancelMessage(ConstantsHelper.getAdminCannotUseDesc());
        }
    }
    
    /**
     *  判断实体是否属于系统应用 && 是不是在检查列表基础数据白名单中
     * @param appId KD应用ID
     * @param entityNum 实体ID
     * @return 如果只有某个实体是授权列表基础数据白名单，则返回false，其他返回true
     */
    @SdkInternal
    public static  boolean  checkPermInAllUserApp(String appId , String entityNum){
        boolean isAllUserApp =false;
        // 若应用id为空，则根据实体编码获取
        if (StringUtils.isEmpty(appId)) {
            // A blank appId is resolved from the entity number before the app lookup.
            appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
        }
        // 全平台应用从应用信息报文中获取
        try {
            // App info from metadata is tried first; any exception there falls back to asking
            // BizAppServiceHelp directly.
            AppInfo appInfo = AppHelper.getMetaAppInfo(appId);
            isAllUserApp = appInfo.isAllUserApp();
        } catch (Exception e) {
            isAllUserApp = BizAppServiceHelp.isAllUserApp(appId);
        }
        if (isAllUserApp) {
            // Example: app A is all-user with listed entity e1; checking e1 returns false,
            // checking e2 returns true. A non-all-user app always returns false.
            Map<String, List<String>> checkPermAllUserAppEntMap = getCheckPermAllUserAppEntMap();
            List<String> checkPermEntNums = checkPermAllUserAppEntMap.get(appId);
 
            // 如果只有某个实体是授权列表基础数据白名单，则返回false，其他返回true
            if(checkPermEntNums == null || checkPermEntNums.isEmpty() || !checkPermEntNums.contains(entityNum)){
                return true;
            }
            
        }
        return false;
    }
    
    /**
     * 判断权限项id是否有效
     * @param permItemId
     * @return 能从缓存中加载到权限项时为true
     */
    @SdkInternal
    public static boolean isValidPermItemId(String permItemId) {
        DynamicObject permItemObj = null;
        try {
            // Loads only the id field from the cache; any exception is logged and treated as an
            // invalid id.
            permItemObj = BusinessDataServiceHelper.loadSingleFromCache(permItemId, "perm_permitem", "id");
        } catch (Exception e) {
            logger.warn("PermCommonUtil.isValidPermItemId() occur Exception!", e);
            return false;
        }
        boolean result = permItemObj != null;
        if (!result) {
            logger.warn("PermCommonUtil.isValidPermItemId(): permItemId is not valid !");
        }
        return result;
    }

    /**
     * 已废弃，返回空集合
     * @return
     */
    @Deprecated
    @SdkInternal
    public static  Map<String,Map<String,List<String>>> getImplCfgCtrlAppList(){
        // Returns a fresh empty map on every call; no configuration is read.
        return new HashMap<>(8);
    }
    
    /**
     * 已废弃，返回空集合
     * @return
     */
    @Deprecated
    @SdkInternal
    public static  Map<String,Object>  getImpleConfigBlack(){
    	// Returns a fresh empty map on every call; the initial capacity has no effect on content.
    	return new HashMap<>(88);
    }
    
    /**
     * 根据String类型的参数来获取  ‘1’，'2’ 类型
     * @param params
     * @return
     */
   @SdkInternal
    public  static String getInSqlExprByStrParam(List<String> params) {
        // Builds a quoted, comma-separated list. Example: ["a", "b'c"] gives 'a','b''c'. A null
        // element becomes 'null', because StringBuilder appends the text null.
        if (! CollectionUtils.isEmpty(params)) {
            StringBuilder sb = new StringBuilder();
            for (String param : params) {
                // 单引号转义，避免拼接出的SQL被注入
                sb.append('\'').append(param == null ? null : param.replace("'", "''")).append('\'').append(',');
            }
            // 若大于1，则删掉最后1位
            if (sb.length() > 1) {
                // Removes the trailing comma; a non-empty list always yields at least three
                // characters, so this always runs.
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        }
        // 参数为空时返回空字符串
        return "";
    }
   

    /**
     * Returns the distinct app ids from t_perm_alluserappent, or an empty list when the query
     * fails.
     */
    @SdkInternal
    public static List<String> getCheckPermAllUserAppIdList(){
        List<String> result = new ArrayList<>(8);
        try {
            String sql = "select distinct fappid from t_perm_alluserappent";
            // The result handler replaces the default list only when the query completes.
            result = DB.query(DBRoute.permission,sql,resultSet->{
                List<String> resultList = new ArrayList<>(16);
                while (resultSet.next()){
                    resultList.add(resultSet.getString("fappid"));
                }
                return resultList;
            });
        }catch (Exception e){
            // Errors are logged and the empty default is returned.
            logger.warn(e);
        }
        return result;
    }

    /**
     * 全平台应用所有实体
     * @return
     */
    @SdkInternal
    public static Set<String> getCheckPermAllUserEntNumSet(){
        Set<String> result = new HashSet<>(8);
        try {
            String sql = "select distinct fentitynum from t_perm_alluserappent";
            // Collects distinct entity numbers from every all-user app; on failure the empty
            // default set is returned.
            result = DB.query(DBRoute.permission, sql, resultSet -> {
                Set<String> set = new HashSet<>(8);
                while (resultSet.next()) {
                    set.add(resultSet.getString("fentitynum"));
                }
                return set;
            });
        }catch (Exception e){
            logger.warn(e);
        }
        return result;
    }
    /**
     * 全平台应用：应用与实体Map
     * @return
     */
    @SdkInternal
    public static Map<String, List<String>> getCheckPermAllUserAppEntMap(){
        Map<String, List<String>> resultList = new HashMap<>(8);
        try {
            // Reads every perm_alluserappent record from the cache, with no filter.
            Map<Object, DynamicObject> allUserAppEntMap = BusinessDataServiceHelper.loadFromCache("perm_alluserappent",null);
            for (DynamicObject dObj : allUserAppEntMap.values()) {
                // Null records and records with a blank app or entity id are skipped and never
                // create a map key.
                if (dObj == null) {
                    continue;
                }
                String appId = dObj.getString("app_id");
                if (StringUtils.isEmpty(appId)) {
                    continue;
                }
                String entityNum = dObj.getString("entity_id");
                if (StringUtils.isEmpty(entityNum)) {
                    continue;
                }
                // Groups entity numbers under their app id; duplicates are kept because lists are
                // used.
                resultList.computeIfAbsent(appId, k -> new ArrayList<>()).add(entityNum);
            }
        } catch (Exception e) {
            // If loading fails partway, the groups built before the failure are still returned.
            logger.warn(e);
        }
        return resultList;
    }
    /**
     * 判断是否使用单组织
     * @return boolean    true-单组织
     */
    @SdkInternal
    public static boolean isSingleOrg() {
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        // Single-org mode is decided solely by the license service.
        return licenseService.isSingleOrgManageMode();
    }
    
    /**
     * 从产品配置中心获取当前实体对应的标准黑名单字段
     * @param formNum 当前实体
     * @return
     */
    @SdkInternal
    public static List<String> getFieldKeysFromStdBlackList(String formNum) {
        // 从产品配置中心获取相关配置
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        // The field keys are returned as the product setting service supplies them.
        List<String> fieldKeys = service.getFormDisVisitField(formNum);
        return fieldKeys;
    }

    /**
     * 判断许可模式类型是否为Galaxy模式（2或4）
     * @return true-是  false-否
     */
    public static boolean isGalaxyProduct() {
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        int modelType = licenseService.getModeType();
        // Only license mode types 2 and 4 count; every other value returns false.
        boolean isGalaxyMode = (modelType == 2) || modelType == 4;
        return isGalaxyMode;
    }
    
    /**
     * 判断是否开启或关闭标准黑名单配置
     * @return
     */
    @SdkInternal
    public static boolean isEnableProductSetting() {
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        int modelType = licenseService.getModeType();
        // True for every license mode except 3, including modes 2 and 4.
        boolean result = modelType != 3;

        return result;
    }

    /**
     * 记录操作日志，ip取当前登录ip
     * @param opName
     * @param opDescription
     * @param bizObjID
     * @param operationTime
     */
    @Deprecated
    @SdkInternal
    public static void addLog(String opName, String opDescription, String bizObjID, Date operationTime) {
        // Fills the IP from the current request's login IP, then delegates to the overload that
        // takes an IP.
        addLog(opName,opDescription,bizObjID,operationTime,RequestContext.get().getLoginIP());
    }

    /**
     * 记录操作日志，应用编码为空
     * @param opName
     * @param opDescription
     * @param bizObjID
     * @param operationTime
     * @param ip
     */
    @Deprecated
    @SdkInternal
    public static void addLog(String opName, String opDescription, String bizObjID, Date operationTime,String ip) {
        // Passes an empty app number to the six-argument overload.
        addLog(opName,opDescription,bizObjID,operationTime,ip,"");
    }

    /**
     * 记录操作日志
     * @param opKey
     * @param opDescription
     * @param bizObjID
     * @param operationTime
     * @param ip
     * @param appNum
     */
    @Deprecated
    @SdkInternal
    public static void addLog(String opKey, String opDescription, String bizObjID, Date operationTime, String ip,String appNum) {
        // Forwards to the thirteen-argument overload: opKey and bizObjID go in the leading
        // positions, opDescription, operationTime, ip and appNum in the trailing ones, and null
        // everywhere else.
        addLog(opKey,null,bizObjID,null,null,null,null,null,null,opDescription,operationTime,ip,appNum);
    }


    // ---- piece 10 ----
    /*
     * Static helpers for the permission cache, covering four jobs. One writes an operation-log record
     * built from the current request context. Several read entity metadata to list user fields,
     * base-data fields and base-data types whose primary key is a BIGINT. One turns a DataRuleResult
     * into a filter script string. One reads the enabled admin scheme. Every metadata method follows
     * one path: fetch the MainEntityType from EntityMetadataCache, walk the header properties, then
     * walk each entry's item properties one level deep. No state is shared between calls; the only
     * field is the logger.
     */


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


    // ---- piece 11 ----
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



    // ---- piece 12 ----
    /*
     * Collects helpers that the permission cache layer calls from many places. They check super-user
     * access, read run-mode and standard black lists, get and release data mutexes, and read system
     * custom parameters with defaults. They also decide whether data-rule strict control applies to an
     * entity and load display objects for sets of ids. Most methods are independent static calls. The
     * strict-control methods build on each other: the strict-mode parameter gates the black list or
     * white list lookup, and extension plugins can then veto the result. No mutable state is shared
     * apart from the logger.
     */
/*
 * Utility methods for permission caching: black lists, mutex handling,
 * system parameter checks, data rule strict control and dynamic base data lookups.
 */
    /*
     * One logger for the whole class. Mutex and property-check failures are logged as warnings,
     * and parameter and strict-control failures are logged as errors.
     */
    /**
     *功能描述：校验当前用户是否为超级用户列表中的授权用户
     *@return String类型，不为空或不为""则表示当前用户无权限使用页面，
    提示为该字符串； 返回空或""，则允许当前用户使用页面
     */
    @SdkInternal
    public static String validateOpenSuperUserPage() {
        //如果列表有值 ，则需要校验当前用户是否在列表中
        Map<Long, User> userInfoMap = AdminSchemeHelper.getUserMapOfCurSchemTag(null,
                Sets.newHashSet("perm_superusercard"),
                AdminSchemeHelper.getCurEnableSchemeId());
        // There are three outcomes. A non-empty list without the current user returns a message
        // that names the allowed users. An empty list refuses everyone, administrators included.
        // Only a list that contains the current user returns the empty string.
        if (!userInfoMap.isEmpty() && !userInfoMap.containsKey(RequestContext.get().getCurrUserId())) {
            Collection<User> users = userInfoMap.values();
            StringBuilder userNamesStr = new StringBuilder();
            for (User user : users) {
                // Each user's true name is wrapped in full-width quotes and followed by the
                // enumeration comma, so every entry ends with one separator.
                userNamesStr.append('“').append(user.getFtruename()).append('”').append('、');
            }
            // This drops the last trailing separator. For two users A and B the buffer "“A”、“B”、"
            // becomes "“A”、“B”". The list is non-empty in this branch, so there is always a
            // character to remove.
            userNamesStr.deleteCharAt(userNamesStr.length() - 1);
            String globalErrorTip = ResManager.loadKDString("您无法使用该功能，只有%s才可以使用。", "PermCommonUtil_4", "bos-permission-cache", userNamesStr.toString());
            return globalErrorTip;
        } else if(userInfoMap.isEmpty()){
            // 用户列表为空   无论是超管还是用户   均校验不通过
            String globalErrorTip = ResManager.loadKDString("您无法使用该功能。", "PermCommonUtil_5", "bos-permission-cache");
            return globalErrorTip;
        }
        return "";
    }

    @SdkInternal
    public static Map<String, Set<String>> getRunModeBlackList_AppEntMap() {
        // The run-mode code selects which black-list rows apply. It is formatted straight into the
        // SQL as an integer.
        int product = RunModeServiceHelper.getRunModeCode();
        // The app number to id map is loaded once, before the query, so the row handler can turn
        // each stored app number into an app id without querying again.
        Map<String, String> appNumIdMap = AppHelper.getAllAppNumberIdMap(null);
        String  sql = String.format("SELECT FAPPNUM, FENTITYNUM FROM T_META_EntityBlackList WHERE FPRODUCT = %d", product);
        Map<String, Set<String>> result = DB.query(DBRoute.meta, sql, null, new ResultSetHandler<Map<String, Set<String>>>() {

            @Override
            public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
                // The result maps app id to the entity numbers black-listed for it under the
                // current run mode.
                Map<String, Set<String>> dataMap = new HashMap<>(8);
                while (rs.next()) {
                    String appNum = rs.getString("FAPPNUM");
                    String entityNum = rs.getString("FENTITYNUM");
                    // A row with a missing app number or entity number cannot be placed in the map
                    // and is skipped.
                    if (StringUtils.isEmpty(appNum) || StringUtils.isEmpty(entityNum)) {
                        continue;
                    }
                    String appId = appNumIdMap.get(appNum);
                    // Rows for the same app are merged into one set, so duplicate entity numbers
                    // collapse.
                    dataMap.computeIfAbsent(appId, k -> new HashSet<>(8)).add(entityNum);
                }
                return dataMap;
            }
        });

        return result;
    }

    /**
     * 获取标准应用级别黑名单
     */
    @SdkInternal
    public static List<String> getAppIdsFromStdBlackList() {
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        List<String> appIdsInBlackList = service.getAppIdBlackList();
        return appIdsInBlackList;
    }

    /**
     * 获取标准云级别黑名单
     */
    @SdkInternal
    public static List<String>getCloudIdsFromStdBlackList() {
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        List<String>cloudIds = service.getCloudIdBlackList();
        return cloudIds;
    }

    /**
    *判断是否开启实体操作服务（变量PERM_ENABLE_ENTITY_OPERSERVICE为"1"）
    * */
    public static boolean permEnableEntityOperservice(Map<String,String>variables){
        // A null or empty variable map means the service is off.
        if(null==variables||variables.isEmpty()){
            return false;
        }
        String permEnableEntityOperservice = variables.get("PERM_ENABLE_ENTITY_OPERSERVICE");
        if(StringUtils.isEmpty(permEnableEntityOperservice)){
            return false;
        }
        // Only the exact string "1" enables the service. Values such as "true" or " 1" return
        // false.
        if(Objects.equals("1",permEnableEntityOperservice)){
            return true;
        }
        return false;
    }

    public static GetBaseDataDynMapResp getBaseDataDynMap(GetBaseDataDynMapReq req) {
        PermBuilder<GetBaseDataDynMapResp> builder = PermBuilder.of(GetBaseDataDynMapResp::new);
        Set<Long> admGrpIdSet = req.getAdmGrpIdSet();
        Set<String> appIdSet = req.getAppIdSet();
        Set<String> entNumSet = req.getEntNumSet();
        Set<String> permItemIdSet = req.getPermItemIdSet();
        Set<Long> orgIdSet = req.getOrgIdSet();
        Set<Long> userIdSet = req.getUserIdSet();
        Set<String> comRoleIdSet = req.getComRoleIdSet();
        // Each lookup follows the same pattern. An empty or null id set gives an empty map with no
        // query, so callers can pass only the sets they need.
        Map<Object, DynamicObject> admGrpDynMap = CollectionUtils.isEmpty(admGrpIdSet) ? new HashMap<>(0) :
                BusinessDataServiceHelper.loadFromCache("perm_admingroup"
                        , "id, number,name, adminscheme, level, parent_id, isdomain, domain_id, longnumber",
                        new QFilter[]{new QFilter("id", "in", admGrpIdSet)});
        Map<Object, DynamicObject> appDynMap = CollectionUtils.isEmpty(appIdSet) ? new HashMap<>(0)
                : BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id, number,name",
                new QFilter[]{new QFilter("id", "in", appIdSet)});
        Map<Object, DynamicObject> entDynMap = new HashMap<>(8);
        // Entities are read with a plain load that returns an array, not from the cache. The map
        // is therefore built by hand below.
        DynamicObject[] entObjArr = CollectionUtils.isEmpty(entNumSet) ? new DynamicObject[0] :
                BusinessDataServiceHelper.load("bos_objecttype", "id, number,name",
                        new QFilter[]{new QFilter("number", "in", entNumSet)});
        for(int i = 0; i < entObjArr.length; i++){
            DynamicObject value = entObjArr[i];
            if (null!=value) {
                // Entity objects are keyed by their number string, which matches the entity
                // numbers in the request. Null array slots are skipped.
                entDynMap.put(value.getString("number"), value);
            }
        }

        Map<Object, DynamicObject> permitemDynMap = CollectionUtils.isEmpty(permItemIdSet) ? new HashMap<>(0)
                : BusinessDataServiceHelper.loadFromCache("perm_permitem", "id, number,name",
                new QFilter[]{new QFilter("id", "in", permItemIdSet)});
        Map<Object, DynamicObject> orgDynMap = CollectionUtils.isEmpty(orgIdSet) ? new HashMap<>(0) :
                BusinessDataServiceHelper.loadFromCache("bos_org", "id, number,name",
                        new QFilter[]{new QFilter("id", "in", orgIdSet)});
        Map<Object, DynamicObject> userDynMap = CollectionUtils.isEmpty(userIdSet) ? new HashMap<>(0) :
                BusinessDataServiceHelper.loadFromCache("bos_user", "id, number,name",
                        new QFilter[]{new QFilter("id", "in", userIdSet)});
        Map<Object, DynamicObject> comRoleDynMap = CollectionUtils.isEmpty(comRoleIdSet) ? new HashMap<>(0)
                : BusinessDataServiceHelper.loadFromCache("perm_role", "id, number,name",
                new QFilter[]{new QFilter("id", "in", comRoleIdSet)});

        // Each with pairs a setter with its map. The build step creates the response and applies
        // all seven maps to it, including the empty ones.
        return builder.with((resp, dynMap) -> resp.setAdmGrpDynMap(dynMap), admGrpDynMap)
                .with((resp, dynMap) -> resp.setAppDynMap(dynMap), appDynMap)
                .with((resp, dynMap) -> resp.setEntDynMap(dynMap), entDynMap)
                .with((resp, dynMap) -> resp.setPermItemDynMap(dynMap), permitemDynMap)
                .with((resp, dynMap) -> resp.setOrgDynMap(dynMap), orgDynMap)
                .with((resp, dynMap) -> resp.setUserDynMap(dynMap), userDynMap)
                .with((resp, dynMap) -> resp.setComRoleDynMap(dynMap), comRoleDynMap)
                .build();
    }

    /**
     * 字段是否为首个组织属性过滤------目前暂时只支持最简单的一级属性的判断
     * @param fieldKey 字段
     * @param allFields 全部字段
     *
     * @return true 首个组织数据过滤
     * @return false 不是首个
     */
    private static boolean ifFirstOrgProp(String fieldKey, Map<String, IDataEntityProperty> allFields) {
        try {
            // The key is split on literal dots, so "org.name" gives ["org", "name"].
            String[] arrFieldKey = fieldKey.split("\\.");
            if (arrFieldKey == null || arrFieldKey.length == 0) {
                return false;
            }
            BasedataProp property = null;
            // Only a two-part key is checked. Its first part must name a property in allFields,
            // and that property must be an organisation property. Keys of any other length return
            // false.
            if (arrFieldKey.length == 2) {// 一级属性的判断
                fieldKey = arrFieldKey[0];
                property = (BasedataProp) allFields.get(fieldKey);
                if (property == null) {
                    return false;
                }
                return property instanceof OrgProp;
            } else if (arrFieldKey.length == 3) {// TODO 下级关联属性的判断
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any failure, such as a property that cannot be cast, is logged and counted as "not
            // an org property".
            logger.warn(e);
            return false;
        }
    }

    /**
     * 字段是否为物料属性
     * @param fieldKey 字段
     * @param allFields 全部字段
     *
     * @return true 物料
     * @return false 不是物料
     */
    private static boolean ifItemClassProp(String fieldKey, Map<String, IDataEntityProperty> allFields) {
        try {
            String[] arrFieldKey = fieldKey.split("\\.");
            if (arrFieldKey == null || arrFieldKey.length == 0) {
                return false;
            }

            // Only a two-part key such as "material.number" is examined. The property named by the
            // first part decides the result.
            if (arrFieldKey.length != 2) {
                return false;
            } else {
                IDataEntityProperty property = allFields.get(arrFieldKey[0]);
                return property instanceof ItemClassProp;
            }
        } catch (Exception e) {
            logger.warn(e);
            return false;
        }
    }

    public static void releasOneMutex(String dataObjId,
                                      String operateKey,
                                      String entityKey,
                                      String groupId){
        try {
            // The batch release API expects a list of parameter maps, so a one-element list is
            // built. The key names must match what DataMutex reads.
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(1);
            Map<String, Object> requireParam = new HashMap<>(4);
            requireParam.put("dataObjId", dataObjId);
            requireParam.put("groupId", groupId);
            requireParam.put("entityKey", entityKey);
            requireParam.put("operationKey", operateKey);
            mutexRequireList.add(requireParam);
            DataMutex.create().batchRelease(mutexRequireList);
        }catch (Exception e){
            logger.warn("PermCommonUtil.releasOneMutex error.", e);
            // Any release failure is logged and then turned into a KDBizException that carries the
            // original message, so callers see a business error.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 调用通用锁加锁统一入口
     *
     * @param dataObjId       数据对象Id
     * @param dataObjNumber   数据对象编号
     * @param groupId         加锁的用户的组织id
     * @param entityNumber    加锁的实体的标识
     * @param operationKey    加锁目的
     * @param isStrict        是否严格互斥
     * @param callSource      调用源：   调用方法名称   例如：resetOrgUser
     */
    public static boolean requireOneMutex(String dataObjId, String dataObjNumber, String groupId, String entityNumber,
                                          String operationKey, boolean isStrict, String callSource) {
        try {
            MutexLockInfo lockInfo = new MutexLockInfo(dataObjId, dataObjNumber, groupId, entityNumber, operationKey, isStrict, callSource);
            // The result is the mutex service's answer. False means the lock was not granted.
            // Exceptions are not mapped to false; they are turned into KDBizException.
            return DataMutex.create().require(lockInfo);
        } catch (Exception e) {
            logger.warn("PermCommonUtil.requireOneMutex error.", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 表体单据体级权限“业务字段权限控制”是否启用
     *
     * @return true 开启
     * @return false 未开启
     */
    public static boolean hasEnabledLayoutCheckPerm() {
        return hasEnabledSomethingBySysCustomParam("bos_perm_enable_LayoutCheckPerm", false);
    }

    /**
     * 判断系统级参数项是否勾选
     * @param key 系统功能项
     * @param defaultAbleStatus 默认状态
     *
     * @return true 开启
     * @return false 未开启
     */
    public static boolean hasEnabledSomethingBySysCustomParam(String key, boolean defaultAbleStatus) {
        try {
            Set<String> set = new HashSet<>(1);
            set.add(key);
            // Only the one requested key is loaded from the parameter cache.
            Map<String, String> map = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam(set));
            boolean result = defaultAbleStatus;
            if(map != null && map.get(key) != null){
                // Boolean.parseBoolean returns true only for "true", ignoring case. Any other
                // stored text gives false, not the default.
                result = Boolean.parseBoolean(map.get(key));
            }
            return result;
        } catch (Exception e) {
            logger.error(e);
            // On failure the method always returns false, even when the default passed in is true.
            return false;
        }
    }
    /**
     * 得到系统级参数项值
     * @param key 系统功能项
     * @param defaultValue 默认值
     */
    public static String getValueBySysCustomParam(String key, String defaultValue) {
        try {
            Set<String> set = new HashSet<>(1);
            set.add(key);
            Map<String, String> map = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam(set));
            String result = defaultValue;
            if(map != null && map.get(key) != null){
                result = map.get(key);
            }
            return result;
        } catch (Exception e) {
            logger.error(e);
            // Unlike the boolean variant, a failure here falls back to the caller's default.
            return defaultValue;
        }
    }

    /**
     * 获取使用组织、业务单元、职能部门、禁止部门维度分配权限时，用户权限数据同步至基础数据最大条数
     * 系统参数Id   bos_perm_grprefvaluemaxcount
     */
    public static Integer getGrpRefValueMaxCount(){
        // A default of 10000 is used both when the parameter is unset and when it is stored empty.
        Integer defaultValue = 10000;
        String value = PermCommonUtil.getValueBySysCustomParam("bos_perm_grprefvaluemaxcount", String.valueOf(defaultValue));
        if(StringUtils.isEmpty(value)){
            return defaultValue;
        }
        // A non-numeric stored value makes Integer.valueOf throw NumberFormatException to the
        // caller.
        return Integer.valueOf(value);
    }

    /**
     * 获取表单对应实体的权限项 id
     */
    @SdkInternal
    public static Set<String> getPermissionItems(String checkPermFormNum) {
        Set<String> permissionItems = new HashSet<String>(8);
        //通过数据对象标识，获得数据对象的唯一标识
        String entityNum = FormMetadataCache.getFormConfig(checkPermFormNum).getEntityTypeId();
        // The form number is first resolved to its entity type id through the form config. The
        // permission items are then read for that entity.
        permissionItems = EntityMetadataCache.getPermissionItems(entityNum);
        return permissionItems;
    }

    /**
     * 判断表单对应实体是否控制功能权限
     */
    @SdkInternal
    public static boolean isControlFunction(String checkPermObjNum) {
        //获取数据对象的权限控制类型对象
        String entityNum = FormMetadataCache.getFormConfig(checkPermObjNum).getEntityTypeId();
        boolean isCtrlFun = EntityMetadataCache.getPermissionControlType(entityNum).isControlFunction();
        return isCtrlFun;
    }

    /**
     * 按QFilter过滤DataSet，日期值按带参数的表达式过滤
     */
    public static DataSet dateSetFilterByQfilter(DataSet ds , QFilter qFilter) {
        // A null data set or a null filter leaves the input unchanged.
        if (null != ds && null != qFilter) {
            //得到查询字段值,   根据字段值类型判断处理
            Object value = qFilter.getValue();
            //转为表达式
            String convertToAlgoExpression = qFilter.tryConvertToAlgoExpression();
            if (StringUtils.isEmpty(convertToAlgoExpression)) {
                return ds;
            }
            // A Date value cannot be written inline into the expression. It is therefore bound as
            // a named parameter through the helper below.
            if (value instanceof Date) {
                Map<String, Object> params = new HashMap<>(8);
                StringBuilder express = new StringBuilder();
                // Numbering starts at 1, so the first placeholder is var1.
                getMyDateConvertToAlgoExpression(express, params, qFilter, 1);
                ds = ds.filter(express.toString(), params);
                return ds;
            }
            ds = ds.filter(convertToAlgoExpression);
            return ds;
        }
        return ds;
    }

    /**
     * qfilter转表达式，值放入参数表，嵌套过滤条件以 AND 连接
     */
    private static void getMyDateConvertToAlgoExpression(StringBuilder express, Map<String, Object> params, QFilter qFilter, int varIndex) {
        String property = qFilter.getProperty();
        String cp = qFilter.getCP();
        Object value = qFilter.getValue();
        if (varIndex > 1) {
            express.append(" AND ");
        }
        String keyStr = "var" + varIndex;
        // The operator is appended with no spaces. For example, property createtime with ">="
        // gives "createtime>=var1", and var1 is bound in params.
        express.append(property).append(cp).append(keyStr);
        // For "=" a String value is parsed with the pattern yyyy-MM-dd HH:mm:ss. A Date value and
        // other operators bind the value as it is.
        if (Objects.equals("=", cp) && !(value instanceof Date)) {
            params.put(keyStr, DateUtil.toDate((String) value, "yyyy-MM-dd HH:mm:ss"));
        }else {
            params.put(keyStr, value);
        }
        // The nested filters are walked recursively. Each non-null nested filter gets the next var
        // index and is appended after " AND ", because its index is above 1.
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        if (null == nests || nests.isEmpty()) {
            return;
        }
        Iterator<QFilter.QFilterNest> iterator = nests.iterator();
        while (iterator.hasNext()) {
            QFilter.QFilterNest qFilterNest = iterator.next();
            QFilter filter = qFilterNest.getFilter();
            if (null == filter) {
                continue;
            }
            // The index is increased before the recursive call, so the first nested filter gets
            // var2.
            varIndex++;
            getMyDateConvertToAlgoExpression(express, params, filter, varIndex);
        }
    }

    /**
     * 判断参数datarule_merge的值是否为2
     *
     * @return true datarule_merge的参数值为2  false 否则
     */
    public static boolean hasEnabledDataRuleLoadCorrect(){
        Object parameterFromCache = getParameterFromCache("datarule_merge");
        // 参数值为2时，数据规则缓存按照正确逻辑加载
        if ("2".equals(parameterFromCache)) {
            return true;
        }
        return false;
    }

    /**
     * 从DB中解析表的字段fid的值
     * 基础资料数据查询
     */
    public static Set<Long> getFidLongSet(String tableName) {
        // The table name is put straight into the SQL, so it must be non-empty and use only
        // letters, digits, '_', '.' and '#'. It must also not contain DELETE or UPDATE in any
        // case. A name such as "t_delete_log" is refused for that reason. Refused names return an
        // empty set.
        if (StringUtils.isEmpty(tableName)
                || !tableName.matches("[A-Za-z0-9_.#]+")
                || tableName.toUpperCase().contains("DELETE")
                || tableName.toUpperCase().contains("UPDATE")) {
            return new HashSet<>(0);
        }
        // Every fid value in the basedata route table is read into a set of longs.
        return DB.query(DBRoute.basedata, "select fid from " + tableName, rs -> {
            Set<Long> set = new HashSet<>(8);
            while (rs.next()) {
                set.add(rs.getLong("fid"));
            }
            return set;
        });
    }

    public static String getDataRuleStrictMode(){
        return (String) getParameterFromCache("datarule_strictmode");
    }
    /**
     * 判断是否启用了数据规则的强管控
     */
    public static boolean isEnableDataRuleStrictCtrl(){
       String parameterFromCache = getDataRuleStrictMode();
        // Mode "1" (white list) and mode "2" (black list) both enable strict control. Any other
        // value, null included, leaves it off.
        if ("1".equals(parameterFromCache) || "2".equals(parameterFromCache)) {
            return true;
        }
        return false;
    }

    public static boolean needDataRuleStrictCtrl(String entityNum) {
        // The checks go from cheapest to most costly. First the global switch, then the entity
        // number, then the metadata type, then the list lookups, and last the extension plugins.
        boolean enableDataRuleStrictCtrl = isEnableDataRuleStrictCtrl();
        if (!enableDataRuleStrictCtrl) {
            return false;
        }
        if (StringUtils.isEmpty(entityNum)) {
            return false;
        }
        try {
            // Only base data entities can be strictly controlled. A metadata lookup failure counts
            // as no strict control.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
            if (!(dataEntityType instanceof BasedataEntityType)) {
                return false;
            }
        } catch (Exception e) {
            logger.error(e);
            // 获取实体对象失败时视为无需强管控
            return false;
        }

        boolean curEntNeedStrictCtrl = false;
        String strictMode = getDataRuleStrictMode();
        // In black-list mode only entities listed in perm_drctrl_blacklist are controlled.
        if ("2".equals(strictMode)) {
            boolean inBlackList = QueryServiceHelper.exists("perm_drctrl_blacklist", new QFilter("form", "=", entityNum).toArray());
            if (inBlackList) {
                curEntNeedStrictCtrl = true;
            }
        } else if ("1".equals(strictMode)) {
            // In white-list mode every base data entity is controlled unless it is listed in
            // perm_drctrl_whitelist or is one of the three exempt forms below.
            boolean inWhiteList = QueryServiceHelper.exists("perm_drctrl_whitelist", new QFilter("form", "=", entityNum).toArray());
            Set<String> exceptFormList = new HashSet<>();
            exceptFormList.add("perm_drctrl_blacklist");
            exceptFormList.add("perm_drctrl_whitelist");
            // 白名单模式下始终不做强管控的表单
            exceptFormList.add("bos_entityobject");
            // For example, an entity that is in neither list and not exempt becomes strictly
            // controlled, while bos_entityobject never does in this mode.
            if (!inWhiteList && !exceptFormList.contains(entityNum)) {
                curEntNeedStrictCtrl = true;
            }
        }
        // 受基础数据管控的实体，由扩展插件决定是否强管控
        Boolean needbdCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNum);
        // Only entities under base-data control consult the extension plugins. A null or false
        // result from checkBaseDataCtrl keeps the list-based decision.
        if (Boolean.TRUE.equals(needbdCtrl)) {
            try
            {
                ServiceLoader<IDataRuleStrictCtrlExt> serviceLoader = ServiceLoader.load(IDataRuleStrictCtrlExt.class);
                // Plugins can only veto. If any implementation returns false, strict control is
                // turned off. With no implementations the flag stays true and the decision is
                // unchanged.
                boolean needStrictCtrl = true;
                for (IDataRuleStrictCtrlExt impl : serviceLoader) {
                    String className = impl.getClass().getName();
                    boolean extResult = impl.needStrictCtrl(entityNum);
                    // 加日志
                    try (EntityTraceSpan trace = EntityTracer.create("perm_datarulecache", "finalChangeFilter_ext")) {
                        if (trace.isRealtime()) {
                            trace.addLocaleTag("className", className);
                            trace.addLocaleTag("entityNum", entityNum);
                            trace.addLocaleTag("result", extResult);
                        }
                    }
                    // 根据结果判断
                    if (!extResult) {
                        needStrictCtrl = false;
                    }
                }
                if (!needStrictCtrl) {
                    curEntNeedStrictCtrl = false;
                }
            }catch (Exception e){
                // A plugin or loader failure is logged, and the decision already reached is kept.
                logger.error(e);
            }
        }
        return curEntNeedStrictCtrl;
    }

    public static boolean isEnableResetUsrPwd2Orgnl(){
        return isEnableSysParam("admin_resetusrpwd");
    }

    public static boolean isEnableResetUsrOrgnlPwdByEmail(){
        return isEnableSysParam("admin_resetusrpwd_email");
    }


    private static GetTreeShowFormCtrlTypeResp queryTreeShowFormCtrlType(String dimension, IPermCtrlTypeExt p) {
        // This returns null unless an extension is given, the dimension is non-empty, and the
        // extension lists that dimension among its identities. Only then is the extension asked
        // for the tree form control type.
        if(p != null){
            Set<String> extIdentitySet = p.getExtIdentitySet();
            if (StringUtils.isNotEmpty(dimension) && null != extIdentitySet && extIdentitySet.contains(dimension)) {
                GetTreeShowFormCtrlTypeReq req = new GetTreeShowFormCtrlTypeReq(dimension);
                return p.getTreeShowFormCtrlType(req);
            }
        }
        return null;
    }


    /**
     * This uses the same gate as the tree-form query. The extension is called only when it claims
     * the dimension type, and the multi-dimension flag is passed through in the request. Otherwise
     * the result is null.
     */
    private static GetSuitableDimTypeResp querySuitableDimType(String dimType, boolean multiDim, IPermCtrlTypeExt p) {
        if(p != null){
            Set<String> extIdentitySet = p.getExtIdentitySet();
            if (StringUtils.isNotEmpty(dimType) && null != extIdentitySet && extIdentitySet.contains(dimType)) {
                GetSuitableDimTypeReq req = new GetSuitableDimTypeReq(dimType, multiDim);
                return p.getSuitableDimType(req);
            }
        }
        return null;
    }

}
