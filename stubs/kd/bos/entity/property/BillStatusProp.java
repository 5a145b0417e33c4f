/* Stand-in for the platform (not part of the permission module): the status property of a bill, with the display
   name of each status value. */
package kd.bos.entity.property;

import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BillStatusProp extends DynamicSimpleProperty {

    private final Map<String, StatusItemPro> items = new LinkedHashMap<>();

    /** @param items status values and names, e.g. "A:Saved,B:Submitted" */
    public BillStatusProp(String name, String alias, String items) {
        super(name, alias, Types.VARCHAR);
        if (items != null && !items.isEmpty()) {
            for (String item : items.split(",")) {
                String[] kv = item.split(":", 2);
                this.items.put(kv[0], new StatusItemPro(new LocaleString(kv.length > 1 ? kv[1] : kv[0])));
            }
        }
    }

    public StatusItemPro getStatusItem(String value) {
        return items.get(value);
    }

    public static class StatusItemPro {
        private final LocaleString statusName;

        public StatusItemPro(LocaleString statusName) {
            this.statusName = statusName;
        }

        public LocaleString getStatusName() {
            return statusName;
        }
    }
}
