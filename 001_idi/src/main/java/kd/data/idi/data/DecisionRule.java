/*
 * Holds one condition inside a Decision: its name, the IDICondition that is evaluated, the
 * deduction percents, the veto switch, the status to report on failure and a pass flag. Two
 * display switches are read by Decision's needShow methods for link-up bill rules.
 */
package kd.data.idi.data;

import java.util.Set;

import kd.bos.util.StringUtils;

/**
 * 决策条件
 */
public class DecisionRule {
    /**
     * 规则名称
     */
    private String name;
    /**
     * 规则
     */
    private IDICondition rule;
    /**
     * 扣分比例
     */
    private int percent = 0;
    /**
     * 是否一票否决
     */
    private boolean checkVote;
    /**
     * 规则未通过时的状态，未设置时为 normal
     */
    private String decisionStatus;
    /**
     * 规则是否通过
     */
    private boolean isPass;
    // 扣分等级记分卡专用
    private int deductionGradePercent = 0;

    /**
     * 仅在匹配方式为单据关联反查且校验单据内容时生效，默认为false。勾选后，需要全部结果为true才生效。
     */
    private boolean showAllCheckTrue;

    /**
     * 仅在匹配方式为单据关联反查且校验单据内容时生效，默认为false。勾选后，需要每一项子项结果为true才生效。
     */
    private boolean showAllEntryCheckTrue;

    /**
     * An empty string counts as unset, just like null, so both return "normal"; an empty status
     * cannot be stored and read back.
     */
    public String getDecisionStatus() {
        if (StringUtils.isEmpty(decisionStatus)) {
            return "normal";
        }
        return decisionStatus;
    }

    public void setDecisionStatus(String decisionStatus) {
        this.decisionStatus = decisionStatus;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IDICondition getRule() {
        return rule;
    }

    public void setRule(IDICondition rule) {
        this.rule = rule;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public boolean isCheckVote() {
        return checkVote;
    }

    public void setCheckVote(boolean checkVote) {
        this.checkVote = checkVote;
    }

    public boolean isPass() {
        return isPass;
    }

    public void setPass(boolean pass) {
        isPass = pass;
    }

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

    public boolean isShowAllEntryCheckTrue() {
        return showAllEntryCheckTrue;
    }

    public void setShowAllEntryCheckTrue(boolean showAllEntryCheckTrue) {
        this.showAllEntryCheckTrue = showAllEntryCheckTrue;
    }

    /**
     * Passes on the bill types Decision builds, so the condition can resolve names against the
     * matched bill too. A rule with no condition adds nothing.
     */
    public void extractProperties(Set<String> varSet, String billEntityType, String[] billTypes) {
        if (rule != null) {
            rule.extractProperties(varSet, billEntityType, billTypes);
        }
    }
}
