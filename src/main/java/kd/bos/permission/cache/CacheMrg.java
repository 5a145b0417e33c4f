/*
 * Builds account-scoped type names for the permission module's distributed cache, reads and writes
 * string values with a default 24-hour expiry, and clears permission data from both the shared
 * cache and the ORM entity caches. Every type name is a constant joined with "_" and the current
 * account id, so any getter or clear that builds one fails fast when no account is set.
 * clearAllCache ties the parts together: getAllCacheTypes lists the built-in and plugin-registered
 * types, clearCache drops them, and two pooled tasks then clear the entity caches named in
 * clearDataEntityArr plus plugin additions. The read helpers swallow cache errors and fall back to
 * null or empty collections. A marker value lets callers tell "loaded but empty" apart from "never
 * loaded".
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.extplugin.PluginCall;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.permission.api.ext.IPermCacheExt;
import kd.bos.permission.cache.util.PermLocalCacheUtil;
import kd.sdk.annotation.SdkInternal;

/**
 * All members are static, and the shared state is only the CACHE handle, the entity list and the
 * logger. The public constants are type prefixes without an account suffix; the getType4 methods
 * append the current account id to them.
 */
public class CacheMrg {
    // 缓存区
    private static final String BS_PERM_REGION = "PERMISSION";
    // 缓存前缀
    private static final String BS_PERM = "BS_PERM_";
    /**
     * 缓存时间 24小时
     */
    @SdkInternal
    public static final int expireTime = 24 * 60 * 60;
    /**
     * 数据过滤项集合结果类型
     */
    @SdkInternal
    public static final String DATA_PERM_OBJ = BS_PERM + "DATA_PERM_OBJ";
    /**
     * 数据规则集合结果类型
     */
    @SdkInternal
    public static final String DATA_RULE_OBJ = BS_PERM + "DATA_RULE_OBJ";
    /**
     * 数据规则结果类型
     */
    @SdkInternal
    public static final String DATA_RULE = BS_PERM + "DATA_RULE";
    /**
     * 数据权限结果类型
     */
    @SdkInternal
    public static final String DATA_PERM = BS_PERM + "DATA_PERM";
    /**
     * 字段控制对象数据类型
     */
    @SdkInternal
    public static final String FIELD_PERM_OBJ = BS_PERM + "FIELD_PERM_OBJ";
    /**
     * 字段控制数据类型
     */
    @SdkInternal
    public static final String FIELD_PERM = BS_PERM + "FIELD_PERM";

    /**
     * 操作规则数据类型
     */
    @SdkInternal
    public static final String OPERATION_RULE_OBJ = BS_PERM + "OPERATION_RULE_OBJ";
    /**
     * 操作规则数据类型
     */
    @SdkInternal
    public static final String OPERATION_RULE = BS_PERM + "OPERATION_RULE";
    /**
     * 角色
     */
    @SdkInternal
    public static final String ROLE = BS_PERM + "ROLE";
    /**
     * 角色权限
     */
    @SdkInternal
    public static final String ROLE_PERM = BS_PERM + "ROLE_PERM";
    /**
     * 用户的通用角色功能权限
     */
    @SdkInternal
    public static final String COMMROLE_FUNPERM_SERVICE = BS_PERM + "COMMROLE_FUNPERM_SERVICE";
    /**
     * 用户的业务角色功能权限
     */
    @SdkInternal
    public static final String BIZROLE_FUNPERM_SERVICE = BS_PERM + "BIZROLE_FUNPERM_SERVICE";
    /**
     * 用户的直接授权功能权限
     */
    @SdkInternal
    public static final String USERDIRECT_FUNPERM_SERVICE = BS_PERM + "USERDIRECT_FUNPERM_SERVICE";
    // 用户
    @SdkInternal
    public static final String USER = BS_PERM + "USER";
    // 用户的直接权限
    @SdkInternal
    public static final String USER_PERM = BS_PERM + "USER_PERM";
    // 用户角色
    @SdkInternal
    public static final String USER_ROLE = BS_PERM + "USER_ROLE";
    // 用户角色的隔离维度
    @SdkInternal
    public static final String USER_ROLE_DIM = BS_PERM + "USER_ROLE_DIM";
    /*缓存编辑态权限的用户ID*/
    @SdkInternal
    public static final String EDITING_PERM_USERID = BS_PERM + "EDITING_PERM_USERID";
    /*缓存用户组角色的隔离维度*/
    @SdkInternal
    public static final String USRGRP_ROLE_DIM = BS_PERM + "USRGRP_ROLE_DIM";
    /*禁用权限*/
    @SdkInternal
    public static final String DIS_FUN_PERM = BS_PERM + "DIS_FUN_PERM";
    /*用户直接设置赋予的功能权限*/
    @SdkInternal
    public static final String USER_DIRECT_FUN_PERM = BS_PERM + "USER_DIRECT_FUN_PERM";

    /*用户直接设置禁用的功能权限*/
    @SdkInternal
    public static final String USER_DIRECT_DISFUN_PERM = BS_PERM + "USER_DIRECT_DISFUN_PERM";

    /*用户有权限的应用*/
    @SdkInternal
    public static final String USER_APP = BS_PERM + "USER_APP";
    /*用户有权限的菜单*/
    @SdkInternal
    public static final String USER_MENU = BS_PERM + "USER_MENU";
    /*用户有权限使用的实体*/
    @SdkInternal
    public static final String USABLE_ENTITIES = BS_PERM + "USABLE_ENTITIES";
    /*被移交给我的用户*/
    @SdkInternal
    public static final String HANDOVER_TOME_USERIDS = BS_PERM + "HANDOVER_TOME_USERIDS";



