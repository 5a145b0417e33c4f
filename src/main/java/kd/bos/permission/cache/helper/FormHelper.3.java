/*
 * Builds a map from entity id to the set of application ids that may use it, for permission
 * caching. Assignments come from three sources: business-unit assignments
 * (getOrgnlAppAndOrgnlEntDS), object assignments in t_perm_bizobjapp and all-user assignments in
 * t_perm_alluserappent. Each source is split by whether its app is an all-user app (or an
 * extension of one). Rows of all-user apps are kept only when the entity also appears in
 * t_perm_alluserappent, and the matching rows are merged with a union. The result is then limited
 * to entities that have function-permission data, and the layout-check setting picks both the
 * design table and how that limit is applied.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Description 业务对象分配信息帮助类
 */
public class FormHelper {


    /**
     * 获取业务对象可使用应用集合信息
     * @return 业务对象可使用应用集合信息
     */
    @SdkInternal
    public static Map<String,Set<String>> getEntAppMap(){
        // Prefix for the algo keys of every query below, so each DataSet can be traced back to
        // this method.
        String algoKeyPrefix = FormHelper.class.getName() + ".getEntAppMap.";

        // The all-user app ids are widened with their extension apps, so an extension of an
        // all-user app is split the same way as its base app.
        List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();

        List<String> allUserAppAndExtIds = PermCommonUtil.getExtAppByAppId(allUserAppIds);

        // One IN-list string is built once and reused in all four filters, so the in and not-in
        // halves of each source are exact complements.
        String allUserAppIdSqlStr = PermCommonUtil.getInSqlExprByStrParam(allUserAppAndExtIds);

        /*
         得到各种业务对象分配应用的数据源，最终要将这些数据进行汇聚，得到最终的可用应用集合
         */

        Map<String, Set<String>> map = new HashMap<>(8);

        // This flag decides both which design table maps entity numbers to ids and which filter is
        // applied at the end.
        boolean hasEnabledLayoutCheckPerm = PermCommonUtil.hasEnabledLayoutCheckPerm();

        //元数据设计态
        String entityDesignDSSql = "";
        if(hasEnabledLayoutCheckPerm) {
            // With layout check enabled, numbers are resolved through t_meta_formdesign. Otherwise
            // t_meta_entitydesign is used, so ent_id has a different source in each case.
            entityDesignDSSql = "select fid ent_id, fnumber ent_num from t_meta_formdesign ";
        }else{
            entityDesignDSSql = "select fid ent_id, fnumber ent_num from t_meta_entitydesign ";
        }

        // The in-filter reads a copy() of each source while the original feeds the not-in filter,
        // so each source yields both halves. All these DataSets are closed when this block ends.
        try (
                // 1.由业务单元分配，结果集包含字段如下：
                // * burf_formid：被分配的单据编号
                // * burf_appid：授权给单据的应用编号
                DataSet appIdEntIdDS = getOrgnlAppAndOrgnlEntDS();

                // 1.1业务单元结果集中的数据，只保留分配给全体用户的单据信息
                // * burf_formid：被分配的单据编号
                DataSet appIdEntIdOnlyAllUserAppDS = appIdEntIdDS.copy().filter("burf_appid in (" + allUserAppIdSqlStr + ")");

                // 1.2业务单元结果集中的数据，只保留没有授权给全体人员的单据信息
                // * burf_formid：被分配的单据编号
                DataSet appIdEntIdNoAllUserAppDS = appIdEntIdDS.filter("burf_appid not in ( " + allUserAppIdSqlStr + ")");

                // 2.由业务对象分配，结果集包含字段如下：
                // * entapp_entnum：被分配的业务对象编号
                // * entapp_appid：授权给业务对象的应用编号
                DataSet entNumPublishAppIdDS = DB.queryDataSet(algoKeyPrefix+"bizObjAppDS",DBRoute.permission,"SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");

                // 2.1业务对象分配信息，只保留分配给全体用户的数据
                // * entapp_appid：授权给业务对象的应用编号
                DataSet entNumPubAppIdOnlyAllUserAppDS = entNumPublishAppIdDS.copy().filter("entapp_appid in (" + allUserAppIdSqlStr + ")");

                // 2.2业务对象分配信息，只保留没有授权给全体用户的数据
                // * entapp_appid：授权给业务对象的应用编号
                DataSet entNumPubAppIdNoAllUserAppDS = entNumPublishAppIdDS.filter("entapp_appid not in (" + allUserAppIdSqlStr + ")");

                // 3.由全体人员分配，结果集包含字段如下：
                // * entapp_entnum：被分配的业务对象编号（实际是使用他的应用编号授予全体用户使用）
                // * entapp_appid：授予业务对象的应用编号（其使用权限授予所有用户）
                DataSet allUserAppIdEntNumDS = DB.queryDataSet(algoKeyPrefix+"allUserAppEntDS", DBRoute.permission,"SELECT fappid entapp_appid, fentitynum entapp_entnum FROM t_perm_alluserappent")
        ) {

            // 3.1.查询设计态的业务对象信息，结果集包含字段如下：
            // * ent_id：业务对象id
            // * ent_num：业务对象编号
            try ( DataSet entityDesignDS = DB.queryDataSet(algoKeyPrefix+"entityDesignDS", DBRoute.meta,entityDesignDSSql)) {
                // All-user assignments carry entity numbers, so they are joined to the design
                // table to get (entapp_appid, ent_id) pairs. These pairs are the reference for the
                // two all-user checks below.
                try ( DataSet allUserAppIdEntIdDS = allUserAppIdEntNumDS.join(entityDesignDS.copy()).on("entapp_entnum", "ent_num").select(new String[]{"entapp_appid", "ent_id"}).finish()) {

                    // 3.2.allUserAppIdEntNumDS结果集中授权给全体用户时，分配业务对象对应的单据信息（直接给单据分配应用）
                    // * burf_formid：被分配的单据id
                    // * burf_appid：授权给单据的应用编号
                    try ( DataSet appIdEntIdOnlyAllUserAppDS2 = appIdEntIdOnlyAllUserAppDS.join(allUserAppIdEntIdDS.copy()).on("burf_formid", "ent_id").select(new String[]{"burf_appid", "ent_id"}).finish()) {

                        // 3.3.entNumPubAppIdOnlyAllUserAppDS结果集中授权给全体用户时，分配业务对象对应的单据信息
                        // * ent_id：被分配的单据id
                        // * entapp_appid：授权给单据的应用编号
                        try ( DataSet entIdPubAppIdOnlyAllUserAppDS = entNumPubAppIdOnlyAllUserAppDS.join(entityDesignDS.copy()).on("entapp_entnum", "ent_num").select(new String[]{"entapp_appid", "ent_id"}).finish()) {

                            // 3.4.entNumPubAppIdNoAllUserAppDS结果集中没有授权给全体用户时，分配业务对象对应的单据信息
                            // * ent_id：被分配的单据id
                            // * entapp_appid：授权给单据的应用编号
                            try ( DataSet entIdPubAppIdNoAllUserAppDS = entNumPubAppIdNoAllUserAppDS.join(entityDesignDS).on("entapp_entnum", "ent_num").select(new String[]{"entapp_appid", "ent_id"}).finish()) {

                                //  3.5.entIdPubAppIdOnlyAllUserAppDS的基础上添加了一步，把allUserAppIdEntIdDS加到了链接条件中
                                try ( DataSet entIdPubAppIdOnlyAllUserAppDS2 = entIdPubAppIdOnlyAllUserAppDS.join(allUserAppIdEntIdDS).on("ent_id", "ent_id").on("entapp_appid","entapp_appid").select(new String[]{"entapp_appid", "ent_id"}).finish()) {

                                    //  4.应用编号与结果集编号映射，结果表中：
                                    //  burf_formid : 业务对象的编号
                                    //  burf_appid  : 单据分配的应用编号
                                    try ( DataSet appEntDS = appIdEntIdNoAllUserAppDS
                                                .union(entIdPubAppIdNoAllUserAppDS)
                                                .union(appIdEntIdOnlyAllUserAppDS2)
                                                .union(entIdPubAppIdOnlyAllUserAppDS2)) {

                                        // With layout check, only union rows whose burf_formid
                                        // matches a funcperm_entid from getFuncPermDS survive the
                                        // join. The app id is kept under burf_appid and the entity
                                        // id under funcperm_entid.
                                        if(hasEnabledLayoutCheckPerm) {
                                            try(DataSet  funcPermDS = getFuncPermDS(algoKeyPrefix);
                                                DataSet dataSet = appEntDS.join(funcPermDS).on("burf_formid", "funcperm_entid").select(new String[] {"burf_appid"}, new String[] {"funcperm_entid"}).finish();
                                            ) {

                                                // 将appid与单据id 建立映射关系
                                                while (dataSet.hasNext()) {
                                                    Row row = dataSet.next();
                                                    String appId = row.getString("burf_appid");
                                                    String entId = row.getString("funcperm_entid");

                                                    // Entries are grouped by entity id, and the HashSet
                                                    // removes an app reached through several sources.
                                                    // For example, entity E1 assigned app A by a
                                                    // business unit and again by t_perm_bizobjapp gives
                                                    // {E1=[A]}.
                                                    map.computeIfAbsent(entId, k -> new HashSet<>(8)).add(appId);
                                                }
                                            }
                                        }else {

                                            // Without layout check, the ids are filtered in memory
                                            // instead of by a join. Every non-empty fdentitytypeid
                                            // is loaded once into this set.
                                            Set<String> entIdSet = new HashSet<>(8);
                                            // 查询t_perm_functionperm表中fdentitytypeid字段的值
                                            try ( DataSet ds = DB.queryDataSet(algoKeyPrefix+"funcPermDS", DBRoute.permission, "select fdentitytypeid from t_perm_functionperm");) {
                                                while (ds.hasNext()) {
                                                    Row row = ds.next();
                                                    String fdentitytypeid = row.getString("fdentitytypeid");
                                                    if(StringUtils.isEmpty(fdentitytypeid)) {continue;}
                                                    entIdSet.add(fdentitytypeid);
                                                }
                                            }

                                            // Union rows are read under the names burf_formid and
                                            // burf_appid.
                                            while (appEntDS.hasNext()) {
                                                Row row = appEntDS.next();
                                                String formid = row.getString("burf_formid");
                                                // A row is kept only when its form id is non-empty
                                                // and appears in t_perm_functionperm. For example,
                                                // with E2 absent from that table, a row (E2, B) adds
                                                // nothing.
                                                if (!StringUtils.isEmpty(formid) && entIdSet.contains(formid)) {
                                                    String appId = row.getString("burf_appid");
                                                    map.computeIfAbsent(formid, k -> new HashSet<>(8)).add(appId);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // If no source yields a matching row, the map returned is empty, never null.
        return map;
    }

}
