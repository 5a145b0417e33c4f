/*
 * Runs the functional permission checks against a test database. Each test resets the host for
 * user 7 through TestHost.reset, seeds permission tables with raw SQL through the static helpers,
 * then calls the common-role, business-role, direct-grant and utility services and asserts their
 * answers. The helpers share the org view 15 tree, role details on entity E of app a1 and
 * user-role rows, so tests combine them to cover sub-org inheritance, disabled roles, user groups,
 * validity periods, cache lifetimes and copying. Several tests delete rows after a first check to
 * show that a later answer still comes from the cache.
 */
package kd.bos.permission.cache;

import static kd.bos.permission.TestHost.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.permission.TestHost;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.model.UserPermResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.permission.model.perm.req.UserDirectPermReq;
import kd.bos.permission.model.perm.req.UserPermCopyReq;

class FuncPermCheckJobsTest {

    /**
     * Entity id used by every role detail and most direct grants; expected item strings are built
     * from it, for example "a1" + E + "p1".
     */
    private static final String E = "bos_user";

    /** Org view "15" (id 15): 100 above 110; 200 apart. Control type DIM_ORG is the org entity. */
    private static void orgTree() {
        // A parent id of 0 makes both 100 and 200 roots, so only 110 can inherit a grant made on
        // 100 with the sub-org flag.
        sql("insert into t_org_viewschema (fid, fnumber) values (15, '15')");
        sql("insert into t_org_structure (forgid, fviewid, fparentid) values (100, 15, 0), (110, 15, 100), (200, 15, 0)");
        // Maps control type DIM_ORG onto bos_org, which lets the dimension checks take "DIM_ORG"
        // while user-role rows store 'bos_org'.
        sql("insert into t_perm_ctrltype (fnumber, fbizobjectid, fseq) values ('DIM_ORG', 'bos_org', 1)");
    }

    /** A role holding the items on entity E of app a1. */
    private static void role(String roleId, String enable, String... items) {
        // The enable argument goes into fenable, so role("r2", "0", ...) seeds a disabled role.
        sql("insert into t_perm_role (fid, fnumber, fenable) values (?, ?, ?)", roleId, roleId, enable);
        for (String item : items) {
            sql("insert into t_perm_rolepermdetial (fid, froleid, fbizappid, fentitytypeid, fpermitemid) values (?, ?, 'a1', ?, ?)",
                    roleId + "d", roleId, E, item);
        }
    }

    private static void userRole(long userId, String roleId, long orgId, String includeSub, Timestamp end) {
        // The row id joins role, user and org, e.g. "r1" + 7 + 100 gives "r17100", so one role on
        // two orgs yields two rows; end may be null for an open-ended assignment.
        sql("insert into t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg, fendtime) values (?, ?, ?, ?, 'bos_org', ?, ?)",
                roleId + userId + orgId, userId, roleId, orgId, includeSub, end);
    }

    /** Permission system parameters (JSON) of the permission app at the root org. */
    private static void params(String json) {
        // fid and fparamid are both 1, which links the stored JSON to this console entry; org 0
        // makes it the root-level value.
        sql("insert into t_bas_sysparaconsole (fid, fformid, fappid) values (1, 'perm_param', '83bfebc8000037ac')");
        sql("insert into t_bas_sysparameter (fparamid, forgid, fdata) values (1, 0, ?)", json);
    }

    private static Timestamp inHours(int hours) {
        // The long literal keeps the product in long arithmetic; a negative count gives a past
        // time, e.g. inHours(-1) is an hour ago.
        return new Timestamp(System.currentTimeMillis() + hours * 3_600_000L);
    }

    /** A direct grant of app/entity/item to the user on an org. */
    private static void direct(long userId, long orgId, String includeSub, String app, String entity, String item) {
        // The row id is "up" + user + org, e.g. "up7100", the same id directGrantsInTheirShapes
        // gives its t_perm_userperm header row.
        sql("insert into t_perm_userpermdetail (fid, fuserid, fdimtype, fdimid, fisincludesub, fbizappid, fentitytypeid, fpermitemid) values (?, ?, 'bos_org', ?, ?, ?, ?, ?)",
                "up" + userId + orgId, userId, orgId, includeSub, app, entity, item);
    }

