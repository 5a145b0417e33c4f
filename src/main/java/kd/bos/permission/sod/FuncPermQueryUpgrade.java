/*
 * Keeps T_PERM_FUNCTIONPERMQUERY in step with the function permission table T_PERM_FUNCTIONPERM
 * and the entity-to-app links in T_PERM_BIZOBJAPP. Query rows with FSOURCE '0' come from
 * permission items, and rows with FSOURCE '1' pair those items with each linked app. A run either
 * covers every entity under a distributed lock or covers one entity without it, and it always runs
 * in a fresh transaction. Missing query rows are inserted, with app ids resolved from the meta
 * tables and extension apps mapped to their master app. FENABLE on existing rows is then switched
 * in batches of up to 1000.
 */
package kd.bos.permission.sod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.base.utils.IBaseBatchHandler;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.permbase.PermItem;
import kd.bos.permission.model.perm.App;

public class FuncPermQueryUpgrade {
    private static final Log log = LogFactory.getLog(FuncPermQueryUpgrade.class);
    /**
     * Written as FCREATORID and FMODIFIERID on every row this instance inserts or updates.
     */
    private long userId = 1L;
    /**
     * Captured once when the instance is built, so every row written by one instance shares the
     * same create and modify time.
     */
    private Date dateTime = new Date();
    /**
     * Wait passed to tryLock when forceRefresh is set; otherwise only 1 is passed, so a second
     * concurrent full run gives up almost at once.
     */
    private static final int LOCK_TIMEOUT = 30000;

    public void execute(boolean forceRefresh) {
        execute(forceRefresh, null);
    }

    public void execute(boolean forceRefresh, String entityId) {

        execute(forceRefresh, entityId, null);
    }

    /**
     * Entry point for all overloads; a null or blank entityId means a full rebuild of every
     * entity.
     */
    public void execute(boolean forceRefresh, String entityId, String appNumber) {

        // A single-entity run skips the distributed lock and the cache clear, so it can overlap
        // with a full run.
        if (StringUtils.isNotBlank(entityId)) {
            doExecute(entityId, appNumber);
            return;
        }
        // The lock is named after this class, so only one full rebuild runs across nodes at a
        // time.
        try (DLock lock = DLock.create(FuncPermQueryUpgrade.class.getName())) {
            if (lock.tryLock(forceRefresh ? LOCK_TIMEOUT : 1L)) {
                doExecute(entityId, appNumber);
            }
            // 清空缓存
            try {
                // The cache for the query table is cleared even when the lock was not acquired and
                // nothing was recomputed.
                DataEntityCacheManager cacheManager = new DataEntityCacheManager(
                        "t_perm_functionpermquery");
                cacheManager.removeByDt();
            } catch (Exception e1) {
                log.warn("【更新权限项表】清空缓存失败：" + e1.getMessage(), e1);
            }
            lock.unlock();
        }
    }

    /**
     * 在新事务中执行，失败时回滚
     */
    private void doExecute(String entityId, String appNumber) {
        // Runs in its own new transaction, so the outcome does not depend on any caller's
        // transaction.
        try (TXHandle txp = TX.requiresNew()) {
            try {
                long startTime = System.currentTimeMillis();
                log.info("【更新权限项表】开始执行：" + entityId);
                String entityNumber = execute(entityId, appNumber);
                long spendTime = System.currentTimeMillis() - startTime;
                log.info(String.format("【更新权限项表】完成执行：[%sms][%s][%s]", spendTime, entityId, entityNumber));
            } catch (Exception e) {
                log.error("【更新权限项表】执行失败：" + entityId, e);
                // Only exceptions that reach this level cause a rollback; enableBatch,
                // updateInvalid and addNew catch and log their own SQL failures, so the work done
                // before such a failure is still committed.
                txp.markRollback();
            }
        }
    }

