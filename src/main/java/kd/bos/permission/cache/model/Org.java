/*
 * An organisation's id, number and name, as OrgHelper hands them out in its org maps.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

public class Org implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;

    public Org(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
