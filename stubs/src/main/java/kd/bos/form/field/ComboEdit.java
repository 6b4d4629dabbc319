// Stand-in for the host platform: the editor of a drop-down field, holding the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
    }

    /** Stand-in only: the items offered. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
