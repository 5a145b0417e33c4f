/* Stand-in for the platform (not part of the permission module): entity metadata. Entity types come from the ORM
   mapping; an entity known only by its metadata row (t_meta_mainentityinfo) gets a type with its id and main org.
   Permission items are the entity's rows in t_perm_functionperm; the permission control type and the operations
   are JSON rows of t_meta_entity (fkey 'CtrlType' and 'Operations'). Everything is read afresh on each call. */
package kd.bos.entity;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.orm.impl.OrmMapping;

public class EntityMetadataCache {

    /** The entity's runtime type; throws for an entity that is neither mapped nor in the metadata. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = OrmMapping.find(entityNumber);
        if (type != null) {
            return type;
        }
        String[] info = mainEntityInfo(entityNumber);
        if (info == null) {
            throw new KDBizException("Entity metadata not found: " + entityNumber);
        }
        type = new MainEntityType(entityNumber, "");
        type.setPrimaryKey(new LongProp("id", "fid"));
        if (!info[1].isEmpty()) {
            type.addProperty(new OrgProp(info[1], "", Types.BIGINT, "bos_org", "", null));
        }
        return type;
    }

    /** The ids of the permission items bound to the entity; empty, never null. */
    public static Set<String> getPermissionItems(String entityNumber) {
        return DB.query(DBRoute.permission, "select fpermitemid from t_perm_functionperm where fentitytypeid = ?",
                new Object[] {entityNumber}, rs -> {
                    Set<String> items = new HashSet<>();
                    while (rs.next()) {
                        items.add(rs.getString(1));
                    }
                    return items;
                });
    }

    /** The stored control type; an empty one (emptyObject) for a known entity without one; null for an unknown entity. */
    public static PermissionControlType getPermissionControlType(String entityNumber) {
        String json = entityJson(entityNumber, "CtrlType");
        if (json != null && !json.trim().isEmpty()) {
            return SerializationUtils.fromJsonString(json, PermissionControlType.class);
        }
        if (OrmMapping.find(entityNumber) == null && mainEntityInfo(entityNumber) == null) {
            return null;
        }
        PermissionControlType empty = new PermissionControlType();
        empty.setEmptyObject(true);
        return empty;
    }

    /** The entity's operations (maps with key, type and name); empty when none are stored. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
        String json = entityJson(entityNumber, "Operations");
        List list = json == null || json.trim().isEmpty() ? null : SerializationUtils.fromJsonStringToList(json, Map.class);
        return list == null ? new ArrayList<>() : (List<Map<String, Object>>) list;
    }

    public static Map<String, Object> getDataEntityOperate(String entityNumber, String operationKey) {
        for (Map<String, Object> op : getDataEntityOperate(entityNumber)) {
            if (String.valueOf(op.get("key")).equalsIgnoreCase(operationKey)) {
                return op;
            }
        }
        return null;
    }

    public static Map<String, List<Map<String, Object>>> getDataEntityOperations(Set<String> entityNumbers) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        for (String entityNumber : entityNumbers) {
            result.put(entityNumber, getDataEntityOperate(entityNumber));
        }
        return result;
    }

    /** The number of the app each entity belongs to, aligned with the input; null where there is none. */
    public static String[] getBizAppNumbers(String[] entityNumbers) {
        String[] result = new String[entityNumbers.length];
        for (int i = 0; i < entityNumbers.length; i++) {
            result[i] = DB.query(DBRoute.meta, "select b.fnumber from t_meta_mainentityinfo m"
                    + " inner join t_meta_bizapp b on b.fid = m.fbizappid where m.fid = ?",
                    new Object[] {entityNumbers[i]}, rs -> rs.next() ? rs.getString(1) : null);
        }
        return result;
    }

    /** [app id, main org field key] of the entity's metadata row (blanks as ""), or null when there is no row. */
    static String[] mainEntityInfo(String entityNumber) {
        return DB.query(DBRoute.meta, "select fbizappid, fmainorgfieldkey from t_meta_mainentityinfo where fid = ?",
                new Object[] {entityNumber},
                rs -> rs.next() ? new String[] {trim(rs.getString(1)), trim(rs.getString(2))} : null);
    }

    /** The entity's name in every language stored; the entity number when none is stored. */
    static LocaleString entityName(String entityNumber) {
        LocaleString name = DB.query(DBRoute.meta, "select flocaleid, fname from t_meta_mainentityinfo_l where fid = ?",
                new Object[] {entityNumber}, rs -> {
                    LocaleString ls = new LocaleString();
                    while (rs.next()) {
                        ls.put(trim(rs.getString(1)), rs.getString(2));
                    }
                    return ls;
                });
        return name.isEmpty() ? new LocaleString(entityNumber) : name;
    }

    private static String entityJson(String entityNumber, String key) {
        String sql = "select fdata from t_meta_entity where fnumber = ? and fkey = ?";
        Object[] params = {entityNumber, key};
        if ("CtrlType".equals(key)) {
            sql += " and ftype = ?";
            params = new Object[] {entityNumber, key, RuntimeMetaType.PermissionControlType.getValue()};
        }
        return DB.query(DBRoute.meta, sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
