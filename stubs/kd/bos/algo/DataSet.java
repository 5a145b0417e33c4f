/*
 * Stand-in for the platform (not part of the permission module): a data set held in memory. It is read once,
 * like a cursor; filter, join, union, distinct and the hash join read the rows not yet read and leave this set
 * used up, while copy() gives an independent set over the rows not yet read by next() (as the platform's sets are
 * only read when a result is read, a copy taken after such an operation still sees those rows).
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Predicate;

public class DataSet implements AutoCloseable, Iterable<Row> {

    final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;
    /** Where copy() starts: the rows read by next(). */
    private int readPos;
    private boolean closed;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    private void check() {
        if (closed) {
            throw new IllegalStateException("DataSet is closed");
        }
    }

    /** The rows not yet read; this set is used up afterwards. */
    List<Object[]> take() {
        check();
        List<Object[]> rest = rows.subList(pos, rows.size());
        pos = rows.size();
        return rest;
    }

    public boolean hasNext() {
        check();
        return pos < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        readPos = pos + 1;
        return new Row(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        closed = true;
    }

    public DataSet copy() {
        check();
        return new DataSet(meta, rows.subList(readPos, rows.size()));
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : take()) {
            List<Object> key = new ArrayList<>(r.length);
            for (Object v : r) {
                key.add(Row.key(v));
            }
            if (seen.add(key)) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    /** Keeps the rows the expression holds for; see {@link FilterExpr} for the grammar. */
    public DataSet filter(String expr) {
        return filter(expr, Collections.emptyMap());
    }

    /** As {@link #filter(String)}; a name in the expression that is a key of {@code params} stands for its value. */
    public DataSet filter(String expr, Map<String, Object> params) {
        Predicate<Object[]> p = FilterExpr.parse(expr, meta, params);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : take()) {
            if (p.test(r)) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    /** Rows of both sets by position; the column names are those of this set. */
    public DataSet union(DataSet other) {
        if (other.meta.fields.length != meta.fields.length) {
            throw new IllegalArgumentException("Union of " + Arrays.toString(meta.fields) + " and "
                    + Arrays.toString(other.meta.fields) + ": column counts differ");
        }
        List<Object[]> out = new ArrayList<>(take());
        out.addAll(other.take());
        return new DataSet(meta, out);
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        check();
        right.check();
        return new JoinDataSet(this, right, type);
    }

    public HashTable toHashTable(String fieldName) {
        return new HashTable(this, fieldName);
    }

    /** Keeps the rows whose {@code leftField} is a key of the table, with {@code rightFields} of its first row for that key. */
    public HashJoinDataSet hashJoin(HashTable table, String leftField, String[] rightFields) {
        check();
        return new HashJoinDataSet(this, table, leftField, rightFields);
    }
}
