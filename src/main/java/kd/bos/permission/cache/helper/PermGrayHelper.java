/*
 * Gray (canary) release support for resolving an entity's app. A gray release is in progress for
 * the current user when the gray strategy assigns apps (by number) to app groups for that user and
 * account. The gray forms of a group are the forms designed in the group's apps, and the gray apps
 * are all apps the strategy names for the user.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PermGrayHelper {

    private static final Log log = LogFactory.getLog(PermGrayHelper.class);

    private PermGrayHelper() {
    }

    public static boolean isGrayUpgrade() {
        return !userAppGroup().isEmpty();
    }

    /** Configs of the forms designed in the apps the current user's gray strategy puts in appGroup. */
    public static List<FormConfig> loadGrayFormConfigList(String appGroup) {
        List<FormConfig> result = new ArrayList<>();
        Object[] appNums = userAppGroup().entrySet().stream().filter(e -> Objects.equals(appGroup, e.getValue()))
                .map(Map.Entry::getKey).toArray();
        if (appNums.length == 0) {
            return result;
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append("select distinct f.fnumber from t_meta_formdesign f inner join t_meta_bizapp a on a.fid = f.fbizappid where");
        sb.appendIn("a.fnumber", appNums);
        List<String> formNums = DB.query(DBRoute.meta, sb, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
        for (String formNum : formNums) {
            try {
                result.add(FormMetadataCache.getFormConfig(formNum));
            } catch (Exception e) {
                log.warn("PermGrayHelper.loadGrayFormConfigList, form not found: " + formNum, e);
            }
        }
        return result;
    }

    /** The infos of the apps the current user's gray strategy names. */
    public static List<AppInfo> loadGrayAppInfoList() {
        List<AppInfo> result = new ArrayList<>();
        for (String appNum : userAppGroup().keySet()) {
            try {
                result.add(AppMetadataCache.getAppInfo(appNum));
            } catch (Exception e) {
                log.warn("PermGrayHelper.loadGrayAppInfoList, app not found: " + appNum, e);
            }
        }
        return result;
    }

    /** The first app in the list with this number, or null. */
    public static AppInfo findGrayAppInfoByNum(String appNumber, List<AppInfo> appInfos) {
        if (null == appNumber || null == appInfos) {
            return null;
        }
        return appInfos.stream().filter(a -> null != a && appNumber.equals(a.getNumber())).findFirst().orElse(null);
    }

    /** App number -> app group for the current user and account; empty when none. */
    private static Map<String, String> userAppGroup() {
        RequestContext rc = RequestContext.get();
        Map<String, String> map = GrayStrategy.getUserAppGroup(String.valueOf(rc.getCurrUserId()), rc.getAccountId());
        return null == map ? Map.of() : map;
    }
}
