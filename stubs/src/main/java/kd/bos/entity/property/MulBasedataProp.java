// Stand-in for the host platform: a multi-select basedata field: its value is rows that each hold
// one referenced object under "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicCollectionProperty implements IFieldHandle, IBasedataField {

    private static final long serialVersionUID = 1L;

    private final BasedataProp refProp = new BasedataProp();

    public MulBasedataProp() {
        DynamicObjectType rowType = new DynamicObjectType();
        DynamicProperty pk = new DynamicProperty("pkid", Long.class);
        rowType.setPrimaryKey(pk);
        refProp.setName("fbasedataid");
        rowType.addProperty(refProp);
        setItemType(rowType);
    }

    @Override
    public void setName(String name) {
        super.setName(name);
        getItemType().setName(name);
    }

    @Override
    public String getBaseEntityId() {
        return refProp.getBaseEntityId();
    }

    public void setBaseEntityId(String baseEntityId) {
        refProp.setBaseEntityId(baseEntityId);
    }

    @Override
    public DynamicObjectCollection newCollection(Object parentRow) {
        return new MulBasedataDynamicObjectCollection(getItemType(), parentRow);
    }
}
