/*
 * Covers a wide range of PermCommonUtil, ConstantsHelper, BDDataRangeHelper and FieldHelper
 * helpers. These include switches read from system parameters and JVM properties, a mutex between
 * users, operation-log records and lookups of display objects by id. The rest are string and
 * SQL-text helpers, localized messages, list and filter columns, tree node ids, dimension types
 * and filter text. setUp resets the host to user 1 before every test, and each test seeds the
 * tables it needs through sql before calling the code under test.
 */
package kd.bos.permission.cache.util;

import static kd.bos.permission.TestHost.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ListVisible;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.mvc.report.ReportView;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.permission.TestHost;
import kd.bos.permission.cache.constant.NormalConst;
import kd.bos.permission.cache.helper.BDDataRangeHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FieldHelper;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.report.ReportServiceHelper;

class MiscJobsTest {

    @BeforeEach
    void setUp() {
        // Gives each test a fresh database with user 1 as the current user, which addLog is
        // expected to record as the user id.
        TestHost.reset(1L);
    }

    @Test
    void switchesAndParametersAndTheKernelPublicKey() {
        assertTrue(PermCommonUtil.isEnableSysAuthority());
        // No key has been saved yet, so the result is an empty string rather than null.
        assertEquals("", PermCommonUtil.getKmsPublicKey());
        PermCommonUtil.saveKmsPublicKey("PK1");
        TestHost.as(1L);
        assertEquals("PK1", PermCommonUtil.getKmsPublicKey());
        // Overwrites fdata of every parameter row. enablepermlog true and isenablesinglebizrole
        // "TRUE" count as on, and enableforcedatarule "yes" does not. datarule_merge "2" turns on
        // the corrected data-rule load, and sysauthority false turns system authority off.
        sql("update t_bas_sysparameter set fdata = ?",
                "{\"enablepermlog\":true,\"isenablesinglebizrole\":\"TRUE\",\"enableforcedatarule\":\"yes\",\"datarule_merge\":\"2\",\"sysauthority\":false}");
        TestHost.as(1L);
        assertTrue(PermCommonUtil.isEnablePermLog());
        assertTrue(PermCommonUtil.isEnableSingleBizRole());
        assertFalse(PermCommonUtil.isEnableForceUseDataRule());
        // A switch absent from the JSON reads as off.
        assertFalse(PermCommonUtil.isEnableNoPermBtnHide());
        assertTrue(PermCommonUtil.hasEnabledDataRuleLoadCorrect());
        assertFalse(PermCommonUtil.isEnableSysAuthority());
        // The JSON written above has no kms_public_key entry, so the cache read gives null.
        assertNull(PermCommonUtil.getParameterFromCache("kms_public_key"));

        // With no t_perm_olddataruleenable row, both old modes read as on. The row inserted next
        // turns the old data rule off with '0' and the new role data-rule model on with '1'.
        assertTrue(PermCommonUtil.hasEnableOldDataRule());
        assertTrue(PermCommonUtil.hasEnableOldAdmin());
        sql("insert into t_perm_olddataruleenable (fid, fenable_olddatarule, fenable_roledr_newmodel) values (1, '0', '1')");
        assertFalse(PermCommonUtil.hasEnableOldDataRule());
        assertTrue(PermCommonUtil.hasEnableRoleDataRuleNewModel());
        assertFalse(PermCommonUtil.isSingleOrg());
    }

    @Test
    void customParametersFallBackToTheirDefaults() {
        // These custom parameters come from JVM system properties. The finally block clears them
        // so later asserts and other tests see the defaults.
        System.setProperty("bos_perm_grprefvaluemaxcount", "25");
        System.setProperty("custom_flag", "on");
        try {
            assertEquals(25, PermCommonUtil.getGrpRefValueMaxCount());
            // The set value "on" gives false despite the default true, while an unset flag returns
            // the given default.
            assertFalse(PermCommonUtil.hasEnabledSomethingBySysCustomParam("custom_flag", true));
            assertTrue(PermCommonUtil.hasEnabledSomethingBySysCustomParam("custom_unset", true));
            assertEquals("d", PermCommonUtil.getValueBySysCustomParam("custom_unset", "d"));
        } finally {
            System.clearProperty("bos_perm_grprefvaluemaxcount");
            System.clearProperty("custom_flag");
        }
        // With the property cleared, the count falls back to 10000.
        assertEquals(10000, PermCommonUtil.getGrpRefValueMaxCount());
        // Only "1" turns the switch on; "true" does not.
        assertTrue(PermCommonUtil.permEnableEntityOperservice(Map.of("PERM_ENABLE_ENTITY_OPERSERVICE", "1")));
        assertFalse(PermCommonUtil.permEnableEntityOperservice(Map.of("PERM_ENABLE_ENTITY_OPERSERVICE", "true")));
    }

