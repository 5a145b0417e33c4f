/*
 * A cloud (t_meta_bizcloud) with its display order.
 */
package kd.bos.permission.cache.model.permbase;

import java.io.Serializable;

/**
 * A plain bean filled through setters; it defines no equals or hashCode, so two instances for the
 * same cloud are different keys in a set or map.
 */
public class Cloud implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cloudId;
    private String cloudNumber;
    private String cloudName;
    /**
     * A primitive int, so a cloud whose order was never set reads as 0.
     */
    private int cloudSeq;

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

    public int getCloudSeq() {
        return cloudSeq;
    }

    public void setCloudSeq(int cloudSeq) {
        this.cloudSeq = cloudSeq;
    }
}
