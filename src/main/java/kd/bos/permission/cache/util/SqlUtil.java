/*
 * SQL helpers: how many batches an IN list needs, placeholder lists bound through a parameter
 * list, and batched inserts.
 */
package kd.bos.permission.cache.util;

import java.util.Collection;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SqlUtil {

    private static final Log logger = LogFactory.getLog(SqlUtil.class);

    private SqlUtil() {
    }

    /** Number of batches of at most batchSize items that hold total items, e.g. (200, 401) gives 3. */
    public static int getBatchCount(int batchSize, int total) {
        if (total <= 0) {
            return 0;
        }
        int size = batchSize < 1 ? 1 : batchSize;
        return (total + size - 1) / size;
    }

    /**
     * Appends every value to paramList and returns one placeholder per value, "?,?,?", without
     * parentheses; an empty or null collection gives "".
     */
    public static String wrapInParam(Collection<?> values, List<Object> paramList) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(values.size() * 2);
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append('?');
            paramList.add(value);
        }
        return sb.toString();
    }

    /**
     * Runs insertSql once per parameter row, in batches of batchSize rows, on the caller's thread
     * and inside the caller's transaction. With throwException a failing batch is rethrown,
     * otherwise it is logged and the remaining batches still run.
     */
    public static void syncInsert(List<Object[]> params, String insertSql, Integer batchSize, DBRoute route,
            boolean throwException) {
        if (params == null || params.isEmpty()) {
            return;
        }
        int size = batchSize == null || batchSize < 1 ? params.size() : batchSize;
        for (int from = 0; from < params.size(); from += size) {
            List<Object[]> batch = params.subList(from, Math.min(from + size, params.size()));
            try {
                DB.executeBatch(route, insertSql, batch);
            } catch (RuntimeException e) {
                if (throwException) {
                    throw e;
                }
                logger.warn("SqlUtil.syncInsert error, sql: " + insertSql, e);
            }
        }
    }
}
