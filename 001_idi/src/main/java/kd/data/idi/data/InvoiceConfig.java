/*
 * Plain configuration holder for invoice checks: one flag per check with a matching deduction
 * percent, field names read from the bill, custom rule groups and an optional CustomInvoiceParam.
 * Callers fill it through the setters and read it through the getters; only extractProperties does
 * any work. That method gathers into a caller-supplied set the bill property names this
 * configuration depends on. It does so by adding its own field names and then asking each nested
 * rule condition and the custom parameter object to add theirs.
 */
package kd.data.idi.data;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class InvoiceConfig {

    /**
     * On/off flag for the check whose deduction percent is crossOneYearDeductionGradePercent;
     * shown code only stores it.
     */
    private boolean crossOneYear;

    /**
     * Name of a bill field; when non-null, extractProperties adds it to the property set.
     */
    private String requestDateField;

    /**
     * Stored as given; no code here reads or validates it.
     */
    private Date fromDate;

    /**
     * 发票认证检查
     */
    private boolean isCertifiedOfInvoice;

    /**
     * 发票是否重复检测
     */
    private boolean isDuplicate;

    /**
     * 公司字段名
     */
    private String companyFieldName;

    /**
     * 发票抬头检测
     */
    private boolean isCheckInvoiceHeader;

    /**
     * 发票购方抬头与纳税人识别号是否匹配
     */
    private boolean isBuyerTaxCode;

    /**
     * 销方信息是否完整
     */
    private boolean isCompletedOfSalerInfo;

    /**
     * 购方信息是否完整
     */
    private boolean isCompletedOfBuyerInfo;

    /**
     * 发票印章是否完整
     */
    private boolean isCompletedOfStamp;

    /**
     * 发票是否全额
     */
    private boolean isFullAmountOfAllInvoices;

    /**
     * 发票连号检查
     */
    private boolean isContinuousNumber;

    /**
     * 发票连号值
     */
    private Integer numberRange;


    /**
     * 金额字段名
     */
    private String amountFieldName;

    /**
     * Condition held for callers; extractProperties does not walk it.
     */
    private IDICondition idiCondition;

    /**
     * Custom rule groups; extractProperties reads the conditions of the rules in each group's rule
     * list, and tolerates a null list or a null rule list.
     */
    private List<InvoiceConfigCustom> customList;

    /**
     * Graded deduction settings kept for callers, separate from the fixed per-check percent fields
     * below.
     */
    private List<DeductionGradeConfig> deductionGradeConfigList;

    /**
     * Each per-check percent defaults to 0, so a check whose percent is never set deducts nothing
     * unless the caller treats 0 otherwise. Plain int, so no range is enforced here.
     */
    private int crossOneYearDeductionGradePercent = 0;
    private int certifiedOfInvoiceDeductionGradePercent = 0;
    private int duplicateDeductionGradePercent = 0;
    private int checkInvoiceHeaderDeductionGradePercent = 0;
    private int buyerTaxCodeDeductionGradePercent = 0;
    private int completedOfSalerInfoDeductionGradePercent = 0;
    private int completedOfBuyerInfoDeductionGradePercent = 0;
    private int completedOfStampDeductionGradePercent = 0;
    private int fullAmountOfAllInvoicesDeductionGradePercent = 0;
    private int continuousNumberGradePercent = 0;

    /**
     * 未识别到发票提示
     */
    private String noInvoiceTip;

    /**
     * Flag kept beside customInvoiceParam; extractProperties does not consult it.
     */
    private boolean useCustomInvoiceParam;
    /**
     * When non-null, it contributes its own properties in extractProperties whatever
     * useCustomInvoiceParam says.
     */
    private CustomInvoiceParam customInvoiceParam;

    /**
     * Held for callers and not walked by extractProperties.
     */
    private IDICondition startCondition;

    public boolean isCrossOneYear() {
        return crossOneYear;
    }

    public void setCrossOneYear(boolean crossOneYear) {
        this.crossOneYear = crossOneYear;
    }

    public String getRequestDateField() {
        return requestDateField;
    }

    public void setRequestDateField(String requestDateField) {
        this.requestDateField = requestDateField;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public boolean isCertifiedOfInvoice() {
        return isCertifiedOfInvoice;
    }

    public boolean isDuplicate() {
        return isDuplicate;
    }

    public void setDuplicate(boolean duplicate) {
        isDuplicate = duplicate;
    }

    public boolean isCheckInvoiceHeader() {
        return isCheckInvoiceHeader;
    }

    public void setCheckInvoiceHeader(boolean checkInvoiceHeader) {
        isCheckInvoiceHeader = checkInvoiceHeader;
    }

    public boolean isBuyerTaxCode() {
        return isBuyerTaxCode;
    }

    public void setBuyerTaxCode(boolean buyerTaxCode) {
        isBuyerTaxCode = buyerTaxCode;
    }

    public void setCertifiedOfInvoice(boolean certifiedOfInvoice) {
        isCertifiedOfInvoice = certifiedOfInvoice;
    }

    public boolean isCompletedOfSalerInfo() {
        return isCompletedOfSalerInfo;
    }

    public void setCompletedOfSalerInfo(boolean completedOfSalerInfo) {
        isCompletedOfSalerInfo = completedOfSalerInfo;
    }

    public boolean isCompletedOfBuyerInfo() {
        return isCompletedOfBuyerInfo;
    }

    public void setCompletedOfBuyerInfo(boolean completedOfBuyerInfo) {
        isCompletedOfBuyerInfo = completedOfBuyerInfo;
    }

    public boolean isCompletedOfStamp() {
        return isCompletedOfStamp;
    }

    public void setCompletedOfStamp(boolean completedOfStamp) {
        isCompletedOfStamp = completedOfStamp;
    }

    public List<InvoiceConfigCustom> getCustomList() {
        return customList;
    }

    public void setCustomList(List<InvoiceConfigCustom> customList) {
        this.customList = customList;
    }

    public String getCompanyFieldName() {
        return companyFieldName;
    }

    public void setCompanyFieldName(String companyFieldName) {
        this.companyFieldName = companyFieldName;
    }

    public boolean isFullAmountOfAllInvoices() {
        return isFullAmountOfAllInvoices;
    }

    public void setFullAmountOfAllInvoices(boolean fullAmountOfAllInvoices) {
        isFullAmountOfAllInvoices = fullAmountOfAllInvoices;
    }

    public boolean isContinuousNumber() {
        return isContinuousNumber;
    }

    public void setContinuousNumber(boolean continuousNumber) {
        isContinuousNumber = continuousNumber;
    }

    /**
     * Boxed Integer, so it may be null when never set; unboxing it without a check would throw.
     */
    public Integer getNumberRange() {
        return numberRange;
    }

    public void setNumberRange(Integer numberRange) {
        this.numberRange = numberRange;
    }

    public String getAmountFieldName() {
        return amountFieldName;
    }

    public void setAmountFieldName(String amountFieldName) {
        this.amountFieldName = amountFieldName;
    }

	public IDICondition getIdiCondition() {
		return idiCondition;
	}

	public void setIdiCondition(IDICondition idiCondition) {
		this.idiCondition = idiCondition;
	}

    public List<DeductionGradeConfig> getDeductionGradeConfigList() {
        return deductionGradeConfigList;
    }

    public void setDeductionGradeConfigList(List<DeductionGradeConfig> deductionGradeConfigList) {
        this.deductionGradeConfigList = deductionGradeConfigList;
    }

    public int getCrossOneYearDeductionGradePercent() {
        return crossOneYearDeductionGradePercent;
    }

    public void setCrossOneYearDeductionGradePercent(int crossOneYearDeductionGradePercent) {
        this.crossOneYearDeductionGradePercent = crossOneYearDeductionGradePercent;
    }

    public int getCertifiedOfInvoiceDeductionGradePercent() {
        return certifiedOfInvoiceDeductionGradePercent;
    }

    public void setCertifiedOfInvoiceDeductionGradePercent(int certifiedOfInvoiceDeductionGradePercent) {
        this.certifiedOfInvoiceDeductionGradePercent = certifiedOfInvoiceDeductionGradePercent;
    }

    public int getDuplicateDeductionGradePercent() {
        return duplicateDeductionGradePercent;
    }

    public void setDuplicateDeductionGradePercent(int duplicateDeductionGradePercent) {
        this.duplicateDeductionGradePercent = duplicateDeductionGradePercent;
    }

    public int getCheckInvoiceHeaderDeductionGradePercent() {
        return checkInvoiceHeaderDeductionGradePercent;
    }

    public void setCheckInvoiceHeaderDeductionGradePercent(int checkInvoiceHeaderDeductionGradePercent) {
        this.checkInvoiceHeaderDeductionGradePercent = checkInvoiceHeaderDeductionGradePercent;
    }

    public int getBuyerTaxCodeDeductionGradePercent() {
        return buyerTaxCodeDeductionGradePercent;
    }

    public void setBuyerTaxCodeDeductionGradePercent(int buyerTaxCodeDeductionGradePercent) {
        this.buyerTaxCodeDeductionGradePercent = buyerTaxCodeDeductionGradePercent;
    }

    public int getCompletedOfSalerInfoDeductionGradePercent() {
        return completedOfSalerInfoDeductionGradePercent;
    }

    public void setCompletedOfSalerInfoDeductionGradePercent(int completedOfSalerInfoDeductionGradePercent) {
        this.completedOfSalerInfoDeductionGradePercent = completedOfSalerInfoDeductionGradePercent;
    }

    public int getCompletedOfBuyerInfoDeductionGradePercent() {
        return completedOfBuyerInfoDeductionGradePercent;
    }

    public void setCompletedOfBuyerInfoDeductionGradePercent(int completedOfBuyerInfoDeductionGradePercent) {
        this.completedOfBuyerInfoDeductionGradePercent = completedOfBuyerInfoDeductionGradePercent;
    }

    public int getCompletedOfStampDeductionGradePercent() {
        return completedOfStampDeductionGradePercent;
    }

    public void setCompletedOfStampDeductionGradePercent(int completedOfStampDeductionGradePercent) {
        this.completedOfStampDeductionGradePercent = completedOfStampDeductionGradePercent;
    }

    public int getFullAmountOfAllInvoicesDeductionGradePercent() {
        return fullAmountOfAllInvoicesDeductionGradePercent;
    }

    public void setFullAmountOfAllInvoicesDeductionGradePercent(int fullAmountOfAllInvoicesDeductionGradePercent) {
        this.fullAmountOfAllInvoicesDeductionGradePercent = fullAmountOfAllInvoicesDeductionGradePercent;
    }

    public int getContinuousNumberGradePercent() {
        return continuousNumberGradePercent;
    }

    public void setContinuousNumberGradePercent(int continuousNumberGradePercent) {
        this.continuousNumberGradePercent = continuousNumberGradePercent;
    }

    public String getNoInvoiceTip() {
        return noInvoiceTip;
    }

    public void setNoInvoiceTip(String noInvoiceTip) {
        this.noInvoiceTip = noInvoiceTip;
    }

    /**
     * Adds to varSet every bill property name this config needs, so the caller can load those
     * fields. varSet must be non-null and mutable once anything is added. Being a Set, repeated
     * names collapse. Example: amountFieldName "amount", companyFieldName "company" and
     * requestDateField null give {amount, company} before any nested conditions add theirs.
     */
    public void extractProperties(Set<String> varSet, String billType) {
        // Each of the three plain field names is added only when non-null. An empty string would
        // still be added.
        if (this.getAmountFieldName() != null) {
            varSet.add(this.getAmountFieldName());
        }
        if (this.getCompanyFieldName() != null) {
            varSet.add(this.getCompanyFieldName());
        }
        if (this.getRequestDateField() != null) {
            varSet.add(this.getRequestDateField());
        }
        // Uses the local copy from the getter; both a null list and a null rule list are skipped
        // rather than failing.
        List<InvoiceConfigCustom> customList = this.getCustomList();
        if (customList != null) {
            for (InvoiceConfigCustom item : customList) {
                if(item.getRuleList() != null) {
                    for (InvoiceDecisionRule rule : item.getRuleList()) {
                        if (rule.getCondition() != null) {
                            // Passes billType both as the source entity type and as a one-element
                            // bill type array, so rule conditions resolve against this single bill
                            // type.
                            rule.getCondition().extractProperties(varSet, billType, new String[]{billType});
                        }
                    }
                }
            }
        }
        // Reads the field directly, so the custom parameter contributes even when
        // useCustomInvoiceParam is false.
        if(customInvoiceParam != null) {
            customInvoiceParam.extractProperties(varSet);
        }
    }

    public boolean isUseCustomInvoiceParam() {
        return useCustomInvoiceParam;
    }

    public void setUseCustomInvoiceParam(boolean useCustomInvoiceParam) {
        this.useCustomInvoiceParam = useCustomInvoiceParam;
    }

    public CustomInvoiceParam getCustomInvoiceParam() {
        return customInvoiceParam;
    }

    public void setCustomInvoiceParam(CustomInvoiceParam customInvoiceParam) {
        this.customInvoiceParam = customInvoiceParam;
    }

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }
}
