// Stand-in for the host platform: a field property (value type String).
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public TextProp() {
        super(String.class);
    }
}
