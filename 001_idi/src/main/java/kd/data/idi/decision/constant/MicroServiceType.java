/*
 * Names the kinds of microservice an extension check can target, and gives each a matching string
 * code. MServiceDecisionExecutor uses BIZ when none is configured.
 */
package kd.data.idi.decision.constant;

/**
 * 微服务类型<br>
 */
public enum MicroServiceType {

    /**
     * BOS微服务
     */
    BOS("BOS"),
    /**
     * BIZ微服务
     */
    BIZ("BIZ"),
    /**
     * ISV微服务实现
     */
    ISV("ISV");

    private String type;

    MicroServiceType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Matches the code exactly and case-sensitively, and returns null for null or unmatched input.
     */
    public static MicroServiceType parseType(String type) {
        if (type != null) {
            for (MicroServiceType s : values()) {
                if (type.equals(s.type)) {
                    return s;
                }
            }
        }
        return null;
    }
}
