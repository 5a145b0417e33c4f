/*
 * Tests role lookups and role writes in UserRoleCache, UserHelper, PermRoleHelper, BizRoleService,
 * OrgUserHelper, ComRoleGroupHelper and AppHelper against rows inserted with sql(). Private
 * helpers build the data: roles, direct user grants, user groups with group grants, business roles
 * chained to a common role, an org and a user, and an org tree in view 15. A user reaches a role
 * directly, through a user group or through a business role, and grants marked as including
 * sub-orgs reach lower orgs. Answers are cached per account, so tests that change data part-way
 * through call CacheMrg.clearAllCache and set the context again before reading.
 */
package kd.bos.permission.cache;

import static kd.bos.permission.TestHost.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.TestHost;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ComRoleGroupHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.enums.ComRoleContentEnum;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleGroup;
import kd.bos.permission.model.perm.req.ComRoleEnableChangeReq;
import kd.bos.permission.model.perm.req.GetComRoleListReq;
import kd.bos.permission.model.perm.req.userrole.GetDimIdRoleIdSetMapReq;
import kd.bos.servicehelper.DispatchServiceHelper;

class CommonRoleJobsTest {

    /**
     * Used both as the dimension type of org grants and as the business object that setUp maps to
     * DIM_ORG.
     */
    private static final String ORG = "bos_org";

    @BeforeEach
    void setUp() {
        TestHost.reset(1);
        // Registers the org dimension for every test; the other dimension, DIM_HR, is added only
        // by the test that needs it.
        sql("insert into t_perm_ctrltype (fnumber, fbizobjectid, fname) values ('DIM_ORG', 'bos_org', 'org')");
    }

    /**
     * Number "n" plus id and name "name " plus id; later assertions rely on these forms, such as
     * "nR1" and "name R2".
     */
    private static void role(String id, boolean enabled) {
        sql("insert into t_perm_role (fid, fnumber, fname, fenable) values (?, ?, ?, ?)", id, "n" + id, "name " + id,
                enabled ? "1" : "0");
    }

    private static void grant(long user, String role, long org, String dimType, boolean sub) {
        // The row id is user, role and org joined as text, for example 1, "R1", 100 gives
        // "1R1100", so one test cannot grant the same triple twice.
        sql("insert into t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg)"
                + " values (?, ?, ?, ?, ?, ?)", user + role + org, user, role, org, dimType, sub ? "1" : "0");
    }

    private static void groupGrant(long group, String role, long org, boolean sub) {
        // Group grants are always on the org dimension.
        sql("insert into t_perm_usrgrprole (fusrgrpid, froleid, fdimtype, fdimid, fincludesub) values (?, ?, ?, ?, ?)",
                group, role, ORG, org, sub ? "1" : "0");
    }

    private static void member(long user, long group) {
        sql("insert into t_sec_usergroupstaff (fuserid, fusergroupid) values (?, ?)", user, group);
    }

    /** A business role holding one common role on one org, bound to the user. */
    private static void bizRole(long user, long biz, String role, long org, boolean sub) {
        // The business role's number is "b" plus id, and its common-role and org entries share the
        // entry id biz times ten, for example 50 gives 500.
        sql("insert into t_perm_bizrole (fid, fnumber, fenable) values (?, ?, '1')", biz, "b" + biz);
        sql("insert into t_perm_bizrolecomrole (fentryid, fid, froleid) values (?, ?, ?)", biz * 10, biz, role);
        sql("insert into t_perm_bizroleorg (fentryid, fid, forgid, fdimtype, fisincludesuborg) values (?, ?, ?, ?, ?)",
                biz * 10, biz, org, ORG, sub ? "1" : "0");
        sql("insert into t_perm_userbizrole (fuserid, fbizroleid) values (?, ?)", user, biz);
    }

