package kd.data.idi.data.show;

import java.util.List;

/**
 * 统计模型：标题、是否按表格展示、表头及表格数据
 */
public class StatisticModel {

    private String title;

    /**
     * True shows headList over the rows as a table; false shows each row as a key/value pair.
     */
    private boolean table;

    private List<String> headList;

    /**
     * Each inner list is one row. When table is false a row is read as a key and a value, so two
     * cells are expected.
     */
    private List<List<Object>> tableData;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isTable() {
        return table;
    }

    public void setTable(boolean table) {
        this.table = table;
    }

    public List<String> getHeadList() {
        return headList;
    }

    public void setHeadList(List<String> headList) {
        this.headList = headList;
    }

    public List<List<Object>> getTableData() {
        return tableData;
    }

    public void setTableData(List<List<Object>> tableData) {
        this.tableData = tableData;
    }
}
