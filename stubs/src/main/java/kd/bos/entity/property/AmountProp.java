// Stand-in for the host platform: an amount field (the currency field controlling it is not named
// here).
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {

    private static final long serialVersionUID = 1L;

    public String getControlPropName() {
        return null;
    }
}
