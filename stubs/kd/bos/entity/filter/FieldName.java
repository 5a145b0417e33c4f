/* Stand-in for the platform (not part of the permission module): a field path of an entity with its
   caption. */
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class FieldName {
    private final String fieldName;
    private final LocaleString fieldCaption;

    public FieldName(String fieldName, LocaleString fieldCaption) {
        this.fieldName = fieldName;
        this.fieldCaption = fieldCaption;
    }

    public String getFieldName() {
        return fieldName;
    }

    public LocaleString getFieldCaption() {
        return fieldCaption;
    }
}
