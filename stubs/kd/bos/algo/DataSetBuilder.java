/* Stand-in for the platform (not part of the permission module): collects rows in memory and turns them into a data set. */
package kd.bos.algo;

import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {

    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    /** Adds one row; values by column position, missing trailing values are null. A CLOB is read into a String. */
    public DataSetBuilder append(Object[] row) {
        if (row.length > meta.fields.length) {
            throw new IllegalArgumentException("Row has " + row.length + " values for " + meta.fields.length + " fields");
        }
        Object[] values = new Object[meta.fields.length];
        for (int i = 0; i < row.length; i++) {
            values[i] = row[i];
            if (row[i] instanceof Clob) {
                try {
                    Clob clob = (Clob) row[i];
                    values[i] = clob.getSubString(1, (int) clob.length());
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        rows.add(values);
        return this;
    }

    public DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
