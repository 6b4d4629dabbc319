/*
 * Describes one custom invoice check group: an invoice type, a group condition, texts and icons
 * for the detected and not-detected cases, a rule type, a failure name and a list of decision
 * rules. InvoiceConfig holds a list of these. Its extractProperties walks only the conditions
 * inside ruleList.
 */
package kd.data.idi.data;

import java.util.List;

public class InvoiceConfigCustom {

	/**
	 * 发票类型
	 */
	private String invoiceType;
	
	/**
	 * 规则条件
	 */
	private IDICondition condition;
	
	/**
	 * 检测到发票后显示的文案
	 */
	private String detectedText;
	
	/**
	 * 检测到发票后的图标
	 */
	private String detectedIcon;
	
	/**
	 * 未检测到发票后显示的文案
	 */
	private String notDetectedText;
	
	/**
	 * 未检测到发票的图标
	 */
	private String notDetectedIcon;

    /**
     * 校验规则
     */
    private String ruleType;

    /**
     * 具体规则内容
     */
    private List<InvoiceDecisionRule> ruleList;

    /**
     * 自定义规则校验失败名称
     */
    private String checkName;

    /**
     * Name reported when this custom check fails; stored as given.
     */
    public String getCheckName() {
        return checkName;
    }

    public void setCheckName(String checkName) {
        this.checkName = checkName;
    }

    /**
     * May be null; InvoiceConfig.extractProperties skips a null list and also skips rules whose
     * condition is null.
     */
    public List<InvoiceDecisionRule> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<InvoiceDecisionRule> ruleList) {
        this.ruleList = ruleList;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * Group-level condition, separate from the per-rule conditions in ruleList.
     * InvoiceConfig.extractProperties does not collect properties from it.
     */
    public IDICondition getCondition() {
        return condition;
    }

    public void setCondition(IDICondition condition) {
        this.condition = condition;
    }

    public String getDetectedText() {
        return detectedText;
    }

    public void setDetectedText(String detectedText) {
        this.detectedText = detectedText;
    }

    public String getDetectedIcon() {
        return detectedIcon;
    }

    public void setDetectedIcon(String detectedIcon) {
        this.detectedIcon = detectedIcon;
    }

    public String getNotDetectedText() {
        return notDetectedText;
    }

    public void setNotDetectedText(String notDetectedText) {
        this.notDetectedText = notDetectedText;
    }

    public String getNotDetectedIcon() {
        return notDetectedIcon;
    }

    public void setNotDetectedIcon(String notDetectedIcon) {
        this.notDetectedIcon = notDetectedIcon;
    }
}
