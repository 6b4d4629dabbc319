/*
 * Models one popup row: an ordered list of items and a style map for the row. Both start as null
 * and are created by their add methods on the first call. The setters swap in the caller's
 * collection directly.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 弹窗每行的数据
 */
public class PopoverRowModel {

    /**
     * 每行数据
     */
    private List<ItemModel> popoverRow;

    /**
     * 每行数据样式
     */
    private Map<String, String> popoverRowStyle;

    public List<ItemModel> getPopoverRow() {
        return popoverRow;
    }

    public void setPopoverRow(List<ItemModel> popoverRow) {
        this.popoverRow = popoverRow;
    }

    /**
     * Creates the item list lazily. Items keep their insertion order, and duplicates are allowed.
     */
    public void addItem(ItemModel itemModel) {
        if (popoverRow == null) {
            popoverRow = new ArrayList<>();
        }
        popoverRow.add(itemModel);
    }

    public Map<String, String> getPopoverRowStyle() {
        return popoverRowStyle;
    }

    public void setPopoverRowStyle(Map<String, String> popoverRowStyle) {
        this.popoverRowStyle = popoverRowStyle;
    }

    /**
     * Creates the style HashMap on first use. A repeated key keeps only the latest value.
     */
    public void addPopoverRowStyle(String key, String val) {
        if (popoverRowStyle == null) {
            popoverRowStyle = new HashMap<>();
        }
        popoverRowStyle.put(key, val);
    }
}
