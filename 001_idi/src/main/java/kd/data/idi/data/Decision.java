/*
 * Holds one decision rule's setup: its name, match type, the config object for each kind of check,
 * optional conditions and the bill control mode. isNull and dataIntegrity judge whether a loaded
 * rule is blank, or complete enough for its match type. extractProperties walks every config that
 * is present and gathers the property names it reads into the caller's set. The LC attachment and
 * link-up helpers answer narrower questions for callers. Most fields are plain get/set pairs with
 * no checks, so null means that part is not configured.
 */
package kd.data.idi.data;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;
import java.util.Set;

import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.attachment.AttachmentConfig;
import kd.data.idi.data.attachment.CheckMethodEnum;

/**
 * 规则定义
 */
public class Decision {
    private String name;
    /**
     * Compared against MatchType type strings in dataIntegrity and the helpers, and it decides
     * which config object must be present.
     */
    private String matchType;
    /**
     * isNull treats any value of zero or below as unset.
     */
    private int mark;
    /**
     * 决策条件，可以有，可以没有
     */
    private List<DecisionRule> rules;
    private AlarmConfig alarm;
    private NewsConfig news;
    private BillInfo matchBill;
    private DecisionFrontEndConfig frontEndConfig;
    private GeneralLedger generalLedger;
    private TimeLine timeLine;
    // 没有关联到单据是否要展示
    private boolean isShowWithoutLUB;
    private KeywordConfig keywordConfig;
    private IDICondition startCondition;
    private InvoiceConfig invoiceConfig;
    private BudgetConfig budgetConfig;
    private LinkUpBillConfig linkUpBillConfig;
    /**
     * Starts true, so a rule loaded without this flag is active; isLCAttachment returns false when
     * it is off.
     */
    private boolean isEnabled = true;
    private BillFlowConfig billFlowConfig;
    // 自助开发，绑定表
    private StatisticsConfig statisticsConfig;
    // 影像扫描
    private FasindexConfig fasindexConfig;
    /* 0 - 不控制
     * 1 - 强控制；不通过不能提交
     * 2 - 软控制：会提示，但是可以继续提交
     */
    private BillControlTypeEnum billControl;
    private String pk;

    // 附件内容校验
    private AttachmentConfig attachmentConfig;

    public boolean isShowWithoutLUB() {
        return isShowWithoutLUB;
    }

    public void setShowWithoutLUB(boolean showWithoutLUB) {
        isShowWithoutLUB = showWithoutLUB;
    }

    public DecisionFrontEndConfig getFrontEndConfig() {
        return frontEndConfig;
    }

    public void setFrontEndConfig(DecisionFrontEndConfig frontEndConfig) {
        this.frontEndConfig = frontEndConfig;
    }

    public TimeLine getTimeLine() {
        return timeLine;
    }

    public void setTimeLine(TimeLine timeLine) {
        this.timeLine = timeLine;
    }

    public GeneralLedger getGeneralLedger() {
        return generalLedger;
    }

