/*
 * An app: id, number and name.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

public class App implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String appNumber;
    private String appName;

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

    /**
     * Two apps are equal when their appId values are equal, whatever their number and name; two
     * apps whose appId is null are also equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof App)) {
            return false;
        }
        App that = (App) o;
        return Objects.equals(appId, that.appId);
    }

    /**
     * Hashes only appId to stay consistent with equals, so changing appId on an App already held
     * in a HashSet or used as a HashMap key leaves it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(appId);
    }
}
