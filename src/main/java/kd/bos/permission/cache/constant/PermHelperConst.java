/*
 * Gathers the numeric limits, delimiters, data-source and field aliases, form keys, cache and
 * option keys, fixed record ids and metadata class names shared by permission code. Interface
 * fields are implicitly public static final. String fields with literal values are compile-time
 * constants that callers inline, so a changed value reaches them only after they are rebuilt.
 * PERM_MQ_BODY_MAXSIZE_BEFOREZIP is computed from PERM_MQ_BODY_MAXSIZE. HIDE_CONTROL_FIELDTYPE_SET
 * is a Guava HashSet of class names, built once when the interface initializes.
 */
package kd.bos.permission.cache.constant;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * 权限的辅助常量
 * 
 *
 */
public interface PermHelperConst {
	
	/**
	 * These are boxed Integer and Long constants, so compare them with equals or unbox them. Using
	 * == between boxed values above 127, such as CONST_200 and another Integer of 200, compares
	 * references and may be false.
	 */
	Integer		CONST_100			= 100;
	Integer		CONST_200			= 200;
	Integer		CONST_10000			= 10000;
  /**
   * The lowercase l suffix makes the literal a Long; 100000l reads like 1000001 but is 100000.
   */
  Long			CONST_100000		= 100000l;
	
	/**
	 * Long caps: 200000 here, and 20000 for DIMOBJ_INCR_MAXNUM below, both written with a long
	 * suffix.
	 */
	Long ONEDIM_USERROLE_MAXNUM = 200000L;
	
	// 数据对象增量的缓存，可容纳的数据对象数量
    Long    DIMOBJ_INCR_MAXNUM  = 20000l;
    
    /**
     * Batch sizes of 1000 and 5000. At 1000 per batch, 2500 rows split into batches of 1000, 1000
     * and 500.
     */
    Integer SQL_INSERT_BATCH_NUM	= 1000;
    Integer SQL_INSERT_BATCH_NUM_5000	= 5000;
    
    /**
     * Values per IN list. At 200 per chunk, 450 ids give chunks of 200, 200 and 50.
     */
    Integer SQL_IN_QUERY_NUM	= 200;
    
    /**
     * 500 * 1024 is computed in int as 512000, then boxed to Long. PERM_MQ_BODY_MAXSIZE_BEFOREZIP
     * below is 3 times this, 1536000 bytes. It must stay declared after this field, since an
     * initializer may not read a field by its simple name before that field's declaration.
     */
    Long PERM_MQ_BODY_MAXSIZE = 500L * 1024;  //mq消息体包大小限制 500kb
    
    // 压缩前的消息体大小限制，为压缩后限制的3倍
    Long PERM_MQ_BODY_MAXSIZE_BEFOREZIP = 3 * PERM_MQ_BODY_MAXSIZE;
    
    String ELEMENTBYTES  = "ELEMENTBYTES";
    String ELEMENTCOUNT  = "ELEMENTCOUNT";
    String PERM_MAXCOUNT  = "PERM_MAXCOUNT";
    
    /**
     * Separators for composite strings. delimiter is two characters long. delimiter2 is a regex
     * metacharacter, so String.split needs Pattern.quote(delimiter2); a plain "|" splits between
     * every character.
     */
    String delimiter = "@@";
    String delimiter2 = "|";
    /**
     * DELIMITER_UNDERLINE has the same value as NormalConst.UNDERLINE, though this interface does
     * not extend NormalConst.
     */
    String DELIMITER_UNDERLINE = "_";
    /**
     * The trailing underscore is part of the prefix, so appending "x" yields
     * "PERM_PAGECHE_KEY_PREFIX_x" with no extra separator.
     */
    String PERM_PAGECHE_KEY_PREFIX = "PERM_PAGECHE_KEY_PREFIX_";
    
