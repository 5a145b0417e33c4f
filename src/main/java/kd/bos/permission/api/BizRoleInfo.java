/*
 * A business role (perm_bizrole) as the public API hands it in and out: header fields, the common
 * roles it grants and the dimension objects (orgs) it applies to. Its granted and disabled function
 * permissions travel separately as lists of the nested BizRolePerm and BizRoleDisPerm.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

public class BizRoleInfo implements Serializable {

    /**
     * Fixed serial version: instances serialized earlier stay readable only while this value is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A Long, so null means not set; PermissionServiceImpl looks business roles up by their Long
     * id.
     */
    private Long id;
    private String num;
    /**
     * The name in several languages, unlike the plain String name of RoleInfo.
     */
    private ILocaleString localeName;
    private String userType;
    private String description;
    /**
     * Starts as an empty mutable list, so a fresh instance answers empty rather than null; the
     * setter stores whatever it gets, null included, which is why PermissionServiceImpl checks for
     * null before streaming it.
     */
    private List<CommonRole> commonRoleList = new ArrayList<>(0);
    /**
     * PermissionServiceImpl skips a business role whose org list is null or empty, so such a role
     * grants nothing through getAllPermOrgs.
     */
    private List<BizRoleOrg> bizRoleOrgList = new ArrayList<>(0);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public ILocaleString getLocaleName() {
        return localeName;
    }

    public void setLocaleName(ILocaleString localeName) {
        this.localeName = localeName;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the live list, not a copy; changes made through it change this object.
     */
    public List<CommonRole> getCommonRoleList() {
        return commonRoleList;
    }

    public void setCommonRoleList(List<CommonRole> commonRoleList) {
        this.commonRoleList = commonRoleList;
    }

    public List<BizRoleOrg> getBizRoleOrgList() {
        return bizRoleOrgList;
    }

    public void setBizRoleOrgList(List<BizRoleOrg> bizRoleOrgList) {
        this.bizRoleOrgList = bizRoleOrgList;
    }

    /** A common role linked to the business role. */
    public static class CommonRole implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * A String id, compared with the ids of enabled common roles that carry the asked item;
         * the business role grants the item when any entry matches.
         */
        private String commroleId;

        public String getCommroleId() {
            return commroleId;
        }

        public void setCommroleId(String commroleId) {
            this.commroleId = commroleId;
        }
    }

    /** One dimension object (org) of the business role, with its include-subordinates flag. */
    public static class BizRoleOrg implements Serializable {
        private static final long serialVersionUID = 1L;
        private Long orgId;
        /**
         * Becomes flag "1" or "0" in getAllPermOrgs; "1" lets the org view expand the org to its
         * subordinates, and on the root org it means all orgs.
         */
        private boolean includeSub;
        /**
         * Must equal the dimension entity asked for, such as "bos_org"; orgs of another type, or
         * with a null or zero id, are ignored.
         */
        private String dimType;

        public Long getOrgId() {
            return orgId;
        }

        public void setOrgId(Long orgId) {
            this.orgId = orgId;
        }

        public boolean isIncludeSub() {
            return includeSub;
        }

        public void setIncludeSub(boolean includeSub) {
            this.includeSub = includeSub;
        }

        public String getDimType() {
            return dimType;
        }

        public void setDimType(String dimType) {
            this.dimType = dimType;
        }
    }

    /** A function permission (app, entity, permission item) granted to the business role. */
    public static class BizRolePerm implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * When the check is made without an app, any bizappid matches; entity and item must match
         * exactly.
         */
        private String bizappid;
        private String entitytypeid;
        private String permitemId;

        public String getBizappid() {
            return bizappid;
        }

        public void setBizappid(String bizappid) {
            this.bizappid = bizappid;
        }

        public String getEntitytypeid() {
            return entitytypeid;
        }

        public void setEntitytypeid(String entitytypeid) {
            this.entitytypeid = entitytypeid;
        }

        public String getPermitemId() {
            return permitemId;
        }

        public void setPermitemId(String permitemId) {
            this.permitemId = permitemId;
        }
    }

    /** A function permission (app, entity, permission item) disabled on the business role. */
    public static class BizRoleDisPerm implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * A row matching the asked app, entity and item cancels the business role's grant, even
         * when a common role or a BizRolePerm grants it.
         */
        private String bizappid;
        private String entitytypeid;
        private String permitemId;

        public String getBizappid() {
            return bizappid;
        }

        public void setBizappid(String bizappid) {
            this.bizappid = bizappid;
        }

        public String getEntitytypeid() {
            return entitytypeid;
        }

        public void setEntitytypeid(String entitytypeid) {
            this.entitytypeid = entitytypeid;
        }

        public String getPermitemId() {
            return permitemId;
        }

        public void setPermitemId(String permitemId) {
            this.permitemId = permitemId;
        }
    }
}
