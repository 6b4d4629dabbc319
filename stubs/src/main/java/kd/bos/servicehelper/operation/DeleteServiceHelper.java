// Stand-in for the host platform: deletes rows of an entity from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** The number of rows deleted. */
    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }

    /** The number of rows deleted. */
    public static int delete(DynamicObjectType type, Object[] pks) {
        return DataStore.deleteByPks(type.getName(), pks);
    }
}
