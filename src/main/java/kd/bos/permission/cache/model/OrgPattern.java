/*
 * An organisation pattern (bos_org_pattern) with its pattern type, as OrgHelper.getOrgPatternMap
 * hands it out.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

/**
 * An immutable holder: the constructor sets all four fields once and there are no setters, so an
 * instance can be passed between callers without its values changing.
 */
public class OrgPattern implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String patternType;
    private String name;

    /**
     * Arguments are stored as given, with no null checks, so each getter returns null for a value
     * passed as null.
     */
    public OrgPattern(String id, String number, String patternType, String name) {
        this.id = id;
        this.number = number;
        this.patternType = patternType;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getPatternType() {
        return patternType;
    }

    public String getName() {
        return name;
    }
}
