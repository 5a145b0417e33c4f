/*
 * Covers the form and entity metadata helpers, the custom permission service lookup, and the store
 * for check-permission entity mappings. Each test resets the host as user 1, inserts apps and
 * entities with app and entity, which write matching design, form and runtime rows, and then
 * compares the results of FormHelper, PermCommonUtil, SODUtils, CustomPermServInfo and
 * EntityMapHelper with those rows. Tests that set bos_perm_enable_LayoutCheckPerm clear it in
 * finally so later code runs without it. The service test registers handlers with
 * DispatchServiceHelper and overwrites them with null at the end.
 */
package kd.bos.permission.cache.helper;

import static kd.bos.permission.TestHost.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.report.ReportColumn;
import kd.bos.lang.Lang;
import kd.bos.permission.TestHost;
import kd.bos.permission.cache.model.CustomPermServInfo;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.SaveEntityMapInfo;
import kd.bos.permission.sod.SODUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.report.ReportServiceHelper;

class FormMetaJobsTest {

    @BeforeEach
    void setUp() {
        TestHost.reset(1L);
    }

    /**
     * masterId points an extension app at the app it extends; originals pass null.
     */
    private static void app(String id, String number, String masterId) {
        sql("insert into t_meta_bizapp (fid, fnumber, fmasterid) values (?, ?, ?)", id, number, masterId);
    }

    /** An entity design row and its runtime row (the runtime id is the number). */
    private static void entity(String id, String number, String appId, String zhName) {
        // The design and form rows share the design id, and the form row points back to the design
        // through fentityid; all three rows are BillFormModel.
        sql("insert into t_meta_entitydesign (fid, fnumber, fbizappid, fmodeltype) values (?, ?, ?, 'BillFormModel')", id, number, appId);
        sql("insert into t_meta_formdesign (fid, fnumber, fentityid, fbizappid, fmodeltype, fenabled) values (?, ?, ?, ?, 'BillFormModel', '1')",
                id, number, id, appId);
        sql("insert into t_meta_mainentityinfo (fid, fbizappid, fdentityid, fmodeltype) values (?, ?, ?, 'BillFormModel')", number, appId, id);
        // Name rows are written to all three localized tables, and only when zhName is non-null.
        if (zhName != null) {
            for (String table : new String[] {"t_meta_entitydesign_l", "t_meta_formdesign_l"}) {
                sql("insert into " + table + " (fid, flocaleid, fname) values (?, 'zh_CN', ?)", id, zhName);
            }
            sql("insert into t_meta_mainentityinfo_l (fid, flocaleid, fname) values (?, 'zh_CN', ?)", number, zhName);
        }
    }

    @Test
    void entitiesToTheAppsThatMayUseThem() {
        app("A", "a", null);
        app("AX", "ax", "A");
        app("B", "b", null);
        app("U", "u", null);
        // U is flagged as an all-user app in its runtime row.
        sql("insert into t_meta_appruntime (fid, fappid, falluserapp) values ('U', 'u', '1')");
        entity("E1", "e1", "A", null);
        entity("E2", "e2", "B", null);
        entity("E3", "e3", "U", null);
        entity("E4", "e4", "B", null);
        // E1 is also related to AX, an extension app whose master is A.
        sql("insert into t_meta_bizunitrelform (fbizappid, fformid) values ('AX', 'E1')");
        sql("insert into t_perm_bizobjapp (fbizappid, fbizobjid) values ('B', 'e2'), ('U', 'e2'), ('U', 'e3'), ('B', 'e4')");
        sql("insert into t_perm_alluserappent (fappid, fentitynum) values ('U', 'e3')");
        sql("insert into t_perm_functionperm (fid, fentitytypeid, fpermitemid, fdentitytypeid) values"
                + " ('1', 'e1', 'P', 'E1'), ('2', 'e2', 'P', 'E2'), ('3', 'e3', 'P', 'E3')");
        sql("insert into t_perm_permitem (fid, fnumber) values ('P', 'view')");

        // Each design id maps only to its owning app: E1 to A although AX relates to it, E2 to B
        // although U also publishes e2, and E3 to U; E4, which has no function permission row, is
        // not expected.
        Map<String, Set<String>> expected = Map.of("E1", Set.of("A"), "E2", Set.of("B"), "E3", Set.of("U"));
        assertEquals(expected, FormHelper.getEntAppMap());
        // The same map is expected with the layout-check property on; the property is cleared in
        // finally.
        System.setProperty("bos_perm_enable_LayoutCheckPerm", "true");
        try {
            assertEquals(expected, FormHelper.getEntAppMap());
        } finally {
            System.clearProperty("bos_perm_enable_LayoutCheckPerm");
        }
        // The repeated e1 yields one entry, and each number maps to the id of its owning app.
        assertEquals(Map.of("e1", "A", "e2", "B"), FormHelper.getAppIdByFormNum(List.of("e1", "e2", "e1")));
    }

