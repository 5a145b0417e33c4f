/*
 * Checks operation rules, the special data permissions on a bill's operations. Before every test,
 * seed() resets the host for user 7 and builds an org tree, app app1 numbered tapp, bill entity
 * tst_drbill backed by t_perm_datarule rows with its operations JSON, rule OR1 on submit attached
 * through rule object OBJ1, a position of user 7 in org 101, and four bills. Tests ask
 * OperationRuleObjCache for filters, scripts and per-record checks and read the bills a filter
 * admits through billsOf. They also cover the listings and result conversion of
 * OperationRuleHelper and OperationHelper. Rules come from rule(), so a test can add rules or
 * rewrite a field name in SQL.
 */
package kd.bos.permission.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.TestHost;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.cache.helper.OperationRuleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.OperationRule;
import kd.bos.permission.model.perm.req.OperationRuleReq;
import kd.bos.servicehelper.QueryServiceHelper;

class OperationRuleJobsTest {

    /**
     * Matches the id given to TestHost.reset and the position row in org 101.
     */
    private static final long USER = 7L;

    /**
     * Org view "01": 100 over 101 (over 103) and 102. App app1 ("tapp") with the bill tst_drbill (rows of
     * t_perm_datarule) and its operations; rule OR1 "Only audited" on submit: audited bills of my orgs.
     */
    @BeforeEach
    void seed() {
        TestHost.reset(USER);
        TestHost.sql("insert into t_org_viewschema (fid, fnumber) values (11, '01')");
        TestHost.sql("insert into t_org_org (fid, fnumber, fenable) values (100, 'O100', '1'), (101, 'O101', '1'),"
                + " (102, 'O102', '1'), (103, 'O103', '1')");
        // Org 100 is the root over 101 and 102, and 103 sits under 101.
        TestHost.sql("insert into t_org_structure (forgid, fviewid, fparentid) values (100, 11, 0), (101, 11, 100),"
                + " (102, 11, 100), (103, 11, 101)");
        TestHost.sql("insert into t_meta_bizapp (fid, fnumber) values ('app1', 'tapp')");
        TestHost.sql("insert into t_meta_bizapp_l (fid, flocaleid, fname) values ('app1', 'zh_CN', 'Test app')");
        // Form F1 and the main entity info both point at entity D1 of app1.
        TestHost.sql("insert into t_meta_formdesign (fid, fnumber, fentityid, fbizappid) values ('F1', 'tst_drbill', 'D1', 'app1')");
        TestHost.sql("insert into t_meta_mainentityinfo (fid, fbizappid, fdentityid) values ('tst_drbill', 'app1', 'D1')");
        TestHost.sql("insert into t_meta_mainentityinfo_l (fid, flocaleid, fname) values ('tst_drbill', 'zh_CN', 'Test bill')");
        // The operations JSON lists submit, save, view and new, with zh_CN names used as operation
        // names.
        TestHost.sql("insert into t_meta_entity (fnumber, fkey, fdata) values ('tst_drbill', 'Operations', ?)",
                "[{\"key\":\"submit\",\"type\":\"submit\",\"name\":{\"zh_CN\":\"Submit\"}},"
                        + "{\"key\":\"save\",\"type\":\"save\",\"name\":{\"zh_CN\":\"Save\"}},"
                        + "{\"key\":\"view\",\"type\":\"view\",\"name\":{\"zh_CN\":\"View\"}},"
                        + "{\"key\":\"new\",\"type\":\"new\",\"name\":{\"zh_CN\":\"New\"}}]");
        // OR1 is on submit; OBJ1 enables it for tst_drbill in app1.
        rule("OR1", "Only audited", "submit", "112");
        TestHost.sql("insert into t_perm_operationruleobj (fid, foperationruleid, fentitytypeid, fbizappid, fobjenabled)"
                + " values ('OBJ1', 'OR1', 'tst_drbill', 'app1', '1')");
        // User 7 holds a position in 101 and is not in charge; later tests change fisincharge.
        TestHost.sql("insert into t_sec_userposition (fid, fdptid, fisincharge) values (7, 101, '0')");
        // Bills 1 to 3 have status C at orgs 101, 103 and 102, and bill 4 has status A at 101.
        bill(1, 101, "C");
        bill(2, 103, "C");
        bill(3, 102, "C");
        bill(4, 101, "A");
    }

