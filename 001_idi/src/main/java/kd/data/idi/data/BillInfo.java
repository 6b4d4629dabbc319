/*
 * Pairs a bill entity number with its display name. It is a plain holder with no validation,
 * equality or defaults, and both values are null until set.
 */
package kd.data.idi.data;

public class BillInfo {

    private String entityNumber;

    private String billDisplayName;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBillDisplayName() {
        return billDisplayName;
    }

    public void setBillDisplayName(String billDisplayName) {
        this.billDisplayName = billDisplayName;
    }
}