    /**
     * Returns the entity number that was processed, or null for a full run or when entityId
     * matches no permission row.
     */
    private String execute(String entityId, String appNumber) {
        String targetEntityNumber = null;
        // Filled only for a single-entity run, mapping FPERMITEMID to the FID of its
        // T_PERM_FUNCTIONPERM row; if one item id appears twice, the later FID wins.
        Map<String, String> permItemMap = new HashMap<>(64);

        //如果权限对象为空，则重新计算所有权限对象，否则计算指定的权限对象
        if (StringUtils.isNotBlank(entityId)) {
            String sql =
                    "SELECT O.FID, O.FENTITYTYPEID, O.FPERMITEMID FROM t_perm_functionperm o "
                            + "WHERE O.FDENTITYTYPEID = ?";
            // FDENTITYTYPEID is matched against entityId, and the entity number is taken from
            // FENTITYTYPEID of the first row only.
            targetEntityNumber = DB.query(DBRoute.permission, sql, new Object[] {entityId},
                    resultSet -> {
                        String entityNumber = null;
                        while (resultSet.next()) {
                            if (entityNumber == null) {
                                entityNumber = resultSet.getString("FENTITYTYPEID");
                            }
                            permItemMap.put(resultSet.getString("FPERMITEMID"),
                                    resultSet.getString("FID"));
                        }

                        return entityNumber;
                    });
            // An entityId with no permission rows ends the run here, so nothing is inserted or
            // switched.
            if (targetEntityNumber == null) {
                return null;
            }
        }

        // A full run switches existing rows before inserting new ones; a single-entity run inserts
        // first, so the rows it just added are also seen by the enable and disable passes.
        if (targetEntityNumber == null) {
            updateExists(null);
            addNotExistsFuncPerm(null, null, permItemMap);
            addNotExistsApplyPerm(null, permItemMap);
        } else {
            addNotExistsFuncPerm(targetEntityNumber, appNumber, permItemMap);
            addNotExistsApplyPerm(targetEntityNumber, permItemMap);
            updateExists(targetEntityNumber);
        }

        return targetEntityNumber;
    }

    /**
     * Order matters: disables run before enables for each source, and updateInvalid runs last, so
     * a row with a blank app number that an enable pass switched on is switched back off. Always
     * returns true.
     */
    private Boolean updateExists(String targetEntityNumber) {
        //权限项>>无效权限项
        disableFuncPerm(targetEntityNumber);

        //权限项>>有效权限项
        enableFuncPerm(targetEntityNumber);

        //应用类型>>无效权限项
        disableApplyPerm(targetEntityNumber);

        //应用类型>>有效权限项
        enableApplyPerm(targetEntityNumber);

        //无效应用
        updateInvalid(targetEntityNumber);

        return true;
    }

    /**
     * 权限项>>无效权限项
     */
    private void disableFuncPerm(String targetEntityNumber) {
        // Disables source-'0' rows whose entity and permission item pair no longer exists in
        // T_PERM_FUNCTIONPERM.
        String filterSql =
                "Q.FSOURCE = '0' AND Q.FENABLE = '1' AND NOT EXISTS(SELECT 1 FROM T_PERM_FUNCTIONPERM P "
                        + "WHERE P.FENTITYTYPEID = Q.FENTITYTYPEID AND P.FPERMITEMID = Q.FPERMITEMID)";
        enableBatch(targetEntityNumber, filterSql, "0");
    }

    /**
     * 权限项>>有效权限项
     */
    private void enableFuncPerm(String targetEntityNumber) {
        // Re-enables disabled source-'0' rows that have an app number and whose entity and
        // permission item pair exists again.
        String filterSql =
                "Q.FSOURCE = '0' AND Q.FENABLE = '0' AND Q.FAPPNUMBER != ' ' AND EXISTS(SELECT 1 FROM T_PERM_FUNCTIONPERM P "
                        + "WHERE P.FENTITYTYPEID = Q.FENTITYTYPEID AND P.FPERMITEMID = Q.FPERMITEMID)";
        enableBatch(targetEntityNumber, filterSql, "1");
    }

    /**
     * 应用类型>>无效权限项
     */
    private void disableApplyPerm(String targetEntityNumber) {
        // Disables source-'1' rows whose entity is no longer linked to that app in
        // T_PERM_BIZOBJAPP.
        String filterSql =
                "Q.FSOURCE = '1' AND Q.FENABLE = '1' AND NOT EXISTS(SELECT 1 FROM T_PERM_BIZOBJAPP P "
                        + "WHERE Q.FENTITYTYPEID = P.FBIZOBJID AND Q.FAPPID = P.FBIZAPPID)";
        enableBatch(targetEntityNumber, filterSql, "0");
    }

