package kd.bos.permission.cache.util;

import static kd.bos.permission.TestHost.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.permission.TestHost;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.servicehelper.log.LogServiceHelper;

class MiscJobsTest {

    @BeforeEach
    void setUp() {
        TestHost.reset(1L);
    }

    @Test
    void j72_switchesAndParametersAndTheKernelPublicKey() {
        assertTrue(PermCommonUtil.isEnableSysAuthority());
        assertEquals("", PermCommonUtil.getKmsPublicKey());
        PermCommonUtil.saveKmsPublicKey("PK1");
        TestHost.as(1L);
        assertEquals("PK1", PermCommonUtil.getKmsPublicKey());
        sql("update t_bas_sysparameter set fdata = ?",
                "{\"enablepermlog\":true,\"isenablesinglebizrole\":\"TRUE\",\"enableforcedatarule\":\"yes\",\"datarule_merge\":\"2\",\"sysauthority\":false}");
        TestHost.as(1L);
        assertTrue(PermCommonUtil.isEnablePermLog());
        assertTrue(PermCommonUtil.isEnableSingleBizRole());
        assertFalse(PermCommonUtil.isEnableForceUseDataRule());
        assertFalse(PermCommonUtil.isEnableNoPermBtnHide());
        assertTrue(PermCommonUtil.hasEnabledDataRuleLoadCorrect());
        assertFalse(PermCommonUtil.isEnableSysAuthority());
        assertNull(PermCommonUtil.getParameterFromCache("kms_public_key"));

        assertTrue(PermCommonUtil.hasEnableOldDataRule());
        assertTrue(PermCommonUtil.hasEnableOldAdmin());
        sql("insert into t_perm_olddataruleenable (fid, fenable_olddatarule, fenable_roledr_newmodel) values (1, '0', '1')");
        assertFalse(PermCommonUtil.hasEnableOldDataRule());
        assertTrue(PermCommonUtil.hasEnableRoleDataRuleNewModel());
        assertFalse(PermCommonUtil.isSingleOrg());
    }

    @Test
    void j72_customParametersFallBackToTheirDefaults() {
        System.setProperty("bos_perm_grprefvaluemaxcount", "25");
        System.setProperty("j72_flag", "on");
        try {
            assertEquals(25, PermCommonUtil.getGrpRefValueMaxCount());
            assertFalse(PermCommonUtil.hasEnabledSomethingBySysCustomParam("j72_flag", true));
            assertTrue(PermCommonUtil.hasEnabledSomethingBySysCustomParam("j72_unset", true));
            assertEquals("d", PermCommonUtil.getValueBySysCustomParam("j72_unset", "d"));
        } finally {
            System.clearProperty("bos_perm_grprefvaluemaxcount");
            System.clearProperty("j72_flag");
        }
        assertEquals(10000, PermCommonUtil.getGrpRefValueMaxCount());
        assertTrue(PermCommonUtil.permEnableEntityOperservice(Map.of("PERM_ENABLE_ENTITY_OPERSERVICE", "1")));
        assertFalse(PermCommonUtil.permEnableEntityOperservice(Map.of("PERM_ENABLE_ENTITY_OPERSERVICE", "true")));
    }

    @Test
    void j73_aSecondHolderIsRefusedUntilTheMutexIsReleased() {
        assertTrue(PermCommonUtil.requireOneMutex("9", "U9", "100", "bos_user", "modify", false, "test"));
        TestHost.as(2L);
        assertFalse(PermCommonUtil.requireOneMutex("9", "U9", "100", "bos_user", "modify", false, "test"));
        assertFalse(PermCommonUtil.requireOneMutex("9", "U9", "100", "bos_user", "delete", true, "test"));
        assertTrue(PermCommonUtil.requireOneMutex("9", "U9", "100", "bos_user", "delete", false, "test"));
        PermCommonUtil.releasOneMutex("9", "delete", "bos_user", "100");
        TestHost.as(1L);
        PermCommonUtil.releasOneMutex("9", "modify", "bos_user", "100");
        TestHost.as(2L);
        assertTrue(PermCommonUtil.requireOneMutex("9", "U9", "100", "bos_user", "modify", true, "test"));
        PermCommonUtil.releasOneMutex("9", "modify", "bos_user", "100");
    }

