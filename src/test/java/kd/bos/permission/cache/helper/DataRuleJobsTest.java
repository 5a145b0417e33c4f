/*
 * Checks how data rules become query filters and scripts, how users of a rule are found through
 * roles, direct links and old-model combinations, and how QFilters are nested, merged and applied
 * to data sets. The seed method builds view "01", where org 100 is over 101 and 102 and org 101 is
 * over 103, and adds four rows of t_perm_datarule that the tst_drbill entity reads as bills. Tests
 * build a DataRuleResult with rule, convert it through PermCommonUtil, and count the matching rows
 * with billsOf or orgsOf. The strict-mode test calls seed again to reset and reseed the host
 * before writing each mode's parameter.
 */
package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.filter.CompareType;
import kd.bos.form.control.FilterGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.TestHost;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.servicehelper.QueryServiceHelper;

class DataRuleJobsTest {

    /**
     * The current user of the host; the direct grant in the first test is written for this id.
     */
    private static final long USER = 7L;

    /** View "01": org 100 over 101 (over 103) and 102. Bills of tst_drbill (rows of t_perm_datarule). */
    @BeforeEach
    void seed() {
        // The host is reset as USER, so the conversions below run with user 7 as the request user
        // unless a test switches with TestHost.as.
        TestHost.reset(USER);
        TestHost.sql("insert into t_org_viewschema (fid, fnumber) values (11, '01')");
        TestHost.sql("insert into t_org_org (fid, fnumber, fenable) values (100, 'O100', '1'), (101, 'O101', '1'),"
                + " (102, 'O102', '1'), (103, 'O103', '1')");
        TestHost.sql("insert into t_org_structure (forgid, fviewid, fparentid) values (100, 11, 0), (101, 11, 100),"
                + " (102, 11, 100), (103, 11, 101)");
        TestHost.sql("insert into t_perm_ctrltype (fnumber, fname, fbizobjectid) values ('bos_org', 'Org', 'bos_org')");
        // Bills 1 to 3 are status C on orgs 101, 103 and 102; bill 4 is a draft (A) on org 101.
        bill(1, 101, "C");
        bill(2, 103, "C");
        bill(3, 102, "C");
        bill(4, 101, "A");
    }

    /**
     * The org id is written into fcreatorid, and the asserts treat that column as the bill's org.
     */
    private static void bill(long id, long org, String status) {
        TestHost.sql("insert into t_perm_datarule (fid, fnumber, fcreatorid, fstatus) values (?, ?, ?, ?)", id, "B" + id,
                org, status);
    }

    /**
     * Runs the filter against tst_drbill and collects the ids into a TreeSet, so results are
     * sorted and compare directly with Set.of values.
     */
    private static Set<Long> billsOf(QFilter filter) {
        Set<Long> ids = new TreeSet<>();
        for (DynamicObject o : QueryServiceHelper.query("tst_drbill", "id", filter.toArray())) {
            ids.add(o.getLong("id"));
        }
        return ids;
    }

    /**
     * Wraps one filter JSON and one org map into a result with a single entry; dimCtrl sets
     * whether the org dimension is controlled.
     */
    private static DataRuleResult rule(String json, boolean dimCtrl, Map<Long, Boolean> orgs) {
        DataRuleSingleResult single = new DataRuleSingleResult();
        single.setFilterJson(json);
        single.setDimObjIncludeSubInfo(orgs);
        DataRuleResult result = new DataRuleResult();
        result.setNeedDimCtrl(dimCtrl);
        List<DataRuleSingleResult> list = new ArrayList<>();
        list.add(single);
        result.setSingleResultList(list);
        return result;
    }

    /**
     * Two filter rows: org is among the user's authorized orgs, and status is C.
     */
    private static final String MY_ORGS_AUDITED = "{\"filterRow\":[{\"fieldName\":\"org.name\","
            + "\"compareType\":\"perm_myhasright_bos_org\"},{\"fieldName\":\"status\",\"compareType\":\"10\","
            + "\"value\":[{\"value\":\"C\"}]}]}";

