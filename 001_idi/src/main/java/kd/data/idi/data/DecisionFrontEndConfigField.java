package kd.data.idi.data;

/**
 * One hover field of a decision's front-end config: the property path, its display name, an
 * optional caption that replaces it, and which bill it is read from ("srcbill" for the source
 * bill, otherwise the target bill or a template id).
 */
public class DecisionFrontEndConfigField {

    /**
     * Held as given; nothing here checks that the path exists on the bill.
     */
    private String propName;

    private String propDisplayName;

    /**
     * Caption shown instead of propDisplayName when it is not empty.
     */
    private String displayName;

    /**
     * Only the exact text srcbill marks the source bill; this class neither trims nor changes the
     * case of the value.
     */
    private String billType;

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getPropDisplayName() {
        return propDisplayName;
    }

    public void setPropDisplayName(String propDisplayName) {
        this.propDisplayName = propDisplayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }
}
