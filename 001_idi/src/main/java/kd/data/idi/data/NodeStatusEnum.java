/*
 * Maps the node states PAST, NOW and FUTURE to lowercase codes; convertFromMatchType returns the
 * constant whose code equals the string exactly, and null for null, differently cased or unknown
 * input.
 */
package kd.data.idi.data;

/**
 * 节点状态定义
 */
public enum NodeStatusEnum {
    PAST("past"),
    NOW("now"),
    FUTURE("future");

    private String type;

    NodeStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }


    public static NodeStatusEnum convertFromMatchType(String type) {
        if (type == null) {
            return null;
        }
        for (NodeStatusEnum e : values()) {
            if (type.equals(e.type)) {
                return e;
            }
        }
        return null;

    }
}
