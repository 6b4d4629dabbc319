package kd.data.idi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a logistics decision: a title, an optional summary text and the tracked parcels,
 * found ones first, then failed lookups.
 */
public class CourierDataResult {

    private String title;

    /**
     * Optional summary shown beside the title; nothing is shown when it is empty.
     */
    private String totalDesc;

    private List<Courier> courierList;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTotalDesc() {
        return totalDesc;
    }

    public void setTotalDesc(String totalDesc) {
        this.totalDesc = totalDesc;
    }

    /**
     * Creates the list lazily and keeps the order of adding.
     */
    public void addCourier(Courier courier) {
        if (courierList == null) {
            courierList = new ArrayList<>();
        }
        // Nothing sorts here: found-first order holds only if callers add found parcels before
        // failed ones.
        courierList.add(courier);
    }

    public List<Courier> getCourierList() {
        return courierList;
    }

    /**
     * Replaces the list; later addCourier calls append to the given list, so it must be mutable.
     */
    public void setCourierList(List<Courier> courierList) {
        this.courierList = courierList;
    }
}