    @Test
    void publishedAppsAndTheAppEntityDataSet() {
        app("A", "a", null);
        app("AX", "ax", "A");
        app("B", "b", null);
        // E1 is designed in the extension app AX, so its original app is A.
        entity("E1", "e1", "AX", "Order");
        entity("E2", "e2", "B", null);
        sql("insert into t_perm_ent (fentid, fentnum, fmodeltype) values ('E1', 'e1', 'BillFormModel'), ('E2', 'e2', 'BillFormModel')");
        sql("insert into t_meta_bizunitrelform (fbizappid, fformid) values ('AX', 'E1')");
        sql("insert into t_perm_bizobjapp (fbizappid, fbizobjid) values ('B', 'e2'), ('B', 'e1'), ('A', 'e2')");

        // Filtering by app B returns both numbers it publishes; filtering by entity e2 returns
        // every app that publishes it.
        assertEquals(Map.of("B", Set.of("e1", "e2")), FormHelper.getPublishAppEntSetMap(Set.of("B"), null));
        assertEquals(Map.of("A", Set.of("e2"), "B", Set.of("e2")), FormHelper.getPublishAppEntSetMap(null, Set.of("e2")));
        // e1 resolves through AX to A, so the pure original app map gives A for e1 and B for e2.
        assertEquals(Map.of("e1", "A", "e2", "B"), FormHelper.getPureOriEntAppIdMap(null));
        Set<String> rows = new HashSet<>();
        // getEntDataSet is expected to put an extra data set into para under appIdOriMapDataSet,
        // checked at the end of the test.
        Map<String, Object> para = new HashMap<>();
        try (DataSet ds = FormHelper.getEntDataSet(para)) {
            ds.forEach(r -> rows.add(r.getString("oriAppId") + "/" + r.getString("oriEntId") + "/" + r.getString("oriEntNum") + "/" + r.getString("entName")));
        }
        // Rows cover each entity's owning app plus every publishing pair, keyed by original app
        // id; E2 has no name row and its name is read as a single space.
        assertEquals(Set.of("A/E1/e1/Order", "B/E2/e2/ ", "B/E1/e1/Order", "A/E2/e2/ "), rows);
        assertTrue(((DataSet) para.get("appIdOriMapDataSet")).hasNext());
    }

