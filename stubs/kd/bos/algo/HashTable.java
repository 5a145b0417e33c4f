/* Stand-in for the platform (not part of the permission module): the rows of a data set indexed by one column, for a hash join. */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

public class HashTable {

    final RowMeta meta;
    final Map<Object, Object[]> byKey = new HashMap<>();

    HashTable(DataSet ds, String fieldName) {
        meta = ds.meta;
        int k = meta.required(fieldName);
        for (Object[] r : ds.take()) {
            if (r[k] != null) {
                byKey.putIfAbsent(Row.key(r[k]), r);
            }
        }
    }
}
