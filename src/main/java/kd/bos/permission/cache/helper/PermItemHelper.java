/*
 * Permission-item master data (perm_permitem: t_perm_permitem, names in t_perm_permitem_l). Names
 * are in the request's language, falling back to zh_CN and then to the number. The full item table
 * is read once per request thread; callers get their own copies.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.perm.PermItem;

public class PermItemHelper {

    private PermItemHelper() {
    }

    /** Every permission item: id -> {"number": ..., "name": ...}. */
    public static Map<String, Map<String, String>> getAllPermItemInfoMap() {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        loadAll().forEach((id, info) -> result.put(id, new HashMap<>(info)));
        return result;
    }

    /** id -> permission item (id, number, name) for the given ids; unknown ids are left out. */
    public static Map<String, PermItem> getPermItemMap(Set<String> permItemIds) {
        Map<String, PermItem> result = new HashMap<>();
        if (null == permItemIds || permItemIds.isEmpty()) {
            return result;
        }
        Map<String, Map<String, String>> all = loadAll();
        for (String id : permItemIds) {
            Map<String, String> info = all.get(id);
            if (null != info) {
                PermItem item = new PermItem();
                item.setPermItemId(id);
                item.setPermItemNumber(info.get("number"));
                item.setPermItemName(info.get("name"));
                result.put(id, item);
            }
        }
        return result;
    }

    /** The item's name, or "" when the id is unknown. */
    public static String getPermItemNameById(String permItemId) {
        Map<String, String> info = null == permItemId ? null : loadAll().get(permItemId);
        return null == info ? "" : info.get("name");
    }

    private static Map<String, Map<String, String>> loadAll() {
        String lang = RequestContext.get().getLang().name();
        String key = String.format("%s%s%s", "PermItemHelper_loadAll_", RequestContext.get().getAccountId(), lang);
        return ThreadCache.get(key, () -> DB.query(DBRoute.permission,
                "select a.fid, a.fnumber, b.fname, c.fname zhname from t_perm_permitem a"
                        + " left join t_perm_permitem_l b on b.fid = a.fid and b.flocaleid = ?"
                        + " left join t_perm_permitem_l c on c.fid = a.fid and c.flocaleid = 'zh_CN'",
                new Object[] {lang}, rs -> {
                    Map<String, Map<String, String>> map = new LinkedHashMap<>();
                    while (rs.next()) {
                        String number = rs.getString("fnumber");
                        String name = firstNonBlank(rs.getString("fname"), rs.getString("zhname"), number);
                        Map<String, String> info = new HashMap<>(4);
                        info.put("number", number);
                        info.put("name", name);
                        map.put(rs.getString("fid"), info);
                    }
                    return map;
                }));
    }

    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (null != value && !value.trim().isEmpty()) {
                return value;
            }
        }
        return "";
    }
}