    @Test
    void formsAndEntitiesByNumberIdAndOriginal() {
        app("A", "a", null);
        entity("D1", "e1", "A", "订单");
        // D1X extends D1 (type '2', master D1) and form F1X extends it with inherit path D1,F1X;
        // F2 is a plain form on D1, while F3 is disabled and points at DZ, for which no design row
        // exists.
        sql("insert into t_meta_entitydesign (fid, fnumber, fmasterid, ftype, fparentid) values ('D1X', 'e1_ext', 'D1', '2', 'D1')");
        sql("insert into t_meta_formdesign (fid, fnumber, fentityid, fmasterid, ftype, fenabled, finheritpath)"
                + " values ('F1X', 'e1_ext', 'D1X', 'D1', '2', '1', 'D1,F1X'), ('F2', 'f2', 'D1', null, '0', '1', ' '),"
                + " ('F3', 'f3', 'DZ', null, '0', '0', ' ')");
        sql("insert into t_meta_formdesign_l (fid, flocaleid, fname) values ('F1X', 'zh_CN', '订单扩展')");
        sql("update t_meta_formdesign set finheritpath = 'D1' where fid = 'D1'");
        sql("insert into t_perm_ent (fentid, fentnum, fmodeltype) values ('D1', 'e1', 'BillFormModel')");

        // f2 resolves to its entity e1, f3, whose entity DZ has no row, maps to itself, and the
        // unknown zz is left out.
        assertEquals(Map.of("f2", "e1", "f3", "f3"), FormHelper.getEntityNumByFormNum(List.of("f2", "f3", "zz")));
        assertEquals(Map.of("f2", "e1"), FormHelper.getFormEntNumMap(Set.of("f2")));
        assertEquals("订单", FormHelper.getRuntimeFormName("f2"));
        // An unknown form number comes back as its own name.
        assertEquals("zz", FormHelper.getRuntimeFormName("zz"));
        assertEquals("订单", FormHelper.getFormName("e1"));
        assertEquals(Map.of("e1", "订单"), FormHelper.getAllEntNumAndNameRuntimeMap());
        assertEquals(Map.of("e1", "订单"), FormHelper.getAllCheckPermObjNumAndNameMap());
        assertEquals(Map.of("e1", Set.of("e1_ext")), FormHelper.getEntNum2ExtEntNumSetMap(Set.of("e1")));
        assertEquals(Set.of("e1", "e1_ext"), FormHelper.getOriAndExtEntNumSet(Set.of("e1_ext")));
        assertEquals(Map.of("D1", "e1", "D1X", "e1"), FormHelper.getExtEntIdAndOriEntNumMap());
        assertEquals(Map.of("e1", "D1"), FormHelper.getEntIdByEntNum(List.of("e1")));
        assertEquals(List.of("e1", "e1_ext"), FormHelper.getInheritedEntity("e1", true));
        // Each form number maps to its final extension: e1 to e1_ext, and forms without extensions
        // to themselves.
        assertEquals(Map.of("e1", "e1_ext", "f2", "f2", "f3", "f3"), FormHelper.getAllOrgnlFormNumAndFinalExtFormNumMap());
        // The runtime name of e1 is expected to come from its extension F1X.
        assertEquals("订单扩展", FormHelper.getAllRuntimeFormName(false).get("e1")[0]);
        assertEquals(true, FormHelper.checkEntityMetaExist("e1"));
        assertEquals(false, FormHelper.checkEntityMetaExist("zz"));
        assertEquals("e1", FormHelper.getMainEntityType("e1").getName());
        assertEquals(null, FormHelper.getMainEntityType("zz"));
        assertEquals("e1", FormHelper.getEntMap(Set.of("订单"), "name").get("订单").iterator().next().getEntityId());
        // Although English is requested, the name map is expected to return the zh_CN name, the
        // only name seeded for e1.
        RequestContext.get().setLang(Lang.en_US);
        assertEquals(Map.of("e1", "订单"), FormHelper.getEntityNameMap(List.of("f2"), "en_US"));
    }

    /**
     * Reads one string column into a set; the try on the existing variable closes the data set
     * even if reading fails.
     */
    private static Set<String> column(DataSet ds, String field) {
        Set<String> values = new HashSet<>();
        try (ds) {
            ds.forEach(r -> values.add(r.getString(field)));
        }
        return values;
    }

