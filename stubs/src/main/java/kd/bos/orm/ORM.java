// Stand-in for the host platform: the ORM entry point; queries run on the in-memory store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.orm.query.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top, WithEntityEntryDistinctable distinctable) {
        DataStore.Result result = DataStore.query(entityName, selectFields, filters, orderBys, top, distinctable != null);
        return new ListDataSet(result.getNames(), result.getRows());
    }
}