    String BIZ_UNIT_REL_FORM_DS = "bizUnitRelFormDS";    // 业务单元与表单的关系数据源
    String BIZ_OBJ_APP_DS         = "bizObjAppDS";      // 业务对象与业务应用的关系数据源
    String ALLUSERAPP_ENT_DS      = "allUserAppEntDS";  // 包含全部用户应用实体的数据源        
    String ENTITY_DESIGN_DS       = "entityDesignDS";    // 存放实体的数据源
    String FUNC_PERM_DS           = "funcPermDS";        // 存放实体功能权限控制项、项目的录数据源
    String ENT_DS                 = "entDS";         // 缺省的数据源
    String CLOUD_APP_DS           = "cloudAppDS";
    String CLOUD_DS               = "cloudDS";
    String APP_DS                 = "appDS";
    
    // 实体与应用的关联
    String  FIELD_ENTAPP_ENTNUM       = "entapp_entnum";        // 字段 - 实体编码
    /**
     * FIELD_ENTAPP_ENTNUM and FIELD_ENT_NUM both hold an entity number, but they are distinct
     * aliases, "entapp_entnum" and "ent_num", and cannot stand in for each other.
     */
    String  FIELD_ENT_NUM             = "ent_num";        // 字段 - 实体编码
    String  FIELD_ENTAPP_APPID        = "entapp_appid";              // 字段 - 应用Id
    /**
     * Both entity-id fields are strings per their comments, so match them against string ids, not
     * Long ids.
     */
    String  FIELD_ENT_ID              = "ent_id";                    // 字段 - 字符串类型的实体Id
    String  FIELD_FUNCPERM_ENTID           = "funcperm_entid";             // 字段 - 字符串类型的实体Id
    
    // 业务单元历史表单
    String  FIELD_BURF_FORMID         = "burf_formid";              // 字段 - 表单ID
    String  FIELD_BURF_APPID          = "burf_appid";               // 字段 - 应用ID
    // 实体设计器
    String  FIELD_ENTD_ID             = "entd_id";
    String  FIELD_ENTD_NUM            = "entd_num";        // 字段 - 实体编码
    String  FIELD_ENTD_MODELTYPE      = "entd_modeltype";        // 字段 - 实体模型类型
    /**
     * FIELD_FNAME equals NormalConst.F_NAME, "fname". FIELD_APP_FBIZCLOUDID keeps the f prefix
     * that the other aliases here drop.
     */
    String  FIELD_FNAME               = "fname";            // 字段 - 名称
    String  FIELD_APP_ID              = "app_id";            // 字段 - applicationid
    String  FIELD_APP_FBIZCLOUDID     = "fbizcloudid";      // 字段 - bizcloudid
    String  FIELD_CLOUD_NAME          = "cloud_name";        // 字段 - 名称
    
    String  FIELD_CLOUD_NUM           = "cloud_num";        // 字段 - 编码
    String  FIELD_CLOUD_SEQ           = "cloud_seq";                  // 字段 - 域的序号
    String  FIELD_CLOUD_ID            = "cloud_id";                  // 字段 - 域的Id
    String  FIELD_APP_NUM             = "app_num";                   // 字段 - 应用编码
    
    // 权限项、功能点的分组
    String  FIELD_PERMITEML_NAME         = "permiteml_name";
    String  FIELD_PERMITEM_NUM       = "permitem_num";
    
    // 功能控制项
    String  FIELD_FUNCPERM_ID       = "funcperm_id";
    String  FIELD_FUNCPERM_ENTNUM    = "funcperm_entnum";       // 实体对应的编码
    // 权限项界面分组
    String  FIELD_PERMITEML_ID       = "permiteml_id";
    // 权限项
    String  FIELD_PERMITEM_SEQ       = "permitem_seq"; // 排序号
    
    // 默认用户分组类型Id
    Long   NORMAL_USERGROUPTYPE_ID    = 1153540503615065088L;
    // 未分类标准id
    Long NOTCLASSIFY_STDID         = 1404221671421785088L;
    /**
     * Holds the same digits as NOTCLASSIFY_STDID, for comparison with string ids; a change to one
     * needs the same change to the other.
     */
    String NOTCLASSIFY_STDID_STR     = "1404221671421785088";
    
