/*
 * Models one row of a line card. The left side is a single text item and the right side is a list
 * of items, and each side, as well as the whole row, has its own style map. Each collection is
 * null until its add method creates it on the first call, and the setters replace it outright.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LineCardRowModel {
    /**
     * 左侧每行数据
     */
    private TextItemModel leftModel;
    private Map<String, Object> leftStyle;
    /**
     * 右侧每行数据
     */
    private List<ItemModel> rightModels;
    private Map<String, Object> rightStyle;
    /**
     * 单行样式
     */
    private Map<String, Object> rowStyle;

    public TextItemModel getLeftModel() {
        return leftModel;
    }

    public void setLeftModel(TextItemModel leftModel) {
        this.leftModel = leftModel;
    }

    /**
     * Creates the left style map on the first call. Putting the same key twice keeps the second
     * value.
     */
    public void addLeftStyle(String key, Object value) {
        if (leftStyle == null) {
            leftStyle = new HashMap<>();
        }
        leftStyle.put(key, value);
    }

    public Map<String, Object> getLeftStyle() {
        return leftStyle;
    }

    public void setLeftStyle(Map<String, Object> leftStyle) {
        this.leftStyle = leftStyle;
    }

    /**
     * Creates the right-side list lazily and appends items in call order.
     */
    public void addRightModels(ItemModel rightModel) {
        if (rightModels == null) {
            rightModels = new ArrayList<>();
        }
        rightModels.add(rightModel);
    }

    public List<ItemModel> getRightModels() {
        return rightModels;
    }

    public void setRightModels(List<ItemModel> rightModels) {
        this.rightModels = rightModels;
    }

    public Map<String, Object> getRightStyle() {
        return rightStyle;
    }

    /**
     * Lazily creates the right style map. Values may be any Object.
     */
    public void addRightStyle(String key, Object value) {
        if (rightStyle == null) {
            rightStyle = new HashMap<>();
        }
        rightStyle.put(key, value);
    }

    public void setRightStyle(Map<String, Object> rightStyle) {
        this.rightStyle = rightStyle;
    }

    /**
     * Creates the whole-row style map on the first use. It is separate from the left and right
     * style maps.
     */
    public void addRowStyle(String key, Object value) {
        if (rowStyle == null) {
            rowStyle = new HashMap<>();
        }
        rowStyle.put(key, value);
    }

    public Map<String, Object> getRowStyle() {
        return rowStyle;
    }

    public void setRowStyle(Map<String, Object> rowStyle) {
        this.rowStyle = rowStyle;
    }
}
