/* Stand-in for the platform (not part of the permission module): the user service handed to filter
   builders; it answers the current user. */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserService {
    public long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
