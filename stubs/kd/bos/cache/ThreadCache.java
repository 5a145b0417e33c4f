/* Stand-in for the platform (not part of the permission module): a per-thread memo. get(key, loader)
   runs the loader once per thread and key and keeps the result (null results are not kept). */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> loader) {
        Map<String, Object> map = VALUES.get();
        Object v = map.get(key);
        if (v == null) {
            v = loader.get();
            if (v != null) {
                map.put(key, v);
            }
        }
        return (T) v;
    }

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    /** Forgets everything this thread has memoized (RequestContext.set does this). */
    public static void clear() {
        VALUES.get().clear();
    }
}