    @Test
    void designListsForSearchAndPickers() {
        app("A", "a", null);
        entity("D1", "e1", "A", "订单");
        entity("D2", "e2", "A", "物料");
        entity("D3", "rpt", "A", "报表");
        // D2 becomes a BaseFormModel template and D3 a report query form; D4 is a bare design row
        // whose parent is D1.
        sql("update t_meta_entitydesign set fmodeltype = 'BaseFormModel', fistemplate = '1' where fid = 'D2'");
        sql("update t_meta_formdesign set fmodeltype = 'ReportQueryListModel' where fid = 'D3'");
        sql("insert into t_meta_entitydesign (fid, fnumber, fparentid) values ('D4', 'e4', 'D1')");
        sql("insert into t_perm_ent (fentid, fentnum, fmodeltype) values ('D1', 'e1', 'BillFormModel'), ('D3', 'rpt', 'ReportQueryListModel')");

        // Searching "订" among BillFormModel designs finds e1 only; the second call searches "e"
        // with the other flag set and BillFormModel in a later argument, and expects e2 and e4.
        assertEquals(Set.of("e1"), column(FormHelper.getEntDsOfDesign("订", false, true, "0", Set.of("BillFormModel"), null, null, null), "designEntNum"));
        assertEquals(Set.of("e2", "e4"), column(FormHelper.getEntDsOfDesign("e", true, false, null, null, Set.of("BillFormModel"), null, null), "designEntNum"));
        assertEquals(Map.of("e1", "订单"), FormHelper.getEntNumNameMapOfRuntime("订", false, null));
        assertEquals("订单", FormHelper.getEntNumEntMap(Map.of("paramEntNumSet", Set.of("e1"))).get("e1").getEntityName());
        // D4 has no name row, so its number e4 appears in the name column.
        assertEquals(Set.of("订单", "物料", "报表", "e4"), column(FormHelper.getEntOriDS(null), "entName"));
        assertEquals(Set.of("订单", "物料", "报表"), column(FormHelper.getFormOriDS(null), "formName"));
        assertEquals(Set.of("D1", "D2", "D3", "D4"), column(FormHelper.getFormIdOriMapDataSet(null), "oriEntId"));
        // With e2 excluded, only D1 is expected, carrying its id, number, name and model type.
        assertEquals(Map.of("id", "D1", "number", "e1", "name", "订单", "modeltype", "BillFormModel"),
                FormHelper.getFormDesignInfo(Map.of("entNumNotInSet", Set.of("e2"))).get("D1"));
        assertEquals(Set.of("D1"), FormHelper.getFormDesignInfo(Map.of("entNumNotInSet", Set.of("e2"))).keySet());
        assertEquals(Set.of("D1"), FormHelper.getEntDesignInfo(null).keySet());
        assertEquals("D1", FormHelper.getEntDesignInfoWithNumKey(null).get("e1").get("id"));
        assertEquals(Map.of("e1", "BillFormModel", "rpt", "ReportQueryListModel"), FormHelper.getEntNumModelTypeMap(Set.of("e1", "rpt")));
        assertEquals(Set.of("BillFormModel", "ReportQueryListModel"), FormHelper.getDistinctModelTypeSet());
        // e4's design has D1 as its parent, so asking for e1 also returns e4.
        assertEquals(Set.of("e1", "e4"), FormHelper.getIgnoreRefEntNumSet(new String[] {"e1"}));
        // Field class names map to value-map items; the text field's item is named Text.
        assertEquals("Text", FormHelper.getValueMapItemMap(Set.of("kd.bos.metadata.entity.commonfield.TextField"))
                .get("kd.bos.metadata.entity.commonfield.TextField").getName().getLocaleValue());
    }

    /**
     * Reads the item types allowed for the dimtype field inside the dims entry.
     */
    private static Map<String, ?> itemTypes(MainEntityType type) {
        return ((ItemClassTypeProp) ((EntryProp) type.getProperty("dims")).getItemType().getProperty("dimtype")).getItemTypes();
    }

