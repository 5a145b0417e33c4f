/*
 * Runs the permission module end to end against a seeded database, calling it as the host does. It
 * loads the seed, installs a request context for user 7 (Ann), and prints role, function,
 * direct-grant and field-permission answers for users 7 and 8 (Bob) on orgs 110 (Sales) and 200
 * (Audit). It then turns the stored data rule 'mine' into a QFilter and queries demo_order with
 * it. Last it deletes Ann's role rows, reads them through the cache, clears all caches and reads
 * them again, so the two answers can be compared.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.CommRoleFunPermService;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.UserRoleCache;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The start: does the host's part (database with its seed, the request context) and calls the permission module
 * as the host does. Run it with {@code mvn -q compile exec:java}.
 */
public class Example {

    /** The platform's query item. */
    private static final String VIEW = "47150e89000000ac";

    public static void main(String[] args) {
        // The seed runs before anything else, since every look-up below reads the rows it creates.
        DB.execute(DBRoute.base, "RUNSCRIPT FROM 'example/seed.sql'");
        RequestContext rc = new RequestContext();
        rc.setAccountId("1");
        rc.setTenantId("demo");
        rc.setUserId("7");
        rc.setLang(Lang.zh_CN);
        // Set before the first permission call, so every call below runs with user 7 as the
        // current user.
        RequestContext.set(rc);

        System.out.println("roles of Ann: " + UserRoleCache.getRolesByUserId(7L));
        System.out.println("roles of Bob (through his business role): " + UserRoleCache.getRolesByUserId(8L));
        System.out.println("roles of Ann on Sales: " + UserRoleCache.getRoles(7L, 110L));
        System.out.println("roles of Ann on Audit: " + UserRoleCache.getRoles(7L, 200L));
        // Arguments are user, org, org view "15", app, entity and permission item; the next check
        // differs only in the org, 200 instead of 110.
        System.out.println("Ann may edit orders of Sales: "
                + CommRoleFunPermService.cacheCheckPermissionWithOrg(7, 110, "15", "crm", "demo_order", "edit"));
        System.out.println("Ann may edit orders of Audit: "
                + CommRoleFunPermService.cacheCheckPermissionWithOrg(7, 200, "15", "crm", "demo_order", "edit"));
        // Asks only the direct-grant path, for user 8 on org 200 with the item VIEW.
        System.out.println("Bob may view orders of Audit by his direct grant: "
                + DirectAuthorizeHelper.checkPermissionWithOrg(8L, 200L, "15", "crm", "demo_order", VIEW));
        // One DTO per dimension object; with no rules the loop prints nothing.
        for (FieldControlRuleDto dto : FieldPermissionCache.getFieldControlRules(7L, "crm", "demo_order").getFieldControlRuleDtos()) {
            System.out.println("order fields Ann may not read on org " + dto.getMainOrgId() + ": "
                    + dto.getFieldControlRule().getCanNotReadFields());
        }

        // With no row numbered 'mine' the lambda yields null, and that null becomes the filter
        // JSON below.
        String rule = DB.query(DBRoute.permission, "select frule from t_perm_datarule where fnumber = ?",
                new Object[] {"mine"}, rs -> rs.next() ? rs.getString(1) : null);
        DataRuleSingleResult single = new DataRuleSingleResult();
        single.setFilterJson(rule);
        List<DataRuleSingleResult> singles = new ArrayList<>();
        singles.add(single);
        // Only the single-result list is set, so noResultFilter stays null and needDimCtrl false,
        // meaning no org scope is requested.
        DataRuleResult drr = new DataRuleResult();
        drr.setSingleResultList(singles);
        QFilter filter = PermCommonUtil.convertDataRuleResultToQFilter(drr, 7L, "crm", "demo_order");
        // TreeSet keeps the bill numbers sorted and free of duplicates, so the printed list is
        // stable.
        Set<String> users = new TreeSet<>();
        for (DynamicObject user : QueryServiceHelper.query("demo_order", "billno", filter.toArray())) {
            users.add(user.getString("billno"));
        }
        System.out.println("data rule 'mine' for Ann as a filter: " + filter + " -> " + users);

        // Deletes the rows straight in the table, past the caches, so the read on the next line
        // may still show what the cache holds.
        DB.execute(DBRoute.permission, "delete from t_perm_userrole where fuserid = ?", new Object[] {7L});
        System.out.println("Ann's grant removed; cached roles: " + UserRoleCache.getRolesByUserId(7L));
        CacheMrg.clearAllCache();
        RequestContext.set(rc);
        System.out.println("after clearing the caches: " + UserRoleCache.getRolesByUserId(7L));
        // System.exit stops the JVM even if non-daemon threads are still alive.
        System.exit(0);
    }
}
