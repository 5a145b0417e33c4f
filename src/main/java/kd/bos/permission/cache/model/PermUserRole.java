/*
 * One row of t_perm_userrole: a common role granted to a user on one dimension object, with the
 * include-subordinates flag and the validity window. The field names follow the columns.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A mutable bean that is filled field by field through the implicit no-argument constructor and
 * one setter per column. It defines no equals or hashCode, so two instances read from the same row
 * count as different keys in a set or map.
 */
public class PermUserRole implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fid;
    private String froleid;
    private String fdimtype;
    /**
     * The include-subordinates flag is kept as the column's text rather than a boolean, so any
     * test of it is a string comparison.
     */
    private String fisincludesuborg;
    /**
     * Boxed Longs that stay null until set; unboxing either one before its setter has run throws a
     * NullPointerException.
     */
    private Long fuserid;
    private Long forgid;
    /**
     * Either bound stays null until its setter runs, and nothing here checks that the start lies
     * before the end.
     */
    private Date fstarttime;
    private Date fendtime;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getFroleid() {
        return froleid;
    }

    public void setFroleid(String froleid) {
        this.froleid = froleid;
    }

    public String getFdimtype() {
        return fdimtype;
    }

    public void setFdimtype(String fdimtype) {
        this.fdimtype = fdimtype;
    }

    public String getFisincludesuborg() {
        return fisincludesuborg;
    }

    public void setFisincludesuborg(String fisincludesuborg) {
        this.fisincludesuborg = fisincludesuborg;
    }

    public Long getFuserid() {
        return fuserid;
    }

    public void setFuserid(Long fuserid) {
        this.fuserid = fuserid;
    }

    public Long getForgid() {
        return forgid;
    }

    public void setForgid(Long forgid) {
        this.forgid = forgid;
    }

    public Date getFstarttime() {
        return fstarttime;
    }

    public void setFstarttime(Date fstarttime) {
        this.fstarttime = fstarttime;
    }

    public Date getFendtime() {
        return fendtime;
    }

    public void setFendtime(Date fendtime) {
        this.fendtime = fendtime;
    }
}
