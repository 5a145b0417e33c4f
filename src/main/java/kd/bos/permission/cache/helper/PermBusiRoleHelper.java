/*
 * Business-role data: the apps and entities a business role grants. A role grants what its own
 * function permissions (t_perm_bizroleperm) and the enabled common roles linked to it
 * (t_perm_bizrolecomrole -> t_perm_rolepermdetial) hold, less its disabled permissions
 * (t_perm_bizroledisperm); an entity counts while at least one of its permission items remains.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class PermBusiRoleHelper {

    private PermBusiRoleHelper() {
    }

    /**
     * For each business role given by id (keyType "id") or by number (keyType "number"): app id ->
     * the entity numbers granted in that app. Roles that grant nothing are absent.
     */
    public static Map<String, Map<String, List<String>>> getAppEntityByBizRole(Set<String> bizRoleKeys, String keyType) {
        Map<String, Map<String, List<String>>> result = new HashMap<>(8);
        if (null == bizRoleKeys || bizRoleKeys.isEmpty()) {
            return result;
        }
        boolean byNumber = "number".equals(keyType);
        Object[] keys = byNumber ? bizRoleKeys.toArray()
                : bizRoleKeys.stream().filter(k -> null != k && k.trim().matches("\\d+")).map(k -> Long.valueOf(k.trim())).toArray();
        if (keys.length == 0) {
            return result;
        }
        String keyColumn = byNumber ? "br.fnumber" : "br.fid";
        // role key -> "app\tentity" -> permission items
        Map<String, Map<String, Set<String>>> granted = new HashMap<>(8);
        SqlBuilder sb = new SqlBuilder();
        sb.append("select " + keyColumn + " fkey, p.fbizappid, p.fentitytypeid, p.fpermitemid from t_perm_bizroleperm p"
                + " inner join t_perm_bizrole br on br.fid = p.fid where");
        sb.appendIn(keyColumn, keys);
        collect(sb, granted, true);
        sb = new SqlBuilder();
        sb.append("select " + keyColumn + " fkey, d.fbizappid, d.fentitytypeid, d.fpermitemid from t_perm_bizrolecomrole c"
                + " inner join t_perm_bizrole br on br.fid = c.fid"
                + " inner join t_perm_role r on r.fid = c.froleid and r.fenable = '1'"
                + " inner join t_perm_rolepermdetial d on d.froleid = r.fid where");
        sb.appendIn(keyColumn, keys);
        collect(sb, granted, true);
        sb = new SqlBuilder();
        sb.append("select " + keyColumn + " fkey, p.fbizappid, p.fentitytypeid, p.fpermitemid from t_perm_bizroledisperm p"
                + " inner join t_perm_bizrole br on br.fid = p.fid where");
        sb.appendIn(keyColumn, keys);
        collect(sb, granted, false);

        granted.forEach((roleKey, appEntItems) -> appEntItems.forEach((appEnt, items) -> {
            if (!items.isEmpty()) {
                String[] pair = appEnt.split("\t", 2);
                List<String> entities = result.computeIfAbsent(roleKey, k -> new LinkedHashMap<>())
                        .computeIfAbsent(pair[0], k -> new ArrayList<>(8));
                if (!entities.contains(pair[1])) {
                    entities.add(pair[1]);
                }
            }
        }));
        return result;
    }

    /** Adds (add) or removes the rows' permission items under role key and "app\tentity". */
    private static void collect(SqlBuilder sb, Map<String, Map<String, Set<String>>> granted, boolean add) {
        DB.query(DBRoute.permission, sb, rs -> {
            while (rs.next()) {
                String appId = rs.getString("fbizappid");
                String entNum = rs.getString("fentitytypeid");
                if (null == appId || appId.trim().isEmpty() || null == entNum || entNum.trim().isEmpty()) {
                    continue;
                }
                String roleKey = rs.getString("fkey").trim();
                Set<String> items = granted.computeIfAbsent(roleKey, k -> new HashMap<>(8))
                        .computeIfAbsent(appId.trim() + "\t" + entNum.trim(), k -> new HashSet<>(8));
                if (add) {
                    items.add(rs.getString("fpermitemid"));
                } else {
                    items.remove(rs.getString("fpermitemid"));
                }
            }
            return null;
        });
    }
}
