/*
 * Reads field permissions from the permission database and turns them into sets of
 * UserDimFieldPerm, one per user, dimension and field. Four private builders each assemble the SQL
 * for one grant path: user group with role, user group with business role, user with role, and
 * user with business role. Each applies the same optional request filters and passes its
 * SqlBuilder to wrapUserDimFieldPermResultWithFieldType. That method expands each row's control
 * field type into concrete field names through FormHelper, and it may fill the entity field map
 * the caller passed in. getRoleIdRolePermIdMap is a separate lookup from role id to its single
 * role permission id.
 */
package kd.bos.permission.cache.helper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.perm.UserDimFieldPerm;
import kd.bos.permission.model.perm.req.field.GetUserDimFieldPermReq;
import kd.bos.permission.model.perm.resp.field.GetUserDimFieldPermResp;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * All members are static, and the only shared state is the logger, so calls need no particular
 * order. The one thing that carries between calls is the entity field map that callers pass into
 * the query methods, which the wrapper may fill.
 */
@SdkInternal
public class PermRoleHelper {

    /**
     * Used for two kinds of message: warnings when a query or row read fails and the exception is
     * swallowed, and info lines when a query builder takes longer than 100 ms.
     */
    private final static Log logger = LogFactory.getLog(PermRoleHelper.class);

    /**
     * 组装用户&字段权限数据（用户维度对象数据权限）
     */
    private static GetUserDimFieldPermResp wrapUserDimFieldPermResult(GetUserDimFieldPermReq req, String algoKey,
        SqlBuilder sb) {
        // Created before the try so that any failure still returns a response object instead of
        // throwing. On failure the set is never attached to it.
        GetUserDimFieldPermResp response = new GetUserDimFieldPermResp();
        try {
            // 用户维度字段权限集合
            Set<UserDimFieldPerm> udfpSet = null;
            // 完整取值
            Integer returnType = req.getReturnType();
            // Only a return type of exactly 1 collects objects. For any other value, including
            // null, udfpSet stays null and no set is attached to the response, although the query
            // still runs and every row is still read.
            if (Objects.equals(1, returnType)) {
                udfpSet = new HashSet<>(8);
            }
            UserDimFieldPerm one = null;
            // 数据实体
            String fentnum = null;
            // 字段名
            String ffieldname = null;
            // distinct() drops identical rows before they are turned into objects, for example
            // when the same grant is reached twice through the joins. The try-with-resources block
            // closes the DataSet even when reading a row throws.
            try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.permission, sb).distinct();) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    // 按行组装
                    Long fuserid = row.getLong("fuserid");
                    String fappid = row.getString("fappid");
                    fentnum = row.getString("fentnum");
                    String fdimtype = row.getString("fdimtype");
                    Long fdimid = row.getLong("fdimid");
                    String fincludesub = row.getString("fincludesub");
                    // The result is TRUE only when the column holds exactly "1". Null, an empty
                    // string, "0" or any other text all give FALSE.
                    Boolean includeSub = StringUtils.isNotEmpty(fincludesub) && Objects.equals("1", fincludesub) ? Boolean.TRUE : Boolean.FALSE;
                    ffieldname = row.getString("ffieldname");
                    String fcontrolmode = row.getString("fcontrolmode");

