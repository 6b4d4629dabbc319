/*
 * Outcome of one rule on one invoice image: rule number, status, text, pass flag, full-amount
 * strings and a deduction percent held as BigDecimal. The percent can be set directly or converted
 * from an int.
 */
package kd.data.idi.data;

import java.math.BigDecimal;

public class InvoiceImageRuleResult {

	/**
	 * 规则编号
	 */
	private String ruleNo;

	/**
	 * 检查状态
	 */
	private String status;

	/**
	 * 检查结果文案
	 */
	private String text;

	/**
	 * 是否通过
	 */
	private boolean isPass;

	/**
	 * Raw array kept by reference; the getter and setter hand out the same array.
	 */
	private String[] fullAmounts;

	/**
	 * 扣分比例
	 */
	private BigDecimal deductPercent;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getRuleNo() {
		return ruleNo;
	}

	public void setRuleNo(String ruleNo) {
		this.ruleNo = ruleNo;
	}

	public boolean isPass() {
		return isPass;
	}

	public void setPass(boolean pass) {
		isPass = pass;
	}

	public String[] getFullAmounts() {
		return fullAmounts;
	}

	public void setFullAmounts(String[] fullAmounts) {
		this.fullAmounts = fullAmounts;
	}

	public BigDecimal getDeductPercent() {
		return deductPercent;
	}

	public void setDeductPercent(BigDecimal deductPercent) {
		this.deductPercent = deductPercent;
	}

	/**
	 * Converts an int percent to BigDecimal using DecisionResult.DECIMAL4 as the MathContext. For
	 * example, 20 becomes the BigDecimal 20, subject to that context's rounding. It replaces any
	 * value stored by setDeductPercent.
	 */
	public void deductPercentFromInt(int deductPercent) {
		this.deductPercent = new BigDecimal(deductPercent, DecisionResult.DECIMAL4);
	}
}
