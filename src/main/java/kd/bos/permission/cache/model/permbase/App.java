/*
 * An app (t_meta_bizapp) with the cloud it belongs to. Two apps are equal when their ids are.
 */
package kd.bos.permission.cache.model.permbase;

import java.io.Serializable;
import java.util.Objects;

/**
 * A bean filled through setters that holds its cloud's id, number and name as flat copies beside
 * its own fields rather than a reference to a Cloud. Equality and hash code use only appId, so two
 * instances with the same app id but different cloud data or order are equal.
 */
public class App implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cloudId;
    private String cloudNumber;
    private String cloudName;
    private String appId;
    private String appNumber;
    private String appName;
    /**
     * A primitive int, so an app whose order was never set reads as 0.
     */
    private int appSeq;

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

    @Override
    public boolean equals(Object o) {
        // Objects.equals treats two null ids as equal, so all apps built without an appId compare
        // equal and share one hash code.
        return this == o || (o instanceof App && Objects.equals(appId, ((App) o).appId));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(appId);
    }
}
