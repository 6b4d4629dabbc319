// Stand-in for the host platform: a basedata field: its value is a DynamicObject of the basedata
// type named by getBaseEntityId(); the referenced id reads as "<name>_id" (getRefIdProp).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle, IBasedataField {

    private static final long serialVersionUID = 1L;

    private String baseEntityId;

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The referenced type: the one set, else the declared type of getBaseEntityId(). */
    @Override
    public DynamicObjectType getComplexType() {
        DynamicObjectType type = super.getComplexType();
        if (type == null && baseEntityId != null) {
            type = EntityMetadataCache.getDataEntityType(baseEntityId);
            setComplexType(type);
        }
        return type;
    }

    /** "<name>.<field>" for each field of the basedata type (not the field itself). */
    @Override
    public List<FilterField> createFilterFields(MainEntityType entityType) {
        List<FilterField> fields = new ArrayList<>();
        DynamicObjectType refType = getComplexType();
        if (refType != null) {
            for (IDataEntityProperty p : refType.getProperties()) {
                if (p instanceof FieldProp && p != refType.getPrimaryKey()) {
                    fields.add(new FilterField(entityType, this, p, this, null));
                }
            }
        }
        return fields;
    }

    /** The property "<name>_id" holding the referenced object's id. */
    public IDataEntityProperty getRefIdProp() {
        FieldProp refIdProp = new FieldProp(Long.class);
        refIdProp.setName(getName() + "_id");
        refIdProp.setParent(getParent());
        return refIdProp;
    }
}