    /**
     * 应用类型>>有效权限项
     */
    private void enableApplyPerm(String targetEntityNumber) {
        // Re-enables disabled source-'1' rows that have an app number and whose entity and app
        // link exists again.
        String querySql = "Q.FSOURCE = '1' AND Q.FENABLE = '0' AND Q.FAPPNUMBER != ' ' AND EXISTS(SELECT 1 FROM T_PERM_BIZOBJAPP P "
                + "WHERE Q.FENTITYTYPEID = P.FBIZOBJID AND Q.FAPPID = P.FBIZAPPID)";

        enableBatch(targetEntityNumber, querySql, "1");
    }

    /**
     * 批量执行生效/失效
     */
    private void enableBatch(String targetEntityNumber, String filterSql, String enable) {
        // Each filter selects rows whose FENABLE is the opposite of enable, so rows updated in one
        // round drop out of the next SELECT and the loop moves on to fresh ids.
        final String updateSql =
                "UPDATE T_PERM_FUNCTIONPERMQUERY SET FENABLE = ?,FMODIFIERID = ?,FMODIFYTIME = ? WHERE FID = ?";
        //执行次数，最多只执行1000次
        int times = 0;
        Set<Long> ids = new HashSet<>(1000);
        List<Object[]> paramsList = new ArrayList<>(1000);
        Object[] params = null;
        // TOP 1000 caps each round; with at most 1000 rounds, one call switches at most 1,000,000
        // rows.
        String querySql = "SELECT TOP 1000 Q.FID FROM T_PERM_FUNCTIONPERMQUERY Q WHERE ";
        if (targetEntityNumber != null) {
            querySql += " Q.FENTITYTYPEID = ? AND ";
            params = new Object[] { targetEntityNumber };
        }
        querySql += filterSql;
        // The loop ends early as soon as a round selects no ids.
        while (times++ < 1000) {
            try {
                DB.query(DBRoute.permission, querySql, params, resultSet -> {
                    while (resultSet.next()) {
                        long id = resultSet.getLong("FID");
                        ids.add(id);
                    }
                    return null;
                });

                // An empty result means no rows match the filter any more, which is the normal way
                // this loop ends.
                if (ids.isEmpty()) {
                    return;
                }

                for (Long id : ids) {
                    paramsList.add(new Object[] { enable, userId, dateTime, id });
                }
                DB.executeBatch(DBRoute.permission, updateSql, paramsList);
            } catch (Exception e) {
                log.error(enable + "【更新权限项表】脚本执行失败" + querySql, e);
            }
            // Both buffers are cleared every round, including after a failure, so ids from one
            // round are never applied in the next.
            ids.clear();
            paramsList.clear();

        }
    }

    /**
     * 无效应用
     */
    private void updateInvalid(String targetEntityNumber) {
        // Disables every enabled row whose app number is a single space, across all sources, in
        // one UPDATE limited to the entity when one is given.
        String
                sql =
                "UPDATE T_PERM_FUNCTIONPERMQUERY Q SET FENABLE = '0',FMODIFIERID = ?,FMODIFYTIME = ? WHERE Q.FENABLE = '1' AND FAPPNUMBER = ' '";
        Object[] params;
        // The parameter array must follow the placeholder order: modifier, time, then the optional
        // entity number appended to the SQL.
        if (targetEntityNumber != null) {
            sql += " AND Q.FENTITYTYPEID = ?";
            params = new Object[] { userId, dateTime, targetEntityNumber };
        } else {
            params = new Object[] { userId, dateTime };
        }
        try {
            DB.update(DBRoute.permission, sql, params);
        } catch (Exception e) {
            log.error("【更新权限项表】脚本执行失败" + sql, e);
        }

    }

