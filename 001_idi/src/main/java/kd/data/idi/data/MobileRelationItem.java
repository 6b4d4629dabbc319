package kd.data.idi.data;

/**
 * One folded check item of the mobile summary: its text and status ("agree" for passed, "none"
 * for not detected). Travels as JSON to the mobile detail form.
 */
public class MobileRelationItem {

    private String showText;

    /**
     * Stored as given; nothing here limits it to agree or none.
     */
    private String status;

    /**
     * Needed for the JSON round trip: the reader creates an empty item, then fills it through the
     * setters.
     */
    public MobileRelationItem() {
    }

    public MobileRelationItem(String showText, String status) {
        this.showText = showText;
        this.status = status;
    }

    public String getShowText() {
        return showText;
    }

    public void setShowText(String showText) {
        this.showText = showText;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
