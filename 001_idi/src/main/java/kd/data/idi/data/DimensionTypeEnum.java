/*
 * Maps dimension kinds to the fixed integer codes 1 to 6 and back, and names a field type for
 * three of them. The integer lookup returns null for a null or unknown code instead of throwing.
 */
package kd.data.idi.data;

public enum DimensionTypeEnum {
    DATABASE(1),
    ASSISTANTDATA(2),
    OTHER(3),
    PERIOD(4),
    DATE(5),
    COMBO(6);
    private final int code;

    DimensionTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Narrowing to byte is exact for codes 1 to 6, so COMBO gives "6".
     */
    public String getCodeString() {
        return Byte.toString((byte) this.code);
    }

    public static DimensionTypeEnum getEnum(Integer code) {
        if (code == null) {
            return null;
        }
        switch (code.intValue()) {
            case 1:
                return DATABASE;
            case 2:
                return ASSISTANTDATA;
            case 3:
                return OTHER;
            case 4:
                return PERIOD;
            case 5:
                return DATE;
            case 6:
                return COMBO;
            default:
                return null;
        }
    }

    /**
     * Integer.valueOf throws NumberFormatException for text that is not a whole number, such as
     * "x"; a numeric but unknown code such as "9" returns null.
     */
    public static DimensionTypeEnum getEnum(String code) {
        if (code == null) {
            return null;
        }
        return getEnum(Integer.valueOf(code));
    }

    /**
     * Only OTHER, DATE and COMBO have a field type; DATABASE, ASSISTANTDATA and PERIOD give null.
     */
    public String getField() {
        switch (this) {
            case OTHER:
                return "text";
            case DATE:
                return "date";
            case COMBO:
                return "combo";
            default:
                return null;
        }
    }
}
