/*
 * Static queries that load a role's permission data in bulk and index it into in-memory lookup
 * maps. Each method first creates its empty result maps and stores them in an outer map under
 * fixed string keys. It then fills them row by row from a single query, so callers read the maps
 * by those key names and cast them. Composite keys and values join column values with "|", and a
 * null column becomes the text "null". Methods share no state, and a null or empty role id set
 * returns the registered empty maps without touching the database.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * 角色相关数据  查询
 */
@SdkInternal
public class PermRoleHelper {
    /**
     * 查询所有角色编号或者名称对应的所有角色Id
     */
    public static Map<String, Object> getAllRoleNumOrNameIdSetMap() {
        // 编号或者名称 角色Id
        Map<String, Object> resultMap = new HashMap<>(8);
        // Sets are used because several roles can share one number or name; each such number or
        // name collects every matching role id.
        Map<String, Set<String>> roleNumberIdSetMap = new HashMap<>(8);
        Map<String, Set<String>> roleNameIdSetMap = new HashMap<>(8);

        // The maps are registered before they are filled; the outer map holds the same instances,
        // so the rows added in the loop are visible to the caller.
        resultMap.put("roleNumberIdSetMap", roleNumberIdSetMap);
        resultMap.put("roleNameIdSetMap", roleNameIdSetMap);

        // A null filter and an empty order string mean every perm_role row is read, with no
        // condition or ordering from this method.
        try (DataSet ds = QueryServiceHelper.queryDataSet("PermRoleHelper.getAllRoleNumOrNameIdSetMap",
                "perm_role", "id, number, name", null, "")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String id = row.getString("id");
                String number = row.getString("number");
                String name = row.getString("name");
                // HashMap accepts a null key, so roles with no number or name are grouped under
                // the null key instead of failing.
                roleNumberIdSetMap.computeIfAbsent(number, k -> new HashSet<>()).add(id);
                roleNameIdSetMap.computeIfAbsent(name, k -> new HashSet<>()).add(id);
            }
        }