    /** A rule on the operation: audited bills whose org matches the org compare type. */
    private static void rule(String id, String name, String opKey, String orgCompareType) {
        // The operation type and key are both opKey. The rule JSON has two filter rows: org.name
        // with the given compare type, and status with value C.
        TestHost.sql("insert into t_perm_operationrule (fid, fname, fbizappid, fentitytypeid, foperationtype, foperationkey,"
                + " frule) values (?, ?, 'app1', 'tst_drbill', ?, ?, ?)", id, name, opKey, opKey,
                "{\"filterRow\":[{\"fieldName\":\"org.name\",\"compareType\":\"" + orgCompareType + "\"},"
                        + "{\"fieldName\":\"status\",\"compareType\":\"10\",\"value\":[{\"value\":\"C\"}]}]}");
        // The zh_CN name comes back as the tip text and in messages.
        TestHost.sql("insert into t_perm_operationrule_l (fid, flocaleid, fname) values (?, 'zh_CN', ?)", id, name);
    }

    private static void bill(long id, long org, String status) {
        // The org argument is written to fcreatorid, and the org-based expectations below follow
        // these values.
        TestHost.sql("insert into t_perm_datarule (fid, fnumber, fcreatorid, fstatus) values (?, ?, ?, ?)", id, "B" + id,
                org, status);
    }

    private static Set<Long> billsOf(Object filter) {
        Set<Long> ids = new TreeSet<>();
        // The cast to QFilter limits this helper to filter results, i.e. queryOperationRule with
        // its last argument true, or the data of getSpecialDataPermFilter.
        for (DynamicObject o : QueryServiceHelper.query("tst_drbill", "id", ((QFilter) filter).toArray())) {
            ids.add(o.getLong("id"));
        }
        return ids;
    }

    @Test
    void specialDataPermissionAsRuleFilterScriptAndPrompt() {
        // tips starts as "old" and is expected to read only the rule name afterwards, so the name
        // replaces the text rather than adding to it.
        StringBuilder tips = new StringBuilder("old");
        Object filter = OperationRuleObjCache.queryOperationRule(USER, "app1", "tst_drbill", "submit", tips, true);
        // Only bill 1 passes: bill 2's org 103 and bill 3's org 102 do not match, and bill 4 has
        // status A.
        assertEquals(Set.of(1L), billsOf(filter));
        assertEquals("Only audited", tips.toString());
        // a second call is answered from the cache
        assertEquals(Set.of(1L), billsOf(OperationRuleObjCache.queryOperationRule(USER, "app1", "tst_drbill", "submit", tips, true)));
        assertEquals("Only audited", tips.toString());
        // With the last argument false, the DataRule itself comes back.
        DataRule rule = (DataRule) OperationRuleObjCache.queryOperationRule(USER, "app1", "tst_drbill", "submit", tips, false);
        assertEquals(List.of("OR1", "Only audited"), List.of(rule.getId(), rule.getName()));
        // save has no rule, so there is nothing to return.
        assertNull(OperationRuleObjCache.queryOperationRule(USER, "app1", "tst_drbill", "save", tips, true));

        for (int call = 0; call < 2; call++) {
            // Both iterations must give the same script, the second one from the cache; the script
            // names org 101, the user's position.
            assertEquals("org.id in (101) and status = 'C'",
                    OperationRuleObjCache.getSpecialDataPermScript(USER, "app1", "tst_drbill", "submit", tips));
        }
        // This overload takes no user id and uses the current user; with no rule on save the
        // script is "1=1".
        assertEquals("1=1", OperationRuleObjCache.getSpecialDataPermScript("tapp", "tst_drbill", "save", tips));

        PermResult result = OperationRuleObjCache.getSpecialDataPermFilter(USER, "tapp", "tst_drbill", "submit");
        assertEquals(0, result.getCode());
        assertEquals(Set.of(1L), billsOf(result.getData()));
        // Code 0 means the filter was built, yet the message still names the rule: "You have no
        // special data permission (Only audited)."
        assertEquals("您没有特殊数据权限（Only audited）。", result.getMsg());

        // asked for through a second form on the entity, the script applies the entity's rule as the filter does
        TestHost.sql("insert into t_meta_formdesign (fid, fnumber, fentityid, fbizappid) values ('F2', 'tst_drform', 'D1', 'app1')");
        assertEquals(Set.of(1L), billsOf(OperationRuleObjCache.getSpecialDataPermFilter(USER, "app1", "tst_drform", "submit").getData()));
        assertEquals("org.id in (101) and status = 'C'",
                OperationRuleObjCache.getSpecialDataPermScript(USER, "app1", "tst_drform", "submit", tips));
    }

