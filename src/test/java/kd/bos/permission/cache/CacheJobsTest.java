/*
 * Tests the shared permission cache in CacheMrg, in which each cache type name is a base name
 * joined to the current request's account id. The tests cover entries, loaded markers, prefix
 * clears and expiry, and which types clearAllCache drops, including a type that an IPermCacheExt
 * plug-in adds through the context class loader. They also cover targeted field-permission clears,
 * and check that cancelShowForm reaches FormConfigFactory only when a system parameter turns the
 * notice on. State is shared through static CacheMrg calls, the thread's RequestContext and the
 * TestHost database, so setUp calls TestHost.reset(1) before every test.
 */
package kd.bos.permission.cache;

import static kd.bos.permission.TestHost.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.permission.TestHost;
import kd.bos.permission.api.ext.IPermCacheExt;
import kd.bos.permission.cache.util.PermCommonUtil;

class CacheJobsTest {

    /** A cache plug-in the host registers: one extra type. */
    public static class Ext implements IPermCacheExt {
        @Override
        public List<String> registerCacheTypeList() {
            return List.of("EXT_TYPE");
        }
    }

    @BeforeEach
    void setUp() {
        TestHost.reset(1);
    }

    @Test
    void clearAllCacheDropsBuiltInAndPluginTypes() throws Exception {
        // Writes the standard META-INF/services provider file naming Ext, in a temporary directory
        // that the loader below puts on its path.
        Path dir = Files.createTempDirectory("ext");
        Path services = dir.resolve("META-INF/services/" + IPermCacheExt.class.getName());
        Files.createDirectories(services.getParent());
        Files.writeString(services, Ext.class.getName());
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        // The new loader delegates to the previous one, so Ext itself still resolves from the test
        // classpath and only the provider file is new.
        try (URLClassLoader cl = new URLClassLoader(new URL[] {dir.toUri().toURL()}, old)) {
            thread.setContextClassLoader(cl);
            // The plug-in type is visible only while the temporary loader is current, so the
            // lookup and clearAllCache both run inside the try.
            assertTrue(CacheMrg.getAllCacheTypes().containsKey("EXT_TYPE"));
            CacheMrg.putCache(CacheMrg.getType4UserRole(), "1_100", "R1");
            CacheMrg.putCache(CacheMrg.getType4UserOwnCommRoleIds(), "1", "[\"R1\"]");
            CacheMrg.putCache("EXT_TYPE", "k", "v");
            CacheMrg.putCache(CacheMrg.getType4HasEnableOldAdmin(), "k", "true");
            CacheMrg.putCache(CacheMrg.getType4ResetPwdByEmail(), "k", "1");

            CacheMrg.clearAllCache();
        } finally {
            // Restored in finally so that no later test sees the plug-in type, even if an
            // assertion above fails.
            thread.setContextClassLoader(old);
        }
        assertNull(CacheMrg.getCache(CacheMrg.getType4UserRole(), "1_100"));
        assertNull(CacheMrg.getCache(CacheMrg.getType4UserOwnCommRoleIds(), "1"));
        assertNull(CacheMrg.getCache("EXT_TYPE", "k"));
        // the old-admin flag and the mail throttle are not among the types cleared
        assertEquals("true", CacheMrg.getCache(CacheMrg.getType4HasEnableOldAdmin(), "k"));
        assertEquals("1", CacheMrg.getCache(CacheMrg.getType4ResetPwdByEmail(), "k"));
        // With clearHasEnableOldAdmin the old-admin flag is removed by its own call, not by
        // clearAllCache.
        CacheMrg.clearHasEnableOldAdmin();
        assertNull(CacheMrg.getCache(CacheMrg.getType4HasEnableOldAdmin(), "k"));
        // once per thread and account
        CacheMrg.putCache(CacheMrg.getType4HasEnableOldAdmin(), "k", "true");
        CacheMrg.clearHasEnableOldAdmin();
        assertEquals("true", CacheMrg.getCache(CacheMrg.getType4HasEnableOldAdmin(), "k"));
    }

