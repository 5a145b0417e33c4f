/*
 * Extension point that adds field-permission rows for users and entities. FieldPermissionCache
 * implements it only to serve as the proxy type and contributes nothing, so the method is a
 * default answering null (the caller skips null answers).
 */
package kd.bos.permission.api.ext;

import java.util.Map;
import java.util.Set;

import kd.bos.permission.model.perm.req.field.GetUserDimFieldPermReq;
import kd.bos.permission.model.perm.resp.field.GetUserDimFieldPermResp;

public interface IFieldPermExt {

    /**
     * @param req                  the users, apps, entities and dimensions asked for
     * @param entItemClassFieldMap entity -> item class -> fields, as collected by the module
     * @return extra rows, or null
     */
    default GetUserDimFieldPermResp getGetUserDimFieldPermResp(GetUserDimFieldPermReq req,
            Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
        return null;
    }
}