    @Test
    void myAuthorizedOrgsBecomeTheUsersRealOrgs() {
        // the user holds the rule's item on org 101 with its subordinates, granted directly
        TestHost.sql("insert into t_perm_userpermdetail (fuserid, fdimtype, fdimid, fisincludesub, fpermitemid,"
                + " fentitytypeid, fbizappid) values (?, 'bos_org', 101, '1', '47150e89000000ac', 'tst_drbill', 'app1')", USER);
        // With no org map and no dimension control, the authorized-org row comes from the user's
        // direct grant: 101 with subordinates gives 101 and 103, so C bills 1 and 2 match, while
        // bill 3 on 102 and draft bill 4 do not.
        DataRuleResult drr = rule(MY_ORGS_AUDITED, false, null);

        QFilter filter = PermCommonUtil.convertDataRuleResultToQFilter(drr, USER, "app1", "tst_drbill");
        assertEquals(Set.of(1L, 2L), billsOf(filter));
        String script = PermCommonUtil.convertDataRuleResultToScript(drr, USER, "app1", "tst_drbill");
        assertEquals("org.id in (101, 103) and status = 'C'", script);
        // a user without the item on any org sees none
        TestHost.as(8L);
        assertEquals(Set.of(), billsOf(PermCommonUtil.convertDataRuleResultToQFilter(drr, 8L, "app1", "tst_drbill")));
    }

    @Test
    void aRuleHoldsOnlyOnItsOrgsAndLeavesOtherOrgsFree() {
        // Metadata row marking tst_drbill as controlled on the org dimension through its org
        // field.
        TestHost.sql("insert into t_meta_entity (fnumber, fkey, ftype, fdata) values ('tst_drbill', 'CtrlType', 1,"
                + " '{\"controlFunction\":true,\"dimension\":\"DIM_ORG\",\"dataDimensionField\":\"org\"}')");
        String draft = "{\"filterRow\":[{\"fieldName\":\"status\",\"compareType\":\"10\",\"value\":[{\"value\":\"A\"}]}]}";
        // granted on 101 with its subordinates: draft bills there, any bill of the other orgs
        QFilter onSales = PermCommonUtil.convertDataRuleResultToQFilter(rule(draft, true, Map.of(101L, true)), USER, "app1",
                "tst_drbill");
        // On 101 with subordinates the draft rule covers 101 and 103: C bills 1 and 2 are dropped,
        // draft bill 4 is kept, and bill 3 on org 102 passes because 102 is outside the grant.
        assertEquals(Set.of(3L, 4L), billsOf(onSales));
        // granted on the root with its subordinates: the rule alone
        QFilter onRoot = PermCommonUtil.convertDataRuleResultToQFilter(rule(draft, true, Map.of(100L, true)), USER, "app1",
                "tst_drbill");
        // With the root granted including subordinates every org is covered, so only draft bill 4
        // remains.
        assertEquals(Set.of(4L), billsOf(onRoot));
    }

