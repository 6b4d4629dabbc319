// Stand-in for the host platform: a field property (value type Date).
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public DateTimeProp() {
        super(java.util.Date.class);
    }
}
