/*
 * Integration tests for the permission module's upgrade and separation-of-duties helpers, run
 * against the database that TestHost sets up. Each test seeds rows with sql(), calls one entry
 * point (AppendPermItemAuthUpgradeUtil.upgrade, SODUtils or FuncPermQueryUpgrade), and then reads
 * the tables back through rows() as a single comparable string. The scan-job test drives the
 * job-form, page-cache and message-center objects through a full cycle: a job is registered,
 * refused at the limit, finished, sent to the background, and reported. setUp runs before each
 * test, so every test starts from the same reset host and emptied local caches.
 */
package kd.bos.permission.sod;

import static kd.bos.permission.TestHost.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.TestHost;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.AppendPermItemAuthUpgradeUtil;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.service.MessageCenterServiceImpl;

class UpgradeAndSodJobsTest {

    @BeforeEach
    void setUp() {
        // Both steps run before every test, so rows and cached data from one test cannot change
        // what another test sees.
        TestHost.reset(1L);
        CacheMrg.clearAllLocalCache();
    }

    /**
     * Flattens a result set into "col,col;col,col": commas between columns, semicolons between
     * rows, in the order the query returns them.
     */
    private static String rows(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<String> out = new ArrayList<>();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // JDBC columns start at 1. A NULL column comes back from getString as null,
                    // which StringBuilder appends as the text "null".
                    sb.append(i > 1 ? "," : "").append(rs.getString(i));
                }
                out.add(sb.toString());
            }
            // A query with no rows gives "", which the tests use to assert that nothing was
            // written.
            return String.join(";", out);
        });
    }

    /**
     * A null masterId gives ftype "0"; otherwise ftype is "2", for an app that names another as
     * its master. fnumber is the lower-cased id, so app "A" has number "a".
     */
    private static void app(String id, String masterId) {
        sql("insert into t_meta_bizapp (fid, fnumber, fmasterid, fbizcloudid, fdeploystatus, ftype) values (?, ?, ?, '83bfebc800000bac', '2', ?)",
                id, id.toLowerCase(), masterId, masterId == null ? "0" : "2");
    }

    private static void entity(String num, String appId) {
        sql("insert into t_meta_mainentityinfo (fid, fbizappid) values (?, ?)", num, appId);
        // The design row's fid is the number plus "_id", so "e_old" gets "e_old_id".
        sql("insert into t_meta_entitydesign (fid, fnumber, fbizappid) values (?, ?, ?)", num + "_id", num, appId);
    }

    @Test
    void copiesGrantsToTheNewPairInEveryTable() {
        app("A", null);
        app("X", "A");
        entity("e_old", "A");
        entity("e_new", "X");
        sql("insert into t_perm_rolepermdetial values ('r1', 're1', 1, '1', 'P1', '0', 'e_old', 'A', 'role1')");
        sql("insert into t_perm_userpermdetail values ('u1', 5, 'bos_org', 7, '1', 'ue1', 1, '1', 'P1', 'e_old', 'A', '0', 0)");
        sql("insert into t_perm_bizroleperm values (11, 100, 1, 'P1', 'e_old', 'A')");
        sql("insert into t_perm_bizroledisperm values (12, 100, 1, 'P1', 'e_old', 'A')");
        sql("insert into t_perm_disfunperm values ('d1', 5, 7, 'P1', 'e_old', 'de1', 0, 'A', '0', 0, 'bos_org', '1')");
        sql("insert into t_perm_admingroupfunperm values (13, 50, 'A', 'P1', 'e_old')");
        List<Object[]> map = new ArrayList<>();
        // One mapping row holds the old entity, the old perm item, the new entity, the new perm
        // item and the admin scheme entry ids. Here e_new belongs to X, whose master is A, the app
        // of e_old.
        map.add(new Object[]{"e_old", "P1", "e_new", "P2", new Long[]{900L}});

        AppendPermItemAuthUpgradeUtil.upgrade(map, new StringBuilder());
        // This second run passes a null log. Each assertion below expects exactly one row, so it
        // also checks that rerunning the copy adds no duplicates.
        AppendPermItemAuthUpgradeUtil.upgrade(map, null);

        assertEquals("r1,1,P2,A,role1", rows("select fid, fcontrolmode, fpermitemid, fbizappid, froleid from t_perm_rolepermdetial where fentitytypeid = 'e_new'"));
        assertEquals("u1,5,7,P2,0", rows("select fid, fuserid, fdimid, fpermitemid, fsource from t_perm_userpermdetail where fentitytypeid = 'e_new'"));
        assertEquals("100,P2,A", rows("select fid, fpermitemid, fbizappid from t_perm_bizroleperm where fentitytypeid = 'e_new'"));
        assertEquals("100,P2,A", rows("select fid, fpermitemid, fbizappid from t_perm_bizroledisperm where fentitytypeid = 'e_new'"));
        assertEquals("5,7,P2,de1", rows("select fuserid, forgid, fpermitemid, fentryid from t_perm_disfunperm where fentitytypeid = 'e_new'"));
        assertEquals("50,A,P2", rows("select fusergroupid, fappid, fpermitemid from t_perm_admingroupfunperm where fentitynum = 'e_new'"));
        // Unlike the other tables, the scheme detail row takes the new entity's app X rather than
        // A.
        assertEquals("900,X,e_new,P2", rows("select fentryid, fbizappid, fentitynum, fpermitemid from t_perm_adminschemedetail"));
    }

    @Test
    void otherAppIsSkippedAndAFailedInsertRollsBackEveryTable() {
        app("A", null);
        app("B", null);
        entity("e_old", "A");
        entity("e_new", "A");
        entity("e_b", "B");
        sql("insert into t_perm_bizroledisperm values (12, 100, 1, 'P1', 'e_old', 'A')");
        sql("insert into t_perm_admingroupfunperm values (13, 50, 'A', 'P1', 'e_old')");
        List<Object[]> map = new ArrayList<>();
        // e_b's app B is neither A nor an app whose master is A, so the first assertion expects
        // that no grant is copied for it. This row also has no scheme id element.
        map.add(new Object[]{"e_old", "P1", "e_b", "P2"});
        AppendPermItemAuthUpgradeUtil.upgrade(map, null);
        assertEquals("", rows("select fid from t_perm_admingroupfunperm where fentitynum = 'e_b'"));

        map.set(0, new Object[]{"e_old", "P1", "e_new", "P2", new Long[]{900L}});
        // The check constraint makes the insert into t_perm_bizroledisperm fail for e_new, partway
        // through the copy.
        sql("alter table t_perm_bizroledisperm add constraint upgrade_fail check (fentitytypeid <> 'e_new')");
        StringBuilder info = new StringBuilder();
        try {
            assertThrows(Exception.class, () -> AppendPermItemAuthUpgradeUtil.upgrade(map, info));
        } finally {
            sql("alter table t_perm_bizroledisperm drop constraint upgrade_fail");
        }
        assertTrue(info.length() > 0);
        // Both queries must be empty for the joined string to be "". So the admin-group rows and
        // the scheme detail for e_new are not left behind after the bizroledisperm insert fails.
        assertEquals("", rows("select fid from t_perm_admingroupfunperm where fentitynum = 'e_new'")
                + rows("select fentryid from t_perm_adminschemedetail"));
    }

    @Test
    void rebuildsTheFunctionPermissionQueryTable() {
        app("A", null);
        app("X", "A");
        // e1 is designed in X, an extension of A, while t_perm_bizobjapp ties e1 to A. The
        // expected rows all carry A and its number "a".
        sql("insert into t_meta_entitydesign (fid, fnumber, fbizappid) values ('e1id', 'e1', 'X')");
        sql("insert into t_perm_functionperm values ('F1', 'e1', 'P1', 'e1id')");
        sql("insert into t_perm_functionperm values ('F2', 'e1', 'P2', 'e1id')");
        sql("insert into t_perm_bizobjapp values ('A', 'e1')");
        sql("insert into t_perm_functionpermquery (fid, fappid, fappnumber, fentitytypeid, fpermitemid, fenable, fsource) values (1, 'A', 'a', 'e1', 'P9', '1', '0')");
        sql("insert into t_perm_functionpermquery (fid, fappid, fappnumber, fentitytypeid, fpermitemid, fenable, fsource) values (2, 'A', 'a', 'e1', 'P2', '0', '0')");

        SODUtils.permItemUpgrade(true);

        // Sorted by item, enable flag and source. P1 is added and P2 is re-enabled, each once per
        // source 0 and 1. P9 has no t_perm_functionperm row and ends up disabled rather than
        // deleted.
        assertEquals("A,a,P1,1,0;A,a,P1,1,1;A,a,P2,1,0;A,a,P2,1,1;A,a,P9,0,0",
                rows("select fappid, fappnumber, fpermitemid, fenable, fsource from t_perm_functionpermquery order by fpermitemid, fenable, fsource"));
    }

    @Test
    void oneEntityRunTakesTheGivenApp() {
        app("A", null);
        sql("insert into t_perm_functionperm values ('F1', 'e1', 'P1', 'e1id')");
        sql("insert into t_perm_functionperm values ('F2', 'e2', 'P1', 'e2id')");
        // "e1id" matches the design id in F1's fourth column, and "a" is app A's number. The
        // single expected row shows that e2 is not touched.
        new FuncPermQueryUpgrade().execute(false, "e1id", "a");
        // An id that matches no function permission must add nothing, because only one row is
        // expected afterwards.
        new FuncPermQueryUpgrade().execute(false, "nothing");
        assertEquals("A,a,e1,1", rows("select fappid, fappnumber, fentitytypeid, fenable from t_perm_functionpermquery"));
    }

    /** The page plugin that started the scan: when the progress form closes it frees the slot and hands on. */
    static class ScanPlugin extends AbstractFormPlugin {
        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            // Return data is null when the progress form closes without data, and then no
            // registration is removed. Otherwise the "taskinfo" JSON carries the jobId whose slot
            // is freed.
            if (e.getReturnData() instanceof Map<?, ?> m) {
                SODUtils.removePermSodTask(JSON.parseObject((String) m.get("taskinfo")).getString("jobId"));
            }
            SODUtils.taskClosedCallBack(getView(), e, true, null);
        }
    }

    /**
     * Assumes at least one job was dispatched; with an empty list get(-1) throws.
     */
    private static String lastJob() {
        List<JobFormInfo> jobs = JobForm.dispatched();
        return jobs.get(jobs.size() - 1).getJobInfo().getId();
    }

    @Test
    void scanJobRunsUnderTheLimitAndReportsWhenDone() {
        sql("insert into t_bas_sysparaconsole (fid, fformid, fappid) values (1, 'perm_sod_report', 'secm')");
        // The limit is stored as the string "1" here and as the number 1 in
        // registrationsOlderThanADay, so both forms are exercised.
        sql("insert into t_bas_sysparameter (fparamid, forgid, fdata) values (1, 0, '{\"permsodtasklimit\":\"1\"}')");
        sql("insert into t_meta_mainentityinfo (fid, fbizappid) values ('perm_sod_report', 'secmapp')");
        MessageCenterServiceImpl.clearOutbox();
        ScanPlugin plugin = new ScanPlugin();
        FormView view = new FormView();
        plugin.setView(view);

        // A null result means the task was accepted and a job was dispatched.
        assertNull(SODUtils.addPermSodTask(plugin, 5L));
        JobFormInfo job = JobForm.dispatched().get(JobForm.dispatched().size() - 1);
        assertEquals("kd.bos.permission.service.sod.PermSodTask", job.getJobInfo().getTaskClassname());
        assertEquals(List.of(5L), job.getJobInfo().getParams().get("id"));
        // With the limit of 1 taken, the call returns a refusal text. The assertions check that
        // this text is also shown on the view and that no new job is dispatched.
        String refused = SODUtils.addPermSodTask(plugin, 6L);
        assertNotNull(refused);
        assertEquals(refused, view.getMessages().get(0).text());
        assertEquals(job.getJobInfo().getId(), lastJob());
        // Finishing the job opens the result-confirm form with the task id as its "task"
        // parameter.
        TaskInfo first = JobForm.finish(lastJob());
        assertEquals(first.getId(), view.getShownForms().get(0).getCustomParams().get("task"));
        assertEquals(SODUtils.PERM_SOD_RESULTCONFIRM, view.getShownForms().get(0).getFormId());

        // sent to the background: the page remembers it and the message follows when the task ends
        assertNull(SODUtils.addPermSodTask(plugin, 7L));
        job = JobForm.dispatched().get(JobForm.dispatched().size() - 1);
        // Closing with null return data sets RUN_STATUS to "1" in the page cache. The job keeps
        // its slot, so task 8 is refused.
        JobForm.close(job.getJobInfo().getId(), null);
        assertEquals("1", view.getPageCache().get(SODUtils.RUN_STATUS));
        assertNotNull(SODUtils.addPermSodTask(plugin, 8L));
        TaskInfo second = new TaskInfo();
        second.setId("t2");
        second.setJobId(job.getJobInfo().getId());
        second.setTaskEnd(true);
        // Return data with a finished task makes ScanPlugin free the slot by jobId. The message
        // then goes out to user 1 with source secmapp, the app of perm_sod_report seeded above,
        // and a URL filtered on task t2.
        job.getCloseCallBack().invoke(Map.of("taskinfo", JSON.toJSONString(second)));
        MessageInfo sent = MessageCenterServiceImpl.outbox().get(0);
        assertEquals(List.of(1L), sent.getUserIds());
        assertEquals("secmapp", sent.getSource());
        assertTrue(sent.getContentUrl().endsWith("taskFilter=t2"));
        assertNull(view.getPageCache().get(SODUtils.RUN_STATUS));
        // Accepted again because the callback above removed the job's registration.
        assertNull(SODUtils.addPermSodTask(plugin, 9L));
        JobForm.close(lastJob(), null);
    }

    private static void seedRules() {
        sql("insert into t_perm_permitem values ('P1', 'view')");
        sql("insert into t_perm_permitem_l values ('P1', 'zh_CN', 'View')");
        sql("insert into t_perm_permitem values ('P2', 'modify')");
        sql("insert into t_perm_permitem_l values ('P2', 'zh_CN', 'Modify')");
        sql("insert into t_meta_mainentityinfo (fid) values ('e1')");
        sql("insert into t_meta_mainentityinfo_l values ('e1', 'zh_CN', 'Order')");
        sql("insert into t_perm_functionperm values ('F1', 'e1', 'P1', 'e1id')");
        sql("insert into t_perm_functionperm values ('F2', 'e1', 'P2', 'e1id')");
        // Rule 1 has F1 as its main item and F2 as its mutex entry. Rule 2 differs from rule 1 in
        // its third column, '0' instead of '1'.
        sql("insert into t_perm_sod_rule values (1, 'R-1', '1', 0, 'F1')");
        sql("insert into t_perm_sod_ruleentry values (1, 1, 11, 'F2')");
        sql("insert into t_perm_sod_rule values (2, 'R-2', '0', 0, 'F2')");
    }

    @Test
    void ruleTextsAlongPathsRuleLoadingAndFilters() {
        seedRules();
        Map<String, Map<String, Object>> names = SODUtils.getItemNames("perm_sod_rule", List.of(1L, 2L),
                List.of("mainitem.entitytype", "mainitem.permitem", "number"), true);
        assertEquals(Set.of("1"), names.keySet());
        assertEquals("Order.View.R-1", names.get("1").get("name"));
        assertEquals("View", names.get("1").get("mainitem.permitem"));
        assertEquals(2, SODUtils.getItemNames("perm_sod_rule", List.of(1L, 2L), List.of("name"), false).size());

        // With both flags false, only rule 1 is loaded, and its entry exposes F2 as the mutex
        // item. With both flags true, both rules are loaded.
        Map<Object, DynamicObject> rules = SODUtils.getAllRules(false, false, null);
        assertEquals(Set.of(1L), rules.keySet());
        assertEquals("F2", rules.get(1L).getDynamicObjectCollection("entryentity").get(0).getDynamicObject("mutexitem").getPkValue());
        assertEquals(2, SODUtils.getAllRules(true, true, "number").size());

        QFilter filter = SODUtils.filterBuild("perm_sod_rule",
                "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"10\",\"value\":[{\"value\":\"R-2\"}]}]}");
        assertEquals(2L, BusinessDataServiceHelper.load("perm_sod_rule", "id", new QFilter[]{filter})[0].getPkValue());
        assertNull(SODUtils.filterBuild("perm_sod_rule", "{bad"));
        assertNull(SODUtils.filterBuild("perm_sod_rule", " "));
    }

    @Test
    void opensTheBillOrListBehindARow() {
        seedRules();
        FormView view = new FormView();
        // Row 1 is rule 1. The bill opened is its main item F1 from perm_functionperm, in view
        // status, with a page id built as the view's page id + "_F1".
        SODUtils.showView(view, new ListSelectedRow(1L), "perm_sod_rule", "perm_functionperm", "mainitem");
        SODUtils.showListForm(view, "perm_sod_report", Map.of("plan", 5L));
        BillShowParameter bill = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("F1", bill.getPkId());
        assertEquals(OperationStatus.VIEW, bill.getStatus());
        assertEquals(view.getPageId() + "_F1", bill.getPageId());
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(1);
        assertEquals("perm_sod_report", list.getBillFormId());
        assertEquals(5L, list.getCustomParams().get("plan"));
    }

    @Test
    void registrationsOlderThanADayAreFreed() {
        sql("insert into t_bas_sysparaconsole (fid, fformid, fappid) values (1, 'perm_sod_report', 'secm')");
        sql("insert into t_bas_sysparameter (fparamid, forgid, fdata) values (1, 0, '{\"permsodtasklimit\":1}')");
        // The cache value maps a job id to its registration time, 25 × 3,600,000 ms, so 25 hours
        // ago. That is past the one-day age at which the stale entry is dropped, so j1 fits under
        // the limit of 1.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(SODUtils.PERMSODTASK_ACTIONID, null)
                .put(RequestContext.get().getAccountId() + "perm_sod_reporttask",
                        "{\"old\":" + (System.currentTimeMillis() - 25 * 3600_000L) + "}");
        assertNull(SODUtils.addPermSodTask("j1"));
        // Registering the same job id again is accepted and takes no second slot, which is why j2
        // is then refused.
        assertNull(SODUtils.addPermSodTask("j1"));
        assertNotNull(SODUtils.addPermSodTask("j2"));
        SODUtils.removePermSodTask("j1");
        assertNull(SODUtils.addPermSodTask("j2"));
    }
}
