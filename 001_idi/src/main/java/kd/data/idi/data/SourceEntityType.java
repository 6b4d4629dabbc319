/*
 * Names four source bill entity types by their entity codes; convertFromSourceEntityType returns
 * the constant whose code equals the string exactly, and null for null or unknown codes such as
 * "SM_SALORDER".
 */
package kd.data.idi.data;

public enum SourceEntityType {
    SM_SAL_ORDER("sm_salorder"),
    PM_PUR_ORDER_BILL("pm_purorderbill"),
    CONM_PURCONTRACT("conm_purcontract"),
    CONM_SALCONTRACT("conm_salcontract")
    ;

    private String type;

    SourceEntityType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static SourceEntityType convertFromSourceEntityType(String type) {
        if (type == null) {
            return null;
        }
        for (SourceEntityType e : values()) {
            if (type.equals(e.type)) {
                return e;
            }
        }
        return null;
    }
}