    @Test
    void aSecondHolderIsRefusedUntilTheMutexIsReleased() {
        // User 1 takes the modify mutex for these arguments.
        assertTrue(PermCommonUtil.requireOneMutex("9", "U9", "100", "bos_user", "modify", false, "test"));
        TestHost.as(2L);
        // While user 1 holds modify, user 2 is refused that same mutex. For delete, user 2 is
        // refused when the sixth argument is true and granted when it is false.
        assertFalse(PermCommonUtil.requireOneMutex("9", "U9", "100", "bos_user", "modify", false, "test"));
        assertFalse(PermCommonUtil.requireOneMutex("9", "U9", "100", "bos_user", "delete", true, "test"));
        assertTrue(PermCommonUtil.requireOneMutex("9", "U9", "100", "bos_user", "delete", false, "test"));
        // Each holder releases its own mutex, user 2 the delete one and user 1 the modify one.
        // Afterwards user 2 can take modify even with true.
        PermCommonUtil.releasOneMutex("9", "delete", "bos_user", "100");
        TestHost.as(1L);
        PermCommonUtil.releasOneMutex("9", "modify", "bos_user", "100");
        TestHost.as(2L);
        assertTrue(PermCommonUtil.requireOneMutex("9", "U9", "100", "bos_user", "modify", true, "test"));
        PermCommonUtil.releasOneMutex("9", "modify", "bos_user", "100");
    }

