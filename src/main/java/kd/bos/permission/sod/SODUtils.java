/*
 * Holds the shared constants and static helpers behind permission-conflict (SOD) risk scanning: it
 * refreshes permission-item data, resolves display text for records along dotted property paths,
 * turns JSON filter conditions into QFilters, opens bill and list pages, and loads rules. Scan
 * jobs follow a fixed path. addPermSodTask(plugin, ...) first registers a job id in a per-account
 * registry, then dispatches a realtime job whose close event is handled by taskClosedCallBack,
 * which may send a message through sendMessage. The registry is a JSON map from job id to start
 * millis, kept in the distributed CACHE. Every read-modify-write of it runs under one distributed
 * lock, and removePermSodTask(jobId) frees a slot.
 */
package kd.bos.permission.sod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import kd.bos.base.utils.IBaseCallbackHandler;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.IMessageCenterService;

/**
 * SOD工具类
 */
public class SODUtils {

    private static final Log log = LogFactory.getLog(SODUtils.class);

    public static final String ID_SPLIT = ",";
    public static final String NAME_SPLIT = ".";
    public static final String NAMES_SPLIT = "/";
    /**
     * Escaped dot used as a regex for String.split, since a bare "." would match every character
     * and leave no segments.
     */
    public static final String PROPERTY_SPLIT = "\\.";
    public static final String NUMBER_SPLIT = "-";

    /**
     * 云
     */
    public static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
    /**
     * 业务应用
     */
    public static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    /**
     * Bos实体
     */
    public static final String BOS_OBJECTTYPE = "bos_objecttype";
    /**
     * 角色
     */
    public static final String PERM_ROLE = "perm_role";
    /**
     * 用户角色
     */
    public static final String PERM_USERROLE_MULTYPE = "perm_userrole_multype";
    /**
     * 用户组角色
     */
    public static final String PERM_USRGRPROLE = "perm_usrgrprole";
    /**
     * 业务角色
     */
    public static final String PERM_BUSIROLE = "perm_busirole";
    /**
     * 用户业务角色
     */
    public static final String PERM_USERBIZROLE = "perm_userbizrole";
    /**
     * 用户组业务角色
     */
    public static final String PERM_USRGRPBUSIROLE = "perm_usrgrpbusirole";
    /**
     * 功能权限
     */
    public static final String PERM_FUNCTIONPERM = "perm_functionperm";
    /**
     * 功能权限项
     */
    public static final String PERM_FUNCTIONPERMQUERY = "perm_functionpermquery";
    /**
     * SOD规则分组
     */
    public static final String PERM_SOD_RULE_GROUP = "perm_sod_rulegroup";
    /**
     * SOD规则
     */
    public static final String PERM_SOD_RULE = "perm_sod_rule";
    /**
     * SOD方案
     */
    public static final String PERM_SOD_PLAN = "perm_sod_plan";
    /**
     * 风险报告
     */
    public static final String PERM_SOD_REPORT = "perm_sod_report";
    /**
     * 风险报告详情
     */
    public static final String PERM_SOD_REPORTDETAIL = "perm_sod_reportdetail";
    /**
     * 风险报告处置记录
     */
    public static final String PERM_SOD_RESULTCONFIRM = "perm_sod_resultconfirm";
    /**
     * 风险删除确认
     */
    public static final String PERM_SOD_REPORTDELETECONF = "perm_sod_reportdeleteconf";
    /**
     * 权限项
     */
    public static final String PERM_PERMITEM = "perm_permitem";
    /**
     * 用户组
     */
    public static final String USER_GROUP = "usergroup";
    /**
     * 用户组成员信息
     */
    public static final String BOS_USERGROUPSTAFF = "bos_usergroupstaff";
    /**
     * 超级用户账号
     */
    public static final String PERM_SUPERUSER = "perm_superuser";
    public static final String PERM_ADMINGROUPFUNPERM = "perm_admingroupfunperm";
    /**
     * 用户个人组织关联表
     */
    public static final String PERM_USERADMINGROUP = "perm_useradmingroup";
    /**
     * 角色个人组织权限项关联表
     */
    public static final String PERM_ROLEFUNCPERM = "perm_rolefuncperm";
    /**
     * 用户个人组织功能权限
     */
    public static final String PERM_USERPERMDETAIL = "perm_userpermdetail";
    /**
     * 禁用功能权限表
     */
    public static final String PERM_DISFUNPERM = "perm_disfunperm";

