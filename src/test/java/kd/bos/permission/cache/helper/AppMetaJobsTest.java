/*
 * Exercises the app and cloud lookup helpers against rows written into the metadata and permission
 * tables through TestHost.sql. Each test starts from a host reset for user 1, inserts apps and
 * clouds with the two helper methods, then compares what AppHelper, CloudHelper and PermCommonUtil
 * return with the seeded rows. The static created counter is shared by every app insert, so each
 * app gets a later creation time than the one inserted before it. System properties that a test
 * sets are cleared in a finally block so they do not reach the later asserts or other tests.
 */
package kd.bos.permission.cache.helper;

import static kd.bos.permission.TestHost.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.permission.TestHost;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.util.PermCommonUtil;

class AppMetaJobsTest {

    @BeforeEach
    void setUp() {
        // Runs before each test, so the rows a test inserts are seeded against a freshly reset
        // host whose current user id is 1.
        TestHost.reset(1L);
    }

    /**
     * Incremented on every app insert and used as a seconds offset from a fixed base timestamp, so
     * creation times are distinct and increasing; it is static and nothing here resets it, so it
     * keeps growing across tests.
     */
    private static int created;

    /**
     * masterId ties an extension app to its original app, and is null or empty for an original;
     * the Chinese name row is written only when zhName is non-null.
     */
    private static void app(String id, String number, String masterId, String cloudId, String zhName) {
        sql("insert into t_meta_bizapp (fid, fnumber, fmasterid, fbizcloudid, fcreatedate)"
                + " values (?, ?, ?, ?, dateadd(second, ?, timestamp '2024-01-01 00:00:00'))",
                id, number, masterId, cloudId, ++created);
        if (zhName != null) {
            sql("insert into t_meta_bizapp_l (fid, flocaleid, fname) values (?, 'zh_CN', ?)", id, zhName);
        }
    }

    @Test
    void extensionAppsFoldOntoTheirOriginal() {
        app("A", "a", null, "C1", "Sales");
        app("B", "b", "A", "C1", "Sales ext");
        // X has an empty master id and no name row; the asserts below treat it as an original app
        // and expect its number to serve as its name.
        app("X", "x", "", "C1", null);

        // Only B is passed in, yet the expected map also holds A and X mapped to themselves, so
        // the relation covers every app and the argument does not narrow it.
        assertEquals(Map.of("A", "A", "B", "A", "X", "X"), AppHelper.getExtAppAndOrgnlAppRel(Set.of("B")));
        // The unknown id Q still gets an entry, with an empty string as its original number.
        assertEquals(Map.of("B", "a", "Q", ""), AppHelper.getAppIdOriNumMap(Set.of("B", "Q")));
        assertEquals(Map.of("A", Set.of("A", "B")), AppHelper.getOri2ExtAppIdMap(Set.of("A")));
        assertEquals("Sales", AppHelper.getAllAppIdNameMap().get("A"));
        assertEquals("x", AppHelper.getAllAppIdNameMap().get("X"));
        // The current app is found by app number: "a" gives A, and an unknown number gives an
        // empty string rather than null.
        assertEquals("A", AppHelper.getCurAppId("anyform", "a"));
        assertEquals("", AppHelper.getCurAppId("anyform", "nosuchapp"));
        // Y is added after the relation was first read; the two-argument call is expected to miss
        // it, while the call passing true returns its original X.
        app("Y", "y", "X", "C1", null);
        assertEquals(null, AppHelper.getExtAppAndOrgnlAppRel(Set.of("B")).get("Y"));
        assertEquals("X", AppHelper.getExtAppAndOrgnlAppRel(Set.of("B"), true).get("Y"));
    }

