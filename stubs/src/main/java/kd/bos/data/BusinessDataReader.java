// Stand-in for the host platform: reads bills of a (possibly trimmed) type from the store, through
// the store's BusinessDataServiceHelper.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

    private BusinessDataReader() {
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }

    /** The rows found for the keys; loadReferenceData is ignored (references are always read). */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadReferenceData) {
        return BusinessDataServiceHelper.load(pks, type);
    }
}