    @Test
    void everyEntityTheClearNamesIsKnown() throws Exception {
        // Reads the private static entity list by reflection; each number must resolve to
        // metadata, and the number is the failure message so a bad entry is named.
        Field arr = CacheMrg.class.getDeclaredField("clearDataEntityArr");
        arr.setAccessible(true);
        for (String entity : (String[]) arr.get(null)) {
            assertNotNull(EntityMetadataCache.getDataEntityType(entity), entity);
        }
    }

    @Test
    void cacheTypesOfOtherAccountsStay() {
        String type = CacheMrg.getType4Role();
        // The role-type entry must survive both a reset and clearAllCache.
        CacheMrg.putCache(type, "R1", "x");
        TestHost.reset(1);
        CacheMrg.clearAllCache();
        assertEquals("x", CacheMrg.getCache(type, "R1"));
    }

    @Test
    void accountScopedEntriesLoadedMarkerAndExpiry() {
        String account = RequestContext.get().getAccountId();
        String type = CacheMrg.getType4UserRole();
        // Account-scoped names are built as base name, underscore, account id, for example
        // USER_ROLE plus "_" plus the id taken from the context.
        assertEquals(CacheMrg.USER_ROLE + "_" + account, type);
        assertEquals(CacheMrg.EXTRA_APPCHECKPERM + "_" + account, CacheMrg.getType4ExtraAppCheckPerm());
        assertEquals("", CacheMrg.getType4GetAppIdByFormNum());

        CacheMrg.putCache(type, "u1_a", "A");
        CacheMrg.putCache(type, Map.of("u10_b", "B", "u2_c", "C"));
        // Writes the DATA_LOADED marker, so a key can be known as loaded with no data, which
        // differs from a key that was never written (see the isNotLoaded check on "never").
        CacheMrg.loaded(type, "u3");
        assertEquals("A", CacheMrg.getCache(type, "u1_a"));
        String marker = CacheMrg.getCache(type, "u3");
        assertTrue(CacheMrg.isLoaded(marker));
        assertFalse(CacheMrg.isData(marker));
        assertTrue(CacheMrg.isData("A"));
        assertTrue(CacheMrg.isNotLoaded(CacheMrg.getCache(type, "never")));

        // Prefix "u1_" removes only "u1_a"; "u10_b" stays because its first three characters are
        // "u10", not "u1_".
        CacheMrg.clearCacheByPrekey(type, "u1_");
        assertEquals(Map.of("u10_b", "B", "u2_c", "C", "u3", CacheMrg.DATA_LOADED), CacheMrg.getCache(type));
        // Prefix "u" catches every remaining key, the loaded marker "u3" included, leaving the
        // type's map empty.
        CacheMrg.clearCacheWithPrefix(type, "u");
        assertTrue(CacheMrg.getMapByType(type).isEmpty());

        CacheMrg.putCache(type, "k", "v", 3600);
        // Expiring the type after zero removes an entry that was put with a lifetime of 3600.
        CacheMrg.expireAfter(type, 0);
        assertNull(CacheMrg.getCache(type, "k"));

        CacheMrg.putStrCache("plain", "p");
        assertEquals("p", CacheMrg.getStrCache("plain"));
    }

    @Test
    void noAccountFailsFast() {
        // A fresh RequestContext carries no account, and type names cannot be built without one,
        // so both getters must throw.
        RequestContext.set(new RequestContext());
        assertThrows(RuntimeException.class, CacheMrg::getType4UserRole);
        assertThrows(RuntimeException.class, () -> CacheMrg.getType("X"));
    }