    @Test
    void ruleUsersThroughEnabledRolesAndDirectLinks() {
        TestHost.sql("insert into t_perm_datarule (fid, fnumber, fname, fentitynum) values (5, 'DR5', 'Rule 5', 'tst_drbill')");
        TestHost.sql("insert into t_perm_role (fid, fenable) values ('R1', '1'), ('R2', '0')");
        TestHost.sql("insert into t_perm_roledatarule (froleid, fdataruleid) values ('R1', 5)");
        TestHost.sql("insert into t_perm_roledatarule_prop (froleid, fdataruleid) values ('R2', 5)");
        TestHost.sql("insert into t_perm_userrole (fuserid, froleid) values (7, 'R1'), (8, 'R2')");
        TestHost.sql("insert into t_perm_userdatarule (fuserid, fdataruleid) values (9, 5)");
        TestHost.sql("insert into t_perm_userdatarule_prop (fuserid, fdataruleid) values (10, 6)");

        // User 7 reaches rule 5 through enabled role R1 and user 9 through a direct link; user 8
        // is not expected (role R2 is disabled and linked only in the _prop table), nor is user
        // 10, whose _prop link is to rule 6.
        assertEquals(Set.of(7L, 9L), Set.copyOf(DrHelper.getUserIdList(5L)));
        assertEquals(Map.of("fnumber", "DR5", "fname", "Rule 5", "fentitynum", "tst_drbill"),
                DrHelper.getDataRuleMap(List.of(5L, 6L)).get(5L));
        // Rule 5 is marked detailed and given the authorized-orgs JSON, so its number is expected
        // among the rules that use that compare type.
        TestHost.sql("update t_perm_datarule set fisdetail = '1', frule = ? where fid = 5", MY_ORGS_AUDITED);
        assertEquals(Set.of("DR5"), DrHelper.getUsedDrNumFirst4SetByCompareType("perm_myhasright_bos_org"));
        // Deleting by role R1 removes that route, leaving only the directly linked user 9.
        DrHelper.delByComRoleIdSet(Set.of("R1"));
        assertEquals(List.of(9L), DrHelper.getUserIdList(5L));
    }

    @Test
    void oldModelReachesRulesThroughCombinations() {
        // With the new-model flag at '0', user 11 is expected to reach rule 5 through role R3,
        // combination 60 and its entry 50.
        TestHost.sql("insert into t_perm_olddataruleenable (fid, fenable_roledr_newmodel) values (1, '0')");
        TestHost.sql("insert into t_perm_datarule_entry (fid, fdataruleid) values (50, 5)");
        TestHost.sql("insert into t_perm_datarules (fid) values (60)");
        TestHost.sql("insert into t_perm_datarules_entry (fid, fdataruleid) values (60, 50)");
        TestHost.sql("insert into t_perm_role (fid, fenable) values ('R3', '1')");
        TestHost.sql("insert into t_perm_roledatarules (froleid, fdatarulesid) values ('R3', 60)");
        TestHost.sql("insert into t_perm_userrole (fuserid, froleid) values (11, 'R3')");

        assertEquals(List.of(11L), DrHelper.getUserIdList(5L));
        // Deleting by R3 is expected to remove the role's link and also combination 60 itself, as
        // the count query checks.
        DrHelper.delByComRoleIdSet(Set.of("R3"));
        assertEquals(List.of(), DrHelper.getUserIdList(5L));
        assertEquals(0L, (long) DB.query(DBRoute.base, "select count(*) from t_perm_datarules", rs -> {
            rs.next();
            return rs.getLong(1);
        }));
    }

    /**
     * Every permission built here shares app1 and tst_drbill, so the diff below matches on
     * permission item and rule id.
     */
    private static NewDrPerm drPerm(String item, long ruleId) {
        NewDrPerm p = new NewDrPerm();
        p.setAppId("app1");
        p.setEntityNumber("tst_drbill");
        p.setPermItemId(item);
        p.setDataRuleId(ruleId);
        return p;
    }

    @Test
    void diffOfRuleSetsIntoDeleteAddAndUpdate() {
        NewDrPerm view = drPerm("view", 5L);
        NewDrPerm edit = drPerm("edit", 7L);
        // pre is a mutable HashSet, so the last assert can remove from it after the diff has
        // changed its members.
        Set<NewDrPerm> pre = new HashSet<>(Set.of(view, edit, drPerm("save", 8L)));
        Set<NewDrPerm> after = Set.of(drPerm("view", 9L), drPerm("audit", 4L), drPerm("save", 8L));

        // Pairs are matched by item: view moves from rule 5 to 9 (update, old id kept as name
        // "5"), edit is only before (delete, id 0, name "7"), audit is only after (add, name "0"),
        // and save with an unchanged rule is left out.
        Map<String, List<NewDrPerm>> diff = DrHelper.compareNewDrPerm(pre, after);
        NewDrPerm update = diff.get("updateList").get(0);
        assertEquals(List.of("view", 9L, "5"), List.of(update.getPermItemId(), update.getDataRuleId(), update.getDataRuleName()));
        NewDrPerm del = diff.get("delList").get(0);
        assertEquals(List.of("edit", 0L, "7"), List.of(del.getPermItemId(), del.getDataRuleId(), del.getDataRuleName()));
        NewDrPerm add = diff.get("addList").get(0);
        assertEquals(List.of("audit", 4L, "0"), List.of(add.getPermItemId(), add.getDataRuleId(), add.getDataRuleName()));
        assertEquals(List.of(1, 1, 1), List.of(diff.get("updateList").size(), diff.get("delList").size(), diff.get("addList").size()));
        // the caller's set still finds the objects the diff rewrote
        assertTrue(pre.contains(edit) && pre.remove(edit));
    }

