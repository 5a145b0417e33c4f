/*
 * Menu look-ups: the forms an app's runtime menus open (t_meta_menuruntime, through
 * AppMetadataCache) and the entities those forms show (FormMetadataCache). Forms that cannot be
 * resolved are left out; the methods never throw and never return null.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MenuHelper {

    private static final Log log = LogFactory.getLog(MenuHelper.class);

    private MenuHelper() {
    }

    /** The given entities that a menu of the app reaches, as the menu's form or the form's entity. */
    public static Set<String> getMenuEntNums(String appId, List<String> entityNums) {
        Set<String> result = new HashSet<>(8);
        if (null == appId || appId.trim().isEmpty() || null == entityNums || entityNums.isEmpty()) {
            return result;
        }
        Set<String> formNums = new HashSet<>(16);
        try {
            for (AppMenuInfo menu : AppMetadataCache.getAppMenusInfoByAppId(appId)) {
                if (null != menu.getFormId() && !menu.getFormId().trim().isEmpty()) {
                    formNums.add(menu.getFormId().trim());
                }
            }
        } catch (Exception e) {
            log.warn("MenuHelper.getMenuEntNums, no menus for app " + appId, e);
            return result;
        }
        Set<String> reached = new HashSet<>(formNums);
        reached.addAll(getMenuFormNum2EntNumMap(formNums).values());
        for (String entityNum : entityNums) {
            if (reached.contains(entityNum)) {
                result.add(entityNum);
            }
        }
        return result;
    }

    /** Form number -> number of the entity the form shows, for the forms that resolve. */
    public static Map<String, String> getMenuFormNum2EntNumMap(Set<String> formNums) {
        Map<String, String> result = new HashMap<>(16);
        if (null == formNums) {
            return result;
        }
        for (String formNum : formNums) {
            try {
                FormConfig config = FormMetadataCache.getFormConfig(formNum);
                String entityNum = null == config ? null : config.getEntityTypeId();
                if (null != entityNum && !entityNum.trim().isEmpty()) {
                    result.put(formNum, entityNum);
                }
            } catch (Exception e) {
                log.debug("MenuHelper.getMenuFormNum2EntNumMap, form not found: " + formNum);
            }
        }
        return result;
    }
}