    /**
     * These deprecated types stay as constants, but their getType4 counterparts return an empty
     * string instead of an account-scoped name. getAllCacheTypes does not list them itself, so
     * clearAllCache does not target them.
     */
    @SdkInternal
    @Deprecated
    // 已废弃的缓存类型
    public static final String GETAPPIDBYFORMNUM = BS_PERM + "GETAPPIDBYFORMNUM";
    @SdkInternal
    @Deprecated
    // 已废弃的缓存类型
    public static final String GETEXTAPPANDORGNLAPPREL = BS_PERM + "GETEXTAPPANDORGNLAPPREL";
    /**
     * The suffix here is mixed case, while LOCALCACHEKEY_GETPERMCONTROLTYPE uses upper case.
     * Strings compare case-sensitively, so the two names are different.
     */
    @SdkInternal
    @Deprecated
    // 已废弃的缓存类型
    public static final String GETPERMCONTROLTYPE = BS_PERM + "getPermControlType";
    @SdkInternal
    // 用户拥有的业务角色ID
    public static final String USER_OWN_BUSIROLEIDS = BS_PERM + "USER_OWN_BUSIROLEIDS";
    @SdkInternal
    // 用户拥有的通用角色ID
    public static final String USER_OWN_COMMROLEIDS = BS_PERM + "USER_OWN_COMMROLEIDS";
    /**
     * This type holds a narrower id set than USER_OWN_COMMROLEIDS: by the getter's doc it leaves
     * out common roles reached through business roles. A user can therefore have different values
     * under the two types, and getAllCacheTypes lists both so clearAllCache drops both.
     */
    @SdkInternal
    // 用户拥有的通用角色ID(只包含通用角色)
    public static final String USER_OWN_JUSTCOMMROLEIDS = BS_PERM + "USER_OWN_JUSTCOMMROLEIDS";
    @SdkInternal
    // 管理员管控范围下的用户
    public static final String ADMIN_CHARGE_USERS = BS_PERM + "ADMIN_CHARGE_USERS";
    @SdkInternal
    public static final String SUPERUSER = BS_PERM + "SUPERUSER";
    @SdkInternal
    public static final String ADMIN = BS_PERM + "ADMIN";
    /**
     * ADMIN and ADMIN_OLD are separate types, so clearing one leaves the other cached;
     * getAllCacheTypes lists both.
     */
    @SdkInternal
    public static final String ADMIN_OLD = BS_PERM + "ADMIN_OLD";
    @SdkInternal
    // 管理员分组
    public static final String ADMIN_GROUP = BS_PERM + "ADMIN_GROUP";

    /**
     * getAllCacheTypes does not list this type, so clearAllCache leaves it in place.
     * clearHasEnableOldAdminPri clears it separately.
     */
    @SdkInternal
    // 是否启用了旧版管理员
    public static final String HAS_ENABLE_OLDADMIN = BS_PERM + "HAS_ENABLE_OLDADMIN";
    // 有数据权限的隔离维度表示
    @SdkInternal
    public static final String HASPERMDIMOBJ = BS_PERM + "HASPERMDIMOBJ";
    // 自定义权限服务存放
    @SdkInternal
    public static final String CUSTOMPERMSERV = BS_PERM + "CUSTOM_PERMSERV";
    // 自定义数据规则存放
    @SdkInternal
    public static final String CUSTOM_DATARULE = BS_PERM + "CUSTOM_DATARULE";
    // 数据已加载
    @SdkInternal
    public static final String DATA_LOADED = "PERM_DATA_LOADED";

    // 用户维度，业务角色选中
    @SdkInternal
    public static final String USER_BIZROLE_SEL = BS_PERM + "USER_BIZROLE_SEL";
    // 用户维度，业务角色默认
    @SdkInternal
    public static final String USER_BIZROLE_DEF = BS_PERM + "USER_BIZROLE_DEF";
    // 标记用户可能需要更新当前登录组织和默认登录组织
    @SdkInternal
    public static final String USER_MAYCHANGE_LOGIN_ORG = BS_PERM + "USER_MAYCHANGE_LOGIN_ORG";
    // APP分配了使用权的用户
    @SdkInternal
    public static final String APP_USER = BS_PERM + "APP_USER";
    // 管理员业务单元管辖范围
    @SdkInternal
    public static final String ADMIN_CHARGE_ORGS = BS_PERM + "ADMIN_CHARGE_ORGS";
    // 管理员组应用范围
    @SdkInternal
    public static final String ADMGRP_CHARGE_APPS = BS_PERM + "ADMGRP_CHARGE_APPS";

    // 管理员组业务单元管辖范围
    @SdkInternal
    public static final String ADMGRP_CHARGE_BIZUNITS = BS_PERM + "ADMGRP_CHARGE_BIZUNITS";
    // 管理员组行政组织范围
    @SdkInternal
    public static final String ADMGRP_CHARGE_ORGS = BS_PERM + "ADMGRP_CHARGE_ORGS";
    // 管理员组功能范围
    @SdkInternal
    public static final String ADMGRP_CHARGE_FUNPERMS = BS_PERM + "ADMGRP_CHARGE_FUNPERMS";

    /**
     * getAllCacheTypes lists the account-scoped form of this type next to USER_HASPERMBTNS, so
     * clearAllCache drops both together.
     */
    @SdkInternal
    /**
     * 用户拥有的权限项集合
     */
    public static final String USER_HASPERMITEMS = BS_PERM + "USER_HASPERMITEMS";

    /**
     * 用户拥有的权限按钮集合
     */
    @SdkInternal
    public static final String USER_HASPERMBTNS = BS_PERM + "USER_HASPERMBTNS";

