/*
 * Maps each item kind to the integer code stored in an item's type field, and maps a code back to
 * its constant.
 */
package kd.data.idi.data.show;

/**
 * item类型 : 文字；图标;跳转;
 */
public enum ItemTypeEnum {
    /**
     * 文字
     */
    TEXT(0),
    URL(1),
    ICON(2),
    TIMELINE(3),
    HREF(4);
    private int type;

    ItemTypeEnum(int type) {
        this.type = type;
    }

    /**
     * Searches linearly. A code with no match, such as 5 or -1, returns null rather than throwing.
     */
    public static ItemTypeEnum fromType(int type) {
        for (ItemTypeEnum itemTypeEnum : ItemTypeEnum.values()) {
            if (type == itemTypeEnum.getType()) {
                return itemTypeEnum;
            }
        }
        return null;
    }

    public int getType() {
        return type;
    }
}