    @Test
    void exemptUsersGroupsAndRolesGetNone() {
        // User 8 is exempt directly, user 9 through group 5 and user 10 through role R1.
        TestHost.sql("insert into t_perm_exceptuser (foperationruleobjid, fuserid) values ('OBJ1', 8)");
        TestHost.sql("insert into t_sec_usergroupstaff (fuserid, fusergroupid) values (9, 5)");
        TestHost.sql("insert into t_perm_oprexusrgrp (foperationruleobjid, fusergroupid) values ('OBJ1', 5)");
        TestHost.sql("insert into t_perm_role (fid, fenable) values ('R1', '1')");
        TestHost.sql("insert into t_perm_userrole (fuserid, froleid) values (10, 'R1')");
        TestHost.sql("insert into t_perm_oprexrole (foperationruleobjid, froleid) values ('OBJ1', 'R1')");
        for (long user : new long[]{8L, 9L, 10L}) {
            // An exempt user's filter admits all four bills.
            assertEquals(Set.of(1L, 2L, 3L, 4L), billsOf(OperationRuleObjCache.queryOperationRule(user, "app1", "tst_drbill",
                    "submit", null, true)), "user " + user);
            assertNull(OperationRuleObjCache.queryOperationRule(user, "app1", "tst_drbill", "submit", null, false));
            // Makes this user current for the overload without a user id.
            TestHost.as(user);
            assertEquals("1=1", OperationRuleObjCache.getSpecialDataPermScript("app1", "tst_drbill", "submit", null));
        }
        // the exemption of a disabled rule object no longer counts
        TestHost.sql("update t_perm_operationruleobj set fobjenabled = '0'");
        TestHost.sql("insert into t_perm_operationruleobj (fid, foperationruleid, fentitytypeid, fbizappid, fobjenabled)"
                + " values ('OBJ2', 'OR1', 'tst_drbill', 'app1', '1')");
        // OBJ2 has no exemptions and user 8 holds no position, so no bill passes.
        assertEquals(Set.of(), billsOf(OperationRuleObjCache.queryOperationRule(8L, "app1", "tst_drbill", "submit", null, true)));
    }

