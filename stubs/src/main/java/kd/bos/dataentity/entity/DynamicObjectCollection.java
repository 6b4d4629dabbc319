// Stand-in for the host platform: the rows of an entry (or any list of DynamicObjects of one type).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType itemType;

    public DynamicObjectCollection() {
    }

    /**
     * The parent is dropped here; the platform's collection keeps it for getParent().
     */
    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
    }

    /** The row type. */
    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    /** A new row of the row type, added at the end. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
