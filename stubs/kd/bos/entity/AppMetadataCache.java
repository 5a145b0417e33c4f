/* Stand-in for the platform (not part of the permission module): app runtime metadata, read on each call
   from t_meta_bizapp (+ _l names, t_meta_appruntime all-user flag) and t_meta_menuruntime. An unknown app
   throws. */
package kd.bos.entity;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;

public class AppMetadataCache {
    private static final String APP_SQL = "select a.fid, a.fnumber, a.fbizcloudid, a.fseq, a.falluserapp, r.falluserapp rallapp"
            + " from t_meta_bizapp a left join t_meta_appruntime r on a.fid = r.fid";

    private AppMetadataCache() {
    }

    /** All apps keyed by app number. */
    public static Map<String, AppInfo> getAllAppInfo() {
        Map<String, AppInfo> map = new LinkedHashMap<>();
        for (AppInfo app : readApps(APP_SQL + " order by a.fseq, a.fnumber", null)) {
            map.put(app.getNumber(), app);
        }
        return map;
    }

    /** The app with the given id or number; throws when there is none. */
    public static AppInfo getAppInfo(String appIdOrNumber) {
        if (appIdOrNumber == null || appIdOrNumber.trim().isEmpty()) {
            throw new KDBizException("App id or number is empty.");
        }
        List<AppInfo> apps = readApps(APP_SQL + " where a.fid = ? or a.fnumber = ? order by a.ftype",
                new Object[] {appIdOrNumber, appIdOrNumber});
        if (apps.isEmpty()) {
            throw new KDBizException("App metadata not found: " + appIdOrNumber);
        }
        for (AppInfo app : apps) {
            if (appIdOrNumber.equals(app.getId())) {
                return app;
            }
        }
        return apps.get(0);
    }

    /** The runtime menus of an app (the menu rows name the app by number, or by id). */
    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        AppInfo app = getAppInfo(appId);
        return DB.query(DBRoute.meta, "select fid, fformid from t_meta_menuruntime where fappid in (?, ?) order by fid",
                new Object[] {app.getNumber(), app.getId()}, rs -> {
                    List<AppMenuInfo> list = new ArrayList<>();
                    while (rs.next()) {
                        String formId = rs.getString("fformid");
                        list.add(new AppMenuInfo(rs.getString("fid"), formId == null ? "" : formId.trim()));
                    }
                    return list;
                });
    }

    private static List<AppInfo> readApps(String sql, Object[] params) {
        Map<String, Map<String, String>> names = DB.query(DBRoute.meta,
                "select fid, flocaleid, fname from t_meta_bizapp_l", rs -> {
                    Map<String, Map<String, String>> m = new HashMap<>();
                    while (rs.next()) {
                        m.computeIfAbsent(rs.getString("fid"), k -> new HashMap<>())
                                .put(rs.getString("flocaleid"), rs.getString("fname"));
                    }
                    return m;
                });
        return DB.query(DBRoute.meta, sql, params, (ResultSet rs) -> {
            List<AppInfo> list = new ArrayList<>();
            while (rs.next()) {
                String id = rs.getString("fid");
                String runtimeFlag = rs.getString("rallapp");
                String allUser = runtimeFlag == null || runtimeFlag.trim().isEmpty() ? rs.getString("falluserapp") : runtimeFlag;
                int seq = rs.getInt("fseq");
                Short seqValue = rs.wasNull() ? null : (short) seq;
                Map<String, String> appNames = names.get(id);
                LocaleString name = appNames == null ? null : LocaleString.fromMap(appNames);
                list.add(new AppInfo(id, rs.getString("fnumber"), name, rs.getString("fbizcloudid"), seqValue,
                        "1".equals(allUser)));
            }
            return list;
        });
    }
}