    @Test
    void userHoldsItemThroughCommonRoleOnGrantedOrg() throws Exception {
        TestHost.reset(7);
        orgTree();
        role("r1", "1", "p1");
        // The assignment ends two seconds from now; the sub-org flag '1' lets 110 inherit it,
        // while 200, a separate root, does not.
        userRole(7, "r1", 100, "1", new Timestamp(System.currentTimeMillis() + 2000));

        assertEquals(1, CommRoleFunPermService.cacheCheckPermissionWithOrg(7, 100, "15", "a1", E, "p1"));
        assertEquals(1, CommRoleFunPermService.cacheCheckPermissionWithOrg(7, 110, "15", "a1", E, "p1"));
        assertEquals(0, CommRoleFunPermService.cacheCheckPermissionWithOrg(7, 200, "15", "a1", E, "p1"));
        assertEquals(0, CommRoleFunPermService.cacheCheckPermissionWithOrg(7, 100, "15", "a1", E, "p2"));
        // With the role details deleted, the next check still answers 1, so the result for user 7
        // is held in the cache.
        sql("delete from t_perm_rolepermdetial");
        assertEquals(1, CommRoleFunPermService.cacheCheckPermissionWithOrg(7, 100, "15", "a1", E, "p1"));
        // The 2.5 s sleep passes the 2 s assignment end, after which the cached answer is no
        // longer used and the re-read, now without details, gives 0.
        Thread.sleep(2500);
        assertEquals(0, CommRoleFunPermService.cacheCheckPermissionWithOrg(7, 100, "15", "a1", E, "p1"));
    }

    @Test
    void groupRolesCountDisabledRolesAndSubOrgsWithoutTheFlagDoNot() {
        TestHost.reset(7);
        orgTree();
        role("r1", "1", "p1");
        role("r2", "0", "p2");
        userRole(7, "r1", 100, "0", null);
        userRole(7, "r2", 100, "1", null);
        sql("insert into t_sec_usergroupstaff (fuserid, fusergroupid) values (7, 9)");
        sql("insert into t_perm_role (fid, fnumber, fenable) values ('r3', 'r3', '1')");
        sql("insert into t_perm_rolepermdetial (froleid, fbizappid, fentitytypeid, fpermitemid) values ('r3', 'a1', ?, 'p3')", E);
        sql("insert into t_perm_usrgrprole (fusrgrpid, froleid, fdimtype, fdimid, fincludesub) values (9, 'r3', 'bos_org', 200, '0')");

        // r1 is assigned on 100 with flag '0', so sub-org 110 is denied.
        assertEquals(0, CommRoleFunPermService.cacheCheckPermissionWithOrg(7, 110, "15", "a1", E, "p1"));
        // r2 is disabled, so its p2 counts nowhere, even though its assignment includes sub-orgs.
        assertEquals(0, CommRoleFunPermService.cacheCheckPermissionWithOrg(7, 100, "15", "a1", E, "p2"));
        // The overload without a view number still finds p3 through group 9, whose role r3 is
        // granted on org 200.
        assertEquals(1, CommRoleFunPermService.cacheCheckPermissionWithOrg(7, 200, "a1", E, "p3"));
        assertEquals(1, CommRoleFunPermService.cacheCheckPermissionWithOutOrg(7, "a1", E, "p3"));
        // The disabled role stays excluded when no org is given.
        assertEquals(0, CommRoleFunPermService.cacheCheckPermissionWithOutOrg(7, "a1", E, "p2"));
        // The dimension check goes through control type DIM_ORG; 110 fails because r1's flag on
        // 100 is '0'.
        assertEquals(1, CommRoleFunPermService.cacheCheckPermissionWithDim(7, 100, "DIM_ORG", "a1", E, "p1"));
        assertEquals(0, CommRoleFunPermService.cacheCheckPermissionWithDim(7, 110, "DIM_ORG", "a1", E, "p1"));
    }

