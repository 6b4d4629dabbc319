/*
 * Turns a schema execution result into a map that drives bill control: a status and, for
 * successful runs, a control status, a title and a list of message lines. Area and decision
 * results are first flattened into private ControlResult entries, one per check outcome, each with
 * a pass flag, text, control type and a deduction worked out from the decision mark and a deduct
 * percent. convertObject then picks one outcome in a fixed priority: forced item failures, a
 * forced grade, confirm-level item failures, a grade with control, and otherwise no control. The
 * grade item is matched against the schema's grade list by total score. The chosen branch fills
 * the title and content, and the content lines are then given a prefix and lose the final
 * separator.
 */
package kd.data.idi.dataconverter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.BillControlTypeEnum;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.GradeItem;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 执行结果适配器
 */
public class IDISchemaResultOpDataConvert implements IIDIDataConverter<SchemaResult, Map<String, Object>, Schema> {
    /**
     * Keys of the returned map; the grade constants are the two condition values matchGrade
     * recognises, compared ignoring case.
     */
    private static final String STATUS = "status";
    private static final String GRADE_MORETHAN = "morethan";
    private static final String GRADE_OTHER = "other";
    private static final String CONTROLSTATUS = "controlStatus";
    private static final String TITLE = "title";
    private static final String CONTENT = "content";

