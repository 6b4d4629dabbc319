/*
 * Maps the codes "0" to "3" to the four sources of check rules; AttachmentConfig gathers template
 * fields only for LC.
 */
package kd.data.idi.data.attachment;

/**
 * 校验方式
 */
public enum CheckMethodEnum {
    /**
     * 预置模板
     */
    PRESET("0"),
    /**
     * 账单特征
     */
    CUSTOM("1"),
    /**
     * 自定义识别模板
     */
    RECOGNIZER("2"),
    /**
     * 领创适配模板
     */
    LC("3");

    private final String type;

    private CheckMethodEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Matches the code string exactly: "3" gives LC, and null or any other text gives null.
     */
    public static CheckMethodEnum convertFromMatchType(String type) {
        if (type != null) {
            for (CheckMethodEnum e : CheckMethodEnum.values()) {
                if (type.equals(e.type)) {
                    return e;
                }
            }
        }
        return null;
    }
}
