/*
 * Checks the invoices linked to one bill against configurable rules and builds a DecisionResult
 * with one entry per invoice plus one summary result per rule. The rules cover cross-year use,
 * authenticity, duplicate use, buyer header and tax number, seller and buyer completeness, total
 * amount, consecutive numbers and script-based custom rules. execute first evaluates the start
 * condition. It then loads invoices through queryInvoiceData, either from bos_invoice rows, from
 * the invoice cloud, or from the external invoice-pool API, and flattens each invoice into a map
 * with lowercase keys. Each check appends its shared pass or fail object to the matching
 * per-invoice entries, and every failed check deducts from the shared DeductionGrade.
 * queryInvoiceData may clear useInvoiceCloud and fill repeatInvoiceList, so it must run before
 * checkDuplicate.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.api.external.IExternalApiAbutment;
import kd.data.idi.api.external.impl.AdditionalConfig;
import kd.data.idi.api.external.impl.InvoicePiaoZoneApiAbutmentImpl;
import kd.data.idi.api.external.impl.InvoicePiaoZoneParam;
import kd.data.idi.api.external.impl.UrlParam;
import kd.data.idi.data.CustomInvoiceParam;
import kd.data.idi.data.CustomInvoiceParamValue;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DeductionGradeConfig;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.InvoiceCloudCodeType;
import kd.data.idi.data.InvoiceConfig;
import kd.data.idi.data.InvoiceConfigCustom;
import kd.data.idi.data.InvoiceDecisionRule;
import kd.data.idi.data.InvoiceFailureEntity;
import kd.data.idi.data.InvoiceImageResult;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaParallelContext;
import kd.data.idi.mq.IDIMqMessagePublisher;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.InvoiceParser;

/**
 * Runs the configured invoice checks for one bill and returns a single DecisionResult. Each
 * enabled rule adds an entry per invoice and lowers the shared deduction grade. Not thread-safe:
 * execute() resets deductionGrade, useInvoiceCloud and repeatInvoiceList on every call, and
 * queryInvoiceData fills repeatInvoiceList.
 */
public class InvoiceExecutor implements DecisionExecutor {

    /**
     * Key names shared by the per-invoice maps and by QFilter columns on bos_invoice and
     * idi_invoice. queryBillInvoice lowercases every dynamic key before storing it, so these
     * constants must stay lowercase for lookups to match.
     */
    private static final String INVOICE_NO = "invoiceno";

    private static final String INVOICE_CODE = "invoicecode";

    private static final String INVOICE_TYPE = "invoicetype";

    private static final String IMAGE_NO = "imagenumber";

    private static final String IMAGE_PAGE = "imagepage";

    private static final String INVOICE_ID = "invoiceid";

    private static final String ELECTRONICTICKETNUM = "electronicticketnum";

    private static final String CUSTOMERIDENTITYNUM = "customeridentitynum";

    private static final String PRINTNUM = "printnum";

    private static final String PRINTINGSEQUENCENO = "printingsequenceno";

    private static final String TRAINNUM = "trainnum";

    private static final String INVOICEDATE = "invoicedate";

    /**
     * Column that ties an invoice row to its bill. Every filter on it passes the bill primary key
     * through String.valueOf, or uses getString("id"), so comparisons are made on text.
     */
    private static final String BILLID = "billid";

    /**
     * Pseudo invoice type used only by calculateAndStoreSum. It serves as a cache-key prefix and
     * tells the method to sum every invoice without matching types.
     */
    private static final String ALL_INVOICE_TYPE = "ALL";

    /**
     * Virtual invoice fields that a custom script may reference. customCheck fills them from
     * calculateAndStoreSum instead of reading the invoice map. This one sums every invoice. The
     * next constant sums only invoices of the rule's own invoice type.
     */
    private static final String ALLINVOICETOTALAMOUNT = "allinvoicetotalamount";

    private static final String ALLTYPETOTALAMOUNT = "alltypetotalamount";

    private static final String TOTALAMOUNT = "totalamount";

    private static final String KEYSPLITOR = ",";

    /**
     * Deduction gathered during the current execute call. Every failing check deducts into it, and
     * execute copies its final value into whichever result it returns.
     */
    private DeductionGrade deductionGrade = null;

    /**
     * Slot positions inside the six-element String arrays that getDuplicateInvoiceList writes and
     * isDuplicated reads. Both methods must keep the same layout.
     */
    private static final int INDEX_IMAGEPAGE = 0;

    private static final int INDEX_IMAGENO = 1;

    private static final int INDEX_INVOICENO = 2;

    private static final int INDEX_BILLID = 3;

    private static final int INDEX_INVOICETYPE = 4;

    private static final int INDEX_INVOICECODE = 5;

    /**
     * Duplicate information from the invoice cloud, keyed by invoice serial number. Only the cloud
     * branch of queryInvoiceData sets it. checkDuplicate reads it only while useInvoiceCloud is
     * still true.
     */
    private Map<String, List<IDIInvoiceCloudHelper.RepeatInvoiceInfo>> repeatInvoiceList = null;

    // 接口对接参数
    private static final String PARAM_ISUSEINVOICECLOUD = "isUseInvoiceCloud";

    /**
     * Read from the isUseInvoiceCloud parameter at the start of each execute call.
     * queryInvoiceData forces it to false when the bill has bos_invoice rows. checkDuplicate then
     * uses table comparison instead of cloud repeat data.
     */
    private boolean useInvoiceCloud;

    /**
     * Column holding the unique key of plane and train invoices, which checkDuplicate matches
     * instead of number plus code. getPrintNumOrPrintingSequenceNo reads the key as '|' separated
     * segments, each made of a field name, one separator character and a value.
     */
    private static String DUPLICATEFIELD = "indexfield";

    /**
     * Name of the invoice detail collection, in both the invoice entity metadata and the invoice
     * maps. Script variables that start with it plus a dot are treated as detail fields.
     */
    private static final String DETAILITEM = "items";

    /**
     * Returns null when there is no invoice configuration. A failed start condition, or a bill
     * with no invoices, ends early with a new result that holds only the deduction, a status and a
     * text. The status is "empty" when the deduction config for that item is marked as passing,
     * and "alarming" otherwise. In all other cases every rule runs in the order below, and both
     * the per-invoice entries and the summary results end up on decisionResult.
     */
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        if (decision == null || decision.getInvoiceConfig() == null) {
            return null;
        }
        // Per-call state is reset first because the field outlives the call. All checks below
        // deduct into this new instance.
        deductionGrade = new DeductionGrade(context);
        // 是否使用接口对接标志
        useInvoiceCloud = ParamFactory.getBoolean(PARAM_ISUSEINVOICECLOUD, false);
        // Cleared so that cloud repeat data from an earlier execute on this instance is not
        // reused. Only the cloud branch of queryInvoiceData sets it again.
        repeatInvoiceList = null;
        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        // The bill's entity name is used both to build the start-condition filter and as the
        // variable prefix (name + "_billObj") in custom scripts.
        String billTypeName = billObj.getDynamicObjectType().getName();

        IDICondition startCondition = decision.getInvoiceConfig().getStartCondition();
        if (startCondition != null) {
            FilterCondition filterCondition = startCondition.getFilterCondition();
            if (filterCondition != null) {
                MainEntityType billType = EntityMetadataCache.getDataEntityType(billTypeName);
                FilterBuilder filterBuilder = new FilterBuilder(billType, filterCondition);
                try {
                    // buildFilter turns the configured condition into a QFilter on the bill
                    // entity. Any failure is logged together with the condition JSON and rethrown
                    // as a business exception, which aborts the whole decision.
                    filterBuilder.buildFilter(false);
                } catch (Exception ex) {
                    SchemaExecutorLogger.error(IDIJSONUtils.toJsonString(filterCondition), ex);
                    throw new KDBizException(ResManager.loadKDString("查找启动条件错误", "InvoiceExecutor_45", "data-idi-core", new Object[0]));
                }
                QFilter startConditionFilter = filterBuilder.getQFilter();
                // The condition is tested in the database by asking whether the row with this
                // bill's id satisfies it. The stored bill is therefore evaluated, and a bill with
                // no stored row never matches.
                boolean match = checkStartCondition(billObj, startConditionFilter, billTypeName);
                if (!match) {
                    // 扣分
                    deductionGrade.deduct(decision.getInvoiceConfig().getDeductionGradeConfigList(),
                        DeductionGradeConfig.DeductionGradeItem.STARTCONDITION_NOTMATCH);
                    // A new result is returned instead of decisionResult, so it carries no invoice
                    // entries and no rule results, only the start-condition deduction.
                    DecisionResult result = new DecisionResult();
                    result.setDeductPercent(deductionGrade.getValue());
                    // 是否设置扣分后通过
                    boolean isPass = findDeductionGradeConfigPass(decision.getInvoiceConfig().getDeductionGradeConfigList(),
                        DeductionGradeConfig.DeductionGradeItem.STARTCONDITION_NOTMATCH);
                    result.setStatus(isPass ? "empty" : "alarming");
                    result.setDecision(decision);
                    result.setShowText(ResManager.loadKDString("启动条件不满足", "IDIGeneralPointDeductFormPlugin_0", "data-idi-formplugin",
                        new Object[0]));
                    return result;
                }
            }
        }
        QFilter ocrInvoiceFilter = null;
        IDICondition idiCondition = decision.getInvoiceConfig().getIdiCondition();
        if (idiCondition != null) {
            FilterCondition filterCondition = idiCondition.getFilterCondition();
            if (filterCondition != null) {
                // The invoice filter is built against bos_invoice metadata. Later it is applied
                // only to bos_invoice queries and never to idi_invoice ones.
                MainEntityType billType = EntityMetadataCache.getDataEntityType("bos_invoice");
                FilterBuilder filterBuilder = new FilterBuilder(billType, filterCondition);
                try {
                    filterBuilder.buildFilter(false);
                } catch (Exception ex) {
                    SchemaExecutorLogger.error(IDIJSONUtils.toJsonString(filterCondition), ex);
                    throw new KDBizException(ResManager.loadKDString("查找规则有错误", "InvoiceExecutor_21", "data-idi-core", new Object[0]));
                }
                // Remains null when no invoice condition is configured. Every later query then
                // skips the extra filter.
                ocrInvoiceFilter = filterBuilder.getQFilter();
            }
        }
        // Loads the invoices as maps. Depending on the source, this call can also set
        // useInvoiceCloud to false, fill repeatInvoiceList, save idi_invoice rows or publish MQ
        // messages.
        List<Map<String, Object>> invoiceData = queryInvoiceData(billObj, ocrInvoiceFilter, decision.getInvoiceConfig().getCompanyFieldName(),
            context, decision.getInvoiceConfig().isUseCustomInvoiceParam(), decision.getInvoiceConfig().getCustomInvoiceParam());
        // Recognition failures recorded for this bill. getFailureInvoiceData parses the key with
        // Long.valueOf, so a non-numeric primary key throws here.
        Map<String, List<InvoiceFailureEntity>> failureInvoiceMap = getFailureInvoiceData(billObj.getPkValue().toString());
        SchemaExecutorLogger
            .info(String.format(ResManager.loadKDString("执行票据检测，单据类型%1$s，单据id%2$s，发票信息%3$s", "InvoiceExecutor_22", "data-idi-core", new Object[0]), billTypeName,
                billObj.getPkValue(), IDIJSONUtils.toJsonString(invoiceData)));
        // 未识别到发票
        if (invoiceData.isEmpty()) {
            // With no invoices there is nothing to check. The NO_INVOICE deduction applies, and
            // the configured no-invoice tip becomes the text.
            deductionGrade.deduct(decision.getInvoiceConfig().getDeductionGradeConfigList(), DeductionGradeConfig.DeductionGradeItem.NO_INVOICE);
            DecisionResult result = new DecisionResult();
            result.setDeductPercent(deductionGrade.getValue());
            // 是否设置扣分后通过
            boolean isPass = findDeductionGradeConfigPass(decision.getInvoiceConfig().getDeductionGradeConfigList(),
                DeductionGradeConfig.DeductionGradeItem.NO_INVOICE);
            result.setStatus(isPass ? "empty" : "alarming");
            result.setDecision(decision);
            String matchTypeMessage = decision.getInvoiceConfig().getNoInvoiceTip();
            result.setShowText(matchTypeMessage);
            return result;
        }
        // One entry per invoice map, in list order. Each check then finds entries by invoice id
        // and appends its own pass or fail object.
        List<InvoiceImageResult> invoiceImageResults = this.initResult(invoiceData);
        // A disabled check returns null. Because a single null argument becomes a one-element
        // varargs array, addRuleResult then appends a null element.
        addRuleResult(decisionResult, checkCrossOneYear(decision, billObj, invoiceData, invoiceImageResults));
        addRuleResult(decisionResult, checkCertifiedOfInvoice(decision, billObj, invoiceData, invoiceImageResults));
        addRuleResult(decisionResult, checkDuplicate(decision, billObj, invoiceData, invoiceImageResults, ocrInvoiceFilter));
        addRuleResult(decisionResult, checkInvoiceHeader(decision, billObj, invoiceData, invoiceImageResults));
        addRuleResult(decisionResult, checkBuyerTaxCode(decision, billObj, invoiceData, invoiceImageResults));
        addRuleResult(decisionResult, checkCompletedOfSalerInfo(decision, billObj, invoiceData, invoiceImageResults));
        addRuleResult(decisionResult, checkCompletedOfBuyerInfo(decision, billObj, invoiceData, invoiceImageResults));
        addRuleResult(decisionResult, checkCompletedOfStamp(decision, billObj, invoiceData, invoiceImageResults));
        // The full-amount rule runs only when no recognition failures exist. Otherwise the failure
        // map and the A010 entry are attached in its place, and no amount deduction happens.
        if (CollectionUtils.isEmpty(failureInvoiceMap)) {
            addRuleResult(decisionResult, isFullAmountOfAllInvoices(decision, billObj, invoiceData, invoiceImageResults));
        } else {
            // The failure map goes on the decision result itself, not on any per-invoice entry.
            decisionResult.setFailureInvoiceMap(failureInvoiceMap);
            addRuleResult(decisionResult, createFailureInvoiceMessage());
        }
        // 连号发票规则
        addRuleResult(decisionResult, checkContinuousNumber(decision, invoiceData, invoiceImageResults));
        // 自定义规则检查
        addRuleResult(decisionResult, customCheck(decision, billObj, billTypeName, invoiceData, invoiceImageResults));

