/*
 * One plain function-permission line of a role, with names: cloud, app, entity and permission
 * item, plus the ids of the role-permission row and detail entry it comes from.
 */
package kd.bos.permission.cache.model.permbase;

import java.io.Serializable;

/**
 * A flat bean, filled through setters, that repeats the cloud fields of Cloud and the app fields
 * of App beside the entity and permission-item fields, so one instance carries the whole path from
 * cloud down to item. It defines no equals or hashCode, so two identical lines stay distinct in a
 * set unless a caller compares their fields. It is a separate type from
 * kd.bos.permission.model.perm.PermItem, which PermItemHelper fills.
 */
public class PermItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Every id here is a String, unlike the Long ids of User and of PermUserRole's user and org,
     * so matching them against those needs an explicit conversion.
     */
    private String cloudId;
    private String cloudNumber;
    private String cloudName;
    private String appId;
    private String appNumber;
    private String appName;
    /**
     * The only primitive field, so it reads as 0 until set, while every other field stays null
     * until its setter runs.
     */
    private int appSeq;
    private String entityId;
    private String entityNumber;
    private String entityName;
    private String permItemId;
    private String permItemNumber;
    private String permItemName;
    /**
     * The two source ids are set independently, so a line can carry the role-permission row id
     * without a detail entry id, or the other way round.
     */
    private String rolepermId;
    private String rolepermDetailId;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getAppSeq() {
        return appSeq;
    }

    public void setAppSeq(int appSeq) {
        this.appSeq = appSeq;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemNumber() {
        return permItemNumber;
    }

    public void setPermItemNumber(String permItemNumber) {
        this.permItemNumber = permItemNumber;
    }

    public String getPermItemName() {
        return permItemName;
    }

    public void setPermItemName(String permItemName) {
        this.permItemName = permItemName;
    }

    public String getRolepermId() {
        return rolepermId;
    }

    public void setRolepermId(String rolepermId) {
        this.rolepermId = rolepermId;
    }

    public String getRolepermDetailId() {
        return rolepermDetailId;
    }

    public void setRolepermDetailId(String rolepermDetailId) {
        this.rolepermDetailId = rolepermDetailId;
    }
}
