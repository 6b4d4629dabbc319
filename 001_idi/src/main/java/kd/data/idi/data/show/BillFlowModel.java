/*
 * Holds the data for a bill flow card: a title row, stored as a CardRowModel, and a list of table
 * line nodes. Both are plain accessors that do no checks and no copying.
 */
package kd.data.idi.data.show;

import java.util.List;

/**
 * 单据流模型
 */
public class BillFlowModel {
    private CardRowModel title;
    private List<TableLineNodeModel> tableLineNodeList;

    public CardRowModel getTitle() {
        return title;
    }

    public void setTitle(CardRowModel title) {
        this.title = title;
    }

    public List<TableLineNodeModel> getTableLineNodeList() {
        return tableLineNodeList;
    }

    public void setTableLineNodeList(List<TableLineNodeModel> tableLineNodeList) {
        this.tableLineNodeList = tableLineNodeList;
    }
}