    @Test
    void fieldMetadataAndFieldNames() {
        // tst_fieldbill is a bill form and tst_rpt55 a report form whose columns are registered
        // with ReportServiceHelper below.
        sql("insert into t_meta_formdesign (fid, fnumber, fmodeltype) values ('FB', 'tst_fieldbill', 'BillFormModel'),"
                + " ('R1', 'tst_rpt55', 'ReportFormModel')");
        sql("insert into t_meta_entitydesign (fid, fnumber) values ('FB', 'tst_fieldbill')");
        ReportServiceHelper.setColumns("tst_rpt55", List.of(new ReportColumn("qty", new LocaleString("Quantity"), "decimal"),
                new ReportColumn("memo", new LocaleString("Memo"), "text")));
        String bill = "tst_fieldbill";
        String text = "kd.bos.metadata.entity.commonfield.TextField";

        assertEquals("creator", FormHelper.getEntityFieldName(bill, "creator", false));
        assertEquals("creator.number", FormHelper.getAllFieldsMultiEnt(bill).get("creator.number"));
        // An unknown field gives an empty name here but the string "null" from the multi-entity
        // lookup.
        assertEquals("", FormHelper.getEntityFieldName(bill, "nosuch", false));
        assertEquals("null", FormHelper.getEntityFieldNameMultiEnt(null, bill, "nosuch"));
        // With the report flag true, the registered column caption Quantity is returned.
        assertEquals("Quantity", FormHelper.getEntityFieldName("tst_rpt55", "qty", true));
        assertEquals(List.of(Map.of("field_id", "memo", "field_name", "Memo")),
                FormHelper.getReportPropertyMapList("tst_rpt55", List.of("qty||Quantity"), null));
        assertEquals(Set.of("memo"), FormHelper.getFieldNameSetByType("tst_rpt55", text, null));
        assertEquals(Set.of("billno", "dimtype"), FormHelper.getFieldNameSetByType(bill, text, null));
        assertEquals(true, FormHelper.isBaseData(bill, "creator"));
        assertEquals(false, FormHelper.isBaseData(bill, "billno"));
        assertEquals("items.approver", FormHelper.getFLFieldKey(bill, "approver"));
        // The string "5" and the integer 5 both become the single Long 5.
        assertEquals(Set.of(5L), FormHelper.getEntPriKeyV(bill, Set.of("5", 5)));
        assertEquals(Set.of("creator", "items.approver", "id"), PermCommonUtil.getEntityUserFieldMap(bill).keySet());
        assertEquals(Set.of("creator", "org", "items.approver", "items.app", "id"), PermCommonUtil.getEntityBaseDataField(bill).keySet());
        assertEquals(Set.of("bos_user", "bos_org", bill), PermCommonUtil.getEntityBaseDataType(List.of(bill)));
        assertEquals(List.of("creator", "org", "items.approver"),
                PermCommonUtil.getEntityBaseDataFieldInfo(bill).stream().map(a -> a[0]).collect(Collectors.toList()));
        assertEquals(Map.of("creator", "bos_user", "org", "bos_org", "items.approver", "bos_user", "items.app", "bos_devportal_bizapp"),
                PermCommonUtil.getPropKeyAndEntNumMap(bill));
        // With these control type rows, rebuilding dims.dimtype is expected to keep bos_org as its
        // only item type, while a null map returns the same type object.
        sql("insert into t_perm_ctrltype (fnumber, fbizobjectid, fsystreefilter) values ('DIM_ORG', 'bos_org', '1'), ('DIM_X', 'bos_objecttype', '1')");
        MainEntityType type = EntityMetadataCache.getDataEntityType(bill);
        MainEntityType rebuilt = PermCommonUtil.getNewEntityType(type, Map.of("dims", "dimtype"));
        assertEquals(Set.of("bos_org"), itemTypes(rebuilt).keySet());
        assertEquals(type, PermCommonUtil.getNewEntityType(type, null));
        // The primary key property of the bill has alias fid; an unknown form gives null.
        assertEquals("fid", SODUtils.getPrimaryKeyProp(bill).getAlias());
        assertEquals(null, SODUtils.getPrimaryKeyProp("nosuch"));
    }

