/* Stand-in for the platform (not part of the permission module): a pending hash join of a data set with a hash table. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class HashJoinDataSet {

    private final DataSet left;
    private final HashTable table;
    private final int key;
    private final String[] rightFields;
    private String[] leftFields;

    HashJoinDataSet(DataSet left, HashTable table, String leftField, String[] rightFields) {
        this.left = left;
        this.table = table;
        this.key = left.meta.required(leftField);
        this.rightFields = rightFields;
    }

    public HashJoinDataSet selectLeftFields(String[] fields) {
        leftFields = fields;
        return this;
    }

    public DataSet finish() {
        String[] lf = leftFields == null ? left.meta.names() : leftFields;
        List<Field> fields = new ArrayList<>();
        int[] li = new int[lf.length];
        int[] ri = new int[rightFields.length];
        for (int i = 0; i < lf.length; i++) {
            li[i] = left.meta.required(lf[i]);
            fields.add(new Field(lf[i], left.meta.fields[li[i]].type));
        }
        for (int i = 0; i < ri.length; i++) {
            ri[i] = table.meta.required(rightFields[i]);
            fields.add(new Field(rightFields[i], table.meta.fields[ri[i]].type));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : left.take()) {
            Object[] match = r[key] == null ? null : table.byKey.get(Row.key(r[key]));
            if (match != null) {
                Object[] o = new Object[li.length + ri.length];
                for (int i = 0; i < li.length; i++) {
                    o[i] = r[li[i]];
                }
                for (int i = 0; i < ri.length; i++) {
                    o[li.length + i] = match[ri[i]];
                }
                out.add(o);
            }
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }
}
