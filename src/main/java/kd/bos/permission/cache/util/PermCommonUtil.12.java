/*
 * Collects helpers that the permission cache layer calls from many places. They check super-user
 * access, read run-mode and standard black lists, get and release data mutexes, and read system
 * custom parameters with defaults. They also decide whether data-rule strict control applies to an
 * entity and load display objects for sets of ids. Most methods are independent static calls. The
 * strict-control methods build on each other: the strict-mode parameter gates the black list or
 * white list lookup, and extension plugins can then veto the result. No mutable state is shared
 * apart from the logger.
 */
package kd.bos.permission.cache.util;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.ext.IDataRuleStrictCtrlExt;
import kd.bos.permission.api.ext.IPermCtrlTypeExt;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.req.permctrltype.GetSuitableDimTypeReq;
import kd.bos.permission.model.perm.req.permctrltype.GetTreeShowFormCtrlTypeReq;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetSuitableDimTypeResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetTreeShowFormCtrlTypeResp;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Utility methods for permission caching: black lists, mutex handling,
 * system parameter checks, data rule strict control and dynamic base data lookups.
 */
public class PermCommonUtil {
    /**
     * One logger for the whole class. Mutex and property-check failures are logged as warnings,
     * and parameter and strict-control failures are logged as errors.
     */
    private static final Log logger= LogFactory.getLog(PermCommonUtil.class);
    /**
     *功能描述：校验当前用户是否为超级用户列表中的授权用户
     *@return String类型，不为空或不为""则表示当前用户无权限使用页面，
    提示为该字符串； 返回空或""，则允许当前用户使用页面
     */
    @SdkInternal
    public static String validateOpenSuperUserPage() {
        //如果列表有值 ，则需要校验当前用户是否在列表中
        Map<Long, User> userInfoMap = AdminSchemeHelper.getUserMapOfCurSchemTag(null,
                Sets.newHashSet("perm_superusercard"),
                AdminSchemeHelper.getCurEnableSchemeId());
        // There are three outcomes. A non-empty list without the current user returns a message
        // that names the allowed users. An empty list refuses everyone, administrators included.
        // Only a list that contains the current user returns the empty string.
        if (!userInfoMap.isEmpty() && !userInfoMap.containsKey(RequestContext.get().getCurrUserId())) {
            Collection<User> users = userInfoMap.values();
            StringBuilder userNamesStr = new StringBuilder();
            for (User user : users) {
                // Each user's true name is wrapped in full-width quotes and followed by the
                // enumeration comma, so every entry ends with one separator.
                userNamesStr.append('“').append(user.getFtruename()).append('”').append('、');
            }
            // This drops the last trailing separator. For two users A and B the buffer "“A”、“B”、"
            // becomes "“A”、“B”". The list is non-empty in this branch, so there is always a
            // character to remove.
            userNamesStr.deleteCharAt(userNamesStr.length() - 1);
            String globalErrorTip = ResManager.loadKDString("您无法使用该功能，只有%s才可以使用。", "PermCommonUtil_4", "bos-permission-cache", userNamesStr.toString());
            return globalErrorTip;
        } else if(userInfoMap.isEmpty()){
            // 用户列表为空   无论是超管还是用户   均校验不通过
            String globalErrorTip = ResManager.loadKDString("您无法使用该功能。", "PermCommonUtil_5", "bos-permission-cache");
            return globalErrorTip;
        }
        return "";
    }