    @Test
    void anAppsCustomPermissionServiceIsLookedUpOnceAndDispatched() {
        app("A", "a", null);
        app("S", "svcapp", null);
        // Service app S belongs to cloud C1, numbered FIN; the info is expected to report it as
        // "fin", the cloud name the handler is registered under.
        sql("update t_meta_bizapp set fbizcloudid = 'C1' where fid = 'S'");
        sql("insert into t_meta_bizcloud (fid, fnumber) values ('C1', 'FIN')");
        // A's service row names permServ, served by app svcapp, with the skip flag '1' read as
        // true.
        sql("insert into t_perm_custpermserv (fid, fappid, fservname, fservappnum, fisskip) values (1, 'A', 'permServ', 'svcapp', '1')");
        DispatchServiceHelper.register("fin", "svcapp", "permServ", new HashMap<>(Map.of("k", "v")));
        try {
            CustomPermServInfo info = CustomPermServInfo.getCustPermServInfo("A", new HashMap<>());
            assertEquals(List.of("a", "svcapp", "fin", "permServ", true), List.of(info.getAppNum(), info.getServAppNum(),
                    info.getCloudNumLowerCase(), info.getServiceName(), info.isSkipPlatformImp()));
            // invokeBizMethod dispatches get with key k to the registered map and returns v.
            assertEquals("v", CustomPermServInfo.invokeBizMethod(info, "get", "k"));

            // A is still found after its row is deleted, and below B stays null after default rows
            // are added, so each app's first result is kept; Z, not asked before, gets the
            // default.
            sql("delete from t_perm_custpermserv");
            TestHost.as(1L);
            assertEquals("permServ", CustomPermServInfo.getCustPermServInfo("A", null).getServiceName());
            assertEquals(null, CustomPermServInfo.getCustPermServInfo("B", null));
            // Rows with a blank app id are defaults: dflt with scenario 0 served by app bas, and
            // scen with scenario 1 and method m.
            sql("insert into t_perm_custpermserv (fid, fappid, fservname, fscenarioid, fmethodname, fservappnum) values (2, ' ', 'dflt', 0, ' ', 'bas'), (3, ' ', 'scen', 1, 'm', ' ')");
            TestHost.as(1L);
            assertEquals(null, CustomPermServInfo.getCustPermServInfo("B", null));
            assertEquals("dflt", CustomPermServInfo.getCustPermServInfo("Z", null).getServiceName());
            // Lookup by scenario: 1 finds scen with method m, while 7 and 0 find nothing.
            assertEquals("m", CustomPermServInfo.getCustPermServInfo(1L).getMethodName());
            assertEquals(null, CustomPermServInfo.getCustPermServInfo(7L));
            assertEquals(null, CustomPermServInfo.getCustPermServInfo(0L));
            // the default service is served by its app and found without a cloud
            DispatchServiceHelper.register("base", "bas", "dflt", new HashMap<>(Map.of("k", "d")));
            assertEquals("d", CustomPermServInfo.invokeBizMethod(CustomPermServInfo.getCustPermServInfo("Z", null), "get", "k"));
        } finally {
            // Both registrations are overwritten with null in finally, so the handlers do not stay
            // registered after the test, even when an assert fails.
            DispatchServiceHelper.register("fin", "svcapp", "permServ", null);
            DispatchServiceHelper.register("base", "bas", "dflt", null);
        }
    }