    // 通过邮件重置密码
    public static final String RESETPWDBYEMAIL = BS_PERM + "USER_RESETPWDBYEMAIL";
    // 记录APP的应用验权信息
    @SdkInternal
    public static final String EXTRA_APPCHECKPERM = BS_PERM + "EXTRA_APPCHECKPERM";
    // 线程级缓存Key：GetAppIdByFormNum
    @SdkInternal
    public static final String LOCALCACHEKEY_GETAPPIDBYFORMNUM = BS_PERM
                                                                         + "LOCALCACHEKEY_GETAPPIDBYFORMNUM";
    // 线程级缓存Key：GetExtAppAndOrgnlAppRel
    @SdkInternal
    public static final String LOCALCACHEKEY_GETEXTAPPANDORGNLAPPREL = BS_PERM
                                                                               + "LOCALCACHEKEY_GETEXTAPPANDORGNLAPPREL";
    /**
     * clearAllLocalCache does not pass this deprecated key to PermLocalCacheUtil; it removes only
     * the other three LOCALCACHEKEY constants.
     */
    @SdkInternal
    @Deprecated
    // 已废弃的缓存类型
    public static final String LOCALCACHEKEY_GETENTORIDS = BS_PERM
                                                                   + "LOCALCACHEKEY_GETENTORIDS";
    // 线程级缓存Key：getPermControlType
    @SdkInternal
    public static final String LOCALCACHEKEY_GETPERMCONTROLTYPE = BS_PERM + "GETPERMCONTROLTYPE";
    /**
     * Cache and plugin failures across the class are logged here as warnings instead of thrown.
     * The exceptions are asyncClearDataEntityCache, which rethrows scheduling errors, and the two
     * raw string accessors at the end, which have no catch.
     */
    private static final Log logger = LogFactory.getLog(CacheMrg.class);
    /**
     * One distributed cache handle for the PERMISSION region, created when the class loads and
     * shared by every read, write and clear below. Type names passed to it carry the account id,
     * so entries for different accounts sit under different types in the same region.
     */
    private static DistributeSessionlessCache CACHE = CacheFactory
                                                            .getCommonCacheFactory()
                                                            .getDistributeSessionlessCache(
                                                                BS_PERM_REGION,
                                                                new DistributeCacheHAPolicy(true,
                                                                    true));
    /**
     * Entity numbers whose ORM entity caches clearAllCache drops. getClearDataEntityArr appends
     * plugin-registered numbers to a copy and never changes this array. With no extensions it has
     * 35 entries, which clearAllCache splits into indexes 0 to 16 and 17 to 34 across two tasks.
     */
    private static String[] clearDataEntityArr = {

            "perm_admin",// 管理员
            "perm_adminscheme",// 用户组管理员
            "perm_busirole", // 业务角色
            "perm_dataperm", // 数据权限

            "perm_datarule", // 数据规则
            "perm_datarules", // 数据规则集合

            "perm_disfunperm",// 禁用权限
            "perm_fieldperm", // 字段权限

            "perm_operationrule", // 操作过滤规则
            "perm_director", // 维度业务对象
            "perm_operationruleobj", // 操作规则分配给业务对象的记录

            // 用户组
            "perm_exceptrole", // 用户组-排除角色
            "perm_exceptuser", // 用户组-保护用户
            "perm_exceptusrgrp", // 用户组-排除子用户组

            "perm_ctrltype", // 权限控制类型
            "perm_role", // 通用角色
            "perm_roledataperm", // 对角色分配的数据权限
            "perm_roledatarules", // 角色对应的数据规则
            "perm_rolefieldperm", // 角色分配的字段权限
            "perm_roleperm", // 角色分配的角色权限
            "perm_superuser",// 全功能用户
            "perm_userdataperm", // 对用户分配的数据权限
            "perm_userdatarules", // 用户对应的数据规则
            "perm_userfieldperm", // 用户分配的字段权限
            "perm_userperm", // 用户分配的角色权限
            "perm_userrole", // 用户关联的角色

            "perm_custompermserv", // 自定义权限服务

            "perm_userdefbizrole", // 用户维度默认业务角色
            "perm_bizrole", // 业务角色
            "perm_admingroup",// 管理员分组
            "bos_user", // 用户表
            "bos_usergroupstaff", // 用户组-人员
            "perm_alluserappent", // 用户应用范围对照表
            "perm_userbizrole", // 用户业务角色身份表
            "perm_olddataruleenable"

    };

    /**
     * Every type getter calls this. A missing or empty account id therefore stops any getType4
     * method with a RuntimeException carrying a localized message, rather than letting it build a
     * type without an account suffix.
     */
    private static String getAcctId() {
        String acctId = CacheKeyUtil.getAcctId();
        if (acctId == null || acctId.length() == 0) {
            throw new RuntimeException(ResManager.loadKDString(
                "当前数据中心为空。",
                "CacheMrg_0", "bos-permission-cache", new Object[0]));
        }
        return acctId;
    }

    /**
     * 获取扩展注册的缓存类型list
     */
    private static List<String> getExtendCacheTypeList() {
        // Starts empty and is returned even when the plugin lookup throws, so callers always get a
        // non-null list.
        List<String> result = new ArrayList<>();
        try {
            // Creates a proxy over registered IPermCacheExt implementations. The call below goes
            // through callReplaceIfPresent, and the proxy returns one list per result, which are
            // merged here.
            PluginProxy<IPermCacheExt> pluginProxy = PluginProxy.create(null, IPermCacheExt.class,
                "kd.bos.permission.api.ext.IPermCacheExt", null);

            // Copies one plugin's registered types into a fresh list. A null plugin or a null or
            // empty list becomes an empty list, so no null list from this lambda reaches the merge
            // step.
            PluginCall<IPermCacheExt, List<String>> call = plugin -> {
                IPermCacheExt p = plugin;
                List<String> tempResult = new ArrayList<>();
                if (p != null) {
                    List<String> tempCacheTypes = p.registerCacheTypeList();
                    if (tempCacheTypes != null && !tempCacheTypes.isEmpty()) {
                        tempResult.addAll(tempCacheTypes);
                    }
                }
                return tempResult;
            };
            // Merges the lists in the order the proxy returns them and keeps duplicates.
            // Duplicates collapse later, when getAllCacheTypes uses them as map keys.
            List<List<String>> pluginResults = pluginProxy.callReplaceIfPresent(call);
            if (pluginResults != null && !pluginResults.isEmpty()) {
                for (List<String> pluginResultList : pluginResults) {
                    if (pluginResultList != null && !pluginResultList.isEmpty()) {
                        result.addAll(pluginResultList);
                    }
                }
            }

        } catch (Exception e) {
            // If the proxy or a plugin throws, the error is only logged and result is returned as
            // it stands. A failing extension therefore cannot abort clearAllCache.
            logger.warn(e);
        }

        return result;
    }

    /**
     * 获取扩展注册的需要清空缓存的实体类型
     */
    private static List<String> getExtendMetaDataList() {
        // Same pattern as getExtendCacheTypeList, but it collects registerMetaDataList: entity
        // numbers whose entity caches should also be cleared.
        List<String> result = new ArrayList<>();
        try {
            PluginProxy<IPermCacheExt> pluginProxy = PluginProxy.create(null, IPermCacheExt.class,
                "kd.bos.permission.api.ext.IPermCacheExt", null);

            PluginCall<IPermCacheExt, List<String>> call = plugin -> {
                IPermCacheExt p = plugin;
                List<String> tempResult = new ArrayList<>();
                if (p != null) {
                    // Null or empty plugin lists are skipped, so a plugin may register nothing.
                    List<String> extMetaDataList = p.registerMetaDataList();
                    if (extMetaDataList != null && !extMetaDataList.isEmpty()) {
                        tempResult.addAll(extMetaDataList);
                    }
                }
                return tempResult;
            };
            List<List<String>> pluginResults = pluginProxy.callReplaceIfPresent(call);
            if (pluginResults != null && !pluginResults.isEmpty()) {
                for (List<String> pluginResultList : pluginResults) {
                    if (pluginResultList != null && !pluginResultList.isEmpty()) {
                        result.addAll(pluginResultList);
                    }
                }
            }

        } catch (Exception e) {
            // On failure the list comes back as it stands, usually empty. getClearDataEntityArr
            // then falls back to the built-in entity array alone.
            logger.warn(e);
        }

        return result;
    }

    /**
     * Type names are the prefix, "_" and the account id. For account id 100 this returns
     * BS_PERM_COMMROLE_FUNPERM_SERVICE_100.
     */
    @SdkInternal
    public static String getType4CommRoleFunPermService() {
        return COMMROLE_FUNPERM_SERVICE + "_" + getAcctId();
    }

    @SdkInternal
    public static String getType4BizRoleFunPermService() {
        return BIZROLE_FUNPERM_SERVICE + "_" + getAcctId();
    }

