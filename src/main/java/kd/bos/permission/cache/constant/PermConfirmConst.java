/*
 * Keys of the shared permission confirm form: its image, tip text, and cancel and confirm buttons.
 * Also the parameters that set the image, button captions, tip and label color, and the two
 * results for yes and no.
 */
package kd.bos.permission.cache.constant;

/**
 * 权限通用确认页面
 *
 */
public class PermConfirmConst {
	public static final String KEY_FORM_NAME = "perm_confirm";

	public static final String KEY_IMAGE = "image"; // 图片
	public static final String KEY_TIPS = "confirm_tips"; // 多行文本

	public static final String BTN_CANCEL = "btn_cancel";     // 取消按钮
	public static final String BTN_CONFIRM = "btn_confirm";   // 确定按钮

	public static final String PARAM_CONFIRM_IMG = "confirm_img";
	public static final String PARAM_BTN_CANCEL_NAME = "btn_cancel_name";      // 取消按钮
	public static final String PARAM_BTN_CONFIRM_NAME = "btn_confirm_name";    // 确定按钮

	public static final String PARAM_CONFIRM_TIP = "confirm_tip";              // 提示语句
	public static final String PARAM_CONFIRM_LABEL_COLOR = "label_ap_color";

	// 展示确认页面的点击事件
	public static final String RESULT_YES = "result_yes";  // 点击是
	public static final String RESULT_NO = "result_no";    // 点击否
}