    // 超级管理员策略id
    Long SUPERADMIN_STRATEGY_ID = 586817719983145984L;
    // 三员策略id及其分录id
    Long THREE_STRATEGY_ID = 586840171824022528L;
    /**
     * Entry ids of the three rows of THREE_STRATEGY_ID, for admin, auditor and security. Each is
     * one more than the last, starting one past the strategy id.
     */
    Long THREE_STRATEGY_1_ADMIN_ENTRYID = 586840171824022529L;
    Long THREE_STRATEGY_2_AUDITOR_ENTRYID = 586840171824022530L;
    Long THREE_STRATEGY_3_SECURITY_ENTRYID = 586840171824022531L;
    // 三员管理菜单id
    String THREE_MEMBER_MANAGE_LIST_MENUID = "1376969428704443392";
    /**
     * Menu ids are held as strings, unlike the Long strategy ids above, so they compare only with
     * string values.
     */
    String THREE_MEMBER_MANAGE_FORM_MENUID = "1376833233034946560";
    
    String PERM_USERROLE_MULTYPE = "perm_userrole_multype";
    String PERM_USERROLE_LAYOUT = "perm_userrole_layout";
    String PERM_ROLEUSER_LAYOUT = "perm_roleuser_layout";
    // 通用属性id
    String PROP_INCLUDESUBORG           = "includesuborg";  // 是否包含下级组织
    String PROP_STARTTIME               = "starttime";      // 生效时间
    String PROP_ENDTIME                 = "endtime";        // 失效时间
    String PROP_SOURCE                  = "source";         // 来源
    String PROP_BIZROLEID               = "bizroleid";
    String PROP_ROLE                    = "role";           // 角色
    String PROP_USER                    = "user";           // 用户
    String PROP_ITEMCLASS               = "itemclass";      // 类型
    String PROP_ITEMCLASSTYPEFIELD      = "itemclasstypefield";  // 类型的字段
    String PROP_FROMTYPEDESC            = "fromtypedesc";        // 对象类型
    /**
     * These four repeat NormalConst.CREATOR, CREATETIME, MODIFIER and MODIFYTIME under PROP_
     * names.
     */
    String PROP_CREATOR                 = "creator";
    String PROP_CREATETIME              = "createtime";
    String PROP_MODIFIER                = "modifier";
    String PROP_MODIFYTIME              = "modifytime";
    
    // 超级管理员
    String PERM_SUPERUSER = "perm_superuser";

    /* 业务角色页面 */
    String PERM_BUSIROLE = "perm_busirole";
    
    /* 用户业务角色页面 */
    String PERM_USERBIZROLE = "perm_userbizrole";
    // 选择业务角色页面布局
    String PERM_USERBUSIROLE_LAYOUT = "perm_userbusirole_layout";
    // 批量赋权业务角色页面布局
    String PERM_BUSIROLEUSER_LAYOUT = "perm_busiroleuser_layout";
    
    String PERM_USERPERMDETAIL = "perm_userpermdetail";
    String PERM_DIRECT_DISPERM = "perm_direct_disperm";
    String COMFILTER_DIMTYPE_ISEMPTY = "comFilter_dimType_isEmpty";
    
    String PERM_ENABLE_ENTITY_OPERSERVICE = "PERM_ENABLE_ENTITY_OPERSERVICE";
    
    String ENTSAVE_PERMLOG = "ENTSAVE_PERMLOG";
    
    // 权限管理员节点下，是否可以保存的缓存
    String CANSAVEPERMADMGROUPIDSET_USETHREADCACHE = "canSavePermAdmGroupIdSet_useThreadCache";
    
    /**
     *  key -- 是否需要进行清除所有缓存
     */
    String NEED_CLEARALLCACHE = "NEED_CLEARALLCACHE";
    String ALREADY_CHECKBUSIPARAM = "ALREADY_CHECKBUSIPARAM";
    String NEED_EXECUTE_PERM_VALIDATOR = "NEED_EXECUTE_PERM_VALIDATOR";
    
