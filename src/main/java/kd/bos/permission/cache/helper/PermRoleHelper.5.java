/*
 * Turns per-role permission data held as pipe-delimited strings into model objects, and writes
 * batches of role permission rows (admin groups, data rules, field permissions, function
 * permissions) through the basedata database route. The two get…SetMap methods use a
 * caller-supplied lookup map, or, when it is null, one returned by queryRoleDrPrMap or
 * queryAdmGrpMap for the given role ids. They group the parsed items by role id. The …2DB methods
 * keep no state: each takes ready-made parameter rows or id sets, skips any that are null or
 * empty, and runs one DB.executeBatch per table in a fixed order. No transaction is opened here,
 * so whether the batches of one call commit together is up to the caller.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class PermRoleHelper {
	
	/**
	 * Builds a map from role id to the set of NewDrPrPerm parsed from roleDrPrMap's
	 * "roleAppEntPropDrIdMap" entry. That entry must be present, because the loop dereferences it
	 * without a null check and would throw NullPointerException if the key were absent.
	 */
	public static Map<String, Set<NewDrPrPerm>> getNewDrPrPermSetMap(Set<String> roleIdSet, Map<String,Object> roleDrPrMap) {
		// An empty or null role set returns an empty map without querying, even when roleDrPrMap
		// was supplied.
		if(null == roleIdSet || roleIdSet.isEmpty()) {
			return new HashMap<>(1);
		}
		//查询数据实体数据规则
		if(null == roleDrPrMap) {
            // A supplied map is used as it is and is not filtered by roleIdSet. Only a null map
            // triggers the query for these role ids.
            roleDrPrMap = queryRoleDrPrMap(roleIdSet);
		}
		Map<String, Set<NewDrPrPerm>> map = new HashMap<>(roleDrPrMap.size());
        Map<String, Set<String>> roleAppEntPropDrIdMap = (Map<String, Set<String>>) roleDrPrMap.get("roleAppEntPropDrIdMap");
        for(Map.Entry<String, Set<String>> entry : roleAppEntPropDrIdMap.entrySet()) {
            String froleid = entry.getKey();
            Set<String> value = entry.getValue();
            // Roles with a null or empty string set get no key at all in the result, so callers
            // see a missing key rather than an empty set.
            if(null == value || value.isEmpty()) {
                continue;
            }
            NewDrPrPerm item = null;
            for(String str : value) {
                // For example, "app1|bill|org|bos_org|100" splits into five parts and becomes a
                // NewDrPrPerm with data rule id 100L. String.split drops trailing empty strings,
                // so "app1|bill|org|bos_org|" yields four parts and is skipped. Any string that
                // does not split into exactly five parts is dropped silently.
                String[] split = str.split("\\|");
                if(null == split || 0 == split.length || 5 != split.length) {
                    continue;
                }
                String dfbizappid = split[0];
                String dfentitynum = split[1];
                String efpropkey = split[2];
                String efpropentnum = split[3];
                String ffid = split[4];
                // All five parts must be non-empty, and the rule id must not be the literal text
                // "null". An id that passes but is not numeric makes Long.valueOf throw
                // NumberFormatException, which aborts the whole method rather than skipping that
                // one string.
                if(StringUtils.isNotEmpty(dfbizappid) 
                        && StringUtils.isNotEmpty(dfentitynum)
                        && StringUtils.isNotEmpty(efpropkey)
                        && StringUtils.isNotEmpty(efpropentnum)
                        && StringUtils.isNotEmpty(ffid)
                        && !"null".equals(ffid)) {
                    item = new NewDrPrPerm();
                    item.setAppId(dfbizappid);
                    item.setEntityNumber(dfentitynum);
                    item.setPropKey(efpropkey);
                    item.setPropEntNum(efpropentnum);
                    item.setDataRuleId(Long.valueOf(ffid));
                    // The set for a role is created only when the first valid item arrives, which
                    // keeps roles with no parsable strings out of the map.
                    map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
                }
            }
        }
		return map;
	}
	
/**
 * Mirrors getNewDrPrPermSetMap for admin groups, reading the "roleIdAdminGrpMap" entry, which must
 * be present for the same reason. Each string is split into admin group id, modifiable flag and
 * entry id.
 */
