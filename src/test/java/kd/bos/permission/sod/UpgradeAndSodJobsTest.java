package kd.bos.permission.sod;

import static kd.bos.permission.TestHost.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.TestHost;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.AppendPermItemAuthUpgradeUtil;

class UpgradeAndSodJobsTest {

    @BeforeEach
    void setUp() {
        TestHost.reset(1L);
        CacheMrg.clearAllLocalCache();
    }

    private static String rows(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<String> out = new ArrayList<>();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    sb.append(i > 1 ? "," : "").append(rs.getString(i));
                }
                out.add(sb.toString());
            }
            return String.join(";", out);
        });
    }

    private static void app(String id, String masterId) {
        sql("insert into t_meta_bizapp (fid, fnumber, fmasterid, fbizcloudid, fdeploystatus, ftype) values (?, ?, ?, '83bfebc800000bac', '2', ?)",
                id, id.toLowerCase(), masterId, masterId == null ? "0" : "2");
    }

    private static void entity(String num, String appId) {
        sql("insert into t_meta_mainentityinfo (fid, fbizappid) values (?, ?)", num, appId);
        sql("insert into t_meta_entitydesign (fid, fnumber, fbizappid) values (?, ?, ?)", num + "_id", num, appId);
    }

    @Test
    void j68_copiesGrantsToTheNewPairInEveryTable() {
        app("A", null);
        entity("e_old", "A");
        entity("e_new", "A");
        sql("insert into t_perm_rolepermdetial values ('r1', 're1', 1, '1', 'P1', '0', 'e_old', 'A', 'role1')");
        sql("insert into t_perm_userpermdetail values ('u1', 5, 'bos_org', 7, '1', 'ue1', 1, '1', 'P1', 'e_old', 'A', '0', 0)");
        sql("insert into t_perm_bizroleperm values (11, 100, 1, 'P1', 'e_old', 'A')");
        sql("insert into t_perm_bizroledisperm values (12, 100, 1, 'P1', 'e_old', 'A')");
        sql("insert into t_perm_disfunperm values ('d1', 5, 7, 'P1', 'e_old', 'de1', 0, 'A', '0', 0, 'bos_org', '1')");
        sql("insert into t_perm_admingroupfunperm values (13, 50, 'A', 'P1', 'e_old')");
        List<Object[]> map = new ArrayList<>();
        map.add(new Object[]{"e_old", "P1", "e_new", "P2", new Long[]{900L}});

        AppendPermItemAuthUpgradeUtil.upgrade(map, new StringBuilder());
        AppendPermItemAuthUpgradeUtil.upgrade(map, null);

        assertEquals("r1,1,P2,A,role1", rows("select fid, fcontrolmode, fpermitemid, fbizappid, froleid from t_perm_rolepermdetial where fentitytypeid = 'e_new'"));
        assertEquals("u1,5,7,P2,0", rows("select fid, fuserid, fdimid, fpermitemid, fsource from t_perm_userpermdetail where fentitytypeid = 'e_new'"));
        assertEquals("100,P2,A", rows("select fid, fpermitemid, fbizappid from t_perm_bizroleperm where fentitytypeid = 'e_new'"));
        assertEquals("100,P2,A", rows("select fid, fpermitemid, fbizappid from t_perm_bizroledisperm where fentitytypeid = 'e_new'"));
        assertEquals("5,7,P2,de1", rows("select fuserid, forgid, fpermitemid, fentryid from t_perm_disfunperm where fentitytypeid = 'e_new'"));
        assertEquals("50,A,P2", rows("select fusergroupid, fappid, fpermitemid from t_perm_admingroupfunperm where fentitynum = 'e_new'"));
        assertEquals("900,A,e_new,P2", rows("select fentryid, fbizappid, fentitynum, fpermitemid from t_perm_adminschemedetail"));
    }

    @Test
    void j68_otherAppIsSkippedAndAFailedInsertRollsBackEveryTable() {
        app("A", null);
        app("B", null);
        entity("e_old", "A");
        entity("e_new", "A");
        entity("e_b", "B");
        sql("insert into t_perm_bizroledisperm values (12, 100, 1, 'P1', 'e_old', 'A')");
        sql("insert into t_perm_admingroupfunperm values (13, 50, 'A', 'P1', 'e_old')");
        List<Object[]> map = new ArrayList<>();
        map.add(new Object[]{"e_old", "P1", "e_b", "P2"});
        AppendPermItemAuthUpgradeUtil.upgrade(map, null);
        assertEquals("", rows("select fid from t_perm_admingroupfunperm where fentitynum = 'e_b'"));

        map.set(0, new Object[]{"e_old", "P1", "e_new", "P2", new Long[]{900L}});
        sql("alter table t_perm_bizroledisperm add constraint j68_fail check (fentitytypeid <> 'e_new')");
        StringBuilder info = new StringBuilder();
        try {
            assertThrows(Exception.class, () -> AppendPermItemAuthUpgradeUtil.upgrade(map, info));
        } finally {
            sql("alter table t_perm_bizroledisperm drop constraint j68_fail");
        }
        assertTrue(info.length() > 0);
        assertEquals("", rows("select fid from t_perm_admingroupfunperm where fentitynum = 'e_new'")
                + rows("select fentryid from t_perm_adminschemedetail"));
    }

    @Test
    void j69_rebuildsTheFunctionPermissionQueryTable() {
        app("A", null);
        app("X", "A");
        sql("insert into t_meta_entitydesign (fid, fnumber, fbizappid) values ('e1id', 'e1', 'X')");
        sql("insert into t_perm_functionperm values ('F1', 'e1', 'P1', 'e1id')");
        sql("insert into t_perm_functionperm values ('F2', 'e1', 'P2', 'e1id')");
        sql("insert into t_perm_bizobjapp values ('A', 'e1')");
        sql("insert into t_perm_functionpermquery (fid, fappid, fappnumber, fentitytypeid, fpermitemid, fenable, fsource) values (1, 'A', 'a', 'e1', 'P9', '1', '0')");
        sql("insert into t_perm_functionpermquery (fid, fappid, fappnumber, fentitytypeid, fpermitemid, fenable, fsource) values (2, 'A', 'a', 'e1', 'P2', '0', '0')");

        SODUtils.permItemUpgrade(true);

        assertEquals("A,a,P1,1,0;A,a,P1,1,1;A,a,P2,1,0;A,a,P2,1,1;A,a,P9,0,0",
                rows("select fappid, fappnumber, fpermitemid, fenable, fsource from t_perm_functionpermquery order by fpermitemid, fenable, fsource"));
    }

    @Test
    void j69_oneEntityRunTakesTheGivenApp() {
        app("A", null);
        sql("insert into t_perm_functionperm values ('F1', 'e1', 'P1', 'e1id')");
        sql("insert into t_perm_functionperm values ('F2', 'e2', 'P1', 'e2id')");
        new FuncPermQueryUpgrade().execute(false, "e1id", "a");
        new FuncPermQueryUpgrade().execute(false, "nothing");
        assertEquals("A,a,e1,1", rows("select fappid, fappnumber, fentitytypeid, fenable from t_perm_functionpermquery"));
    }
}
