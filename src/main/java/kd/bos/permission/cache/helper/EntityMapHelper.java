/*
 * Validates and stores permission entity mapping rules in table t_perm_entitymap, each rule
 * pairing a source entity and app with a target entity and app. The lookups currently resolve
 * every entity to itself, and the list of stored rules is always empty. saveCheckPermEntMap checks
 * its whole input against that list, then inserts or deletes in a batch and finally clears the
 * cache for the perm_entitymap entity type.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.SaveEntityMapInfo;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 权限同步详细映射规则配置
 */
@SdkInternal
public class EntityMapHelper {

	public static final String ENTITYTYPE_ENITYMAP = "perm_entitymap";
	public static final String FIELD_SRCENTITY = "srcentity";
	private static final Log logger = LogFactory.getLog(EntityMapHelper.class);
	
	/**
	 * 获取校验权限使用的实体及应用（当前直接返回源实体与源应用）
	 * @param pSrcEntNum 源实体
	 * @param pSrcAppId  源应用
	 * @return String[0]=实体,String[1]=应用
	 */
	public static String[] changeCheckPermEntity(String pSrcEntNum, String pSrcAppId) {
		return changeCheckPermEntity(pSrcEntNum, pSrcAppId, null);
	}
	
	/**
	 * 获取校验权限使用的实体及应用（当前直接返回源实体与源应用）
	 * @param pSrcEntNum 源实体
	 * @param pSrcAppId  源应用
	 * @param allEntityMap 所有的映射情况
	 * @return String[0]=实体,String[1]=应用
	 */
	public static String[] changeCheckPermEntity(String pSrcEntNum, String pSrcAppId, List<SaveEntityMapInfo> allEntityMap) {
		// allEntityMap is ignored; index 0 is the entity number and index 1 the app id, both
		// passed through unchanged, nulls included.
		String[] result = new String[] { pSrcEntNum, pSrcAppId };
		return result;
	}

	/**
	 * 获取实体映射关系（当前返回空列表）
	 * @return 实体映射列表
	 */
	public static List<SaveEntityMapInfo> getAllCheckPermEntityMap() {
		// Always a new, empty, mutable list, so every caller below sees no stored rules.
		List<SaveEntityMapInfo> result = new ArrayList<>(8);
		return result;
	}
	
	/**
	 * 获取所有映射关系中的源实体
	 * @return 源实体集合
	 */
	public static Set<String> getAllCheckPermSrcEntities() {
		Set<String> result = new HashSet<>(8);
		List<SaveEntityMapInfo> allMapList = getAllCheckPermEntityMap();
		if (allMapList == null || allMapList.isEmpty()) {
			return new HashSet<>(8);
		}

		// Null entries and entries with an empty source entity number are skipped, and duplicates
		// collapse in the set.
		for (SaveEntityMapInfo info : allMapList) {
			if (info == null) {
				continue;
			}
			String srcEntityNum = info.getSrcEntityNum();
			if (StringUtils.isEmpty(srcEntityNum)) {
				continue;
			}
			result.add(srcEntityNum);
		}

		return result;
	}
	