    @Test
    void aDimensionAnswerIsKeptUntilTheNearestRoleEnd() throws Exception {
        TestHost.reset(7);
        orgTree();
        role("r1", "1", "p1");
        // The assignment ends in one hour, and the dimension answer is expected to stay cached
        // until then.
        userRole(7, "r1", 100, "0", inHours(1));

        assertEquals(1, CommRoleFunPermService.cacheCheckPermissionWithDim(7, 100, "DIM_ORG", "a1", E, "p1"));
        sql("delete from t_perm_rolepermdetial");
        // After deleting the details and waiting 1.5 s, the cached 1 is still returned.
        Thread.sleep(1500);
        assertEquals(1, CommRoleFunPermService.cacheCheckPermissionWithDim(7, 100, "DIM_ORG", "a1", E, "p1"));
    }

    @Test
    void assignmentsOutsideTheirPeriodDoNotCountWhenValidityIsOn() {
        TestHost.reset(7);
        // Turns on validity periods, so assignments outside their start and end no longer count.
        params("{\"enablepermvalidatetime\":true}");
        orgTree();
        role("r1", "1", "p1");
        // Ended an hour ago, so r1 on 100 does not count.
        userRole(7, "r1", 100, "0", inHours(-1));
        // Starts in two hours; this row has no fid and no sub-org flag.
        sql("insert into t_perm_userrole (fuserid, froleid, forgid, fdimtype, fstarttime) values (7, 'r1', 200, 'bos_org', ?)", inHours(2));
        // Business role 5 starts in one hour, the nearest future boundary among these rows.
        sql("insert into t_perm_userbizrole (fuserid, fbizroleid, fstarttime) values (7, 5, ?)", inHours(1));

        assertEquals(0, CommRoleFunPermService.cacheCheckPermissionWithOrg(7, 100, "15", "a1", E, "p1"));
        assertEquals(0, CommRoleFunPermService.cacheCheckPermissionWithOrg(7, 200, "15", "a1", E, "p1"));
        assertEquals(0, CommRoleFunPermService.cacheCheckPermissionWithOutOrg(7, "a1", E, "p1"));
        int exp = UserAppPermService.getAppCacheExp(7);
        // Seconds until the one-hour start of business role 5; the window allows for setup time,
        // e.g. 3599.
        assertTrue(exp > 3590 && exp <= 3600, "" + exp);
    }

    @Test
    void userHoldsItemThroughDirectGrant() {
        TestHost.reset(7);
        orgTree();
        direct(7, 100, "1", "a1", E, "p1");
        direct(7, 200, "0", "a1", E, "p2");

        // The grant on 100 with flag "1" covers 110, but not the separate root 200.
        assertEquals(1, DirectAuthorizeHelper.checkPermissionWithOrg(7L, 100L, "15", "a1", E, "p1"));
        assertEquals(1, DirectAuthorizeHelper.checkPermissionWithOrg(7L, 110L, "15", "a1", E, "p1"));
        assertEquals(0, DirectAuthorizeHelper.checkPermissionWithOrg(7L, 200L, "15", "a1", E, "p1"));
        // User 8 has no direct rows, so p2 is denied without an org.
        assertEquals(1, DirectAuthorizeHelper.checkPermissionWithOutOrg(7L, "a1", E, "p2"));
        assertEquals(0, DirectAuthorizeHelper.checkPermissionWithOutOrg(8L, "a1", E, "p2"));
        // The grant on 200 has flag "0", so the dimension check passes on 200 only.
        assertEquals(1, DirectAuthorizeHelper.checkPermissionWithDim(7L, 200L, "DIM_ORG", "a1", E, "p2"));
        assertEquals(0, DirectAuthorizeHelper.checkPermissionWithDim(7L, 100L, "DIM_ORG", "a1", E, "p2"));
    }

