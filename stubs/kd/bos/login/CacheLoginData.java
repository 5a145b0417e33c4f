/* Stand-in for the platform (not part of the permission module): the login service's in-process attribute
   cache, per type and key, each entry with its own lifetime in seconds. */
package kd.bos.login;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheLoginData {
    private static final Map<String, Object[]> DATA = new ConcurrentHashMap<>();

    public static void setAttribute(String type, String key, String value, int timeoutSeconds) {
        DATA.put(type + "\u0000" + key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    /** Host hook: the value, or null when absent or expired. */
    public static String getAttribute(String type, String key) {
        Object[] entry = DATA.get(type + "\u0000" + key);
        if (entry == null || (Long) entry[1] <= System.currentTimeMillis()) {
            return null;
        }
        return (String) entry[0];
    }
}