    @Test
    void j74_operationLogRecordsTheActionAndItsApp() {
        LogServiceHelper.clearLogs();
        sql("insert into t_meta_bizapp (fid, fnumber) values ('APP1', 'secm')");
        sql("insert into t_meta_formdesign (fid, fnumber, fbizappid) values ('F1', 'perm_role', 'APP2')");
        sql("insert into t_meta_entity (fnumber, fkey, fdata) values ('perm_role', 'Operations', ?)",
                "[{\"key\":\"save\",\"type\":\"save\",\"name\":{\"zh_CN\":\"Save\"}}]");
        PermCommonUtil.addLog("assign", "Assign", "perm_role", "R-1", "1", null, null, null, null, "granted", null, "10.0.0.1", "secm");
        PermCommonUtil.addLog("save", "saved", "perm_role", null, null);
        List<OpLogAppInfo> logs = LogServiceHelper.getLogs();
        OpLogAppInfo first = logs.get(0);
        assertEquals(Arrays.asList("assign", "Assign", "APP1", "R-1", "granted", "10.0.0.1", "web", 1L),
                Arrays.asList(first.getOpKey(), first.getOpName(), first.getBizAppID(), first.getKeyWord(),
                        first.getOpDescription(), first.getClientIP(), first.getClientType(), first.getUserID()));
        assertEquals(Arrays.asList("save", "Save", "APP2"),
                Arrays.asList(logs.get(1).getOpKey(), logs.get(1).getOpName(), logs.get(1).getBizAppID()));
    }

    @Test
    void j75_displayObjectsForEachSetOfIds() {
        sql("insert into t_sec_user (fid, fnumber, ftruename) values (5, 'u5', 'Ann')");
        sql("insert into t_perm_role (fid, fnumber, fname) values ('R1', 'r1', 'Clerk')");
        sql("insert into t_perm_permitem values ('P1', 'view')");
        sql("insert into t_meta_bizapp (fid, fnumber) values ('APP1', 'secm')");
        sql("insert into t_meta_mainentityinfo (fid) values ('e1')");
        GetBaseDataDynMapReq req = new GetBaseDataDynMapReq();
        req.setUserIdSet(Set.of(5L, 6L));
        req.setComRoleIdSet(Set.of("R1"));
        req.setPermItemIdSet(Set.of("P1"));
        req.setAppIdSet(Set.of("APP1"));
        req.setEntNumSet(Set.of("e1"));
        GetBaseDataDynMapResp resp = PermCommonUtil.getBaseDataDynMap(req);
        assertEquals("Ann", resp.getUserDynMap().get(5L).getString("name"));
        assertEquals(Set.of(5L), resp.getUserDynMap().keySet());
        assertEquals("r1", resp.getComRoleDynMap().get("R1").getString("number"));
        assertEquals("view", resp.getPermItemDynMap().get("P1").getString("number"));
        assertEquals("secm", resp.getAppDynMap().get("APP1").getString("number"));
        assertEquals(Set.of("e1"), resp.getEntDynMap().keySet());
        assertTrue(resp.getOrgDynMap().isEmpty() && resp.getAdmGrpDynMap().isEmpty());
    }

    @Test
    void j80_smallSharedHelpers() {
        assertEquals(List.of("a", "b"), PermCommonUtil.str2List("a,,b,"));
        assertEquals("a,b", PermCommonUtil.list2Str(List.of("a", "b")));
        assertEquals("", PermCommonUtil.list2Str(null));
        assertEquals("{\"a\":\"b\"}", PermCommonUtil.replaceBackSlach("{\\\\\\\"a\\\": \\\"b\\\"}".replace(": ", ":")));
        sql("insert into t_perm_bizrole (fid) values (3), (4)");
        assertEquals(Set.of(3L, 4L), PermCommonUtil.getFidLongSet("t_perm_bizrole"));
        assertEquals(Set.of(), PermCommonUtil.getFidLongSet("t_perm_bizrole; delete from t_perm_bizrole"));
        assertEquals(Set.of(), PermCommonUtil.getFidLongSet("t_perm_update"));
    }
}
