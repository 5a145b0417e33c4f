/*
 * Works out which fields of an entity a user may not read or edit, and caches the results. The
 * rules come from permission tables, role assignments, custom business services and IFieldPermExt
 * plugins. The older path keeps two CacheMrg layers: an object entry maps a user/org or role to a
 * list of field-permission ids, and a detail entry maps each id, app and entity to a
 * FieldControlRule as JSON. The newer path gathers UserDimFieldPerm rows and groups them by
 * dimension type, dimension id and include-sub flag into FieldControlRules. Those rules are then
 * resolved for one dimension id or for each row of a list. The remove methods clear these entries
 * by exact key, by key prefix or by whole cache type.
 */
package kd.bos.permission.cache;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.property.OrgProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRuleField;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.api.ext.IFieldPermExt;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.model.CustomPermServInfo;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.EnumsFieldPermCtrlMode;
import kd.bos.permission.model.PermRes;
import kd.bos.permission.model.perm.UserDimFieldPerm;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;
import kd.bos.permission.model.perm.req.field.GetFieldControlRulesReq;
import kd.bos.permission.model.perm.req.field.GetUserDimFieldPermReq;
import kd.bos.permission.model.perm.resp.field.GetUserDimFieldPermResp;
import kd.bos.service.upgrade.deploy.extplugin.IPluginProxyUtil;
import kd.bos.service.upgrade.deploy.extplugin.PluginProxyImpl;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class FieldPermissionCache implements IFieldPermExt {
    /**
     * Used for warnings when custom services, plugins or the V8 loaders fail; those failures are
     * logged and swallowed, so callers get an empty or default result instead of an exception.
     */
    private final static Log logger = LogFactory.getLog(FieldPermissionCache.class);
    /**
     * Parameter labels handed to SqlParameter. The SQL text uses positional "?" markers, so each
     * params array slot must be filled in the order its marker appears in the statement.
     */
    private final static String PARAM_FORGID = ":FORGID";
    private final static String PARAM_FUSERID = ":FUSERID";
    private final static String PARAM_FDIMTYPE = ":FDIMTYPE";
    private final static String PARAM_FENTITYTYPEID = ":FENTITYTYPEID";
    private final static String PARAM_FBIZAPPID = ":FBIZAPPID";

    /**
     * Static and shared by every call; getAllUdfSet asks it for a proxy over IFieldPermExt
     * extensions so their rows can be added to the direct and role rows.
     */
    private static IPluginProxyUtil pluginProxyUtil = new PluginProxyImpl();

    // “调用业务应用”
    private static String getMessage1() {
        // Returns the localized prefix followed by a full-width opening parenthesis; each
        // custom-service error message appends the app number and the matching full-width closing
        // parenthesis after it.
        return new StringBuilder(ResManager.loadKDString("调用业务应用", "FieldPermissionCache_0",
                "bos-permission-cache", new Object[0])).append("（").toString();
    }

    /**
     * Object-cache key: objectId and objectType joined by an underscore, e.g. objectId "5_100" and
     * type "0" give "5_100_0". getFieldRuleNew also passes an org-function value as the second
     * part to key its superior-org snapshot for the same object.
     */
    private static String buildKey(String objectId, String objectType) {
        return String.format("%s_%s", objectId, objectType);
    }

    /**
     * Key for per-user summary results, e.g. ("getFieldRulesSum", 7, "app1", "ent1") gives
     * "getFieldRulesSum_7_app1_ent1". The method name in front keeps entries of different methods
     * apart within the same cache type.
     */
    private static String buildKey(String methodName, Long pUserId, String pAppId, String pEntityNum) {
        return String.format("%s_%s_%s_%s", methodName, String.valueOf(pUserId), pAppId,
                pEntityNum);
    }

    /**
     * Org-aware variant of the summary key, e.g. ("getFieldControlRule", 7, 100, "app1", "ent1")
     * gives "getFieldControlRule_7_100_app1_ent1". A different org therefore gets its own cached
     * rule.
     */
    private static String buildKey(String methodName, Long pUserId, Long orgId, String pAppId,
                                   String pEntityNum) {
        return String.format("%s_%s_%s_%s_%s", methodName, String.valueOf(pUserId),
                String.valueOf(orgId), pAppId, pEntityNum);
    }

    /**
     * 删除指定角色的字段权限
     *
     * @param roleId 角色ID
     */
    public static void removeRoleFieldPerm(String roleId) {
        // 通过type4FieldPermObj找到角色-字段权限ID，通过字段权限ID找到字段权限详情
        String fieldPermObjType = CacheMrg.getType4FieldPermObj();
        // Role entries use type "1", the same key getFieldRule writes for a role id, e.g. role
        // "R1" gives "R1_1".
        String key = buildKey(roleId, "1");
        // Read before the entry is cleared, because the stored id list is the only way to reach
        // the detail entries that belong to this role.
        String fieldPermId = CacheMrg.getCache(fieldPermObjType, key);
        // 清除角色-字段权限ID缓存
        CacheMrg.clearCache(fieldPermObjType, key);
        if (StringUtils.isNotEmpty(fieldPermId)) {
            // 通过fieldPermId找到字段权限详情。把所有详情清除。
            for (String permIdAndMode : PermCommonUtil.str2List(fieldPermId)) {
                // Each stored entry has the form "permId_inheritMode"; only the id part prefixes
                // the detail keys. removeCache(permId) therefore drops that id's details for every
                // app and entity, including details other users or roles share, which are reloaded
                // on their next read.
                removeCache(permIdAndMode.split("_")[0]);
            }
        }
    }

    /**
     * Chooses the org function used to walk the org tree for an entity. The data-dimension field
     * of the permission control type is looked up as a property, or the entity's main org when
     * that field is empty. Only an OrgProp with a non-empty org function replaces the default
     * "15". A missing field, a non-org property or an empty function keeps the default.
     */
    private static String getOrgFunc(String entityNum) {
        // 获取字段验证的动态参数
        String orgFunc = "15";

        PermissionControlType permCtrlType = FormHelper.getPermissionControlType(entityNum);
        String dataDimensionFieldKey = permCtrlType.getDataDimensionField();
        if (StringUtils.isEmpty(dataDimensionFieldKey)) {
            // MainOrgControl
            dataDimensionFieldKey = EntityMetadataCache.getDataEntityType(entityNum).getMainOrg();
        }
        if (StringUtils.isNotEmpty(dataDimensionFieldKey)) {
            DynamicProperty property = EntityMetadataCache.getDataEntityType(entityNum).getProperty(dataDimensionFieldKey);
            if (property instanceof OrgProp) {
                orgFunc = ((OrgProp) property).getOrgFunc();
                if (StringUtils.isEmpty(orgFunc)) {
                    orgFunc = "15";
                }
            }
        }
        return orgFunc;
    }

    /**
     * 取字段权限实体缓存，有则直接拿取，无则load完返回。
     *
     * @param objectId
     * @param objectType 类型，用户User或者角色Role
     * @param appId
     * @param entityNum
     * @return
     */
    public static List<FieldControlRule> getFieldRuleNew(String objectId, String objectType, String appId,
                                                         String entityNum) {

        // Two-layer lookup: the object entry holds the field-permission ids for this user and org,
        // and loadFieldCache turns each id into a detail rule. The result is null when nothing is
        // stored for the object. Otherwise it is a list, which can still be empty when no detail
        // has rows for this app and entity.
        List<String> fieldPermIdLst = null;
        String type = CacheMrg.getType4FieldPermObj();
        //得到OrgFunc：字段验证是动态可配置的。
        String orgFunc = getOrgFunc(entityNum);

        String value = null;
        String key = buildKey(objectId, objectType);
        // 查看对象的父级。如果父级内容变了，那么重新加载。

        //查找上级对应的缓存，看看前后父级对象是否一致。

        String superiorOrgKey = buildKey(objectId, orgFunc);
        // objectId must have the form "userId_orgId"; the text after the first underscore is
        // parsed as the org id, e.g. "5_100" gives 100, and a non-numeric tail throws
        // NumberFormatException.
        Long orgId = Long.parseLong(objectId.substring(objectId.indexOf('_') + 1, objectId.length()));

        List<Long> newSuperiorOrg = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, orgId);
        String oldSuperiorOrgStr = CacheMrg.getCache(type, superiorOrgKey);
        // The superior-org chain is snapshotted under objectId_orgFunc. If a snapshot exists and
        // holds the same ids as the current chain in any order, the cached id list is used. If the
        // chain differs, value stays null and the list is reloaded below. On the first call the
        // snapshot is written and value also stays null, so the list is loaded.
        if (StringUtils.isNotEmpty(oldSuperiorOrgStr)) {
            List<Long> oldSuperiorOrg = SerializationUtils.fromJsonStringToList(CacheMrg.getCache(type, superiorOrgKey), Long.class);
            // 如果新的和旧的上级互相包含，返回实体缓存，否则重载。
            if (newSuperiorOrg.containsAll(oldSuperiorOrg) && oldSuperiorOrg.containsAll(newSuperiorOrg)) {
                value = CacheMrg.getCache(type, key);
            }
        } else {
            // 第一次进来。缓存上。
            CacheMrg.putCache(type, superiorOrgKey, SerializationUtils.toJsonString(newSuperiorOrg));
        }
        // Three cache states are handled: not loaded yet (query now), loaded with data (split the
        // stored string), and loaded without data (the entry CacheMrg.loaded writes for an empty
        // result). The last leaves the list null, so null is returned.
        if (CacheMrg.isLoaded(value)) {
            if (CacheMrg.isData(value)) {
                fieldPermIdLst = PermCommonUtil.str2List(value);
            }
        } else {
            PermissionControlType permCtrlType = FormHelper.getPermissionControlType(entityNum);
            // The control type's dimension is the FDIMTYPE filter for user rows as given, and for
            // role rows after conversion inside loadCacheNew.
            fieldPermIdLst = loadCacheNew(type, key, objectId, objectType, orgFunc, permCtrlType.getDimension());
        }
        List<FieldControlRule> ruleList = null;
        if (fieldPermIdLst != null) {
            ruleList = loadFieldCache(fieldPermIdLst, appId, entityNum, objectType);
        }
        return ruleList;
    }

    /**
     * 加载字段权限
     * 并返回内层实体缓存，如果内层未缓存。则读数据库，然后缓存内层与外层。
     *
     * @param type
     * @param key
     * @param objectId 全量ID
     * @param orgFunc  得到该字段验证的配置的OrgFunc信息（动态）
     * @return
     */
    private static List<String> loadCacheNew(String type, String key, String objectId, String objectType, String orgFunc,
                                             String dimension) {
        StringBuilder sbSql = null;
        SqlParameter[] params = null;
        // Both halves of "userId_orgId" are used: the user id in every query, the org id for the
        // org filter. An org id of 0 removes the org filter from the user query.
        Long userId = Long.parseLong(objectId.substring(0, objectId.indexOf('_')));
        Long orgId = Long.parseLong(objectId.substring(objectId.indexOf('_') + 1, objectId.length()));
        // Type "0" reads the user's direct field permissions. Any other type reads the permissions
        // of the roles the user holds, not those of a role id passed in.
        if (objectType.equals("0")) {
            // 用户是否具有上级中的字段可见、字段可编辑。
            sbSql = new StringBuilder(
                    "select distinct FFIELDPERMID from T_PERM_USERFIELDPERM where FUSERID = ? and FDIMTYPE = ? ");
            if (orgId != null && orgId != 0 && orgFunc != null) {
                // 查出我所在的组，所有的上级。都查出来
                List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, orgId);
                // Builds the IN list from the org and its superiors as literal numbers, e.g. org
                // 300 with superiors 200 and 100 gives "(300,200,100)"; with no superiors it is
                // just "(300)".
                StringBuilder param = new StringBuilder("(").append(orgId);
                if (superiorOrgs != null && !superiorOrgs.isEmpty()) {
                    for (Long superiorOrgId : superiorOrgs) {
                        param.append(',').append(superiorOrgId);
                    }
                }
                param.append(')');

                // This query replaces the simpler one built above. The join to T_PERM_USERPERM is
                // on user id only, so a row on an upper org passes when any of the user's
                // T_PERM_USERPERM rows has FISINCLUDESUBORG '1'. A row on the org itself passes
                // either way, which is why a third parameter is bound for "ufp.FORGID = ?".
                sbSql = new StringBuilder(
                        "select distinct FFIELDPERMID from T_PERM_USERFIELDPERM ufp ")
                        .append(" INNER JOIN T_PERM_USERPERM up ON up.fuserid = ufp.fuserid ")
                        .append(" where ufp.FUSERID = ? and ufp.FDIMTYPE = ? AND (up.FISINCLUDESUBORG = '1' OR ufp.FORGID = ?) ");

                sbSql.append(" and ufp.FORGID in ").append(param);
                params = new SqlParameter[3];
                params[2] = new SqlParameter(PARAM_FORGID, Types.BIGINT, orgId);
            } else if (orgId != null && orgId != 0 && orgFunc == null) {
                // Without an org function the superior chain cannot be walked, so only permissions
                // granted on exactly this org match.
                sbSql.append(" and FORGID = ? ");
                params = new SqlParameter[3];
                params[2] = new SqlParameter(PARAM_FORGID, Types.BIGINT, orgId);
            } else {
                // Org 0: only the user and dimension-type markers remain, so the array holds two
                // parameters.
                params = new SqlParameter[2];
            }
            params[0] = new SqlParameter(PARAM_FUSERID, Types.BIGINT, userId);
            params[1] = new SqlParameter(PARAM_FDIMTYPE, Types.VARCHAR, dimension);
        } else {
            // Role assignments are filtered by the converted dimension type; index 1 of
            // getSuitableDimType's result is the value bound to FDIMTYPE.
            dimension = PermCommonUtil.getSuitableDimType(dimension)[1];
            List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, orgId);
            StringBuilder param = new StringBuilder("(").append(orgId);
            if (superiorOrgs != null && !superiorOrgs.isEmpty()) {
                for (Long superiorOrgId : superiorOrgs) {
                    param.append(',').append(superiorOrgId);
                }
            }
            // Three closing parentheses: one ends the IN list, one ends the "FISINCLUDESUBORG AND
            // FORGID IN" group, and one ends the "FORGID = ? OR" group opened in the role query.
            param.append(")))");
            // With the single-business-role switch on, only roles contained in the business role
            // the user has selected count, with no dimension or org filter. If no role is
            // selected, sbSql stays null, no query runs, the key is marked loaded without data,
            // and null is returned.
            if (PermCommonUtil.isEnableSingleBizRole()) {
                String selBizRoleId = UserBizRoleCache.getSelBizRole(userId);
                if (StringUtils.isNotEmpty(selBizRoleId)) {
                    // 查找该业务角色包含的角色，并查找这些角色对应的角色字段权限
                    sbSql = new StringBuilder("SELECT DISTINCT FFIELDPERMID,FINHERITMODE " + "FROM t_perm_rolefieldperm rfp ")
                            .append(" INNER JOIN t_perm_bizrolecomrole brcr "
                                    + "ON (brcr.fid = ? AND brcr.FROLEID = rfp.FROLEID) ");
                    params = new SqlParameter[1];
                    params[0] = new SqlParameter(":fid", Types.BIGINT,
                            Long.valueOf(selBizRoleId));
                }
            } else {
                // Otherwise a role counts when the user holds it for this dimension type either on
                // the org itself, or on an org of the chain with include-sub-org set.
                sbSql = new StringBuilder(
                        "SELECT DISTINCT FFIELDPERMID,FINHERITMODE " + "FROM T_PERM_ROLEFIELDPERM rfp ")
                        .append(" INNER JOIN T_PERM_USERROLE up "
                                + "ON (up.FROLEID = rfp.FROLEID AND up.FUSERID = ?) ")
                        .append(" WHERE up.FDIMTYPE = ? ").append(" AND (up.FORGID = ? ")
                        .append("OR (up.FISINCLUDESUBORG = '1' AND up.FORGID IN").append(param);
                params = new SqlParameter[3];
                params[0] = new SqlParameter(PARAM_FUSERID, Types.VARCHAR, userId);
                params[1] = new SqlParameter(PARAM_FDIMTYPE, Types.VARCHAR, dimension);
                params[2] = new SqlParameter(PARAM_FORGID, Types.BIGINT, orgId);
            }
        }
        // 一个用户得到多条rows。然后组装fieldPermIds
        List<String> fieldPermIds = null;
        if (sbSql != null) {
            fieldPermIds = DB.query(DBRoute.permission, sbSql.toString(), params,
                    new ResultSetHandler<List<String>>() {

                        @Override
                        public List<String> handle(ResultSet rs) throws SQLException {
                            List<String> retList = new ArrayList<>(20);
                            // 得到权限可能多对一。
                            while (rs.next()) {
                                // Role rows carry the inherit mode as "permId_mode", e.g. "88_1",
                                // so loadFieldCache can split it back; user rows are plain ids.
                                // DISTINCT applies to the id and mode pair, so one id can appear
                                // twice with different modes.
                                String fieldPermId = rs.getString("FFIELDPERMID");
                                if (objectType.equals("1")) {
                                    fieldPermId += "_" + rs.getString("FINHERITMODE");
                                }
                                retList.add(fieldPermId);
                            }
                            return retList;
                        }
                    });
        }
        // A non-empty list is stored joined by list2Str. An empty or absent result only marks the
        // key loaded, so the next call takes the no-data path instead of querying again.
        if (fieldPermIds != null && fieldPermIds.size() > 0) {
            CacheMrg.putCache(type, key, PermCommonUtil.list2Str(fieldPermIds));
        } else {
            CacheMrg.loaded(type, key);
        }
        return fieldPermIds;
    }

    /**
     * 加载字段权限详细
     *
     * @param objectId   User_OrgID
     * @param objectType User/Role
     * @param appId      AppId
     * @param entityNum  EntityNum
     * @return 可能返回null表示加载为空
     */
    public static List<FieldControlRule> getFieldRule(String objectId, String objectType, String appId,
                                                      String entityNum) {
        // Same flow as getFieldRuleNew, but without the superior-org snapshot: a cached id list
        // stays in use until removeCache or removeAllCache clears it. For roles objectId is the
        // role id itself, because loadCache queries by it.
        List<String> fieldPermIdLst = null;
        String type = CacheMrg.getType4FieldPermObj();
        String key = buildKey(objectId, objectType);
        String value = CacheMrg.getCache(type, key);

        // 返回主组织的字段验证的配置信息
        PermissionControlType permCtrlType = FormHelper.getPermissionControlType(entityNum);
        String dataDimensionFieldKey = permCtrlType.getDataDimensionField();
        if (StringUtils.isEmpty(dataDimensionFieldKey)) {
            // MainOrgControl
            dataDimensionFieldKey = EntityMetadataCache.getDataEntityType(entityNum).getMainOrg();
        }
        // Same choice as getOrgFunc: default "15", replaced only by a non-empty org function of an
        // OrgProp data-dimension or main-org field.
        String orgFunc = "15";
        if (StringUtils.isNotEmpty(dataDimensionFieldKey)) {
            DynamicProperty property = EntityMetadataCache.getDataEntityType(entityNum).getProperty(dataDimensionFieldKey);
            if (property instanceof OrgProp) {
                orgFunc = ((OrgProp) property).getOrgFunc();
                if (StringUtils.isEmpty(orgFunc)) {
                    orgFunc = "15";
                }
            }
        }
        if (CacheMrg.isLoaded(value)) {
            if (CacheMrg.isData(value)) {
                fieldPermIdLst = PermCommonUtil.str2List(value);
            }
        } else {
            fieldPermIdLst = loadCache(type, key, objectId, objectType, orgFunc, permCtrlType.getDimension());
        }
        List<FieldControlRule> ruleList = null;
        if (fieldPermIdLst != null) {
            ruleList = loadFieldCache(fieldPermIdLst, appId, entityNum, objectType);
        }
        return ruleList;
    }

    /**
     * 加载字段权限
     *
     * @param type
     * @param key
     * @param objectId
     * @param orgFunc  得到该字段验证的配置的OrgFunc信息（动态）
     * @param dimension 权限维度，业务对象标识
     * @return
     */
    private static List<String> loadCache(String type, String key, String objectId, String objectType, String orgFunc,
                                          String dimension) {
        StringBuilder sbSql = null;
        SqlParameter[] params = null;
        // User branch of loadCacheNew with the two org cases in the other order. The exact-org
        // case runs when the org function is null, and the chain case when it is not.
        if (objectType.equals("0")) {
            sbSql = new StringBuilder(
                    "select distinct FFIELDPERMID from T_PERM_USERFIELDPERM where FUSERID = ? and FDIMTYPE = ? ");
            Long userId = Long.parseLong(objectId.substring(0, objectId.indexOf('_')));
            Long orgId = Long.parseLong(objectId.substring(objectId.indexOf('_') + 1, objectId.length()));
            if (orgId != null && orgId != 0 && orgFunc == null) {
                sbSql.append(" and FORGID = ? ");
                params = new SqlParameter[3];
                params[2] = new SqlParameter(PARAM_FORGID, Types.BIGINT, orgId);
            } else if (orgId != null && orgId != 0 && orgFunc != null) {
                List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, orgId);
                StringBuilder param = new StringBuilder("(").append(orgId);
                if (superiorOrgs != null && !superiorOrgs.isEmpty()) {
                    for (Long superiorOrgId : superiorOrgs) {
                        param.append(',').append(superiorOrgId);
                    }
                }
                param.append(')');
                // 查询时只取包含下级组织或组织本身的记录
                sbSql = new StringBuilder(
                        "select distinct FFIELDPERMID from T_PERM_USERFIELDPERM ufp ")
                        .append(" INNER JOIN T_PERM_USERPERM up ON up.fuserid = ufp.fuserid ")
                        .append(" where ufp.FUSERID = ? and ufp.FDIMTYPE = ? AND (up.FISINCLUDESUBORG = '1' OR ufp.FORGID = ?) ");

                sbSql.append(" and ufp.FORGID in ").append(param);
                params = new SqlParameter[3];
                params[2] = new SqlParameter(PARAM_FORGID, Types.BIGINT, orgId);
            } else {
                params = new SqlParameter[2];
            }
            params[0] = new SqlParameter(PARAM_FUSERID, Types.BIGINT, userId);
            params[1] = new SqlParameter(PARAM_FDIMTYPE, Types.VARCHAR, dimension);
        } else {
            // Role branch: objectId is the role id and is bound as a string. The inherit mode is
            // read with each id so it can be kept per role.
            sbSql = new StringBuilder(
                    "select distinct FFIELDPERMID,FINHERITMODE from T_PERM_ROLEFIELDPERM where FROLEID = ? ");
            params = new SqlParameter[1];
            params[0] = new SqlParameter(":FROLEID", Types.VARCHAR, objectId);
        }
        // 一个用户得到多条rows。然后组装fieldPermIds
        List<String> fieldPermIds = DB.query(DBRoute.permission, sbSql.toString(), params,
                new ResultSetHandler<List<String>>() {

                    @Override
                    public List<String> handle(ResultSet rs) throws SQLException {
                        List<String> retList = new ArrayList<>(20);
                        // 得到权限可能多对一。
                        while (rs.next()) {
                            String fieldPermId = rs.getString("FFIELDPERMID");
                            if (objectType.equals("1")) {
                                fieldPermId += "_" + rs.getString("FINHERITMODE");
                            }
                            retList.add(fieldPermId);
                        }
                        return retList;
                    }
                });
        if (fieldPermIds != null && fieldPermIds.size() > 0) {
            CacheMrg.putCache(type, key, PermCommonUtil.list2Str(fieldPermIds));
        } else {
            CacheMrg.loaded(type, key);
        }
        return fieldPermIds;
    }

    /**
     * 加载字段权限信息，转换格式
     *
     * @param fieldPermIdList
     * @param appId
     * @param entityNum
     * @return 可能返回null表示加载为空
     */
    private static List<FieldControlRule> loadFieldCache(List<String> fieldPermIdList, String appId, String entityNum,
                                                         String objectType) {
        // Returns a list, empty rather than null when no id yields a rule. An id is skipped when
        // its detail entry is marked loaded without data, or when the reload finds no detail rows.
        List<FieldControlRule> ruleList = new ArrayList<>();
        for (String fieldPermId : fieldPermIdList) {
            String type = CacheMrg.getType4FieldPerm();
            String inheritMode = null;
            if (objectType.equals("1")) {
                // Role ids arrive as "permId_mode". The mode is kept only when the split yields
                // exactly two parts, e.g. "88_1" gives id 88 and mode "1", while a bare "88" keeps
                // mode null.
                String[] vals = fieldPermId.split("_");
                if (vals == null || vals.length == 0) {
                    continue;
                }
                fieldPermId = vals[0];
                if (vals.length == 2) {
                    inheritMode = vals[1];
                }
            }
            // Detail key "permId_appId_entityNum", e.g. "88_app1_ent1"; removeCache(fieldPermId)
            // clears all such keys by the "88_" prefix.
            String key = fieldPermId + '_' + appId + '_' + entityNum;
            FieldControlRule rule = null;
            String value = CacheMrg.getCache(type, key);

            if (CacheMrg.isLoaded(value)) {
                if (CacheMrg.isData(value)) {
                    // A cached detail is parsed into a new object each time, so changes to the
                    // rule below do not touch the cached string.
                    rule = JSON.parseObject(value, FieldControlRule.class);
                }
            } else {
                rule = reloadFieldCache(fieldPermId, appId, entityNum);
            }

            if (rule != null) {
                // The inherit mode is set only after the detail JSON was written or parsed, so it
                // never enters the shared detail cache. One detail entry can thus serve roles with
                // different modes.
                rule.setInheritMode(inheritMode);
                ruleList.add(rule);
            }
        }

        return ruleList;
    }

    /**
     * 清除字段权限信息
     *
     * @param fieldPermId
     */
    public static void removeCache(String fieldPermId) {
        String type = CacheMrg.getType4FieldPerm();
        // The trailing underscore keeps id "12" from clearing entries of id "123", because
        // "123_app1_ent1" does not start with "12_".
        CacheMrg.clearCacheByPrekey(type, fieldPermId + '_');
    }

    /**
     * 清除用户字段权限
     *
     * @param userId
     * @param orgId
     * @param objectType
     */
    public static void removeCache(Long userId, Long orgId, String objectType) {
        String type = CacheMrg.getType4FieldPermObj();
        String objectId = userId + "_" + orgId;
        // Clears by prefix, so every object key starting with "userId_orgId_type" goes, e.g. user
        // 5, org 100, type "0" gives the prefix "5_100_0".
        String key = buildKey(objectId, objectType);
        CacheMrg.clearCacheByPrekey(type, key);
    }

    /**
     * 重新加载字段权限详细
     *
     * @param fieldPermId
     * @param appId
     * @param entityNum
     * @return 可能返回null表示加载为空
     */
    public static FieldControlRule reloadFieldCache(String fieldPermId, String appId, String entityNum) {
        // An empty app id is resolved from the entity before both the query and the cache key, so
        // the stored key uses the resolved app id.
        if (StringUtils.isEmpty(appId)) {
            appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
        }
        String sql = "select FENTRYID,FFIELDNAME,FCONTROLMODE from T_PERM_FIELDPERMDETAIL where FID = ? and FENTITYTYPEID = ? and FBIZAPPID = ? ";
        SqlParameter[] params = new SqlParameter[3];
        params[0] = new SqlParameter(":FID", Types.VARCHAR, fieldPermId);
        params[1] = new SqlParameter(PARAM_FENTITYTYPEID, Types.VARCHAR, entityNum);
        params[2] = new SqlParameter(PARAM_FBIZAPPID, Types.VARCHAR, appId);
        List<Set<String>> listData = DB.query(DBRoute.permission, sql, params,
                new ResultSetHandler<List<Set<String>>>() {
                    @Override
                    public List<Set<String>> handle(ResultSet rs) throws SQLException {
                        Set<String> cantReads = new HashSet<>(20);
                        Set<String> cantWrites = new HashSet<>(20);
                        String controlMode = null;
                        String fieldName = null;
                        // Mode "10" puts the field in the cannot-read set and "20" in the
                        // cannot-write set; any other mode is ignored. The handler returns both
                        // sets even with no rows, so both indexes exist below.
                        while (rs.next()) {
                            controlMode = rs.getString("FCONTROLMODE");
                            fieldName = rs.getString("FFIELDNAME");
                            if (controlMode.equals("10")) {
                                cantReads.add(fieldName);
                            } else if (controlMode.equals("20")) {
                                cantWrites.add(fieldName);
                            }
                        }
                        List<Set<String>> listData = new ArrayList<>();
                        listData.add(cantReads);
                        listData.add(cantWrites);
                        return listData;
                    }
                });
        String type = CacheMrg.getType4FieldPerm();
        FieldControlRule rule = null;
        String key = fieldPermId + '_' + appId + '_' + entityNum;
        // A rule is built and cached only when some field is restricted. Otherwise the key is
        // marked loaded, so loadFieldCache skips this id without a query. The rule carries only
        // the id and the two field sets.
        if (listData.get(0).size() > 0 || listData.get(1).size() > 0) {
            rule = new FieldControlRule();
            rule.setId(fieldPermId);
            rule.setCanNotReadFields(listData.get(0));
            rule.setCanNotWriteFields(listData.get(1));

            String detailJsonStr = JSON.toJSONString(rule);
            CacheMrg.putCache(type, key, detailJsonStr);
        } else {
            CacheMrg.loaded(type, key);
        }
        return rule;
    }

    /**
     * 删除所有权限（字段）数据
     */
    public static void removeAllCache() {
        // 删除所有用户字段权限缓存
        String fieldPermObjType = CacheMrg.getType4FieldPermObj();
        // 删除所有字段权限缓存
        String fieldPermType = CacheMrg.getType4FieldPerm();
        // Clearing both types also drops the summary entries written under them. getFieldRulesSum,
        // getFieldControlRule and getAllFieldControlRule results live under the object type, and
        // the per-request getFieldControlRule(req) entries live under the detail type.
        CacheMrg.clearCache(fieldPermObjType);
        CacheMrg.clearCache(fieldPermType);
    }

    /**
     * 取字段权限清单
     *
     * @param pUserId
     * @param pAppId
     * @param pEntityNum 指定实体编码
     * @return 不缓存
     */
    private static FieldControlRule loadFieldRulesSum(long pUserId, String pAppId, String pEntityNum) {
        //自定义扩展字段权限
        Map<String, Object> customParam = new HashMap<>();
        // A custom service registered for the app takes over: its result is returned as is, even
        // when null, and the tables below are not read. If the call or the cast fails, the error
        // is logged and the default query path runs.
        CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(pAppId, customParam);
        if (customServInfo != null) {
            String appNum = customServInfo.getAppNum();
            Object customResult = null;
            try {
                customResult = invokeBizMethod(customServInfo, "getFieldRulesSum", pUserId, pAppId, pEntityNum,
                        customParam);
                FieldControlRule fcr = (FieldControlRule) customResult;
                return fcr;
            } catch (Exception e) {
                // 自定义扩展字段权限(getFieldRulesSum)失败，请检查注册的服务是否正确。
                String errorMsg = new StringBuilder(getMessage1()).append(appNum).append("）").append(ResManager.loadKDString("自定义扩展字段权限(getFieldRulesSum)失败，请检查注册的服务是否正确。", "FieldPermissionCache_1", "bos-permission-cache", new Object[0]))
                        .append(e.getMessage()).toString();
                logger.warn(errorMsg);
            }
        }
        // 默认的取值方式
        FieldControlRule fieldControlRule = null;
        // The user's direct field rules are read through the ORM; only the field name and its row
        // condition are used in the merge.
        StringBuilder sbSelectedFields = new StringBuilder("id"). // FormPerm Id
                append(",").append("fieldperm.fieldrule.id")// FieldRule Id
                .append(",")
                .append("fieldperm.fieldrule.fieldname").append(" fieldname")
                .append(",").append("fieldperm.fieldrule.rowcondition").append(" condition");
        String selectedFields = sbSelectedFields.toString();
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("fieldperm.fieldrule.entitytype", "=", pEntityNum));
        filters.add(new QFilter("user", "=", pUserId));
        if (StringUtils.isNotEmpty(pAppId)) {
            filters.add(new QFilter("fieldperm.fieldrule.bizapp", "=", pAppId));
        }
        DynamicObjectCollection userFieldPermDoc = QueryServiceHelper.query("perm_userfieldperm",
                selectedFields, filters.toArray(new QFilter[0]));

        Map<String, String> fieldCondMap = new HashMap<String, String>();
        if (userFieldPermDoc != null && userFieldPermDoc.size() > 0) {
            String condition = null;
            String fieldName = null;
            for (DynamicObject dObj : userFieldPermDoc) {
                fieldName = dObj.getString("fieldname");
                condition = dObj.getString("condition");
                String oldCond = fieldCondMap.get(fieldName);
                // Merge rule per field name: a stored "0" is never replaced, and a stored "20" is
                // not replaced by "10"; any other new condition overwrites. E.g. rows "10" then
                // "20" leave "20", rows "20" then "10" leave "20", and rows "0" then "20" leave
                // "0".
                if (!"0".equals(oldCond) && !("20".equals(oldCond) && "10".equals(condition))) {
                    fieldCondMap.put(fieldName, condition);
                }
            }
        }

        // Role rows are folded into the same map after the user rows, under the same merge rule. A
        // user row with "0" therefore also stops any role row from changing that field.
        Set<String> roleIds = RoleCache.getRolesByUserId(pUserId);
        sbSelectedFields = new StringBuilder("id")
                .append(",").append("fieldperm.fieldrule.fieldname").append(" fieldname")
                .append(",").append("fieldperm.fieldrule.rowcondition").append(" condition");

        selectedFields = sbSelectedFields.toString();
        filters = new ArrayList<QFilter>();
        filters.add(new QFilter("fieldperm.fieldrule.entitytype", "=", pEntityNum));
        filters.add(new QFilter("role", "in", roleIds));
        if (StringUtils.isNotEmpty(pAppId)) {
            filters.add(new QFilter("fieldperm.fieldrule.bizapp", "=", pAppId));
        }
        DynamicObjectCollection roleFieldPermDoc = QueryServiceHelper.query("perm_rolefieldperm",
                selectedFields, filters.toArray(new QFilter[0]));

        if (roleFieldPermDoc != null && roleFieldPermDoc.size() > 0) {
            String condition;
            String fieldName;
            for (DynamicObject dObj : roleFieldPermDoc) {
                fieldName = dObj.getString("fieldname");
                condition = dObj.getString("condition");
                String oldCond = fieldCondMap.get(fieldName);
                if (!"0".equals(oldCond) && !("20".equals(oldCond) && "10".equals(condition))) {
                    fieldCondMap.put(fieldName, condition);
                }
            }
        }

        // Null is returned when neither query gave a row. Otherwise "20" makes a field not
        // writable and "10" makes it not readable, while "0", null or any other value leaves it
        // unrestricted, so the rule can carry two empty sets.
        if (!fieldCondMap.isEmpty()) {
            fieldControlRule = new FieldControlRule();
            fieldControlRule.setCanNotReadFields(new HashSet<String>());
            fieldControlRule.setCanNotWriteFields(new HashSet<String>());

            for (Map.Entry<String, String> entry : fieldCondMap.entrySet()) {
                String fieldName = entry.getKey();
                String condition = entry.getValue();
                if (condition != null && !condition.equals("0")) {
                    if (condition.equals("20")) {
                        fieldControlRule.getCanNotWriteFields().add(fieldName);
                    } else if (condition.equals("10")) {
                        fieldControlRule.getCanNotReadFields().add(fieldName);
                    }
                }
            }
        }

        return fieldControlRule;
    }

    /**
     * 取字段权限清单
     *
     * @param pUserId
     * @param pAppId
     * @param pEntityNum 指定实体编码
     * @return
     */
    public static FieldControlRule getFieldRulesSum(long pUserId, String pAppId, String pEntityNum) {
        // Cache protocol shared with getFieldControlRule and getAllFieldControlRule. A missing
        // entry (null) triggers a load. An empty string records that the load returned null, so no
        // reload happens. Anything else is the JSON of the rule.
        String type = CacheMrg.getType4FieldPermObj();
        String buildKey = buildKey("getFieldRulesSum", pUserId, pAppId, pEntityNum);
        FieldControlRule result = null;
        Map<String, Object> tempResult = null;
        String value = CacheMrg.getCache(type, buildKey);
        if (value == null) {
            result = loadFieldRulesSum(pUserId, pAppId, pEntityNum);
            if (result != null) {
                CacheMrg.putCache(type, buildKey, SerializationUtils.toJsonString(result));
            } else {
                CacheMrg.putCache(type, buildKey, "");
            }
        } else if (StringUtils.isEmpty(value)) {
            result = null;
        } else {
            // SerializationUtils gives back a generic map, so fromMapToFieldControlRule rebuilds
            // the rule from it; an empty map leaves the result null.
            tempResult = (Map) SerializationUtils.fromJsonString(value, Map.class);
            if (tempResult != null && !tempResult.isEmpty()) {
                result = FieldPermissionCache.fromMapToFieldControlRule(tempResult);
            }
        }

        return result;
    }

    /**
     * 加载数据权限规则相关
     *
     * @param pUserId
     * @param pAppId
     * @param pEntityNum
     * @param needTransAppId 是否需要转换appid
     * @param anyAppIdCheckPerm whether check appId
     * @return kd.bos.permission.api.FieldControlRules
     */
    private static FieldControlRules loadFieldControlRules(long pUserId, String pAppId, String pEntityNum,
                                                           boolean needTransAppId, boolean anyAppIdCheckPerm) {
        try {
            // With anyAppIdCheckPerm the app id is blanked, which also leaves the request's app
            // set null below. Otherwise needTransAppId turns a value that may be an app number
            // into an inner id, and then into the app used for permission checks on this entity.
            if (!anyAppIdCheckPerm) {
                if (needTransAppId) {
                    String appInnerCode = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
                    pAppId = PermCommonUtil.getCheckPermAppId(appInnerCode, pEntityNum, null);
                }
            } else {
                pAppId = "";
            }
            //自定义规则优先
            Map<String, Object> customParam = new HashMap<>();
            // A custom service for the app overrides everything below; its FieldControlRules is
            // returned as is, null included. A failing call or cast is logged and the standard
            // gathering continues.
            CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(pAppId, customParam);
            if (null != customServInfo) {
                String appNum = customServInfo.getAppNum();
                try {
                    Object customResult = invokeBizMethod(customServInfo, "getFieldControlRules", pUserId,
                            pAppId, pEntityNum, customParam);
                    FieldControlRules fcrs = (FieldControlRules) customResult;
                    return fcrs;
                } catch (Exception e) {
                    // 自定义扩展字段权限(getFieldControlRule)失败，请检查注册的服务是否正确。
                    String errorMsg = new StringBuilder(getMessage1()).append(appNum).append("）")
                            .append(ResManager.loadKDString("自定义扩展字段权限(getFieldControlRule)失败，请检查注册的服务是否正确。", "FieldPermissionCache_2", "bos-permission-cache", new Object[0]))
                            .append(e.getMessage()).toString();
                    logger.warn(errorMsg);
                }
            }
            //加载user，com-role的字段权限规则，并汇总
            String dimTypeForFieldPerm = getDimTypeForFieldPerm(pEntityNum);
            GetUserDimFieldPermReq req = new GetUserDimFieldPermReq(Sets.newHashSet(pUserId)
                    , StringUtils.isEmpty(pAppId) ? null : Sets.newHashSet(pAppId)
                    , Sets.newHashSet(pEntityNum)
                    , IsoDimHelper.addDimTypeFilter(dimTypeForFieldPerm) ? Sets.newHashSet(dimTypeForFieldPerm) : null
                    , null//iso
                    , null//orgId
                    , null//dimId
                    , 1//includeUpperDim
            );
            req.setAnyAppIdCheckPerm(anyAppIdCheckPerm);
            Set<UserDimFieldPerm> allUdfpSet = getAllUdfSet(req);

            // getFinalFieldPermMap fills both maps in place. dimTypeIdMap lists the dimension ids
            // seen per dimension type, and finalFieldPermMap holds the rule per type, id and
            // include-sub flag.
            Map<String, Set<Long>> dimTypeIdMap = new HashMap<>(8);
            Map<String, Map<Long, Map<Boolean, FieldControlRule>>> finalFieldPermMap = new HashMap<>(8);
            getFinalFieldPermMap(allUdfpSet, dimTypeIdMap, finalFieldPermMap);

            // No usable row gives an empty FieldControlRules rather than null, so callers can
            // iterate its DTOs directly.
            if (null == dimTypeIdMap || dimTypeIdMap.isEmpty()) {
                return new FieldControlRules();
            }
            return finalFieldPermMap2FieldControlRules(pEntityNum, finalFieldPermMap, dimTypeIdMap);
        } catch (Exception e) {
            // Any failure while gathering or grouping gives an empty FieldControlRules, so callers
            // see no restrictions instead of an exception.
            logger.warn("FieldPermissionCache.loadFieldControlRules error.", e);
            return new FieldControlRules();
        }
    }

    private static Set<UserDimFieldPerm> getAllUdfSet(GetUserDimFieldPermReq req) {
        // Collects rows from three sources into one set: direct user grants, grants through roles,
        // and IFieldPermExt plugins. entItemClassFieldMap is a single instance handed to all
        // three, so they all see the same map object. A null row set in any response counts as
        // empty.
        Set<UserDimFieldPerm> allUdfpSet = new HashSet<>(8);
        try {
            Map<String, Map<String, Set<String>>> entItemClassFieldMap = new HashMap<>(8);
            //直接授权parts
            GetUserDimFieldPermResp directUserDimFieldPermResp = DirectAuthorizeHelper.getUserDimFieldPermResp(req, entItemClassFieldMap);
            // user字段规则到此获取完毕，开始收集方案中的字段了
            Set<UserDimFieldPerm> directUdfpSet = null == directUserDimFieldPermResp.getUdfpSet() ? new HashSet<>(0) : directUserDimFieldPermResp.getUdfpSet();
            allUdfpSet.addAll(directUdfpSet);

            GetUserDimFieldPermResp comRoleUserDimFieldPermResp = PermRoleHelper.getUserDimFieldPermResp(req, entItemClassFieldMap);
            Set<UserDimFieldPerm> comRoleUdfpSet = null == comRoleUserDimFieldPermResp.getUdfpSet() ? new HashSet<>(0) : comRoleUserDimFieldPermResp.getUdfpSet();
            allUdfpSet.addAll(comRoleUdfpSet);
            //组合和上述entities有交集的插件parts
            try {
                PluginProxy<IFieldPermExt> pluginProxy = pluginProxyUtil.create(null, IFieldPermExt.class);
                // callBefore applies the lambda to the plugins and returns their responses as a
                // list. Each call is timed and logged, and a realtime trace span gets the request
                // and response JSON as tags.
                List<GetUserDimFieldPermResp> pluginResultList = pluginProxy.callBefore(plugin -> {
                    try (EntityTraceSpan span = EntityTracer.create("perm", "FieldPermissionCache.getAllUdfSet")) {
                        IFieldPermExt p = (IFieldPermExt) plugin;
                        if (null == p) {
                            return null;
                        }
                        long start = System.currentTimeMillis();
                        GetUserDimFieldPermResp resp = p.getGetUserDimFieldPermResp(req, entItemClassFieldMap);
                        logger.info("\nFieldPermissionCache_getAllUdfSet, pluginProxy:{}, timeused, {}ms", p.getClass().getName(), System.currentTimeMillis() - start);
                        if (span.isRealtime()) {
                            span.addLocaleTag("FieldPermissionCache_getAllUdfSet_req", JSON.toJSONString(req));
                            span.addLocaleTag("FieldPermissionCache_getAllUdfSet_resp", JSON.toJSONString(resp));
                        }
                        return resp;
                    }
                });
                if (null == pluginResultList || pluginResultList.isEmpty()) {
                    return allUdfpSet;
                }
                //校验插件返回数据，与参数交集，否则返回数据不一致
                Set<Long> userIdSet = null == req.getUserIdSet() ? new HashSet<>(0) : req.getUserIdSet();
                Set<String> appIdSet = null == req.getAppIdSet() ? new HashSet<>(0) : req.getAppIdSet();
                Set<String> entityNumSet = null == req.getEntityNumSet() ? new HashSet<>(0) : req.getEntityNumSet();
                for (GetUserDimFieldPermResp pluginResult : pluginResultList) {
                    if (null == pluginResult) {
                        continue;
                    }
                    Set<UserDimFieldPerm> udfpSet = pluginResult.getUdfpSet();
                    if (null != udfpSet && !udfpSet.isEmpty()) {
                        boolean anyAppIdCheckPerm = req.isAnyAppIdCheckPerm();
                        if (anyAppIdCheckPerm) {
                            udfpSet = udfpSet.stream()
                                    .filter(x -> userIdSet.contains(x.getUserId())
                                            && entityNumSet.contains(x.getEntityNumber())
                                    ).collect(Collectors.toSet());
                        } else {
                            udfpSet = udfpSet.stream()
                                    .filter(x -> userIdSet.contains(x.getUserId())
                                            && appIdSet.contains(x.getAppId())
                                            && entityNumSet.contains(x.getEntityNumber())
                                    ).collect(Collectors.toSet());
                        }
                        if (null != udfpSet && !udfpSet.isEmpty()) {
                            allUdfpSet.addAll(udfpSet);
                        }
                    }
                }
                return allUdfpSet;
            } catch (Exception e) {
                // A plugin failure keeps the direct and role rows already collected; the outer
                // catch likewise returns whatever was gathered before the error.
                logger.warn("FieldPermissionCache_getAllUdfSet.pluginProxy error.", e);
                return allUdfpSet;
            }
        } catch (Exception e) {
            logger.warn("FieldPermissionCache_getAllUdfSet error.", e);
            return allUdfpSet;
        }
    }

    private static FieldControlRules finalFieldPermMap2FieldControlRules(String pEntityNum, Map<String,
            Map<Long, Map<Boolean, FieldControlRule>>> finalFieldPermMap, Map<String, Set<Long>> dimTypeIdMap) {
        // Turns the grouped rules into DTOs. For each dimension type and id, the rule without sub
        // orgs becomes a DTO with includeSubOrg false. For org dimensions, the include-sub rule
        // becomes a DTO with includeSubOrg true plus the list of subordinate orgs. Types with an
        // empty name or no ids are skipped.
        FieldControlRules fieldControlRules = new FieldControlRules();

        for (Map.Entry<String, Set<Long>> dimTypeId : dimTypeIdMap.entrySet()) {
            String dimType = dimTypeId.getKey();
            Set<Long> dimIdSet = dimTypeId.getValue();
            if (StringUtils.isEmpty(dimType) || null == dimIdSet || dimIdSet.isEmpty()) {
                continue;
            }
            // computeIfAbsent may add empty entries for ids that have no grouped rule; such ids
            // produce no DTO, because both lookups return null.
            Map<Long, Map<Boolean, FieldControlRule>> dimTypeDimIdMap = finalFieldPermMap.computeIfAbsent(dimType, k -> new HashMap<>(8));
            for (Long orgId : dimIdSet) {
                Map<Boolean, FieldControlRule> includeSubMap = dimTypeDimIdMap.computeIfAbsent(orgId, k -> new HashMap<>(8));
                FieldControlRule only = includeSubMap.get(false);
                FieldControlRule include = includeSubMap.get(true);

                //仅自己(主组织)
                if (only != null) {
                    FieldControlRuleDto fieldControlRuleDto = new FieldControlRuleDto();
                    fieldControlRuleDto.setFieldControlRule(only);
                    fieldControlRuleDto.setDimType(dimType);
                    fieldControlRuleDto.setMainOrgId(orgId);
                    fieldControlRuleDto.setIncludeSubOrg(false);
                    fieldControlRules.getFieldControlRuleDtos().add(fieldControlRuleDto);
                }

                //包含子组织的特殊处理(上级影响下级的字段权限规则)
                if (IsoDimHelper.checkOrgDim(dimType) && include != null) {
                    FieldControlRuleDto fieldControlRuleDto = new FieldControlRuleDto();
                    // 获取当前字段权限规则上面的所有组织Id
                    String orgFunc = getOrgFunc(pEntityNum);
                    List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, orgId);
                    // 塞入上面主组织只针对分配的是包含子组织的字段权限规则
                    if (!CollectionUtils.isEmpty(superiorOrgs)) {
                        for (Long select : dimIdSet) {
                            if (superiorOrgs.contains(select)) {
                                Map<Boolean, FieldControlRule> booleanFieldControlRuleMap = dimTypeDimIdMap.computeIfAbsent(select, k -> new HashMap<>(8));
                                FieldControlRule rule = booleanFieldControlRuleMap.get(true);
                                // 把上级包含子组织的字段权限合并到当前组织
                                if (rule != null) {
                                    include.getCanNotWriteFields().addAll(rule.getCanNotWriteFields());
                                    include.getCanNotReadFields().addAll(rule.getCanNotReadFields());
                                }
                            }
                        }
                    }

                    fieldControlRuleDto.setFieldControlRule(include);
                    fieldControlRuleDto.setDimType(dimType);
                    fieldControlRuleDto.setMainOrgId(orgId);
                    fieldControlRuleDto.setIncludeSubOrg(true);
                    List<Long> orgIds = new ArrayList<>(1);
                    orgIds.add(orgId);
                    // The subordinate org list is computed with the entity's org function;
                    // wrapMainOrgFieldControlRule and wrapDimTypeFieldControlRule test it with
                    // contains to match orgs below the granted one.
                    List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(orgFunc, orgIds, false, true);
                    fieldControlRuleDto.setSubOrgId(allSubordinateOrgs);
                    fieldControlRules.getFieldControlRuleDtos().add(fieldControlRuleDto);
                }
            }
        }
        return fieldControlRules;
    }

    private static String getDimTypeForFieldPerm(String pEntityNum) {
        // The default is "bos_objecttype", and an entity with a main org gives "bos_org".
        // Otherwise a function-controlled entity with both a dimension and a data-dimension field
        // gives index 1 of getSuitableDimType(dimension, true). A metadata failure is logged and
        // the default kept.
        String permCtrlTypeBizObjId = "bos_objecttype";//默认功能维度
        try {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(pEntityNum);
            PermissionControlType permissionControlType = null == dataEntityType ? null : dataEntityType.getPermissionControlType();
            boolean isControlFunction = null == permissionControlType ? false : permissionControlType.isControlFunction();
            String dimension = null == permissionControlType ? "" : permissionControlType.getDimension();
            String dataDimensionField = null == permissionControlType ? "" : permissionControlType.getDataDimensionField();
            String mainOrg = "";
            if (dataEntityType != null) {
                mainOrg = dataEntityType.getMainOrg();
            }
            if (StringUtils.isNotEmpty(mainOrg)) {
                permCtrlTypeBizObjId = "bos_org";
            } else if (isControlFunction && StringUtils.isNotEmpty(dimension) && StringUtils.isNotEmpty(dataDimensionField)) {
                String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimension, true);
                permCtrlTypeBizObjId = dimTypeInfo[1];
            }
        } catch (Exception e) {
            logger.warn("FieldPermissionCache.getDimTypeForFieldPerm, error.", pEntityNum, e);
        }
        return permCtrlTypeBizObjId;
    }

    private static void getFinalFieldPermMap(Set<UserDimFieldPerm> udfpSet,
                                             Map<String, Set<Long>> dimTypeIdMap, Map<String, Map<Long, Map<Boolean, FieldControlRule>>> finalFieldPermMap) {
        //方案中的字段规则表
        if (null == udfpSet || udfpSet.isEmpty()) {
            return;
        }
        // 整理方案字段规则
        Map<String, String> permCtrlTypeBigMap = IsoDimHelper.permCtrlTypeBigMap();
        FieldControlRule rule = null;
        for (UserDimFieldPerm one : udfpSet) {
            String dimTypeSmall = one.getDimType();
            String dimType = permCtrlTypeBigMap.get(dimTypeSmall);
            Boolean includeSub = one.getIncludeSub();
            if (StringUtils.isEmpty(dimType) || null == includeSub) {
                continue;
            }
            Long dimId = one.getDimId();
            // The id is recorded and the rule entry created before the control mode is checked. A
            // row whose mode is neither forbid-view nor forbid-edit therefore still leaves an
            // entry, possibly with no fields.
            dimTypeIdMap.computeIfAbsent(dimType, k -> new HashSet<>(16)).add(dimId);

            rule = finalFieldPermMap.computeIfAbsent(dimType, k -> new HashMap<>(16))
                    .computeIfAbsent(dimId, k -> new HashMap<>(8)).computeIfAbsent(includeSub, k -> new FieldControlRule());
            String fieldName = one.getFieldName();
            String controlMode = one.getControlMode();
            // Each field set is created on first use, because a rule made by computeIfAbsent may
            // not have it yet.
            if (controlMode.equals(EnumsFieldPermCtrlMode.FORBID_VIEW.getType())) {
                Set<String> canNotReadFields = null == rule.getCanNotReadFields() ? new HashSet<>(0) : rule.getCanNotReadFields();
                canNotReadFields.add(fieldName);
                rule.setCanNotReadFields(canNotReadFields);
            } else if (controlMode.equals(EnumsFieldPermCtrlMode.FORBID_EDIT.getType())) {
                Set<String> canNotWriteFields = null == rule.getCanNotWriteFields() ? new HashSet<>(0) : rule.getCanNotWriteFields();
                canNotWriteFields.add(fieldName);
                rule.setCanNotWriteFields(canNotWriteFields);
            }
        }
    }

    /**
     * 获取字段权限
     * @param req GetFieldControlRulesReq
     * @return FieldControlRule
     */
    public static FieldControlRule getFieldControlRule(GetFieldControlRulesReq req) {
        try {
            Long userId = req.getUserId();// 登录用户id
            String appId = req.getAppId();// 传入前端ap-app
            String entNum = req.getEntNum();// 字段绑定的对象编码
            Long dimId = req.getDimId();// 当前权限控制组织id
            // Cache key "userId_appId_entNum_dimId_oneFieldControlRule", e.g.
            // "7_app1_ent1_100_oneFieldControlRule", stored under the detail cache type, which
            // removeAllCache clears.
            StringBuilder key = new StringBuilder();
            key.append(userId);
            key.append('_').append(appId);
            key.append('_').append(entNum);
            key.append('_').append(dimId);
            key.append('_').append("oneFieldControlRule");
            String keyStr = key.toString();
            String cacheType = CacheMrg.getType4FieldPerm();
            String cacheKey = keyStr;
            String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
            // An empty cached string counts as a miss, so only a JSON rule is served from cache.
            // Unlike the V8 path, the app id is used as given (needTransAppId false).
            if (StringUtils.isEmpty(cachedStr)) {
                FieldControlRules fieldControlRules = loadFieldControlRules(userId, appId, entNum, false, false);
                // Null arrives here only when a custom service returned null; an empty rule is
                // then cached and returned.
                if (null == fieldControlRules) {
                    FieldControlRule fieldControlRule = new FieldControlRule();
                    fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
                    fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
                    fieldControlRule.setCanNotReadFields(new HashSet<>());
                    fieldControlRule.setCanNotWriteFields(new HashSet<>());
                    CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(fieldControlRule));
                    return fieldControlRule;
                }
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entNum);
                PermissionControlType permissionControlType = null == dataEntityType ? null : dataEntityType.getPermissionControlType();
                String dimension = null == permissionControlType ? "" : permissionControlType.getDimension();
                String dataDimensionField = null == permissionControlType ? "" : permissionControlType.getDataDimensionField();
                String mainOrg = null == dataEntityType ? "" : dataEntityType.getMainOrg();
                Map<String, FieldControlRule> map = new HashMap<>(8);
                // The rule is resolved for dimId alone, with no row; fullFieldControlRules2RuleMap
                // stores it under String.valueOf(dimId), the key read back here. With a null dimId
                // the key is "null", and for main-org or dimension-controlled entities nothing is
                // stored, so the empty rule below is used.
                final String pkValue = String.valueOf(dimId);
                fullFieldControlRules2RuleMap(map, fieldControlRules, mainOrg, dimension, dataDimensionField, null, dimId, pkValue);
                FieldControlRule fieldControlRule = map.get(pkValue);
                if (null == fieldControlRule) {
                    fieldControlRule = new FieldControlRule();
                    fieldControlRule.setCanNotReadRuleFields(new ArrayList<>(0));
                    fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>(0));
                    fieldControlRule.setCanNotReadFields(new HashSet<>(0));
                    fieldControlRule.setCanNotWriteFields(new HashSet<>(0));
                }
                CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(fieldControlRule));
                return fieldControlRule;
            }
            return (FieldControlRule) SerializationUtils.fromJsonString(cachedStr, FieldControlRule.class);
        } catch (Exception e) {
            // An error gives an empty rule that is not cached, so the next call tries again.
            logger.warn("FieldPermissionCache.getFieldControlRule error， reqStr：{}"
                    , JSON.toJSONString(req), e);
            FieldControlRule fieldControlRule = new FieldControlRule();
            fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
            fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
            fieldControlRule.setCanNotReadFields(new HashSet<>());
            fieldControlRule.setCanNotWriteFields(new HashSet<>());
            return fieldControlRule;
        }
    }

    /**
     * 获取字段权限 V8
     * @param req GetFieldControlRulesReq, 参数列表
     * @return kd.bos.permission.api.FieldControlRules
     */
    public static FieldControlRules getFieldControlRulesV8(GetFieldControlRulesReq req) {
        try (EntityTraceSpan span = EntityTracer.create("perm", "getFieldControlRulesV8")) {
            RequestContext rc = RequestContext.get();
            Long pUserId = req.getUserId();
            String pAppId = req.getAppId();
            String pEntityNum = req.getEntNum();
            Long pDimId = req.getDimId();
            boolean pAnyAppIdCheckPerm = req.isAnyAppIdCheckPerm();
            // The key joins account, user, app, entity, dim id and the any-app flag with no
            // separator. The result is kept in ThreadCache rather than CacheMrg, and pDimId is
            // part of the key although it is not passed to the load.
            String key = String.format("%s%s%s%s%s%s%s", "getFieldControlRulesV8_", rc.getAccountId(), pUserId, pAppId, pEntityNum, pDimId, pAnyAppIdCheckPerm);
            // The loader returns an empty map when loadFieldControlRules gives null, so the lookup
            // of "fcrs" then yields null and so does this method.
            Map<String, FieldControlRules> threadCacheMap = ThreadCache.get(key, () -> {
                Map<String, FieldControlRules> map = new HashMap<>(8);
                FieldControlRules fcrs = loadFieldControlRules(pUserId, pAppId, pEntityNum, true, pAnyAppIdCheckPerm);
                if (null == fcrs) {
                    return map;
                }
                map.put("fcrs", fcrs);
                return map;
            });
            FieldControlRules fieldControlRules = threadCacheMap.get("fcrs");
            // The request values and the resulting rules are tagged on the span only when it is
            // realtime, so JSON serialization happens only then.
            if (span.isRealtime()) {
                span.addLocaleTag("pUserId", pUserId);
                span.addLocaleTag("pAppId", pAppId);
                span.addLocaleTag("pEntityNum", pEntityNum);
                span.addLocaleTag("pDimId", pDimId);
                span.addLocaleTag("pAnyAppIdCheckPerm", pAnyAppIdCheckPerm);
                span.addLocaleTag("fieldControlRules", JSON.toJSONString(fieldControlRules));
            }
            return fieldControlRules;
        } catch (Exception e) {
            logger.warn("FieldPermissionCache_getFieldControlRulesV8_error.", e);
            return new FieldControlRules();
        }
    }

    /**
     * 取数据规则相关
     *
     * @param pUserId
     * @param pAppId
     * @param pEntityNum
     * @return kd.bos.permission.api.FieldControlRules
     */
    public static FieldControlRules getFieldControlRules(long pUserId, String pAppId, String pEntityNum) {
        // No cache in this class is consulted on this path. The app id is translated, app matching
        // stays on, and any failure gives an empty FieldControlRules.
        try (TraceSpan span = Tracer.create("Permission", "getFieldControlRules")) {
            span.addTag("userId", String.valueOf(pUserId));
            span.addTag("appId", pAppId);
            span.addTag("entityNum", pEntityNum);
            FieldControlRules fieldControlRules = loadFieldControlRules(pUserId, pAppId, pEntityNum, true, false);
            return fieldControlRules;
        } catch (Exception e) {
            logger.warn("FieldPermissionCache.getFieldControlRules error.", e);
            return new FieldControlRules();
        }
    }

    /**
     * 转换成 map
     * @param req FieldControlRules2RuleReq, 参数列表
     * @return PermRes，数据为主键到字段规则的映射
     */
    public static PermRes<Map<String, FieldControlRule>> fieldControlRules2RuleMap(FieldControlRules2RuleReq req) {
        Map<String, FieldControlRule> map = new HashMap<>(8);
        try {
            DynamicObjectCollection doc = req.getDoc();
            // An empty or missing row list gives code 0 with an empty map.
            if (null == doc || doc.isEmpty()) {
                return new PermRes<>(0, "ok", map);
            }
            FieldControlRules fieldControlRules = req.getFieldControlRules();
            // With no rules every row with a primary key gets an empty rule, keyed by the key's
            // string form; rows without a primary key are skipped.
            if (null == fieldControlRules) {
                //不应走,因为 getFieldControlRules 的返回值不为null
                FieldControlRule fieldControlRule = null;
                for (DynamicObject dyn : doc) {
                    Object pkValue = dyn.getPkValue();
                    if (null == pkValue) {
                        continue;
                    }
                    fieldControlRule = new FieldControlRule();
                    fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
                    fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
                    fieldControlRule.setCanNotReadFields(new HashSet<>());
                    fieldControlRule.setCanNotWriteFields(new HashSet<>());
                    map.put(String.valueOf(pkValue), fieldControlRule);
                }
                return new PermRes<>(0, "ok", map);
            }
            // Each row is resolved on its own with dimId null, so the row's primary key is the map
            // key and the row's org or dimension value is matched against the DTOs.
            String mainOrg = req.getMainOrg();
            String dimension = req.getDimension();
            String dataDimensionField = req.getDataDimensionField();
            for (DynamicObject dyn : doc) {
                Object pkValue = dyn.getPkValue();
                if (null == pkValue) {
                    continue;
                }
                fullFieldControlRules2RuleMap(map, fieldControlRules, mainOrg, dimension, dataDimensionField, dyn, null, String.valueOf(pkValue));
            }
            return new PermRes<>(0, "ok", map);
        } catch (Exception e) {
            // A failure gives code -1 together with the rows resolved so far.
            logger.warn("FieldPermissionCache.fieldControlRules2RuleMap error.", e);
            return new PermRes<>(-1, "error", map);
        }
    }

    private static void fullFieldControlRules2RuleMap(Map<String, FieldControlRule> map, FieldControlRules fieldControlRules,
                                                      String mainOrg, String dimension, String dataDimensionField, DynamicObject dyn
            , Long dimId, String pkValue) {
        // A non-negative dimId (detail view) replaces the key with the dim id; list calls pass
        // null and keep the row's primary key.
        if (null != dimId && dimId >= 0) {
            //权限控制组织org逻辑
            pkValue = String.valueOf(dimId);
        }
        FieldControlRule fieldControlRule = null;
        // Main-org entities are matched on org DTOs, and entities with both a dimension and a
        // data-dimension field on DTOs of that dimension. Any other entity falls through to the
        // union below.
        if (StringUtils.isNotEmpty(mainOrg)) {
            wrapMainOrgFieldControlRule(map, fieldControlRules, mainOrg, dyn, dimId, pkValue);
            return;
        }
        if (StringUtils.isNotEmpty(dimension) && StringUtils.isNotEmpty(dataDimensionField)) {
            wrapDimTypeFieldControlRule(map, fieldControlRules, dimension, dataDimensionField, dyn, dimId, pkValue);
            return;
        }
        if (!StringUtils.isEmpty(dimension) && !StringUtils.isEmpty(dataDimensionField)) {
            fieldControlRule = new FieldControlRule();
            fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
            fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
            fieldControlRule.setCanNotReadFields(new HashSet<>());
            fieldControlRule.setCanNotWriteFields(new HashSet<>());
            map.put(pkValue, fieldControlRule);
            return;
        }
        //获取全局字段权限
        fieldControlRule = new FieldControlRule();
        fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
        fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
        fieldControlRule.setCanNotReadFields(new HashSet<>());
        fieldControlRule.setCanNotWriteFields(new HashSet<>());
        // Every DTO counts regardless of type or org, so the key maps to the union of all
        // restrictions.
        for (FieldControlRuleDto listField : fieldControlRules.getFieldControlRuleDtos()) {
            FieldControlRule temp = listField.getFieldControlRule();
            if (temp != null) {
                fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
            }
        }
        map.put(pkValue, fieldControlRule);
    }

    private static void wrapMainOrgFieldControlRule(Map<String, FieldControlRule> map,
                                                    FieldControlRules fieldControlRules, String mainOrg,			/*主组织*/
                                                    DynamicObject dyn,	/*列表为dyn*/
                                                    Long dimId /*单据详情为dimId*/
            , String pkValue) {

        // Starts from an empty rule, so a key that matches no DTO still maps to a rule with empty
        // sets.
        FieldControlRule fieldControlRule = new FieldControlRule();
        fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
        fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
        fieldControlRule.setCanNotReadFields(new HashSet<>());
        fieldControlRule.setCanNotWriteFields(new HashSet<>());
        // Detail view: a DTO applies when its type is "DIM_ORG" and either its main org is dimId,
        // or it includes sub orgs and dimId is in its sub-org list. E.g. a DTO for org 100 with
        // sub orgs [200, 300] applies to dimId 300, but a DTO for 100 without sub orgs does not.
        if (null != dimId && dimId >= 0) {
            for (FieldControlRuleDto listField : fieldControlRules.getFieldControlRuleDtos()) {
                String dimType = listField.getDimType();
                if (!StringUtils.isEmpty(dimType) && Objects.equals("DIM_ORG", dimType)
                        && (Objects.equals(listField.getMainOrgId(), dimId) || (listField.getIncludeSubOrg() && listField.getSubOrgId().contains(dimId)))) {
                    FieldControlRule temp = listField.getFieldControlRule();
                    if (temp != null) {
                        fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                        fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                        fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                        fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
                    }
                }
            }
            map.put(pkValue, fieldControlRule);
            return;
        }

        // List view: the row's main org is read with getMainOrgId and matched the same way; a row
        // whose org can't be read yields -1. With neither a dimId nor a row, nothing is stored for
        // the key.
        if (null != dyn && StringUtils.isNotEmpty(pkValue)) {
            long orgId = getMainOrgId(dyn, mainOrg);
            //如果列表存在org字段，需要校验权限
            //循环整个字段规则, 可能存在一个组织存在多个方案下，用户赋权也是多个 ，用户被分配两个角色，其中一个角色分配了A字段权限但包括子组织，另一个角色分配了A字段权限不包括子组织的情况
            for (FieldControlRuleDto listField : fieldControlRules.getFieldControlRuleDtos()) {
                String dimType = listField.getDimType();
                if (!StringUtils.isEmpty(dimType) && Objects.equals("DIM_ORG", dimType)
                        && (Objects.equals(listField.getMainOrgId(), orgId) || (listField.getIncludeSubOrg() && listField.getSubOrgId().contains(orgId)))) {
                    FieldControlRule temp = listField.getFieldControlRule();
                    if (temp != null) {
                        fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                        fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                        fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                        fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
                    }
                }
            }
            map.put(pkValue, fieldControlRule);
            return;
        }
    }

    private static void wrapDimTypeFieldControlRule(Map<String, FieldControlRule> map,
                                                    FieldControlRules fieldControlRules, String dimension,	/*维度信息*/
                                                    String dataDimensionField,			/*维度对应的单据字段*/
                                                    DynamicObject dyn,	/*列表为dyn*/
                                                    Long dimId /*单据详情为dimId*/
            , String pkValue) {

        FieldControlRule fieldControlRule = new FieldControlRule();
        fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
        fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
        fieldControlRule.setCanNotReadFields(new HashSet<>());
        fieldControlRule.setCanNotWriteFields(new HashSet<>());
        // Detail view over DTOs of the entity's dimension: dimId 0 takes every such DTO whatever
        // its id, and any other id uses the main-id or sub-org match.
        if (null != dimId && dimId >= 0) {
            for (FieldControlRuleDto listField : fieldControlRules.getFieldControlRuleDtos()) {
                String dimType = listField.getDimType();
                if (!StringUtils.isEmpty(dimType) && Objects.equals(dimension, dimType)) {
                    //功能维度
                    if (Objects.equals(0L, dimId)) {
                        FieldControlRule temp = listField.getFieldControlRule();
                        if (temp != null) {
                            fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                            fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                            fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                            fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
                        }
                        continue;
                    }
                    if (Objects.equals(listField.getMainOrgId(), dimId) || (listField.getIncludeSubOrg() && listField.getSubOrgId().contains(dimId))) {
                        FieldControlRule temp = listField.getFieldControlRule();
                        if (temp != null) {
                            fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                            fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                            fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                            fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
                        }
                    }
                }
            }
            map.put(pkValue, fieldControlRule);
            return;
        }

        // List view: a primary key of "0" takes every DTO of the dimension. Otherwise the row's
        // dataDimensionField + "_id" value is matched. A row that lacks that property, holds null
        // in it or fails to read it skips that DTO.
        if (null != dyn && StringUtils.isNotEmpty(pkValue)) {
            //循环整个字段规则
            for (FieldControlRuleDto listField : fieldControlRules.getFieldControlRuleDtos()) {
                String dimType = listField.getDimType();
                if (!StringUtils.isEmpty(dimType) && Objects.equals(dimension, dimType)) {
                    //功能维度
                    if (Objects.equals("0", pkValue)) {
                        FieldControlRule temp = listField.getFieldControlRule();
                        if (temp != null) {
                            fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                            fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                            fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                            fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
                        }
                        continue;
                    }
                    //如果列表存在控制维度对应的单据字段，需要校验维度
                    Object value = null;
                    try {
                        boolean containsProperty = dyn.containsProperty(dataDimensionField + "_id");
                        if (!containsProperty) {
                            continue;
                        }
                        value = dyn.get(dataDimensionField + "_id");
                    } catch (Exception e) {
                        Log logger = LogFactory.getLog(FieldEdit.class);
                        logger.warn("FieldPermissionCache.wrapDimTypeFieldControlRule error ", e);
                        continue;
                    }
                    if (null == value) {
                        continue;
                    }
                    // The raw value is compared with Objects.equals and contains, so it matches
                    // only when it equals the stored id object, for example as the same Long.
                    if (Objects.equals(listField.getMainOrgId(), value) || (listField.getIncludeSubOrg() && listField.getSubOrgId().contains(value))) {
                        FieldControlRule temp = listField.getFieldControlRule();
                        if (temp != null) {
                            fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                            fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                            fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                            fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
                        }
                    }
                }
            }
            map.put(pkValue, fieldControlRule);
            return;
        }

    }

    private static long getMainOrgId(DynamicObject dyn, String mainOrg) {
        // Returns -1 when the row or field name is missing, the field is null, or the field holds
        // a type other than DynamicObject or Long. A DynamicObject gives its primary key, parsed
        // from its string form.
        long orgId = -1L;
        if (null == dyn || kd.bos.dataentity.utils.StringUtils.isEmpty(mainOrg)) {
            return orgId;
        }
        Object orgObj = dyn.get(mainOrg);
        if (orgObj == null) {
            return orgId;
        }
        if (orgObj instanceof DynamicObject) {
            return Long.parseLong(String.valueOf(((DynamicObject) orgObj).getPkValue()));
        }
        if (orgObj instanceof Long) {
            return (long) orgObj;
        }
        return orgId;
    }

    /**
     * 取数据规则原始
     *
     * @param userId
     * @param orgId
     * @param appId
     * @param entityNum
     * @return
     */
    private static FieldControlRule loadFieldControlRuleOriginal(long userId, long orgId, String appId,
                                                                 String entityNum) {
        List<FieldControlRule> allRuleList = new ArrayList<>();

        // Older path: the user's own rules under "userId_orgId" plus the rules of each role the
        // user holds at the org or above it, merged below.
        String objectId = userId + "_" + orgId;

        // An empty app id is resolved once, so the user and role lookups both use the same app.
        if (StringUtils.isEmpty(appId)) {
            appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
        }

        List<FieldControlRule> userFieldRules =
                FieldPermissionCache.getFieldRule(objectId, "0", appId, entityNum);
        if (userFieldRules != null && userFieldRules.size() > 0) {
            allRuleList.addAll(userFieldRules);
        }

        // 获取字段验证的动态参数
        PermissionControlType permCtrlType = FormHelper.getPermissionControlType(entityNum);
        String dataDimensionFieldKey = permCtrlType.getDataDimensionField();
        if (StringUtils.isEmpty(dataDimensionFieldKey)) {
            // MainOrgControl
            dataDimensionFieldKey = EntityMetadataCache.getDataEntityType(entityNum).getMainOrg();
        }
        String orgFunc = "15";
        if (StringUtils.isNotEmpty(dataDimensionFieldKey)) {
            DynamicProperty property = EntityMetadataCache.getDataEntityType(entityNum).getProperty(dataDimensionFieldKey);
            if (property instanceof OrgProp) {
                orgFunc = ((OrgProp) property).getOrgFunc();
                if (StringUtils.isEmpty(orgFunc)) {
                    orgFunc = "15";
                }
            }
        }

        // Roles include those held on superior orgs, walked with the org function chosen above and
        // filtered by the control type's dimension.
        List<RoleInfo> roles =
                UserRoleCache.getUserRolesIncludeSuperior(userId, orgId, orgFunc, permCtrlType.getDimension());

        if (roles != null) {
            for (RoleInfo role : roles) {
                List<FieldControlRule> roleRules = FieldPermissionCache.getFieldRule(
                        role.getId(), "1", appId, entityNum);
                if (roleRules != null && roleRules.size() > 0) {
                    allRuleList.addAll(roleRules);
                }
            }
        }

        // A single rule is returned unchanged, keeping its id and inherit mode. Several rules are
        // unioned into a new rule with only the two field sets, and no rule gives null. E.g. user
        // cannot-read {a} and role cannot-write {b} give cannot-read {a}, cannot-write {b}.
        if (!allRuleList.isEmpty()) {
            if (allRuleList.size() == 1) {
                return allRuleList.get(0);
            } else {
                Set<String> canNotReadFields = new HashSet<>(20);
                Set<String> canNotWriteFields = new HashSet<>(20);
                for (FieldControlRule rule2 : allRuleList) {
                    canNotReadFields.addAll(rule2.getCanNotReadFields());
                    canNotWriteFields.addAll(rule2.getCanNotWriteFields());
                }
                FieldControlRule retRule = new FieldControlRule();
                retRule.setCanNotReadFields(canNotReadFields);
                retRule.setCanNotWriteFields(canNotWriteFields);
                return retRule;
            }
        } else {
            return null;
        }

    }

    private static FieldControlRule loadFieldControlRule(long userId, long orgId, String appId, String entityNum) {
        // entityNum must be non-null; the assert checks it only when assertions are enabled.
        assert entityNum != null;

        //自定义扩展数据规则
        Map<String, Object> customParam = new HashMap<>();
        // A custom service registered for the app answers first, and its result is returned even
        // when null. On a failed call or cast the standard user-and-role merge runs.
        CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(appId, customParam);
        if (customServInfo != null) {
            String appNum = customServInfo.getAppNum();
            Object customResult = null;
            try {
                customResult = invokeBizMethod(customServInfo, "getFieldControlRule", userId, orgId, appId, entityNum,
                        customParam);
                FieldControlRule fcr = (FieldControlRule) customResult;
                return fcr;
            } catch (Exception e) {
                // 自定义扩展数据规则(getFieldControlRule)失败，请检查注册的服务是否正确。
                String errorMsg = new StringBuilder(getMessage1()).append(appNum).append("）").append(ResManager.loadKDString("自定义扩展数据规则(getFieldControlRule)失败，请检查注册的服务是否正确。", "FieldPermissionCache_3", "bos-permission-cache", new Object[0]))
                        .append(e.getMessage()).toString();
                logger.warn(errorMsg);
            }
        }
        return loadFieldControlRuleOriginal(userId, orgId, appId, entityNum);
    }

    /**
     * 取数据规则
     *
     * @param userId
     * @param orgId
     * @param appId
     * @param entityNum
     * @return
     */
    public static FieldControlRule getFieldControlRule(long userId, long orgId, String appId,
                                                       String entityNum) {
        String type = CacheMrg.getType4FieldPermObj();
        // The key includes the org, e.g. "getFieldControlRule_7_100_app1_ent1". It follows the
        // same null, empty and JSON protocol as getFieldRulesSum, so a null rule is remembered as
        // the empty string.
        String buildKey = buildKey("getFieldControlRule", userId, orgId, appId, entityNum);
        FieldControlRule result = null;
        Map<String, Object> tempResult = null;
        String value = CacheMrg.getCache(type, buildKey);
        if (value == null) {
            result = loadFieldControlRule(userId, orgId, appId, entityNum);
            if (result != null) {
                CacheMrg.putCache(type, buildKey, SerializationUtils.toJsonString(result));
            } else {
                CacheMrg.putCache(type, buildKey, "");
            }
        } else if (StringUtils.isEmpty(value)) {
            result = null;
        } else {
            tempResult = (Map) SerializationUtils.fromJsonString(value, Map.class);
            if (tempResult != null && !tempResult.isEmpty()) {
                result = FieldPermissionCache.fromMapToFieldControlRule(tempResult);
            }
        }

        return result;
    }

    /**
     * 加载用户下所有字段规则（key:组织00，value:字段规则01）
     *
     * @param pUserId    用户ID
     * @param pAppId     应用ID
     * @param pEntityNum 实体编码
     * @return Map:key为非用户级角色的组织ID，value为相应组织下角色所生成的字段规则
     * @see #getAllFieldControlRule(long, String, String)
     * @deprecated 此方法只是供内部使用, 无需对外公开.
     */
    @Deprecated
    private static Map<Long, FieldControlRule> loadAllFieldControlRule(long pUserId, String pAppId,
                                                                       String pEntityNum) {
        final String PROP_ORG = "org";
        final String PROP_BIZAPP = "fieldperm.fieldrule.bizapp";
        final String PROP_ENTITYTYPE = "fieldperm.fieldrule.entitytype";
        final String PROP_USER = "user";

        final String UserFieldPermEntityType = "perm_userfieldperm";

        Map<Long, FieldControlRule> fcrMap = null;

        // Only the org of each of the user's direct field-permission rows is read, and each org's
        // rule comes from getFieldControlRule and its cache. Several rows on one org overwrite the
        // entry with the same value. The map is null when no row matches.
        StringBuilder sbSelectedFields = new StringBuilder("id"). // FormPerm Id
                append(",").append(PROP_ORG);
        String selectedFields = sbSelectedFields.toString();
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter(PROP_ENTITYTYPE, "=", pEntityNum));
        filters.add(new QFilter(PROP_USER, "=", pUserId));
        if (StringUtils.isNotEmpty(pAppId)) {
            filters.add(new QFilter(PROP_BIZAPP, "=", pAppId));
        }
        DynamicObjectCollection doc = QueryServiceHelper.query(UserFieldPermEntityType,
                selectedFields, filters.toArray(new QFilter[0]));

        if (doc != null && doc.size() > 0) {
            fcrMap = new HashMap<Long, FieldControlRule>();
            for (DynamicObject dObj : doc) {
                Long orgId = dObj.getLong(PROP_ORG);
                FieldControlRule fcr = FieldPermissionCache.getFieldControlRule(pUserId,
                        orgId.longValue(), pAppId, pEntityNum);
                fcrMap.put(orgId, fcr);
            }
        }
        return fcrMap;
    }

    /**
     * 获取指定用户的所有字段规则(key:组织00，value:字段规则01)
     *
     * @param pUserId
     * @param pAppId
     * @param pEntityNum
     * @return Map : key为非用户级角色的组织ID，value为相应组织下角色所生成的字段规则
     * @deprecated 此方法只是供内部使用, 无需对外公开.
     */
    @Deprecated
    public static Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String pAppId,
                                                                     String pEntityNum) {
        String type = CacheMrg.getType4FieldPermObj();
        // The key is built from the caller's app id before an empty one is resolved, while the
        // load uses the resolved id. An empty app id thus keys as
        // "getAllFieldControlRule_7__ent1".
        String buildKey = buildKey("getAllFieldControlRule", pUserId, pAppId, pEntityNum);
        Map<String, Map<String, Object>> tempResult = null;
        Map<Long, FieldControlRule> result = null;
        if (StringUtils.isEmpty(pAppId)) {
            pAppId = PermCommonUtil.getCheckPermAppId(pAppId, pEntityNum);
        }
        String value = CacheMrg.getCache(type, buildKey);
        if (value == null) {
            result = loadAllFieldControlRule(pUserId, pAppId, pEntityNum);
            if (result != null) {
                CacheMrg.putCache(type, buildKey, SerializationUtils.toJsonString(result));
            } else {
                CacheMrg.putCache(type, buildKey, "");
            }
        } else if (StringUtils.isEmpty(value)) {
            result = null;
        } else {
            // JSON object keys come back as strings, so each org id is parsed with Long.valueOf;
            // entries whose rule map is null or empty are dropped.
            tempResult = (Map) SerializationUtils.fromJsonString(value, Map.class);
            if (tempResult != null && !tempResult.isEmpty()) {
                result = new HashMap<Long, FieldControlRule>();
                for (Map.Entry<String, Map<String, Object>> entry : tempResult.entrySet()) {
                    String key = entry.getKey();
                    Map<String, Object> map = entry.getValue();
                    if (map != null && !map.isEmpty()) {
                        FieldControlRule fcr = FieldPermissionCache.fromMapToFieldControlRule(map);
                        result.put(Long.valueOf(key), fcr);
                    }
                }
            }
        }

        return result;
    }

    /**
     * FieldControlRule From Map
     *
     * @param map
     * @return
     */
    public static FieldControlRule fromMapToFieldControlRule(Map<String, Object> map) {
        // Rebuilds a rule from the generic map that JSON deserialization yields. A missing id
        // becomes "", missing field sets become empty sets, and JSON arrays are copied into
        // HashSets. The two rule-field lists are set only when present and non-empty, otherwise
        // left as the new rule has them.
        FieldControlRule result = new FieldControlRule();
        result.setId(!map.containsKey("id") ? "" : (String) map.get("id"));
        result.setCanNotWriteFields(!map.containsKey("canNotWriteFields") ? new HashSet<>(0) : new HashSet<String>((List<String>) map.get("canNotWriteFields")));
        result.setCanNotReadFields(!map.containsKey("canNotReadFields") ? new HashSet<>(0) : new HashSet<String>((List<String>) map.get("canNotReadFields")));
        //canNotWriteRuleFields
        List<Map<String, Object>> canNotWriteRuleList = !map.containsKey("canNotWriteRuleFields") ? new ArrayList<>(0)
                : (List<Map<String, Object>>) map.get("canNotWriteRuleFields");

        List<FieldControlRuleField> tempCanNotWriteRuleList = null;
        if (!CollectionUtils.isEmpty(canNotWriteRuleList)) {
            tempCanNotWriteRuleList = new ArrayList<>(canNotWriteRuleList.size());
            FieldControlRuleField fcrf = null;
            for (Map<String, Object> canNotWriteRule : canNotWriteRuleList) {
                fcrf = fromMapToFieldControlRuleField(canNotWriteRule);
                tempCanNotWriteRuleList.add(fcrf);
            }
            result.setCanNotWriteRuleFields(tempCanNotWriteRuleList);
        }

        //canNotReadRuleFields
        List<Map<String, Object>> canNotReadRuleList = !map.containsKey("canNotReadRuleFields") ? new ArrayList<>(0)
                : (List<Map<String, Object>>) map.get("canNotReadRuleFields");

        List<FieldControlRuleField> tempCanNotReadRuleList = null;
        if (!CollectionUtils.isEmpty(canNotReadRuleList)) {
            tempCanNotReadRuleList = new ArrayList<>(canNotReadRuleList.size());
            FieldControlRuleField fcrf = null;
            for (Map<String, Object> canNotReadRule : canNotReadRuleList) {
                fcrf = fromMapToFieldControlRuleField(canNotReadRule);
                tempCanNotReadRuleList.add(fcrf);
            }
            result.setCanNotReadRuleFields(tempCanNotReadRuleList);
        }

        return result;
    }

    /**
     * FieldControlRuleField From Map
     *
     * @param map
     * @return
     */
    public static FieldControlRuleField fromMapToFieldControlRuleField(Map<String, Object> map) {
        FieldControlRuleField result = new FieldControlRuleField();
        // Only the "field" entry is copied; any other keys of the map are ignored.
        result.setField((String) map.get("field"));
        return result;
    }

    private static Object invokeBizMethod(CustomPermServInfo customServInfo, String methodName, Object... params) {
        // Dispatches methodName with the given arguments to the registered service, addressed by
        // lower-case cloud number, service app number and service name. The raw result is returned
        // for the caller to cast, so a wrong type surfaces as a ClassCastException in the caller's
        // catch.
        String servName = customServInfo.getServiceName();
        String servAppNum = customServInfo.getServAppNum();
        String cloudNumLowerCase = customServInfo.getCloudNumLowerCase();
        Object customResult =
                DispatchServiceHelper.invokeBizService(cloudNumLowerCase, servAppNum, servName, methodName, params);
        return customResult;
    }
}
