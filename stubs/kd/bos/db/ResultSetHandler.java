/* Stand-in for the platform (not part of the permission module): callback that reads a JDBC result set. */
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