    @Test
    void myAuthorizedCompareTypeOnFieldsOfControlledEntities() {
        FilterGrid grid = new FilterGrid();
        GetFilterFieldsParameter param = new GetFilterFieldsParameter(EntityMetadataCache.getDataEntityType("tst_drbill"));
        // The grid and the parameter are both expected to receive the authorized-orgs compare
        // type, on the org field only, named after the control type row Org.
        DrHelper.addCustomCompareType(grid, param);

        assertEquals(Set.of("org"), grid.getCustomCompareTypes().keySet());
        CompareType type = grid.getCustomCompareTypes().get("org").get(0);
        assertEquals("perm_myhasright_bos_org", type.getId());
        assertEquals("我有权的Org", type.getName().getLocaleValue());
        assertEquals(grid.getCustomCompareTypes(), param.getCustomCompareTypes());
    }

    /**
     * Writes the strict-mode setting as JSON into the base parameter of org 100, under a fixed
     * form id and app id.
     */
    private static void strictMode(String mode) {
        TestHost.sql("insert into t_bas_sysparaconsole (fid, fformid, fappid) values (1, 'bos_base_parameter', '83bfebc8000037ac')");
        TestHost.sql("insert into t_bas_sysparameter (fparamid, forgid, fdata) values (1, 100, ?)",
                "{\"datarule_strictmode\":\"" + mode + "\"}");
    }

    @Test
    void strictControlByBlackOrWhiteListOfBaseData() {
        // Before any parameter is written, no entity is under strict control.
        assertFalse(PermCommonUtil.needDataRuleStrictCtrl("bos_org"));

        // seed resets and reseeds the host, so this mode's parameter and list rows, which reuse
        // fid 1, go into a fresh host.
        seed();
        // Mode 2 behaves as a black list: only the listed bos_org is strict, and bos_user and
        // tst_drbill are not.
        strictMode("2");
        TestHost.sql("insert into t_perm_drctrl_blacklist (fid, fformnum) values (1, 'bos_org')");
        assertEquals("2", PermCommonUtil.getDataRuleStrictMode());
        assertTrue(PermCommonUtil.needDataRuleStrictCtrl("bos_org"));
        assertFalse(PermCommonUtil.needDataRuleStrictCtrl("bos_user"));
        assertFalse(PermCommonUtil.needDataRuleStrictCtrl("tst_drbill"));
        // an all-range rule lets nothing through on a strictly controlled entity, everything elsewhere
        DataRuleResult allRange = rule(null, false, null);
        allRange.getSingleResultList().get(0).setAllRangeFlag(true);
        // On the strictly controlled bos_org the all-range rule returns no orgs at all.
        assertEquals(0, orgsOf(PermCommonUtil.convertDataRuleResultToQFilter(allRange, USER, "app1", "bos_org")));

        seed();
        // Mode 1 behaves as a white list: the listed bos_org is exempt, bos_user is strict, and
        // bos_entityobject is expected not to be.
        strictMode("1");
        TestHost.sql("insert into t_perm_drctrl_whitelist (fid, fformnum) values (1, 'bos_org')");
        assertFalse(PermCommonUtil.needDataRuleStrictCtrl("bos_org"));
        assertTrue(PermCommonUtil.needDataRuleStrictCtrl("bos_user"));
        assertFalse(PermCommonUtil.needDataRuleStrictCtrl("bos_entityobject"));
        // Now exempt, bos_org lets the all-range rule see all four seeded orgs.
        assertEquals(4, orgsOf(PermCommonUtil.convertDataRuleResultToQFilter(allRange, USER, "app1", "bos_org")));
    }