    @Test
    void operationLogRecordsTheActionAndItsApp() {
        // Clears captured logs so the two records below sit at indexes 0 and 1.
        LogServiceHelper.clearLogs();
        // APP1 carries app number secm. The form perm_role points to APP2, which has no app row,
        // and its Operations metadata names the save operation "Save".
        sql("insert into t_meta_bizapp (fid, fnumber) values ('APP1', 'secm')");
        sql("insert into t_meta_formdesign (fid, fnumber, fbizappid) values ('F1', 'perm_role', 'APP2')");
        sql("insert into t_meta_entity (fnumber, fkey, fdata) values ('perm_role', 'Operations', ?)",
                "[{\"key\":\"save\",\"type\":\"save\",\"name\":{\"zh_CN\":\"Save\"}}]");
        // The long form passes app number secm, which resolves to APP1. The record also takes
        // keyword R-1, description granted, the client IP, client type web and current user 1.
        PermCommonUtil.addLog("assign", "Assign", "perm_role", "R-1", "1", null, null, null, null, "granted", null, "10.0.0.1", "secm");
        // The short form has no app number, so the app comes from the form design as APP2. The
        // given name "saved" is replaced by the save operation's name from the entity metadata.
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
    void displayObjectsForEachSetOfIds() {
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
        // User 6 has no row and is left out of the user map. The org and admin-group maps stay
        // empty because no ids were asked for them.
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
    void smallSharedHelpers() {
        // Empty items, including the trailing one, are dropped.
        assertEquals(List.of("a", "b"), PermCommonUtil.str2List("a,,b,"));
        assertEquals("a,b", PermCommonUtil.list2Str(List.of("a", "b")));
        assertEquals("", PermCommonUtil.list2Str(null));
        // Each value is quoted and an embedded quote is doubled, so b'c becomes 'b''c'.
        assertEquals("'a','b''c'", PermCommonUtil.getInSqlExprByStrParam(List.of("a", "b'c")));
        // The replace only removes the space after the colon. The input still carries escaped
        // backslashes and quotes, which are expected to collapse to plain JSON.
        assertEquals("{\"a\":\"b\"}", PermCommonUtil.replaceBackSlach("{\\\\\\\"a\\\": \\\"b\\\"}".replace(": ", ":")));
        sql("insert into t_perm_bizrole (fid) values (3), (4)");
        // Reads every fid of the named table as a Long.
        assertEquals(Set.of(3L, 4L), PermCommonUtil.getFidLongSet("t_perm_bizrole"));
        // A table name followed by a second statement yields an empty set, and so does
        // t_perm_update.
        assertEquals(Set.of(), PermCommonUtil.getFidLongSet("t_perm_bizrole; delete from t_perm_bizrole"));
        assertEquals(Set.of(), PermCommonUtil.getFidLongSet("t_perm_update"));
    }

    @Test
    void localizedTextsFromDefaultsKeysAndData() {
        assertEquals("是", ConstantsHelper.getYesDesc());
        assertEquals("组织用户", ConstantsHelper.getOrgUser("组织"));
        assertEquals("请先保存“T”页签下的数据再切换页签。", ConstantsHelper.getSaveBeforeSwitchTab("T"));
        // Control model "20" reads as forbid-edit, while "30" and null give empty text.
        assertEquals(ConstantsHelper.getForbidEdit(), ConstantsHelper.getControlModelDesc("20"));
        assertEquals("", ConstantsHelper.getControlModelDesc("30") + ConstantsHelper.getControlModelDesc(null));
        // Only the first three of four items are listed, followed by the trailing marker.
        assertEquals("A，B，C等", ConstantsHelper.getDesc_MultiItems(List.of("A", "B", "C", "D")));
        // The expected text is the resource key followed by the argument in brackets. A field of
        // org.id gives empty text, and the group text for grp is null rather than empty.
        assertEquals("ConstantsHelper_87 [5]", ConstantsHelper.getInTooMuchDesc("role.number", 5));
        assertEquals("", ConstantsHelper.getInTooMuchDesc("org.id", 5));
        assertEquals("ConstantsHelper_76", ConstantsHelper.getUserRoleSqlTooLongDesc());
        assertNull(ConstantsHelper.getUserRoleTooMuchDesc("grp"));
        assertEquals("删除当前记录后，将无法恢复，确认要删除当前记录吗？", NormalConst.getINFO_DEL());
        TreeNode root = ConstantsHelper.getTreeRootNode(true, "All");
        // The root has an empty parent id and id -1, and is marked as a parent.
        assertEquals(Arrays.asList("", "-1", "All", true), Arrays.asList(root.getParentid(), root.getId(), root.getText(), root.isParent()));

        sql("insert into t_perm_ctrltype (fnumber, fbizobjectid, fseq, fsystreefilter, fname) values ('DIM_ORG', 'bos_org', 1, '1', 'Org')");
        // DIM_ORG is shown by its t_perm_ctrltype name Org.
        assertEquals("ConstantsHelper_72 [Org]", ConstantsHelper.getOneDimUserRoleTooMuchDesc("role", "DIM_ORG"));
        assertEquals("ConstantsHelper_86 [Org]", ConstantsHelper.getDimObjIncrMaxNumDesc("bos_org", 20001));
        // 20001 objects get a message and 20000 do not, so 20000 itself is still within the limit.
        assertNull(ConstantsHelper.getDimObjIncrMaxNumDesc("bos_org", 20000));

        sql("insert into t_meta_formdesign (fid, fnumber) values ('F1', 'perm_role')");
        sql("insert into t_meta_formdesign_l (fid, flocaleid, fname) values ('F1', 'zh_CN', '角色')");
        sql("insert into t_perm_permitem values ('P1', 'view')");
        sql("insert into t_perm_permitem_l values ('P1', 'zh_CN', '查看')");
        // Form and permission item names come from their zh_CN rows.
        assertEquals("无“角色”的“查看”权限，请联系管理员。", ConstantsHelper.getDesc_NoPerm("perm_role", "P1"));
        // With no enabled admin scheme row, the message is for virtual admins. Once the enabled
        // scheme row below exists, it switches to the admin message.
        assertEquals("当前用户不是虚拟管理员，不能使用虚拟管理员功能。", ConstantsHelper.getAdminCannotUseDesc());
        sql("insert into t_perm_adminscheme (fid, fenable) values (586817719983145984, '1')");
        assertEquals("当前用户不是管理员，不能使用管理员功能。", ConstantsHelper.getAdminCannotUseDesc());
    }

    /** A list row: entity_id holds the entity, the other columns are the given text values. */
    private static DynamicObject row(String entity, String... columns) {
        // columns alternate key and value, so row("e", "a", "1", "b", "2") sets a to 1 and b to 2.
        // An odd count fails on the missing value. The entity number becomes the id of a
        // bos_entityobject held in entity_id.
        DynamicObject ent = new DynamicObject(new DynamicObjectType("bos_entityobject"));
        ent.set("id", entity);
        DynamicObject row = new DynamicObject(new DynamicObjectType("row"));
        row.set("entity_id", ent);
        for (int i = 0; i < columns.length; i += 2) {
            row.set(columns[i], columns[i + 1]);
        }
        return row;
    }

    @Test
    void dataRangeRowsGetFieldAndEntityNames() {
        // tst_fieldbill gets the localized entity name Field bill through its main entity info
        // rows.
        sql("insert into t_meta_formdesign (fid, fnumber, fentityid) values ('FD', 'tst_fieldbill', 'D1')");
        sql("insert into t_meta_mainentityinfo (fid, fdentityid) values ('tst_fieldbill', 'D1')");
        sql("insert into t_meta_mainentityinfo_l values ('tst_fieldbill', 'zh_CN', 'Field bill')");
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("row"));
        rows.add(row("tst_fieldbill", "prop_key", "creator", "prop_name", "", "prop_entnum", "tst_fieldbill", "prop_entname", ""));
        rows.add(row("tst_fieldbill", "prop_key", "nosuch", "prop_name", "kept", "prop_entnum", "", "prop_entname", "kept"));
        // Row 0's blank prop_name becomes creator and its blank prop_entname becomes the entity
        // name. Row 1's field nosuch is not found, so its values stay as given.
        BDDataRangeHelper.multiL(rows);
        assertEquals(Arrays.asList("creator", "Field bill", "kept", "kept"), Arrays.asList(rows.get(0).getString("prop_name"),
                rows.get(0).getString("prop_entname"), rows.get(1).getString("prop_name"), rows.get(1).getString("prop_entname")));
    }

    @Test
    void everyPageAListLoadsGetsItsFieldComments() {
        // Marks tst_rpt77 as a report form, so captions come from its report columns, where qty is
        // shown as Quantity.
        sql("insert into t_meta_formdesign (fid, fnumber, fmodeltype) values ('R1', 'tst_rpt77', 'ReportFormModel')");
        ReportServiceHelper.setColumns("tst_rpt77", List.of(new ReportColumn("qty", new LocaleString("Quantity"), "decimal")));
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("row"));
        rows.add(row("tst_rpt77", "field_name", "qty", "field_comment", "qty", "fieldname", "qty", "fieldcomment", ""));
        rows.add(row("tst_rpt77", "field_name", "qty", "field_comment", "qty", "fieldname", "none", "fieldcomment", "x"));
        BillList list = new BillList();
        list.setData(rows);
        FieldHelper.multiL(list);
        // getData(1, 1) returns the second row. Its field_comment becomes Quantity, and its
        // fieldcomment stays x because fieldname none matches no column. Row 0 has not been
        // fetched and still shows qty.
        DynamicObject page = list.getData(1, 1).get(0);
        assertEquals(Arrays.asList("Quantity", "x", "qty"),
                Arrays.asList(page.getString("field_comment"), page.getString("fieldcomment"), rows.get(0).getString("field_comment")));
        // Fetching row 0 fills its blank fieldcomment from column qty.
        list.getData(0, 0);
        assertEquals("Quantity", rows.get(0).getString("fieldcomment"));
    }

