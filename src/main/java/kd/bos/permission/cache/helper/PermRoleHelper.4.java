/*
 * Reads role-linked permission rows from the base database and regroups them into sets keyed by
 * role or by '|'-joined composite strings. The query methods return a map of named sub-maps whose
 * values are sets of '|'-joined column values. The get... methods take such a map, or load one
 * themselves when passed null, and split each string back into PermItem, ComRoleFuncPerm,
 * FieldPerm or NewDrPerm objects grouped by role id. Concatenating a SQL NULL yields the text
 * "null", so the parsers reject segments that are empty or equal that text. A null or empty role
 * id set returns empty results without querying.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Helpers that query role-related permission data from the database and turn the
 * cached maps into permission sets.
 */
@SdkInternal
public class PermRoleHelper {

	/**
	 * 查询角色-行权限DB缓存数据
	 * 
	 * @param roleIdSet
	 * @return
	 */
	public static Map<String, Object> queryRoleDrPrMap(final Set<String> roleIdSet) {
		// The returned map always holds roleAppEntPropDrIdMap whichever branch runs, so callers
		// can read that key unconditionally; the old-model branch adds seven more keys.
		Map<String, Object> map = new HashMap<>(8);
		final Map<String, Set<String>> roleAppEntPropDrIdMap = new HashMap<>(8);
		map.put("roleAppEntPropDrIdMap", roleAppEntPropDrIdMap);
		// The flag picks the table layout: the new model reads one flat property table, the old
		// model joins the rule-set tables.
		boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
		if (hasEnableRoleDataRuleNewModel) {
			// Checked after the map is seeded, so an empty or null role set still returns the
			// named, empty sub-maps.
			if (null == roleIdSet || roleIdSet.isEmpty()) {
				return map;
			}
			SqlBuilder sb = new SqlBuilder();
			sb.append("select rdrp.fid pkid, rdrp.froleid roleid, ");
			sb.append(
					" rdrp.fappid appid, rdrp.fentitynum entitynum, rdrp.fpropkey propkey, rdrp.fpropentnum propentnum, rdrp.fdataruleid dataruleid ");
			sb.append(" from t_perm_roledatarule_prop rdrp ");
			sb.appendIn(" where rdrp.froleid ", roleIdSet.toArray());
			DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {

				@Override
				public Void handle(ResultSet rs) throws Exception {
					while (rs.next()) {
						String roleid = rs.getString("roleid");
						String appid = rs.getString("appid");
						String entitynum = rs.getString("entitynum");
						String propkey = rs.getString("propkey");
						String propEntNum = rs.getString("propentnum");
						// JDBC getLong returns 0 for SQL NULL, so a missing rule id appears as 0
						// in the key rather than as "null".
						Long dataruleid = rs.getLong("dataruleid");
						// 获取角色已添加的行权限id集合
						Set<String> pdridSet_role = roleAppEntPropDrIdMap.computeIfAbsent(roleid, k -> new HashSet<>());
						// Each element is appid|entitynum|propkey|propentnum|dataruleid; for
						// example, role r1 with app a, entity e, prop p, entity number pe and rule
						// 7 adds "a|e|p|pe|7" under key "r1".
						pdridSet_role.add(appid + "|" + entitynum + "|" + propkey
								+ "|" + propEntNum + "|" + dataruleid);
					}
					return null;
				}
			});
		} else {
			final Map<String, Set<String>> dataRule0FidMap = new HashMap<>(8);
			final Map<String, Set<String>> dataRuleL0FpkidMap = new HashMap<>(8);
			final Map<String, Set<String>> dataRulePropFentryIdMap = new HashMap<>(8);
			final Map<String, Set<String>> dataRulesFidMap = new HashMap<>(8);
			final Map<String, Set<String>> dataRulesLPkidMap = new HashMap<>(8);
			final Map<String, Set<String>> dataRulesEntryEntryidMap = new HashMap<>(8);
			final Map<String, Set<String>> roleDataRulesFidMap = new HashMap<>(8);
			map.put("dataRule0FidMap", dataRule0FidMap);
			map.put("dataRuleL0FpkidMap", dataRuleL0FpkidMap);
			map.put("dataRulePropFentryIdMap", dataRulePropFentryIdMap);
			map.put("dataRulesFidMap", dataRulesFidMap);
			map.put("dataRulesLPkidMap", dataRulesLPkidMap);
			map.put("dataRulesEntryEntryidMap", dataRulesEntryEntryidMap);
			map.put("roleDataRulesFidMap", roleDataRulesFidMap);
			// Same early return as the new-model branch, placed after all eight keys are present.
			if (null == roleIdSet || roleIdSet.isEmpty()) {
				return map;
			}
			// The language name is bound into both localized joins and appended to the
			// language-keyed map keys, so readers of those maps must build keys with the same
			// language.
			final String langStr = RequestContext.get().getLang().name();
			SqlBuilder sb = new SqlBuilder();
			sb.append("select a.fid afid, a.fdatarulesid afdatarulesid, a.froleid afroleid, ");
			sb.append(" b.fid bfid, b.fnumber bfnumber, b.fstatus bfstatus, b.fenable bfenable, b.fname bfname, ");
			sb.append(" bL.fid bLfid, bL.flocaleid bLflocaleid, bL.fname bLfname, bL.fpkid bLfpkid, ");
			sb.append(
					" c.fentryid cfentryid, c.fid cfid, c.fbizappid cfbizappid, c.fentitynum cfentitynum, c.fdataruleid cfdataruleid, ");
			sb.append(
					" d.fid dfid, d.fnumber dfnumber, d.fbizappid dfbizappid, d.fentitynum dfentitynum, d.fisdetail dfisdetail, d.fstatus dfstatus, d.fenable dfenable, d.fname dfname, ");
			sb.append(" dL.fid dLfid, dL.flocaleid dLflocaleid, dL.fname dLfname, dL.fpkid dLfpkid, ");
			sb.append(
					" e.fentryid efentryid, e.fid efid, e.fpropkey efpropkey, e.fpropentnum efpropentnum, e.fdataruleid efdataruleid, ");
			sb.append(" f.fid ffid ");
			sb.append(" from t_perm_roledatarules a ");
			sb.append(" left join t_perm_datarules b on a.fdatarulesid = b.fid ");

			// The language filter sits in the join condition, not the WHERE clause, so a rule set
			// with no row in the current language still returns, with null bL columns.
			sb.append(" left join t_perm_datarules_l bL on bL.fid = b.fid ").append(" and bL.flocaleid = ? ",
					langStr);

			sb.append(" left join t_perm_datarules_entry c on c.fid = b.fid  ");
			// d matches only non-detail rules (fisdetail '0') and f only detail rules ('1'); e
			// links a non-detail rule to the detail rule it references through e.fdataruleid.
			sb.append(" left join t_perm_datarule d on d.fid = c.fdataruleid and d.fisdetail = '0' ");
			sb.append(" left join t_perm_datarule_l dL on dL.fid = d.fid and ")
					.append(" dL.flocaleid = ? ", langStr);
			sb.append(" left join t_perm_datarule_prop e on e.fid = d.fid ");
			sb.append(" left join t_perm_datarule f on f.fid =  e.fdataruleid and f.fisdetail ='1' ");
			// Every join is LEFT, so each role assignment in a yields at least one row, and the
			// joins fan out to one row per rule-set entry and property combination.
			sb.appendIn(" where a.froleid ", roleIdSet.toArray());
			DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {

				@Override
				public Void handle(ResultSet rs) throws Exception {
					while (rs.next()) {
						String afroleid = rs.getString("afroleid");
						String dfbizappid = rs.getString("dfbizappid");
						String dfentitynum = rs.getString("dfentitynum");
						String efpropkey = rs.getString("efpropkey");
						String efpropentnum = rs.getString("efpropentnum");
						String dfid = rs.getString("dfid");
						String dLfpkid = rs.getString("dLfpkid");
						String efentryid = rs.getString("efentryid");
						String bfid = rs.getString("bfid");
						String bLfpkid = rs.getString("bLfpkid");
						String cfdataruleid = rs.getString("cfdataruleid");
						String cfentryid = rs.getString("cfentryid");
						String afid = rs.getString("afid");
						String efdataruleid = rs.getString("efdataruleid");
						String ffid = rs.getString("ffid");

						// Key shapes: role|app|entity for rule ids, with the language appended for
						// localized ids, with propkey|propentnum|efdataruleid appended for
						// property entries, and with cfdataruleid appended for rule-set entries;
						// rule-set maps use the role id alone or role|language.
						String roleAppEntStr = afroleid + "|" + dfbizappid + "|" + dfentitynum;
						Set<String> dataRule0FidSet = dataRule0FidMap.computeIfAbsent(roleAppEntStr,
								k -> new HashSet<>());
						// Columns from unmatched joins are null, so null is added as a set element
						// and "null" appears in keys; a role whose rule set has no entries gives
						// key "r1|null|null" holding {null}.
						dataRule0FidSet.add(dfid);
						Set<String> ruleLangSet = dataRuleL0FpkidMap
								.computeIfAbsent(roleAppEntStr + "|" + langStr, k -> new HashSet<>());
						ruleLangSet.add(dLfpkid);
						// dataRulePropFentryIdMap以dataruleid区分
						Set<String> propFentryIdSet = dataRulePropFentryIdMap.computeIfAbsent(
								roleAppEntStr + "|" + efpropkey + "|" + efpropentnum
										+ "|" + efdataruleid,
								k -> new HashSet<>());
						propFentryIdSet.add(efentryid);
						Set<String> dataRulesSet = dataRulesFidMap.computeIfAbsent(afroleid, k -> new HashSet<>());
						dataRulesSet.add(bfid);
						Set<String> dataRulesLangSet = dataRulesLPkidMap.computeIfAbsent(afroleid + "|" + langStr,
								k -> new HashSet<>());
						dataRulesLangSet.add(bLfpkid);
						Set<String> dataRulesEntry_entryidSet = dataRulesEntryEntryidMap
								.computeIfAbsent(roleAppEntStr + "|" + cfdataruleid, k -> new HashSet<>());
						dataRulesEntry_entryidSet.add(cfentryid);
						Set<String> rolaDataSet = roleDataRulesFidMap.computeIfAbsent(afroleid, k -> new HashSet<>());
						rolaDataSet.add(afid);

						// 获取角色已添加的行权限id集合
						Set<String> pdridSet_role = roleAppEntPropDrIdMap.computeIfAbsent(afroleid,
								k -> new HashSet<>());
						// Same five-part layout as the new-model branch, but the last segment is
						// the referenced detail rule id read as a string, so a missing one reads
						// "null" rather than 0.
						pdridSet_role.add(dfbizappid + "|" + dfentitynum + "|" + efpropkey
								+ "|" + efpropentnum + "|" + ffid);
					}
					return null;
				}
			});
		}

		return map;
	}

	/**
	 * 根据角色id查询集合查询其下的管理组id集合
	 * 
	 * @param roleIdSet
	 * @return
	 */
	public static Map<String, Object> queryAdmGrpMap(Set<String> roleIdSet) {
		// Three views of the same admin-group-role rows are returned, and all three keys are
		// present even for empty input.
		Map<String, Object> map = new HashMap<>(8);
		final Map<String, Set<String>> roleIdAdminGrpMap = new HashMap<>(8);
		final Map<String, Set<String>> roleAdminGrpFidMap = new HashMap<>(8);
		final Map<String, String> roleIdAdmGrpId2FidMap = new HashMap<>(8);
		map.put("roleIdAdminGrpMap", roleIdAdminGrpMap);
		map.put("roleAdminGrpFidMap", roleAdminGrpFidMap);
		map.put("roleIdAdmGrpId2FidMap", roleIdAdmGrpId2FidMap);
		if (null == roleIdSet || roleIdSet.isEmpty()) {
			return map;
		}
		SqlBuilder sb = new SqlBuilder();
		sb.append("select a.fid afid, a.fadmingroupid afadmingroupid, a.froleid afroleid, a.fismodifiable afismodifiable ");
		sb.append(" from t_perm_admingrouprole a ");
		sb.appendIn(" where a.froleid ", roleIdSet.toArray());
		DB.query(DBRoute.base, sb, new ResultSetHandler<Void>() {

			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					String afid = rs.getString("afid");
					String afadmingroupid = rs.getString("afadmingroupid");
					String afroleid = rs.getString("afroleid");
					String afismodifiable = rs.getString("afismodifiable");

					Set<String> admGrpIdSet_role = roleIdAdminGrpMap.computeIfAbsent(afroleid, k -> new HashSet<>());
					// Element layout is groupid|ismodifiable|rowid, e.g. "g1|1|100" for row 100
					// linking the role to group g1 with modifiable flag 1.
					admGrpIdSet_role.add(afadmingroupid + "|" + afismodifiable + "|" + afid);
					Set<String> admFidSet_role = roleAdminGrpFidMap.computeIfAbsent(
							afroleid + "|" + afadmingroupid + "|" + afismodifiable,
							k -> new HashSet<>());
					admFidSet_role.add(afid);
					// Plain put: if several rows share one role and group, the last row read wins
					// here, while every row id stays in the two set maps.
					roleIdAdmGrpId2FidMap.put(afroleid + "|" + afadmingroupid, afid);
				}
				return null;
			}
		});

		return map;
	}

	/**
	 * 功能权限
	 * 
	 * @param roleIdSet
	 * @param rolePermMap
	 * @return
	 */
	public static Map<String, Set<kd.bos.permission.model.perm.PermItem>> getFuncPermSetMap(Set<String> roleIdSet,
			Map<String, Object> rolePermMap) {
		// A null or empty role set returns a fresh empty map without querying.
		if (null != roleIdSet && !roleIdSet.isEmpty()) {// 角色id集合不为空
			if (null == rolePermMap) {
				// When no map is passed in, it is loaded through queryRolePermMap; passing one
				// lets a single query feed both function-permission methods.
				rolePermMap = queryRolePermMap(roleIdSet);
			}
			Map<String, Set<kd.bos.permission.model.perm.PermItem>> map = new HashMap<>(rolePermMap.size());
			// Unchecked cast: the roleIdFuncPermMap entry is read as role id to '|'-joined
			// strings.
			Map<String, Set<String>> roleIdFuncPermMap = (Map<String, Set<String>>) rolePermMap.get("roleIdFuncPermMap");
			for (Map.Entry<String, Set<String>> entry : roleIdFuncPermMap.entrySet()) {
				String froleid = entry.getKey();
				Set<String> value = entry.getValue();
				if (null != value && !value.isEmpty()) {
					kd.bos.permission.model.perm.PermItem item = null;
					for (String str : value) {
						// String.split drops trailing empty segments, so "a|e|" yields two parts
						// and fails the length test below.
						String[] split = str.split("\\|");
						// Three or more segments pass and anything after the third is ignored, so
						// strings carrying the extra entry id that getRoleFuncPermSetMap needs are
						// accepted here too.
						if (null != split && 0 != split.length && split.length >= 3) {
							String dfbizappid = split[0];
							String dfentitynum = split[1];
							String bfpermitemid = split[2];
							if (StringUtils.isNotEmpty(dfbizappid) && StringUtils.isNotEmpty(dfentitynum)
									&& StringUtils.isNotEmpty(bfpermitemid) && !"null".equals(bfpermitemid)) {
								item = new kd.bos.permission.model.perm.PermItem();
								item.setAppId(dfbizappid);
								item.setEntityNumber(dfentitynum);
								item.setPermItemId(bfpermitemid);
								// A role whose strings all fail validation gets no key in the
								// result.
								map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
							}
						}
					}
				}
			}
			return map;
		}
		return new HashMap<>(1);
	}

	/**
	 * 角色功能权限，带入口id
	 * 
	 * @param roleIdSet
	 * @param rolePermMap
	 * @return
	 */

	public static Map<String, Set<ComRoleFuncPerm>> getRoleFuncPermSetMap(Set<String> roleIdSet,
			Map<String, Object> rolePermMap) {

		if (null != roleIdSet && !roleIdSet.isEmpty()) {// 角色id集合不为空
			if (null == rolePermMap) {
				rolePermMap = queryRolePermMap(roleIdSet);
			}
			Map<String, Set<ComRoleFuncPerm>> map = new HashMap<>(rolePermMap.size());
			Map<String, Set<String>> roleIdFuncPermMap = (Map<String, Set<String>>) rolePermMap.get("roleIdFuncPermMap");
			for (Map.Entry<String, Set<String>> entry : roleIdFuncPermMap.entrySet()) {
				String froleid = entry.getKey();
				Set<String> value = entry.getValue();
				if (null != value && !value.isEmpty()) {
					ComRoleFuncPerm item = null;
					for (String str : value) {
						String[] split = str.split("\\|");
						// Exactly four segments are required, so strings with a dropped trailing
						// entry id or with extra segments are skipped.
						if (null != split && 0 != split.length && 4 == split.length) {
							String dfbizappid = split[0];
							String dfentitynum = split[1];
							String bfpermitemid = split[2];
							String bfentryid = split[3];
							if (StringUtils.isNotEmpty(dfbizappid) && StringUtils.isNotEmpty(dfentitynum)
									&& StringUtils.isNotEmpty(bfpermitemid) && !"null".equals(bfpermitemid)
									&& StringUtils.isNotEmpty(bfentryid)) {
								item = new ComRoleFuncPerm();
								item.setAppId(dfbizappid);
								item.setEntityNumber(dfentitynum);
								item.setPermItemId(bfpermitemid);
								// The entry id is what separates these items from
								// getFuncPermSetMap's; a blank entry id skips the string.
								item.setEntryId(bfentryid);
								map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
							}
						}
					}
				}
			}
			return map;
		}
		return new HashMap<>(1);

	}

	/**
	 * 获取字段权限集合
	 * 
	 * @param roleIdSet
	 * @param roleFieldPermMap
	 * @return
	 */
	public static Map<String, Set<FieldPerm>> getFieldPermSetMap(Set<String> roleIdSet,
			Map<String, Object> roleFieldPermMap) {
		if (null != roleIdSet && !roleIdSet.isEmpty()) {// 角色id集合不为空
			if (null == roleFieldPermMap) {
				// Loaded through queryRoleFieldPermMap when not supplied, and read from its
				// roleIdFieldPermMap entry.
				roleFieldPermMap = queryRoleFieldPermMap(roleIdSet);
			}
			Map<String, Set<FieldPerm>> map = new HashMap<>(roleFieldPermMap.size());
			Map<String, Set<String>> roleIdFieldPermMap = (Map<String, Set<String>>) roleFieldPermMap
					.get("roleIdFieldPermMap");
			for (Map.Entry<String, Set<String>> entry : roleIdFieldPermMap.entrySet()) {
				String froleid = entry.getKey();
				Set<String> value = entry.getValue();
				if (null != value && !value.isEmpty()) {
					FieldPerm item = null;
					for (String str : value) {
						String[] split = str.split("\\|");
						// Layout is app|entity|fieldName|controlMode; a string missing the control
						// mode splits into three parts and is skipped.
						if (null != split && 0 != split.length && 4 == split.length) {
							String dfbizappid = split[0];
							String dfentitynum = split[1];
							String fieldName = split[2];
							String fcontrolmode = split[3];
							if (StringUtils.isNotEmpty(dfbizappid) && StringUtils.isNotEmpty(dfentitynum)
									&& StringUtils.isNotEmpty(fieldName) && StringUtils.isNotEmpty(fcontrolmode)
									&& !"null".equals(fieldName)) {
								item = new FieldPerm();
								item.setAppId(dfbizappid);
								item.setEntityNumber(dfentitynum);
								item.setFieldName(fieldName);
								item.setControlMode(fcontrolmode);
								map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
							}
						}
					}
				}
			}
			return map;
		}
		return new HashMap<>(1);
	}

	/**
	 * Unlike the other get... methods this one takes no preloaded map: it always queries role
	 * field schemes and builds one FieldPermScheme per row, grouped by role id.
	 */
	public static Map<String, Set<FieldPermScheme>> getFpsSetMap(Set<String> roleIdSet) {
		if (null != roleIdSet && !roleIdSet.isEmpty()) {
			SqlBuilder sb = new SqlBuilder();
			sb.append("select a.froleid, a.ffieldpermschemeid, a.fappid, a.fentnum, b.fsensitive");
			sb.append(" from t_perm_rolefieldscheme a");
			// The left join keeps assignments whose scheme row is absent, leaving fsensitive null.
			sb.append(" left join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid");
			sb.appendIn(" where a.froleid ", roleIdSet.toArray());
			return DB.query(DBRoute.base, sb, new ResultSetHandler<Map<String, Set<FieldPermScheme>>>() {

				@Override
				public Map<String, Set<FieldPermScheme>> handle(ResultSet rs) throws Exception {
					Map<String, Set<FieldPermScheme>> map = new HashMap<>(8);
					FieldPermScheme one = null;
					while (rs.next()) {
						String froleid = rs.getString("froleid");
						// getLong yields 0 when the scheme id is NULL, so such a scheme gets id 0.
						Long ffieldpermschemeid = rs.getLong("ffieldpermschemeid");
						String fappid = rs.getString("fappid");
						String fentnum = rs.getString("fentnum");
						String fsensitive = rs.getString("fsensitive");
						one = new FieldPermScheme();
						one.setId(ffieldpermschemeid);
						one.setAppId(fappid);
						one.setEntityNumber(fentnum);
						one.setSensitive(fsensitive);
						// A new object is made for every row, so each row contributes its own
						// element to the role's set.
						map.computeIfAbsent(froleid, k -> new HashSet<>()).add(one);
					}
					return map;
				}
			});
		}
		return new HashMap<>(1);
	}

	/**
	 * 获取行权限集合
	 * 
	 * @param roleIdSet
	 * @return
	 */
	public static Map<String, Set<NewDrPerm>> getNewDrPermSetMap(Set<String> roleIdSet,
			Map<String, Object> roleDrMap) {
		if (null != roleIdSet && !roleIdSet.isEmpty()) {// 角色id集合不为空
			if (null == roleDrMap) {
				// Loaded through queryRoleDrMap when not supplied; its roleAppEntPermItemDrIdMap
				// strings are parsed as app|entity|permItem|ruleId.
				roleDrMap = queryRoleDrMap(roleIdSet);
			}
			Map<String, Set<NewDrPerm>> map = new HashMap<>(roleDrMap.size());
			Map<String, Set<String>> roleAppEntPermItemDrIdMap = (Map<String, Set<String>>) roleDrMap
					.get("roleAppEntPermItemDrIdMap");
			for (Map.Entry<String, Set<String>> entry : roleAppEntPermItemDrIdMap.entrySet()) {
				String froleid = entry.getKey();
				Set<String> value = entry.getValue();
				if (null != value && !value.isEmpty()) {
					NewDrPerm item = null;
					for (String str : value) {
						String[] split = str.split("\\|");
						if (null != split && 0 != split.length && 4 == split.length) {
							String dfbizappid = split[0];
							String dfentitynum = split[1];
							String efpermitemid = split[2];
							String ffid = split[3];
							if (StringUtils.isNotEmpty(dfbizappid) && StringUtils.isNotEmpty(dfentitynum)
									&& StringUtils.isNotEmpty(efpermitemid) && StringUtils.isNotEmpty(ffid)
									&& !"null".equals(ffid)) {
								item = new NewDrPerm();
								item.setAppId(dfbizappid);
								item.setEntityNumber(dfentitynum);
								item.setPermItemId(efpermitemid);
								// Long.valueOf throws NumberFormatException on a non-numeric rule
								// segment, which ends the whole call instead of skipping that
								// string.
								item.setDataRuleId(Long.valueOf(ffid));
								map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
							}
						}
					}
				}
			}
			return map;
		}
		return new HashMap<>(1);
	}
}