	/**
	 * 保存实体映射规则
	 * @param pEntityMapList 实体映射信息列表
	 * @param isAdd 是否添加，false=删除
	 * @return 0，保存成功，否则失败
	 */
	public static PermResult saveCheckPermEntMap(List<SaveEntityMapInfo> pEntityMapList, boolean isAdd) {
		// A failure logs a warning and returns PermResult code 1 with the message and no data;
		// success returns PermResult.ok().
		String errorMsg = "";

		if (pEntityMapList == null || pEntityMapList.isEmpty()) {
			errorMsg = "entityMapList can't be empty!";
			logger.warn(errorMsg);
			return new PermResult(1, errorMsg, null);
		}
		// Since this list is always empty, a delete always takes the early return below and runs
		// no SQL, and an add finds no stored rows to conflict with.
		List<SaveEntityMapInfo> allEntityMapInfoInDB = getAllCheckPermEntityMap();
		
		if (allEntityMapInfoInDB == null || allEntityMapInfoInDB.isEmpty()) {
			if (!isAdd) {
				logger.warn("saveCheckPermEntMap:nothing delete.");
				return PermResult.ok();
			}
		}
		
		if (isAdd) {
			String pTarEntityNum;
			String pSrcEntityNum;

			// Every entry is checked before any insert, so one bad entry rejects the whole batch
			// and nothing is written.
			for (SaveEntityMapInfo saveEntityMapInfo : pEntityMapList) {
				pTarEntityNum = saveEntityMapInfo.getTarEntityNum();
				pSrcEntityNum = saveEntityMapInfo.getSrcEntityNum();
				if (StringUtils.isEmpty(pSrcEntityNum) || StringUtils.isEmpty(pTarEntityNum)) {
					errorMsg = "pSrcEntityNum, pTarEntityNum can't be empty when adding new record!";
					logger.warn(errorMsg);
					return new PermResult(1, errorMsg, null);
				}

				if (pSrcEntityNum.equals(pTarEntityNum)) {
					errorMsg = "Self Mapping is forbidden(pSrcEntityNum can't equal pTarEntityNum)";
					logger.warn(errorMsg);
					return new PermResult(1, errorMsg, null);
				}

				// 说明暂不支持传递
				for (SaveEntityMapInfo infoFromDB : allEntityMapInfoInDB) {
					String tarEntityNumFromDB = infoFromDB.getTarEntityNum();
					String srcEntityNumFromDB = infoFromDB.getSrcEntityNum();

					if (pSrcEntityNum.equals(tarEntityNumFromDB)) {
						errorMsg = "EntityMap can't pass on. pSrcEntityNum can't equal tarEntityNumFromDB";
						logger.warn(errorMsg);
						return new PermResult(1, errorMsg, null);
					}
					if (pSrcEntityNum.equals(srcEntityNumFromDB)) {
						errorMsg = "Only one target is permitted. pSrcEntityNum has existed in DB";
						logger.warn(errorMsg);
						return new PermResult(1, errorMsg, null);
					}
				}
			}
		}
		
		if (isAdd) {
			String insertSql = "insert into t_perm_entitymap(fid, ftarentity, ftarapp, fsrcentity, fsrcapp, fdescription, fcreatetime) values(?, ?, ?, ?, ?, ?, ?)";
			// One generated id per input entry; arrayIndex walks pkIdArr in list order, so entry i
			// gets id i.
			long[] pkIdArr = DB.genLongIds("t_perm_entitymap", pEntityMapList.size());
			int arrayIndex = 0;
			List<Object[]> insertParamList = new ArrayList<>(8);
			for (SaveEntityMapInfo saveEntityMapInfo : pEntityMapList) {
				Object[] params = new Object[7];
				String tarAppId = saveEntityMapInfo.getTarAppId();
				String srcAppId = saveEntityMapInfo.getSrcAppId();
				params[0] = pkIdArr[arrayIndex];
				params[1] = saveEntityMapInfo.getTarEntityNum();
				params[2] = tarAppId;
				params[3] = saveEntityMapInfo.getSrcEntityNum();
				params[4] = srcAppId;
				params[5] = saveEntityMapInfo.getDescription();
				params[6] = TimeServiceHelper.now();
				arrayIndex++;
				insertParamList.add(params);
			}
			// All rows go in one batch on the permission route; app ids and the description are
			// stored as given.
			DB.executeBatch(DBRoute.permission, insertSql, insertParamList);
		} else {
			String tempTarEntityNum;
			String tempTarAppId;
			String tempSrcEntityNum;
			String tempSrcAppId;
			List<Object[]> fourParamList = new ArrayList<>(8);
			List<Object[]> oneParamList = new ArrayList<>(8);
			for (SaveEntityMapInfo saveEntityMapInfo : pEntityMapList) {
				tempTarEntityNum = saveEntityMapInfo.getTarEntityNum();
				tempTarAppId = saveEntityMapInfo.getTarAppId();
				tempSrcEntityNum = saveEntityMapInfo.getSrcEntityNum();
				tempSrcAppId = saveEntityMapInfo.getSrcAppId();
				// An entry whose source entity and source app are both empty also queues a delete
				// of every rule with that target entity, whatever its apps.
				if (StringUtils.isEmpty(tempSrcEntityNum) && StringUtils.isEmpty(tempSrcAppId)) {
					oneParamList.add(new Object[] { tempTarEntityNum });
				}
				fourParamList.add(new Object[] { tempTarEntityNum, tempTarAppId, tempSrcEntityNum, tempSrcAppId });
			}
			// Every entry adds a row to fourParamList, so for a non-empty input this exact
			// four-column delete always runs, while the target-only delete runs only when such
			// entries exist.
			if (!fourParamList.isEmpty()) {
				StringBuilder sbDeleteSql = new StringBuilder(
						"delete from t_perm_entitymap ");
				sbDeleteSql.append(" where ftarentity = ? and ftarapp = ? and fsrcentity = ? and fsrcapp = ? ");
				DB.executeBatch(DBRoute.permission, sbDeleteSql.toString(), fourParamList);
			}
			if (!oneParamList.isEmpty()) {
				StringBuilder sbDeleteSql = new StringBuilder(
						"delete from t_perm_entitymap where ftarentity = ? ");
				DB.executeBatch(DBRoute.permission, sbDeleteSql.toString(), oneParamList);
			}
		}
		// Runs after either path as the last step, so the cache for ENTITYTYPE_ENITYMAP is cleared
		// before success is reported.
		CacheMrg.clearDataEntityCache(ENTITYTYPE_ENITYMAP);
		return PermResult.ok();
	}


}
