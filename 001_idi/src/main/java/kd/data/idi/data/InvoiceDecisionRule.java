/*
 * One named decision rule inside a custom invoice group: a display text, a pass flag, a decision
 * status, a condition and a deduction percent applied on failure. InvoiceConfig.extractProperties
 * reads its condition to collect needed properties.
 */
package kd.data.idi.data;

public class InvoiceDecisionRule {

    /**
     * 规则名称，如发票重复
     */
    private String name;

    /**
     * 显示的文案，如未检测到发票重复
     */
    private String showWords;

    /**
     * 是否通过
     */
    private boolean isPass;

    /**
     * 决策状态
     */
    private String decisionStatus;

    /**
     * 规则详情
     */
    private IDICondition condition;

    /**
     * 不通过时扣分比例
     */
    private int deductionGradePercent = 0;

    /**
     * 是否展示所有勾选行规则文案
     */
    private boolean showAllCheckTrue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShowWords() {
        return showWords;
    }

    public void setShowWords(String showWords) {
        this.showWords = showWords;
    }

    /**
     * Plain stored flag with false as the default; nothing here computes it from the condition.
     */
    public boolean isPass() {
        return isPass;
    }

    public void setPass(boolean pass) {
        isPass = pass;
    }

    public String getDecisionStatus() {
        return decisionStatus;
    }

    public void setDecisionStatus(String decisionStatus) {
        this.decisionStatus = decisionStatus;
    }

    /**
     * May be null; callers collecting properties skip a rule without a condition.
     */
    public IDICondition getCondition() {
        return condition;
    }

    public void setCondition(IDICondition condition) {
        this.condition = condition;
    }

    /**
     * Defaults to 0 when never set. It is an unbounded int, so values above 100 or below 0 are not
     * rejected here.
     */
    public int getDeductionGradePercent() {
        return deductionGradePercent;
    }

    public void setDeductionGradePercent(int deductionGradePercent) {
        this.deductionGradePercent = deductionGradePercent;
    }

    public boolean isShowAllCheckTrue() {
        return showAllCheckTrue;
    }

    public void setShowAllCheckTrue(boolean showAllCheckTrue) {
        this.showAllCheckTrue = showAllCheckTrue;
    }
}
