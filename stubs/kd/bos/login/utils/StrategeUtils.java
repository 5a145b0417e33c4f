/* Stand-in for the platform (not part of the permission module): the login strategy's in-process counters
   of wrong passwords (per account, user and client) and of password changes (per user). */
package kd.bos.login.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dc.api.model.Account;

public class StrategeUtils {
    private static final Map<String, Integer> WRONG_TIMES = new ConcurrentHashMap<>();
    private static final Map<String, Integer> CHANGE_PSW_TIMES = new ConcurrentHashMap<>();

    private static String key(Account account, String userId, String clientType) {
        return (account == null ? "" : account.getAccountId()) + "|" + userId + "|" + clientType;
    }

    /** Host hook: counts one wrong password and returns the count. */
    public static int addPasswordWrongTimes(Account account, String userId, String clientType) {
        return WRONG_TIMES.merge(key(account, userId, clientType), 1, Integer::sum);
    }

    /** Host hook. */
    public static int getPasswordWrongTimes(Account account, String userId, String clientType) {
        return WRONG_TIMES.getOrDefault(key(account, userId, clientType), 0);
    }

    public static void clearPasswordWrongTimes(Account account, String userId, String clientType) {
        WRONG_TIMES.remove(key(account, userId, clientType));
    }

    /** Host hook: counts one password change and returns the count. */
    public static int addChangePswTimes(String userId) {
        return CHANGE_PSW_TIMES.merge(userId, 1, Integer::sum);
    }

    /** Host hook. */
    public static int getChangePswTimes(String userId) {
        return CHANGE_PSW_TIMES.getOrDefault(userId, 0);
    }

    public static void clearChangePswTimesCache(String userId) {
        CHANGE_PSW_TIMES.remove(userId);
    }
}
