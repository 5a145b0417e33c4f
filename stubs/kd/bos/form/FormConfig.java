/* Stand-in for the platform (not part of the permission module): the runtime configuration of a form,
   read by FormMetadataCache. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final String id;
    private final String number;
    private final String entityTypeId;
    private final LocaleString caption;
    private final String modelType;
    private final String bizAppNumber;

    public FormConfig(String id, String number, String entityTypeId, LocaleString caption, String modelType,
            String bizAppNumber) {
        this.id = id;
        this.number = number;
        this.entityTypeId = entityTypeId;
        this.caption = caption;
        this.modelType = modelType;
        this.bizAppNumber = bizAppNumber;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /** The number of the entity the form is bound to. */
    public String getEntityTypeId() {
        return entityTypeId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    /** The runtime model kind: "bill", "base", "report", ... */
    public String getModelType() {
        return modelType;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }
}