    @SdkInternal
    public static Map<String, Set<String>> getRunModeBlackList_AppEntMap() {
        // The run-mode code selects which black-list rows apply. It is formatted straight into the
        // SQL as an integer.
        int product = RunModeServiceHelper.getRunModeCode();
        // The app number to id map is loaded once, before the query, so the row handler can turn
        // each stored app number into an app id without querying again.
        Map<String, String> appNumIdMap = AppHelper.getAllAppNumberIdMap(null);
        String  sql = String.format("SELECT FAPPNUM, FENTITYNUM FROM T_META_EntityBlackList WHERE FPRODUCT = %d", product);
        Map<String, Set<String>> result = DB.query(DBRoute.meta, sql, null, new ResultSetHandler<Map<String, Set<String>>>() {

            @Override
            public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
                // The result maps app id to the entity numbers black-listed for it under the
                // current run mode.
                Map<String, Set<String>> dataMap = new HashMap<>(8);
                while (rs.next()) {
                    String appNum = rs.getString("FAPPNUM");
                    String entityNum = rs.getString("FENTITYNUM");
                    // A row with a missing app number or entity number cannot be placed in the map
                    // and is skipped.
                    if (StringUtils.isEmpty(appNum) || StringUtils.isEmpty(entityNum)) {
                        continue;
                    }
                    String appId = appNumIdMap.get(appNum);
                    // Rows for the same app are merged into one set, so duplicate entity numbers
                    // collapse.
                    dataMap.computeIfAbsent(appId, k -> new HashSet<>(8)).add(entityNum);
                }
                return dataMap;
            }
        });

