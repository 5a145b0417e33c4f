/*
 * An operation rule (special data permission) with its rule object, the operation it guards and
 * the rule JSON.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * The class does not override equals or hashCode, so two instances with identical fields are still
 * different set elements and different map keys. Instances come only from the twelve-argument
 * constructor or from deserialization, because there is no no-argument constructor.
 */
public class OperationRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ruleId;
    private String ruleObjId;
    private String name;
    private String appId;
    private String entity;
    private String operationType;
    private String operationKey;
    private String operationName;
    /**
     * The three flags are primitives, so they are never null. The constructor always sets them,
     * which means no default applies.
     */
    private boolean publicRule;
    private boolean preset;
    private boolean enable;
    /**
     * The rule text is stored exactly as passed. Nothing in this class parses or checks it.
     */
    private String rule;

    /**
     * All arguments are positional, and most of them are Strings. Swapping two of them, such as
     * operationKey and operationName, or ruleId and ruleObjId, still compiles and silently stores
     * the values in the wrong fields, so keep the call order matched to the parameter list.
     */
    public OperationRule(String ruleId, String ruleObjId, String name, String appId, String entity, String operationType, String operationKey, String operationName, boolean publicRule, boolean preset, boolean enable, String rule) {
        this.ruleId = ruleId;
        this.ruleObjId = ruleObjId;
        this.name = name;
        this.appId = appId;
        this.entity = entity;
        this.operationType = operationType;
        this.operationKey = operationKey;
        this.operationName = operationName;
        this.publicRule = publicRule;
        this.preset = preset;
        this.enable = enable;
        this.rule = rule;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleObjId() {
        return ruleObjId;
    }

    public void setRuleObjId(String ruleObjId) {
        this.ruleObjId = ruleObjId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public boolean isPublicRule() {
        return publicRule;
    }

    public void setPublicRule(boolean publicRule) {
        this.publicRule = publicRule;
    }

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }
}
