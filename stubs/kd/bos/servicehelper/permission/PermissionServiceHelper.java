/* Stand-in for the platform (not part of the permission module): the platform's entry into the permission
   module. Clearing the caches is the module's CacheMrg.clearAllCache. An admin is a user who belongs to an
   admin group (t_perm_useradmingroup). Disabled function permissions are rows of t_perm_disfunperm; copying
   a user's permissions copies his rows of the permission tables to the target users, with new ids and
   without repeating rows the target already has. */
package kd.bos.servicehelper.permission;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.permission.cache.CacheMrg;

public class PermissionServiceHelper {

    public static boolean isAdminUser(long userId) {
        return Boolean.TRUE.equals(DB.query(DBRoute.permission,
                "select fuserid from t_perm_useradmingroup where fuserid = ?", new Object[]{userId}, rs -> rs.next()));
    }

    public static void clearAllCache() {
        CacheMrg.clearAllCache();
    }

    /**
     * Adds (addOrRemove true) or removes the user's disabled permission items, per org and per app -> entity
     * -> items, recorded with the given source and business role.
     */
    public static boolean userDisFuncPerm(Long userId, String dimType, List<Long> orgIds,
            Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source,
            Long bizRoleId) {
        if (userId == null || orgIds == null || appEntityPermItemMap == null) {
            return false;
        }
        long roleId = bizRoleId == null ? 0L : bizRoleId;
        try (TXHandle tx = TX.required()) {
            try {
                for (Long orgId : orgIds) {
                    for (Map.Entry<String, Map<String, List<String>>> app : appEntityPermItemMap.entrySet()) {
                        for (Map.Entry<String, List<String>> entity : app.getValue().entrySet()) {
                            for (String item : entity.getValue()) {
                                Object[] key = {userId, orgId, dimType, app.getKey(), entity.getKey(), item, source, roleId};
                                DB.execute(DBRoute.base, "delete from t_perm_disfunperm where fuserid = ? and forgid = ?"
                                        + " and fdimtype = ? and fbizappid = ? and fentitytypeid = ? and fpermitemid = ?"
                                        + " and fsource = ? and fbizroleid = ?", key);
                                if (addOrRemove) {
                                    String[] ids = DB.genStringIds("t_perm_disfunperm", 2);
                                    DB.execute(DBRoute.base, "insert into t_perm_disfunperm (fid, fuserid, forgid, fdimtype,"
                                            + " fbizappid, fentitytypeid, fpermitemid, fsource, fbizroleid, fentryid)"
                                            + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                            new Object[]{ids[0], userId, orgId, dimType, app.getKey(), entity.getKey(), item,
                                                    source, roleId, ids[1]});
                                }
                            }
                        }
                    }
                }
                return true;
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Copies, as asked: direct permissions (t_perm_userperm, the details not from a business role, the field
     * and data permissions), roles (t_perm_userrole), business roles (t_perm_userbizrole and the disabled items
     * they bring) and the user's own disabled items (t_perm_disfunperm).
     */
    public static void copyUserPermission(Long sourceUserId, Collection<Long> targetUserIds, boolean copyUserPerm,
            boolean copyRole, boolean copyBizRole, boolean copyDisFuncPerm, StringBuilder msg) {
        if (sourceUserId == null || targetUserIds == null || targetUserIds.isEmpty()) {
            throw new KDBizException("the source user and the target users are required");
        }
        List<String[]> parts = new ArrayList<>();
        if (copyUserPerm) {
            parts.add(new String[]{"t_perm_userperm", ""});
            parts.add(new String[]{"t_perm_userpermdetail", " and coalesce(fbizroleid, 0) = 0"});
            parts.add(new String[]{"t_perm_userfieldperm", ""});
            parts.add(new String[]{"t_perm_userdataperm", ""});
        }
        if (copyRole) {
            parts.add(new String[]{"t_perm_userrole", ""});
        }
        if (copyBizRole) {
            parts.add(new String[]{"t_perm_userbizrole", ""});
            parts.add(new String[]{"t_perm_disfunperm", " and coalesce(fbizroleid, 0) <> 0"});
        }
        if (copyDisFuncPerm) {
            parts.add(new String[]{"t_perm_disfunperm", " and coalesce(fbizroleid, 0) = 0"});
        }
        try (TXHandle tx = TX.required()) {
            try {
                for (Long target : new HashSet<>(targetUserIds)) {
                    if (target == null || target.equals(sourceUserId)) {
                        continue;
                    }
                    Map<Object, Object> newIds = new HashMap<>();
                    int copied = 0;
                    for (String[] part : parts) {
                        copied += copyRows(part[0], part[1], sourceUserId, target, newIds);
                    }
                    if (msg != null) {
                        msg.append(copied).append(" rows copied to user ").append(target).append('\n');
                    }
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static final Set<String> ID_COLUMNS = new HashSet<>(Arrays.asList("FID", "FENTRYID"));

    /** Copies the source user's rows of a table to the target; fid keeps its links through newIds. */
    private static int copyRows(String table, String where, long source, long target, Map<Object, Object> newIds) {
        String sql = "select * from " + table + " where fuserid = ?" + where;
        List<String> columns = new ArrayList<>();
        List<Object[]> rows = rows(sql, source, columns);
        Set<List<Object>> existing = new HashSet<>();
        for (Object[] row : rows(sql, target, columns)) {
            existing.add(content(columns, row));
        }
        String insert = "insert into " + table + " (" + String.join(", ", columns) + ") values ("
                + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")";
        int copied = 0;
        for (Object[] row : rows) {
            if (!existing.add(content(columns, row))) {
                continue;
            }
            for (int i = 0; i < row.length; i++) {
                String column = columns.get(i);
                if ("FUSERID".equals(column)) {
                    row[i] = target;
                } else if ("FID".equals(column) && row[i] != null && !" ".equals(row[i])) {
                    Object old = row[i];
                    row[i] = newIds.computeIfAbsent(old, k -> newId(table, k));
                } else if ("FENTRYID".equals(column) && row[i] != null) {
                    row[i] = newId(table, row[i]);
                }
            }
            DB.execute(DBRoute.base, insert, row);
            copied++;
        }
        return copied;
    }

    /** The rows the statement selects for the user; columns receives their upper-case names. */
    private static List<Object[]> rows(String sql, long userId, List<String> columns) {
        return DB.query(DBRoute.base, sql, new Object[]{userId}, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            columns.clear();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                columns.add(md.getColumnName(i).toUpperCase());
            }
            List<Object[]> list = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[columns.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                list.add(row);
            }
            return list;
        });
    }

    private static Object newId(String table, Object old) {
        return old instanceof Number ? (Object) DB.genLongId(table) : DB.genStringIds(table, 1)[0];
    }

    /** A row without its user and ids: what tells whether the target already has it. */
    private static List<Object> content(List<String> columns, Object[] row) {
        List<Object> content = new ArrayList<>();
        for (int i = 0; i < row.length; i++) {
            if (!"FUSERID".equals(columns.get(i)) && !ID_COLUMNS.contains(columns.get(i))) {
                content.add(row[i] == null ? null : String.valueOf(row[i]));
            }
        }
        return content;
    }
}
