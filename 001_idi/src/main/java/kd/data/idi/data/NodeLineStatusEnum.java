/*
 * Maps the node line statuses COMPLETE and PLAN to lowercase codes; convertFromMatchType returns
 * the constant whose code equals the string exactly, and null for null, differently cased or
 * unknown input.
 */
package kd.data.idi.data;

/**
 * 节点状态定义
 */
public enum NodeLineStatusEnum {
    COMPLETE("complete"),
    PLAN("plan"),;

    private String type;

    NodeLineStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }


    public static NodeLineStatusEnum convertFromMatchType(String type) {
        if (type == null) {
            return null;
        }
        for (NodeLineStatusEnum e : values()) {
            if (type.equals(e.type)) {
                return e;
            }
        }
        return null;

    }
}
