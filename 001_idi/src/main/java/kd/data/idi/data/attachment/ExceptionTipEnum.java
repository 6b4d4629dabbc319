/*
 * Names the three exception cases an attachment check can report, each with a stored type code, a
 * localized display text and a lookup from code to constant.
 */
package kd.data.idi.data.attachment;

import kd.bos.dataentity.resource.ResManager;

public enum ExceptionTipEnum {

    /**
     * 附件不存在
     */
    NOEXISTS("no_exists"),
    /**
     * 未命中检查规则
     */
    NO_MATCH_RULE("no_match_rules"),
    /**
     * 启动条件不满足
     */
    NO_MATCH_START("no_match_start");

    private final String type;

    private ExceptionTipEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Each constant loads its text with ResManager.loadKDString under its own key in the
     * data-idi-core group; the switch covers all three constants, so null is returned only for a
     * constant added without a case.
     */
    public String convertDescription() {
        switch (this) {
            case NOEXISTS:
                return ResManager.loadKDString("附件不存在", "ExceptionTipEnum_0", "data-idi-core");
            case NO_MATCH_RULE:
                return ResManager.loadKDString("未命中检查规则", "ExceptionTipEnum_1", "data-idi-core");
            case NO_MATCH_START:
                return ResManager.loadKDString("启动条件不满足", "ExceptionTipEnum_2", "data-idi-core");
            default:
                return null;
        }
    }

    /**
     * Matches the code exactly: "no_exists" gives NOEXISTS, and null or unknown text gives null.
     */
    public static ExceptionTipEnum convertFromMatchType(String type) {
        if (type != null) {
            for (ExceptionTipEnum e : ExceptionTipEnum.values()) {
                if (type.equals(e.type)) {
                    return e;
                }
            }
        }
        return null;
    }
}
