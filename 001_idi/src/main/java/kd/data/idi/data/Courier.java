package kd.data.idi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One tracked parcel: company, tracking number, a time or error text, whether the lookup
 * succeeded, and its track rows as timeline nodes (newest first).
 */
public class Courier {

    private String company;

    private String order;

    /**
     * Publish time of a found parcel, or the error message of a failed lookup.
     */
    private String timeDesc;

    /**
     * Defaults to false, so a parcel counts as failed until this is set.
     */
    private boolean success;

    /**
     * Stays null until the first node is added, so readers must handle null.
     */
    private List<TableLineNode> tableLine;

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getTimeDesc() {
        return timeDesc;
    }

    public void setTimeDesc(String timeDesc) {
        this.timeDesc = timeDesc;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Creates the list lazily and keeps the order of adding.
     */
    public void addTableLineNode(TableLineNode node) {
        if (tableLine == null) {
            tableLine = new ArrayList<>();
        }
        // Duplicates are not filtered, so the same node can be added twice.
        tableLine.add(node);
    }

    public List<TableLineNode> getTableLine() {
        return tableLine;
    }

    /**
     * Replaces the list wholesale. Null returns the parcel to the no-nodes state, and later adds
     * append to the list given here, so it must be mutable.
     */
    public void setTableLine(List<TableLineNode> tableLine) {
        this.tableLine = tableLine;
    }
}
