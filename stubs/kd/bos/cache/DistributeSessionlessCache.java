/* Stand-in for the platform (not part of the permission module): a shared cache region. Plain keys hold a
   string; a "type" is a named bucket of keys (like a hash). See CacheFactory for the in-process version. */
package kd.bos.cache;

import java.util.List;
import java.util.Map;

public interface DistributeSessionlessCache {
    String get(String key);

    String get(String type, String key);

    Map<String, String> getAll(String type);

    List<String> getKeysWithPrefix(String type, String keyPrefix);

    void put(String key, String value);

    void put(String type, String key, String value);

    void put(String type, String key, String value, int timeoutSeconds);

    void put(String type, Map<String, String> values, int timeoutSeconds);

    /** Removes plain keys and whole types with these names. */
    void remove(String[] keys);

    void remove(String type, String key);

    void remove(String type, String[] keys);

    void removeType(String type);

    /** Lets the whole type expire after the given seconds. */
    void expireAfter(String type, int seconds);
}