    /**
     * 执行权限项表新增
     */
    private void addNew(List<Object[]> paramList) {
        // addNewParams always calls this for the remainder, so an empty list must be a no-op.
        if (paramList.isEmpty()) {
            return;
        }
        try {
            // Column order matches the row arrays built in addNewParams: id, app id, app number,
            // entity number, item id, enable flag, creator, create time, modifier, modify time and
            // source.
            String
                    insertSql =
                    "INSERT INTO T_PERM_FUNCTIONPERMQUERY(" + "FID,FAPPID,FAPPNUMBER,FENTITYTYPEID,FPERMITEMID,FENABLE,"
                            + "FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FSOURCE)" + " VALUES ("
                            + "?,?,?,?,?,?,?,?,?,?,?" + ")";

            // A failed batch is logged and dropped; the surrounding transaction is not marked for
            // rollback.
            DB.executeBatch(DBRoute.permission, insertSql, paramList);
        } catch (Exception e) {
            log.error("【更新权限项表】执行权限项新增失败。", e);
        }
    }

    /**
     * 权限项表 - 更新不存在的权限项
     */
    private Boolean addNotExistsFuncPerm(String targetEntityNumber, String appNumber, Map<String, String> permItemMap) {
        // A full run looks for every permission FID with no source-'0' query row; a single-entity
        // run checks only the FIDs loaded for that entity.
        final Set<String>
                notExistsFuncPermIds =
                targetEntityNumber == null ? getNotExistsFuncPermId()
                        : getNotExistsFuncPermId(targetEntityNumber, permItemMap);
        if (notExistsFuncPermIds.isEmpty()) {
            return true;
        }
        final Map<String, List<PermItem>> entityPermItemMap = new HashMap<>(1000);
        // 按批处理
        BaseBatchHandler.handle(new ArrayList<>(notExistsFuncPermIds), new IBaseBatchHandler() {
            @Override
            public void Handle(List list) {
                // The map is shared by all batches, so it is reset here so that each batch inserts
                // only its own items.
                entityPermItemMap.clear();
                StringJoiner inSQL = new StringJoiner(",", "(", ")");
                for (int i = 0; i < list.size(); i++) {
                    inSQL.add("?");
                }
                // 获取结果集
                String sql =
                        "SELECT O.FENTITYTYPEID,O.FDENTITYTYPEID,O.FPERMITEMID FROM T_PERM_FUNCTIONPERM O "
                                + "WHERE O.FID in " + inSQL;

                // Groups the permission items of this batch by entity number; appSeq 0 becomes
                // FSOURCE '0' in addNewParams.
                DB.query(DBRoute.permission, sql, list.toArray(), resultSet -> {
                    while (resultSet.next()) {
                        String dbEntityId = resultSet.getString("FDENTITYTYPEID");
                        String entityNumber = resultSet.getString("FENTITYTYPEID");
                        String permItemId = resultSet.getString("FPERMITEMID");
                        PermItem permItem = new PermItem();
                        permItem.setAppSeq(0);
                        entityPermItemMap.computeIfAbsent(entityNumber, v -> new ArrayList<>())
                                .add(permItem);
                        permItem.setEntityId(dbEntityId);
                        permItem.setEntityNumber(entityNumber);
                        permItem.setPermItemId(permItemId);
                    }
                    return null;
                });
                // Nothing matched these FIDs, so this batch has nothing to insert.
                if (entityPermItemMap.isEmpty()) {
                    return;
                }

                //获取所有权限项数据的应用ID
                Set<String> appIds = new HashSet<>();
                // Fills appIds and sets an app id on each item, either from appNumber or from each
                // entity's design record.
                getApp(appIds, appNumber, entityPermItemMap);

                // If no app id could be resolved, this batch inserts nothing.
                if (CollectionUtils.isEmpty(appIds)) {
                    return;
                }

                //获取应用 appId>app
                Map<String, App> appMap = getApp(appIds);

                //设置appNumber和appId
                for (Map.Entry<String, List<PermItem>> entry : entityPermItemMap.entrySet()) {
                    List<PermItem> permItemList = entry.getValue();
                    for (PermItem permItem : permItemList) {
                        // Replaces each item's app id with the id of the resolved App, which is
                        // the master app for an extension app, and sets its app number.
                        setAppInfo(permItem, appMap);
                    }
                }
                // Inserts this batch's items before the next batch clears the shared map.
                addNewParams(entityPermItemMap);
            }
        });
        return true;
    }