public static Map<String, Set<ComRoleAdminGrp>> getComRoleAdminGrpSetMap(Set<String> roleIdSet, Map<String,Object> adminGrpMap) {
        
        if(null == roleIdSet || roleIdSet.isEmpty()) {
            return new HashMap<>(1);
        }
        
        if(null == adminGrpMap) {
            adminGrpMap = queryAdmGrpMap(roleIdSet);
        }
        Map<String, Set<ComRoleAdminGrp>> map = new HashMap<>(adminGrpMap.size());
        Map<String, Set<String>> roleIdAdminGrpMap = (Map<String, Set<String>>) adminGrpMap.get("roleIdAdminGrpMap");
        for(Map.Entry<String, Set<String>> entry : roleIdAdminGrpMap.entrySet()) {
            String froleid = entry.getKey();
            Set<String> value = entry.getValue();
            if(null == value || value.isEmpty()) {
                continue;
            }
            ComRoleAdminGrp item = null;
            for(String str : value) {
                String[] split = str.split("\\|");
                // At least three parts are required, and anything after the third is ignored.
                // Because trailing empty parts vanish in split, "1001|1|" yields two parts and is
                // skipped. The entry id is never checked for emptiness, so "1001|1||x" gives an
                // empty entry id.
                if(null == split || 0 == split.length || split.length < 3) {
                    continue;
                }
                String afadmingroupid = split[0];
                String afismodifiable = split[1];
                String afid = split[2];
                // Only the group id and the flag are validated. The role id comes from the map
                // key, not from the string.
                if(StringUtils.isNotEmpty(afadmingroupid) 
                        && StringUtils.isNotEmpty(afismodifiable)){
                    item = new ComRoleAdminGrp();
                    item.setAdminGroupId(afadmingroupid);
                    item.setRoleId(froleid);
                    // Any non-empty flag other than "0" counts as modifiable. For example,
                    // "1001|1|2002" gives modifiable true and "1001|0|2002" gives false.
                    item.setModifiable(!StringUtils.isEmpty(afismodifiable) && !"0".equals(afismodifiable));
                    item.setEntryId(afid);
                    map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
                }
            }
        }
        return map;
    }

		
    /**
     * Each insert row must hold four values in the order fid, fadmingroupid, froleid,
     * fismodifiable. The delete set holds fid values as numeric strings.
     */
    public static void adminGrp2DB(List<Object[]> t_perm_admingrouprole_insertParamList,
            Set<String> t_perm_admingrouprole_delFIdSet) {
        if(null != t_perm_admingrouprole_insertParamList && !t_perm_admingrouprole_insertParamList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("insert into t_perm_admingrouprole (fid, fadmingroupid, froleid, fismodifiable) values");
            sb.append("(?,?,?,?)");
            // Inserts run before deletes, so a fid present in both inputs ends up deleted.
            DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_admingrouprole_insertParamList);
        }
        if(null != t_perm_admingrouprole_delFIdSet && !t_perm_admingrouprole_delFIdSet.isEmpty()) {
            List<Object[]> delParamList = new ArrayList<>(10);
            for(String fid : t_perm_admingrouprole_delFIdSet) {
                // Ids are converted to Long before any delete runs. A non-numeric id throws
                // NumberFormatException after the insert batch has already executed, so no deletes
                // are performed.
                delParamList.add(new Object[] {Long.valueOf(fid)});
            }
            StringBuilder delSql = new StringBuilder();
            delSql.append("delete from t_perm_admingrouprole ");
            delSql.append(" where fid = ? ");
            DB.executeBatch(DBRoute.basedata, delSql.toString(), delParamList);
        }
    }
    
	/**
	 * Writes the role-level data rule links, both entity-wide and per property, as two insert
	 * batches followed by two delete batches. Entity insert rows carry eight values and property
	 * insert rows nine, each in the column order of its statement. Delete rows carry four values.
	 */
	public static void DR_NewModel2DB(List<Object[]> t_perm_roledatarule_insertParamList,
			List<Object[]> t_perm_roledatarule_prop_insertParamList,
			List<Object[]> t_perm_roledatarule_delParamList,
			List<Object[]> t_perm_roledatarule_prop_delParamList) {
		if(null != t_perm_roledatarule_insertParamList && !t_perm_roledatarule_insertParamList.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_roledatarule ");
            insertSql.append(" (fid,froleid,fappid,fentitynum,fpermitemid,fdataruleid,fcreatorid,fcreatetime) ");
            insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), t_perm_roledatarule_insertParamList);
		}
		if(null != t_perm_roledatarule_prop_insertParamList && !t_perm_roledatarule_prop_insertParamList.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_roledatarule_prop ");
            insertSql.append(" (fid,froleid,fappid,fentitynum,fpropkey,fpropentnum,fdataruleid,fcreatorid,fcreatetime) ");
            insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), t_perm_roledatarule_prop_insertParamList);
		}
		// Deletes match on the composite key of role, app, entity and permission item (or property
		// key), not on fid, so one delete row can remove several records. Because the deletes run
		// after the inserts, they also remove matching rows inserted earlier in this same call.
		if(null != t_perm_roledatarule_delParamList && !t_perm_roledatarule_delParamList.isEmpty()) {
			StringBuilder delSql = new StringBuilder();
			delSql.append("delete from t_perm_roledatarule ");
			delSql.append(" where froleid = ? and fappid = ? and fentitynum = ? and fpermitemid = ? ");
			DB.executeBatch(DBRoute.basedata, delSql.toString(), t_perm_roledatarule_delParamList);
		}
		if(null != t_perm_roledatarule_prop_delParamList && !t_perm_roledatarule_prop_delParamList.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("delete from t_perm_roledatarule_prop ");
            insertSql.append(" where froleid = ? and fappid = ? and fentitynum = ? and fpropkey = ? ");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), t_perm_roledatarule_prop_delParamList);
		}
		
	}
	
	/**
	 * Writes full data rule definitions: rules, localized names, entries, property rows, rule sets
	 * with their names and entries, and role-to-rule-set links. Eight insert batches run first,
	 * then two deletes keyed by entry id. Every input is optional, and each insert row's values
	 * must follow its statement's column list.
	 */
	@Deprecated
	public static void DR2DB(
			List<Object[]> t_perm_datarule_insertParamList,
			List<Object[]> t_perm_dataruleL_insertParamList,
			List<Object[]> t_perm_datarule_entry_insertParamList,
			List<Object[]> t_perm_datarule_prop_insertParamList,
			List<Object[]> t_perm_datarules_insertParamList,
			List<Object[]> t_perm_datarulesL_insertParamList,
			List<Object[]> t_perm_datarules_entry_insertParamList,
			List<Object[]> t_perm_roledatarules_insertParamList,
			Set<String> t_perm_datarule_entry_delEntryIdSet,
			Set<String> t_perm_datarule_prop_delEntryIdSet) {
		
		if(null != t_perm_datarule_insertParamList && !t_perm_datarule_insertParamList.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			// Each parameter row must supply 18 values, one per listed column, in exactly this
			// order.
			sb.append("insert into t_perm_datarule (fid, fmasterid, fnumber, fbizappid, fentitynum, frule, fisdetail, fcreatetime, fcreatorid, fmodifytime, fmodifierid, fstatus, fenable, fdescription, frule_tag, fname, fapplyscope, fcloudid) values ");
			sb.append("(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarule_insertParamList);
		}
		if(null != t_perm_dataruleL_insertParamList && !t_perm_dataruleL_insertParamList.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("insert into t_perm_datarule_l (fid, flocaleid, fname, fdescription, fpkid) values ");
			sb.append("(?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_dataruleL_insertParamList);
		}
		if(null != t_perm_datarule_entry_insertParamList && !t_perm_datarule_entry_insertParamList.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("insert into t_perm_datarule_entry (fentryid, fid, fseq, fpermitemid, fopkey, foptype, fdataruleid) values");
			sb.append("(?,?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarule_entry_insertParamList);
		}
		if(null != t_perm_datarule_prop_insertParamList && !t_perm_datarule_prop_insertParamList.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("insert into t_perm_datarule_prop (fid, fentryid, fpropkey, fdataruleid, fpropentnum, fseq) values");
			sb.append("(?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarule_prop_insertParamList);
		}
		if(null != t_perm_datarules_insertParamList && !t_perm_datarules_insertParamList.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("insert into t_perm_datarules (fid, fmasterid, fnumber, fstatus, fenable, fcreatetime, fcreatorid, fmodifytime, fmodifierid, fname, fdataruleid) values");
			sb.append("(?,?,?,?,?,?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarules_insertParamList);
		}
		if(null != t_perm_datarulesL_insertParamList && !t_perm_datarulesL_insertParamList.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("insert into t_perm_datarules_l (fid, flocaleid, fname, fpkid) values");
			sb.append("(?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarulesL_insertParamList);
		}
		if(null != t_perm_datarules_entry_insertParamList && !t_perm_datarules_entry_insertParamList.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("insert into t_perm_datarules_entry (fentryid, fid, fseq, fbizappid, fentitynum, fdataruleid) values");
			sb.append("(?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarules_entry_insertParamList);
		}
		if(null != t_perm_roledatarules_insertParamList && !t_perm_roledatarules_insertParamList.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("insert into t_perm_roledatarules (fid, fdatarulesid, froleid, fcreatetime, fcreatorid, fmodifytime, fmodifierid) values");
			sb.append("(?,?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_roledatarules_insertParamList);
		}
		// Entry and property deletes run last and key on fentryid. The ids must be numeric
		// strings, because Long.valueOf throws on anything else and stops the remaining batch.
		if(null != t_perm_datarule_entry_delEntryIdSet && !t_perm_datarule_entry_delEntryIdSet.isEmpty()) {
			List<Object[]> delParamList = new ArrayList<>(10);
			for(String fid : t_perm_datarule_entry_delEntryIdSet) {
				delParamList.add(new Object[] {Long.valueOf(fid)});
			}
			StringBuilder delSql = new StringBuilder();
			delSql.append("delete from t_perm_datarule_entry ");
			delSql.append(" where fentryid = ? ");
			DB.executeBatch(DBRoute.basedata, delSql.toString(), delParamList);
		}
		if(null != t_perm_datarule_prop_delEntryIdSet && !t_perm_datarule_prop_delEntryIdSet.isEmpty()) {
			List<Object[]> delParamList = new ArrayList<>(10);
			for(String fid : t_perm_datarule_prop_delEntryIdSet) {
				delParamList.add(new Object[] {Long.valueOf(fid)});
			}
			StringBuilder delSql = new StringBuilder();
			delSql.append("delete from t_perm_datarule_prop ");
			delSql.append(" where fentryid = ? ");
			DB.executeBatch(DBRoute.basedata, delSql.toString(), delParamList);
		}
		
	}
    
	
	/**
	 * Inserts field permission headers, role links and detail rows, then deletes details, headers
	 * and role links in that order. Unlike adminGrp2DB and DR2DB, delete ids are bound as the
	 * original strings without conversion to Long.
	 */
	public static void fieldPerm2DB(List<Object[]> t_perm_fieldperm_insertParamList,
			List<Object[]> t_perm_rolefieldperm_insertParamList,
			List<Object[]> t_perm_fieldpermdetail_insertParamList,
			Set<String> t_perm_fieldperm_delFIdSet,
			Set<String> t_perm_rolefieldperm_delFIdSet,
			Set<String> t_perm_fieldpermdetail_delEntryIdSet) {
		if(null != t_perm_fieldperm_insertParamList && !t_perm_fieldperm_insertParamList.isEmpty()) {
			DB.executeBatch(
			        DBRoute.basedata,
			        "insert into t_perm_fieldperm(fid, fnumber) values (?,?)",
			        t_perm_fieldperm_insertParamList);
        }
		if(null != t_perm_rolefieldperm_insertParamList && !t_perm_rolefieldperm_insertParamList.isEmpty()) {
            // Only three placeholders are bound per row. finheritmode is always filled by the
            // literal in the statement, so each parameter row holds just fid, froleid and
            // ffieldpermid.
            DB.executeBatch(DBRoute.basedata, 
                "insert into t_perm_rolefieldperm (fid, froleid, ffieldpermid, finheritmode) values(?,?,?, ' ')",
                t_perm_rolefieldperm_insertParamList);
        }
		if(null != t_perm_fieldpermdetail_insertParamList && !t_perm_fieldpermdetail_insertParamList.isEmpty()) {
			// Detail rows carry seven values: entry id, parent fid, sequence, entity type, field
			// name, control mode and app id.
			DB.executeBatch(
			        DBRoute.basedata, 
			        "INSERT INTO t_perm_fieldpermdetail (fentryid, fid, fseq, fentitytypeid, ffieldname, fcontrolmode, fbizappid) VALUES(?, ?, ?, ?, ?, ?, ?)",
			        t_perm_fieldpermdetail_insertParamList);
        }
		// Detail rows are removed by entry id before their headers by fid. The role link deletes
		// run after the header deletes.
		if(null != t_perm_fieldpermdetail_delEntryIdSet && !t_perm_fieldpermdetail_delEntryIdSet.isEmpty()) {
			List<Object[]> delParamList = new ArrayList<>(10);
			for(String fentryid : t_perm_fieldpermdetail_delEntryIdSet) {
				delParamList.add(new Object[] {fentryid});
			}
			StringBuilder delSql = new StringBuilder();
			delSql.append("delete from t_perm_fieldpermdetail ");
			delSql.append(" where fentryid = ? ");
			DB.executeBatch(DBRoute.basedata, delSql.toString(), delParamList);
		}
		if(null != t_perm_fieldperm_delFIdSet && !t_perm_fieldperm_delFIdSet.isEmpty()) {
			List<Object[]> delParamList = new ArrayList<>(10);
			for(String fid : t_perm_fieldperm_delFIdSet) {
				delParamList.add(new Object[] {fid});
			}
			StringBuilder delSql = new StringBuilder();
			delSql.append("delete from t_perm_fieldperm ");
			delSql.append(" where fid = ? ");
			DB.executeBatch(DBRoute.basedata, delSql.toString(), delParamList);
		}
		if(null != t_perm_rolefieldperm_delFIdSet && !t_perm_rolefieldperm_delFIdSet.isEmpty()) {
			List<Object[]> delParamList = new ArrayList<>(10);
			for(String fid : t_perm_rolefieldperm_delFIdSet) {
				delParamList.add(new Object[] {fid});
			}
			StringBuilder delSql = new StringBuilder();
			delSql.append("delete from t_perm_rolefieldperm ");
			delSql.append(" where fid = ? ");
			DB.executeBatch(DBRoute.basedata, delSql.toString(), delParamList);
		}
	}
	
	/**
	 * Kept for older callers. It delegates with a null update list and a null header delete set,
	 * so those two steps are skipped.
	 */
	@Deprecated
	public static void funcPerm2DB(List<Object[]> t_perm_roleperm_insertParamList,
			List<Object[]> t_perm_rolepermdetial_insertParamList,
			Set<String> t_perm_rolepermdetial_delEntryIdSet) {
	    funcPerm2DB(t_perm_roleperm_insertParamList,
                t_perm_rolepermdetial_insertParamList,
                null,
                t_perm_rolepermdetial_delEntryIdSet,
                null);
	}
	
	/**
	 * Runs five optional batches in a fixed order: insert role permission headers, insert detail
	 * rows, update detail rows, delete detail rows by entry id, and delete headers by fid. Because
	 * deletes come last, a detail row that is updated and also listed for deletion ends up
	 * deleted.
	 */
	public static void funcPerm2DB(List<Object[]> t_perm_roleperm_insertParamList,
	        List<Object[]> t_perm_rolepermdetial_insertParamList,
	        List<Object[]> t_perm_rolepermdetial_updateParamList,
	        Set<String> t_perm_rolepermdetial_delEntryIdSet,
	        Set<String> t_perm_roleperm_delFidSet) {
		if(null != t_perm_roleperm_insertParamList && !t_perm_roleperm_insertParamList.isEmpty()) {
            DB.executeBatch(
                    DBRoute.basedata, 
                    "insert into t_perm_roleperm(fid, froleid, fcreatetime, fcreatorid, fmodifytime, fmodifierid) values (?,?,?,?,?,?)",
                    t_perm_roleperm_insertParamList);
        }
		if(null != t_perm_rolepermdetial_insertParamList && !t_perm_rolepermdetial_insertParamList.isEmpty()) {
			// Each detail row supplies nine values, ending with froleid, which is stored on the
			// detail as well as on the header.
			DB.executeBatch(
			        DBRoute.basedata, 
			        "insert into t_perm_rolepermdetial(fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid) values (?,?,?,?,?,?,?,?,?)",
			        t_perm_rolepermdetial_insertParamList);
        }
	    if (null != t_perm_rolepermdetial_updateParamList && !t_perm_rolepermdetial_updateParamList.isEmpty()) {
	        // Update rows carry five values: the three new column values first, then froleid and
	        // fentryid, which select the row to change. A row whose role and entry do not match
	        // anything is left untouched without error.
	        DB.executeBatch(
	                DBRoute.basedata, 
	                "update t_perm_rolepermdetial set fbizappid = ?, fentitytypeid = ?, fpermitemid = ? where froleid = ? and fentryid = ?",
	                t_perm_rolepermdetial_updateParamList);
	    }
		if(null != t_perm_rolepermdetial_delEntryIdSet && !t_perm_rolepermdetial_delEntryIdSet.isEmpty()) {
		    // Each id is wrapped as a one-element parameter array and stays a string. The same
		    // pattern is used for the header deletes below.
		    List<Object[]> collect = t_perm_rolepermdetial_delEntryIdSet.stream().map(x->new Object[] {x}).collect(Collectors.toList());
            DB.executeBatch(DBRoute.basedata, "delete from t_perm_rolepermdetial where fentryid = ? ", collect);
		}
		if(null != t_perm_roleperm_delFidSet && !t_perm_roleperm_delFidSet.isEmpty()) {
            List<Object[]> collect = t_perm_roleperm_delFidSet.stream().map(x->new Object[] {x}).collect(Collectors.toList());
            DB.executeBatch(DBRoute.basedata, "delete from t_perm_roleperm where fid = ? ", collect);
        }
	}
	
}
