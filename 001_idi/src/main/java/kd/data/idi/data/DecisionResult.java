/*
 * Holds the outcome of evaluating one Decision: the decision itself, its script, which rule
 * matched, display text and status. It also holds one optional result object for each kind of
 * check, such as news, invoices, link-up bills, courier data, bill flow, statistics, image
 * scanning, attachments and API items. It is a plain bean with no logic; every result stays null
 * until a setter fills it. The static constants give callers a shared decimal precision and fixed
 * values for percentages.
 */
package kd.data.idi.data;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.data.idi.decision.openapi.ApiDecisionResultItem;

public class DecisionResult {
    public static final String EMPTY_STATUS = "empty";

    // 约定精度：4位有效数字，四舍五入
    public static final MathContext DECIMAL4 = new MathContext(4, RoundingMode.HALF_UP);
    /**
     * 100 and 0 fit within four digits, so building them with DECIMAL4 changes no value.
     */
    public static final BigDecimal HUNDRED = new BigDecimal(100, DECIMAL4);
    public static final BigDecimal ZEROED = new BigDecimal(0, DECIMAL4);

    private Decision decision;
    private String script;
    private boolean oneVoteVeto;

    /**
     * Starts at -1, so an unset value stays distinct from any value of 0 or above.
     */
    private int matchRule = -1;
    private DecisionFrontEndResult frontEndResult;
    private TableDataResult tableDataResult;
    private NewsResult newsResult;

    private String showText;
    private String status;

    private List<InvoiceImageResult> invoiceImageResults;
    private List<InvoiceImageRuleResult> invoiceImageRuleResults;

    private List<LinkUpBillResult> linkUpBillResults;

    private CourierDataResult courierDataResult;

    private BillFlowResult billFlowResult;

    private Map<String, List<InvoiceFailureEntity>> failureInvoiceMap;

    private StatisticsResult statisticsResult;
    // 扣分结果
    private BigDecimal deductPercent = null;

    // 影像扫描
    private FasindexResult fasindexResult;
    /**
     * Attachment checks reuse the link-up result type for their entries.
     */
    private List<LinkUpBillResult> attachmentResults;

    private List<ApiDecisionResultItem> apiDecisionResultItems;

    public Decision getDecision() {
        return decision;
    }

    public void setDecision(Decision decision) {
        this.decision = decision;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public boolean isOneVoteVeto() {
        return oneVoteVeto;
    }

    public void setOneVoteVeto(boolean oneVoteVeto) {
        this.oneVoteVeto = oneVoteVeto;
    }

    public int getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(int matchRule) {
        this.matchRule = matchRule;
    }

    public DecisionFrontEndResult getFrontEndResult() {
        return frontEndResult;
    }

    public void setFrontEndResult(DecisionFrontEndResult frontEndResult) {
        this.frontEndResult = frontEndResult;
    }

    public TableDataResult getTableDataResult() {
        return tableDataResult;
    }

    public void setTableDataResult(TableDataResult tableDataResult) {
        this.tableDataResult = tableDataResult;
    }

    public NewsResult getNewsResult() {
        return newsResult;
    }

    public void setNewsResult(NewsResult newsResult) {
        this.newsResult = newsResult;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getShowText() {
        return showText;
    }

    public void setShowText(String showText) {
        this.showText = showText;
    }

    public List<InvoiceImageResult> getInvoiceImageResults() {
        return invoiceImageResults;
    }

    public void setInvoiceImageResults(List<InvoiceImageResult> invoiceImageResults) {
        this.invoiceImageResults = invoiceImageResults;
    }

    public List<InvoiceImageRuleResult> getInvoiceImageRuleResults() {
        return invoiceImageRuleResults;
    }

    public void setInvoiceImageRuleResults(List<InvoiceImageRuleResult> invoiceImageRuleResults) {
        this.invoiceImageRuleResults = invoiceImageRuleResults;
    }

    public List<LinkUpBillResult> getLinkUpBillResults() {
        return linkUpBillResults;
    }

    public void setLinkUpBillResults(List<LinkUpBillResult> linkUpBillResults) {
        this.linkUpBillResults = linkUpBillResults;
    }

    public CourierDataResult getCourierDataResult()
    {
        return courierDataResult;
    }

    public void setCourierDataResult(CourierDataResult courierDataResult)
    {
        this.courierDataResult = courierDataResult;
    }

    public BillFlowResult getBillFlowResult() {
        return billFlowResult;
    }

    public void setBillFlowResult(BillFlowResult billFlowResult) {
        this.billFlowResult = billFlowResult;
    }

    public Map<String, List<InvoiceFailureEntity>> getFailureInvoiceMap() {
        return failureInvoiceMap;
    }

    public void setFailureInvoiceMap(Map<String, List<InvoiceFailureEntity>> failureInvoiceMap) {
        this.failureInvoiceMap = failureInvoiceMap;
    }

    public StatisticsResult getStatisticsResult() {
        return statisticsResult;
    }

    public void setStatisticsResult(StatisticsResult statisticsResult) {
        this.statisticsResult = statisticsResult;
    }

    public BigDecimal getDeductPercent() {
        return deductPercent;
    }

    public void setDeductPercent(BigDecimal deductPercent) {
        this.deductPercent = deductPercent;
    }

    public FasindexResult getFasindexResult() {
        return fasindexResult;
    }

    public void setFasindexResult(FasindexResult fasindexResult) {
        this.fasindexResult = fasindexResult;
    }

    public List<LinkUpBillResult> getAttachmentResults() {
        return attachmentResults;
    }

    public void setAttachmentResults(List<LinkUpBillResult> attachmentResults) {
        this.attachmentResults = attachmentResults;
    }

    public List<ApiDecisionResultItem> getApiDecisionResultItems() {
        return apiDecisionResultItems;
    }

    public void setApiDecisionResultItems(List<ApiDecisionResultItem> apiDecisionResultItems) {
        this.apiDecisionResultItems = apiDecisionResultItems;
    }
}
