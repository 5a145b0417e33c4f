/*
 * Reads and maintains data-permission rule rows in the permission tables through static DB calls,
 * and builds the "my authorized" compare types for filter grids. getUserIdList is the main read
 * path: it finds the enabled roles tied to a rule and expands them to users through
 * PermRoleHelper, then adds users linked to the rule directly. Which role tables it reads depends
 * on PermCommonUtil.hasEnableRoleDataRuleNewModel; in the other mode it goes through
 * getDataRulesId. delByComRoleIdSet uses the same switch for deletes, and the compare methods turn
 * before/after permission sets into delete, add and update lists. The class keeps no state.
 */
package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SingleOrgContextHelper;
import kd.bos.entity.filter.CompareInputType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.FilterGrid;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.product.ICoreProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class DrHelper {

    /**
     * 获取主数据范围的数据规则id列表DrETS
     *
     * @param dataRuleId 数据规则主表的fid
     */
    @Deprecated
    public static List<Long> getDataRulesId(Long dataRuleId) {
        // Null and zero both mean "no rule", so the caller gets an empty mutable list and no query
        // runs.
        if (null == dataRuleId || 0 == dataRuleId) {
            return new ArrayList<>(1);
        }

        StringBuilder sb = new StringBuilder();
        // Both subqueries take the same rule id, so the combination-entry ids referring either to
        // an entry row or to a property row of this rule are collected; UNION drops an id found by
        // both.
        sb.append("select fid from t_perm_datarules_entry where fdataruleid in (");
        sb.append(" select fid from t_perm_datarule_entry where fdataruleid = ? ");
        sb.append(")");
        sb.append(" union ");
        sb.append("select fid from t_perm_datarules_entry where fdataruleid in (");
        sb.append(" select fid from t_perm_datarule_prop where fdataruleid = ? ");
        sb.append(")");
        Object[] params = new Object[]{dataRuleId, dataRuleId};

        // The rows are read from the base route, and the ids come back in result-set order.
        List<Long> dataRulesIds = DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
                List<Long> innerList = new ArrayList<>(8);
                while (rs.next()) {
                    innerList.add(rs.getLong("fid"));
                }
                return innerList;
            }
        });
        return dataRulesIds;
    }


    /**
     * 通过DrET的数据规则id，获取到有权限的用户列表
     *
     * @param dataRuleId DRET的数据规则id
     * @return 用户列表
     */
    public static List<Long> getUserIdList(Long dataRuleId) {
        // Null or zero returns an empty list before any query runs, the same guard getDataRulesId
        // uses.
        if (null == dataRuleId || 0 == dataRuleId) {
            return new ArrayList<>(1);
        }

        // Role users and direct users are all added to this one set, so a user reached in several
        // ways appears once in the returned list.
        Set<Long> result = new HashSet<>(8);
        StringBuilder sb = new StringBuilder();
        // 1、角色
        Set<String> roleIdSet = null;
        // The flag picks which tables hold role-to-rule links; only one branch runs, and direct
        // user links are read in both modes.
        boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
        // 1.1、角色方案
        if (hasEnableRoleDataRuleNewModel) {
            // The set is created only in this branch; in the other branch it stays null when no
            // combination ids exist, and the check before role expansion skips it.
            roleIdSet = new HashSet<>(8);
            // 单据和列表
            sb.setLength(0);
            sb.append("select distinct a.froleid ");
            sb.append(" from t_perm_roledatarule a ");
            sb.append(" inner join t_perm_role b on a.froleid = b.fid and b.fenable ='1' ");
            // The Long id is written into the SQL text rather than bound, so no parameter array is
            // passed to this query.
            sb.append(" where a.fdataruleid = ").append(dataRuleId).append(" ");
            Set<String> roleIdSetFromPermItemDr = DB.query(DBRoute.permission, sb.toString(), null, new ResultSetHandler<Set<String>>() {
                @Override
                public Set<String> handle(ResultSet rs) throws Exception {
                    Set<String> set = new HashSet<>(8);
                    while (rs.next()) {
                        set.add(rs.getString("froleid"));
                    }
                    return set;
                }
            });
            // Roles from the bill/list links and the property links go into one set, so a role
            // linked both ways is expanded only once.
            roleIdSet.addAll(roleIdSetFromPermItemDr);

            // 属性字段
            sb.setLength(0);
            sb.append("select distinct a.froleid ");
            sb.append(" from t_perm_roledatarule_prop a ");
            sb.append(" inner join t_perm_role b on a.froleid = b.fid and b.fenable ='1' ");
            sb.append(" where a.fdataruleid = ").append(dataRuleId).append(" ");
            Set<String> roleIdSetFromPropDr = DB.query(DBRoute.permission, sb.toString(), null, new ResultSetHandler<Set<String>>() {
                @Override
                public Set<String> handle(ResultSet rs) throws Exception {
                    Set<String> set = new HashSet<>(8);
                    while (rs.next()) {
                        set.add(rs.getString("froleid"));
                    }
                    return set;
                }
            });
            roleIdSet.addAll(roleIdSetFromPropDr);
        } else {
            // 1.2、角色数据规则组合
            List<Long> dataRulesIds = getDataRulesId(dataRuleId);
            if (null != dataRulesIds && !dataRulesIds.isEmpty()) {
                List<String> dataRulesIdList = dataRulesIds.stream()
                        .map(String::valueOf)
                        .collect(Collectors.toList());
                // Ids are joined as plain numbers for the IN list, e.g. [11, 12] becomes "11,12".
                String dataRulesIdStr = String.join(",", dataRulesIdList);

                sb.setLength(0);
                sb.append("select distinct a.froleid ");
                sb.append(" from t_perm_roledatarules a ");
                sb.append(" inner join t_perm_role b on a.froleid = b.fid and b.fenable ='1' ");
                sb.append(" where a.fdatarulesid in (").append(dataRulesIdStr).append(")");

                roleIdSet = DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<Set<String>>() {
                    @Override
                    public Set<String> handle(ResultSet rs) throws Exception {
                        Set<String> set = new HashSet<>(8);
                        while (rs.next()) {
                            set.add(rs.getString("froleid"));
                        }
                        return set;
                    }
                });
            }
        }

        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            // Each role maps to its user-id set; all sets are flattened into result, and the role
            // keys themselves are not used.
            Map<String, Set<Long>> roleUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(roleIdSet);
            for (Map.Entry<String, Set<Long>> roleUserIdSet : roleUserIdSetMap.entrySet()) {
                result.addAll(roleUserIdSet.getValue());
            }
        }

        // 2、用户-不区分新老模式，两张表的数据都要查
        sb.setLength(0);
        // 查单据数据权限
        sb.append("select distinct fuserid from t_perm_userdatarule where fdataruleid = ? ");
        sb.append("union ");
        // 查属性字段数据权限
        sb.append("select distinct fuserid from t_perm_userdatarule_prop where fdataruleid = ? ");
        // The handler adds rows straight into the captured result set and returns null, so the
        // return value of this query is ignored.
        DB.query(DBRoute.base, sb.toString(), new Object[]{dataRuleId, dataRuleId}, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    result.add(rs.getLong("fuserid"));
                }
                return null;
            }
        });
        // The list is copied from a HashSet, so callers get no defined order.
        return new ArrayList<>(result);
    }

    /**
     * Returns fid mapped to a map with keys fnumber, fname and fentitynum; ids with no row are
     * simply absent, and an empty or null input returns an empty map without querying.
     */
    public static Map<Long, Map<String, Object>> getDataRuleMap(List<Long> dataRuleIdList) {
        if (CollectionUtils.isEmpty(dataRuleIdList)) {
            return new HashMap<>(1);
        }

        List<String> dataRuleIds = dataRuleIdList.stream()
                .map(String::valueOf)
                .collect(Collectors.toList());
        String dataRuleIdsStr = String.join(",", dataRuleIds);

        StringBuilder sb = new StringBuilder();
        sb.append("select fid, fnumber, fname, fentitynum from t_perm_datarule where fid in (").append(dataRuleIdsStr).append(")");

        return DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<Map<Long, Map<String, Object>>>() {
            @Override
            public Map<Long, Map<String, Object>> handle(ResultSet rs) throws Exception {
                // Capacity is taken from the number of requested ids, which bounds the number of
                // rows this IN query can return.
                Map<Long, Map<String, Object>> resultMap = new HashMap<>(dataRuleIdList.size());
                Map<String, Object> map = null;
                while (rs.next()) {
                    Long fid = rs.getLong("fid");
                    String fnumber = rs.getString("fnumber");
                    String fname = rs.getString("fname");
                    String fentitynum = rs.getString("fentitynum");
                    // A fresh inner map per row keeps entries from sharing state; if a fid came
                    // back twice, the later row would replace the earlier one.
                    map = new HashMap<>(3);
                    map.put("fnumber", fnumber);
                    map.put("fname", fname);
                    map.put("fentitynum", fentitynum);
                    resultMap.put(fid, map);
                }
                return resultMap;
            }
        });
    }

    /**
     * 获取主数据范围的数据规则明细数据的fid
     */
    public static Set<Long> getAllDrDetailFidSet() {
        StringBuilder sb = new StringBuilder();
        // Only rows flagged as detail rules ('1') are returned, as a set of fids.
        sb.append("select fid from t_perm_datarule where fisdetail = '1'");
        return DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                Set<Long> result = new HashSet<>(8);
                while (rs.next()) {
                    result.add(rs.getLong("fid"));
                }
                return result;
            }
        });
    }

    /**
     * Builds fid mapped to fnumber and a display name for every detail rule. The inner join on the
     * language table means a rule with no row for the current language is left out entirely.
     */
    public static Map<Long, Map<String, Object>> getAllDrDetailMap() {
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fnumber, a.fname aName, b.fname bName");
        sb.append(" from t_perm_datarule a ");
        sb.append(" inner join t_perm_datarule_l b on a.fid = b.fid and b.flocaleid=? ");
        sb.append(" where fisdetail = '1' ");

        // The language enum's name is bound as flocaleid, so the stored locale ids must match
        // those enum names.
        String langId = RequestContext.get().getLang().name();
        return DB.query(DBRoute.base, sb.toString(), new Object[]{langId}, new ResultSetHandler<Map<Long, Map<String, Object>>>() {
            @Override
            public Map<Long, Map<String, Object>> handle(ResultSet rs) throws Exception {
                Map<Long, Map<String, Object>> result = new HashMap<>(8);
                Map<String, Object> innerMap = null;
                while (rs.next()) {
                    Long fid = rs.getLong("fid");
                    String aName = rs.getString("aName");
                    String bName = rs.getString("bName");
                    String fnumber = rs.getString("fnumber");
                    innerMap = new HashMap<>(2);
                    // An empty localized name falls back to the name on the main rule row.
                    innerMap.put("fname", StringUtils.isEmpty(bName) ? aName : bName);
                    innerMap.put("fnumber", fnumber);
                    result.put(fid, innerMap);
                }
                return result;
            }
        });
    }

    /**
     * Returns a map whose two keys hold, per role id, the combination ids and the rule ids reached
     * through those combinations; both keys are present even for empty input, because
     * delRoleDataRulesByRoleIds casts them without checking.
     */
    @Deprecated
    public static Map<String, Object> getDrRulesIdAndRule0IdSetMap(Set<String> roleIdSet) {
        Map<String, Object> map = new HashMap<>(8);
        Map<String, Set<Long>> roleIdRulesIdSetMap = new HashMap<>(8);
        Map<String, Set<Long>> roleIdRule0IdSetMap = new HashMap<>(8);
        map.put("roleIdRulesIdSetMap", roleIdRulesIdSetMap);
        map.put("roleIdRule0IdSetMap", roleIdRule0IdSetMap);

        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return map;
        }
        // 角色id以参数方式传入
        String roleIdPlaceholders = roleIdSet.stream().map(roleId -> "?").collect(Collectors.joining(","));
        StringBuilder sb = new StringBuilder();
        sb.append(" select a.froleid, a.fdatarulesid,  b.fdataruleid ");
        sb.append(" from t_perm_roledatarules a ");
        // With the left join, a combination that has no entry row still yields its role and
        // combination id; the SQL NULL rule id is read by getLong as 0 and lands in the rule set.
        sb.append(" left join t_perm_datarules_entry b on a.fdatarulesid = b.fid  ");
        sb.append(" where a.froleid in (").append(roleIdPlaceholders).append(") ");
        DB.query(DBRoute.base, sb.toString(), roleIdSet.toArray(), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String froleid = rs.getString("froleid");
                    Long fdatarulesid = rs.getLong("fdatarulesid"); // 数据规则组合明细表ID
                    Long fdataruleid = rs.getLong("fdataruleid"); // 数据规则主表中的数据
                    // Rows are grouped per role; duplicate ids within a role collapse in the
                    // HashSet.
                    roleIdRulesIdSetMap.computeIfAbsent(froleid, k -> new HashSet<>()).add(fdatarulesid);
                    roleIdRule0IdSetMap.computeIfAbsent(froleid, k -> new HashSet<>()).add(fdataruleid);
                }
                return null;
            }
        });

        return map;

    }

    /**
     * Removes all rule links of the given roles, using the same new/old model switch as
     * getUserIdList. A null or empty set does nothing.
     */
    public static void delByComRoleIdSet(Set<String> roleIdSet) {
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return;
        }
        // 新老角色模式
        boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
        if (hasEnableRoleDataRuleNewModel) {
            StringBuilder sbDelRoleDataRule = new StringBuilder();
            // The placeholder string and parameter array are built once and reused for both
            // deletes, since both tables are filtered on the same role ids.
            String roleIdPlaceholders = roleIdSet.stream().map(roleId -> "?").collect(Collectors.joining(","));
            Object[] roleIdParams = roleIdSet.toArray();
            DB.execute(DBRoute.basedata, sbDelRoleDataRule.append("delete from t_perm_roledatarule where froleid in (").append(roleIdPlaceholders).append(") ").toString(), roleIdParams);

            StringBuilder sbDelRoleDataRuleProp = new StringBuilder();
            DB.execute(DBRoute.basedata, sbDelRoleDataRuleProp.append("delete from t_perm_roledatarule_prop where froleid in (").append(roleIdPlaceholders).append(") ").toString(), roleIdParams);
        } else {
            // In the other mode, the combination tables are cleaned up as well as the role links.
            DrHelper.delRoleDataRulesByRoleIds(roleIdSet);
        }
    }


    /**
     * The ids to clean up must be collected before the role links are deleted, because
     * getDrRulesIdAndRule0IdSetMap reads t_perm_roledatarules, which the first delete here empties
     * for these roles.
     */
    @Deprecated
    private static void delRoleDataRulesByRoleIds(Set<String> roleIdSet) {
        // 删除角色有关的所有数据规则组合
        Set<Long> rulesIdSet = new HashSet<>(8); // 数据规则组合明细表ID，用于清除无人使用的数据规则组合
        Set<Long> rule0IdSet = new HashSet<>(8); // 数据规则主表中的数据id，用于清除无人使用的数据规则
        Map<String, Object> drRulesIdAndRule0IdSetMap = getDrRulesIdAndRule0IdSetMap(roleIdSet);
        // The cast relies on getDrRulesIdAndRule0IdSetMap always storing a Map<String, Set<Long>>
        // under this key.
        Map<String, Set<Long>> roleIdRulesIdSetMap = (Map<String, Set<Long>>) drRulesIdAndRule0IdSetMap.get("roleIdRulesIdSetMap");
        for (Map.Entry<String, Set<Long>> roleIdRulesIdSet : roleIdRulesIdSetMap.entrySet()) {
            Set<Long> value = roleIdRulesIdSet.getValue();
            if (null != value && !value.isEmpty()) {
                rulesIdSet.addAll(value);
            }
        }
        Map<String, Set<Long>> roleIdRule0IdSetMap = (Map<String, Set<Long>>) drRulesIdAndRule0IdSetMap.get("roleIdRule0IdSetMap");
        for (Map.Entry<String, Set<Long>> roleIdRule0IdSet : roleIdRule0IdSetMap.entrySet()) {
            Set<Long> value = roleIdRule0IdSet.getValue();
            if (null != value && !value.isEmpty()) {
                rule0IdSet.addAll(value);
            }
        }

        StringBuilder sb = new StringBuilder();
        String roleIdPlaceholders = roleIdSet.stream().map(roleId -> "?").collect(Collectors.joining(","));
        // Role links go first, and only then are the collected combinations and rules removed.
        DB.execute(DBRoute.basedata, sb.append("delete from t_perm_roledatarules where froleid in (").append(roleIdPlaceholders).append(") ").toString(), roleIdSet.toArray());

        // 1、数据规则组合

        if (null != rulesIdSet && !rulesIdSet.isEmpty()) {
            // Numeric ids go into the SQL text directly, e.g. {7, 9} becomes "7,9".
            String rulesIdStr = rulesIdSet.stream().map(String::valueOf).collect(Collectors.joining(","));
            sb.setLength(0);
            // Entry rows, localized rows and then the combination header rows are deleted, all
            // keyed by the same combination ids.
            DB.execute(DBRoute.basedata, sb.append("delete from t_perm_datarules_entry where fid in (").append(rulesIdStr).append(") ").toString());
            sb.setLength(0);
            DB.execute(DBRoute.basedata, sb.append("delete from t_perm_datarules_l where fid in (").append(rulesIdStr).append(") ").toString());
            sb.setLength(0);
            DB.execute(DBRoute.basedata, sb.append("delete from t_perm_datarules where fid in (").append(rulesIdStr).append(") ").toString());
        }


        // 2、数据规则数据
        if (null != rule0IdSet && !rule0IdSet.isEmpty()) {
            String rule0IdSetStr = rule0IdSet.stream().map(String::valueOf).collect(Collectors.joining(","));
            sb.setLength(0);
            // Rule entry, property, localized and main rows are removed in that order, always by
            // fid.
            DB.execute(DBRoute.basedata, sb.append("delete from t_perm_datarule_entry where fid in (").append(rule0IdSetStr).append(") ").toString());
            sb.setLength(0);
            DB.execute(DBRoute.basedata, sb.append("delete from t_perm_datarule_prop where fid in (").append(rule0IdSetStr).append(") ").toString());
            sb.setLength(0);
            DB.execute(DBRoute.basedata, sb.append("delete from t_perm_datarule_l where fid in (").append(rule0IdSetStr).append(") ").toString());
            sb.setLength(0);
            DB.execute(DBRoute.basedata, sb.append("delete from t_perm_datarule where fid in (").append(rule0IdSetStr).append(") ").toString());

        }
    }

    /**
     * Diffs two permission sets into delete, add and update lists. The raw differences come from
     * ListUtil.removeAll in both directions, and then a delete and an add on the same app, entity
     * and permission item are merged into one update.
     */
    public static Map<String, List<NewDrPerm>> compareNewDrPerm(Set<NewDrPerm> pre, Set<NewDrPerm> after) {
        // 1、准备数据
        List<NewDrPerm> preList = new ArrayList(pre);
        List<NewDrPerm> afterList = new ArrayList(after);

        // 2、找出需要删除的
        // 只需要前面多于后面的
        List<NewDrPerm> delList_ = ListUtil.removeAll(preList, afterList);
        // A CopyOnWriteArrayList lets the loop below remove elements while streaming: each stream
        // walks a snapshot, so no ConcurrentModificationException occurs, and a removed add item
        // is absent from every later search.
        CopyOnWriteArrayList<NewDrPerm> delList = new CopyOnWriteArrayList(delList_);

        // 3、只找出需要新增的
        // 只需要后面多于前面的
        List<NewDrPerm> addList_ = ListUtil.removeAll(afterList, preList);
        CopyOnWriteArrayList<NewDrPerm> addList = new CopyOnWriteArrayList(addList_);

        List<NewDrPerm> updateList = new ArrayList(8);

        // 构建已删除的权限，且需要把二个数据库中datarule的fid写进去
        // 以应用编码、实体标识、权限项标识为准，第一个找到的，然后进行移除
        delList.stream().forEach(x -> {
            // The first add item matching app id, entity number and permission item id is paired
            // with this delete item; since that add item is then removed, each add item is paired
            // at most once.
            Optional<NewDrPerm> first = addList.stream().filter(y -> y.getAppId().equals(x.getAppId())
                    && y.getEntityNumber().equals(x.getEntityNumber())
                    && y.getPermItemId().equals(x.getPermItemId())).findFirst();
            if (first.isPresent()) {
                // updateList需要把第二个库里面数据规则fid写进去
                NewDrPerm ldr = first.get();
                // The update keeps the new object, with its new rule id in dataRuleId and the old
                // rule id as text in dataRuleName. Example: old rule 5 and new rule 9 on the same
                // item give an update with id 9 and name "5".
                ldr.setDataRuleName(String.valueOf(x.getDataRuleId()));
                updateList.add(ldr);

                // 删除和新增中去掉
                delList.remove(x);
                addList.remove(ldr);
            }
        });
        // 处理成日志要看得更清楚
        delList.stream().forEach(ldr -> {
            // For leftover deletes the old id moves into the name and the id becomes 0, e.g. id 5
            // becomes id 0, name "5". In all three lists the name therefore holds the previous
            // rule id and the id holds the new one, with 0 for "none".
            Long dataRuleId = ldr.getDataRuleId();
            ldr.setDataRuleId(0L);
            ldr.setDataRuleName(String.valueOf(dataRuleId));
        });
        addList.stream().forEach(ldr -> {
            // Adds have no previous rule, so their name is "0".
            ldr.setDataRuleName("0");
        });

        // Callers read the results under the keys delList, addList and updateList.
        Map<String, List<NewDrPerm>> map = new HashMap<>(3);
        map.put("delList", delList);
        map.put("addList", addList);
        map.put("updateList", updateList);


        return map;
    }

    /**
     * Same diff as compareNewDrPerm for property-field permissions; a delete and an add are merged
     * into an update when app id, entity number, property key and property entity number all
     * match.
     */
    public static Map<String, List<NewDrPrPerm>> compareNewDrPrPerm(Set<NewDrPrPerm> pre, Set<NewDrPrPerm> after) {
        // 1、准备数据
        List<NewDrPrPerm> preList = new ArrayList(pre);
        List<NewDrPrPerm> afterList = new ArrayList(after);

        // 2、找出需要删除的
        // 只需要前面多于后面的
        List<NewDrPrPerm> delList_ = ListUtil.removeAll(preList, afterList);
        // Copy-on-write for the same reason as above: removal during the stream walks works on
        // snapshots.
        CopyOnWriteArrayList<NewDrPrPerm> delList = new CopyOnWriteArrayList(delList_);

        // 3、只找出需要新增的
        // 只需要后面多于前面的
        List<NewDrPrPerm> addList_ = ListUtil.removeAll(afterList, preList);
        CopyOnWriteArrayList<NewDrPrPerm> addList = new CopyOnWriteArrayList(addList_);

        List<NewDrPrPerm> updateList = new ArrayList(8);

        // 构建已删除的权限，且需要把二个数据库中datarule的fid写进去
        // 以应用编码、实体标识、属性标识、属性字段标识为准，第一个找到的，然后进行移除
        delList.stream().forEach(x -> {
            Optional<NewDrPrPerm> first = addList.stream().filter(y -> y.getAppId().equals(x.getAppId())
                    && y.getEntityNumber().equals(x.getEntityNumber())
                    && y.getPropKey().equals(x.getPropKey())
                    && y.getPropEntNum().equals(x.getPropEntNum())).findFirst();
            if (first.isPresent()) {
                // updateList需要把第二个库里面数据规则fid写进去
                NewDrPrPerm ldrp = first.get();
                // The old rule id travels as text in the name of the new object, and the new id
                // stays in dataRuleId.
                ldrp.setDataRuleName(String.valueOf(x.getDataRuleId()));
                updateList.add(ldrp);

                // 删除和新增中去掉
                delList.remove(x);
                addList.remove(ldrp);
            }
        });
        // 处理成日志要看得更清楚
        delList.stream().forEach(ldrp -> {
            // Leftover deletes get id 0 and carry their old id as text in the name.
            Long dataRuleId = ldrp.getDataRuleId();
            ldrp.setDataRuleId(0L);
            ldrp.setDataRuleName(String.valueOf(dataRuleId));
        });
        addList.stream().forEach(ldrp -> {
            // Adds have no previous rule, so their name is "0".
            ldrp.setDataRuleName("0");
        });

        Map<String, List<NewDrPrPerm>> map = new HashMap<>(3);
        map.put("delList", delList);
        map.put("addList", addList);
        map.put("updateList", updateList);

        return map;
    }


    /**
     * Builds an integer-input compare type whose id is "perm_myhasright_" plus the given key and
     * whose label is the localized prefix plus the type name; addCustomCompareType passes the
     * referenced entity id as the key.
     */
    public static CompareType getMyHasRightCtrlTypeCompareType(String permctrlType, String permctrlTypeName) {
        return CompareType.createContant("perm_myhasright_" + permctrlType, new LocaleString(getMyHasRightPrefixDesc() + permctrlTypeName), "", false, CompareInputType.INTEGER);
    }

    public static String getMyHasRightPrefixDesc() {
        // The text is loaded from resource key DrHelper_0 in bos-permission-cache, with the given
        // Chinese text as the fallback.
        return ResManager.loadKDString("我有权的", "DrHelper_0", "bos-permission-cache");
    }

    /**
     * This overload has an empty body and changes nothing.
     */
    @Deprecated
    @SdkInternal
    public static void addCustomCompareType(Map<String, Set<CompareType>> filterGridObjectMap, GetFilterFieldsParameter parameterObject) {
    }


    /**
     * For each base-data filter field whose referenced entity has a permission control type, adds
     * a "my authorized" compare type under the field's parent path, then registers the grouped
     * types on both the parameter and the grid.
     */
    public static void addCustomCompareType(FilterGrid filterGrid, GetFilterFieldsParameter filterFieldsParameter) {
        //fieldComPareTypeSetMap<字段名 ,Set<公共比较类型>>
        Map<String, Set<CompareType>> fieldComPareTypeSetMap = new HashMap<>(8);

        List<FilterField> filterFields = EntityTypeUtil.getFilterFields(filterFieldsParameter);
        MainEntityType mainType = (MainEntityType) filterFieldsParameter.getDataEntityType();
        ICoreProductSettingService pService = ServiceFactory.getService(ICoreProductSettingService.class);
        // Field keys listed here by the product settings service are skipped, so they get no
        // custom compare type.
        List<String> fields = pService.getFormDisVisitField(filterFieldsParameter.getDataEntityType().getName());

        // 存在同一题材的身份模型中，有多个不同的标识时，就需要分别处理
        PermCtrlTypeReq req = new PermCtrlTypeReq(null, Sets.newHashSet("1"), null, null, null);
        // The result is looked up by the referenced entity id of each field below, and fields
        // whose entity has no entry are skipped.
        Map<String, PermCtrlType> permCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(req);

        for (FilterField filterField : filterFields) {
            // 组织.masterid 组织.masterid.名称 组织.name
            String oriFieldName = filterField.getFieldName();
            // Only the first path segment names the entity property, e.g. "org.masterid.name"
            // gives "org".
            String fieldKey = oriFieldName.split("\\.")[0];
            if(!fields.isEmpty() && fields.contains(fieldKey)){
                continue;
            }
            // In compatible product mode, fields that the single-org helper says to hide are
            // skipped.
            if (filterFieldsParameter.isbCompatibleProductMode()) {
                IDataEntityProperty prop = mainType.getAllFields().get(fieldKey);
                if (SingleOrgContextHelper.isFieldNeedHide(prop)) {
                    continue;
                }
            }
            IDataEntityProperty grpreffieldProp = mainType.findProperty(fieldKey);
            // A property not found gives null, which also fails instanceof, so only existing
            // base-data properties continue.
            if (!(grpreffieldProp instanceof BasedataProp)) {
                continue;
            }

            // 需要对比类型
            String refEntityId = filterField.getRefEntityId();
            PermCtrlType permCtrlType = permCtrlTypeMap.get(refEntityId);
            if (null == permCtrlType) {
                continue;
            }
            String permCtrlTypeName = permCtrlType.getName();
            CompareType myHasRightCtrlTypeCompareType = getMyHasRightCtrlTypeCompareType(refEntityId, permCtrlTypeName);

            // The last path segment is dropped to get the key the types are grouped under, e.g.
            // "org.masterid" gives "org" and "org.masterid.name" gives "org.masterid".
            int index = oriFieldName.lastIndexOf(".");
            String ff = oriFieldName.substring(0, index);
            // Several filter paths with the same prefix add their types to one set under that
            // prefix.
            fieldComPareTypeSetMap.computeIfAbsent(ff, k -> new HashSet<>(8))
                    .add(myHasRightCtrlTypeCompareType);
        }

        for (Map.Entry<String, Set<CompareType>> fieldComPareTypeSet : fieldComPareTypeSetMap.entrySet()) {
            String field = fieldComPareTypeSet.getKey();
            Set<CompareType> value = fieldComPareTypeSet.getValue();
            // Blank keys and empty sets are skipped, so only keys with at least one type are
            // registered.
            if (!kd.bos.util.StringUtils.isNotEmpty(field) || null == value || value.isEmpty()) {
                continue;
            }
            // One list instance goes to both the parameter and the grid, so they receive the same
            // types in the same order.
            List<CompareType> compareTypes = new ArrayList<>(value);
            filterFieldsParameter.addCustomCompareTypes(field, compareTypes);
            filterGrid.addCustomCompareTypes(field, compareTypes);
        }
    }

    /**
     * Returns the numbers of at most four detail rules whose stored rule text contains a JSON pair
     * "compareType":"<value>", e.g. a value X is matched with the pattern %"compareType":"X"%.
     */
    public static Set<String> getUsedDrNumFirst4SetByCompareType(String compareTypeStr) {
        StringBuilder sb = new StringBuilder();
        sb.append("select top 4 fnumber from t_perm_datarule where fisdetail = '1'  and frule like ?");
        Object[] params = new Object[]{"%\"compareType\":\"" + compareTypeStr + "\"%"};
        return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> set = new HashSet<>(8);
                while (rs.next()) {
                    set.add(rs.getString("fnumber"));
                }
                return set;
            }
        });

    }
}
