/* Stand-in for the platform (not part of the permission module): the login service's in-process local cache. */
package kd.bos.login.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalCacheUtils {
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    /** Host hook. */
    public static void put(String key, String value) {
        CACHE.put(key, value);
    }

    /** Host hook. */
    public static String get(String key) {
        return CACHE.get(key);
    }

    public static void remove(String key) {
        if (key != null) {
            CACHE.remove(key);
        }
    }
}
