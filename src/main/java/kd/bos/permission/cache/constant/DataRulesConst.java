/*
 * Deprecated keys for the data-rules form and its entry rows that link an app and entity to a
 * rule; the shared keys come from NormalConst.
 */
package kd.bos.permission.cache.constant;

@Deprecated
public interface DataRulesConst extends NormalConst {

	String	MAIN_ENTITY_TYPE	= "perm_datarules";

	String	ENTRYENT				= "entryentity";				// 分录
	String	ENTRYPROP_BIZAPP		= "bizapp";                     // 分录 - 业务应用
	String	ENTRYPROP_ENTITY		= "entity";						// 分录 - 实体
	String	ENTRYPROP_RULE			= "datarule";		            // 分录 - 数据规则

	String	ENT_OVERALL_DATARULE	= "overalldatarule";            // 使用整体应用规则的实体
}