    String DO_DELEXCESSDATA = "DO_DELEXCESSDATA";
    
    /*权限新增字段常量*/
    String PERM_ADMIN_EDIT = "perm_admin_edit";
    String PERM_ADMINSCHEME = "perm_adminscheme";
    String PERM_USERADMINTAGS = "perm_useradmintags";
    String PERM_ADMINTYPE = "perm_admintype";
    /**
     * Admin type code "10" is a string, so compare it with equals against the admin type value,
     * not as the number 10.
     */
    String ADMINTYPE_SUPERADMIN = "10";
    //是否已经加载
    String DATA_HASLOADED = "DATA_LOADED";
    String PERM_ADMINDOMAIN = "perm_admindomain";
    //授权管理组根节点id
    String ROOT_NODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    String PERM_ADMINGROUP = "perm_admingroup";
    String PERM_ADMINGROUPFUNPERM = "perm_admingroupfunperm";
    String PERM_ADMINGROUPBIZUNIT = "perm_admingroupbizunit";
    String PERM_ADMINGROUPORG		  = "perm_admingrouporg";
    String PERM_ADMINGROUPADDUSER	  = "perm_admingroupadduser";
    String PERM_ADMINGROUPAPP		  = "perm_admingroupapp";
    String PERM_USERADMINGROUP	  = "perm_useradmingroup";

    String PERM_ROLE = "perm_role";
    String PERM_ROLEPERM = "perm_roleperm";
    String PERM_ROLEFUNCPERM = "perm_rolefuncperm";
    /**
     * Singular "perm_datarule", which is distinct from DataRulesConst.MAIN_ENTITY_TYPE,
     * "perm_datarules".
     */
    String PERM_DATARULE = "perm_datarule";

    String PERM_FIELDSCHEME = "perm_fieldscheme";
    // 用户字段方案
    String PERM_USERFIELDSCHEME = "perm_userfieldscheme";
    String PERM_OPERATIONRULE = "perm_operationrule";
    String PERM_OPERATIONRULEOBJ = "perm_operationruleobj";
    String PERM_EXCEPTUSRGRP = "perm_exceptusrgrp";
    
    String PERM_USERGROUPSTANDARD = "perm_usergroupstandard";
    /**
     * BOS_USRGRP "bos_usrgrp" and BOS_USERGROUP "bos_usergroup" below are different keys, not two
     * spellings of one key.
     */
    String BOS_USRGRP = "bos_usrgrp";
    String PERM_USRGRPSYNC_RULE = "perm_usrgrpsync_rule";
    String PERM_USRGRPROLE = "perm_usrgrprole";
    String PERM_USRGRPROLE_LAYOUT = "perm_usrgrprole_layout";
    String PERM_ROLEUSRGRP_LAYOUT = "perm_roleusrgrp_layout";
    String PERM_USRGRPBUSIROLE = "perm_usrgrpbusirole";
    String PERM_USRGRPBIZROLE_LAYOUT = "perm_usrgrpbizrole_layout";
    String PERM_BIZROLEUSRGRP_LAYOUT = "perm_bizroleusrgrp_layout";
    
    /**
     * FORM_BOS_USER is the form key "bos_user"; the others in this group drop the FORM_ prefix.
     */
    String FORM_BOS_USER = "bos_user";
    String BOS_USERGROUP = "bos_usergroup";
    String BOS_USERGROUPSTAFF = "bos_usergroupstaff";
    String PERM_CTRLTYPE = "perm_ctrltype";

    // 默认控制类型名称
    String CTRLTYPE_ORG = "bos_org";
    
    /**
     * CTRLTYPE_NULL holds the form key "bos_objecttype", not a null value, so compare against it
     * as a string.
     */
    String CTRLTYPE_NULL = "bos_objecttype";
    
    String FORM_PERM_ADD_AUTH_SCOPE = "perm_add_auth_scope";
    String CLOSECALLBACK_ADDAUTHSCOPE = "closeCallBack_addAuthScope";
    