    @SdkInternal
    public static String getType4UserDirectFunPermService() {
        return USERDIRECT_FUNPERM_SERVICE + "_" + getAcctId();
    }

    public static String getType4DataPermObj() {
        return DATA_PERM_OBJ + "_" + getAcctId();
    }

    public static String getType4DataRuleObj() {
        return DATA_RULE_OBJ + "_" + getAcctId();
    }

    public static String getType4DataRule() {
        return DATA_RULE + "_" + getAcctId();
    }

    public static String getType4DataPerm() {
        return DATA_PERM + "_" + getAcctId();
    }

    @SdkInternal
    public static String getType4FieldPermObj() {
        return FIELD_PERM_OBJ + "_" + getAcctId();
    }

    @SdkInternal
    public static String getType4FieldPerm() {
        return FIELD_PERM + "_" + getAcctId();
    }

    public static String getType4OperationRuleObj() {
        return OPERATION_RULE_OBJ + "_" + getAcctId();
    }

    public static String getType4OperationRule() {
        return OPERATION_RULE + "_" + getAcctId();
    }

    @SdkInternal
    public static String getType4Role() {
        return ROLE + "_" + getAcctId();
    }

    public static String getType4RolePerm() {
        return ROLE_PERM + "_" + getAcctId();
    }

    public static String getType4User() {
        return USER + "_" + getAcctId();
    }

    @SdkInternal
    public static String getType4UserPerm() {
        return USER_PERM + "_" + getAcctId();
    }

    public static String getType4UserRole() {
        return USER_ROLE + "_" + getAcctId();
    }

    @SdkInternal
    public static String getType4UserRoleDim() {
        return USER_ROLE_DIM + "_" + getAcctId();
    }

    @SdkInternal
    public static String getType4EditingPermUserId() {
        return EDITING_PERM_USERID + "_" + getAcctId();
    }

    @SdkInternal
    public static String getType4UsrGrpRoleDim() {
        return USRGRP_ROLE_DIM + "_" + getAcctId();
    }

    @SdkInternal
    public static String getType4SuperUser() {
        return SUPERUSER + "_" + getAcctId();
    }

    @SdkInternal
    public static String getType4AdminUser() {
        return ADMIN + "_" + getAcctId();
    }
    
    @SdkInternal
    public static String getType4AdminUserOld() {
        return ADMIN_OLD + "_" + getAcctId();
    }

    @SdkInternal
    public static String getType4AdminGroupUser() {
        return ADMIN_GROUP + "_" + getAcctId();
    }

    @SdkInternal
    public static String getType4HasEnableOldAdmin() {
        return HAS_ENABLE_OLDADMIN + "_" + getAcctId();
    }

    public static String getHasPermDimObjs() {
        return HASPERMDIMOBJ + "_" + getAcctId();
    }

    @SdkInternal
    public static String getCustomPermServ() {
        return CUSTOMPERMSERV + "_" + getAcctId();
    }

    @SdkInternal
    public static String getType4CustomDataRule() {
        return CUSTOM_DATARULE + "_" + getAcctId();
    }

    @SdkInternal
    public static String getType4DisFunPerm() {
        return DIS_FUN_PERM + "_" + getAcctId();
    }

    @SdkInternal
    public static String getType4UserDirectFunPerm() {
        return USER_DIRECT_FUN_PERM + "_" + getAcctId();
    }

    @SdkInternal
    public static String getType4UserDirectDisFunPerm() {
        return USER_DIRECT_DISFUN_PERM + "_" + getAcctId();
    }

    public static String getType4UserApp() {
        return USER_APP + "_" + getAcctId();
    }

    public static String getType4UserMenu() {
        return USER_MENU + "_" + getAcctId();
    }
    /**
     * 来自通用角色的用户拥有的菜单
     * */
    public static String getType4UserMenuComRole() {
        // This adds its own segment before the account id. For account 100 it gives
        // BS_PERM_USER_MENU_COMROLE_100, a different type from getType4UserMenu's
        // BS_PERM_USER_MENU_100, so removing one type leaves the other. getAllCacheTypes lists all
        // four menu types.
        return USER_MENU + "_COMROLE" + "_" + getAcctId();
    }
    /**
     * 来自直接授权的用户拥有的菜单
     * */
    public static String getType4UserMenuDirect() {
        return USER_MENU + "_DIRECT" + "_" + getAcctId();
    }
    /**
     * 来自业务角色的用户拥有的菜单
     * */
    public static String getType4UserMenuBusiRole() {
        return USER_MENU + "_BUSIROLE" + "_" + getAcctId();
    }

    @SdkInternal
    public static String getType4UsableEntities() {
        return USABLE_ENTITIES + "_" + getAcctId();
    }

    @SdkInternal
    public static String getType4HandOverToMeUserids() {
        return HANDOVER_TOME_USERIDS + "_" + getAcctId();
    }

    /**
     * 已废弃接口，统一返回空值
     */
    @SdkInternal
    @Deprecated
    public static String getType4GetAppIdByFormNum() {
        return "";
    }

    /**
     * 已废弃接口，统一返回空值
     */
    @SdkInternal
    @Deprecated
    public static String getType4GetExtAppAndOrgnlAppRel() {
        return "";
    }

    /**
     * 已废弃接口，统一返回空值
     */
    @SdkInternal
    @Deprecated
    public static String getType4GetPermControlType() {
        return "";
    }

    /**
     * 用户拥有的业务角色ID
     */
    @SdkInternal
    public static String getType4UserOwnBusiRoleIds() {
        return USER_OWN_BUSIROLEIDS + "_" + getAcctId();
    }

    /**
     * 用户拥有的通用角色ID(通用角色+业务角色中的通用角色)
     */
    @SdkInternal
    public static String getType4UserOwnCommRoleIds() {
        return USER_OWN_COMMROLEIDS + "_" + getAcctId();
    }

    /**
     * 用户拥有的通用角色ID(只包含通用角色-用户、通用角色-用户组-用户的关系中关联的已启用的通用角色，不包含业务角色)
     */
    @SdkInternal
    public static String getType4UserOwnJustCommRoleIds() {
        return USER_OWN_JUSTCOMMROLEIDS + "_" + getAcctId();
    }

    /**
     * 获取管理员管控范围下的用户缓存类型
     */
    @SdkInternal
    public static String getTypeAdminChargeUsers() {
        return ADMIN_CHARGE_USERS + "_" + getAcctId();
    }

    /**
     * 用户维度，业务角色选中
     */
    @SdkInternal
    public static String getType4UserBizRoleSel() {
        return USER_BIZROLE_SEL + "_" + getAcctId();
    }

    /**
     * 用户维度，业务角色默认
     */
    @SdkInternal
    public static String getType4UserBizRoleDef() {
        return USER_BIZROLE_DEF + "_" + getAcctId();
    }