    /**
     * 基础属性：主项
     */
    public static final String MAIN_ITEM = "mainitem";
    /**
     * 基础属性：主项名称
     */
    public static final String MAIN_ITEM_NAME = "mainitemname";
    /**
     * 基础属性：排斥项
     */
    public static final String MUTEX_ITEM = "mutexitem";
    /**
     * 基础属性：实体类型编码
     */
    public static final String ENTITY_TYPE = "entitytype";
    /**
     * 基础属性：实体类型编码
     */
    public static final String ENTITY_TYPE_ID = "entitytypeid";
    /**
     * 基础属性：权限项
     */
    public static final String PERM_ITEM = "permitem";
    /**
     * 基础属性：云
     */
    public static final String BIZCLOUD = "bizcloud";
    /**
     * 基础属性：云
     */
    public static final String CLOUD = "cloud";
    /**
     * 基础属性：业务应用
     */
    public static final String BIZAPP = "bizapp";
    /**
     * 基础属性：业务应用
     */
    public static final String BIZAPPID = "bizappid";
    /**
     * 基础属性：应用
     */
    public static final String APP = "app";
    /**
     * 基础属性：应用
     */
    public static final String APP_NAME = "appname";
    /**
     * 基础属性：权限项启用状态
     */
    public static final String ITEM_ENABLE = "itemenable";
    /**
     * 基础属性：事件
     */
    public static final String EVENT = "event";
    /**
     * 基础属性：是否已刷新权限项
     */
    public static final String IS_PERMITEM_REFRESHED = "isPermItemRefreshed";
    /**
     * 基础属性：规则
     */
    public static final String RULE = "rule";
    /**
     * 基础属性：实体编码
     */
    public static final String ENTITY_NAME = "entityname";
    /**
     * 基础属性：规则的排斥资源
     */
    public static final String ENTRYENTITY_MUTEXITEM = "entryentity.mutexitem";

    /**
     * 运行状态
     */
    public static final String RUN_STATUS = "runstatus";
    /**
     * 运行模式
     */
    public static final String START_MODE = "startmode";
    /**
     * 风险项
     */
    public static final String RISK = "risk";
    /**
     * 风险项ID，不是名称
     */
    public static final String RISK_ID = "riskid";
    /**
     * 冲突的分类
     */
    public static final String RISK_TYPE = "risktype";
    /**
     * 处置类型
     */
    public static final String CTRL_TYPE = "ctrltype";
    /**
     * 处置对象
     */
    public static final String CTRL_OBJECT = "ctrlobject";
    /**
     * 方案
     */
    public static final String PLAN = "plan";
    /**
     * 权限风险扫描任务的标识
     */
    public static final String PERMSODTASK_ACTIONID = "PermSodTask";

    public static final long DEFAULT_PLAN_ID = 1900792842033976320L;
    public static final String DEFAULT_PLAN_NUMBER = "RP-00000000";

    /**
     * 含子组织
     */
    public static final String INCLUDE_SUB_ORG = "includesuborg";

    /**
     * 权限结构树的标识
     */
    public static final String SOD_GROUP = "sodGroup";

    /**
     * 权限结构树是否查询规则
     */
    public static final String SOD_GROUP_RULE = "sodGroupRule";

    /**
     * 冲突报告过期参数
     */
    public static final String SOD_REPORT_EXPIRE = "sodreportexpire";

    /**
     * 冲突方案里是否展示冲突过期标识
     */
    public static final String SOD_REPORT_PLAN_EXPIRE = "sodreportplanexpire";

