package kd.bos.permission.cache.helper;

import static kd.bos.permission.TestHost.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.permission.TestHost;

class FormMetaJobsTest {

    @BeforeEach
    void setUp() {
        TestHost.reset(1L);
    }

    private static void app(String id, String number, String masterId) {
        sql("insert into t_meta_bizapp (fid, fnumber, fmasterid) values (?, ?, ?)", id, number, masterId);
    }

    /** An entity design row and its runtime row (the runtime id is the number). */
    private static void entity(String id, String number, String appId, String zhName) {
        sql("insert into t_meta_entitydesign (fid, fnumber, fbizappid, fmodeltype) values (?, ?, ?, 'BillFormModel')", id, number, appId);
        sql("insert into t_meta_formdesign (fid, fnumber, fentityid, fbizappid, fmodeltype) values (?, ?, ?, ?, 'BillFormModel')",
                id, number, id, appId);
        sql("insert into t_meta_mainentityinfo (fid, fbizappid, fdentityid, fmodeltype) values (?, ?, ?, 'BillFormModel')", number, appId, id);
        if (zhName != null) {
            for (String table : new String[] {"t_meta_entitydesign_l", "t_meta_formdesign_l"}) {
                sql("insert into " + table + " (fid, flocaleid, fname) values (?, 'zh_CN', ?)", id, zhName);
            }
            sql("insert into t_meta_mainentityinfo_l (fid, flocaleid, fname) values (?, 'zh_CN', ?)", number, zhName);
        }
    }

    @Test
    void j52_entitiesToTheAppsThatMayUseThem() {
        app("A", "a", null);
        app("AX", "ax", "A");
        app("B", "b", null);
        app("U", "u", null);
        sql("insert into t_meta_appruntime (fid, fappid, falluserapp) values ('U', 'u', '1')");
        entity("E1", "e1", "A", null);
        entity("E2", "e2", "B", null);
        entity("E3", "e3", "U", null);
        entity("E4", "e4", "B", null);
        sql("insert into t_meta_bizunitrelform (fbizappid, fformid) values ('AX', 'E1')");
        sql("insert into t_perm_bizobjapp (fbizappid, fbizobjid) values ('B', 'e2'), ('U', 'e2'), ('U', 'e3'), ('B', 'e4')");
        sql("insert into t_perm_alluserappent (fappid, fentitynum) values ('U', 'e3')");
        sql("insert into t_perm_functionperm (fid, fentitytypeid, fpermitemid, fdentitytypeid) values"
                + " ('1', 'e1', 'P', 'E1'), ('2', 'e2', 'P', 'E2'), ('3', 'e3', 'P', 'E3')");

        assertEquals(Map.of("E1", Set.of("A"), "E2", Set.of("B"), "E3", Set.of("U")), FormHelper.getEntAppMap());
        assertEquals(Map.of("e1", "A", "e2", "B"), FormHelper.getAppIdByFormNum(List.of("e1", "e2", "e1")));
    }

    @Test
    void j52_publishedAppsAndTheAppEntityDataSet() {
        app("A", "a", null);
        app("AX", "ax", "A");
        app("B", "b", null);
        entity("E1", "e1", "AX", "Order");
        entity("E2", "e2", "B", null);
        sql("insert into t_perm_ent (fentid, fentnum, fmodeltype) values ('E1', 'e1', 'BillFormModel'), ('E2', 'e2', 'BillFormModel')");
        sql("insert into t_meta_bizunitrelform (fbizappid, fformid) values ('AX', 'E1')");
        sql("insert into t_perm_bizobjapp (fbizappid, fbizobjid) values ('B', 'e2'), ('B', 'e1'), ('A', 'e2')");

        assertEquals(Map.of("B", Set.of("e1", "e2")), FormHelper.getPublishAppEntSetMap(Set.of("B"), null));
        assertEquals(Map.of("A", Set.of("e2"), "B", Set.of("e2")), FormHelper.getPublishAppEntSetMap(null, Set.of("e2")));
        assertEquals(Map.of("e1", "A", "e2", "B"), FormHelper.getPureOriEntAppIdMap(null));
        Set<String> rows = new java.util.HashSet<>();
        Map<String, Object> para = new java.util.HashMap<>();
        try (kd.bos.algo.DataSet ds = FormHelper.getEntDataSet(para)) {
            ds.forEach(r -> rows.add(r.getString("oriAppId") + "/" + r.getString("oriEntId") + "/" + r.getString("oriEntNum") + "/" + r.getString("entName")));
        }
        assertEquals(Set.of("A/E1/e1/Order", "B/E2/e2/ ", "B/E1/e1/Order", "A/E2/e2/ "), rows);
    }
}
