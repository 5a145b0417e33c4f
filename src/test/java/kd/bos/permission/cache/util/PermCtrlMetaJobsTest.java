/*
 * Checks how PermCommonUtil and FormHelper read an entity's permission control type from its
 * CtrlType JSON in t_meta_entity. That covers the dimension and its business object, the main and
 * assistant dimension fields, org functions and view schemes, and the t_perm_ent rows that mirror
 * this metadata. It also covers their failure records and the dimension values carried by records.
 * seed resets the host to user 1 and writes the DIM_ORG and DIM_A control types before each test.
 * ctrlType rewrites an entity's CtrlType row partway through a test so that later calls see the
 * new setting.
 */
package kd.bos.permission.cache.util;

import static kd.bos.permission.TestHost.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.TestHost;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class PermCtrlMetaJobsTest {

    private static final String BILL = "test_bill";

    @BeforeEach
    void seed() {
        TestHost.reset(1L);
        sql("insert into t_perm_ctrltype (fnumber, fbizobjectid, fseq, fsystreefilter, fname) values"
                + " ('DIM_ORG', 'bos_org', 1, '1', 'Org'), ('DIM_A', 'test_dima', 2, '0', 'A')");
    }

    private static void ctrlType(String entity, String json) {
        // Deletes every t_meta_entity row of that number, not only the CtrlType one, so the insert
        // leaves exactly one row for it.
        sql("delete from t_meta_entity where fnumber = ?", entity);
        sql("insert into t_meta_entity (fnumber, fkey, ftype, fdata) values (?, 'CtrlType', 1, ?)", entity, json);
    }

    /** test_bill controlled by org: main field org (function 01, view vs01), assistant field assistorg. */
    private static void billCtrl() {
        ctrlType(BILL, "{\"dimension\":\"DIM_ORG\",\"dataDimensionField\":\"org\",\"dataAssistDimensionField\":\"assistorg\","
                + "\"controlFunction\":true}");
    }

    /** The t_perm_ent rows as "column=value" maps, by entity number. */
    private static List<Map<String, String>> rows(String table) {
        // Orders by fentnum, so the table must have that column; test_bill sorts before
        // test_other. Column labels are lowercased and values trimmed, and a SQL null becomes the
        // text null.
        return DB.query(DBRoute.basedata, "select * from " + table + " order by fentnum", new Object[0], rs -> {
            List<Map<String, String>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), String.valueOf(rs.getObject(i)).trim());
                }
                rows.add(row);
            }
            return rows;
        });
    }

    @Test
    void dimTypeOrgFieldOrgFunctionAndViewSchemeOfAnEntity() {
        billCtrl();
        // The returned array is longer than two, so only its first two items, dimension and
        // business object, are compared.
        assertEquals("[DIM_ORG, bos_org]", Arrays.toString(Arrays.copyOf(PermCommonUtil.getSuitableDimType("bos_org"), 2)));
        assertEquals("bos_org", PermCommonUtil.getDimTypeByEntityNum(BILL));
        assertTrue(PermCommonUtil.needDimControl(BILL));
        assertEquals("org", PermCommonUtil.getCheckPermOrg(BILL));
        assertEquals("assistorg", PermCommonUtil.getCheckPermOrg(BILL, "2"));
        assertEquals("01", PermCommonUtil.getPermOrgFuncId(BILL));
        assertEquals("vs01", PermCommonUtil.getPermOrgViewScheme(BILL));
        // the assistant field has neither function nor view: the business unit function
        assertEquals("15", PermCommonUtil.getPermOrgFuncId(BILL, "2"));
        assertEquals("15", PermCommonUtil.getPermOrgViewScheme(BILL, "2"));
        // Only 01 has a business org row, so 02 has no name and is left out of the map.
        sql("insert into t_org_biz (fid, fnumber) values (1, '01')");
        sql("insert into t_org_biz_l (fid, flocaleid, fname) values (1, 'zh_CN', 'Sales')");
        assertEquals(Map.of("01", "Sales"), PermCommonUtil.getPermOrgFuncNameMap(Set.of("01", "02")));
    }

    @Test
    void otherDimensionsNullDimensionAndUncontrolledEntities() {
        // An unknown dimension falls back to DIM_ORG. With the flag true it gives four empty
        // strings instead.
        assertEquals("[DIM_ORG, bos_org]", Arrays.toString(Arrays.copyOf(PermCommonUtil.getSuitableDimType("DIM_NULL"), 2)));
        assertEquals("[, , , ]", Arrays.toString(PermCommonUtil.getSuitableDimType("DIM_NULL", true)));
        assertEquals("[DIM_A, test_dima]", Arrays.toString(Arrays.copyOf(PermCommonUtil.getSuitableDimType("DIM_A"), 2)));

        // Under DIM_A, assistorg is the main dimension field, so there is no check org and type 2
        // finds no assistant field. The org function falls back to 15.
        ctrlType(BILL, "{\"dimension\":\"DIM_A\",\"dataDimensionField\":\"assistorg\",\"controlFunction\":true}");
        MainEntityType type = EntityMetadataCache.getDataEntityType(BILL);
        assertTrue(PermCommonUtil.needDimControl(BILL));
        assertNull(PermCommonUtil.getCheckPermOrg(BILL));
        assertEquals("assistorg", PermCommonUtil.getCheckPermDimObjFieldKey(type, "1"));
        assertNull(PermCommonUtil.getCheckPermDimObjFieldKey(type, "2"));
        assertEquals("15", PermCommonUtil.getPermOrgFuncId(BILL));

        // Each rewrite drops one needed setting, first the org field and then controlFunction.
        ctrlType(BILL, "{\"dimension\":\"DIM_ORG\",\"controlFunction\":true}");
        assertFalse(PermCommonUtil.needDimControl(BILL), "no org field and no main org");
        ctrlType(BILL, "{\"dimension\":\"DIM_ORG\",\"dataDimensionField\":\"org\"}");
        assertFalse(PermCommonUtil.needDimControl(BILL), "function not controlled");
        // The view scheme also falls back to 15.
        assertEquals("15", PermCommonUtil.getPermOrgViewScheme(BILL));
    }

    @Test
    void controlTypesOfAllEntitiesAndTheirFlags() {
        billCtrl();
        ctrlType("test_other", "{\"dimension\":\"DIM_A\",\"controlFunction\":true,\"forbidDataPerm\":true}");
        // Without arguments the map covers every entity with a control type; with a set it covers
        // only those entities.
        assertEquals("DIM_ORG", PermCommonUtil.getPermControlType().get(BILL).getDimension());
        assertEquals("DIM_A", PermCommonUtil.getPermControlType(Set.of("test_other")).get("test_other").getDimension());

        // Fills t_perm_ent before the maps below are read.
        PermCommonUtil.initPermEntData(new Date(), 1L);
        // test_bill is under DIM_ORG and maps to true, while test_other, under DIM_A, maps to
        // false.
        assertEquals(Map.of(BILL, true, "test_other", false), PermCommonUtil.getEntityCtrlMap("DIM_ORG"));
        Map<String, String> show = new HashMap<>();
        Map<String, Boolean> forbid = new HashMap<>();
        // For DIM_A, test_other is shown on the tree and marked forbidden through its
        // forbidDataPerm flag. test_bill, under another dimension, is neither.
        PermCommonUtil.getFormShowOnTreeStatusMap(new HashMap<>(Map.of("dimension", "DIM_A")), show, forbid);
        assertEquals(Map.of(BILL, "false", "test_other", "true"), show);
        assertEquals(Map.of(BILL, false, "test_other", true), forbid);

        // values the caller set stay; the others follow the entity's control type
        Map<String, String> ctrl = new HashMap<>(Map.of(BILL, "false"));
        PermCommonUtil.ifCtrlAndMatchDim("DIM_A", ctrl);
        assertEquals(Map.of(BILL, "false", "test_other", "true"), ctrl);
    }

    @Test
    void entitiesThatFailedToSaveAreRepairedOnRead() {
        billCtrl();
        sql("insert into t_perm_ent_upfail (fid, fentnum, ffailmsg) values (1, ?, 'failed')", BILL);
        // Before the read, t_perm_ent is empty and test_bill has a failure row.
        assertTrue(rows("t_perm_ent").isEmpty());
        // The optimized read rebuilds the entity's t_perm_ent row and deletes its failure row.
        assertEquals("DIM_ORG", PermCommonUtil.getPermControlTypeOptimize(Set.of(BILL)).get(BILL).getDimension());
        assertEquals(1, rows("t_perm_ent").size());
        assertTrue(rows("t_perm_ent_upfail").isEmpty());
    }

    @Test
    void permEntKeptInStepWithEntityMetadata() {
        billCtrl();
        Map<String, EntityMetadata> meta = Map.of(BILL, new EntityMetadata("design1", EntityMetadataCache.getDataEntityType(BILL)));
        // The first save inserts a row with creator 7, and the assistant field's function number
        // stays empty.
        PermCommonUtil.saveToPermEnt(new Date(), 7L, meta, null, null);
        Map<String, String> row = rows("t_perm_ent").get(0);
        assertEquals("design1|DIM_ORG|bos_org|1|org|01|vs01|assistorg||7", String.join("|", row.get("fentid"),
                row.get("fctrltypenum"), row.get("fctrltypebizobj"), row.get("fcontrolfunction"), row.get("fmf"),
                row.get("fmforgfuncnum"), row.get("fmfviewschemenum"), row.get("fsf"), row.get("fsforgfuncnum"),
                row.get("fcreatorid")));

        // After switching to DIM_A with forbidDataPerm, the second save updates the same row,
        // keeping its fid, instead of adding one. It sets controlfunction 0 and forbiddataperm 1
        // and records 8 as modifier.
        ctrlType(BILL, "{\"dimension\":\"DIM_A\",\"forbidDataPerm\":true}");
        PermCommonUtil.saveToPermEnt(new Date(), 8L, meta, null, null);
        List<Map<String, String>> after = rows("t_perm_ent");
        assertEquals(1, after.size());
        assertEquals(row.get("fid") + "|DIM_A|0|1|8", String.join("|", after.get(0).get("fid"),
                after.get(0).get("fctrltypenum"), after.get(0).get("fcontrolfunction"),
                after.get(0).get("fforbiddataperm"), after.get(0).get("fmodifierid")));
    }

    @Test
    void failuresAreRecordedAndTheFullInitTakesEveryEntity() {
        // Malformed JSON makes the save throw and leaves one failure row for test_bill.
        ctrlType(BILL, "{not json");
        assertThrows(RuntimeException.class, () -> PermCommonUtil.saveToPermEnt(new Date(), 1L,
                Map.of(BILL, new EntityMetadata("d", EntityMetadataCache.getDataEntityType(BILL))), null, null));
        List<Map<String, String>> failed = rows("t_perm_ent_upfail");
        assertEquals(1, failed.size());
        assertEquals(BILL, failed.get(0).get("fentnum"));

        // Recording a failure for an entity that already has one keeps a single row. The
        // 300-character message is cut to 200 and the modifier becomes 2.
        PermCommonUtil.saveToPermEntException(new Date(), 2L, Set.of(BILL), new RuntimeException("x".repeat(300)), null, null);
        failed = rows("t_perm_ent_upfail");
        assertEquals(1, failed.size());
        assertEquals(200, failed.get(0).get("ffailmsg").length());
        assertEquals("2", failed.get(0).get("fmodifierid"));

        billCtrl();
        ctrlType("test_other", "{\"dimension\":\"DIM_A\"}");
        // Design rows give the entity ids and template flags. The full init writes a t_perm_ent
        // row for each, and ordering by fentnum puts test_bill first.
        sql("insert into t_meta_entitydesign (fid, fnumber, fistemplate) values ('d1', ?, '1'), ('d2', 'test_other', '0')", BILL);
        PermCommonUtil.initPermEntData(new Date(), 1L);
        List<Map<String, String>> all = rows("t_perm_ent");
        assertEquals("d1|1|DIM_ORG", String.join("|", all.get(0).get("fentid"), all.get(0).get("ftemplate"), all.get(0).get("fctrltypenum")));
        assertEquals("d2|0|DIM_A", String.join("|", all.get(1).get("fentid"), all.get(1).get("ftemplate"), all.get(1).get("fctrltypenum")));
    }

    private static void billRows() {
        billCtrl();
        sql("insert into t_meta_formdesign (fid, fnumber) values ('f1', ?)", BILL);
        // FormHelper's maps below depend on this view function permission and come back empty once
        // it is deleted.
        sql("insert into t_perm_functionperm (fid, fentitytypeid, fpermitemid) values ('1', ?, 'view')", BILL);
        sql("insert into t_org_org (fid, fnumber) values (100, 'o100'), (200, 'o200')");
        // B1 has org 100 and assistant org 200, and B2 has 0 for both.
        sql("insert into t_perm_director (fid, foperationruleobjid, forgid, fdirectorid) values (1, 'B1', 100, 200), (2, 'B2', 0, 0)");
    }

    private static String text(CheckDimObjParam p) {
        // Nulls print as null, so missing values show in the expected text.
        return p.getId() + "|" + p.getNumber() + "|" + p.getDimensionOrg() + "|" + p.getAssistDimensionOrg();
    }

    @Test
    void dimensionValuesOfRecords() {
        billRows();
        // Id 3 has no record yet still gets an entry.
        Map<Object, CheckDimObjParam> byPk = FormHelper.getPkCheckDimObjParamMap(BILL, Set.of(1L, 3L));
        assertEquals("1|B1|100|200", text(byPk.get(1L)));
        assertEquals("3|null|null|null", text(byPk.get(3L)), "a missing record keeps only its id");

        DynamicObject[] bills = BusinessDataServiceHelper.load(BILL, "billno,org,assistorg", new QFilter[] {new QFilter("id", "in", List.of(1L, 2L))});
        Map<String, String> byBill = new HashMap<>();
        // The map is keyed by record, so it is re-keyed by billno here; B2's zero orgs come back
        // as null.
        FormHelper.getDynCheckDimObjParamMap(bills).forEach((bill, p) -> byBill.put(bill.getString("billno"), text(p)));
        assertEquals(Map.of("B1", "1|B1|100|200", "B2", "2|B2|null|null"), byBill);
    }

    @Test
    void recordsOfUncheckedOrMixedEntities() {
        billRows();
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(1L, BILL);
        DynamicObject org = BusinessDataServiceHelper.loadSingle(100L, "bos_org");
        // Records of two different entities in one call raise KDBizException.
        assertThrows(KDBizException.class, () -> FormHelper.getDynCheckDimObjParamMap(new DynamicObject[] {bill, org}));

        sql("delete from t_perm_functionperm");
        assertTrue(FormHelper.getPkCheckDimObjParamMap(BILL, Set.of(1L)).isEmpty());
        assertTrue(FormHelper.getDynCheckDimObjParamMap(new DynamicObject[] {bill}).isEmpty());
    }
}
