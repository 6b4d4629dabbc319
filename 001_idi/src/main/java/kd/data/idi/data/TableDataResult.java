package kd.data.idi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Table for display: rows of cells plus hover content. Both lists stay null until set or first
 * added to.
 */
public class TableDataResult {
    /** 标题  */
    private String title;
    /**
     * 行数据.1个list代表一行。1个list由多个HoverContent组成 代表多个单元格
     * */
    private List<List<HoverContent>> data;
    /** 鼠标悬浮结果	  */
    private List<HoverContent> popover;

    /**
     * 获取 title
     *
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * 设置 title
     *
     * @param title title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 获取 data
     *
     * @return data
     */
    public List<List<HoverContent>> getData() {
        return data;
    }

    /**
     * 设置 data
     *
     * @param data data
     */
    public void setData(List<List<HoverContent>> data) {
        this.data = data;
    }

    /**
     * 获取 popover
     *
     * @return popover
     */
    public List<HoverContent> getPopover() {
        return popover;
    }

    /**
     * 设置 popover
     *
     * @param popover popover
     */
    public void setPopover(List<HoverContent> popover) {
        this.popover = popover;
    }

    /**
     * Creates the row list on first use, then appends the row as given, null included.
     */
    public void addData(List<HoverContent> content) {
        if(this.data == null) {
            this.data = new ArrayList<>();
        }
        this.data.add(content);
    }

    /**
     * Creates the popover list on first use. Each call appends one entry.
     */
    public void addPopover(HoverContent content) {
        if(this.popover == null) {
            this.popover = new ArrayList<>();
        }
        this.popover.add(content);
    }
}
