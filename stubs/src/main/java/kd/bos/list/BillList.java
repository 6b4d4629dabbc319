// Stand-in for the host platform: the list control of a list form: the rows the user selected and
// its hyperlink listeners; hyperLinkClick() plays the user's click on a link.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class BillList extends Control {

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Stand-in only: the user selects these rows. */
    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addOnce(hyperLinkListeners, listener);
    }

    /**
     * Empty in this stub; the platform's list reloads its rows here.
     */
    public void refresh() {
    }

    /** Stand-in only: the user clicks a hyperlink cell. */
    public void hyperLinkClick() {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(evt);
        }
    }
}
