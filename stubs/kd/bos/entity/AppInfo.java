/* Stand-in for the platform (not part of the permission module): the runtime view of one business app,
   read by AppMetadataCache from t_meta_bizapp, t_meta_bizapp_l and t_meta_appruntime. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private final String id;
    private final String number;
    private final LocaleString name;
    private final String cloudId;
    private final Short seq;
    private final boolean allUserApp;

    public AppInfo(String id, String number, LocaleString name, String cloudId, Short seq, boolean allUserApp) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.cloudId = cloudId;
        this.seq = seq;
        this.allUserApp = allUserApp;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }

    public String getCloudId() {
        return cloudId;
    }

    public Short getSeq() {
        return seq;
    }

    public boolean isAllUserApp() {
        return allUserApp;
    }
}
