/*
 * Exercises PermCommonUtil, AppHelper and CheckPermObj against rows written straight into the test
 * database. The questions are which app an entity's permission is checked under, whether a form
 * binds function permission, when admin checks apply, and who may open admin and super-user pages.
 * Each test calls TestHost.reset with user 7 and then seeds tables through sql, so the rows and
 * the current user exist before any call under test. Later inserts, property changes and
 * TestHost.as change that state partway through a test.
 */
package kd.bos.permission.cache.util;

import static kd.bos.permission.TestHost.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.permission.TestHost;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.model.CheckPermObj;

class CheckPermAppJobsTest {

    /**
     * Used both as the fid of the enabled 'super' admin scheme row and as the value
     * cunrrentAdminStrategy is expected to return.
     */
    private static final long SUPER_ADMIN_SCHEME = 586817719983145984L;

    /**
     * Apps: A1 (original), A1X (extension of A1), A2 (ordinary), A3 (e1 is published there), A4 (all-user, its
     * menu opens f1). Form f1 shows entity e1, designed in A1X, owned by A1; e1 controls function permission
     * with items p1, p2. Form f2 shows entity e2 of A2, which does not.
     */
    private static void apps() {
        // Only A4 has falluserapp '1', and fmasterid ties the extension A1X to A1.
        sql("insert into t_meta_bizapp (fid, fnumber, fmasterid, falluserapp) values ('A1', 'app1', null, '0'),"
                + " ('A1X', 'app1x', 'A1', '0'), ('A2', 'app2', null, '0'), ('A3', 'app3', null, '0'), ('A4', 'app4', null, '1')");
        sql("insert into t_meta_menuruntime (fid, fformid, fappid) values ('m1', 'f1', 'A4')");
        sql("insert into t_meta_entitydesign (fid, fnumber, fbizappid) values ('D1', 'e1', 'A1X'), ('D2', 'e2', 'A2')");
        sql("insert into t_meta_formdesign (fid, fnumber, fentityid, fbizappid) values ('F1', 'f1', 'D1', 'A1X'), ('F2', 'f2', 'D2', 'A2')");
        sql("insert into t_meta_mainentityinfo (fid, fbizappid, fdentityid) values ('e1', 'A1', 'D1'), ('e2', 'A2', 'D2')");
        // This CtrlType JSON makes e1 control function permission and publishes it to A3; e2 has
        // no such row.
        sql("insert into t_meta_entity (fnumber, fkey, ftype, fdata) values ('e1', 'CtrlType', 1, '{\"controlFunction\":true,\"publishApps\":[\"A3\"]}')");
        // Two permission items on e1, so p2 is found and p3 is not in the checks below.
        sql("insert into t_perm_functionperm (fid, fentitytypeid, fpermitemid) values ('fp1', 'e1', 'p1'), ('fp2', 'e1', 'p2')");
    }

    @Test
    void appUnderWhichAnEntityIsChecked() {
        TestHost.reset(7);
        apps();

        // e1 is published to A3, so it is checked there when asked from A3. Asked from A2, which
        // neither owns nor publishes it, the owner A1 is used.
        assertEquals("A3", PermCommonUtil.getCheckPermAppId("A3", "e1"));
        assertEquals("A1", PermCommonUtil.getCheckPermAppId("A2", "e1"));
        assertEquals("A1", PermCommonUtil.getCheckPermAppId2("bos", "e1"));
        // From A4, whose menu opens f1, e1 maps to A4, while e2 keeps its own app A2.
        assertEquals(Map.of("e1", "A4", "e2", "A2"), PermCommonUtil.getCheckPermEntityAppMap("A4", List.of("e1", "e2")));
        assertEquals(Map.of("e1", "A1"), PermCommonUtil.getCheckPermEntityAppMap2("A2", List.of("e1")));
        // Only the owner and the publishing app come back; neither the extension A1X nor the menu
        // app A4 is returned for f1.
        assertEquals(Set.of("A1", "A3"), new HashSet<>(PermCommonUtil.getAllCheckPermAppIds("f1")));
        assertEquals("A1", PermCommonUtil.getAppIdFromSuspectedAppNum("app1"));
        sql("insert into t_perm_alluserappent (fappid, fentitynum) values ('A4', 'e1')");
        // Once e1 is listed for A4, the mapping reverses relative to getCheckPermEntityAppMap
        // above: the listed e1 goes to its owner A1 and the unlisted e2 goes to A4.
        assertEquals(Map.of("e1", "A1", "e2", "A4"), PermCommonUtil.getCheckPermEntityAppMap3New("A4", List.of("e1", "e2"), null));
    }