    /**
     * Returns the FIDs of all permission rows that have no source-'0' query row for the same
     * entity and permission item.
     */
    private Set<String> getNotExistsFuncPermId() {
        //权限项FID 不存在权限项表中的
        String
                sql =
                "SELECT O.FID FROM T_PERM_FUNCTIONPERM O WHERE NOT EXISTS(SELECT 1 FROM T_PERM_FUNCTIONPERMQUERY P "
                        + "WHERE P.FSOURCE = '0' AND P.FENTITYTYPEID = O.FENTITYTYPEID AND P.FPERMITEMID = O.FPERMITEMID)";
        Set<String> ids = new HashSet<>(1000);
        DB.query(DBRoute.permission, sql, resultSet -> {
            while (resultSet.next()) {
                ids.add(resultSet.getString("FID"));
            }
            return null;
        });

        return ids;
    }

    //指定对象，则获取不存在的权限项的FID
    private Set<String> getNotExistsFuncPermId(String targetEntityNumber,
                                               Map<String, String> permItemMap) {
        //权限项FID 不存在权限项表中的
        Set<String> ids = new HashSet<>(permItemMap.values());
        // Starts from every FID loaded for the entity and removes those whose item already has a
        // source-'0' row; for example, with items A to FID 1 and B to FID 2, and an existing row
        // for A, only FID 2 is left.
        String
                sql =
                "SELECT O.FPERMITEMID FROM t_perm_functionpermquery O WHERE O.FSOURCE = '0' AND O.FENTITYTYPEID = ?";
        DB.query(DBRoute.permission, sql, new Object[]{targetEntityNumber}, resultSet -> {
            while (resultSet.next()) {
                String id = permItemMap.get(resultSet.getString("FPERMITEMID"));
                if (id != null) {
                    ids.remove(id);
                }
            }
            return null;
        });
        return ids;
    }

    /**
     * When appMap has no entry for the item's app id, the item keeps that id and its app number
     * stays unset, so addNewParams writes an empty app number.
     */
    private void setAppInfo(PermItem permItem, Map<String, App> appMap) {
        App app = appMap.get(permItem.getAppId());
        if (app != null) {
            permItem.setAppId(app.getAppId());
            permItem.setAppNumber(app.getAppNumber());
        }
    }

    /**
     * 权限项表 - 更新不存在的应用类型权限项
     */
    private Boolean addNotExistsApplyPerm(String targetEntityNumber, Map<String, String> permItemMap) {
        // Without a target entity, the full variant handles every entity and app link.
        if (targetEntityNumber == null) {
            addNotExistsApplyPerm();
            return true;
        }
        //最新应用类型集合
        final Map<String, Map<String, String>> targetAppPermItemMap = new HashMap<>(64);

        // Every linked app starts with its own copy of the entity's item-to-FID map, so removing
        // items for one app leaves the others unchanged.
        String sql = "SELECT O.FBIZAPPID FROM T_PERM_BIZOBJAPP O WHERE O.FBIZOBJID = ?";
        DB.query(DBRoute.permission, sql, new Object[]{targetEntityNumber}, resultSet -> {
            while (resultSet.next()) {
                String appId = resultSet.getString("FBIZAPPID");
                targetAppPermItemMap.put(appId, new HashMap<>(permItemMap));
            }

            return null;
        });

        //权限对象关联的应用集合为空
        if (targetAppPermItemMap.isEmpty()) {
            return true;
        }

        // Removes the items that already have a source-'1' row for that app, and drops an app once
        // all its items are covered.
        sql = "SELECT O.FAPPID, O.FPERMITEMID FROM t_perm_functionpermquery O "
                + "WHERE O.FSOURCE = '1' AND O.FENTITYTYPEID = ?";

        DB.query(DBRoute.permission, sql, new Object[]{targetEntityNumber}, resultSet -> {
            while (resultSet.next()) {
                String appId = resultSet.getString("FAPPID");
                Map<String, String> targetPermItemMap = targetAppPermItemMap.get(appId);
                if (targetPermItemMap == null) {
                    continue;
                }
                // For example, with items A and B and apps X and Y, existing rows for X with A and
                // X with B remove X entirely, while Y keeps both A and B.
                targetPermItemMap.remove(resultSet.getString("FPERMITEMID"));
                if (targetPermItemMap.isEmpty()) {
                    targetAppPermItemMap.remove(appId);
                }
            }
            return null;
        });

        if (targetAppPermItemMap.isEmpty()) {
            return true;
        }
        // The union of the remaining FIDs from all apps is fetched in batches, and each fetched
        // item is paired only with the apps that still lack it.
        final Set<String> ids = new HashSet<>(64);
        targetAppPermItemMap.entrySet().forEach(entry -> ids.addAll(entry.getValue().values()));
        final Map<String, App> appMap = getApp(targetAppPermItemMap.keySet());
        // 按批处理
        BaseBatchHandler.handle(new ArrayList<>(ids), new IBaseBatchHandler() {
            @Override
            public void Handle(List list) {
                // Filters T_PERM_FUNCTIONPERM by FID here, while the full variant filters by
                // entity number.
                for (Map.Entry<String, Map<String, String>> entry : targetAppPermItemMap.entrySet()) {
                    List<Object> appFids = new ArrayList<>(list);
                    appFids.retainAll(entry.getValue().values());
                    if (appFids.isEmpty()) {
                        continue;
                    }
                    addNotExistsApplyPerm("FID", appFids, appMap,
                            Collections.singletonMap(targetEntityNumber, Collections.singletonList(entry.getKey())));
                }
            }
        });

        return true;
    }

