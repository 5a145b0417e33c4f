/* Stand-in for the platform (not part of the permission module): deletes data objects (with their entries) from
   their tables. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.impl.OrmMapping;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes the objects matching the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        MainEntityType type = OrmMapping.get(entityName);
        return OrmEngine.delete(type, OrmEngine.ids(type, filters, null));
    }

    public static int delete(MainEntityType type, Object[] pks) {
        return OrmEngine.delete(OrmMapping.get(type.getName()), Arrays.asList(pks));
    }
}
