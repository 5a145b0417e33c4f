/*
 * Tests the field-permission lookups of FieldPermissionCache, DirectAuthorizeHelper,
 * PermRoleHelper and UserHelper against rows written with TestHost.sql. Before each test, seed
 * calls TestHost.reset(1L) and stores one bill entity whose main org field `org` uses the DIM_ORG
 * dimension, with org 100 above org 101. grants() then gives user 1 hidden or read-only fields
 * through three paths: a role, a direct grant and a business role. Results are turned into sorted
 * strings, so the assertions do not depend on the order of sets or lists.
 */
package kd.bos.permission.cache;

import static kd.bos.permission.TestHost.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.TestHost;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.ext.IFieldPermExt;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.model.perm.UserDimFieldPerm;
import kd.bos.permission.model.perm.req.field.ComRoleFieldPermSchemeReq;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;
import kd.bos.permission.model.perm.req.field.GetFieldControlRulesReq;
import kd.bos.permission.model.perm.req.field.GetUserDimFieldPermReq;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class FieldPermJobsTest {

    /**
     * Used as the entity, form and entity-design number in every seeded row, and as the entity
     * each request asks about.
     */
    private static final String BILL = "test_bill";

    @BeforeEach
    void seed() {
        TestHost.reset(1L);
        // Control type DIM_ORG maps to the bos_org base data; the entity's CtrlType JSON ties the
        // bill to that dimension through its `org` field.
        sql("insert into t_perm_ctrltype (fnumber, fbizobjectid, fseq, fsystreefilter, fname) values ('DIM_ORG', 'bos_org', 1, '1', 'Org')");
        sql("insert into t_meta_entity (fnumber, fkey, ftype, fdata) values (?, 'CtrlType', 1, ?)", BILL,
                "{\"dimension\":\"DIM_ORG\",\"dataDimensionField\":\"org\",\"controlFunction\":true}");
        sql("insert into t_meta_bizapp (fid, fnumber) values ('app1', 'appnum1')");
        sql("insert into t_meta_mainentityinfo (fid, fbizappid, fmainorgfieldkey) values (?, 'app1', 'org')", BILL);
        sql("insert into t_meta_formdesign (fid, fnumber) values ('f1', ?)", BILL);
        sql("insert into t_meta_entitydesign (fid, fnumber) values ('d1', ?)", BILL);
        // org 100 over org 101 in the view of the org field's function 01
        sql("insert into t_org_structure (forgid, fviewid, fparentid) values (100, 1, 0), (101, 1, 100)");
        sql("insert into t_org_org (fid, fenable) values (100, '1'), (101, '1')");
    }

    /**
     * Writes one field permission with one detail row, keyed by fieldPermId + field (for example
     * "fp1billno"). As the assertions show, mode "10" puts the field among the can-not-read fields
     * and "20" among the can-not-write fields.
     */
    private static void detail(String fieldPermId, String field, String mode) {
        sql("insert into t_perm_fieldperm (fid) values (?)", fieldPermId);
        sql("insert into t_perm_fieldpermdetail (fentryid, fid, fentitytypeid, ffieldname, fcontrolmode, fbizappid)"
                + " values (?, ?, ?, ?, ?, 'app1')", fieldPermId + field, fieldPermId, BILL, field, mode);
    }

    /**
     * Stores an enabled role whose number equals its id and links it to a field permission with
     * inherit mode '1'; each role id may be passed only once, because the role row is always
     * inserted.
     */
    private static void role(String roleId, String fieldPermId) {
        sql("insert into t_perm_role (fid, fnumber, fenable) values (?, ?, '1')", roleId, roleId);
        sql("insert into t_perm_rolefieldperm (fid, froleid, ffieldpermid, finheritmode) values (?, ?, ?, '1')",
                roleId, roleId, fieldPermId);
    }

    /** billno hidden through role r1 on org 100 and its subordinates, assistorg read-only by a direct grant on
     *  org 100 alone, org hidden through business role 500 (role r2) on org 101. */
    private static void grants() {
        detail("fp1", "billno", "10");
        role("r1", "fp1");
        // fisincludesuborg '1' makes this grant reach org 101 too; it shows up as
        // "DIM_ORG:100+sub[101]".
        sql("insert into t_perm_userrole (fuserid, froleid, forgid, fdimtype, fisincludesuborg) values (1, 'r1', 100, 'bos_org', '1')");
        detail("fp2", "assistorg", "20");
        // The direct grant is stored with dimension type DIM_ORG and has no sub-org flag, so it
        // covers org 100 only.
        sql("insert into t_perm_userfieldperm (fuserid, ffieldpermid, fdimtype, forgid) values (1, 'fp2', 'DIM_ORG', 100)");
        sql("insert into t_perm_userperm (fuserid, forgid) values (1, 100)");
        detail("fp3", "org", "10");
        role("r2", "fp3");
        // Business role 500 is enabled, held by user 1, scoped to org 101 and carries common role
        // r2, so fp3 reaches the user only through it.
        sql("insert into t_perm_bizrole (fid, fenable) values (500, '1')");
        sql("insert into t_perm_userbizrole (fuserid, fbizroleid) values (1, 500)");
        sql("insert into t_perm_bizroleorg (fid, forgid, fdimtype) values (500, 101, 'bos_org')");
        sql("insert into t_perm_bizrolecomrole (fid, froleid) values (500, 'r2')");
    }

    /**
     * Builds a request for user 1 on app1 and the bill for a single org; anyApp is passed straight
     * to the any-app-id check flag.
     */
    private static GetFieldControlRulesReq req(long orgId, boolean anyApp) {
        GetFieldControlRulesReq req = new GetFieldControlRulesReq();
        req.setUserId(1L);
        req.setAppId("app1");
        req.setEntNum(BILL);
        req.setDimId(orgId);
        req.setAnyAppIdCheckPerm(anyApp);
        return req;
    }

    /** "read:sorted fields/write:sorted fields" of a rule. */
    private static String text(FieldControlRule rule) {
        // Null passes through, so a missing rule can be checked against null; the TreeSets sort
        // the fields, for example {org, billno} prints as "read:[billno, org]".
        return rule == null ? null : "read:" + new TreeSet<>(rule.getCanNotReadFields()) + "/write:" + new TreeSet<>(rule.getCanNotWriteFields());
    }

    /** "org[+sub]=rule" of each rule of the set, sorted. */
    private static Set<String> text(FieldControlRules rules) {
        // Example: a DTO for DIM_ORG, main org 100, include-sub with sub orgs [101] and rule
        // billno-unreadable prints as "DIM_ORG:100+sub[101]=read:[billno]/write:[]".
        return rules.getFieldControlRuleDtos().stream().map(d -> d.getDimType() + ":" + d.getMainOrgId()
                + (d.getIncludeSubOrg() ? "+sub" + d.getSubOrgId() : "") + "=" + text(d.getFieldControlRule())).collect(Collectors.toCollection(TreeSet::new));
    }

    private static Set<String> rows(Set<UserDimFieldPerm> set) {
        // Example: user 1, bos_org 100 with sub orgs, billno in mode 10 prints as
        // "1|bos_org:100+sub|billno=10".
        return set.stream().map(u -> u.getUserId() + "|" + u.getDimType() + ":" + u.getDimId() + (u.getIncludeSub() ? "+sub" : "")
                + "|" + u.getFieldName() + "=" + u.getControlMode()).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void fieldsForbiddenThroughRoleDirectGrantAndBusinessRole() {
        grants();
        // Each grant path gives its own DTO: r1 on 100 with sub org 101, the direct grant on 100
        // alone, and business role 500 on 101.
        assertEquals(Set.of("DIM_ORG:100+sub[101]=read:[billno]/write:[]", "DIM_ORG:100=read:[]/write:[assistorg]",
                "DIM_ORG:101=read:[org]/write:[]"), text(FieldPermissionCache.getFieldControlRules(1L, "app1", BILL)));
        // For org 101 the rule merges billno, inherited from r1 on superior org 100, with org from
        // the business role; assistorg is left out because its grant covers org 100 only.
        assertEquals("read:[billno, org]/write:[]", text(FieldPermissionCache.getFieldControlRule(req(101L, false))));
        assertEquals("read:[billno]/write:[assistorg]", text(FieldPermissionCache.getFieldControlRule(req(100L, false))));
        // Dim id 0 with the any-app flag set still returns all three DTOs.
        assertEquals(3, FieldPermissionCache.getFieldControlRulesV8(req(0L, true)).getFieldControlRuleDtos().size());
        // the module's own extension is reached through the plug-in proxy and adds nothing
        assertTrue(ServiceLoader.load(IFieldPermExt.class).stream().anyMatch(p -> p.type() == FieldPermissionCache.class));
    }

    @Test
    void superiorIncludeSubRulesMergeAndRecordsGetTheirOrgsRule() {
        grants();
        // A second include-sub role on 101 hides assistorg; its DTO merges in billno from r1 on
        // superior org 100 and lists no sub orgs, because 101 has none.
        detail("fp4", "assistorg", "10");
        role("r4", "fp4");
        sql("insert into t_perm_userrole (fuserid, froleid, forgid, fdimtype, fisincludesuborg) values (1, 'r4', 101, 'bos_org', '1')");
        FieldControlRules rules = FieldPermissionCache.getFieldControlRules(1L, "app1", BILL);
        assertTrue(text(rules).contains("DIM_ORG:101+sub[]=read:[assistorg, billno]/write:[]"), text(rules).toString());

        // These rows are read back next as the bill's records: ids 1, 2 and 3 in orgs 100, 101 and
        // 102.
        sql("insert into t_perm_director (fid, forgid) values (1, 100), (2, 101), (3, 102)");
        FieldControlRules2RuleReq req = new FieldControlRules2RuleReq();
        req.setDoc(QueryServiceHelper.query(BILL, "id,org", new QFilter[0]));
        req.setFieldControlRules(rules);
        req.setMainOrg("org");
        // The map is keyed by each record's primary key as a string.
        Map<String, FieldControlRule> byPk = FieldPermissionCache.fieldControlRules2RuleMap(req).getData();
        // Record 1 in org 100 gets org 100's rule: billno from r1 and assistorg from the direct
        // grant.
        assertEquals("read:[billno]/write:[assistorg]", text(byPk.get("1")));
        // In org 101, assistorg is unreadable through r4, and that overrides the read-only grant;
        // billno and org come from r1 and the business role.
        assertEquals("read:[assistorg, billno, org]/write:[]", text(byPk.get("2")));
        // Org 102 is in no grant, and its record gets an empty rule rather than none.
        assertEquals("read:[]/write:[]", text(byPk.get("3")));
    }

    /** An app's custom field-permission service, as the host registers it. */
    public static class CustomFieldPermService {
        /**
         * Chosen at construction; true makes every call throw IllegalStateException.
         */
        private final boolean fail;

        CustomFieldPermService(boolean fail) {
            this.fail = fail;
        }

        public FieldControlRules getFieldControlRules(Long userId, String appId, String entityNum, Map<String, Object> param) {
            if (fail) {
                throw new IllegalStateException("down");
            }
            FieldControlRuleDto dto = new FieldControlRuleDto();
            dto.setDimType("DIM_ORG");
            dto.setMainOrgId(7L);
            dto.setFieldControlRule(new FieldControlRule());
            dto.getFieldControlRule().getCanNotReadFields().add(userId + appId + entityNum);
            FieldControlRules rules = new FieldControlRules();
            rules.getFieldControlRuleDtos().add(dto);
            return rules;
        }
    }

    @Test
    void aCustomServiceOfTheAppTakesPriorityUnlessItFails() {
        grants();
        // The app gets cloud c1 (number CL), and t_perm_custpermserv names service fieldSvc of app
        // number appnum1; the registration below uses the same cloud, app and service names.
        sql("insert into t_meta_bizcloud (fid, fnumber) values ('c1', 'CL')");
        sql("update t_meta_bizapp set fbizcloudid = 'c1'");
        sql("insert into t_perm_custpermserv (fid, fappid, fservname, fservappnum) values (1, 'app1', 'fieldSvc', 'appnum1')");
        try {
            DispatchServiceHelper.register("cl", "appnum1", "fieldSvc", new CustomFieldPermService(false));
            // A working custom service replaces the built-in answer: only its org-7 DTO comes
            // back.
            assertEquals(Set.of("DIM_ORG:7=read:[1app1test_bill]/write:[]"), text(FieldPermissionCache.getFieldControlRules(1L, "app1", BILL)));
            DispatchServiceHelper.register("cl", "appnum1", "fieldSvc", new CustomFieldPermService(true));
            // When the service throws, the call falls back to the three DTOs built from the seeded
            // grants.
            assertEquals(3, FieldPermissionCache.getFieldControlRules(1L, "app1", BILL).getFieldControlRuleDtos().size());
        } finally {
            // Registering null under the same key runs whether or not the assertions pass.
            DispatchServiceHelper.register("cl", "appnum1", "fieldSvc", null);
        }
    }

    @Test
    void legacyRuleSumsAndUnknownEntities() {
        grants();
        // The sum merges all three grants across orgs into one rule.
        assertEquals("read:[billno, org]/write:[assistorg]", text(FieldPermissionCache.getFieldRulesSum(1L, "app1", BILL)));
        // The older overload for org 100 gives the same rule as the request-based call.
        assertEquals("read:[billno]/write:[assistorg]", text(FieldPermissionCache.getFieldControlRule(1L, 100L, "app1", BILL)));
        GetFieldControlRulesReq unknown = req(100L, false);
        unknown.setEntNum("no_such_entity");
        // An entity with no metadata yields an empty rule, not null.
        assertEquals("read:[]/write:[]", text(FieldPermissionCache.getFieldControlRule(unknown)));
    }

    @Test
    void fieldPermRowsFromDirectGrantsRolesGroupsAndBusinessRoles() {
        grants();
        // a group role and a field-name scheme of the user, a field-type scheme of role r1
        detail("fp5", "billno", "20");
        role("r5", "fp5");
        sql("insert into t_sec_usergroupstaff (fuserid, fusergroupid) values (1, 9)");
        // Group 9 holds role r5 on org 101 without sub orgs.
        sql("insert into t_perm_usrgrprole (fusrgrpid, froleid, fdimtype, fdimid, fincludesub) values (9, 'r5', 'bos_org', 101, '0')");
        // Scheme 31 selects fields by name ('2') and lists billno in mode 10; scheme 32 selects by
        // field type ('1'), namely OrgField, in mode 20.
        sql("insert into t_perm_fieldscheme (fid, fnumber, ffieldfrom, fcontrolfieldtype, fcontrolmode, fenable) values"
                + " (31, 'fs1', '2', ' ', ' ', '1'), (32, 'fs2', '1', 'kd.bos.metadata.entity.businessfield.OrgField', '20', '1')");
        sql("insert into t_perm_fieldschemed (fid, ffieldname, fcontrolmode) values (31, 'billno', '10')");
        sql("insert into t_perm_userfieldscheme (fuserid, ffieldpermschemeid, fappid, fentnum, fdimtype, fdimid) values (1, 31, 'app1', ?, 'bos_org', 101)", BILL);
        sql("insert into t_perm_rolefieldscheme (froleid, ffieldpermschemeid, fappid, fentnum) values ('r1', 32, 'app1', ?)", BILL);
        GetUserDimFieldPermReq req = new GetUserDimFieldPermReq(Set.of(1L), Set.of("app1"), Set.of(BILL), null, null, null, null, 1);
        // a failed query fails the call instead of keeping an answer without its rows
        sql("alter table t_perm_fieldpermdetail rename to t_perm_fieldpermdetail_off");
        try {
            assertThrows(RuntimeException.class, () -> DirectAuthorizeHelper.getUserDimFieldPermResp(req, new HashMap<>()));
            assertThrows(RuntimeException.class, () -> PermRoleHelper.getUserDimFieldPermResp(req, new HashMap<>()));
        } finally {
            // Runs in finally so the later assertions query the restored table even if a check
            // above fails.
            sql("alter table t_perm_fieldpermdetail_off rename to t_perm_fieldpermdetail");
        }
        // Direct rows: fp2 on org 100 (stored as DIM_ORG but reported as bos_org) and scheme 31 on
        // org 101.
        assertEquals(Set.of("1|bos_org:100|assistorg=20", "1|bos_org:101|billno=10"),
                rows(DirectAuthorizeHelper.getUserDimFieldPermResp(req, new HashMap<>()).getUdfpSet()));
        // Role rows: fp1 and scheme 32 through r1 on 100 with sub orgs, where the OrgField type
        // matches both org and assistorg; fp3 through business role 500 and fp5 through group role
        // r5, both on 101.
        assertEquals(Set.of("1|bos_org:100+sub|billno=10", "1|bos_org:101|org=10", "1|bos_org:101|billno=20",
                "1|bos_org:100+sub|org=20", "1|bos_org:100+sub|assistorg=20"),
                rows(PermRoleHelper.getUserDimFieldPermResp(req, new HashMap<>()).getUdfpSet()));
        // an entity with no design asked for before the bill leaves the bill's field-type rows as they are
        GetUserDimFieldPermReq noDesign = new GetUserDimFieldPermReq(Set.of(1L), Set.of("app1"),
                new LinkedHashSet<>(List.of("zz_nodesign", BILL)), null, null, null, null, 1);
        assertEquals(rows(PermRoleHelper.getUserDimFieldPermResp(req, new HashMap<>()).getUdfpSet()),
                rows(PermRoleHelper.getUserDimFieldPermResp(noDesign, new HashMap<>()).getUdfpSet()));

        // Disabling r5 drops its billno=20 row from the next answer.
        sql("update t_perm_role set fenable = '0' where fid = 'r5'");
        GetUserDimFieldPermReq all = new GetUserDimFieldPermReq(Set.of(1L, 2L), null, null, Set.of("bos_org"), null, null, Set.of(101L), 1);
        // Only rows assigned exactly on org 101 with dimension bos_org remain: r1's rows sit on
        // org 100 even though they include sub orgs, and user 2 has no field rows.
        assertEquals(Set.of("1|bos_org:101|org=10"), rows(PermRoleHelper.getUserDimFieldPermResp(all, new HashMap<>()).getUdfpSet()));
    }

    @Test
    void fieldRuleDetailsOfAUserOrARole() {
        grants();
        // "1_100" with type "0" asks for user 1's direct field permissions on org 100, and fp2 is
        // the first one returned.
        List<FieldControlRule> user = FieldPermissionCache.getFieldRuleNew("1_100", "0", "app1", BILL);
        assertEquals("fp2 read:[]/write:[assistorg]", user.get(0).getId() + " " + text(user.get(0)));
        // the user's roles on org 101: r1 comes from org 100 with its subordinates
        sql("insert into t_perm_userrole (fuserid, froleid, forgid, fdimtype) values (2, 'r2', 101, 'bos_org')");
        List<FieldControlRule> roles = FieldPermissionCache.getFieldRuleNew("1_101", "1", "app1", BILL);
        assertEquals("fp1 1 read:[billno]/write:[]", roles.get(0).getId() + " " + roles.get(0).getInheritMode() + " " + text(roles.get(0)));
        // Only fp1 is returned: r2 reaches user 1 only through the business role, and user 2's own
        // r2 grant is not counted.
        assertEquals(1, roles.size());
        assertEquals("read:[billno]/write:[]", text(FieldPermissionCache.getFieldRule("r1", "1", "app1", BILL).get(0)));
        // An unknown field permission id gives null.
        assertNull(FieldPermissionCache.reloadFieldCache("fp9", "app1", BILL));

        // the cached ids hold while the superior orgs stay; a move under another org reloads them
        sql("delete from t_perm_userrole");
        // With every user-role row deleted, the earlier answer still holds, because the org tree
        // has not changed.
        assertEquals(1, FieldPermissionCache.getFieldRuleNew("1_101", "1", "app1", BILL).size());
        sql("update t_org_structure set fparentid = 0 where forgid = 101");
        // Once 101 no longer sits under 100, r1's grant on 100 no longer reaches it and the list
        // is empty.
        assertTrue(FieldPermissionCache.getFieldRuleNew("1_101", "1", "app1", BILL).isEmpty());
    }

    @Test
    void fieldPermSchemesAndWhoHoldsThem() {
        // Scheme 31 is enabled and scheme 32 is disabled.
        sql("insert into t_perm_fieldscheme (fid, fnumber, ffieldfrom, fenable) values (31, 'fs1', '2', '1'), (32, 'fs2', '1', '0')");
        sql("insert into t_perm_fieldscheme_l (fid, flocaleid, fname) values (31, 'zh_CN', 'S1'), (32, 'zh_CN', 'S2')");
        sql("insert into t_perm_role (fid, fnumber, fname) values ('r1', 'R1', 'Role')");
        sql("insert into t_perm_role_l (fid, flocaleid, fname) values ('r1', 'zh_CN', 'Role one')");
        sql("insert into t_perm_rolefieldscheme (froleid, ffieldpermschemeid, fappid, fentnum) values"
                + " ('r1', 31, 'app1', ?), ('r1', 32, 'app1', ?), ('r1', 32, 'app2', 'other')", BILL, BILL);
        sql("insert into t_sec_user (fid, fnumber, ftruename) values (1, 'u1', 'User')");
        sql("insert into t_sec_user_l (fid, flocaleid, ftruename) values (1, 'zh_CN', 'User one')");
        sql("insert into t_perm_userfieldscheme (fuserid, ffieldpermschemeid, fappid, fentnum, fdimtype, fdimid) values (1, 31, 'app1', ?, 'bos_org', 100)", BILL);

        ComRoleFieldPermSchemeReq req = new ComRoleFieldPermSchemeReq();
        req.setRoleIdSet(Set.of("r1"));
        // Keys are "entity@app"; with no enable filter, both schemes appear, and 32 also appears
        // for app2's entity.
        assertEquals(Map.of(BILL + "@app1", Set.of("32", "31"), "other@app2", Set.of("32")), PermRoleHelper.getEntAppIdFpsIdSetMap(req));
        req.setEnableSet(Set.of("1"));
        // Filtering on enabled '1' keeps only scheme 31 and drops the app2 entry.
        assertEquals(Map.of(BILL + "@app1", Set.of("31")), PermRoleHelper.getEntAppIdFpsIdSetMap(req));
        // The zh_CN name "Role one" from the locale table is returned instead of the base row's
        // "Role"; the user lookup below does the same with "User one".
        assertEquals("r1|R1|Role one|fs2", PermRoleHelper.getFpsComRoleMap(Set.of(32L)).get(32L).stream()
                .map(s -> s.getRoleId() + "|" + s.getRoleNumber() + "|" + s.getRoleName() + "|" + s.getNumber()).findFirst().get());
        assertEquals("1|u1|User one|fs1", UserHelper.getFpsUserMap(Set.of(31L, 32L)).get(31L).stream()
                .map(s -> s.getUserId() + "|" + s.getUserNumber() + "|" + s.getUserName() + "|" + s.getNumber()).findFirst().get());
        // Lists the schemes held by user 1, with the entity, dimension type and dimension id of
        // each assignment.
        assertEquals("31|test_bill|bos_org|100", UserHelper.getFpsSetMap(Set.of(1L)).get(1L).stream()
                .map(s -> s.getId() + "|" + s.getEntityNumber() + "|" + s.getDimType() + "|" + s.getDimId()).findFirst().get());
    }
}
