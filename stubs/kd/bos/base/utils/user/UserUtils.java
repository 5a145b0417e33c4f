/* Stand-in for the platform (not part of the permission module): which users an administrator may pick. An
   admin (see PermissionServiceHelper.isAdminUser) and the built-in super user (id 10) are not narrowed
   (null); anyone else is limited to himself. */
package kd.bos.base.utils.user;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class UserUtils {
    public static QFilter getAdminChargeUsersFilter(long userId, ListShowParameter lsp, Object options) {
        if (userId == 10L || PermissionServiceHelper.isAdminUser(userId)) {
            return null;
        }
        return new QFilter("id", "=", userId);
    }
}
