/* Stand-in for the platform (not part of the permission module): session management of the login service. */
package kd.bos.login.service;

import java.util.List;

public interface SessionComService {
    boolean removeSessionByUserId(List<String> userIds, String logoutDesc, boolean notifyOnly);
}
