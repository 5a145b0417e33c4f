/* Stand-in for the platform (not part of the permission module): one row of an in-memory data set, read by column name. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Date;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String field) {
        return values[meta.required(field)];
    }

    public String getString(String field) {
        return str(get(field));
    }

    public Long getLong(String field) {
        Object v = get(field);
        if (v == null || v instanceof Number) {
            return v == null ? null : ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    /** A flag column holds '1'/'0' (or a blank); null and blank read as false. */
    public Boolean getBoolean(String field) {
        return toBool(get(field));
    }

    public Date getDate(String field) {
        Object v = get(field);
        Date d = date(v);
        if (v != null && d == null) {
            throw new IllegalArgumentException("Not a date: " + field + " = " + v);
        }
        return d;
    }

    public Timestamp getTimestamp(String field) {
        Date d = getDate(field);
        return d == null || d instanceof Timestamp ? (Timestamp) d : new Timestamp(d.getTime());
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }

    static String str(Object v) {
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    static boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v == null ? "" : v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** The value as a Date when it is one (JDBC or java.time), otherwise null. */
    static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) v);
        }
        if (v instanceof OffsetDateTime) {
            return Timestamp.from(((OffsetDateTime) v).toInstant());
        }
        return null;
    }

    /** Join/distinct key of a value: numbers compare by value, so 1, 1L and "1" are one key. */
    static Object key(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        Date d = date(v);
        return d != null ? (Object) d.getTime() : str(v);
    }
}
