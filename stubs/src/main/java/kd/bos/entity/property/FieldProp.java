// Stand-in for the host platform: a field of an entity (a simple value), the base of the field
// property classes.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements IFieldHandle {

    private static final long serialVersionUID = 1L;

    public FieldProp() {
    }

    protected FieldProp(Class<?> valueType) {
        setPropertyType(valueType);
    }

    /** Field features (copyable...) only steer the host's UI; nothing to keep here. */
    public void setFeatures(int features) {
    }
}