    @Test
    void chargedOrgsWithDirectorsAndSubordinates() {
        // OR2 on audit uses compare type "109".
        rule("OR2", "Charged", "audit", "109");
        TestHost.sql("insert into t_perm_operationruleobj (fid, foperationruleid, fentitytypeid, fbizappid, fobjenabled)"
                + " values ('OBJ2', 'OR2', 'tst_drbill', 'app1', '1')");
        TestHost.sql("update t_sec_userposition set fisincharge = '1'");
        // user 7 is in charge of 101 and director of 102 for this rule
        TestHost.sql("insert into t_perm_director (fid, foperationruleobjid, fdirectorid, forgid) values (1, 'OBJ2', 7, 102)");
        // 101 and its child 103 (bills 1, 2) come from being in charge, and 102 (bill 3) from the
        // director row; bill 4 fails on its status.
        assertEquals(Set.of(1L, 2L, 3L), billsOf(OperationRuleObjCache.queryOperationRule(USER, "app1", "tst_drbill", "audit",
                null, true)));
        // a user in charge of nothing matches no org
        assertEquals(Set.of(), billsOf(OperationRuleObjCache.queryOperationRule(8L, "app1", "tst_drbill", "audit", null, true)));
        // the compare type that keeps disabled subordinates also reads the charged orgs of the user asked for
        rule("OR4", "Charged with disabled", "view", "117");
        TestHost.sql("insert into t_perm_operationruleobj (fid, foperationruleid, fentitytypeid, fbizappid, fobjenabled)"
                + " values ('OBJ4', 'OR4', 'tst_drbill', 'app1', '1')");
        assertEquals(Set.of(), billsOf(OperationRuleObjCache.queryOperationRule(8L, "app1", "tst_drbill", "view", null, true)));
    }

    @Test
    void aRuleOnAFieldTheEntityLacksFailsNamingIt() {
        rule("OR3", "Lost field", "audit", "112");
        // Renames the status field only in OR3's JSON.
        TestHost.sql("update t_perm_operationrule set frule = replace(frule, 'status', 'nosuch') where fid = 'OR3'");
        TestHost.sql("insert into t_perm_operationruleobj (fid, foperationruleid, fentitytypeid, fbizappid, fobjenabled)"
                + " values ('OBJ3', 'OR3', 'tst_drbill', 'app1', '1')");
        PermResult result = OperationRuleObjCache.getSpecialDataPermFilter(USER, "app1", "tst_drbill", "audit");
        // A code of -1, with a message that names app, bill and rule.
        assertEquals(-1, result.getCode());
        assertTrue(result.getMsg().contains("Test app - Test bill - Lost field"), result.getMsg());
    }

    @Test
    void recordsThatSatisfyTheSpecialDataPermission() {
        StringBuilder tips = new StringBuilder();
        // Bill 1 passes; bill 2 fails on its org, and bill 4 on its status.
        Map<Object, Boolean> result = OperationRuleObjCache.checkOperationRule(USER, "tst_drbill", "submit",
                List.of(1L, 2L, 4L), tips);
        assertEquals(Map.of(1L, true, 2L, false, 4L, false), result);
        assertEquals("Only audited", tips.toString());
        // no rule on the operation: every record passes
        assertEquals(Map.of(2L, true), OperationRuleObjCache.checkOperationRule(USER, "tst_drbill", "save", List.of(2L), null));
    }

