/*
 * Holds the content of a popup: a list of text rows and a list of table line nodes for its
 * diagram. The rows can be appended one at a time through addRowItem or replaced in bulk.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.List;

/**
 * 弹窗模型
 */
public class PopoverModel {

    /**
     * 总数据
     */
    private List<PopoverRowModel> popoverRowList;
    /**
     * 图数据
     */
    private List<TableLineNodeModel> tableLineNodeList;

    /**
     * Exposes popoverRowList under the name popoverItemList. Returns null if no row has been added
     * or set.
     */
    public List<PopoverRowModel> getPopoverItemList() {
        return popoverRowList;
    }

    public void setPopoverItemList(List<PopoverRowModel> popoverItemList) {
        this.popoverRowList = popoverItemList;
    }

    /**
     * Creates the row list on the first call. A later setPopoverItemList replaces everything added
     * here.
     */
    public void addRowItem(PopoverRowModel popoverRowModel) {
        if (popoverRowList == null) {
            popoverRowList = new ArrayList<>();
        }
        this.popoverRowList.add(popoverRowModel);
    }

    public List<TableLineNodeModel> getTableLineNodeList() {
        return tableLineNodeList;
    }

    public void setTableLineNodeList(List<TableLineNodeModel> tableLineNodeList) {
        this.tableLineNodeList = tableLineNodeList;
    }
}
