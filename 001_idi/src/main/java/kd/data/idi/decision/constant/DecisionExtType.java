/*
 * Names the two ways an extension decision check can be carried out, by microservice or by plugin,
 * and gives each a string code.
 */
package kd.data.idi.decision.constant;

/**
 * 扩展决策检查项类型<br>
 */
public enum DecisionExtType {

    /**
     * 微服务方式
     */
    MSERVICE("MSERVICE"),
    /**
     * 插件方式
     */
    PLUGIN("PLUGIN");

    private String type;

    DecisionExtType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Matches the code exactly and case-sensitively, and returns null for null input or an unknown
     * code.
     */
    public static DecisionExtType parseType(String type) {
        if (type != null) {
            for (DecisionExtType s : values()) {
                if (type.equals(s.type)) {
                    return s;
                }
            }
        }
        return null;
    }
}
