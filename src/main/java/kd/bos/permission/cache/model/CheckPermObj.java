/*
 * Works out which object a form's permission check runs against: the form itself or the entity it
 * is bound to. getCheckPermObj reads the form configuration from the metadata cache, decides
 * whether layout-level checking applies, and fills all four fields. Layout checking needs both the
 * global switch in PermCommonUtil and a form number from a fixed list.
 */
package kd.bos.permission.cache.model;

import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.permission.cache.util.PermCommonUtil;

/***
 * 检查权限的对象
 * 
 */
public class CheckPermObj {

	private String formNum = "";

	private String entityNum = "";

	/**
	 * This is the number that permission checks run against. It equals formNum when layout
	 * checking is enabled and entityNum otherwise.
	 */
	private String checkPermObjNum = "";

	private boolean enableLayoutCheckPerm = false;

	public String getFormNum() {
		return formNum;
	}

	public void setFormNum(String formNum) {
		this.formNum = formNum;
	}

	public String getEntityNum() {
		return entityNum;
	}

	public void setEntityNum(String entityNum) {
		this.entityNum = entityNum;
	}

	public String getCheckPermObjNum() {
		return checkPermObjNum;
	}

	public void setCheckPermObjNum(String checkPermObjNum) {
		this.checkPermObjNum = checkPermObjNum;
	}

	public boolean isEnableLayoutCheckPerm() {
		return enableLayoutCheckPerm;
	}

	public void setEnableLayoutCheckPerm(boolean enableLayoutCheckPerm) {
		this.enableLayoutCheckPerm = enableLayoutCheckPerm;
	}

	/**
	 * 获取权限检查对象
	 */
	public static CheckPermObj getCheckPermObj(String formNum) {
		
		CheckPermObj checkObj = new CheckPermObj();
		FormConfig fc = FormMetadataCache.getFormConfig(formNum);
		String entityNum = fc.getEntityTypeId();
		String checkPermNum = "";
		boolean enableLayoutCheckPerm = isEnableLayoutCheckPerm(fc, formNum);
		// For example, a form whose config names entity type X gets checkPermObjNum X, unless it
		// passes both layout tests; then it gets its own form number.
		if (enableLayoutCheckPerm) {
			checkPermNum = formNum;
		} else {
			checkPermNum = entityNum;
		}
		
		checkObj.setEntityNum(entityNum);
		checkObj.setFormNum(formNum);
		checkObj.setCheckPermObjNum(checkPermNum);
		checkObj.setEnableLayoutCheckPerm(enableLayoutCheckPerm);
		return checkObj;
	}
	
	private static boolean isEnableLayoutCheckPerm(FormConfig fc, String pFormNum) {
		
		// The global switch is tested first. When it is off, no form gets layout checking,
		// whatever its number.
		boolean enabledLayoutCheckPerm = PermCommonUtil.hasEnabledLayoutCheckPerm();

		if (!enabledLayoutCheckPerm) {
			return false;
		}
		
		//仅对指定表单启用布局权限检查
		if (!"lpybyydzzdj_bj".equals(pFormNum) && !"kdtest_sample20240926b".equals(pFormNum)
				&& !"kdtest_sample20240926bj1".equals(pFormNum)) {
			// Any form outside the three listed numbers falls back to checking against its entity.
			return false;
		}

		return true;
	}
}
