/* Stand-in for the platform (not part of the permission module): a kind of element a domain model offers
   (its metadata class and display name). */
package kd.bos.metadata.domainmodel;

import kd.bos.dataentity.entity.LocaleString;

public class ElementType {
    private final String className;
    private final LocaleString name;

    public ElementType(String className, LocaleString name) {
        this.className = className;
        this.name = name;
    }

    public String getClassName() {
        return className;
    }

    public LocaleString getName() {
        return name;
    }
}
