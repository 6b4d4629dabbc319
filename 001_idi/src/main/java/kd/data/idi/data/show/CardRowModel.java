/*
 * Models one row of a card detail page. A row has a main description and a second description,
 * each a list of items with its own style map, plus a row-level style map, an optional status
 * icon, the detail data list, a display type and the event name and arguments used when the row is
 * clicked. The style maps and the data list stay null until their add method or setter is called.
 * The add methods build them on demand, and the setters replace them outright.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.data.idi.data.MobileRelationItem;

/**
 * 卡片详情页中的行模型
 */
public class CardRowModel {

    /**
     * 每行的样式 可以为空
     */
    private Map<String, String> rowStyle;

    /**
     * 主体描述
     */
    private List<ItemModel> mainDesc;

    /**
     * 主体描述的样式
     */
    private Map<String, String> mainStyle;

    /**
     * 副描述
     */
    private List<ItemModel> secondDesc;

    /**
     * 副描述字体样式
     */
    private Map<String, String> secondStyle;

    /**
     * 状态图标
     */
    private RowItemModel statusIcon;
    /**
     * 详情页面整体的data
     */
    private List<MobileRelationItem> dataList;

    /**
     * 详情页面的展示方式
     */
    private Integer detailDisplayType;

    /**
     * Paired with eventArgs: the name of the event raised when the row is clicked. It stays null
     * unless it is set.
     */
    private String eventName;

    /**
     * 记录点击此项时候的参数
     */
    private String eventArgs;

    public Map<String, String> getRowStyle() {
        return rowStyle;
    }

    public void setRowStyle(Map<String, String> rowStyle) {
        this.rowStyle = rowStyle;
    }

    /**
     * Creates the row style HashMap lazily. Putting the same key again replaces the earlier value.
     */
    public void addRowStyle(String key, String val) {
        if (rowStyle == null) {
            rowStyle = new HashMap<>();
        }
        rowStyle.put(key, val);
    }

    /**
     * Returns the stored list itself, which is null until setMainDesc is called, since this class
     * has no add method for main items.
     */
    public List<ItemModel> getMainDesc() {
        return mainDesc;
    }

    public void setMainDesc(List<ItemModel> mainDesc) {
        this.mainDesc = mainDesc;
    }

    public List<ItemModel> getSecondDesc() {
        return secondDesc;
    }

    public void setSecondDesc(List<ItemModel> secondDesc) {
        this.secondDesc = secondDesc;
    }

    /**
     * Lazily creates the main style map. A later setMainStyle call replaces everything added
     * through this method.
     */
    public void addMainStyle(String key, String val) {
        if (mainStyle == null) {
            mainStyle = new HashMap<>();
        }
        mainStyle.put(key, val);
    }

    public Map<String, String> getMainStyle() {
        return mainStyle;
    }

    public void setMainStyle(Map<String, String> mainStyle) {
        this.mainStyle = mainStyle;
    }

    /**
     * Works the same way as addMainStyle, but for the second description's style map.
     */
    public void addSecondStyle(String key, String val) {
        if (secondStyle == null) {
            secondStyle = new HashMap<>();
        }
        secondStyle.put(key, val);
    }

    public Map<String, String> getSecondStyle() {
        return secondStyle;
    }

    public void setSecondStyle(Map<String, String> secondStyle) {
        this.secondStyle = secondStyle;
    }

    public RowItemModel getStatusIcon() {
        return statusIcon;
    }

    public void setStatusIcon(RowItemModel statusIcon) {
        this.statusIcon = statusIcon;
    }

    public List<MobileRelationItem> getDataList() {
        return dataList;
    }

    public void setDataList(List<MobileRelationItem> dataList) {
        this.dataList = dataList;
    }

    /**
     * Creates an ArrayList on the first call and then appends in order. Duplicates are not
     * filtered.
     */
    public void addData(MobileRelationItem data) {
        if (this.dataList == null) {
            this.dataList = new ArrayList<>();
        }
        this.dataList.add(data);
    }

    public Integer getDetailDisplayType() {
        return detailDisplayType;
    }

    public void setDetailDisplayType(Integer detailDisplayType) {
        this.detailDisplayType = detailDisplayType;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }

    public void setEventArgs(String eventArgs) {
        this.eventArgs = eventArgs;
    }
}
