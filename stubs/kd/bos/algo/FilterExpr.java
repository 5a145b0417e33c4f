/*
 * Stand-in for the platform (not part of the permission module): parses a data set filter expression into a row test.
 * Grammar (keywords in any case):
 *   expr    := and ("or" and)*          and := unary ("and" unary)*
 *   unary   := "not" unary | "(" expr ")" | operand pred
 *   pred    := op operand | ["not"] "in" "(" [operand ("," operand)*] ")" | ["not"] "like" operand
 *            | "is" ["not"] "null"                       op := = == != <> > < >= <=
 *   operand := 'text' ('' inside for a quote) | [-]number | name | null | true | false
 * A name is a key of the variable map, else a column (any case). Comparisons with null are false.
 * An empty expression keeps every row.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

final class FilterExpr {

    private final String s;
    private final RowMeta meta;
    private final Map<String, Object> vars;
    private int p;

    private FilterExpr(String s, RowMeta meta, Map<String, Object> vars) {
        this.s = s;
        this.meta = meta;
        this.vars = vars;
    }

    static Predicate<Object[]> parse(String expr, RowMeta meta, Map<String, Object> vars) {
        if (expr == null || expr.isBlank()) {
            return r -> true;
        }
        FilterExpr f = new FilterExpr(expr, meta, vars);
        Predicate<Object[]> c = f.or();
        if (f.more()) {
            throw f.error();
        }
        return c;
    }

    private Predicate<Object[]> or() {
        Predicate<Object[]> c = and();
        while (word("or")) {
            c = c.or(and());
        }
        return c;
    }

    private Predicate<Object[]> and() {
        Predicate<Object[]> c = unary();
        while (word("and")) {
            c = c.and(unary());
        }
        return c;
    }

    private Predicate<Object[]> unary() {
        if (word("not")) {
            return unary().negate();
        }
        if (sym("(")) {
            Predicate<Object[]> c = or();
            expect(")");
            return c;
        }
        Function<Object[], Object> a = operand();
        if (word("is")) {
            boolean not = word("not");
            if (!word("null")) {
                throw error();
            }
            return r -> (a.apply(r) == null) != not;
        }
        boolean not = word("not");
        if (word("in")) {
            expect("(");
            List<Function<Object[], Object>> items = new ArrayList<>();
            if (!sym(")")) {
                do {
                    items.add(operand());
                } while (sym(","));
                expect(")");
            }
            return r -> {
                Object v = a.apply(r);
                return v != null && items.stream().anyMatch(i -> Integer.valueOf(0).equals(cmp(v, i.apply(r)))) != not;
            };
        }
        if (word("like")) {
            Function<Object[], Object> b = operand();
            return r -> {
                Object v = a.apply(r), pat = b.apply(r);
                return v != null && pat != null && like(Row.str(v), Row.str(pat)) != not;
            };
        }
        if (not) {
            throw error();
        }
        String op = null;
        for (String o : new String[] {"==", "!=", "<>", ">=", "<=", "=", ">", "<"}) {
            if (sym(o)) {
                op = o;
                break;
            }
        }
        if (op == null) {
            throw error();
        }
        String o = op;
        Function<Object[], Object> b = operand();
        return r -> {
            Integer c = cmp(a.apply(r), b.apply(r));
            if (c == null) {
                return false;
            }
            switch (o) {
                case ">": return c > 0;
                case "<": return c < 0;
                case ">=": return c >= 0;
                case "<=": return c <= 0;
                case "!=": case "<>": return c != 0;
                default: return c == 0;
            }
        };
    }

    private Function<Object[], Object> operand() {
        if (!more()) {
            throw error();
        }
        char ch = s.charAt(p);
        if (ch == '\'') {
            StringBuilder b = new StringBuilder();
            while (true) {
                int q = s.indexOf('\'', ++p);
                if (q < 0) {
                    throw error();
                }
                b.append(s, p, q);
                p = q + 1;
                if (p >= s.length() || s.charAt(p) != '\'') {
                    break;
                }
                b.append('\'');
            }
            String v = b.toString();
            return r -> v;
        }
        int start = p;
        if (ch == '-' || Character.isDigit(ch) || ch == '.') {
            p++;
            while (p < s.length() && (Character.isDigit(s.charAt(p)) || s.charAt(p) == '.')) {
                p++;
            }
            BigDecimal v = new BigDecimal(s.substring(start, p));
            return r -> v;
        }
        String name = name();
        if (name.isEmpty()) {
            throw error();
        }
        if (vars != null && vars.containsKey(name)) {
            Object v = vars.get(name);
            return r -> v;
        }
        int i = meta.indexOf(name);
        if (i >= 0) {
            return r -> r[i];
        }
        switch (name.toLowerCase()) {
            case "null": return r -> null;
            case "true": return r -> Boolean.TRUE;
            case "false": return r -> Boolean.FALSE;
            default: throw new IllegalArgumentException("Unknown field " + name + " in filter: " + s);
        }
    }

    private String name() {
        int start = p;
        while (p < s.length() && (Character.isLetterOrDigit(s.charAt(p)) || "_.$".indexOf(s.charAt(p)) >= 0)) {
            p++;
        }
        return s.substring(start, p);
    }

    /** Consumes the keyword when it comes next as a whole word. */
    private boolean word(String w) {
        if (!more()) {
            return false;
        }
        int start = p;
        if (name().equalsIgnoreCase(w)) {
            return true;
        }
        p = start;
        return false;
    }

    private boolean sym(String t) {
        if (more() && s.startsWith(t, p)) {
            p += t.length();
            return true;
        }
        return false;
    }

    private void expect(String t) {
        if (!sym(t)) {
            throw error();
        }
    }

    private boolean more() {
        while (p < s.length() && Character.isWhitespace(s.charAt(p))) {
            p++;
        }
        return p < s.length();
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("Bad filter at " + p + ": " + s);
    }

    /** Compares as booleans, dates or numbers when the values are of that kind, else as text; null when one is null. */
    static Integer cmp(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(Row.toBool(a), Row.toBool(b));
        }
        Date da = Row.date(a), db = Row.date(b);
        if (da != null && db != null) {
            return Long.compare(da.getTime(), db.getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = num(a), nb = num(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
        }
        return Row.str(a).compareTo(Row.str(b));
    }

    private static BigDecimal num(Object v) {
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean like(String v, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v).matches();
    }
}
