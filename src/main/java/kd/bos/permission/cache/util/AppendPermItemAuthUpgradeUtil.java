/*
 * Copies existing permission grants from old entity and permission-item pairs to new pairs, and
 * adds admin-scheme detail rows for the new pairs. upgrade takes a distributed lock, lets
 * wrapParam split the input into admin-scheme rows and grant-copy rows, and builds the shared
 * old/new value sets and exact pair-key sets. For each of six grant tables a copyPermFor method
 * runs the same three steps: a queryFor read of source rows, an existFor read of target rows
 * already present, and an insertFor build of parameter arrays with generated ids. All reads and id
 * generation happen before the transaction, and the seven insert batches then run in one new
 * transaction that rolls back as a whole on failure. The permission caches are cleared and the
 * lock is released on every exit path, including the early return for empty input.
 */
package kd.bos.permission.cache.util;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.model.PermResult;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Has only static members. upgrade is the single public entry point, and every other method is a
 * private step that upgrade calls in a fixed order.
 */
@SdkInternal
public class AppendPermItemAuthUpgradeUtil {

    private static final Log logger = LogFactory.getLog(AppendPermItemAuthUpgradeUtil.class);


    /**
     * Each input array is read as old entity number, old permission item id, new entity number,
     * new permission item id and an optional Long[] of admin-scheme entry ids. The first four must
     * be Strings. Returns PermResult.ok() both when nothing was copied and when every insert
     * succeeded. An insert failure is logged, appended to pProcessInfo and rethrown, so a caller
     * sees failure only as an exception.
     */
    public static PermResult upgrade(List<Object[]> oldEntPerItem2NewMapList, StringBuilder pProcessInfo) {

        // Declared outside the try so the finally block can release it, and left null if
        // DLock.create throws.
        DLock lock = null;

        try {
            // The lock name is a fixed string, so concurrent upgrade calls that share this lock
            // service run one after another. Creation and lock() sit inside the try so the cache
            // clearing in finally still runs if either throws.
            lock = DLock.create("bos/permissinon/AppendPermItemAuthUpgradeUtil");
            lock.lock();

            // pProcessInfo is written only when an insert fails. Defaulting it here keeps that
            // append from throwing, but text written to a local builder is not seen by the caller.
            if (null == pProcessInfo) {
                pProcessInfo = new StringBuilder();
            }

            // Null or empty input returns at once, yet the finally block still clears both
            // permission caches and unlocks.
            if (null == oldEntPerItem2NewMapList || oldEntPerItem2NewMapList.isEmpty()) {
                logger.debug("AppendPermItemAuthUpgradeUtil.upgrade, oldEntPerItem2NewMapList is empty.");
                return PermResult.ok();
            }

            // Looks up the application id of every old and new entity in one batch. wrapParam can
            // then reject cross-application copies without querying once per mapping.
            Map<String, String> entNumAppIdMap = getEntNumAppIdMap(oldEntPerItem2NewMapList);

            // wrapParam fills both lists. Admin-scheme rows are [newEntNum, newPermItemId, Long[]
            // entryIds]. Copy rows are [oldEntNum, oldPermItemId, newEntNum, newPermItemId].
            List<Object[]> adminSchemeValidDataList = new ArrayList<>(10);
            List<Object[]> validDataList = new ArrayList<>(10);
            wrapParam(oldEntPerItem2NewMapList, entNumAppIdMap, adminSchemeValidDataList, validDataList);

            //构建待执行SQL
            List<Object[]> paramList_adminSchemeDetail = appendAdminSchemeDetail(adminSchemeValidDataList);

            // All six copy steps share these sets. The four single-value sets feed SQL IN filters,
            // which match every combination of entity and item. The two check sets hold exact
            // entity_item keys that drop rows matching only such a combination. Example: pairs
            // (A,P1) and (B,P2) give IN lists {A,B} and {P1,P2}. Those lists also match a stored
            // row (A,P2), but oldCheckSet holds only A_P1 and B_P2, so that row is discarded.
            Set<String> oldEntNumSet = new HashSet<>(8);
            Set<String> oldPermItemIdSet = new HashSet<>(8);
            Set<String> newEntNumSet = new HashSet<>(8);
            Set<String> newPermItemIdSet = new HashSet<>(8);
            Set<String> oldCheckSet = new HashSet<>(8);
            Set<String> newCheckSet = new HashSet<>(8);
            if (null != validDataList && !validDataList.isEmpty()) {
                for (Object[] obj : validDataList) {
                    // Copy rows built by wrapParam always hold four non-empty Strings, so this
                    // guard never rejects anything they contain.
                    if (null != obj && obj.length >= 4 && null != obj[0]
                            && null != obj[1] && null != obj[2] && null != obj[3]) {
                        String oldEntNum = String.valueOf(obj[0]);
                        String oldPermItemId = String.valueOf(obj[1]);
                        String newEntNum = String.valueOf(obj[2]);
                        String newPermItemId = String.valueOf(obj[3]);

                        oldEntNumSet.add(oldEntNum);
                        oldPermItemIdSet.add(oldPermItemId);
                        newEntNumSet.add(newEntNum);
                        newPermItemIdSet.add(newPermItemId);
                        oldCheckSet.add(oldEntNum + "_" + oldPermItemId);
                        newCheckSet.add(newEntNum + "_" + newPermItemId);
                    }
                }
            }

            // Each copy step only reads and generates ids, returning ready insert parameters
            // without writing. Their relative order does not change the result, and a read failure
            // surfaces before the transaction opens, with no row written.
            List<Object[]> paramList_adminGroupFunperm = copyPermForAdmingroupFunperm(validDataList,
                    oldEntNumSet, oldPermItemIdSet, newEntNumSet, newPermItemIdSet, oldCheckSet, newCheckSet);

            List<Object[]> paramList_userPermDetail = copyPermForUserPermDetail(validDataList,
                    oldEntNumSet, oldPermItemIdSet, newEntNumSet, newPermItemIdSet, oldCheckSet, newCheckSet);

            List<Object[]> paramList_userDisFun = copyPermForDisFunPerm(validDataList,
                    oldEntNumSet, oldPermItemIdSet, newEntNumSet, newPermItemIdSet, oldCheckSet, newCheckSet);

            List<Object[]> paramList_rolePermDetail = copyPermForRolePermDetail(validDataList,
                    oldEntNumSet, oldPermItemIdSet, newEntNumSet, newPermItemIdSet, oldCheckSet, newCheckSet);

            List<Object[]> paramList_bizRolePerm = copyPermForBizRolePerm(validDataList,
                    oldEntNumSet, oldPermItemIdSet, newEntNumSet, newPermItemIdSet, oldCheckSet, newCheckSet);

            List<Object[]> paramList_bizRoleDisPerm = copyPermForBizRoleDisPerm(validDataList,
                    oldEntNumSet, oldPermItemIdSet, newEntNumSet, newPermItemIdSet, oldCheckSet, newCheckSet);

            //开始执行，以下7张表并不是全是要拷贝数据的
            try (TXHandle h = TX.requiresNew()) {

                // All seven batches share this requiresNew transaction. A failure in a later table
                // therefore also undoes the tables written before it, even though no batch depends
                // on rows written by another.
                try {
                    // Every builder returns an empty list when there is nothing to copy or every
                    // target row already exists, so empty lists are skipped rather than sent as
                    // empty batches.
                    if (null != paramList_adminSchemeDetail && !paramList_adminSchemeDetail.isEmpty()) {
                        // In every statement the column order must match the value positions in
                        // the parameter arrays built by the matching method. The id slot in each
                        // array already holds a generated id.
                        String sql = "insert into t_perm_adminschemedetail (fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid) values(?, ?, ?, ?, ?, ?)";
                        SqlUtil.syncInsert(paramList_adminSchemeDetail, sql,
                                PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.base, true);
                    }

                    if (null != paramList_adminGroupFunperm && !paramList_adminGroupFunperm.isEmpty()) {
                        // Matches insertForAdmingroupFunperm arrays: a generated fid first, then
                        // the copied user group and app, then the new item and entity.
                        String sql = "insert into t_perm_admingroupfunperm (fid, fusergroupid, fappid, fpermitemid, fentitynum) values(?, ?, ?, ?, ?)";
                        SqlUtil.syncInsert(paramList_adminGroupFunperm, sql,
                                PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.base, true);
                    }

                    if (null != paramList_userPermDetail && !paramList_userPermDetail.isEmpty()) {
                        // Copies keep the source fid and receive a new fentryid in the sixth
                        // position. The new item and entity sit at the ninth and tenth positions.
                        String sql = "insert into t_perm_userpermdetail (fid, fuserid, fdimtype, fdimid, fisincludesub, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
                        SqlUtil.syncInsert(paramList_userPermDetail, sql,
                                PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.base, true);
                    }


                    if (null != paramList_userDisFun && !paramList_userDisFun.isEmpty()) {
                        // Here fid is the generated key, while fentryid is copied unchanged from
                        // the source row.
                        String sql = "insert into t_perm_disfunperm (fid, fuserid, forgid, fpermitemid, fentitytypeid, fentryid, ffrom, fbizappid, fsource, fbizroleid, fdimtype, fisincludesuborg) values(?,?,?,?,?,?,?,?,?,?,?,?)";
                        SqlUtil.syncInsert(paramList_userDisFun, sql,
                                PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.base, true);
                    }


                    if (null != paramList_rolePermDetail && !paramList_rolePermDetail.isEmpty()) {
                        // The role table receives its generated value in fentryid, the second
                        // column. fid and froleid are carried over from the source row.
                        String sql = "insert into t_perm_rolepermdetial (fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid) values(?,?,?,?,?,?,?,?,?)";
                        SqlUtil.syncInsert(paramList_rolePermDetail, sql,
                                PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.base, true);
                    }


                    if (null != paramList_bizRolePerm && !paramList_bizRolePerm.isEmpty()) {
                        // fentryid is generated, and fid and fseq are carried over from the source
                        // business-role row. The disabled-grant table below uses the same layout.
                        String sql = "insert into t_perm_bizroleperm (fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid) values(?,?,?,?,?,?)";
                        SqlUtil.syncInsert(paramList_bizRolePerm, sql,
                                PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.base, true);
                    }


                    if (null != paramList_bizRoleDisPerm && !paramList_bizRoleDisPerm.isEmpty()) {
                        String sql = "insert into t_perm_bizroledisperm (fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid) values(?,?,?,?,?,?)";
                        SqlUtil.syncInsert(paramList_bizRoleDisPerm, sql,
                                PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.base, true);
                    }

                } catch (Exception e) {
                    // Only insert failures reach this handler. An exception from an earlier query
                    // bypasses it and is not logged here, though the outer finally still runs. The
                    // message embeds the whole input list as JSON, so it grows with the input.
                    String errInfo = String.format(ResManager.loadKDString(
                            "【追加权限项授权】升级异常，oldEntPerItem2NewMapList：%1$s，%2$s",
                            "AppendPermItemAuthUpgradeUtil_1",
                            "bos-permission-cache", new Object[0]),
                            StrUtil.fast2JsonString(oldEntPerItem2NewMapList), e.getMessage());
                    logger.warn(errInfo, e);
                    // Marks the shared transaction for rollback so batches already sent are
                    // undone. The rethrow keeps upgrade from returning ok.
                    h.markRollback();
                    pProcessInfo.append(errInfo);
                    throw e;
                }

            }
        } finally {
            // 清除权限缓存并释放锁
            CacheMrg.clearAllCache();
            // Both caches are cleared whether the attempt wrote rows, wrote nothing or failed, so
            // cached permission data is rebuilt after every attempt.
            CacheMrg.clearHasEnableOldAdmin();
            // lock is null only when DLock.create threw, and then there is nothing to release.
            if (null != lock) {
                lock.unlock();
            }
        }

        // Reached only when no exception escaped. An ok result does not say whether any row was
        // inserted.
        return PermResult.ok();
    }

