// Stand-in for the host platform: a field property (value type BigDecimal).
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public DecimalProp() {
        super(java.math.BigDecimal.class);
    }
}