    @Test
    void appLookupsThroughTheOrmAndDataSets() {
        app("A", "a", null, "C1", "Sales");
        app("B", "b", "A", "C1", "Sales ext");
        // B gets type '2'; below, B is expected to drop out of the id/number maps that list only
        // A, yet to stay in getAppNumIdMap.
        sql("update t_meta_bizapp set ftype = '2' where fid = 'B'");
        // A's runtime row is flagged as an all-user app, which is why getAllUserAppIds is expected
        // to return only A.
        sql("insert into t_meta_appruntime (fid, fappid, falluserapp) values ('A', 'a', '1')");
        sql("insert into t_meta_appruntime_l (fid, flocaleid, fname) values ('A', 'zh_CN', 'Sales run')");

        assertEquals(Map.of("A", "a"), AppHelper.getAllAppIdNumberMap());
        assertEquals(Map.of("a", "A"), AppHelper.getAllAppNumberIdMap(null));
        assertEquals(Map.of("a", "A", "b", "B"), AppHelper.getAppNumIdMap(null));
        assertEquals("Sales", AppHelper.getAppInfoMap(Map.of("appIdSet", Set.of("A"))).get("A").get("name"));
        assertEquals(Set.of("a"), AppHelper.getAppMap(Set.of("Sales"), "name").get("Sales").stream()
                .map(kd.bos.permission.model.perm.App::getAppNumber).collect(Collectors.toSet()));
        assertEquals("Sales ext", AppHelper.getAppMap(Set.of("B")).get("B").getAppName());
        assertEquals(Set.of("A", "B"), Set.copyOf(PermCommonUtil.getExtAppByAppId(List.of("A"))));
        assertEquals(List.of("A"), PermCommonUtil.getAllUserAppIds());
        assertEquals(Map.of("A", "Sales run"), AppHelper.getAppRuntimeIdNameMap(null));
        // The sequence is written after the earlier lookups; getAppSeqStr is expected to give 3
        // for app number a, the passed default 7 for an unknown number, and 0 when the default is
        // empty.
        sql("update t_meta_bizapp set fseq = 3 where fid = 'A'");
        Map<String, AppInfo> all = AppMetadataCache.getAllAppInfo();
        assertEquals(List.of("3", "7", "0"), List.of(AppHelper.getAppSeqStr(all, "7", "a"), AppHelper.getAppSeqStr(all, "7", "zz"),
                AppHelper.getAppSeqStr(all, "", "zz")));
        assertEquals(null, AppHelper.getMetaAppInfo("zz"));
        // The app data set is expected to hold a single row for B, carrying its original's id and
        // number together with B's own name.
        try (DataSet ds = AppHelper.getAppDataSet(null)) {
            Row row = ds.next();
            assertEquals("A", row.getString("oriAppId"));
            assertEquals("a", row.getString("oriAppNum"));
            assertEquals("Sales ext", row.getString("appName"));
            assertEquals(false, ds.hasNext());
        }
        try (DataSet ds = AppHelper.getAppIdOriMapDataSet(null)) {
            Map<String, String> rel = new HashMap<>();
            ds.forEach(r -> rel.put(r.getString("appId"), r.getString("oriAppId")));
            assertEquals(Map.of("A", "A", "B", "A"), rel);
        }
    }

    private static void cloud(String id, String number, String zhName, String enName) {
        sql("insert into t_meta_bizcloud (fid, fnumber) values (?, ?)", id, number);
        sql("insert into t_meta_bizcloud_l (fid, flocaleid, fname) values (?, 'zh_CN', ?)", id, zhName);
        if (enName != null) {
            sql("insert into t_meta_bizcloud_l (fid, flocaleid, fname) values (?, 'en_US', ?)", id, enName);
        }
    }

    @Test
    void cloudsAndTheirAppsInTheRequestLanguage() {
        cloud("C1", "fin", "财务云", "Finance");
        cloud("C2", "hr", "人力云", null);
        app("A", "a", null, "C1", "Sales");
        app("H", "h", null, "C2", "Staff");
        // English is requested: C1 has an English name row and is shown by it, while C2 has only a
        // Chinese name and is expected to fall back to that.
        RequestContext.get().setLang(Lang.en_US);

        assertEquals(Map.of("C1", "Finance", "C2", "人力云"), CloudHelper.getAllCloudIdNameMap());
        assertEquals(Map.of("C1", "fin", "C2", "hr"), CloudHelper.getCloudIdAndNum());
        assertEquals(Map.of("C2", "hr"), CloudHelper.getCloudIdAndNumMap(Set.of("C2")));
        assertEquals("人力云", CloudHelper.getCloudMap(Set.of("H")).get("H").getCloudName());
        assertEquals("Finance", CloudHelper.getCloudMap(null).get("A").getCloudName());
        Map<String, String> names = new HashMap<>();
        try (DataSet ds = CloudHelper.getCloudDataSet()) {
            ds.forEach(r -> names.put(r.getString("cloudId"), r.getString("cloudName")));
        }
        assertEquals(Map.of("C1", "Finance", "C2", "人力云"), names);
        App h = CloudHelper.getCloudAppIdSetMap(null).get("C2").iterator().next();
        assertEquals(List.of("H", "h", "hr"), List.of(h.getAppId(), h.getAppNumber(), h.getCloudNumber()));
        // The cloud info of an app is packed as cloud id, number and name joined by "|".
        assertEquals("C2|hr|人力云", AppHelper.getAppCloudInfo(null).get("H"));
        assertEquals(Map.of("A", "C1"), AppHelper.getCloudAppIdMap(Set.of("A")));
        assertEquals(Set.of("h"), AppHelper.getOriAppSet(Set.of("C2")).stream()
                .map(App::getAppNumber).collect(Collectors.toSet()));
    }