        // 没有规则检测结果时状态置为空
        Optional<InvoiceImageResult> hasRuleResult =
            invoiceImageResults.stream().filter(iir -> !CollectionUtils.isEmpty(iir.getRuleResults())).findAny();
        // When no invoice entry received any rule result, the status is set to "empty". For
        // example, this happens when every enabled rule skipped all invoice types present.
        // Otherwise the status is not set here.
        if (!hasRuleResult.isPresent()) {
            decisionResult.setStatus("empty");
        }
        // The per-invoice entries are attached only on the full path, together with the final
        // deduction value.
        decisionResult.setInvoiceImageResults(invoiceImageResults);
        decisionResult.setDeductPercent(deductionGrade.getValue());
        SchemaExecutorLogger.info(String.format(ResManager.loadKDString("执行票据检测完成，检测结果%s", "InvoiceExecutor_23", "data-idi-core", new Object[0]),
            IDIJSONUtils.toJsonString(decisionResult)));
        return decisionResult;
    }

    /**
     * Reports invoices whose numbers lie within numberRange of a number stored in idi_invoice.
     * First, for every number n it collects n-range..n-1 and n+1..n+range, each zero-padded to n's
     * length. It queries all of them at once, then isContinuous confirms the matches for each
     * invoice. Example: 00012345 with range 2 yields 00012343, 00012344, 00012346 and 00012347.
     */
    private InvoiceImageRuleResult checkContinuousNumber(Decision decision, List<Map<String, Object>> invoiceList,
        List<InvoiceImageResult> invoiceImageResults) {
        InvoiceConfig invoiceConfig = decision.getInvoiceConfig();
        if (!invoiceConfig.isContinuousNumber()) {
            return null;
        }
        // A null range means 1, so only the immediate neighbours are searched.
        int numRange = invoiceConfig.getNumberRange() == null ? 1 : invoiceConfig.getNumberRange();
        // The same pass and fail objects are shared by every invoice entry and by the summary.
        // Setting the deduct percent on the failed object later therefore shows on every entry
        // that holds it.
        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A011");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        ruleResultPass.setText(ResManager.loadKDString("不存在连号发票", "InvoiceExecutor_42", "data-idi-core", new Object[0]));
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A011");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        ruleResultFailed.setText(ResManager.loadKDString("存在连号发票", "InvoiceExecutor_43", "data-idi-core", new Object[0]));

        // Starts as the pass object. It switches to the failed object only after the second loop
        // finds at least one consecutive invoice.
        InvoiceImageRuleResult ruleResult = ruleResultPass;
        // 规则是否通过，默认通过
        boolean isRulePass = true;

        // 收集可能连号的发票号码
        Set<String> invoiceNoFilterSet = new HashSet<String>(invoiceList.size());
        for (Map<String, Object> invoiceData : invoiceList) {
            String invoiceNo = (String)invoiceData.get(INVOICE_NO);
            SchemaExecutorLogger.info(String.format("checkContinuousNumber current invoiceNo : %s", invoiceNo));
            String invoiceType = (String)invoiceData.get(INVOICE_TYPE);
            // 发票号为空或火车票不进行连号发票校验
            if (StringUtils.isEmpty(invoiceNo) || "9".equals(invoiceType) || "09".equals(invoiceType)) {
                // Empty numbers and types "9" or "09" are skipped. The second loop applies the
                // same test, because isContinuous parses the number as a BigDecimal.
                continue;
            }
            // The original length is kept so that generated neighbours keep the same leading zeros
            // as the source number.
            int invoiceNumberLength = invoiceNo.length();
            // A non-numeric invoice number makes this throw NumberFormatException, which ends the
            // whole execute call.
            BigDecimal invoiceNoValueBig = new BigDecimal(invoiceNo);
            for (int i = numRange; i > 0; i--) {
                BigDecimal factors = new BigDecimal(i);
                BigDecimal subtractVal = invoiceNoValueBig.subtract(factors);
                // Negative neighbours are dropped. For number 1 with range 2, only "0", "2" and
                // "3" are searched, because 1 - 2 is negative.
                if(subtractVal.compareTo(BigDecimal.ZERO) >= 0){
                    invoiceNoFilterSet.add(getInvoiceNumber(invoiceNumberLength,subtractVal));
                }
                BigDecimal addVal = invoiceNoValueBig.add(factors);
                if(addVal.compareTo(BigDecimal.ZERO) >= 0){
                    invoiceNoFilterSet.add(getInvoiceNumber(invoiceNumberLength,addVal));
                }
            }
        }
        // The candidate query matches stored numbers only, with no bill filter and no OCR filter.
        // Invoices of this same bill that are already stored in idi_invoice can therefore match
        // each other.
        SchemaExecutorLogger.info(String.format("checkContinuousNumber invoiceNoFilterSet : %s", IDIJSONUtils.toJsonString(invoiceNoFilterSet)));
        // 一次查询所有可能连号的发票
        DynamicObjectCollection continuousCol = QueryServiceHelper.query("idi_invoice", "id,imagepage,imagenumber,invoiceno",
            new QFilter(INVOICE_NO, "in", invoiceNoFilterSet).toArray());
        // When no candidate exists in storage, the pass object is returned without adding anything
        // to the per-invoice entries.
        if (continuousCol.isEmpty()) {
            return ruleResultPass;
        }
        // Second pass: each invoice is checked against the fetched candidates, and its entry gets
        // either the shared pass object or the shared failed object.
        for (Map<String, Object> invoiceData : invoiceList) {
            String invoiceNo = (String)invoiceData.get(INVOICE_NO);
            String invoiceType = (String)invoiceData.get(INVOICE_TYPE);
            if (StringUtils.isEmpty(invoiceNo) || "9".equals(invoiceType) || "09".equals(invoiceType)) {
                continue;
            }
            Long invoiceId = (Long)invoiceData.get(INVOICE_ID);
            InvoiceImageResult invoiceImageResult = this.getInvoiceImageResult(invoiceId, invoiceImageResults);

            // isContinuous returns an empty map when none of the candidates is a neighbour of this
            // invoice.
            Map<Long, List<String>> continuousInvoiceListMap = isContinuous(continuousCol, invoiceData, numRange);
            if (continuousInvoiceListMap.isEmpty()) {
                invoiceImageResult.getRuleResults().add(ruleResultPass);
                continue;
            }
            // A single consecutive invoice fails the whole rule. The deduction below happens once
            // for the rule, not once per invoice.
            isRulePass = false;
            invoiceImageResult.getRuleResults().add(ruleResultFailed);
            // The map of consecutive invoices, including the current one, is kept on the entry so
            // the matches can be shown.
            invoiceImageResult.addContinuousListMap(continuousInvoiceListMap);
        }
        if (!isRulePass) {
            ruleResult = ruleResultFailed;
            deductionGrade.deduct(invoiceConfig.getContinuousNumberGradePercent());
            ruleResult.deductPercentFromInt(invoiceConfig.getContinuousNumberGradePercent());
        }
        return ruleResult;
    }

    //得到新的发票号,长度以源发票号为准
    private String getInvoiceNumber(int invoiceNumberLength,BigDecimal val){
        // Left-pads val with zeros to invoiceNumberLength, restoring the leading zeros that
        // BigDecimal drops. With length 8 and value 12344 it returns 00012344. A value longer than
        // the length is returned unchanged, so 99999 + 1 at length 5 becomes 100000 and cannot
        // equal any five-digit number.
        int len = invoiceNumberLength - val.toString().length();
        if (len > 0) {
            //缺位补0
            StringBuilder sbd = new StringBuilder();
            for (int j = len; j > 0; j--) {
                sbd.append("0");
            }
            sbd.append(val);
            return sbd.toString();
        }
        return val.toString();
    }

    /***
     * 验证发票是否连号
     * @param invoiceData 发票号连号源发票信息
     * @param continuousCol 已查到的可能连号的发票信息
     * @param numRange 发票范围
     * @return 连号发票信息，为空表示不连号
     */
    private Map<Long, List<String>> isContinuous(DynamicObjectCollection continuousCol, Map<String, Object> invoiceData,
        int numRange) {
        // Tests each candidate row against every offset from 1 to numRange in both directions. The
        // neighbour is padded to the candidate's own length before comparing. Each match is stored
        // under its row id as [page + 1 or empty, image number, invoice number]. The current
        // invoice is then added with its image page taken from the map as it is. Because the row
        // id is the key, a candidate found at several offsets is stored once.
        String invoiceNo = (String)invoiceData.get(INVOICE_NO);
        BigDecimal invoiceNoValue = new BigDecimal(invoiceNo);
        Map<Long, List<String>> continuousInvoiceListMap = new HashMap<Long, List<String>>(numRange);
        for (int i = numRange; i > 0; i--) {
            for (DynamicObject dyo : continuousCol) {
                // 发票号码
                String invoiceNoFromData = dyo.getString(INVOICE_NO);
                int invoiceNumberLength = invoiceNoFromData.length();
                BigDecimal factors = new BigDecimal(i);
                BigDecimal subtractVal = invoiceNoValue.subtract(factors);
                BigDecimal addVal = invoiceNoValue.add(factors);
                boolean subtractContinuous = subtractVal.compareTo(BigDecimal.ZERO) >= 0
                    && invoiceNoFromData.equals(getInvoiceNumber(invoiceNumberLength, subtractVal));
                boolean addValContinuous = addVal.compareTo(BigDecimal.ZERO) >= 0
                    && invoiceNoFromData.equals(getInvoiceNumber(invoiceNumberLength, addVal));
                if (subtractContinuous || addValContinuous) {
                    List<String> continuousInvoice = new ArrayList<String>(3);
                    String imagePage = dyo.getString("imagepage");
                    // Stored pages are zero-based and shown one-based. Integer.parseInt throws for
                    // a non-numeric page.
                    continuousInvoice.add(StringUtils.isEmpty(imagePage) ? "" : String.valueOf(Integer.parseInt(imagePage) + 1));
                    continuousInvoice.add(dyo.getString("imagenumber"));
                    continuousInvoice.add(invoiceNoFromData);
                    continuousInvoiceListMap.put(dyo.getLong("id"), continuousInvoice);
                }
            }
        }
        // 只要存在连号发票就包含当前发票
        if (!continuousInvoiceListMap.isEmpty()) {
            List<String> continuousInvoice = new ArrayList<String>(3);
            continuousInvoice.add((String)invoiceData.get(IMAGE_PAGE));
            continuousInvoice.add((String)invoiceData.get(IMAGE_NO));
            continuousInvoice.add(invoiceNo);
            // The current invoice is stored under its own id. If that id was also among the
            // candidates, this entry replaces the candidate entry.
            continuousInvoiceListMap.put((Long)invoiceData.get(INVOICE_ID), continuousInvoice);
        }
        return continuousInvoiceListMap;
    }

    /**
     * Creates the summary list on first use. A null array adds nothing, which is what customCheck
     * returns without custom rules. A single null argument arrives as a one-element array and is
     * appended as null.
     */
    private void addRuleResult(DecisionResult decisionResult, InvoiceImageRuleResult... ruleResults) {
        List<InvoiceImageRuleResult> ruleResultList = decisionResult.getInvoiceImageRuleResults();
        if (ruleResultList == null) {
            ruleResultList = new ArrayList<>();
            decisionResult.setInvoiceImageRuleResults(ruleResultList);
        }
        if (ruleResults != null) {
            for (InvoiceImageRuleResult ruleResult : ruleResults) {
                ruleResultList.add(ruleResult);
            }
        }
    }

    /**
     * Copies id, image number, invoice number, type and page from each map into a new entry,
     * keeping list order. Each entry starts as passed with an empty rule list, which every check
     * appends to. Missing map values leave the entry's defaults untouched.
     */
    private List<InvoiceImageResult> initResult(List<Map<String, Object>> invoiceList) {
        List<InvoiceImageResult> results = new ArrayList<>(invoiceList.size());
        for (Map<String, Object> invoice : invoiceList) {
            InvoiceImageResult result = new InvoiceImageResult();
            if (invoice.get(INVOICE_ID) != null) {
                result.setInvoiceId((Long)invoice.get(INVOICE_ID));
            }
            if (invoice.get(IMAGE_NO) != null) {
                result.setImageNo((String)invoice.get(IMAGE_NO));
            }
            if (invoice.get(INVOICE_NO) != null) {
                result.setInvoiceNo((String)invoice.get(INVOICE_NO));
            }
            if (invoice.get(INVOICE_TYPE) != null) {
                result.setInvoiceType((String)invoice.get(INVOICE_TYPE));
            }
            if (invoice.get(IMAGE_PAGE) != null) {
                result.setImagePage((String)invoice.get(IMAGE_PAGE));
            }
            result.setPass(true);
            result.setRuleResults(new ArrayList<>());
            results.add(result);
        }

        return results;
    }

    /**
     * 违规跨年报销
     */
    private InvoiceImageRuleResult checkCrossOneYear(Decision decision, DynamicObject billObj, List<Map<String, Object>> invoiceList,
        List<InvoiceImageResult> invoiceImageResults) {
        // Derives the earliest allowed invoice year from the bill's request date and the
        // configured cut-off, which is the month and day of fromDate. If the request date is after
        // the cut-off in its own year, only that year is allowed. Otherwise the previous year is
        // allowed too. Example: cut-off end of March, request in May of year Y gives Y; request in
        // February of year Y gives Y - 1.
        InvoiceConfig invoiceConfig = decision.getInvoiceConfig();
        if (!invoiceConfig.isCrossOneYear()) {
            return null;
        }
        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A001");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        ruleResultPass.setText(ResManager.loadKDString("不存在违规跨年报销风险", "InvoiceExecutor_1", "data-idi-core", new Object[0]));
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A001");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        ruleResultFailed.setText(ResManager.loadKDString("存在违规跨年报销风险", "InvoiceExecutor_2", "data-idi-core", new Object[0]));

        InvoiceImageRuleResult ruleResult = null;
        // The field value is cast to Date. A null request date passes the rule without adding
        // per-invoice entries and without a deduction.
        Object value = ExecutorHelper.getValueAndNameByName(billObj, invoiceConfig.getRequestDateField(), false).getValue();
        // 获取单据当前日期
        Date requestDateValue = (Date)value;
        if (requestDateValue == null) {
            return ruleResultPass;
        }
        Calendar requestCalendar = Calendar.getInstance();
        requestCalendar.setTime(requestDateValue);
        // 单据日期晚于时间节点时发票须为当年，否则可为上一年
        int theYear = requestCalendar.get(Calendar.YEAR);

        SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM-dd");
        SchemaExecutorLogger
            .info(String.format(ResManager.loadKDString("违规跨年报销风险校验，单据日期字段%1$s，单据时间字段值%2$s，时间节点值%3$s",
                "InvoiceExecutor_24", "data-idi-core", new Object[0]), invoiceConfig.getRequestDateField(),
                requestCalendar.toString(), monthDayFormat.format(invoiceConfig.getFromDate())));
        SimpleDateFormat dashDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");

        // 构建当年的时间节点
        Calendar endDate = Calendar.getInstance();
        // Only the year of fromDate is replaced. Its month, day and time of day are kept, and
        // Calendar.compareTo compares exact instants.
        endDate.setTime(invoiceConfig.getFromDate());
        //设置年份
        endDate.set(Calendar.YEAR, theYear);
        // A request date strictly after the cut-off instant allows only theYear. A date on or
        // before it also allows theYear - 1.
        int endYear = requestCalendar.compareTo(endDate) > 0 ? theYear : theYear - 1;
        // 规则是否通过，null表示没匹配对应票据
        Boolean isRulePass = null;
        // Null means no invoice has been seen yet. The first pass sets TRUE and any failure sets
        // FALSE. A later pass never turns FALSE back into TRUE.
        for (Map<String, Object> invoiceData : invoiceList) {
            String dataStr = (String)invoiceData.get(INVOICEDATE);
            boolean invoicePass;
            Long invoiceId = (Long)invoiceData.get("invoiceid");
            // A missing invoice date counts as a failure for that invoice.
            if (StringUtils.isEmpty(dataStr)) {
                invoicePass = false;
            } else {
                Date invoiceDate = null;
                SchemaExecutorLogger
                    .info(String.format(ResManager.loadKDString("违规跨年报销风险校验，发票id%d， 发票日期%s", "InvoiceExecutor_25", "data-idi-core", new Object[0]),
                        invoiceId, dataStr));
                try {
                    // Dates with a dash are parsed as yyyy-MM-dd, all others as yyyyMMdd.
                    // SimpleDateFormat is lenient by default, so out-of-range parts roll over
                    // instead of failing.
                    if (dataStr.contains("-")) {
                        invoiceDate = dashDateFormat.parse(dataStr);
                    } else {
                        invoiceDate = compactDateFormat.parse(dataStr);
                    }
                    Calendar invoiceCalendar = Calendar.getInstance();
                    invoiceCalendar.setTime(invoiceDate);
                    // Only the year is compared. Any invoice from endYear or later passes,
                    // including invoices dated after the request date.
                    invoicePass = invoiceCalendar.get(Calendar.YEAR) >= endYear;
                } catch (ParseException e) {
                    // 解析开票日期失败
                    SchemaExecutorLogger.info(String.format(ResManager.loadKDString("解析开票日期出错,发票号%1$s,错误:%2$s", "InvoiceExecutor_26", "data-idi-core", new Object[0]),
                        invoiceId, e.getMessage()));
                    invoicePass = false;
                }
            }
            InvoiceImageResult invoiceImageResult = this.getInvoiceImageResult(invoiceId, invoiceImageResults);
            if (invoicePass) {
                if (isRulePass == null) {
                    isRulePass = Boolean.TRUE;
                }
                invoiceImageResult.getRuleResults().add(ruleResultPass);
            } else {
                isRulePass = Boolean.FALSE;
                invoiceImageResult.getRuleResults().add(ruleResultFailed);
            }
        }
        // The rule deducts its configured percent once, and only when at least one invoice failed.
        if (isRulePass != null) {
            ruleResult = isRulePass ? ruleResultPass : ruleResultFailed;
            if (!isRulePass) {
                deductionGrade.deduct(invoiceConfig.getCrossOneYearDeductionGradePercent());
                ruleResult.deductPercentFromInt(invoiceConfig.getCrossOneYearDeductionGradePercent());
            }
        } else {
            // With no invoices at all, this check still returns the pass object, whereas the
            // checks below return null in that case.
            ruleResult = ruleResultPass;
        }
        return ruleResult;
    }

    /**
     * Linear search by invoice id. An id without an entry throws KDBizException, so ids must come
     * from the same list that initResult used. A null invoiceId throws NullPointerException on
     * unboxing.
     */
    private InvoiceImageResult getInvoiceImageResult(Long invoiceId, List<InvoiceImageResult> invoiceImageResults) {
        for (InvoiceImageResult result : invoiceImageResults) {
            if (result.getInvoiceId() == invoiceId.longValue()) {
                return result;
            }
        }
        throw new KDBizException("invoice id " + invoiceId + " error.");
    }

    /**
     * 发票真伪校验
     */
    private InvoiceImageRuleResult checkCertifiedOfInvoice(Decision decision, DynamicObject billObj, List<Map<String, Object>> invoiceList,
        List<InvoiceImageResult> invoiceImageResults) {
        // Checks only the invoice types listed below. An invoice passes only when its istrue value
        // equals "1", so a missing or different flag fails it. Returns null when no invoice of
        // those types is present.
        if (!decision.getInvoiceConfig().isCertifiedOfInvoice()) {
            return null;
        }
        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A002");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        ruleResultPass.setText(ResManager.loadKDString("发票真伪校验通过", "InvoiceExecutor_4", "data-idi-core", new Object[0]));
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A002");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        ruleResultFailed.setText(ResManager.loadKDString("发票真伪校验不通过", "InvoiceExecutor_3", "data-idi-core", new Object[0]));

        InvoiceImageRuleResult ruleResult = null;
        // 规则是否通过，null表示没匹配对应票据
        Boolean isRulePass = null;
        for (Map<String, Object> invoiceData : invoiceList) {
            String invoiceType = (String)invoiceData.get(INVOICE_TYPE);
            if (!("1".equals(invoiceType) || "2".equals(invoiceType) || "3".equals(invoiceType) || "4".equals(invoiceType)
                || "5".equals(invoiceType) || "12".equals(invoiceType) || "13".equals(invoiceType) || "15".equals(invoiceType)
                || "26".equals(invoiceType) || "27".equals(invoiceType))) {
                continue;
            }
            Long invoiceId = (Long)invoiceData.get(INVOICE_ID);
            // 真伪检验的值
            String isTrue = (String)invoiceData.get("istrue");
            // Equality is tested on the literal "1", so a null isTrue simply fails instead of
            // throwing.
            boolean invoicePass = ("1").equals(isTrue);
            SchemaExecutorLogger.info(String.format(ResManager.loadKDString("发票真伪查验，发票id%1$s, 真伪标记%2$s", "InvoiceExecutor_27", "data-idi-core", new Object[0]),invoiceId,isTrue));
            InvoiceImageResult invoiceImageResult = this.getInvoiceImageResult(invoiceId, invoiceImageResults);
            if (invoicePass) {
                if (isRulePass == null) {
                    isRulePass = Boolean.TRUE;
                }
                invoiceImageResult.getRuleResults().add(ruleResultPass);
            } else {
                isRulePass = Boolean.FALSE;
                invoiceImageResult.getRuleResults().add(ruleResultFailed);
            }
        }
        if (isRulePass != null) {
            ruleResult = isRulePass ? ruleResultPass : ruleResultFailed;
            if (!isRulePass) {
                deductionGrade.deduct(decision.getInvoiceConfig().getCertifiedOfInvoiceDeductionGradePercent());
                ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getCertifiedOfInvoiceDeductionGradePercent());
            }
        }

        return ruleResult;
    }

    /**
     * 违规重复使用发票
     */
    private InvoiceImageRuleResult checkDuplicate(Decision decision, DynamicObject billObj, List<Map<String, Object>> invoiceList,
        List<InvoiceImageResult> invoiceImageResults, QFilter ocrInvoiceFilter) {
        // Uses one of two strategies. While useInvoiceCloud is still true, duplicates come from
        // repeatInvoiceList by serial number. Otherwise plane ("10") and train ("9") invoices are
        // matched on their indexfield key, and all other invoices on number plus code, against
        // bos_invoice and idi_invoice rows of other bills. Any failure deducts the duplicate
        // percent once.
        if (!decision.getInvoiceConfig().isDuplicate()) {
            return null;
        }
        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A003");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        ruleResultPass.setText(ResManager.loadKDString("不存在重复使用的发票", "InvoiceExecutor_5", "data-idi-core", new Object[0]));
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A003");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        ruleResultFailed.setText(ResManager.loadKDString("存在重复使用的发票", "InvoiceExecutor_6", "data-idi-core", new Object[0]));

        InvoiceImageRuleResult ruleResult = ruleResultPass;
        // 规则是否通过，默认通过
        boolean isRulePass = true;
        // 通过接口对接的方式
        if (useInvoiceCloud) {
            // 重复发票校验，通过发票云端校验查询结果
            for (Map<String, Object> invoiceData : invoiceList) {
                // Cloud path: every invoice gets either the shared pass object or the shared
                // failed object, based only on the repeat data for its serial number.
                Long invoiceId = (Long)invoiceData.get(INVOICE_ID);
                // Map keys are lowercase, so the serial-number key is looked up as "serialno".
                String serialNo = (String)invoiceData.get("serialNo".toLowerCase(Locale.ENGLISH));
                InvoiceImageResult invoiceImageResult = this.getInvoiceImageResult(invoiceId, invoiceImageResults);
                List<IDIInvoiceCloudHelper.RepeatInvoiceInfo> repeatInfoList;
                // repeatInfoList is assigned inside the condition. It is read only when the map
                // exists, and an empty list counts as no duplicate.
                if (repeatInvoiceList != null && (repeatInfoList = repeatInvoiceList.get(serialNo)) != null && !repeatInfoList.isEmpty()) {
                    isRulePass = false;
                    invoiceImageResult.getRuleResults().add(ruleResultFailed);
                    // 重复信息：空页码、报销单号、发票号、流水号
                    List<List<String>> duplicatedList = new ArrayList<>(repeatInvoiceList.size());
                    for (IDIInvoiceCloudHelper.RepeatInvoiceInfo repeatInfo : repeatInfoList) {
                        List<String> messgeList = new ArrayList<>(4);
                        messgeList.add("");
                        messgeList.add(repeatInfo.getExpenseNum());
                        messgeList.add((String)invoiceData.get(INVOICE_NO));
                        messgeList.add(serialNo);
                        duplicatedList.add(messgeList);
                    }
                    invoiceImageResult.addDuplicatedList(duplicatedList);
                } else {
                    invoiceImageResult.getRuleResults().add(ruleResultPass);
                }
            }
            // 扣分
            if (!isRulePass) {
                ruleResult = ruleResultFailed;
                deductionGrade.deduct(decision.getInvoiceConfig().getDuplicateDeductionGradePercent());
                ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getDuplicateDeductionGradePercent());
            }
            return ruleResult;
        }
        // Table path: invoice numbers and codes are collected into separate sets for one batched
        // IN query per table.
        Set<String> invoiceNoSet = new HashSet<>(invoiceList.size());
        Set<String> invoiceCodeSet = new HashSet<>(invoiceList.size());
        List<Map<String, Object>> invoiceDataList = new ArrayList<>(invoiceList.size());
        //飞机行程单
        Set<String> planeInvoiceSet = new HashSet<>(invoiceList.size());
        //火车票
        Set<String> trainInvoiceSet = new HashSet<>(invoiceList.size());
        //按唯一标识记录发票id
        Map<String, Long> planeInvoiceMap = new HashMap<>(invoiceList.size());
        Map<String, Long> trainInvoiceMap = new HashMap<>(invoiceList.size());
        // Plane and train invoices go only into their key sets and maps, and every other invoice
        // is kept for number and code matching. Two invoices of one type with the same key share a
        // single map entry, and the later id wins.
        for (Map<String, Object> invoiceData : invoiceList) {
            String invoiceType = (String)invoiceData.get(INVOICE_TYPE);
            //飞机行程单使用唯一标识校验
            if ("10".equals(invoiceType)) {
                Long invoiceId = (Long)invoiceData.get(INVOICE_ID);
                String key = (String)invoiceData.get(DUPLICATEFIELD);
                planeInvoiceSet.add(key);
                planeInvoiceMap.put(key, invoiceId);
                continue;
            }
            // 火车票使用唯一标识校验
            if ("9".equals(invoiceType)) {
                Long invoiceId = (Long)invoiceData.get(INVOICE_ID);
                String key = (String)invoiceData.get(DUPLICATEFIELD);
                trainInvoiceSet.add(key);
                trainInvoiceMap.put(key, invoiceId);
                continue;
            }
            invoiceNoSet.add((String)invoiceData.get(INVOICE_NO));
            invoiceCodeSet.add((String)invoiceData.get(INVOICE_CODE));
            invoiceDataList.add(invoiceData);
        }
        // Both tables are queried, and idi_invoice entries are appended to bos_invoice entries
        // that share the same number_code key.
        Map<String, List<String[]>> invoiceNoDataMap = getDuplicateInvoiceList("bos_invoice", invoiceNoSet, invoiceCodeSet, ocrInvoiceFilter);
        // The idi_invoice result is merged into the bos_invoice map. merge appends onto the
        // existing list for a shared key and inserts the idi_invoice list itself for a new key.
        Map<String, List<String[]>> invoiceNoDataMapTwo = getDuplicateInvoiceList("idi_invoice", invoiceNoSet, invoiceCodeSet, ocrInvoiceFilter);
        // 合并两张表的查询结果
        invoiceNoDataMapTwo.forEach((k, v) -> invoiceNoDataMap.merge(k, v, (a, b) -> { a.addAll(b); return a; }));
        for (Map<String, Object> invoiceData : invoiceDataList) {
            Long invoiceId = (Long)invoiceData.get(INVOICE_ID);
            String invoiceNo = (String)invoiceData.get(INVOICE_NO);
            String invoiceCode = (String)invoiceData.get(INVOICE_CODE);
            String invoiceType = (String)invoiceData.get(INVOICE_TYPE);

            // The bill's id is compared with the stored billid text, so rows that belong to this
            // same bill never count as duplicates.
            List<List<String>> duplicatedList =
                isDuplicated(invoiceNoDataMap, billObj.getString("id"), invoiceNo, invoiceCode, invoiceType);
            boolean invoicePass = duplicatedList.isEmpty();
            InvoiceImageResult invoiceImageResult = this.getInvoiceImageResult(invoiceId, invoiceImageResults);
            if (invoicePass) {
                invoiceImageResult.getRuleResults().add(ruleResultPass);
            } else {
                isRulePass = false;
                invoiceImageResult.getRuleResults().add(ruleResultFailed);
                invoiceImageResult.addDuplicatedList(duplicatedList);
            }
        }
        // Both tables are queried separately, and a hit in either one fails the rule. Only the
        // bos_invoice query also applies the OCR invoice filter.
        if (!planeInvoiceMap.isEmpty()||!trainInvoiceMap.isEmpty()) {
            //飞机行程单和火车票
            boolean isRepeat = checkTrainAndPlane(billObj.getPkValue(),"bos_invoice",planeInvoiceMap,planeInvoiceSet,trainInvoiceMap,trainInvoiceSet,invoiceImageResults,ruleResultFailed,ocrInvoiceFilter);
            isRulePass = (isRepeat)? false: isRulePass;
            isRepeat = checkTrainAndPlane(billObj.getPkValue(),"idi_invoice",planeInvoiceMap,planeInvoiceSet,trainInvoiceMap,trainInvoiceSet,invoiceImageResults,ruleResultFailed,ocrInvoiceFilter);
            isRulePass = (isRepeat)? false: isRulePass;
        }
        for(String key : planeInvoiceSet){
            Long invoiceId = planeInvoiceMap.get(key);
            InvoiceImageResult invoiceImageResult = this.getInvoiceImageResult(invoiceId, invoiceImageResults);
            invoiceImageResult.getRuleResults().add(ruleResultPass);
        }
        for(String key : trainInvoiceSet){
            Long invoiceId = trainInvoiceMap.get(key);
            InvoiceImageResult invoiceImageResult = this.getInvoiceImageResult(invoiceId, invoiceImageResults);
            invoiceImageResult.getRuleResults().add(ruleResultPass);
        }
        // 扣分
        if (!isRulePass) {
            // One deduction for the whole rule, however many invoices were found duplicated.
            ruleResult = ruleResultFailed;
            deductionGrade.deduct(decision.getInvoiceConfig().getDuplicateDeductionGradePercent());
            ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getDuplicateDeductionGradePercent());
        }
        return ruleResult;
    }

    /**
     * Queries entityNumber for rows of other bills whose type is "10" or "9" (only the types
     * present) and whose indexfield is one of this bill's keys. Each row's key is mapped back to
     * the local invoice through the map of the row's own type. The failed object is added at most
     * once per entry, and a [page, image number, print number or sequence number] message is
     * appended per matching row. Returns true when any row matched.
     */
    private boolean checkTrainAndPlane(Object billId,String entityNumber,Map<String, Long> planeInvoiceMap,Set<String> planeInvoiceSet,
        Map<String, Long> trainInvoiceMap,Set<String> trainInvoiceSet,List<InvoiceImageResult> invoiceImageResults, InvoiceImageRuleResult ruleResultFailed,QFilter ocrInvoiceFilter){
        boolean result = false;
        List<String> typeList = new ArrayList<>();
        if (!planeInvoiceMap.isEmpty()) {
            typeList.add("10");
        }
        if (!trainInvoiceMap.isEmpty()) {
            typeList.add("9");
        }
        QFilter filter = new QFilter(INVOICE_TYPE, "in", typeList);
        // billid is filtered as text, so the primary key is converted to a string first.
        String billStr = String.valueOf(billId);
        QFilter idFilter = new QFilter(BILLID, "!=", billStr);
        Set<String> keySet = new HashSet<>(planeInvoiceSet.size() + trainInvoiceSet.size());
        keySet.addAll(planeInvoiceSet);
        keySet.addAll(trainInvoiceSet);
        QFilter duplicateKeyFilter = new QFilter(DUPLICATEFIELD, "in", keySet);
        // The OCR filter is added only when querying bos_invoice and only when it exists.
        QFilter[] totalFilter =
            "bos_invoice".equalsIgnoreCase(entityNumber) && ocrInvoiceFilter != null ?
                new QFilter[] {duplicateKeyFilter, idFilter, filter, ocrInvoiceFilter} :
                new QFilter[] {duplicateKeyFilter, idFilter, filter};

        long startTime = System.currentTimeMillis();
        DataSet dataSet = QueryServiceHelper.queryDataSet("InvoiceExecutor.checkDuplicate", entityNumber,
            "id,billid,invoicecode,invoiceno,invoicetype,imagenumber,imagepage,indexfield", totalFilter, null);

        int count = 0;
        try {
            for (Row row : dataSet) {
                count++;
                String key = row.getString(DUPLICATEFIELD);
                String invoiceType = row.getString(INVOICE_TYPE);
                boolean isPlan = "10".equals(invoiceType);
                // A key that belongs only to the other type's map gives null here, and that row is
                // ignored.
                Long invoiceId = isPlan ? planeInvoiceMap.get(key) : trainInvoiceMap.get(key);
                if (invoiceId != null) {
                    // 唯一标识已经存在
                    result = true;
                    InvoiceImageResult invoiceImageResult = this.getInvoiceImageResult(invoiceId, invoiceImageResults);
                    if (invoiceImageResult != null) {
                        // contains keeps the shared failed object from being added twice when
                        // several rows, or both tables, match the same invoice.
                        if (!invoiceImageResult.getRuleResults().contains(ruleResultFailed)) {
                            invoiceImageResult.getRuleResults().add(ruleResultFailed);
                        }
                        List<String> messageList = new ArrayList<>();
                        // Unlike getDuplicateInvoiceList, this page is shown as stored, without
                        // adding 1.
                        messageList.add((String)row.get("imagepage"));
                        messageList.add((String)row.get("imagenumber"));
                        // Plane rows take the printNum segment of the key and train rows take the
                        // printingSequenceNo segment.
                        messageList.add(getPrintNumOrPrintingSequenceNo(key, isPlan ? "printNum" : "printingSequenceNo"));
                        invoiceImageResult.getDuplicatedList().add(messageList);
                    }
                }
            }
            SchemaExecutorLogger.info("cost time for checkTrainAndPlane (ms):%s, entityNumber: %s, count of data: %s", String.valueOf(System.currentTimeMillis() - startTime), entityNumber, String.valueOf(count));
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return result;
    }

    /**
     * Splits key on '|' and returns the part after the field name plus one separator character,
     * from the first segment containing the field name. For a segment made of printNum, one
     * separator character and 123, it returns 123. Returns empty text when key is empty or no
     * segment matches.
     */
    private String getPrintNumOrPrintingSequenceNo(String key,String field){
        if (StringUtils.isNotEmpty(key)) {
            String[] keyvalues = key.split("\\|");
            if (keyvalues != null) {
                for (String keyvalue : keyvalues) {
                    if (StringUtils.isNotEmpty(keyvalue) && keyvalue.contains(field)) {
                        return keyvalue.substring(field.length() + 1);
                    }
                }
            }
        }
        return "";
    }

    /**
     * Looks up stored rows under the same number_code key. It keeps rows from another bill with
     * the same type and code. duplicateSet drops repeats of the same number, image and page, for
     * example one invoice listed by both tables. Each kept row becomes [page, image number,
     * invoice number]. An empty invoice number yields an empty list.
     */
    private List<List<String>> isDuplicated(Map<String, List<String[]>> invoiceNoDataMap, String billId, String invoiceNo, String invoiceCode, String invoiceType) {
        if (StringUtils.isEmpty(invoiceNo)) {
            return new ArrayList<>();
        }
        String key = buildDuplicateKey(invoiceNo, invoiceCode);
        List<String[]> invoiceList = invoiceNoDataMap.get(key);
        if (invoiceList != null && !invoiceList.isEmpty()) {
            List<List<String>> duplicateInvoiceList = new ArrayList<>();
            Set<String> duplicateSet = new HashSet<>();
            for (String[] invoiceData : invoiceList) {
                String showKey = String.format("%s_%s_%s", invoiceData[INDEX_INVOICENO],invoiceData[INDEX_IMAGENO],invoiceData[INDEX_IMAGEPAGE]);
                if (!invoiceData[INDEX_BILLID].equals(billId) && invoiceType.equals(invoiceData[INDEX_INVOICETYPE]) && invoiceCode.equals(invoiceData[INDEX_INVOICECODE]) && duplicateSet.add(showKey)) {
                    List<String> duplicateInvoice = new ArrayList<>(3);
                    // 影像页码、影像编号、发票号
                    duplicateInvoice.add(invoiceData[INDEX_IMAGEPAGE]);
                    duplicateInvoice.add(invoiceData[INDEX_IMAGENO]);
                    duplicateInvoice.add(invoiceData[INDEX_INVOICENO]);
                    duplicateInvoiceList.add(duplicateInvoice);
                }
            }
            return duplicateInvoiceList;
        }
        return new ArrayList<>();
    }

    /**
     * Fetches rows whose number is in invoiceNoSet and whose code is in invoiceCodeSet. The two
     * sets are tested independently, so a number and a code taken from different invoices can
     * match, and isDuplicated later requires the exact key. Rows are grouped by buildDuplicateKey
     * into six-slot arrays laid out by the INDEX_ constants. The OCR filter applies only to
     * bos_invoice.
     */
    private Map<String, List<String[]>> getDuplicateInvoiceList(String entityNumber, Set<String> invoiceNoSet, Set<String> invoiceCodeSet, QFilter ocrInvoiceFilter) {
        Map<String, List<String[]>> result = new HashMap<>();
        // 按发票号码、发票代码过滤
        QFilter filter = new QFilter(INVOICE_NO, "in", invoiceNoSet);
        QFilter codefilter = new QFilter(INVOICE_CODE, "in", invoiceCodeSet);
        QFilter[] totalFilter =
            "bos_invoice".equalsIgnoreCase(entityNumber) && ocrInvoiceFilter != null ? new QFilter[] {filter, codefilter, ocrInvoiceFilter}
                    : new QFilter[] {filter, codefilter};
        SchemaExecutorLogger.info(String.format(ResManager.loadKDString("发票重复，过滤条件%s", "InvoiceExecutor_28", "data-idi-core", new Object[0]), Arrays.toString(totalFilter)));
        DataSet dataSet = QueryServiceHelper.queryDataSet("InvoiceExecutor.isDuplicated", entityNumber,
            "imagenumber,invoicecode,invoiceno,imagepage,billid,invoicetype", totalFilter, "invoicecode,invoiceno");
        try {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    String invoiceNo = row.getString(INVOICE_NO);
                    String invoiceCode = row.getString(INVOICE_CODE);
                    String key = buildDuplicateKey(invoiceNo, invoiceCode);
                    List<String[]> duplicatedList = result.computeIfAbsent(key, k -> new ArrayList<>());
                    String[] messageList = new String[6];
                    if (StringUtils.isNotEmpty(row.getString("imagepage"))) {
                        // Pages are stored zero-based and shown one-based. A non-numeric page
                        // throws NumberFormatException.
                        messageList[INDEX_IMAGEPAGE] = String.valueOf(Integer.parseInt(row.getString("imagepage")) + 1);
                    } else {
                        messageList[INDEX_IMAGEPAGE] = "";
                    }
                    messageList[INDEX_IMAGENO] = row.getString(IMAGE_NO);
                    messageList[INDEX_INVOICENO] = invoiceNo;
                    messageList[INDEX_BILLID] = row.getString(BILLID);
                    messageList[INDEX_INVOICETYPE] = row.getString(INVOICE_TYPE);
                    messageList[INDEX_INVOICECODE] = invoiceCode;
                    duplicatedList.add(messageList);
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return result;
    }

    /**
     * Key in the form number_code. A null part becomes the text "null" on both the stored side and
     * the lookup side, so such keys still match each other.
     */
    private String buildDuplicateKey(String invoiceno, String invoicecode) {
        return invoiceno + "_" + invoicecode;
    }

    /**
     * 发票抬头校验
     */
    private InvoiceImageRuleResult checkInvoiceHeader(Decision decision, DynamicObject billObj, List<Map<String, Object>> invoiceList,
        List<InvoiceImageResult> invoiceImageResults) {
        // Compares each applicable invoice's buyer name with the firm name of the bill's cost
        // company, after turning full-width parentheses into ASCII ones on both sides. An invoice
        // without a buyer name gets its own one-off result that is not counted in isRulePass, so
        // the summary can still pass or be null. Returns null when no invoice carries a buyer
        // name.
        if (!decision.getInvoiceConfig().isCheckInvoiceHeader()) {
            return null;
        }
        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A004");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        ruleResultPass.setText(ResManager.loadKDString("发票抬头查验通过", "InvoiceExecutor_7", "data-idi-core", new Object[0]));
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A004");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        ruleResultFailed.setText(ResManager.loadKDString("存在发票抬头查验不通过", "InvoiceExecutor_8", "data-idi-core", new Object[0]));

        InvoiceImageRuleResult ruleResult = null;

        String companyField = decision.getInvoiceConfig().getCompanyFieldName();
        Object value = ExecutorHelper.getValueAndNameByName(billObj, companyField, false).getValue();
        // 获取费用承担公司的组织id
        Object orgId;
        // The company field may hold a DynamicObject, a list (its first element is used, whether
        // object or raw id) or a raw id. An empty list gives a null id.
        if (value instanceof DynamicObject) {
            orgId = ((DynamicObject)value).getPkValue();
        } else if (value instanceof List) {
            List objs = (List)value;
            orgId = objs.size() > 0 ? (objs.get(0) instanceof DynamicObject ? ((DynamicObject)objs.get(0)).getPkValue() : objs.get(0)) : null;
        } else {
            orgId = value;
        }
        String orgName;
        // Without a company id the name is empty, so every invoice that has a buyer name fails the
        // comparison.
        if (orgId == null) {
            SchemaExecutorLogger.info(ResManager.loadKDString("发票抬头查验获取单据组织null", "InvoiceExecutor_29", "data-idi-core", new Object[0]));
            orgName = "";
        } else {
            orgName = this.getOrgName(orgId);
        }
        // Full-width parentheses are normalised so that a name typed with either form of bracket
        // still compares equal.
        if (StringUtils.isNotEmpty(orgName)) {
            orgName = orgName.replace('（', '(');
            orgName = orgName.replace('）', ')');
        }
        // 规则是否通过，null表示没匹配对应票据
        Boolean isRulePass = null;
        for (Map<String, Object> invoiceData : invoiceList) {
            String invoiceType = (String)invoiceData.get(INVOICE_TYPE);
            // 跳过不适用的票据类型
            if (("14".equals(invoiceType) || "8".equals(invoiceType) || "17".equals(invoiceType) || "10".equals(invoiceType)
                || "9".equals(invoiceType) || "16".equals(invoiceType) || "20".equals(invoiceType) || "15".equals(invoiceType) || "21".equals(invoiceType))) {
                // The types listed above are skipped and get no entry from this rule.
                continue;
            }
            Long invoiceId = (Long)invoiceData.get(INVOICE_ID);
            String buyerName = (String)invoiceData.get("buyername");
            SchemaExecutorLogger.info(String.format(ResManager.loadKDString("发票抬头查验，发票id%1$s，发票抬头%2$s, 单据组织字段%3$s, 单据组织%4$s", "InvoiceExecutor_30", "data-idi-core", new Object[0]), invoiceId,buyerName,companyField,orgName));
            InvoiceImageResult invoiceImageResult = this.getInvoiceImageResult(invoiceId, invoiceImageResults);
            if (StringUtils.isNotEmpty(buyerName)) {
                // 替换中文括号
                buyerName = buyerName.replace('（', '(');
                buyerName = buyerName.replace('）', ')');
                // Exact, case-sensitive comparison after the bracket normalisation; no trimming is
                // done.
                boolean invoicePass = buyerName.equals(orgName);
                if (invoicePass) {
                    if (isRulePass == null) {
                        isRulePass = Boolean.TRUE;
                    }
                    invoiceImageResult.getRuleResults().add(ruleResultPass);
                } else {
                    isRulePass = Boolean.FALSE;
                    invoiceImageResult.getRuleResults().add(ruleResultFailed);
                }
            } else {
                // A new object for each invoice missing a header. It is attached only to that
                // entry and never causes a deduction.
                ruleResult = new InvoiceImageRuleResult();
                ruleResult.setRuleNo("A004");
                ruleResult.setPass(false);
                ruleResult.setStatus("alarming");
                ruleResult.setText(ResManager.loadKDString("没有发票抬头信息", "InvoiceExecutor_9", "data-idi-core", new Object[0]));
                invoiceImageResult.getRuleResults().add(ruleResult);
            }
        }
        // The rule deducts once, and only when at least one invoice had a non-matching buyer name.
        if (isRulePass != null) {
            ruleResult = isRulePass ? ruleResultPass : ruleResultFailed;
            if (!isRulePass) {
                deductionGrade.deduct(decision.getInvoiceConfig().getCheckInvoiceHeaderDeductionGradePercent());
                ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getCheckInvoiceHeaderDeductionGradePercent());
            }
        }
        return ruleResult;
    }

    /**
     * 发票购方纳税识别码校验
     */
    private InvoiceImageRuleResult checkBuyerTaxCode(Decision decision, DynamicObject billObj, List<Map<String, Object>> invoiceList,
        List<InvoiceImageResult> invoiceImageResults) {
        // Same structure as checkInvoiceHeader, but compares buyertaxno with the company's
        // ftaxregnum exactly, with no normalisation. A missing tax number gives a one-off result
        // that does not count toward isRulePass.
        if (!decision.getInvoiceConfig().isBuyerTaxCode()) {
            return null;
        }
        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A005");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        ruleResultPass.setText(ResManager.loadKDString("发票购方纳税识别码查验通过", "InvoiceExecutor_10", "data-idi-core", new Object[0]));
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A005");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        ruleResultFailed.setText(ResManager.loadKDString("存在发票购方纳税识别码查验不通过", "InvoiceExecutor_11", "data-idi-core", new Object[0]));

        InvoiceImageRuleResult ruleResult = null;
        String companyField = decision.getInvoiceConfig().getCompanyFieldName();
        Object value = ExecutorHelper.getValueAndNameByName(billObj, companyField, false).getValue();
        // 获取费用承担公司的组织id
        Object orgId;
        if (value instanceof DynamicObject) {
            orgId = ((DynamicObject)value).getPkValue();
        } else if (value instanceof List) {
            List objs = (List)value;
            orgId = objs.size() > 0 ? (objs.get(0) instanceof DynamicObject ? ((DynamicObject)objs.get(0)).getPkValue() : objs.get(0)) : null;
        } else {
            orgId = value;
        }
        String orgTaxRegNum;
        if (orgId == null) {
            SchemaExecutorLogger.info(ResManager.loadKDString("发票购方纳税识别码查验获取单据组织null", "InvoiceExecutor_31", "data-idi-core", new Object[0]));
            orgTaxRegNum = "";
        } else {
            orgTaxRegNum = this.getOrgData(orgId);
        }
        // 规则是否通过，null表示没匹配对应票据
        Boolean isRulePass = null;
        for (Map<String, Object> invoiceData : invoiceList) {
            String invoiceType = (String)invoiceData.get(INVOICE_TYPE);
            // 跳过不适用的票据类型
            if (("14".equals(invoiceType) || "8".equals(invoiceType) || "17".equals(invoiceType) || "10".equals(invoiceType)
                || "9".equals(invoiceType) || "16".equals(invoiceType) || "20".equals(invoiceType) || "15".equals(invoiceType) || "21".equals(invoiceType))) {
                continue;
            }
            Long invoiceId = (Long)invoiceData.get(INVOICE_ID);
            String buyerTaxNo = (String)invoiceData.get("buyertaxno");
            SchemaExecutorLogger.info(String.format(ResManager.loadKDString("发票购方纳税识别码查验，发票id%1$s，购方纳税识别码%2$s, 单据组织字段%3$s, 单据费用承担公司的纳税识别码%4$s", "InvoiceExecutor_32", "data-idi-core", new Object[0]), invoiceId,buyerTaxNo,companyField,orgTaxRegNum));
            InvoiceImageResult invoiceImageResult = this.getInvoiceImageResult(invoiceId, invoiceImageResults);
            if (StringUtils.isNotEmpty(buyerTaxNo)) {
                // Without a company id the expected number is empty, so every invoice that has a
                // tax number fails.
                boolean invoicePass = buyerTaxNo.equals(orgTaxRegNum);
                if (invoicePass) {
                    if (isRulePass == null) {
                        isRulePass = Boolean.TRUE;
                    }
                    invoiceImageResult.getRuleResults().add(ruleResultPass);
                } else {
                    isRulePass = Boolean.FALSE;
                    invoiceImageResult.getRuleResults().add(ruleResultFailed);
                }
            } else {
                // A new object for each invoice missing a tax number. It is attached only to that
                // entry and never causes a deduction.
                ruleResult = new InvoiceImageRuleResult();
                ruleResult.setRuleNo("A005");
                ruleResult.setPass(false);
                ruleResult.setStatus("alarming");
                ruleResult.setText(ResManager.loadKDString("没有发票纳税识别码", "InvoiceExecutor_12", "data-idi-core", new Object[0]));
                invoiceImageResult.getRuleResults().add(ruleResult);
            }
        }
        if (isRulePass != null) {
            ruleResult = isRulePass ? ruleResultPass : ruleResultFailed;
            if (!isRulePass) {
                deductionGrade.deduct(decision.getInvoiceConfig().getBuyerTaxCodeDeductionGradePercent());
                ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getBuyerTaxCodeDeductionGradePercent());
            }
        }
        return ruleResult;
    }

    /**
     * 增值税专用发票销方信息是否完整
     */
    private InvoiceImageRuleResult checkCompletedOfSalerInfo(Decision decision, DynamicObject billObj, List<Map<String, Object>> invoiceList,
        List<InvoiceImageResult> invoiceImageResults) {
        // Only types "2", "02", "4" and "04" are checked, which are the same codes that
        // isEqualInvoiceType maps to idi_vatinvoice_spe. An invoice passes when seller name, tax
        // number, address-phone and account are all non-empty. Returns null when no such invoice
        // exists.
        if (!decision.getInvoiceConfig().isCompletedOfSalerInfo()) {
            return null;
        }
        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A006");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        ruleResultPass.setText(ResManager.loadKDString("增值税专用发票销方发票信息完整", "InvoiceExecutor_13", "data-idi-core", new Object[0]));
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A006");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        ruleResultFailed.setText(ResManager.loadKDString("增值税专用发票销方发票信息不完整", "InvoiceExecutor_14", "data-idi-core", new Object[0]));

        InvoiceImageRuleResult ruleResult = null;

        // 规则是否通过，null表示没匹配对应票据
        Boolean isRulePass = null;
        for (Map<String, Object> invoiceData : invoiceList) {
            String invoiceType = (String)invoiceData.get(INVOICE_TYPE);
            // 只判断增值税专用发票
            if (!("02".equals(invoiceType) || "2".equals(invoiceType) || "04".equals(invoiceType) || "4".equals(invoiceType))) {
                continue;
            }
            Long invoiceId = (Long)invoiceData.get(INVOICE_ID);
            String salerName = (String)invoiceData.get("salername");
            String salerTaxNo = (String)invoiceData.get("salertaxno");
            String salerAddressPhone = (String)invoiceData.get("saleraddressphone");
            String salerAccount = (String)invoiceData.get("saleraccount");
            SchemaExecutorLogger.info(String.format(ResManager.loadKDString("增值税专用发票销方信息是否完整, 发票id%1$s、发票上销售方名称%2$s、纳税人识别号%3$s、地址电话%4$s、开户行及账号%5$s", "InvoiceExecutor_33", "data-idi-core",new Object[0]), invoiceId,salerName,salerTaxNo,salerAddressPhone,salerAccount));
            // All four seller fields are required; a single empty field fails the invoice.
            boolean invoicePass = (StringUtils.isNotEmpty(salerName) && StringUtils.isNotEmpty(salerTaxNo)
                && StringUtils.isNotEmpty(salerAddressPhone) && StringUtils.isNotEmpty(salerAccount));
            InvoiceImageResult invoiceImageResult = this.getInvoiceImageResult(invoiceId, invoiceImageResults);
            if (invoicePass) {
                if (isRulePass == null) {
                    isRulePass = Boolean.TRUE;
                }
                invoiceImageResult.getRuleResults().add(ruleResultPass);
            } else {
                isRulePass = Boolean.FALSE;
                invoiceImageResult.getRuleResults().add(ruleResultFailed);
            }
        }
        if (isRulePass != null) {
            ruleResult = isRulePass ? ruleResultPass : ruleResultFailed;
            if (!isRulePass) {
                deductionGrade.deduct(decision.getInvoiceConfig().getCompletedOfSalerInfoDeductionGradePercent());
                ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getCompletedOfSalerInfoDeductionGradePercent());
            }
        }
        return ruleResult;
    }

    /**
     * Same rule as the seller check, applied to the four buyer fields on the same invoice types.
     * Returns null when no such invoice exists.
     */
    private InvoiceImageRuleResult checkCompletedOfBuyerInfo(Decision decision, DynamicObject billObj, List<Map<String, Object>> invoiceList,
        List<InvoiceImageResult> invoiceImageResults) {
        if (!decision.getInvoiceConfig().isCompletedOfBuyerInfo()) {
            return null;
        }
        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A007");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        ruleResultPass.setText(ResManager.loadKDString("增值税专用发票购方发票信息完整", "InvoiceExecutor_16", "data-idi-core", new Object[0]));
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A007");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        ruleResultFailed.setText(ResManager.loadKDString("增值税专用发票购方发票信息不完整", "InvoiceExecutor_15", "data-idi-core", new Object[0]));

        InvoiceImageRuleResult ruleResult = null;

        // 规则是否通过，null表示没匹配对应票据
        Boolean isRulePass = null;
        for (Map<String, Object> invoiceData : invoiceList) {
            String invoiceType = (String)invoiceData.get(INVOICE_TYPE);
            // 只判断增值税专用发票
            if (!("02".equals(invoiceType) || "2".equals(invoiceType) || "04".equals(invoiceType) || "4".equals(invoiceType))) {
                continue;
            }
            Long invoiceId = (Long)invoiceData.get(INVOICE_ID);
            String buyerName = (String)invoiceData.get("buyername");
            String buyerTaxNo = (String)invoiceData.get("buyertaxno");
            String buyerAddressPhone = (String)invoiceData.get("buyeraddressphone");
            String buyerAccount = (String)invoiceData.get("buyeraccount");
            SchemaExecutorLogger.info(String.format(ResManager.loadKDString("增值税专用发票购方信息是否完整, 发票id%1$s、发票上购方名称%2$s、纳税人识别号%3$s、地址电话%4$s、开户行及账号%5$s", "InvoiceExecutor_34", "data-idi-core",new Object[0]), invoiceId,buyerName,buyerTaxNo,buyerAddressPhone,buyerAccount));
            boolean invoicePass = (StringUtils.isNotEmpty(buyerName) && StringUtils.isNotEmpty(buyerTaxNo)
                && StringUtils.isNotEmpty(buyerAddressPhone) && StringUtils.isNotEmpty(buyerAccount));
            InvoiceImageResult invoiceImageResult = this.getInvoiceImageResult(invoiceId, invoiceImageResults);
            if (invoicePass) {
                if (isRulePass == null) {
                    isRulePass = Boolean.TRUE;
                }
                invoiceImageResult.getRuleResults().add(ruleResultPass);
            } else {
                isRulePass = Boolean.FALSE;
                invoiceImageResult.getRuleResults().add(ruleResultFailed);
            }
        }
        if (isRulePass != null) {
            ruleResult = isRulePass ? ruleResultPass : ruleResultFailed;
            if (!isRulePass) {
                deductionGrade.deduct(decision.getInvoiceConfig().getCompletedOfBuyerInfoDeductionGradePercent());
                ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getCompletedOfBuyerInfoDeductionGradePercent());
            }
        }
        return ruleResult;
    }

    /**
     * 增值税专用发票是否盖章
     */
    private InvoiceImageRuleResult checkCompletedOfStamp(Decision decision, DynamicObject billObj, List<Map<String, Object>> invoiceList,
        List<InvoiceImageResult> invoiceImageResults) {
        if (!decision.getInvoiceConfig().isCompletedOfStamp()) {
            return null;
        }

        // 暂不校验印章
        return null;
    }

    /**
     * 校验发票金额之和大于等于源单金额
     */
    private InvoiceImageRuleResult isFullAmountOfAllInvoices(Decision decision, DynamicObject billObj,
        List<Map<String, Object>> invoiceList, List<InvoiceImageResult> invoiceImageResults) {
        // Sums totalamount over every invoice and fails when the bill amount is strictly greater,
        // so equal amounts pass. Returns null without a deduction when the amount field is unset,
        // an empty list, or not a BigDecimal; a list value uses its first element. Example: bill
        // 1000.00 and invoices 600 and 399.99 give a total of 999.99, so the rule fails.
        if (!decision.getInvoiceConfig().isFullAmountOfAllInvoices() || StringUtils.isEmpty(decision.getInvoiceConfig().getAmountFieldName())) {
            return null;
        }
        Object value = ExecutorHelper.getValueAndNameByName(billObj, decision.getInvoiceConfig().getAmountFieldName(), false).getValue();
        if (value == null) {
            String errorMessage = ResManager.loadKDString("值为空，无法比较", "InvoiceExecutor_35", "data-idi-core", new Object[0]);
            SchemaExecutorLogger.info(decision.getInvoiceConfig().getAmountFieldName() + errorMessage);
            return null;
        }
        // Only the first element of a list value takes part in the comparison.
        if (value instanceof List) {
            List values = (List)value;
            if (values.isEmpty()) {
                String errorMessage = ResManager.loadKDString("值为空，无法比较", "InvoiceExecutor_35", "data-idi-core", new Object[0]);
                SchemaExecutorLogger.info(decision.getInvoiceConfig().getAmountFieldName() + errorMessage);
                return null;
            } else {
                value = values.get(0);
            }
        }
        if (!(value instanceof BigDecimal)) {
            String errorMessage = ResManager.loadKDString("值为非Bigdecimal类型，无法比较", "InvoiceExecutor_36", "data-idi-core", new Object[0]);
            SchemaExecutorLogger.info(decision.getInvoiceConfig().getAmountFieldName() + errorMessage);
            return null;
        }
        BigDecimal amount = (BigDecimal)value;
        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A009");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        ruleResultPass.setText(ResManager.loadKDString("发票金额大于等于源单金额", "InvoiceExecutor_17", "data-idi-core", new Object[0]));
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A009");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        ruleResultFailed.setText(ResManager.loadKDString("发票金额小于源单金额", "InvoiceExecutor_18", "data-idi-core", new Object[0]));

        InvoiceImageRuleResult ruleResult = ruleResultPass;
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (Map<String, Object> invoiceData : invoiceList) {
            BigDecimal invoiceAmount = BigDecimal.ZERO;
            if (invoiceData.get("totalamount") != null) {
                // The value is cast to String, and new BigDecimal throws on text that is not a
                // number.
                String valString = (String)invoiceData.get(TOTALAMOUNT);
                if (StringUtils.isNotEmpty(valString)) {
                    invoiceAmount = new BigDecimal(valString);
                }
            }
            totalAmount = totalAmount.add(invoiceAmount);
        }
        SchemaExecutorLogger.info(String.format(ResManager.loadKDString("发票金额足额检查，单据字段%1$s，单据字段金额%2$s, 发票价税合计总额%3$s", "InvoiceExecutor_37", "data-idi-core",new Object[0]),
            decision.getInvoiceConfig().getAmountFieldName(), amount.toString(),totalAmount.toString()));
        // compareTo ignores scale, so 100 and 100.00 count as equal.
        if (amount.compareTo(totalAmount) > 0) {
            ruleResult = ruleResultFailed;
            deductionGrade.deduct(decision.getInvoiceConfig().getFullAmountOfAllInvoicesDeductionGradePercent());
            ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getFullAmountOfAllInvoicesDeductionGradePercent());
        }
        // Both amounts are attached as formatted strings, invoice total first and bill amount
        // second, to whichever result is returned.
        ruleResult.setFullAmounts(new String[] {ExecutorHelper.currencyToString(totalAmount), ExecutorHelper.currencyToString(amount)});
        return ruleResult;
    }

    /**
     * 自定义检测项
     *
     * @param invoiceList      发票列表
     * @return 自定义检测项结果,可以多个
     */
    private InvoiceImageRuleResult[] customCheck(Decision decision, DynamicObject billObj, String billTypeName,
        List<Map<String, Object>> invoiceList, List<InvoiceImageResult> invoiceImageResults) {
        // For every rule of every custom config, the condition script is wrapped by
        // BatchScriptHandle and run once for each invoice of the config's type. Each run gets a
        // context holding the bill and an invoice object built from the map. A rule whose script
        // held for at least one invoice deducts its percent once. Its summary is the pass or
        // failed object, chosen by rule.isPass(). With showAllCheckTrue, the summary is listed
        // only when every checked row held.
        List<InvoiceConfigCustom> customs = decision.getInvoiceConfig().getCustomList();
        if (customs == null || customs.size() == 0) {
            return null;
        }
        List<InvoiceImageRuleResult> results = new ArrayList<>();
        // 获取单据的表单标识对象，用来判断字段类型
        DynamicObjectType billObjectType = EntityMetadataCache.getDataEntityType(billTypeName);
        // 缓存组合之后的合计值(key=发票类型_字段名)
        Map<String, BigDecimal> propSumMap = new HashMap<>();
        // A running number across all configs and rules. The rule numbers become C000, C001 and so
        // on, and the eleventh rule becomes C0010. propSumMap above is shared by all rules, so
        // each sum is computed once per call.
        int index = 0;
        for (InvoiceConfigCustom custom : customs) {
            if (custom.getRuleList() == null || custom.getRuleList().isEmpty()) {
                continue;
            }
            // 获取发票的表单标识对象，用来判断字段类型
            DynamicObjectType invoiceObjectType = EntityMetadataCache.getDataEntityType(custom.getInvoiceType());
            // Each rule of this config produces its own pair of results under its own number.
            for (InvoiceDecisionRule rule : custom.getRuleList()) {
                // A rule without a condition uses an always-true script, so it matches every
                // invoice of the config's type.
                String script = "1 == 1";
                if (rule.getCondition() != null) {
                    script = rule.getCondition().getScript();
                }
                // index advances only for rules that are reached. Configs without rules consume no
                // number.
                String ruleNo = "C00" + (index++);
                InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
                ruleResultPass.setRuleNo(ruleNo);
                ruleResultPass.setPass(true);
                ruleResultPass.setStatus(rule.getDecisionStatus());
                ruleResultPass.setText(rule.getShowWords());
                InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
                ruleResultFailed.setRuleNo(ruleNo);
                ruleResultFailed.setPass(false);
                ruleResultFailed.setStatus(rule.getDecisionStatus());
                ruleResultFailed.setText(rule.getShowWords());

                // An empty script produces neither a result nor a deduction for this rule.
                if (StringUtils.isNotEmpty(script)) {
                    // 解析出脚本中单据的字段
                    Set<String> billPropSet = this.extractKeys(script, billTypeName, billTypeName);
                    // 是否包含分录字段(当前单据只能有一个分录字段)
                    int entrySize = 1;
                    // 遍历判断是否有分录字段
                    Set<String> entryVars = new HashSet<>();
                    // Bill variables are the names that follow the bill entity name plus
                    // "_billObj.". A dotted remainder whose first part is a collection property is
                    // an entry field. Only one such entry is allowed, and entrySize becomes its
                    // row count.
                    for (String propName : billPropSet) {
                        String[] props = propName.split("\\.");
                        if (props.length < 2) {
                            continue;
                        }
                        String billEntryName = props[0];
                        // 判断是否是分录字段
                        DynamicProperty property = billObjectType.getProperty(billEntryName);
                        // entrySize defaults to 1, so the outer loop runs once for header-only
                        // scripts. With an empty entry it is 0, and the script never runs for this
                        // invoice.
                        if (property instanceof ICollectionProperty) {
                            // 如果和之前遍历出来的分录字段不同，就抛出异常(当前单据只能有一个分录字段)
                            if (!entryVars.contains(billEntryName) && entryVars.size() > 0) {
                                throw new KDBizException(ResManager.loadKDString("表达式中包括多个分录字段", "InvoiceExecutor_38", "data-idi-core", new Object[0]));
                            }
                            if (entryVars.add(billEntryName)) {
                                // The row count is read only the first time an entry name is seen.
                                entrySize = billObj.getDynamicObjectCollection(billEntryName).size();
                            }
                        }
                    }
                    // 是否有发票命中脚本条件
                    Boolean isRulePass = null;
                    // 解析出脚本中发票的字段
                    Set<String> invoiceKeys = this.extractKeys(script, custom.getInvoiceType(), billTypeName);
                    // 发票表头字段类型map
                    Map<String, String> invoicePropTypeMap = new HashMap<>(invoiceKeys.size());
                    // 发票明细字段类型map
                    Map<String, String> invoiceEntryPropTypeMap = new HashMap<>(invoiceKeys.size());
                    // 遍历,判断发票属性是表头还是明细
                    for (String propName : invoiceKeys) {
                        // Detail fields appear as items.<field>, and their type is read from the
                        // item type of the items collection. Any other name is looked up as a
                        // header property of the invoice entity.
                        String fieldName = propName;
                        DynamicProperty property;
                        Map<String, String> propTypeMap;
                        if (propName.contains(DETAILITEM + ".")) {
                            // 明细,明细字段前带.
                            fieldName = propName.substring(DETAILITEM.length() + 1);
                            // 获取发票类型明细集合字段
                            EntryProp entryType = (EntryProp)invoiceObjectType.getProperty(DETAILITEM);
                            // 获取明细字段属性类型
                            property = entryType._collectionItemPropertyType.getProperty(fieldName);
                            propTypeMap = invoiceEntryPropTypeMap;
                        } else {
                            // 表头发票属性类型
                            property = invoiceObjectType.getProperty(propName);
                            propTypeMap = invoicePropTypeMap;
                        }
                        // 将字段的类型装进相应的map
                        if (property instanceof DecimalProp) {
                            // Decimal fields are tagged N and later converted to BigDecimal, dates
                            // are tagged D and parsed from text, and everything else is tagged S
                            // and passed through.
                            propTypeMap.put(fieldName, "N");
                        } else if (property instanceof DateTimeProp) {
                            propTypeMap.put(fieldName, "D");
                        } else {
                            propTypeMap.put(fieldName, "S");
                        }
                    }
                    // Shared by all invoices of this rule: one invoice with a failing row turns it
                    // false for the whole rule.
                    boolean allCheckTrue = true;
                    for (Map<String, Object> invoiceData : invoiceList) {
                        String invoiceType = (String)invoiceData.get(INVOICE_TYPE);
                        // Invoices of other types are skipped entirely for this config.
                        boolean isTrue = this.isEqualInvoiceType(custom.getInvoiceType(), invoiceType);
                        if (isTrue) {
                            Long invoiceId = (Long)invoiceData.get(INVOICE_ID);
                            Map<String, Object> ctx = new HashMap<>(2);
                            // 单据对象
                            DynamicObject invoiceObj = new DynamicObject(invoiceObjectType);
                            // A new invoice object is built per invoice, filled only with the
                            // fields the script references.
                            ctx.put(billTypeName + "_billObj", billObj);
                            // 发票分录条数，默认0
                            int invoiceEntrySize = 0;
                            // When the script references no invoice field, the invoice object is
                            // never put into the context.
                            if (!invoiceKeys.isEmpty()) {
                                Set<String> headInvoiceKeys = invoicePropTypeMap.keySet();
                                // 表头字段赋值，合计字段按发票列表计算
                                for (String key : headInvoiceKeys) {
                                    // The virtual sum fields come from calculateAndStoreSum,
                                    // computed across the whole invoice list rather than read from
                                    // this invoice.
                                    if (ALLINVOICETOTALAMOUNT.equals(key) || ALLTYPETOTALAMOUNT.equals(key)) {
                                        invoiceObj.set(key, this.calculateAndStoreSum(custom.getInvoiceType(), key, invoiceList, propSumMap));
                                    } else {
                                        Object value = invoiceData.get(key);
                                        // Null values are left unset on the invoice object.
                                        if (value != null) {
                                            invoiceObj.set(key, this.convertData(value, key, invoicePropTypeMap));
                                        }
                                    }
                                }
                                if (!invoiceEntryPropTypeMap.isEmpty()) {
                                    // 明细是map集合：[{个数=1,单价=1000},{个数=1,单价=1000}]
                                    List<Map<String, Object>> itemList = (List)invoiceData.get("items");
                                    // Detail rows are copied only when the script uses detail
                                    // fields and the invoice has details. invoiceEntrySize stays 0
                                    // otherwise, and the inner loop then never runs.
                                    if (!CollectionUtils.isEmpty(itemList)) {
                                        Set<String> entryInvoiceKeys = invoiceEntryPropTypeMap.keySet();
                                        // 获取发票分录条数
                                        invoiceEntrySize = itemList.size();
                                        // 明细
                                        DynamicObjectCollection itemEntry = invoiceObj.getDynamicObjectCollection("items");
                                        for (Map<String, Object> entryRowMap : itemList) {
                                            // One detail object per item map, with each referenced
                                            // key converted by its recorded type.
                                            DynamicObject entryObj = itemEntry.addNew();
                                            for (String entryInvoiceKey : entryInvoiceKeys) {
                                                entryObj.set(entryInvoiceKey,
                                                    this.convertData(entryRowMap.get(entryInvoiceKey), entryInvoiceKey, invoiceEntryPropTypeMap));
                                            }
                                        }
                                    }
                                }
                                ctx.put(custom.getInvoiceType() + "_billObj", invoiceObj);
                            }

                            InvoiceImageResult invoiceImageResult = this.getInvoiceImageResult(invoiceId, invoiceImageResults);
                            boolean scriptPass = false;
                            // handleScript also seeds scriptPass, entrySize and, when used,
                            // invoiceEntrySize and allCheckTrue into ctx before the run.
                            BatchScriptHandle batchScriptHandle = new BatchScriptHandle(ctx, entrySize, script, billTypeName, entryVars,
                                invoiceEntrySize, custom.getInvoiceType(), rule.isShowAllCheckTrue(), invoiceEntryPropTypeMap);
                            String executeScript = batchScriptHandle.handleScript();
                            long startTime = System.currentTimeMillis();
                            // Results come back only through ctx. The generated script assigns
                            // scriptPass and, with showAllCheckTrue, allCheckTrue.
                            ScriptFormIdHandler.runScript(billTypeName, custom.getInvoiceType(), ctx, executeScript);
                            SchemaExecutorLogger
                                .info(String.format(ResManager.loadKDString("执行票据检测自定义项%1$s, 发id%2$s,脚本%3$s, 结果%4$s", "InvoiceExecutor_40", "data-idi-core", new Object[0]), custom.getInvoiceType(),
                                    invoiceId, executeScript,
                                    "not have result on batch script, cost(ms):" + (System.currentTimeMillis() - startTime)));

                            // Unboxed directly, so this relies on handleScript having seeded the
                            // flag.
                            scriptPass = (Boolean)ctx.get("scriptPass");
                            if (rule.isShowAllCheckTrue()) {
                                boolean subAllCheckTrue = (Boolean)ctx.get("allCheckTrue");
                                if (!subAllCheckTrue) {
                                    allCheckTrue = false;
                                }
                            }
                            // Only invoices whose script held get an entry for this rule. Invoices
                            // where it did not hold receive nothing from it.
                            if (scriptPass) {
                                invoiceImageResult.getRuleResults().add(rule.isPass() ? ruleResultPass : ruleResultFailed);
                                isRulePass = Boolean.TRUE;
                            }
                        }
                    }
                    // The rule reports and deducts only when at least one invoice matched.
                    if (isRulePass != null && isRulePass) {
                        InvoiceImageRuleResult ruleResult = (rule.isPass() ? ruleResultPass : ruleResultFailed);
                        // Reduces to: list the result unless showAllCheckTrue is on and some row
                        // failed. The deduction below happens in either case.
                        if ((rule.isShowAllCheckTrue() && allCheckTrue) || !rule.isShowAllCheckTrue()) {
                            results.add(ruleResult);
                        }
                        deductionGrade.deduct(rule.getDeductionGradePercent());
                        ruleResult.deductPercentFromInt(rule.getDeductionGradePercent());
                    }
                }
            }
        }
        return results.toArray(new InvoiceImageRuleResult[0]);
    }

    /**
     * 将发票记录中获取到的字段转换成对应的类型
     */
    private Object convertData(Object value, String key, Map<String, String> propTypeMap) {
        // Converts a value by the N, D or S tag recorded for key. A switch on a null tag throws
        // NullPointerException, which is why callers pass only keys taken from that map.
        if (value != null) {
            switch (propTypeMap.get(key)) {
                case "N":
                    return convertToBigDecimal(value);
                case "D":
                    return convertToDate((String)value);
                default:
                    return value;
            }
        } else {
            return null;
        }
    }

    /**
     * 获取普专和普票的总金额
     */
    private BigDecimal calculateAndStoreSum(String ruleInvoiceType, String propName, List<Map<String, Object>> invoiceList,
        Map<String, BigDecimal> propSumMap) {
        // 普专和普票的总金额
        if (ALLINVOICETOTALAMOUNT.equals(propName)) {
            // 即考虑普专和普票合并的总金额，所以将票据类型变更为ALL
            ruleInvoiceType = ALL_INVOICE_TYPE;
        }
        // Returns the cached or newly computed sum of totalamount for invoices of ruleInvoiceType,
        // or for all invoices when the field is allinvoicetotalamount. Missing totals count as
        // zero. Example: types 1, 2 and 11 with totals 100, 200 and 50 give alltypetotalamount 100
        // for idi_vatinvoice_com and allinvoicetotalamount 350.
        String key = ruleInvoiceType + "_" + propName;
        if (propSumMap.containsKey(key)) {
            return propSumMap.get(key);
        }
        // 将金额计算
        BigDecimal sum = BigDecimal.ZERO;
        // 类型是否相等(当前发票的类型是否和规则中配置的类型一致)
        boolean isTrue = true;
        for (Map<String, Object> invoiceData : invoiceList) {
            if (!ALL_INVOICE_TYPE.equals(ruleInvoiceType)) {
                String invoiceTypeData = (String)invoiceData.get(INVOICE_TYPE);
                isTrue = this.isEqualInvoiceType(ruleInvoiceType, invoiceTypeData);
            }
            if (isTrue) {
                BigDecimal totalAmount = convertToBigDecimal(invoiceData.get(TOTALAMOUNT));
                sum = sum.add(totalAmount);
            }
        }
        propSumMap.put(key, sum);
        return propSumMap.get(key);
    }

    /**
     * 向脚本执行引擎提供发票的数据类型
     */
    private static Date convertToDate(String dateStr) {
        // Tries yyyyMMdd first. On failure it turns slashes into dashes and tries yyyy-MM-dd.
        // Returns null when both attempts fail.
        Date date1 = null;
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd");
        try {
            date1 = dateformat.parse(dateStr);
        } catch (ParseException ignore) {
            dateStr = dateStr.replaceAll("/", "-");
            // 再按yyyy-MM-dd解析，失败时返回null
            dateformat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                date1 = dateformat.parse(dateStr);
            } catch (ParseException ignore1) {

            }
        }
        return date1;
    }

    /**
     * 向脚本执行引擎提供发票的数据类型
     */
    private static BigDecimal convertToBigDecimal(Object param) {
        // Null becomes zero and a BigDecimal is returned as it is. Strings and other objects go
        // through the BigDecimal string constructor, which throws NumberFormatException on
        // non-numeric text.
        if(param == null){
            return BigDecimal.ZERO;
        }
        if(param instanceof BigDecimal){
            return (BigDecimal)param;
        }
        if (param instanceof String) {
            return new BigDecimal((String)param);
        }
        return new BigDecimal(param.toString());
    }

    /**
     * 判断规则中设置的发票类型和当前发票类型是否一致
     */
    private boolean isEqualInvoiceType(String ruleInvoiceType, String invoiceType) {
        // Maps a custom rule's invoice entity name to the type codes it covers, accepting both
        // one- and two-digit spellings where listed. An empty invoice type or an unknown entity
        // name never matches.
        if(StringUtils.isEmpty(invoiceType)){
            return false;
        }
        switch (ruleInvoiceType) {
            case "idi_commonprintedinvoic":
                return "07".equals(invoiceType) || "7".equals(invoiceType);
            case "idi_aircraftinvoice":
                return "10".equals(invoiceType);
            case "idi_otherinvoice":
                return "11".equals(invoiceType);
            case "idi_traininvoice":
                return "09".equals(invoiceType) || "9".equals(invoiceType);
            case "idi_taxiinvoice":
                return "08".equals(invoiceType) || "8".equals(invoiceType);
            case "idi_shippinginvoice":
                return "20".equals(invoiceType);
            case "idi_passengerinvoice":
                return "16".equals(invoiceType);
            case "idi_quotainvoice":
                return "14".equals(invoiceType);
            case "idi_vehicleinvoice":
                return "12".equals(invoiceType);
            case "idi_vatinvoice_com":
                return "01".equals(invoiceType) || "03".equals(invoiceType) || "05".equals(invoiceType)
                        || "1".equals(invoiceType) || "3".equals(invoiceType) || "5".equals(invoiceType);
            case "idi_vatinvoice_spe":
                return "02".equals(invoiceType) || "04".equals(invoiceType)
                        || "2".equals(invoiceType) || "4".equals(invoiceType);
            case "idi_passinginvoice":
                return "17".equals(invoiceType);
            case "idi_usedcarinvoice":
                return "13".equals(invoiceType);
            case "idi_eleinvoice_com":
                return "26".equals(invoiceType);
            case "idi_eleinvoice_spe":
                return "27".equals(invoiceType);
            default:
                return false;
        }
    }

    /***
     * 解析出脚本中指定实体的字段
     */
    private Set<String> extractKeys(String script, String invoiceType, String billEntity) {
        // Returns the variables that start with <entity>_billObj., with that prefix removed.
        // Example: for entity idi_vatinvoice_spe, the variable
        // idi_vatinvoice_spe_billObj.items.amount yields items.amount. Called once with the bill
        // entity and once with the invoice entity.
        invoiceType = invoiceType + "_billObj" + ".";
        Set<String> vars = ScriptFormIdHandler.extractVariables(script, new String[] {billEntity});
        Set<String> invoiceKeys = new HashSet<>();
        for (String var : vars) {
            if (var.startsWith(invoiceType)) {
                invoiceKeys.add(var.substring(invoiceType.length()));
            }
        }
        return invoiceKeys;
    }

    /***
     * 获取单据组织纳税识别码
     */
    public String getOrgData(Object orgId) {

        // Reads the tax registration number of the org from bos_org. The org must exist, because
        // get(0) on an empty result throws IndexOutOfBoundsException.
        QFilter qfilter = new QFilter("id", "=", orgId);
        DynamicObjectCollection col = QueryServiceHelper.query("bos_org", "ffirmname,ftaxregnum", new QFilter[] {qfilter});
        return col.get(0).getString("ftaxregnum");
    }

    /***
     * 根据企业id获取单据企业
     */
    public String getOrgName(Object orgId) {

        // Reads the firm name of the org from bos_org. The org must exist, because get(0) on an
        // empty result throws IndexOutOfBoundsException.
        QFilter qfilter = new QFilter("id", "=", orgId);
        DynamicObjectCollection col = QueryServiceHelper.query("bos_org", "ffirmname,ftaxregnum", new QFilter[] {qfilter});
        return col.get(0).getString("ffirmname");
    }

    /**
     * 检查根据设置的启动条件查找单据
     */
    private boolean checkStartCondition(DynamicObject dynamicObjBill, QFilter startConditionFilter, String entityNumber) {
        // A null filter counts as a match. Otherwise the method returns true only if the row with
        // the bill's id also satisfies the filter.
        boolean match = true;
        if(startConditionFilter == null){
            return match;
        }
        Object pkValue = dynamicObjBill.getPkValue();
        QFilter filter = new QFilter("id", "=", pkValue);
        QFilter[] qFilters = new QFilter[] {filter, startConditionFilter};
        if (!QueryServiceHelper.exists(entityNumber, qFilters)) {
            match = false;
        }
        return match;
    }

    /**
     * 查询单据关联的发票数据
     */
    private List<Map<String, Object>> queryInvoiceData(DynamicObject dynamicObjBill, QFilter ocrInvoiceFilter, String costCompanyField,
        SchemaContext context, boolean useCustomInvoiceParam, CustomInvoiceParam cip) {
        // Chooses a source in this order. First, bos_invoice rows of the bill that pass the OCR
        // filter. Next, the invoice cloud if enabled. Otherwise the external invoice-pool API,
        // called once per parameter set from achieveExpense. API results are published through MQ
        // or stored in idi_invoice, then converted to maps. Any exception on the API path becomes
        // a KDBizException that keeps the company-not-found text and replaces every other message
        // with a generic parse failure.
        List<Map<String, Object>> values = new ArrayList<>();
        String billIdStr = String.valueOf(dynamicObjBill.getPkValue());
        QFilter filter = new QFilter(BILLID, "=", billIdStr);
        String entityNumber = "";
        // The existence check also uses the OCR filter, so a bill whose stored invoices all fail
        // the filter falls through to the external sources.
        QFilter[] bosFilter = ocrInvoiceFilter != null ? new QFilter[] {filter, ocrInvoiceFilter} : new QFilter[] {filter};
        // 判断bos_invoice中是否存在该单据的发票数据
        if (QueryServiceHelper.exists("bos_invoice", bosFilter)) {
            entityNumber = "bos_invoice";
        }
        // Stored rows take priority over the cloud and the external API, regardless of the cloud
        // parameter.
        if (StringUtils.isNotEmpty(entityNumber)) {
            // Invoices come from the local table, so duplicates are checked against it.
            useInvoiceCloud = false;
            // 排除其他发票
            QFilter typeFilter = new QFilter(INVOICE_TYPE, "!=", "11");
            // entityNumber can only be bos_invoice here, so the OCR filter is added whenever it
            // exists. Type "11", which isEqualInvoiceType maps to idi_otherinvoice, is left out.
            QFilter[] qFilters = ("bos_invoice".equalsIgnoreCase(entityNumber) && ocrInvoiceFilter != null)
                    ? new QFilter[] {filter, typeFilter, ocrInvoiceFilter} : new QFilter[] {filter, typeFilter};
            this.queryBillInvoice(entityNumber, qFilters, values);
            this.queryInvoiceItems(entityNumber, values);
        } else {
            // 通过发票云查询发票及重复信息
            if (useInvoiceCloud) {
                // The cloud helper returns both the invoice objects and the repeat data that
                // checkDuplicate consumes on its cloud path.
                Map<String, Object> dataMap = IDIInvoiceCloudHelper.queryInvoice(dynamicObjBill);
                List<DynamicObject> successInvoiceList = (List<DynamicObject>)dataMap.get("invoiceData");
                repeatInvoiceList = (Map<String, List<IDIInvoiceCloudHelper.RepeatInvoiceInfo>>)dataMap.get("repeatData");
                if (!CollectionUtils.isEmpty(successInvoiceList)) {
                    values = InvoiceParser.convertInvoiceMap(successInvoiceList);
                }
                // Returns right after the cloud query. Nothing is saved, and useInvoiceCloud stays
                // true.
                return values;
            }
            // 通过发票池对接，获取发票查验结果
            try {
                // The trace id is passed on only for parallel contexts and is null otherwise.
                String traceId = context instanceof SchemaParallelContext ? ((SchemaParallelContext)context).getTraceId() : null;
                IExternalApiAbutment<InvoicePiaoZoneParam, List<DynamicObject>> invoicePiaoZoneApiAbutment =
                        new InvoicePiaoZoneApiAbutmentImpl();
                // 获取参数
                List<CustomInvoiceParamValue> expenseIdList = achieveExpense(dynamicObjBill, cip);
                // 解析结果
                List<DynamicObject> invoiceList = new ArrayList<>(5);
                // 记录接口返回的原始结果
                List<String> invoiceResultStrList = new ArrayList<>(5);

                // achieveExpense always adds at least the bill's own set, so the loop normally
                // runs at least once.
                if (!expenseIdList.isEmpty()) {
                    long startTime = System.currentTimeMillis();
                    for (CustomInvoiceParamValue customInvoiceParamValue : expenseIdList) {
                        // 额外的配置
                        AdditionalConfig config = new AdditionalConfig(dynamicObjBill, costCompanyField,
                                useCustomInvoiceParam && customInvoiceParamValue.getEntryRowIndex() >= -1, customInvoiceParamValue);
                        // An entry row index of -1 or more marks parameter sets read from the
                        // bill: 0 and up for entry rows, -1 for a header value. The -2 sets added
                        // for source documents and the bill itself never use the custom
                        // parameters.
                        UrlParam urlParam = invoicePiaoZoneApiAbutment.getUrlParam("FPY_URL", config);

                        InvoicePiaoZoneParam invoicePiaoZoneParam = new InvoicePiaoZoneParam(dynamicObjBill, context.getEntityType(),
                                useCustomInvoiceParam && customInvoiceParamValue.getEntryRowIndex() >= -1,
                                customInvoiceParamValue.getBxdKeyValue());
                        // Validation runs before each call, so a failing validation reaches the
                        // catch below and aborts the load.
                        invoicePiaoZoneApiAbutment.validate(urlParam, invoicePiaoZoneParam);

                        String invoiceResultStr = invoicePiaoZoneApiAbutment.apiAction(urlParam, invoicePiaoZoneParam);

                        List<DynamicObject> subInvoiceDataList = invoicePiaoZoneApiAbutment.parseResult(invoiceResultStr, invoicePiaoZoneParam);
                        // 识别到了发票才记录
                        if (!subInvoiceDataList.isEmpty()) {
                            // A raw response is kept only when it produced invoices, so the MQ
                            // messages match the parsed lists one to one.
                            invoiceList.addAll(subInvoiceDataList);
                            invoiceResultStrList.add(invoiceResultStr);
                        }
                    }
                    SchemaExecutorLogger.info("use invoice piao zone  query :%d, cost: %d (ms)", expenseIdList.size(),
                        System.currentTimeMillis() - startTime);
                }
                // When every call returned nothing, values stays empty and execute applies the
                // no-invoice deduction.
                if (!CollectionUtils.isEmpty(invoiceList)) {
                    // In bill-control mode, invoices are saved through MQ, and only when the bill
                    // already exists. The first message deletes the bill's stored rows. Otherwise, the bill's
                    // idi_invoice rows are replaced at once.
                    if (context.isBillControl()) { // 单据已存在时才通过MQ保存发票
                        // Messages are published only for a bill that has a primary key and
                        // already exists in storage. In both cases the invoices receive temporary
                        // ids for this run.
                        if (dynamicObjBill.getPkValue() != null && QueryServiceHelper.exists(context.getEntityType(),
                            dynamicObjBill.getPkValue())) {
                            // MQ保存发票
                            int index = 0;
                            for (String invoiceResultStr : invoiceResultStrList) {
                                IDIMqMessagePublisher.sendSaveInvoiceAction(context.getEntityType(), billIdStr, invoiceResultStr,
                                    index == 0);
                                index++;
                            }
                        }
                        // unsaved here: as on the invoice-cloud path, a temporary id for this run
                        invoiceList.forEach(invoice -> invoice.set("id", System.nanoTime()));
                    } else {
                        // The bill's idi_invoice rows are deleted before saving the new objects,
                        // so stored invoices are replaced rather than appended.
                        DeleteServiceHelper.delete("idi_invoice", new QFilter[] {new QFilter(BILLID, "in", billIdStr)});
                        SaveServiceHelper.save(invoiceList.toArray(new DynamicObject[] {}));
                    }
                    // 转为值map
                    values = InvoiceParser.convertInvoiceMap(invoiceList);
                }
            } catch (Exception e) {
                SchemaExecutorLogger.error(ResManager.loadKDString("发票信息解析失败", "InvoiceExecutor_0", "data-idi-core", new Object[0]), e);
                String message = ResManager.loadKDString("找不到费用承担公司信息", "IDIInvoicePiaoZoneHelper_16", "data-idi-core", new Object[0]);
                // The original message survives only when it equals the company-not-found text.
                // Every other failure is reported with the generic parse-failure text.
                if (!message.equals(e.getMessage())) {
                    message = ResManager.loadKDString("发票信息解析失败", "InvoiceExecutor_0", "data-idi-core", new Object[0]);
                }
                throw new KDBizException(message);
            }
        }
        return values;
    }

    /**
     * 解析发票明细
     * @param entityNumber
     * @param values
     */
    private void queryInvoiceItems(String entityNumber, List<Map<String, Object>> values) {
        // Attaches detail rows to each invoice map under "items". Rows arrive sorted by invoice id
        // and entry index. Each key-value row adds one field to the current detail row, and a
        // change of index starts a new detail row. Keys are lowercased, and taxamount is renamed
        // itemtaxamount, which is the name scripts see. A single empty detail row is cleared
        // afterwards.
        if (CollectionUtils.isEmpty(values)) {
            return;
        }
        List<Object> invoiceIdList = new ArrayList<>(values.size());
        Map<Long, Map<String, Object>> invoiceIdToMap = new HashMap<>(values.size());
        for (Map<String, Object> valueMap : values) {
            invoiceIdList.add(valueMap.get(INVOICE_ID));
            invoiceIdToMap.put((Long)valueMap.get(INVOICE_ID), valueMap);
        }
        // One query covers all invoices. The ordering by id and entry index is required by the
        // grouping loop below.
        DataSet dataSet = QueryServiceHelper.queryDataSet("kd.data.idi.engine.InvoiceExecutor.queryInvoiceItems", entityNumber,
                "id,entryentity.invoiceentryindex,entryentity.invoiceentrykey,entryentity.invoiceentryvalue",
                new QFilter[] {new QFilter("id", "in", invoiceIdList)}, "id,entryentity.invoiceentryindex");
        try {
            if (dataSet != null) {
                // 当前单据ID
                long invoiceId = 0L;
                // 当前行
                int rowIndex = -1;
                List<Map<String, Object>> itemList = new ArrayList<>(3);
                Map<String, Object> rowMap = new HashMap<>(15);
                for (Row row : dataSet) {
                    // An invoiceId of 0 means no invoice has started yet, so the first row always
                    // opens a new item list.
                    if (invoiceId == 0L || row.getLong("id") != invoiceId) {
                        //切换到下一行单据
                        invoiceId = row.getLong("id");
                        Map<String, Object> invoiceMap = invoiceIdToMap.get(invoiceId);
                        itemList = new ArrayList<>(3);
                        invoiceMap.put("items", itemList);
                        rowIndex = -1;
                    }
                    int index = row.getInteger("entryentity.invoiceentryindex");
                    // A new index starts a new detail map, and following rows with the same index
                    // fill that same map.
                    if (rowIndex != index) {
                        // 新行，换行
                        rowMap = new HashMap<>(15);
                        itemList.add(rowMap);
                        rowIndex = index;
                    }
                    // 明细字段名统一转为小写
                    String key = row.getString("entryentity.invoiceentrykey");
                    Object value = row.get("entryentity.invoiceentryvalue");
                    // A row without a key adds nothing, but its index may already have created an
                    // empty detail map. The cleanup below removes such a map when it is the only
                    // one.
                    if (null == key) {
                        continue;
                    }
                    key = key.toLowerCase(Locale.ENGLISH);
                    // The detail taxamount is stored as itemtaxamount, so it has its own name
                    // separate from any header key.
                    if ("taxamount".equals(key)) {
                        key = "itemtaxamount";
                    }
                    rowMap.put(key, value);
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        // Invoices whose only detail row is empty end up with an empty items list instead of one
        // blank row.
        invoiceIdToMap.forEach((mappedInvoiceId, invoiceDataMap) -> {
            List<Map<String, Object>> invoiceItems = (List<Map<String, Object>>)invoiceDataMap.get("items");
            // 只有一行空数据时表示没有明细，清空
            if (!CollectionUtils.isEmpty(invoiceItems) && invoiceItems.size() == 1 && CollectionUtils.isEmpty(invoiceItems.get(0))) {
                invoiceItems.clear();
            }
        });
    }

    /**
     * 解析发票主表
     * @param entityNumber
     * @param qFilters
     * @param values
     */
    private void queryBillInvoice(String entityNumber, QFilter[] qFilters, List<Map<String, Object>> values) {
        // Builds one map per invoice from rows sorted by id. The fixed columns are taken from the
        // first row of each id. Every row then adds its entrykeyvalue pair under the lowercased
        // key, so such a pair can overwrite a fixed key with the same name. Pairs named
        // invoicetype are skipped, so the column value always stays.
        DataSet dataSet = QueryServiceHelper.queryDataSet(InvoiceExecutor.class.getName(), entityNumber,
                "id,invoicecode,invoiceno,invoicetype,imagenumber,imagepage,indexfield,entrykeyvalue.invoicekey,entrykeyvalue.invoicevalue",
                qFilters, "id");
        try {
            if (dataSet != null) {
                // 当前单据ID
                long invoiceId = 0L;
                Map<String, Object> invoiceMap = new HashMap<>();
                for (Row row : dataSet) {
                    // A change of id starts a new map, which relies on the id ordering in the
                    // query above.
                    if (invoiceId == 0L || row.getLong("id") != invoiceId) {
                        //切换到下一行单据
                        invoiceMap = new HashMap<>();
                        invoiceId = row.getLong("id");
                        invoiceMap.put(INVOICE_ID, invoiceId);
                        invoiceMap.put(INVOICE_NO, row.getString("invoiceno"));
                        invoiceMap.put(IMAGE_NO, row.getString("imagenumber"));
                        if (StringUtils.isNotEmpty(row.getString("imagepage"))) {
                            // 影像页码+1
                            invoiceMap.put(IMAGE_PAGE, String.valueOf(Integer.parseInt(row.getString("imagepage")) + 1));
                        } else {
                            invoiceMap.put(IMAGE_PAGE, "");
                        }
                        invoiceMap.put(INVOICE_TYPE, row.getString("invoicetype"));
                        invoiceMap.put(INVOICE_CODE, row.getString("invoicecode"));
                        invoiceMap.put(DUPLICATEFIELD, row.getString(DUPLICATEFIELD));
                        values.add(invoiceMap);
                    }
                    // 字段名统一转为小写
                    String invoiceKey = row.getString("entrykeyvalue.invoicekey");
                    Object invoiceValue = row.get("entrykeyvalue.invoicevalue");
                    // Pairs with a null key or a null value are dropped, so absent fields read as
                    // null from the map.
                    if (invoiceKey != null && invoiceValue != null) {
                        if (!"invoicetype".equals(invoiceKey.toLowerCase(Locale.ENGLISH))) {
                            invoiceMap.put(invoiceKey.toLowerCase(Locale.ENGLISH), invoiceValue);
                        }
                    }
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * 从发票维护任务里获取识别失败的发票
     *
     * @param billId
     * @return
     */
    private Map<String, List<InvoiceFailureEntity>> getFailureInvoiceData(String billId) {
        // Groups task_invoicemaintain rows of the bill by the error code that InvoiceCloudCodeType
        // derives from each row. Within a group, one entry is kept per invoice number. Rows come
        // newest first, so a repeated number keeps the image number of its newest row.
        Map<String, List<InvoiceFailureEntity>> resultMap = new HashMap<>();
        QFilter filter = new QFilter("billid", "=", Long.valueOf(billId));
        DataSet dataSet = QueryServiceHelper.queryDataSet("kd.data.idi.engine.InvoiceExecutor", "task_invoicemaintain", "imagenumber,invoiceno,errorcode", new QFilter[] {filter}, "id desc");
        try {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    String errorCode = row.getString("errorcode");
                    InvoiceFailureEntity invoiceFailureEntity = new InvoiceFailureEntity();
                    invoiceFailureEntity.setImageNumber(row.getString("imagenumber"));
                    invoiceFailureEntity.setInvoiceNo(row.getString("invoiceno"));
                    List<InvoiceFailureEntity> invoiceFailureEntityList = null;
                    // Different raw codes that map to the same error code share one group.
                    String enumErrorCodeKey = InvoiceCloudCodeType.typeToCloudCodeType(errorCode).getErrorCode();
                    if (resultMap.get(enumErrorCodeKey) != null) {
                        invoiceFailureEntityList = resultMap.get(enumErrorCodeKey);
                        boolean existFlag = false;
                        // A linear scan of the group. A later row with an already-seen number is
                        // discarded.
                        for (InvoiceFailureEntity entity : invoiceFailureEntityList) {
                            // Null invoice numbers are compared as equal to each other.
                            if (Objects.equals(entity.getInvoiceNo(), row.getString("invoiceno"))) {
                                existFlag = true;
                            }
                        }
                        if (!existFlag) {
                            invoiceFailureEntityList.add(invoiceFailureEntity);
                        }
                    } else {
                        invoiceFailureEntityList = new ArrayList<>();
                        invoiceFailureEntityList.add(invoiceFailureEntity);
                    }
                    resultMap.put(enumErrorCodeKey, invoiceFailureEntityList);
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return resultMap;
    }

    /**
     * A marker result with status "none" and pass false that execute adds in place of the amount
     * rule. It carries no deduction.
     */
    private InvoiceImageRuleResult createFailureInvoiceMessage() {
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A010");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("none");
        ruleResultFailed.setText(ResManager.loadKDString("识别失败的发票信息", "InvoiceExecutor_20", "data-idi-core", new Object[0]));
        return ruleResultFailed;
    }

    /**
     * Builds the parameter sets for the invoice-pool calls. If clientId, secret or bxdKey is a
     * list, one set is made per index up to the longest list, and shorter lists repeat their last
     * value. Empty sets are dropped. ap_finapbill adds a -2 set per linked invoice, and a -2 set
     * for the bill itself is always added last. Example: three client ids with one secret and one
     * bxdKey give sets 0, 1 and 2, all sharing that secret and bxdKey.
     */
    private List<CustomInvoiceParamValue> achieveExpense(DynamicObject dynamicBillObj, CustomInvoiceParam cip) {
        List<CustomInvoiceParamValue> list = new ArrayList<>(2);
        String entityNumber = dynamicBillObj.getDynamicObjectType().getName();
        SchemaExecutorLogger.info("bill type is  " + entityNumber);
        if (cip != null) {
            // 只有是列表形式或者分录形式才是多值
            Object clientId = ExecutorHelper.getValueAndNameByName(dynamicBillObj, cip.getClientId(), true).getValue();
            List<String> clientIdList;
            // Each value is either a list, with one item per entry row, or a single value wrapped
            // in a one-element list. A null single value becomes a null element.
            if (clientId instanceof List) {
                clientIdList = (List<String>)clientId;
            } else {
                clientIdList = new ArrayList<String>(2);
                clientIdList.add(clientId == null ? null : clientId.toString());
            }
            Object secret = ExecutorHelper.getValueAndNameByName(dynamicBillObj, cip.getSecret(), true).getValue();
            List<String> secretList;
            if (secret instanceof List) {
                secretList = (List<String>)secret;
            } else {
                secretList = new ArrayList<String>(2);
                secretList.add(secret == null ? null : secret.toString());
            }
            Object bxdKey = ExecutorHelper.getValueAndNameByName(dynamicBillObj, cip.getBxdKey(), true).getValue();
            List<String> bxdKeyList;
            if (bxdKey instanceof List) {
                bxdKeyList = (List<String>)bxdKey;
            } else {
                bxdKeyList = new ArrayList<String>(2);
                bxdKeyList.add(bxdKey == null ? null : bxdKey.toString());
            }
            // The number of sets is the longest of the three lists, and never below 1.
            int count = 1;
            count = Math.max(count, clientIdList.size());
            count = Math.max(count, secretList.size());
            count = Math.max(count, bxdKeyList.size());
            String entryName = cip.achieveEntry(EntityMetadataCache.getDataEntityType(entityNumber));
            // 单值
            if (count == 1) {
                // A single value gets entry index 0 when the parameter belongs to an entry and -1
                // when it does not.
                CustomInvoiceParamValue cipv = new CustomInvoiceParamValue(StringUtils.isNotEmpty(entryName) ? 0 : -1, clientIdList.get(0),
                    secretList.get(0), bxdKeyList.get(0));
                if (!cipv.isEmpty()) {
                    list.add(cipv);
                }
            } else {
                for (int entryIndex = 0; entryIndex < count; entryIndex++) {
                    // Indexes past a shorter list reuse that list's last value.
                    String clientIdValue = entryIndex >= clientIdList.size() ? clientIdList.get(clientIdList.size() - 1) : clientIdList.get(entryIndex);
                    String secretValue = entryIndex >= secretList.size() ? secretList.get(secretList.size() - 1) : secretList.get(entryIndex);
                    String bxdKeyValue = entryIndex >= bxdKeyList.size() ? bxdKeyList.get(bxdKeyList.size() - 1) : bxdKeyList.get(entryIndex);
                    CustomInvoiceParamValue entryCipv = new CustomInvoiceParamValue(entryIndex, clientIdValue, secretValue, bxdKeyValue);
                    if (!entryCipv.isEmpty()) {
                        list.add(entryCipv);
                    }
                }
            }
            SchemaExecutorLogger.info("CustomInvoiceParam expenseId has %s", list.toString());
        }
        // 来源单据
        if ("ap_finapbill".equals(entityNumber)) {
            // 查询应付单关联的发票id
            DataSet dataSet = QueryServiceHelper.queryDataSet("IDIInvoicePiaoZoneHelper.achieveExpense", "ap_finapbill", "inventry.invid",
                new QFilter[] {new QFilter("id", "=",Long.valueOf(dynamicBillObj.getLong("id")))}, null);
            try {
                for (Row row : dataSet) {
                    long invoiceId = row.getLong("inventry.invid");
                    // Non-positive invoice ids from the linked entry are skipped.
                    if (invoiceId <= 0) {
                        continue;
                    }
                    // -2标识来源单据，格式为ap_invoice_发票id
                    StringBuilder stringBuilder = new StringBuilder();
                    String reimbursementId = stringBuilder.append("ap_invoice").append('_').append(invoiceId).toString();
                    CustomInvoiceParamValue paramValue = new CustomInvoiceParamValue(-2, null, null, reimbursementId);
                    list.add(paramValue);
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }

            SchemaExecutorLogger.info("ap_finapbill expenseId has %s", list.toString());
        }
        // The bill's own set is always appended, in the form <entity>_<pk>, even when custom
        // parameters were found.
        StringBuilder stringBuilder = new StringBuilder();
        // 单据本身入参
        String reimbursementId = stringBuilder.append(entityNumber).append('_').append(dynamicBillObj.getPkValue()).toString();
        CustomInvoiceParamValue paramValue = new CustomInvoiceParamValue(-2, null, null, reimbursementId);
        list.add(paramValue);
        SchemaExecutorLogger.info("other expenseId has %s", list.toString());
        return list;
    }

    /**
     * 查询是否设置扣分后通过
     * 
     * @param deductionGradeConfigList
     * @param item
     * @return
     */
    private boolean findDeductionGradeConfigPass(List<DeductionGradeConfig> deductionGradeConfigList,
        DeductionGradeConfig.DeductionGradeItem item) {
        // Returns the pass flag of the first config whose item type matches. Returns false when
        // the list is empty or nothing matches, which makes the early result "alarming".
        if (kd.bos.util.CollectionUtils.isNotEmpty(deductionGradeConfigList)) {
            for (DeductionGradeConfig config : deductionGradeConfigList) {
                if (config.getItem().getType().equals(item.getType())) {
                    return config.isPass();
                }
            }
        }
        return false;
    }

    /**
     * Wraps one condition expression in loop code over bill entry rows and, when detail fields are
     * used, over invoice detail rows. It also seeds ctxMap with the loop bounds and the result
     * flags that the generated code reads and writes. One instance serves one invoice and one
     * rule.
     */
    private static class BatchScriptHandle {
        // 上下文
        private Map<String, Object> ctxMap;
        // 分录条数
        private int entrySize;
        // 脚本
        private String script;
        // 单据表单标识
        private String billTypeName;
        // 单据的分录字段名称
        private Set<String> entryVars;
        // 发票分录条数
        private int invoiceEntrySize;
        // 发票的类型
        private String invoiceEntityType;
        //是否展示所有明细行检测
        private boolean showAllCheckTrue;
        //发票明细字段类型总map
        private Map<String, String> invoiceEntryPropTypeMap;

        /**
         * Holds references only. The context map passed in is the same one customCheck reads
         * afterwards.
         */
        public BatchScriptHandle(Map<String, Object> ctxMap, int entrySize, String script, String billTypeName, Set<String> entryVars,
            int invoiceEntrySize, String invoiceEntityType, boolean showAllCheckTrue, Map<String, String> invoiceEntryPropTypeMap) {
            this.ctxMap = ctxMap;
            this.entrySize = entrySize;
            this.script = script;
            this.billTypeName = billTypeName;
            this.entryVars = entryVars;
            this.invoiceEntrySize = invoiceEntrySize;
            this.invoiceEntityType = invoiceEntityType;
            this.showAllCheckTrue = showAllCheckTrue;
            this.invoiceEntryPropTypeMap = invoiceEntryPropTypeMap;
        }

        /**
         * 设置脚本中的分录执行次数
         *
         * @return
         */
        protected String handleScript() {
            // Returns the loop script. With showAllCheckTrue off, the first hit sets scriptPass
            // and breaks. When detail rows exist, that break only leaves the inner loop, so an
            // extra scriptPass check stops the outer loop. With it on, every row is evaluated: a
            // hit sets scriptPass, a miss clears allCheckTrue, and no hit at all also clears
            // allCheckTrue.
            String scrEntryScript = script;
            // 判断是否是明细
            if (this.entryVars.size() > 0) {
                // 如果是明细就获取明细字段
                String entryName = this.entryVars.iterator().next();
                // Only the first entry name is used. customCheck rejects scripts with more than
                // one entry, so the set holds at most one.
                scrEntryScript =
                    ScriptUtils.setEntryIndexSingle(script, billTypeName, entryName, "entryRowIndex", false);
            }
            boolean hasItem = false;
            String invoiceItemScript = scrEntryScript;
            // Detail loops are generated only when the script references items fields.
            if (!invoiceEntryPropTypeMap.isEmpty()) {
                // 发票明细存在，设置循环
                hasItem = true;
                invoiceItemScript =
                    ScriptUtils.setEntryIndexSingle(scrEntryScript, this.invoiceEntityType, DETAILITEM, "invoiceItemIndex", false);
            }

            StringBuilder forScript = new StringBuilder();

            // Seeded before the run so the flags exist even when the loops execute zero times, for
            // example with entrySize 0. customCheck unboxes them afterwards.
            ctxMap.put("scriptPass", false);
            if (this.showAllCheckTrue) {
                // 默认全部满足
                ctxMap.put("allCheckTrue", Boolean.TRUE);
            }
            // The outer loop always exists. With no entry field, entrySize is 1, so the condition
            // is evaluated once.
            forScript.append("for(var entryRowIndex=0; entryRowIndex<entrySize; entryRowIndex++){\n");
            ctxMap.put("entrySize", entrySize);

            if (hasItem) {
                forScript.append("for(var invoiceItemIndex=0; invoiceItemIndex<invoiceEntrySize; invoiceItemIndex++){\n");
                ctxMap.put("invoiceEntrySize", invoiceEntrySize);
            }

            // Without break, showAllCheckTrue mode visits every row, and any single miss makes
            // allCheckTrue false.
            if (this.showAllCheckTrue) {
                forScript.append("if(").append(invoiceItemScript).append("){\nscriptPass = true;\n}else{\nallCheckTrue = false;\n}");
            } else {
                forScript.append("if(").append(invoiceItemScript).append("){\nscriptPass = true;\nbreak;\n}");
            }

            if (hasItem) {
                forScript.append("}\n");
            }

            // Needed only with detail rows: the inner break exits the detail loop, and this check
            // then exits the entry loop.
            if (hasItem && !this.showAllCheckTrue) {
                // 只要有一个满足条件即可，跳出当前遍历
                forScript.append("if(scriptPass){\nbreak;\n}");
            }
            forScript.append("}\n");

            // A run with no hit at all would otherwise leave allCheckTrue at its seeded true. With
            // entrySize 0, this check turns it false.
            if (this.showAllCheckTrue) {
                // 没有任何满足条件的行时不算全部满足
                forScript.append("if(!scriptPass && allCheckTrue){\n" + "allCheckTrue = false;\n}");
            }
            return forScript.toString();
        }
    }
}