    /**
     * 冲突方案表单是否展示冲突报告标识
     */
    public static final String SHOW_REPORT = "showreport";

    /**
     * 权限冲突扫描任务展示任务的消息内容
     */
    public static final String PERM_SOD_TASK_SHOW_MESSAGE = "permSodTaskShowMessage";

    /**
     * All members are static, so the private constructor only blocks instantiation.
     */
    private SODUtils() {

    }

    /**
     * 权限项升级
     *
     * @param forceRefresh 是否强制刷新
     */
    public static void permItemUpgrade(boolean forceRefresh) {
        // Delegates with no entity id, and then with no app number, so a single three-argument
        // overload does the work.
        permItemUpgrade(forceRefresh, null);
    }

    /**
     * 权限项升级
     *
     * @param forceRefresh 是否强制刷新
     * @param entityId     实体标识
     */
    public static void permItemUpgrade(boolean forceRefresh, String entityId) {
        permItemUpgrade(forceRefresh, entityId, null);
    }

    /**
     * 权限项升级
     *
     * @param forceRefresh 是否强制刷新
     * @param entityId     实体标识
     * @param appNumber    业务应用编码
     */
    public static void permItemUpgrade(boolean forceRefresh, String entityId, String appNumber) {
        // Any exception from the upgrade is logged as a warning and swallowed, so callers get no
        // signal that the refresh failed.
        try {
            new FuncPermQueryUpgrade().execute(forceRefresh, entityId, appNumber);
        } catch (Exception e) {
            log.warn("更新功能权限项数据发生异常。", e);
        }
    }

    /**
     * 根据指定字段获取数据的显示文本。
     * 如果字段列表不包含name，把各字段的显示文本用"."连接后放入name。
     *
     * @param entity    单据标识
     * @param ids       单据ID
     * @param fields    需要获取的字段，如权限项规则实体字段主项/排斥项。
     * @param isSetup   是否只查询已启用的数据。true为只查询已启用的数据，false为查询全部数据
     * @return <单据ID,<指定字段,字段显示值>>。基础资料字段的显示值为其名称属性的值。
     */
    public static Map<String, Map<String, Object>> getItemNames(String entity, Collection<Object> ids, List<String> fields, boolean isSetup) {
        // An empty id or field collection skips the query and returns an empty mutable map.
        if (CollectionUtils.isEmpty(ids) || CollectionUtils.isEmpty(fields)) {
            return new HashMap<>(0);
        }
        QFilter itemFilter = new QFilter("id", "in", ids);
        // With isSetup the id filter is narrowed by enable = true, so disabled records are absent
        // from the result.
        if (isSetup) {
            itemFilter = itemFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        }
        QFilter[] itemFilters = new QFilter[]{itemFilter};
        // Field paths are joined into one select list, e.g. ["mainitem.name","number"] becomes
        // "mainitem.name,number".
        StringJoiner selectProperties = new StringJoiner(",");
        fields.forEach(p -> selectProperties.add(p));
        DynamicObject[] objArr;
        try {
            // A load failure is logged and yields an empty map, the same as finding no records.
            objArr = BusinessDataServiceHelper.load(entity, selectProperties.toString(), itemFilters);
        } catch (Exception e) {
            log.warn(entity + "-" + selectProperties + "：查询失败。", e);
            return new HashMap<>(0);
        }
        Map<String, Map<String, Object>> pkItemValueMap = new HashMap<>(objArr.length);
        // When "name" is not requested, a synthetic "name" entry is built from every field's
        // display text joined by "."; a null value contributes an empty segment.
        boolean containsNameProperty = fields.contains("name");
        for (DynamicObject obj : objArr) {
            String pk = obj.getPkValue().toString();
            Map<String, Object> valueMap = new HashMap<>(fields.size());
            pkItemValueMap.put(pk, valueMap);
            StringJoiner names = containsNameProperty ? null : new StringJoiner(SODUtils.NAME_SPLIT);
            for (String propName : fields) {
                // Each field path is split into segments, e.g. "mainitem.entitytype" becomes
                // ["mainitem","entitytype"], and resolved from segment 0.
                String value = getItemNames(obj, propName.split(PROPERTY_SPLIT), 0);
                valueMap.put(propName, value);
                if (names != null) {
                    names.add(value == null ? "" : value);
                }
            }
            if (!containsNameProperty) {
                // Stores the joined text under "name": the values in field order,
                // e.g. "A.B" for main item A and mutex item B.
                valueMap.put("name", names.toString());
            }
        }
        return pkItemValueMap;
    }