    @Test
    void listColumnsFilterColumnsAndNodeIds() {
        List<IListColumn> columns = List.of(new ListColumn("number"), new ListColumn("name"));
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(columns);
        // Columns named in the set are hidden when the flag is true, and the others keep the
        // default visibility.
        PermCommonUtil.listAndF7HideOrShowColumn(args, Set.of("name"), true);
        assertEquals(Arrays.asList(ListVisible.DEFAULT.getVisible(), ListVisible.NOT.getVisible()),
                Arrays.asList(columns.get(0).getVisible(), columns.get(1).getVisible()));

        MainEntityType type = new MainEntityType("tst_cols", "t_tst_cols");
        type.addProperty(new DynamicSimpleProperty("org", "forgid", Types.BIGINT));
        // calc has a blank column name, so filter columns on it are removed. org maps to forgid
        // and other is not a property of the type, and both columns stay.
        type.addProperty(new DynamicSimpleProperty("calc", " ", Types.VARCHAR));
        List<Map<String, Object>> filterColumns = new ArrayList<>(List.of(Map.of("fieldName", "org.name"),
                Map.of("fieldName", "calc.x"), Map.of("fieldName", "other")));
        PermCommonUtil.removeExtraColumn(filterColumns, type);
        assertEquals(List.of(Map.of("fieldName", "org.name"), Map.of("fieldName", "other")), filterColumns);

        // The parts after the prefix come back in reverse order, so permitem#p1@e1|a1 gives a1,
        // e1, p1.
        assertEquals(List.of("a1", "e1", "p1"), List.of(PermCommonUtil.getPermInfoFromNodeId("permitem#", "permitem#p1@e1|a1")));
        assertEquals(List.of("a1", "e1"), List.of(PermCommonUtil.getPermInfoFromNodeId("entity#", "entity#e1@a1")));
        assertEquals(List.of("c1"), List.of(PermCommonUtil.getPermInfoFromNodeId("cloud#", "cloud#c1")));
        // An unknown prefix gives null.
        assertNull(PermCommonUtil.getPermInfoFromNodeId("org#", "org#1"));
    }

