package kd.data.idi.data.show;

import java.util.HashMap;
import java.util.Map;

/**
 * 展示项基类：类型、内容、样式及悬浮弹窗。Subclasses fix type to their ItemTypeEnum code, so
 * serialized items can be told apart by type.
 */
public class ItemModel {

    /**
     * ItemTypeEnum code; set by each subclass constructor.
     */
    protected int type;

    /**
     * Position of the item where a list is numbered (time lines); null, and left out of the JSON,
     * when never set.
     */
    private Integer id;

    private String content;

    private Map<String, String> itemStyle;

    private PopoverModel popover;

    public ItemModel() {
    }

    /**
     * Keeps the given style map itself, so later addItemStyle calls write into it.
     */
    public ItemModel(String content, Map<String, String> style) {
        this.content = content;
        this.itemStyle = style;
    }

    /**
     * Zero for a bare ItemModel, since only subclass constructors set it.
     */
    public int getType() {
        return type;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Takes an int and boxes it, so once set the id cannot go back to null through this setter.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Creates the map on first call; an existing key is overwritten.
     */
    public void addItemStyle(String key, String val) {
        if (itemStyle == null) {
            itemStyle = new HashMap<>();
        }
        itemStyle.put(key, val);
    }

    public Map<String, String> getItemStyle() {
        return itemStyle;
    }

    /**
     * Replaces the map. A null argument makes the next addItemStyle start a fresh one.
     */
    public void setItemStyle(Map<String, String> itemStyle) {
        this.itemStyle = itemStyle;
    }

    public PopoverModel getPopover() {
        return popover;
    }

    public void setPopover(PopoverModel popover) {
        this.popover = popover;
    }
}
