/*
 * Reads form and entity metadata and reshapes it into maps and datasets for the permission cache.
 * Form and entity design info is read row by row from datasets into maps keyed by id or number,
 * and a blank name falls back to the number. Function-permission items come from a join in the
 * permission database. When layout permission checking is on, extra copies of those items are
 * added under the form ids of a fixed set of layout forms. App ids for form numbers are looked up
 * first in the entity metadata cache, and the rest are looked up in the main entity info table and
 * mapped from extension apps to their original apps. Form-to-entity maps are kept in the thread
 * cache.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.common.util.SHAUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

import org.jetbrains.annotations.NotNull;

/**
 * All members are static, and the logger is the only field. Calls share nothing except the
 * thread-cache entries written by getFormEntNumMap.
 */
public class FormHelper {

    private static final Log log = LogFactory.getLog(FormHelper.class);

    /**
     * @return formId, formNum, name, modeltype
     */
    public static Map<String, Map<String, Object>> getFormDesignInfo(Map<String, Object> paraMap) {
        // The map is keyed by oriFormId, so a later row with the same id replaces the earlier one.
        Map<String, Map<String, Object>> map = new HashMap<>(256);
        Map<String, Object> infoMap = null;
        // Try-with-resources closes the dataset even when reading a row throws.
        try (DataSet formDataSet = getFormDataSet(paraMap)) {
            while (formDataSet.hasNext()) {
                Row row = formDataSet.next();
                String oriFormId = row.getString("oriFormId");
                String oriFormNum = row.getString("oriFormNum");
                String formName = row.getString("formName");
                String modeltype = row.getString("modeltype");
                infoMap = new HashMap<>();
                infoMap.put("id", oriFormId);
                infoMap.put("number", oriFormNum);
                // A null or empty name falls back to the number, so a form numbered X with no name
                // gets the name X.
                infoMap.put("name", StringUtils.isEmpty(formName) ? oriFormNum : formName);
                infoMap.put("modeltype", modeltype);
                map.put(oriFormId, infoMap);
            }
        }
        return map;
    }

    /**
     * Each call builds a new mutable set, so a caller can change it without affecting other
     * callers. getFuncPermDS uses these numbers to pick which forms receive entity permission
     * items under their own form id.
     */
    public static Set<String> getCheckPermLayoutNums() {
        Set<String> layoutTestFormNums = new HashSet<>(8);

        layoutTestFormNums.add("lpybyydzzdj_bj");
        layoutTestFormNums.add("kdtest_sample20240926b");
        layoutTestFormNums.add("kdtest_sample20240926bj1");

        return layoutTestFormNums;
    }

