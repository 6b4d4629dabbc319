/*
 * Holds one parsed comparison from a custom decision rule: the original expression, the compare
 * type, and the entry and property identifiers for the field side and the value side, plus the
 * rule's index. The class only stores these values; nothing here parses ruleScript or checks that
 * the parts match it.
 */
package kd.data.idi.engine.customrule;

import kd.data.idi.data.IDICompareType;

/**
 * 自定义规则元数据类
 *
 */
public class DecisionRuleAnalysisDTO {

    /**
     * 原表达式 多为：$IDI(endofpipe).333.aaa.bbb$ <=/>=/==/!= $IDI(endofpipe).333.aaa.ccc$
     */
    private String ruleScript;

    /**
     * The comparison applied between the field side and the value side of ruleScript.
     */
    private IDICompareType idiCompareType;

    /**
     * 比较前字段（对应字段）所属分录（分录标识）
     */
    private String fieldBelongEntry;

    /**
     * 比较前字段（对应字段）属性标识
     */
    private String fieldProp;

    /**
     * 比较对象：对象字段所属分录标识（不一定存在）
     */
    private String valueBelongEntry;

    /**
     * 比较对象：字段属性标识
     */
    private String valueProp;

    /**
     * Has a getter but no setter, so only the full constructor can set it.
     */
    private int decisionRuleIndex;

    /**
     * Leaves every string and the compare type null and the index 0; setters can fill in the rest
     * later, but the index stays 0.
     */
    public DecisionRuleAnalysisDTO() {

    }

    /**
     * Stores all seven values as given, without checking them against ruleScript.
     */
    public DecisionRuleAnalysisDTO(String ruleScript, IDICompareType idiCompareType, String fieldBelongEntry,
        String fieldProp, String valueBelongEntry, String valueProp, int decisionRuleIndex) {
        this.ruleScript = ruleScript;
        this.idiCompareType = idiCompareType;
        this.fieldBelongEntry = fieldBelongEntry;
        this.fieldProp = fieldProp;
        this.valueBelongEntry = valueBelongEntry;
        this.valueProp = valueProp;
        this.decisionRuleIndex = decisionRuleIndex;
    }

    public String getRuleScript() {
        return ruleScript;
    }

    public void setRuleScript(String ruleScript) {
        this.ruleScript = ruleScript;
    }

    public IDICompareType getIdiCompareType() {
        return idiCompareType;
    }

    public void setIdiCompareType(IDICompareType idiCompareType) {
        this.idiCompareType = idiCompareType;
    }

    public String getFieldBelongEntry() {
        return fieldBelongEntry;
    }

    public void setFieldBelongEntry(String fieldBelongEntry) {
        this.fieldBelongEntry = fieldBelongEntry;
    }

    public String getFieldProp() {
        return fieldProp;
    }

    public void setFieldProp(String fieldProp) {
        this.fieldProp = fieldProp;
    }

    public String getValueBelongEntry() {
        return valueBelongEntry;
    }

    public void setValueBelongEntry(String valueBelongEntry) {
        this.valueBelongEntry = valueBelongEntry;
    }

    public String getValueProp() {
        return valueProp;
    }

    public void setValueProp(String valueProp) {
        this.valueProp = valueProp;
    }

    public int getDecisionRuleIndex() {
        return decisionRuleIndex;
    }

}