    /**
     * 构建功能实体、业务应用映射关系
     *
     * @param oldEntPerItem2NewMapList 原功能实体 ~ 原权限项 ~ 新功能实体 ~ 新权限项 ~ 三级权限策略项分录ID数组 的集合
     */
    private static Map<String, String> getEntNumAppIdMap(List<Object[]> oldEntPerItem2NewMapList) {
        // Collects both the old entity (index 0) and the new entity (index 2) of each mapping. A
        // non-empty array with fewer than three elements throws ArrayIndexOutOfBoundsException
        // here, before any read or write.
        Set<String> entNumSet = new HashSet<>(8);

        for (Object[] obj : oldEntPerItem2NewMapList) {
            if (null != obj && !Objects.equals(0, obj.length)) {
                Object oldEntNumObj = obj[0];
                if (null != oldEntNumObj) {
                    entNumSet.add(String.valueOf(oldEntNumObj));
                }
                Object newEntNumObj = obj[2];
                if (null != newEntNumObj) {
                    entNumSet.add(String.valueOf(newEntNumObj));
                }
            }
        }

        // The returned map is read by entity number to get an application id. An entity without an
        // entry is treated by wrapParam as having an unknown application, not a different one.
        Map<String, String> entNumAppIdMap = FormHelper.getPureOriEntAppIdMap(entNumSet);

        return entNumAppIdMap;
    }

    /**
     * 构造参数
     */
    private static void wrapParam(List<Object[]> oldEntPerItem2NewMapList, Map<String, String> entNumAppIdMap, List<Object[]> adminSchemeValidDataList, List<Object[]> validDataList) {
        // The index i serves only in log messages, so a skipped mapping can be traced back to its
        // position in the input list.
        for (int i = 0; i < oldEntPerItem2NewMapList.size(); i++) {
            Object[] oldEntPerItem2NewMap = oldEntPerItem2NewMapList.get(i);
            if (null != oldEntPerItem2NewMap && !Objects.equals(0, oldEntPerItem2NewMap.length)) {
                Object oldEntNumObj = oldEntPerItem2NewMap[0];
                Object oldPermItemIdObj = oldEntPerItem2NewMap[1];
                Object newEntNumObj = oldEntPerItem2NewMap[2];
                Object newPermItemIdObj = oldEntPerItem2NewMap[3];


                // Without a target entity and item a mapping is useless for both outputs. It is
                // skipped even if it carries admin-scheme entry ids.
                if (Objects.isNull(newEntNumObj) || Objects.isNull(newPermItemIdObj)) {
                    logger.debug("AppendPermItemAuthUpgradeUtil.upgrade, oldEntNumObj:{}, oldPermItemIdObj:{}, newEntNumObj:{}, newPermItemIdObj:{}, i:{}",
                            oldEntNumObj, oldPermItemIdObj, newEntNumObj, newPermItemIdObj, i);
                    continue;
                }

                // These casts require String elements. Any other type throws ClassCastException
                // and aborts the upgrade before the transaction.
                String newEntNum = (String) newEntNumObj;
                String newPermItemId = (String) newPermItemIdObj;

                // An empty string is rejected just like null, because an empty target cannot form
                // a key or an insert value.
                if (StringUtils.isEmpty(newEntNum) || StringUtils.isEmpty(newPermItemId)) {
                    logger.debug("AppendPermItemAuthUpgradeUtil.upgrade, newEntNum or newPermItemId is empty, oldEntNumObj:{}, oldPermItemIdObj:{}, newEntNum:{}, newPermItemId:{}, i:{}",
                            oldEntNumObj, oldPermItemIdObj, newEntNum, newPermItemId, i);
                    continue;
                }


                //可选的第五个值为三级权限策略项的fentryid数组
                Object threeStrategyEntryIdObj = oldEntPerItem2NewMap.length <= 4 ? null : oldEntPerItem2NewMap[4];
                // A fifth element, when present and non-null, must be a Long[]. A missing or null
                // one becomes an empty array, which yields no admin-scheme row.
                Long[] threeStrategyEntryIdArr = Objects.isNull(threeStrategyEntryIdObj) ? new Long[0] : (Long[]) threeStrategyEntryIdObj;

                // Old values may be absent and then become empty strings. The mapping can still
                // add admin-scheme rows but is excluded from grant copying below.
                String oldEntNum = Objects.isNull(oldEntNumObj) ? "" : (String) oldEntNumObj;
                String oldPermItemId = Objects.isNull(oldPermItemIdObj) ? "" : (String) oldPermItemIdObj;


                // Admin-scheme rows need only the new pair, so they are recorded before the
                // application check. A mapping whose applications differ still receives its
                // admin-scheme details.
                if (null != threeStrategyEntryIdArr && threeStrategyEntryIdArr.length > 0
                        && StringUtils.isNotEmpty(newEntNum) && StringUtils.isNotEmpty(newPermItemId)) {
                    adminSchemeValidDataList.add(new Object[]{newEntNum, newPermItemId, threeStrategyEntryIdArr});
                }


                //原、新功能实体所属业务应用不同时，不拷贝历史授权数据
                if (StringUtils.isNotEmpty(oldEntNum) && StringUtils.isNotEmpty(oldPermItemId) && StringUtils.isNotEmpty(newEntNum) &&
                        StringUtils.isNotEmpty(newPermItemId)) {
                    // Copying is refused only when both application ids are known and differ.
                    // Example: old entity in app X and new entity in app Y is logged as an error
                    // and skipped. If either lookup returned nothing, the mapping is still copied.
                    String oldAppId = entNumAppIdMap.get(oldEntNum);
                    String newAppId = entNumAppIdMap.get(newEntNum);
                    if (StringUtils.isNotEmpty(oldAppId) && StringUtils.isNotEmpty(newAppId) && !Objects.equals(oldAppId, newAppId)) {
                        logger.error("AppendPermItemAuthUpgradeUtil.upgrade, oldAppId != newAppId, oldEntNum:{}, oldAppId:{}, newEntNum:{}, newAppId:{}, i:{}",
                                oldEntNum, oldAppId, newEntNum, newAppId, i);
                        continue;
                    }
                    // Only mappings with all four values and matching or unknown applications
                    // reach this list, and it drives every grant-copy step.
                    validDataList.add(new Object[]{oldEntNum, oldPermItemId, newEntNum, newPermItemId});
                }
            } else {
                // Null or zero-length mapping arrays are logged at debug level and ignored.
                logger.debug("AppendPermItemAuthUpgradeUtil.upgrade, oldEntPerItem2NewMap is empty, i:{}", i);
            }
        }
    }

    /**
     * 拷贝业务角色禁用授权数据
     */
    private static List<Object[]> copyPermForBizRoleDisPerm(List<Object[]> validDataList, Set<String> oldEntNumSet,
                                                            Set<String> oldPermItemIdSet, Set<String> newEntNumSet,
                                                            Set<String> newPermItemIdSet, Set<String> oldCheckSet,
                                                            Set<String> newCheckSet) {

        // An empty set here means no valid copy row exists, so no query runs. The same flow
        // repeats for every table: source rows grouped by old pair, target rows already present
        // for the new pairs, then inserts that skip those targets.
        if (!CollectionUtils.isEmpty(validDataList) && !CollectionUtils.isEmpty(oldEntNumSet)
                && !CollectionUtils.isEmpty(oldPermItemIdSet) && !CollectionUtils.isEmpty(newEntNumSet)
                && !CollectionUtils.isEmpty(newPermItemIdSet)) {
            Map<String, Set<List<String>>> oldPermMap = queryForBizRoleDisPerm(oldEntNumSet, oldPermItemIdSet, oldCheckSet);
            // No source rows for any old pair means there is nothing to copy, so the existence
            // query is skipped as well.
            if (null == oldPermMap || oldPermMap.isEmpty()) {
                return new ArrayList<>(0);
            }

            Set<String> exist = existForBizRoleDisPerm(oldPermMap, newEntNumSet, newPermItemIdSet, newCheckSet);

            return insertForBizRoleDisPerm(exist, oldPermMap, validDataList);
        }

        return new ArrayList<>(0);
    }

