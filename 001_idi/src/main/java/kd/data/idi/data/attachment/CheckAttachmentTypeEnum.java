/*
 * Maps the stored codes "0", "1" and "2" to the three kinds of attachment check and back.
 */
package kd.data.idi.data.attachment;

/**
 * 校验附件类型
 */
public enum CheckAttachmentTypeEnum {
    /**
     * 附件存在性校验
     */
    CHECKEXISTS("0"),
    /**
     * 账单附件内容校验
     */
    CHECKBILLCONTENT("1"),
    /**
     * 附件名称校验
     */
    CHECKFILENAME("2");

    private final String type;

    private CheckAttachmentTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Compares the code string exactly, so "1" gives CHECKBILLCONTENT, while null, "3" or " 1"
     * gives null.
     */
    public static CheckAttachmentTypeEnum convertFromMatchType(String type) {
        if (type != null) {
            for (CheckAttachmentTypeEnum e : CheckAttachmentTypeEnum.values()) {
                if (type.equals(e.type)) {
                    return e;
                }
            }
        }
        return null;
    }
}
