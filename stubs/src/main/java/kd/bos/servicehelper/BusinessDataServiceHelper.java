// Stand-in for the host platform: creates data entities and loads them from the in-memory store
// (copies; a reference is resolved to the stored object it points at).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** The stored object with this pk, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    /** The stored object with this pk holding the selected properties ("a,entry.b,basedata"), or null. */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectors) {
        if (pk == null) {
            return null;
        }
        List<DynamicObject> found = DataStore.loadByPks(entityName, new Object[] {pk}, null, selectors);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The stored object with this pk as an object of the given (possibly trimmed) type, or null. */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingleFromCache(pk, type);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectors) {
        return loadSingle(pk, entityName, selectors);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        if (pk == null) {
            return null;
        }
        List<DynamicObject> found = DataStore.loadByPks(type.getName(), new Object[] {pk}, type, null);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first stored object meeting the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        List<DynamicObject> found = DataStore.load(entityName, null, filters, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject[] load(String entityName, String selectors, QFilter[] filters) {
        return load(entityName, selectors, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectors, QFilter[] filters, String orderBy) {
        return load(entityName, selectors, filters, orderBy, -1);
    }

    /** The stored objects meeting the filters, ordered ("f desc, g"), at most top of them (top > 0). */
    public static DynamicObject[] load(String entityName, String selectors, QFilter[] filters, String orderBy,
            int top) {
        return DataStore.load(entityName, selectors, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    /** The stored objects with these pks, as objects of the given type. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return DataStore.loadByPks(type.getName(), pks, type, null).toArray(new DynamicObject[0]);
    }

    /** The stored objects with these pks, by pk. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(DataStore.loadByPks(entityName, pks, null, null));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byPk(DataStore.loadByPks(type.getName(), pks, type, null));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(DataStore.load(entityName, null, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectors, QFilter[] filters,
            String orderBy) {
        return byPk(DataStore.load(entityName, selectors, filters, orderBy, -1));
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : objects) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
