/*
 * Exercises the business-role service against the database behind DBRoute.base: each test starts
 * from empty tables in a new account, seeds common roles, business roles, org trees and bindings
 * with plain SQL, then calls BizRoleService, PermCommonUtil, BusiRoleGroupHelper and UserRoleCache
 * and checks what they return. The private helpers build table rows or the BizRoleInfo parts the
 * service calls take, and count reads tables back to check side effects such as removed bindings
 * or written disabled-permission rows. Failure paths are checked through the boolean each call
 * returns and the message it writes into the StringBuilder it is given. Cached role ids are
 * cleared with PermissionServiceHelper.clearAllCache before reads that follow binding changes.
 */
package kd.bos.permission.cache;

import static kd.bos.permission.TestHost.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.TestHost;
import kd.bos.permission.api.BizRoleInfo;
import kd.bos.permission.cache.helper.BusiRoleGroupHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.busirole.BusiRoleGroup;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class BizRoleJobsTest {

    /**
     * The user every test acts as; reset makes it the current user of the request context.
     */
    private static final long USER = 7L;
    /**
     * Static and never reset, so entry ids keep rising across tests, starting at 101 because of
     * the pre-increment; sharing one counter keeps every fentryid distinct across both entry
     * tables within a test.
     */
    private static long entry = 100;

    /**
     * Runs before each test so no row or account-scoped cache entry of an earlier test is seen.
     */
    @BeforeEach
    void reset() {
        TestHost.reset(USER);
    }

    /**
     * The role number equals its id; enable '0' makes a role that is left out of the common-role
     * ids read per org below, as r2 shows.
     */
    private static void role(String id, String enable) {
        sql("insert into t_perm_role (fid, fnumber, fenable) values (?, ?, ?)", id, id, enable);
    }

    /** A business role with its common roles and one org row. */
    private static void bizRole(long id, long orgId, String includeSub, String... roles) {
        // Business roles made here are always enabled with user type '1'; the number is "BR" plus
        // the id and the zh_CN name "biz" plus the id, so id 5 gives BR5 and biz5, the number
        // delBizRoleByNum later deletes by.
        sql("insert into t_perm_bizrole (fid, fnumber, fenable, fusertype) values (?, ?, '1', '1')", id, "BR" + id);
        sql("insert into t_perm_bizrole_l (fid, flocaleid, fname) values (?, 'zh_CN', ?)", id, "biz" + id);
        for (String role : roles) {
            sql("insert into t_perm_bizrolecomrole (fentryid, fid, froleid) values (?, ?, ?)", ++entry, id, role);
        }
        // Each role gets exactly one org row with dimension bos_org; includeSub '1' lets the role
        // reach orgs below orgId in the org structure.
        sql("insert into t_perm_bizroleorg (fentryid, fid, forgid, fdimtype, fisincludesuborg) values (?, ?, ?, 'bos_org', ?)",
                ++entry, id, orgId, includeSub);
    }

    private static void bind(long userId, long bizRoleId) {
        // Binds with no start or end time.
        sql("insert into t_perm_userbizrole (fuserid, fbizroleid) values (?, ?)", userId, bizRoleId);
    }

    @Test
    void readBusinessRolesAndWhatTheyGrant() {
        role("r1", "1");
        bizRole(1, 100, "1", "r1");
        sql("insert into t_perm_bizroleperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) values (1, 1, 'app', 'ent', 'item')");
        sql("insert into t_perm_bizroledisperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) values (2, 1, 'app', 'ent', 'dis')");

        BizRoleInfo info = BizRoleService.getBizRoleInfoById(1L);
        assertEquals("BR1", info.getNum());
        assertEquals("biz1", info.getLocaleName().getLocaleValue());
        assertEquals("r1", info.getCommonRoleList().get(0).getCommroleId());
        assertEquals(100L, info.getBizRoleOrgList().get(0).getOrgId());
        assertTrue(info.getBizRoleOrgList().get(0).isIncludeSub());
        // A lookup that matches nothing returns null rather than an empty array.
        BizRoleInfo[] found = BizRoleService.queryBizRoles(new QFilter("number", "=", "BR1"));
        assertEquals(1L, found[0].getId());
        assertNull(BizRoleService.queryBizRoles(new QFilter("number", "=", "none")));

        BizRoleInfo.BizRolePerm perm = BizRoleService.getBizRolePermByBizRoleId(1L).get(0);
        assertEquals("app/ent/item", perm.getBizappid() + "/" + perm.getEntitytypeid() + "/" + perm.getPermitemId());
        BizRoleInfo.BizRoleDisPerm dis = BizRoleService.getBizRoleDisPermByBizRoleId(1L).get(0);
        assertEquals("app/ent/dis", dis.getBizappid() + "/" + dis.getEntitytypeid() + "/" + dis.getPermitemId());

        // Entry 3 grants item dis on ent2 and entry 4 disables that same item there, so ent2 is
        // left out and app still maps only to ent, while on ent the granted item and the disabled
        // dis differ and ent stays.
        sql("insert into t_perm_bizroleperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) values (3, 1, 'app', 'ent2', 'dis')");
        sql("insert into t_perm_bizroledisperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) values (4, 1, 'app', 'ent2', 'dis')");
        assertEquals(Map.of("app", List.of("ent")), PermCommonUtil.getAppEntityByBizRole(1L));
        sql("insert into t_perm_busirolegroup (fid, fnumber) values (1, 'G1')");
        sql("insert into t_perm_busirolegroup_l (fid, flocaleid, fname) values (1, 'zh_CN', 'group')");
        // The map goes from group number to a collection of groups, hence the iterator.
        BusiRoleGroup group = BusiRoleGroupHelper.getNumberGroupMap(Set.of("G1")).get("G1").iterator().next();
        assertEquals("1/group", group.getId() + "/" + group.getName());
    }

    @Test
    void aUsersBusinessRolesAndTheirCommonRolesPerOrg() {
        role("r1", "1");
        role("r2", "0");
        role("r3", "1");
        bizRole(1, 100, "1", "r1", "r2");
        bizRole(2, 200, "0", "r3");
        bind(USER, 1);
        // The user joins user group 50, and group 50 holds business role 2, so role 2 reaches the
        // user through the group while role 1 is bound directly.
        sql("insert into t_sec_usergroupstaff (fuserid, fusergroupid) values (?, 50)", USER);
        sql("insert into t_perm_usrgrpbizrole (fusrgrpid, fbizroleid) values (50, 2)");
        // In view 15, org 300 sits under 100, while 100 and 200 have parent 0.
        sql("insert into t_org_structure (forgid, fviewid, fparentid) values (100, 15, 0), (300, 15, 100), (200, 15, 0)");

        assertEquals(Set.of(1L, 2L), Set.copyOf(BizRoleService.getBizRolesByUserID(USER)));
        // Role 1 on org 100 holds r1 and r2, but r2 is disabled, so only r1 is returned.
        assertEquals(Set.of("r1"), BizRoleService.getCommRoleIdsByUserIDAndOrgId(USER, 100L));
        assertEquals(Set.of("r3"), BizRoleService.getCommRoleIdsByUserIDAndDimId(USER, 200L, "bos_org"));
        assertEquals(Set.of("r1", "r3"), BizRoleService.getCommRoleIdsByUserIDAndDimIds(USER, List.of(100L, 200L), "bos_org"));
        // Role 1 is on org 100 with include-sub '1' and role 2 on org 200 with '0'; only role 1's
        // r1 comes back, so here only org rows with the include-sub flag count.
        assertEquals(Set.of("r1"), BizRoleService.getCommRoleIdsByUserIDAndDimIdWithSup(USER, List.of(100L, 200L), "bos_org"));
        // Org 300 is under 100 in view 15, and role 1 holds 100 with include-sub, so role 1
        // reaches 300.
        assertEquals(Set.of(1L), BizRoleService.getBizRoleIdsByUserAndDim(USER, "bos_org", List.of(300L), "15"));
        assertEquals(Set.of(2L), BizRoleService.getBizRoleIdsByUserAndDim(USER, "bos_org", List.of(200L), "15"));
        // With a null view the result is empty even for org 100, where role 1 is held directly.
        assertTrue(BizRoleService.getBizRoleIdsByUserAndDim(USER, "bos_org", List.of(100L), null).isEmpty());
        // a role on a superior org without the include-sub flag does not reach the org below
        bizRole(3, 100, "0", "r2");
        bind(USER, 3);
        assertEquals(Set.of(1L), BizRoleService.getBizRoleIdsByUserAndDim(USER, "bos_org", List.of(300L), "15"));
    }

    private static BizRoleInfo.CommonRole com(String id) {
        BizRoleInfo.CommonRole c = new BizRoleInfo.CommonRole();
        c.setCommroleId(id);
        return c;
    }

    private static BizRoleInfo.BizRoleOrg org(Long id, String dimType) {
        BizRoleInfo.BizRoleOrg o = new BizRoleInfo.BizRoleOrg();
        o.setOrgId(id);
        o.setDimType(dimType);
        return o;
    }

    /**
     * A null name gives a null locale name, which the first refused case below relies on.
     */
    private static BizRoleInfo newInfo(String name, String userType, List<BizRoleInfo.CommonRole> roles,
            List<BizRoleInfo.BizRoleOrg> orgs) {
        BizRoleInfo info = new BizRoleInfo();
        info.setLocaleName(name == null ? null : new LocaleString("zh_CN", name));
        info.setUserType(userType);
        info.setCommonRoleList(roles);
        info.setBizRoleOrgList(orgs);
        return info;
    }

    /**
     * The table and where text are joined into the statement; values go in as parameters.
     */
    private static long count(String table, String where, Object... params) {
        return DB.query(DBRoute.base, "select count(*) from " + table + " where " + where, params, rs -> {
            rs.next();
            return rs.getLong(1);
        });
    }

    @Test
    void createModifyAndDeleteABusinessRole() {
        role("r1", "1");
        role("r2", "1");
        StringBuilder msg = new StringBuilder();
        BizRoleInfo info = newInfo("sales", "1", List.of(com("r1")), List.of(org(100L, "bos_org")));
        assertTrue(BizRoleService.newBizRole(info, msg), msg.toString());
        // newBizRole writes the new id back into the info it was given.
        long id = info.getId();
        // the common roles of a role that no user holds yet are replaced too
        assertTrue(BizRoleService.modifyBizRoleCommRoles(id, List.of(com("r2")), msg), msg.toString());
        assertEquals("r2", BizRoleService.getBizRoleInfoById(id).getCommonRoleList().get(0).getCommroleId());
        // Switches back to r1 before binding, so the later change after binding again goes from r1
        // to r2.
        assertTrue(BizRoleService.modifyBizRoleCommRoles(id, List.of(com("r1")), msg), msg.toString());
        bind(USER, id);
        BizRoleInfo read = BizRoleService.getBizRoleInfoById(id);
        assertEquals("sales", read.getLocaleName().getLocaleValue());
        assertEquals(List.of(100L), read.getBizRoleOrgList().stream().map(BizRoleInfo.BizRoleOrg::getOrgId).toList());

        // change carries only the id and a description; the name read back below is still "sales",
        // so fields left unset here do not overwrite stored ones.
        BizRoleInfo change = new BizRoleInfo();
        change.setId(id);
        change.setDescription("new text");
        assertTrue(BizRoleService.modifyBizRole(change, msg), msg.toString());
        assertTrue(BizRoleService.modifyBizRoleCommRoles(id, List.of(com("r2")), msg), msg.toString());
        // The org rows are replaced, not added to: 100 is gone and 200 and 300 come back in the
        // given order.
        assertTrue(BizRoleService.modifyBizRoleOrgs(id, List.of(org(200L, "bos_org"), org(300L, "bos_org")), msg), msg.toString());
        read = BizRoleService.getBizRoleInfoById(id);
        assertEquals("new text", read.getDescription());
        assertEquals("sales", read.getLocaleName().getLocaleValue());
        assertEquals("r2", read.getCommonRoleList().get(0).getCommroleId());
        assertEquals(1, read.getCommonRoleList().size());
        assertEquals(List.of(200L, 300L), read.getBizRoleOrgList().stream().map(BizRoleInfo.BizRoleOrg::getOrgId).toList());

        // Deleting the role also removes its user bindings and org rows, as the counts show.
        assertTrue(BizRoleService.delBizRoleById(id, msg), msg.toString());
        assertNull(BizRoleService.getBizRoleInfoById(id));
        assertEquals(0, count("t_perm_userbizrole", "fbizroleid = ?", id));
        assertEquals(0, count("t_perm_bizroleorg", "fid = ?", id));

        bizRole(5, 100, "0", "r1");
        assertTrue(BizRoleService.delBizRoleByNum("BR5", msg), msg.toString());
        assertEquals(0, count("t_perm_bizrole", "1 = 1"));
        // Deleting a number that no longer exists returns false.
        assertFalse(BizRoleService.delBizRoleByNum("BR5", msg));
    }

    @Test
    void missingArgumentsAreRefusedWithTheirMessage() {
        role("r1", "1");
        List<BizRoleInfo.CommonRole> roles = List.of(com("r1"));
        List<BizRoleInfo.BizRoleOrg> orgs = List.of(org(100L, "bos_org"));
        // Each pair is an invalid role and the exact message newBizRole writes for it; an unknown
        // role id and an empty role list give the same message, and org id 0 counts as missing.
        Object[][] cases = {
            {newInfo(null, "1", roles, orgs), "业务角色名称不能为空"},
            {newInfo("n", "", roles, orgs), "业务角色“适用用户类型”不能为空"},
            {newInfo("n", "1", List.of(com("nosuch")), orgs), "业务角色关联的通用角色ID不能为空且角色对象必须存在"},
            {newInfo("n", "1", List.of(), orgs), "业务角色关联的通用角色ID不能为空且角色对象必须存在"},
            {newInfo("n", "1", roles, List.of(org(0L, "bos_org"))), "业务角色关联的组织ID不能为空"},
        };
        for (Object[] c : cases) {
            // A new builder per case, so each comparison sees only the message of that one call.
            StringBuilder msg = new StringBuilder();
            assertFalse(BizRoleService.newBizRole((BizRoleInfo) c[0], msg));
            assertEquals(c[1], msg.toString());
        }
        StringBuilder msg = new StringBuilder();
        BizRoleInfo none = new BizRoleInfo();
        none.setId(99L);
        assertFalse(BizRoleService.modifyBizRole(none, msg));
        assertEquals("业务角色不存在", msg.toString());
        // None of the refused calls left a role row behind.
        assertEquals(0, count("t_perm_bizrole", "1 = 1"));
    }

    @Test
    void aFailedSaveRollsBack() {
        role("r1", "1");
        bizRole(1, 100, "1", "r1");
        StringBuilder msg = new StringBuilder();
        // A 101-character dimType makes the save fail; the org list read back is still just 100,
        // so removing the old rows was undone together with the failed insert.
        assertFalse(BizRoleService.modifyBizRoleOrgs(1L, List.of(org(200L, "x".repeat(101))), msg));
        assertTrue(msg.toString().startsWith("业务角色关联组织失败"), msg.toString());
        assertEquals(List.of(100L), BizRoleService.getBizRoleInfoById(1L).getBizRoleOrgList().stream()
                .map(BizRoleInfo.BizRoleOrg::getOrgId).toList());
    }

    private static BizRoleInfo.BizRolePerm perm(String item) {
        BizRoleInfo.BizRolePerm p = new BizRoleInfo.BizRolePerm();
        p.setBizappid("app");
        p.setEntitytypeid("ent");
        p.setPermitemId(item);
        return p;
    }

    private static BizRoleInfo.BizRoleDisPerm disPerm(String item) {
        BizRoleInfo.BizRoleDisPerm p = new BizRoleInfo.BizRoleDisPerm();
        p.setBizappid("app");
        p.setEntitytypeid("ent");
        p.setPermitemId(item);
        return p;
    }

    @Test
    void grantAndRevokeFunctionAndDisabledPermissions() {
        role("r1", "1");
        bizRole(1, 100, "1", "r1");
        bind(USER, 1);
        StringBuilder msg = new StringBuilder();
        // i1 appears twice in the first call and is granted again in the second, then i2 is
        // revoked; one i1 row is left, so duplicates are not stored twice.
        assertTrue(BizRoleService.bizRoleAssignFuncPerm(1L, List.of(perm("i1"), perm("i2"), perm("i1")), true, msg), msg.toString());
        assertTrue(BizRoleService.bizRoleAssignFuncPerm(1L, List.of(perm("i1")), true, msg), msg.toString());
        assertTrue(BizRoleService.bizRoleAssignFuncPerm(1L, List.of(perm("i2")), false, msg), msg.toString());
        assertEquals(List.of("i1"), BizRoleService.getBizRolePermByBizRoleId(1L).stream()
                .map(BizRoleInfo.BizRolePerm::getPermitemId).toList());

        // The role is bound to USER on org 100, so disabling also writes one t_perm_disfunperm row
        // per item for that user and org, with source '3' and dimension bos_org.
        assertTrue(BizRoleService.bizRoleDisFuncPerm(1L, List.of(disPerm("d1"), disPerm("d2")), true, msg), msg.toString());
        assertEquals(2, BizRoleService.getBizRoleDisPermByBizRoleId(1L).size());
        assertEquals(1, count("t_perm_disfunperm", "fuserid = ? and forgid = 100 and fpermitemid = 'd1' and fbizroleid = 1"
                + " and fsource = '3' and fdimtype = 'bos_org'", USER));
        // Revoking d1 removes its user rows too, while the rows of d2 stay.
        assertTrue(BizRoleService.bizRoleDisFuncPerm(1L, List.of(disPerm("d1")), false, msg), msg.toString());
        assertEquals(List.of("d2"), BizRoleService.getBizRoleDisPermByBizRoleId(1L).stream()
                .map(BizRoleInfo.BizRoleDisPerm::getPermitemId).toList());
        assertEquals(0, count("t_perm_disfunperm", "fpermitemid = 'd1'"));
        assertEquals(1, count("t_perm_disfunperm", "fpermitemid = 'd2'"));

        // The builder is reused, so it is emptied before checking the exact message of the next
        // call.
        msg.setLength(0);
        assertFalse(BizRoleService.bizRoleAssignFuncPerm(1L, List.of(perm("")), true, msg));
        assertEquals("BizRolePerm中应用ID，实体编码和权限项ID均不能为空", msg.toString());
        msg.setLength(0);
        // Role 9 does not exist.
        assertFalse(BizRoleService.bizRoleDisFuncPerm(9L, List.of(disPerm("d1")), true, msg));
        assertEquals("未找到业务角色", msg.toString());
    }

    @Test
    void bindAndUnbindUsersAndTheirRoleIdsChange() {
        role("r1", "1");
        role("r2", "1");
        bizRole(1, 100, "0", "r1");
        bizRole(2, 100, "0", "r2");
        assertTrue(BizRoleService.getBizRolesByUserID(USER).isEmpty());
        assertTrue(UserRoleCache.getRolesByUserId(USER).isEmpty());

        StringBuilder msg = new StringBuilder();
        // Start a minute ago and no end, so the binding is valid now.
        Date start = new Date(System.currentTimeMillis() - 60_000);
        Map<Long, Object[]> assign = new HashMap<>();
        // The value array is {start, end}; a null end leaves the binding open.
        assign.put(1L, new Object[] {start, null});
        assertTrue(BizRoleService.userBundleBizRole(USER, assign, msg), msg.toString());
        Map<Long, Object[]> users = new HashMap<>();
        // A null value binds the user without times.
        users.put(USER, null);
        users.put(8L, null);
        assertTrue(BizRoleService.bizRoleBundleUser(2L, users, msg), msg.toString());
        // The user's role ids are cached per account; after a permission change the host clears them.
        PermissionServiceHelper.clearAllCache();
        TestHost.as(USER);
        assertEquals(Set.of(1L, 2L), Set.copyOf(BizRoleService.getBizRolesByUserID(USER)));
        assertEquals(Set.of("r1", "r2"), UserRoleCache.getRolesByUserId(USER));
        assertEquals(Set.of(USER, 8L), Set.copyOf(BizRoleService.getUsersByBizRoleID(2L)));
        // The start time given for role 1 is stored with the binding.
        assertEquals(1, count("t_perm_userbizrole", "fuserid = ? and fbizroleid = 1 and fstarttime is not null", USER));

        // Role 9 was never bound, yet the unbind still succeeds.
        assertTrue(BizRoleService.userUnBundleBizRole(USER, Set.of(1L, 9L), msg), msg.toString());
        assertTrue(BizRoleService.bizRoleUnBundleUser(2L, Set.of(8L), msg), msg.toString());
        PermissionServiceHelper.clearAllCache();
        TestHost.as(USER);
        assertEquals(List.of(2L), BizRoleService.getBizRolesByUserID(USER));
        assertEquals(Set.of("r2"), UserRoleCache.getRolesByUserId(USER));
        assertEquals(List.of(USER), BizRoleService.getUsersByBizRoleID(2L));

        bind(8L, 1);
        bind(8L, 2);
        // Clearing by role id removes only role 2's bindings; clearing by user 8 then removes its
        // remaining role 1 row, leaving the table empty.
        assertTrue(BizRoleService.clearBizRoleUserBundingByBizRoleId(2L, msg), msg.toString());
        assertEquals(0, count("t_perm_userbizrole", "fbizroleid = 2"));
        assertTrue(BizRoleService.clearBizRoleUserBundingByUserId(8L, msg), msg.toString());
        assertEquals(0, count("t_perm_userbizrole", "1 = 1"));

        msg.setLength(0);
        // An empty map of roles is refused with this message.
        assertFalse(BizRoleService.userBundleBizRole(USER, new HashMap<>(), msg));
        assertEquals("角色绑定信息不能为空", msg.toString());
    }

    @Test
    void withTheValidityCheckOnOnlyBindingsValidNowAndEnabledRolesCount() {
        // These two rows set enablepermvalidatetime to true for org 0, which turns on the validity
        // check the rest of this test depends on.
        sql("insert into t_bas_sysparaconsole (fid, fappid) values (1, '83bfebc8000037ac')");
        sql("insert into t_bas_sysparameter (fparamid, forgid, fdata) values (1, 0, '{\"enablepermvalidatetime\":true}')");
        TestHost.as(USER);
        for (long id = 1; id <= 4; id++) {
            // Four roles with no common roles, all on org 100; role 4 is then disabled.
            bizRole(id, 100, "0");
        }
        sql("update t_perm_bizrole set fenable = '0' where fid = 4");
        long now = System.currentTimeMillis();
        Map<Long, Object[]> assign = new HashMap<>();
        // Role 1 ended an hour ago, role 2 starts in an hour, role 3 spans now and role 4 has no
        // times but is disabled, so only role 3 counts.
        assign.put(1L, new Object[] {new Date(now - 7_200_000), new Date(now - 3_600_000)});
        assign.put(2L, new Object[] {new Date(now + 3_600_000), null});
        assign.put(3L, new Object[] {new Date(now - 3_600_000), new Date(now + 3_600_000)});
        assign.put(4L, null);
        StringBuilder msg = new StringBuilder();
        assertTrue(BizRoleService.userBundleBizRole(USER, assign, msg), msg.toString());
        assertEquals(List.of(3L), BizRoleService.getBizRolesByUserID(USER));
        // All four bindings were stored; the validity filter applies only when they are read.
        assertEquals(4, count("t_perm_userbizrole", "fuserid = ?", USER));
    }
}
