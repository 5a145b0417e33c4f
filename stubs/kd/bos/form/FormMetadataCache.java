/* Stand-in for the platform (not part of the permission module): form runtime configuration, read on each
   call from t_meta_formdesign (+ _l caption). The bound entity is the runtime entity whose design is the
   form's entity (t_meta_mainentityinfo.fdentityid = fentityid), else the form itself; the model kind is the
   design model type without its "FormModel"/"Model" ending, in lower case ("ReportFormModel" gives
   "report"). An unknown form throws. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;

public class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formNumber) {
        String[] row = DB.query(DBRoute.meta,
                "select f.fid, f.fmodeltype, e.fid entnum, app.fnumber appnum from t_meta_formdesign f"
                        + " left join t_meta_mainentityinfo e on f.fentityid = e.fdentityid"
                        + " left join t_meta_bizapp app on f.fbizappid = app.fid"
                        + " where f.fnumber = ? order by f.ftype",
                new Object[] {formNumber}, rs -> rs.next()
                        ? new String[] {rs.getString("fid"), rs.getString("fmodeltype"), rs.getString("entnum"),
                                rs.getString("appnum")}
                        : null);
        if (row == null) {
            throw new KDBizException("Form metadata not found: " + formNumber);
        }
        String entityNumber = row[2] == null || row[2].trim().isEmpty() ? formNumber : row[2];
        return new FormConfig(row[0], formNumber, entityNumber, caption(row[0]), modelKind(row[1]), row[3]);
    }

    private static String modelKind(String modelType) {
        String kind = modelType == null ? "" : modelType.trim();
        if (kind.endsWith("FormModel")) {
            kind = kind.substring(0, kind.length() - "FormModel".length());
        } else if (kind.endsWith("Model")) {
            kind = kind.substring(0, kind.length() - "Model".length());
        }
        return kind.toLowerCase(Locale.ROOT);
    }

    private static LocaleString caption(String formId) {
        Map<String, String> names = DB.query(DBRoute.meta,
                "select flocaleid, fname from t_meta_formdesign_l where fid = ?", new Object[] {formId}, rs -> {
                    Map<String, String> m = new HashMap<>();
                    while (rs.next()) {
                        m.put(rs.getString("flocaleid"), rs.getString("fname"));
                    }
                    return m;
                });
        return LocaleString.fromMap(names);
    }
}