    /**
     * 基于适用实体维度的功能权限点数据集
     *
     * @param algoKeyPrefix
     * @return dataset
     */
    private static DataSet getFuncPermDS_for_entity(String algoKeyPrefix) {

        // The language enum name is bound as the locale parameter, so permiteml_name comes in the
        // request's language. The LEFT JOIN keeps items that have no translation, with a null
        // name.
        String langStr = RequestContext.get().getLang().name();
        StringBuilder funcPermSql = new StringBuilder()
                .append("select funcperm.FDENTITYTYPEID funcperm_entid, funcperm.fid funcperm_id, ")
                .append(" permitem.fnumber permitem_num, permitem.fid permiteml_id, permiteml.FNAME permiteml_name ")
                .append(" from t_perm_functionperm funcperm ")
                .append(" INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ")
                .append(" LEFT JOIN t_perm_permitem_l permiteml on (permiteml.FID = permitem.FID and permiteml.FLOCALEID = ?) ");
        // distinct drops duplicate rows. The dataset key is the caller's prefix followed by
        // "funcPermDS".
        return DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission, funcPermSql.toString(),
                new Object[]{langStr}).distinct(); //funcperm_entid, funcperm_id, permitem_num, permiteml_id, permiteml_name

    }

    /**
     * 基于适用实体的功能权限点
     * 基于适用单据的功能权限点
     * 两部分的union
     */

    public static DataSet getFuncPermDS(String algoKeyPrefix) {

        // With layout checking off, the result holds only entity-based items, and funcperm_entid
        // is always an entity id.
        boolean hasEnabledLayoutCheckPerm = PermCommonUtil.hasEnabledLayoutCheckPerm();
        if (!hasEnabledLayoutCheckPerm) {
            return getFuncPermDS_for_entity(algoKeyPrefix);
        }

        Set<String> allCheckPermLayoutNums = getCheckPermLayoutNums();
        // Only form designs of type '0' whose id differs from their entity id are read. The
        // handler then keeps just those whose number is in the layout set.
        String allFormIdEntIdMapSql =
                "select fid, fnumber, fentityid from t_meta_formdesign where fid <> fentityid  and ftype = '0'  ";
        Map<String, String> allFormIdEntIdMap =
                DB.query(DBRoute.meta, allFormIdEntIdMapSql, new ResultSetHandler<Map<String, String>>() {

                    @Override
                    public Map<String, String> handle(ResultSet rs) throws Exception {
                        Map<String, String> map = new HashMap<>(8);

                        while (rs.next()) {
                            String formId = rs.getString("fid");
                            String formNum = rs.getString("fnumber");
                            // The number filter runs in Java on each row rather than in the SQL,
                            // so every matching design row is still fetched.
                            boolean enableLayoutCheckPerm = allCheckPermLayoutNums.contains(formNum);
                            if (!enableLayoutCheckPerm) {
                                continue;
                            }

                            String entityId = rs.getString("fentityid");
                            // If two rows share a form id, the later row's entity id is kept.
                            map.put(formId, entityId);
                        }
                        return map;
                    }

                });

        // The form-to-entity map is turned into an in-memory two-column dataset so it can be
        // joined with the permission dataset.
        Algo algo = Algo.create("AllFuncPermTreeUtil.getFuncPermDS");
        List<Field> permFields = new ArrayList<>(2);
        permFields.add(new Field("formId", DataType.StringType));
        permFields.add(new Field("entityId", DataType.StringType));
        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        for (Map.Entry<String, String> entry : allFormIdEntIdMap.entrySet()) {
            builder.append(new Object[]{entry.getKey(), entry.getValue()});
        }
        DataSet formIdEntId_DS = builder.build();

        // funcPermDS is used twice: a copy goes into the join and the original goes into the
        // union.
        DataSet funcPermDS = getFuncPermDS_for_entity(algoKeyPrefix);
        // The join is on entity id, so each item of an entity is repeated once for every layout
        // form bound to that entity, with formId in the first column. For example, entity E with 2
        // items and forms F1 and F2 bound to it gives 4 extra rows.
        DataSet supplyFormPermItemFromEnt_DS = funcPermDS.copy().join(formIdEntId_DS)
                .on("funcperm_entid", "entityId").select(new String[]{"formId", "funcperm_id", "permitem_num", "permiteml_id", "permiteml_name"}).finish();
        // The union is by column position, as the trailing column list shows. In the result, the
        // first column holds an entity id for the original rows and a form id for the supplied
        // rows.
        DataSet resultDS = funcPermDS.union(supplyFormPermItemFromEnt_DS);//funcperm_entid, funcperm_id, permitem_num, permiteml_id, permiteml_name

        return resultDS;
    }

    /**
     * @return entId, entNum, name, modeltype
     */
    @SdkInternal
    public static Map<String, Map<String, Object>> getEntDesignInfo(Map<String, Object> paraMap) {
        // The cast is unchecked. A null paraMap or a missing key passes null on, and a value that
        // is not a Set fails with ClassCastException.
        Set<String> entNumNotInSet =
                (null == paraMap || null == paraMap.get("entNumNotInSet")) ? null : (Set<String>) paraMap.get("entNumNotInSet");
        return getEntDesignInfoOptimize(entNumNotInSet);
    }

    @SdkInternal
    private static Map<String, Map<String, Object>> getEntDesignInfoOptimize(Set<String> entNumNotInSet) {
        // The map is keyed by oriEntId, so a duplicate id keeps the last row read.
        Map<String, Map<String, Object>> map = new HashMap<>(256);
        Map<String, Object> infoMap = null;
        try (DataSet entDataSet = getEntityDataSetOptimize(entNumNotInSet)) {
            while (entDataSet.hasNext()) {
                Row row = entDataSet.next();
                String oriEntId = row.getString("oriEntId");
                String oriEntNum = row.getString("oriEntNum");
                String entName = row.getString("entName");
                String modeltype = row.getString("modeltype");
                infoMap = new HashMap<>();
                infoMap.put("id", oriEntId);
                infoMap.put("number", oriEntNum);
                // A blank entity name falls back to the entity number, as it does for forms.
                infoMap.put("name", StringUtils.isEmpty(entName) ? oriEntNum : entName);
                infoMap.put("modeltype", modeltype);
                map.put(oriEntId, infoMap);
            }
        }
        return map;
    }

    /**
     * @return entId, entNum, name, modeltype
     */
    @SdkInternal
    public static Map<String, Map<String, Object>> getEntDesignInfoWithNumKey(Map<String, Object> paraMap) {
        Set<String> entNumNotInSet =
                (null == paraMap || null == paraMap.get("entNumNotInSet")) ? null : (Set<String>) paraMap.get("entNumNotInSet");
        return getEntDesignInfoWithNumKeyOptimize(entNumNotInSet);
    }

    @SdkInternal
    private static Map<String, Map<String, Object>> getEntDesignInfoWithNumKeyOptimize(Set<String> entNumNotInSet) {
        // Same row mapping as getEntDesignInfoOptimize, but keyed by entity number instead of id.
        Map<String, Map<String, Object>> map = new HashMap<>(256);
        Map<String, Object> infoMap = null;
        try (DataSet entDataSet = getEntityDataSetOptimize(entNumNotInSet);) {
            while (entDataSet.hasNext()) {
                Row row = entDataSet.next();
                String oriEntId = row.getString("oriEntId");
                String oriEntNum = row.getString("oriEntNum");
                String entName = row.getString("entName");
                String modeltype = row.getString("modeltype");
                infoMap = new HashMap<>();
                infoMap.put("id", oriEntId);
                infoMap.put("number", oriEntNum);
                infoMap.put("name", StringUtils.isEmpty(entName) ? oriEntNum : entName);
                infoMap.put("modeltype", modeltype);
                // Two rows with the same number keep the last one seen.
                map.put(oriEntNum, infoMap);
            }
        }
        return map;
    }

    /**
     * 通过formNum list获取formId和app的map
     *
     * @param entityNumList
     * @return
     */
    public static Map<String, String> getAppIdByFormNum(List<String> entityNumList) {
        // The list is wrapped under the "entityNumList" key, which the map overload reads.
        Map<String, Object> paraMap = new HashMap<>(8);
        paraMap.put("entityNumList", entityNumList);
        return getAppIdByFormNum(paraMap);
    }

    public static Map<String, String> getAppIdByFormNum(Map<String, Object> paraMap) {
        // This start time is used only for the elapsed time in the debug log.
        long start = System.currentTimeMillis();
        Map<String, String> resultMap = new HashMap<>(8);
        try {
            // A null paraMap is replaced so the later put of needMoreQueryEntNumSet has a map to
            // write to. A caller's non-null map gets that key added.
            if (null == paraMap) {
                paraMap = new HashMap<>(8);
            }

            Object formNumListObj = paraMap.get("entityNumList");
            if (null == formNumListObj) {
                return resultMap;
            }

            // A value that is not a List throws ClassCastException. The catch below then returns
            // the empty result.
            List<String> formNumList = (List<String>) formNumListObj;
            if (null == formNumList || formNumList.isEmpty()) {
                return resultMap;
            }

            //[步骤1]先查询bos_formmeta，取单据对应的实体编码
            Set<String> formNumSet = new LinkedHashSet<>(formNumList);
            // LinkedHashSet removes duplicates and keeps first-seen order, so [A, B, A] becomes
            // [A, B]. Index i of formNumList then matches index i of entityNumbers.
            formNumList = new ArrayList<>(formNumSet);//去重
            final Map<String, String> formEntNumMap = getFormEntNumMap(formNumSet);//formNum:entityNum
            String[] entityNumbers = new String[formNumList.size()];
            for (int i = 0; i < formNumList.size(); i++) {
                String formId = formNumList.get(i);
                String entityTypeId = formEntNumMap.get(formId);
                if (null == entityTypeId) {
                    entityTypeId = formEntNumMap.get(formId);
                }
                // A form with no bound entity uses its own number as the entity number. Results
                // are keyed by entity number, so form A bound to entity E yields key E.
                entityNumbers[i] = StringUtils.isEmpty(entityTypeId) ? formId : entityTypeId;
            }

            //[步骤2]调用bas接口
            String[] bizAppNumbers = EntityMetadataCache.getBizAppNumbers(entityNumbers);

            log.debug("\n{}-耗时，{}ms, bizAppNumbers:{}", "getAppIdByFormNum_bizAppNumbers_info",
                    (System.currentTimeMillis() - start), Arrays.toString(bizAppNumbers));

            //[步骤3]处理查询结果，异常值放进needMoreQueryEntNumSet，以此作为查询条件再走next logic且可复用步骤1结果
            Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
            Set<String> needMoreQueryEntNumSet = new HashSet<>(8);
            for (int i = 0; i < entityNumbers.length; i++) {
                String entNum = entityNumbers[i];
                String appNumber = bizAppNumbers[i];
                // An entry is accepted only if the app number is non-empty, allAppInfo knows it,
                // and that app has a non-empty id. Anything else is queued for the metadata query.
                if (StringUtils.isNotEmpty(appNumber) && null != allAppInfo.get(appNumber)
                        && StringUtils.isNotEmpty(allAppInfo.get(appNumber).getId())) {
                    resultMap.put(entNum, allAppInfo.get(appNumber).getId());
                } else {
                    needMoreQueryEntNumSet.add(entNum);
                }
            }

            if (null == needMoreQueryEntNumSet || needMoreQueryEntNumSet.isEmpty()) {
                return resultMap;
            }

            //[步骤4]查元数据
            paraMap.put("needMoreQueryEntNumSet", needMoreQueryEntNumSet);
            Map<String, String> elseMap = getAppIdByFormNumPri(paraMap);

            resultMap.putAll(elseMap);
            return resultMap;
        } catch (Exception e) {
            // Any exception is logged, and whatever was collected up to that point is returned,
            // possibly an empty map.
            log.warn("FormHelper.getAppIdByFormNum error", e);
            return resultMap;
        }
    }

    /**
     * [注意]入参_needMoreQueryEntNumSet - 实体编码set
     * 出参_resultMap - 实体编码:所属应用id
     *
     * @param paraMap
     * @return
     */
    @SdkInternal
    public static Map<String, String> getAppIdByFormNumPri(Map<String, Object> paraMap) {
        // Result keys are the fid values of t_meta_mainentityinfo, and they are matched against
        // the entity numbers passed in.
        Map<String, String> resultMap = new HashMap<>(8);
        List<Object> paramList = new ArrayList<>(10);
        StringBuilder sb = new StringBuilder();
        sb.append("select fid, fbizappid from t_meta_mainentityinfo where 1=1 ");

        Object needMoreQueryEntNumSetObj = paraMap.get("needMoreQueryEntNumSet");
        // If the key is absent or the wrapped IN text is empty, no filter is added and every row
        // of the table is read.
        if (null != needMoreQueryEntNumSetObj) {
            Set<String> needMoreQueryEntNumSet = (Set<String>) needMoreQueryEntNumSetObj;
            String inStr = SqlUtil.wrapInParam(needMoreQueryEntNumSet.stream().map(x -> x).collect(Collectors.toSet()),
                    paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and fid in (").append(inStr).append(") ");
            }
        }

        try (DataSet ds =
                     DB.queryDataSet("FormHelper.getAppIdByFormNumPri", DBRoute.meta, sb.toString(), paramList.toArray(new Object[paramList.size()])).distinct();) {

            // The app map is built with an empty set. Each row's bizapp id is mapped to its
            // original app, and an id missing from the map gives a null value.
            Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(0));//扩展app-原始app
            while (ds.hasNext()) {
                Row row = ds.next();
                resultMap.put(row.getString("fid"), extAppOrgnlAppMap.get(row.getString("fbizappid")));
            }
        } catch (Exception e) {
            // An exception returns only the rows read before it, and nothing is logged.
            return resultMap;
        }

        return resultMap;
    }

    public static Map<String, String> getFormEntNumMap(Set<String> pFormNumSet) {
        // A null set becomes an empty one so the key can still be built. An empty set makes
        // getFormEntNumMapPri load all forms.
        pFormNumSet = null == pFormNumSet ? new HashSet<>(0) : pFormNumSet;
        Set<String> finalPFormNumSet = pFormNumSet;

        // The cache key combines the account id with the encoded set, so different accounts or
        // different sets never share an entry.
        String formNumSetStr = SHAUtil.encode(finalPFormNumSet);
        String key = String.format("%s%s%s", "FormHelper_getFormEntNumMap_",
                RequestContext.get().getAccountId(), formNumSetStr);
        // The loader runs only when the key is missing. Its map is wrapped under a fixed inner
        // key, which is read back below.
        Map<String, Map<String, String>> threadCacheMap = (Map<String, Map<String, String>>) ThreadCache.get(key, () -> {
            Map<String, Map<String, String>> map = new HashMap<>(8);
            Map<String, String> result = getFormEntNumMapPri(finalPFormNumSet);
            if (null == result) {
                return map;
            }

            map.put("FormHelper_getFormEntNumMap_", result);
            return map;
        });

        return threadCacheMap.get("FormHelper_getFormEntNumMap_");
    }


    /**
     * 获取单据编码和其绑定的实体number的映射
     *
     * @return key-formNum; value- entityNum
     */
    @NotNull
    private static Map<String, String> getFormEntNumMapPri(Set<String> pFormNumSet) {

        Map<String, String> results = new HashMap<>(8);
        QFilter[] filterArr = null;
        // A null or empty set leaves filterArr null, so every form in bos_formmeta is loaded.
        if (pFormNumSet != null && !pFormNumSet.isEmpty()) {
            filterArr = new QFilter[]{new QFilter("number", "in", pFormNumSet)};
        }
        Map<Object, DynamicObject> allFormMeta =
                BusinessDataServiceHelper.loadFromCache("bos_formmeta", "number, basedatafield", filterArr);
        if (allFormMeta == null) {
            return results;
        }

        // Entries with a null object, a blank number, no bound entity or a blank entity number are
        // skipped. Those forms are absent from the map, and getAppIdByFormNum then uses the form
        // number itself.
        for (DynamicObject dObj : allFormMeta.values()) {
            if (dObj == null) {
                continue;
            }
            String formNum = dObj.getString("number");
            if (StringUtils.isEmpty(formNum)) {
                continue;
            }

            DynamicObject entObj = dObj.getDynamicObject("basedatafield");
            if (entObj == null) {
                continue;
            }
            String entNum = entObj.getString("number");
            if (StringUtils.isEmpty(entNum)) {
                continue;
            }
            results.put(formNum, entNum);
        }

        return results;
    }

    public static Map<String, String> getFormOriEntNumMap(Set<String> pFormNumSet) {

        // Without form numbers, no query runs.
        if (null == pFormNumSet || pFormNumSet.isEmpty()) {
            return new HashMap<>(0);
        }

        try (DataSet ds = QueryServiceHelper.queryDataSet("FormHelper.getFormOriEntNumMap", "bos_formmeta",
                "number, basedatafield_id, masterid", new QFilter[]{new QFilter("number", "in", pFormNumSet)}, "");) {

            Map<String, String> formNumEntIdMap = new HashMap<>(8);
            while (ds.hasNext()) {
                Row row = ds.next();
                String number = row.getString("number");
                String entityId = row.getString("basedatafield_id");
                String masterid = row.getString("masterid");
                // A non-empty masterid takes priority over basedatafield_id as the entity id for
                // the form.
                if (StringUtils.isEmpty(masterid)) {
                    formNumEntIdMap.put(number, entityId);
                } else {
                    formNumEntIdMap.put(number, masterid);
                }
            }

            // This set of entity ids is empty only when no form matched, and then an empty map is
            // returned.
            Set<String> entIdSet = formNumEntIdMap.values().stream().collect(Collectors.toSet());
            if (null == entIdSet || entIdSet.isEmpty()) {
                return new HashMap<>(0);
            }

            try (DataSet dSet = QueryServiceHelper.queryDataSet("FormHelper.getFormOriEntNumMap", "bos_entitymeta",
                    "id, number", new QFilter[]{new QFilter("id", "in", entIdSet)}, "");) {
                Map<String, String> entIdNumMap = new HashMap<>(8);
                while (dSet.hasNext()) {
                    Row row = dSet.next();
                    entIdNumMap.put(row.getString("id"), row.getString("number"));
                }

                Map<String, String> formNumOriEntNumMap = new HashMap<>(8);
                for (Map.Entry<String, String> formNumEntId : formNumEntIdMap.entrySet()) {
                    String formNum = formNumEntId.getKey();
                    String entId = formNumEntId.getValue();
                    // Forms with a blank number or a blank entity id are left out of the result.
                    if (StringUtils.isEmpty(formNum) || StringUtils.isEmpty(entId)) {
                        continue;
                    }

                    String oriEntNum = entIdNumMap.get(entId);
                    // An entity id that is not found in bos_entitymeta maps to "" rather than
                    // being left out. The caller still sees the form, but with an empty entity
                    // number.
                    formNumOriEntNumMap.put(formNum, StringUtils.isEmpty(oriEntNum) ? "" : oriEntNum);
                }
                return formNumOriEntNumMap;
            }
        }
    }


    /**
     * 查询数据库，根据formNum，获取entityNumb
     *
     * @param formNumList
     * @return 返回查询结果
     */
    @SdkInternal
    public static Map<String, String> getEntityNumByFormNum(List<String> formNumList) {
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fnumber, b.fid");
        sb.append(" from t_meta_formdesign a");
        sb.append(" left join t_meta_mainentityinfo b on a.fentityid = b.fdentityid");
        // With a null or empty list, params stays null and no WHERE clause is added, so every form
        // design row is read.
        Object[] params = null;
        if (!CollectionUtils.isEmpty(formNumList)){
            // The query has one placeholder per element, so 3 numbers give "?,?,?".
            String formNumStr = String.join(",", Collections.nCopies(formNumList.size(), "?"));
            sb.append(" where a.fnumber in(").append(formNumStr).append(")");
            params = formNumList.toArray();
        }
        return DB.query(DBRoute.meta,sb.toString(),params,new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws Exception {
                Map<String, String> resultMap = new HashMap<>(256);
                while (rs.next()) {
                    String formNum = rs.getString("fnumber");
                    String entNum = rs.getString("fid");
                    // When the left join finds no main entity row, fid is empty and the form
                    // number is used as the value.
                    resultMap.put(formNum, StringUtils.isEmpty(entNum) ? formNum : entNum);
                }
                return resultMap;
            }
        });
    }

    /**
     * 获取所有实体名称map
     *
     * @return <entNum, entName>
     */
    @SdkInternal
    public static Map<String, String> getAllEntNumAndNameRuntimeMap() {
        Map<String, String> allEntNumAndNameMap = new HashMap<>(8);
        // The filter is null, so every entity object is loaded. Each cache key is cast to String
        // and used as the entity number.
        Map<Object, DynamicObject> loadFromCache =
                BusinessDataServiceHelper.loadFromCache("bos_entityobject", "name", null);
        for (Map.Entry<Object, DynamicObject> entry : loadFromCache.entrySet()) {
            String entNum = (String) entry.getKey();
            DynamicObject dObj = entry.getValue();
            if (dObj == null) {
                continue;
            }
            String entName = dObj.getString("name");
            allEntNumAndNameMap.put(entNum, entName);
        }
        return allEntNumAndNameMap;
    }

    /**
     * 获取单据名称 - runtime
     *
     * @param formNum
     * @return
     */
    @SdkInternal
    public static String getRuntimeFormName(String formNum) {
        String name = "";
        try {
            // The caption comes from the form config of the bound entity, not from formNum's own
            // config. Any failure, including a missing config, is logged and returns formNum.
            String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
            name = FormMetadataCache.getFormConfig(entityNum).getCaption().getLocaleValue();
        } catch (Exception e) {
            log.warn("FormHelper.getRuntimeFormName error, formNum:{}", formNum, e);
            name = formNum;
        }
        return name;
    }

    public static String getRuntimeFormName2(String formNum) {
        String name = "";
        try {
            // Unlike getRuntimeFormName, this reads formNum's own caption. Errors are logged at
            // error level, and formNum is returned.
            name = FormMetadataCache.getFormConfig(formNum).getCaption().getLocaleValue();
        } catch (Exception e) {
            log.error(e);
            name = formNum;
        }
        return name;
    }

}
