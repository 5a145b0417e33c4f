/* Stand-in for the platform (not part of the permission module): the org view scheme an org property uses. */
package kd.bos.entity.property.org;

public class OrgViewSchemeProp {

    private final String number;

    public OrgViewSchemeProp(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
