/*
 * Carries the list of table-line nodes that make up a bill flow result; the list is null until
 * set.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 单据流程的DTO
 */
public class BillFlowResult {

    private List<TableLineNode> nodeList;

    public List<TableLineNode> getNodeList() {
        return nodeList;
    }

    public void setNodeList(List<TableLineNode> nodeList) {
        this.nodeList = nodeList;
    }

}
