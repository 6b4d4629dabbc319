// Stand-in for the host platform: the type of a DynamicObject: a name, a display name and the
// ordered properties (simple, complex = a referenced object, collection = an entry).
// A property not declared is accepted on first use (see acceptProperty).
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;

public class DynamicObjectType implements IDataEntityType, Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String name;
    private LocaleString displayName;
    private IDataEntityType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicProperty primaryKey;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The stored table name: the name. */
    @Override
    public String getAlias() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of that name, or null. */
    public DynamicProperty getProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    /** Adds the property (replacing one of the same name) and makes this type its parent. */
    public synchronized void addProperty(IDataEntityProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.set(properties.indexOf(old), property);
            if (old == primaryKey && property instanceof DynamicProperty) {
                primaryKey = (DynamicProperty) property;
            }
        } else {
            properties.add(property);
        }
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this);
        }
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DynamicProperty primaryKey) {
        if (primaryKey != null && properties.get(primaryKey.getName()) != primaryKey) {
            addProperty(primaryKey);
        }
        this.primaryKey = primaryKey;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    /**
     * Stand-in only: called by DynamicObject when a value is set or read under a name this type
     * does not have, or has as accepted without a value (Object); adds a property that fits the
     * value (collection, complex or simple).
     */
    public synchronized DynamicProperty acceptProperty(String name, Object value) {
        DynamicProperty p = getProperty(name);
        if (p != null && (value == null || p.getPropertyType() != Object.class || p == primaryKey)) {
            return p;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectType itemType = ((DynamicObjectCollection) value).getDynamicObjectType();
            p = newCollectionProperty(name, itemType != null ? itemType : newItemType(name));
        } else if (value instanceof DynamicObject) {
            p = newComplexProperty(name, ((DynamicObject) value).getDynamicObjectType());
        } else {
            p = newSimpleProperty(name, value == null ? Object.class : value.getClass());
        }
        addProperty(p);
        return p;
    }

    /** The row type for a collection property accepted on first use. */
    protected DynamicObjectType newItemType(String name) {
        return new DynamicObjectType(name);
    }

    protected DynamicProperty newCollectionProperty(String name, DynamicObjectType itemType) {
        return new DynamicCollectionProperty(name, itemType);
    }

    protected DynamicProperty newComplexProperty(String name, DynamicObjectType complexType) {
        return new DynamicComplexProperty(name, complexType);
    }

    protected DynamicProperty newSimpleProperty(String name, Class<?> valueType) {
        return new DynamicProperty(name, valueType);
    }

    /** A deep copy (properties and nested row types included). */
    @Override
    public Object clone() {
        return SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(this));
    }

    @Override
    public String toString() {
        return name;
    }
}
