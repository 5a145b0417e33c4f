/* Stand-in for the platform (not part of the permission module): saves data objects to their tables. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.OrmEngine;

public class SaveServiceHelper {

    /** Inserts new objects (they get ids) and updates existing ones, in one transaction; returns the objects. */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        OrmEngine.save(dataEntities);
        return dataEntities;
    }
}