    // 角色权限概览
    String FORM_PERM_ROLERIGHTOVERVIEW = "perm_rolerightoverview";
    
    // 角色批量分配对象
    String FORM_PERM_ROLEBATCHASSIGNOBJ = "perm_rolebatchassignobj";
    
    String FORM_PERM_CLOUDAPPENTFORM = "perm_cloudappentform";
    
    String SHOWFORMCUSTOMPARAM_EXISTCTRLTYPES = "showFormCustomParam_existCtrlTypes";
    String SHOWFORMCUSTOMPARAM_CTRLTYPERANGE = "showFormCustomParam_ctrlTypeRange";
    /*********************关闭回调方法名称***************************/
    String DELDIMTAB_CALLBACK = "deldimtab_callback";
    String SAVE_CALLBACK = "save_callback";
    String DEL_CALLBACK = "del_callback";
    
    /*********************页面缓存的key***************************/
    // 维度页签的key
    String PGCACHE_DIMTABKEYS = "pgcache_dimtabkeys";
    /**
     * 当前选中的页签的key
     */
    String PGCACHE_CURRENTTABKEY = "pgcache_currenttabkey";
    
    /*********************以下存放到缓存的名前缀***************************/
    String MYHASRIGHT_DR_CUSCOMPARETYPE_PREFIX = "perm_myhasright_";
    
    /**   控制字段，以下类型的字段不需要控制*/
    Set<String> HIDE_CONTROL_FIELDTYPE_SET = Sets.newHashSet(
    	"kd.bos.metadata.entity.PublicParameterEntity",
    	"kd.bos.metadata.entity.commonfield.FormulaField",
    	"kd.bos.metadata.entity.businessfield.PrintCountField", //控制字段_打印控制字段
    	"kd.bos.metadata.entity.businessfield.GroupField",  //控制字段_分组字段
    	"kd.bos.metadata.entity.businessfield.FlexField", //控制字段_辅助资料字段
    	"kd.bos.metadata.entity.JsonSubEntryEntity", // 控制字段_json子分录
    	"kd.bos.metadata.entity.commonfield.MuliLangTextField", //控制字段_多语言文本字段
    	"kd.bos.metadata.entity.businessfield.BillNoField", // 控制字段_单据编码字段
    	"kd.bos.metadata.entity.commonfield.IconField", // 控制字段_图标字段
    	"kd.bos.metadata.entity.commonfield.TextAreaField", // 控制字段_长文本字段
    	"kd.bos.metadata.entity.businessfield.MasterIdField", // 控制字段_主实体关联字段
    	"kd.bos.metadata.entity.EntryEntity", // 控制字段_普通单据体
    	"kd.bos.metadata.entity.TreeSubEntryEntity", // 控制字段_树形结构子分录
    	"kd.bos.metadata.entity.TreeEntryEntity", // 控制字段_树形结构父分录
    	"kd.bos.metadata.entity.commonfield.AttachmentField", // 附件字段
    	"kd.bos.metadata.entity.MainEntity", //单据头
    	"kd.bos.metadata.entity.rule.TakeBasePropertyAction", //携带行动
    	"kd.bos.metadata.entity.rule.ClearValueAction", //清理值行动
    	"kd.bos.metadata.form.rule.FormRule", //规则类型：FormRule
    	"kd.bos.metadata.entity.rule.SetEqutionAction", //赋值行动
    	"kd.bos.metadata.entity.EntityMetadata", //实体对象
    	"kd.bos.metadata.entity.commonfield.ComboField", //下拉选择框
    	"kd.bos.metadata.entity.commonfield.MulComboField",//多选下拉框
    	"kd.bos.metadata.entity.businessfield.AddressField", //基础资料地址字段
    	"kd.bos.metadata.entity.commonfield.RadioGroupField", //分组单选字段
    	"kd.bos.metadata.entity.commonfield.RadioField", //单选字段
    	"kd.bos.metadata.entity.commonfield.StepperField", //步进器字段
    	"kd.bos.metadata.entity.BillEntity", //单据
    	"kd.bos.metadata.entity.BaseEntity", //基础资料
    	"kd.bos.metadata.entity.commonfield.AdminDivisionField", //行政区域字段
    	"kd.bos.metadata.entity.SubEntryEntity", //子单据体
    	"kd.bos.metadata.entity.businessfield.ExchangeRateField", //汇率字段
    	"kd.bos.metadata.entity.businessfield.UserAvatarField", //用户头像字段
    	"kd.bos.metadata.entity.commonfield.GeoPointField", //地理位置字段
    	"kd.bos.metadata.entity.commonfield.AttachmentCountField", // 附件总数控制字段
    	"kd.bos.metadata.entity.rule.FormulaAction", //商务处理公式行动
    	"kd.bos.metadata.entity.rule.BizRule", //业务字段规则
    	"kd.bos.metadata.entity.rule.FillQtyAction", //商务处理数量类行动
    	"kd.bos.metadata.entity.commonfield.CheckBoxField", //复选框字段
    	"kd.bos.metadata.entity.commonfield.PictureField", //图片字段
    	"kd.bos.metadata.entity.ParameterEntity",//参数实体
     	"kd.bos.metadata.form.control.VectorAp"
    		);
    
