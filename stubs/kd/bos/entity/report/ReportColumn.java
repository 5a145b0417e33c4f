/* Stand-in for the platform (not part of the permission module): one column of a report. The field type
   uses the names that kd.bos.metadata.entity.report.FieldTypeBuilder gives (e.g. "text", "basedata"). */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn {
    private String fieldKey;
    private LocaleString caption;
    private String fieldType;

    public ReportColumn() {
    }

    public ReportColumn(String fieldKey, LocaleString caption, String fieldType) {
        this.fieldKey = fieldKey;
        this.caption = caption;
        this.fieldType = fieldType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
}
