/* Stand-in for the platform (not part of the permission module): a pending join of two data sets on equal columns. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<int[]> keys = new ArrayList<>();
    private final List<Field> fields = new ArrayList<>();
    /** Per output column: {0 = left / 1 = right, column index}. */
    private final List<int[]> sources = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new int[] {left.meta.required(leftField), right.meta.required(rightField)});
        return this;
    }

    /** Output columns named from either side; a name found on both sides is taken from the left. */
    public JoinDataSet select(String[] fields) {
        for (String f : fields) {
            int i = left.meta.indexOf(f);
            add(f, i >= 0 ? 0 : 1, i >= 0 ? i : right.meta.required(f));
        }
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        for (String f : leftFields) {
            add(f, 0, left.meta.required(f));
        }
        for (String f : rightFields) {
            add(f, 1, right.meta.required(f));
        }
        return this;
    }

    private void add(String name, int side, int index) {
        fields.add(new Field(name, (side == 0 ? left : right).meta.fields[index].type));
        sources.add(new int[] {side, index});
    }

    public DataSet finish() {
        if (sources.isEmpty()) {
            select(left.meta.names(), right.meta.names());
        }
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : right.take()) {
            List<Object> k = key(r, 1);
            if (k != null) {
                index.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.take()) {
            List<Object> k = key(l, 0);
            List<Object[]> matches = k == null ? null : index.get(k);
            if (matches != null) {
                for (Object[] r : matches) {
                    out.add(row(l, r));
                }
            } else if (type == JoinType.LEFT) {
                out.add(row(l, null));
            }
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }

    /** The join key of a row, or null when a key column is null (null matches nothing). */
    private List<Object> key(Object[] r, int side) {
        List<Object> k = new ArrayList<>(keys.size());
        for (int[] pair : keys) {
            Object v = r[pair[side]];
            if (v == null) {
                return null;
            }
            k.add(Row.key(v));
        }
        return k;
    }

    private Object[] row(Object[] l, Object[] r) {
        Object[] o = new Object[sources.size()];
        for (int i = 0; i < o.length; i++) {
            int[] s = sources.get(i);
            o[i] = s[0] == 0 ? l[s[1]] : r == null ? null : r[s[1]];
        }
        return o;
    }
}
