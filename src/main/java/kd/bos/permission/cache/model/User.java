/*
 * A user's profile as the user helpers read it from bos_user / t_sec_user and, for the position
 * variant, from t_sec_userposition. Two users are equal when their ids are.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * A bean that two constructors fill in two shapes: the six-argument one sets the profile fields
 * and the three-argument one sets id, department and position, while setters add the rest. Because
 * equality and hash code use fid alone, a HashSet keeps only the first of two profiles with the
 * same fid, and two users whose fid is null count as equal.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The only field equals and hashCode read, so changing it after the user is put in a hash set
     * or used as a map key leaves the entry in the wrong bucket.
     */
    private Long fid;
    private String ftruename;
    /**
     * The localized true name; it and ftruename have separate setters and neither updates the
     * other, so they can disagree.
     */
    private OrmLocaleValue ftruenameLv;
    private String fnumber;
    private String fphone;
    private String femail;
    private String fusername;
    private String fgender;
    private String favatar;
    /**
     * The locked and forbidden flags are held as text, not booleans.
     */
    private String fislocked;
    private String fisforbidden;
    private Long fuserdisablerid;
    private Date fuserdisabletime;
    /**
     * fdptid and fposition have no setters, so only the three-argument constructor can give them a
     * value.
     */
    private Long fdptid;
    private String fposition;
    private Long positionEntryId;
    private String fispartjob;

    /**
     * Leaves every field null; fphone, femail, fusername, fdptid and fposition have no setters, so
     * a user built this way keeps them null.
     */
    public User() {
    }

    /**
     * The only way to set fphone, femail and fusername, which have getters but no setters.
     */
    public User(Long fid, String ftruename, String fnumber, String fphone, String femail, String fusername) {
        this.fid = fid;
        this.ftruename = ftruename;
        this.fnumber = fnumber;
        this.fphone = fphone;
        this.femail = femail;
        this.fusername = fusername;
    }

    /**
     * Sets only id, department and position, leaving the name and contact fields null.
     */
    public User(Long fid, Long fdptid, String fposition) {
        this.fid = fid;
        this.fdptid = fdptid;
        this.fposition = fposition;
    }

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public String getFtruename() {
        return ftruename;
    }

    public void setFtruename(String ftruename) {
        this.ftruename = ftruename;
    }

    public OrmLocaleValue getFtruenameLv() {
        return ftruenameLv;
    }

    public void setFtruenameLv(OrmLocaleValue ftruenameLv) {
        this.ftruenameLv = ftruenameLv;
    }

    public String getFnumber() {
        return fnumber;
    }

    public void setFnumber(String fnumber) {
        this.fnumber = fnumber;
    }

    public String getFphone() {
        return fphone;
    }

    public String getFemail() {
        return femail;
    }

    public String getFusername() {
        return fusername;
    }

    public String getFgender() {
        return fgender;
    }

    public void setFgender(String fgender) {
        this.fgender = fgender;
    }

    public String getFavatar() {
        return favatar;
    }

    public void setFavatar(String favatar) {
        this.favatar = favatar;
    }

    public String getFislocked() {
        return fislocked;
    }

    public void setFislocked(String fislocked) {
        this.fislocked = fislocked;
    }

    public String getFisforbidden() {
        return fisforbidden;
    }

    public void setFisforbidden(String fisforbidden) {
        this.fisforbidden = fisforbidden;
    }

    public Long getFuserdisablerid() {
        return fuserdisablerid;
    }

    public void setFuserdisablerid(Long fuserdisablerid) {
        this.fuserdisablerid = fuserdisablerid;
    }

    public Date getFuserdisabletime() {
        return fuserdisabletime;
    }

    public void setFuserdisabletime(Date fuserdisabletime) {
        this.fuserdisabletime = fuserdisabletime;
    }

    public Long getFdptid() {
        return fdptid;
    }

    public String getFposition() {
        return fposition;
    }

    public Long getPositionEntryId() {
        return positionEntryId;
    }

    public void setPositionEntryId(Long positionEntryId) {
        this.positionEntryId = positionEntryId;
    }

    public String getFispartjob() {
        return fispartjob;
    }

    public void setFispartjob(String fispartjob) {
        this.fispartjob = fispartjob;
    }

    @Override
    public boolean equals(Object o) {
        // A subclass instance passes the instanceof test, so it can equal a plain User with the
        // same fid.
        return this == o || (o instanceof User && Objects.equals(fid, ((User) o).fid));
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null fid, which keeps it consistent with equals treating
        // two null ids as equal.
        return Objects.hashCode(fid);
    }
}
