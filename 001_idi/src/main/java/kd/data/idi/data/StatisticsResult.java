package kd.data.idi.data;

import java.util.List;

/**
 * Result of a statistics (or general ledger) decision: a table with a title row. Every data row
 * starts with the dimension cell, so the first title is empty.
 */
public class StatisticsResult {

    /**
     * True when the dimension is a head field, so the converter drops the dimension column.
     */
    private boolean headMode;

    /**
     * True when the rows are shown as plain key/value lines instead of a table.
     */
    private boolean notTable;

    private List<String> titleList;

    /**
     * Cell j of each row belongs under title j. Cell 0 is the dimension value, which sits under
     * the empty first title.
     */
    private List<List<Object>> dataTable;

    public boolean isHeadMode() {
        return headMode;
    }

    public void setHeadMode(boolean headMode) {
        this.headMode = headMode;
    }

    public boolean isNotTable() {
        return notTable;
    }

    public void setNotTable(boolean notTable) {
        this.notTable = notTable;
    }

    public List<String> getTitleList() {
        return titleList;
    }

    public void setTitleList(List<String> titleList) {
        this.titleList = titleList;
    }

    public List<List<Object>> getDataTable() {
        return dataTable;
    }

    public void setDataTable(List<List<Object>> dataTable) {
        this.dataTable = dataTable;
    }
}
