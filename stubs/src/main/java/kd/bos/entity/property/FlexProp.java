// Stand-in for the host platform: a flex field: its value is an object of properties.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class FlexProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public FlexProp() {
        super(DynamicObject.class);
    }
}