    @Test
    void permissionControlAndTheCheckedObject() {
        TestHost.reset(7);
        apps();

        assertTrue(PermCommonUtil.hasBindingFunctionPerm("f1"));
        assertTrue(PermCommonUtil.hasBindingFunctionPerm("f1", "p2"));
        assertFalse(PermCommonUtil.hasBindingFunctionPerm("f1", "p3"));
        // f2's entity e2 has no CtrlType row, so it binds no function permission.
        assertFalse(PermCommonUtil.hasBindingFunctionPerm("f2"));
        assertTrue(PermCommonUtil.isControlFunction("f1"));
        CheckPermObj obj = CheckPermObj.getCheckPermObj("f1");
        assertEquals("e1", obj.getCheckPermObjNum());
        // Layout checking is off while the system property is unset, so f1 is checked as its
        // entity e1.
        assertFalse(obj.isEnableLayoutCheckPerm());
        // The form f1 yields its entity number e1, and f2 yields nothing.
        assertEquals(List.of("e1"), PermCommonUtil.getHasBindPermFormNums(List.of("f1", "f2")));
        // A second form on the same design entity D1, used to see the effect of the layout switch.
        sql("insert into t_meta_formdesign (fid, fnumber, fentityid) values ('F9', 'kdtest_sample20240926b', 'D1')");
        System.setProperty("bos_perm_enable_LayoutCheckPerm", "true");
        // With the property on, that form is checked under its own number while keeping e1 as its
        // entity, and f1 still resolves to e1. The finally block clears the property so it cannot
        // leak into other tests.
        try {
            obj = CheckPermObj.getCheckPermObj("kdtest_sample20240926b");
            assertEquals("kdtest_sample20240926b", obj.getCheckPermObjNum());
            assertEquals("e1", obj.getEntityNum());
            assertEquals("e1", CheckPermObj.getCheckPermObj("f1").getCheckPermObjNum());
        } finally {
            System.clearProperty("bos_perm_enable_LayoutCheckPerm");
        }
        // A4 is the all-user app, so f1 and e1 skip the check there until they are listed in
        // t_perm_alluserappent. The insert below lists both and turns both answers around.
        assertTrue(AppHelper.notNeedCheckPermForEntityInApp("A4", "f1"));
        assertFalse(AppHelper.notNeedCheckPermForEntityInApp("A2", "f1"));
        assertTrue(PermCommonUtil.checkPermInAllUserApp("A4", "e1"));
        sql("insert into t_perm_alluserappent (fappid, fentitynum) values ('A4', 'f1'), ('A4', 'e1')");
        assertFalse(AppHelper.notNeedCheckPermForEntityInApp("A4", "f1"));
        assertFalse(PermCommonUtil.checkPermInAllUserApp("A4", "e1"));
    }