    /**
     * 标记用户可能需要更新当前登录组织和默认登录组织
     */
    @SdkInternal
    public static String getType4UserMayChangeLoginOrg() {
        return USER_MAYCHANGE_LOGIN_ORG + "_" + getAcctId();
    }

    /**
     * 根据key获取缓存类型
     */
    @SdkInternal
    public static String getType(String typeKey) {

        // General form of the getters above, for keys with no dedicated method.
        // getType(EXTRA_APPCHECKPERM) gives BS_PERM_EXTRA_APPCHECKPERM followed by "_" and the
        // account id. Passing a type that is already suffixed appends the account id a second
        // time.
        return typeKey + "_" + getAcctId();
    }

    /**
     * 用户拥有的权限项
     */
    @SdkInternal
    public static String getType4UserHasPermItems() {
        return USER_HASPERMITEMS + "_" + getAcctId();
    }

    /*应用分配了使用权的用户*/
    @SdkInternal
    public static String getType4AppUser(){
        return APP_USER + "_" + getAcctId();
    }

    /**
     * 管理员业务单元管辖范围
     */
    @SdkInternal
    public static String getType4AdminChargeOrgs() {
        return ADMIN_CHARGE_ORGS + "_" + getAcctId();
    }

    /**
     * 管理员组应用范围
     */
    @SdkInternal
    public static String getType4AdmGrpChargeApps() {
        return ADMGRP_CHARGE_APPS + "_" + getAcctId();
    }

    /**
     * 管理员组业务单元管辖范围
     */
    @SdkInternal
    public static String getType4AdmGrpChargeBizUnits() {
        return ADMGRP_CHARGE_BIZUNITS + "_" + getAcctId();
    }

    /**
     * 管理员组行政组织范围
     */
    @SdkInternal
    public static String getType4AdmGrpChargeOrgs() {
        return ADMGRP_CHARGE_ORGS + "_" + getAcctId();
    }

    /**
     * 管理员组功能范围
     */
    @SdkInternal
    public static String getType4AdmGrpChargeFunPerms() {
        return ADMGRP_CHARGE_FUNPERMS + "_" + getAcctId();
    }

    /**
     * 用户拥有的权限按钮
     */

    @SdkInternal
    public static String getType4UserHasPermBtns() {
        return USER_HASPERMBTNS + "_" + getAcctId();
    }

    @SdkInternal
    public static String getType4ResetPwdByEmail() {
        // getAllCacheTypes does not list this type, so clearAllCache leaves password-reset entries
        // in place.
        return RESETPWDBYEMAIL + "_" + getAcctId();
    }

    // 将该key转化为对应当前数据中心的key
    @SdkInternal
    public static String getType4ExtraAppCheckPerm() {
        return getType(EXTRA_APPCHECKPERM);
    }

    /**
     * Asks the plugins again on every call. The static array is copied before extension numbers
     * are appended, so they never build up in clearDataEntityArr across calls.
     */
    private static String[] getClearDataEntityArr() {
        // With no extension entries the static array itself is returned, so callers must not write
        // into it.
        String[] result = clearDataEntityArr;
        List<String> extendMetaDataList = getExtendMetaDataList();
        if (extendMetaDataList != null && !extendMetaDataList.isEmpty()) {
            List<String> orgnlClearList = new ArrayList<>(Arrays.asList(clearDataEntityArr));
            orgnlClearList.addAll(extendMetaDataList);
            result = orgnlClearList.toArray(new String[orgnlClearList.size()]);
        }
        return result;
    }

    /**
     * Clears every account-scoped permission type for the current account, then submits the
     * entity-cache clears to the pool. It returns without waiting for those tasks.
     */
    public static void clearAllCache() {
        // 将要清空的缓存前缀都打印出来，打印到日志文件
        StringBuilder info = new StringBuilder();
        info.append("[clearAllCache]has cleaned redis type = \n ");
        try {
            // Collecting the types first means a missing account id throws from getAcctId before
            // anything is removed. The catch below logs it, and no cache or entity clear runs.
            Map<String, String> cacheTypeMap = getAllCacheTypes();
            int i = 1;
            for (Map.Entry<String, String> entry : cacheTypeMap.entrySet()) {
                info.append(i++).append(".[").append(entry.getKey()).append("] \n");
            }
            // The type names go through the array overload, CACHE.remove(String[]). A failure
            // there is logged inside clearCache and the entity clears still run.
            clearCache(cacheTypeMap.keySet().toArray(new String[0]));
            info.append("has cleaned. \r\n");
            // 分别开两个线程清空数据实体的缓存，并发清空
            final int length = getClearDataEntityArr().length;
            // Integer division gives the extra entity to the second task. With the 35 built-in
            // entries, half is 17, so the tasks clear indexes 0 to 16 and 17 to 34.
            int half = length / 2;
            final CountDownLatch countDownLatch = new CountDownLatch(length);
            final AtomicInteger atomicInteger = new AtomicInteger(1);
            // If this submission throws, its RuntimeException skips the second submission and is
            // caught below.
            asyncClearDataEntityCache(0, half, countDownLatch, atomicInteger);
            asyncClearDataEntityCache(half, length, countDownLatch, atomicInteger);
        } catch (Exception e) {
            // Errors are logged with message and stack trace rather than rethrown, so the caller
            // returns normally either way.
            logger.warn("[clearAllCache]清空权限缓存过程中发生异常：{} ", e.getMessage(), e);
        } finally {
            // The log runs in finally, so the collected list of types is written even when a later
            // step fails.
            logger.debug(info.toString());
        }

    }

