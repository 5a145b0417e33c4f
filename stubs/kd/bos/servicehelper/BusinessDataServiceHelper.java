/* Stand-in for the platform (not part of the permission module): loads whole data objects (all properties, entries,
   references) of the mapped entities. The stand-in keeps no cache: the "FromCache" variants read the tables too. */
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.impl.OrmMapping;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        // selectProperties is not used here, so every property, entry and reference is loaded,
        // while the platform's load fills in only the properties that are listed.
        MainEntityType type = OrmMapping.get(entityName);
        return OrmEngine.load(type, OrmEngine.ids(type, filters, orderBy)).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters, null);
    }

    /** The objects by id, in order. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject o : load(entityName, selectProperties, filters, orderBy)) {
            result.put(o.getPkValue(), o);
        }
        return result;
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        MainEntityType type = OrmMapping.get(entityName);
        Object id = OrmEngine.toId(type, pk);
        List<DynamicObject> found = id == null ? Collections.emptyList() : OrmEngine.load(type, Collections.singletonList(id));
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /** The first object matching the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters, null);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /** A new, unsaved object of the entity. */
    public static DynamicObject newDynamicObject(String entityName) {
        return OrmEngine.newObject(entityName);
    }
}