    private static int orgsOf(QFilter filter) {
        return QueryServiceHelper.query("bos_org", "id", filter.toArray()).size();
    }

    @Test
    void nestAndMergeQFilters() {
        QFilter a = new QFilter("status", "=", "C");
        // Null entries are skipped and the remaining filters are each wrapped in parentheses and
        // joined with AND; an array holding only null yields null.
        assertEquals("(status = 'C') AND (org = 101)",
                PermQFilterHelper.nestQFilter(new QFilter[]{null, a, new QFilter("org", "=", 101L)}).toString());
        assertNull(PermQFilterHelper.nestQFilter(new QFilter[]{null}));

        // Id conditions are intersected: {1, 2, 3}, the id != 3 taken out of the AND, and {2, 3}
        // leave id in (2), listed after the non-id status condition.
        QFilter[] merged = PermQFilterHelper.mergeIdFilter(new QFilter("id", "in", List.of(1L, 2L, 3L)),
                new QFilter("status", "=", "C").and(new QFilter("id", "!=", 3L)), new QFilter("id", "in", new Long[]{2L, 3L}));
        assertEquals("[status = 'C', id in (2)]", Arrays.toString(merged));
        // ids that can never match give the single null-id filter
        assertEquals("[id is null]", Arrays.toString(PermQFilterHelper.mergeIdFilter(new QFilter("id", "in", List.of(1L)),
                new QFilter("id", "=", 2L))));
        // an id value of a type that cannot be read is kept as it is beside the merged ids
        assertEquals("[id in (1,2), id = 2]", Arrays.toString(PermQFilterHelper.mergeIdFilter(
                new QFilter("id", "in", List.of(1L, 2L)), new QFilter("id", "=", 2))));
    }

    @Test
    void filterADataSetByQFilter() throws Exception {
        // Bills 2 and 3 get the later create time and bills 1 and 4 the earlier one, so each time
        // filter splits the rows into those pairs.
        TestHost.sql("update t_perm_datarule set fcreatetime = ? where fid in (2, 3)", Timestamp.valueOf("2024-05-01 10:00:00"));
        TestHost.sql("update t_perm_datarule set fcreatetime = ? where fid in (1, 4)", Timestamp.valueOf("2023-05-01 10:00:00"));
        Date since = new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-01");
        // A Date value is compared with the timestamp column, while the equality filter uses a
        // Timestamp and is expected to match only bills 1 and 4.
        assertEquals(Set.of(2L, 3L), ids(PermCommonUtil.dateSetFilterByQfilter(bills(), new QFilter("fcreatetime", ">=", since))));
        assertEquals(Set.of(1L, 2L, 3L), ids(PermCommonUtil.dateSetFilterByQfilter(bills(), new QFilter("fstatus", "=", "C"))));
        assertEquals(Set.of(1L, 4L), ids(PermCommonUtil.dateSetFilterByQfilter(bills(),
                new QFilter("fcreatetime", "=", Timestamp.valueOf("2023-05-01 10:00:00")))));
    }

    /**
     * A raw query with database column names, which is why these filters use fcreatetime and
     * fstatus instead of entity field names.
     */
    private static DataSet bills() {
        return DB.queryDataSet("bills", DBRoute.base, "select fid, fstatus, fcreatetime from t_perm_datarule");
    }

    /**
     * Collects fid from each row into a sorted set for comparison with Set.of values.
     */
    private static Set<Long> ids(DataSet ds) {
        Set<Long> ids = new TreeSet<>();
        for (Row row : ds) {
            ids.add(row.getLong("fid"));
        }
        return ids;
    }
}
