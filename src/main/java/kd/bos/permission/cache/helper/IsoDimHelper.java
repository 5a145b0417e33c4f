/*
 * Isolation dimensions, i.e. permission control types (perm_ctrltype, table t_perm_ctrltype): a
 * number such as DIM_ORG, a name, the entity of its dimension objects (fbizobjectid, e.g. bos_org)
 * and the system tree-filter flag, in fseq order. The table has no enable flag, so every control
 * type counts as enabled ("1"). The whole table is read once per request thread (per account and
 * table name); every method hands out new collections. Permission rows name a dimension either by
 * the control-type number ("big") or by the entity ("small"); the two maps convert between them.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.upgrade.UpgradeStrategy;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;

public class IsoDimHelper {

    private static final Log log = LogFactory.getLog(IsoDimHelper.class);

    private static final String ORG_DIM = "DIM_ORG";
    private static final String ORG_ENTITY = "bos_org";

    /** Column positions of a loaded row. */
    private static final int NUMBER = 0, NAME = 1, BIZOBJ = 2, SYSTREEFILTER = 3, ENABLE = 4;

    private IsoDimHelper() {
    }

    /** Whether a query must be narrowed to this dimension type: any non-blank type is. */
    public static boolean addDimTypeFilter(String dimType) {
        return null != dimType && !dimType.trim().isEmpty();
    }

    /** Whether the dimension is the organisation dimension, named by number or by entity. */
    public static boolean checkOrgDim(String dimType) {
        return ORG_DIM.equals(dimType) || ORG_ENTITY.equals(dimType);
    }

    /** Whether the dimension's objects are orgs: the org dimension or another type on the org entity. */
    public static boolean checkOrgDimMulti(String dimType) {
        return checkOrgDim(dimType) || (addDimTypeFilter(dimType) && ORG_ENTITY.equals(permCtrlTypeMap().get(dimType)));
    }

    /** All control types read from the table of the given upgrade strategy, keyed by number. */
    public static Map<String, PermCtrlType> getBigPermCtrlTypeMap(PermCtrlTypeReq req, UpgradeStrategy upgradeStrategy,
            String appGroup) {
        Map<String, PermCtrlType> result = new LinkedHashMap<>();
        String table = PermCommonUtil.getTableNameByUpgradeStrategy("t_perm_ctrltype", upgradeStrategy, appGroup);
        for (String[] row : load(table)) {
            if (matches(row, req)) {
                result.putIfAbsent(row[NUMBER], toPermCtrlType(row));
            }
        }
        return result;
    }

    /** The matching control types keyed by the entity of their dimension objects (first in order wins). */
    public static Map<String, PermCtrlType> getEntPermCtrlTypeMap(PermCtrlTypeReq req) {
        Map<String, PermCtrlType> result = new LinkedHashMap<>();
        for (String[] row : load("t_perm_ctrltype")) {
            if (matches(row, req)) {
                result.putIfAbsent(row[BIZOBJ], toPermCtrlType(row));
            }
        }
        return result;
    }

    /** The matching control types in display order. */
    public static List<PermCtrlType> getPermCtrlTypeList(PermCtrlTypeReq req) {
        List<PermCtrlType> result = new ArrayList<>();
        for (String[] row : load("t_perm_ctrltype")) {
            if (matches(row, req)) {
                result.add(toPermCtrlType(row));
            }
        }
        return result;
    }

    /** The name of a control type given by number or by entity; "" when unknown. */
    public static String getCtrlTypeName(String dimType) {
        String name = getPermCtrlTypeName(dimType);
        if (name.isEmpty()) {
            for (String[] row : load("t_perm_ctrltype")) {
                if (row[BIZOBJ].equals(dimType)) {
                    return row[NAME];
                }
            }
        }
        return name;
    }

    /** The name of the control type with this number; "" when unknown. */
    public static String getPermCtrlTypeName(String dimTypeNumber) {
        for (String[] row : load("t_perm_ctrltype")) {
            if (row[NUMBER].equals(dimTypeNumber)) {
                return row[NAME];
            }
        }
        return "";
    }

    /**
     * Numbers of the control types whose system tree-filter flag is one of sysTreeFilterValues
     * and, when enableValues is given, whose enable flag is one of those.
     */
    public static Set<String> getPermCtrlTypeNumberSet(Set<String> sysTreeFilterValues, Set<String> enableValues) {
        Set<String> result = new HashSet<>();
        for (PermCtrlType one : getPermCtrlTypeList(new PermCtrlTypeReq(sysTreeFilterValues, enableValues, null, null, null))) {
            result.add(one.getNumber());
        }
        return result;
    }

    /** Entity of the dimension objects -> control-type number, e.g. bos_org -> DIM_ORG. */
    public static Map<String, String> permCtrlTypeBigMap() {
        Map<String, String> result = new HashMap<>();
        for (String[] row : load("t_perm_ctrltype")) {
            result.putIfAbsent(row[BIZOBJ], row[NUMBER]);
        }
        return result;
    }

    /** Control-type number -> entity of its dimension objects, e.g. DIM_ORG -> bos_org. */
    public static Map<String, String> permCtrlTypeMap() {
        Map<String, String> result = new HashMap<>();
        for (String[] row : load("t_perm_ctrltype")) {
            result.putIfAbsent(row[NUMBER], row[BIZOBJ]);
        }
        return result;
    }

    private static boolean matches(String[] row, PermCtrlTypeReq req) {
        return null == req || (in(req.getSysTreeFilterSet(), row[SYSTREEFILTER]) && in(req.getEnableSet(), row[ENABLE])
                && in(req.getBizObjIdSet(), row[BIZOBJ]) && in(req.getNumberSet(), row[NUMBER])
                && (null == req.getExcludeBizObjIdSet() || !req.getExcludeBizObjIdSet().contains(row[BIZOBJ])));
    }

    private static boolean in(Set<String> values, String value) {
        return null == values || values.isEmpty() || values.contains(value);
    }

    private static PermCtrlType toPermCtrlType(String[] row) {
        PermCtrlType type = new PermCtrlType();
        type.setNumber(row[NUMBER]);
        type.setName(row[NAME]);
        type.setBizobjectid(row[BIZOBJ]);
        return type;
    }

    /** Every row of the table in fseq order, memoized for the request thread; empty on errors. */
    private static List<String[]> load(String table) {
        RequestContext rc = RequestContext.get();
        String key = String.format("%s%s_%s", "IsoDimHelper_load_", null == rc ? null : rc.getAccountId(), table);
        List<String[]> rows = ThreadCache.get(key, () -> {
            try {
                return DB.query(DBRoute.permission, "select fnumber, fname, fbizobjectid, fsystreefilter"
                        + " from " + table + " order by fseq, fnumber", new Object[0], rs -> {
                            List<String[]> list = new ArrayList<>();
                            while (rs.next()) {
                                String[] row = new String[5];
                                for (int i = 0; i < 4; i++) {
                                    row[i] = Objects.toString(rs.getString(i + 1), "").trim();
                                }
                                row[ENABLE] = "1";
                                list.add(row);
                            }
                            return list;
                        });
            } catch (Exception e) {
                log.warn("IsoDimHelper.load error, table: " + table, e);
                return null;
            }
        });
        return null == rows ? new ArrayList<>(0) : rows;
    }
}