    /**
     * 新增无应用服务权限项
     */
    private Boolean addNotExistsApplyPerm() {
        // 应用类型无FID 不存在权限项表中的
        String
                sql =
                "SELECT O.FBIZOBJID,O.FBIZAPPID FROM T_PERM_BIZOBJAPP O WHERE NOT EXISTS (SELECT 1 FROM T_PERM_FUNCTIONPERMQUERY P "
                        + "WHERE P.FSOURCE = '1' AND P.FENTITYTYPEID = O.FBIZOBJID AND P.FAPPID = O.FBIZAPPID)";
        final Map<String, List<String>> entityAppMap = new HashMap<>(64);
        Set<String> allAppIds = new HashSet<>(64);

        // Finds every entity and app link in T_PERM_BIZOBJAPP with no source-'1' query row for
        // that pair, and groups the app ids by entity.
        DB.query(DBRoute.permission, sql, resultSet -> {
            while (resultSet.next()) {
                String entityNumber = resultSet.getString("FBIZOBJID");
                String appId = resultSet.getString("FBIZAPPID");
                allAppIds.add(appId);
                entityAppMap.computeIfAbsent(entityNumber, v -> new ArrayList<>()).add(appId);
            }
            return null;
        });
        // No missing links means nothing to insert, and the meta table lookup is skipped.
        if (entityAppMap.isEmpty()) {
            return true;
        }

        //获取应用 appId>app
        final Map<String, App> appMap = getApp(allAppIds);

        // 按批处理
        BaseBatchHandler.handle(new ArrayList<>(entityAppMap.keySet()), new IBaseBatchHandler() {
            // Batches by entity number, so each batch fetches every permission item of those
            // entities.
            @Override
            public void Handle(List list) {
                addNotExistsApplyPerm("FENTITYTYPEID", list, appMap, entityAppMap);
            }
        });

        return true;

    }

    /**
     * fieldName is put straight into the SQL text; the callers here pass only FID or
     * FENTITYTYPEID.
     */
    private void addNotExistsApplyPerm(String fieldName, List ids, Map<String, App> appMap,
                                       Map<String, List<String>> entityAppMap) {
        final Map<String, List<PermItem>> entityPermItemMap = new HashMap<>(entityAppMap.size());

        //获取结果集
        String
                sql =
                String.format("SELECT O.FENTITYTYPEID, O.FDENTITYTYPEID, O.FPERMITEMID FROM T_PERM_FUNCTIONPERM O WHERE O.%s IN ",
                        fieldName) + generateInSQL(ids);
        // The placeholder count from generateInSQL matches the ids array bound here.
        DB.query(DBRoute.permission, sql, ids.toArray(new Object[ids.size()]), row -> {
            while (row.next()) {
                String entityNumber = row.getString("FENTITYTYPEID");
                List<String> appIds = entityAppMap.get(entityNumber);
                if (appIds == null) {
                    continue;
                }
                String entityId = row.getString("FDENTITYTYPEID");
                String permItemId = row.getString("FPERMITEMID");
                // Produces one item per permission row per app of its entity, so 3 permission rows
                // and 2 apps give 6 items.
                for (String appId : appIds) {
                    PermItem permItem = new PermItem();
                    List<PermItem> permItemList =
                            entityPermItemMap.computeIfAbsent(entityNumber, v -> new ArrayList<>());
                    permItemList.add(permItem);
                    permItem.setEntityId(entityId);
                    permItem.setEntityNumber(entityNumber);
                    // appSeq 1 becomes FSOURCE '1' when the row is written.
                    permItem.setAppSeq(1);
                    permItem.setAppId(appId);
                    setAppInfo(permItem, appMap);
                    permItem.setPermItemId(permItemId);
                }

            }
            return null;
        });
        // Inserts all the items of this batch at once.
        addNewParams(entityPermItemMap);
    }

