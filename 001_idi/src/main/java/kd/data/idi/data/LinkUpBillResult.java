/*
 * Holds the outcome of one bill check: a pass flag, display text, a status string, a front-end
 * decision result, a matched rule index and a deduction share. Callers fill the fields through
 * setters. The exception is addDeductPercent, which sums deduction shares over repeated calls
 * instead of replacing them.
 */
package kd.data.idi.data;

import java.math.BigDecimal;

public class LinkUpBillResult {

    private boolean isPass;

    private String showText;

    private String status;

    private DecisionFrontEndResult frontEndResult;

    /**
     * Reads -1 until setMatchRule is called.
     */
    private int matchRule= -1;

    /**
     * 扣分占比
     */
    private BigDecimal deductPercent;

    public boolean isPass() {
        return isPass;
    }

    public void setPass(boolean pass) {
        isPass = pass;
    }

    public String getShowText() {
        return showText;
    }

    public void setShowText(String showText) {
        this.showText = showText;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public DecisionFrontEndResult getFrontEndResult() {
        return frontEndResult;
    }

    public void setFrontEndResult(DecisionFrontEndResult frontEndResult) {
        this.frontEndResult = frontEndResult;
    }

    public int getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(int matchRule) {
        this.matchRule = matchRule;
    }

    public BigDecimal getDeductPercent() {
        return deductPercent;
    }

    public void setDeductPercent(BigDecimal deductPercent) {
        this.deductPercent = deductPercent;
    }

    /**
     * 规则器累计扣分计算
     */
    public void addDeductPercent(BigDecimal newDeductPercent) {
        // A null argument adds zero, and the first call sets the total rather than adding to null;
        // for example the calls null, 0.2, 0.3 leave the total at 0, then 0.2, then 0.5.
        BigDecimal finalDeductPercent =
                newDeductPercent == null ? BigDecimal.ZERO : newDeductPercent;
        if(this.deductPercent == null) {
            this.deductPercent = finalDeductPercent;
        }else {
            this.deductPercent = this.deductPercent.add(finalDeductPercent);
        }
    }
}
