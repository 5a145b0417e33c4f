/* Stand-in for the platform (not part of the permission module): forces users offline by closing all their
   sessions in the in-process session table, and keeps the logout text per user. */
package kd.bos.login.service.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.login.service.SessionComService;
import kd.bos.session.SessionQuery;

public class SessionComServiceImpl implements SessionComService {
    private static final Map<String, String> LOGOUT_DESC = new ConcurrentHashMap<>();

    /** With notifyOnly the users are only told (the text is kept); otherwise their sessions are closed too. */
    @Override
    public boolean removeSessionByUserId(List<String> userIds, String logoutDesc, boolean notifyOnly) {
        if (userIds == null) {
            return false;
        }
        for (String userId : userIds) {
            LOGOUT_DESC.put(userId, logoutDesc == null ? "" : logoutDesc);
        }
        if (!notifyOnly) {
            SessionQuery.removeSessionsOfUsers(userIds);
        }
        return true;
    }

    /** Host hook: the text shown to a user who was forced offline, or null. */
    public static String getLogoutDesc(String userId) {
        return LOGOUT_DESC.get(userId);
    }
}