    @Test
    void dimensionObjectsOnWhichTheUserHoldsAnItem() {
        TestHost.reset(7);
        orgTree();
        role("r1", "1", "p1");
        userRole(7, "r1", 100, "0", null);
        userRole(7, "r1", 110, "0", null);
        sql("insert into t_sec_usergroupstaff (fuserid, fusergroupid) values (7, 9)");
        sql("insert into t_perm_usrgrprole (fusrgrpid, froleid, fdimtype, fdimid, fincludesub) values (9, 'r1', 'bos_org', 100, '1')");
        direct(7, 200, "1", "a1", E, "p1");

        // Map values are sub-org flags. User roles give 100 and 110 the flag "0", and group 9's
        // grant on 100 carries "1", which is what 100 shows. The direct grant on 200 is not
        // included.
        assertEquals(Map.of(100L, "1", 110L, "0"), CommRoleFunPermService.cacheGetHasPermDimObj(7, "bos_org", "a1", E, "p1"));
        sql("delete from t_perm_rolepermdetial");
        // The same map after deleting the details shows that the answer is cached.
        assertEquals(Map.of(100L, "1", 110L, "0"), CommRoleFunPermService.cacheGetHasPermDimObj(7, "bos_org", "a1", E, "p1"));
        // The direct helper sees only the grant on 200, with its flag as a string here and as a
        // boolean in the next call.
        assertEquals(Map.of(200L, "1"), DirectAuthorizeHelper.cacheGetHasPermDimObj(7L, "DIM_ORG", "a1", E, "p1"));
        assertEquals(Map.of(200L, true), DirectAuthorizeHelper.getUserPermDimIncludeMap(7L, "DIM_ORG", "a1", E, "p1"));
    }

    @Test
    void menusTheUserMayOpenAndItsItemStrings() {
        TestHost.reset(7);
        role("r1", "1", "p1");
        userRole(7, "r1", 100, "0", null);
        direct(7, 100, "0", "a2", "e2", "p9");
        // Each menu row is {menu id, app, entity, item}.
        List<Object[]> menus = Arrays.asList(new Object[]{"m1", "a1", E, "p1"}, new Object[]{"m2", "a1", E, "p2"},
                new Object[]{"m3", "a2", "e2", "p9"});

        // Only m1 is reachable through r1's p1; m2 needs p2, and m3 comes only from a direct
        // grant.
        assertEquals(Set.of("m1"), CommRoleFunPermService.hasPermMenuList(7L, menus));
        // Item strings concatenate app, entity and item with no separator.
        assertEquals(Set.of("a1" + E + "p1"), CommRoleFunPermService.getUserAppEntPermItemStrSet(7L));
        assertEquals(Set.of("m3"), DirectAuthorizeHelper.hasPermMenuList(7L, menus));
        // Keyed by the user id as a string.
        assertEquals(Map.of("7", Set.of("a2e2p9")), DirectAuthorizeHelper.getUserAppEntPermItemStrMap(Set.of(7L)));
    }

