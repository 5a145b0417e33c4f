/* Stand-in for the platform (not part of the permission module): turns a saved filter into a QFilter and a
   script text on the entity's fields. Rows are joined by their logic ("and" binds tighter than "or") and
   brackets; values are converted to the field's type; user- and time-relative compare types are resolved
   with the user and time services (current user, the user's orgs, today). An unknown field or compare type,
   a row without a value or unbalanced brackets throw KDBizException. */
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.servicehelper.user.UserServiceHelper;

public class FilterBuilder {
    private final FilterBuilderParameter parameter;
    private TimeService timeService = new TimeService();
    private UserService userService = new UserService();
    private boolean built;
    private QFilter qFilter;
    private String script = "";

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this(new FilterBuilderParameter(entityType, filterCondition));
    }

    public FilterBuilder(FilterBuilderParameter parameter) {
        this.parameter = parameter;
    }

    public void setTimeService(TimeService timeService) {
        this.timeService = timeService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /** The field a filter row may use on the filter's entity, or null. */
    public static FilterField getFilterField(FilterObject filterObject, String fieldName) {
        return filterObject == null ? null
                : FilterField.create(filterObject.getDataType(), fieldName, filterObject.isWithEntries());
    }

    /** The field a filter row may use on the entity, or null. */
    public static FilterField getFilterField(MainEntityType entityType, String fieldName) {
        return FilterField.create(entityType, fieldName, true);
    }

    public void buildFilter() {
        built = true;
        qFilter = null;
        script = "";
        MainEntityType entityType = parameter.getEntityType();
        if (entityType == null) {
            throw new KDBizException("The filter has no entity.");
        }
        List<FilterRow> rows = new ArrayList<>();
        for (FilterRow row : new FilterObject(entityType, parameter.getFilterCondition()).getFilterRows()) {
            String fieldName = row.getSource().getFieldName();
            if (fieldName == null || fieldName.trim().isEmpty()) {
                continue;
            }
            if (row.getFilterField() == null) {
                throw new KDBizException(String.format("The filter field \"%s\" does not exist on entity \"%s\".",
                        fieldName, entityType.getName()));
            }
            if (row.getCompareType() == null) {
                throw new KDBizException(String.format("The compare type \"%s\" of filter field \"%s\" is not supported.",
                        row.getSource().getCompareType(), fieldName));
            }
            rows.add(row);
        }
        if (rows.isEmpty()) {
            return;
        }
        Node tree = new Parser(rows).parse();
        if (!parameter.isNeedParse()) {
            return;
        }
        List<Leaf> leaves = new ArrayList<>(rows.size());
        for (FilterRow row : rows) {
            leaves.add(leaf(row));
        }
        qFilter = toQFilter(tree, leaves);
        script = toScript(tree, leaves);
    }

    /** The built filter; null when the filter has no rows. */
    public QFilter getQFilter() {
        if (!built) {
            buildFilter();
        }
        return qFilter;
    }

    /** One script text (empty when the filter has no rows). */
    public String[] buildFilterScript() {
        if (!built) {
            buildFilter();
        }
        return new String[] {script};
    }

    // ---- one row ----

    private record Leaf(QFilter filter, String script) {
    }

    private Leaf leaf(FilterRow row) {
        FilterField field = row.getFilterField();
        CompareTypeEnum type = CompareTypeEnum.getById(row.getCompareType().getId());
        String path = field.getOrmFieldName();
        String op = type.getOperator();
        switch (type) {
            case CONTAINS:
            case STARTSWITH:
            case ENDSWITH: {
                String v = firstValue(row);
                String pattern = type == CompareTypeEnum.STARTSWITH ? v + "%"
                        : type == CompareTypeEnum.ENDSWITH ? "%" + v : "%" + v + "%";
                return simple(path, op, pattern);
            }
            case IN:
            case NOTIN:
            case ORGIN:
            case ITEMCLASSIN: {
                if (row.getValue().isEmpty()) {
                    throw noValue(row);
                }
                // org and item-class rows hold the ids of the referenced records
                boolean ids = type == CompareTypeEnum.ORGIN || type == CompareTypeEnum.ITEMCLASSIN;
                List<Object> values = new ArrayList<>();
                for (String v : row.getValue()) {
                    values.add(ids ? toLong(v, field) : convert(v, field));
                }
                return simple(ids ? idPath(field) : path, op, values);
            }
            case TODAY: {
                Calendar c = Calendar.getInstance();
                c.setTime(timeService.getCurrentSystemTime());
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                Date start = c.getTime();
                c.add(Calendar.DAY_OF_MONTH, 1);
                Date end = c.getTime();
                QFilter f = new QFilter(path, ">=", start);
                f.and(new QFilter(path, "<", end));
                return new Leaf(f, "(" + path + " >= " + literal(start) + " and " + path + " < " + literal(end) + ")");
            }
            case CURRENTUSER:
                return simple(idPath(field), op, userService.getCurrentUserId());
            case MYCHARGEORG:
            case MYCHARGEORGANDSUB:
            case MYORG:
            case MYORGANDSUB:
            case MYCHARGEORGANDSUBWITHDISABLE: {
                List<Object> orgIds = new ArrayList<>(userOrgs(type, userService.getCurrentUserId()));
                if (orgIds.isEmpty()) {
                    orgIds.add(-1L);
                }
                return simple(idPath(field), op, orgIds);
            }
            default:
                return simple(path, op, convert(firstValue(row), field));
        }
    }

    private static List<Long> userOrgs(CompareTypeEnum type, long userId) {
        switch (type) {
            case MYCHARGEORG:
                return UserServiceHelper.getInchargeOrgs(userId, false);
            case MYCHARGEORGANDSUB:
                return UserServiceHelper.getInchargeOrgs(userId, true);
            case MYORG:
                return UserServiceHelper.getOrgsUserJoin(userId);
            case MYORGANDSUB:
                return OrgServiceHelper.getAllSubordinateOrgs(UserServiceHelper.getOrgsUserJoin(userId), true);
            default:
                return OrgUnitServiceHelper.getAllSubordinateOrgs(1L, UserServiceHelper.getInchargeOrgs(userId, false),
                        true, true);
        }
    }

    /** A base-data path pointed at the referenced id: "org" stays, "org.name" becomes "org.id". */
    private static String idPath(FilterField field) {
        String path = field.getOrmFieldName();
        if (field.getFieldProp() instanceof BasedataProp || !path.contains(".")) {
            return path;
        }
        return path.substring(0, path.lastIndexOf('.')) + ".id";
    }

    private static Leaf simple(String path, String op, Object value) {
        String text;
        if (value instanceof List) {
            text = path + " " + op + " ("
                    + ((List<?>) value).stream().map(FilterBuilder::literal).collect(Collectors.joining(", ")) + ")";
        } else {
            text = path + " " + op + " " + literal(value);
        }
        return new Leaf(new QFilter(path, op, value), text);
    }

    private static String firstValue(FilterRow row) {
        if (row.getValue().isEmpty()) {
            throw noValue(row);
        }
        return row.getValue().get(0);
    }

    private static KDBizException noValue(FilterRow row) {
        return new KDBizException(String.format("The filter row on field \"%s\" has no value.",
                row.getFilterField().getFieldName()));
    }

    private static Object toLong(String value, FilterField field) {
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new KDBizException(String.format("The value \"%s\" does not suit filter field \"%s\".", value,
                    field.getFieldName()));
        }
    }

    private static Object convert(String value, FilterField field) {
        String v = value.trim();
        try {
            switch (field.getDbType()) {
                case Types.BIGINT:
                    return Long.valueOf(v);
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    return Integer.valueOf(v);
                case Types.DECIMAL:
                case Types.NUMERIC:
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.REAL:
                    return new BigDecimal(v);
                case Types.BOOLEAN:
                case Types.BIT:
                    return "1".equals(v) || Boolean.parseBoolean(v);
                case Types.DATE:
                case Types.TIMESTAMP:
                    return new SimpleDateFormat(v.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(v);
                default:
                    return value;
            }
        } catch (NumberFormatException | ParseException e) {
            throw new KDBizException(String.format("The value \"%s\" does not suit filter field \"%s\".", value,
                    field.getFieldName()));
        }
    }

    private static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        String text = value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value)
                : value.toString();
        return "'" + text.replace("'", "''") + "'";
    }

    // ---- rows joined by logic and brackets ----

    private static final class Node {
        final FilterRow.Logic op;
        final int leaf;
        final List<Node> kids = new ArrayList<>();

        Node(FilterRow.Logic op, int leaf) {
            this.op = op;
            this.leaf = leaf;
        }

        void add(Node kid) {
            if (kid.op == op) {
                kids.addAll(kid.kids);
            } else {
                kids.add(kid);
            }
        }
    }

    private static final class Parser {
        private final List<Object> tokens = new ArrayList<>();
        private int pos;

        Parser(List<FilterRow> rows) {
            for (int i = 0; i < rows.size(); i++) {
                FilterRow row = rows.get(i);
                row.getLeftBracket().chars().filter(c -> c == '(').forEach(c -> tokens.add("("));
                tokens.add(i);
                row.getRightBracket().chars().filter(c -> c == ')').forEach(c -> tokens.add(")"));
                if (i < rows.size() - 1) {
                    tokens.add(row.getLogic());
                }
            }
        }

        Node parse() {
            Node n = expr();
            if (pos != tokens.size()) {
                throw unbalanced();
            }
            return n;
        }

        private Node expr() {
            return chain(FilterRow.Logic.OR);
        }

        private Node chain(FilterRow.Logic op) {
            Node first = op == FilterRow.Logic.OR ? chain(FilterRow.Logic.AND) : factor();
            if (peek() != op) {
                return first;
            }
            Node n = new Node(op, -1);
            n.add(first);
            while (peek() == op) {
                pos++;
                n.add(op == FilterRow.Logic.OR ? chain(FilterRow.Logic.AND) : factor());
            }
            return n;
        }

        private Node factor() {
            Object t = pos < tokens.size() ? tokens.get(pos++) : null;
            if ("(".equals(t)) {
                Node n = expr();
                if (!")".equals(peek())) {
                    throw unbalanced();
                }
                pos++;
                return n;
            }
            if (t instanceof Integer) {
                return new Node(null, (Integer) t);
            }
            throw unbalanced();
        }

        private Object peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private static KDBizException unbalanced() {
            return new KDBizException("The brackets of the filter do not match.");
        }
    }

    private static QFilter toQFilter(Node node, List<Leaf> leaves) {
        if (node.op == null) {
            return leaves.get(node.leaf).filter();
        }
        QFilter result;
        int from;
        if (node.op == FilterRow.Logic.AND && node.kids.get(0).op == FilterRow.Logic.OR) {
            // an or-group cannot head an and-chain: start from a filter that is always true
            result = new QFilter("1", "=", 1);
            from = 0;
        } else {
            result = toQFilter(node.kids.get(0), leaves);
            from = 1;
        }
        for (int i = from; i < node.kids.size(); i++) {
            QFilter kid = toQFilter(node.kids.get(i), leaves);
            if (node.op == FilterRow.Logic.AND) {
                result.and(kid);
            } else {
                result.or(kid);
            }
        }
        return result;
    }

    private static String toScript(Node node, List<Leaf> leaves) {
        if (node.op == null) {
            return leaves.get(node.leaf).script();
        }
        List<String> parts = new ArrayList<>();
        for (Node kid : node.kids) {
            String text = toScript(kid, leaves);
            parts.add(kid.op != null && kid.op != node.op ? "(" + text + ")" : text);
        }
        return String.join(" " + node.op.getName() + " ", parts);
    }
}
