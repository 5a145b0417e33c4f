package kd.bos.permission.cache;

import static kd.bos.permission.TestHost.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.permission.TestHost;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.model.perm.req.userrole.GetDimIdRoleIdSetMapReq;

class CommonRoleJobsTest {

    private static final String ORG = "bos_org";

    @BeforeEach
    void setUp() {
        TestHost.reset(1);
        sql("insert into t_perm_ctrltype (fnumber, fbizobjectid, fname) values ('DIM_ORG', 'bos_org', 'org')");
    }

    private static void role(String id, boolean enabled) {
        sql("insert into t_perm_role (fid, fnumber, fname, fenable) values (?, ?, ?, ?)", id, "n" + id, "name " + id,
                enabled ? "1" : "0");
    }

    private static void grant(long user, String role, long org, String dimType, boolean sub) {
        sql("insert into t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg)"
                + " values (?, ?, ?, ?, ?, ?)", user + role + org, user, role, org, dimType, sub ? "1" : "0");
    }

    private static void groupGrant(long group, String role, long org, boolean sub) {
        sql("insert into t_perm_usrgrprole (fusrgrpid, froleid, fdimtype, fdimid, fincludesub) values (?, ?, ?, ?, ?)",
                group, role, ORG, org, sub ? "1" : "0");
    }

    private static void member(long user, long group) {
        sql("insert into t_sec_usergroupstaff (fuserid, fusergroupid) values (?, ?)", user, group);
    }

    /** A business role holding one common role on one org, bound to the user. */
    private static void bizRole(long user, long biz, String role, long org, boolean sub) {
        sql("insert into t_perm_bizrole (fid, fnumber, fenable) values (?, ?, '1')", biz, "b" + biz);
        sql("insert into t_perm_bizrolecomrole (fentryid, fid, froleid) values (?, ?, ?)", biz * 10, biz, role);
        sql("insert into t_perm_bizroleorg (fentryid, fid, forgid, fdimtype, fisincludesuborg) values (?, ?, ?, ?, ?)",
                biz * 10, biz, org, ORG, sub ? "1" : "0");
        sql("insert into t_perm_userbizrole (fuserid, fbizroleid) values (?, ?)", user, biz);
    }

    /** Org tree of view 15: pairs of org and parent. */
    private static void tree(long... orgParent) {
        for (int i = 0; i < orgParent.length; i += 2) {
            sql("insert into t_org_structure (forgid, fviewid, fparentid) values (?, 15, ?)", orgParent[i],
                    orgParent[i + 1]);
            sql("insert into t_org_org (fid, fenable) values (?, '1')", orgParent[i]);
        }
    }

    @Test
    void j04_rolesDirectThroughGroupsAndBusinessRoles() {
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

        assertEquals(Set.of("R1", "R2", "R3", "R4"), UserRoleCache.getRolesByUserId(1L));
        assertEquals(Set.of("R1", "R2", "R4"), UserHelper.getJustCommRoleIdSetByUserId(1L));
        assertEquals(Set.of("R1", "R2", "R3"), UserRoleCache.getRolesByUserIdAndDimtype(1L, ORG));
        assertEquals(Set.of("R1", "R2"), UserHelper.getCommRoleIds(1L, ORG, List.of(100L), null, null));
        assertEquals(Set.of("R3"), BizRoleService.getCommRoleIdsByUserID(1L));
    }

    @Test
    void j05_rolesOnAnOrgIncludeSuperiorsGrantedWithSubordinates() {
        tree(1, 0, 10, 1, 100, 10);
        for (String r : List.of("R1", "R2", "R3", "R4", "R5")) {
            role(r, true);
        }
        grant(1, "R1", 100, ORG, false);
        grant(1, "R2", 1, ORG, true);
        grant(1, "R3", 10, ORG, false);
        bizRole(1, 50, "R4", 1, true);
        bizRole(1, 51, "R5", 10, false);

        Set<String> expected = Set.of("R1", "R2", "R4");
        assertEquals(expected, UserRoleCache.getRoles(1L, 100L));
        assertEquals(expected, UserRoleCache.getRolesByUserId(1L, List.of(100L), ORG));
        assertEquals(expected, UserRoleCache.getRolesByUserId(1L, List.of(100L), ORG, true, true));
        assertEquals(expected, UserRoleCache.getRolesByUserIdNoMultiThread(1L, List.of(100L), ORG, true, true));
        assertEquals(expected, ids(UserRoleCache.getUserRolesIncludeSuperior(1, 100, "15", ORG)));
        assertEquals(expected, ids(UserRoleCache.getRoleInfos(1, 100)));
        assertEquals(Set.of("R2", "R3", "R4", "R5"), UserRoleCache.getRoles(1L, 10L));
        assertEquals(List.of("R1"), UserRoleCache.reloadUserRoles(1, 100));
    }

    @Test
    void j06_rolesPerOrgInABatchIncludeInheritedOnes() {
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
        assertEquals(Map.of(), UserRoleCache.getDimIdRoleIdSetMap(req));
        req.setViewNum("15");
        assertEquals(Map.of(100L, Set.of("R1", "R2", "R5"), 101L, Set.of("R2", "R4", "R5")),
                UserRoleCache.getDimIdRoleIdSetMap(req));
    }

    @Test
    void j07_rolesToGrantedOrgsAndOrgsToRoles() {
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

        assertEquals(Map.of("R1", Map.of(10L, true, 100L, false), "R3", Map.of(1L, false), "R4", Map.of(100L, false)),
                UserRoleCache.getRoleDimObjAssignMapSimple(1L));
        assertEquals(Map.of("R1", Map.of(10L, true, 100L, false), "R3", Map.of(1L, false)),
                UserRoleCache.getRoleDimObjAssignMapSimple(1L, ORG, "1"));
        assertEquals(Map.of("R3", Map.of(1L, false)), BizRoleService.getComRoleDimObj(1L, ORG));
        assertEquals(Map.of("R1", Set.of(10L, 100L), "R3", Set.of(1L), "R4", Set.of(100L)),
                UserRoleCache.getRoleOrgAssignMap(1L));
        assertEquals(Map.of(10L, Set.of("R1"), 100L, Set.of("R1", "R4"), 1L, Set.of("R3")),
                UserRoleCache.getOrgRoleAssignMap(1L));
    }

    private static Set<String> ids(List<RoleInfo> roles) {
        return roles.stream().map(RoleInfo::getId).collect(Collectors.toSet());
    }
}
