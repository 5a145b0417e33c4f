/* Stand-in for the platform (not part of the permission module): the address of an app's parameter set
   (app, view type, org, account book). */
package kd.bos.entity.param;

public class AppParam {
    private String appId;
    private String viewType;
    private long orgId;
    private long actBookId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getActBookId() {
        return actBookId;
    }

    public void setActBookId(long actBookId) {
        this.actBookId = actBookId;
    }
}