    public void setGeneralLedger(GeneralLedger generalLedger) {
        this.generalLedger = generalLedger;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMark() {
        return mark;
    }

    public void setMark(int mark) {
        this.mark = mark;
    }

    public BillInfo getMatchBill() {
        return matchBill;
    }

    public void setMatchBill(BillInfo matchBill) {
        this.matchBill = matchBill;
    }

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public List<DecisionRule> getRules() {
        return rules;
    }

    public void setRules(List<DecisionRule> rules) {
        this.rules = rules;
    }

    public AlarmConfig getAlarm() {
        return alarm;
    }

    public void setAlarm(AlarmConfig alarm) {
        this.alarm = alarm;
    }

    public NewsConfig getNews() {
        return news;
    }

    public void setNews(NewsConfig news) {
        this.news = news;
    }

    public KeywordConfig getKeywordConfig() {
        return keywordConfig;
    }

    public void setKeywordConfig(KeywordConfig keywordConfig) {
        this.keywordConfig = keywordConfig;
    }

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    public InvoiceConfig getInvoiceConfig() {
        return invoiceConfig;
    }

    public void setInvoiceConfig(InvoiceConfig invoiceConfig) {
        this.invoiceConfig = invoiceConfig;
    }

    public BudgetConfig getBudgetConfig() {
        return budgetConfig;
    }

    public void setBudgetConfig(BudgetConfig budgetConfig) {
        this.budgetConfig = budgetConfig;
    }

    public LinkUpBillConfig getLinkUpBillConfig() {
        return linkUpBillConfig;
    }

    public void setLinkUpBillConfig(LinkUpBillConfig linkUpBillConfig) {
        this.linkUpBillConfig = linkUpBillConfig;
    }

    public BillFlowConfig getBillFlowConfig() {
        return billFlowConfig;
    }

    public void setBillFlowConfig(BillFlowConfig billFlowConfig) {
        this.billFlowConfig = billFlowConfig;
    }

    public StatisticsConfig getStatisticsConfig() {
        return statisticsConfig;
    }

    public void setStatisticsConfig(StatisticsConfig statisticsConfig) {
        this.statisticsConfig = statisticsConfig;
    }

    public FasindexConfig getFasindexConfig() {
        return fasindexConfig;
    }

    public void setFasindexConfig(FasindexConfig fasindexConfig) {
        this.fasindexConfig = fasindexConfig;
    }

    // 当前规则是否为空
    @JSONField(serialize = false, deserialize = false)
    public boolean isNull() {
        // Blank means every config is unset: strings null or empty, mark zero or below, and rules
        // null or empty. isEnabled, billControl, pk and isShowWithoutLUB are not checked, so a
        // rule with only those set still counts as blank. The JSONField mark stops fastjson from
        // writing or reading this getter as a property.
        if (!StringUtils.isNotEmpty(this.name)
                && !StringUtils.isNotEmpty(this.matchType)
                && this.mark <= 0
                && this.matchBill == null
                && this.alarm == null
                && this.news == null
                && this.generalLedger == null
                && this.timeLine == null
                && this.keywordConfig == null
                && this.invoiceConfig == null
                && this.budgetConfig == null
                && (this.rules == null || this.rules.isEmpty())
                && this.frontEndConfig == null
                && this.startCondition == null
                && this.linkUpBillConfig == null
                && this.billFlowConfig == null
                && this.statisticsConfig == null
                && this.fasindexConfig == null
                && this.attachmentConfig == null) {
            return true;
        }
        return false;
    }

    /**
     * 数据完整性：所有私有属性的必填字段不为空
     */
    public boolean dataIntegrity() {
        // Name and match type are both required; if either is missing the rule is incomplete,
        // whatever else is set.
        if (!StringUtils.isNotEmpty(this.name)
                || !StringUtils.isNotEmpty(this.matchType)) {
            return false;
        }
        // Each known type passes once its own config is present, and types are compared ignoring
        // case. When the type matches but its config is null, the rule does not fail here; it
        // falls through to the later branches.
        if (MatchType.ALARM.getType().equalsIgnoreCase(this.matchType) && this.alarm != null) {
            return true;
        }
        if (MatchType.NEWS.getType().equalsIgnoreCase(this.matchType) && this.news != null) {
            return true;
        }
        if (MatchType.GENERALLEDGER.getType().equalsIgnoreCase(this.matchType) && this.generalLedger != null) {
            return true;
        }
        // FUTURE needs both a timeline and a matched bill.
        if (MatchType.FUTURE.getType().equalsIgnoreCase(this.matchType) && this.timeLine != null && matchBill != null) {
            return true;
        }
        if (MatchType.KEYWORD.getType().equalsIgnoreCase(this.matchType) && this.keywordConfig != null) {
            return true;
        }
        if (MatchType.INVOICE.getType().equalsIgnoreCase(this.matchType) && this.invoiceConfig != null) {
            return true;
        }
        if (MatchType.BUDGET.getType().equalsIgnoreCase(this.matchType) && this.budgetConfig != null) {
            return true;
        }
        if (MatchType.BILLFLOW.getType().equalsIgnoreCase(this.matchType) && this.billFlowConfig != null) {
            return true;
        }
        if (MatchType.STATISTICS.getType().equalsIgnoreCase(this.matchType) && this.statisticsConfig != null) {
            return true;
        }
        // Logistics rules pass on the type alone, with no config needed.
        if (MatchType.LOGISTICSINFORMATION.getType().equalsIgnoreCase(this.matchType)) {
            return true;
        }
        if (MatchType.FASINDEX.getType().equalsIgnoreCase(this.matchType) && this.fasindexConfig != null) {
            return true;
        }
        // Unlike the branches above, this uses equals, so the case of the match type must match
        // exactly.
        if (MatchType.ATTACHMENT.getType().equals(this.matchType) && this.attachmentConfig != null) {
            return true;
        }
        if (!MatchType.containsType(this.matchType)) {
            // 自定义规则类型不需要校验其他数据
            return true;
        }
        // 其余情况，只要存在单据映射、决策条件、前端配置、启动条件或关联单据配置之一即视为完整
        if (this.matchBill != null
                || (this.rules != null && !this.rules.isEmpty())
                || this.frontEndConfig != null
                || this.startCondition != null
                || this.linkUpBillConfig != null) {
            return true;
        }
        return false;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    /**
     * Collects into varSet the property names each present config reads, and skips absent configs.
     * Because varSet is a Set, a name shared by several configs is kept once.
     */
    public void extractProperties(Set<String> varSet, String billType) {
        // The start condition is resolved against the current bill type only.
        if (getStartCondition() != null) {
            getStartCondition().extractProperties(varSet, billType, new String[]{billType});
        }
        if (getAlarm() != null) {
            getAlarm().extractProperties(varSet, billType);
        }
        if (getNews() != null) {
            getNews().extractProperties(varSet, billType);
        }
        if (getFrontEndConfig() != null) {
            // true picks only the hover fields marked as source-bill fields.
            getFrontEndConfig().extractProperties(varSet, billType, true);
        }
        if (getGeneralLedger() != null) {
            getGeneralLedger().extractProperties(varSet, billType);
        }
        if (getKeywordConfig() != null) {
            getKeywordConfig().extractProperties(varSet, billType);
        }
        if (getInvoiceConfig() != null) {
            getInvoiceConfig().extractProperties(varSet, billType);
        }
        if (getBudgetConfig() != null) {
            getBudgetConfig().extractProperties(varSet, billType);
        }
        // Link-up config and rule conditions may also read the matched bill, so they get both
        // types. Bill type "A" with a matched bill of entity "B" gives {"A", "B"}; with no matched
        // bill it gives just {"A"}.
        String[] billTypes =
                matchBill != null ? new String[]{billType, matchBill.getEntityNumber()} : new String[]{billType};
        if (getLinkUpBillConfig() != null) {
            getLinkUpBillConfig().extractProperties(varSet, billType, billTypes);
        }
        List<DecisionRule> ruleList = getRules();
        if (ruleList != null) {
            for (DecisionRule decisionRule : ruleList) {
                decisionRule.extractProperties(varSet, billType, billTypes);
            }
        }
        if (getStatisticsConfig() != null) {
            getStatisticsConfig().extractProperties(varSet, billType);
        }
        if (getFasindexConfig() != null) {
            getFasindexConfig().extractProperties(varSet, billType);
        }
        if (getAttachmentConfig() != null) {
            getAttachmentConfig().extractProperties(varSet, billType);
        }
    }

    /**
     * Only FORCE and CONFIREM count as control; null or any other value returns false.
     */
    public boolean hasControl() {
        return BillControlTypeEnum.FORCE == billControl || BillControlTypeEnum.CONFIREM == billControl;
    }

    public BillControlTypeEnum getBillControl() {
        return billControl;
    }

    public void setBillControl(BillControlTypeEnum billControl) {
        this.billControl = billControl;
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public AttachmentConfig getAttachmentConfig() {
        return attachmentConfig;
    }

    public void setAttachmentConfig(AttachmentConfig attachmentConfig) {
        this.attachmentConfig = attachmentConfig;
    }

    /**
     * True only for an enabled rule whose match type equals ATTACHMENT exactly and whose
     * attachment config uses the LC check method.
     */
    public boolean isLCAttachment() {
        return this.isEnabled
                && MatchType.ATTACHMENT.getType().equals(this.matchType)
                && getAttachmentConfig() != null
                && getAttachmentConfig().getCheckMethod() != null
                && CheckMethodEnum.LC == getAttachmentConfig().getCheckMethod();
    }

    /**
     * Reads the config without a null check, so callers must have an attachment config set, which
     * isLCAttachment confirms.
     */
    public long achieveLcTemplateId() {
        return getAttachmentConfig().getLcTemplateId();
    }

    /**
     * Has the same precondition as achieveLcTemplateId; the config derives the field set from its
     * script for the given bill type.
     */
    public Set<String> achieveLcTemplateField(String billType) {
        return getAttachmentConfig().achieveLcTemplateFieldFromScript(billType);
    }

    /**
     * True when a link-up rule checks bill content and at least one of its rules asks for every
     * entry to pass; the first such rule ends the loop. Once matchType is LINKUP_BILL,
     * linkUpBillConfig is read directly, so it must be set for that type.
     */
    public boolean needShowAllEntryCheckTrue() {
        if (MatchType.LINKUP_BILL.getType().equals(matchType)
                && LinkUpBillConfig.CheckType.CheckBillContent == linkUpBillConfig.getCheckType()
                && CollectionUtils.isNotEmpty(rules)) {
            for (DecisionRule rule : rules) {
                if (rule.isShowAllEntryCheckTrue()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same gate as needShowAllEntryCheckTrue, but looks for a rule that asks for all
     * results to pass.
     */
    public boolean needShowAllCheckTrue() {
        if (MatchType.LINKUP_BILL.getType().equals(matchType)
                && LinkUpBillConfig.CheckType.CheckBillContent == linkUpBillConfig.getCheckType()
                && CollectionUtils.isNotEmpty(rules)) {
            for (DecisionRule rule : rules) {
                if (rule.isShowAllCheckTrue()) {
                    return true;
                }
            }
        }
        return false;
    }
}