    /** Org tree of view 15: pairs of org and parent. */
    private static void tree(long... orgParent) {
        // Arguments come in org-parent pairs; an odd count makes the last orgParent[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < orgParent.length; i += 2) {
            sql("insert into t_org_structure (forgid, fviewid, fparentid) values (?, 15, ?)", orgParent[i],
                    orgParent[i + 1]);
            // Each org in the tree is also inserted as enabled.
            sql("insert into t_org_org (fid, fenable) values (?, '1')", orgParent[i]);
        }
    }

    @Test
    void rolesDirectThroughGroupsAndBusinessRoles() {
        for (String r : List.of("R1", "R2", "R3", "R4")) {
            role(r, true);
        }
        role("R5", false);
        grant(1, "R1", 100, ORG, false);
        grant(1, "R4", 7, "hr_dim", false);
        grant(1, "R5", 100, ORG, false);
        member(1, 70);
        groupGrant(70, "R2", 100, false);
        bizRole(1, 50, "R3", 100, false);

        // R5 is disabled and missing; R4 on the hr_dim dimension is still present because no
        // dimension is asked for.
        assertEquals(Set.of("R1", "R2", "R3", "R4"), UserRoleCache.getRolesByUserId(1L));
        // Only common roles held directly or through a group count here, so R3, which comes from a
        // business role, is excluded.
        assertEquals(Set.of("R1", "R2", "R4"), UserHelper.getJustCommRoleIdSetByUserId(1L));
        assertEquals(Set.of("R1", "R2", "R3"), UserRoleCache.getRolesByUserIdAndDimtype(1L, ORG));
        // For org 100 this also leaves out the business-role R3.
        assertEquals(Set.of("R1", "R2"), UserHelper.getCommRoleIds(1L, ORG, List.of(100L), null, null));
        assertEquals(Set.of("R3"), BizRoleService.getCommRoleIdsByUserID(1L));

        // the answers are kept in the account's cache until the permission caches are cleared
        role("R6", true);
        grant(1, "R6", 100, ORG, false);
        // A fresh context alone still returns the cached answer without R6; only after
        // clearAllCache does R6 appear.
        RequestContext.set(RequestContext.get());
        assertEquals(Set.of("R1", "R2", "R3", "R4"), UserRoleCache.getRolesByUserId(1L));
        CacheMrg.clearAllCache();
        RequestContext.set(RequestContext.get());
        assertEquals(Set.of("R1", "R2", "R3", "R4", "R6"), UserRoleCache.getRolesByUserId(1L));
    }

    @Test
    void rolesOnAnOrgIncludeSuperiorsGrantedWithSubordinates() {
        // The tree is 1 under 0, 10 under 1 and 100 under 10.
        tree(1, 0, 10, 1, 100, 10);
        for (String r : List.of("R1", "R2", "R3", "R4", "R5")) {
            role(r, true);
        }
        grant(1, "R1", 100, ORG, false);
        grant(1, "R2", 1, ORG, true);
        grant(1, "R3", 10, ORG, false);
        bizRole(1, 50, "R4", 1, true);
        bizRole(1, 51, "R5", 10, false);

        // On org 100: R1 direct; R2 and R4 from org 1 with sub-orgs; R3 and R5 sit on org 10
        // without sub-orgs, so they do not reach 100.
        Set<String> expected = Set.of("R1", "R2", "R4");
        assertEquals(expected, UserRoleCache.getRoles(1L, 100L));
        assertEquals(expected, UserRoleCache.getRolesByUserId(1L, List.of(100L), ORG));
        assertEquals(expected, UserRoleCache.getRolesByUserId(1L, List.of(100L), ORG, true, true));
        assertEquals(expected, UserRoleCache.getRolesByUserIdNoMultiThread(1L, List.of(100L), ORG, true, true));
        // With the flags true, false only the common grants R1 and R2 remain; false, true returns
        // only the business-role R4.
        assertEquals(Set.of("R1", "R2"), UserRoleCache.getRolesByUserId(1L, List.of(100L), ORG, true, false));
        assertEquals(Set.of("R4"), UserRoleCache.getRolesByUserIdNoMultiThread(1L, List.of(100L), ORG, false, true));
        assertEquals(expected, ids(UserRoleCache.getUserRolesIncludeSuperior(1, 100, "15", ORG)));
        // The repeated call must give the same answer as the first.
        assertEquals(expected, ids(UserRoleCache.getUserRolesIncludeSuperior(1, 100, "15", ORG)));
        // Registers view schema 15 before the lookup that names the view.
        sql("insert into t_org_viewschema (fid, fnumber) values (15, '15')");
        assertEquals(Set.of("R2"), UserHelper.getCommRoleIds(1L, ORG, List.of(1L, 10L), "1", "15"));
        assertEquals(expected, ids(UserRoleCache.getRoleInfos(1, 100)));
        // On org 10 the directly granted R3 and R5 count, together with R2 and R4 inherited from
        // org 1.
        assertEquals(Set.of("R2", "R3", "R4", "R5"), UserRoleCache.getRoles(1L, 10L));
        // Reloading for org 100 yields only R1, the role granted directly on that org.
        assertEquals(List.of("R1"), UserRoleCache.reloadUserRoles(1, 100));
        // the cached roles of the org dimension are not the answer for another dimension on the same org
        sql("insert into t_perm_ctrltype (fnumber, fbizobjectid, fname) values ('DIM_HR', 'hr_dim', 'hr')");
        role("R9", true);
        grant(1, "R9", 100, "hr_dim", false);
        // Only R9 is returned, although the org-dimension roles for the same user and org were
        // cached above.
        assertEquals(Set.of("R9"), ids(UserRoleCache.getUserRolesIncludeSuperior(1, 100, "15", "hr_dim")));
    }

    @Test
    void rolesPerOrgInABatchIncludeInheritedOnes() {
        // Org 101 is added beside 100, both under 10.
        tree(1, 0, 10, 1, 100, 10, 101, 10);
        for (String r : List.of("R1", "R2", "R3", "R4", "R5", "R9")) {
            role(r, true);
        }
        grant(1, "R1", 100, ORG, false);
        grant(1, "R2", 1, ORG, true);
        grant(1, "R3", 10, ORG, false);
        grant(1, "R9", 100, "hr_dim", false);
        member(1, 70);
        groupGrant(70, "R4", 101, false);
        bizRole(1, 50, "R5", 10, true);

        GetDimIdRoleIdSetMapReq req = new GetDimIdRoleIdSetMapReq();
        req.setUserId(1L);
        req.setDimType(ORG);
        req.setDimIdSet(Set.of(100L, 101L, 0L));
        // Without a view number the map is empty.
        assertEquals(Map.of(), UserRoleCache.getDimIdRoleIdSetMap(req));
        req.setViewNum("15");
        // For 100: R1 direct, R2 from org 1, R5 from the business role on 10 with sub-orgs; for
        // 101: R4 through the group, plus R2 and R5. R3 (org 10, no sub-orgs) and R9 (other
        // dimension) are absent, and so is org 0.
        assertEquals(Map.of(100L, Set.of("R1", "R2", "R5"), 101L, Set.of("R2", "R4", "R5")),
                UserRoleCache.getDimIdRoleIdSetMap(req));
    }

    @Test
    void rolesToGrantedOrgsAndOrgsToRoles() {
        tree(1, 0, 10, 1, 100, 10);
        role("R1", true);
        role("R3", true);
        role("R4", false);
        grant(1, "R1", 10, ORG, true);
        member(1, 70);
        groupGrant(70, "R1", 10, false);
        groupGrant(70, "R1", 100, false);
        grant(1, "R4", 100, ORG, false);
        bizRole(1, 50, "R3", 1, false);

        // Role to org to the sub-org flag: R1 on 10 is true from the direct grant, although the
        // group also grants it there without sub-orgs; the disabled R4 still appears in this
        // overload.
        assertEquals(Map.of("R1", Map.of(10L, true, 100L, false), "R3", Map.of(1L, false), "R4", Map.of(100L, false)),
                UserRoleCache.getRoleDimObjAssignMapSimple(1L));
        // In this overload the disabled R4 does not appear.
        assertEquals(Map.of("R1", Map.of(10L, true, 100L, false), "R3", Map.of(1L, false)),
                UserRoleCache.getRoleDimObjAssignMapSimple(1L, ORG, "1"));
        assertEquals(Map.of("R3", Map.of(1L, false)), BizRoleService.getComRoleDimObj(1L, ORG));
        // The same grants reduced to org sets, then inverted to org to roles below.
        assertEquals(Map.of("R1", Set.of(10L, 100L), "R3", Set.of(1L), "R4", Set.of(100L)),
                UserRoleCache.getRoleOrgAssignMap(1L));
        assertEquals(Map.of(10L, Set.of("R1"), 100L, Set.of("R1", "R4"), 1L, Set.of("R3")),
                UserRoleCache.getOrgRoleAssignMap(1L));
    }

    private static void user(long id, String name, boolean enabled) {
        sql("insert into t_sec_user (fid, fnumber, ftruename, fenable) values (?, ?, ?, ?)", id, "u" + id, name,
                enabled ? "1" : "0");
    }

    @Test
    void usersHoldingARoleWithNamesAndCounts() {
        role("R1", true);
        user(1, "Alice", true);
        user(2, "Bob", true);
        user(3, "Carl", false);
        user(4, "Dan", true);
        user(5, "Eve", true);
        sql("insert into t_sec_user_l (fid, flocaleid, ftruename) values (1, 'zh_CN', 'Alice-zh')");
        sql("insert into t_sec_usergroup (fid, fname) values (70, 'G70')");
        grant(1, "R1", 100, ORG, false);
        grant(3, "R1", 100, ORG, false);
        member(2, 70);
        groupGrant(70, "R1", 100, false);
        bizRole(4, 50, "R1", 100, false);
        bizRole(3, 52, "R1", 100, false);
        sql("insert into t_perm_bizrole (fid, fnumber, fenable) values (51, 'b51', '1')");
        sql("insert into t_perm_bizrolecomrole (fentryid, fid, froleid) values (510, 51, 'R1')");
        sql("insert into t_perm_usrgrpbizrole (fusrgrpid, fbizroleid) values (71, 51)");
        member(5, 71);
        Set<String> r1 = Set.of("R1");

        // Users reached directly or through a group, disabled user 3 included; business-role users
        // are not.
        assertEquals(Set.of(1L, 2L, 3L), Set.copyOf(UserRoleCache.getUsersByRoleId("R1")));
        assertEquals(Set.of(1L, 2L, 3L), Set.copyOf(UserRoleCache.getUsersByRoleNum("nR1")));
        assertEquals(Set.of(1L, 2L, 3L), PermRoleHelper.getUserIds(r1));
        assertEquals(Map.of("R1", Set.of(1L, 2L)), PermRoleHelper.getEnableUserIdMap(r1));
        // This map takes every path, so all five users appear.
        assertEquals(Map.of("R1", Set.of(1L, 2L, 3L, 4L, 5L)), PermRoleHelper.getRoleUserIdSetMap(r1));
        assertEquals(Set.of(3L, 4L), PermRoleHelper.getBusiRoleUserIdsByCommRoleIds(r1));
        // Of the business-role users 3 and 4, only the enabled 4 remains.
        assertEquals(Set.of(4L), PermRoleHelper.getBusiRoleEnableUserIdsByCommRoleIds(r1));
        assertEquals(List.of(5L), BizRoleService.getUsersByBizRoleID(51L));
        assertEquals(List.of(4L), BizRoleService.getUsersByBizRoleNum("b50"));
        // Names come from direct grants only; Alice shows her zh_CN name because a localized row
        // exists.
        assertEquals(Map.of("R1", Set.of("Alice-zh", "Carl")), PermRoleHelper.getComRoleIdAssignedUTrueNameMap(r1));
        assertEquals(Map.of("R1", List.of("Carl")),
                PermRoleHelper.getComRoleIdAssignedUTrueNameListMap(r1, 1, "u.ftruename desc"));
        assertEquals(Map.of("R1", Set.of("G70")), PermRoleHelper.getComRoleIdAssignedUgNameMap(r1));
        // Two users hold R1 directly (1 and 3) and one group holds it.
        assertEquals(Map.of("R1", 2), PermRoleHelper.getRoleUserCountMap(r1));
        assertEquals(Map.of("R1", 1), PermRoleHelper.getRoleUsrGrpCountMap(r1));
        assertEquals(2L, PermRoleHelper.getCountByRoleId("R1"));
        // The user list covers every path and uses the zh_CN name where one exists.
        assertEquals(Set.of("Alice-zh", "Bob", "Carl", "Dan", "Eve"), PermRoleHelper.getUserList("R1", "zh_CN").stream()
                .map(u -> u.getFtruename()).collect(Collectors.toSet()));
    }

    @Test
    void roleMasterDataAndGroups() {
        role("R1", true);
        role("R2", false);
        role("R3", true);
        // R1 gets a group and R3 becomes a system role, each with its own modify time.
        sql("update t_perm_role set fgroupid = 'G1', fmodifytime = ? where fid = 'R1'", Timestamp.valueOf("2024-01-01 00:00:00"));
        sql("update t_perm_role set fissystem = '1', fmodifytime = ? where fid = 'R3'", Timestamp.valueOf("2024-05-01 00:00:00"));
        sql("insert into t_perm_role_l (fid, flocaleid, fname) values ('R1', 'zh_CN', 'R1-zh')");
        sql("insert into t_perm_rolegroup (fid, fnumber) values ('G1', 'g1')");
        sql("insert into t_perm_rolegroup_l (fid, flocaleid, fname) values ('G1', 'zh_CN', 'Group 1')");

        // Unknown numbers such as "nX" are simply missing from the map.
        assertEquals(Map.of("nR1", "R1"), PermRoleHelper.getRoleNumIdMap(Set.of("nR1", "nX")));
        assertEquals(Set.of("nR1", "nR2"), PermRoleHelper.getRoleNumSet(Set.of("R1", "R2")));
        // R1 takes its zh_CN name; R2 has none and falls back to the base name.
        assertEquals(Map.of("R1", Map.of("fnumber", "nR1", "fname", "R1-zh", "fissystem", false),
                "R2", Map.of("fnumber", "nR2", "fname", "name R2", "fissystem", false)),
                PermRoleHelper.getRoleMap(List.of("R1", "R2"), "zh_CN"));
        GetComRoleListReq req = new GetComRoleListReq();
        req.setEnable(true);
        req.setQueryRangeSet(Set.of(ComRoleContentEnum.BASE.getType()));
        List<ComRole> list = PermRoleHelper.getList(req);
        // Only enabled roles are listed, and R3, which carries the later modify time, comes first.
        assertEquals(List.of("R3", "R1"), list.stream().map(ComRole::getId).collect(Collectors.toList()));
        assertEquals(List.of("name R3", "R1-zh"), list.stream().map(ComRole::getName).collect(Collectors.toList()));
        assertEquals("G1", list.get(1).getGroupId());
        assertEquals(true, list.get(0).getSystem());
        req.setNumber("R2");
        req.setEnable(false);
        assertEquals(Set.of("R2"), PermRoleHelper.getComRoleBaseMap(null, req).keySet());
        assertEquals(Set.of("nR1"), PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(Set.of("nR1"), "number").keySet());
        assertEquals(Set.of("R1"), ((Map<?, ?>) PermRoleHelper.getAllRoleNumOrNameIdSetMap().get("roleNameIdSetMap")).get("R1-zh"));
        assertEquals("nR1", PermRoleHelper.getRoleDynMap(Set.of("R1")).get("R1").getString("number"));
        ComRoleGroup group = ComRoleGroupHelper.getNumberGroupMap(Set.of("g1")).get("g1").iterator().next();
        assertEquals(List.of("G1", "Group 1"), List.of(group.getId(), group.getName()));
    }

    @Test
    void whatRolesGrantAsLookupMaps() {
        role("R1", true);
        role("R2", true);
        sql("insert into t_perm_roleperm (fid, froleid) values ('P1', 'R1')");
        // Two detail rows under permission P1 for R1, entries E1 and E2 with items I1 and I2.
        for (String i : List.of("1", "2")) {
            sql("insert into t_perm_rolepermdetial (fid, fentryid, fpermitemid, fentitytypeid, fbizappid, froleid)"
                    + " values ('P1', ?, ?, 'bill', 'A1', 'R1')", "E" + i, "I" + i);
        }
        sql("insert into t_perm_rolefieldperm (fid, froleid, ffieldpermid) values ('RF1', 'R1', 'F1')");
        sql("insert into t_perm_fieldperm (fid, fnumber) values ('F1', 'fp1')");
        sql("insert into t_perm_fieldpermdetail (fentryid, fid, fentitytypeid, ffieldname, fcontrolmode, fbizappid)"
                + " values ('FD1', 'F1', 'bill', 'amount', '10', 'A1')");
        sql("insert into t_perm_roledatarule (fid, froleid, fappid, fentitynum, fpermitemid, fdataruleid)"
                + " values ('D1', 'R1', 'A1', 'bill', 'I1', 9)");
        sql("insert into t_perm_admingroup (fid, fnumber) values (77, 'ag77')");
        sql("insert into t_perm_admingrouprole (fid, fadmingroupid, froleid, fismodifiable) values (5, 77, 'R1', '1')");
        grant(1, "R1", 100, ORG, false);
        Set<String> roles = Set.of("R1", "R2");

        Map<String, Object> permMap = PermRoleHelper.queryRolePermMap(roles);
        // Entries read app|entity|item|entry; R2 has no permission rows and is expected to yield
        // one entry of four nulls.
        assertEquals(Map.of("R1", Set.of("A1|bill|I1|E1", "A1|bill|I2|E2"), "R2", Set.of("null|null|null|null")),
                permMap.get("roleIdFuncPermMap"));
        assertEquals(Map.of("R1", Set.of("A1|bill|I1", "A1|bill|I2")),
                keys(PermRoleHelper.getFuncPermSetMap(roles, permMap), p -> p.getAppId() + "|" + p.getEntityNumber() + "|" + p.getPermItemId()));
        assertEquals(Map.of("R1", Set.of("E1|I1", "E2|I2")),
                keys(PermRoleHelper.getRoleFuncPermSetMap(roles, null), p -> p.getEntryId() + "|" + p.getPermItemId()));
        assertEquals(Map.of("nR1", Set.of("E1|I1", "E2|I2")),
                keys(PermRoleHelper.getRolePermSetMap(Set.of("nR1"), "number"), p -> p.getEntryId() + "|" + p.getPermItemId()));
        assertEquals(Map.of("A1", Set.of("bill")), PermRoleHelper.getCommRoleAppEntSetMap(roles));
        assertEquals(Map.of("R1", "P1"), PermRoleHelper.getRoleIdRolePermIdMap(roles));
        assertEquals(Map.of("R1", Set.of("A1|bill|amount|10")), keys(PermRoleHelper.getFieldPermSetMap(roles, null),
                p -> p.getAppId() + "|" + p.getEntityNumber() + "|" + p.getFieldName() + "|" + p.getControlMode()));
        assertEquals(Map.of("R1", Set.of("I1|9")),
                keys(PermRoleHelper.getNewDrPermSetMap(roles, null), p -> p.getPermItemId() + "|" + p.getDataRuleId()));
        // The admin group row reads group 77, modifiable, entry 5.
        assertEquals(Map.of("R1", Set.of("77|true|5")), keys(PermRoleHelper.getComRoleAdminGrpSetMap(roles, null),
                p -> p.getAdminGroupId() + "|" + p.isModifiable() + "|" + p.getEntryId()));
        assertEquals(Map.of("nR1", Set.of("ag77|true")),
                keys(PermRoleHelper.getAdmGrpSetMap(Set.of("nR1"), "number"), p -> p.getAdminGroupNumber() + "|" + p.isModifiable()));
        // R1's only grant is on the org dimension.
        assertEquals(Map.of("R1", Set.of(ORG)), PermRoleHelper.getRoleDimTypeSetMap(roles, true, false));
    }

    /**
     * Turns each set of beans into strings built from chosen fields, so assertions compare content
     * instead of relying on bean equality.
     */
    private static <T> Map<String, Set<String>> keys(Map<String, Set<T>> map, Function<T, String> key) {
        Map<String, Set<String>> result = new HashMap<>();
        map.forEach((k, v) -> result.put(k, v.stream().map(key).collect(Collectors.toSet())));
        return result;
    }

    @Test
    void batchWritesLandInTheTablesAndRolesToggle() {
        role("R1", true);
        role("R2", true);
        Date now = new Date();
        // Inserts P1 with details E1 and E2, applies the third list to E1 and deletes E2 through
        // the id set, so E1 is left with A2, bill2 and I3.
        PermRoleHelper.funcPerm2DB(List.<Object[]>of(new Object[] {"P1", "R1", now, 1L, now, 1L}),
                List.of(new Object[] {"P1", "E1", 1, "0", "I1", "0", "bill", "A1", "R1"},
                        new Object[] {"P1", "E2", 2, "0", "I2", "0", "bill", "A1", "R1"}),
                List.<Object[]>of(new Object[] {"A2", "bill2", "I3", "R1", "E1"}), Set.of("E2"), null);
        assertEquals(List.of("P1|R1"), rows("select fid, froleid from t_perm_roleperm"));
        assertEquals(List.of("E1|A2|bill2|I3"), rows("select fentryid, fbizappid, fentitytypeid, fpermitemid from t_perm_rolepermdetial"));

        PermRoleHelper.fieldPerm2DB(List.<Object[]>of(new Object[] {"F1", "fp1"}),
                List.<Object[]>of(new Object[] {"RF1", "R1", "F1"}),
                List.<Object[]>of(new Object[] {"FD1", "F1", 1, "bill", "amount", "10", "A1"}), null, null, null);
        assertEquals(Map.of("R1", Set.of("A1|bill|amount|10")),
                PermRoleHelper.queryRoleFieldPermMap(Set.of("R1")).get("roleIdFieldPermMap"));
        // A second call with only the delete sets removes the field permission, the role link and
        // the detail inserted just before.
        PermRoleHelper.fieldPerm2DB(null, null, null, Set.of("F1"), Set.of("RF1"), Set.of("FD1"));
        assertEquals(List.of(), rows("select fid from t_perm_fieldperm union all select fid from t_perm_rolefieldperm"
                + " union all select fentryid from t_perm_fieldpermdetail"));

        // D2 for R2 is written and then removed by the key row R2, A1, bill, I1, leaving only D1.
        PermRoleHelper.DR_NewModel2DB(List.<Object[]>of(new Object[] {"D1", "R1", "A1", "bill", "I1", 9L, 1L, now},
                        new Object[] {"D2", "R2", "A1", "bill", "I1", 9L, 1L, now}),
                List.<Object[]>of(new Object[] {"DP1", "R1", "A1", "bill", "org", "bos_org", 8L, 1L, now}),
                List.<Object[]>of(new Object[] {"R2", "A1", "bill", "I1"}), null);
        assertEquals(List.of("D1|R1|9"), rows("select fid, froleid, fdataruleid from t_perm_roledatarule"));
        assertEquals(List.of("DP1|org|8"), rows("select fid, fpropkey, fdataruleid from t_perm_roledatarule_prop"));

        // Inserts data rule 3 and rule set 4 with their localized rows, properties and entries and
        // binds the set to R1; entry 30 is deleted again by the id set.
        PermRoleHelper.DR2DB(
                List.<Object[]>of(new Object[] {3L, 3L, "dr3", "A1", "bill", "{}", "1", now, 1L, now, 1L, "C", "1", " ", " ", "dr", " ", " "}),
                List.<Object[]>of(new Object[] {3L, "zh_CN", "dr", " ", "L3"}),
                List.<Object[]>of(new Object[] {30L, 3L, 1, "I1", " ", " ", 3L}),
                List.<Object[]>of(new Object[] {3L, 31L, "org", 3L, "bos_org", 1}),
                List.<Object[]>of(new Object[] {4L, 4L, "drs4", "C", "1", now, 1L, now, 1L, "drs", 0L}),
                List.<Object[]>of(new Object[] {4L, "zh_CN", "drs", "L4"}),
                List.<Object[]>of(new Object[] {40L, 4L, 1, "A1", "bill", 3L}),
                List.<Object[]>of(new Object[] {"RD1", 4L, "R1", now, 1L, now, 1L}), Set.of("30"), null);
        // The join only returns a row when every inserted table is filled and linked.
        assertEquals(List.of("dr3|drs4|R1"), rows("select d.fnumber, s.fnumber, r.froleid from t_perm_datarule d"
                + " join t_perm_datarule_l dl on dl.fid = d.fid join t_perm_datarule_prop dp on dp.fid = d.fid"
                + " join t_perm_datarules_entry se on se.fdataruleid = d.fid join t_perm_datarules s on s.fid = se.fid"
                + " join t_perm_datarules_l sl on sl.fid = s.fid join t_perm_roledatarules r on r.fdatarulesid = s.fid"));
        assertEquals(List.of(), rows("select fentryid from t_perm_datarule_entry"));

        // Rows 5 and 6 are inserted, and 6 is deleted again through the id set.
        PermRoleHelper.adminGrp2DB(List.of(new Object[] {5L, 77L, "R1", "1"}, new Object[] {6L, 78L, "R1", "0"}), Set.of("6"));
        assertEquals(List.of("5|77|R1|1"), rows("select * from t_perm_admingrouprole"));

        ComRoleEnableChangeReq req = new ComRoleEnableChangeReq();
        req.setRoleIdSet(Set.of("R1", "R2"));
        req.setEnable(false);
        PermRoleHelper.enableChange(req);
        // Both roles are disabled, and the expected modifier id is 1.
        assertEquals(List.of("R1|0|1", "R2|0|1"), rows("select fid, fenable, fmodifierid from t_perm_role order by fid"));
    }

    private static List<String> rows(String sql) {
        // Each row's columns are joined with "|", and getString turns a null column into "null".
        return DB.query(DBRoute.base, sql, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                list.add(row.toString());
            }
            return list;
        });
    }

    @Test
    void assignmentRowsAndCounts() {
        user(1, "Alice", true);
        user(2, "Bob", true);
        // Org 101 lies under 100.
        tree(100, 0, 101, 100);
        sql("update t_perm_ctrltype set fsystreefilter = '1'");
        grant(1, "R1", 100, ORG, false);
        grant(2, "R1", 101, ORG, true);
        grant(1, "R2", 100, ORG, true);
        // An hr_dim grant that org-dimension queries must leave out.
        grant(1, "R1", 7, "hr_dim", false);
        // User 3 has no t_sec_user row.
        grant(3, "R1", 100, ORG, false);

        // Only users 1 and 2 appear, with org and the sub-org flag; user 3 and the hr_dim grant do
        // not.
        assertEquals(Set.of("1|100|0", "2|101|1"), pur(OrgUserHelper.getByDimAndOther(List.of("R1"), null, null, null, ORG)));
        assertEquals(Set.of("1|100|1"), pur(OrgUserHelper.getByDimAndOther(null, List.of("1"), List.of(1L), null, ORG)));
        assertEquals(Set.of(100L), OrgUserHelper.getOrgUserMapByRoleAndDim("R1", List.of(100L), ORG).keySet());
        assertEquals(Set.of(1L, 2L), OrgUserHelper.getUserOrgMapByRoleAndDim("R1", null, ORG).keySet());
        assertEquals(Set.of(100L), OrgUserHelper.getOrgRoleMapByRoleAndDim(1L, null, ORG).keySet());
        assertEquals(Set.of(100L, 101L), OrgUserHelper.getDimIdSet("R1", null, ORG));
        assertEquals(Set.of(1L, 2L), OrgUserHelper.getUserIdSet("R1", null, ORG));
        assertEquals(Set.of("2|101|1", "1|7|0"),
                pur(OrgUserHelper.getPURList(Set.of("R1"), null, Set.of(2L), Set.of(7L), null, true)));
        assertEquals(Set.of("1|100|1"), pur(OrgUserHelper.getPURList(Set.of("R2"), null, Set.of(1L), null, null, false)));
        assertEquals(Set.of("R1@@1@@100@@bos_org", "R1@@3@@100@@bos_org"),
                OrgUserHelper.getByDimAndOtherMap(Set.of("R1"), null, null, Set.of(100L), Set.of(ORG)).keySet());
        // This count includes user 3, who has no user row.
        assertEquals(3L, OrgUserHelper.getCountByRoleId("R1", ORG));
        assertEquals(3L, OrgUserHelper.getCountByUserId(1L, null));
        assertEquals(2L, OrgUserHelper.getCountById("R1", ORG, Set.of(100L), "froleid"));
        assertEquals(Map.of(ORG, Set.of(100L, 101L), "hr_dim", Set.of(7L)), OrgUserHelper.getRoleAssignDim("R1", null));
        assertEquals(Map.of(ORG, Set.of(100L, 101L)), OrgUserHelper.getRoleAssignDim("R1", ORG));
        assertEquals(Set.of(1L, 2L, 3L), OrgUserHelper.getRoleAssignUser("R1", true));
        // Entries read dimension, org id and sub-org flag joined with "$".
        assertEquals(Set.of("bos_org$100$1"), OrgUserHelper.getDimUserStrSet(Set.of("R2"), null, null, null, false));
    }

    private static Set<String> pur(List<PermUserRole> rows) {
        // Each row is reduced to user|org|sub-org flag so sets compare by those three fields.
        return rows.stream().map(r -> r.getFuserid() + "|" + r.getForgid() + "|" + r.getFisincludesuborg())
                .collect(Collectors.toSet());
    }

    /** The HR cloud's custom permission service, as the host registers it. */
    public static class HrService {
        public Set<String> getExcludeRoleIds() {
            return Set.of("R9");
        }

        public Set<String> getExcludeRoleGrpIds() {
            return Set.of("G9");
        }

        public Set<String> getExcludeAppIds() {
            return Set.of("hrapp");
        }
    }

    @Test
    void hrRolesGroupsAndAppsToHide() {
        // Links the service to app hrcs, which belongs to the cloud numbered HR.
        DispatchServiceHelper.register("hr", "hrcs", "HRPermService", new HrService());
        sql("insert into t_perm_custpermserv (fid, fappid, fservname, fservappnum) values (1, '15NPDX/GJFOO', 'HRPermService', 'hrcs')");
        sql("insert into t_meta_bizapp (fid, fnumber, fbizcloudid) values ('X', 'hrcs', 'C')");
        sql("insert into t_meta_bizcloud (fid, fnumber) values ('C', 'HR')");
        // no HR runtime app: nothing to hide
        assertEquals(Set.of(), PermRoleHelper.getExcludeHRRoleIds());
        assertEquals(Set.of(), AppHelper.getExcludeHRAppIds());

        // Once hrcs has a runtime row, the service's sets are used.
        sql("insert into t_meta_appruntime (fid, fappid) values ('RT', 'hrcs')");
        assertEquals(Set.of("R9"), PermRoleHelper.getExcludeHRRoleIds());
        assertEquals(Set.of("G9"), PermRoleHelper.getExcludeHRRoleGrpIds());
        assertEquals(Set.of("hrapp"), AppHelper.getExcludeHRAppIds());
        // The count of form numbers is fixed by PermRoleHelper.
        assertEquals(9, PermRoleHelper.getExcludeFormNums4ShowHRRole().size());
    }

    private static void param(String key) {
        // Fixed ids, so this can run only once per test; setUp resets the data in between.
        sql("insert into t_bas_sysparaconsole (fid, fformid, fappid) values (1, 'p', '83bfebc8000037ac')");
        sql("insert into t_bas_sysparameter (fparamid, forgid, fdata) values (1, 0, ?)", "{\"" + key + "\":true}");
    }

    /** R1 expired, R2 current, R3 through a group expired, R4 through a business role not yet started. */
    private static void windowedGrants() {
        for (String r : List.of("R1", "R2", "R3", "R4")) {
            role(r, true);
        }
        // One time well before and one well after the run, to build expired, current and
        // not-yet-started windows.
        Timestamp past = Timestamp.valueOf("2000-01-01 00:00:00");
        Timestamp future = Timestamp.valueOf("2999-01-01 00:00:00");
        grant(1, "R1", 100, ORG, false);
        grant(1, "R2", 100, ORG, false);
        sql("update t_perm_userrole set fstarttime = ?, fendtime = ? where froleid = 'R1'", past, past);
        sql("update t_perm_userrole set fstarttime = ?, fendtime = ? where froleid = 'R2'", past, future);
        member(1, 70);
        groupGrant(70, "R3", 100, false);
        sql("update t_perm_usrgrprole set fendtime = ?", past);
        bizRole(1, 50, "R4", 100, false);
        sql("update t_perm_userbizrole set fstarttime = ?", future);
    }

    @Test
    void grantsOutsideTheirValidityWindowCountOnlyWhileTheCheckIsOff() {
        windowedGrants();
        // With the check off, every window is ignored.
        assertEquals(Set.of("R1", "R2", "R3", "R4"), UserRoleCache.getRolesByUserId(1L));
        // The reset drops the grants, so they are inserted again after the parameter is written.
        TestHost.reset(1);
        param("enablepermvalidatetime");
        windowedGrants();
        assertEquals(Set.of("R2"), UserRoleCache.getRolesByUserId(1L));
        // No user holds the expired R1 once the check is on.
        assertEquals(List.of(), UserRoleCache.getUsersByRoleId("R1"));
    }

    @Test
    void withSingleBusinessRoleOnlyTheSelectedBusinessRoleCounts() {
        // Turns on the single business role setting before any data or lookup.
        param("isenablesinglebizrole");
        tree(1, 0, 10, 1, 100, 10);
        for (String r : List.of("R1", "R4", "R5")) {
            role(r, true);
        }
        grant(1, "R1", 100, ORG, false);
        bizRole(1, 50, "R4", 1, true);
        bizRole(1, 51, "R5", 10, false);
        // With the setting on and no business role selected, even the direct R1 on org 100 is
        // dropped.
        assertEquals(Set.of(), UserRoleCache.getRolesByUserId(1L, List.of(100L), ORG));
        // Selects business role 51 for user 1; the cache must be cleared for the change to show.
        sql("insert into t_perm_userdefbizrole (fuserid, fbizroleid) values (1, 51)");
        CacheMrg.clearAllCache();
        RequestContext.set(RequestContext.get());
        // Only R5 from the selected business role 51 is expected on org 100.
        assertEquals(Set.of("R5"), UserRoleCache.getRolesByUserId(1L, List.of(100L), ORG));
        assertEquals(Map.of("R5", Map.of(10L, false)), UserRoleCache.getRoleDimObjAssignMapSimple(1L));
    }

    private static Set<String> ids(List<RoleInfo> roles) {
        // Reduces role infos to their ids so the order of the list does not matter.
        return roles.stream().map(RoleInfo::getId).collect(Collectors.toSet());
    }
}
