/*
 * Supplies the localized text shown by permission screens and messages. Most getters ask
 * ResManager.loadKDString for a resource key under the SYSTEM_TYPE project and pass the Chinese
 * wording as the default text. Others call ResManager.getKDString with only a key and optional
 * arguments, so their wording appears nowhere in this class. Several methods pick a message from
 * an input code ("10"/"20", "role"/"user"/"grp", or a field name) and return null or "" when no
 * case matches, so callers must handle both results. A few methods go beyond text: one builds a
 * TreeNode, and others read the enabled admin scheme, form metadata or permission item names.
 * Apart from the constant project name, the class keeps no state.
 */
package kd.bos.permission.cache.helper;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormMetadataCache;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.sdk.annotation.SdkInternal;

/**
 * 
 * @说明: permission下多处常量字符串
 */
public class ConstantsHelper {
	
	/**
	 * Every key in this class is looked up under this project name, except the key used by
	 * getDesc_MutextValidator. Changing the value would send every other lookup to a different
	 * resource project.
	 */
	private static final String SYSTEM_TYPE = "bos-permission-cache";

	@SdkInternal
	public static String getYesDesc(){
		// Each call runs a new resource lookup, and nothing is cached in this class. The key
		// string and the project name together identify the entry.
		return ResManager.loadKDString("是","ConstantsHelper_0", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getNoDesc() {
		return ResManager.loadKDString("否","ConstantsHelper_1", ConstantsHelper.SYSTEM_TYPE);
	}

	@SdkInternal
	public static String getSureDesc(){
		return ResManager.loadKDString("确定","ConstantsHelper_2", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getHasRightDesc() {
		return ResManager.loadKDString("有权","ConstantsHelper_3", ConstantsHelper.SYSTEM_TYPE);
	}

	@SdkInternal
	public static String getNoRightDesc() {
		return ResManager.loadKDString("无权","ConstantsHelper_4", ConstantsHelper.SYSTEM_TYPE);
	}
	
	public static String getAdd() {
		return ResManager.loadKDString("新增","ConstantsHelper_5", ConstantsHelper.SYSTEM_TYPE);
	}

	public static String getDel() {
		return ResManager.loadKDString("删除","ConstantsHelper_6", ConstantsHelper.SYSTEM_TYPE);
	}

	@SdkInternal
	public static String getUpdate() {
		return ResManager.loadKDString("修改","ConstantsHelper_7", ConstantsHelper.SYSTEM_TYPE);
	}

	@SdkInternal
	public static String getEnable() {
		return ResManager.loadKDString("启用","ConstantsHelper_8", ConstantsHelper.SYSTEM_TYPE);
	}

	@SdkInternal
	public static String getDisable() {
		return ResManager.loadKDString("禁用","ConstantsHelper_9", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getInclude() {
		return ResManager.loadKDString("包含","ConstantsHelper_10", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getNotInclude() {
		return ResManager.loadKDString("不包含","ConstantsHelper_11", ConstantsHelper.SYSTEM_TYPE);
	}

	@SdkInternal
	public static String getFuncPerm(){
		return ResManager.loadKDString("功能权限","ConstantsHelper_12", ConstantsHelper.SYSTEM_TYPE);
	}

	@SdkInternal
	public static String getAssignObj(){
		return ResManager.loadKDString("授权对象","ConstantsHelper_13", ConstantsHelper.SYSTEM_TYPE);
	}

	@SdkInternal
	public static String getFieldPerm(){
		return ResManager.loadKDString("字段权限","ConstantsHelper_14", ConstantsHelper.SYSTEM_TYPE);
	}

	@SdkInternal
	public static String getFps(){
		return ResManager.loadKDString("字段方案","ConstantsHelper_15", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getFpsSensitive() {
		return ResManager.loadKDString("敏感字段方案","ConstantsHelper_16", ConstantsHelper.SYSTEM_TYPE);
	}

	@SdkInternal
	public static String getDataRule() {
		return ResManager.loadKDString("方案","ConstantsHelper_17", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getUseScopeRange() {
		return ResManager.loadKDString("公开范围","ConstantsHelper_18", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getCommonRole() {
		return ResManager.loadKDString("通用角色","ConstantsHelper_19", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getBusiRole() {
		return ResManager.loadKDString("业务角色","ConstantsHelper_20", ConstantsHelper.SYSTEM_TYPE);
	}

	@SdkInternal
	public static String getBcPerm() {
		return ResManager.loadKDString("补充权限","ConstantsHelper_21", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getBcPerm2() {
		// Uses its own key, ConstantsHelper_62, with the two words in the reverse order from
		// getBcPerm. Both getters stay available, and each key is translated separately.
		return ResManager.loadKDString("权限补充","ConstantsHelper_62", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getForbidPerm() {
		return ResManager.loadKDString("禁用权限","ConstantsHelper_22", ConstantsHelper.SYSTEM_TYPE);
	}

	@SdkInternal
	public static String getForbidPerm2() {
		// Pairs with getForbidPerm in the same way that getBcPerm2 pairs with getBcPerm: same
		// words in reverse order, under a separate key.
		return ResManager.loadKDString("权限禁用","ConstantsHelper_63", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getOrgRange() {
		return ResManager.loadKDString("组织范围","ConstantsHelper_23", ConstantsHelper.SYSTEM_TYPE);
	}

	/**
	 * 
	* @MethodName: getOrgUser 
	* @Descripthon: %s用户
	 */
	@SdkInternal
	public static String getOrgUser(String dimTypeName) {
		// String.format runs on the text after the lookup, so every translation of
		// ConstantsHelper_24 must keep exactly one %s. A null dimTypeName is rendered as "null".
		return String.format(ResManager.loadKDString("%s用户","ConstantsHelper_24", ConstantsHelper.SYSTEM_TYPE), dimTypeName);
	}
	
	@SdkInternal
	public static String getDimUsrGrp(String dimTypeName) {
		// Same rule as getOrgUser: the translated text of ConstantsHelper_25 must contain one %s
		// placeholder for the dimension type name.
		return String.format(ResManager.loadKDString("%s用户组","ConstantsHelper_25", ConstantsHelper.SYSTEM_TYPE), dimTypeName);
	}
	
	@SdkInternal
	public static String getUser() {
		return ResManager.loadKDString("用户","ConstantsHelper_26", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getOrg() {
		return ResManager.loadKDString("组织","ConstantsHelper_27", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getCopyCommonRole() {
		return ResManager.loadKDString("复制已分配通用角色","ConstantsHelper_28", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getCopyBusiRole() {
		return ResManager.loadKDString("复制已分配业务角色","ConstantsHelper_29", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getCopyForbidPerm() {
		return ResManager.loadKDString("复制禁用权限","ConstantsHelper_30", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getCopyDirectPerm() {
		return ResManager.loadKDString("复制直接授权权限","ConstantsHelper_31", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getBusiUnitRange() {
		return ResManager.loadKDString("业务单元管辖范围","ConstantsHelper_32", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getGoverOrgRange() {
		return ResManager.loadKDString("行政组织管辖范围","ConstantsHelper_33", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getGoverOrgRangeAddUser() {
		return ResManager.loadKDString("行政组织管辖范围外用户","ConstantsHelper_34", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getAppRange() {
		return ResManager.loadKDString("应用管辖范围","ConstantsHelper_35", ConstantsHelper.SYSTEM_TYPE);
	}

	@SdkInternal
	public static String getForbidView() {
		return ResManager.loadKDString("禁止查看","ConstantsHelper_36", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getForbidEdit() {
		return ResManager.loadKDString("禁止编辑","ConstantsHelper_37", ConstantsHelper.SYSTEM_TYPE);
	}

	@SdkInternal
	public static String getDirector() {
		return ResManager.loadKDString("指定主管","ConstantsHelper_38", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getExUsr() {
		return ResManager.loadKDString("例外用户","ConstantsHelper_39", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getExUsrGrp() {
		return ResManager.loadKDString("例外用户组","ConstantsHelper_40", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getExRole() {
		return ResManager.loadKDString("例外通用角色","ConstantsHelper_41", ConstantsHelper.SYSTEM_TYPE);
	}
	
	public static String getSave() {
		return ResManager.loadKDString("保存","ConstantsHelper_42", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getSaveAndAdd() {
		return ResManager.loadKDString("保存并新增","ConstantsHelper_43", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getClearPerm() {
		return ResManager.loadKDString("清除权限","ConstantsHelper_44", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getFz() {
		return ResManager.loadKDString("分组","ConstantsHelper_45", ConstantsHelper.SYSTEM_TYPE);
	}

	@SdkInternal
	public static String getPartOk(){
		return ResManager.loadKDString("本次操作部分失败，为了确保操作期望结果，可再次执行本操作或联系管理员。","ConstantsHelper_46", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getSyncByGroup() {
		return ResManager.loadKDString("手动同步","ConstantsHelper_47", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getUserGroupUserRelate() {
		return ResManager.loadKDString("用户组-用户关系","ConstantsHelper_48", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getUserGroupBusiRoleRelate() {
		return ResManager.loadKDString("用户组-业务角色关系","ConstantsHelper_49", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getNameIsEmpty() {
		return ResManager.loadKDString("（名称为空）","ConstantsHelper_50", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getControlModelDesc(String controlMode) {
		// The empty check must come first, because a switch on a null String throws
		// NullPointerException.
		if(StringUtils.isEmpty(controlMode)){
			return "";
		}
		// Example: "10" returns the forbid-view text, "20" returns the forbid-edit text, and any
		// other code such as "30" returns "".
		switch (controlMode) {
		case "10":
			return ConstantsHelper.getForbidView();
		case "20":
			return ConstantsHelper.getForbidEdit();
		default:
			return "";
		}
	}
	
	@SdkInternal
	public static String getSaveBeforeSwitchTab(String ctrlTypeName) {
		// Here the tab name is passed as a trailing argument to loadKDString, not formatted
		// afterwards with String.format as getOrgUser does.
		return ResManager.loadKDString("请先保存“%s”页签下的数据再切换页签。","ConstantsHelper_51", ConstantsHelper.SYSTEM_TYPE, ctrlTypeName);
	}
	
	@SdkInternal
	public static String getConfigureAuthDataRange() {
		return ResManager.loadKDString("请配置“授权数据范围”。","ConstantsHelper_52", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getPermFormDesc() {
		return ResManager.loadKDString("权限表单","ConstantsHelper_53", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getWeiDesc() {
		return ResManager.loadKDString("为","ConstantsHelper_54", ConstantsHelper.SYSTEM_TYPE);
	}

	@SdkInternal
	public static String getPleaseConfigDim(String ctrlTypeName) {
		// The same name fills both positional placeholders %1$s and %2$s, so a translation can
		// place the two occurrences anywhere. For example, a tab name "组织" appears twice in the
		// message.
		return String.format(ResManager.loadKDString("没有配置“%1$s”信息，会造成分配了该业务角色的用户没有“%2$s”维度权限，确认保存吗？","ConstantsHelper_55", ConstantsHelper.SYSTEM_TYPE), ctrlTypeName,
				ctrlTypeName);
	}
	
	@SdkInternal
	public static String getKeepSave() {
		return ResManager.loadKDString("仍然保存","ConstantsHelper_56", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getResetPsswConfirmMsg() {
		return ResManager.loadKDString("用户重置密码是恢复为出厂密码。确认执行？", "ConstantsHelper_57", ConstantsHelper.SYSTEM_TYPE);
	}

	@SdkInternal
	public static String getAllDesc() {
		return ResManager.loadKDString("全部", "ConstantsHelper_58", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getAllreadyAssignDesc() {
		return ResManager.loadKDString("已分配", "ConstantsHelper_59", ConstantsHelper.SYSTEM_TYPE);
	}

	@SdkInternal
	public static String getImportData() {
		return ResManager.loadKDString("导入数据", "ConstantsHelper_60", ConstantsHelper.SYSTEM_TYPE);
	}

	@SdkInternal
	public static String getUserBusiRoleRelateDesc() {
		return ResManager.loadKDString("用户与业务角色关系", "ConstantsHelper_61", ConstantsHelper.SYSTEM_TYPE);
	}
	
	/**
	 * 
	* @MethodName: getTreeRootNode   
	* @Descripthon:创建一个树根节点，可指定显示文本及是否为父节点
	 */
	@SdkInternal
	public static TreeNode getTreeRootNode(boolean isParent, String text) {
		// Every root built here gets an empty string and "-1" as its first two constructor
		// arguments; only text and isParent come from the caller.
		return new TreeNode("", "-1", text, isParent);
	}
	
	@SdkInternal
	public static String getAdminCannotUseDesc() {
		// The returned message depends on which admin scheme is currently enabled.
		Long curEnableSchemeId = AdminSchemeHelper.getCurEnableSchemeId();
		// Objects.equals handles a null scheme id without throwing. Only an exact match with this
		// fixed id gives the first message; any other value, including null, falls through to the
		// second message.
		if (Objects.equals(Long.valueOf(586817719983145984L), curEnableSchemeId)) {
			return ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "ConstantsHelper_64", ConstantsHelper.SYSTEM_TYPE);
		}
		return ResManager.loadKDString("当前用户不是虚拟管理员，不能使用虚拟管理员功能。", "ConstantsHelper_65", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getAdminTransferLogOutDesc(String dataStr) {
		// dataStr is inserted into %1$s exactly as given, so the caller decides how the time is
		// written.
		return String.format(ResManager.loadKDString("您的账号已于%1$s转让，被迫下线。如需帮助，请联系更高级别的系统管理员。", "ConstantsHelper_66", ConstantsHelper.SYSTEM_TYPE), dataStr);
	}

	@SdkInternal
	public static String getDesc_PleaseChooseEntNodeFirst() {
		return ResManager.loadKDString("请先选择业务对象节点。", "ConstantsHelper_67", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getDesc_NoPerm(String entNum, String permItemId) {
		// The caption is read from the form configuration cached for entNum, and the permission
		// item name is resolved from its id. The message shows the entity caption first and the
		// item name second.
		String curEntityName = FormMetadataCache.getFormConfig(entNum).getCaption().toString();
		String permItemName = PermItemHelper.getPermItemNameById(permItemId);
		String finalMsg = String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "ConstantsHelper_68", ConstantsHelper.SYSTEM_TYPE),
				curEntityName, permItemName);
		return finalMsg;
	}
	
	@SdkInternal
	public static String getDesc_MutextValidator() {
		// Borrows a key from the bos-mservice-operation project instead of SYSTEM_TYPE, so this
		// text is maintained with that project's resources.
		return ResManager.loadKDString(
				"当前单据已在其他页签中打开，如需继续操作，请关闭单据后重试，或重新登录后，再次尝试。",
				"MutexValidator_8","bos-mservice-operation");
	}
	
	@SdkInternal
	public static String getDesc_MultiItems(List<Object> valueList) {
		// A null or empty list gives "" before any element is read.
		if (null == valueList || valueList.isEmpty()) {
			return "";
		}
		int size = valueList.size();
		// Shows at most three items, each rendered through %s so null becomes "null". Example: [A]
		// gives "A"; [A,B] gives "A，B"; [A,B,C] gives "A，B，C"; [A,B,C,D,E] gives "A，B，C" followed
		// by the 等 suffix, and D and E are dropped.
		switch (size) {
		case 1:
			return String.valueOf(valueList.get(0));
		case 2:
			return 	String.format(ResManager.loadKDString("%1$s，%2$s", "ConstantsHelper_69", ConstantsHelper.SYSTEM_TYPE),
					valueList.get(0), valueList.get(1));
		case 3:
			return 	String.format(ResManager.loadKDString("%1$s，%2$s，%3$s", "ConstantsHelper_70", ConstantsHelper.SYSTEM_TYPE),
					valueList.get(0), valueList.get(1), valueList.get(2));
		default:
			return 	String.format(ResManager.loadKDString("%1$s，%2$s，%3$s等", "ConstantsHelper_71", ConstantsHelper.SYSTEM_TYPE),
					valueList.get(0), valueList.get(1), valueList.get(2));
		}
	}
	
	@SdkInternal
	public static String getOneDimUserRoleTooMuchDesc(String mainObj, String dimType){
		// Returns null, not "", when either argument is empty. The dimension type code is turned
		// into a display name first, and that name fills the keyed template.
		if(StringUtils.isEmpty(mainObj) || StringUtils.isEmpty(dimType)){
			return null;
		}
		String dimTypeName = PermCommonUtil.getDimTypeName(dimType);
		// "role" and "user" each select their own key. Any other mainObj, such as "grp", gives
		// null.
		if (Objects.equals("role", mainObj)) {
			return ResManager.getKDString("ConstantsHelper_72", ConstantsHelper.SYSTEM_TYPE, dimTypeName);
		}else if(Objects.equals("user", mainObj)){
			return ResManager.getKDString("ConstantsHelper_73", ConstantsHelper.SYSTEM_TYPE, dimTypeName);
		}
		return null;
	}
	
	@SdkInternal
	public static String getOneDimBatchAssignTooMuchDesc(String mainObj, String secondObj, String dimType, boolean isLeftDim){
		
		// All three codes are required; an empty one gives null. The dimension name is computed
		// before the branches even though the right-side keys do not use it.
		if (StringUtils.isEmpty(mainObj) || StringUtils.isEmpty(secondObj)|| StringUtils.isEmpty(dimType)) {
			return null;
		}
		String dimTypeName = PermCommonUtil.getDimTypeName(dimType);
		// Four pairs are accepted: role/user, role/grp, user/role and grp/role. Within each pair,
		// isLeftDim chooses a key that takes the dimension name, otherwise a key with no argument.
		// Example: "role", "grp", isLeftDim false gives ConstantsHelper_97. Any other pair, such
		// as user/grp, gives null.
		if (Objects.equals("role", mainObj) && Objects.equals("user", secondObj)) {
			// 业务角色-用户
			if (isLeftDim) {
				return ResManager.getKDString("ConstantsHelper_94", ConstantsHelper.SYSTEM_TYPE, dimTypeName);
			} else {
				return ResManager.getKDString("ConstantsHelper_95", ConstantsHelper.SYSTEM_TYPE);
			}
		} else if (Objects.equals("role", mainObj) && Objects.equals("grp", secondObj)) {
			// 业务角色-用户组
			if (isLeftDim) {
				return ResManager.getKDString("ConstantsHelper_96", ConstantsHelper.SYSTEM_TYPE, dimTypeName);
			} else {
				return ResManager.getKDString("ConstantsHelper_97", ConstantsHelper.SYSTEM_TYPE);
			}
		} else if (Objects.equals("user", mainObj) && Objects.equals("role", secondObj)) {
			// 用户-业务角色
			if (isLeftDim) {
				return ResManager.getKDString("ConstantsHelper_98", ConstantsHelper.SYSTEM_TYPE, dimTypeName);
			} else {
				return ResManager.getKDString("ConstantsHelper_99", ConstantsHelper.SYSTEM_TYPE);
			}
		} else if (Objects.equals("grp", mainObj) && Objects.equals("role", secondObj)) {
			// 用户组-业务角色
			if (isLeftDim) {
				return ResManager.getKDString("ConstantsHelper_100", ConstantsHelper.SYSTEM_TYPE, dimTypeName);
			} else {
				return ResManager.getKDString("ConstantsHelper_101", ConstantsHelper.SYSTEM_TYPE);
			}
		}
		return null;		
	}
	
	@SdkInternal
	public static String getUserRoleTooMuchDesc(String mainObj){
		// Works like getOneDimUserRoleTooMuchDesc but ignores dimensions: "role" and "user" select
		// a key, and empty or unrecognised input gives null.
		if(StringUtils.isEmpty(mainObj)){
			return null;
		}
		if (Objects.equals("role", mainObj)) {
			return ResManager.getKDString("ConstantsHelper_74", ConstantsHelper.SYSTEM_TYPE);
		}else if(Objects.equals("user", mainObj)){
			return ResManager.getKDString("ConstantsHelper_75", ConstantsHelper.SYSTEM_TYPE);
		}
		return null;
	}
	
	@SdkInternal
	public static String getUserRoleSqlTooLongDesc() {
		return ResManager.getKDString("ConstantsHelper_76", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getSaveOk(){
		return ResManager.loadKDString("保存成功。","ConstantsHelper_78", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getInParaNull(String ...params){
		// The varargs are passed on as the format arguments of ConstantsHelper_79. How many of
		// them are used depends on that resource text.
		return ResManager.getKDString("ConstantsHelper_79", ConstantsHelper.SYSTEM_TYPE, params);
	}
	
	@SdkInternal
	public static String getSaveFail(){
		return ResManager.loadKDString("保存失败。","ConstantsHelper_80", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String getPleaseChooseExcDataDesc() {
		return ResManager.getKDString("ConstantsHelper_81", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String mustControlFieldType() {
		return ResManager.getKDString("ConstantsHelper_82", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String mustControlMode() {
		return ResManager.getKDString("ConstantsHelper_83", ConstantsHelper.SYSTEM_TYPE);
	}
	
	@SdkInternal
	public static String mustFieldPermEntry() {
		return ResManager.getKDString("ConstantsHelper_84", ConstantsHelper.SYSTEM_TYPE);
	}

	@SdkInternal
	public static String fieldFromNotNull() {
		return ResManager.getKDString("ConstantsHelper_85", ConstantsHelper.SYSTEM_TYPE);
	}

	public static String getDimObjIncrMaxNumDesc(String curDimType, int size) {
		// A message is produced only when size is strictly greater than
		// PermHelperConst.DIMOBJ_INCR_MAXNUM; a size equal to the limit returns null. The control
		// type name is resolved only in that case.
		if (PermHelperConst.DIMOBJ_INCR_MAXNUM < size) {
			String ctrlTypeName = IsoDimHelper.getCtrlTypeName(curDimType);
			return ResManager.getKDString("ConstantsHelper_86", ConstantsHelper.SYSTEM_TYPE,
					ctrlTypeName);
		}
		return null;
	}
	
	public static String getInTooMuchDesc(String fieldName, Integer maxCount) {
		// The ".id" and ".number" forms of a field share one message, and itemclass and dimid
		// share a single key. maxCount fills the template. An unlisted field returns "", and a
		// null fieldName throws NullPointerException from the switch.
		switch (fieldName) {
		case "role.id":
		case "role.number":
			return ResManager.getKDString("ConstantsHelper_87", ConstantsHelper.SYSTEM_TYPE, maxCount);
		case "user.id":
		case "user.number":
			return ResManager.getKDString("ConstantsHelper_88", ConstantsHelper.SYSTEM_TYPE, maxCount);
		case "usrgrpid.id":
		case "usrgrpid.number":
			return ResManager.getKDString("ConstantsHelper_89", ConstantsHelper.SYSTEM_TYPE, maxCount);
		case "itemclass.id":
		case "itemclass.number":
		case "dimid.id":
		case "dimid.number":
			return ResManager.getKDString("ConstantsHelper_90", ConstantsHelper.SYSTEM_TYPE, maxCount);
		case "bizapp.id":
		case "bizapp.number":
			return ResManager.getKDString("ConstantsHelper_91", ConstantsHelper.SYSTEM_TYPE, maxCount);
		case "entitytype.id":
		case "entitytype.number":
			return ResManager.getKDString("ConstantsHelper_92", ConstantsHelper.SYSTEM_TYPE, maxCount);
		case "permitem.id":
		case "permitem.number":
			return ResManager.getKDString("ConstantsHelper_93", ConstantsHelper.SYSTEM_TYPE, maxCount);
		default:
			return "";
		}
	}
}
