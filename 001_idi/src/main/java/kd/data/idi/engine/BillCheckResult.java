/*
 * Plain mutable holder for one match between a source bill and a bill it flows to. Each side can
 * be narrowed to one named entry row, and the holder also carries a sub-table relation and a
 * deduct percentage. No setter checks its input.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.engine.linkupbill.SubRelation;

/**
 * 单据检查结果：来源单据，来源单据体名字和索引号，流向单据，流向单据体的名字和索引号，
 * 子表关联信息，扣减百分比。
 */
public class BillCheckResult {

    //来源单据
    private DynamicObject srcObj;
    /**
     * Stays null with index -1 until set, so readers must treat -1 as no source entry row chosen.
     */
    private String srcEntryName = null;
    private int srcEntryIndex = -1;

    //流向单据
    private DynamicObject linkObj;
    /**
     * Same defaults as the source side: null name and -1 until a setter fills them.
     */
    private String linkEntryName = null;
    private int linkEntryIndex = -1;

    //子表关联信息
    private SubRelation subRelation;
    //扣减百分比
    private BigDecimal deductPercent;

    public DynamicObject getSrcObj() {
        return srcObj;
    }

    public void setSrcObj(DynamicObject srcObj) {
        this.srcObj = srcObj;
    }

    public String getSrcEntryName() {
        return srcEntryName;
    }

    public void setSrcEntryName(String srcEntryName) {
        this.srcEntryName = srcEntryName;
    }

    public int getSrcEntryIndex() {
        return srcEntryIndex;
    }

    public void setSrcEntryIndex(int srcEntryIndex) {
        this.srcEntryIndex = srcEntryIndex;
    }

    public DynamicObject getLinkObj() {
        return linkObj;
    }

    public void setLinkObj(DynamicObject linkObj) {
        this.linkObj = linkObj;
    }

    public String getLinkEntryName() {
        return linkEntryName;
    }

    public void setLinkEntryName(String linkEntryName) {
        this.linkEntryName = linkEntryName;
    }

    public int getLinkEntryIndex() {
        return linkEntryIndex;
    }

    public void setLinkEntryIndex(int linkEntryIndex) {
        this.linkEntryIndex = linkEntryIndex;
    }

    public SubRelation getSubRelation() {
        return subRelation;
    }

    public void setSubRelation(SubRelation subRelation) {
        this.subRelation = subRelation;
    }

    /**
     * Null until setDeductPercent is called; no default percentage is assumed.
     */
    public BigDecimal getDeductPercent() {
        return deductPercent;
    }

    public void setDeductPercent(BigDecimal deductPercent) {
        this.deductPercent = deductPercent;
    }
}