    //新增参数
    private void addNewParams(Map<String, List<PermItem>> entityPermItemMap) {
        // Returning early here also avoids asking for zero ids.
        if (entityPermItemMap.isEmpty()) {
            return;
        }
        int idIndex = 0;
        // Ids are pre-allocated per entity key rather than per item; for 2 entities with 3 items
        // each, 2 ids come from genLongIds and the other 4 come from genLongId one at a time.
        int count = entityPermItemMap.size();
        long[] ids = DB.genLongIds("T_PERM_FUNCTIONPERMQUERY", count);
        List<Object[]> paramList = new ArrayList<>(count);
        for (Map.Entry<String, List<PermItem>> entry : entityPermItemMap.entrySet()) {
            String entityNumber = entry.getKey();
            List<PermItem> permItemList = entry.getValue();
            for (PermItem permItem : permItemList) {
                List<Object> rowValues = new ArrayList<>(32);
                // Uses the pre-allocated ids first and falls back to a single id once they run
                // out.
                long id = ids.length > idIndex ? ids[idIndex++]
                        : DB.genLongId("T_PERM_FUNCTIONPERMQUERY");
                rowValues.add(id);
                rowValues.add(permItem.getAppId() == null ? "" : permItem.getAppId());
                rowValues.add(permItem.getAppNumber() == null ? "" : permItem.getAppNumber());
                rowValues.add(entityNumber == null ? "" : entityNumber);
                rowValues.add(permItem.getPermItemId() == null ? "" : permItem.getPermItemId());
                // A row is enabled only when its item carries a non-blank app number.
                rowValues.add(StringUtils.isBlank(permItem.getAppNumber()) ? "0": "1");
                rowValues.add(userId);
                rowValues.add(dateTime);
                rowValues.add(userId);
                rowValues.add(dateTime);
                // FSOURCE is the item's appSeq as text, so it is '0' for permission-item rows and
                // '1' for app-type rows.
                rowValues.add(Long.toString(permItem.getAppSeq()));
                paramList.add(rowValues.toArray(new Object[rowValues.size()]));
            }

            // The flush is checked only after an entity's items are all added, so one batch can
            // hold more than 1000 rows.
            if (paramList.size() >= 1000) {
                addNew(paramList);
                paramList.clear();
            }
        }

        // Writes whatever is left after the last flush.
        addNew(paramList);
    }

