/*
 * Lists the comparison operators a condition may use, each pairing its operator symbol with a
 * localized caption. typeToCompareType and getCaption(String) look up a constant by its symbol and
 * return null for null or unknown input.
 */
package kd.data.idi.data;

/**
 * @Description: 比较类型
 */
public enum IDICompareType {

    EQUALS("=", new IDIEnumLoadKDStringBridge("等于", "IDICompareType_0", "data-idi-core")),
    NOT_EQUALS("!=", new IDIEnumLoadKDStringBridge("不等于", "IDICompareType_1", "data-idi-core")),
    LARGE_EQUALS(">=", new IDIEnumLoadKDStringBridge("大于等于", "IDICompareType_2", "data-idi-core")),
    LESS_EQUALS("<=", new IDIEnumLoadKDStringBridge("小于等于", "IDICompareType_3", "data-idi-core")),
    LARGE(">", new IDIEnumLoadKDStringBridge("大于", "IDICompareType_4", "data-idi-core")),
    LESS("<", new IDIEnumLoadKDStringBridge("小于", "IDICompareType_5", "data-idi-core")),
    /**
     * BOOLEAN_EQUALS reuses the caption key of EQUALS, so both show the same caption; only the
     * symbol, "==" against "=", tells them apart.
     */
    BOOLEAN_EQUALS("==", new IDIEnumLoadKDStringBridge("等于", "IDICompareType_0", "data-idi-core"));

    private String type;
    private IDIEnumLoadKDStringBridge caption;

    IDICompareType(String type, IDIEnumLoadKDStringBridge caption) {
        this.type = type;
        this.caption = caption;
    }

    public String getType() {
        return type;
    }

    /**
     * The caption is loaded through the bridge on each call rather than stored as text.
     */
    public String getCaption() {
        return caption.loadKDString();
    }

    public static IDICompareType typeToCompareType(String type) {
        if (type == null) return null;

        for (IDICompareType t : values()){
            if (type.equals(t.type)){
                return t;
            }
        }
        return null;
    }

    public static String getCaption(String type) {
        if (type == null) return null;

        for (IDICompareType t : values()){
            if (type.equals(t.getType())){
                return t.getCaption();
            }
        }
        return null;
    }

}
