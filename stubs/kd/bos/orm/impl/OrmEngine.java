/* Stand-in for the platform (not part of the permission module): runs entity queries, loads, saves and deletes as
   SQL on the mapped tables (through kd.bos.db.DB). A path a.b.c joins the referenced entity's table for each
   reference (a path ending in .id reads the reference column itself), the entry table for an entry and the child
   table for a multi-select reference; a multi-language property reads the current language's text of the "_l" table,
   else the zh_CN text, else the entity's own column. Loaded objects hold all their properties, entries and
   multi-select rows; a reference holds the referenced object with its own columns and texts. */
package kd.bos.orm.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;

public final class OrmEngine {

    private static final Pattern ALIAS = Pattern.compile("(?i)(\\S+)\\s+(?:as\\s+)?(\\S+)");
    private static final Pattern LITERAL = Pattern.compile("'[^']*'|-?\\d+(\\.\\d+)?");
    private static final String ZH = Lang.zh_CN.name();

    private OrmEngine() {
    }

    // ---------------------------------------------------------------- statements

    private static final class Node {
        final DynamicObjectType type;
        final String alias;

        Node(DynamicObjectType type, String alias) {
            this.type = type;
            this.alias = alias;
        }
    }

    /** A SELECT under construction: the joins its paths need, with their parameters. */
    private static final class Stmt {
        final MainEntityType type;
        final Node root;
        final StringBuilder joins = new StringBuilder();
        final List<Object> params = new ArrayList<>();
        final Map<String, Object> joined = new HashMap<>();
        int next = 1;

        Stmt(MainEntityType type) {
            this.type = type;
            this.root = new Node(type, "a0");
        }

        String alias() {
            return "a" + next++;
        }
    }

    private static final class Col {
        final String sql;
        final DynamicProperty prop;

        Col(String sql, DynamicProperty prop) {
            this.sql = sql;
            this.prop = prop;
        }
    }

    private static final class Select {
        final String sql;
        final Object[] params;
        final List<String> names;
        final List<DynamicProperty> props;

        Select(String sql, Object[] params, List<String> names, List<DynamicProperty> props) {
            this.sql = sql;
            this.params = params;
            this.names = names;
            this.props = props;
        }
    }

