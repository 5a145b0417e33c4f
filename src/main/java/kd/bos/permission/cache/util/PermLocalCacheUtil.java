/*
 * A cache local to this process for large permission look-up tables (whole maps), shared by all
 * threads. Entries are kept per account: the key a caller gives is prefixed with the current
 * account id. Each entry lives for the timeout of the CacheConfigInfo it was stored with (24 h
 * when none is set), and a region holds at most maxItemSize entries, the oldest being dropped
 * first.
 */
package kd.bos.permission.cache.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.context.RequestContext;

public class PermLocalCacheUtil {

    private static final int DEFAULT_TIMEOUT_SECONDS = 24 * 60 * 60;

    /** Account-scoped key -> entry, in insertion order. */
    private static final Map<String, Entry> CACHE = new LinkedHashMap<>();

    private record Entry(String accountId, Object value, long expireAt) {
    }

    private PermLocalCacheUtil() {
    }

    private static String accountId() {
        RequestContext rc = RequestContext.get();
        return rc == null ? null : rc.getAccountId();
    }

    private static String scopedKey(String key) {
        return accountId() + "_" + key;
    }

    /** The value stored under key for the current account, or null when absent or expired. */
    public static Object getLocalCacheByKey(String key, CacheConfigInfo config) {
        String scoped = scopedKey(key);
        synchronized (CACHE) {
            Entry entry = CACHE.get(scoped);
            if (entry == null) {
                return null;
            }
            if (System.currentTimeMillis() >= entry.expireAt()) {
                CACHE.remove(scoped);
                return null;
            }
            return entry.value();
        }
    }

    public static void putLocalCache(String key, Object value, CacheConfigInfo config) {
        int timeout = config == null || config.getTimeout() <= 0 ? DEFAULT_TIMEOUT_SECONDS : config.getTimeout();
        int maxItems = config == null || config.getMaxItemSize() <= 0 ? Integer.MAX_VALUE : config.getMaxItemSize();
        String scoped = scopedKey(key);
        String accountId = accountId();
        synchronized (CACHE) {
            CACHE.remove(scoped);
            CACHE.put(scoped, new Entry(accountId, value, System.currentTimeMillis() + timeout * 1000L));
            int count = 0;
            for (Entry e : CACHE.values()) {
                if (Objects.equals(accountId, e.accountId())) {
                    count++;
                }
            }
            Iterator<Entry> oldest = CACHE.values().iterator();
            while (count > maxItems && oldest.hasNext()) {
                if (Objects.equals(accountId, oldest.next().accountId())) {
                    oldest.remove();
                    count--;
                }
            }
        }
    }

    /** Drops the given keys of the current account; unknown keys are ignored. */
    public static void removeLocalCacheByKey(String... keys) {
        if (keys == null) {
            return;
        }
        synchronized (CACHE) {
            for (String key : keys) {
                CACHE.remove(scopedKey(key));
            }
        }
    }
}
