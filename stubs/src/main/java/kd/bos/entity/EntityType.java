// Stand-in for the host platform: an entity of a bill (the head or an entry): a type with the
// primary key "id" and field properties. Properties accepted on first use become fields.
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public class EntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    public EntityType() {
        setPrimaryKey(new DynamicProperty("id", Long.class));
    }

    public EntityType(String name) {
        this();
        setName(name);
    }

    /** The field properties of this entity alone, by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof IFieldHandle && isField(p)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    protected boolean isField(IDataEntityProperty p) {
        return p != getPrimaryKey();
    }

    @Override
    protected DynamicObjectType newItemType(String name) {
        return new EntryType(name);
    }

    @Override
    protected DynamicProperty newCollectionProperty(String name, DynamicObjectType itemType) {
        if (itemType instanceof EntryType) {
            return new EntryProp(name, itemType);
        }
        return super.newCollectionProperty(name, itemType);
    }

    @Override
    protected DynamicProperty newComplexProperty(String name, DynamicObjectType complexType) {
        if (complexType instanceof MainEntityType) {
            BasedataProp p = new BasedataProp();
            p.setName(name);
            p.setBaseEntityId(complexType.getName());
            p.setComplexType(complexType);
            return p;
        }
        return super.newComplexProperty(name, complexType);
    }

    @Override
    protected DynamicProperty newSimpleProperty(String name, Class<?> valueType) {
        FieldProp p;
        if (valueType == String.class) {
            p = new TextProp();
        } else if (BigDecimal.class.isAssignableFrom(valueType)) {
            p = new DecimalProp();
        } else if (Date.class.isAssignableFrom(valueType)) {
            p = new DateTimeProp();
        } else if (ILocaleString.class.isAssignableFrom(valueType)) {
            p = new MuliLangTextProp();
        } else {
            p = new FieldProp();
            p.setPropertyType(valueType);
        }
        p.setName(name);
        return p;
    }
}
