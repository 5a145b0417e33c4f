/* Stand-in for the platform (not part of the permission module): reads the ORM mapping files and builds the entity
   types from them; the tables are those of the schema files.

   Mapping files (classpath): orm/platform-entities.txt, orm/perm-entities.txt and any orm/app-entities.txt. One
   statement a line, '#' starts a comment:
     entity <number> [<table>] [main|basedata|bill] [pk=<column>:<long|str>] [morg=<org property>]
            [number=<property>] [name=<property>] [billno=<property>]
     entry <property> <table> [pk=<column>:<long|str>] [parent=<column>] [seq=<column>]
     <property> <column> [<type>] [default=<value>] [func=<org function>] [view=<org view>] [orgprop=<property>]
            [items=<value>:<name>,...] [typeprop=<property>]
   Entity lines start at the beginning of the line, the others are indented. A property line belongs to the last
   entry line of the entity, or to the entity when no entry line came yet.
   Types: str (default), long, int, bool ('0'/'1' in a CHAR(1) column), date, text, lstr (multi-language: rows of
   <table>_l keyed by the owner's id column, with flocaleid), combo, status, itemtype, itemclass (typeprop names its
   type property), ref:<entity> (the column holds the referenced id), mref:<entity> (multi-select: the column names
   a child table with fid, fbasedataid). Defaults: pk fid:long; entry pk fentryid:long, parent fid, seq fseq.
   The pk column _rowid_ is the database's row id, for tables without an id column. An entity line with no table
   names an entity that has no table of its own. */
package kd.bos.orm.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;

public final class OrmMapping {

    private static final String[] RESOURCES = {"orm/platform-entities.txt", "orm/perm-entities.txt", "orm/app-entities.txt"};
    static final String ROWID = "_rowid_";

    private static volatile Map<String, MainEntityType> types;
    private static final Set<String> COLUMNS = new HashSet<>();
    private static final Map<String, String> DEFAULTS = new HashMap<>();

    private OrmMapping() {
    }

    /** The mapped type of the entity, or null. */
    public static MainEntityType find(String entity) {
        if (entity == null) {
            return null;
        }
        if (types == null) {
            init();
        }
        return types.get(entity.trim().toLowerCase(Locale.ROOT));
    }

    /** The mapped type of the entity; throws when the entity is not mapped to a table. */
    public static MainEntityType get(String entity) {
        MainEntityType type = find(entity);
        if (type == null || type.getAlias().isEmpty()) {
            throw new KDBizException("Entity is not mapped to a table: " + entity);
        }
        return type;
    }

    public static boolean hasColumn(String table, String column) {
        return COLUMNS.contains((table + "." + column).toLowerCase(Locale.ROOT));
    }

    /** The mapped default of a column (default=...), or null. */
    static String defaultValue(String table, String column) {
        return DEFAULTS.get((table + "." + column).toLowerCase(Locale.ROOT));
    }

    /** The primary-key column of a type (the row id for tables without an id column). */
    static String pkColumn(DynamicObjectType type) {
        String col = type.getPrimaryKey().getAlias();
        return ROWID.equalsIgnoreCase(col) ? "_ROWID_" : col;
    }

    static boolean isRowId(DynamicObjectType type) {
        return ROWID.equalsIgnoreCase(type.getPrimaryKey().getAlias());
    }

    private static synchronized void init() {
        if (types != null) {
            return;
        }
        List<String[]> lines = new ArrayList<>();
        for (String resource : RESOURCES) {
            read(resource, lines);
        }
        Map<String, Integer> pkTypes = new HashMap<>();
        for (String[] t : lines) {
            if ("@entity".equals(t[0])) {
                pkTypes.put(t[1].toLowerCase(Locale.ROOT), "str".equals(opts(t, 3).getOrDefault("pk", "fid:long")
                        .split(":")[1]) ? Types.VARCHAR : Types.BIGINT);
            }
        }
        Map<String, MainEntityType> built = new LinkedHashMap<>();
        MainEntityType entity = null;
        DynamicObjectType owner = null;
        for (String[] t : lines) {
            if ("@entity".equals(t[0])) {
                entity = entity(t);
                owner = entity;
                built.put(t[1].toLowerCase(Locale.ROOT), entity);
            } else if ("entry".equals(t[0])) {
                Map<String, String> o = opts(t, 3);
                EntryType item = new EntryType(t[1], t[2]);
                item.setPrimaryKey(pk(o.getOrDefault("pk", "fentryid:long")));
                entity.addProperty(new EntryProp(t[1], item, o.getOrDefault("parent", "fid"), o.getOrDefault("seq", "fseq")));
                owner = item;
            } else {
                Map<String, String> o = opts(t, 2);
                owner.addProperty(property(t, o, pkTypes));
                if (o.containsKey("default")) {
                    DEFAULTS.put((owner.getAlias() + "." + t[1]).toLowerCase(Locale.ROOT), o.get("default"));
                }
            }
        }
        COLUMNS.addAll(existingColumns());
        types = built;
    }