    @Test
    void pagesDimensionTypesAndFilterText() {
        FormView current = new FormView();
        FormShowParameter open = new FormShowParameter();
        open.setPageId("page_open");
        FormView target = new FormView(open);
        // No page has id page_closed, so the first call records nothing. The second call activates
        // the open page and records it once as a target of current.
        PermCommonUtil.redirectToExistedPage("page_closed", current);
        PermCommonUtil.redirectToExistedPage("page_open", current);
        target.close();
        assertTrue(target.isActivated());
        assertEquals(List.of(target), current.getFormActionTargets());

        sql("insert into t_perm_ctrltype (fnumber, fbizobjectid, fseq, fsystreefilter, fname) values"
                + " ('DIM_ORG', 'bos_org', 1, '1', 'Org'), ('DIM_USER', 'bos_user', 2, '0', 'User')");
        ItemClassTypeEdit edit = new ItemClassTypeEdit();
        ItemClassTypeProp prop = new ItemClassTypeProp("dimtype", "fdimtype");
        edit.setProperty(prop);
        edit.setView(current);
        // Under a plain form view only bos_org is offered, and it is also the only item type set
        // on the property. Under a ReportView both dimension rows are offered.
        PermCommonUtil.buildDimTypeItemClassType(edit);
        assertEquals(List.of("bos_org"), edit.getComboItems().stream().map(ComboItem::getValue).toList());
        assertEquals(Set.of("bos_org"), prop.getItemTypes().keySet());
        edit.setView(new ReportView());
        PermCommonUtil.buildDimTypeItemClassType(edit);
        assertEquals(List.of("bos_org", "bos_user"), edit.getComboItems().stream().map(ComboItem::getValue).toList());

        // Two filter rows inside one pair of brackets, joined by logic 1, which prints as or. The
        // two values of billno print as (A,B).
        FilterCondition condition = SerializationUtils.fromJsonString("{\"filterRow\":[{\"leftBracket\":\"(\","
                + "\"fieldName\":\"billno\",\"compareType\":\"10\",\"value\":[{\"value\":\"A\"},{\"value\":\"B\"}],\"logic\":\"1\"},"
                + "{\"fieldName\":\"status\",\"compareType\":\"10\",\"value\":[{\"value\":\"C\"}],\"rightBracket\":\")\"}]}", FilterCondition.class);
        FilterObject filter = new FilterObject(EntityMetadataCache.getDataEntityType("tst_drbill"), condition);
        assertEquals("(billno equals (A,B) or status equals C)", PermCommonUtil.filterObjectToString(filter));
        // A null filter gives an empty string.
        assertEquals("", PermCommonUtil.filterObjectToString(null));
    }
}
