// Stand-in for the host platform: a property whose value is a DynamicObjectCollection of rows of
// the item type (an entry).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

    private static final long serialVersionUID = 1L;

    public DynamicObjectType _collectionItemPropertyType;

    public DynamicCollectionProperty() {
        super(null, DynamicObjectCollection.class);
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class);
        setItemType(itemType);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return _collectionItemPropertyType;
    }

    @Override
    public DynamicObjectType getItemType() {
        return _collectionItemPropertyType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this._collectionItemPropertyType = itemType;
    }

    /** Stand-in only: the empty value of this property in the given row. */
    public DynamicObjectCollection newCollection(Object parentRow) {
        return new DynamicObjectCollection(_collectionItemPropertyType, parentRow);
    }

    @Override
    public void setParent(IDataEntityType parent) {
        super.setParent(parent);
        // a row type taken from another type's collection keeps its owner
        if (_collectionItemPropertyType != null && _collectionItemPropertyType.getParent() == null) {
            _collectionItemPropertyType.setParent(parent);
        }
    }
}