    // 权限升级明细表
    String T_PERM_UPGRADEDETAIL = "t_perm_upgradedetail";
    /**
     * Option keys whose values are camelCase, unlike the upper-case flag keys above.
     */
    String PERMUPGRADEPREPROCESS = "permUpgradePreProcess";
    String NEEDAPPENDPERMLIST = "needAppendPermList";
    String JUSTPRESET3POWER = "justPreSet3Power";
    
    String FORM_ENT_DESIGN = "bos_devpn_entitymeta";
    String FORM_ENT_RUNTIME= "bos_entityobject";
    
    String OP_OPTION_KEY_FORMOP_INVOKEFROMVIEW = "bos_perm_formop_invokeFromView";
    
    // 筛选场景类型，操作规则编辑页面--操作选择
    String SCENETYPE_OPRULEEDIT_OPSEL = "SceneType_OperationRuleEdit_OpSelect";
    
    String USER_HANDOVER= "user_handover";
    
    /**
     * Compare-type ids for current-user and non-current-user handover. The two values differ only
     * by the "non" after "perm_".
     */
    String COMPARETYPEID_PERM_CURUSERHANDOVERAND = "perm_curuserhandoverand";
    
    String COMPARETYPEID_PERM_NONCURUSERHANDOVERAND = "perm_noncuruserhandoverand";

    String BOS_DEVPORTAL_BIZAPP     = "bos_devportal_bizapp";
    String BOS_DEVPORTAL_APPRUNTIME = "bos_devportal_appruntime";

    // 是否有权限导入导出控制类型key
    String PERM_IMPORT_DIMTYPE = "PERM_IMPORT_DIMTYPE";
    
    /**
     * bos_perm_dr_evertrue_fromfunc
     */
    String CONST_EVERTRUE_FROMFUNC_R = "bos_perm_dr_evertrue_fromfunc";
    // 带单引号
    String CONST_EVERTRUE_FROMFUNC_L = "'bos_perm_dr_evertrue_fromfunc'";
    
    /**
     * bos_perm_dr_everfalse_strict
     */
    String CONST_EVERFALSE_STRICT_R = "bos_perm_dr_everfalse_strict";
    // 带单引号
    String CONST_EVERFALSE_STRICT_L = "'bos_perm_dr_everfalse_strict'";
    
    /**
     * A fixed domain id, a form number and an app id. APPID_HRCS must be used exactly as written,
     * slash included.
     */
    Long HRADMIN_DOMAINID = 1386267129346523136L;
    String HRADMIN_PERMFORMNUM = "hrcs_admin_group_detail";
    String APPID_HRCS = "15NPDX/GJFOO";

}