    /**
     * 获取所有缓存类型
     */
    public static Map<String, String> getAllCacheTypes() {
        // A TreeMap keeps the types sorted, which fixes the numbering clearAllCache writes to its
        // log. The values are localized descriptions of each type.
        Map<String, String> cacheTypeMap = new TreeMap<>();

        cacheTypeMap.put(getType4CommRoleFunPermService(), ResManager
                                                                   .loadKDString(
                                                                       "用户的通用角色鉴权方法结果",
                                                                       "CacheMrg_1", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getType4BizRoleFunPermService(), ResManager
                                                                  .loadKDString(
                                                                      "用户的业务角色鉴权方法结果",
                                                                      "CacheMrg_2", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getType4UserDirectFunPermService(), ResManager
                                                                     .loadKDString(
                                                                         "用户的直接授权鉴权方法结果",
                                                                         "CacheMrg_3", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getType4DataPermObj(), ResManager.loadKDString("授权对象分配的数据权限",
            "CacheMrg_4", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getType4DataRuleObj(), ResManager.loadKDString("业务对象分配的数据规则",
            "CacheMrg_5", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getType4DataRule(), ResManager.loadKDString("数据规则",
            "CacheMrg_6", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getType4DataPerm(), ResManager.loadKDString("数据权限",
            "CacheMrg_7", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getType4FieldPerm(), ResManager.loadKDString("字段权限",
            "CacheMrg_8", "bos-permission-cache", new Object[0]));

        cacheTypeMap.put(getType4FieldPermObj(), ResManager.loadKDString("授权对象分配的字段权限",
            "CacheMrg_9", "bos-permission-cache", new Object[0]));
        cacheTypeMap
            .put(getType4OperationRuleObj(), ResManager.loadKDString("操作规则分配的业务对象",
                "CacheMrg_10", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getType4OperationRule(), ResManager.loadKDString("操作规则",
            "CacheMrg_11", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getType4Role(), ResManager.loadKDString("通用角色",
            "CacheMrg_12", "bos-permission-cache", new Object[0]));

        cacheTypeMap.put(getType4RolePerm(), ResManager.loadKDString("通用角色权限",
            "CacheMrg_13", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getType4User(), ResManager.loadKDString("用户",
            "CacheMrg_14", "bos-permission-cache", new Object[0]));

        cacheTypeMap.put(getType4UserPerm(), ResManager.loadKDString("用户权限",
            "CacheMrg_15", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getType4UserRole(), ResManager.loadKDString("用户角色",
            "CacheMrg_16", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getType4SuperUser(), ResManager.loadKDString("全功能用户",
            "CacheMrg_17", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getType4AdminUser(), ResManager.loadKDString("管理员",
            "CacheMrg_18", "bos-permission-cache", new Object[0]));
        cacheTypeMap
            .put(getType4DisFunPerm(), ResManager.loadKDString("禁用权限",
                "CacheMrg_19", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getType4UserApp(), ResManager.loadKDString("用户有权的应用",
            "CacheMrg_20", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getType4UserMenu(), ResManager.loadKDString("用户有权的菜单",
            "CacheMrg_21", "bos-permission-cache", new Object[0]));

        cacheTypeMap.put(getType4UserMenuComRole(), ResManager.loadKDString("用户有权的菜单-通用角色",
            "CacheMrg_49", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getType4UserMenuDirect(), ResManager.loadKDString("用户有权的菜单-直接授权",
            "CacheMrg_50", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getType4UserMenuBusiRole(), ResManager.loadKDString("用户有权的菜单-业务角色",
            "CacheMrg_51", "bos-permission-cache", new Object[0]));

        cacheTypeMap.put(getType4UsableEntities(), ResManager.loadKDString("用户有权使用的实体",
            "CacheMrg_22", "bos-permission-cache", new Object[0]));

        cacheTypeMap.put(getType4UserOwnBusiRoleIds(), ResManager.loadKDString("用户拥有的业务角色ID",
            "CacheMrg_26", "bos-permission-cache", new Object[0]));

        cacheTypeMap.put(getType4UserOwnCommRoleIds(),
            ResManager.loadKDString("用户拥有的通用角色ID(通用角色+业务角色中的通用角色)",
            "CacheMrg_27", "bos-permission-cache", new Object[0]));

        cacheTypeMap.put(getType4UserOwnJustCommRoleIds(),
            ResManager.loadKDString("用户拥有的通用角色ID（只包含通用角色-用户、通用角色-用户组-用户的关系中关联的已启用的通用角色，不包含业务角色）",
            "CacheMrg_28", "bos-permission-cache", new Object[0]));

        cacheTypeMap.put(getTypeAdminChargeUsers(), ResManager.loadKDString("管理员管辖范围下的用户",
            "CacheMrg_29", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getHasPermDimObjs(), ResManager.loadKDString("有权限的隔离维度缓存",
            "CacheMrg_30", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getCustomPermServ(), ResManager.loadKDString("自定义权限服务",
            "CacheMrg_31", "bos-permission-cache", new Object[0]));

        cacheTypeMap.put(getType4UserBizRoleSel(), ResManager.loadKDString("用户当前选中的业务角色",
            "CacheMrg_32", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getType4UserBizRoleDef(), ResManager.loadKDString("用户默认选中的业务角色",
            "CacheMrg_33", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getType4UserMayChangeLoginOrg(),
            ResManager.loadKDString("标记用户可能需要更新一下当前登录组织以及默认登录组织",
            "CacheMrg_34", "bos-permission-cache", new Object[0]));

        cacheTypeMap.put(getType4CustomDataRule(), ResManager.loadKDString("自定义数据规则",
            "CacheMrg_35", "bos-permission-cache", new Object[0]));

        cacheTypeMap.put(getType4AdminGroupUser(), ResManager.loadKDString("管理员分组",
            "CacheMrg_36", "bos-permission-cache", new Object[0]));

        cacheTypeMap.put(getType4AdminUserOld(), ResManager.loadKDString("旧管理员",
            "CacheMrg_37", "bos-permission-cache", new Object[0]));

        cacheTypeMap.put(getType4UserHasPermBtns(), ResManager.loadKDString("用户有权的按钮的集合",
            "CacheMrg_38", "bos-permission-cache", new Object[0]));

        cacheTypeMap.put(getType4UserHasPermItems(), ResManager.loadKDString("用户有权的权限项的集合",
            "CacheMrg_39", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getType4AppUser(), ResManager.loadKDString("APP分配了使用权的用户",
            "CacheMrg_40", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getType4AdminChargeOrgs(), ResManager.loadKDString("管理员业务单元管辖范围",
            "CacheMrg_41", "bos-permission-cache", new Object[0]));
        cacheTypeMap.put(getType4UsrGrpRoleDim(), ResManager.loadKDString("用户组角色隔离维度",
            "CacheMrg_42", "bos-permission-cache", new Object[0]));

        cacheTypeMap.put(getType4ExtraAppCheckPerm(), ResManager.loadKDString("额外追加的应用验权信息记录",
            "CacheMrg_43", "bos-permission-cache", new Object[0]));

        // 管理员组应用范围
        cacheTypeMap.put(getType4AdmGrpChargeApps(), ResManager.loadKDString("管理员组应用范围",
            "CacheMrg_45", "bos-permission-cache", new Object[0]));

        // 管理员组业务单元管辖范围
        cacheTypeMap.put(getType4AdmGrpChargeBizUnits(),
            ResManager.loadKDString("管理员组业务单元管辖范围",
            "CacheMrg_46", "bos-permission-cache", new Object[0]));

        // 管理员组行政组织范围
        cacheTypeMap.put(getType4AdmGrpChargeOrgs(), ResManager.loadKDString("管理员组行政组织范围",
            "CacheMrg_47", "bos-permission-cache", new Object[0]));

        // 管理员组功能范围
        cacheTypeMap.put(getType4AdmGrpChargeFunPerms(), ResManager.loadKDString("管理员组功能范围",
            "CacheMrg_48", "bos-permission-cache", new Object[0]));

        // 获取业务扩展的缓存类型
        List<String> extendCacheTypeList = getExtendCacheTypeList();
        // Plugin types are added exactly as returned, without getType's account suffix. A type
        // equal to a built-in one keeps its key but has its description replaced, and repeated
        // plugin entries collapse into one key.
        extendCacheTypeList.forEach(cacheType -> {
            String replaced = cacheTypeMap.put(cacheType,
                    ResManager.loadKDString("通过业务扩展点获取注册进来的缓存",
                        "CacheMrg_44", "bos-permission-cache", new Object[0]));
        });

        return cacheTypeMap;

    }

    /**
     * 清空正在编辑权限的用户id缓存
     *
     */
    @SdkInternal
    public static void clearType4EditingPermUserId() {
        // EDITING_PERM_USERID is not in getAllCacheTypes, so this method is how the whole type
        // gets dropped. It uses the single-type overload, CACHE.removeType, which removes every
        // key under it.
        String type4EditingPermUserId = getType4EditingPermUserId();
        CacheMrg.clearCache(type4EditingPermUserId);
    }

    @SdkInternal
    public static void clearAllLocalCache() {
        // Thread-level keys are not in CACHE, so clearAllCache does not reach them. This removes
        // them through PermLocalCacheUtil and only logs failures.
        StringBuilder info = new StringBuilder();
        try {
            // 清除常用的线程级缓存
            PermLocalCacheUtil.removeLocalCacheByKey(
                    LOCALCACHEKEY_GETAPPIDBYFORMNUM, LOCALCACHEKEY_GETEXTAPPANDORGNLAPPREL,
                    LOCALCACHEKEY_GETPERMCONTROLTYPE);
        } catch (Exception e) {
            logger.warn("CacheMrg.clearAllLocalCache error", e);
        } finally {
            // 打印到日志文件
            logger.debug(info.toString());
        }
    }

    /**
     * Clears the ORM caches for entities at indexes startIndex up to endIndex, not including
     * endIndex, on a PermThreadPools thread so the caller does not wait.
     */
    private static void asyncClearDataEntityCache(final int startIndex, final int endIndex,
            final CountDownLatch countDownLatch, final AtomicInteger index) {
        // 后台异步清空区间内的实体缓存
        try {
            // If trySubmit throws, the error is logged at error level and rethrown as a
            // RuntimeException. Elsewhere in the class such failures are only logged.
            PermThreadPools.trySubmit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    StringBuilder info = new StringBuilder("DataEntityCache.entityNum = \r\n");
                    // The array is rebuilt inside the task, which repeats the plugin lookup on the
                    // pool thread. The range bounds come from the caller's earlier call.
                    String[] clearArr = getClearDataEntityArr();
                    for (int i = startIndex; i < endIndex; i++) {
                        String entityNum = clearArr[i];
                        // clearDataEntityCache swallows its own errors, so one unknown entity
                        // number does not stop the rest of the range.
                        clearDataEntityCache(entityNum);
                        // Both tasks share getAndIncrement, so the numbers interleave between
                        // their logs instead of restarting at 1 in each task.
                        info.append(index.getAndIncrement()).append(".[").append(entityNum)
                            .append("] \r\n");
                        // Counted down after every entity whether its clear succeeded or not,
                        // since clearDataEntityCache never throws.
                        countDownLatch.countDown();
                    }
                    logger.debug(info.toString());
                    return null;
                }
            }, PermTaskType.PERM_ASYNCCLEARDATAENTITYCACHE);
        } catch (Exception e) {
            logger.error("CacheMrg_asyncClearDataEntityCache_error", e);
            throw new RuntimeException(e);
        }
    }

    public static void clearHasEnableOldAdmin() {
        // The ThreadCache key includes RequestContext's account id, for example
        // clearHasEnableOldAdmin_100, so each account has its own entry.
        String key = String.format("%s%s","clearHasEnableOldAdmin_", RequestContext.get().getAccountId());
        // The loader performs the clear itself and returns a map that marks it done with "1". When
        // the map comes from the loader, the check below returns at once, so the clear is not run
        // twice for the same entry.
        Map<String, String> threadCacheMap = (Map<String, String>) ThreadCache.get(key, () ->{
           clearHasEnableOldAdminPri();
           Map<String, String> map = new HashMap<>(8);
           map.put("clearHasEnableOldAdmin_", "1");
           return map;
        });
        String clearHasEnableOldAdmin = threadCacheMap.get("clearHasEnableOldAdmin_");
        // The else branch clears again only when the map cached under this key does not hold "1".
        if("1".equals(clearHasEnableOldAdmin)){
            return;
        }else {
            clearHasEnableOldAdminPri();
        }
    }

    /**
     * Drops the old-admin flag type from CACHE and, when the perm_oldadminenable form exists in
     * metadata, that entity's cache too. All failures are logged, not thrown.
     */
    private static void clearHasEnableOldAdminPri() {
        try{
            String cleanType = CacheMrg.getType4HasEnableOldAdmin();
            List<String> delKey = new ArrayList<>(1);
            delKey.add(cleanType);
            // Passes the type through the String[] overload, CACHE.remove(String[]), the same way
            // clearAllCache does.
            CacheMrg.clearCache(delKey.toArray(new String[0]));
            // Checking the form design table first means the entity cache is cleared only for an
            // entity that has a row there. With no row, the entity cache is left alone.
            String sql = "select FID from T_META_FORMDESIGN where FNUMBER = 'perm_oldadminenable'";
            ResultSetHandler<Void> action = new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    // One matching row is enough, so rs.next() is checked once.
                    if (rs.next()) {
                        CacheMrg.clearDataEntityCache("perm_oldadminenable");
                    }
                    return null;
                }
            };
            // Runs against the meta route, where T_META_FORMDESIGN is read.
            DB.query(DBRoute.meta, sql, action);
        }catch (Exception e){
            logger.warn("[clearHasEnableOldAdmin]清空启用管理员状态标识, 发生异常", e);
        }
    }
    /**
     * 按照实体编码清空下实体数据库缓存
     * 
     * @param pEntityNum 实体编码
     */
    @SdkInternal
    public static void clearDataEntityCache(String pEntityNum) {
        try {
            // Looks up the entity's metadata by number and drops all cached data of that type
            // through removeByDt. If the lookup throws, for example for an unknown number, the
            // error is only logged.
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(
                EntityMetadataCache.getDataEntityType(pEntityNum));

            cacheManager.removeByDt();
        } catch (Exception e) {
            logger.warn(e);
        }
    }

    /**
     * Passes the array straight to CACHE.remove; callers in this class pass type names. Like every
     * overload here, a cache failure is logged and the call returns normally.
     */
    public static void clearCache(String[] arrKeys) {
        try {
            CACHE.remove(arrKeys);
        } catch (Exception e) {
            logger.warn(e);
        }
    }

    /**
     * Drops every key under one type. For example, clearCache(getType4User()) empties all cached
     * users for the current account.
     */
    public static void clearCache(String type) {
        try {
            CACHE.removeType(type);
        } catch (Exception e) {
            logger.warn(e);
        }
    }

    /**
     * Removes one key from a type and leaves the type's other keys in place.
     */
    public static void clearCache(String type, String key) {
        try {
            CACHE.remove(type, key);
        } catch (Exception e) {
            logger.warn(e);
        }
    }

    public static void clearCache(String type, String[] arrkeys) {
        try {
            CACHE.remove(type, arrkeys);
        } catch (Exception e) {
            logger.warn(e);
        }
    }

    @SdkInternal
    public static void clearCacheByPrekey(String type, String prefixkey) {
        // The cache supplies the matching keys. If that lookup fails, getCacheKeyListByPrefixKey
        // returns an empty list and nothing is removed.
        List<String> keyList = CacheMrg.getCacheKeyListByPrefixKey(type, prefixkey);
        if (keyList != null && !keyList.isEmpty()) {
            String[] arrKey = keyList.toArray(new String[0]);
            if (arrKey != null && arrKey.length > 0)
                clearCache(type, arrKey);
        }
    }

    @SdkInternal
    public static Map<String, String> getMapByType(String type) {
        Map<String, String> kvs = null;
        try {
            // On a cache failure an empty map is returned, so callers can iterate without handling
            // an exception.
            kvs = CACHE.getAll(type);
        } catch (Exception e) {
            logger.warn(e);
            return new HashMap<>(0);
        }
        return kvs;
    }

    /**
     * Unlike clearCacheByPrekey, this loads every value of the type and filters the keys locally
     * with startsWith. The prefix u1 matches both u1_a and u10_b, so a separator belongs in
     * keyPrefix when only exact ids should match.
     */
    public static void clearCacheWithPrefix(String type, String keyPrefix) {
        Map<String, String> kvs = getMapByType(type);
        List<String> list = new ArrayList<>();
        if (kvs != null && !kvs.isEmpty()) {
            for (String key : kvs.keySet()) {
                if (key.startsWith(keyPrefix)) {
                    list.add(key);
                }
            }

            // No remove call is made when no key matched.
            if (!list.isEmpty()) {
                clearCache(type, list.toArray(new String[list.size()]));
            }
        }

    }

    @SdkInternal
    public static String getCache(String type, String key) {
        try {
            // The value is cast to String, and any exception, including a failed cast, is caught
            // and returned as null. A miss and a failure therefore look the same to the caller.
            return (String) CACHE.get(type, key);
        } catch (Exception e) {
            logger.warn(e);
            return null;
        }
    }

    @SdkInternal
    public static List<String> getCacheKeyListByPrefixKey(String type, String prefixKey) {
        try {
            return CACHE.getKeysWithPrefix(type, prefixKey);
        } catch (Exception e) {
            logger.warn(e);
            return new ArrayList<>(0);
        }
    }

    @SdkInternal
    public static void putCache(String type, String key, String value) {
        try {
            // Default expiry is expireTime, 24 × 60 × 60 = 86400 seconds.
            CACHE.put(type, key, value, expireTime);
        } catch (Exception e) {
            logger.warn(e);
        }
    }

    @SdkInternal
    public static void putCache(String type, Map<String, String> values) {
        try {
            // Writes every entry of the map under one type with the same 86400-second expiry.
            CACHE.put(type, values, expireTime);
        } catch (Exception e) {
            logger.warn(e);
        }
    }

    @SdkInternal
    public static void putCache(String type, String key, String value, int pExpireTime) {
        try {
            // Lets the caller set the expiry in seconds when the 24-hour default does not fit.
            CACHE.put(type, key, value, pExpireTime);
        } catch (Exception e) {
            logger.warn(e);
        }
    }

    @SdkInternal
    public static void putCache(String type, Map<String, String> values, int pExpireTime) {
        try {
            CACHE.put(type, values, pExpireTime);
        } catch (Exception e) {
            logger.warn(e);
        }
    }

    @SdkInternal
    public static Map<String, String> getCache(String type) {
        try {
            // getMapByType already catches cache errors, so this catch covers only failures
            // outside it.
            return getMapByType(type);
        } catch (Exception e) {
            logger.warn(e);
            return new HashMap<String, String>(0);
        }
    }

    /**
     * 打标签
     *
     * @param type 类型
     * @param key 键
     */
    @SdkInternal
    public static void loaded(String type, String key) {
        try {
            // Stores the DATA_LOADED marker so a later read can tell a load that found nothing
            // from a key that was never loaded. This put passes no expiry argument, unlike
            // putCache.
            CACHE.put(type, key, DATA_LOADED);
        } catch (Exception e) {
            logger.warn(e);
        }
    }

    /**
     * 判断是否为数据，当值为空或为标签时返回false
     */
    @SdkInternal
    public static boolean isData(String value) {

        // Worked cases: null or empty gives false, the marker PERM_DATA_LOADED gives false, and
        // any other string gives true.
        if (value == null || value.length() == 0) {
            return false;
        }

        return !value.equals(DATA_LOADED);
    }

    @SdkInternal
    public static boolean isLoaded(String value) {
        // Any non-empty value counts as loaded, including the marker. isLoaded(PERM_DATA_LOADED)
        // is true while isData of it is false, so the two checks separate not loaded, loaded with
        // nothing, and loaded with data.
        return !(value == null || value.length() == 0);
    }

    @SdkInternal
    public static boolean isNotLoaded(String value) {
        return !isLoaded(value);
    }

    @SdkInternal
    public static void expireAfter(String type, int seconds) {
        try {
            // Sets the expiry on the whole type rather than on a single key, and only logs
            // failures.
            CACHE.expireAfter(type, seconds);
        } catch (Exception e) {
            logger.warn(e);
        }
    }

    @SdkInternal
    public static int getExpireTime() {
        return expireTime;
    }

    @SdkInternal
    public static String getStrCache(String key) {
        // Key-only access outside any type, with no catch. Unlike the typed helpers, cache errors
        // reach the caller, and the String cast can throw.
        return (String) CACHE.get(key);
    }

    @SdkInternal
    public static void putStrCache(String key, String value) {
        // The key is used exactly as given, with no account id appended, and the put passes no
        // expiry argument. Cache errors propagate to the caller.
        CACHE.put(key, value);
    }
}