    @Test
    void allUserAppEntitiesAndBlackLists() {
        app("A", "a", null, "C1", "Sales");
        app("B", "b", null, "C1", "Buy");
        sql("insert into t_perm_alluserappent (fappid, fentitynum) values ('A', 'e1'), ('A', 'e2'), ('B', 'e1')");
        sql("insert into t_meta_entityblacklist (fappnum, fentitynum, fproduct) values ('a', 'e3', 0), ('b', 'e4', 1), ('', 'e5', 0)");
        // The blacklist value repeats A inside quoted, comma-separated ids; the expected result is
        // the deduplicated set {A, B}.
        System.setProperty("runmode.appIdBlacklist", "'A','B','A'");
        System.setProperty("product.disVisitField.e1", "f1,f2");
        // Both properties are read inside the try; once cleared, the later getAppIdFromBlacklist
        // call is expected to return an empty set.
        try {
            assertEquals(Set.of("A", "B"), AppHelper.getAppIdFromBlacklist());
            assertEquals(List.of("f1", "f2"), PermCommonUtil.getFieldKeysFromStdBlackList("e1"));
        } finally {
            System.clearProperty("runmode.appIdBlacklist");
            System.clearProperty("product.disVisitField.e1");
        }
        assertEquals(Map.of("A", Set.of("e1", "e2"), "B", Set.of("e1")), AppHelper.getAllUserAppEntMap());
        Map<String, List<String>> appEnts = PermCommonUtil.getCheckPermAllUserAppEntMap();
        assertEquals(Set.of("e1", "e2"), Set.copyOf(appEnts.get("A")));
        assertEquals(List.of("e1"), appEnts.get("B"));
        assertEquals(Set.of("A", "B"), Set.copyOf(PermCommonUtil.getCheckPermAllUserAppIdList()));
        assertEquals(Set.of("e1", "e2"), PermCommonUtil.getCheckPermAllUserEntNumSet());
        // Only e3 is expected: its app number a maps to app A with fproduct 0, while b's row has
        // fproduct 1 and the e5 row has an empty app number.
        assertEquals(Map.of("A", Set.of("e3")), PermCommonUtil.getRunModeBlackList_AppEntMap());
        assertEquals(Set.of(), AppHelper.getAppIdFromBlacklist());
        assertEquals(true, PermCommonUtil.isEnableProductSetting());
        assertEquals(List.of(), PermCommonUtil.getAppIdsFromStdBlackList());
    }

    @Test
    void menusOfFormsNotPublishedInTheListedClouds() {
        app("A", "myapp", null, "CX", null);
        // S is placed in a fixed cloud id that is also inserted below, and its deploy status is
        // changed later to switch the result.
        app("S", "std", null, "83bfebc800000bac", null);
        sql("insert into t_meta_bizcloud (fid, fnumber) values ('83bfebc800000bac', 'sys'), ('CX', 'x')");
        sql("update t_meta_bizapp set fdeploystatus = '2' where fid = 'S'");
        sql("insert into t_meta_formdesign (fid, fnumber, fbizappid) values ('F1', 'f1', 'A'), ('F2', 'f2', 'A'), ('F3', 'f3', 'S')");
        sql("insert into t_meta_menuruntime (fid, fformid, fappid) values ('m1', 'f1', 'myapp'), ('m2', 'f2', 'myapp'),"
                + " ('m3', 'f3', 'myapp'), ('m4', ' ', 'myapp'), ('m5', 'f2', 'other')");
        sql("insert into t_perm_bizobjapp (fbizappid, fbizobjid) values ('S', 'f1'), ('A', 'f2')");

        // With S at deploy status '2', only m2 is expected from the myapp menus; m4 has a blank
        // form id and m5 belongs to another app number.
        assertEquals(List.of("m2"), PermCommonUtil.getNotPublishedMenuIdByAppNum("myapp"));
        // Changing only S's deploy status to '1' empties the result, so that status decides which
        // of these menus are returned.
        sql("update t_meta_bizapp set fdeploystatus = '1' where fid = 'S'");
        assertEquals(List.of(), PermCommonUtil.getNotPublishedMenuIdByAppNum("myapp"));
    }
}