    @Test
    void targetedClearsAfterAPermissionChange() {
        String objType = CacheMrg.getType4FieldPermObj();
        String permType = CacheMrg.getType4FieldPerm();
        // The value lists field-permission ids with a suffix: "fp9_1,fp7_0" names fp9 and fp7,
        // whose entries in the permission type are dropped along with the R1 entry.
        CacheMrg.putCache(objType, "R1_1", "fp9_1,fp7_0");
        CacheMrg.putCache(objType, "1_100_2_x", "fp8");
        CacheMrg.putCache(objType, "1_101_2", "fp8");
        CacheMrg.putCache(permType, "fp9_a", "x");
        CacheMrg.putCache(permType, "fp7_a", "w");
        CacheMrg.putCache(permType, "fp8_b", "y");
        CacheMrg.putCache(permType, "fp80_c", "z");

        FieldPermissionCache.removeRoleFieldPerm("R1");
        assertEquals(Map.of("1_100_2_x", "fp8", "1_101_2", "fp8"), CacheMrg.getCache(objType));
        assertEquals(Map.of("fp8_b", "y", "fp80_c", "z"), CacheMrg.getCache(permType));
        // Removing "fp8" drops "fp8_b" but keeps "fp80_c", so the match is on the id followed by
        // an underscore, not on the bare prefix.
        FieldPermissionCache.removeCache("fp8");
        assertEquals(Map.of("fp80_c", "z"), CacheMrg.getCache(permType));
        // The ids 1, 100 and "2" remove "1_100_2_x" only; "1_101_2" differs in the middle part and
        // stays.
        FieldPermissionCache.removeCache(1L, 100L, "2");
        assertEquals(Map.of("1_101_2", "fp8"), CacheMrg.getCache(objType));
        FieldPermissionCache.removeAllCache();
        assertTrue(CacheMrg.getCache(objType).isEmpty());
        assertTrue(CacheMrg.getCache(permType).isEmpty());

        String opType = CacheMrg.getType4OperationRuleObj();
        CacheMrg.putCache(opType, "1_app_ent_save", "r");
        OperationRuleObjCache.removeAllCache();
        assertNull(CacheMrg.getCache(opType, "1_app_ent_save"));
    }

    @Test
    void formRightsAreClearedOnlyWhenTheNoticeIsOn() {
        List<Long> users = List.of(1L, 2L);
        List<Map<String, String>> ents = List.of(Map.of("entity", "e1"));
        // Only calls recorded after this baseline count, since the recorder is shared with earlier
        // work.
        int before = FormConfigFactory.getRecordedCalls().size();
        // Without the system parameter, no call reaches FormConfigFactory.
        PermCommonUtil.cancelShowForm(users, ents, true);
        assertEquals(before, FormConfigFactory.getRecordedCalls().size());

        // Turns on the authoritychangenotice key in the system parameters so that later calls go
        // through.
        sql("insert into t_bas_sysparaconsole (fid, fformid, fappid) values (1, 'p', '83bfebc8000037ac')");
        sql("insert into t_bas_sysparameter (fparamid, forgid, fdata) values (1, 0, '{\"authoritychangenotice\":true}')");
        // The current context is set again before reading, the same step the role tests take
        // between a data change and a read.
        RequestContext.set(RequestContext.get());
        PermCommonUtil.cancelShowForm(users, ents, true);
        PermCommonUtil.cancelShowForm(users, List.of(), true);
        PermCommonUtil.cancelShowForm(users, List.of(), false);
        List<String> calls = FormConfigFactory.getRecordedCalls();
        // A non-empty entity list adds a data-rights call carrying the entities; an empty list
        // with true still adds a data-rights call without them; with false only form rights are
        // cancelled.
        assertEquals(List.of("cancelShowFormRights [1, 2]", "cancelShowFormDataRights [1, 2] [{entity=e1}]",
                "cancelShowFormRights [1, 2]", "cancelShowFormDataRights [1, 2]", "cancelShowFormRights [1, 2]"),
                calls.subList(before, calls.size()));
    }
}
