/*
 * Static helpers for the permission cache that read each entity's permission control type from
 * metadata and turn it into per-entity flags: whether the entity is controlled, whether it matches
 * a dimension, and whether it shows on a dimension tree. getPermControlType queries the meta
 * database, splits the rows into batches, deserializes them in parallel on a thread pool and
 * merges the batches into one map. The flag methods instead walk the map from
 * getPermControlTypeOptimize and write "true" or "false" per entity number into maps the caller
 * supplies. Most of them return at once when that map already holds the flag_hasLoadedFromCache
 * marker. The remaining helpers cover admin access, all-user apps and their entity lists, license
 * mode, blacklisted fields, permission item lookup, SQL IN lists and forwarding of operation log
 * calls.
 */
package kd.bos.permission.cache.util;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppInfo;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.extplugin.PluginCall;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.ext.IPermCtrlTypeExt;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.model.perm.resp.permctrltype.GetTreeShowFormCtrlTypeResp;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

public class PermCommonUtil  {

    /**
     * One logger shared by every static method; failures in this class are mostly logged at warn
     * level and swallowed rather than thrown.
     */
    private static final Log logger = LogFactory.getLog(PermCommonUtil.class);

    /**
     * 从元数据中查询实体的管控类型
     * @param entNumSet 实体编码集合，为空时查询全部
     * @return Map KEY:entityNum VALUE：PermissionControlType
     */
    @SdkInternal
    public static Map<String,PermissionControlType> getPermControlType(Set<String> entNumSet){
        // Start time, used only for the elapsed-milliseconds debug line before the return.
        long start = System.currentTimeMillis();
        // The result is returned even when the query or the deserialization fails, so callers get
        // an empty or partial map rather than an exception.
        Map<String, PermissionControlType> map = new ConcurrentHashMap<>(8);
        // Stays null when the query returns no rows or throws; the isEmpty check before
        // deserialization relies on this.
        List<Map<String, String>> list = null;
        try {

            SqlBuilder sql = new SqlBuilder();
            // Only rows whose key is CtrlType and whose type equals the permission-control-type
            // meta value are read; the type is bound as a parameter.
            sql.append("select fnumber, fdata from t_meta_entity where fkey = 'CtrlType' and FTYPE = ?", RuntimeMetaType.PermissionControlType.getValue());

            // A null or empty set adds no IN clause, so every entity's control type is loaded.
            if (null != entNumSet && !entNumSet.isEmpty()) {
                sql.appendIn(" and fnumber ", entNumSet.toArray());
            }

            // try-with-resources closes the DataSet even if reading a row throws.
            try ( DataSet queryDs = DB.queryDataSet("kd.bos.permission.cache.util.PermCommonUtil.getPermControlType", DBRoute.meta, sql) ) {
                Map<String, String> oneMap = null;
                // The list is allocated only when there is at least one row, so an empty result
                // leaves it null and skips the parallel step entirely.
                if (queryDs.hasNext()) {
                    list = new ArrayList<>(2560);
                    while (queryDs.hasNext()) {
                        Row row = queryDs.next();
                        // Each row becomes a two-key map; the keys "entityNum" and "fdata" must
                        // match the ones the batch tasks read back.
                        oneMap = new HashMap<>(2);
                        String entityNum = row.getString("FNUMBER");
                        String fdata = row.getString("FDATA");
                        oneMap.put("entityNum", entityNum);
                        oneMap.put("fdata", fdata);
                        list.add(oneMap);
                    }
                }
            }
        } catch (Exception e) {
            // A query failure is logged, not rethrown; list keeps whatever it had (null or partly
            // filled) and processing continues.
            logger.warn("PermCommonUtil-getPermControlType ds error", e);
        }

        try {
            if (!CollectionUtils.isEmpty(list)) {
                // Fills map in place; nothing is returned from the helper.
                getFinalMapAndRebuildEntNumSet(list,map);
            }
        } catch (Exception e) {
            logger.warn("PermCommonUtil-getPermControlType error", e);
        }

        logger.debug("\n{}-耗时，{}ms", "getPermControlType", System.currentTimeMillis() - start);
        return map;
    }
    
