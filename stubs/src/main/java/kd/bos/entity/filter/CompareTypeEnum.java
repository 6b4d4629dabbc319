// Stand-in for the host platform: the compare types of the filter grid, each with its id (as
// saved in a filter row), caption, group and whether a value is entered.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public enum CompareTypeEnum {
    EQUAL("EQUAL", "等于", 0, true),
    NOTEQUAL("NOTEQUAL", "不等于", 0, true),
    LIKE("LIKE", "包含", 0, true),
    IN("IN", "在范围内", 0, true),
    ISNULL("ISNULL", "为空", 0, false),
    ISNOTNULL("ISNOTNULL", "不为空", 0, false),
    GREATER("GREATER", "大于", 4, true),
    GREATEROREQUAL("GREATEROREQUAL", "大于等于", 4, true),
    LESS("LESS", "小于", 4, true),
    LESSOREQUAL("LESSOREQUAL", "小于等于", 4, true),
    BETWEEN("BETWEEN", "介于", 4, true),
    TODAY("TODAY", "今天", 5, false),
    YESTERDAY("YESTERDAY", "昨天", 5, false),
    ORGEQUAL("ORGEQUAL", "等于本组织", 7, false),
    ORGNOTEQUAL("ORGNOTEQUAL", "不等于本组织", 7, false),
    FIELDEQUAL("FIELDEQUAL", "字段值相同", 9, true),
    CHECKBOXEQUAL("CHECKBOXEQUAL", "是", 10, false),
    CHECKBOXNOTEQUAL("CHECKBOXNOTEQUAL", "否", 10, false);

    private final String id;
    private final String name;
    private final int groupId;
    private final boolean needInput;

    CompareTypeEnum(String id, String name, int groupId, boolean needInput) {
        this.id = id;
        this.name = name;
        this.groupId = groupId;
        this.needInput = needInput;
    }

    public String getId() {
        return id;
    }

    static CompareTypeEnum getById(String id) {
        for (CompareTypeEnum e : values()) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }

    /** A fresh grid item for this compare type. */
    CompareTypeDto toDto() {
        CompareTypeDto dto = new CompareTypeDto(id, new LocaleString(name), this == IN, "", groupId,
                needInput ? 0 : -1, needInput, true, this == FIELDEQUAL, groupId == 5);
        return dto;
    }
}