    private static Select select(MainEntityType type, String fields, QFilter[] filters, String orderBy, boolean labels) {
        Stmt st = new Stmt(type);
        List<String> names = new ArrayList<>();
        List<DynamicProperty> props = new ArrayList<>();
        StringBuilder cols = new StringBuilder();
        for (String part : (fields == null || fields.trim().isEmpty() ? "id" : fields).split(",")) {
            String f = part.trim();
            if (f.isEmpty()) {
                continue;
            }
            Matcher m = ALIAS.matcher(f);
            String path = m.matches() ? m.group(1) : f;
            String name = m.matches() ? m.group(2) : f;
            Col c = resolve(st, path);
            cols.append(cols.length() == 0 ? "" : ", ").append(c.sql).append(" AS ")
                    .append(labels ? "\"" + name.replace("\"", "\"\"") + "\"" : "c" + names.size());
            names.add(name);
            props.add(c.prop);
        }
        List<Object> whereParams = new ArrayList<>();
        String where = where(st, filters, whereParams);
        StringBuilder order = new StringBuilder();
        for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] t = part.trim().split("\\s+");
            if (!t[0].isEmpty()) {
                order.append(order.length() == 0 ? " ORDER BY " : ", ").append(resolve(st, t[0]).sql)
                        .append(t.length > 1 && "desc".equalsIgnoreCase(t[1]) ? " DESC" : " ASC");
            }
        }
        List<Object> params = new ArrayList<>(st.params);
        params.addAll(whereParams);
        String sql = "SELECT " + cols + " FROM " + type.getAlias() + " a0" + st.joins
                + (where.isEmpty() ? "" : " WHERE " + where) + order;
        return new Select(sql, params.toArray(), names, props);
    }

    /** The SQL expression of a property path, joining what it passes through. */
    private static Col resolve(Stmt st, String path) {
        String[] segs = path.trim().split("\\.");
        Node cur = st.root;
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            DynamicProperty p = cur.type.getProperty(seg);
            if (p == null && last && seg.length() > 3 && seg.toLowerCase(Locale.ROOT).endsWith("_id")) {
                DynamicProperty base = cur.type.getProperty(seg.substring(0, seg.length() - 3));
                if (base instanceof BasedataProp || base instanceof ItemClassProp) {
                    return new Col(cur.alias + "." + base.getAlias(), base);
                }
            }
            if (p == null && cur == st.root) {
                for (IDataEntityProperty e : cur.type.getProperties()) {
                    if (e instanceof EntryProp && ((EntryProp) e).getItemType().getProperty(seg) != null) {
                        cur = entry(st, cur, (EntryProp) e);
                        p = cur.type.getProperty(seg);
                        break;
                    }
                }
            }
            if (p == null || (!last && !(p instanceof BasedataProp || p instanceof EntryProp || p instanceof MulBasedataProp))) {
                throw new KDBizException("Property " + path + " not found in entity " + st.type.getName());
            }
            if (p == cur.type.getPrimaryKey()) {
                return new Col(cur.alias + "." + OrmMapping.pkColumn(cur.type), p);
            }
            if (p instanceof EntryProp) {
                cur = entry(st, cur, (EntryProp) p);
                if (last) {
                    return new Col(cur.alias + "." + OrmMapping.pkColumn(cur.type), (DynamicProperty) cur.type.getPrimaryKey());
                }
                continue;
            }
            if (p instanceof MulBasedataProp) {
                cur = join(st, cur, p, p.getAlias(), "fid", cur.alias + "." + OrmMapping.pkColumn(cur.type), p.getItemType());
                p = cur.type.getProperty("fbasedataid");
                if (!last && cur.type.getProperty(segs[i + 1]) != null) {
                    continue;
                }
            }
            if (p instanceof BasedataProp) {
                if (last || (i + 2 == segs.length && "id".equalsIgnoreCase(segs[i + 1]))) {
                    return new Col(cur.alias + "." + p.getAlias(), p);
                }
                MainEntityType target = OrmMapping.get(((BasedataProp) p).getBaseEntityId());
                cur = join(st, cur, p, target.getAlias(), OrmMapping.pkColumn(target), cur.alias + "." + p.getAlias(), target);
                continue;
            }
            if (p instanceof DynamicLocaleProperty) {
                return new Col(locale(st, cur, p), p);
            }
            return new Col(cur.alias + "." + p.getAlias(), p);
        }
        throw new KDBizException("Empty property path in entity " + st.type.getName());
    }

    private static Node entry(Stmt st, Node cur, EntryProp e) {
        return join(st, cur, e, e.getAlias(), e.getParentColumn(), cur.alias + "." + OrmMapping.pkColumn(cur.type), e.getItemType());
    }

    private static Node join(Stmt st, Node cur, DynamicProperty via, String table, String column, String on,
            DynamicObjectType type) {
        String key = cur.alias + ">" + via.getName().toLowerCase(Locale.ROOT);
        Node node = (Node) st.joined.get(key);
        if (node == null) {
            node = new Node(type, st.alias());
            st.joins.append(" LEFT JOIN ").append(table).append(' ').append(node.alias).append(" ON ")
                    .append(node.alias).append('.').append(column).append(" = ").append(on);
            st.joined.put(key, node);
        }
        return node;
    }

    /** The current language's text, else the zh_CN text, else the entity's own column. */
    private static String locale(Stmt st, Node cur, DynamicProperty p) {
        String lang = Lang.get().name();
        String key = cur.alias + ">_l";
        String[] aliases = (String[]) st.joined.get(key);
        if (aliases == null) {
            aliases = ZH.equals(lang) ? new String[] {st.alias()} : new String[] {st.alias(), st.alias()};
            String pk = cur.alias + "." + OrmMapping.pkColumn(cur.type);
            for (int i = 0; i < aliases.length; i++) {
                st.joins.append(" LEFT JOIN ").append(cur.type.getAlias()).append("_l ").append(aliases[i]).append(" ON ")
                        .append(aliases[i]).append('.').append(OrmMapping.pkColumn(cur.type)).append(" = ").append(pk)
                        .append(" AND ").append(aliases[i]).append(".flocaleid = ?");
                st.params.add(i == 0 ? lang : ZH);
            }
            st.joined.put(key, aliases);
        }
        StringBuilder sql = new StringBuilder("CASE");
        for (String a : aliases) {
            String c = a + "." + p.getAlias();
            sql.append(" WHEN ").append(c).append(" IS NOT NULL AND TRIM(").append(c).append(") <> '' THEN ").append(c);
        }
        String own = OrmMapping.hasColumn(cur.type.getAlias(), p.getAlias()) ? cur.alias + "." + p.getAlias() : "NULL";
        return sql.append(" ELSE ").append(own).append(" END").toString();
    }

    private static String where(Stmt st, QFilter[] filters, List<Object> params) {
        StringBuilder w = new StringBuilder();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                w.append(w.length() == 0 ? "(" : " AND (").append(condition(st, f, params)).append(')');
            }
        }
        return w.toString();
    }

    private static String condition(Stmt st, QFilter f, List<Object> params) {
        String s = atom(st, f, params);
        for (QFilter.QFilterNest nest : f.getNests(false)) {
            if (nest.getFilter() != null) {
                s = "(" + s + ") " + nest.getOp() + " (" + condition(st, nest.getFilter(), params) + ")";
            }
        }
        return s;
    }

    private static String atom(Stmt st, QFilter f, List<Object> params) {
        String property = f.getProperty().trim();
        String cp = f.getCP();
        Object value = f.getValue();
        DynamicProperty prop = null;
        String lhs = property;
        if (!LITERAL.matcher(property).matches()) {
            Col c = resolve(st, property);
            lhs = c.sql;
            prop = c.prop;
        }
        switch (cp) {
            case "in":
            case "not in": {
                List<Object> values = QFilter.values(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                for (Object v : values) {
                    params.add(sqlValue(prop, v));
                }
                return lhs + ("in".equals(cp) ? " IN (" : " NOT IN (") + marks(values.size()) + ")";
            }
            case "is null":
            case "is not null":
                return lhs + " " + cp.toUpperCase(Locale.ROOT);
            case "=":
            case "==":
            case "!=":
            case "<>":
                if (value == null) {
                    return lhs + (cp.contains("=") && !"!=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(sqlValue(prop, value));
                return lhs + (cp.startsWith("=") ? " = ?" : " <> ?");
            case ">":
            case "<":
            case ">=":
            case "<=":
                params.add(sqlValue(prop, value));
                return lhs + " " + cp + " ?";
            case "like":
            case "not like":
                params.add(sqlValue(prop, value));
                return lhs + " " + cp.toUpperCase(Locale.ROOT) + " ?";
            default:
                throw new KDBizException("Unsupported compare type " + cp + " in filter " + f);
        }
    }

    private static Object sqlValue(DynamicProperty prop, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Number && prop != null && prop.getDbType() == Types.BOOLEAN) {
            return ((Number) v).intValue() != 0 ? "1" : "0";
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        return v instanceof Character || v instanceof Enum ? v.toString() : v;
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    // ---------------------------------------------------------------- queries

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        MainEntityType type = OrmMapping.get(entity);
        // a row carries the primary key of its object (getPkValue), also when it is not selected
        String pk = type.getPrimaryKey().getName();
        boolean addPk = fields != null && !fields.trim().isEmpty()
                && java.util.Arrays.stream(fields.split(",")).noneMatch(f -> f.trim().equalsIgnoreCase(pk));
        Select s = select(type, addPk ? fields + "," + pk : fields, filters, orderBy, false);
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        for (int i = 0; i < s.names.size(); i++) {
            DynamicSimpleProperty p = new DynamicSimpleProperty(s.names.get(i), "", s.props.get(i).getDbType());
            if (addPk && i == s.names.size() - 1) {
                rowType.setPrimaryKey(p);
            } else {
                rowType.addProperty(p);
            }
        }
        return DB.query(DBRoute.base, s.sql, s.params, rs -> {
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
            while (rs.next()) {
                DynamicObject row = new DynamicObject(rowType);
                for (int i = 0; i < s.names.size(); i++) {
                    row.set(s.names.get(i), read(rs, i + 1, s.props.get(i).getDbType()));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** The rows as a DataSet whose fields are named as selected (the path, or its alias). */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        Select s = select(OrmMapping.get(entity), fields, filters, orderBy, true);
        return DB.queryDataSet(algoKey, DBRoute.base, s.sql, s.params);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        Select s = select(OrmMapping.get(entity), "id", filters, null, false);
        return DB.query(DBRoute.base, s.sql, s.params, ResultSet::next);
    }

    /** The ids of the objects matching the filters, in order, each once. */
    public static List<Object> ids(MainEntityType type, QFilter[] filters, String orderBy) {
        Select s = select(type, "id", filters, orderBy, false);
        int pkType = type.getPrimaryKey().getDbType();
        return DB.query(DBRoute.base, s.sql, s.params, rs -> {
            LinkedHashSet<Object> ids = new LinkedHashSet<>();
            while (rs.next()) {
                ids.add(read(rs, 1, pkType));
            }
            return new ArrayList<>(ids);
        });
    }

    private static Object read(ResultSet rs, int i, int type) throws SQLException {
        switch (type) {
            case Types.BOOLEAN: {
                String s = rs.getString(i);
                return s != null && ("1".equals(s.trim()) || "true".equalsIgnoreCase(s.trim()));
            }
            case Types.BIGINT:
            case Types.INTEGER: {
                Object o = rs.getObject(i);
                if (o instanceof String) {
                    o = ((String) o).trim().isEmpty() ? null : Long.valueOf(((String) o).trim());
                }
                return o == null ? null : type == Types.BIGINT ? (Object) ((Number) o).longValue() : (Object) ((Number) o).intValue();
            }
            case Types.TIMESTAMP:
                return rs.getTimestamp(i);
            default: {
                // a blank is stored as one space (see dbValue) and reads back empty
                String s = rs.getString(i);
                return " ".equals(s) ? "" : s;
            }
        }
    }

    // ---------------------------------------------------------------- loads

    /** A new object of the entity with empty entries (no id yet: saving gives it one). */
    public static DynamicObject newObject(String entity) {
        return new DynamicObject(OrmMapping.get(entity));
    }

    /** The id in the type of the entity's id column. */
    public static Object toId(DynamicObjectType type, Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id == null) {
            return null;
        }
        if (type.getPrimaryKey().getDbType() == Types.BIGINT && !(id instanceof Number)) {
            String s = id.toString().trim();
            return s.isEmpty() ? null : Long.valueOf(s);
        }
        return type.getPrimaryKey().getDbType() == Types.BIGINT ? (Object) ((Number) id).longValue() : id.toString();
    }

    /** The objects with these ids (entries, multi-select rows and references included), in the order of the ids. */
    public static List<DynamicObject> load(MainEntityType type, List<Object> ids) {
        List<DynamicObject> result = new ArrayList<>();
        if (ids.isEmpty()) {
            return result;
        }
        Map<String, DynamicObject> byId = new LinkedHashMap<>();
        for (Object[] row : rows(type, OrmMapping.pkColumn(type), ids, null)) {
            byId.put(String.valueOf(row[0]), (DynamicObject) row[1]);
        }
        List<DynamicObject> all = new ArrayList<>(byId.values());
        locales(type, byId.values());
        for (IDataEntityProperty ip : type.getProperties()) {
            if (ip instanceof EntryProp) {
                EntryProp e = (EntryProp) ip;
                byId.values().forEach(o -> o.getDynamicObjectCollection(e.getName()));
                String seq = OrmMapping.hasColumn(e.getAlias(), e.getSeqColumn()) ? e.getSeqColumn() : null;
                List<DynamicObject> entryRows = new ArrayList<>();
                for (Object[] row : rows(e.getItemType(), e.getParentColumn(), ids, seq)) {
                    byId.get(String.valueOf(row[0])).getDynamicObjectCollection(e.getName()).add((DynamicObject) row[1]);
                    entryRows.add((DynamicObject) row[1]);
                }
                locales(e.getItemType(), entryRows);
                all.addAll(entryRows);
            } else if (ip instanceof MulBasedataProp) {
                MulBasedataProp m = (MulBasedataProp) ip;
                byId.values().forEach(o -> o.getDynamicObjectCollection(m.getName()));
                DB.query(DBRoute.base, "SELECT fid, fbasedataid FROM " + m.getAlias() + " WHERE fid IN (" + marks(ids.size())
                        + ")", ids.toArray(), rs -> {
                            while (rs.next()) {
                                DynamicObject row = new DynamicObject(m.getItemType());
                                row.set("fbasedataid", rs.getObject(2));
                                byId.get(String.valueOf(rs.getObject(1))).getDynamicObjectCollection(m.getName()).add(row);
                                all.add(row);
                            }
                            return null;
                        });
            }
        }
        references(all);
        for (Object id : ids) {
            DynamicObject o = byId.get(String.valueOf(id));
            if (o != null) {
                result.add(o);
            }
        }
        return result;
    }

    /** [key column value, object] for the rows of a type's table whose key column is one of the keys. */
    private static List<Object[]> rows(DynamicObjectType type, String keyColumn, Collection<?> keys, String order) {
        List<DynamicProperty> cols = new ArrayList<>();
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p != type.getPrimaryKey() && !(p instanceof EntryProp) && !(p instanceof MulBasedataProp)
                    && (!(p instanceof DynamicLocaleProperty) || OrmMapping.hasColumn(type.getAlias(), p.getAlias()))) {
                cols.add(p);
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(keyColumn).append(", ").append(OrmMapping.pkColumn(type));
        cols.forEach(p -> sql.append(", ").append(p.getAlias()));
        sql.append(" FROM ").append(type.getAlias()).append(" WHERE ").append(keyColumn).append(" IN (")
                .append(marks(keys.size())).append(')');
        if (order != null) {
            sql.append(" ORDER BY ").append(keyColumn).append(", ").append(order);
        }
        String pkName = type.getPrimaryKey().getName();
        int pkType = type.getPrimaryKey().getDbType();
        return DB.query(DBRoute.base, sql.toString(), keys.toArray(), rs -> {
            List<Object[]> out = new ArrayList<>();
            while (rs.next()) {
                DynamicObject o = new DynamicObject(type);
                o.set(pkName, read(rs, 2, pkType));
                for (int i = 0; i < cols.size(); i++) {
                    DynamicProperty p = cols.get(i);
                    Object v = read(rs, i + 3, p.getDbType());
                    if (p instanceof DynamicLocaleProperty) {
                        OrmLocaleValue text = new OrmLocaleValue();
                        if (v != null && !v.toString().trim().isEmpty()) {
                            text.put(ZH, v.toString());
                        }
                        v = text;
                    }
                    o.set(p.getName(), v);
                }
                out.add(new Object[] {rs.getObject(1), o});
            }
            return out;
        });
    }

    /** Fills the multi-language properties of the objects from the type's "_l" table. */
    private static void locales(DynamicObjectType type, Collection<DynamicObject> objects) {
        List<DynamicProperty> props = new ArrayList<>();
        for (IDataEntityProperty ip : type.getProperties()) {
            if (ip instanceof DynamicLocaleProperty) {
                props.add((DynamicProperty) ip);
            }
        }
        if (props.isEmpty() || objects.isEmpty()) {
            return;
        }
        Map<String, DynamicObject> byId = new HashMap<>();
        for (DynamicObject o : objects) {
            byId.put(String.valueOf(o.getPkValue()), o);
            for (DynamicProperty p : props) {
                if (!(o.get(p.getName()) instanceof OrmLocaleValue)) {
                    o.set(p.getName(), new OrmLocaleValue());
                }
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(OrmMapping.pkColumn(type)).append(", flocaleid");
        props.forEach(p -> sql.append(", ").append(p.getAlias()));
        sql.append(" FROM ").append(type.getAlias()).append("_l WHERE ").append(OrmMapping.pkColumn(type)).append(" IN (")
                .append(marks(byId.size())).append(')');
        List<Object> ids = new ArrayList<>();
        objects.forEach(o -> ids.add(o.getPkValue()));
        DB.query(DBRoute.base, sql.toString(), ids.toArray(), rs -> {
            while (rs.next()) {
                DynamicObject o = byId.get(String.valueOf(rs.getObject(1)));
                String lang = rs.getString(2) == null ? ZH : rs.getString(2).trim();
                for (int i = 0; i < props.size(); i++) {
                    String text = rs.getString(i + 3);
                    if (o != null && text != null && !text.trim().isEmpty()) {
                        ((OrmLocaleValue) o.get(props.get(i).getName())).put(lang, text);
                    }
                }
            }
            return null;
        });
    }

    /** Replaces the ids held by references with the referenced objects (their own columns and texts). */
    private static void references(List<DynamicObject> objects) {
        references(objects, 0);
    }

    /** The references of referenced objects are filled too, three levels deep (paths such as a.b.name). */
    private static void references(List<DynamicObject> objects, int depth) {
        Map<String, Map<String, List<Object[]>>> wanted = new LinkedHashMap<>();
        for (DynamicObject o : objects) {
            for (IDataEntityProperty ip : o.getDataEntityType().getProperties()) {
                Object id = ip instanceof BasedataProp ? o.get(ip.getName()) : null;
                if (!(ip instanceof BasedataProp) || id instanceof DynamicObject) {
                    continue;
                }
                if (isEmptyId(id)) {
                    o.set(ip.getName(), null);
                } else {
                    wanted.computeIfAbsent(((BasedataProp) ip).getBaseEntityId(), k -> new LinkedHashMap<>())
                            .computeIfAbsent(String.valueOf(id).trim(), k -> new ArrayList<>()).add(new Object[] {o, ip.getName(), id});
                }
            }
        }
        for (Map.Entry<String, Map<String, List<Object[]>>> target : wanted.entrySet()) {
            MainEntityType type = OrmMapping.find(target.getKey());
            Map<String, DynamicObject> found = new HashMap<>();
            if (type != null && !type.getAlias().isEmpty()) {
                List<Object> ids = new ArrayList<>();
                target.getValue().keySet().forEach(k -> ids.add(toId(type, k)));
                List<DynamicObject> loaded = new ArrayList<>();
                for (Object[] row : rows(type, OrmMapping.pkColumn(type), ids, null)) {
                    found.put(String.valueOf(row[0]).trim(), (DynamicObject) row[1]);
                    loaded.add((DynamicObject) row[1]);
                }
                locales(type, loaded);
                if (depth < 2) {
                    references(loaded, depth + 1);
                }
            }
            DynamicObjectType refType = type != null ? type : new DynamicObjectType(target.getKey());
            for (Map.Entry<String, List<Object[]>> id : target.getValue().entrySet()) {
                DynamicObject ref = found.get(id.getKey());
                if (ref == null) {
                    ref = new DynamicObject(refType);
                    ref.set(refType.getPrimaryKey() == null ? "id" : refType.getPrimaryKey().getName(), id.getValue().get(0)[2]);
                }
                for (Object[] use : id.getValue()) {
                    ((DynamicObject) use[0]).set((String) use[1], ref);
                }
            }
        }
    }

    private static boolean isEmptyId(Object id) {
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0) || id.toString().trim().isEmpty();
    }

    // ---------------------------------------------------------------- saves and deletes

    /** Inserts the new objects (giving them ids) and updates the others, with their entries; returns the ids. */
    public static List<Object> save(DynamicObject[] objects) {
        List<Object> ids = new ArrayList<>();
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject o : objects) {
                    if (o != null) {
                        ids.add(saveOne(o));
                    }
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return ids;
    }

    private static Object saveOne(DynamicObject o) {
        DynamicObjectType type = o.getDataEntityType();
        if (!(type instanceof MainEntityType) || type.getAlias().isEmpty()) {
            throw new KDBizException("Cannot save an object of " + type.getName() + ": not a mapped entity");
        }
        String table = type.getAlias();
        String pkColumn = OrmMapping.pkColumn(type);
        Object id = toId(type, o.getPkValue());
        boolean insert = isEmptyId(id) || !DB.query(DBRoute.base, "SELECT 1 FROM " + table + " WHERE " + pkColumn + " = ?",
                new Object[] {id}, ResultSet::next);
        boolean rowId = OrmMapping.isRowId(type);
        if (insert && !rowId && isEmptyId(id)) {
            id = newId(type);
            o.set(type.getPrimaryKey().getName(), id);
        }
        Map<String, Object> keys = new LinkedHashMap<>();
        if (insert && !rowId) {
            keys.put(pkColumn, id);
        }
        write(type, keys, id, o, insert);
        if (!rowId) {
            children(type, id, o);
        }
        return id;
    }

    /** Writes one row of a type's table: the given key columns (id, parent link, position), then its own columns. */
    private static void write(DynamicObjectType type, Map<String, Object> keys, Object id, DynamicObject o, boolean insert) {
        List<String> cols = new ArrayList<>(keys.keySet());
        List<Object> values = new ArrayList<>(keys.values());
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p == type.getPrimaryKey() || p instanceof EntryProp || p instanceof MulBasedataProp
                    || (p instanceof DynamicLocaleProperty && !OrmMapping.hasColumn(type.getAlias(), p.getAlias()))) {
                continue;
            }
            Object v = o.get(p.getName());
            cols.add(p.getAlias());
            values.add(dbValue(p, v == null ? OrmMapping.defaultValue(type.getAlias(), p.getAlias()) : v));
        }
        String sql;
        if (insert) {
            sql = "INSERT INTO " + type.getAlias() + " (" + String.join(", ", cols) + ") VALUES (" + marks(cols.size()) + ")";
        } else {
            sql = "UPDATE " + type.getAlias() + " SET " + String.join(" = ?, ", cols) + " = ? WHERE "
                    + OrmMapping.pkColumn(type) + " = ?";
            values.add(id);
        }
        DB.execute(DBRoute.base, sql, values.toArray());
        texts(type, id, o);
    }

    /** The column value of a property: ids for references, '0'/'1' for flags, blanks and zeros for missing values. */
    private static Object dbValue(DynamicProperty p, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            v = v instanceof Map && ((Map<?, ?>) v).get(ZH) != null ? ((Map<?, ?>) v).get(ZH) : ((ILocaleString) v).getLocaleValue();
        }
        switch (p.getDbType()) {
            case Types.BOOLEAN:
                return v instanceof Boolean ? ((Boolean) v ? "1" : "0")
                        : v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim())) ? "1" : "0";
            case Types.BIGINT:
            case Types.INTEGER:
                return v == null || v.toString().trim().isEmpty() ? 0 : v;
            case Types.TIMESTAMP:
                return v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v;
            case Types.CLOB:
                return v == null ? null : v.toString();
            default:
                return v == null || v.toString().isEmpty() ? " " : v.toString();
        }
    }

    /** Rewrites the "_l" rows of an object's multi-language properties, one row per language. */
    private static void texts(DynamicObjectType type, Object id, DynamicObject o) {
        List<DynamicProperty> props = new ArrayList<>();
        for (IDataEntityProperty ip : type.getProperties()) {
            if (ip instanceof DynamicLocaleProperty) {
                props.add((DynamicProperty) ip);
            }
        }
        if (props.isEmpty()) {
            return;
        }
        String table = type.getAlias() + "_l";
        String key = OrmMapping.pkColumn(type);
        DB.execute(DBRoute.base, "DELETE FROM " + table + " WHERE " + key + " = ?", new Object[] {id});
        Map<String, Map<String, String>> byLang = new LinkedHashMap<>();
        for (DynamicProperty p : props) {
            Object v = o.get(p.getName());
            if (v instanceof Map) {
                ((Map<?, ?>) v).forEach((lang, text) -> byLang.computeIfAbsent(String.valueOf(lang), k -> new HashMap<>())
                        .put(p.getAlias(), text == null ? null : text.toString()));
            } else if (v != null) {
                byLang.computeIfAbsent(Lang.get().name(), k -> new HashMap<>()).put(p.getAlias(), v.toString());
            }
        }
        boolean pkid = OrmMapping.hasColumn(table, "fpkid");
        for (Map.Entry<String, Map<String, String>> lang : byLang.entrySet()) {
            List<Object> values = new ArrayList<>();
            StringBuilder cols = new StringBuilder(key).append(", flocaleid");
            values.add(id);
            values.add(lang.getKey());
            for (DynamicProperty p : props) {
                cols.append(", ").append(p.getAlias());
                String text = lang.getValue().get(p.getAlias());
                values.add(text == null || text.isEmpty() ? " " : text);
            }
            if (pkid) {
                cols.append(", fpkid");
                values.add(DB.genStringIds(table, 1)[0]);
            }
            DB.execute(DBRoute.base, "INSERT INTO " + table + " (" + cols + ") VALUES (" + marks(values.size()) + ")",
                    values.toArray());
        }
    }

    /** Rewrites the entry rows and multi-select rows of an object. */
    private static void children(DynamicObjectType type, Object id, DynamicObject o) {
        for (IDataEntityProperty ip : type.getProperties()) {
            if (ip instanceof EntryProp) {
                EntryProp e = (EntryProp) ip;
                DynamicObjectType item = e.getItemType();
                DB.execute(DBRoute.base, "DELETE FROM " + e.getAlias() + " WHERE " + e.getParentColumn() + " = ?", new Object[] {id});
                DynamicObjectCollection rows = o.getDynamicObjectCollection(e.getName());
                for (int i = 0; rows != null && i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    Object rowId = toId(item, row.getPkValue());
                    if (isEmptyId(rowId)) {
                        rowId = newId(item);
                        row.set(item.getPrimaryKey().getName(), rowId);
                    }
                    Map<String, Object> keys = new LinkedHashMap<>();
                    keys.put(OrmMapping.pkColumn(item), rowId);
                    keys.put(e.getParentColumn(), id);
                    if (OrmMapping.hasColumn(e.getAlias(), e.getSeqColumn())) {
                        keys.put(e.getSeqColumn(), i + 1);
                    }
                    write(item, keys, rowId, row, true);
                }
            } else if (ip instanceof MulBasedataProp) {
                MulBasedataProp m = (MulBasedataProp) ip;
                DB.execute(DBRoute.base, "DELETE FROM " + m.getAlias() + " WHERE fid = ?", new Object[] {id});
                DynamicObjectCollection rows = o.getDynamicObjectCollection(m.getName());
                for (int i = 0; rows != null && i < rows.size(); i++) {
                    Object ref = rows.get(i).get("fbasedataid");
                    DB.execute(DBRoute.base, "INSERT INTO " + m.getAlias() + " (fid, fbasedataid) VALUES (?, ?)",
                            new Object[] {id, ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref});
                }
            }
        }
    }

    private static Object newId(DynamicObjectType type) {
        return type.getPrimaryKey().getDbType() == Types.BIGINT ? (Object) DB.genLongIds(type.getAlias(), 1)[0]
                : DB.genStringIds(type.getAlias(), 1)[0];
    }

    /** Deletes the objects with these ids, with their entries, multi-select rows and texts; returns the count. */
    public static int delete(MainEntityType type, Collection<Object> ids) {
        if (ids.isEmpty()) {
            return 0;
        }
        Object[] keys = ids.stream().map(id -> toId(type, id)).toArray();
        String in = " IN (" + marks(keys.length) + ")";
        try (TXHandle tx = TX.required()) {
            try {
                boolean texts = false;
                for (IDataEntityProperty ip : type.getProperties()) {
                    if (ip instanceof EntryProp) {
                        DB.execute(DBRoute.base, "DELETE FROM " + ((EntryProp) ip).getAlias() + " WHERE "
                                + ((EntryProp) ip).getParentColumn() + in, keys);
                    } else if (ip instanceof MulBasedataProp) {
                        DB.execute(DBRoute.base, "DELETE FROM " + ((MulBasedataProp) ip).getAlias() + " WHERE fid" + in, keys);
                    }
                    texts |= ip instanceof DynamicLocaleProperty;
                }
                String pk = OrmMapping.pkColumn(type);
                if (texts) {
                    DB.execute(DBRoute.base, "DELETE FROM " + type.getAlias() + "_l WHERE " + pk + in, keys);
                }
                return DB.update(DBRoute.base, "DELETE FROM " + type.getAlias() + " WHERE " + pk + in, keys);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