                    if (Objects.equals(1, returnType)) {
                        one = new UserDimFieldPerm();
                        one.setUserId(fuserid);
                        one.setAppId(fappid);
                        one.setEntityNumber(fentnum);
                        one.setDimType(fdimtype);
                        one.setDimId(fdimid);
                        one.setIncludeSub(includeSub);
                        one.setFieldName(ffieldname);
                        one.setControlMode(fcontrolmode);
                        // udfpSet cannot be null here, because it was created under the same
                        // returnType check before the loop.
                        udfpSet.add(one);
                    }
                }
            }
            // The set is attached only after every row has been read. If an exception is thrown
            // mid-loop, this line is skipped and the response carries no set, not a partial one.
            if (Objects.equals(1, returnType)) {
                response.setUdfpSet(udfpSet);
            }
        } catch (Exception e) {
            // Exceptions are logged at warn level and not rethrown. A caller therefore cannot tell
            // a failed query from an empty one.
            logger.warn("PermRoleHelper.wrapUserDimFieldPermResult error", e);
        }
        return response;
    }

    /**
     * 通过授权用户组&普通角色按字段类型查询字段权限数据（用户-维度-数据字段）
     */
    private static GetUserDimFieldPermResp usrGrpComRoleFieldTypeFps(GetUserDimFieldPermReq req, Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
        long start = System.currentTimeMillis();
        // 取出所有的组装查询sql
        SqlBuilder sb = new SqlBuilder();
        // These column names must match the names the wrapper reads by string: fuserid, fappid,
        // fentnum, fdimtype, fdimid, fincludesub, fcontrolfieldtype and fcontrolmode. Here the
        // dimension columns come straight from the user group role table, so no aliases are
        // needed.
        sb.append("select b.fuserid, d.fappid, d.fentnum, a.fdimtype, a.fdimid, "
            + " a.fincludesub, e.fcontrolfieldtype, e.fcontrolmode", new Object[0]);

        sb.append(" from t_perm_usrgrprole a", new Object[0]);
        // 用户组成员
        sb.append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid", new Object[0]);
        // 角色字段权限方案分配
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid", new Object[0]);
        // 字段权限方案
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid", new Object[0]);

        // Joining on kk.fenable='1' keeps only enabled roles. Grants through a disabled role
        // produce no rows.
        sb.append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ", new Object[0]);

        // 字段来源为'1'，并且权限方案启用
        sb.append(" where e.ffieldfrom = '1' and e.fenable = '1' ", new Object[0]);

        // 查询条件
        // 授权用户
        Set<Long> userIdSet = req.getUserIdSet();
        // Each filter below is added only when its set is non-null and non-empty. An empty set
        // means no restriction on that column, not a match on nothing. Values are bound as
        // parameters through appendIn.
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and b.fuserid ", userIdSet.toArray());
        }
        // 应用标识
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            sb.appendIn(" and d.fappid ", appIdSet.toArray());
        }
        // 数据实体
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            sb.appendIn(" and d.fentnum ", entityNumSet.toArray());
        }
        // 维度类型
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            sb.appendIn(" and a.fdimtype ", dimTypeSet.toArray());
        }
        // 维度ID
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and a.fdimid ", dimIdSet.toArray());
        }

        // The wrapper's first argument is the algo key used for the DataSet query, and here it is
        // the method's own qualified name. entItemClassFieldMap is passed through, and the wrapper
        // may fill it.
        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResultWithFieldType("PermRoleHelper.usrGrpComRoleFieldTypeFps", req, sb, entItemClassFieldMap);

        long usedTime = System.currentTimeMillis() - start;
        // Only calls slower than 100 ms are logged. Faster calls leave no trace.
        if (usedTime > 100L) {
            logger.info("\n{}_timeused，{}ms", "PermRoleHelper_usrGrpComRoleFieldTypeFps", usedTime);
        }

        return resp;
    }

    /**
     * 通过授权用户组&业务角色按字段类型查询字段权限数据（用户-维度-数据字段）
     */
    private static GetUserDimFieldPermResp usrGrpBizComRoleFieldTypeFps(GetUserDimFieldPermReq req, Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
        long start = System.currentTimeMillis();
        // 取出所有的组装查询sql
        SqlBuilder sb = new SqlBuilder();
        // For business roles, the dimension and include-sub flag come from the business role org
        // range (c). They are aliased to fdimid and fincludesub so the shared wrapper can read the
        // same column names.
        sb.append("select b.fuserid, d.fappid, d.fentnum, c.fdimtype, c.forgid fdimid, "
            + " c.fisincludesuborg fincludesub, e.fcontrolfieldtype, e.fcontrolmode", new Object[0]);
        sb.append(" from t_perm_usrgrpbizrole a", new Object[0]);
        // 用户组成员
        sb.append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid", new Object[0]);
        // 业务角色组织范围
        sb.append(" inner join t_perm_bizroleorg c on a.fbizroleid = c.fid", new Object[0]);
        // 业务角色关联的普通角色
        sb.append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = a.fbizroleid", new Object[0]);
        // 角色字段权限方案分配
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = bcr.froleid", new Object[0]);
        // 字段权限方案
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid", new Object[0]);
        // The enabled-role check is made against the ordinary role linked to the business role
        // (bcr.froleid), not against the business role itself.
        sb.append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ", new Object[0]);

        // 字段来源为'1'，并且权限方案启用
        sb.append(" where e.ffieldfrom = '1' and e.fenable = '1' ", new Object[0]);

        // 查询条件
        // 业务角色
        Long singleBizRoleId = req.getSingleBizRoleId();
        // The business role filter is applied only for a positive id. Null, 0 or a negative id
        // leaves all business roles in scope.
        if (null != singleBizRoleId && singleBizRoleId > 0) {
            sb.append(" and a.fbizroleid = ? ", new Object[]{singleBizRoleId});
        }
        // 授权用户
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and b.fuserid ", userIdSet.toArray());
        }
        // 应用标识
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            sb.appendIn(" and d.fappid ", appIdSet.toArray());
        }
        // 数据实体
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            sb.appendIn(" and d.fentnum ", entityNumSet.toArray());
        }
        // 维度类型
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // The dimension filters here target c, because that is where this query's fdimtype and
            // fdimid come from.
            sb.appendIn(" and c.fdimtype ", dimTypeSet.toArray());
        }
        // 维度ID
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and c.forgid ", dimIdSet.toArray());
        }

        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResultWithFieldType("PermRoleHelper.usrGrpBizComRoleFieldTypeFps", req, sb, entItemClassFieldMap);

        long usedTime = System.currentTimeMillis() - start;
        if (usedTime > 100L) {
            logger.info("\n{}_timeused，{}ms", "PermRoleHelper_usrGrpBizComRoleFieldTypeFps", usedTime);
        }

        return resp;
    }

    /**
     * 通过授权用户&普通角色按字段类型查询字段权限数据（用户-维度-数据字段）
     */
    private static GetUserDimFieldPermResp userComRoleFieldTypeFps(GetUserDimFieldPermReq req, Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
        long start = System.currentTimeMillis();
        // 取出所有的组装查询sql
        SqlBuilder sb = new SqlBuilder();
        // A direct user role row already carries its org and include-sub flag. So no user group
        // join is needed, and the org columns are aliased to the shared names.
        sb.append("select a.fuserid, d.fappid, d.fentnum, a.fdimtype, a.forgid fdimid, "
            + " a.fisincludesuborg fincludesub, e.fcontrolfieldtype, e.fcontrolmode", new Object[0]);

        sb.append(" from t_perm_userrole a", new Object[0]);
        // 角色字段权限方案分配
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid", new Object[0]);
        // 字段权限方案
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid", new Object[0]);
        sb.append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ", new Object[0]);

        // 字段来源为'1'，并且权限方案启用
        sb.append(" where e.ffieldfrom = '1' and e.fenable = '1' ", new Object[0]);

        // 查询条件
        // 授权用户
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and a.fuserid ", userIdSet.toArray());
        }
        // 应用标识
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            sb.appendIn(" and d.fappid ", appIdSet.toArray());
        }
        // 数据实体
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            sb.appendIn(" and d.fentnum ", entityNumSet.toArray());
        }
        // 维度类型
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            sb.appendIn(" and a.fdimtype ", dimTypeSet.toArray());
        }
        // 维度ID
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and a.forgid ", dimIdSet.toArray());
        }

        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResultWithFieldType("PermRoleHelper.userComRoleFieldTypeFps", req, sb, entItemClassFieldMap);

        long usedTime = System.currentTimeMillis() - start;
        if (usedTime > 100L) {
            logger.info("\n{}_timeused，{}ms", "PermRoleHelper_userComRoleFieldTypeFps", usedTime);
        }

        return resp;
    }

    /**
     * 通过授权用户&业务角色按字段类型查询字段权限数据（用户-维度-数据字段）
     */
    private static GetUserDimFieldPermResp userBizComRoleFieldTypeFps(GetUserDimFieldPermReq req, Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
        long start = System.currentTimeMillis();
        // 取出所有的组装查询sql
        SqlBuilder sb = new SqlBuilder();
        // Direct user and business role path. The dimension comes from the business role org (b),
        // and the field scheme is reached through the linked ordinary role (c).
        sb.append("select a.fuserid, d.fappid, d.fentnum, b.fdimtype, b.forgid fdimid, "
            + " b.fisincludesuborg fincludesub, e.fcontrolfieldtype, e.fcontrolmode", new Object[0]);
        sb.append(" from t_perm_userbizrole a", new Object[0]);
        // 业务角色组织范围
        sb.append(" inner join t_perm_bizroleorg b on a.fbizroleid = b.fid", new Object[0]);
        // 业务角色关联的普通角色
        sb.append(" inner join t_perm_bizrolecomrole c on c.fid = a.fbizroleid", new Object[0]);
        // 角色字段权限方案分配
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = c.froleid", new Object[0]);
        // 字段权限方案
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid", new Object[0]);
        sb.append(" inner join t_perm_role kk on kk.fid = c.froleid and kk.fenable='1' ", new Object[0]);

        // 字段来源为'1'，并且权限方案启用
        sb.append(" where e.ffieldfrom = '1' and e.fenable = '1' ", new Object[0]);

        // 查询条件
        // 业务角色
        Long singleBizRoleId = req.getSingleBizRoleId();
        // The same positive-only rule for singleBizRoleId applies here as in the user group
        // variant.
        if (null != singleBizRoleId && singleBizRoleId > 0) {
            sb.append(" and a.fbizroleid = ? ", new Object[]{singleBizRoleId});
        }
        // 授权用户
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and a.fuserid ", userIdSet.toArray());
        }
        // 应用标识
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            sb.appendIn(" and d.fappid ", appIdSet.toArray());
        }
        // 数据实体
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            sb.appendIn(" and d.fentnum ", entityNumSet.toArray());
        }
        // 维度类型
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            sb.appendIn(" and b.fdimtype ", dimTypeSet.toArray());
        }
        // 维度ID
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and b.forgid ", dimIdSet.toArray());
        }

        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResultWithFieldType("PermRoleHelper.userBizComRoleFieldTypeFps", req, sb, entItemClassFieldMap);

        long usedTime = System.currentTimeMillis() - start;
        if (usedTime > 100L) {
            logger.info("\n{}_timeused，{}ms", "PermRoleHelper_userBizComRoleFieldTypeFps", usedTime);
        }

        return resp;
    }

    /**
     * 按照字段类型返回字段数据权限
     */
    private static GetUserDimFieldPermResp wrapUserDimFieldPermResultWithFieldType(String algoKey, GetUserDimFieldPermReq req,
        SqlBuilder sb, Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
        // The response is built first for the same reason as in wrapUserDimFieldPermResult: on
        // failure an empty response is returned instead of an exception.
        GetUserDimFieldPermResp response = new GetUserDimFieldPermResp();
        try {
            // 用户维度字段权限集合
            Set<UserDimFieldPerm> udfpSet = null;
            UserDimFieldPerm one = null;
            // 完整取值
            Integer returnType = req.getReturnType();
            // Only a return type of 1 builds the set. Other values still run the query and resolve
            // field names, but nothing is collected.
            if (Objects.equals(1, returnType)) {
                udfpSet = new HashSet<>(8);
            }

            Set<String> entityNumSet = req.getEntityNumSet();
            // 数据实体
            String fentnum = null;
            // 字段名
            Set<String> fieldNameSet = null;

            // The query result is read twice. A copy is scanned first, only to decide whether the
            // entity field map must be loaded. The original ds is then read from its first row to
            // build the results.
            try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.permission, sb).distinct();) {

                try (DataSet copy = ds.copy()) {
                    // 遇到首条有效记录时，按需加载实体字段分类映射
                    while (copy.hasNext()) {
                        Row row = copy.next();
                        String fappid = row.getString("fappid");
                        fentnum = row.getString("fentnum");

                        String fcontrolfieldtype = row.getString("fcontrolfieldtype");
                        // Rows missing the control field type, entity number or app id are skipped
                        // in both passes, because no field names can be resolved for them.
                        if (StringUtils.isEmpty(fcontrolfieldtype) || StringUtils.isEmpty(fentnum) || StringUtils.isEmpty(fappid)) {
                            continue;
                        }
                        // The map is loaded at most once per call, and only if at least one usable
                        // row exists. It is loaded only when the caller's map is empty and the
                        // request names entities. putAll writes into the caller's map, so that map
                        // must be mutable, and a map filled on one call is reused by later calls.
                        // Loading uses the request's whole entity set, not just this row's entity.
                        if (CollectionUtils.isEmpty(entItemClassFieldMap) && !CollectionUtils.isEmpty(entityNumSet)) {
                            entItemClassFieldMap.putAll(FormHelper.getEntityItemClassFieldMap(entityNumSet));
                        }
                        // The break ends the first pass at the first usable row. Its only job is
                        // to trigger the map load.
                        break;
                    }

                    while (ds.hasNext()) {
                        Row row = ds.next();

                        String fappid = row.getString("fappid");
                        fentnum = row.getString("fentnum");
                        String fcontrolfieldtype = row.getString("fcontrolfieldtype");
                        if (StringUtils.isEmpty(fcontrolfieldtype) || StringUtils.isEmpty(fentnum) || StringUtils.isEmpty(fappid)) {
                            continue;
                        }
                        // 根据字段类型和实体编码获取具体字段
                        fieldNameSet = FormHelper.getFieldNameSetByType(fentnum, fcontrolfieldtype, entItemClassFieldMap);

                        // A type that resolves to no fields for this entity yields no permission
                        // objects for the row.
                        if (CollectionUtils.isEmpty(fieldNameSet)) {
                            continue;
                        }
                        // 按行组装
                        Long fuserid = row.getLong("fuserid");
                        String fdimtype = row.getString("fdimtype");
                        Long fdimid = row.getLong("fdimid");
                        String fincludesub = row.getString("fincludesub");
                        // As in the other wrapper, the flag is TRUE only for exactly "1".
                        Boolean includeSub = StringUtils.isNotEmpty(fincludesub) && Objects.equals("1", fincludesub) ? Boolean.TRUE : Boolean.FALSE;
                        String fcontrolmode = row.getString("fcontrolmode");

                        // One row fans out into one object per resolved field. For example, a row
                        // whose type resolves to {name, amount} yields two UserDimFieldPerm
                        // objects that differ only in fieldName.
                        for (String fieldName : fieldNameSet) {
                            if (Objects.equals(1, returnType)) {
                                one = new UserDimFieldPerm();
                                one.setUserId(fuserid);
                                one.setAppId(fappid);
                                one.setEntityNumber(fentnum);
                                one.setDimType(fdimtype);
                                one.setDimId(fdimid);
                                one.setIncludeSub(includeSub);
                                one.setFieldName(fieldName);
                                one.setControlMode(fcontrolmode);
                                udfpSet.add(one);
                            }
                        }

                    }
                    // The set is attached only after both passes complete without an exception.
                    if (Objects.equals(1, returnType)) {
                        response.setUdfpSet(udfpSet);
                    }
                }
            }
        } catch (Exception e) {
            // Failures, including those from FormHelper, are logged and swallowed, so the caller
            // receives a response without a set.
            logger.warn("PermRoleHelper.wrapUserDimFieldPermResultWithFieldType error", e);
        }
        return response;
    }

    /**
     * 查询角色id对应的角色功能权限id(roleid:rolepermid)
     */
    public static Map<String, String> getRoleIdRolePermIdMap(Set<String> roleIdSet) {
        // A null or empty input returns an empty, mutable map without running a query.
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return new HashMap<>(1);
        }
        List<QFilter> qFilterList = new ArrayList<>(10);

        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            qFilterList.add(new QFilter("roleid", "in", roleIdSet));
        }
        // Fetches the id and roleid of every perm_roleperm record whose roleid is in the given
        // set.
        DynamicObjectCollection doc = QueryServiceHelper.query("perm_roleperm", "id, roleid", qFilterList.toArray(new QFilter[qFilterList.size()]));
        if (CollectionUtils.isEmpty(doc)) {
            return new HashMap<>(1);
        }
        // The map is sized to the row count, because each role may contribute only one entry.
        Map<String, String> map = new HashMap<>(doc.size());
        for (DynamicObject dyn : doc) {
            String rolepermId = dyn.getString("id");
            String roleid = dyn.getString("roleid");
            String exist = map.get(roleid);
            // Each role may have at most one role permission record. For rows (r1,p1), (r2,p2),
            // (r1,p3), the third row finds p1 already stored and throws, so the whole call fails
            // and no map is returned. The check tests the stored value, so a duplicate whose first
            // id was empty is not detected.
            if (StringUtils.isNotEmpty(exist)) {
                throw new KDBizException("rolepermId is more than one.");
            }
            map.put(roleid, rolepermId);
        }

        // Keys are role ids and values are role permission ids, both as strings. Roles with no
        // record are absent from the map.
        return map;
    }
}