    private static List<Object[]> insertForBizRoleDisPerm(Set<String> exist, Map<String,
            Set<List<String>>> oldPermMap, List<Object[]> validDataList) {

        // Produces one insert per combination of copy row and source row. An old pair mapped to
        // two different new pairs is therefore copied once for each target.
        List<Object[]> insertParams = new ArrayList<>(10);

        for (Object[] obj : validDataList) {
            if (null == obj || obj.length < 4 || null == obj[0] || null == obj[1] || null == obj[2] || null == obj[3]) {
                continue;
            }

            String oldEntNum = String.valueOf(obj[0]);
            String oldPermItemId = String.valueOf(obj[1]);

            // Built in the same entity_item format as the keys of queryForBizRoleDisPerm, so both
            // must change together.
            Set<List<String>> oldPermSet = oldPermMap.get(oldEntNum + "_" + oldPermItemId);

            if (null == oldPermSet || oldPermSet.isEmpty()) {
                continue;
            }
            for (List<String> oldPermList : oldPermSet) {
                String[] oldPerm = oldPermList.toArray(new String[0]);
                // Entries are [fid, fseq, fbizappid] as stored by queryForBizRoleDisPerm. Entries
                // without fid or application id are skipped because those values form part of the
                // duplicate key.
                if (null == oldPerm || oldPerm.length < 3 || null == oldPerm[0] || null == oldPerm[2]) {
                    continue;
                }
                Long fid = Long.valueOf(oldPerm[0]);
                Long fseq = Long.valueOf(oldPerm[1]);
                String fbizappid = oldPerm[2];

                String newEntNum = String.valueOf(obj[2]);
                String newPermItemId = String.valueOf(obj[3]);

                // Must use the same fields in the same order as the keys from
                // existForBizRoleDisPerm. Example: fid 100, item P2, entity B and app X give
                // 100_P2_B_X, and an existing target row with those values suppresses this insert.
                String unique = fid + "_" + newPermItemId + "_" + newEntNum + "_" + fbizappid;
                if (exist.contains(unique)) continue;

                // The leading 0L is a placeholder for fentryid, replaced below by a generated id.
                Object[] params = new Object[]{0L, fid, fseq, newPermItemId, newEntNum, fbizappid};
                insertParams.add(params);
            }
        }

        if (null != insertParams && !insertParams.isEmpty()) {
            // One id call sized to the whole list, with ids then assigned by position, so the list
            // must not change between generation and assignment.
            long[] entryIds = DB.genLongIds("t_perm_bizroledisperm", insertParams.size());
            for (int i = 0; i < insertParams.size(); i++) {
                Object[] objects = insertParams.get(i);
                objects[0] = entryIds[i];
            }
        }
        return insertParams;
    }