    @Test
    void operationRulesOfAnAppAndEntity() {
        // A public rule with no app or entity, an empty operation key and no filter rows.
        TestHost.sql("insert into t_perm_operationrule (fid, fname, foperationtype, foperationkey, fispublic, frule) values"
                + " ('PUB', 'Public', 'save', '', '1', '{\"filterRow\":[]}')");
        rule("OR3", "Lost field", "save", "112");
        TestHost.sql("update t_perm_operationrule set frule = replace(frule, 'status', 'nosuch') where fid = 'OR3'");
        // the platform's bill template names the operations of public rules
        TestHost.sql("insert into t_meta_formdesign (fid, fnumber) values ('F0', 'bos_billtpl')");
        TestHost.sql("insert into t_meta_entity (fnumber, fkey, fdata) values ('bos_billtpl', 'Operations',"
                + " '[{\"key\":\"save\",\"type\":\"save\",\"name\":{\"zh_CN\":\"Save (template)\"}}]')");
        OperationRuleReq req = new OperationRuleReq();
        req.setAppId("app1");
        req.setEntityNum("tst_drbill");
        Map<String, OperationRule> rules = OperationRuleHelper.getOperationRule(req).stream()
                .collect(Collectors.toMap(OperationRule::getRuleId, r -> r));
        // a disabled rule naming a field the entity lacks is left out
        assertEquals(Set.of("OR1", "PUB"), rules.keySet());
        // OR1 takes its operation name from the entity's operations and its object and enabled
        // state from OBJ1; PUB has no rule object and is not enabled.
        OperationRule or1 = rules.get("OR1");
        assertEquals(List.of("OBJ1", "Submit", true), List.of(or1.getRuleObjId(), or1.getOperationName(), or1.isEnable()));
        assertEquals(List.of("Save (template)", false), List.of(rules.get("PUB").getOperationName(), rules.get("PUB").isEnable()));
        // without an app only the public rules
        assertEquals(List.of("PUB"), OperationRuleHelper.getOperationRule(new OperationRuleReq()).stream()
                .map(OperationRule::getRuleId).collect(Collectors.toList()));

        // With no own id, enabled OBJ1 counts as a duplicate for submit; passing OBJ1 as the own
        // id leaves it out.
        assertTrue(PermCommonUtil.existsDuplicateOpRulObjEnable(null, null, "submit", "tst_drbill", "app1"));
        assertFalse(PermCommonUtil.existsDuplicateOpRulObjEnable("OBJ1", null, "submit", "tst_drbill", "app1"));

        // disabled rule objects of extension apps are cleaned up, those of other apps stay
        TestHost.sql("insert into t_meta_bizapp (fid, fnumber, ftype) values ('ext1', 'text', '2')");
        // OBJ2 is disabled in extension app ext1, and OBJ3 is disabled in app1.
        TestHost.sql("insert into t_perm_operationruleobj (fid, foperationruleid, fentitytypeid, fbizappid, fobjenabled)"
                + " values ('OBJ2', 'OR1', 'tst_drbill', 'ext1', '0'), ('OBJ3', 'OR1', 'tst_drbill', 'app1', '0')");
        OperationRuleHelper.clearExtAppDirtyData("OR1");
        assertEquals(Set.of("OBJ1", "OBJ3"), QueryServiceHelper.query("perm_operationruleobj", "id", null).stream()
                .map(o -> o.getString("id")).collect(Collectors.toSet()));
    }

    @Test
    void operationsOfAnEntityAndResults() {
        // The expected map leaves out the new operation.
        assertEquals(Map.of("submit", "Submit", "save", "Save", "view", "View"),
                OperationHelper.getOperationTypeInfoMap("tst_drbill"));
        // The second set lists operations to exclude, so save is dropped.
        assertEquals(Map.of("tst_drbill", Map.of("submit", "Submit", "view", "View")),
                OperationHelper.getOperationTypeInfoMap(Set.of("tst_drbill"), Set.of("save")));

        OperationResult ok = new OperationResult();
        ok.setSuccess(true);
        ok.setMessage("done");
        // A success keeps code 0 and the result message.
        assertEquals(List.of(0, "done"), List.of(OperationHelper.returnPermResultByOpResult(ok).getCode(),
                OperationHelper.returnPermResultByOpResult(ok).getMsg()));
        OperationResult failed = new OperationResult();
        failed.setMessage("Failed.");
        failed.getAllErrorInfo().add(new OperateErrorInfo("e1", "Error", "No rights."));
        PermResult result = OperationHelper.returnPermResultByOpResult(failed);
        assertFalse(result.isSuccess());
        // The message joins the result message and each error text, each followed by a space.
        assertEquals("Failed. No rights. ", result.getMsg());
        // With false only the error texts remain.
        assertEquals("No rights. ", OperationHelper.returnPermResultByOpResult(failed, false).getMsg());
    }
}
