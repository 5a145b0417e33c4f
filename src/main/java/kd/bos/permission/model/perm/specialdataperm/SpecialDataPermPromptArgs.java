/*
 * What the prompt of a refused special data permission may name: app, entity, operation and rule.
 */
package kd.bos.permission.model.perm.specialdataperm;

import java.io.Serializable;

/**
 * Ids and display names travel in pairs, appId with appName, entityNum with entityName and
 * operateKey with operateName, but each is set on its own and nothing here keeps a name in step
 * with its id.
 */
public class SpecialDataPermPromptArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String appName;
    private String entityNum;
    private String entityName;
    private String operateKey;
    private String operateName;
    /**
     * ruleName is the only field with no id beside it.
     */
    private String ruleName;

    /**
     * Each getter returns null for any field that was never set, so a prompt built from these
     * values must allow for gaps.
     */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateName() {
        return operateName;
    }

    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }
}
