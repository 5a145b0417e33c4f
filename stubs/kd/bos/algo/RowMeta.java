/* Stand-in for the platform (not part of the permission module): the columns of a data set, looked up by name regardless of case. */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {

    final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(fields[i].name.toLowerCase(Locale.ROOT), i);
        }
    }

    public RowMeta(String[] fieldNames, DataType[] types) {
        this(toFields(fieldNames, types));
    }

    private static Field[] toFields(String[] names, DataType[] types) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
        return fields;
    }

    String[] names() {
        String[] names = new String[fields.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields[i].name;
        }
        return names;
    }

    /** Position of the column, or -1. */
    int indexOf(String name) {
        Integer i = name == null ? null : index.get(name.toLowerCase(Locale.ROOT));
        return i == null ? -1 : i;
    }

    int required(String name) {
        int i = indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("Field not found: " + name + " in " + java.util.Arrays.toString(fields));
        }
        return i;
    }
}