    @Test
    void whetherAdminChecksApplyAndTheAdminScheme() {
        TestHost.reset(7);
        apps();
        // The test expects an admin check for any entity of S1, even e2, which no admin domain
        // lists.
        sql("insert into t_meta_bizapp (fid, fnumber, fbizcloudid) values ('S1', 'sys1', '83bfebc800000bac')");
        sql("insert into t_perm_admindomain (fid, fnumber) values (1, 'd1')");
        // Admin domain 1 covers only entity e1 of app A1, which is why A1 with e1 needs an admin
        // check and A1 with e2 does not.
        sql("insert into t_perm_admindomainrange (fid, fentryid, fappid, fentitynum) values (1, 11, 'A1', 'e1')");
        sql("insert into t_perm_adminscheme (fid, fnumber, fenable) values (?, 'super', '1')", SUPER_ADMIN_SCHEME);

        assertTrue(PermCommonUtil.needCheckAdminPerm("S1", "e2"));
        assertTrue(PermCommonUtil.needCheckAdminPerm("A1", "e1"));
        assertFalse(PermCommonUtil.needCheckAdminPerm("A1", "e2"));
        assertTrue(PermCommonUtil.isAdminDomainApp("A1"));
        assertFalse(PermCommonUtil.isAdminDomainApp("A2"));
        // A1 is the only app named in any admin domain range.
        assertEquals(Set.of("A1"), PermCommonUtil.getAdminDomainAppIdNoCache(null));
        assertEquals(SUPER_ADMIN_SCHEME, PermCommonUtil.cunrrentAdminStrategy());
        assertTrue(PermCommonUtil.isSuperAdminStrategy());
        assertEquals(5, PermCommonUtil.getAdminLevelLimit());
        // Disabling the super scheme and enabling scheme 2 moves the strategy off super. The
        // admin_level_limit of 10 stored in the perm_param parameter is then expected to give a
        // limit of 8, read after TestHost.as(7).
        sql("update t_perm_adminscheme set fenable = '0'");
        sql("insert into t_perm_adminscheme (fid, fnumber, fenable) values (2, 'virtual', '1')");
        sql("insert into t_bas_sysparaconsole (fid, fformid, fappid) values (1, 'perm_param', '83bfebc8000037ac')");
        sql("insert into t_bas_sysparameter (fparamid, forgid, fdata) values (1, 0, '{\"admin_level_limit\":10}')");
        TestHost.as(7);
        assertEquals(8, PermCommonUtil.getAdminLevelLimit());
        assertFalse(PermCommonUtil.isSuperAdminStrategy());
    }

    @Test
    void adminAndSuperUserPagesAreGated() {
        TestHost.reset(7);
        sql("insert into t_perm_adminscheme (fid, fnumber, fenable) values (?, 'super', '1')", SUPER_ADMIN_SCHEME);
        // Before any group or super-user row exists, the message names no one.
        assertEquals("您无法使用该功能。", PermCommonUtil.validateOpenSuperUserPage());
        // Group 3 belongs to the super scheme and holds the super-user card permission. User 8 is
        // its member and is also the super user.
        sql("insert into t_perm_admingroup (fid, fnumber, fadminschemeid) values (3, 'g3', ?)", SUPER_ADMIN_SCHEME);
        sql("insert into t_perm_admingroupfunperm (fid, fusergroupid, fentitynum) values (1, 3, 'perm_superusercard')");
        sql("insert into t_perm_useradmingroup (fuserid, fusergroupid) values (8, 3)");
        sql("insert into t_sec_user (fid, fnumber, ftruename, fenable) values (8, 'ann', 'Ann', '1')");
        sql("insert into t_sec_user_l (fid, flocaleid, ftruename) values (8, 'zh_CN', 'Ann')");
        sql("insert into t_perm_superuser (fuserid) values (8)");

        PreOpenFormEventArgs open = new PreOpenFormEventArgs();
        // User 7 is in no admin group, so opening an admin page is cancelled with the admin
        // message.
        PermCommonUtil.showMesIfUserIsNotAdmin(open);
        assertTrue(open.isCancel());
        assertEquals("当前用户不是管理员，不能使用管理员功能。", open.getCancelMessage());
        // The super-user page message now names the super user by the localized true name from
        // t_sec_user_l.
        assertEquals("您无法使用该功能，只有“Ann”才可以使用。", PermCommonUtil.validateOpenSuperUserPage());
        assertFalse(PermCommonUtil.isSuperUser(7));

        // As user 8, the admin page opens and the super-user page check returns an empty message.
        TestHost.as(8);
        open = new PreOpenFormEventArgs();
        PermCommonUtil.showMesIfUserIsNotAdmin(open);
        assertFalse(open.isCancel());
        assertEquals("", PermCommonUtil.validateOpenSuperUserPage());
        assertTrue(PermCommonUtil.isSuperUser(8));
        // User 10 has no rows here, yet the open is expected not to be cancelled.
        TestHost.as(10);
        open = new PreOpenFormEventArgs();
        PermCommonUtil.showMesIfUserIsNotAdmin(open);
        assertFalse(open.isCancel());
    }
}
