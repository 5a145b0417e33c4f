/* Stand-in for the platform (not part of the permission module): runs SQL on the one embedded H2 database
   (inside the current thread's transaction when there is one) and hands out ids from an in-process sequence. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.SqlParameter;

public final class DB {

    private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000_000_000_000_000L);

    private DB() {
    }

    private interface Work<T> {
        T run(Connection con) throws Exception;
    }

    /**
     * Every method below that takes a DBRoute ignores it and runs on the one embedded database,
     * whereas the platform sends the SQL to the database that the route names.
     */
    private static <T> T run(String sql, Work<T> work) {
        Connection txCon = Database.transactionConnection();
        Connection con = txCon != null ? txCon : Database.open();
        try {
            return work.run(con);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [SQL: " + sql + "]", e);
        } finally {
            if (txCon == null) {
                try {
                    con.close();
                } catch (SQLException ignored) {
                    // the statement's outcome is already decided
                }
            }
        }
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
    }

    private static Object[] values(SqlParameter[] params) {
        if (params == null) {
            return null;
        }
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            values[i] = params[i].getValue();
        }
        return values;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, (Object[]) null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, con -> {
            try (PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        return query(route, sql, values(params), handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> toDataSet(algoKey, rs));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    /** Reads every row into an in-memory DataSet; the fields carry the column labels and a type from the SQL type. */
    private static DataSet toDataSet(String algoKey, ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        Field[] fields = new Field[n];
        int[] sqlTypes = new int[n];
        for (int i = 0; i < n; i++) {
            sqlTypes[i] = md.getColumnType(i + 1);
            fields[i] = new Field(md.getColumnLabel(i + 1), dataType(sqlTypes[i]));
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                row[i] = value(rs, i + 1, sqlTypes[i]);
            }
            builder.append(row);
        }
        return builder.build();
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
            case Types.DATE:
                return DataType.TimestampType;
            // Any other column type, decimals and booleans included, becomes a string field here,
            // whereas the platform's DataSet fields also come in numeric and boolean types.
            default:
                return DataType.StringType;
        }
    }

    private static Object value(ResultSet rs, int column, int sqlType) throws SQLException {
        Object value;
        switch (sqlType) {
            case Types.BIGINT:
                value = rs.getLong(column);
                break;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                value = rs.getInt(column);
                break;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
            case Types.DATE:
                value = rs.getTimestamp(column);
                break;
            default:
                value = rs.getString(column);
        }
        return rs.wasNull() ? null : value;
    }

    public static void execute(DBRoute route, String sql) {
        execute(route, sql, null);
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        run(sql, con -> {
            try (PreparedStatement ps = prepare(con, sql, params)) {
                return ps.execute();
            }
        });
    }

    public static void execute(DBRoute route, SqlBuilder sql) {
        execute(route, sql.getSql(), sql.getParams());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        return run(sql, con -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(sql, con -> {
            try (PreparedStatement ps = prepare(con, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    /** Ids come from one in-process sequence, so they are unique across tables and calls. */
    public static long genLongId(String tableName) {
        return SEQUENCE.incrementAndGet();
    }

    public static long[] genLongIds(String tableName, int count) {
        return nextIds(count);
    }

    public static String[] genStringIds(String tableName, int count) {
        long[] ids = nextIds(count);
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = Long.toString(ids[i], 36).toUpperCase();
        }
        return result;
    }

    private static long[] nextIds(int count) {
        long last = SEQUENCE.addAndGet(count);
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = last - count + 1 + i;
        }
        return ids;
    }
}