    /**
     * 分批并行反序列化管控类型，结果放入map中
     * @param list 查询出的实体编码与fdata
     * @param map 输出的集合 KEY:entityNum VALUE：PermissionControlType
     * @throws Exception 
     */
    @SdkInternal
    private static void getFinalMapAndRebuildEntNumSet(List<Map<String, String>> list,
                                                       Map<String, PermissionControlType> map) throws Exception {
        try {
            // m is the number of batches, derived by SqlUtil.getBatchCount from a batch size of
            // 2000 and the row count; it sizes both the latch and the split.
            int m = SqlUtil.getBatchCount(2000,list.size());
            // Each task counts the latch down in its finally block, so await returns once every
            // task has ended, whether it succeeded or threw.
            CountDownLatch countDownLatch = new CountDownLatch(m);
            Future<Map<String,Object>> future;
            List<Future<Map<String,Object>>> futureList = new LinkedList<>();
            // Splits the rows into m sublists, one per submitted task.
            List<List<Map<String, String>>> listAvg  = ListUtil.averageAssign(list,m);
            Map<String,Object> part;
            
            for(int i = 0;i<listAvg.size();i++){
                List<Map<String, String>> schemeList  = listAvg.get(i);
                // Each batch runs as its own pool task under the
                // PERM_GETFINALMAPANDREBUILDENTNUMSET task type; schemeList is captured per
                // iteration so each task sees only its own rows.
                future = PermThreadPools.submit(new Callable<Map<String,Object>>(){
                    @Override
                    public Map<String,Object> call() throws Exception{
                        try {
                            Map<String,Object> schemeResultMap = new HashMap<>(2);
                            int schemeSize = schemeList.size();
                            // Every task writes to its own map; the maps are merged in the
                            // submitting thread afterwards, so tasks never share output state.
                            Map<String, PermissionControlType> scheme_map = new ConcurrentHashMap<>(schemeSize);
                            PermissionControlType pct = null;
                            for (Map<String, String> schemeMap : schemeList) {
                                String entityNum = schemeMap.get("entityNum");
                                String fdata = schemeMap.get("fdata");
                                // Rows with empty fdata are skipped, so such entities get no entry
                                // in the result at all.
                                if (StringUtils.isNotEmpty(fdata)) {
                                    pct = (PermissionControlType) SerializationUtils.fromJsonString(fdata, PermissionControlType.class);
                                    scheme_map.put(entityNum, pct);
                                }
                            }
                            schemeResultMap.put("scheme_map", scheme_map);
                            return schemeResultMap;
                            
                        } catch (Exception e2) {
                            logger.warn("PermCommonUtil.getFinalMapAndRebuildEntNumSet.call error.", e2);
                            // The rethrown exception reaches the submitting thread through
                            // Future.get as an ExecutionException and is caught by the outer
                            // handler.
                            throw new Exception("PermCommonUtil.getFinalMapAndRebuildEntNumSet.call error.");
                        } finally{
                            if(null != countDownLatch){
                                countDownLatch.countDown();
                            }
                        }
                    }
                }, PermTaskType.PERM_GETFINALMAPANDREBUILDENTNUMSET);
                futureList.add(future);
            }
            // Waits for all batches before reading futures, so each get below returns without
            // blocking.
            countDownLatch.await();

            //循环提交的异步线程
            for(Future<Map<String,Object>> listFuture : futureList){
                part = listFuture.get();
                Map<String,PermissionControlType> scheme_map = (Map<String,PermissionControlType>)part.get("scheme_map");
                map.putAll(scheme_map);
            }
        } catch (Exception e) {
            // Any failure is only logged; the caller continues with whatever was merged so far.
            logger.warn("PermCommonUtil.getFinalMapAndRebuildEntNumSet error", e);
        }
    }
    
    /**
     * 已废弃，返回空集合
     * @param entNumSet
     * 
     * @return 空的Map
     */
    @Deprecated
    @SdkInternal
    public static Map<String,String> getPermControlTypeStrMap(Set<String> entNumSet){
    	// Ignores its argument and returns a new empty map on every call.
    	Map<String, String> map = new HashMap<>(0);
        return map;
    }