    private static void read(String resource, List<String[]> lines) {
        try {
            Enumeration<URL> urls = OrmMapping.class.getClassLoader().getResources(resource);
            while (urls.hasMoreElements()) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(urls.nextElement().openStream(),
                        StandardCharsets.UTF_8))) {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        int hash = line.indexOf('#');
                        String text = (hash >= 0 ? line.substring(0, hash) : line).trim();
                        if (!text.isEmpty()) {
                            String[] t = text.split("\\s+");
                            if ("entity".equals(t[0]) && !Character.isWhitespace(line.charAt(0))) {
                                t[0] = "@entity";
                            }
                            lines.add(t);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    private static Map<String, String> opts(String[] t, int from) {
        Map<String, String> o = new HashMap<>();
        for (int i = from; i < t.length; i++) {
            int eq = t[i].indexOf('=');
            o.put(eq < 0 ? "kind" : t[i].substring(0, eq), eq < 0 ? t[i] : t[i].substring(eq + 1));
        }
        return o;
    }

    private static DynamicSimpleProperty pk(String spec) {
        String[] colType = spec.split(":");
        return "str".equals(colType[1]) ? new DynamicSimpleProperty("id", colType[0], Types.VARCHAR)
                : new LongProp("id", colType[0]);
    }

    private static MainEntityType entity(String[] t) {
        if (t.length == 2) {
            t = new String[] {t[0], t[1], ""};
        }
        Map<String, String> o = opts(t, 3);
        String kind = o.getOrDefault("kind", "main");
        MainEntityType type;
        if ("basedata".equals(kind)) {
            BasedataEntityType b = new BasedataEntityType(t[1], t[2]);
            b.setNumberProperty(o.getOrDefault("number", "number"));
            b.setNameProperty(o.getOrDefault("name", "name"));
            type = b;
        } else if ("bill".equals(kind)) {
            BillEntityType b = new BillEntityType(t[1], t[2]);
            b.setBillNo(o.getOrDefault("billno", "billno"));
            type = b;
        } else {
            type = new MainEntityType(t[1], t[2]);
        }
        type.setPrimaryKey(pk(o.getOrDefault("pk", "fid:long")));
        if (o.containsKey("morg")) {
            type.setMainOrg(o.get("morg"));
        }
        return type;
    }

    private static DynamicProperty property(String[] t, Map<String, String> o, Map<String, Integer> pkTypes) {
        String name = t[0];
        String col = t[1];
        String kind = o.getOrDefault("kind", "str");
        String arg = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : null;
        switch (kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind) {
            case "str":
                return new DynamicSimpleProperty(name, col, Types.VARCHAR);
            case "long":
                return new LongProp(name, col);
            case "int":
                return new DynamicSimpleProperty(name, col, Types.INTEGER);
            case "bool":
                return new DynamicSimpleProperty(name, col, Types.BOOLEAN);
            case "date":
                return new DynamicSimpleProperty(name, col, Types.TIMESTAMP);
            case "text":
                return new DynamicSimpleProperty(name, col, Types.CLOB);
            case "lstr":
                return new DynamicLocaleProperty(name, col);
            case "combo":
                return new ComboProp(name, col);
            case "status":
                return new BillStatusProp(name, col, o.get("items"));
            case "itemtype":
                return new ItemClassTypeProp(name, col);
            case "itemclass":
                return new ItemClassProp(name, col, o.get("typeprop"));
            case "ref": {
                int type = pkTypes.getOrDefault(arg.toLowerCase(Locale.ROOT), Types.VARCHAR);
                return "bos_org".equals(arg) ? new OrgProp(name, col, type, arg, o.get("func"), o.get("view"))
                        : new BasedataProp(name, col, type, arg, o.get("orgprop"));
            }
            case "mref": {
                DynamicObjectType row = new DynamicObjectType(name, col);
                row.setPrimaryKey(new LongProp("pkid", "fpkid"));
                row.addProperty(new BasedataProp("fbasedataid", "fbasedataid",
                        pkTypes.getOrDefault(arg.toLowerCase(Locale.ROOT), Types.VARCHAR), arg, null));
                return new MulBasedataProp(name, col, arg, row, o.get("func"), o.get("orgprop"));
            }
            default:
                throw new IllegalStateException("unknown mapping type " + kind + " of " + name);
        }
    }

    // ---- schema: the columns the mapped tables have ----

    private static Set<String> existingColumns() {
        return DB.query(DBRoute.base, "SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA = 'PUBLIC'", rs -> {
                    Set<String> cols = new HashSet<>();
                    while (rs.next()) {
                        cols.add((rs.getString(1) + "." + rs.getString(2)).toLowerCase(Locale.ROOT));
                    }
                    return cols;
                });
    }
}