    @Test
    void userPermissionMapWithoutOrg() {
        TestHost.reset(7);
        role("r1", "1", "p1", "p2");
        userRole(7, "r1", 100, "0", inHours(1));
        direct(7, 100, "0", "a2", "e2", "p9");
        // Bans p2 for user 7 at org 100, so r1's p2 drops out of the expected map.
        sql("insert into t_perm_disfunperm (fuserid, forgid, fbizappid, fentitytypeid, fpermitemid) values (7, 100, 'a1', ?, 'p2')", E);

        Map<String, Map<String, Set<String>>> expected = Map.of("a1", Map.of(E, Set.of("p1")), "a2", Map.of("e2", Set.of("p9")));
        assertEquals(expected, PermCommonUtil.getUserPermWithNoOrg(7L));
        // The third argument maps form ids to entities, and only entities among its values are
        // kept: "f2" to "e2" leaves a2 alone.
        assertEquals(Map.of("a2", Map.of("e2", Set.of("p9"))), PermCommonUtil.getUserPermWithNoOrg(7L, null, Map.of("f2", "e2")));
        assertEquals(Map.of("a1", Map.of(E, Set.of("p1"))), PermCommonUtil.getUserPermWithNoOrg(7L, null, Map.of("f1", E)));
        UserPermResult info = PermCommonUtil.getUserPermInfo(7L);
        assertEquals(expected, info.getUserPermInfoMap());
        // Seconds until r1's assignment ends, one hour out.
        assertTrue(info.getRemainExpireTime() > 3590 && info.getRemainExpireTime() <= 3600, "" + info.getRemainExpireTime());
        sql("insert into t_perm_bizrole (fid, fnumber, fenable) values (5, 'b5', '1')");
        // This business role started an hour ago and is not expected to shorten the expiry.
        sql("insert into t_perm_userbizrole (fuserid, fbizroleid, fstarttime) values (7, 5, ?)", inHours(-1));
        // This row ends in 600_000 ms, i.e. 600 s, so the remaining time is expected to drop to
        // about 600.
        sql("insert into t_perm_userbizrole (fuserid, fbizroleid, fendtime) values (7, 5, ?)", new Timestamp(System.currentTimeMillis() + 600_000));
        info = PermCommonUtil.getUserPermInfo(7L);
        assertTrue(info.getRemainExpireTime() > 590 && info.getRemainExpireTime() <= 600, "" + info.getRemainExpireTime());
    }

    @Test
    void singleBusinessRoleMode() {
        TestHost.reset(7);
        // Switches on single business role mode.
        params("{\"isenablesinglebizrole\":true}");
        role("r1", "1", "p1", "p2");
        sql("insert into t_perm_bizrole (fid, fnumber, fenable) values (5, 'b5', '1')");
        sql("insert into t_perm_userbizrole (fuserid, fbizroleid) values (7, 5)");
        // Marks business role 5 as the user's default business role.
        sql("insert into t_perm_userdefbizrole (fuserid, fbizroleid) values (7, 5)");
        // Business role 5 carries common role r1 (p1, p2) and adds a2/e2/p9.
        sql("insert into t_perm_bizrolecomrole (fid, froleid) values (5, 'r1')");
        sql("insert into t_perm_bizroleperm (fid, fbizappid, fentitytypeid, fpermitemid) values (5, 'a2', 'e2', 'p9')");
        // The business role's ban on p2 shows in getUserPermWithNoOrg but not in
        // getAppPermWithOutOrg, which still lists p1 and p2.
        sql("insert into t_perm_bizroledisperm (fid, fbizappid, fentitytypeid, fpermitemid) values (5, 'a1', ?, 'p2')", E);
        // This direct grant on a3 is expected in none of the three results.
        direct(7, 100, "0", "a3", "e3", "p8");

        assertEquals(Map.of("a1", Map.of(E, Set.of("p1")), "a2", Map.of("e2", Set.of("p9"))), PermCommonUtil.getUserPermWithNoOrg(7L));
        assertEquals(Set.of("a1", "a2"), UserAppPermService.getAppSetWithOutOrg(new GetPermLevelHashReq(7L, null, null, true)));
        assertEquals(Map.of("a1", Map.of(E, Set.of("p1", "p2")), "a2", Map.of("e2", Set.of("p9"))), UserAppPermService.getAppPermWithOutOrg(7L));
    }

