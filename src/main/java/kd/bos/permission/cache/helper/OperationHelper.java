/*
 * Turns entity operation metadata from the metadata caches into lookup maps keyed by operation
 * type or operation key, and folds an operation's outcome into a PermResult. Every operation list
 * passes through checkOperationInfo, which drops excluded types and keeps only entity operations
 * plus view, modify and push. Names are made readable by sending the stored name map through JSON
 * into a LocaleString. The single-entity maps are built on getOpInfoList, which first resolves the
 * given form number to its entity type, while the set-based overload reads many entities in one
 * cache call; an empty id falls back to bos_billtpl.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 元数据操作辅助类
 *
 *
 */
@SdkInternal
public class OperationHelper {

    /**
     * Maps operation type to name from getOpInfoList; when two operations share a type, put
     * overwrites, so the later one in the metadata order wins.
     */
    public static Map<String, String> getOperationTypeInfoMap(String bizObjectId) {
        if (StringUtils.isEmpty(bizObjectId)) {
            bizObjectId = "bos_billtpl";
        }
        List<Map<String, String>> operationInfoList = getOpInfoList(bizObjectId);
        Map<String, String> operationTypeInfoMap = new HashMap<>(operationInfoList.size());

        for (Map<String, String> operationInfo : operationInfoList) {
            String operationType = operationInfo.get("operation_type");
            String oneOperationName = operationInfo.get("operation_name");
            operationTypeInfoMap.put(operationType, oneOperationName);
        }

        return operationTypeInfoMap;
    }

    /**
     * Returns, per entity number, a map of operation key to name. Form numbers are first mapped to
     * entity numbers, and empty or unresolved ones collapse into bos_billtpl, so several inputs
     * can share one result entry. Null or empty input yields an empty map, not null.
     */
    public static Map<String, Map<String, String>> getOperationTypeInfoMap(Set<String> formNumParamSet, Set<String> excludeOpTypes) {
        if (null == formNumParamSet || formNumParamSet.isEmpty()) {
            return new HashMap<>(0);
        }

        Map<String, String> formEntNumMap = FormHelper.getEntityNumByFormNum(new ArrayList<>(formNumParamSet));

        Set<String> entNumSet = new HashSet<>(formNumParamSet.size());
        for (String formNum : formNumParamSet) {
            if (StringUtils.isEmpty(formNum)) {
                entNumSet.add("bos_billtpl");
                continue;
            }

            String entNum = formEntNumMap.get(formNum);
            // For example, a form number whose lookup finds no entity number is treated like an
            // empty one and contributes bos_billtpl.
            entNumSet.add(StringUtils.isEmpty(entNum) ? "bos_billtpl" : entNum);
        }

        Map<String, Map<String, String>> resultMap = new HashMap<>(entNumSet.size());
        Map<String, List<Map<String, Object>>> dataEntityOperations = EntityMetadataCache.getDataEntityOperations(entNumSet);
        // Operation types that are not entity operations survive checkOperationInfo only if they
        // are in this set.
        Set<String> includeOperationTypeSet = ListUtil.newHashSet(new String[]{"view", "modify", "push"});

        for (String entNum : entNumSet) {
            List<Map<String, Object>> operationList = dataEntityOperations.get(entNum);
            if (null == operationList || operationList.isEmpty()) {
                // An entity with no operations still gets a key, but its value is null, so callers
                // must null-check values as well as keys.
                resultMap.put(entNum, null);
                continue;
            }

            Map<String, String> mm = new HashMap<>(operationList.size());
            for (Map<String, Object> operationInfo : operationList) {
                boolean checkOperationInfo = checkOperationInfo(operationInfo, excludeOpTypes, includeOperationTypeSet);
                if (checkOperationInfo) {
                    String operationKey = (String) operationInfo.get("key");
                    Map operationNameMap = (Map) operationInfo.get("name");

                    // The name is stored as a plain map; serialising it and reading it back turns
                    // it into a LocaleString, whose toString gives the text stored in the result.
                    LocaleString operationLocaleName = (LocaleString) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(operationNameMap), LocaleString.class);
                    String operationName = operationLocaleName.toString();
                    mm.put(operationKey, operationName);
                }
            }
            resultMap.put(entNum, mm);
        }

