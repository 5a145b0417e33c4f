/*
 * Resolves an org view schema number to its id through the cached bos_org_viewschema load,
 * returning 0 for an empty or unknown number. Unlike OrgHelper.getViewIdByNumber, it rejects an
 * empty number before querying and logs nothing.
 */
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class OrgViewSchemaHelper {

    public static long getViewId(String viewNumber) {
        if (StringUtils.isEmpty(viewNumber)) {
            return 0L;
        }
        QFilter numberFilter = new QFilter("number", "=", viewNumber);
        QFilter[] filters=new QFilter[]{numberFilter};

        DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema",
                "id", filters);
        return viewObj == null ? 0L : viewObj.getLong("id");
    }
}
