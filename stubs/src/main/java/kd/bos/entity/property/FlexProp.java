// Stand-in for the host platform: a flex field: its value is an object of properties.
package kd.bos.entity.property;

public class FlexProp extends FieldProp {

    private static final long serialVersionUID = 1L;
}
