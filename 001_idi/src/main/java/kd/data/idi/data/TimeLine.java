/*
 * Keeps a list of row field names and a remark, and copies both into a caller's set when the names
 * used by a configuration are gathered.
 */
package kd.data.idi.data;

import java.util.List;
import java.util.Set;

public class TimeLine {

    /**
     * 业务变量
     * 数据并集
     */
    private List<String> rowFields;

    /**
     * 描述 支持变量和标签
     */
    private String remark;

    public List<String> getRowFields() {
        return rowFields;
    }

    public void setRowFields(List<String> rowFields) {
        this.rowFields = rowFields;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * billType is not used here; a null remark or a null list is skipped, and the set keeps only
     * one copy of a repeated name.
     */
    public void extractProperties(Set<String> varSet, String billType) {
        if (remark != null) {
            varSet.add(remark);
        }
        if (rowFields != null) {
            varSet.addAll(rowFields);
        }
    }
}
