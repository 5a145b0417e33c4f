/* Stand-in for the platform (not part of the permission module): the in-process table of open sessions.
   The host opens a session for a user of t_sec_user with openSession; getAllSessions lists an account's
   sessions; SessionComServiceImpl removes them (forced logout). */
package kd.bos.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;

public class SessionQuery {
    /** session id -> session attributes (sessionId, accountId, userId, tenantId, client, logintime). */
    private static final Map<String, Map<String, String>> SESSIONS = new LinkedHashMap<>();

    /** Host hook: opens a session of a user of t_sec_user on an account and returns the session id. */
    public static String openSession(String accountId, long userId, String client) {
        Boolean exists = DB.query(DBRoute.base, "select fid from t_sec_user where fid = ?", new Object[]{userId},
                rs -> rs.next());
        if (!Boolean.TRUE.equals(exists)) {
            throw new KDBizException("user " + userId + " does not exist");
        }
        String sessionId = UUID.randomUUID().toString();
        Map<String, String> session = new HashMap<>();
        session.put("sessionId", sessionId);
        session.put("accountId", accountId);
        session.put("userId", String.valueOf(userId));
        session.put("client", client);
        session.put("logintime", String.valueOf(System.currentTimeMillis()));
        synchronized (SESSIONS) {
            SESSIONS.put(sessionId, session);
        }
        return sessionId;
    }

    /** One map per session of the account, holding the requested attributes. */
    public static List<Map<String, String>> getAllSessions(String accountId, String[] parameterNames) {
        List<Map<String, String>> result = new ArrayList<>();
        synchronized (SESSIONS) {
            for (Map<String, String> session : SESSIONS.values()) {
                if (accountId == null || accountId.equals(session.get("accountId"))) {
                    Map<String, String> row = new HashMap<>();
                    for (String name : parameterNames) {
                        row.put(name, session.get(name));
                    }
                    result.add(row);
                }
            }
        }
        return result;
    }

    /** Host hook: whether the user still has an open session. */
    public static boolean hasSession(long userId) {
        String id = String.valueOf(userId);
        synchronized (SESSIONS) {
            return SESSIONS.values().stream().anyMatch(s -> id.equals(s.get("userId")));
        }
    }

    /** Closes every session of the given users; returns how many were closed. */
    public static int removeSessionsOfUsers(Collection<String> userIds) {
        synchronized (SESSIONS) {
            int before = SESSIONS.size();
            SESSIONS.values().removeIf(s -> userIds.contains(s.get("userId")));
            return before - SESSIONS.size();
        }
    }
}