    /**
     * Only a status of "success" (any case) fills title, content and control status; any other
     * status returns a map holding just the status. Callers read CONTROLSTATUS as the type string
     * of a BillControlTypeEnum.
     */
    @Override
    public Map<String, Object> convertObject(SchemaResult result, Schema schema) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put(STATUS, result.getStatus());
        if ("success".equalsIgnoreCase(result.getStatus())) {
            List<ControlResult> list;
            try {
                //根据各区域的检查结果生成控制结果
                list = processDecisionResult(result);
            }catch (Throwable e){
                // The whole schema result is logged as JSON before the failure is rethrown
                // unchanged, so the log shows which input broke the conversion.
                SchemaExecutorLogger.error(IDIJSONUtils.toJsonString(result), e);
                throw e;
            }
            //计算结果
            SchemaExecutorLogger.info("ControlResult :" + IDIJSONUtils.toJsonString(list));
            // isItemControl means some failed, shown item is FORCE or CONFIREM; isItemFore means
            // at least one of them is FORCE.
            boolean isItemControl = false;
            boolean isItemFore = false;
            // Collects the distinct trimmed texts of failing FORCE/CONFIREM items, with null
            // counted as an empty string, so the block below can tell whether they all share one
            // message.
            Set<String> showTxtSet = new HashSet<>(1);
            for (ControlResult controlResult : list) {
                // Passed items and hidden items never raise control.
                if (controlResult.isPass || !controlResult.isShow) {
                    continue;
                }
                if (controlResult.controlType == BillControlTypeEnum.FORCE || controlResult.controlType == BillControlTypeEnum.CONFIREM) {
                    String showTxt = controlResult.showTxt;
                    showTxtSet.add(showTxt == null ? "" : showTxt.trim());
                    isItemControl = true;
                }
                if (controlResult.controlType == BillControlTypeEnum.FORCE) {
                    isItemFore = true;
                }
            }
            boolean onlyAttachRecognizeFailed = false;
            SchemaExecutorLogger.info("idi showTxtSet :" + IDIJSONUtils.toJsonString(showTxtSet));
            // When the only distinct failing text is the localized attachment-recognition-failure
            // message, forced control is lowered to confirm level. For example, two FORCE items
            // that both say that message leave a set of size one, so the bill gets a confirm
            // prompt instead of being blocked.
            if(showTxtSet.size() == 1){
                String fixMessage = ResManager.loadKDString("存在识别失败的附件","AttachmentExecutor_4", "data-idi-core");//看AttachmentExecutor_4第一个参数
                if(fixMessage.equals(showTxtSet.iterator().next())){
                    isItemFore = false;
                    isItemControl = true;
                    onlyAttachRecognizeFailed = true;
                }
            }
            //计算总分
            int score = result.getScore();
            //匹配出等级，有一个返回强控的为强控。否则，展示备注。
            GradeItem matchItem = matchGrade(schema, score);
            boolean hasGrade = false;//匹配上了评分项
            boolean gradleControl = false;//控制了总分
            boolean isGradeForce = false;//总分强
            if(matchItem != null){
                hasGrade = true;
                gradleControl = matchItem.hasControl();
                isGradeForce  = BillControlTypeEnum.FORCE == matchItem.getBillControl();
            }
            SchemaExecutorLogger.info("idi isItemFore : %s, isItemControl: %s, gradleControl : %s, isGradeForce : %s", isItemFore, isItemControl, gradleControl, isGradeForce);
            // needGrade records that a grade branch wrote the content, so the confirm prefix below
            // includes the score.
            boolean needGrade = false;
            // Branch order is the control priority: a forced item beats a forced grade, which
            // beats confirm-level items, which beat a grade that only confirms. Swapping branches
            // changes which title and status the user sees.
            if (isItemFore) {
                createItemShowContent(true, resultMap, list, false);
            } else if (isGradeForce) {
                needGrade = true;
                createGradeItemShowContent(true, resultMap, list, score, matchItem);
            } else if (isItemControl) {
                createItemShowContent(false, resultMap, list, onlyAttachRecognizeFailed);
            } else if (gradleControl) {
                needGrade = true;
                createGradeItemShowContent(false, resultMap, list, score, matchItem);
            } else {
                // No branch applied: only log messages are built here, and the map gets the
                // no-control status with no title or content.
                String message;
                if (!list.isEmpty()) {
                    message = ResManager.loadKDString("全部通过或不通过项为不控制。结果为：","IDISchemaResultOpDataConvert_2", "data-idi-core");
                    message += list;
                    SchemaExecutorLogger.info(message);
                }

                if (!hasGrade) {
                    message = ResManager.loadKDString("未匹配上总分配置。结果为：","IDISchemaResultOpDataConvert_0", "data-idi-core");
                    message += list;
                } else {
                    message = ResManager.loadKDString("匹配上总分配置。该条目未配置控制或不控制。总数配置为：", "IDISchemaResultOpDataConvert_1", "data-idi-core");
                    message += matchItem;
                }
                SchemaExecutorLogger.info(message);
                resultMap.put(CONTROLSTATUS, BillControlTypeEnum.NOCONTROL.getType());
            }
            // Content is only present when one of the show-content branches ran; in the no-control
            // branch this is null.
            List<String> messageList = (List<String>) resultMap.get(CONTENT);
            // Confirm prompts get a product prefix on the first line. With needGrade and a score
            // of 85 the prefix carries 85 through the %d in the localized pattern.
            if(BillControlTypeEnum.CONFIREM.getType().equals(resultMap.get(CONTROLSTATUS)) && CollectionUtils.isNotEmpty(messageList)){
                String noScoreTitle = ResManager.loadKDString("【智能数据洞察】","IDISchemaResultOpDataConvert_10", "data-idi-core");
                String scoreTitle = ResManager.loadKDString("【智能数据洞察评分%d分】","IDISchemaResultOpDataConvert_11", "data-idi-core");
                String messagePrefix = needGrade ? String.format(scoreTitle, result.getScore()) : noScoreTitle;
                String firstMsg = messageList.get(0);
                firstMsg = messagePrefix + firstMsg;
                messageList.set(0, firstMsg);
            }
            // Each line ends with '；'; the last one is stripped so the list does not end in a
            // separator. A line "A；" becomes "A", and a last line without the mark is left as it
            // is.
            if(CollectionUtils.isNotEmpty(messageList)) {
                String endMsg = messageList.get(messageList.size() - 1);
                if(StringUtils.isNotEmpty(endMsg) && endMsg.endsWith("；")){
                    endMsg = endMsg.substring(0, endMsg.length() - 1);
                }
                messageList.set(messageList.size() - 1, endMsg);
            }
        }
        // Both the raw result and the built map are logged for every call, including non-success
        // statuses.
        SchemaExecutorLogger.info("schema result :" + IDIJSONUtils.toJsonString(result));
        SchemaExecutorLogger.info("bill control result convert:" + resultMap);
        return resultMap;
    }

    /**
     * The control status comes from the matched grade item itself, so a grade item configured as
     * confirm yields the confirm status here.
     */
    private void createGradeItemShowContent(Boolean isGradeItemForce, Map<String, Object> resultMap, List<ControlResult> list, int score, GradeItem matchItem) {
        String title = convertGradeTitle(isGradeItemForce, score, matchItem.getShowScript());
        List<String> messageList = convertGradeShowTxt(isGradeItemForce, list);
        resultMap.put(TITLE, title);
        resultMap.put(CONTENT, messageList);
        resultMap.put(CONTROLSTATUS, matchItem.getBillControl().getType());
    }

    /**
     * onlyAttachRecognizeFailed is passed through so that FORCE items carrying the attachment
     * message still appear in a confirm-level list.
     */
    private void createItemShowContent(Boolean isItemForce, Map<String, Object> resultMap, List<ControlResult> list, boolean onlyAttachRecognizeFailed) {
        String title = convertItemTitle(isItemForce);
        List<String> messageList = convertShowTxt(list, isItemForce, onlyAttachRecognizeFailed);
        resultMap.put(CONTROLSTATUS, isItemForce ?
                BillControlTypeEnum.FORCE.getType() :
                BillControlTypeEnum.CONFIREM.getType());
        resultMap.put(TITLE, title);
        resultMap.put(CONTENT, messageList);
    }

    /**
     * 匹配GradeItem，优先morethan，其次other
     */
    private GradeItem matchGrade(Schema schema, int score) {
        List<GradeItem> gradeList = schema.getGrade();
        GradeItem matchItem = null;
        GradeItem defaultMatchItem = null;
        if (gradeList != null) {
            // The grade list is scanned in its own order, not sorted by threshold. With [morethan
            // 60, morethan 90, other] a score of 95 matches "morethan 60" first, and a score of 40
            // falls back to the first "other" item.
            for (GradeItem item : gradeList) {
                if (GRADE_MORETHAN.equalsIgnoreCase(item.getCondition())) {
                    if (score >= item.getGrade()) {
                        matchItem = item;
                        break;
                    }
                } else if (GRADE_OTHER.equalsIgnoreCase(item.getCondition())){
                    // Only the first "other" item is kept; later ones are ignored.
                    if (defaultMatchItem == null) {
                        defaultMatchItem = item;
                    }
                }
            }
        }
        if (matchItem == null) {
            //没找到优先的匹配，找默认的匹配
            matchItem = defaultMatchItem;
        }
        return matchItem;
    }


    /**
     * gradeTxt is the grade item's show script; the force variant of the pattern adds a lead-in to
     * the list of deduction lines.
     */
    private String convertGradeTitle(boolean isForce, int score, String gradeTxt) {
        String message;

        if (isForce) {
            message = ResManager.loadKDString("单据检查评分：%1$s分，%2$s，存在以下扣分项", "IDISchemaResultOpDataConvert_3", "data-idi-core");
        } else {
            message = ResManager.loadKDString("单据检查评分：%1$s分，%2$s", "IDISchemaResultOpDataConvert_4", "data-idi-core");
        }
        // Both placeholders are positional %s, so the score prints as a plain integer, for example
        // "85".
        return String.format(message, score, gradeTxt);
    }

    /**
     * Unlike convertShowTxt, this lists every shown item with a non-zero deduction, whether it
     * passed or not and whatever its control type, because a grade is explained by its deductions.
     */
    private List<String> convertGradeShowTxt(Boolean isGradeItemForce, List<ControlResult> controlResultList) {
        List<String> messageList = new ArrayList<>(controlResultList.size());
        for (ControlResult controlResult : controlResultList) {
            if(!controlResult.isShow){
                continue;
            }
            // A null or zero deduction produces no line; compareTo is used so that 0.0000 also
            // counts as zero.
            if (controlResult.deductPoints != null && controlResult.deductPoints.compareTo(BigDecimal.ZERO) != 0) {
                StringBuilder sb = new StringBuilder();
                if(isGradeItemForce) {
                    sb.append(controlResult.decisionName).append('：');
                }
                sb.append(controlResult.showTxt).append('，');
                // The deduction is printed through double, so 3 becomes "3.0". Confirm mode gives
                // "text，扣3.0分；", while force mode gives "name：text，扣分：3.0；".
                double point = controlResult.deductPoints.doubleValue();
                String confirmDeduct = ResManager.loadKDString("扣%s分", "IDISchemaResultOpDataConvert_12", "data-idi-core");
                if (!isGradeItemForce) {
                    confirmDeduct = String.format(confirmDeduct, point);
                    sb.append(confirmDeduct);
                } else {
                    String errorDeduct = ResManager.loadKDString("扣分：", "IDISchemaResultOpDataConvert_5", "data-idi-core");
                    sb.append(errorDeduct).append(point);
                }

                // Every line ends with '；', which convertObject strips from the last line.
                sb.append('；');

                messageList.add(sb.toString());
            }
        }

        return messageList;
    }

    /**
     * The force title tells the user the bill can be saved and details viewed from the light-bulb
     * icon; the confirm title only states that checks failed.
     */
    private String convertItemTitle(boolean isForce) {
        return isForce ?
                ResManager.loadKDString("存在以下检查项不通过，可保存单据后，点击右上角或侧边栏的小灯泡查看详情", "IDISchemaResultOpDataConvert_6", "data-idi-core") :
                ResManager.loadKDString("存在以下检查项检查不通过", "IDISchemaResultOpDataConvert_7", "data-idi-core");
    }

    /**
     * Selects failed, shown items matching the requested level: FORCE items in force mode,
     * CONFIREM items otherwise. In attachment-only mode, FORCE items whose text equals the
     * attachment message are also included.
     */
    private List<String> convertShowTxt(List<ControlResult> controlResultList, boolean isForce, boolean onlyAttachRecognizeFailed) {
        List<String> messageList = new ArrayList<>(controlResultList.size());
        // This must be the same localized string convertObject compared against, or the
        // attachment-only case would produce an empty list.
        String attachRecognizeFailedMsg = ResManager.loadKDString("存在识别失败的附件","AttachmentExecutor_4", "data-idi-core");//看AttachmentExecutor_4第一个参数
        for (ControlResult controlResult : controlResultList) {
            if (controlResult.isPass || !controlResult.isShow) {
                continue;
            }
            if ((isForce && controlResult.controlType == BillControlTypeEnum.FORCE)
                    || (!isForce && controlResult.controlType == BillControlTypeEnum.CONFIREM)
                    || (onlyAttachRecognizeFailed && controlResult.controlType == BillControlTypeEnum.FORCE && attachRecognizeFailedMsg.equals(controlResult.showTxt))) {
                String msg;
                // Force lines are prefixed with the decision name, for example "Invoice
                // check：amount differs；"; confirm lines carry only the text.
                if(isForce){
                    msg = controlResult.decisionName + '：' + controlResult.showTxt + '；';
                }else {
                    msg = controlResult.showTxt + '；';
                }
                messageList.add(msg);
            }
        }
        return messageList;
    }

    /**
     * Flattens every area's decision results into one list in area and decision order, which later
     * becomes the order of the message lines. A null area list gives an empty list.
     */
    private List<ControlResult> processDecisionResult(SchemaResult result) {
        List<ControlResult> list = new ArrayList<ControlResult>(10);
        List<AreaResult> areaResultList = result.getAreaResults();
        if (areaResultList != null) {
            for (AreaResult areaResult : areaResultList) {

                List<DecisionResult> decisionResultList = areaResult.getDecisionResults();
                if (decisionResultList == null) {
                    continue;
                }
                for (DecisionResult decisionResult : decisionResultList) {
                    // Null decision lists and null entries are skipped, not treated as failures.
                    if (decisionResult == null) {
                        continue;
                    }

                    String matchType = decisionResult.getDecision().getMatchType();
                    MatchType matchTypeEnum = MatchType.convertFromMatchType(matchType);
                    // A match type the enum does not know is handled as a custom API decision,
                    // judged by the colours of its result items.
                    if (matchTypeEnum == null) {
                        list.add(this.processCustomDecisionResult(decisionResult));
                        continue;
                    }

                    // LINKUP_BILL, INVOICE and ATTACHMENT can add several entries, one per
                    // sub-result; KEYWORD and ALARM add exactly one. Any other enum value adds
                    // nothing.
                    switch (matchTypeEnum) {
                        case LINKUP_BILL:
                            List<ControlResult> linkupBillList = processLinkupBill(decisionResult, decisionResult.getLinkUpBillResults());
                            list.addAll(linkupBillList);
                            break;
                        case INVOICE:
                            List<ControlResult> invoiceList = processInvoice(decisionResult);
                            list.addAll(invoiceList);
                            break;
                        case KEYWORD:
                            ControlResult keyWordResult = processKeyWordResult(decisionResult);
                            list.add(keyWordResult);
                            break;
                        case ALARM:
                            ControlResult alarmResult = processNormalResult(decisionResult);
                            list.add(alarmResult);
                            break;
                        case ATTACHMENT:
                            List<ControlResult> attachmentList = processAttachmentResult(decisionResult);
                            list.addAll(attachmentList);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return list;
    }

    /**
     * The item loop only records the first non-green item's text, because later items are checked
     * only while the result still counts as passed.
     */
    private ControlResult processCustomDecisionResult(DecisionResult decisionResult) {
        ControlResult cr = new ControlResult();
        // 默认是通过的， 只要因为检查项也只要看每一个单元格是不是绿色的
        cr.isPass = true;
        // An empty or absent item list counts as a failure rather than a pass.
        if (CollectionUtils.isNotEmpty(decisionResult.getApiDecisionResultItems())) {
            for (ApiDecisionResultItem resultItem : decisionResult.getApiDecisionResultItems()) {
                // 有一个不通过则不通过
                if (cr.isPass && !"green".equals(resultItem.getStatus())) {
                    cr.isPass = false;
                    cr.showTxt = resultItem.getShowText();

                }
            }

        } else {
            cr.isPass = false;
        }
        cr.decisionName = decisionResult.getDecision().getName();
        // Falls back to the decision's own text when no item failed or the first failing item had
        // no text.
        if (cr.showTxt == null) {
            cr.showTxt = decisionResult.getShowText();
        }
        cr.deductPoints = calculate(decisionResult.getDecision().getMark(), decisionResult.getDeductPercent());
        cr.controlType = decisionResult.getDecision().getBillControl();
        return cr;
    }

    /**
     * Works like processNormalResult, but appends keyword details from the front-end hover table
     * to the shown text.
     */
    private ControlResult processKeyWordResult(DecisionResult decisionResult) {
        ControlResult cr = new ControlResult();
        cr.isPass = "green".equals(decisionResult.getStatus());
        cr.decisionName = decisionResult.getDecision().getName();
        // The fallback wording means the start condition was not met, no target bill was found, or
        // no check item was hit. It applies only when text and status are both empty and the
        // decision's match type is the link-up bill type.
        if(StringUtils.isEmpty(decisionResult.getShowText()) && StringUtils.isEmpty(decisionResult.getStatus()) && MatchType.LINKUP_BILL.getType().equals(decisionResult.getDecision().getMatchType())){
            cr.showTxt = ResManager.loadKDString("启动条件不满足或未找到任何一张目标单或未命中任何一个检查项","IDISchemaResultOpDataConvert_9", "data-idi-core");
        }else {
            cr.showTxt = decisionResult.getShowText() == null ? "" : decisionResult.getShowText();
            //添加详情内容
            DecisionFrontEndResult frontEndResult = decisionResult.getFrontEndResult();
            StringBuilder keyWordBuild = new StringBuilder();
            if(frontEndResult != null) {
                List<List<HoverContent>> tableList = frontEndResult.getHoverContent();
                if (CollectionUtils.isNotEmpty(tableList)) {
                    for (List<HoverContent> rowContents : tableList) {
                        // Only two-cell rows are read, and the keyword comes from the second cell;
                        // other row shapes are ignored.
                        if (CollectionUtils.isNotEmpty(rowContents) && rowContents.size() == 2) {
                            String keyword = rowContents.get(1) == null ? "" : rowContents.get(1).getContent();
                            if (StringUtils.isNotEmpty(keyword)) {
                                // Semicolons become enumeration commas and one trailing comma is
                                // dropped. For example, "a;b;" gives "a、b" and "c" stays "c", so
                                // the builder holds "、a、b、c".
                                String showKey = keyword.replaceAll(";", "、");
                                showKey = (showKey.length() - 1) == showKey.lastIndexOf("、") ? showKey.substring(0, showKey.length() - 1) : showKey;
                                keyWordBuild.append("、").append(showKey);
                            }
                        }
                    }
                }
            }
            // substring(1) drops the leading comma, so the text above ends up as showTxt +
            // "，a、b、c".
            if(keyWordBuild.length() > 0){
                cr.showTxt += "，" + keyWordBuild.substring(1);//substring(小标1，去掉首部的顿号
            }
        }
        cr.deductPoints = calculate(decisionResult.getDecision().getMark(), decisionResult.getDeductPercent());
        cr.controlType = decisionResult.getDecision().getBillControl();
        return cr;
    }

    /**
     * Each link-up sub-result becomes its own entry, sharing the decision's name and control type.
     * Its deduction comes from its own percent applied to the decision mark.
     */
    private List<ControlResult> processLinkupBill(DecisionResult decisionResult,
        List<LinkUpBillResult> linkUpBillResultList) {
        List<ControlResult> list = new ArrayList<>(10);
        Decision decision = decisionResult.getDecision();
        String decisionName = decision.getName();
        BillControlTypeEnum billControlTypeEnum = decisionResult.getDecision().getBillControl();
        int mark = decision.getMark();
        if (linkUpBillResultList != null && !linkUpBillResultList.isEmpty()) {
            for (LinkUpBillResult linkUpBillResult : linkUpBillResultList) {
                ControlResult cr = new ControlResult();
                cr.isPass = linkUpBillResult.isPass();
                cr.decisionName = decisionName;
                cr.showTxt = linkUpBillResult.getShowText();
                cr.controlType = billControlTypeEnum;
                cr.deductPoints = calculate(mark, linkUpBillResult.getDeductPercent());
                list.add(cr);
            }
        } else {
            ControlResult cr = processNormalResult(decisionResult);
            list.add(cr);
        }
        return list;
    }

    /**
     * Follows the same shape as processLinkupBill, but reads the attachment results, which also
     * use LinkUpBillResult.
     */
    private List<ControlResult> processAttachmentResult(DecisionResult decisionResult) {
        List<ControlResult> list = new ArrayList<>(10);
        Decision decision = decisionResult.getDecision();
        String decisionName = decision.getName();
        BillControlTypeEnum billControlTypeEnum = decisionResult.getDecision().getBillControl();
        int mark = decision.getMark();
        decision.getAttachmentConfig().getExceptionTipList();
        List<LinkUpBillResult> attachmentResultList = decisionResult.getAttachmentResults();
        if (attachmentResultList != null && !attachmentResultList.isEmpty()) {
            for (LinkUpBillResult attachmentResult : attachmentResultList) {
                ControlResult cr = new ControlResult();
                cr.isPass = attachmentResult.isPass();
                cr.decisionName = decisionName;
                cr.showTxt = attachmentResult.getShowText();
                cr.controlType = billControlTypeEnum;
                cr.deductPoints = calculate(mark, attachmentResult.getDeductPercent());
                list.add(cr);
            }
        } else {
            ControlResult cr = processNormalResult(decisionResult);
            list.add(cr);
        }
        return list;
    }

    /**
     * Like processLinkupBill, but null invoice rule results are skipped, and each entry's text
     * comes from the rule result's getText.
     */
    private List<ControlResult> processInvoice(DecisionResult decisionResult) {
        List<ControlResult> list = new ArrayList<>(10);
        List<InvoiceImageRuleResult> resultList = decisionResult.getInvoiceImageRuleResults();
        Decision decision = decisionResult.getDecision();
        String decisionName = decision.getName();
        BillControlTypeEnum billControlTypeEnum = decisionResult.getDecision().getBillControl();
        int mark = decision.getMark();
        if (resultList != null && !resultList.isEmpty()) {
            for (InvoiceImageRuleResult invoiceImageRuleResult : resultList) {
                if (invoiceImageRuleResult == null) {
                    continue;
                }
                ControlResult cr = new ControlResult();
                cr.isPass = invoiceImageRuleResult.isPass();
                cr.decisionName = decisionName;
                cr.showTxt = invoiceImageRuleResult.getText();
                cr.controlType = billControlTypeEnum;
                cr.deductPoints = calculate(mark, invoiceImageRuleResult.getDeductPercent());
                list.add(cr);
            }
        } else {
            ControlResult cr = processNormalResult(decisionResult);
            list.add(cr);
        }
        return list;
    }

    /**
     * Only a status of exactly "green" passes; any other value, including null, fails.
     */
    private ControlResult processNormalResult(DecisionResult decisionResult) {
        ControlResult cr = new ControlResult();
        cr.isPass = "green".equals(decisionResult.getStatus());
        cr.decisionName = decisionResult.getDecision().getName();
        if(StringUtils.isEmpty(decisionResult.getShowText()) && StringUtils.isEmpty(decisionResult.getStatus()) && MatchType.LINKUP_BILL.getType().equals(decisionResult.getDecision().getMatchType())){
            cr.showTxt = ResManager.loadKDString("启动条件不满足或未找到任何一张目标单或未命中任何一个检查项","IDISchemaResultOpDataConvert_9", "data-idi-core");
        }else {
            // A null text becomes an empty string so message building never prints "null".
            cr.showTxt = decisionResult.getShowText() == null ? "" : decisionResult.getShowText();
        }
        cr.deductPoints = calculate(decisionResult.getDecision().getMark(), decisionResult.getDeductPercent());
        cr.controlType = decisionResult.getDecision().getBillControl();
        return cr;
    }

    /**
     * Returns mark × percent / 100 with DecisionResult.DECIMAL4 rounding. For example, a mark of
     * 10 with 30 percent gives 3.
     */
    private BigDecimal calculate(int decisionScore, BigDecimal deductPercent) {
        BigDecimal decisionScoreBig = new BigDecimal(decisionScore, DecisionResult.DECIMAL4);
        // A null or zero percent, or a zero mark, returns zero, which convertGradeShowTxt then
        // leaves out.
        if (deductPercent == null || deductPercent.compareTo(BigDecimal.ZERO) == 0 || decisionScore == 0) {
            return BigDecimal.ZERO;
        } else {
            // A percent above 100 aborts the conversion with a business exception; exactly 100
            // deducts the full mark.
            if (deductPercent.compareTo(DecisionResult.HUNDRED) > 0) {
                throw new KDBizException(ResManager.loadKDString("扣分比例大于100", "IDISchemaResultOpDataConvert_8", "data-idi-core"));
            }
            return decisionScoreBig
                    .multiply(deductPercent, DecisionResult.DECIMAL4)
                    .divide(DecisionResult.HUNDRED, DecisionResult.DECIMAL4);
        }
    }

    /**
     * One check outcome, flattened from a decision or one of its sub-results. Its toString feeds
     * the log messages built in convertObject.
     */
    private static class ControlResult {
        /**
         * isPass is the check's own pass state, separate from whether control is raised.
         */
        public boolean isPass;
        public String decisionName;
        public String showTxt;
        /**
         * deductPoints is the points lost, as returned by calculate; it is never null for entries
         * built in this class.
         */
        public BigDecimal deductPoints;
        public BillControlTypeEnum controlType;
        /**
         * Every entry starts out shown; all three message filters skip entries where this is
         * false.
         */
        public boolean isShow = true;

        @Override
        public String toString() {
            return "ControlResult{" +
                    "isPass=" + isPass +
                    ", decisionName='" + decisionName + '\'' +
                    ", showTxt='" + showTxt + '\'' +
                    ", deductPoints=" + deductPoints +
                    ", controlType=" + controlType +
                    ", isShow=" + isShow +
                    '}';
        }
    }
}
