/*
 * Extends ItemModel with a popup, an open URL and its own copy of the content text. The
 * constructors take more or fewer of these, and any field not passed stays null. It overrides the
 * popover accessors so that they read and write this class's own field.
 */
package kd.data.idi.data.show;

import java.util.Map;

/**
 * 总数据模型
 */
public class RowItemModel extends ItemModel {

    private PopoverModel popover;

    private String openUrl;

    /**
     * Set by every constructor except the no-argument one, and returned by getContent from this
     * class.
     */
    private String content;

    public RowItemModel(String content, Map<String, String> map, String openUrl, PopoverModel popover) {
        super(content, map);
        this.popover = popover;
        this.openUrl = openUrl;
        this.content = content;
    }

    public RowItemModel(String content, Map<String, String> map, PopoverModel popover) {
        super(content, map);
        this.popover = popover;
        this.content = content;
    }

    public RowItemModel(String content, Map<String, String> map) {
        super(content, map);
        this.content = content;
    }

    /**
     * Calls the parent's no-argument constructor, so only this class's content field receives the
     * text, and no style map is passed up.
     */
    public RowItemModel(String content) {
        this.content = content;
    }

    public RowItemModel() {
        super();
    }

    /**
     * Returns this class's popover field, which is the one the constructors fill.
     */
    @Override
    public PopoverModel getPopover() {
        return popover;
    }

    @Override
    public void setPopover(PopoverModel popover) {
        this.popover = popover;
    }

    public String getOpenUrl() {
        return openUrl;
    }

    public void setOpenUrl(String openUrl) {
        this.openUrl = openUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