        return result;
    }

    /**
     * 获取标准应用级别黑名单
     */
    @SdkInternal
    public static List<String> getAppIdsFromStdBlackList() {
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        List<String> appIdsInBlackList = service.getAppIdBlackList();
        return appIdsInBlackList;
    }

    /**
     * 获取标准云级别黑名单
     */
    @SdkInternal
    public static List<String>getCloudIdsFromStdBlackList() {
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        List<String>cloudIds = service.getCloudIdBlackList();
        return cloudIds;
    }

    /**
    *判断是否开启实体操作服务（变量PERM_ENABLE_ENTITY_OPERSERVICE为"1"）
    * */
    public static boolean permEnableEntityOperservice(Map<String,String>variables){
        // A null or empty variable map means the service is off.
        if(null==variables||variables.isEmpty()){
            return false;
        }
        String permEnableEntityOperservice = variables.get("PERM_ENABLE_ENTITY_OPERSERVICE");
        if(StringUtils.isEmpty(permEnableEntityOperservice)){
            return false;
        }
        // Only the exact string "1" enables the service. Values such as "true" or " 1" return
        // false.
        if(Objects.equals("1",permEnableEntityOperservice)){
            return true;
        }
        return false;
    }

    public static GetBaseDataDynMapResp getBaseDataDynMap(GetBaseDataDynMapReq req) {
        PermBuilder<GetBaseDataDynMapResp> builder = PermBuilder.of(GetBaseDataDynMapResp::new);
        Set<Long> admGrpIdSet = req.getAdmGrpIdSet();
        Set<String> appIdSet = req.getAppIdSet();
        Set<String> entNumSet = req.getEntNumSet();
        Set<String> permItemIdSet = req.getPermItemIdSet();
        Set<Long> orgIdSet = req.getOrgIdSet();
        Set<Long> userIdSet = req.getUserIdSet();
        Set<String> comRoleIdSet = req.getComRoleIdSet();
        // Each lookup follows the same pattern. An empty or null id set gives an empty map with no
        // query, so callers can pass only the sets they need.
        Map<Object, DynamicObject> admGrpDynMap = CollectionUtils.isEmpty(admGrpIdSet) ? new HashMap<>(0) :
                BusinessDataServiceHelper.loadFromCache("perm_admingroup"
                        , "id, number,name, adminscheme, level, parent_id, isdomain, domain_id, longnumber",
                        new QFilter[]{new QFilter("id", "in", admGrpIdSet)});
        Map<Object, DynamicObject> appDynMap = CollectionUtils.isEmpty(appIdSet) ? new HashMap<>(0)
                : BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id, number,name",
                new QFilter[]{new QFilter("id", "in", appIdSet)});
        Map<Object, DynamicObject> entDynMap = new HashMap<>(8);
        // Entities are read with a plain load that returns an array, not from the cache. The map
        // is therefore built by hand below.
        DynamicObject[] entObjArr = CollectionUtils.isEmpty(entNumSet) ? new DynamicObject[0] :
                BusinessDataServiceHelper.load("bos_objecttype", "id, number,name",
                        new QFilter[]{new QFilter("number", "in", entNumSet)});
        for(int i = 0; i < entObjArr.length; i++){
            DynamicObject value = entObjArr[i];
            if (null!=value) {
                // Entity objects are keyed by their number string, which matches the entity
                // numbers in the request. Null array slots are skipped.
                entDynMap.put(value.getString("number"), value);
            }
        }

        Map<Object, DynamicObject> permitemDynMap = CollectionUtils.isEmpty(permItemIdSet) ? new HashMap<>(0)
                : BusinessDataServiceHelper.loadFromCache("perm_permitem", "id, number,name",
                new QFilter[]{new QFilter("id", "in", permItemIdSet)});
        Map<Object, DynamicObject> orgDynMap = CollectionUtils.isEmpty(orgIdSet) ? new HashMap<>(0) :
                BusinessDataServiceHelper.loadFromCache("bos_org", "id, number,name",
                        new QFilter[]{new QFilter("id", "in", orgIdSet)});
        Map<Object, DynamicObject> userDynMap = CollectionUtils.isEmpty(userIdSet) ? new HashMap<>(0) :
                BusinessDataServiceHelper.loadFromCache("bos_user", "id, number,name",
                        new QFilter[]{new QFilter("id", "in", userIdSet)});
        Map<Object, DynamicObject> comRoleDynMap = CollectionUtils.isEmpty(comRoleIdSet) ? new HashMap<>(0)
                : BusinessDataServiceHelper.loadFromCache("perm_role", "id, number,name",
                new QFilter[]{new QFilter("id", "in", comRoleIdSet)});

        // Each with pairs a setter with its map. The build step creates the response and applies
        // all seven maps to it, including the empty ones.
        return builder.with((resp, dynMap) -> resp.setAdmGrpDynMap(dynMap), admGrpDynMap)
                .with((resp, dynMap) -> resp.setAppDynMap(dynMap), appDynMap)
                .with((resp, dynMap) -> resp.setEntDynMap(dynMap), entDynMap)
                .with((resp, dynMap) -> resp.setPermItemDynMap(dynMap), permitemDynMap)
                .with((resp, dynMap) -> resp.setOrgDynMap(dynMap), orgDynMap)
                .with((resp, dynMap) -> resp.setUserDynMap(dynMap), userDynMap)
                .with((resp, dynMap) -> resp.setComRoleDynMap(dynMap), comRoleDynMap)
                .build();
    }

    /**
     * 字段是否为首个组织属性过滤------目前暂时只支持最简单的一级属性的判断
     * @param fieldKey 字段
     * @param allFields 全部字段
     *
     * @return true 首个组织数据过滤
     * @return false 不是首个
     */
    private static boolean ifFirstOrgProp(String fieldKey, Map<String, IDataEntityProperty> allFields) {
        try {
            // The key is split on literal dots, so "org.name" gives ["org", "name"].
            String[] arrFieldKey = fieldKey.split("\\.");
            if (arrFieldKey == null || arrFieldKey.length == 0) {
                return false;
            }
            BasedataProp property = null;
            // Only a two-part key is checked. Its first part must name a property in allFields,
            // and that property must be an organisation property. Keys of any other length return
            // false.
            if (arrFieldKey.length == 2) {// 一级属性的判断
                fieldKey = arrFieldKey[0];
                property = (BasedataProp) allFields.get(fieldKey);
                if (property == null) {
                    return false;
                }
                return property instanceof OrgProp;
            } else if (arrFieldKey.length == 3) {// TODO 下级关联属性的判断
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any failure, such as a property that cannot be cast, is logged and counted as "not
            // an org property".
            logger.warn(e);
            return false;
        }
    }

    /**
     * 字段是否为物料属性
     * @param fieldKey 字段
     * @param allFields 全部字段
     *
     * @return true 物料
     * @return false 不是物料
     */
    private static boolean ifItemClassProp(String fieldKey, Map<String, IDataEntityProperty> allFields) {
        try {
            String[] arrFieldKey = fieldKey.split("\\.");
            if (arrFieldKey == null || arrFieldKey.length == 0) {
                return false;
            }

            // Only a two-part key such as "material.number" is examined. The property named by the
            // first part decides the result.
            if (arrFieldKey.length != 2) {
                return false;
            } else {
                IDataEntityProperty property = allFields.get(arrFieldKey[0]);
                return property instanceof ItemClassProp;
            }
        } catch (Exception e) {
            logger.warn(e);
            return false;
        }
    }

    public static void releasOneMutex(String dataObjId,
                                      String operateKey,
                                      String entityKey,
                                      String groupId){
        try {
            // The batch release API expects a list of parameter maps, so a one-element list is
            // built. The key names must match what DataMutex reads.
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(1);
            Map<String, Object> requireParam = new HashMap<>(4);
            requireParam.put("dataObjId", dataObjId);
            requireParam.put("groupId", groupId);
            requireParam.put("entityKey", entityKey);
            requireParam.put("operationKey", operateKey);
            mutexRequireList.add(requireParam);
            DataMutex.create().batchRelease(mutexRequireList);
        }catch (Exception e){
            logger.warn("PermCommonUtil.releasOneMutex error.", e);
            // Any release failure is logged and then turned into a KDBizException that carries the
            // original message, so callers see a business error.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 调用通用锁加锁统一入口
     *
     * @param dataObjId       数据对象Id
     * @param dataObjNumber   数据对象编号
     * @param groupId         加锁的用户的组织id
     * @param entityNumber    加锁的实体的标识
     * @param operationKey    加锁目的
     * @param isStrict        是否严格互斥
     * @param callSource      调用源：   调用方法名称   例如：resetOrgUser
     */
    public static boolean requireOneMutex(String dataObjId, String dataObjNumber, String groupId, String entityNumber,
                                          String operationKey, boolean isStrict, String callSource) {
        try {
            MutexLockInfo lockInfo = new MutexLockInfo(dataObjId, dataObjNumber, groupId, entityNumber, operationKey, isStrict, callSource);
            // The result is the mutex service's answer. False means the lock was not granted.
            // Exceptions are not mapped to false; they are turned into KDBizException.
            return DataMutex.create().require(lockInfo);
        } catch (Exception e) {
            logger.warn("PermCommonUtil.requireOneMutex error.", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 表体单据体级权限“业务字段权限控制”是否启用
     *
     * @return true 开启
     * @return false 未开启
     */
    public static boolean hasEnabledLayoutCheckPerm() {
        return hasEnabledSomethingBySysCustomParam("bos_perm_enable_LayoutCheckPerm", false);
    }

    /**
     * 判断系统级参数项是否勾选
     * @param key 系统功能项
     * @param defaultAbleStatus 默认状态
     *
     * @return true 开启
     * @return false 未开启
     */
    public static boolean hasEnabledSomethingBySysCustomParam(String key, boolean defaultAbleStatus) {
        try {
            Set<String> set = new HashSet<>(1);
            set.add(key);
            // Only the one requested key is loaded from the parameter cache.
            Map<String, String> map = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam(set));
            boolean result = defaultAbleStatus;
            if(map != null && map.get(key) != null){
                // Boolean.parseBoolean returns true only for "true", ignoring case. Any other
                // stored text gives false, not the default.
                result = Boolean.parseBoolean(map.get(key));
            }
            return result;
        } catch (Exception e) {
            logger.error(e);
            // On failure the method always returns false, even when the default passed in is true.
            return false;
        }
    }
    /**
     * 得到系统级参数项值
     * @param key 系统功能项
     * @param defaultValue 默认值
     */
    public static String getValueBySysCustomParam(String key, String defaultValue) {
        try {
            Set<String> set = new HashSet<>(1);
            set.add(key);
            Map<String, String> map = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam(set));
            String result = defaultValue;
            if(map != null && map.get(key) != null){
                result = map.get(key);
            }
            return result;
        } catch (Exception e) {
            logger.error(e);
            // Unlike the boolean variant, a failure here falls back to the caller's default.
            return defaultValue;
        }
    }

    /**
     * 获取使用组织、业务单元、职能部门、禁止部门维度分配权限时，用户权限数据同步至基础数据最大条数
     * 系统参数Id   bos_perm_grprefvaluemaxcount
     */
    public static Integer getGrpRefValueMaxCount(){
        // A default of 10000 is used both when the parameter is unset and when it is stored empty.
        Integer defaultValue = 10000;
        String value = PermCommonUtil.getValueBySysCustomParam("bos_perm_grprefvaluemaxcount", String.valueOf(defaultValue));
        if(StringUtils.isEmpty(value)){
            return defaultValue;
        }
        // A non-numeric stored value makes Integer.valueOf throw NumberFormatException to the
        // caller.
        return Integer.valueOf(value);
    }

    /**
     * 获取表单对应实体的权限项 id
     */
    @SdkInternal
    public static Set<String> getPermissionItems(String checkPermFormNum) {
        Set<String> permissionItems = new HashSet<String>(8);
        //通过数据对象标识，获得数据对象的唯一标识
        String entityNum = FormMetadataCache.getFormConfig(checkPermFormNum).getEntityTypeId();
        // The form number is first resolved to its entity type id through the form config. The
        // permission items are then read for that entity.
        permissionItems = EntityMetadataCache.getPermissionItems(entityNum);
        return permissionItems;
    }

    /**
     * 判断表单对应实体是否控制功能权限
     */
    @SdkInternal
    public static boolean isControlFunction(String checkPermObjNum) {
        //获取数据对象的权限控制类型对象
        String entityNum = FormMetadataCache.getFormConfig(checkPermObjNum).getEntityTypeId();
        boolean isCtrlFun = EntityMetadataCache.getPermissionControlType(entityNum).isControlFunction();
        return isCtrlFun;
    }

    /**
     * 按QFilter过滤DataSet，日期值按带参数的表达式过滤
     */
    public static DataSet dateSetFilterByQfilter(DataSet ds , QFilter qFilter) {
        // A null data set or a null filter leaves the input unchanged.
        if (null != ds && null != qFilter) {
            //得到查询字段值,   根据字段值类型判断处理
            Object value = qFilter.getValue();
            //转为表达式
            String convertToAlgoExpression = qFilter.tryConvertToAlgoExpression();
            if (StringUtils.isEmpty(convertToAlgoExpression)) {
                ds = ds.filter(convertToAlgoExpression);
                return ds;
            }
            // A Date value cannot be written inline into the expression. It is therefore bound as
            // a named parameter through the helper below.
            if (value instanceof Date) {
                Map<String, Object> params = new HashMap<>(8);
                StringBuilder express = new StringBuilder();
                // Numbering starts at 1, so the first placeholder is var1.
                getMyDateConvertToAlgoExpression(express, params, qFilter, 1);
                ds = ds.filter(express.toString(), params);
                return ds;
            }
            ds = ds.filter(convertToAlgoExpression);
            return ds;
        }
        return ds;
    }

    /**
     * qfilter转表达式，值放入参数表，嵌套过滤条件以 AND 连接
     */
    private static void getMyDateConvertToAlgoExpression(StringBuilder express, Map<String, Object> params, QFilter qFilter, int varIndex) {
        String property = qFilter.getProperty();
        String cp = qFilter.getCP();
        Object value = qFilter.getValue();
        if (varIndex > 1) {
            express.append(" AND ");
        }
        String keyStr = "var" + varIndex;
        // The operator is appended with no spaces. For example, property createtime with ">="
        // gives "createtime>=var1", and var1 is bound in params.
        express.append(property).append(cp).append(keyStr);
        // For "=" the value is cast to String and parsed with the pattern yyyy-MM-dd HH:mm:ss.
        // Other operators bind the value as it is.
        if (Objects.equals("=", cp)) {
            params.put(keyStr, DateUtil.toDate((String) value, "yyyy-MM-dd HH:mm:ss"));
        }else {
            params.put(keyStr, value);
        }
        // The nested filters are walked recursively. Each non-null nested filter gets the next var
        // index and is appended after " AND ", because its index is above 1.
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        if (null == nests || nests.isEmpty()) {
            return;
        }
        Iterator<QFilter.QFilterNest> iterator = nests.iterator();
        while (iterator.hasNext()) {
            QFilter.QFilterNest qFilterNest = iterator.next();
            QFilter filter = qFilterNest.getFilter();
            if (null == filter) {
                continue;
            }
            // The index is increased before the recursive call, so the first nested filter gets
            // var2.
            varIndex++;
            getMyDateConvertToAlgoExpression(express, params, filter, varIndex);
        }
    }

    /**
     * 判断参数datarule_merge的值是否为2
     *
     * @return true datarule_merge的参数值为2  false 否则
     */
    public static boolean hasEnabledDataRuleLoadCorrect(){
        Object parameterFromCache = getParameterFromCache("datarule_merge");
        // 参数值为2时，数据规则缓存按照正确逻辑加载
        if ("2".equals(parameterFromCache)) {
            return true;
        }
        return false;
    }

    /**
     * 从DB中解析表的字段fid的值
     * 基础资料数据查询
     */
    public static Set<Long> getFidLongSet(String tableName) {
        // The table name is put straight into the SQL, so it must be non-empty and use only
        // letters, digits, '_', '.' and '#'. It must also not contain DELETE or UPDATE in any
        // case. A name such as "t_delete_log" is refused for that reason. Refused names return an
        // empty set.
        if (StringUtils.isEmpty(tableName)
                || !tableName.matches("[A-Za-z0-9_.#]+")
                || tableName.toUpperCase().contains("DELETE")
                || tableName.toUpperCase().contains("UPDATE")) {
            return new HashSet<>(0);
        }
        // Every fid value in the basedata route table is read into a set of longs.
        return DB.query(DBRoute.basedata, "select fid from " + tableName, rs -> {
            Set<Long> set = new HashSet<>(8);
            while (rs.next()) {
                set.add(rs.getLong("fid"));
            }
            return set;
        });
    }

    public static String getDataRuleStrictMode(){
        return (String) getParameterFromCache("datarule_strictmode");
    }
    /**
     * 判断是否启用了数据规则的强管控
     */
    public static boolean isEnableDataRuleStrictCtrl(){
       String parameterFromCache = getDataRuleStrictMode();
        // Mode "1" (white list) and mode "2" (black list) both enable strict control. Any other
        // value, null included, leaves it off.
        if ("1".equals(parameterFromCache) || "2".equals(parameterFromCache)) {
            return true;
        }
        return false;
    }

    public static boolean needDataRuleStrictCtrl(String entityNum) {
        // The checks go from cheapest to most costly. First the global switch, then the entity
        // number, then the metadata type, then the list lookups, and last the extension plugins.
        boolean enableDataRuleStrictCtrl = isEnableDataRuleStrictCtrl();
        if (!enableDataRuleStrictCtrl) {
            return false;
        }
        if (StringUtils.isEmpty(entityNum)) {
            return false;
        }
        try {
            // Only base data entities can be strictly controlled. A metadata lookup failure counts
            // as no strict control.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
            if (!(dataEntityType instanceof BasedataEntityType)) {
                return false;
            }
        } catch (Exception e) {
            logger.error(e);
            // 获取实体对象失败时视为无需强管控
            return false;
        }

        boolean curEntNeedStrictCtrl = false;
        String strictMode = getDataRuleStrictMode();
        // In black-list mode only entities listed in perm_drctrl_blacklist are controlled.
        if ("2".equals(strictMode)) {
            boolean inBlackList = QueryServiceHelper.exists("perm_drctrl_blacklist", new QFilter("form", "=", entityNum).toArray());
            if (inBlackList) {
                curEntNeedStrictCtrl = true;
            }
        } else if ("1".equals(strictMode)) {
            // In white-list mode every base data entity is controlled unless it is listed in
            // perm_drctrl_whitelist or is one of the three exempt forms below.
            boolean inWhiteList = QueryServiceHelper.exists("perm_drctrl_whitelist", new QFilter("form", "=", entityNum).toArray());
            Set<String> exceptFormList = new HashSet<>();
            exceptFormList.add("perm_drctrl_blacklist");
            exceptFormList.add("perm_drctrl_whitelist");
            // 白名单模式下始终不做强管控的表单
            exceptFormList.add("bos_entityobject");
            // For example, an entity that is in neither list and not exempt becomes strictly
            // controlled, while bos_entityobject never does in this mode.
            if (!inWhiteList && !exceptFormList.contains(entityNum)) {
                curEntNeedStrictCtrl = true;
            }
        }
        // 受基础数据管控的实体，由扩展插件决定是否强管控
        Boolean needbdCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNum);
        // Only entities under base-data control consult the extension plugins. A null or false
        // result from checkBaseDataCtrl keeps the list-based decision.
        if (Boolean.TRUE.equals(needbdCtrl)) {
            try
            {
                ServiceLoader<IDataRuleStrictCtrlExt> serviceLoader = ServiceLoader.load(IDataRuleStrictCtrlExt.class);
                // Plugins can only veto. If any implementation returns false, strict control is
                // turned off. With no implementations the flag stays true and the decision is
                // unchanged.
                boolean needStrictCtrl = true;
                for (IDataRuleStrictCtrlExt impl : serviceLoader) {
                    String className = impl.getClass().getName();
                    boolean extResult = impl.needStrictCtrl(entityNum);
                    // 加日志
                    try (EntityTraceSpan trace = EntityTracer.create("perm_datarulecache", "finalChangeFilter_ext")) {
                        if (trace.isRealtime()) {
                            trace.addLocaleTag("className", className);
                            trace.addLocaleTag("entityNum", entityNum);
                            trace.addLocaleTag("result", extResult);
                        }
                    }
                    // 根据结果判断
                    if (!extResult) {
                        needStrictCtrl = false;
                    }
                }
                if (!needStrictCtrl) {
                    curEntNeedStrictCtrl = false;
                }
            }catch (Exception e){
                // A plugin or loader failure is logged, and the decision already reached is kept.
                logger.error(e);
            }
        }
        return curEntNeedStrictCtrl;
    }

    public static boolean isEnableResetUsrPwd2Orgnl(){
        return isEnableSysParam("admin_resetusrpwd");
    }

    public static boolean isEnableResetUsrOrgnlPwdByEmail(){
        return isEnableSysParam("admin_resetusrpwd_email");
    }


    private static GetTreeShowFormCtrlTypeResp queryTreeShowFormCtrlType(String dimension, IPermCtrlTypeExt p) {
        // This returns null unless an extension is given, the dimension is non-empty, and the
        // extension lists that dimension among its identities. Only then is the extension asked
        // for the tree form control type.
        if(p != null){
            Set<String> extIdentitySet = p.getExtIdentitySet();
            if (StringUtils.isNotEmpty(dimension) && null != extIdentitySet && extIdentitySet.contains(dimension)) {
                GetTreeShowFormCtrlTypeReq req = new GetTreeShowFormCtrlTypeReq(dimension);
                return p.getTreeShowFormCtrlType(req);
            }
        }
        return null;
    }


    /**
     * This uses the same gate as the tree-form query. The extension is called only when it claims
     * the dimension type, and the multi-dimension flag is passed through in the request. Otherwise
     * the result is null.
     */
    private static GetSuitableDimTypeResp querySuitableDimType(String dimType, boolean multiDim, IPermCtrlTypeExt p) {
        if(p != null){
            Set<String> extIdentitySet = p.getExtIdentitySet();
            if (StringUtils.isNotEmpty(dimType) && null != extIdentitySet && extIdentitySet.contains(dimType)) {
                GetSuitableDimTypeReq req = new GetSuitableDimTypeReq(dimType, multiDim);
                return p.getSuitableDimType(req);
            }
        }
        return null;
    }

}