    @Test
    void appsTheUserMayManageAndTheirItems() {
        TestHost.reset(7);
        role("r1", "1", "p1");
        userRole(7, "r1", 100, "0", null);
        direct(7, 100, "0", "a2", "e2", "p9");
        sql("insert into t_perm_bizrole (fid, fnumber, fenable) values (5, 'b5', '1')");
        sql("insert into t_perm_userbizrole (fuserid, fbizroleid) values (7, 5)");
        sql("insert into t_perm_bizroleperm (fid, fbizappid, fentitytypeid, fpermitemid) values (5, 'a3', 'e3', 'p8')");

        // The app set joins the common-role app a1, the direct app a2 and the business-role app
        // a3.
        assertEquals(Set.of("a1", "a2", "a3"), UserAppPermService.getAppSetWithOutOrg(new GetPermLevelHashReq(7L, null, null, true)));
        assertEquals(Map.of("a1", Map.of(E, Set.of("p1")), "a2", Map.of("e2", Set.of("p9")), "a3", Map.of("e3", Set.of("p8"))),
                UserAppPermService.getAppPermWithOutOrg(7L));
        // Only the common-role share.
        assertEquals(Map.of("a1", Map.of(E, Set.of("p1"))), UserAppPermService.getCommRoleAppPermWithOutOrg(7L));
        // Only the items of the business roles passed in.
        assertEquals(Map.of("a3", Map.of("e3", Set.of("p8"))), UserAppPermService.getBizRolePermWithOutOrg(7L, Set.of(5L)));
    }

    @Test
    void directGrantsInTheirShapes() {
        TestHost.reset(7);
        orgTree();
        direct(7, 100, "1", "a1", E, "p1");
        // Header row for the direct grant, with the same id "up7100" that direct() gave the
        // detail; it uses dim type DIM_ORG while the detail uses bos_org.
        sql("insert into t_perm_userperm (fid, fuserid, forgid, fdimtype, fisincludesuborg) values ('up7100', 7, 100, 'DIM_ORG', '1')");
        sql("insert into t_perm_disfunperm (fuserid, forgid, fdimtype, fisincludesuborg, fbizappid, fentitytypeid, fpermitemid) values (7, 100, 'bos_org', '0', 'a1', ?, 'p2')", E);
        // Field permission f1 on field name with control mode '1', attached to user 7 at org 100
        // with sub-orgs.
        sql("insert into t_perm_fieldpermdetail (fid, fbizappid, fentitytypeid, ffieldname, fcontrolmode) values ('f1', 'a1', ?, 'name', '1')", E);
        sql("insert into t_perm_userfieldperm (fuserid, ffieldpermid, fdimtype, forgid, fisincludesuborg) values (7, 'f1', 'DIM_ORG', 100, '1')");
        UserDirectPermReq req = new UserDirectPermReq();
        req.setUserId(7L);
        req.setDimType("DIM_ORG");

        // Keys are "org|includeSub" and values are "app|entity|item".
        assertEquals(Map.of("100|1", Set.of("a1|" + E + "|p1")), DirectAuthorizeHelper.getUserFunctionPerm(req));
        // A flat form keyed by "org|app|entity|item" with value 1.
        assertEquals(Map.of("100|a1|" + E + "|p1", 1), DirectAuthorizeHelper.getUserFuncPermMap(req));
        assertEquals(Map.of("100|0", Set.of("a1|" + E + "|p2")), DirectAuthorizeHelper.getUserDisFunctionPerm(req));
        // Field permissions keyed by "app|entity", with values "field|mode".
        assertEquals(Map.of("100|1", Map.of("a1|" + E, Set.of("name|1"))), DirectAuthorizeHelper.getUserFieldPerm(req));
        // The expected value is a comma-joined string that carries org 100, the header id up7100
        // and the field permission id f1.
        assertEquals(Map.of("bos_org", Map.of("100", "100,1,0,up7100,f1, ")), DirectAuthorizeHelper.getUserDirectAssignPermDim(7L));
        assertEquals(1, DirectAuthorizeHelper.queryDirectAssignPermSize(7L));
        assertEquals(1L, DirectAuthorizeHelper.getCountByUserId(7L, "bos_org"));
        assertEquals(Set.of("100|a1|" + E + "|p1"), DirectAuthorizeHelper.getUserFuncPermSet(req));
        assertEquals(Map.of("a1", Set.of(E)), DirectAuthorizeHelper.getUserDirectAppEntSetMap(7L));
        assertEquals(Map.of("a1", Map.of(E, List.of("p1"))), PermCommonUtil.getUserPermDetailByUser(7L));
        // Adds a grant for user 8, so app a1 now has two directly granted users.
        direct(8, 100, "0", "a1", E, "p2");
        assertEquals(Set.of(7L, 8L), DirectAuthorizeHelper.getDirectUserId("a1"));
        // Empty while the only ban row belongs to user 7; once the row is moved to user 8, the
        // next call returns 8.
        assertEquals(Set.of(), DirectAuthorizeHelper.getDirectDisFunUserId("a1"));
        sql("update t_perm_disfunperm set fuserid = 8");
        assertEquals(Set.of(8L), DirectAuthorizeHelper.getDirectDisFunUserId("a1"));
    }