    /**
     * 获取应用 appId>app
     *
     * @return appId>app
     */
    private Map<String, App> getApp(Set<String> appIds) {
        // Also ends the recursion once no master apps are left to look up.
        if (appIds.isEmpty()) {
            return new HashMap<>(0);
        }

        final Map<String, App> appMap = new HashMap<>(appIds.size());

        final Map<String, List<String>> sourceExtAppMap = new HashMap<>(appIds.size());
        // 按批处理
        BaseBatchHandler.handle(new ArrayList<>(appIds), new IBaseBatchHandler() {
            @Override
            public void Handle(List list) {
                // 获取结果集
                String sql =
                        "select fid,fnumber,fmasterid from t_meta_bizapp where fid in " + generateInSQL(
                                list);
                // Apps with a blank fmasterid are stored under their own id and number; extension
                // apps are grouped under their master id for a second lookup.
                DB.query(DBRoute.meta, sql, list.toArray(new Object[list.size()]), resultSet -> {
                    while (resultSet.next()) {
                        String appId = resultSet.getString("fid");
                        String sourceAppId = resultSet.getString("fmasterid");
                        //如果是扩展应用，则收集父应用ID
                        if (StringUtils.isNotBlank(sourceAppId)) {
                            // Extension ids are kept per master, so several extensions of one
                            // master share a single lookup.
                            sourceExtAppMap.computeIfAbsent(sourceAppId,
                                    v -> new ArrayList<>(appIds.size())).add(appId);
                        } else {
                            App app = new App();
                            app.setAppId(appId);
                            app.setAppNumber(resultSet.getString("fnumber"));
                            appMap.put(app.getAppId(), app);
                        }
                    }
                    return null;
                });
            }
        });

        //如果有源应用，则查询源应用，并关联到被继承应用
        if (!sourceExtAppMap.isEmpty()) {
            // Recursive call; a master that is itself an extension is resolved the same way, one
            // level further up.
            Map<String, App> sourceAppMap = getApp(sourceExtAppMap.keySet());
            for (Map.Entry<String, List<String>> entry : sourceExtAppMap.entrySet()) {
                // Extension apps whose master is not found are left out of the result, as are ids
                // with no row in t_meta_bizapp.
                App app = sourceAppMap.get(entry.getKey());
                if (app == null) {
                    continue;
                }
                List<String> extAppIds = entry.getValue();
                for (String extAppId : extAppIds) {
                    appMap.put(extAppId, app);
                }
            }
        }

        return appMap;
    }

    /**
     * 获取所有权限项数据的应用ID
     */
    private void getApp(Set<String> appIds, String appNumber,
                        Map<String, List<PermItem>> entityPermItemMap) {
        // An appNumber that matches an app overrides the per-entity lookup for every item; an
        // unknown appNumber falls back to that lookup.
        if (getAppIdByNumber(appIds, appNumber, entityPermItemMap)) {
            return;
        }
        if (entityPermItemMap.isEmpty()) {
            return;
        }

        // 按批处理
        BaseBatchHandler.handle(new ArrayList<>(entityPermItemMap.keySet()), new IBaseBatchHandler() {
            // Each batch looks up the design records of its entity numbers and gives every item of
            // an entity that entity's fbizappid.
            @Override
            public void Handle(List list) {
                StringJoiner inSQL = new StringJoiner(",", "(", ")");
                for (int i = 0; i < list.size(); i++) {
                    inSQL.add("?");
                }
                // 获取结果集
                String sql =
                        "select fid,fnumber,fbizappid from t_meta_entitydesign where FNumber in " + inSQL;

                // Entities with no design record keep their items without an app id.
                DB.query(DBRoute.meta, sql, list.toArray(new Object[list.size()]), resultSet -> {
                    while (resultSet.next()) {
                        String entityNumber = resultSet.getString("fnumber");
                        List<PermItem> permItemList = entityPermItemMap.get(entityNumber);
                        if (permItemList == null) {
                            continue;
                        }
                        String appId = resultSet.getString("fbizappid");
                        appIds.add(appId);
                        for (PermItem permItem : permItemList) {
                            permItem.setAppId(appId);
                        }
                    }
                    return null;
                });
            }
        });
    }

    /**
     * Returns true only when appNumber is set and matches an app; only the first matching row is
     * used.
     */
    private boolean getAppIdByNumber(Set<String> appIds, String appNumber,
                                     Map<String, List<PermItem>> entityPermItemMap) {
        if (appNumber == null) {
            return false;
        }

        // 获取结果集
        String sql = "select fid from t_meta_bizapp where fnumber = ?";

        // On a match, the app id is added to appIds and set on every item of every entity.
        return DB.query(DBRoute.meta, sql, new Object[] { appNumber }, resultSet -> {

            if (resultSet.next()) {
                String appId = resultSet.getString("fid");
                appIds.add(appId);
                for (Map.Entry<String, List<PermItem>> entry : entityPermItemMap.entrySet()) {
                    List<PermItem> permItemList = entry.getValue();
                    for (PermItem permItem : permItemList) {
                        permItem.setAppId(appId);
                    }
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Builds a placeholder list such as (?,?,?) for a list of size 3; an empty list gives ().
     */
    private String generateInSQL(List list) {
        StringJoiner inSQL = new StringJoiner(",", "(", ")");
        for (int i = 0; i < list.size(); i++) {
            inSQL.add("?");
        }
        return inSQL.toString();
    }
}
