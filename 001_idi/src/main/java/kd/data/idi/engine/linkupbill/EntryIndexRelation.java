/*
 * Records one pairing between a row of a source bill's entry and a row of a linked bill's entry,
 * holding both bill objects, entry names and row indexes, plus an optional SubRelation for the
 * same pairing one level down in the sub-entries. A rule script, a deduction percent and a rule
 * index can be attached to the pairing, and clone copies everything so a pairing can be varied
 * without touching the original.
 */
package kd.data.idi.engine.linkupbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Bill EntryIndexRelation
 * @Desc 单据的分录与被关联的单据分录的映射关系
 */
public class EntryIndexRelation {
    private DynamicObject srcBillObj;
    private String srcEntryName;
    /**
     * Starts at -1 and stays there until a row index is given through the constructor or setter;
     * the same holds for linkEntryIndex.
     */
    private int srcEntryIndex = -1;

    private DynamicObject linkBillObj;
    private String linkEntryName;
    private int linkEntryIndex = -1;

    /**
     * Null when the pairing covers no sub-entry rows; clone keeps it null in that case.
     */
    private SubRelation subRelation;

    /**
     * 规则下用户定义的脚本
     */
    private String script;

    /**
     * 上游单据扣减百分比
     */
    private BigDecimal deductionPercent;

    /**
     * 用于指向关联规则 0 为起初的配置 1 以此类推
     */
    private int matchRuleIndex = -1;

    public EntryIndexRelation() {}

    /**
     * Leaves script, deductionPercent and matchRuleIndex at their defaults (null, null, -1), so
     * set them afterwards if needed.
     */
    public EntryIndexRelation(DynamicObject srcBillObj, String srcEntryName, int srcEntryIndex, DynamicObject linkBillObj,
                              String linkEntryName, int linkEntryIndex, SubRelation subRelation) {
        this.srcBillObj = srcBillObj;
        this.srcEntryName = srcEntryName;
        this.srcEntryIndex = srcEntryIndex;
        this.linkBillObj = linkBillObj;
        this.linkEntryName = linkEntryName;
        this.linkEntryIndex = linkEntryIndex;
        this.subRelation = subRelation;
    }

    public int getSrcEntryIndex() {
        return this.srcEntryIndex;
    }

    public void setSrcEntryIndex(int srcEntryIndex) {
        this.srcEntryIndex = srcEntryIndex;
    }

    public int getLinkEntryIndex() {
        return this.linkEntryIndex;
    }

    public void setLinkEntryIndex(int linkEntryIndex) {
        this.linkEntryIndex = linkEntryIndex;
    }

    public DynamicObject getSrcBillObj() {
        return this.srcBillObj;
    }

    public void setSrcBillObj(DynamicObject srcBillObj) {
        this.srcBillObj = srcBillObj;
    }

    public String getSrcEntryName() {
        return this.srcEntryName;
    }

    public void setSrcEntryName(String srcEntryName) {
        this.srcEntryName = srcEntryName;
    }

    public DynamicObject getLinkBillObj() {
        return this.linkBillObj;
    }

    public void setLinkBillObj(DynamicObject linkBillObj) {
        this.linkBillObj = linkBillObj;
    }

    public String getLinkEntryName() {
        return this.linkEntryName;
    }

    public void setLinkEntryName(String linkEntryName) {
        this.linkEntryName = linkEntryName;
    }

    public SubRelation getSubRelation() {
        return this.subRelation;
    }

    public void setSubRelation(SubRelation subRelation) {
        this.subRelation = subRelation;
    }

    public String getScript() {
        return this.script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public BigDecimal getDeductionPercent() {
        return this.deductionPercent;
    }

    public void setDeductionPercent(BigDecimal deductionPercent) {
        this.deductionPercent = deductionPercent;
    }

    public int getMatchRuleIndex() {
        return this.matchRuleIndex;
    }

    public void setMatchRuleIndex(int matchRuleIndex) {
        this.matchRuleIndex = matchRuleIndex;
    }

    @Override
    public EntryIndexRelation clone() {
        // The copy shares the same source and link DynamicObject instances, while a non-null
        // SubRelation gets its own copy, so changing sub-entry indexes on the copy leaves this one
        // unchanged.
        EntryIndexRelation copy = new EntryIndexRelation(this.srcBillObj, this.srcEntryName, this.srcEntryIndex, this.linkBillObj,
                this.linkEntryName, this.linkEntryIndex, this.subRelation == null ? this.subRelation : this.subRelation.clone());
        // These three are not constructor parameters, so they are copied field by field after
        // construction.
        copy.script = this.script;
        copy.deductionPercent = this.deductionPercent;
        copy.matchRuleIndex = this.matchRuleIndex;
        return copy;
    }
}
