/*
 * Utility routines for the permission cache: enabled organisation ids, logged-in user ids, date
 * checks, and per-entity permission control types. The core flow keeps the t_perm_ent table in
 * step with entity metadata. saveToPermEnt splits the requested entity numbers into new and
 * already cached entries and builds parameter rows for each. changePermEntParamThenDb fills in
 * org-function fields and writes every row in its own transaction. Entities that were written are
 * removed from t_perm_ent_upfail, and entities that fail are recorded there so
 * getPermControlTypeOptimize can retry them on a later read.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.PermissionControlType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.upgrade.UpgradeHelper;
import kd.bos.metadata.upgrade.UpgradeStrategy;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.session.SessionQuery;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

public class PermCommonUtil {

	private static final Log logger = LogFactory.getLog(PermCommonUtil.class);

	/**
	 * Guards the cache-miss path of getPermControlType so that only one thread at a time rebuilds
	 * and stores the map.
	 */
	private static Object getPermControlType_objectLock = new Object();
	
	/**
	 * Reads from DBRoute.main and returns every row whose fenable is '1'; the list is presized to
	 * 10000 so large organisation tables resize less often.
	 */
	@SdkInternal
	public static List<Long> getAllOrgIds(){
		// 查询所有启用的组织id
		List<Long> orgIdList = DB.query(DBRoute.main, "select fid orgId from t_org_org where fenable = '1'",
		new Object[] {}, new ResultSetHandler<List<Long>>() {
			public List<Long> handle(ResultSet result) throws SQLException {
				List<Long> orgIdList = new ArrayList<>(10000);
				while (result.next()) {
					Long orgId = result.getLong("orgId");
					orgIdList.add(orgId);
				}
				return orgIdList;
			}
		});
		return orgIdList;
	}
	
	/**
	 * A user with several sessions appears once, because the ids are gathered into a set.
	 */
	@SdkInternal
	public static Set<Long> getAllLoginUserIds(){
		// 获取在线用户
		Set<Long> allLoginUserIds = new HashSet<>(8);
		String accountId = RequestContext.get().getAccountId();
		String[] parameters = {"userId"};
		List<Map<String, String>> sessions = SessionQuery.getAllSessions(accountId, parameters);
		for (Map<String, String> map : sessions) {
			// Long.valueOf throws NumberFormatException if a session's userId is missing or not
			// numeric, which aborts the whole call.
			allLoginUserIds.add(Long.valueOf(map.get(parameters[0])));
		}
		
		return allLoginUserIds;
	}
	
	/**
	 * Returns false for a null bound and for equal times, since before is strict.
	 */
	@SdkInternal
	public static boolean isValidateTimeInput(Date startTime, Date endTime) {
		if (startTime == null || endTime == null) {
			return false;
		}
		return startTime.before(endTime);
	}
	
	/**
	 * All comparisons are strict, so intervals that only touch do not count as crossing; for
	 * example [1,3] and [3,5] fail all four tests and return false. Null arguments throw
	 * NullPointerException.
	 */
	@SdkInternal
	public static boolean isTimeCross(Date startTime1, Date endTime1, Date startTime2, Date endTime2) {
		if ((startTime1.before(startTime2) && endTime1.after(startTime2)) 
				|| (startTime1.before(endTime2) && endTime1.after(endTime2))) {
			return true;
		}
		return (startTime2.before(startTime1) && endTime2.after(startTime1)) 
				|| (startTime2.before(endTime1) && endTime2.after(endTime1));
	}
	
	/**
	 * Mutates and returns the same Date instance, so callers holding that reference see the
	 * change.
	 */
	@SdkInternal
	public static Date processDateMilSecPart(Date date) {
		// 毫秒部分大于500时，减去500毫秒
		long milliseconds = date.getTime();
		// Example: 1234567890750 ms gives mod 750, which is above 500, so the time becomes
		// 1234567890250; a mod of exactly 500 is left alone. Negative epoch times give a negative
		// mod and are never changed.
		long mod = milliseconds % 1000;
		if (mod > 500) {
			milliseconds = milliseconds - 500;
			date.setTime(milliseconds);
		}
		return date;
	}
	
	/**
	 * 获取所有实体编码和名称
	 * @return
	 */
	public static Map<String, String> getAllEntNumAndNameMap(){
		return FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
	}
	
	// ###### 用户权限过滤内部获取设计单对象权限类型 ######
	
	/**
	 * 获取所有实体的权限控制类型（优先取本地缓存）
	 * @return
	 */
	@SdkInternal
	public static Map<String, PermissionControlType> getPermControlType() {
		// The cache entry lives under one fixed key with a timeout of 86400 and at most 100000
		// items, so every caller shares a single map for all entities.
		try {
			CacheConfigInfo info = new CacheConfigInfo();
            info.setTimeout(86400);
            info.setMaxItemSize(100000);
			Object localCacheV = PermLocalCacheUtil.getLocalCacheByKey("BS_PERM_GETPERMCONTROLTYPE", info);
			if (null != localCacheV) {
				return (Map<String, PermissionControlType>) localCacheV;
			} else {
				// Double-checked lookup: the second read under the lock stops threads that queued
				// behind the first builder from querying and storing the map again.
				synchronized (getPermControlType_objectLock) {
					localCacheV = PermLocalCacheUtil.getLocalCacheByKey("BS_PERM_GETPERMCONTROLTYPE", info);
					if (null == localCacheV) {
						Map<String, PermissionControlType> resultMap = getPermControlType(null);
						PermLocalCacheUtil.putLocalCache("BS_PERM_GETPERMCONTROLTYPE", resultMap, info);
						return resultMap;
					} else {
						return (Map<String, PermissionControlType>) localCacheV;
					}
				}
			}
		} catch (Exception e) {
			// 若本地缓存异常，则执行原先查询逻辑
			logger.debug("PermCommonUtil.getPermControlType() error.", e);
			// Any cache failure, including a failed put, falls through to an uncached call, so the
			// result is still returned but is not stored.
			return getPermControlType(null);
		}
	}
	
	@SdkInternal
	public static Map<String, PermissionControlType> getPermControlTypeOptimize() {
		return getPermControlTypeOptimize(null);
	}
	
	/**
	 * The repair step always covers every row in t_perm_ent_upfail, whatever entNumSet holds;
	 * entNumSet only narrows the map read at the end.
	 */
	@SdkInternal
	public static Map<String, PermissionControlType> getPermControlTypeOptimize(Set<String> entNumSet) {
		Date curTime = new Date();
		long currUserId = RequestContext.get().getCurrUserId();
		try {
			// 若查表 t_perm_ent_upfail 为空，则直接返回查询 t_perm_ent 的结果
			// 若 t_perm_ent_upfail 不为空，则：1、先更新t_perm_ent 2、再删除 t_perm_ent_upfail 的
			Map<String, Long> needUpdateEntFidMap = getNeedUpdateEntFidMap(null, null, null);
			if (null == needUpdateEntFidMap || needUpdateEntFidMap.isEmpty()) {
				return getEntPctMap(entNumSet);
			}
			
			// Metadata values are null here, so saveToPermEnt and its helpers must cope with an
			// entity that has no metadata object supplied.
			Map<String, EntityMetadata> entMetMap = new HashMap<>(needUpdateEntFidMap.size());
			for (Map.Entry<String, Long> needUpdateEntFid : needUpdateEntFidMap.entrySet()) {
				entMetMap.put(needUpdateEntFid.getKey(), null);
			}
			// saveToPermEnt rethrows after recording failures; the catch below turns that into a
			// warning and still returns whatever t_perm_ent holds.
			saveToPermEnt(curTime, currUserId, entMetMap, null, null);
			
			return getEntPctMap(entNumSet);
		} catch (Exception e) {
			logger.warn("PermCommonUtil_getPermControlTypeOptimize_error.", e);
			return getEntPctMap(entNumSet);
		}
	}
	
	// ######## saveToPermEnt ########
	
	/**
	 * 获取【需】更新实体（t_perm_ent_upfail 中的实体）
	 * @param entNums
	 * @param upgradeStrategy
	 * @param appGroup
	 * @return
	 */
	private static Map<String, Long> getNeedUpdateEntFidMap(Set<String> entNums, 
			UpgradeStrategy upgradeStrategy, String appGroup){
		
		// With null or empty entNums no where clause is added, so the whole upfail table is read.
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fid,fentnum from ")
			.append(getTableNameByUpgradeStrategy("t_perm_ent_upfail", upgradeStrategy, appGroup));
		if (null != entNums && !entNums.isEmpty()) {
			sql.appendIn(" where fentnum", entNums.toArray());
		}
		try (DataSet ds = DB.queryDataSet("PermCommonUtil.getNeedUpdateEntFidMap", DBRoute.basedata, sql);){
			Map<String, Long> map = new HashMap<>(8);
			while (ds.hasNext()) {
				Row row = ds.next();
				// fid fentnum
				map.put(row.getString("fentnum"), row.getLong("fid"));
			}
			return map;
		}
	}
	
	/**
	 * 获取真实升级表名（若没有升级则还原）
	 * @param tableName
	 * @param upgradeStrategy
	 * @param appGroup
	 * @return
	 */
	public static String getTableNameByUpgradeStrategy(String tableName, 
			UpgradeStrategy upgradeStrategy, String appGroup) {
		// A null strategy or any lookup error returns the plain table name, so callers always get
		// a usable name, never an exception.
		try {
			if (null == upgradeStrategy) {
				return tableName;
			}
			return UpgradeHelper.getTableName(tableName, upgradeStrategy, appGroup);
		} catch (Exception e) {
			logger.error("PermCommonUtil_getTableNameByUpgradeStrategy_error.", e);
			return tableName;
		}
	}
	
	/**
	 * 持久化 t_perm_ent 表的函数
	 * @param curTime 修改时间
	 * @param currUserId 修改人
	 * @param updateEntMetMap
	 * @param upgradeStrategy  表升级
	 * @param appGroup 可为null
	 */
	@SdkInternal
	public static void saveToPermEnt(Date curTime, long currUserId,
			Map<String, EntityMetadata> updateEntMetMap, UpgradeStrategy upgradeStrategy, String appGroup) {
		// The map's keys are the entity numbers to sync; its values are passed through to the
		// parameter builders and getEntFieldOrgFunMap.
		if (null == updateEntMetMap || updateEntMetMap.isEmpty()) {
			return;
		}
		
		// 需要更新的实体编号集合
		Set<String> needUpdateEntNums = new HashSet<>(updateEntMetMap.keySet());
		
		// 最终需要更新的实体单据编号
		Set<String> finalToDbEntNums = new HashSet<>(8);
		try {
			// 获取缓存表中已存在的实体Map，实体编码-fid
			// 不含：缓存表不存在，即新增的数据
			Map<String, Long> changeEntFidMap = getChangeEntFidMap(needUpdateEntNums, upgradeStrategy, appGroup);
			Set<String> changeEntNumSet = changeEntFidMap.keySet();
			
			// The same map is handed to both addOrUpdatePermEntInfo passes and then read once by
			// getEntFieldOrgFunMap, so both passes must run before that lookup.
			Map<String, Set<String>> queryOrgFunEntFieldMap = new HashMap<>(8);
			
			// 数据库表字段 参数列表集合：新增和更新
			List<Object[]> insertParamList = new ArrayList<>(10);
			// Example: requested {A,B,C} with {B} already cached gives inserts {A,C} and an update
			// for B.
			Set<String> insertEntNums = ListUtil.removeAll(needUpdateEntNums, changeEntNumSet);
			if (null != insertEntNums && !insertEntNums.isEmpty()) {
				SqlBuilder sb = getMetaEntitySqlBuilder(insertEntNums, upgradeStrategy, appGroup);
				SqlBuilder getMainOrgFieldKeySb = getMainOrgFieldKeySqlBuilder(insertEntNums, upgradeStrategy, appGroup);
				addOrUpdatePermEntInfo(curTime, currUserId, sb, getMainOrgFieldKeySb, insertParamList,
						true, null, queryOrgFunEntFieldMap, insertEntNums, upgradeStrategy, appGroup, updateEntMetMap);
			}
			
			// t_perm_ent 表中已缓存的，需更新数据
			List<Object[]> updateParamList = new ArrayList<>(10);
			// 查询缓存表中，存在变化的实体，是否变化
			if (null != changeEntNumSet && !changeEntNumSet.isEmpty()) {
				SqlBuilder sb = getMetaEntitySqlBuilder(changeEntNumSet, upgradeStrategy, appGroup);
				SqlBuilder getMainOrgFieldKeySb = getMainOrgFieldKeySqlBuilder(changeEntNumSet, upgradeStrategy, appGroup);
				addOrUpdatePermEntInfo(curTime, currUserId, sb, getMainOrgFieldKeySb, updateParamList,
						false, changeEntFidMap, queryOrgFunEntFieldMap, changeEntNumSet, upgradeStrategy, appGroup, updateEntMetMap);
			}
			
			// 功能编号及返回值
			Map<String, Map<String, String[]>> entFieldOrgFunMap = getEntFieldOrgFunMap(queryOrgFunEntFieldMap, updateEntMetMap);
			
			// Fills finalToDbEntNums as a side effect; the delete and the failure handling below
			// both depend on that set.
			changePermEntParamThenDb(insertParamList, updateParamList, entFieldOrgFunMap, finalToDbEntNums, upgradeStrategy, appGroup);
			
			// 入库成功的实体从 t_perm_ent_upfail 删除
			if (null != finalToDbEntNums && !finalToDbEntNums.isEmpty()) {
				// Runs in its own new transaction; on failure it rolls back and only logs, so
				// those entities stay in upfail and are retried on a later optimized read.
				try (TXHandle txp = TX.requiresNew();){
					try {
						SqlBuilder sqlBuilder = new SqlBuilder();
						sqlBuilder.append("delete from ")
							.append(getTableNameByUpgradeStrategy("t_perm_ent_upfail", upgradeStrategy, appGroup))
							.append(" where ");
						sqlBuilder.appendIn("fentnum", finalToDbEntNums.toArray());
						DB.execute(DBRoute.basedata, sqlBuilder);
					} catch (Exception e) {
						logger.error("PermCommonUtil_deleteFromUpfail_finalToDbEntNums_error", e);
						txp.markRollback();
					}
				}
			}
		} catch (Exception e) {
			logger.warn("PermCommonUtil_saveToPermEnt_error.", e);
			// Only entities not yet recorded as written are stored as failures, then the error is
			// rethrown to the caller.
			Set<String> failEntNums = ListUtil.removeAll(needUpdateEntNums, finalToDbEntNums);
			saveToPermEntException(curTime, currUserId, failEntNums, e, upgradeStrategy, appGroup);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Upserts one t_perm_ent_upfail row per failed entity, storing the truncated error message,
	 * modifier and time; every error inside is logged and swallowed.
	 */
	@SdkInternal
	public static void saveToPermEntException(Date curTime, long currUserId, 
			Set<String> failEntNums, Exception e,
			UpgradeStrategy upgradeStrategy, String appGroup) {
		try {
		if (null == failEntNums || failEntNums.isEmpty()) {
			return;
		}
		
		// The message is cut to 200 characters, so a 350-character message keeps its first 200; a
		// null message stays null and is stored as such.
		String message = e.getMessage();
		if (StringUtils.isNotEmpty(message) && message.length() > 200) {
			message = message.substring(0, 200);
		}
		
		// Entities that already have an upfail row are updated by fid; the rest are inserted with
		// fresh ids.
		Map<String, Long> needUpdateEntFidMap = getNeedUpdateEntFidMap(failEntNums, upgradeStrategy, appGroup);
		Set<String> updateEntNums = needUpdateEntFidMap.keySet();
		Set<String> insertEntNums = ListUtil.removeAll(failEntNums, updateEntNums);
		// add
		if (null != insertEntNums && !insertEntNums.isEmpty()) {
			List<Object[]> addParamList = new ArrayList<>(10);
			// One id is generated per new entity, and idx walks the array in the set's iteration
			// order.
			long[] IdArr = ID.genLongIds(insertEntNums.size());
			int idx = 0;
			for(String insertEntNum : insertEntNums) {
				addParamList.add(new Object[] {IdArr[idx++], insertEntNum, 
					message, currUserId, curTime});
			}
			String t_perm_ent_upfail = getTableNameByUpgradeStrategy("t_perm_ent_upfail", upgradeStrategy, appGroup);
			// The insert and update batches run in separate new transactions, so a failed insert
			// does not undo the update batch.
			try (TXHandle txp = TX.requiresNew();){
				try {
					DB.executeBatch(DBRoute.basedata, "INSERT INTO " + t_perm_ent_upfail + 
						"(fid, fentnum, ffailmsg, fmodifierid, fmodifytime) " 
						+ "VALUES(?, ?, ?, ?, ?)", addParamList);
				} catch (Exception e2) {
					logger.error("PermCommonUtil_insertIntoUpfail_finalToDbEntNums_error", e2);
					txp.markRollback();
				}
			}
		}
		
		// update
		if (null != needUpdateEntFidMap && !needUpdateEntFidMap.isEmpty()) {
			List<Object[]> upParamList = new ArrayList<>(10);
			for (Map.Entry<String, Long> needUpdateEntFid : needUpdateEntFidMap.entrySet()) {
				Long fid = needUpdateEntFid.getValue();
				upParamList.add(new Object[] {message, currUserId, curTime, fid});
			}
			String t_perm_ent_upfail = getTableNameByUpgradeStrategy("t_perm_ent_upfail", upgradeStrategy, appGroup);
			try (TXHandle txp = TX.requiresNew();){
				try {
					DB.executeBatch(DBRoute.basedata, "UPDATE " + t_perm_ent_upfail + 
						" SET ffailmsg = ?, fmodifierid = ?, fmodifytime = ? where fid = ?", upParamList);
				} catch (Exception e2) {
					logger.error("PermCommonUtil_updateUpfail_finalToDbEntNums_error", e2);
					txp.markRollback();
				}
			}
		}
		
		} catch (Exception ex) {
			logger.warn("PermCommonUtil_saveToPermEntException_error.", e);
		}
	}
	
	/**
	 * 变更数据参数并入库，会改变 参数List（fid 及功能列表），并把 finalToDbEntNums 赋值
	 * @param insertParamList
	 * @param updateParamList
	 * @param entFieldOrgFunMap
	 * @param finalToDbEntNums
	 * @param upgradeStrategy
	 * @param appGroup
	 */
	private static void changePermEntParamThenDb(List<Object[]> insertParamList, List<Object[]> updateParamList, 
			Map<String, Map<String, String[]>> entFieldOrgFunMap, Set<String> finalToDbEntNums, 
			UpgradeStrategy upgradeStrategy, String appGroup) {
		// 新增：fid,fentid,fentnum,fmorg,fmorgfuncnum,fmorgviewschemenum,ftemplate,fmodeltype
		//,fcontrolfunction,fforbiddataperm,fctrltypenum,fctrltypebizobj,femptyobject,fanonymous
		// 组织字段_：fmf,fmforgfuncnum,fmfviewschemenum
		// 申请人_：fsf,fsforgfuncnum,fsfviewschemenum
		
		if (null != insertParamList && !insertParamList.isEmpty()) {
			// One id per row is generated up front; row i takes fidArr[i], so the row order and
			// the id order must stay aligned.
			long[] fidArr = ID.genLongIds(insertParamList.size());
			for (int i = 0; i < insertParamList.size(); i++) {
				Object[] objects = insertParamList.get(i);
				// Insert rows use 24 slots matching the column list: 0 fid, 2 fentnum, 3 fmorg, 14
				// fmf, 17 fsf; slots 4, 5, 15, 16, 18 and 19 are overwritten here. A shorter or
				// null row is skipped in this loop but is still passed to the insert loop below.
				if (null != objects && objects.length >= 24) {
					String fentnum = (String)objects[2];

					String fmorg = (String)objects[3];
					String fmf = (String)objects[14];
					String fsf = (String)objects[17];
					
					objects[0] = fidArr[i];
					
					// Looks up the function number and view scheme for the main organisation, the
					// org field and the applicant field from the precomputed map; no query runs
					// per row.
					Map<String, String> map = orgFuncAndCiewScheme(entFieldOrgFunMap, fentnum, fmorg, fmf, fsf);
					
					objects[4] = map.get("fmorgfuncnum");
					objects[5] = map.get("fmorgviewschemenum");
					
					objects[15] = map.get("fmforgfuncnum");
					objects[16] = map.get("fmfviewschemenum");
					
					objects[18] = map.get("fsforgfuncnum");
					objects[19] = map.get("fsfviewschemenum");
					
					if (null != finalToDbEntNums) {
						// The entity number is recorded while the row is prepared, before its
						// insert statement runs.
						finalToDbEntNums.add(fentnum);
					}
				}
			}
			
			if (null != insertParamList && !insertParamList.isEmpty()) {
				String t_perm_ent = getTableNameByUpgradeStrategy("t_perm_ent", upgradeStrategy, appGroup);
				String insertSql = "insert into " + t_perm_ent + "(fid, fentid, fentnum, fmorg," + 
						" fmorgfuncnum, fmorgviewschemenum, ftemplate, fmodeltype, fcontrolfunction," + 
						" fforbiddataperm, fctrltypenum, fctrltypebizobj, femptyobject," + 
						" fanonymous, fmf, fmforgfuncnum, fmfviewschemenum, fsf, fsforgfuncnum," + 
						" fsfviewschemenum, fcreatorid, fcreatetime, fmodifierid, fmodifytime)" + 
				" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				for (Object[] insertParam : insertParamList) {
					// Each row commits or rolls back on its own, so one bad row does not undo the
					// others and the loop continues.
					try (TXHandle txp = TX.requiresNew();){
						try {
							DB.execute(DBRoute.basedata, insertSql, insertParam);
						} catch (Exception e) {
							logger.error("PermCommonUtil_changePermEntParamThenDb_insert_error", e);
							txp.markRollback();
						}
					}
				}
			}
		}
		
		if (null != updateParamList && !updateParamList.isEmpty()) {
			// 修改：fentid, fentnum, fmorg, ftemplate, femptyobject, fanonymous 等
			// 修改_组织字段：fmf,fmforgfuncnum,fmfviewschemenum
			// 修改_申请人：fsf,fsforgfuncnum,fsfviewschemenum
			String t_perm_ent = getTableNameByUpgradeStrategy("t_perm_ent", upgradeStrategy, appGroup);
			// Update rows use 22 slots, shifted one left compared with inserts: fid is not first
			// but last (slot 21), matching the WHERE clause.
			String updateSql = "update " + t_perm_ent + " set fentid=?, fentnum=?, fmorg=?,"+
					" fmorgfuncnum=?, fmorgviewschemenum=?, ftemplate=?,"+
					" fmodeltype=?, fcontrolfunction=?, fforbiddataperm=?,"+
					" fctrltypenum=?, fctrltypebizobj=?, femptyobject=?, fanonymous=?,"+
					" fmf=?, fmforgfuncnum=?, fmfviewschemenum=?,"+
					" fsf=?, fsforgfuncnum=?, fsfviewschemenum=?,"+
					" fmodifierid=?, fmodifytime=? WHERE fid=? ";
			for(Object[] objects : updateParamList) {
				// Rows with fewer than 22 slots are skipped entirely, so they are neither written
				// nor recorded as written.
				if (null != objects && objects.length >= 22) {
					String fentnum = (String)objects[1];
					
					String fmorg = (String)objects[2];
					String fmf = (String)objects[13];
					String fsf = (String)objects[16];
					
					Map<String, String> map = orgFuncAndCiewScheme(entFieldOrgFunMap, fentnum, fmorg, fmf, fsf);
					
					objects[3] = map.get("fmorgfuncnum");
					objects[4] = map.get("fmorgviewschemenum");
					
					objects[14] = map.get("fmforgfuncnum");
					objects[15] = map.get("fmfviewschemenum");
					
					objects[17] = map.get("fsforgfuncnum");
					objects[18] = map.get("fsfviewschemenum");
					try (TXHandle txp = TX.requiresNew();){
						try {
							DB.execute(DBRoute.basedata, updateSql, objects);
							// Unlike inserts, an update is recorded only after the statement
							// succeeds, so a failed update stays out of finalToDbEntNums and is
							// left in t_perm_ent_upfail.
							if (null != finalToDbEntNums) {
								finalToDbEntNums.add(fentnum);
							}
						} catch (Exception e) {
							logger.error("PermCommonUtil_changePermEntParamThenDb_update_error", e);
							txp.markRollback();
						}
					}
				}
			}
		}
	}
	
}
