/*
 * Lists the value types an attachment recognition field can have and maps a type name back to its
 * constant.
 */
package kd.data.idi.data.attachment;

/**
 * 附件识别字段类型枚举
 */
public enum AttachmentFieldTypeEnum {

    Boolean("Boolean"),
    BigDecimal("BigDecimal"),
    String("String"),
    Integer("Integer"),
    Date("Date"),
    Compound("Compound"),
    List("List");

    private final String type;

    private AttachmentFieldTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Matches the type text exactly and with case: "Date" gives Date, while "date", an unknown
     * name or null gives null.
     */
    public static AttachmentFieldTypeEnum convertFieldType(String type) {
        if (type != null) {
            for (AttachmentFieldTypeEnum typeEnum : AttachmentFieldTypeEnum.values()) {
                if (typeEnum.getType().equals(type)) {
                    return typeEnum;
                }
            }
        }
        return null;
    }
}
