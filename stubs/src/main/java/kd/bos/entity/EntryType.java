// Stand-in for the host platform: the row type of an entry; its parent is the owning type.
// A row has the primary key "id" and the row number "seq".
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

public class EntryType extends EntityType {

    private static final long serialVersionUID = 1L;

    public EntryType() {
        FieldProp seq = new FieldProp();
        seq.setName("seq");
        seq.setPropertyType(Integer.class);
        addProperty(seq);
    }

    public EntryType(String name) {
        this();
        setName(name);
    }

    @Override
    protected boolean isField(IDataEntityProperty p) {
        return super.isField(p) && !"seq".equals(p.getName());
    }

    @Override
    protected DynamicObjectType newItemType(String name) {
        return new SubEntryType(name);
    }
}