    private static Set<String> existForBizRoleDisPerm(Map<String, Set<List<String>>> oldPermMap,
                                                      Set<String> newEntNumSet, Set<String> newPermItemIdSet, Set<String> newCheckSet) {
        // Narrows the target query with every source fid and application id, then keeps only rows
        // whose entity and item form an exact new pair, because the IN filters alone also match
        // cross combinations.
        Set<Long> ids = new HashSet<>(8);
        Set<String> bizAppIds = new HashSet<>(8);
        for (Map.Entry<String, Set<List<String>>> one : oldPermMap.entrySet()) {
            Set<List<String>> valueSet = one.getValue();
            if (null == valueSet || valueSet.isEmpty()) {
                continue;
            }
            for (List<String> valueList : valueSet) {
                String[] value = valueList.toArray(new String[0]);
                if (null == value || value.length < 3 || null == value[0] || null == value[2]) {
                    continue;
                }
                ids.add(Long.valueOf(value[0]));
                bizAppIds.add(value[2]);
            }
        }

        SqlBuilder existSql = new SqlBuilder();
        // The constant 1=1 lets each optional filter start with and, whichever filters end up
        // appended.
        existSql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroledisperm where 1=1 ");
        if (!CollectionUtils.isEmpty(newEntNumSet)) {
            existSql.appendIn(" and fentitytypeid ", newEntNumSet.toArray());
        }
        if (!CollectionUtils.isEmpty(newPermItemIdSet)) {
            existSql.appendIn(" and fpermitemid ", newPermItemIdSet.toArray());
        }
        if (!CollectionUtils.isEmpty(ids)) {
            existSql.appendIn(" and  fid ", ids.toArray());
        }
        if (!CollectionUtils.isEmpty(bizAppIds)) {
            existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
        }
        // Stores keys as fid_item_entity_app, the layout that insertForBizRoleDisPerm rebuilds for
        // its check.
        Set<String> exist = DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                Set<String> exist = new HashSet<>(8);
                while (rs.next()) {
                    String checkStr = rs.getObject("fentitytypeid") + "_" + rs.getObject("fpermitemid");
                    if (newCheckSet.contains(checkStr)) {
                        exist.add(rs.getObject("fid") + "_" + rs.getObject("fpermitemid") + "_"
                                + rs.getObject("fentitytypeid") + "_" + rs.getObject("fbizappid"));
                    }
                }
                return exist;
            }

        });
        return exist;
    }

    /**
     * Reads rows for any old entity and any old item, then groups them by exact old pair. A Set of
     * lists collapses rows that repeat the same fid, fseq and application.
     */
    private static Map<String, Set<List<String>>> queryForBizRoleDisPerm(Set<String> oldEntNumSet, Set<String> oldPermItemIdSet, Set<String> oldCheckSet) {
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroledisperm where 1=1 ");
        if (!CollectionUtils.isEmpty(oldEntNumSet)) {
            querySql.appendIn(" and fentitytypeid ", oldEntNumSet.toArray());
        }
        if (!CollectionUtils.isEmpty(oldPermItemIdSet)) {
            querySql.appendIn(" and fpermitemid ", oldPermItemIdSet.toArray());
        }

        // try-with-resources closes the DataSet even if iteration throws.
        try (DataSet ds = DB.queryDataSet("AppendPermItemAuthUpgradeUtil#queryForBizRoleDisPerm", DBRoute.basedata, querySql)) {
            Map<String, Set<List<String>>> map = new HashMap<>(8);
            while (ds.hasNext()) {
                Row row = ds.next();
                // row.get values are joined with an underscore to form the same entity_item key
                // held in oldCheckSet.
                String oldEntPermItemStr = row.get("fentitytypeid") + "_" + row.get("fpermitemid");
                if (oldCheckSet.contains(oldEntPermItemStr)) {
                    map.computeIfAbsent(oldEntPermItemStr, k -> new HashSet<>(8)).add(Arrays.asList(
                            row.getString("fid"), row.getString("fseq"), row.getString("fbizappid")));
                }
            }
            return map;
        }
    }


    /**
     * 拷贝业务角色权限
     */
    private static List<Object[]> copyPermForBizRolePerm(List<Object[]> validDataList, Set<String> oldEntNumSet,
                                                         Set<String> oldPermItemIdSet, Set<String> newEntNumSet,
                                                         Set<String> newPermItemIdSet, Set<String> oldCheckSet,
                                                         Set<String> newCheckSet) {

        // Same three-step flow as the disabled business-role copy, applied to t_perm_bizroleperm
        // with the same entry layout and duplicate key.
        if (!CollectionUtils.isEmpty(validDataList) && !CollectionUtils.isEmpty(oldEntNumSet)
                && !CollectionUtils.isEmpty(oldPermItemIdSet) && !CollectionUtils.isEmpty(newEntNumSet)
                && !CollectionUtils.isEmpty(newPermItemIdSet)) {
            Map<String, Set<List<String>>> oldPermMap = queryForBizRolePerm(oldEntNumSet, oldPermItemIdSet, oldCheckSet);
            if (null == oldPermMap || oldPermMap.isEmpty()) {
                return new ArrayList<>(0);
            }

            Set<String> exist = existForBizRolePerm(oldPermMap, newEntNumSet, newPermItemIdSet, newCheckSet);

            return insertForBizRolePerm(exist, oldPermMap, validDataList);
        }
        return new ArrayList<>(0);
    }

    private static List<Object[]> insertForBizRolePerm(Set<String> exist, Map<String,
            Set<List<String>>> oldPermMap, List<Object[]> validDataList) {

        // Each copy keeps the source fid and fseq and receives a fresh fentryid from DB.genLongIds
        // below.
        List<Object[]> insertParams = new ArrayList<>(10);

        for (Object[] obj : validDataList) {
            if (null == obj || obj.length < 4 || null == obj[0] || null == obj[1]
                    || null == obj[2] || null == obj[3]) {
                continue;
            }

            String oldEntNum = String.valueOf(obj[0]);
            String oldPermItemId = String.valueOf(obj[1]);

            Set<List<String>> oldPermSet = oldPermMap.get(oldEntNum + "_" + oldPermItemId);

            if (null == oldPermSet || oldPermSet.isEmpty()) {
                continue;
            }
            for (List<String> oldPermList : oldPermSet) {
                String[] oldPerm = oldPermList.toArray(new String[0]);
                // Entries are [fid, fseq, fbizappid]. Rows without fid or application id are
                // skipped because the duplicate key needs both.
                if (null == oldPerm || oldPerm.length < 3 || null == oldPerm[0] || null == oldPerm[2]) {
                    continue;
                }
                Long fid = Long.valueOf(oldPerm[0]);
                Long fseq = Long.valueOf(oldPerm[1]);
                String fbizappid = oldPerm[2];

                String newEntNum = String.valueOf(obj[2]);
                String newPermItemId = String.valueOf(obj[3]);

                // Must match the fid_item_entity_app keys built in existForBizRolePerm. For
                // instance fid 100, item P2, entity B and app X give 100_P2_B_X.
                String unique = fid + "_" + newPermItemId + "_" + newEntNum + "_" + fbizappid;
                if (exist.contains(unique)) continue;

                // 0L stands in for fentryid until the generated ids are assigned.
                Object[] params = new Object[]{0L, fid, fseq, newPermItemId, newEntNum, fbizappid};
                insertParams.add(params);
            }
        }

        if (null != insertParams && !insertParams.isEmpty()) {
            // Ids are requested for t_perm_bizroleperm in one call and placed into slot 0 by list
            // position.
            long[] entryIds = DB.genLongIds("t_perm_bizroleperm", insertParams.size());
            for (int i = 0; i < insertParams.size(); i++) {
                Object[] objects = insertParams.get(i);
                objects[0] = entryIds[i];
            }
        }
        return insertParams;
    }

    private static Set<String> existForBizRolePerm(Map<String, Set<List<String>>> oldPermMap,
                                                   Set<String> newEntNumSet, Set<String> newPermItemIdSet, Set<String> newCheckSet) {
        // Collects the source fids and application ids so the target query returns only rows that
        // could collide with a planned copy.
        Set<Long> ids = new HashSet<>(8);
        Set<String> bizAppIds = new HashSet<>(8);
        for (Map.Entry<String, Set<List<String>>> one : oldPermMap.entrySet()) {
            Set<List<String>> valueSet = one.getValue();
            if (null == valueSet || valueSet.isEmpty()) {
                continue;
            }
            for (List<String> valueList : valueSet) {
                String[] value = valueList.toArray(new String[0]);
                if (null == value || value.length < 3 || null == value[0] || null == value[2]) {
                    continue;
                }
                ids.add(Long.valueOf(value[0]));
                bizAppIds.add(value[2]);
            }
        }

        SqlBuilder existSql = new SqlBuilder();
        existSql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroleperm where 1=1 ");
        if (!CollectionUtils.isEmpty(newEntNumSet)) {
            existSql.appendIn(" and fentitytypeid ", newEntNumSet.toArray());
        }
        if (!CollectionUtils.isEmpty(newPermItemIdSet)) {
            existSql.appendIn(" and fpermitemid ", newPermItemIdSet.toArray());
        }
        if (!CollectionUtils.isEmpty(ids)) {
            existSql.appendIn(" and  fid ", ids.toArray());
        }
        if (!CollectionUtils.isEmpty(bizAppIds)) {
            existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
        }
        // Rows pass only if their entity and item form one of the exact new pairs, giving keys
        // fid_item_entity_app.
        Set<String> exist = DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                Set<String> exist = new HashSet<>(8);
                while (rs.next()) {
                    String checkStr = rs.getObject("fentitytypeid") + "_" + rs.getObject("fpermitemid");
                    if (newCheckSet.contains(checkStr)) {
                        exist.add(rs.getObject("fid") + "_" + rs.getObject("fpermitemid") + "_"
                                + rs.getObject("fentitytypeid") + "_" + rs.getObject("fbizappid"));
                    }
                }
                return exist;
            }
        });
        return exist;
    }

    /**
     * Same grouping by exact old pair as the disabled business-role query, reading
     * t_perm_bizroleperm.
     */
    private static Map<String, Set<List<String>>> queryForBizRolePerm(Set<String> oldEntNumSet, Set<String> oldPermItemIdSet, Set<String> oldCheckSet) {
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroleperm where 1=1 ");
        if (!CollectionUtils.isEmpty(oldEntNumSet)) {
            querySql.appendIn(" and fentitytypeid ", oldEntNumSet.toArray());
        }
        if (!CollectionUtils.isEmpty(oldPermItemIdSet)) {
            querySql.appendIn(" and fpermitemid ", oldPermItemIdSet.toArray());
        }

        try (DataSet ds = DB.queryDataSet("AppendPermItemAuthUpgradeUtil#queryForBizRolePerm", DBRoute.basedata, querySql)) {
            Map<String, Set<List<String>>> map = new HashMap<>(8);
            while (ds.hasNext()) {
                Row row = ds.next();
                String oldEntPermItemStr = row.get("fentitytypeid") + "_" + row.get("fpermitemid");
                if (oldCheckSet.contains(oldEntPermItemStr)) {
                    map.computeIfAbsent(oldEntPermItemStr, k -> new HashSet<>(8)).add(Arrays.asList(
                            row.getString("fid"), row.getString("fseq"), row.getString("fbizappid")));
                }
            }
            return map;
        }
    }

    /**
     * 拷贝特定用户禁用数据
     */
    private static List<Object[]> copyPermForDisFunPerm(List<Object[]> validDataList, Set<String> oldEntNumSet,
                                                        Set<String> oldPermItemIdSet, Set<String> newEntNumSet,
                                                        Set<String> newPermItemIdSet, Set<String> oldCheckSet,
                                                        Set<String> newCheckSet) {

        // Copies rows of t_perm_disfunperm with the shared flow. Both its duplicate key and its
        // parameter layout are wider than in the business-role tables.
        if (!CollectionUtils.isEmpty(validDataList) && !CollectionUtils.isEmpty(oldEntNumSet)
                && !CollectionUtils.isEmpty(oldPermItemIdSet) && !CollectionUtils.isEmpty(newEntNumSet)
                && !CollectionUtils.isEmpty(newPermItemIdSet)) {
            Map<String, Set<List<String>>> oldPermMap = queryForDisFunPerm(oldEntNumSet, oldPermItemIdSet, oldCheckSet);
            if (null == oldPermMap || oldPermMap.isEmpty()) {
                return new ArrayList<>(0);
            }

            Set<String> exist = existForDisFunPerm(oldPermMap, newEntNumSet, newPermItemIdSet, newCheckSet);

            return insertForDisFunPerm(exist, oldPermMap, validDataList);
        }
        return new ArrayList<>(0);
    }

    private static List<Object[]> insertForDisFunPerm(Set<String> exist, Map<String,
            Set<List<String>>> oldPermMap, List<Object[]> validDataList) {

        // One insert per combination of copy row and source entry, with a string fid generated
        // afterwards.
        List<Object[]> insertParams = new ArrayList<>(10);

        for (Object[] obj : validDataList) {
            if (null == obj || obj.length < 4 || null == obj[0] || null == obj[1]
                    || null == obj[2] || null == obj[3]) {
                continue;
            }

            String oldEntNum = String.valueOf(obj[0]);
            String oldPermItemId = String.valueOf(obj[1]);

            Set<List<String>> oldPermSet = oldPermMap.get(oldEntNum + "_" + oldPermItemId);

            if (null == oldPermSet || oldPermSet.isEmpty()) {
                continue;
            }
            for (List<String> oldPermList : oldPermSet) {
                String[] oldPerm = oldPermList.toArray(new String[0]);
                // Entries are the nine values [fuserid, forgid, fentryid, ffrom, fbizappid,
                // fsource, fbizroleid, fdimtype, fisincludesuborg]. User, org, app, dimension type
                // and include-sub flag must be present because they form the duplicate key.
                if (null == oldPerm || oldPerm.length < 9 || null == oldPerm[0] || null == oldPerm[1]
                        || null == oldPerm[4] || null == oldPerm[7] || null == oldPerm[8]) {
                    continue;
                }
                Long fuserid = Long.valueOf(oldPerm[0]);
                Long forgid = Long.valueOf(oldPerm[1]);
                String fentryid = oldPerm[2];
                // ffrom and fbizroleid are parsed with Long.valueOf, so a null or non-numeric
                // value throws NumberFormatException and stops the upgrade before the transaction.
                Long ffrom = Long.valueOf(oldPerm[3]);
                String fbizappid = oldPerm[4];
                String fsource = oldPerm[5];
                Long fbizroleid = Long.valueOf(oldPerm[6]);
                String fdimtype = oldPerm[7];
                String fisincludesuborg = oldPerm[8];

                String newEntNum = String.valueOf(obj[2]);
                String newPermItemId = String.valueOf(obj[3]);

                // Example: user 5, org 7, app X, entity B, item P2, dimension type T and flag 1
                // give 5_7_X_B_P2_T_1. The field order must match the keys from
                // existForDisFunPerm.
                String unique = fuserid + "_" + forgid + "_" + fbizappid + "_" + newEntNum + "_" + newPermItemId + "_" + fdimtype + "_" + fisincludesuborg;
                if (exist.contains(unique)) continue;

                // The leading "0" is a String placeholder for fid because this table takes ids
                // from DB.genStringIds. fentryid is copied unchanged.
                Object[] params = new Object[]{"0", fuserid, forgid, newPermItemId, newEntNum, fentryid, ffrom, fbizappid, fsource, fbizroleid, fdimtype, fisincludesuborg};
                insertParams.add(params);
            }
        }

        if (null != insertParams && !insertParams.isEmpty()) {
            // String ids fill slot 0 by list position, which matches fid as the first insert
            // column.
            String[] fidArr = DB.genStringIds("t_perm_disfunperm", insertParams.size());
            for (int i = 0; i < insertParams.size(); i++) {
                Object[] objects = insertParams.get(i);
                objects[0] = fidArr[i];
            }
        }
        return insertParams;
    }

    private static Map<String, Set<List<String>>> queryForDisFunPerm(Set<String> oldEntNumSet, Set<String> oldPermItemIdSet, Set<String> oldCheckSet) {
        SqlBuilder querySql = new SqlBuilder();
        // Source fid is selected but not kept in the grouped entries, since every copy receives a
        // new one.
        querySql.append("select fid, fuserid, forgid, fpermitemid, fentitytypeid, fentryid, ffrom, fbizappid, fsource, fbizroleid, fdimtype, fisincludesuborg from t_perm_disfunperm where 1=1 ");
        if (!CollectionUtils.isEmpty(oldEntNumSet)) {
            querySql.appendIn(" and fentitytypeid ", oldEntNumSet.toArray());
        }
        if (!CollectionUtils.isEmpty(oldPermItemIdSet)) {
            querySql.appendIn(" and fpermitemid ", oldPermItemIdSet.toArray());
        }

        try (DataSet ds = DB.queryDataSet("AppendPermItemAuthUpgradeUtil#queryForDisFunPerm", DBRoute.basedata, querySql)) {
            Map<String, Set<List<String>>> map = new HashMap<>(8);
            while (ds.hasNext()) {
                Row row = ds.next();
                String oldEntPermItemStr = row.get("fentitytypeid") + "_" + row.get("fpermitemid");
                if (oldCheckSet.contains(oldEntPermItemStr)) {
                    // The order of values in this list defines the indexes read by
                    // existForDisFunPerm and insertForDisFunPerm. Reordering here requires the
                    // same change in both.
                    map.computeIfAbsent(oldEntPermItemStr, k -> new HashSet<>(8)).add(Arrays.asList(
                            row.getString("fuserid"), row.getString("forgid"), row.getString("fentryid"),
                            row.getString("ffrom"), row.getString("fbizappid"), row.getString("fsource"),
                            row.getString("fbizroleid"), row.getString("fdimtype"), row.getString("fisincludesuborg")));
                }
            }
            return map;
        }
    }

    private static Set<String> existForDisFunPerm(Map<String, Set<List<String>>> oldPermMap,
                                                  Set<String> newEntNumSet, Set<String> newPermItemIdSet, Set<String> newCheckSet) {
        // Filters the target query by every user, org, application and dimension type found in the
        // source rows. fisincludesuborg is not filtered in SQL but is part of the key, so target
        // rows differing only in that flag do not block a copy.
        Set<Long> userIds = new HashSet<>(8);
        Set<Long> orgIds = new HashSet<>(8);
        Set<String> bizAppIds = new HashSet<>(8);
        Set<String> dimTypes = new HashSet<>(8);
        for (Map.Entry<String, Set<List<String>>> one : oldPermMap.entrySet()) {
            Set<List<String>> valueSet = one.getValue();
            if (null == valueSet || valueSet.isEmpty()) {
                continue;
            }
            for (List<String> valueList : valueSet) {
                String[] value = valueList.toArray(new String[0]);
                if (null == value || value.length < 9 || null == value[0] || null == value[1]
                        || null == value[4] || null == value[7] || null == value[8]) {
                    continue;
                }
                userIds.add(Long.valueOf(value[0]));
                orgIds.add(Long.valueOf(value[1]));
                bizAppIds.add(value[4]);
                dimTypes.add(value[7]);
            }
        }

        SqlBuilder existSql = new SqlBuilder();
        existSql.append("select fuserid,forgid,fbizappid,fentitytypeid,fpermitemid,fdimtype,fisincludesuborg from t_perm_disfunperm where 1=1 ");
        if (!CollectionUtils.isEmpty(newEntNumSet)) {
            existSql.appendIn(" and fentitytypeid ", newEntNumSet.toArray());
        }
        if (!CollectionUtils.isEmpty(newPermItemIdSet)) {
            existSql.appendIn(" and fpermitemid ", newPermItemIdSet.toArray());
        }
        if (!CollectionUtils.isEmpty(userIds)) {
            existSql.appendIn(" and fuserid ", userIds.toArray());
        }
        if (!CollectionUtils.isEmpty(orgIds)) {
            existSql.appendIn(" and forgid ", orgIds.toArray());
        }
        if (!CollectionUtils.isEmpty(bizAppIds)) {
            existSql.appendIn(" and fbizappid", bizAppIds.toArray());
        }
        if (!CollectionUtils.isEmpty(dimTypes)) {
            existSql.appendIn(" and fdimtype", dimTypes.toArray());
        }
        // Keys use user_org_app_entity_item_dimtype_includesub, the same order as the unique
        // string in insertForDisFunPerm.
        Set<String> exist = DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                Set<String> exist = new HashSet<>(8);
                while (rs.next()) {
                    String checkStr = rs.getObject("fentitytypeid") + "_" + rs.getObject("fpermitemid");
                    if (newCheckSet.contains(checkStr)) {
                        exist.add(rs.getObject("fuserid") + "_" + rs.getObject("forgid") + "_"
                                + rs.getObject("fbizappid") + "_" + rs.getObject("fentitytypeid")
                                + "_" + rs.getObject("fpermitemid") + "_" + rs.getObject("fdimtype")
                                + "_" + rs.getObject("fisincludesuborg"));
                    }
                }
                return exist;
            }

        });
        return exist;
    }


    /**
     * 拷贝角色权限
     */
    private static List<Object[]> copyPermForRolePermDetail(List<Object[]> validDataList, Set<String> oldEntNumSet,
                                                            Set<String> oldPermItemIdSet, Set<String> newEntNumSet,
                                                            Set<String> newPermItemIdSet, Set<String> oldCheckSet,
                                                            Set<String> newCheckSet) {

        // Copies rows of t_perm_rolepermdetial using the shared flow. The duplicate key is
        // narrower here: only application, entity, item and role count.
        if (!CollectionUtils.isEmpty(validDataList) && !CollectionUtils.isEmpty(oldEntNumSet)
                && !CollectionUtils.isEmpty(oldPermItemIdSet) && !CollectionUtils.isEmpty(newEntNumSet)
                && !CollectionUtils.isEmpty(newPermItemIdSet)) {
            Map<String, Set<List<String>>> oldPermMap = queryForRolePermDetail(oldEntNumSet, oldPermItemIdSet, oldCheckSet);
            if (null == oldPermMap || oldPermMap.isEmpty()) {
                return new ArrayList<>(0);
            }

            Set<String> exist = existForRolePermDetail(oldPermMap, newEntNumSet, newPermItemIdSet, newCheckSet);

            return insertForRolePermDetail(exist, oldPermMap, validDataList);
        }
        return new ArrayList<>(0);
    }

    private static Map<String, Set<List<String>>> queryForRolePermDetail(Set<String> oldEntNumSet, Set<String> oldPermItemIdSet, Set<String> oldCheckSet) {
        SqlBuilder querySql = new SqlBuilder();
        // Entries keep [fid, fseq, fcontrolmode, finheritmode, fbizappid, froleid]. fentryid is
        // selected but replaced in every copy.
        querySql.append("select fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid from t_perm_rolepermdetial where 1=1 ");
        if (!CollectionUtils.isEmpty(oldEntNumSet)) {
            querySql.appendIn(" and fentitytypeid ", oldEntNumSet.toArray());
        }
        if (!CollectionUtils.isEmpty(oldPermItemIdSet)) {
            querySql.appendIn(" and fpermitemid ", oldPermItemIdSet.toArray());
        }

        try (DataSet ds = DB.queryDataSet("AppendPermItemAuthUpgradeUtil#queryForRolePermDetail", DBRoute.basedata, querySql)) {
            Map<String, Set<List<String>>> map = new HashMap<>(8);
            while (ds.hasNext()) {
                Row row = ds.next();
                String oldEntPermItemStr = row.get("fentitytypeid") + "_" + row.get("fpermitemid");
                if (oldCheckSet.contains(oldEntPermItemStr)) {
                    map.computeIfAbsent(oldEntPermItemStr, k -> new HashSet<>(8)).add(Arrays.asList(
                            row.getString("fid"), row.getString("fseq"), row.getString("fcontrolmode"),
                            row.getString("finheritmode"), row.getString("fbizappid"), row.getString("froleid")));
                }
            }
            return map;
        }
    }

    private static Set<String> existForRolePermDetail(Map<String, Set<List<String>>> oldPermMap,
                                                      Set<String> newEntNumSet, Set<String> newPermItemIdSet, Set<String> newCheckSet) {
        // Narrows the target query by application and role. A role that already holds the new pair
        // under the same application is not copied again, whatever its control or inherit mode.
        Set<String> bizAppIds = new HashSet<>(8);
        Set<String> roleIds = new HashSet<>(8);
        for (Map.Entry<String, Set<List<String>>> one : oldPermMap.entrySet()) {
            Set<List<String>> valueSet = one.getValue();
            if (null == valueSet || valueSet.isEmpty()) {
                continue;
            }
            for (List<String> valueList : valueSet) {
                String[] value = valueList.toArray(new String[0]);
                // The guard checks the same fields as insertForRolePermDetail, so a source entry
                // either counts in both methods or in neither.
                if (null == value || value.length < 6 || null == value[0] || null == value[4] || null == value[5]) {
                    continue;
                }
                bizAppIds.add(value[4]);
                roleIds.add(value[5]);
            }
        }

        SqlBuilder existSql = new SqlBuilder();
        existSql.append("select fbizappid,fentitytypeid,fpermitemid,froleid from t_perm_rolepermdetial where 1=1 ");
        if (!CollectionUtils.isEmpty(newEntNumSet)) {
            existSql.appendIn(" and fentitytypeid ", newEntNumSet.toArray());
        }
        if (!CollectionUtils.isEmpty(newPermItemIdSet)) {
            existSql.appendIn(" and fpermitemid ", newPermItemIdSet.toArray());
        }
        if (!CollectionUtils.isEmpty(bizAppIds)) {
            existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
        }
        if (!CollectionUtils.isEmpty(roleIds)) {
            existSql.appendIn(" and froleid", roleIds.toArray());
        }
        // Keys are app_entity_item_role, matching the unique string in insertForRolePermDetail.
        Set<String> exist = DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                Set<String> exist = new HashSet<>(8);
                while (rs.next()) {
                    String checkStr = rs.getObject("fentitytypeid") + "_" + rs.getObject("fpermitemid");
                    if (newCheckSet.contains(checkStr)) {
                        exist.add(rs.getObject("fbizappid") + "_" + rs.getObject("fentitytypeid") + "_"
                                + rs.getObject("fpermitemid") + "_" + rs.getObject("froleid"));
                    }
                }
                return exist;
            }

        });
        return exist;
    }

    private static List<Object[]> insertForRolePermDetail(Set<String> exist, Map<String,
            Set<List<String>>> oldPermMap, List<Object[]> validDataList) {

        List<Object[]> insertParams = new ArrayList<>(10);

        for (Object[] obj : validDataList) {
            if (null == obj || obj.length < 4 || null == obj[0] || null == obj[1]
                    || null == obj[2] || null == obj[3]) {
                continue;
            }

            String oldEntNum = String.valueOf(obj[0]);
            String oldPermItemId = String.valueOf(obj[1]);

            Set<List<String>> oldPermSet = oldPermMap.get(oldEntNum + "_" + oldPermItemId);

            if (null == oldPermSet || oldPermSet.isEmpty()) {
                continue;
            }
            for (List<String> oldPermList : oldPermSet) {
                String[] oldPerm = oldPermList.toArray(new String[0]);
                // fid, application and role must be present. fseq, control mode and inherit mode
                // are copied as found, and fseq must parse as a Long.
                if (null == oldPerm || oldPerm.length < 6 || null == oldPerm[0] || null == oldPerm[4]
                        || null == oldPerm[5]) {
                    continue;
                }
                // fid stays a String and is reused, so each copy carries the same fid as its
                // source row.
                String fid = oldPerm[0];
                Long fseq = Long.valueOf(oldPerm[1]);
                String fcontrolmode = oldPerm[2];
                String finheritmode = oldPerm[3];
                String fbizappid = oldPerm[4];
                String froleid = oldPerm[5];

                String newEntNum = String.valueOf(obj[2]);
                String newPermItemId = String.valueOf(obj[3]);

                // Example: app X, entity B, item P2 and role 9 give X_B_P2_9. Any existing target
                // row with those four values suppresses the insert, even if it has a different
                // sequence or mode.
                String unique = fbizappid + "_" + newEntNum + "_" + newPermItemId + "_" + froleid;
                if (exist.contains(unique)) continue;

                // "0" in the second slot is the fentryid placeholder, filled below from
                // DB.genStringIds.
                Object[] params = new Object[]{fid, "0", fseq, fcontrolmode, newPermItemId, finheritmode, newEntNum, fbizappid, froleid};
                insertParams.add(params);
            }
        }

        if (null != insertParams && !insertParams.isEmpty()) {
            // Generated ids go into slot 1 because fentryid is the second insert column of this
            // table.
            String[] entryIds = DB.genStringIds("t_perm_rolepermdetial", insertParams.size());
            for (int i = 0; i < insertParams.size(); i++) {
                Object[] objects = insertParams.get(i);
                objects[1] = entryIds[i];
            }
        }
        return insertParams;
    }


    /**
     * 拷贝用户权限明细数据
     */
    private static List<Object[]> copyPermForUserPermDetail(List<Object[]> validDataList, Set<String> oldEntNumSet,
                                                            Set<String> oldPermItemIdSet, Set<String> newEntNumSet,
                                                            Set<String> newPermItemIdSet, Set<String> oldCheckSet,
                                                            Set<String> newCheckSet) {

        // Copies rows of t_perm_userpermdetail with the shared flow. Its duplicate key includes
        // the permission dimension as well as user and application.
        if (!CollectionUtils.isEmpty(validDataList) && !CollectionUtils.isEmpty(oldEntNumSet)
                && !CollectionUtils.isEmpty(oldPermItemIdSet) && !CollectionUtils.isEmpty(newEntNumSet)
                && !CollectionUtils.isEmpty(newPermItemIdSet)) {
            Map<String, Set<List<String>>> oldPermMap = queryForUserPermDetail(oldEntNumSet, oldPermItemIdSet, oldCheckSet);
            if (null == oldPermMap || oldPermMap.isEmpty()) {
                return new ArrayList<>(0);
            }

            Set<String> exist = existForUserPermDetail(oldPermMap, newEntNumSet, newPermItemIdSet, newCheckSet);

            return insertForUserPermDetail(exist, oldPermMap, validDataList);
        }
        return new ArrayList<>(0);
    }

    private static Map<String, Set<List<String>>> queryForUserPermDetail(Set<String> oldEntNumSet, Set<String> oldPermItemIdSet, Set<String> oldCheckSet) {
        SqlBuilder querySql = new SqlBuilder();
        // Source fid is kept for reuse, while fentryid is selected only to be replaced.
        querySql.append("select fid, fuserid, fdimtype, fdimid, fisincludesub, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid from t_perm_userpermdetail where 1=1 ");
        if (!CollectionUtils.isEmpty(oldEntNumSet)) {
            querySql.appendIn(" and fentitytypeid ", oldEntNumSet.toArray());
        }
        if (!CollectionUtils.isEmpty(oldPermItemIdSet)) {
            querySql.appendIn(" and fpermitemid ", oldPermItemIdSet.toArray());
        }

        try (DataSet ds = DB.queryDataSet("AppendPermItemAuthUpgradeUtil#queryForUserPermDetail", DBRoute.basedata, querySql)) {
            Map<String, Set<List<String>>> map = new HashMap<>(8);
            while (ds.hasNext()) {
                Row row = ds.next();
                String oldEntPermItemStr = row.get("fentitytypeid") + "_" + row.get("fpermitemid");
                if (oldCheckSet.contains(oldEntPermItemStr)) {
                    // The ten values at indexes 0 to 9 are fid, fuserid, fdimtype, fdimid,
                    // fisincludesub, fseq, fcontrolmode, fbizappid, fsource and fbizroleid. Both
                    // later methods read them by these indexes.
                    map.computeIfAbsent(oldEntPermItemStr, k -> new HashSet<>(8)).add(Arrays.asList(
                            row.getString("fid"), row.getString("fuserid"), row.getString("fdimtype"),
                            row.getString("fdimid"), row.getString("fisincludesub"), row.getString("fseq"),
                            row.getString("fcontrolmode"), row.getString("fbizappid"), row.getString("fsource"),
                            row.getString("fbizroleid")));
                }
            }
            return map;
        }
    }

    private static Set<String> existForUserPermDetail(Map<String, Set<List<String>>> oldPermMap,
                                                      Set<String> newEntNumSet, Set<String> newPermItemIdSet, Set<String> newCheckSet) {
        // Narrows the target query by user, application, dimension type and dimension id. A target
        // row equal in user, app, entity, item, dimension and include-sub flag suppresses the
        // copy, regardless of sequence, control mode, source or business role.
        Set<Long> userIds = new HashSet<>(8);
        Set<String> bizAppIds = new HashSet<>(8);
        Set<String> dimTypes = new HashSet<>(8);
        Set<Long> dimIds = new HashSet<>(8);
        for (Map.Entry<String, Set<List<String>>> one : oldPermMap.entrySet()) {
            Set<List<String>> valueSet = one.getValue();
            if (null == valueSet || valueSet.isEmpty()) {
                continue;
            }
            for (List<String> valueList : valueSet) {
                String[] value = valueList.toArray(new String[0]);
                // Skips entries that lack a value needed for the filters or the key, so a skipped
                // entry contributes nothing to the query.
                if (null == value || value.length < 10 || null == value[0] || null == value[1] ||
                        null == value[2] || null == value[3] || null == value[4] || null == value[7]) {
                    continue;
                }
                userIds.add(Long.valueOf(value[1]));
                bizAppIds.add(value[7]);
                dimTypes.add(value[2]);
                dimIds.add(Long.valueOf(value[3]));
            }
        }

        SqlBuilder existSql = new SqlBuilder();
        existSql.append("select fuserid,fbizappid,fentitytypeid,fpermitemid,fdimid,fdimtype,fisincludesub from t_perm_userpermdetail where 1=1 ");
        if (!CollectionUtils.isEmpty(newEntNumSet)) {
            existSql.appendIn(" and fentitytypeid ", newEntNumSet.toArray());
        }
        if (!CollectionUtils.isEmpty(newPermItemIdSet)) {
            existSql.appendIn(" and fpermitemid ", newPermItemIdSet.toArray());
        }
        if (!CollectionUtils.isEmpty(userIds)) {
            existSql.appendIn(" and fuserid ", userIds.toArray());
        }
        if (!CollectionUtils.isEmpty(bizAppIds)) {
            existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
        }
        if (!CollectionUtils.isEmpty(dimTypes)) {
            existSql.appendIn(" and fdimtype ", dimTypes.toArray());
        }
        if (!CollectionUtils.isEmpty(dimIds)) {
            existSql.appendIn(" and fdimid ", dimIds.toArray());
        }
        // Keys are user_app_entity_item_dimid_dimtype_includesub, the order rebuilt by
        // insertForUserPermDetail.
        Set<String> exist = DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                Set<String> exist = new HashSet<>(8);
                while (rs.next()) {
                    String checkStr = rs.getObject("fentitytypeid") + "_" + rs.getObject("fpermitemid");
                    if (newCheckSet.contains(checkStr)) {
                        exist.add(rs.getObject("fuserid") + "_" + rs.getObject("fbizappid") + "_"
                                + rs.getObject("fentitytypeid") + "_" + rs.getObject("fpermitemid")
                                + "_" + rs.getObject("fdimid") + "_" + rs.getObject("fdimtype")
                                + "_" + rs.getObject("fisincludesub"));
                    }
                }
                return exist;
            }

        });
        return exist;
    }

    private static List<Object[]> insertForUserPermDetail(Set<String> exist, Map<String,
            Set<List<String>>> oldPermMap, List<Object[]> validDataList) {

        List<Object[]> insertParams = new ArrayList<>(10);

        for (Object[] obj : validDataList) {
            if (null == obj || obj.length < 4 || null == obj[0] || null == obj[1]
                    || null == obj[2] || null == obj[3]) {
                continue;
            }

            String oldEntNum = String.valueOf(obj[0]);
            String oldPermItemId = String.valueOf(obj[1]);

            Set<List<String>> oldPermSet = oldPermMap.get(oldEntNum + "_" + oldPermItemId);

            if (null == oldPermSet || oldPermSet.isEmpty()) {
                continue;
            }
            for (List<String> oldPermList : oldPermSet) {
                String[] oldPerm = oldPermList.toArray(new String[0]);
                // Requires the user, dimension and application values that make up the duplicate
                // key. fid at index 0 is not checked here and may be carried over as null.
                if (null == oldPerm || oldPerm.length < 10 || null == oldPerm[1] || null == oldPerm[2] ||
                        null == oldPerm[3] || null == oldPerm[4] || null == oldPerm[7]) {
                    continue;
                }
                String fid = oldPerm[0];
                Long fuserid = Long.valueOf(oldPerm[1]);
                String fdimtype = oldPerm[2];
                Long fdimid = Long.valueOf(oldPerm[3]);
                String fisincludesub = oldPerm[4];
                // fseq is parsed as Integer here, unlike the Long used for the role tables.
                // fbizroleid must be numeric or Long.valueOf throws.
                Integer fseq = Integer.valueOf(oldPerm[5]);
                String fcontrolmode = oldPerm[6];
                String fbizappid = oldPerm[7];
                String fsource = oldPerm[8];
                Long fbizroleid = Long.valueOf(oldPerm[9]);

                String newEntNum = String.valueOf(obj[2]);
                String newPermItemId = String.valueOf(obj[3]);

                // Example: user 5, app X, entity B, item P2, dimension id 3, type T and flag 1
                // give 5_X_B_P2_3_T_1.
                String unique = fuserid + "_" + fbizappid + "_" + newEntNum + "_" + newPermItemId + "_" + fdimid + "_" + fdimtype + "_" + fisincludesub;
                if (exist.contains(unique)) continue;

                // "0" at index 5 is the fentryid placeholder. fid, user, dimension, sequence,
                // mode, source and business role come from the source row.
                Object[] params = new Object[]{fid, fuserid, fdimtype, fdimid, fisincludesub, "0",
                        fseq, fcontrolmode, newPermItemId, newEntNum, fbizappid, fsource, fbizroleid};
                insertParams.add(params);
            }
        }

        if (null != insertParams && !insertParams.isEmpty()) {
            // Generated string ids fill index 5, the fentryid column.
            String[] entryIds = DB.genStringIds("t_perm_userpermdetail", insertParams.size());
            for (int i = 0; i < insertParams.size(); i++) {
                Object[] objects = insertParams.get(i);
                objects[5] = entryIds[i];
            }
        }
        return insertParams;
    }


    /**
     * 拷贝管理员组功能权限
     */
    private static List<Object[]> copyPermForAdmingroupFunperm(List<Object[]> validDataList,
                                                               Set<String> oldEntNumSet, Set<String> oldPermItemIdSet,
                                                               Set<String> newEntNumSet, Set<String> newPermItemIdSet,
                                                               Set<String> oldCheckSet, Set<String> newCheckSet) {

        // Copies rows of t_perm_admingroupfunperm with the shared flow. Each source row reduces to
        // a user group and an application.
        if (!CollectionUtils.isEmpty(validDataList) && !CollectionUtils.isEmpty(oldEntNumSet)
                && !CollectionUtils.isEmpty(oldPermItemIdSet) && !CollectionUtils.isEmpty(newEntNumSet)
                && !CollectionUtils.isEmpty(newPermItemIdSet)) {
            Map<String, Set<List<String>>> oldPermMap = queryForAdmingroupFunperm(oldEntNumSet, oldPermItemIdSet, oldCheckSet);

            if (null == oldPermMap || oldPermMap.isEmpty()) {
                return new ArrayList<>(0);
            }

            Set<String> exist = existForAdmingroupFunperm(oldPermMap, newEntNumSet, newPermItemIdSet, newCheckSet);

            return insertForAdmingroupFunperm(exist, oldPermMap, validDataList);
        }
        return new ArrayList<>(0);
    }

    private static Map<String, Set<List<String>>> queryForAdmingroupFunperm(Set<String> oldEntNumSet, Set<String> oldPermItemIdSet, Set<String> oldCheckSet) {
        SqlBuilder querySql = new SqlBuilder();
        // This table names its entity column fentitynum and its application column fappid, unlike
        // the fentitytypeid and fbizappid of the other tables.
        querySql.append("select fid, fusergroupid, fappid, fentitynum, fpermitemid from t_perm_admingroupfunperm where 1=1 ");
        if (!CollectionUtils.isEmpty(oldEntNumSet)) {
            querySql.appendIn(" and fentitynum ", oldEntNumSet.toArray());
        }
        if (!CollectionUtils.isEmpty(oldPermItemIdSet)) {
            querySql.appendIn(" and fpermitemid ", oldPermItemIdSet.toArray());
        }

        try (DataSet ds = DB.queryDataSet("AppendPermItemAuthUpgradeUtil#queryForAdmingroupFunperm", DBRoute.basedata, querySql)) {
            Map<String, Set<List<String>>> map = new HashMap<>(8);
            while (ds.hasNext()) {
                Row row = ds.next();
                // The grouping key uses fentitynum here, matching this table's column name, in the
                // same entity_item format.
                String oldEntPermItemStr = row.get("fentitynum") + "_" + row.get("fpermitemid");
                if (oldCheckSet.contains(oldEntPermItemStr)) {
                    map.computeIfAbsent(oldEntPermItemStr, k -> new HashSet<>(8)).add(Arrays.asList(
                            row.getString("fusergroupid"), row.getString("fappid")));
                }
            }
            return map;
        }
    }

    private static Set<String> existForAdmingroupFunperm(Map<String, Set<List<String>>> oldPermMap, Set<String> newEntNumSet,
                                                         Set<String> newPermItemIdSet, Set<String> newCheckSet) {
        // Narrows the target query by source user groups and applications before the exact
        // new-pair check.
        Set<Long> usrgrpIds = new HashSet<>(8);
        Set<String> bizAppIds = new HashSet<>(8);
        for (Map.Entry<String, Set<List<String>>> one : oldPermMap.entrySet()) {
            Set<List<String>> valueSet = one.getValue();
            if (null == valueSet || valueSet.isEmpty()) {
                continue;
            }
            for (List<String> valueList : valueSet) {
                String[] value = valueList.toArray(new String[0]);
                if (null == value || value.length < 2 || null == value[0] || null == value[1]) {
                    continue;
                }
                usrgrpIds.add(Long.valueOf(value[0]));
                bizAppIds.add(value[1]);
            }
        }

        SqlBuilder existSql = new SqlBuilder();
        existSql.append("select fusergroupid, fappid, fentitynum, fpermitemid from t_perm_admingroupfunperm where 1=1 ");
        if (!CollectionUtils.isEmpty(newEntNumSet)) {
            existSql.appendIn(" and fentitynum ", newEntNumSet.toArray());
        }
        if (!CollectionUtils.isEmpty(newPermItemIdSet)) {
            existSql.appendIn(" and fpermitemid ", newPermItemIdSet.toArray());
        }
        if (!CollectionUtils.isEmpty(usrgrpIds)) {
            existSql.appendIn(" and  fusergroupid ", usrgrpIds.toArray());
        }
        if (!CollectionUtils.isEmpty(bizAppIds)) {
            existSql.appendIn(" and fappid ", bizAppIds.toArray());
        }
        // Keys are usergroup_app_entity_item, the order used by insertForAdmingroupFunperm.
        Set<String> exist = DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                Set<String> exist = new HashSet<>(8);
                while (rs.next()) {
                    String checkStr = rs.getObject("fentitynum") + "_" + rs.getObject("fpermitemid");
                    if (newCheckSet.contains(checkStr)) {
                        exist.add(rs.getObject("fusergroupid") + "_" + rs.getObject("fappid") + "_"
                                + rs.getObject("fentitynum") + "_" + rs.getObject("fpermitemid"));
                    }
                }
                return exist;
            }
        });
        return exist;
    }

    private static List<Object[]> insertForAdmingroupFunperm(Set<String> exist, Map<String,
            Set<List<String>>> oldPermMap, List<Object[]> validDataList) {

        List<Object[]> insertParams = new ArrayList<>(10);

        for (Object[] obj : validDataList) {
            if (null == obj || obj.length < 4 || null == obj[0] || null == obj[1]
                    || null == obj[2] || null == obj[3]) {
                continue;
            }

            String oldEntNum = String.valueOf(obj[0]);
            String oldPermItemId = String.valueOf(obj[1]);

            Set<List<String>> oldPermSet = oldPermMap.get(oldEntNum + "_" + oldPermItemId);

            if (null == oldPermSet || oldPermSet.isEmpty()) {
                continue;
            }
            for (List<String> oldPermList : oldPermSet) {
                String[] oldPerm = oldPermList.toArray(new String[0]);
                // Both the user group and the application must be present, since they are the only
                // copied values and form the key.
                if (null == oldPerm || oldPerm.length < 2 || null == oldPerm[0] || null == oldPerm[1]) {
                    continue;
                }
                Long fusergroupid = Long.valueOf(oldPerm[0]);
                String fappid = oldPerm[1];

                String newEntNum = String.valueOf(obj[2]);
                String newPermItemId = String.valueOf(obj[3]);

                // Example: user group 42, app X, entity B and item P2 give 42_X_B_P2.
                String unique = fusergroupid + "_" + fappid + "_" + newEntNum + "_" + newPermItemId;
                if (exist.contains(unique)) continue;

                // 0L holds the fid slot until a generated long id replaces it.
                Object[] params = new Object[]{0L, fusergroupid, fappid, newPermItemId, newEntNum};
                insertParams.add(params);
            }
        }

        if (null != insertParams && !insertParams.isEmpty()) {
            long[] fidArr = DB.genLongIds("t_perm_admingroupfunperm", insertParams.size());
            for (int i = 0; i < insertParams.size(); i++) {
                Object[] objects = insertParams.get(i);
                objects[0] = fidArr[i];
            }
        }
        return insertParams;
    }


    /**
     * 构造管理方案明细（三级权限策略项）待新增的数据
     */
    private static List<Object[]> appendAdminSchemeDetail(List<Object[]> adminSchemeValidDataList) {
        // Only mappings that carried a non-empty entry-id array reach this list. Without any, no
        // admin-scheme detail is built.
        if (null == adminSchemeValidDataList || adminSchemeValidDataList.isEmpty()) {
            return new ArrayList<>(0);
        }

        Set<String> entNumSet = new HashSet<>(8);
        Set<String> permItemIdSet = new HashSet<>(8);
        Set<Long> threeStrategyEntryIdSet = new HashSet<>(8);
        Set<String> wantToAddSet = new HashSet<>(8);
        // First pass collects filter sets and the exact entity_item_entryId triples wanted. The
        // existence query can then ignore rows that match only a cross combination of its IN
        // lists.
        for (Object[] obj : adminSchemeValidDataList) {
            if (null == obj || obj.length < 3 || null == obj[0] || null == obj[1] || null == obj[2] || null == (Long[]) obj[2]) {
                continue;
            }
            String newEntNum = String.valueOf(obj[0]);
            String newPermItemId = String.valueOf(obj[1]);
            // A list view over the entry-id array. Its ids are merged into the shared set and also
            // expanded into one wanted triple each.
            List<Long> threeStrategyEntryIds = Arrays.asList((Long[]) obj[2]);

            entNumSet.add(newEntNum);
            permItemIdSet.add(newPermItemId);
            threeStrategyEntryIdSet.addAll(threeStrategyEntryIds);

            for (Long threeStrategyEntryId : threeStrategyEntryIds) {
                wantToAddSet.add(newEntNum + "_" + newPermItemId + "_" + threeStrategyEntryId);
            }
        }

        //先查询新功能实体所属业务应用的功能实体
        Map<String, Set<String>> sysCloudOriAppEntMap = getSysCloudOriAppEntMap(entNumSet);
        // Candidate applications for each new entity come from metadata and from t_perm_bizobjapp
        // and are merged per application id. An entity listed under several applications receives
        // a detail row in each.
        Map<String, Set<String>> publishOriAppEntMap = getPublishOriAppEntMap(entNumSet);

        Map<String, Set<String>> appEntMap = new HashMap<>(8);
        for (Map.Entry<String, Set<String>> one : sysCloudOriAppEntMap.entrySet()) {
            appEntMap.computeIfAbsent(one.getKey(), k -> new HashSet<>(8)).addAll(one.getValue());
        }
        for (Map.Entry<String, Set<String>> one : publishOriAppEntMap.entrySet()) {
            appEntMap.computeIfAbsent(one.getKey(), k -> new HashSet<>(8)).addAll(one.getValue());
        }
        // If neither source places any new entity in an application, no detail row can be built
        // and nothing is inserted.
        if (null == appEntMap || appEntMap.isEmpty()) {
            return new ArrayList<>(0);
        }

        // Returns keys entryId_app_entity_item for detail rows that already exist and correspond
        // to a wanted triple.
        Set<String> exist = queryForAdminSchemeDetail(appEntMap, permItemIdSet, threeStrategyEntryIdSet, wantToAddSet);

        //1、构造批量sql参数，已存在的明细跳过
        List<Object[]> paramList = new ArrayList<>(10);
        // Second pass expands each admin-scheme row into one detail per entry id and per
        // application containing the entity.
        for (Object[] obj : adminSchemeValidDataList) {
            if (null == obj || obj.length < 3 || null == obj[0] || null == obj[1] || null == obj[2] || null == (Long[]) obj[2]) {
                continue;
            }
            String newEntNum = String.valueOf(obj[0]);
            String newPermItemId = String.valueOf(obj[1]);
            Long[] threeStrategyEntryIdArr = (Long[]) obj[2];

            // Example: entity E with item P and entry ids [10, 11], found under apps A1 and A2,
            // yields four rows before existing ones are removed: (10,A1), (10,A2), (11,A1) and
            // (11,A2).
            for (Long threeStrategyEntryId : threeStrategyEntryIdArr) {
                for (Map.Entry<String, Set<String>> appEnt : appEntMap.entrySet()) {
                    Set<String> p_entNumSet = appEnt.getValue();
                    for (String p_entNum : p_entNumSet) {
                        // Scans every application's entity set for the new entity. Applications
                        // that do not contain it add no row.
                        if (Objects.equals(newEntNum, p_entNum)) {
                            String appId = appEnt.getKey();

                            // Same entryId_app_entity_item layout as the keys from
                            // queryForAdminSchemeDetail, so an existing detail is skipped.
                            String unique = threeStrategyEntryId + "_" + appId + "_" + p_entNum + "_" + newPermItemId;
                            if (exist.contains(unique)) continue;

                            // fdetailid 0L is replaced below by a generated id, and fseq is always
                            // written as 0.
                            paramList.add(new Object[]{threeStrategyEntryId, 0L, 0, appId, p_entNum, newPermItemId});
                        }
                    }
                }
            }
        }

        //2、生成分录fdetailid
        if (null != paramList && !paramList.isEmpty()) {
            // Detail ids are generated in one call and assigned to slot 1 by position, matching
            // fdetailid as the second insert column.
            long[] detailIds = DB.genLongIds("t_perm_adminschemedetail", paramList.size());
            for (int i = 0; i < paramList.size(); i++) {
                Object[] objects = paramList.get(i);
                objects[1] = detailIds[i];
            }
        }
        return paramList;
    }

    private static Map<String, Set<String>> getPublishOriAppEntMap(Set<String> entNumSet) {
        // Only applications returned by AdminSchemeHelper.queryAllSysApp with these flags are
        // accepted as owners of an entity.
        List<String> allSysAppIds = AdminSchemeHelper.queryAllSysApp(false, true, true);
        Set<String> allSysAppIdSet = new HashSet<>(allSysAppIds);

        SqlBuilder sb = new SqlBuilder();
        // Selects a random UUID literal as the first column, which makes the SQL text different on
        // every call. The value itself is never read.
        sb.append("select '", new Object[0]).append(UUID.randomUUID().toString(), new Object[0]);
        sb.append("' ,fbizappid , fbizobjid from t_perm_bizobjapp", new Object[0]);
        sb.appendIn(" where fbizobjid ", entNumSet.toArray());

        Map<String, Set<String>> result = (Map)DB.query(DBRoute.basedata, sb, rs -> {
            Map<String, Set<String>> result1 = new HashMap(8);
            while(rs.next()) {
                String fbizappid = rs.getString("fbizappid");
                String fnumber = rs.getString("fbizobjid");//实体

                // Rows with an empty application or entity, or an application outside the accepted
                // set, are dropped.
                if (!StringUtils.isEmpty(fbizappid) && !StringUtils.isEmpty(fnumber) && allSysAppIdSet.contains(fbizappid)) {
                    result1.computeIfAbsent(fbizappid, k -> new HashSet<>(8)).add(fnumber);
                }
            }
            return result1;
        });

        return result;
    }

    /**
     * Maps application id to the requested entity numbers from the metadata tables via
     * DBRoute.meta. Only applications whose fbizcloudid is one of the two fixed values count.
     */
    private static Map<String, Set<String>> getSysCloudOriAppEntMap(Set<String> entNumSet) {
        SqlBuilder sb = new SqlBuilder();
        // distinct removes repeated entity and application pairs that the join could otherwise
        // return more than once.
        sb.append("select distinct a.fnumber, a.fbizappid", new Object[0]);
        sb.append(" from t_meta_entitydesign a ", new Object[0]);
        sb.append(" inner join t_meta_bizapp b on a.fbizappid = b.fid", new Object[0]);
        Set<String> cloudSet = Sets.newHashSet(new String[]{"0QLCSO6KKZC9", "83bfebc800000bac"});
        sb.appendIn(" where b.fbizcloudid ", cloudSet.toArray());
        sb.appendIn(" and a.fnumber ", entNumSet.toArray());

        Map<String, Set<String>> result = (Map)DB.query(DBRoute.meta, sb, rs -> {
            Map<String, Set<String>> result1 = new HashMap(8);

            while(rs.next()) {
                String fbizappid = rs.getString("fbizappid");
                String fnumber = rs.getString("fnumber");

                if (!StringUtils.isEmpty(fbizappid) && !StringUtils.isEmpty(fnumber)) {
                    result1.computeIfAbsent(fbizappid, k -> new HashSet<>(8)).add(fnumber);
                }
            }

            return result1;
        });
        return result;
    }


    /**
     * Filters existing detail rows by the candidate entry ids, applications, entities and items,
     * then keeps only those matching a wanted triple.
     */
    private static Set<String> queryForAdminSchemeDetail(Map<String, Set<String>> appEntMap, Set<String> permItemIdSet, Set<Long> threeStrategyEntryIdSet, Set<String> wantToAddSet) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        //查询已存在的方案明细
        sqlBuilder.append("select fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid from t_perm_adminschemedetail where 1=1 ");
        sqlBuilder.appendIn(" and fentryid", threeStrategyEntryIdSet.toArray());

        Set<String> appIdSet = new HashSet<>(appEntMap.keySet());
        sqlBuilder.appendIn(" and fbizappid", appIdSet.toArray(new String[appEntMap.size()]));

        // Entity numbers are gathered from every candidate application, so the filter covers each
        // place an entity was found.
        Set<String> entNumSet = new HashSet<>(8);
        for (Map.Entry<String, Set<String>> appEnt : appEntMap.entrySet()) {
            entNumSet.addAll(appEnt.getValue());
        }
        sqlBuilder.appendIn(" and fentitynum", entNumSet.toArray(new String[appEntMap.size()]));

        sqlBuilder.appendIn(" and fpermitemid", permItemIdSet.toArray());

        Set<String> exist = DB.query(DBRoute.basedata, sqlBuilder, rs -> {
            Set<String> exist1 = new HashSet<>(8);
            while (rs.next()) {

                // The triple check drops rows that match the IN lists only through a cross
                // combination, for example entry 10 stored with item P for a different entity of
                // the same application.
                if (wantToAddSet.contains(rs.getObject("fentitynum") + "_" + rs.getObject("fpermitemid") + "_" + rs.getObject("fentryid"))) {
                    exist1.add(rs.getObject("fentryid") + "_" + rs.getObject("fbizappid") + "_" + rs.getObject("fentitynum") + "_" + rs.getObject("fpermitemid"));
                }
            }
            return exist1;
        });
        return exist;
    }

}
