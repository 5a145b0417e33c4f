/* Stand-in for the platform (not part of the permission module): hands out one in-process cache per
   region name. Every entry expires: after the seconds given to put, else after DEFAULT_TIMEOUT_SECONDS
   (86,400 s); expireAfter(type, s) makes the whole type expire after s seconds. Expired entries are
   dropped when they are next touched. */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    public static final int DEFAULT_TIMEOUT_SECONDS = 86400;
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /**
     * The policy argument is ignored: each region here is only a map inside this JVM, while the
     * platform's distributed cache keeps a region in a store shared between servers, so entries
     * put on one server are not seen by another here.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return regions.computeIfAbsent(region, r -> new LocalCache());
    }

    private static long deadline(int seconds) {
        return System.currentTimeMillis() + 1000L * (seconds > 0 ? seconds : DEFAULT_TIMEOUT_SECONDS);
    }

    private record Val(String value, long expireAt) {
        boolean live() {
            return System.currentTimeMillis() < expireAt;
        }
    }

    private static final class Bucket {
        final Map<String, Val> fields = new LinkedHashMap<>();
        long expireAt = Long.MAX_VALUE;
    }

    /** All operations lock the region, so each one is atomic. */
    static final class LocalCache implements DistributeSessionlessCache {
        private final Map<String, Val> plain = new HashMap<>();
        private final Map<String, Bucket> types = new HashMap<>();

        private Bucket bucket(String type, boolean create) {
            Bucket b = types.get(type);
            if (b != null && System.currentTimeMillis() >= b.expireAt) {
                types.remove(type);
                b = null;
            }
            if (b == null && create) {
                b = new Bucket();
                types.put(type, b);
            }
            if (b != null) {
                b.fields.values().removeIf(v -> !v.live());
            }
            return b;
        }

        public synchronized String get(String key) {
            Val v = plain.get(key);
            if (v != null && !v.live()) {
                plain.remove(key);
                return null;
            }
            return v == null ? null : v.value();
        }

        public synchronized String get(String type, String key) {
            Bucket b = bucket(type, false);
            Val v = b == null ? null : b.fields.get(key);
            return v == null ? null : v.value();
        }

        public synchronized Map<String, String> getAll(String type) {
            Map<String, String> all = new HashMap<>();
            Bucket b = bucket(type, false);
            if (b != null) {
                b.fields.forEach((k, v) -> all.put(k, v.value()));
            }
            return all;
        }

        public synchronized List<String> getKeysWithPrefix(String type, String keyPrefix) {
            List<String> keys = new ArrayList<>();
            Bucket b = bucket(type, false);
            if (b != null) {
                for (String k : b.fields.keySet()) {
                    if (keyPrefix == null || k.startsWith(keyPrefix)) {
                        keys.add(k);
                    }
                }
            }
            return keys;
        }

        public synchronized void put(String key, String value) {
            plain.put(key, new Val(value, deadline(0)));
        }

        public synchronized void put(String type, String key, String value) {
            put(type, key, value, 0);
        }

        public synchronized void put(String type, String key, String value, int timeoutSeconds) {
            bucket(type, true).fields.put(key, new Val(value, deadline(timeoutSeconds)));
        }

        public synchronized void put(String type, Map<String, String> values, int timeoutSeconds) {
            if (values == null || values.isEmpty()) {
                return;
            }
            Bucket b = bucket(type, true);
            long at = deadline(timeoutSeconds);
            values.forEach((k, v) -> b.fields.put(k, new Val(v, at)));
        }

        public synchronized void remove(String[] keys) {
            if (keys != null) {
                for (String k : keys) {
                    plain.remove(k);
                    types.remove(k);
                }
            }
        }

        public synchronized void remove(String type, String key) {
            Bucket b = bucket(type, false);
            if (b != null) {
                b.fields.remove(key);
            }
        }

        public synchronized void remove(String type, String[] keys) {
            Bucket b = bucket(type, false);
            if (b != null && keys != null) {
                for (String k : keys) {
                    b.fields.remove(k);
                }
            }
        }

        public synchronized void removeType(String type) {
            types.remove(type);
        }

        public synchronized void expireAfter(String type, int seconds) {
            Bucket b = bucket(type, false);
            if (b != null) {
                b.expireAt = System.currentTimeMillis() + 1000L * Math.max(seconds, 0);
            }
        }
    }
}
