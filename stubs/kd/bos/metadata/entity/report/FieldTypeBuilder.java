/* Stand-in for the platform (not part of the permission module): the report column field type of a field
   kind: the simple name of a kd.bos.metadata.entity field class without "Field", in lower case
   ("kd.bos.metadata.entity.commonfield.TextField" gives "text"); empty for anything else. */
package kd.bos.metadata.entity.report;

import java.util.Locale;

public class FieldTypeBuilder {
    private FieldTypeBuilder() {
    }

    public static String getFieldType(String controlFieldType) {
        if (controlFieldType == null || !controlFieldType.startsWith("kd.bos.metadata.entity.")
                || !controlFieldType.endsWith("Field")) {
            return "";
        }
        String simpleName = controlFieldType.substring(controlFieldType.lastIndexOf('.') + 1);
        return simpleName.substring(0, simpleName.length() - "Field".length()).toLowerCase(Locale.ROOT);
    }
}
