/* Stand-in for the platform (not part of the permission module): system parameters. App and bill
   parameters are JSON maps in t_bas_sysparameter.fdata, one row per parameter form (fparamid =
   t_bas_sysparaconsole.fid, the console row naming the form and its app) and org. An app's parameters are
   those of its console rows at the AppParam's org; saving adds a console row under the form
   bos_base_parameter when the app has none. Custom parameters are settings: the system properties of the
   same name. Nothing stored gives null. */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;

public class SystemParamServiceHelper {

    private static List<Object[]> rows(String where, Object[] params) {
        return DB.query(DBRoute.base, "select p.fparamid, p.forgid, p.fdata from t_bas_sysparameter p"
                + " join t_bas_sysparaconsole c on p.fparamid = c.fid where " + where + " order by p.fparamid, p.forgid",
                params, rs -> {
                    List<Object[]> list = new java.util.ArrayList<>();
                    while (rs.next()) {
                        list.add(new Object[]{rs.getLong(1), rs.getLong(2), rs.getString(3)});
                    }
                    return list;
                });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(String data) {
        if (data == null || data.trim().isEmpty()) {
            return new HashMap<>();
        }
        Map<String, Object> map = JSON.parseObject(data, Map.class);
        return map == null ? new HashMap<>() : new HashMap<>(map);
    }

    /** The value of the key among the form's parameters, preferring org 0; null when not stored. */
    public static Object getBillParameter(String formId, String paramKey) {
        Object value = null;
        for (Object[] row : rows("c.fformid = ?", new Object[]{formId})) {
            Map<String, Object> map = parse((String) row[2]);
            if (map.containsKey(paramKey) && (value == null || (Long) row[1] == 0L)) {
                value = map.get(paramKey);
            }
        }
        return value;
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        List<Object[]> rows = rows("c.fappid = ? and p.forgid = ?", new Object[]{param.getAppId(), param.getOrgId()});
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        for (Object[] row : rows) {
            result.putAll(parse((String) row[2]));
        }
        return result;
    }

    /** Merges the data into the app's stored parameters at the AppParam's org. */
    public static void saveAppParameter(AppParam param, Map<String, Object> data) {
        Long consoleId = DB.query(DBRoute.base, "select fid from t_bas_sysparaconsole where fappid = ? order by fid",
                new Object[]{param.getAppId()}, rs -> rs.next() ? rs.getLong(1) : null);
        if (consoleId == null) {
            consoleId = DB.genLongId("t_bas_sysparaconsole");
            DB.execute(DBRoute.base, "insert into t_bas_sysparaconsole (fid, fformid, fappid) values (?, ?, ?)",
                    new Object[]{consoleId, "bos_base_parameter", param.getAppId()});
        }
        Object[] key = {consoleId, param.getOrgId()};
        String stored = DB.query(DBRoute.base, "select fdata from t_bas_sysparameter where fparamid = ? and forgid = ?",
                key, rs -> rs.next() ? String.valueOf(rs.getString(1)) : null);
        Map<String, Object> map = parse(stored);
        if (data != null) {
            map.putAll(data);
        }
        String json = JSON.toJSONString(map);
        if (stored == null) {
            DB.execute(DBRoute.base, "insert into t_bas_sysparameter (fparamid, forgid, fdata) values (?, ?, ?)",
                    new Object[]{consoleId, param.getOrgId(), json});
        } else {
            DB.execute(DBRoute.base, "update t_bas_sysparameter set fdata = ? where fparamid = ? and forgid = ?",
                    new Object[]{json, consoleId, param.getOrgId()});
        }
    }

    /** The keys that are set, with their values; null when none is set. */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> map = new HashMap<>();
        if (param.getKeys() != null) {
            for (String key : param.getKeys()) {
                String value = System.getProperty(key);
                if (value != null) {
                    map.put(key, value);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }
}