    @Test
    void permissionItemsBoundToEntitiesAndLayoutForms() {
        sql("insert into t_perm_permitem (fid, fnumber) values ('P1', 'view'), ('P2', 'edit')");
        sql("insert into t_perm_permitem_l (fid, flocaleid, fname) values ('P1', 'zh_CN', '查看'), ('P2', 'zh_CN', '修改')");
        sql("insert into t_perm_functionperm (fid, fentitytypeid, fpermitemid, fdentitytypeid) values"
                + " ('1', 'e1', 'P1', 'D1'), ('2', 'e1', 'P2', 'D1'), ('3', 'e2', 'P1', 'D2'), ('4', 'e2', 'PX', 'D2')");
        // L1 and L2 are forms on entity D1; only L1 is expected in the function permission data
        // set, and only when the layout-check property is on.
        sql("insert into t_meta_formdesign (fid, fnumber, fentityid, ftype) values ('L1', 'lpybyydzzdj_bj', 'D1', '0'), ('L2', 'other', 'D1', '0')");

        // Item PX has no permission item row, so e2 is expected to keep only P1.
        assertEquals(Map.of("e1", Set.of("P1", "P2")), FormHelper.getEntPermItemIdSetMap(Set.of("e1")));
        assertEquals(Map.of("e1", Set.of("P1", "P2"), "e2", Set.of("P1")), FormHelper.getEntBindPermItemListMap().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> Set.copyOf(e.getValue()))));
        Set<String> rows = new HashSet<>();
        // The data set is built with the "t." prefix, and its columns are read through the aliases
        // funcperm_entid, permitem_num and permiteml_name.
        try (DataSet ds = FormHelper.getFuncPermDS("t.")) {
            ds.forEach(r -> rows.add(r.getString("funcperm_entid") + "/" + r.getString("permitem_num") + "/" + r.getString("permiteml_name")));
        }
        assertEquals(Set.of("D1/view/查看", "D1/edit/修改", "D2/view/查看"), rows);
        System.setProperty("bos_perm_enable_LayoutCheckPerm", "true");
        try {
            assertEquals(Set.of("D1", "D2", "L1"), column(FormHelper.getFuncPermDS("t."), "funcperm_entid"));
        } finally {
            System.clearProperty("bos_perm_enable_LayoutCheckPerm");
        }
    }

    /**
     * Builds a mapping with fixed source app A1 and target app A2 and a description made from the
     * two numbers.
     */
    private static SaveEntityMapInfo rule(String src, String tar) {
        SaveEntityMapInfo info = new SaveEntityMapInfo();
        info.setSrcEntityNum(src);
        info.setSrcAppId("A1");
        info.setTarEntityNum(tar);
        info.setTarAppId("A2");
        info.setDescription(src + ">" + tar);
        return info;
    }

    /**
     * Lists stored mappings as source>target@source app, adding "+t" when a create time was
     * written, ordered by source entity.
     */
    private static List<String> storedRules() {
        return DB.query(DBRoute.permission, "select fsrcentity, ftarentity, fsrcapp, fcreatetime from t_perm_entitymap order by fsrcentity",
                rs -> {
                    List<String> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(rs.getString(1) + ">" + rs.getString(2) + "@" + rs.getString(3) + (rs.getTimestamp(4) == null ? "" : "+t"));
                    }
                    return rows;
                });
    }

    @Test
    void entityMapRulesAreCheckedThenStoredInOneBatch() {
        // Code 1 means the batch is rejected: an empty list, a mapping of an entity onto itself,
        // and an empty target each fail, and nothing is stored, not even the valid s1>t1.
        assertEquals(1, EntityMapHelper.saveCheckPermEntMap(List.of(), true).getCode());
        assertEquals(1, EntityMapHelper.saveCheckPermEntMap(List.of(rule("s1", "t1"), rule("s2", "s2")), true).getCode());
        assertEquals(1, EntityMapHelper.saveCheckPermEntMap(List.of(rule("s1", "t1"), rule("s2", "")), true).getCode());
        assertEquals(List.of(), storedRules());

        // A valid batch returns 0 and stores both rows with source app and create time; the count
        // query checks that each row got its own id.
        assertEquals(0, EntityMapHelper.saveCheckPermEntMap(List.of(rule("s1", "t1"), rule("s2", "t1")), true).getCode());
        assertEquals(List.of("s1>t1@A1+t", "s2>t1@A1+t"), storedRules());
        assertEquals(Long.valueOf(2), DB.query(DBRoute.permission, "select count(distinct fid) from t_perm_entitymap", rs -> rs.next() ? rs.getLong(1) : 0L));
        // The check-permission map is expected to be empty right after the save.
        assertEquals(List.of(), EntityMapHelper.getAllCheckPermEntityMap());
        // Saving s1>t1 again with false still returns 0 but is expected to add no row.
        assertEquals(0, EntityMapHelper.saveCheckPermEntMap(List.of(rule("s1", "t1")), false).getCode());
        assertEquals(2, storedRules().size());
    }
}
