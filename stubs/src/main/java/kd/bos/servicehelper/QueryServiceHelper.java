// Stand-in for the host platform: queries the in-memory store for plain rows: one value per
// selected field (named as written, or by its alias), one row per entry row when entry fields
// are selected.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(null, entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return query(null, entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields,
            QFilter[] filters, String orderBys, int top) {
        DataStore.Result result = DataStore.query(entityName, selectFields, filters, orderBys, top, false);
        DynamicObjectType type = new DynamicObjectType(entityName);
        List<String> names = result.getNames();
        for (int i = 0; i < names.size(); i++) {
            type.addProperty(new DynamicProperty(names.get(i), result.getTypes().get(i)));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Object[] values : result.getRows()) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < names.size(); i++) {
                row.set(names.get(i), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(null, entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        DataStore.Result result = DataStore.query(entityName, selectFields, filters, orderBys, top, false);
        return new ListDataSet(result.getNames(), result.getRows());
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return DataStore.exists(entityName, filters);
    }

    public static boolean exists(String entityName, Object pk) {
        return pk != null && !DataStore.loadByPks(entityName, new Object[] {pk}, null, "id").isEmpty();
    }
}
