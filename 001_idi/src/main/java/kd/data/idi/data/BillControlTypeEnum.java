/*
 * Three bill control levels (forced, confirmation and none), each keyed by a lowercase string
 * code.
 */
package kd.data.idi.data;

public enum BillControlTypeEnum {

    /**
     * 强控
     */
    FORCE("force"),

    /**
     * 弱控
     */
    CONFIREM("confirm"),

    /**
     * 不管控
     */
    NOCONTROL("nocontrol");

    private String type;

    private BillControlTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the level whose code equals the argument exactly; null or an unmatched string gives
     * null, so callers must handle a missing level.
     */
    public static BillControlTypeEnum convert(String type) {
        if (type != null) {
            for (BillControlTypeEnum e : BillControlTypeEnum.values()) {
                if (type.equals(e.type)) {
                    return e;
                }
            }
        }
        return null;
    }
}
