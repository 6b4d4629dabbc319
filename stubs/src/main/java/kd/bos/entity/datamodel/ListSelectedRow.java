// Stand-in for the host platform: a row selected in a list: its primary key. The stand-in's rows
// carry no bill number or name.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getBillNo() {
        return null;
    }

    public String getName() {
        return null;
    }
}
