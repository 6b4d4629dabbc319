/*
 * Builds the bill-flow timeline for one bill. It gathers the ids of upstream bills, the bill
 * itself and downstream bills, grouped by bill type in that order, loads each group and turns it
 * into a TableLineNode of cards. execute drives getAllBillIds and then buildResult, which calls
 * queryAllBills and then buildOneBillNode for each group. The date of a single-bill group is
 * carried into the next group to show the day gap between them. When a deadline bill type is
 * configured, a final planned node shows the deadline date, red if any dated bill falls after it.
 */
package kd.data.idi.engine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.BillFlowConfig;
import kd.data.idi.data.BillFlowConfigDetail;
import kd.data.idi.data.BillFlowResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.LineCard;
import kd.data.idi.data.NodeLineStatusEnum;
import kd.data.idi.data.NodeStatusEnum;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.TableLineNode;

public class BillFlowExecutor implements DecisionExecutor {

    /**
     * 86,400,000 ms; the product fits in an int, so nothing overflows before widening to long.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

    /**
     * Returns null when no detail rows are configured. Otherwise the status is always green, since
     * the timeline itself is the payload.
     */
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        if (decision.getBillFlowConfig() == null || decision.getBillFlowConfig().getDetailList() == null
            || decision.getBillFlowConfig().getDetailList().isEmpty()) {
            SchemaExecutorLogger.info(ResManager.loadKDString("上下游单据信息配置为空", "BillFlowExecutor_2", "data-idi-core"));
            return null;
        }
        BillFlowConfig billFlowConfig = decision.getBillFlowConfig();
        Map<String, HashSet<Long>> allBillId = getAllBillIds(context.getEntityType(), context.getBillId());
        BillFlowResult billFlowResult = buildResult(context, billFlowConfig, allBillId);
        DecisionResult result = new DecisionResult();
        result.setDecision(decision);
        result.setBillFlowResult(billFlowResult);
        result.setStatus("green");
        return result;
    }

    private BillFlowResult buildResult(SchemaContext context, BillFlowConfig billFlowConfig,
                                       Map<String, HashSet<Long>> allBillId) {
        List<List<DynamicObject>> nodeBillList = queryAllBills(context, billFlowConfig, allBillId);
        // Configured types get day gaps; the placeholder details built below switch them off. This
        // flag is written onto the config objects themselves.
        for (BillFlowConfigDetail detail : billFlowConfig.getDetailList()) {
            detail.setCalculateDistanceDays(true);
        }
        Date dateOfDeadline = getDateOfDeadline(billFlowConfig, nodeBillList);
        boolean isBillAfterDeadLine = false;
        List<TableLineNode> nodeList = new ArrayList<>(nodeBillList.size());
        Date lastDateOfBillType = null;
        // Each group is read through its first element, so every list from queryAllBills is
        // expected to hold at least one bill.
        for (List<DynamicObject> objectList : nodeBillList) {
            // node for one bill type
            String billType = objectList.get(0).getDataEntityType().getName();
            BillFlowConfigDetail detail = null;
            for (BillFlowConfigDetail configDetail : billFlowConfig.getDetailList()) {
                if (configDetail.getBillTypeNumber().equals(billType)) {
                    detail = configDetail;
                    break;
                }
            }
            // Types reached through the links but missing from the config show only their bill
            // number and no date.
            if (detail == null) {
                detail = new BillFlowConfigDetail();
                detail.setBillTypeNumber(billType);
                List<String> displayFieldList = new ArrayList<>();
                displayFieldList.add("billno");
                detail.setDisplayFieldList(displayFieldList);
                detail.setCalculateDistanceDays(false);
            }

            nodeList.add(buildOneBillNode(detail, objectList, lastDateOfBillType, context.getEntityType().equals(billType)));
            // Only a group of exactly one dated bill gives the next group a reference date.
            // Several bills, or no date field, reset it so the next node shows no gap.
            if (objectList.size() == 1 && detail.getDateFieldName() != null) {
                lastDateOfBillType = objectList.get(0).getDate(detail.getDateFieldName());
            } else {
                lastDateOfBillType = null;
            }
            // Latched: once one group has a bill past the deadline, later groups are not checked.
            if (!isBillAfterDeadLine) {
                isBillAfterDeadLine = isBillAfterDeadLineDate(detail, objectList, dateOfDeadline);
            }
        }
        // The deadline node is appended after all bill nodes, titled with the type name followed
        // by the date field's display name.
        if (StringUtils.isNotEmpty(billFlowConfig.getBillTypeNumberOfDeadline())) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(billFlowConfig.getBillTypeNumberOfDeadline());
            DynamicProperty dateProp =
                type.getProperty(billFlowConfig.getDateFieldOfDeadline());
            // dateProp 可能为空，在billFlowConfig该字段为空时
            String fieldName = dateProp != null ? dateProp.getDisplayName().toString() : "";
            TableLineNode tableLineNode = new TableLineNode();
            tableLineNode.setStatus(NodeStatusEnum.FUTURE);
            tableLineNode.setTitle(type.getDisplayName().getLocaleValue() + fieldName);
            tableLineNode.setLineStatus(NodeLineStatusEnum.PLAN);
            if (dateOfDeadline != null) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                HoverContent hoverContent = HoverContent.createText(simpleDateFormat.format(dateOfDeadline));
                if (isBillAfterDeadLine) {
                    hoverContent.addData("color", "#FB2323");
                } else {
                    hoverContent.addData("color", "#98A1A8");
                }
                tableLineNode.addTitleDescrpt(hoverContent);
            }
            nodeList.add(tableLineNode);
        }

        // The final node, whether a bill or the deadline, gets a null line status.
        if (!nodeList.isEmpty()) {
            TableLineNode lastTableLineNode = nodeList.get(nodeList.size() - 1);
            lastTableLineNode.setLineStatus(null);
        }

        BillFlowResult billFlowResult = new BillFlowResult();
        billFlowResult.setNodeList(nodeList);
        return billFlowResult;
    }

    private List<List<DynamicObject>> queryAllBills(SchemaContext context, BillFlowConfig billFlowConfig,
                                                    Map<String, HashSet<Long>> allBillIdMap) {
        List<List<DynamicObject>> billList = new ArrayList<>(billFlowConfig.getDetailList().size());
        // Follows the insertion order from getAllBillIds, so nodes run upstream, current, then
        // downstream.
        for (Map.Entry<String, HashSet<Long>> entry : allBillIdMap.entrySet()) {
            boolean found = false;
            for (int index = 0; index < billFlowConfig.getDetailList().size(); index++) {
                BillFlowConfigDetail detail = billFlowConfig.getDetailList().get(index);
                if (detail.getBillTypeNumber().equals(entry.getKey())) {
                    billList.add(queryBillObjects(billFlowConfig, detail, entry.getKey(), entry.getValue()));
                    found = true;
                }
            }
            if (!found) {
                billList.add(queryBillObjects(billFlowConfig, null, entry.getKey(), entry.getValue()));
            }
        }
        return billList;
    }

    /**
     * The comparison is strict, so a bill dated on the deadline itself does not count. Undated
     * bills and a missing deadline yield false.
     */
    private boolean isBillAfterDeadLineDate(BillFlowConfigDetail detail, List<DynamicObject> objectList,
                                            Date dateOfDeadline) {
        //如果没有配置日期字段，就不能判断是否超过了上下游的截止日期。
        if (detail.getDateFieldName() == null) {
            return false;
        }
        for (DynamicObject billObj : objectList) {
            ExecutorHelper.ValueAndName valueAndName =
                ExecutorHelper.getValueAndNameByName(billObj, detail.getDateFieldName(), false);
            Date billDate = getDate(valueAndName);
            if (billDate != null && dateOfDeadline != null) {
                if (billDate.after(dateOfDeadline)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes the deadline from the first bill of the first group whose type is the deadline type.
     * Returns null when no group has that type or the value is not a Date.
     */
    private Date getDateOfDeadline(BillFlowConfig billFlowConfig, List<List<DynamicObject>> billList) {
        ExecutorHelper.ValueAndName valueAndName = null;
        for (List<DynamicObject> objectList : billList) {
            DynamicObject billObj = objectList.get(0);
            String billType = billObj.getDataEntityType().getName();
            if (billType.equals(billFlowConfig.getBillTypeNumberOfDeadline())) {
                valueAndName =
                    ExecutorHelper.getValueAndNameByName(billObj, billFlowConfig.getDateFieldOfDeadline(), false);
                break;
            }
        }
        return getDate(valueAndName);
    }

    /**
     * Any non-Date value, null included, maps to null.
     */
    private Date getDate(ExecutorHelper.ValueAndName valueAndName) {
        if (valueAndName != null && valueAndName.getValue() instanceof Date) {
            return (Date) valueAndName.getValue();
        }
        return null;
    }

    /**
     * A single-bill group puts its gap and date in the node title, while a multi-bill group puts
     * them on the right side of each card instead.
     */
    private TableLineNode buildOneBillNode(BillFlowConfigDetail detail, List<DynamicObject> objectList,
                                           Date lastDateOfBillType, boolean isCurrentBill) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(detail.getBillTypeNumber());
        TableLineNode tableLineNode = new TableLineNode();
        tableLineNode.setStatus(isCurrentBill ? NodeStatusEnum.NOW : NodeStatusEnum.PAST);
        tableLineNode.setTitle(type.getDisplayName().getLocaleValue());
        tableLineNode.setLineStatus(NodeLineStatusEnum.COMPLETE);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // 如果一条单据单列表的话，日期是放在最顶端，多条单据分行的话，日期放在每行的右上角。

        if (detail.getDateFieldName() != null) {
            Date billDate = objectList.get(0).getDate(detail.getDateFieldName());
            if (objectList.size() == 1 && billDate != null) {
                List<HoverContent> hoverContents = calculateDistanceDays(detail, billDate, lastDateOfBillType);
                if (hoverContents != null) {
                    for (HoverContent hoverContent : hoverContents) {
                        tableLineNode.addTitleDescrpt(hoverContent);
                    }
                }
                tableLineNode.addTitleDescrpt(HoverContent.createText(simpleDateFormat.format(billDate)));
            }
        }

        for (DynamicObject billObj : objectList) {
            LineCard lineCard = new LineCard();
            ExecutorHelper.ValueAndName valueAndName =
                ExecutorHelper.getValueAndNameByName(billObj, detail.getDateFieldName(), false);
            // 如果多条单据分行表达的话，日期放在每行的右上角。
            if (objectList.size() > 1 && detail.getDateFieldName() != null) {
                // The row's left label is the date field's display name.
                lineCard.addLeftText(HoverContent.createText(valueAndName.getName()));
                List<HoverContent> rightTextList = new ArrayList<>(4);
                // A bill without a date gets no day gap and no date text.
                Date billDate = (Date) valueAndName.getValue();
                List<HoverContent> hoverContents =
                    billDate == null ? null : calculateDistanceDays(detail, billDate, lastDateOfBillType);
                if (hoverContents != null) {
                    rightTextList.addAll(hoverContents);
                }

                HoverContent textContent =
                    billDate == null ? null : HoverContent.createText(simpleDateFormat.format(billDate));

                if (textContent != null) {
                    rightTextList.add(textContent);
                }
                if (!rightTextList.isEmpty()) {
                    lineCard.addRightText(rightTextList);
                }
            }
            // i counts only fields actually shown, so entry i of the display-name list labels the
            // i-th display field once the date field is skipped. A null entry falls back to the
            // field's metadata name.
            int i = 0;
            for (String displayField : detail.getDisplayFieldList()) {
                if (detail.getDateFieldName() != null && displayField.equals(detail.getDateFieldName())) {
                    continue;
                }
                valueAndName = ExecutorHelper.getValueAndNameByName(billObj, displayField, true);
                String fieldDisplayName;
                if (detail.getDisplayFieldNameList() != null && detail.getDisplayFieldNameList().get(i) != null) {
                    fieldDisplayName = detail.getDisplayFieldNameList().get(i);
                } else {
                    fieldDisplayName = valueAndName.getName();
                }
                lineCard.addLeftText(HoverContent.createText(fieldDisplayName));

                HoverContent rightContent;
                // billno becomes a link carrying the bill object. User fields become a chat entry
                // and other values plain text, with a single space for null.
                if ("billno".equals(displayField)) {
                    rightContent = HoverContent.createHref((String) valueAndName.getValue(), billObj);
                } else {
                    String valStr = valueAndName.getValue() != null ? valueAndName.getValue().toString() : " ";
                    rightContent = valueAndName.isUser() ? HoverContent.createChat(valStr, valueAndName.getRefValue())
                        : HoverContent.createText(valStr);
                }
                List<HoverContent> rightTextList = new ArrayList<>(1);
                rightTextList.add(rightContent);
                lineCard.addRightText(rightTextList);
                i++;
            }
            tableLineNode.addCard(lineCard);
        }
        return tableLineNode;
    }

    /**
     * Example: bills 36 hours apart give 129,600,000 ms, which leaves a remainder against ONE_DAY,
     * so 1 rounds up to 2 days; exactly 48 hours also gives 2. The gap is absolute, so bill order
     * does not matter, and anything over 99 shows as "99+". Returns null when there is no gap to
     * show.
     */
    private List<HoverContent> calculateDistanceDays(BillFlowConfigDetail detail, Date billDate,
                                                     Date lastDateOfBillType) {
        if (detail.isCalculateDistanceDays() == false || lastDateOfBillType == null) {
            return null;
        }
        long diff_ms = Math.abs(billDate.getTime() - lastDateOfBillType.getTime());
        long days = diff_ms % ONE_DAY == 0 ? diff_ms / ONE_DAY : diff_ms / ONE_DAY + 1;
        List<HoverContent> hoverContents = new ArrayList<>(3);
        hoverContents.add(
            HoverContent.createText(ResManager.loadKDString("相距", "BillFlowExecutor_0", "data-idi-core")));
        HoverContent hoverContent = HoverContent.createText(days > 99 ? "99+" : String.valueOf(days));
        hoverContent.addData("color", "#ED812B");
        hoverContents.add(hoverContent);
        hoverContents.add(
            HoverContent.createText(ResManager.loadKDString("天", "BillFlowExecutor_1", "data-idi-core")));
        return hoverContents;
    }

    /**
     * Works in two steps. A light query fetches only ids in display order: newest date first when
     * a date field is configured, otherwise bill number descending. Full objects are then loaded
     * for those ids with just the properties in propSet.
     */
    private List<DynamicObject> queryBillObjects(BillFlowConfig billFlowConfig, BillFlowConfigDetail detail,
                                                 String billType, Set<Long> idSet) {
        Set<String> propSet = new HashSet<>();
        propSet.add("id");
        propSet.add("billno");
        if (detail != null) {
            propSet.add(detail.getDateFieldName());
            if (detail.getDisplayFieldList() != null
                && detail.getDisplayFieldList().isEmpty() == false) {
                propSet.addAll(detail.getDisplayFieldList());
            }
        }
        // The deadline group must also load the deadline date field, because getDateOfDeadline
        // reads it from the loaded object.
        if (billType.equals(billFlowConfig.getBillTypeNumberOfDeadline())) {
            propSet.add(billFlowConfig.getDateFieldOfDeadline());
        }

        QFilter qfilter = new QFilter("id", "in", idSet);
        String selectField = "id";
        String orderBy;
        if (detail != null && detail.getDateFieldName() != null) {
            orderBy = detail.getDateFieldName() + " desc";
            selectField = selectField + "," + detail.getDateFieldName();
        } else {
            orderBy = "billno desc";
        }
        // pks keeps the query's order, and the loaded objects are requested in that order.
        Object[] pks = new Object[idSet.size()];
        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.data.idi.engine.BillFlowExecutor", billType, selectField,
            new QFilter[] {qfilter}, orderBy)) {
            int i = 0;
            for (Row row : ds) {
                pks[i++] = row.get("id");
            }
        }

        DynamicObject[] billObjs = ExecutorHelper.loadObjects(pks, billType, propSet);
        List<DynamicObject> objList = new ArrayList<>();
        Collections.addAll(objList, billObjs);
        return objList;
    }

    /**
     * Upstream types are added in the reverse of the map's iteration order, then the current bill,
     * then downstream types. In a LinkedHashMap a later put for a type already present replaces
     * its id set but keeps its first position.
     */
    public LinkedHashMap<String, HashSet<Long>> getAllBillIds(String theBillType, Long theBillId) {
        LinkedHashMap<String, HashSet<Long>> allBills = new LinkedHashMap<>();

        // 上游单据
        Map<String, HashSet<Long>> linkUpBills = ExecutorHelper.getLinkUpBills(theBillId, theBillType);
        if (linkUpBills.isEmpty() == false) {
            List<String> billTypeList = new ArrayList<>(linkUpBills.size());
            for (Map.Entry<String, HashSet<Long>> entry : linkUpBills.entrySet()) {
                billTypeList.add(entry.getKey());
            }
            // 上游单据按倒序加入
            for (int i = billTypeList.size() - 1; i >= 0; i--) {
                allBills.put(billTypeList.get(i), linkUpBills.get(billTypeList.get(i)));
            }
        }

        // 本身单据，本身在上下游中间
        HashSet<Long> theBillList = new HashSet<>();
        theBillList.add(theBillId);
        allBills.put(theBillType, theBillList);

        // 下游单据
        Map<String, HashSet<Long>> linkDownBillIds = ExecutorHelper.loadLinkDownBillIds(theBillId, theBillType);
        for (Map.Entry<String, HashSet<Long>> entry : linkDownBillIds.entrySet()) {
            allBills.put(entry.getKey(), entry.getValue());
        }
        return allBills;
    }
}