    /**
     * Walks one path segment per call, recursing into referenced DynamicObjects, and returns ""
     * rather than null for gaps such as unknown properties or empty values.
     */
    private static String getItemNames(DynamicObject obj, String[] propNames, int i) {
        DynamicObjectType dynamicObjectType = obj.getDynamicObjectType();
        // Reached when the path ends on a reference, e.g. "mainitem" alone, so the referenced
        // record's name stands for it.
        if (i >= propNames.length) {
            //已到属性尾部，取基础资料的名称属性，没有则取name
            String nameProperty = null;
            // Base data types may declare their own name property; all other types fall back to
            // "name".
            if (dynamicObjectType instanceof BasedataEntityType) {
                BasedataEntityType basedataEntityType = (BasedataEntityType) dynamicObjectType;
                nameProperty = basedataEntityType.getNameProperty();
            }
            try {
                return obj.getString(nameProperty == null ? "name" : nameProperty);
            } catch (Exception e) {
                log.warn(dynamicObjectType.getName() + "：获取名称属性发生异常。", e);
                return "";
            }
        }
        String property = propNames[i];
        DynamicProperty dynamicProperty = dynamicObjectType.getProperty(property);
        //数据可能是脏数据
        if (dynamicProperty == null) {
            return "";
        }
        Object value = obj.get(property);
        if (value instanceof DynamicObject) {
            // ++i moves to the next segment before descending into the referenced object.
            return getItemNames((DynamicObject) value, propNames, ++i);
        } else if (value instanceof ILocaleString) {
            // Localized text returns the value for the current locale.
            return ((ILocaleString) value).getLocaleValue();
        } else if (value == null) {
            return "";
        }
        // Bill status fields store a code, which is mapped to its status name; an unknown code or
        // a missing name returns the raw code.
        if (dynamicProperty instanceof BillStatusProp) {
            //单据状态返回状态值对应的显示文本
            BillStatusProp statusProp = (BillStatusProp) dynamicProperty;
            String strValue = value.toString();
            BillStatusProp.StatusItemPro statusItem = statusProp.getStatusItem(strValue);
            if (statusItem == null) {
                return strValue;
            }
            LocaleString statusName = statusItem.getStatusName();
            return statusName == null ? strValue : statusName.getLocaleValue();
        }
        return value.toString();
    }

    /**
     * @param entityNumber 实体标识
     * @param filter       过滤条件
     * @return QFilter
     */
    public static QFilter filterBuild(String entityNumber, String filter) {
        // A blank filter returns null, meaning no restriction, so callers must handle a null
        // QFilter.
        if (StringUtils.isBlank(filter)) {
            return null;
        }
        try {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            // The JSON filter is parsed into a FilterCondition and built against the entity's
            // metadata; any failure, such as bad JSON or an unknown entity, is logged and returns
            // null, the same result as a blank filter.
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
            filterBuilder.buildFilter();
            return filterBuilder.getQFilter();
        } catch (Exception e) {
            log.warn(entityNumber + "：转换过滤条件发生异常--" + filter, e);
            return null;
        }
    }

    /**
     * @return 实体主键属性
     */
    public static ISimpleProperty getPrimaryKeyProp(String mainEntity) {
        MainEntityType dataEntityType;
        try {
            // Missing metadata and lookup exceptions both give null, so callers must check before
            // use.
            dataEntityType = EntityMetadataCache.getDataEntityType(mainEntity);
            if (dataEntityType == null) {
                return null;
            }
        } catch (Exception e) {
            log.warn(mainEntity + "：获取主键属性发生异常。", e);
            return null;
        }
        return dataEntityType.getPrimaryKey();
    }

