// Stand-in for the host platform: saves data entities into the in-memory store; objects and entry
// rows without a pk get a new id first.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.DataStore;

public class SaveServiceHelper {

    /** The saved objects (with their ids). */
    public static Object[] save(DynamicObject[] dataEntities) {
        return DataStore.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        DataStore.save(new DynamicObject[] {dataEntity});
    }
}