        return resultMap;
    }


    /**
     * 角色Id或者角色编号或者角色名称对应的 列表
     */
    public static Map<String, Set<ComRole>> getRoleIdOrNumOrNameComRoleMap(Set<String> idOrNumberOrNameSet, String keyType) {
        // Key type "id", "number" or "name" picks both the filter column and the map key; the
        // three checks below are exclusive because keyType can equal only one of them.
        Map<String, Set<ComRole>> map = new HashMap<>(8);
        List<QFilter> qFilterList = new ArrayList<>(10);
        // If the input set is null or empty, or keyType matches none of the three, no QFilter is
        // added and the query runs without a condition from this method.
        if (null != idOrNumberOrNameSet
                && !idOrNumberOrNameSet.isEmpty()
                && Objects.equals("id", keyType)) {
            qFilterList.add(new QFilter("id", "in", idOrNumberOrNameSet));
        }
        if (null != idOrNumberOrNameSet
                && !idOrNumberOrNameSet.isEmpty()
                && Objects.equals("number", keyType)) {
            qFilterList.add(new QFilter("number", "in", idOrNumberOrNameSet));
        }
        if (null != idOrNumberOrNameSet
                && !idOrNumberOrNameSet.isEmpty()
                && Objects.equals("name", keyType)) {
            qFilterList.add(new QFilter("name", "in", idOrNumberOrNameSet));
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("PermRoleHelper.getRoleIdOrNumOrNameComRoleMap",
                "perm_role", "id, number, name, issystem", qFilterList.toArray(new QFilter[qFilterList.size()]), "")) {
            // A fresh ComRole is built for each row, so every map entry gets its own instance.
            ComRole one = null;
            while (ds.hasNext()) {
                Row row = ds.next();
                one = new ComRole();
                String id = row.getString("id");
                String number = row.getString("number");
                String name = row.getString("name");
                Boolean issystem = row.getBoolean("issystem");
                one.setId(id);
                one.setNumber(number);
                one.setName(name);
                one.setSystem(issystem);
                // The id check stands alone while name and number form an if/else; any other
                // keyType still reads the rows but returns an empty map.
                if (Objects.equals("id", keyType)) {
                    map.computeIfAbsent(id, k -> new HashSet<>()).add(one);
                }
                if (Objects.equals("name", keyType)) {
                    map.computeIfAbsent(name, k -> new HashSet<>()).add(one);
                } else if (Objects.equals("number", keyType)) {
                    map.computeIfAbsent(number, k -> new HashSet<>()).add(one);
                }
            }
        }
        return map;
    }


    /**
     * 查询 角色菜单权限  repermitem 权限相关数据-roleRolePermFidMap,roleRolePermDetailFentryidMap,roleIdFuncPermMap
     */
    public static Map<String, Object> queryRolePermMap(Set<String> roleIdSet) {
        // 角色 菜单权限 相关数据
        Map<String, Object> map = new HashMap<>(8);
        // 角色ID 角色菜单分配表Id/fid
        Map<String, Set<String>> roleRolePermFidMap = new HashMap<>(8);
        // 角色ID+应用+实体+权限项 角色菜单分配明细表/fentryid
        Map<String, Set<String>> roleRolePermDetailFentryidMap = new HashMap<>(8);
        // 角色ID 角色功能权限
        Map<String, Set<String>> roleIdFuncPermMap = new HashMap<>(8);
        // 角色id 角色菜单分配明细表/fentryid
        Map<String, Set<String>> roleIdFentryIdMap = new HashMap<>(8);

        map.put("roleRolePermFidMap", roleRolePermFidMap);
        map.put("roleRolePermDetailFentryidMap", roleRolePermDetailFentryidMap);
        map.put("roleIdFuncPermMap", roleIdFuncPermMap);
        map.put("roleIdFentryIdMap", roleIdFentryIdMap);
        // All four maps are registered before this check, so callers always find every key even
        // for an empty input.
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return map;
        }
        SqlBuilder sb = new SqlBuilder();
        // rolepermid and bfid both select b.fid, so roleRolePermFidMap holds the fid of the detail
        // table rows.
        sb.append("select b.fid rolepermid, a.fid afroleid, ");
        sb.append(" b.fid bfid, b.fentryid bfentryid, b.fpermitemid bfpermitemid, b.fentitytypeid bfentitytypeid, b.fbizappid bfbizappid, b.froleid bfroleid ");
        sb.append(" from t_perm_role a ");
        // The query starts from t_perm_role with a left join, so a requested role with no detail
        // rows still yields one row with every b column null. For role "r1" that row adds the key
        // "r1|null|null|null" and a null entry id.
        sb.append(" left join t_perm_rolepermdetial b on a.fid = b.froleid ");
        // appendIn turns the role ids into an IN condition on a.fid, so only requested roles that
        // exist in t_perm_role return rows.
        sb.appendIn(" where a.fid ", roleIdSet.toArray());
        DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String afroleid = rs.getString("afroleid");
                    String bfbizappid = rs.getString("bfbizappid");
                    String bfentitytypeid = rs.getString("bfentitytypeid");
                    String bfpermitemid = rs.getString("bfpermitemid");
                    String bfentryid = rs.getString("bfentryid");
                    String rolepermid = rs.getString("rolepermid");
                    roleRolePermFidMap.computeIfAbsent(afroleid, k -> new HashSet<>(8)).add(rolepermid);
                    // The key is role|app|entity|item. For example, role r1, app a, entity e and
                    // item p give "r1|a|e|p", which maps to all detail entry ids for that
                    // combination.
                    roleRolePermDetailFentryidMap.computeIfAbsent(afroleid + "|" + bfbizappid + "|" + bfentitytypeid + "|" + bfpermitemid, k -> new HashSet<>(8)).add(bfentryid);
                    roleIdFuncPermMap.computeIfAbsent(afroleid, k -> new HashSet<>(8))
                            .add(bfbizappid + "|" + bfentitytypeid + "|" + bfpermitemid + "|" + bfentryid);
                    roleIdFentryIdMap.computeIfAbsent(afroleid, k -> new HashSet<>(8)).add(bfentryid);
                }
                return null;
            }
        });
        return map;
    }


    /**
     * 查询 角色字段权限
     */
    public static Map<String, Object> queryRoleFieldPermMap(Set<String> roleIdSet) {
        // 角色 字段权限 相关数据
        Map<String, Object> map = new HashMap<>(8);
        // 角色ID 角色-字段权限 FID(T_PERM_ROLEFIELDPERM)
        Map<String, Set<String>> roleFieldPermFidMap = new HashMap<>(8);
        // 角色ID 字段权限 FID(T_PERM_FIELDPERM)
        Map<String, Set<String>> fieldPermFidMap = new HashMap<>(8);
        // 角色ID ENTRYID(T_PERM_FIELDPERMDETAIL)
        Map<String, Set<String>> roleIdFieldPermDetailEntryIdMap = new HashMap<>(8);
        // 角色ID+BIZAPPID+ENTITYTYPEID+FIELDNAME ENTRYID(T_PERM_FIELDPERMDETAIL)
        Map<String, Set<String>> fieldPermDetailEntryIdMap = new HashMap<>(8);
        // 角色ID 应用+实体+字段+控制模式
        Map<String, Set<String>> roleIdFieldPermMap = new HashMap<>(8);

        // All five maps are exposed before the empty-input check below, mirroring the menu
        // permission query.
        map.put("roleFieldPermFidMap", roleFieldPermFidMap);
        map.put("fieldPermFidMap", fieldPermFidMap);
        map.put("roleIdFieldPermDetailEntryIdMap", roleIdFieldPermDetailEntryIdMap);
        map.put("fieldPermDetailEntryIdMap", fieldPermDetailEntryIdMap);
        map.put("roleIdFieldPermMap", roleIdFieldPermMap);

        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return map;
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append("select a.fid afid, a.froleid afroleid, a.ffieldpermid affieldpermid, ");
        sb.append(" b.fid bfid, b.fnumber bfnumber, ");
        sb.append(" c.fentryid cfentryid, c.fid cfid, c.fbizappid cfbizappid, c.fentitytypeid cfentitytypeid, c.ffieldname cffieldname, c.fcontrolmode cfcontrolmode");
        // The query starts from t_perm_rolefieldperm and filters on its froleid. A role with no
        // row there is absent from every map rather than listed with nulls.
        sb.append(" from t_perm_rolefieldperm a  ");
        sb.append(" left join t_perm_fieldperm b on a.ffieldpermid = b.fid ");
        // Detail rows are joined through b.fid, so when the field permission row is missing, b and
        // c are both null and the values added become null or "null" text.
        sb.append(" left join t_perm_fieldpermdetail c on c.fid  = b.fid ");
        sb.appendIn(" where a.froleid ", roleIdSet.toArray());
        DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String afroleid = rs.getString("afroleid");
                    String cfbizappid = rs.getString("cfbizappid");
                    String cfentitytypeid = rs.getString("cfentitytypeid");
                    String cffieldname = rs.getString("cffieldname");
                    String cfentryid = rs.getString("cfentryid");
                    String afid = rs.getString("afid");
                    String bfid = rs.getString("bfid");
                    String cfcontrolmode = rs.getString("cfcontrolmode");

                    roleFieldPermFidMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(afid);
                    // Keyed only by role id, this collects the field permission header ids that
                    // the role's assignment rows point to.
                    fieldPermFidMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(bfid);
                    roleIdFieldPermDetailEntryIdMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(cfentryid);
                    // For example, role r1, app a, entity e and field f1 give the key "r1|a|e|f1",
                    // which maps to the detail entry ids for that field.
                    fieldPermDetailEntryIdMap.computeIfAbsent(afroleid + "|" + cfbizappid + "|" + cfentitytypeid + "|" + cffieldname, k -> new HashSet<>()).add(cfentryid);
                    // The control mode is the fourth part of each value, so the same field under
                    // two control modes yields two distinct strings in the role's set.
                    roleIdFieldPermMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(cfbizappid + "|" + cfentitytypeid + "|" + cffieldname + "|" + cfcontrolmode);
                }
                return null;
            }
        });
        return map;
    }


    /**
     * 查询 角色数据范围
     */
    public static Map<String, Object> queryRoleDrMap(Set<String> roleIdSet) {
        Map<String, Object> map = new HashMap<>(8);
        // 角色ID 应用Id/实体编号/功能Id/数据规则ID
        Map<String, Set<String>> roleAppEntPermItemDrIdMap = new HashMap<>(8);
        // This map is filled by both branches below, so callers can rely on it whatever model is
        // active.
        map.put("roleAppEntPermItemDrIdMap", roleAppEntPermItemDrIdMap);
        // 是否开启了角色数据权限新模型
        boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();

        // With the new model, only this single map is returned; the seven maps of the other branch
        // are never added to the result.
        if (hasEnableRoleDataRuleNewModel) {
            if (null == roleIdSet || roleIdSet.isEmpty()) {
                return map;
            }
            SqlBuilder sb = new SqlBuilder();
            sb.append("select rdr.fid pkid, rdr.froleid roleid, ");
            sb.append(" rdr.fappid appid, rdr.fentitynum entitynum, rdr.fpermitemid permitemid, rdr.fdataruleid dataruleid ");
            sb.append(" from t_perm_roledatarule rdr ");
            sb.appendIn(" where rdr.froleid ", roleIdSet.toArray());
            DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    while (rs.next()) {
                        String roleid = rs.getString("roleid");
                        String appid = rs.getString("appid");
                        String entitynum = rs.getString("entitynum");
                        String permitemid = rs.getString("permitemid");
                        // JDBC getLong returns 0 for SQL NULL, so a missing rule id appears as "0"
                        // in the value rather than "null".
                        Long dataruleid = rs.getLong("dataruleid");
                        // For example, app a, entity e, item p and rule id 5 add "a|e|p|5" to the
                        // role's set.
                        roleAppEntPermItemDrIdMap.computeIfAbsent(roleid, k -> new HashSet<>()).add(appid + "|" + entitynum + "|" + permitemid + "|" + dataruleid);
                    }
                    return null;
                }
            });
        } else {
            // 角色ID/应用/实体编号 数据范围 FID(T_PERM_DATARULE)
            Map<String, Set<String>> dataRule0FidMap = new HashMap<>(8);
            // 角色ID/应用/实体编号/语言 数据范围 FPKID(T_PERM_DATARULE_L)
            Map<String, Set<String>> dataRuleL0FpkidMap = new HashMap<>(8);
            // 角色ID/应用/实体编号/功能ID/数据规则ID 数据范围明细 FENTRYID(T_PERM_DATARULE_ENTRY)
            Map<String, Set<String>> dataRuleEntryFentryIdMap = new HashMap<>(8);
            // 角色ID 数据规则 FID(T_PERM_DATARULES)
            Map<String, Set<String>> dataRulesFidMap = new HashMap<>(8);
            // 角色ID/语言 数据规则 FPKID(T_PERM_DATARULES_L)
            Map<String, Set<String>> dataRulesLPkidMap = new HashMap<>(8);
            // 角色ID/应用/实体编号/数据范围ID 数据规则 FENTRYID(T_PERM_DATARULES_ENTRY)
            Map<String, Set<String>> dataRulesEntryEntryidMap = new HashMap<>(8);
            // 角色ID 数据规则分配 FID(T_PERM_ROLEDATARULES)
            Map<String, Set<String>> roleDataRulesFidMap = new HashMap<>(8);

            // These seven maps exist only in this branch, so the keys present in the result tell
            // callers which model produced it.
            map.put("dataRule0FidMap", dataRule0FidMap);
            map.put("dataRuleL0FpkidMap", dataRuleL0FpkidMap);
            map.put("dataRuleEntryFentryIdMap", dataRuleEntryFentryIdMap);
            map.put("dataRulesFidMap", dataRulesFidMap);
            map.put("dataRulesLPkidMap", dataRulesLPkidMap);
            map.put("dataRulesEntryEntryidMap", dataRulesEntryEntryidMap);
            map.put("roleDataRulesFidMap", roleDataRulesFidMap);
            if (null == roleIdSet || roleIdSet.isEmpty()) {
                return map;
            }
            // The current request language is used twice: as the bind value that limits the two _l
            // joins to one locale, and as part of the language keys below.
            String langStr = RequestContext.get().getLang().name();

            SqlBuilder sb = new SqlBuilder();
            sb.append("select a.fid afid, a.fdatarulesid afdatarulesid, a.froleid afroleid, ");
            sb.append(" b.fid bfid, b.fnumber bfnumber, b.fstatus bfstatus, b.fenable bfenable, b.fname bfname, ");
            sb.append(" bL.fid bLfid, bL.flocaleid bLflocaleid, bL.fname bLfname, bL.fpkid bLfpkid, ");
            sb.append(" c.fentryid cfentryid, c.fid cfid, c.fbizappid cfbizappid, c.fentitynum cfentitynum, c.fdataruleid cfdataruleid, ");
            sb.append(" d.fid dfid, d.fnumber dfnumber, d.fbizappid dfbizappid, d.fentitynum dfentitynum, d.fisdetail dfisdetail, d.fstatus dfstatus, d.fenable dfenable, d.fname dfname, ");
            sb.append(" dL.fid dLfid, dL.flocaleid dLflocaleid, dL.fname dLfname, dL.fpkid dLfpkid, ");
            sb.append(" e.fentryid efentryid, e.fid efid, e.fpermitemid efpermitemid, e.fdataruleid efdataruleid, ");
            sb.append(" f.fid ffid ");
            sb.append(" from t_perm_roledatarules a ");
            sb.append(" left join t_perm_datarules b on a.fdatarulesid = b.fid ");
            // The locale condition sits in the join clause, so a missing translation leaves the bL
            // columns null without dropping the rule row.
            sb.append(" left join t_perm_datarules_l bL on bL.fid = b.fid ").append(" and bL.flocaleid = ? ", langStr);
            sb.append(" left join t_perm_datarules_entry c on c.fid = b.fid  ");
            // The first join to t_perm_datarule matches only fisdetail '0' rows. The second join,
            // through e.fdataruleid, matches only fisdetail '1' rows, so d and f never refer to
            // the same kind of record.
            sb.append(" left join t_perm_datarule d on d.fid = c.fdataruleid and d.fisdetail = '0' ");
            sb.append(" left join t_perm_datarule_l dL on dL.fid = d.fid ").append(" and dL.flocaleid = ? ", langStr);
            sb.append(" left join t_perm_datarule_entry e on e.fid = d.fid ");
            sb.append(" left join t_perm_datarule f on f.fid =  e.fdataruleid and f.fisdetail ='1' ");
            sb.appendIn(" where a.froleid ", roleIdSet.toArray());
            DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    while (rs.next()) {
                        String afroleid = rs.getString("afroleid");
                        String dfbizappid = rs.getString("dfbizappid");
                        String dfentitynum = rs.getString("dfentitynum");
                        String efpermitemid = rs.getString("efpermitemid");
                        String dfid = rs.getString("dfid");
                        String dLfpkid = rs.getString("dLfpkid");
                        String efentryid = rs.getString("efentryid");
                        String bfid = rs.getString("bfid");
                        String bLfpkid = rs.getString("bLfpkid");
                        String cfdataruleid = rs.getString("cfdataruleid");
                        String cfentryid = rs.getString("cfentryid");
                        String afid = rs.getString("afid");
                        String efdataruleid = rs.getString("efdataruleid");
                        String ffid = rs.getString("ffid");
                        // The role/app/entity prefix uses d's app and entity. When d is not
                        // matched, the prefix is "role|null|null", so the null data range rows of
                        // one role collapse into a single key.
                        String roleAppEntStr = afroleid + "|" + dfbizappid + "|" + dfentitynum;

                        dataRule0FidMap.computeIfAbsent(roleAppEntStr, k -> new HashSet<>()).add(dfid);
                        // The language suffix keeps translation row ids apart per locale, for
                        // example "r1|a|e|zh_CN" under a language whose name is zh_CN.
                        dataRuleL0FpkidMap.computeIfAbsent(roleAppEntStr + "|" + langStr, k -> new HashSet<>()).add(dLfpkid);
                        // The key adds the item and rule id taken from e, so each data range entry
                        // is indexed by role, app, entity, item and referenced rule.
                        dataRuleEntryFentryIdMap.computeIfAbsent(roleAppEntStr + "|" + efpermitemid + "|" + efdataruleid, k -> new HashSet<>()).add(efentryid);

                        dataRulesFidMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(bfid);
                        dataRulesLPkidMap.computeIfAbsent(afroleid + "|" + langStr, k -> new HashSet<>()).add(bLfpkid);
                        // This key joins d's app and entity with c's rule id, linking each rule
                        // entry row to the data range it refers to.
                        dataRulesEntryEntryidMap.computeIfAbsent(roleAppEntStr + "|" + cfdataruleid, k -> new HashSet<>()).add(cfentryid);

                        roleDataRulesFidMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(afid);
                        // The last part is f.fid, the id of the matched fisdetail '1' rule, so the
                        // value has the same app|entity|item|ruleId shape as in the new model
                        // branch.
                        roleAppEntPermItemDrIdMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(dfbizappid + "|" + dfentitynum + "|" + efpermitemid + "|" + ffid);
                    }
                    return null;
                }
            });
        }
        return map;
    }
}
