/*
 * Reads and updates role data for the permission cache: role base records, users and user groups
 * assigned to roles, enable flags, role number-to-id lookups, and the dimension types a role
 * touches. getList is the main entry point. It loads base rows through getComRoleBaseMap, then
 * fills only the permission sections named in the request's query range, joining them by role id.
 * Dimension types come from two sources that getRoleDimTypeSetMap merges: dimensions recorded on
 * user-role rows, and dimensions implied by the business objects granted to the role. Values are
 * bound as parameters. The one free-text SQL fragment, an order-by clause, is checked against
 * ORDER_BY_PATTERN first.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.PermissionControlType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.enums.ComRoleContentEnum;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.req.ComRoleEnableChangeReq;
import kd.bos.permission.model.perm.req.GetComRoleListReq;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class PermRoleHelper {

    /**
     * Accepts one or more comma-separated column references. Each starts with a letter or
     * underscore, continues with letters, digits, underscores or dots, and may be followed by asc
     * or desc in any case. Example: "t.froleid desc, u.ftruename" matches, while "froleid desc; x"
     * or "1" does not.
     */
    private static final Pattern ORDER_BY_PATTERN = Pattern.compile(
            "^\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?(\\s*,\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?)*\\s*$");

    /**
     * Guard for an orderBy argument that is concatenated into SQL text rather than bound. Any
     * string not matching ORDER_BY_PATTERN throws IllegalArgumentException before the query is
     * built. The input is returned unchanged so it can be appended inline.
     */
    private static String checkOrderBy(String orderBy) {
        if (!ORDER_BY_PATTERN.matcher(orderBy).matches()) {
            throw new IllegalArgumentException("invalid orderBy: " + orderBy);
        }
        return orderBy;
    }

    /**
     * 查询角色基本信息Map
     *
     * @param roleIdSet 角色id集合
     * @param req       查询参数 [name、dimTypeId、number、isEnable]
     * @return 角色基本信息Map
     */
    public static Map<String, ComRole> getComRoleBaseMap(Set<String> roleIdSet, GetComRoleListReq req) {
        // Filters are added only for supplied values. A null or empty roleIdSet sets no id limit,
        // and a null req leaves the list empty, so every role is read.
        List<QFilter> qfilterList = new ArrayList<>(10);
        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            qfilterList.add(new QFilter("id", "in", roleIdSet));
        }
        if (null != req) {
            String name = req.getName();
            if (StringUtils.isNotEmpty(name)) {
                // Name and number use a contains match: name "fin" becomes like "%fin%".
                qfilterList.add(new QFilter("name", "like", String.format("%s%s%s", "%", name, "%")));
            }
            String dimTypeId = req.getDimTypeId();
            if (StringUtils.isNotEmpty(dimTypeId)) {
                qfilterList.add(new QFilter("dimtypeid", "=", dimTypeId));
            }
            String number = req.getNumber();
            if (StringUtils.isNotEmpty(number)) {
                qfilterList.add(new QFilter("number", "like", String.format("%s%s%s", "%", number, "%")));
            }
            boolean enable = req.isEnable();
            // When req is present this filter is always applied, because isEnable is a primitive
            // boolean. A request with enable false therefore returns only disabled roles, never
            // both kinds.
            qfilterList.add(new QFilter("enable", "=", enable ? "1" : "0"));
        }

        // Sorted by modifytime desc. The LinkedHashMap below keeps this order, and getList passes
        // it on to its result.
        try (DataSet ds = QueryServiceHelper.queryDataSet("PermRoleHelper.getComRoleBaseMap",
                "perm_role",
                "id, roletype, number, name, bizdomain, createtime, creator, modifytime, modifier, status, enable, group, issystem, remark, dimtypeid, createadmingrp, usescope",
                qfilterList.toArray(new QFilter[qfilterList.size()]),
                "modifytime desc")) {
            Map<String, ComRole> map = new LinkedHashMap<>(8);
            ComRole comRole = null;
            while (ds.hasNext()) {
                Row row = ds.next();

                comRole = new ComRole();
                String id = row.getString("id");
                comRole.setId(id);
                comRole.setType(row.getString("roletype"));
                comRole.setNumber(row.getString("number"));
                comRole.setBizDomainId(row.getString("bizdomain"));
                // The timestamp is copied into a java.util.Date; a null column stays null.
                comRole.setCreateTime(null == row.getTimestamp("createtime") ? null : new Date(row.getTimestamp("createtime").getTime()));
                comRole.setCreatorId(row.getString("creator"));
                comRole.setModifyTime(null == row.getTimestamp("modifytime") ? null : new Date(row.getTimestamp("modifytime").getTime()));
                comRole.setModifierId(row.getString("modifier"));
                comRole.setStatus(row.getString("status"));
                String enable = row.getString("enable");
                // The enable column is text. Null, empty, a single space and "0" all count as
                // disabled, so "1" gives true and " " gives false.
                comRole.setEnable(!StringUtils.isEmpty(enable) && !" ".equals(enable) && !"0".equals(enable));
                comRole.setGroupId(row.getString("group"));
                comRole.setSystem(row.getBoolean("issystem"));
                comRole.setRemark(row.getString("remark"));
                comRole.setName(row.getString("name"));
                comRole.setDimTypeId(row.getString("dimtypeid"));
                comRole.setCreateAdminGrp(row.getString("createadmingrp"));
                comRole.setUseScope(row.getString("usescope"));

                // Keyed by id; a repeated id would replace the earlier value but keep its original
                // position.
                map.put(id, comRole);
            }
            return map;
        }
    }

    /**
     * 获取角色已分配用户真实姓名Set集合
     *
     * @param comRoleIdSet 角色id集合
     * @return 角色已分配用户真实姓名Set集合
     */
    public static Map<String, Set<String>> getComRoleIdAssignedUTrueNameMap(Set<String> comRoleIdSet) {
        // Builds on the list variant and turns each list into a HashSet, so a name on several rows
        // for one role is kept once and row order is lost. A null or empty list result gives a new
        // empty map.
        Map<String, List<String>> comRoleIdAssignedUTrueNameListMap = getComRoleIdAssignedUTrueNameListMap(comRoleIdSet);
        if (null == comRoleIdAssignedUTrueNameListMap || comRoleIdAssignedUTrueNameListMap.isEmpty()) {
            return new HashMap<>(0);
        }

        Map<String, Set<String>> map = new HashMap<>(8);
        for (Entry<String, List<String>> one : comRoleIdAssignedUTrueNameListMap.entrySet()) {
            map.put(one.getKey(), new HashSet<>(one.getValue()));
        }
        return map;
    }

    /**
     * 获取角色已分配用户真实姓名List集合（多语言）
     *
     * @param comRoleIdSet 角色id集合
     * @return 角色已分配用户真实姓名List集合
     */
    public static Map<String, List<String>> getComRoleIdAssignedUTrueNameListMap(Set<String> comRoleIdSet) {
        // No row limit and no ordering.
        return getComRoleIdAssignedUTrueNameListMap(comRoleIdSet, null, null);
    }

    /**
     * 获取角色已分配用户真实姓名List集合（多语言）
     *
     * @param comRoleIdSet 角色id集合
     * @param topN         前top条
     * @param orderBy      排序
     * @return 角色已分配用户真实姓名List集合
     */
    public static Map<String, List<String>> getComRoleIdAssignedUTrueNameListMap(Set<String> comRoleIdSet, Integer topN, String orderBy) {
        List<Object> paramList = new ArrayList<>(6);
        // Current request language, bound as the first parameter for the localized-name join.
        String langStr = RequestContext.get().getLang().toString();

        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        // The top clause goes straight after select and is added only for a positive topN; null or
        // 0 returns all rows. Example: topN 5 yields "select  top 5  t.froleid,...".
        if (null != topN && topN > 0) {
            sb.append(" top ").append(topN);
        }
        sb.append(" t.froleid,u.ftruename,ul.ftruename name_l ");
        sb.append(" from t_perm_userrole t ");
        sb.append(" inner join t_sec_user u on t.fuserid = u.fid ");
        // Left join, so users with no name row in the current locale still appear, with name_l
        // null.
        sb.append(" left join t_sec_user_l ul on u.fid = ul.fid and ul.flocaleid = ? ");
        paramList.add(langStr);
        sb.append(" where 1=1 ");
        // 1.角色id集合
        if (!CollectionUtils.isEmpty(comRoleIdSet)) {
            // wrapInParam receives a copy of the id set and the shared paramList, which already
            // holds the locale. Its returned text goes inside in (...). If the set is empty, or
            // the text comes back empty, no role filter is added and rows for all roles are read.
            String inStr = SqlUtil.wrapInParam(comRoleIdSet.stream().map(x -> x).collect(Collectors.toSet()),
                    paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and t.froleid in (").append(inStr).append(") ");
            }
        }
        // 2.排序
        if (StringUtils.isNotEmpty(orderBy)) {
            // Validated before appending, so rejected text throws before any query runs.
            sb.append(" order by ").append(checkOrderBy(orderBy));
        }
        return DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[]{paramList.size()}),
                new ResultSetHandler<Map<String, List<String>>>() {
                    @Override
                    public Map<String, List<String>> handle(ResultSet rs) throws Exception {
                        Map<String, List<String>> map = new HashMap<>(8);
                        while (rs.next()) {
                            String roleId = rs.getString("froleid");

                            // The localized name wins; an empty or null name_l falls back to the
                            // base ftruename.
                            String ftruename = rs.getString("name_l");
                            if (StringUtils.isEmpty(ftruename)) {
                                ftruename = rs.getString("ftruename");
                            }
                            // One entry per joined row. Repeated names stay in the list, and the
                            // list follows the row order, which is the given orderBy when one is
                            // supplied.
                            map.computeIfAbsent(roleId, k -> new ArrayList<>(10)).add(ftruename);
                        }
                        return map;
                    }
                });
    }

    /**
     * 获取角色已分配用户组名称Set集合（多语言组名）
     *
     * @param comRoleIdSet 角色id集合
     * @return 角色已分配用户组名称Set集合
     */
    public static Map<String, Set<String>> getComRoleIdAssignedUgNameMap(Set<String> comRoleIdSet) {
        // Same deduplication as the user-name set variant: each list becomes a HashSet per role.
        Map<String, List<String>> comRoleIdAssignedUgNameListMap = getComRoleIdAssignedUgNameListMap(comRoleIdSet);
        if (null == comRoleIdAssignedUgNameListMap || comRoleIdAssignedUgNameListMap.isEmpty()) {
            return new HashMap<>(0);
        }

        Map<String, Set<String>> map = new HashMap<>(8);
        for (Entry<String, List<String>> one : comRoleIdAssignedUgNameListMap.entrySet()) {
            map.put(one.getKey(), new HashSet<>(one.getValue()));
        }
        return map;
    }

    /**
     * 获取角色已分配用户组名称List集合（多语言组名）
     *
     * @param comRoleIdSet 角色id集合
     * @return 角色已分配用户组名称List集合
     */
    public static Map<String, List<String>> getComRoleIdAssignedUgNameListMap(Set<String> comRoleIdSet) {
        String langStr = RequestContext.get().getLang().toString();

        // SqlBuilder binds langStr through the append overload that takes a parameter, and
        // appendIn binds each role id.
        SqlBuilder sb = new SqlBuilder();
        sb.append("select a.froleid , b.fname , bL.fname bLName ");
        sb.append(" from t_perm_usrgrprole a ");
        sb.append(" inner join t_sec_usergroup b on a.fusrgrpid = b.fid ");
        sb.append(" left join t_sec_usergroup_l bL on bL.fid = b.fid ").append(" and bL.flocaleid = ? ", langStr);
        sb.append(" where 1=1 ");
        // With a null or empty set there is no role filter, and all role-to-group rows are read.
        if (null != comRoleIdSet && !comRoleIdSet.isEmpty()) {
            sb.appendIn(" and a.froleid ", comRoleIdSet.toArray());
        }

        return DB.query(DBRoute.permission, sb, new ResultSetHandler<Map<String, List<String>>>() {
            @Override
            public Map<String, List<String>> handle(ResultSet rs) throws Exception {
                Map<String, List<String>> map = new HashMap<>(8);
                while (rs.next()) {
                    String roleId = rs.getString("froleid");
                    // The localized group name is used first, with the base fname when it is
                    // empty.
                    String bLName = rs.getString("bLName");
                    if (StringUtils.isEmpty(bLName)) {
                        bLName = rs.getString("fname");
                    }
                    map.computeIfAbsent(roleId, k -> new ArrayList<>(10)).add(bLName);
                }
                return map;
            }
        });
    }

    /**
     * 角色启用/禁用
     *
     * @param req 参数
     */
    public static void enableChange(ComRoleEnableChangeReq req) {

        // A null or empty id set ends the call without touching the database.
        Set<String> roleIdSet = req.getRoleIdSet();
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return;
        }
        boolean enable = req.isEnable();

        // 角色id以占位符传入
        String roleIdStr = roleIdSet.stream().map(x -> "?").collect(Collectors.joining(","));

        StringBuilder sb = new StringBuilder();
        sb.append("update t_perm_role set fenable = ?, fmodifytime = ?, fmodifierid = ? where fid in (").append(roleIdStr).append(") ");

        // Parameter order must match the placeholders: enable flag as "1" or "0", current time,
        // current user id, then the ids in the set's iteration order.
        List<Object> paramList = new ArrayList<>(roleIdSet.size() + 3);
        paramList.add(enable ? "1" : "0");
        paramList.add(new Date());
        paramList.add(RequestContext.get().getCurrUserId());
        paramList.addAll(roleIdSet);

        // A single update statement covers all ids.
        DB.execute(DBRoute.basedata, sb.toString(), paramList.toArray());

    }

    /**
     * 查询角色列表
     *
     * @param req 角色列表请求对象
     * @return 角色列表
     */
    public static List<ComRole> getList(GetComRoleListReq req) {

        // 1.角色基本信息
        Map<String, ComRole> comRoleBaseMap = getComRoleBaseMap(req.getComRoleIdSet(), req);
        // The request itself is the filter source, so its name, number, dimension type and enable
        // value narrow the roles. The key set of the result is the id set for every later lookup.
        Set<String> roleIdSet = comRoleBaseMap.keySet();
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            // When no role matches, an empty immutable list is returned and no permission queries
            // run.
            return Collections.EMPTY_LIST;
        }

        // 2.查询内容选项
        Set<String> queryRangeSet = req.getQueryRangeSet();

        // The request must carry a query range set. Each flag below decides whether one section is
        // loaded.
        boolean containsBase = queryRangeSet.contains(ComRoleContentEnum.BASE.getType());
        boolean containsFunc = queryRangeSet.contains(ComRoleContentEnum.FUNC.getType());
        boolean containsField = queryRangeSet.contains(ComRoleContentEnum.FIELD.getType());
        // The NEWDR option drives both data-permission maps.
        boolean containsNewDr = queryRangeSet.contains(ComRoleContentEnum.NEWDR.getType());
        boolean containsNewAdminGroup = queryRangeSet.contains(ComRoleContentEnum.ADMINGROUP.getType());

        // 3.权限数据封装
        // 3.1.功能权限
        Map<String, Set<kd.bos.permission.model.perm.PermItem>> funcPermSetMap = containsFunc ? getFuncPermSetMap(roleIdSet, null) : Collections.EMPTY_MAP;

        // 3.2.字段权限
        Map<String, Set<FieldPerm>> fieldPermSetMap = containsField ? getFieldPermSetMap(roleIdSet, null) : Collections.EMPTY_MAP;

        // 3.3.数据权限-数据权限
        Map<String, Set<NewDrPerm>> newDrPermSetMap = containsNewDr ? getNewDrPermSetMap(roleIdSet, null) : Collections.EMPTY_MAP;

        // 3.4.数据权限-NewDrPrPerm
        Map<String, Set<NewDrPrPerm>> newDrPrPermSetMap = containsNewDr ? getNewDrPrPermSetMap(roleIdSet, null) : Collections.EMPTY_MAP;

        // 3.5.管理员组
        Map<String, Set<ComRoleAdminGrp>> comRoleAdminGrpSetMap = containsNewAdminGroup ? getComRoleAdminGrpSetMap(roleIdSet, null) : Collections.EMPTY_MAP;

        // Sections that were not requested use Collections.EMPTY_MAP and are set to null on every
        // role. A requested section is also null for a role whose id is not a key in its map.
        List<ComRole> list = new ArrayList<>(comRoleBaseMap.size());
        ComRole one = null;

        for (Entry<String, ComRole> comRoleBase : comRoleBaseMap.entrySet()) {

            String roleId = comRoleBase.getKey();
            ComRole value = comRoleBase.getValue();
            one = new ComRole();

            // When BASE is requested, the ComRole from the base map is reused and gains the
            // sections. Otherwise a new object carries only the id, without name, number or other
            // base fields.
            if (containsBase) {
                one = value;
            } else {
                one.setId(roleId);
            }

            one.setFuncPermSet(containsFunc ? funcPermSetMap.get(roleId) : null);
            one.setFieldPermSet(containsField ? fieldPermSetMap.get(roleId) : null);
            one.setNewDrPermSet(containsNewDr ? newDrPermSetMap.get(roleId) : null);
            one.setNewDrPrPermSet(containsNewDr ? newDrPrPermSetMap.get(roleId) : null);
            one.setComRoleAdminGrpSet(containsNewAdminGroup ? comRoleAdminGrpSetMap.get(roleId) : null);

            // Result order follows the base map, most recently modified first.
            list.add(one);
        }
        return list;
    }

    /**
     * Maps role number to id for the given numbers; numbers with no role are absent. Null or empty
     * input returns an immutable empty map without querying. If two rows share a number, the row
     * read last wins.
     */
    public static Map<String, String> getRoleNumIdMap(Set<String> roleNumSet) {

        if (null == roleNumSet || roleNumSet.isEmpty()) {
            return Collections.emptyMap();
        }

        SqlBuilder sb = new SqlBuilder();
        sb.append("select fid, fnumber from t_perm_role ");
        sb.appendIn(" where fnumber ", roleNumSet.toArray());

        return DB.query(DBRoute.basedata, sb, new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws Exception {
                Map<String, String> map = new HashMap<>(8);
                while (rs.next()) {
                    map.put(rs.getString("fnumber"), rs.getString("fid"));
                }
                return map;
            }
        });
    }

    /**
     * Merges two dimension sources per role. With includeFormDim it takes the dimension-type keys
     * from getRoleDimTypeEntityMap; with includeAssignedDim it takes the dim types on the role's
     * user assignments. When both flags are false the result is empty. Roles with no dimension in
     * the chosen sources get no key.
     */
    public static Map<String, Set<String>> getRoleDimTypeSetMap(Set<String> roleIdSet, boolean includeAssignedDim, boolean includeFormDim) {

        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return new HashMap<>(1);
        }

        Map<String, Set<String>> resultMap = new HashMap<>(roleIdSet.size());

        if (includeFormDim) {
            // A null dimTypeSet asks for all dimension types.
            Map<String, Map<String, Set<Entity>>> roleDimTypeEntityMap = getRoleDimTypeEntityMap(roleIdSet, null);
            for (Entry<String, Map<String, Set<Entity>>> roleDimTypeEntity : roleDimTypeEntityMap.entrySet()) {
                Map<String, Set<Entity>> value = roleDimTypeEntity.getValue();
                for (Entry<String, Set<Entity>> dimTypeEntityMap : value.entrySet()) {
                    resultMap.computeIfAbsent(roleDimTypeEntity.getKey(), k -> new HashSet<>(8)).add(dimTypeEntityMap.getKey());
                }
            }
        }

        if (includeAssignedDim) {
            Map<String, Set<String>> roleDimTypeSetMapByAssinedDim = getRoleDimTypeSetMapByAssinedDim(roleIdSet);
            for (Entry<String, Set<String>> roleDimTypeEntity : roleDimTypeSetMapByAssinedDim.entrySet()) {
                resultMap.computeIfAbsent(roleDimTypeEntity.getKey(), k -> new HashSet<>(8)).addAll(roleDimTypeEntity.getValue());
            }
        }

        return resultMap;
    }

    /**
     * 角色已分配的维度类型集合
     * @param roleIdSet 角色id集合
     * @return < 角色id-维度类型id集合 > map
     */
    private static Map<String, Set<String>> getRoleDimTypeSetMapByAssinedDim(Set<String> roleIdSet) {
        // No user filter, so assignments of all users of the roles count.
        return getRoleDimTypeSetMapByAssined(roleIdSet, null);
    }

    /**
     * 角色已分配的维度类型集合
     * @param roleIdSet 角色id集合
     * @param userIdSet 用户id集合
     * @return < 角色id-维度类型id集合 > map
     */
    public static Map<String, Set<String>> getRoleDimTypeSetMapByAssined(Set<String> roleIdSet, Set<Long> userIdSet) {

        // Returns empty only when both sets are empty. With one set given, the query filters on it
        // alone; with both, the conditions are combined with and.
        if ((null == roleIdSet || roleIdSet.isEmpty()) && (null == userIdSet || userIdSet.isEmpty())) {
            return new HashMap<>(1);
        }

        SqlBuilder sb = new SqlBuilder();
        // distinct collapses the same role-dimension pair held by several users.
        sb.append("select distinct froleid, fdimtype from t_perm_userrole where 1=1 ");
        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            sb.appendIn(" and froleid ", roleIdSet.toArray());
        }
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and fuserid ", userIdSet.toArray());
        }

        return DB.query(DBRoute.basedata, sb, new ResultSetHandler<Map<String, Set<String>>>() {
            @Override
            public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
                Map<String, Set<String>> map = new HashMap<>(8);
                while (rs.next()) {
                    // A set per role collects each dimension type once.
                    map.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>(8)).add(rs.getString("fdimtype"));
                }
                return map;
            }
        });
    }

    /**
     * 获取 角色id-维度类型id-业务对象集合 Map
     *
     * @param roleIdSet 角色
     * @param dimTypeSet 维度id，null：查询所有维度
     * @return 角色id-维度类型id-业务对象集合
     */
    public static Map<String, Map<String, Set<Entity>>> getRoleDimTypeEntityMap(Set<String> roleIdSet, Set<String> dimTypeSet) {
        // 1.角色id集合
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return new HashMap<>(0);
        }

        // 2.角色分配的业务对象
        Map<String, Set<String>> roleEntNumSetMap = getRoleEntNumSetMap(roleIdSet);
        // Flattens the granted entity numbers of all roles. It serves as an early exit, so the
        // lookup maps below are not loaded when no role has any granted object.
        Set<String> entNumSet = roleEntNumSetMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());

        if (null == entNumSet || entNumSet.isEmpty()) {
            return new HashMap<>(0);
        }

        // A null or empty dimTypeSet is replaced by an empty set, so dimTypeSetEmpty is true in
        // both cases and all dimensions are returned.
        dimTypeSet = null == dimTypeSet || dimTypeSet.isEmpty() ? new HashSet<>(8) : dimTypeSet;
        // true：查询所有维度
        boolean dimTypeSetEmpty = null == dimTypeSet || dimTypeSet.isEmpty();

        // 维度权限标识 - dimId map
        Map<String, String> permCtrlTypeMap = IsoDimHelper.permCtrlTypeMap();
        // appId-云信息
        Map<String, DynamicObject> allCloudMap = AppHelper.getAllCloudMap();
        // appId-appInfo
        Map<String, Map<String, Object>> appInfoMap = AppHelper.getAppInfoMap(new HashMap<>(1));
        // formId-formName
        Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
        // 业务对象编码 - 权限控制类型
        Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlTypeOptimize();

        // 3.查询角色分配的应用、业务对象
        SqlBuilder sb = new SqlBuilder();
        sb.append("select froleid, fbizappid, fentitytypeid from t_perm_rolepermdetial ");
        sb.appendIn(" where froleid ", roleIdSet.toArray());
        // Rows come ordered by app, then entity, but each HashSet does not keep that order.
        sb.append(" order by fbizappid asc, fentitytypeid asc");
        // Effectively final copy, needed to use the set inside the anonymous handler.
        Set<String> finalDimTypeSet = dimTypeSet;
        return DB.query(DBRoute.basedata, sb, new ResultSetHandler<Map<String, Map<String, Set<Entity>>>>() {
            @Override
            public Map<String, Map<String, Set<Entity>>> handle(ResultSet rs) throws Exception {
                Map<String, Map<String, Set<Entity>>> map = new HashMap<>(8);

                Entity one = null;

                // 云相关信息
                String cloudId = "", cloudNumber = "", cloudName = "";
                while (rs.next()) {
                    String fbizappid = rs.getString("fbizappid");
                    String fentitytypeid = rs.getString("fentitytypeid");

                    // 4.结果集合封装，封装结果：角色-维度类型-Entity集合
                    one = new Entity();

                    // Cloud id, number and name come from allCloudMap through the app's bizcloud
                    // reference.
                    DynamicObject cloudObj = (DynamicObject) allCloudMap.get(fbizappid);
                    if (null != cloudObj) {
                        cloudId = cloudObj.getString("bizcloud.id");
                        cloudNumber = cloudObj.getString("bizcloud.number");
                        cloudName = cloudObj.getString("bizcloud.name");
                    }
                    one.setCloudId(cloudId);
                    one.setCloudNumber(cloudNumber);
                    one.setCloudName(cloudName);

                    one.setAppId(fbizappid);

                    // App number and name are set only when the app has a non-empty info entry;
                    // otherwise they stay unset.
                    Map<String, Object> appMap = (Map<String, Object>) appInfoMap.get(fbizappid);
                    if (null != appMap && !appMap.isEmpty()) {
                        one.setAppNumber((String) appMap.get("number"));
                        one.setAppName((String) appMap.get("name"));
                    }

                    one.setEntityNumber(fentitytypeid);
                    // Entity name in the request language, or null when the form is not in the
                    // map.
                    one.setEntityName(entityNameMap.get(fentitytypeid));

                    // 4.1.根据Entity编码查询Entity对应的【维度类型】
                    PermissionControlType permissionControlType = permControlTypeMap.get(fentitytypeid);
                    if (null == permissionControlType) {
                        // Entities without a permission control type are skipped and appear under
                        // no dimension.
                        continue;
                    }
                    String curDim = permissionControlType.getDimension();
                    // An entity whose control type has no dimension falls under "bos_objecttype".
                    // Otherwise its dimension flag is mapped to a dimension id through
                    // permCtrlTypeMap, and a flag with no mapping skips the row.
                    String dimType = StringUtils.isEmpty(curDim) ? "bos_objecttype" : permCtrlTypeMap.get(curDim);
                    if (null == dimType) {
                        continue;
                    }

                    // Result nesting is role id, then dimension type id, then Entity set. A new
                    // Entity is built per row, so one object granted to two roles yields two
                    // separate instances.
                    if (dimTypeSetEmpty) {// true：查询所有维度
                        map.computeIfAbsent(rs.getString("froleid"), k -> new HashMap<>(8))
                                .computeIfAbsent(dimType, k -> new HashSet<>(8)).add(one);

                    } else {// false：只查询入参维度
                        // 判断 finalDimTypeSet是否包含 dimType
                        if (finalDimTypeSet.contains(dimType)) {
                            // Only dimensions contained in the requested set are kept.
                            map.computeIfAbsent(rs.getString("froleid"), k -> new HashMap<>(8))
                                    .computeIfAbsent(dimType, k -> new HashSet<>(8)).add(one);

                        }
                    }
                }
                return map;
            }
        });
    }
}
