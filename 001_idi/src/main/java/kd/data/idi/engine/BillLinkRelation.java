/*
 * Holds one link found between the bill being executed and its related bills. It keeps the source
 * bill and, when an entry row is involved, that entry's name and row index. It also keeps the
 * linked bills and, for each linked bill, the indexes of the matched rows in its named entry. It
 * is a plain mutable holder with no checks, and the getters hand back the stored lists themselves.
 * Every field starts null except the source index, which starts at -1.
 */
package kd.data.idi.engine;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据和单据关联关系
 */
public class BillLinkRelation {

    // 当前执行单据
    private DynamicObject srcBillObj = null;

    // 当前执行单据的分录名称
    private String srcEntryName = null;

    // 当前执行单据的分录索引
    private Integer srcEntryIndex = -1;

    // 找到关联的几个单据
    private List<DynamicObject> linkBillObjs = null;

    // 关联单据的分录名称
    private String linkEntryName = null;
    // 当前单据找到的关联单据的下标
    // 根据linkBillObjs的下标索引，找到对应的关联单据的分录索引
    // [
    //      // 找到第1个关联单据，那么内部list表示，找到该关联单据中哪些分录
    //      [0,1,2,3,4],
    //      // 找到第2个关联单据，那么内部list表示，找到该关联单据中哪些分录
    //      [1,2]
    // ]
    private List<List<Integer>> linkEntryIndexList = null;

    public DynamicObject getSrcBillObj() {
        return srcBillObj;
    }

    public void setSrcBillObj(DynamicObject srcBillObj) {
        this.srcBillObj = srcBillObj;
    }

    public Integer getSrcEntryIndex() {
        return srcEntryIndex;
    }

    public void setSrcEntryIndex(Integer srcEntryIndex) {
        this.srcEntryIndex = srcEntryIndex;
    }

    public List<DynamicObject> getLinkBillObjs() {
        return linkBillObjs;
    }

    public void setLinkBillObjs(List<DynamicObject> linkBillObjs) {
        this.linkBillObjs = linkBillObjs;
    }

    /**
     * Index i of the outer list belongs to linkBillObjs.get(i), so both lists have to be kept the
     * same length and in the same order.
     */
    public List<List<Integer>> getLinkEntryIndexList() {
        return linkEntryIndexList;
    }

    public void setLinkEntryIndexList(List<List<Integer>> linkEntryIndexList) {
        this.linkEntryIndexList = linkEntryIndexList;
    }

    public String getSrcEntryName() {
        return srcEntryName;
    }

    public void setSrcEntryName(String srcEntryName) {
        this.srcEntryName = srcEntryName;
    }

    public String getLinkEntryName() {
        return linkEntryName;
    }

    public void setLinkEntryName(String linkEntryName) {
        this.linkEntryName = linkEntryName;
    }
}
