/*
 * One mapping to save: the permission of the target entity (in its app) is checked through the
 * source entity (in its app).
 */
package kd.bos.permission.model;

import java.io.Serializable;

/**
 * Only plain fields are held, and equals and hashCode are left to Object identity, so two
 * instances with the same apps and entities still count as separate entries in a set or map.
 */
public class SaveEntityMapInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The source pair (srcAppId, srcEntityNum) is the entity whose permission stands in for the
     * target pair (tarAppId, tarEntityNum); the setters accept null and check nothing.
     */
    private String srcAppId;
    private String srcEntityNum;
    private String tarAppId;
    private String tarEntityNum;
    private String description;

    public String getSrcAppId() {
        return srcAppId;
    }

    public void setSrcAppId(String srcAppId) {
        this.srcAppId = srcAppId;
    }

    public String getSrcEntityNum() {
        return srcEntityNum;
    }

    public void setSrcEntityNum(String srcEntityNum) {
        this.srcEntityNum = srcEntityNum;
    }

    public String getTarAppId() {
        return tarAppId;
    }

    public void setTarAppId(String tarAppId) {
        this.tarAppId = tarAppId;
    }

    public String getTarEntityNum() {
        return tarEntityNum;
    }

    public void setTarEntityNum(String tarEntityNum) {
        this.tarEntityNum = tarEntityNum;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