    /**
     * 运行权限风险分析任务
     *
     * @param plugin 插件实例，即可以从哪个插件启动任务
     * @param planId 方案ID
     */
    public static String addPermSodTask(AbstractFormPlugin plugin, long planId) {
        // Wraps the single plan id so both overloads share one dispatch path.
        List<Long> planIds = new ArrayList<>(1);
        planIds.add(planId);
        return addPermSodTask(plugin, planIds);
    }

    /**
     * 运行权限风险分析任务
     *
     * @param plugin  插件实例，即可以从哪个插件启动任务
     * @param planIds 方案ID集合
     */
    public static String addPermSodTask(AbstractFormPlugin plugin, Collection<Long> planIds) {
        // Null plugin or empty ids are logged and return null, the same value a successful
        // dispatch returns.
        if (plugin == null || CollectionUtils.isEmpty(planIds)) {
            log.warn("添加SOD扫描任务失败：plugin{}planIds{}。", plugin, planIds);
            return null;
        }
        IFormView view = plugin.getView();
        if (view == null) {
            log.warn("添加SOD扫描任务失败：视图对象为空。");
            return null;
        }
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // 登记任务，超过同时运行的任务数限制时返回错误信息
        String jobId = UUID.randomUUID().toString();
        String errorMessage = SODUtils.addPermSodTask(jobId);
        if (errorMessage != null) {
            // The tip is shown unless the form's custom params set the show-message flag to false;
            // the error text is returned either way.
            if ((Boolean) formShowParameter.getCustomParams().getOrDefault(PERM_SOD_TASK_SHOW_MESSAGE, Boolean.TRUE)) {
                view.showTipNotification(errorMessage);
            }
            return errorMessage;
        }
        //任务信息
        JobInfo jobInfo = new JobInfo();
        String appId = formShowParameter.getAppId();
        // Falls back to app "secm" when the hosting form carries no app id.
        appId = appId == null ? "secm" : appId;
        jobInfo.setAppId(appId);
        jobInfo.setJobType(JobType.REALTIME);
        long userId = RequestContext.get().getCurrUserId();
        jobInfo.setRunByUserId(userId);
        // Job number combines action id, user id and job id, e.g. "PermSodTask-1001-<uuid>".
        String number = PERMSODTASK_ACTIONID + "-" + userId + "-" + jobId;
        jobInfo.setNumber(number);
        jobInfo.setName(ResManager.loadKDString("权限风险扫描", "SODUtils_1", "bos-permission-cache"));
        jobInfo.setId(jobId);
        // The task class is named by string; its params carry the plan id collection under "id"
        // and start mode "0".
        jobInfo.setTaskClassname("kd.bos.permission.service.sod.PermSodTask");
        //方案ID为任务的参数
        Map<String, Object> params = new HashMap<>(4);
        params.put("id", planIds);
        params.put(START_MODE, "0");
        jobInfo.setParams(params);
        jobInfo.setRunByLang(RequestContext.get().getLang());
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("扫描执行进度", "SODUtils_2", "bos-permission-cache"));
        //关闭时执行回调
        jobFormInfo.setCloseCallBack(new CloseCallBack(plugin, PERMSODTASK_ACTIONID));
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName("kd.bos.permission.formplugin.sod.PermSodTaskClick");
        // Passes the parent page id to the job form as customPageId.
        jobFormInfo.getParams().put("customPageId", formShowParameter.getParentPageId());
        JobForm.dispatch(jobFormInfo, plugin.getView());
        // Null here means the job was dispatched.
        return null;
    }

    /**
     * 登记运行中的任务，确保同时最多只能运行指定个SOD分析任务，超时的数据删除。
     *
     * @param jobId 任务ID
     * @return 错误信息，添加成功时为null
     */
    public static String addPermSodTask(String jobId) {
        // A null id registers nothing and returns null, indistinguishable from success.
        if (jobId == null) {
            return null;
        }
        // The whole read, purge, check and write runs inside the distributed lock, so
        // registrations on different nodes cannot overwrite each other's map.
        return (String) lockPermSodTask(params -> {
            String cacheKey = getPermSodTaskLimitKey();
            Map<String, Long> taskTimeCacheMap = getPermSodTask(cacheKey);
            //同一个任务不处理
            if (taskTimeCacheMap.containsKey(jobId)) {
                return null;
            }
            // Entries started over 24 hours (86,400,000 ms) ago count as stale; e.g. at now =
            // 100,000,000 any start before 13,600,000 is purged.
            long timeLimit = System.currentTimeMillis() - (24 * 60 * 60 * 1000L);
            List<String> taskIds = new ArrayList<>(taskTimeCacheMap.size());
            Iterator<Map.Entry<String, Long>> iterator = taskTimeCacheMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Long> entry = iterator.next();
                if (entry.getValue() < timeLimit) {
                    iterator.remove();
                    taskIds.add(entry.getKey());
                }
            }
            // Persists the purge before the limit check, so stale slots are freed even when this
            // request is then rejected.
            removePermSodTask(taskIds, cacheKey, taskTimeCacheMap);
            int permSodTaskLimit = getPermSodTaskLimit();
            // With the default limit of 10 and 10 live entries, the new job is refused and the
            // localized message carries the limit.
            if (!taskTimeCacheMap.isEmpty() && taskTimeCacheMap.size() >= permSodTaskLimit) {
                //正运行不能超过指定个
                String errorMessage = ResManager.getKDString("SODUtils_6", "bos-permission-cache", new Object[]{permSodTaskLimit});
                log.warn(errorMessage);
                return errorMessage;
            }
            // Records the start time and writes the whole map back as JSON.
            taskTimeCacheMap.put(jobId, System.currentTimeMillis());
            CACHE.put(cacheKey, SerializationUtils.toJsonString(taskTimeCacheMap));
            return null;
        });
    }

    /**
     * 运行任务计数减1
     *
     * @param jobId 任务id
     */
    public static String removePermSodTask(String jobId) {
        if (jobId == null) {
            return null;
        }

        return (String) lockPermSodTask(params -> {
            String cacheKey = getPermSodTaskLimitKey();
            Map<String, Long> taskTimeCacheMap = getPermSodTask(cacheKey);
            // Reuses the bulk removal under the same lock that registration holds.
            return removePermSodTask(Collections.singletonList(jobId), cacheKey, taskTimeCacheMap);
        });
    }

    private static String removePermSodTask(List<String> taskIds, String cacheKey, Map<String, Long> taskTimeCacheMap) {
        if (taskIds.isEmpty()) {
            return null;
        }
        // removeAll is true only when an id was present, so the cache is rewritten only on an
        // actual change; the result is always null.
        if (taskTimeCacheMap.keySet().removeAll(taskIds)) {
            CACHE.put(cacheKey, SerializationUtils.toJsonString(taskTimeCacheMap));
        }
        return null;
    }

    private static Object lockPermSodTask(IBaseCallbackHandler handler) {
        // Every node creates the lock under the same fixed name, so they serialize on one
        // registry.
        DLock dl = DLock.create("kd.bos.permission.sod.SODUtils.PermSodTaskLimit");
        try {
            dl.lock();
            return handler.handle(new Object[0]);
        } finally {
            dl.unlock();
            dl.close();
        }
    }

    private static Map<String, Long> getPermSodTask(String cacheKey) {
        String limitCache = CACHE.get(cacheKey);
        // No cached entry means no registered jobs, so an empty map is returned for the caller to
        // fill.
        if (limitCache == null) {
            return new HashMap<>(16);
        }
        return SerializationUtils.fromJsonString(limitCache, Map.class);
    }

    private static String getPermSodTaskLimitKey() {
        // Prefixing the account id keeps each account's job registry separate inside the shared
        // cache.
        return CacheKeyUtil.getAcctId() + PERM_SOD_REPORT + "task";
    }

    /**
     * @return 同时最多只能运行多少个分析任务，超过此数量，新扫描请求将不运行。
     */
    private static int getPermSodTaskLimit() {
        // The parameter may arrive as an Integer or as text; absent, zero or negative values all
        // give 10, e.g. "3" gives 3 and "0" gives 10.
        int limit = 0;
        Object limitParam = SystemParamServiceHelper.getBillParameter(PERM_SOD_REPORT, "permsodtasklimit");
        if (limitParam instanceof Integer) {
            limit = (Integer) limitParam;
        } else if (StringUtils.isNotBlank(limitParam)) {
            limit = Integer.parseInt(limitParam.toString());
        }
        return limit <= 0 ? 10 : limit;
    }

    /**
     * Distributed cache region named by the action id; it holds the job registry under the
     * per-account key.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(PERMSODTASK_ACTIONID, new DistributeCacheHAPolicy(true, true));

    /**
     * 打开指定对象列表选中行所在单据的显示页面，注意：对象列表必须包含指定字段
     *
     * @param view       事件所在页面的视图对象
     * @param row        事件所在页面对象列表的选中行
     * @param entityName 实体标识
     * @param formNumber 要打开的单据标识
     * @param field      字段名，用于获取要打开单据的id
     */
    public static void showView(IFormView view, ListSelectedRow row, String entityName, String formNumber, String field) {
        if (view == null || row == null) {
            return;
        }
        // Loads only the given field of the selected row's record; the referenced record's id is
        // then read as field + "_id".
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(row.getPrimaryKeyValue(), entityName, field);
        if (obj == null) {
            return;
        }
        Object pk = obj.get(field + "_id");
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId(formNumber);
        formShowParameter.setPkId(pk);
        // Derives the page id from the current page and the pk, so each record gets its own page
        // id.
        formShowParameter.setPageId(view.getPageId() + "_" + pk);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Bill status and operation status are both set to VIEW so the form opens read-only.
        formShowParameter.setBillStatus(BillOperationStatus.VIEW);
        formShowParameter.setBillStatusValue(BillOperationStatus.VIEW.getValue());
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setStatusValue(OperationStatus.VIEW.getValue());
        view.showForm(formShowParameter);
    }

    /**
     * 打开列表页
     */
    public static void showListForm(IFormView view, String entityNumber, Map<String, Object> customParams) {
        if (view == null || entityNumber == null) {
            return;
        }
        // Custom params are copied onto the list parameter only when some are given.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, true, 0, false);
        if (customParams != null && !customParams.isEmpty()) {
            showParameter.getCustomParams().putAll(customParams);
        }
        // Page id is the caller's page id plus the entity number.
        showParameter.setPageId(view.getPageId() + "_" + entityNumber);
        showParameter.setHasRight(false);
        view.showForm(showParameter);
    }

    /**
     * 任务结束回调事件处理
     *
     * @param refresh                当前页面为列表时是否刷新列表
     * @param confirmCloseCallBack   结果确认界面的关闭回调
     */
    public static void taskClosedCallBack(IFormView view, ClosedCallBackEvent e, boolean refresh, CloseCallBack confirmCloseCallBack) {
        // Callbacks with any other action id are ignored.
        if (view == null || e == null || !PERMSODTASK_ACTIONID.equals(e.getActionId())) {
            return;
        }
        Object returnData = e.getReturnData();
        // Map return data is expected to carry serialized task info under "taskinfo"; the handler
        // acts only once the task reports it has ended.
        if (returnData instanceof Map) {
            Map map = (Map) returnData;
            Object taskInfoStr = map.get("taskinfo");
            if (taskInfoStr == null) {
                return;
            }
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr.toString(), TaskInfo.class);
            if (taskInfo == null || !taskInfo.isTaskEnd()) {
                return;
            }
            //已标记运行状态时只发送消息
            if ("1".equals(view.getPageCache().get(SODUtils.RUN_STATUS))) {
                view.getPageCache().remove(SODUtils.RUN_STATUS);
                SODUtils.sendMessage(taskInfo.getId());
            } else if (refresh && view instanceof ListView) {
                //刷新当前界面后再给消息
                ((ListView) view).refresh();
                view.showSuccessNotification(ResManager.loadKDString("扫描完成，请查看最新的报告。", "SODUtils_3", "bos-permission-cache"));
            } else {
                // Otherwise opens the result-confirmation form modally with the task id in custom
                // param "task".
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId(PERM_SOD_RESULTCONFIRM);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCustomParam("task", taskInfo.getId());
                //结果确认界面关闭时回调
                if (confirmCloseCallBack != null) {
                    formShowParameter.setCloseCallBack(confirmCloseCallBack);
                }
                view.showForm(formShowParameter);
            }
        } else {
            //返回值不是Map时标记运行状态，任务结束后发送消息
            view.getPageCache().put(SODUtils.RUN_STATUS, "1");
        }
    }

    /**
     * 消息中心发送消息，指定消息内容，接收人为当前用户
     *
     * @param taskId 任务id
     * @return 发送结果
     */
    public static Map<String, Object> sendMessage(String taskId) {
        List<MessageInfo> messageInfoList = new ArrayList<>(1);
        MessageInfo messageInfo = new MessageInfo();
        messageInfoList.add(messageInfo);
        // Message source is the app id of the report entity's metadata.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(PERM_SOD_REPORT);
        //消息来源
        messageInfo.setSource(dataEntityType.getAppId());
        //消息类型为个人消息
        messageInfo.setType("message");
        //设置标题 值为 权限风险扫描已完成
        messageInfo.setMessageTitle(new LocaleString(ResManager.loadKDString("权限风险扫描已完成", "SODUtils_4", "bos-permission-cache")));
        //设置标签 值为 权限风险扫描
        messageInfo.setMessageTag(new LocaleString(ResManager.loadKDString("权限风险扫描", "SODUtils_1", "bos-permission-cache")));
        //设置内容 值为 您好，权限风险扫描已完成。查看报告详情请点击“快速处理”。
        messageInfo.setMessageContent(new LocaleString(ResManager.loadKDString("您好，权限风险扫描已完成。查看报告详情请点击“快速处理”。", "SODUtils_5", "bos-permission-cache")));
        // The current user is both sender and sole receiver.
        long userId = RequestContext.get().getCurrUserId();
        //设置发送人
        messageInfo.setSenderId(userId);
        //设置接收人
        List<Long> userIds = new ArrayList<>(1);
        userIds.add(userId);
        messageInfo.setUserIds(userIds);
        //设置消息跳转URL
        String urlPc = UrlService.getDomainContextUrl() + "/index.html?formId=perm_sod_report&type=list&list_formId=bos_list&taskFilter=" + taskId;
        messageInfo.setContentUrl(urlPc);
        // Returns the message center's raw result map for the batch of one.
        return ServiceFactory.getService(IMessageCenterService.class).batchSendMessages(messageInfoList);
    }

    /**
     * 查询所有规则
     *
     * @param includeDisabled true时包含未启用的规则，false时只查询已启用的规则
     * @param onlyPk          true时只查询规则ID
     * @param orderBy         排序字段，null为默认
     * @return 规则ID和实体对象
     */
    public static Map<Object, DynamicObject> getAllRules(boolean includeDisabled, boolean onlyPk, String orderBy) {
        // A null filter array loads all rules; otherwise only rules with enable = true are loaded.
        QFilter[] filters = includeDisabled ? null : new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)};
        // onlyPk selects just "id"; otherwise the main fields plus the entry rows' mutex items are
        // loaded, keyed by rule id.
        return BusinessDataServiceHelper.loadFromCache(SODUtils.PERM_SOD_RULE,
                onlyPk ? "id" : "id,number,enable,group,mainitem," + ENTRYENTITY_MUTEXITEM, filters, orderBy);
    }
}