    /**
     * 处理有实体的管控对象是否管控
     * @param dimension          参数对应维度
     * @param ifControlMap       判断是否管控的结果  key:实体编码 value:是否管控
     */
    public static void ifCtrlAndMatchDim(String dimension, Map<String, String> ifControlMap) {
        // A non-empty marker means the map was already filled from a cache, so it is left
        // untouched.
        if (StringUtils.isNotEmpty(ifControlMap.get("flag_hasLoadedFromCache"))) {//标示有效的缓存信息
            return;
        }
        Map<String, PermissionControlType> permControlTypeMap = getPermControlTypeOptimize();

        String entityNum;
        PermissionControlType permControl;
        boolean isCtrlFunction;
        String curDim;
        String ifControl;
        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            entityNum = entry.getKey();
            permControl = entry.getValue();
            // An empty control type forces "false", overwriting any value the caller had already
            // put for that entity.
            if (permControl.isEmptyObject()) {//PermissionControlType对象为空，表示新实体没有设置管控类型
                ifControlMap.put(entityNum, "false");
                continue;
            }
            // Only entities without a value are evaluated; values the caller supplied in advance
            // are kept.
            ifControl = ifControlMap.get(entityNum);
            if (StringUtils.isEmpty(ifControl)) {
                // Provisional "true", replaced below when the dimension or function check fails.
                ifControlMap.put(entityNum, "true");
                isCtrlFunction = permControl.isControlFunction();
                curDim = permControl.getDimension();//当前实体的管控维度

                // A blank or DIM_NULL control dimension is treated as DIM_ORG. Example: curDim
                // blank, function control on, dimension "DIM_ORG" keeps "true"; the same entity
                // with dimension "DIM_A" becomes "false".
                if (StringUtils.isEmpty(curDim) || "DIM_NULL".equals(curDim)) {
                    curDim = "DIM_ORG";
                }

                // With no dimension argument every evaluated entity ends as "false".
                if (StringUtils.isEmpty(dimension)) {//参数对应的管控维度为空,不加入
                    ifControlMap.put(entityNum, "false");
                } else {
                    // The provisional "true" survives only when the entity controls function
                    // permission and its dimension equals the requested one.
                    if (isCtrlFunction && ("DIM_NULL".equals(curDim) || curDim.equals(dimension))) {
                    } else {
                        ifControlMap.put(entityNum, "false");
                    }
                }
            }
        }
    }

    /**
     * 获取实体与管控对象、管控值的关系字符串
     * <br/>用于取参数管控对象、管控值
     * <br/>key：实体编码，value：管控对象、管控值
     *         <br/> 管控对象为true
     *         <br/> 内置组织为不管控，dim为false
     *         <br/> 有维度设置：功能维度为内置或者指定维度，真为true，反之false
     * @param dimension     参数对应维度
     * @return Map<String, Boolean> <br/> key：实体编码，value：管控对象、管控值
     */
    @SdkInternal
    public static Map<String, Boolean> getEntityCtrlMap(String dimension) {
        Map<String, PermissionControlType> permControlTypeMap = getPermControlTypeOptimize();
        // No control types means an empty map is returned, never null.
        if(CollectionUtils.isEmpty(permControlTypeMap)){
            return new HashMap<>(1);
        }
        Map<String, Boolean> map = new HashMap<>(permControlTypeMap.size());

        String entityNum;
        PermissionControlType permControl;
        boolean isCtrlFunction;
        String curDim;
        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            entityNum = entry.getKey();
            // Each entity defaults to TRUE and is set to FALSE by the checks below; unlike
            // ifCtrlAndMatchDim, there is no prefilled input and every entity is evaluated.
            map.put(entityNum, Boolean.TRUE);
            permControl = entry.getValue();
            if (permControl.isEmptyObject()) {//PermissionControlType对象为空，表示新实体没有设置管控类型
                map.put(entityNum, Boolean.FALSE);
                continue;
            }
            curDim = permControl.getDimension();//当前实体的管控维度
            if (StringUtils.isEmpty(curDim) || "DIM_NULL".equals(curDim)) {
                // Same DIM_ORG default as ifCtrlAndMatchDim, so an entity with no dimension
                // matches only when dimension is "DIM_ORG".
                curDim = "DIM_ORG";
            }

            if (StringUtils.isEmpty(dimension)) {//参数对应的管控维度为空
                map.put(entityNum, Boolean.FALSE);
            } else {
                isCtrlFunction = permControl.isControlFunction();
                // Example: function control on, curDim "DIM_A", dimension "DIM_A" keeps TRUE;
                // function control off, or dimension "DIM_B", gives FALSE.
                if (!(isCtrlFunction && ("DIM_NULL".equals(curDim) || curDim.equals(dimension)))) {
                    map.put(entityNum, Boolean.FALSE);
                }
            }
        }

        return map;
    }

    /**
     * 处理有实体的管控对象是否管控
     * @param ifControlMap 判断是否管控的结果  key:实体编码 value:是否管控
     */
    @SdkInternal
    public static void isControlPerm(Map<String, String> ifControlMap) {
        // Returns early when the marker shows the map was already loaded from cache.
        if (StringUtils.isNotEmpty(ifControlMap.get("flag_hasLoadedFromCache"))) {//标示有效的缓存信息
            return;
        }
        Map<String, PermissionControlType> permControlTypeMap = getPermControlTypeOptimize();
        String entityNum;
        PermissionControlType permControl;
        boolean isCtrlFunction;
        String ifControl;
        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            entityNum = entry.getKey();
            permControl = entry.getValue();
            if (permControl.isEmptyObject()) {//PermissionControlType对象为空，表示新实体没有设置管控类型
                ifControlMap.put(entityNum, "false");
                continue;
            }
            ifControl = ifControlMap.get(entityNum);
            // Only entities without a caller-supplied value are decided here; the dimension plays
            // no part, so the result is simply whether the entity controls function permission.
            if (StringUtils.isEmpty(ifControl)) {
                ifControlMap.put(entityNum, "true");
                isCtrlFunction = permControl.isControlFunction();
                if (!(isCtrlFunction)) {//不控制功能权限
                    ifControlMap.put(entityNum, "false");
                }
            }
        }
    }
    
    /**
     * 获取实体是否在维度树上显示的结果
     * @param formShowOnTreeStatusParaMap 传入的参数集合（KEY,CASE描述，VALUE,CASE描述）
     * @param formShowOnTreeStatusMap 输出的参数集合（KEY,ENTITY描述，VALUE,是否在维度树上显示 true/false）
     */
    @SdkInternal
    public static void getFormShowOnTreeStatusMap(Map<String, Object> formShowOnTreeStatusParaMap,
                                                  Map<String, String> formShowOnTreeStatusMap){
        //无入参的entForbidDataPermTreeMap，保证无影响。
        getFormShowOnTreeStatusMap(formShowOnTreeStatusParaMap, formShowOnTreeStatusMap,null);
    }
    
    /**
     * 获取实体是否在维度树上显示的结果
     * @param formShowOnTreeStatusParaMap 传入的参数集合（KEY,CASE描述，VALUE,CASE描述）
     * @param formShowOnTreeStatusMap 输出的参数集合（KEY,ENTITY描述，VALUE,是否在维度树上显示 true/false）
     * @param entForbidDataPermTreeMap 输出的参数集合（KEY,ENTITY描述，VALUE,是否被禁用数据权限。true/false）
     */
    @SdkInternal
    public static void getFormShowOnTreeStatusMap(Map<String, Object> formShowOnTreeStatusParaMap,
                                                  Map<String, String> formShowOnTreeStatusMap, Map<String, Boolean> entForbidDataPermTreeMap) {
        // Same cache marker check as the other flag methods; nothing is recomputed once the output
        // map is marked.
        if (StringUtils.isNotEmpty(formShowOnTreeStatusMap.get("flag_hasLoadedFromCache"))) {//标示有效的缓存信息
            return;
        }
        
        String dimension = (String) formShowOnTreeStatusParaMap.get("dimension");
        // Missing settings default to "0" for dimDiffHide and "1" for curDimNullShow; these are
        // the string values getFormShowOnTreeStatus compares against.
        String dimDiffHide = null == formShowOnTreeStatusParaMap.get("dimDiffHide") ? "0" : (String) formShowOnTreeStatusParaMap.get("dimDiffHide");// 管理员组织权限中的<其他组织不显示>
        String curDimNullShow = null == formShowOnTreeStatusParaMap.get("curDimNullShow") ? "1" : (String) formShowOnTreeStatusParaMap.get("curDimNullShow");// 管理员组织权限中的<内置组织显示>

        // 授权模式为【识别功能内置组织】；管理员组织权限中的<内置组织器面板可见>对应的值放入到set中
        // 不为空，则拿出来使用；为空则去获取一下。防止有调用此服务，但是上文没有获取管理员和授权设置的参数
        Set<String> permCtrlTypeNumberSet = null == formShowOnTreeStatusParaMap.get("permCtrlTypeNumberSet") ? IsoDimHelper.getPermCtrlTypeNumberSet(Sets.newHashSet("1"), null) : (Set<String>) formShowOnTreeStatusParaMap.get("permCtrlTypeNumberSet");
        Map<String, PermissionControlType> permControlTypeMap = getPermControlTypeOptimize();
        // 通过扩展点imp_treeshowformctrltype_1获取当前维度在组织面板（维度树）的集合
        GetTreeShowFormCtrlTypeResp treeShowFormCtrlTypeResp = getTreeShowFormCtrlType(dimension);
        Set<String> treeShowFormCtrlTypeSet = treeShowFormCtrlTypeResp.getDimTypeSet();
        
        Map.Entry<String, PermissionControlType> entry;
        String entityNum;
        PermissionControlType permControl;
        String formShowOnTreeStatus;
        for (Iterator<Map.Entry<String, PermissionControlType>> it = permControlTypeMap.entrySet().iterator(); it.hasNext(); ) {
            entry = it.next();
            entityNum = entry.getKey();// 实体number
            permControl = entry.getValue();// 实体对应的管控类型
            // Every entity in the control type map gets an entry, overwriting any earlier value
            // for it.
            formShowOnTreeStatus = getFormShowOnTreeStatus(entityNum, permControl, dimension, dimDiffHide, curDimNullShow, permCtrlTypeNumberSet, entForbidDataPermTreeMap, treeShowFormCtrlTypeSet);
            formShowOnTreeStatusMap.put(entityNum, formShowOnTreeStatus);
        }
    }

    /**
     * 获取树可显示的管控对象
     * <br/>imp_treeshowformctrltype_1 客户判断某一个维度+实体是否在维度树中显示时，会加入扩展点判断
     *
     * @param dimension 维度
     * @return 扩展点返回的第一个非空结果，没有时返回维度集合为空的结果
     */
    private static GetTreeShowFormCtrlTypeResp getTreeShowFormCtrlType(String dimension) {
        try {
            @SuppressWarnings("unchecked")
            PluginProxy<IPermCtrlTypeExt> pluginProxy = PluginProxy.create(null, IPermCtrlTypeExt.class, "kd.bos.permission.api.ext.IPermCtrlTypeExt", null);
            PluginCall<IPermCtrlTypeExt, GetTreeShowFormCtrlTypeResp> call = x -> x.getTreeShowFormCtrlType(dimension);
            List<GetTreeShowFormCtrlTypeResp> pluginResults = pluginProxy.callReplaceIfPresent(call);
            if (null != pluginResults && !pluginResults.isEmpty()) {
                // Null answers are dropped, so the first non-null answer wins; any exception is
                // logged and the fallback response is used.
                pluginResults.removeIf(x -> null == x);
                if (null != pluginResults && !pluginResults.isEmpty()) {
                    return pluginResults.get(0);
                }
            }
        } catch (Exception e) {
            logger.warn("PermCommonUtil.getTreeShowFormCtrlType error.", e);
        }
        // Fallback response built with null, returned when there are no extensions, only null
        // answers, or an error.
        return new GetTreeShowFormCtrlTypeResp(null);
    }
    
    /**
     * 获取当前实体是否在组织权限的维度树上显示的结果
     * @param formNum 实体number
     * @param permControl 实体对应的管控类型
     * @param dimension 当前维度
     * @param dimDiffHide 管理员组织权限中的<其他组织不显示>
     * @param curDimNullShow 管理员组织权限中的<内置组织显示>
     * @param permCtrlTypeNumberSet 管理员视角的<识别功能内置组织>
     * @param entForbidDataPermTreeMap 输出的参数集合（KEY,ENTITY描述，VALUE,是否被禁用数据权限。true/false）
     * @param treeShowFormCtrlTypeSet 组织面板管控类型
     * @return "true"-显示，"false"-不显示
     */
    @SdkInternal
    private static String getFormShowOnTreeStatus(String formNum, PermissionControlType permControl, String dimension, String dimDiffHide, String curDimNullShow, Set<String> permCtrlTypeNumberSet, Map<String, Boolean> entForbidDataPermTreeMap, Set<String> treeShowFormCtrlTypeSet) {
        // The forbid flag is recorded before any early return, so every entity gets an entry in
        // this map whether or not it is shown.
        if(null != entForbidDataPermTreeMap){// 将是否被禁用数据权限放入map中
            entForbidDataPermTreeMap.put(formNum, permControl.isForbidDataPerm());
        }
        
        // The checks run in a fixed order: no dimension, empty control type, or no function
        // control each hide the entity before its own dimension is looked at.
        if (StringUtils.isEmpty(dimension)){// 若无维度
            return "false";
        }
        if (permControl.isEmptyObject()) {//  若PermissionControlType对象为空
            return "false";
        }
        if(!permControl.isControlFunction()){//  若不控制功能权限
            return "false";
        }
        
        String dimCtrl = permControl.getDimension();// 实体对应的管控维度
        // An entity with no control dimension is shown on every tree once it passes the checks
        // above.
        if (StringUtils.isEmpty(dimCtrl)){// 默认是true
            return "true";
        }
        
        // 当前维度为组织，且管控维度在管理员的识别功能内置组织集合中，按照管理员的设置判断是否可以显示在权限树上
        if (Objects.equals("DIM_ORG", dimension) && permCtrlTypeNumberSet != null && permCtrlTypeNumberSet.contains(dimCtrl)) {
            if (Objects.equals("1", curDimNullShow) && "DIM_NULL".equals(dimCtrl)) {// 内置组织显示，且维度设置为内置组织
                return "true";
            }
            if (Objects.equals("0", curDimNullShow) && "DIM_NULL".equals(dimCtrl)) {// 内置组织不显示，且维度设置为内置组织
                return "false";
            }
            if (Objects.equals("1", dimDiffHide) && !(dimCtrl.equals(dimension))) {// 其他组织不显示，且管控维度与当前维度不同
                return "false";
            }
        }else{
            // imp_treeshowformctrltype_1 客户判断某一个维度+实体是否在维度树中显示时，会加入扩展点判断
            if (null != treeShowFormCtrlTypeSet && !treeShowFormCtrlTypeSet.contains(dimCtrl)){
                return "false";
            }
            if ("DIM_NULL".equals(dimCtrl)){// 维度设置为内置组织
                return "true";
            }
            // Outside the admin branch, a differing dimension is always hidden, whatever
            // dimDiffHide says.
            if (!(dimCtrl.equals(dimension))) {// 其他组织不显示
                return "false";
            }
        }
        return "true";
    }
    
    /**
     * 若用户不是管理员并且也不是宇宙超级管理员就不能访问
     * @param e
     */
    public static void showMesIfUserIsNotAdmin(PreOpenFormEventArgs e) {
        // The check uses the current request's user; the form is cancelled only when that user
        // passes neither the admin check nor isCosmicUser.
        long userId = RequestContext.get().getCurrUserId();

        boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);
        boolean isCosmic = PermCommonUtil.isCosmicUser(userId);

        if (!isAdmin & !isCosmic) {
            e.setCancel(true);
            // The cancel message comes from ConstantsHelper, so the user sees a reason rather than
            // a silently blocked form.
            e.setCancelMessage(ConstantsHelper.getAdminCannotUseDesc());
        }
    }
    
    /**
     *  判断实体是否属于系统应用 && 是不是在检查列表基础数据白名单中
     * @param appId KD应用ID
     * @param entityNum 实体ID
     * @return 如果只有某个实体是授权列表基础数据白名单，则返回false，其他返回true
     */
    @SdkInternal
    public static  boolean  checkPermInAllUserApp(String appId , String entityNum){
        boolean isAllUserApp =false;
        // 若应用id为空，则根据实体编码获取
        if (StringUtils.isEmpty(appId)) {
            // A blank appId is resolved from the entity number before the app lookup.
            appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
        }
        // 全平台应用从应用信息报文中获取
        try {
            // App info from metadata is tried first; any exception there falls back to asking
            // BizAppServiceHelp directly.
            AppInfo appInfo = AppHelper.getMetaAppInfo(appId);
            isAllUserApp = appInfo.isAllUserApp();
        } catch (Exception e) {
            isAllUserApp = BizAppServiceHelp.isAllUserApp(appId);
        }
        if (isAllUserApp) {
            // Example: app A is all-user with listed entity e1; checking e1 returns false,
            // checking e2 returns true. A non-all-user app always returns false.
            Map<String, List<String>> checkPermAllUserAppEntMap = getCheckPermAllUserAppEntMap();
            List<String> checkPermEntNums = checkPermAllUserAppEntMap.get(appId);
 
            // 如果只有某个实体是授权列表基础数据白名单，则返回false，其他返回true
            if(checkPermEntNums == null || checkPermEntNums.isEmpty() || !checkPermEntNums.contains(entityNum)){
                return true;
            }
            
        }
        return false;
    }
    
    /**
     * 判断权限项id是否有效
     * @param permItemId
     * @return 能从缓存中加载到权限项时为true
     */
    @SdkInternal
    public static boolean isValidPermItemId(String permItemId) {
        DynamicObject permItemObj = null;
        try {
            // Loads only the id field from the cache; any exception is logged and treated as an
            // invalid id.
            permItemObj = BusinessDataServiceHelper.loadSingleFromCache(permItemId, "perm_permitem", "id");
        } catch (Exception e) {
            logger.warn("PermCommonUtil.isValidPermItemId() occur Exception!", e);
            return false;
        }
        boolean result = permItemObj != null;
        if (!result) {
            logger.warn("PermCommonUtil.isValidPermItemId(): permItemId is not valid !");
        }
        return result;
    }

    /**
     * 已废弃，返回空集合
     * @return
     */
    @Deprecated
    @SdkInternal
    public static  Map<String,Map<String,List<String>>> getImplCfgCtrlAppList(){
        // Returns a fresh empty map on every call; no configuration is read.
        return new HashMap<>(8);
    }
    
    /**
     * 已废弃，返回空集合
     * @return
     */
    @Deprecated
    @SdkInternal
    public static  Map<String,Object>  getImpleConfigBlack(){
    	// Returns a fresh empty map on every call; the initial capacity has no effect on content.
    	return new HashMap<>(88);
    }
    
    /**
     * 根据String类型的参数来获取  ‘1’，'2’ 类型
     * @param params
     * @return
     */
   @SdkInternal
    public  static String getInSqlExprByStrParam(List<String> params) {
        // Builds a quoted, comma-separated list. Example: ["a", "b'c"] gives 'a','b''c'. A null
        // element becomes 'null', because StringBuilder appends the text null.
        if (! CollectionUtils.isEmpty(params)) {
            StringBuilder sb = new StringBuilder();
            for (String param : params) {
                // 单引号转义，避免拼接出的SQL被注入
                sb.append('\'').append(param == null ? null : param.replace("'", "''")).append('\'').append(',');
            }
            // 若大于1，则删掉最后1位
            if (sb.length() > 1) {
                // Removes the trailing comma; a non-empty list always yields at least three
                // characters, so this always runs.
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        }
        // 参数为空时返回空字符串
        return "";
    }
   

    /**
     * Returns the distinct app ids from t_perm_alluserappent, or an empty list when the query
     * fails.
     */
    @SdkInternal
    public static List<String> getCheckPermAllUserAppIdList(){
        List<String> result = new ArrayList<>(8);
        try {
            String sql = "select distinct fappid from t_perm_alluserappent";
            // The result handler replaces the default list only when the query completes.
            result = DB.query(DBRoute.permission,sql,resultSet->{
                List<String> resultList = new ArrayList<>(16);
                while (resultSet.next()){
                    resultList.add(resultSet.getString("fappid"));
                }
                return resultList;
            });
        }catch (Exception e){
            // Errors are logged and the empty default is returned.
            logger.warn(e);
        }
        return result;
    }

    /**
     * 全平台应用所有实体
     * @return
     */
    @SdkInternal
    public static Set<String> getCheckPermAllUserEntNumSet(){
        Set<String> result = new HashSet<>(8);
        try {
            String sql = "select distinct fentitynum from t_perm_alluserappent";
            // Collects distinct entity numbers from every all-user app; on failure the empty
            // default set is returned.
            result = DB.query(DBRoute.permission, sql, resultSet -> {
                Set<String> set = new HashSet<>(8);
                while (resultSet.next()) {
                    set.add(resultSet.getString("fentitynum"));
                }
                return set;
            });
        }catch (Exception e){
            logger.warn(e);
        }
        return result;
    }
    /**
     * 全平台应用：应用与实体Map
     * @return
     */
    @SdkInternal
    public static Map<String, List<String>> getCheckPermAllUserAppEntMap(){
        Map<String, List<String>> resultList = new HashMap<>(8);
        try {
            // Reads every perm_alluserappent record from the cache, with no filter.
            Map<Object, DynamicObject> allUserAppEntMap = BusinessDataServiceHelper.loadFromCache("perm_alluserappent",null);
            for (DynamicObject dObj : allUserAppEntMap.values()) {
                // Null records and records with a blank app or entity id are skipped and never
                // create a map key.
                if (dObj == null) {
                    continue;
                }
                String appId = dObj.getString("app_id");
                if (StringUtils.isEmpty(appId)) {
                    continue;
                }
                String entityNum = dObj.getString("entity_id");
                if (StringUtils.isEmpty(entityNum)) {
                    continue;
                }
                // Groups entity numbers under their app id; duplicates are kept because lists are
                // used.
                resultList.computeIfAbsent(appId, k -> new ArrayList<>()).add(entityNum);
            }
        } catch (Exception e) {
            // If loading fails partway, the groups built before the failure are still returned.
            logger.warn(e);
        }
        return resultList;
    }
    /**
     * 判断是否使用单组织
     * @return boolean    true-单组织
     */
    @SdkInternal
    public static boolean isSingleOrg() {
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        // Single-org mode is decided solely by the license service.
        return licenseService.isSingleOrgManageMode();
    }
    
    /**
     * 从产品配置中心获取当前实体对应的标准黑名单字段
     * @param formNum 当前实体
     * @return
     */
    @SdkInternal
    public static List<String> getFieldKeysFromStdBlackList(String formNum) {
        // 从产品配置中心获取相关配置
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        // The field keys are returned as the product setting service supplies them.
        List<String> fieldKeys = service.getFormDisVisitField(formNum);
        return fieldKeys;
    }

    /**
     * 判断许可模式类型是否为Galaxy模式（2或4）
     * @return true-是  false-否
     */
    public static boolean isGalaxyProduct() {
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        int modelType = licenseService.getModeType();
        // Only license mode types 2 and 4 count; every other value returns false.
        boolean isGalaxyMode = (modelType == 2) || modelType == 4;
        return isGalaxyMode;
    }
    
    /**
     * 判断是否开启或关闭标准黑名单配置
     * @return
     */
    @SdkInternal
    public static boolean isEnableProductSetting() {
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        int modelType = licenseService.getModeType();
        // True for every license mode except 3, including modes 2 and 4.
        boolean result = modelType != 3;

        return result;
    }

    /**
     * 记录操作日志，ip取当前登录ip
     * @param opName
     * @param opDescription
     * @param bizObjID
     * @param operationTime
     */
    @Deprecated
    @SdkInternal
    public static void addLog(String opName, String opDescription, String bizObjID, Date operationTime) {
        // Fills the IP from the current request's login IP, then delegates to the overload that
        // takes an IP.
        addLog(opName,opDescription,bizObjID,operationTime,RequestContext.get().getLoginIP());
    }

    /**
     * 记录操作日志，应用编码为空
     * @param opName
     * @param opDescription
     * @param bizObjID
     * @param operationTime
     * @param ip
     */
    @Deprecated
    @SdkInternal
    public static void addLog(String opName, String opDescription, String bizObjID, Date operationTime,String ip) {
        // Passes an empty app number to the six-argument overload.
        addLog(opName,opDescription,bizObjID,operationTime,ip,"");
    }

    /**
     * 记录操作日志
     * @param opKey
     * @param opDescription
     * @param bizObjID
     * @param operationTime
     * @param ip
     * @param appNum
     */
    @Deprecated
    @SdkInternal
    public static void addLog(String opKey, String opDescription, String bizObjID, Date operationTime, String ip,String appNum) {
        // Forwards to the thirteen-argument overload: opKey and bizObjID go in the leading
        // positions, opDescription, operationTime, ip and appNum in the trailing ones, and null
        // everywhere else.
        addLog(opKey,null,bizObjID,null,null,null,null,null,null,opDescription,operationTime,ip,appNum);
    }

}