    @Test
    void copyOneUsersPermissionsToOthers() {
        TestHost.reset(7);
        orgTree();
        role("r1", "1", "p1");
        userRole(7, "r1", 100, "1", null);
        direct(7, 200, "0", "a2", "e2", "p9");
        sql("insert into t_perm_userperm (fid, fuserid, forgid, fdimtype) values ('up7200', 7, 200, 'DIM_ORG')");
        sql("insert into t_perm_bizrole (fid, fnumber, fenable) values (5, 'b5', '1')");
        sql("insert into t_perm_userbizrole (fuserid, fbizroleid) values (7, 5)");
        sql("insert into t_perm_disfunperm (fid, fuserid, forgid, fdimtype, fbizappid, fentitytypeid, fpermitemid) values ('d1', 7, 200, 'bos_org', 'a2', 'e2', 'p8')");
        UserPermCopyReq req = new UserPermCopyReq();
        req.setSourceUserId(7L);
        req.setTargetUserIds(List.of(8L, 9L));
        // Each flag turns on one part of the copy: direct grants, roles, business roles and bans.
        req.setCopyUserPerm(true);
        req.setCopyRole(true);
        req.setCopyBizRole(true);
        req.setCopyDisFuncPerm(true);

        assertTrue(DirectAuthorizeHelper.copyUserPerm(req).isSuccess());
        // Target 9 received r1 on 100 with the sub-org flag, so 110 passes.
        assertEquals(1, CommRoleFunPermService.cacheCheckPermissionWithOrg(9, 110, "15", "a1", E, "p1"));
        // Target 8 received the direct grant on 200.
        assertEquals(1, DirectAuthorizeHelper.checkPermissionWithOrg(8L, 200L, "15", "a2", "e2", "p9"));
        Map<String, Object> param = new HashMap<>(Map.of("userId", 8L, "dimTypeInfo", new String[]{"DIM_ORG", "bos_org"}, "appId", "a2"));
        // allDimObjs holds the org of the copied grant.
        assertEquals(Set.of(200L), DirectAuthorizeHelper.getDimIncludeSubInfoMap(param).get("allDimObjs"));
        assertEquals(Set.of(5L), BizRoleFunPermService.getUserBizRoleIDs(8L));
        UserDirectPermReq dis = new UserDirectPermReq();
        dis.setUserId(9L);
        dis.setDimType("DIM_ORG");
        // The source ban row set no sub-org flag, and the copied row's key shows it as 0.
        assertEquals(Map.of("200|0", Set.of("a2|e2|p8")), DirectAuthorizeHelper.getUserDisFunctionPerm(dis));
        assertTrue(DirectAuthorizeHelper.copyUserPerm(req).isSuccess());
        // A second copy still succeeds and leaves one direct-assignment header each for users 7
        // and 8, two in all.
        assertEquals(2, DirectAuthorizeHelper.queryDirectAssignPermSize(7L) + DirectAuthorizeHelper.queryDirectAssignPermSize(8L));
        req.setTargetUserIds(List.of());
        // An empty target list makes the copy fail.
        assertFalse(DirectAuthorizeHelper.copyUserPerm(req).isSuccess());
    }
}
