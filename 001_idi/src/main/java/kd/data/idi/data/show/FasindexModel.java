package kd.data.idi.data.show;

import java.util.List;

/**
 * 指标卡片模型：标题及每个指标值与其维度
 */
public class FasindexModel {

    private String title;

    /**
     * Indicators with a value first, in input order, then those without one.
     */
    private List<FasindexTableDataModel> tableData;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<FasindexTableDataModel> getTableData() {
        return tableData;
    }

    /**
     * Stored as given. The with-value-first order must come from the caller, since nothing here
     * sorts.
     */
    public void setTableData(List<FasindexTableDataModel> tableData) {
        this.tableData = tableData;
    }
}
