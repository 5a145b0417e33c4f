/* Stand-in for the platform (not part of the permission module): walks the org tree of one org view.
   Views are the bos_org_viewschema rows (a view is named by its number, or by its id); the tree of a view
   is t_org_structure (forgid, fparentid, fviewid; fparentid 0 at the top); an org is enabled when its
   t_org_org row has fenable = '1'. Superiors run from the parent upwards and leave out the org itself. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.org.model.BizViewQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {
    /** The administrative org view, whose top org is the root org. */
    static final String ADMIN_VIEW = "01";

    public static Map<Object, DynamicObject> getView(BizViewQueryParam param) {
        QFilter filter = param == null ? null : param.getCustomFilter();
        Map<Object, DynamicObject> views = BusinessDataServiceHelper.loadFromCache("bos_org_viewschema", "id,number,name",
                filter == null ? null : new QFilter[]{filter});
        return views == null ? new LinkedHashMap<>() : views;
    }

    /** The id of the view with this number, else the text read as an id; 0 when neither. */
    static long viewId(String viewNumberOrId) {
        if (viewNumberOrId == null || viewNumberOrId.trim().isEmpty()) {
            return 0L;
        }
        BizViewQueryParam param = new BizViewQueryParam();
        param.setCustomFilter(new QFilter("number", "=", viewNumberOrId));
        for (DynamicObject view : getView(param).values()) {
            return view.getLong("id");
        }
        try {
            return Long.parseLong(viewNumberOrId.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** org id -> parent org id in the view. */
    static Map<Long, Long> parents(long viewId) {
        return DB.query(DBRoute.basedata, "select forgid, fparentid from t_org_structure where fviewid = ?",
                new Object[]{viewId}, rs -> {
                    Map<Long, Long> map = new HashMap<>();
                    while (rs.next()) {
                        map.put(rs.getLong(1), rs.getLong(2));
                    }
                    return map;
                });
    }

    static Set<Long> enabledOrgs() {
        return DB.query(DBRoute.basedata, "select fid from t_org_org where fenable = '1'", rs -> {
            Set<Long> set = new HashSet<>();
            while (rs.next()) {
                set.add(rs.getLong(1));
            }
            return set;
        });
    }

    private static List<Long> superiors(Map<Long, Long> parents, Long orgId) {
        List<Long> result = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        seen.add(orgId);
        Long parent = parents.get(orgId);
        while (parent != null && parent != 0L && seen.add(parent)) {
            result.add(parent);
            parent = parents.get(parent);
        }
        return result;
    }

    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        return superiors(parents(viewId(viewNumber)), orgId);
    }

    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        Map<Long, Long> parents = parents(viewId(viewNumber));
        Map<Long, List<Long>> result = new HashMap<>();
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                if (orgId != null) {
                    result.put(orgId, superiors(parents, orgId));
                }
            }
        }
        return result;
    }

    /** All orgs below the given ones in the view, breadth first; disabled orgs only when asked for. */
    static List<Long> subordinates(long viewId, List<Long> orgIds, boolean includeSelf, boolean includeDisabled) {
        Map<Long, List<Long>> children = new HashMap<>();
        parents(viewId).forEach((org, parent) -> children.computeIfAbsent(parent, k -> new ArrayList<>()).add(org));
        Set<Long> result = new LinkedHashSet<>();
        Set<Long> seen = new HashSet<>();
        Deque<Long> queue = new ArrayDeque<>();
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                if (orgId != null && seen.add(orgId)) {
                    queue.add(orgId);
                    if (includeSelf) {
                        result.add(orgId);
                    }
                }
            }
        }
        while (!queue.isEmpty()) {
            for (Long child : children.getOrDefault(queue.poll(), List.of())) {
                if (seen.add(child)) {
                    result.add(child);
                    queue.add(child);
                }
            }
        }
        if (!includeDisabled) {
            result.retainAll(enabledOrgs());
        }
        return new ArrayList<>(result);
    }

    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf,
            boolean includeDisabled) {
        return subordinates(viewId(viewNumber), orgIds, includeSelf, includeDisabled);
    }

    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf,
            boolean includeDisabled) {
        return subordinates(viewId, orgIds, includeSelf, includeDisabled);
    }

    /** The enabled orgs of the view. */
    public static List<Long> getAllOrg(String viewNumber) {
        return getAllOrgByViewId(viewId(viewNumber), false);
    }

    public static List<Long> getAllOrgByViewId(long viewId, boolean includeDisabled) {
        List<Long> orgs = new ArrayList<>(new LinkedHashSet<>(parents(viewId).keySet()));
        if (!includeDisabled) {
            orgs.retainAll(enabledOrgs());
        }
        return orgs;
    }

    /** The given orgs that take part in the view (have a place in its tree), in the given order. */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String viewNumber) {
        List<Long> result = new ArrayList<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        Set<Long> inView = parents(viewId(viewNumber)).keySet();
        for (Long orgId : new LinkedHashSet<>(orgIds)) {
            if (inView.contains(orgId)) {
                result.add(orgId);
            }
        }
        return result;
    }

    /** The top org of the administrative view (the smallest id when there are several); 0 when it has none. */
    public static long getRootOrgId() {
        return parents(viewId(ADMIN_VIEW)).entrySet().stream()
                .filter(e -> e.getValue() == null || e.getValue() == 0L)
                .mapToLong(Map.Entry::getKey).min().orElse(0L);
    }
}
