/* Stand-in for the platform (not part of the permission module): a filter condition "property cp value" with nested
   conditions. and/or append a nested condition to the receiver and return it; the nests apply left to right:
   ((this op1 nest1) op2 nest2) ... The property is an ORM path (a.b.c), or a literal such as 1 or 'text'. */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().replaceAll("\\s+", " ").toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The nested conditions in order; a copy when asked for, else the filter's own list. */
    public List<QFilterNest> getNests(boolean copy) {
        return copy ? new ArrayList<>(nests) : nests;
    }

    /** The filter as conditions that all must hold: the part up to the last OR stays whole, each later AND is split. */
    public QFilter[] recombine() {
        int lastOr = -1;
        for (int i = 0; i < nests.size(); i++) {
            if ("OR".equals(nests.get(i).op)) {
                lastOr = i;
            }
        }
        QFilter head = new QFilter(property, cp, value);
        head.nests.addAll(nests.subList(0, lastOr + 1));
        List<QFilter> parts = new ArrayList<>();
        parts.add(head);
        for (QFilterNest nest : nests.subList(lastOr + 1, nests.size())) {
            parts.addAll(Arrays.asList(nest.filter.recombine()));
        }
        return parts.toArray(new QFilter[0]);
    }

    public String toCurrentString() {
        return toString();
    }

    @Override
    public String toString() {
        return text(false);
    }

    /** The condition in the expression language of DataSet.filter (property names as given). */
    public String tryConvertToAlgoExpression() {
        return text(true);
    }

    private String text(boolean algo) {
        String s = atom(algo);
        for (QFilterNest nest : nests) {
            s = "(" + s + ") " + (algo ? nest.op.toLowerCase() : nest.op) + " (" + nest.filter.text(algo) + ")";
        }
        return s;
    }

    private String atom(boolean algo) {
        String op = algo && "!=".equals(cp) ? "<>" : cp;
        if (value == null && "=".equals(cp)) {
            return property + " is null";
        }
        if (value == null && ("!=".equals(cp) || "<>".equals(cp))) {
            return property + " is not null";
        }
        if ("in".equals(cp) || "not in".equals(cp)) {
            StringBuilder list = new StringBuilder();
            for (Object v : values(value)) {
                list.append(list.length() == 0 ? "" : ",").append(literal(v));
            }
            return property + " " + op + " (" + list + ")";
        }
        return property + " " + op + " " + (value == null ? "null" : literal(value));
    }

    private static String literal(Object v) {
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        String s = v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) : String.valueOf(v);
        return "'" + s.replace("'", "''") + "'";
    }

    /** The values of an in / not in condition: a collection, an array or a single value. */
    public static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        /** "AND" or "OR". */
        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