        return resultMap;
    }

    /**
     * Exclusions are tested first, so an excluded view, modify or push is still dropped; a null
     * exclusion set excludes nothing. Other types pass if OperationTypeCache reports them as
     * entity operations or if they are in the include set.
     */
    private static boolean checkOperationInfo(Map<String, Object> operationInfo, Set<String> excludeOpTypes, Set<String> includeOperationTypeSet) {
        String operationType = (String) operationInfo.get("type");
        if (null != excludeOpTypes && excludeOpTypes.contains(operationType)) {
            return false;
        }
        boolean entityOperation = OperationTypeCache.isEntityOperation(operationType);
        if (!entityOperation && !includeOperationTypeSet.contains(operationType)) {
            return false;
        }
        return true;
    }

    public static List<Map<String, String>> getOpInfoList(String entityNum) {
        return getOpInfoList(entityNum, null);
    }

    public static List<Map<String, String>> getOpInfoList(String entityNum, Set<String> excludeOpTypes) {
        // The argument is treated as a form number and replaced by its form config's entity type
        // id, so operations are always read for the underlying entity.
        entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();

        List<Map<String, Object>> operationList = EntityMetadataCache.getDataEntityOperate(entityNum);
        List<Map<String, String>> result = new ArrayList<>(operationList.size());
        Set<String> includeOperationTypeSet = ListUtil.newHashSet(new String[]{"view", "modify", "push"});

        for (Map<String, Object> operationInfo : operationList) {
            boolean checkOperationInfo = checkOperationInfo(operationInfo, excludeOpTypes, includeOperationTypeSet);
            if (checkOperationInfo) {
                // Each entry holds operation_code (the operation key), operation_name and
                // operation_type, in the order the cache returns the operations.
                Map<String, String> oneOfResult = new HashMap<>();
                result.add(oneOfResult);

                String operationKey = (String) operationInfo.get("key");
                Map operationNameMap = (Map) operationInfo.get("name");

                LocaleString operationLocaleName = (LocaleString) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(operationNameMap), LocaleString.class);
                String operationName = operationLocaleName.toString();
                String operationType = (String) operationInfo.get("type");

                oneOfResult.put("operation_code", operationKey);
                oneOfResult.put("operation_name", operationName);
                oneOfResult.put("operation_type", operationType);
            }
        }

        return result;
    }

    public static Map<String, String> getOperationInfoMap(String bizObjectId) {
        // 如果传入空,则判断为查找【单据服务模板】的操作信息
        if (StringUtils.isEmpty(bizObjectId)) {
            bizObjectId = "bos_billtpl";
        }

        List<Map<String, String>> operationInfoList = getOpInfoList(bizObjectId);
        // Keyed by operation code rather than type; a repeated code keeps the last name seen.
        Map<String, String> operationInfoMap = new HashMap<>(operationInfoList.size());

        for (Map<String, String> operationInfo : operationInfoList) {
            String operationCode = operationInfo.get("operation_code");
            String oneOperationName = operationInfo.get("operation_name");
            operationInfoMap.put(operationCode, oneOperationName);
        }

        return operationInfoMap;
    }


    /**
     * 根据操作调用结果构建权限接口结果模型
     *
     * @param opResult 操作result
     * @return permResult
     */
    public static PermResult returnPermResultByOpResult(OperationResult opResult) {
        return returnPermResultByOpResult(opResult, true);
    }

    /**
     * 根据操作调用结果构建权限接口结果模型
     *
     * @param opResult      操作result
     * @param needResultMsg 是否需要resultMsg
     * @return permResult
     */
    public static PermResult returnPermResultByOpResult(OperationResult opResult, boolean needResultMsg) {
        // A null result is reported as success with an explanatory message, not as a failure.
        if (opResult == null) {
            return PermResult.ok("opResult is null");
        }

        if (opResult.isSuccess()) {
            // On success the operation's own message passes through with code 0 and no data.
            return new PermResult(0, opResult.getMessage(), null);
        }

        // On failure, messages are appended, each followed by one space, from three sources in
        // order: the top-level message (only when needResultMsg is true), the result's error
        // infos, then every validation result's error infos; null entries are skipped. For
        // example, message "A" with one error "B" gives "A B ".
        StringBuilder sbErrInfo = new StringBuilder(8);

        // 获取opResult.message中的错误信息
        String errorMsg = opResult.getMessage();
        if (StringUtils.isNotEmpty(errorMsg) && needResultMsg) {
            sbErrInfo.append(errorMsg).append(" ");
        }

        // 获取opResult.getAllErrorInfo中的错误信息
        List<OperateErrorInfo> allErrorInfo = opResult.getAllErrorInfo();
        if (allErrorInfo != null && !allErrorInfo.isEmpty()) {
            for (OperateErrorInfo errInfo : allErrorInfo) {
                if (errInfo == null) {
                    continue;
                }
                sbErrInfo.append(errInfo.getMessage()).append(" ");
            }
        }

        // 获取validateResult中的错误信息
        ValidateResultCollection validateResultColl = opResult.getValidateResult();
        if (validateResultColl != null) {
            List<ValidateResult> validateErrors = validateResultColl.getValidateErrors();
            if (validateErrors != null && !validateErrors.isEmpty()) {
                for (ValidateResult validateResult : validateErrors) {
                    if (validateResult == null) {
                        continue;
                    }
                    List<OperateErrorInfo> opErrInfos = validateResult.getAllErrorInfo();
                    if (opErrInfos != null) {
                        for (OperateErrorInfo opErrInfo : opErrInfos) {
                            if (opErrInfo == null) {
                                continue;
                            }
                            String opErrInfoMsg = opErrInfo.getMessage();
                            sbErrInfo.append(opErrInfoMsg).append(" ");
                        }
                    }
                }
            }
        }

        // The builder, trailing space included, is handed to fail as it stands.
        return PermResult.fail(sbErrInfo);
    }
}
