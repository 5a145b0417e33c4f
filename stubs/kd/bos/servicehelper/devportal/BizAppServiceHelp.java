/* Stand-in for the platform (not part of the permission module): apps of the development portal, from the
   metadata tables (t_meta_formdesign / t_meta_entitydesign, t_meta_bizapp). */
package kd.bos.servicehelper.devportal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BizAppServiceHelp {
    /** The id of the app the form (or else the entity) of this number belongs to; null when unknown. */
    public static String getAppIdByFormNum(String formNum) {
        for (String table : new String[]{"t_meta_formdesign", "t_meta_entitydesign"}) {
            String appId = DB.query(DBRoute.meta, "select fbizappid from " + table + " where fnumber = ? and fbizappid <> ' '",
                    new Object[]{formNum}, rs -> rs.next() ? rs.getString(1) : null);
            if (appId != null) {
                return appId;
            }
        }
        return null;
    }

    public static boolean isAllUserApp(String appId) {
        return Boolean.TRUE.equals(DB.query(DBRoute.meta, "select falluserapp from t_meta_bizapp where fid = ?",
                new Object[]{appId}, rs -> rs.next() && "1".equals(rs.getString(1))));
    }
}
