/*
 * Shared field keys, separators, status and enable codes, and five localized prompt texts; other
 * constant interfaces such as DataRulesConst extend it to inherit the keys. Each static getter
 * calls ResManager.loadKDString with a default text, a key from NormalConst_0 to NormalConst_4 and
 * the BOS_SERVICEHELPER project. Because these are methods, the text is looked up on every call
 * rather than fixed when the interface loads.
 */
package kd.bos.permission.cache.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 通用常量接口
 */
public interface NormalConst {
	
	String	ID			= "id";		                     // 单据唯一标识id字段
	String	NUMBER		= "number";		                 // 动态对象编码字段
	String	NAME		= "name";		                 // 名字
	String	STATUS		= "status";	                     // 单据状态：A-暂存；B-提交；C-审核
    String  ENABLE      = "enable";                      // 数据的启用、禁用
    String  CREATOR     = "creator";                     // 单据身份创建者的字段
    String  CREATETIME  = "createtime";                  // 单据身份创建时间的字段
    String  MODIFIER    = "modifier";                    // 单据身份修改人的字段
    String  MODIFYTIME  = "modifytime";                  // 单据身份修改时间的字段
    
    String  F_NAME		= "fname";		                 // 名字 f前缀的
    String  F_NUMBER	= "fnumber";	                 // 编号 f前缀的
    
    /**
     * Suffixes that address a property's id: "org" + ID_SUFFIX gives "org_id", while "org" +
     * ID_POINT_SUFFIX gives "org.id".
     */
    String	ID_SUFFIX = "_id";
    String  ID_POINT_SUFFIX = ".id";

    String  POINT = ".";
    String	SEMICOLON = ";";							 // 英文分号
    /**
     * Full-width forms of the ASCII marks. They are different strings, so splitting on SEMICOLON
     * never splits on SEMICOLON_CHINESE.
     */
    String	SEMICOLON_CHINESE = "；";					 // 中文分号
    String	CHINESE_COLON = "：";					 // 中文冒号
    String	COMMA = ",";								 // 英文逗号
    String	PERIOD = "。";								 // 中文句号
    String	MOUSE = "@";                                 //at
    String  DOLLAR = "$";                                //    dollar
    String  UNDERLINE = "_";                             //  下划线
    String  VERTICAL_LINE = "|";                         //  竖线
    String  MIDDLE_HORIZONTAL_LINE = "-";                //  中横线
    String  DH	= "、";									 // 顿号
    
    String  CHINESE_LEFT_KH = "（";
    String  CHINESE_RIGHT_KH = "）";
    String  SINGLE_QUOTATION = "'";
    
    String  STATUS_DRAFT	= "A";		                 // 单据状态为暂存
    String  STATUS_SUBMIT	= "B";		                 // 单据状态为提交
    String  STATUS_AUDIT	= "C";		                 // 单据状态为审核
    
    /**
     * The enable flag is the string "0" or "1", not a boolean or a number, so compare it with
     * equals.
     */
    String  ABLE_DISABLE	= "0";		                 // 禁用
    String  ABLE_ENABLE		= "1";		                 // 启用
    
    String	BOS_SERVICEHELPER = "bos-servicehelper";
    
    static String getINFO_DEL(){
    	return ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？", "NormalConst_0", BOS_SERVICEHELPER);
    }      
    
    static String getINFO_ENABLE(){
    	return ResManager.loadKDString("启用成功", "NormalConst_1", BOS_SERVICEHELPER);
    }
    
    static String getINFO_DISABLE(){
    	return ResManager.loadKDString("禁用成功", "NormalConst_2", BOS_SERVICEHELPER);
    }
    
    static String getINFO_ALREADY_DISABLE(){
    	return ResManager.loadKDString("数据未启用，不能禁用。", "NormalConst_3", BOS_SERVICEHELPER);
	}
    
    static String getINFO_ALREADY_ENABLE(){
    	return ResManager.loadKDString("数据未禁用，不能启用。", "NormalConst_4", BOS_SERVICEHELPER);
	}
}
